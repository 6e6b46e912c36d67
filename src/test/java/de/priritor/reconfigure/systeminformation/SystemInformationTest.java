package de.priritor.reconfigure.systeminformation;

import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;
import de.priritor.reconfigure.api.SystemInformationProvider;

import org.junit.jupiter.api.Test;

import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class SystemInformationTest {

    @Test
    void pluginSystemAndConfluenceInformationComeFromTheHost() throws Exception {
        Host host = Host.start("confluence", 0);
        try {
            PluginInformation plugin = host.getContext().getBean(PluginInformationProvider.class).getPluginInformation(null);
            assertEquals("com.priritor.atlasplugins.samlsso", plugin.getPluginKey());
            assertEquals("1.0.0-SNAPSHOT", plugin.getPluginVersion());
            assertEquals("Confluence", plugin.getHostApplication());
            assertEquals("NONE", plugin.getLicenseType());
            assertEquals(host.getBaseUrl(), plugin.getBaseUrl());

            assertEquals(System.getProperty("java.version"), host.getContext().getBean(SystemInformationProvider.class).getSystemInformation().getJvmVersion());

            SystemInformationApplication application = host.getContext().getBean(SystemInformationApplicationProvider.class).getSystemInformationApplication();
            assertNotNull(application.getDbName());
            assertNotNull(application.getAppServer());
            assertFalse(application.getClustering());
            assertNotNull(application.getUsesJavaAgent());
        } finally {
            host.stop();
        }
    }
}
