/*
 * Builds query path strings in one mutable buffer through chained calls. A path starts with id,
 * camid or a constructor prefix, adds steps with children and descendants, then adds bracketed
 * predicates. The predicate methods share startPredicate and endPredicate, which use firstOperand,
 * inGroup and groupOperator; between beginOrGroup and endGroup this joins predicates with " or "
 * inside one bracket pair. quote chooses the quoting for each literal value. toString empties the
 * buffer, so one instance can build several paths in turn.
 */
package com.ibm.bi.admin.core.utils;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;

import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

/**
 * Helper methods for building query paths.
 * 
 */
public class PathBuilder
{
	/**
	 * Filled once by the static block and only read afterwards; maps ids that begin with '.' to
	 * fixed paths.
	 */
	private static final HashMap<String, String> aliases = new HashMap<String, String>();

	private StringBuilder buf;
	private boolean firstOperand = true;
	private boolean inGroup;
	private String groupOperator;

	public PathBuilder()
	{
		buf = new StringBuilder();
	}

	public PathBuilder(String prefix)
	{
		buf = new StringBuilder();
		buf.append(prefix);
	}

	static
	{
		aliases.put(".public_folders", "/content");
		aliases.put(".my_folders", "~/folder");
	}

	public static String fromId(String id)
	{
		return new PathBuilder().id(id).toString();
	}

	public PathBuilder camid(String value)
	{
		buf.append("CAMID(");
		quote(value);
		buf.append(')');
		return this;
	}

