/*
 * Checks JBCPManager against the backing services: activation and its encrypted cache, refusal of
 * wrong credentials and unfit devices, event download with listener callbacks and caching, a
 * control row without enabled, and custom log validation. Every test begins with SdkHost.reset, so
 * files, singletons and static settings start fresh. Tests that simulate a restart call
 * resetSingletons, which makes getManager run its setup again while the cache files stay. Results
 * sent over the log stream are checked with awaitRecord because they arrive asynchronously.
 */
package com.galdelia;

import static com.galdelia.SdkHost.assertCode;
import static com.galdelia.SdkHost.awaitRecord;
import static com.galdelia.SdkHost.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.service.EventManager;
import com.galdelia.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JBCPManagerTest {
	/**
	 * Must match the file name the SDK uses for its activation cache.
	 */
	private static final String ACTIVATION_DATA_FILE = "jbcp_activation_data";

	@Before
	public void setUp() throws Exception {
		SdkHost.reset();
	}

	@Test
	public void getManagerActivatesAndSendsTheInitLog() throws Exception {
		// 小数点にカンマを使う地域設定の端末でも、ログの時刻はドット区切り
		Locale locale = Locale.getDefault();
		// The German locale formats decimals with a comma, so this would expose timestamps built
		// with locale-dependent formatting.
		Locale.setDefault(Locale.GERMANY);
		try {
			String identifier = SdkHost.start().getDeviceIdentifier();
			// Throws if the identifier is not in UUID form.
			UUID.fromString(identifier);

			// Type 2 is the record sent when getManager activates.
			JSONObject init = awaitRecord(r -> r.optInt("type") == 2 && identifier.equals(r.optString("user_identifier")));
			assertEquals(SdkHost.REQUEST_TOKEN, init.getString("request_token"));
			// Seconds with exactly six fractional digits, such as "12345.678901".
			assertTrue(init.getString("timestamp"), init.getString("timestamp").matches("\\d+\\.\\d{6}"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void activationCacheIsReusedUntilNearExpiryThenRenewed() throws Exception {
		String identifier = SdkHost.start().getDeviceIdentifier();
		// The stored file is encrypted, so the identifier must not appear in it as plain text.
		assertFalse(Util.readFile(context(), ACTIVATION_DATA_FILE).contains(identifier));

		// キャッシュが有効な間はリクエストしないので、署名の合わない秘密鍵でも起動できる
		SdkHost.resetSingletons();
		// The same wrong secret is refused with INVALID_ACTIVATION_KEY in the next test, so
		// success here shows no request was made.
		assertEquals(identifier, JBCPManager.getManager(context(), SdkHost.REQUEST_TOKEN, "not-the-secret", null).getDeviceIdentifier());

		// 有効期限まで20分を切ったキャッシュは更新され、識別子は引き継がれる
		JSONObject cached = new JSONObject(Util.decrypt(Util.readFile(context(), ACTIVATION_DATA_FILE)));
		long now = System.currentTimeMillis() / 1000;
		// 1100 seconds is below the 1200-second (20-minute) margin, so the next start must renew;
		// the renewed expiry is checked against now + 1200.
		cached.getJSONObject("access_token").put("expires_at", now + 1100);
		Util.writeFile(context(), Util.encrypt(cached.toString()), ACTIVATION_DATA_FILE);
		SdkHost.resetSingletons();
		assertEquals(identifier, SdkHost.start().getDeviceIdentifier());
		JSONObject renewed = new JSONObject(Util.decrypt(Util.readFile(context(), ACTIVATION_DATA_FILE)));
		assertTrue(renewed.getJSONObject("access_token").getLong("expires_at") > now + 1200);
	}

	@Test
	public void getManagerRefusesWrongCredentialsAndUnfitDevices() throws Exception {
		assertCode(JBCPException.INVALID_ACTIVATION_KEY,
				() -> JBCPManager.getManager(context(), SdkHost.REQUEST_TOKEN, "not-the-secret", null));
		// setPackageName の名前が application_identifier として送られる
		JBCPManager.setPackageName("com.example.unregistered");
		assertCode(JBCPException.INVALID_ACTIVATION_KEY, SdkHost::start);
		JBCPManager.setPackageName(SdkHost.APPLICATION_IDENTIFIER);

		// setProxy のプロキシを通して接続する（ここでは応答しないプロキシ）
		JBCPManager.setProxy("127.0.0.1", 9);
		// Nothing answers on loopback port 9, so the connection through the proxy fails with
		// NETWORK_ERROR; an empty host and port 0 turn the proxy off again.
		assertCode(JBCPException.NETWORK_ERROR, SdkHost::start);
		JBCPManager.setProxy("", 0);

		shadowOf(context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		assertCode(JBCPException.GPS_NOT_AUTHRIZED, SdkHost::start);
		// With location still denied, an interval of 0 lets start succeed, so the permission check
		// depends on that interval.
		JBCPManager.GPS_INTERVAL = 0;
		SdkHost.start();

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Location stays denied with interval 0, so only the disabled adapter causes this refusal.
		assertCode(JBCPException.BLUTOOTHLE_NOT_ENABLED, SdkHost::start);
	}

	@Test
	public void managerBeforeInitializationRefusesEveryCall() {
		// The no-argument getManager before any initialization returns a manager whose calls throw
		// NOT_INITIALIZE_YET, while isServiceRunning answers false instead of throwing.
		JBCPManager manager = JBCPManager.getManager();
		assertCode(JBCPException.NOT_INITIALIZE_YET, () -> manager.setFireEventListener(null));
		assertCode(JBCPException.NOT_INITIALIZE_YET, manager::startScan);
		assertFalse(manager.isServiceRunning());
	}

	/** UpdateEventsListener への通知（"progress"、"finished コード"）を記録する。 */
	private static List<String> recordUpdates(JBCPManager manager) {
		// Callbacks may run on threads other than the test thread that reads the list, hence the
		// thread-safe list.
		List<String> calls = new CopyOnWriteArrayList<>();
		manager.setUpdateEventsListener(new UpdateEventsListener() {
			@Override
			public void onProgress(int progress, int length) {
				calls.add("progress");
			}

			@Override
			public void onFinished(JBCPException jbcpException) {
				calls.add("finished " + jbcpException.getCode());
			}
		});
		return calls;
	}

	@Test
	public void startUpdateContentsRunsAndReleasesTheStartGuard() throws Exception {
		JBCPManager manager = SdkHost.start();
		List<String> calls = recordUpdates(manager);
		manager.startUpdateContents();
		SdkHost.settle(500);
		// The events update can finish with code 0 only if the contents update left the shared
		// start guard free.
		manager.startUpdateEvents();
		SdkHost.waitFor(() -> calls.contains("finished 0"), 20000);
	}

	@Test
	public void startUpdateEventsDownloadsCachesAndReports() throws Exception {
		JBCPManager manager = SdkHost.start();
		List<String> calls = recordUpdates(manager);
		manager.startUpdateEvents();
		SdkHost.waitFor(() -> calls.contains("finished 0"), 20000);
		// The first notification is a progress call, before finished.
		assertEquals("progress", calls.get(0));

		String cached = Util.readFile(context(), DynamoDbAccess.EVENTS_DATA_FILE);
		// The cache is encrypted, so no plain JSON key shows in the file.
		assertFalse(cached.contains("event_id"));
		assertTrue(new EventManager().parseJsonEvents(Util.decrypt(cached)));

		// 次の起動では取得済み（alreadyNewest）で、false を返せばダウンロードしない
		SdkHost.settle(300);
		SdkHost.resetSingletons();
		JBCPManager restarted = SdkHost.start();
		List<Map<String, Object>> asked = new CopyOnWriteArrayList<>();
		calls.clear();
		// Reusing the first recording listener means any progress or finished call would land in
		// calls.
		restarted.setUpdateEventsListener(manager.getUpdateEventsListener());
		restarted.setShouldUpdateEventsListener(info -> {
			asked.add(info);
			return false;
		});
		restarted.startUpdateEvents();
		SdkHost.waitFor(() -> !asked.isEmpty(), 20000);
		SdkHost.settle(300);
		assertEquals(Boolean.TRUE, asked.get(0).get("alreadyNewest"));
		// Returning false from shouldUpdate cancels the download entirely, so neither progress nor
		// finished is reported.
		assertEquals(Collections.emptyList(), calls);
	}

	@Test
	public void controlRowWithoutEnabledCountsAsEnabled() throws Exception {
		// 制御テーブルの行から enabled を除き、終わりに戻す
		AmazonDynamoDBClient dynamoDb = new AmazonDynamoDBClient(new BasicAWSCredentials("TEST", "TEST"));
		dynamoDb.setEndpoint(System.getProperty("jbcp.dynamodb_endpoint"));
		Map<String, AttributeValue> row = new HashMap<>();
		row.put("request_token", new AttributeValue(SdkHost.REQUEST_TOKEN));
		row.put("application_identifier", new AttributeValue(SdkHost.APPLICATION_IDENTIFIER));
		// The DELETE action removes the attribute from the row rather than setting it empty.
		dynamoDb.updateItem("jbcp_control", row, Collections.singletonMap("enabled", new AttributeValueUpdate().withAction(AttributeAction.DELETE)));
		try {
			JBCPManager manager = SdkHost.start();
			List<String> calls = recordUpdates(manager);
			manager.startUpdateEvents();
			SdkHost.waitFor(() -> calls.contains("finished 0"), 20000);
		} finally {
			// Restored in finally so that later tests see the row with enabled again.
			dynamoDb.updateItem("jbcp_control", row, Collections.singletonMap("enabled", new AttributeValueUpdate(new AttributeValue("1"), AttributeAction.PUT)));
		}
	}

	@Test
	public void customLogSendsARecordAndIsValidated() throws Exception {
		JBCPManager manager = SdkHost.start();
		manager.customLog("visited the shop");
		// A second log right after the first is refused as too frequent.
		assertCode(JBCPException.TOO_FREQUENT_LOG, () -> manager.customLog("visited again"));
		// These calls also fall within the frequency window, yet the content check is what gets
		// reported.
		assertCode(JBCPException.ILLEGAL_LOG_DATA, () -> manager.customLog("price: 100"));
		assertCode(JBCPException.ILLEGAL_LOG_DATA, () -> manager.customLog(String.join("", Collections.nCopies(334, "あ"))));

		// Custom logs are stream records of type 256 carrying the message in option.
		JSONObject record = awaitRecord(r -> r.optInt("type") == 256 && "visited the shop".equals(r.optString("option")));
		assertEquals(manager.getDeviceIdentifier(), record.getString("user_identifier"));
	}
}
