/*
 * Supplies the host's database, application server and cluster details as one
 * SystemInformationApplication.
 */
package de.priritor.reconfigure.api;

public interface SystemInformationApplicationProvider {

    SystemInformationApplication getSystemInformationApplication();
}
