/*
 * Robolectric tests for SessionTracker's session lifecycle: starting a session, logging events and
 * params, ending it, and keeping ended sessions as a gzip-compressed JSON array in the cache dir
 * until an upload is accepted. Connectivity is switched through the ConnectivityManager shadow.
 * With no active network, an ended session stays on disk. With a network, sessions go to a local
 * HttpServer set as statisticsUrl. The helpers poll the saved file instead of reading it once
 * right after endSession returns. The last test checks getApkSource against fake APKs whose
 * manifest entry carries a chosen timestamp.
 */
package statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
	/**
	 * The same cache-dir file SessionTracker writes under its sessionFileName. File.length gives 0
	 * while it does not exist.
	 */
	private final File savedFile = new File(app.getCacheDir(), SessionTracker.sessionFileName);

	/**
	 * Both the saved file and each upload body are gzip-compressed JSON text.
	 */
	private static String gunzip(byte[] data) throws IOException {
		return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(),
				StandardCharsets.UTF_8);
	}

	/** Waits for the uploader to leave count sessions, the last one ended, on disk, and returns them. */
	private JSONArray savedSessions(int count) throws Exception {
		// 200 tries at 25 ms each give the saving roughly 5 seconds.
		for (int i = 0; i < 200; i++) {
			// An empty or absent file is skipped rather than parsed.
			if (savedFile.length() > 0) {
				JSONArray sessions = new JSONArray(gunzip(Files.readAllBytes(savedFile.toPath())));
				// A file with the right count whose last session has no "i" info yet is not taken
				// as finished.
				if (sessions.length() == count && sessions.getJSONObject(count - 1).has("i")) {
					return sessions;
				}
			}
			Thread.sleep(25);
		}
		throw new AssertionError(count + " sessions were not saved");
	}

	private JSONObject endOffline() throws Exception {
		// A null active network makes the device look offline, so the ended session is expected on
		// disk.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SessionTracker.endSession(app);
		return savedSessions(1).getJSONObject(0);
	}

	@Test
	public void startSessionRecordsTheDevice() throws Exception {
		// "310260" splits into MCC "310" (first three digits) and MNC "260" (the rest).
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
		SessionTracker.startSession(app);
		JSONObject info = endOffline().getJSONObject("i");
		assertEquals("com.talrono.superkitesfree", info.getString("package"));
		assertEquals("310", info.getString("mcc"));
		assertEquals("260", info.getString("mnc"));
		assertEquals("OpenIAB", info.getString("plugin"));
		assertTrue(info.getInt("scw") > 0 && info.getInt("sch") > 0);
		assertFalse(info.getBoolean("tablet"));
		assertFalse(info.getBoolean("brc"));
	}

	@Test
	public void eventsLandInTheSessionWithTheirParams() throws Exception {
		SessionTracker.startSession(app);
		SessionTracker.logEvent("start");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("level", 3);
		SessionTracker.logEventWithParams("win", params);
		// Events are expected in the order they were logged, each with its name under "e" and its
		// params under "p".
		JSONArray events = endOffline().getJSONArray("l");
		assertEquals(2, events.length());
		assertEquals("start", events.getJSONObject(0).getString("e"));
		assertEquals("win", events.getJSONObject(1).getString("e"));
		assertEquals(3, events.getJSONObject(1).getJSONObject("p").getInt("level"));
	}

	@Test
	public void sessionParamLandsInTheSessionInfo() throws Exception {
		SessionTracker.startSession(app);
		SessionTracker.addSessionParam("coins", 500);
		assertEquals(500, endOffline().getJSONObject("i").getInt("coins"));
	}

	@Test
	public void withoutASessionCallsOnlyWarn() {
		SessionTracker.logEvent("lost");
		SessionTracker.addSessionParam("coins", 1);
		SessionTracker.endSession(app);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mp");
		// One warning under tag "mp" for each of the three calls, and no file is written.
		assertEquals(3, logs.size());
		for (ShadowLog.LogItem log : logs) {
			assertTrue(log.msg, log.msg.contains("session isn't started"));
		}
		assertFalse(savedFile.exists());
	}

	@Test
	public void endSessionKeepsSessionsUntilTheServerTakesThem() throws Exception {
		BlockingQueue<String> uploads = new LinkedBlockingQueue<String>();
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			uploads.add(gunzip(exchange.getRequestBody().readAllBytes()));
			// The first upload fails, the next ones are taken
			exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 500 : 204, -1);
			exchange.close();
		});
		server.start();
		// Reset to null in finally so later tests do not send uploads to a stopped server.
		SessionTracker.statisticsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// Kept so the default network can be restored after going offline.
			NetworkInfo network = connectivity.getActiveNetworkInfo();
			SessionTracker.startSession(app);
			// Session one ends offline and is saved.
			endOffline();
			shadowOf(connectivity).setActiveNetworkInfo(network);
			SessionTracker.startSession(app);
			SessionTracker.endSession(app);
			// Back online, the upload carries saved session one plus session two, 2 in all. The
			// server answers this first request with 500.
			assertEquals(2, new JSONArray(uploads.poll(10, TimeUnit.SECONDS)).length());
			// After the refused upload, both sessions must still be on disk.
			savedSessions(2);
			SessionTracker.startSession(app);
			SessionTracker.endSession(app);
			// The next upload carries those 2 plus session three, 3 in all, and the server answers
			// 204.
			assertEquals(3, new JSONArray(uploads.poll(10, TimeUnit.SECONDS)).length());
			for (int i = 0; i < 200 && savedFile.exists(); i++) {
				Thread.sleep(25);
			}
			// After the accepted upload the saved file is expected to disappear within the same
			// 5-second budget.
			assertFalse(savedFile.exists());
		} finally {
			SessionTracker.statisticsUrl = null;
			server.stop(0);
		}
	}

	@Test
	public void savedHistoryDropsItsOldestSessionPast100() throws Exception {
		JSONArray history = new JSONArray();
		for (int i = 0; i < 101; i++) {
			history.put(new JSONObject().put("n", i));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Compressed because the file is read back through gunzip.
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(history.toString().getBytes(StandardCharsets.UTF_8));
		gzip.close();
		SessionTracker.saveToDisk(bytes.toByteArray(), app.getCacheDir());
		SessionTracker.startSession(app);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SessionTracker.endSession(app);
		// Traced: 101 saved sessions plus the one just ended make 102. The test expects 101 kept,
		// with n=0 gone, so the first is n=1.
		assertEquals(1, savedSessions(101).getJSONObject(0).getInt("n"));
	}

	private File apk(Calendar manifestDate) throws Exception {
		File apk = File.createTempFile("app", ".apk", app.getCacheDir());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
		// Zip entries store DOS time (local time, 2-second steps); 14 seconds is even, so the time
		// set here is read back unchanged.
		manifest.setTime(manifestDate.getTimeInMillis());
		zip.putNextEntry(manifest);
		zip.closeEntry();
		zip.close();
		return apk;
	}

	@Test
	public void apkSourceIsTheTagOfAFebruary2002Manifest() throws Exception {
		// Pointing the installed package's sourceDir at a fake APK makes getApkSource open that
		// file.
		ApplicationInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// Wrong year (2003) gives null, wrong month (March) gives null, and only February 2002
		// gives "HCF". Calendar months are zero-based, hence the named constants.
		info.sourceDir = apk(new GregorianCalendar(2003, Calendar.FEBRUARY, 3, 10, 5, 14)).getPath();
		assertNull(SessionTracker.getApkSource(app));
		info.sourceDir = apk(new GregorianCalendar(2002, Calendar.MARCH, 3, 10, 5, 14)).getPath();
		assertNull(SessionTracker.getApkSource(app));
		info.sourceDir = apk(new GregorianCalendar(2002, Calendar.FEBRUARY, 3, 10, 5, 14)).getPath();
		assertEquals("HCF", SessionTracker.getApkSource(app));
	}
}
