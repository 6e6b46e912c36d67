/*
 * Holds the settings of the test connector: raw test data, how many users and groups, the e-mail
 * domain and a minimal time per user. It also supplies the connector's default attribute
 * transformations, its default lookup attribute and the connector class. Jackson maps it from JSON
 * and skips unknown properties. The copy constructor copies every field, and sanitize returns such
 * a copy.
 */
package de.priritor.usersync.builtin.testconnector;

import static de.priritor.retransform.config.Source.createSingle;
import static de.priritor.retransform.config.Target.Type.CROWD;
import static de.priritor.retransform.config.Target.Type.SYSTEM;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.retransform.config.AttributeTransformationConfig;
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
public class TestConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements TestConnectorConfiguration {

    @Nullable
    private String testData;
    /**
     * The field initializers are the defaults for a new configuration and for JSON that lacks the
     * property, because Jackson starts from the no-argument constructor.
     */
    private int count = 10;
    private int groupCount = 3;
    /**
     * Never null, because setEmailDomain turns null into an empty string. The domain may therefore
     * be empty.
     */
    @Nonnull
    private String emailDomain = "example.com";
    private long minimalTimePerUser = 0;

    public TestConnectorConfigurationImpl() {
    }

    /**
     * The base fields are copied by super. The rest go through the setters, so a null e-mail
     * domain from the other configuration becomes "" here.
     */
    public TestConnectorConfigurationImpl(@Nonnull TestConnectorConfiguration other) {
        super(other);
        setTestData(other.getTestData());
        setCount(other.getCount());
        setGroupCount(other.getGroupCount());
        setEmailDomain(other.getEmailDomain());
        setMinimalTimePerUser(other.getMinimalTimePerUser());
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        final List<AttributeTransformationConfig> configs = new ArrayList<>();
        // Maps the connector's unique id attribute to the CROWD target of the same name. Only this
        // entry passes true as the third constructor argument; USERID, FULLNAME and EMAIL pass
        // false and go to SYSTEM targets.
        configs.add(new AttributeTransformationConfig(createSingle(TestConnector.TESTCONNECTOR_ATTRIBUTE_ID), new Target(CROWD, TestConnector.TESTCONNECTOR_ATTRIBUTE_ID), true, true));
        configs.add(new AttributeTransformationConfig(createSingle("USERID"), new Target(SYSTEM, "ATTR_NAME"), false, true));
        configs.add(new AttributeTransformationConfig(createSingle("FULLNAME"), new Target(SYSTEM, "ATTR_FULLNAME"), false, true));
        configs.add(new AttributeTransformationConfig(createSingle("EMAIL"), new Target(SYSTEM, "ATTR_EMAIL"), false, true));
        // The group transformation constant goes last, after the four attribute mappings.
        configs.add(GROUP_TRANSFORMATION);
        return configs;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        // The same attribute that the first default transformation reads, so lookups by default
        // use the unique id.
        return TestConnector.TESTCONNECTOR_ATTRIBUTE_ID;
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        // Returns a new copy built by the copy constructor. No field is cleared, and later changes
        // to the copy leave this object unchanged.
        return new TestConnectorConfigurationImpl(this);
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return TestConnector.class;
    }

    @Nullable
    @Override
    public String getTestData() {
        return testData;
    }

    public void setTestData(@Nullable String testData) {
        this.testData = testData;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    @Nonnull
    @Override
    public String getEmailDomain() {
        return emailDomain;
    }

    public void setEmailDomain(@Nullable String emailDomain) {
        // Keeps the @Nonnull contract of getEmailDomain: null is stored as "".
        this.emailDomain = emailDomain == null ? "" : emailDomain;
    }

    @Override
    public long getMinimalTimePerUser() {
        return minimalTimePerUser;
    }

    public void setMinimalTimePerUser(long minimalTimePerUser) {
        this.minimalTimePerUser = minimalTimePerUser;
    }
}
