package de.priritor.usersync.builtin.groovyconnector;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a connector script's {@code findUser} and {@code syncSingleUser} get: the identifier of the user to find,
 * the additional data of the request (e.g. login attributes) and what the caller wants overridden.
 */
public class SyncSingleUserWrapper
{
  private final String identifier;
  private final MapStructuredData additionalData;
  private final Map<String, Set<String>> attributesToOverride;
  private final String overridingPrimaryAttribute;
  private final AtlasUserAdapter atlasUserAdapter;
  private final Set<String> knownAttributes;

  public SyncSingleUserWrapper(@Nonnull final String identifier,
                               @Nullable final MapStructuredData additionalData,
                               @Nullable final Map<String, Set<String>> attributesToOverride,
                               @Nullable final String overridingPrimaryAttribute,
                               @Nonnull final AtlasUserAdapter atlasUserAdapter,
                               @Nonnull final Set<String> knownAttributes)
  {
    this.identifier = identifier;
    this.additionalData = additionalData == null ? new MapStructuredData() : additionalData;
    this.attributesToOverride = attributesToOverride == null ? Collections.emptyMap() : attributesToOverride;
    this.overridingPrimaryAttribute = overridingPrimaryAttribute;
    this.atlasUserAdapter = atlasUserAdapter;
    this.knownAttributes = knownAttributes;
  }

  /** The identifier to find the user by, as the caller gave it. */
  @Nonnull
  public String getIdentifier()
  {
    return identifier;
  }

  /** The additional data of the request, e.g. the attributes of a login; empty if none. */
  @Nonnull
  public MapStructuredData getAdditionalData()
  {
    return additionalData;
  }

  /** Attribute values the caller wants written instead of the mapped ones; empty if none. */
  @Nonnull
  public Map<String, Set<String>> getAttributesToOverride()
  {
    return attributesToOverride;
  }

  /** The attribute to find the existing user by instead of the connector's lookup attribute, or null. */
  @Nullable
  public String getOverridingPrimaryAttribute()
  {
    return overridingPrimaryAttribute;
  }

  /** The adapter to the host's users, e.g. to look up an existing user. */
  @Nonnull
  public AtlasUserAdapter getAtlasUserAdapter()
  {
    return atlasUserAdapter;
  }

  /** The attributes the connector's mapping writes. */
  @Nonnull
  public Set<String> getKnownAttributes()
  {
    return knownAttributes;
  }
}
