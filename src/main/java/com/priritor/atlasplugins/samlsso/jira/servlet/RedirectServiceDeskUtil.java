/*
 * Decides, from the running plugin configuration, whether a Service Desk portal request should be
 * sent on to SSO. The configured mode has four handled values. ALL and NONE ignore the portal id.
 * SELECTED and ALL_BUT_SELECTED look the id up in the single configured portal list, which works
 * as an allow list in the first mode and as a deny list in the second.
 */
package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class RedirectServiceDeskUtil {
	private final static Logger logger = LoggerFactory.getLogger(RedirectServiceDeskUtil.class);
	/**
	 * Queried on every shouldRedirect call rather than cached in this class.
	 */
	private final RunningConfiguration pluginConfiguration;
	
	public RedirectServiceDeskUtil(RunningConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	/**
	 * A null portalId is allowed: under ALL_BUT_SELECTED it redirects, and under SELECTED it does
	 * not. For example, with the list ["3"], id "3" gives false for ALL_BUT_SELECTED and true for
	 * SELECTED, and id "7" gives the reverse.
	 */
	public boolean shouldRedirect(@Nullable String portalId) {
		if (pluginConfiguration.getRedirectServiceDeskPortals() == ConfigurationData.RedirectServiceDeskPortals.NONE) {
			logger.debug("ServiceDesk login redirection is disabled, not redirecting");
			return false;
		}

		if (pluginConfiguration.getRedirectServiceDeskPortals() == ConfigurationData.RedirectServiceDeskPortals.ALL) {
			logger.debug("ServiceDesk login redirection is enabled for all portals, redirecting");
			return true;
		}

		if (pluginConfiguration.getRedirectServiceDeskPortals() == ConfigurationData.RedirectServiceDeskPortals.ALL_BUT_SELECTED) {
			// exclude can not be used without a portal id
			if (portalId != null
					&& pluginConfiguration.getServiceDeskPortalsToRedirect().contains(portalId)) {
				logger.debug("ServiceDesk portal {} is listed as portal not to redirect, not redirecting", portalId);
				return false;
			} else {
				logger.debug("ServiceDesk portal {} is not listed as portal not to redirect, redirecting", portalId);
				return true;
			}
		} else if (pluginConfiguration.getRedirectServiceDeskPortals() == ConfigurationData.RedirectServiceDeskPortals.SELECTED) {
			// redirection can not be used without a portal id
			if (portalId != null
					&& pluginConfiguration.getServiceDeskPortalsToRedirect().contains(portalId)) {
				logger.debug("ServiceDesk portal {} is listed as portal to redirect, redirecting", portalId);
				return true;
			} else {
				logger.debug("ServiceDesk portal {} is not listed as portal to redirect, not redirecting", portalId);
				return false;
			}
		} else {
			// Reached only when the mode is null or a value none of the branches above handles,
			// and then no redirect happens.
			logger.warn("Unknown redirectServiceDeskPortals value: {}, not redirecting", pluginConfiguration.getRedirectServiceDeskPortals());
			return false;
		}
	}

}
