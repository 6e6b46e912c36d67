/*
 * Parses a SCIM PATCH body into an ordered list of operations, each made of an op kind, a target
 * path and a value. fromJson checks the body and its Operations array, resolves each op name
 * through Op.fromString and builds PatchOperation entries. An entry without a path is split into
 * one operation per key of its value map. Any violation is thrown as a BadRequestException
 * carrying the SCIM error type invalidValue or noTarget.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;

import de.priritor.commons.data.StructuredData;

import groovy.lang.Script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static de.priritor.commons.data.StructuredData.prepareFind;
import static de.priritor.commons.util.StringUtil.isNullOrEmpty;

public class PatchRequest {

    @Nonnull
    private final List<PatchOperation> operations = new ArrayList<>();

    /**
     * These lookup scripts are prepared once for the class and reused by every fromJson call.
     */
    private static final Script OPERATIONS_EXPRESSION = prepareFind("Operations");
    private static final Script PATH_EXPRESSION = prepareFind("path");
    private static final Script OP_EXPRESSION = prepareFind("op");
    private static final Script VALUE_EXPRESSION = prepareFind("value");

    @Nonnull
    public static PatchRequest fromJson(@Nullable String json) throws ScimException {
        if (isNullOrEmpty(json)) {
            throw new BadRequestException("Empty request", "invalidValue");
        }
        final StructuredData structuredData = StructuredData.parseJson(json);
        final StructuredData operations = structuredData.find(OPERATIONS_EXPRESSION);
        // A missing, empty or non-list Operations value is rejected here, so both an object and a
        // zero-length array fail before any operation is built.
        if (operations == null || operations.isEmpty() || !operations.isList()) {
            throw new BadRequestException("The body of an HTTP PATCH request MUST contain the attribute \"Operations\", whose value is an array of one or more PATCH operations.", "invalidValue");
        }
        final PatchRequest patchRequest = new PatchRequest();
        for (StructuredData operation : operations.asList()) {
            final Op op = Op.fromString(operation.findString(OP_EXPRESSION));
            final String path = operation.findString(PATH_EXPRESSION);
            // Read with findOrEmpty, so an operation without "value" still yields a StructuredData
            // for the non-null value field of PatchOperation.
            final StructuredData valueData = operation.findOrEmpty(VALUE_EXPRESSION);
            if (isNullOrEmpty(path)) {
                // without a path, each key of the value map is the target attribute
                if (valueData.isMap()) {
                    // Example: {"op":"replace","value":{"active":false,"displayName":"A"}} becomes
                    // two REPLACE operations with paths "active" and "displayName", in the map's
                    // iteration order.
                    for (Map.Entry<String, StructuredData> entry : valueData.asMap().entrySet()) {
                        if (isNullOrEmpty(entry.getKey())) {
                            throw new BadRequestException("PATCH operation does not contain path", "noTarget");
                        }
                        patchRequest.addOperation(new PatchOperation(op, entry.getKey(), entry.getValue()));
                    }
                } else {
                    // A path-less operation whose value is a scalar or a list has no target, so
                    // the whole request fails.
                    throw new BadRequestException("PATCH operation does not contain path", "noTarget");
                }
            } else {
                patchRequest.addOperation(new PatchOperation(op, path, valueData));
            }
        }
        return patchRequest;
    }

    private void addOperation(PatchOperation patchOperation) {
        operations.add(patchOperation);
    }

    @Nonnull
    public List<PatchOperation> getOperations() {
        // Returns the internal list itself, which holds the operations in request order.
        return operations;
    }

    enum Op {
        ADD,
        REPLACE,
        REMOVE;

        /**
         * Matching ignores case, so "Replace", "replace" and "REPLACE" all give REPLACE. A missing
         * op and an unknown name raise different messages, both with scimType invalidValue.
         */
        public static Op fromString(@Nullable String opString) throws BadRequestException {
            if (isNullOrEmpty(opString)) {
                throw new BadRequestException("The PATCH operation object MUST contain \"op\"", "invalidValue");
            }
            for (Op value : Op.values()) {
                if (value.name().equalsIgnoreCase(opString)) {
                    return value;
                }
            }
            throw new BadRequestException("The op value is not of type \"add\", \"remove\", or \"replace\"", "invalidValue");
        }
    }

    static class PatchOperation {
        @Nonnull
        private final Op op;

        @Nonnull
        private final String path;

        @Nonnull
        private final StructuredData value;

        public PatchOperation(@Nonnull Op op, @Nonnull String path, @Nonnull StructuredData value) {
            this.op = op;
            this.path = path;
            this.value = value;
        }

        @Nonnull
        public Op getOp() {
            return op;
        }

        @Nonnull
        public String getPath() {
            return path;
        }

        @Nonnull
        public StructuredData getValue() {
            return value;
        }
    }
}
