/*
 * Stores incoming content as uniquely named files in a cos folder under the configured temp
 * location, gunzipping it on the way in when asked and encrypting it at rest when the property is
 * on. Callers later read or delete these files by name. Names that come from outside are resolved
 * against that folder and rejected if they would land outside it. On startup it schedules a
 * TempFileCleaner over the same folder, and the scheduled task is cancelled when the bean is
 * destroyed.
 */
package com.ibm.bi.cos.utils;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class TempFileHelper {

	private static Logger LOGGER = LoggerFactory.getLogger(TempFileHelper.class);

	@Resource(lookup = "concurrent/biScheduledExecSvc")
	private ManagedScheduledExecutorService execSvc;
	private static DynamicStringProperty tempLocation = ConfigurationPropertyFactory.getInstance().getStringProperty("temp", "../temp");
	private static DynamicBooleanProperty encrypt =ConfigurationPropertyFactory.getInstance().getBooleanProperty("encryptTemporaryFiles", false);

	private ScheduledFuture<?> future = null;

	/**
	 * A blank name gives the cos folder itself, which is both the cleaner's root and the base for
	 * containment checks.
	 */
	private Path getTempPath(String name){
		if ( StringUtils.isNotBlank(name) )
			return Paths.get(tempLocation.get(),"cos",name);
		else
			return Paths.get(tempLocation.get(),"cos");
	}

	/**
	 * Normalizing both paths removes '..' segments, so a name such as ../other resolves to
	 * temp/other and fails. The folder itself is also refused, so delete cannot target it.
	 */
	private boolean isInTempDir(Path path){
		Path base = getTempPath(null).toAbsolutePath().normalize();
		Path target = path.toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	@PostConstruct
	public void init(){
		// The first run comes one hour after startup, then again every hour.
		if ( execSvc != null )
			future = execSvc.scheduleAtFixedRate(new TempFileCleaner(getTempPath(null)), 1, 1, TimeUnit.HOURS);
		else 
			LOGGER.error("concurrent/biScheduledExecSvc did not load");
	}

	@PreDestroy
	public void destroy() {
		if ( future != null ){
			future.cancel(true);
		}
	}

	public File save(InputStream is, boolean compressed) throws CAMCryptoException, IOException {
		// The UUID without dashes gives a 32-character hex name, and the parent folder is created
		// if it is missing.
		File tempFile = getTempPath(UUID.randomUUID().toString().replace("-", "")).toFile();
		tempFile.getParentFile().mkdirs();
		LOGGER.debug("Saving to {}", tempFile);
		
		// Resources close in reverse order: the source stream closes first, and the output stream
		// closes only after the copy has finished.
		try(OutputStream fos = getOutputStream(tempFile)){
			try( InputStream in = compressed ? new GZIPInputStream(is) : is){
				IOUtils.copy(in, fos);
			} 
		} 
		
		LOGGER.debug("Saved to {}", tempFile);
		return tempFile;
	}

	OutputStream getOutputStream(File tempFile) throws CAMCryptoException, FileNotFoundException {
		return encrypt.get() ?  CryptoHelper.wrapOutputStream(new FileOutputStream(tempFile)) : new FileOutputStream(tempFile);
	}

	public InputStream getFileInputStream(String fileName) throws CAMCryptoException, FileNotFoundException {
		Path thePath = getTempPath(fileName);
		if ( !isInTempDir(thePath) )
			throw new FileNotFoundException(fileName);
		File theFile = thePath.toFile();
		// Decrypts only when the encryption flag is on at the time of this call.
		return encrypt.get() ?  CryptoHelper.wrapInputStream(new FileInputStream(theFile)) : new FileInputStream(theFile);
	}

	public void delete(String fileName){
		if ( StringUtils.isNotBlank(fileName) ){
			Path path = getTempPath(fileName);
			if ( !isInTempDir(path) ){
				LOGGER.error("Invalid temp file name: {}", fileName);
				return;
			}
			File file = path.toFile();
			LOGGER.debug("Deleting {}.", file.toString());
			FileUtils.deleteQuietly(file);
		}
	}

	public boolean isEncrypting(){
		return encrypt.get();
	}
}
