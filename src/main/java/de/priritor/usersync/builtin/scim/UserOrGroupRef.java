/*
 * Names one member of a SCIM group, either a user by id or a group by name, built only through the
 * two static factories because the constructor is private. Instances are immutable. Equality needs
 * both the id string and the type to match, so a user and a group sharing a string stay distinct,
 * and hashCode uses the same two fields.
 */
package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A member of a SCIM group: a user by its id (ATTR_ID) or a group by its name.
 */
public final class UserOrGroupRef {

  /**
   * The kind of member; {@link #getValue()} is the SCIM member "type".
   */
  public enum Type {
    USER("User"),
    GROUP("Group");

    private final String value;

    Type(String value) {
      this.value = value;
    }

    @Nonnull
    public String getValue() {
      return value;
    }
  }

  @Nonnull
  private final String id;
  @Nonnull
  private final Type type;

  private UserOrGroupRef(@Nonnull String id, @Nonnull Type type) {
    this.id = id;
    this.type = type;
  }

  @Nonnull
  public static UserOrGroupRef createUserRef(@Nonnull String id) {
    return new UserOrGroupRef(id, Type.USER);
  }

  @Nonnull
  public static UserOrGroupRef createGroupRef(@Nonnull String groupName) {
    return new UserOrGroupRef(groupName, Type.GROUP);
  }

  @Nonnull
  @JsonProperty
  public String getId() {
    return id;
  }

  @Nonnull
  @JsonProperty
  public Type getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UserOrGroupRef)) {
      return false;
    }
    UserOrGroupRef other = (UserOrGroupRef) o;
    return id.equals(other.id) && type == other.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, type);
  }

  @Override
  public String toString() {
    // Prints the SCIM type and then the id, e.g. a user ref for 42 gives User:42.
    return type.getValue() + ":" + id;
  }
}
