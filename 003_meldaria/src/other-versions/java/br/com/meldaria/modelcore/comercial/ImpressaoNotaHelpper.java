/*
 * Prints one commercial note at a time as an order or invoice, an additional note or a shipping
 * note, using either a JasperReports (JRXML) report or a plain-text template. A caller first runs
 * inicializaNota to load cabVO and topVO, may run validacoesImpressaoNota (which can clear cabVO
 * and queue a message), and then calls a public print entry point. That entry point runs the
 * checks for its document type and calls imprimirNota. imprimirNota asks getInformacoesImpressao
 * for the list of print jobs, renders each one, sends it to PrintManager or a server-side printer,
 * and records the output as "Anexo" rows, which it also gathers in anexosVO and
 * impressoesSolicitadas. Static helpers build NFC-e QR code images and consultation URLs, and keep
 * a per-session map from note number to a chosen printer.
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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainPrinter;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.MacroIterateEventListener;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.PreparedTextPlain;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.SubMacroIterateEventListener;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor.TextPlainResult;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.impressao.InfoImpressaoTXT;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper.ParamNota;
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
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.DanfeUtils;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.SWTextReportUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.ejb.FinderException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.textreport.core.DefaultSQLType;
import org.textreport.core.ExecutionContext;
import org.textreport.core.SQLType;
import org.textreport.core.SQLTypeFactory;
import org.textreport.core.TextModel;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Classe utilizada para imprimir notas de vários tipos (pedido, nota fiscal, nota adicional e expedição)
 */
public class ImpressaoNotaHelpper {
	private static final Logger log = Logger.getLogger(ImpressaoNotaHelpper.class);

	/**
	 * Chave da sessão onde fica o mapa das impressoras escolhidas por documento.
	 * 
	 * O valor armazenado na chave é um mapa:
	 * 		- NUNOTA -> Nome da Impressora
	 */
	private static final String PRINTER_BY_DOCUMENT_SESSION_KEY = ImpressaoNotaHelpper.class.getName()+":printer.by.document";

	/**
	 * Value written to the TIPO column of every Anexo row this class creates; the finders in
	 * imprimirNota and multiplaImpressao also use it to find and delete earlier prints of the same
	 * note and description.
	 */
	public static final String TIPO_ANEXO_IMPRESSAO = "I";
	public static final String IMPRESSAO_OPCIONAL = "br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional";
	
	/**
	 * Codes for the tipoNota argument; getInformacoesImpressao switches on them to choose where
	 * the print model comes from (numbering control, additional-note numbering or company shipping
	 * preference).
	 */
	public static final int IMPRESSAO_NOTA_EXPEDICAO = 2;
	public static final int IMPRESSAO_NOTA_ADICIONAL = 1;
	public static final int IMPRESSAO_NOTA_FISCAL = 0;

	
	/**
	 * Client event raised by imprimirExpedicao when a password is required but no checker user was
	 * given; the method then returns without printing, and the client context carries the count of
	 * earlier shipping prints.
	 */
	private static final String CONFERENTE_CLIENT_EVENT_ID = "br.com.meldaria.mgecom.expedicao.SolicitarUsuarioConferente";
	/**
	 * Client event raised by imprimirNotaAdicional when the logged user is not a stock manager and
	 * no manager name was supplied; the method returns without printing.
	 */
	private static final String AUTENTICAR_GERENTE_PORTAIS = "br.com.meldaria.mgecom.nota.adicional.SolicitarUsuarioGerente";

	
	/**
	 * Used only by PostProcessorXmlImpl to split the combined date-time of version 3+ NF-e XML
	 * into separate date and time elements.
	 */
	private static final SimpleDateFormat FORMAT_DATE_NFE2 = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat FORMAT_TIME_NFE2 = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Filled by salvarAnexo with one entry for each Anexo row it persists; hasImpressoesPendentes
	 * and getImpressoesSolicitadasElement read it after printing.
	 */
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	/**
	 * Collects the reasons why validacoesImpressaoNota skipped a note; each skip also sets cabVO
	 * to null.
	 */
	private Collection<String> mensagens;
	/**
	 * Note header loaded by inicializaNota. When it is null, imprimirNota returns at once, so a
	 * note rejected by validacoesImpressaoNota prints nothing.
	 */
	private DynamicVO cabVO;
	private DynamicVO topVO;
	/**
	 * Facade used for every entity lookup, entity creation, deletion and JDBC session in the
	 * instance methods.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Set to true by gerarJasperPrintAnexo and never reset. While true, rendered JRXML output is
	 * kept in anexosVO instead of being printed or saved, and imprimirNoServidor returns false.
	 */
	private boolean apenasJasperPrint;
	/**
	 * Read once in the constructor; a parameter change after the instance is built has no effect
	 * on it.
	 */
	private boolean paramImprimirNoServidor;
	/**
	 * Output list for callers of gerarJasperPrintAnexo; salvarAnexo also appends every row it
	 * persists.
	 */
	private Collection<DynamicVO> anexosVO;
	/**
	 * Set through setIgnorarCopias; read only in the fiscal-note branch of
	 * getInformacoesImpressao.
	 */
	private boolean ignorarCopias;

	/**
	 * Report number (NURFE) of the chosen model. getInformacoesImpressao sets it per document
	 * type, and a null value there selects the plain-text template path instead of a JRXML report.
	 */
	private BigDecimal numeroRelatorioFormatado;
	
	/**
	 * Templates directory, passed to every JRXML report as the PDIR_MODELO parameter.
	 */
	private String pastaModelos;
	/**
	 * When true, each printed order (TIPMOV "P") adds a tracking entry in imprimirNota.
	 */
	private boolean paramRegistrarImpressaoPedido;
	
	/**
	 * Reads the model directory and the two boolean system parameters once, so later parameter
	 * changes do not reach an existing instance.
	 */
	public ImpressaoNotaHelpper() throws Exception {
		this.impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();
		this.mensagens = new ArrayList<String>();
		this.apenasJasperPrint = false;
		this.anexosVO = new ArrayList<DynamicVO>();
		pastaModelos = ArquivoModeloUtils.getDiretorioModelos();
		paramImprimirNoServidor = ((Boolean) MGECoreParameter.getParameter("com.imprimir.nota.servidor")).booleanValue();
		paramRegistrarImpressaoPedido = (Boolean) MGECoreParameter.getParameter("com.registrar.impressao.pedido");
	}

	public DynamicVO getCabVO() {
		return this.cabVO;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return this.impressoesSolicitadas;
	}

	/**
	 * Builds the XML element from the requests that salvarAnexo recorded during this instance's
	 * prints.
	 */
	public Element getImpressoesSolicitadasElement() {
		return ImpressaoSolicitada.buildImpressoesElementFromCollection(this.impressoesSolicitadas);
	}

	public Collection<String> getMensagens() {
		return this.mensagens;
	}

	public DynamicVO getTopVO() {
		return this.topVO;
	}

	/**
	 * True once at least one attachment has been persisted; stays false while the print service is
	 * active, because salvarAnexo returns early then.
	 */
	public boolean hasImpressoesPendentes() {
		return !this.impressoesSolicitadas.isEmpty();
	}

	public boolean hasMensagens() {
		return !this.mensagens.isEmpty();
	}

	public void imprimirDuplicata() throws Exception {
		throw new UnsupportedOperationException("A impressão de duplicata ainda não foi implementada.");
	}

	
	/**
	 * @param usuarioConferente
	 * @param senha
	 * @throws Exception
	 */
	
