/*
 * Checks that CertUtil.check reads a certificate given as text, with or without its PEM armour,
 * and reports whether it is set, valid and expired. Each certificate is made fresh by running the
 * JDK's keytool twice: once to generate a key pair into a PKCS#12 keystore in the temporary
 * directory, and once to export it as RFC PEM text that is then read back. All aliases share one
 * keystore file, so each call needs its own alias. Garbled or empty input must give a result with
 * no certificate set.
 */
package de.priritor.commons.cert;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertificateCheckResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CertUtilTest {

    /**
     * JUnit creates this directory for the test and deletes it afterwards, so keystore and PEM
     * files never outlive a run.
     */
    @TempDir
    Path dir;

    /** Makes a self-signed certificate in PEM form with the JDK's keytool. */
    private String certificate(String alias, String startDate, int validityDays) throws Exception {
        Path keystore = dir.resolve("keys.p12");
        List<String> generate = new ArrayList<>(List.of("-genkeypair", "-keystore", keystore.toString(), "-storepass", "changeit",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-validity", String.valueOf(validityDays)));
        // With no start date keytool starts validity now; the relative forms "-30d" and "+30d"
        // shift the start into the past or the future.
        if (startDate != null) {
            generate.addAll(List.of("-startdate", startDate));
        }
        keytool(generate);
        Path pem = dir.resolve(alias + ".pem");
        keytool(List.of("-exportcert", "-rfc", "-keystore", keystore.toString(), "-storepass", "changeit", "-alias", alias, "-file", pem.toString()));
        return Files.readString(pem);
    }

    private static void keytool(List<String> arguments) throws Exception {
        // Running keytool from the current JVM's java.home avoids depending on the PATH and
        // matches the running JDK.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(arguments);
        // Merging stderr into stdout puts keytool's complaint into the assertion message, and
        // reading the output fully before waitFor keeps a full pipe from blocking the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    @Test
    void certificatesAreReadAndTheirValidityPeriodChecked() throws Exception {
        CertUtil certUtil = new CertUtil();

        String valid = certificate("valid", null, 365);
        CertificateCheckResult result = certUtil.check(valid, null);
        assertTrue(result.isCertSet() && result.isValid() && !result.isExpired(), result.getMessage());
        // without the PEM armour too
        assertTrue(certUtil.check(valid.replaceAll("-----[A-Z ]+-----", ""), null).isValid());

        // Validity starts 30 days ago and lasts 10 days, so it ended 20 days ago.
        CertificateCheckResult expired = certUtil.check(certificate("expired", "-30d", 10), null);
        assertTrue(expired.isCertSet() && expired.isExpired());

        // Validity begins 30 days from now, so the certificate is read but not yet valid.
        CertificateCheckResult notYet = certUtil.check(certificate("future", "+30d", 10), null);
        assertTrue(notYet.isCertSet());
        assertFalse(notYet.isValid());

        // Correct armour around a body that is no certificate still leaves the result unset.
        assertFalse(certUtil.check("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----", null).isCertSet());
        assertFalse(certUtil.check("", null).isCertSet());
    }
}
