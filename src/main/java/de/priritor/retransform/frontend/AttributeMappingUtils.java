package de.priritor.retransform.frontend;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares configured mappings with the attribute mapping templates.
 */
public final class AttributeMappingUtils {

    static final String CUSTOM = "custom";

    private AttributeMappingUtils() {
    }

    /**
     * Tells for analytics which template each mapping uses. Keys are {@code <TargetType>-<target name>}, e.g.
     * {@code SYSTEM-ATTR_EMAIL}; a target the templates do not know is counted as {@code <TargetType>-custom<n>}
     * so that no customer attribute name is sent. Values are the template's name or {@code custom}. Mappings without
     * a source are left out.
     *
     * @param type the key of the templates in the map, a connector or IdP type
     */
    @Nonnull
    public static Map<String, Object> getMatchingPresetsForAnalytics(@Nullable List<AttributeTransformationConfig> configs,
                                                                     @Nonnull String type,
                                                                     @Nullable AttributeMappingTemplateMap templates) {
        Map<String, Object> presets = new LinkedHashMap<>();
        if (configs == null) {
            return presets;
        }
        TargetTypeMap targetTypeMap = templates == null ? null : templates.get(type);
        int customTargets = 0;
        for (AttributeTransformationConfig config : configs) {
            if (config == null || config.getTarget() == null || config.getSource().getType() == Source.Type.UNMAPPED) {
                continue;
            }
            Target target = config.getTarget();
            Map<String, Source> targetTemplates = targetTypeMap == null || targetTypeMap.get(target.getType()) == null ? null
                    : targetTypeMap.get(target.getType()).get(target.getName());
            String key = target.getType() + "-" + (targetTemplates != null ? target.getName() : CUSTOM + customTargets++);
            String preset = (targetTemplates == null ? Collections.<String, Source>emptyMap() : targetTemplates).entrySet().stream()
                    .filter(entry -> config.getSource().equals(entry.getValue()))
                    .map(Map.Entry::getKey)
                    .findFirst().orElse(CUSTOM);
            presets.put(key, preset);
        }
        return presets;
    }
}
