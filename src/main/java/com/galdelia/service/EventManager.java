/*
 * Loads the event list from JSON and builds a table that maps each beacon key (uuid, major, minor)
 * to the indexes of events that mention that beacon. A caller first runs parseJsonEvents, then
 * uses isTargetBeacon to filter detected beacons. getMatchEventList then evaluates only the events
 * listed under that key and returns a copy of each one that fires. getBeaconUUids collects the
 * distinct UUIDs found across all triggers.
 */
package com.galdelia.service;

import android.util.SparseIntArray;

import com.galdelia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * イベントデータを解析し、ビーコンに一致するイベントを求めるクラス.
 */
public class EventManager {

	private static final String TAG = "EventManager";

	/** ビーコンキーからイベントインデックスを求めるテーブル */
	private HashMap<String, SparseIntArray> cTargetBeaconMap;

	/** イベントマスタリスト */
	private Event[] cEvent;

	public EventManager() {
		Util.logD(TAG, "EventManager()");
		cTargetBeaconMap = null;
		cEvent = null;
	}

	/* イベントのパース */
	public boolean parseJsonEvents(String jsonEvents) {
		// The lookup table is rebuilt only after a successful parse; if parsing fails, the old
		// table remains.
		if (parseEvents(jsonEvents)) {
			extractBeaconId();
			return true;
		}
		return false;
	}

	/**
	 * テーブル設定.
	 */
	public void extractBeaconId() {

		// 全イベントに対してトリガーとビーコンを抽出
		cTargetBeaconMap = new HashMap<String, SparseIntArray>();

		// Needs cEvent parsed, with every event having a non-null trigger array.
		for (int evIdx = 0; evIdx < cEvent.length; evIdx++) {
			Event event = cEvent[evIdx];

			for (int trgIdx = 0; trgIdx < event.cTriggers.length; trgIdx++) {
				Event.Trigger trigger = event.cTriggers[trgIdx];
				for (int bcnIdx = 0; bcnIdx < trigger.cBeacon.length; bcnIdx++) {
					Event.Beacon beacon = trigger.cBeacon[bcnIdx];

					String key = BeaconEvent.makeKey(beacon.cUuid, beacon.cMajor, beacon.cMinor);
					SparseIntArray evIdxArray = cTargetBeaconMap.get(key);

					if (evIdxArray == null) {
						evIdxArray = new SparseIntArray();
						cTargetBeaconMap.put(key, evIdxArray);
					}
					// The SparseIntArray serves as a list: the next free position is the key and
					// the event index is the value. An event that names the same beacon several
					// times is listed, evaluated and copied once per entry.
					evIdxArray.put(evIdxArray.size(), evIdx);
				}
			}
		}
	}

	public ArrayList<UUID> getBeaconUUids() {
		ArrayList<UUID> uuidList = new ArrayList<UUID>();
		for (Event event : cEvent) {
			for (int trgIdx = 0; trgIdx < event.cTriggers.length; trgIdx++) {
				Event.Trigger trigger = event.cTriggers[trgIdx];
				for (int bcnIdx = 0; bcnIdx < trigger.cBeacon.length; bcnIdx++) {
					Event.Beacon beacon = trigger.cBeacon[bcnIdx];
					// Throws IllegalArgumentException if a stored uuid is not in UUID form;
					// duplicates are dropped and first-seen order is kept.
					UUID uuid = UUID.fromString(beacon.cUuid);
					if (!uuidList.contains(uuid)) {
						uuidList.add(uuid);
					}
				}
			}
		}
		return uuidList;
	}

	/** 発見したビーコンが対象かどうか判定 */
	public boolean isTargetBeacon(String key) {
		return (cTargetBeaconMap.get(key) != null);
	}

	/**
	 * EventデータをJSONからEventへ変換.
	 *
	 * @param jsonEvents
	 *            イベントのJSON文字列
	 * @return true:成功/false:失敗
	 */
	private boolean parseEvents(String jsonEvents) {
		// Cleared first, so a failed parse leaves no events.
		cEvent = null;

		// A bare array is wrapped, for example "[...]" becomes {"events":[...]}, so both shapes
		// parse the same way.
		jsonEvents = jsonEvents.substring(0, 1).equals("{") ? jsonEvents
				: "{\"events\":" + jsonEvents + "}";
		JSONObject rootJson;
		try {
			rootJson = new JSONObject(jsonEvents);
		} catch (JSONException e) {
			return false;
		}
		JSONArray jsonEventArray = rootJson.optJSONArray("events");
		if (jsonEventArray == null) {
			return false;
		}

		// Eventのパース
		cEvent = new Event[jsonEventArray.length()];
		for (int i = 0; i < jsonEventArray.length(); i++) {
			cEvent[i] = new Event(jsonEventArray.optJSONObject(i));
		}
		return true;
	}

	/**
	 * The key must exist in the table, which isTargetBeacon checks, or eventIdxArray is null.
	 */
	public ArrayList<Event> getMatchEventList(BeaconEvent bEvent) {
		ArrayList<Event> matchEventList = new ArrayList<Event>();

		String key = bEvent.getKey();
		SparseIntArray eventIdxArray = cTargetBeaconMap.get(key);

		for (int i = 0; i < eventIdxArray.size(); i++) {
			int eventIdx = eventIdxArray.valueAt(i);
			// イベント本体の評価
			if (cEvent[eventIdx].evaluate(bEvent)) {
				// A copy records this match's state, because the shared Event is evaluated again
				// for the next beacon event.
				matchEventList.add(cEvent[eventIdx].copy());
			}
		}
		return matchEventList;
	}
}
