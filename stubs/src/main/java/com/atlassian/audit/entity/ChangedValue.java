// Stand-in for the Atlassian host API: atlassian-audit's ChangedValue, not the real one.
package com.atlassian.audit.entity;

import java.util.Objects;

import javax.annotation.Nullable;

/** A value an audit event changed: its key (i18n key, used as the text), the old and the new value. */
public final class ChangedValue {

    private final String i18nKey;
    @Nullable
    private final String from;
    @Nullable
    private final String to;

    private ChangedValue(String i18nKey, @Nullable String from, @Nullable String to) {
        this.i18nKey = i18nKey;
        this.from = from;
        this.to = to;
    }

    public static Builder fromI18nKeys(String i18nKey) {
        return new Builder(i18nKey);
    }

    public String getI18nKey() {
        return i18nKey;
    }

    /** The old value, or {@code null} if there was none. */
    @Nullable
    public String getFrom() {
        return from;
    }

    /** The new value, or {@code null} if there is none. */
    @Nullable
    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return i18nKey + ": " + from + " -> " + to;
    }

    public static final class Builder {

        private final String i18nKey;
        @Nullable
        private String from;
        @Nullable
        private String to;

        private Builder(String i18nKey) {
            this.i18nKey = Objects.requireNonNull(i18nKey, "i18nKey");
        }

        public Builder from(@Nullable String from) {
            this.from = from;
            return this;
        }

        public Builder to(@Nullable String to) {
            this.to = to;
            return this;
        }

        public ChangedValue build() {
            return new ChangedValue(i18nKey, from, to);
        }
    }
}
