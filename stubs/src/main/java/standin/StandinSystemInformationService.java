// Stand-in for the Atlassian host API: Confluence's SystemInformationService of the stand-in host.
package standin;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.DatabaseInfo;
import com.atlassian.confluence.status.service.systeminfo.SystemInfo;

import java.lang.management.ManagementFactory;

import org.eclipse.jetty.util.Jetty;
import org.h2.engine.Constants;

/** Confluence's {@link SystemInformationService} of the stand-in host: in-memory H2, Jetty and this JVM. */
public class StandinSystemInformationService implements SystemInformationService {

    /** The database URL the service reports. */
    public static final String DATABASE_URL = "jdbc:h2:mem:confluence";

    @Override
    public DatabaseInfo getDatabaseInfo() {
        // The database details are fixed values here, whereas Confluence reports those of the
        // database it is connected to.
        return new DatabaseInfo("H2", Constants.VERSION, "org.h2.Driver", Constants.VERSION, DATABASE_URL);
    }

    @Override
    public SystemInfo getSystemProperties() {
        return new SystemInfo("Jetty " + Jetty.VERSION,
                String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
    }
}
