/*
 * Reads event definitions from DynamoDB using the temporary credentials held by an Activation.
 * open creates the singleton once and rebuilds its client on every call. getControlData then
 * queries a control table named by the activation and copies the events table name and keys from
 * the last item returned. getEventData needs those copied fields: it either loads the encrypted
 * events cache or, when the control record's modified value is newer than the locally saved
 * last_updated (or a listener asks for it), queries the events table, concatenates the value of
 * each item, and caches the result. Fetch outcomes go to JBCPManager through onFinishEventsRead.
 */
package com.galdelia.aws;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.service.EventManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamoDbAccess {

	public static final String TAG = "DynamoDbAccess";
	/**
	 * Encrypted cache of the concatenated events JSON.
	 */
	public static final String EVENTS_DATA_FILE = "jbcp_events_data";
    /**
     * Encrypted record holding the modified value of the last cached fetch, under last_updated.
     */
    private static final String EVENTS_CTL_FILE = "jbcp_events_ctl";

	private static DynamoDbAccess dynamoDbAccess = null;
	private JBCPManager jbcpManager;
	private Context context;
	private Activation activation;

	/**
	 * -1 means no saved record, so any control modified value of 0 or more counts as newer.
	 */
	private long eventsLastUpdated;
    private AmazonDynamoDBClient dynamoDB;

	private boolean eventsEnabled;
	private String eventsTableName;
	private String eventsHashKeyCol;
	private String eventsHashKeyVal;
	private String eventsSecondaryCol;
	private String eventsSecondaryVal;
	private long eventsModified;
	private String eventsVersion;
	private String eventsRequestToken;
	private String eventsUpdateVersion;
    /**
     * Paging cursor shared by both queries; reset to null before each one.
     */
    private Map<String, AttributeValue> lastKeyEvaluated;
	private Map<String, AttributeValue> controlMap;

	private boolean continueFlag;
	public String eventsJsonStr;
    /**
     * Kept between fetches and cleared only by a successful fetch.
     */
    private JBCPException error;

    private final Object lockObject = new Object();

	private DynamoDbAccess(Context context, JBCPManager jbcpManager, Activation activation) {
		this.context = context;
		this.jbcpManager = jbcpManager;
		this.activation = activation;
		this.eventsLastUpdated = -1;
		this.eventsEnabled = true;
		this.eventsTableName = null;
		this.eventsHashKeyCol = null;
		this.eventsHashKeyVal = null;
		this.eventsSecondaryCol = null;
		this.eventsSecondaryVal = null;
		this.eventsModified = 0;
		this.eventsVersion = null;
		this.eventsRequestToken = null;
		this.eventsUpdateVersion = null;
		this.lastKeyEvaluated = null;
		this.continueFlag = false;
		this.eventsJsonStr = null;
        this.error = null;
	}

	public static DynamoDbAccess getInstance() {
		return dynamoDbAccess;
	}

	/**
	 * Only the first call's context, manager and activation are kept; later calls build a new
	 * client from that first activation's current credentials.
	 */
	public static void open(Context mContext, JBCPManager manager, Activation mActivation) {
        if (dynamoDbAccess == null)
            dynamoDbAccess = new DynamoDbAccess(mContext, manager, mActivation);

        String aws_access_key_id = dynamoDbAccess.activation.aws_access_key_id;
        String aws_secret_access_key = dynamoDbAccess.activation.aws_secret_access_key;
        String aws_session_token = dynamoDbAccess.activation.aws_session_token;
        AWSCredentials credentials = new BasicSessionCredentials(
                aws_access_key_id, aws_secret_access_key, aws_session_token);

        ClientConfiguration config = new ClientConfiguration();
        if (JBCPManager.getProxyUrl() != null)
            config.setProxyHost(JBCPManager.getProxyUrl());
        if (JBCPManager.getProxyPort() > 0)
            config.setProxyPort(JBCPManager.getProxyPort());
        config.setConnectionTimeout(12000);
        dynamoDbAccess.dynamoDB = new AmazonDynamoDBClient(credentials, config);
        // The endpoint can be overridden with the system property jbcp.dynamodb_endpoint.
        dynamoDbAccess.dynamoDB.setEndpoint(System.getProperty("jbcp.dynamodb_endpoint", "https://dynamodb.ap-northeast-1.amazonaws.com"));
	}

    public static void close() {
        // Only the client is dropped; the instance and the control fields already read stay in
        // place.
        dynamoDbAccess.dynamoDB = null;
    }

	public static boolean getControlData() {
		return dynamoDbAccess.getControlDataSub();
	}

	private boolean getControlDataSub() {
        Util.logD(DynamoDbAccess.TAG, "read Control Data");

		// Once control data has been read, later calls return true without querying again.
		if (eventsTableName != null)
			return true;

		String dynamo_table_name = activation.dynamo_table_name;
		String dynamo_hashkey_col = activation.dynamo_hashkey_col;
		String dynamo_hashkey_val = activation.dynamo_hashkey_val;
		String dynamo_secondarykey_col = activation.dynamo_secondarykey_col;
		String dynamo_secondarykey_val = activation.dynamo_secondarykey_val;

        String ctl = Util.readFile(dynamoDbAccess.context, EVENTS_CTL_FILE);
        ctl = Util.decrypt(ctl);
        // When the control file cannot be read, eventsLastUpdated keeps its previous value; a
        // record without last_updated or with invalid JSON sets it to -1.
        if (ctl != null) {
            try {
                JSONObject ctlObj = new JSONObject(ctl);
                dynamoDbAccess.eventsLastUpdated = ctlObj.isNull("last_updated") ? -1 : ctlObj.getLong("last_updated");
            } catch (JSONException e) {
                dynamoDbAccess.eventsLastUpdated = -1;
            }
        }

        Map<String, Condition> keyConditions = new HashMap<String, Condition>();

        // Both key conditions are exact matches, taken from the activation record.
        Condition hashCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dynamo_hashkey_val));
        keyConditions.put(dynamo_hashkey_col, hashCondition);

        Condition secondaryKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dynamo_secondarykey_val));
        keyConditions.put(dynamo_secondarykey_col, secondaryKeyCondition);

        lastKeyEvaluated = null;
        // Pages of up to 50 items, in ascending sort-key order.
        QueryRequest queryRequest = new QueryRequest()
                .withTableName(dynamo_table_name)
                .withKeyConditions(keyConditions)
                .withScanIndexForward(true)
                .withLimit(50)
                .withExclusiveStartKey(lastKeyEvaluated);

		try {
			continueFlag = true;
			controlMap = null;
			while (continueFlag) {
				QueryResult result = dynamoDB.query(queryRequest);

				// Each item overwrites the previous one, so controlMap ends as the last item of
				// the last non-empty page.
				for (Map<String, AttributeValue> item : result.getItems()) {
					controlMap = item;
				}

				lastKeyEvaluated = result.getLastEvaluatedKey();
				// 次のページから読み込む
				queryRequest.setExclusiveStartKey(lastKeyEvaluated);
				// A null LastEvaluatedKey means the final page has been read.
				if (lastKeyEvaluated == null) {
					continueFlag = false;
				}
			}
		} catch (AmazonClientException ex) {
            ex.printStackTrace();
            return false;
		}

		if (controlMap == null)
			return false;

        String enabled = controlMap.containsKey("enabled") ? controlMap.get("enabled").getS() : null;
        // A missing enabled attribute counts as enabled; otherwise only "1" enables, and a
        // disabled record stops here before any events fields are set.
        eventsEnabled = enabled == null || enabled.equals("1");

        if (!eventsEnabled)
            return false;

		// Each attribute below must be present, since get returns null for an absent key and the
		// getS or getN call would then throw.
		eventsTableName = controlMap.get("events_table_name").getS();
		eventsHashKeyCol = controlMap.get("events_hash_key_name").getS();
		eventsHashKeyVal = controlMap.get("events_hash_key_value").getS();
		eventsSecondaryCol = controlMap.get("events_secondary_key_name").getS();
		eventsSecondaryVal = controlMap.get("events_secondary_key_prefix").getS();
		// The number string is parsed as an int, so it must fit in int range, and is then widened
		// to long.
		eventsModified = Integer.valueOf(controlMap.get("modified").getN());
		eventsRequestToken = controlMap.get("request_token").getS();
		eventsUpdateVersion = controlMap.get("update_version").getS();
		eventsVersion = controlMap.get("version").getS();

		return true;
	}

	public static void getEventData() {
        dynamoDbAccess.getEventDataSub();
	}

    private void getEventDataSub() {
        if (!shouldBeUpdateed()) {
            String eventsStr = Util.readFile(context, EVENTS_DATA_FILE);
            eventsJsonStr = Util.decrypt(eventsStr);

            // An unreadable or undecryptable cache falls back to fetching from DynamoDB, even when
            // no update is needed.
            if (eventsJsonStr == null)
                getDynamoDbEvents();
        } else
            getDynamoDbEvents();
    }

    private boolean shouldBeUpdateed() {
        // Without a listener the rule is a simple comparison: modified 5 against last_updated 3
        // fetches again, while 5 against 5 uses the cache.
        if (jbcpManager.getShouldUpdateEventsListener() == null)
            return eventsModified > eventsLastUpdated;

        Map<String, Object> info = new HashMap<String, Object>();
        info.put("lastUpdatedAt", eventsLastUpdated);
        // The listener gets the saved time and whether the cache is already current, and its
        // answer overrides the comparison.
        info.put("alreadyNewest", eventsModified <= eventsLastUpdated);

        return jbcpManager.getShouldUpdateEventsListener().shouldUpdate(info);
    }

    private void getDynamoDbEvents() {
        Util.logD(DynamoDbAccess.TAG, "read Events Data");

        Condition hashCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(new AttributeValue().withS(eventsHashKeyVal));

		// The sort key is matched by prefix, so all items whose key begins with the configured
		// prefix are read.
		Condition secondaryKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.BEGINS_WITH.toString())
				.withAttributeValueList(new AttributeValue().withS(eventsSecondaryVal));

		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put(eventsHashKeyCol, hashCondition);
		keyConditions.put(eventsSecondaryCol, secondaryKeyCondition);

        lastKeyEvaluated = null;
		QueryRequest queryRequest = new QueryRequest()
				.withTableName(eventsTableName)
				.withKeyConditions(keyConditions)
				.withScanIndexForward(true)
				.withLimit(200)
				.withExclusiveStartKey(lastKeyEvaluated);

		try {
			eventsJsonStr = "";
			continueFlag = true;
			while (continueFlag) {
				QueryResult result = dynamoDB.query(queryRequest);
				// The value strings of all items are joined in sort-key order to rebuild one JSON
				// text; null values are skipped.
				for (Map<String, AttributeValue> item : result.getItems()) {
					String value = item.get("value").getS();

					if (value != null) {
						eventsJsonStr += value;
					}
				}

                // Reported once per page, with the counts DynamoDB returned for that page.
                jbcpManager.onProgressEventsRead(result.getCount(), result.getScannedCount());

				lastKeyEvaluated = result.getLastEvaluatedKey();
				// 次のページから読み込む
				queryRequest.setExclusiveStartKey(lastKeyEvaluated);
				if(lastKeyEvaluated == null) {
					continueFlag = false;
				}
			}

			if (!eventsJsonStr.equals("")) {
                EventManager eventManager = new EventManager();
                // The joined text is cached only if EventManager accepts it; the control file is
                // written after the data, so a later check compares against this fetch's modified
                // value.
                if(eventManager.parseJsonEvents(eventsJsonStr)) {
                    Util.logV("DynamoDbAccess", "events data=> "+eventsJsonStr);
                    String encryptStr = Util.encrypt(eventsJsonStr);
                    Util.writeFile(context, encryptStr, EVENTS_DATA_FILE);
                    String ctlInfo = "{\"last_updated\":" + eventsModified + "}";
                    ctlInfo = Util.encrypt(ctlInfo);
                    Util.writeFile(context, ctlInfo, EVENTS_CTL_FILE);
                    error = null;
                } else {
                    error = new JBCPException(JBCPException.DB_ERROR,
                            UtilMessage.getMessage(UtilMessage.ILLEGAL_EVENT_DATA));
                }
			} else if (error == null) {
                error = new JBCPException(JBCPException.DB_ERROR,
                        UtilMessage.getMessage(UtilMessage.ILLEGAL_EVENT_DATA));
			}

		} catch (AmazonClientException ex) {
            error = new JBCPException(JBCPException.SYSTEM_ERROR,
                    UtilMessage.getMessage(UtilMessage.AWS_CLIENT_ERROR));
            error.initCause(ex);
		}

        // Reached after every DynamoDB fetch, whether or not it succeeded; a null error signals
        // success.
        jbcpManager.onFinishEventsRead(error);
    }
}
