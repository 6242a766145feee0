/*
 * Acts as the Android host and backing services for the tests. reset prepares a BLE-capable device
 * with Bluetooth on and location granted, clears SDK singletons and files, and restores the static
 * settings that tests change. start and registerScanService must be called in that order. waitFor
 * and settle pump the main looper while the test thread waits, so posted callbacks run. records
 * and awaitRecord read the log stream directly over its HTTP JSON interface to check what the SDK
 * sent.
 */
package com.galdelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.galdelia.aws.Activation;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.service.GpsManager;
import com.galdelia.service.JBCPScanService;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * テストのホスト役: Robolectric の端末設定、SDK のシングルトンのリセット、Kinesis ストリームの読み出し。
 */
public final class SdkHost {
	/** stubs/WebSystem.java に登録されたクライアント */
	public static final String REQUEST_TOKEN = "stand-in-request-token";
	public static final String SECRET_KEY = "stand-in-secret-key";
	public static final String APPLICATION_IDENTIFIER = "com.galdelia.example";
	/**
	 * Name of the log stream that records reads.
	 */
	private static final String STREAM = "jbcp_log";

	private SdkHost() {
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** BLE 対応・Bluetooth オン・位置情報の許可、SDK の状態とキャッシュファイルの初期化。 */
	public static void reset() throws Exception {
		Application app = context();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Android の unbindService は onServiceDisconnected を呼ばない
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Singletons are cleared before the files, so the next getManager runs its setup from
		// scratch.
		resetSingletons();
		for (String file : app.fileList()) {
			app.deleteFile(file);
		}
		JBCPManager.setPackageName(APPLICATION_IDENTIFIER);
		JBCPManager.setProxy("", 0);
		// Tests change these statics, so each test starts from the same values.
		JBCPManager.BASE_TX_POWER = 0;
		JBCPManager.SCAN_MODE = 0;
		JBCPManager.GPS_INTERVAL = 30;
		JBCPManager.DISTANCE_CALCULATION_TYPE = 0;
	}

	public static void resetSingletons() throws Exception {
		clearStatic(JBCPManager.class, "jbcpManager");
		clearStatic(Activation.class, "activation");
		clearStatic(DynamoDbAccess.class, "dynamoDbAccess");
		clearStatic(GpsManager.class, "gpsManager");
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Setting the static fields to null drops the instances, and the next call creates them
		// again.
		field.set(null, null);
	}

	public static JBCPManager start() {
		return JBCPManager.getManager(context(), REQUEST_TOKEN, SECRET_KEY, null);
	}

	/** getManager の後で JBCPScanService を作り、bindService に渡す Binder として登録する（Android の役）。 */
	public static void registerScanService() {
		// The service is built by Robolectric, and its binder is handed out for every later bind
		// to that component.
		JBCPScanService service = Robolectric.buildService(JBCPScanService.class).create().get();
		shadowOf(context()).setComponentNameAndServiceForBindService(new ComponentName(context(), JBCPScanService.class),
				service.onBind(null));
	}

	/** GPS の測位結果を、GpsManager が保持するまで位置情報の登録先に届ける。 */
	public static void deliverFix(double latitude, double longitude) throws InterruptedException {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// The fix carries the current time on both the wall clock and the elapsed-time clock.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		fix.setAccuracy(5);
		LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// The fix is resent on each poll until GpsManager holds a location with the same latitude,
		// which covers a listener registered after the first delivery.
		waitFor(() -> {
			shadowOf(locationManager).simulateLocation(fix);
			Location last = GpsManager.getlastGpsLocation();
			return last != null && last.getLatitude() == latitude;
		}, 30000);
	}

	public static void assertCode(int code, Runnable call) {
		try {
			call.run();
			// fail throws AssertionError, which the catch below does not take, so a call that
			// succeeds fails the test.
			fail("JBCPException " + code + " expected");
		} catch (JBCPException e) {
			assertEquals(code, e.getCode());
		}
	}

	/** メインスレッドの Looper を回しながら条件を待つ。 */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Runs tasks queued on the main looper; without it, callbacks posted there would never
			// run while the test thread waits.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop once the deadline has passed.
				fail("condition not met within " + timeoutMillis + " ms");
			}
			Thread.sleep(50);
		}
	}

	/** メインスレッドの Looper を指定時間回し続ける。 */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last pass picks up tasks queued during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Kinesis ストリームに届いたログ（JSON）のうち、条件に合う最初のものを待つ。 */
	public static JSONObject awaitRecord(Predicate<JSONObject> matches) throws Exception {
		JSONObject[] found = new JSONObject[1];
		waitFor(() -> {
			for (JSONObject record : records()) {
				if (matches.test(record)) {
					found[0] = record;
					return true;
				}
			}
			return false;
		}, 20000);
		// Holds the first matching record; it cannot be null, because waitFor fails on timeout.
		return found[0];
	}

	public static List<JSONObject> records() {
		try {
			// TRIM_HORIZON starts at the oldest record, so each call returns the whole shard
			// history; only the first shard is read.
			String iterator = kinesis("GetShardIterator", new JSONObject().put("StreamName", STREAM)
					.put("ShardId", "shardId-000000000000").put("ShardIteratorType", "TRIM_HORIZON")).getString("ShardIterator");
			List<JSONObject> records = new ArrayList<>();
			while (true) {
				JSONObject page = kinesis("GetRecords", new JSONObject().put("ShardIterator", iterator));
				JSONArray items = page.getJSONArray("Records");
				for (int i = 0; i < items.length(); i++) {
					// Each record's Data is Base64 of the UTF-8 JSON that the SDK sent.
					byte[] data = Base64.decode(items.getJSONObject(i).getString("Data"), Base64.DEFAULT);
					records.add(new JSONObject(new String(data, StandardCharsets.UTF_8)));
				}
				// Paging stops on an empty page or when the reader has caught up
				// (MillisBehindLatest 0).
				if (items.length() == 0 || page.optLong("MillisBehindLatest") == 0) {
					return records;
				}
				iterator = page.getString("NextShardIterator");
			}
		} catch (Exception e) {
			throw new AssertionError("reading the Kinesis stream failed", e);
		}
	}

	private static JSONObject kinesis(String action, JSONObject body) throws Exception {
		// The endpoint comes from the jbcp.kinesis_endpoint system property set for the test run.
		HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("jbcp.kinesis_endpoint") + "/").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("X-Amz-Target", "Kinesis_20131202." + action);
		con.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
		con.setRequestProperty("X-Amz-Date", "20260101T000000Z");
		con.setRequestProperty("Authorization",
				"AWS4-HMAC-SHA256 Credential=TEST/20260101/ap-northeast-1/kinesis/aws4_request, SignedHeaders=host, Signature=0");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
