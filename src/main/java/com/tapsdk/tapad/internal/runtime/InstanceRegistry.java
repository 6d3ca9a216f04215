/*
 * Keeps runtime instances indexed by id and by group, and routes events from any thread to each
 * instance's live listeners and plugin callback on the main thread. The registry lock guards the
 * instances and groups maps, and each instance's own lock guards its listener list. No method here
 * holds both locks at once: group and listener work copies ids or listeners under one lock, then
 * acts outside it. Removing an instance unlinks it from both maps, optionally closes its
 * listeners, then closes the instance, after which getOpenInstance and dispatchEvent treat the id
 * as absent.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class InstanceRegistry {
    /**
     * Guards instances and groups; it is held only briefly and never while calling into listeners
     * or instance methods.
     */
    public final Object lock = new Object();
    /**
     * Used to post event delivery to the main thread when dispatchEvent is called from another
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SparseArray<RuntimeInstance> instances = new SparseArray<>();
    /**
     * Maps a group id to the ids of its instances in insertion order; an entry is dropped once its
     * list empties, so an absent key means the group has no registered instances.
     */
    public final SparseArray<List<Integer>> groups = new SparseArray<>();
    public int nextId = 1;

    public final RuntimeInstance findInstance(int instanceId) {
        synchronized (lock) {
            return instances.get(instanceId);
        }
    }

    /** Adds the instance under its id and appends the id to its group's list. */
    public final void addInstance(RuntimeInstance instance) {
        synchronized (lock) {
            instances.put(instance.instanceId, instance);
            List<Integer> groupIds = groups.get(instance.groupId);
            if (groupIds == null) {
                groupIds = new ArrayList<>();
                groups.put(instance.groupId, groupIds);
            }
            // No duplicate check: adding an instance whose id is already present replaces it in
            // instances but appends the id to the group list a second time.
            groupIds.add(instance.instanceId);
        }
    }

    /**
     * Returns null both for unknown ids and for instances already closed, so callers need only one
     * null check.
     */
    public final RuntimeInstance getOpenInstance(int instanceId) {
        RuntimeInstance instance = findInstance(instanceId);
        return instance != null && instance.isOpen() ? instance : null;
    }

    public final ArrayList<RuntimeInstance> getGroupInstances(int groupId) {
        List<Integer> ids;
        synchronized (lock) {
            List<Integer> groupIds = groups.get(groupId);
            if (groupIds == null || groupIds.isEmpty()) {
                return new ArrayList<>();
            }
            // Copies the id list so each instance can be looked up after releasing the registry
            // lock, without holding it across each instance's own lock.
            ids = new ArrayList<>(groupIds);
        }

        ArrayList<RuntimeInstance> result = new ArrayList<>(ids.size());
        for (Integer instanceIdValue : ids) {
            if (instanceIdValue == null) {
                continue;
            }
            // Closed instances that are still listed are skipped; for example, ids [3, 5] where 5
            // is closed yield only instance 3.
            RuntimeInstance runtime = getOpenInstance(instanceIdValue);
            if (runtime != null) {
                result.add(runtime);
            }
        }
        return result;
    }

    /**
     * Unknown or closed instances are ignored without error. Listeners are held weakly, so the
     * caller must keep its own strong reference for events to keep arriving.
     */
    public final void addListener(int instanceId, EventSink listener) {
        RuntimeInstance runtime = getOpenInstance(instanceId);
        if (runtime != null) {
            synchronized (runtime.lock) {
                // Rechecked under the instance lock because the instance may have closed after
                // getOpenInstance returned.
                if (runtime.closed) {
                    return;
                }
                // Drop listeners that are gone or report isClosed() before adding the new one
                Iterator<WeakReference<EventSink>> iterator = runtime.listeners.iterator();
                while (iterator.hasNext()) {
                    EventSink existing = iterator.next().get();
                    if (existing == null || existing.isClosed()) {
                        iterator.remove();
                    }
                }
                // Adding the same listener twice stores two references, so it then receives each
                // event twice.
                runtime.listeners.add(new WeakReference<>(listener));
            }
        }
    }

    /**
     * Uses findInstance rather than getOpenInstance, so calling it on a closed instance is
     * harmless; close() has already emptied that list.
     */
    public final void removeListener(int instanceId, EventSink listener) {
        RuntimeInstance runtime = findInstance(instanceId);
        if (runtime != null) {
            synchronized (runtime.lock) {
                // Removes the given listener along with any collected references
                Iterator<WeakReference<EventSink>> iterator = runtime.listeners.iterator();
                while (iterator.hasNext()) {
                    EventSink existing = iterator.next().get();
                    // Matching is by identity, so every reference to this exact object is removed,
                    // but equal objects are not.
                    if (existing == null || existing == listener) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns true once the instance is open and delivery has run or been queued; a queued
     * delivery still rechecks closed, so listeners may end up receiving nothing.
     */
    public final boolean dispatchEvent(int instanceId, String eventName, String json) {
        RuntimeInstance instance = getOpenInstance(instanceId);
        if (instance == null) {
            return false;
        }
        Runnable dispatch = () -> deliverEvent(instance, eventName, json);
        // On the main thread delivery runs before this method returns; elsewhere it is posted, so
        // events dispatched through here always reach listeners on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            mainHandler.post(dispatch);
        }
        return true;
    }

    /**
     * Snapshots live listeners and the callback under the instance lock, pruning cleared or closed
     * ones, then calls them outside the lock so listener code can add or remove listeners without
     * changing the list mid-loop.
     */
    public static void deliverEvent(RuntimeInstance instance, String eventName, String json) {
        ArrayList<EventSink> delivery = new ArrayList<>();
        PluginCallback callback;
        synchronized (instance.lock) {
            if (instance.closed) {
                return;
            }
            callback = instance.callback;
            Iterator<WeakReference<EventSink>> iterator = instance.listeners.iterator();
            while (iterator.hasNext()) {
                EventSink listener = iterator.next().get();
                if (listener == null || listener.isClosed()) {
                    iterator.remove();
                } else {
                    delivery.add(listener);
                }
            }
        }

        // Listeners receive the event first, in registration order, and the plugin callback
        // receives it last.
        for (EventSink listener : delivery) {
            listener.send(eventName, json);
        }
        if (callback != null) {
            callback.onEvent(eventName, json);
        }
    }

    /**
     * Returns the removed instance, or null when the id was unknown. A found instance is always
     * closed before it is returned.
     */
    public final RuntimeInstance removeInstance(int instanceId, boolean notifyDestroy) {
        RuntimeInstance runtime;
        synchronized (lock) {
            runtime = instances.get(instanceId);
            if (runtime == null) {
                return null;
            }
            instances.remove(instanceId);
            List<Integer> groupIds = groups.get(runtime.groupId);
            if (groupIds != null) {
                // Walks backwards so removing by index does not shift entries not yet visited;
                // null entries are dropped as well.
                for (int index = groupIds.size() - 1; index >= 0; index--) {
                    Integer existing = groupIds.get(index);
                    // existing is unboxed here, so the comparison is by numeric value.
                    if (existing == null || existing == instanceId) {
                        groupIds.remove(index);
                    }
                }
                if (groupIds.isEmpty()) {
                    groups.remove(runtime.groupId);
                }
            }
        }
        // Listeners are closed before runtime.close(), because close() clears the listener list
        // and they could no longer be reached afterwards.
        if (notifyDestroy) {
            notifyDestroyed(runtime);
        }
        runtime.close();
        return runtime;
    }

    /**
     * Closes every live listener outside the lock, pruning cleared or already closed ones; it does
     * not close the instance itself.
     */
    public static void notifyDestroyed(RuntimeInstance runtime) {
        if (runtime == null) {
            return;
        }
        ArrayList<EventSink> listeners = new ArrayList<>();
        synchronized (runtime.lock) {
            Iterator<WeakReference<EventSink>> iterator = runtime.listeners.iterator();
            while (iterator.hasNext()) {
                EventSink listener = iterator.next().get();
                if (listener == null || listener.isClosed()) {
                    iterator.remove();
                } else {
                    listeners.add(listener);
                }
            }
        }
        for (EventSink listener : listeners) {
            listener.close();
        }
    }
}
