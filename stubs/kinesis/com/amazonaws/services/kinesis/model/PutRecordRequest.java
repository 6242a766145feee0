/*
 * Stand-in: the PutRecord request of the small Kinesis client replacement in stubs/
 * (see AmazonKinesisClient), with the members that com.galdelia.aws.EventLog sets.
 */
package com.amazonaws.services.kinesis.model;

import com.amazonaws.AmazonWebServiceRequest;

import java.nio.ByteBuffer;

public class PutRecordRequest extends AmazonWebServiceRequest {
    private String streamName;
    private String partitionKey;
    private ByteBuffer data;

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    public ByteBuffer getData() {
        return data;
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }
}
