/*
 * Jira-specific directory adapter, exported as the DirectoryAdapter service. It passes the remote
 * adapter, the transaction template and the Crowd directory services to AbstractDirectoryAdapter.
 * It adds Jira group lookup and an optional pre-authentication event. The event class is looked up
 * by name at run time, so the same code runs whether or not the running Jira provides that class.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ExportAsService(DirectoryAdapter.class)
public class JiraDirectoryAdapter extends AbstractDirectoryAdapter {
	private final GroupPickerSearchService groupPickerSearchService;
	private final EventPublisher eventPublisher;
	private final static Logger logger = LoggerFactory.getLogger(JiraDirectoryAdapter.class);

	@Inject
	public JiraDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter,
			@JiraImport TransactionTemplate transactionTemplate,
			@JiraImport DirectoryManager directoryManager,
			@JiraImport CrowdDirectoryService crowdDirectoryService,
			@JiraImport GroupPickerSearchService groupPickerSearchService,
			@JiraImport EventPublisher eventPublisher) {
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);

		this.groupPickerSearchService = groupPickerSearchService;
		this.eventPublisher = eventPublisher;
	}

	@Override
	public @Nonnull
	List<String> getGroupNames() {
		// Always empty, whatever groups exist; groupExists is answered separately by a lookup by
		// name.
		return Collections.emptyList();
	}

	@Override
	public boolean groupExists(String name) {
		// A null result from the group picker service, as for an unknown name, means false.
		return groupPickerSearchService.getGroupByName(name) != null;
	}

	@Override
	public void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username) {
		Class<?> eventToFire = null;

		try {
			// The false flag loads the class without running its static initialisers. The plugin's
			// own class loader is used, so the class must be visible to it.
			eventToFire = Class.forName("com.atlassian.jira.event.user.BeforeUserAuthenticate", false,
					this.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			// Each failure step below logs at debug level and returns without publishing, so no
			// exception from the lookup or construction reaches the caller.
			logger.debug("Looks like the BeforeUserAuthenticate event is not present, thus not firing, bc ", e);
			return;
		}

		Constructor<?> cons = null;
		try {
			// Requires a public constructor taking exactly one String, which receives the
			// username.
			cons = eventToFire.getConstructor(String.class);
		} catch (NoSuchMethodException e) {
			logger.debug("Could not load constructor for BeforeUserAuthenticate event: ", e);
			return;
		}

		Object beforeUserAuthenticateEvent = null;
		try {
			beforeUserAuthenticateEvent = cons.newInstance(username);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			logger.debug("Cannot call constructor on BeforeUserAuthenticateEvent because ", e);
			return;
		}
		// Exceptions thrown by publish itself are not caught here.
		eventPublisher.publish(beforeUserAuthenticateEvent);
		logger.debug("We have sent {}", beforeUserAuthenticateEvent.getClass().getName());
	}
}
