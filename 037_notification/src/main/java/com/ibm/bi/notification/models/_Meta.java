/*
 * Builds the metadata block of a resource as JSON: a MIME type plus a set of named links, each
 * holding a url and a type. Links are added through addLink, which wraps them in a _MetaLink and
 * stores them by name in the nested _MetaLinks map. toJSON then walks down the same chain, so new
 * _Meta("application/json", "/r/1", "t").toJSON() holds mimetype "application/json" and links with
 * one entry "self" whose url is "/r/1" and type is "t".
 */
package com.ibm.bi.notification.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.application.NotificationException;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class _Meta extends BaseModel
{
  /**
   * Inner (non-static) class, so each link is tied to an enclosing _Meta instance; addLink creates
   * links through that implicit outer reference.
   */
  public class _MetaLink extends BaseModel
  {
    protected String url;
    protected String type;


    public _MetaLink(String url, String type)
    {
      this.url = url;
      this.type = type;
    }

    @Override
    public void fromJSON(JsonObject json)
      throws NotificationException
    {
      // no implementation
    }

    public JsonObject toJSON()
      throws NotificationException
    {
      JsonObject json = new JsonObject();

      json.put("type", type);
      json.put("url", url);

      return json;
    }

    @ApiModelProperty(required=true, value="Url of the link")
    public String getUrl()
    {
      return this.url;
    }


    @ApiModelProperty(required=true, value="Type of the link")
    public String getType()
    {
      return this.type;
    }

  }

  public class _MetaLinks extends BaseModel
  {
    /**
     * Keyed by link name: adding a name twice replaces the earlier link, and because it is a
     * HashMap the iteration order, and so the order links are serialized in, is unspecified.
     */
    private final Map<String, _MetaLink> links;


    public _MetaLinks()
    {
      links = new HashMap<String, _MetaLink>();
    }

    @Override
    public void fromJSON(JsonObject json)
      throws NotificationException
    {
      // no implementation
    }


    @SuppressWarnings("rawtypes")
    public JsonObject toJSON()
      throws NotificationException
    {
      JsonObject metaLinks = new JsonObject();

      Map.Entry pairs;
      Iterator<Map.Entry<String, _MetaLink>> it;

      it = this.links.entrySet().iterator();
      while (it.hasNext())
      {
        pairs = it.next();

        // The casts cannot fail because every entry comes from the typed links map; each link
        // becomes a nested object under its own name.
        metaLinks.put((String)pairs.getKey(), ((_MetaLink)pairs.getValue()).toJSON());
      }

      return metaLinks;
    }


    public void add(String name, _MetaLink link)
    {
      this.links.put(name, link);
    }
  }


  private final _MetaLinks links;
  private final String mimetype;


  public _Meta(String mimetype)
  {
    this.links = new _MetaLinks();
    this.mimetype = mimetype;
  }

  public _Meta(String mimetype, String selfUrl, String selfType)
  {
    this(mimetype);
    // Registers the link under the fixed name "self"; a later addLink with "self" would replace
    // it.
    this.addLink("self", selfUrl, selfType);
  }

  @Override
  public void fromJSON(JsonObject json)
    throws NotificationException
  {
    // no implementation
  }


  public JsonObject toJSON()
    throws NotificationException
  {
    JsonObject json = new JsonObject();

    json.put("mimetype", mimetype);
    json.put("links", getLinks().toJSON());

    return json;
  }


  public void addLink(String name, String url, String type)
  {
    this.links.add(name, new _MetaLink(url, type));
  }

  @ApiModelProperty(required=true, value="MIME type of the resource")
  public String getMimetype()
  {
    return this.mimetype;
  }


  @ApiModelProperty(required=true, value="Links of the resource", dataType="")
  public _MetaLinks getLinks()
  {
    return this.links;
  }

}
