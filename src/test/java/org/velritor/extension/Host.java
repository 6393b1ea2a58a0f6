package org.velritor.extension;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.velritor.lime.HaxeObject;

// The Lime host's part: its activity sets Extension's statics, creates the three extensions and hands them its
// lifecycle and activity results; the game hears their callbacks through a HaxeObject.
class Host {

	final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
	final Activity activity = controller.get();
	final List<String> callbacks = new ArrayList<String>();
	final HaxeObject game = (function, args) -> {
		System.out.println("game heard " + function + Arrays.toString(args));
		callbacks.add(function + Arrays.toString(args));
	};
	final Extension[] extensions;

	// store: the Play Store's billing service that the device has, or null for none
	Host(PlayBillingStore store) {
		Extension.mainActivity = activity;
		Extension.mainContext = activity;
		// Callbacks posted here run only when the main looper idles, which heard() makes it do.
		Extension.callbackHandler = new Handler(Looper.getMainLooper());
		Extension.packageName = activity.getPackageName();
		ShadowApplication application = shadowOf(activity.getApplication());
		// Unbinding then doesn't call the connection's onServiceDisconnected.
		application.setUnbindServiceCallsOnServiceDisconnected(false);
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Binding with this intent hands the connection the store as its binder; a null store
		// makes UglyIAP's setup fail with a NullPointerException.
		application.setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "Billing"), store);
		// AsyncTask's background work runs as the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The order counts: activityResult offers a result to Chartboost, then IAP, then Tapjoy.
		extensions = new Extension[] { new UglyChartboost(), new UglyIAP(), new UglyTapjoy() };
		// Each extension hears a lifecycle step just after the activity has gone through it.
		controller.create();
		each(extension -> extension.onCreate(null));
		controller.start();
		each(Extension::onStart);
		controller.resume();
		each(Extension::onResume);
	}

	void stop() {
		controller.pause();
		each(Extension::onPause);
		controller.stop();
		each(Extension::onStop);
	}

	void destroy() {
		controller.destroy();
		each(Extension::onDestroy);
	}

	// the store's purchase screen, started by startIntentSenderForResult, answers the activity
	void purchaseScreen(PlayBillingStore store) throws Exception {
		// The last intent sender started carries the request code that the purchase result must
		// come back with.
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		ActivityResult answer = store.purchaseScreen();
		activityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
	}

	void activityResult(int requestCode, int resultCode, Intent data) {
		for(Extension extension : extensions) {
			// An extension answering false keeps the result from the extensions after it.
			if(!extension.onActivityResult(requestCode, resultCode, data)) {
				break;
			}
		}
	}

	// what the game heard since the last call, once the main looper is idle
	String heard() {
		// Idling first delivers pending callbacks; clearing makes the next call hold only newer
		// ones, "[]" if none.
		shadowOf(Looper.getMainLooper()).idle();
		String all = callbacks.toString();
		callbacks.clear();
		return all;
	}

	private void each(Consumer<Extension> step) {
		for(Extension extension : extensions) {
			step.accept(extension);
		}
	}
}
