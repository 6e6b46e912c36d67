/*
 * Supplies operating system and JVM details as one SystemInformation object.
 */
package de.priritor.reconfigure.api;

public interface SystemInformationProvider {

    SystemInformation getSystemInformation();
}
