/*
 * Reads and writes struct types, mapping each XML child element to a JSON object entry through the
 * struct's Property definitions. Deserialization pushes the new object on the context stack while
 * its children are read and pops it afterwards; serialization does the same with the value being
 * written. Unknown elements or keys are logged and skipped, and keys starting with '_' are never
 * written. Subclasses can override putProperty and call logUnknownProperty.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Property;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.StructType;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeHandler;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//==============================================================================
/**
* TypeHandler for struct types
* 
*/
public class StructHandler implements TypeHandler
{
  /**
   * Shared with subclasses for their own warnings.
   */
  protected static final Logger LOGGER = LoggerFactory.getLogger( StructHandler.class );
  
  /**
   * Keys starting with this character, such as the "_meta" entry MetaHelper adds, are skipped on
   * serialization.
   */
  public static final char SPECIAL_PROPERTY_PREFIX = '_';

  //----------------------------------------------------------------------------
  /**
  * Deserialize read element values. Assumes reader is positioned on a 
  * START_ELEMENT that corresponds with the specified type. Reader will be 
  * positioned past the END_ELEMENT when this method returns.
  */
  @Override
  public Object deserialize(DeserializationContext dc, Type type) throws XMLStreamException
  {
    // An xsi:nil element becomes JSON null once the reader is moved past it.
    if( dc.isXsiNil() )
    {
      XmlStreamUtils.skipElement( dc.reader );
      return dc.json.createNull();
    }
    
    StructType structType = (StructType)type;
    Map result = dc.json.createObject();
    dc.stack.add( result );
    
    // Each pass reads one child; the property's deserializer leaves the reader past that child, so
    // nextTag lands on the next sibling or on the struct's END_ELEMENT.
    while( dc.nextTag() != XMLStreamConstants.END_ELEMENT )
    {
      String name = dc.reader.getLocalName();
      Property prop = structType.getProperty( name );
      if( prop == null )
      {
        // An unknown child is skipped whole, so the elements after it are still read.
        logUnknownProperty( structType.getName(), name );
        XmlStreamUtils.skipElement( dc.reader );
        continue;
      }
      
      putProperty( dc, prop, result );
    }
    // Pops the object pushed above, so the enclosing struct is on top again.
    dc.stack.remove( dc.stack.size()-1 );
    
    return result;
  }
  
  //----------------------------------------------------------------------------
  protected void putProperty( DeserializationContext dc, Property prop, Map result ) throws XMLStreamException
  {
    try
    {
      // An IllegalStateException from the property's deserializer leaves the key out instead of
      // failing the whole struct; other exceptions propagate.
      Object value = prop.deserialize( dc );
      result.put( dc.json.createString( prop.getName() ), value );
    }
    catch( IllegalStateException ex )
    {
      // leave property unset
    }
  }
  
  //----------------------------------------------------------------------------
  @Override
  public void serialize( SerializationContext sc, String tag, Type type, Object value )
  {
    sc.writer.element( tag ).type( type );
    if( sc.json.isNull( value ) )
    {
      sc.writer.xsiNil();
    }
    else
    {
      Map props = (Map)value;
      StructType structType = (StructType)type;
      
      sc.stack.add( value );
      // Ordered mode writes properties in schema order whatever the map's iteration order. Each
      // value goes into the slot given by prop.getOrder(), which must be below
      // properties().size(), and then the slots are written from 0 up, skipping empty ones. For
      // keys {b, a} with a at order 0 and b at order 1, a is written first.
      if( sc.orderedProperties )
      {
        int size = structType.properties().size();
        Property[] propArray = new Property[size];
        Object[] valueArray = new Object[size];
        for( Map.Entry entry : (Set<Map.Entry>)props.entrySet() )
        {
          String propName = sc.json.toString( entry.getKey() );
          // Skips internal keys such as "_meta".
          if( propName.charAt(0) == SPECIAL_PROPERTY_PREFIX )
            continue;
          
          Property prop = structType.getProperty( propName );
          if( prop == null )
          {
            logUnknownProperty( structType.getName(), propName );
            continue;
          }
          
          propArray[prop.getOrder()] = prop;
          valueArray[prop.getOrder()] = entry.getValue();
        }
        
        for( int i = 0; i < size; i++ )
        {
          if( propArray[i] != null )
            propArray[i].serialize( sc, valueArray[i] );
        }
      }
      else
      {
        // Unordered mode writes entries in the map's own iteration order.
        for( Map.Entry entry : (Set<Map.Entry>)props.entrySet() )
        {
          String propName = sc.json.toString( entry.getKey() );
          if( propName.charAt(0) == SPECIAL_PROPERTY_PREFIX )
            continue;
          
          Property prop = structType.getProperty( propName );
          if( prop != null )
            prop.serialize( sc, entry.getValue() );
          else
            logUnknownProperty( structType.getName(), propName );
        }
      }
      sc.stack.remove( sc.stack.size()-1 );
    }
    sc.writer.end();
  }

  
  //----------------------------------------------------------------------------

  protected static void logUnknownProperty( String type, String property )
  {
    LOGGER.warn( "Type '" + type + "' doesn't have property '" + property + "'" );
  }
}

//eof
