/*
 * Tells the user-sync code whether Confluence is in read-only access mode by delegating to
 * Confluence's access mode service.
 */
package de.priritor.usersync.impl.confluence;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;

import javax.inject.Inject;

@ConfluenceComponent
public class ConfluenceConfluenceReadOnlyModeDetector implements ConfluenceReadOnlyModeDetector {

    private final AccessModeService accessModeService;

    @Inject
    public ConfluenceConfluenceReadOnlyModeDetector(
            @ConfluenceImport AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    @Override
    public boolean isReadOnlyMode() {
        // The service is asked on every call and nothing is cached, so the answer reflects the
        // mode at the moment of the call.
        return accessModeService.isReadOnlyAccessModeEnabled();
    }
}
