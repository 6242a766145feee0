/*
 * Holds one event rule parsed from JSON and decides whether a detected beacon fires it. The
 * constructor builds the Trigger array first and then an optional TriggerCondition tree whose
 * leaves point into that array. evaluate stores the beacon event, the current Date and epoch
 * seconds in fields that every inner Trigger reads. It then runs either the condition tree or the
 * first trigger, and the triggers record hit flags and firstHitTrigger as they go. makeHitEvent
 * must follow a successful evaluate, because it builds its result JSON from those hit flags.
 */
package com.galdelia.service;

import android.location.Location;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

	/**
	 * Stays -1 only when the constructor gets null JSON; otherwise optInt yields 0 for a missing
	 * id.
	 */
	public Integer cEvent_id = -1;
	public Trigger[] cTriggers = null;
	public TriggerCondition cTriggerCondition = null;

	public int cPriority = 1;
	public JSONObject cJsonEvent = null;
	public JSONObject cJsonActionData = null;


	// 以下は評価用一時変数
	private BeaconEvent currentBeaconEvent;
	/**
	 * Set by evaluate and read by Trigger.evaluate and checkLocation; currentTime is currentDate
	 * in whole epoch seconds.
	 */
	private Date currentDate;
	private long currentTime;
	/**
	 * The first Trigger to match a beacon during one evaluate call; a condition node that
	 * evaluates false clears it back to null.
	 */
	public Trigger firstHitTrigger;

	/**
	 * Leaves every field at its default; copy fills them in afterwards.
	 */
	private Event() {

	}

	public Event(JSONObject eventJson) {
		this();
		if (eventJson == null) {
			return;
		}
		cEvent_id = eventJson.optInt("event_id");
		JSONArray triggers = eventJson.optJSONArray("triggers");

		cTriggers = new Trigger[triggers.length()];
		for (int i = 0; i < triggers.length(); i++) {
			cTriggers[i] = new Trigger(triggers.optJSONObject(i));
		}

		// Must run after cTriggers is filled, because each leaf of the condition resolves its
		// trigger id by scanning cTriggers.
		JSONObject triggerCondition = eventJson.optJSONObject("trigger_condition");
		cTriggerCondition = (triggerCondition != null) ? new TriggerCondition(triggerCondition) : null;

		// optInt returns 0 when "priority" is missing, which replaces the field's default of 1.
		cPriority = eventJson.optInt("priority");

		cJsonEvent = eventJson;
		cJsonActionData = eventJson.optJSONObject("action_data");
	}

	/**
	 * Copies references only, so the copy shares the same Trigger array, condition tree and JSON
	 * objects, and their hit flags, with this event; the evaluation fields are captured as they
	 * stand now.
	 */
	public Event copy() {
		Event event = new Event();
		event.cEvent_id = this.cEvent_id;
		event.cTriggers = this.cTriggers;
		event.cTriggerCondition = this.cTriggerCondition;
		event.cPriority = this.cPriority;
		event.cJsonEvent = this.cJsonEvent;
		event.cJsonActionData = this.cJsonActionData;

		event.currentBeaconEvent = this.currentBeaconEvent;
		event.currentDate = this.currentDate;
		event.currentTime = this.currentTime;
		event.firstHitTrigger = this.firstHitTrigger;
		return event;
	}

	/**
	 * Resets the per-call state before any trigger reads it, so results from a previous beacon
	 * event never leak into this one.
	 */
	public boolean evaluate(BeaconEvent beaconEvent) {
		currentBeaconEvent = beaconEvent;
		currentDate = new Date();
		currentTime = currentDate.getTime() / 1000;
		firstHitTrigger = null;
		if (cTriggerCondition != null) {
			return cTriggerCondition.evaluate();
		} else {
			// With no trigger_condition, only the first trigger decides; any further triggers are
			// ignored here.
			return (cTriggers != null) && (cTriggers[0] != null) && cTriggers[0].evaluate();
		}
	}

	/**
	 * Meant to be called after evaluate returned true. It returns null if JSON building throws.
	 */
	public JSONObject makeHitEvent() {
		try {
			JSONObject hitEventJson = new JSONObject();
			hitEventJson.put("event_id", cEvent_id);
			JSONArray triggersJson = new JSONArray();

			if (cTriggerCondition == null) {
				// Without a condition tree, the report names just the trigger that matched, as
				// recorded by Trigger.evaluate.
				triggersJson.put(firstHitTrigger.makeHitJson());
			} else {
				hitEventJson.put("trigger_condition", cTriggerCondition.makeHitJson());
				// Only triggers whose isEventHit is set produce JSON; makeHitJson returns null for
				// the rest, and those are skipped.
				for (Trigger trigger : cTriggers) {
					JSONObject triggerJson = trigger.makeHitJson();
					if (triggerJson != null) {
						triggersJson.put(triggerJson);
					}
				}
			}
			hitEventJson.put("triggers", triggersJson);

			hitEventJson.put("priority", cPriority);
			// If the event had no action_data object, the value is null and the key is left out.
			hitEventJson.put("action_data", cJsonActionData);
			return hitEventJson;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Inner class so that evaluate can read the enclosing Event's currentBeaconEvent, currentDate,
	 * currentTime and firstHitTrigger.
	 */
	public class Trigger {
		public int cTrigger_id;
		public TriggerType cTriggerType;
		public Beacon[] cBeacon;

		// 以下はSignal用
		public int cSignalCondition;

		// 以下はRegion用
		public int cRegionCondition;

		// 以下はtime用
		public TimeRange cTimeRange;

		// 以下はdatetime用
		public DateTimeRange cDatetimeRange;

		public Trigger(JSONObject triggerJson) {
			if (triggerJson == null) {
				return;
			}
			cTrigger_id = triggerJson.optInt("trigger_id");

			JSONObject typeJson = triggerJson.optJSONObject("type");
			cTriggerType = new TriggerType(typeJson);

			JSONArray beaconJsonArray = triggerJson.optJSONArray("beacons");
			// 有効なビーコンのみ取り扱う
			ArrayList<Event.Beacon> beacons = new ArrayList<Event.Beacon>();
			// A missing "beacons" array gives zero beacons, and non-object entries are skipped, so
			// cBeacon is never null after parsing.
			for (int i = 0; (beaconJsonArray != null) && (i < beaconJsonArray.length()); i++) {
				JSONObject beaconJson = beaconJsonArray.optJSONObject(i);
				if (beaconJson != null) {
					beacons.add(new Event.Beacon(beaconJson));
				}
			}
			cBeacon = new Beacon[beacons.size()];
			for (int i = 0; i < beacons.size(); i++) {
				cBeacon[i] = beacons.get(i);
			}

			// 各条件に関連するパラメータを設定
			if (cTriggerType.cSignal) {
				String sigCon = triggerJson.optString("signal_condition");
				// immediate=3, near=2, far=1; "area", an unknown word or a missing key all give 0.
				cSignalCondition = sigCon.equalsIgnoreCase("immediate") ? 3
						: sigCon.equalsIgnoreCase("near") ? 2
								: sigCon.equalsIgnoreCase("far") ? 1
										: sigCon.equalsIgnoreCase("area") ? 0 : 0;
			}
			if (cTriggerType.cRegion) {
				String regCon = triggerJson.optString("region_condition");
				// "in"=1 and "out"=2; anything else gives -1.
				cRegionCondition = regCon.equalsIgnoreCase("in") ? 1
						: regCon.equalsIgnoreCase("out") ? 2 : -1;
			}
			if (cTriggerType.cTime) {
				JSONObject timeJson = triggerJson.optJSONObject("time");
				cTimeRange = new TimeRange(timeJson);
			}

			if (cTriggerType.cDatetime) {
				JSONObject datetimeJson = triggerJson.optJSONObject("datetime");
				cDatetimeRange = new DateTimeRange(datetimeJson);
			}
		}

		public boolean isEventHit;
		public Beacon hitBeacon;

		/**
		 * Clears this trigger's flags and those of its beacons first, then applies the enabled
		 * checks in a fixed order. The first failing check returns false.
		 */
		public boolean evaluate() {

			isEventHit = false;
			hitBeacon = null;
			for (Beacon beacon : cBeacon) {
				beacon.isEventHit = false;
			}

			// 個別の条件をチェック
			if (cTriggerType.cSignal && (cSignalCondition != currentBeaconEvent.signal)) {
				return false;
			}

			if (cTriggerType.cRegion && (cRegionCondition != currentBeaconEvent.region)) {
				return false;
			}

			if (cTriggerType.cTime && !cTimeRange.isInRange(currentDate)) {
				return false;
			}
			if (cTriggerType.cDatetime && !cDatetimeRange.isInRange(currentTime)) {
				return false;
			}

			// ビーコン指定がなければここで成功
			if (cBeacon.length == 0) {
				return true;
			}

			// ビーコン一致チェック
			for (Beacon beacon : cBeacon) {
				// Uses exact string equality; the beacon side was upper-cased when parsed, so a
				// match needs the event's uuid in the same case.
				if (!currentBeaconEvent.uuid.equals(beacon.cUuid) ||
						(currentBeaconEvent.major != beacon.cMajor) ||
						(currentBeaconEvent.minor != beacon.cMinor)) {
					continue;
				}

				// ロケーション条件評価
				boolean locValid = checkLocation(beacon);
				// The first beacon whose uuid, major and minor match decides the result; a failed
				// location check there returns false without trying later beacons.
				if (!locValid) {
					return false;
				}
				isEventHit = true;
				beacon.isEventHit = true;
				if (hitBeacon == null) {
					hitBeacon = beacon;
				}
				if (firstHitTrigger == null) {
					firstHitTrigger = this;
				}
				return true;
			}
			return false;
		}

		/**
		 * Type 0 always passes, and any other type needs a last GPS fix. Type 1 requires the fix
		 * to be inside the beacon's circle. Type 2 accepts a fix no older than cTermOfValidity
		 * seconds and otherwise falls back to the circle test. Unknown types fail.
		 */
		private boolean checkLocation(Beacon targetBeacon) {
			if (targetBeacon.cLocationCheckType == 0) {
				return true;
			}

			Location loc = GpsManager.getlastGpsLocation();
			if (loc == null) {
				return false;
			}

			long gpsTime = loc.getTime() / 1000;
			switch (targetBeacon.cLocationCheckType) {
			case 1:
				return targetBeacon.isInRange(loc);
			case 2:
				// Example: currentTime 1000, fix taken at 970, term 60 gives an age of 30, which
				// is <= 60, so it passes without a distance check; with term 20 the circle test
				// decides.
				return (currentTime - gpsTime) <= targetBeacon.cTermOfValidity ? true : targetBeacon
						.isInRange(loc);
			default:
				return false;
			}
		}

		/**
		 * Returns null unless the last evaluation marked this trigger as hit.
		 */
		public JSONObject makeHitJson() {
			if (!isEventHit) {
				return null;
			}
			JSONObject triggerJson = new JSONObject();
			try {
				triggerJson.put("trigger_id", cTrigger_id);
				triggerJson.put("type", cTriggerType.makeJson());

				JSONArray beaconJsonArray = new JSONArray();
				for (Event.Beacon beacon : cBeacon) {
					if (beacon.isEventHit) {
						beaconJsonArray.put(beacon.makeJson());
						// Stops at the first flagged beacon, so at most one beacon is reported.
						break;
					}
				}
				// An empty array becomes null, which leaves the "beacons" key out.
				triggerJson.put("beacons", (beaconJsonArray.length() > 0) ? beaconJsonArray : null);

				// 各条件に関連するパラメータを設定
				String sigCon = null;
				if (cTriggerType.cSignal) {
					switch (cSignalCondition) {
					case 3:
						sigCon = "immediate";
						break;
					case 2:
						sigCon = "near";
						break;
					case 1:
						sigCon = "far";
						break;
					default:
						sigCon = "area";
						break;
					}
				}
				// Stays null when signal is not part of the type, so the key is omitted.
				triggerJson.put("signal_condition", sigCon);

				// Written even when region is not part of the type; a value of 1 gives "in", and
				// any other value, including -1 or 0, gives "out".
				String regCon = cRegionCondition == 1 ? "in" : "out";
				triggerJson.put("region_condition", regCon);

				triggerJson.put("time", cTimeRange != null ? cTimeRange.makeJson() : null);
				triggerJson.put("datetime", cDatetimeRange != null ? cDatetimeRange.makeJson() : null);

				return triggerJson;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	public class TriggerType {
		public boolean cSignal = false;
		public boolean cRegion = false;
		public boolean cTime = false;
		public boolean cDatetime = false;

		/**
		 * Null JSON leaves all four flags false; optBoolean also gives false for a missing key.
		 */
		public TriggerType(JSONObject typeJson) {
			if (typeJson == null) {
				return;
			}
			cSignal = typeJson.optBoolean("signal");
			cRegion = typeJson.optBoolean("region");
			cTime = typeJson.optBoolean("time");
			cDatetime = typeJson.optBoolean("datetime");
		}

		public JSONObject makeJson() {
			JSONObject typeJson = new JSONObject();
			try {
				typeJson.put("signal", cSignal);
				typeJson.put("region", cRegion);
				typeJson.put("time", cTime);
				typeJson.put("datetime", cDatetime);
				return typeJson;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	/**
	 * One beacon target of a trigger, with its optional location check; isEventHit is set by
	 * Trigger.evaluate.
	 */
	public class Beacon {
		public int cBeaconId;
		public String cUuid = null;
		public int cMajor = 0;
		public int cMinor = 0;
		public int cLocationCheckType = 0;
		public int cDistance = 0;
		public int cTermOfValidity = 0;
		public LocationRange cLocation = null;
		public boolean isEventHit;

		public Beacon(JSONObject beaconJson) {
			if (beaconJson == null) {
				return;
			}
			cBeaconId = beaconJson.optInt("beacon_id");
			cMajor = beaconJson.optInt("major");
			cMinor = beaconJson.optInt("minor");
			// Upper-cased so that map keys and comparisons use one case; a missing uuid gives an
			// empty string.
			cUuid = beaconJson.optString("uuid").toUpperCase();

			JSONObject locationCheckJson = beaconJson.optJSONObject("location_check");
			if (locationCheckJson != null) {
				cLocationCheckType = locationCheckJson.optInt("type");
				cDistance = locationCheckJson.optInt("distance");
				cTermOfValidity = locationCheckJson.optInt("term_of_validity");

				// The coordinates come from the beacon's own "location" key, not from inside
				// "location_check".
				JSONObject locationJson = beaconJson.optJSONObject("location");
				cLocation = new LocationRange(locationJson);
				// Without both coordinates no distance test is possible, so the check is switched
				// off by setting type 0.
				if ((cLocation.cStrLatitude == null) || (cLocation.cStrLongitude == null)) {
					cLocationCheckType = 0;
				}
			}
		}

		public boolean isInRange(Location loc) {
			return cLocation.isInRange(loc, cDistance);
		}

		public JSONObject makeJson() {
			try {
				JSONObject beaconJson = new JSONObject();
				beaconJson.put("beacon_id", cBeaconId);
				beaconJson.put("major", cMajor);
				beaconJson.put("minor", cMinor);
				beaconJson.put("uuid", cUuid);

				JSONObject locCheckJson = new JSONObject();
				locCheckJson.put("type", cLocationCheckType);
				locCheckJson.put("distance", cDistance);
				locCheckJson.put("term_of_validity", cTermOfValidity);
				beaconJson.put("location_check", locCheckJson);

				beaconJson.put("location", (cLocation != null) ? cLocation.makeJson() : null);
				return beaconJson;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	/**
	 * A boolean tree over the enclosing event's triggers: operator 0 is a leaf, 1 is $and, 2 is
	 * $or, 3 is $seq, and -1 means nothing was parsed.
	 */
	class TriggerCondition {

		public int cOperetor = -1;
		public TriggerCondition[] cSeq = null;
		public TriggerCondition cLeft = null;
		public TriggerCondition cRight = null;
		public int cTriggerIndex; // TriggerArrayのインデックスで．

		public boolean isEventHit; // 一時使用

		public TriggerCondition(Object condition) {
			// A leaf is a trigger id (a number), so only an operator node is a JSONObject.
			JSONObject conditionJson = (condition instanceof JSONObject) ? (JSONObject) condition : new JSONObject();
			// A null condition keeps operator -1, which evaluate treats as false.
			if (condition == null) {
				return;
			} else if (conditionJson.has("$and")) {
				cOperetor = 1;
				JSONArray arrayJson = conditionJson.optJSONArray("$and");
				// Only the first two elements are used; extra elements are ignored, and a missing
				// one gives a null child, which becomes an operator -1 node.
				cLeft = new TriggerCondition(arrayJson.opt(0));
				cRight = new TriggerCondition(arrayJson.opt(1));
			} else if (conditionJson.has("$or")) {
				cOperetor = 2;
				JSONArray arrayJson = conditionJson.optJSONArray("$or");
				cLeft = new TriggerCondition(arrayJson.opt(0));
				cRight = new TriggerCondition(arrayJson.opt(1));
			} else if (conditionJson.has("$seq")) {
				cOperetor = 3;
				JSONArray arrayJson = conditionJson.optJSONArray("$seq");
				if (arrayJson != null) {
					cSeq = new TriggerCondition[arrayJson.length()];
					for (int i = 0; i < arrayJson.length(); i++) {
						cSeq[i] = new TriggerCondition(arrayJson.opt(i));
					}
				}
			} else {
				cOperetor = 0;
				cTriggerIndex = -1;
				// Triggerリストから該当トリガーを取り出す
				for (int i = 0; i < cTriggers.length; i++) {
					// The leaf value must be numeric text, or parseInt throws. If no trigger has
					// this id, cTriggerIndex stays -1.
					int trigger_id = Integer.parseInt(condition.toString());
					if (cTriggers[i].cTrigger_id == trigger_id) {
						cTriggerIndex = i;
						break;
					}
				}
			}
		}

		/**
		 * Evaluates recursively and then overwrites hit flags below this node with the node's own
		 * result.
		 */
		public boolean evaluate() {
			isEventHit = false;
			switch (cOperetor) {
			case 0: // リーフ
				// An unresolved leaf returns false before the flags are set and before
				// firstHitTrigger is cleared.
				if ((cTriggerIndex < 0) || (cTriggerIndex >= cTriggers.length)) {
					return false;
				}
				isEventHit = cTriggers[cTriggerIndex].evaluate();
				break;
			case 1: // And
				// Java's short-circuit rules apply: the right side is not evaluated when the left
				// already decides.
				isEventHit = cLeft.evaluate() && cRight.evaluate();
				break;
			case 2: // Or
				isEventHit = cLeft.evaluate() || cRight.evaluate();
				break;
			case 3: // Seq
				isEventHit = true;
				for (TriggerCondition child : cSeq) {
					if (!child.evaluate()) {
						isEventHit = false;
						break;
					}
				}
				break;
			default:
				isEventHit = false;
				break;
			}
			// A failing subtree clears the trigger recorded so far, so only a trigger from a
			// succeeding path survives to the top.
			if (!isEventHit) {
				firstHitTrigger = null;
			}
			setHitFlag(isEventHit);
			return isEventHit;
		}

		/**
		 * For leaves, $and and $or this descends to every trigger below and marks it with the
		 * given result, even a trigger that did not match by itself. For $seq it sets only each
		 * direct child's flag and does not descend.
		 */
		private void setHitFlag(boolean val) {
			isEventHit = val;
			switch (cOperetor) {
			case 0: // リーフ
				cTriggers[cTriggerIndex].isEventHit = val;
				break;
			case 1: // And
				cLeft.setHitFlag(val);
				cRight.setHitFlag(val);
				break;
			case 2: // Or
				cLeft.setHitFlag(val);
				cRight.setHitFlag(val);
				break;
			case 3: // Seq
				for (TriggerCondition child : cSeq) {
					child.isEventHit = val;
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Leaves are written as their position in cTriggers, not their trigger id. Example:
		 * triggers with ids [7,5] and {"$and":[5,7]} produce {"$and":[1,0]}. A leaf alone returns
		 * null.
		 */
		public JSONObject makeHitJson() {
			try {
				JSONObject conditionJson = new JSONObject();
				JSONArray jArray = new JSONArray();
				switch (cOperetor) {
				case 0: // リーフ使っちゃダメ
					return null;
				case 1: // And
					jArray.put((cLeft.cOperetor == 0) ? cLeft.cTriggerIndex : cLeft.makeHitJson());
					jArray.put((cRight.cOperetor == 0) ? cRight.cTriggerIndex : cRight.makeHitJson());
					conditionJson.put("$and", jArray);
					break;
				case 2: // Or
					jArray.put((cLeft.cOperetor == 0) ? cLeft.cTriggerIndex : cLeft.makeHitJson());
					jArray.put((cRight.cOperetor == 0) ? cRight.cTriggerIndex : cRight.makeHitJson());
					conditionJson.put("$or", jArray);
					break;
				case 3: // Seq
					for (TriggerCondition child : cSeq) {
						jArray.put((child.cOperetor == 0) ? child.cTriggerIndex : child.makeHitJson());
					}
					conditionJson.put("$seq", jArray);
					break;
				default:
					return null;
				}
				return conditionJson;

			} catch (JSONException e) {
				return null;
			}
		}
	}

	public class LocationRange {
		public String cStrLatitude = null;
		public String cStrLongitude = null;
		/**
		 * Sentinel values that stay in place when a coordinate is missing; Beacon then sets the
		 * check type to 0.
		 */
		public Double cLatitude = -99999.0d;
		public Double cLongitude = -99999.0d;

		public LocationRange(JSONObject rangeJson) {
			if (rangeJson == null) {
				return;
			}
			// A JSON null and a missing key both give null; numbers become text, and
			// Double.valueOf later throws on text that is not numeric.
			cStrLatitude = rangeJson.isNull("latitude") ? null : rangeJson.optString("latitude");
			cStrLongitude = rangeJson.isNull("longitude") ? null : rangeJson.optString("longitude");

			if (cStrLatitude != null) {
				cLatitude = Double.valueOf(cStrLatitude);
			}
			if (cStrLongitude != null) {
				cLongitude = Double.valueOf(cStrLongitude);
			}
		}

		/**
		 * Approximates the offset in metres with 40,000,000/360 ≈ 111,111 m per degree on both
		 * axes. Example: latitude off by 0.0005° gives 55.6 m and longitude off by 0.0007° gives
		 * 77.8 m; the sum of squares is 9135, which is <= 100² = 10000, so a 100 m radius matches.
		 */
		public boolean isInRange(Location loc, double distance) {
			// 緯度経度の差を地球一周40000kmとしてメートルに換算し，円内かどうかを判定
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			double X = (longitude - cLongitude) * 40000.0 * 1000.0 / 360.0;
			double Y = (latitude - cLatitude) * 40000.0 * 1000.0 / 360.0;

			// The cheap square test rejects far points before the circle test.
			if ((Math.abs(X) <= distance) && (Math.abs(Y) <= distance)) {
				if (X * X + Y * Y <= distance * distance) {
					return true;
				}
			}
			return false;
		}

		public JSONObject makeJson() {
			try {
				JSONObject rangeJson = new JSONObject();
				rangeJson.put("latitude", cStrLatitude);
				rangeJson.put("longitude", cStrLongitude);
				return rangeJson;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	/**
	 * Daily window compared as zero-padded "HH:mm" strings; the defaults 00:00 to 24:00 match
	 * every minute of the day.
	 */
	class TimeRange {
		public String cStartHHMM = "00:00";
		public String cEndHHMM = "24:00";

		public TimeRange(JSONObject rangeJson) {
			if (rangeJson == null) {
				return;
			}
			String start = rangeJson.optString("start", null);
			String end = rangeJson.optString("end", null);

			if (start != null) {
				// Spaces are removed and each part is zero-padded. For example " 9:5" becomes
				// "09:05", so that string order equals time order. A part that is not numeric
				// throws NumberFormatException.
				String[] HHMM = start.replaceAll(" ", "").split(":");
				int HH = HHMM.length > 0 ? Integer.parseInt(HHMM[0]) : 0;
				int MM = HHMM.length > 1 ? Integer.parseInt(HHMM[1]) : 0;
				cStartHHMM = String.format("%1$02d:%2$02d", HH, MM);
			}
			if (end != null) {
				String[] HHMM = end.replaceAll(" ", "").split(":");
				int HH = HHMM.length > 0 ? Integer.parseInt(HHMM[0]) : 0;
				int MM = HHMM.length > 1 ? Integer.parseInt(HHMM[1]) : 0;
				cEndHHMM = String.format("%1$02d:%2$02d", HH, MM);
			}
		}

		public boolean isInRange(Date dateTime) {
			String hhmm = DateFormat.format("HH:mm", dateTime).toString();
			// Both ends are inclusive. No time matches when start sorts after end, for example
			// 22:00 to 02:00.
			return (hhmm.compareTo(cStartHHMM) >= 0) && (hhmm.compareTo(cEndHHMM) <= 0);
		}

		public JSONObject makeJson() {
			try {
				JSONObject rangeJson = new JSONObject();
				rangeJson.put("start", cStartHHMM);
				rangeJson.put("end", cEndHHMM);
				return rangeJson;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	/**
	 * Start and end are epoch seconds, inclusive, compared with currentTime. Without JSON both
	 * stay 0, and a missing key leaves its end at 0.
	 */
	class DateTimeRange {
		public long cStartDateTime = 0;
		public long cEndDateTime = 0;

		public DateTimeRange(JSONObject rangeJson) {
			if (rangeJson == null) {
				return;
			}
			// optString turns a JSON number into text, so both numeric and string values parse;
			// text that is not numeric throws NumberFormatException.
			cStartDateTime = Long.valueOf(rangeJson.optString("start", String.valueOf(cStartDateTime)));
			cEndDateTime = Long.valueOf(rangeJson.optString("end", String.valueOf(cEndDateTime)));
		}

		public boolean isInRange(long dateTime) {
			return (cStartDateTime <= dateTime) && (dateTime <= cEndDateTime);
		}

		public JSONObject makeJson() {
			try {
				JSONObject rangeJson = new JSONObject();
				rangeJson.put("start", cStartDateTime);
				rangeJson.put("end", cEndDateTime);
				return rangeJson;
			} catch (JSONException e) {
				return null;
			}
		}
	}

}
