/*
 * Runs the bound scan service against simulated beacons and checks what reaches the app. It covers
 * fired events and their order, OR and location conditions, which beacons reach the
 * BeaconEventListener in each scan mode, service notifications, reload on event update, measured
 * power and median smoothing. setUp starts the SDK, registers the service binder and collects
 * every callback into thread-safe lists; tearDown stops the beacons and the service so nothing
 * carries into the next test. Assertions poll these lists with waitFor because callbacks arrive
 * while the main looper is pumped.
 */
package com.galdelia;

import static com.galdelia.SdkHost.awaitRecord;
import static com.galdelia.SdkHost.settle;
import static com.galdelia.SdkHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.galdelia.stubs.BeaconDevices;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
	private static final String UUID = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";
	private static final long TIMEOUT = 30000;

	private final BeaconDevices beacons = new BeaconDevices();
	private final List<JSONObject> fired = new CopyOnWriteArrayList<>();
	private final List<String> targets = new CopyOnWriteArrayList<>();
	private final List<String> nonTargets = new CopyOnWriteArrayList<>();
	private final List<String> notifications = new CopyOnWriteArrayList<>();
	private JBCPManager manager;

	@Before
	public void setUp() throws Exception {
		SdkHost.reset();
		manager = SdkHost.start();
		SdkHost.registerScanService();
		manager.setFireEventListener(fired::add);
		manager.setServiceNotificationListener(notifications::add);
		manager.setBeaconEventListener(new BeaconEventListener() {
			@Override
			public boolean targetBeaconDetected(String beacon) {
				// Returns add's result, true, so the listener always answers true.
				return targets.add(beacon);
			}

			@Override
			public boolean nonTargetBeaconDetected(String beacon) {
				return nonTargets.add(beacon);
			}
		});
		beacons.start();
	}

	@After
	public void tearDown() {
		beacons.stop();
		manager.stopJbcpService();
	}

	/**
	 * Copies the IDs at this moment, so later callbacks do not change the list a test is checking.
	 */
	private List<Integer> firedIds() {
		List<Integer> ids = new CopyOnWriteArrayList<>();
		for (JSONObject event : fired) {
			ids.add(event.optInt("event_id"));
		}
		return ids;
	}

	@Test
	public void targetBeaconFiresEventsInPriorityOrderAndLogsThem() throws Exception {
		manager.setAdditonalLog("spring campaign");
		beacons.add(UUID, 1, 1, -59, -59);
		manager.startScan();
		waitFor(() -> fired.size() >= 2, TIMEOUT);

		// One beacon matches events 1 and 2, and event 2 is delivered first, which is the priority
		// order.
		assertEquals(Arrays.asList(2, 1), firedIds().subList(0, 2));
		JSONObject beacon = fired.get(0).getJSONArray("triggers").getJSONObject(0).getJSONArray("beacons").getJSONObject(0);
		assertEquals(1001, beacon.getInt("beacon_id"));
		String identifier = manager.getDeviceIdentifier();
		// Type 1 is the fire log; its option carries the text given to setAdditonalLog.
		JSONObject log = awaitRecord(r -> r.optInt("type") == 1 && r.optInt("event_id") == 2 && identifier.equals(r.optString("user_identifier")));
		assertEquals("spring campaign", log.getString("option"));
		assertEquals(1001, log.getJSONArray("detected_beacons").getJSONObject(0).getInt("beacon_id"));
	}

	@Test
	public void orConditionFiresOnEitherBeacon() throws Exception {
		beacons.add(UUID, 1, 3, -59, -59);
		manager.startScan();
		waitFor(() -> firedIds().contains(3), TIMEOUT);
		JSONObject hit = fired.get(0);
		// The OR condition comes back as trigger positions, 0 and 1, not trigger IDs.
		assertEquals("{\"$or\":[0,1]}", hit.getJSONObject("trigger_condition").toString());
		assertEquals(1003, hit.getJSONArray("triggers").getJSONObject(1).getJSONArray("beacons").getJSONObject(0).getInt("beacon_id"));
	}

	@Test
	public void locationCheckedTriggerFiresOnlyNearItsLocation() throws Exception {
		JBCPManager.SCAN_MODE = 1;
		beacons.add(UUID, 1, 4, -59, -59);
		manager.startScan();
		SdkHost.deliverFix(34.702485, 135.495951); // 大阪駅: 400 km 以上離れている
		// Waits until the beacon is reported with proximity 2, then gives extra time to show that
		// event 4 still does not fire far from its location.
		waitFor(() -> !targets.isEmpty() && targets.get(targets.size() - 1).endsWith(":2"), TIMEOUT);
		settle(1500);
		assertFalse(firedIds().contains(4));

		SdkHost.deliverFix(35.681500, 139.767000); // 東京駅の 100 m 以内
		// The scan is restarted after the nearby fix, and only then is event 4 awaited.
		manager.stopScan();
		manager.startScan();
		waitFor(() -> firedIds().contains(4), TIMEOUT);
	}

	@Test
	public void scanModeDecidesWhichBeaconsReachTheListener() throws Exception {
		beacons.add(UUID, 1, 1, -59, -59);
		beacons.add(UUID, 9, 99, -59, -59);
		manager.startScan();
		waitFor(() -> !fired.isEmpty(), TIMEOUT);
		settle(1000);
		// In the default mode 0 events still fire, but neither listener method is called.
		assertTrue(targets.isEmpty() && nonTargets.isEmpty());
		manager.stopScan();

		JBCPManager.SCAN_MODE = 2;
		manager.startScan();
		waitFor(() -> !targets.isEmpty() && !nonTargets.isEmpty(), TIMEOUT);
		// Keys are UUID:major:minor with five-digit zero padding, so minor 99 appears as 00099.
		assertTrue(targets.get(0).startsWith(UUID + ":00001:00001:"));
		assertTrue(nonTargets.get(0).startsWith(UUID + ":00009:00099:"));
	}

	@Test
	public void serviceNotificationsFollowStartAndStopAndNothingFiresAfterStopScan() throws Exception {
		beacons.add(UUID, 1, 1, -59, -59);
		manager.startJbcpService();
		waitFor(() -> notifications.contains("JBCPScanService was started"), TIMEOUT);
		manager.startScan();
		waitFor(() -> !fired.isEmpty(), TIMEOUT);
		assertTrue(notifications.contains("beacon scan was started"));

		manager.stopScan();
		settle(500);
		int firedBeforeStop = fired.size();
		// Each stop reports its notification before returning, so the last entry can be checked
		// without waiting.
		assertEquals("beacon scan was stopped", notifications.get(notifications.size() - 1));
		manager.stopJbcpService();
		assertEquals("JBCPScanService was stopped", notifications.get(notifications.size() - 1));
		settle(2500);
		// No event may arrive in the 2.5 seconds after stopping.
		assertEquals(firedBeforeStop, fired.size());
	}

	@Test
	public void eventsUpdateWhileScanningReloadsTheService() throws Exception {
		manager.startScan();
		waitFor(() -> notifications.contains("beacon scan was started"), TIMEOUT);
		notifications.clear();
		manager.startUpdateEvents();
		waitFor(() -> notifications.contains("beacon scan was started"), TIMEOUT);
		// An update during scanning shows up as exactly a stop followed by a start.
		assertEquals(Arrays.asList("beacon scan was stopped", "beacon scan was started"), notifications);
	}

	@Test
	public void measuredPowerChangesTheProximity() throws Exception {
		JBCPManager.SCAN_MODE = 1;
		beacons.add(UUID, 1, 1, -59, -75);
		manager.startScan();
		waitFor(() -> !targets.isEmpty(), TIMEOUT);
		// Entries end with measured power, RSSI and proximity: -59 and -75 give proximity 1.
		assertTrue(targets.get(0), targets.get(0).endsWith(":-59:-75:1"));

		manager.setMeasuredPower(-70);
		// setMeasuredPower replaces the beacon's own value, and -70 with the same RSSI of -75
		// gives proximity 2.
		waitFor(() -> targets.get(targets.size() - 1).endsWith(":-70:-75:2"), TIMEOUT);
	}

	@Test
	public void scanStartFailingInTheNewlyBoundServiceLeavesLaterStartsFree() throws Exception {
		manager.startScan();
		// バインド後のサービス側のスキャン開始が失敗する（その間に Bluetooth が切れた）
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		waitFor(() -> notifications.contains("JBCPScanService was started"), TIMEOUT);
		settle(500);
		assertFalse(notifications.contains("beacon scan was started"));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		manager.startScan();
		// A failed start must not block a later one.
		waitFor(() -> notifications.contains("beacon scan was started"), TIMEOUT);
	}

	@Test
	public void medianCalculationReportsThePacketOfMedianPower() throws Exception {
		JBCPManager.SCAN_MODE = 1;
		// The five powers sorted are -70, -70, -60, -50, -50, so the median is -60 and entries
		// must report -60.
		JBCPManager.DISTANCE_CALCULATION_TYPE = 4;
		// 同じビーコンの送信パワーが毎回 -50, -60, -70, -50, -70 と変わる: 中央値は -60
		for (int power : new int[] {-50, -60, -70, -50, -70}) {
			beacons.add(UUID, 1, 1, power, -65);
		}
		manager.startScan();
		waitFor(() -> targets.size() >= 6, TIMEOUT);
		// The first entry is skipped, and the next five are checked.
		for (String target : targets.subList(1, 6)) {
			assertTrue(target, target.endsWith(":-60:-65:2"));
		}
	}
}
