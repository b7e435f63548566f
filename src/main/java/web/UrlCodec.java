package web;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's rule for URLs it opens itself: https on one of the app's own hosts. encode writes a
 * URL for an intent's "URL" extra; toTrustedUrl reads such an extra, or a plain URL, back.
 */
public final class UrlCodec {
    public static final String HOME_URL = "https://store.example/delivery";
    private static final List<String> HOSTS = Arrays.asList(
            "store.example", "courier.example", "courier-portal.example", "courier-app.example", "shop.example");

    private UrlCodec() {
    }

    /** Percent-encodes a URL so that it travels as one opaque value. */
    public static String encode(String url) {
        try {
            return URLEncoder.encode(url == null ? "" : url.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL that raw encodes or is, when it is trusted; otherwise null. */
    public static String toTrustedUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String url = raw.trim();
        if (!url.contains("://")) {
            try {
                url = URLDecoder.decode(url, "UTF-8").trim();
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
        }
        return isTrusted(url) ? url : null;
    }

    /** The trusted URL to load for url, or the delivery home when url is not trusted. */
    public static String prepareUrl(String url) {
        String trusted = toTrustedUrl(url);
        return trusted == null ? HOME_URL : trusted;
    }

    /** Whether a page origin such as "https://store.example/" is one of the app's own. */
    public static boolean isAllowedOrigin(String origin) {
        return origin != null && isTrusted(origin.trim());
    }

    private static boolean isTrusted(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                    && uri.getUserInfo() == null && HOSTS.contains(host.toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            return false;
        }
    }
}
