/*
 * Returns a SystemInformation whose getters read the os.name, os.arch, java.vm.name and
 * java.version system properties.
 */
package de.priritor.reconfigure.systeminformation;

import de.priritor.reconfigure.api.SystemInformation;
import de.priritor.reconfigure.api.SystemInformationProvider;

import javax.inject.Named;

/**
 * The operating system and JVM this runs on, from the system properties.
 */
@Named
public class SystemInformationProviderImpl implements SystemInformationProvider {

    @Override
    public SystemInformation getSystemInformation() {
        // The properties are read on each getter call rather than when this object is built, so
        // later changes to them show through, and System.getProperty returns null for one that is
        // unset.
        return new SystemInformation() {
            @Override
            public String getOsName() {
                return System.getProperty("os.name");
            }

            @Override
            public String getOsArchitecture() {
                return System.getProperty("os.arch");
            }

            @Override
            public String getJvmName() {
                return System.getProperty("java.vm.name");
            }

            @Override
            public String getJvmVersion() {
                return System.getProperty("java.version");
            }
        };
    }
}
