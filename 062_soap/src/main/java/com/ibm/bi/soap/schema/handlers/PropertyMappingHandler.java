/*
 * Renames keys of struct objects between SOAP and JSON. After StructHandler reads a struct, each
 * from key is moved to the to key at the same index; before writing, the reverse renaming is
 * applied. The map is edited in place, so serialize changes the caller's object.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;

import java.util.Arrays;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class PropertyMappingHandler extends StructHandler
{
  private String[] from;
  private String[] to;
  
  public PropertyMappingHandler( String from, String to )
  {
    this.from = new String[]{ from };
    this.to = new String[]{ to };
  }
  
  public PropertyMappingHandler( String[] from, String[] to )
  {
    // The copies keep later changes to the caller's arrays from reaching this handler; names are
    // paired by index.
    this.from = Arrays.copyOf( from, from.length );
    this.to = Arrays.copyOf( to, to.length );
  }
  
  @Override
  public Object deserialize(DeserializationContext dc, Type type) throws XMLStreamException
  {
    JsonFactory json = dc.json;
    Object obj = super.deserialize( dc, type);
    if( json.isNull( obj ) )
      return obj;

    updateNames( json, (Map)obj, from, to );
    return obj;
  }
  
  @Override
  public void serialize( SerializationContext sc, String tag, Type type, Object value)
  {
    JsonFactory json = sc.json;
    if( value instanceof Map )
      updateNames( json, (Map)value, to, from );
    super.serialize( sc, tag, type, value );
  }
  
  private void updateNames( JsonFactory json, Map obj, String[] from, String[] to )
  {
    for( int i = 0; i < from.length; i++ )
    {
      Object fromName = json.createString( from[i] );
      // Only keys that are present are moved, null values included, and a key already holding the
      // target name is overwritten. Pairs run in index order, so with a→b then b→c an original a
      // ends up under c.
      if( obj.containsKey( fromName ) )
      {
        Object value = obj.remove( fromName );
        obj.put( json.createString( to[i] ), value );
      }
    }
  }
}
