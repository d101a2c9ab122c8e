/*
 * Records a usage session as JSON in memory: startSession builds an object with an empty event
 * list under "l" and device and app details under "i", logEvent appends timestamped events, and
 * addSessionParam adds entries to the details. endSession detaches the session and hands it to a
 * background SessionUploader, which merges it with sessions saved as gzipped JSON in the cache
 * directory, then posts the whole batch to statisticsUrl or writes it back to disk. The open
 * session is one static field shared by all callers, so starting a new one replaces the old.
 */
package statistics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mp.lib.DeviceInfo;
import mp.lib.Logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTracker {
	

	/**
	 * Each public recording call returns at once when this is false.
	 */
	private static boolean enabled = true;
	/**
	 * Open session; null before startSession, after endSession, or when building its details
	 * failed.
	 */
	private static JSONObject currentSession;
	/**
	 * Cached result of getApkSource; a null result is computed again on the next call.
	 */
	private static String apkSource = null;

	/**
	 * Name of the gzipped session batch inside the app's cache directory.
	 */
	static String sessionFileName = "session-data.file";
	// Where ended sessions are posted; unset, they stay on disk
	static String statisticsUrl = System.getProperty("statistics.url");

	/**
	 * Thirty-six symbols indexed by alphabetChar: index 0 is 'A', 25 is 'Z', 26 is '0'.
	 */
	private static char[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
			'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9' };

	public static void startSession(Context context) {
		if (enabled) {
			// Replaces any open session without saving it.
			currentSession = new JSONObject();
			try {
				currentSession.put("l", new JSONArray());
				JSONObject info = buildSessionData(context);
				currentSession.put("i", info);
			} catch (JSONException e) {
				Logging.logger.warn("Statistics: Error while starting session", e);
				// Discarding the half-built session makes later events and params get ignored with
				// a warning.
				currentSession = null;
			}
		}
	}

	public static void logEvent(String eventName) {
		logEventWithParams(eventName, new Hashtable());
	}

	public static void logEventWithParams(String eventName, Map params) {
		if (enabled)
			if (currentSession != null) {
				try {
					JSONObject event = new JSONObject();
					// Each event holds params under "p", the time in milliseconds under "ts" and
					// the name under "e".
					event.put("p", new JSONObject(params));
					event.put("ts", System.currentTimeMillis());
					event.put("e", eventName);
					currentSession.getJSONArray("l").put(event);
				} catch (JSONException e) {
					Logging.logger
							.error("Statistics: Error while adding event "
									+ eventName + ", " + e);
				}
			} else {
				Logging.logger.warn("Statistics: Event " + eventName
						+ " was ignored, session isn't started.");
			}
	}

	public static void addSessionParam(String key, Object value) {
		if (enabled) {
			try {
				// With no open session this dereferences null; the NullPointerException is caught
				// and logged as a warning. putOpt does nothing when key or value is null.
				JSONObject sessionInfo = currentSession.getJSONObject("i");
				sessionInfo.putOpt(key, value);
			} catch (JSONException e) {
				Logging.logger.error("Statistics: Error while adding param " + key + "="
						+ value);
			} catch (NullPointerException e) {
				Logging.logger
						.warn("Statistics: Can't add parameter "
								+ key
								+ ", session isn't started.");
			}
		}
	}

	public static void endSession(Context context) {
		if (!enabled)
			return;
		if (currentSession != null) {
			// The session is detached before the thread starts, so events logged afterwards and
			// any new startSession cannot change the object being uploaded.
			JSONObject session = currentSession;
			File cacheDir = context.getCacheDir();
			currentSession = null;
			Thread thread = new Thread(new SessionUploader(cacheDir,
					session, context));
			thread.start();
		} else {
			Logging.logger
					.warn("Statistics: session isn't started, endSession was ignored.");
		}
	}

	/**
	 * Reads the whole file, gunzips and parses it; any IO or parse failure is logged and yields an
	 * empty array, so a damaged file is replaced on the next save.
	 */
	private static JSONArray loadSavedSessions(File sessionFile) {
		JSONArray sessions = null;
		FileInputStream fileInputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			fileInputStream = new FileInputStream(sessionFile);
			outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = fileInputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			byte[] gzippedJson = outputStream.toByteArray();
			String json = decompress(gzippedJson);
			// An empty decompressed string leaves sessions null, which returns an empty array.
			if (json.length() > 0) {
				sessions = new JSONArray(json);
				// Keep the history bounded by dropping the oldest session
				if (sessions.length() > 100) {
					JSONArray tmp = new JSONArray();
					// Only one session is dropped per load: 101 saved sessions become 100 by
					// skipping index 0, and the caller's append makes 101 again; 150 would become
					// only 149.
					for (int i = 1; i < sessions.length(); i++) {
						// Using tmp.length() as the index makes each put an append.
						tmp.put(tmp.length(), sessions.get(i));
					}
					sessions = tmp;
				}
			}
		} catch (IOException e) {
			Logging.logger.warn("IO exception while loading saved statistics.", e);
		} catch (JSONException e) {
			Logging.logger.warn("Can't parse saved statistics.", e);
		} finally {
			if (fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (IOException e) {
					Logging.logger.warn("Statistics: Error closing a stream.", e);
				}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Logging.logger.warn("Statistics: Error closing a stream.", e);
				}
			}
		}
		return sessions != null ? sessions : new JSONArray();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Returns false when no network is active.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Overwrites the whole batch file with already compressed bytes; write errors are only logged.
	 */
	static void saveToDisk(byte[] sessions, File cacheDir) {
		Logging.logger.debug("writing statistics data to disk");
		FileOutputStream outputStream = null;
		try {
			File jsonFile = new File(cacheDir, sessionFileName);
			outputStream = new FileOutputStream(jsonFile);
			outputStream.write(sessions);
		} catch (FileNotFoundException e) {
			Logging.logger.error("Statistics: FileNotFoundException while writing JSON to disk");
		} catch (IOException e) {
			Logging.logger.error("Statistics: IOException while writing JSON to disk");
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Logging.logger.error("Statistics: IOException while writing JSON to disk");
				}
			}
		}
	}

	private static byte[] compress(String json) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
				json.length());
		GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream);
		gzipStream.write(json.getBytes("UTF8"));
		// Closing the gzip stream writes its trailer, so the buffer must be read only afterwards
		// or the data would be incomplete.
		gzipStream.close();
		byte[] result = outputStream.toByteArray();
		outputStream.close();
		return result;
	}

	/**
	 * Throws IOException for bytes that are not gzip data, which loadSavedSessions catches.
	 */
	private static String decompress(byte[] gzippedJson) throws IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				gzippedJson);
		GZIPInputStream zipStream = new GZIPInputStream(byteArrayInputStream);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[64];
		int count;
		while ((count = zipStream.read(buf)) != -1) {
			bytes.write(buf, 0, count);
		}
		zipStream.close();
		byteArrayInputStream.close();
		return new String(bytes.toByteArray(), "UTF8");
	}

	public static String getApkSource(Context context) {
		if (apkSource == null) {
			try {
				// Derives a tag from the timestamp stored for the manifest entry inside the
				// installed APK file.
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), 0);
				GregorianCalendar calendar = new GregorianCalendar();
				ZipFile zipFile = new ZipFile(appInfo.sourceDir);
				ZipEntry entry = zipFile.getEntry("AndroidManifest.xml");
				long time = entry.getTime();
				zipFile.close();
				calendar.setTime(new Date(time));
				// The source tag is encoded in the manifest entry's timestamp (February 2002)
				if (calendar.get(Calendar.YEAR) == 2002
						&& calendar.get(Calendar.MONTH) == Calendar.FEBRUARY) {
					// Seconds are halved because zip times have two-second steps; for 2002-02-03
					// 00:04:10 the indices are 5, 2 and 4, giving "FCE". Any index past 35, such
					// as minute 40, becomes '_'.
					char[] chars = new char[] {
							alphabetChar(calendar.get(Calendar.SECOND) / 2),
							alphabetChar(calendar.get(Calendar.DAY_OF_MONTH) - 1),
							alphabetChar(calendar.get(Calendar.MINUTE)) };
					apkSource = new String(chars);
				} else {
					apkSource = null;
				}
			} catch (Exception e) {
				// Any failure, including a missing manifest entry, leaves the cache null so the
				// next call tries again.
				Logging.logger.warn("getApkSource", e);
				apkSource = null;
			}
		}
		return apkSource;
	}

	private static char alphabetChar(int i) {
		if (i >= 0 && i < ALPHABET.length) {
			return ALPHABET[i];
		}
		return '_';
	}

	private static JSONObject buildSessionData(Context context)
			throws JSONException {
		JSONObject result = new JSONObject();
		// A null source makes put remove the key, so "src" is then absent.
		result.put("src", getApkSource(context));
		result.put("v", "9.1");
		// With the literal "2-o" this test fails, so "b" becomes "2" and only the "-o" test
		// matches, setting plugin to OpenIAB.
		if ("2-o".matches("[0-9]{1,3}")) {
			result.put("b", "2-o");
			result.put("plugin", JSONObject.NULL);
		} else {
			// Drops the two-character suffix: "2-o" becomes "2".
			String engine = "2-o".substring(0, "2-o".length() - 2);
			result.put("b", engine);
			if ("2-o".matches("[0-9]{1,3}-c")) {
				result.put("plugin", "corona");
			}
			if ("2-o".matches("[0-9]{1,3}-m")) {
				result.put("plugin", "marmalade");
			}
			if ("2-o".matches("[0-9]{1,3}-u")) {
				result.put("plugin", "unity");
			}
			if ("2-o".matches("[0-9]{1,3}-o")) {
				result.put("plugin", "OpenIAB");
			}
		}
		result.put("ts", System.currentTimeMillis());
		result.put("d", false);
		result.put("brand", Build.BRAND);
		result.put("model", Build.MODEL);
		result.put("android", Build.VERSION.RELEASE);
		result.put("android id", Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
		result.put("package", context.getPackageName());
		String installerPackage = getInstallerPackage(context);
		// Stores JSONObject.NULL because put with a null value would remove the key instead.
		result.put("installer", installerPackage != null ? installerPackage
				: JSONObject.NULL);
		result.put("locale", context.getResources().getConfiguration().locale
				.toString());
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth;
		int screenHeight;
		// getSize exists from API 13 on; older releases use the display's width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display display = wm.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		result.put("scw", screenWidth);
		result.put("sch", screenHeight);
		DeviceInfo.MobileCountryCode mobileCountryCode = DeviceInfo
				.getMobileCountryCode(context);
		result.put("mcc", mobileCountryCode.getMcc());
		result.put("mnc", mobileCountryCode.getMnc());
		result.put("sim", DeviceInfo.getSim(context));
		result.put("tablet", DeviceInfo.isTablet(context));
		boolean hasMsisdn = !TextUtils.isEmpty(DeviceInfo.getPhoneNumber(context));
		// "msisdn" records only whether a number was found; the number itself goes under "phone
		// number" or is NULL.
		result.put("msisdn", hasMsisdn);
		result.put("phone number", hasMsisdn ? DeviceInfo.getPhoneNumber(context)
				: JSONObject.NULL);
		result.put("user id", DeviceInfo.getUserId(context));
		result.put("network", DeviceInfo.getNetwork(context));
		result.put("nfc", hasSystemFeature(context,
				PackageManager.FEATURE_NFC));
		result.put("telephony", hasSystemFeature(context,
				PackageManager.FEATURE_TELEPHONY));
		result.put("brc", MpUtils.isPaymentBroadcastEnabled(context));
		return result;
	}

	private static boolean hasSystemFeature(Context context, String feature) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(feature);
	}

	private static String getInstallerPackage(Context context) {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		return pm.getInstallerPackageName(packageName);
	}

	/**
	 * Carries the detached session, the cache directory and a Context for the network check onto
	 * its own thread.
	 */
	private static class SessionUploader implements Runnable {
		private final File cacheDir;
		private final JSONObject session;
		private final Context context;

		SessionUploader(File cacheDir, JSONObject session, Context context) {
			this.cacheDir = cacheDir;
			this.session = session;
			this.context = context;
		}

		@Override
		public void run() {
			File sessionFile = new File(cacheDir, sessionFileName);
			JSONArray sessions = sessionFile.exists() ? loadSavedSessions(sessionFile)
					: new JSONArray();
			// The new session joins the saved batch, so one delivery sends every pending session.
			sessions.put(session);
			byte[] data;
			try {
				data = compress(sessions.toString());
			} catch (IOException e) {
				Logging.logger.warn("Statistics: Error while compressing sessions", e);
				// On compression failure nothing is written, so the file keeps only earlier
				// sessions.
				return;
			}
			// Short-circuit order opens no connection when offline or when statisticsUrl is null;
			// a failed post also falls through to saving the full batch.
			if (isNetworkConnected(context) && statisticsUrl != null && upload(data)) {
				sessionFile.delete();
			} else {
				saveToDisk(data, cacheDir);
			}
		}

		private boolean upload(byte[] data) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(statisticsUrl)
						.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Content-Encoding", "gzip");
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(data);
				outputStream.close();
				int code = connection.getResponseCode();
				connection.disconnect();
				// Any 2xx status counts as delivered: 204 / 100 is 2, while 302 or 500 give false
				// and the batch is kept on disk.
				return code / 100 == 2;
			} catch (IOException e) {
				Logging.logger.warn("Statistics: Error while uploading sessions", e);
				return false;
			}
		}
	}

}
