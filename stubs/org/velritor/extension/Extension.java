// Stands in for the Lime host's Extension class: the host sets these statics and hands each extension its
// activity's lifecycle and activity results.
package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Extension {

	public static Activity mainActivity;
	public static Context mainContext;
	public static Handler callbackHandler;
	public static String packageName;

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {}
	public void onDestroy() {}
	public void onPause() {}
	public void onRestart() {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}
}
