// Stand-in for the Atlassian host API: atlassian-audit's AuditResource, not the real one.
package com.atlassian.audit.entity;

import java.util.Objects;

/** An object an audit event affects: its name and type. */
public final class AuditResource {

    private final String name;
    private final String type;

    private AuditResource(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static Builder builder(String name, String type) {
        return new Builder(name, type);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + name;
    }

    public static final class Builder {

        private final String name;
        private final String type;

        private Builder(String name, String type) {
            this.name = Objects.requireNonNull(name, "name");
            this.type = Objects.requireNonNull(type, "type");
        }

        public AuditResource build() {
            return new AuditResource(name, type);
        }
    }
}
