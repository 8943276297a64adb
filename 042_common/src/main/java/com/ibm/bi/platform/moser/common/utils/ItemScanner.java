/*
 * Finds and rewrites references to model objects inside query expression text. A hand-written
 * scanner walks the expression one index at a time. It skips macros (#...#), quoted strings,
 * prompts (?...?), line comments (// or --) and block comments, so their contents are never read
 * as names. Any other run that starts with a letter, underscore or '[' is read as a dotted name
 * split into parts. collectIdentifiers returns those parts, while replaceIdForExpr copies the text
 * through the same scanner and swaps each name that matchOp matches against an old source id.
 */
package com.ibm.bi.platform.moser.common.utils;

import java.util.ArrayList;
import java.util.List;

public class ItemScanner {

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private ItemScanner(){

    }
    /**
     * Returns one String[] per name reference, in order of appearance, each holding the
     * dot-separated parts; bracketed parts keep their brackets. Names followed by '(', single-part
     * keywords, and dotted names whose dot is followed by end of text or a non-name are dropped.
     * Example: "t.col + [A].[B c] -- x" yields {"t","col"} and {"[A]","[B c]"}, while "x" is
     * comment text. Null or empty input gives an empty list, not null.
     */
    public static List<String[]> collectIdentifiers(String expr){
        List<String[]> rtLst = new ArrayList<String[]>();

        if(expr == null || expr.isEmpty()){
            return rtLst;
        }

        final int length = expr.length();

        int pos = 0;

        while (pos < length) {
            final int aChar = expr.codePointAt(pos);

            // Each skip branch jumps pos past the whole delimited construct, so names inside
            // strings, macros, prompts or comments never reach the identifier branches below.
            if (aChar == '#') {
                pos = skipMacro(expr,pos + 1);
                continue;
            } else if (aChar == '\'') {
                pos = skipSingleQuoteString(expr, pos + 1);
                continue;
            } else if (aChar == '\"') {
                pos = skipDoubleQuoteString(expr, pos + 1);
                continue;
            } else if (aChar == '?'){
                pos = skipPrompt(expr,pos+1);
                continue;
            } else if (isComment(expr, pos)) {
                pos = skipComment(expr, pos + 2);
                continue;
            } else if (isMultiLineComment(expr, pos)) {
                pos = skipMultiLineComment(expr, pos + 2);
                continue;
            } else if( V5QueryExpressionParserTokenValidator.isLetter(aChar) || aChar == '_' ){
                // A one-element array lets the recursive helper report validity alongside the
                // position it returns.
                boolean[] bvalid = {true};
                List<String> parts = new ArrayList<String>();
                pos = skipIdentifier(expr, pos + 1, bvalid, parts);
                if (bvalid[0] && !parts.isEmpty() && isValidId(parts)) {
                    rtLst.add(generateParts(parts));
                }
                continue;
            } else if (aChar == '[') {
                boolean[] bvalid = {true};
                List<String> parts = new ArrayList<String>();
                pos = skipBracketName(expr, pos + 1,bvalid, parts);
                if (bvalid[0] && !parts.isEmpty()) {
                    rtLst.add(generateParts(parts));
                }
                continue;
            } else {
                // Operators, commas, parentheses and other characters are passed over one index at
                // a time.
                pos++;
            }
        }

        return rtLst;
    }

    /**
     * A name is rejected only when it is a single part that IdentifierUtil reports as a keyword; a
     * dotted name passes even if one of its parts is a keyword.
     */
    private static boolean isValidId(List<String> parts){
        if(parts.size() == 1 && IdentifierUtil.isKeyword(parts.get(0))){
            return false;
        }
        return true;
    }

    private static String[] generateParts(List<String> parts){
        String[] p = new String[parts.size()];
        for(int i=0;i<parts.size();i++){
            p[i] = parts.get(i);
        }
        return p;
    }

