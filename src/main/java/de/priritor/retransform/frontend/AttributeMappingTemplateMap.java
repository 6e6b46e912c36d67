package de.priritor.retransform.frontend;

import java.util.LinkedHashMap;

/**
 * {@link TargetTypeMap}s keyed by connector type (e.g. {@code AzureConnector}) or IdP type (e.g. {@code AZURE}).
 * JSON: <code>{"AZURE": {"SYSTEM": {...}, "CROWD": {...}}}</code>.
 */
public class AttributeMappingTemplateMap extends LinkedHashMap<String, TargetTypeMap> {
}
