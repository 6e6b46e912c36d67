package de.priritor.usersync.auditlog;

import com.atlassian.audit.entity.ChangedValue;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.commons.util.DiffUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for writing configuration changes to the host's audit log (used by User Sync and SSO).
 */
public final class AuditLogUtil {

    /** What a redacted value is shown as. */
    public static final String REDACTED = "********";

    private AuditLogUtil() {
    }

    /**
     * @return whether the host offers the audit API, so that audit events can be written
     */
    public static boolean supportsAuditLogApi(@Nullable AtlasCompatApiFactory atlasCompatApiFactory) {
        return atlasCompatApiFactory != null && atlasCompatApiFactory.isAuditApiAvailable();
    }

    /**
     * Turns the changes of a configuration diff into the audit log's changed values, keyed by the JSON Pointer path.
     * Paths to ignore and to redact are regular expressions matched against the whole path; a match on a path also
     * covers everything below it (e.g. {@code \/multiMetadataStatus} covers {@code /multiMetadataStatus/lastUpdated}).
     * Changes on ignored paths are left out; on redacted paths, values that are set are shown as {@value #REDACTED}.
     *
     * @param changes        the changes, see {@link DiffUtil#diff(Object, Object)}
     * @param pathsToIgnore  patterns of paths whose changes are left out
     * @param pathsToRedact  patterns of paths whose values are hidden
     * @return the changed values, in the order of the changes
     */
    @Nonnull
    public static List<ChangedValue> toChangedValues(@Nonnull List<DiffUtil.Change> changes, @Nonnull Collection<String> pathsToIgnore,
                                                     @Nonnull Collection<String> pathsToRedact) {
        final List<Pattern> ignore = compile(pathsToIgnore);
        final List<Pattern> redact = compile(pathsToRedact);
        final List<ChangedValue> ret = new ArrayList<>();
        for (DiffUtil.Change change : changes) {
            final String path = change.getPath();
            if (matches(ignore, path)) {
                continue;
            }
            final boolean redacted = matches(redact, path);
            ret.add(ChangedValue.fromI18nKeys(path)
                    .from(redacted ? redact(change.getOldValue()) : change.getOldValue())
                    .to(redacted ? redact(change.getNewValue()) : change.getNewValue())
                    .build());
        }
        return ret;
    }

    @Nullable
    private static String redact(@Nullable String value) {
        return value == null ? null : REDACTED;
    }

    @Nonnull
    private static List<Pattern> compile(@Nonnull Collection<String> regexes) {
        final List<Pattern> ret = new ArrayList<>(regexes.size());
        for (String regex : regexes) {
            try {
                ret.add(Pattern.compile(regex));
            } catch (PatternSyntaxException e) {
                ret.add(Pattern.compile(Pattern.quote(regex)));
            }
        }
        return ret;
    }

    /**
     * @return whether a pattern matches the path or one of the paths above it
     */
    private static boolean matches(@Nonnull List<Pattern> patterns, @Nonnull String path) {
        if (patterns.isEmpty()) {
            return false;
        }
        int end = path.indexOf('/', 1);
        while (true) {
            final String candidate = end < 0 ? path : path.substring(0, end);
            for (Pattern pattern : patterns) {
                if (pattern.matcher(candidate).matches()) {
                    return true;
                }
            }
            if (end < 0) {
                return false;
            }
            end = path.indexOf('/', end + 1);
        }
    }
}
