// Stand-in for the Atlassian host API: Bamboo's mail service of the stand-in host (an outbox in memory).
package standin;

import com.atlassian.bamboo.event.EmailEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.mail.Email;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listens for Bamboo's {@link EmailEvent}s and keeps their e-mails, in order; nothing is sent. */
public class StandinBambooMailService {

    private final List<Email> outbox = new CopyOnWriteArrayList<>();

    @EventListener
    public void onEmail(EmailEvent event) {
        outbox.add(event.getEmail());
    }

    /** The e-mails sent so far. */
    public List<Email> getOutbox() {
        return outbox;
    }
}
