/*
 * Builds, for each protocol, a map from IdP type name to that type's attribute mapping presets,
 * read from the bundled defaults file of every IdP type that has one. getTemplates loads a
 * protocol's map the first time it is asked for and keeps it in the EnumMap for later calls. Being
 * synchronized, it keeps two callers from loading or writing the map at once. Within a preset, the
 * mappings are grouped by target type, then by target name, then by IdP type name, ending in the
 * source.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.fasterxml.jackson.databind.JsonNode;
import com.priritor.atlasplugins.samlsso.ResourceLoader;
import com.priritor.atlasplugins.samlsso.configuration.IdPType;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;

import de.priritor.commons.util.JSONUtil;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap;
import de.priritor.retransform.frontend.TargetTypeMap;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Component;

/**
 * The attribute mapping templates (presets) of the IdP types of each protocol, keyed by IdP type: the mappings of
 * the type's defaults in {@code data/idpDefaults/<protocol>/<type>.json}, each offered under the type's name.
 */
@Component
public class AttributeMappingTemplateProviderForMoreProtocols {

    /**
     * Filled lazily with one entry per protocol that was asked for, and never cleared by this
     * class; access goes only through the synchronized getter.
     */
    private final Map<ProtocolType, AttributeMappingTemplateMap> templates = new EnumMap<>(ProtocolType.class);

    @Nonnull
    public synchronized AttributeMappingTemplateMap getTemplates(@Nonnull ProtocolType protocolType) {
        return templates.computeIfAbsent(protocolType, AttributeMappingTemplateProviderForMoreProtocols::load);
    }

    @Nonnull
    private static AttributeMappingTemplateMap load(@Nonnull ProtocolType protocolType) {
        AttributeMappingTemplateMap map = new AttributeMappingTemplateMap();
        for (IdPType idpType : IdPType.values()) {
            String path = "data/idpDefaults/" + protocolType.name() + "/" + idpType.name() + ".json";
            // An IdP type with no file for this protocol gets no entry at all, not an empty one.
            if (!ResourceLoader.exists(path)) {
                continue;
            }
            // path() yields a missing node rather than null, so a file without
            // "attributeTransformations" gives an empty loop and an empty TargetTypeMap for that
            // type.
            JsonNode mappings = JSONUtil.asJsonNode(ResourceLoader.load(path)).path("attributeTransformations");
            TargetTypeMap targetTypeMap = new TargetTypeMap();
            for (JsonNode mapping : mappings) {
                AttributeTransformationConfig config = JSONUtil.fromJson(mapping, AttributeTransformationConfig.class);
                // Mappings without a target, or with an UNMAPPED source, are left out of the
                // preset.
                if (config.getTarget() == null || config.getSource().getType() == Source.Type.UNMAPPED) {
                    continue;
                }
                // Example: an AZURE mapping to target name "email" of type T ends up at
                // [T]["email"]["AZURE"] = source. A later mapping to the same target in the same
                // file replaces it, and the LinkedHashMaps keep the order of the file.
                targetTypeMap.computeIfAbsent(config.getTarget().getType(), type -> new LinkedHashMap<>())
                        .computeIfAbsent(config.getTarget().getName(), name -> new LinkedHashMap<>())
                        .put(idpType.name(), config.getSource());
            }
            map.put(idpType.name(), targetTypeMap);
        }
        return map;
    }
}
