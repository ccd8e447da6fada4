/*
 * Sends electronic invoices (NF-e, and NFC-e as document model 65) to the tax authority web
 * services through the SanNFe validator and keeps the invoice tables in step with each answer. It
 * loads invoices grouped by company and document model, picks an emission type (normal, or a
 * contingency such as SCAN, SVC, EPEC/DPEC, safety DANFE or offline NFC-e), then builds,
 * validates, numbers, signs, batches and sends the XML and stores the protocols that come back.
 * gerarLotes runs these steps in a fixed order, each database step in its own transaction on the
 * shared japeSession. Instance state such as empresas, respostaServico, protocolosPorChave,
 * qrCodePorNota and the pending-authorization list is filled by one step and read by later ones,
 * so the steps depend on that order. Cancellation, correction letters and EPEC go through the
 * EventoNFe inner classes, which share one template for building, signing and sending an envEvento
 * document.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import java.sql.SQLException;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.TimeUtils;
import java.text.ParseException;
import java.util.Map.Entry;
import javax.ejb.FinderException;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.util.LockTableUtils;
import com.meldaria.util.BigDecimalUtil;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import com.meldaria.util.CustomByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import com.meldaria.util.ZipUtils;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import com.meldaria.util.XMLUtils.SimpleXPath;
import java.util.Date;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.util.SASUtil;
import javax.transaction.Transaction;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	/**
	 * Event type codes sent as tpEvento in envEvento and stored as CODEVENTO in the event and
	 * follow-up tables. The constant names say which event each code is: correction letter,
	 * cancellation and EPEC.
	 */
	public interface EventosNFe {
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal(110110);
		public static final BigDecimal CANCELAMENTO = new BigDecimal(110111);
		public static final BigDecimal EPEC = new BigDecimal(110140);
	}

	/**
	 * Appended to the exception carregaSeriesScan throws when a line of the SCAN series parameter
	 * has no '=' separator.
	 */
	private static final String MSG_FOMATO_PARAM_SERIE_SCAN = "O valor esperado é xxx=yyy. Onde: xxx é a série da nota e yyy a série da nota para SCAN.";

	private static final String MSG_FOMATO_VERSION_NFE_UF = "O valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.";

	private static final String SERVICO_SCAN = "3";

	/**
	 * Client event key under which validarCancelamentoNFE collects invoices whose cancellation is
	 * past both time windows. That method writes the same text as a literal, so renaming this
	 * value alone does not change what it sends.
	 */
	public static final String CLIENT_ID_NFE_ACIMA_TOLERANCIA = "br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia";

	/**
	 * Session property name that gerarLotes reads right after enviarLotes. When it is true the run
	 * stops before querying batch results, so nothing is printed, e-mailed or marked as pending
	 * authorization in that run.
	 */
	public static final String JAPESESSION_INTERROMPE_PROCESSAMENTO_ENVIO_LOTE = "nfe.para.processamento.apos.envio.lote";

    /**
     * Reverse of scanPorSefaz, from SCAN series to normal series. processaNumeracaoNota uses it
     * when an invoice carrying a SCAN series has to go out under emission type 1.
     */
    private Map<String, String> sefazPorScan;

	/**
	 * Maps a normal series to its SCAN series. Both maps are filled together by carregaSeriesScan
	 * from the 'series.nfe.scan' parameter, so they always hold the same pairs in opposite
	 * directions.
	 */
	private Map<String, String> scanPorSefaz;

	/**
	 * Raw text of the 'ufs.envia.dpec' parameter, turned into an empty string by build when the
	 * parameter is unset. ufUsaDpec searches it as a substring, so a UF listed anywhere in the
	 * text counts.
	 */
	private String estadosEnviaDPEC = null;

    /**
     * Notas cujo DPEC já foi sincronizado e que, por isso, não são reenviadas no lote DPEC.
     */
    private final List<DocumentoEletronico> notasEnviadasDpec = new ArrayList<DocumentoEletronico>();

	private static final String XML_ROOT_TAG_NAME = "nfeProc";

	private static final String XML_PROTOCOL_TAG_NAME = "protNFe";

	private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoNFe";

	private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISNFE";

	private static final String VERSAO_DEFAULT_NFE_CONS_CAD = "2.00";

	// Formatador para horas de 00hh 00mm 00ss
	private DateFormat hhmmss = new SimpleDateFormat("HHmmss");

	/**
	 * QR code text per invoice unique number. gerarUrlQRCode fills it, creating the map or
	 * clearing it first, and getQrCode reads it when adicionaInfSuplementarNoXml inserts
	 * infNFeSupl. An invoice with no entry gets no infNFeSupl.
	 */
	private Map<BigDecimal, String> qrCodePorNota;

    /**
     * Indica se está gerando um lote. Deve ser utilizado em conjunto com paramListUFNFeAssincrona,
     * que indica as UFs que fazem o processamento do lote de forma assíncrona.
     */
    private boolean isGerandoLote = false;

	/**
	 * UFs configuradas no parâmetro de uso de NF-e assíncrona.
	 */
	private Set<String> paramListUFNFeAssincrona = new HashSet<String>();

	/**
	 * Lista com números únicos de notas que estão pendentes de autorização no
	 * SEFAZ.
	 */
	private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<BigDecimal>();

	/**
	 * When true, gerarLotes runs recalcularVencimentoFinanceiro in its own transaction before
	 * generating XML, so the due dates in the invoice XML reflect the recalculation.
	 */
	private boolean paramRecalcVencAntesAprovar;

	/**
	 * Factory used by the static entry points, since the constructor is private. It reads the core
	 * parameters once per helper: the basic-validation switch, the SCAN series pairs, the version
	 * id, the pending-return operation type, the DPEC states, the logo flag, the asynchronous UF
	 * list and the due-date recalculation flag. The validation and pending-return parameters are
	 * unboxed directly, so they are expected to be set.
	 */
	public static ServicosNFeHelper2 build() throws Exception {
		ServicosNFeHelper2 helper = new ServicosNFeHelper2();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
		// Any non-zero value turns on the validarXmlsNotas and removeEmpresasSemNotasValidas steps
		// in gerarLotes and gerarDPEC.
		helper.aplicarValidacaoBasica = validacaoXml.intValue() != 0;
		helper.carregaSeriesScan();
		// An empty version parameter is treated like a missing one and replaced by '1.0' before
		// modificaStrVersao formats it. consultaDPEC and consultaNotaDPECPorChave later send
		// versionId as verAplic.
		helper.versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
		if (helper.versionId == null) {
			helper.versionId = "1.0";
		}
		helper.versionId = ComercialNFEUtils.modificaStrVersao(helper.versionId);
		helper.topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno"))
				.intValue();
		helper.estadosEnviaDPEC = StringUtils
				.getNullAsEmpty((String) MGECoreParameter.getParameter("ufs.envia.dpec"));
		// Only the exact value 'S' removes the footer logo from invoice and cancellation e-mails;
		// any other value, including null, keeps it.
		String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE", 4, 0);
		if ((strParamRemoverLogo != null) && ("S".equals(strParamRemoverLogo))) {
			helper.paramRemoverLogoMeldariaEmail = true;
		}
		// Comma-separated UF list for asynchronous processing. Each entry is upper-cased and
		// trimmed, so ' sp,Mg' becomes {SP, MG}. buscarProcessamentoLotes and processaRetornoLotes
		// compare it with empresa.uf.toUpperCase().
		String ufsAssinc = StringUtils
				.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.lista.uf.nfe.async"));
		if (ufsAssinc != null) {
			String[] vs = ufsAssinc.split(",");
			String[] ss = vs;
			int length = vs.length;
			for (int i = 0; i < length; i++) {
				String uf = ss[i];
				helper.paramListUFNFeAssincrona.add(uf.toUpperCase().trim());
			}
		}
		helper.paramRecalcVencAntesAprovar = MGECoreParameter
				.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.antes.da.aprovacao");
		return helper;
	}

	/**
	 * Base parameter map for SanNFe calls that carry an already signed document, with transmission
	 * option '1'. Callers override opcaoEnvio for contingencies and inutilizarNumeracaoNFe removes
	 * xmlAssinado. A new map is built on each call, so callers may change it freely.
	 */
	@Override
	protected Map<String, String> buildParams(Empresa empresa) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", "1");
		return params;
	}

	/**
	 * Keeps the invoice numbers whose header has STATUSNOTA 'L' and that ComercialUtils.ehNFE
	 * accepts. The result follows the finder's order rather than the input order, and numbers with
	 * no header simply drop out.
	 */
	public static List<BigDecimal> apenasNotasConfirmadasNFe(List<BigDecimal> notasRemessas) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("CabecalhoNota",
				" this.NUNOTA inCollection[0] AND this.STATUSNOTA = 'L'", new Object[] { notasRemessas });
		Collection<DynamicVO> notasRemessasCol = dwfFacade.findByDynamicFinderAsVO(finder);
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		for (DynamicVO notaRemessaVO : notasRemessasCol) {
			if (ComercialUtils.ehNFE(notaRemessaVO)) {
				result.add(notaRemessaVO.asBigDecimal("NUNOTA"));
			}
		}
		return result;
	}

	/**
	 * Returns -1 for null or empty input, 2 when every company of the given invoices has VERSAONFE
	 * 401 or higher, 1 when none has, and throws when the set mixes both. Example: companies at
	 * versions 400 and 401 count one on each side and the call throws. When no company row
	 * matches, both counters stay zero and 1 is returned.
	 */
	public static int resolveVersoesNFe(Collection<BigDecimal> numerosNotas) throws Exception {
		if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
			return -1;
		}
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderEmpresa = new FinderWrapper("Empresa",
				"this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE CAB.NUNOTA inCollection[0])");
		finderEmpresa.setFinderArguments(new Object[] { numerosNotas });

		Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
		int empresasNaVersao2 = 0;
		int empresasNaVersao1 = 0;
		for (Iterator iterator = empresas.iterator(); iterator.hasNext();) {
			DynamicVO empresaVO = (DynamicVO) iterator.next();
			if (empresaVO.asInt("EmpresaFinanceiro.VERSAONFE") >= 401) {
				empresasNaVersao2++;
			} else {
				empresasNaVersao1++;
			}
		}
		if ((empresasNaVersao2 > 0) && (empresasNaVersao1 > 0)) {
			throw new Exception(
					"Existem empresas no lote que usam versões diferentes da NF-e.\nPor favor, configure todas as empresas para utilizar a versão corrente da NF-e");
		}
		if (empresasNaVersao2 > 0) {
			return 2;
		}
		return 1;
	}

	/**
	 * Loads the stored XML from the invoice's ArquivoNFe relation and marks it as signed, so
	 * assinarXmlsNotas skips it and validarXmlsNotas counts it as valid without checking. It
	 * throws IllegalStateException when the row or its XML is missing or empty, and gerarXmlNotas
	 * relies on that throw to regenerate status 'S' invoices.
	 */
	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico nfe) throws Exception {
		DynamicVO arquivoNfeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());
		if ((arquivoNfeVO == null) || (arquivoNfeVO.asClob("XML") == null)
				|| (arquivoNfeVO.asClob("XML").length <= 0)) {
			throw new IllegalStateException("Não foi encontrado XML para a nota " + nfe.numeroUnico);
		}
		Document nfeDoc = this.xmlIn.build(new CharArrayReader(arquivoNfeVO.asClob("XML")));
		// The root is detached from the parsed document so it can be placed into a new parent
		// later (enviNFe, nfeProc); JDOM refuses to add an element that still has a parent.
		nfe.xml = nfeDoc.detachRootElement();
		nfe.xmlAssinado = true;
		// An empty stored QR code becomes null, so gerarUrlQRCode treats the invoice as lacking
		// one and asks for a new code.
		nfe.urlQRCode = StringUtils.getEmptyAsNull(arquivoNfeVO.asString("QRCODE"));
	}

	/**
	 * Saves two XMLs on the invoice's ArquivoNFe row after approval or denial: XMLPROTAUTNOT with
	 * the returned infProt, and XMLENVCLI with the nfeProc distribution document, which holds a
	 * copy of the invoice XML followed by protNFe. The row must already exist, since
	 * findEntityByPrimaryKey is used rather than an upsert.
	 */
	private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element xmlNota, Empresa empresa)
			throws Exception, PersistenceException {
		PersistentLocalEntity arquivoNFeEntity = this.dwfFacade
				.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
		DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();
		Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao",
				getTagVersao(getProtocoloTagName(), docEletronico.codModDoc, empresa));
		// xmlNota is the infProt element of the SEFAZ reply. It is detached there and moved under
		// protNFe, and XMLPROTAUTNOT then receives the serialized infProt element itself.
		xmlNota.detach();
		protNFe.addContent(xmlNota);
		String protocoloXml = this.xmlOut.outputString(xmlNota);
		// The markers '_&CR&_' and '_&LF&_' in the serialized text are replaced by the platform
		// line separator before saving. The same replacement is applied to the distribution
		// document below.
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));
		arquivoNFeVO.setProperty("XMLPROTAUTNOT", protocoloXml.toCharArray());
		Element nfeProc = new Element(getRootTagName());
		XMLUtils.setAttibuteValue(nfeProc, "versao",
				NFeUtils.getVersaoTag(getRootTagName(), docEletronico.codModDoc, empresa.versaoNFe));
		// Cloned because a JDOM element can have one parent only; the original stays on
		// docEletronico, where later steps of the run still read it.
		nfeProc.addContent((Element) docEletronico.xml.clone());
		nfeProc.addContent(protNFe);
		// The namespace is set recursively on the whole nfeProc, so the cloned invoice and the
		// protocol end up in the same namespace whatever they carried before.
		XMLUtils.setNamespaceRecursively(nfeProc, getNamespace());
		String xmlEnvio = this.xmlOut.outputString(nfeProc).replaceAll("(_&CR&_)|(_&LF&_)",
				System.getProperty("line.separator"));
		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, empresa.versaoNFe);
		// A failed validation of the distribution document adds a warning to the report but does
		// not stop the save, so XMLENVCLI is written even when the schema check fails. A blank
		// error message is shown as '[Erro interno]'.
		try {
			SanNFe.validatorVersion().validarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvio), params);
		} catch (Exception e) {
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) {
				msg = "[Erro interno]";
			}
			this.relatorioServicos.addAviso(docEletronico.numeroUnico,
					"Erro na validação do arquivo xml de distribuíção da nota. " + msg);
		}
		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	/**
	 * Rebuilds, without sending, the envEvento XML of an invoice's latest correction letter. The
	 * latest letter is the row with code 110110 and the highest SEQEVENTO. Returns null when there
	 * is no letter or its text is empty. It opens and closes its own session, so it can be called
	 * outside a run.
	 */
	public Element buildXmlCartaCorrecao(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The subquery picks the highest SEQEVENTO for the same invoice and event code, so
			// only the newest correction letter is read.
			FinderWrapper finder = new FinderWrapper("EventoNotaFiscalEletronica",
					"this.NUNOTA = ? AND this.CODEVENTO = ? AND this.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE E WHERE E.NUNOTA = ? AND E.CODEVENTO = ?)",
					new Object[] { nuNota, EventosNFe.CARTA_CORREACAO, nuNota, EventosNFe.CARTA_CORREACAO });
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(finder);
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO empresaVo = (DynamicVO) cabVO.getProperty("Empresa");
			if (eventoNfeCol.isEmpty()) {
				return null;
			}
			DynamicVO eventoVO = (DynamicVO) eventoNfeCol.iterator().next();
			char[] c = eventoVO.asClob("TEXTOCORRECAO");
			// An empty text clob counts as no letter, and the method returns null just as it does
			// when there is no row.
			if ((c != null) && (c.length > 0)) {
				String textoCorrecao = new String(c);
				EventoCartaCorrecaoNFe eventoNFe = new EventoCartaCorrecaoNFe();
				eventoNFe.empresa = new Empresa(empresaVo);
				eventoNFe.chaveNfe = cabVO.asString("CHAVENFE");
				Element cartaElement = eventoNFe.gerarXmlEnvioEvento(textoCorrecao, cabVO.asString("NUMPROTOC"));
				return cartaElement;
			}
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Private so instances come from build, which loads the parameters every step depends on; a
	 * bare instance would have a null estadosEnviaDPEC and unset flags.
	 */
	private ServicosNFeHelper2() {
		this.sefazPorScan = new HashMap<String, String>();
		this.scanPorSefaz = new HashMap<String, String>();
	}

	/**
	 * Each line of the parameter must read 'normal=scan'. For example '1=900' puts 1→900 in
	 * scanPorSefaz and 900→1 in sefazPorScan. A line without '=' throws and shows the whole
	 * parameter text, and any parts after the second '=' are ignored.
	 */
	private void carregaSeriesScan() throws Exception {
		String paramSerie = (String) MGECoreParameter.getParameter("series.nfe.scan");
		Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);
		for (Iterator iterator = mapSeriesScan.iterator(); iterator.hasNext();) {
			String entry = (String) iterator.next();

			String[] sefazScan = entry.split("=");
			if (sefazScan.length < 2) {
				throw new Exception(
						"Parâmetro para mapeamento de série para SCAN com formato inválido.\nConteúdo do parâmetro: "
								+ paramSerie + "\n" + MSG_FOMATO_PARAM_SERIE_SCAN);
			}
			// Both maps are written for every line, and a repeated key keeps the last line that
			// names it.
			this.scanPorSefaz.put(sefazScan[0], sefazScan[1]);
			this.sefazPorScan.put(sefazScan[1], sefazScan[0]);
		}
	}

	/**
	 * Stores the contingency the user chose, keyed by company code. verificaContingenciaUsuario
	 * reads it for companies whose contingencia is 'D'. A later call overwrites an earlier choice
	 * for the same company.
	 */
	public void adicionaContingencias(Map<BigDecimal, String> contingenciasPorEmpresa) {
		this.contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
	}

	/**
	 * Rebuilds LoteNFe objects from the database for invoices that already belong to a batch,
	 * grouped per company and document model, and returns how many distinct batches it created.
	 * Invoices without a batch number are set enviar=false. The first invoice of a batch sets
	 * opcaoEnvio from its TPEMISNFE, and a later invoice with a different value throws, because
	 * each batch is queried with a single transmission option.
	 */
	@Override
	protected int carregaLotes() throws Exception {
		int lotesCarregados = 0;
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Scoped to one document model, so a batch number that appears under two models
				// yields two separate LoteNFe objects.
				Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();
				for (DocumentoEletronico docEletronico : modeloDocumento.notas) {
					if (docEletronico.numeroLote == null) {
						docEletronico.enviar = false;
					} else {
						LoteNFe loteNFe = (LoteNFe) lotesProcessados.get(docEletronico.numeroLote);
						DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								docEletronico.numeroUnico);
						if (loteNFe == null) {
							DynamicVO loteVO = (DynamicVO) this.dwfFacade
									.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", docEletronico.numeroLote);
							loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
							lotesProcessados.put(loteNFe.numeroLote, loteNFe);
							modeloDocumento.lotes.add(loteNFe);
							loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
							lotesCarregados++;
						} else if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio) {
							throw new Exception("Notas do mesmo lote (" + docEletronico.numeroLote
									+ ") com tipos de emissão diferentes, verifique.");
						}
						loteNFe.notas.add(docEletronico);
					}
				}
			}
		}
		return lotesCarregados;
	}

	@Override
	protected void processarCompensacao() throws Exception {
		processarCompensacoes();
	}

	/**
	 * Before batching, asks SEFAZ by access key about every invoice already marked 'I' (placed in
	 * a batch). A mapped status of -1 sends the invoice again; any other status keeps it out of
	 * the send. Mapped 100 is stored as approved ('A') and 110 or 301 to 303 as denied ('D'), as
	 * processaRetornoLotes does. Finally it recomputes empresa.notasAhEnviar, which gerarLotes
	 * uses to skip companies with nothing to send.
	 */
	private void consultarNotasQueJaForamEnviadas() throws Exception {
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					if ("I".equals(nfe.status)) {
						DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								nfe.numeroUnico);
						// consultarStatusNotaPelaChave leaves the reply in respostaServico, which
						// is read on the next line; no other query may run in between.
						consultarStatusNotaPelaChave(empresa, cabVO);
						Element xmlRetorno = this.respostaServico.getElement();
						// Namespaces are stripped so the plain getChild calls by name below match
						// the reply's elements.
						XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
						int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
						// cStat is passed through NFeUtils.StatusServicoNFe.getStatusServicoNFe,
						// and the switch works on the mapped code rather than the raw one.
						codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
						if (codigoStatus == -1) {
							nfe.enviar = true;
						} else {
							nfe.enviar = false;
							PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
									nfe.numeroUnico);
							DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
							// Every mapped status other than -1 expects protNFe/infProt in the
							// reply; the protocol number and receipt time are read from there.
							Element xmlProtocolo = xmlRetorno.getChild("protNFe").getChild("infProt");
							Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
							String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
							switch (codigoStatus) {
							case 100:
								notaVO.setProperty("NUMPROTOC", numeroProtocolo);
								notaVO.setProperty("DHPROTOC", dhRecebimento);
								notaVO.setProperty("STATUSNFE", "A");
								nfe.status = "A";
								salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
								notaEntity.setValueObject((EntityVO) notaVO);
								break;
							case 110:
							case 301:
							case 302:
							case 303:
								numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
								notaVO.setProperty("NUMPROTOC", numeroProtocolo);
								notaVO.setProperty("DHPROTOC", dhRecebimento);
								notaVO.setProperty("STATUSNFE", "D");
								nfe.status = "D";
								// A denied invoice normally moves to the denied operation type
								// through trocaTopDenegada. When the global serial-number feature
								// is on, the operation updates stock ('E' or 'B'), and the invoice
								// has products with global serials, the operation type is kept and
								// only the status fields are saved. The 'E-B' indexOf is a
								// membership test for those two values.
								if ((NumeroSerieGlobalHelper.usaSerieGlobal())
										&& ("E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1)
										&& (NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO))) {
									notaEntity.setValueObject((EntityVO) notaVO);
								} else {
									trocaTopDenegada(notaVO, this.dwfFacade, notaEntity);
								}
								salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
								break;
							default:
								break;
							}

						}
					}
				}
			}
		}
		// Recomputes the send flag after the queries above: a model that still has an invoice with
		// enviar=true sets notasAhEnviar on its company.
		for (Iterator iterator = this.empresas.iterator(); iterator.hasNext();) {
			Empresa empresa = (Empresa) iterator.next();
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				empresa.notasAhEnviar = false;
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					if (nfe.enviar) {
						empresa.notasAhEnviar = true;
						break;
					}
				}
			}
		}
	}

	@Override
	protected void removeEmpresasSemNotasValidas() {
		Iterator<Empresa> ite = this.empresas.iterator();
		while (ite.hasNext()) {
			Empresa e = (Empresa) ite.next();
			if (ufUsaDpec(e.uf)) {
				for (ModeloDocumento modeloDocumento : e.modelosDocumento.values()) {
					// Example: a DPEC-state company in type 4 with notasValidas 3 and
					// notaDpecValidas 0 is removed, because its contingency documents would all be
					// rejected.
					if (((modeloDocumento.tipoEmissao == 4) && (e.notaDpecValidas < 1)) || (e.notasValidas < 1)) {
						ite.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * DTO interno para guardar os dados referentes ao DPEC.
	 */
	private class DadosDPEC {
		/**
		 * Registration time and number parsed by consultaNotaDPECPorChave. Both stay null when the
		 * reply lacks them, and atualizaNotaDPEC treats a missing value as 'not registered'.
		 */
		private Timestamp dhRecbtoNota;
		private String nRegDPEC;
	}

	/**
	 * Sets modeloDocumento.tipoEmissao once per model; a value other than -1 means it is already
	 * set and is kept. NFC-e (model 65) gets 1 when the status probe answers 107 and 9 otherwise,
	 * except in SP, where a 107 from the EPEC probe (option 997) gives 4 before falling back to 9.
	 * Other models follow the company's tipoEnvio: 'A' tries SEFAZ first, 'B' tries the
	 * contingency first and SEFAZ when none is set, and any other value uses the contingency only.
	 */
	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		int codModDoc = modeloDocumento.codigo;
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		} else {//Obtem o status de conexão para nota de códido de modelo = 65
			if (codModDoc == 65) {
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				// Only SP has the extra EPEC probe for NFC-e; every other UF goes straight from
				// SEFAZ to offline NFC-e (type 9).
				if ("SP".equals(empresa.uf)) {//Valida se o estado desta empresa é do estado de SP
					if (statusSEFAZ == 107) {
						modeloDocumento.tipoEmissao = 1;
					} else {
						statusSEFAZ = getStatusEPECNFCE(empresa, codModDoc);
						if (statusSEFAZ == 107) {
							modeloDocumento.tipoEmissao = 4;
						} else {
							modeloDocumento.tipoEmissao = 9;
						}
					}
				} else {
					modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : 9;
				}
			} else {
				if ("A".equals(empresa.tipoEnvio)) {
					int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
					if (statusSEFAZ == 107) {
						modeloDocumento.tipoEmissao = 1;
					} else {
						determinaContingencia(empresa, modeloDocumento);
					}
				} else if ("B".equals(empresa.tipoEnvio)) {
					determinaContingencia(empresa, modeloDocumento);
					// Under 'B' SEFAZ is probed only when no user choice is pending and the
					// contingency left the type below 1. A 107 answer gives 1; anything else keeps
					// the undecided value, which then fails the check below.
					if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
						int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
						modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao;
					}
				} else {
					determinaContingencia(empresa, modeloDocumento);
				}
				// Fails only when no type could be set and the user is not being asked. When a
				// choice is pending, solicitarContingencias raises the client event instead of
				// this exception.
				if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1){
					String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
					throw new Exception(String.format(msg, Integer.valueOf(empresa.codigo.intValue()), empresa.uf));
				}
			}
		}
	}

	/**
	 * Probes service option 1 and returns its cStat, or -1 when SanNFe throws a SanNFeException.
	 * IlegalUfException is rethrown, so an unsupported UF still stops the run, while a
	 * communication failure reads as a non-107 answer to the callers.
	 */
	private int getStatusSEFAZ(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSEFAZ = -1;
		try {
			statusSEFAZ = consultaStatusServico(empresa, 1, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusSEFAZ;
	}

	/**
	 * Same pattern as getStatusSEFAZ but on service option 997, which resolveTiposEmissao uses
	 * only for NFC-e in SP.
	 */
	private int getStatusEPECNFCE(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSEFAZ = -1;
		try {
			statusSEFAZ = consultaStatusServico(empresa, Integer.parseInt("997"), codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusSEFAZ;
	}

	/**
	 * Settles first whether the user has to choose; only when no choice is pending is the
	 * company's contingency turned into an emission type and its service probed.
	 */
	private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
		verificaContingenciaUsuario(empresa);
		if (!empresa.solicitarContingenciaUsuario) {
			determinaScanSvcDpec(empresa, modeloDocumento);
		}
	}

	/**
	 * A contingencia of 'D' means the user decides: the value is replaced by the choice stored
	 * through adicionaContingencias, and when there is none yet solicitarContingenciaUsuario is
	 * set so gerarLotes stops and asks. Once a stored choice has replaced 'D', a later call takes
	 * the else branch and keeps the flag false.
	 */
	private void verificaContingenciaUsuario(Empresa empresa) {
		if("D".equals(empresa.contingencia)){
			empresa.contingencia = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			empresa.solicitarContingenciaUsuario = (empresa.contingencia == null);
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	/**
	 * Maps the contingency to an emission type and probes that service. Types 3 and 5 probe SCAN:
	 * a 107 gives 3; otherwise 5 falls back to 4 and 3 becomes -1 (unset). Types 6 and 7 probe the
	 * UF's SVC: 107 or 113 gives 6; otherwise 7 falls back to 4 and 6 becomes -1. Any other mapped
	 * type is kept without a probe.
	 */
	private void determinaScanSvcDpec(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
		int codModDoc = modeloDocumento.codigo;
		modeloDocumento.tipoEmissao = NFeUtils.getTipoDeEmissao(empresa.contingencia);
		if (modeloDocumento.tipoEmissao == 3 || modeloDocumento.tipoEmissao == 5) {
			int statusSCAN = getStatusSCAN(empresa, codModDoc);
			if (statusSCAN == 107) {
				modeloDocumento.tipoEmissao = 3;
			} else {
				if (modeloDocumento.tipoEmissao == 5) {
					modeloDocumento.tipoEmissao = 4;
				} else {
					modeloDocumento.tipoEmissao = -1;
				}
			}
		} else if (modeloDocumento.tipoEmissao == 6 || modeloDocumento.tipoEmissao == 7) {
			// Example: a company whose contingency maps to 7, with the SVC probe answering neither
			// 107 nor 113, ends with type 4 and its invoices go out as EPEC/DPEC.
			int statusSVC = getStatusSVC(empresa, codModDoc);
			if (statusSVC == 107 || statusSVC == 113) {
				modeloDocumento.tipoEmissao = 6;
			} else {
				if (modeloDocumento.tipoEmissao == 7) {
					modeloDocumento.tipoEmissao = 4;
				} else {
					modeloDocumento.tipoEmissao = -1;
				}
			}
		}
	}

	private int getStatusSCAN(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSCAN = -1;
		try {
			statusSCAN = consultaStatusServico(empresa, 3, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusSCAN;
	}

	/**
	 * The SVC service option depends on the UF and comes from SvcPorUf.buscaSvcPorUf, so the same
	 * value feeds both the probe and the parameter map.
	 */
	private int getStatusSVC(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSVC = -1;
		int servico = SvcPorUf.buscaSvcPorUf(empresa.uf);
		try {
			statusSVC = consultaStatusServico(empresa, servico, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusSVC;
	}

	/**
	 * Returns the cStat of a status-service query for this UF and service option. A cached entry
	 * from StatusServicoCache is returned without a network call. The reply's dhRecbto updates the
	 * UF clock in NfeTimeZone and, for versions 502 and up, its time zone, which gerarXmlNotas and
	 * the events read later. respostaServico is left holding the reply, cached or fresh, for
	 * callers such as consultarStatusDoServico.
	 */
	private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {
		StatusServicoCache.CacheInfo cacheInfo = StatusServicoCache.getInstance().getUltimoStatus(empresa.uf, servico);
		if (cacheInfo != null) {
			respostaServico = cacheInfo.nfeServiceReturn;
			return cacheInfo.cStat;
		}
		// The request carries the model-specific version, environment, IBGE UF code and the fixed
		// service 'STATUS'. The namespace is applied to the whole element before sending.
		Element consStatServ = new Element("consStatServ");
		XMLUtils.setAttibuteValue(consStatServ, "versao", NFeUtils.getVersaoTag("consStatServ", codModDoc, empresa.versaoNFe));
		XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consStatServ, "cUF", empresa.ufIbge);
		XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", String.valueOf(servico));		
		addCustomParams(params, codModDoc, empresa.versaoNFe);
		XMLUtils.setNamespaceRecursively(consStatServ, Constants.NAMESPACE);
		// Cleared before the call so that a thrown exception leaves no reply from an earlier query
		// in respostaServico.
		respostaServico = null;
		respostaServico = SanNFe.validatorVersion().nfeStatusServicoNF(new Document(consStatServ), params);
		Element cStat = respostaServico.getElement().getChild("cStat", Constants.NAMESPACE);
		// Searched at any depth with './/dhRecbto'; a reply without it leaves the time-zone data
		// untouched.
		Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(), ".//dhRecbto");
		if (dhRecebElement != null) {
			NfeTimeZone.getInstance().updateUfTime(empresa.uf, new Timestamp(formatDhRecebimento.parse(dhRecebElement.getText()).getTime()));
			if (ComercialUtils.getVersaoNFeEmpresa(codModDoc, empresa.versaoNFe) >= 502) {
				NfeTimeZone.getInstance().updateUfTimeZone(empresa.uf, dhRecebElement.getText());
			}
		}
		int cStatRet = Integer.valueOf(cStat.getText());
		//Cache deve ser atualizado somente quando a consulta de status for válida.
		if (cStatRet == 107) {
			// Only a 107 reply is cached, so any other answer is asked again on the next probe
			// instead of being reused.
			StatusServicoCache.getInstance().updateCache(empresa.uf, servico, cStatRet, respostaServico);
		}
		return cStatRet;
	}

	/**
	 * For companies whose UF appears in the 'mge.ufs.qrcode.xml.nfce' parameter, inserts
	 * infNFeSupl into each NFC-e XML and saves the XML again, one transaction per invoice. It must
	 * run after gerarUrlQRCode, which fills qrCodePorNota. An invoice without an entry in that map
	 * gets no infNFeSupl but is still saved.
	 */
	private void adicionaInfSuplementarNoXml() throws Exception {
		String ufsQrCodeNfce = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("mge.ufs.qrcode.xml.nfce").toString());
		for (Empresa empresa : empresas) {			
			// A substring test on the parameter text, so a UF listed anywhere in the text
			// qualifies.
			if (ufsQrCodeNfce.indexOf(empresa.uf) > -1) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					// QR codes exist only for NFC-e, so every other document model is skipped.
					if (modeloDocumento.codigo != 65) {
						continue;
					}
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {
						if (nfe.xml != null) {							
							addInfNfeSupl(empresa, nfe.xml, nfe.numeroUnico);
							// The namespace is reapplied because infNFeSupl is created without one
							// and salvarXmlNota serializes the element as it stands.
							XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE);
							japeSession.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									salvarXmlNota(nfe);
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Adds infNFeSupl only when a QR code exists for the invoice. For company NF-e versions 600
	 * and up it also gets urlChave. It is inserted at content index 1, right after the NFe
	 * element's first content node.
	 */
	public void addInfNfeSupl(Empresa empresa, Element nfe, BigDecimal nuNota) throws Exception {
		Element infNfeSupl = new Element("infNFeSupl");		
		if (addQrCode(infNfeSupl, nuNota)) {			
			if (empresa.versaoNFe >= 600) {
				addUrlChave(infNfeSupl, nuNota);
			}
			nfe.addContent(1, infNfeSupl);
		}
	}

	private boolean addQrCode(Element infNfeSupl, BigDecimal nuNota) throws Exception {
		String qrCode = getQrCode(nuNota);
		// An empty string is how getQrCode reports a missing entry; it then returns false and
		// nothing is added.
		if (!qrCode.isEmpty()) {
			XMLUtils.addCDATAContentElement(infNfeSupl, "qrCode", qrCode);
			return true;
		}		
		return false;
	}

	/**
	 * Returns an empty string, never null, when the map is unset or has no entry for the invoice.
	 */
	private String getQrCode(BigDecimal nuNota) throws Exception {		
		String qrCode = "";
		if (qrCodePorNota != null && qrCodePorNota.containsKey(nuNota)) {
			qrCode = qrCodePorNota.get(nuNota);
		}
		return qrCode;
	}

	/**
	 * Builds or loads each invoice's XML according to its status. Status null, 'V' or 'R' with
	 * TPEMISNFE other than 2 gets a key and a freshly generated XML. TPEMISNFE 2 with 'V' or 'R'
	 * is a safety DANFE regenerated with its existing key. 'I' loads the stored XML, 'S' loads it
	 * or regenerates, and anything else loads. Models in type 4 then also get their DPEC/EPEC
	 * documents. tipoEmissaoResolvido true means the caller already set the type, so
	 * resolveTiposEmissao is not called.
	 */
	@Override
	protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
		PersistentLocalEntity notaEntity;
		DynamicVO notaVO;
		boolean enviadaEpec;
		GeradorXmlNFe2 geradorXmlNFe = GeradorXmlNFe2.getInstance();
		for (Empresa empresa : empresas) {			
			// The EPEC emission time comes from the SEFAZ clock kept per UF by NfeTimeZone, not
			// from the server clock.
			Timestamp dhAtualServidorSefaz = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico nfe = ite.next();					
					notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
					notaVO = (DynamicVO) notaEntity.getValueObject();										
					// Não envia para sefaz, o retorno deve ser automático pelo DPEC.
					if (notaVO.asInt("TPEMISNFE") == 4 && StringUtils.isNotEmpty(notaVO.getProperty("DHREGDPEC"))
							&& StringUtils.isEmpty(notaVO.getProperty("NUMREGDPEC"))) {
						// Handles type 4 invoices that have a DPEC registration time but no
						// number. They are queried now: when registered they become 'S'. When not,
						// atualizaNotaDPEC reverts them to type 1 in the database, the model's
						// type is set to 1 and the key is dropped so a normal key is built below.
						DadosDPEC dadosDPEC = consultaNotaDPECPorChave(nfe.numeroUnico);
						if(!atualizaNotaDPEC(notaEntity, dadosDPEC)) {
							modeloDocumento.tipoEmissao = 1;
							nfe.chave = null;
						} else {							
							nfe.status = "S";
						}						
					}									
					// Read after the DPEC update above, so an invoice registered just now already
					// counts as sent to EPEC.
					enviadaEpec = notaJaEnviadaEPEC(notaVO);
					// 'V-R'.indexOf is a membership test, so status 'V' or 'R' matches. A null
					// status is an invoice never transmitted.
					if ((nfe.status == null || "V-R".indexOf(nfe.status) > -1) && notaVO.asInt("TPEMISNFE") != 2) {
						boolean salvaChaveCab = true;
						// Nota ainda não foi transmitida, monta a chave e gera o XML
						if (notaVO.asInt("NUMNOTA") == 0) {
							// Não foi definido o número da nota, força assumir o número um para montar a chave
							salvaChaveCab = false;
							// NUMNOTA 1 only lets montaChaveNFe build a provisional key. With
							// salvaChaveCab false the entity is not saved, so the header keeps
							// NUMNOTA 0, and processaNumeracaoNota later draws the real number and
							// rebuilds the key and XML fields.
							notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
							nfe.chave = null;
						}
						// Só entra aqui uma vez, pois o tipo de emissão das notas de uma empresa é o mesmo.
						if (!tipoEmissaoResolvido) {
							resolveTiposEmissao(empresa, modeloDocumento);
						}						
						// An existing key is dropped when it was built for another emission type,
						// unless the invoice was already sent to EPEC, whose key must stay the
						// same.
						if (nfe.chave != null && nfe.chave.getTipoEmissao() != modeloDocumento.tipoEmissao && !enviadaEpec) {
							// TPEMISNFE alterado após montar a chave da nota, remonta a chave.
							nfe.chave = null;
						}						
						if (nfe.chave == null) {
							// SVC keys carry the UF-specific SVC code as emission type, so type 6
							// is passed through SvcPorUf instead of as 6.
							if (modeloDocumento.tipoEmissao == 6) {
								nfe.chave = ChaveNFe.montaChaveNFe(notaVO, SvcPorUf.buscaSvcPorUf(empresa.uf));
							} else {
								nfe.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
							}
							if (nfe.chave == null) {
								throw new IllegalStateException("Chave NF-e da nota não foi gerada.");
							}
						}						
						// A model in type 4 stamps the SEFAZ clock time and zone as EPEC emission
						// data. An invoice sent to EPEC earlier reuses the values saved on it, so
						// its regenerated XML keeps the original EPEC timestamp.
						if (modeloDocumento.tipoEmissao == 4) {
							nfe.dhEmissEpec = dhAtualServidorSefaz;
							nfe.fusoEmissEpec = NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);
						} else if (enviadaEpec) {
							nfe.dhEmissEpec = notaVO.asTimestamp("DHEMISSEPEC");
                            nfe.fusoEmissEpec = notaVO.asString("FUSOEMISSEPEC");
						}                                             
						// The EPEC time and zone are passed so they appear in the invoice XML;
						// both are null for invoices never involved in EPEC.
						nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave, nfe.dhEmissEpec, nfe.fusoEmissEpec);						
						// Saving the key, type and environment on the header here is what lets a
						// later run rebuild the same key instead of a new one.
						if (salvaChaveCab) {
							salvaChaveCabNota(notaVO, nfe, empresa.ambiente);
							notaEntity.setValueObject((EntityVO) notaVO);
						}
					// Danfe de segurança
					} else if (notaVO.asInt("TPEMISNFE") == 2 && nfe.status != null && "V-R".indexOf(nfe.status) > -1) {
						// A safety DANFE invoice must already hold a key from its first emission.
						// The status only tells whether it came back with validation errors ('V')
						// or waiting for correction ('R').
						if (nfe.chave == null) {
							String status = "R".equals(nfe.status) ? "Aguardando Correção" : "Erro de Validação";
							throw new Exception("Erro interno: a nota " + nfe.numeroUnico + " está marcada como Danfe de segurança e possui status \"" + status + "\" mas não tem uma chave NFE.");
						}
						// Arrumo o tipo de emissão apenas se necessário
						if (!tipoEmissaoResolvido) {
							resolveTiposEmissao(empresa, modeloDocumento);
						}
						// It may be sent again only while SEFAZ is active (type 1). The exception
						// is a 'V' invoice whose model resolved to 2, which only gets its XML
						// regenerated and its STATUSNFE cleared through updateStatusNota.
						boolean gerandoDanfeSegParaCorrecaoValidacao = "V".equals(nfe.status) && modeloDocumento.tipoEmissao == 2;
						if (modeloDocumento.tipoEmissao != 1 && !gerandoDanfeSegParaCorrecaoValidacao) {
							throw new Exception("Danfe de Segurança só pode ser enviado se o serviço ativo for SEFAZ e o serviço ativo no momento não é SEFAZ.");
						}
						nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave, nfe.dhEmissEpec, nfe.fusoEmissEpec);
						if (gerandoDanfeSegParaCorrecaoValidacao) {
							updateStatusNota(nfe, null);
						}
					// Nota com status I: não envia, somente carrega o XML
					} else if ("I".equals(nfe.status)) {
						// An invoice already in a batch is not sent again here. When the model's
						// type no longer matches the invoice's, it is removed from this run
						// altogether, through the iterator so the loop continues.
						int tipoEmissaoNota = notaVO.asInt("TPEMISNFE");
						if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {							
							ite.remove();
							continue;
						}
						nfe.enviar = false;
						carregarXmlNota(notaVO, nfe);
					// Nota com status S: carrega o XML gravado ou, na falta dele, gera novamente
				} else if ("S".equals(nfe.status)) {
                        // A DPEC-registered invoice ('S') may have no stored XML. With a key in
                        // memory the XML is rebuilt from it, without EPEC time data; otherwise the
                        // load error propagates.
                        try {
                            carregarXmlNota(notaVO, nfe);
                        } catch (Exception e) {
                            if (nfe.numeroUnico != null && nfe.chave != null) {
                                nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave);
                            } else {
                                throw e;
                            }
                        }
					} else {
						carregarXmlNota(notaVO, nfe);
					}
					// An invoice sent to EPEC earlier can only be authorized normally by SEFAZ.
					// Under any other emission type it is removed from the run and a follow-up
					// explains why.
					if (enviadaEpec && modeloDocumento.tipoEmissao != 1) {
						ite.remove();
						String ocorrencia = "Nota enviada anteriormente para contingência EPEC. Só pode ser autorizada pela SEFAZ.";
						adicionaAcompanhamento(nfe, ocorrencia);
					}
				}
				if (modeloDocumento.tipoEmissao == 4) {
					// Somente busca o XML do emitente se a contingência for DPEC
					empresa.xmlEmitenteDpec = geradorXmlNFe.gerarEmitenteDPEC(empresa.codigo);
					// Busca o XML do DPEC a ser transmitido para registro de contingência.
					String nomeElemento = "dest";
					boolean ehDPEC = false;
					// DPEC states wrap the invoice summary in a 'resNFe' element; other states
					// build the EPEC document around 'dest'. ehDPEC tells gerarXmlDpec which shape
					// to produce.
					if (ufUsaDpec(empresa.uf)) {
						nomeElemento = "resNFe";
						ehDPEC = true;
					}
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						// Read again from the database because the loop above may have saved the
						// header, and notaJaEnviadaEPEC needs the current registration fields.
						notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nfe.numeroUnico });
						notaVO = (DynamicVO) notaEntity.getValueObject();
						enviadaEpec = notaJaEnviadaEPEC(notaVO);
						// The EPEC time and zone are stored on the header so that a regeneration,
						// through the enviadaEpec branch above, reuses them and the key and
						// timestamp stay consistent.
						if (!enviadaEpec) {
							nfe.xmlDpec = geradorXmlNFe.gerarXmlDpec(nfe.numeroUnico, nfe.chave, nomeElemento, ehDPEC, empresa, nfe.dhEmissEpec, modeloDocumento, nfe.fusoEmissEpec);
							notaVO.setProperty("DHEMISSEPEC", nfe.dhEmissEpec);
							notaVO.setProperty("FUSOEMISSEPEC", nfe.fusoEmissEpec);
							notaEntity.setValueObject((EntityVO) notaVO);
						} else {
							String ocorrencia = "Nota já enviada em contingência, verifique nas preferências da empresa se o Tipo de Envio NF-e está correto.";
							adicionaAcompanhamento(nfe, ocorrencia);
						}
					}
				}
			}
		}
		// Called after every company has been processed, once the generator is no longer needed in
		// this call.
		geradorXmlNFe.releaseResources();
	}

	/**
	 * Indica se a nota já foi enviada em contingência EPEC, verificando os dados de retorno da SEFAZ gravados na nota.
	 * 
	 * @param vo
	 */
	private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {
		// True only when both the registration time and number are set. A time without a number is
		// the unconfirmed case that gerarXmlNotas queries first.
		if (!StringUtils.isEmpty(vo.getProperty("DHREGDPEC")) && !StringUtils.isEmpty(vo.getProperty("NUMREGDPEC"))) {			
			return true;
		}		
		return false;
	}

	/**
	 * Atualiza os dados da entidade da nota referentes ao uso do DPEC e indica se a nota foi registrada.
	 */
	private boolean atualizaNotaDPEC(PersistentLocalEntity notaEntity, DadosDPEC dadosDPEC) throws Exception {
		// With both a registration time and a number, the header becomes 'S' and stores them.
		// Otherwise the key and registration time are cleared and TPEMISNFE is set to 1 so the
		// invoice is regenerated and sent normally. The entity is saved in both cases, and the
		// return value says which branch ran.
		boolean atualizou = false;
		DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
		// Verifica se estão presentes os campos que indicam que dadosDPEC foi modificado.
		// evitando apagar informações existentes.
		if (dadosDPEC.dhRecbtoNota != null && !StringUtils.isEmpty(dadosDPEC.nRegDPEC)) {
			cabVO.setProperty("STATUSNFE", "S");
			cabVO.setProperty("NUMREGDPEC", dadosDPEC.nRegDPEC);
			cabVO.setProperty("DHREGDPEC", dadosDPEC.dhRecbtoNota);			
			atualizou = true;
		// Não foi autorizada no Sefaz, atualiza os campos como um fluxo normal.
		} else {
			cabVO.setProperty("CHAVENFE", null);
			cabVO.setProperty("DHREGDPEC", null);
			cabVO.setProperty("TPEMISNFE", new BigDecimal(1));			
		}		
		notaEntity.setValueObject((EntityVO) cabVO);
		return atualizou;
	}

    /**
     * Used when asking for results of invoices already sent: loads each stored XML and counts the
     * loads. An invoice whose saved emission type differs from the model's is skipped from this
     * run. The exceptions are NFC-e and invoices waiting ('E') in type 4 or 6, which instead align
     * the batches' transmission option. Throws when nothing was loaded, since there would be
     * nothing to query.
     */
    @Override
    protected void carregarXmlNotas() throws Exception {
        int numNotasCarregadas = 0;
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico docEletronico = ite.next();
                    // Called for every invoice but only does work the first time for each model,
                    // because resolveTiposEmissao returns once the type is set.
                    resolveTiposEmissao(empresa, modeloDocumento);
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    int tipoEmissaoNota = notaVO.asInt("TPEMISNFE");
                    //Se o tipo emissao da nota for diferente do configurado no modelo (exceto modelo 65), so segue nos casos abaixo; senao ignora a nota
                    if (docEletronico.codModDoc != 65 && tipoEmissaoNota != modeloDocumento.tipoEmissao) {
                        // A waiting invoice saved as type 4 keeps the model's type but rewrites
                        // every batch's option to it, so the later result query uses the model's
                        // service.
                        if (tipoEmissaoNota == 4 && "E".equals(docEletronico.status)) {
                            //Usa o tipo de emissao do modelo como opcao de envio dos lotes.
                            for (LoteNFe loteNFe : modeloDocumento.lotes) {
                                loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
                            }
                        } else if (tipoEmissaoNota == 6 && "E".equals(docEletronico.status)) {
                            //Usa a emissao 6 nos lotes e no modelo.
                            for (LoteNFe loteNFe : modeloDocumento.lotes) {
                                // A waiting invoice saved as type 6 moves the model and all its
                                // batches to 6, so the results are read from SVC.
                                loteNFe.opcaoEnvio = 6;
                                modeloDocumento.tipoEmissao = 6;
                            }
                        } else {
                            ite.remove();
                            continue;
                        }
                    }
                    carregarXmlNota(notaVO, docEletronico);
                    // carregarXmlNota does not set the key, so the DocumentoEletronico must have
                    // brought it from the header; processaRetornoLotes needs it to find the
                    // protocol.
                    if (docEletronico.chave == null) {
                        throw new IllegalStateException("Chave NF-e da nota não foi carregada.");
                    }
                    numNotasCarregadas++;
                }
            }
        }
        if (numNotasCarregadas == 0) {
            throw new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\n" +
                    "Isso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento.");
        }
    }

    /**
     * Schema-checks each unsigned invoice XML wrapped in a one-invoice enviNFe, and only for
     * companies in DPEC states, counting passes in empresa.notasValidas. Failures go to
     * tratarXmlInvalido together with the iterator. For models in type 4 it then checks each
     * envDPEC document, counts passes in notaDpecValidas and records failures in the
     * basic-validation error collections.
     */
    @Override
    protected void validarXmlsNotas() throws Exception {
        for (Empresa empresa : empresas) {
            if (!ufUsaDpec(empresa.uf)) {
                // A validação só é feita nas UFs que usam DPEC.
                continue;
            }
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);
                // The transmission option follows the model's type: SCAN sends 3, SVC sends the
                // UF's SVC code and everything else sends 1.
                if (modeloDocumento.tipoEmissao == 3) {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                } else if (modeloDocumento.tipoEmissao == 6) {
                    params.put("opcaoEnvio", String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
                } else {
                    params.put("opcaoEnvio", "1");
                }

                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico nfe = ite.next();
                    addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);
                    if (nfe == null) {
                        ite.remove();
                        continue;
                    } else if (nfe.xmlAssinado) {
                        // Signed invoices, typically loaded from ArquivoNFe, count as valid
                        // without a check, because a check here could not change their content.
                        empresa.notasValidas++;
                        continue;
                    }
                    Element enviNFe = new Element("enviNFe");
                    XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", nfe.codModDoc, empresa.versaoNFe));
                    XMLUtils.addContentElement(enviNFe, "idLote", "1");
                    // indSinc is added only for versions 502 and up, as done for every enviNFe
                    // this class builds.
                    addIndicadorProcessamento(enviNFe, nfe.codModDoc, empresa.versaoNFe);
                    enviNFe.addContent(nfe.xml);
                    XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);
                    try {
                        Document nfeDoc = new Document(enviNFe);
                        SanNFe.validatorVersion().validarNota(nfeDoc, params);
                        empresa.notasValidas++;
                    } catch (Exception e) {
                        tratarXmlInvalido(ite, nfe, e);
                    } finally {
                        // Detaching in finally frees nfe.xml from the temporary enviNFe whether
                        // validation passed or failed, so signing can wrap it again; JDOM forbids
                        // adding an element that still has a parent.
                        nfe.xml.detach();
                    }
                }
                if (modeloDocumento.tipoEmissao == 4) {
                    // The DPEC check overrides opcaoEnvio and versao in the same map, so these
                    // values hold for every envDPEC validated in this loop.
                    params.put("opcaoEnvio", String.valueOf(4));
                    params.put("versao", "1.00");
                    Iterator<DocumentoEletronico> ite1 = modeloDocumento.notas.iterator();
                    while (ite1.hasNext()) {
                        DocumentoEletronico nfe = ite1.next();
                        if (nfe == null) {
                            ite1.remove();
                            continue;
                        }
                        Element envDpec = new Element("envDPEC");
                        XMLUtils.setAttibuteValue(envDpec, "versao", NFeUtils.getVersaoTag("envDPEC", nfe.codModDoc, empresa.versaoNFe));
                        Element infDpec = new Element("infDPEC");
                        // The infDPEC Id is 'DPEC' followed by the company CNPJ, e.g. 'DPEC' plus
                        // a 14-digit CNPJ.
                        XMLUtils.setAttibuteValue(infDpec, "Id", new StringBuilder("DPEC")
                                .append(empresa.cgc).toString());
                        infDpec.addContent(empresa.xmlEmitenteDpec);
                        infDpec.addContent(nfe.xmlDpec);
                        envDpec.addContent(infDpec);
                        XMLUtils.setNamespaceRecursively(envDpec, Constants.NAMESPACE);
                        try {
                            SanNFe.validatorVersion().validarDPEC(new Document(envDpec), params);
                            empresa.notaDpecValidas++;
                        } catch (Exception e) {
                            // A failed DPEC document removes its invoice from the model and
                            // records the formatted error against the invoice number, so it is
                            // reported like other basic-validation errors.
                            ite1.remove();
                            String erros = formatErrorMessage(e.getMessage());
                            notasComErroValidacaoBasica.add(nfe); // garante que a nota vai ter o erro devidamente registrado
                            errosValidacaoBasica.put(nfe.numeroUnico, erros);
                        } finally {
                            // The issuer block and each DPEC document are detached so the same
                            // objects can be added to the next envDPEC; the issuer block is shared
                            // by every invoice of the company.
                            empresa.xmlEmitenteDpec.detach();
                            nfe.xmlDpec.detach();
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes false so emission types are resolved per model inside gerarXmlNotas.
     */
    private void gerarXmlNotas() throws Exception, SQLException {
        gerarXmlNotas(false);
    }

    /**
     * Resolves the emission type of every model and lists the companies that still need the user
     * to pick a contingency. When any exist it raises the 'solicitaContingencia' client event with
     * their code and trade name and returns true, so gerarLotes stops before touching the
     * invoices. gerarLoteNFeVersao2 passes the choices of a later request through
     * adicionaContingencias.
     */
    private boolean solicitarContingencias() throws Exception {
        Element listaEmpresas = new Element("listaEmpresas");
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                resolveTiposEmissao(empresa, modeloDocumento);
                // A company is appended once for each of its models in which the flag is set.
                if (empresa.solicitarContingenciaUsuario) {
                    Element empresaElement = new Element("empresa");
                    XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
                    XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
                    listaEmpresas.addContent(empresaElement);
                }
            }
        }

        if (listaEmpresas.getChildren("empresa") != null && !listaEmpresas.getChildren("empresa").isEmpty()) {
            ServiceContext currentContext = ServiceContext.getCurrent();
            currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);
            return true;
        }
        return false;
    }

    /**
     * Numbers each invoice inside the open transaction when there is one, otherwise in a
     * transaction of its own per invoice, so a failure leaves earlier invoices numbered. One
     * NumeracaoNotaHelper serves all invoices of the run.
     */
    private void numerarNotas() throws Exception {
        final NumeracaoNotaHelper helper = new NumeracaoNotaHelper();
        for (final Empresa empresa : empresas) {
            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (final DocumentoEletronico nfe : modeloDocumento.notas) {
                    if (JapeSession.getCurrentSession().hasTransaction()) {
                        processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
                    } else {
                        japeSession.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Processa a numeração de uma nota.
     */
    private void processaNumeracaoNota(DocumentoEletronico nfe, Empresa empresa, ModeloDocumento modeloDocumento,
                                       NumeracaoNotaHelper helper) throws Exception, PersistenceException {
        // Adjusts the series to the resolved emission type. For invoices still without a number it
        // draws one, rebuilds the key and patches the already generated XML: Id, cNF, serie, nNF,
        // tpEmis, cDV, the billing numbers and the DPEC/EPEC key. Invoices that already have a
        // number only get TPAMBNFE set, and a SCAN series without an emission type forces the
        // model to type 3.
        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

        String serieNota = notaVO.asString("SERIENOTA");
        // SEFAZ (type 1) cannot take a SCAN series (900 to 999), so that series is swapped for its
        // mapped normal series; SCAN (type 3) needs one, so a normal series is swapped for its
        // SCAN pair. With '1=900' configured, series 900 under type 1 becomes 1 and series 1 under
        // type 3 becomes 900. A missing pair yields null, and ehSerieScan then throws.
        if (modeloDocumento.tipoEmissao == 1 && ehSerieScan(serieNota)) {
            serieNota = this.sefazPorScan.get(serieNota);
            if (ehSerieScan(serieNota))
                throw new IllegalStateException("A nota " + nfe.numeroUnico + " não pode ser enviada para SEFAZ "
                        + " com a série " + serieNota);
        } else if (modeloDocumento.tipoEmissao == 3
                && !ehSerieScan(serieNota)) {
            serieNota = this.scanPorSefaz.get(serieNota);
            if (!ehSerieScan(serieNota))
                throw new IllegalStateException("A nota " + nfe.numeroUnico + " não pode ser enviada para SCAN "
                        + " com a série " + serieNota);
        }
        // Written even when unchanged, so the save below always carries the series matching the
        // emission type.
        notaVO.setProperty("SERIENOTA", serieNota);
        if (notaVO.asInt("NUMNOTA") == 0) {
            // The number is drawn only when NUMNOTA is 0; once numbered, a rerun keeps the number
            // and its key.
            helper.numerarNota(notaVO);
            if (modeloDocumento.tipoEmissao == 6) {
                nfe.chave = ChaveNFe.montaChaveNFe(notaVO, SvcPorUf.buscaSvcPorUf(empresa.uf));
            } else {
                nfe.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
            }
            salvaChaveCabNota(notaVO, nfe, empresa.ambiente);
            // Outside DPEC states the EPEC event Id is rebuilt from the new key as 'ID', the EPEC
            // code 110140, the key and a two-digit sequence from StringUtils.stringZero.
            if (modeloDocumento.tipoEmissao == 4 && !ufUsaDpec(empresa.uf)) {
                Element infEvento = nfe.xmlDpec.getChild("infEvento", Constants.NAMESPACE);
                if (infEvento == null) {
                    infEvento = nfe.xmlDpec.getChild("infEvento");
                }
                StringBuilder idBuf = new StringBuilder();
                idBuf.append("ID").append("110140").append(nfe.chave.getChave()).append(StringUtils.stringZero("1", 2));
                infEvento.setAttribute("Id", idBuf.toString());
            }
            // nfe.xml is the NFe element and infNFe is its namespaced child; every field rewritten
            // below comes from the new key or the new series.
            Element infNFe = nfe.xml.getChild("infNFe", Constants.NAMESPACE);
            XMLUtils.setAttibuteValue(infNFe, "Id", new StringBuilder("NFe").append(nfe.chave.getChave()).toString());
            Element ide = infNFe.getChild("ide", Constants.NAMESPACE);
            XMLUtils.setText(ide.getChild("cNF", Constants.NAMESPACE),
                    nfe.chave.getNumeroAleatorio());
            XMLUtils.setText(ide.getChild("serie", Constants.NAMESPACE),
                    notaVO.getProperty("SERIENOTA"));
            XMLUtils.setText(ide.getChild("nNF", Constants.NAMESPACE),
                    nfe.chave.getNumeroNota());
            XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE),
                    nfe.chave.getTipoEmissao());
            XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE),
                    nfe.chave.getDigitoVerificador());
            // chNFe is looked up as a namespaced child, then as a plain child, then inside
            // infEvento, so both document shapes produced by gerarXmlDpec are covered.
            if (modeloDocumento.tipoEmissao == 4) {
                Element chNfeElemDpec = nfe.xmlDpec.getChild("chNFe", Constants.NAMESPACE);
                if (chNfeElemDpec == null)
                    chNfeElemDpec = nfe.xmlDpec.getChild("chNFe");
                if (chNfeElemDpec == null) {
                    Element inf = nfe.xmlDpec.getChild("infEvento");
                    chNfeElemDpec = inf.getChild("chNFe");
                }
                XMLUtils.setText(chNfeElemDpec, nfe.chave.getChave());
            }
            //Atualiza o numero da nota em nFat e nDup dentro do cobr do infNFe
            atualizarNumNotaCobranca(infNFe, nfe.chave.getNumeroNota());
            // Saves the number, key and series together, so the header and the XML to be signed
            // agree.
            notaEntity.setValueObject((EntityVO) notaVO);
        } else {
            if (notaVO.asInt("TPEMISNFE") == 0 && ehSerieScan(notaVO.asString("SERIENOTA"))) {
                //Se SERIENOTA for SCAN o tipo de emissao deve ser 3
                modeloDocumento.tipoEmissao = 3;
            }
            // An invoice numbered earlier still gets the company's current environment, since the
            // environment may have changed since its first run.
            notaVO.setProperty("TPAMBNFE", empresa.ambiente);
            notaEntity.setValueObject((EntityVO) notaVO);
        }
    }

    /**
     * Atualiza o numero da nota no campo &lt;nFat&gt; e nos campos &lt;nDup&gt; do elemento cobr dentro do infNFe
     *
     * @param infNfe elemento infNFe da nota
     * @param numNota numero da nota
     * @throws Exception se infNfe ou numNota nao forem informados
     */
    private void atualizarNumNotaCobranca(final Element infNfe, BigDecimal numNota)
            throws Exception {
        // The method's own checks reject a null element or number before any lookup.
        if (infNfe == null) {
            throw new Exception("Elemento infNFe não informado.");
        }
        if (numNota == null) {
            throw new Exception("Número da Nota não informado.");
        }
        // cobr is optional, so invoices without billing data are left unchanged.
        final Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "//cobr");
        if (cobrElem != null) {
            final Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(cobrElem, "//fat//nFat");
            if (fatElem != null) {
                XMLUtils.setText(fatElem, numNota);
            }
            XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator() {
                public void nextChild(Element dupElem) throws Exception {
                    String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
                    if (nDup != null) {
                        // Only values of the form 'number-installment' are rewritten: the part
                        // before '-' is replaced by the new number formatted by
                        // StringUtils.stringZero to nine places, and the installment part is kept.
                        // Values with no dash or with more than one are left alone.
                        String[] numNotaENumParcela = nDup.split("-");
                        if (numNotaENumParcela.length == 2) {
                            String novoNDup = new StringBuilder(String.valueOf(StringUtils.stringZero(numNota,9)))
                                    .append("-").append(numNotaENumParcela[1]).toString();
                            XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
                        }
                    }
                }
            });
        }
    }

    /**
     * Series 900 to 999 count as SCAN. A null or empty series throws IllegalArgumentException, and
     * a non-numeric series throws NumberFormatException from parseInt. Example: '950' is SCAN, '1'
     * is not.
     */
    private static boolean ehSerieScan(String serieNota) {
        if (StringUtils.getEmptyAsNull(serieNota) == null) {
            throw new IllegalArgumentException("Verificação de série para SCAN falhou. Verifique o parâmetro: 'SERIENFESCAN'.\n "
                    + "Esse Parâmetro deve ter o seguinte conteúdo:\nO valor esperado é xxx=yyy. Onde: "
                    + "xxx é a série da nota e yyy a série da nota para SCAN.");
        }
        int serie = Integer.parseInt(serieNota);
        return 900 <= serie && serie <= 999;
    }

    /**
     * Runs the full emission and asks for printing at the end.
     */
    public void gerarLotes(Collection<BigDecimal> numerosNotas) throws Exception {
        gerarLotes(numerosNotas, true);
    }

    /**
     * Runs the whole emission in this order: load and group, ask for a contingency if needed,
     * optional due-date recalculation, XML generation, basic validation, numbering, signing, QR
     * codes and infNFeSupl, a fresh query of invoices already in a batch, batching, sending,
     * result query, result handling, compensation, printing, e-mails and pending-authorization
     * records. Each database step runs in its own transaction on japeSession, so a failure leaves
     * earlier steps committed.
     */
    public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao) throws Exception {
        // An empty selection returns before the licence check and before any session is opened.
        if (numerosNotas.isEmpty()) {
            return;
        }
        japeSession = null;
        validarLicencaDeUso();
        try {
            // isGerandoLote turns the asynchronous UF list on in buscarProcessamentoLotes and
            // processaRetornoLotes. It is reset in the outer finally, so direct calls to those
            // methods outside this run process every UF.
            isGerandoLote = true;
            japeSession = JapeSession.open();
            try {
                carregaEmpresasAgrupandoNotas(numerosNotas);
                // No company qualified. Returning still runs the inner finally, which registers
                // follow-ups for the empty set.
                if (empresas.isEmpty()) {
                    return;
                }
                // Returning here leaves the invoices untouched; the client gets the contingency
                // event and is expected to send the request again with a choice.
                if (solicitarContingencias()) {
                    return;
                }
                if (paramRecalcVencAntesAprovar)
                {
                    japeSession.execWithTX(new JapeSession.TXBlock()
                    {
                        public void doWithTx() throws Exception
                        {
                            recalcularVencimentoFinanceiro();
                        }
                    });
                }
                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        gerarXmlNotas();
                    }
                });
                if (aplicarValidacaoBasica)
                {
                    validarXmlsNotas();
                    removeEmpresasSemNotasValidas();
                }
                // Numbering must follow XML generation because processaNumeracaoNota patches the
                // generated XML, and it must precede signing because the signature covers those
                // fields.
                numerarNotas();
                assinarXmlsNotas();
                // QR codes are built from the signed XML, so this must follow assinarXmlsNotas and
                // precede adicionaInfSuplementarNoXml, which reads qrCodePorNota.
                gerarUrlQRCode();
                adicionaInfSuplementarNoXml();
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        // Re-queries invoices already in a batch from an earlier run and sets
                        // enviar and notasAhEnviar, which gerarLotes() reads to decide what to
                        // batch.
                        consultarNotasQueJaForamEnviadas();
                    }
                });
                gerarLotes();
                enviarLotes();
                // When the session property is set, the run ends after sending; result queries,
                // printing and e-mails are skipped but the finally blocks still run.
                if (JapeSession.getPropertyAsBoolean("nfe.para.processamento.apos.envio.lote", false)) {
                    return;
                }
                // Result query and result handling form a pair: the first fills protocolosPorChave
                // and the second applies it to the invoices.
                buscarProcessamentoLotes();
                processaRetornoLotes();
                // Print requests for shipment invoices generated during result handling are added
                // to the report only when this session property is set.
                if (JapeSession.getPropertyAsBoolean("adiciona.impressao.nota.remessa.relatorio.servico", Boolean.FALSE) &&
                        (impressaoSolicitada != null && !impressaoSolicitada.isEmpty())) {
                    relatorioServicos.addImpressoesSolicitadas(impressaoSolicitada);
                }
                processarCompensacao();
                if (solicitarImpressao) {
                    // The first invoice number is used only to label the timing debug line.
                    BigDecimal nuNota = numerosNotas.iterator().next();
                    long inicio = System.currentTimeMillis();
                    try {
                        solicitaImpressoes();
                    } finally {
                        if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                            System.out.println(String.format("NUNOTA[%s] - Impressões NFE (gerarLotes): %s ms ", nuNota, (System.currentTimeMillis() - inicio)));
                        }
                    }
                }
                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        enviarEmails();
                    }
                });
                // The list is filled only for asynchronous UFs by buscarProcessamentoLotes.
                if (!listNotasPendentesAutorizacao.isEmpty())
                {
                    japeSession.execWithTX(new JapeSession.TXBlock()
                    {
                        public void doWithTx() throws Exception
                        {
                            salvarNotasPendentesAutorizacao();
                        }
                    });
                }
            } finally {
                // Always runs, even after an exception or early return. houveFalhaConexao, an
                // inherited flag, also clears STATUSNFE on every invoice of the run through
                // resetStatusNotas.
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        registrarOcorrencias();
                        if (houveFalhaConexao) {
                            resetStatusNotas();
                        }
                    }
                });
            }
            // Reached only when the inner block ends without returning or throwing, so shipment
            // invoices are processed only after a complete run.
            processarNotasRemessa();
        } finally {
            isGerandoLote = false;
            JapeSession.close(japeSession);
        }
    }

    /**
     * Asks SanNFe for the QR code of every NFC-e that has none yet, sending its XML as CDATA along
     * with the company's NFC-e token and token sequence, and collects the results in
     * qrCodePorNota. A missing token, or a sequence of zero or less, throws before the call. All
     * codes collected are then saved to ArquivoNFe.QRCODE in one transaction.
     */
    private void gerarUrlQRCode() throws Exception {
        // One map is reused for every company and invoice; each entry is overwritten before its
        // call, so values never leak between companies.
        Map<String, String> params = new HashMap<>();
		if(qrCodePorNota == null) {
			qrCodePorNota = new HashMap<>();
		}else if(!qrCodePorNota.isEmpty()) {
			qrCodePorNota.clear();
		}

        for (Empresa empresa : empresas) {
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambiente);
            params.put("opcaoEnvio", "1");

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// QR Code somente para NFC-e (modelo 65)
				if (modeloDocumento.codigo != 65) {
					continue;
				}

				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					// Invoices that already carry urlQRCode, loaded from ArquivoNFe, are skipped
					// and get no map entry, so adicionaInfSuplementarNoXml adds no infNFeSupl for
					// them.
					if (StringUtils.isEmpty(nfe.urlQRCode)) {
						if (StringUtils.isEmpty(empresa.tokenNFCe)) {
							throw new Exception(new StringBuilder("Erro na geração do QR Code.").append(" Empresa ").append(empresa.codigo)
									.append(" não possui Token NFC-e configurado.").toString());
						}

						if (empresa.seqTokenNFCe <= 0) {
							throw new Exception(new StringBuilder("Erro na geração do QR Code.").append(" Sequencial do Token NFC-e: '")
									.append(empresa.tokenNFCe).append("'. Deve ser maior que zero.").append(" Empresa ").append(empresa.codigo)
									.toString());
						}

						params.put("token", empresa.tokenNFCe);
						params.put("seqToken", StringUtils.stringZero(empresa.seqTokenNFCe, 6));
						addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

						Element notasElem = new Element("notas");
						// The invoice XML is serialized into CDATA so the service receives it as
						// text inside 'nota', tagged with the invoice number.
						Element notaElem = XMLUtils.buildCDATAElement("nota", XMLUtils.elementToString(nfe.xml));
						XMLUtils.setAttibuteValue(notaElem, "nuNota", nfe.numeroUnico);
						notasElem.addContent(notaElem);
						NFeServiceReturn retornoServico = SanNFe.validatorVersion().montarQRCode(new Document(notasElem), params);

						Element returnElement = retornoServico.getElement();

						// The code is read from './/nota/qrCode'; a reply without it throws, which
						// stops the run before any QR code is saved.
						Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//nota/qrCode");
						if (qrCodeElem == null) {
							throw new Exception("Erro interno: O serviço do Sannfe não retornou XML válido de QRCode.");
						}

						qrCodePorNota.put(nfe.numeroUnico, qrCodeElem.getText());
					}
				}
			}

		}

		// The save is skipped when no code was built, which also avoids opening an empty
		// transaction.
		if(qrCodePorNota.size() != 0) {
			// Salva os QR Codes das notas
			japeSession.execWithTX(new TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
	
					for(Entry<BigDecimal, String> entrySet : qrCodePorNota.entrySet()) {
						PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", entrySet.getKey());
						DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
						arquivoNFeVo.setProperty("QRCODE", entrySet.getValue());
						arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
					}
					
				}
			});
		}
    }

    /**
     * Each save gets its own transaction on japeSession.
     */
    private void assinarXmlsNotas() throws Exception {
        assinarXmlsNotas(false);
    }

    /**
     * Signs every unsigned invoice through SanNFe inside a one-invoice enviNFe, replaces nfe.xml
     * with the signed NFe element and saves it to ArquivoNFe right away. temTxAutomatica true
     * means the caller already holds a transaction, as in marcarDanfeContigencia, so the save runs
     * inside it; otherwise each save gets a transaction of its own. Errors go to tratarXmlInvalido
     * together with the iterator.
     */
    private void assinarXmlsNotas(boolean temTxAutomatica) throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);
                // SCAN and SVC pass their emission type as the option and every other type passes
                // 1.
                if ((modeloDocumento.tipoEmissao == 3) || (modeloDocumento.tipoEmissao == 6)) {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                } else {
                    // Os demais tipos de emissão usam opcaoEnvio = 1
                    params.put("opcaoEnvio", "1");
                }

                // assinarXML
                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();

                while (ite.hasNext()) {
                    final DocumentoEletronico nfe = ite.next();

                    // Notas já assinadas são ignoradas
                    if (nfe.xmlAssinado) {
                        continue;
                    }

                    // The map is shared by all invoices of the model, so tipo and versao are reset
                    // for each invoice's model and version.
                    addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

                    // Monta o enviNFe com a nota para assinatura pelo SANNFe
                    Element enviNFe = new Element("enviNFe");
                    XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", nfe.codModDoc, empresa.versaoNFe));
                    XMLUtils.addContentElement(enviNFe, "idLote", "1");
                    addIndicadorProcessamento(enviNFe, nfe.codModDoc, empresa.versaoNFe);
                    enviNFe.addContent(nfe.xml);
                    XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);

                    NFeServiceReturn retornoServico = null;
                    try {
                        retornoServico = SanNFe.validatorVersion().assinarXml(new Document(enviNFe), params);

                        if (retornoServico != null) {
                            Element returnElement = retornoServico.getXmlSigned().getRootElement();
                            // The signed NFe element replaces the unsigned one; it still sits in
                            // the returned document and is detached in finally so it can join a
                            // batch.
                            nfe.xml = returnElement.getChild("NFe", Constants.NAMESPACE);
                            nfe.xmlAssinado = true; // marca esta nota como
                                                    // assinada para evitar
                                                    // que ela seja assinada
                                                    // novamente
							if (temTxAutomatica) {
								// The caller's transaction covers this save, so a later failure in
								// the caller also undoes it.
								salvarXmlNota(nfe);
							} else {
								japeSession.execWithTX(new TXBlock() {
									@Override
									public void doWithTx() throws Exception {
										salvarXmlNota(nfe);
									}
								});
							}
                        }
                    }
                    catch (Exception e) {
                        tratarXmlInvalido(ite, nfe, e);

                    } finally {
                        nfe.xml.detach();
                    }
                }
            }
        }
    }

    /**
     * Upserts the invoice's ArquivoNFe row: an existing row gets its key and XML replaced, and a
     * missing one (FinderException) is created with the invoice number. nfe.chave must be set,
     * since its key is read in both cases.
     */
    private void salvarXmlNota(DocumentoEletronico nfe) throws Exception {
        PersistentLocalEntity arquivoNFeEntity = null;
        DynamicVO arquivoNFeVO = null;
        try {
            arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nfe.numeroUnico);
            arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();
        }
        catch (FinderException e) {
            // Nota ainda não possui registro de arquivo XML
            arquivoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
            arquivoNFeVO.setProperty("NUNOTA", nfe.numeroUnico);
        }

        arquivoNFeVO.setProperty("CHAVENFE", nfe.chave.getChave());
        // Serialized with the shared xmlOut, so the stored text uses that outputter's format.
        arquivoNFeVO.setProperty("XML", xmlOut.outputString(nfe.xml).toCharArray());

        // persiste a informação
        if (arquivoNFeEntity != null) {
            arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
        } else {
            dwfFacade.createEntity("ArquivoNFe", (EntityVO) arquivoNFeVO);
        }
    }

    /**
     * Batches only companies that consultarNotasQueJaForamEnviadas flagged as having something to
     * send. Types 1, 3 and 6 use SEFAZ batches on the model, type 4 uses the company's DPEC batch
     * list, and the safety DANFE (2) and offline NFC-e (9) are never batched.
     */
    private void gerarLotes() throws Exception {
        for (Empresa empresa : empresas) {
            if (!empresa.notasAhEnviar) {
				continue; // não há nada pra enviar dessa empresa
			}

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                switch (modeloDocumento.tipoEmissao) {
                    case 1:
                    case 3:
					case 6:
                        gerarLotesSefaz(empresa, modeloDocumento);
                        break;

                    case 4:
                        gerarLotesDpec(empresa, modeloDocumento);
                        break;

                    default:
						break; // outro tipo de emissão de NF-e não gera lotes
                }
            }
        }
    }

    /**
     * Opens a batch, persisted at once in its own transaction, then adds each invoice marked
     * enviar. A new batch starts whenever the next invoice would push the batch past 500000 bytes
     * or the batch already holds the company's maximum. Example: a batch at 499000 bytes and an
     * invoice of 1500 bytes plus the 50-byte margin reach 500550, so a new batch starts. Each
     * added invoice gets NULOTENFE and status 'I' saved in its own transaction.
     */
    private void gerarLotesSefaz(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
        if ((modeloDocumento.notas == null) || (modeloDocumento.notas.size() < 1)) {
			return;
		}

        LoteNFe novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
        // Effectively final copy for the anonymous TXBlock, since novoLoteNFe is reassigned inside
        // the loop.
        LoteNFe loteNFe = novoLoteNFe;

        japeSession.execWithTX(new TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                persistirLote(empresa, loteNFe);
            }
        });

        // addLote receives the UF along with the batch, so the model keeps both together.
        modeloDocumento.addLote(novoLoteNFe, empresa.uf);

        for (final DocumentoEletronico notaFiscalEletronica : modeloDocumento.notas) {
            // Invoices that consultarNotasQueJaForamEnviadas found already processed have enviar
            // false and are not batched again.
            if (!notaFiscalEletronica.enviar) {
				continue;
			}

            int tamanhoXmlNotaEmBytes = getXmlSizeInBytes(notaFiscalEletronica.xml) + 50; // margem
                                                                                               // de
                                                                                               // 50
                                                                                               // bytes

            int tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteNFe.tamanhoLote;

            if ((tamanhoEstimado > 500000) || (novoLoteNFe.notas.size() >= empresa.maximoNotasPorLote)) {
                /*
                 * Lote cheio em tamanho (500000 bytes) ou em quantidade de notas: abre um novo lote.
                 */

                novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
                LoteNFe loteNFe2 = novoLoteNFe;

                japeSession.execWithTX(new TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistirLote(empresa, loteNFe2);
                    }
                });

                modeloDocumento.addLote(novoLoteNFe, empresa.uf);
            }

            // addNota receives the measured size, which it is expected to add to tamanhoLote for
            // the next comparison.
            novoLoteNFe.addNota(notaFiscalEletronica, tamanhoXmlNotaEmBytes);
            LoteNFe loteNFe3 = novoLoteNFe;

            japeSession.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
                            notaFiscalEletronica.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    // Status 'I' with the batch number is what the next run's
                    // consultarNotasQueJaForamEnviadas looks for, so an invoice whose send fails
                    // is queried before being resent.
                    notaVO.setProperty("NULOTENFE", loteNFe3.numeroLote);
                    notaVO.setProperty("STATUSNFE", "I");
                    notaEntity.setValueObject((EntityVO) notaVO);

                    // Atualizando o status na nota
                    notaFiscalEletronica.status = "I";
                }
            });
        }
    }

    /**
     * Splits the model's DPEC/EPEC documents into batches kept on empresa.lotesDpec, with the same
     * 500000-byte and count limits as SEFAZ batches. A batch is persisted when its first document
     * arrives. Invoices without xmlDpec are skipped. Outside DPEC states the last batch may hold
     * at most 20 invoices, or the method throws.
     */
    private void gerarLotesDpec(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
        // Starts true so that the first document persists the batch created just below.
        boolean loteEhNovo = true;
        LoteNFe loteNFe = buildLoteNFe();

        empresa.lotesDpec.add(loteNFe);

        for (DocumentoEletronico nfe : modeloDocumento.notas) {
            if (nfe.xmlDpec != null) {
                int xmlSizeBytes = getXmlSizeInBytes(nfe.xmlDpec);

                // se o lote já está cheio em tamanho ou quantidade
                // de notas, cria um novo lote
                if ((loteNFe.tamanhoLote + xmlSizeBytes > 500000) || (loteNFe.notas.size() >= empresa.maximoNotasPorLote)) {
                    loteNFe = buildLoteNFe();
                    empresa.lotesDpec.add(loteNFe);
                    loteEhNovo = true;
                }

                // se o lote for novo...
                if (loteEhNovo) {
                    // persiste o novo lote
                    final LoteNFe lotePersistente = loteNFe;
                    japeSession.execWithTX(new TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            persistirLote(empresa, lotePersistente);
                        }
                    });
                    loteEhNovo = false;
                }

                // Every document of a batch writes the model's type and its own model code, so the
                // batch ends with the values of its last document.
                loteNFe.notas.add(nfe);
                loteNFe.tamanhoLote += xmlSizeBytes;
                loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
                loteNFe.codModDoc = nfe.codModDoc;
            }
        }

        // Only the last batch is checked against the 20-invoice limit.
        if (!ufUsaDpec(empresa.uf) && loteNFe.notas.size() > 20) {
            // máximo de 20 documentos no lote
            throw new Exception("Lote deve ser enviado com o máximo de 20 (vinte) notas.");
        }
    }

    /**
     * Sends per document model by emission type. Types 1, 3 and 6 go through solicitarAutorizacao,
     * with SVC mapped to its UF code in the option. Type 4 first marks every DPEC batch invoice
     * TPEMISNFE 4 in the database, then sends DPEC in DPEC states or a single EPEC event
     * elsewhere. Other types send nothing.
     */
    private void enviarLotes() throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("xmlAssinado", "true");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);

				if (modeloDocumento.tipoEmissao == 6) {
					int tipoEmissao = SvcPorUf.buscaSvcPorUf(empresa.uf);
					params.put("opcaoEnvio", String.valueOf(tipoEmissao));
                } else {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                }

                switch (modeloDocumento.tipoEmissao) {
                    case 1:
					case 6:
                    case 3:
						solicitarAutorizacao(empresa, params, modeloDocumento);
						break;

                    case 4:
                        // Marked before sending, so the database shows the contingency even when
                        // the send then fails.
                        marcarNotasDpec(empresa);

                        if (ufUsaDpec(empresa.uf)) { // para os estados
														// que utilizam DPEC
														// para EPEC...
                            enviarDpec(empresa, params);
                        } else {
                            enviarEpec(empresa, params, modeloDocumento);
                        }

                    default:
						break; // outro tipo de emissão de NF-e não gera lotes nem é enviado
                }
            }
        }
    }

    /**
     * Sends each batch of the model as one enviNFe and records the reply. Status 103 stores the
     * receipt number and average time on the batch, marks its invoices 'E' and updates the
     * contingency records. Any other status stores 'cStat - xMotivo' in the batch's OBSERVACAO. A
     * SanNFe error caused by InvalidXMLException becomes an IllegalStateException with a formatted
     * message.
     */
    private void solicitarAutorizacao(Empresa empresa, Map<String, String> params, ModeloDocumento modeloDocumento)
            throws Exception, ParseException, PersistenceException {
        for (final LoteNFe loteNfe : modeloDocumento.lotes) {
            if (loteNfe.notas.size() < 1) {
				throw new IllegalStateException("Lote de NF-e está vazio!");
			}

            // The map is shared across batches, so idLote, tipo and versao are overwritten for
            // each one.
            params.put("idLote", String.valueOf(loteNfe.numeroLote));

            // Adiciona parâmetros customizados
            addCustomParams(params, loteNfe.codModDoc, empresa.versaoNFe);

            Element enviNFe = new Element("enviNFe");
            XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", loteNfe.codModDoc, empresa.versaoNFe));
            XMLUtils.addContentElement(enviNFe, "idLote", loteNfe.numeroLote);
            addIndicadorProcessamento(enviNFe, loteNfe.codModDoc, empresa.versaoNFe);
            XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);

            Iterator iterator1 = loteNfe.notas.iterator();

            while (iterator1.hasNext()) {
                final DocumentoEletronico nfe = (DocumentoEletronico) iterator1.next();
                enviNFe.addContent(nfe.xml);
            }

            NFeServiceReturn retornoSefaz = null;

            long inicio = System.currentTimeMillis();

            try {
                Document nfeDoc = new Document(enviNFe);

                retornoSefaz = SanNFe.validatorVersion().nfeRecepcaoLote(nfeDoc, params);
            }
			// O SANNFe vai lançar um exceção quando houver erro na validação
			// do documento
			catch (Exception e) {
				// Only schema errors are reformatted for the user; connection and other errors
				// propagate unchanged.
				if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
					/*
					 * Formata a mensagem de erro de validação para o usuário
					 */
					String errorMessage = this.formatErrorMessage(e.getMessage());
					throw new IllegalStateException(errorMessage);
				} else {
					throw e;
				}
			} finally {
				if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
					DocumentoEletronico nfe = (DocumentoEletronico) loteNfe.notas.iterator().next();
					System.out.println(String.format("NUNOTA[%s] - Envio de lote NFE (solicitarAutorizacao): %s ms ", nfe.numeroUnico,
							(System.currentTimeMillis() - inicio)));
				}
				// The NFe children are removed in finally so the invoice elements are free again
				// for a retry or another document.
				enviNFe.removeChildren("NFe", Constants.NAMESPACE);
			}

            // recebe o retorno
            if (retornoSefaz == null) continue;

            final Element xmlRetorno = retornoSefaz.getElement();
            XMLUtils.setNamespaceRecursively(xmlRetorno, null);

            japeSession.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();

                    String observacao = null;
                    String numeroRecebimento = null;

                    if (statusServico == 103) {
                        // Lote recebido com sucesso
                        Element infRec = xmlRetorno.getChild("infRec");
                        numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
                        loteNfe.numeroRecebimento = numeroRecebimento;
                        loteNfe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

                        // Tudo ok com o lote. Define o status de cada nota
                        for (DocumentoEletronico nfe : loteNfe.notas) {
                            // busca a nota no BD
                            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
                                    nfe.numeroUnico);

                            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                            notaVO.setProperty("STATUSNFE", "E"); // marca-a como esperando por retorno
                            notaEntity.setValueObject((EntityVO) notaVO);

                            // Atualizando o status na nota
                            nfe.status = "E";
                        }

                        // SCAN and SVC sends open or extend a contingency record. A normal send
                        // closes any open automatic contingency of the company through
                        // fechaContingencias.
                        if (modeloDocumento.tipoEmissao == 3) {
                            /* SCAN ok */
                            adicionaContingencia(empresa, loteNfe.notas, 3, "Contingência SCAN em decorrência de problemas técnicos.");
						} else if (modeloDocumento.tipoEmissao == 6) {
							/* SVC ok */
							adicionaContingencia(empresa, loteNfe.notas, 6, "Contingência SVC em decorrência de problemas técnicos.");
                        } else {
                            /* Online ok, fecha qlq contingencia aberta que houver */
                            fechaContingencias(empresa);
                        }
                    } else {
                        // Erro desconhecido...
                        observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
                    }

                    // The batch row is updated in every case, so OBSERVACAO holds the rejection
                    // reason and NUMRECEB stays null when the batch was refused.
                    PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica",
                            loteNfe.numeroLote);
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
     * Closes every open automatic ('A') contingency of the company with type 2, 3, 4 or 9 by
     * setting DHFECHAMENTO to now. Manual contingencies stay open.
     */
    private void fechaContingencias(Empresa empresa) throws Exception {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFE IN (2,3,4,9) "
                + "AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL");
        finder.setFinderArguments(new Object[] { empresa.codigo });

        @SuppressWarnings("unchecked")
        Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);

        for (PersistentLocalEntity contingenciaEntity : contingencias) {
            DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();

            // fecha a
            // contingência
            contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());

            contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
        }
    }

    /**
     * Saves TPEMISNFE 4 on every invoice of every DPEC batch in one transaction before sending.
     */
    private void marcarNotasDpec(Empresa empresa) throws Exception {
        japeSession.execWithTX(new TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                for (LoteNFe loteNfe : empresa.lotesDpec) {
                    // Marca como DPEC de imediato
                    marcarNotasComo(loteNfe.notas, 4);
                }
            }
        });
    }

    /**
     * Saves the given emission type on each invoice header, one lookup and save per invoice,
     * inside the caller's transaction.
     */
    private void marcarNotasComo(List<DocumentoEletronico> listaNotas, int tipoEmissao) throws Exception, PersistenceException {
        for (DocumentoEletronico nfe : listaNotas) {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
            notaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(tipoEmissao));
            notaEntity.setValueObject((EntityVO) notaVO);
        }
    }

    /**
     * Gathers every EPEC document of the company's DPEC batches into one EventoEpecNFe, indexed by
     * access key, and sends them in a single call; nothing is sent when there is none. The event
     * uses its own RelatorioServicosNfe, so its warnings do not reach this helper's report.
     */
    private void enviarEpec(Empresa empresa, Map<String, String> params, ModeloDocumento modeloDocumento) throws Exception {

        RelatorioServicosNfe relatorioServicosNfe = new RelatorioServicosNfe();
        EventoEpecNFe epecEvento = new EventoEpecNFe(relatorioServicosNfe);
        epecEvento.xmlEpec = new ArrayList<>();
        epecEvento.notaPorChave = new HashMap<>();

        for (LoteNFe loteNfe : empresa.lotesDpec) {
            for (DocumentoEletronico nfe : loteNfe.notas) {
                if (nfe.xmlDpec != null) {
                    epecEvento.xmlEpec.add(nfe.xmlDpec);
                    epecEvento.notaPorChave.put(nfe.chave.getChave(), nfe.numeroUnico);
                }
            }
        }

        if (epecEvento.xmlEpec != null && !epecEvento.xmlEpec.isEmpty()) {
            // Força o EventoEpecNFe a ser executado.
            epecEvento.empresa = empresa;
            epecEvento.modeloDocumento = modeloDocumento;
            String texto = "Nota enviada para EPEC";
            // nuNota is null because the EPEC subclass works on the whole notaPorChave set rather
            // than on one invoice.
            epecEvento.enviar(null, texto);
        }

    }

    /**
     * For each DPEC batch, builds envDPEC with the issuer block and every document not yet
     * registered. sincronizarDpec runs for each invoice; those it confirms as registered are
     * listed in notasEnviadasDpec and left out. A batch is sent only when at least one document
     * remains. A mapped status of 124 marks the sent invoices 'S' with the registration number and
     * time and opens a DPEC contingency; -1 records xMotivo on the invoice whose key the reply
     * names.
     */
    private void enviarDpec(Empresa empresa, Map<String, String> params) throws Exception {
        for (final LoteNFe loteNfe : empresa.lotesDpec) {
            params.put("idLote", String.valueOf(loteNfe.numeroLote));
            addCustomParams(params, loteNfe.codModDoc, empresa.versaoNFe);

            Element envDpec = new Element("envDPEC");
            XMLUtils.setAttibuteValue(envDpec, "versao", NFeUtils.getVersaoTag("envDPEC", loteNfe.codModDoc, empresa.versaoNFe));
            Element infDpec = new Element("infDPEC");
            XMLUtils.setAttibuteValue(infDpec, "Id", new StringBuilder("DPEC").append(empresa.cgc).toString());
            // The issuer block may still hang under the previous batch's infDPEC, so it is
            // detached before being added again.
            empresa.xmlEmitenteDpec.detach();
            infDpec.addContent(empresa.xmlEmitenteDpec);

            boolean podeEnviarDpec = false;

            for (DocumentoEletronico nfe : loteNfe.notas) {

                // sincronizarDpec also stamps the current time as DHREGDPEC on invoices it could
                // not confirm, which marks them as sent but unconfirmed if this send fails.
                if (sincronizarDpec(nfe)) {
                    // Nota com DPEC já sincronizado não é enviada novamente.
                    notasEnviadasDpec.add(nfe);
                    continue;
                }

                // The DPEC document is detached from wherever it was, for example a validation
                // envelope, before joining this batch.
                infDpec.addContent(nfe.xmlDpec.detach());
                // Marca quando uma nota estiver pronta para ser enviada.
                podeEnviarDpec = true;
            }
            envDpec.addContent(infDpec);
            XMLUtils.setNamespaceRecursively(envDpec, Constants.NAMESPACE);

            if (podeEnviarDpec) {
                respostaServico = SanNFe.validatorVersion().sceRecepcaoDPEC(new Document(envDpec), params);
                Element xmlRetorno = respostaServico.getElement();

                XMLUtils.setNamespaceRecursively(xmlRetorno, null);
                final Element infoRetornoDpec = xmlRetorno.getChild("infDPECReg");

                // The status is read from infDPECReg rather than from the reply root and passed
                // through getStatusServicoNFe before the switch.
                final int status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(XMLUtils.getContentChildAsBigDecimal(infoRetornoDpec, "cStat").intValue());

                japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        switch (status) {
                            case 124:

                                for (DocumentoEletronico nfe : loteNfe.notas) {
                                    // Invoices confirmed earlier by sincronizarDpec were not in
                                    // this send, so their registration data is left as it was.
                                    if (notasEnviadasDpec.contains(nfe))
                                        continue;

                                    nfe.status = "S";
                                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                                    notaVO.setProperty("STATUSNFE", "S");
                                    notaVO.setProperty("NULOTENFE", null);
                                    String numeroRecebimento = XMLUtils.getContentChildAsString(infoRetornoDpec, "nRegDPEC");
                                    String dhRecebimento = XMLUtils.getContentChildAsString(infoRetornoDpec, "dhRegDPEC");
                                    notaVO.setProperty("NUMREGDPEC", numeroRecebimento);
                                    // The registration time is parsed with the inherited
                                    // formatDhRecebimento, and a text it cannot parse throws
                                    // inside the transaction.
                                    notaVO.setProperty("DHREGDPEC", new Timestamp(formatDhRecebimento.parse(dhRecebimento).getTime()));
                                    notaEntity.setValueObject((EntityVO) notaVO);
                                }

                                // The contingency is linked to every invoice of the batch,
                                // including those confirmed earlier.
                                adicionaContingencia(empresa, loteNfe.notas, 4, "Contingência DPEC em decorrência de problemas técnicos.");

                                break;
                            case -1:
                                String chaveErrada = XMLUtils.getContentChildAsString(infoRetornoDpec, "chNFe");
                                for (DocumentoEletronico nfe : loteNfe.notas) {
                                    // Only the invoice whose key matches the reply gets the
                                    // follow-up and warning; the loop stops at the first match.
                                    if (!notasEnviadasDpec.contains(nfe) && chaveErrada != null && chaveErrada.equals(nfe.chave.getChave())) {
                                        adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(infoRetornoDpec, "xMotivo"));
                                        relatorioServicos.avisos.put(nfe.numeroUnico, XMLUtils.getContentChildAsString(infoRetornoDpec, "xMotivo"));
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the company's open contingency of this type, preferring a manual ('M') one, then an
     * automatic ('A') one, and creates an automatic one with the given reason when neither exists.
     * Invoices are linked through NotaContingencia only when the chosen contingency has no
     * invoices linked yet. For SVC the type stored and searched is the UF's SVC code.
     */
    private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception {
        FinderWrapper finder = new FinderWrapper("Contingencia",
                "this.CODEMP = ? AND this.TPEMISNFE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL");

        Object[] finderArguments = null;

        if (tipoEmissao == 6) {
            finderArguments = new Object[]{empresa.codigo, SvcPorUf.buscaSvcPorUf(empresa.uf), "M"};
        } else {
            finderArguments = new Object[]{empresa.codigo, tipoEmissao, "M"};
        }

        finder.setFinderArguments(finderArguments);
        DynamicVO contingenciaVO = null;
        Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

        if (contingencias.isEmpty()) {
            // The same argument array is reused and only its third slot changes, so the second
            // search differs from the first in the contingency kind alone.
            finderArguments[2] = "A";
            finder.setFinderArguments(finderArguments);
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
            if (contingencias.isEmpty()) {
                contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
                contingenciaVO.setProperty("CODEMP", empresa.codigo);
                contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());

                if (tipoEmissao == 6) {
                    contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
                } else {
                    contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(tipoEmissao));
                }

                contingenciaVO.setProperty("TIPOCONTING", "A");
                contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);

                dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
            }
            // Searched again so the row just created is read back with its generated NUCONTING.
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
        }

        contingenciaVO = (DynamicVO) contingencias.iterator().next();

        FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia", "this.NUCONTING = " + contingenciaVO.asBigDecimal("NUCONTING"));
        Collection<DynamicVO> notasContingencias = dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);

        if (notasContingencias.isEmpty()) {
            for (DocumentoEletronico nfe : notas) {
                DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
                notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
                notaContingenciaVO.setProperty("NUNOTA", nfe.numeroUnico);
                dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
            }
            return;
        }
    }

    /**
     * Queries each batch's result and fills protocolosPorChave with key → infProt for
     * processaRetornoLotes. Types 2, 4 and 9 are skipped. For asynchronous UFs during gerarLotes
     * nothing is queried; invoices in 'E' go to listNotasPendentesAutorizacao instead. A reply
     * without protNFe and with a mapped status of -1 marks every invoice of the batch 'R'.
     */
    @Override
    protected void buscarProcessamentoLotes() throws Exception {
        Map<String, String> params = new HashMap<String, String>();

        for (Empresa empresa : empresas) {

            boolean isAssincrono = isGerandoLote && paramListUFNFeAssincrona.contains(empresa.uf.toUpperCase());

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                if (modeloDocumento.tipoEmissao != 4 && modeloDocumento.tipoEmissao != 2 && modeloDocumento.tipoEmissao != 9) {

                    if (isAssincrono) {
                        // No processamento assíncrono, apenas registra as notas com status E como pendentes de autorização.

                        for (LoteNFe loteNFe : modeloDocumento.lotes) {
                            for (DocumentoEletronico doc : loteNFe.notas) {
                                if ("E".equals(doc.status) && !listNotasPendentesAutorizacao.contains(doc.numeroUnico)) {
                                    listNotasPendentesAutorizacao.add(doc.numeroUnico);
                                }
                            }
                        }

                        // Pulo para o próximo ModeloDocumento.
                        continue;
                    }

                    // One map serves all companies and batches; each entry is overwritten before
                    // its call.
                    params.put("uf", empresa.uf);
                    params.put("cnpj", empresa.cgc);
                    params.put("tipoAmbiente", empresa.ambiente);

                    for (final LoteNFe loteNFe : modeloDocumento.lotes) {
                        params.put("idLote", String.valueOf(loteNFe.numeroLote));

                        // Para a opção de envio 9, ou 4 em SP com modelo 65, a consulta usa o tipo de emissão do modelo de documento.
                        if (loteNFe.opcaoEnvio == 9
                                || (("SP".equals(empresa.uf)) && (modeloDocumento.codigo == 65) && (loteNFe.opcaoEnvio == 4))) {
                            params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                        } else {
                            params.put("opcaoEnvio", String.valueOf(loteNFe.opcaoEnvio));
                        }

                        addCustomParams(params, loteNFe.codModDoc, empresa.versaoNFe);
                        NFeServiceReturn retorno = null;
                        long inicio = System.currentTimeMillis();

                        try {

                            // With incluirStatusEnviada set, or without a receipt number, the
                            // batch is queried by the access key of its single invoice; more than
                            // one invoice throws. Otherwise the receipt number is used.
                            if (incluirStatusEnviada || loteNFe.numeroRecebimento == null) {
                                if (loteNFe.notas.size() > 1) {
                                    throw new IllegalStateException("Erro interno: O processamento de lotes usando o serviço de consulta situação de NFE, não pode trabalhar com várias notas.");
                                }

                                Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);
                                XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("consSitNFe", loteNFe.codModDoc, empresa.versaoNFe));
                                XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambiente);
                                XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");

                                XMLUtils.addContentElement(cabServicoEl, "chNFe", loteNFe.notas.iterator().next().chave);
                                XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);

                                retorno = SanNFe.validatorVersion().nfeConsultaNF(new Document(cabServicoEl), params);

                            } else {
                                // nRec and tMed also travel in the parameter map, where SanNFe can
                                // read them alongside the request.
                                params.put("nRec", loteNFe.numeroRecebimento.toString());
                                params.put("tMed", loteNFe.tempoMedio);

                                Element consReciNFe = new Element("consReciNFe");
                                XMLUtils.setAttibuteValue(consReciNFe, "versao", NFeUtils.getVersaoTag("consReciNFe", loteNFe.codModDoc, empresa.versaoNFe));
                                XMLUtils.addContentElement(consReciNFe, "tpAmb", empresa.ambiente);
                                XMLUtils.addContentElement(consReciNFe, "nRec", loteNFe.numeroRecebimento);
                                XMLUtils.setNamespaceRecursively(consReciNFe, Constants.NAMESPACE);

                                retorno = SanNFe.validatorVersion().nfeRetRecepcao(new Document(consReciNFe), params);
                            }

                        } finally {
                            if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                                DocumentoEletronico nfe = loteNFe.notas.iterator().next();
                                System.out.println(String.format("NUNOTA[%s] - Processamento do lote NFE (buscarProcessamentoLotes): %s ms ", nfe.numeroUnico, (System.currentTimeMillis() - inicio)));

                            }
                        }

                        Element xmlRetorno = retorno.getElement();
                        XMLUtils.setNamespaceRecursively(xmlRetorno, null);

                        // The reply was stripped of namespaces above, so protNFe is found by its
                        // plain name.
                        List<Element> xmlProtocolos = xmlRetorno.getChildren("protNFe");

                        if (xmlProtocolos == null || xmlProtocolos.isEmpty()) {

                            // Verificar status do lote recebido.

                            int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
                            // A batch reply with no protocol and mapped status -1 is read as a
                            // rejection of the whole batch.
                            int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);
                            if (codigoStatus == -1) {
                                JapeSession.SessionHandle hnd = null;
                                try {
                                    // A separate session handle commits the 'R' marking on its
                                    // own, whatever happens to japeSession afterwards.
                                    hnd = JapeSession.open();
                                    hnd.execWithTX(new JapeSession.TXBlock() {
                                        public void doWithTx() throws Exception {
                                            for (DocumentoEletronico nfe : loteNFe.notas) {

                                                PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                                DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                                                marcarStatusNotaComoAguardandoCorrecao(nfe, xmlRetorno, notaVO);
                                                notaEntity.setValueObject((EntityVO) notaVO);

                                            }
                                        }
                                    });
                                } finally {
                                    JapeSession.close(hnd);
                                }
                            }

                            // Other statuses without protocols leave the batch as it is, so the
                            // invoices stay 'E' and can be queried again later.
                            continue;
                        }

                        for (Element xmlProtocolo : xmlProtocolos) {
                            String chaveNfe = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"), "chNFe");
                            // Keyed by access key because a receipt reply can carry protocols for
                            // several invoices in any order.
                            protocolosPorChave.put(chaveNfe, xmlProtocolo.getChild("infProt"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies each protocol found by buscarProcessamentoLotes to its invoice, one BlocoExecucao
     * per invoice passed to executeOnTransaction after LockTableUtils.lockNotaBD. Mapped 100 or
     * 150 approves ('A'), saves the distribution XML and may generate shipment invoices. 110 and
     * 301 to 303 deny ('D'). 656 only adds a follow-up, and any other status sets 'R' with the
     * reason. Invoices with no protocol in the map are left unchanged.
     */
    @Override
    protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {
        for (Empresa empresa : empresas) {

            // Empresas com processamento assíncrono não são processadas aqui.
            boolean isAssincrono = isGerandoLote && paramListUFNFeAssincrona.contains(empresa.uf.toUpperCase());
            // Asynchronous UFs were not queried in buscarProcessamentoLotes, so there is nothing
            // to apply for them.
            if (isAssincrono)
                continue;

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 2 || modeloDocumento.tipoEmissao == 9) {
                    continue; // Modelos com tipo de emissão 2, 4 ou 9 não são processados aqui
                }

                for (LoteNFe loteNFe : modeloDocumento.lotes) {

                    for (final DocumentoEletronico nfe : loteNFe.notas) {
                        // Invoices are matched to protocols by access key, so nfe.chave must match
                        // the key that was sent.
                        Element p = protocolosPorChave.get(nfe.chave.getChave());
                        if (p == null) {
                            continue;
                        }
                        final Element xmlProtocolo = p;

                        BlocoExecucao procNotaTask = new BlocoExecucao() {

                            @Override
                            public void executa() throws Exception {

                                LockTableUtils.lockNotaBD(nfe.numeroUnico);

                                Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
                                int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
                                String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

                                PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

                                codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

                                switch (codigoStatus) {
                                    case 100:
                                    case 150: {
                                        notaVO.setProperty("NUMPROTOC", numeroProtocolo);
                                        notaVO.setProperty("DHPROTOC", dhRecebimento);
                                        notaVO.setProperty("STATUSNFE", "A");
                                        nfe.status = "A";

                                        // Saves the XMLs before the header, both inside the same
                                        // execution block.
                                        salvarXmlAutorizado(nfe, xmlProtocolo, empresa);

                                        notaEntity.setValueObject((EntityVO) notaVO);

                                        try {
                                            // Shipment generation runs only for invoices
                                            // ValidadorNotaRemessa selects. Its invoices and print
                                            // requests are kept on the helper for
                                            // processarNotasRemessa and gerarLotes, and its
                                            // warnings go to the report.
                                            if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
                                                NotaRemessaHelper helper = new NotaRemessaHelper();
                                                notasRemessa = new ArrayList<>();
                                                notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA"), false));
                                                impressaoSolicitada = new ArrayList<>();
                                                impressaoSolicitada.addAll(helper.getImpressaoSolicitada());
                                                for (String aviso : helper.getAvisos()) {
                                                    relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), aviso);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Falha na geração da remessa não interrompe a autorização da nota.
                                        }

                                        break;
                                    }
                                    case 110:
                                    case 301:
                                    case 302:
                                    case 303: {
                                        numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
                                        notaVO.setProperty("NUMPROTOC", numeroProtocolo);
                                        notaVO.setProperty("DHPROTOC", dhRecebimento);
                                        notaVO.setProperty("STATUSNFE", "D");
                                        nfe.status = "D";

                                        if (NumeroSerieGlobalHelper.usaSerieGlobal() && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1 && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
                                            notaEntity.setValueObject((EntityVO) notaVO);
                                        } else {
                                            trocaTopDenegada(notaVO, dwfFacade, notaEntity);
                                        }

                                        salvarXmlAutorizado(nfe, xmlProtocolo, empresa);

                                        break;
                                    }
                                    case 656:
                                        // Only adds a follow-up, so the header keeps its status
                                        // and the invoice can be queried again later.
                                        adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo") + " Excedeu a quantidade máxima de processamento da SEFAZ em 5 minutos.");
                                        break;
                                    default:
                                        marcarStatusNotaComoAguardandoCorrecao(nfe, xmlProtocolo, notaVO);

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

    /**
     * Sets 'R' on the value object, which the caller saves, and on the in-memory invoice, then
     * records the reply's xMotivo as a follow-up.
     */
    @Override
    protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico nfe, Element xmlProtocolo, DynamicVO notaVO) throws Exception {
        notaVO.setProperty("STATUSNFE", "R");
        nfe.status = "R";
        adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
    }

    /**
     * Every SanNFe call carries the document type and the version string for the model and the
     * company's version number.
     */
    @Override
    protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
        params.put("tipo", ComercialUtils.getTipoDocumento(codModDoc));
        params.put("versao", ComercialUtils.getVersaoNFe(codModDoc, versao));
    }

    /**
     * Queues DANFE and boleto printing. Models in safety DANFE (2) or offline NFC-e (9) print
     * every invoice and then register the contingency. Other models print, batch by batch, only
     * invoices in 'A' or 'S' that ask for a DANFE or boleto; an NFC-e still waiting ('E' or 'I')
     * only gets a warning. Each invoice runs in its own BlocoExecucao after
     * LockTableUtils.lockNotaBD. A failure in the additional print becomes a warning and does not
     * stop the others.
     */
    @Override
    protected void solicitaImpressoes() throws Exception {
        final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
        final BoletoHelper boletoHelper = new BoletoHelper();

        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // Contingência (Danfe de Segurança ou Off-Line NFC-e): imprime todas as notas do modelo e registra a contingência
                if ((modeloDocumento.tipoEmissao == 2) || (modeloDocumento.tipoEmissao == 9)) {
                    for (final DocumentoEletronico nfe : modeloDocumento.notas) {
                        BlocoExecucao impNotaTask = new BlocoExecucao() {
                            @Override
                            public void executa() throws Exception {
                                LockTableUtils.lockNotaBD(nfe.numeroUnico);

                                impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
                                impressaoNotaHelper.validacoesImpressaoNota();
                                impressaoNotaHelper.imprimirNota();

                                try {
                                    impressaoNotaHelper.imprimirNotaAdicional(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    relatorioServicos.addAviso(nfe.numeroUnico, "Erro ao imprimir nota adicional: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                                }
                            }
                        };
                        executeOnTransaction(impNotaTask);
                    }

                    // The contingency record is opened after printing and linked to all invoices
                    // of the model.
                    if (modeloDocumento.tipoEmissao == 2) {
                        adicionaContingencia(empresa, modeloDocumento.notas, 2, "Contingência em Danfe de Segurança em decorrência de problemas técnicos.");
                    } else if (modeloDocumento.tipoEmissao == 9) {
                        adicionaContingencia(empresa, modeloDocumento.notas, 9, "Contingência Off-Line NFC-e em decorrência de problemas técnicos.");
                    }

                } else {
                    for (LoteNFe loteNfe : modeloDocumento.lotes) {
                        for (final DocumentoEletronico nfe : loteNfe.notas) {
                            BlocoExecucao impNotaTask = new BlocoExecucao() {
                                @Override
                                public void executa() throws Exception {
                                    LockTableUtils.lockNotaBD(nfe.numeroUnico);

                                    if ((nfe.emiteNota || nfe.emiteBoleto) && nfe.codModDoc == 65) {// NFC-e
                                        if (("E".equals(nfe.status)) || ("I".equals(nfe.status))) {
                                            String msg = "NFC-e ainda não autorizada. Se desejar, pode realizar a impressão manualmente.";
                                            relatorioServicos.addAviso(nfe.numeroUnico, msg);
                                            // The warning also goes to the confirmation rule bus
                                            // when one is in the service context, so it is shown
                                            // on confirmation as well.
                                            BarramentoRegra barramentoRegra = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
                                            if (barramentoRegra != null) {
                                                barramentoRegra.getDadosBarramento().addMensagem(msg);
                                            }
                                            return;
                                        }
                                    }


                                    if ("A".equals(nfe.status) || "S".equals(nfe.status)) {
                                        if (nfe.emiteNota) {
                                            impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
                                            impressaoNotaHelper.validacoesImpressaoNota();
                                            impressaoNotaHelper.imprimirNota();
                                            try {
                                                impressaoNotaHelper.imprimirNotaAdicional(true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                relatorioServicos.addAviso(nfe.numeroUnico, "Erro ao imprimir nota adicional: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                                            }
                                        }
                                        if (nfe.emiteBoleto) {
                                            boletoHelper.gerarBoletoPorNota(nfe.numeroUnico);
                                        }
                                    }
                                }
                            };
                            executeOnTransaction(impNotaTask);
                        }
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

        // With 'imprimir.danfe.boleto.agrupado', the report's print requests are regrouped so that
        // all requests with the same key come together, in the order each key first appeared. A
        // request without key is grouped under zero.
        if (MGECoreParameter.getParameterAsBoolean("imprimir.danfe.boleto.agrupado")) {
            Map<BigDecimal, Collection<ImpressaoSolicitada>> impressoesNota = new LinkedHashMap<BigDecimal, Collection<ImpressaoSolicitada>>();

            for (ImpressaoSolicitada imp : relatorioServicos.getImpressoesSolicitadas()) {
                BigDecimal nuNota = BigDecimalUtil.getValueOrZero(imp.getChave());
                Collection<ImpressaoSolicitada> impressoes = impressoesNota.get(nuNota);

                if (impressoes == null) {
                    impressoes = new ArrayList<ImpressaoSolicitada>();
                    impressoesNota.put(nuNota, impressoes);
                }

                impressoes.add(imp);
            }

            // The report list is cleared and refilled, so print requests added after this point
            // are not regrouped.
            relatorioServicos.getImpressoesSolicitadas().clear();
            for (Map.Entry<BigDecimal, Collection<ImpressaoSolicitada>> entryImpressao : impressoesNota.entrySet()) {
                relatorioServicos.addImpressoesSolicitadas(entryImpressao.getValue());
            }
        }
    }

    /**
     * Saves a status on the header only; the caller keeps the in-memory status in step.
     */
    @Override
    protected void updateStatusNota(DocumentoEletronico nfe, String status) throws Exception, PersistenceException {
        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        notaVO.setProperty("STATUSNFE", status);
        notaEntity.setValueObject((EntityVO) notaVO);
    }

    /**
     * Clears STATUSNFE on every invoice of the run, so the next run treats them as never
     * transmitted.
     */
    @Override
    protected void resetStatusNotas() throws PersistenceException, Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    notaVO.setProperty("STATUSNFE", null);
                    notaEntity.setValueObject((EntityVO) notaVO);
                }
            }
        }
    }

    /**
     * Same as buildLoteNFe() and also sets the document model of the batch.
     */
    private LoteNFe buildLoteNFe(int codModDoc) throws Exception {
        LoteNFe loteNFe = this.buildLoteNFe();
        loteNFe.codModDoc = codModDoc;
        return loteNFe;
    }

    /**
     * Takes the batch number from ComercialUtils.pegaCodigoTGFNUM; the batch row is not persisted
     * here.
     */
    private LoteNFe buildLoteNFe() throws Exception {
        LoteNFe loteNFe = new LoteNFe();
        loteNFe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
        return loteNFe;
    }

    /**
     * Returns the stored XML, pretty-printed. When there is no ArquivoNFe row or no XML in it, the
     * XML is generated on the fly with a key built for emission type 1. Any error while reading
     * ArquivoNFe is treated as 'no stored XML'.
     */
    public byte[] gerarXMLDaNotaEmArquivo( BigDecimal numeroNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

        DynamicVO arquivoNotaVO = null;
        try {
            BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
            arquivoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", nunota);
        } catch (Exception e) {

        }

        Document docNfe = null;
        if ((arquivoNotaVO != null) && (arquivoNotaVO.asClob("XML") != null)) {
            docNfe = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
        } else {
            GeradorXmlNFe2 geradorXml = GeradorXmlNFe2.getInstance();
            ChaveNFe chaveNFe = ChaveNFe.montaChaveNFe(notaVO, 1);
            Element xmlNfe = geradorXml.gerarXmlNota( numeroNota, chaveNFe);
            docNfe = new Document(xmlNfe);
            
            geradorXml.releaseResources();
        }

        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
        xmlOut.output(docNfe, out);
        return out.getInternalBuffer();
    }

    /*
     * Marca as notas para que sejam nota em contingência de Danfe de Segurança
     */
    public void marcarDanfeSeguranca(Collection<BigDecimal> numerosNotas) throws Exception {
        // Emits the given invoices as safety DANFE (type 2), signed, with follow-ups registered.
        marcarDanfeContigencia(numerosNotas, false);
    }

    /*
     * Marca as notas para que sejam emitidas com contingência Off-Line de NFCe
     */
    public void marcarContigenciaOffLine(Collection<BigDecimal> numerosNotas) throws Exception {
        // Emits the given invoices as offline NFC-e (type 9), without signing and without
        // follow-up registration.
        marcarDanfeContigencia(numerosNotas, true);
    }

    /**
     * Runs the contingency emission in one transaction: loads the invoices, forces type 9 or 2 on
     * every model, generates XML, numbers, signs (safety DANFE only), saves the XML, marks
     * TPEMISNFE and queues printing. For the safety DANFE, NFC-e invoices are refused with a
     * warning at load time.
     */
    private void marcarDanfeContigencia(final Collection<BigDecimal> numerosNotas, final boolean ehContigenciaNFCe) throws Exception {
        JapeSession.SessionHandle hnd = null;

        if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
            return;
        }

        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    try {
                        if (ehContigenciaNFCe) {
                            carregaEmpresasAgrupandoNotas(numerosNotas);
                        } else {
                            carregaEmpresasAgrupandoNotas(numerosNotas, null, 65/*NFC-e*/);
                        }

                        for (Empresa empresa : empresas) {
                            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                                modeloDocumento.tipoEmissao = (ehContigenciaNFCe ? 9 : 2);
                            }
                        }

                        // The type was set on every model just above, so resolution is skipped.
                        gerarXmlNotas(true);
                        // numerarNotas runs inline because this transaction is open.
                        numerarNotas();
                        if (!ehContigenciaNFCe) {
                            assinarXmlsNotas(true);
                        }
                        // Saves all invoices' XML, since neither contingency goes through the
                        // batch steps that would otherwise store it.
                        salvarXmlNotasDanfe();
                        for (Empresa empresa : empresas) {
                            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                                marcarNotasComo(modeloDocumento.notas, (ehContigenciaNFCe ? 9 : 2));
                            }
                        }
                        solicitaImpressoes();
                    } finally {
                        // Follow-ups are registered only for the safety DANFE, even when an
                        // exception is propagating.
                        if (!ehContigenciaNFCe) {
                            registrarOcorrencias();
                        }
                    }
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    private void salvarXmlNotasDanfe() throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    salvarXmlNota(nfe);
                }
            }
        }
    }

    /**
     * Collects what a run reports back: one warning per invoice, sorted by invoice number, where a
     * later warning replaces an earlier one; the print requests; and the service results, numbered
     * by call order. reset clears the warnings only.
     */
    public static class RelatorioServicosNfe {
        private Collection<ImpressaoSolicitada> impressoesSolicitadas;
        Map<BigDecimal, String> avisos;

        /**
         * A TreeMap keyed by the caller's counter, so results come out in counter order whatever
         * order they were added in.
         */
        private Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> retornoServicos = new TreeMap<>();

        public RelatorioServicosNfe() {
            this.avisos = new TreeMap<>();
            this.impressoesSolicitadas = new ArrayList<>();
        }

        public void addAviso(BigDecimal nuNota, String msg) {
            this.avisos.put(nuNota, msg);
        }

        public void addImpressoesSolicitadas(Collection<ImpressaoSolicitada> c) {
            this.impressoesSolicitadas.addAll(c);
        }

        public void addRetornoServicos(int contadorServicos, Collection<ServicosNFeHelper.ResultadoServico> resultadoServico) {
            this.retornoServicos.put(contadorServicos, resultadoServico);
        }

        public Map<BigDecimal, String> getAvisos() {
            return this.avisos;
        }

        public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
            return this.impressoesSolicitadas;
        }

        public Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> getResultadoServico() {
            return this.retornoServicos;
        }

        public void reset() {
            this.avisos.clear();
        }

        public void addAllAvisos(Map<BigDecimal, String> avisos) {
            this.avisos.putAll(avisos);
        }

        public void addImpressaoSolicitada(ImpressaoSolicitada impressao) {
            this.impressoesSolicitadas.add(impressao);
        }
    }

    /**
     * Rebuilds empresas from the given invoice numbers: one Empresa per distinct company, which
     * must be set up for NF-e, holding its invoices whose operation type is NF-e. Every invoice
     * must have items. An ignoredCodModDoc greater than zero excludes that document model with a
     * warning. A company is added even when none of its invoices qualify.
     */
    @Override
    protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, final String filtroStatusDocEletronico, int ignoredCodModDoc) throws Exception {
        if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
            throw new IllegalArgumentException("Não há notas selecionadas!");
        }

        FinderWrapper finderEmpresa = new FinderWrapper("Empresa", "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE CAB.NUNOTA inCollection[0])");
        finderEmpresa.setFinderArguments(new Object[]{numerosNotas});
        Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
        // Cleared first, so a second call on the same helper replaces the previous grouping.
        empresas.clear();
        for (DynamicVO empresaVO : empresasVOs) {
            if (!NFeUtils.ehNFeNaEmpresa(empresaVO)) {
                throw new Exception("A empresa " + empresaVO.asBigDecimal("CODEMP") + " - " + empresaVO.asString("NOMEFANTASIA") + " não está configurada como emissora de NF-e!");
            }

            Empresa empresa = new Empresa(empresaVO);

            FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "this.NUNOTA inCollection[0] AND this.CODEMP = ?");
            finderNotas.setFinderArguments(new Object[]{numerosNotas, empresa.codigo});
            Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(finderNotas);

            for (DynamicVO notaVO : notas) {
                if (notaVO.asCollection("ItemNota").isEmpty()) {
                    throw new Exception("A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
                }

                DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
                if (NFeUtils.ehNFeNaTop(topVO)) {
                    NotaFiscalEletronica nfe = new NotaFiscalEletronica(notaVO);

                    // se for informado um tipo de modelo documento inválido a nota não será carregada.
                    if ((ignoredCodModDoc > 0) && (ignoredCodModDoc == topVO.asInt("CODMODDOC"))) {
                        relatorioServicos.addAviso(nfe.numeroUnico, "Não é possivel carregar a nota. Modelo de documento '" + ignoredCodModDoc + "' inválido para essa operação.");
                        continue;
                    }

                    if (filtroStatusDocEletronico != null) {
                        // With a filter, only invoices whose status appears in it are kept;
                        // without one, invoices with no status or a status missing from the
                        // inherited filtroStatus are kept. Both tests use indexOf on the status
                        // string.
                        if (((nfe.status != null) && (filtroStatusDocEletronico.indexOf(nfe.status) > -1))) {
                            empresa.addNota(nfe);
                        }
                    } else if ((nfe.status == null) || (filtroStatus.indexOf(nfe.status) < 0)) {
                        empresa.addNota(nfe);
                    }
                }
            }
            empresas.add(empresa);
        }
    }

    /**
     * Cancels the invoice in cancelamentoContext. When validarCancelamentoNFE returns false the
     * client still has to supply a late-cancellation protocol, so nothing is sent. UFs listed in
     * 'com.estados.nao.cancelam.nfe.por.evento' use the cancNFe request; all others send a
     * cancellation event.
     */
    public void cancelarNFe() throws Exception {
        if (!validarCancelamentoNFE(cancelamentoContext)) {
            return;
        }

        ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
        BigDecimal numeroNota = cancelamentoContext.cabVO().asBigDecimal("NUNOTA");

        carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));

        Collection<DynamicVO> notasCanceladas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
        RelatorioServicosNfe relatorioServicosNfe = new RelatorioServicosNfe();
        // An invoice already cancelled only gets a warning here; the cancellation request is still
        // sent.
        if (!notasCanceladas.isEmpty()) {
            DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
            if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
                relatorioServicosNfe.addAviso(numeroNota, "Nota já está cancelada.");
            }
        }

        // As UFs listadas no parâmetro não cancelam a NF-e por evento
        Empresa empresa = empresas.iterator().next();
        String estadosNaoCancelamNFePorEvento = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.estados.nao.cancelam.nfe.por.evento"));
        // A substring test on the parameter text, as in ufUsaDpec.
        if (estadosNaoCancelamNFePorEvento.indexOf(empresa.uf) > -1) {
            //Cancela a NF-e sem evento
            cancelarNFe(numeroNota, empresa, resultCanNFe, relatorioServicosNfe);
        } else {
            //Cancela a NF-e por Evento
            cancelarNFePorEvento(numeroNota, resultCanNFe, relatorioServicosNfe);
        }
    }

    /**
     * Builds cancNFe with the key, protocol and justification (at least 15 characters), signs it,
     * saves the signed XML, then sends it. A mapped 101 stores the protocol and the cancellation
     * XMLs. Raw cStat 218 or 420 re-queries the invoice and stores what the query holds if it maps
     * to 101. Any other status throws with xMotivo. When the reply has no infCanc nothing after
     * the send is recorded.
     */
    private void cancelarNFe(final BigDecimal numeroNota, Empresa empresa, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, RelatorioServicosNfe relatorioServicosNfe) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            String chaveNFE = cancelamentoContext.cabVO().asString("CHAVENFE").trim();
            String numProtocNFE = cancelamentoContext.cabVO().asString("NUMPROTOC").trim();
            String opcaoEnvio = null;
            NFeServiceReturn nfeServiceReturn = null;
            Element cabServicoEl = new Element("cancNFe", Constants.NAMESPACE);

            XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("cancNFe",
                    cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe));

            Element infCanc = new Element("infCanc");

            XMLUtils.setAttibuteValue(infCanc, "Id", new StringBuilder("ID").append(chaveNFE).toString());
            XMLUtils.addContentElement(infCanc, "tpAmb", empresa.ambiente);
            XMLUtils.addContentElement(infCanc, "xServ", "CANCELAR");
            XMLUtils.addContentElement(infCanc, "chNFe", chaveNFE);
            XMLUtils.addContentElement(infCanc, "nProt", numProtocNFE);

            String justificativa = cancelamentoContext.motivoCancelamento();

            if (justificativa.length() < 15) {
                throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 caracteres.");
            }

            XMLUtils.addContentElement(infCanc, "xJust", justificativa);

            cabServicoEl.addContent(infCanc);

            XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);

            // An invoice issued under SVC is cancelled through the same SVC for up to seven days
            // after its protocol, or after its negotiation date when it has no protocol, and
            // through the normal option 1 after that. Example: a protocol nine days old gives
            // opcaoEnvio '1'. Other invoices use getOpcaoEnvio on their series.
            if (cancelamentoContext.cabVO().asInt("TPEMISNFE") == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
                Timestamp dtInicio = null;
                if (cancelamentoContext.cabVO().asTimestamp("DHPROTOC") == null) {
                    dtInicio = cancelamentoContext.cabVO().asTimestamp("DTNEG");
                } else {
                    dtInicio = cancelamentoContext.cabVO().asTimestamp("DHPROTOC");
                }

                // Após 7 dias a nota emitida em SVC é cancelada pela opção de envio normal
                int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), dtInicio);
                if (qtdDiasNeg > 7) {
                    opcaoEnvio = "1";
                } else {
                    opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
                }
            } else {
                opcaoEnvio = getOpcaoEnvio(cancelamentoContext.cabVO().asString("SERIENOTA"));
            }

            Map<String, String> params = new HashMap<>();
            params.put("xmlAssinado", "false");
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambiente);
            params.put("opcaoEnvio", opcaoEnvio);

            addCustomParams(params, cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe);

            SanNFe sanNfe = SanNFe.validatorVersion();
            Document xmlCancelamento = new Document(cabServicoEl);
            // Signs first and saves the signed request before sending, so the request is on record
            // even when the send fails.
            nfeServiceReturn = sanNfe.assinarXmlCancelamento(xmlCancelamento, params);
            final Document xmlCancelamentoAssinado = nfeServiceReturn.getXmlSigned();

            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    salvarXmlCancelamento(numeroNota, xmlCancelamentoAssinado);
                }
            });
            params.put("xmlAssinado", "true");
            nfeServiceReturn = sanNfe.nfeCancelamentoNF(xmlCancelamentoAssinado, params);
            final Element retCancNFe = nfeServiceReturn.getElement();

            Element infCancEl = retCancNFe.getChild("infCanc", Constants.NAMESPACE);
            if (infCancEl != null) {

                Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);

                Element dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE);
                String strDhRecbtoNota = "";
                Timestamp dhRecbtoNota = null;

                Element xMotivo = infCancEl.getChild("xMotivo", Constants.NAMESPACE);
                String motivoCancelamento = "";
                if (xMotivo != null) {
                    motivoCancelamento = xMotivo.getText();
                }

                if (dhRecbtoNotaEl != null) {
                    strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
                    dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                }

                Element nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE);
                String nProt = "";
                if (nProtEl != null) {
                    nProt = nProtEl.getText();
                }

                int cStat = Integer.valueOf(cStatEl.getText()).intValue();

                int status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(cStat);

                final Element xmlCancelamentoRoot = xmlCancelamentoAssinado.getRootElement();

                // Both elements are detached here because salvarXmlAutorizacaoCancelamento adds
                // them to procCancNFe.
                retCancNFe.detach();
                xmlCancelamentoRoot.detach();

                if (status == 101) {

                    resultCanNFe.setNroProtocolo(nProt);
                    resultCanNFe.setDhRecbtoNota(dhRecbtoNota);

                    hnd.execWithTX(new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFe, xmlCancelamentoRoot);
                        }
                    });
                } else {
                    // 218 e 420: a nota já consta como cancelada, então consulta a situação dela
                    if ((cStat == 218) || (cStat == 420)) {
                        // The query reply is searched for infCanc at any depth; its status, time
                        // and protocol replace the values read from the cancellation reply.
                        Element infProtEl = XMLUtils.SimpleXPath.selectSingleNode(consultarStatusDaNota(numeroNota), ".//infCanc");
                        cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE);
                        cStat = Integer.valueOf(cStatEl.getText()).intValue();
                        dhRecbtoNotaEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE);
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
                        dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                        nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE);
                        nProt = nProtEl.getText();

                        status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(cStat);

                        if (status == 101) {
                            resultCanNFe.setNroProtocolo(nProt);
                            resultCanNFe.setDhRecbtoNota(dhRecbtoNota);

                            hnd.execWithTX(new JapeSession.TXBlock() {

                                @Override
                                public void doWithTx() throws Exception {
                                    salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFe, xmlCancelamentoRoot);
                                }
                            });
                        }
                    } else {
                        throw new Exception(motivoCancelamento);
                    }
                }

                // The e-mail is queued in its own transaction and its failure only adds a warning,
                // so it cannot undo the cancellation.
                enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);

                resultCanNFe.setStatusServ(cStat);

                // opcaoEnvio is parsed back to int so the report shows the option used, including
                // SVC codes.
                montaRetornoConsulta(nfeServiceReturn, "gerarCancelamentoDeNFE", relatorioServicosNfe, Integer.parseInt(opcaoEnvio));

                resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);

                cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
            }
        } catch (InternetNotConnectedException ince) {
            throw new Exception("Não foi possível obter conexão com a internet");
        } catch (Exception e) {
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * For an invoice cancelled in this run; the header is read from CabecalhoNota.
     */
    private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final RelatorioServicosNfe relatorioServicosNfe) {
        this.enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe, false);
    }

    /**
     * Queues the cancellation e-mail in its own transaction on hnd. A failure is printed and only
     * adds a warning, which includes the message when notaJaCancelada.
     */
    public void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final RelatorioServicosNfe relatorioServicosNfe, final boolean notaJaCancelada) {
        try {
            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    enviarXmlCancelamentoPorEmail(numeroNota, notaJaCancelada);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            relatorioServicosNfe.addAviso(numeroNota, "Erro ao enviar e-mail de cancelamento" + (notaJaCancelada ? ": " + e.getMessage() : ""));
        }
    }

    /**
     * Sends the cancellation as an event. The justification must be 15 to 255 characters long. The
     * result is read from the retEvento the event object keeps and copied to cancelamentoContext.
     * When no infEvento is found nothing is recorded and no e-mail goes out.
     */
    private void cancelarNFePorEvento(final BigDecimal numeroNota, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, final RelatorioServicosNfe relatorioServicosNfe) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            String motivoCancelamento = cancelamentoContext.motivoCancelamento();
            if ((motivoCancelamento.length() < 15) || (motivoCancelamento.length() > 255)) {
                throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres.");
            }
            EventoCancelamentoNFe eventoCancelamentoNFe = new EventoCancelamentoNFe(relatorioServicosNfe);
            eventoCancelamentoNFe.enviar(numeroNota, motivoCancelamento);
            Element infCancEl = null;
            if (eventoCancelamentoNFe.retEventoElem != null) {
                infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoNFe.retEventoElem, ".//infEvento");
            }
            if (infCancEl != null) {
                Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");

                int cStat = Integer.valueOf(cStatEl.getText()).intValue();

                Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
                String strDhRegEvento = "";
                Timestamp dhRegEvento = null;

                if (dhRegEventoEl != null) {
                    // Only the first 19 characters, the date and time without the zone offset, are
                    // passed to the formatter.
                    strDhRegEvento = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
                    dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
                }

                Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
                String nProt = "";
                if (nProtEl != null) {
                    nProt = nProtEl.getText();
                }

                resultCanNFe.setNroProtocolo(nProt);
                resultCanNFe.setDhRecbtoNota(dhRegEvento);

                resultCanNFe.setStatusServ(cStat);

                enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);

                resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);

                cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns '3' for SCAN series 900 to 999 and '1' for any other; NFeUtils.validaSerie checks
     * the series first. Example: '901' gives '3', '15' gives '1'.
     */
    private String getOpcaoEnvio(String serieNota) throws Exception {
        NFeUtils.validaSerie(serieNota);

        // Séries de 900 a 999 usam a opção de envio 3
        int serie = BigDecimalUtil.valueOf(serieNota).intValue();
        boolean isSerieSEFAZ = (serie < 900) || (serie > 999);

        return isSerieSEFAZ ? "1" : "3";
    }

    /**
     * Stores the cancellation reply in XMLPROTCANC and a procCancNFe made of request plus reply in
     * XMLENVCLICANC. Both elements must already be detached, because they are added to
     * procCancNFe. The ArquivoNFe row must exist.
     */
    private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento) throws Exception {
        PersistentLocalEntity arquivoNotaEntity = this.dwfFacade.findEntityByPrimaryKey("ArquivoNFe", numeroNota);
        DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();

        arquivoNotaVO.setProperty("XMLPROTCANC", this.xmlOut.outputString(retCancNFe).toCharArray());


        Element procCancNFe = new Element("procCancNFe");

        procCancNFe.addContent(xmlCancelamento);
        procCancNFe.addContent(retCancNFe);

        arquivoNotaVO.setProperty("XMLENVCLICANC", this.xmlOut.outputString(procCancNFe).toCharArray());

        arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);
    }

    /**
     * Loads the invoice's company, queries SEFAZ by access key and adds the result to the report.
     * An invoice without a key only gets a warning and null is returned. Returns the raw reply
     * element, which cancelarNFe searches for infCanc.
     */
    @Override
    public Element consultarStatusDaNota(BigDecimal numeroNota) throws Exception {
        carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[]{numeroNota}));
        Empresa empresa = (Empresa) this.empresas.iterator().next();

        DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
        String chave = notaVO.asString("CHAVENFE");
        String tipoEmissao = String.valueOf(notaVO.asInt("TPEMISNFE"));

        if (chave == null) {
            this.relatorioServicos.addAviso(numeroNota, "A nota " + numeroNota + " não tem chavenfe.");
            return null;
        }
        try {
            consultarStatusNotaPelaChave(empresa, notaVO);

            montaRetornoConsulta(this.respostaServico, "consultarStatusDaNota", this.relatorioServicos, Integer.parseInt(tipoEmissao));
        } catch (InternetNotConnectedException ince) {
            throw new Exception("Não foi possível obter conexão com a internet");
        }

        return this.respostaServico.getElement();
    }

    /**
     * Overload for callers that only have the invoice number; reads the header and delegates.
     */
    private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        consultarStatusNotaPelaChave(empresa, notaVO);
    }

    /**
     * Sends consSitNFe for the invoice's key and leaves the reply in respostaServico. EPEC (4) and
     * offline NFC-e (9) invoices are queried on the normal option 1; others on the option equal to
     * their TPEMISNFE.
     */
    private void consultarStatusNotaPelaChave(Empresa empresa, DynamicVO notaVO) throws Exception {
        int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

        Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);

        XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("consSitNFe", codModDoc, empresa.versaoNFe));
        XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambiente);
        XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
        XMLUtils.addContentElement(cabServicoEl, "chNFe", notaVO.asString("CHAVENFE"));

        XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);

        Map<String, String> params = buildParams(empresa);
        if ((4 == notaVO.asInt("TPEMISNFE")) || (9 == notaVO.asInt("TPEMISNFE"))) {
            params.put("opcaoEnvio", String.valueOf(1));
        } else {
            params.put("opcaoEnvio", String.valueOf(notaVO.asInt("TPEMISNFE")));
        }

        addCustomParams(params, codModDoc, empresa.versaoNFe);

        this.respostaServico = SanNFe.validatorVersion().nfeConsultaNF(new Document(cabServicoEl), params);
    }

    /**
     * Uses the header held by the cancellation context.
     */
    public static boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
        DynamicVO notaVO = cancelamentoContext.cabVO();

        return validarCancelamentoNFE(notaVO, cancelamentoContext);
    }

    /**
     * Without a context the late-cancellation check below is skipped.
     */
    public static boolean validarCancelamentoNFE(DynamicVO notaVO) throws Exception {
        return validarCancelamentoNFE(notaVO, null);
    }

    /**
     * Throws for denied invoices, unless the global serial-number case applies, and for invoices
     * not approved. For approved ones past both the regular and tolerance windows, measured in
     * hours since protocol or since negotiation when there is no protocol, it needs a cancellation
     * protocol in the context. Without one it throws when ComercialNFEUtils does not allow
     * cancellation, or else adds the invoice to the client event and returns false. Example:
     * windows of 24 and 48 hours, 60 hours elapsed.
     */
    public static boolean validarCancelamentoNFE(DynamicVO notaVO, CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
        boolean ehNotaSerieGlobalDenegada = NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO) && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;

        if ("D".equals(notaVO.asString("STATUSNFE")) && !ehNotaSerieGlobalDenegada) {
            throw new IllegalStateException(new StringBuilder().append("Nota ").append(notaVO.asBigDecimal("NUNOTA")).append(" DENEGADA não pode ser Cancelada.").toString());
        }

        if (("A".equals(notaVO.asString("STATUSNFE"))) || (("D".equals(notaVO.asString("STATUSNFE"))) && (ehNotaSerieGlobalDenegada))) {
            BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()), notaVO.asTimestamp("DHPROTOC") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOC")));
            BigDecimal prazoRegCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
            BigDecimal prazoTolCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
            boolean temDenunciaEspontanea = notaVO.asBoolean("Empresa.EmpresaFinanceiro.TEMDENUESPONT");

            if ((qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()) && (qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue()) && (cancelamentoContext != null)) {
                CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext.getProtocoloCancelamento(notaVO.asBigDecimal("NUNOTA"));

                if ((protocolo == null) || (StringUtils.isEmpty(protocolo.getNumeroProtocolo()))) {

                    if (!ComercialNFEUtils.ehPossivelCancelarComProtocolo(qtdHorasNeg, prazoRegCancelamento, prazoTolCancelamento, temDenunciaEspontanea)) {
                        throw new Exception(new StringBuilder().append("Nota Nro. Único ").append(notaVO.asBigDecimal("NUNOTA")).append(". O cancelamento de nota NF-e após ").append(prazoTolCancelamento.doubleValue() == 0.0D ? prazoRegCancelamento.toString() : prazoTolCancelamento.toString()).append(" horas da 'Dt. Protocolo NF-e' é permitido somente se a empresa estiver configurada com denúncia espontânea nas preferências da empresa, aba NF-e.").toString());
                    }

                    Element nota = new Element("nota");

                    XMLUtils.setAttibuteValue(nota, "nuNota", notaVO.asBigDecimal("NUNOTA"));
                    XMLUtils.setAttibuteValue(nota, "numeroNota", notaVO.asBigDecimal("NUMNOTA"));

                    // Several late invoices in one request share one 'cancelamento' element, each
                    // appended as a 'nota' child.
                    if (ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
                        Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");

                        cancelamento.addContent(nota);
                    } else {
                        Element cancelamento = new Element("cancelamento");

                        cancelamento.addContent(nota);

                        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia", cancelamento);
                    }

                    return false;
                }
            }

        } else {
            throw new IllegalStateException(new StringBuilder().append("Nota ").append(notaVO.asBigDecimal("NUNOTA")).append(" não está aprovada na SEFAZ, ela não pode ser cancelada.").toString());
        }

        return true;
    }

	/**
	 * Queues the invoice e-mail only for an NF-e that is approved, has stored XML, and whose
	 * company NF-e environment is set (neither empty nor '0'). Each failed check adds a warning
	 * and returns without sending.
	 */
	@Override
	public void enviarEmailXMLNota(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO arquivoNFe = notaVO.asDymamicVO("ArquivoNFe");

			if (!ComercialUtils.ehNFE(notaVO)) {
				this.relatorioServicos.addAviso(nuNota,
					new StringBuilder().append("A nota ").append(nuNota).append(" Não está configurada para ser NFe.").toString());
				return;
			}

			if (!(("A".equals(notaVO.asString("STATUSNFE"))) && (arquivoNFe.getProperty("XML") != null))) {
				this.relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
				return;
			}

			DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", notaVO.asBigDecimal("CODEMP"));

			if ((StringUtils.isEmpty(empresaFinVO.asString("NFE"))) || ("0".equals(empresaFinVO.asString("NFE")))) {
				this.relatorioServicos.addAviso(nuNota, new StringBuilder().append("O ambiente NF-e da empresa \"").append(notaVO.asBigDecimal("CODEMP")).append("\" não está em Homologação/Produção.").toString());
				return;

			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					enviarEmailNota(notaVO);
				}
			});

		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the HTML body: a short table for NFC-e (model 65), or invoice, issuer and recipient
	 * tables plus a legal notice for other models, then the no-reply line and the optional footer.
	 */
	@Override
	protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception {
		StringBuffer messageBuf = new StringBuffer();
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dtHrFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");

		// modelo 65 = NFC-e; demais modelos recebem o layout de NF-e
		if (codModDoc == 65) {
			messageBuf.append("<b>Seguem dados da NFC-e em anexo.</b><br/><br/>");
			messageBuf.append("<table border=\"0\" style=\"font-family: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Número do Documento:").append("</b></td>");
			messageBuf.append("\t<td>").append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9)).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Série:").append("</b></td>");
			messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Razão Social:").append("</b></td>");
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
			messageBuf.append("\t<td align=\"right\"><b>").append("Data da Emissão:").append("</b></td>");
			messageBuf.append("\t<td>").append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
			messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table><br/>");
		} else {

			messageBuf.append("<b>Seguem dados da NF-e em anexo.</b><br/><br/>");
			messageBuf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Autorizado o uso da NF-e").append("</b><br />");
			messageBuf.append("    <b>").append("Chave de acesso: ").append(StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFE"))).append("</b>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Dados da NF-e").append("</b></td>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"2\" width=\"25%\"><b>").append("N&uacute;mero: ").append("</b>");
			messageBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
			messageBuf.append("  <td width=\"25%\"><b>").append("S&eacute;rie: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Data de Emiss&atilde;o: ").append("</b>");
			messageBuf.append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
			messageBuf.append("</tr>");
			// The protocol row appears only when the header has a protocol number; its time is
			// left blank when DHPROTOC is null.
			if (notaVO.asString("NUMPROTOC") != null) {
				messageBuf.append("<tr>");
				messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Protocolo de Autoriza&ccedil;&atilde;o: ").append("</b>");
				messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("NUMPROTOC"))).append(" ");
				messageBuf.append(notaVO.asTimestamp("DHPROTOC") == null ? "" : dtHrFormat.format(notaVO.asTimestamp("DHPROTOC"))).append("</td>");
				messageBuf.append("</tr>");
			}
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Ambiente: ").append("</b>");
			messageBuf.append(getAmbienteNFe(notaVO.asString("TPAMBNFE"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Tipo de Emiss&atilde;o: ").append("</b>");
			messageBuf.append(getTipoEmissao(notaVO.asBigDecimalOrZero("TPEMISNFE"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Valor da NF-e: ").append("</b>");
			messageBuf.append("R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table>");
			messageBuf.append("<br /><br />");
			messageBuf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Dados do Emitente").append("</b>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Raz&atilde;o Social: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ: ").append("</b>");
			messageBuf.append(StringUtils.formataCgcCpf(notaVO.asString("Empresa.CGC"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Empresa.Endereco"), notaVO.asString("Empresa.NUMEND"), notaVO.asString("Empresa.COMPLEMENTO")))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.Cidade.NOMECID")))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("UF: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Telefone: ").append("</b>");
			messageBuf.append(StringUtils.formataTelefone(notaVO.asString("Empresa.TELEFONE"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("E-mail: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table>");
			messageBuf.append("<br /><br />");
			messageBuf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Dados do Destinat&aacute;rio").append("</b>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Raz&atilde;o Social / Nome: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.NOMEPARC"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ / CPF: ").append("</b>");
			messageBuf.append(StringUtils.formataCgcCpf(notaVO.asDymamicVO("Parceiro").asString("CGC_CPF"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Parceiro.Endereco"), notaVO.asString("Parceiro.NUMEND"), notaVO.asString("Parceiro.COMPLEMENTO")))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asDymamicVO("Parceiro").asDymamicVO("Cidade").asString("NOMECID"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("UF: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.Cidade.UnidadeFederativa.UF"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Telefone: ").append("</b>");
			messageBuf.append(StringUtils.formataTelefone(notaVO.asString("Parceiro.TELEFONE"))).append("</td>");
			messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("E-mail: ").append("</b>");
			messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.EMAIL"))).append("</td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table>");
			messageBuf.append("<br /><br />");
		}

		if (codModDoc == 65) {
			// The NFC-e query URL comes from ImpressaoNotaHelpper; when it returns null the
			// consultation paragraph is left out.
			Object url = ImpressaoNotaHelpper.getUrlConsultaNFCe(notaVO);
			if (url != null) {
				messageBuf.append("A NFC-e pode ser consultada no site (<a href=\"").append(url).append("\">").append(url).append("</a>) e no portal do Estado de origem.<br/>");
				messageBuf.append("Chave de acesso ").append(notaVO.asString("CHAVENFE")).append("<br><br>");
			}
		} else {

			messageBuf.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"font-famaly: verdana; font-size:12px;\">");
			messageBuf.append("<tr>");
			messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
			messageBuf.append("    <b>").append("Importante").append("</b>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("<tr>");
			messageBuf.append("  <td colspan=\"6\" width=\"100%\" style=\"text-align: justify;\">");
			messageBuf.append("\t\t<p>A autenticidade desta NF-e pode ser verificada no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>) e no portal do Estado de origem.<br />");
			messageBuf.append("\t\tA visualiza&ccedil;&atilde;o da NF-e pode ser feita atrav&eacute;s do programa &quot;SPED - Visualizador de Nota Fiscal Eletr&ocirc;nica&quot;, dispon&iacute;vel no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>).</p>");
			messageBuf.append("\t\t<hr />");
			messageBuf.append("\t\t<p>As informa&ccedil;&otilde;es contidas nesta mensagem s&atilde;o CONFIDENCIAIS e protegidas pelo sigilo legal. A divulga&ccedil;&atilde;o, distribui&ccedil;&atilde;o ou reprodu&ccedil;&atilde;o do teor deste documento depende de autoriza&ccedil;&atilde;o do emissor. Caso V. Sa. n&atilde;o seja o destinat&aacute;rio, preposto ou a pessoa respons&aacute;vel pela entrega desta mensagem, fica, desde j&aacute;, notificado que qualquer divulga&ccedil;&atilde;o, distribui&ccedil;&atilde;o ou reprodu&ccedil;&atilde;o &eacute; estritamente proibida, sujeitando-se o infrator &agrave;s san&ccedil;&otilde;es legais Caso esta comunica&ccedil;&atilde;o tenha sido recebida por engano, favor nos avisar imediatamente, atrav&eacute;s do email: ");
			messageBuf.append("(<a href=\"mailto:").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("\">").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</a>)</p>");
			messageBuf.append("  </td>");
			messageBuf.append("</tr>");
			messageBuf.append("</table>");
			messageBuf.append("<br /><br />");
		}

		messageBuf.append("<b>Mensagem gerada automaticamente. Não responder.</b> <br><br>");
		// The footer goes after the auto-reply notice and before the closing tags. It is omitted
		// when paramRemoverLogoMeldariaEmail is set.
		insereLogoMeldariaSePermitido(messageBuf);
		// Closes the document after the footer, which insereLogoMeldariaSePermitido adds only when
		// the remove-logo parameter was not 'S'.
		messageBuf.append("</body></html>");

		return messageBuf.toString();
	}

	/**
	 * Formats 'TIPO NOMEEND, number - complement' and writes 'S/N' for a missing number. Example:
	 * type 'Rua', name 'A', no number, complement 'Sala 2' gives 'Rua A, S/N - Sala 2'.
	 */
	private String getEndereco(DynamicVO enderecoVO, String numero, String complemento) {
		StringBuffer sbEnd = new StringBuffer();
		if (!StringUtils.isEmpty(enderecoVO.asString("TIPO"))) {
			sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("TIPO"))).append(" ");
		}
		if (!StringUtils.isEmpty(enderecoVO.asString("NOMEEND"))) {
			sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("NOMEEND"))).append(", ");
		}

		if (!StringUtils.isEmpty(numero))
			sbEnd.append(numero);
		else {
			sbEnd.append("S/N");
		}
		if (!StringUtils.isEmpty(complemento))
			sbEnd.append(" - ").append(StringUtils.getEmptyAsNull(complemento));

		return sbEnd.toString();
	}

	/**
	 * Only 1 reads as normal; every other value, including 0, reads as contingency.
	 */
	private String getTipoEmissao(BigDecimal tipoEmissao) {
		if (tipoEmissao.intValue() == 1) {
			return "Normal";
		}
		return "Contingência";
	}

	/**
	 * Anything other than '1' or '2' yields an empty string.
	 */
	private String getAmbienteNFe(String tpAmbiente) {
		if ("2".equals(tpAmbiente))
			return "Homologação";
		if ("1".equals(tpAmbiente))
			return "Produção";
		return "";
	}

	/**
	 * Adds the footer block unless build found the remove-logo parameter set to 'S'.
	 */
	private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
		if (!(paramRemoverLogoMeldariaEmail)) {
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
			messageBuf.append("<a href=\"http://www.vendor-erp.example\"><img src= \"http://aplicacoes.vendor-erp.example/imagens/logo_vendor.jpg\"></a><br>");
			messageBuf.append("<i>Powered by Vendor ERP. -</i> <a href=\"http://www.vendor-erp.example\">www.vendor-erp.example</a><br>");
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
		}
	}

	/**
	 * Subject reads 'Envio da NF-e' or 'NFC-e', then the number through stringZero with nine
	 * places and the series, plus a correction-letter suffix when XMLENVCLICARTA has content.
	 */
	@Override
	protected String buildAssuntoEmailNota(DynamicVO notaVO, int codModDoc) {
		String assunto = null;
		StringBuffer assuntoBuf = new StringBuffer();
		if (codModDoc == 65) {
			assuntoBuf.append("Envio da NFC-e - N.Doc ");
		} else {
			assuntoBuf.append("Envio da NF-e - N.Doc ");
		}
		assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		assuntoBuf.append(" - Série ");
		assuntoBuf.append(notaVO.asString("SERIENOTA"));
		char[] conteudo = notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA");
		if (conteudo != null && conteudo.length > 0) {
			assuntoBuf.append(" + Carta de Correção (CC-e)");
		}
		assunto = assuntoBuf.toString();
		return assunto;
	}

    /**
     * For a cancellation made now the header is read from CabecalhoNota. For one cancelled earlier
     * it comes from NotaCancelada, and its company must be set up for NF-e, else a warning is
     * added and nothing is sent. Such an invoice uses model code 55 for the texts. One e-mail per
     * recipient is queued with the same attachments.
     */
    private void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean notaJaCancelada) throws Exception {
        DynamicVO notaVO = null;

        if (!notaJaCancelada) {
            notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
        } else {
            Collection<DynamicVO> notasCanceladasVO = dwfFacade
                    .findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { numeroNota }));

            if (notasCanceladasVO.isEmpty()) {
                relatorioServicos.getAvisos().put(numeroNota, String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
                return;
            }

            notaVO = notasCanceladasVO.iterator().next();

            if (!NFeUtils.ehNFeNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
                relatorioServicos.getAvisos().put(numeroNota, String.format("Empresa: %s, não configurado para NF-e", notaVO.asBigDecimal("CODEMP")));
                return;
            }
        }

        List<String> emailsDestinatarios = getDestinatarios(notaVO);

        if (emailsDestinatarios.isEmpty()) {
            return;
        }

        int codModDoc = notaJaCancelada ? 55 : notaVO.asInt("TipoOperacao.CODMODDOC");

        String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
        String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
        Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);

        for (String mailDest : emailsDestinatarios) {
            criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota,
                    notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
        }
    }

    private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc) {
        StringBuilder assuntoBuilder = new StringBuilder();

        if (codModDoc == 65) {
            assuntoBuilder.append("NFC-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
        } else {
            assuntoBuilder.append("NF-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
        }

        assuntoBuilder.append(" - Nota Fiscal nro: ").append(notaVO.asBigDecimal("NUMNOTA"));

        return assuntoBuilder.toString();
    }

    private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
        StringBuffer messageBuff = new StringBuffer();
        messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");

        if (codModDoc == 65) {
            messageBuff.append("<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
        } else {
            messageBuff.append("<p>Mensagem referente a Nota Fiscal Eletrônica Nacional de número/Série [");
        }

        messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA")).append("]");
        messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ").append(notaVO.asString("Parceiro.NOMEPARC"));
        messageBuff.append(" - CNPJ/CPF [").append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF"))).append("]</p><br/><br/>");

        if (codModDoc == 65) {
            Object url = ImpressaoNotaHelpper.getUrlConsultaNFCe(notaVO);

            if (url != null) {
                messageBuff.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
                messageBuff.append("acesse o site <a href=\"").append(url).append("\">").append(url).append("</a> informando a chave de acesso ");
                messageBuff.append(notaVO.asString("CHAVENFE")).append(".</p><br><br>");
            }
        } else {
            messageBuff.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
            messageBuff.append("acesse o site http://www.nfe.fazenda.gov.br/portal informando a chave de acesso NFe");
            messageBuff.append(notaVO.asString("CHAVENFE")).append(".</p><br><br>");
        }

        insereLogoMeldariaSePermitido(messageBuff);

        messageBuff.append("</body></html>");

        return messageBuff.toString();
    }

    /**
     * Attaches the procCancNFe XML, rebuilding and saving it from XMLCANC and XMLPROTCANC when
     * XMLENVCLICANC is still empty. It is zipped when the attachment type is 'Z'. The file is
     * named after the key plus '-nfe' and '.zip' or '.xml'; the entry inside a zip is that name
     * plus '.xml'.
     */
    private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception {
        Collection<BigDecimal> anexos = new ArrayList();

        DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
        String tipoAnexo = getTipoAnexo(notaVO);
        String nomeXmlNFe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-nfe")
                .append("Z".equals(tipoAnexo) ? ".zip" : ".xml").toString();

        DynamicVO arquivoNFeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", notaVO.asBigDecimal("NUNOTA"));

        char[] xmlEnvio = arquivoNFeVO.asClob("XMLENVCLICANC");

        if (xmlEnvio == null) {
            SAXBuilder xmlBuilder = new SAXBuilder();

            Element xmlCancelamento = xmlBuilder.build(new CharArrayReader(arquivoNFeVO.asClob("XMLCANC"))).getRootElement();
            Element xmlAutorizacao = xmlBuilder.build(new CharArrayReader(arquivoNFeVO.asClob("XMLPROTCANC"))).getRootElement();

            salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);

            // Read again after saving, so the attachment uses exactly the text that was stored.
            arquivoNFeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", notaVO.asBigDecimal("NUNOTA"));
            xmlEnvio = arquivoNFeVO.asClob("XMLENVCLICANC");
        }

        byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");

        if ("Z".equals(tipoAnexo)) {
            conteudoXmlNFe = ZipUtils.zip(new StringBuilder(String.valueOf(nomeXmlNFe)).append(".xml").toString(), conteudoXmlNFe);
        }

        anexoVO.setProperty("TIPO", "application/octet-stream");
        anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
        anexoVO.setProperty("ANEXO", conteudoXmlNFe);

        PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
        anexoVO = (DynamicVO) anexoEntity.getValueObject();
        anexos.add(anexoVO.asBigDecimal("NUANEXO"));

        return anexos;
    }

    /**
     * Always returns an empty string.
     */
    public static String getNamePDFBoleto(final java.math.BigDecimal nuNota) {
        return "";
    }

    /**
     * Attaches the distribution XML built by NFeUtils.buildXmlEnvCli, the correction-letter XML
     * when one exists, and, for partners with EMAILDANFE 'S', the first stored DANFE print
     * exported to PDF and named after the key. The XML files are zipped when the attachment type
     * is 'Z'.
     */
    @Override
    protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
        Collection<BigDecimal> anexos = new ArrayList();

        String tipoAnexo = getTipoAnexo(notaVO);
        String nomeXmlNFe = null;
        String nomeXmlCCe = null;

        if ("Z".equals(tipoAnexo)) {
            nomeXmlNFe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-nfe.zip").toString();
            nomeXmlCCe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-cce.zip").toString();
        } else {
            nomeXmlNFe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-nfe.xml").toString();
            nomeXmlCCe = new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append("-cce.xml").toString();
        }

        byte[] conteudoXmlNFe = NFeUtils.buildXmlEnvCli(buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))), notaVO);

        if ("Z".equals(tipoAnexo)) {
            conteudoXmlNFe = ZipUtils.zip(new StringBuilder(String.valueOf(nomeXmlNFe)).append(".xml").toString(), conteudoXmlNFe);
        }

        DynamicVO anexoVO = salvarAnexo(nomeXmlNFe, conteudoXmlNFe);
        anexos.add(anexoVO.asBigDecimal("NUANEXO"));

        char[] conteudo = notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA");

        if ((conteudo != null) && (conteudo.length > 0)) {
            byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA")).getBytes("UTF-8");

            if ("Z".equals(tipoAnexo)) {
                conteudoXmlCCe = ZipUtils.zip(new StringBuilder(String.valueOf(nomeXmlCCe)).append(".xml").toString(), conteudoXmlCCe);
            }

            anexoVO = salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
            anexos.add(anexoVO.asBigDecimal("NUANEXO"));
        }

        boolean enviarDanfe = "S".equals(notaVO.asString("Parceiro.EMAILDANFE"));

        if (enviarDanfe) {
            Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));

            if ((impressoesList != null) && (!impressoesList.isEmpty())) {
                DynamicVO impressaoVO = impressoesList.iterator().next();

                byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");

                if (bytes != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    java.io.ObjectInputStream ois = new ObjectInputStream(bais);

                    // The stored print is a serialized object; only a JasperPrint is exported, and
                    // any other content attaches nothing.
                    Object content = ois.readObject();

                    if (content instanceof JasperPrint) {
                        JasperPrint jasperPrint = (JasperPrint) content;

                        byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

                        DynamicVO anexoDanfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

                        anexoDanfeVO.setProperty("TIPO", "application/pdf");
                        anexoDanfeVO.setProperty("ANEXO", pdf);

                        // Nome do arquivo é a mesma chave de acesso
                        anexoDanfeVO.setProperty("NOMEARQUIVO",
                                new StringBuilder(String.valueOf(notaVO.asString("CHAVENFE"))).append(".pdf").toString());

                        PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoDanfeVO);

                        anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();

                        anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
                    }

                    ois.close();
                    bais.close();
                }
            }
        }

        return anexos;
    }

    @Override
    public void setCancelamentoContext(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) {
    	cancelamentoContext = cancelCtx;
    }

    /**
     * Maps cStatUltimaConsulta: -1 → 'R', 100 → 'A', 110, 301, 302 and 303 → 'D', and any other
     * value → null. Throws when no query has set it yet.
     */
    public String getStatusUltimaConsultaNFe() throws Exception {
        String statusNFe = null;

        if (cStatUltimaConsulta == null) {
            throw new IllegalStateException("Impossível obter o status da última consulta. A consulta ainda não foi realizada.");
        }

        if (cStatUltimaConsulta.intValue() == -1) {
            statusNFe = "R";
        } else if (cStatUltimaConsulta.intValue() == 100) {
            statusNFe = "A";
        } else if ((cStatUltimaConsulta.intValue() == 110) || (cStatUltimaConsulta.intValue() == 301) || (cStatUltimaConsulta.intValue() == 302)
                || (cStatUltimaConsulta.intValue() == 303)) {
            statusNFe = "D";
        }

        return statusNFe;
    }

    /**
     * Probes the status service for the invoice's company on the option of its emission type,
     * where 0 counts as 1 and types 4 and 9 use 1, then adds the result to the report. The company
     * is appended to empresas without clearing the list.
     */
    @Override
    public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
        empresas.add(empresa);

        int tpEmissaoNota = notaVO.asInt("TPEMISNFE") == 0 ? 1 : notaVO.asInt("TPEMISNFE");

        // Emissões do tipo 4 e 9 consultam o status do serviço normal
        if (((4 == tpEmissaoNota) || (9 == tpEmissaoNota))) {
            consultaStatusServico(empresa, 1, notaVO.asInt("TipoOperacao.CODMODDOC"));
        } else {
            consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
        }

        montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
    }

    /**
     * Queries the DPEC registration of a type 4 invoice, by registration number when it has one
     * and by key otherwise. Missing both values, another type, or failing validarNotaNFe only add
     * a warning. The request goes out with uf 'DPEC' and option 4. Schema errors containing 'cvc-'
     * are rethrown as a plain exception carrying the analysed text.
     */
    public void consultaDPEC(BigDecimal numeroNota) throws Exception {
        carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));

        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

        String chaveNFE = notaVO.asString("CHAVENFE");
        String numeroRegistroDpec = notaVO.asString("NUMREGDPEC");

        if (StringUtils.isEmpty(chaveNFE) && StringUtils.isEmpty(numeroRegistroDpec)) {
            relatorioServicos.addAviso(numeroNota, "Nota deve possuir a Chave da NFE ou o número do registro da DPEC.");
            return;
        }

        if (notaVO.asInt("TPEMISNFE") != 4) {
            relatorioServicos.addAviso(numeroNota, "Emissão NFe não está como DPEC.");
            return;
        }

        if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
            relatorioServicos.addAviso(numeroNota, "Serviço de 'consultaDPEC' não pode ser usado por essa nota.");
            return;
        }

        Empresa empresa = empresas.iterator().next();

        int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

        try {
            // Monta documento consDPEC
            Element consDpecEl = new Element("consDPEC");
            XMLUtils.setAttibuteValue(consDpecEl, "versao", NFeUtils.getVersaoTag("consDPEC", codModDoc, empresa.versaoNFe));

            // -- Tag: tpAmb
            XMLUtils.addContentElement(consDpecEl, "tpAmb", empresa.ambiente);

            // -- Tag: verAplic
            XMLUtils.addContentElement(consDpecEl, "verAplic", versionId);

            if (!StringUtils.isEmpty(numeroRegistroDpec)) {
                XMLUtils.addContentElement(consDpecEl, "nRegDPEC", numeroRegistroDpec);
            } else {
                XMLUtils.addContentElement(consDpecEl, "chNFe", chaveNFE);
            }

            // Setando namespace da nota
            XMLUtils.setNamespaceRecursively(consDpecEl, Constants.NAMESPACE);

            // Faz consulta da DPEC
            Map<String, String> params = buildParams(empresa);
            params.put("uf", "DPEC");
            params.put("opcaoEnvio", String.valueOf(4));

            addCustomParams(params, codModDoc, empresa.versaoNFe);

            respostaServico = SanNFe.validatorVersion().sceConsultaDPEC(new Document(consDpecEl), params);
            montaRetornoConsultaDpec(respostaServico, "consultaDPEC");
        } catch (InternetNotConnectedException ince) {
            throw new Exception("Não foi possível obter conexão com a internet");
        } catch (InvalidXMLException ixmle) {
            String erros = analisaErros(ixmle.getMessage());

            if (erros.indexOf("cvc-") > -1) {
                Exception ex = new Exception(erros);
                ex.initCause(ixmle.getCause());
                throw ex;
            }

            throw ixmle;
        }
    }

	/**
	 * Turns the reply into report rows only when it contains retDPEC; the registration detail rows
	 * are added only when the top-level cStat is 125. The 'Consultar' row shows the UF of the
	 * first company.
	 */
	private void montaRetornoConsultaDpec(NFeServiceReturn nfeServiceReturn, String servico) {

		String consultarServico = ((Empresa) this.empresas.iterator().next()).uf;

		/*
		 * montando o retorno do nfeConsultaDPECResult anterior ao pedido da
		 * consulta da situação na SEFAZ
		 */

		Element nfeReturnEl = nfeServiceReturn.getElement();

		Element tpAmbEl = nfeReturnEl.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicEl = nfeReturnEl.getChild("verAplic", Constants.NAMESPACE);
		Element cStatEl = nfeReturnEl.getChild("cStat", Constants.NAMESPACE);
		int cStat = Integer.valueOf(cStatEl.getText());
		Element xMotivoEl = nfeReturnEl.getChild("xMotivo", Constants.NAMESPACE);

		/* montando consulta DPECResult */

		if (nfeReturnEl.getChild("retDPEC", Constants.NAMESPACE) != null) {
			
			Element infDPECRegEl = nfeReturnEl.getChild("retDPEC", Constants.NAMESPACE).getChild("infDPECReg", Constants.NAMESPACE);
			Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
			String nRegDPEC = nRegDPECEl.getText();
			Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
			String strDhRegDPECEl = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
			Element cStatDpecEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);
			int cStatDpec = Integer.valueOf(cStatDpecEl.getText());
			Element xMotivoDpecEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);
			String xMotivoDpec = xMotivoDpecEl.getText();
			Element resNFeEl = infDPECRegEl.getChild("envDPEC", Constants.NAMESPACE)
					.getChild("infDPEC", Constants.NAMESPACE).getChild("resNFe", Constants.NAMESPACE);
			String chaveNFE = resNFeEl.getChildText("chNFe", Constants.NAMESPACE);

			Collection<ServicosNFeHelper.ResultadoServico> resultadoServico = new ArrayList<ServicosNFeHelper.ResultadoServico>();

			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Resultado", servico));

			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Consultar SEFAZ/SCAN/SVC/DPEC", consultarServico));

			if (tpAmbEl != null)
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Identifica\u00e7\u00e3o do ambiente", tpAmbEl.getText()));
			if (verAplicEl != null)
				resultadoServico.add(
						new ServicosNFeHelper.ResultadoServico("Vers\u00e3o do aplicativo que processou a consulta", verAplicEl.getText()));
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("C\u00f3digo do status da resposta", cStatEl.getText()));
			if (xMotivoEl != null)
				resultadoServico
						.add(new ServicosNFeHelper.ResultadoServico("Descri\u00e7\u00e3o do status da resposta", xMotivoEl.getText()));

			if (cStat == 125) {
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Chave de acesso", chaveNFE));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("N\u00famero do protocolo", nRegDPEC));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Data e hora de recebimento", strDhRegDPECEl));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("C\u00f3digo do status da resposta", String.valueOf(cStatDpec)));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descri\u00e7\u00e3o do status da resposta", xMotivoDpec));
			}

			// The counter is inherited and incremented before use, so each service result gets the
			// next key in the report's map.
			contadorServicos++;
			relatorioServicos.addRetornoServicos(contadorServicos, resultadoServico);
		}
	}

	/**
	 * Filters the selection, removing invalid invoices with warnings, and prints the rest in one
	 * transaction.
	 */
	public void imprimirDanfe(final Collection<BigDecimal> notas) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			selecaoImprimeDanfe(notas);

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
					for (BigDecimal numeroNota : notas) {
						impressaoNotaHelper.inicializaNota(numeroNota);
						impressaoNotaHelper.validacoesImpressaoNota();
						impressaoNotaHelper.imprimirNota();
					}
					
					if(impressaoNotaHelper.hasImpressoesPendentes()) {
						relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
					}
					
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes entries from the given collection, so it must support Iterator.remove. An invoice is
	 * kept only when it passes validarNotaNFe, has STATUSNOTA 'L', has an NF-e status unless it is
	 * type 2 or 9, is not denied, has a key, and has a protocol unless it is type 4, 2 or 9 or an
	 * NFC-e still in 'E' or 'I'.
	 */
	private void selecaoImprimeDanfe(Collection<BigDecimal> notas) throws Exception {

		if (notas.isEmpty()) {
			return;
		}

		Iterator<BigDecimal> ite = notas.iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = ite.next();
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				this.relatorioServicos.addAviso(nuNota,
						"Servi\u00e7o de 'Impress\u00e3o do DANFE' n\u00e3o pode ser usado por essa nota.");
				ite.remove();
				continue;
			}

			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				this.relatorioServicos.addAviso(nuNota,
						new StringBuilder("Nota ").append(nuNota)
								.append(" n\u00e3o confirmada. Ignorada na impress\u00e3o").toString());
				ite.remove();
				continue;
			}

			if (StringUtils.isEmpty(cabVO.asString("STATUSNFE")) && cabVO.asInt("TPEMISNFE") != 2 && cabVO.asInt("TPEMISNFE") != 9) { 
				this.relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
						.append(" sem status nfe. Ignorada na impress\u00e3o").toString());
				ite.remove();
				continue;
			}

			if ("D".equals(cabVO.asString("STATUSNFE"))) {
				this.relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
						.append(" DENEGADA n\u00e3o pode ser impressa. Ignorada na impress\u00e3o").toString());
				ite.remove();
				continue;
			}

			if (StringUtils.isEmpty(cabVO.asString("CHAVENFE"))) {
				this.relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
						.append(" n\u00e3o possui a Chave da NFE. Ignorada na impress\u00e3o").toString());
				ite.remove();
				continue;
			}
			if ((cabVO.asInt("TPEMISNFE") != 4) && (cabVO.asInt("TPEMISNFE") != 2) && (cabVO.asInt("TPEMISNFE") != 9)
					&& (cabVO.asInt("TipoOperacao.CODMODDOC") != 65
							|| (!"E".equals(cabVO.asString("STATUSNFE")) && !"I".equals(cabVO.asString("STATUSNFE"))))
					&& (StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null
							|| "".equals(cabVO.asString("NUMPROTOC")))) {
				this.relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
						.append(" n\u00e3o possui o n\u00famero do protocolo do processamento do lote da NFE. Ignorada na impress\u00e3o")
						.toString());
				ite.remove();
				continue;
			}

		}

	}

	/**
	 * For each valid invoice without status or in 'E' or 'I', except a DPEC without number,
	 * creates a copy under the pending-return operation type with status 'P' and copies its
	 * ArquivoNFe row and items, items without stock update. It then clears the NF-e fields on the
	 * original and reopens it with STATUSNOTA 'A'. Everything runs in one transaction.
	 */
	public void marcarComoPendenteDeRetorno(final Collection<BigDecimal> notas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			validaSelecaoParaPendenteDeRetorno(notas);

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : notas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
								numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if (numeroNota.intValue() == 0 || !ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
							continue;
						}

						String statusNFe = notaVO.asString("STATUSNFE");

						// Ignora notas com status de NFe diferente de vazio, 'E' ou 'I', e notas com DPEC registrada sem número
						if ((!StringUtils.isEmpty(statusNFe) && !"E".equals(statusNFe) && !"I".equals(statusNFe)) 
								|| (StringUtils.isNotEmpty(notaVO.getProperty("DHREGDPEC")) && StringUtils.isEmpty((Object) notaVO.getProperty("NUMREGDPEC")))) {
							continue;
						}

						// Also stores the chosen code in topPendenteDeRetorno, which the copy's
						// CODTIPOPER below reads.
						DynamicVO topPendenteRetornoVO = buscaTopPendenteDeRetornoValidando(notaVO);
						
						DynamicVO cabVOnew = (DynamicVO) notaVO.buildClone();

						// The number and primary key are cleared so createEntity inserts a new
						// header instead of updating the original.
						cabVOnew.setProperty("NUNOTA", null);
						cabVOnew.setPrimaryKey(null);
						cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(topPendenteDeRetorno));
						cabVOnew.setProperty("DHTIPOPER", topPendenteRetornoVO.asTimestamp("DHALTER"));
						cabVOnew.setProperty("STATUSNFE", "P");

						cabVOnew = (DynamicVO) dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();
						
						DynamicVO arqNfeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", notaVO.asBigDecimal("NUNOTA"));
						
						DynamicVO arqNfeVOnew = (DynamicVO) arqNfeVO.buildClone();
						arqNfeVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
						
						dwfFacade.createEntity("ArquivoNFe", (EntityVO) arqNfeVOnew).getValueObject();

						// Zerando os dados de NFe na nota original.
						notaVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
						notaVO.setProperty("DANFE", null);
						notaVO.setProperty("NUMALEATORIO", null);
						notaVO.setProperty("NULOTENFE", null);
						notaVO.setProperty("TPEMISNFE", null);
						notaVO.setProperty("CHAVENFE", null);
						notaVO.setProperty("NUMPROTOC", null);
						notaVO.setProperty("DHPROTOC", null);
						notaVO.setProperty("STATUSNFE", null);
						notaVO.setProperty("NUMREGDPEC", null);
						notaVO.setProperty("DHREGDPEC", null);

						notaVO.setProperty("STATUSNOTA", "A");
						notaEntity.setValueObject((EntityVO) notaVO);

						FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?",
								new Object[] { numeroNota });
						Collection<DynamicVO> itensDaNota = dwfFacade.findByDynamicFinderAsVO(finder);

						// Duplica os itens da nota base para a pendente de retorno
						for (DynamicVO itemVO : itensDaNota) {
							// Cria uma cópia do item
							DynamicVO itemVOnew = (DynamicVO) itemVO.buildClone();

							// Seta o número da nota da pendente de retorno no item
							itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
							// Seta o PK como NULO (Será um item novo)
							itemVOnew.setPrimaryKey(null);

							// Pendente de retorno não deve atualizar estoque
							itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));

							// Cria o item na pendente de retorno.
							dwfFacade.createEntity("ItemNota", (EntityVO) itemVOnew);
							// For transfers ('T'), the copy's item at the negated sequence, e.g.
							// -1 for item 1, is loaded and given the original's source location
							// and no stock update.
							if (notaVO.asString("TIPMOV").equals("T")) {
								BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
								// Item correspondente na pendente de retorno tem a sequência negativa
								BigDecimal sequencia = BigDecimalUtil.valueOf(itemVO.asInt("SEQUENCIA") * -1);

								PersistentLocalEntity itemVONewEntity = dwfFacade.findEntityByPrimaryKey("ItemNota",
										new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
								itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();

								// Copia o local de origem do item original
								itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
								// Pendente de retorno não deve atualizar estoque
								itemVOnew.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
								itemVONewEntity.setValueObject((EntityVO) itemVOnew);
							}
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes invoices without a batch. The others, unless in 'I' or a DPEC without number, must
	 * be 'E' with a batch receipt number. All must share the batch of the first such invoice, and
	 * those from other batches are removed without a warning.
	 */
	private void validaSelecaoParaPendenteDeRetorno(Collection<BigDecimal> listaNotas) throws Exception {
		if (listaNotas.isEmpty()) {
			return;
		}

		int nuLote = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator<BigDecimal> iterator = listaNotas.iterator();

		while (iterator.hasNext()) {
			BigDecimal nuNota = iterator.next();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			DynamicVO loteVO = cabVO.asDymamicVO("LoteNotaFiscalEletronica");

			if (loteVO == null) {
				relatorioServicos.addAviso(nuNota,
						new StringBuilder("Nota ").append(nuNota).append(" sem N\u00famero do Lote.").toString());
				iterator.remove();
				continue;
			}

			String statusNfe = cabVO.asString("STATUSNFE");
			String numeroRecebimento = loteVO.asString("NUMRECEB");
			
			// Notas com status 'I' ou com DPEC registrada sem número não passam por esta validação
			if (!"I".equals(statusNfe) && (!StringUtils.isNotEmpty(cabVO.getProperty("DHREGDPEC")) || !StringUtils.isEmpty((Object) cabVO.getProperty("NUMREGDPEC")))) {
				
				// The condition above skips invoices in 'I' and invoices with a DPEC time but no
				// number; everything else must be waiting with a receipt.
				if (!"E".equals(statusNfe) || (numeroRecebimento == null)) {
					relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
							.append(" n\u00e3o est\u00e1 aguardando autoriza\u00e7\u00e3o ou sem N\u00famero Recebimento do Lote").toString());
					iterator.remove();
					continue;
				}

				if (nuLote == -1) {
					nuLote = cabVO.asInt("NULOTENFE");
				}

				if (nuLote != cabVO.asInt("NULOTENFE")) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Uses the operation type's own pending-return type and falls back to the parameter; zero in
	 * both throws. Returns the operation type after validaTopDenegadaPendenteRetorno checks it.
	 */
	private DynamicVO buscaTopPendenteDeRetornoValidando(DynamicVO notaVO) throws Exception {
		topPendenteDeRetorno = notaVO.asInt("TipoOperacao.CODTIPOPERPENRET");
		if (topPendenteDeRetorno == 0) {
			topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
			if (topPendenteDeRetorno == 0) {
				throw new Exception(
						"Nota Aguardando Autoriz. Par\u00e2metro TOPNFEPENRET deve ter uma TOP informada."); //$NON-NLS-1$
			}
		}

		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
				BigDecimal.valueOf(topPendenteDeRetorno));
		Collection<DynamicVO> tipoOperacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (tipoOperacoes.isEmpty()) {
			throw new Exception(
					"Nota Aguardando Autoriz. Par\u00e2metro TOPNFEPENRET n\u00e3o \u00e9 uma TOP v\u00e1lida.");
		}

		DynamicVO tipoOperacaoVO = (DynamicVO) tipoOperacoes.iterator().next();

		return validaTopDenegadaPendenteRetorno(tipoOperacaoVO, 0);
	}

    /**
     * Sets (marcarNotas) or clears TPEMISNFE for eligible invoices. Invalid invoices, status D, A,
     * E or P, and SCAN series are skipped silently; NFC-e is skipped with a warning. Marking is
     * refused when the invoice already has that type or its key was built with another type;
     * clearing is refused when it is marked otherwise or its key was built with that type.
     */
    public void atualizarTipoEmissaoNotas(Collection<BigDecimal> notas, final int tipoEmissao, final boolean marcarNotas) throws Exception
    {
        JapeSession.SessionHandle hnd = null;

        final Map<Integer, String> mapTipoEmissaoNFe = new HashMap<>();
        mapTipoEmissaoNFe.put(4, "EPEC");
        mapTipoEmissaoNFe.put(2, "Danfe de Segurança");

        try
        {

            hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock()
            {
                @Override
                public void doWithTx() throws Exception
                {
                    for (BigDecimal numeroNota : notas)
                    {

                        PersistentLocalEntity cabNotaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue()) || (cabVO.asString("STATUSNFE") != null && "D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1) || ehSerieScan(cabVO.asString("SERIENOTA")))
                        {
                            continue;
                        }

                        // An invoice without a key imposes no constraint, so only its saved type
                        // is compared.
                        ChaveNFe chaveNfe = cabVO.asString("CHAVENFE") != null ? ChaveNFe.parseChave(cabVO.asString("CHAVENFE")) : null;
                        int tipoEmissaoNota = cabVO.asBigDecimalOrZero("TPEMISNFE").intValue();

                        if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabVO))
                        {
                            relatorioServicos.addAviso(numeroNota, new StringBuilder().append("Não é possivel ").append(marcarNotas ? "marcar" : "desmarcar").append(" a nota como ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(". Modelo de documento '65' inválido para essa operação.").toString());
                            continue;
                        }

                        if (marcarNotas)
                        {
                            if (((tipoEmissaoNota > 0) && (tipoEmissaoNota == tipoEmissao)) || ((chaveNfe != null) && (chaveNfe.getTipoEmissao() != tipoEmissao)))
                            {
                                relatorioServicos.addAviso(numeroNota, new StringBuilder().append("Não é possivel marcar a nota como ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(". A nota já esta marcada como ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(" ou a chaveNFe foi gerada com tipo de emissão diferente de ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(".").toString());
                                continue;
                            }
                        }
                        else
                        {
                            if (((tipoEmissaoNota > 0) && (tipoEmissaoNota != tipoEmissao)) || ((chaveNfe != null) && (chaveNfe.getTipoEmissao() == tipoEmissao)))
                            {
                                relatorioServicos.addAviso(numeroNota, new StringBuilder().append("Não é possivel retirar ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(" da nota. A nota não esta marcada como ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(" ou a chaveNFe foi gerada com tipo de emissão ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(".").toString());
                                continue;
                            }
                        }

                        cabVO.setProperty("TPEMISNFE", marcarNotas ? BigDecimalUtil.valueOf(tipoEmissao) : null);

                        cabNotaEntity.setValueObject((EntityVO) cabVO);
                    }

                }
            });

        }
        finally
        {
            JapeSession.close(hnd);
        }

    }

    /**
     * Forces type 4 on every non-NFC-e model and runs generation, validation, numbering, signing,
     * batching, sending and printing, without the status re-query and result steps of gerarLotes.
     */
    public void gerarDPEC(Collection<BigDecimal> numerosNotas) throws Exception
    {
        carregaEmpresasAgrupandoNotas(numerosNotas, null, 65);
        for (Empresa empresa : empresas)
        {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
            {
                modeloDocumento.tipoEmissao = 4;
            }
        }
        try
        {
            japeSession = JapeSession.open();
            japeSession.execWithTX(new JapeSession.TXBlock()
            {
                @Override
                public void doWithTx() throws Exception
                {
                    gerarXmlNotas(true);
                }
            });
            if (aplicarValidacaoBasica)
            {
                validarXmlsNotas();
                removeEmpresasSemNotasValidas();
            }
            numerarNotas();
            assinarXmlsNotas();
            gerarLotes();
            enviarLotes();
            japeSession.execWithTX(new JapeSession.TXBlock()
            {
                @Override
                public void doWithTx() throws Exception
                {
                    solicitaImpressoes();
                }
            });
        }
        finally
        {
            JapeSession.close(japeSession);
        }
    }

    /**
     * Delegates to the NF-e implementation.
     */
    @Override
    public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception
    {
        inutilizarNumeracaoNFe(inutilizacaoNFE);
    }

    /**
     * Voids a number range. It refuses when any number in the range is already recorded, builds
     * inutNFe, sends it, and on cStat 102 records every number from the returned nNFIni to nNFFin.
     * A failed insert for one number is only printed and the loop goes on.
     */
    public void inutilizarNumeracaoNFe(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception
    {
        DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { inutilizacaoNFE.getCodEmp() });
        Empresa empresa = new Empresa(empresaVO);
        empresas.add(empresa);

        FinderWrapper finder = new FinderWrapper("InutilizacaoNFE", "this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
        finder.setFinderArguments(new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });
        Collection<?> notas = dwfFacade.findByDynamicFinder(finder);

        if (!notas.isEmpty())
        {
            throw new Exception("No intervalo para inutilização já existem números de notas inutilizados!");
        }

        String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov());

        // The Id key is the IBGE UF code, the two-digit year, the CNPJ, the model, the series, and
        // the start and end numbers, each padded through stringZero to 2, 3, 9 and 9 places.
        StringBuilder chaveInutilizacao = new StringBuilder();
        chaveInutilizacao.append(StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2));
        chaveInutilizacao.append(ano2digitos);
        chaveInutilizacao.append(empresaVO.asString("CGC"));
        chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
        chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3));
        chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9));
        chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9));

        Element inutNFe = new Element("inutNFe");
        XMLUtils.setAttibuteValue(inutNFe, "versao", NFeUtils.getVersaoTag("inutNFe", Integer.parseInt(inutilizacaoNFE.getModelo()), empresa.versaoNFe));

        Element infInut = new Element("infInut");
        XMLUtils.setAttibuteValue(infInut, "Id", new StringBuilder().append("ID").append(chaveInutilizacao.toString()).toString());
        XMLUtils.addContentElement(infInut, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFE"));
        XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
        XMLUtils.addContentElement(infInut, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
        XMLUtils.addContentElement(infInut, "ano", ano2digitos);
        XMLUtils.addContentElement(infInut, "CNPJ", empresaVO.asString("CGC"));
        XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
        XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFE.getSerieNota());
        XMLUtils.addContentElement(infInut, "nNFIni", String.valueOf(inutilizacaoNFE.getNuIni()));
        XMLUtils.addContentElement(infInut, "nNFFin", String.valueOf(inutilizacaoNFE.getNuFin()));
        XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFE.getJustificativa()));
        inutNFe.addContent(infInut);
        XMLUtils.setNamespaceRecursively(inutNFe, Constants.NAMESPACE);

        Map<String, String> params = buildParams(empresa);
        addCustomParams(params, Integer.parseInt(inutilizacaoNFE.getModelo()), empresa.versaoNFe);
        int tipoEmissao = Integer.parseInt(getOpcaoEnvio(inutilizacaoNFE.getSerieNota()));
        params.put("opcaoEnvio", String.valueOf(tipoEmissao));
        // Removed from the base map, so this request carries no xmlAssinado entry at all.
        params.remove("xmlAssinado");

        try
        {
            respostaServico = SanNFe.validatorVersion().nfeInutilizacaoNF(new Document(inutNFe), params);

            Element infInutEl = respostaServico.getElement().getChild("infInut", Constants.NAMESPACE);

            if (infInutEl != null)
            {
                Element cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE);
                int cStat = Integer.valueOf(cStatEl.getText()).intValue();

                Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", Constants.NAMESPACE);
                String strDhRecbtoNota = "";
                Timestamp dhRecbtoNota = null;

                if (dhRecbtoNotaEl != null)
                {
                    strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());

                    // Falls back to the EPEC date formatter when the standard one returns an empty
                    // text.
                    if (StringUtils.isEmpty(strDhRecbtoNota))
                    {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRecbtoNotaEl.getText());
                    }
                    dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                }

                Element nNFInitEl = infInutEl.getChild("nNFIni", Constants.NAMESPACE);
                int nNFIni = 0;

                if (nNFInitEl != null)
                {
                    nNFIni = Integer.valueOf(nNFInitEl.getText()).intValue();
                }

                Element nNFFinEl = infInutEl.getChild("nNFFin", Constants.NAMESPACE);
                int nNFFin = 0;

                if (nNFFinEl != null)
                {
                    nNFFin = Integer.valueOf(nNFFinEl.getText()).intValue();
                }

                Element nProtEl = infInutEl.getChild("nProt", Constants.NAMESPACE);
                String nProt = "";

                if (nProtEl != null)
                {
                    nProt = nProtEl.getText();
                }

                Element serieEl = infInutEl.getChild("serie", Constants.NAMESPACE);
                String serie = "";

                if (serieEl != null)
                {
                    serie = serieEl.getText();
                }

                Element modEl = infInutEl.getChild("mod", Constants.NAMESPACE);
                int mod = 0;

                if (modEl != null)
                {
                    mod = Integer.valueOf(modEl.getText()).intValue();
                }

                if (cStat == 102)
                {
                    // Uses the range the service returned rather than the requested one, so the
                    // recorded numbers match the protocol.
                    for (int notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++)
                    {
                        try
                        {
                            DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
                            inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
                            inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
                            inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
                            inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
                            inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
                            inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
                            inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
                            inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
                            dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
                        }
                        catch (Exception igException)
                        {
                            igException.printStackTrace();
                        }

                    }

                }

                montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoNFE", relatorioServicos, tipoEmissao);
            }
        }
        catch (InternetNotConnectedException ince)
        {
            throw new Exception("Não foi possível obter conexão com a internet");
        }
        catch (InvalidXMLException ixmle)
        {
            String erros = analisaErros(ixmle.getMessage());
            if (erros.indexOf("cvc-") > -1)
            {

                Exception ex = new Exception(erros);

                ex.initCause(ixmle.getCause());

                throw ex;
            }
            else
            {
                throw ixmle;
            }

        }
        catch (SanNFeException snfeex)
        {
            throw snfeex;

        }
        catch (Exception e)
        {
            throw e;
        }

    }

    /**
     * Returns the text of the latest correction letter, or null when there is none, and throws for
     * invoices not approved. Errors go through MGEModelException.throwMe.
     */
    public String getTextoCartaCorrecao(BigDecimal nuNota) throws Exception
    {

        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            if (!"A".equals(cabVo.asString("STATUSNFE")))
            {
                throw new MGEModelException("O envio de carta de correção só é permitido para notas aprovadas !");
            }

            Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoNotaFiscalEletronica", "this.NUNOTA = ? AND this.CODEVENTO = ? AND this.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE E WHERE E.NUNOTA = ? AND E.CODEVENTO = ?)", new Object[] { nuNota, EventosNFe.CARTA_CORREACAO, nuNota, EventosNFe.CARTA_CORREACAO }));

            String texto = null;
            if (!eventoNfeCol.isEmpty())
            {
                DynamicVO eventoVo = eventoNfeCol.iterator().next();

                char[] c = eventoVo.asClob("TEXTOCORRECAO");

                if (c != null && c.length > 0)
                {
                    texto = new String(c);
                }

            }

            return texto;

        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            JapeSession.close(hnd);

        }
        return "";
    }

    /**
     * True when the invoice has at least one correction letter marked PROCESSADO 'S'.
     */
    public boolean possuiEventoProcessado(BigDecimal nuNota) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        boolean ret = false;
        try
        {
            hnd = JapeSession.open();

            Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoNotaFiscalEletronica", "this.NUNOTA = ? AND this.CODEVENTO = ? AND this.PROCESSADO = 'S'", new Object[] { nuNota, EventosNFe.CARTA_CORREACAO }));

            ret = !eventoNfeCol.isEmpty();

        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            JapeSession.close(hnd);

        }
        return ret;
    }

    /**
     * Checks the licence, then sends the letter through a new event object, which opens and closes
     * its own session.
     */
    public void enviarCartaCorrecao(BigDecimal nuNota, String texto) throws Exception
    {
        validarLicencaDeUso();

        EventoCartaCorrecaoNFe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoNFe();
        eventoCartaCorrecaoNFe.enviar(nuNota, texto);
    }

    /**
     * Client entry point: confirms the invoices, emits the confirmed ones with the user's
     * contingency choices from the request, and builds the response from the report, which is
     * empty when none was confirmed.
     */
    public static void gerarLoteNFeVersao2(Collection<BigDecimal> numerosNotas) throws Exception
    {
        ServiceContext ctx = ServiceContext.getCurrent();
        Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
        BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);

        RelatorioServicosNfe relatorioServico = null;
        if (!numeroNotasConfirmadas.isEmpty())
        {
            ServicosNFeHelper2 nfeHelper = build();
            nfeHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
            nfeHelper.gerarLotes(numeroNotasConfirmadas);
            relatorioServico = nfeHelper.getRelatorioServicos();
        }
        else
        {
            relatorioServico = new RelatorioServicosNfe();
        }
        ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);
    }

    /**
     * Same flow without the client: no contingency choices, no printing, and an exception when no
     * invoice was confirmed.
     */
    public static void gerarLoteNFeVersao2SemInteracao(Collection<BigDecimal> numerosNotas) throws Exception
    {
        Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
        confirmarNotas(numerosNotas, numeroNotasConfirmadas);
        if (!numeroNotasConfirmadas.isEmpty())
        {
            ServicosNFeHelper2 nfeHelper = build();
            nfeHelper.gerarLotes(numeroNotasConfirmadas, false);
        }
        else
        {
            throw new Exception(I18nServerSideBundle.getString("loteNaoEnviado", ServicosNFeHelper2.class));
        }
    }

    private static Collection<BigDecimal> buildListaNotas(ServiceContext ctx) throws Exception
    {
        Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
        return XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "nunota");
    }

    /**
     * Copies the key's random number, key, emission type and the environment to the header and
     * stamps HRMOV only when DTMOV is today. The caller saves the entity.
     */
    private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico nfe, String ambiente)
    {
        notaVO.setProperty("NUMALEATORIO", BigDecimalUtil.valueOf(nfe.chave.getNumeroAleatorio()));
        notaVO.setProperty("CHAVENFE", nfe.chave.getChave());
        notaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(nfe.chave.getTipoEmissao()));
        notaVO.setProperty("TPAMBNFE", ambiente);

        Timestamp now = TimeUtils.getNow();
        Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");

        // Only records the time when the movement date is today
        if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0)
        {
            notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
        }
    }

    /**
     * Template for SEFAZ events on one invoice. enviar probes the service, builds and signs
     * envEvento, creates the batch and event sequence, re-signs with the real Id, saves the sent
     * XML, sends, checks the reply, saves the authorization XML and marks the event processed.
     * Subclasses supply the event code, detail element, SanNFe calls, storage columns and status
     * handling. Database writes go through hnd, which enviar opens and closes.
     */
    private abstract class EventoNFe
    {
        /**
         * Set by processaRetorno, or by the cancellation status handling, and read by
         * salvaXmlAutorizacao and by cancelarNFePorEvento.
         */
        protected Element retEventoElem;
        /**
         * The signed evento element, set in enviar before salvaXmlEnvio reads it.
         */
        protected Element envEventoElem;
        /**
         * Used only by EventoEpecNFe, which sends one evento per invoice in a single envelope.
         */
        protected Collection<Element> xmlEpec;
        protected Map<String, BigDecimal> notaPorChave;
        private RelatorioServicosNfe relatorioServicosNfe;
        protected BigDecimal nuNota;
        protected Empresa empresa;
        protected ModeloDocumento modeloDocumento;
        protected String chaveNfe;
        protected String opcaoEnvio;
        protected JapeSession.SessionHandle hnd;

		protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. "
				+ "Status de retorno: %d, motivo: %s.";

		protected abstract Element getDetElemento(String texto, String protocoloNfe) throws Exception;

		protected abstract String getMsgErroEnvioSEFAZ();

		protected abstract BigDecimal getCodigoEvento();

		protected abstract void salvaXmlEnvio() throws Exception;

		protected abstract void salvaXmlAutorizacao() throws Exception;

		protected abstract DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception;

		protected abstract String getDescricaoEvento();

		protected abstract NFeServiceReturn assinarXmlEvento(final Document xml, Map<String, String> params) throws Exception;

		protected abstract NFeServiceReturn nfeRecepcaoEvento(Document xmlSig, Map<String, String> params) throws Exception;

		protected abstract NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> params) throws Exception;

		protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

		protected abstract void determinaOpcaoServicoEnvio(int statusSefazSvc, String serieNota) throws Exception;

		protected abstract void verificaStatusRetorno(int codStatus, String xMotivo, Element retEnvEventoElem) throws Exception;

		/**
		 * The event origin defaults to the company's IBGE UF code; EventoEpecNFe overrides it with
		 * 91.
		 */
		protected BigDecimal getCodOrigem() {
			return this.empresa.ufIbge;
		}

		EventoNFe() {
		};

		EventoNFe(RelatorioServicosNfe relatorioServicosNfe) {
			this.relatorioServicosNfe = relatorioServicosNfe;
		}

		public RelatorioServicosNfe getRelatorioServicosNfe() {
			return relatorioServicosNfe;
		}

		/**
		 * Builds envEvento with lote '1' as placeholder and a fixed sequence; enviar later
		 * replaces idLote, the Id and nSeqEvento with the real values. The Id is 'ID', the event
		 * code, the key and the sequence padded by stringZero to two places. dhEvento uses the UF
		 * clock and zone from NfeTimeZone.
		 */
		public Element gerarXmlEnvioEvento(final String texto, String protocoloNfe) throws Exception {
			// Para cada texto passado é gerado um novo envEvento,
			// ocasionando um novo valor nSeqEvento
			BigDecimal seqEvento = BigDecimal.ONE;
			seqEvento = new BigDecimal(4);

			// elem envevento
			Element envEventoElem = new Element("envEvento");
			envEventoElem.setAttribute("versao", "1.00");

			// idLote - substituído posteriormente pelo lote definitivo, mas obrigatório
			Element idLoteElem = new Element("idLote");
			idLoteElem.setText("1");
			envEventoElem.addContent(idLoteElem);

			// elem evento, sem atributo id
			Element eventoElem = new Element("evento");
			eventoElem.setAttribute("versao", "1.00");
			envEventoElem.addContent(eventoElem);

			// elem infevento
			Element infEventoElem = new Element("infEvento");
			eventoElem.addContent(infEventoElem);

			// atributo id
			StringBuilder idBuf = new StringBuilder();
			idBuf.append("ID").append(this.getCodigoEvento()).append(this.chaveNfe).append(StringUtils.stringZero(seqEvento, 2));
			infEventoElem.setAttribute("Id", idBuf.toString());

			// cOrgao
			XMLUtils.addContentElement(infEventoElem, "cOrgao", getCodOrigem());

			// tipo ambiente
			XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);

			// Cgc
			XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);

			// Chave NFe
			XMLUtils.addContentElement(infEventoElem, "chNFe", chaveNfe);

			// data e hora do evento no fuso da UF
			Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);

			XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

			// tipo evento
			XMLUtils.addContentElement(infEventoElem, "tpEvento", this.getCodigoEvento());

			// seq. do evento
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", seqEvento);

			// versao evento
			XMLUtils.addContentElement(infEventoElem, "verEvento", "1.00");

			Element detEventoElem = getDetElemento(texto, protocoloNfe);
			infEventoElem.addContent(detEventoElem);
			XMLUtils.setNamespaceRecursively(envEventoElem, Constants.NAMESPACE);
			return envEventoElem;
		}

		/**
		 * Detaches both stored elements into one procEventoNFe, so after this call they belong to
		 * the new document.
		 */
		private String buildXmlEnvioRetorno() throws Exception {
			// <procEventoNFe versao="1.00" xmlns="http://www.portalfiscal.inf.br/nfe">
			Element procEventoNFeElem = new Element("procEventoNFe");
			procEventoNFeElem.setAttribute("versao", "1.00");
			procEventoNFeElem.addContent(envEventoElem.detach());
			procEventoNFeElem.addContent(retEventoElem.detach());

			XMLUtils.setNamespaceRecursively(procEventoNFeElem, Constants.NAMESPACE);
			Document docEnvCli = new Document(procEventoNFeElem);
			String envioRetorno = XMLUtils.documentToString(docEnvCli, "UTF-8");

			return envioRetorno;
		}

		/**
		 * Records the event follow-up and then the invoice follow-up, each in its own transaction
		 * on hnd.
		 */
		protected void criarNovoAcompanhamento(String ocorrencia) throws Exception {
			DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
				}
			});
			salvarAcompanhamentoNota(nuNota, ocorrencia);
		}

		/**
		 * Appends to the invoice follow-up keyed by invoice, sequence 0, today and the current
		 * HHmmss. When a row with that key exists, the new text goes after the old one with a
		 * separator line; otherwise a row is created.
		 */
		protected void salvarAcompanhamentoNota(final BigDecimal nuNota, String ocorrencia) throws Exception {
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					PersistentLocalEntity actEntity = null;
					DynamicVO actVO = null;
					Timestamp hoje = new Timestamp(TimeUtils.getToday());
					BigDecimal hora = BigDecimalUtil.valueOf(hhmmss.format(new Date()));
					// Busca uma acompanhamento existente para a nota atual
					try {
						actEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoNota", new Object[] { nuNota, BigDecimal.ZERO, hoje, hora });
						actVO = (DynamicVO) actEntity.getValueObject();
					} catch (FinderException e) {
						// nao encontrado, cria um novo
						actVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
						actVO.setProperty("NUNOTA", nuNota);
						actVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
						actVO.setProperty("DHOCOR", hoje);
						actVO.setProperty("HRACT", hora);
					}
					// Monta nova ocorrencia
					StringBuffer msg = new StringBuffer();
					msg.append(ocorrencia);
					// Se existe uma ocorrência anterior insere acima do texto
					if (actVO.asString("OCORRENCIAS") != null) {
						msg.insert(0, actVO.asString("OCORRENCIAS") + "\n---------------\n");
					}
					actVO.setProperty("OCORRENCIAS", msg.toString());
					if (actEntity == null) {
						// Criar um novo acompanhamento
						dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) actVO);
					} else {
						// Salvar alterações no acompanhamento
						actEntity.setValueObject((EntityVO) actVO);
					}
				}
			});
		}

		/**
		 * Requires lote status 128 and event status 135. For 577 to 579 it refreshes the UF time
		 * zone from the reply, then delegates every non-135 status to verificaStatusRetorno, which
		 * decides whether to throw.
		 */
		private void processaRetorno(Element retEnvEventoElem) throws Exception {

			// cStat
			Element cStatElem = SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
			if (cStatElem == null) {
				// RetEnvEvento deveria possuir cStat
				throw new Exception("Xml retornado para evento de " + getDescricaoEvento() + " não é válido. "
						+ "Não possui o retorno do status (<cStat>).");
			}
			int statusRet = Integer.parseInt(cStatElem.getText());
			// 128: Lote de Evento Processado
			if (statusRet != 128) {
				Element xMotivoElem = SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");
				throw new Exception(String.format("Lote de evento para " + getDescricaoEvento() + " não processado. "
						+ "Status de retorno: %d, motivo: %s", statusRet, xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText()));
			}

			// RETORNO PROCESSAMENTO DO LOTE
			// ELEM RETEVENTO
			Element retornoEventoElem = SimpleXPath.selectSingleNode(retEnvEventoElem, ".//retEvento");
			if (retornoEventoElem == null) {
				throw new Exception("Xml retornado para evento de " + getDescricaoEvento() + " não é válido. "
						+ "Não possui o elemento (<retEvento>).");
			}
			// atribui ao atributo da classe
			retEventoElem = retornoEventoElem;
			// ELEM INFEVENTO
			Element infRetornoElem = SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento");
			// CSTAT DO EVENTO
			Element cStatProcEventElem = SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
			if (cStatProcEventElem == null) {
				throw new Exception("Não foi retornado código de status do processamento do " + "evento de " + getDescricaoEvento() + ".");
			}
			int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());
			// 135: Evento registrado e vinculado a NFe!
			if (codStatusProcEvento != 135) {
				// Erro, pois o status retornado da sefaz não foi 135. Mostra
				// mensagem de retorno.
				Element xMotivoElem = SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
				// xMotivo
				String xMotivo = null;
				xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

				switch (codStatusProcEvento) {

				case 577:
				case 578:
				case 579:
					// Atualiza TimeZone
					atualizarTimeZoneByUf(infRetornoElem);
					break;
				}

				verificaStatusRetorno(codStatusProcEvento, xMotivo, retEnvEventoElem);
			}
		}

		/**
		 * Reads the UF from cOrgao and updates its time zone from dhRegEvento; nothing changes
		 * when either element is missing.
		 */
		protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {

			Element dhRegEventoElement = SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			Element cOrgaoElement = SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");

			if (dhRegEventoElement != null && cOrgaoElement != null) {

				int codigoUf = new BigDecimal(cOrgaoElement.getText().trim()).intValue();
				String siglaUF = br.com.meldaria.nfe.util.Estado.getSiglaEstado(codigoUf);

				NfeTimeZone.getInstance().updateUfTimeZone(siglaUF, dhRegEventoElement.getText());
			}

		}

		/**
		 * Saves the signed evento under the given ArquivoNFe column in its own transaction.
		 */
		protected void salvaXmlEnvio(String propertyName) throws Exception {
			if (envEventoElem == null) {
				throw new IllegalArgumentException("Erro interno ao gravar xml de envio do " + "evento: É necessário informar um valor válido para o elemento <evento>.");
			}

			// Salva XML em ArquivoNFe
			PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
			arquivoNFeVo.setProperty(propertyName, XMLUtils.elementToString(envEventoElem).toCharArray());
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});
		}

		/**
		 * Creates the event row for this invoice with the batch and text, in its own transaction,
		 * and returns the same value object; enviar then reads SEQEVENTO from it.
		 */
		protected DynamicVO buildNewSequenciaEventoVO(BigDecimal idLote, String texto) throws Exception {
			// dto para a seq evento
			DynamicVO newEventoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");
			// seta codigo do lote
			newEventoNFeVO.setProperty("NULOTE", idLote);
			// seta codigo da nota
			newEventoNFeVO.setProperty("NUNOTA", nuNota);
			// seta codigo do evento
			newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
			// carrega o texto de correcao no servico
			newEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());

			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventoNotaFiscalEletronica", (EntityVO) newEventoNFeVO);
				}
			});
			return newEventoNFeVO;
		}

		/**
		 * Saves retEvento under one column and the procEventoNFe under another.
		 * buildXmlEnvioRetorno detaches both elements, so they must not be needed afterwards.
		 */
		protected void salvaXmlAutorizacao(String propertyNamePROTCANC, String propertyNameENVCLI) throws Exception {
			if (envEventoElem == null || retEventoElem == null) {
				throw new IllegalArgumentException("Erro interno ao gravar xml de autorização do "
						+ "evento: É necessário informar um valor válido para os elementos " + "<retEvento> e <evento>.");
			}

			// Salva XML em ArquivoNFe
			PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

			// transforma envEvento + retEvento para o xml que
			// posteriormente será mostrado
			String xmlEnvioRetorno = buildXmlEnvioRetorno();
			arquivoNFeVo.setProperty(propertyNamePROTCANC, XMLUtils.elementToString(retEventoElem).toCharArray());
			arquivoNFeVo.setProperty(propertyNameENVCLI, xmlEnvioRetorno.toCharArray());

			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});
		}

		/*
		 * enviar: Ordem: 1 - Captura informações e monta Array de params. 2 - Monta texto evento 3 -
		 * Assinar Evento 4 - Envio do Evento
		 */
		public void enviar(final BigDecimal nuNota, String texto) throws Exception {
			// hnd para execWithTx
			try {
				// Each step of the send commits on its own through hnd. A failure is recorded as a
				// follow-up, wrapped in EventNfeException and passed through
				// MGEModelException.throwMe, and hnd is closed in every case.
				hnd = JapeSession.open();

				// Aplica a regra de trocar os caracteres especiais por espaço
				texto = ComercialNFEUtils.trocaCaracterPorEspaco(texto);

				// Recebe DTO de cabecalho
				DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				// Recebe o dto de empresa para setar no objeto empresa
				DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
				empresa = new Empresa(empresaVo);
				this.nuNota = nuNota;
				chaveNfe = cabVo.asString("CHAVENFE");
				String protocoloNfe = cabVo.asString("NUMPROTOC");
				int statusSefazSvc = 0;
				int codModDoc = cabVo.asInt("TipoOperacao.CODMODDOC");

				// For invoices issued under SVC, correction letters and cancellations older than
				// seven days go to SEFAZ with the invoice series; newer cancellations go to the
				// UF's SVC with no series. Other invoices always probe SEFAZ.
				if (cabVo.asInt("TPEMISNFE") == SvcPorUf.buscaSvcPorUf(empresa.uf)) {

					// Verifica tipo do evento.
					boolean ehCancelamento = EventosNFe.CANCELAMENTO.equals(getCodigoEvento());
					boolean ehCartaCorrecao = EventosNFe.CARTA_CORREACAO.equals(getCodigoEvento());
					Timestamp dtInicio = null;
					if (cabVo.asTimestamp("DHPROTOC") == null) {
						dtInicio = cabVo.asTimestamp("DTNEG");
					} else {
						dtInicio = cabVo.asTimestamp("DHPROTOC");
					}
					int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), dtInicio);

					// Verifica dias de negociacao da nota.
					if ((ehCancelamento && qtdDiasNeg > 7) || ehCartaCorrecao) {
						statusSefazSvc = getStatusSEFAZ(empresa, codModDoc);
						// Determina a opcao de servico (SEFAZ/SVC) para envio.
						determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"));

					} else {
						statusSefazSvc = getStatusSVC(empresa, codModDoc);
						// Determina a opcao de servico (SEFAZ/SVC) para envio.
						determinaOpcaoServicoEnvio(statusSefazSvc, null);
					}

				} // End IF.

				else {
					statusSefazSvc = getStatusSEFAZ(empresa, codModDoc);
					// Determina a opcao de servico (SEFAZ/SVC) para envio.
					determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"));

				}

				// Monta o envio do evento.
				Element eventoElem = gerarXmlEnvioEvento(texto, protocoloNfe);
				Map<String, String> param = ServicosNFeHelper2.this.buildParams(empresa);
				param.put("opcaoEnvio", opcaoEnvio);
				ServicosNFeHelper2.this.addCustomParams(param, codModDoc, empresa.versaoNFe);

				// monta string xml para processamento.
				Document xml = new Document((Element) eventoElem.detach());
				String strXml = XMLUtils.documentToString(xml, "UTF-8");

				// coloca namespace: pois faltou na pos. acima
				// Não me pergunte como, mas o namespace é mostrado em
				// qualquer
				// método de serialização, apenas com exceções aos método
				// detach().
				// Portanto, após o usado em linha acima, transforma em string
				// e remonta o xml novamente
				xml = XMLUtils.buildDocumentFromString(strXml);

				// assina o xml do evento
				NFeServiceReturn nfeRet = assinarXmlEvento(xml, param);

				// ========= Criação sequência =========//
				Element loteElem = SimpleXPath.selectSingleNode(eventoElem, ".//idLote");

				// Cria o DTO de lote.
				final BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
				// The batch row is persisted before the event row that refers to it.
				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						persistirLote(idLote);
					}
				});

				// cria o DTO de id seq.
				DynamicVO eventoNFeVO = getEventoNFeVO(idLote, texto);
				// The real sequence comes from the event row; it replaces the placeholder in the
				// Id and nSeqEvento before the final signature.
				BigDecimal seqEvento = eventoNFeVO.asBigDecimal("SEQEVENTO");

				// FIM DE CRIAÇÃO DA SEQUÊNCIA
				// ============================================//
				// ========= Seta o novo idLote e idInf ========//
				loteElem.setText(idLote.toString());

				StringBuilder idBuf = new StringBuilder();
				idBuf.append("ID").append(this.getCodigoEvento()).append(this.chaveNfe).append(StringUtils.stringZero(seqEvento, 2));

				Element infEventoElem = SimpleXPath.selectSingleNode(eventoElem, ".//evento/infEvento");
				infEventoElem.setAttribute("Id", idBuf.toString());
				Element nSeqEventoElem = SimpleXPath.selectSingleNode(infEventoElem, ".//nSeqEvento");
				nSeqEventoElem.setText(seqEvento.toString());

				// ===========================================//
				// FIM DE SETAGEM NOVA SEQ. E LOTE//
				// ============================================//
				xml = new Document((Element) eventoElem.detach());
				strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				// Signed a second time because the Id and sequence changed after the first
				// signature, and only this signed document is sent.
				nfeRet = assinarXmlEvento(xml, param);
				Document xmlSig = nfeRet.getXmlSigned();
				// atribui a variavel membro o evento assinado;
				envEventoElem = SimpleXPath.selectSingleNode(xmlSig.getRootElement(), ".//evento");
				// salva xml de envio do evento
				this.salvaXmlEnvio();

				// Recepcao do evento retorna getElement(RetEvento)
				try {
					// A failed send is recorded as a follow-up and wrapped in EventNfeException.
					nfeRet = nfeRecepcaoEvento(xmlSig, param);
				} catch (Exception e) {
					// Se não conseguiu envio do evento para a sefaz por
					// algum problema (falha na construção ou envio ou
					// retorno), apenas insere o acompanhamento.
					// Insere o acompanhamento:
					// Pega a mensagem de erro:
					String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
					this.adicionaAcompanhamento(ocorrencia);
					// tendo em vista que este método só é chamado por
					// serviço de eventos e este trata os tipos de
					// retornos corretamente, é utilizado nfeexception
					// para
					// capturar exceções de envio de evento, e com isso
					// apenas fazer mensagem de log e não exibi-las na
					// tela.
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}
				// Processa o retorno; lança exceção se o lote ou o evento não foi processado.
				try {
					// Any reply other than lote 128 with event 135 raises here unless
					// verificaStatusRetorno accepts it; the XML is then saved and the event marked
					// processed.
					processaRetorno(nfeRet.getElement());
				} catch (Exception e) {
					// Adiciona acompanhamento da ocorrência e propaga o erro.
					adicionaAcompanhamento(e.getMessage());
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;

				}
				// salva evento processado + evento original
				// em um único xml.
				salvaXmlAutorizacao();

				// Marca o evento como processado.
				PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica", new Object[] {nuNota, getCodigoEvento(), seqEvento});
				DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
				vo.setProperty("PROCESSADO", "S");
				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						persistentEventVo.setValueObject((EntityVO) vo);
					}
				});
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				// termina transação da persistencia
				JapeSession.close(hnd);
			}
		}
    }

	/**
	 * Correction letter: always creates a new sequence row, goes only to SEFAZ (a 107 status
	 * answer is required, option '1'), and is stored in XMLENVCARTA, XMLPROTAUTCARTA and
	 * XMLENVCLICARTA. Any status other than 135 throws.
	 */
	private class EventoCartaCorrecaoNFe extends EventoNFe {

		  private final String CONDICAO_USO_CARTA_CORRECAO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";
		
		private final String DESCRICAO_EVENTO = "Cartao de Correção";

		EventoCartaCorrecaoNFe() {
			super();
		}

		EventoCartaCorrecaoNFe(RelatorioServicosNfe relatorioServicosNfe) {
			super(relatorioServicosNfe);
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {

			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versao", "1.00");

			XMLUtils.addContentElement(detEventoElem,"descEvento","Carta de Correcao");
			XMLUtils.addContentElement(detEventoElem,"xCorrecao",texto);
			XMLUtils.addContentElement(detEventoElem,"xCondUso",CONDICAO_USO_CARTA_CORRECAO);

			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosNFe.CARTA_CORREACAO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLENVCARTA");
		}

		@Override
		protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
			DynamicVO newEventoNFeVO = buildNewSequenciaEventoVO(idLote, texto);
			return newEventoNFeVO;
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLPROTAUTCARTA","XMLENVCLICARTA");
		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().assinarXmlEventoCCe(xml, param);
		}

		@Override
		protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().nfeRecepcaoEventoCCe(xml, param);
		}

		@Override
		protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
			return null;
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			criarNovoAcompanhamento(ocorrencia);
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			if (statusSefaz != 107) {
				throw new Exception(getMsgErroEnvioSEFAZ());
			}
			opcaoEnvio = "1";
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {
			throw new Exception(String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo));
		}
	}

	/**
	 * Cancellation: reuses sequence 1 when that row exists, resetting PROCESSADO to 'N', so
	 * repeated attempts overwrite one row. The option comes from the series (SCAN '3' or normal
	 * '1'), or is the UF's SVC code when no series is passed.
	 */
	private class EventoCancelamentoNFe extends EventoNFe {

		private final String DESCRICAO_EVENTO = "Cancelamento de Nota";

		EventoCancelamentoNFe() {
			super();
		}

		EventoCancelamentoNFe(RelatorioServicosNfe relatorioServicosNfe) {
			super(relatorioServicosNfe);
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de Evento de Cancelamento de NFe para SCAN ou DPEC. O Evento de Cancelamento de NFe só pode ser enviado para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {

			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versao", "1.00");

			XMLUtils.addContentElement(detEventoElem,"descEvento","Cancelamento");
			XMLUtils.addContentElement(detEventoElem,"nProt",protocoloNfe);
			XMLUtils.addContentElement(detEventoElem,"xJust",texto);

			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosNFe.CANCELAMENTO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLCANC");
		}

		@Override
		protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
			DynamicVO eventoNFeVO = null;
			try {
				final PersistentLocalEntity eventoNFeEntity = dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica",
						new Object[]{nuNota, getCodigoEvento(), BigDecimal.ONE});
				final DynamicVO updEventoNFeVO = (DynamicVO) eventoNFeEntity.getValueObject();

				updEventoNFeVO.setProperty("NULOTE", idLote);
				updEventoNFeVO.setProperty("PROCESSADO", "N");
				updEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						eventoNFeEntity.setValueObject((EntityVO) updEventoNFeVO);
					}
				});
				eventoNFeVO = updEventoNFeVO;
			} catch (FinderException e) {
				eventoNFeVO = buildNewSequenciaEventoVO(idLote, texto);
			}

			return eventoNFeVO;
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
			return SanNFe.validatorVersion().assinarXmlEventoCancelamento(xml, param);
		}

		@Override
		protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().nfeRecepcaoEventoCancelamento(xml, param);
		}

		@Override
		protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
			return null;
		}

		/**
		 * Updates the existing follow-up at sequence 1 or creates one, and also adds the text to
		 * the report as a warning.
		 */
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			try {
				final PersistentLocalEntity acompEventoNFeEntity = dwfFacade
						.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[]{nuNota, getCodigoEvento(), BigDecimal.ONE});
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();

				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} 
			catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}

			if (getRelatorioServicosNfe() != null) {
				getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);
			}
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			if (serieNota == null) {
				opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
			} 
			else {
				opcaoEnvio = ServicosNFeHelper2.this.getOpcaoEnvio(serieNota);
			}
		}

		/**
		 * 155 only adds a warning. 218, 420, 501, 573 and 580 query the invoice by key and accept
		 * the event when a cancellation procEventoNFe for the same key has status 135 or 155,
		 * saving it as the sent XML; otherwise they throw. A 501 failure also adds a specific
		 * warning. Any other status throws.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {

			String msgErroEventoNaoVinculado = 
				String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo);

			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";

			switch (codStatusProcEvento) {

			case 155:
				if (getRelatorioServicosNfe() != null) {
					getRelatorioServicosNfe().addAviso(nuNota, motivo);
				}
				break;

			// Status que exigem consultar a nota pela chave para confirmar o evento
			case 218:
			case 420:
			case 501: // Prazo de cancelamento superior ao previsto na Legislação
			case 573:
			case 580:
				try {
					ServicosNFeHelper2.this.consultarStatusNotaPelaChave(empresa, nuNota);

					final Element retConsSitNFe = ServicosNFeHelper2.this.respostaServico.getElement();
					final Element procEventoNFeElem = ServicosNFeHelper2.this.getProcEventoNFeCancelamentoElem(retConsSitNFe);

					if (procEventoNFeElem == null) {
						throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
								"Não foi retornado o elemento <procEventoNFe>."));
					}

					final Element eventoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//evento");
					if (eventoElem == null) {
						throw new Exception(
								msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <evento>."));
					}

					final Element retornoEventoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//retEvento");
					if (retornoEventoElem == null) {
						throw new Exception(msgErroEventoNaoVinculado
								+ String.format(msgErroEspecifico, "Não foi retornado o elemento <retEvento>."));
					}

					final Element chNFeElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chNFe");
					if ((chNFeElem == null) || (!chNFeElem.getValue().equals(chaveNfe))) {
						throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
								"Não foi retornado o elemento <retEvento><infEvento><chNFe> ou a chave recebida não corresponde a chave enviada."));
					}

					final Element cStatEventoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem,
							".//infEvento/cStat");
					if (cStatEventoElem == null) {
						throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
								"Não foi retornado o elemento <retEvento><infEvento><cStat>."));
					}

					final int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
					if ((cStatusEvento == 135) || (cStatusEvento == 155)) {
						this.retEventoElem = retornoEventoElem;
						this.envEventoElem = eventoElem;
						salvaXmlEnvio();
					} else {
						// Busca o motivo em retEvento/infEvento/xMotivo
						final Element xMotivoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem,
								".//infEvento/xMotivo");
						final String xMotivo = xMotivoElem == null
								? "Não foi retornado o elemento <retEvento><infEvento><xMotivo>"
								: xMotivoElem.getText();
						throw new Exception(
								msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo));
					}
				} catch (Exception e) {
					if (codStatusProcEvento == 501) { 
						// Prazo superior previsto em lei
						final String msg = "501 - Rejeição: Prazo de cancelamento superior ao previsto na Legislação";
						if (getRelatorioServicosNfe() != null) {
							getRelatorioServicosNfe().addAviso(nuNota, msg);
						}
						throw new Exception(msg, e);
					} else {
						throw e;
					}
				}
				break;

			default:
				throw new Exception(msgErroEventoNaoVinculado);
			}
		}
	}

    /**
     * Classe para evento de Epec.
     */
    private class EventoEpecNFe extends EventoNFe {
        private final String DESCRICAO_EVENTO = "EPEC";
        Map<String, String> param = null;
        private int codModDoc = 55;

        EventoEpecNFe() {
            super();
        }

        EventoEpecNFe(RelatorioServicosNfe relatorioServicosNfe) {
            super(relatorioServicosNfe);
        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return "Tentativa de envio de Evento de EPEC de NFe para SCAN ou DPEC. O Evento de EPEC de NFe só pode ser enviado para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
        }

        @Override
        protected Element getDetElemento(String justificativa, String protocoloNfe) throws Exception {
            return null;
        }

        @Override
        public BigDecimal getCodigoEvento() {
            return EventosNFe.EPEC;
        }

        @Override
        protected void salvaXmlEnvio() throws Exception {
            super.salvaXmlEnvio("XMLENVEPEC");
        }

        @Override
        protected BigDecimal getCodOrigem() {
            return new BigDecimal("91");
        }

        /**
         * Creates one event row per invoice of the company's DPEC batches and returns the last one
         * created.
         */
        @Override
        protected DynamicVO getEventoNFeVO(BigDecimal idLote, String protocoloNfe) throws Exception {
            DynamicVO eventoNFeVO = null;
            for (LoteNFe loteNfe : empresa.lotesDpec) {
                for (DocumentoEletronico nfe : loteNfe.notas) {
                    nuNota = nfe.numeroUnico;
                    eventoNFeVO = buildNewSequenciaEventoVO(idLote, protocoloNfe);
                }
            }
            return eventoNFeVO;
        }

        @Override
        protected void salvaXmlAutorizacao() throws Exception {
            super.salvaXmlAutorizacao("XMLPROTAUTEPEC", "XMLENVEPEC");
        }

        @Override
        protected String getDescricaoEvento() {
            return DESCRICAO_EVENTO;
        }

        @Override
        protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.validatorVersion().assinarXmlEventoEpec(xml, param);
        }

        @Override
        protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.validatorVersion().nfeRecepcaoEventoEpec(xml, param);
        }

        @Override
        protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.validatorVersion().validarXmlEpec(xml, param);
        }

        /**
         * Records the follow-up and warning on every invoice of the DPEC batches, then clears
         * nuNota so no single invoice stays selected.
         */
        @Override
        protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
            for (LoteNFe loteNfe : empresa.lotesDpec) {
                for (DocumentoEletronico nfe : loteNfe.notas) {
                    nuNota = nfe.numeroUnico;
                    criarNovoAcompanhamento(ocorrencia);
                    if (getRelatorioServicosNfe() != null) {
                        getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);
                    }
                }
            }
            nuNota = null;
        }

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
            opcaoEnvio = "998";
        }

        private void criaAcompanhamentoEpec(String ocorrencia, BigDecimal numeroNota) throws Exception {
            DynamicVO acompEventoVO = (DynamicVO) ServicosNFeHelper2.this.dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
            acompEventoVO.setProperty("NUNOTA", numeroNota);
            acompEventoVO.setProperty("CODEVENTO", this.getCodigoEvento());
            acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
            acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    ServicosNFeHelper2.this.dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
                }
            });
            salvarAcompanhamentoNota(numeroNota, ocorrencia);
        }


        /**
         * Reverts a rejected EPEC invoice: clears its key, type and random number and sets 'R', so
         * the next run builds a new key.
         */
        private void removeChaveEpec(final BigDecimal numeroUnico) throws Exception {
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroUnico);
                    DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
                    cabVO.setProperty("CHAVENFE", null);
                    cabVO.setProperty("TPEMISNFE", null);
                    cabVO.setProperty("NUMALEATORIO", null);
                    cabVO.setProperty("STATUSNFE", "R");
                    notaEntity.setValueObject((EntityVO) cabVO);
                }
            });
        }

        /**
         * 136 stores the registration on the invoice. 142 lists the pending keys, adds a follow-up
         * to the invoice whose key the reply names and reverts its key. Any other status adds a
         * follow-up and reverts the key of the named invoice. Keys not in notaPorChave are
         * ignored.
         */
        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {

            String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", new Object[]{Integer.valueOf(codStatusProcEvento), motivo});

            switch (codStatusProcEvento) {
                case 136:
                    processaRetornoEpec(xmlRet);
                    break;
                case 142:
                    String msgChaves = null;
                    Collection chavesPendentes = XMLUtils.SimpleXPath.selectNodes(xmlRet, ".//chNFePend");
                    Iterator ite = chavesPendentes.iterator();
                    while (ite.hasNext()) {
                        Element chavePendente = (Element) ite.next();
                        if (msgChaves == null) {
                            msgChaves = chavePendente.getText();
                            continue;
                        }
                        msgChaves = msgChaves + " / " + chavePendente.getText();
                    }
                    Element chaveNfe = XMLUtils.SimpleXPath.selectSingleNode(xmlRet, ".//chNFe");

                    if (notaPorChave.containsKey(chaveNfe.getText())) {
                        msgErroEventoNaoVinculado = msgErroEventoNaoVinculado + ", Notas Pendentes: " + msgChaves;

                        criaAcompanhamentoEpec(msgErroEventoNaoVinculado, (BigDecimal) notaPorChave.get(chaveNfe.getText()));
                        removeChaveEpec((BigDecimal) notaPorChave.get(chaveNfe.getText()));
                    }
                    break;
                default:
                    Element chaveNfeErro = XMLUtils.SimpleXPath.selectSingleNode(xmlRet, ".//chNFe");
                    if (notaPorChave.containsKey(chaveNfeErro.getText())) {
                        criaAcompanhamentoEpec(msgErroEventoNaoVinculado, (BigDecimal) notaPorChave.get(chaveNfeErro.getText()));
                        removeChaveEpec((BigDecimal) notaPorChave.get(chaveNfeErro.getText()));
                    }
                    break;
            }
        }

        /**
         * Sends with validarXml 'false' and takes the batch number that gerarXmlEnvioEvento put in
         * idLote, persisting it before the send. After the reply, every invoice of the DPEC
         * batches gets a processed event row.
         */
        @Override
        public void enviar(BigDecimal nuNota, String texto) throws Exception {
            try {
                hnd = JapeSession.open();
                texto = ComercialNFEUtils.trocaCaracterPorEspaco(texto);
                param = ServicosNFeHelper2.this.buildParams(empresa);
                if ((modeloDocumento.codigo == 65) && ("SP".equals(empresa.uf))) {
                    param.put("opcaoEnvio", "997");
                    codModDoc = 65;
                } else {
                    param.put("opcaoEnvio", "998");
                }
                param.put("validarXml", "false");
                addCustomParams(param, codModDoc, empresa.versaoNFe);
                Element eventoElem = gerarXmlEnvioEvento(texto, null);
                Element loteElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//idLote");
                final BigDecimal idLote = new BigDecimal(loteElem.getText());
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        ServicosNFeHelper2.this.persistirLote(idLote);
                    }
                });
                Document xmlSig = new Document((Element) eventoElem.detach());
                NFeServiceReturn nfeRet = null;
                try {
                    nfeRet = nfeRecepcaoEvento(xmlSig, param);
                } catch (Exception e) {
                    String ocorrencia = null;
                    if (e.getMessage() == null) {
                        ocorrencia = "Erro interno.";
                    } else
                        ocorrencia = "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
                    adicionaAcompanhamento(ocorrencia);

                    EventNfeException nfeE = new EventNfeException(e.getMessage());
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }
                try {
                    processaRetorno(nfeRet.getElement());
                } catch (Exception e) {
                    adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = new EventNfeException(e.getMessage());
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                for (LoteNFe loteNfe : empresa.lotesDpec) {
                    for (DocumentoEletronico nfe : loteNfe.notas) {
                        buildNewSequenciaEventoEpecVO(idLote, texto, nfe.numeroUnico);
                    }
                }
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                JapeSession.close(hnd);
            }
        }

        protected void buildNewSequenciaEventoEpecVO(final BigDecimal idLote, String texto, BigDecimal numeroUnico) throws Exception {
            final DynamicVO newEventoNFeVO = (DynamicVO) ServicosNFeHelper2.this.dwfFacade.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");
            newEventoNFeVO.setProperty("NULOTE", idLote);
            newEventoNFeVO.setProperty("NUNOTA", numeroUnico);
            newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
            newEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
            newEventoNFeVO.setProperty("PROCESSADO", "S");
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    ServicosNFeHelper2.this.dwfFacade.createEntity("EventoNotaFiscalEletronica", (EntityVO) newEventoNFeVO);
                }
            });
        }

        /**
         * Draws the batch number, then appends each evento to envEvento and signs the envelope
         * built so far. The last signed document, holding all events, is returned. Each invoice's
         * own evento is saved as XMLENVEPEC. The schema check runs only for non-NFC-e outside SP.
         */
        @Override
        public Element gerarXmlEnvioEvento(String texto, String protocoloNfe) throws Exception {

            Element envEventoElem = new Element("envEvento");
            envEventoElem.setAttribute("versao", "1.00");

            Element idLoteElem = new Element("idLote");
            BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
            idLoteElem.setText(String.valueOf(idLote));
            envEventoElem.addContent(idLoteElem);
            NFeServiceReturn nfeRet = null;
            Document xml = null;

            Iterator<Element> ite = xmlEpec.iterator();
            while (ite.hasNext()) {
                Element elemEvento = ite.next();
                envEventoElem.addContent(elemEvento);
                XMLUtils.setNamespaceRecursively(envEventoElem, Constants.NAMESPACE);
                xml = new Document((Element) envEventoElem.detach());
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);
                nfeRet = assinarXmlEvento(xml, this.param);


                Element chave = XMLUtils.SimpleXPath.selectSingleNode(elemEvento, ".//chNFe");
                if (notaPorChave.containsKey(chave.getText())) {
                    salvaXmlEnvioEpec(elemEvento, (BigDecimal) notaPorChave.get(chave.getText()));
                }
            }

            if ((modeloDocumento.codigo != 65) && (!("SP".equals(empresa.uf)))) {
                validarXmlEpec(nfeRet.getXmlSigned(), this.param);
            }
            return nfeRet.getXmlSigned().getRootElement();
        }

        private void salvaXmlEnvioEpec(Element elemEvento, final BigDecimal nuNota) throws Exception {
            if (elemEvento == null) {
                throw new IllegalArgumentException("Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento <evento>.");
            }
            final PersistentLocalEntity arquivoNFeEntity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
            final DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
            arquivoNFeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(elemEvento).toCharArray());
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                }
            });
        }

        /**
         * Requires lote status 128, then checks each retEvento through verificaStatusRetorno and
         * saves, on the matching invoice, the envelope with that retEvento as XMLPROTAUTEPEC.
         */
        private void processaRetorno(Element retEnvEventoElem) throws Exception {
            Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
            if (cStatElem == null) {
                throw new Exception("Xml retornado para evento de "
                        + getDescricaoEvento()
                        + " não é válido. Não possui o retorno do status (<cStat>).");
            }

            int statusRet = Integer.parseInt(cStatElem.getText());

            if (statusRet != 128) {
                Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");

                throw new Exception(String.format("Lote de evento para "
                                + getDescricaoEvento()
                                + " não processado. "
                                + "Status de retorno: %d, motivo: %s",
                        new Object[]{Integer.valueOf(statusRet),
                                xMotivoElem == null ? "Sem motivo" : xMotivoElem
                                        .getText()}));
            }

            Element envEventoBase = (Element) retEnvEventoElem.detach();
            envEventoBase.removeChildren("retEvento");

            Collection retEventos = XMLUtils.SimpleXPath.selectNodes(retEnvEventoElem, "retEvento");
            Iterator iterator = retEventos.iterator();
            while (iterator.hasNext()) {
                Element retEvento = (Element) iterator.next();

                Element chave = XMLUtils.SimpleXPath.selectSingleNode(retEvento, ".//chNFe");

                if (retEvento == null) {
                    throw new Exception("Xml retornado para evento de "
                            + getDescricaoEvento()
                            + " não é válido. Não possui o elemento (<retEvento>).");
                }


                Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEvento, ".//infEvento");

                Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
                if (cStatProcEventElem == null) {
                    throw new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + ".");
                }

                int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());

                Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
                String xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

                verificaStatusRetorno(codStatusProcEvento, xMotivo, retEvento);


                if (notaPorChave.containsKey(chave.getText())) {
                    Element xmlLoteEnvio = (Element) envEventoBase.detach();
                    xmlLoteEnvio.addContent(retEvento.detach());
                    salvaXmlAutorizacaoEpec(xmlLoteEnvio, retEvento, (BigDecimal) notaPorChave.get(chave.getText()));
                }
            }
        }

        private void salvaXmlAutorizacaoEpec(Element envEventoElem, Element retEventoElem, final BigDecimal nuNota) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                if ((envEventoElem == null) || (retEventoElem == null)) {
                    throw new IllegalArgumentException("Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEvento> e <evento>.");
                }

                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        PersistentLocalEntity arquivoNFeEntity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
                        DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

                        arquivoNFeVo.setProperty("XMLPROTAUTEPEC", XMLUtils.elementToString(retEventoElem).toCharArray());

                        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * Saves the registration through marcarComoEnviadoEpec only when the key belongs to this
         * send and nProt is not empty.
         */
        private void processaRetornoEpec(Element retEvento) throws Exception {
            if (retEvento != null) {
                Element infEvento = retEvento.getChild("infEvento", Constants.NAMESPACE);
                Element chave = infEvento.getChild("chNFe", Constants.NAMESPACE);

                if (notaPorChave.containsKey(chave.getText())) {
                    BigDecimal nuNota = (BigDecimal) notaPorChave.get(chave.getText());
                    PersistentLocalEntity entity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});

                    Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE);

                    String strDhRecbtoNota = "";
                    Timestamp dhRecbtoNota = null;
                    if (dhRegEvento != null) {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRegEvento.getText());
                        dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                    }

                    Element nProt = infEvento.getChild("nProt", Constants.NAMESPACE);

                    String nRegDPEC = "";
                    if (nProt != null) {
                        nRegDPEC = nProt.getText();
                    }

                    if (StringUtils.isNotEmpty(nRegDPEC)) {
                        ServicosNFeHelper2.this.marcarComoEnviadoEpec(entity, nuNota, dhRecbtoNota, nRegDPEC);
                    }
                }
            }
        }

    }

    /**
     * Returns the first procEventoNFe in a consSitNFe reply whose event type is 110111 or whose
     * xEvento contains 'cancelamento' in any case, and null when there is none.
     */
    private Element getProcEventoNFeCancelamentoElem(Element retConsSitNFe) {
        Namespace nameSpace = retConsSitNFe.getNamespace();

        Element retEvento = null;

        List<Element> procsEventoNFeElem = retConsSitNFe.getChildren("procEventoNFe", nameSpace);
        if (procsEventoNFeElem != null) {
            for (Element procEventoNFeElem : procsEventoNFeElem) {
                Element retEventoElem = procEventoNFeElem.getChild("retEvento", nameSpace);
                if (retEventoElem != null) {
                    Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
                    if (infEventoElem != null) {
                        Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
                        if ((tpEventoElem != null) && (tpEventoElem.getValue().equals(EventosNFe.CANCELAMENTO.toString()))) {
                            retEvento = procEventoNFeElem;
                            break;
                        }
                        Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
                        if ((xEventoElem != null) && (xEventoElem.getValue().toLowerCase()
                                .indexOf("cancelamento") >= 0)) {
                            retEvento = procEventoNFeElem;
                            break;
                        }
                    }
                }
            }
        }
        return retEvento;
    }

	/**
	 * Values of empresa.tipoEnvio read by resolveTiposEmissao: 'A' tries SEFAZ then a contingency,
	 * 'B' prefers the contingency, and 'C' uses the contingency only.
	 */
	public interface TipoEnvioNFe
	{
		String SEFAZ_CONTINGENCIA = "A";
		String PREFERIR_CONTINGENCIA = "B";
		String SOMENTE_CONTINGENCIA = "C";
	}

	/**
	 * For an invoice with a DPEC time but no number, asks DPEC through consultaDPEC and, when a
	 * number comes back, stores it with status 'S' and returns true. Otherwise it writes the
	 * current time as DHREGDPEC with no number and returns false, leaving the invoice sent but
	 * unconfirmed for the next run. An invoice whose header cannot be found returns false
	 * untouched.
	 */
	private boolean sincronizarDpec(DocumentoEletronico nfe) throws Exception
	{
		boolean isSend = false;

		if (nfe.numeroUnico == null)
			return isSend;

		PersistentLocalEntity entity = null;

		try
		{
			entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nfe.numeroUnico});
			DynamicVO cabVO = (DynamicVO) entity.getValueObject();

			if ((StringUtils.isNotEmpty(cabVO.getProperty("DHREGDPEC"))) && (StringUtils.isEmpty(cabVO.getProperty("NUMREGDPEC"))))
			{
				consultaDPEC(nfe.numeroUnico);
				Element retDPEC;
				if (this.respostaServico.getElement() != null)
				{
					retDPEC = this.respostaServico.getElement().getChild("retDPEC", Constants.NAMESPACE);
					if (retDPEC != null)
					{
						Element infDPECRegEl = retDPEC.getChild("infDPECReg", Constants.NAMESPACE);
						if (infDPECRegEl != null)
						{
							String strDhRecbtoNota = "";
							Timestamp dhRecbtoNota = null;

							Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
							if (dhRegDPECEl != null)
							{
								strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
								dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
							}
							Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
							String nRegDPEC = "";
							if (nRegDPECEl != null)
							{
								nRegDPEC = nRegDPECEl.getText();
							}

							if (StringUtils.isNotEmpty(nRegDPEC))
							{
								isSend = true;
								marcarComoEnviadoDpec(entity, nfe.numeroUnico, dhRecbtoNota, nRegDPEC);
							}
						}
					}
				}
			}
			if (!isSend)
			{
				marcarComoEnviadoDpec(entity, nfe.numeroUnico, new Timestamp(new Date().getTime()), null);
			}
		}
		catch (FinderException e)
		{
		}
		return isSend;
	}

	/**
	 * Queries DPEC by the invoice's key using the first company's data and returns whatever
	 * registration time and number the reply holds.
	 */
	private DadosDPEC consultaNotaDPECPorChave(BigDecimal numeroUnico) throws Exception
	{
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
		String chaveNFE = notaVO.asString("CHAVENFE");
		Empresa empresa = (Empresa) this.empresas.iterator().next();
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		Element consDpecEl = new Element("consDPEC");
		XMLUtils.setAttibuteValue(consDpecEl, "versao", NFeUtils.getVersaoTag("consDPEC", codModDoc, empresa.versaoNFe));
		XMLUtils.addContentElement(consDpecEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consDpecEl, "verAplic", this.versionId);
		XMLUtils.addContentElement(consDpecEl, "chNFe", chaveNFE);
		XMLUtils.setNamespaceRecursively(consDpecEl, Constants.NAMESPACE);

		Map<String, String> params = buildParams(empresa);
		params.put("uf", "DPEC");
		params.put("opcaoEnvio", String.valueOf(4));
		addCustomParams(params, codModDoc, empresa.versaoNFe);

		NFeServiceReturn respostaServico = SanNFe.validatorVersion().sceConsultaDPEC(new Document(consDpecEl), params);

		DadosDPEC dadosDPEC = new DadosDPEC();
		if (respostaServico.getElement() != null)
		{
			Element retDPEC = respostaServico.getElement().getChild("retDPEC", Constants.NAMESPACE);
			if (retDPEC != null)
			{
				Element infDPECRegEl = retDPEC.getChild("infDPECReg", Constants.NAMESPACE);
				if (infDPECRegEl != null)
				{
					Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
					String strDhRecbtoNota = "";
					if (dhRegDPECEl != null)
					{
						strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
						dadosDPEC.dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
					}

					Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
					if (nRegDPECEl != null)
					{
						dadosDPEC.nRegDPEC = nRegDPECEl.getText();
					}
				}
			}
		}
		return dadosDPEC;
	}

	/**
	 * Writes the registration in a transaction on a new session: status 'S', no batch, number and
	 * time when both are present, otherwise only the time with no number.
	 */
	private void marcarComoEnviadoEpec(PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, final String nRegDPEC)
			throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			final DynamicVO cabVO = (DynamicVO) entity.getValueObject();
			if ((dhRecbtoNota != null) && (!StringUtils.isEmpty(nRegDPEC)))
			{
				cabVO.setProperty("STATUSNFE", "S");
				cabVO.setProperty("NULOTENFE", null);
				cabVO.setProperty("NUMREGDPEC", nRegDPEC);
				cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
			}
			else
			{
				cabVO.setProperty("NUMREGDPEC", null);
				cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
			}

			hnd.execWithTX(new JapeSession.TXBlock()
			{
				public void doWithTx() throws Exception
				{
					entity.setValueObject((EntityVO) cabVO);
				}
			});
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same update as marcarComoEnviadoEpec, but with an explicit transaction that is rolled back
	 * when the save fails.
	 */
	private void marcarComoEnviadoDpec(PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, final String nRegDPEC)
			throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		try
		{
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();

			DynamicVO cabVO = (DynamicVO) entity.getValueObject();
			if ((dhRecbtoNota != null) && (!StringUtils.isEmpty(nRegDPEC)))
			{
				cabVO.setProperty("STATUSNFE", "S");
				cabVO.setProperty("NULOTENFE", null);
				cabVO.setProperty("NUMREGDPEC", nRegDPEC);
				cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
			}
			else
			{
				cabVO.setProperty("NUMREGDPEC", null);
				cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
			}

			entity.setValueObject((EntityVO) cabVO);
			tx.commit();
		}
		catch (Exception e)
		{
			if (tx != null)
			{
				tx.rollback();
			}
			throw e;
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * indSinc '0' is added only for versions 502 and up.
	 */
	private void addIndicadorProcessamento(Element infNfe, int codModDoc, int versao) throws Exception
	{
		if (ComercialUtils.getVersaoNFeEmpresa(codModDoc, versao) >= 502)
		{
			XMLUtils.addContentElement(infNfe, "indSinc", "0");
		}
	}

	/**
	 * Queries the state registry for a partner or prospect. The UF is required, and states listed
	 * in 'mge.ufs.nao.tem.consulta.cadastro' throw EstadoSemConsultaSituacaoCadastralException.
	 * The version comes from 'UF=version' lines of 'mge.com.versao.nfe.cons.cad.uf', defaulting to
	 * 2.00; a malformed line stops the scan with a console message. Example: 'SP=4.00' for a
	 * partner in SP sends 4.00.
	 */
	public Element consultaSituacaoCadastroSefaz(BigDecimal codParc, BigDecimal codEmp, boolean ehProspect) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(parceiroEntityName, new Object[]{codParc});
		DynamicVO ufVO = null;
		if (ehProspect)
			ufVO = parceiroVO.asDymamicVO("UnidadeFederativa");
		else
		{
			DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
			ufVO = cidadeVO.asDymamicVO("UnidadeFederativa");
		}

		if (ufVO == null)
			throw new Exception("Para realizar a consulta do cadastro na Sefaz a Unidade Federativa deve ser informada!");
		if (ufVO.asString("UF") == null)
			throw new Exception("Para realizar a consulta do cadastro na Sefaz a Unidade Federativa do parceiro deve ser informada!");

		String ufsNaoPossuiConsCad = StringUtils.getNullAsEmpty(
				(String) MGECoreParameter.getParameter("mge.ufs.nao.tem.consulta.cadastro"));
		if (ufsNaoPossuiConsCad.indexOf(ufVO.asString("UF")) > -1)
		{
			throw new EstadoSemConsultaSituacaoCadastralException("Para o estado de " + ufVO.asString("UF") +
					" o serviço de consulta de cadastro não está disponível.");
		}

		Element consCad = new Element("ConsCad");

		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
		Empresa empresa = new Empresa(empresaVO);

		// Parâmetro para mapeamento da versão da NF-e para cada UF
		String versaoNfeConsCad = (String) MGECoreParameter.getParameter("mge.com.versao.nfe.cons.cad.uf");
		// Definindo a versão padrão...
		String versao = "2.00";
		if (StringUtils.getEmptyAsNull(versaoNfeConsCad) != null)
		{
			Collection<String> listVersionNfeConsCad = StringUtils.getLines(versaoNfeConsCad);
			for (String entry : listVersionNfeConsCad)
			{
				String[] versionNfe = entry.split("=");
				if (versionNfe.length < 2)
				{
					System.out.println("Parâmetro para mapeamento da versão da NF-e utilizada pela UF com formato inválido."
							+ "\nConteúdo do parâmetro: " + versaoNfeConsCad
							+ "\nO valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.");

					break;
				}
				if (versionNfe[0].equals(ufVO.asString("UF")))
				{
					versao = versionNfe[1];

					break;
				}
			}
		}
		XMLUtils.setAttibuteValue(consCad, "versao", versao);

		Element infCons = new Element("infCons");
		XMLUtils.addContentElement(infCons, "xServ", "CONS-CAD");
		XMLUtils.addContentElement(infCons, "UF", ufVO.asString("UF"));

		// No CPF/CNPJ means the state registration is used; fewer than 14 characters is sent as
		// CPF, otherwise as CNPJ.
		if (parceiroVO.asString("CGC_CPF") == null)
		{
			if ((parceiroVO.asString("IDENTINSCESTAD") == null) || (parceiroVO.asString("IDENTINSCESTAD").isEmpty()))
			{
				throw new Exception("Para realizar a consulta do cadastro na Sefaz o CPF/CNPJ ou Inscrição Estadual do parceiro deve ser informado!");
			}
			XMLUtils.addContentElement(infCons, "IE", parceiroVO.asString("IDENTINSCESTAD"));
		}
		else if (parceiroVO.asString("CGC_CPF").length() < 14)
		{
			XMLUtils.addContentElement(infCons, "CPF", parceiroVO.asString("CGC_CPF"));
		}
		else
		{
			XMLUtils.addContentElement(infCons, "CNPJ", parceiroVO.asString("CGC_CPF"));
		}

		consCad.addContent(infCons);

		Map<String, String> params = new HashMap();
		params = buildParameters(empresa, ufVO);
		params.put("versao", versao);
		XMLUtils.setNamespaceRecursively(consCad, Constants.NAMESPACE);

		this.respostaServico = SanNFe.validatorVersion().nfeConsultaCadNF(new Document(consCad), params);

		Element xmlRetorno = this.respostaServico.getElement();
		return xmlRetorno;
	}

	/**
	 * Queries the registry for a partner's registration number and returns the reply's 'valor'
	 * attribute as an int.
	 */
	public int consultaSituacaoCadastroSuframa(String cnpj, String inscSuf, String cnpjEmp) throws Exception
	{
		Map<String, String> param = new HashMap();
		param.put("cnpj", cnpjEmp);
		param.put("inscSuf", inscSuf);
		param.put("cnpjParc", cnpj);
		this.respostaServico = SanNFe.validatorVersion().consultaCadSuframa(null, param);
		Element retSit = this.respostaServico.getElement();
		return Integer.parseInt(XMLUtils.getAttributeAsString(retSit, "valor"));
	}

	/**
	 * Uses the partner's UF rather than the company's, with the normal option 1.
	 */
	private Map buildParameters(Empresa empresa, DynamicVO ufVO) throws Exception
	{
		Map<String, String> params = new HashMap();
		params.put("uf", ufVO.asString("UF"));
		params.put("cnpj", empresa.cgc);

		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", String.valueOf(1));
		return params;
	}

	/**
	 * Passes four licence codes and the error message to SASUtil.checarLicencaDeUso.
	 */
	@Override
	protected void validarLicencaDeUso()
	{
		SASUtil.checarLicencaDeUso(new String[]{
				"30610",
				"30337",
				"20427",
				"20451"
		}, "O serviço de emissão de NF-e não está presente em sua licença de uso do sistema, verifique.");
	}

	/**
	 * These overrides tell the base class which column, entity, tags, namespace and version lookup
	 * NF-e uses.
	 */
	@Override
	protected String getColumnNameTipoEmissao()
	{
		return "TPEMISNFE";
	}

	@Override
	protected String getInstanceNameArquivosXML()
	{
		return "ArquivoNFe";
	}

	@Override
	protected String getProtocoloTagName()
	{
		return "protNFe";
	}

	@Override
	protected String getRootTagName()
	{
		return "nfeProc";
	}

	@Override
	protected Namespace getNamespace()
	{
		return Constants.NAMESPACE;
	}

	@Override
	protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception
	{
		return NFeUtils.getVersaoTag(tag, codModDoc, empresa.versaoNFe);
	}

	/**
	 * Substring test on the DPEC states parameter, so with 'SP,RJ' both 'SP' and 'RJ' match.
	 */
	public boolean ufUsaDpec(String uf)
	{

		if (this.estadosEnviaDPEC.indexOf(uf) > -1)
		{
			return true;
		}
		return false;
	}

	public static class EstadoSemConsultaSituacaoCadastralException extends Exception
	{
		public EstadoSemConsultaSituacaoCadastralException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * Registra as notas pendentes de autorização que ainda não existem na entidade NotaPendenteAutorizacao.
	 */
	private void salvarNotasPendentesAutorizacao() throws Exception
	{
		// Creates a NotaPendenteAutorizacao row for each pending invoice that has none yet,
		// leaving existing rows unchanged. New rows get QTDENVIO 0, the current user, and
		// COMPENSAR 'S' when the request listed the invoice under notasCompensar or the session
		// allows compensation. Clears the list afterwards.
		Timestamp dtInclusao = TimeUtils.getNow();
		DynamicVO notaPendenteAutorizacaoVO = null;

		// Buscando pelo parâmetro compensar da central de notas
		Element notas = ServiceContext.getCurrent().getRequestBody().getChild("notas");
		Element notasCompensar = (notas != null) ? notas.getChild("notasCompensar") : null;
		boolean podeCompensar = JapeSession.getPropertyAsBoolean("central.notas.pode.compensar", false);

		ArrayList<BigDecimal> nuNotasCompensar = new ArrayList<>();
		if (notasCompensar != null)
		{
			Iterator ite = notasCompensar.getChildren("nota").iterator();
			while (ite.hasNext())
			{
				Element notaElement = (Element) ite.next();
				nuNotasCompensar.add(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"));
			}
		}

		for (BigDecimal nuNota : this.listNotasPendentesAutorizacao)
		{
			try
			{
				PersistentLocalEntity notaPendenteAutorizacaoEntity = this.dwfFacade.findEntityByPrimaryKey(
						"NotaPendenteAutorizacao", new Object[]{nuNota});
				notaPendenteAutorizacaoVO = (DynamicVO) notaPendenteAutorizacaoEntity.getValueObject();
			}
			catch (FinderException e)
			{
				notaPendenteAutorizacaoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("NotaPendenteAutorizacao");
				notaPendenteAutorizacaoVO.setProperty("NUNOTA", nuNota);
				notaPendenteAutorizacaoVO.setProperty("DHINCLUSAO", dtInclusao);
				notaPendenteAutorizacaoVO.setProperty("QTDENVIO", BigDecimal.ZERO);
				notaPendenteAutorizacaoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				// Compensa quando a nota foi marcada para compensar ou quando a central permite compensar
				notaPendenteAutorizacaoVO.setProperty("COMPENSAR", ((!nuNotasCompensar.contains(nuNota)) && (!podeCompensar)) ? "N" : "S");

				this.dwfFacade.createEntity("NotaPendenteAutorizacao", (EntityVO) notaPendenteAutorizacaoVO);
			}
		}
		this.listNotasPendentesAutorizacao.clear();
	}

	/**
	 * Recalcula o vencimento financeiro das notas de venda cujo tipo de negociação não usa o vencimento prefixado do pedido.
	 */
	private void recalcularVencimentoFinanceiro() throws Exception
	{
		// For sales ('V') whose negotiation type does not have VENCPREFIXPED 'S', recalculates the
		// due dates as of now. One CentralFinanceiro is cached in the session under a key built
		// from the class name.
		for (Empresa empresa : this.empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				for (DocumentoEletronico nfe : modeloDocumento.notas)
				{
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nfe.numeroUnico});
					DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
					if (("V".equals(cabVO.asString("TIPMOV"))) && (!"S".equals(tpvVO.asString("VENCPREFIXPED"))))
					{
						String cacheKey = this.getClass().getName() + ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
						CentralFinanceiro cf = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
						if (cf == null)
						{
							cf = new CentralFinanceiro();
							JapeSession.putProperty(cacheKey, cf);
						}

						cf.inicializaNota(cabVO, null);
						cf.recalcularVencimento(TimeUtils.getNow());
					}
				}
			}
		}
	}

	/**
	 * Adds urlChave with the NFC-e query URL from ImpressaoNotaHelpper for the invoice's header.
	 */
	private void addUrlChave(Element infNfeSupl, BigDecimal nuNota) throws Exception
	{
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		XMLUtils.addContentElement(infNfeSupl, "urlChave", ImpressaoNotaHelpper.getUrlConsultaNFCe(cabVO));
	}
}
