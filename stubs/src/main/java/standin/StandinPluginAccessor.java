// Stand-in for the Atlassian host API: the plugin system's PluginAccessor of the stand-in host.
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.PluginInformation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * The plugin system's {@link PluginAccessor} and {@link PluginController} of the stand-in host: installed are the
 * plug-in it loads, with the key and {@code <plugin-info>} version of its {@code atlassian-plugin.xml}, and the
 * plug-ins (without code) whose keys the system property {@value #OTHER_PLUGINS_PROPERTY} lists, comma-separated.
 */
public class StandinPluginAccessor implements PluginAccessor, PluginController {

    public static final String OTHER_PLUGINS_PROPERTY = "standin.otherPlugins";
    private final String key;
    private final Plugin plugin;
    private final Map<String, Plugin> others = new ConcurrentHashMap<>();

    public StandinPluginAccessor(String key, String version) {
        this.key = key;
        PluginInformation information = new PluginInformation();
        information.setVersion(version);
        this.plugin = new Plugin() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return information;
            }

            @Override
            public String toString() {
                return key;
            }
        };
        for (String other : System.getProperty(OTHER_PLUGINS_PROPERTY, "").split(",")) {
            if (!other.isBlank()) {
                PluginInformation otherInformation = new PluginInformation();
                others.put(other.trim(), new Plugin() {
                    public String getKey() { return other.trim(); }
                    public PluginInformation getPluginInformation() { return otherInformation; }
                    public String toString() { return other.trim(); }
                });
            }
        }
    }

    @Override
    public void uninstall(Plugin plugin) throws PluginException {
        // Only a listed plug-in without code can be removed here. Uninstalling the loaded plug-in
        // throws, whereas the plugin system can uninstall it.
        if (others.remove(plugin.getKey()) == null) {
            throw new PluginException("Plug-in " + plugin.getKey() + " is not installed or cannot be removed");
        }
    }

    @Nullable
    @Override
    public Plugin getPlugin(String key) {
        return this.key.equals(key) ? plugin : others.get(key);
    }
}
