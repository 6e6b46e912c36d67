package com.priritor.atlasplugins.samlsso.idpselection;

/**
 * The result of an IdP selection test: the id of the IdP selected (0: none) and a message.
 */
public class TestResult {
    private final int idpId;
    private final String message;

    public TestResult(int idpId, String message) {
        this.idpId = idpId;
        this.message = message;
    }

    public int getIdpId() {
        return idpId;
    }

    public String getMessage() {
        return message;
    }
}
