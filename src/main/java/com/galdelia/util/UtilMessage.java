/*
 * Maps integer message IDs to short error descriptions, choosing Japanese or English text from the
 * JVM's default locale on every call. Callers pass one of the public constants to getMessage, and
 * no state is kept between calls.
 */
package com.galdelia.util;

import java.util.Locale;

public class UtilMessage {

    /**
     * IDs run from 1 to 17 with no gaps, and each must stay unique, because getMessage switches on
     * the value and duplicate case labels would not compile.
     */
    public static final int PARAMETER_ERROR = 1;

    public static final int NOT_INITIALIZE_YET = 2;

    public static final int AUTHENTIFICATION_ERROR = 3;

    public static final int ILLEGAL_ACTIVATION_DATA = 4;

    public static final int ILLEGAL_EVENT_DATA = 5;

    public static final int DB_ERROR = 6;

    public static final int ILLEGAL_URL = 7;

    public static final int TIMEOUOT_ERROR = 8;

    public static final int IO_ERROR = 9;

    public static final int ACCESS_TOKEN_EXPIRED = 10;

    public static final int BLUTOOTHLE_NOT_SUPPORTED = 11;

    public static final int BLUTOOTHLE_NOT_ENABLED = 12;

    public static final int START_SCAN_FAILED = 13;

    public static final int SYTEMERR_IN_ACTIVATION = 14;

    public static final int GPS_NOT_AUTHRIZED = 15;

    public static final int ILLEGAL_LOG_DATA = 16;

    public static final int TOO_FREQUENT_LOG= 17;

    /*
     * AWS クライアントの AmazonClientException に対するメッセージ.
     */
    public static final int AWS_CLIENT_ERROR = 257;

    /**
     * Any ID without a case falls out of the switch and yields the empty string rather than null
     * or an exception.
     */
    public static String getMessage(int messageId) {
        // Locale.equals compares language, country, variant, script and extensions, so only
        // exactly ja_JP selects Japanese. A default of plain "ja", or "ja_JP" with a variant, gets
        // English.
        boolean isJp = Locale.getDefault().equals(Locale.JAPAN);
        switch(messageId) {
            // Each case returns directly, so no break is needed and no case falls through into the
            // next.
            case PARAMETER_ERROR:
                return isJp ? "パラメーターエラー" : "parameter error";
            case NOT_INITIALIZE_YET:
                return isJp ? "SDK未初期化エラー" : "not initialize yet";
            case AUTHENTIFICATION_ERROR:
                return isJp ? "認証失敗" : "authentification error";
            case ILLEGAL_ACTIVATION_DATA:
                return isJp ? "アクティベーション・レスポンスデータが不正" : "illegal activation data";
            case ILLEGAL_EVENT_DATA:
                return isJp ? "イベントデータが不正" : "illegal event data";
            case DB_ERROR:
                return isJp ? "DB関連のエラー" : "db error";
            case ILLEGAL_URL:
                return isJp ? "URLが不正" : "illegal url";
            case TIMEOUOT_ERROR:
                return isJp ? "タイムアウトエラーが発生" : "timeouot error";
            case IO_ERROR:
                return isJp ? "IOエラーが発生" : "io error";
            case ACCESS_TOKEN_EXPIRED:
                return isJp ? "アクセストークンの有効期限切れ" : "access token expired";
            case BLUTOOTHLE_NOT_SUPPORTED:
                return isJp ? "Bluetoothデバイスをサポートしていない" :
                        "blutooth not supported";
            case BLUTOOTHLE_NOT_ENABLED:
                return isJp ? "Bluetoothデバイスが使用可能でない" :
                        "blutooth not enabled";
            case START_SCAN_FAILED:
                return isJp ? "スキャン開始失敗" : "beacon scan service starting failed";
            case SYTEMERR_IN_ACTIVATION:
                return isJp ? "アクティベーション中に予期せぬエラーが発生" :
                        "unexpected error in activation";
            case GPS_NOT_AUTHRIZED:
                return isJp ? "マニフェストにGPSパーミッションの指定がない" :
                        "no gps permission in manifest";
            case ILLEGAL_LOG_DATA:
                return isJp ? "ログデータ不正":"illegal log data";
            case TOO_FREQUENT_LOG:
                return isJp ? "頻繁なログ要求":"too frequent log request";
            case AWS_CLIENT_ERROR:
                return isJp ? "AWSクライアントエラー" : "Aws client error";

        }
        // Reached only for IDs with no case, for example 0 or 18, so callers should treat "" as no
        // message.
        return "";
    }
}
