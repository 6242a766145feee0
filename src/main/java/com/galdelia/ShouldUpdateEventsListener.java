package com.galdelia;

import java.util.Map;

/**
 * このインターフェースは、イベントを更新（ダウンロード）するかどうかを判断するためのメソッドが定義されている。
 *
 */
public interface ShouldUpdateEventsListener {
	/**
	 * イベントの更新前に呼ばれる
	 *
	 * @param info 前回の更新日時（lastUpdatedAt）と最新かどうか（alreadyNewest）
	 * @return 更新する場合は true
	 */
	public boolean shouldUpdate(Map<String, Object> info);
}
