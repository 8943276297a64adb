package com.ibm.bi.configutil;

import com.ibm.bi.config.util.XMLUtils;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and edits configuration/cogstartup.xml of an installation. Every update loads the file,
 * sets the values and saves it again; the methods returning int give 0 for success and 1 for
 * failure, with the reason in the ConfigUtil log.
 */
public class ConfigUtilXML
{
    private static final String COGSTARTUP = "configuration/cogstartup.xml";

    private static final String PARM = "crn:parameter";
    private static final String VALUE = "crn:value";

    /** the value the configuration service answers for a key it does not hold */
    private static final String NO_VALUE = "myDefault";

    /** settings that hold the URL of this installation's dispatcher */
    private static final String[] DISPATCHER_URL_PARMS = { "externalDispatcher", "internalDispatcher", "contentManager" };

    /** the Windows service name of this installation */
    private static final String SERVICE_NAME_PARM = "serviceName";

    /**
     * @return the parsed file, or null if it is missing or not XML
     */
    public static Document load(File xmlFile)
    {
        return XMLUtils.load(xmlFile);
    }

    /**
     * Whether the file is from a release before the given one, as its root element's version
     * attribute tells. A file without a readable version is taken as current.
     */
    public static boolean versionBefore(Document doc, float version)
    {
        String attr = doc.getDocumentElement().getAttribute("version");
        try
        {
            return Float.parseFloat(attr) < version;
        }
        catch (NumberFormatException e)
        {
            ConfigUtilLog.log("cogstartup.xml has no valid version: '" + attr + "'.");
            return false;
        }
    }

    /**
     * Writes the flipper (CFS) settings, e.g. the group name, contact host and ports.
     */
    public static int updateCogstartupForFlipperConfig(File rootDirectory, Properties properties)
    {
        Document doc = loadCogstartup(rootDirectory);
        if (doc == null)
            return 1;

        Element cfs = getGroupValue(doc.getDocumentElement(), ConfigUtilConstants.CNFG_FLIPPER_PARM);
        for (String name : properties.stringPropertyNames())
        {
            setParameter(cfs, name, ConfigUtilConstants.flipperParmTypes.getOrDefault(name, "xsd:string"),
                    properties.getProperty(name));
        }
        return save(doc, rootDirectory);
    }

    /**
     * Makes the Windows service name of this installation one that no other service uses for its
     * dispatcher port. Off Windows every name is free, so the name stays.
     */
    public static int convertServiceRegFile(File rootDirectory)
    {
        Document doc = loadCogstartup(rootDirectory);
        if (doc == null)
            return 1;

        Element root = doc.getDocumentElement();
        String serviceName = getParameterValue(root, SERVICE_NAME_PARM);
        if (serviceName == null)
        {
            ConfigUtilLog.log("cogstartup.xml names no service, nothing to convert.");
            return 0;
        }

        String newName = ConfigUtilProcess.findAvaliableServiceName(serviceName, getDispatcherPort(root));
        if (newName == null)
            return 1;

        setParameter(root, SERVICE_NAME_PARM, "xsd:string", newName);
        ConfigUtilLog.log("Service name: '" + newName + "'.");
        return save(doc, rootDirectory);
    }

    /**
     * Writes the content manager URLs from the configuration service's answer: the active one
     * (contentManager), or for an installation with a content manager of its own the list of all
     * of them (contentManagers).
     */
    public static int updateCogstartupForCMURLs(File rootDirectory, JSONObject response, boolean bHasCM)
    {
        Map<String, String> values = new HashMap<String, String>();
        String key = bHasCM ? "contentManagers" : "contentManager";
        values.put(key, (String) response.get(key));
        return updateCogstartupValues(rootDirectory, values);
    }

