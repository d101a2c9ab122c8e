// Stand-in for the payment SDK's logging helper: writes to android.util.Log.
package mp.lib;

import android.util.Log;

public final class Logging {
	public static final Logging logger = new Logging();
	private static final String TAG = "mp";

	public void debug(String message) {
		Log.d(TAG, message);
	}

	public void warn(String message) {
		Log.w(TAG, message);
	}

	public void warn(String message, Throwable throwable) {
		Log.w(TAG, message, throwable);
	}

	public void error(String message) {
		Log.e(TAG, message);
	}
}
