// Stand-in for the Atlassian host API: the plugin system's PluginAccessor of the stand-in host.
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

import javax.annotation.Nullable;

/**
 * The plugin system's {@link PluginAccessor} of the stand-in host: the only plug-in installed is the one it loads,
 * with the key and {@code <plugin-info>} version of its {@code atlassian-plugin.xml}.
 */
public class StandinPluginAccessor implements PluginAccessor {

    private final String key;
    private final Plugin plugin;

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
    }

    @Nullable
    @Override
    public Plugin getPlugin(String key) {
        return this.key.equals(key) ? plugin : null;
    }
}
