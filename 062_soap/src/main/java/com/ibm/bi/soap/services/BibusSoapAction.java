/*
 * Parses a SOAPAction string into routing, service, version and affinity parts, and writes them
 * back out in one of three known formats. The constructor strips matching surrounding quotes and
 * an optional "local." routing prefix. It then tries each Format's base prefix in enum order, and
 * the first handler whose regex matches the remainder fills the fields. toString reverses this
 * through that format's handler, while an Unknown-format instance returns the original text
 * unchanged.
 */
package com.ibm.bi.soap.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BibusSoapAction {
    
    /**
     * Each constant pairs a base prefix with the handler for the text after it; Unknown has both
     * null, so the parse loop skips it.
     */
    public enum Format {

        IBM("http://www.ibm.com/xmlns/prod/norbevia/", new IBMFormat()),
        Baltic("http://developer.norbevia.com/schemas/bibus/", new BalticFormat()),
        Colorado("http://developer.norbevia.com/schemas/",  new ColoradoFormat()),
        Unknown(null, null);

        private String base;
        private FormatHandler handler;

        private Format(String base, FormatHandler handler) {
            this.base = base;
            this.handler = handler;
        }

        public String getBaseURL() {
            return base;
        }
    }

    /**
     * Shared instance with a null action and Unknown format; its toString returns "".
     */
    public static final BibusSoapAction Unknown = new BibusSoapAction(null);
    private static final String LOCAL_ROUTING_PREFIX = "local.";
    
    private String soapAction;  // The full soap action
    private String version;     // The version part of the SOAP action
    private String service;     // The service part
    private String affinity;    // The affinity part (if any)
    private Format format;      // The SOAPAction format
    private String routing;

    /**
     * For null or empty input the action is stored as given, the format stays Unknown and every
     * part stays null. The routing part is set even when no format matches afterwards.
     */
    public BibusSoapAction(String s) {
        format = Format.Unknown;
        if (s == null || s.length() == 0)
            soapAction = s;
        else {
            // The length check keeps stripQuotes away from one-character strings, where the first
            // and last character coincide and substring(1, 0) would throw.
            if (s.length() >= 2)
                s = stripQuotes(s);
            this.soapAction = s;
            // The routing prefix is removed only after soapAction is saved, so getOriginalAction
            // still includes it.
            s = stripRouting(s);
            for (Format f : Format.values()) {
                if (f != Format.Unknown) {
                    String base = f.getBaseURL();
                    // A prefix match whose handler rejects the rest moves on to the next format;
                    // Baltic precedes Colorado in enum order, so it is tried first.
                    if (s.startsWith(base)) {
                        String rest = s.substring(base.length());
                        if (f.handler.parse(this, rest)) {
                            format = f;
                            return;
                        }
                    }
                }
            }
        }
   }
    
    /**
     * Example: "local.x" sets routing to "local", the prefix without its trailing dot, and returns
     * "x"; toString adds the dot back.
     */
    private String stripRouting(String s) {
        if (s.startsWith(LOCAL_ROUTING_PREFIX)) {
            int i = LOCAL_ROUTING_PREFIX.length();
            routing = LOCAL_ROUTING_PREFIX.substring(0, i - 1);
            s = s.substring(i);
        }
        return s;
    }

    /**
     * Builds an action without parsing, so the original action, routing and affinity stay null.
     * Unknown is rejected because it has no handler to format with.
     */
    public BibusSoapAction(Format f, String service, String version) {
        if (f == Format.Unknown)
            throw new IllegalArgumentException("Unsupported format");
        this.format = f;
        this.service = service;
        this.version = version;
    }

    private static String stripQuotes(String s) {
        char ch = s.charAt(0);
        // 39 and 34 are the single and double quote characters; quotes are removed only when both
        // ends carry the same one.
        if ((ch == 39 || ch == 34) && s.charAt(s.length() - 1) == ch ) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    public String getBaseURL() {
        return format.getBaseURL();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String s) {
        this.version = s;
    }

    public String getService() {
        return service;
    }

    public void setService(String s) {
        service = s;
    }

    public String getAffinity() {
        return affinity;
    }

    public void setAffinity(String s) {
        affinity = s;
    }

    public Format getFormat() {
        return format;
    }
    
    public String getRouting() {
        return routing;
    }

    public void setRouting(String v) {
        routing = v;
    }

    /**
     * Get back the original SOAPActionformat that was set on this instance
     * on construction.
     * @return the original SOAP action
     */
    public String getOriginalAction() {
        return soapAction;
    }

    /**
     * A null version or service is appended as the text "null".
     */
    @Override public String toString() {
        if (format == Format.Unknown) {
            return soapAction == null ? "" : soapAction;
        }
        else {
            StringBuilder buf = new StringBuilder();
            if (routing != null) {
                buf.append(routing).append('.');
            }
            buf.append(format.getBaseURL());
            format.handler.format(this, buf);
            return buf.toString();
        }
    }

    private static abstract class FormatHandler {

        /**
         * A service may contain word characters, hyphens and dots, and a version is digits or a
         * single '*'. The affinity group is optional and captures only letters after a dot,
         * yielding null when absent.
         */
        protected static final String reService = "([\\w\\-\\.]+)";
        protected static final String reVersion = "(\\d+|\\*)";
        protected static final String reAffinity = "(?:\\.([a-zA-Z]+))?";

        abstract boolean parse(BibusSoapAction action, String s);

        abstract void format(BibusSoapAction action, StringBuilder buf);

        static String join(String ... args) {
            StringBuilder b = new StringBuilder();
            for (String arg : args)
                b.append(arg);
            return b.toString();
        }
    }

    private static class BalticFormat extends FormatHandler {
        // The service group is reluctant so that a trailing '.' and letters is read as the affinity
        // that format writes after the service.
        private static final Pattern pat = Pattern.compile(join(reVersion, "#", "([\\w\\-\\.]+?)", reAffinity));

        /**
         * Example: "3#svc.abc" gives version "3", service "svc" and affinity "abc". For "3#a.b1"
         * the affinity cannot contain digits, so the whole "a.b1" becomes the service and the
         * affinity is null.
         */
        @Override boolean parse(BibusSoapAction action, String s) {
            Matcher m = pat.matcher(s);
            if (!m.matches()) {
                return false;
            }
            else {
                action.service = m.group(2);
                action.version = m.group(1);
                action.affinity = m.group(3);
               return true;
            }
        }

        @Override void format(BibusSoapAction action, StringBuilder buf) {
            buf.append(action.version).append('#').append(action.service);
            if (action.affinity != null) {
                buf.append('.').append(action.affinity);
            }
        }
    }

    private static class IBMFormat extends FormatHandler {
        /**
         * Example: "svc/3/" parses to service "svc", version "3" and a null affinity, while
         * "svc/3/.abc" adds affinity "abc"; format writes the same shapes back.
         */
        private static final Pattern pat = Pattern.compile(join(reService, "/", reVersion, "/", reAffinity));

        @Override boolean parse(BibusSoapAction action, String s) {
            Matcher m = pat.matcher(s);
            if (!m.matches()) {
                return false;
            }
            else {
                action.service = m.group(1);
                action.version = m.group(2);
                action.affinity = m.group(3);
                return true;
            }
        }

        @Override void format(BibusSoapAction action, StringBuilder buf) {
            buf.append(action.service).append('/').append(action.version).append('/');
            if (action.affinity != null) {
                buf.append('.').append(action.affinity);
            }
        }
    }

    private static class ColoradoFormat extends FormatHandler {
        /**
         * Example: "svc/3.abc" gives service "svc", version "3" and affinity "abc". The service
         * cannot contain '/', so everything after the slash is version plus affinity.
         */
        private static final Pattern pat = Pattern.compile(join(reService, "/", reVersion, reAffinity));

        @Override public boolean parse(BibusSoapAction action, String s) {
            Matcher m = pat.matcher(s);
            if (!m.matches()) {
                return false;
            }
            else {
                action.service = m.group(1);
                action.version = m.group(2);
                action.affinity = m.group(3);
                return true;
            }
        }

        @Override public void format(BibusSoapAction action, StringBuilder buf) {
            buf.append(action.service).append('/').append(action.version);
            if (action.affinity != null) {
                buf.append('.').append(action.affinity);
            }
        }
    }
}
