// Stands in for the Tapjoy SDK's placement: content is loaded while connected, and shown (a printed line) while an
// activity is started.
package com.tapjoy;

import android.content.Context;

public class TJPlacement {

	private final String name;
	private final TJPlacementListener listener;
	private boolean content;

	public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
		this.name = placementName;
		this.listener = listener;
	}

	/**
	 * Answers at once; the SDK loads content over the network.
	 */
	public void requestContent() {
		if(!Tapjoy.isConnected()) {
			listener.onRequestFailure(this, new TJError("Not connected"));
			return;
		}
		content = true;
		listener.onRequestSuccess(this);
		listener.onContentReady(this);
	}

	public boolean isContentAvailable() {
		return content;
	}

	public boolean isContentReady() {
		return content;
	}

	public void showContent() {
		if(content && Tapjoy.activityStarted) {
			content = false;
			System.out.println("Tapjoy placement shown: " + name);
			listener.onContentShow(this);
			listener.onContentDismiss(this);
		}
	}
}
