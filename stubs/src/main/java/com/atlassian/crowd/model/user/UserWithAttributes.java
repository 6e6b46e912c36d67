// Stand-in for the Atlassian host API: Crowd's model user with its attributes.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.embedded.api.Attributes;

/** A model user with its custom attributes. */
public interface UserWithAttributes extends User, Attributes {
}
