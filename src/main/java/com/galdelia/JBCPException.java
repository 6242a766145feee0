package com.galdelia;

/**
 * このクラスは、アプリのエラー情報を格納する。
 * <p>
 * アプリ実装時に発生する例外で、以下のようにこの例外をキャッチすることでハンドリング可能となる。<br>
 * <pre>
 *     JBCPManager jbcpManager = null;
 *     try {
 *         jbcpManager = JBCPManager.getManager(serviceContext, requestToken, secretKey, null);
 *     } catch (JBCPException e) {
 *         Log.e(TAG, "JBCPException code: " + e.getCode() +" message = " + e.getMessage());
 *     }
 * </pre>
 *
 */
public class JBCPException extends RuntimeException {

	/**
	 * exceptionCode starts at SUCCESS, but both constructors overwrite it with the caller's code.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Code 0 is not an error: JBCPManager.onFinishEventsRead passes an exception with this code to
	 * UpdateEventsListener.onFinished to report success.
	 */
	public static final int SUCCESS = 0;
	
	/** Activation issue Activation failed */
	public static final int INVALID_ACTIVATION_KEY = 1000;
	/** Not Initialize Yet */
	public static final int NOT_INITIALIZE_YET = 1001;
	/** DB error */
	public static final int DB_ERROR = 1002;
	/** Network error */
	public static final int NETWORK_ERROR = 1003;
	/** Access token expired */
	public static final int ACCESS_TOKEN_EXPIRED = 1004;
	/** BLUTOOTHLE_NOT_SUPPORTED */
	public static final int BLUTOOTHLE_NOT_SUPPORTED = 1005;
	/** BLUTOOTHLE_NOT_ENABLED */
	public static final int BLUTOOTHLE_NOT_ENABLED = 1006;
	/** START_SCAN_FAILED */
	public static final int START_SCAN_FAILED = 1007;
	/** GPS not authrized */
	public static final int GPS_NOT_AUTHRIZED = 1008;
	/** Illegal log data */
	public static final int ILLEGAL_LOG_DATA = 1009;
	/** Too frequent log */
	public static final int TOO_FREQUENT_LOG = 1010;

	/** System error */
	public static final int SYSTEM_ERROR = 9999;

	private int exceptionCode = 0;

	/**
	 * JBCPExceptionのインスタンスを生成する
	 *
	 * @param code SDKの例外のエラーの種別のコード
	 * @param message エラーメッセージ
	 */
	public JBCPException(int code, String message) {
		super(message);
		exceptionCode = code;
	}

	/**
	 * JBCPExceptionのインスタンスを生成する
	 *
	 * @param code SDKの例外のエラーの種別のコード
	 */
	public JBCPException(int code) {
		// An empty message is stored rather than null, so getMessage() on an exception built this
		// way returns "".
		super("");
		exceptionCode = code;
	}

	/**
	 * SDKの例外のエラーの種別のコードを返す
	 *
	 * @return SDKの例外のエラーの種別のコード
	 */
	public int getCode() {
		return exceptionCode;
	}

	/**
	 * エラーメッセージを取得する
	 *
	 * @return エラーメッセージ
	 */
	@Override
	public String getMessage() {
		return super.getMessage();
	}
}
