/*
 * Exports a filled report as XML into an in-memory gzip stream and returns the compressed bytes
 * under "content", with the tag "JasperPrintAsZippedXML" under "type".
 */
package br.com.meldaria.modelcore.comercial.util;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class JasperPrintWrapper {

	@SuppressWarnings("deprecation")
	public static Map<String, Object> wrap(JasperPrint jasperPrint) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

		GZIPOutputStream gzipOut = new GZIPOutputStream(baos);

		JasperExportManager.exportReportToXmlStream(jasperPrint, gzipOut);

		gzipOut.flush();
		baos.flush();
		// Closing writes the gzip trailer; it must happen before toByteArray, or the bytes would
		// be incomplete.
		gzipOut.close();
		
		Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("type", "JasperPrintAsZippedXML");
        contentMap.put("content", baos.toByteArray());
        
		return contentMap;
	}

}
