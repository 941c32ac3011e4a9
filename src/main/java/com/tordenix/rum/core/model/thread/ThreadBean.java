/*
 * Snapshots a thread's name, id and stack frames, extending Throwable only to store the frames,
 * and renders them as text.
 */
package com.tordenix.rum.core.model.thread;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThreadBean extends Throwable {
    private final String threadName;
    private final Long threadId;

    public ThreadBean(Thread thread) {
        this.threadName = thread.getName();
        this.threadId = thread.getId();
        // These frames replace the trace Throwable filled in at construction, so they show the
        // given thread at this moment rather than the caller.
        setStackTrace(thread.getStackTrace());
    }

    public ThreadBean(String threadName, Long threadId, StackTraceElement[] stackTraceElements) {
        this.threadName = threadName;
        this.threadId = threadId;
        setStackTrace(stackTraceElements);
    }

    /**
     * Writes one "at " line per frame, so an empty trace yields an empty string.
     */
    public String getStackTraceString() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        for (StackTraceElement stackTraceElement : getStackTrace()) {
            printWriter.println("at " + stackTraceElement);
        }
        return stringWriter.toString();
    }


    public Long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }
}
