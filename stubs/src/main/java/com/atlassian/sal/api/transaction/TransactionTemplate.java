// Stand-in for the Atlassian host API: SAL TransactionTemplate, not the real one (standin.StandinActiveObjects).
package com.atlassian.sal.api.transaction;

/** Runs work in a host transaction. */
public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> action);
}
