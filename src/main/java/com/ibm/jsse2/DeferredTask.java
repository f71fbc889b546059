package com.ibm.jsse2;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A piece of handshake work an engine's caller runs, as a delegated task.
 * The handshaker keeps its tasks in a map by label, in the order it made
 * them, and hands them out in that order.
 */
abstract class DeferredTask implements Runnable {

    // 0 pending, 1 done, 2 failed
    int status;
    IOException error;

    private boolean delegated;

    int getStatus() {
        return status;
    }

    /**
     * The first task not yet handed out, as long as every task before it is
     * finished; null otherwise.
     */
    static DeferredTask pending(Map tasks) {
        for (Iterator i = tasks.values().iterator(); i.hasNext();) {
            DeferredTask task = (DeferredTask) i.next();
            if (task.status == 0) {
                return task.delegated ? null : task;
            }
        }
        return null;
    }

    /** Hands out the pending task, if there is one. */
    static DeferredTask delegate(Map tasks) {
        DeferredTask task = pending(tasks);
        if (task != null) {
            task.delegated = true;
        }
        return task;
    }

    /** Whether a task that was handed out is still running. */
    static boolean running(Map tasks) {
        for (Iterator i = tasks.values().iterator(); i.hasNext();) {
            DeferredTask task = (DeferredTask) i.next();
            if (task.delegated && task.status == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the task of that label is done; true if there is none. A task
     * that failed throws its error.
     */
    static boolean isDone(Map tasks, String label) throws IOException {
        DeferredTask task = (DeferredTask) tasks.get(label);
        if (task == null) {
            return true;
        }
        if (task.status == 2) {
            throw task.error;
        }
        return task.status == 1;
    }
}
