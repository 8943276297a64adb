package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeHandler;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import javax.xml.stream.XMLStreamException;

//==============================================================================
/**
* TypeHandler for primitive types
* 
*/
public class StringHandler implements TypeHandler
{
  //----------------------------------------------------------------------------
  public StringHandler()
  {
  }

  //----------------------------------------------------------------------------
  /**
  * Deserialize read element values. Assumes reader is positioned on a 
  * START_ELEMENT that corresponds with the specified type. Reader will be 
  * positioned past the END_ELEMENT when this method returns.
  */
  @Override
  public Object deserialize(DeserializationContext dc, Type type) throws XMLStreamException
  {
    // xsi:nil becomes JSON null. The element is still skipped, so the reader ends past its
    // END_ELEMENT as documented.
    if( dc.isXsiNil() )
    {
      XmlStreamUtils.skipElement( dc.reader );
      return dc.json.createNull();
    }
    
    return dc.json.createString( dc.getElementText() );
  }
  
  //----------------------------------------------------------------------------
  @Override
  public void serialize( SerializationContext sc, String tag, Type type, Object value )
  {
    sc.writer.element( tag ).type( type );
    if( sc.json.isNull( value ) )
      sc.writer.xsiNil();
    else
    {
      String text = sc.json.toString( value );
      // Text at or over the threshold is written as CDATA. With a threshold of 100, a
      // 100-character string is CDATA and a 99-character one is plain text.
      if( text.length() >= sc.cdataThreshold )
        sc.writer.cdata( text );
      else
        sc.writer.text( text );
    }
    sc.writer.end();
  }
}

//eof
