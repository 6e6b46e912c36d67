// Stand-in for the Atlassian host API: Crowd's model group with its attributes.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.embedded.api.Attributes;

/** A model group with its custom attributes. */
public interface GroupWithAttributes extends Group, Attributes {
}
