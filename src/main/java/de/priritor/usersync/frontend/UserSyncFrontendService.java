package de.priritor.usersync.frontend;

import de.priritor.commons.validate.api.ValidationResult;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * User Sync's part of the admin frontend: its initial state, its dynamic fragments and the validation of its state.
 */
public interface UserSyncFrontendService {

    /**
     * @return the provider of the connector configuration pages, by connector class name
     */
    @Nonnull
    UserSyncDynamicFrontendProvider getDynamicFrontendProvider();

    /**
     * Validates a fragment of the frontend state, e.g. the connector being edited ({@code us.currentConnector}).
     *
     * @param jsonString        the fragment as JSON
     * @param uiPath            the page the state belongs to
     * @param frontendStatePath the path of the fragment in the state
     * @return the validation result, or null if User Sync does not validate this fragment
     * @throws IOException if the fragment is no JSON
     */
    @Nullable
    ValidationResult validateFrontendStateFragment(@Nonnull String jsonString, @Nullable String uiPath, @Nullable String frontendStatePath)
            throws IOException;

    /**
     * @return per connector class name, the title and description of its single user sync input
     */
    @Nonnull
    Map<String, Object> getConnectorDescriptions();

    /**
     * Adds User Sync's initial state under {@code us} to the frontend state.
     */
    void addUserSyncFrontendState(@Nonnull Map<String, Object> frontendState);
}
