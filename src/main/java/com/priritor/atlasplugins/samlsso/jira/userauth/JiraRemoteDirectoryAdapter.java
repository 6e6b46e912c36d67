/*
 * Supplies the Jira side of remote user directory handling and is exported as the
 * RemoteDirectoryAdapter service. The base class receives the directory loader and Crowd service;
 * this class only adds the first-login decision, which it takes from the login count Jira's
 * LoginService keeps for the user name.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.security.Principal;

import javax.inject.Inject;

/**
 * Jira-specific remote directory adapter; determines a first login from Jira's
 * login info.
 */
@JiraComponent
@ExportAsService(RemoteDirectoryAdapter.class)
public class JiraRemoteDirectoryAdapter  extends AbstractRemoteDirectoryAdapter {

	private final LoginService loginService;

	@Inject
	public JiraRemoteDirectoryAdapter(
			final @JiraImport DirectoryInstanceLoader directoryInstanceLoader,
			final @JiraImport CrowdService crowdService,
			final @JiraImport LoginService loginService) {
		super(directoryInstanceLoader, crowdService);
		this.loginService = loginService;
	}

	/**
	 * A user counts as first-time when Jira has no login count or a count of zero, e.g. null gives
	 * true, 0 gives true, 3 gives false; a null principal is never a first login and skips the
	 * lookup.
	 */
	@Override
	protected boolean isFirstLogin(Principal principal) {
		if (principal == null)
			return false;

		final LoginInfo loginInfo = loginService.getLoginInfo(principal.getName());
		return loginInfo.getLoginCount() == null || loginInfo.getLoginCount().longValue() == 0L;
	}

}
