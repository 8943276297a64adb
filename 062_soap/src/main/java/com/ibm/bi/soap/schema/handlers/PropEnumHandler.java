/*
 * Translates a few property names between SOAP and REST spelling while string elements are read
 * and written, e.g. SOAP "storeID" appears as REST "id". The two static maps are inverses. In
 * deserialize and serialize, names not in the maps pass through unchanged, while the static lookup
 * methods return null for them.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class PropEnumHandler extends StringHandler
{
  private static final HashMap<String, String> soap2rest = new HashMap<String, String>();
  private static final HashMap<String, String> rest2soap = new HashMap<String, String>();
  static
  {
    soap2rest.put( "storeID", "id" );
    soap2rest.put( "type", "scheduleType" );
    // The reverse map is built from the forward one, so each pair appears in both directions.
    for( Map.Entry<String, String> entry : soap2rest.entrySet() )
      rest2soap.put( entry.getValue(), entry.getKey() );
  }
  
  /**
   * toRest true looks up SOAP to REST and false looks up REST to SOAP; a null result means the
   * name has no mapping.
   */
  public static String mapProperty( String name, boolean toRest )
  {
    return toRest ? soap2rest.get(name) : rest2soap.get(name);
  }
  
  public static String soap2rest( String value )
  {
    return soap2rest.get( value );
  }
  
  public static String rest2soap( String value )
  {
    return rest2soap.get( value );
  }
  
  @Override
  public Object deserialize(DeserializationContext dc, Type type) throws XMLStreamException
  {
    // convert SOAP property name to JSON property name
    Object result = super.deserialize( dc, type);
    if( dc.json.isNull( result ) )
      return result;
    
    String value = dc.json.toString( result );
    String mappedValue = soap2rest.get( value );
    // Unmapped values keep the original string object.
    if( mappedValue != null )
      result = dc.json.createString( mappedValue );
    return result;
  }
  
  @Override
  public void serialize( SerializationContext sc, String tag, Type type, Object value)
  {
    // convert JSON property name to SOAP property name
    if( !sc.json.isNull( value ) )
    {
      String v = sc.json.toString( value );
      String mapped = rest2soap.get( v );
      if( mapped != null )
        value = sc.json.createString( mapped );
    }
    super.serialize( sc, tag, type, value );
  }
}
