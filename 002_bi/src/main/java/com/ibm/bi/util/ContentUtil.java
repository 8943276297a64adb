/*
 * Extracts the text between a left and a right boundary string. The private get finds the first
 * left boundary and the next right boundary after it. When either is missing it throws, or returns
 * null if the optional flag is set. get and getOptional choose that flag, getWithBoundaries wraps
 * the found text in the two boundaries again, and getMultiOptional collects every match.
 */
package com.ibm.bi.util;

import java.util.ArrayList;
import java.util.List;

public class ContentUtil {
	public static String[] getMultiOptional(String str, String lb, String rb) throws RuntimeException{
		List<String> res = new ArrayList<String>();
		int startIndex = 0;
		// Each pass resumes just after the last left boundary found. A match with empty content or
		// no right boundary is skipped, so "[a][][b]" with "[" and "]" gives a and b.
		while((startIndex=str.indexOf(lb, startIndex))!=-1){
			startIndex += lb.length();	
			int endIndex = str.indexOf(rb,startIndex);
			if(endIndex>startIndex){
				res.add(str.substring(startIndex, endIndex));
			}
		}
		return res.toArray(new String[0]);
	}
	
	private static String get(String str, String lb, String rb, boolean optional) throws RuntimeException{
		String res = null;
		int startIndex = str.indexOf(lb);
		if(!optional&&startIndex==-1){
			throw new RuntimeException("get content failed to find left boundary: "+lb+" content: "+str);
		}
		if(startIndex!=-1){
			startIndex += lb.length();
			int endIndex = 0;
			// A null right boundary takes everything after the left boundary.
			if(rb==null){
				res = str.substring(startIndex);
			} else {
				endIndex = str.indexOf(rb,startIndex);
				// In optional mode a missing right boundary leaves res null.
				if(endIndex==-1){
					if(!optional){
						throw new RuntimeException("get content failed to find right boundary: "+rb+" content: "+str);
					}
				} else {
					res = str.substring(startIndex, endIndex);
				}
			}
		}
		return res;
	}
	
	public static String get(String str, String lb, String rb) throws RuntimeException{
		return ContentUtil.get(str, lb, rb, false);
	}
	
	
	public static String getOptional(String str, String lb, String rb){
		return get(str, lb, rb, true);
	}

	
	
	private static String getWithBoundaries(String str, String lb, String rb, boolean optional){
		String content = get(str, lb, rb, optional);
		String res = null;
		if(content!=null){
			// Rebuilds lb + content + rb, for example "<x>" for content x between "<" and ">"; the
			// capacity is only a size hint.
			StringBuilder sb = new StringBuilder(str.length()+lb.length()+rb.length());
			sb.append(lb);
			sb.append(content);
			sb.append(rb);
			res = sb.toString();
		}
		return res;
	}
	
	public static String getWithBoundaries(String str, String lb, String rb) throws RuntimeException{
		return ContentUtil.getWithBoundaries(str, lb, rb, false);
	}

	
	public static String getWithBoundariesOptional(String str, String lb, String rb){
		return getWithBoundaries(str, lb, rb, true);
	}
	
	public static boolean findOptional(String str,String find){
		return str.contains(find);
	}
}
