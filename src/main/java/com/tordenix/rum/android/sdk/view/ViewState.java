package com.tordenix.rum.android.sdk.view;

/**
 * The id and name of the view open now, which every event carries.
 */
public final class ViewState {
    public static volatile String viewId;
    public static volatile String viewName;

    private ViewState() {
    }
}
