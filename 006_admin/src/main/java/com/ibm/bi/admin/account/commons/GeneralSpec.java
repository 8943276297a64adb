/*
 * Holds a multi-valued key/value map that is read from and written to text. Lines are joined by
 * "##", and each key is split from its value by the first ":".
 */
package com.ibm.bi.admin.account.commons;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

public class GeneralSpec {
	
	public static final String LINE_SEPERATOR = "##";
	public static final String KEY_VALUE_SPERATOR = ":";
	public static final String FIELDS_SEPERATOR = ",";
	
	private MultiMap mutilMap = new MultiValueMap();

	public GeneralSpec(){
		
	}
	
	/**
	 * Emits one key:value line per value, so objectClass -> [top, person] gives
	 * "objectClass:top##objectClass:person". Key order follows the map's key set, so it may differ
	 * from the parsed order.
	 */
	public String toSpec(){
		Iterator<String> iterator = mutilMap.keySet().iterator();
		StringBuilder builder = new StringBuilder();
		while(iterator.hasNext()){
			String key = iterator.next();
			Collection<String> valuesPerKey = (Collection)mutilMap.get(key);
			Iterator<String> iterValue = valuesPerKey.iterator();
			while(iterValue.hasNext()){
				builder.append(key+KEY_VALUE_SPERATOR+iterValue.next());
				if(iterValue.hasNext()){
					builder.append(LINE_SEPERATOR);
				}
			}
			if(iterator.hasNext()){
				builder.append(LINE_SEPERATOR);
			}
		}
		return builder.toString();
	}
	
	/*
	 * return the DN string, return null if it does not exist.
	 */
	public String getDN(){
		Collection<String> dns = (Collection<String>)mutilMap.get(Constants.SPEC_DN_KEY);
		return dns!=null && dns.iterator().hasNext() ?dns.iterator().next() : null;
	} 

	public static GeneralSpec fromSpec(String spec){
		
		GeneralSpec specObj = new GeneralSpec();
		String[] lines = spec.split(LINE_SEPERATOR);
		 for(String line : lines){
			// Limit 2 keeps later colons in the value, so "dn:cn=a:b" gives dn -> "cn=a:b". A line
			// with no colon maps to an empty value, and repeated keys add further values.
			String[] keyValues = line.split(KEY_VALUE_SPERATOR, 2);
			specObj.getMutilMap().put(keyValues[0], keyValues.length==1? "" : keyValues[1]);
		}
		
		return specObj;
	}
	
	public Collection<String> getByKey(String key){
		
		return (Collection<String>)mutilMap.get(key);
	}

	public MultiMap getMutilMap() {
		return mutilMap;
	}

	public void put(String key, String value) {
		mutilMap.put(key,value);
	}
	
	public Set<String> getKeys(){
		return mutilMap.keySet();
	}

}
