/*
 * Scans Bluetooth LE advertisements, turns the ones that match the iBeacon layout into BeaconEvent
 * objects with an estimated distance, and reports changes in each beacon's distance zone through
 * hooks that subclasses can override. Scan callbacks only append to receivedEvents, under that
 * list's own lock. A timer task started by BeaconEventThread wakes every
 * EVENTS_MEASUREMENT_INTERVAL, groups those events per beacon key in holdEventQueue and keeps a
 * 4-second window per beacon. It reduces each window to one event with the calculator chosen by
 * JBCPManager.DISTANCE_CALCULATION_TYPE and compares the result with lastEvents to build
 * step-by-step zone transitions. start() builds the scanner and the analysis thread, and stop()
 * raises managerIsStopping so every callback, runnable and task returns early.
 */
package com.galdelia.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.galdelia.JBCPManager;
import com.galdelia.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * ビーコンイベント受信管理クラス
 * 
 */
public class BeaconEventManager {
	//debug
	private static final String TAG = "BeaconEventManager";

	// iBeacon 識別コード
	private static final byte[] I_BEACON_ID = new byte[] { 0x4C, 0x00, 0x02, 0x15 };

	// シグナル状態を示す文字列
	private static final String[] PROXIMITY_STRING = {"unknown","far","near","immediate"};

	// ******************************************************************************************
	// 設定値
	// ******************************************************************************************
	// 受信イベント判断方法
	public static final boolean SEQUENTIAL_EVENT = true;
	
	// イベントの測定間隔[ミリ秒]
	public static final long EVENTS_MEASUREMENT_INTERVAL = 1000;

	// イベントの測定時間[ミリ秒] このミリ秒以内でイベントを判定
	private static final int EVENT_MEASUREMENT_TIME = 4000;

	// イベントがこのミリ秒以上受信されない場合はシグナルが切れたと判定
	private static final int EVENT_BREAKOUT_TIME = 10000;

	// 1回の受信開始のミリ秒 
	private static final int START_SCAN_INTERVAL = 500;

	// 1回の時受信停止のミリ秒 
	private static final int STOP_SCAN_INTERVAL = 1000;

	// ******************************************************************************************
	// BLE制御クラス
	// ******************************************************************************************
	// Android SDK API 21未満用
	private OldBleScanner oldBleScanner;
	// Android SDK API 21以上用
	private NewBleScanner newBleScanner;

	// ******************************************************************************************
	// Bluetooth Leデバイス操作用クラス
	// ******************************************************************************************
	private static BluetoothAdapter bluetoothAdapter;
	/**
	 * Static, so every BeaconEventManager instance shares the same callback slots; OldBleScanner
	 * fills this one and NewBleScanner fills scanCallback.
	 */
	private static BluetoothAdapter.LeScanCallback leScanCallback;
	private static ScanCallback scanCallback; 

	// イベントマネージャ
	private EventManager eventManager;
	// スケジューラ
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	// Beaconイベント解析スレッド
	private BeaconEventThread beaconEventThread;

	// 受信イベント
	private final ArrayList<BeaconEvent> receivedEvents;

	// 受信イベント解析用入れ物
	private final HashMap<String, ArrayList<BeaconEvent>> holdEventQueue;

	// 対象ビーコンの最終イベント保存用
	public HashMap<String, BeaconEvent> lastEvents;

	// マネージャが停止しようとしているかどうかのフラグ
	private boolean managerIsStopping;

	/**
	 * Only the collections are created here; the scanner and the analysis thread are built by
	 * start(), so a fresh manager does nothing until start() is called.
	 */
	public BeaconEventManager(EventManager pEventManager) {
		this.eventManager = pEventManager;

		this.receivedEvents = new ArrayList<BeaconEvent>();
		this.holdEventQueue = new HashMap<String, ArrayList<BeaconEvent>>();
		this.lastEvents = new HashMap<String, BeaconEvent>();

		this.oldBleScanner = null;
		this.newBleScanner = null;
		this.beaconEventThread = null;
		this.managerIsStopping = false;
	}

