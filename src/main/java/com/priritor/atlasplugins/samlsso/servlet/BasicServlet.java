/*
 * Base for the plugin's servlets. It keeps the SSO service, the running configuration fetched once
 * at construction and the template renderer, and routes GET and POST to the abstract
 * processRequest. Subclasses may override doGet or doPost to bypass processRequest. The error
 * helpers differ in where their template comes from: sendGeneralError renders a fixed template
 * path, sendError and sendErrorWithTracker delegate to ServletUtil with the configured error page
 * template, and sendServiceDeskError renders the configured service desk fragment.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class BasicServlet extends HttpServlet {

  protected final SamlSsoService samlSsoService;
  /**
   * Taken from the service once in the constructor. The error helpers read their templates from
   * this object rather than calling getRunningConfiguration again.
   */
  protected final RunningConfiguration runningConfiguration;
  protected final TemplateRenderer renderer;

  private static final long serialVersionUID = 5671437898336110647L;

  protected BasicServlet(
      SamlSsoService samlSsoService,
      TemplateRenderer renderer) {
    this.samlSsoService = samlSsoService;
    this.runningConfiguration = samlSsoService.getRunningConfiguration();
    this.renderer = renderer;
  }

  /**
   * This is the main entrance method that processes the request coming in.
   *
   * @param req A request
   * @param resp A response
   * @throws ServletException on servlet errors
   * @throws IOException on I/O errors
   */
  public abstract void processRequest(
      @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp)
      throws ServletException, IOException;

  /**
   * Overload that renders the page without a stack trace.
   */
  protected void sendGeneralError(HttpServletResponse response, int statusCode, String message)
      throws IOException {
    sendGeneralError(response, statusCode, message, null);
  }

  protected void sendGeneralError(
      @Nonnull HttpServletResponse response,
      int statusCode,
      @Nonnull String message,
      @Nullable Throwable throwable)
      throws IOException {
    // Content type, caching headers and status are set before the writer is obtained and the
    // template rendered, because changes after the response is committed have no effect.
    response.setContentType("text/html;charset=utf-8");
    response.setHeader("cache-control", "no-cache, no-store, must-revalidate");
    response.setStatus(statusCode);
    Map<String, Object> ctx = new HashMap<>();
    ctx.put("message", message);
    // TODO: probably we should config whether stack traces should be shown or not.
    if (throwable != null) {
      // Only a non-null throwable adds the stacktrace key, so otherwise the template finds no such
      // entry.
      ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
    }
    renderer.render("web/generalError/generalError.vm", ctx, response.getWriter());
  }

  protected void sendError(
      @Nonnull HttpServletResponse resp,
      @Nullable String userid,
      @Nullable String message,
      @Nullable Throwable throwable)
      throws IOException {
    // Passes a null status message to the five-argument variant.
    sendError(resp, userid, message, null, throwable);
  }

  protected void sendError(
      @Nonnull HttpServletResponse resp,
      @Nullable String userid,
      @Nullable String message,
      @Nullable String statusMessage,
      @Nullable Throwable throwable)
      throws IOException {
    // Builds the page through ServletUtil from the relative no-SSO login URL, the SSO initiation
    // URL and the configured error page template.
    ServletUtil.sendErrorHelper(
        resp,
        userid,
        message,
        statusMessage,
        samlSsoService.getRelativeNossoLoginPageUrl(),
        samlSsoService.getRelativeInitiateSSOUrl(),
        throwable,
        runningConfiguration.getErrorPageTemplate(),
        renderer);
  }

  protected void sendErrorWithTracker(
      @Nonnull HttpServletResponse resp,
      @Nullable String userid,
      @Nullable String message,
      AuthenticationTracker tracker)
      throws IOException {
    // Works like sendError, but hands the tracker to a different ServletUtil overload in place of
    // a status message and throwable.
    ServletUtil.sendErrorHelper(
        resp,
        userid,
        message,
        samlSsoService.getRelativeNossoLoginPageUrl(),
        samlSsoService.getRelativeInitiateSSOUrl(),
        tracker,
        runningConfiguration.getErrorPageTemplate(),
        renderer);
  }

  /**
   * Unlike sendGeneralError, this sets no status code and renders the configured template text as
   * a fragment, then writes the whole result at once. With a relative base URL of "/jira", the
   * login link becomes "/jira/servicedesk/customer/user/login?nosso".
   */
  protected void sendServiceDeskError(@Nonnull HttpServletResponse resp, @Nonnull String message)
      throws IOException {
    String fragment = runningConfiguration.getServiceDeskErrorPageTemplate();
    Map<String, Object> ctx = new HashMap<>();
    ctx.put("loginurl", samlSsoService.getRelativeBaseUrl() + "/servicedesk/customer/user/login?nosso");
    ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
    ctx.put("message", message);
    resp.setContentType("text/html;charset=utf-8");
    resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");

    String result = renderer.renderFragment(fragment, ctx);
    resp.getWriter().write(result);
  }

  /**
   * Both methods hand the request to processRequest unchanged.
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    processRequest(req, resp);
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    processRequest(req, resp);
  }
}
