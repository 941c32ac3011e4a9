/*
 * Declares a start/stop component that takes captures of type T via submit or discard and holds an
 * IDLE or PROCESSING state passed to registered StateListener callbacks.
 */
package com.tordenix.rum.core.capture;

import com.tordenix.rum.android.sdk.component.Component;

public interface ICapturePipeline<T> extends Component {

    public enum PipelineState {
        IDLE,
        PROCESSING
    }

    interface StateListener {
        void onStateChanged(PipelineState state);
    }

    void submit(T capture);

    void discard(T capture);

    void start();

    void stop();

    void setState(PipelineState state);

    boolean isIdle();

    boolean isProcessing();

    void addStateListener(StateListener stateListener);

    void removeStateListener(StateListener stateListener);
}
