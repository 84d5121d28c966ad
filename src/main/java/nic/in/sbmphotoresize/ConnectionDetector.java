/*
 * Reports whether a network is connected, asking the system connectivity service through the
 * context given at construction.
 */
package nic.in.sbmphotoresize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	// true while the device has a connected network
	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, as when offline, info is null and the result is false.
		return info != null && info.isConnected();
	}
}
