// Stand-in for the Atlassian host API: atlassian-audit's AuditAttribute, not the real one.
package com.atlassian.audit.entity;

import java.util.Objects;

/** An extra name (i18n key, used as the text) and value of an audit event. */
public final class AuditAttribute {

    private final String nameI18nKey;
    private final String value;

    private AuditAttribute(String nameI18nKey, String value) {
        this.nameI18nKey = nameI18nKey;
        this.value = value;
    }

    public static Builder fromI18nKeys(String nameI18nKey, String value) {
        return new Builder(nameI18nKey, value);
    }

    public String getNameI18nKey() {
        return nameI18nKey;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return nameI18nKey + "=" + value;
    }

    public static final class Builder {

        private final String nameI18nKey;
        private final String value;

        private Builder(String nameI18nKey, String value) {
            this.nameI18nKey = Objects.requireNonNull(nameI18nKey, "nameI18nKey");
            this.value = value;
        }

        public AuditAttribute build() {
            return new AuditAttribute(nameI18nKey, value);
        }
    }
}
