/*
 * Fills a template context from a failed login's user, message and URLs, then writes the rendered
 * error page with status 403 and caching turned off. Both public helpers share context and render:
 * the first adds a status message and the stack trace of a given throwable, and the second adds
 * the tracker's id and status message.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Renders the configured error page of a failed SSO login (status 403). */
public final class ServletUtil {

    private static final Logger logger = LoggerFactory.getLogger(ServletUtil.class);

    private ServletUtil() {
    }

    /**
     * The error page with {@code $message}, {@code $statusmessage}, {@code $userid}, {@code $loginurl} (the nosso
     * login page), {@code $ssourl}, {@code $stacktrace}.
     */
    public static void sendErrorHelper(@Nonnull HttpServletResponse resp, @Nullable String userid, @Nullable String message,
                                       @Nullable String statusMessage, @Nonnull String nossoUrl, @Nonnull String ssoUrl,
                                       @Nullable Throwable throwable, @Nonnull String template,
                                       @Nonnull TemplateRenderer renderer) throws IOException {
        // context turns a null user id or message into an empty string, so templates never see
        // null for them.
        Map<String, Object> ctx = context(userid, message, nossoUrl, ssoUrl);
        ctx.put("statusmessage", statusMessage == null ? "" : statusMessage);
        // The stack trace is added only when there is a throwable, which is also logged at debug
        // level with the user id and message.
        if (throwable != null) {
            logger.debug("SSO error for {}: {}", userid, message, throwable);
            ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
        }
        render(resp, template, ctx, renderer);
    }

    /** The error page of a tracked login: also {@code $trackerid} and the tracker's status message. */
    public static void sendErrorHelper(@Nonnull HttpServletResponse resp, @Nullable String userid, @Nullable String message,
                                       @Nonnull String nossoUrl, @Nonnull String ssoUrl, @Nonnull AuthenticationTracker tracker,
                                       @Nonnull String template, @Nonnull TemplateRenderer renderer) throws IOException {
        Map<String, Object> ctx = context(userid, message, nossoUrl, ssoUrl);
        // A null status message becomes an empty string, while a tracker id is put as it is, even
        // when it is null.
        ctx.put("statusmessage", tracker.getStatusMessage() == null ? "" : tracker.getStatusMessage());
        ctx.put("trackerid", tracker.getTrackerId());
        render(resp, template, ctx, renderer);
    }

    private static Map<String, Object> context(String userid, String message, String nossoUrl, String ssoUrl) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("userid", userid == null ? "" : userid);
        ctx.put("message", message == null ? "" : message);
        ctx.put("loginurl", nossoUrl);
        ctx.put("ssourl", ssoUrl);
        return ctx;
    }

    private static void render(HttpServletResponse resp, String template, Map<String, Object> ctx, TemplateRenderer renderer)
            throws IOException {
        // The status and headers are set before the body is written, since they cannot change once
        // the response is committed.
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        resp.setContentType("text/html;charset=utf-8");
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.getWriter().write(renderer.renderFragment(template, ctx));
    }
}
