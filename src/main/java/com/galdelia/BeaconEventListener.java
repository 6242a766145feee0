package com.galdelia;

/**
 * このインターフェースは、指定のUUIDのプロファイル持つビーコンを検知したことを通知するためのメソッドが定義されている。
 *
 */
public interface BeaconEventListener {
	/**
	 * 指定のUUIDのプロファイル持つビーコンを検知したときに呼ばれる
	 *
	 * @param targetBeaconSetting 指定のUUIDのプロファイル持つビーコンのJSON文字列
	 * @return このメソッドではboolean値を返さなくと良い。<br>
	 * 　実際に動作するのは {@link com.galdelia.service.JBCPScanService} であり、{@link com.galdelia.JBCPManager} はこのメソッドによる戻り値を利用しない。
	 */
	public boolean targetBeaconDetected(String targetBeaconSetting);

	/**
	 * 指定のUUIDのプロファイル持つビーコン<b>以外</b>を検知したときに呼ばれる
	 *
	 * @param targetBeaconSetting 指定のUUIDのプロファイル持つビーコンのJSON文字列
	 * @return false; を常に返さなくと良い。<br>
	 * 　実際に動作するのは {@link com.galdelia.service.JBCPScanService} であり、{@link com.galdelia.JBCPManager} はこのメソッドによる戻り値を利用しない。
	 */
	public boolean nonTargetBeaconDetected(String targetBeaconSetting);
}
