/*
 * Accessors for the operating system name and architecture and for the JVM name and version.
 */
package de.priritor.reconfigure.api;

public interface SystemInformation {

    String getOsName();

    String getOsArchitecture();

    String getJvmName();

    String getJvmVersion();
}
