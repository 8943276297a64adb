package biservices.host;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * The request attribute X-Original-URI that the former server's gateway set on every request it handed on: the
 * gateway path the caller used (e.g. /bi/v1), which the services' links start with. The gateway
 * (biservices.gateway.OriginalUriRoute) sends it as a header of that name; this puts it into the attribute for every
 * web application.
 */
public class OriginalUri extends HandlerWrapper {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String original = baseRequest.getHeader("X-Original-URI");
        if (original != null) {
            baseRequest.setAttribute("X-Original-URI", original);
        }
        super.handle(target, baseRequest, request, response);
    }
}
