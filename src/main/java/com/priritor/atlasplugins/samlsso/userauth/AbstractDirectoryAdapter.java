/*
 * Holds the Crowd and transaction services that a product's directory adapter is built from, and
 * answers whether a directory exists by asking Crowd for it by ID. Subclasses add the group
 * lookups and use the protected fields directly. The fields are set once, in the constructor.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;

/**
 * The {@link DirectoryAdapter} of a product over Crowd; the product adds the group lookup.
 */
public abstract class AbstractDirectoryAdapter implements DirectoryAdapter {

	protected final RemoteDirectoryAdapter remoteDirectoryAdapter;
	protected final TransactionTemplate transactionTemplate;
	protected final DirectoryManager directoryManager;
	protected final CrowdDirectoryService crowdDirectoryService;

	protected AbstractDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, TransactionTemplate transactionTemplate,
									   DirectoryManager directoryManager, CrowdDirectoryService crowdDirectoryService) {
		this.remoteDirectoryAdapter = remoteDirectoryAdapter;
		this.transactionTemplate = transactionTemplate;
		this.directoryManager = directoryManager;
		this.crowdDirectoryService = crowdDirectoryService;
	}

	@Override
	public boolean directoryExists(long directoryId) {
		// Any directory Crowd returns for the ID counts as existing, whether or not it is active;
		// the group lookup in CrowdDirectoryAdapter, by contrast, skips inactive directories.
		return crowdDirectoryService.findDirectoryById(directoryId) != null;
	}
}
