/*
 * Reports whether Confluence is in read-only mode by asking Confluence's access mode service,
 * injected from the product, on every call. Nothing is cached here, so a change of the mode shows
 * at the next call.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;

import javax.inject.Inject;

/** Confluence Data Center's read-only mode, as its access mode service tells. */
@ConfluenceComponent
public class ConfluenceReadOnlyModeDetector implements ReadOnlyModeDetector {

    private final AccessModeService accessModeService;

    @Inject
    public ConfluenceReadOnlyModeDetector(@ConfluenceImport AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    @Override
    public boolean isReadOnlyMode() {
        return accessModeService.isReadOnlyAccessModeEnabled();
    }
}
