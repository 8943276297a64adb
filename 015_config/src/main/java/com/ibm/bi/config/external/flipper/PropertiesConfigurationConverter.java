package com.ibm.bi.config.external.flipper;

import com.ibm.bi.config.external.CheckedFileOutputStream;
import com.ibm.bi.config.external.CheckedInputStreamFilter;
import com.ibm.bi.config.util.PropertiesConfigurationFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.apache.commons.configuration.PropertiesConfiguration;

public class PropertiesConfigurationConverter implements ResourceConverter<PropertiesConfiguration> {

	@Override
	public PropertiesConfiguration load(InputStream is) throws Exception {
		PropertiesConfiguration pc = PropertiesConfigurationFactory.make();
		// The filter is closed once loading ends, whether or not load throws.
		try (CheckedInputStreamFilter chkFilter = new CheckedInputStreamFilter(is)) {
			pc.load(chkFilter);
		}
		return pc;
	}

	@Override
	public InputStream asStream(PropertiesConfiguration propertiesConfiguration) throws Exception {

		// The underlying PropertiesConfiguration's save allows us to write out to an OutputStream. In order to
		// write the checksum header we need to know that checksum before we stream out to that OutputStream, so
		// we will chain one in front of it that produces the checkums as a side effect and save off the checksum value
		// onto the CheckedOutputStream to retrieve later after the save
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CheckedOutputStream cos = new CheckedOutputStream(baos, new CRC32());

		Writer writer = new OutputStreamWriter(cos);
		// Fixed separators make the saved bytes, and so the CRC32, the same on every platform.
		// This also changes the caller's layout.
		propertiesConfiguration.getLayout().setLineSeparator("\n");
		propertiesConfiguration.getLayout().setGlobalSeparator("=");
		propertiesConfiguration.save(writer);
		// Closing flushes the writer's buffer through the CRC32 stream. Reading the checksum
		// before this would miss the buffered bytes.
		writer.close();

		long checkSum = cos.getChecksum().getValue();
		byte[] header = CheckedFileOutputStream.makeHeader(checkSum);

		// The checksum header comes first, followed by the saved property bytes.
		return new SequenceInputStream(new ByteArrayInputStream(header), new ByteArrayInputStream(baos.toByteArray()));
	}
}
