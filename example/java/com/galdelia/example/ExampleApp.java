/*
 * Runs the SDK end to end the way an embedding app would, printing what each stage reports. It
 * prepares the simulated host and two advertising beacons, obtains a manager, registers listeners
 * and downloads events. It then scans until event 1 fires, delivers a location fix and adds a
 * beacon so that event 4 fires. Finally it stops scan, service and beacons and prints the stream
 * records logged under this device's identifier. Each stage waits for the previous one's result
 * before moving on.
 */
package com.galdelia.example;

import com.galdelia.BeaconEventListener;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.SdkHost;
import com.galdelia.UpdateEventsListener;
import com.galdelia.stubs.BeaconDevices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SDK を組み込むアプリの例。Robolectric が Android（ホスト）の役を、stubs/ のスタンドインが
 * Webシステム・DynamoDB・Kinesis・ビーコンの役を務める。テストではなく、README のコマンドで動かす。
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	private static final String UUID = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";

	@Test
	public void run() throws Exception {
		// ホストの役: BLE・Bluetooth・位置情報の許可、近くのビーコン（イベントのビーコンと未知のビーコン）
		SdkHost.reset();
		// Mode 2 lets both target and non-target beacons reach the BeaconEventListener, as
		// ScanServiceTest's scan-mode test shows; the mode 0 set by reset passes neither.
		JBCPManager.SCAN_MODE = 2;
		BeaconDevices beacons = new BeaconDevices();
		beacons.add(UUID, 1, 1, -59, -59);
		// This beacon is not among the downloaded events' targets, so it is reported only through
		// nonTargetBeaconDetected.
		beacons.add("0D1C2B3A-4F5E-6D7C-8B9A-A0B1C2D3E4F5", 7, 7, -59, -70);
		beacons.start();

		// アプリの役
		JBCPManager.setPackageName(SdkHost.APPLICATION_IDENTIFIER);
		JBCPManager manager = JBCPManager.getManager(SdkHost.context(), SdkHost.REQUEST_TOKEN, SdkHost.SECRET_KEY, null);
		// The identifier is kept to pick this run's records out of the shared stream at the end.
		String identifier = manager.getDeviceIdentifier();
		System.out.println("device identifier: " + identifier);
		SdkHost.registerScanService();

		List<Integer> fired = new CopyOnWriteArrayList<>();
		// A one-element array lets the anonymous listener set a flag that the waitFor lambda
		// reads, because captured locals must be effectively final.
		boolean[] updated = new boolean[1];
		manager.setUpdateEventsListener(new UpdateEventsListener() {
			@Override
			public void onProgress(int progress, int length) {
				System.out.println("events update: " + progress + " of " + length);
			}

			@Override
			public void onFinished(JBCPException jbcpException) {
				// onFinished always receives an exception object; the tests treat code 0 as a
				// successful update.
				System.out.println("events update finished: code " + jbcpException.getCode());
				updated[0] = true;
			}
		});
		manager.setServiceNotificationListener(notification -> System.out.println("service: " + notification));
		manager.setFireEventListener(event -> {
			System.out.println("fired: " + event);
			fired.add(event.optInt("event_id"));
		});
		manager.setBeaconEventListener(new BeaconEventListener() {
			@Override
			public boolean targetBeaconDetected(String beacon) {
				System.out.println("target beacon: " + beacon);
				return true;
			}

			@Override
			public boolean nonTargetBeaconDetected(String beacon) {
				System.out.println("non-target beacon: " + beacon);
				return false;
			}
		});

		manager.startUpdateEvents();
		SdkHost.waitFor(() -> updated[0], 30000);
		// Keeps the main looper running briefly so that work queued around the finished
		// notification is processed before scanning starts.
		SdkHost.settle(200);
		manager.setAdditonalLog("example run");
		manager.startScan();
		SdkHost.waitFor(() -> fired.contains(1), 30000);

		// 東京駅で測位し、位置チェック付きのビーコンに近づく
		SdkHost.deliverFix(35.681500, 139.767000);
		// Same UUID and major with minor 4 makes a second beacon whose event has a location check,
		// so it fires only now that a nearby fix is held.
		beacons.add(UUID, 1, 4, -59, -59);
		SdkHost.waitFor(() -> fired.contains(4), 30000);

		manager.customLog("example finished");
		manager.stopScan();
		manager.stopJbcpService();
		beacons.stop();

		// Records reach the stream asynchronously; waiting for the custom log (type 256) of this
		// device makes sure the printout below includes it.
		SdkHost.awaitRecord(r -> r.optInt("type") == 256 && identifier.equals(r.optString("user_identifier")));
		for (JSONObject record : SdkHost.records()) {
			if (identifier.equals(record.optString("user_identifier"))) {
				System.out.println("stream record: " + record);
			}
		}
	}
}
