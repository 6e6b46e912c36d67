package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.security.Principal;

import javax.inject.Inject;

/**
 * The {@link RemoteDirectoryAdapter} of Confluence and Bamboo: a login is the first if Crowd has no last
 * authentication of the user.
 */
@ConfluenceComponent
@BambooComponent
@ExportAsService(RemoteDirectoryAdapter.class)
public class CrowdRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

	/** The user attribute where Crowd keeps the time of the last authentication. */
	static final String LAST_AUTHENTICATED = "lastAuthenticated";

	@Inject
	public CrowdRemoteDirectoryAdapter(@ComponentImport DirectoryInstanceLoader directoryInstanceLoader,
			@ComponentImport CrowdService crowdService) {
		super(directoryInstanceLoader, crowdService);
	}

	@Override
	protected boolean isFirstLogin(Principal principal) {
		if (principal == null) {
			return false;
		}
		UserWithAttributes user = crowdService.getUserWithAttributes(principal.getName());
		return user != null && user.getValue(LAST_AUTHENTICATED) == null;
	}
}
