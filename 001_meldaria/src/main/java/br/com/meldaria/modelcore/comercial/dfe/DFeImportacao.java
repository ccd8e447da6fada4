/*
 * Renders a stored fiscal-document import row to PDF through JasperReports, leaving the choice of
 * report models to subclasses. buildPdf opens a JDBC session, stores the row via inicializaVO,
 * asks buildInfoImpressaoDocumento for print descriptions, and fills each JRXML model after
 * checking that it uses the NUARQUIVO parameter. buildJrxmlInfo and getModeloDocumento are helpers
 * for subclasses. mergePdfs and putPdfIntoSession let callers combine outputs or hand one to the
 * HTTP session.
 */
package br.com.meldaria.modelcore.comercial.dfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.pdfbox.util.PDFMergerUtility;
import org.jdom.Document;
import org.jdom.Element;

public abstract class DFeImportacao {

	protected EntityFacade dwfEntityFacade;

	/**
	 * Set by inicializaVO at the start of each buildPdf call and read by buildJrxmlInfo, so one
	 * instance renders one row at a time.
	 */
	protected DynamicVO impVO;

	/**
	 * Model directory resolved once in the constructor and passed to reports as PDIR_MODELO.
	 */
	protected String pastaModelos;

	public DFeImportacao( EntityFacade dwfEntityFacade ) throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.pastaModelos = ArquivoModeloUtils.getDiretorioModelos();
	}

	/**
	 * Returns the PDF of the last JRXML print description, or null when the list is empty or holds
	 * no JRXML entry. The JDBC session stays open while models are filled through its connection,
	 * and is closed in finally even on error.
	 */
	public byte[] buildPdf( DynamicVO importacaoVO ) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		byte[] conteudo = null;

		try
		{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			inicializaVO( importacaoVO );

			Collection<InfoImpressao> informacoesImpressao = null;

			if( impVO == null )
				throw ( IllegalArgumentException ) SKError.registry( TSLevel.ERROR, "CORE_E02531", new IllegalArgumentException( "N\u00e3o encontramos informa\u00e7\u00f5es para visualizar o DANFE" ) );

			// Subclass hook; it runs after inicializaVO, so impVO is already available.
			informacoesImpressao = this.buildInfoImpressaoDocumento( jdbcWrapper );

			if( !informacoesImpressao.isEmpty() )
			{
				for( InfoImpressao infoImpressao : informacoesImpressao )
				{
					if( infoImpressao instanceof InfoImpressaoJRXML )
					{
						InfoImpressaoJRXML jrxmlInfo = ( InfoImpressaoJRXML ) infoImpressao;
						Report modeloImpressao = ReportManager.getInstance().getReport( jrxmlInfo.getRelatorio(), dwfEntityFacade );

						modeloImpressao.setPostProcessorXml( new ImpressaoNotaHelpper.PostProcessorXmlImpl() );
						// Validation runs before filling, so a model lacking NUARQUIVO fails with
						// a registered error instead of producing a PDF.
						validaParamsImpressaoJRXML( modeloImpressao );

						JasperPrint jasperPrint = modeloImpressao.buildJasperPrint( jrxmlInfo.getReportParams(), jdbcWrapper.getConnection() );
						conteudo = JasperExportManager.exportReportToPdf( jasperPrint );
					}
				}
			}


			return conteudo;
		}
		finally
		{
			JdbcWrapper.closeSession( jdbcWrapper );
		}

	}

	/**
	 * Stores the row before checking it, and fails with CORE_E02532 when its XML clob is null.
	 */
	protected void inicializaVO( DynamicVO importacaoVO ) throws Exception{
		this.impVO = importacaoVO;

		if( impVO.asClob( "XML" ) == null )
			throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E02532", new Exception( "Esta importa\u00e7\u00e3o n\u00e3o possui o XML da nota" ) );
	}

	protected abstract Collection<InfoImpressao> buildInfoImpressaoDocumento( JdbcWrapper jdbc ) throws Exception;

	/**
	 * Reads the CONFIGURACAOMDE parameter text stored for CODUSU 0, parses it as XML and returns
	 * the root attribute named nomeModelo as a number, so an attribute value of 12 gives 12.
	 * Returns null when the row is missing or any step fails, since errors are only printed.
	 */
	protected BigDecimal getModeloDocumento( JdbcWrapper jdbc, String nomeModelo ) throws Exception {
		BigDecimal modeloDoc = null;
		ResultSet rs = null;
		try
		{
			NativeSql sqlParam = new NativeSql( jdbc );

			sqlParam.appendSql( "SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'CONFIGURACAOMDE' AND CODUSU = 0" );
			rs = sqlParam.executeQuery();

			if( rs.next() )
			{
				Document doc = XMLUtils.buildDocumentFromString( rs.getString( 1 ) );
				Element resultConfig = doc.detachRootElement();

				modeloDoc = XMLUtils.getAttributeAsBigDecimal( resultConfig, nomeModelo );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( rs != null )
				rs.close();
		}

		return modeloDoc;
	}

	/**
	 * Fills the parameters common to every model: the logged user's id and name, today's date as
	 * PDATSIS, the current instant as PDHSIS, the model folder and the row's NUARQUIVO. It reads
	 * impVO, so it is only usable after inicializaVO.
	 */
	protected InfoImpressaoJRXML buildJrxmlInfo() {
		InfoImpressaoJRXML infoImpressao = new InfoImpressaoJRXML();

		infoImpressao.putReportParam( "PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID() );
		infoImpressao.putReportParam( "PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName() );
		infoImpressao.putReportParam( "PDATSIS", new java.util.Date( TimeUtils.getToday() ) );
		infoImpressao.putReportParam( "PDHSIS", new java.util.Date() );
		infoImpressao.putReportParam( "PDIR_MODELO", this.pastaModelos );
		infoImpressao.putReportParam( "NUARQUIVO", impVO.asBigDecimal( "NUARQUIVO" ) );

		return infoImpressao;
	}

	/**
	 * Requires a parameter named NUARQUIVO, matched case-insensitively. For SQL queries the text
	 * must be non-empty and contain $P{NUARQUIVO}; for XPath models the query property, when set,
	 * must contain it. Models with no query or another language pass once the parameter exists.
	 */
	protected void validaParamsImpressaoJRXML( Report modeloImpressao ) throws Exception {

		JRParameter[] params = modeloImpressao.getRootNode().getDesign().getParameters();

		boolean contemNuNota = false;

		for( JRParameter jrParam : params )
		{

			if( "NUARQUIVO".equals( jrParam.getName().toUpperCase() ) )
			{
				contemNuNota = true;
				break;
			}

		}

		if( !contemNuNota )
			throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E02533", new Exception(
					"Modelo de impress\u00e3o de notas/pedidos formatados pelo Ireport deve possuir par\u00e2metro com nome NUARQUIVO do tipo num\u00e9rico." + " Corrija o modelo e tente novamente. (Modelo do Relat\u00f3rio Formatado = "
							+ modeloImpressao.getNuRfe() + ")" ) );

		JRQuery query = modeloImpressao.getRootNode().getDesign().getQuery();

		if( query != null )
		{
			String lang = query.getLanguage().toLowerCase();

			if( "sql".equals( lang ) )
			{
				String strQuery = StringUtils.getEmptyAsNull( query.getText() );

				if( strQuery == null )
					throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E02535", new Exception(
							"Modelo de impress\u00e3o do iReport n\u00e3o possui uma query definida." + " (Modelo do Relat\u00f3rio Formatado = " + modeloImpressao.getNuRfe() + ")" ) );

				if( strQuery.indexOf( "$P{NUARQUIVO}" ) == -1 )
					throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E02534",
							new Exception( "A query do modelo de impress\u00e3o de notas/pedidos formatados pelo Ireport n\u00e3o usa o par\u00e2metro $P{NUARQUIVO}. "
									+ "Corrija o modelo e tente novamente. (Modelo do Relat\u00f3rio Formatado = " + modeloImpressao.getNuRfe() + ")" ) );
			}
			else if( "xpath".equals( lang ) )
			{
				JRPropertiesMap rootProperties = modeloImpressao.getRootNode().getDesign().getPropertiesMap();

				String xmlQuery = StringUtils.getEmptyAsNull( rootProperties.getProperty( "br.com.meldaria.datasource.xml.query" ) );

				if( xmlQuery != null && xmlQuery.indexOf( "$P{NUARQUIVO}" ) == -1 )
					throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E02534",
							new Exception( "A query do modelo de impress\u00e3o de notas/pedidos formatados pelo Ireport n\u00e3o usa o par\u00e2metro $P{NUARQUIVO}. " +
									"Corrija o modelo e tente novamente. (Modelo do Relat\u00f3rio Formatado = " + modeloImpressao.getNuRfe() + ")" ) );
			}
		}
	}

	/**
	 * Creates the merger when it is null and adds the file only when present; callers must keep
	 * the returned instance.
	 */
	protected PDFMergerUtility mergePdfs( PDFMergerUtility pmu, File file )
	{
		if( pmu == null )
			pmu = new PDFMergerUtility();

		if( file != null )
			pmu.addSource(file);

		return pmu;
	}

	/**
	 * Stores the PDF under nameFile followed directly by a unique id, e.g. danfe plus the id, and
	 * returns that key.
	 */
	public String putPdfIntoSession( ServiceContext ctx, byte[] pdfRelatorio, String nameFile )  throws IOException {
		HttpSession session = ctx.getHttpRequest().getSession();
		String chave = nameFile + UIDGenerator.getNextID();

		SessionFile sessionFile = SessionFile.createSessionFile(nameFile, "application/pdf", pdfRelatorio);
		session.setAttribute( chave, sessionFile );

		return chave;
	}
}
