package biservices.host;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Test helper: the cookies of a caller of the running program, sent with its requests and kept from the Set-Cookie
 * headers of its replies (a cookie a reply clears, with an empty value or max-age=0, goes).
 */
public final class Cookies {

    private Cookies() {
    }

    /** Adds the Cookie header of these cookies to a request, when there are any. */
    public static void addTo(HttpRequest.Builder request, Map<String, String> cookies) {
        if (!cookies.isEmpty()) {
            StringBuilder c = new StringBuilder();
            cookies.forEach((k, v) -> c.append(c.length() == 0 ? "" : "; ").append(k).append('=').append(v));
            request.header("Cookie", c.toString());
        }
    }

    /** Takes the cookies a reply sets or clears. */
    public static void takeFrom(HttpResponse<?> reply, Map<String, String> cookies) {
        for (String setCookie : reply.headers().allValues("Set-Cookie")) {
            String pair = setCookie.split(";", 2)[0];
            int eq = pair.indexOf('=');
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.isEmpty() || setCookie.toLowerCase().contains("max-age=0")) {
                cookies.remove(name);
            } else {
                cookies.put(name, value);
            }
        }
    }
}
