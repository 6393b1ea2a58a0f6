// Stands in for the Tapjoy SDK's listener of connect.
package com.tapjoy;

public interface TJConnectListener {

	void onConnectSuccess();

	void onConnectFailure();
}
