// Stand-in for the Atlassian host API: Crowd's loader of directory implementations (only passed through).
package com.atlassian.crowd.directory.loader;

/** Loads the implementation of a directory; the plug-in only hands it on. */
public interface DirectoryInstanceLoader {
}
