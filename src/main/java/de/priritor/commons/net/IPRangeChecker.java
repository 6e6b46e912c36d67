package de.priritor.commons.net;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Checks whether a request comes from an allowed IP address or CIDR range (IPv4 and IPv6). Behind a trusted
 * reverse proxy the client address is read from a header such as X-Forwarded-For.
 */
public final class IPRangeChecker {

    private IPRangeChecker() {
    }

    /**
     * @param allowed        addresses and CIDR ranges the client may come from
     * @param realIpHeader   the header a reverse proxy puts the client address in; {@code null} if there is no proxy
     * @param trustedProxies addresses and ranges of the reverse proxies whose header is believed
     */
    public static boolean isInRange(@Nonnull HttpServletRequest request, @Nonnull List<String> allowed,
                                    @Nullable String realIpHeader, @Nullable List<String> trustedProxies) {
        String client = request.getRemoteAddr();
        if (realIpHeader != null && trustedProxies != null && isInAny(client, trustedProxies)) {
            String header = request.getHeader(realIpHeader);
            if (header != null && !header.trim().isEmpty()) {
                // the right-most address that is no trusted proxy is the client
                String[] hops = header.split(",");
                client = hops[0].trim();
                for (int i = hops.length - 1; i >= 0; i--) {
                    if (!isInAny(hops[i].trim(), trustedProxies)) {
                        client = hops[i].trim();
                        break;
                    }
                }
            }
        }
        return isInAny(client, allowed);
    }

    private static boolean isInAny(@Nullable String address, @Nonnull List<String> ranges) {
        return address != null && ranges.stream().anyMatch(range -> isInRange(address, range));
    }

    private static boolean isInRange(@Nonnull String address, @Nullable String range) {
        if (range == null || range.trim().isEmpty()) {
            return false;
        }
        String[] parts = range.trim().split("/", 2);
        byte[] addressBytes = parse(address);
        byte[] rangeBytes = parse(parts[0]);
        if (addressBytes == null || rangeBytes == null || addressBytes.length != rangeBytes.length) {
            return false;
        }
        int bits = addressBytes.length * 8;
        int prefix;
        try {
            prefix = parts.length == 2 ? Integer.parseInt(parts[1].trim()) : bits;
        } catch (NumberFormatException e) {
            return false;
        }
        if (prefix < 0 || prefix > bits) {
            return false;
        }
        return new BigInteger(1, addressBytes).shiftRight(bits - prefix).equals(new BigInteger(1, rangeBytes).shiftRight(bits - prefix));
    }

    /**
     * @return the bytes of a literal IPv4 or IPv6 address; {@code null} for anything else (no name is looked up)
     */
    @Nullable
    private static byte[] parse(@Nonnull String address) {
        String literal = address.trim();
        if (literal.startsWith("[") && literal.endsWith("]")) {
            literal = literal.substring(1, literal.length() - 1);
        }
        if (!literal.matches("[0-9.]+") && !(literal.contains(":") && literal.matches("[0-9a-fA-F:.%a-zA-Z]+"))) {
            return null;
        }
        try {
            return InetAddress.getByName(literal).getAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
