// Stand-in for the Atlassian host API: atlassian-audit's AuditType, not the real one.
package com.atlassian.audit.entity;

import java.util.Objects;

/** What kind of event: coverage area and level, category and action (i18n keys, used as the text). */
public final class AuditType {

    private final CoverageArea area;
    private final CoverageLevel level;
    private final String categoryI18nKey;
    private final String actionI18nKey;

    private AuditType(Builder builder) {
        this.area = builder.area;
        this.level = builder.level;
        this.categoryI18nKey = builder.categoryI18nKey;
        this.actionI18nKey = builder.actionI18nKey;
    }

    public static Builder fromI18nKeys(CoverageArea area, CoverageLevel level, String categoryI18nKey, String actionI18nKey) {
        return new Builder(area, level, categoryI18nKey, actionI18nKey);
    }

    public CoverageArea getArea() {
        return area;
    }

    public CoverageLevel getLevel() {
        return level;
    }

    public String getCategoryI18nKey() {
        return categoryI18nKey;
    }

    public String getActionI18nKey() {
        return actionI18nKey;
    }

    @Override
    public String toString() {
        return area + "/" + level + " " + categoryI18nKey + ": " + actionI18nKey;
    }

    public static final class Builder {

        private final CoverageArea area;
        private final CoverageLevel level;
        private final String categoryI18nKey;
        private final String actionI18nKey;

        private Builder(CoverageArea area, CoverageLevel level, String categoryI18nKey, String actionI18nKey) {
            this.area = Objects.requireNonNull(area, "area");
            this.level = Objects.requireNonNull(level, "level");
            this.categoryI18nKey = Objects.requireNonNull(categoryI18nKey, "categoryI18nKey");
            this.actionI18nKey = Objects.requireNonNull(actionI18nKey, "actionI18nKey");
        }

        public AuditType build() {
            return new AuditType(this);
        }
    }
}
