package com.ibm.bi.soap.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.collections4.iterators.IteratorEnumeration;

/**
 * A clone of a servletRequest as the original request is not mutable
 */
public class ClonedServletRequest extends HttpServletRequestWrapper {

    /**
     * Snapshot taken at construction. Later changes to the wrapped request are not seen through
     * these getters.
     */
    private final String scheme;
    private final int port;
    private final int localPort;
    private final String remoteAddr;
    private final int remotePort;
    private final String remoteUser;
    private Cookie[] cookies;
    private final String contextPath;
    private String servletPath;
    
    /**
     * Plain HashMap, so header lookups here match the name case-sensitively.
     */
    Map<String, List<String>> headers = new HashMap<String, List<String>>();
    /**
     * Starts empty. Attributes of the wrapped request are not visible through getAttribute.
     */
    Map<String, Object> attributes = new HashMap<String, Object>();
    
    /**
     * Clone the request based of the values in the provided request.
     * @param request the request to clone
     */
    public ClonedServletRequest (HttpServletRequest request) {
        // Methods not overridden here still delegate to the wrapped request.
        super(request);
        this.scheme = request.getScheme();
        this.port = request.getServerPort();
        this.localPort= request.getLocalPort();
        this.remoteAddr = request.getRemoteAddr();
        this.remotePort = request.getRemotePort();
        this.remoteUser = request.getRemoteUser();
        this.contextPath = request.getContextPath();
        this.servletPath = request.getServletPath();      
        saveHeaders(request);
        saveCookies(request);
    }
    
    /**
     * Get the context path. 
     * @return (OVERRIDE)
     */
    @Override
    public String getContextPath() {
        return this.contextPath;
    }
    
    /**
     * @see javax.servlet.ServletRequest#getScheme()
     */
    @Override
    public String getScheme(){
        return this.scheme;
    }
    
    /**
     * Returns the port number.
     *
     * @return (OVERRIDE)
     */
    @Override
    public int getServerPort() {
        return this.port;
    }
    
    @Override
    public String getHeader(String name) {
        return this.headers.get(name) == null ? null : this.headers.get(name).get(0);        
    }
    
    /**
     * Returns the <code>Cookie</code> array provided by the client.
     * or null if no cookies
     * @return (OVERRIDE) the Cookie array
     */
    @Override
    public Cookie[] getCookies() {
    	// Null when the original request had no cookies or an empty array, or after setCookies
    	// with an empty array.
    	return this.cookies;
    }
    
    /**
     * Returns an enumeration of all the values of the 
     * header with the given name. If the request does not 
     * have such a header, this method returns an empty 
     * enumeration.
     * 
     * @return (Override) the enumeration of the header values
     */
    @Override
    public Enumeration<String> getHeaders(String name){
        List<String> values = this.headers.get(name);
        if (values == null) {
            return Collections.emptyEnumeration();
        }
        Enumeration<String> headers = null;
        headers = new IteratorEnumeration<>(values.iterator());
        return headers;
    }
    
    /**
     * Returns an enumeration of all the header names 
     * this request contains. If the request does not 
     * have any headers, this method returns an empty 
     * enumeration.
     * 
     * @return (OVERRIDE) the enumeration of all headers
     */
    @Override
    public Enumeration<String> getHeaderNames() {
        Enumeration<String> headerNames = null;
        headerNames = new IteratorEnumeration<>(this.headers.keySet().iterator());
        return headerNames;
    }
    /**
     * Returns an attribute with the provided name.
     */
    @Override
    public Object getAttribute(String key) {
        return this.attributes.get(key);
    }

    /**
     * @see javax.servlet.ServletRequest#setAttribute(String, Object)
     */
    @Override
    public void setAttribute(String key, Object value) {
        this.attributes.put(key, value);
    }
     
