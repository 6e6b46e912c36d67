package com.priritor.atlasplugins.samlsso.responseidstore;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/** The ID of a SAML Response already taken (replay protection), with when it was taken. */
@Table("RESPONSEID")
public interface AoStoredResponseId extends RawEntity<String> {

    @NotNull
    @PrimaryKey("RESPONSEID")
    @StringLength(255)
    String getResponseId();

    /** Milliseconds since the epoch. */
    long getCreated();

    void setCreated(long created);
}
