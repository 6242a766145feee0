/*
 * Holds one beacon sighting: its identity (uuid, major, minor), the detection time in
 * milliseconds, and the measured distance, signal level, region state, power and rssi. The
 * identity is also kept as a key of the form uuid:major:minor, with major and minor padded to five
 * digits, and the string constructor parses such a key back. strSignal and strRegion turn the
 * numeric codes into the words that go into log records.
 */
package com.galdelia.service;

import java.util.Date;

public class BeaconEvent {
  private static final String TAG = "BeaconEvent";
  private String key;

  public long eventTime;
  public String uuid;
  public int major;
  public int minor;
  public double distance;
  // 0:area 1:far 2:near 3:immediate
  public int signal;
  // 1:in 2:out
  public int region;

  public int power;
  public int rssi;

  /**
   * A new sighting starts with area signal, outside the region (2) and distance -1.0.
   */
  public BeaconEvent(String uuid, int major, int minor) {
    this.eventTime = System.currentTimeMillis();
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    key = makeKey(this.uuid, this.major, this.minor);
    distance = -1.0;
    signal = 0;
    region = 2;

    power = 0;
    rssi = 0;
  }

  /**
   * The key must have at least three colon-separated parts with integer major and minor, or
   * split/parseInt throws. For example, "U:00012:00345" gives major 12 and minor 345. Power and
   * rssi keep their default 0.
   */
  public BeaconEvent(String keyString) {
    eventTime = (new Date()).getTime();
    key = keyString;
    String[] keyParts = key.split(":");
    uuid = keyParts[0];
    major = Integer.parseInt(keyParts[1]);
    minor = Integer.parseInt(keyParts[2]);

    distance = 1000.0;
    signal = 0;
    region = 2;
  }

  public String getKey() {
    if (key == null)
      return makeKey(uuid, major, minor);
    return key;
  }

  /**
   * The key is rebuilt from uuid, major and minor rather than copied.
   */
  public BeaconEvent copy() {
    BeaconEvent b = new BeaconEvent(uuid, major, minor);
    b.eventTime = this.eventTime;
    b.distance = this.distance;
    b.signal = this.signal;
    b.region = this.region;

    b.power = this.power;
    b.rssi = this.rssi;
    return b;
  }

  public static String makeKey(String uuid, int major, int minor) {
    // makeKey("U", 12, 345) gives "U:00012:00345". Values above 99999 print wider than five
    // digits.
    return String.format("%1$s:%2$05d:%3$05d", uuid, major, minor);
  }

  public String strSignal() {
    // Any code other than 1 to 3 maps to "area".
    String strSignal = "area";
    switch (signal) {
    case 1:
      strSignal = "far";
      break;
    case 2:
      strSignal = "near";
      break;
    case 3:
      strSignal = "immediate";
      break;
    case 0:
    default:
      strSignal = "area";
      break;
    }
    return strSignal;
  }

  public String strRegion() {
    // Only 1 reads as "in", and every other value, including the default 2, reads as "out".
    return (region == 1) ? "in" : "out";
  }

}
