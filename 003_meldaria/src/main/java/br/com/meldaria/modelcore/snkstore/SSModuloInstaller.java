/*
 * Installs a module package by handing its bytes to MetadataExporter. The archive is unpacked into
 * a metadata element through an in-memory FileItem, and conflict solutions are registered for
 * modules and procedures. The instances element is imported next, and then the whole metadata is
 * imported under the folder key returned by getNuControlePastaInstalacoes. install returns 0
 * whenever it completes.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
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

/******************************
 * Classe de instalação de módulo. Para a instalação será utilizada a classe MetadataExporter.
 ******************************/

public class SSModuloInstaller extends SSTemplateInstaller {
	
	EntityFacade dwfFacade = null;
	
	/******************************
	 * Construtor da classe
	 ******************************/
	public SSModuloInstaller( EntityFacade dwfFacade, BigDecimal codUsu,
			String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis ) {

		super( dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis );
		this.dwfFacade = dwfFacade;
	}
	
	@Override
	public int install( byte[] templateContent ) throws Exception {
		MetadataExporter exporter = new MetadataExporter();
		// unpackMetadata receives the raw bytes through SSFileItemImpl, whose get returns the
		// array it was built with.
		Element metadata = exporter.unpackMetadata( new SSFileItemImpl( templateContent ) );
		
		exporter.addModuleConflictSolution( "ALL", "NONE" );
		exporter.addProceduresConflictSolution( "ALL", "NONE" );
		
	    // The importedFromOracle flag read from the metadata is passed on to importEntities, and
	    // the instances child is required through XMLUtils.getRequiredChild.
	    boolean importedFromOracle = MetadataExporter.importedFromOracle( metadata );
	    exporter.importEntities( XMLUtils.getRequiredChild( metadata, "instances" ), null, importedFromOracle );
	    Element menuElement = metadata.getChild( "menu" );
	    // An export without a menu element is refused here, before importMetadata runs.
	    if( menuElement == null ){
	        throw new IllegalStateException( "Atenção: Essa exportação não possui itens de menu e só pode ser importada na tela \"Construtor de Telas\"." );	
	    }
	    BigDecimal nuControle = getNuControlePastaInstalacoes();
	    exporter.importMetadata( metadata, 
	    		nuControle , null );

		return 0;
	}

	/**
	 * Adapts a byte array to the FileItem interface. get returns the array and getContentType
	 * returns zip. The other getters return null, false or 0, and the setters, write and delete do
	 * nothing.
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

		public SSFileItemImpl( byte[] bin ){
			
			this.bin = bin; 
		}

		public void write( File file ) throws Exception {
			
		}

		public void setFormField( boolean formField ) {
			
		}

		public void setFieldName( String fieldName ) {
			
		}

		public boolean isInMemory() {
			return false;
		}

		public boolean isFormField() {
			return false;
		}

		public String getString( String arg0 ) throws UnsupportedEncodingException {
			return null;
		}

		public String getString() {
			return null;
		}

		public long getSize() {
			return 0;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return null;
		}

		public String getFieldName() {
			return null;
		}

		@Override
		public String getContentType() {
			return "zip";
		}

		@Override
		public byte[] get() {
	return bin;
		}

		public void delete() {
			
		}

	}
}
