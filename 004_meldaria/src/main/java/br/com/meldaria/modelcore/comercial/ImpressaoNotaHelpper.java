/*
 * Builds and dispatches the printouts of one commercial document (note, order, NF-e, NFC-e, CT-e,
 * NFS-e, CF-e) held in the helper's state. inicializaNota loads the header into cabVO and its
 * operation type into topVO. validacoesImpressaoNota either throws or sets cabVO to null with a
 * message, and every public print entry point then ends in imprimirNota. getInformacoesImpressao
 * turns the document kind and its configuration into InfoImpressao jobs: one JasperReports job, or
 * one text-template job per copy. imprimirNota renders each job and then does one of three things:
 * it collects attachment value objects when apenasJasperPrint is set, it stores a PDF in the HTTP
 * session for preview, or it sends the result through PrintManager with a server-side fallback and
 * saves an "Anexo" row. Static helpers build QR code images, the NFC-e query URL, stored DANFE PDF
 * lookups and zip session files, and PostProcessorXmlImpl adds derived date and payment elements
 * to NF-e/CF-e XML before a report is filled.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainPrinter;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.impressao.InfoImpressaoTXT;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EmptyDataSourceException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.ReportPrinter;
import br.com.meldaria.nfe.OpcaoEnvio;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.nfe.command.EmpresaInfo;
import br.com.meldaria.nfe.command.NFeWebServiceManager;
import br.com.meldaria.nfe.util.QRCodeUtil;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.SWTextReportUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.FinderException;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.textreport.core.DefaultSQLType;
import org.textreport.core.ExecutionContext;
import org.textreport.core.SQLType;
import org.textreport.core.SQLTypeFactory;
import org.textreport.core.TextModel;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImpressaoNotaHelpper {
	private static final Logger logger = Logger.getLogger( ImpressaoNotaHelpper.class );
	/**
	 * Session key under which a Map from NUNOTA to printer name lives in the JapeSession;
	 * addDocumentPrinterOnSession writes it and getInformacoesImpressao reads it first when
	 * choosing the fiscal-note printer.
	 */
	private static final String PRINTER_BY_DOCUMENT_SESSION_KEY = ImpressaoNotaHelpper.class.getName() + ":printer.by.document";
	
	/**
	 * TIPO value written on every print attachment; reuse, removal and saving of attachments all
	 * match on it together with CODATA (the note number) and DESCRICAO.
	 */
	public static final String TIPO_ANEXO_IMPRESSAO = "I";
	public static final String IMPRESSAO_OPCIONAL = "br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional";

	/**
	 * Second key part used by getDocumentHelper when it looks up the stored DANFE PDF in
	 * ArquivoPdf.
	 */
	private static final String TIPO_IMPRESSAO = "N";
	
	// Tipos de impressao de Nota Fiscal	
	public static final int IMPRESSAO_NOTA_EXPEDICAO = 2;
	/**
	 * These three values are the tipoNota passed to imprimirNota and switched on in
	 * getInformacoesImpressao to pick the model, printer and job name.
	 */
	public static final int IMPRESSAO_NOTA_ADICIONAL = 1;
	public static final int IMPRESSAO_NOTA_FISCAL = 0;

	//Tipos de impressao via pre-visualizacao
	public static final int VISUALIZAR_BOLETO = 8;
	/**
	 * Compared in imprimirNota with the "pre.visualizar.documento" session property; when it
	 * equals any of these four, the rendered report is exported to PDF for the browser instead of
	 * printed.
	 */
	public static final int VISUALIZAR_NOTA = 9;
	public static final int VISUALIZAR_EXPEDICAO = 11;
	public static final int VISUALIZAR_NOTA_ADICIONAL = 12;
	public static final int VISUALIZAR_DANFE_SIMPLIFICADO = 14;
	
	/**
	 * Client event raised by imprimirExpedicao when a password is required and no conferring user
	 * was supplied; the client is expected to call back with credentials.
	 */
	private static final String CONFERENTE_CLIENT_EVENT_ID = "br.com.meldaria.mgecom.expedicao.SolicitarUsuarioConferente";
	/**
	 * Output patterns used by PostProcessorXmlImpl to add separate date and time elements derived
	 * from the NF-e timestamps.
	 */
	private static final SimpleDateFormat FORMAT_DATE_NFE2 = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat FORMAT_TIME_NFE2 = new SimpleDateFormat("HH:mm:ss");

	/**
	 * One ImpressaoSolicitada is added per attachment persisted by salvarAnexo; callers read it as
	 * a collection or as an XML element.
	 */
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	/**
	 * Messages explaining why validacoesImpressaoNota dropped the current document from printing.
	 */
	private Collection<String> mensagens;
	/**
	 * Header of the document being printed; null means there is nothing to print, and imprimirNota
	 * and imprimirNotaAdicional then return without doing anything.
	 */
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * When true, rendered content is only collected into anexosVO and nothing is printed or
	 * persisted. Only buildJasperPrintAnexo and gerarJasperPrintAnexo set it, and after that it
	 * stays true for later calls on the same instance.
	 */
	private boolean apenasJasperPrint;
	private boolean paramImprimirNoServidor;
	/**
	 * Attachment value objects gathered by imprimirNota (reused, transient or persisted through
	 * salvarAnexo) and returned by the build/gerar methods.
	 */
	private Collection<DynamicVO> anexosVO;
	/**
	 * When set, the non-NF-e fiscal-note branches of getInformacoesImpressao force a single copy;
	 * NF-e documents that are not model 65 return earlier and are not affected.
	 */
	private boolean ignorarCopias;
	/**
	 * NURFE of the JasperReports report chosen for the current job list; when it is non-null a
	 * JRXML job is built, otherwise a text template is used.
	 */
	private BigDecimal numeroRelatorioFormatado;

	/**
	 * Templates directory, passed to every JRXML report as PDIR_MODELO.
	 */
	private String pastaModelos;

	private boolean paramRegistrarImpressaoPedido;
	private boolean imprimeCteCancelado;
	private boolean imprimeCfeCancelado;
	private boolean registraLog;

	/**
	 * Reads the print parameters once per instance; changes to them take effect only for helpers
	 * created afterwards.
	 */
	public ImpressaoNotaHelpper() throws Exception {
		impressoesSolicitadas = new ArrayList<>();
		mensagens = new ArrayList<>();
		apenasJasperPrint = false;
		anexosVO = new ArrayList<>();
		this.pastaModelos = ArquivoModeloUtils.getDiretorioModelos();
		// The casts unbox Boolean values, so these parameters must be defined for construction to
		// succeed.
		paramImprimirNoServidor = (Boolean) MGECoreParameter.getParameter("com.imprimir.nota.servidor");
		paramRegistrarImpressaoPedido = (Boolean) MGECoreParameter.getParameter("com.registrar.impressao.pedido");
		registraLog=  MGECoreParameter.getParameterAsBoolean("mge.log.rotina.impressao");
	}

	public DynamicVO getCabVO() {
		return cabVO;
	}
	
	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}
	
	/**
	 * Serializes the requested prints so a caller can return them to the client.
	 */
	public Element getImpressoesSolicitadasElement() {
		return ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
	}
	
	public Collection<String> getMensagens() {
		return mensagens;
	}
	
	public DynamicVO getTopVO() {
		return topVO;
	}
	
	public boolean hasImpressoesPendentes() {
		return impressoesSolicitadas.isEmpty() == false;
	}

	public boolean hasMensagens() {
		return mensagens.isEmpty() == false;
	}

	/**
	 * Duplicate printing is not supported; every call throws the registered CORE_E05213 error.
	 */
	public void imprimirDuplicata() throws Exception {
		throw SKError.registry(TSLevel.ERROR, "CORE_E05213", new UnsupportedOperationException("A impressão de duplicata ainda não foi implementada."));
	}

	/**
	 * Prints the expedition document in up to two round trips. When the password parameter is on
	 * and no user is given, the method raises a client event carrying the count of previous
	 * expedition prints and returns without printing. The client then calls again with user and
	 * password, the user is authenticated, the document is printed, and a follow-up row records
	 * the print under that user.
	 */
	public void imprimirExpedicao(String usuarioConferente, String senha) throws Exception {
		boolean expPedSenha = (Boolean) MGECoreParameter.getParameter("com.pede.senha.imprimir.expedicao.pedidos");
		boolean imprimirExpSemConfirmar = (Boolean) MGECoreParameter.getParameter("com.imprimir.expedicao.sem.confirmar.nota");	
		boolean botaoConfComExped = (Boolean) MGECoreParameter.getParameter("com.exibe.botao.confirmacao.com.expedicao");	
		// The note must be confirmed (STATUSNOTA "L") unless the parameter allows printing
		// expedition before confirmation.
		if (imprimirExpSemConfirmar == false && "L".equals(cabVO.asString("STATUSNOTA")) == false) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05214", new Exception("Para imprimir expedição, confirme a nota antes de imprimir."));
		}
		// The combined confirm-and-expedition button parameter is rejected outright rather than
		// handled.
		if (botaoConfComExped) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05215", new Exception("Parâmetro 'BOTAOEXPED' habilitado, mas não suportado pelo MeldariaW.Desabilite o parâmetro."));
		}
		validarConferenciaNF();
		
		DynamicVO usuarioConferenteVO = null;
		if (expPedSenha) {
			// The count is read before the check because it is sent to the client so the prompt
			// can show how many times expedition was already printed.
			int notaExpedicaoReimpressa = getQtdeReimpressaoExpedicao();
			if (usuarioConferente == null || usuarioConferente.trim().length() == 0) {
				Element clientCtx = new Element("ctx");
				XMLUtils.addAttributeElement(clientCtx, "reimpressao", notaExpedicaoReimpressa);
				ServiceContext.getCurrent().addClientEvent(CONFERENTE_CLIENT_EVENT_ID, clientCtx);
				return;
			} else {
				// Its return value is not used; the user row is fetched by upper-cased name on the
				// next line, so the name match is case-insensitive.
				AuthorizationHelper.getUserAuthenticate(usuarioConferente, senha);
				Collection<DynamicVO> usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "upper(this.NOMEUSU) = ?", new Object[] { usuarioConferente.toUpperCase() }));
				// Takes the first matching user; an empty result would make next() throw
				// NoSuchElementException.
				usuarioConferenteVO = usuarios.iterator().next();
			}
		}
		
		imprimirNota(IMPRESSAO_NOTA_EXPEDICAO);
		
		// The log is written only in password mode, because only then is a conferring user known.
		if (expPedSenha) {
			gravaLogImpressaoExpedicao(usuarioConferenteVO);
		}
	}

	/**
	 * Applies only to TIPMOV "C" and only when the TOP demands tax or CFOP conference. The header
	 * conference is checked first, then each item by SEQUENCIA, and the first failure throws. Note
	 * that topVO here is a local read from the header and shadows the field.
	 */
	private void validarConferenciaNF() throws Exception {
		boolean exigeConfImposto = false;
		boolean exigeConfCfop = false;
		
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if ("C".indexOf(cabVO.asString("TIPMOV")) > -1) {
			exigeConfImposto = "S".equals(topVO.asString("CONFIMPOSTO"));
			exigeConfCfop = "S".equals(topVO.asString("CONFCFOP"));
		}
		
		if (exigeConfImposto || exigeConfCfop) {
			if (temConferencia() == false)
				throw SKError.registry(TSLevel.ERROR, "CORE_E05216", new Exception("Esta Nota exige conferência de Impostos pela TOP,\nmas eles não foram digitados ou a conferência não está Ok."));
			Collection<DynamicVO> itensNota = cabVO.asCollection("ItemNota");
			Iterator<DynamicVO> iterator = itensNota.iterator();
			while (iterator.hasNext()) {
				DynamicVO itemVO = iterator.next();
				if (temConferencia(itemVO.asBigDecimal("SEQUENCIA")) == false)
					throw SKError.registry(TSLevel.ERROR, "CORE_E05217", new Exception("Esta Nota exige conferência de Impostos pela TOP,\nmas para o Item  "+ itemVO.asBigDecimal("CODPROD") + " - "+itemVO.asString("Produto.DESCRPROD") + "eles não foram digitados ou a conferência não está Ok."));
			}
		}
	}

	/**
	 * Header-level check: no sequence is passed, so temConferencia keeps the filter meant for the
	 * whole note.
	 */
	private boolean temConferencia() throws Exception {
		return temConferencia(null); 		
	}
	
	/**
	 * Reads CONFERENCIAOK from TGFCCI for the current note. The two marked fragments switch
	 * between the filter used without a sequence and the one matching a given SEQUENCIA. Only the
	 * first row is read; with no row the result is false.
	 */
	private boolean temConferencia(BigDecimal sequencia) throws Exception {
		JdbcWrapper jdbc = null;
		boolean conferenciaOk = false;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sqlConfImposto = new NativeSql(jdbc);
			StringBuffer bufConfImposto = new StringBuffer();
			bufConfImposto.append(" SELECT CONFERENCIAOK");
			bufConfImposto.append(" FROM TGFCCI");
			bufConfImposto.append(" WHERE ");
			bufConfImposto.append(" /*SEQUENCIA_MAIOR_ZERO SEQUENCIA>0 AND SEQUENCIA_MAIOR_ZERO*/ ");
			bufConfImposto.append(" /*SEQUENCIA_INFORMADA SEQUENCIA= :SEQUENCIA AND SEQUENCIA_INFORMADA*/ ");
			bufConfImposto.append(" NUNOTA = :NUNOTA");
			sqlConfImposto.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			// Ordering by CONFERENCIAOK puts a value such as "N" before "S", so a single
			// unconfirmed row among confirmed ones makes the first row, and therefore the result,
			// false.
			bufConfImposto.append(" ORDER BY 1");
			sqlConfImposto.appendSql(bufConfImposto.toString());
			if (sequencia == null) {
				sqlConfImposto.removeSQLComment("SEQUENCIA_MAIOR_ZERO");
				sqlConfImposto.removeSQLBlock("SEQUENCIA_INFORMADA");
			} else {
				sqlConfImposto.removeSQLBlock("SEQUENCIA_MAIOR_ZERO");
				sqlConfImposto.removeSQLComment("SEQUENCIA_INFORMADA");
				sqlConfImposto.setNamedParameter("SEQUENCIA", sequencia);
			}
			// The session opened above is closed in finally, even when the query fails.
			ResultSet rsetConfImposto = sqlConfImposto.executeQuery();
			if (rsetConfImposto.next()) {
				conferenciaOk = "S".equals(rsetConfImposto.getString("CONFERENCIAOK"));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return conferenciaOk;
	}
	

	/**
	 * Counts TGFACT follow-up rows whose OCORRENCIAS start with the text
	 * gravaLogImpressaoExpedicao writes, giving the number of earlier expedition prints for this
	 * note.
	 */
	private int getQtdeReimpressaoExpedicao() throws Exception {
		int notaExpedicaoReimpressa = 0;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT COUNT(*) as QTDE");
			buf.append(" FROM TGFACT");
			buf.append(" WHERE ");
			buf.append(" OCORRENCIAS LIKE 'IMPRESSÃO DE EXPEDIÇÃO%' AND");
			buf.append(" NUNOTA = :NUNOTA");
			
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);
			if (rset.next()) {
				notaExpedicaoReimpressa = rset.getInt("QTDE");
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return notaExpedicaoReimpressa;
	}

	/**
	 * Starts from an empty anexosVO and never reuses stored prints, so the result holds only
	 * freshly rendered attachments of the fiscal note.
	 */
	public Collection<DynamicVO> buildJasperPrintAnexo() throws Exception {
		apenasJasperPrint = true;
		this.anexosVO = new ArrayList<>();
		imprimirNota(IMPRESSAO_NOTA_FISCAL, false);
		return anexosVO;
	}

	public Collection<DynamicVO> gerarJasperPrintAnexo() throws Exception {
		return gerarJasperPrintAnexo(IMPRESSAO_NOTA_FISCAL);
	}
	
	/**
	 * Unlike buildJasperPrintAnexo, this overload does not clear anexosVO, so repeated calls
	 * accumulate. Stored prints may be reused only when the print service is inactive.
	 */
	public Collection<DynamicVO> gerarJasperPrintAnexo(int tipoDoc) throws Exception {
		apenasJasperPrint = true;
		imprimirNota( tipoDoc, !PrintManager.getInstance().isPrintServiceActive() );
		return anexosVO;
	}

	public void imprimirNota() throws Exception {
		imprimirNota(IMPRESSAO_NOTA_FISCAL);
	}
	
	/**
	 * Entry used by the public print methods; always renders fresh content, without reuse.
	 */
	private void imprimirNota(int tipoNota) throws Exception {
		imprimirNota(tipoNota, false);
	}
	
	/**
	 * Renders every job from getInformacoesImpressao inside one JDBC session. For each job it
	 * first tries the stored attachment (when reuse is allowed), otherwise deletes it and renders
	 * a JRXML or text job. The result is then collected, previewed or printed, and afterwards
	 * saved as an attachment unless only JasperPrints were requested. Any job failing to render
	 * throws and stops the remaining jobs.
	 */
	private void imprimirNota(int tipoNota, boolean reutilizaImpressaoAnterior) throws Exception {
		if (cabVO == null) {
			return;
		}
		
		if(registraLog) {
			logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - tipoNota: " + tipoNota + "\n");
			logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - reutilizaImpressaoAnterior: " + reutilizaImpressaoAnterior + "\n");
		}

		// Jobs are resolved before the connection opens, so configuration errors surface without
		// touching the print session.
		Collection<InfoImpressao> informacoesImpressao = getInformacoesImpressao(tipoNota);

		JdbcWrapper jdbcWrapper = null;

		try {
			// The same connection fills every JRXML report and runs the NFC-e text template's SQL;
			// it is closed in the finally at the end.
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			BigDecimal numeroNota = cabVO.asBigDecimal("NUNOTA");
			int codModDoc =  topVO.asInt("CODMODDOC");
			
			if(registraLog) {
				logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - numeroNota: " + numeroNota + "\n");
				logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - codModDoc: " + codModDoc + "\n");
			}

			for (InfoImpressao infoImpressao : informacoesImpressao) {
				byte[] conteudo = null;
				boolean imprimiu = false;

				if(registraLog) {
					logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - infoImpressao: " + infoImpressao.toString() + "\n");
				}
				
				// Truncated to 50 characters because salvarAnexo stores at most that many; a
				// 60-character description is looked up by its first 50 characters.
				String descricao = infoImpressao.getDescricao().substring(0, Math.min(50, infoImpressao.getDescricao().length()));
				FinderWrapper f = new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?", new Object[] {numeroNota, TIPO_ANEXO_IMPRESSAO, descricao });
				
				// Reassigned inside the loop, so once reuse is refused for one job it stays
				// refused for every later job of the same call.
				reutilizaImpressaoAnterior = reutilizaImpressaoAnterior && podeReutilizarImpressao(numeroNota, descricao);
				if (reutilizaImpressaoAnterior) {
					Collection c = dwfEntityFacade.findByDynamicFinderAsVO(f);
					if (c.isEmpty() == false) {
						try {
							DynamicVO anexoVO = (DynamicVO) c.iterator().next();
							
							byte[] jasperPrintAsByteArray = anexoVO.asBlob("CONTEUDO");
							// The stored CONTENT is the serialized JasperPrint written by the
							// JRXML branch; any failure while reading it deletes the stored row
							// and falls through to a fresh render.
							JasperPrint jp = (JasperPrint) new ObjectInputStream(new ByteArrayInputStream(jasperPrintAsByteArray)).readObject();
				
							// The copies property is set again because the current configuration
							// may differ from the one stored with the attachment.
							jp.setProperty("br.com.meldaria.comercial.nfe.numeroCopias", String.valueOf(infoImpressao.getNumeroCopias()));
							
							if (infoImpressao instanceof InfoImpressaoJRXML) {
								agrupaCopiasPorPagina(jp, infoImpressao);
							}
							// JASPERPRINT is not a column, so transient properties must be
							// accepted before it is attached for the caller.
							anexoVO.setAceptTransientProperties(true);
							anexoVO.setProperty("JASPERPRINT", jp);
							
							anexosVO.add(anexoVO);
							// Skips rendering and saving for this job; the reused attachment is
							// already in anexosVO.
							continue;
						} catch(Exception e) {
							dwfEntityFacade.removeByCriteria(f);
						}
					}
				} else {
					// Without reuse, the previous attachment is deleted first so the save at the
					// end of the loop leaves one row per note and description.
					dwfEntityFacade.removeByCriteria(f);					
				}
				
				boolean possuiOutroModelo = false;
				if (infoImpressao instanceof InfoImpressaoJRXML) {
					if(registraLog) {
						logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - É InfoImpressaoJRXML\n");
					}
					InfoImpressaoJRXML jrxmlInfo = (InfoImpressaoJRXML) infoImpressao;
					
					Report modeloImpressao = ReportManager.getInstance().getReport(jrxmlInfo.getRelatorio(), dwfEntityFacade);
					// The post-processor adds the derived date and payment elements before the
					// report reads the document XML.
					modeloImpressao.setPostProcessorXml(new PostProcessorXmlImpl());
					
					ImpressaoUtils.validarParametroImpressaoNota(modeloImpressao);
					
					JasperPrint jasperPrint = null;
					try {
						// Any fill error is wrapped as CORE_E06997 with the original message so
						// the user sees it came from the document model.
						jasperPrint = modeloImpressao.buildJasperPrint(jrxmlInfo.getReportParams(), jdbcWrapper.getConnection());
					} catch (Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E06997", new Exception("Erro no modelo de documento adotado para impressão. \nDetalhes: "+e.getMessage(), e));
					}
					// The empty-document check runs only when the session marks a note printing
					// run; otherwise an empty print goes on to be saved or printed.
					if (JapeSession.getPropertyAsBoolean("impressaoNotas", false)) {
						if (jasperPrint == null || jasperPrint.getPages().size() <= 0)
							throw SKError.registry(TSLevel.ERROR, "CORE_E05220", new EmptyDataSourceException("O documento não possui nenhuma página a ser impresso."));
					}
					jasperPrint.setProperty("br.com.meldaria.comercial.nfe.numeroCopias", String.valueOf(infoImpressao.getNumeroCopias()));
					jasperPrint.setName(jrxmlInfo.getJobName()); 
					// Called after the copies property is set because it may collapse copies into
					// pages and rewrite the property to 1.
					agrupaCopiasPorPagina(jasperPrint, infoImpressao);
					
					// The serialized JasperPrint becomes the attachment content, which is what the
					// reuse path deserializes later.
					conteudo = ObjectSerializer.getByteArray(jasperPrint);
					if (apenasJasperPrint) {
						DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
						vo.setAceptTransientProperties(true);
						// Defaults to zero when no user is authenticated, so this path also works
						// outside a logged-in request.
						BigDecimal codUsu = BigDecimal.ZERO;
						if (AuthenticationInfo.getCurrentOrNull() != null) {
							codUsu = AuthenticationInfo.getCurrent().getUserID();
						}
						vo.setProperty("TIPO", TIPO_ANEXO_IMPRESSAO);
						vo.setProperty("CODATA", numeroNota);
						// The full description is stored here, while the reuse lookup and
						// salvarAnexo use at most 50 characters.
						vo.setProperty("DESCRICAO", infoImpressao.getDescricao());
						vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						vo.setProperty("ARQUIVO", infoImpressao.getImpressora());
						vo.setProperty("CODUSU", codUsu);
						vo.setProperty("CONTEUDO", conteudo);
						vo.setProperty("JASPERPRINT", jasperPrint);
						
						if(registraLog) {
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - apenasJasperPrint: " + apenasJasperPrint + "\n");
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - TIPO: " + TIPO_ANEXO_IMPRESSAO + "\n");
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - CODATA: " + numeroNota + "\n");
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - DESCRICAO: " + infoImpressao.getDescricao() + "\n");
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - DTALTER: " + new Timestamp(System.currentTimeMillis()) + "\n");
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - ARQUIVO: " + infoImpressao.getImpressora() + "\n");
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - CODUSU: " + codUsu + "\n");
						}
						
						// This attachment is only returned to the caller; it is not persisted in
						// this branch.
						anexosVO.add(vo);
					} else {
						// A missing property becomes 0, which matches no preview constant and
						// leads to printing.
						int tipoImp = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("pre.visualizar.documento")).intValue();
						
						if(registraLog) {
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - apenasJasperPrint: " + apenasJasperPrint + "\n");
							logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - tipoImp: " + tipoImp + "\n");
						}
						
						if (tipoImp == ImpressaoNotaHelpper.VISUALIZAR_NOTA || tipoImp == ImpressaoNotaHelpper.VISUALIZAR_EXPEDICAO || tipoImp == ImpressaoNotaHelpper.VISUALIZAR_NOTA_ADICIONAL || tipoImp == ImpressaoNotaHelpper.VISUALIZAR_DANFE_SIMPLIFICADO) {
							// Without a service context the preview is silently skipped, imprimiu
							// stays false and the attachment is saved as not printed.
							ServiceContext ctx = ServiceContext.getCurrent();
							if (ctx != null) {
								byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

								Element chaveElement = new Element("documento");
								// The client receives the key in the documento element's valor
								// attribute and fetches the PDF stored under it in the HTTP
								// session.
								String chave = "preVisualizacao_" + UIDGenerator.getNextID();
								XMLUtils.setAttibuteValue(chaveElement, "valor", chave);
								ctx.getBodyElement().addContent(chaveElement);

								String fileName = "documento.pdf";
								// The job name set earlier (for example DANFE_ followed by the
								// key) becomes the download name when it is not empty.
								if (StringUtils.getEmptyAsNull(jasperPrint.getName()) != null) {
									fileName = jasperPrint.getName();
								}

								
								boolean forceDownloadElectron = MGECoreParameter.getParameterAsBoolean("core.report.force.download");
								if (forceDownloadElectron) {
									ctx.putHttpSessionAttribute("forceDownloadElectron_" + chave, "S");
								}
								
								HttpSession session = ctx.getHttpRequest().getSession();
								session.setAttribute(chave, SessionFile.createSessionFile(fileName, "application/pdf", pdf));
							}
						} else {
							String localprintername = infoImpressao.getImpressora();
							
							// The JasperPrint is converted to bytes for the print service, which
							// receives the document with its printer, job name, user and company.
							byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
	
							PrintManager printManager = PrintManager.getInstance();
							BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
							String userName = AuthenticationInfo.getCurrent().getName();
							String jobDescription = infoImpressao.getJobName();
							// At least one copy is requested from the job; when the session sets
							// "qtd.vol.impressao.danfe", that value replaces it completely, for
							// example 3 gives 3 copies whatever the company configured.
							int copies = infoImpressao.getNumeroCopias() <= 0 ? 1 : infoImpressao.getNumeroCopias();

							if (JapeSession.getPropertyAsBigDecimal("qtd.vol.impressao.danfe") != null) {
								copies = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("qtd.vol.impressao.danfe")).intValue();
							}

							BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
							
							PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.NOTA, localprintername, jobDescription, copies, userId, userName, codEmp, numeroNota.toString());

							imprimiu = printManager.print(printInfo);

							if(registraLog) {
								logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - Após [printManager.print(printInfo)] _ 1: \n");
								logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - imprimiu: " + imprimiu + "\n");
							}
							
							
							// The server printer is tried only when the print service did not
							// print and server printing is enabled; any exception there counts as
							// not printed.
							if (!imprimiu && imprimirNoServidor()) {
								try {
									ReportPrinter printer = new ReportPrinter(jasperPrint);
									imprimiu = printer.printPages(localprintername);
								} catch (Exception e) {
									imprimiu = false;
								}
							}
						}
					}
				} else if (infoImpressao instanceof InfoImpressaoTXT) {
					String nomeArquivo = ((InfoImpressaoTXT) infoImpressao).getNomeArquivo();
					InputStream in = null;

					try {
						File arqMod = null;
						try {
							// A missing template is reported with a hint to the printing
							// documentation; CORE_E05219 keeps the original message.
							arqMod = ArquivoModeloUtils.getFile(nomeArquivo);
						} catch (Exception e) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E05219", new Exception(e.getMessage() + "\nVerifique a documentação sobre impressão de notas/pedidos."));
						}
						in = new FileInputStream(arqMod);
						
						TextPlainProcessor.TextPlainResult txtResult = null;
						TextPlainProcessor.PreparedTextPlain preparedTextPlain = null;
						AmbienteImpressaoNotaHelper ambImp = null;
						// A model-65 fiscal note goes through the TextModel engine with its own
						// SQL and scripts. The copies of the job are left unchanged, and
						// preparedTextPlain stays null, so no chained template follows.
						if(codModDoc == 65 && tipoNota == IMPRESSAO_NOTA_FISCAL) {
							txtResult = new TextPlainProcessor.TextPlainResult();
							String document = traduzirModeloTxtDanfeNFCe(in, jdbcWrapper.getConnection(), numeroNota);
							txtResult.setDocument(document);
						} else {
							TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
							preparedTextPlain = txtProcessor.getPreparedTextPlain();
							// The environment and listeners are built for this note from the
							// prepared template and registered before run, so macro iteration sees
							// the note's data.
							ambImp = AmbienteImpressaoNotaHelper.build(numeroNota, preparedTextPlain);
							EnvironmentProcessor enviroment = ambImp.getEnvironment();
							Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = ambImp.getMacroEventLisneters();
							txtProcessor.addAllMacroIterateEventListener(macroEventListeners);
							Collection<TextPlainProcessor.SubMacroIterateEventListener> subMacroEventListeners = ambImp.getSubMacroEventLisneters();
							txtProcessor.addAllSubMacroIterateEventListener(subMacroEventListeners);
							PrintConfigurator.configure(enviroment, infoImpressao.getTipoImpressora());
							txtResult = txtProcessor.run(enviroment);
							// The template's own copy count replaces the one from the
							// configuration and is later passed to the print service.
							infoImpressao.setNumeroCopias(txtProcessor.getPreparedTextPlain().getCopias());
						}
						// The saved content is the serialized String, while the print bytes below
						// are ISO-8859-1 encoded text.
						conteudo = ObjectSerializer.getByteArray(txtResult.getDocument());

						String localprintername = infoImpressao.getImpressora();
						PrintManager printManager = PrintManager.getInstance();
						BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
						String userName = AuthenticationInfo.getCurrent().getName();
						byte[] conteudoExportado = txtResult.getDocument().getBytes("ISO-8859-1");
						String jobDescription = infoImpressao.getJobName();
						int copies = infoImpressao.getNumeroCopias();
						BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");

						// The order is reversed compared with the JRXML branch: the server printer
						// is tried first, and the print service only when that did not print.
						if (!apenasJasperPrint) {
							if (!imprimiu && imprimirNoServidor()) {
								try {
									TextPlainPrinter printer = new TextPlainPrinter(txtResult.getDocument());
									imprimiu = printer.print(infoImpressao.getImpressora());
								} catch (Exception e) {
									imprimiu = false;
								}
							}
							
							if (!imprimiu) {
								PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.TEXT, DocType.NOTA, localprintername, jobDescription, copies, userId, userName, codEmp, numeroNota.toString());
								imprimiu = printManager.print(printInfo);
								
								if(registraLog) {
									logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - Após [printManager.print(printInfo)] _ 2: \n");
									logger.info("[LOG_ROTINA_IMPRESSAO - ImpressaoNotaHelper] - imprimiu: " + imprimiu + "\n");
								}
							}
						}
						
						// A template that names another model starts a chain. Its own attachment
						// is saved here only when it returned items, and the common save below is
						// skipped for this job.
						if (preparedTextPlain != null && preparedTextPlain.getOutroModelo() != null) {
							possuiOutroModelo = true;

							if (ambImp.getRetornouItens()) {
								salvarAnexo(numeroNota, infoImpressao.getDescricao(), infoImpressao.getImpressora(), conteudo, imprimiu);
							}
							
							// ambImp is never null here, because it is set together with
							// preparedTextPlain in the non-NFC-e branch.
							multiplaImpressao(preparedTextPlain, numeroNota, tipoNota, infoImpressao);
						}
					} finally {
						if (in != null) {
							in.close();
						}
					}
				} else {
					// Only JRXML and TXT job types are supported.
					throw SKError.registry(TSLevel.ERROR, "CORE_E05218", new IllegalStateException("Tipo de impressão desconhecido."));
				}

				if (!apenasJasperPrint) {
					if (!possuiOutroModelo) {
						// Saved once per job, so a text template with three copies leaves three
						// attachment calls with the same description, and only the last row
						// survives later deletions.
						salvarAnexo(numeroNota, infoImpressao.getDescricao(), infoImpressao.getImpressora(), conteudo, imprimiu);
					}
					// With the parameter on, each job of an order (TIPMOV "P") adds its own
					// follow-up entry, for example three text copies add three entries.
					if (paramRegistrarImpressaoPedido && "P".equals(cabVO.asString("TIPMOV"))) {
						ComercialUtils.addAcompanhamentoNota(cabVO.asBigDecimal("NUNOTA"), "IMPRESSÃO DE PEDIDO");
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Reuse is refused only when the header changed after the attachment was written; for example
	 * a note altered at 10:05 with an attachment stamped 10:00 gives false. Any failure, including
	 * no stored row or a null date, allows reuse.
	 */
	private boolean podeReutilizarImpressao(BigDecimal numeroNota, String descricao) {
		try {
			Timestamp dtAlter = NativeSql.getTimestamp("DTALTER", "TSIATA", "CODATA = ? AND TIPO = ? AND DESCRICAO = ?", new Object[] { numeroNota, TIPO_ANEXO_IMPRESSAO, descricao });
			if (cabVO.asTimestamp("DTALTER").after(dtAlter)) {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
		return true;
	}

	/**
	 * Turns N copies into N repeated pages so each page's copies print together: pages A,B with 3
	 * copies become A,A,A,B,B,B. Copies are then set to 1 on both the job and the report property.
	 * It runs only when copies exceed 1 and the grouping parameter is on.
	 */
	private void agrupaCopiasPorPagina(JasperPrint jasperPrint, InfoImpressao infoImpressao) throws Exception {
		if (infoImpressao.getNumeroCopias() > 1 && MGECoreParameter.getParameterAsBoolean("agrupa.copias.impressao.nota.por.pagina")) {
			List paginas = jasperPrint.getPages();
			Map<Integer, Object> paginasPorIndex = new HashMap<>();
			int numeroPaginas = paginas.size();
			for (int i = 0; i < numeroPaginas; i++) {
				paginasPorIndex.put(i, paginas.get(i));
			}
			// The list from getPages is rebuilt in place, so the JasperPrint itself is modified.
			paginas.clear();
			
			for (int i = 0; i < numeroPaginas; i++) {
				for (int j = 0; j < infoImpressao.getNumeroCopias(); j++) {
					paginas.add(paginasPorIndex.get(i));
				}
			}
			infoImpressao.setNumeroCopias(1);
			jasperPrint.setProperty("br.com.meldaria.comercial.nfe.numeroCopias", String.valueOf(infoImpressao.getNumeroCopias()));
		}
	}

	/**
	 * True only for real printing with the server-printing parameter on; the collect-only mode
	 * never prints on the server.
	 */
	private boolean imprimirNoServidor() {
		return !apenasJasperPrint && paramImprimirNoServidor;
	}
	
	/**
	 * Persists the rendered content as a print attachment and records the requested print. When
	 * the print service is active nothing happens, so neither anexosVO nor impressoesSolicitadas
	 * grows. The description is cut to 50 characters, matching the lookup keys used elsewhere.
	 */
	private void salvarAnexo(BigDecimal numeroNota, String descricao, String impressora, byte[] conteudo, boolean imprimiuServidor) throws Exception {
		if( PrintManager.getInstance().isPrintServiceActive() ) {
			return;
		}
		DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
		anexoVO.setProperty("TIPO", TIPO_ANEXO_IMPRESSAO);
		anexoVO.setProperty("CODATA", numeroNota);
		anexoVO.setProperty("DESCRICAO", descricao.substring(0, Math.min(50, descricao.length())));
		anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		anexoVO.setProperty("CONTEUDO", conteudo);
		anexoVO.setProperty("ARQUIVO", impressora);
		anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("Anexo", (EntityVO) anexoVO);
		anexosVO.add((DynamicVO) anexoEntity.getValueObject());
		// The note number fills both the first and second constructor arguments.
		impressoesSolicitadas.add(new ImpressaoSolicitada(numeroNota, numeroNota, descricao, impressora, TIPO_ANEXO_IMPRESSAO));
	}

	/**
	 * Follows a chain of text templates, each naming the next model and printer, and stops when a
	 * template names no further model. Every link deletes its previous attachment, renders against
	 * the same note, and prints through the print service with the first job's name and copies. An
	 * attachment is saved only when that print did not succeed.
	 */
	private void multiplaImpressao(TextPlainProcessor.PreparedTextPlain preparedTextPlain, BigDecimal numNota, int tipoNota, InfoImpressao infoImpressao) throws Exception {

		String modelo = preparedTextPlain.getOutroModelo();
		String localprintername = preparedTextPlain.getOutraImpressora();
		
		TextPlainProcessor.PreparedTextPlain textPlain = null;

		while (modelo != null) {
			InputStream in = null;
			byte[] conteudo = null;
			// Uses the same description scheme as getInformacoesImpressao, so the chained
			// attachment is found and removed by the same key on later runs.
			String descricao = "modeloNotaTXT" + br.com.meldaria.modelcore.util.ArquivoModeloUtils.getFileName(modelo);
			FinderWrapper f = new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?", new Object[]{numNota, TIPO_ANEXO_IMPRESSAO, descricao});
			dwfEntityFacade.removeByCriteria(f);

			try {
				File arqMod = null;
				try {
					arqMod = ArquivoModeloUtils.getFile(modelo);
				} catch (Exception e) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05221", new Exception(e.getMessage() + "\nVerifique a documentação sobre impressão de notas/pedidos."));
				}
				in = new FileInputStream(arqMod);

				TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
				textPlain = txtProcessor.getPreparedTextPlain();

				AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(numNota, textPlain);
				EnvironmentProcessor enviroment = ambImp.getEnvironment();
				
				Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = ambImp.getMacroEventLisneters();
				txtProcessor.addAllMacroIterateEventListener(macroEventListeners);

				Collection<TextPlainProcessor.SubMacroIterateEventListener> subMacroEventListeners = ambImp.getSubMacroEventLisneters();
				txtProcessor.addAllSubMacroIterateEventListener(subMacroEventListeners);

				TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);

				// Links whose template returned no items are neither printed nor saved.
				if (ambImp.getRetornouItens()) {
					boolean imprimiu = false;
					PrintManager printManager = PrintManager.getInstance();
					BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
					String userName = AuthenticationInfo.getCurrent().getName();
					byte[] conteudoExportado = txtResult.getDocument().getBytes("ISO-8859-1");
					String jobDescription = infoImpressao.getJobName();
					int copies = infoImpressao.getNumeroCopias();
					BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
					BigDecimal numeroNota = cabVO.asBigDecimal("NUNOTA");

					PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.TEXT, DocType.NOTA, localprintername, jobDescription, copies, userId, userName, codEmp, numeroNota.toString());
					imprimiu = printManager.print(printInfo);
			
					if (imprimiu == false) {
						conteudo = ObjectSerializer.getByteArray(txtResult.getDocument());
						salvarAnexo(numNota, descricao, localprintername, conteudo, false);
					}
				}
			} finally {
				if (in != null) {
					in.close();
				}
				// Advancing in finally moves the chain to the next model even when the print step
				// threw, as long as this link's template was prepared.
				modelo = textPlain.getOutroModelo();
				localprintername = textPlain.getOutraImpressora();
			}
		}
	}

	/**
	 * Does nothing without a conferring user. Otherwise it inserts an AcompanhamentoNota whose
	 * sequence is one past both the expedition count and the highest existing sequence, and whose
	 * text matches the LIKE prefix counted by getQtdeReimpressaoExpedicao.
	 */
	private void gravaLogImpressaoExpedicao(DynamicVO usuarioConferenteVO) throws Exception {
		if (usuarioConferenteVO == null) {
			return;
		} else {
			int sequencia = getQtdeReimpressaoExpedicao() + 1;
			int ultSequencia = getUltimaSeqAcompanhamento(cabVO.asBigDecimal("NUNOTA"));
			// Example: two earlier expedition prints give 3, but if the note already has a
			// follow-up sequence 7, the new row takes 8.
			if (sequencia <= ultSequencia) {
				sequencia = (ultSequencia + 1);
			}
			long now = System.currentTimeMillis();
			DynamicVO acompNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("AcompanhamentoNota");
			acompNotaVO.setProperty("SEQUENCIA", new BigDecimal(sequencia));
			acompNotaVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			// The date column keeps only the day, and the hour goes separately into HRACT.
			acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));
			acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));
			acompNotaVO.setProperty("CODUSU", usuarioConferenteVO.asBigDecimal("CODUSU"));
			acompNotaVO.setProperty("OCORRENCIAS", "IMPRESSÃO DE EXPEDIÇÃO");
			EntityFacadeFactory.getDWFFacade().createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);
		}
	}

	/**
	 * Returns the highest follow-up sequence of the note; MAX over no rows is SQL NULL, which
	 * getInt reads as 0.
	 */
	private int getUltimaSeqAcompanhamento(BigDecimal nunota) throws Exception {
		JdbcWrapper jdbc = null;
		int sequencia = 0;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT MAX(SEQUENCIA) FROM TGFACT WHERE NUNOTA = :NUNOTA");
			sql.setNamedParameter("NUNOTA", nunota);

			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				sequencia = rset.getInt(1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return sequencia;
	}

	public void imprimirNotaAdicional() throws Exception {
		imprimirNotaAdicional(false, null, null, false);
	}

	public void imprimirNotaAdicional(boolean somenteAutomatica) throws Exception {
		imprimirNotaAdicional(somenteAutomatica, null, null, false);
	}
	
	/**
	 * In automatic mode it prints only when the TOP enables additional notes and the numbering
	 * control is marked AUTOMATICO "S", and otherwise returns silently. In manual mode, outside
	 * note confirmation, it requires a confirmed note (when IMPNAOCONF is "N") and a stock
	 * manager. A non-manager may hand over to the client to ask for a manager's credentials, and
	 * the method is then called again with usuario and senha.
	 */
	public void imprimirNotaAdicional(boolean somenteAutomatica, String usuario, String senha, boolean canCallClientEvent) throws Exception {
		if (cabVO == null) {
			return;
		}

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if(somenteAutomatica) {
			if("S".equals(topVO.asString("IMPNOTAADICIONAL")) == false) {
				return;
			}
			
			// getModeloNotaAdicional throws when no configuration exists, so automatic mode can
			// still fail here.
			DynamicVO controleNumeracaoVO = getModeloNotaAdicional(cabVO);
			
			if(controleNumeracaoVO == null || "S".equals(StringUtils.getNullAsEmpty(controleNumeracaoVO.asString("AUTOMATICO"))) == false) {
				return;
			}
		}
		else {
			// While the note is being confirmed, the confirmation and manager checks are skipped
			// entirely.
			if(!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false)) {
				if ("N".equals(topVO.asString("IMPNAOCONF")) && !"L".equals(cabVO.asString("STATUSNOTA"))) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05222", new IllegalArgumentException("Para imprimir nota Adicional, confirme a nota antes de imprimir."));
				}
	
				BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
				if (!ComercialUtils.isGerenteEstoque(codUsuLogado)) {
					boolean ehGerente = true;
					if (canCallClientEvent) {
						if (usuario == null) {
							// In a batch confirmation the failure becomes a warning in the batch
							// summary instead of a client prompt, and the note is not printed.
							ResumoConfirmacaoLote resumo = (ResumoConfirmacaoLote) JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE");
							if (resumo != null) {
								ResumoConfirmacaoLote.Mensagem msg = new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, "Impressão de nota adicional falhou. Usuário deve ser gerente dos portais");
								resumo.addMensagem(cabVO.asBigDecimal("NUNOTA"), msg);
							}
							else {
								Element clientCtx = new Element("ctx");
								XMLUtils.addAttributeElement(clientCtx, "reimpressao", -1);
								ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.nota.adicional.SolicitarUsuarioGerente", clientCtx);
							}
							return;
						} else {
							// Authorization is decided by the credentials supplied, not by the
							// logged-in user.
							if (!ComercialUtils.isGerenteEstoque(AuthorizationHelper.getUserAuthenticate(usuario, senha).getCODUSU())) {
								ehGerente = false;
							}
						}
					} else {
						// Without permission to call the client there is no way to ask for a
						// manager, so the request is refused.
						ehGerente = false;
					}				
					if (!ehGerente) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E05223", new IllegalArgumentException("Para imprimir nota Adicional, usuário deve ser gerente dos portais!"));
					}					
				}
			}
		}
		
		imprimirNota(IMPRESSAO_NOTA_ADICIONAL);
	}
	
	/**
	 * Loads the header and its TOP unless the same NUNOTA is already loaded; a null number
	 * compares as 0. Cancelled CT-e or CF-e headers come from CabecalhoNotaExcluida, so
	 * setImprimeCteCancelado or setImprimeCfeCancelado must be called before this method. When no
	 * header is found, topVO keeps its previous value.
	 */
	public void inicializaNota(BigDecimal nuNota)
			throws Exception
	{
		if ((this.cabVO != null) && (this.cabVO.asInt("NUNOTA") == BigDecimalUtil.getValueOrZero(nuNota).intValue())) {
			return;
		}
		if ((this.imprimeCteCancelado) || (this.imprimeCfeCancelado))
		{
			JapeWrapper japeIniciaNota = JapeFactory.dao("CabecalhoNotaExcluida");
			this.cabVO = ((DynamicVO)japeIniciaNota.findOne("NUNOTA = ?", new Object[] {nuNota }));
		}
		else
		{
			this.cabVO = ((DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota));
		}
		if (this.cabVO != null) {
			this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
		}
	}
	
	/**
	 * Requires a loaded header. An unconfirmed note, or a TOP with EMITENOTA "P", throws. The
	 * NF-e, CT-e and simplified-DANFE rules instead add a message and set cabVO to null, which
	 * later makes the print methods do nothing, so callers should check hasMensagens or getCabVO
	 * afterwards.
	 */
	public void validacoesImpressaoNota()
			throws Exception
	{
		boolean isimpressaoSimpl = JapeSession.getPropertyAsBoolean("impresao.danfe.simplicado", false);
		if (!"L".equals(this.cabVO.asString("STATUSNOTA"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05224", new IllegalArgumentException("Confirme a nota antes de imprimir."));
		}
		if ("P".equals(this.topVO.asString("EMITENOTA"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05225", new IllegalArgumentException("TOP proíbe impressão de Nota/Pedido."));
		}
		if (ComercialUtils.ehNFE(this.cabVO))
		{
			if (!"L".equals(this.cabVO.asString("STATUSNOTA")))
			{
				this.mensagens.add("Nota não confirmada. Ignorada na impressão");
				
				this.cabVO = null;
				return;
			}
			// Without an NF-e status, only TPEMISNFE 2 or 9 may still print.
			if ((StringUtils.isEmpty(this.cabVO.asString("STATUSNFE"))) && (this.cabVO.asInt("TPEMISNFE") != 2) && (this.cabVO.asInt("TPEMISNFE") != 9))
			{
				this.mensagens.add("Nota sem status nfe. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
			if ("D".equals(this.cabVO.asString("STATUSNFE")))
			{
				this.mensagens.add("Nota DENEGADA não pode ser impressa. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
			if (StringUtils.isEmpty(this.cabVO.asString("CHAVENFE")))
			{
				this.mensagens.add("Nota não possui a Chave da NFE. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
			// A protocol number is required except for TPEMISNFE 4, 2 or 9, and except for model
			// 65 notes with STATUSNFE "E" or "I"; for example TPEMISNFE 1, model 55, empty
			// NUMPROTOC drops the note.
			if ((this.cabVO.asInt("TPEMISNFE") != 4) && (this.cabVO.asInt("TPEMISNFE") != 2) && (this.cabVO.asInt("TPEMISNFE") != 9) && (
					(this.topVO.asInt("CODMODDOC") != 65) || ((!"E".equals(this.cabVO.asString("STATUSNFE"))) && (!"I".equals(this.cabVO.asString("STATUSNFE")))))) {
				if ((StringUtils.getEmptyAsNull(this.cabVO.asString("NUMPROTOC")) == null) || ("".equals(this.cabVO.asString("NUMPROTOC")))) {
					this.mensagens.add("Nota com status que não permite a impressão. Favor verificar o documento. NFe ignorada na impressão");
					this.cabVO = null;
					return;
				}
			}
			// TPEMISNFE 4 instead requires the DPEC registration number.
			if (this.cabVO.asInt("TPEMISNFE") == 4)
			{
				if (StringUtils.isEmpty(this.cabVO.asString("NUMREGDPEC")))
				{
					this.mensagens.add("Nota não possui o número do registro da DPEC.");
					this.cabVO = null;
					return;
				}
			}
			// Model 65 notes must be approved ("A") unless TPEMISNFE is 9.
			if ((this.topVO.asInt("CODMODDOC") == 65) && (this.cabVO.asInt("TPEMISNFE") != 9) && (!"A".equals(this.cabVO.asString("STATUSNFE"))))
			{
				this.mensagens.add("Nota NFC-e em ambiente nacional só pode ser impressa se aprovada. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
		}
		else if (ComercialUtils.ehCTE(this.cabVO))
		{
			if (!"L".equals(this.cabVO.asString("STATUSNOTA")))
			{
				this.mensagens.add("CT-e não confirmado. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
			// TPEMISCTE 5 may print without a CT-e status and without a key.
			if ((StringUtils.isEmpty(this.cabVO.asString("STATUSCTE"))) && (this.cabVO.asInt("TPEMISCTE") != 5))
			{
				this.mensagens.add("Nota sem status CT-e. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
			if ("D".equals(this.cabVO.asString("STATUSCTE")))
			{
				this.mensagens.add("CT-e DENEGADO não pode ser impresso. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
			if ((StringUtils.isEmpty(this.cabVO.asString("CHAVECTE"))) && (this.cabVO.asInt("TPEMISCTE") != 5))
			{
				this.mensagens.add("CT-e sem Chave da CT-e. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
			// The protocol is needed unless TPEMISCTE is 4 or 5.
			if ((this.cabVO.asInt("TPEMISCTE") != 4) && (this.cabVO.asInt("TPEMISCTE") != 5) && (StringUtils.isEmpty(this.cabVO.asString("NUMPROTOCCTE"))))
			{
				this.mensagens.add("CT-e sem número do protocolo do processamento do lote da CTE. Ignorada na impressão");
				this.cabVO = null;
				return;
			}
		}
		// This check applies to every document kind, not only NF-e: with the simplified-DANFE
		// session flag, anything other than model 55 is dropped.
		if ((isimpressaoSimpl) && (this.topVO.asInt("CODMODDOC") != 55))
		{
			this.mensagens.add("Impressão do Danfe Simplificado ou Pré-Vizualização somente para documentos modelo 55.");
			this.cabVO = null;
			return;
		}
	}

	/**
	 * Resolves, for the requested tipoNota, the model, printer, printer type, copies, job name and
	 * report parameters, then builds either one JRXML job, when the model has a NURFE, or one text
	 * job per copy from the model's path. Model 55-style NF-e returns early through
	 * buildInfoImpressaoNFe. It throws when no model, path or report can be found.
	 */
	private Collection<InfoImpressao> getInformacoesImpressao(int tipoNota) throws Exception {
		Collection<InfoImpressao> informacoesImpressao = new ArrayList<InfoImpressao>();
		String tipoImpressora = "1";
		String impressora = null;
		String caminhoTxt = null;
		Map<String, Object> reportParams = new HashMap<String, Object>();
		int qtdeCopiasImpressao = 1;
		int codigoModelo = 0;
		BigDecimal nuRfeDadosAdicionais = null;
		DynamicVO modeloNotaVO = null;
		// Default job name, later prefixed or replaced by the branches below.
		String jobName = getJOBName();
		
		switch (tipoNota) {
		case IMPRESSAO_NOTA_FISCAL:
			DynamicVO controleNumeracaoVO = buscaControleNumeracao();
			// A printer registered for this note in the session takes precedence over IMPNOTA of
			// the numbering control; the name is upper-cased, or becomes "SEM IMPRESSORA" when
			// neither gives one.
			impressora = getPrinterNameForDocumentOnSession( cabVO.asBigDecimal("NUNOTA") );
			if( impressora == null ) {
				impressora = StringUtils.getEmptyAsNull(controleNumeracaoVO.asString("IMPNOTA"));
			}
			impressora = (impressora != null) ? impressora.toUpperCase() : "SEM IMPRESSORA";
			// Cleared so a report chosen in an earlier call on this instance cannot leak into this
			// one.
			this.numeroRelatorioFormatado = null;
			
			if (ComercialUtils.ehNFE(this.cabVO)) {
				if (this.topVO.asInt("CODMODDOC") != 65) {
					// Non-65 NF-e skips ignorarCopias and the common builder below, since the
					// DANFE job is complete.
					return buildInfoImpressaoNFe(tipoImpressora, impressora);
				}
				else {
					DynamicVO empresaVO = (DynamicVO) this.cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
					// TPEMISNFE 9 uses the complete NFC-e model (the offline contingency case
					// named in the message); any other value uses the simplified one.
					if (this.cabVO.asInt("TPEMISNFE") == 9) {
						codigoModelo = empresaVO.asInt("CODMODNFCECOMPL");
						if (codigoModelo <= 0) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E05231", new Exception("Para imprimir uma NFC-e em Contingência Off-Line é necessário configurar o modelo DANFE NFC-e Completo nas configurações da empresa."));
						}
					} else {
						codigoModelo = empresaVO.asInt("CODMODNFCESIMPL");
						if (codigoModelo <= 0) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E05230", new Exception("Para imprimir uma NFC-e é necessário configurar o modelo DANFE NFC-e Simplificado nas configurações da empresa."));
						}
					}
					try {
						modeloNotaVO = ((DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] {BigDecimal.valueOf(codigoModelo) }));
					} catch (FinderException e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E05229", new IllegalStateException("Não foi possível encontrar o Modelo de Nota código " + codigoModelo + " na tabela de Modelos!"));
					}
					BigDecimal qtdeCopiasImpressaoNFCe = empresaVO.asBigDecimalOrZero("COPIASDANFCE");
					// compareTo equal to 1 means greater than one: COPIASDANFCE 3 gives 3 copies,
					// while 0 or 1 gives 1.
					if (qtdeCopiasImpressaoNFCe.compareTo(BigDecimal.ONE) == 1) {
						qtdeCopiasImpressao = qtdeCopiasImpressaoNFCe.intValue();
					} else {
						qtdeCopiasImpressao = 1;
					}
				}
				caminhoTxt = getCaminhoTxt(modeloNotaVO);
				tipoImpressora = modeloNotaVO.asString("TIPOIMPRESSORA");
				// A model without NURFE leaves this null, so the text path below is taken with
				// caminhoTxt.
				this.numeroRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");

				jobName = "DANFE_NFCE_" + (cabVO.asString("CHAVENFE") != null ? cabVO.asString("CHAVENFE") : cabVO.asBigDecimal("NUNOTA")); 
				// The QR image and query URL are passed to the NFC-e report; a note without a
				// stored QR code makes getImagemQRCodeDanfeNFCe throw.
				reportParams.put("QRCODE", this.getImagemQRCodeDanfeNFCe(this.cabVO.asBigDecimal("NUNOTA")));
				reportParams.put("URLCONSNFCE", this.getUrlConsultaNFCe(this.cabVO));
				reportParams.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(this.cabVO));
				reportParams.put("NATTITNAONOT", StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota")));
			} else {
				if (ComercialUtils.ehNFSE(cabVO)) {
					
					// An RPS lot uses the TOP's RPS model; otherwise the service note must be
					// approved before its NFS-e model is used.
					if (ComercialUtils.ehLoteRPS(cabVO)) {
						codigoModelo = this.topVO.asInt("CODMODRPS");
						if (codigoModelo <= 0) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E05228", new IllegalStateException("Para imprimir uma nota na modalidade RPS é necessário configurar o modelo de impressão na TOP " + this.topVO.asInt("CODTIPOPER")));
						} else {
							jobName = "RPS_" + cabVO.asInt("NUMNOTA");
						}
					} else if (!"A".equals(this.cabVO.asString("STATUSNFSE"))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E05226", new IllegalStateException("Nota Fiscal de Serviço precisa ser aprovada antes da impressão!"));
					} else {
						codigoModelo = this.topVO.asInt("CODMODNFSE");
						if (codigoModelo <= 0) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E05227", new IllegalStateException("Modelo para impressão de NFS-e não configurado para a TOP " + this.topVO.asInt("CODTIPOPER")));
						} else {
							jobName = "NFSe_" + cabVO.asString("NUMNFSE");
						}
					}
				}
				else {
					// Zero here falls back, below, to MODNOTAFIS of the numbering control.
					codigoModelo = this.topVO.asInt("CODMODNF");
				}
				
				if (ComercialUtils.ehCTE(this.cabVO)) {
					int qtdCopiasDacte = this.cabVO.asInt("Empresa.EmpresaFinanceiro.COPIASDACTE");

					Timestamp paramDtInicioCteQrCode = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.cte.qrcode", this.cabVO.asString("Empresa.Cidade.UnidadeFederativa.UF"), CTeUtils.DATA_INI_QR_CODE);
					
					// The CT-e QR code is added when no start date is configured or once that date
					// has passed; otherwise the parameter is left out.
					if (paramDtInicioCteQrCode == null) {
						reportParams.put("QRCODE", this.getImagemQRCodeDanfeCTe(this.cabVO.asBigDecimal("NUNOTA")));
					} else if (paramDtInicioCteQrCode.getTime() < System.currentTimeMillis()) {
						reportParams.put("QRCODE", this.getImagemQRCodeDanfeCTe(this.cabVO.asBigDecimal("NUNOTA")));
					}
					
					reportParams.put("CTE_CANCELADO", this.imprimeCteCancelado);
					reportParams.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(this.cabVO));

					qtdeCopiasImpressao = qtdCopiasDacte > 1 ? qtdCopiasDacte : 1;
				} else if (ComercialUtils.ehCTeOS(cabVO)) {
					Timestamp paramDtInicioCteQrCode = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.cte.qrcode", this.cabVO.asString("Empresa.Cidade.UnidadeFederativa.UF"), CTeUtils.DATA_INI_QR_CODE);
					if (paramDtInicioCteQrCode == null) {
						reportParams.put("QRCODE", this.getImagemQRCodeDanfeCTe(this.cabVO.asBigDecimal("NUNOTA")));
					} else if (paramDtInicioCteQrCode.getTime() < System.currentTimeMillis()) {
						reportParams.put("QRCODE", this.getImagemQRCodeDanfeCTe(this.cabVO.asBigDecimal("NUNOTA")));
					}
					reportParams.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(this.cabVO));
				} else if (ComercialUtils.ehCFSAT(this.topVO)) {
					// A cancelled CF-e replaces the model with the TOP's cancellation model and
					// adds the cancellation QR code next to the normal one.
					if (imprimeCfeCancelado) {
						if (this.topVO.asBigDecimal("CODMODCFECANC") == null) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E07303", new IllegalArgumentException("Campo 'Modelo de impressão de cancelamento CF-e' não foi preenchido na TOP " + this.topVO.asBigDecimal("CODTIPOPER")));
						}
						codigoModelo = this.topVO.asBigDecimal("CODMODCFECANC").intValue();
						reportParams.put("QRCODECANC", this.getImagemQRCodeCFeCanc(this.cabVO.asBigDecimal("NUNOTA")));
					}
					reportParams.put("QRCODE", this.getImagemQRCodeCFe(cabVO.asBigDecimal("NUNOTA")));
				} else if(ComercialUtils.ehNFCom(this.cabVO)) {
					reportParams.put("QRCODE", this.getImagemQRCodeDanfeNFCe(this.cabVO.asBigDecimal("NUNOTA")));
					reportParams.put("STATUS_NFCOM", this.cabVO.asString("STATUSNFCOM"));
					reportParams.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(this.cabVO));
				}
				
				// Documents without a specific model use the numbering control's model, so that
				// control must exist for this path.
				if (codigoModelo == 0) {
					codigoModelo = controleNumeracaoVO.asInt("MODNOTAFIS");
				}
				try {
					modeloNotaVO = ((DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] {BigDecimal.valueOf(codigoModelo) }));
				} catch (FinderException e) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05229", new IllegalStateException("Não foi possível encontrar o Modelo de Nota código " + codigoModelo + " na tabela de Modelos!"));
				}
				caminhoTxt = getCaminhoTxt(modeloNotaVO);
				tipoImpressora = modeloNotaVO.asString("TIPOIMPRESSORA");
				this.numeroRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");
			}
			// Applied after every non-NF-e fiscal branch, overriding the CT-e and NFC-e copy
			// counts.
			if (ignorarCopias) {
				qtdeCopiasImpressao = 1;
			}
			break;
		case IMPRESSAO_NOTA_ADICIONAL:
			// getModeloNotaAdicional either returns a row with MODNOTAFIS or throws, so the null
			// test below only guards the call.
			controleNumeracaoVO = getModeloNotaAdicional(cabVO);
			if(controleNumeracaoVO != null) {
				jobName = "ADICIONAL_" + jobName;
				modeloNotaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] { controleNumeracaoVO.asBigDecimal("MODNOTAFIS") });
				if(modeloNotaVO.asString("CAMINHO") == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05232", new Exception("Não foi possível encontrar o 'CAMINHO' para impressão na tabela de Modelos para o modelo: " + controleNumeracaoVO.asBigDecimal("MODNOTAFIS") + "."));
				}
				
				caminhoTxt = getCaminhoTxt(modeloNotaVO);
				// A missing printer type on the control defaults to "1", the same default as the
				// fiscal note.
				tipoImpressora = controleNumeracaoVO.asString("TIPOIMPRESSORA") == null ? "1" : controleNumeracaoVO.asString("TIPOIMPRESSORA");
				impressora = StringUtils.getEmptyAsNull(controleNumeracaoVO.asString("IMPNOTA"));
				impressora = impressora != null ? impressora.toUpperCase() : "SEM IMPRESSORA";
				this.numeroRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");
			}

			break;
		case IMPRESSAO_NOTA_EXPEDICAO:
			jobName = "EXPEDICAO_" + jobName;
			// Expedition prints always use the company's financial preferences: model MODEXPED,
			// printer IMPEXPED and its printer type.
			DynamicVO empresaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { this.cabVO.asBigDecimal("CODEMP") });
			if(empresaVO.asBigDecimal("MODEXPED") == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05233", new Exception("Não foi possível encontrar o modelo na tela de preferência da empresa na aba Estoque/Preço."));
			}
			modeloNotaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] { empresaVO.asBigDecimal("MODEXPED") });
			if(modeloNotaVO.asString("CAMINHO") == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05234", new Exception("Não foi possível encontrar o 'CAMINHO' para impressão na tabela de Modelos para o modelo: " + empresaVO.asBigDecimal("MODEXPED") + "."));
			}
			caminhoTxt = getCaminhoTxt(modeloNotaVO);
			tipoImpressora = empresaVO.asString("TIPOIMPRESSORA") == null ? "1" : empresaVO.asString("TIPOIMPRESSORA");
			impressora = StringUtils.getEmptyAsNull(empresaVO.asString("IMPEXPED"));
			impressora = impressora != null ? impressora.toUpperCase() : "SEM IMPRESSORA";
			this.numeroRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");
			break;
		}
		
		// A report job carries all its copies in one InfoImpressaoJRXML; the description is the
		// NURFE, which is also the attachment key.
		if(numeroRelatorioFormatado != null) {
			DynamicVO relatorioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", numeroRelatorioFormatado);
			InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();
			infoImpressao.setImpressora(impressora);
			infoImpressao.setTipoImpressora(tipoImpressora);
			infoImpressao.setDescricao(relatorioVO.asBigDecimal("NURFE").toString());
			infoImpressao.setRelatorio(relatorioVO.asBigDecimal("NURFE"));
			infoImpressao.setRelatorioDadosAdicionais(nuRfeDadosAdicionais);
			infoImpressao.setNumeroCopias(qtdeCopiasImpressao);
			infoImpressao.setJobName(jobName);
			infoImpressao.putReportParams(reportParams);
			informacoesImpressao.add(infoImpressao);
		} else if (StringUtils.isNotEmpty(caminhoTxt)) {
			// Text jobs are duplicated instead: qtdeCopiasImpressao 3 yields three identical
			// InfoImpressaoTXT entries, each rendered and printed separately by imprimirNota.
			for (int i = 0; i < qtdeCopiasImpressao; i++) {
				InfoImpressaoTXT infoImpressao = new InfoImpressaoTXT();
				infoImpressao.setImpressora(impressora);
				infoImpressao.setTipoImpressora(tipoImpressora);
				infoImpressao.setDescricao("modeloNotaTXT" + br.com.meldaria.modelcore.util.ArquivoModeloUtils.getFileName(caminhoTxt));
				infoImpressao.setNomeArquivo(caminhoTxt);
				infoImpressao.setJobName(jobName);
				informacoesImpressao.add(infoImpressao);
			}
		} else {
			// Reached when the model has neither a report nor a text path; codigoModelo is 0 for
			// branches that never set it.
			throw SKError.registry(TSLevel.ERROR, "CORE_E05235", new IllegalStateException("O modelo de impressao \"" + codigoModelo + "\" não possui nenhum arquivo de modelo para ser impresso."));
		}
		return informacoesImpressao;
	}

	/**
	 * Builds a prefix from the movement type, with a cancelled CT-e taking precedence, and appends
	 * NUMNOTA when positive or else NUNOTA. For example TIPMOV "V", NUMNOTA 0 and NUNOTA 1234 give
	 * "NOTA_VENDA_1234".
	 */
	private String getJOBName() {
		String tipMov = cabVO.asString("TIPMOV");
		
		String inicio;
		if(imprimeCteCancelado) {
			inicio = "CTE_CANCELADO";
		} else if("P".equals(tipMov)) {
			inicio = "PEDIDO_VENDA";
		} else if("O".equals(tipMov)) {
			inicio = "PEDIDO_COMPRA";
		} else if("V".equals(tipMov)) {
			inicio = "NOTA_VENDA";
		} else if("C".equals(tipMov)) {
			inicio = "NOTA_COMPRA";
		} else if("Q".equals(tipMov)) {
			inicio = "REQUISICAO";
		} else if("D".equals(tipMov)) {
			inicio = "DEVOLUCAO_VENDA";
		} else if("E".equals(tipMov)) {
			inicio = "DEVOLUCAO_COMPRA";
		} else if("T".equals(tipMov)) {
			inicio = "TRANSFERENCIA";
		} else if("J-K".indexOf(tipMov) > -1) {
			inicio = "PEDIDO_INTERNO";
		} else if("L-M".indexOf(tipMov) > -1) {
			inicio = "DEVOLUCAO_INTERNA";
		} else {
			inicio = "NOTA";
		}
		
		return inicio + "_" + (cabVO.asInt("NUMNOTA") > 0 ? cabVO.asInt("NUMNOTA") : cabVO.asInt("NUNOTA")); 
	}

	/**
	 * Common report parameters: logged user code and name, system date and date-time, templates
	 * folder and NUNOTA. An authenticated user is required.
	 */
	private InfoImpressaoJRXML buildJrxmlInfo() {
		InfoImpressaoJRXML infoImpressao = new InfoImpressaoJRXML();
		infoImpressao.putReportParam("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		infoImpressao.putReportParam("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
		infoImpressao.putReportParam("PDATSIS", new Date(TimeUtils.getToday()));
		infoImpressao.putReportParam("PDHSIS", new Date());
		infoImpressao.putReportParam("PDIR_MODELO", this.pastaModelos);
		infoImpressao.putReportParam("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
		return infoImpressao;
	}

	/**
	 * Builds the single DANFE job for an NF-e. The report comes from the company preferences,
	 * using the simplified-DANFE field when the session flag is set. Copies come from COPIASDANFE,
	 * or COPIASDANFECONTING for TPEMISNFE 2 or 4, and are not raised to at least 1 here. An
	 * optional additional-data model comes from the TOP. The job is named DANFE_ followed by the
	 * key, or NUNOTA when there is no key.
	 */
	private Collection<InfoImpressao> buildInfoImpressaoNFe(String tipoImpressora, String impressora) throws Exception {
		Collection<InfoImpressao> infoImpressaoNFe = new ArrayList<>();
		InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();
		infoImpressao.setImpressora(impressora);
		infoImpressao.setTipoImpressora(tipoImpressora);
		boolean isimpressaoSimpl = JapeSession.getPropertyAsBoolean("impresao.danfe.simplicado", false);
		
		String fieldReport = isimpressaoSimpl ? "CODMODDANFESIMPLIFNFE" : "NURFE";
		
		BigDecimal relatorioFormatado = this.cabVO.asBigDecimal("Empresa.EmpresaFinanceiro." + fieldReport);
		
		if (relatorioFormatado == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05236", new IllegalArgumentException("Não existe modelo de DANFE configurado nas preferencias da empresa " + this.cabVO.asInt("CODEMP") + ". Veja a documentação do sistema sobre NF-e."));
		}

		// Stored on the instance so callers can read the chosen report through
		// getNumeroRelatorioFormatado.
		this.numeroRelatorioFormatado = relatorioFormatado;
		infoImpressao.setRelatorio(relatorioFormatado);
		infoImpressao.setDescricao(relatorioFormatado.toString());
		int copiasDanfe = this.cabVO.asInt("Empresa.EmpresaFinanceiro.COPIASDANFE");
		if ((this.cabVO.asInt("TPEMISNFE") == 2) || (this.cabVO.asInt("TPEMISNFE") == 4)) {
			copiasDanfe = this.cabVO.asInt("Empresa.EmpresaFinanceiro.COPIASDANFECONTING");
		}
		infoImpressao.setNumeroCopias(copiasDanfe);
		BigDecimal codigoModeloDadosAdicionais = this.topVO.asBigDecimal("CODMODDAD");
		
		BigDecimal relatorioDadosAdicionais = null;
		// A null or zero CODMODDAD means no additional-data report.
		if (BigDecimalUtil.getValueOrZero(codigoModeloDadosAdicionais).intValue() != 0) {
			try {
				DynamicVO dadosAdicionaisVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", codigoModeloDadosAdicionais);
				relatorioDadosAdicionais = dadosAdicionaisVO.asBigDecimal("NURFE");
			} catch (FinderException e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05237", new IllegalStateException("O modelo de dados adicionais para o Danfe configurado na TOP " + this.topVO.asInt("CODTIPOPER") + " não existe ! Veja a documentação do sistema sobre NF-e."));
			}
		}
		infoImpressao.setRelatorioDadosAdicionais(relatorioDadosAdicionais);
		BigDecimal paramIMPITENSNFE = (BigDecimal)MGECoreParameter.getParameter("imprimir.itens.nota.nfe");
		infoImpressao.putReportParam("IMPITENSNFE", paramIMPITENSNFE);
		String arquivoLogoPath = ComercialNFEUtils.getPathLogotipoDanfe(this.cabVO);
		infoImpressao.putReportParam("ARQUIVO_LOGO", arquivoLogoPath);
		
		infoImpressao.setJobName("DANFE_"+(cabVO.asString("CHAVENFE") != null ? cabVO.asString("CHAVENFE") : cabVO.asBigDecimal("NUNOTA")));
		
		infoImpressaoNFe.add(infoImpressao);
		return infoImpressaoNFe;
	}

	/**
	 * Finds the numbering control row of the note from the TOP's numbering base and type, the
	 * series, company and document model; the row supplies IMPNOTA and MODNOTAFIS to the fiscal
	 * branch.
	 */
	private DynamicVO buscaControleNumeracao() throws SQLException, Exception {
		DynamicVO controleNumeracaoVO = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NumeracaoNotaHelper numeracaoNotaHelper = new NumeracaoNotaHelper();

			NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
			paramNota.setBase(topVO.asString("BASENUMERACAO"));
			paramNota.setTipoNumeracao(topVO.asString("TIPONUMERACAO"));
			paramNota.setCodTop(topVO.asBigDecimal("CODTIPOPER"));

			paramNota.setSerie(cabVO.asString("SERIENOTA"));
			paramNota.setCodEmp(cabVO.asBigDecimal("CODEMP"));
			paramNota.setCodModDoc(topVO.asBigDecimal("CODMODDOC"));

			controleNumeracaoVO = numeracaoNotaHelper.buscaTGFNUM(paramNota, AuthenticationInfo.getCurrent().getUserID(), jdbc, false);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return controleNumeracaoVO;
	}

	public void setIgnorarCopias(boolean ignorarCopias) {
		this.ignorarCopias = ignorarCopias;
	}

	public BigDecimal getNumeroRelatorioFormatado() {
		return numeroRelatorioFormatado;
	}

	/**
	 * Returns the numbering control row for additional notes, keyed by ARQUIVO and company. The
	 * row under "ADIC" plus stringZero(CODTIPOPER, 6) is tried first, then "NOTADIC". The company
	 * is the note's own when the per-company parameter is on, otherwise 1. It throws when neither
	 * row exists or the row has no MODNOTAFIS, so it never returns null.
	 */
	public static DynamicVO getModeloNotaAdicional(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO controleNumeracaoVO = null;
		FinderWrapper finderControleNumeracao = new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?");
		boolean notaAdicEmp = ((Boolean)MGECoreParameter.getParameter("com.nota.adicional.por.empresa")).booleanValue();
		BigDecimal codEmp = notaAdicEmp ? cabVO.asBigDecimal("CODEMP") : BigDecimal.ONE;
		finderControleNumeracao.setFinderArguments(new Object[] {"ADIC" + StringUtils.stringZero(cabVO.asBigDecimal("CODTIPOPER"), 6),codEmp });
		// Only the first matching row is used when several exist.
		finderControleNumeracao.setMaxResults(1);
		Collection<DynamicVO> c = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
		if (c.isEmpty()) {
			finderControleNumeracao = new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?");
			finderControleNumeracao.setFinderArguments(new Object[] { "NOTADIC", codEmp });
			finderControleNumeracao.setMaxResults(1);
			c = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
			if (c.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05238", new Exception("A top informada no lançamento não está configurada para impressão da nota adicional."));
			}
		}
		controleNumeracaoVO = (DynamicVO) c.iterator().next();
		if (controleNumeracaoVO.asBigDecimal("MODNOTAFIS") == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05239", new Exception("Não tem modelo(MODNOTAFIS) cadastrado para ARQUIVO: 'NOTADIC/ADIC' Empresa: " + codEmp + " na na tabela de numeração(TGFNUM)"));
		}
		return controleNumeracaoVO;
	}

	public void setImprimeCteCancelado(boolean imprimeCteCancelado) {
		this.imprimeCteCancelado = imprimeCteCancelado;
	}

	public void setImprimeCfeCancelado( boolean imprimeCfeCancelado ) {
		this.imprimeCfeCancelado = imprimeCfeCancelado;
	}
	
	public static class ConferenteExpedicao {
		public String usuario;
		public String senha;
	}

	public static interface TipoNumeracao {
		String EMPRESA = "F";
		String EMPRESA_SERIE = "S";
		String MATRIZ = "M";
		String MATRIZ_SERIE = "Z";
		String UNICA = "U";
	}

	/**
	 * CAMINHOSW takes precedence; CAMINHO is used only when it is empty, and the result is
	 * trimmed.
	 */
	private String getCaminhoTxt(DynamicVO modeloNotaVO) throws Exception {
		String result = modeloNotaVO.asString("CAMINHOSW");
		
		if (StringUtils.isEmpty(result)) {
			result = modeloNotaVO.asString("CAMINHO");
		}
		
		return StringUtils.trim(result);
	}

	/**
	 * Runs a text template through TextModel for the model-65 fiscal note. Every SQL statement it
	 * declares runs on the caller's connection, inside the print session. It receives the note
	 * number, the NFC-e query URL, several parameters and the JavaScript helpers loaded from the
	 * SWTextReportUtils resource.
	 */
	private String traduzirModeloTxtDanfeNFCe(InputStream in, final Connection connection, BigDecimal numeroNota) throws Exception {
		TextModel m = TextModel.build(in);
		ExecutionContext executionContext = m.getExecutionContext();

		executionContext.setSqlTypeFactory(new SQLTypeFactory() {
			@Override
			public SQLType build(String sql) {
				// Each SQL of the template gets its own DefaultSQLType bound to the same
				// connection, which the caller closes.
				SQLType xsql = new DefaultSQLType(connection);
				xsql.setSql(sql);
				return xsql;
			}
		});

		executionContext.putVariable("PNUNOTA", numeroNota);
		executionContext.putVariable("PURLCONSNFCE", this.getUrlConsultaNFCe(this.cabVO));
		executionContext.putVariable("PTIPTITGNREST", MGECoreParameter.getParameter("com.tipo.titulo.gnre.st"));
		executionContext.putVariable("TIPIMPNAOFISCAL", MGECoreParameter.getParameterAsInt("com.tipo.impressora.nao.fiscal"));
		String paramNATTITNAONOT = (String)MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota");
		// An empty natureza parameter is passed as a typed text null so the template's SQL can
		// still bind it.
		executionContext.putVariable("PNATTITNAONOT", StringUtils.isEmpty(paramNATTITNAONOT) ? DefaultSQLType.NullParameter.TEXT : paramNATTITNAONOT);
		executionContext.putVariable("swTextReportUtils", new SWTextReportUtils());
		executionContext.evalJavaScript(getTextReportFunctions());

		return m.run();
	}

	/**
	 * Reads the stored QR code text of the note from ArquivoNFe, turns it into the URL form and
	 * encodes it as a 256x256 image; a note without QR text throws CORE_E05240.
	 */
	public static Object getImagemQRCodeDanfeNFCe(BigDecimal numeroNota) throws Exception {
		DynamicVO arquivoNFeVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ArquivoNFe", numeroNota);
		String qrCode = arquivoNFeVO.asString("QRCODE");
		if (StringUtils.isEmpty(qrCode)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05240", new Exception("Nota " + numeroNota + " não possui Url QRCode."));
		}
		qrCode = com.meldaria.util.DanfeUtils.getUrlQrCode(qrCode);
		return QRCodeUtil.encodeTextToImage(qrCode, 256, 256);
	}

	/**
	 * Unlike the NFC-e variant, there is no empty check, so the stored text is encoded as it is.
	 */
	public static Object getImagemQRCodeCFe( BigDecimal numeroNota ) throws Exception {
		DynamicVO arquivoNFeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "ArquivoNFe", numeroNota );
		String qrCode = arquivoNFeVO.asString( "QRCODE" );
		return QRCodeUtil.encodeTextToImage( qrCode, 256, 256 );
	}

	/**
	 * Joins the CF-e QR fields with "|": key, emission date plus time, total, recipient CPF or
	 * CNPJ (left out with its separator when neither exists) and the QR signature. With key "K",
	 * dEmi "d", hEmi "h", vCFe "10.00", CPF "c" and signature "s" the result is "K|dh|10.00|c|s".
	 */
	public static String buildQrcodeCfe( Element xmlCfe, String chaveCfe ) {

		StringBuilder valoresQRCODE = new StringBuilder();
		
		valoresQRCODE.append(chaveCfe).append("|");

		String dhEmi  = xmlCfe.getChild( "infCFe" ).getChild( "ide" ).getChild( "dEmi" ).getText();
		        dhEmi += xmlCfe.getChild( "infCFe" ).getChild( "ide" ).getChild( "hEmi" ).getText();
		valoresQRCODE.append(dhEmi).append("|");

		String valorXml = xmlCfe.getChild( "infCFe" ).getChild( "total" ).getChild( "vCFe" ).getText();
		valoresQRCODE.append(valorXml).append("|");

		Element dest = xmlCfe.getChild( "infCFe" ).getChild( "dest" );
		if( dest.getChild( "CPF" ) != null ) {
			valoresQRCODE.append(dest.getChild( "CPF" ).getText()).append("|");
		} else if( dest.getChild( "CNPJ" ) != null ) {
			valoresQRCODE.append(dest.getChild( "CNPJ" ).getText()).append("|");
		}
		valoresQRCODE.append(xmlCfe.getChild( "infCFe" ).getChild( "ide" ).getChild( "assinaturaQRCODE" ).getText());

		return String.valueOf( valoresQRCODE );
	}

	public static Object getImagemQRCodeCFeCanc( BigDecimal numeroNota ) throws Exception {

		DynamicVO arquivoNFeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "ArquivoNFe", numeroNota );
		Element elementXmlCan = XMLUtils.stringToElement( arquivoNFeVO.asString("XMLCANC" ) );

		// The key passed on is the chCanc attribute without its first three characters.
		String qrCodeCanc = buildQrcodeCfe( elementXmlCan, elementXmlCan.getChild( "infCFe" ).getAttribute("chCanc" ).getValue().substring(3) );

		return QRCodeUtil.encodeTextToImage( qrCodeCanc, 256, 256 );
	}

	/**
	 * Returns null instead of failing when the CT-e has no stored file or no QR text, so the
	 * report simply gets no QRCODE image.
	 */
	public static Object getImagemQRCodeDanfeCTe(BigDecimal numeroNota) throws Exception {
		DynamicVO arquivoNFeVO;
		try {
			arquivoNFeVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ArquivoCTe", numeroNota);
		} catch (FinderException e) {
			return null;
		}
		String qrCode = arquivoNFeVO.asString("QRCODE");
		if (StringUtils.isEmpty(qrCode)) {
			return null;
		}
		qrCode = com.meldaria.util.DanfeUtils.getUrlQrCode(qrCode);
		return QRCodeUtil.encodeTextToImage(qrCode, 256, 256);
	}

	/**
	 * Resolves the state's NFC-e query URL for the note's company. It tries four lookups in order:
	 * URL and string for "URLConsNFCe", then URL and string for "QRCode". The first that succeeds
	 * wins, and an error from the last attempt propagates. A SanNFeSession is started when none
	 * exists and is ended in finally.
	 */
	public static Object getUrlConsultaNFCe(DynamicVO cabVO) throws Exception {
		DynamicVO empresaVO = (DynamicVO)cabVO.asDymamicVO("Empresa");
		EmpresaInfo empresaInfo = new EmpresaInfo(empresaVO.asString("CGC"), empresaVO.asString("Cidade.UnidadeFederativa.UF"), empresaVO.asString("EmpresaFinanceiro.NFE"), OpcaoEnvio.SEFAZ, ComercialUtils.getVersaoNFe(65, empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")), "nfce");
		URL urlWs = null;
		String urlString = null;
		try {
			if (SanNFeSession.getCurrentSession() == null) {
				SanNFeSession.init();
			}
			try {
				urlWs = NFeWebServiceManager.getInstance().getUrlEstado(empresaInfo, "URLConsNFCe");
			} catch (Exception ignoredA) {
				try {
					urlString = NFeWebServiceManager.getInstance().getUrlStringEstado(empresaInfo, "URLConsNFCe");
				} catch (Exception ignoredB) {
					try {
						urlWs = NFeWebServiceManager.getInstance().getUrlEstado(empresaInfo, "QRCode");
					} catch (Exception ignoredC) {
						urlString = NFeWebServiceManager.getInstance().getUrlStringEstado(empresaInfo, "QRCode");
					}
				}
			}
		} finally {
			SanNFeSession.end();
		}
		if (urlWs != null) {
			// Only protocol, host and path are kept, so any port or query string of the configured
			// URL is dropped.
			return urlWs != null ? urlWs.getProtocol() + "://" + urlWs.getHost() + urlWs.getPath() : "";
		}

		return urlString;
	}

	/**
	 * Loads the JavaScript helper functions bundled next to SWTextReportUtils and rejoins the
	 * lines with "\n" for evaluation by the text model.
	 */
	private String getTextReportFunctions() throws Exception {
		InputStream in = SWTextReportUtils.class.getResourceAsStream("SWTextReportUtils.js");
		Scanner s = new Scanner(in);
		StringBuffer result = new StringBuffer();
		while(s.hasNextLine()) {
			result.append(s.nextLine()).append("\n");
		}
		s.close();
		return result.toString();
	}
	
	/**
	 * Registers the printer to use for a note in the current JapeSession, creating the map on
	 * first use; a later call for the same note replaces the earlier printer.
	 */
	public static void addDocumentPrinterOnSession( BigDecimal nuNota, String printerName ) {
		@SuppressWarnings("unchecked")
		Map<BigDecimal, String> printersByDocument = (Map<BigDecimal, String>)JapeSession.getProperty(PRINTER_BY_DOCUMENT_SESSION_KEY);
		if( printersByDocument == null ) {
			printersByDocument = new HashMap<BigDecimal, String>();
			JapeSession.putProperty( PRINTER_BY_DOCUMENT_SESSION_KEY, printersByDocument );
		}
		printersByDocument.put( nuNota, printerName );
	}
	
	/**
	 * Returns null when there is no current session or nothing was registered, so the numbering
	 * control's printer is used instead.
	 */
	private static String getPrinterNameForDocumentOnSession( BigDecimal nuNota ) {
		if( JapeSession.hasCurrentSession() ) {
			@SuppressWarnings("unchecked")
			Map<BigDecimal, String> printersByDocument = (Map<BigDecimal, String>)JapeSession.getProperty(PRINTER_BY_DOCUMENT_SESSION_KEY);
			
			return printersByDocument != null ? printersByDocument.get( nuNota ) : null;
		}
		return null;
	}

	/**
	 * Returns the PDFDANFE blob stored for the note and print type, or null on any failure,
	 * including a missing row.
	 */
	public static byte[] getDANFEFile( BigDecimal numeroNota, String tipoImpressao ) {
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();			
			PersistentLocalEntity arquivoPdf = dwfEntityFacade.findEntityByPrimaryKey( "ArquivoPdf", new Object[] {numeroNota, tipoImpressao} );			
			DynamicVO arquivoPdfVO = (DynamicVO) arquivoPdf.getValueObject();
			return arquivoPdfVO.asBlob("PDFDANFE");
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Writes each map entry as a zip entry named by its key into a new session file; the order of
	 * entries follows the map's iteration. Any failure yields null.
	 */
	public static SessionFile createZipSessionFile(String fileName, Map<String, byte[]> zipContent) {
		try {
			SessionFile sessionFile = SessionFile.createSessionFile(fileName, "application/zip", (byte[])null);
			ZipOutputStream zipOutput = new ZipOutputStream(sessionFile.getOutputStream());
			for(Map.Entry<String, byte[]> content : zipContent.entrySet()) {
				zipOutput.putNextEntry(new ZipEntry(content.getKey()));
				zipOutput.write(content.getValue());
			}
			// Closing the stream writes the zip's central directory; without it the archive would
			// be incomplete.
			zipOutput.close();
			return sessionFile;
		} catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * Applied to each report's XML before filling. For NF-e version 3 or later it adds dEmi and,
	 * when present, dSaiEnt and hSaiEnt derived from the full timestamps. For CF-e it adds a
	 * formatted dhEmi and per-payment labels. For a cancelled CF-e it adds only dhEmi. Any error
	 * is printed and swallowed, so elements added before the error remain.
	 */
	public static class PostProcessorXmlImpl implements Report.PostProcessorXml {

		@Override
		public void process(Document doc) {
			XPath xPath =  XPathFactory.newInstance().newXPath();
			Node versaoNfe = null;
			try {				
				org.w3c.dom.Element docElem = doc.getDocumentElement();
				if(xPath.evaluate("//NFe/infNFe", docElem, XPathConstants.NODE) != null) {
					versaoNfe = ((Node)xPath.evaluate("//NFe/infNFe/@versao", docElem, XPathConstants.NODE));
					String versao = StringUtils.getEmptyAsNull(versaoNfe.getNodeValue());
					// Only the first character of the version is read: "4.00" gives 4 and
					// qualifies.
					if(versao != null && Character.getNumericValue(versao.charAt(0)) >= 3){						
						Node ideElem = ((Node)xPath.evaluate(".//ide", docElem, XPathConstants.NODE));						
						Node dhEmiElem = (Node)xPath.evaluate(".//dhEmi", ideElem, XPathConstants.NODE);
						Timestamp dEmi = com.meldaria.util.DanfeUtils.toTimestamp(dhEmiElem.getTextContent());
						Node dEmiElem = doc.createElement("dEmi");
						dEmiElem.setTextContent(FORMAT_DATE_NFE2.format(dEmi));
						ideElem.appendChild(dEmiElem);						
						
						Node dhSaiEntElem = (Node)xPath.evaluate(".//dhSaiEnt", ideElem, XPathConstants.NODE);
                        if (dhSaiEntElem != null) {
                            Timestamp dSaiEnt = com.meldaria.util.DanfeUtils.toTimestamp(dhSaiEntElem.getTextContent());
                            Node dSaiEntElem = doc.createElement("dSaiEnt");
                            dSaiEntElem.setTextContent(FORMAT_DATE_NFE2.format(dSaiEnt));
                            ideElem.appendChild(dSaiEntElem);                    
                            Node hSaiEntElem = doc.createElement("hSaiEnt");
                            hSaiEntElem.setTextContent(FORMAT_TIME_NFE2.format(dSaiEnt));
                            ideElem.appendChild(hSaiEntElem);                    
                        }
					}
				} else if(xPath.evaluate("//CFe/infCFe", docElem, XPathConstants.NODE) != null) {
					montagemDataHoraParaXmlCfe( doc, xPath, docElem );
					Node elementoPagamento = ((Node)xPath.evaluate(".//pgto", docElem, XPathConstants.NODE));
					NodeList qtdElementosTpPagamento = elementoPagamento.getChildNodes();
					List<Node> elementosMP = new ArrayList<Node>();
					// Collects every child of pgto whose node name contains "MP"; each is one
					// payment entry.
					for( int n=0; n<qtdElementosTpPagamento.getLength(); n++ ) {
						if( qtdElementosTpPagamento.item(n).getNodeName().contains( "MP" ) ) {
							elementosMP.add(qtdElementosTpPagamento.item(n));
						}
					}
					// Loaded once per document and shared by all payment entries below.
					Map<Integer, String> listaTiposPagamento = getTipoPagamentoCfe();
					for (Node elemento : elementosMP) {
						int count = elemento.getChildNodes().getLength();
						String tipoPagamento = "", valorPagamento = "";
						for (int i = 0; i < count;i++) {
							if (elemento.getChildNodes().item(i).getNodeName().contains("cMP")) {
								// The numeric cMP text is looked up in the option labels; a code
								// missing from the map leaves null, and the substring below then
								// fails, ending processing through the catch.
								tipoPagamento = listaTiposPagamento.get(Integer.parseInt(elemento.getChildNodes().item(i).getTextContent()));
							}
							if (elemento.getChildNodes().item(i).getNodeName().contains("vMP")) {
								valorPagamento = elemento.getChildNodes().item(i).getTextContent();
							}
						}
						Node elTpPagamento = doc.createElement("tpPagamento");
						Node elVlrPagamento = doc.createElement("vlPagamento");
						// The first three characters of the option label are dropped before
						// display.
						elTpPagamento.setTextContent(tipoPagamento.substring(3));
						// The value is shown with a comma decimal: "12.50" becomes "R$ 12,50".
						elVlrPagamento.setTextContent("R$ "+valorPagamento.replace(".",","));
						elemento.appendChild(elTpPagamento);
						elemento.appendChild(elVlrPagamento);
					}
				} else if( xPath.evaluate( "//CFeCanc/infCFe", docElem, XPathConstants.NODE ) != null ) {
					montagemDataHoraParaXmlCfe( doc, xPath, docElem );
				}
			} catch( Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads the value and label options of field TPAGNFCE of table TGFTIT from the data
		 * dictionary. Errors are printed and whatever was read so far is returned, possibly an
		 * empty map.
		 */
		public Map<Integer, String> getTipoPagamentoCfe() {
			ResultSet resultSet = null;
			NativeSql sqlTipoPagamentoCfe = null;
			JdbcWrapper jdbc = null;
			Map<Integer, String> tiposPagamento = new HashMap<Integer, String>();
			try {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				sqlTipoPagamentoCfe = new NativeSql(jdbc);
				sqlTipoPagamentoCfe.appendSql("SELECT VALOR, OPCAO FROM TDDOPC WHERE NUCAMPO = (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = 'TGFTIT' AND NOMECAMPO = 'TPAGNFCE')");
				resultSet = sqlTipoPagamentoCfe.executeQuery();
				while(resultSet.next()) {
					tiposPagamento.put(resultSet.getInt("VALOR"),resultSet.getString("OPCAO"));
				}
			} catch( Exception e ) {
				e.printStackTrace();
			} finally {
				JdbcUtils.closeResultSet( resultSet );
				NativeSql.releaseResources( sqlTipoPagamentoCfe );
			}
			return tiposPagamento;
		}

		/**
		 * Concatenates the CF-e dEmi and hEmi, parses them with the yyyyMMddHHmmss pattern and
		 * appends a dhEmi element formatted "dd/MM/yyyy HH:mm:ss" under ide; a malformed date
		 * throws ParseException to the caller.
		 */
		private static void montagemDataHoraParaXmlCfe(Document doc, XPath xPath, org.w3c.dom.Element docElem) throws XPathExpressionException, ParseException {
			Node ide = ((Node)xPath.evaluate(".//ide", docElem, XPathConstants.NODE));
			Node dEmi = (Node)xPath.evaluate(".//ide/dEmi", docElem, XPathConstants.NODE);
			Node hEmi = (Node)xPath.evaluate(".//ide/hEmi", docElem, XPathConstants.NODE);
			SimpleDateFormat sdfXml = new SimpleDateFormat("yyyyMMddHHmmss");
			String dhEmi = dEmi.getTextContent() + hEmi.getTextContent();
			Date dhEmitDate = (Date) sdfXml.parse(dhEmi);
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Node dhEmiEle = doc.createElement("dhEmi");
			dhEmiEle.setTextContent(sdfDate.format(dhEmitDate));
			ide.appendChild(dhEmiEle);
		}
		
	}

	/**
	 * With a single NUNOTA it returns the stored DANFE PDF as a base64 data URL under "PDF". With
	 * a NOTAS array it zips every stored PDF into "pedidos.zip", keeps it in the HTTP session and
	 * returns the key under "SESSION-KEY". Notes without a PDF are skipped, and it throws when
	 * nothing was found.
	 */
	@NotNull
	public static JsonObject getDocumentHelper(ServiceContext ctx, JsonObject  body) {
		if (body == null || !body.has("params")) {
			throw new IllegalArgumentException("Os parâmetros da requisição são inválidos ou ausentes!");
		}
		JsonObject params = body.getAsJsonObject("params");
		JsonElement numeroNota = params.get("NUNOTA");
		JsonElement notas = params.get("NOTAS");
		JsonElement fileName = params.get("FILENAME");
		String prefix = "data:application/pdf;base64,";
		JsonObject response = new JsonObject();
		if (numeroNota != null && !numeroNota.isJsonNull()) {
			// A missing stored PDF and a lookup failure both end here, because getDANFEFile
			// returns null for both.
			byte[] content = ImpressaoNotaHelpper.getDANFEFile( numeroNota.getAsBigDecimal(),  ImpressaoNotaHelpper.TIPO_IMPRESSAO);
			if (content == null) {
				throw new IllegalArgumentException("Nenhum conteúdo encontrado para a nota fornecida!");
			}
			String pdf = prefix + Base64Impl.encode(content);
			response.addProperty("PDF", pdf);
		} else {
			if (notas == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00771", new IllegalArgumentException("NUNOTA não foi informado!"));
			}
			Map<String, byte[]> zipContent = new HashMap<>();
			JsonArray fileArray = JsonUtils.parseJsonArray(fileName);
			for (int i = 0; i < notas.getAsJsonArray().size(); i++) {
				JsonElement nota = notas.getAsJsonArray().get(i);
				byte[] content = ImpressaoNotaHelpper.getDANFEFile( nota.getAsBigDecimal(),  ImpressaoNotaHelpper.TIPO_IMPRESSAO);
				if (content != null) {
					// FILENAME entries pair with NOTAS by index; when one is missing, the note
					// number names the file.
					String filename = JsonUtils.getSafeValueIndexAsString(fileArray, i);
					String outputName = (filename != null ? filename : nota.getAsString()) + ".pdf";
					// Entries with the same output name replace each other in the map, so only the
					// last one reaches the zip.
					zipContent.put(outputName, content);
				}
			}
			if (zipContent.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00771", new IllegalArgumentException("Nenhum arquivo foi gerado!"));
			}
			SessionFile sessionFile = ImpressaoNotaHelpper.createZipSessionFile("pedidos.zip", zipContent);
			// A unique key per request lets several downloads coexist in the same HTTP session.
			String sessionKey = "pedidos-" + UIDGenerator.getNextID();
			ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);
			response.addProperty("SESSION-KEY", sessionKey);
		}
		return response;
	}
	
}
