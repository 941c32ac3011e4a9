/*
 * Public static entry point for a real-user-monitoring SDK: it checks its inputs, wires the shared
 * SdkContext, the OTelManager recorder, the CoreManager singleton and a RumMonitor together, and
 * then collects data until stop is called. start fills config in a fixed order, attaches the
 * recorder to CoreManager, restores earlier state from a private SharedPreferences file and only
 * then starts the monitor and sets started. The user and extra-info setters write to config and to
 * that same preferences file. Reporting calls only work while started is true; they forward to
 * CustomSetting or ViewManager, or build a resource event map for OTelManager.recordEvent.
 */
package com.tordenix.rum.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.core.CoreManager;
import com.tordenix.rum.android.sdk.remote.RemoteConfig;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.monitor.RumMonitor;
import com.tordenix.rum.android.sdk.util.AppInfo;
import com.tordenix.rum.android.sdk.util.ExceptionUtils;
import com.tordenix.rum.android.sdk.context.ContextHolder;
import com.tordenix.rum.android.sdk.utils.AppUtils;
import com.tordenix.rum.android.sdk.util.StringUtils;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.capture.custom.CustomSetting;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AlibabaCloudRum {
    public static final String TAG = "AlibabaCloudRum";
    /**
     * Set to true only as the last step of a successful start and cleared by stop; every reporting
     * method checks it through isSDKActive.
     */
    public static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Nothing in this class clears it once stop sets it, so after a stop every later start call
     * returns early with a warning and the SDK stays off for the rest of the process.
     */
    public static final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Shared state that the setters may write before or after start, and that start fills with the
     * endpoint, app id, context, versions and restored session data.
     */
    public static final SdkContext config = SdkContext.getInstance();
    /**
     * Initialised with config during start before CoreManager receives it; flutterReportResource
     * records through OTelManager's static recordEvent rather than through this instance.
     */
    public static final OTelManager eventRecorder = new OTelManager();

    /**
     * 获取设备标识
     *
     * @return 设备标识
     */
    public static String getDeviceId() {
        // Returns null until start has stored an application context, even when a custom id is
        // already set.
        if (config == null || config.getApplicationContext() == null) {
            return null;
        }

        // An id given through setDeviceId takes priority over the one derived from the device.
        if (config.getCustomDeviceId() != null) {
            return config.getCustomDeviceId();
        }

        return DeviceInfo.from(config.getApplicationContext()).getDevice().getDeviceId();
    }

    /**
     * 设置设备标识
     */
    public static void setDeviceId(String deviceId) {
        if (config != null) {
            config.setCustomDeviceId(deviceId);
        }
    }

    /**
     * 用于设置 RUM 的基本信息。
     */
    public static void start(String endpoint, String appId) {
        // Uses the context held by ContextHolder. If that is null, the overload logs a warning and
        // does not start.
        start(ContextHolder.getContext(), endpoint, appId);
    }

    /**
     * 停止 RUM 采集。
     */
    public static void stop() {
        if (started.get()) {
            if (stopped.get()) {
                Logger.warning(TAG, "rum sdk has been stopped");
                return;
            }

            RumMonitor.instance.stop();

            // Clearing started makes every reporting method reject calls, and setting stopped
            // makes start refuse to run again.
            started.set(false);
            stopped.set(true);
        } else {
            Logger.warning(TAG, "rum sdk not started");
        }
    }


    public static void setAppVersion(String appVersion) {
        config.setAppVersion(appVersion);
    }


    public static void setAppChannel(String channel) {
        config.setAppChannel(channel);
    }

    public static void setAppFramework(String framework) {
        config.setAppFramework(framework);
    }

    public static void setDebuggable(boolean debuggable) {
        // true selects verbose logging and false the info level; nothing else is changed.
        config.setLogLevel(debuggable ? LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE :
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO);
    }

    public static void setUserName(String userName) {
        Context context = getContext();
        if (context == null) return;

        config.setUserName(userName);
        // Stores the name under "user.name" in a private file named from the current app id plus
        // "_rum", the file start reads back as the last user name. The value written is read back
        // from config after the setter rather than taken from the argument.
        SharedPreferences sp = context.getSharedPreferences(config.getAppId() + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("user.name", config.getUserName());
            editor.apply();
        }
    }

    /**
     * 设置用户的标记
     *
     * @param extraInfo 具体的标记
     */
    public static void setUserExtraInfo(Map<String, Object> extraInfo) {
        Context context = getContext();
        if (context == null) return;

        // Replaces the whole tag set in config, then stores config's JSON form of it under
        // "user.tags", overwriting any tags saved earlier.
        config.setUserExtraInfo(extraInfo);
        SharedPreferences sp = context.getSharedPreferences(config.getAppId() + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("user.tags", config.getUserTagsJson());
            editor.apply();
        }
    }

    /**
     * 添加用户的标记
     *
     * @param extraInfo 具体的标记
     */
    public static void addUserExtraInfo(Map<String, Object> extraInfo) {
        Context context = getContext();
        if (context == null) return;

        // Merges into the tags config already holds, then writes the whole merged JSON, so the
        // stored "user.tags" always matches config's combined set rather than just this call's
        // map.
        config.addUserExtraInfo(extraInfo);
        SharedPreferences sp = context.getSharedPreferences(config.getAppId() + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("user.tags", config.getUserTagsJson());
            editor.apply();
        }
    }

    public static void setEnvironment(String environment) {
        config.setEnvironment(environment);
    }

    public static void setWorkspace(String workspace) {
        config.setWorkspace(workspace);
    }

    public static void setExtraInfo(Map<String, Object> extraInfo) {
        Context context = getContext();
        if (context == null) return;

        // Stored under "properties", which start passes back to config through setProperties.
        config.setExtraInfo(extraInfo);
        SharedPreferences sp = context.getSharedPreferences(config.getAppId() + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("properties", config.getExtraInfoJson());
            editor.apply();
        }
    }

    /**
     * 添加额外的信息
     *
     * @param extraInfo 具体的标记
     */
    public static void addExtraInfo(Map<String, Object> extraInfo) {
        Context context = getContext();
        if (context == null) return;

        // Merges first, then saves the full merged JSON under "properties", replacing the earlier
        // saved value.
        config.addExtraInfo(extraInfo);
        SharedPreferences sp = context.getSharedPreferences(config.getAppId() + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("properties", config.getExtraInfoJson());
            editor.apply();
        }
    }

    /**
     * Before start() stores the application context, this falls back to the context from
     * ContextHolder. When this returns null, the user and extra-info setters change nothing.
     */
    private static Context getContext() {
        if (config.getApplicationContext() == null) {
            return ContextHolder.getContext();
        } else {
            return config.getApplicationContext();
        }
    }

    /**
     * 主动采集自定义异常
     *
     * @param exception 异常信息
     */
    public static void setCustomException(Throwable exception) {
        // Like every reporting method, this does nothing but log an error while started is false,
        // which includes any time after stop.
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<setCustomException> SDK is not started or has been stopped");
            return;
        }

        CustomSetting.setCustomException(ExceptionUtils.getName(exception), ExceptionUtils.getName(exception), ExceptionUtils.getStackTraceString(exception));
    }

    /**
     * 获取网络请求的跟踪配置
     *
     * @return 配置信息
     */
    public static Map<String, Object> getNetworkTraceConfig() {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<getNetworkTraceConfig> SDK is not started or has been stopped");
            return Collections.emptyMap();
        }

        CoreManager sdkManager;
        // The singleton is read while holding the CoreManager.class lock, the same way start reads
        // it. When the SDK is inactive the result is an empty map that cannot be modified.
        synchronized (CoreManager.class) {
            sdkManager = CoreManager.SingletonHolder.INSTANCE;
        }
        return sdkManager.getTraceConfig();
    }

    /**
     * 主动采集自定义事件
     *
     * @param eventId   事件id
     * @param eventName 事件名称
     * @param eventType 事件类型
     * @param value     事件值
     * @param extraInfo 事件额外信息
     */
    public static void setCustomEvent(String eventId, String eventName, String eventType, String value, Map<String, Object> extraInfo) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<setCustomEvent> SDK is not started or has been stopped");
            return;
        }

        CustomSetting.setCustomEvent(eventId, eventName, eventType, value, extraInfo);
    }

    /**
     * 自定义日志
     *
     * @param logType  日志类型
     * @param content  日志内容
     * @param message  日志信息
     * @param metadata 其他数据
     * @param labels   标签列表
     */
    public static void setCustomLog(String logType, String content, String message, String metadata, Map<String, Object> labels) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<setCustomLog> SDK is not started or has been stopped");
            return;
        }

        CustomSetting.setCustomLog(logType, content, message, metadata, labels);
    }

    /**
     * 用于设置 RUM 的基本信息。
     */
    public static void start(Context context, String endpoint, String appId) {
        Logger.verbose(TAG, "AlibabaCloudRum start");

        if (started.get()) {
            Logger.warning(TAG, "rum has been initialized!");
            return;
        }
        if (stopped.get()) {
            Logger.warning(TAG, "rum has been stopped!");
            return;
        }

        if (context == null) {
            Logger.warning(TAG, "context must not be null!");
            return;
        }

        // Keeps only the application context, so the stored context is not tied to an Activity
        // that may be passed in.
        context = context.getApplicationContext();

        // Any process other than the main one returns here, before config is touched.
        if (!AppUtils.isMainProcess()) {
            Logger.warning(TAG, "rum should be initialized only in the main process!");
            return;
        }

        if (TextUtils.isEmpty(endpoint)) {
            Logger.warning(TAG, "endpoint must not be null or empty!");
            return;
        }

        // See isValidAppId: "my-app" passes, while "my/app" or an empty string ends start with a
        // warning.
        if (!isValidAppId(appId)) {
            Logger.warning(TAG, "appId must not be null or empty or invalid!");
            return;
        }

        config.setEndpoint(endpoint);

        // The endpoint is read back from config after it is set, so start stops here if the stored
        // value is empty, even when the argument was not.
        if (TextUtils.isEmpty(config.getEndpoint())) {
            Logger.warning(TAG, "endpoint must not be invalid!");
            return;
        }

        // From here on config is changed before started is set; any early return below leaves
        // started false, so a later start call runs the whole sequence again.
        config.setAppId(appId);
        config.setApplicationContext(context);
        config.setVersionName(AppUtils.getAppVersion(context));
        config.setVersionCode(AppInfo.getVersionCode(context));

        // The recorder must be initialised before attach, because CoreManager receives it together
        // with config.
        eventRecorder.init(config);

        CoreManager sdkManager;
        synchronized (CoreManager.class) {
            sdkManager = CoreManager.SingletonHolder.INSTANCE;
        }

        sdkManager.attach(config, eventRecorder);

        RemoteConfig remoteConfig = sdkManager.getRemoteConfig();

        // The remote config is taken from the manager after attach; if it is null, start ends
        // without a monitor and started stays false.
        if (remoteConfig == null) {
            Logger.warning(TAG, "config must not be null!");
            return;
        }

        config.setRemoteConfig(remoteConfig);
        config.setRemoteSettings(remoteConfig.getSettings());

        // Restores what the setters and earlier runs saved in the same app-id-based file; a
        // missing key gives null for that field.
        SharedPreferences sp = context.getSharedPreferences(config.getAppId() + "_rum", Context.MODE_PRIVATE);

        if (sp != null) {
            config.setViewId(sp.getString("view.id", null));
            config.setViewName(sp.getString("view.name", null));
            config.setSessionId(sp.getString("session.id", null));
            config.setUserId(sp.getString("user.id", null));
            config.setLastUserName(sp.getString("user.name", null));
            config.setUserTags(sp.getString("user.tags", null));
            config.setNetIp(sp.getString("net.ip", null));
            config.setNetModel(sp.getString("net.model", null));
            config.setProperties(sp.getString("properties", null));
        }

        Logger.debug(TAG, "lastSession :%s, lastViewId : %s, lastViewName : %s, lastUserId : %s, lastUserName : %s, lastUserTags : %s"
                , config.getSessionId(), config.getViewId(), config.getViewName(), config.getUserId()
                , config.getLastUserName(), config.getUserTags());

        // The monitor is registered as the manager's listener before it starts, and started
        // becomes true only after monitor.start returns.
        RumMonitor monitor = new RumMonitor(config, eventRecorder);

        sdkManager.setListener(monitor);

        monitor.start();

        started.set(true);

        Logger.info(TAG, "rum init success");
    }

    /**
     * 定义页面隶属关系
     * param viewName 应用名
     * param viewId 页面id
     * param isDismiss 是否结束当前页面
     * param pageUri 页面uri
     * param referer 来源
     */
    public static void flutterReportView(String viewName, int viewId, boolean isDismiss, String pageUri, String referer) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<flutterReportView> SDK is not started or has been stopped");
            return;
        }

        // handleView receives the negation of isDismiss, so a page being shown (isDismiss false)
        // is passed as true.
        ViewManager.SingletonHolder.INSTANCE.handleView(viewName, viewId, !isDismiss, pageUri, referer);
    }

    /**
     * 上报异常
     * param exceptionType 异常类型
     * param exceptionMessage 异常消息
     * param exceptionStack 异常堆栈
     */
    public static void flutterReportException(String exceptionType, String exceptionMessage, String exceptionStack) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<flutterReportException> SDK is not started or has been stopped");
            return;
        }

        CustomSetting.reportFlutterException(exceptionType, exceptionMessage, exceptionStack);
    }

    /**
     * 记录网络请求信息
     * param url 请求地址
     * param method 请求方法
     * param connectTime 连接耗时
     * param callbackTime 响应耗时
     * param responseCode 响应码。
     * param responseDataSize 响应内容大小。
     * param errorCode 错误码。
     * param errorMessage 错误信息。
     * param requestHeaders 请求头。
     * param responseHeaders 响应头。
     */
    public static void flutterReportResource(String url, String method, int connectTime, int callbackTime, String responseCode,
                                             long responseDataSize, String errorCode, String errorMessage, Map<String, Object> requestHeaders,
                                             Map<String, Object> responseHeaders) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<flutterReportResource> SDK is not started or has been stopped");
            return;
        }
        Logger.verbose(TAG, "<flutterReportResource> start");

        // An empty url ends the call here, after the active check, with a warning and no event.
        if (TextUtils.isEmpty(url)) {
            Logger.warning(TAG, "<flutterReportResource> url is null or empty");
            return;
        }

        Logger.verbose("AlibabaCloudRUM", "<flutterReportResource> url: %s, method: %s, connectTime: %d, responseTime: %d, type: %s, responseDataSize: %d, errorCode: %s, errorMessage: %s, requestHeaders: %s, responseHeaders: %s",
                url, method, connectTime, callbackTime, responseCode, responseDataSize, errorCode, errorMessage, requestHeaders, responseHeaders);

        HashMap<String, Object> event = new HashMap<>();

        // Missing URI parts become empty strings, so every resource field is present; the path
        // also serves as the event name passed to recordEvent.
        Uri uri = Uri.parse(url);
        String scheme = TextUtils.isEmpty(uri.getScheme()) ? "" : uri.getScheme();
        String name = TextUtils.isEmpty(uri.getPath()) ? "" : uri.getPath();
        String host = TextUtils.isEmpty(uri.getHost()) ? "" : uri.getHost();
        String fragment = TextUtils.isEmpty(uri.getFragment()) ? "" : uri.getFragment();
        String query = TextUtils.isEmpty(uri.getQuery()) ? "" : uri.getQuery();

        event.put("timestamp", TimeUtils.currentTimestamp());
        event.put("event_type", "resource");
        event.put("resource.url", url);
        event.put("resource.fragment", fragment);
        event.put("resource.name", name);
        event.put("resource.query", query);
        event.put("resource.provider_domain", host);
        event.put("resource.scheme", scheme);
        // An empty method is reported as "GET".
        event.put("resource.method", TextUtils.isEmpty(method) ? "GET" : method);
        event.put("resource.type", "api");
        // Success is 0 when StringUtils.parseInt(errorCode, -1) returns -1 and 1 for any other
        // result, so a code that parses to -1 also counts as failed.
        event.put("resource.success", StringUtils.parseInt(errorCode, -1) == -1 ? 0 : 1);
        // Negative sizes and times are clamped to zero, and all of these values are stored as
        // strings.
        event.put("resource.size", String.valueOf(Math.max(responseDataSize, 0)));
        event.put("resource.conntect_duration", String.valueOf(Math.max(connectTime, 0)));
        event.put("resource.first_byte.duration", String.valueOf(Math.max(callbackTime, 0)));
        // The duration is the sum of the clamped times: connectTime 30 with callbackTime -5 gives
        // "30".
        event.put("resource.duration", String.valueOf(Math.max(connectTime, 0) + Math.max(callbackTime, 0)));
        event.put("resource.message", TextUtils.isEmpty(errorMessage) ? "" : errorMessage);
        // The status code field holds errorCode as given, or an empty string when there is none.
        event.put("resource.status_code", TextUtils.isEmpty(errorCode) ? "" : errorCode);

        // Trace fields are added only when the headers include at least one of traceparent,
        // tracestate or sw8; keys must match exactly, including case.
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            Logger.verbose(TAG, "<flutterReportResource> process trace header start");
            // 仅保留trace相关的请求头
            Map<String, Object> requestHeaderConfig = new HashMap<>();
            for (Map.Entry<String, Object> entry : requestHeaders.entrySet()) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                if ("traceparent".equals(key) || "tracestate".equals(key) || "sw8".equals(key)) {
                    requestHeaderConfig.put(key, entry.getValue());
                }
            }

            if (!requestHeaderConfig.isEmpty()) {
                // traceparent is preferred and sw8 is used only when traceparent is absent or
                // empty; with tracestate alone the trace id is "". Values for these keys are cast
                // to String, so a value of any other type throws ClassCastException.
                String trace = (String) requestHeaderConfig.get("traceparent");
                if (TextUtils.isEmpty(trace)) {
                    trace = (String) requestHeaderConfig.get("sw8");
                }

                String traceId = "";
                if (!TextUtils.isEmpty(trace)) {
                    // The trace id is the second dash-separated field: a traceparent of
                    // "00-T-P-01" gives "T". A value without any dash is used whole.
                    String[] parts = trace.split("-");
                    if (parts.length >= 2) {
                        traceId = parts[1];
                        // The field is Base64-decoded only when the trace string came from the sw8
                        // header.
                        if (trace.equals(requestHeaderConfig.get("sw8"))) {
                            traceId = new String(Base64.decode(traceId, Base64.NO_WRAP));
                        }
                    } else {
                        traceId = trace;
                    }
                }

                event.put("resource.trace_id", traceId);
                // Only the kept trace headers are serialized; the response trace header is always
                // the fixed string "{}".
                JSONObject jsonObject = new JSONObject(requestHeaderConfig);
                event.put("resource.request.trace.header", jsonObject.toString());
                event.put("resource.response.trace.header", "{}");
            }
            Logger.verbose(TAG, "<flutterReportResource> process trace header end");
        }

        OTelManager.recordEvent(name, event);

        Logger.verbose(TAG, "<flutterReportResource> end");
    }

    /**
     * 主动采集自定义异常
     * param exceptionType 异常类型
     * param exceptionMessage 异常消息
     * param exceptionStack 异常堆栈
     */
    public static void flutterReportCustomException(String exceptionType, String exceptionMessage, String exceptionStack) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<flutterReportCustomException> SDK is not started or has been stopped");
            return;
        }

        // Delegates to the three-string overload, which checks whether the SDK is active a second
        // time.
        setCustomException(exceptionType, exceptionMessage, exceptionStack);
    }

    /**
     * 主动采集自定义异常
     * param exceptionId 异常id
     * param exceptionType 异常类型
     * param exceptionStack 异常堆栈
     */
    public static void setCustomException(String exceptionId, String exceptionType, String exceptionStack) {
        if (!isSDKActive()) {
            Logger.error("AlibabaCloudRUM", "<setCustomException> SDK is not started or has been stopped");
            return;
        }

        CustomSetting.setCustomException(exceptionId, exceptionType, exceptionStack);
    }

    private static boolean isSDKActive() {
        // Only started is consulted; stopped is not needed here because stop clears started.
        return started.get();
    }

    private static boolean isValidAppId(String appId) {
        // Rejects null, empty and any id containing a backslash, slash, colon, asterisk, question
        // mark, double quote, angle bracket or vertical bar.
        if (appId == null || appId.isEmpty()) {
            return false;
        }

        Pattern pattern = Pattern.compile("[\\\\/:\\*?\"<>|]");
        Matcher matcher = pattern.matcher(appId);
        return !matcher.find();
    }

    public boolean testIsValidAppId(String appId) {
        // Instance wrapper that exposes the private check; it uses no instance state.
        return isValidAppId(appId);
    }
}
