// Stand-in for the Atlassian host API: atlassian-template-renderer's TemplateRenderer, not the real one.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/** Renders Velocity templates. */
public interface TemplateRenderer {

    /** Renders the template (a resource name on the plug-in's classpath) with the context to the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;

    /** Renders the template text with the context. */
    String renderFragment(String fragment, Map<String, Object> context);
}
