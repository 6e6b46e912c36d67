// Stand-in for the Atlassian host API: SAL TransactionCallback, not the real one.
package com.atlassian.sal.api.transaction;

/** Work done in a transaction. */
public interface TransactionCallback<T> {

    T doInTransaction();
}
