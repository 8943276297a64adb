package biservices.gateway;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives a caller that has none an XSRF-TOKEN cookie, which it echoes in the X-XSRF-TOKEN header of its requests:
 * a client that reads the token from its first reply (e.g. ConfigUtil's GET of /bi/v1/login before it signs in)
 * gets one even when that reply is a sign-in prompt. A cookie the service sets (a new session's) comes after it
 * and wins.
 */
public class XsrfCookie implements Filter {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Cookie[] cookies = ((HttpServletRequest) request).getCookies();
        boolean has = false;
        for (int i = 0; cookies != null && i < cookies.length && !has; i++) {
            has = "XSRF-TOKEN".equals(cookies[i].getName());
        }
        if (!has) {
            byte[] token = new byte[24];
            RANDOM.nextBytes(token);
            Cookie cookie = new Cookie("XSRF-TOKEN", Base64.getUrlEncoder().withoutPadding().encodeToString(token));
            cookie.setPath("/");
            ((HttpServletResponse) response).addCookie(cookie);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }
}
