/*
 * Caches JSON Web Keys fetched from another JwkProvider in an access-ordered LinkedHashMap, with
 * all access synchronized on the map. A miss or an expired entry fetches the key again and
 * replaces the entry.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link JwkProvider} that keeps the keys it got from another one: at most {@code size} keys (the least recently
 * used goes first), each for {@code expiresIn} after it was fetched.
 */
public class CaffeineCachedJwkProvider implements JwkProvider {

    private static final Logger logger = LoggerFactory.getLogger(CaffeineCachedJwkProvider.class);

    private final JwkProvider provider;
    private final long expiresInNanos;
    private final Map<String, Entry> cache;

    public CaffeineCachedJwkProvider(@Nonnull JwkProvider provider, long size, long expiresIn, @Nonnull TimeUnit unit) {
        this.provider = provider;
        this.expiresInNanos = unit.toNanos(expiresIn);
        // A size below 1 is raised to 1; eviction drops the least recently read key, so with room
        // for 2, reading a, b, a and then fetching c removes b.
        long maxSize = Math.max(1, size);
        this.cache = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                return size() > maxSize;
            }
        };
    }

    @Override
    public Jwk get(String kid) throws JwkException {
        long now = System.nanoTime();
        synchronized (cache) {
            Entry entry = cache.get(kid);
            // Age is the difference of two nanoTime values; with expiresIn of 10 minutes, a key
            // fetched 11 minutes ago is fetched again.
            if (entry != null && now - entry.fetched < expiresInNanos) {
                return entry.jwk;
            }
        }
        // The fetch runs outside the lock, so lookups of other keys are not held up; if it throws,
        // the old entry stays as it was.
        logger.debug("Fetching key {}", kid);
        Jwk jwk = provider.get(kid);
        synchronized (cache) {
            // The entry is stamped with the time read before the fetch, so its lifetime counts
            // from the start of this call.
            cache.put(kid, new Entry(jwk, now));
        }
        return jwk;
    }

    private static final class Entry {
        private final Jwk jwk;
        private final long fetched;

        private Entry(Jwk jwk, long fetched) {
            this.jwk = jwk;
            this.fetched = fetched;
        }
    }
}
