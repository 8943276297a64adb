/*
 * Writes option structs with only their name and value properties, except runOptionSaveAs, whose
 * properties are all written by the generic struct handler.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.StructType;

import java.util.Map;

public class OptionHandler extends GenericStructHandler
{
  @Override
  protected void writeProperties(SerializationContext sc, Map value, StructType optionType)
  {
    if( optionType.getName().equals( "runOptionSaveAs" ) )
    {
      super.writeProperties(sc, value, optionType);
      return;
    }
    
    // Name is written before value regardless of map order; any other keys are not written.
    writeProperty( sc, value, optionType, "name" );
    writeProperty( sc, value, optionType, "value" );
  }
}
