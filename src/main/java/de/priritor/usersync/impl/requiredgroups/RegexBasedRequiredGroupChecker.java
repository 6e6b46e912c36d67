package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.api.ConnectorGroup;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A group is required if its name matches one of the regular expressions (the connector's "required connector
 * groups").
 */
public class RegexBasedRequiredGroupChecker implements LocalRequiredGroupChecker {
    @Nonnull
    private final List<Pattern> patterns;

    public RegexBasedRequiredGroupChecker(@Nonnull List<String> regularExpressions) {
        this.patterns = regularExpressions.stream().map(Pattern::compile).collect(Collectors.toList());
    }

    @Override
    public boolean isRequiredGroup(@Nonnull ConnectorGroup connectorGroup) {
        final String name = connectorGroup.getName();
        return name != null && patterns.stream().anyMatch(pattern -> pattern.matcher(name).matches());
    }
}
