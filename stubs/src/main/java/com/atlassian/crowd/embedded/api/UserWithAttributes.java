// Stand-in for the Atlassian host API: Crowd's user with its attributes.
package com.atlassian.crowd.embedded.api;

/** A user with its custom attributes. */
public interface UserWithAttributes extends User, Attributes {
}
