/*
 * Serves two requests over stored fiscal-document imports, reading the register list from the
 * request's params element. visualizarDocsDFe loads each register's import row, renders it to PDF
 * through the NF-e or CT-e DFeImportacao subclass, merges all pages with PDFBox and, when asked,
 * stores the merged file in the HTTP session. exportXmlDocsFiscais gathers the rows with one
 * finder query and turns each into PDF and/or namespaced XML entries. It then stores either a ZIP
 * or one bare file in the session. Both answer with a session key in the response body.
 */
package br.com.meldaria.modelcore.comercial.dfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.DanfeUtilsImportacao;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFMergerUtility;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class DFeHelper {

	/**
	 * Namespace set on every element of exported NF-e XML; the CT-e constant below plays the same
	 * role for transport documents. Each URI is also spliced into the raw text when the XML cannot
	 * be parsed.
	 */
	private static Namespace NAMESPACENFE = Namespace.getNamespace( "http://www.portalfiscal.inf.br/nfe" );
	private static Namespace NAMESPACECTE = Namespace.getNamespace( "http://www.portalfiscal.inf.br/cte" );

	/**
	 * Used by the finder calls here and handed to each DFeImportacao subclass, which uses it for
	 * report lookup and JDBC sessions.
	 */
	EntityFacade dwfEntityFacade;

	ServiceContext ctx;

	public DFeHelper(ServiceContext ctx, EntityFacade dwfEntityFacade)
	{
		this.ctx = ctx;
		this.dwfEntityFacade = dwfEntityFacade;
	}

	/**
	 * Reads params/registrosPorTipo/registro elements, each with isNFe and nuArquivo attributes.
	 * Registers whose ImportacaoXMLNotas row is missing are skipped. The merged PDF is only saved
	 * when arqUnicoPorTipo is true; otherwise the response carries an empty sessionKey element.
	 */
	public void visualizarDocsDFe() throws Exception {
		byte[] pdfRelatorio = null;
		BigDecimal nuArquivo = null;

		try
		{
			Element params = XMLUtils.getRequiredChild( ctx.getRequestBody(), "params" );
			Element registersPerType = XMLUtils.SimpleXPath.selectSingleNode( params, "registrosPorTipo" );
			boolean uniqueFilePerType = XMLUtils.getAttributeAsBoolean( params, "arqUnicoPorTipo" );

			PDFMergerUtility fileMergeDoc = null;

			// One merger collects every rendered PDF, so pages come out in register order.
			fileMergeDoc = new PDFMergerUtility();

			List<Element> registers = ( List ) XMLUtils.SimpleXPath.selectNodes( registersPerType, "registro" );

			for( int j = 0; j < registers.size(); j++ )
			{
				Element register = registers.get( j );
				boolean isNFe = XMLUtils.getAttributeAsBoolean( register, "isNFe" );

				if( register != null )
				{
					nuArquivo = XMLUtils.getAttributeAsBigDecimal( register, "nuArquivo" );

					// Import row keyed by nuArquivo; it must hold the XML clob or buildPdf fails.
					DynamicVO xmlNotasImportacaoVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ImportacaoXMLNotas", nuArquivo );

					if( xmlNotasImportacaoVO != null )
					{
						DFeImportacao dfeImportacao = null;

						if( isNFe )
						{
							dfeImportacao = new DanfeUtilsImportacao( dwfEntityFacade );
							pdfRelatorio = dfeImportacao.buildPdf( xmlNotasImportacaoVO );
							// The PDF bytes go to a temp file because the merger takes files as
							// sources; mergePdfs returns the same merger with that file added.
							fileMergeDoc = dfeImportacao.mergePdfs( fileMergeDoc, FileUtil.writeFileTemp( pdfRelatorio, "pdf" ));
						}
						else
						{
							dfeImportacao = new DacteImportacao( dwfEntityFacade );
							pdfRelatorio = dfeImportacao.buildPdf( xmlNotasImportacaoVO );
							fileMergeDoc = dfeImportacao.mergePdfs( fileMergeDoc, FileUtil.writeFileTemp( pdfRelatorio, "pdf" ));
						}
					}
				}
			}

			Element sessionKey = new Element( "sessionKey" );

			if( uniqueFilePerType )
				mergePdfAndSetSession( fileMergeDoc, sessionKey, "docs_fiscais" );

			ctx.getBodyElement().addContent( sessionKey );
		}
		catch( Exception e )
		{
			MGEModelException.throwMe( e );

			Element aviso = new Element( "aviso" );
			XMLUtils.addCDATAContentElement( aviso, "AVISO", e.getMessage().toString() );
			ctx.getBodyElement().addContent( aviso );
		}
	}

	/**
	 * Writes the merged document into a fresh temp PDF, wraps it as a session file named
	 * name_dd_MM_yyyy and stores it under the key name_<unique id>, e.g. docs_fiscais_<id>. The
	 * same key is registered with the temporary-file job utility and written as the CDATA child
	 * sessionKeyRelatorioPdf of sessionKey, which the caller then adds to the response.
	 */
	private void mergePdfAndSetSession( PDFMergerUtility fileMerge, Element sessionKey, String name ) throws Exception, IOException, COSVisitorException, FileNotFoundException
	{

		PDDocument pdDoc = null;

		try
		{
			File reportFile = SessionFile.buildTempFile( "pdf" );
			// Saves an empty document to the temp file; the output stream opened next truncates
			// that file and receives the merged pages.
			pdDoc = new PDDocument();
			pdDoc.save( reportFile );

			FileOutputStream fos = new FileOutputStream( reportFile );

			fileMerge.setDestinationStream( fos );
			fileMerge.mergeDocuments();

			String nomeArquivo = name + "_" + TimeUtils.getNow( "dd_MM_yyyy" );

			SessionFile fileReport = SessionFile.createSessionFile( nomeArquivo, "application/pdf", reportFile );

			String key = name + "_" + UIDGenerator.getNextID();
			HttpSession session = ctx.getHttpRequest().getSession();

			session.setAttribute( key, fileReport );
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile( key, fileReport );
			XMLUtils.addCDATAContentElement( sessionKey, "sessionKeyRelatorioPdf", key );
		}
		finally
		{
			// Only the empty placeholder document is closed here; the merged output was written
			// through the stream.
			if( pdDoc != null )
				pdDoc.close();
		}
	}

	/**
	 * tipoExportacao selects the content: 1 gives PDF and XML, 3 gives PDF only, and any other
	 * value or none gives XML only. With no registers the response gets an empty result element.
	 */
	public void exportXmlDocsFiscais() throws Exception
	{
        Element params = XMLUtils.getRequiredChild( ctx.getRequestBody(), "params" );
        Element registerPerType = XMLUtils.getRequiredChild( params, "registrosPorTipo" );

        String exportationType = XMLUtils.getAttributeAsString( params, "tipoExportacao" );

        List<Element> registers = ( List ) XMLUtils.SimpleXPath.selectNodes( registerPerType, "registro" );

        List<ZipEntryInfo> entryList = new ArrayList<ZipEntryInfo>();

        Element retElem = new Element( "result" );

	    if ( registers.size() > 0 )
	    {
	    	String fileNameMain = "";
	    	// Decided from the number of requested registers, not rows found; more than one forces
	    	// a ZIP.
	    	boolean registersMultiple = ( registers.size() > 1 );

	    	// Accumulates the IN-list text for the single lookup query.
	    	XmlImportacao xmlImportacao = new XmlImportacao();

	        for( int i = 0; i < registers.size(); i++ )
	        {
	            Element register = registers.get( i );

	            BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal( register, "nuArquivo" );
	            String chaveAcesso = XMLUtils.getAttributeAsString( register, "chaveAcesso" );

				// nuArquivo wins over chaveAcesso for a register; access keys are quoted with
				// embedded single quotes doubled. Three registers with nuArquivo 10, 11 and 12
				// build 10,11,12.
				if( !StringUtils.isEmpty( nuArquivo ) )
					xmlImportacao.getParamsNuArquivo().append( nuArquivo ).append( ( i < registers.size() - 1 ) ? "," : "" );
				else if( !StringUtils.isEmpty( chaveAcesso ) )
					xmlImportacao.getParamsChaveAcesso().append( "'" ).append( chaveAcesso.replace( "'", "''" ) ).append( "'" ).append( ( i < registers.size() - 1 ) ? "," : "" );
	        }
			try
			{
				Collection<DynamicVO> xmlVOs = getXmlPortalImportacao( xmlImportacao );

				DFeImportacao dfeImportacao = null;
				byte[] pdfRelatorio = null;

				for( DynamicVO xmlVO : xmlVOs )
				{
					String sequencia = "";

					// Rows sharing an access key get a _SEQUENCIA suffix, so key K with sequence 2
					// gives NFE_K_2.
					if( xmlVO.containsProperty( "SEQUENCIA" ) )
						sequencia = "_" + xmlVO.asBigDecimal( "SEQUENCIA" );

					boolean isNFe = true;

					// Rows with TPDOC count as NF-e only when it is 0; rows with TIPO count as
					// NF-e only when it is N. Without either property the row is treated as an
					// NF-e.
					if( xmlVO.containsProperty( "TPDOC" ) )
					{
						int tipoNFe = 0;
						isNFe = ( tipoNFe == xmlVO.asInt( "TPDOC" ));
					}
					else if( xmlVO.containsProperty( "TIPO" ) )
						isNFe = "N".equals( xmlVO.asString( "TIPO" ) );

					String tipo = ( isNFe )? "NFE_" : "CTE_";
					fileNameMain = tipo + xmlVO.asString( "CHAVEACESSO" ) + sequencia;

					String fileNameXml = null;

					// PDF entries are tagged type 3 so the single-file branch below can pick the
					// PDF MIME type.
					if( !StringUtils.isEmpty( exportationType ) && ( "1".equals( exportationType ) || "3".equals( exportationType )) )
					{
						if( isNFe )
							dfeImportacao = new DanfeUtilsImportacao( dwfEntityFacade );
						else
							dfeImportacao = new DacteImportacao( dwfEntityFacade );

						pdfRelatorio = dfeImportacao.buildPdf( xmlVO );

						fileNameXml = fileNameMain + ".pdf";
						entryList.add( new ZipEntryInfo ( new ZipEntry( fileNameXml ), pdfRelatorio, "3" ));
					}

					if( !"3".equals( exportationType ) )
					{
						String xmlStr = null;

						// Without an XML property, the XMLEVENTO clob is exported as stored, with
						// no namespace change.
						if( xmlVO.containsProperty( "XML" ))
						{
							xmlStr = convertToString( xmlVO.asClob( "XML" ) );

							try
							{
								Document xmlDoc = XMLUtils.buildDocumentFromString( xmlStr );
								Element xmlElement = xmlDoc.getRootElement();

								// Rebinds the root and all descendants to the NF-e or CT-e
								// namespace before serialising.
								XMLUtils.setNamespaceRecursively( xmlElement, ( isNFe )? NAMESPACENFE : NAMESPACECTE );

								xmlStr = XMLUtils.elementToString( xmlElement );
							}
							catch( Exception ignore )
							{
								String auxStr = null;

								if( isNFe )
								{
									auxStr = "xmlns=\"" + NAMESPACENFE.getURI() + "\"";

									if ( xmlStr.contains( "<nfeProc versao" ) )
										xmlStr = xmlStr.replaceAll( "<nfeProc versao", "<nfeProc "+ auxStr +" versao" );
									else
										xmlStr = xmlStr.replaceAll( "<nfeProc>", "<nfeProc "+ auxStr +">" );
								}
								else
								{
									auxStr = "xmlns=\"" + NAMESPACECTE.getURI() + "\"";

									if( xmlStr.contains( "<cteProc versao" ) )
									{
										xmlStr = xmlStr.replaceAll( "<cteProc versao", "<cteProc " + auxStr + " versao" );
									}
									else if( xmlStr.contains( "<cteProc>" ) )
									{
										xmlStr = xmlStr.replaceAll( "<cteProc>", "<cteProc " + auxStr + ">" );
									}
									else if( xmlStr.contains( "<cteOSProc versao" ) )
									{
										xmlStr = xmlStr.replaceAll( "<cteOSProc versao", "<cteOSProc " + auxStr + " versao" );
									}
									else
									{
										xmlStr = xmlStr.replaceAll( "<cteOSProc>", "<cteOSProc "+ auxStr + ">" );
									}
								}
							}
						}
						else
							xmlStr = convertToString( xmlVO.asClob( "XMLEVENTO" ) );

						fileNameXml = fileNameMain + ".xml";
						// getBytes uses the platform default charset; XML entries are tagged type
						// 2.
						entryList.add( new ZipEntryInfo ( new ZipEntry( fileNameXml ), xmlStr.getBytes(), "2" ));
					}
				}
			}
			catch( Exception e )
			{
				// Any lookup, rendering or XML failure is reported as CORE_E01339, and nothing is
				// stored in the session.
				throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E01339", new Exception( e ));
			}

	        ByteArrayOutputStream output = new ByteArrayOutputStream();
	        String mimeType = null;
			SessionFile sessionFile = null;

			// A ZIP named DocumentosFiscais.zip is built for several registers, or whenever type 1
			// asks for both PDF and XML.
			if( registersMultiple || "1".equals( exportationType ) )
			{
		        ZipOutputStream zipOut = new ZipOutputStream( output );

		        for( ZipEntryInfo zipEntryInfo : entryList )
		        {

		        	zipOut.putNextEntry( zipEntryInfo.zipEntry );
		        	zipOut.write( zipEntryInfo.content );
		        	zipOut.closeEntry();

		        }

		        zipOut.close();
		        mimeType = "application/zip";

		        fileNameMain = "DocumentosFiscais.zip";

		        sessionFile = SessionFile.createSessionFile(fileNameMain, mimeType, output.toByteArray());
			}
			else
			{
				// With one register and one file, the first entry is served directly under
				// fileNameMain, which still holds the last row's name, e.g. CTE_K plus .xml.
				ZipEntryInfo xml = entryList.get( 0 );

				if( "3".equals( xml.type ) )
				{
					mimeType = "application/pdf";
					fileNameMain += ".pdf";
				}
				else
				{
					mimeType = "text/xml";
					fileNameMain += ".xml";
				}

				sessionFile = SessionFile.createSessionFile(fileNameMain, mimeType, xml.content);
			}

	        // The key, prefixed docs-, is returned as the sessionKey attribute of result so the
	        // client can fetch the file.
	        String sessionKey = "docs-" + UIDGenerator.getNextID();
	        ctx.getHttpRequest().getSession().setAttribute( sessionKey, sessionFile );

            retElem.setAttribute( "sessionKey", sessionKey );
	    }

        ctx.getBodyElement().addContent( retElem );
	}

	/**
	 * Returns null for a null clob rather than an empty string.
	 */
	private String convertToString( char[] clobVal ) throws Exception
	{
		String data = null;

		if( clobVal != null )
			data = new String( clobVal );

		return data;
	}

	/**
	 * Builds one finder over ImportacaoXMLNotas when any nuArquivo was given, ordered by TIPO
	 * descending and limited to rows with XML. Otherwise it searches LogRegistrosMDe by access
	 * key, ordered by TPDOC descending and limited to rows with XMLEVENTO.
	 */
	private Collection<DynamicVO> getXmlPortalImportacao( XmlImportacao xmlImp ) throws Exception
	{
		FinderWrapper find = null;
		String where = null;

		if( !StringUtils.isEmpty( xmlImp.getParamsNuArquivo() ))
		{
			where = "NUARQUIVO IN (" + xmlImp.getParamsNuArquivo() + ") AND XML IS NOT NULL";
			find = new FinderWrapper( "ImportacaoXMLNotas", where );
			find.setOrderBy( "TIPO DESC" );
		}
		else if( !StringUtils.isEmpty( xmlImp.getParamsChaveAcesso() ))
		{
			where = "CHAVEACESSO IN (" + xmlImp.getParamsChaveAcesso() + ") AND XMLEVENTO IS NOT NULL";
			find = new FinderWrapper( "LogRegistrosMDe", where );
			find.setOrderBy( "TPDOC DESC" );
		}

		return dwfEntityFacade.findByDynamicFinderAsVO( find );
	}

	/**
	 * One pending ZIP entry: its name, its bytes and a type tag, 2 for XML and 3 for PDF.
	 */
	private static class ZipEntryInfo
	{
		ZipEntry zipEntry;
		byte[] content;
		String type;

		public ZipEntryInfo( ZipEntry zipEntry, byte[] content, String type )
		{
			this.zipEntry = zipEntry;
			this.content = content;
			this.type = type;
		}
	}

	/**
	 * Holds the two comma-separated IN lists built from the request registers.
	 */
	private static class XmlImportacao
	{
		StringBuilder paramsChaveAcesso = new StringBuilder();
		StringBuilder paramsNuArquivo = new StringBuilder();

		public XmlImportacao()
		{

		}

		public StringBuilder getParamsChaveAcesso() {
			return paramsChaveAcesso;
		}
		public StringBuilder getParamsNuArquivo() {
			return paramsNuArquivo;
		}
	}
}
