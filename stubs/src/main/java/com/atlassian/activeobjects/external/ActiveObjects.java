// Stand-in for the Atlassian host API: Active Objects' entry point, not the real one (standin.StandinActiveObjects).
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/** The plug-in's database: entity interfaces are tables, their getters and setters columns. */
public interface ActiveObjects {

    /** Runs the callback in one transaction (joined by nested calls), rolled back if it throws. */
    <T> T executeInTransaction(TransactionCallback<T> callback);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    /** Rows matching the SQL condition, e.g. {@code "CONN_UID = ? AND KEY = ?"}. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    /** The entity with the primary key, or null. */
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    /** Inserts a row with the columns given (names as the table has them, e.g. {@code "CONN_UID"}). */
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    void delete(RawEntity<?>... entities);

    /** Deletes the rows matching the SQL condition; the number deleted. */
    <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String criteria, Object... parameters);

    /** Rows matching the query's where condition. */
    <T extends RawEntity<K>, K> int count(Class<T> type, Query query);
}
