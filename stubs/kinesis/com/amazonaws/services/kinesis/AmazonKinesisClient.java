/*
 * Stand-in: a small replacement of the Kinesis client, since none is served for Android.
 * It has only the members that com.galdelia.aws.EventLog calls, and sends a real PutRecord
 * (JSON 1.1, signed with Signature V4) through aws-android-sdk-core's HTTP client.
 * Errors surface as AmazonClientException.
 */
package com.amazonaws.services.kinesis;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.AmazonWebServiceResponse;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;
import com.amazonaws.http.JsonErrorResponseHandler;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.transform.JsonErrorUnmarshaller;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonKinesisClient extends AmazonWebServiceClient {

    private static final HttpResponseHandler<AmazonWebServiceResponse<Void>> RESPONSE_HANDLER =
            new HttpResponseHandler<AmazonWebServiceResponse<Void>>() {
                @Override
                public AmazonWebServiceResponse<Void> handle(HttpResponse response) {
                    return new AmazonWebServiceResponse<Void>();
                }

                @Override
                public boolean needsConnectionLeftOpen() {
                    return false;
                }
            };

    private static final HttpResponseHandler<AmazonServiceException> ERROR_HANDLER =
            new JsonErrorResponseHandler(Collections.singletonList(new JsonErrorUnmarshaller()));

    private final AWSCredentials credentials;

    public AmazonKinesisClient(AWSCredentials credentials, ClientConfiguration clientConfiguration) {
        super(clientConfiguration);
        this.credentials = credentials;
    }

    public void putRecord(PutRecordRequest putRecordRequest) {
        ByteBuffer data = putRecordRequest.getData().duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);

        byte[] content;
        try {
            JSONObject body = new JSONObject();
            body.put("StreamName", putRecordRequest.getStreamName());
            body.put("PartitionKey", putRecordRequest.getPartitionKey());
            body.put("Data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            content = body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new AmazonClientException("Unable to marshall request to JSON: " + e.getMessage(), e);
        }

        DefaultRequest<PutRecordRequest> request = new DefaultRequest<PutRecordRequest>(putRecordRequest, "AmazonKinesis");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(endpoint);
        request.addHeader("X-Amz-Target", "Kinesis_20131202.PutRecord");
        request.addHeader("Content-Type", "application/x-amz-json-1.1");
        request.addHeader("Content-Length", Integer.toString(content.length));
        request.setContent(new ByteArrayInputStream(content));

        ExecutionContext executionContext = createExecutionContext(putRecordRequest);
        executionContext.setCredentials(credentials);
        client.execute(request, RESPONSE_HANDLER, ERROR_HANDLER, executionContext);
    }
}
