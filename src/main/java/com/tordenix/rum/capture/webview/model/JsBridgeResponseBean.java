/*
 * Holds a reply to the page in three fields that stay null until their setters are called.
 */
package com.tordenix.rum.capture.webview.model;

import java.util.HashMap;

/**
 * A reply to the page, written as JSON {"type":..,"callback_id":..,"data":..}.
 */
public class JsBridgeResponseBean {
    private String type;
    /**
     * The underscore keeps the field, its getter and its setter spelled like the callback_id key
     * of the reply.
     */
    private String callback_id;
    /**
     * Declared as HashMap, so setData accepts only a HashMap, not any Map.
     */
    private HashMap<String, Object> data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCallback_id() {
        return callback_id;
    }

    public void setCallback_id(String callback_id) {
        this.callback_id = callback_id;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }
}