	public void imprimirExpedicao(String usuarioConferente, String senha) throws Exception {
		// Runs in two passes when the password parameter is on: the first call, without a user
		// name, raises a client event and returns; the second call, with name and password,
		// authenticates, prints and logs the checker.
		boolean expPedSenha = ((Boolean) MGECoreParameter.getParameter("com.pede.senha.imprimir.expedicao.pedidos")).booleanValue();
		boolean imprimirExpSemConfirmar = ((Boolean) MGECoreParameter.getParameter("com.imprimir.expedicao.sem.confirmar.nota")).booleanValue(); 
		boolean botaoConfComExped = ((Boolean) MGECoreParameter.getParameter("com.exibe.botao.confirmacao.com.expedicao")).booleanValue();
		// A status other than "L" counts as an unconfirmed note, as the message says; this block
		// applies only when printing before confirmation is not allowed.
		if ( !imprimirExpSemConfirmar && !"L".equals(cabVO.asString("STATUSNOTA")) ) { throw new Exception("Para imprimir expedição, confirme a nota antes de imprimir."); }
		// While this parameter is on, shipping printing always fails, before any tax check or
		// printing.
		if ( botaoConfComExped ) { throw new Exception("Parâmetro 'BOTAOEXPED' habilitado, mas não suportado pelo MeldariaW."+
																								"Desabilite o parâmetro."); }
		// Verificando proteção dos impostos de compra
		validarConferenciaNF();
		DynamicVO usuarioConferenteVO = null;
		// The reprint count is read before the user check, so the client event can report how many
		// shipping prints are already logged for this note.
		if ( expPedSenha ) {
			int notaExpedicaoReimpressa = getQtdeReimpressaoExpedicao();
			if ( usuarioConferente == null || usuarioConferente.trim().length() == 0 ) {
				Element clientCtx = new Element("ctx");
				XMLUtils.addAttributeElement(clientCtx, "reimpressao", notaExpedicaoReimpressa);
				ServiceContext.getCurrent().addClientEvent(CONFERENTE_CLIENT_EVENT_ID, clientCtx);
				return;
			}
			// AUTENTICA O USUÁRIO
			AuthorizationHelper.getUserAuthenticate(usuarioConferente, senha);
			// OBTEM O USUÁRIO PELO NOME
			Collection<DynamicVO> usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "upper(this.NOMEUSU) = ?", new Object[] {usuarioConferente.toUpperCase()}));
			// Takes the first user whose uppercased NOMEUSU matches the uppercased name, so the
			// name is matched without regard to case.
			usuarioConferenteVO = usuarios.iterator().next();
		}
		// Printing happens before logging, so the log entry is written only if imprimirNota
		// finished without an exception.
		imprimirNota(IMPRESSAO_NOTA_EXPEDICAO);
		if ( expPedSenha ) { gravaLogImpressaoExpedicao(usuarioConferenteVO); }
	}

	/**
	 * Applies only to notes whose TIPMOV matches "C" and whose operation type requires tax or CFOP
	 * checking; the header result is checked first, then every item, and the first failure throws.
	 */
	private void validarConferenciaNF() throws Exception {
		boolean exigeConfImposto = false;
		boolean exigeConfCfop = false;
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if ( "C".indexOf(cabVO.asString("TIPMOV")) > -1 ) {
			exigeConfImposto = "S".equals(topVO.asString("CONFIMPOSTO"));
			exigeConfCfop = "S".equals(topVO.asString("CONFCFOP"));
		}
		if ( exigeConfImposto || exigeConfCfop ) {
			// Proteção da conferência de impostos (TGFCCI somente Ok)
			if ( !temConferencia() ) {
				throw new Exception("Esta Nota exige conferência de Impostos pela TOP,\n"+
														"mas eles não foram digitados ou a conferência não está Ok.");
			}
			// Por item
			Collection<DynamicVO> itensNota = cabVO.asCollection("ItemNota");
			// Each item is checked by its SEQUENCIA; the error message names the product code and
			// description of the first item without an OK check.
			for ( DynamicVO itemVO : itensNota ) {
				if ( !temConferencia(itemVO.asBigDecimal("SEQUENCIA")) ) {
					throw new Exception("Esta Nota exige conferência de Impostos pela TOP,\n"+
															"mas para o Item  "+itemVO.asBigDecimal("CODPROD")+ " - "+
																	itemVO.asString("Produto.DESCRPROD")+
															" eles não foram digitados ou a conferência não está Ok.");
				}
			}
		}
	}

	private boolean temConferencia() throws Exception {
		return temConferencia(null); // SEM ITEM
	}
	/**
	 * Reads the CONFERENCIAOK flag from TGFCCI for the note. With no sequence, the
	 * SEQUENCIA_MAIOR_ZERO fragment takes part and the SEQUENCIA_INFORMADA block is dropped; with
	 * a sequence, the reverse happens and :SEQUENCIA is bound.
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
			bufConfImposto.append(" NUNOTA = :NUNOTA"); sqlConfImposto.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			bufConfImposto.append(" ORDER BY 1");
			sqlConfImposto.appendSql(bufConfImposto.toString());
			// The two marker calls must run after appendSql, because they edit the SQL text that
			// appendSql added.
			if ( sequencia == null ) {
				sqlConfImposto.removeSQLComment("SEQUENCIA_MAIOR_ZERO");
				sqlConfImposto.removeSQLBlock("SEQUENCIA_INFORMADA");
			}
			else {
				sqlConfImposto.removeSQLBlock("SEQUENCIA_MAIOR_ZERO");
				sqlConfImposto.removeSQLComment("SEQUENCIA_INFORMADA");
				sqlConfImposto.setNamedParameter("SEQUENCIA", sequencia);
			}
			ResultSet rsetConfImposto = sqlConfImposto.executeQuery();
			// Only the first row decides. With ORDER BY 1, rows holding "N" and "S" sort "N"
			// first, so the result is false; with no row at all, the result also stays false.
			if ( rsetConfImposto.next() ) {
				conferenciaOk = "S".equals(rsetConfImposto.getString("CONFERENCIAOK"));
			}
		}
		finally {
			// Closed in finally so the JDBC session is released even when the query throws.
			JdbcWrapper.closeSession(jdbc);
		}
		return conferenciaOk;
	}

	/**
	 * Counts TGFACT rows for the note whose OCORRENCIAS starts with the text that
	 * gravaLogImpressaoExpedicao writes, which is the number of shipping prints already logged.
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
			buf.append(" NUNOTA = :NUNOTA"); sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);
			if ( rset.next() ) {
				notaExpedicaoReimpressa = rset.getInt("QTDE");
			}
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return notaExpedicaoReimpressa;
	}

	/**
	 * Renders the fiscal note without printing and returns the Anexo objects holding the
	 * JasperPrint.
	 */
	public Collection<DynamicVO> gerarJasperPrintAnexo() throws Exception {
        return gerarJasperPrintAnexo(IMPRESSAO_NOTA_FISCAL);
	}

  public Collection<DynamicVO> gerarJasperPrintAnexo(int tipoDoc) throws Exception {
      apenasJasperPrint = true;
      // A previously stored render is reused only when the print service is not active; otherwise
      // old rows are deleted and everything is rendered again.
      imprimirNota(tipoDoc, !PrintManager.getInstance().isPrintServiceActive());
      return anexosVO;
  }

	public void imprimirNota() throws Exception {
		imprimirNota(IMPRESSAO_NOTA_FISCAL);
	}

	/**
	 * Normal printing never reuses stored output: earlier attachments with the same description
	 * are deleted and rebuilt.
	 */
	private void imprimirNota(int tipoNota) throws Exception {
		imprimirNota(tipoNota, false);
	}

	/**
	 * Incializa a impressão de uma nota
	 * @param tipoNota Um dos valores: IMPRESSAO_NOTA_EXPEDICAO, IMPRESSAO_NOTA_ADICIONAL, IMPRESSAO_NOTA_FISCAL
	 * @throws Exception
	 */
	private void imprimirNota(final int tipoNota, boolean reutilizaImpressaoAnterior) throws Exception {
		// A null header, left by a failed validacoesImpressaoNota or by no inicializaNota call,
		// makes every print entry point do nothing.
		if ( cabVO == null ) { return; }
		// Montando as informações sobre o tipo de nota e o modelo a ser utilizado na impressão.
		final Collection<InfoImpressao> informacoesImpressao = getInformacoesImpressao(tipoNota);
		// Acessando o banco de dados (JDBC).
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// Note number and document model code are read once; the loop below uses them for
			// every print job.
			final BigDecimal numeroNota = cabVO.asBigDecimal("NUNOTA");
			final int codModDoc = topVO.asInt("CODMODDOC");
			for ( InfoImpressao infoImpressao : informacoesImpressao ) {
				byte[] conteudo = null;
				boolean imprimiu = false;
				// Identifies an earlier print of this job: same note (CODATA), attachment type "I"
				// and the same description, which is the report number or the template file name.
				final FinderWrapper f = new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?", new Object[] {numeroNota, TIPO_ANEXO_IMPRESSAO, infoImpressao.getDescricao()});
				if ( reutilizaImpressaoAnterior ) {
					Collection c = dwfEntityFacade.findByDynamicFinderAsVO(f);
					if ( !c.isEmpty() ) {
						try {
							DynamicVO anexoVO = (DynamicVO) c.iterator().next();
							byte[] jasperPrintAsByteArray = anexoVO.asBlob("CONTEUDO");
							// The stored CONTEUDO is expected to hold a serialized JasperPrint. If
							// reading it fails, the catch below deletes the stored row and the job
							// is rendered fresh.
							JasperPrint jp = (JasperPrint) new ObjectInputStream(new ByteArrayInputStream(jasperPrintAsByteArray)).readObject();
							anexoVO.setAceptTransientProperties(true);
							anexoVO.setProperty("JASPERPRINT", jp);
							// The reused attachment gets the JasperPrint as a transient property,
							// and the continue skips rendering, printing and saving for this job.
							anexosVO.add(anexoVO);
							continue; // para o próximo infoImpressao
						}
						catch ( Exception e ) {
							dwfEntityFacade.removeByCriteria(f);
						}
					}
				}
				else { // Remove a impressão anterior
					dwfEntityFacade.removeByCriteria(f);
				}
				boolean possuiOutroModelo = false;
				if ( infoImpressao instanceof InfoImpressaoJRXML ) {
					final InfoImpressaoJRXML jrxmlInfo = (InfoImpressaoJRXML) infoImpressao;
					final Report modeloImpressao = ReportManager.getInstance().getReport(jrxmlInfo.getRelatorio(), dwfEntityFacade);
					// Registers the XML post-processor that adds separate date and time fields for
					// version 3+ NF-e documents before the report is filled.
					modeloImpressao.setPostProcessorXml(new PostProcessorXmlImpl());
					ImpressaoUtils.validarParametroImpressaoNota(modeloImpressao);
					JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(jrxmlInfo.getReportParams(), jdbcWrapper.getConnection());
					// The copy count is stored on the JasperPrint before grouping, and
					// agrupaCopiasPorPagina overwrites it with 1 when it repeats the pages itself.
					jasperPrint.setProperty("br.com.meldaria.comercial.nfe.numeroCopias", String.valueOf(infoImpressao.getNumeroCopias()));
					jasperPrint.setName(jrxmlInfo.getJobName());
					agrupaCopiasPorPagina(jasperPrint, infoImpressao);
					// Serialized after page grouping, so a stored or reused attachment already
					// holds the repeated pages.
					conteudo = ObjectSerializer.getByteArray(jasperPrint);
					// In render-only mode an unsaved Anexo object is built with the JasperPrint
					// attached; CODUSU falls back to zero when no user is authenticated.
					if ( apenasJasperPrint ) { // Não salva o conteúdo do Anexo.
						final DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
			    	vo.setAceptTransientProperties(true);
			    	BigDecimal codUsu = BigDecimal.ZERO;
  					if ( AuthenticationInfo.getCurrentOrNull() != null ) {
  						codUsu = AuthenticationInfo.getCurrent().getUserID();
  					}
						vo.setProperty("TIPO", TIPO_ANEXO_IMPRESSAO);
						vo.setProperty("CODATA", numeroNota);
			    	vo.setProperty("DESCRICAO", infoImpressao.getDescricao());
			    	vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			    	vo.setProperty("ARQUIVO", infoImpressao.getImpressora());
			    	vo.setProperty("CODUSU",  codUsu);
			    	vo.setProperty("CONTEUDO", conteudo);
			    	vo.setProperty("JASPERPRINT", jasperPrint);
		    		anexosVO.add(vo);
					}
					else {
						String localprintername = infoImpressao.getImpressora();
						byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
						PrintManager printManager = PrintManager.getInstance();
						BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
						String userName = AuthenticationInfo.getCurrent().getName();
						String jobDescription = infoImpressao.getJobName();
						// A zero or negative copy count is raised to 1 before the print request is
						// built.
						int copies = (infoImpressao.getNumeroCopias() <= 0) ? 1 : infoImpressao.getNumeroCopias();
						// A quantidade de volumes informada na sessão substitui o número de cópias.
						if (JapeSession.getPropertyAsBigDecimal("qtd.vol.impressao.danfe") != null) {
							// The session's volume count replaces the copy count; a value of 2.7
							// is cut to 2 by intValue.
							copies = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("qtd.vol.impressao.danfe")).intValue();
						}
						BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
						PrintInfo printInfo =
								new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.NOTA, localprintername,
										jobDescription, copies, userId, userName, codEmp, numeroNota.toString());

						// PrintManager is tried first; the server-side ReportPrinter is used only
						// when that failed and server printing is enabled, and any exception from
						// it counts as not printed.
						imprimiu = printManager.print(printInfo);
						if (!imprimiu && imprimirNoServidor()) {
							try {
								final ReportPrinter printer = new ReportPrinter(
										jasperPrint);
								imprimiu = printer.printPages(localprintername);
							} catch (Exception e) {
								imprimiu = false;
							}
						}
					}
				}
				else if ( infoImpressao instanceof InfoImpressaoTXT ) {
					// Plain-text templates are located through ArquivoModeloUtils; a lookup
					// failure is rethrown with a pointer to the printing documentation.
					final String nomeArquivo = ((InfoImpressaoTXT) infoImpressao).getNomeArquivo();
					InputStream in = null;
					try {
						File arqMod = null;
						try {
							arqMod = ArquivoModeloUtils.getFile(nomeArquivo);
						}
						catch ( Exception e ) {
							throw new Exception(e.getMessage()+"\nVerifique a documentação sobre impressão de notas/pedidos.");
						}
						in = new FileInputStream(arqMod);
						PreparedTextPlain preparedTextPlain = null;
						TextPlainResult txtResult = null;
						AmbienteImpressaoNotaHelper ambImp = null;
						// An NFC-e fiscal print uses the TextModel engine with the open JDBC
						// connection; every other text print goes through TextPlainProcessor and
						// its sub-processors.
						if ( (codModDoc == 65) && (tipoNota == IMPRESSAO_NOTA_FISCAL) ) { //TextReport NFC-e
							txtResult = new TextPlainResult();
							String document = traduzirModeloTxtDanfeNFCe(in, jdbcWrapper.getConnection(), numeroNota);
							txtResult.setDocument(document);
						}
						else {
							//Variaveis utilizadas na rotina de impressão utilizando TextPlainProcessor
							TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
							//Efetuando pré processamento do modelo para análise das principais tags.
							preparedTextPlain = txtProcessor.getPreparedTextPlain();
							//Preparando o ambiente de impressão para o documento através dos sudprocessadores declarados pelas tags encontradas no pré processamento.
							ambImp = AmbienteImpressaoNotaHelper.build(numeroNota, preparedTextPlain);
							EnvironmentProcessor enviroment = ambImp.getEnvironment();
							Collection<MacroIterateEventListener> macroEventListeners = ambImp.getMacroEventLisneters();
							txtProcessor.addAllMacroIterateEventListener(macroEventListeners);
							Collection<SubMacroIterateEventListener> subMacroEventListeners = ambImp.getSubMacroEventLisneters();
							txtProcessor.addAllSubMacroIterateEventListener(subMacroEventListeners);
							// The copy count declared in the template replaces whatever
							// getInformacoesImpressao set; this must happen before the
							// configurator and the run.
							infoImpressao.setNumeroCopias(preparedTextPlain.getCopias()); // Setta o número de copias utilizado na nota.
							PrintConfigurator.configure(enviroment, infoImpressao.getTipoImpressora());
							txtResult = txtProcessor.run(enviroment);
						}
						// What gets stored is the serialized document String, while the printed
						// bytes below are the same text encoded as ISO-8859-1.
						conteudo = ObjectSerializer.getByteArray(txtResult.getDocument());
						
						String localprintername = infoImpressao.getImpressora();
						PrintManager printManager = PrintManager.getInstance();
						BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
						String userName = AuthenticationInfo.getCurrent().getName();
						byte[] conteudoExportado = txtResult.getDocument().getBytes("ISO-8859-1");
						String jobDescription = infoImpressao.getJobName();
						int copies = infoImpressao.getNumeroCopias();
						BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
 						// For text, server printing comes first when enabled, and PrintManager is
 						// used only if that did not print; exceptions from the server printer
 						// count as not printed.
 						if (!imprimiu && imprimirNoServidor()) {
 					  	try {
								TextPlainPrinter printer = new TextPlainPrinter(txtResult.getDocument());
								imprimiu = printer.print(infoImpressao.getImpressora());
							} catch (Exception e) {
 					  		imprimiu = false;
							}
						}
 						
 						if (!imprimiu) {
 							PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.TEXT, DocType.NOTA, localprintername,
 																								jobDescription, copies, userId, userName, codEmp, numeroNota.toString());
	 						imprimiu = printManager.print(printInfo);
 						}
 						
						// A template that names another model starts a chain: the main output is
						// stored only when its environment returned items, and multiplaImpressao
						// then prints the linked models. The flag keeps the general save below
						// from storing the main output again.
						if ( preparedTextPlain != null && preparedTextPlain.getOutroModelo() != null ) {
							possuiOutroModelo = true;
							if ( ambImp.getRetornouItens() ) {
								salvarAnexo(numeroNota, infoImpressao.getDescricao(), infoImpressao.getImpressora(), conteudo, imprimiu);
						  }
							multiplaImpressao(preparedTextPlain, numeroNota, tipoNota, infoImpressao);
						}
					}
					finally {
						if ( in != null ) { in.close(); }
					}
				}
				else {
					// getInformacoesImpressao only builds JRXML or TXT entries, so any other type
					// stops the whole loop.
					throw new IllegalStateException("Tipo de impressão desconhecido.");
				}
				// Render-only runs skip saving and order tracking; their results are already in
				// anexosVO.
				if ( apenasJasperPrint ) {
					continue; // próxima iteração
				}
				if ( !possuiOutroModelo ) {
					salvarAnexo(numeroNota, infoImpressao.getDescricao(), infoImpressao.getImpressora(), conteudo, imprimiu);
				}
				// Adds one "IMPRESSÃO DE PEDIDO" tracking entry per print job for orders when the
				// registration parameter is on.
				if ( paramRegistrarImpressaoPedido && "P".equals(cabVO.asString("TIPMOV")) ) {
					ComercialUtils.addAcompanhamentoNota(cabVO.asBigDecimal("NUNOTA"), "IMPRESSÃO DE PEDIDO");
				}
			} // Fim do loop por todos os tipos de relatórios.
		}
		finally {
			// Releases the JDBC session opened for report filling and TextModel queries, even when
			// a job fails.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	/**
		 * Quando há mais de uma cópia, o jasperPrint imprime todas as páginas de uma cópia antes das da próxima.
		 * Se o parâmetro de agrupamento de cópias por página estiver ativo, as páginas são reorganizadas para que
		 * todas as cópias da primeira página venham primeiro, depois as cópias da segunda página e assim por diante.
		 * 
		 * @param jasperPrint O documento gerado pelo relatório.
		 * @param infoImpressao Informações de impressão obtidas nos métodos anteriores
		 */
		private void agrupaCopiasPorPagina(JasperPrint jasperPrint, InfoImpressao infoImpressao) throws Exception {
			// Example: pages [A, B] with 3 copies become [A, A, A, B, B, B]. The map keeps the
			// original pages because the list is cleared before it is refilled.
			if (infoImpressao.getNumeroCopias() > 1 && MGECoreParameter.getParameterAsBoolean("agrupa.copias.impressao.nota.por.pagina")) {
				List paginas = jasperPrint.getPages();
				Map<Integer, Object> paginasPorIndex = new HashMap<Integer, Object>( );
				int numeroPaginas = paginas.size( );
				for( int i = 0; i < numeroPaginas; i++ ) {
					paginasPorIndex.put( i, paginas.get( i ) );
				}
				paginas.clear( );
				for( int i = 0; i < numeroPaginas; i++ ) {
					for( int j = 0; j < infoImpressao.getNumeroCopias(); j++ ) {
						paginas.add(paginasPorIndex.get(i));
					}
				}
	
				//Agora que a lista de páginas do jasperPrint está correta, passamos o numero de copias para o processo de impressão = 1.
				infoImpressao.setNumeroCopias(1);
				// The copy count drops to 1 after the pages are repeated, so the printer does not
				// multiply the copies a second time.
				jasperPrint.setProperty("br.com.meldaria.comercial.nfe.numeroCopias", String.valueOf(infoImpressao.getNumeroCopias()));
			}
		}

    /**
     * Server printing is allowed only when the system parameter is on and the instance is not in
     * render-only mode.
     */
    private boolean imprimirNoServidor() {
      if (!apenasJasperPrint && paramImprimirNoServidor) {
        return true;
      }
      return false;
    }

  /**
   * Does nothing while the print service is active, so then no Anexo row is created and
   * impressoesSolicitadas stays unchanged.
   */
  private void salvarAnexo(BigDecimal numeroNota, String descricao, String impressora, byte[] conteudo, boolean imprimiuServidor) throws Exception {
    if (PrintManager.getInstance().isPrintServiceActive()) {
      return;
    }

    final DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
    anexoVO.setProperty("TIPO", TIPO_ANEXO_IMPRESSAO);
    anexoVO.setProperty("CODATA", numeroNota);
    anexoVO.setProperty("DESCRICAO", descricao);
    anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
    anexoVO.setProperty("CONTEUDO", conteudo);
    anexoVO.setProperty("ARQUIVO", impressora);
    anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
    // The persisted entity's value object, not the prepared one, goes into anexosVO, so it carries
    // what the persistence layer filled in.
    PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("Anexo", (EntityVO) anexoVO);
    anexosVO.add((DynamicVO) anexoEntity.getValueObject());
    // The note number is passed for both of the first two arguments of the request.
    impressoesSolicitadas.add(new ImpressaoSolicitada(numeroNota, numeroNota, descricao, impressora, TIPO_ANEXO_IMPRESSAO));
  }

  /**
   * Follows the chain of linked templates: each processed template may name the next model and
   * printer, and the loop ends when a template names none.
   */
  private void multiplaImpressao(PreparedTextPlain preparedTextPlain, BigDecimal numNota, int tipoNota, InfoImpressao infoImpressao) throws Exception {
		String modelo = preparedTextPlain.getOutroModelo();
		String localprintername = preparedTextPlain.getOutraImpressora();
		PreparedTextPlain textPlain = null;
		while ( modelo != null ) {
			InputStream in = null;
			byte[] conteudo = null;
			String descricao = "modeloNotaTXT"+ArquivoModeloUtils.getFileName(modelo);
			final FinderWrapper f = new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?", new Object[] {numNota, TIPO_ANEXO_IMPRESSAO, descricao});
			// Earlier attachments of this linked model are deleted before rendering, so a repeated
			// print replaces them.
			dwfEntityFacade.removeByCriteria(f);
			try {
				File arqMod = null;
				try {
				 arqMod = ArquivoModeloUtils.getFile(modelo);
				}
				catch ( Exception e ) {
					throw new Exception(e.getMessage()+"\nVerifique a documentação sobre impressão de notas/pedidos.");
				}
				in = new FileInputStream(arqMod);
			  TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
				textPlain = txtProcessor.getPreparedTextPlain();
				AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(numNota, textPlain);
				EnvironmentProcessor enviroment = ambImp.getEnvironment();
			  Collection<MacroIterateEventListener> macroEventListeners = ambImp.getMacroEventLisneters();
			  txtProcessor.addAllMacroIterateEventListener(macroEventListeners);
			  Collection<SubMacroIterateEventListener> subMacroEventListeners = ambImp.getSubMacroEventLisneters();
			  txtProcessor.addAllSubMacroIterateEventListener(subMacroEventListeners);
				TextPlainResult txtResult = txtProcessor.run(enviroment);
				// A linked template whose environment returned no items is not printed or saved.
				if ( ambImp.getRetornouItens() ) {
					boolean imprimiu = false;
					PrintManager printManager = PrintManager.getInstance();
					BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
					String userName = AuthenticationInfo.getCurrent().getName();
					byte[] conteudoExportado = txtResult.getDocument().getBytes("ISO-8859-1");
					String jobDescription = infoImpressao.getJobName();
					int copies = infoImpressao.getNumeroCopias();
					BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");

					BigDecimal numeroNota = cabVO.asBigDecimal("NUNOTA");
					PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.TEXT, DocType.NOTA, localprintername,
																							jobDescription, copies, userId, userName, codEmp, numeroNota.toString());
					imprimiu = printManager.print(printInfo);
					// Linked output is stored as an attachment only when PrintManager fails to
					// print it.
					if ( !imprimiu ) {
						conteudo = ObjectSerializer.getByteArray(txtResult.getDocument());
						salvarAnexo(numNota, descricao, localprintername, conteudo, false);
					}
			  }
			}
			finally {
				if ( in != null ) { in.close(); }
				// The next model and printer are read in finally from the template just processed,
				// so the loop moves forward even when printing this one fails.
				modelo = textPlain.getOutroModelo();
				localprintername = textPlain.getOutraImpressora();
			}
		}
	}

    /**
     * The new sequence is the current count of logged shipping prints plus one; for example, two
     * earlier entries give 3. DHOCOR stores only the date and HRACT the time.
     */
    private void gravaLogImpressaoExpedicao(DynamicVO usuarioConferenteVO) throws Exception {
    	if ( usuarioConferenteVO == null ) { return; }
    	int sequencia = getQtdeReimpressaoExpedicao() + 1;
    	long now = System.currentTimeMillis();
    	DynamicVO acompNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("AcompanhamentoNota");
    	acompNotaVO.setProperty("SEQUENCIA", new BigDecimal(sequencia));
    	acompNotaVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
    	acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));
    	acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));
    	acompNotaVO.setProperty("CODUSU", usuarioConferenteVO.asBigDecimal("CODUSU"));
    	acompNotaVO.setProperty("OCORRENCIAS", "IMPRESSÃO DE EXPEDIÇÃO");
    	EntityFacadeFactory.getDWFFacade().createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);
    }
	
	/**
	 * Manual additional-note print without manager credentials; when the logged user is not a
	 * stock manager it fails instead of asking the client.
	 */
	public void imprimirNotaAdicional() throws Exception {
		imprimirNotaAdicional(false, null, null, false);
	}
	
	/**
	 * Impressão da nota adicional
	 * @param somenteAutomatica Verdadeiro se somente nota adicional automatica deve ser gerada
	 * 
	 * @throws Exception
	 */
	public void imprimirNotaAdicional(boolean somenteAutomatica) throws Exception {
		imprimirNotaAdicional(somenteAutomatica, null, null, false);
	}
	
	
	/**
	 * Impressão da nota adicional
	 * @param somenteAutomatica Verdadeiro se somente nota adicional automatica deve ser gerada
	 * @param usuario nome do usuario gerente
	 * @param senha senha do usuario gerente
	 * @param canCallClientEvent true para chama o clientEvent pedindo o usuario e senha do gerente, false para nao chamar
	 * 
	 * @throws Exception
	 */
	public void imprimirNotaAdicional(boolean somenteAutomatica, String usuario, String senha, boolean canCallClientEvent) throws Exception {
		// Reads the operation type from the header again instead of using the topVO field.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// Automatic mode prints only when the operation type enables additional notes and the
		// numbering record is marked AUTOMATICO "S"; otherwise it returns quietly.
		if ( somenteAutomatica ) {
			if ( !"S".equals(topVO.asString("IMPNOTAADICIONAL")) ) {
				return;
			}
			else {
				DynamicVO controleNumeracaoVO = getModeloNotaAdicional(cabVO);
				if ( controleNumeracaoVO == null || !"S".equals(StringUtils.getNullAsEmpty(controleNumeracaoVO.asString("AUTOMATICO"))) ) {
					return;
				}
			}
		}
		else {
			// While the note is being confirmed (session flag), the confirmation and manager
			// checks are skipped.
			if ( !JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false) ) {
				if ( "N".equals(topVO.asString("IMPNAOCONF")) && !"L".equals(cabVO.asString("STATUSNOTA")) ) {
					throw new IllegalArgumentException("Para imprimir nota Adicional, confirme a nota antes de imprimir.");
				}
				else { // É preciso validar se o usuário é gerente estoque(Portais) para poder gerar a nota adicional
					// Either the logged user or a user authenticated with the supplied name and
					// password must be a stock manager.
					final BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
					boolean ehGerente = true;
					if ( !ComercialUtils.isGerenteEstoque(codUsuLogado) ) // Usuario logado não é gerente 
					{
					
						if (canCallClientEvent) 
						{
							// Sem usuário informado, chama o evento no cliente para solicitar o usuário e senha de um gerente
							if (usuario == null) {
								Element clientCtx = new Element("ctx");
								XMLUtils.addAttributeElement(clientCtx, "reimpressao", -1);
								ServiceContext.getCurrent().addClientEvent(AUTENTICAR_GERENTE_PORTAIS, clientCtx);
								return;
							}

							final BigDecimal codUsuAutenticado = AuthorizationHelper.getUserAuthenticate(usuario, senha).getCODUSU();
							if (!ComercialUtils.isGerenteEstoque(codUsuAutenticado)) // Usuario autenticado não é gerente
							{
								ehGerente = false;
							}
						} 
						else 
						{
							ehGerente = false;
						}
					}
						
					if ( !ehGerente )
					{
						throw new IllegalArgumentException("Para imprimir nota Adicional, usuário deve ser gerente dos portais!");
					}
					
				}
			}
		}
		// Every path that passes its checks prints with the additional-note model source.
		imprimirNota(IMPRESSAO_NOTA_ADICIONAL);
	}

	/**
	 * Reloads the header and operation type only when none is loaded or the loaded NUNOTA differs
	 * as an int, so repeated calls for the same note reuse the cached objects.
	 */
	public void inicializaNota(BigDecimal nuNota) throws Exception {
		if ( cabVO == null || cabVO.asInt("NUNOTA") != nuNota.intValue() ) {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			topVO = cabVO.asDymamicVO("TipoOperacao");
		}
	}

	/**
	 * Throws for unconfirmed notes or operation types that forbid printing. For NF-e and CT-e, a
	 * failed document check instead adds a message and clears cabVO, so the print that follows
	 * does nothing.
	 */
	public void validacoesImpressaoNota() throws Exception {
		if ( !"L".equals(cabVO.asString("STATUSNOTA")) ) {
			throw new IllegalArgumentException("Confirme a nota antes de imprimir.");
		}
		if ( "P".equals(topVO.asString("EMITENOTA")) ) {
			throw new IllegalArgumentException("TOP proíbe impressão de Nota/Pedido.");
		}
		if ( ComercialUtils.ehNFE(cabVO) ) {
			if ( !"L".equals(cabVO.asString("STATUSNOTA")) ) {
				mensagens.add("Nota não confirmada. Ignorada na impressão");
				cabVO = null;
				return;
			}
			// A missing NF-e status is allowed only for TPEMISNFE 2 or 9.
			if ( StringUtils.isEmpty(cabVO.asString("STATUSNFE")) && cabVO.asInt("TPEMISNFE") != 2 && cabVO.asInt("TPEMISNFE") != 9 ) {
				mensagens.add("Nota sem status nfe. Ignorada na impressão");
				cabVO = null;
				return;
			}
			if ( "D".equals(cabVO.asString("STATUSNFE")) ) {
				mensagens.add("Nota DENEGADA não pode ser impressa. Ignorada na impressão");
				cabVO = null;
				return;
			}
			if ( StringUtils.isEmpty(cabVO.asString("CHAVENFE")) ) {
				mensagens.add("Nota não possui a Chave da NFE. Ignorada na impressão");
				cabVO = null;
				return;
			}
			// The protocol number is required unless TPEMISNFE is 4, 2 or 9, or the note is model
			// 65 with STATUSNFE "E" or "I".
			if ( cabVO.asInt("TPEMISNFE") != 4 && cabVO.asInt("TPEMISNFE") != 2 && cabVO.asInt("TPEMISNFE") != 9
					&& !(topVO.asInt("CODMODDOC") == 65 && ("E".equals(cabVO.asString("STATUSNFE")) || "I".equals(cabVO.asString("STATUSNFE")))) ) {
				if ( StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null || "".equals(cabVO.asString("NUMPROTOC")) ) {
					mensagens.add("Nota não possui o número do protocolo do processamento do lote da NFE. Ignorada na impressão");
					cabVO = null;
					return;
				}
			}
			// With TPEMISNFE 4, the DPEC registration number must be filled.
			if ( cabVO.asInt("TPEMISNFE") == 4 ) {
				if ( StringUtils.isEmpty(cabVO.asString("NUMREGDPEC")) ) {
					mensagens.add("Nota não possui o número do registro da DPEC.");
					cabVO = null;
					return;
				}
			}
		}
		else if ( ComercialUtils.ehCTE(cabVO) ) {
			// CT-e checks follow the same pattern; TPEMISCTE 5 is exempt from the status, key and
			// protocol checks, and 4 only from the protocol check.
			if ( !"L".equals(cabVO.asString("STATUSNOTA")) ) {
				mensagens.add("CT-e não confirmado. Ignorada na impressão");
				cabVO = null;
				return;
			}
			if ( StringUtils.isEmpty(cabVO.asString("STATUSCTE")) && cabVO.asInt("TPEMISCTE") != 5) {
				mensagens.add("Nota sem status CT-e. Ignorada na impressão");
				cabVO = null;
				return;
			}
			if ( "D".equals(cabVO.asString("STATUSCTE")) ) {
				mensagens.add("CT-e DENEGADO não pode ser impresso. Ignorada na impressão");
				cabVO = null;
				return;
			}
			if ( StringUtils.isEmpty(cabVO.asString("CHAVECTE")) && cabVO.asInt("TPEMISCTE") != 5) {
				mensagens.add("CT-e sem Chave da CT-e. Ignorada na impressão");
				cabVO = null;
				return;
			}
			if ( cabVO.asInt("TPEMISCTE") != 4 && cabVO.asInt("TPEMISCTE") != 5 && StringUtils.isEmpty(cabVO.asString("NUMPROTOCCTE")) ) {
				mensagens.add("CT-e sem número do protocolo do processamento do lote da CTE. Ignorada na impressão");
				cabVO = null;
				return;
			}
		}
	}

	/**
	 * Obtem as informações sobre a impressão de acordo com o tipo de nota.
	 * @param tipoNota Um dos seguintes valores: IMPRESSAO_NOTA_EXPEDICAO, IMPRESSAO_NOTA_ADICIONAL, IMPRESSAO_NOTA_FISCAL.
	 * @return Informações de impressão para o tipo de nota.
	 * @throws Exception
	 */
	private Collection<InfoImpressao> getInformacoesImpressao(int tipoNota) throws Exception {
		// Builds the job list for one document type: one JRXML entry when a report number is
		// found, otherwise one TXT entry per copy.
		final Collection<InfoImpressao> informacoesImpressao = new ArrayList<InfoImpressao>();
		// Default printer type, replaced by the model's or the company's value in most branches.
		String tipoImpressora = "1";
		String impressora = null;
		String caminhoTxt = null;
		final Map<String ,Object> reportParams = new HashMap<String ,Object>();
		int qtdeCopiasImpressao = 1;
		int codigoModelo = 0;
		BigDecimal nuRfeDadosAdicionais = null;
		DynamicVO modeloNotaVO = null;
		// Default job name from TIPMOV and the note number; the branches below may prefix or
		// replace it.
		String jobName = getJOBName();
		switch ( tipoNota ) {
			case IMPRESSAO_NOTA_FISCAL: {
				DynamicVO controleNumeracaoVO = buscaControleNumeracao();
				// Printer priority: the printer stored in the session for this note, then IMPNOTA
				// from the numbering control, then "SEM IMPRESSORA"; the chosen name is
				// uppercased.
				impressora = getPrinterNameForDocumentOnSession(cabVO.asBigDecimal("NUNOTA"));
				if (impressora == null) {
					impressora = StringUtils.getEmptyAsNull(controleNumeracaoVO.asString("IMPNOTA"));
				}
				impressora = (impressora != null ? impressora.toUpperCase() : "SEM IMPRESSORA");
				// Cleared here so a report number left by an earlier call cannot switch this
				// fiscal print to the JRXML path.
				numeroRelatorioFormatado = null;
				if ( ComercialUtils.ehNFE(cabVO) ) {
					if ( topVO.asInt("CODMODDOC") != 65 ) { //DANFE NFe
						// NF-e documents other than model 65 return straight away with the DANFE
						// entry from buildInfoImpressaoNFe, skipping the steps after the switch.
						return buildInfoImpressaoNFe(tipoImpressora, impressora);
					}
					else { //DANFE NFCe (65)
						final DynamicVO empresaVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
						// TPEMISNFE 9 uses the company's complete NFC-e model, every other NFC-e
						// uses the simplified one, and a code of zero or less throws.
						if ( cabVO.asInt("TPEMISNFE") == 9 ) {
							codigoModelo = empresaVO.asInt("CODMODNFCECOMPL");
							if ( codigoModelo <= 0 ) {
								throw new Exception("Para imprimir uma NFC-e em Contingência Off-Line é necessário configurar"+
																		" o modelo DANFE NFC-e Completo nas configurações da empresa.");
							}
						}
						else {
							codigoModelo = empresaVO.asInt("CODMODNFCESIMPL");
							if ( codigoModelo <= 0 ) {
								throw new Exception("Para imprimir uma NFC-e é necessário configurar"+
																		" o modelo DANFE NFC-e Simplificado nas configurações da empresa.");
							}
						}
						try {
							modeloNotaVO =
								(DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal",
																											new Object[] {BigDecimal.valueOf(codigoModelo)});
						} catch (FinderException e) {
							throw new IllegalStateException("Não foi possível encontrar o Modelo de Nota código " +
																							codigoModelo + " na tabela de Modelos!");
						}
						qtdeCopiasImpressao = 1;
						caminhoTxt = getCaminhoTxt(modeloNotaVO);
						tipoImpressora = modeloNotaVO.asString("TIPOIMPRESSORA");
						numeroRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");
						// Named after the access key when it exists, otherwise after NUNOTA.
						jobName = "DANFE_NFCE_"+(cabVO.asString("CHAVENFE") != null ? cabVO.asString("CHAVENFE") : cabVO.asBigDecimal("NUNOTA"));
						// The QR code image, the state consultation URL, the logo path and the
						// parameter value are passed to the NFC-e report.
						reportParams.put("QRCODE", getImagemQRCodeDanfeNFCe(cabVO.asBigDecimal("NUNOTA")));
						//NFC-e
						reportParams.put("URLCONSNFCE", getUrlConsultaNFCe(cabVO));	//URL de consulta da SEFAZ do estado
						reportParams.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(cabVO));
						reportParams.put("NATTITNAONOT", StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota")));
					}
				}
				else {
					// Service notes use the RPS model for RPS batches; otherwise they need
					// STATUSNFSE "A" and the NFS-e model from the operation type.
					if ( ComercialUtils.ehNFSE(cabVO) ) {
						if (ComercialUtils.ehLoteRPS(cabVO)) {
							codigoModelo = topVO.asInt("CODMODRPS");
							if ( codigoModelo <= 0 ) {
								throw new IllegalStateException("Para imprimir uma nota na modalidade RPS é necessário configurar"+
																								" o modelo de impressão na TOP "+topVO.asInt("CODTIPOPER"));
							}
							jobName = "RPS_" + cabVO.asInt("NUMNOTA");
						} else {
							if ( !"A".equals(cabVO.asString("STATUSNFSE")) ) {
								throw new IllegalStateException("Nota Fiscal de Serviço precisa ser aprovada antes da impressão!");
							}
							codigoModelo = topVO.asInt("CODMODNFSE");
							if ( codigoModelo <= 0 ) {
								throw new IllegalStateException("Modelo para impressão de NFS-e não configurado para a TOP "+topVO.asInt("CODTIPOPER"));
							}
							jobName = "NFSe_" + cabVO.asString("NUMNFSE");
						}

					}
					else {
						codigoModelo = topVO.asInt("CODMODNF");
					}
					// A model code of zero falls back to the numbering control's MODNOTAFIS.
					if ( codigoModelo == 0 ) { codigoModelo = controleNumeracaoVO.asInt("MODNOTAFIS"); }
					try {
						modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] {BigDecimal.valueOf(codigoModelo)});
					} catch (FinderException e) {
						throw new IllegalStateException("Não foi possível encontrar o Modelo de Nota código " + codigoModelo + " na tabela de Modelos!");
					}
					caminhoTxt = getCaminhoTxt(modeloNotaVO);
					tipoImpressora = modeloNotaVO.asString("TIPOIMPRESSORA");
					numeroRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");
				}
				// Copy count for the text path; the fiscal branch already leaves it at 1.
				if(ignorarCopias)
					qtdeCopiasImpressao = 1;
				break;
			}
			case IMPRESSAO_NOTA_ADICIONAL: {
				// getModeloNotaAdicional throws when no numbering record or model exists; the
				// printer comes from that record's IMPNOTA.
				DynamicVO controleNumeracaoVO = getModeloNotaAdicional(cabVO);
				if ( controleNumeracaoVO != null ) {
					jobName = "ADICIONAL_"+jobName;
					modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] {controleNumeracaoVO.asBigDecimal("MODNOTAFIS")});
					if ( modeloNotaVO.asString("CAMINHO") == null ) { throw new Exception("Não foi possível encontrar o 'CAMINHO' para impressão na tabela de Modelos para o modelo: "+controleNumeracaoVO.asBigDecimal("MODNOTAFIS")+"."); }
					caminhoTxt = getCaminhoTxt(modeloNotaVO);
					tipoImpressora = controleNumeracaoVO.asString("TIPOIMPRESSORA") == null ? "1" : controleNumeracaoVO.asString("TIPOIMPRESSORA");
					impressora = StringUtils.getEmptyAsNull(controleNumeracaoVO.asString("IMPNOTA"));
					impressora = (impressora != null ? impressora.toUpperCase() : "SEM IMPRESSORA");
					numeroRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");
				}
				break;
			}
			case IMPRESSAO_NOTA_EXPEDICAO: {
				// The model and printer come from the company's financial preferences (MODEXPED,
				// IMPEXPED); a missing model or CAMINHO throws.
				jobName = "EXPEDICAO_"+jobName;
				final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] {cabVO.asBigDecimal("CODEMP")});
				if ( empresaVO.asBigDecimal("MODEXPED") == null ) { throw new Exception("Não foi possível encontrar o modelo na tela de preferência da empresa na aba Estoque/Preço."); }
				modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] {empresaVO.asBigDecimal("MODEXPED")});
				if ( modeloNotaVO.asString("CAMINHO") == null ) { throw new Exception("Não foi possível encontrar o 'CAMINHO' para impressão na tabela de Modelos para o modelo: "+empresaVO.asBigDecimal("MODEXPED")+"."); }
				caminhoTxt = getCaminhoTxt(modeloNotaVO);
				tipoImpressora = empresaVO.asString("TIPOIMPRESSORA") == null ? "1" : empresaVO.asString("TIPOIMPRESSORA");
				impressora = StringUtils.getEmptyAsNull(empresaVO.asString("IMPEXPED"));
				impressora = (impressora != null ? impressora.toUpperCase() : "SEM IMPRESSORA");
				numeroRelatorioFormatado = modeloNotaVO.asBigDecimal("NURFE");
				break;
			}
		}
		// LINGUAGEM TEXT PLAIN
		if ( numeroRelatorioFormatado == null ) {
			if ( caminhoTxt != null ) {
				for ( int i=0; i < qtdeCopiasImpressao; i++ ) {
					final InfoImpressaoTXT infoImpressao = new InfoImpressaoTXT();
					String descTxt = "modeloNotaTXT"+ArquivoModeloUtils.getFileName(caminhoTxt);
					infoImpressao.setImpressora(impressora);
					infoImpressao.setTipoImpressora(tipoImpressora);
					infoImpressao.setDescricao(descTxt);
					infoImpressao.setNomeArquivo(caminhoTxt);
					infoImpressao.setJobName(jobName);
					informacoesImpressao.add(infoImpressao);
				}
			}
			else {
				// Neither a report nor a template path is configured, so nothing can be printed.
				throw new IllegalStateException("O modelo de impressao \""+codigoModelo+"\" não possui nenhum arquivo de modelo para ser impresso.");
			}
		}
		// LINGUAGEM JAVA REPORT (JRXML)
		else {
			// The report's own NURFE gives both the report to fill and the attachment description.
			final DynamicVO relatorioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", numeroRelatorioFormatado);
			final InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();
			infoImpressao.setImpressora(impressora);
			infoImpressao.setTipoImpressora(tipoImpressora);
			infoImpressao.setDescricao(relatorioVO.asBigDecimal("NURFE").toString());
			infoImpressao.setRelatorio(relatorioVO.asBigDecimal("NURFE"));
			infoImpressao.setRelatorioDadosAdicionais(nuRfeDadosAdicionais);
			infoImpressao.setNumeroCopias(qtdeCopiasImpressao);
			infoImpressao.setJobName(jobName);
			infoImpressao.putReportParams(reportParams);
			informacoesImpressao.add(infoImpressao);
		}
		return informacoesImpressao;
	}

	/**
	 * Example: TIPMOV "P", NUMNOTA 0, NUNOTA 123 gives "PEDIDO_VENDA_123"; a positive NUMNOTA is
	 * used instead. The "J-K" and "L-M" tests match J or K and L or M.
	 */
	private String getJOBName() {
		String tipMov = cabVO.asString("TIPMOV");
		String inicio = null;
		if ( "P".equals(tipMov) ) { inicio = "PEDIDO_VENDA"; }
		else if ( "O".equals(tipMov) ) { inicio = "PEDIDO_COMPRA"; }
		else if ( "V".equals(tipMov) ) { inicio = "NOTA_VENDA"; }
		else if ( "C".equals(tipMov) ) { inicio = "NOTA_COMPRA"; }
		else if ( "Q".equals(tipMov) ) { inicio = "REQUISICAO"; }
		else if ( "D".equals(tipMov) ) { inicio = "DEVOLUCAO_VENDA"; }
		else if ( "E".equals(tipMov) ) { inicio = "DEVOLUCAO_COMPRA"; }
		else if ( "T".equals(tipMov) ) { inicio = "TRANSFERENCIA"; }
		else if ( "J-K".indexOf(tipMov) > -1 ) { inicio = "PEDIDO_INTERNO"; }
		else if ( "L-M".indexOf(tipMov) > -1 ) { inicio = "DEVOLUCAO_INTERNA"; }
		else { inicio = "NOTA"; }
		return inicio+"_"+(cabVO.asInt("NUMNOTA") > 0 ? cabVO.asInt("NUMNOTA") : cabVO.asInt("NUNOTA"));
	}

	/**
	 * Common JRXML parameters: logged user, date-only and date-time system values, templates
	 * directory and NUNOTA.
	 */
	private InfoImpressaoJRXML buildJrxmlInfo() {
		final InfoImpressaoJRXML infoImpressao = new InfoImpressaoJRXML();
        infoImpressao.putReportParam("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
        infoImpressao.putReportParam("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
        infoImpressao.putReportParam("PDATSIS", new Date(TimeUtils.getToday())); // CAMPO DATA APENAS!!!
        infoImpressao.putReportParam("PDHSIS", new Date()); // CAMPO DATA E HORAS
        infoImpressao.putReportParam("PDIR_MODELO", pastaModelos);
        infoImpressao.putReportParam("NUNOTA", cabVO.asBigDecimal("NUNOTA")); // NECESSÁRIO EM TODO E QUALQUER RELATÓRIO
		return infoImpressao;
	}

	/**
	 * Builds a single DANFE entry from the company's NURFE. The contingency copy count applies for
	 * TPEMISNFE 2 or 4.
	 */
	private Collection<InfoImpressao> buildInfoImpressaoNFe(String tipoImpressora, String impressora) throws Exception {
		final Collection<InfoImpressao> infoImpressaoNFe = new ArrayList<InfoImpressao>();
		// RELATÓRIO 1 - DANFE
		final InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();
		infoImpressao.setImpressora(impressora);
		infoImpressao.setTipoImpressora(tipoImpressora);
		// Copias impressão e código do Relatório.
		final BigDecimal relatorioFormatado = cabVO.asBigDecimal("Empresa.EmpresaFinanceiro.NURFE");
		if ( relatorioFormatado == null ) {
			throw new IllegalArgumentException("Não existe modelo de DANFE configurado nas preferencias da empresa "+cabVO.asInt("CODEMP")+". Veja a documentação do sistema sobre NF-e.");
		}
		// Stores the report number in the field, keeping getNumeroRelatorioFormatado in step with
		// this early-return path.
		numeroRelatorioFormatado = relatorioFormatado;
		infoImpressao.setRelatorio(relatorioFormatado);
		infoImpressao.setDescricao(relatorioFormatado.toString());
		int copiasDanfe = cabVO.asInt("Empresa.EmpresaFinanceiro.COPIASDANFE");
		if ((cabVO.asInt("TPEMISNFE") == 2) || (cabVO.asInt("TPEMISNFE") == 4)){
			copiasDanfe = cabVO.asInt("Empresa.EmpresaFinanceiro.COPIASDANFECONTING");
		}
		infoImpressao.setNumeroCopias(copiasDanfe);
	
		// RELATÓRIO 2 - DADOS ADICIONAIS. (OPCIONAL)
		BigDecimal codigoModeloDadosAdicionais = topVO.asBigDecimal("CODMODDAD"); // Obtem o modelo de dados adicionais para o Danfe configurado na TOP.
		BigDecimal relatorioDadosAdicionais = null;
		// A zero or null additional-data model code leaves the extra report unset; an unknown code
		// throws.
		if ( BigDecimalUtil.getValueOrZero(codigoModeloDadosAdicionais).intValue() != 0 ) {
			try {
				final DynamicVO dadosAdicionaisVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", codigoModeloDadosAdicionais);
				relatorioDadosAdicionais = dadosAdicionaisVO.asBigDecimal("NURFE");
			}
			catch (FinderException e) {
				throw new IllegalStateException("O modelo de dados adicionais para o Danfe configurado na TOP "+topVO.asInt("CODTIPOPER")+" não existe ! Veja a documentação do sistema sobre NF-e.");
			}
		}
		infoImpressao.setRelatorioDadosAdicionais(relatorioDadosAdicionais);
	
		//passa como parametro imprimir os itens
	  BigDecimal paramIMPITENSNFE = (BigDecimal) MGECoreParameter.getParameter("imprimir.itens.nota.nfe");
		infoImpressao.putReportParam("IMPITENSNFE", paramIMPITENSNFE);
		
		//passa como parametro o campo logo 
		String arquivoLogoPath = ComercialNFEUtils.getPathLogotipoDanfe(cabVO);
		infoImpressao.putReportParam("ARQUIVO_LOGO", arquivoLogoPath);
	
		// Named after the access key when it exists, otherwise after NUNOTA.
		infoImpressao.setJobName("DANFE_"+(cabVO.asString("CHAVENFE") != null ? cabVO.asString("CHAVENFE") : cabVO.asBigDecimal("NUNOTA")));
		// Adiciona as informações na coleção.
		infoImpressaoNFe.add(infoImpressao);
		return infoImpressaoNFe;
	}

	/**
	 * Looks up the numbering control row from the operation type's numbering base and type, the
	 * note's series and company, and the document model.
	 */
	private DynamicVO buscaControleNumeracao() throws SQLException, Exception {
		DynamicVO controleNumeracaoVO = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			final NumeracaoNotaHelper numeracaoNotaHelper = new NumeracaoNotaHelper();
			final ParamNota paramNota = new ParamNota();
			paramNota.setBase(topVO.asString("BASENUMERACAO"));
			paramNota.setTipoNumeracao(topVO.asString("TIPONUMERACAO"));
			paramNota.setCodTop(topVO.asBigDecimal("CODTIPOPER"));
			paramNota.setSerie(cabVO.asString("SERIENOTA"));
			paramNota.setCodEmp(cabVO.asBigDecimal("CODEMP"));
			paramNota.setCodModDoc(topVO.asBigDecimal("CODMODDOC"));
			controleNumeracaoVO = numeracaoNotaHelper.buscaTGFNUM(paramNota, AuthenticationInfo.getCurrent().getUserID(), jdbc, false);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return controleNumeracaoVO;
	}

	public void setIgnorarCopias(boolean ignorarCopias) {
		this.ignorarCopias = ignorarCopias;
	}

	public BigDecimal getNumeroRelatorioFormatado() {
		return this.numeroRelatorioFormatado;
	}

	/**
	 * Looks first for a numbering row with ARQUIVO "ADIC" plus CODTIPOPER formatted to 6
	 * positions, then for "NOTADIC". The company is the note's only when the per-company parameter
	 * is on, otherwise 1. Throws when neither exists or MODNOTAFIS is empty.
	 */
	public static DynamicVO getModeloNotaAdicional(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO controleNumeracaoVO = null;
		FinderWrapper finderControleNumeracao = new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?");
		final boolean notaAdicEmp = ((Boolean) MGECoreParameter.getParameter("com.nota.adicional.por.empresa")).booleanValue();
		final BigDecimal codEmp = notaAdicEmp ? cabVO.asBigDecimal("CODEMP") : BigDecimal.ONE;
		finderControleNumeracao.setFinderArguments(new Object[] {"ADIC"+StringUtils.stringZero(cabVO.asBigDecimal("CODTIPOPER"), 6), codEmp});
		finderControleNumeracao.setMaxResults(1);
		Collection<DynamicVO> c = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
		if ( c.isEmpty() ) {
			finderControleNumeracao = new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?");
			finderControleNumeracao.setFinderArguments(new Object[] {"NOTADIC", codEmp});
			finderControleNumeracao.setMaxResults(1);
			c = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
			if ( c.isEmpty() ) {
				throw new Exception("A top informada no lançamento nao encontra configurada para impressão da nota adicional.");
			}
		}
		controleNumeracaoVO = (DynamicVO) c.iterator().next();
		if ( controleNumeracaoVO.asBigDecimal("MODNOTAFIS") == null ) {
			throw new Exception("Não tem modelo(MODNOTAFIS) cadastrado para ARQUIVO: 'NOTADIC/ADIC' Empresa: "+codEmp+
													" na na tabela de numeração(TGFNUM)");
		}
		return controleNumeracaoVO;
	}

	public static interface TipoNumeracao {
		public static final String EMPRESA = "F";
		public static final String EMPRESA_SERIE = "S";
		public static final String MATRIZ = "M";
		public static final String MATRIZ_SERIE = "Z";
		public static final String UNICA = "U";
	}

	public static class ConferenteExpedicao {
		/**
	   * Utilizados na confirmação do conferente da Expedição.
	   */
	  public String usuario;
	  public String senha;
	}

	/**
	 * Prefers CAMINHOSW and falls back to CAMINHO, so it returns null only when both are null.
	 */
	private String getCaminhoTxt(DynamicVO modeloNotaVO) throws Exception {
		String result = modeloNotaVO.asString("CAMINHOSW");
		if ( result == null ) {
			result = modeloNotaVO.asString("CAMINHO");
		}
		return result;
	}

	/**
	 * Fills the NFC-e text template with the TextModel engine. Each SQL statement in it runs on
	 * the connection passed in, which is imprimirNota's open session, with the note number, URL,
	 * parameters and helper object set as variables.
	 */
	private String traduzirModeloTxtDanfeNFCe(InputStream in, final Connection connection, BigDecimal numeroNota) throws Exception {
		final TextModel m = TextModel.build(in);
    final ExecutionContext executionContext = m.getExecutionContext();
    executionContext.setSqlTypeFactory(new SQLTypeFactory() {
		public SQLType build(String sql) {
			SQLType xsql = new DefaultSQLType(connection);
			xsql.setSql(sql);
			return xsql;
		}
    });
    executionContext.putVariable("PNUNOTA", numeroNota);
    executionContext.putVariable("PURLCONSNFCE", getUrlConsultaNFCe(this.cabVO));
    executionContext.putVariable("PTIPTITGNREST", MGECoreParameter.getParameter("com.tipo.titulo.gnre.st"));
    executionContext.putVariable("TIPIMPNAOFISCAL", MGECoreParameter.getParameterAsInt("com.tipo.impressora.nao.fiscal"));
    String paramNATTITNAONOT = (String)MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota");
    
    // An empty parameter is replaced by the typed null marker, so the template's SQL receives a
    // text null.
    executionContext.putVariable("PNATTITNAONOT", StringUtils.isEmpty(paramNATTITNAONOT) ? DefaultSQLType.NullParameter.TEXT : paramNATTITNAONOT);
    executionContext.putVariable("swTextReportUtils", new SWTextReportUtils());
    // Helper JavaScript functions are evaluated before run so the template can call them.
    executionContext.evalJavaScript(getTextReportFunctions());
    
		return m.run();
	}

	/**
	 * Reads the stored QRCODE URL from the NF-e file record, throws when it is empty, and encodes
	 * the adjusted URL as a 256 by 256 image.
	 */
	public static Object getImagemQRCodeDanfeNFCe(BigDecimal numeroNota) throws Exception {
  	DynamicVO arquivoNFeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ArquivoNFe", numeroNota);
  	String qrCode = arquivoNFeVO.asString("QRCODE"); // Obtem a URL do DANFE do QRCode
  	if ( StringUtils.isEmpty(qrCode) ) { throw new Exception("Nota "+numeroNota+" não possui Url QRCode."); }
  	qrCode = DanfeUtils.getUrlQrCode(qrCode);
  	Object qrCode64 = QRCodeUtil.encodeTextToImage(qrCode, 256, 256);
  	return qrCode64;
	}

	// RECUPERA A URL PARA CONSULTA DA NFCE NA SEFAZ DO ESTADO
	public static Object getUrlConsultaNFCe(DynamicVO cabVO) throws Exception {
		// Tries the state's "URLConsNFCe" endpoint, then "QRCode", ignoring lookup errors. Only
		// the protocol, host and path are kept, so any port or query is dropped, and an empty
		// string is returned when neither is found.
		DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
		EmpresaInfo empresaInfo = new EmpresaInfo(empresaVO.asString("CGC"), empresaVO.asString("Cidade.UnidadeFederativa.UF"),
				empresaVO.asString("EmpresaFinanceiro.NFE"), OpcaoEnvio.SEFAZ,
				ComercialUtils.getVersaoNFe(65, empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")), "nfce");
		URL urlWs = null;
		try {
			if (SanNFeSession.getCurrentSession() == null) {
				SanNFeSession.init();
			}
			try {
				urlWs = NFeWebServiceManager.getInstance().getUrlEstado(empresaInfo, "URLConsNFCe");
			} catch (Exception ignoredA) {
				try {
					urlWs = NFeWebServiceManager.getInstance().getUrlEstado(empresaInfo, "QRCode");
				} catch (Exception ignoredB) {
				}
			}
		} finally {
			// The NF-e session is ended in finally, whether or not this method started it.
			SanNFeSession.end();
		}
		return urlWs != null ? (urlWs.getProtocol() + "://" + urlWs.getHost() + urlWs.getPath()) : "";
	}

	/**
	 * Reads SWTextReportUtils.js from the classpath next to that class, line by line, appending
	 * "\n" after every line.
	 */
	private String getTextReportFunctions() throws Exception {
		InputStream in = SWTextReportUtils.class.getResourceAsStream("SWTextReportUtils.js");
		Scanner s = new Scanner(in);
		StringBuffer result = new StringBuffer();
		while ( s.hasNextLine() ) {
			result.append(s.nextLine()).append("\n");
		}
		s.close();
		return result.toString();
	}

	/**
	 * Creates the session map on first use; a later call for the same note replaces the earlier
	 * printer.
	 */
	public static void addDocumentPrinterOnSession(BigDecimal nuNota, String printerName) {
		Map<BigDecimal, String> printersByDocument = (Map<BigDecimal, String>) JapeSession.getProperty(PRINTER_BY_DOCUMENT_SESSION_KEY); 
		if (printersByDocument == null) {
			printersByDocument = new HashMap<BigDecimal, String>();
			JapeSession.putProperty(PRINTER_BY_DOCUMENT_SESSION_KEY, printersByDocument);
		}
		printersByDocument.put(nuNota, printerName);
	}
	
	/**
	 * Returns null when there is no session, no map or no entry, so getInformacoesImpressao then
	 * falls back to the numbering control's printer.
	 */
	private static String getPrinterNameForDocumentOnSession(BigDecimal nuNota) {
		if (JapeSession.hasCurrentSession()) {
			final Map<BigDecimal, String> printersByDocument = (Map<BigDecimal, String>) JapeSession.getProperty(PRINTER_BY_DOCUMENT_SESSION_KEY);
			return printersByDocument != null ? printersByDocument.get(nuNota) : null;
		} else {
			return null;
		}
	}
	
	/**
	 * Adds separate date and time elements derived from dhEmi and dhSaiEnt to the NF-e XML before
	 * a report is filled.
	 */
	public static class PostProcessorXmlImpl implements Report.PostProcessorXml {

		@Override
		public void process(Document doc) {
			XPath xPath = XPathFactory.newInstance().newXPath();
			Node versaoNfe = null;
			try {
				org.w3c.dom.Element docElem =  doc.getDocumentElement();
				if (xPath.evaluate("//NFe/infNFe", docElem, XPathConstants.NODE) != null) {
					versaoNfe = (Node) xPath.evaluate("//NFe/infNFe/@versao", docElem, XPathConstants.NODE);
					String versao = StringUtils.getEmptyAsNull(versaoNfe.getNodeValue());
					// Only the first character of the version is checked, so "4.00" counts as 4
					// and qualifies.
					if (versao != null && Character.getNumericValue(versao.charAt(0)) >= 3) { // Nota de versão >= 3, possui data e hora de emissão/saída compactada.
						Node ideElem = (Node) xPath.evaluate(".//ide", docElem, XPathConstants.NODE);
						Node dhEmiElem = (Node) xPath.evaluate(".//dhEmi", ideElem, XPathConstants.NODE);
						
						// The date part of dhEmi is added as a new dEmi element under ide.
						final Timestamp dEmi = DanfeUtils.toTimestamp(dhEmiElem.getTextContent());
						Node dEmiElem = doc.createElement("dEmi");
						dEmiElem.setTextContent(FORMAT_DATE_NFE2.format(dEmi));
						ideElem.appendChild(dEmiElem);
						
						Node dhSaiEntElem = (Node) xPath.evaluate(".//dhSaiEnt", ideElem, XPathConstants.NODE);
						// dhSaiEnt is optional; when present, its date and time are added as
						// dSaiEnt and hSaiEnt.
						if (dhSaiEntElem != null) {
							final Timestamp dSaiEnt = DanfeUtils.toTimestamp(dhSaiEntElem.getTextContent());
							Node dSaiEntElem = doc.createElement("dSaiEnt");
							dSaiEntElem.setTextContent(FORMAT_DATE_NFE2.format(dSaiEnt));
							ideElem.appendChild(dSaiEntElem);
							Node hSaiEntElem = doc.createElement("hSaiEnt");
							hSaiEntElem.setTextContent(FORMAT_TIME_NFE2.format(dSaiEnt));
							ideElem.appendChild(hSaiEntElem);
						}
					}
				}
			} catch (Exception e) {
				// Errors are only printed, so the report is filled with whatever the document held
				// at that point.
				e.printStackTrace();
			}
 		}
	}
	
}
