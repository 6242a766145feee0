/*
 * Collects location fixes from every enabled provider, each on its own background looper thread,
 * and keeps the newest fix where static callers can read it. initGpsManager creates the single
 * shared instance. start reads the interval and distance from JBCPManager and spawns one
 * GpsListner per enabled provider; each one registers for updates on its own looper and forwards
 * every fix to onLocationchanged. stop sets the shared isStopping flag, posts a stop message to
 * each thread's handler so that it unregisters and quits its looper, then joins all threads.
 */
package com.galdelia.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galdelia.JBCPManager;
import com.galdelia.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// GPS
public class GpsManager {
    private static final String TAG = "GpsManager";

    /**
     * Single instance shared by the static accessors and by the inner classes, which reach the
     * manager through this field rather than an outer reference.
     */
    private static GpsManager gpsManager = null;

    private Context	context;
    public LocationManager	locationManager;
    /**
     * Defaults only; start overwrites both from JBCPManager before any listener registers.
     */
    private int minUpdateTime = 10 * 1000;			// ミリ秒
    private int minUpdateDistance = 20;				// メートル
    /**
     * Read by the listener threads, so that a stop requested before or during their setup is
     * honoured.
     */
    private boolean	isStopping;
    /**
     * Newest fix from any provider; null until the first fix arrives.
     */
    private Location lastGpsLocation;

    /**
     * One thread per enabled provider; null before start and after a completed stop.
     */
    private ArrayList<GpsListner> listnerThreads;


    /**
     * Called from every listener thread; the last call wins, whatever the provider or accuracy of
     * the fix.
     */
    public synchronized void onLocationchanged(Location location) {
        gpsManager.lastGpsLocation = location;
    }

    private GpsManager(Context pContext) {
        context = pContext;
        locationManager	= null;
        listnerThreads = null;
        lastGpsLocation = null;
        isStopping = false;
    }

    /**
     * The first context passed is kept; later calls return the existing instance and ignore their
     * argument.
     */
    public static GpsManager initGpsManager(Context pContext) {
        if (gpsManager == null) {
            gpsManager = new GpsManager(pContext);
        }
        return gpsManager;
    }


    public void start() {
        gpsManager.isStopping = false;

        // GPS_INTERVAL is in seconds, so a value of 30 becomes 30000 ms here.
        minUpdateTime = JBCPManager.GPS_INTERVAL * 1000;		// 取得間隔（ミリ秒）
        minUpdateDistance = JBCPManager.GPS_DISTANCE;			// 取得条件距離（メートル）

        locationManager = (LocationManager) gpsManager.context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are returned; if none are, no threads start and the list stays
        // empty.
        List<String> providers = locationManager.getProviders(true);
        listnerThreads = new ArrayList<GpsListner>();
        for (int i = 0; i < providers.size(); ++i) {
            String provider = providers.get(i);

            GpsListner listner = new GpsListner(provider);
            listner.start();
            listnerThreads.add(listner);
        }

        Util.logD(TAG,"started");
    }

    public void stop() {
        if ((gpsManager == null) || (gpsManager.listnerThreads == null)){
            return;
        }

        // An empty list skips the whole shutdown and is left in place.
        if (gpsManager.listnerThreads.size() > 0) {
            gpsManager.isStopping = true;

            // All threads are signalled before any is joined, so they wind down in parallel rather
            // than one after another.
            for (GpsListner listner:gpsManager.listnerThreads) {
                listner.stopListner();
            }
            for (GpsListner listner:gpsManager.listnerThreads) {
                try {
                    listner.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared so that a second stop returns at the null check above.
            gpsManager.listnerThreads = null;

            Util.logD(TAG,"stoped");
            Log.i("JBCPService", "GpsListner was stopped");
        }
    }

    public static Location getlastGpsLocation() {
        return gpsManager == null ? null : gpsManager.lastGpsLocation;
    }


    // リスナー
    private class GpsListner extends HandlerThread implements LocationListener {
        private static final String TAG = "GpsListner";
        private String provider;
        private Handler listnerHandler;

        private GpsListner(String pProvider) {
            super(pProvider);
            Util.logD(TAG,"GpsListner(" + pProvider + ")");
            Log.i("JBCPService", "GpsListner(" + pProvider + ") was started");
            provider = pProvider;
        }

        /**
         * Synchronized with the block in run, so the handler is either not yet created or fully
         * usable when this method checks it.
         */
        private synchronized void stopListner() {
            // Before run() has set its handler there is no looper to quit; run() then sees
            // isStopping and returns.
            if (listnerHandler == null) {
                return;
            }
            Message msg = new Message();
            msg.what = GPS_HANDLER_MSG_STOP;
            // The handler is shared code, so the message carries the listener that removeUpdates
            // must unregister.
            msg.obj = this;
            listnerHandler.sendMessage(msg);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Fixes that arrive after stop began are dropped, so a stopping service does not
            // update the shared location.
            if (gpsManager.isStopping == false) {
                Util.logD(TAG, "onLocationChanged(" + provider + ")");

                String longitude = String.valueOf(location.getLongitude());
                String latitude = String.valueOf(location.getLatitude());
                String locationTime = new Date(location.getTime()).toString();
                Log.i(TAG, "LocationChanged:" + locationTime + ":" + latitude + "," + longitude);
                Util.logD(TAG, "LocationChanged:" + locationTime + ":" + latitude + "," + longitude);

                gpsManager.onLocationchanged(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void run() {
            Util.logD(TAG,"run(" + provider + ")");
            // Prepared before the handler is created, so the handler binds to this thread's
            // looper.
            Looper.prepare();
            synchronized (this) {
                listnerHandler = new GpsListnerHandler();
                // If stop came first, stopListner found no handler and sent nothing, so the thread
                // must exit here or it would loop forever.
                if (gpsManager.isStopping) {
                    return;
                }
            }
            // Without either location permission, nothing is registered and the thread ends at
            // once.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            // Passing this thread's looper makes the provider deliver callbacks here instead of on
            // the main thread.
            locationManager.requestLocationUpdates(provider, minUpdateTime, minUpdateDistance, this, Looper.myLooper());
            // Blocks until the stop message quits this looper; run then returns and the join in
            // stop completes.
            Looper.loop();
        }
    }

    private static final int GPS_HANDLER_MSG_STOP = 900;
    /**
     * Created in run on a listener thread, so it handles messages on that thread, where the
     * updates were registered.
     */
    private static class GpsListnerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GpsListner listner = (GpsListner)msg.obj;
            switch(msg.what) {
                case GPS_HANDLER_MSG_STOP:
                    if (gpsManager.locationManager != null) {
                        try {
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                                    (gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                                    (gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                                return;
                            }
                            // Removes the registration that run made for this listener.
                            gpsManager.locationManager.removeUpdates(listner);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Ends Looper.loop in run, letting that thread finish.
                    Looper.myLooper().quit();
                    break;
            }
        }
    }
}
