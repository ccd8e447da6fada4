/*
 * Drives the CT-e lifecycle on top of DocumentoEletronicoHelper. It groups selected notas by
 * empresa and document model, decides each model's emission type (normal, SVC, EPEC or FSDA),
 * builds, validates, numbers and signs the XML, packs it into lotes and sends them through SanNFe,
 * then records protocols, statuses, prints and e-mails. The main path is gerarLotes(Collection,
 * boolean), whose steps must run in order because each reads what earlier ones left in the
 * inherited empresas list and in per-document fields. Post-authorisation events are inner
 * subclasses of EventoCTe, whose enviar builds, signs, sends and records each event.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.util.ArrayList;
import java.util.List;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import com.meldaria.util.ExceptionIterator;
import java.text.ParseException;
import org.jdom.Namespace;
import com.meldaria.util.ZipUtils;
import java.io.CharArrayReader;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.comercial.nfe.util.BlocoExecucao;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import com.meldaria.util.CustomByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import br.com.meldaria.modelcore.util.SASUtil;
import javax.ejb.FinderException;
import org.jdom.CDATA;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.nfe.AssinadorNFe;
import java.util.Date;
import java.text.DateFormat;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import org.apache.commons.fileupload.FileItem;
import meldaria.crypt.Base64;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    private static final String XML_ROOT_TAG_NAME = "cteProc";
    private static final String XML_PROTOCOL_TAG_NAME = "protCTe";
    private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoCTe";
    /**
     * Column on CabecalhoNota that holds a nota's CT-e emission type. It is read throughout this
     * class to choose between normal and contingency handling, and it is also what
     * getColumnNameTipoEmissao returns for the inherited code.
     */
    private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISCTE";
    private static final int NRO_NOTAS_LOTE_EPEC_CTE = 1;

    /**
     * Event type codes. Each one is written as tpEvento and used in the event Id, and it is stored
     * as CODEVE on EventoCTe rows. Each EventoCTe subclass returns one of them from
     * getCodigoEvento, and getProcEventoCTeCancelamentoElem compares reply text against
     * CANCELAMENTO.
     */
    public interface EventosCTe {
		// eventos do CTe
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
	public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");

	public static final BigDecimal EPEC = new BigDecimal("110113");
	public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
	public static final BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
	public static final BigDecimal COMPROVANTE_ENTREGA = new BigDecimal("110180");
	public static final BigDecimal CANCELAMENTO_COMP_ENTREGA = new BigDecimal("110181");
	public static final BigDecimal INSUCESSO_ENTREGA_CTE = new BigDecimal("110190");
	public static final BigDecimal CANCELAMENTO_INSUCESSO_ENTREGA_CTE = new BigDecimal("110191");

    }

    /**
     * Document model codes accepted by consultaStatusServico; any other CODMODDOC makes the status
     * check throw before anything is sent. COD_STATUS_CTE_CANCELADO is the status the
     * service-disagreement event treats as a cancelled CT-e.
     */
    public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS = 8;
    public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO = 57;
    public static final int COD_MODELO_DOCUMENTO_CTE_OS = 67;
    public static final int COD_STATUS_CTE_CANCELADO = 218;

    // Formatos numéricos com ponto como separador decimal
    private static final Locale ENGLISH = new Locale("en", "US");
    /**
     * Formats with '.' as the decimal separator whatever the server's default locale is, so values
     * written into the GTV event XML do not change with the locale. dfValor2_en gives two places,
     * e.g. 1234.5 becomes "1234.50"; dfValor4_en gives four, e.g. "1234.5000".
     */
    private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
    private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);

    /**
     * QR code text per CT-e key. gerarUrlQRCode clears and refills it, and getQrCode reads it when
     * adicionaInfSuplementarNoXml writes qrCodCTe or infCTeSupl into each XML. Keys without an
     * entry give an empty code.
     */
    private Map<String, String> qrCodePorChave;
    /**
     * Both dates are refreshed from parameters each time podeGerarQRCode or ehCTeSincrono runs, so
     * they hold whatever the last empresa evaluated produced, not a per-empresa value.
     */
    protected Timestamp paramDtInicioCteQrCode;
    protected Timestamp paramDtInicioUltimaNT;
    private static final String VERSAO_QRCODE = "1.00";
    /**
     * When true, imprimirDacte reads rows from CabecalhoNotaExcluida, removes no notas during
     * selection and skips FSDA regeneration. It is set through setImprimeCteCancelado before
     * printing.
     */
    private boolean imprimeCteCancelado;

    /**
     * Starts true so that processaRetornoBuscaProcessamento collects cStat 204 protocols into
     * notasJaAutorizadas. buscarProcessamentoLotes switches it off before it queries those notas
     * again by key, and it stays off for the rest of this helper's life.
     */
    private boolean consultarLoteCteJaAutorizados = true;
    /**
     * cStat of the last inutilizarNumeracao reply, or 0 when that reply had no infInut element. It
     * is exposed through getcStatusInutilizacao.
     */
    private int cStatusInutilizacao;

    /**
     * Reads configuration once per helper. Each getParameter result is cast and used directly, so
     * the numeric parameters used below must exist or construction fails.
     */
    public ServicosCTeHelper() throws Exception {
	dwfFacade = EntityFacadeFactory.getDWFFacade();
	BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
	// Any nonzero value turns on validarXmlsNotas and removeEmpresasSemNotasValidas inside
	// gerarLotes; zero skips both steps.
	aplicarValidacaoBasica = validacaoXml.intValue() != 0;

	// getEmptyAsNull turns a blank parameter into null, so the "1.0" fallback below covers both a
	// missing value and an empty one.
	versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
	if (versionId == null) {
	    versionId = "1.0";
	}

	versionId = ComercialNFEUtils.modificaStrVersao(versionId);

	// TOP code used for notas whose return is still pending; the parameter must exist, because
	// intValue is called on it directly.
	topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();

	String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE", 4, 0);

	// Only the exact value "S" removes the branding footer from e-mails; any other value, or none,
	// keeps it.
	if (strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)) {
	    paramRemoverLogoMeldariaEmail = true;
	}
    }

    /**
     * Método para sistema verificar o status do servidor.
     */
    @Override
    public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
	// The nota is used only to find the empresa and the emission type. The reply is left in
	// respostaServico and turned into the report by montaRetornoConsulta.
	DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
	Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));

	RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

	// The empresa is appended to the shared list without clearing it first, so repeated calls on
	// the same helper add more entries.
	empresas.add(empresa);

	// Types 0, 4 and 5 are checked against the normal service (1), because their one-digit text
	// occurs in "0-4-5". For example TPEMISCTE 4 is queried as 1, while 7 stays 7 and so probes
	// the SVC.
	int tpEmissaoNota = ("0-4-5".indexOf(String.valueOf(notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO))) >= 0)
		? 1
		: notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO);

	// The model code comes from the nota's TOP; an unsupported model makes consultaStatusServico
	// throw.
	consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
	montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
    }

    private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {
	// Returns the reply's cStat as an int and leaves the full reply in respostaServico. The
	// servico argument becomes opcaoEnvio, which is how getStatusServico can probe an SVC type
	// rather than the normal service.
	if (!(codModDoc == COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS
		|| codModDoc == COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO
		|| codModDoc == COD_MODELO_DOCUMENTO_CTE_OS)) {
	    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03971",
		    new Exception("Tipo de Documento '" + codModDoc + "' não suportado."));
	}

	Element consStatServ = null;
	// Version 4.00 uses the root name consStatServCTe and adds cUF; older versions use
	// consStatServCte with no cUF.
	if ("4.00".equals(CTeUtils.getVersaoTag(empresa.versaoCTe).toString())) {
	    consStatServ = new Element("consStatServCTe");
	} else {
	    consStatServ = new Element("consStatServCte");
	}

	XMLUtils.setAttibuteValue(consStatServ, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
	XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambienteCTe);
	if ("4.00".equals(CTeUtils.getVersaoTag(empresa.versaoCTe).toString())) {
	    XMLUtils.addContentElement(consStatServ, "cUF", empresa.ufIbge);
	}

	XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");

	Map<String, String> params = new HashMap<String, String>();
	params.put("uf", empresa.uf);
	params.put("cnpj", empresa.cgc);
	params.put("tipoAmbiente", empresa.ambienteCTe);
	params.put("opcaoEnvio", String.valueOf(servico));
	params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

	// Debug dos XML´s enviado e retornado
	try {
	    params.put("debug.xml.log",
		    String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
	} catch (Exception e) {
	}

	// The namespace is applied after every child exists, so the whole request carries it.
	XMLUtils.setNamespaceRecursively(consStatServ, ConstantsCTe.NAMESPACE_CTE);
	respostaServico = SanNFe.getInstance().cteStatusServicoCT(new Document(consStatServ), params);
	Element cStat = respostaServico.getElement().getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
	Element dhRecebElement;
	// When the reply has dhRecbto, the per-UF clock and timezone kept under the key "cte_" plus
	// the UF are updated. EventoCTe.gerarXmlEnvioEvento later reads them to stamp dhEvento.
	dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(), ".//dhRecbto");
	if (dhRecebElement != null && StringUtils.isNotEmpty(dhRecebElement.getText())) {
	    NfeTimeZone.getInstance().updateUfTime("cte_" + empresa.uf,
		    new Timestamp((formatDhRecebimento.parse(dhRecebElement.getText())).getTime()));
	    NfeTimeZone.getInstance().updateUfTimeZone("cte_" + empresa.uf, dhRecebElement.getText());
	}
	// cStat is looked up in the CT-e namespace and is required here; without it this line fails on
	// a null element.
	return Integer.valueOf(cStat.getText());
    }

    /**
     * Rebuilds empresas from scratch: one Empresa per distinct CODEMP among the notas, each
     * holding its CT-e notas that pass the filters. With filtroStatusDocEletronico given, only
     * notas whose status occurs in it are kept. Without it, notas whose status occurs in the
     * inherited filtroStatus are dropped. Notas with no items are reported and skipped, and notas
     * whose TOP is not CT-e are ignored.
     */
    @Override
    protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas,
	    String filtroStatusDocEletronico, int codModDoc) throws Exception {
	// Null or empty input fails at once, before any query is run.
	if (numerosNotas == null || numerosNotas.isEmpty()) {
	    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03972",
		    new IllegalArgumentException("Não há notas selecionadas!"));
	}

	// One query finds every empresa that owns at least one of the notas; the collection of notas
	// is passed as the single finder argument.
	FinderWrapper finderEmpresa = new FinderWrapper("Empresa",
		"this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
	finderEmpresa.setFinderArguments(new Object[] { numerosNotas });
	Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);

	// Cleared only after the empresa query succeeds, so the previous contents are replaced rather
	// than merged.
	empresas.clear();
	for (DynamicVO empresaVO : empresasVOs) {
	    // A single empresa not set up for CT-e aborts the whole load with an error naming it.
	    if (!CTeUtils.ehCTeNaEmpresa(empresaVO)) {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03973",
			new Exception("A empresa " + empresaVO.asBigDecimal("CODEMP") + " - "
				+ empresaVO.asString("NOMEFANTASIA") + " não está configurada como emissora de CT-e!"));
	    }

	    Empresa empresa = new Empresa(empresaVO);

	    FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota",
		    "$IN{this.NUNOTA}IN$ inCollection[0] AND this.CODEMP = ?");
	    finderNotas.setFinderArguments(new Object[] { numerosNotas, empresa.codigo });
	    Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(finderNotas);

	    for (DynamicVO notaVO : notas) {
		// Notas without items get a warning and are left out of the empresa.
		if (notaVO.asCollection("ItemNota").isEmpty()) {
		    relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
			    "A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
		    continue;
		}

		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		if (CTeUtils.ehCTeNaTop(topVO)) {
		    ConhecimentoDeTransporteEletronico cte = new ConhecimentoDeTransporteEletronico(notaVO);

		    // A positive codModDoc excludes notas of that model: a nota is skipped with a warning
		    // when its TOP model equals codModDoc, e.g. 67 skips CT-e OS notas. Zero or a negative
		    // value turns the check off.
		    if (codModDoc > 0 && codModDoc == topVO.asInt("CODMODDOC")) {
			relatorioServicos.addAviso(cte.numeroUnico, "Não é possivel carregar a nota. Modelo de documento '"
				+ codModDoc + "' inválido para essa operação.");
			continue;
		    }

		    if (filtroStatusDocEletronico != null) {
			// indexOf is a substring test on the filter text, so a filter such as "V-R" accepts
			// the statuses V and R; a nota with a null status is never accepted here.
			if (cte.status != null && (filtroStatusDocEletronico).indexOf(cte.status) > -1) {
			    empresa.addNota(cte);
			}
		    } else {
			// Without an explicit filter, the inherited filtroStatus lists the statuses to
			// exclude; notas with a null status are always kept.
			if (cte.status != null && (filtroStatus).indexOf(cte.status) >= 0) {
			    continue;
			}

			empresa.addNota(cte);
		    }
		}
	    }

	    // The empresa is added even when none of its notas survived the filters.
	    empresas.add(empresa);
	}
    }

    /**
     * Loads the nota's empresa, checks the registered environment and queries the CT-e situation
     * by key. It returns the raw reply element, or null with a warning when the nota has no
     * CHAVECTE. A lost connection is rethrown as a registered error; other failures pass through
     * unchanged.
     */
    @Override
    public Element consultarStatusDaNota(final BigDecimal nuNota) throws Exception {
	carregaEmpresasAgrupandoNotas(Arrays.asList(nuNota));
	// A single nota yields exactly one empresa, so the first element is the right one.
	Empresa empresa = empresas.iterator().next();

	RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

	DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

	String chave = notaVO.asString("CHAVECTE");
	int tipoEmissao = notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO);

	if (StringUtils.getEmptyAsNull(chave) == null) {
	    relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " não tem chavecte.");
	    return null;
	} else {
	    try {
		consultarStatusNotaPelaChave(empresa, nuNota);
		montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos, tipoEmissao);

	    } catch (InternetNotConnectedException ince) {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03975",
			new Exception("Não foi possível obter conexão com a internet"));
	    }

	    return respostaServico.getElement();
	}
    }

    /**
     * Prints the DACTE of each nota inside one transaction. selecaoImprimeDacte first removes the
     * notas that cannot be printed, so the caller's collection must be modifiable. For an FSDA
     * nota whose key does not yet carry emission type 5, the XML is regenerated under FSDA before
     * printing.
     */
    public void imprimirDacte(final Collection<BigDecimal> notas) throws Exception {
	JapeSession.SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    selecaoImprimeDacte(notas);
	    hnd.execWithTX(new JapeSession.TXBlock() {

		@Override
		public void doWithTx() throws Exception {

		    ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		    impressaoNotaHelper.setImprimeCteCancelado(imprimeCteCancelado);

		    for (BigDecimal numeroNota : notas) {
			impressaoNotaHelper.inicializaNota(numeroNota);

			if (!imprimeCteCancelado) {
			    impressaoNotaHelper.validacoesImpressaoNota();

			    // The FSDA test below compares index 34 of the 44-character key with '5'. That is
			    // the emission type digit, so a key that is empty or was built under another type
			    // leads to regeneration.
			    String chaveCTe = impressaoNotaHelper.getCabVO().asString("CHAVECTE");

			    //Nota em contingência FSDA
			    if ((impressaoNotaHelper.getCabVO() != null
				    && impressaoNotaHelper.getCabVO().asInt(NOME_COLUNA_TIPO_EMISSAO) == 5)
				    && (StringUtils.isEmpty(chaveCTe) || chaveCTe.charAt(34) != '5')) {

				// Loading the single nota rebuilds empresas, and every model is then forced to
				// type 5 with an FSDA contingency linked to its notas.
				carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));

				for (Empresa empresa : empresas) {
				    for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					// Setting tipoEmissao before gerarXmlNotas(true) matters, because true tells
					// it the type is already resolved and resolveTiposEmissao is not called.
					modeloDocumento.tipoEmissao = 5;
					ServicosCTeHelper.this.adicionaContingencia(empresa, modeloDocumento.notas,
						5, "Contingencia FSDA em decorrencia de problemas tecnicos.");
				    }
				}
				// The order is needed: the XML is built, saved, its QR code computed into
				// qrCodePorChave, and then infCTeSupl is added from that map and the XML saved
				// again.
				gerarXmlNotas(true);
				salvarXmlNotasDacte();
				gerarUrlQRCode();
				adicionaInfSuplementarNoXml();
				impressaoNotaHelper.getCabVO().setProperty("NUNOTA", BigDecimal.ZERO);
				impressaoNotaHelper.inicializaNota(numeroNota);
			    }
			}

			// Every nota that reaches this point is printed, regenerated or not; cancelled notas
			// go straight here.
			impressaoNotaHelper.imprimirNota();
		    }

		    // Print requests collected over the whole loop are handed to the report once, at the
		    // end.
		    if (impressaoNotaHelper.hasImpressoesPendentes())
			relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}
	    });
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Filters notas in place through the iterator, removing each one that fails a check and adding
     * a warning. Checks run in order and the first failure decides the message: not a CT-e, not
     * confirmed (STATUSNOTA L), no CT-e status, denied (D), no key, no protocol. FSDA notas (5)
     * may lack status and key, and EPEC and FSDA (4, 5) may lack a protocol. With
     * imprimeCteCancelado set, rows are still looked up but none is removed.
     */
    private void selecaoImprimeDacte(final Collection<BigDecimal> notas) throws Exception {
	if (notas.isEmpty()) {
	    return;
	}

	// Selecao e validacao das notas
	for (Iterator<BigDecimal> ite = notas.iterator(); ite.hasNext();) {
	    BigDecimal nuNota = ite.next();

	    // Cancelled notas are looked up among the deleted headers, since they no longer live in
	    // CabecalhoNota.
	    String entityName = this.imprimeCteCancelado ? "CabecalhoNotaExcluida"
		    : "CabecalhoNota";
	    JapeWrapper statusCte = JapeFactory.dao(entityName);
	    DynamicVO cteVO = statusCte.findOne("NUNOTA = ? ", new Object[] { nuNota });

	    if (!this.imprimeCteCancelado) {
		if (!ComercialNFEUtils.validarNotaCTe(nuNota.intValue())) {
		    relatorioServicos.addAviso(nuNota,
			    "Serviço de 'Impressão do DACTE' não pode ser usado por essa nota.");
		    ite.remove();
		} else if (!"L".equals(cteVO.asString("STATUSNOTA"))) {
		    relatorioServicos.addAviso(nuNota, "CT-e " + nuNota + " não confirmado. Ignorada na impressão");
		    ite.remove();
		} else if (StringUtils.isEmpty(cteVO.asString("STATUSCTE"))
			&& cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) {
		    relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem status CT-e. Ignorada na impressão");
		    ite.remove();
		} else if ("D".equals(cteVO.asString("STATUSCTE"))) {
		    relatorioServicos.addAviso(nuNota,
			    "CT-e " + nuNota + " DENEGADO não pode ser impresso. Ignorada na impressão");
		    ite.remove();
		} else if (StringUtils.isEmpty(cteVO.asString("CHAVECTE"))
			&& cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) {
		    relatorioServicos.addAviso(nuNota,
			    "CT-e " + nuNota + " não possui a Chave da CT-e. Ignorada na impressão");
		    ite.remove();
		} else if (cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 4
			&& cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5
			&& StringUtils.isEmpty(cteVO.asString("NUMPROTOCCTE"))) {
		    relatorioServicos.addAviso(nuNota, "Nota " + nuNota
			    + " não possui o número do protocolo do processamento do lote da CTE. Ignorada na impressão");
		    ite.remove();
		}
	    }
	}
    }

	/**
	 * Asks SEFAZ to void a range of CT-e numbers for one empresa, series and model, and records
	 * each voided number when the reply cStat is 102. It refuses when any number in the range is
	 * already recorded for the same empresa, series, date and model.
	 */
	@Override
	public void inutilizarNumeracao(final ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {

		// busca o VO da empresa
		final DynamicVO empresaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { inutilizacaoNFE.getCodEmp() });

		final Empresa empresa = new Empresa(empresaVO);

		// Processo de verificação se o ambiente que o usuario está tentando emitir é valido no registro
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

		this.empresas.add(empresa);

		// só inutiliza caso ainda não tenha uma nota de mesma
		// série e intervalo inutilizado
		@SuppressWarnings("unchecked")
		final FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
		// The overlap check matches recorded NUMNOTA values inside the inclusive range with the
		// same DTMOV, so numbers voided under another date do not block.
		finder.setFinderArguments(new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });
		@SuppressWarnings("static-access")
		final Collection<?> notas = this.dwfFacade.findByDynamicFinder(finder);

		if (!notas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03976", new Exception("No intervalo para inutilização já existem números de notas inutilizados!"));
		}

		@SuppressWarnings("deprecation")
		final String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov());

		// The Id is "ID" plus UF code (2), CNPJ, model (2), series (3), first number (9) and last
		// number (9), all zero-padded. For example UF 35, model 57, series 1 and range 10 to 12
		// give "ID35", the CNPJ, then "57", "001", "000000010" and "000000012".
		final StringBuilder chaveInutilizacao = new StringBuilder();
		chaveInutilizacao.append(StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveInutilizacao.append(empresaVO.asString("CGC"));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9));

		final Element inutCTe = new Element("inutCTe");
		XMLUtils.setAttibuteValue(inutCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

		final Element infInut = new Element("infInut");
		XMLUtils.setAttibuteValue(infInut, "Id", "ID" + chaveInutilizacao.toString());

		// tpAmb here is taken from the empresa's financial record, while the params below use
		// Empresa.ambienteCTe.
		XMLUtils.addContentElement(infInut, "tpAmb", empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
		XMLUtils.addContentElement(infInut, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(infInut, "ano", ano2digitos);
		XMLUtils.addContentElement(infInut, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFE.getSerieNota());
		XMLUtils.addContentElement(infInut, "nCTIni", String.valueOf(inutilizacaoNFE.getNuIni()));
		XMLUtils.addContentElement(infInut, "nCTFin", String.valueOf(inutilizacaoNFE.getNuFin()));
		XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFE.getJustificativa()));

		// liga o infInut ao element inutCTe
		inutCTe.addContent(infInut);

		XMLUtils.setNamespaceRecursively(inutCTe, ConstantsCTe.NAMESPACE_CTE);

		final Map<String, String> params = buildParams(empresa);

		// The void request always goes out with opcaoEnvio 1, the normal type.
		final int tipoEmissao = Integer.parseInt("1");
		params.put("opcaoEnvio", String.valueOf(tipoEmissao));

		// a inutilização não usa xml assinado
		params.remove("xmlAssinado");

		try {

			respostaServico = SanNFe.getInstance().cteInutilizacaoCT(new Document(inutCTe), params);

			// pega o infInut da resposta, onde o cStat esta armazenado
			final Element infInutEl = respostaServico.getElement().getChild("infInut", ConstantsCTe.NAMESPACE_CTE);

			// Reset on each call, so a reply without infInut leaves 0 and montaRetornoConsulta is
			// not called for it.
			cStatusInutilizacao = 0;
			if (infInutEl != null) {

				final Element cStatEl = infInutEl.getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
				// cStat is required inside infInut; without it this line fails on a null element.
				cStatusInutilizacao = Integer.parseInt(cStatEl.getText());

				final Timestamp dhRecbtoNota = parseDataRecebimento(infInutEl);

				final Element nCTIniEl = infInutEl.getChild("nCTIni", ConstantsCTe.NAMESPACE_CTE);
				// Each optional child falls back to 0 or an empty string when absent. The range
				// recorded below comes from the reply, not from the request.
				int nCTIni = 0;
				if (nCTIniEl != null) {
					nCTIni = Integer.parseInt(nCTIniEl.getText());
				}

				final Element nCTFinEl = infInutEl.getChild("nCTFin", ConstantsCTe.NAMESPACE_CTE);
				int nCTFin = 0;
				if (nCTFinEl != null) {
					nCTFin = Integer.parseInt(nCTFinEl.getText());
				}

				final Element nProtEl = infInutEl.getChild("nProt", ConstantsCTe.NAMESPACE_CTE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}

				final Element serieEl = infInutEl.getChild("serie", ConstantsCTe.NAMESPACE_CTE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}

				final Element modEl = infInutEl.getChild("mod", ConstantsCTe.NAMESPACE_CTE);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.parseInt(modEl.getText());
				}

				// Only cStat 102 records numbers. The loop is inclusive, e.g. nCTIni 10 and nCTFin
				// 12 create rows for 10, 11 and 12.
				if (cStatusInutilizacao == 102) {
					// registra cada número inutilizado do intervalo retornado
					for (int notaInutilizada = nCTIni; notaInutilizada <= nCTFin; notaInutilizada++) {
						// registro da inutilização do numero da nota fiscal
						try {
							final DynamicVO inutilizacaoNfeVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("TPAMBNFE", empresa.ambienteCTe);
							// A failure to record one number is swallowed, so the following
							// numbers are still attempted.
							this.dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (final Exception e) {
							// falhas ao registrar um número são ignoradas
						}
					}
				}
				// monta o retorno da consulta com a resposta da inutilização
				ServicosCTeHelper.this.montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoCTE", relatorioServicos, tipoEmissao);

			}

		} catch (final InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03977", new Exception("Não foi possível obter conexão com a internet"));
		} catch ( final InvalidXMLException ixmle) {
			// analisaErros (inherited) condenses the schema message. Text containing "cvc-", the
			// XML schema validation error prefix, is rethrown as a registered error that keeps the
			// original cause; anything else is rethrown as it came.
			final String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				final Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03978", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (final SanNFeException snfeex) {
			throw snfeex;
		} catch (final Exception e) {
			throw e;
		}
	}

	public int getcStatusInutilizacao() {
		return cStatusInutilizacao;
	}

	/**
	 * Sets TPEMISCTE 4 in one transaction on notas that are confirmed (STATUSNOTA L), have no key
	 * and are not authorised. Every other nota gets a warning stating why. The first nota that is
	 * not a CT-e ends the loop, so the notas after it are not processed at all.
	 */
	public void marcarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {

			// The inherited japeSession field is reassigned here and closed in finally, so this
			// must not overlap another method using the same field on the same helper.
			this.japeSession = JapeSession.open();

			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : numerosNotas) {// percorre a coleção de notas
						final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);// gera a
						// entidade
						// do
						// java na
						// chave da
						// nota
						final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();// pega o VO da
						// nota

						// valida se a nota é do mesmo tipo das outras nota do lote, independente da
						// empresa
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// When the nota is not accepted, the warning is chosen in order: already
						// authorised (A), already keyed, otherwise not yet confirmed.
						if ((StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) && ("L".equals(notaVO.asString("STATUSNOTA"))) && (!"A".equals(notaVO.asString("STATUSCTE")))) { // se tiver
							// a
							// nota
							// liberada
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(4)); // seta o tipo de emissão como 4 que pertence ao EPEC
							notaEntity.setValueObject((EntityVO) notaVO); // seta o VO no bd
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {// se já tiver
							// aprovada
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já foi aprovado e não pode ser marcado como EPEC."); // exibe
							// uma
							// mensagem
							// de
							// envio
							// negado
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {// se tiver com
							// a "chave CT-e"
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já possui chave CT-e gerada e não pode ser marcado como EPEC.");// exibe
							// uma
							// mensagem
							// de
							// envio
							// negado
						} else { // nos demais casos a nota ainda não foi confirmada
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " ainda não foi confirmado e não pode ser marcado como EPEC.");// exibe uma mensagem
							// de envio negado
						}
					}
				}
			});
		} finally {
			JapeSession.close(this.japeSession); // fecha a sessão
		}
	}

	/**
	 * Clears TPEMISCTE on each CT-e nota without any status check, stopping at the first nota that
	 * is not a CT-e.
	 */
	public void desmarcarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {

			this.japeSession = JapeSession.open();

			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : numerosNotas) {
						final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						// valida se a nota é do mesmo tipo das outras nota do lote, independente da empresa
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						notaVO.setProperty("TPEMISCTE", null);
						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(this.japeSession);
		}
	}

	/**
	 * Sets TPEMISCTE 5 on confirmed notas without a key whose status is empty or not one of I, E,
	 * A, R or S; each of those statuses gets its own warning. Every accepted nota also reloads
	 * empresas for the whole collection and sets all loaded models to type 5, so empresas reflects
	 * FSDA afterwards.
	 */
	public void marcarFSDA(final Collection<BigDecimal> numerosNotas) throws Exception {


		validarLicencaDeUso();
		try {


			this.japeSession = JapeSession.open(); // abre a sessão


			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : numerosNotas) {
						final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						// valida se a nota é do mesmo tipo das outras nota do lote, independente da
						// empresa
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// The "I-E-A-R-S" test is a substring match on one-letter statuses, so
						// statuses outside it, such as V, are accepted.
						if ((StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) && ("L".equals(notaVO.asString("STATUSNOTA")))
								&& ((StringUtils.isEmpty(notaVO.asString("STATUSCTE")))
										|| (!StringUtils.isEmpty(notaVO.asString("STATUSCTE")) && "I-E-A-R-S".indexOf(notaVO.asString("STATUSCTE")) < 0))) {
							// carrega as empresas das notas e marca seus modelos com o tipo de emissão FSDA
							ServicosCTeHelper.this.carregaEmpresasAgrupandoNotas(numerosNotas);

							for (final Empresa empresa : ServicosCTeHelper.this.empresas) {
								for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
									modeloDocumento.tipoEmissao = 5;
								}
							}
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(5)); // 5 pertence ao tipo de Emissão de FSDA
							notaEntity.setValueObject((EntityVO) notaVO);
						} else if ("I".equals(notaVO.asString("STATUSCTE"))) {// se a nota já tiver sido
							// enviada
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já foi enviado e não pode ser marcado como FSDA.");
						} else if ("E".equals(notaVO.asString("STATUSCTE"))) {// se a nota estiver
							// aguardando autorização
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " está aguardando autorização e não pode ser marcado como FSDA.");
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {// se a nota já tiver sido
							// aprovada
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já foi aprovado e não pode ser marcado como FSDA.");
						} else if ("R".equals(notaVO.asString("STATUSCTE"))) {// se a nota estiver
							// aguardando correção
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " está aguardando correção e não pode ser marcado como FSDA.");
						} else if ("S".equals(notaVO.asString("STATUSCTE"))) {// se a nota tiver sido
							// enviada como EPEC
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " foi enviada como EPEC e não pode ser marcado como FSDA.");
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {// se a nota já
							// tiver a chave
							// CTE
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " já possui chave CT-e gerada e não pode ser marcado como FSDA.");
						} else {
							ServicosCTeHelper.this.relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota + " ainda não foi confirmado e não pode ser marcado como FSDA.");
						}
					}
				}
			});
		} finally {
			JapeSession.close(this.japeSession);
		}
	}

	/**
	 * Replaces the stored ArquivoCTe XML of every loaded nota; imprimirDacte calls it right after
	 * regenerating the XML under FSDA.
	 */
	private void salvarXmlNotasDacte() throws Exception {
		for (final Empresa empresa : empresas) { // percorre as empresas carregadas
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (final DocumentoEletronico cte : modeloDocumento.notas) {
					salvarXmlNota(cte);
				}
			}
		}
	}

	/**
	 * Clears TPEMISCTE on each CT-e nota, stopping at the first one that is not a CT-e. An FSDA
	 * nota that already has a key throws, which ends the loop; the message treats such a nota as
	 * having had its DACTE printed.
	 */
	public void desmarcarFSDA(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {

			this.japeSession = JapeSession.open();

			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : numerosNotas) {
						final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						// valida se a nota é do mesmo tipo das outras nota do lote, independente da empresa
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						if ((notaVO.asInt("TPEMISCTE") == 5) && (!StringUtils.isEmpty(notaVO.asString("CHAVECTE")))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03979", new Exception("O CT-e " + notaVO.asInt("NUNOTA") + " não pode ser desmarcado como FSDA pois o DACTE já foi impresso."));
						}

						notaVO.setProperty("TPEMISCTE", null);

						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(this.japeSession);
		}
	}

	/**
	 * camposAlterados is a comma-separated list of hyphen-joined element paths (parsed in
	 * EventoCartaCorrecaoCTe.getDetElemento), and cteElement is the CT-e XML whose current values
	 * are read. enviar then builds, signs, sends and stores the event.
	 */
	public void enviarCartaCorrecao(final BigDecimal nuNota, final String camposAlterados, final Element cteElement) throws Exception {
		final EventoCartaCorrecaoCTe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoCTe();
		eventoCartaCorrecaoNFe.setCamposAlterados(camposAlterados);
		eventoCartaCorrecaoNFe.setCteElement(cteElement);
		eventoCartaCorrecaoNFe.enviar(nuNota);
	}

    /**
     * Links notas to an open CT-e contingency (TIPODOC C, no DHFECHAMENTO) of the given type. A
     * manual one (TIPOCONTING M) is preferred, then an automatic one (A), and an automatic one is
     * created when none exists. For types 7 and 8 the stored type is what SvcCTePorUf returns for
     * the empresa's UF. Notas are linked only while that contingency has no NotaContingencia rows,
     * so a contingency that already has notas gets no more.
     */
    private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception
    {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISCTE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");

        Object[] finderArguments = null;

        // Tipos 7 e 8: o SVC é definido pela UF da empresa
        if (tipoEmissao == 7 || tipoEmissao == 8)
        {
            finderArguments = new Object[] { empresa.codigo, SvcCTePorUf.buscaSvcPorUf(empresa.uf), "M" };
        }
        else
        {
            finderArguments = new Object[] { empresa.codigo, tipoEmissao, "M" };
        }

        finder.setFinderArguments(finderArguments);
        DynamicVO contingenciaVO = null;

        Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
        if (contingencias.isEmpty())
        {
            // Se não houver contingências manuais abertas, são buscadas as automáticas.
            // Se não houver alguma, uma contingência automática é aberta.
            finderArguments[2] = "A";
            finder.setFinderArguments(finderArguments);
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
            if (contingencias.isEmpty())
            {
                contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
                contingenciaVO.setProperty("CODEMP", empresa.codigo);
                contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
                contingenciaVO.setProperty("TIPODOC", "C");
                // Every contingency created here gets TPEMISNFE 2, whatever its CT-e type.
                contingenciaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(2));

                if (tipoEmissao == 7 || tipoEmissao == 8)
	            {
                    contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
	            }
	            else
	            {
	                contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(tipoEmissao));
	            }
                contingenciaVO.setProperty("TIPOCONTING", "A");
                contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);
                dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
            }
            // Run again after the insert so the row is read back with its generated NUCONTING.
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
        }

        contingenciaVO = contingencias.iterator().next();  //aqui será usada a primeira contingencia encontrada para o tipo de emissão.
        // NUCONTING is written into the criteria text rather than bound as an argument.
        FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia", "this.NUCONTING = " + contingenciaVO.asBigDecimal("NUCONTING"));
        Collection<DynamicVO> notasContingencias = dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);
        if (notasContingencias.isEmpty()) {
            for (DocumentoEletronico cte : notas)
            {
                DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
                notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
                notaContingenciaVO.setProperty("NUNOTA", cte.numeroUnico);
                dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
            }
        }
    }

    /**
     * Closes every open automatic CT-e contingency of the empresa for types 4, 5, 7 and 8 by
     * stamping DHFECHAMENTO; manual ones stay open. It runs when a normal-type send is accepted.
     */
    private void fechaContingencias(Empresa empresa) throws Exception
    {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISCTE IN (4,5,7,8) AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");
        finder.setFinderArguments(new Object[] {empresa.codigo});
        Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);
        for (PersistentLocalEntity contingenciaEntity : contingencias)
        {
            DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
            contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
            contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
        }
    }

    public void gerarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception
    {
        // Every model is forced to EPEC (4) before lotes are built. gerarLotes is then called with
        // carregarEmpresas false, because reloading would rebuild empresas and drop that setting.
        carregaEmpresasAgrupandoNotas(numerosNotas);
        for (Empresa empresa : empresas)
        {
            RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
            {
                modeloDocumento.tipoEmissao = 4;
            }
        }

        // As empresas já foram carregadas acima
        gerarLotes(numerosNotas, false);

    }

    /**
     * Static service entry point. It confirms the notas, runs lote generation only for those
     * confirmed, using the client's contingency choices, writes the result into the service
     * context, and then appends tracking entries for every confirmed nota that is not authorised
     * (STATUSCTE other than A).
     */
    public static void gerarLoteCTe(Collection<BigDecimal> numerosNotas) throws Exception
    {
        ServiceContext ctx = ServiceContext.getCurrent();
        Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<BigDecimal>();

        BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);
        ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = null;

        if (!numeroNotasConfirmadas.isEmpty())
        {

            ServicosCTeHelper cteHelper = new ServicosCTeHelper();
            // buildContingenciasPorEmpresa reads the user's contingency choices from the request;
            // they are consulted when an empresa's contingency setting is D.
            cteHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
            cteHelper.gerarLotes(numeroNotasConfirmadas);
            relatorioServico = cteHelper.getRelatorioServicos();
        }
        else
        {
            relatorioServico = new ServicosNFeHelper2.RelatorioServicosNfe();
        }

        ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);
        
        Collection<BigDecimal> notasAcompanhamento = new ArrayList<BigDecimal>();
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO notaVO;
        for (BigDecimal nuNota : numeroNotasConfirmadas)
        {
            // Each nota is read again after the run, so the status seen here is the one stored by
            // the pipeline.
            notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            
            if (!"A".equals(notaVO.asString("STATUSCTE")))
            {
                notasAcompanhamento.add(nuNota);
            }
        }
                
                
        Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas(notasAcompanhamento);
        ctx.getBodyElement().addContent(acompanhamentosNotas);
    }

    public void gerarLotes(final Collection<BigDecimal> numerosNotas) throws Exception
    {
        // The default path reloads empresas from the notas.
        gerarLotes(numerosNotas, true);
    }

    /**
     * Ordered pipeline in which each step reads what earlier steps left in empresas. It returns
     * without sending when the input is empty, no empresa was loaded, or a contingency choice must
     * be asked of the user. Steps that write run in their own transactions, while signing, sending
     * and polling run outside them. The finally always records occurrences and, after a connection
     * failure, clears STATUSCTE; remittance notas are processed only when the pipeline did not
     * throw.
     */
    public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean carregarEmpresas) throws Exception
    {
        if (numerosNotas.isEmpty())
        {
            return;
        }

        // Cleared first; validarLicencaDeUso runs before the try, so a licence failure leaves no
        // session to close.
        japeSession = null;

        validarLicencaDeUso();

        try
        {
            japeSession = JapeSession.open();

            try
            {
                if (carregarEmpresas)
                {
                    carregaEmpresasAgrupandoNotas(numerosNotas);
                }

                if (empresas.isEmpty())
                {
                    return;
                }

                for (Empresa empresa : empresas)
                {
                    RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
                }

                // Resolves emission types as a side effect. True means some empresa needs the
                // user's contingency choice: a client event was raised and the request ends here,
                // though occurrences are still recorded in the finally.
                if (solicitarContingenciasCTe())
                {
                    return;
                }

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        // Builds each nota's XML and key; notas not yet numbered get a key built
                        // from a temporary number 1 that is not saved.
                        gerarXmlNotas();
                    }
                });

                // With basic validation on, invalid notas are dropped and empresas left without
                // valid notas are removed before numbering, so they use up no numbers.
                if (aplicarValidacaoBasica)
                {
                    validarXmlsNotas();
                    removeEmpresasSemNotasValidas();
                }

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        // Numbering comes after validation and before signing, because the real
                        // number changes the key, tpEmis, cDV and billing numbers inside the XML,
                        // which must be final when signed.
                        numerarNotas();
                    }
                });

                // Signing calls the service for each nota and saves every signed XML in its own
                // nested transaction.
                assinarXmlsNotas();

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        // QR codes are computed from the signed XML and keys and kept in
                        // qrCodePorChave, which the next step reads.
                        gerarUrlQRCode();
                    }
                });

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        // Writes each QR code into its XML as qrCodCTe or a new infCTeSupl, then
                        // saves the XML again.
                        adicionaInfSuplementarNoXml();
                    }
                });

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        // Notas already placed in a lote (status I) are queried by key so they are
                        // not sent twice; this also sets each empresa's notasAhEnviar.
                        consultarNotasQueJaForamEnviadas();
                    }
                });

                // Builds lotes, sends them and polls their results; polling fills
                // protocolosPorChave, which processaRetornoLotes reads next.
                gerarLotes();
                enviarLotes();
                buscarProcessamentoLotes();

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        processaRetornoLotes();
                    }
                });

                processarCompensacao();

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        solicitaImpressoes();
                    }
                });

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        enviarEmails();
                    }
                });
            }
            finally
            {
                // Runs whether or not the pipeline threw, so occurrences are always recorded and,
                // after a connection failure, statuses are cleared for a later retry.
                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        registrarOcorrencias();
                        if (houveFalhaConexao)
                        {
                            resetStatusNotas();
                        }
                    }
                });
            }

            // Outside the inner finally, so remittance notas are processed only when the steps
            // above completed.
            processarNotasRemessa();
        }
        finally
        {
            JapeSession.close(japeSession);
        }
    }

    /**
     * QR codes are allowed only when both configured start dates (latest technical note and QR
     * code) are unset or already past, and the empresa's versaoNTCTe is 9999 or 0. Both date
     * fields are refreshed as a side effect.
     */
    private boolean podeGerarQRCode(Empresa empresa)
    {
        paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.ult.nota.tecnica.cte", empresa.uf, CTeUtils.DATA_INI_ULT_NT_CTE);
        paramDtInicioCteQrCode = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.cte.qrcode", empresa.uf, CTeUtils.DATA_INI_QR_CODE);

        if ((paramDtInicioUltimaNT != null && paramDtInicioUltimaNT.getTime() >= System.currentTimeMillis()) ||
            (paramDtInicioCteQrCode != null && paramDtInicioCteQrCode.getTime() >= System.currentTimeMillis()) ||
            (empresa.versaoNTCTe != 9999 && empresa.versaoNTCTe != 0))
        {
            return false;
        }

        return true;
    }

    private boolean ehCTeSincrono(Empresa empresa)
    {
        // Synchronous sending applies when the latest technical note date is unset or past,
        // versaoNTCTe is 9999 or 0, and envioSincronoCTe is S. It is worked out again on every
        // call, so the answer can change during a run if the configured date is crossed.
        paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.ult.nota.tecnica.cte", empresa.uf, CTeUtils.DATA_INI_ULT_NT_CTE);

        if ((paramDtInicioUltimaNT != null && paramDtInicioUltimaNT.getTime() >= System.currentTimeMillis()) ||
                (empresa.versaoNTCTe != 9999 && empresa.versaoNTCTe != 0) 
                || !"S".equals(empresa.envioSincronoCTe))
        {
            return false;
        }

        return true;
    }

    /**
     * Signs each unsigned nota through SanNFe.cteAssinarXml and saves the signed XML. CT-e OS and
     * synchronous sending sign the CTe element itself; the others are wrapped in a temporary
     * enviCTe with idLote 1, and the signed CTe is taken back out of it. A signing failure goes to
     * tratarXmlInvalido with the iterator, which can remove the nota.
     */
    private void assinarXmlsNotas() throws Exception
    {
        for (Empresa empresa : empresas)
        {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambienteCTe);
                params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

                try
                {
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                }
                catch (Exception e1)
                {}

                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();

                while (ite.hasNext())
                {
                    final DocumentoEletronico cte = ite.next();
                    // params is shared by all notas of the model, so the per-nota keys are
                    // overwritten on each pass.
                    params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");

                    // Notas loaded from stored XML are flagged signed by carregarXmlNota and are
                    // skipped.
                    if (cte.xmlAssinado)
                    {
                        continue;
                    }

                    addCustomParams(params, cte.codModDoc, empresa.versaoCTe);
                    String ehSincrono = ehCTeSincrono(empresa) ? "S" : "N";
                    params.put("ehSincrono", ehSincrono);

                    // CT-e OS e envio síncrono assinam o próprio documento; os demais vão dentro de um enviCTe
                    Element enviCTe;
                    if (cte.ehCTeOS || "S".equals(ehSincrono))
                    {
                        enviCTe = cte.xml;

                        if (cte.ehCTeOS)
                        {
                            // Only CT-e OS gets the version attribute on its own element; in the
                            // synchronous case the element keeps the version it was built with.
                            XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
                        }
                    }
                    else
                    {
                        enviCTe = new Element("enviCTe");
                        XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
                        XMLUtils.addContentElement(enviCTe, "idLote", "1");
                        // detach is needed because a JDOM element can have only one parent, and
                        // cte.xml may still sit in an earlier document.
                        enviCTe.addContent(cte.xml.detach());
                    }

                    XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);

                    NFeServiceReturn retornoServico = null;

                    try
                    {
                        retornoServico = SanNFe.getInstance().cteAssinarXml(new Document(enviCTe), params);

                        if (retornoServico != null)
                        {
                            Element returnElement = retornoServico.getXmlSigned().getRootElement();

                            if (cte.ehCTeOS || "S".equals(ehSincrono))
                            {
                                cte.xml = returnElement;
                            }
                            else
                            {
                                // The signed CTe is pulled out of the signed enviCTe by name in
                                // the CT-e namespace.
                                cte.xml = returnElement.getChild("CTe", Constants.NAMESPACE_CTE);
                            }

                            japeSession.execWithTX(new JapeSession.TXBlock()
                            {
                                @Override
                                public void doWithTx() throws Exception
                                {
                                    salvarXmlNota(cte);
                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        tratarXmlInvalido(ite, cte, e);
                    }
                    finally
                    {
                        // Detaching in every case frees cte.xml from the wrapper or the signed
                        // document, so later steps can place it in a new parent.
                        cte.xml.detach();
                    }
                }
            }
        }
    }

    /**
     * Replaces the nota's ArquivoCTe row: any existing row with this NUNOTA is deleted, then a new
     * one is created with the key and XML. Columns of the old row, such as protocol XML, are not
     * carried over.
     */
    private void salvarXmlNota(DocumentoEletronico cte) throws Exception
    {
        dwfFacade.removeByCriteria(new FinderWrapper(getInstanceNameArquivosXML(), "this.NUNOTA = " + cte.numeroUnico));
        DynamicVO arquivoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
        arquivoNFeVO.setProperty("NUNOTA", cte.numeroUnico);
        arquivoNFeVO.setProperty("CHAVECTE", cte.chave.getChave());
        arquivoNFeVO.setProperty("XML", xmlOut.outputString(cte.xml).toCharArray());
        dwfFacade.createEntity("ArquivoCTe", (EntityVO) arquivoNFeVO);
    }

    /**
     * Builds lotes only for empresas that still have notas to send. Types 1, 7 and 8 get SEFAZ
     * lotes, type 4 gets EPEC lotes, and other types such as FSDA (5) get none.
     */
    private void gerarLotes() throws Exception
    {
        for (final Empresa empresa : empresas)
        {
            if (!empresa.notasAhEnviar)
            {
                continue;
            }

            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
            {
                switch (modeloDocumento.tipoEmissao)
                {

                    case 1:
                    case 7:
                    case 8:
                        gerarLotesSefaz(empresa, modeloDocumento);
                        break;
                    case 4:
                        gerarLotesEpec(empresa, modeloDocumento);
                        break;
                }
            }
        }
    }

    private void gerarLotesSefaz(final Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception
    {
        if (modeloDocumento.notas == null || modeloDocumento.notas.size() < 1)
        {
            return;
        }

        LoteNFe loteCTe = buildLoteCTe(modeloDocumento.codigo);
        final LoteNFe loteNFe = loteCTe;

        this.japeSession.execWithTX(new JapeSession.TXBlock()
        {
            public void doWithTx() throws Exception
            {
                persistirLote(empresa, loteNFe);
            }
        });

        modeloDocumento.addLote(loteCTe, empresa.uf);

        for (final DocumentoEletronico conhecimentoTransporteEletronico : modeloDocumento.notas)
        {
            if (!conhecimentoTransporteEletronico.enviar)
            {
                continue;
            }

            int tamanhoXmlNotaEmBytes = this.getXmlSizeInBytes(conhecimentoTransporteEletronico.xml);
            // A new lote starts when the nota would push the estimate past 500000 bytes, when the
            // lote already holds maximoNotasPorLote notas, or when it holds one nota and sending
            // is CT-e OS or synchronous. For example 480000 bytes plus a 30000-byte nota gives
            // 510000, so a new lote is opened.
            int tamanhoEstimado = tamanhoXmlNotaEmBytes + loteCTe.tamanhoLote;

            // Novo lote ao exceder o tamanho ou a quantidade máxima; CT-e OS e envio síncrono vão um por lote
            if ((tamanhoEstimado > 500000) || (loteCTe.notas.size() >= empresa.maximoNotasPorLote) || 
                    ((conhecimentoTransporteEletronico.ehCTeOS || ehCTeSincrono(empresa)) && loteCTe.notas.size() == 1))
            {
                loteCTe = buildLoteCTe(modeloDocumento.codigo);

                LoteNFe loteCTe2 = loteCTe;

                this.japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        persistirLote(empresa, loteCTe2);
                    }
                });

                modeloDocumento.addLote(loteCTe, empresa.uf);
            }

            loteCTe.addNota(conhecimentoTransporteEletronico, getXmlSizeInBytes(conhecimentoTransporteEletronico.xml));
            LoteNFe loteCTe3 = loteCTe;

            this.japeSession.execWithTX(new JapeSession.TXBlock()
            {

                public void doWithTx() throws Exception
                {
                    PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", conhecimentoTransporteEletronico.numeroUnico);

                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    notaVO.setProperty("NULOTECTE", loteCTe3.numeroLote);
                    notaVO.setProperty("STATUSCTE", "I");
                    notaEntity.setValueObject((EntityVO) notaVO);
                    conhecimentoTransporteEletronico.status = "I";
                }
            });
        }
    }

    /**
     * Each EPEC lote carries one nota: from the second nota on, the count test always opens a new
     * lote, so three notas give three lotes in empresa.lotesDpec. A lote is persisted once, when
     * its first nota arrives, guarded by loteEhNovo. opcaoEnvio comes from the model's type and
     * UF, and codModDoc from the nota.
     */
    private void gerarLotesEpec(final Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception
    {
        boolean loteEhNovo = true;
        LoteNFe loteCTe = buildLoteCTe();
        empresa.lotesDpec.add(loteCTe);

        for (final DocumentoEletronico nfe : modeloDocumento.notas)
        {
            // The size counted is that of xmlDpec, the EPEC event XML, not the CT-e itself.
            int xmlSizeBytes = getXmlSizeInBytes(nfe.xmlDpec);
            // Cada lote EPEC leva uma única nota
            if (loteCTe.tamanhoLote + xmlSizeBytes > 500000 || (loteCTe.notas.size() >= 1))
            {
                loteCTe = buildLoteCTe();
                empresa.lotesDpec.add(loteCTe);
                loteEhNovo = true;
            }

            if (loteEhNovo)
            {
                final LoteNFe lotePersistente = loteCTe;
                this.japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        persistirLote(empresa, lotePersistente);
                    }
                });

                loteEhNovo = false;
            }

            loteCTe.notas.add(nfe);
            loteCTe.tamanhoLote += xmlSizeBytes;
            loteCTe.opcaoEnvio = Integer.valueOf(CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
            loteCTe.codModDoc = nfe.codModDoc;
        }
    }

    private LoteNFe buildLoteCTe(int codModDoc) throws Exception
    {
        // Lote numbers come from the TGFNUM sequence for NULOTE of LoteNotaFiscalEletronica, so
        // each call uses up a number.
        LoteNFe loteNFe = buildLoteCTe();
        loteNFe.codModDoc = codModDoc;
        return loteNFe;
    }

	private LoteNFe buildLoteCTe() throws Exception {
		LoteNFe loteCTe = new LoteNFe();
		loteCTe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		return loteCTe;
	}

	/**
	 * For each model, SEFAZ types go to solicitarAutorizacao. EPEC first marks every EPEC lote's
	 * notas with TPEMISNFE 4, then sends the EPEC events. params is rebuilt for each model with
	 * xmlAssinado true.
	 */
	private void enviarLotes() throws Exception {
		for (Empresa empresa : empresas) {
			if (!empresa.notasAhEnviar) {
				continue;
			}

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("xmlAssinado", "true");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
				params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
				try {
					params.put("debug.xml.log",
							String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ex) {
				}

				// 1 = normal, 7/8 = SVC, 4 = EPEC
				switch (modeloDocumento.tipoEmissao) {
					case 1:
					case 7:
					case 8:
						solicitarAutorizacao(empresa, params, modeloDocumento);
						break;
					case 4:
						marcarNotasEpec(empresa);
						enviarEpec(empresa, params);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Gathers every EPEC lote's event XML and key-to-NUNOTA entry into one EventoEpecCTe, linking
	 * each nota to an EPEC contingency in its own transaction, then sends them all with
	 * enviar(null). The session opened here is closed before sending, and the event opens its own.
	 */
	private void enviarEpec(final Empresa empresa, Map<String, String> params) throws Exception {
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();
		EventoEpecCTe epecEvento = new EventoEpecCTe(relatorioServicosCTe);
		epecEvento.xmlEpec = new ArrayList<>();
		epecEvento.notaPorChave = new HashMap<>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			for (LoteNFe loteCTe : empresa.lotesDpec) {
				for (final DocumentoEletronico cte : loteCTe.notas) {
					epecEvento.xmlEpec.add(cte.xmlDpec);
					epecEvento.notaPorChave.put(cte.chave.getChave(), cte.numeroUnico);
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							adicionaContingencia(empresa, Arrays.asList(cte), 4,
									"Contingencia EPEC em decorrencia de problemas tecnicos.");
						}
					});
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
		epecEvento.empresa = empresa;
		epecEvento.enviar(null);
	}

	private void marcarNotasEpec(final Empresa empresa) throws Exception {
		japeSession.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				for (LoteNFe loteCTe : empresa.lotesDpec) {
					marcarNotasComo(loteCTe.notas, 4);
				}
			}
		});
	}

	/**
	 * Writes the emission type into TPEMISNFE, not TPEMISCTE, of each nota's header.
	 */
	private void marcarNotasComo(List<DocumentoEletronico> listaNotas, int tipoEmissao)
			throws Exception, PersistenceException {
		for (DocumentoEletronico nfe : listaNotas) {
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(tipoEmissao));
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	@Override
	protected Map<String, String> buildParams(Empresa empresa) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambienteCTe);
		params.put("opcaoEnvio", "1");
		params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		try {
			params.put("debug.xml.log",
					String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception ex) {
		}

		return params;
	}

	/**
	 * Sends each lote of the model and records the answer. A single-nota CT-e OS lote, or any lote
	 * under synchronous sending, goes out as the bare signed CTe; otherwise the notas are wrapped
	 * in a new enviCTe carrying the lote number. Asynchronous replies are stored on the lote;
	 * synchronous and OS replies are processed at once.
	 */
	private void solicitarAutorizacao(final Empresa empresa, Map<String, String> params,
			final ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException {
		for (final LoteNFe loteCTe : modeloDocumento.lotes) {
			// Each lote must hold at least one nota by the time it is sent.
			if (loteCTe.notas.size() < 1) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03980",
						new IllegalStateException("Lote de CT-e está vazio!"));
			}

			params.put("idLote", String.valueOf(loteCTe.numeroLote));
			addCustomParams(params, loteCTe.codModDoc, empresa.versaoCTe);

			Element enviCTe = null;
			// CT-e OS is recognised only in single-nota lotes, matching gerarLotesSefaz, which
			// gives each OS nota its own lote.
			boolean ehCTeOS = (loteCTe.notas.size() == 1) && loteCTe.notas.iterator().next().ehCTeOS;
			if (ehCTeOS || ehCTeSincrono(empresa)) {
				enviCTe = loteCTe.notas.iterator().next().xml;
			} else {
				enviCTe = new Element("enviCTe");
				XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
				XMLUtils.addContentElement(enviCTe, "idLote", loteCTe.numeroLote);

				XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
				for (DocumentoEletronico cte : loteCTe.notas) {
					// The signed CTe elements are attached as they are; the finally removes them
					// again so each cte.xml is free for later steps.
					enviCTe.addContent(cte.xml);
				}
			}

			NFeServiceReturn retornoSefaz = null;
			try {
				Document cteDoc = new Document(enviCTe);

				// UFs listed in the parameter get compressed CT-e OS reception; the test is a
				// substring match on the list text.
				if (StringUtils.getNullAsEmpty(
						MGECoreParameter.getParameterAsString("mgecom.lista.uf.cteos.compactar.xml.recepcaoos"))
						.indexOf(empresa.uf) > -1)
					params.put("compactarRecepcaoCTeOS", "S");
				if (ehCTeOS) {
					retornoSefaz = SanNFe.getInstance().cteRecepcaoOS(cteDoc, params);
				} else if (ehCTeSincrono(empresa)) {
					params.put("ehCTeSincrono", "S");
					retornoSefaz = SanNFe.getInstance().cteRecepcaoLoteSincrono(cteDoc, params);
				} else {
					params.put("ehCTeSincrono", "N");
					retornoSefaz = SanNFe.getInstance().cteRecepcaoLote(cteDoc, params);
				}
			} catch (Exception e) {
				// A schema error anywhere in the cause chain becomes a registered
				// IllegalStateException with a formatted message; other failures pass through
				// unchanged.
				if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
					String errorMessage = formatErrorMessage(e.getMessage());

					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03981",
							new IllegalStateException(errorMessage));
				}
				throw e;
			} finally {
				if (!ehCTeOS) {
					enviCTe.removeChildren("CTe", Constants.NAMESPACE_CTE);
				}
			}

			if (retornoSefaz == null) {
				continue;
			}

			final Element xmlRetorno = retornoSefaz.getElement();
			// The namespace is removed so the child lookups below can use plain names.
			XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));

			// Synchronous and OS replies already carry the protocol, so they are handled now
			// instead of waiting for the poll.
			if (ehCTeOS || ehCTeSincrono(empresa)) {
				processaRetornoSincronoCTeOS(empresa, modeloDocumento, loteCTe, retornoSefaz);
				continue;
			}

			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
					String observacao = null;
					String numeroRecebimento = null;

					// 103 is the status whose reply carries infRec with nRec and tMed, which
					// buscarProcessamentoLotes needs to poll; the notas then become E in the
					// database and in memory.
					if (statusServico == 103) {
						Element infRec = xmlRetorno.getChild("infRec");
						numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
						loteCTe.numeroRecebimento = numeroRecebimento;
						loteCTe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

						for (DocumentoEletronico cte : loteCTe.notas) {
							PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
							DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
							notaVO.setProperty("STATUSCTE", "E");

							notaEntity.setValueObject((EntityVO) notaVO);
							cte.status = "E";
						}

						if ((modeloDocumento.tipoEmissao == 7)
								|| (modeloDocumento.tipoEmissao == 8)) {
							// Both SVC types are recorded with 7; adicionaContingencia turns 7 and
							// 8 into the UF's SVC code. A normal send instead closes the open
							// automatic contingencies.
							adicionaContingencia(empresa, loteCTe.notas, 7,
									"Contingencia SVC em decorrencia de problemas tecnicos.");
						} else {
							fechaContingencias(empresa);
						}
					} else {
						// Any other status is kept as "cStat - xMotivo" in the lote's OBSERVACAO.
						observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
					}

					// The lote row is updated in every case; NUMRECEB and OBSERVACAO stay null on
					// the branch that does not set them.
					PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
					DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
					loteVO.setProperty("NUMRECEB", numeroRecebimento);
					loteVO.setProperty("DHRECEB", parseDataRecebimento(xmlRetorno));
					loteVO.setProperty("OBSERVACAO", observacao);
					loteEntity.setValueObject((EntityVO) loteVO);
				}
			});
		}
	}

	/**
	 * Handles a synchronous or CT-e OS reply. Status 104 updates the contingency records the way
	 * 103 does on the asynchronous path, and any other status is kept as OBSERVACAO. The reply is
	 * then passed to processaRetornoBuscaProcessamento with the lote's only nota, so its protocol
	 * reaches protocolosPorChave.
	 */
	private void processaRetornoSincronoCTeOS(final Empresa empresa, final ModeloDocumento modeloDocumento, final LoteNFe loteCTe,
			final NFeServiceReturn retorno) throws Exception {
		japeSession.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				Element xmlRetorno = retorno.getElement();
				int statusLote = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
				String observacao = null;

				if (statusLote == 104) {
					if ((modeloDocumento.tipoEmissao == 7)
							|| (modeloDocumento.tipoEmissao == 8)) {
						adicionaContingencia(empresa, loteCTe.notas, 7,
								"Contingencia SVC em decorrencia de problemas tecnicos.");
					} else {
						fechaContingencias(empresa);
					}
				} else {
					observacao = statusLote + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
				}

				PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
				DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
				loteVO.setProperty("DHRECEB", parseDataRecebimento(xmlRetorno));
				loteVO.setProperty("OBSERVACAO", observacao);
				loteEntity.setValueObject((EntityVO) loteVO);
			}
		});

		processaRetornoBuscaProcessamento(loteCTe, loteCTe.notas.iterator().next(), retorno);
	}

	private void consultarNotasQueJaForamEnviadas() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					if (!"I".equals(cte.status)) {
						continue;
					}

					consultarStatusNotaPelaChave(empresa, cte.numeroUnico);

					Element xmlRetorno = respostaServico.getElement();
					XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
					int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
					// getStatusServicoNFe normalises the raw cStat; -1 is the value on which the
					// nota is sent again.
					codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

					if (codigoStatus == -1) {
						cte.enviar = true;
					} else {
						cte.enviar = false;

						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						// protCTe and infProt must be present in any reply that maps to something
						// other than -1.
						Element xmlProtocolo = xmlRetorno.getChild("protCTe").getChild("infProt");
						Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
						String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

						switch (codigoStatus) {
							case 100:
								notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
								notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
								notaVO.setProperty("STATUSCTE", "A");
								cte.status = "A";
								salvarXmlAutorizado(cte, xmlProtocolo, empresa);
								notaEntity.setValueObject((EntityVO) notaVO);
								break;
							case 110:
							case 301:
							case 302:
							case 303:
								numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
								notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
								notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
								notaVO.setProperty("STATUSCTE", "D");
								cte.status = "D";

								// The TOP swap for denied notas is skipped only when global serial
								// numbering is on, the TOP's ATUALEST is E or B, and the nota has
								// products with global serials.
								if (!NumeroSerieGlobalHelper.usaSerieGlobal()
										|| "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) == -1
										|| !NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
									trocaTopDenegada(notaVO, dwfFacade, notaEntity);
								}

								salvarXmlAutorizado(cte, xmlProtocolo, empresa);
								break;
						}
					}
				}
			}
		}

		// verifica se tem notas para serem enviadas para a sefaz
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// notasAhEnviar becomes true as soon as one nota of the model is still to be sent;
				// gerarLotes() and enviarLotes() skip empresas where it is false.
				empresa.notasAhEnviar = false;
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					if (cte.enviar) {
						empresa.notasAhEnviar = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Resolves every model's emission type and lists the empresas that must ask the user for a
	 * contingency choice, once per model needing it. When the list has entries, a client event
	 * carrying it is raised and true is returned, which stops gerarLotes.
	 */
	private boolean solicitarContingenciasCTe() throws Exception {
		Element listaEmpresas = new Element("listaEmpresas");
		XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "CTe");

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				resolveTiposEmissao(empresa, modeloDocumento);
				if (empresa.solicitarContingenciaUsuario) {
					Element empresaElement = new Element("empresa");
					XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
					XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
					listaEmpresas.addContent(empresaElement);
				}
			}
		}

		if ((listaEmpresas.getChildren("empresa") == null) || listaEmpresas.getChildren("empresa").isEmpty()) {
			return false;
		}

		ServiceContext currentContext = ServiceContext.getCurrent();
		currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);

		return true;
	}

	/**
	 * Numera as notas ainda sem número e atualiza a chave e o XML de cada uma.
	 */
	private void numerarNotas() throws Exception {
		// Only notas with NUMNOTA 0 are numbered. The new number changes the key, so the header
		// key fields, tpEmis and cDV in the XML and the billing numbers in cobr are rewritten
		// before signing.
		NumeracaoNotaHelper helper = new NumeracaoNotaHelper();

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

					// A nota ainda não foi numerada?
					if (notaVO.asInt("NUMNOTA") == 0) {
						helper.numerarNota(notaVO);

						// The key uses the model's resolved emission type, so contingency notas
						// get that type's digit.
						cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
						salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);

						Element infCTe = cte.xml.getChild("infCTe", Constants.NAMESPACE_CTE);
						if (infCTe != null) {
							Element ide = infCTe.getChild("ide", Constants.NAMESPACE_CTE);
							XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE_CTE), cte.chave.getTipoEmissao());
							XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE_CTE), cte.chave.getDigitoVerificador());

							atualizarNumNotaCobranca(infCTe, cte.chave.getNumeroNota());
						}

						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			}
		}
	}

	/**
	 * Sets billing numbers to the real nota number: nFat becomes the number, and each nDup shaped
	 * "number-parcel" keeps its parcel part under a new nine-digit prefix. For example nota 123
	 * turns "000000001-002" into "000000123-002". nDup values without exactly one hyphen are left
	 * as they are.
	 */
	private void atualizarNumNotaCobranca(Element infCTe, final BigDecimal numNota) throws Exception {
		if (infCTe == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03982",
					new Exception("Elemento infCTe não informado."));
		}

		if (numNota == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03983",
					new Exception("Número da Nota não informado."));
		}

		Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infCTe, "//cobr");
		if (cobrElem != null) {
			Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(cobrElem, "//fat//nFat");
			if (fatElem != null) {
				XMLUtils.setText(fatElem, numNota);
			}

			XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator() {
				@Override
				public void nextChild(Element dupElem) throws Exception {
					String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
					if (nDup != null) {
						String[] numNotaENumParcela = nDup.split("-");
						if (numNotaENumParcela.length == 2) {
							String novoNDup = StringUtils.stringZero(numNota, 9) + "-" + numNotaENumParcela[1];

							XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
						}
					}
				}
			});
		}
	}

	public void adicionaContingencias(Map<BigDecimal, String> contingenciasPorEmpresa) {
		// Choices are stored per empresa code; verificaContingenciaUsuario reads them when an
		// empresa's contingency setting is D.
		contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
	}

	public void cancelarCTe() throws Exception {
		// Cancels the nota in the inherited cancelamentoContext through the cancellation event,
		// once validarCancelamentoNFE approves. A NotaCancelada row that already has a
		// cancellation protocol only adds a notice to the local report, and the event is sent
		// anyway.
		if (!validarCancelamentoNFE(cancelamentoContext)) {
			return;
		}
		ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
		BigDecimal numeroNota = cancelamentoContext.cabVO().asBigDecimal("NUNOTA");
		carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { numeroNota }));
		Collection<?> notasCanceladas = this.dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();
		if (!notasCanceladas.isEmpty()) {
			DynamicVO notaCanceladaVO = (DynamicVO) notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCANCTE"))) {
				relatorioServicosCTe.addAviso(numeroNota, "Nota já está cancelada.");
			}
		}
		cancelarCTePorEvento(numeroNota, resultCanCTe, relatorioServicosCTe);
	}

	/**
	 * The justification must have 15 to 255 characters; 14 is rejected before any call. After
	 * sending, cStat, dhRegEvento and nProt from the reply's infEvento go into the result on
	 * cancelamentoContext, and the cancellation XML is e-mailed. When the reply has no infEvento,
	 * nothing is stored in the context.
	 */
	private void cancelarCTePorEvento(final BigDecimal numeroNota,
			ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			String motivoCancelamento = this.cancelamentoContext.motivoCancelamento();
			if ((motivoCancelamento.length() < 15) || (motivoCancelamento.length() > 255)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03984",
						new IllegalArgumentException(
								"A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres."));
			}
			ServicosCTeHelper.EventoCancelamentoCTe eventoCancelamentoCTe = new ServicosCTeHelper.EventoCancelamentoCTe(
					relatorioServicosCTe, motivoCancelamento);
			eventoCancelamentoCTe.enviar(numeroNota);
			Element infCancEl = null;
			if (eventoCancelamentoCTe.xmlRet != null) {
				infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoCTe.xmlRet, ".//infEvento");
			}
			if (infCancEl != null) {
				Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
				int cStat = Integer.valueOf(cStatEl.getText()).intValue();
				Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
				String strDhRegEvento = "";
				Timestamp dhRegEvento = null;
				if (dhRegEventoEl != null) {
					// The first 19 characters (date and time) are kept and the timezone suffix is
					// dropped before reformatting.
					strDhRegEvento = ComercialNFEUtils
							.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
					dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
				}
				Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				resultCanCTe.setNroProtocolo(nProt);
				resultCanCTe.setDhRecbtoNota(dhRegEvento);
				resultCanCTe.setStatusServ(cStat);
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe);
				resultCanCTe.setRelatorioServNFe(relatorioServicosCTe);
				this.cancelamentoContext.setResultadoCancelamentoNFe(resultCanCTe);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, BigDecimal numeroNota,
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
		enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe, false);
	}

	/**
	 * Runs the e-mail step in a transaction on the given session. Any failure becomes a warning
	 * instead of propagating, and the error text is shown only when cteJacancelado is true.
	 */
	public void enviarXmlCancelamentoPorEmail(final JapeSession.SessionHandle hnd, final BigDecimal numeroNota,
			final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, final boolean cteJacancelado) {
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServicosCTeHelper.this.enviarXmlCancelamentoPorEmail(numeroNota, cteJacancelado);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			relatorioServicosCTe.addAviso(numeroNota,
					"Erro ao enviar e-mail de cancelamento" + (cteJacancelado ? ": " + e.getMessage() : ""));
		}
	}

	@Override
	protected List<String> getDestinatarios(DynamicVO notaVO) {
		// In homologation (TPAMBCTE 2) mail goes only to the empresa's own address; otherwise to
		// the partner's EMAILCTE, falling back to EMAILNFE. Partner addresses may be split by
		// commas or semicolons, so a value with one comma and one semicolon gives three trimmed
		// entries, and blanks are dropped. A missing address adds a warning and returns an empty
		// list.
		List<String> destinatarios = new ArrayList<String>();
		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE"))) {
			String emailDest = notaVO.asString("Empresa.EMAIL");
			if (StringUtils.isEmpty(emailDest)) {
				this.relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
						"Amb.Homologação CTE: E-mail da empresa \"" + notaVO.asBigDecimal("CODEMP")
								+ "\" não foi definido.");
			} else {
				destinatarios.add(emailDest.trim());
			}
		} else {
			String emailDest = notaVO.asString("Parceiro.EMAILCTE");
			if (StringUtils.isEmpty(emailDest)) {
				emailDest = notaVO.asString("Parceiro.EMAILNFE");
			}
			if (StringUtils.isEmpty(emailDest)) {
				this.relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
						"Amb.Produção CTE: E-mail do parceiro \"" + notaVO.asBigDecimal("CODPARC")
								+ "\" não foi definido.");
			} else {
				emailDest = emailDest.replace(",", ";");
				String[] emails = emailDest.split(";");
				for (String m : emails) {
					if (StringUtils.getEmptyAsNull(m) != null) {
						destinatarios.add(m.trim());
					}
				}
			}
		}
		return destinatarios;
	}

	/**
	 * Looks the nota up in CabecalhoNota, or in NotaCancelada when it is already cancelled; in
	 * that case the model is taken as 57 and the empresa must be set up for CT-e. One queued
	 * e-mail is created per recipient, all sharing subject, body and attachments.
	 */
	public void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean cteJaCancelado) throws Exception {
		DynamicVO notaVO = null;
		if (!cteJaCancelado) {
			notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		} else {
			Collection<DynamicVO> notasCanceladasVO = this.dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { numeroNota }));
			if (notasCanceladasVO.isEmpty()) {
				this.relatorioServicos.getAvisos().put(numeroNota,
						String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
				return;
			}
			notaVO = (DynamicVO) notasCanceladasVO.iterator().next();
			if (!CTeUtils.ehCTeNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
				this.relatorioServicos.getAvisos().put(numeroNota, String
						.format("Empresa: %s, não configurado para CT-e", new Object[] { notaVO.asBigDecimal("CODEMP") }));
				return;
			}
		}
		List<String> emailsDestinatarios = getDestinatarios(notaVO);
		if (emailsDestinatarios.isEmpty()) {
			return;
		}
		int codModDoc = cteJaCancelado ? 57 : notaVO.asInt("TipoOperacao.CODMODDOC");
		String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
		String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
		Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);
		for (String mailDest : emailsDestinatarios) {
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota,
					notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}
	}

	private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
		StringBuffer messageBuff = new StringBuffer();
		messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		// Model 65 gets consumer-invoice wording, and every other model gets the
		// transport-document text.
		if (codModDoc == 65) {
			messageBuff.append(
					"<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
		} else {
			messageBuff
					.append("<p>Mensagem referente à Nota de Conhecimento de Transporte de número/Série [");
		}
		messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA"))
				.append("]");
		messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ")
				.append(notaVO.asString("Parceiro.NOMEPARC"));
		messageBuff.append(" - CNPJ/CPF [")
				.append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF")))
				.append("]</p><br/><br/>");
		messageBuff
				.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
		messageBuff.append(
				"acesse o site http://www.cte.fazenda.gov.br/consulta.aspx?tipoConsulta=resumo informando a chave de acesso CTe");
		messageBuff.append(notaVO.asString("CHAVECTE")).append(".</p><br><br>");
		insereLogoMeldariaSePermitido(messageBuff);
		messageBuff.append("</body></html>");
		return messageBuff.toString();
	}

	/**
	 * Attaches the cancellation distribution XML (XMLENVCLICANC), zipped when getTipoAnexo returns
	 * Z. When it is missing, it is built from the stored cancellation request and protocol, saved
	 * and read back. The attachment row is created at once and its NUANEXO returned.
	 */
	private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		DynamicVO anexoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

		String tipoAnexo = getTipoAnexo(notaVO);
		// Under Z the zip entry is named after the attachment with ".xml" appended, e.g. the key
		// followed by "-cte.zip.xml".
		String nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte" + ("Z".equals(tipoAnexo) ? ".zip" : ".xml");
		DynamicVO arquivoCTeVO = (DynamicVO) this.dwfFacade
				.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));

		char[] xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		if (xmlEnvio == null) {
			SAXBuilder xmlBuilder = new SAXBuilder();
			Element xmlCancelamento = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLCANC")))
					.getRootElement();
			Element xmlAutorizacao = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLPROTCANC")))
					.getRootElement();
			salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);
			arquivoCTeVO = (DynamicVO) this.dwfFacade
					.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));

			xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		}
		byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
		}
		anexoVO.setProperty("TIPO", "application/octet-stream");
		anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
		anexoVO.setProperty("ANEXO", conteudoXmlNFe);
		PersistentLocalEntity anexoEntity = this.dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
		anexoVO = (DynamicVO) anexoEntity.getValueObject();
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		return anexos;
	}

	/**
	 * Stores the protocol as XMLPROTCANC and a procCancNFe wrapper holding the request and then
	 * the protocol as XMLENVCLICANC. Both elements are detached first because they still belong to
	 * the documents they were parsed from.
	 */
	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento)
			throws Exception {
		PersistentLocalEntity arquivoNotaEntity = this.dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(),
				numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();
		arquivoNotaVO.setProperty("XMLPROTCANC", this.xmlOut.outputString(retCancNFe).toCharArray());
		Element procCancNFe = new Element("procCancNFe");
		procCancNFe.addContent(xmlCancelamento.detach());
		procCancNFe.addContent(retCancNFe.detach());
		arquivoNotaVO.setProperty("XMLENVCLICANC", this.xmlOut.outputString(procCancNFe).toCharArray());
		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);
	}

	private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc) {
		StringBuilder assuntoBuilder = new StringBuilder();
		assuntoBuilder.append("CT-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
		assuntoBuilder.append(" - Conhecimento de Transporte nro: ").append(notaVO.asBigDecimal("NUMNOTA"));
		return assuntoBuilder.toString();
	}

	/**
	 * Builds consSitCTe for the nota's stored key and leaves the reply in respostaServico, where
	 * callers read it. buildParams gives opcaoEnvio 1, so the query always goes to the normal
	 * service.
	 */
	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		notaVO.asInt("TipoOperacao.CODMODDOC");

		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chCTe", notaVO.asString("CHAVECTE"));
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());

		Map<String, String> params = buildParams(empresa);

		this.respostaServico = SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
	}

	@Override
	protected void buscarProcessamentoLotes() throws Exception {
		// params is shared by all empresas and lotes; each branch overwrites only the keys it
		// needs.
		Map<String, String> params = new HashMap<String, String>();
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if ((modeloDocumento.tipoEmissao != 4)
						&& (modeloDocumento.tipoEmissao != 5)) {
					RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo,
							empresa.ambienteCTe);
					params.put("uf", empresa.uf);
					params.put("cnpj", empresa.cgc);
					params.put("tipoAmbiente", empresa.ambienteCTe);
					params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

					try {
						params.put("debug.xml.log", String
								.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
					} catch (Exception e) {
						// the debug log flag is optional
					}
					// Skipped are single-nota lotes before version 4.00 that were CT-e OS or sent
					// synchronously; their reply was already processed when sent.
					for (LoteNFe loteCTe : modeloDocumento.lotes) {
						// single-document batches of synchronous CT-e or CT-e OS before 4.00 are not queried here
						if ((loteCTe.notas == null) || (loteCTe.notas.size() != 1)
								|| (empresa.versaoCTe >= 400) || (!(ehCTeSincrono(empresa)
										|| ((DocumentoEletronico) loteCTe.notas.iterator().next()).ehCTeOS))) {
							params.put("idLote", String.valueOf(loteCTe.numeroLote));
							// A lote's own opcaoEnvio wins when nonzero, as on lotes loaded by
							// carregaLotes; otherwise the model's type and UF decide.
							params.put("opcaoEnvio", loteCTe.opcaoEnvio != 0 ? String.valueOf(loteCTe.opcaoEnvio)
									: CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao,
											empresa.uf));
							NFeServiceReturn retorno = null;
							if (loteCTe.numeroRecebimento != null) {
								params.put("nRec", loteCTe.numeroRecebimento.toString());
								params.put("tMed", loteCTe.tempoMedio);
								Element consReciCTe = new Element("consReciCTe");
								XMLUtils.setAttibuteValue(consReciCTe, "versao",
										CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
								XMLUtils.addContentElement(consReciCTe, "tpAmb", empresa.ambienteCTe);
								XMLUtils.addContentElement(consReciCTe, "nRec",
									loteCTe.numeroRecebimento);
								XMLUtils.setNamespaceRecursively(consReciCTe,
										getNamespace());
								retorno = SanNFe.getInstance().cteRetRecepcao(new Document(consReciCTe), params);
								processaRetornoBuscaProcessamento(loteCTe, null, retorno);
								if (this.notasJaAutorizadas != null) {
									// Switched off before the per-key query so its replies do not
									// add the same notas again.
									this.consultarLoteCteJaAutorizados = false;
									for (Map.Entry<String, DocumentoEletronico> mapCtes : this.notasJaAutorizadas
											.entrySet()) {
										DocumentoEletronico cte = mapCtes.getValue();
										retorno = consultarSituacaoCte(params, empresa, cte);
										processaRetornoBuscaProcessamento(null, cte, retorno);
									}
								}
								continue;
							}
							for (DocumentoEletronico cteLote : loteCTe.notas) {
								retorno = consultarSituacaoCte(params, empresa, cteLote);
								processaRetornoBuscaProcessamento(null, cteLote, retorno);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Like consultarStatusNotaPelaChave, but for an in-memory document with the caller's params,
	 * and it returns the reply instead of storing it.
	 */
	private NFeServiceReturn consultarSituacaoCte(Map<String, String> params, Empresa empresa,
			DocumentoEletronico cteLote) throws Exception {
		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chCTe", cteLote.chave);
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());
		return SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
	}

	/**
	 * With cte null the reply is a lote result, and with cte set it is a single nota result. When
	 * the lote status is not 106, -1 or 105 and protCTe children exist, each protocol's infProt is
	 * stored in protocolosPorChave by key for processaRetornoLotes. Otherwise a mapped -1 or 106
	 * marks the target notas R in a new transaction, and 105 only warns that processing is still
	 * going on.
	 */
	private void processaRetornoBuscaProcessamento(final LoteNFe loteCTe, final DocumentoEletronico cte, NFeServiceReturn retorno) throws Exception { // NOSONAR
		Element xmlRetorno = retorno.getElement();
		// The namespace is cleared so children are found by plain name.
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		List<Element> xmlProtocolos = xmlRetorno.getChildren("protCTe");
		List<Integer> statusSemProt = Arrays.asList(106, -1, 105);
		int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
		int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);
		if (!statusSemProt.contains(codStatusLote) && (xmlProtocolos != null) && !xmlProtocolos.isEmpty()) {
			// Caso o status não seja (Lote não encontrado, Falha não identificada, processamento) o sistema deve prosseguir.
			for (Element xmlProtocolo : xmlProtocolos) {
				Element infProt = xmlProtocolo.getChild("infProt");
				String chaveCTe = XMLUtils.getRequiredContentChildAsString(infProt, "chCTe");
				this.protocolosPorChave.put(chaveCTe, xmlProtocolo.getChild("infProt"));
				
				int cStatus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(infProt, "cStat")).intValue();
				// Protocols with cStat 204 that match notas of this lote are kept in
				// notasJaAutorizadas, so buscarProcessamentoLotes can query those notas again by
				// key.
				if (this.consultarLoteCteJaAutorizados && cStatus == 204) {
					if ((loteCTe != null)) {
						if (this.notasJaAutorizadas == null) {
							this.notasJaAutorizadas = new HashMap<>();
						}
						for (DocumentoEletronico doc : loteCTe.notas) {
							if (chaveCTe.equals(doc.chave.getChave())) {
								this.notasJaAutorizadas.put(chaveCTe, doc);
							}
						}
					}
				}
			}
		} else if ((codigoStatus == -1) || (codigoStatus == 106)) { // NOSONAR
			// Lote não foi encontrado ou não identificado, então deve forçar o status da nota para aguardando correção.
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					
					@Override
					public void doWithTx() throws Exception {
						if (cte != null) {
							marcarStatusNotaComoAguardandoCorrecao(cte, xmlRetorno);
						} else {
							for (DocumentoEletronico cteLote : loteCTe.notas) {
								marcarStatusNotaComoAguardandoCorrecao(cteLote, xmlRetorno);
							}
						}
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		} else if (codigoStatus == 105) {
			String msg = "O CT-e foi enviado mas encontra-se em processamento. Por favor, tente buscar autorização mais tarde.";
			if (cte != null) {
				getRelatorioServicos().addAviso(cte.numeroUnico, msg);
			} else {
				for (DocumentoEletronico cteLote : loteCTe.notas) {
					getRelatorioServicos().addAviso(cteLote.numeroUnico, msg);
				}
			}
		}
	}

	@Override
	protected void carregarXmlNotas() throws Exception {
		// Loads stored, already signed XML for every nota, resolving emission types as it goes. A
		// nota without a key is an error, and so is ending with no nota loaded at all.
		int numNotasCarregadas = 0;
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico docEletronico = ite.next();
					resolveTiposEmissao(empresa, modeloDocumento);
					PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					carregarXmlNota(notaVO, docEletronico);
					if (docEletronico.chave == null) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03985", new IllegalStateException("Chave CT-e da nota não foi carregada."));
					}
					numNotasCarregadas++;
				}
			}
		}
		if (numNotasCarregadas == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03986", new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\n"
				+ "Isso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento."));
		}
	}

	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico cte) throws Exception {
		org.jdom.Document cteDoc;
		// Parses the ArquivoCTe XML into cte.xml, detached from its document so it can be placed
		// elsewhere, and flags it signed so signing is skipped. Missing or empty XML throws.
		DynamicVO arquivoCTeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());
		if (arquivoCTeVO == null || arquivoCTeVO.asClob("XML") == null || arquivoCTeVO.asClob("XML").length <= 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03987", new IllegalStateException("Não foi encontrado XML para a nota " + cte.numeroUnico));
		}
		cteDoc = xmlIn.build(new CharArrayReader(arquivoCTeVO.asClob("XML")));
		cte.xml = cteDoc.detachRootElement();
		cte.xmlAssinado = true;
	}

	/**
	 * Determina o tipo de emissão das notas do modelo de documento, caso ainda não tenha sido definido:
	 * 
	 * Envio "A": verifica se a SEFAZ está online e usa emissão normal (1); se não estiver, determina a contingência.
	 * Envio "B": determina a contingência primeiro; se nenhuma foi definida, usa emissão normal (1) quando a SEFAZ está online.
	 * Demais: determina a contingência.
	 * 
	 * Se o tipo de emissão não puder ser determinado e não for necessário solicitar a contingência ao usuário, lança uma exceção.
	 * @param empresa
	 * @param modeloDocumento
	 * @throws Exception
	 */
	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		// tipoEmissao -1 means unresolved; any other value returns at once, which is how preset
		// types from gerarEPEC or FSDA are kept. For example envio B with contingency C sets 4
		// directly and never queries SEFAZ.
		int codModDoc = modeloDocumento.codigo;
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		}
		if ("A".equals(empresa.tipoEnvioCTe)) {
			// 107 is the status treated as the service being in operation; the query uses the
			// normal service (1).
			int statusSEFAZ = getStatusServico(empresa, codModDoc, 1); // Verifica se a SEFAZ está online
			if (statusSEFAZ == 107) {
				modeloDocumento.tipoEmissao = 1;
			} else {
				determinaContingencia(empresa, modeloDocumento);
			}
		} else if ("B".equals(empresa.tipoEnvioCTe)) {
			determinaContingencia(empresa, modeloDocumento);
			// Under B the status query runs only when no contingency was set and the user need not
			// choose; contingency E already sets 1, so no query is made.
			if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
				int statusSEFAZ = getStatusServico(empresa, codModDoc, 1); // Verifica se a SEFAZ está online
				modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao;
			}
		} else {
			determinaContingencia(empresa, modeloDocumento);
		}
		// An unresolved type is allowed when the user must choose, since the choice comes back
		// later through adicionaContingencias.
		if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
			String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03988", new Exception(String.format(msg, empresa.codigo.intValue(), empresa.uf)));
		}
	}

	/**
	 * Maps contingenciaCTe to a type: A gives the UF's SVC; B gives the SVC when its status
	 * service answers 107, else EPEC (4); C gives EPEC; E gives normal (1). Other values leave the
	 * type as it was. Setting D is first replaced by the user's choice, and EPEC models are then
	 * checked.
	 */
	private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
		verificaContingenciaUsuario(empresa);
		if (!empresa.solicitarContingenciaUsuario) {
			if ("A".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);
			} else if ("B".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf); // Tenta o SVC-AN/RS
				int statusSVC = getStatusServico(empresa, modeloDocumento.codigo, modeloDocumento.tipoEmissao);
				if (statusSVC != 107) { // Se não estiver em operação, usa o EPEC
					modeloDocumento.tipoEmissao = 4;
				}
			} else if ("C".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 4;
			} else if ("E".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 1;
			}
		}
		validaDocumentosEmissaoEPEC(modeloDocumento);
	}

	private void validaDocumentosEmissaoEPEC(ModeloDocumento modeloDocumento) throws BusinessException {
		// Impede que notas que não sejam do tipo "Normal" sejam emitidas em EPEC
		if (modeloDocumento.tipoEmissao == 4) {
			// Only ConhecimentoDeTransporteEletronico instances with tipoCte "N" pass; one nota of
			// another type aborts the whole run.
			for (DocumentoEletronico documento : modeloDocumento.notas) {
				if (documento instanceof ConhecimentoDeTransporteEletronico) {
					ConhecimentoDeTransporteEletronico cte = (ConhecimentoDeTransporteEletronico) documento;
					if (!"N".equals(cte.tipoCte)) {
						throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03989", new BusinessException(
								"O CT-e com número único " + cte.numeroUnico + " não é do tipo \"Normal\" e não pode ser emitido com o tipo de emissão \"EPEC\"."));
					}
				}
			}
		}
	}

	private void verificaContingenciaUsuario(Empresa empresa) {
		// Setting D means the user picks. The empresa's setting is replaced by the stored choice,
		// and solicitarContingenciaUsuario stays true while no choice exists; after a choice the
		// empresa behaves as if set up with that letter.
		if ("D".equals(empresa.contingenciaCTe)) {
			empresa.contingenciaCTe = this.contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			empresa.solicitarContingenciaUsuario = empresa.contingenciaCTe == null;
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	/**
	 * Returns the service status, or -1 when the call fails with SanNFeException, e.g. when the
	 * service cannot be reached. IlegalUfException and other exceptions propagate.
	 */
	private int getStatusServico(Empresa empresa, int codModDoc, int tipoEmissaoCTe) throws Exception, IlegalUfException {
		int statusServico = -1;
		try {
			statusServico = consultaStatusServico(empresa, tipoEmissaoCTe, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) { // NOSONAR
			// ocorre quando não consegue conectar com o órgão em questão
			statusServico = -1;
		}
		return statusServico;
	}

	/**
	 * Processa o retorno do envio de lote, gravando os retornos da SEFAZ nas notas e nos registros dos arquivos XML.
	 * Quando as notas são autorizadas, este método gera as notas de remessa, se configurado.
	 * @throws ParseException
	 * @throws Exception
	 * @throws PersistenceException
	 */
	@Override
	protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {
		// Only lotes of SEFAZ types are handled. Notas without a protocol in protocolosPorChave
		// are left for a later query, and each of the others is handled in its own transaction via
		// executeOnTransaction after its header row is locked.
		for (Empresa empresa : this.empresas) { // para cada empresa a autorizar
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// para cada modelo de documento existente nas notas a autorizar
				if ((modeloDocumento.tipoEmissao != 4) && (modeloDocumento.tipoEmissao != 5)) {
					for (LoteNFe loteCTe : modeloDocumento.lotes) {
						for (DocumentoEletronico cte : loteCTe.notas) {
							final Element xmlProtocolo = this.protocolosPorChave.get(cte.chave.getChave());
							if (xmlProtocolo == null) {
								continue;
							}

							BlocoExecucao procNotaTask = new BlocoExecucao() {
								
								@Override
								public void executa() throws Exception {
									LockTableUtils.lockNotaBD(cte.numeroUnico);
									Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
									int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
									String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

									PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
									DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

									// The raw cStat is normalised first. Mapped 100 authorises,
									// 110 and 301 to 303 deny, and anything else marks the nota R
									// with the protocol's xMotivo.
									codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
									//Analisa o retorno para cada nota
									switch (codigoStatus) {
										case 100:
											// Autorizado
											notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
											notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
											notaVO.setProperty("STATUSCTE", "A");
											// Before the header is saved, the CT-e this one
											// replaces or annuls gets its SITUACAOCTE updated.
											ajustaSituacaoCTeOrigem(notaVO);
											cte.status = "A";
											salvarXmlAutorizado(cte, xmlProtocolo, empresa);
											notaEntity.setValueObject((EntityVO) notaVO);
											try {
												// Remittance errors are swallowed so they never undo
												// the authorisation already written.
												if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
													NotaRemessaHelper helper = new NotaRemessaHelper();
													ServicosCTeHelper.this.notasRemessa = new ArrayList<>();
													ServicosCTeHelper.this.notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA")));
												}
											} catch (Exception e) {
												// Ignora erro ao gerar Nota de Remessa
											}
											break;
	
										case 110: // Uso Denegado
										case 301:
										case 302:
										case 303:
											numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
											notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
											notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
											notaVO.setProperty("STATUSCTE", "D");
											cte.status = "D";
											// The TOP swap for denied notas is skipped only under
											// global serial numbering, when ATUALEST is E or B and
											// the nota has products with global serials.
											if (!NumeroSerieGlobalHelper.usaSerieGlobal() || "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) == -1 || !NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
												DocumentoEletronicoHelper.trocaTopDenegada(notaVO, ServicosCTeHelper.this.dwfFacade, notaEntity);
											}
											salvarXmlAutorizado(cte, xmlProtocolo, empresa);
											break;
										default:
											marcarStatusNotaComoAguardandoCorrecao(cte, xmlProtocolo, notaVO);
											notaEntity.setValueObject((EntityVO) notaVO);
										}
								}
							};
							executeOnTransaction(procNotaTask);
						}
					}
				}
			}
		}
	}

	/**
	 * For a substitute CT-e (TIPOCTE S), the origin found through TGFVAR gets SITUACAOCTE S. If
	 * that origin is itself an annulment (A), the search goes one step further to the CT-e the
	 * annulment refers to. For an annulment CT-e the origin gets A, and other types change
	 * nothing.
	 */
	private void ajustaSituacaoCTeOrigem(DynamicVO notaVO) throws Exception {
		if ("S".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			// The lookup uses the absolute value of NUNOTA.
			PersistentLocalEntity cteSubstituido = getNotaOrigem(notaVO.asBigDecimal("NUNOTA").abs(), this.dwfFacade);
			if (cteSubstituido != null) {
				DynamicVO cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					cteSubstituido = getNotaOrigem(cteSubstituidoVO.asBigDecimal("NUNOTA"), this.dwfFacade);
					cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				}
				cteSubstituidoVO.setProperty("SITUACAOCTE", "S");
				cteSubstituido.setValueObject((EntityVO) cteSubstituidoVO);
			}
		} else if ("A".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			PersistentLocalEntity cteAnulado = getNotaOrigem(notaVO.asBigDecimal("NUNOTA"), this.dwfFacade);
			if (cteAnulado != null) {
				DynamicVO cteAnuladoVO = (DynamicVO) cteAnulado.getValueObject();
				cteAnuladoVO.setProperty("SITUACAOCTE", "A");
				cteAnulado.setValueObject((EntityVO) cteAnuladoVO);
			}
		}
	}

	/**
	 * Returns the first CabecalhoNota whose NUNOTA is a NUNOTAORIG of the given nota in TGFVAR, or
	 * null when there is none.
	 */
	public static PersistentLocalEntity getNotaOrigem(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		Collection<?> notasOrigem = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota",
				"EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = this.NUNOTA)", new Object[]{nuNota}));
		if (!notasOrigem.isEmpty()) {
			return (PersistentLocalEntity) notasOrigem.iterator().next();
		}
		return null;
	}

	/**
	 * Stores the infProt element as XMLPROTAUTCTE and the distribution XML (cteProc or cteOSProc
	 * holding a clone of the CTe plus protCTe) as XMLENVCLI. The distribution XML is validated,
	 * but a failure only adds a warning and it is saved anyway. The _&CR&_ and _&LF&_ markers
	 * become the platform line separator.
	 */
	private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element xmlNota, Empresa empresa) throws Exception, PersistenceException {
		PersistentLocalEntity arquivoNFeEntity = this.dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
		DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();
		
		Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		// Detached because infProt still sits under protCTe in the reply.
		xmlNota.detach();
		protNFe.addContent(xmlNota);
		
		String protocoloXml = this.xmlOut.outputString(xmlNota);
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));
		arquivoNFeVO.setProperty("XMLPROTAUTCTE", protocoloXml.toCharArray());
		Element cteProc = docEletronico.ehCTeOS ? new Element("cteOSProc") : new Element(getRootTagName()); 
		
		XMLUtils.setAttibuteValue(cteProc, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
		// The CTe is cloned so cte.xml keeps no new parent.
		cteProc.addContent((Element) docEletronico.xml.clone());
		cteProc.addContent(protNFe);
		XMLUtils.setNamespaceRecursively(cteProc, getNamespace());
		String xmlEnvio = this.xmlOut.outputString(cteProc).replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, empresa.versaoCTe);
		params.put("ehCteOS", docEletronico.ehCTeOS ? "S" : "N");
		try {
			SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvio), params);
		} catch (Exception e) {
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) {
				msg = "[Erro interno]";
			}
			this.relatorioServicos.addAviso(docEletronico.numeroUnico, "Erro na validação do arquivo xml de distribuíção da nota. " + msg);
		}
		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	@Override
	protected void processarCompensacao() throws Exception {
		processarCompensacoes();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#solicitaImpressoes()
	 */
	@Override
	protected void solicitaImpressoes() throws Exception {
		// For non-FSDA models, only notas with status A or S are printed (when emiteNota) and get
		// a boleto (when emiteBoleto); FSDA models print every nota. Each nota runs in its own
		// transaction with its header locked, and both helpers' pending requests are reported once
		// at the end.
		final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		final BoletoHelper boletoHelper = new BoletoHelper();
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao != 5) {
					for (final LoteNFe loteCTe : modeloDocumento.lotes) {
						for (final DocumentoEletronico cte : loteCTe.notas) {
							final BlocoExecucao impNotaTask = new BlocoExecucao() {
								@Override
								public void executa() throws Exception {
									LockTableUtils.lockNotaBD(cte.numeroUnico);
									if ("A".equals(cte.status) || "S".equals(cte.status)) {
										if (cte.emiteNota) {
											impressaoNotaHelper.inicializaNota(cte.numeroUnico);
											impressaoNotaHelper.validacoesImpressaoNota();
											impressaoNotaHelper.imprimirNota();
										}
										if (cte.emiteBoleto) {
											boletoHelper.gerarBoletoPorNota(cte.numeroUnico);
										}
									}
								}
							};
							executeOnTransaction(impNotaTask);
						}
					}
				} else {
					for (final DocumentoEletronico cte : modeloDocumento.notas) {
						final BlocoExecucao impNotaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								LockTableUtils.lockNotaBD(cte.numeroUnico);
								impressaoNotaHelper.inicializaNota(cte.numeroUnico);
								impressaoNotaHelper.validacoesImpressaoNota();
								impressaoNotaHelper.imprimirNota();
							}
						};
						executeOnTransaction(impNotaTask);
					}
				}
			}
		}
		if (impressaoNotaHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}
		if (boletoHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#carregaLotes()
	 */
	@Override
	protected int carregaLotes() throws Exception {
		// Rebuilds modeloDocumento.lotes from each nota's stored lote number, and notas with no
		// lote are flagged not to send. The first nota's TPEMISCTE becomes the lote's opcaoEnvio,
		// and a later nota of the same lote with another type throws. Returns how many distinct
		// lotes were loaded.
		int lotesCarregados = 0;
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				final Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();
				for (final DocumentoEletronico docEletronico : modeloDocumento.notas) {
					if (docEletronico.numeroLote == null) {
						docEletronico.enviar = false;
						continue;
					}
					LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);
					final DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							docEletronico.numeroUnico);
					if (loteNFe == null) {
						final DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica",
								docEletronico.numeroLote);
						loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
						lotesProcessados.put(loteNFe.numeroLote, loteNFe);
						modeloDocumento.lotes.add(loteNFe);
						loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
						lotesCarregados++;
					} else {
						if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03990", new Exception(
									"Notas do mesmo lote (" + docEletronico.numeroLote + ") com tipos de emiss\u00e3o diferentes, verifique."));
						}
					}
					loteNFe.notas.add(docEletronico);
				}
			}
		}
		return lotesCarregados;
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#buildAssuntoEmailNota(br.com.meldaria.jape.vo.DynamicVO, int)
	 */
	@Override
	protected String buildAssuntoEmailNota(final DynamicVO notaVO, final int codModDoc) {
		// The subject uses the nine-digit number, e.g. NUMNOTA 42 gives "000000042"; a stored
		// correction letter (non-empty XMLENVCARTENVCLI) adds a CC-e suffix.
		String assunto = null;
		final StringBuffer assuntoBuf = new StringBuffer();
		assuntoBuf.append("Envio da CT-e - N.Doc ");
		assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		assuntoBuf.append(" - S\u00e9rie ");
		assuntoBuf.append(notaVO.asString("SERIENOTA"));
		final char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if (conteudo != null && conteudo.length > 0) {
			assuntoBuf.append(" + Carta de Corre\u00e7\u00e3o (CC-e)");
		}
		assunto = assuntoBuf.toString();
		return assunto;
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#mensagemEmailNota(br.com.meldaria.jape.vo.DynamicVO, int)
	 */
	@Override
	protected String mensagemEmailNota(final DynamicVO notaVO, final int codModDoc) throws Exception {
		// HTML body with number, series, empresa data, issue date (dd/MM/yyyy) and total. Null
		// texts become empty, while DTNEG and VLRNOTA are formatted directly and must be present.
		final StringBuffer messageBuf = new StringBuffer();
		final SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		messageBuf.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		messageBuf.append("<b>Seguem dados da CT-e em anexo.</b><br/><br/>");
		messageBuf.append("<table border=\"0\" style=\"font-famaly: verdana; font-size:12px;\">");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("N\u00famero do Documento:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9)).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("S\u00e9rie:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Raz\u00e3o Social:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.CGC"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.TELEFONE"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Data da Emiss\u00e3o:").append("</b></td>");
		messageBuf.append("\t<td>").append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
		messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA")))
				.append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("</table><br/>");
		messageBuf.append("<b>Mensagem gerada automaticamente. N\u00e3o responder.</b> <br><br>");
		insereLogoMeldariaSePermitido(messageBuf);
		messageBuf.append("</body></html>");
		return messageBuf.toString();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#buildAnexosEmailNota(br.com.meldaria.jape.vo.DynamicVO)
	 */
	@Override
	protected Collection<BigDecimal> buildAnexosEmailNota(final DynamicVO notaVO) throws Exception {
		// Up to three attachments: the CT-e distribution XML built by CTeUtils.buildXmlEnvCli, the
		// correction letter XML when one is stored, and a DACTE PDF from the first generated
		// print. The XML files are zipped when the attachment type is Z.
		final Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();
		DynamicVO anexoVO = null;
		final String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = null;
		String nomeXmlCCe = null;
		if ("Z".equals(tipoAnexo)) {
			nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte.zip";
			nomeXmlCCe = notaVO.asString("CHAVECTE") + "-cce.zip";
		} else {
			nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte.xml";
			nomeXmlCCe = notaVO.asString("CHAVECTE") + "-cce.xml";
		}
		byte[] conteudoXmlCTe = CTeUtils.buildXmlEnvCli(buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))), notaVO);
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlCTe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlCTe);
		}
		anexoVO = salvarAnexo(nomeXmlNFe, conteudoXmlCTe);
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		final char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if (conteudo != null && conteudo.length > 0) {
			byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI")).getBytes("UTF-8");
			if ("Z".equals(tipoAnexo)) {
				conteudoXmlCCe = ZipUtils.zip(nomeXmlCCe + ".xml", conteudoXmlCCe);
			}
			anexoVO = salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}
		final Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));
		if (impressoesList != null && !impressoesList.isEmpty()) {
			final DynamicVO impressaoVO = impressoesList.iterator().next();
			final byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
			if (bytes != null) {
				final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				// The stored content is a serialised Java object; only JasperPrint content becomes
				// a PDF, and anything else is skipped.
				final ObjectInputStream ois = new ObjectInputStream(bais);
				final Object content = ois.readObject();
				if (content instanceof JasperPrint) {
					final JasperPrint jasperPrint = (JasperPrint) content;
					final byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
					DynamicVO anexoDanfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVECTE") + "-dacte.pdf");
					final PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem",
							(EntityVO) anexoDanfeVO);
					anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
					anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
				}
				ois.close();
				bais.close();
			}
		}
		return anexos;
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#resetStatusNotas()
	 */
	@Override
	protected void resetStatusNotas() throws PersistenceException, Exception {
		// Clears STATUSCTE on every loaded nota; gerarLotes calls this after a connection failure
		// so the notas can be sent again.
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (final DocumentoEletronico documentoEletronico : modeloDocumento.notas) {
					final PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							documentoEletronico.numeroUnico);
					final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					notaVO.setProperty("STATUSCTE", null);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}

	/**
	 * Returns the stored XML pretty-printed or, when there is none, XML generated on the spot with
	 * a key of emission type 1. Lookup errors are swallowed and treated as no stored XML.
	 * Simplified CT-e TOPs (TIPOCTE P or T) use the simplified generator.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(final BigDecimal numeroNota) throws Exception {
		final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		DynamicVO arquivoNotaVO = null;
		try {
			final BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) dwfFacade
					.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), nunota);
		} catch (final Exception e) {

		}
		Document docCTe = null;
		
		if (arquivoNotaVO != null && arquivoNotaVO.asClob("XML") != null) {
			docCTe = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		} else {
			final boolean ehCteSimpl = "P".equals(notaVO.asString("TipoOperacao.TIPOCTE"))
					|| "T".equals(notaVO.asString("TipoOperacao.TIPOCTE"));
			final GeradorXmlCTe geradorXml = ehCteSimpl ? GeradorXmlCTeSimpl.getInstanceSimpl()
					: GeradorXmlCTe.getInstance();
			final ChaveNFe chaveCTe = ChaveNFe.montaChaveNFe(notaVO, 1);
			final Element xmlCTe = geradorXml.gerarXmlNota(numeroNota, chaveCTe);
			docCTe = new Document(xmlCTe);
			geradorXml.releaseResources();
		}
		final XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		final CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docCTe, out);
		return out.getInternalBuffer();
	}

	private void gerarXmlNotas() throws Exception, SQLException {
		// Called with false, so emission types are resolved while the XML is generated.
		gerarXmlNotas(false);
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#gerarXmlNotas(boolean)
	 */
	@Override
	protected void gerarXmlNotas(final boolean tipoEmissaoResolvido) throws Exception, SQLException {
		GeradorXmlCTe geradorXmlCTe = GeradorXmlCTe.getInstance();
		for (final Empresa empresa : empresas) {
			RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				boolean enviadaEpec;
				final Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					final DocumentoEletronico cte = ite.next();
					final PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							cte.numeroUnico);
					final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					final boolean ehCteSimpl = "P".equals(notaVO.asString("TipoOperacao.TIPOCTE"))
							|| "T".equals(notaVO.asString("TipoOperacao.TIPOCTE"));
					geradorXmlCTe = ehCteSimpl ? GeradorXmlCTeSimpl.getInstanceSimpl() : GeradorXmlCTe.getInstance();
					enviadaEpec = notaJaEnviadaEPEC(notaVO);
					// "V-R" is a substring test on the one-letter status; a null status is
					// regenerated as well.
					if ((cte.status == null) || ("V-R".indexOf(cte.status) > -1)) {
						boolean salvaChaveCab = true;
						// An unnumbered nota gets a temporary NUMNOTA 1 on the VO so a key can be
						// built. That key stays only in memory, since salvaChaveCab is false, and
						// numerarNotas later sets the real number.
						if (notaVO.asInt("NUMNOTA") == 0) {
							salvaChaveCab = false;
							notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
							cte.chave = null;
						}
						if (!tipoEmissaoResolvido) {
							resolveTiposEmissao(empresa, modeloDocumento);
						}
						if (cte.chave == null) {
							cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
							if (cte.chave == null) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03991",
										new IllegalStateException("A chave do CT-e n\u00e3o foi gerada."));
							}
						}
						cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
						if (salvaChaveCab) {
							salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);
							notaEntity.setValueObject((EntityVO) notaVO);
						}
					} else if ("I".equals(cte.status)) {
						final int tipoEmissaoNota = notaVO.asInt("TPEMISCTE");
						if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {// tipo de emiss\u00e3o anterior, n\u00e3o enviar para autoriza\u00e7\u00e3o.
							ite.remove();
							continue;
						}
						cte.enviar = false;
						carregarXmlNota(notaVO, cte);
					} else if ("S".equals(cte.status)) {
						try {
							carregarXmlNota(notaVO, cte);
						} catch (final Exception e) {
							if ((cte.numeroUnico == null) || (cte.chave == null)) {
								throw e;
							}
							cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
						}
					} else {
						carregarXmlNota(notaVO, cte);
					}

					// Notas already registered in EPEC are dropped, with a tracking entry, unless
					// the model is normal (1); the removal comes after their XML was loaded.
					if (enviadaEpec && (modeloDocumento.tipoEmissao != 1)) {
						ite.remove();
						adicionaAcompanhamento(cte,
								"Nota enviada anteriormente para conting\u00eancia EPEC. S\u00f3 pode ser autorizada pela SEFAZ.");
					}
				}
				if (modeloDocumento.tipoEmissao == 4) { // Gera o arquivo de registro EPEC
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {
						nfe.xmlDpec = geradorXmlCTe.gerarXmlEPEC(nfe.numeroUnico,
								"Contingencia EPEC em decorrencia de problemas tecnicos.", nfe.chave, empresa);
					}
				}
			}
		}
		geradorXmlCTe.releaseResources();
	}

	/** Salva a chave na nota
	 * @param notaVO
	 * @param cte
	 * @param ambiente
	 */
	private void salvaChaveCabNota(final DynamicVO notaVO, final DocumentoEletronico cte, final String ambiente) {
		// Copies the random code, key and emission type from the key into the header and records
		// the environment. HRMOV is set to now only when DTMOV is today. Callers must save the VO.
		notaVO.setProperty("NUMALEATORIOCTE", BigDecimalUtil.valueOf(cte.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVECTE", cte.chave.getChave());
		notaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(cte.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBCTE", ambiente);
		final Timestamp now = TimeUtils.getNow();
		final Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

    @Override
    protected void validarXmlsNotas() throws Exception {
        // Validates unsigned XML through SanNFe.validarCTe and counts valid notas in
        // empresa.notasValidas; signed notas count without a call. CT-e OS, and synchronous
        // sending below version 400, validate the CTe itself, while the others go inside a
        // temporary enviCTe. Invalid notas go to tratarXmlInvalido, and the finally always
        // detaches cte.xml.
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambienteCTe);
                params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

                try {
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                } catch (Exception e) {
                    //segue sem imprimir
                }
                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico cte = ite.next();
                    params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");
                    this.addCustomParams(params, cte.codModDoc, empresa.versaoCTe);
                    if (cte.xmlAssinado) {
                        empresa.notasValidas++;
                    } else {
                        Element enviCTe = null;
                        String ehSincrono = ehCTeSincrono(empresa) ? "S" : "N";
                        params.put("ehSincrono", ehSincrono);

                        if (cte.ehCTeOS || ("S".equals(ehSincrono) && empresa.versaoCTe < 400)) {
                            enviCTe = cte.xml;
                            XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
                        } else {
                            enviCTe = new Element("enviCTe");
                            XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
                            XMLUtils.addContentElement(enviCTe, "idLote", "1");
                            enviCTe.addContent(cte.xml);
                        }
                        XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
                        try {
                            Document cteDoc = new Document(enviCTe);
                            SanNFe.getInstance().validarCTe(cteDoc, params);
                            empresa.notasValidas++;
                        } catch (Exception e) {
                            tratarXmlInvalido(ite, cte, e);
                        } finally {
                            // desfaz a ligação com o elemento de envio
                            cte.xml.detach();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void removeEmpresasSemNotasValidas() {
        // Removes empresas whose notasValidas is below 1; the test sits inside the model loop, so
        // an empresa with no models is kept.
        Iterator<Empresa> ite = empresas.iterator();
        while (ite.hasNext()) {
            Empresa empresa = ite.next();
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                if (empresa.notasValidas < 1) {
                    ite.remove();
                    break;
                }
            }
        }
    }

    @Override
    protected void updateStatusNota(DocumentoEletronico documentoEletronico, String status) throws Exception, PersistenceException {
        // Writes only STATUSCTE in the database; the in-memory status of the document is not
        // changed here.
        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", documentoEletronico.numeroUnico);
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        notaVO.setProperty("STATUSCTE", status);
        notaEntity.setValueObject((EntityVO) notaVO);
    }

    private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
        // Appends the branding block unless the REMOVLOGOSNKNFE parameter was S when the helper
        // was built.
        if (!paramRemoverLogoMeldariaEmail) {
            messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
            messageBuf.append("<a href=\"http://www.vendor.example\"><img src= \"http://apps.vendor.example/imagens/logo.jpg\"></a>");
            messageBuf.append("<i>Powered by Exemplo Software. -</i> <a href=\"http://www.vendor.example\">www.vendor.example</a><br>");
            messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
        }
    }

    private void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo) throws Exception {
        // Loads and saves the header around the three-argument overload, which only changes the
        // VO.
        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", documentoEletronico.numeroUnico);
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        marcarStatusNotaComoAguardandoCorrecao(documentoEletronico, xmlProtocolo, notaVO);
        notaEntity.setValueObject((EntityVO) notaVO);
    }

    @Override
    protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo, DynamicVO notaVO) throws Exception {
        // Sets R on the VO and on the document and records the element's xMotivo as a tracking
        // entry; the caller saves the VO.
        notaVO.setProperty("STATUSCTE", "R");
        documentoEletronico.status = "R";
        adicionaAcompanhamento(documentoEletronico, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
    }

    @Override
    protected void validarLicencaDeUso() {
        // Checked at the start of gerarLotes and of the EPEC and FSDA marking methods, before any
        // session is opened.
        SASUtil.checarLicencaDeUso(new String[]{ "30656", "20486" }, "O serviço de emissão de CT-e não está presente em sua licença de uso do sistema, verifique.");
    }

    @Override
    protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
        // The model code is ignored; the params get tipo "cte" and the version tag of the given
        // version.
        params.put("tipo", "cte");
        params.put("versao", CTeUtils.getVersaoTag(versao).toString());
    }

    @Override
    protected String getColumnNameTipoEmissao() {
        return "TPEMISCTE";
    }

    @Override
    protected String getInstanceNameArquivosXML() {
        return "ArquivoCTe";
    }

    @Override
    protected String getProtocoloTagName() {
        return "protCTe";
    }

    @Override
    protected String getRootTagName() {
        return "cteProc";
    }

    @Override
    protected Namespace getNamespace() {
        return ConstantsCTe.NAMESPACE_CTE;
    }

    @Override
    protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
        // Tag and model are ignored; the version comes from the empresa.
        return CTeUtils.getVersaoTag(empresa.versaoCTe);
    }

    /**
     * Queues the nota's e-mail only for an authorised CT-e (STATUSCTE A with stored XML) whose
     * empresa has a CT-e environment other than empty or 0. Each failed check adds a warning and
     * returns.
     */
    @Override
    public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            if (!ComercialUtils.ehCTE(notaVO)) {
                relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser CTe.");
                return;
            }

            DynamicVO arquivoCTe = notaVO.asDymamicVO("ArquivoCTe");
            if (!"A".equals(notaVO.asString("STATUSCTE")) || arquivoCTe.getProperty("XML") == null) {
                relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
                return;
            }
            DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", notaVO.asBigDecimal("CODEMP"));
            if (StringUtils.isEmpty(empresaFinVO.asString("TPAMBCTE")) || "0".equals(empresaFinVO.asString("TPAMBCTE"))) {
                relatorioServicos.addAviso(nuNota, "O ambiente CTE-e da empresa \"" + notaVO.asBigDecimal("CODEMP") + "\" não está em Homologação/Produção.");
                return;
            }

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    enviarEmailNota(notaVO);
                }
            });

        } finally {
            JapeSession.close(hnd);
        }
    }

    private void gerarUrlQRCode() throws Exception {
        // For empresas allowed by podeGerarQRCode, asks the service for each unsigned nota's QR
        // code and keeps it in qrCodePorChave and in ArquivoCTe.QRCODE. A reply without
        // cte/qrCodCTe is an error, and signed notas only increase notasValidas.
        Map<String, String> params = new HashMap<String, String>();
        if (qrCodePorChave == null) {
            qrCodePorChave = new HashMap<String, String>();
        } else if (!qrCodePorChave.isEmpty()) {
            qrCodePorChave.clear();
        }

        for (Empresa empresa : empresas) {
            if (!podeGerarQRCode(empresa)) {
                continue;
            }
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambienteCTe);
                params.put("versaoQrCode", "1.00");
                params.put("UfSvcSP", StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mgecom.lista.uf.contigencia.cte.SP.sannfe")));
                try {
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                } catch (Exception e) {
                    //segue sem imprimir
                }

                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico cte = ite.next();
                    params.put("tipoEmissao", String.valueOf(cte.chave.getTipoEmissao()));
                    params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
                    params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");
                    this.addCustomParams(params, cte.codModDoc, empresa.versaoCTe);
                    if (cte.xmlAssinado) {
                        empresa.notasValidas++;
                    } else {
                        params.put("chCTe", cte.chave.getChave());
                        params.put("tpAmb", empresa.ambienteCTe);
                        Element ctesElem = new Element("ctes");
                        // The CTe is sent as text inside a ctes/cte wrapper.
                        XMLUtils.addContentElement(ctesElem, "cte", XMLUtils.elementToString(cte.xml));
                        NFeServiceReturn retornoServico = SanNFe.validatorVersion().montarQRCodeCTe(new Document(ctesElem), params);

                        Element returnElement = retornoServico.getElement();
                        Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//cte/qrCodCTe");
                        if (qrCodeElem == null) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04893", new Exception("Erro interno: O serviÃ§o do Sannfe nÃ£o retornou XML vÃ¡lido de QRCode."));
                        }
                        qrCodePorChave.put(cte.chave.getChave(), qrCodeElem.getText());
                        // The ArquivoCTe row must already exist; salvarXmlNota creates it during
                        // signing.
                        PersistentLocalEntity arquivoMDFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", cte.numeroUnico);
                        DynamicVO arquivoNFeVo = (DynamicVO) arquivoMDFeEntity.getValueObject();
                        arquivoNFeVo.setProperty("QRCODE", qrCodeElem.getText());
                        arquivoMDFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                    }
                }
            }
        }
    }

    /**
     * Puts each QR code into the XML: an existing qrCodCTe gets its content replaced by CDATA,
     * otherwise an infCTeSupl is added. The namespace is applied again and the XML saved. A key
     * with no code gives empty CDATA or no infCTeSupl.
     */
    private void adicionaInfSuplementarNoXml() throws Exception {
        for (Empresa empresa : empresas) {
            if (!podeGerarQRCode(empresa)) {
                continue;
            }
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico cte = ite.next();
                    if (cte.xml != null) {
                        Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(cte.xml, ".//qrCodCTe");
                        if (qrCodeElem != null) {
                            qrCodeElem.setContent(new CDATA(getQrCode(cte.chave.getChave())));
                        } else {
                            addInfCTeSupl(cte.xml, cte.chave.getChave());
                        }
                        XMLUtils.setNamespaceRecursively(cte.xml, Constants.NAMESPACE_CTE);
                        salvarXmlDocumentoEletronico(cte);
                    }
                }
            }
        }
    }

    private String getQrCode(String key) throws Exception {
        String qrCode = "";
        // Returns an empty string when no code was generated for the key.
        if ((qrCodePorChave != null) && (qrCodePorChave.containsKey(key))) {
            qrCode = qrCodePorChave.get(key);
        }

        return qrCode;
    }

    public void addInfCTeSupl(Element cte, String key) throws Exception {
        Element infCTeSupl = new Element("infCTeSupl");
        // Inserted at position 1 of the content list, right after the first content node, and only
        // when a QR code exists.
        if (addQrCode(infCTeSupl, key)) {
            cte.addContent(1, infCTeSupl);
        }
    }

    private boolean addQrCode(Element infCTeSupl, String key) throws Exception {
        String qrCode = getQrCode(key);
        if (!qrCode.isEmpty()) {
            XMLUtils.addCDATAContentElement(infCTeSupl, "qrCodCTe", qrCode);
            return true;
        }

        return false;
    }

    /**
     * Updates the ArquivoCTe row or creates it when missing. For EPEC keys (type 4) the XML goes
     * to XMLENVEPEC and the main XML column is left as it was; otherwise it goes to XML.
     */
    private void salvarXmlDocumentoEletronico(DocumentoEletronico cte) throws Exception {
        PersistentLocalEntity arquivoCTeEntity = null;
        DynamicVO arquivoCTeVO = null;
        try {
            arquivoCTeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", cte.numeroUnico);
            arquivoCTeVO = (DynamicVO) arquivoCTeEntity.getValueObject();
        } catch (FinderException e) {
            arquivoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ArquivoCTe");
            arquivoCTeVO.setProperty("NUNOTA", cte.numeroUnico);
        }

        arquivoCTeVO.setProperty("CHAVECTE", cte.chave.getChave());
        // tipo de emissão 4 grava o XML de envio do EPEC
        if (4 == cte.chave.getTipoEmissao()) {
            arquivoCTeVO.setProperty("XMLENVEPEC", xmlOut.outputString(cte.xml).toCharArray());
        } else {
            arquivoCTeVO.setProperty("XML", xmlOut.outputString(cte.xml).toCharArray());
        }

        if (arquivoCTeEntity != null) {
            arquivoCTeEntity.setValueObject((EntityVO) arquivoCTeVO);
        } else {
            dwfFacade.createEntity("ArquivoCTe", (EntityVO) arquivoCTeVO);
        }
    }

    /**
     * Template for CT-e events. The base enviar loads the nota, creates the next EventoCTe
     * sequence row, builds eventoCTe with the subclass detail, signs, sends, processes the reply
     * and stores status. Subclasses supply the event code, detail, storage columns and status
     * handling, and several override enviar or the sequence logic. The fields hold the state of
     * the current send.
     */
    private abstract class EventoCTe {
        protected String protocoloCTe;
        protected Element cteElement;
        protected Element xmlRet;
        protected BigDecimal nuNota;
        protected Empresa empresa;
        protected String chaveCte;
        protected String opcaoEnvio;
        /**
         * Session opened by enviar and used by every helper that runs a transaction; helpers
         * called outside enviar need it set first.
         */
        protected JapeSession.SessionHandle hnd;
        protected String xMotivo;
        protected String justificativa;
        protected String nroRecibo;
        protected Timestamp dhRecibo;
        protected BigDecimal codStatusProcEvento;
        /**
         * Format with the event description (%s), status (%d) and motive (%s).
         */
        protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.";

        protected abstract String getMsgErroEnvioSEFAZ();

        protected abstract Element getDetElemento() throws Exception;

        protected abstract BigDecimal getCodigoEvento();

        protected abstract void salvaXmlEnvio() throws Exception;

        protected abstract void salvaXmlAutorizacao() throws Exception;

        protected abstract DynamicVO getEventoCTeVO() throws Exception;

        protected abstract String getDescricaoEvento();

        protected abstract NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> params) throws Exception;

        protected abstract NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> params) throws Exception;

        protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

        protected abstract void determinaOpcaoServicoEnvio(int codigo, String motivo) throws Exception;

        protected abstract void verificaStatusRetorno(int codStatus, String motivo) throws Exception;

        /**
         * The Id is "ID" plus event code, 44-character key and sequence, padded to three digits in
         * version 4.00 and two before. For example cancellation sequence 1 under 4.00 is
         * "ID110111", the key, then "001". dhEvento is the UF clock kept by NfeTimeZone, with the
         * UF offset added from version 3 on.
         */
        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            Element eventoCTeElem = new Element("eventoCTe");
            eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
            Element infEventoElem = new Element("infEvento");
            eventoCTeElem.addContent(infEventoElem);
            StringBuilder idBuf = new StringBuilder();
            // a versao 4.00 usa tres posicoes para a sequencia do evento
            if ("4.00".equals(CTeUtils.getVersaoTag(empresa.versaoCTe).toString())) {
                idBuf
                        .append("ID")
                        .append(getCodigoEvento())
                        .append(chaveCte)
                        .append(StringUtils.stringZero(sequenciaEnvio, 3));
            } else {
                idBuf
                        .append("ID")
                        .append(getCodigoEvento())
                        .append(chaveCte)
                        .append(StringUtils.stringZero(sequenciaEnvio, 2));
            }

            infEventoElem.setAttribute("Id", idBuf.toString());

            XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
            XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);
            XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
            XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCte);
            // The per-UF clock is the one consultaStatusServico updates from dhRecbto.
            Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));
            String data = null;
            SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            data = formatDhEventoFormat.format(dhEvento);
            if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe))
                data += NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
            XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
            XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
            XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);
            // getDetElemento may change state; the correction letter clears cteElement here.
            Element detEventoElem = getDetElemento();
            infEventoElem.addContent(detEventoElem);

            XMLUtils.setNamespaceRecursively(eventoCTeElem, ConstantsCTe.NAMESPACE_CTE);
            return eventoCTeElem;
        }

        /**
         * Like buildNewSequenciaEventoVO, but for a given nota instead of nuNota.
         */
        protected DynamicVO buildNewSequenciaEventoEpecVO(final BigDecimal numeroUnico) throws Exception {
            final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");
            newEventoCTeVO.setProperty("NUNOTA", numeroUnico);
            newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    dwfFacade.createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });
            return newEventoCTeVO;
        }

        /**
         * Inserts an AcompanhamentoEvento row and a nota tracking entry in one transaction; nuNota
         * and hnd must be set.
         */
        protected void criarNovoAcompanhamento(final String ocorrencia) throws Exception {
            DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
            acompEventoVO.setProperty("NUNOTA", nuNota);
            acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
            acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
            acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
                    ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
                }
            });
        }

        /**
         * Reads cStat (required), xMotivo ("Sem motivo" when absent), dhRegEvento and nProt from
         * the reply's infEvento. Any status other than 135 goes to verificaStatusRetorno, which
         * may throw; 634, 635 and 637 first refresh the UF timezone. Then the event row and
         * authorisation XML are stored, and the status is returned.
         */
        protected BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
            Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
            xmlRet = retEnvEventoElem;

            Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
            if (cStatProcEventElem == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992",
                        new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + "."));

            codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

            Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
            xMotivo = (xMotivoElem == null) ? "Sem motivo" : xMotivoElem.getText();

            Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
            if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // DateFormat.parse ignores trailing text, so a timezone suffix does not fail, but
                // it is not applied either.
                dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
            }

            Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
            if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
                nroRecibo = nProtElement.getText();
            }

            // 135: evento registrado e vinculado ao CTe
            if (codStatusProcEvento.intValue() != 135) {
                switch (codStatusProcEvento.intValue()) {
                    case 634:
                    case 635:
                    case 637:
                        atualizarTimeZoneByUf(infRetornoElem);
                        break;
                    default:
                        break;
                }
                verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);
            }

            atualizaInformacoesEvento();

            salvaXmlAutorizacao();

            return codStatusProcEvento;
        }

        protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
            // cOrgao is turned into a UF sign through Estado, and the timezone is updated under
            // that sign.
            Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
            Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");
            if (dhRegEventoElement != null && cOrgaoElement != null) {
                int codigoUf = new BigDecimal(cOrgaoElement.getText().trim()).intValue();
                NfeTimeZone.getInstance().updateUfTimeZone(Estado.getSiglaEstado(codigoUf), dhRegEventoElement.getText());
            }
        }

        /**
         * Stores cteElement's text in the given ArquivoCTe column. Nothing happens when cteElement
         * is null, and a missing ArquivoCTe row becomes a registered error.
         */
        protected void salvaXmlEnvio(final String propertyName) throws Exception{
            if (cteElement != null) {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        try {
                            PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey(
                                    getInstanceNameArquivosXML(), new Object[]{nuNota});
                            DynamicVO cteVO = (DynamicVO) entity.getValueObject();
                            char[] xml = XMLUtils.elementToString(cteElement).toCharArray();
                            cteVO.setProperty(propertyName, xml);
                            entity.setValueObject((EntityVO) cteVO);
                        } catch (FinderException e) {
                            throw (Exception) SKError
                                    .registry(
                                            TSLevel.ERROR,
                                            "CORE_E03993",
                                            new Exception("Não foi possível encontrar o registro de arquivos de XML para o CTe com número único "
                                                    + nuNota + "."));
                        }
                    }
                });
            }
        }

        /**
         * Copies the combined request and reply XML, user, description, justification, receipt
         * date and number, and status onto the event row, writing only non-null values.
         * setXmlEnvioRetorno moves cteElement and xmlRet under a new root.
         */
        protected void atualizaInformacoesEvento() throws Exception{
            final DynamicVO eventoVO = getEventoCTeVO();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    if (eventoVO != null) {
                        PersistentLocalEntity eventoEntity = dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[]{
                                eventoVO.asBigDecimal("NUNOTA"),
                                eventoVO.asBigDecimal("CODEVE"),
                                eventoVO.asBigDecimal("SEQEVE")
                        });
                        setXmlEnvioRetorno(eventoVO, "XML");
                        eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                        if (StringUtils.getEmptyAsNull(getDescricaoEvento()) != null) {
                            eventoVO.setProperty("DESCEVE", getDescricaoEvento());
                        }
                        if (StringUtils.getEmptyAsNull(justificativa) != null) {
                            eventoVO.setProperty("JUSTEVE", justificativa);
                        }
                        if (dhRecibo != null) {
                            eventoVO.setProperty("DHRECIBO", dhRecibo);
                        }
                        if (nroRecibo != null) {
                            eventoVO.setProperty("NRORECIBO", nroRecibo);
                        }
                        if (codStatusProcEvento != null) {
                            eventoVO.setProperty("CODSTATUS", codStatusProcEvento);
                        }
                        eventoEntity.setValueObject((EntityVO) eventoVO);
                    }
                }
            });
        }

        /**
         * Creates a new EventoCTe row for nuNota and this event code; enviar reads SEQEVE from the
         * VO returned.
         */
        protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
            final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");
            newEventoCTeVO.setProperty("NUNOTA", nuNota);
            newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });

            return newEventoCTeVO;
        }

        /**
         * Writes the reply XML to the first column and procEventoCTe to the second, using a fresh
         * facade inside the transaction.
         */
        protected void salvaXmlAutorizacao(final String propertyNamePROTCANC, final String propertyNameENVCLI) throws Exception {
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    PersistentLocalEntity cteEntity = dwfEntityFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nuNota);
                    DynamicVO cteVO = (DynamicVO) cteEntity.getValueObject();
                    if (xmlRet != null) {
                        char[] xml = XMLUtils.elementToString(xmlRet).toCharArray();
                        cteVO.setProperty(propertyNamePROTCANC, xml);
                    }
                    setXmlEnvioRetorno(cteVO, propertyNameENVCLI);
                    cteEntity.setValueObject((EntityVO) cteVO);
                }

            });
        }

        /**
         * Builds procEventoCTe from the request and then the reply; both are detached from
         * wherever they sit. Nothing is written unless both are set.
         */
        protected void setXmlEnvioRetorno(DynamicVO vo, String propertyName) throws Exception {
            if (cteElement != null && xmlRet != null) {
                Element procEventoNFeElem = new Element("procEventoCTe");
                procEventoNFeElem.setAttribute("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
                procEventoNFeElem.addContent(cteElement.detach());
                procEventoNFeElem.addContent(xmlRet.detach());
                Document docEnvCli = new Document(procEventoNFeElem);
                vo.setProperty(propertyName, XMLUtils.documentToString(docEnvCli, "UTF-8").toCharArray());
            }
        }

        /**
         * Opens hnd, loads the nota and empresa, checks the registered environment, creates the
         * next sequence row, and builds, signs and sends the event. A send failure or a failure
         * while handling the reply records a tracking entry and throws EventNfeException. At the
         * end the row's CODSTATUS is set, and errors are rethrown through
         * MGEModelException.throwMe.
         */
        public void enviar(final BigDecimal nuNota) throws Exception {
            try {
                hnd = JapeSession.open();

                final DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
                empresa = new Empresa(empresaVo);
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
                this.nuNota = nuNota;
                chaveCte = cabVo.asString("CHAVECTE");

                protocoloCTe = cabVo.asString("NUMPROTOCCTE");
                DynamicVO eventoCTeVO = buildNewSequenciaEventoVO();
                BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");
                Element eventoElem = gerarXmlEnvioEvento(seqEvento);

                opcaoEnvio = "1";// opção default

                Map<String, String> param = buildParams(empresa);
                param.put("opcaoEnvio", opcaoEnvio);
                param.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

                Document xml = new Document((Element) eventoElem.detach());

                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);
                AssinadorNFe.setCurrent(empresa.cgc);
                NFeServiceReturn cteRet = assinarXmlEvento(xml, param);
                // When signing returns nothing, the unsigned XML is sent with xmlAssinado false
                // from buildParams.
                if (cteRet != null) {
                    param.put("xmlAssinado", "true");
                    xml = cteRet.getXmlSigned();
                }

                BigDecimal codStatus;
                try {
                    cteRet = cteRecepcaoEvento(xml, param);
                    codStatus = null;
                } catch (Exception e) {
                    String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento()
                            + ": " + e.getMessage();
                    adicionaAcompanhamento(ocorrencia);
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994",
                            new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                try {
                    if (cteElement == null) {
                        // cteElement keeps the sent XML unless a subclass set it earlier;
                        // setXmlEnvioRetorno later stores it with the reply.
                        cteElement = xml.detachRootElement();
                    }
                    codStatus = processaRetorno(cteRet.getElement());

                    salvaXmlEnvio();
                } catch (Exception e) {
                    adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994",
                            new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[]{
                        nuNota,
                        getCodigoEvento(),
                        seqEvento
                });
                DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
                vo.setProperty("CODSTATUS", codStatus);

                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistentEventVo.setValueObject((EntityVO) vo);
                    }
                });
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * Unlike the helper's buildParams, xmlAssinado starts false and no version is set here;
         * enviar adds the version.
         */
        private Map<String, String> buildParams(Empresa empresa) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("xmlAssinado", "false");
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambienteCTe);
            params.put("opcaoEnvio", "1");
            try {
                params.put("debug.xml.log",
                        String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
            } catch (Exception localException) {
            }
            return params;
        }

        public void setCteElement(Element cteElement) {
            this.cteElement = cteElement;
        }
    }

	/**
	 * Finds, in a situation query reply, the first procEventoCTe whose infEvento has tpEvento
	 * 110111 or an xEvento containing "cancelamento" in any case. It searches in the reply root's
	 * namespace and returns null when none matches.
	 */
	private Element getProcEventoCTeCancelamentoElem(Element retConsSitCTe) {
		Namespace nameSpace = retConsSitCTe.getNamespace();
		Element procEventoCTeElem = null;
		
		List<Element> procsEventoNFeElem = retConsSitCTe.getChildren("procEventoCTe", nameSpace);
		if (procsEventoNFeElem != null) {
			for (Element _procEventoCTeElem : procsEventoNFeElem) {
				Element retEventoElem = _procEventoCTeElem.getChild("retEventoCTe", nameSpace);
				if (retEventoElem != null) {
					Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
					if (infEventoElem != null) {
						Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
						if (tpEventoElem != null && tpEventoElem.getValue().equals(EventosCTe.CANCELAMENTO.toString())) {
							procEventoCTeElem = _procEventoCTeElem;
							break;
						}
						Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
						if (xEventoElem != null && xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0) {
							procEventoCTeElem = _procEventoCTeElem;
							break;
						}
					}
				}
			}
		}
		
		return procEventoCTeElem;
	}

	/**
	 * Correction letter event (110110). The detail lists each changed field with its group, name
	 * and current value, read from the cteElement that enviarCartaCorrecao supplies. cteElement is
	 * then cleared so enviar stores the signed event rather than the CT-e.
	 */
	private class EventoCartaCorrecaoCTe extends EventoCTe {
		private final String CONDICAO_USO_CARTA_CORRECAO = "A Carta de Correcao e disciplinada pelo Art. 58-B do CONVENIO/SINIEF 06/89: Fica "
				+ "permitida a utilizacao de carta de correcao, para regularizacao de erro ocorrido na emissao de documentos"
				+ " fiscais relativos a prestacao de servico de transporte, desde que o erro nao esteja relacionado com: I -"
				+ " as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco,"
				+ " quantidade, valor da prestacao;II - a correcao de dados cadastrais que implique mudanca do emitente,"
				+ " tomador, remetente ou do destinatario;III - a data de emissao ou de saida.";
				
		private final String DESCRICAO_EVENTO = "Carta de Correcao";
		private String camposAlterados;
		
		EventoCartaCorrecaoCTe() {
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

			// Each entry is a hyphen-separated path whose last two parts are group and field,
			// optionally ending in "=n" for a repeated item. For example "a-b-c=3" gives group b,
			// field c, item "03", and searches ".//a/b/c" under infCte.
			String[] alteracoes = camposAlterados.split(",");
			
			Element evCCeCTe = new Element("evCCeCTe");
			XMLUtils.addContentElement(evCCeCTe, "descEvento", DESCRICAO_EVENTO);
			for (String alteracao : alteracoes) {
				Element infCorrecao = new Element("infCorrecao");
				String[] pathStructure = alteracao.split("-");
				String grupoAlterado = pathStructure[pathStructure.length-2];
				String campoAlterado = pathStructure[pathStructure.length-1];
				alteracao = alteracao.split("=")[0];
				
				String sequencia = null;
				if (campoAlterado.contains("=")) {
					String[ ] campoSeq = campoAlterado.split("=");
					campoAlterado = campoSeq[0];
					if (campoSeq.length > 1) {
						sequencia = campoSeq[1];
						if (StringUtils.isNotEmpty(sequencia) && StringUtils.isNumeric(sequencia)) {
							int seqInt = Integer.parseInt(sequencia);
							if (seqInt <= 99 && seqInt > 0) {
								sequencia = StringUtils.formatNumeric("00", sequencia);
							}
						}
					}
				}
				
				String xPath = ".//" + alteracao.replaceAll("-", "/");
				Element infCte = XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//infCte");
				Collection<Element> elementosAlterado = XMLUtils.SimpleXPath.selectNodes(infCte, xPath);
				for (Element elementoAlterado : elementosAlterado) {
					Element grupoElement = elementoAlterado.getParentElement();
					XMLUtils.SimpleXPath.selectSingleNode(infCte, ".//" + grupoAlterado);
					// The parent's sequencia attribute, padded the same way, must equal the
					// requested item; elements whose parent has no such attribute are always
					// accepted.
					String sequenciaXml = XMLUtils.getAttributeAsString(grupoElement, "sequencia");
					if (StringUtils.isNotEmpty(sequenciaXml) && StringUtils.isNumeric(sequenciaXml)) {
						int seqIntXml = Integer.parseInt(sequenciaXml);
						if (seqIntXml <= 99 && seqIntXml > 0) {
							sequenciaXml = StringUtils.formatNumeric("00", sequenciaXml);
						}
					}

					if (sequencia != null && sequenciaXml != null && !sequencia.equals(sequenciaXml)) {
						continue;
					}

					// Every matching element adds its values to the same infCorrecao, so a path
					// matching several elements repeats children in one group.
					XMLUtils.addContentElement(infCorrecao, "grupoAlterado", grupoAlterado);
					XMLUtils.addContentElement(infCorrecao, "campoAlterado", campoAlterado);
					XMLUtils.addContentElement(infCorrecao, "valorAlterado", XMLUtils.getContentAsString(elementoAlterado));
					if (sequencia != null) {
						XMLUtils.addContentElement(infCorrecao, "nroItemAlterado", sequencia);
					}
				}

				evCCeCTe.addContent(infCorrecao);
			}

			XMLUtils.addContentElement(evCCeCTe, "xCondUso", CONDICAO_USO_CARTA_CORRECAO);
			detEventoElem.addContent(evCCeCTe);
			
			cteElement = null;
			return detEventoElem;	
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.CARTA_CORREACAO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLENVCARTA");
			
			// Besides XMLENVCARTA, creates a CartaCorrecaoCTE row with the changed paths and the
			// sent XML.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CartaCorrecaoCTE");
					vo.setProperty("NUNOTA", nuNota);
					vo.setProperty("PATHALT", camposAlterados);
					vo.setProperty("XMLCCE", XMLUtils.elementToString(cteElement).toCharArray());
					dwfFacade.createEntity("CartaCorrecaoCTE", (EntityVO) vo);
				}
			});
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			// Uses the first EventoCTe row of this code for the nota, creating one when none
			// exists.
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[]{nuNota, getCodigoEvento()}));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLENVCARTROTAUT", "XMLENVCARTENVCLI");
		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception { 
			criarNovoAcompanhamento(ocorrencia);
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			if (statusSefaz != 107) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03995", new Exception(getMsgErroEnvioSEFAZ()));
			} else {
				opcaoEnvio = "1";
			}
		}
		
		/**
		 * Any status other than 135 is an error for this event; no status is reconciled.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			// Não tem análise de status específicos como o serviço de cancelamento
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03996", new Exception(String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.", getDescricaoEvento(), codStatusProcEvento, motivo)));
		}

		public void setCamposAlterados(String camposAlterados) {
			this.camposAlterados = camposAlterados;
		}
	}

	/**
	 * Cancellation event (110111) carrying the authorisation protocol and justification. Its
	 * sequence row is always SEQEVE 1, reused when it exists. Some statuses other than 135 are
	 * reconciled by querying the CT-e situation and adopting the cancellation event found there.
	 */
	private class EventoCancelamentoCTe extends EventoCTe {		
		private final String DESCRICAO_EVENTO = "Cancelamento";
		
		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;
		private Element retEventoElem;
		private Element envEventoElem;
		
		EventoCancelamentoCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, String justificativa) {
			this.relatorioServicosCTe = relatorioServicosCTe;
			this.justificativa = justificativa;
		}
		
		public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosCTe() {
			return relatorioServicosCTe;
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de Evento de Cancelamento de CTe para SVC ou EPEC. O Evento de Cancelamento de CTe só pode ser enviado para a Receita Federal (SEFAZ), no momento esta não se encontra em operação.";
		}
		
		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

			Element evCancCTe = new Element("evCancCTe");
			XMLUtils.addContentElement(evCancCTe, "descEvento", DESCRICAO_EVENTO);
			XMLUtils.addContentElement(evCancCTe, "nProt", protocoloCTe);
			XMLUtils.addContentElement(evCancCTe, "xJust", justificativa);
			detEventoElem.addContent(evCancCTe);

			return detEventoElem;	
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.CANCELAMENTO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLCANC");
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[]{nuNota, getCodigoEvento()}));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLPROTCANC", "XMLENVCLICANC");
		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception { 
			try {
				// Updates the tracking row with sequence 1 when it exists, otherwise creates one;
				// the message also goes to the report.
				final PersistentLocalEntity acompEventoNFeEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[]{nuNota, getCodigoEvento(), BigDecimal.ONE});
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} catch(FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}
			
			if (getRelatorioServicosCTe() != null) {
				getRelatorioServicosCTe().addAviso(nuNota, ocorrencia);
			}
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.", getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			// 155 only warns. 135, 218, 420, 573 and 631 run a situation query; the cancellation
			// procEventoCTe found must carry eventoCTe and retEventoCTe with this key and status
			// 135 or 155, and its request is then saved as XMLCANC. Any missing piece throws its
			// own error, and other statuses throw the general one.
			switch(codStatusProcEvento) {					
				case 155:
					if (getRelatorioServicosCTe() != null) {
						getRelatorioServicosCTe().addAviso(nuNota, motivo);
					}
					break;
					
				case 135:
				case 218:
				case 420:
				case 573:
				case 631: {
					consultarStatusNotaPelaChave(empresa, nuNota);
					Element retConsSitCTe = respostaServico.getElement();
					Element procEventoCTeElem = getProcEventoCTeCancelamentoElem(retConsSitCTe);
					if (procEventoCTeElem != null) {
						Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoCTeElem, ".//eventoCTe");
						if (eventoElem != null) {
							Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoCTeElem, ".//retEventoCTe");
							if (retornoEventoElem != null) {
								Element chCTeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chCTe");
								if (chCTeElem != null && chCTeElem.getValue().equals(chaveCte)) {
									Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
									if (cStatEventoElem != null) {
										int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
										if (cStatusEvento == 135 || cStatusEvento == 155) {
											retEventoElem = retornoEventoElem;
											envEventoElem = eventoElem;
											
											cteElement = envEventoElem;
											salvaXmlEnvio();
										} else {
											Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
											String xMotivo = xMotivoElem == null ? "Não foi retornado o elemento <retEventoCTe><infEvento><xMotivo>" : xMotivoElem.getText();
											throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04002", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo)));											
										}
									} else {
										throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04001", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe><infEvento><cStat>.")));
									}
								} else {
								throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04000", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe><infEvento><chCTe> ou a chave recebida não corresponde a chave enviada.")));
								}
							} else {
								throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03999", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe>.")));
							}
						} else {
							throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03998", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <eventoCTe>.")));
						}
					} else {
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03997", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <procEventoCTe>.")));						
					}
					break;
				}
				
				default:
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05660", new Exception(msgErroEventoNaoVinculado));
			}
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			opcaoEnvio = "1";
		}
		
		/**
		 * Reuses the row with sequence 1, or creates one; the event never moves to a higher
		 * sequence.
		 */
		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception{
			try {
				return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoCTe", new Object[]{nuNota, getCodigoEvento(), BigDecimal.ONE});
			} catch(FinderException e) {
				final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");
				newEventoCTeVO.setProperty("NUNOTA", nuNota);
				newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
					}
				});
				return newEventoCTeVO;
			}
		}
	}

    /**
     * EPEC event (110113). One instance handles all EPEC notas of an empresa: xmlEpec holds each
     * nota's prepared event and notaPorChave maps key to NUNOTA. On 136 the nota is marked as sent
     * in EPEC (S) and its XML stored; on 639 its key is reset and its status set to R.
     */
    private class EventoEpecCTe extends EventoCTe {
        private static final String DESCRICAO_EVENTO = "EPEC";
        private static final int CODMODDOC = 57;
        private Collection<Element> xmlEpec;
        private Map<String, String> param = null;
        private Map<String, BigDecimal> notaPorChave;
        private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;

        EventoEpecCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
            super();
            this.relatorioServicosCTe = relatorioServicosCTe;
            this.justificativa = "Contingencia EPEC em decorrencia de problemas tecnicos.";
        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return "Tentativa de envio de Evento de EPEC de CTe para SVC. O Evento de EPEC de CTe só pode "
                    + "ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em"
                    + " operação.";
        }

        @Override
        protected Element getDetElemento()
                throws Exception {
            // Not used for building: gerarXmlEnvioEvento is overridden here with the prepared
            // event XML.
            return null;
        }

        @Override
        public BigDecimal getCodigoEvento() {
            return ServicosCTeHelper.EventosCTe.EPEC;
        }

        @Override
        protected void salvaXmlEnvio()
                throws Exception {
            super.salvaXmlEnvio("XMLENVEPEC");
        }

        @Override
        protected DynamicVO getEventoCTeVO()
                throws Exception {
            // Sets nuNota to the first nota of the first non-empty EPEC lote and uses its
            // EventoCTe row, creating one when absent; with no notas a row is created for the
            // current nuNota.
            Iterator iteratorLotes = empresa.lotesDpec.iterator();
            while (iteratorLotes.hasNext()) {
                LoteNFe loteNfe = (LoteNFe) iteratorLotes.next();
                Iterator iteratorNotas = loteNfe.notas.iterator();
                if (iteratorNotas.hasNext()) {
                    DocumentoEletronico nfe = (DocumentoEletronico) iteratorNotas.next();
                    nuNota = nfe.numeroUnico;
                    Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe",
                            "this.NUNOTA = ? AND this.CODEVE = ?", new Object[]{nuNota, getCodigoEvento()}));
                    if (eventosCTEVO.isEmpty()) {
                        return buildNewSequenciaEventoVO();
                    }
                    return eventosCTEVO.iterator().next();
                }
            }
            return buildNewSequenciaEventoVO();
        }

        @Override
        protected void salvaXmlAutorizacao()
                throws Exception {
            super.salvaXmlAutorizacao("XMLPROTAUTEPEC", "XMLENVEPEC");
        }

        @Override
        protected String getDescricaoEvento() {
            return "EPEC";
        }

        @Override
        protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param)
                throws Exception {
            return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
        }

        @Override
        protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param)
                throws Exception {
            return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
        }

        @Override
        protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
            criarNovoAcompanhamento(ocorrencia);
            if (relatorioServicosCTe != null) {
                relatorioServicosCTe.addAviso(this.nuNota, ocorrencia);
            }
        }

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota)
                throws Exception {
            opcaoEnvio = String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf));
        }

        /**
         * For each prepared event it applies the namespace, detaches, serialises and parses again,
         * signs, and saves the request to XMLENVEPEC of the matching nota. It then regenerates QR
         * codes and infCTeSupl in separate transactions. The signed XML of the last event is
         * validated and returned.
         */
        @Override
        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            NFeServiceReturn nfeRet = null;
            Document xml = null;
            Iterator<Element> ite = xmlEpec.iterator();
            while (ite.hasNext()) {
                cteElement = ite.next();

                XMLUtils.setNamespaceRecursively(cteElement, Constants.NAMESPACE_CTE);

                xml = new Document((Element) cteElement.detach());

                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);

                nfeRet = assinarXmlEvento(xml, param);

                //salva o xml do evento EPEC assinado
                Element chave = (Element) XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//chCTe");
                // What goes to XMLENVEPEC is cteElement, the element as it was before signing.
                if (notaPorChave.containsKey(chave.getText())) {
                    nuNota = (BigDecimal) notaPorChave.get(chave.getText());
                    salvaXmlEnvio("XMLENVEPEC");
                }

                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        ServicosCTeHelper.this.gerarUrlQRCode();
                    }
                });

                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        ServicosCTeHelper.this.adicionaInfSuplementarNoXml();
                    }
                });
            }
            SanNFe.getInstance().cteValidarXmlEvento(nfeRet.getXmlSigned(), param);
            return nfeRet.getXmlSigned().getRootElement();
        }

        /**
         * Needs empresa, xmlEpec and notaPorChave set by enviarEpec. opcaoEnvio is the UF's SVC
         * code and XML validation is turned off in params. The reply goes through the two-argument
         * processaRetorno below, then the event row is updated.
         */
        @Override
        public void enviar(BigDecimal nuNota) throws Exception {
            try {
                hnd = JapeSession.open();
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
                param = buildParams(empresa);
                param.put("opcaoEnvio", String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
                param.put("validarXml", "false");
                addCustomParams(param, CODMODDOC, empresa.versaoCTe);

                DynamicVO eventoCTeVO = getEventoCTeVO();
                final BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");

                final Element eventoElem = gerarXmlEnvioEvento(seqEvento);
                Document xmlSig = new Document((Element) eventoElem.detach());

                NFeServiceReturn nfeRet = null;
                try {
                    nfeRet = cteRecepcaoEvento(xmlSig, param);
                } catch (Exception e) {
                    String ocorrencia = (e.getMessage() == null) ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": "
                            + e.getMessage();

                    adicionaAcompanhamento(ocorrencia);

                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                try {
                    processaRetorno(nfeRet.getElement(), eventoElem);
                    atualizaInformacoesEvento();
                } catch (Exception e) {
                    adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * Runs only for a positive nuNota; stores the event's dhEvento as DHEMISSEPEC and, when
         * not empty, a substring of that text as FUSOEMISSEPEC.
         */
        private void atualizaDhEmissEpecCabecalho(final Element dhEvento) throws Exception {
            if (BigDecimal.ZERO.compareTo(nuNota) < 0) {
                JapeSession.SessionHandle hnd = null;
                try {
                    hnd = JapeSession.open();
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        public void doWithTx() throws Exception {
                            PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota",
                                    new Object[]{EventoEpecCTe.this.nuNota});
                            DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

                            if (cabVO != null && dhEvento != null) {
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                                cabVO.setProperty("DHEMISSEPEC", new Timestamp(df.parse(dhEvento.getText()).getTime()));

                                String timeZone = StringUtils.substr(dhEvento.getText(), 20, 25);
                                if (StringUtils.isNotEmpty(timeZone)) {
                                    cabVO.setProperty("FUSOEMISSEPEC", timeZone);
                                }

                                cabEntity.setValueObject((EntityVO) cabVO);
                            }
                        }
                    });
                } finally {
                    JapeSession.close(hnd);
                }
            }
        }

        /**
         * Accepts only reply statuses 136 and 639; anything else throws with xMotivo. The
         * infEvento status goes to verificaStatusRetorno. For 136 the receipt date and protocol
         * are read, XMLPROTAUTEPEC is stored for the key's nota and DHEMISSEPEC is updated from
         * the sent event.
         */
        private void processaRetorno(final Element retEnvEventoElem, final Element eventoElem) throws Exception {
            Element cStatElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
            if (cStatElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04003", new Exception(
                        "Xml retornado para evento de " + getDescricaoEvento() + " não é válido. Não possui o retorno do status (<cStat>)."));
            }

            int statusRet = Integer.parseInt(cStatElem.getText());
            switch (statusRet) {
                case 136:
                case 639:
                    Element chave = (Element) XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//chCTe");
                    if (retEnvEventoElem == null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04005",
                                new Exception("Xml retornado para evento de " + getDescricaoEvento()
                                        + " não é válido. Não possui o elemento (<retEventoCTe>)."));
                    }

                    Element infRetornoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
                    Element cStatProcEventElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
                    if (cStatProcEventElem == null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992",
                                new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + "."));
                    }

                    this.xmlRet = retEnvEventoElem;
                    codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

                    Element xMotivoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
                    this.xMotivo = ((xMotivoElem == null) ? "Sem motivo" : xMotivoElem.getText());

                    verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);

                    if (statusRet == 136) {
                        Element dhRegEventoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
                        if ((dhRegEventoElem != null) && (StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
                        }

                        Element nProtElement = (Element) XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
                        if ((nProtElement != null) && (StringUtils.getEmptyAsNull(nProtElement.getText()) != null)) {
                            nroRecibo = nProtElement.getText();
                        }
                        if (notaPorChave.containsKey(chave.getText())) {
                            salvaXmlAutorizacaoEpec(retEnvEventoElem, notaPorChave.get(chave.getText()));
                        }

                        if (eventoElem != null) {
                            atualizaDhEmissEpecCabecalho((Element) XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//dhEvento"));
                        }
                    }

                    break;
                default:
                    Element xMotivoElemn = (Element) XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04004",
                            new Exception(String.format("Lote de evento para " + getDescricaoEvento() + " não processado. Status de retorno: %d, motivo: %s",
                                    Integer.valueOf(statusRet), (xMotivoElemn == null) ? "Sem motivo" : xMotivoElemn.getText())));
            }
        }

        /**
         * Writes xmlRet and, when set, cteElement into the nota's ArquivoCTe in its own session;
         * the first argument serves only the null check.
         */
        private void salvaXmlAutorizacaoEpec(final Element envEventoElem, final BigDecimal nuNota) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();

                final String nomeElem = "XMLPROTAUTEPEC";
                if ((envEventoElem == null) || (this.xmlRet == null)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04006", new IllegalArgumentException(
                            "Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEventoCTe> e <eventoCTe>."));
                }
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        PersistentLocalEntity arquivoNFeEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("ArquivoCTe",
                                nuNota);
                        DynamicVO arquivoCTeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

                        arquivoCTeVo.setProperty(nomeElem, XMLUtils.elementToString(EventoEpecCTe.this.xmlRet).toCharArray());
                        if (EventoEpecCTe.this.cteElement != null) {
                            arquivoCTeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(EventoEpecCTe.this.cteElement).toCharArray());
                        }
                        arquivoNFeEntity.setValueObject((EntityVO) arquivoCTeVo);
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }

        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
            // 136 marks the nota as sent in EPEC, 639 resets it, and any other status only adds a
            // tracking entry.
            String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", Integer.valueOf(codStatusProcEvento),
                    motivo);
            switch (codStatusProcEvento) {
                case 136:
                    processaRetornoEpec();
                    break;
                case 639:
                    resetarProcessoEmissaoEpec(msgErroEventoNaoVinculado);
                    break;
                default:
                    adicionaAcompanhamento(msgErroEventoNaoVinculado);
            }
        }

        /**
         * Marks the nota mapped from the reply's key as sent in EPEC when nProt is present.
         */
        private void processaRetornoEpec() throws Exception {
            if (xmlRet != null) {
                Element infEvento = xmlRet.getChild("infEvento", Constants.NAMESPACE_CTE);
                Element chave = infEvento.getChild("chCTe", Constants.NAMESPACE_CTE);

                if (notaPorChave.containsKey(chave.getText())) {
                    BigDecimal nuNota = notaPorChave.get(chave.getText());
                    PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});

                    Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE_CTE);

                    String strDhRecbtoNota = "";
                    Timestamp dhRecbtoNota = null;
                    if (dhRegEvento != null) {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRegEvento.getText());
                        dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                    }

                    Element nProt = infEvento.getChild("nProt", Constants.NAMESPACE_CTE);

                    String nRegDPEC = "";
                    if (nProt != null) {
                        nRegDPEC = nProt.getText();
                    }

                    if (StringUtils.isNotEmpty(nRegDPEC)) {
                        marcarComoEnviadoEpec(entity, nuNota, dhRecbtoNota, nRegDPEC);
                    }
                }
            }
        }

        /**
         * Adds the message and clears key, type and random code with status R, so gerarXmlNotas
         * regenerates the nota on the next run.
         */
        private void resetarProcessoEmissaoEpec(String msgErroEventoNaoVinculado) throws Exception {
            if ((xmlRet != null) && (BigDecimal.ZERO.compareTo(nuNota) < 0)) {
                if (!StringUtils.isEmpty(msgErroEventoNaoVinculado)) {
                    adicionaAcompanhamento(msgErroEventoNaoVinculado);
                }
                removeChaveEpecCte(this.nuNota);
            }
        }

        private void removeChaveEpecCte(final BigDecimal numeroUnico) throws Exception {
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
                            numeroUnico);
                    DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();

                    cabVO.setProperty("CHAVECTE", null);
                    cabVO.setProperty("TPEMISCTE", null);
                    cabVO.setProperty("NUMALEATORIOCTE", null);
                    cabVO.setProperty("STATUSCTE", "R");
                    notaEntity.setValueObject((EntityVO) cabVO);
                }
            });
        }

        /**
         * With both date and registration number the nota gets S, its lote is cleared and the
         * registration stored; otherwise the registration is cleared.
         */
        private void marcarComoEnviadoEpec(final PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, String nRegDPEC)
                throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                final DynamicVO cabVO = (DynamicVO) entity.getValueObject();
                if ((dhRecbtoNota != null) && (!StringUtils.isEmpty(nRegDPEC))) {
                    cabVO.setProperty("STATUSCTE", "S");
                    cabVO.setProperty("NULOTECTE", null);
                    cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                    cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
                } else {
                    cabVO.setProperty("NUMREGDPEC", null);
                    cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
                }
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        entity.setValueObject((EntityVO) cabVO);
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

    /**
     * True when both the EPEC registration date and number are filled.
     */
    private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {
        return (!StringUtils.isEmpty(vo.getProperty("DHREGDPEC")) && (!StringUtils.isEmpty(vo.getProperty("NUMREGDPEC"))));
    }

    /**
     * Sends the GTV event for one nota and answers <retorno> with concluido S, or N plus the error
     * message; errors never propagate.
     */
    public Element eventoGuiaTranspVal(final BigDecimal nuNota) throws Exception {
        Element concluido;
        Element retorno = new Element("retorno");

        /*IMPLEMENTAÇÃO PARA ENVIAR APENAS 1 (UMA) NOTA POR VEZ*/
        concluido = new Element("concluido");

        JapeSession.SessionHandle hnd = null;
        try {
            try {
                hnd = JapeSession.open();

                EventoGuiaTranspValCte evento = new EventoGuiaTranspValCte();
                evento.enviarEventoGuiaTranspVal(nuNota);

                concluido.setText("S");
            } finally {
                JapeSession.close(hnd);
            }
        } catch (Exception e) {
            e.printStackTrace();
            concluido.setText("N");
            Element msg = new Element("mensagem");
            msg.setText(e.getMessage());
            retorno.addContent(msg);
        }
        retorno.addContent(concluido);

        return retorno;
    }

	/**
	 * Same reply shape for the service-disagreement event, run inside a transaction of a session
	 * opened here.
	 */
	public Element eventoPrestacaoServicoDesarco(final InfoEventoPrestServDesacordo info) throws Exception {
		Element retorno = new Element("retorno");
		final Element concluido = new Element("concluido");

		JapeSession.SessionHandle hnd = null;
		try {
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						EventoPrestacaoServicoDesacordoCTe evento = new EventoPrestacaoServicoDesacordoCTe();
						evento.enviarEventoPrestServDesacordo(info);
						concluido.setText("S");
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		} catch (Exception e) {
			e.printStackTrace();
			concluido.setText("N");
			Element msg = new Element("mensagem");
			msg.setText(e.getMessage());
			retorno.addContent(msg);
		}
		retorno.addContent(concluido);

		return retorno;
	}

	/**
	 * Service-disagreement event (610110) about a CT-e given by key, for the empresa in the
	 * request. The result is stored in EventoServicoDesacordo, not on a nota; from the XML import
	 * screen it also updates the DFe event and the import record.
	 */
	private class EventoPrestacaoServicoDesacordoCTe extends EventoCTe {

		protected String observacao;
		protected Timestamp dhEvento;
		protected BigDecimal codUsu;
		protected Element xmlEnv;
		protected String versao;

		public void enviarEventoPrestServDesacordo(InfoEventoPrestServDesacordo info) throws MGEModelException {
			try {
				hnd = JapeSession.open();
				DynamicVO empresaVo = (DynamicVO) ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
						info.getCodEmp());
				empresa = new Empresa(empresaVo);
				codUsu = info.getCodUsu();
				chaveCte = info.getChaveCTe();
				observacao = info.getObservacao();
				versao = CTeUtils.getVersaoTag(empresa.versaoCTe);

				Element eventoElem = gerarXmlEnvioEvento(info.getSequencia());
				opcaoEnvio = "1";

				Map<String, String> param = ServicosCTeHelper.this.buildParams(empresa);
				param.put("xmlAssinado", "true");
				// The key's first two digits are the UF code, turned into the UF sign used to
				// route the event.
				param.put("uf", Estado.getSiglaEstado(Integer.parseInt(chaveCte.substring(0, 2))));
				param.put("cnpj", empresa.cgc);
				param.put("tipoAmbiente", empresa.ambiente);
				param.put("opcaoEnvio", opcaoEnvio);
				param.put("versao", versao);

				try {
					param.put("debug.xml.log", String
							.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception e) {
				}

				Document xml = new Document((Element) eventoElem.detach());
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				AssinadorNFe.setCurrent(empresa.cgc);

				NFeServiceReturn cteRet = assinarXmlEvento(xml, param);

				if (cteRet != null) {
					param.put("xmlAssinado", "true");
					xml = cteRet.getXmlSigned();
				}

				this.xmlEnv = xml.getRootElement();
				cteRet = cteRecepcaoEvento(xml, param);

				BigDecimal codStatus = null;
				if (this.cteElement == null) {
					this.cteElement = xml.detachRootElement();
				}
				if ("PORTALIMPORTACAOXML".equals(info.getTelaOrigem())) {
					EventoDFe eventoDFe = new EventoDFeCTe();
					eventoDFe.setXmlEvento(cteRet.getElement());
					eventoDFe.setChaveAcesso(info.getChaveCTe());
					eventoDFe.setCodEmp(info.getCodEmp());

					processaRetorno(eventoDFe);
					MDeUtils.gravarEvento(ServicosCTeHelper.this.dwfFacade, eventoDFe);
				} else {
					codStatus = this.processaRetorno(cteRet.getElement());
				}

			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}

		/**
		 * Same reading as the base, but without the timezone refresh or the event row update.
		 * Statuses other than 135 throw with the motive, and 135 ends in salvaXmlAutorizacao,
		 * which creates the disagreement row.
		 */
		@Override
		protected BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
			this.xmlRet = retEnvEventoElem;

			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
			if (cStatProcEventElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992",
						new Exception("Não foi retornado código de status do processamento do evento de "
								+ this.getDescricaoEvento() + "."));
			}

			this.codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

			Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
			this.xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

			Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				this.dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
			}

			Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
			if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
				this.nroRecibo = nProtElement.getText();
			}

			if (this.codStatusProcEvento.intValue() != 135) {
				verificaStatusRetorno(this.codStatusProcEvento.intValue(), this.xMotivo);
			}

			salvaXmlAutorizacao();

			return this.codStatusProcEvento;
		}

		/**
		 * Errors from processing are held back until the import record is updated, then rethrown.
		 * Status 218 (COD_STATUS_CTE_CANCELADO) marks the import as a cancelled CT-e; otherwise
		 * the DFe event is filled and the import gets MDe situation 5.
		 */
		private void processaRetorno(final EventoDFe eventoDFe) throws Exception {
			Exception exception = null;
			try {
				this.processaRetorno(eventoDFe.getXmlEvento());
			} catch (Exception e) {
				exception = e;
			}

			boolean cteCancelado = this.codStatusProcEvento != null
					&& new BigDecimal(218).compareTo(this.codStatusProcEvento) == 0;
			if (!cteCancelado) {
				eventoDFe.setDescrEvento("Desacordo da Prestação de Serviço");
				eventoDFe.setStatus("M");
				eventoDFe.setDhEvento(this.dhRecibo);
				eventoDFe.setNumProtocolo(this.nroRecibo);
				eventoDFe.setCodEmp(empresa.codigo);
				eventoDFe.setInfComplementar(this.observacao);
				eventoDFe.setTipoAmbiente(empresa.ambiente);
				eventoDFe.setSituacaoMDe(MDeUtils.TipoOperacaoMDe.getCodigo("5"));
			}
			Collection<PersistentLocalEntity> importacoes = ServicosCTeHelper.this.dwfFacade.findByDynamicFinder(
					new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
							new Object[] { eventoDFe.getChaveAcesso(), eventoDFe.getCodEmp() }));
			if (!importacoes.isEmpty()) {
				PersistentLocalEntity importacao = importacoes.iterator().next();
				DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
				if (cteCancelado && !"C".equals(importacaoVO.asString("SITUACAOCTE"))) {
					importacaoVO.setProperty("SITUACAOCTE", "C");
					importacaoVO.setProperty("STATUS", BigDecimal.valueOf(1));
					importacaoVO.setProperty("ULTEVEDFE", "CT-e cancelado");
				} else {
					importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo("5"));
					importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
				}
				importacao.setValueObject((EntityVO) importacaoVO);
			}
			if (exception != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04007",
						new Exception(exception.getMessage()));
			}
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return null;
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe));
			Element evPrestDesacordo = new Element("evPrestDesacordo");
			Element descEvento = new Element("descEvento");
			descEvento.setText("Prestacao do Servico em Desacordo");
			evPrestDesacordo.addContent(descEvento);

			Element indDesacordoOper = new Element("indDesacordoOper");
			indDesacordoOper.setText("1");
			evPrestDesacordo.addContent(indDesacordoOper);

			Element xObs = new Element("xObs");

			// The observation must have 15 to 255 characters, checked before special characters
			// are removed.
			if (StringUtils.isEmpty(observacao) || observacao.length() < 15 || observacao.length() > 255) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04008", new Exception(
						"Observação deve ter tamanho mínimo de 15 e máximo de 255 caracteres"));
			}
			xObs.setText(NFeUtils.removeCaracteresEspeciais(observacao));
			evPrestDesacordo.addContent(xObs);
			detEventoElem.addContent(evPrestDesacordo);
			return detEventoElem;
		}

		@Override
		protected BigDecimal getCodigoEvento() {
			return new BigDecimal("610110");
		}

		@Override
		protected String getDescricaoEvento() {
			return null;
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO eventoServicoDesacordoVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("EventoServicoDesacordo");
			eventoServicoDesacordoVO.setProperty("CODEMP", empresa.codigo);
			eventoServicoDesacordoVO.setProperty("DHEVENTO", this.dhEvento);
			eventoServicoDesacordoVO.setProperty("DHPROTOC", this.dhRecibo);
			eventoServicoDesacordoVO.setProperty("NUMPROTOC", this.nroRecibo);
			eventoServicoDesacordoVO.setProperty("OBS", this.observacao);
			eventoServicoDesacordoVO.setProperty("TPAMB", empresa.ambiente);
			eventoServicoDesacordoVO.setProperty("XML", XMLUtils.elementToString(this.xmlEnv).toCharArray());
			eventoServicoDesacordoVO.setProperty("XMLPROTAUT", XMLUtils.elementToString(this.xmlRet).toCharArray());
			eventoServicoDesacordoVO.setProperty("XMLENVCLI", this.getXMLEnvCli().toCharArray());
			eventoServicoDesacordoVO.setProperty("CODUSU", this.codUsu);
			eventoServicoDesacordoVO.setProperty("CHAVECTE", this.chaveCte);
			dwfEntityFacade.createEntity("EventoServicoDesacordo", (EntityVO) eventoServicoDesacordoVO);
		}

		/**
		 * xmlEnv was freed when cteElement took the document root, so it can be added directly;
		 * xmlRet is detached from the reply first.
		 */
		private String getXMLEnvCli() throws Exception {
			Element xmlEnvCli = new Element("procEventoCTe");
			xmlEnvCli.setAttribute("versao", versao);
			xmlEnvCli.addContent(this.xmlEnv);
			this.xmlRet.detach();
			xmlEnvCli.addContent(this.xmlRet);
			return XMLUtils.elementToString(xmlEnvCli);
		}

		/**
		 * Same Id rules as the base, but cOrgao is the key's UF code, the timezone offset is
		 * always appended, and dhEvento is kept for the stored row.
		 */
		@Override
		public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
			Element retorno = null;
			Element eventoCTeElem = new Element("eventoCTe");
			eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
			retorno = eventoCTeElem;
			Element infEventoElem = new Element("infEvento");
			eventoCTeElem.addContent(infEventoElem);
			StringBuilder idBuf = new StringBuilder();
			if ("4.00".equals(CTeUtils.getVersaoTag(empresa.versaoCTe).toString())) {
				idBuf.append("ID").append(getCodigoEvento()).append(chaveCte)
						.append(StringUtils.stringZero(sequenciaEnvio, 3));
			} else {
				idBuf.append("ID").append(getCodigoEvento()).append(chaveCte)
						.append(StringUtils.stringZero(sequenciaEnvio, 2));
			}
			infEventoElem.setAttribute("Id", idBuf.toString());
			XMLUtils.addContentElement(infEventoElem, "cOrgao", this.chaveCte.substring(0, 2));
			XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);
			XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
			XMLUtils.addContentElement(infEventoElem, "chCTe", this.chaveCte);
			Date dhEvento = new Date(
					NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance()
					.getTimeZoneByUf("cte_" + empresa.uf);
			this.dhEvento = new Timestamp(dhEvento.getTime());
			XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
			XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);
			Element detEventoElem = getDetElemento();
			infEventoElem.addContent(detEventoElem);

			XMLUtils.setNamespaceRecursively(retorno, ConstantsCTe.NAMESPACE_CTE);
			return retorno;
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			return null;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}

		@Override
		protected void atualizaInformacoesEvento() throws Exception {
		}

		private EventoPrestacaoServicoDesacordoCTe() {
		}
	}

	public void setImprimeCteCancelado(final boolean imprimeCteCancelado) {
		this.imprimeCteCancelado = imprimeCteCancelado;
	}

	/**
	 * GTV event (110170) built from the nota's GuiaTransporteValores record, with sequence fixed
	 * at 1. The infGTV block collects, for each information row, its document data, species
	 * values, sender, recipient and vehicle.
	 */
	private class EventoGuiaTranspValCte extends EventoCTe {

		private DynamicVO notaVO;
		private DynamicVO empVO;
		private DynamicVO parcVO;
		private DynamicVO gtvVO;
		protected String versao;
		protected Element xmlEnv;

		public void enviarEventoGuiaTranspVal(final BigDecimal nuNota) throws MGEModelException {
			try {
				hnd = JapeSession.open();

				notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

				empVO = notaVO.asDymamicVO("Empresa");
				parcVO = notaVO.asDymamicVO("Parceiro");
				gtvVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GuiaTransporteValores", new Object[] { nuNota });

				chaveCte = notaVO.asString("CHAVECTE");

				empresa = new Empresa(empVO);
				versao = CTeUtils.getVersaoTag(empresa.versaoCTe);

				BigDecimal seqEvento = BigDecimal.ONE;

				Element eventoElem = gerarXmlEnvioEvento(seqEvento);

				opcaoEnvio = "1";

				Map<String, String> param = buildParams(empresa);
				param.put("xmlAssinado", "true");
				param.put("uf", Estado.getSiglaEstado(Integer.parseInt(notaVO.asString("CHAVECTE").substring(0, 2))));
				param.put("cnpj", empresa.cgc);
				param.put("tipoAmbiente", empresa.ambiente);
				param.put("opcaoEnvio", opcaoEnvio);
				param.put("versao", versao);
				try {
					param.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {

				}

				Document xml = new Document((Element) eventoElem.detach());
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);

				AssinadorNFe.setCurrent(empresa.cgc);

				// [ASSINATURA]
				NFeServiceReturn cteRet = assinarXmlEvento(xml, param);

				if (cteRet != null) {
					param.put("xmlAssinado", "true");
					xml = cteRet.getXmlSigned();
				}

				xmlEnv = xml.getRootElement();
				cteRet = cteRecepcaoEvento(xml, param);
				if (cteElement == null) {
					cteElement = xml.detachRootElement();
				}

				// Failures after sending are recorded as tracking entries and not rethrown.
				try {
					BigDecimal codStatus = processaRetorno(cteRet.getElement());

					final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoCTe",
							new Object[] { nuNota, getCodigoEvento(), seqEvento });

					final DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();

					vo.setProperty("CODSTATUS", codStatus);

					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {

							persistentEventVo.setValueObject((EntityVO) vo);
						}
					});
				} catch (Exception e) {
					adicionaAcompanhamento(e.getMessage());
				}

			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}

		private EventoGuiaTranspValCte() {
			super();
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return null;
		}

		@Override
		protected Element getDetElemento() throws Exception {

			Element detEventoElem = new Element("detEvento");

			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

			Element gtv = new Element("evGTV");
			detEventoElem.addContent(gtv);
			XMLUtils.addContentElement(gtv, "descEvento", gtvVO.asString("DESCEVENTO"));

			Element infGtv = new Element("infGTV");
			gtv.addContent(infGtv);

			Collection infoGTV = gtvVO.asCollection("InformacoesGTV");
			Iterator iterator = infoGTV.iterator();

			while (iterator.hasNext()) {
				DynamicVO infGtvVO = (DynamicVO) iterator.next();

				XMLUtils.addContentElement(infGtv, "nDoc", infGtvVO.asString("NUMINFGTV"));
				XMLUtils.addContentElement(infGtv, "id", infGtvVO.asString("IDINFGTV"));
				XMLUtils.addContentElement(infGtv, "serie", infGtvVO.asString("SERINFGTV"));
				XMLUtils.addContentElement(infGtv, "subserie", infGtvVO.asString("SUBSERINFGTV"));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				XMLUtils.addContentElement(infGtv, "dEmi", sdf.format(notaVO.asTimestamp("DTNEG")));

				XMLUtils.addContentElement(infGtv, "nDV", Integer.valueOf(infGtvVO.asInt("DIGVERINFGTV")));
				// Quantity uses four decimals and species values two, both with a dot, e.g. 1234.5
				// gives "1234.50".
				XMLUtils.addContentElement(infGtv, "qCarga", ServicosCTeHelper.dfValor4_en.format(infGtvVO.asBigDecimal("CARGAINFGTV")));

				Collection especGTV = infGtvVO.asCollection("EspeciesGTV");

				Iterator iteratorEspec = especGTV.iterator();
				while (iteratorEspec.hasNext()) {
					DynamicVO especGtvVO = (DynamicVO) iteratorEspec.next();

					Element infEspecie = new Element("infEspecie");
					infGtv.addContent(infEspecie);

					XMLUtils.addContentElement(infEspecie, "tpEspecie", Integer.valueOf(especGtvVO.asInt("TIPOESPECIE")));
					XMLUtils.addContentElement(infEspecie, "vEspecie", ServicosCTeHelper.dfValor2_en.format(especGtvVO.asBigDecimalOrZero("VLRESPECIE")));
				}

				Element rem = new Element("rem");
				infGtv.addContent(rem);

				String empCgc = empVO.asString("CGC");
				// A 14-character empresa CGC goes out as CNPJ and any other length as CPF; the
				// recipient uses TIPPESSOA J instead.
				if (empCgc.length() == 14) {
					XMLUtils.addContentElement(rem, "CNPJ", empVO.asString("CGC"));
				} else {
					XMLUtils.addContentElement(rem, "CPF", empVO.asString("CGC"));
				}
				XMLUtils.addContentElement(rem, "IE", empVO.asString("INSCESTAD"));
				XMLUtils.addContentElement(rem, "UF", empVO.asString("Cidade.UnidadeFederativa.UF"));
				XMLUtils.addContentElement(rem, "xNome", empVO.asString("RAZAOSOCIAL"));

				Element dest = new Element("dest");
				infGtv.addContent(dest);
				if ("J".equals(parcVO.asString("TIPPESSOA"))) {
					XMLUtils.addContentElement(dest, "CNPJ", parcVO.asString("CGC_CPF"));
				} else {
					XMLUtils.addContentElement(dest, "CPF", parcVO.asString("CGC_CPF"));
				}
				XMLUtils.addContentElement(dest, "IE", parcVO.asString("INSCESTADNAUF"));
				XMLUtils.addContentElement(dest, "UF", parcVO.asString("Cidade.UnidadeFederativa.UF"));
				XMLUtils.addContentElement(dest, "xNome", parcVO.asString("RAZAOSOCIAL"));

				DynamicVO veiculoVO = infGtvVO.asDymamicVO("Veiculo");

				if (veiculoVO != null) {
					XMLUtils.addContentElement(infGtv, "placa", veiculoVO.asString("PLACA"));
					XMLUtils.addContentElement(infGtv, "UF", veiculoVO.asString("Cidade.UnidadeFederativa.UF"));
				}

				XMLUtils.addContentElement(infGtv, "RNTRC", empVO.asString("RNTRC"));
			}

			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.GUIA_TRANSP_VAL;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[] { nuNota, getCodigoEvento() }));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			}
			return eventosCTEVO.iterator().next();
		}

		@Override
		protected String getDescricaoEvento() {
			return null;
		}

		/**
		 * Assina o XML do evento.
		 */
		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		/**
		 * Envia XML e recebe o evento autorizado
		 */
		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(final String ocorrencia) throws Exception {
			DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
					ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
				}
			});
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			switch (statusSefaz) {
				case 107:
					opcaoEnvio = "1";
					break;
				default:
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03995", new Exception(getMsgErroEnvioSEFAZ()));
			}
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}
	}

    /**
     * Delivery-proof event (110180) with the CT-e protocol, delivery time, receiver document and
     * name, optional coordinates, a hash of key plus file and, for normal CT-e, the delivered NF-e
     * keys.
     */
    public class EventoComprovanteEntregaCTe extends EventoCTe {

    	@Override
    	protected String getMsgErroEnvioSEFAZ() {
    		return "Tentativa de geração de CE. O Evento de geração de Comprovante de Endereço p/ CT-e só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
    	}

    	@Override
    	protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
            // Reaproveita o último evento ainda sem recibo, se houver
    		FinderWrapper finderEventoCompEntregaSemProt = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = " + "(SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NULL");
		    // First choice is the highest sequence of this event for the nota when it has no
		    // receipt yet, so a failed attempt is retried under the same number.
		    finderEventoCompEntregaSemProt.setFinderArguments(new Object[] { nuNota, EventosCTe.COMPROVANTE_ENTREGA, nuNota, EventosCTe.COMPROVANTE_ENTREGA });
    		Collection<DynamicVO> eventoCteCol = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntregaSemProt);
    		if (!eventoCteCol.isEmpty()) {
    		    DynamicVO eventoCteVO = eventoCteCol.iterator().next();
				return eventoCteVO;
    		}

    		// Ignora o critério da entidade para obter o último evento com recibo
    		FinderWrapper finderEventoCompEntregaComProt = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = " + "(SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NOT NULL");
    		finderEventoCompEntregaComProt.setFinderArguments(new Object[] { nuNota, getCodigoEvento(), nuNota, getCodigoEvento() });
    		// Ignores the entity's default criteria to find the latest receipted row, whose SEQEVE
    		// plus 1 becomes the new sequence, e.g. 2 gives 3; with none, SEQEVE keeps the VO
    		// default.
    		finderEventoCompEntregaComProt.setIgnoreEntityCriteria(true);
    		Collection<DynamicVO> eventoCteColComProt = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntregaComProt);
    		
    		final DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("EventoCTe");
			newEventoCTeVO.setProperty("NUNOTA", nuNota);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
			if (!eventoCteColComProt.isEmpty()) {
    		    DynamicVO eventoCte = eventoCteColComProt.iterator().next();
    		    newEventoCTeVO.setProperty("SEQEVE", eventoCte.asBigDecimal("SEQEVE").add(BigDecimal.ONE));
    		}
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
	    			EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
				}
			});
			
			return newEventoCTeVO;
    	}

    	@Override
    	protected Element getDetElemento() throws Exception {
    		Element detEventoElem = new Element("detEvento");
    		detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
    		Element evCECTeElem = new Element("evCECTe");
    		
    		String data = null;
    		String timeZoneByUf = "";
    		SimpleDateFormat formatDhEntregaFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    		data = formatDhEntregaFormat.format(dhEntrega);
    		
    		// The UF offset is added from version 3 on, to both dhEntrega and dhHashEntrega.
    		if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe)) {
    			timeZoneByUf = NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
    		}
    		
    		data = data + timeZoneByUf;
    		
    		// descEvento
    		XMLUtils.addContentElement(evCECTeElem, "descEvento", DESCRICAO_EVENTO);
    		
    		// nProt
    		XMLUtils.addContentElement(evCECTeElem, "nProt", protocoloCTe);
    		
    		// dhEntrega
    		XMLUtils.addContentElement(evCECTeElem, "dhEntrega", data);
    		
    		// nDoc
    		XMLUtils.addContentElement(evCECTeElem, "nDoc", numDocIdentificacao);
    		
    		// xNome
    		XMLUtils.addContentElement(evCECTeElem, "xNome", nome);
    		
    		// latitude
    		if (latitude != null) {
    			XMLUtils.addContentElement(evCECTeElem, "latitude", StringUtils.getNullAsEmpty(latitude));
    		}
    		
    		// longitude
    		if (longitude != null) {
    			XMLUtils.addContentElement(evCECTeElem, "longitude", StringUtils.getNullAsEmpty(longitude));
    		}
    		
    		// hashEntrega
    		XMLUtils.addContentElement(evCECTeElem, "hashEntrega", geraHashEntrega());
    		
    		// dhHashEntrega
    		String dhHashEntrega = formatDhEntregaFormat.format(new Date());
    		// dhHashEntrega is the current time, not the delivery time.
    		if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe)) {
    			dhHashEntrega = dhHashEntrega + timeZoneByUf;
    		}
    		XMLUtils.addContentElement(evCECTeElem, "dhHashEntrega", dhHashEntrega);
    		
    		// infEntrega: chaves das NF-e, somente para o tipo de CT-e "N"
    		if ("N".equals(tipoCte)) {
    			// NF-e keys are listed only for CT-e type N.
    			for (String chaveNFe : chavesNFe) {
        			Element infEntregaElem = new Element("infEntrega");
        			
        			// chNFe
        			XMLUtils.addContentElement(infEntregaElem, "chNFe", chaveNFe);
        			evCECTeElem.addContent(infEntregaElem);
				}
    		}
    		
    		XMLUtils.setNamespaceRecursively(evCECTeElem, ConstantsCTe.NAMESPACE_CTE);
    		detEventoElem.addContent(evCECTeElem);
    		return detEventoElem;
    	}

    	private static final String DESCRICAO_EVENTO = "Comprovante de Entrega do CT-e";
    	private static final int CODMODDOC = 57;
    	
    	private Date dhEntrega;
    	private String numDocIdentificacao;
    	private String nome;
    	private Set<String> chavesNFe;
    	private BigDecimal latitude;
    	private BigDecimal longitude;
    	private FileItem arquivoCompEntrega;
    	private String tipoCte;

		/**
		 * nuNota is read from params ("nuNota"), not from the argument; gerarComprovanteEntregaCTe
		 * fills chaveNFe and tipoCte in the same map.
		 */
		EventoComprovanteEntregaCTe(BigDecimal nuNota, Map<String, Object> params) {
    		super();
    		this.nuNota = (BigDecimal) params.get("nuNota");
    		this.dhEntrega = (Date) params.get("dhEntrega");
    		this.numDocIdentificacao = (String) params.get("numDocIdentificacao");
    		this.nome = (String) params.get("nome");
    		this.chavesNFe = (Set<String>) params.get("chaveNFe");
    		this.arquivoCompEntrega = (FileItem) params.get("arquivoCompEntrega");
    		this.tipoCte = (String) params.get("tipoCte");
    	}

		// SHA-1 da chave do CT-e concatenada ao arquivo do comprovante em Base64
		private String geraHashEntrega() throws Exception {
			// SHA-1 over the key followed by the Base64 of the file, in the default charset,
			// returned as Base64; the 20-byte digest always gives 28 characters.
			String csrtChave = chaveCte + Base64.encodeBytes(arquivoCompEntrega.get());
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(csrtChave.getBytes());
			byte[] base64 = md.digest();
			return Base64.encodeBytes(base64);
		}

		@Override
		protected BigDecimal getCodigoEvento() {
			return EventosCTe.COMPROVANTE_ENTREGA;
		}

		/**
		 * Same as the base update, plus the proof file stored in ARQUIVO.
		 */
		@Override
		protected void atualizaInformacoesEvento() throws Exception {
			final DynamicVO eventoVO = getEventoCTeVO();
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					if (eventoVO != null) {
						PersistentLocalEntity eventoEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[] { eventoVO.asBigDecimal("NUNOTA"), eventoVO.asBigDecimal("CODEVE"), eventoVO.asBigDecimal("SEQEVE") });
						EventoComprovanteEntregaCTe.this.setXmlEnvioRetorno(eventoVO, "XML");
						eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
						
						if (StringUtils.getEmptyAsNull(EventoComprovanteEntregaCTe.this.getDescricaoEvento()) != null) {
							eventoVO.setProperty("DESCEVE", EventoComprovanteEntregaCTe.this.getDescricaoEvento());
						}
						
						if (StringUtils.getEmptyAsNull(justificativa) != null) {
							eventoVO.setProperty("JUSTEVE", justificativa);
						}
						
						if (dhRecibo != null) {
							eventoVO.setProperty("DHRECIBO", dhRecibo);
						}
						
						if (nroRecibo != null) {
							eventoVO.setProperty("NRORECIBO", nroRecibo);
						}
						
						if (codStatusProcEvento != null) {
							eventoVO.setProperty("CODSTATUS", codStatusProcEvento);
						}
						
						if (arquivoCompEntrega != null) {
							eventoVO.setProperty("ARQUIVO", arquivoCompEntrega.get());
						}
						eventoEntity.setValueObject((EntityVO) eventoVO);
					}
				}
			});
			
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			// Uses the row with the highest sequence for this event, creating one when none
			// exists.
			FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = " + "(SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?)");
			finderEventoCompEntrega.setFinderArguments(new Object[] { nuNota, getCodigoEvento(), nuNota, getCodigoEvento() });
			Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			}
			return eventosCTEVO.iterator().next();
		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(final String ocorrencia) throws Exception {
			final DynamicVO acompEventoVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", this.nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());			
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());			
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					ServicosCTeHelper.this.dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
					ComercialUtils.addAcompanhamentoNota(EventoComprovanteEntregaCTe.this.nuNota, ocorrencia);
				}
			});
			
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}
    }

    /**
     * For each nota, collects the NF-e keys linked through NotaConhecimentoTransporte and the
     * TOP's TIPOCTE into the shared params map and sends a delivery-proof event. Each nota
     * overwrites those keys, and a failure on one nota stops the rest.
     */
    public void gerarComprovanteEntregaCTe(final Collection<BigDecimal> lisNotasSelecionadas, Map<String, Object> params) throws Exception {
        japeSession = null;
        try {
            japeSession = JapeSession.open();
    		for (BigDecimal nunota : lisNotasSelecionadas) {
    			final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

    			Collection<?> nfesCTe = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[]{nunota}));
    			Set<String> chavesNFe = new HashSet<String>();
    			for (Iterator<?> ite = nfesCTe.iterator(); ite.hasNext();) {
    				DynamicVO nctVO = (DynamicVO) ite.next();
    				chavesNFe.add(nctVO.asString("CHAVENFE"));
    			}
    			params.put("chaveNFe", chavesNFe);
    			params.put("tipoCte", notaVO.asString("TipoOperacao.TIPOCTE"));
    			EventoComprovanteEntregaCTe geraComprovanteEntregaCTe = new EventoComprovanteEntregaCTe(nunota, params);
    			geraComprovanteEntregaCTe.enviar(nunota);
    		}
        }
        catch (Exception e) {
            throw e;
        }
        finally {
    		JapeSession.close(japeSession);
        }
    }

    /**
     * Delivery-failure event (110190) with attempt time, attempt number padded to three digits
     * (e.g. "2" gives "002"), reason type, optional justification, a hash of key plus evidence
     * file and, for normal CT-e, the NF-e keys.
     */
    public class EventoInsucessoEntregaCTe extends EventoCTe {

        private static final String DESCRICAO_EVENTO = "Insucesso na Entrega do CT-e";

        private static final int CODMODDOC = 57;
        private String nProt;
        private Date dhTentativaEntrega;
        private String nTentativa;
        private String tpMotivo;
        private String xJustMotivo;
        private Date dhHashTentativaEntrega;
        private FileItem arquivoTentativaEntregaEntrega;
        private String tipoCte;
        private java.util.Set<String> chavesNFe;

        EventoInsucessoEntregaCTe(final BigDecimal nuNota, final Map<String, Object> params) {
            super();

            this.nuNota = nuNota;
            this.nProt = (String) params.get("nProt");
            this.dhTentativaEntrega = (Date) params.get("dhTentativaEntrega");
            this.nTentativa = (String) params.get("nTentativa");
            this.tpMotivo = (String) params.get("tpMotivo");
            this.xJustMotivo = (String) params.get("xJustMotivo");
            this.dhHashTentativaEntrega = (Date) params.get("dhHashTentativaEntrega");
            this.arquivoTentativaEntregaEntrega = (FileItem) params.get("arquivoTentativaEntregaEntrega");
            this.tipoCte = (String) params.get("tipoCte");
            this.chavesNFe = (java.util.Set<String>) params.get("chavesNFe");

        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return "Tentativa de geração de CE. O Evento de geração de Insucesso de Entrega de CT-e só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
        }

        // Reuses the latest event still without receipt; otherwise creates the next sequence of the event.
        @Override
        protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
            // Sequence handling matches the delivery proof: an unreceipted latest row is reused,
            // otherwise a new row one above the latest receipted one is created.
            final FinderWrapper finderEventoInsucessoEntSemProt = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NULL");
            finderEventoInsucessoEntSemProt.setFinderArguments(new Object[]{this.nuNota,EventosCTe.INSUCESSO_ENTREGA_CTE,nuNota,EventosCTe.INSUCESSO_ENTREGA_CTE});

            Collection<DynamicVO> eventoCteCol = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoInsucessoEntSemProt);
            if(!eventoCteCol.isEmpty()){
                DynamicVO eventoCteVO = eventoCteCol.iterator().next();

                return eventoCteVO;
            }
            final FinderWrapper finderEventoInsucessoEntComProt = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NOT NULL");
            finderEventoInsucessoEntComProt.setFinderArguments(new Object[]{this.nuNota, getCodigoEvento(), nuNota,getCodigoEvento()});
            finderEventoInsucessoEntComProt.setIgnoreEntityCriteria(true);

            Collection<DynamicVO> eventoCteColComProt = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoInsucessoEntComProt);
            final DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("EventoCTe");

            newEventoCTeVO.setProperty("NUNOTA", this.nuNota);
            newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
            if (!eventoCteColComProt.isEmpty()) {
                final DynamicVO eventoCte = eventoCteColComProt.iterator().next();
                newEventoCTeVO.setProperty("SEQEVE", eventoCte.asBigDecimal("SEQEVE").add(BigDecimal.ONE));
            }
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });

            return newEventoCTeVO;
        }

        @Override
        protected Element getDetElemento() throws Exception {
            final Element detEventoElem = new Element("detEvento");
            detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

            final Element evIECTeElem = new Element("evIECTe");
            String data = null;
            String timeZoneByUf = "";
            SimpleDateFormat formatDhEntregaFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


            data = formatDhEntregaFormat.format(dhTentativaEntrega);

            if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe)) {
                timeZoneByUf = NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
            }

            data = data + timeZoneByUf;

            XMLUtils.addContentElement(evIECTeElem, "descEvento", DESCRICAO_EVENTO);
            XMLUtils.addContentElement(evIECTeElem, "nProt", this.protocoloCTe);
            XMLUtils.addContentElement(evIECTeElem, "dhTentativaEntrega", data);
            if (StringUtils.isNotEmpty(nTentativa)) {
                XMLUtils.addContentElement(evIECTeElem, "nTentativa", StringUtils.stringZero(nTentativa, 3));
            }
            XMLUtils.addContentElement(evIECTeElem, "tpMotivo", tpMotivo);
            if (StringUtils.isNotEmpty(this.xJustMotivo)) {
                XMLUtils.addContentElement(evIECTeElem, "xJustMotivo", this.xJustMotivo);
            }

            XMLUtils.addContentElement(evIECTeElem, "hashTentativaEntrega", this.geraHashTentativaEntrega());

            String dhHashTentEntrega = formatDhEntregaFormat.format(dhHashTentativaEntrega);

            if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe)) {
                dhHashTentEntrega = dhHashTentEntrega + timeZoneByUf;
            }

            XMLUtils.addContentElement(evIECTeElem, "dhHashTentativaEntrega", dhHashTentEntrega);


            if ("N".equals(this.tipoCte) && this.chavesNFe!= null) {
                for (String chaveNFe : chavesNFe) {
                    Element infEntregaElem = new Element("infEntrega");
                    XMLUtils.addContentElement(infEntregaElem, "chNFe", chaveNFe);
                    evIECTeElem.addContent(infEntregaElem);
                }
            }

            XMLUtils.setNamespaceRecursively(evIECTeElem, ConstantsCTe.NAMESPACE_CTE);

            detEventoElem.addContent(evIECTeElem);
            return detEventoElem;
        }

        private String geraHashTentativaEntrega() throws Exception {
            // SHA-1 over the key followed by the Base64 of the evidence file, returned as Base64.
            String csrtChave = this.chaveCte + Base64.encodeBytes(this.arquivoTentativaEntregaEntrega.get());
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(csrtChave.getBytes());
            byte[] base64 = md.digest();
            return Base64.encodeBytes(base64);
        }

        @Override
        protected BigDecimal getCodigoEvento() {
            return EventosCTe.INSUCESSO_ENTREGA_CTE;
        }

        @Override
        protected void atualizaInformacoesEvento() throws Exception {
            final DynamicVO eventoVO = getEventoCTeVO();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    if (eventoVO != null) {
                        final PersistentLocalEntity eventoEntity = ServicosCTeHelper.this.dwfFacade
                                .findEntityByPrimaryKey("EventoCTe", new Object[]{eventoVO.asBigDecimal("NUNOTA"), eventoVO.asBigDecimal("CODEVE"), eventoVO.asBigDecimal("SEQEVE")});
                        setXmlEnvioRetorno(eventoVO, "XML");

                        eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                        if (StringUtils.getEmptyAsNull(getDescricaoEvento()) != null) {
                            eventoVO.setProperty("DESCEVE", getDescricaoEvento());
                        }

                        if (StringUtils.getEmptyAsNull(justificativa) != null) {
                            eventoVO.setProperty("JUSTEVE", justificativa);
                        }

                        if (dhRecibo != null) {
                            eventoVO.setProperty("DHRECIBO", dhRecibo);
                        }

                        if (nroRecibo != null) {
                            eventoVO.setProperty("NRORECIBO", nroRecibo);
                        }

                        if (codStatusProcEvento != null) {
                            eventoVO.setProperty("CODSTATUS", codStatusProcEvento);
                        }

                        if (arquivoTentativaEntregaEntrega != null) {
                            eventoVO.setProperty("ARQUIVO", arquivoTentativaEntregaEntrega.get());
                        }

                        eventoEntity.setValueObject((EntityVO) eventoVO);
                    }
                }
            });
        }

        @Override
        protected void salvaXmlEnvio() throws Exception {

        }

        @Override
        protected void salvaXmlAutorizacao() throws Exception {

        }

        @Override
        protected DynamicVO getEventoCTeVO() throws Exception {
            final FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?)");
            finderEventoCompEntrega.setFinderArguments(new Object[]{this.nuNota, getCodigoEvento(),this.nuNota,getCodigoEvento()});
            final Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);
            if (eventosCTEVO.isEmpty()) {
                return buildNewSequenciaEventoVO();
            }
            return eventosCTEVO.iterator().next();
        }

        @Override
        protected String getDescricaoEvento() {
            return DESCRICAO_EVENTO;
        }

        @Override
        protected NFeServiceReturn assinarXmlEvento(final Document xml, Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
        }

        @Override
        protected NFeServiceReturn cteRecepcaoEvento(final Document xml, final Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
        }

        @Override
        protected void adicionaAcompanhamento(final String ocorrencia) throws Exception {
            final DynamicVO acompEventoVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
            acompEventoVO.setProperty("NUNOTA", nuNota);
            acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
            acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
            acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    ServicosCTeHelper.this.dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
                    ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
                }
            });
        }

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
            //Evento de Insucesso de Entrega não possui método de contingência desenvolvido.
        }

        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
        }


    }

    public void gerarInsucessoEntregaCTe(final Collection<BigDecimal> lisNotasSelecionadas, Map<String, Object> params) throws Exception {
        japeSession = null;
        try {
            japeSession = JapeSession.open();
            for (final BigDecimal nunota : lisNotasSelecionadas) {
                final PersistentLocalEntity persistentEventVo = this.dwfFacade
                        .findEntityByPrimaryKey("CabecalhoNota", new Object[]{nunota});

                final DynamicVO notaVO = (DynamicVO) persistentEventVo.getValueObject();
                Collection<?> nfesCTe = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[]{nunota}));
                final java.util.Set<String> chavesNFe = new java.util.HashSet<String>();
                String nroProtocolo = "";
                Iterator<?> ite = nfesCTe.iterator();
                while (ite.hasNext()) {
                    DynamicVO nctVO = (DynamicVO) ite.next();
                    chavesNFe.add(nctVO.asString("CHAVENFE"));
                }

                params.put("chavesNFe", chavesNFe);
                params.put("tipoCte", notaVO.asString("TipoOperacao.TIPOCTE"));

                EventoInsucessoEntregaCTe geraInsucessoEntregaCTe = new EventoInsucessoEntregaCTe(nunota, params);
                geraInsucessoEntregaCTe.enviar(nunota);
                // The receipt number of the event becomes NUMPROTOCINCTE on the nota, saved in its
                // own transaction.
                nroProtocolo = geraInsucessoEntregaCTe.nroRecibo;
                notaVO.setProperty("NUMPROTOCINCTE", nroProtocolo);

                japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistentEventVo.setValueObject((EntityVO) notaVO);
                    }
                });
            }
        } finally {
            JapeSession.close(japeSession);

        }
    }

	/**
	 * Cancels a delivery-failure event (110191), sending the CT-e protocol and the failure event's
	 * protocol nProtIE from params. Its methods read this class's own nuNota field, set from
	 * params, while enviar sets the inherited one.
	 */
	public class EventoCancelamentoInsucessoEntregaCTe extends EventoCTe {

		private static final String DESCRICAO_EVENTO = "Cancelamento do Insucesso de Entrega do CT-e";
		private static final int CODMODDOC = 57;

		private String nProt;
		private BigDecimal nuNota;
		private String descEvento;
		private String nProtIE;

		EventoCancelamentoInsucessoEntregaCTe(BigDecimal nuNota, Map<String, Object> params) {

			this.nuNota = (BigDecimal) params.get("nuNota");
			this.nProt = (String) params.get("nProt");
			this.descEvento = (String) params.get("descEvento");
			this.nProtIE = (String) params.get("nProtIE");
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de geração de CE. O Evento de geração de Cancelamento do Insucesso de Entrega de CT-e "
					+ "só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
		}

		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {

			// reaproveita o último evento que ainda não tem protocolo
			FinderWrapper finderEventoCancInsucessoEntSemProt = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NULL");

			// Reuses the highest sequence without a receipt; otherwise a new row one above the
			// latest receipted sequence is created.
			finderEventoCancInsucessoEntSemProt.setFinderArguments(new Object[]{
					nuNota, EventosCTe.CANCELAMENTO_INSUCESSO_ENTREGA_CTE,
					nuNota, EventosCTe.CANCELAMENTO_INSUCESSO_ENTREGA_CTE});

			Collection<DynamicVO> eventoCteCol = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCancInsucessoEntSemProt);

			if (!eventoCteCol.isEmpty()) {
				DynamicVO eventoCteVO = eventoCteCol.iterator().next();
				return eventoCteVO;
			}

			FinderWrapper finderEventoCancInsucessoEntComProt = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NOT NULL");

			finderEventoCancInsucessoEntComProt.setFinderArguments(new Object[]{
					nuNota, getCodigoEvento(),
					nuNota, getCodigoEvento()});
			finderEventoCancInsucessoEntComProt.setIgnoreEntityCriteria(true);

			Collection<DynamicVO> eventoCteColComProt = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCancInsucessoEntComProt);

			final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");

			newEventoCTeVO.setProperty("NUNOTA", nuNota);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

			// nova sequência após o último evento já protocolado
			if (!eventoCteColComProt.isEmpty()) {
				DynamicVO eventoCte = eventoCteColComProt.iterator().next();
				newEventoCTeVO.setProperty("SEQEVE", eventoCte.asBigDecimal("SEQEVE").add(BigDecimal.ONE));
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe",(EntityVO) newEventoCTeVO);
				}
			});

			return newEventoCTeVO;
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

			Element evCancIECTeElem = new Element("evCancIECTe");
			XMLUtils.addContentElement(evCancIECTeElem, "descEvento", DESCRICAO_EVENTO);
			XMLUtils.addContentElement(evCancIECTeElem, "nProt", protocoloCTe);
			XMLUtils.addContentElement(evCancIECTeElem, "nProtIE", nProtIE);

			XMLUtils.setNamespaceRecursively(evCancIECTeElem, ConstantsCTe.NAMESPACE_CTE);

			detEventoElem.addContent(evCancIECTeElem);

			return detEventoElem;
		}

		@Override
		protected BigDecimal getCodigoEvento() {
			return EventosCTe.CANCELAMENTO_INSUCESSO_ENTREGA_CTE;
		}

		@Override
		protected void atualizaInformacoesEvento() throws Exception {

			final DynamicVO eventoVO = getEventoCTeVO();

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					if (eventoVO != null) {
						PersistentLocalEntity eventoEntity = dwfFacade.findEntityByPrimaryKey("EventoCTe",
								new Object[]{eventoVO.asBigDecimal("NUNOTA"),
								eventoVO.asBigDecimal("CODEVE"),
								eventoVO.asBigDecimal("SEQEVE")});

						EventoCancelamentoInsucessoEntregaCTe.this.setXmlEnvioRetorno(eventoVO, "XML");
						eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

						if (StringUtils.getEmptyAsNull(EventoCancelamentoInsucessoEntregaCTe.this.getDescricaoEvento()) != null) {
							eventoVO.setProperty("DESCEVE", EventoCancelamentoInsucessoEntregaCTe.this.getDescricaoEvento());
						}

						if (StringUtils.getEmptyAsNull(EventoCancelamentoInsucessoEntregaCTe.this.justificativa) != null) {
							eventoVO.setProperty("JUSTEVE", EventoCancelamentoInsucessoEntregaCTe.this.justificativa);
						}

						if (EventoCancelamentoInsucessoEntregaCTe.this.dhRecibo != null) {
							eventoVO.setProperty("DHRECIBO", EventoCancelamentoInsucessoEntregaCTe.this.dhRecibo);
						}

						if (EventoCancelamentoInsucessoEntregaCTe.this.nroRecibo != null) {
							eventoVO.setProperty("NRORECIBO", EventoCancelamentoInsucessoEntregaCTe.this.nroRecibo);
						}

						if (EventoCancelamentoInsucessoEntregaCTe.this.codStatusProcEvento != null) {
							eventoVO.setProperty("CODSTATUS", EventoCancelamentoInsucessoEntregaCTe.this.codStatusProcEvento);
						}

						eventoEntity.setValueObject((EntityVO) eventoVO);
					}
				}
			});
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {

			FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?)");

			finderEventoCompEntrega.setFinderArguments(new Object[]{nuNota, getCodigoEvento(), nuNota, getCodigoEvento()});
			Collection<DynamicVO> eventosCTEVO = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);

			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(final String ocorrencia) throws Exception {

			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento",(EntityVO) acompEventoVO);
					ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
				}
			});

		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}

	}

	/**
	 * Puts chaveNFe and tipoCte into params as the delivery proof does; the event reads nuNota,
	 * nProt, descEvento and nProtIE from the same map.
	 */
	public void gerarCancelamentoInsucessoEntregaCTe(final Collection<BigDecimal> lisNotasSelecionadas, Map<String, Object> params) throws Exception {
		japeSession = null;
		try {
			japeSession = JapeSession.open();

			for(BigDecimal nunota :lisNotasSelecionadas){

				DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota );
				Collection nfesCTe = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] {nunota}));

				Set<String> chavesNFe = new HashSet();
				Iterator ite = nfesCTe.iterator();
				while(ite.hasNext()) {
					DynamicVO nctVO = (DynamicVO) ite.next() ;
					chavesNFe.add(nctVO.asString("CHAVENFE"));
				}

				params.put("chaveNFe", chavesNFe);
				params.put("tipoCte", notaVO.asString("TipoOperacao.TIPOCTE"));

				final EventoCancelamentoInsucessoEntregaCTe geraCancelamentoInsucessoEntregaCTe = new EventoCancelamentoInsucessoEntregaCTe(nunota, params);
				geraCancelamentoInsucessoEntregaCTe.enviar(nunota);

			}

		} finally {
			JapeSession.close(japeSession);
		}

	}

	/**
	 * Cancels the latest receipted delivery proof (110181), sending its NRORECIBO as nProtCE.
	 * assinarXmlEvento returns null, so enviar sends the XML with xmlAssinado false.
	 */
	public class EventoCancelamentoComprovanteEntregaCTe extends EventoCTe {

		private static final String DESCRICAO_EVENTO = "Cancelamento do Comprovante de Entrega do CT-e";
		private static final int CODMODDOC = 57;

		EventoCancelamentoComprovanteEntregaCTe(BigDecimal nunota) {
			nuNota = nunota;
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de cancelamento de CE. O Evento de cancelamento de Comprovante de Endereço p/ CT-e "
					+ "só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
		}

		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {

			// reaproveita o último evento que ainda não tem protocolo
			FinderWrapper finderEventoCompEntregaSemProt = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NULL");

			finderEventoCompEntregaSemProt.setFinderArguments(new Object[]{nuNota, getCodigoEvento(), nuNota, getCodigoEvento()});
			Collection<DynamicVO> eventoCteCol = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntregaSemProt);

			if (!eventoCteCol.isEmpty()) {
				DynamicVO eventoCteVO = eventoCteCol.iterator().next();
				return eventoCteVO;
			}

			FinderWrapper finderEventoCompEntregaComProt = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ? AND NRORECIBO IS NOT NULL) ");

			// Here the receipt filter sits inside the subquery, so it finds the highest receipted
			// sequence of this event itself.
			finderEventoCompEntregaComProt.setFinderArguments(new Object[]{nuNota, getCodigoEvento(), nuNota, getCodigoEvento()});
			finderEventoCompEntregaComProt.setIgnoreEntityCriteria(true);

			Collection<DynamicVO> eventoCteColComProt = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntregaComProt);

			final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");

			newEventoCTeVO.setProperty("NUNOTA", nuNota);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

			// nova sequência após o último evento já protocolado
			if (!eventoCteColComProt.isEmpty()) {
				DynamicVO eventoCte = eventoCteColComProt.iterator().next();
				newEventoCTeVO.setProperty("SEQEVE", eventoCte.asBigDecimal("SEQEVE").add(BigDecimal.ONE));
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
				}
			});

			return newEventoCTeVO;
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

			Element evCancCECTe = new Element("evCancCECTe");
			XMLUtils.addContentElement(evCancCECTe, "descEvento", DESCRICAO_EVENTO);
			XMLUtils.addContentElement(evCancCECTe, "nProt", protocoloCTe);

			// protocolo do último comprovante de entrega autorizado
			FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ? AND E.NRORECIBO IS NOT NULL)");

			// Looks up the delivery proof's own event code, not this one, ignoring entity
			// criteria; with no receipted proof nProtCE is sent empty.
			finderEventoCompEntrega.setFinderArguments(new Object[]{nuNota, EventosCTe.COMPROVANTE_ENTREGA, nuNota, EventosCTe.COMPROVANTE_ENTREGA});
			finderEventoCompEntrega.setIgnoreEntityCriteria(true);

			Collection<DynamicVO> eventoCteCol = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);

			String nProtCT = "";
			if (!eventoCteCol.isEmpty()) {
				DynamicVO eventoVO = eventoCteCol.iterator().next();
				nProtCT = eventoVO.asString("NRORECIBO");
			}

			XMLUtils.addContentElement(evCancCECTe, "nProtCE", nProtCT);

			XMLUtils.setNamespaceRecursively(evCancCECTe, ConstantsCTe.NAMESPACE_CTE);

			detEventoElem.addContent(evCancCECTe);

			return detEventoElem;
		}

		@Override
		protected BigDecimal getCodigoEvento() {
			return EventosCTe.CANCELAMENTO_COMP_ENTREGA;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {

			FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?)");

			finderEventoCompEntrega.setFinderArguments(new Object[]{nuNota, getCodigoEvento(), nuNota, getCodigoEvento()});
			Collection<DynamicVO> eventosCTEVO = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);

			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return null;
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}
	}

	public void cancelarComprovanteEntregaCTe(final Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		japeSession = null;
		try {
			japeSession = JapeSession.open();

			// Each nota gets its own event instance; a failure stops the remaining notas and is
			// rethrown.
			for(BigDecimal nunota :lisNotasSelecionadas){
				final EventoCancelamentoComprovanteEntregaCTe cancelarComprovanteEntregaCTe = new EventoCancelamentoComprovanteEntregaCTe(nunota);
				cancelarComprovanteEntregaCTe.enviar(nunota);

			}

		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(japeSession);
		}
	}
}
