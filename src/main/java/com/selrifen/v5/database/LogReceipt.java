package com.selrifen.v5.database;

/**
 * A purchase whose confirmation did not reach the server, logged on the device once per
 * signature; nothing sends it again.
 */
public class LogReceipt {
    private final String data;
    private final String state;
    private final String target;
    private final String signature;
    private final String time;

    public LogReceipt(String data, String state, String target, String signature, String time) {
        this.data = data;
        this.state = state;
        this.target = target;
        this.signature = signature;
        this.time = time;
    }

    public String getData() {
        return data;
    }

    public String getState() {
        return state;
    }

    public String getTarget() {
        return target;
    }

    public String getSignature() {
        return signature;
    }

    public String getTime() {
        return time;
    }
}
