package com.tordenix.rum.capture.webview.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One batch posted by the page: the events and the view they belong to. Parsed from JSON, so
 * it keeps a no-arg constructor and setters.
 */
public class JsBridgeRequestDataBean {
    private ArrayList<Map<String, Object>> events = new ArrayList<>();
    private Map<String, String> view = new HashMap<>();

    public ArrayList<Map<String, Object>> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<Map<String, Object>> events) {
        this.events = events;
    }

    public Map<String, String> getView() {
        return view;
    }

    public void setView(Map<String, String> view) {
        this.view = view;
    }
}
