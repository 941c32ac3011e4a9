/*
 * Captures a snapshot of every live thread's stack and serializes it. collectThreadBeans orders
 * the threads with the main thread first and the rest by descending name, drops the triggering
 * thread, and wraps each one in a ThreadBean. toThreadMaps converts the beans into maps with id,
 * name and stack text, stopping once their combined JSON size reaches the limit, and toJsonString
 * chains the two. Each step logs any Throwable and returns an empty array.
 */
package com.tordenix.rum.android.sdk.thread;

import android.os.Looper;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.core.model.thread.ThreadBean;
import json.JsonUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ThreadUtils {
    public static ThreadBean[] collectThreadBeans(final Thread triggeringThread) {
        try {
            final Thread mainThread = Looper.getMainLooper().getThread();

            // Main thread first, then the other threads by descending name
            Comparator<Thread> reverseComparator =
                    new Comparator<Thread>() {
                        @Override
                        public int compare(Thread a, Thread b) {
                            // Identical threads must compare as 0, or TreeMap lookups and removal
                            // of the triggering thread would not find them.
                            if (a == b) {
                                return 0;
                            }
                            // The main thread sorts before every other thread, so it is always the
                            // first entry when present.
                            if (a == mainThread) {
                                return -1;
                            }
                            if (b == mainThread) {
                                return 1;
                            }

                            // Descending order by name, for example "worker-2" comes before
                            // "worker-1" because bName.compareTo(aName) is positive when a is
                            // "worker-1".
                            final String aName = a.getName();
                            final String bName = b.getName();
                            // Threads that share a name are told apart by id, so none is dropped.
                            return bName.equals(aName) ? Long.compare(a.getId(), b.getId()) : bName.compareTo(aName);
                        }
                    };
            // The TreeMap treats keys that compare as 0 as duplicates, which is why the comparator
            // falls back to thread id for equal names.
            Map<Thread, StackTraceElement[]> allStackTraces = new TreeMap<>(reverseComparator);
            allStackTraces.putAll(Thread.getAllStackTraces());
            // Guarantees the main thread appears in the snapshot even when getAllStackTraces did
            // not return it.
            if (!allStackTraces.containsKey(mainThread)) {
                allStackTraces.put(mainThread, mainThread.getStackTrace());
            }
            // The thread that triggered the capture is excluded from the result.
            allStackTraces.remove(triggeringThread);

            // Array size is taken after the removal, and iteration follows the comparator order,
            // so result[0] is the main thread unless it was the triggering thread.
            ThreadBean[] result = new ThreadBean[allStackTraces.size()];
            Iterator<Thread> iterator = allStackTraces.keySet().iterator();
            int idx = 0;
            while (iterator.hasNext()) {
                Thread t = iterator.next();
                ThreadBean threadInfo = new ThreadBean(t);
                result[idx] = threadInfo;
                idx++;
            }

            return result;
        } catch (Throwable t) {
            Logger.error("ThreadUtils", t.getMessage(), t);
        }
        // Any failure while collecting yields an empty array, never null.
        return new ThreadBean[0];
    }

    public static Object[] toThreadMaps(ThreadBean[] threadBeans) {
        // Null input yields an empty array rather than an exception.
        if (threadBeans == null) {
            return new Object[0];
        }
        try {
            // The result keeps the input length; null beans and entries past the size limit leave
            // null slots at their indexes.
            Object[] result = new Object[threadBeans.length];
            int total = 0;
            for (int i = 0; i < threadBeans.length; i++) {
                ThreadBean threadBean = threadBeans[i];
                if (threadBean == null) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("call_stack.thread.id", threadBean.getThreadId());
                map.put("call_stack.thread.name", threadBean.getThreadName());
                map.put("call_stack.info", threadBean.getStackTraceString());
                // Sizes are summed as JSON string lengths; with entries of 400,000, 400,000 and
                // 300,000 characters the totals are 400,000, 800,000 and 1,100,000, so the third
                // reaches the 1,024,000 limit and it and all later entries stay null.
                total += JsonUtils.toJson(map).length();
                if (total >= 1024 * 1000) { // 1MB
                    Logger.error("ThreadUtils", "Content exceeds 1MB limit, skipping further entries.");
                    return result;
                }
                result[i] = map;
            }

            return result;
        } catch (Throwable t) {
            // A failure part way through discards any converted entries and returns an empty
            // array.
            Logger.error("ThreadUtils", t.getMessage(), t);
            return new Object[0];
        }
    }

    public static String threadNameOf(ThreadBean threadBean) {
        if (threadBean == null) {
            // A null bean maps to an empty name instead of throwing.
            return "";
        }
        return threadBean.getThreadName();
    }

    public static String toJsonString(ThreadBean[] threadBeans) {
        Object[] threadMaps = toThreadMaps(threadBeans);
        // Serializes the array from toThreadMaps, so null input or a conversion failure yields the
        // JSON of an empty array.
        return JsonUtils.toJson(threadMaps);
    }
}
