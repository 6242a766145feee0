package com.galdelia;

/**
 * このインターフェースは、{@link com.galdelia.service.JBCPScanService} の状態を通知するためのメソッドが定義されている。
 *
 */
public interface ServiceNotificationListener {
	/**
	 * Serviceの状態が変化した時に呼ばれる
	 *
	 * @param notification 通知内容の文字列
	 */
	public void onNotification(String notification);
}