    /**
     * 
     * @param request the http Servlet Request to store headers
     */
    private void saveHeaders(HttpServletRequest request){
        // Get request headers
        Enumeration<String> headerNames = request.getHeaderNames();

        // The Servlet API allows a null result when header access is not permitted. In that case
        // no headers are saved.
        if (headerNames != null) {

            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                List<String> value = new ArrayList<String>();
                Enumeration<String> values = request.getHeaders(name);
                while (values.hasMoreElements()) {
                    value.add(values.nextElement());
                }
                this.headers.put(name, value);
            }
        }
    }
    /**
     * clone cookies
     * @param request the request whose cookies are cloned
     */
    private void saveCookies(HttpServletRequest request){
    	// clone Cookies
    	Cookie[] originalCookies = request.getCookies();
        // An empty array is treated like none, so cookies stays null.
        if ((originalCookies == null || originalCookies.length == 0)  
        		) {
        	return;
        }
        this.cookies = cloneCookies(originalCookies);
    }
    /**
     * @see javax.servlet.ServletRequest#getRemoteAddr()
     */
    @Override
    public String getRemoteAddr(){
        return this.remoteAddr; 
    }
    
    /**
     * @see javax.servlet.ServletRequest#getRemoteHost()
     */
    @Override
    public String getRemoteHost(){
        // Returns the address and never resolves a host name.
        return this.remoteAddr; 
        
    }
    
    /**
     * Returns the Internet Protocol (IP) source port of 
     * the client or last proxy that sent the request.
     *
     * @return (OVERRIDE)
     */
    @Override
    public int getRemotePort() {
        return this.remotePort; 
    }
    
    /**
     * Returns the Internet Protocol (IP) port number of
     * the interface on which the request was received.
     *
     * @return (OVERRIDE)
     */
    @Override
    public int getLocalPort() {
        return this.localPort;  
    }
    
    /**
     * Returns the login of the user making this request, if the
     * user has been authenticated, or null if the user has not
     * been authenticated. Whether the user name is sent with each
     * subsequent request depends on the browser and type of
     * authentication. Same as the value of the CGI variable
     * REMOTE_USER.
     * 
     * @return (OVERRIDE)
     */
    @Override
    public String getRemoteUser() {
        return this.remoteUser;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getServletPath()
     */
    @Override
    public String getServletPath() {
       return this.servletPath;
    }
    
    /**
     * set the cookies 
     * @param newcookies the new cookies to use
     */
    public void setCookies(Cookie[] newcookies){
    	// Null leaves the cookies and the Cookie header unchanged. The header is then replaced by
    	// a single value, which is "" for an empty array.
    	if (newcookies == null){
    		return;
    	}
    	this.cookies = cloneCookies(newcookies);

    	// reset the cookie header to the new cookie array
    	StringBuilder cookieHeaderValue = new StringBuilder();
		if (cookies != null && cookies.length > 0){
			for (Cookie cookie : cookies){
				// Null cookies and cookies with null or empty values stay in the array but are
				// left out of the header. For example a=1, b="", c=3 gives "a=1; c=3".
				if (cookie != null && cookie.getValue() != null && cookie.getValue().length() > 0){
					if (cookieHeaderValue.length() > 0){
						cookieHeaderValue.append("; ");
					}
					cookieHeaderValue.append(cookie.getName()).append("=").append(cookie.getValue());
				}
			}
		}
		List<String> cookieValues = new ArrayList<String>();
		cookieValues.add(cookieHeaderValue.toString());
		this.headers.put("Cookie", cookieValues);
     }
    
    /**
     * Clone the cookie array
     * @param toClone the cooke array to clone
     * @return a new array with the same cookies
     * 
     */
    private static Cookie[] cloneCookies(Cookie[] toClone) {
    	// Null or empty input returns null. Null entries stay null, and only name and value are
    	// copied, so path, domain and max age are dropped.
    	if (toClone == null || toClone.length == 0){
    		 return null;
    	}
       
        Cookie[] clonedCookies = new Cookie[toClone.length];
        for (int i = 0; i < toClone.length; i++) {
            if (toClone[i] != null) {
                clonedCookies[i] = new Cookie(toClone[i].getName(), toClone[i].getValue());        	
            }
       }
        return clonedCookies;
    }
}
