package com.ibm.bi.admin.account.service;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FileWebService {
	private static final String FILENAME_PARAM="filename=";
	/**
	 * These fields hold the state of one upload, so an instance serves one request.
	 * parseInputStream must run before the other methods.
	 */
	BufferedInputStream bufferedStream = null;
	String fileName = null;
	List<String> originLines = null;
	byte[] originBytes = null;
	
	public void saveFile(String fileLocation) throws IOException{
		// The file is the bytes between the blank line that ends the part headers and the CRLF
		// before the closing boundary (the first line), saved unchanged.
		String raw = new String(originBytes, StandardCharsets.ISO_8859_1);
		int start = raw.indexOf("\r\n\r\n") + 4;
		int end = raw.lastIndexOf("\r\n" + originLines.get(0));
		OutputStream os = new FileOutputStream(new File(fileLocation));
		try {
			os.write(originBytes, start, end - start);
		} finally {
			os.close();
		}
	}
	
	/**
	 * parse the input stream of upload file request, and prepare some data for further usage.
	 * 
	 * @param is InputStream of request
	 * @throws IOException if fails to read file
	 * 
	 */
	public void parseInputStream(InputStream is) throws IOException{
			originBytes = IOUtils.toByteArray(is);
			bufferedStream = new BufferedInputStream(new ByteArrayInputStream(originBytes));
			originLines = readAsList();
	}
	
	/**
	 * read the content of the buffered stream as list
	 * 
	 * @throws IOException if fails to read the stream
	 * 
	 */
	private List<String> readAsList() throws IOException{
		@SuppressWarnings("unchecked")
		List<String> lines = IOUtils.readLines(bufferedStream,"utf-8");
		return lines;
	}
	
	/**
	 * get the name of uploading file.
	 * 
	 * @return name of file
	 */
	public String getFileName(){
		if(originLines==null||originLines.size()==0){
			return null;
		}
		// Expects the header with filename= on the second line. Only the text after the first "="
		// is used.
		String[] fieldsOfMeta = originLines.get(1).split(";");
		for(String field:fieldsOfMeta){
			if(field.trim().startsWith(FILENAME_PARAM)){
				String fileName = field.substring(field.indexOf("=")+1);
				// Quotes are removed and any directory part, with / or \ separators, is dropped.
				// So "..\a\b.zip" gives "b.zip". A bare "." or ".." gives null.
				String baseName = FilenameUtils.getName(fileName.replaceAll("\"", ""));
				if(".".equals(baseName)||"..".equals(baseName)){
					return null;
				}
				return baseName;
			}
		}
		return null;
	}

	/**
	 * Remove not required lines from origin lines like '-----------------------------'
	 * 
	 * @return list with required lines
	 */
	public List<String> getLinesOfFile(){
		if(originLines==null||originLines.size()==0){
			return null;
		}
		List<String> lines = new ArrayList<String>();
		lines.addAll(originLines);
		// Drops the first four lines and the last one, leaving only the file body.
		for(int i=0;i<4;i++){
			lines.remove(0);
		}
		lines.remove(lines.size()-1);
		// The CRLF before the closing boundary belongs to the boundary: it leaves an empty last line when the file ends with a line break.
		if(!lines.isEmpty()&&lines.get(lines.size()-1).isEmpty()){
			lines.remove(lines.size()-1);
		}
		return lines;
	}
}
