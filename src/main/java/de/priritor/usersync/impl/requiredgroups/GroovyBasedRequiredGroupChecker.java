package de.priritor.usersync.impl.requiredgroups;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.ConnectorGroup;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A group is required if the Groovy script's {@code boolean isRequiredGroup(StructuredData groupData)} says so; the
 * group data are the group's JSON as the external system returned it.
 */
public class GroovyBasedRequiredGroupChecker implements LocalRequiredGroupChecker {

    private final Class<RequiredGroupScript> scriptClass;

    private GroovyBasedRequiredGroupChecker(@Nonnull Class<RequiredGroupScript> scriptClass) {
        this.scriptClass = scriptClass;
    }

    /**
     * Compiles the script.
     *
     * @param groovyCode the script, defining {@code boolean isRequiredGroup(StructuredData groupData)}
     * @return the checker
     * @throws RequiredGroupCheckFailedException if the script does not compile
     */
    @Nonnull
    public static GroovyBasedRequiredGroupChecker create(@Nonnull String groovyCode) {
        final CompilerConfiguration compilerConfig = new CompilerConfiguration();
        final ImportCustomizer importCustomizer = new ImportCustomizer();
        importCustomizer.addStarImports("de.priritor.commons.data", "javax.annotation");
        compilerConfig.addCompilationCustomizers(importCustomizer);
        compilerConfig.setScriptBaseClass(RequiredGroupScript.class.getName());
        try (GroovyClassLoader classLoader = new GroovyClassLoader(RequiredGroupScript.class.getClassLoader(), compilerConfig)) {
            @SuppressWarnings("unchecked")
            final Class<RequiredGroupScript> scriptClass = classLoader.parseClass(groovyCode);
            return new GroovyBasedRequiredGroupChecker(scriptClass);
        } catch (CompilationFailedException | ClassCastException | IOException e) {
            throw new RequiredGroupCheckFailedException("Compiling the required groups script failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isRequiredGroup(@Nonnull ConnectorGroup connectorGroup) {
        try {
            return scriptClass.getConstructor().newInstance().isRequiredGroup(groupData(connectorGroup));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new RequiredGroupCheckFailedException("The required groups script failed for group " + connectorGroup.getName() + ": " + e.getMessage(), e);
        }
    }

    /** The group's data as the external system returned it, with its id and name if they are not in it. */
    @Nonnull
    private static StructuredData groupData(@Nonnull ConnectorGroup connectorGroup) {
        final StructuredData data = StructuredData.parseJson(connectorGroup.getGroupData());
        if (!data.isMap() && !data.isEmpty()) {
            return data;
        }
        final MapStructuredData map = data.isMap() ? data.asMap() : StructuredData.create();
        map.putIfAbsent("id", StructuredData.create(connectorGroup.getId()));
        map.putIfAbsent("name", StructuredData.create(connectorGroup.getName()));
        return map;
    }

    /** What the scripts define. */
    public interface RequiredGroupFunction {
        boolean isRequiredGroup(StructuredData groupData);
    }

    /** Base class of the scripts. */
    public abstract static class RequiredGroupScript extends Script implements RequiredGroupFunction {
        protected final Logger logger = LoggerFactory.getLogger(RequiredGroupScript.class);
    }
}
