package com.ibm.bi.content.apps.utils;

import com.ibm.bi.norbevia.content.core.ContentMessage;
import com.ibm.bi.norbevia.content.core.MessageKeys;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicStringProperty;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/** This class constructs paths for CM searches. 
 *
 */
public class PathBuilder {
	private static final HashMap<String, String> aliases = new HashMap<String, String>();

	StringBuilder buf = new StringBuilder();
	
	private static DynamicStringProperty permissionsFilter;
	
	static {
		//Custom aliases
		aliases.put(".public_folders","/content");
		aliases.put(".my_folders","~/folder");
		
		
		aliases.put(".public", "/content");
		aliases.put(".personal", "~/folder");
		aliases.put(".library", "/catalog");
		
		permissionsFilter = ConfigurationPropertyFactory.getInstance()
				.getStringProperty("Content_Service.permissionsFilter", "read,write,execute,traverse,setPolicy");
		
		
	}
	
	 /** Builds a full object path from the storeID or alias that comes in from 
	 * the /v1/objects/[id]/ REST Endpoint.
	 * @param id
	 * @return Object path
	 */
	public static String fromId(String id){
		return new PathBuilder().id(id).toString(); 
	}
		
	/** Starts constructing a path from an object ID.
	 * 
	 * @param id ID of the staring object
	 * @return this builder
	 * @throws RestException if ID is unrecognized alias
	 */
	public PathBuilder id(String id){
		if (id.charAt(0)=='.'){
			String alias = aliases.get(id);
			if (alias==null){
				throw new RestException(400, 
						new ContentMessage(MessageKeys.INVALID_OBJECT_ID, id));
			}
			buf.append(alias);
		}else{
			buf.append("storeID(\"").append(id).append("\")");
		}
		return this;
	}
	
	/** Creates a path starting with defaultOutput function.
	 * 
	 * @param id report ID
	 * @return this builder
	 */
	public PathBuilder defaultOutput(String id){
		buf.append("defaultOutput(storeID(\"").append(id).append("\"))");
		return this;
	}
	
	//Filters by class
	/** Adds children(or child) class restriction
	 * @param types classes to include
	 * @return this builder
	 */
	public PathBuilder children(String... types){
		buf.append('/');
		return classFilter(types);
	}
	
	/** Adds children(or child) of descendant axis restriction
	 * @param types classes to include
	 * @return this builder
	 */
	public PathBuilder descendants(String... types){
		buf.append("/descendant::");
		return classFilter(types);
	}
	
	private PathBuilder classFilter(String...types){		
		if (types==null || types.length==0){
			buf.append("*");
		}else if (types.length==1){
			buf.append(types[0]);
		}else{
			buf.append("*");
			oneOf("@objectClass", types);
		}			
		return this;
	}
	
	/** Adds name restriction to the path
	 * @param name 
	 * @return this builder
	 */
	public PathBuilder name(String name){
		return equals("@name", name);
	}

	/** Adds restriction that only last element is returned
	 * @return this builder
	 */
	public PathBuilder last(){
		buf.append("[last()]");
		return this;
	}
	
	//Filters by property
	/** Adds value restriction to the path, e.g. [@name="tri new model2"]
	 * 
	 * @param property property on which to filter
	 * @param value required value
	 * @return this builder
	 */
	public PathBuilder equals (String property, String value){
		buf.append('[').append(property).append('=');
		quote(value);
		buf.append(']');
		return this;
	}
	
	/** Adds restriction on non-null property
	 * @param prop property 
	 * @return this builder
	 */
	public PathBuilder isNotNull(String prop){
		buf.append("[not(isNull('").append(prop).append("'))]");
		return this;
	}
	
	/** Adds restriction on null property.
	 * @param prop
	 * @return this builder
	 */
	public PathBuilder isNull(String prop){
		buf.append("[isNull('").append(prop).append("')]");
		return this;
	}
	
	/** Filters by multiple possible values 
	 * 
	 * @param property property on which to filter
	 * @param values possible values 
	 * @return this builder
	 */
	public PathBuilder oneOf(String property, String... values){
		buf.append('[');
		String sep="";
		for (String value : values){
			buf.append(sep).append(property).append('=');
			quote(value);
			sep=" or ";
		}
		buf.append(']');		
		return this;
	}
	
	/** Adds restriction to eliminate values 
	 * 
	 * @param property
	 * @param values excluded values
	 * @return this builder
	 */
	public PathBuilder noneOf(String property, String... values){
		buf.append('[');
		String sep="";
		for (String value : values){
			buf.append(sep).append(property).append("!=");
			quote(value);
			sep=" and ";
		}
		buf.append(']');		
		return this;
	}
	
	//Filters by permission
	/** Adds restriction requiring any of the given permissions for the authenticated user
	 * @param values permissions to check
	 * @return this builder
	 */
	public PathBuilder anyPermission(String... values){
		buf.append('[');
		String sep="";
		for (String permission : values){
			buf.append(sep).append("permission('").append(permission).append("')");
			sep=" or ";
		}
		buf.append(']');		
		return this;
	}
	
	/** Adds restriction requiring all of the given permissions
	 * @param values permissions to check
	 * @return this builder
	 */
	public PathBuilder allPermissions(String... values){
		buf.append('[');
		String sep="";
		for (String permission : values){
			buf.append(sep).append("permission('").append(permission).append("')");
			sep=" and ";
		}
		buf.append(']');		
		return this;
	}
	
	
	
	public PathBuilder navigationFilter(){
		//The Navigation filter requires that the folder is shown and the user has one of the
		//configured permissions on the folder (by default: read, write, execute, traverse, or setPolicy).
		buf.append("[@shown='true']");		
		String[] permissions = getPermissionsFilter();
		anyPermission(permissions);
		return this;  
	}
	
	private synchronized String[] getPermissionsFilter(){
		String permissionsFilterStr = StringUtils.isEmpty(permissionsFilter.getValue()) ? 
				permissionsFilter.getDefaultValue() : permissionsFilter.getValue();
				
		return permissionsFilterStr.trim().split("\\s*,\\s*");
	}
	
	@Override
	public String toString(){
		return buf.toString(); 
	}
	
	private void quote(String value){
		int n = value.indexOf('"');
		if (n == -1) {
			buf.append('"').append(value).append('"');
		}else if(value.indexOf('\'') == -1){
			buf.append('\'').append(value).append('\'');
		}else{
			//escape double quotes by doubling them
			buf.append('"');
			int start = 0;
			while(n != -1){				
				buf.append(value.substring(start,n)).append("\"\"");
				start = n + 1;		
				n = value.indexOf('"', start);
			}
			buf.append(value.substring(start)).append('"');
		}
	}
}