	/**
	 *  マネージャ(Bluetoothの受信管理)の実行を開始する。
	 */
	public void start() {
		Util.logD(TAG, "start()");
		// Acts only when neither scanner exists, so a second start() without stop() does nothing;
		// stop() nulls both scanners, which lets start() run again.
		if (oldBleScanner == null && newBleScanner == null) {
			// Cleared before any scanner or thread is built, because every callback, scan runnable
			// and timer task returns at once while this flag is true.
			this.managerIsStopping = false;

			// BeaconのイベントのLast保存リストを初期化
			this.lastEvents = new HashMap<String, BeaconEvent>();

			// BleScannerの初期化
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// SDKバージョンが21以上の場合
				this.newBleScanner = new NewBleScanner();
				// Schedules its first scan toggle with no delay, so scanning begins almost
				// immediately on the shared single-thread scheduler.
				this.newBleScanner.start();
			} else {
				// SDKバージョンが20以下の場合
				this.oldBleScanner = new OldBleScanner();
				this.oldBleScanner.start();
			}

			// Beaconのイベント解析プロセスの実行開始
			this.beaconEventThread = new BeaconEventThread();
			// run() starts the analysis timer and then blocks until stopBeaconEventThread() wakes
			// it.
			this.beaconEventThread.start();
		}
	}

	/**
	 *  マネージャ(Bluetooth受信)の実行を停止する。
	 */
	public void stop() {
		Util.logD(TAG, "stop()");
		// Set first so that scan callbacks drop results, scan runnables stop rescheduling
		// themselves and the timer task returns, even before the objects below are torn down.
		this.managerIsStopping = true;

		// Bluetoothのビーコン受信プロセス停止
		if (this.oldBleScanner != null) {
			this.oldBleScanner.stop();
			this.oldBleScanner = null;
		}
		if (this.newBleScanner != null) {
			this.newBleScanner.stop();
			this.newBleScanner = null;
		}

		// Beaconのイベント解析プロセスの実行終了
		if (this.beaconEventThread != null) {
			// Cancels the analysis timer and wakes the waiting thread so that its run() returns.
			this.beaconEventThread.stopBeaconEventThread();
			this.beaconEventThread = null;
		}

		// Beaconの受信イベント情報を初期化
		synchronized (this.receivedEvents) {
			// Raw events that were not yet moved into holdEventQueue are discarded here, under the
			// same lock the scan callbacks use.
			this.receivedEvents.clear();
		}
		// holdEventQueue is cleared by the analysis task once it sees managerIsStopping. Waiting
		// here for its lock would deadlock with a task that holds it while it calls back into the
		// service, whose lock the caller of stop() holds.
	}

	/**
	 * Beaconのエリア検出イベントが発生した場合に呼ばれるイベントハンドラ
	 * このメソッドをオーバーライドすることで、ビーコンサービスを利用するアプリ側でイベントハンドリングができる。
	 *
	 * @param beaconEvent
	 */
	public void onBeaconEventAreaChangeDetection(ArrayList<BeaconEvent> beaconEvent) {
	}

	/**
	 * 設定されたターゲットBeaconが検出された場合に呼ばれるイベントハンドラ。
	 * 引数のbeaconEventには検出されたターゲットBeacon（範囲・判定付)のイベントが格納される。
	 *
	 * @param beaconEvent
	 */
	public void onTargetBeaconEventDetection(BeaconEvent beaconEvent) {
	}

	/**
	 * 設定された非ターゲットBeaconが検出された場合に呼ばれるイベントハンドラ。
	 * 引数のbeaconEventには検出された非ターゲットBeacon（範囲・判定付)のイベントが格納される。
	 *
	 * @param beaconEvent
	 */
	public void onNonTargetBeaconEventDetection(BeaconEvent beaconEvent) {
	}

	/**
	 * Android SDK APIバージョン20以下用Scannerクラス
	 *
	 */
	private class OldBleScanner {
		// debug
		private static final String TAG = "OldBleScanner";

		// スキャン中フラグ
		private boolean isScanning;

		/**
		 * Reschedules itself on the shared scheduler after each run, so the scanner alternates
		 * between on and off until managerIsStopping is set or the adapter is nulled.
		 */
		private Runnable scanRunnable;

		/**
		 * Clears the shared static callback; start() installs a new one.
		 */
		private OldBleScanner() {
			BeaconEventManager.leScanCallback = null;
			this.isScanning = false;
		}

		private void start() {
			Util.logD(TAG, "start()");

			// Writes the static adapter field that the runnable and stop() read.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Each advertisement goes through analyzeRawEvent; only iBeacon frames come back
			// non-null and are queued. The lock is needed because the timer task copies and clears
			// the same list on another thread.
			BeaconEventManager.leScanCallback = new BluetoothAdapter.LeScanCallback() {
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					if (managerIsStopping) {
						return;
					}
					BeaconEvent event = analyzeRawEvent(rssi, scanRecord);
					if (event != null) {
						synchronized (receivedEvents) {
							receivedEvents.add(event);
						}
					}
				}
			};

			// Scanner受信関数を登録
			this.scanRunnable = new Runnable() {
				@Override
				public void run() {
					if (managerIsStopping) {
						return;
					}
					if (BeaconEventManager.bluetoothAdapter != null) {
						// While scanning, the scan is stopped and the next run waits
						// STOP_SCAN_INTERVAL (1000 ms); otherwise scanning starts and runs for
						// START_SCAN_INTERVAL (500 ms). Each cycle is therefore about 500 ms on
						// and 1000 ms off.
						if (isScanning) {
							BeaconEventManager.bluetoothAdapter.stopLeScan(BeaconEventManager.leScanCallback);
							scheduler.schedule(scanRunnable, STOP_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
						} else {
							BeaconEventManager.bluetoothAdapter.startLeScan(BeaconEventManager.leScanCallback);
							scheduler.schedule(scanRunnable, START_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
						}
						// Flipped after the call so that the next run does the opposite action.
						isScanning = !isScanning;
					}
				}
			};
			// A delay of zero makes the unit irrelevant; the first run starts scanning right away.
			scheduler.schedule(this.scanRunnable, 0, TimeUnit.MICROSECONDS);
		}

		/**
		 * Stops the scan only if the flag says it is running, then nulls the static adapter so
		 * that a runnable still queued finds null and does not reschedule.
		 */
		private void stop() {
			Util.logD(TAG, "stop()");

			// スキャン停止
			if (BeaconEventManager.bluetoothAdapter != null) {
				if (this.isScanning) {
					BeaconEventManager.bluetoothAdapter.stopLeScan(BeaconEventManager.leScanCallback);
					this.isScanning = false;
				}
			}
			BeaconEventManager.bluetoothAdapter = null;
		}
	}

	/**
	 * Android SDK APIバージョン21以上用Scannerクラス
	 *
	 */
	private class NewBleScanner {
		// debug
		private static final String TAG = "NewBleScanner";

		/**
		 * Instance field that hides the static bluetoothAdapter; the assignments in start() and
		 * stop() below touch only this copy.
		 */
		private BluetoothAdapter bluetoothAdapter;
		private BluetoothLeScanner bluetoothLeScanner = null;

		// スキャン中フラグ
		private boolean isScanning;

		private Runnable scanRunnable;

		/**
		 * Clears the shared static callback; start() installs a new one.
		 */
		private NewBleScanner() {
			// clear fields
			BeaconEventManager.scanCallback = null;
			this.isScanning = false;
		}

		@SuppressLint("NewApi")
		private void start() {
			Util.logD(TAG, "start()");
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// The platform returns null here when Bluetooth is turned off; the runnable then skips
			// its work and never reschedules itself.
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

			// set scan setting
			List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
			// The filter list passed to startScan is empty, so every advertisement reaches the
			// callback and iBeacon matching is left to analyzeRawEvent.
			ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
			// Low-latency mode makes the most of the short 500 ms scan windows.
			scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			final ScanSettings scanSettings = scanSettingsBuilder.build();

			BeaconEventManager.scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					if (managerIsStopping) {
						return;
					}
					// Results without a scan record carry no payload to parse and are ignored.
					if (result != null && result.getScanRecord() != null) {
						BeaconEvent event = analyzeRawEvent(result.getRssi(), result.getScanRecord().getBytes());
						if (event != null) {
							synchronized (receivedEvents) {
								receivedEvents.add(event);
							}
						}
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					// A failure code is only handed to the base class; the on/off cycle keeps
					// running, and the next start attempt follows on the usual schedule.
					super.onScanFailed(errorCode);
				}
			};

			// Scan受信関数を登録
			this.scanRunnable = new Runnable() {
				@Override
				public void run() {
					if (managerIsStopping) {
						return;
					}
					// A null scanner, either at start or after stop(), ends the cycle because
					// nothing is rescheduled.
					if (bluetoothLeScanner != null) {
						if (isScanning) {
							bluetoothLeScanner.stopScan(BeaconEventManager.scanCallback);
							scheduler.schedule(scanRunnable, STOP_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
						} else {
							// Uses the same empty filter list and low-latency settings on every
							// restart of the scan.
							bluetoothLeScanner.startScan(scanFilters, scanSettings, BeaconEventManager.scanCallback);
							scheduler.schedule(scanRunnable, START_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
						}
						isScanning = !isScanning;
					}
				}
			};
			// A delay of zero starts the first scan window immediately.
			scheduler.schedule(this.scanRunnable, 0, TimeUnit.MICROSECONDS);
		}

		@SuppressLint("NewApi")
		private void stop() {
			Util.logD(TAG, "stop()");

			// スキャン停止
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.stopScan(BeaconEventManager.scanCallback);
				bluetoothLeScanner.flushPendingScanResults(BeaconEventManager.scanCallback);
			}

			// clear fields
			this.isScanning = false;
			// Nulling the scanner makes any scan runnable that is still queued do nothing and end
			// the cycle.
			bluetoothLeScanner = null;
			bluetoothAdapter = null;
		}
	}

	/**
	 * Bluetooth受信生データを解析し、iBeaconの場合のみiBeaconイベントデータに変換する。iBeaconのデータでない場合はnullを返す。
	 * @param rssi
	 * @param scanRecord
	 * @return Beaconイベントデータ
	 */
	private BeaconEvent analyzeRawEvent(int rssi, byte[] scanRecord) {
		// An RSSI of zero is treated as no reading, since the distance formula needs a real value.
		if (rssi == 0) {
			return null;
		}
		BeaconEvent event = null;
		// check for iBeacon id
		if (scanRecord.length > 30) {
			// The length check guarantees indices up to 29. Bytes 5 to 8 must equal I_BEACON_ID.
			// After them come the 16-byte UUID at 9 to 24, major at 25 to 26, minor at 27 to 28
			// and the power byte at 29.
			if ((scanRecord[5] == I_BEACON_ID[0]) && 
					(scanRecord[6] == I_BEACON_ID[1]) &&
					(scanRecord[7] == I_BEACON_ID[2]) &&
					(scanRecord[8] == I_BEACON_ID[3])) {
				// extract parameters
				String uuid = Util.bin2hex(Arrays.copyOfRange(scanRecord, 9, 25)).toUpperCase();
				// Splits the hex string into groups of 8, 4, 4, 4 and 12 characters joined by
				// hyphens, the usual UUID text form.
				uuid = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20, 32);
				
				// Big-endian unsigned 16-bit value; masking with 0xff stops sign extension. For
				// example, bytes 0x01 and 0x02 give 1*256+2 = 258.
				int major = (scanRecord[25]&0xff) * 0x100 + (scanRecord[26]&0xff);
				int minor = (scanRecord[27]&0xff) * 0x100 + (scanRecord[28]&0xff);
				// The byte widens with its sign, e.g. 0xC5 gives -59.
				int txPower = scanRecord[29];
				// change TX POWER
				if ( JBCPManager.BASE_TX_POWER <= -20 && JBCPManager.BASE_TX_POWER >= -120 ){
					// A configured BASE_TX_POWER between -120 and -20 replaces the advertised
					// power for every packet; any other setting keeps the packet's own byte.
					txPower = JBCPManager.BASE_TX_POWER;
				}
				event = new BeaconEvent(uuid, major, minor);
				// 距離計算
				event.distance = Math.pow(10d, (txPower - rssi) / 20.0);
			
				// The distance just computed is 10^((txPower-rssi)/20). For example, power -59 and
				// rssi -79 give 10^1 = 10, which distanceToProximity then maps to 3, 2, 1 or 0
				// against the JBCPManager thresholds.
				event.signal = distanceToProximity(event.distance);
				event.power = txPower;
				event.rssi = rssi;
			}
		}
		// Stays null for short records and for records without the identifier, and callers skip
		// null.
		return event;
	}

	/**
	 * Bluetoothのイベントを解析し、Beaconのエリア状態を検出するプロセス
	 *
	 */
	private class BeaconEventThread extends Thread {
		// スレッドのタイマータスク
		private BeaconEventAnalyzeTimerTask timerTask;
		// スレッド終了のロックオブジェクト
		private final Object lockObject;
		// スレッドのタイマー
		private Timer timer;
		// 解析処理の多重実行を防ぐセマフォ
		private Semaphore semaphore;
		/**
		 * One permit, taken with tryAcquire, lets at most one analysis pass run at a time. A
		 * TimerTask can be scheduled only once, so each thread instance can start only one timer.
		 */
		public BeaconEventThread() {
			this.semaphore = new Semaphore(1, false);
			this.timerTask = new BeaconEventAnalyzeTimerTask();
			this.lockObject = new Object();
			this.timer = null;
		}
		@Override
		public void run() {
			// Timer runs its tasks on its own background thread; this thread only starts it and
			// then waits.
			this.timer = new Timer();
			// First pass runs immediately, then repeats with EVENTS_MEASUREMENT_INTERVAL (1000 ms)
			// between runs.
			this.timer.schedule(this.timerTask, 0, EVENTS_MEASUREMENT_INTERVAL);

			synchronized (this.lockObject) {
				try {
					this.lockObject.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		private void stopBeaconEventThread() {
			if (this.timer != null) {
				// cancel() prevents further runs, but a pass that is already executing finishes.
				this.timer.cancel();
				this.timer = null;
			}
			synchronized (this.lockObject) {
				// Wakes the wait in run() so the thread can end.
				this.lockObject.notify();
			}
		}

		private class BeaconEventAnalyzeTimerTask extends TimerTask {
			@Override
			public void run() {
				if (managerIsStopping) {
					return;
				}
				// 解析処理が実行中でなければ実行
				if (semaphore.tryAcquire()) {
					// 受信イベントを解析用キューに移す
					moveReceivedEventsToHoldQueue();

					// イベントデータを解析し、イベントリストの更新を行う
					synchronized (holdEventQueue) {
						// The whole pass, including hook calls and the per-beacon sleeps, runs
						// while holding this lock, so no other code in this class changes the
						// queue until the pass ends.
						getEffectiveEvents();
					}
					// Returns the permit so that the next timer tick can run a pass.
					semaphore.release();
				}
			}

			/**
			 * Bluetooth受信イベント群をビーコンごとに解析用キューへ移す。
			 */
			private void moveReceivedEventsToHoldQueue() {
				// Copies and clears under the receivedEvents lock only, so scan callbacks block
				// only briefly; grouping happens afterwards under the other lock.
				ArrayList<BeaconEvent> eventList = new ArrayList<BeaconEvent>();
				synchronized (receivedEvents) {
					eventList.addAll(receivedEvents);
					receivedEvents.clear();
				}

				// イベント解析を行うメモリ空間に格納
				synchronized (holdEventQueue) {
					for (int i=0; i<eventList.size(); i++) {
						if (managerIsStopping) {
							// On shutdown, all queued analysis data and the rest of this batch are
							// dropped.
							holdEventQueue.clear();
							return;
						}
						BeaconEvent event = eventList.get(i);
						String beaconKey = event.getKey();
						// getKey() groups packets, so every packet from the same beacon lands in
						// one list, created on its first packet.
						ArrayList<BeaconEvent> holdEventList = BeaconEventManager.this.holdEventQueue.get(beaconKey);
						if (holdEventList == null) {
							holdEventList = new ArrayList<BeaconEvent>();
							BeaconEventManager.this.holdEventQueue.put(beaconKey, holdEventList);
						}
						holdEventList.add(event);
					}
				}
			}

			/**
			 * Beaconのイベントフィード群からエリア状態を算出する。
			 */
			private void getEffectiveEvents() {
				if (holdEventQueue.isEmpty()) {
					return;
				}
				if (managerIsStopping) {
					holdEventQueue.clear();
					return;
				}
				Util.logD(TAG, "getEffectiveEvents()");
				// One timestamp for the whole pass, so the window and breakout checks for every
				// beacon compare against the same instant even though the sleeps stretch the loop.
				long nowTime = new Date().getTime();

				Iterator<String> i_beacon = holdEventQueue.keySet().iterator();

				int queueSize = holdEventQueue.size();
				// Spreads about 500 ms of pauses across beacons. For example, 4 beacons give 125
				// ms each and 3 give 166 ms by integer division; with one beacon there is no
				// pause.
				final long sleepTime = (queueSize <= 1 ? 0 : 500 / queueSize);

				while(i_beacon.hasNext()) {
					if (managerIsStopping) {
						return;
					}
					String beaconKey = i_beacon.next();

					// イベントリスト群の取得
					ArrayList<BeaconEvent> beaconEventList = holdEventQueue.get(beaconKey);

					// 規定範囲内(4秒)以外のイベントは除外する。
					Iterator<BeaconEvent> i_event = beaconEventList.iterator();
					while(i_event.hasNext()) {
						BeaconEvent event = i_event.next();
						// Drops events older than EVENT_MEASUREMENT_TIME (4000 ms). At nowTime
						// 10000, an event stamped 5999 is removed and one stamped 6000 stays.
						if (event.eventTime < nowTime - EVENT_MEASUREMENT_TIME) {
							i_event.remove();
						}
					}

					// イベントからユーザに通知するシグナルを作成する。
					ArrayList<BeaconEvent> newEventList = null;
					int beaconEventCount = beaconEventList.size();
					// A beacon with packets in its window gets one combined event from the
					// selected calculator; a beacon with an empty window is checked for loss of
					// signal instead.
					if (beaconEventCount > 0) {
						// イベントリストからシグナルへのフィルタリング処理
						BeaconEvent newEv = distanceCalculator[JBCPManager.DISTANCE_CALCULATION_TYPE].calculate(beaconKey, beaconEventList);

						// イベントの距離を詳細解析した場合
						DecimalFormat df = new DecimalFormat();
						// Distance is logged with exactly two decimals.
						df.setMaximumFractionDigits(2);
						df.setMinimumFractionDigits(2);
						Util.logV(TAG, "beacon event:" + beaconKey + " event count:" + beaconEventCount + 
								" distance=" + df.format(newEv.distance) + 
								",signal=" + getProximityText(newEv.signal));

						// エリアが変化をチェック
						if (eventManager.isTargetBeacon(beaconKey)) {
							// Target beacons get the raw hook and then the region comparison;
							// non-target beacons get only their hook and never reach lastEvents
							// here.
							onTargetBeaconEventDetection(newEv);
							newEventList = checkEventRegion(newEv);
						} else {
							onNonTargetBeaconEventDetection(newEv);
						}
					} else if (beaconEventCount <= 0) {
						// 現在のイベントリストが空の場合
						BeaconEvent lastEvent = lastEvents.get(beaconKey);
						// A beacon with an empty window is reported as lost only once its stored
						// last event is older than EVENT_BREAKOUT_TIME. For example, a last event
						// at 20000 counts as lost at nowTime 30001; until then its entry stays.
						if (lastEvent != null) {
							if (lastEvent.eventTime < nowTime - EVENT_BREAKOUT_TIME) {
								Util.logV(TAG, "beacon event:" + beaconKey + 
										" distance=???" + 
										",signal=" + "nosignal");

								// 状態が一定時間(10秒)変化しない場合は、unknownステータスにする。
								BeaconEvent newEv = new BeaconEvent(beaconKey);
								newEv.distance = -1;
								newEv.region = 2;
								newEv.signal = 0;
								// エリアの変化をチェック
								if (eventManager.isTargetBeacon(beaconKey)) {
									onTargetBeaconEventDetection(newEv);
									// Signal -1 sends checkEventRegion down its "lost" branch,
									// which emits step-down events and removes the beacon from
									// lastEvents.
									newEv.signal = -1;
									newEventList = checkEventRegion(newEv);
								} else {
									onNonTargetBeaconEventDetection(newEv);
								}
								// イベントリストから削除
								i_beacon.remove();
							}
						}
					}
					// エリアの変化をイベントとして通知
					if ((newEventList != null) && !managerIsStopping) {
						// Only transitions built by checkEventRegion are reported, and none once
						// shutdown has begun.
						onBeaconEventAreaChangeDetection(newEventList);
					}

					// 更新処理の負荷を削減する
					if (sleepTime != 0) {
						try {
							// The pause happens while holding the holdEventQueue lock and the
							// semaphore, so the whole pass takes roughly 500 ms longer when there
							// are several beacons.
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			/**
			 * 最終のイベント情報と比較し、ユーザに通知するエリアイベントのリストを作成する。
			 * @param event
			 * @return
			 */
			public ArrayList<BeaconEvent> checkEventRegion(BeaconEvent event) {
				// Only the median calculator and a failed σ calculator produce values that reach
				// here without being built in getEffectiveEvents.
				if (event==null) {
					return null;
				}

				// 新しいイベントのリストを作成
				ArrayList<BeaconEvent> newEventList = new ArrayList<BeaconEvent>();

				// 最終のイベントをチェック
				String beaconKey = event.getKey();
				BeaconEvent lastEvent = lastEvents.get(beaconKey);
				// First sighting: the stored state becomes signal 0, region 1 whatever was
				// measured, and one event is emitted. The next tick steps up from there; for
				// example, a measured 3 then emits signals 1, 2 and 3.
				if (lastEvent == null) {
					// 最終のイベント情報がない場合はそのまま処理
					event.signal = 0;
					event.region = 1;
					lastEvents.put(beaconKey, event);

					newEventList.add(event);
					return newEventList;
				}

				// イベント状態のチェック
				int lastProximity = (lastEvent.region != 1 ? (lastEvent.signal - 1) : lastEvent.signal);
				BeaconEvent tmpev;
				
				// Moving up from level a to b emits signal a+1 up to b with region 1. Moving down
				// emits signal a down to b+1 with region 2. For example, level 2 with a new 0
				// emits (2,2) and (1,2) and stores (1,2), which is level 0 again.
				switch (lastProximity) {
				// 最終ステータスが「unknown」の場合
				case 0:
					switch (event.signal) {
					// Incoming signal -1 marks a lost beacon. Every level emits its remaining
					// step-down events plus a final (0,2), then nulls event so the beacon leaves
					// lastEvents.
					case -1:
						event.signal = 0;
						event.region = 2;
						newEventList.add(event);
						event = null;
						break;
					// Same level: the stored signal and region carry over into the new event,
					// nothing is emitted, and the new event replaces the stored one, refreshing
					// its time for the breakout check.
					case 0:
						event.signal = lastEvent.signal;
						event.region = lastEvent.region;
						break;
					case 1:
						// 「far」状態イベント
						event.signal = 1;
						event.region = 1;
						newEventList.add(event);
						break;
					case 2:
						// 「far」状態→ 「near」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 1;
						newEventList.add(tmpev);
						event.signal = 2;
						event.region = 1;
						newEventList.add(event);
						break;
					case 3:
						// 「far」状態 → 「near」状態 → 「immediate」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 1;
						newEventList.add(tmpev);
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 1;
						newEventList.add(tmpev);
						event.signal = 3;
						event.region = 1;
						newEventList.add(event);
						break;
					default:
						event = null;
					}
					break;

					// 最終ステータスが「far」の場合
				case 1:
					// From level 1, only 0 and -1 step down; 2 and 3 step up through every level
					// in between.
					switch (event.signal) {
					case -1:
						// 「far」状態 → 「unknown」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 2;
						newEventList.add(tmpev);
						event.signal = 0;
						event.region = 2;
						newEventList.add(event);
						event = null;
						break;
					case 0:
						// 「unknown」状態イベント
						event.signal = 1;
						event.region = 2;
						newEventList.add(event);
						break;
					case 1:
						// 「far」状態
						event.signal = lastEvent.signal;
						event.region = lastEvent.region;
						break;
					case 2:
						// 「near」状態イベント
						event.signal = 2;
						event.region = 1;
						newEventList.add(event);
						break;
					case 3:
						// 「near」状態 → 「immediate」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 1;
						newEventList.add(tmpev);
						event.signal = 3;
						event.region = 1;
						newEventList.add(event);
						break;
					default:
						event = null;
					}
					break;

					// 最終ステータスが「near」の場合
				case 2:
					// From level 2, a drop to 0 emits both the near and the far exit events before
					// storing (1,2).
					switch (event.signal) {
					case -1:
						// 「near」状態 → 「far」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 2;
						newEventList.add(tmpev);
						// 「far」状態 → 「unknown」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 2;
						newEventList.add(tmpev);
						event.signal = 0;
						event.region = 2;
						newEventList.add(event);
						event = null;
						break;
					case 0:
						// 「near」状態 → 「far」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 2;
						newEventList.add(tmpev);
						event.signal = 1;
						event.region = 2;
						newEventList.add(event);
						break;
					case 1:
						// 「far」状態イベント
						event.signal = 2;
						event.region = 2;
						newEventList.add(event);
						break;
					case 2:
						// 「near」状態
						event.signal = lastEvent.signal;
						event.region = lastEvent.region;
						break;
					case 3:
						// 「immediate」状態イベント
						event.signal = 3;
						event.region = 1;
						newEventList.add(event);
						break;
					default:
						event = null;
					}
					break;

					// 最終ステータスが「immediate」の場合
				case 3:
					// From level 3, each lower level is reached through every intermediate
					// region-2 event, so listeners see an unbroken chain.
					switch (event.signal) {
					case -1:
						// 「immediate」状態 → 「near」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 3;
						tmpev.region = 2;
						newEventList.add(tmpev);
						// 「near」状態 → 「far」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 2;
						newEventList.add(tmpev);
						// 「far」状態 → 「unknown」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 2;
						newEventList.add(tmpev);
						event.signal = 0;
						event.region = 2;
						newEventList.add(event);
						event = null;
						break;
					case 0:
						// 「immediate」状態 → 「near」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 3;
						tmpev.region = 2;
						newEventList.add(tmpev);
						// 「near」状態 → 「far」状態とイベントを作成
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 2;
						newEventList.add(tmpev);
						event.signal = 1;
						event.region = 2;
						newEventList.add(event);
						break;
					case 1:
						// 「far」状態
						tmpev = event.copy();
						tmpev.signal = 3;
						tmpev.region = 2;
						newEventList.add(tmpev);
						event.signal = 2;
						event.region = 2;
						newEventList.add(event);
						break;
					case 2:
						// 「near」状態イベント
						event.signal = 3;
						event.region = 2;
						newEventList.add(event);
						break;
					case 3:
						// 「immediate」状態イベント
						event.signal = lastEvent.signal;
						event.region = lastEvent.region;
						break;
					default:
						event = null;
					}
					break;

				// An effective level outside 0 to 3 nulls event, so the beacon is removed from
				// lastEvents with nothing emitted.
				default:
					event = null;
				}


				// 結果をリストに設定
				if (event != null) {
					// The stored object is the incoming event, which now holds the resolved signal
					// and region for the next comparison.
					lastEvents.put(beaconKey, event);
				} else {
					// A beacon removed here is treated as new on its next sighting.
					lastEvents.remove(beaconKey);
				}
				// Returns null instead of an empty list, and getEffectiveEvents skips the hook on
				// null.
				return (newEventList.size() == 0 ? null : newEventList);
			}
		}
	}

	/**
	 * 距離からProximityステータス(シグナル)に変換する。
	 * @param distance
	 * @return proximity(シグナルデータ)
	 */
	private int distanceToProximity(double distance) {
		// 距離を計算する
		return (distance <= JBCPManager.DISTANCE_IMMEDIATE ? 3 :
			(distance <= JBCPManager.DISTANCE_NEAR ? 2 :
				(distance <= JBCPManager.DISTANCE_FAR ? 1 : 0)));
	}

	/**
	 * Proximity(シグナル)値からProximity状態を示す文字列を返す。
	 * @param proximity
	 * @return　proximityステータス文字列
	 */
	private String getProximityText(int proximity) {
		// 状態を文字列で表す。
		return (proximity < 0 ? "unknown" : PROXIMITY_STRING[proximity]);
	}

	// ***************************************************************************************************
	// フィルタリングアルゴリズム
	// ***************************************************************************************************
	/**
	 * 距離算出アルゴリズムの基底クラス
	 */
	private class DistanceCalculator {
		/**
		 * Each subclass reduces one beacon's window of packets to a single event; the caller
		 * passes only non-empty lists.
		 */
		BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> newEventList) {
			return null;
		}
	}

	/**
	 * Array position is the selector: JBCPManager.DISTANCE_CALCULATION_TYPE indexes entries 0 to 5
	 * in this order.
	 */
	private DistanceCalculator[] distanceCalculator = new DistanceCalculator[]{
			//---------------------------------------------
			//Algorithm 0
			//Normal Calculator
			//---------------------------------------------
			new DistanceCalculator() {
				@Override
				BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> beaconEventList) {
					// 一定時間(4秒)の送られるパケット数
					int beaconEventCount = beaconEventList.size();
					// 平均の算出
					double power = 0, rssi = 0;
					// Sums power and RSSI so both can be averaged over the window.
					for (BeaconEvent event : beaconEventList) {
						power += (double)event.power;
						rssi += (double)event.rssi;
					}
					power = power / (double) beaconEventCount;
					rssi = rssi / (double) beaconEventCount;
					// 距離を計算する
					BeaconEvent newEv = new BeaconEvent(beaconKey);
					// Distance uses the averages. For example, powers -59 and -59 with RSSI -70
					// and -80 give averages -59 and -75, and 10^(16/20) ≈ 6.31.
					newEv.distance = Math.pow(10d, (power - rssi) / 20.0);
					newEv.region = 1;
					newEv.signal = distanceToProximity(newEv.distance);
					// 送信パワー
					newEv.power = (int) power;
					// 信号強度
					newEv.rssi = (int) rssi;
					return newEv;
				}
			},
			//---------------------------------------------
			//Algorithm 1
			//Harmonic Mean Distance Calculator
			//---------------------------------------------
			new DistanceCalculator() {
				@Override
				BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> beaconEventList) {
					// 一定時間(4秒)の送られるパケット数
					int beaconEventCount = beaconEventList.size();
					// 平均の算出
					double distance = 0, rssi = 0;
					for (BeaconEvent event : beaconEventList) {
						//平均距離を計算
						distance += 1.0/event.distance;
						rssi += (double)event.rssi;
					}
					distance = (double) beaconEventList.size() / distance;
					rssi = rssi / (double) beaconEventCount;
					// 距離を計算する
					BeaconEvent newEv = new BeaconEvent(beaconKey);
					newEv.distance = distance;
					newEv.region = 1;
					newEv.signal = distanceToProximity(newEv.distance);
					// 受信RSSI
					newEv.rssi = (int) rssi;
					// 送信パワー逆算
					newEv.power= (int) ( Math.log10(newEv.distance) * 20.0 + rssi );
					return newEv;
				}
			},
			//---------------------------------------------
			//Algorithm 2
			//Power Calculator
			//---------------------------------------------
			new DistanceCalculator() {
				@Override
				BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> beaconEventList) {
					// 一定時間(4秒)の送られるパケット数
					int beaconEventCount = beaconEventList.size();
					// 平均の算出
					double power = 0, rssi = 0;
					
					for (BeaconEvent event : beaconEventList) {
						//送信パワーの調和平均を計算
						power += 1.0/event.power;
						rssi += (double)event.rssi;						
					}
					
					power = (double) beaconEventCount / power;
					rssi = rssi / (double) beaconEventCount;
					// 距離を計算する
					BeaconEvent newEv = new BeaconEvent(beaconKey);
					newEv.distance = Math.pow(10d, (power - rssi) / 20.0);
					newEv.region = 1;
					newEv.signal = distanceToProximity(newEv.distance);
					// 送信パワー
					newEv.power = (int) power;
					// 信号強度
					newEv.rssi = (int) rssi;
					return newEv;
				}
			},
			//---------------------------------------------
			//Algorithm 3
			//σ Calculator
			//---------------------------------------------
			new DistanceCalculator() {
				@Override
				BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> beaconEventList) {
					// 全体のパケットの数
					int beaconEventCount = beaconEventList.size();
					
					// 強度の平均値
					double power = 0, rssi = 0;
					for (BeaconEvent event : beaconEventList) {
						power += (double)event.power;
						rssi += (double)event.rssi;
					}
					power = power / (double) beaconEventCount;
					rssi = rssi / (double) beaconEventCount;
					
					// 標準偏差(シグマ)
					double sigma = 0;
					for (BeaconEvent event : beaconEventList) {
						double s = (double) event.power - power;
						sigma += s * s;
					}
					// Population standard deviation of power only; RSSI stays a plain average of
					// the full window.
					sigma = Math.sqrt(sigma / (double) beaconEventCount);
										
					//全体平均からの範囲指定で外れ値を除く(最大6σまで広げる)
					double powerSigma = 0;
					// Widens the band from 1σ up to 6σ around the mean power until it holds at
					// least one packet, then averages only those packets. For example, powers -59,
					// -59, -59 and -71 have mean -62 and σ ≈ 5.2, so the 1σ band keeps the three
					// -59 values.
					for(int i = 1; i <= 6 ; i++){
						beaconEventCount = 0;
						powerSigma = 0;
						for (BeaconEvent event : beaconEventList) {
							if( event.power <= power + sigma * (double)i && event.power >= power - sigma * (double)i ){
								beaconEventCount++;
								powerSigma += (double)event.power;
							}
						}
						//見つかったら範囲を抜ける 1σ→2σと進んでいく
						if(beaconEventCount > 0){
							break;
						}
					}
					//すべて範囲外の場合はnullで返す
					if( beaconEventCount == 0 ){
						// A null here reaches the caller, which logs newEv.distance immediately.
						return null;
					}
					//平均値で計算
					power = powerSigma / (double) beaconEventCount;

					// 距離を計算する
					BeaconEvent newEv = new BeaconEvent(beaconKey);
					newEv.distance = Math.pow(10d, (power - rssi) / 20.0);
					newEv.region = 1;
					newEv.signal = distanceToProximity(newEv.distance);
					// 送信パワー
					newEv.power = (int) power;
					// 信号強度
					newEv.rssi = (int) rssi;
					return newEv;
				}
			},
			//---------------------------------------------
			//Algorithm 4
			//Median Calculator
			//---------------------------------------------
			new DistanceCalculator() {
				@Override
				BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> beaconEventList) {
					// Rank size/2 counted from the smallest power. For example, 5 packets give the
					// third smallest and 4 give the upper of the middle pair. The copy keeps that
					// packet's own distance, signal and RSSI.
					return selectMedian(beaconEventList, beaconEventList.size() / 2).copy();
				}
				//メジアン値の取得
				private BeaconEvent selectMedian(ArrayList<BeaconEvent> list, int center) {
					// 基準値
					BeaconEvent pivot = list.get(center);

					ArrayList<BeaconEvent> small = new ArrayList<BeaconEvent>();
					ArrayList<BeaconEvent> large = new ArrayList<BeaconEvent>();

					// max tracks the largest power in small and min the smallest in large, the two
					// neighbours of the pivot's block.
					BeaconEvent min = null, max = null;

					// 基準値未満のものはsmallへ、超過するものはlargeへ
					for (BeaconEvent e : list) {
						// 小さい方のリストへ
						if (e.power < pivot.power) {
							small.add(e);
							if (max == null || e.power > max.power) {
								max = e;
							}
							// 大きい方のリストへ
						} else if (e.power > pivot.power) {
							large.add(e);
							if (min == null || e.power < min.power) {
								min = e;
							}
						}
					}
					// Packets whose power equals the pivot go to neither list. center is also the
					// wanted rank: the search recurses into the side that holds that rank, keeping
					// it, and otherwise returns the pivot. large begins at rank notLarge.
					int notLarge = list.size() - large.size();
					// For example, powers -60, -50, -70, -55, -65 at rank 2 recurse on large, then
					// on small, and finally return max = -60, the middle of the sorted list.
					if (small.size() == center + 1) {
						return max;
					} else if (notLarge == center) {
						return min;

					} else if (small.size() > center + 1) {
						// Discards the side that is not searched; the result does not depend on
						// it.
						large.clear();
						return selectMedian(small, center);

					} else if (notLarge < center) {
						small.clear();
						return selectMedian(large, center - notLarge);
					}
					return pivot;
				}
			},
			//---------------------------------------------
			//Algorithm 5
			//Average Distance Calculator
			//---------------------------------------------
			new DistanceCalculator() {
				@Override
				BeaconEvent calculate(String beaconKey, ArrayList<BeaconEvent> beaconEventList) {
					// 距離の平均値を算出する

					// 一定時間(4秒)の送られるパケット数
					int beaconEventCount = beaconEventList.size();
					// 平均の算出
					double power = 0, rssi = 0, distance = 0;

					for (BeaconEvent event : beaconEventList) {
						power += event.power;
						rssi += event.rssi;
						// Arithmetic mean of per-packet distances. For example, 1 and 3 give 2,
						// where the harmonic entry would give 1.5.
						distance += event.distance;
					}

					power = power / (double) beaconEventCount;
					rssi = rssi / (double) beaconEventCount;
					distance = distance / (double) beaconEventCount;
					
					// 距離を計算する
					BeaconEvent newEv = new BeaconEvent(beaconKey);
					newEv.distance = distance;
					newEv.region = 1;
					// Zone comes from the averaged distance, while power and RSSI are stored as
					// truncated averages for logging and the hooks.
					newEv.signal = distanceToProximity(newEv.distance);
					// 送信パワー
					newEv.power = (int) power;
					// 信号強度
					newEv.rssi = (int) rssi;
					return newEv;
				}
			}	
	};


}