    /**
     * Stops at whichever of end or the string's length comes first, so an end past the text is
     * clipped rather than throwing.
     */
    private static String generatePart(String expr,int st,int end){
        StringBuilder sb = new StringBuilder();
        final int length = expr.length();
        for(int i=st;i<end && i < length;i++){
            final char c = expr.charAt(i);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reads one dotted plain name whose first character sits at st - 1, appends each part and
     * returns the index after any whitespace following the last part. Whitespace is allowed around
     * dots. Example: for "t . col+1" with st 1, it adds "t", recurses at 5, adds "col" and returns
     * 7.
     */
    private static int skipIdentifier(String expr,int st,boolean[] bvalid,List<String> parts){
        int nextPos = skipPart(expr,st);
        final int nextPosSkipWhiteSpec = skipWhiteSpace(expr,nextPos);
        final int length = expr.length();
        // At end of text the current part closes the name, which counts as valid.
        if(nextPosSkipWhiteSpec>=length){
            bvalid[0] = true;
            parts.add(generatePart(expr,st-1,nextPos));
            return nextPosSkipWhiteSpec;
        }

        final int nextChar = expr.codePointAt(nextPosSkipWhiteSpec);

        // A '(' marks a function call; the last part is not added, and callers discard the whole
        // list because bvalid is false.
        if(nextChar == '('){
            bvalid[0] = false;
            return nextPosSkipWhiteSpec;
        }else if(nextChar != '.'){
            bvalid[0] = true;
            parts.add(generatePart(expr,st - 1,nextPos));
            return nextPosSkipWhiteSpec;
        }

        // The recursion gets posAfterDot + 1 because the character at posAfterDot has just been
        // checked as a name start.
        final int posAfterDot = skipWhiteSpace(expr,nextPosSkipWhiteSpec + 1);
        if(posAfterDot >= length){
            bvalid[0] = false;
            return posAfterDot;
        }
        final int nextnextChar = expr.codePointAt(posAfterDot);
        if(V5QueryExpressionParserTokenValidator.isLetter(nextnextChar) || nextnextChar == '_') {
            parts.add(generatePart(expr,st-1,nextPos));
            return skipIdentifier(expr,posAfterDot + 1,bvalid,parts);
        }else{
            bvalid[0] = false;
            return posAfterDot;
        }
    }

    /**
     * Bracket form of skipIdentifier: each part is a "[...]" run kept with its brackets, and every
     * part after a dot must also begin with '['. Example: "[A] . [B]]x]" yields "[A]" and
     * "[B]]x]". The '(' and trailing-dot rules match those for plain names.
     */
    private static int skipBracketName(String expr,int st,boolean[] bvalid,List<String> parts){
        int nextPos = skipBracketPart(expr,st);
        final int nextPosSkipWhiteSpec = skipWhiteSpace(expr,nextPos);
        final int length = expr.length();
        if(nextPosSkipWhiteSpec>=length){
            bvalid[0] = true;
            parts.add(generatePart(expr,st-1, nextPos));
            return nextPosSkipWhiteSpec;
        }
        final int nextChar = expr.codePointAt(nextPosSkipWhiteSpec);
        if(nextChar == '('){
            bvalid[0] = false;
            return nextPosSkipWhiteSpec;
        }else if(nextChar != '.'){
            bvalid[0] = true;
            parts.add(generatePart(expr,st-1, nextPos));
            return nextPosSkipWhiteSpec;
        }

        final int posAfterDot = skipWhiteSpace(expr,nextPosSkipWhiteSpec+1);
        if(posAfterDot >= length){
            bvalid[0] = false;
            return posAfterDot;
        }
        final int nextnextChar = expr.codePointAt(posAfterDot);
        if(nextnextChar == '['){
            parts.add(generatePart(expr,st-1, nextPos));
            return skipBracketName(expr,posAfterDot+1,bvalid,parts);
        }else{
            bvalid[0] = false;
            return posAfterDot;
        }
    }

    /**
     * Advances past spaces, tabs, CR and LF only, returning the length if the rest of the text is
     * whitespace.
     */
    private static int skipWhiteSpace(String expr, int st) {
        final int length = expr.length();
        int pos = st;
        while(pos < length){
            final int aChar = expr.codePointAt(pos);
            if(!isWhiteSpace(aChar)){
                break;
            }
            pos++;
        }
        return pos;
    }

    /**
     * Consumes letters, digits and underscores as the validator judges them; returns st unchanged
     * when the first character is none of these.
     */
    private static int skipPart(String expr,int st){
        final int length = expr.length();
        int pos = st;
        while(pos < length){
            final int c = expr.codePointAt(pos);
            if(V5QueryExpressionParserTokenValidator.isLetterOrDigit(c) || c == '_'){
                pos++;
            }else{
                break;
            }
        }
        return pos;
    }

    /**
     * Returns the index just after the closing ']'; a doubled "]]" is a literal ']' inside the
     * name and scanning goes on. With no closing bracket it returns the length, so the rest of the
     * text joins the name.
     */
    private static int skipBracketPart(String expr,int st){
        final int length = expr.length();
        int pos = st;
        while (pos < length) {
            final int aChar = expr.codePointAt(pos);
            if (aChar == ']') {
                // A ']' at the last index gives the length, which here equals pos + 1.
                if(pos == length - 1) //line end
                    return length;
                final int nextPos = pos+1;
                if(nextPos < length && expr.codePointAt(nextPos) == ']'){
                    pos = nextPos + 1;
                    continue;
                }
                return nextPos;
            } else {
                pos++;
            }
        }
        return pos;
    }

    /**
     * Only these four ASCII characters count as whitespace; other Unicode spaces are not skipped.
     */
    private static boolean isWhiteSpace(int c) {
        switch (c) {
        case ' ':
        case '\t':
        case '\n':
        case '\r':
            return true;
        default:
            return false;
        }
    }

    /**
     * Starts after the opening '#' and returns the index after the closing one. Strings, prompts
     * and comments inside the macro are skipped whole, so a '#' inside them does not end it.
     * Without a closing '#' the rest of the text is consumed.
     */
    private static int skipMacro(String expr,int st){
        final int length = expr.length();
        int pos = st;
        while (pos < length) {
            final int aChar = expr.codePointAt(pos);
            if (aChar == '#') {
                pos++;
                return pos;
            } else if (aChar == '\'') {
                pos = skipSingleQuoteString(expr, pos + 1);
                continue;
            } else if (aChar == '\"') {
                pos = skipDoubleQuoteString(expr, pos + 1);
                continue;
            } else if (aChar == '?') {
                pos = skipPrompt(expr,pos+1);
                continue;
            } else if (isComment(expr, pos)) {
                pos = skipComment(expr, pos + 2);
                continue;
            } else if (isMultiLineComment(expr, pos)) {
                pos = skipMultiLineComment(expr, pos + 2);
                continue;
            } else {
                pos++;
            }
        }
        return pos;
    }

    /**
     * Needs two characters left at st; true for "//" or "--".
     */
    private static boolean isComment(final String expr,int st) {
        final int length = expr.length();
        int nextPos = st+1;
        if (nextPos < length) {
            final int firstChar = expr.codePointAt(st);
            final int secondChar = expr.codePointAt(nextPos);
            return (firstChar == '/' && secondChar == '/') || (firstChar == '-' && secondChar == '-');
        }
        return false;
    }

    private static boolean isMultiLineComment(final String expr, int st) {
        final int length = expr.length();
        int nextPos = st+1;
        if (nextPos < length) {
            final int firstChar = expr.codePointAt(st);
            final int secondChar = expr.codePointAt(nextPos);
            return (firstChar == '/' && secondChar == '*');
        }
        return false;
    }

    /**
     * Returns the index after the closing quote, treating a doubled quote as an escaped one.
     * Example: "'it''s' x" scanned from 1 returns 7. Unclosed text returns the length.
     */
    private static int skipSingleQuoteString(String expr, int st) {
        final int length = expr.length();
        int pos = st;

        while (pos < length) {
            final int aChar = expr.codePointAt(pos);

            if (aChar == '\'') {
                // A quote at the last index closes the literal, so the length is returned.
                if(pos == length-1) //end line
                    return length;
                final int nextPos = pos+1;
                if (nextPos < length) {
                    if (expr.codePointAt(nextPos) == '\'') {
                        pos = nextPos + 1;
                        continue;
                    } else {
                        return nextPos;
                    }
                }
            }
            pos++;
        }
        return pos;
    }

    /**
     * Same rules as the single-quote scan, with a doubled double quote as the escape.
     */
    private static int skipDoubleQuoteString(String expr, int st) {
        final int length = expr.length();
        int pos = st;

        while (pos < length) {
            final int aChar = expr.codePointAt(pos);
            if (aChar == '\"') {
                if(pos == length-1) //line end
                    return length;
                final int nextPos = pos + 1;
                if (nextPos < length) {
                    if (expr.codePointAt(nextPos) == '\"') {
                        pos = nextPos+1;
                        continue;
                    } else {
                        return nextPos;
                    }
                }
            }
            pos++;
        }
        return pos;
    }

    /**
     * A prompt runs to the next '?' with no escape; returns the index after it, or the length if
     * there is none.
     */
    private static int skipPrompt(String expr, int st) {
        final int length = expr.length();
        int pos = st;

        while (pos < length) {
            final int aChar = expr.codePointAt(pos);
            if (aChar == '?') {
                pos++;
                return pos;
            }
            pos++;
        }
        return pos;
    }

    /**
     * Ends after the first CR or LF, which is consumed. With CRLF the LF is left to the caller,
     * which passes over it as an ordinary character. Without a line break the rest of the text is
     * consumed.
     */
    private static int skipComment(String expr, int st) {
        final int length = expr.length();
        int pos = st;

        while (pos < length) {
            final int aChar = expr.codePointAt(pos);
            if (aChar == '\n' || aChar == '\r') {
                pos++;
                return pos;
            }
            pos++;
        }
        return pos;
    }

    private static int skipMultiLineComment(String expr, int st) {
        final int length = expr.length();
        int pos = st;

        while (pos < length) {
            final int aChar = expr.codePointAt(pos);
            if (aChar == '*') {
                int nextPos = pos+1;
                if(nextPos < length && expr.codePointAt(nextPos)=='/'){
                    nextPos++;
                    return nextPos;
                }
            }
            pos++;
        }
        return pos;
    }

    /**
     * Rewrites each reference in expr that matches the old source id and copies all other text
     * through unchanged, including unmatched names. Returns null when expr is null or empty or
     * when nothing was replaced, so null means no change. oldSrcId is split on dots before
     * scanning, so it must be non-null. Example: source type "QuerySubject", old id "Sales", new
     * id "Orders" and target type "Filter" turn "Sales.Amount > 0" into "Orders.Amount > 0".
     */
    public static String replaceIdForExpr(String targetObjType, final String expr,String targetIdforExpr, String srcObjType, String oldSrcId, String newSrcId){
        if (expr == null || expr.isEmpty()) {
            return null;
        }

        final int length = expr.length();

        int pos = 0;

        boolean bChanged = false;

        StringBuilder sb = new StringBuilder();

        String[] srcParts = oldSrcId.split("\\.");

        while (pos < length) {
            final int aChar = expr.codePointAt(pos);
            final int oldPos = pos;
            if (aChar == '#') {
                pos = skipMacro(expr,pos + 1);
                sb.append(generatePart(expr,oldPos,pos));
                continue;
            } else if (aChar == '\'') {
                pos = skipSingleQuoteString(expr, pos + 1);
                sb.append(generatePart(expr,oldPos,pos));
                continue;
            } else if (aChar == '\"') {
                pos = skipDoubleQuoteString(expr, pos + 1);
                sb.append(generatePart(expr,oldPos,pos));
                continue;
            } else if (aChar == '?') {
                pos = skipPrompt(expr,pos+1);
                sb.append(generatePart(expr,oldPos,pos));
                continue;
            } else if (isComment(expr, pos)) {
                pos = skipComment(expr, pos + 2);
                sb.append(generatePart(expr,oldPos,pos));
                continue;
            } else if (isMultiLineComment(expr, pos)) {
                pos = skipMultiLineComment(expr, pos + 2);
                sb.append(generatePart(expr,oldPos,pos));
                continue;
            }else if( V5QueryExpressionParserTokenValidator.isLetter(aChar) || aChar == '_' ){
                boolean[] bvalid = {true};
                ArrayList<String> parts = new ArrayList<String>();
                pos = skipIdentifier(expr,pos + 1,bvalid,parts);
                boolean b = false;
                if(bvalid[0] && !parts.isEmpty() && isValidId(parts)){
                    String newPart = matchOp(parts,targetObjType,srcParts,srcObjType,newSrcId,false,targetIdforExpr);
                    if(newPart != null){
                        sb.append(newPart);
                        bChanged = true;
                        b = true;
                        // skipIdentifier also consumed the whitespace after the name.
                        // getWhiteSpace finds where that run starts, so it can be re-appended
                        // after the replacement to keep the spacing; -1 means there was none.
                        int st = getWhiteSpace(expr,pos-1);
                        if(st>=0){
                            sb.append(generatePart(expr,st, pos));
                        }
                    }
                }
                // Unmatched or invalid names, such as a function name before '(', are copied
                // verbatim from oldPos together with the whitespace scanned past.
                if(!b){
                    sb.append(generatePart(expr,oldPos,pos));
                }
                continue;
            }else if (aChar == '[') {
                boolean[] bvalid = {true};
                ArrayList<String> parts = new ArrayList<String>();
                pos = skipBracketName(expr, pos + 1,bvalid,parts);
                boolean b = false;
                if(bvalid[0] && !parts.isEmpty()){
                    // bBracket tells the matchers to compare part text with the surrounding
                    // brackets removed.
                    String newPart = matchOp(parts, targetObjType, srcParts, srcObjType, newSrcId, true,targetIdforExpr);
                    if(newPart != null){
                        sb.append(newPart);
                        bChanged = true;
                        b = true;
                        int st = getWhiteSpace(expr,pos-1);
                        if(st>=0){
                            sb.append(generatePart(expr,st, pos));
                        }
                    }
                }
                if(!b){
                    sb.append(generatePart(expr,oldPos,pos));
                }
                continue;
            } else {
                // Characters outside any construct or name are copied one at a time.
                pos++;
                sb.append(generatePart(expr,oldPos,pos));
            }
        }

        if(!bChanged){
            return null;
        }else{
            return sb.toString();
        }
    }

    /**
     * Walks back from lastPos while characters are whitespace and returns the index where that run
     * starts, or -1 if lastPos is not whitespace. Example: "ab  +" with lastPos 3 returns 2.
     */
    private static int getWhiteSpace(String expr, int lastPos) {
        int st = -1;
        int i = lastPos;
        while (i>=0) {
            final int aChar = expr.codePointAt(i);
            if (!isWhiteSpace(aChar)) {
                break;
            }
            st = i;
            i--;
        }
        return st;
    }

    /**
     * Chooses a matcher from the source and target types. A Calculation source updates only
     * Calculation and Filter targets, while QuerySubject and QueryItem sources also update
     * QueryItem targets. Any other pairing returns null and leaves the name as is.
     */
    private static String matchOp(ArrayList<String> parts, String targetObjType, String[] srcParts,
            String srcObjType, String newSrcId, boolean bBracket,String targetIdforExpr) {
        if ("Calculation".equals(srcObjType)
                ) {
            if ("Calculation".equals(targetObjType) || "Filter".equals(targetObjType)) {
                return matchGlobalCalcFilter(srcParts, parts, newSrcId, bBracket);
            }
        } else if ("QuerySubject".equals(srcObjType)
                ) {
            if ("Calculation".equals(targetObjType) || "Filter".equals(targetObjType)
                    || "QueryItem".equals(targetObjType)) {
                return matchQuerySubject(srcParts, parts, newSrcId, bBracket);
            }
        } else if ("QueryItem".equals(srcObjType)
                ) {
            if ("Calculation".equals(targetObjType) || "Filter".equals(targetObjType)
                    || "QueryItem".equals(targetObjType)) {
                return matchQueryItem(srcParts,parts,newSrcId,bBracket,targetObjType,targetIdforExpr);
            }
        }
        return null;
    }

    /**
     * Matches only when both the source id and the reference have a single part. With old id
     * "Profit" and new id "NewProfit", "[Profit]" becomes "[NewProfit]" and "Profit" becomes
     * "NewProfit".
     */
    private static String matchGlobalCalcFilter(String[] srcParts, ArrayList<String> targetParts, String newSrcId,
            boolean bBracket) {
        if (srcParts.length == 1 && targetParts.size() == 1) {
            String target = targetParts.get(0);
            if(bBracket){
                target = target.substring(1,target.length()-1);
            }
            if (srcParts[0].equals(target)) {
                if (bBracket) {
                    return "[" + newSrcId + "]";
                }
                return newSrcId;
            }
        }
        return null;
    }

    /**
     * Replaces the first part of a reference when the source id has exactly one part.
     * "[Sales.Amount]" becomes "[Orders.Amount]" (the inner text must split into at least two
     * pieces), "[Sales].[Amount]" becomes "[Orders].[Amount]", and "Sales.Amount" becomes
     * "Orders.Amount". A single plain name never matches.
     */
    private static String matchQuerySubject(String[] srcParts, ArrayList<String> targetParts, String newSrcId,
            boolean bBracket) {
        if (srcParts.length != 1 || targetParts.isEmpty()) {
            return null;
        }

        if (targetParts.size() == 1) {
            String target = targetParts.get(0);
            if (bBracket) {
                target = target.substring(1, target.length() - 1);
                String[] parts = target.split("\\.");
                if (parts.length > 1 && srcParts[0].equals(parts[0])) {
                    parts[0] = newSrcId;
                    return "["+generateIdFromParts(parts, 0)+"]";
                }
            }
        } else {
            // For bracketed multi-part names the first part still carries its brackets, so the
            // source id is wrapped before comparing.
            String[] parts = generateParts(targetParts);
            if (parts.length > 1) {
                if (bBracket) {
                    String p = "["+srcParts[0]+"]";
                    if(p.equals(parts[0])){
                        parts[0] = "[" + newSrcId+"]";
                        return generateIdFromParts(parts,0);
                    }
                } else if (srcParts[0].equals(parts[0])) {
                    parts[0] = newSrcId;
                    return generateIdFromParts(parts,0);
                }
            }
        }
        return null;
    }

    /**
     * The source id needs at least two parts. Calculation and Filter targets must name the full
     * path. A QueryItem target whose id shares the source's first part may also use the bare
     * remaining parts. Otherwise, or on no match, full-path matching is used.
     */
    private static String matchQueryItem(String[] srcParts, ArrayList<String> targetParts, String newSrcId,
            boolean bBracket, String targetObjType, String targetIdforExpr) {
        if(srcParts.length < 2){
            return null;
        }
        if ("Calculation".equals(targetObjType) || "Filter".equals(targetObjType)) {
            return matchQueryItemByIdForExpr(srcParts,targetParts,newSrcId,bBracket);
        } else if ("QueryItem".equals(targetObjType)) {
            String[] targetQIParts = targetIdforExpr.split("\\.");
            if (!srcParts[0].equals(targetQIParts[0])) {
                return matchQueryItemByIdForExpr(srcParts,targetParts,newSrcId,bBracket);
            }else{
                String[] tParts = generateParts(targetParts);
                String target = tParts[0];
                if(bBracket){
                    target = target.substring(1,target.length()-1);
                }
                // Example: source "Sales.Amount", new "Sales.Total", target id "Sales.Net" turn
                // "Amount" into "Total" and "[Amount]" into "[Total]". partsEquals from index 1
                // requires exactly one fewer part than the source, and the first check rejects a
                // reference whose first part equals the source's first part.
                if (!srcParts[0].equals(target) && partsEquals(srcParts,tParts,bBracket,1)) {
                    String[] parts = newSrcId.split("\\.");
                    if(bBracket){
                        for(int i=0;i<parts.length;i++){
                            parts[i] = "["+parts[i]+"]";
                        }
                    }
                    return generateIdFromParts(parts,1);
                }
            }
            return matchQueryItemByIdForExpr(srcParts,targetParts,newSrcId,bBracket);
        } else {
            return null;
        }
    }

    /**
     * Matches the whole source path. A single bracketed part such as "[Sales.Amount]" is split at
     * its inner dots and, if every piece matches, becomes "[" + newSrcId + "]". Multiple parts are
     * compared one by one: "[Sales].[Amount]" becomes "[Sales].[Total]", and plain "Sales.Amount"
     * becomes the new id as is. A single plain part never matches.
     */
    private static String matchQueryItemByIdForExpr(String[] srcParts, ArrayList<String> targetParts, String newSrcId,
            boolean bBracket) {
        if (targetParts.size() == 1) {
            if (bBracket) {
                String target = targetParts.get(0);
                target = target.substring(1, target.length() - 1);
                String[] parts = target.split("\\.");
                if (partsEquals(srcParts, parts,false,0)) {
                    return "[" + newSrcId + "]";
                }
            }
        } else {
            String[] tParts = generateParts(targetParts);
            if (partsEquals(srcParts, tParts, bBracket,0)) {
                if (bBracket) {
                    String[] parts = newSrcId.split("\\.");
                    for(int i=0;i<parts.length;i++){
                        parts[i] = "["+parts[i]+"]";
                    }
                    return generateIdFromParts(parts,0);
                } else {
                    return newSrcId;
                }
            }
        }
        return null;
    }

    /**
     * Joins parts from index st with dots, so st 1 drops the first part; an st at or past the
     * length gives an empty string.
     */
    private static String generateIdFromParts(String[] parts, int st){
        StringBuilder sb = new StringBuilder();
        for(int i = st; i < parts.length;i++){
            if(i!=st){
                sb.append(".");
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * compare srcParts with parts(Start position from st of srcParts)
     * @param srcParts String[] parts will be compared
     * @param parts Object compared srcParts[i+st]
     * @param bBracket boolean
     * @param st int the start position
     * @return boolean  return false if two length is different or part of two names is different,otherwise for equals
     */
    protected static boolean partsEquals(String[] srcParts,String[] parts,boolean bBracket,int st){
        // Comparison uses String.equals and so is case-sensitive. An st at or past srcParts.length
        // always yields false. With bBracket each element of parts loses its first and last
        // characters before comparing.
        int srcLength = srcParts.length - st;
        if( srcLength <= 0 ||  srcLength != parts.length){
            return false;
        }
        int j = 0;
        for(int i=st;i<srcParts.length;i++){
            String target = parts[j];
            if(bBracket){
                target = target.substring(1, target.length()-1);
            }
            if(!srcParts[i].equals(target)){
                return false;
            }
            j++;
        }
        return true;
    }
}
