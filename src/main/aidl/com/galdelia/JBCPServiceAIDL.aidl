package com.galdelia;

import com.galdelia.JBCPServiceCallbackAIDL;

/**
 * JBCPManager から JBCPScanService を操作するためのインターフェース。
 */
interface JBCPServiceAIDL {
	void setCallback(JBCPServiceCallbackAIDL callback);
	void removeCallback();
	void setScanParameter(String parameter);
	int startScan();
	void stopScan();
	boolean updateEvent();
	void sendActivationInfo(String activationInfo);
	void setAditionalLog(String logValue);
}
