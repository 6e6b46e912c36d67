package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;

/**
 * Jira and Bamboo: their public API tells nothing of the database or cluster, so only the JVM arguments are known.
 */
@JiraComponent
@BambooComponent
public class DefaultSystemInformationApplicationProvider implements SystemInformationApplicationProvider {

    @Override
    public SystemInformationApplication getSystemInformationApplication() {
        Map<String, String> info = Map.of("jvmInputArguments",
                String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        return new SystemInformationApplicationImpl(info, Collections.emptySet());
    }
}
