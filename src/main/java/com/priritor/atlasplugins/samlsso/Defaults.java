package com.priritor.atlasplugins.samlsso;

/**
 * The default Velocity templates of the SSO pages; the configuration holds one of them while it is not changed.
 */
public final class Defaults {

    private Defaults() {
    }

    /** After a login: {@code $redirectUrl}. */
    public static final String DEFAULT_LOGGEDINPAGETEMPLATE = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=$redirectUrl\"/>"
            + "<title>Logged in</title></head><body><p>You are logged in. <a href=\"$redirectUrl\">Continue</a></p></body></html>";

    /** After a logout: {@code $loginurl}. */
    public static final String DEFAULT_LOGGEDOUTPAGETEMPLATE = "<html><head><title>Logged out</title></head>"
            + "<body><p>You have been logged out.</p><p><a href=\"$loginurl\">Log in again</a></p></body></html>";

    /** A failed login: {@code $message}, {@code $loginurl}, {@code $ssourl}. */
    public static final String DEFAULT_ERRORPAGETEMPLATE = "<html><head><title>Login failed</title></head>"
            + "<body><h1>Login failed</h1><p>$message</p><p><a href=\"$ssourl\">Try again</a> or "
            + "<a href=\"$loginurl\">log in with a password</a>.</p></body></html>";

    /** The choice of an IdP: {@code $idps} with {@code name} and {@code ssoUrl}. */
    public static final String DEFAULT_IDPSELECTIONPAGETEMPLATE = "<html><head><title>Choose your login</title></head><body><ul>"
            + "#foreach($idp in $idps)<li><a href=\"$idp.ssoUrl\">$idp.name</a></li>#end</ul></body></html>";

    /** A failed Service Desk portal login: {@code $message}, {@code $loginurl}, {@code $ssourl}. */
    public static final String DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE = "<html><head><title>Login failed</title></head>"
            + "<body><p>$message</p><p><a href=\"$ssourl\">Try again</a> or <a href=\"$loginurl\">log in to the portal</a>.</p></body></html>";

    /** The e-mail address form of the IdP selection by e-mail domain: {@code $javascript}. */
    public static final String DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE = "<html><head><title>Log in</title><script>$javascript</script></head>"
            + "<body><form onsubmit=\"return selectIdp(this.email.value)\"><label>E-mail address <input name=\"email\" type=\"email\"/></label>"
            + "<button type=\"submit\">Continue</button></form></body></html>";

    /** Asks {@code /rest/samlsso-admin/1.0/idpByEmail/<address>} for the IdP and goes to its SSO URL. */
    public static final String DEFAULT_IDP_BY_EMAIL_JAVASCRIPT = "function selectIdp(email) {"
            + " fetch('$baseurl/rest/samlsso-admin/1.0/idpByEmail/' + encodeURIComponent(email))"
            + ".then(function (r) { return r.json(); })"
            + ".then(function (r) { window.location = '$ssourl?idp=' + r.idpId + '&email=' + encodeURIComponent(email); });"
            + " return false; }";

    /** The IdP buttons of the login page: {@code $idps} with {@code name} and {@code ssoUrl}. */
    public static final String DEFAULT_IDP_BUTTONS_PAGETEMPLATE = "<div class=\"samlsso-idp-buttons\">"
            + "#foreach($idp in $idps)<a class=\"aui-button\" href=\"$idp.ssoUrl\">$idp.name</a>#end</div>";
}
