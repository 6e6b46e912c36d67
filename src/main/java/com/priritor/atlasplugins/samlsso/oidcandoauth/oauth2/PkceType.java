package com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2;

/**
 * The PKCE code challenge method (RFC 7636).
 */
public enum PkceType {
    S256, PLAIN
}
