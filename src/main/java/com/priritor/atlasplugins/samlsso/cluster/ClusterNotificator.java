package com.priritor.atlasplugins.samlsso.cluster;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/** Tells the other nodes of a cluster about a change (e.g. "the configuration changed"), and this node about theirs. */
public interface ClusterNotificator {

    /** Sends the message to the other nodes. */
    void send(@Nonnull String message);

    /** Registers a listener for the messages of the other nodes. */
    void addListener(@Nonnull Consumer<String> listener);
}
