/*
 * Holds the SCIM connector settings as a mutable bean that Jackson fills through the no-argument
 * constructor and the setters, skipping unknown JSON properties. Field initializers set the
 * defaults: token auth, a newly generated random token, empty IP lists, the X-Forwarded-For header
 * and a result age of 1440 minutes. The copy constructor copies the base settings through super
 * and then each SCIM field through its setter, so the null fallbacks of the setters also apply to
 * copies. sanitize builds such a copy and overwrites its token. All instances share one static
 * list of default attribute mappings.
 */
package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.commons.util.Elvis;
import de.priritor.commons.util.PasswordUtil;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl
        implements ScimConnectorConfiguration {
    /**
     * The static block fills this list once, and createDefaultAttributeTransformationConfigs hands
     * out this same instance, so every caller and every configuration shares it.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

    static {
        // Of the six mappings, only this one has true as the first flag, and only the groups
        // mapping has false as the second. The externalId value lands in a CROWD attribute named
        // by the same constant that getDefaultFindByAttributeName returns.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("externalId"),
                new Target(Target.Type.CROWD, ScimConnector.ATTRIBUTE_SCIM_EXTERNAL_ID),
                true,
                true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("userName"),
                new Target(Target.Type.SYSTEM, "ATTR_NAME"),
                false,
                true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("displayName"),
                new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"),
                false,
                true));
        // The script returns the value of the first entry in emails and stops. For entries with
        // values "a" and "b" it yields "a". If the key is missing, or the list is empty so the
        // loop never runs, it returns DROP.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy(
                "if(con.containsKey(\"emails\")) {\n" +
                        "    for(email in con.emails) {\n" +
                        "        return email.value\n" +
                        "    }    \n" +
                        "}\n" +
                        "return DROP"),
                new Target(Target.Type.SYSTEM, "ATTR_EMAIL"),
                false,
                true));
        // The script maps every groups entry to its value, so groups with values "g1" and "g2"
        // yield the list ["g1", "g2"]. A missing key yields DROP.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createGroovy(
                "if(con.containsKey(\"groups\")) {\n" +
                        "    return con.groups.collect {it.value}    \n" +
                        "}\n" +
                        "return DROP"),
                new Target(Target.Type.SYSTEM, "ATTR_GROUPS"),
                false,
                false));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("active"),
                new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"),
                false,
                true));
    }

    @Nonnull
    private AuthMethod authMethod = AuthMethod.TOKEN;
    @Nonnull
    private String token = PasswordUtil.generateSecureRandomToken();
    @Nonnull
    private List<String> allowedIPs = new ArrayList<>();
    private boolean isReverseProxySupportEnabled = false;
    @Nonnull
    private List<String> trustedReverseProxyIpAddresses = new ArrayList<>();
    @Nonnull
    private String realIpAddressHeaderName = "X-Forwarded-For";
    private boolean isHideLocalDirectoryGroups = false;
    /**
     * The value is in minutes, so 1440 means 24 hours. ScimConnectorFactory.validate rejects 0 and
     * negative values.
     */
    private long maxSyncResultAge = 1440L;

    /**
     * Creates a new configuration, used primarily for json deserialization
     */
    public ScimConnectorConfigurationImpl() {
    }

    /**
     * Creates a new configuration from any configuration
     *
     * @param configuration the configuration to copy from
     */
    public ScimConnectorConfigurationImpl(ScimConnectorConfiguration configuration) {
        // The setter calls run after super, so values read from the source pass through the same
        // null handling as deserialized values.
        super(configuration);
        setAuthMethod(configuration.getAuthMethod());
        setToken(configuration.getToken());
        setAllowedIPs(configuration.getAllowedIPs());
        setReverseProxySupportEnabled(configuration.isReverseProxySupportEnabled());
        setTrustedReverseProxyIpAddresses(configuration.getTrustedReverseProxyIpAddresses());
        setRealIpAddressHeaderName(configuration.getRealIpAddressHeaderName());
        setHideLocalDirectoryGroups(configuration.isHideLocalDirectoryGroups());
        setMaxSyncResultAge(configuration.getMaxSyncResultAge());
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        // Lookups use the same attribute that the first default mapping fills from the SCIM
        // externalId.
        return ScimConnector.ATTRIBUTE_SCIM_EXTERNAL_ID;
    }

    @Override
    @Nonnull
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Override
    @Nonnull
    public ScimConnectorConfigurationImpl sanitize() {
        // The token is changed only on the copy, so this configuration keeps its real token.
        ScimConnectorConfigurationImpl sanitized = new ScimConnectorConfigurationImpl(this);
        sanitized.setToken("<<SENSITIVE DATA REMOVED>>");
        return sanitized;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return ScimConnector.class;
    }

    @Nonnull
    @Override
    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(@Nullable AuthMethod authMethod) {
        // A null argument, for example from a missing JSON value, falls back to TOKEN, which keeps
        // the getter's @Nonnull promise.
        this.authMethod = Elvis.ifNull(authMethod, AuthMethod.TOKEN);
    }

    @Nonnull
    @Override
    public String getToken() {
        return token;
    }

    public void setToken(@Nullable String token) {
        // Java evaluates the fallback argument before the call, so a fresh token is generated on
        // every call, even when a non-null token is passed.
        this.token = Elvis.ifNull(token, PasswordUtil.generateSecureRandomToken());
    }

    @Nonnull
    @Override
    public List<String> getAllowedIPs() {
        return allowedIPs;
    }

    public void setAllowedIPs(@Nullable List<String> allowedIPs) {
        // A null argument is replaced by a new empty list.
        this.allowedIPs = Elvis.ifNull(allowedIPs, new ArrayList<>());
    }

    @Override
    public boolean isHideLocalDirectoryGroups() {
        return isHideLocalDirectoryGroups;
    }

    public void setHideLocalDirectoryGroups(boolean hideLocalDirectoryGroups) {
        isHideLocalDirectoryGroups = hideLocalDirectoryGroups;
    }

    @Override
    public long getMaxSyncResultAge() {
        return maxSyncResultAge;
    }

    public void setMaxSyncResultAge(long maxSyncResultAge) {
        this.maxSyncResultAge = maxSyncResultAge;
    }

    @Override
    public boolean isReverseProxySupportEnabled() {
        return isReverseProxySupportEnabled;
    }

    public void setReverseProxySupportEnabled(boolean enableReverseProxy) {
        isReverseProxySupportEnabled = enableReverseProxy;
    }

    @Nonnull
    @Override
    public List<String> getTrustedReverseProxyIpAddresses() {
        return trustedReverseProxyIpAddresses;
    }

    public void setTrustedReverseProxyIpAddresses(@Nonnull List<String> trustedReverseProxyIpAddresses) {
        // Unlike the auth method, token and allowed-IP setters, this setter stores its argument as
        // given, with no null replacement.
        this.trustedReverseProxyIpAddresses = trustedReverseProxyIpAddresses;
    }

    @Nonnull
    @Override
    public String getRealIpAddressHeaderName() {
        return realIpAddressHeaderName;
    }

    public void setRealIpAddressHeaderName(@Nonnull String realIpAddressHeaderName) {
        // The header name is stored as given. ScimConnectorFactory.validate checks it for
        // emptiness only when reverse proxy support is enabled.
        this.realIpAddressHeaderName = realIpAddressHeaderName;
    }

    /**
     * TOKEN is both the field default and the fallback when null is set.
     */
    public enum AuthMethod {
        BASIC, TOKEN
    }
}
