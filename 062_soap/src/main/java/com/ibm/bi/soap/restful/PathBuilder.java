package com.ibm.bi.soap.restful;

import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.BridgeError;

import java.util.HashMap;

public class PathBuilder
{
	/**
	 * Exactly three dotted ids are accepted. Each maps to a fixed path prefix instead of a quoted
	 * storeID(...) form.
	 */
	private static final HashMap<String, String> aliases = new HashMap<>();

	StringBuilder buf = new StringBuilder();

	static
	{
		aliases.put(".public_folders", "/content");
		aliases.put(".my_folders", "~/folder");
		aliases.put(".library", "/catalog");
	}

	public static String fromId(String id)
	{
		return new PathBuilder().id(id).toString();
	}

	public PathBuilder camid(String value)
	{
		buf.append("CAMID(");
		quote(value);
		buf.append(")");
		return this;
	}

	public PathBuilder id(String id)
	{
		// A leading '.' marks an alias: an unknown one such as ".trash" is rejected with a 400
		// error. Every other id, for example "abc", becomes storeID("abc").
		if (id.charAt(0) == '.')
		{
			String alias = aliases.get(id);
			if (alias == null)
			{
				throw new HttpException(400, new Message(BridgeError.INVALID_OBJECT_ID, id));
			}
			buf.append(alias);
		}
		else
		{
			buf.append("storeID(");
			quote(id);
			buf.append(")");
		}
		return this;
	}

	public PathBuilder defaultOutput(String id)
	{
		buf.append("defaultOutput(").append("storeID(");
		quote(id);
		buf.append(")").append(")");
		return this;
	}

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

	public PathBuilder name(String name)
	{
		return equalTo("@name", name);
	}

	public PathBuilder last()
	{
		buf.append("[last()]");
		return this;
	}

	public PathBuilder equalTo(String property, String value)
	{
		buf.append('[').append(property).append('=');
		quote(value);
		buf.append(']');
		return this;
	}

	public PathBuilder isNotNull(String prop)
	{
		buf.append("[not(isNull('").append(prop).append("'))]");
		return this;
	}

	public PathBuilder isNull(String prop)
	{
		buf.append("[isNull('").append(prop).append("')]");
		return this;
	}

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
			// Permission names are placed inside single quotes as given, without passing through
			// quote.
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

	public PathBuilder navigationFilter()
	{
		buf.append("[@shown='true']");
		// Adds a second bracket after the shown test, so an object must be shown and carry at
		// least one of the five permissions.
		anyPermission("read", "write", "execute", "traverse", "setPolicy");

		return this;
	}

	@Override
	public String toString()
	{
		return buf.toString();
	}

	public int length()
	{
		return buf.length();
	}

	/**
	 * Only shrinking is allowed, so a caller can save length() before appending and later cut back
	 * to that mark.
	 */
	public void setLength(int len)
	{
		if (len > buf.length()) throw new IllegalArgumentException("invalid length: " + len + " > " + buf.length());

		buf.setLength(len);
	}

	/**
	 * A value with no double quote is wrapped in double quotes. One with a double quote but no
	 * single quote is wrapped in single quotes. Only a value with both kinds takes the escaping
	 * branch.
	 */
	private void quote(String value)
	{
		int n = value.indexOf('"');
		if (n == -1)
		{
			buf.append('"').append(value).append('"');
		}
		else
		{
			if (value.indexOf('\'') == -1)
			{
				buf.append('\'').append(value).append('\'');
			}
			else
			{
				// contains both quote types: wrap in double quotes and escape inner ones by doubling
				buf.append('"');
				int start = 0;
				// Each inner double quote is written twice. For example, a"b'c yields "a""b'c",
				// and start moves past each quote found until none remain.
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
