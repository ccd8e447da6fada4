/*
 * Installs an iReport report from the ZIP layout written by SSIReportExporter. install first
 * buffers every entry in memory, keeping iReportMetadata.xml as text and the other files by entry
 * name, and only then parses the metadata. When the root's nome is Relatorio, it creates one
 * Relatorio from the DESCRICAO, TIPO and FORMATO values, logs it and adds a menu item for it. It
 * then creates one ArquivoRelatorio per nested entidade, linked to the new report's NURFE, with
 * bytes taken from the entry named by NOME. Field types come from the fieldsMetada elements and
 * are applied through SSInstallerExporterHelper.setVoProperty.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.CipherUtils;
import br.com.meldaria.modelcore.MGEModelException;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * O objetivo é fazer a instalação de relatórios iReport
 * 
 */
public class SSIReportInstaller extends SSTemplateInstaller {

	private EntityFacade dwfFacade;

	public SSIReportInstaller( EntityFacade dwfFacade, BigDecimal codUsu,
			String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis ) {

		
		super( dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis );
		this.dwfFacade = dwfFacade;
		
	}

	@Override
	public int install( byte[] templateContent ) throws Exception {

		
		ByteArrayInputStream bais = new ByteArrayInputStream( templateContent );
		ZipInputStream zip = new ZipInputStream( bais );
		BufferedReader reader = new BufferedReader( new InputStreamReader( zip ) );
		ZipEntry zipEntry;
		String iReportMetadata = null;
		HashMap<String,byte[]> zipContent = new HashMap<String,byte[]>();



		// Nothing is parsed until this loop ends, so the metadata entry may come before or after
		// the files. The metadata entry is still required, because the parse below reads its text.
		while( (zipEntry = zip.getNextEntry()) != null ){


			if( zipEntry.getName().equals( "iReportMetadata.xml" ) ){
				long size = zipEntry.getSize();
				if (size > Integer.MAX_VALUE)
					throw new IOException( "File too large: " + zipEntry.getName() );

				
				// getSize returns -1 when the entry size is not known, and then the buffer starts
				// at 8192 bytes and grows; a known size of 3000 reserves exactly 3000.
				int reserved = size == -1 ? 8192 : (int) size;
				final ByteArrayOutputStream baos = new ByteArrayOutputStream(
						reserved);
				IOUtils.copy( zip, baos );
		        zip.closeEntry();
		        
		        iReportMetadata = new String (baos.toByteArray(), "ISO-8859-1");

		        baos.close();

			}
			else {



				if( zipEntry.isDirectory() ){
			        zip.closeEntry();
					continue;
				}

				long size = zipEntry.getSize();
				if (size > Integer.MAX_VALUE)
					throw new IOException( "File too large: " + zipEntry.getName() );

				int reserved = size == -1 ? 8192 : (int) size;
				final ByteArrayOutputStream baos = new ByteArrayOutputStream(
						reserved);
				IOUtils.copy( zip, baos );
		        zip.closeEntry();

		        // Keyed by the full entry name, which the file rows' NOME values must match below.
		        zipContent.put( zipEntry.getName(), baos.toByteArray() );

		        baos.close();

			}
	        zip.closeEntry();

		}

		zip.close();
		
		// agora que está tudo lido, as entidades são criadas a partir dos metadados.

	

		SAXBuilder builder  = new SAXBuilder();
		// External general and parameter entities are turned off, so the parser does not load
		// entity content from outside the metadata text.
		builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		Document doc = builder.build( new StringReader( iReportMetadata ) );
		Element entidadesElem = doc.getRootElement();

		// Only a root whose nome is Relatorio is installed. For any other value no entity is
		// created, and install still returns 0.
		String nomeInstancia = entidadesElem.getAttribute( "nome" ).getValue();

		Element fieldsMetadataElement = entidadesElem.getChild( "fieldsMetada" ); 
		// The fieldsMetada element is detached from the root but still read below through
		// fieldsMetadataElement, as a lookup from field name to a tipo attribute.
		entidadesElem.removeChild( "fieldsMetada" );

		if( "Relatorio".equals( nomeInstancia ) ){



			
			
			Element entidadeElement = entidadesElem.getChild( "entidade" ); 


			DynamicVO relatorioVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance( "Relatorio" );
			

			List<Element> fields = entidadeElement.getChildren();
			
			int countNatureza = 0;
			String fieldName;
			String fieldType;
			Iterator<Element> fieldsIter = fields.iterator();
			while( fieldsIter.hasNext() ){
				Element field = (Element)fieldsIter.next();
				fieldName = StringUtils.getEmptyAsNull( field.getName() );
				// Only these three fields are copied to the new report; every other child,
				// including any NURFE in the source, is skipped.
				if( "DESCRICAO".equals( fieldName ) ||
						"TIPO".equals( fieldName ) ||
						"FORMATO".equals( fieldName ) ){

					fieldType = null;
					// Without a type entry fieldType stays null, and setVoProperty then stores the
					// text as a String. A tipo of Number stores a BigDecimal, and a null value
					// sets nothing.
					if( fieldsMetadataElement != null ){ 

						Element fieldMetadataElement = fieldsMetadataElement.getChild( fieldName );
						if( fieldMetadataElement != null )
							fieldType = fieldMetadataElement.getAttribute( "tipo" ).getValue();
					}
					SSInstallerExporterHelper.setVoProperty( relatorioVO, 
							fieldName, 
							StringUtils.getEmptyAsNull( field.getValue() ), 
							fieldType );

				}
			}

			
			// Any failure while creating, logging or adding the menu item is rethrown as
			// MGEModelException, with the report's NURFE and DESCRICAO appended to the original
			// message, for example "<message>, NURFE 12, DESCRICAO Vendas".
			try {
				dwfFacade.createEntity( "Relatorio", (EntityVO)relatorioVO );
			logTemplateItem( "Relatorio", 
					relatorioVO.asBigDecimal( "NURFE" ).toString() );
				// The NURFE read here is the key of the report just created, and the returned
				// resource id is logged as an ItemMenu item.
				String resourceId = incluirItemMenu( 
						relatorioVO.asString( "DESCRICAO" ), 
						relatorioVO.asBigDecimal( "NURFE" ).toString(),
						"I");
		        
			logTemplateItem( "ItemMenu", 
					resourceId );
		} catch( Exception e ){
			e.printStackTrace();
			StringBuilder msgSB = new StringBuilder( e.getMessage() );
			msgSB.append( ", NURFE " );
			msgSB.append( relatorioVO.asBigDecimal( "NURFE" ) );
			msgSB.append( ", DESCRICAO " );
			msgSB.append( relatorioVO.asString( "DESCRICAO" ) );

			throw new MGEModelException( msgSB.toString() );

		}
			
			
			// File rows sit under the report's entidades child, each as an entidade element, with
			// their own fieldsMetada type map detached as above.
			Element arquivosElement = entidadeElement.getChild( "entidades" );
			Element arquivosFieldsMetadataElement = arquivosElement.getChild( "fieldsMetada" );
			arquivosElement.removeChild( "fieldsMetada" );
			
			
			List<Element> arquivosElementList = arquivosElement.getChildren( "entidade" );
			
			for( Element arquivoElement: arquivosElementList ){
			
			

				DynamicVO arquivoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance( "ArquivoRelatorio" );
				List<Element> fields2 = arquivoElement.getChildren();


				Iterator<Element> fieldsIter2 = fields2.iterator();
				while( fieldsIter2.hasNext() ){
	
					Element field = (Element)fieldsIter2.next();
					
					// The source NURFE is replaced by the new report's key, so each file row
					// points at the Relatorio created above.
					if( "NURFE".equals( field.getName() ) ){
						arquivoVO.setProperty( field.getName(), relatorioVO.asBigDecimal( "NURFE" ) );
						continue;
					}
					
					// Looks up the buffered entry whose name equals this field's text. Only the
					// NOME branch uses the result, matching the exporter's naming of entries by
					// NOME.
					byte[] arquivoBytes  = (byte[])zipContent.get( field.getValue() );
					
					if( "NOME".equals( field.getName() ) ){ // preciso colocar o ID do Client no XML.
					
// With getIsCript true, the JRXML is parsed, its ireport.definition property is set to the Base64
// form of the client id, and the report is rewritten as UTF-8 before it is stored.
if( getIsCript() ){

	String clientID64 = Base64Impl.encode(CipherUtils.getClientID().getBytes ("ISO-8859-1")).trim();
	
	JasperDesign design = JRXmlLoader.load( new ByteArrayInputStream( arquivoBytes ) );
	design.getPropertiesMap().setProperty("ireport.definition", clientID64 );
	
	arquivoBytes = JRXmlWriter.writeReport( design, "UTF-8" ).getBytes( "UTF-8" );

	
}
						arquivoVO.setProperty( "ARQUIVOBIN", arquivoBytes );
					}

					
					
						// Every field except NURFE, NOME included, also goes through
						// setVoProperty, with its type taken from the file metadata.
						fieldType = null;
						fieldName = StringUtils.getEmptyAsNull( field.getName() );
						if( arquivosFieldsMetadataElement != null ){ 
			
							Element fieldMetadataElement = arquivosFieldsMetadataElement.getChild( fieldName );
							if( fieldMetadataElement != null )
								fieldType = fieldMetadataElement.getAttribute( "tipo" ).getValue();
						}
						SSInstallerExporterHelper.setVoProperty( arquivoVO, 
								fieldName, 
								StringUtils.getEmptyAsNull( field.getValue() ), 
								fieldType );
	
	
				}
	
				
				// Each file row is created and logged on its own. The first failure stops the loop
				// with an MGEModelException that names the parent report rather than the file.
				try {
					dwfFacade.createEntity( "ArquivoRelatorio", (EntityVO)arquivoVO );
					logTemplateItem( "ArquivoRelatorio", 
							arquivoVO.getPrimaryKey().toString() );
				} catch( Exception e ){
	
					e.printStackTrace();
					StringBuilder msgSB = new StringBuilder( e.getMessage() );
					msgSB.append( ", NURFE " );
					msgSB.append( relatorioVO.asBigDecimal( "NURFE" ) );
					msgSB.append( ", DESCRICAO " );
					msgSB.append( relatorioVO.asString( "DESCRICAO" ) );
	
					throw new MGEModelException( msgSB.toString() );
	
				}
		}

		}

		return 0;

	}
}
