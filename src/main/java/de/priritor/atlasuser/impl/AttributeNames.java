package de.priritor.atlasuser.impl;

/**
 * The attribute names the library gives meaning to. A user's own fields are attributes ({@link #NAME},
 * {@link #FULLNAME}, {@link #EMAIL}, {@link #ACTIVE}, {@link #ID}), so are its direct groups ({@link #GROUPS});
 * every other name is a custom attribute of the user.
 */
public final class AttributeNames {

    /** The user name. */
    public static final String NAME = "ATTR_NAME";
    /** The display name. */
    public static final String FULLNAME = "ATTR_FULLNAME";
    public static final String EMAIL = "ATTR_EMAIL";
    /** "true" or "false". */
    public static final String ACTIVE = "ATTR_ACTIVE";
    /** The user's external id: stays when the user is renamed; a new user gets a random one. */
    public static final String ID = "ATTR_ID";
    /** Read only: the user key, the name in lower case. */
    public static final String USER_KEY = "ATTR_USER_KEY";
    /** The names of the groups the user is a direct member of in its directory. */
    public static final String GROUPS = "ATTR_GROUPS";
    /** Written only: regular expressions of groups a write of {@link #GROUPS} must not take the user out of. */
    public static final String GROUPS_TO_KEEP = "ATTR_GROUPS_TO_KEEP";
    /** Read only: "true" if the host counts the user as an administrator. */
    public static final String IS_ADMIN = "ATTR_IS_ADMIN";
    /** Read only: "true" if the host counts the user as a system administrator. */
    public static final String IS_SYSADMIN = "ATTR_IS_SYSADMIN";
    /** Read only: milliseconds of the last write of the user by this library (also when nothing changed). */
    public static final String TIMESTAMP = "ATLAS_USER_TIMESTAMP";
    /** Read only: milliseconds of the last simulated write; kept in memory, the directory is not changed. */
    public static final String SIMULATE_TIMESTAMP = "ATLAS_USER_SIMULATE_TIMESTAMP";
    /** The name of a group. */
    public static final String GROUPNAME = "ATTR_GROUPNAME";
    /** Ids of a group's members as a caller passes them on; not stored with the group. */
    public static final String MEMBERS = "ATTR_MEMBERS";

    private AttributeNames() {
    }
}
