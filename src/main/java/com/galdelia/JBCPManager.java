/*
 * Keeps one shared JBCPManager that checks the device (BLE feature, Bluetooth adapter on, location
 * permission), activates with the request token and secret key, loads control data through
 * DynamoDbAccess and sends an SDK init log before the instance is published. It then binds to
 * JBCPScanService over AIDL, sends it the activation info, events and a colon-separated scan
 * parameter string, and starts or stops scanning. Calls coming back from the service become
 * Handler messages and reach the app's listeners on the main thread. The singleton, scanStarted
 * and the callback objects are static and shared, and one startStopInProgress flag lets only one
 * start or update run at a time. getManager(Context, String, String, Map) must run first, because
 * most public methods call checkSdkStatus, which throws NOT_INITIALIZE_YET until context,
 * requestToken and secretKey are set.
 */
package com.galdelia;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.galdelia.aws.Activation;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.aws.EventLog;
import com.galdelia.service.JBCPScanService;
import com.galdelia.util.UtilMessage;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webシステムを介してアプリ実装に「JBCP」方式のディレクションが行えるライブラリ。<br>
 * このクラスを介して、SDKの初期化・シャットダウン、ログ送信、Service及び各種ListenerのSetとGetを行う。<br>
 * <br>
 * <br><b><u>制限事項:</u></b>
 * <li>対象OSは、{@link JBCPManager#getManager(Context, String, String, Map)} のパラメタ contextに指定した{@link Context#getApplicationContext()} のApplicationContextに依存する。<br>
 * 対象OSは{@link JBCPScanService} のServiceContext、ActivityContext等に依存しない（Context同士に共有リソースはない）。</li>
 *
 */
@SuppressWarnings("unused")
public class JBCPManager {
	private static final String TAG = "JBCPManager";
	/**
	 * Compared with each running service's class name in isServiceRunning.
	 */
	private static final String SERVICE_NAME = JBCPScanService.class.getCanonicalName();

	//
	// definition
	//
	/** 距離が0から もっとも近い距離。 */
	public static final int PROXIMITY_IMMEDIATE = 3;
	/** 距離が最も近い 近距離。 */
	public static final int PROXIMITY_NEAR = 2;
	/** 距離が2に比べてより遠い遠距離。 */
	public static final int PROXIMITY_FAR = 1;
	/** 距離が不明な場合。 */
	public static final int PROXIMITY_UNKNOWN = 0;
	/** ビーコン信号を受信していない状態の場合。 */
	public static final int PROXIMITY_NOSIGNAL = -1;

	/** ビーコンリージョンに入った際のログ。 */
	public static final int ENTER_REGION = 1;
	/** ビーコンリージョンから出た際のログ。 */
	public static final int EXIT_REGION = 2;

	/** ビーコン計測パワー（デフォルト値）。 */
	public static int BASE_TX_POWER = 0;
	/** 計測パワーにより算出する距離の至近距離のデフォルト値。 */
	public static double DISTANCE_IMMEDIATE = 0.5;
	/** 計測パワーにより算出する距離の近距離のデフォルト値。 */
	public static double DISTANCE_NEAR = 5.0;
	/** 計測パワーにより算出する距離の遠距離のデフォルト値。 */
	public static double DISTANCE_FAR = 30.0;
	/** ビーコンスキャンモードのデフォルト値。 */
	public static int SCAN_MODE = 0;
	/** GPS位置情報を取得する間隔（時間）のデフォルト値。 */
	public static int GPS_INTERVAL = 30;
	/** GPS位置情報を取得する間隔（距離）のデフォルト値。 */
	public static int GPS_DISTANCE = 10;
	/** 距離算出計算式のタイプのデフォルト値 */
	public static int DISTANCE_CALCULATION_TYPE = 0;

	// 通信関連：proxy サーバの設定等
	private static String packageName = "";
	/**
	 * Like packageName, proxyUrl and proxyPort are only stored here and reach the service inside
	 * makeParameter's string, so a change takes effect only at the next startScanServicing.
	 */
	private static String proxyUrl = "";
	private static int proxyPort = 0;

	/**
	 * シングルトンJBCPManagerのインスタンス。JBCPManager#getManager() / getManager(Context, String, String, Map)がJbcpManagerの生成・設定を行う。<br>
	 * JBCPManager#getManager() / getManager(Context, String, String, Map)から実際にJBCPManagerの実処理を行う場合には、このstaticなJBCPManagerのインスタンスのみを利用する。<br>
	 * JBCPManager#getManager() / getManager(Context, String, String, Map)による生成・設定はif(jbcpManager==null)の場合のみに行う。
	 */
	private static JBCPManager jbcpManager = null;
	/**
	 * Set only from the result of startScanServicing and cleared by stopScan,
	 * onServiceDisconnected and initInstance; while it is false the handler drops fire-event and
	 * target-beacon messages.
	 */
	private static boolean scanStarted = false;

	//
	// Variable for Service
	//

	/**
	 * scanやFireEventを行うService</br>
	 * Activationはこのクラス、EventはServiceクラスにて行う
	 */
	private JBCPServiceAIDL jbcpService;
	/**
	 * Non-null from the moment a bind is requested until unbind, so startJbcpService treats a
	 * pending bind the same as a connected one and does not bind twice.
	 */
	private ServiceConnection serviceConnection;

	//
	// Variable for Listeners
	//
	private FireEventListener fireEventListener;
	private UpdateEventsListener updateEventsListener;
	private UpdateContentsListener updateContentsListener;
	private ShouldUpdateEventsListener shouldUpdateEventsListener;
	private ShouldUpdateContentsListener shouldUpdateContentsListener;
	private BeaconEventListener beaconEventListener;
	private ServiceNotificationListener serviceNotificationListener;

	/**
	 * Created only in getManager with arguments; the no-argument instance leaves it null, and its
	 * log methods stop earlier at checkSdkStatus.
	 */
	private EventLog eventLog;

	// get manager指定用オプション設定
	public Context context;
	/**
	 * checkSdkStatus treats a null in context, requestToken or secretKey as not initialised.
	 */
	public String requestToken;
	public String secretKey;
	public Map<String, Object> options;

	/**
	 * True when startScan caused the bind, so onServiceConnected starts scanning right away and
	 * stopScan also unbinds the service; startJbcpService sets it false.
	 */
	private boolean isServiceStartWithScanStatring;

	//
	// Callback 関係
	//
	/** for Callback with IPC @see AIDL **/
	private static JBCPServiceCallbackAIDL serviceCallback;
	/** for Callback to ServiceCallbackHandler **/
	private static Handler serviceCallbackHandler;

	//
	// Log
	//
	private long lastCustomLogTime;

	//
	// inner class
	//
	private static class ServiceCallbackHandler extends Handler {
		@Override
		synchronized public void handleMessage(Message msg) {
			// The what codes are the ones the callback stub in startJbcpServiceWithOption sets;
			// 10001 and 10002 also need scanStarted, 10003 and 10004 need only a listener, and any
			// other code is ignored.
			switch(msg.what) {
				case 10001:
					// イベント発火
					if (scanStarted && jbcpManager.fireEventListener != null) {
						JSONObject firedEvent = null;

						try {
							// JSON that fails to parse is printed and dropped, so fireEvent is not
							// called for that message.
							firedEvent = new JSONObject((String) msg.obj);
							jbcpManager.fireEventListener.fireEvent(firedEvent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case 10002:
					// 対象ビーコン検知
					if (scanStarted && jbcpManager.beaconEventListener != null) {
						// The listener's boolean result is discarded here, as is
						// nonTargetBeaconDetected's below.
						jbcpManager.beaconEventListener.targetBeaconDetected((String)msg.obj);
					}
					break;
				case 10003:
					// 対象外ビーコン検知
					if (jbcpManager.beaconEventListener != null) {
						jbcpManager.beaconEventListener.nonTargetBeaconDetected((String)msg.obj);
					}
					break;
				case 10004:
					// Service通知
					if (jbcpManager.serviceNotificationListener != null) {
						jbcpManager.serviceNotificationListener.onNotification((String)msg.obj);
					}
					break;
			}
		}
	}

	/** for Start-Stop のハンドリング */
	private Boolean startStopInProgress;


	/**
	 * Reached only through getManager, which keeps at most one stored instance.
	 */
	private JBCPManager(Context pContext, String pRequestToken, String pSecretKey, Map<String, Object> pOptions) {
		initInstance(pContext, pRequestToken, pSecretKey, pOptions);
	}

	/**
	 * Leaves context, requestToken and secretKey null, so every method that calls checkSdkStatus
	 * throws on this instance.
	 */
	private JBCPManager() {
		initInstance(null, null, null, null);
	}

	private void initInstance(Context pContext, String pRequestToken, String pSecretKey, Map<String, Object> pOptions){
		// Keeping the application context instead of the caller's means the stored context does
		// not tie the manager to an Activity's lifetime.
		this.context = (pContext == null)? null : pContext.getApplicationContext();
		this.requestToken = pRequestToken;
		this.secretKey = pSecretKey;
		this.options = pOptions;

		this.jbcpService = null;
		this.serviceConnection = null;

		this.fireEventListener = null;
		this.updateEventsListener = null;
		this.updateContentsListener = null;
		this.shouldUpdateEventsListener = null;
		this.shouldUpdateContentsListener = null;
		this.beaconEventListener = null;

		this.eventLog = null;

		// scanStarted, serviceCallback and serviceCallbackHandler are static, so building any new
		// instance also clears this shared state.
		scanStarted = false;
		this.isServiceStartWithScanStatring = false;

		serviceCallback = null;
		serviceCallbackHandler = null;
		lastCustomLogTime = 0L;
		startStopInProgress = false;
	}

	/**
	 * JBCPManagerのインスタンスを取得する
	 *
	 * @param context Application contextを取得する（Service contextは無視する）
	 * @param requestToken Requestトークン情報を設定する
	 * @param secretKey Secretキー情報を設定する
	 * @param options オプションを設定する
	 * @return JBCPManager インスタンス
	 */
	public static JBCPManager getManager(Context context, String requestToken, String secretKey, Map<String, Object> options) throws JBCPException {
		// Runs before the singleton check, so every call repeats the BLE, Bluetooth and permission
		// checks and can throw even when an instance already exists.
		checkEnvironment(context);

		// Once an instance is stored, later calls return it and ignore the new arguments.
		if (jbcpManager != null)
			return jbcpManager;

		// JbcpManagerのインスタンスを生成・初期化
		JBCPManager tempJbcpManager = new JBCPManager(context, requestToken, secretKey, options);

		// Activation and Open
		Activation.execute(context, requestToken, secretKey);
		// If control data cannot be read, DB_ERROR is thrown before jbcpManager is assigned, so
		// the singleton stays null and a later call starts over.
		DynamoDbAccess.open(context, tempJbcpManager, Activation.getInstance());
		if (! (DynamoDbAccess.getControlData())) {
			throw new JBCPException(JBCPException.DB_ERROR, UtilMessage.getMessage(UtilMessage.DB_ERROR));
		}
		DynamoDbAccess.close();

		// SDK初期化ログの送信
		tempJbcpManager.eventLog = new EventLog(tempJbcpManager);
		// start, sdkInitLog and stop bracket one log send; customLog uses the same order.
		tempJbcpManager.eventLog.start();
		tempJbcpManager.eventLog.sdkInitLog();
		tempJbcpManager.eventLog.stop();
		Log.i(TAG, "Galdelia SDK was initialized");

		// 登録完了
		jbcpManager = tempJbcpManager;

		return jbcpManager;
	}

	/**
	 * JBCP SDK実行の環境をチェックする。 JBCP SDK実行の環境の充足確認は主に以下のとおり。<br>
	 * - BLEがサポートされている <br>
	 * - Bluetooth が実行可能<br>
	 * - GPSの利用許可状態（Android 6以降の場合のみチェック、GPS_INTERVAL > 0のとき）
	 *
	 * @param context getManagerのcontext
	 */
	private static void checkEnvironment(Context context) {
		//
		// BLEの利用可否に関するチェック
		//
		if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			throw new JBCPException(JBCPException.BLUTOOTHLE_NOT_SUPPORTED, UtilMessage.getMessage(UtilMessage.BLUTOOTHLE_NOT_SUPPORTED));
		// get BluetoothAdapter
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// A device can report the BLE feature and still have no default adapter; both cases give
		// BLUTOOTHLE_NOT_SUPPORTED.
		if(adapter == null)
			throw new JBCPException(JBCPException.BLUTOOTHLE_NOT_SUPPORTED, UtilMessage.getMessage(UtilMessage.BLUTOOTHLE_NOT_SUPPORTED));
		if(!adapter.isEnabled())
			throw new JBCPException(JBCPException.BLUTOOTHLE_NOT_ENABLED, UtilMessage.getMessage(UtilMessage.BLUTOOTHLE_NOT_ENABLED));

		//
		// GPSの使用可否に関するチェック
		//
		if (( GPS_INTERVAL > 0 ) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			// for Android > 6.0
			if ((context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
					(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				// Thrown only when both fine and coarse location are denied; with GPS_INTERVAL at
				// 0, or below Android 6.0, no permission is checked.
				throw new JBCPException(JBCPException.GPS_NOT_AUTHRIZED, UtilMessage.getMessage(UtilMessage.GPS_NOT_AUTHRIZED));
			}
		}
	}

	/**
	 * JBCPManagerのインスタンスを取得する
	 *
	 * @return JBCPManager インスタンス
	 */
	public static JBCPManager getManager() {
		// Creates an empty instance if none exists; its setters then throw NOT_INITIALIZE_YET
		// until an instance with arguments is built.
		if (jbcpManager == null) {
			jbcpManager = new JBCPManager();
		}

		return jbcpManager;
	}

	/**
	 * Package名の設定<br>
	 * {@link #setProxy(String, int)} によるProxy設定と合わせて利用する。
	 * @param pkgName 内部通信等をProxy指定をしたいApplicationのパッケージ名の指定。
	 */
	public static void setPackageName(String pkgName) {
		// Read only when makeParameter builds the string sent to the service.
		JBCPManager.packageName = pkgName;
	}
	/**
	 * Package名の取得
	 * @return パッケージ名を返す。
	 */
	public static String getPackageName() {
		return JBCPManager.packageName;
	}

	/**
	 * Proxy接続設定をおこなう。Proxyを利用する場合には、JbcpManager#setPackageName() でパッケージの指定も合わせて行う事。<br>
	 *  JbcpManager#setPackageName() で指定された以外に設定は適用しない。
	 * @param proxyUrl　proxyのURLを指定。無指定の場合にはnullに設定する。nullの場合にはDirectで通信を行う。
	 * @param proxyPort proxyのPortを指定。無指定の場合にはproxyUrlをnullにして呼ぶ。
	 */
	public static void setProxy(String proxyUrl, int proxyPort) {
		JBCPManager.proxyUrl = proxyUrl;
		JBCPManager.proxyPort = proxyPort;
	}

	/**
	 * ProxyのURL情報を取得する Additional Proxy指定
	 * @return proxyのURLを返す。
	 */
	public static String getProxyUrl() {
		return JBCPManager.proxyUrl;
	}

	/**
	 * Proxy Port情報を取得する Additional Proxy指定
	 * @return proxyのポート番号を返す。
	 */
	public static int getProxyPort() {
		return JBCPManager.proxyPort;
	}

	/**
	 * Event情報を別スレッドで更新する。
	 */
	public void startUpdateEvents() {
		checkSdkStatus();

		/*
		 * 二重スタートを防ぐ
		 */
		synchronized (startStopInProgress) {
			// This one flag is shared by startUpdateEvents, startUpdateContents, startJbcpService
			// and startScan, so while any of them is running the others return without doing
			// anything.
			if (startStopInProgress)
				return;
			else
				startStopInProgress = true;
		}

		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// Events update
				DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());
				// The event data is kept in DynamoDbAccess; this task itself returns 0 whatever
				// happens.
				DynamoDbAccess.getEventData();
				DynamoDbAccess.close();
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// onPostExecute runs on the main thread after the fetch and clears the flag
				// whether or not the fetch worked.
				startStopInProgress = false;
			}
		};

		task.execute();
	}

	/**
	 * Contents情報を別スレッドで更新する。
	 */
	public void startUpdateContents() {
		checkSdkStatus();

		/*
		 * 二重スタートを防ぐ
		 */
		synchronized (startStopInProgress) {
			if (startStopInProgress)
				return;
			else
				startStopInProgress = true;
		}

		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());
				DynamoDbAccess.close();
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Clears the shared flag so the next start or update call can proceed.
				startStopInProgress = false;
			}
		};

		task.execute();
	}

	//
	// listenerの設定・参照
	//

	public void setFireEventListener(FireEventListener fireEventListener) {
		// Every setter calls checkSdkStatus first, so a listener cannot be registered before
		// initialisation.
		checkSdkStatus();
		this.fireEventListener = fireEventListener;
	}

	public void setUpdateEventsListener(UpdateEventsListener updateEventsListener) {
		checkSdkStatus();
		this.updateEventsListener = updateEventsListener;
	}

	public void setUpdateContentsListener(UpdateContentsListener updateContentsListener) {
		checkSdkStatus();
		this.updateContentsListener = updateContentsListener;
	}

	public void setShouldUpdateEventsListener(ShouldUpdateEventsListener shouldUpdateEventsListener) {
		checkSdkStatus();
		this.shouldUpdateEventsListener = shouldUpdateEventsListener;
	}

	public void setShouldUpdateContentsListener(ShouldUpdateContentsListener shouldUpdateContentsListener) {
		checkSdkStatus();
		this.shouldUpdateContentsListener = shouldUpdateContentsListener;
	}

	public void setBeaconEventListener(BeaconEventListener beaconEventListener) {
		checkSdkStatus();
		this.beaconEventListener = beaconEventListener;
	}

	public void setServiceNotificationListener(ServiceNotificationListener serviceNotificationListener) {
		checkSdkStatus();
		this.serviceNotificationListener = serviceNotificationListener;
	}

	public void setMeasuredPower(int power) {
		// Accepts only -120 to -20 inclusive: -59 is stored, -10 and -130 are ignored without an
		// error; the value reaches the service at the next scan start.
		if ((power <= -20) && (power >= -120))
			BASE_TX_POWER = power;
	}

	private void checkSdkStatus() {
		// Checks the static singleton and this instance's fields, so the empty instance from
		// getManager() fails on the null context.
		if ((jbcpManager==null) || (this.context==null) || (this.requestToken==null) || (this.secretKey==null) )
			// TODO:標準エラーメッセージの設定（外部からの使われ方として想定するメッセージは？）
			throw new JBCPException(JBCPException.NOT_INITIALIZE_YET, "");
	}

	// for callback
	public void onProgressEventsRead(int progress, int length){
		if(this.updateEventsListener != null) {
			this.updateEventsListener.onProgress(progress, length);
		}
	}
	/**
	 * Checks the environment again; a failed check is caught at the end and only printed, so
	 * neither the service nor the listener hears of this result.
	 */
	public void onFinishEventsRead(JBCPException jbcpException){
		try {
			checkEnvironment(jbcpManager.context);

			// Only on success and only when bound is the service told to reload its events.
			if ((jbcpException == null)&&(this.jbcpService != null)) {
				try {
					this.jbcpService.updateEvent();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			if (this.updateEventsListener != null) {
				// A null argument means success, so the listener always gets an exception object;
				// on success its code is SUCCESS (0) and its message is empty.
				if (jbcpException == null)
					jbcpException = new JBCPException(JBCPException.SUCCESS, "");
				this.updateEventsListener.onFinished(jbcpException);
			}
		}catch (JBCPException je) {
			je.printStackTrace();
		}
	}

	//
	// Parameter 用途のGetterを準備する
	//

	public String getDeviceIdentifier() {
		// Returns the user_id held by the Activation singleton.
		return Activation.getInstance().user_id;
	}
	public FireEventListener getFireEventListener() {
		return fireEventListener;
	}

	public UpdateEventsListener getUpdateEventsListener() {
		return updateEventsListener;
	}

	public UpdateContentsListener getUpdateContentsListener() {
		return updateContentsListener;
	}

	public ShouldUpdateEventsListener getShouldUpdateEventsListener() {
		return shouldUpdateEventsListener;
	}

	public ShouldUpdateContentsListener getShouldUpdateContentsListener() {
		return shouldUpdateContentsListener;
	}

	public BeaconEventListener getTargetBeaconEventListener() {
		return beaconEventListener;
	}

	//
	// Scan関係
	//

	/**
	 * scan service はstartしないが、他のServiceを起動する
	 */
	synchronized public void  startJbcpService() {
		checkSdkStatus();
		// Uses the singleton's context, not this instance's own field.
		checkEnvironment(jbcpManager.context);

		/*
		 * 二重スタートを防ぐ
		 */
		synchronized (startStopInProgress) {
			if (startStopInProgress)
				return;
			else
				startStopInProgress = true;
		}

		// for Service 再起動
		if ((this.jbcpService == null) && (this.serviceConnection == null)) {
			// The bind that follows will not start scanning when the connection comes up.
			this.isServiceStartWithScanStatring = false; // scan not started
			startJbcpServiceWithOption();
		} else {
			// A service that is already bound or binding needs no new start, so the flag is
			// released here.
			startStopInProgress = false;
		}
	}

	/**
	 * Fetches events off the main thread, then binds on it; the shared flag stays set until the
	 * fetch fails or the connection comes up or drops.
	 */
	synchronized private void startJbcpServiceWithOption() {
		Log.i(TAG, "JBCPService is starting");

		// 重い処理を行うために別スレッドを起動する
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			// AsyncTaskの処理
			@Override
			protected Integer doInBackground(Void... params) {
				// Events update
				DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());
				// onPostExecute only checks eventsJsonStr, so data from an earlier fetch that is
				// still present counts as success.
				DynamoDbAccess.getEventData();
				DynamoDbAccess.close();
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// onPostExecuteの処理は、doInBackgroundが終わってから、メインスレッドに戻って処理をする。

				if (DynamoDbAccess.getInstance().eventsJsonStr == null) {
					// Events receiving error

					startStopInProgress = false; // service非起動なので除外処理用の制御は解除する
					// No bind happens when no events were received.
					return;
				}
				// finish update events
				// Start JBCP Service

				// for callback from service
				serviceCallbackHandler = new ServiceCallbackHandler();
				// Binder calls from the service arrive on binder threads. Each is turned into a
				// Message whose what code must match the switch in ServiceCallbackHandler, and that
				// handler, created here in onPostExecute, runs them on the main thread.
				serviceCallback = new JBCPServiceCallbackAIDL.Stub() {
					@Override
					public void onFireEvent(String jsonEvent) throws RemoteException {
						Message msg = Message.obtain();
						msg.what = 10001;
						msg.obj = jsonEvent;
						serviceCallbackHandler.sendMessage(msg);

					}

					@Override
					public void targetBeaconDetected(String beaconInfo) throws RemoteException {
						Message msg = Message.obtain();
						msg.what = 10002;
						msg.obj = beaconInfo;
						serviceCallbackHandler.sendMessage(msg);

					}

					@Override
					public void nonTargetBeaconDetected(String beaconInfo) throws RemoteException {
						Message msg = Message.obtain();
						msg.what = 10003;
						msg.obj = beaconInfo;
						serviceCallbackHandler.sendMessage(msg);
					}

					@Override
					public void serviceNotification(String serviceNotification) throws RemoteException {
						Message msg = Message.obtain();
						msg.what = 10004;
						msg.obj = serviceNotification;
						serviceCallbackHandler.sendMessage(msg);
					}
				};

				serviceConnection = new ServiceConnection() {

					@Override
					public void onServiceConnected(ComponentName className, IBinder binder) {
						Log.i(TAG, "JBCPService was started");

						jbcpService = JBCPServiceAIDL.Stub.asInterface(binder);
						try {
							// Registered before anything else, so notifications triggered by the
							// calls below already have a path back.
							jbcpService.setCallback(serviceCallback);

							// Send activation info to ScanService
							Activation activation = Activation.getInstance();
							// Eight Activation fields joined with ':' into one string in this
							// fixed order.
							String infoActivation = activation.aws_access_key_id + ":" + activation.aws_secret_access_key + ":" + activation.aws_session_token + ":" + activation.user_id + ":" + activation.kinesis_stream + ":" + activation.kinesis_hash + ":" + activation.requestToken + ":" + activation.secretToken;
							jbcpService.sendActivationInfo(infoActivation);

							// Send Events info to ScanService
							if (DynamoDbAccess.getInstance().eventsJsonStr != null) {
								jbcpService.updateEvent();
							}
							// Passes on any additional log set before the bind; setAdditonalLog
							// forwards later changes straight to the bound service.
							jbcpService.setAditionalLog(eventLog.getAdditonalLog());

							if (isServiceStartWithScanStatring) {
								scanStarted = startScanServicing();

								// This exception is caught just below and only printed, so a
								// failed scan start here reaches the caller only as scanStarted
								// staying false.
								if (!scanStarted)
									throw new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.getMessage(UtilMessage.START_SCAN_FAILED));
								Log.i(TAG, "scan service is ready");
							}
						} catch (RemoteException | JBCPException e) {
							e.printStackTrace();
						}

						// Reached on success and on failure, so a failed setup does not leave
						// later starts blocked.
						startStopInProgress = false;
					}

					@Override
					public void onServiceDisconnected(ComponentName className) {
						Log.i(TAG, "JBCPService was disconnected");

						// Clears every connection field so the next startJbcpService or startScan
						// binds again.
						context.unbindService(serviceConnection);

						scanStarted = false;

						serviceCallback = null;
						serviceCallbackHandler = null;
						serviceConnection = null;
						jbcpService = null;
						startStopInProgress = false;
					}
				};

				// Start Service
				try {
					Intent serviceIntent = new Intent(context, JBCPScanService.class);
					// BIND_AUTO_CREATE creates the service if it is not running;
					// onServiceConnected then finishes setup.
					context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		task.execute();
	}


	/**
	 * Beacon Scan ServiceをスタートするService起動の制御を行う
	 *
	 *  scan serviceスタートの成否は、起動されたScanServiceのNotificationの{@link ServiceNotificationListener}を利用する。
	 */
	synchronized public void startScan() {
		//
		Log.i(TAG, "scan service is starting");
		checkSdkStatus();
		checkEnvironment(jbcpManager.context);

		/*
		 * 二重スタートを防ぐ
		 */
		synchronized (startStopInProgress){
			// A start already in progress makes this call return without an error.
			if(startStopInProgress) return;
			else startStopInProgress = true;
		}

		// ScanServiceが開始されていれば、以下の処理は実施しない
		if(scanStarted) {
			// Scanning is already on, so this call has nothing to do.
			startStopInProgress = false;
			return;
		}

		// for Service 再起動
		if (this.jbcpService == null) {
			this.isServiceStartWithScanStatring = true; // scan started
			// No service yet: bind first, and onServiceConnected starts scanning because
			// isServiceStartWithScanStatring is now true.
			startJbcpServiceWithOption();
		} else {
			// Service起動はスキップ して直接 Beacon Scan を起動する
			scanStarted = startScanServicing();
			// The flag is cleared before the possible throw so a failed start does not block later
			// calls.
			startStopInProgress = false;
			if (scanStarted) {
				Log.i(TAG, "scan service is ready");
			} else
				throw new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.getMessage(UtilMessage.START_SCAN_FAILED));
		}
	}

	/**
	 * 単独でBeacon Scanを制御する場合に使う。
	 *
	 * @return false if it failed to send parameter
	 */
	synchronized private boolean startScanServicing() {
		if (this.jbcpService == null) return false;

		try {
			jbcpService.setScanParameter(makeParameter());
			// The service reports success as 0; any other value, or a RemoteException, gives
			// false.
			int result = jbcpService.startScan();
			return result == 0;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * make Beacon Scan parameter
	 *
	 * @return Scan parameter
	 */
	private String makeParameter() {
		// With the defaults and no package or proxy set this gives
		// "0:0.5:5.0:30.0:0:30:10:0:::0:"; a null proxyUrl is written as the text null.
		return "" + BASE_TX_POWER + ":" + DISTANCE_IMMEDIATE + ":" + DISTANCE_NEAR + ":" + DISTANCE_FAR + ":" + SCAN_MODE + ":" + GPS_INTERVAL + ":" + GPS_DISTANCE + ":" +
				DISTANCE_CALCULATION_TYPE + ":" + packageName + ":" + proxyUrl + ":" + proxyPort + ":";
	}

	//
	// Service停止
	//

	/**
	 * scan serviceを停止させる。他のServiceはそのまま未停止。
	 */
	synchronized public void stopJbcpService(){
		Log.i(TAG, "JBCPService is stopping");

		if (scanStarted) {
			// When the bind came from startScan, stopScan calls this method again with scanStarted
			// already false; that inner call unbinds and nulls jbcpService, so this outer call
			// then skips the block below.
			stopScan();
		}

		if (this.jbcpService != null) {
			try {
				// Callbacks are removed before unbinding so the service stops posting to the
				// handler.
				this.jbcpService.removeCallback();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// onServiceDisconnected is not called for a deliberate unbind, so the same fields it
			// clears are cleared here.
			context.unbindService(serviceConnection);

			if (jbcpManager.serviceNotificationListener != null) {
				// This notification is raised locally, not sent by the service.
				jbcpManager.serviceNotificationListener.onNotification("JBCPScanService was stopped");
			}

			serviceCallback = null;
			serviceCallbackHandler = null;
			serviceConnection = null;
			jbcpService = null;
		}
	}

	/**
	 * scan serviceにstop scanを送信する。(Service自身は稼働状態)
	 */
	synchronized public void stopScan() {
		//
		Log.i(TAG, "scan service is stopping");
		checkSdkStatus();

		if (this.jbcpService != null) {
			// Scanの停止
			try {
				jbcpService.stopScan();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "scan service was stopped");

		// Cleared even when no service is bound or the remote call failed.
		scanStarted = false;

		if(this.isServiceStartWithScanStatring) {
			// BCPServiceをunbind()させる
			this.stopJbcpService();
			// Cleared after the unbind so a later startJbcpService decides the mode again.
			this.isServiceStartWithScanStatring = false;
		}
	}

	/**
	 * JBCPService の稼働状態を確認するメソッド。
	 * @return JBCPScanService が稼働中の場合は true、停止中の場合 false
	 */
	public boolean isServiceRunning(){
		// Without a context, as on the empty no-argument instance, the service is reported as not
		// running.
		if (context == null)
			return false;

		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		for(ActivityManager.RunningServiceInfo info : services) {
			// Matches on the canonical class name of JBCPScanService.
			if (info.service.getClassName().equals(SERVICE_NAME)) {
				return true;
			}
		}
		return  false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Log関係
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 追加ログを設定する。追加ログはイベントに結びついてログに記録される。ログ内容の文字列には特殊記号文字は利用する事ができない。 （ログ内容の整合性チェックには正規表現が利用されているため） {@link JBCPManager#checkLog(String)}の正規表現に引っかかる文字列の場合はこのメソッドの処理は行わない（例外スローされる）。
	 */
	public void setAdditonalLog(String logValue) {
		checkSdkStatus();
		// The value is checked before it is stored or forwarded, so a rejected value changes
		// nothing.
		this.checkLogValue(logValue);

		eventLog.setAdditonalLog(logValue);
		if (jbcpService != null) {
			try {
				jbcpService.setAditionalLog(logValue);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * カスタムログをログに記録する。{@link JBCPManager#checkLog(String)}の正規表現に引っかかる文字列の場合はこのメソッドの処理は行わない（例外スローされる）。
	 * 前回の記録から1秒以内の呼び出しは例外スローされる。
	 */
	public void customLog(String logValue) {
		checkSdkStatus();
		this.checkLogValue(logValue);

		long currentLogTime = System.currentTimeMillis();
		// A call less than 1000 ms after the last accepted one throws: with the last at 10,000 ms,
		// a call at 10,600 fails and one at 11,000 passes; the first call passes because
		// lastCustomLogTime starts at 0.
		if (this.lastCustomLogTime + 1000L > currentLogTime)
			throw new JBCPException(JBCPException.TOO_FREQUENT_LOG, UtilMessage.getMessage(UtilMessage.TOO_FREQUENT_LOG));
		// The time is recorded before logging, so a call counts toward the limit even if the log
		// send fails.
		this.lastCustomLogTime = currentLogTime;

		// カスタムログを記録
		jbcpManager.eventLog.start();
		jbcpManager.eventLog.customLog(logValue);
		jbcpManager.eventLog.stop();
	}

	/**
	 * 追加ログ・カスタムログの文字列のログ内容の整合性をチェックする
	 *
	 **/
	private static boolean checkLog(String LogValueTxt) throws UnsupportedEncodingException {
		// The value is rejected if it contains any of the listed ASCII symbols anywhere; "hello
		// world" and Japanese text pass, while "a_b" or "x:y" fail.
		final String strRegEx = ".*[\\\\|<|>|!|\\|\"|#|\\$|%|&|\'|\\(|\\)|\\-|\\^|~|\\||\\[|\\]|\\{|\\}|`|@|\\*|:|;|_|\\?|>|<].*";

		// DOTALL lets .* cross line breaks, so a symbol after a newline is still found.
		Pattern p = Pattern.compile(strRegEx, Pattern.DOTALL);
		// The limit is counted in UTF-8 bytes: 333 three-byte characters (999 bytes) pass, 334
		// (1002 bytes) fail; a null value makes the matcher throw NullPointerException.
		if ((p.matcher(LogValueTxt).matches()) || (LogValueTxt.getBytes("UTF-8").length > 1000)) {
			// JBCP error
			return false;
		}
		return true;

	}

	private void checkLogValue(String logValue) {
		try {
			if (!checkLog(logValue))
				throw new JBCPException(JBCPException.ILLEGAL_LOG_DATA, UtilMessage.getMessage(UtilMessage.ILLEGAL_LOG_DATA));

		} catch (UnsupportedEncodingException e) {
			// Keeps the encoding error as the cause but reports it to callers with the same
			// ILLEGAL_LOG_DATA code as a rejected value.
			JBCPException ex = new JBCPException(JBCPException.ILLEGAL_LOG_DATA, UtilMessage.getMessage(UtilMessage.ILLEGAL_LOG_DATA));
			ex.initCause(e);
			throw ex;
		}
	}
}
