/*
 * Keeps submitted captures in a list and a state flag that start and stop switch between
 * PROCESSING and IDLE, and notifies every registered listener on each switch. Both lists are
 * CopyOnWriteArrayList, so a listener can be added or removed while setState is looping, and that
 * loop works on a snapshot.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pipeline of a capture service: it holds the submitted captures and reports its state to
 * its listeners. start() makes it PROCESSING and stop() IDLE.
 */
public class BaseWebViewHandler implements ICapturePipeline<Object> {
    public final SdkContext sdkContext;
    public final OTelManager oTelManager;
    /**
     * remove on this list drops only the first element equal to the argument, so a capture
     * submitted twice needs two discards.
     */
    public final List<Object> captures = new CopyOnWriteArrayList<>();
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile PipelineState state = PipelineState.IDLE;

    public BaseWebViewHandler(SdkContext sdkContext, OTelManager oTelManager) {
        this.sdkContext = sdkContext;
        this.oTelManager = oTelManager;
    }

    @Override
    public void submit(Object capture) {
        captures.add(capture);
    }

    @Override
    public void discard(Object capture) {
        captures.remove(capture);
    }

    @Override
    public void start() {
        setState(PipelineState.PROCESSING);
    }

    @Override
    public void stop() {
        // Cleared before the state change, so listeners told of IDLE already find no captures.
        captures.clear();
        setState(PipelineState.IDLE);
    }

    @Override
    public void setState(PipelineState state) {
        // Listeners are called on the caller's thread, and they are notified even when the new
        // state equals the old one.
        this.state = state;
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public boolean isIdle() {
        return state == PipelineState.IDLE;
    }

    @Override
    public boolean isProcessing() {
        // Any state other than IDLE counts as processing, so isIdle and isProcessing always give
        // opposite answers.
        return state != PipelineState.IDLE;
    }

    @Override
    public void addStateListener(StateListener stateListener) {
        listeners.add(stateListener);
    }

    @Override
    public void removeStateListener(StateListener stateListener) {
        listeners.remove(stateListener);
    }
}
