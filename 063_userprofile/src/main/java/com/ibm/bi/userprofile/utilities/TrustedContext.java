package com.ibm.bi.userprofile.utilities;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * <p>
 * A SOAPContext implementation that uses CAM to sign requests. This allows a
 * service to perform operations of a user by trusting that the requests it has
 * made are authorized.
 */
public class TrustedContext extends LoginSoapContext {

    /**
     * Used twice in setMessageTrust: once to build the CAM factory and once as the identity that
     * signs the message.
     */
    private final String serviceID;
    private String camCredentialPath;

    /**
     * <p>
     * Initialize a new TrustedContext based on the given HTTP request.
     *
     * @param request
     * @param serviceID the service ID to use for creating a trust signature
     */
    public TrustedContext(HttpServletRequest request, String serviceID) {
        super(request);
        this.serviceID = serviceID;
    }

    /**
     * Always true, whatever the request or credential path.
     */
    public boolean isTrusted() {
        return true;
    }

    public byte[] setMessageTrust(byte[] message) {
        try {
            // A new factory and trusted session are built on every call. Nothing is kept between
            // messages.
            CAMFactory factory = new CAMFactory(serviceID);
            TrustedRequestSession session = factory.createTrustedSession();
            return session.setMessageTrust(serviceID, message);
        } catch (CAMCryptoException e) {
            throw new IllegalStateException("Unable to set message trust for service " + serviceID, e);
        }
    }

    @Override
    protected Object createCamSection() {
        // The cast relies on the superclass returning a Map. The entry is added only when a path
        // has been set, so a context without one sends the section unchanged.
        @SuppressWarnings( "unchecked" )
        final Map<String, Object> cam = (Map<String, Object>) super.createCamSection();
        if( camCredentialPath != null ) {
            cam.put("CAMCredentialPath", camCredentialPath);
        }
        return cam;
    }

    /**
     * Set the CAMCredentialPath for this Trusted Context.
     *
     * @param path the path to use for CAM Credentials.
     */
    public void setCamCredentialPath(String path) {
        this.camCredentialPath = path;
    }

    @Override
    public Response.ResponseBuilder saveState(Response.ResponseBuilder builder) {
        // Adds the cookies that responses have set. With none, the builder is returned as given.
        return setCookies != null? builder.cookie(setCookies) : builder;
    }
}
