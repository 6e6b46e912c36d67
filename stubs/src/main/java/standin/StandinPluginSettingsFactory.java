// Stand-in for the Atlassian host API: SAL's plug-in settings of the stand-in host, in memory.
package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** SAL's plug-in settings in memory: one map for the global settings and one per key, for the Host's lifetime. */
public class StandinPluginSettingsFactory implements PluginSettingsFactory {

    private final Map<String, PluginSettings> settings = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return createSettingsForKey(null);
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return settings.computeIfAbsent(key == null ? "" : "key:" + key, k -> new InMemory());
    }

    /** One set of settings; a null value removes the key. */
    private static final class InMemory implements PluginSettings {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            return value == null ? values.remove(key) : values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return values.remove(key);
        }
    }
}
