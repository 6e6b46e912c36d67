package com.priritor.atlasplugins.samlsso.confluence;

import java.util.EventObject;

import javax.annotation.Nonnull;

/** A message of this plug-in to the other Confluence nodes (Confluence hands it on wrapped in a cluster event). */
public class SAMLSsoPluginEvent extends EventObject {

    private final String message;

    public SAMLSsoPluginEvent(@Nonnull Object source, @Nonnull String message) {
        super(source);
        this.message = message;
    }

    @Nonnull
    public String getMessage() {
        return message;
    }
}
