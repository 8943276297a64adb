/*
 * Converts permission arrays of {name, access} items into a compact string with one letter per
 * permission, and back again. Upper case means grant and lower case means deny: [{read, grant},
 * {write, deny}] becomes "Rw", and serializing "Rw" produces the same two items. The two static
 * maps are inverses built once, and each direction wraps ArrayHandler, which does the XML reading
 * and writing.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class PermissionArrayHandler extends ArrayHandler
{
  private static HashMap<String, String> str2char = new HashMap<String, String>();
  private static HashMap<Character, String> char2str = new HashMap<Character, String>();
  static
  {
    str2char.put( "read", "R" );
    str2char.put( "write", "W" );
    str2char.put( "execute", "X" );
    str2char.put( "traverse", "T" );
    str2char.put( "setPolicy", "P" );
    // Reverse table keyed by letter, so serialize can map 'R' back to "read"; the letters are
    // distinct, so no entry is lost.
    for( Map.Entry<String, String> entry : str2char.entrySet() )
      char2str.put( entry.getValue().charAt(0), entry.getKey() );
  }
  
  @Override
  public Object deserialize(DeserializationContext dc, Type type) throws XMLStreamException
  {
    Object obj = super.deserialize( dc, type );
    if( dc.json.isNull( obj ) )
      return obj;

    Object jsName = dc.json.createString( "name" );
    Object jsAccess = dc.json.createString( "access" );
    StringBuilder buf = new StringBuilder();
    
    for( Map item : ((List<Map>)obj) )
    {
      Object jsPermission = item.get( jsName );
      // Items without a name are skipped and add no letter.
      if( !dc.json.isNull( jsPermission ) )
      {
        String svalue = str2char.get( dc.json.toString( jsPermission ) );
        String access = dc.json.toString( item.get( jsAccess ) );
        // Any access other than "deny", a missing one included, produces a grant letter.
        if( "deny".equals( access ) )
          svalue = svalue.toLowerCase();
        buf.append( svalue );
      }
    }
    // An empty array yields an empty string, not null.
    return dc.json.createString( buf.toString() );
  }
  
  @Override
  public void serialize( SerializationContext sc, String tag, Type type, Object value)
  {
    if( sc.json.isString( value ) )
    {
      List result = sc.json.createArray();
      char[] array = sc.json.toString( value ).toCharArray();
      Object jsName = sc.json.createString( "name" );
      Object jsAccess = sc.json.createString( "access" );
      Object jsGrant = sc.json.createString( "grant" );
      Object jsDeny = sc.json.createString( "deny" );
      
      for( char ch : array )
      {
        Object access = jsGrant;
        // Lower case marks a denial; the letter is upper-cased before the lookup because char2str
        // has only upper case keys.
        if( Character.isLowerCase( ch ) )
        {
          ch = Character.toUpperCase( ch );
          access = jsDeny;
        }
        
        Map obj = sc.json.createObject();
        obj.put( jsAccess, access );
        obj.put( jsName, sc.json.createString( char2str.get( ch ) ) );
        result.add( obj );
      }
      value = result;
    }
    // Values that are not strings pass to the base handler unchanged.
    super.serialize( sc, tag, type, value );
  }
}
