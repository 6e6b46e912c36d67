package com.priritor.samlwrapper.api;

import java.util.Collection;

/**
 * The IDs of the SAML responses already taken, so that none is taken twice (replay protection).
 */
public interface ResponseIDStore {

    boolean contains(String id);

    void add(String id);

    Collection<String> getIds();

    /**
     * Forgets the IDs older than the age given.
     *
     * @return how many were removed, -1 on failure
     */
    int cleanup(long maxAgeInMilliseconds);
}
