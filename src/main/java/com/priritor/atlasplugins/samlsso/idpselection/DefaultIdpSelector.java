/*
 * Picks the default identity provider as the running-configuration entry with the lowest weight.
 * It reads the list again on each call.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultIdpSelector {

    private static final Logger logger = LoggerFactory.getLogger(DefaultIdpSelector.class);

    private final RunningConfiguration pluginConfiguration;

    @Inject
    public DefaultIdpSelector(RunningConfiguration runningConfiguration) {
        this.pluginConfiguration = runningConfiguration;
    }

    public int getDefaultIdPId() {
        int minWeight = Integer.MAX_VALUE;
        // Starts at 1, so an empty list returns id 1 and logs weight Integer.MAX_VALUE. The strict
        // < keeps the first of equal weights: weights 5, 3, 3 give the second entry's id.
        int idpId = 1;
        for (CommonRunningIdpConfiguration cfg : pluginConfiguration.getRunningIdPConfigurations()) {
            if (cfg.getWeight() < minWeight) {
                minWeight = cfg.getWeight();
                idpId = cfg.getId();
            }
        }
        logger.debug("Default idp is {} with weight {}", idpId, minWeight);
        return idpId;
    }
}
