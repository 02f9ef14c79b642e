// Stand-in for the app's backend server: checks OAuth 1.0 HMAC-SHA1 request signatures (RFC 5849).
package standin.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OAuthCheck {
    static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private static final Pattern PARAM = Pattern.compile("([^\\s=,]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * Returns the request's oauth_token ("" when it has none) if the Authorization header carries
     * a valid signature, else null. tokenSecret gives a token's secret, or null for an unknown token.
     */
    static String verify(HttpExchange ex, Function<String, String> tokenSecret) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String host = ex.getRequestHeaders().getFirst("Host");
        if (header == null || host == null || !header.regionMatches(true, 0, "OAuth ", 0, 6)) {
            return null;
        }
        Map<String, String> oauth = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(6));
        while (m.find()) {
            if (m.group(1).startsWith("oauth_")) {
                oauth.put(decode(m.group(1)), decode(m.group(2)));
            }
        }
        String signature = oauth.remove("oauth_signature");
        if (signature == null || !CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))
                || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            return null;
        }
        // The oauth_timestamp and oauth_nonce values are signed but never checked here, so a
        // replayed request verifies again. OAuth 1.0 lets a server reject a nonce and timestamp
        // pair it has already seen, and this stub does not.
        String token = oauth.containsKey("oauth_token") ? oauth.get("oauth_token") : "";
        String secret = token.isEmpty() ? "" : tokenSecret.apply(token);
        if (secret == null) {
            return null;
        }

        // Normalized parameters: the oauth_* ones plus the query's, encoded, sorted by name then value.
        List<String[]> params = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            params.add(new String[] {enc(e.getKey()), enc(e.getValue())});
        }
        // Only the URL query parameters join the oauth_* ones. OAuth 1.0 signing also covers the
        // parameters of an application/x-www-form-urlencoded body, and this stub leaves them out
        // of the base string.
        for (Map.Entry<String, String> e : query(ex.getRequestURI().getRawQuery())) {
            params.add(new String[] {enc(e.getKey()), enc(e.getValue())});
        }
        params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : params) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        host = host.toLowerCase();
        if (host.endsWith(":443")) {
            host = host.substring(0, host.length() - 4);
        }
        // The base string URI always uses the https scheme, whatever scheme the request actually
        // arrived on.
        String base = ex.getRequestMethod() + "&" + enc("https://" + host + ex.getRequestURI().getRawPath())
                + "&" + enc(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = enc(CONSUMER_SECRET) + "&" + enc(secret);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    /** Form-decoded query parameters, in order (a name without '=' has the value ""). */
    static List<Map.Entry<String, String>> query(String rawQuery) {
        List<Map.Entry<String, String>> out = new ArrayList<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return out;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.add(new SimpleEntry<>(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                out.add(new SimpleEntry<>(name, value));
            }
        }
        return out;
    }

    /** RFC 3986 percent-encoding as OAuth uses it. */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-decoding ('+' stays '+'). */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
