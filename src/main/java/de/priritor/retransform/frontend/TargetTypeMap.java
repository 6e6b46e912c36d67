package de.priritor.retransform.frontend;

import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;

import java.util.LinkedHashMap;

/**
 * The attribute mapping templates (presets) of one connector or IdP type: per target type and target name, named
 * sources the frontend offers. This is the JSON of {@code data/usersyncAttributeMappingTemplates/*.json}
 * ({@code {}} for none):
 * <pre>
 * {"SYSTEM": {"ATTR_EMAIL": {"mail": {"type": "SINGLE", "key": "mail"},
 *                            "userPrincipalName": {"type": "SINGLE", "key": "userPrincipalName"}},
 *             "ATTR_FULLNAME": {"displayName": {"type": "SINGLE", "key": "displayName"}}},
 *  "CROWD": {"azure_ID": {"id": {"type": "SINGLE", "key": "id"}}}}
 * </pre>
 */
public class TargetTypeMap extends LinkedHashMap<Target.Type, LinkedHashMap<String, LinkedHashMap<String, Source>>> {
}
