/*
 * Singleton that remembers ad workers and which worker holds each virtual ad-position tag. Both
 * the set and the tag map hold workers only weakly, so a worker that is otherwise unreachable
 * drops out of both without any unregister call.
 */
package com.xm.ark.adcore.core;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 登记加载超时后仍在加载的 AdWorker，按虚拟广告位标记
 */
public class WorkerRegistry {

    private static final WorkerRegistry INSTANCE = new WorkerRegistry();

    /**
     * A weak-keyed set wrapped for synchronized access, since a WeakHashMap by itself is not
     * thread-safe.
     */
    private final Set<AdWorker> registered = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final Map<String, WeakReference<AdWorker>> tags = new ConcurrentHashMap<>();

    public static WorkerRegistry getInstance() {
        return INSTANCE;
    }

    public void register(AdWorker worker) {
        registered.add(worker);
    }

    public boolean contains(AdWorker worker) {
        return registered.contains(worker);
    }

    /**
     * 给虚拟广告位打上当前实例的标记
     *
     * @return 该广告位已由另一个登记中且未销毁的实例标记时返回 true
     */
    public boolean tryAddTag(String tag, AdWorker worker) {
        // The caller is refused only while the tag's holder is alive, differs from the caller,
        // isn't destroyed and is still registered; otherwise the caller takes over the tag. E.g. A
        // tags "p1", then B asks for "p1": the answer is true while A is live and registered, but
        // false once A is destroyed, and B then holds "p1".
        WeakReference<AdWorker> reference = tags.get(tag);
        AdWorker holder = reference != null ? reference.get() : null;
        if (holder != null && holder != worker && !holder.isDestroyed() && contains(holder)) {
            return true;
        }
        tags.put(tag, new WeakReference<>(worker));
        return false;
    }
}
