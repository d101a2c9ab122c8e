// Stand-in for the payment SDK's device helper: reads Android's own services.
package mp.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class DeviceInfo {

	public static final class MobileCountryCode {
		private final String mcc;
		private final String mnc;

		MobileCountryCode(String mcc, String mnc) {
			this.mcc = mcc;
			this.mnc = mnc;
		}

		public String getMcc() {
			return mcc;
		}

		public String getMnc() {
			return mnc;
		}
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static MobileCountryCode getMobileCountryCode(Context context) {
		// The network operator is the MCC (three digits) followed by the MNC
		String operator = telephony(context).getNetworkOperator();
		if (operator == null || operator.length() < 4) {
			return new MobileCountryCode(null, null);
		}
		return new MobileCountryCode(operator.substring(0, 3), operator.substring(3));
	}

	public static String getSim(Context context) {
		return telephony(context).getSimOperator();
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getPhoneNumber(Context context) {
		try {
			return telephony(context).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getUserId(Context context) {
		try {
			return telephony(context).getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getNetwork(Context context) {
		NetworkInfo network = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null ? network.getTypeName() : null;
	}
}
