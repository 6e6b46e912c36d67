// Stand-in for the Atlassian host API: atlassian-audit's AuditService of the stand-in host.
package standin;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The audit log of the stand-in host: the events in memory, in order, each also logged at INFO. */
public class StandinAuditService implements AuditService {

    private static final Logger LOG = LoggerFactory.getLogger(StandinAuditService.class);

    private final List<AuditEvent> events = new CopyOnWriteArrayList<>();

    @Override
    public void audit(@Nonnull AuditEvent event) {
        events.add(Objects.requireNonNull(event, "event"));
        LOG.info("Audit: {}", event);
    }

    /** The events audited so far, oldest first (a copy). */
    public List<AuditEvent> getEvents() {
        return List.copyOf(events);
    }
}
