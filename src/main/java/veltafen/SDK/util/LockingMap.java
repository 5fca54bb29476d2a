/*
 * ConcurrentHashMap with putSafe, removeSafe and clearSafe, which run one at a time under a shared
 * private lock. Plain put, get and remove skip that lock and rely on the map's own concurrency. As
 * in ConcurrentHashMap, null keys or values throw NullPointerException.
 */
package veltafen.SDK.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockingMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = -6767251793260567207L;
    private final Lock lock = new ReentrantLock();

    public V putSafe(K key, V value) {
        lock.lock();
        try {
            return super.put(key, value);
        } finally {
            lock.unlock();
        }
    }

    public V removeSafe(Object key) {
        lock.lock();
        try {
            return super.remove(key);
        } finally {
            lock.unlock();
        }
    }

    public void clearSafe() {
        lock.lock();
        try {
            super.clear();
        } finally {
            lock.unlock();
        }
    }

}
