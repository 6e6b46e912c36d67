// Stand-in for the Atlassian host API: Crowd's directory administration.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.OperationFailedException;

import java.util.List;

import javax.annotation.Nullable;

/** Creates, reads, updates and removes directories. */
public interface CrowdDirectoryService {

    /** All directories, by position. */
    List<Directory> findAllDirectories();

    @Nullable
    Directory findDirectoryById(long directoryId);

    /** Adds the directory at the last position; its id is assigned. */
    Directory addDirectory(Directory directory) throws OperationFailedException;

    Directory updateDirectory(Directory directory) throws OperationFailedException;

    /** Removes the directory with its users and groups; false if there was none. */
    boolean removeDirectory(long directoryId) throws OperationFailedException;
}
