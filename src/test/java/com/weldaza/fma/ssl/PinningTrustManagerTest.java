/*
 * Checks PinningTrustManager and the pins in CertificatePins. Each pin must be a hexadecimal
 * 2048-bit RSA modulus. checkServerTrusted must refuse a null or empty chain with
 * IllegalArgumentException and a non-RSA auth type with CertificateException. It must also refuse
 * an RSA chain that no trusted authority accepts. The certificate in SELF_SIGNED provides a chain
 * that nothing trusts.
 */
package com.weldaza.fma.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.weldaza.fma.settings.CertificatePins;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class PinningTrustManagerTest {

    /**
     * PEM text turned into a certificate by selfSigned; being self-signed, it is vouched for by no
     * authority.
     */
    private static final String SELF_SIGNED = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIICFjCCAX+gAwIBAgIUD/NuLM//w6uzudYkha6CuJK9xrcwDQYJKoZIhvcNAQEL\n"
            + "BQAwHDEaMBgGA1UEAwwRdW50cnVzdGVkLmV4YW1wbGUwIBcNMjYxMjEwMTY1NTQw\n"
            + "WhgPMjEyNjExMTYxNjU1NDBaMBwxGjAYBgNVBAMMEXVudHJ1c3RlZC5leGFtcGxl\n"
            + "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDKtN3XQ9VUF9QngXUkmMO6HzF1\n"
            + "/ohgNBrDrtzxUHW4qbIS4qgXXcDk3xR2wdmYfkBoLk99GayT6pDXPrcdJTr++zGu\n"
            + "TxhP4z2wNHIeo0xSQOoaUs+kU+QVfEeRwVnAGaDTwS+obrqOfJSVcMBexQiFJEZb\n"
            + "Mt3Uz9bs1gJ5mgZwPQIDAQABo1MwUTAdBgNVHQ4EFgQUYK2kZQ4aEg6Fl9y/ZNvn\n"
            + "EmbXin4wHwYDVR0jBBgwFoAUYK2kZQ4aEg6Fl9y/ZNvnEmbXin4wDwYDVR0TAQH/\n"
            + "BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOBgQB1EYLCRgY+b82y9RhgaVrYvHXdhCGn\n"
            + "HIX3aAHMC2G0jL0iMDRuMjjn9aDXWz8u3V17zRYSaPr8O+RqwJLObZQ7+7aFkpy+\n"
            + "eWgBt6U6o3CEbHU5q3tKwpmXcmM5lF8YlN6prtbHRITkgt6beTZBXhNJLGEp3Axh\n"
            + "5WA9jfd9Uzzf/A==\n"
            + "-----END CERTIFICATE-----\n"
            ;

    /**
     * JUnit makes a new test instance per test, so each test gets its own manager.
     */
    private final PinningTrustManager manager = new PinningTrustManager();

    @Test
    public void pinsAreRsaModuliInTheFormTheManagerCompares() {
        for (String pin : CertificatePins.rsaModuli) {
            // Parsing as base 16 and printing back must give the same string, so a pin has
            // lowercase digits and no leading zero, the form the manager compares.
            BigInteger modulus = new BigInteger(pin, 16);
            assertEquals(pin, modulus.toString(16));
            // Exactly 2048 bits means the top bit of a 256-byte modulus is set.
            assertEquals(2048, modulus.bitLength());
        }
    }

    @Test
    public void refusesMissingChainsAndOtherKeyTypes() throws Exception {
        X509Certificate[] chain = {selfSigned()};
        // A null chain and an empty chain are both argument errors, not certificate errors.
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "RSA"));
        // ECDHE_ECDSA is not an RSA auth type, so the chain is refused with CertificateException.
        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(chain, "ECDHE_ECDSA"));
    }

    @Test
    public void refusesAnRsaChainNoAuthorityTrusts() throws Exception {
        X509Certificate[] chain = {selfSigned()};
        // With an RSA auth type the untrusted self-signed chain is still refused.
        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(chain, "ECDHE_RSA"));
        // TLS 1.3's auth type: the chain is refused by the authorities, not for the auth type
        assertNotNull(assertThrows(CertificateException.class, () -> manager.checkServerTrusted(chain, "GENERIC")).getCause());
    }

    /**
     * Reads the PEM text, which is plain ASCII, as an X.509 certificate.
     */
    private static X509Certificate selfSigned() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(StandardCharsets.US_ASCII)));
    }
}
