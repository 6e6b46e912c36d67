// Stand-in for the Atlassian host API: SAL ApplicationProperties of the stand-in host.
package standin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

/**
 * SAL {@link ApplicationProperties} of the stand-in host: the base URL {@code http://localhost:<port>},
 * the product's display name and a fixed version.
 */
public class StandinApplicationProperties implements ApplicationProperties {

    private final String baseUrl;
    private final String displayName;
    private final String version;

    public StandinApplicationProperties(String product, String baseUrl) {
        this.baseUrl = baseUrl;
        switch (product) {
            case "jira":
                displayName = "Jira";
                version = "9.12.0";
                break;
            case "confluence":
                displayName = "Confluence";
                version = "8.5.0";
                break;
            case "bamboo":
                displayName = "Bamboo";
                version = "9.6.0";
                break;
            default:
                throw new IllegalArgumentException("Unknown product: " + product);
        }
    }

    /** The absolute base URL, or the context path ("") for the relative modes. */
    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return urlMode == UrlMode.RELATIVE || urlMode == UrlMode.RELATIVE_CANONICAL ? "" : baseUrl;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
