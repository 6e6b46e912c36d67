/*
 * Lets Groovy code supplied as a string decide whether a user should be cleaned up. The
 * constructor compiles the code once into a class whose base is GroovyCleanupDeciderScript, with
 * star imports for the commons data, annotation and Atlas user packages. Each shouldCleanup call
 * creates a fresh instance of that class and delegates to the shouldCleanup the script defines.
 * Helpers on the base class, such as timestamp, now, get and asJson, are callable from the script,
 * as DEFAULT_CODE shows.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.commons.util.JSONUtil;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyCleanupDecider implements CleanupDecider {

	public static final String DEFAULT_CODE = "boolean shouldCleanup(AtlasUser atlasUser, long syncStartedAtTimestamp) {\n" +
			"    return timestamp(atlasUser) < syncStartedAtTimestamp\n" +
			"}";

	private final Class<GroovyCleanupDeciderScript> cleanupDeciderScriptClass;

	public GroovyCleanupDecider(@Nullable String groovyCode) throws GroovyScriptException {
		if (groovyCode == null) {
			throw new GroovyScriptException("Code must not be null");
		}

		CompilerConfiguration compilerConfig = new CompilerConfiguration();
		ImportCustomizer importCustomizer = new ImportCustomizer();
		importCustomizer.addStarImports("de.priritor.commons.data", "javax.annotation", "de.priritor.atlasuser.api.user");
		compilerConfig.addCompilationCustomizers(importCustomizer);
		compilerConfig.setScriptBaseClass(GroovyCleanupDeciderScript.class.getName());

		// A compile error, an IOException or a ClassCastException is rethrown as
		// GroovyScriptException, so callers only see that one checked type.
		try (GroovyClassLoader groovyClassLoader = new GroovyClassLoader(GroovyCleanupDeciderScript.class.getClassLoader(), compilerConfig)) {
			cleanupDeciderScriptClass =  groovyClassLoader.parseClass(groovyCode);
		} catch (CompilationFailedException | ClassCastException | IOException e) {
			throw new GroovyScriptException(e);
		}
	}

	@Override
	public boolean shouldCleanup(@Nonnull AtlasUser atlasUser, long syncStartedAtTimestamp) throws GroovyScriptException {
		try {
			// A new instance per call keeps script fields from carrying over between users; any
			// failure, from reflection or from the script itself, is wrapped in
			// GroovyScriptException.
			GroovyCleanupDeciderScript groovyCleanupDeciderScript = cleanupDeciderScriptClass.getConstructor().newInstance();
			return groovyCleanupDeciderScript.shouldCleanup(atlasUser, syncStartedAtTimestamp);
		} catch (Exception e) {
			throw new GroovyScriptException(e);
		}
	}

	public static abstract class GroovyCleanupDeciderScript extends Script implements CleanupDecider {
		protected final Logger logger = LoggerFactory.getLogger(GroovyCleanupDeciderScript.class);

		protected long now() {
			return System.currentTimeMillis();
		}

		@Nullable
		protected String get(@Nonnull AtlasUser atlasUser, @Nonnull String key) {
			return atlasUser.get(key).orElse(null);
		}

		protected String asJson(Object object) {
			return JSONUtil.asJson(object);
		}

		/**
		 * Takes the later of the real and simulate timestamps and counts a missing one as 0: real
		 * "1000" with no simulate value gives 1000. A non-numeric value throws
		 * NumberFormatException.
		 */
		protected long timestamp(@Nonnull AtlasUser atlasUser) {
			final long realTimestamp = Long.parseLong(atlasUser.get("ATLAS_USER_TIMESTAMP").orElse("0"));
			final long simulateTimestamp = Long.parseLong(atlasUser.get("ATLAS_USER_SIMULATE_TIMESTAMP").orElse("0"));
			return Math.max(simulateTimestamp, realTimestamp);
		}
	}

	public static class GroovyScriptException extends CleanupDecisionException {
		public GroovyScriptException(Throwable cause) {
			super(cause);
		}

		public GroovyScriptException(String message) {
			super(message);
		}
	}
}
