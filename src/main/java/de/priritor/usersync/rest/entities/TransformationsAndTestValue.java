package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;

import java.util.List;

/**
 * Body of {@code POST /usersync/testtransformations}: regex replacements and the value to apply them to.
 */
public class TransformationsAndTestValue {
    @JsonProperty
    public List<RegexAndReplacement> transformations;
    @JsonProperty
    public String testValue;
}
