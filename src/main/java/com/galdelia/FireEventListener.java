package com.galdelia;

import org.json.JSONObject;

/**
 * このインターフェースは、イベントが発火したことを通知するためのメソッドが定義されている。
 *
 */
public interface FireEventListener {
	/**
	 * イベントが発火した時に呼ばれる
	 *
	 * @param firedEvent 発火したイベントのJSON
	 */
	public void fireEvent(JSONObject firedEvent);
}
