package com.ralnevan.ww.android.network.util;

import com.ralnevan.global.android.util.SerializationUtils;
import com.ralnevan.ww.android.network.HttpRequest;

/**
 * A representation of a persisted HTTP Request
 */
public class RequestRecord {
    
    private int id;
    private int priority;
    private String type;
    private String payload;   

    /**
     * @param id database id of this RequestRecord
     * @param priority priority for use when arbitrating RequestRecords
     * @param type a string identifier of what type of request this is
     * @param payload the HttpRequest to serialize
     */
    public RequestRecord(int id, int priority, String type, HttpRequest payload) {
        // A null payload leaves the serialized payload null, and getPayload then returns null.
        this.id = id;
        this.priority = priority;
        this.type = type;
        if (payload != null) {
            this.payload = SerializationUtils.toString(payload);
        }
    }

    public RequestRecord(int id, int priority, String type, String payload) {
        this.id = id;
        this.priority = priority;
        this.type = type;
        this.payload = payload;
    }

    /**
     * The id keeps its default of 0 until setId is called, for example by putRecord.
     */
    public RequestRecord(int priority, String type, String payload) {
        this.priority = priority;
        this.type = type;
        this.payload = payload;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public HttpRequest getPayload() {
        if (payload == null) {
            return null;
        }
        // The stored string must be the SerializationUtils form of an HttpRequest, otherwise this
        // cast fails.
        return (HttpRequest) SerializationUtils.toObject(payload);
    }
    
    public String getSerializedPayload(){
        return payload;
    }

    public void setPayload(HttpRequest payload) {
        // A null argument leaves the existing payload in place instead of clearing it.
        if (payload != null) {
            this.payload = SerializationUtils.toString(payload);
        }
    }
}
