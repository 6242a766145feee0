package com.galdelia;

/**
 * このインターフェースは、コンテンツの更新処理の経過・結果を通知するためのメソッドが定義されている。
 *
 */
public interface UpdateContentsListener {
	/**
	 * コンテンツの更新処理が進行した時に呼ばれる
	 *
	 * @param progress 現在の進捗
	 * @param length 全体の進捗
	 */
	public void onProgress(int progress, int length);

	/**
	 * コンテンツの更新処理が終了した時に呼ばれる
	 *
	 * @param jbcpException コンテンツの更新処理結果を格納する {@link JBCPException}
	 */
	public void onFinished(JBCPException jbcpException);
}
