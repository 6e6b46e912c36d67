// Stand-in for the Atlassian host API: atlassian-audit's AuditEvent, not the real one.
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** An audit log event: its type, the objects it affects, the values it changed and extra attributes. */
public final class AuditEvent {

    private final AuditType type;
    private final List<AuditResource> affectedObjects;
    private final List<ChangedValue> changedValues;
    private final List<AuditAttribute> extraAttributes;

    private AuditEvent(Builder builder) {
        this.type = builder.type;
        this.affectedObjects = List.copyOf(builder.affectedObjects);
        this.changedValues = List.copyOf(builder.changedValues);
        this.extraAttributes = List.copyOf(builder.extraAttributes);
    }

    public static Builder builder(AuditType type) {
        return new Builder(type);
    }

    public AuditType getType() {
        return type;
    }

    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }

    public List<AuditAttribute> getExtraAttributes() {
        return extraAttributes;
    }

    @Override
    public String toString() {
        return type + ", affected " + affectedObjects + ", changed " + changedValues + ", attributes " + extraAttributes;
    }

    public static final class Builder {

        private final AuditType type;
        private final List<AuditResource> affectedObjects = new ArrayList<>();
        private final List<ChangedValue> changedValues = new ArrayList<>();
        private final List<AuditAttribute> extraAttributes = new ArrayList<>();

        private Builder(AuditType type) {
            this.type = Objects.requireNonNull(type, "type");
        }

        public Builder affectedObject(AuditResource affectedObject) {
            affectedObjects.add(Objects.requireNonNull(affectedObject, "affectedObject"));
            return this;
        }

        public Builder changedValues(Collection<ChangedValue> values) {
            changedValues.addAll(values);
            return this;
        }

        public Builder extraAttribute(AuditAttribute attribute) {
            extraAttributes.add(Objects.requireNonNull(attribute, "attribute"));
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(this);
        }
    }
}
