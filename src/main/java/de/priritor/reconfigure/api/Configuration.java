package de.priritor.reconfigure.api;

/**
 * Marks a plug-in's configuration that a {@link ConfigurationService} serves.
 */
public interface Configuration {
}
