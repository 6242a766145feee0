package com.galdelia;

/**
 * JBCPScanService から JBCPManager へ通知するためのコールバックインターフェース。
 */
interface JBCPServiceCallbackAIDL {
	void onFireEvent(String jsonEvent);
	void targetBeaconDetected(String beaconInfo);
	void nonTargetBeaconDetected(String beaconInfo);
	void serviceNotification(String serviceNotification);
}
