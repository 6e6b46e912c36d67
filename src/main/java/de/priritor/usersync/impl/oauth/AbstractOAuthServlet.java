package de.priritor.usersync.impl.oauth;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the servlets of the connector OAuth pages: they answer with a page from their Velocity template that
 * shows whether the step succeeded and a message (template context: {@code success}, {@code message}, HTML-escaped).
 */
public abstract class AbstractOAuthServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthServlet.class);

    private final transient TemplateRenderer templateRenderer;
    @Nonnull
    private final String template;

    protected AbstractOAuthServlet(@Nonnull TemplateRenderer templateRenderer, @Nonnull String template) {
        this.templateRenderer = templateRenderer;
        this.template = template;
    }

    /**
     * Answers with the page showing a failure.
     */
    protected void renderErrorPage(int status, @Nonnull String message, @Nonnull HttpServletResponse resp) {
        renderPage(status, false, message, resp);
    }

    /**
     * Answers with the page.
     *
     * @param status the HTTP status
     * @param success whether the step succeeded
     * @param message the message shown
     * @param resp the response
     */
    protected void renderPage(int status, boolean success, @Nonnull String message, @Nonnull HttpServletResponse resp) {
        final Map<String, Object> context = new HashMap<>();
        context.put("success", success);
        context.put("message", StringEscapeUtils.escapeHtml(message));
        resp.setStatus(status);
        resp.setContentType("text/html;charset=UTF-8");
        try {
            templateRenderer.render(template, context, resp.getWriter());
        } catch (IOException e) {
            logger.error("Rendering {} failed", template, e);
        }
    }
}
