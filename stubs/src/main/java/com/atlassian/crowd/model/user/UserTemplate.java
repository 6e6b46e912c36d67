// Stand-in for the Atlassian host API: Crowd's mutable user for adding and updating.
package com.atlassian.crowd.model.user;

/** A user to add or update. */
public class UserTemplate implements User {

    private final String name;
    private final long directoryId;
    private String displayName;
    private String emailAddress = "";
    private boolean active = true;
    private String externalId;

    public UserTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
        this.displayName = name;
    }

    public UserTemplate(User user) {
        this(user.getName(), user.getDirectoryId());
        displayName = user.getDisplayName();
        emailAddress = user.getEmailAddress();
        active = user.isActive();
        externalId = user.getExternalId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
