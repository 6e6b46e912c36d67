package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;

import java.security.Principal;

/**
 * The {@link RemoteDirectoryAdapter} of a product, which tells whether a login is the user's first.
 */
public abstract class AbstractRemoteDirectoryAdapter implements RemoteDirectoryAdapter {

	protected final DirectoryInstanceLoader directoryInstanceLoader;
	protected final CrowdService crowdService;

	protected AbstractRemoteDirectoryAdapter(DirectoryInstanceLoader directoryInstanceLoader, CrowdService crowdService) {
		this.directoryInstanceLoader = directoryInstanceLoader;
		this.crowdService = crowdService;
	}

	/** Whether the user never logged in before. */
	protected abstract boolean isFirstLogin(Principal principal);
}
