/*
 * Converts between the SOAP form of multilingual text, an array of {locale, value} items read and
 * written by ArrayHandler, and a single JSON object keyed by locale. Deserialization collapses the
 * array after the base handler reads it; serialization expands a map back into the array before
 * passing it on.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class MultilingualStringArrayHandler extends ArrayHandler
{
  @Override
  public Object deserialize(DeserializationContext dc, Type type) throws XMLStreamException
  {
    JsonFactory json = dc.json;
    Object obj = super.deserialize( dc, type);
    if( json.isNull( obj ) )
      return obj;

    Object jsLocale = json.createString( "locale" );
    Object jsValue = json.createString( "value" );
    Map result = json.createObject();
    // If two items share a locale the later one wins, e.g. [{en, A}, {en, B}] gives {en: B}.
    for( Map item : ((List<Map>)obj) )
    {
      Object locale = item.get( jsLocale );
      Object value = item.get( jsValue );
      result.put( locale, value );
    }
    
    return result;
  }
  
  @Override
  public void serialize( SerializationContext sc, String tag, Type type, Object value)
  {
    JsonFactory json = sc.json;
    // Values that are not maps go to the base handler unchanged; item order follows the map's
    // entry iteration order.
    if( value instanceof Map )
    {
      List result = json.createArray();
      Object jsLocale = json.createString( "locale" );
      Object jsValue = json.createString( "value" );
      for( Map.Entry entry : ((Set<Map.Entry>)((Map)value).entrySet()) )
      {
        Object locale = entry.getKey();
        Object svalue = entry.getValue();
        Map item = json.createObject();
        item.put( jsLocale, locale );
        item.put( jsValue, svalue );
        result.add( item );
      }
      value = result;
    }
      
    super.serialize( sc, tag, type, value );
  }
}
