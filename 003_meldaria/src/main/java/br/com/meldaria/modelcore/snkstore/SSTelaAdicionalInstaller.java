/*
 * Installs a custom-screen template and adds a menu entry for it. install wraps the package bytes
 * in SSFileItemImpl so MetadataExporter.unpackMetadata can read them, sets its module and
 * procedure conflict options, and imports the entities under "instances". It then reads the name
 * and description of the first instance and, inside a new transaction, creates a menu item of type
 * "T" and logs its resource id.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;
import org.jdom.Element;

public class SSTelaAdicionalInstaller extends SSTemplateInstaller
{
	
	public SSTelaAdicionalInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
	}
	
	public int install(byte[] templateContent) throws Exception{
		
		MetadataExporter exporter = new MetadataExporter();
		
		Element response = exporter.unpackMetadata(new SSFileItemImpl(templateContent));

		// Conflict options are set after unpacking and before importEntities, which is the call
		// they apply to.
		exporter.addModuleConflictSolution("ALL", "NONE");
	    exporter.addProceduresConflictSolution("ALL", "NONE");
	    	    
	    // The flag tells importEntities whether the package was produced on an Oracle database.
	    boolean importedFromOracle = MetadataExporter.importedFromOracle(response);
	    
	    exporter.importEntities(XMLUtils.getRequiredChild(response, "instances"), null, importedFromOracle);
		
	    // Only the first "instance" child gets a menu item; it and its "instanceDescription" child
	    // must exist or getChild returns null and this throws NullPointerException.
	    Element instPrincElement = response.getChild("instances").getChild("instance");
	    
	    final String nomeInstancia = instPrincElement.getAttributeValue("name");
	    final String descrInstancia = instPrincElement.getChild("instanceDescription").getText();
	    
	    //log do item do template
	    JapeSession.SessionHandle hnd2 = null;
	    
	    try
		{
			hnd2 = JapeSession.open();
			hnd2.execWithTX(new JapeSession.TXBlock(){
				public void doWithTx() throws Exception
				{
					
					String resourceId = incluirItemMenu(descrInstancia, nomeInstancia, "T");
					logTemplateItem("ItemMenu", resourceId);
					
				}});
		} finally {
			JapeSession.close(hnd2);
		}
	    
		return 0;
	}
	
	/**
	 * Minimal FileItem over an in-memory byte array, passed to unpackMetadata. get returns the
	 * wrapped array and getContentType reports "zip". Other getters return null, 0 or false, and
	 * write, delete and the field setters do nothing, so a consumer must read the bytes through
	 * get. Headers are stored and returned as set.
	 */
	class SSFileItemImpl implements FileItem {
		private FileItemHeaders headers;

		public FileItemHeaders getHeaders() {
			return headers;
		}

		public void setHeaders(FileItemHeaders headers) {
			this.headers = headers;
		}

		
		private byte[] bin;
		
		public SSFileItemImpl (byte[] bin) {
			this.bin = bin;
		}

		public void write(File arg0) throws Exception  {
			
		}

		public void setFormField(boolean arg0) {
			
		}

		public void setFieldName(String arg0) {
			
		}

		public boolean isInMemory() {
			return false;
		}

		public boolean isFormField() {
			return false;
		}

		public String getString(String arg0) throws UnsupportedEncodingException {
			return null;
		}

		public String getString() {
			return null;
		}

		public long getSize() {
			
			return 0;
		}

		public OutputStream getOutputStream() throws IOException {
			
			return null;
		}

		public String getName() {
			
			return null;
		}

		public InputStream getInputStream() throws IOException {
			
			return null;
		}

		public String getFieldName() {
			
			return null;
		}

		public String getContentType() {
			
			return "zip";
		}

		public byte[] get() {
			
			return this.bin;
		}

		public void delete() {
			
			
		}
		
	}

}
