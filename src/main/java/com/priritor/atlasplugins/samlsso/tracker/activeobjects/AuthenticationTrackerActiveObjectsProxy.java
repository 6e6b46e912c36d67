/*
 * Keeps one login's tracker state in a database row instead of in memory, so every call goes to
 * the row identified by trackerId and nothing is cached. Getters go through read, which looks the
 * row up again each time and yields null when it is gone. Setters go through write, which changes
 * the row inside a transaction, stamps its last-modified time and then tells the repository. add
 * logs each message and, for levels that pass the filter, appends it to a JSON array kept in the
 * row. Two getter calls can therefore see different states if another request writes in between.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * A tracker stored as an {@link AoAuthenticationTracker} row: each getter reads the row, each setter writes it
 * (and its last-modified time). Messages of level INFO and up (all with debug messages on) are kept as JSON.
 */
public class AuthenticationTrackerActiveObjectsProxy implements AuthenticationTracker {

    /**
     * Used for the missing-row warning in write; inside add the logger parameter shadows this
     * field.
     */
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationTrackerActiveObjectsProxy.class);
    /**
     * Shared by all instances, since an ObjectMapper can be reused across threads once it is
     * configured; it only parses the stored message array here.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Primary key of the row; it is fixed for the life of the proxy, while everything else is read
     * from the row on demand.
     */
    private final String trackerId;
    private final ActiveObjectAuthenticationTrackerRepository repository;

    public AuthenticationTrackerActiveObjectsProxy(@Nonnull String trackerId,
                                                   @Nonnull ActiveObjectAuthenticationTrackerRepository repository) {
        this.trackerId = trackerId;
        this.repository = repository;
    }

    /**
     * A fresh lookup on each call means the value reflects the row at that moment; a deleted row
     * makes every object getter return null, which callers below map to defaults.
     */
    private <T> T read(Function<AoAuthenticationTracker, T> getter) {
        AoAuthenticationTracker row = repository.getActiveObjects().get(AoAuthenticationTracker.class, trackerId);
        return row == null ? null : getter.apply(row);
    }

    private void write(Consumer<AoAuthenticationTracker> setter) {
        // The row is fetched again inside the transaction, not taken from an earlier read, so the
        // setter and the save act on the same row state.
        repository.getActiveObjects().executeInTransaction(() -> {
            AoAuthenticationTracker row = repository.getActiveObjects().get(AoAuthenticationTracker.class, trackerId);
            if (row != null) {
                setter.accept(row);
                row.setLastModified(System.currentTimeMillis());
                row.save();
            } else {
                logger.warn("Tracker {} is gone, the change is lost", trackerId);
            }
            return null;
        });
        // Runs after the transaction, whether or not the row existed.
        repository.changed(this);
    }

    @Override
    public void add(@Nonnull Logger logger, @Nonnull Level level, @Nonnull String format, Object... arguments) {
        // arrayFormat fills the {} placeholders and, by SLF4J convention, takes a trailing
        // Throwable argument as the exception instead of a placeholder value.
        FormattingTuple message = MessageFormatter.arrayFormat(format, arguments);
        String text = "[" + trackerId + "] " + message.getMessage();
        level.log(logger, text, message.getThrowable());
        // Relies on the enum's declaration order: INFO and every level declared after it are
        // stored, lower ones only when the repository asks for debug messages.
        if (level.compareTo(Level.INFO) >= 0 || repository.isAddDebugMessages()) {
            write(row -> {
                List<Object> messages = new ArrayList<>();
                // The existing array is read and rewritten in full on each call, so the stored
                // JSON grows by one entry per kept message.
                if (row.getMessageJson() != null) {
                    try {
                        messages.addAll(Arrays.asList(OBJECT_MAPPER.readValue(row.getMessageJson(), Object[].class)));
                    } catch (IOException e) {
                        // If the stored text cannot be parsed, messages stays empty and the
                        // rewrite below keeps only the new entry.
                        logger.debug("Unreadable messages of tracker {}", trackerId, e);
                    }
                }
                // LinkedHashMap keeps the keys in time, level, message, exception order in the
                // JSON.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("time", System.currentTimeMillis());
                entry.put("level", level.name());
                entry.put("message", message.getMessage());
                if (message.getThrowable() != null) {
                    // Only the exception's toString (class and message) is stored, not its stack
                    // trace.
                    entry.put("exception", message.getThrowable().toString());
                }
                messages.add(entry);
                row.setMessageJson(Utils.asJsonString(messages));
            });
        }
    }

    /** The messages kept, as JSON (a list of time, level, message). */
    @Nullable
    public String getMessages() {
        return read(AoAuthenticationTracker::getMessageJson);
    }

    @Override
    public String getTrackerId() {
        return trackerId;
    }

    @Nonnull
    @Override
    public Status getStatus() {
        Status status = read(AoAuthenticationTracker::getStatus);
        // A missing row or a null column reads as ERROR, so callers never get null here.
        return status == null ? Status.ERROR : status;
    }

    @Override
    public void setStatus(@Nonnull Status status) {
        // Read before the write so the comparison sees the previous value; a missing row reads as
        // null, which differs from any status, so the notification then still fires.
        Status old = read(AoAuthenticationTracker::getStatus);
        write(row -> row.setStatus(status));
        if (old != status) {
            repository.notifiyStatusChange(this);
        }
    }

    @Override
    public String getStatusMessage() {
        return read(AoAuthenticationTracker::getStatusMessage);
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        write(row -> row.setStatusMessage(statusMessage));
    }

    @Override
    public SamlStatus getSamlStatus() {
        return read(AoAuthenticationTracker::getSamlStatus);
    }

    @Override
    public void setSamlStatus(@Nonnull SamlStatus samlStatus) {
        write(row -> row.setSamlStatus(samlStatus));
    }

    @Override
    public String getSamlRequestId() {
        return read(AoAuthenticationTracker::getSamlRequestId);
    }

    @Override
    public void setSamlRequestId(String samlRequestId) {
        // null is stored as null; any other value goes through Utils.truncate with a limit of 255
        // before it is written.
        write(row -> row.setSamlRequestId(samlRequestId == null ? null : Utils.truncate(samlRequestId, 255)));
    }

    @Override
    public String getSamlLogoutRequestId() {
        return read(AoAuthenticationTracker::getSamlLogoutRequestId);
    }

    @Override
    public void setSamlLogoutRequestId(String samlLogoutRequestId) {
        write(row -> row.setSamlLogoutRequestId(samlLogoutRequestId == null ? null : Utils.truncate(samlLogoutRequestId, 255)));
    }

    @Override
    public String getNotificationMail() {
        return read(AoAuthenticationTracker::getNotificationMail);
    }

    @Override
    public void setNotificationMail(String notificationMail) {
        write(row -> row.setNotificationMail(notificationMail));
    }

    @Override
    public long getCreated() {
        Long created = read(AoAuthenticationTracker::getCreated);
        // A missing row or unset column gives 0.
        return created == null ? 0 : created;
    }

    @Override
    public long getLastModified() {
        Long modified = read(AoAuthenticationTracker::getLastModified);
        // Same 0 default as getCreated; write sets this column on every successful change.
        return modified == null ? 0 : modified;
    }

    @Override
    public void setLoginInformation(LoginInformation loginInformation) {
        // A null argument leaves the stored information as it was rather than clearing it.
        if (loginInformation != null) {
            // Only these five fields are kept, in this key order, as one JSON object.
            Map<String, Object> information = new LinkedHashMap<>();
            information.put("nameId", loginInformation.getNameId());
            information.put("issuer", loginInformation.getIssuer());
            information.put("relayState", loginInformation.getRelayState());
            information.put("sessionIndex", loginInformation.getSessionIndex());
            information.put("attributes", loginInformation.getAttributes());
            write(row -> row.setLoginInformationJson(Utils.asJsonString(information)));
        }
    }

    @Override
    public String getSelectionMethod() {
        return read(AoAuthenticationTracker::getSelectionMethod);
    }

    @Override
    public void setSelectionMethod(String selectionMethod) {
        write(row -> row.setSelectionMethod(selectionMethod));
    }

    @Override
    public String getOriginalUrl() {
        return read(AoAuthenticationTracker::getOriginalUrl);
    }

    @Override
    public void setOriginalUrl(String originalUrl) {
        write(row -> row.setOriginalUrl(originalUrl));
    }

    @Override
    public String getFullRedirectUrl() {
        return read(AoAuthenticationTracker::getFullRedirectUrl);
    }

    @Override
    public void setFullRedirectUrl(String fullRedirectUrl) {
        write(row -> row.setFullRedirectUrl(fullRedirectUrl));
    }

    @Override
    public String getUserId() {
        return read(AoAuthenticationTracker::getUserId);
    }

    @Override
    public void setUserId(String userId) {
        write(row -> row.setUserId(userId));
    }

    @Override
    public String getFullName() {
        return read(AoAuthenticationTracker::getFullName);
    }

    @Override
    public void setFullName(String fullName) {
        write(row -> row.setFullName(fullName));
    }

    @Override
    public String getEmailAddress() {
        return read(AoAuthenticationTracker::getEmailAddress);
    }

    @Override
    public void setEmailAddress(String emailAddress) {
        write(row -> row.setEmailAddress(emailAddress));
    }

    @Override
    public boolean isCreatedUser() {
        // Boolean.TRUE.equals turns both a missing row and a null column into false; the other
        // boolean getters below do the same.
        return Boolean.TRUE.equals(read(AoAuthenticationTracker::isCreatedUser));
    }

    @Override
    public void setCreatedUser(boolean created) {
        write(row -> row.setCreatedUser(created));
    }

    @Override
    public boolean isUpdatedUser() {
        return Boolean.TRUE.equals(read(AoAuthenticationTracker::isUpdatedUser));
    }

    @Override
    public void setUpdatedUser(boolean updated) {
        write(row -> row.setUpdatedUser(updated));
    }

    @Override
    public String getConfirmationMessage() {
        return read(AoAuthenticationTracker::getConfirmationMessage);
    }

    @Override
    public void setConfirmationMessage(String confirmationMessage) {
        write(row -> row.setConfirmationMessage(confirmationMessage));
    }

    @Override
    public void setProtocolType(ProtocolType type) {
        // Stores the enum's name, so getProtocolType returns that name as a String, or null.
        write(row -> row.setProtocolTypeString(type == null ? null : type.name()));
    }

    @Override
    public String getProtocolType() {
        return read(AoAuthenticationTracker::getProtocolTypeString);
    }

    @Override
    public boolean isConfirmed() {
        return Boolean.TRUE.equals(read(AoAuthenticationTracker::isConfirmed));
    }

    @Override
    public void setConfirmed(boolean confirmed) {
        write(row -> row.setConfirmed(confirmed));
    }

    @Override
    public void setClientId(String clientId) {
        write(row -> row.setClientId(clientId));
    }

    @Override
    public String getClientId() {
        return read(AoAuthenticationTracker::getClientId);
    }

    @Override
    public void setNonce(String nonce) {
        write(row -> row.setNonce(nonce));
    }

    @Override
    public String getNonce() {
        return read(AoAuthenticationTracker::getNonce);
    }

    @Override
    public String getCodeVerifier() {
        return read(AoAuthenticationTracker::getCodeVerifier);
    }

    @Override
    public void setCodeVerifier(String codeVerifier) {
        write(row -> row.setCodeVerifier(codeVerifier));
    }

    @Override
    public void setIdToken(String idToken) {
        write(row -> row.setIdToken(idToken));
    }

    @Override
    public String getIdToken() {
        return read(AoAuthenticationTracker::getIdToken);
    }

    @Override
    public SingleLogoutStatus getSingleLogoutStatus() {
        return read(AoAuthenticationTracker::getSingleLogoutStatus);
    }

    @Override
    public void setSingleLogoutStatus(@Nonnull SingleLogoutStatus singleLogoutStatus) {
        write(row -> row.setSingleLogoutStatus(singleLogoutStatus));
    }

    /**
     * Kept out of Jackson output so that serializing the proxy does not include this label.
     */
    @JsonIgnore
    @Override
    public String toString() {
        return "AuthenticationTracker " + trackerId;
    }
}