    /**
     * Writes the active content manager URL and the content manager settings (CM) of the
     * installation this one expands, from the configuration service's expandconfig answer.
     */
    public static int updateCogstartupForExpandInstall(File rootDirectory, JSONObject response)
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put("contentManager", (String) response.get("expandconfig/contentManager"));
        values.put("CM", (String) response.get("expandconfig/CM"));
        return updateCogstartupValues(rootDirectory, values);
    }

    /**
     * Writes the content manager URLs, the content manager settings (CM) and the authentication
     * settings (AAA) a standby content manager shares with the active one.
     */
    public static int updateCogstartupForStandbyCM(File rootDirectory, JSONObject response)
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put("contentManagers", (String) response.get("expandconfig/contentManagers"));
        values.put("CM", (String) response.get("expandconfig/CM"));
        values.put("AAA", (String) response.get("expandconfig/AAA"));
        return updateCogstartupValues(rootDirectory, values);
    }

    /**
     * @return the host name of this machine, fully qualified where it can be
     */
    public static String getHostName()
    {
        return ConfigUtilHelper.getFQDNHostName();
    }

    /**
     * Writes the ports found for a new installation: the dispatcher port into the URLs of this
     * installation's dispatcher, the log server port, the flipper ports and, when ApacheDS is
     * checked, the ApacheDS port into the connection of the NorbeviaEx namespace.
     */
    public static int updateCogstartup(HashMap<String, String> configMap, File directory, boolean bCheckApacheDS,
            String password, boolean bIsReadyToRun)
    {
        Document doc = loadCogstartup(directory);
        if (doc == null)
            return 1;

        Element root = doc.getDocumentElement();
        for (Map.Entry<String, String> entry : configMap.entrySet())
        {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name.equals("dispPort"))
            {
                for (String parm : DISPATCHER_URL_PARMS)
                {
                    String url = getParameterValue(root, parm);
                    if (url != null)
                        setParameter(root, parm, "cfg:string", withPort(url, value));
                }
            }
            else if (name.equals("apacheDSPort"))
            {
                if (bCheckApacheDS && setNorbeviaExPort(root, value) != 0)
                    return 1;
            }
            else if (ConfigUtilConstants.flipperParmTypes.containsKey(name))
            {
                setParameter(getGroupValue(root, ConfigUtilConstants.CNFG_FLIPPER_PARM), name,
                        ConfigUtilConstants.flipperParmTypes.get(name), value);
            }
            else
            {
                setParameter(root, name, "xsd:int", value);
            }
        }
        return save(doc, directory);
    }

    /**
     * Writes the Informix DRDA port into the server of the content store database (CM).
     */
    public static int updateCogstartupForInformix(File directory, int informixPort, String db_password)
    {
        Document doc = loadCogstartup(directory);
        if (doc == null)
            return 1;

        Element database = getChild(getChild(getChild(getChild(doc.getDocumentElement(), PARM, "CM"), VALUE, null),
                "crn:instances", "database"), "crn:instance", null);
        if (database == null)
        {
            ConfigUtilLog.log("cogstartup.xml has no content store database (CM).");
            return 1;
        }
        String server = getParameterValue(database, "server");
        String host = server != null && server.contains(":") ? server.substring(0, server.lastIndexOf(':')) : "localhost";
        setParameter(database, "server", "xsd:string", host + ":" + informixPort);
        return save(doc, directory);
    }

    // ------------------------------------------------------------------------------------------

    private static Document loadCogstartup(File rootDirectory)
    {
        Document doc = load(new File(rootDirectory, COGSTARTUP));
        if (doc == null)
            ConfigUtilLog.log("Unable to load " + new File(rootDirectory, COGSTARTUP).getAbsolutePath() + ".");
        return doc;
    }

    private static int save(Document doc, File rootDirectory)
    {
        File file = new File(rootDirectory, COGSTARTUP);
        if (!XMLUtils.serialize(doc, file))
        {
            ConfigUtilLog.log("Unable to save " + file.getAbsolutePath() + ".");
            return 1;
        }
        ConfigUtilLog.log("Updated " + file.getAbsolutePath() + ".");
        return 0;
    }

    /**
     * Sets top level settings: a value starting with '<' is the XML of an opaque setting's value
     * (CM, AAA), any other one a string. A missing value, or the service's "myDefault", fails the
     * update before anything is written.
     */
    private static int updateCogstartupValues(File rootDirectory, Map<String, String> values)
    {
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            if (entry.getValue() == null || entry.getValue().isEmpty() || entry.getValue().equals(NO_VALUE))
            {
                ConfigUtilLog.log("The configuration service has no value for '" + entry.getKey() + "'.");
                return 1;
            }
        }

        Document doc = loadCogstartup(rootDirectory);
        if (doc == null)
            return 1;

        Element root = doc.getDocumentElement();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            if (entry.getValue().trim().startsWith("<"))
            {
                if (setOpaqueParameter(root, entry.getKey(), entry.getValue()) != 0)
                    return 1;
            }
            else
            {
                setParameter(root, entry.getKey(), "cfg:string", entry.getValue());
            }
        }
        return save(doc, rootDirectory);
    }

    /**
     * Replaces the value of an opaque setting with the given crn:value XML.
     */
    private static int setOpaqueParameter(Element parent, String name, String valueXML)
    {
        Element value = XMLUtils.getDocElementFromXMLString(valueXML.trim());
        if (value == null || !value.getTagName().equals(VALUE))
        {
            ConfigUtilLog.log("The value of '" + name + "' is no valid setting value.");
            return 1;
        }
        Document doc = parent.getOwnerDocument();
        Element parm = getChild(parent, PARM, name);
        if (parm == null)
        {
            parm = doc.createElement(PARM);
            parm.setAttribute("name", name);
            parent.appendChild(parm);
        }
        parm.setAttribute("opaque", "true");
        while (parm.getFirstChild() != null)
            parm.removeChild(parm.getFirstChild());
        parm.appendChild(doc.importNode(value, true));
        return 0;
    }

    /**
     * The NorbeviaEx namespace reaches the ApacheDS of this installation at localhost:port.
     */
    private static int setNorbeviaExPort(Element root, String port)
    {
        Element providers = getChild(getChild(getChild(root, PARM, "AAA"), VALUE, null), "crn:instances", "authProvider");
        if (providers != null)
        {
            for (Node n = providers.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element && "NorbeviaEx".equals(getParameterValue((Element) n, "id")))
                {
                    setParameter((Element) n, "connection", "xsd:string", "localhost:" + port);
                    return 0;
                }
            }
        }
        ConfigUtilLog.log("cogstartup.xml has no NorbeviaEx namespace to connect to ApacheDS.");
        return 1;
    }

    private static int getDispatcherPort(Element root)
    {
        String url = getParameterValue(root, "externalDispatcher");
        int port = url == null ? -1 : URI.create(url).getPort();
        return port > 0 ? port : 9300;
    }

    private static String withPort(String url, String port)
    {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getHost() + ":" + port + (uri.getRawPath() == null ? "" : uri.getRawPath());
    }

    /**
     * The crn:value of a group setting such as CFS, created when missing.
     */
    private static Element getGroupValue(Element parent, String name)
    {
        Element parm = getChild(parent, PARM, name);
        if (parm == null)
        {
            parm = parent.getOwnerDocument().createElement(PARM);
            parm.setAttribute("name", name);
            parent.appendChild(parm);
        }
        Element value = getChild(parm, VALUE, null);
        if (value == null)
        {
            value = parent.getOwnerDocument().createElement(VALUE);
            parm.appendChild(value);
        }
        return value;
    }

    /**
     * Sets the text of a setting, keeping the type of an existing one; a value set here is plain
     * text, so an "encrypted" mark goes.
     */
    private static void setParameter(Element parent, String name, String type, String text)
    {
        Element parm = getChild(parent, PARM, name);
        if (parm == null)
        {
            parm = parent.getOwnerDocument().createElement(PARM);
            parm.setAttribute("name", name);
            parent.appendChild(parm);
        }
        Element value = getChild(parm, VALUE, null);
        if (value == null)
        {
            value = parent.getOwnerDocument().createElement(VALUE);
            value.setAttribute("xsi:type", type);
            parm.appendChild(value);
        }
        value.removeAttribute("encrypted");
        value.setTextContent(text);
    }

    private static String getParameterValue(Element parent, String name)
    {
        Element value = getChild(getChild(parent, PARM, name), VALUE, null);
        return value == null ? null : value.getTextContent();
    }

    private static Element getChild(Element parent, String tag, String name)
    {
        return parent == null ? null : XMLUtils.getChildElement(parent, tag, name);
    }
}
