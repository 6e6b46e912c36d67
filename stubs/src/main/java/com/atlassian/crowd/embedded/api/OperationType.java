// Stand-in for the Atlassian host API: Crowd's operations a directory may allow.
package com.atlassian.crowd.embedded.api;

/** A change a directory may allow; a read-only directory allows none. */
public enum OperationType {
    CREATE_USER, CREATE_GROUP, UPDATE_USER, UPDATE_GROUP, DELETE_USER, DELETE_GROUP, UPDATE_USER_ATTRIBUTE,
    UPDATE_GROUP_ATTRIBUTE
}
