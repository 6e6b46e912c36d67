/*
 * Checks IPRangeChecker.isInRange, which decides whether a request's client address lies in an
 * allowed list. That list mixes IPv4 and IPv6 CIDR ranges with single addresses. When a header
 * name and a list of trusted proxies are given, the header's address list is used only for
 * requests that arrive from a trusted proxy; otherwise the remote address alone counts. Requests
 * are dynamic proxies that answer only getRemoteAddr and getHeader.
 */
package de.priritor.commons.net;

import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpServletRequest;
import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IPRangeCheckerTest {

    private static final List<String> ALLOWED = List.of("10.1.0.0/16", "2001:db8::/32", "192.168.5.7");
    private static final List<String> PROXIES = List.of("127.0.0.1", "172.16.0.0/12");

    private static HttpServletRequest request(String remoteAddr, String forwardedFor) {
        return (HttpServletRequest) Proxy.newProxyInstance(IPRangeCheckerTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRemoteAddr": return remoteAddr;
                        // The header name is compared ignoring case, as servlet containers do for
                        // getHeader.
                        case "getHeader": return "X-Forwarded-For".equalsIgnoreCase((String) args[0]) ? forwardedFor : null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void directRequestsAreCheckedAgainstAddressesAndRanges() {
        assertTrue(IPRangeChecker.isInRange(request("10.1.200.3", null), ALLOWED, null, null));
        assertTrue(IPRangeChecker.isInRange(request("2001:db8:0:1::5", null), ALLOWED, null, null));
        assertTrue(IPRangeChecker.isInRange(request("192.168.5.7", null), ALLOWED, null, null));
        assertFalse(IPRangeChecker.isInRange(request("10.2.0.1", null), ALLOWED, null, null));
        assertFalse(IPRangeChecker.isInRange(request("192.168.5.8", null), ALLOWED, null, null));
    }

    @Test
    void behindATrustedProxyTheHeaderNamesTheClientButOnlyThen() {
        assertTrue(IPRangeChecker.isInRange(request("172.20.0.2", "10.1.0.9, 127.0.0.1"), ALLOWED, "X-Forwarded-For", PROXIES));
        assertFalse(IPRangeChecker.isInRange(request("172.20.0.2", "10.1.0.9, 8.8.8.8"), ALLOWED, "X-Forwarded-For", PROXIES));
        // a client that is no trusted proxy cannot claim an allowed address
        assertFalse(IPRangeChecker.isInRange(request("8.8.4.4", "10.1.0.9"), ALLOWED, "X-Forwarded-For", PROXIES));
        // without proxy support the header is ignored
        assertFalse(IPRangeChecker.isInRange(request("172.20.0.2", "10.1.0.9"), ALLOWED, null, null));
    }
}
