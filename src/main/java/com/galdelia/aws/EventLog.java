/*
 * Builds JSON log records for SDK start-up, custom messages and fired beacon events, and sends
 * them to an Amazon Kinesis stream from a dedicated background thread. Each public log method
 * fills a JSONObject with a shared sequence number and a timestamp in seconds, then outLog encodes
 * the text as bytes, appends it to queuedRecords under that list's lock and wakes the worker.
 * start() builds the Kinesis client from Activation's session credentials and the optional proxy,
 * then posts KinesisLogOutput to the HandlerThread that the constructor started. stop() sets
 * is_stopping and wakes the worker, which sends what is left and then returns.
 */
package com.galdelia.aws;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.galdelia.JBCPManager;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.Event;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * AWSログ送信クラス
 * Kinesisへログを送信する
 */
public class EventLog {
  private JBCPManager jbcpManager;
  /**
   * Pre-incremented by each log method, so the first record carries log_sequence 1.
   */
  private long counter;

  private Activation activation;
  private AmazonKinesisClient kinesisClient;

  /**
   * US symbols keep the decimal separator a dot whatever the device locale, and the pattern always
   * gives six decimals, e.g. 1500000000123 ms / 1000.0 formats as "1500000000.123000".
   */
  private DecimalFormat timeStampFormat;

  /**
   * Shared between producers and the worker, and also the monitor for wait/notify.
   */
  private final ArrayList<ByteBuffer> queuedRecords;
  /**
   * Read and written only by KinesisLogOutput.
   */
  private ArrayList<ByteBuffer> sendingRecords;
  /**
   * Written under the instance lock by start and stop. The worker reads it before waiting and
   * again after each batch.
   */
  private Boolean is_stopping;

  private HandlerThread logThread;

  /**
   * Attached as "option" to eventFireLog records only, and stays null until setAdditonalLog is
   * called.
   */
  private String additonalLog;