	/**
	 * The id must be non-empty, because charAt(0) is read first. A dotted id with no alias
	 * produces HTTP 400 rather than a storeID lookup.
	 */
	public PathBuilder id(String id)
	{
		if (id.charAt(0) == '.')
		{
			String alias = aliases.get(id);
			if (alias == null)
				throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, new Message(MessageKeys.INVALID_OBJECT_ID, id));

			buf.append(alias);
		}
		else
		{
			buf.append("storeID(");
			quote(id);
			buf.append(')');
		}
		return this;
	}

	/**
	 * A null type becomes "*", which matches any type.
	 */
	public PathBuilder children(String type)
	{
		buf.append('/').append(type == null ? "*" : type);
		return this;
	}

	public PathBuilder descendants(String type)
	{
		buf.append("/descendant::").append(type == null ? "*" : type);
		return this;
	}

	public PathBuilder last()
	{
		startPredicate();
		buf.append("last()");
		endPredicate();
		return this;
	}

	public PathBuilder equalsTo(String property, String value)
	{
		startPredicate();
		buf.append(property).append('=');
		quote(value);
		endPredicate();
		return this;
	}

	/**
	 * Outside a group, each predicate opens its own bracket and endPredicate closes it, so
	 * equalsTo("a","1").equalsTo("b","2") gives [a="1"][b="2"]. Inside a group, the first
	 * predicate opens the bracket and later ones add the operator, so beginOrGroup, the same two
	 * calls, then endGroup gives [a="1" or b="2"].
	 */
	private void startPredicate()
	{
		if (firstOperand || !inGroup)
		{
			buf.append('[');
			firstOperand = false;
		}
		else if (inGroup)
		{
			buf.append(groupOperator);
		}
	}

	private void endPredicate()
	{
		if (!inGroup)
			buf.append(']');
	}

	public PathBuilder notEqualsTo(String property, String value)
	{
		startPredicate();
		buf.append(property).append("!=");
		quote(value);
		endPredicate();
		return this;
	}

	public PathBuilder isNotNull(String prop)
	{
		startPredicate();
		buf.append("not(isNull('").append(prop).append("'))");
		endPredicate();
		return this;
	}

	public PathBuilder isNull(String prop)
	{
		startPredicate();
		buf.append("isNull('").append(prop).append("')");
		endPredicate();
		return this;
	}

	public PathBuilder contains(String property, String value)
	{
		startPredicate();
		buf.append("contains(").append(property).append(',');
		quote(value);
		buf.append(')');
		endPredicate();
		return this;
	}

	public PathBuilder startsWith(String property, String value)
	{
		startPredicate();
		buf.append("starts-with(").append(property).append(',');
		quote(value);
		buf.append(')');
		endPredicate();
		return this;
	}

	/**
	 * Writes its own bracket pair without consulting the group state, and an empty values array
	 * yields "[]"; the three methods below behave the same way.
	 */
	public PathBuilder oneOf(String property, String... values)
	{
		buf.append('[');
		String sep = "";
		for (String value : values)
		{
			buf.append(sep).append(property).append('=');
			quote(value);
			sep = " or ";
		}
		buf.append(']');
		return this;
	}

	public PathBuilder noneOf(String property, String... values)
	{
		buf.append('[');
		String sep = "";
		for (String value : values)
		{
			buf.append(sep).append(property).append("!=");
			quote(value);
			sep = " and ";
		}
		buf.append(']');
		return this;
	}

	public PathBuilder anyPermission(String... values)
	{
		buf.append('[');
		String sep = "";
		for (String permission : values)
		{
			buf.append(sep).append("permission('").append(permission).append("')");
			sep = " or ";
		}
		buf.append(']');
		return this;
	}

	public PathBuilder allPermissions(String... values)
	{
		buf.append('[');
		String sep = "";
		for (String permission : values)
		{
			buf.append(sep).append("permission('").append(permission).append("')");
			sep = " and ";
		}
		buf.append(']');
		return this;
	}

	/**
	 * Adds two separate predicates: one requiring the object to be shown, and one requiring at
	 * least one of five permissions.
	 */
	public PathBuilder navigationFilter()
	{
		buf.append("[@shown='true']");
		anyPermission("read", "write", "execute", "traverse", "setPolicy");
		return this;
	}

	public PathBuilder beginOrGroup()
	{
		groupOperator = " or ";
		inGroup = true;
		firstOperand = true;
		return this;
	}

	/**
	 * Closes the bracket opened by the group's first predicate, so at least one predicate must
	 * come between beginOrGroup and endGroup; otherwise a lone ']' is written.
	 */
	public PathBuilder endGroup()
	{
		inGroup = false;
		firstOperand = true;
		buf.append(']');
		return this;
	}

	/**
	 * Clears the buffer, so a second call with no new appends returns an empty string.
	 */
	@Override
	public String toString()
	{
		String result = buf.toString();
		buf.setLength(0);
		return result;
	}

	public int length()
	{
		return buf.length();
	}

	/**
	 * Only truncation is allowed, for rolling back to a length saved earlier with length().
	 */
	public void setLength(int len)
	{
		if (len > buf.length())
			throw new IllegalArgumentException("invalid length: " + len + " > " + buf.length());

		buf.setLength(len);
	}

	public PathBuilder addAccount() {
		buf.append("//account");
		return this;
	}
	
	public PathBuilder addIDSearchFilter(String idSearchFilter) {
		String[] searchFilters = null;
		if(idSearchFilter==null) {
			return this;
		}
		//Split the search string using a comma
		searchFilters = idSearchFilter.split(",");
		int start = buf.length();
		buf.append("[");
		boolean hasEntries = false;
		for (int i=0; i<searchFilters.length; i++) {
			if(!searchFilters[i].isEmpty()) {
				if(hasEntries) {
					buf.append(" and ");
				}
				buf.append("contains(@id,");
				quote(searchFilters[i]);
				buf.append(")");
				hasEntries= true;
			}
		}
		if (hasEntries)
			buf.append("]");
		else
			buf.setLength(start);
		
		return this;
	}
	
	/**
	 * Uses double quotes when the value contains none, single quotes when it contains double
	 * quotes but no single quotes, and otherwise double quotes with each inner double quote
	 * doubled. Example a"b'c: the first double quote is at index 1, so a is written followed by
	 * two double quotes. The search then resumes at 2 and finds none, and b'c closes the value,
	 * giving "a""b'c".
	 */
	private void quote(String value)
	{
		int n = value.indexOf('"');
		if (n == -1)
			buf.append('"').append(value).append('"');
		else
		{
			if (value.indexOf('\'') == -1)
				buf.append('\'').append(value).append('\'');
			else
			{
				buf.append('"');
				int start = 0;
				while (n != -1)
				{
					buf.append(value.substring(start, n)).append("\"\"");
					start = n + 1;
					n = value.indexOf('"', start);
				}
				buf.append(value.substring(start)).append('"');
			}
		}
	}
}
