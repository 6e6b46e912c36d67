/*
 * Keeps each value with the time it was put and hides it once it is older than maxAgeMillis. A put
 * sweeps out all expired entries, and a get drops an expired entry when it finds one. remove goes
 * through get, so an expired value also comes back as null. ConcurrentHashMap lets threads share
 * the map without locks.
 */
package com.priritor.atlasplugins.samlsso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** A map whose entries are forgotten {@code maxAgeMillis} after they were put (default five minutes). */
public class AgingMap<K, V> {

    private static final long DEFAULT_MAX_AGE_MILLIS = 5 * 60 * 1000L;
    private final long maxAgeMillis;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    private static final class Entry<V> {
        final V value;
        final long created = System.currentTimeMillis();

        Entry(V value) {
            this.value = value;
        }
    }

    public AgingMap() {
        this(DEFAULT_MAX_AGE_MILLIS);
    }

    public AgingMap(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    public void put(K key, V value) {
        long oldest = System.currentTimeMillis() - maxAgeMillis;
        // Sweeps on every put, so the map holds only entries younger than maxAgeMillis plus those
        // not yet swept; with the default 300000 ms, an entry made at t=0 is removed by a put at
        // t=300001.
        entries.values().removeIf(entry -> entry.created < oldest);
        entries.put(key, new Entry<>(value));
    }

    /** The value if it is not too old, else null. */
    @Nullable
    public V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.created < System.currentTimeMillis() - maxAgeMillis) {
            // The two-argument remove drops the key only while it still maps to this entry, so a
            // fresh value put meanwhile under the same key stays.
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    @Nullable
    public V remove(K key) {
        // get is called first so that an expired value is returned as null; the key is then
        // removed whatever its age.
        V value = get(key);
        entries.remove(key);
        return value;
    }
}
