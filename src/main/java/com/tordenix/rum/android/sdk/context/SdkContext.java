/*
 * Holds the SDK's shared settings and identity values in a single instance of volatile fields,
 * which any thread reads and writes through plain getters and setters. The two info maps, user
 * tags and properties, are never changed in place. Their setters and add methods store a fresh
 * HashMap, and their JSON setters parse restored text back into a map. CoreManager writes the
 * fetched remote config and its settings here, and RumMonitor reads remoteConfig and the session
 * id when it starts.
 */
package com.tordenix.rum.android.sdk.context;

import android.content.Context;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.remote.RemoteConfig;
import com.tordenix.rum.android.sdk.utils.AppUtils;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.util.HashMap;
import java.util.Map;

import json.JsonUtils;

/**
 * The one holder of every value the app and the SDK set: the start arguments, the app metadata,
 * the user and extra info, the state restored from the "<appId>_rum" preferences and the remote
 * config.
 */
public class SdkContext {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final SdkContext INSTANCE = new SdkContext();

    /**
     * Public and also written by setRemoteConfig, so readers may take it directly.
     */
    public volatile RemoteConfig remoteConfig;
    private volatile Context applicationContext;
    private volatile String endpoint;
    private volatile String appId;
    private volatile String appVersion;
    private volatile String versionName;
    private volatile long versionCode;
    private volatile String appChannel;
    private volatile String appFramework;
    private volatile String environment;
    private volatile String workspace;
    private volatile String deviceId;
    private volatile String userName;
    private volatile String lastUserName;
    private volatile String userId;
    private volatile String sessionId;
    private volatile String viewId;
    private volatile String viewName;
    private volatile String netIp;
    private volatile String netModel;
    private volatile Map<String, Object> userTags;
    private volatile Map<String, Object> properties;
    private volatile Map<String, Object> remoteSettings;

    public static SdkContext getInstance() {
        return INSTANCE;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * getApplicationContext, getContext and getApplication all return the same field.
     */
    public Context getContext() {
        return applicationContext;
    }

    public Context getApplication() {
        return applicationContext;
    }

    public void setApplicationContext(Context context) {
        this.applicationContext = context;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAppId() {
        return appId;
    }

    public String getPreferencesPrefix() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The version the app set, else the package's version name. */
    public String getAppVersion() {
        return appVersion != null ? appVersion : versionName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public void setAppFramework(String appFramework) {
        this.appFramework = appFramework;
    }

    /** The framework the app set, else "android". */
    public String getAppType() {
        return appFramework != null ? appFramework : "android";
    }

    public String getEnv() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getAppName() {
        // Returns null until setApplicationContext has been called.
        return applicationContext == null ? null : AppUtils.getAppName(applicationContext);
    }

    public String getPackageName() {
        return applicationContext == null ? null : applicationContext.getPackageName();
    }

    /**
     * The custom id and the device id share one field, so setDeviceId and setCustomDeviceId
     * overwrite each other.
     */
    public String getCustomDeviceId() {
        return deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setCustomDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLogLevel(LoggerLevelEnum level) {
        // The level is not stored here; it goes straight to the global Logger.
        Logger.setLevel(level);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLastUserName() {
        return lastUserName;
    }

    public void setLastUserName(String lastUserName) {
        this.lastUserName = lastUserName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserExtraInfo(Map<String, Object> extraInfo) {
        // Copies the map, so later changes to the caller's map do not show here; null clears the
        // tags.
        this.userTags = extraInfo == null ? null : new HashMap<>(extraInfo);
    }

    public void addUserExtraInfo(Map<String, Object> extraInfo) {
        // Keys in extraInfo replace existing ones: {a:1,b:2} plus {b:3} gives {a:1,b:3}. Null
        // extra keeps the current entries, or leaves an empty map if none were set.
        this.userTags = merged(userTags, extraInfo);
    }

    public String getUserTagsJson() {
        // Hands userTags to JsonUtils.toJson even when it is null, whereas getUserTags returns
        // null itself.
        return JsonUtils.toJson(userTags);
    }

    /** The user tags as JSON text, or null when none are set. */
    public String getUserTags() {
        return userTags == null ? null : JsonUtils.toJson(userTags);
    }

    @SuppressWarnings("unchecked")
    public void setUserTags(String json) {
        // Parses JSON text such as the output of getUserTags back into a map; the cast to a typed
        // map is unchecked.
        this.userTags = json == null ? null : JsonUtils.parseObject(json, Map.class);
    }

    public void setExtraInfo(Map<String, Object> extraInfo) {
        this.properties = extraInfo == null ? null : new HashMap<>(extraInfo);
    }

    public void addExtraInfo(Map<String, Object> extraInfo) {
        this.properties = merged(properties, extraInfo);
    }

    private static Map<String, Object> merged(Map<String, Object> current, Map<String, Object> extra) {
        // Always a new map, so a map already returned by getProperties is never changed by a later
        // merge.
        Map<String, Object> merged = current == null ? new HashMap<>() : new HashMap<>(current);
        if (extra != null) {
            merged.putAll(extra);
        }
        return merged;
    }

    public String getExtraInfoJson() {
        return JsonUtils.toJson(properties);
    }

    public Map<String, Object> getProperties() {
        // Returns the stored map itself, not a copy.
        return properties;
    }

    @SuppressWarnings("unchecked")
    public void setProperties(String json) {
        this.properties = json == null ? null : JsonUtils.parseObject(json, Map.class);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** A session id that is never used as is: a restored one equal to it is replaced. */
    public String getReservedSessionId() {
        return AppUtils.getEmptyUuid();
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public void setNetIp(String netIp) {
        this.netIp = netIp;
    }

    public void setNetModel(String netModel) {
        this.netModel = netModel;
    }

    public void setRemoteConfig(RemoteConfig remoteConfig) {
        // CoreManager.onResult calls this and setRemoteSettings each time a fetched config parses.
        this.remoteConfig = remoteConfig;
    }

    public void setRemoteSettings(Map<String, Object> remoteSettings) {
        this.remoteSettings = remoteSettings;
    }
}
