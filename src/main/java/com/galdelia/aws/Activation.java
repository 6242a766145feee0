/*
 * Obtains the app's activation record: execute loads a locally stored, encrypted record and
 * contacts the server only when none can be read or its access token is close to expiry. activate
 * runs activateSub on a worker thread, retries while the server answers HTTP 409 (at most five
 * attempts), then turns the final result code into a JBCPException. activateSub signs the request
 * with HMAC-SHA1, POSTs it as JSON, and persists the reply only if parseJsonObject accepts it. The
 * public fields filled by parseJsonObject (AWS credentials, DynamoDB control keys, Kinesis
 * settings) are what DynamoDbAccess later reads, and execute or initialize replaces the singleton
 * each time.
 */
package com.galdelia.aws;

import android.content.Context;
import android.util.Base64;

import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Activation {
	/**
	 * Can be overridden with the system property jbcp.host_url; it is both the POST target and the
	 * first part of the signed string, so changing it changes the signature input too.
	 */
	private static final String HOST_URL = System.getProperty("jbcp.host_url", "https://api.service.example");
    private static final String AUTH_PATH = "/api/authenticate";
    private static final String JBCP_CMS_VERSION = "1.0";
    private static final String ACTIVATION_DATA_FILE = "jbcp_activation_data";

    /**
     * Result codes returned by activateSub and mapped to exceptions in activate.
     */
    private static final int SUCCESS = 0;

    private static final int UNKOWN_ERROR = -901;
    private static final int SYSTEM_ERROR = -999;  // システム的にどうしようもないエラー
    /**
     * Also the seed value in activate, and the only code that causes another attempt.
     */
    private static final int UUID_CREATION_FAILED = 1;
    private static final int PARAMETER_ERROR = -1;
    private static final int ILLEGAL_URL = -2;
    private static final int AUTH_ERROR = -3;
    private static final int ILLEGAL_ACTIVATION_DATA = -4;
    private static final int TIMEOUOT_ERROR = -5;
    private static final int IO_ERROR = -6;
    /**
     * Replaced, not reused, by every call to initialize or execute.
     */
    private static Activation activation = null;

    private Context context;
    private String packageName;
    public String requestToken;
    /**
     * Used as the HMAC-SHA1 key in activateSub; a null value makes getBytes throw inside the
     * worker thread, which the handler reports as UNKOWN_ERROR.
     */
    public String secretToken;
    public String version;
    public String access_token_value;
    public long access_token_created_at;
    public long access_token_expired_at;
    public String user_id;
    public String aws_access_key_id;
    public String aws_secret_access_key;
    public String aws_session_token;
    public long aws_expired_at;
    public String dynamo_table_name;
    public String dynamo_hashkey_col;
    public String dynamo_hashkey_val;
    public String dynamo_secondarykey_col;
    public String dynamo_secondarykey_val;

    public String kinesis_stream;
    public String kinesis_hash;

    /**
     * Written by the worker thread and read after join returns, which makes the write visible to
     * the calling thread.
     */
    private int activationResult;
    private Throwable activateException;

    private Activation(Context pContext) {
        context = pContext;
        // An empty package name from JBCPManager falls back to the context's own package; the
        // value is sent as application_identifier.
        packageName = JBCPManager.getPackageName().equals("") ? context.getPackageName() : JBCPManager.getPackageName();
        requestToken = null;
        secretToken = null;
        version = null;
        access_token_value = null;
        access_token_created_at = 0;
        access_token_expired_at = 0;
        user_id = null;
        aws_access_key_id = null;
        aws_secret_access_key = null;
        aws_session_token = null;
        aws_expired_at = 0;
        dynamo_table_name = null;
        dynamo_hashkey_col = null;
        dynamo_hashkey_val = null;
        dynamo_secondarykey_col = null;
        dynamo_secondarykey_val = null;

    }

    public static Activation initialize(Context context) {
        activation = new Activation(context);
        return activation;
    }

    public static Activation getInstance() {
        return activation;
    }

    public static void execute(Context context, String request, String secret) throws JBCPException {
        activation = new Activation(context);
        activation.requestToken = request;
        activation.secretToken = secret;

        // A null result after decryption is treated as "no stored activation" and leads straight
        // to a fresh activation.
        String activationStr = Util.readFile(context, ACTIVATION_DATA_FILE);
        activationStr = Util.decrypt(activationStr);

        if (activationStr == null) {
            activation.activate();
        } else {
            // A stored record that cannot be parsed, or has the wrong version or a missing
            // section, throws instead of reactivating; a valid one is reused unless close to
            // expiry.
            if (activation.parseJsonObject(activationStr)) {
                if (activation.isExpired()) {
                    activation.activate();
                }
            } else {
                throw new JBCPException(JBCPException.INVALID_ACTIVATION_KEY,
                        UtilMessage.getMessage(UtilMessage.ILLEGAL_ACTIVATION_DATA));
            }
        }
    }

    private boolean isExpired() {
        // expires_at is in seconds and a 1200-second margin applies: with expires_at 10000 and now
        // 8900, 8900 + 1200 = 10100 >= 10000, so it counts as expired; 0 (absent) never expires.
        return access_token_expired_at != 0 && access_token_expired_at <= System.currentTimeMillis() / 1000 + 1200;
    }

    private void activate() {
        activateException = null;
        // Seeding with the retry code makes the loop run at least once.
        activationResult = UUID_CREATION_FAILED;

        // Up to five attempts, with a 2-second pause before each one after the first.
        for (int i = 0; activationResult == UUID_CREATION_FAILED && i < 5; i++) {
            if (i != 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // 例外通知
                    e.printStackTrace();
                }
            }

            // The HTTP call runs off the calling thread, as Android does not allow network access
            // on the main thread, but join below still blocks the caller until it ends.
            Thread t = new Thread() {
                @Override
                public void run() {
                    activationResult = activateSub();
                }
            };

            // A runtime exception escaping activateSub is kept so that its message becomes the
            // text of the thrown exception.
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    e.printStackTrace();
                    activateException = e;
                    activationResult = UNKOWN_ERROR;
                }

            });

            t.start();

            try {
                t.join();
            } catch (InterruptedException e) {
                // 例外通知
                e.printStackTrace();
            }
        }

        // SUCCESS and UUID_CREATION_FAILED have no case, so in those cases activate returns
        // without throwing.
        switch (activationResult) {
            case SYSTEM_ERROR:
                throw new JBCPException(JBCPException.SYSTEM_ERROR,
                        UtilMessage.getMessage(UtilMessage.SYTEMERR_IN_ACTIVATION));
            case UNKOWN_ERROR:
                throw new JBCPException(JBCPException.SYSTEM_ERROR,
                        (activateException != null) ? activateException.getMessage() : UtilMessage.getMessage(UtilMessage.SYTEMERR_IN_ACTIVATION));
            case IO_ERROR:
                throw new JBCPException(JBCPException.NETWORK_ERROR,
                        UtilMessage.getMessage(UtilMessage.IO_ERROR));
            case TIMEOUOT_ERROR:
                throw new JBCPException(JBCPException.NETWORK_ERROR,
                        UtilMessage.getMessage(UtilMessage.TIMEOUOT_ERROR));
            case ILLEGAL_ACTIVATION_DATA:
                throw new JBCPException(JBCPException.INVALID_ACTIVATION_KEY,
                        UtilMessage.getMessage(UtilMessage.ILLEGAL_ACTIVATION_DATA));
            case AUTH_ERROR:
                throw new JBCPException(JBCPException.INVALID_ACTIVATION_KEY,
                        UtilMessage.getMessage(UtilMessage.AUTHENTIFICATION_ERROR));
            case ILLEGAL_URL:
                throw new JBCPException(JBCPException.NETWORK_ERROR,
                        UtilMessage.getMessage(UtilMessage.ILLEGAL_URL));
            case PARAMETER_ERROR:
                throw new JBCPException(JBCPException.INVALID_ACTIVATION_KEY,
                        UtilMessage.getMessage(UtilMessage.PARAMETER_ERROR));
        }
    }

    private int activateSub() {
        // Seconds since the epoch; the same string is both signed and sent.
        String timeStamp = Long.toString(new Date().getTime() / 1000);

        // The signed text is the URL plus parameters in fixed order, e.g.
        // "<host>/api/authenticate?request_token=abc&uuid=&timestamp=1234&version=1.0"; uuid is
        // empty when user_id is null.
        String signature = HOST_URL + AUTH_PATH + "?";
        signature += "request_token=" + requestToken;
        signature += "&uuid=" + ((user_id != null) ? user_id : "");
        signature += "&timestamp=" + timeStamp;
        signature += "&version=" + JBCP_CMS_VERSION;

        try {
            SecretKeySpec signingKey = new SecretKeySpec(secretToken.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(signature.getBytes());
            // NO_WRAP keeps the signature on one line with no trailing newline.
            signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return SYSTEM_ERROR;
        } catch (InvalidKeyException e1) {
            return PARAMETER_ERROR;
        }

        JSONObject postData = new JSONObject();
        try {
            JSONObject userId = new JSONObject();
            // JSONObject.NULL keeps the identifier key present, with a JSON null value, when no
            // user id is known.
            userId.put("identifier", (user_id != null) ? user_id : JSONObject.NULL);

            postData.put("request_token", requestToken);
            postData.put("signature", signature);
            postData.put("user", userId);
            postData.put("timestamp", timeStamp);
            postData.put("version", JBCP_CMS_VERSION);
            postData.put("application_identifier", packageName);

        } catch (JSONException e) {
            return PARAMETER_ERROR;
        }

        String jsonStr = postData.toString();

        URL url;
        HttpURLConnection con = null;
        try {
            url = new URL(HOST_URL + AUTH_PATH);
        } catch (MalformedURLException e) {
            return ILLEGAL_URL;
        }
        try {
            // A non-empty proxy host routes the request through an HTTP proxy, with port 80 used
            // when no positive port is set.
            if (!JBCPManager.getProxyUrl().equals("")) {
                int proxyPort = JBCPManager.getProxyPort();
                if (proxyPort <= 0)
                    proxyPort = 80;

                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(JBCPManager.getProxyUrl(), proxyPort));
                con = (HttpURLConnection) url.openConnection(proxy);
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            // 20 s to connect and 120 s to read; exceeding either raises SocketTimeoutException,
            // which is mapped to TIMEOUOT_ERROR below.
            con.setConnectTimeout(20000);
            con.setReadTimeout(120000);
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            con.setRequestProperty("Content-Length", String.valueOf(jsonStr.length()));
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            OutputStream oStream = con.getOutputStream();
            oStream.write(jsonStr.getBytes());
            oStream.flush();
            oStream.close();

            // Statuses not listed here fall through to reading the body; for error statuses
            // getInputStream throws IOException, which becomes IO_ERROR.
            switch (con.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    break;

                case HttpURLConnection.HTTP_CONFLICT:
                    return UUID_CREATION_FAILED;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return AUTH_ERROR;

                case HttpURLConnection.HTTP_BAD_REQUEST:
                    return PARAMETER_ERROR;
            }

            InputStream is = con.getInputStream();
            StringBuilder activationJsonData = new StringBuilder();
            while (true) {
                byte[] line = new byte[1024];
                int size = is.read(line);
                // read returns -1 at end of stream, which ends the loop.
                if (size <= 0)
                    break;
                activationJsonData.append(new String(line, 0, size));
            }

            String activationJsonStr = activationJsonData.toString();

            // Parsing both validates the reply and fills the fields; only an accepted reply is
            // encrypted and written to the activation file.
            if (parseJsonObject(activationJsonStr)) {
                String encryptActivationData = Util.encrypt(activationJsonStr);
                Util.writeFile(context, encryptActivationData, ACTIVATION_DATA_FILE);
            } else {
                return ILLEGAL_ACTIVATION_DATA;
            }

        } catch (SocketTimeoutException e) {
            return TIMEOUOT_ERROR;
        } catch (IOException e) {
            return IO_ERROR;
        } finally {
            if (con != null)
                con.disconnect();
        }

        return SUCCESS;
    }

    /**
     * Returns false on invalid JSON or a missing required section; fields filled before the
     * failing section keep their new values.
     */
    private boolean parseJsonObject(String activationStr) {
        JSONObject activationObject;
        try {
            activationObject = new JSONObject(activationStr);
        } catch (JSONException e) {
            return false;
        }

        // Clears every field first so that nothing from an earlier record survives a new parse.
        version = null;
        access_token_value = null;
        access_token_created_at = 0;
        access_token_expired_at = 0;
        user_id = null;
        aws_access_key_id = null;
        aws_secret_access_key = null;
        aws_session_token = null;
        aws_expired_at = 0;
        dynamo_table_name = null;
        dynamo_hashkey_col = null;
        dynamo_hashkey_val = null;
        dynamo_secondarykey_col = null;
        dynamo_secondarykey_val = null;
        kinesis_stream = null;
        kinesis_hash = null;

        // optString returns an empty string, not null, when the key is absent, so a missing
        // version fails the equality check.
        version = activationObject.optString("version");
        if (version == null || !version.equals(JBCP_CMS_VERSION))
            return false;

        JSONObject access_Token = activationObject.optJSONObject("access_token");
        if (access_Token == null) return false;
        access_token_value = access_Token.optString("value");
        // optLong yields 0 when absent, which isExpired treats as never expiring.
        access_token_created_at = access_Token.optLong("created_at");
        access_token_expired_at = access_Token.optLong("expires_at");

        JSONObject user = activationObject.optJSONObject("user");
        if (user == null) return false;
        user_id = user.optString("identifier");

        JSONObject aws = activationObject.optJSONObject("aws");
        if (aws == null) return false;
        aws_access_key_id = aws.optString("access_key_id");
        aws_secret_access_key = aws.optString("secret_access_key");
        aws_session_token = aws.optString("session_token");

        JSONObject dynamo = aws.optJSONObject("dynamo");
        if (dynamo == null) return false;
        JSONObject control_table = dynamo.optJSONObject("control");
        if (control_table == null) return false;

        dynamo_table_name = control_table.optString("table_name");
        JSONObject hash_key = control_table.optJSONObject("hash_key");
        JSONObject secondary_key = control_table.optJSONObject("secondary_key");
        // Both key objects are required; a missing one rejects the whole record.
        if (hash_key == null || secondary_key == null) return false;

        dynamo_hashkey_col = hash_key.optString("column_name");
        dynamo_hashkey_val = hash_key.optString("value");
        dynamo_secondarykey_col = secondary_key.optString("column_name");
        dynamo_secondarykey_val = secondary_key.optString("value");

        JSONObject kinesis = aws.optJSONObject("kinesis");
        // Kinesis settings are required even though only the DynamoDB fields are read by
        // DynamoDbAccess.
        if (kinesis == null) return false;
        kinesis_stream = kinesis.optString("stream");
        kinesis_hash = kinesis.optString("hash");

        return true;
    }

}
