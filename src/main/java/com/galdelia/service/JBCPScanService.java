/*
 * Bound service that runs BLE beacon scanning and optional GPS tracking for a client, and reports
 * matches through a callback interface. The client binds, sets a callback, sends scan parameters
 * and activation info as colon-separated strings, then calls startScan. startBeaconScan checks
 * Bluetooth, starts an EventLog, loads the decrypted event file into EventManager and starts a
 * BeaconEventManager. Its callbacks either fire matching events or report raw beacon detections,
 * depending on SCAN_MODE. lockObject serializes the binder calls and the use of the callback;
 * stopBeaconScan tears everything down and also runs from onDestroy.
 */
package com.galdelia.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseIntArray;

import com.galdelia.JBCPManager;
import com.galdelia.JBCPServiceAIDL;
import com.galdelia.JBCPServiceCallbackAIDL;
import com.galdelia.aws.Activation;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.aws.EventLog;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class JBCPScanService extends Service {

    private static final String TAG = "JBCPScanService";

    private 	JBCPManager 				jBCPManager;

    private 	EventManager 				eventManager;

    /**
     * True only between a successful startBeaconScan and the next stopBeaconScan; the early-return
     * failure paths leave it false.
     */
    private		boolean						scanStarted;

    /**
     * Null while no client has registered; read and written under lockObject.
     */
    private 	JBCPServiceCallbackAIDL		jbcpServiceCallback;

    private		BeaconEventManager			beaconEventManager;

    private		EventLog					eventLog;

    private		GpsManager					gpsManager;

    /**
     * Kept so it can be applied to an EventLog that is only created later, when a scan starts.
     */
    private		String						additionalLog;

    private final Object lockObject = new Object();

    /**
     * Binder calls arrive on binder threads, so each method that touches scan state takes
     * lockObject.
     */
    private JBCPServiceAIDL.Stub bleServiceStub = new JBCPServiceAIDL.Stub(){

        public void setCallback(JBCPServiceCallbackAIDL callback) throws RemoteException{
            Util.logD(TAG, "setCallback()");
            synchronized (lockObject) {
                jbcpServiceCallback = callback;
                // The new callback is notified at once that the service is running.
                notification(TAG + " was started");
            }
        }

        public void removeCallback() throws RemoteException{
            Util.logD(TAG, "removeCallback()");
            synchronized (lockObject) {
                jbcpServiceCallback = null;
            }
        }

        public void setScanParameter(String parameter) throws RemoteException {
            Util.logD(TAG, "setParameter()");
            setParameter(parameter);
        }

        public int startScan() throws RemoteException {
            Util.logD(TAG, "startScan()");
            synchronized (lockObject) {
                // A running scan is stopped first, so calling startScan again restarts it with the
                // current parameters and event data.
                if (scanStarted) {
                    stopBeaconScan();
                }
                return startBeaconScan();
            }
        }

        public void stopScan() throws RemoteException {
            Util.logD(TAG, "stopScan()");
            synchronized (lockObject) {
                stopBeaconScan();
            }
        }

        public boolean updateEvent() throws RemoteException {
            Util.logD(TAG, "updateEvent()");
            synchronized (lockObject) {
                return updateJsonEvent();
            }
        }

        public void sendActivationInfo(String activationInfo) throws RemoteException {
            synchronized (lockObject) {
                // Expects at least eight colon-separated fields in the order assigned below; fewer
                // fields throw ArrayIndexOutOfBoundsException back to the caller.
                String[] info = activationInfo.split(":");
                Activation activation = Activation.initialize(getApplicationContext());
                activation.aws_access_key_id = info[0];
                activation.aws_secret_access_key = info[1];
                activation.aws_session_token = info[2];
                activation.user_id = info[3];
                activation.kinesis_stream = info[4];
                activation.kinesis_hash = info[5];
                activation.requestToken = info[6];
                activation.secretToken = info[7];
            }
        }

        public void setAditionalLog(String logValue) throws RemoteException {
            // Not under lockObject; eventLog is copied to a local so the null check and the call
            // use the same object.
            additionalLog = logValue;
            EventLog log = eventLog;
            if (log != null) {
                log.setAdditonalLog(logValue);
            }
        }
    };

    /**
     * Expects eleven colon-separated fields in this order; a missing field or a non-numeric value
     * throws. Most values are read when the next scan starts, for example GPS_INTERVAL 30 and
     * GPS_DISTANCE 50 give updates every 30000 ms or 50 m. SCAN_MODE, however, is checked live in
     * the beacon callbacks.
     */
    private static void setParameter(String parameterStr) {
        String[] param = parameterStr.split(":");
        JBCPManager.BASE_TX_POWER	= Integer.valueOf(param[0]);
        JBCPManager.DISTANCE_IMMEDIATE = Double.valueOf(param[1]);
        JBCPManager.DISTANCE_NEAR = Double.valueOf(param[2]);
        JBCPManager.DISTANCE_FAR = Double.valueOf(param[3]);
        JBCPManager.SCAN_MODE = Integer.valueOf(param[4]);
        JBCPManager.GPS_INTERVAL = Integer.valueOf(param[5]);
        JBCPManager.GPS_DISTANCE = Integer.valueOf(param[6]);
        JBCPManager.DISTANCE_CALCULATION_TYPE = Integer.valueOf(param[7]);
        JBCPManager.setPackageName(param[8]);
        JBCPManager.setProxy(param[9], Integer.valueOf(param[10]));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        jBCPManager			= JBCPManager.getManager();
        eventManager		= new EventManager();
        scanStarted			= false;
        jbcpServiceCallback	= null;
        beaconEventManager	= null;
        gpsManager 			= null;
        additionalLog		= null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Util.logD(TAG, "JBCPScanService onBind");
        return bleServiceStub;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Util.logD(TAG, "JBCPScanService onUnbind");
        super.onUnbind(intent);
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    @Override
    public void onDestroy() {

        // Taken under the lock so that no binder call starts or stops a scan while teardown runs.
        synchronized (lockObject) {
            stopBeaconScan();
        }
        Log.i(TAG, TAG + " was stopped");
        super.onDestroy();
    }


    private int startBeaconScan() {
        Util.logD(TAG, "startBeaconScan()");


        BluetoothManager bluetoothManager = (BluetoothManager)getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Both the system service and the default adapter must exist; either missing is reported
        // as unsupported.
        if ((bluetoothManager == null) || (bluetoothAdapter == null)) {
            Log.e(TAG, "bluetooth not supported");
            return UtilMessage.BLUTOOTHLE_NOT_SUPPORTED;
        }
        if (bluetoothAdapter.isEnabled() != true) {
            Log.e(TAG, "bluetooth adapter is not available");
            return UtilMessage.BLUTOOTHLE_NOT_ENABLED;
        }


        // Created only after the Bluetooth checks pass, so those failures leave no EventLog
        // running.
        eventLog		= new EventLog(jBCPManager);
        eventLog.start();
        eventLog.setAdditonalLog(additionalLog);

        // イベント情報読み込み
        String eventJsonStr = Util.readFile(getApplicationContext(), DynamoDbAccess.EVENTS_DATA_FILE);
        eventJsonStr = Util.decrypt(eventJsonStr);
        // A null result from reading or decrypting is treated as unusable event data, and the
        // just-started EventLog is stopped.
        if (eventJsonStr == null) {
            Log.e(TAG, "illegal Event file");
            eventLog.stop();
            return UtilMessage.ILLEGAL_EVENT_DATA;
        }

        boolean parseResult = eventManager.parseJsonEvents(eventJsonStr);
        if (parseResult != true) {
            Log.e(TAG, "Event parse failed");
            eventLog.stop();
            return UtilMessage.ILLEGAL_EVENT_DATA;
        }

        // イベントマネージャー初期化
        beaconEventManager = new BeaconEventManager(eventManager) {
            @Override
            public void onBeaconEventAreaChangeDetection(ArrayList<BeaconEvent> beaconEvents) {
                scanEventDefinition(beaconEvents);
            }
            @Override
            public void onTargetBeaconEventDetection(BeaconEvent beaconEvent) {
                // SCAN_MODE 1 reports target beacons only, 2 reports target and non-target
                // beacons, and any other value reports neither; area changes still fire events in
                // every mode.
                if ((JBCPManager.SCAN_MODE == 1) ||
                        (JBCPManager.SCAN_MODE == 2)) {
                    notifyTargetBeaconEvent(beaconEvent);
                }
            }
            @Override
            public void onNonTargetBeaconEventDetection(BeaconEvent beaconEvent) {
                if (JBCPManager.SCAN_MODE == 2) {
                    notifyNonTargetBeaconEvent(beaconEvent);
                }
            }
        };

        // Returns the same GpsManager instance on every scan; its start re-reads the GPS settings
        // each time.
        gpsManager = GpsManager.initGpsManager(getApplicationContext());

        // ビーコンイベント開始
        if (JBCPManager.GPS_INTERVAL > 0) {
            gpsManager.start();
        }
        beaconEventManager.start();

        notification("beacon scan was started");
        // Set only at the very end, so any early return above leaves the service marked as not
        // scanning.
        scanStarted = true;
        Log.i(TAG, "beacon scan started");
        return 0;
    }

    /**
     * Each part is null-checked, so this can run when nothing was started, for example from
     * onDestroy; the stop notification is sent either way.
     */
    private void stopBeaconScan() {
        if (beaconEventManager != null) {
            beaconEventManager.stop();
            beaconEventManager	= null;
            Log.i(TAG, "beacon scan stopped");
        }
        if (gpsManager != null) {
            gpsManager.stop();
            gpsManager = null;
        }
        if (eventLog != null) {
            eventLog.stop();
            eventLog = null;
        }

        notification("beacon scan was stopped");
        scanStarted 		= false;
    }

    /**
     * For each beacon event, fires every matching Event in priority order, logging it and sending
     * its payload to the client.
     */
    private void scanEventDefinition(ArrayList<BeaconEvent> beaconEventList) {
        if (beaconEventList == null) {
            return;
        }

        for (int bi = 0; bi < beaconEventList.size(); ++bi) {
            BeaconEvent beaconEvent = beaconEventList.get(bi);

            ArrayList<Event> matchEventList = eventManager.getMatchEventList(beaconEvent);

            SparseIntArray eventIdxSortedByPrty	= new SparseIntArray();

            int no = 0;
            for (int i = 0; i < matchEventList.size(); ++i) {
                Event event = matchEventList.get(i);

                // The key orders events by priority, with ties kept in list order. For example,
                // priorities 2, 1, 2 give keys 200001, 100002 and 200003, so the events are
                // visited at indexes 1, 0, 2. Keys stay distinct while a list has fewer than
                // 100000 matches.
                int sortKey = event.cPriority * 100000 + ++no;
                eventIdxSortedByPrty.put(sortKey, i);

            }

            // SparseIntArray keeps its keys in ascending order, so index order here is ascending
            // priority key.
            for(int i = 0; i < eventIdxSortedByPrty.size(); ++i) {
                int eventIdx		= eventIdxSortedByPrty.valueAt(i);
                Event	event			= matchEventList.get(eventIdx);

                Util.logD(TAG, "Event Fired:event_id=" + event.cEvent_id + " beacon=" + beaconEvent.getKey());
                // Every match is logged, even when it produces no payload below.
                eventLog.eventFireLog(beaconEvent, event);

                JSONObject fireEvent= event.makeHitEvent();

                // Events whose makeHitEvent returns null are logged but not sent to the client.
                if (fireEvent != null) {
                    synchronized (lockObject) {
                        if (jbcpServiceCallback != null) {
                            try {
                                String strFireEvent = fireEvent.toString();
                                Util.logV(TAG, strFireEvent);
                                jbcpServiceCallback.onFireEvent(strFireEvent);
                            } catch (RemoteException e) {
                                Log.e(TAG, String.valueOf(e.getMessage()));
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    private void notifyTargetBeaconEvent(BeaconEvent beaconEvent) {
        synchronized (lockObject) {
            if ((jbcpServiceCallback == null) || (beaconEvent == null)) {
                return;
            }

            // Distance is formatted with exactly two decimals, for example 1.5 becomes 1.50.
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            // Message format is key:distance:power:rssi:signal, the same as in
            // notifyNonTargetBeaconEvent.
            String event = beaconEvent.getKey() + ":" + df.format(beaconEvent.distance) + ":" +
                    beaconEvent.power + ":" + beaconEvent.rssi + ":" + beaconEvent.signal;
            try {
                jbcpServiceCallback.targetBeaconDetected(event);
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
    }

    private void notifyNonTargetBeaconEvent(BeaconEvent beaconEvent) {
        synchronized (lockObject) {
            if ((jbcpServiceCallback == null) || (beaconEvent == null)) {
                return;
            }

            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            String event = beaconEvent.getKey() + ":" + df.format(beaconEvent.distance) + ":" +
                    beaconEvent.power + ":" + beaconEvent.rssi + ":" + beaconEvent.signal;
            try {
                jbcpServiceCallback.nonTargetBeaconDetected(event);
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
    }

    private boolean updateJsonEvent() {
        // The file is read and decrypted before anything is stopped, so an unreadable file leaves
        // a running scan untouched and returns false.
        String	eventJsonStr = Util.readFile(getApplicationContext(), DynamoDbAccess.EVENTS_DATA_FILE);
        eventJsonStr = Util.decrypt(eventJsonStr);
        if (eventJsonStr == null) {
            return false;
        }
        boolean restartScan = false;
        if (scanStarted == true) {
            restartScan = true;
            stopBeaconScan();
        }
        if (eventManager.parseJsonEvents(eventJsonStr) != true) {
            return false;
        }
        // The scan is restarted only if it was running before the reload; otherwise the new events
        // wait for the next startScan.
        if (restartScan == true) {
            startBeaconScan();
        }
        return true;
    }

    /**
     * Synchronized on the service instance, not on lockObject; callers reach it both with and
     * without lockObject held.
     */
    private synchronized void notification(String message) {
        if (jbcpServiceCallback != null) {
            try {
                jbcpServiceCallback.serviceNotification(message);
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
    }
}
