/*
 * Reads the plug-in descriptor from the class path once, during class initialisation, into a map
 * of up to three keys that get then serves for the whole run. The key and name come from the root
 * element's attributes, and the version comes from the trimmed text of the first version element.
 * Any failure is logged and leaves only the entries added before it, so callers must handle null.
 */
package de.priritor.usersync.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Properties of the plug-in User Sync is part of, read once from its descriptor {@code atlassian-plugin.xml}:
 * {@code pluginkey}, {@code pluginname} and {@code pluginversion}.
 */
public class UserSyncPluginProperties {
    private static final Logger logger = LoggerFactory.getLogger(UserSyncPluginProperties.class);

    private static final String DESCRIPTOR = "atlassian-plugin.xml";
    /**
     * Filled during static initialisation, after logger, which load uses to report failures;
     * declared above logger, this line would run while logger is still null.
     */
    private static final Map<String, String> properties = load();

    private UserSyncPluginProperties() {
    }

    /**
     * @return the property, or null if it is unknown
     */
    @Nullable
    public static String get(@Nonnull String key) {
        return properties.get(key);
    }

    @Nonnull
    private static Map<String, String> load() {
        final Map<String, String> ret = new HashMap<>();
        try (InputStream in = UserSyncPluginProperties.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            // A missing resource is logged and yields an empty map, so every get then returns
            // null.
            if (in == null) {
                logger.error("Plug-in descriptor {} not found", DESCRIPTOR);
                return ret;
            }
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // With DOCTYPE declarations refused, a descriptor that carries one throws
            // SAXException, which the catch below logs.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            // DOM getAttribute returns an empty string for an absent attribute, so these two keys
            // exist whenever parsing succeeds.
            ret.put("pluginkey", root.getAttribute("key"));
            ret.put("pluginname", root.getAttribute("name"));
            // getElementsByTagName searches all descendants in document order, so the first
            // version element anywhere under the root is taken; without one the key stays absent.
            final NodeList versions = root.getElementsByTagName("version");
            if (versions.getLength() > 0) {
                ret.put("pluginversion", versions.item(0).getTextContent().trim());
            }
        } catch (IOException | ParserConfigurationException | SAXException | RuntimeException e) {
            logger.error("Reading plug-in descriptor {} failed", DESCRIPTOR, e);
        }
        return Collections.unmodifiableMap(ret);
    }
}
