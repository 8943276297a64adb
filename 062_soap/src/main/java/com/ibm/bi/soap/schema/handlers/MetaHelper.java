/*
 * Builds the "_meta" block attached to JSON objects, mainly its "links" map of URLs and mime
 * types. A static table maps each object type name to the links it offers. createLinks walks that
 * table, building each URL in one reused StringBuilder, then adds a self link (and, with a search
 * path, a path link) when the table gave none, and stores the result through getMeta. Every key
 * and value is made by the JsonFactory passed to the constructor, so the output uses that
 * factory's string and object representations.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.restful.PathParser;

import java.util.HashMap;
import java.util.Map;

public class MetaHelper
{
  /**
   * Key under which getMeta stores and looks up the meta map; StructHandler does not write it
   * because it starts with '_'.
   */
  private static final String PROP_META = "_meta";
  private static final String PROP_MIMETYPE = "mimeType";
  private static final String PROP_URL = "url";
  private static final String PROP_LINKS = "links";
  private static final String PROP_PATH = "path";

  // Link types:
  private static final String OBJECTS = "objects";
  private static final String NAMESPACES = "namespaces";
  private static final String ROLES = "roles";
  private static final String GROUPS = "groups";
  private static final String CAPABILITIES = "capabilities";
  private static final String PATH = "path";
  /**
   * Link name that createLinks compares by reference to pick the type-specific mime type and to
   * suppress the default self link.
   */
  private static final String SELF = "self";
  
  /**
   * getMimeType wraps the type name in these, e.g. "report" gives
   * "application/vnd.ibm.bi.report+json"; every other link uses plain JSON.
   */
  private static final String MIMETYPE_PREFIX = "application/vnd.ibm.bi.";
  private static final String MIMETYPE_SUFFIX = "+json";
  private static final String MIMETYPE_JSON = "application/json";
  
  /**
   * Maps a type name to the links offered for it and is filled once by the static block; types
   * absent from it get only the default self link. Several types share one array instance, so
   * changing an entry changes all of them.
   */
  private static final HashMap<String, Link[]> typeLinks = new HashMap<String, Link[]>();
  static
  {
    // makeLinks entries use prefix "objects" and the link name as suffix, giving URLs like
    // <base>objects/<id>/items.
    Link[] items = Link.makeLinks("items");
    Link[] reportLinks = Link.makeLinks("histories", "versions");
    Link[] histories = Link.makeLinks("histories");
    Link[] smarts_modules = Link.makeLinks("smarts_modules");
    Link[] modelingLinks = Link.makeLinks("base_module", "smarts_modules");
    
    // createLinks rebuilds the "<prefix>/<id>" part only when an entry's prefix differs from the
    // previous entry's. A SELF entry with a null suffix yields <base>objects/<id> and suppresses
    // both the default self link and the path link.
    typeLinks.put("namespace", new Link[]{ new Link("items", NAMESPACES, "items"), new Link(SELF, OBJECTS, null) });
    typeLinks.put("namespaceFolder", new Link[]{ new Link("items", NAMESPACES, "items"), new Link(SELF, OBJECTS, null) });

    typeLinks.put("account", new Link[]{ new Link("items", OBJECTS, "items"), new Link(SELF, OBJECTS, null) });  
    
    typeLinks.put("role", new Link[]{ new Link("members", ROLES, "members"), new Link(SELF, OBJECTS, null) });
    typeLinks.put("group", new Link[]{ new Link("members", GROUPS, "members"), new Link(SELF, OBJECTS, null) });
    
    typeLinks.put("content", items);
    typeLinks.put("folder", items);
    typeLinks.put("adminFolder", items);
    typeLinks.put("dataSetFolder", items);
    typeLinks.put("package", Link.makeLinks("items", "models", "configuration", "drill_paths",
                                                             "base_module", "smarts_modules"));
    
    typeLinks.put("report", reportLinks);
    typeLinks.put("query", reportLinks);
    typeLinks.put("analysis", reportLinks);
    typeLinks.put("reportView", reportLinks);
    typeLinks.put("interactiveReport", reportLinks);
    typeLinks.put("powerPlayReport", reportLinks);
    typeLinks.put("powerPlay8Report", reportLinks);
    typeLinks.put("powerPlay8ReportView", reportLinks);
    typeLinks.put("agentDefinition", reportLinks);
    typeLinks.put("agentDefinitionView", reportLinks);
    typeLinks.put("jobDefinition", reportLinks);
    
    typeLinks.put("reportVersion", Link.makeLinks("outputs"));
    
    typeLinks.put("importDeployment", histories);
    typeLinks.put("exportDeployment", histories);
    typeLinks.put("contentTask", histories);
    // The key is "details" but the suffix is "history_details", so the URL is
    // <base>objects/<id>/history_details.
    typeLinks.put("history", new Link[]{ new Link("details", OBJECTS, "history_details") });

    // Self-only entries point the self link at <base>capabilities/<id> instead of the objects
    // path.
    typeLinks.put("securedFunction", new Link[]{ new Link(SELF, CAPABILITIES, null) });
    typeLinks.put("securedFeature", new Link[]{ new Link(SELF, CAPABILITIES, null) });
    typeLinks.put("productCapability", new Link[]{ new Link(SELF, CAPABILITIES, null) });
    
    typeLinks.put("uploadedFile", modelingLinks);
    typeLinks.put("dataSourceConnection", modelingLinks);
    typeLinks.put("dataSourceSchema", modelingLinks);
    typeLinks.put("dataSet2", modelingLinks);
    typeLinks.put("module", smarts_modules);
  }
  
  private Object jsMeta; // JS string key for meta "_meta"
  private JsonFactory json; // JsonFactory used to create keys and check types 
  
  public MetaHelper( JsonFactory json )
  {
    this.json = json;
    this.jsMeta = json.createString( PROP_META );
  }
  
  /**
   * Returns the meta map stored in object, or null when it is absent and create is false. With
   * create true, a new empty map is stored first, so later calls see the same map.
   */
  public Map getMeta( Map object, boolean create )
  {
    Map result = (Map)object.get( jsMeta );
    if( result == null && create )
    {
      result = json.createObject();
      object.put( jsMeta, result );
    }
    return result;
  }
  
  public void createLinks( Map obj, String type, Object id, String baseURL, Object searchPath )
  {
    String strId = json.toString( id );
    Map jLinks = json.createObject();
    Link links[] = typeLinks.get( type );
    
    String prefix = null;
    boolean hasSelf = false;
    StringBuilder buf = new StringBuilder();
    buf.append( baseURL );
    // Length of the "<base><prefix>/<id>" part, kept so links with the same prefix can truncate
    // back to it; it is the bare base length until a prefix is set.
    int baseLen = baseURL.length();
    if( links != null )
    {
      for( Link link : links )
      {
        // Prefixes are compared by reference; every Link is built from the shared constants, so
        // equal prefixes are the same object.
        if( link.prefix != prefix )
        {
          prefix = link.prefix;
          buf.setLength( baseURL.length() );
          buf.append( prefix ).append( '/' ).append( strId );
          baseLen = buf.length();
        }
        else
          buf.setLength( baseLen );
          
        if( link.suffix != null )
          buf.append( '/' ).append( link.suffix );
        
        String mimeType = MIMETYPE_JSON;
        // Only the self link carries the type-specific mime type; all others are application/json.
        if( link.name == SELF )
        {
          hasSelf = true;
          mimeType = getMimeType(type);
        }
        jLinks.put( json.createString( link.name ), createLink( json, buf.toString(), mimeType ) );
      }
    }
    
    // The default self link reuses the buffer's objects part when the last prefix was objects, and
    // otherwise rebuilds <base>objects/<id>. When the type has no table entry, prefix is still
    // null and the rebuild runs.
    if( !hasSelf )
    {
      if( prefix != OBJECTS )
      {
        buf.setLength( baseURL.length() );
        buf.append( OBJECTS ).append( '/' ).append( strId );
      }
      else
        buf.setLength( baseLen );
      
      jLinks.put( json.createString( SELF ), createLink( json, buf.toString(), getMimeType(type)) );
      // The path link is added only in this branch, so types whose table entry has its own self
      // link never get one, even with a search path.
      if( searchPath != null )
      {
        StringBuilder sb = new StringBuilder(baseURL);
        // Produces <base>path?path=, followed by the search path as converted by PathParser.
        sb.append( PATH ).append( "?path=" );
        sb.append( PathParser.parseSearchPathIntoPath(json.toString(searchPath)) );
        jLinks.put( json.createString( PATH ), createLink( json, sb.toString(), getMimeType(type) ) );
      }
    }
        
    // Creates the meta map if needed and overwrites any earlier links entry.
    Map _meta = getMeta( obj, true );
    _meta.put( json.createString( PROP_LINKS), jLinks );
  }
  
  private String getMimeType( String type )
  {
    return MIMETYPE_PREFIX + type + MIMETYPE_SUFFIX;
  }

  /**
   * Each link is a two-key object holding url and mimeType.
   */
  private Map createLink( JsonFactory json, String url, String mimetype )
  {
    Map result = json.createObject();
    result.put( json.createString( PROP_URL ), json.createString( url ) );
    result.put( json.createString( PROP_MIMETYPE ), json.createString( mimetype ) );
    return result;
  }
 
  /**
   * One link template: name is the key in the links map, prefix is the URL segment before the id,
   * and suffix is the optional segment after it (null adds nothing).
   */
  private static class Link
  {
    public String name;
    public String prefix;
    public String suffix;
    
    /**
     * Shorthand for a link under objects whose suffix equals its name.
     */
    public Link( String name )
    {
      this( name, OBJECTS, name );
    }
    
    public Link( String name, String prefix, String suffix )
    {
      this.name = name;
      this.prefix = prefix;
      this.suffix = suffix;
    }
    
    public static Link[] makeLinks( String...names )
    {
      Link[] result = new Link[names.length];
      int i = 0;
      for( String name : names )
      {
        result[i++] = new Link( name );
      }
      return result;
    }
  }
}