  public EventLog(JBCPManager manager) {
    jbcpManager = manager;
    counter = 0;
    activation = Activation.getInstance();

    queuedRecords = new ArrayList<>();
    sendingRecords = new ArrayList<>();
    kinesisClient = null;
    is_stopping = false;

    timeStampFormat = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));

    additonalLog = null;

    // Started here so that its Looper already exists when start() builds a Handler on it.
    logThread = new HandlerThread("LogThread");
    logThread.start();
  }

  /*
   * log thread start / stop
   */
  public void start() {
    synchronized (this) {
      // Cleared so that a start after a stop runs the send loop again.
      is_stopping = false;

      String aws_access_key_id = activation.aws_access_key_id;
      String aws_secret_access_key = activation.aws_secret_access_key;
      String aws_session_token = activation.aws_session_token;

      // Credentials are read from Activation on every start, so a later start uses whatever values
      // Activation holds at that moment.
      BasicSessionCredentials basicCredentials = new BasicSessionCredentials(aws_access_key_id, aws_secret_access_key,
          aws_session_token);
      ClientConfiguration cc = new ClientConfiguration();
      if (JBCPManager.getProxyUrl() != null) {
        cc.setProxyHost(JBCPManager.getProxyUrl());
      }
      // The proxy port is applied only when it is positive, and the host only when it is non-null.
      if (JBCPManager.getProxyPort() > 0) {
        cc.setProxyPort(JBCPManager.getProxyPort());
      }
      cc.setConnectionTimeout(12000);
      kinesisClient = new AmazonKinesisClient(basicCredentials, cc);
      // The system property jbcp.kinesis_endpoint overrides the endpoint, and the signing region
      // stays ap-northeast-1 in either case.
      kinesisClient.setEndpoint(System.getProperty("jbcp.kinesis_endpoint", "https://kinesis.ap-northeast-1.amazonaws.com"), "kinesis", "ap-northeast-1");

      // The Looper runs posted tasks one after another, so a second start before the first loop
      // returns queues its loop behind the running one.
      Handler logHandler = new Handler(logThread.getLooper());
      logHandler.post(new Runnable() {
        @Override
        public void run() {
          KinesisLogOutput();
        }
      });
    }
  }

  public void stop() {
    synchronized (this) {
      // Taking the instance lock blocks until any batch being sent is finished. The notify below
      // then wakes a worker that is waiting for records.
      is_stopping = true;

      // The lock order is this, then queuedRecords, and the worker never holds both at once.
      synchronized (queuedRecords) {
        queuedRecords.notify();
      }
    }
  }

  /**
   * Runs on the log thread until stopped. Producers only touch queuedRecords; its contents are
   * moved into sendingRecords so network sends happen without holding queuedRecords, and outLog
   * never waits on a put.
   */
  private void KinesisLogOutput() {
    boolean stop = false;

    try {
      do {
        // 待ちを入れるのでqueuedRecordsは外のsynchronizedで保護する
        synchronized (queuedRecords) {
          // Producers are blocked only for this list copy, not for the network sends.
          sendingRecords.addAll(queuedRecords);
          queuedRecords.clear();
          // A stop() that came after the flag was last read has already notified, so the flag is
          // read again here before waiting.
          if (sendingRecords.isEmpty() && !is_stopping) {
            try {
              // wait() releases the queuedRecords lock and returns after outLog adds a record or
              // stop() calls notify.
              queuedRecords.wait(); // ログ追加または停止まで待つ
              // Picks up whatever the wake-up delivered. After a stop() this may be nothing.
              sendingRecords.addAll(queuedRecords);
              queuedRecords.clear();
            } catch (InterruptedException e) {
              // After an interrupt the loop sends any batch it has and then checks the stop flag
              // as usual.
              e.printStackTrace();
            }
          }
        }
        synchronized (this) {
          while (!sendingRecords.isEmpty()) {
            ByteBuffer buff = sendingRecords.get(0);
            if (buff != null) {
              try {
                // buff.array() is the whole payload because every buffer comes from
                // ByteBuffer.wrap in outLog.
                Log.d("EventLog", "KinesisLogOutput:" + new String(buff.array(), "UTF-8"));
              } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
              }
              try {
                PutRecordRequest request = new PutRecordRequest();
                request.setStreamName(activation.kinesis_stream);
                // Stream and partition key come from Activation, so every record shares one
                // partition key.
                request.setPartitionKey(activation.kinesis_hash);
                request.setData(buff);
                kinesisClient.putRecord(request);
              } catch (AmazonClientException e) {
                // エラーが発生したらログを出す
                e.printStackTrace();
              }
            }
            // The record is removed whether or not the put succeeded, so a failed send is dropped,
            // not retried.
            sendingRecords.remove(0);
          }
          // The loop ends only after sendingRecords is drained and the stop flag is seen, so
          // records queued before stop() are still sent.
          stop = is_stopping;
        }
      } while (!stop);
    } catch (Exception e) {
      // Any other exception ends the loop, and only another start() posts a new one.
      e.printStackTrace();
    }

  }

  /**
   * notify wakes a waiting worker. If the worker is busy, it finds the record on its next pass
   * because it checks the list before waiting.
   */
  private void outLog(String logDat) {
    synchronized (queuedRecords) {
      queuedRecords.add(ByteBuffer.wrap(logDat.getBytes()));
      queuedRecords.notify();
    }
  }

  /*
   * logs
   */
  public void sdkInitLog() {
    // Type 2 record. If JSON building fails, obj_json stays "" and that empty record is still
    // queued.
    String obj_json = "";
    try {
      JSONObject obj = new JSONObject();
      obj.put("version", "1.1");
      obj.put("request_token", activation.requestToken);
      obj.put("log_sequence", ++counter);
      obj.put("os", "android");
      obj.put("type", 2);
      obj.put("user_identifier", activation.user_id);
      obj.put("timestamp", timeStampFormat.format(new Date().getTime() / 1000.0));
      // org.json's put with a null value removes the key, so "option" is left out of the output.
      obj.put("option", null);

      obj_json = obj.toString();
    } catch (JSONException e) {
      Log.e("EventLog", "JSON FORMAT ERROR");
    }

    outLog(obj_json);
  }

  public void setAdditonalLog(String opt) {
    additonalLog = opt;
  }

  public String getAdditonalLog() {
    return additonalLog;
  }

  /**
   * Type 256 record. When opt is null the "option" key is left out, as are detected_beacons and
   * event_id.
   */
  public void customLog(String opt) {
    String obj_json = "";
    try {
      JSONObject obj = new JSONObject();
      obj.put("version", "1.1");
      obj.put("request_token", activation.requestToken);
      obj.put("log_sequence", ++counter);
      obj.put("os", "android");
      obj.put("type", 256);
      obj.put("user_identifier", activation.user_id);
      obj.put("detected_beacons", null);
      obj.put("event_id", null);
      obj.put("timestamp", timeStampFormat.format(new Date().getTime() / 1000.0));
      obj.put("option", opt);
      obj_json = obj.toString();
    } catch (JSONException e) {
      Log.e("EventLog", "JSON FORMAT ERROR");
    }

    outLog(obj_json);
  }

  /**
   * Type 1 record, listing the beacons that made the event fire, with additonalLog as its option.
   */
  public void eventFireLog(BeaconEvent beaconEvent, Event event) {
    String obj_json = "";
    try {
      JSONObject obj = new JSONObject();
      obj.put("version", "1.1");
      obj.put("request_token", activation.requestToken);
      obj.put("log_sequence", ++counter);
      obj.put("os", "android");
      obj.put("type", 1);
      obj.put("user_identifier", activation.user_id);
      obj.put("detected_beacons", detectedBeacons(beaconEvent, event));
      obj.put("event_id", event.cEvent_id);
      obj.put("option", additonalLog);
      obj.put("timestamp", timeStampFormat.format(new Date().getTime() / 1000.0));

      obj_json = obj.toString();
    } catch (JSONException e) {
      Log.e("EventLog", "JSON FORMAT ERROR");
    }

    outLog(obj_json);
  }

  private JSONArray detectedBeacons(BeaconEvent beaconEvent, Event event) {
    // firstHitTrigger and its hitBeacon must be set, since they are used without a null check.
    Event.Trigger trigger = event.firstHitTrigger;
    Event.Beacon beacon = trigger.hitBeacon;
    JSONArray obj = new JSONArray();
    // The first hit trigger always comes first. Entries from cTriggers are added only when
    // cTriggerCondition is set, and every entry shares this beaconEvent's region, signal and time.
    // A trigger of the condition that hit no beacon has no entry.
    obj.put(detectedBeacon(beaconEvent, trigger, beacon));

    if (event.cTriggerCondition != null) {
      for (int i = 0; i < event.cTriggers.length; i++) {
        trigger = event.cTriggers[i];
        beacon = trigger.hitBeacon;
        if (beacon != null)
          obj.put(detectedBeacon(beaconEvent, trigger, beacon));
      }
    }
    return obj;
  }

  /**
   * Returns null if JSON building fails. JSONArray.put then appends a null entry.
   */
  private JSONObject detectedBeacon(BeaconEvent beaconEvent, Event.Trigger trigger, Event.Beacon beacon) {
    JSONObject obj;
    try {
      obj = new JSONObject();
      obj.put("trigger_id", trigger.cTrigger_id);
      obj.put("beacon_id", beacon.cBeaconId);
      obj.put("detect_type", triggerType(trigger.cTriggerType));
      obj.put("region", beaconEvent.strRegion());
      obj.put("signal", beaconEvent.strSignal());
      // eventTime is in milliseconds, so it is divided by 1000.0 to use the same seconds format as
      // "timestamp".
      obj.put("beacon_timestamp", timeStampFormat.format(beaconEvent.eventTime / 1000.0));

      obj.put("gps", gps(beacon));

      return obj;
    } catch (JSONException e) {
      obj = null;
    }
    return obj;
  }

  private JSONObject triggerType(Event.TriggerType t) {
    JSONObject obj;
    try {
      obj = new JSONObject();
      // The flags are written as the strings "true"/"false", not JSON booleans.
      obj.put("signal", t.cSignal ? "true" : "false");
      obj.put("region", t.cRegion ? "true" : "false");
      obj.put("time", t.cTime ? "true" : "false");
      obj.put("datetime", t.cDatetime ? "true" : "false");

      return obj;
    } catch (JSONException e) {
      obj = null;
    }
    return obj;
  }

  private JSONObject gps(Event.Beacon b) {
    JSONObject obj;
    try {
      obj = new JSONObject();
      // With no cLocation, latitude and longitude are put as null and so are left out of the
      // output.
      obj.put("latitude", (b.cLocation != null) ? b.cLocation.cStrLatitude : null);
      obj.put("longitude", (b.cLocation != null) ? b.cLocation.cStrLongitude : null);
      obj.put("location_check", b.cLocationCheckType);

      return obj;
    } catch (JSONException e) {
      obj = null;
    }
    return obj;
  }
}
