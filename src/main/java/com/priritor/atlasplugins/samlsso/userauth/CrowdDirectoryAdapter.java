/*
 * Answers group questions for Confluence and Bamboo from Crowd. A group exists when any active
 * directory finds it by name, the list of group names is always empty, and the Jira-only event
 * does nothing. It is registered as a component of those two products and exported as the
 * DirectoryAdapter service, using the Crowd services its base class holds.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The {@link DirectoryAdapter} of Confluence and Bamboo: groups are looked up in the active Crowd directories. */
@ConfluenceComponent
@BambooComponent
@ExportAsService(DirectoryAdapter.class)
public class CrowdDirectoryAdapter extends AbstractDirectoryAdapter {

	private static final Logger logger = LoggerFactory.getLogger(CrowdDirectoryAdapter.class);

	@Inject
	public CrowdDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter,
			@ComponentImport TransactionTemplate transactionTemplate,
			@ComponentImport DirectoryManager directoryManager,
			@ComponentImport CrowdDirectoryService crowdDirectoryService) {
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
	}

	@Override
	public boolean groupExists(String name) {
		// Directories are searched in the order Crowd returns them, and the first hit returns true
		// without looking further.
		for (Directory directory : crowdDirectoryService.findAllDirectories()) {
			// Inactive directories are skipped, so a group that exists only in a disabled
			// directory counts as absent.
			if (!directory.isActive()) {
				continue;
			}
			try {
				if (directoryManager.findGroupWithAttributesByName(directory.getId(), name) != null) {
					return true;
				}
			} catch (GroupNotFoundException | DirectoryNotFoundException e) {
				// A missing group, or a directory not found, is an expected case here: it is only
				// traced, and the search moves on to the next directory.
				logger.trace("Group {} not in directory {}", name, directory.getName());
			} catch (OperationFailedException e) {
				// Other lookup failures are logged as warnings but do not stop the search; if no
				// directory finds the group, the result is false, so a failing directory reads as
				// having no such group.
				logger.warn("Looking up group {} in directory {} failed", name, directory.getName(), e);
			}
		}
		return false;
	}

	@Override
	@Nonnull
	public List<String> getGroupNames() {
		// This host does not list its groups, which the DirectoryAdapter contract allows.
		return Collections.emptyList();
	}

	/** Only Jira has the event. */
	@Override
	public void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username) {
	}
}
