package com.priritor.atlasplugins.samlsso.cluster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the listeners; the product sends through its cluster messaging and hands incoming messages on. */
public abstract class AbstractClusterNotificator implements ClusterNotificator {

    private static final Logger logger = LoggerFactory.getLogger(AbstractClusterNotificator.class);
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public abstract void send(@Nonnull String message);

    @Override
    public void addListener(@Nonnull Consumer<String> listener) {
        listeners.add(listener);
    }

    /** Hands a message of another node to the listeners. */
    protected void notifiyListeners(@Nonnull String message) {
        for (Consumer<String> listener : listeners) {
            try {
                listener.accept(message);
            } catch (RuntimeException e) {
                logger.error("A listener failed on cluster message {}", message, e);
            }
        }
    }
}
