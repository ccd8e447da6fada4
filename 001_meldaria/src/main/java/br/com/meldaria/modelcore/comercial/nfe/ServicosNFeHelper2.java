/*
 * Runs the electronic invoice workflow for NF-e (model 55) and NFC-e (model 65) against the SEFAZ
 * web services through the SanNFe client. It loads notes grouped by company and document model,
 * decides the emission type (normal, SVC, EPEC/DPEC, security DANFE or offline NFC-e), then
 * generates, numbers, signs, batches and sends the XML, and writes protocols and statuses back to
 * the note header and ArquivoNFe rows. gerarLotes runs these steps in a fixed order over shared
 * instance state (empresas, japeSession, respostaServico, qrCodePorNota, protocolosPorChave), so
 * each step relies on the ones before it. Other public entry points cover cancellation, correction
 * letters, DPEC/EPEC, number voiding, queries, DANFE printing and e-mail, with inner EventoNFe
 * subclasses sharing one event pipeline.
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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import java.sql.Timestamp;
import java.util.Iterator;
import org.jdom.Namespace;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import java.sql.SQLException;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import com.meldaria.util.ExceptionIterator;
import java.text.ParseException;
import javax.ejb.FinderException;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.TimeUtils;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.util.LockTableUtils;
import com.meldaria.util.CustomByteArrayOutputStream;
import java.util.LinkedHashMap;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import java.util.Arrays;
import java.util.TreeMap;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import com.meldaria.util.ZipUtils;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import java.util.Date;
import javax.transaction.Transaction;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ImportadorDadosParceiro;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.SASUtil;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper
{
	/**
	 * Event type codes. They go into tpEvento and the event Id, and are stored as CODEVENTO in
	 * EventoNotaFiscalEletronica. Each EventoNFe subclass returns one of them from
	 * getCodigoEvento, and getProcEventoNFeCancelamentoElem compares tpEvento text with
	 * CANCELAMENTO.
	 */
	public interface EventosNFe 
	{
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal(110110);
		public static final BigDecimal CANCELAMENTO = new BigDecimal(110111);
		public static final BigDecimal EPEC = new BigDecimal(110140);
	}

	/**
	 * Appended to the error that carregaSeriesScan raises when a line of the SCAN series mapping
	 * parameter has no '=' separator.
	 */
	private final static String MSG_FOMATO_PARAM_SERIE_SCAN = "O valor esperado é xxx=yyy. Onde: "
		+ "xxx é a série da nota e yyy a série da nota para SCAN.";
	private final static String MSG_FOMATO_VERSION_NFE_UF = "O valor esperado é xx=y.yy. Onde: "
		+ "xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.";

	private final static String SERVICO_SCAN = "3";
	
	/**
	 * Client event key under which validarCancelamentoNFE collects notes whose cancellation is
	 * past the tolerance window. The same text is also written out literally there.
	 */
	public static final String CLIENT_ID_NFE_ACIMA_TOLERANCIA = "br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia";
	
	/**
	 * Session property key. When it is true, gerarLotes returns right after enviarLotes, so
	 * protocol retrieval, printing and e-mail are left for a later call.
	 */
	public final static String JAPESESSION_INTERROMPE_PROCESSAMENTO_ENVIO_LOTE = "nfe.para.processamento.apos.envio.lote";

	/**
	 * Rejection code and texts that marcarStatusNotaComoAguardandoCorrecao uses to build the
	 * occurrence text when the SEFAZ response carries no xMotivo.
	 */
	public final static int REJEICAO_AUSENCIA_TROCO = 866;
	public final static String MSG_REJEICAO_AUSENCIA_TROCO = "Rejeicao: Ausencia de troco quando o valor dos pagamentos informados for maior que o total da nota"; 
	public final static String MSG_REJEICAO_SEM_MOTIVO = "Não foi retornado pela SEFAZ o motivo da rejeição do documento, contudo o código da rejeição retornado foi:";

	/**
	 * Two-way series map filled by carregaSeriesScan from 'sefaz=scan' lines. scanPorSefaz maps a
	 * SEFAZ series to its SCAN series and sefazPorScan does the reverse. processaNumeracaoNota
	 * uses sefazPorScan to move a SCAN series back to SEFAZ for normal emission.
	 */
	private Map<String, String> sefazPorScan;
	private Map<String, String> scanPorSefaz;
	
	//Formas de pesquisa disponíveis, por CNPJ, CPF, Inscrição Estadual
	public enum TipoConsulta
	{
		CNPJ,CPF,IE
	}
	
	/**
	 * Raw parameter text listing the UFs that send DPEC. ufUsaDpec runs a substring test on it, so
	 * build() turns null into an empty string before that test can run.
	 */
	private String estadosEnviaDPEC = null;
	/**
	 * Raw UF list text. processaNumeracaoNota tests it by substring to choose between updating
	 * only nFat and renumbering the whole cobr block.
	 */
	private String paramUFsOmitemV160b = null;
	/**
	 * Notes that enviarDpec found already registered, where sincronizarDpec returned true. They
	 * are left out of the envDPEC and skipped when its answer is applied.
	 */
	private final List<DocumentoEletronico> notasEnviadasDpec = new ArrayList<DocumentoEletronico>();

	private static final String XML_ROOT_TAG_NAME = "nfeProc";
	private static final String XML_PROTOCOL_TAG_NAME = "protNFe";
	private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoNFe";
	private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISNFE";
	private final static String VERSAO_DEFAULT_NFE_CONS_CAD = "2.00";
	/**
	 * Formats the current time as HHmmss for the HRACT key of AcompanhamentoNota rows. Rows
	 * written in the same second therefore share a key.
	 */
	private DateFormat hhmmss = new SimpleDateFormat("HHmmss");
	/**
	 * QR code text per NUNOTA. gerarUrlQRCode fills it, getQrCode reads it when
	 * adicionaInfSuplementarNoXml inserts infNFeSupl, and each gerarUrlQRCode run starts by
	 * clearing it.
	 */
	private Map<BigDecimal, String> qrCodePorNota;
	// indica se a emissão está sendo feita em geração de lote
	private boolean isGerandoLote;
	/**
	 * Upper-case, trimmed UFs from a comma-separated parameter. During batch generation, companies
	 * in these UFs skip protocol retrieval and their sent notes are queued in
	 * listNotasPendentesAutorizacao.
	 */
	private Set<String> paramListUFNFeAssincrona = new HashSet<>();
	/**
	 * NUNOTAs that were sent but not yet authorized. buscarProcessamentoLotes fills it on the
	 * asynchronous path, and salvarNotasPendentesAutorizacao persists it and then clears it.
	 */
	private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<BigDecimal>();
	/**
	 * When true, gerarLotes recalculates installment due dates, in a transaction of their own,
	 * before generating any XML.
	 */
	private boolean paramRecalcVencAntesAprovar;
	/**
	 * Set by gerarLotes. For NFC-e it makes resolveTiposEmissao query SEFAZ status first, even
	 * when the company's NFC-e send option is not 'A'.
	 */
	private boolean geracaoAutomatica;
	/**
	 * Copied from the XML generator after a note's XML is built. gerarLotesSefaz writes it to
	 * VLRLIQITEMNFE as 'S' or 'N' when it assigns notes to a batch.
	 */
	private boolean hasValorLiquidoItemNfe;
	/**
	 * cStat of the last number-voiding response. It is 0 when the response had no infInut, and it
	 * is read through getcStatusInutilizacao.
	 */
	private int cStatusInutilizacao;
	
	/**
	 * Factory. The constructor is private, so this is how a configured helper is obtained. It
	 * reads global parameters once: the basic validation flag (non-zero means on), the SCAN series
	 * map, the version id, the pending-return TOP, the DPEC and v160b UF lists (null becomes
	 * empty), the logo flag, the async UF list and the due-date recalculation flag. A malformed
	 * series mapping line makes it throw CORE_E04873.
	 */
	public static ServicosNFeHelper2 build() throws Exception
	{
		ServicosNFeHelper2 helper = new ServicosNFeHelper2();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal i = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
		helper.aplicarValidacaoBasica = (i.intValue() != 0);
		helper.carregaSeriesScan();

		// An empty version parameter falls back to '1.0' before modificaStrVersao normalizes it.
		// consultaDPEC sends versionId as verAplic.
		helper.versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
		if (helper.versionId == null)
		{
			helper.versionId = "1.0";
		}
		helper.versionId = ComercialNFEUtils.modificaStrVersao(helper.versionId);

		helper.topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
		helper.estadosEnviaDPEC = StringUtils.getNullAsEmpty( (String) MGECoreParameter.getParameter("ufs.envia.dpec"));
		helper.paramUFsOmitemV160b = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.omite.v160b.nfe"));

		
		// The logo flag is read through a different parameter API that takes extra arguments. Only
		// the exact value 'S' turns removal of the footer block on.
		String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE", 4, 0);
		if(strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)){
			helper.paramRemoverLogoMeldariaEmail = true;
		}
		
		String ufsAssinc = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.lista.uf.nfe.async"));
		if (ufsAssinc != null)
		{
			// Example: the parameter 'sp, rj' gives the set {SP, RJ} after upper-casing and
			// trimming. Because ufsAssinc is either null or non-empty here, an empty parameter
			// leaves the set empty.
			String[] vs = ufsAssinc.split(",");
			for (String uf : vs){
				helper.paramListUFNFeAssincrona.add(uf.toUpperCase().trim());
			}
		}		
		
		helper.paramRecalcVencAntesAprovar = MGECoreParameter.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.antes.da.aprovacao");
		
		return helper;
	}

	/**
	 * Base parameter map for SanNFe calls that send already-signed XML, with opcaoEnvio 1 (normal
	 * SEFAZ). Callers overwrite opcaoEnvio or remove xmlAssinado as needed, and add tipo and
	 * versao through addCustomParams. If the debug flag cannot be read, the key is simply absent.
	 */
	@Override
	protected Map<String, String> buildParams(Empresa empresa)
	{
		Map<String, String> params = new HashMap<String, String>();

		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", "1");

		try
		{
			// Parâmetro opcional: sua ausência não impede a geração da nota.
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));		
		} catch (Exception e) {
		}
		
		return params;
	}

	/**
	 * NFe - Filtra e retorna somente as notas passadas que estejam CONFIRMADAS
	 *
	 * @return lista com as notas passadas que estejam CONFIRMADAS
	 * @throws Exception
	 */
	public static List<BigDecimal> apenasNotasConfirmadasNFe(List<BigDecimal> notasRemessas) throws Exception
	{
		// A single query fetches the given NUNOTAs that have STATUSNOTA 'L'. ehNFE then drops
		// those that are not NF-e, so the result may be shorter than the input and follows the
		// query's order.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("CabecalhoNota",
				" $IN{this.NUNOTA}IN$ inCollection[0] AND this.STATUSNOTA = 'L'",
				new Object[] { notasRemessas });

		Collection<DynamicVO> notasRemessasCol = dwfFacade.findByDynamicFinderAsVO(finder);
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		for (DynamicVO notaRemessaVO : notasRemessasCol)
		{
			if (!ComercialUtils.ehNFE(notaRemessaVO)) 
				continue;
			
			result.add(notaRemessaVO.asBigDecimal("NUNOTA"));
		}

		return result;
	}

	/**
	 * Returns -1 for null or empty input. Otherwise it returns 2 when every company of the notes
	 * has VERSAONFE >= 401, returns 1 when every company is below 401, and throws CORE_E04871 when
	 * both kinds occur. Example: versions 310 and 400 give 1, and 401 with 400 throws. If no
	 * company is found, both counters stay 0 and the result is 1.
	 */
	public static int resolveVersoesNFe(final Collection<BigDecimal> numerosNotas) throws Exception
	{
		int versao = -1;
		int empresasNaVersao2 = 0;
		int empresasNaVersao1 = 0;
		
		if (numerosNotas == null || numerosNotas.isEmpty())
		{
			return versao;
		}
	
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderEmpresa = new FinderWrapper("Empresa", 
			"this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
		finderEmpresa.setFinderArguments(new Object[] {numerosNotas});
		Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
		
		for (DynamicVO empresaVO : empresas)
		{
			if (empresaVO.asInt("EmpresaFinanceiro.VERSAONFE") >= 401)
			{
				empresasNaVersao2++;
			}
			else
			{
				empresasNaVersao1++;
			}
		}
		
		if (empresasNaVersao2 > 0 && empresasNaVersao1 > 0)
		{
			throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E04871",
					new Exception("Existem empresas no lote que usam versões diferentes da NF-e.\n"
						+ "Por favor, configure todas as empresas para utilizar a versão corrente da NF-e"));
		}

		if (empresasNaVersao2 > 0) 			
		{
			versao = 2;
		} 
		else
		{
			versao = 1;
		}

		return versao;
	}

	/**
	 * Loads the note's stored XML from its ArquivoNFe relation into nfe.xml and marks it as
	 * signed, so validarXmlsNotas and assinarXmlsNotas skip it. It also takes any stored QR code
	 * URL, with empty turned into null. Throws CORE_E04872 when the relation, the clob or its
	 * content is missing.
	 */
	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico nfe) throws Exception
	{
		DynamicVO arquivoNfeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());

		if ((arquivoNfeVO == null) || (arquivoNfeVO.asClob("XML") == null) || (arquivoNfeVO.asClob("XML").length <= 0))
		{
			throw (IllegalStateException) SKError.registry(
					TSLevel.ERROR,
					"CORE_E04872",
					new IllegalStateException("Não foi encontrado XML para a nota " + nfe.numeroUnico)
			);
		}
		else
		{
			// xmlIn is the inherited SAX builder. Detaching the root lets the element later be
			// placed under enviNFe or nfeProc, since a JDOM element can have only one parent.
			Document nfeDoc = xmlIn.build(new CharArrayReader(arquivoNfeVO.asClob("XML")));
			nfe.xml = nfeDoc.detachRootElement();
			nfe.xmlAssinado = true;
			nfe.urlQRCode = StringUtils.getEmptyAsNull(arquivoNfeVO.asString("QRCODE"));
		}
	}

	/**
	 * Persists two XMLs in ArquivoNFe for an authorized or denied note. XMLPROTAUTNOT holds the
	 * serialized infProt. XMLENVCLI holds nfeProc, made of a copy of the NFe plus a protNFe that
	 * wraps infProt, with the NF-e namespace applied throughout. The caller must be inside a
	 * transaction, because setValueObject writes the entity.
	 */
	private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element xmlNota, Empresa empresa) throws Exception,
			PersistenceException
	{
		PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
		DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();

		Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao", getTagVersao(getProtocoloTagName(), docEletronico.codModDoc, empresa));
		// JDOM refuses to add an element that still has a parent, so infProt is first removed from
		// the SEFAZ response tree.
		xmlNota.detach();
		protNFe.addContent(xmlNota);

		// Salva nota autorizada - Protocolo de autorização da concessão de uso da NF-e
		String protocoloXml = xmlOut.outputString(xmlNota);
		// Only infProt is serialized for XMLPROTAUTNOT. The protNFe wrapper appears only inside
		// nfeProc below.
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator")); // troca os marcadores por quebra de linha
		arquivoNFeVO.setProperty("XMLPROTAUTNOT", protocoloXml.toCharArray());

		Element nfeProc = new Element(getRootTagName());
		XMLUtils.setAttibuteValue(nfeProc, "versao", NFeUtils.getVersaoTag(getRootTagName(), docEletronico.codModDoc, empresa.versaoNFe));
		// A clone is added, so docEletronico.xml itself is not reparented into nfeProc and stays
		// usable.
		nfeProc.addContent((Element) docEletronico.xml.clone());
		nfeProc.addContent(protNFe);

		// Aplica o namespace em toda a nfeProc.
		XMLUtils.setNamespaceRecursively(nfeProc, this.getNamespace());

		// Salva o XML de envio ao cliente
		String xmlEnvio = xmlOut.outputString(nfeProc);
		xmlEnvio = xmlEnvio.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator")); // troca os marcadores por quebra de linha

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, empresa.versaoNFe);

		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());

		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	/**
	 * Rebuilds the envEvento XML of the note's latest correction letter (highest SEQEVENTO for
	 * code 110110) from its stored text. Returns null when there is no such event or the text is
	 * empty. It opens its own Jape session and closes it in finally.
	 */
	public Element buildXmlCartaCorrecao(final BigDecimal nuNota) throws Exception
	{
		JapeSession.SessionHandle hnd = JapeSession.open();
		try
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			FinderWrapper finder = new FinderWrapper("EventoNotaFiscalEletronica", "this.NUNOTA = ? AND this.CODEVENTO = ? AND this.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE E WHERE E.NUNOTA = ? AND E.CODEVENTO = ?)", new Object[] {nuNota, EventosNFe.CARTA_CORREACAO, nuNota, EventosNFe.CARTA_CORREACAO});
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(finder);
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO empresaVo = (DynamicVO) cabVO.getProperty("Empresa");
			
			if (eventoNfeCol.isEmpty())
			{
				return null;
			}
			
			DynamicVO eventoVO = eventoNfeCol.iterator().next();
			char[] c = eventoVO.asClob("TEXTOCORRECAO");

			if (c == null || c.length <= 0) 
			{
				return null;
			}

			String textoCorrecao = new String(c);

			EventoCartaCorrecaoNFe eventoNFe = new EventoCartaCorrecaoNFe();
			// Only empresa and chaveNfe are set on the event object. Those fields, plus the text
			// passed in, are all gerarXmlEnvioEvento needs here.
			eventoNFe.empresa = new Empresa(empresaVo);
			eventoNFe.chaveNfe = cabVO.asString("CHAVENFE");
			
			Element cartaElement = eventoNFe.gerarXmlEnvioEvento(textoCorrecao, cabVO.asString("NUMPROTOC"));
			return cartaElement;
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Private. Use build(), which also sets the facade, the flags and the series maps.
	 */
	private ServicosNFeHelper2()
	{
		sefazPorScan = new HashMap<String, String>();
		scanPorSefaz = new HashMap<String, String>();
	}

	/**
	 * Carrega o mapeamento de séries SEFAZ e séries SCAN.
	 * 
	 * @throws Exception.
	 */
	private void carregaSeriesScan() throws Exception
	{
		// Each line must read 'sefazSerie=scanSerie'. For example, '1=900' stores 1→900 in
		// scanPorSefaz and 900→1 in sefazPorScan. Parts after a second '=' are ignored, and a
		// later line with the same key overwrites the earlier entry.
		String paramSerie = (String) MGECoreParameter.getParameter("series.nfe.scan");
		Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);
		for (String entry : mapSeriesScan)
		{
			String[] sefazScan = entry.split("=");
			if (sefazScan.length < 2)
			{
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E04873",
						new Exception("Parâmetro para mapeamento de série para SCAN com formato inválido.\n"
							+ "Conteúdo do parâmetro: " + paramSerie + "\n" + MSG_FOMATO_PARAM_SERIE_SCAN));
			}

			scanPorSefaz.put(sefazScan[0], sefazScan[1]);
			sefazPorScan.put(sefazScan[1], sefazScan[0]);
		}
	}
	
	/**
	 * Stores the user's contingency choice per company code. verificaContingenciaUsuario reads it
	 * when a company is configured with contingency 'D', so it must be called before gerarLotes
	 * for the choice to apply.
	 */
	public void adicionaContingencias(final Map<BigDecimal, String> contingenciasPorEmpresa)
	{
		contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
	}

	/**
	 * Rebuilds LoteNFe objects for notes that already carry a batch number, grouping them by batch
	 * within each company and model. Notes without a batch are marked not to send. The first note
	 * of a batch sets the batch's opcaoEnvio from its TPEMISNFE, and a later note with a different
	 * value throws CORE_E04874. Returns the number of distinct batches created.
	 */
	@Override
	protected int carregaLotes() throws Exception
	{
		int lotesCarregados = 0;

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				// Agrupa as notas do modelo por número de lote
				Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();

				// Para saber quantos lotes foram criados, precisamos processar e agrupar as notas
				for (DocumentoEletronico docEletronico : modeloDocumento.notas)
				{
					if (docEletronico.numeroLote == null)
					{
						// Nota não vinculada a lote
						docEletronico.enviar = false;
					}
					else
					{
						// The header is read for every note, including the first of a batch,
						// because its emission type both seeds and checks the batch's opcaoEnvio.
						LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);

						// Cabeçalho da nota, usado para ler o tipo de emissão
						DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
								"CabecalhoNota", 
								docEletronico.numeroUnico);
												
						if (loteNFe == null)
						{
							DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
									"LoteNotaFiscalEletronica", 
									docEletronico.numeroLote);

							loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
							lotesProcessados.put(loteNFe.numeroLote, loteNFe);
							modeloDocumento.lotes.add(loteNFe);
							loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
							lotesCarregados++;							
						}
						else
						{
							if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio)
							{
								throw (Exception) SKError.registry(
										TSLevel.ERROR,
										"CORE_E04874",
										new Exception("Notas do mesmo lote (" + docEletronico.numeroLote
											+ ") com tipos de emissão diferentes, verifique."));
							}
						}

						loteNFe.notas.add(docEletronico);
					}
				}
			}
		}

		return lotesCarregados;
	}
	
	/**
	 * Delegates to the inherited processarCompensacoes. gerarLotes calls it after
	 * processaRetornoLotes.
	 */
	@Override
	protected void processarCompensacao() throws Exception
	{
		processarCompensacoes();		
	}

	/**
	 * Pair of NUNOTA and error message. On the asynchronous path it is appended to a collection
	 * held in the session (see addNotaComErroSessao), so the whole batch does not fail.
	 */
	public static class NotaErro {
		private BigDecimal nuNota;
		private String erro;

		public NotaErro(BigDecimal nuNota, String erro)
		{
			this.nuNota = nuNota;
			this.erro = erro;
		}

		public BigDecimal getNuNota()
		{
			return nuNota;
		}

		public String getErro()
		{
			return erro;
		}
	}

	/**
	 * Before new batches are built, asks SEFAZ the situation of every note already placed in a
	 * batch (status 'I'), so it is not sent twice. Each note runs in its own transaction. A status
	 * that getStatusServicoNFe maps to -1 makes the note sendable again. Status 100 records the
	 * authorization, 110/301/302/303 record the denial, and other codes just keep the note from
	 * being sent. Afterwards it recomputes the notasAhEnviar flags that gerarLotes uses.
	 */
	private void consultarNotasQueJaForamEnviadas() throws Exception {
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (final DocumentoEletronico nfe : modeloDocumento.notas) {
					japeSession.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							try {
								// Notes in any other status return at once and keep their current
								// enviar flag.
								if (!"I".equals(nfe.status)) {
									return;
								}

								DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nfe.numeroUnico);
								// consultarStatusNotaPelaChave leaves its answer in the shared
								// respostaServico field, which is read on the next line.
								consultarStatusNotaPelaChave(empresa, cabVO);
								Element xmlRetorno = respostaServico.getElement();
								// Namespaces are stripped so that children can be found by plain
								// name with getChild.
								XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
								int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
								codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
								if (codigoStatus == -1) {
									nfe.enviar = true;
									return;
								}
								nfe.enviar = false;

								PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
								DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
								Element xmlProtocolo = null;
								// If the response lacks protNFe or infProt, the getChild chain
								// fails. The whole response is then printed to stdout under a tag
								// for log searching, and a registered error is thrown with the
								// original exception as its cause.
								try {
									xmlProtocolo = xmlRetorno.getChild("protNFe").getChild("infProt");
								} catch (Exception e) {
									System.out.println("[XML RESPOSTA PROTOCOLO]");
									XMLUtils.printFromDebug(xmlRetorno);
									Exception xmlInvalidoException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04875",
											new Exception("XML de resposta da SEFAZ inválido. O XML foi impresso no log do sistema com a tag [XML RESPOSTA PROTOCOLO]"));
									xmlInvalidoException.initCause(e);
									throw xmlInvalidoException;
								}
								Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
								String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

								switch (codigoStatus) {
								// Authorization: protocol number, receipt time and status 'A' are
								// set on the header. salvarXmlAutorizado writes the protocol XMLs
								// before the header entity is stored.
								case 100:
									/* Autorização do uso */
									notaVO.setProperty("NUMPROTOC", numeroProtocolo);
									notaVO.setProperty("DHPROTOC", dhRecebimento);
									notaVO.setProperty("STATUSNFE", "A");
									// Atualiza o status no objeto da nota
									nfe.status = "A";
									salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
									notaEntity.setValueObject((EntityVO) notaVO);
									break;

								// Denial: the same protocol fields with status 'D'. For
								// stock-moving notes (ATUALEST E or B) that carry global-serial
								// products while global serials are in use, the header is only
								// saved. Otherwise trocaTopDenegada replaces the operation type
								// and persists the header.
								case 110:
								case 301:
								case 302:
								case 303:
									/* Denegação do uso */
									numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
									notaVO.setProperty("NUMPROTOC", numeroProtocolo);
									notaVO.setProperty("DHPROTOC", dhRecebimento);
									notaVO.setProperty("STATUSNFE", "D");
									nfe.status = "D";
									// Se estiver configurado para usar serie global
									// notaPossuiProdutosComSerieGlobal
									// nao ira executar a tds.
									if (NumeroSerieGlobalHelper.usaSerieGlobal()
											&& "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1
											&& NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
										notaEntity.setValueObject((EntityVO) notaVO);
									} else {
										DocumentoEletronicoHelper.trocaTopDenegada(notaVO, dwfFacade, notaEntity);
									}
									salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
									break;

								// Any other code leaves the database untouched, but enviar was
								// already set to false above, so the note is not sent.
								default:
									break;
								}
							} catch (Exception e) {
								// Na geração de lote assíncrona o erro é registrado na sessão
								// junto com o número único da nota
								if (!isGeracaoLoteAssincrona()) {
									// Outside async generation the exception is rethrown. In async
									// mode it is printed, recorded in the session error list, the
									// note is excluded from sending, and
									// CanceledTransactionException rolls back only this note's
									// transaction.
									throw e;
								}

								e.printStackTrace();
								addNotaComErroSessao(new NotaErro(nfe.numeroUnico, e.getMessage()));
								nfe.enviar = false;
								// Cancela a transação desta nota
								throw new JapeSession.CanceledTransactionException();
							}
						}
					});
				}
			}
		}

		/*
		 * Atualiza a quais empresas devem ser enviadas notas.
		 */
		for (final Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Verifica se alguma das notas que ainda não foram enviadas..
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

	/**
	 * Drops companies that finished validation with no valid notes, so later steps do not build
	 * empty batches. Only companies whose UF uses DPEC are checked, unless async generation or
	 * basic validation is on. That matches the condition under which validarXmlsNotas counts
	 * notasValidas.
	 */
	@Override
	protected void removeEmpresasSemNotasValidas() {
		Iterator<Empresa> ite = empresas.iterator();
		while (ite.hasNext()) {
			Empresa e = ite.next();
			// Só valida as empresas cuja UF usa DPEC, na geração assíncrona ou com validação básica
			if (!ufUsaDpec(e.uf) && !isGeracaoLoteAssincrona() && !aplicarValidacaoBasica) {
				continue;
			}
			for (ModeloDocumento modeloDocumento : e.modelosDocumento.values()) {
				// Because && binds tighter than ||, this reads as (EPEC model with no valid DPEC
				// XML) or (no valid note at all). Either case removes the company. Example:
				// notasValidas 3 under model type 4 with notaDpecValidas 0 is removed.
				if (modeloDocumento.tipoEmissao == 4 && e.notaDpecValidas < 1 || e.notasValidas < 1) {
					ite.remove();
					break;
				}
			}
		}
	}

	/**
	 * Decides modeloDocumento.tipoEmissao for one company and model. -1 means undecided, and any
	 * other value returns at once, so the decision is made once per model. A SEFAZ status of 107
	 * is treated as the service being up and gives type 1 (normal). Otherwise
	 * determinaContingencia picks a contingency type or flags that the user must choose one.
	 */
	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		int codModDoc = modeloDocumento.codigo;
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		}

		// NFC-e path. Unless the NFC-e option is 'A' or the run is automatic, option 'B' tries
		// contingency first and queries SEFAZ only when no type came out, and any other option
		// relies on contingency alone. Option 'A', or an automatic run, queries SEFAZ first and
		// falls back to contingency.
		if (codModDoc == 65) {
			// Quando a opção de envio não é AUTOMÁTICO e a geração não é automática
			if (!"A".equals(empresa.tipoEnvioNFCe) && !geracaoAutomatica) {
				// Quando a opcao de Envio da NFC-e é Somente Online
				if ("B".equals(empresa.tipoEnvioNFCe)) {
					determinaContingencia(empresa, modeloDocumento);
					// Se não tem contingência ativa do usuário nem determinamos o tipo
					// de emissão
					// Consulta o status
					if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
						int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
						// Se o status é positivo o tipo de emissão é normal
						modeloDocumento.tipoEmissao = (statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao);
					}
				} else {
					determinaContingencia(empresa, modeloDocumento);
				}

			} else {
				// Consulta o status da SEFAZ para verificar o tipo de emissão
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				// Se o status é positivo o tipo de emissão é normal
				if (statusSEFAZ == 107) {
					modeloDocumento.tipoEmissao = 1;
				} else
					determinaContingencia(empresa, modeloDocumento);
			}
		} else {
			// NF-e path, using the same scheme keyed on tipoEnvio. 'A' queries status first, 'B'
			// tries contingency first and then status, and any other value uses contingency only.
			if ("A".equals(empresa.tipoEnvio)) {
				// Consulta o status da SEFAZ para verificar o tipo de emissão
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				// Se o status é positivo o tipo de emissão é normal
				if (statusSEFAZ == 107) {
					modeloDocumento.tipoEmissao = 1;
				} else
					determinaContingencia(empresa, modeloDocumento);
			} else if ("B".equals(empresa.tipoEnvio)) {
				determinaContingencia(empresa, modeloDocumento);
				// Se não tem contingência ativa do usuário nem determinamos o tipo de
				// emissão
				// Consulta o status
				if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
					int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
					// Se o status é positivo o tipo de emissão é normal
					modeloDocumento.tipoEmissao = (statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao);
				}
			} else {
				determinaContingencia(empresa, modeloDocumento);
			}
		}

		// Still undecided with no user choice pending means neither SEFAZ nor a contingency is
		// usable. When solicitarContingenciaUsuario is true, the -1 is left for
		// solicitarContingencias to turn into a client prompt.
		if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
			String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04876",
					new Exception(String.format(msg, empresa.codigo.intValue(), empresa.uf)));
		}
	}

	/**
	 * Queries service 1 (normal SEFAZ). A SanNFeException yields -1, so callers treat
	 * communication failures as 'not 107'. IlegalUfException is caught first and still propagates.
	 */
	private int getStatusSEFAZ(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSEFAZ = -1;
		try {
			statusSEFAZ = consultaStatusServico(empresa, 1, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException ignored) {
		}
		return statusSEFAZ;
	}

	/**
	 * Same as getStatusSEFAZ, but queries the NFC-e EPEC service code instead of service 1.
	 */
	private int getStatusEPECNFCE(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSEFAZ = -1;
		try {
			// Consulta o serviço de EPEC da NFC-e
			statusSEFAZ = consultaStatusServico(empresa, Integer.parseInt("997"), codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException ignored) {
		}
		return statusSEFAZ;
	}

	/**
	 * First applies any user-selected contingency. Only when no user choice is pending does it
	 * resolve the type from configuration: resolverTipoDeEnvioNFCE for model 65,
	 * determinaScanSvcDpec for the rest.
	 */
	private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento)
			throws Exception, IlegalUfException {
		verificaContingenciaUsuario(empresa);
		if (!empresa.solicitarContingenciaUsuario) {
			if (modeloDocumento.codigo == 65) {
				// Resolve tipo de emissão para a NFC-e
				resolverTipoDeEnvioNFCE(empresa, modeloDocumento);
			} else {
				// Resolve a contingência SVC/EPEC para a NF-e
				determinaScanSvcDpec(empresa, modeloDocumento);
			}
		}
	}

	/**
	 * 'D' in a contingency field means the user decides at send time. It is replaced by the choice
	 * given to adicionaContingencias, and when there is none, solicitarContingenciaUsuario becomes
	 * true. The NF-e field is checked before the NFC-e one, so a company with 'D' in both resolves
	 * only the NF-e field on a given call.
	 */
	private void verificaContingenciaUsuario(Empresa empresa) {
		if ("D".equals(empresa.contingencia)) {
			empresa.contingencia = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			// Verifica se a empresa selecionou alguma contingencia
			empresa.solicitarContingenciaUsuario = (empresa.contingencia == null);
		} else if ("D".equals(empresa.contingenciaNFCe)) {
			empresa.contingenciaNFCe = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			// Verifica se a empresa selecionou alguma contingencia
			empresa.solicitarContingenciaUsuario = (empresa.contingenciaNFCe == null);
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	/**
	 * Maps the company contingency to a type. For 6 or 7 it queries the UF's SVC service: status
	 * 107 or 113 gives SVC (6). Otherwise 7 becomes EPEC (4) and 6 becomes undecided (-1). Other
	 * types stay as getTipoDeEmissao returned them. Example: configured 7 with SVC answering -1
	 * gives 4.
	 */
	private void determinaScanSvcDpec(Empresa empresa, ModeloDocumento modeloDocumento)
			throws Exception, IlegalUfException {
		int codModDoc = modeloDocumento.codigo;
		modeloDocumento.tipoEmissao = NFeUtils.getTipoDeEmissao(empresa.contingencia);
		// Verifica o status SCAN, SVC-AN e SVC-RS
		if (modeloDocumento.tipoEmissao == 6 || modeloDocumento.tipoEmissao == 7) {
			int statusSVC = getStatusSVC(empresa, codModDoc);
			if (statusSVC == 107 || statusSVC == 113) {
				// Se o status é positivo o tipo de emissão é o de contingencia
				// SVC-ambiente (no caso SVC-AN ou SVC-RS)
				modeloDocumento.tipoEmissao = 6;
			} else {
				if (modeloDocumento.tipoEmissao == 7) {
					// Se o status negativo o tipo de emissão de autoria é a EPEC
					modeloDocumento.tipoEmissao = 4;
				} else {
					modeloDocumento.tipoEmissao = -1;
				}
			}
		}
	}

	/**
	 * Resolves NFC-e emission from contingenciaNFCe. Offline (9) is refused for UFs listed as EPEC
	 * NFC-e users, and under option 'B' it becomes normal when SEFAZ answers 107. EPEC (4)
	 * requires the UF to be listed and is kept when the EPEC service answers 107; otherwise it
	 * becomes normal under 'B' with SEFAZ up, or throws. 'N' becomes normal only under 'B' with
	 * SEFAZ up and throws otherwise. Any other value leaves the type undecided.
	 */
	private void resolverTipoDeEnvioNFCE(Empresa empresa, ModeloDocumento modeloDocumento)
			throws Exception, IlegalUfException {
		int codModDoc = modeloDocumento.codigo;

		modeloDocumento.tipoEmissao = NFeUtils.getTipoDeEmissao(empresa.contingenciaNFCe);
		String tipoEnvio = empresa.tipoEnvioNFCe;
		// Contingência Off-Line NFC-e
		if (modeloDocumento.tipoEmissao == 9) {
			Collection<String> empresasEpecNFCe = NFeUtils.getEmpresasUtilizamEpecNFCe();
			// Se a UF da empresa estiver no parâmetro de EPEC da NFC-e, a contingência off-line não pode ser usada
			if (empresasEpecNFCe.contains(empresa.uf)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04880",
						new IllegalStateException(
								"Atenção! Para utilizar \"Contingência Off-Line NFCe\" a UF da empresa não "
										+ "pode estar no parâmetro \"UFACEEPECNFCE\" que indica a utilização de EPEC."));
			}
			// Se o envio é On-Line, usa a emissão normal quando a SEFAZ estiver ativa
			if ("B".equals(tipoEnvio)) {
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				if (statusSEFAZ == 107) {
					// Se o status é positivo o tipo de emissão é SEFAZ ativo
					modeloDocumento.tipoEmissao = 1;
				}
			}
			// EPEC-NFCE
		} else if (modeloDocumento.tipoEmissao == 4) {
			Collection<String> empresasEpecNFCe = NFeUtils.getEmpresasUtilizamEpecNFCe();
			// Se a UF da empresa não estiver no parâmetro de EPEC da NFC-e, a EPEC não pode ser usada
			if (!empresasEpecNFCe.contains(empresa.uf)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04878",
						new IllegalStateException(
								"Atenção! A UF não aceita nota NFC-e em contingência EPEC. Utilize a \"Contingência Off-Line NFC-e\"."));
			}

			int statusEPEC = getStatusEPECNFCE(empresa, codModDoc);
			// Com o serviço de EPEC ativo mantém a emissão em EPEC
			if (statusEPEC == 107) {
				return;
			}

			// Se o Envio é On-Line valida o estado da SEFAZ.
			if ("B".equals(tipoEnvio)) {
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				// Se o status é positivo o tipo de emissão é SEFAZ ativo
				if (statusSEFAZ == 107) {
					modeloDocumento.tipoEmissao = 1;
					return;
				}
			}
			throw (IllegalStateException) SKError
					.registry(TSLevel.ERROR, "CORE_E04879",
							new IllegalStateException("Atenção! A UF não está com a SEFAZ ativa, "
									+ "nem com o serviço de EPEC ativo e a \"Contingência Off-Line NFC-e\" não é aceita. "
									+ "Será necessário utilizar o SAT através do FastService como contingência para essa nota."));
		} else {
			// Não usar contingência
			if ("N".equals(empresa.contingenciaNFCe)) {
				if ("B".equals(tipoEnvio)) {
					int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
					// Se o status é positivo o tipo de emissão é SEFAZ ativo
					if (statusSEFAZ == 107) {
						modeloDocumento.tipoEmissao = 1;
						return;
					}
				}
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04877",
						new IllegalStateException(
								"'Atenção! A UF não está com a SEFAZ ativa e a contingência configurada/escolhida foi a \"Não usar contingência\"."));
			} else {
				modeloDocumento.tipoEmissao = -1;
			}
		}
	}

	/**
	 * Finds which SVC service serves the company's UF and queries its status. A SanNFeException
	 * yields -1, as in getStatusSEFAZ.
	 */
	private int getStatusSVC(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSVC = -1;

		int servico = SvcPorUf.buscaSvcPorUf(empresa.uf);

		// Consulta o status do SVC da UF
		try {
			statusSVC = consultaStatusServico(empresa, servico, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException ignored) {
		}
		return statusSVC;
	}

	/**
	 * Returns cStat of the status service for a UF and service code, and leaves the matching
	 * response in respostaServico. A cached 107 for the same UF and service avoids the web call.
	 * Only 107 is cached, so an unavailable service is asked again on every call. When the answer
	 * has dhRecbto, the per-UF clock is updated (and, from layout 502, the time zone); events and
	 * EPEC timestamps read that clock later.
	 */
	private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {
		StatusServicoCache.CacheInfo cacheInfo = StatusServicoCache.getInstance().getUltimoStatus(empresa.uf,
				servico);
		if (cacheInfo != null) {
			respostaServico = cacheInfo.nfeServiceReturn;
			return cacheInfo.cStat;
		}

		Element consStatServ = new Element("consStatServ");
		XMLUtils.setAttibuteValue(consStatServ, "versao", NFeUtils.getVersaoTag("consStatServ", codModDoc, empresa.versaoNFe));
		XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consStatServ, "cUF", empresa.ufIbge);
		XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");

		Map<String, String> params = new HashMap<>();
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", String.valueOf(servico));
		params.put("versaoQrCode", empresa.versaoQrCode);

		try {
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception ignored) {
		}

		addCustomParams(params, codModDoc, empresa.versaoNFe);

		XMLUtils.setNamespaceRecursively(consStatServ, Constants.NAMESPACE);

		// Cleared first, so a failing call does not leave the previous answer in the field.
		respostaServico = null;
		respostaServico = SanNFe.validatorVersion().nfeStatusServicoNF(new Document(consStatServ), params);
        // cStat is read with the NF-e namespace, because this answer is not namespace-stripped.
        Element cStat = respostaServico.getElement().getChild("cStat", Constants.NAMESPACE);

		Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(), ".//dhRecbto");
		if (null != dhRecebElement) {
			NfeTimeZone.getInstance().updateUfTime(empresa.uf,
					new Timestamp(formatDhRecebimento.parse(dhRecebElement.getText()).getTime()));
			if (ComercialUtils.getVersaoNFeEmpresa(codModDoc,empresa.versaoNFe) >= 502) {
				NfeTimeZone.getInstance().updateUfTimeZone(empresa.uf, dhRecebElement.getText());
			}
		}

		int cStatRet = Integer.valueOf(cStat.getText()).intValue();

		if (cStatRet == 107) {
			StatusServicoCache.getInstance().updateCache(empresa.uf, servico, cStatRet, respostaServico);
		}

		return cStatRet;
	}

	/*
	 * Adiciona a tag infNFeSupl (QR Code) ao XML das NFC-e e salva o XML da nota
	 */
	private void adicionaInfSuplementarNoXml() throws Exception {
		// The UF list is tested with indexOf, a plain substring match. Only model-65 notes that
		// have XML get infNFeSupl, and each changed XML is saved to ArquivoNFe in its own
		// transaction. It runs after gerarUrlQRCode has filled qrCodePorNota.
		String ufsQrCodeNfce = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("mge.ufs.qrcode.xml.nfce").toString());

		for (Empresa empresa : empresas) {
			// Verifica apenas empresas da uf que utilizam a tag infNFeSupl no xml
			if (ufsQrCodeNfce.indexOf(empresa.uf) > -1) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					if (modeloDocumento.codigo != 65) {
						continue;
					}
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {
						if (nfe.xml != null) {
							addInfNfeSupl(empresa, nfe.xml, nfe.numeroUnico);
							XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE);

							japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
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

	/*
	 * Insere os dados infNFeSupl com QrCode e UrlChave da nota
	 */
	public void addInfNfeSupl(Empresa empresa, Element nfe, BigDecimal nuNota) throws Exception {
		// Builds infNFeSupl with qrCode, plus urlChave from version 600, and inserts it at content
		// position 1 of the NFe element. Nothing is inserted when the note has no QR code.
		Element infNfeSupl = new Element("infNFeSupl");
		
		// Adiciona as tags QrCode e UrlChave (para a versão 6) no XML
		if (addQrCode(infNfeSupl, nuNota)) {
			if (empresa.versaoNFe >= 600) {
				addUrlChave(infNfeSupl, nuNota);
			}

			// Adiciona a tag infNFeSupl abaixo da tag infNfe no xml.
			nfe.addContent(1, infNfeSupl);
		}
	}

	/*
	 * MÉTODO RESPONSÁVEL POR ADICIONAR AO XML DA NFE O QRCODE 
	 */
	private boolean addQrCode(Element infNfeSupl, BigDecimal nuNota) throws Exception {
		// The QR code is added as CDATA so its URL characters need no escaping. An empty code
		// returns false, and addInfNfeSupl then leaves the XML unchanged.
		String qrCode = getQrCode(nuNota);
		if (!qrCode.isEmpty()) {
			XMLUtils.addCDATAContentElement(infNfeSupl, "qrCode", qrCode);
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty string, never null, when the map is unset or has no entry for the note.
	 */
	private String getQrCode(BigDecimal nuNota) throws Exception {
        String qrCode = "";
        if (qrCodePorNota != null && qrCodePorNota.containsKey(nuNota)) {
            qrCode = qrCodePorNota.get(nuNota);
        }
        return qrCode;
    }

	/**
	 * DPEC registration data returned by consultaNotaDPECPorChave. Either field may stay null when
	 * the answer lacks it, and atualizaNotaDPEC treats that as not registered.
	 */
	private class DadosDPEC {
		private Timestamp dhRecbtoNota;
		private String nRegDPEC;
	}

	/**
	 * Arguments for gerarXMLNota, bundled so the transaction block can capture them. The shared
	 * iterator lets the callee advance through the model's note list and remove notes from it.
	 */
	private static class XMLNotaParam {
		ModeloDocumento modeloDocumento;
		Empresa empresa;
		GeradorXmlNFe2 geradorXmlNFe;
		Iterator<DocumentoEletronico> ite;
		Timestamp dhAtualServidorSefaz;
		boolean tipoEmissaoResolvido;
		// Variavel apenas para ser usado no encaminhamento de log de nota que estiver
		// dando erro
		BigDecimal ultDocProcessado;
	}

	/**
	 * Arguments for gerarXMLNotaEPEC. nomeElemento and ehDPEC choose between the DPEC layout
	 * (resNFe) and the EPEC layout (dest).
	 */
	private static class XMLNotaEPECParam {
		GeradorXmlNFe2 geradorXmlNFe;
		Empresa empresa;
		ModeloDocumento modeloDocumento;
		DocumentoEletronico nfe;
		String nomeElemento;
		boolean ehDPEC;
	}

	/**
	 * Generates the XML of every loaded note. For type-4 models it then builds the emitter block
	 * and each note's contingency XML. With a transaction already open, everything runs inside it.
	 * Otherwise each note gets its own transaction, and in async generation a failing note is
	 * recorded, removed from the model, and only its transaction is rolled back. The generator's
	 * resources are released at the end.
	 */
	@Override
	protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
		GeradorXmlNFe2 geradorXmlNFe = GeradorXmlNFe2.getInstance();
		for (final Empresa empresa : empresas) {
			RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
			// The SEFAZ clock for the UF is captured once per company. EPEC notes use it as their
			// emission time.
			final Timestamp dhAtualServidorSefaz = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// The loop body never calls next(). gerarXMLNota advances the shared iterator
				// itself, which is why the iterator is passed in.
				for (final Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					XMLNotaParam params = new XMLNotaParam();
					params.modeloDocumento = modeloDocumento;
					params.empresa = empresa;
					params.geradorXmlNFe = geradorXmlNFe;
					params.ite = ite;
					params.dhAtualServidorSefaz = dhAtualServidorSefaz;
					params.tipoEmissaoResolvido = tipoEmissaoResolvido;
					if (JapeSession.getCurrentSession() != null
							&& JapeSession.getCurrentSession().hasTransaction()) {
						gerarXMLNota(params);
					} else {
						japeSession.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								try {
									gerarXMLNota(params);
								} catch (Exception e) {
									if (isGeracaoLoteAssincrona()) {
										addNotaComErroSessao(new ServicosNFeHelper2.NotaErro(params.ultDocProcessado, e.getMessage()));
										ite.remove();
										throw new JapeSession.CanceledTransactionException();
									} else {
										throw e;
									}
								}

							}
						});
					}
				}
				// Runs after all main XMLs exist, because gerarXMLNota sets the dhEmissEpec and
				// fusoEmissEpec used by the contingency XML. UFs in the DPEC list get a resNFe
				// element flagged as DPEC; the others get the EPEC dest layout.
				if (modeloDocumento.tipoEmissao == 4) {
					empresa.xmlEmitenteDpec = geradorXmlNFe.gerarEmitenteDPEC(empresa.codigo);
					String nomeElemento = "dest";
					boolean ehDPEC = false;
					if (ufUsaDpec(empresa.uf)) {
						nomeElemento = "resNFe";
						ehDPEC = true;
					}
					for (final Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
						final DocumentoEletronico nfe = ite.next();
						XMLNotaEPECParam params = new XMLNotaEPECParam();
						params.geradorXmlNFe = geradorXmlNFe;
						params.empresa = empresa;
						params.modeloDocumento = modeloDocumento;
						params.nfe = nfe;
						params.nomeElemento = nomeElemento;
						params.ehDPEC = ehDPEC;
						if (JapeSession.getCurrentSession() != null
								&& JapeSession.getCurrentSession().hasTransaction()) {
							gerarXMLNotaEPEC(params);
						} else {
							japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									try {
										gerarXMLNotaEPEC(params);
									} catch (Exception e) {
										if (isGeracaoLoteAssincrona()) {
											addNotaComErroSessao(new ServicosNFeHelper2.NotaErro(nfe.numeroUnico, e.getMessage()));
											ite.remove();
											throw new JapeSession.CanceledTransactionException();
										} else {
											throw e;
										}
									}
								}
							});
						}
					}

				}
			}
		}
		geradorXmlNFe.releaseResources();
	}

	/**
	 * Handles one note. A type-4 note that has a DPEC date but no registration number is first
	 * checked against DPEC: if registered it becomes 'S', otherwise emission falls back to normal
	 * and the key is dropped. A note already past validation, or marked 2 or 9, has its XML
	 * reloaded or regenerated. A new or rejected note gets a key and fresh XML. A note already
	 * sent by EPEC that is not being emitted normally is removed from the run.
	 */
	private void gerarXMLNota(XMLNotaParam params) throws Exception {
		ModeloDocumento modeloDocumento = params.modeloDocumento;
		Empresa empresa = params.empresa;
		GeradorXmlNFe2 geradorXmlNFe = params.geradorXmlNFe;
		Iterator<DocumentoEletronico> ite = params.ite;
		Timestamp dhAtualServidorSefaz = params.dhAtualServidorSefaz;
		boolean tipoEmissaoResolvido = params.tipoEmissaoResolvido;

		DocumentoEletronico nfe = ite.next();
		params.ultDocProcessado = nfe.numeroUnico;
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		if (notaVO.asInt("TPEMISNFE") == 4
				&& StringUtils.isNotEmpty(notaVO.getProperty("DHREGDPEC"))
				&& StringUtils.isEmpty((Object) notaVO.getProperty("NUMREGDPEC"))) {

			// Registro DPEC sem numero: consulta o registro e, se nao houver, volta a nota para emissao normal
			DadosDPEC dadosDPEC = consultaNotaDPECPorChave(nfe.numeroUnico);
			// The fallback sets the whole model's type to 1, which affects every note of that
			// model in this run.
			if (!atualizaNotaDPEC(notaEntity, dadosDPEC)) {
				modeloDocumento.tipoEmissao = 1;
				nfe.chave = null;
			} else {
				nfe.status = "S";
			}
		}

		final boolean enviadaEpec = notaJaEnviadaEPEC(notaVO);
		// First branch: notes whose status is set and is neither V nor R, or notes of type 2 or 9.
		// The else branch covers notes with no status or with V/R that are not 2/9; these get a
		// key and new XML.
		if (nfe.status != null && "V-R".indexOf(nfe.status) <= -1
				|| notaVO.asInt("TPEMISNFE") == 2
				|| notaVO.asInt("TPEMISNFE") == 9) {

			/*
			 * So pode gerar danfe seg a NFe, quando a mesma nao tiver sido validada. Ou,
			 * ela estiver em scan /sv
			 */
			if ((notaVO.asInt("TPEMISNFE") == 2
					|| notaVO.asInt("TPEMISNFE") == 9)
					&& nfe.status != null && "V-R".indexOf(nfe.status) > -1) {

				// A 2/9 note in V or R is expected to keep its key. A missing key throws
				// CORE_E04881 naming the status.
				if (nfe.chave == null) {
					String status = "R".equals(nfe.status) ? "Aguardando Correção" : "Erro de Validação";
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04881", new Exception("Erro interno: a nota "
							+ nfe.numeroUnico
							+ " está marcada como Danfe de segurança e possui status \""
							+ status
							+ "\" mas não tem uma chave NFE."));
				}

				if (!tipoEmissaoResolvido) {
					resolveTiposEmissao(empresa, modeloDocumento);
				}

				// A nfe so pode ir para danfe seg se a mesma estiver em sefaz no momento de ser
				// validada, pois caso o sefaz
				// estiver off e a nota ficar em "Erro de validação", excepcionalmente ela pode
				// seguir para o fluxo normal
				// para ser validada
				boolean gerandoDanfeSegParaCorrecaoValidacao = "V".equals(nfe.status)
						&& (modeloDocumento.tipoEmissao == 2
								|| modeloDocumento.tipoEmissao == 9);

				// Example: status 'V' with the model resolved to 2 is allowed, and the status is
				// then cleared. Status 'R' with model 2 throws unless SEFAZ (1) is the active
				// type.
				if (modeloDocumento.tipoEmissao != 1
						&& !gerandoDanfeSegParaCorrecaoValidacao) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04882",
							new Exception(
									"Danfe de Segurança só pode ser enviado se o serviço ativo for SEFAZ e o serviço ativo no momento não é SEFAZ."));
				}

				nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave, nfe.dhEmissEpec, nfe.fusoEmissEpec);
				hasValorLiquidoItemNfe = geradorXmlNFe.hasValorLiquidoItemNfe();
				// Voltamos o status para null, pois
				// a partir daqui a nota agora eh de segurança e ainda nao foi enviada para nova
				// autorizacao de uso
				if (gerandoDanfeSegParaCorrecaoValidacao) {
					updateStatusNota(nfe, null);
				}

			} else if ("I".equals(nfe.status)) {
				// A note in 'I' (already in a batch) keeps its stored XML and is not sent again
				// here. If the model's current type differs from the note's type, the note is
				// dropped from this run.
				int tipoEmissaoNota = notaVO.asInt("TPEMISNFE");
				if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {
					ite.remove();
					return;
				}
				nfe.enviar = false;
				carregarXmlNota(notaVO, nfe);
			} else if ("S".equals(nfe.status)) {
				// 'S' (contingency registered) reuses the stored XML. If loading fails but the
				// note has a number and a key, the XML is rebuilt with that same key.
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
				// Any other status, for example 'A', 'E' or 'D', simply reloads the stored XML.
				carregarXmlNota(notaVO, nfe);
			}
		} else {
			boolean salvaChaveCab = true;
			// An unnumbered note (NUMNOTA 0) gets number 1 only for XML generation. Its key is
			// discarded and the header is not written here, because numerarNotas later assigns the
			// real number and key and patches the XML.
			if (notaVO.asInt("NUMNOTA") == 0) {
				salvaChaveCab = false;
				notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
				nfe.chave = null;
			}

			if (!tipoEmissaoResolvido) {
				resolveTiposEmissao(empresa, modeloDocumento);
			}

			// Descarta a chave gerada para outro tipo de emissao, a menos que a nota
			// ja tenha sido enviada em EPEC
			if (nfe.chave != null && nfe.chave.getTipoEmissao() != modeloDocumento.tipoEmissao && !enviadaEpec) {
				nfe.chave = null;
			}

			// SVC keys are built with the UF's SVC code as their emission type; all other types
			// use the model type directly. A key that still cannot be built throws CORE_E04883.
			if (nfe.chave == null) {
				if (modeloDocumento.tipoEmissao == 6) {
					nfe.chave = ChaveNFe.montaChaveNFe(notaVO, SvcPorUf.buscaSvcPorUf(empresa.uf));
				} else {
					nfe.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
				}

				if (nfe.chave == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04883", new IllegalStateException("Chave NF-e da nota não foi gerada."));
				}
			}

			// EPEC emission takes the SEFAZ clock and UF time zone. A note previously sent in EPEC
			// reuses the stored DHEMISSEPEC and FUSOEMISSEPEC.
			if (modeloDocumento.tipoEmissao == 4) {
				nfe.dhEmissEpec = dhAtualServidorSefaz;
				nfe.fusoEmissEpec = NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);
			} else if (enviadaEpec) {
				nfe.dhEmissEpec = notaVO.asTimestamp("DHEMISSEPEC");
				nfe.fusoEmissEpec = notaVO.asString("FUSOEMISSEPEC");
			}

			nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave, nfe.dhEmissEpec, nfe.fusoEmissEpec);
			hasValorLiquidoItemNfe = geradorXmlNFe.hasValorLiquidoItemNfe();
			if (salvaChaveCab) {
				salvaChaveCabNota(notaVO, nfe, empresa.ambiente);
				notaEntity.setValueObject(notaVO);
			}
		}
		// Notes already registered by EPEC may only go to SEFAZ as normal emission. Under any
		// other type they are removed from the run and an occurrence is recorded.
		if (enviadaEpec && modeloDocumento.tipoEmissao != 1) {
			ite.remove();
			adicionaAcompanhamento(nfe, "Nota enviada anteriormente para contingência EPEC. Só pode ser autorizada pela SEFAZ.");
		}
	}

	/**
	 * Builds the DPEC/EPEC XML of a note not yet registered and stores the EPEC emission time and
	 * time zone on the header; gerarXMLNota reuses them on later runs. A registered note only gets
	 * an occurrence, so its xmlDpec stays null and gerarLotesDpec skips it.
	 */
	private void gerarXMLNotaEPEC(XMLNotaEPECParam params) throws Exception {
		GeradorXmlNFe2 geradorXmlNFe = params.geradorXmlNFe;
		Empresa empresa = params.empresa;
		ModeloDocumento modeloDocumento = params.modeloDocumento;
		DocumentoEletronico nfe = params.nfe;
		String nomeElemento = params.nomeElemento;
		boolean ehDPEC = params.ehDPEC;

		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
				new Object[]{nfe.numeroUnico});
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		boolean enviadaEpec = notaJaEnviadaEPEC(cabVO);
		if (!enviadaEpec) {
			nfe.xmlDpec = geradorXmlNFe.gerarXmlDpec(nfe.numeroUnico, nfe.chave, nomeElemento, ehDPEC, empresa,
					nfe.dhEmissEpec, modeloDocumento, nfe.fusoEmissEpec);
			cabVO.setProperty("DHEMISSEPEC", nfe.dhEmissEpec);
			cabVO.setProperty("FUSOEMISSEPEC", nfe.fusoEmissEpec);
			cabEntity.setValueObject(cabVO);
		} else {
			String ocorrencia = "Nota já enviada em contingência, verifique nas preferências da empresa se o Tipo de Envio NF-e está correto.";
			adicionaAcompanhamento(nfe, ocorrencia);
		}
	}

	/**
	 * True only when both DHREGDPEC and NUMREGDPEC are filled. A date without a number counts as
	 * not sent.
	 */
	private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {
		return (!(StringUtils.isEmpty((Object) vo.getProperty("DHREGDPEC"))
				|| StringUtils.isEmpty((Object) vo.getProperty("NUMREGDPEC"))));
	}

	/**
	 * With both a date and a number from the DPEC query, marks the header 'S', stores those values
	 * and returns true. Otherwise it clears the key and DHREGDPEC, sets TPEMISNFE back to 1 and
	 * returns false. The entity is written in both cases.
	 */
	private boolean atualizaNotaDPEC(PersistentLocalEntity notaEntity, DadosDPEC dadosDPEC) throws Exception {
		boolean atualizou = false;
		DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
		if (dadosDPEC.dhRecbtoNota == null || StringUtils.isEmpty(dadosDPEC.nRegDPEC)) {
			cabVO.setProperty("CHAVENFE", null);
			cabVO.setProperty("DHREGDPEC", null);
			cabVO.setProperty("TPEMISNFE", new BigDecimal(1));
		} else {
			cabVO.setProperty("STATUSNFE", "S");
			cabVO.setProperty("NUMREGDPEC", dadosDPEC.nRegDPEC);
			cabVO.setProperty("DHREGDPEC", dadosDPEC.dhRecbtoNota);
			atualizou = true;
		}

		notaEntity.setValueObject(cabVO);
		return atualizou;
	}

	/**
	 * Loads stored XML instead of generating it. For each note it resolves the model type and
	 * drops NF-e notes whose stored type differs from the model's, unless they were already sent
	 * ('E' or 'I') in a contingency. It then loads each kept note's XML. Throws CORE_E04885 when
	 * no note could be loaded.
	 */
	@Override
	protected void carregarXmlNotas() throws Exception {
		int numNotasCarregadas = 0;

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					final DocumentoEletronico docEletronico = ite.next();
					// Called for every note, but resolveTiposEmissao returns at once once the
					// model's type is decided.
					resolveTiposEmissao(empresa, modeloDocumento);
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							docEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					int tipoEmissaoNota = notaVO.asInt("TPEMISNFE");

					if (docEletronico.codModDoc != 65 && tipoEmissaoNota != modeloDocumento.tipoEmissao) {
						// Se for EPEC, DPEC, SCAN e já tiver sido enviada para o respectivo
						// serviço, manter a nota.
						if ((tipoEmissaoNota == 4
								|| tipoEmissaoNota == 2
								|| (tipoEmissaoNota == 9))
								&& ("E".equals(docEletronico.status) || "I".equals(docEletronico.status))) {
							// Already-sent EPEC/DPEC, security DANFE or offline notes are kept,
							// and every batch of the model is switched to the model's current
							// type.
							for (final LoteNFe loteNFe : modeloDocumento.lotes) {
								loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
							}
						} else {
							// Already-sent SVC notes (6 or 7) are kept. Every batch then uses the
							// UF's SVC code and the model becomes 6.
							if ((tipoEmissaoNota == 6
									|| tipoEmissaoNota == 7)
									&& ("E".equals(docEletronico.status) || "I".equals(docEletronico.status))) {
								for (LoteNFe loteNFe : modeloDocumento.lotes) {
									loteNFe.opcaoEnvio = SvcPorUf.buscaSvcPorUf(empresa.uf);
									modeloDocumento.tipoEmissao = 6;
								}
							} else {
								ite.remove();
								continue;
							}
						}
					}
					carregarXmlNota(notaVO, docEletronico);

					// A kept note without a key cannot be queried or batched, so this throws
					// CORE_E04884.
					if (docEletronico.chave == null) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04884", new IllegalStateException("Chave NF-e da nota não foi carregada."));
					}
					numNotasCarregadas++;
				}
			}
		}

		// Zero loaded notes means every note was dropped above, which the message attributes to
		// the receiving service being unavailable.
		if (numNotasCarregadas == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04885", new IllegalStateException(
					"Não foi possivel buscar autorização de nenhuma das notas selecionadas.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento."));
		}
	}

	/**
	 * Schema-validates unsigned note XMLs, each wrapped in a one-note enviNFe with idLote 1, and
	 * counts the valid ones in empresa.notasValidas. Already-signed notes count as valid without
	 * validation. Invalid notes go through tratarXmlInvalido. For type-4 models it also validates
	 * each envDPEC, counts notaDpecValidas, and removes failing notes with their errors recorded.
	 */
	@Override
	protected void validarXmlsNotas() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			if (ufUsaDpec(empresa.uf) || isGeracaoLoteAssincrona() || aplicarValidacaoBasica)
			{
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("idLote", "1");
					params.put("uf", empresa.uf);
					params.put("cnpj", empresa.cgc);
					params.put("tipoAmbiente", empresa.ambiente);
					try
					{
						params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
					}
					catch (Exception ignored)
					{
					}
					if (modeloDocumento.tipoEmissao == 6)
					{
						params.put("opcaoEnvio", String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
					}
					else
					{
						params.put("opcaoEnvio", "1");
					}
					// The map is shared by all notes of the model. addCustomParams overwrites tipo
					// and versao for each note.
					Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
					while (ite.hasNext())
					{
						DocumentoEletronico nfe = ite.next();
						if (nfe == null)
						{
							ite.remove();
							continue;
						}
						addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);
						if (nfe.xmlAssinado)
						{
							empresa.notasValidas++;
							continue;
						}
						Element enviNFe = new Element("enviNFe");
						XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", nfe.codModDoc, empresa.versaoNFe));
						XMLUtils.addContentElement(enviNFe, "idLote", "1");
						addIndicadorProcessamento(enviNFe, nfe.codModDoc, empresa);
						enviNFe.addContent(nfe.xml); //Nota Fiscal Eletronica
						XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);
						try
						{
							Document nfeDoc = new Document(enviNFe);
							SanNFe.validatorVersion().validarNota(nfeDoc, params);
							empresa.notasValidas++;
						}
						catch (Exception e)
						{
							tratarXmlInvalido(ite, nfe, e);
						}
						finally
						{
							// Detaching in finally makes nfe.xml parentless again, whether
							// validation passed or failed, so the next step can wrap it.
							nfe.xml.detach();
						}
					}
					// For type 4, opcaoEnvio 4 and versao 1.00 overwrite what the normal loop put
					// in the map, so DPEC validation runs with these values.
					if (modeloDocumento.tipoEmissao == 4)
					{
						params.put("opcaoEnvio", String.valueOf(4));
						params.put("versao", "1.00");
						Iterator<DocumentoEletronico> ite1 = modeloDocumento.notas.iterator();
						while (ite1.hasNext())
						{
							DocumentoEletronico nfe = ite1.next();
							if (nfe == null)
							{
								ite1.remove();
								continue;
							}
							Element envDpec = new Element("envDPEC");
							XMLUtils.setAttibuteValue(envDpec, "versao", NFeUtils.getVersaoTag("envDPEC", nfe.codModDoc, empresa.versaoNFe));
							Element infDpec = new Element("infDPEC");
							XMLUtils.setAttibuteValue(infDpec, "Id", "DPEC" + empresa.cgc);
							infDpec.addContent(empresa.xmlEmitenteDpec);
							infDpec.addContent(nfe.xmlDpec);
							envDpec.addContent(infDpec);
							XMLUtils.setNamespaceRecursively(envDpec, Constants.NAMESPACE);
							try
							{
								SanNFe.validatorVersion().validarDPEC(new Document(envDpec), params);
								empresa.notaDpecValidas++;
							}
							catch (Exception e)
							{
								ite1.remove();
								String erros = formatErrorMessage(e.getMessage());
								notasComErroValidacaoBasica.add(nfe);
								errosValidacaoBasica.put(nfe.numeroUnico, erros);
							}
							finally
							{
								// The emitter element is shared by every note, so both it and the
								// note's DPEC XML are detached after each attempt.
								empresa.xmlEmitenteDpec.detach();
								nfe.xmlDpec.detach();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Convenience overload: prints after generation and treats the run as not automatic.
	 */
	public void gerarLotes(Collection<BigDecimal> numerosNotas) throws Exception
	{
		gerarLotes(numerosNotas, true);
	}

	/**
	 * Gera lotes e envia para o servidor
	 *
	 * @throws Exception
	 */
	public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao) throws Exception
	{
		gerarLotes(numerosNotas, solicitarImpressao, false);
	}

	/**
	 * Gera lotes e envia para o servidor
	 *
	 * @throws Exception
	 */
	public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao, boolean geracaoAutomatica) throws Exception
	{
		// Steps, in order: load companies and notes, check registered environments, prompt for
		// contingency if needed, update negotiation dates (and optionally due dates), generate
		// XML, optional basic validation, number, sign, build QR codes and infNFeSupl, re-query
		// notes already batched, build and send batches, fetch and apply protocols, print, e-mail
		// and save pending authorizations. An empty collection returns before anything else.
		if (numerosNotas.isEmpty())
		{
			return;
		}
		this.geracaoAutomatica = geracaoAutomatica;
		// validarLicencaDeUso runs before the try, so a license failure returns before any session
		// is opened or closed here.
		japeSession = null;
		validarLicencaDeUso();
		try
		{
			isGerandoLote = true;
			japeSession = JapeSession.open();

			// A dump session is opened only when the SSL handshake retry system property is above
			// 1. The outer finally closes it either way.
			if (Integer.getInteger("retry.number.ssl.handshake.exception", 1) > 1)
			{
				SanNFe.validatorVersion().openNFeDumpSession();
			}

			try
			{
				carregaEmpresasAgrupandoNotas(numerosNotas);
				if (empresas.isEmpty())
				{
					return;
				}
				for (Empresa empresa : empresas)
				{
					RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
				}
				// When any company needs the user to choose a contingency, a client event is
				// raised and the run stops before generating anything.
				if (solicitarContingencias())
				{
					return;
				}
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						atualizaDataNegociacao();
					}
				});
				if (paramRecalcVencAntesAprovar)
				{
					japeSession.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							recalcularVencimentoFinanceiro();
						}
					});
				}

				// In async mode, generation runs outside a wrapping transaction, so gerarXmlNotas
				// gives each note its own transaction and can drop failing ones. Otherwise every
				// note is generated inside one transaction.
				if (isGeracaoLoteAssincrona())
				{
					gerarXmlNotas();
				}
				else
				{
					japeSession.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							gerarXmlNotas();
						}
					});
				}

				//Se setado a opção para aplicar a validação basica ou geração assincrona do xml-NFe
				//a validação basica, usada para retirar da remessa algumas notas que falharam na geração do xml.
				if (aplicarValidacaoBasica || isGeracaoLoteAssincrona())
				{
					validarXmlsNotas();
					removeEmpresasSemNotasValidas();
				}

				numerarNotas();
				assinarXmlsNotas();
				gerarUrlQRCode();
				adicionaInfSuplementarNoXml();
				consultarNotasQueJaForamEnviadas();
				gerarLotes();
				enviarLotes();

				// Lets a caller stop after sending, through the session property, and fetch
				// protocols later.
				if (JapeSession.getPropertyAsBoolean("nfe.para.processamento.apos.envio.lote", false))
				{
					return; //não processar
				}

				buscarProcessamentoLotes();
				processaRetornoLotes();
				// Print requests collected while generating remittance notes are added to the
				// report only when the session asks for them.
				if (JapeSession.getPropertyAsBoolean("adiciona.impressao.nota.remessa.relatorio.servico", Boolean.FALSE) && impressaoSolicitada != null && !impressaoSolicitada.isEmpty())
				{
					relatorioServicos.addImpressoesSolicitadas(impressaoSolicitada);
				}
				processarCompensacao();
				if (solicitarImpressao)
				{
					// nuNota is used only by the optional timing log.
					BigDecimal nuNota = numerosNotas.iterator().next();
					long inicio = System.currentTimeMillis();
					try
					{
						solicitaImpressoes();
					}
					finally
					{
						if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false))
						{
							System.out.println(String.format("NUNOTA[%s] - Impressões NFE (gerarLotes): %s ms ", nuNota, System.currentTimeMillis() - inicio));
						}
					}
				}
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						enviarEmails();
					}
				});
				//salva as notas pendentes de autorização para consulta posterior
				if (!listNotasPendentesAutorizacao.isEmpty())
				{
					japeSession.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							salvarNotasPendentesAutorizacao();
						}
					});
				}
			}
			finally
			{
				// In async mode the pending list is also saved in finally, so notes sent before a
				// later failure are still recorded. salvarNotasPendentesAutorizacao clears the
				// list, so a normal run does not save it twice.
				if (isGeracaoLoteAssincrona() && !listNotasPendentesAutorizacao.isEmpty())
				{
					japeSession.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							salvarNotasPendentesAutorizacao();
						}
					});
				}
				// Occurrences are persisted whether or not the steps above threw. After a
				// connection failure (the inherited houveFalhaConexao flag), every loaded note's
				// STATUSNFE is cleared.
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
			// Remittance notes and financial grouping run after the inner finally, so they run
			// only when the main steps did not throw.
			processarNotasRemessa();

			processarAgrupamentoFinanceiro(solicitarImpressao);
		}
		finally
		{
			isGerandoLote = false;
			JapeSession.close(japeSession);
			SanNFe.validatorVersion().closeNFeDumpSession();
		}
	}

	private void gerarXmlNotas() throws Exception, SQLException
	{
		gerarXmlNotas(false);
	}

	/**
	 * Resolves every model's emission type and collects the companies whose configuration leaves
	 * the contingency to the user; a company may appear once per model. If any are found, they are
	 * sent to the client as an event and true makes gerarLotes stop. One NFC-e model marks the
	 * whole list with tipoContingencia 'NFCe'.
	 */
	private boolean solicitarContingencias() throws Exception
	{
		Element listaEmpresas = new Element("listaEmpresas");
		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				resolveTiposEmissao(empresa, modeloDocumento);
				if (empresa.solicitarContingenciaUsuario)
				{
					Element empresaElement = new Element("empresa");
					XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
					XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
					if (modeloDocumento.codigo == 65)
					{
						XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "NFCe");
					}
					listaEmpresas.addContent(empresaElement);
				}

			}
		}
		if (listaEmpresas.getChildren("empresa") != null && !listaEmpresas.getChildren("empresa").isEmpty())
		{
			ServiceContext currentContext = ServiceContext.getCurrent();
			currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);
			return true;
		}
		return false;
	}

	/**
	 * Runs processaNumeracaoNota for every note, inside the current transaction when one exists,
	 * or one transaction per note otherwise. In async mode a failing note is recorded, removed
	 * from the list, and only its transaction is rolled back.
	 */
	private void numerarNotas() throws Exception
	{
		final NumeracaoNotaHelper helper = new NumeracaoNotaHelper();
		for (final Empresa empresa : empresas)
		{
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext())
				{
					final DocumentoEletronico nfe = ite.next();
					if (JapeSession.getCurrentSession().hasTransaction())
					{
						processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
					}
					else
					{
						japeSession.execWithTX(new JapeSession.TXBlock()
						{

							@Override
							public void doWithTx() throws Exception
							{
								try
								{
									processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
								}
								catch (Exception e)
								{
									if (isGeracaoLoteAssincrona())
									{
										addNotaComErroSessao(new NotaErro(nfe.numeroUnico, e.getMessage()));
										ite.remove();
										throw new JapeSession.CanceledTransactionException();
									}
									else
									{
										throw e;
									}
								}

							}
						});
					}
				}
			}
		}
	}

	/**
	 * Gives an unnumbered note its final number and key and patches the generated XML to match:
	 * the infNFe Id, cNF, serie, nNF, tpEmis, cDV, the EPEC/DPEC key and Id, and the number in
	 * nFat or cobr. Notes already numbered only get TPAMBNFE updated. A normal emission with a
	 * SCAN series is first moved back to its mapped SEFAZ series.
	 */
	private void processaNumeracaoNota(DocumentoEletronico nfe, Empresa empresa,
			ModeloDocumento modeloDocumento, NumeracaoNotaHelper helper)
			throws Exception, PersistenceException {
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		String serieNota = notaVO.asString("SERIENOTA");
		// versaoNT 0 means not configured and is treated as the newest (9999). Together with the
		// other conditions below, that selects the nFat-only update.
		int versaoNT = empresa.versaoNT == 0 ? 9999 : empresa.versaoNT;
		// Example: with '1=900' loaded, series 900 under type 1 becomes 1. If there is no mapping,
		// sefazPorScan returns null and ehSerieScan rejects it with CORE_E04889; a mapped series
		// that is still SCAN throws CORE_E04886.
		if (modeloDocumento.tipoEmissao == 1 && ehSerieScan(serieNota)) {
			serieNota = sefazPorScan.get(serieNota);
			if (ehSerieScan(serieNota)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04886",
						new IllegalStateException("A nota " + nfe.numeroUnico +
								" não pode ser enviada para SEFAZ " +
								" com a série " + serieNota));
			}
		}
		notaVO.setProperty("SERIENOTA", serieNota);
		if (notaVO.asInt("NUMNOTA") == 0) {
			helper.numerarNota(notaVO);
			if (modeloDocumento.tipoEmissao == 6) {
				nfe.chave = ChaveNFe.montaChaveNFe(notaVO, SvcPorUf.buscaSvcPorUf(empresa.uf));
			} else {
				nfe.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
			}
			salvaChaveCabNota(notaVO, nfe, empresa.ambiente);
			// Only for EPEC, not DPEC: the event Id becomes 'ID' + '110140' + key + sequence '01'.
			// infEvento is looked up with and without namespace, since the XML may not be
			// namespaced yet.
			if (modeloDocumento.tipoEmissao == 4
					&& !ufUsaDpec(empresa.uf)) {
				Element infEvento = nfe.xmlDpec.getChild("infEvento", Constants.NAMESPACE);
				if (infEvento == null) {
					infEvento = nfe.xmlDpec.getChild("infEvento");
				}
				StringBuilder idBuf = new StringBuilder();
				idBuf.append("ID").append("110140").append(nfe.chave.getChave()).append(StringUtils.stringZero("1", 2));
				infEvento.setAttribute("Id", idBuf.toString());
			}
			Element infNFe = nfe.xml.getChild("infNFe", Constants.NAMESPACE);
			XMLUtils.setAttibuteValue(infNFe, "Id", "NFe" + nfe.chave.getChave());
			Element ide = infNFe.getChild("ide", Constants.NAMESPACE);
			XMLUtils.setText(ide.getChild("cNF", Constants.NAMESPACE), nfe.chave.getNumeroAleatorio());
			XMLUtils.setText(ide.getChild("serie", Constants.NAMESPACE), notaVO.getProperty("SERIENOTA"));
			XMLUtils.setText(ide.getChild("nNF", Constants.NAMESPACE), nfe.chave.getNumeroNota());
			XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE), nfe.chave.getTipoEmissao());
			XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE), nfe.chave.getDigitoVerificador());
			// chNFe may sit directly under xmlDpec, with or without namespace, or under infEvento.
			// The three lookups cover those layouts.
			if (modeloDocumento.tipoEmissao == 4) {
				Element chNfeElemDpec = nfe.xmlDpec.getChild("chNFe", Constants.NAMESPACE);
				if (chNfeElemDpec == null) {
					chNfeElemDpec = nfe.xmlDpec.getChild("chNFe");
				}

				if(chNfeElemDpec == null) {
					Element inf = nfe.xmlDpec.getChild("infEvento");
					chNfeElemDpec = inf.getChild("chNFe");
				}

				XMLUtils.setText(chNfeElemDpec, nfe.chave.getChave());
			}
			// Layout 600 or newer, a UF not in the v160b list and the newest NT update only nFat.
			// Otherwise the cobr block, including every dup number, is renumbered.
			if (ComercialUtils.getVersaoNFeEmpresa(modeloDocumento.codigo, empresa.versaoNFe) >= 600
					&& paramUFsOmitemV160b.indexOf(empresa.uf) <= -1 && versaoNT >= 9999) {
				atualizaNFat(nfe.chave.getNumeroNota(), infNFe);
			} else {
				atualizarNumNotaCobranca(infNFe, nfe.chave.getNumeroNota());
			}
			notaEntity.setValueObject((EntityVO) notaVO);
		} else {
			notaVO.setProperty("TPAMBNFE", empresa.ambiente);
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	/**
	 * Rewrites nFat and each nDup of the form 'number-parcel' with the new number padded to 9
	 * digits. Example: numNota 123 turns nDup '000000001-02' into '000000123-02'. Values without
	 * exactly one '-' are left unchanged. Null arguments throw CORE_E04887 or CORE_E04888.
	 */
	private void atualizarNumNotaCobranca(Element infNfe, final BigDecimal numNota) throws Exception
	{
		if (infNfe == null)
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E04887", new Exception("Elemento infNFe não informado."));
		}
		if (numNota == null)
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E04888", new Exception("Número da Nota não informado."));
		}
		Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "//cobr");
		if (cobrElem != null)
		{
			//Dados da Fatura:
			atualizaNFat(numNota, cobrElem);

			XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator()
			{
				@Override
				public void nextChild(Element dupElem) throws Exception
				{
					String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
					if (nDup != null)
					{
						String[] numNotaENumParcela = nDup.split("-");

						if (numNotaENumParcela.length == 2)
						{
							String novoNDup = StringUtils.stringZero(numNota, 9) + "-" + numNotaENumParcela[1];

							XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
						}
					}
				}
			});
		}
	}

	/**
	 * Sets the first nFat found under fat to the number. Does nothing when there is none.
	 */
	private void atualizaNFat(BigDecimal numNota, Element element) {
		Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(element, "//fat//nFat");
		if (fatElem != null) {
			XMLUtils.setText(fatElem, numNota);
		}
	}

	/**
	 * Series 0–889 and 920–969 are SEFAZ series; any other number counts as SCAN. Null or empty
	 * throws CORE_E04889, and a non-numeric series throws NumberFormatException. Examples: '1' →
	 * false, '900' → true, '950' → false.
	 */
	private static boolean ehSerieScan(String serieNota) {
		if (StringUtils.getEmptyAsNull(serieNota) == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04889", new IllegalArgumentException("Verificação de série para SCAN falhou. Verifique o parâmetro: 'SERIENFESCAN'.\n Esse Parâmetro deve ter o seguinte conteúdo:\nO valor esperado é xxx=yyy. Onde: xxx é a série da nota e yyy a série da nota para SCAN."));
		}

		int serie = Integer.parseInt(serieNota);
		boolean isSerieSefaz = (serie >= 0 && serie <= 889) || (serie >= 920 && serie <= 969);
		return isSerieSefaz ? false : true;
	}

    /**
     * For each model-65 note without a stored QR code URL, asks SanNFe to build the QR code from
     * its XML using the company's NFC-e token and token sequence (padded to 6 digits). The text
     * goes into qrCodePorNota and then, in one transaction, into ArquivoNFe.QRCODE. A missing
     * token or a sequence of 0 or less throws before any call. opcaoEnvio starts at 1 for each
     * company and becomes 9 for offline models.
     */
    private void gerarUrlQRCode() throws Exception {
        Map<String, String> params = new HashMap<>();

        if (qrCodePorNota == null) {
            qrCodePorNota = new HashMap<>();
        } else if (!qrCodePorNota.isEmpty())
            qrCodePorNota.clear();

        for (Empresa empresa : empresas) {
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambiente);
            params.put("opcaoEnvio", "1");
            params.put("versaoQrCode", empresa.versaoQrCode);
            try {
                params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
            } catch (Exception ignored) {
            }
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                if (modeloDocumento.codigo != 65) continue;
                if (modeloDocumento.tipoEmissao == 9) {
                    params.put("opcaoEnvio", "9");
                }

                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    // Notes whose stored URL was loaded by carregarXmlNota are not rebuilt.
                    if (!StringUtils.isEmpty(nfe.urlQRCode)) continue;

                    if (StringUtils.isEmpty(empresa.tokenNFCe)) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04890",
                                new Exception("Erro na geração do QR Code. Empresa " + empresa.codigo + " não possui Token NFC-e configurado."));
                    } else if (empresa.seqTokenNFCe <= 0) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04891",
                                new Exception("Erro na geração do QR Code. Sequencial do Token NFC-e: '" +
                                        empresa.tokenNFCe + "'. Deve ser maior que zero. Empresa " + empresa.codigo));
                    }

                    params.put("token", empresa.tokenNFCe);
                    params.put("seqToken", StringUtils.stringZero(empresa.seqTokenNFCe, 6));

                    addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

                    Element notasElem = new Element("notas");
                    // The note XML travels as CDATA inside a 'nota' element tagged with nuNota,
                    // and the result is read back from nota/qrCode. A missing qrCode throws
                    // CORE_E04892.
                    Element notaElem = XMLUtils.buildCDATAElement("nota", XMLUtils.elementToString(nfe.xml));
                    XMLUtils.setAttibuteValue(notaElem, "nuNota", nfe.numeroUnico);
                    notasElem.addContent(notaElem);
                    NFeServiceReturn retornoServico = SanNFe.validatorVersion().montarQRCode(new Document(notasElem), params);
                    Element returnElement = retornoServico.getElement();
                    Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//nota/qrCode");

                    if (qrCodeElem == null)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04892",
                                new Exception("Erro interno: O serviço do Sannfe não retornou XML válido de QRCode."));

                    qrCodePorNota.put(nfe.numeroUnico, qrCodeElem.getText());
                }

            }
        }
        // Persisting starts only after every note was processed, so an exception in the loop
        // leaves ArquivoNFe untouched.
        if (qrCodePorNota.size() != 0) {
            japeSession.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    for (Map.Entry<BigDecimal, String> entrySet : qrCodePorNota.entrySet()) {
                        PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", entrySet.getKey());
                        DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
                        arquivoNFeVo.setProperty("QRCODE", entrySet.getValue());
                        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                    }
                }
            });
        }
    }

    private void assinarXmlsNotas() throws Exception {
        assinarXmlsNotas(false);
    }

    /**
     * Signs each unsigned note through SanNFe inside a one-note enviNFe and replaces nfe.xml with
     * the signed NFe element. It then saves the XML to ArquivoNFe, directly when temTxAutomatica
     * says a transaction is already open, or in its own transaction otherwise. Signing errors go
     * to tratarXmlInvalido, and notes loaded from storage are skipped as already signed.
     */
    private void assinarXmlsNotas(final boolean temTxAutomatica) throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);
                if (modeloDocumento.tipoEmissao == 6) {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                } else {
                    params.put("opcaoEnvio", "1");
                }
                try {
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                } catch (Exception ignored) {
                }

                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();

                while (ite.hasNext()) {
                    final DocumentoEletronico nfe = ite.next();

                    if (nfe.xmlAssinado) continue;

                    addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

                    Element enviNFe = new Element("enviNFe");
                    XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", nfe.codModDoc, empresa.versaoNFe));
                    XMLUtils.addContentElement(enviNFe, "idLote", "1");
                    addIndicadorProcessamento(enviNFe, nfe.codModDoc, empresa);
                    enviNFe.addContent(nfe.xml);
                    XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);

                    NFeServiceReturn retornoServico = null;
                    try {
                        retornoServico = SanNFe.validatorVersion().assinarXml(new Document(enviNFe), params);
                        if (retornoServico != null) {
                            Element returnElement = retornoServico.getXmlSigned().getRootElement();
                            // The signed document is the enviNFe wrapper. Its NFe child becomes
                            // the note's XML.
                            nfe.xml = (Element) returnElement.getChild("NFe", Constants.NAMESPACE);
                            nfe.xmlAssinado = true;
                            if (temTxAutomatica)
                                salvarXmlNota(nfe);
                            else
                                japeSession.execWithTX(new JapeSession.TXBlock() {
                                    public void doWithTx() throws Exception {
                                        salvarXmlNota(nfe);
                                    }
                                });
                        }
                    } catch (Exception e) {
                        tratarXmlInvalido(ite, nfe, e);
                    } finally {
                        // After success this detaches the new signed element from the returned
                        // document. After a failure it frees the unsigned element from the
                        // wrapper.
                        nfe.xml.detach();
                    }
                }
            }
        }
    }

    /**
     * Upserts the note's ArquivoNFe row with CHAVENFE and the serialized XML. An existing row is
     * updated, and a FinderException leads to creating one. A note without a key throws before
     * anything is written.
     */
    private void salvarXmlNota(DocumentoEletronico nfe) throws Exception {
        PersistentLocalEntity arquivoNFeEntity = null;
        DynamicVO arquivoNFeVO = null;
        try {
            arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nfe.numeroUnico);
            arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();
        } catch (FinderException e) {
            arquivoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
            arquivoNFeVO.setProperty("NUNOTA", nfe.numeroUnico);
        }

        if (nfe.chave == null || nfe.chave.getChave() == null)
            throw new Exception("Erro interno. Campo CHAVENFE não pode ser nulo para nota " + nfe.numeroUnico);
        else {
            arquivoNFeVO.setProperty("CHAVENFE", nfe.chave.getChave());
            arquivoNFeVO.setProperty("XML", xmlOut.outputString(nfe.xml).toCharArray());

            if (arquivoNFeEntity != null)
                arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
            else
                dwfFacade.createEntity("ArquivoNFe", (EntityVO) arquivoNFeVO);
        }
    }

    /**
     * Builds batches only for companies with notes to send. Types 1 and 6 go through
     * gerarLotesSefaz, type 4 through gerarLotesDpec. Types 2 and 9 get no batch.
     */
    private void gerarLotes() throws Exception {
        for (final Empresa empresa : empresas) {
            if (!empresa.notasAhEnviar) continue;

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                if (modeloDocumento.tipoEmissao == 1 || modeloDocumento.tipoEmissao == 6) {
                    gerarLotesSefaz(empresa, modeloDocumento);

                } else if (modeloDocumento.tipoEmissao == 4) { // DPEC e EPEC
                    gerarLotesDpec(empresa, modeloDocumento);
                }
            }
        }
    }

    /**
     * Splits the model's sendable notes into batches, each persisted in its own transaction with a
     * number from the TGFNUM sequence. A new batch starts when the note would push the batch past
     * 500,000 bytes (XML size plus 50), when the batch already holds maximoNotasPorLote notes, or,
     * with synchronous sending, for every note after the first. Each note is then stamped with the
     * batch and status 'I' in its own transaction. Example: synchronous NF-e with 3 notes gives 3
     * batches.
     */
    private void gerarLotesSefaz(final Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
        if (modeloDocumento.notas == null || modeloDocumento.notas.size() < 1) return;

        LoteNFe novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
        final LoteNFe loteNFe = novoLoteNFe;

        japeSession.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                persistirLote(empresa, loteNFe);
            }
        });
        modeloDocumento.addLote(novoLoteNFe, empresa.uf);

        int tamanhoEstimado;
        int countNota = 0;
        for (final DocumentoEletronico notaFiscalEletronica : modeloDocumento.notas) {
            if (!notaFiscalEletronica.enviar) continue;
            countNota++;

            // Tamanho do XML da nota com margem de erro de 50 bytes.
            int tamanhoXmlNotaEmBytes = getXmlSizeInBytes(notaFiscalEletronica.xml) + 50;

            /**
             Valida o limite do lote, para que o tamanho total não
             ultrapasse 500.000 bytes.
             */
            tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteNFe.tamanhoLote;

            // Com envio síncrono, cada lote leva uma única nota.
            if (tamanhoEstimado > 500000
                    || novoLoteNFe.notas.size() >= empresa.maximoNotasPorLote
                    || ((modeloDocumento.codigo == 55 && empresa.envioSincronoNfe
                    || modeloDocumento.codigo == 65 && empresa.envioSincronoNfce) && countNota > 1)) {
                novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
                final LoteNFe loteNFe2 = novoLoteNFe;
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistirLote(empresa, loteNFe2);
                    }
                });
                modeloDocumento.addLote(novoLoteNFe, empresa.uf);
            }

            novoLoteNFe.addNota(notaFiscalEletronica, tamanhoXmlNotaEmBytes);

            final LoteNFe loteNFe3 = novoLoteNFe;

            japeSession.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", notaFiscalEletronica.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    notaVO.setProperty("NULOTENFE", loteNFe3.numeroLote);
                    notaVO.setProperty("STATUSNFE", "I");
                    notaVO.setProperty("VLRLIQITEMNFE", hasValorLiquidoItemNfe ? "S" : "N");
                    notaEntity.setValueObject((EntityVO) notaVO);

                    notaFiscalEletronica.status = "I";
                }
            });
        }	// Fim do FOR notaFiscalEletronica
    }

    /**
     * Groups notes that have contingency XML into batches kept in empresa.lotesDpec, with the same
     * 500,000-byte and maximoNotasPorLote limits applied to the DPEC XML size. Each batch is
     * persisted when its first note arrives. Outside DPEC UFs the last batch may hold at most 20
     * notes, or CORE_E04893 is thrown.
     */
    private void gerarLotesDpec(Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception {
        LoteNFe loteNFe = buildLoteNFe();
        boolean loteEhNovo = true;
        final Empresa empresa2 = empresa;
        empresa.lotesDpec.add(loteNFe);
        for (final DocumentoEletronico nfe : modeloDocumento.notas) {
            if (nfe.xmlDpec == null) continue;
            int xmlSizeBytes = getXmlSizeInBytes(nfe.xmlDpec);
            if (loteNFe.tamanhoLote + xmlSizeBytes > 500000 || loteNFe.notas.size() >= empresa.maximoNotasPorLote) {
                loteNFe = buildLoteNFe();
                loteEhNovo = true;
                empresa.lotesDpec.add(loteNFe);
            }
            if (loteEhNovo) {

                final LoteNFe lotePersistente = loteNFe;
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        persistirLote(empresa2, lotePersistente);
                    }
                });
                loteEhNovo = false;
            }

            loteNFe.notas.add(nfe);
            loteNFe.tamanhoLote += xmlSizeBytes;

            loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
            loteNFe.codModDoc = nfe.codModDoc;
        }

        if (!ufUsaDpec(empresa.uf) && loteNFe.notas.size() > 20) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04893",
                    new Exception("Lote deve ser enviado com o máximo de 20 (vinte) notas."));
        }
    }

    /**
     * 	Envia os lotes de cada modelo, e processa o retorno.
     * 	Utiliza a opcaoEnvio de cada modelo, e não da empresa como um todo, já que podem ser diferentes.
     */
    private void enviarLotes() throws Exception {
        // opcaoEnvio is the UF's SVC code for type 6 and the type itself otherwise. Types 1 and 6
        // request authorization of their batches. Type 4 first marks the notes as 4 on the header,
        // then sends DPEC or the EPEC event depending on the UF list. Types 2 and 9 send nothing.
        for (final Empresa empresa : empresas) {

            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Map<String, String> params = new HashMap<>();
                params.put("xmlAssinado", "true");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);
                params.put("versaoQrCode", empresa.versaoQrCode);
                if (modeloDocumento.tipoEmissao == 6) {
                    params.put("opcaoEnvio", String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
                } else {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                }
                try {
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                } catch (Exception ignored) {
                }

                switch (modeloDocumento.tipoEmissao) {
                    case 1:
                        solicitarAutorizacao(empresa, params, modeloDocumento);
                        break;
                    case 6:
                        solicitarAutorizacao(empresa, params, modeloDocumento);
                        break;
                    case 4:
                        marcarNotasDpec(empresa);
                        if (ufUsaDpec(empresa.uf))
                            enviarDpec(empresa, params);
                        else
                            enviarEpec(empresa, params, modeloDocumento);
                        break;
                }
            }
        }
    }

    /**
     * Sends each batch as enviNFe, with idLote set to the batch number and indSinc added from
     * layout 502, then records the answer in a transaction. Asynchronous models store the receipt
     * number on the batch, or the status and reason as an observation. Synchronous models hand the
     * answer to tratarProtNfe. An empty batch throws CORE_E04894.
     */
    private void solicitarAutorizacao(final Empresa empresa, Map<String, String> params, final ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException {
        for (final LoteNFe loteNfe : modeloDocumento.lotes) {
            if (loteNfe.notas.size() < 1) throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04894",
                    new IllegalStateException("Lote de NF-e está vazio!"));

            params.put("idLote", String.valueOf(loteNfe.numeroLote));

            addCustomParams(params, loteNfe.codModDoc, empresa.versaoNFe);

            Element enviNFe = new Element("enviNFe");
            XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", loteNfe.codModDoc, empresa.versaoNFe));
            XMLUtils.addContentElement(enviNFe, "idLote", loteNfe.numeroLote);
            addIndicadorProcessamento(enviNFe, loteNfe.codModDoc, empresa);
            XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);

            for (DocumentoEletronico nfe : loteNfe.notas) {
                enviNFe.addContent(nfe.xml);
            }

            NFeServiceReturn retornoSefaz = null;

            long inicio = System.currentTimeMillis();
            try {
                Document nfeDoc = new Document(enviNFe);
                retornoSefaz = SanNFe.validatorVersion().nfeRecepcaoLote(nfeDoc, params);
            } catch (Exception e) {
                // Schema errors are rethrown as CORE_E04895 with a formatted message. When the
                // error names ISSQN and the session property for a service sent with a product
                // outside DF is set, a hint about mixed notes is put first.
                if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
                    String errorMessage = formatErrorMessage(e.getMessage());

                    // Serviço configurado que só pode ser emitido como NF-e em nota mista
                    if (errorMessage.contains("'ISSQN'") && JapeSession.getProperty("xml.enviado.com.produto.uf.diferente.de.df") != null) {
                        errorMessage = "Nota com código do serviço " + JapeSession.getProperty("xml.enviado.com.produto.uf.diferente.de.df") + " configurado na tela de serviço, somente pode ser emitido como NF-e em caso de nota mista (produtos e serviços)\n" +
                                "Realize a configuração correta do serviço. \n\n" + errorMessage;
                    }
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04895", new IllegalStateException(errorMessage));
                } else throw e;
            } finally {

                if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                    DocumentoEletronico nfe = loteNfe.notas.iterator().next();
                    System.out.println(String.format("NUNOTA[%s] - Envio de lote NFE (solicitarAutorizacao): %s ms ", nfe.numeroUnico, System.currentTimeMillis() - inicio));
                }
                // The NFe children are removed in finally, so every note XML is freed from this
                // enviNFe whether or not the call failed.
                enviNFe.removeChildren("NFe", Constants.NAMESPACE);
            }
            // Only a null return from SanNFe gets here. That batch is then skipped.
            if (retornoSefaz == null) {
                continue;
            }

            final Element xmlRetorno = retornoSefaz.getElement();
            XMLUtils.setNamespaceRecursively(xmlRetorno, null);	// Limpa os namespaces do XML a fim de facilitar o acesso aos nodes

            japeSession.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                    String observacao = null;
                    String numeroRecebimento = null;

                    // Asynchronous sending: cStat 103 goes to tratarInfRec, which saves the
                    // receipt and marks the notes 'E'. Any other code is kept as 'code - reason'
                    // in OBSERVACAO with a null receipt number.
                    if ((loteNfe.codModDoc == 55 && !empresa.envioSincronoNfe)
                            || (loteNfe.codModDoc == 65 && !empresa.envioSincronoNfce)) {
                        if (statusServico == 103) {
                            numeroRecebimento = tratarInfRec(empresa, modeloDocumento, loteNfe, xmlRetorno);
                        } else {
                            observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
                        }
                        PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteNfe.numeroLote);
                        DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
                        loteVO.setProperty("NUMRECEB", numeroRecebimento);
                        loteVO.setProperty("DHRECEB", parseDataRecebimento(xmlRetorno));
                        loteVO.setProperty("OBSERVACAO", observacao);
                        loteEntity.setValueObject((EntityVO) loteVO);
                    } else if ((loteNfe.codModDoc == 55 && empresa.envioSincronoNfe)
                            || (loteNfe.codModDoc == 65 && empresa.envioSincronoNfce)) {
                        tratarProtNfe(loteNfe, xmlRetorno);
                    }
                }
            });
        }	// Fim do FOR lotesNota
    }

	/**
	 * Closes every open automatic contingency of types 2, 3, 4 or 9 for the company by setting
	 * DHFECHAMENTO to now. tratarInfRec calls it when a non-SVC batch is received.
	 */
	private void fechaContingencias(Empresa empresa) throws Exception {
		FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFE IN (2,3,4,9) AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL");
		finder.setFinderArguments(new Object[] { empresa.codigo });
		Collection<PersistentLocalEntity> contingencias = this.dwfFacade.findByDynamicFinder(finder);
		for (PersistentLocalEntity contingenciaEntity : contingencias) {
			DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
			contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
			contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
		}
	}

	/**
	 * Sets TPEMISNFE 4 on every note of the company's DPEC batches, in one transaction.
	 */
	private void marcarNotasDpec(final Empresa empresa) throws Exception {
		this.japeSession.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				for (LoteNFe loteNfe : empresa.lotesDpec)
					ServicosNFeHelper2.this.marcarNotasComo(loteNfe.notas, 4);
			}
		});
	}

	/**
	 * Writes the emission type on each note's header. The caller provides the transaction.
	 */
	private void marcarNotasComo(List<DocumentoEletronico> listaNotas, int tipoEmissao) throws Exception, PersistenceException {
		for (DocumentoEletronico nfe : listaNotas) {
			PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(tipoEmissao));
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	/**
	 * Collects the EPEC XML of every note in the company's DPEC batches, along with a
	 * key-to-NUNOTA map that the event uses to update notes from per-key answers. All of them go
	 * out as one EPEC event. Nothing is sent when no note has EPEC XML.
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
			epecEvento.empresa = empresa;
			epecEvento.modeloDocumento = modeloDocumento;
			String texto = "Nota enviada para EPEC";
			epecEvento.enviar(null, texto);
		}
	}

	/**
	 * Sends one envDPEC per DPEC batch, containing the emitter block and the resNFe of each note
	 * not yet registered. sincronizarDpec checks each note first; those it finds registered go to
	 * notasEnviadasDpec and are left out. The batch is sent only when at least one note was
	 * included.
	 */
	private void enviarDpec(Empresa empresa, Map<String, String> params) throws Exception {
		for (LoteNFe loteNfe : empresa.lotesDpec) {
			params.put("idLote", String.valueOf(loteNfe.numeroLote));
			addCustomParams(params, loteNfe.codModDoc, empresa.versaoNFe);
			Element envDpec = new Element("envDPEC");
			XMLUtils.setAttibuteValue(envDpec, "versao", NFeUtils.getVersaoTag("envDPEC", loteNfe.codModDoc, empresa.versaoNFe));
			Element infDpec = new Element("infDPEC");
			XMLUtils.setAttibuteValue(infDpec, "Id", "DPEC" + empresa.cgc);
			// The emitter element is shared by every batch, so it is detached from the previous
			// infDPEC before being added again.
			empresa.xmlEmitenteDpec.detach();
			infDpec.addContent(empresa.xmlEmitenteDpec);
			boolean podeEnviarDpec = false;
			for (DocumentoEletronico nfe : loteNfe.notas) {
				if (!sincronizarDpec(nfe)) {
					infDpec.addContent(nfe.xmlDpec.detach());
					podeEnviarDpec = true; continue;
				}
				this.notasEnviadasDpec.add(nfe);
			}
			envDpec.addContent(infDpec);
			XMLUtils.setNamespaceRecursively(envDpec, Constants.NAMESPACE);
			if (podeEnviarDpec) {
				this.respostaServico = SanNFe.validatorVersion().sceRecepcaoDPEC(new Document(envDpec), params);
				Element xmlRetorno = this.respostaServico.getElement();
				XMLUtils.setNamespaceRecursively(xmlRetorno, null);
				final Element infoRetornoDpec = xmlRetorno.getChild("infDPECReg");
				// The infDPECReg status is normalized first. -1 records the reason on the note
				// with the rejected key. 124 stores the registration number and time on every
				// included note, clears its batch, and opens or reuses a DPEC contingency. Other
				// statuses change nothing.
				final int status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(XMLUtils.getContentChildAsBigDecimal(infoRetornoDpec, "cStat").intValue());
				this.japeSession.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						switch (status) {
							case -1:
								// rejeição: registra o motivo na primeira nota ainda não sincronizada com a chave rejeitada
								String chaveErrada = XMLUtils.getContentChildAsString(infoRetornoDpec, "chNFe");
								for (DocumentoEletronico nfe : loteNfe.notas) {
									if (!ServicosNFeHelper2.this.notasEnviadasDpec.contains(nfe) && chaveErrada != null && chaveErrada.equals(nfe.chave.getChave())) {
										ServicosNFeHelper2.this.adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(infoRetornoDpec, "xMotivo"));
										ServicosNFeHelper2.this.relatorioServicos.avisos.put(nfe.numeroUnico, XMLUtils.getContentChildAsString(infoRetornoDpec, "xMotivo"));
										break;
									}
								}
								break;
							case 124:
								for (DocumentoEletronico nfe : loteNfe.notas) {
									if (!ServicosNFeHelper2.this.notasEnviadasDpec.contains(nfe)) {
										nfe.status = "S";
										PersistentLocalEntity notaEntity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
										DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
										notaVO.setProperty("STATUSNFE", "S");
										notaVO.setProperty("NULOTENFE", null);
										String numeroRecebimento = XMLUtils.getContentChildAsString(infoRetornoDpec, "nRegDPEC");
										String dhRecebimento = XMLUtils.getContentChildAsString(infoRetornoDpec, "dhRegDPEC");
										notaVO.setProperty("NUMREGDPEC", numeroRecebimento);
										notaVO.setProperty("DHREGDPEC",
												new Timestamp(DocumentoEletronicoHelper.formatDhRecebimento.parse(dhRecebimento).getTime()));
										notaEntity.setValueObject((EntityVO) notaVO);
									}
								}
								ServicosNFeHelper2.this.adicionaContingencia(empresa, loteNfe.notas, 4, "Contingência DPEC em decorrência de problemas técnicos.");
								break;
						}
					}
				});
			}
		}
	}

	/**
	 * Finds an open contingency for the company and type (SVC uses the UF's SVC code), looking for
	 * a manual ('M') one first, then an automatic ('A') one. When neither exists, an automatic one
	 * is created with the justification and read back. The notes are linked only when the
	 * contingency has no linked notes yet, so a reused contingency keeps its first set.
	 */
	private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception {
		DynamicVO contingenciaVO = null;
		Collection<DynamicVO> contingencias = null;
		FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL");
		Object[] finderArguments = null;
		if (tipoEmissao == 6) {
			finderArguments = new Object[] { empresa.codigo, SvcPorUf.buscaSvcPorUf(empresa.uf), "M" };
		} else {
			finderArguments = new Object[] { empresa.codigo, tipoEmissao, "M" };
		}
		finder.setFinderArguments(finderArguments);
		contingencias = this.dwfFacade.findByDynamicFinderAsVO(finder);
		if (contingencias.isEmpty()) {
			// sem contingência manual aberta: procura uma automática e, se não houver, cria
			finderArguments[2] = "A";
			finder.setFinderArguments(finderArguments);
			contingencias = this.dwfFacade.findByDynamicFinderAsVO(finder);
			if (contingencias.isEmpty()) {
				contingenciaVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("Contingencia");
				contingenciaVO.setProperty("CODEMP", empresa.codigo);
				contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
				if (tipoEmissao == 6) {
					contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
				} else {
					contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(tipoEmissao));
				}
				contingenciaVO.setProperty("TIPOCONTING", "A");
				contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);
				this.dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
			}
			contingencias = this.dwfFacade.findByDynamicFinderAsVO(finder);
		} 
		contingenciaVO = contingencias.iterator().next();
		FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia", "this.NUCONTING = " + contingenciaVO.asBigDecimal("NUCONTING"));
		Collection<DynamicVO> notasContingencias = this.dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);
		if (notasContingencias.isEmpty()) {
			for (DocumentoEletronico nfe : notas) {
				DynamicVO notaContingenciaVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
				notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
				notaContingenciaVO.setProperty("NUNOTA", nfe.numeroUnico);
				this.dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
			} 
		}
	}

	/**
	 * Fetches the processing result of asynchronously sent batches for models other than 2, 4 and
	 * 9. In async mode it only queues the notes in 'E' as pending. Otherwise it queries by receipt
	 * number (consReciNFe), or, when incluirStatusEnviada is set or there is no receipt, by the
	 * single note's key (consSitNFe), and passes each answer to tratarProtNfe.
	 */
	@Override
	protected void buscarProcessamentoLotes() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (Empresa empresa : this.empresas) {
			// isGerandoLote keeps standalone protocol queries synchronous, even for UFs in the
			// async list.
			boolean isAssincrono = (isGerandoLote && (isGeracaoLoteAssincrona() || this.paramListUFNFeAssincrona.contains(empresa.uf.toUpperCase())));

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 2 || modeloDocumento.tipoEmissao == 9) {
					continue;
				}
				if (isAssincrono) {
					// no modo assíncrono apenas guarda as notas enviadas que aguardam autorização
					for (LoteNFe loteNFe : modeloDocumento.lotes) {
						for (DocumentoEletronico doc : loteNFe.notas) {
							if ("E".equals(doc.status) && !this.listNotasPendentesAutorizacao.contains(doc.numeroUnico))
								this.listNotasPendentesAutorizacao.add(doc.numeroUnico);
						}
					}
					continue;
				}
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambiente);
				params.put("versaoQrCode", empresa.versaoQrCode);
				try {
					params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {}
				for (final LoteNFe loteNFe : modeloDocumento.lotes) {
					// Synchronous batches already received their protocols in
					// solicitarAutorizacao, so they are skipped.
					if (!((loteNFe.codModDoc == 55 && !empresa.envioSincronoNfe) || (loteNFe.codModDoc == 65 && !empresa.envioSincronoNfce))) {
						continue;
					}
					params.put("idLote", String.valueOf(loteNFe.numeroLote));
					// Offline batches, and NFC-e EPEC batches in an EPEC NFC-e UF, query with the
					// model's type instead of the batch's own option.
					if (loteNFe.opcaoEnvio == 9 || (modeloDocumento.codigo == 65 && loteNFe.opcaoEnvio == 4 && NFeUtils.getEmpresasUtilizamEpecNFCe().contains(empresa.uf))) {
						params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));

					} else {
						params.put("opcaoEnvio", String.valueOf(loteNFe.opcaoEnvio));

					}
					addCustomParams(params, loteNFe.codModDoc, empresa.versaoNFe);
					// Holder that lets the transaction block below read the answer.
					final FinalWrapper<NFeServiceReturn> retorno = new FinalWrapper();
					// ----- LOG DE TEMPO do processamento do lote
					long inicio = System.currentTimeMillis();
					try {
						if (!incluirStatusEnviada && loteNFe.numeroRecebimento != null) {
							params.put("nRec", loteNFe.numeroRecebimento.toString());
							params.put("tMed", loteNFe.tempoMedio);
							Element consReciNFe = new Element("consReciNFe");
							XMLUtils.setAttibuteValue(consReciNFe, "versao", NFeUtils.getVersaoTag("consReciNFe", loteNFe.codModDoc, empresa.versaoNFe));
							XMLUtils.addContentElement(consReciNFe, "tpAmb", empresa.ambiente);
							XMLUtils.addContentElement(consReciNFe, "nRec", loteNFe.numeroRecebimento);
							XMLUtils.setNamespaceRecursively(consReciNFe, Constants.NAMESPACE);
							retorno.setWrapperReference(SanNFe.validatorVersion().nfeRetRecepcao(new Document(consReciNFe), params));

						} else {
							// The situation query covers a single key, so a multi-note batch
							// without a receipt number throws CORE_E04896.
							if (loteNFe.notas.size() > 1) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04896", new IllegalStateException(
										"Erro interno: O processamento de lotes usando o serviço de consulta situação de NFE, não pode trabalhar com várias notas."));
							}
							Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);
							XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("consSitNFe", loteNFe.codModDoc, empresa.versaoNFe));
							XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambiente);
							XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
							XMLUtils.addContentElement(cabServicoEl, "chNFe", ((DocumentoEletronico) loteNFe.notas.iterator().next()).chave);
							XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);
							retorno.setWrapperReference(SanNFe.validatorVersion().nfeConsultaNF(new Document(cabServicoEl), params));
						}
					} finally {
						if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
							DocumentoEletronico nfe = (DocumentoEletronico) loteNFe.notas.iterator().next();
							System.out.println(String.format("NUNOTA[%s] - Processamento do lote NFE (buscarProcessamentoLotes): %s ms ",
									new Object[] { nfe.numeroUnico, Long.valueOf(System.currentTimeMillis() - inicio) }));
						}
					}
					// Protocol handling joins an open transaction. Otherwise it runs in its own,
					// opening a session just for it when none exists and closing that session
					// afterwards.
					if (JapeSession.getCurrentSession() != null && JapeSession.getCurrentSession().hasTransaction()) {
						tratarProtNfe(loteNFe, ((NFeServiceReturn) retorno.getWrapperReference()).getElement());

					} else {
						boolean localSession = false;
						if (this.japeSession == null) {
							this.japeSession = JapeSession.open();
							localSession = true;
						}
						try {
							this.japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									ServicosNFeHelper2.this.tratarProtNfe(loteNFe, ((NFeServiceReturn) retorno.getWrapperReference()).getElement());
								}
							});
						} finally {
							if (localSession) {
								JapeSession.close(this.japeSession);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Collects each protNFe/infProt of the answer into protocolosPorChave by chNFe, for
	 * processaRetornoLotes. When the answer has no protNFe and its cStat normalizes to -1, every
	 * note of the batch is marked for correction with that reason. Other batch statuses change
	 * nothing.
	 */
	private void tratarProtNfe(LoteNFe loteNFe, Element xmlRetorno) throws Exception {
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		List<Element> xmlProtocolos = xmlRetorno.getChildren("protNFe");
		if (xmlProtocolos != null && !xmlProtocolos.isEmpty()) {
			for (Element xmlProtocolo : xmlProtocolos) {
				String chaveNfe = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"), "chNFe");
				this.protocolosPorChave.put(chaveNfe, xmlProtocolo.getChild("infProt"));
			}
		} else {
			// A missing cStat counts as 0.
			int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
			int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);
			if (codigoStatus == -1) {
				for (DocumentoEletronico nfe : loteNFe.notas) {
					PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					marcarStatusNotaComoAguardandoCorrecao(nfe, xmlRetorno, notaVO);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}

	/**
	 * Applies the collected protocols to notes outside async mode and outside types 2, 4 and 9.
	 * Each note runs in its own transaction with a database lock on the header: 100 or 150
	 * authorize, 110/301/302/303 deny, 656 only logs an occurrence, and anything else marks the
	 * note for correction. Authorized notes that require a remittance note get it generated
	 * afterwards, each in its own transaction.
	 */
	@Override
	protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {

        for (Empresa empresa : empresas) {
            // Se a nota estiver assincrona (deve retornar posteriormente), não realiza as devidas tratativas iniciais
            boolean isAssincrono = isGerandoLote && (isGeracaoLoteAssincrona() || paramListUFNFeAssincrona.contains(empresa.uf.toUpperCase()));
            if (isAssincrono) {
                continue;
			}
			// cada modelo de documento é atribuído a um único lote nfe
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// nao faz tratamento para os tipos de emissao 4, 2 (danfe de seguranca) e 9 (contingencia off-line NFC-e)
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 2 ||
						modeloDocumento.tipoEmissao == 9) {
					continue;
				}
				// Shared by the per-note blocks, so remittance generation starts only after every
				// protocol of the model was applied.
				final Collection<DynamicVO> notasParaRemessa = new ArrayList<>();

				// varre as notas e pega o status dos retornos em cstat
				for (final LoteNFe loteNFe : modeloDocumento.lotes) {
					for (final DocumentoEletronico nfe : loteNFe.notas) {
						// notas sem protocolo de retorno não são tratadas
						Element xmlProtocolo = protocolosPorChave.get(nfe.chave.getChave());
						if (xmlProtocolo == null) {
							continue;
						}
						// uma transação por nota: erro de processamento em uma nota fiscal não afeta as demais
						BlocoExecucao procNotaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								// lock na CabecalhoNota
								LockTableUtils.lockNotaBD(nfe.numeroUnico);

								// cStat goes through getStatusServicoNFe before the switch. Notes
								// without a protocol were already skipped above.
								Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
								int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
								String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

								PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
								DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

								// a partir daqui trato o lote de notas
								codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
								switch (codigoStatus) {
									// 150 Código de status para a mensagem "Autorizado o uso da NF-e, autorização fora de prazo"
									case 150:
									case 100: {
										notaVO.setProperty("NUMPROTOC", numeroProtocolo);
										notaVO.setProperty("DHPROTOC", dhRecebimento);
										notaVO.setProperty("STATUSNFE", "A");
										// DANFE is set to the note number for both authorized and
										// denied notes.
										notaVO.setProperty("DANFE", notaVO.asBigDecimal("NUMNOTA"));
										nfe.status = "A";

										salvarXmlAutorizado(nfe, xmlProtocolo, empresa);

										notaEntity.setValueObject((EntityVO) notaVO);

										// prepara a nota para gerar a nota de remessa automática
										if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
											notasParaRemessa.add(notaVO);
										}
										break;
									}
									case 110:
									// Uso Denegado : Irregularidade fiscal do emitente
									case 301:
									case 302:
									case 303: { // <--- Denegadas
										numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
										//trocar tops
										notaVO.setProperty("NUMPROTOC", numeroProtocolo);
										notaVO.setProperty("DHPROTOC", dhRecebimento);
										notaVO.setProperty("STATUSNFE", "D");
										notaVO.setProperty("DANFE", notaVO.asBigDecimal("NUMNOTA"));
										nfe.status = "D";

                                        // com série global, notas que atualizam estoque (E ou B) e possuem produtos
                                        // com série global são apenas atualizadas, sem trocar a TOP da denegada
										if (NumeroSerieGlobalHelper.usaSerieGlobal() && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1
												&& NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
											notaEntity.setValueObject((EntityVO) notaVO);
										} else {
											trocaTopDenegada(notaVO, dwfFacade, notaEntity);
										}

                                        salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
										break;
									}
									case 656:
										adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo") + " Excedeu a quantidade máxima de processamento da SEFAZ em 5 minutos.");
										break;
									default: {
										marcarStatusNotaComoAguardandoCorrecao(nfe, xmlProtocolo, notaVO);
										notaEntity.setValueObject((EntityVO) notaVO);
										break;
									}
								}
							}
						};
						executeOnTransaction(procNotaTask);
					}
				}

				// cria as notas de remessa, recolhe os solicitações de impressão e avisos
				for (final DynamicVO notaVO : notasParaRemessa) {

					BlocoExecucao procNotaRemessaTask = new BlocoExecucao() {

						@Override
						public void executa() throws Exception {
							try {
								NotaRemessaHelper helper = new NotaRemessaHelper();

								// notasRemessa and impressaoSolicitada are fields reassigned for
								// each remittance. After the loop they hold the last one's
								// results, and gerarLotes reads impressaoSolicitada right after
								// this method.
								notasRemessa = new ArrayList<>();
								notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA"), false));

								impressaoSolicitada = new ArrayList<>();
								impressaoSolicitada.addAll(helper.getImpressaoSolicitada());

								for (String aviso : helper.getAvisos()) {
									relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), aviso);
								}

							} catch (Exception e) {
								// A failure is kept as a warning, and only this remittance's
								// transaction is rolled back.
								relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Falha ao gerar nota de remessa: " + e.getMessage());
								throw new JapeSession.CanceledTransactionException();
							}
						}
					};
					executeOnTransaction(procNotaRemessaTask);
				}
			}
		}
	}

	/**
	 * Sets status 'R' on the header VO and on the note object; the caller persists the VO. It also
	 * logs the occurrence 'cStat - reason'. With no reason, 866 gets the fixed missing-change text
	 * and other codes a generic message ending with the code. Example: code 12 with reason 'text'
	 * gives '12 - text'. A missing cStat counts as 0.
	 */
	@Override
	protected void marcarStatusNotaComoAguardandoCorrecao(final DocumentoEletronico nfe, Element xmlProtocolo, DynamicVO notaVO) throws Exception {
		notaVO.setProperty("STATUSNFE", "R");
		nfe.status = "R";

		int codigoStatus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat")).intValue();
		String xMotivo = XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo");

		if (StringUtils.isEmpty(xMotivo)) {

			if (codigoStatus == 866) {
				xMotivo = codigoStatus + " - " + "Rejeicao: Ausencia de troco quando o valor dos pagamentos informados for maior que o total da nota";
			} else {
				xMotivo = "Não foi retornado pela SEFAZ o motivo da rejeição do documento, contudo o código da rejeição retornado foi: " + codigoStatus;
			}
		} else {
			xMotivo = codigoStatus + " - " + xMotivo;
		}

		adicionaAcompanhamento(nfe, xMotivo);
	}

	/**
	 * Puts the document type and the layout version string for the model and company version into
	 * the map, overwriting earlier values.
	 */
	@Override
	protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
		String tipo = ComercialUtils.getTipoDocumento(codModDoc);
		params.put("tipo", tipo);
		params.put("versao", ComercialUtils.getVersaoNFe(codModDoc, versao));
	}

	/**
	 * Queues DANFE, additional prints and boletos, one transaction per note with a lock. For
	 * models other than 2 and 9, only notes in 'A' or 'S' print; NFC-e notes still in 'E' or 'I'
	 * get a warning to print manually. Security DANFE (2) and offline (9) models print every note
	 * and then register the contingency for all of them. When the parameter is set, queued prints
	 * are finally regrouped by note.
	 */
	@Override
	protected void solicitaImpressoes() throws Exception {
		final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		final BoletoHelper boletoHelper = new BoletoHelper();

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Fora da danfe de seguranca (2) e da contingencia NFC-e (9), imprime apenas notas autorizadas
				if (modeloDocumento.tipoEmissao != 2 && modeloDocumento.tipoEmissao != 9) {
					for (LoteNFe loteNfe : modeloDocumento.lotes) {
						for (final DocumentoEletronico nfe : loteNfe.notas) {
							BlocoExecucao impNotaTask = new BlocoExecucao() {

								@Override
								public void executa() throws Exception {
									LockTableUtils.lockNotaBD(nfe.numeroUnico);
									if ((nfe.emiteNota || nfe.emiteBoleto) && (("E".equals(nfe.status) || "I".equals(nfe.status)) && nfe.codModDoc == 65)) {
										String message = "NFC-e ainda não autorizada. Se desejar, pode realizar a impressão manualmente.";
										relatorioServicos.addAviso(nfe.numeroUnico, message);
										// The NFC-e warning is also added to the confirmation rule
										// bus when one is attached to the service context.
										BarramentoRegra barramentoRegra = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
										if (barramentoRegra != null) {
											barramentoRegra.getDadosBarramento().addMensagem(message);
										}
									} else if ("A".equals(nfe.status) || "S".equals(nfe.status)) {
										// Está preparado para solicitar somente a impressão da nota se a nota estiver autorizada
										// ou for DANFE de segurança. Não será permitido realizar impressão offline de notas
										if (nfe.emiteNota) {
											impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
											impressaoNotaHelper.validacoesImpressaoNota();
											impressaoNotaHelper.imprimirNota();
											// A failing additional print only produces a warning,
											// so the main DANFE request stands.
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
				} else {
					// este bloco solicita as impressões propriamente dita e marca as notas de contingência
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {

						BlocoExecucao impNotaTask = new BlocoExecucao() {

							@Override
							public void executa() throws Exception {
								LockTableUtils.lockNotaBD(nfe.numeroUnico);

								// imprime a nota mesmo sem ter autorizado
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

					BlocoExecucao adicionaContingenciaTask = new BlocoExecucao() {

						@Override
						public void executa() throws Exception {

							// registra a contingencia em cada nota
							if (modeloDocumento.tipoEmissao == 2) {
								adicionaContingencia(empresa, modeloDocumento.notas, 2,
										"Contingência em Danfe de Segurança em decorrência de problemas técnicos.");
							} else if (modeloDocumento.tipoEmissao == 9) {
								adicionaContingencia(empresa, modeloDocumento.notas, 9,
										"Contingência Off-Line NFC-e em decorrência de problemas técnicos.");
							}
						}
					};

					executeOnTransaction(adicionaContingenciaTask);
				}
			}
		}

		if (impressaoNotaHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}
		if (boletoHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}

		// Print requests with the same key are made adjacent, in order of first appearance, which
		// the LinkedHashMap keeps. The report list is cleared and refilled in that order.
		if (MGECoreParameter.getParameterAsBoolean("imprimir.danfe.boleto.agrupado")) {
			Map<BigDecimal, Collection<ImpressaoSolicitada>> impressoesNota = new LinkedHashMap<>();
			BigDecimal nuNota = null;
			Collection<ImpressaoSolicitada> impressoes = null;
			//agrupando impressoes por nota
			for (ImpressaoSolicitada imp : relatorioServicos.getImpressoesSolicitadas()) {
				nuNota = BigDecimalUtil.getValueOrZero(imp.getChave());

				impressoes = impressoesNota.get(nuNota);
				if (impressoes == null) {
					impressoes = new ArrayList<>();
					impressoesNota.put(nuNota, impressoes);
				}
				impressoes.add(imp);
			}
			relatorioServicos.getImpressoesSolicitadas().clear();
			for (Map.Entry<BigDecimal, Collection<ImpressaoSolicitada>> entryImpressao : impressoesNota.entrySet()) {
				relatorioServicos.addImpressoesSolicitadas(entryImpressao.getValue());
			}
		}
	}

	/**
	 * Writes STATUSNFE directly; null clears it. The caller provides the transaction.
	 */
	@Override
	protected void updateStatusNota(DocumentoEletronico nfe, String status) throws Exception, PersistenceException {
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("STATUSNFE", status);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	/**
	 * Clears STATUSNFE on every loaded note. gerarLotes calls it after a connection failure.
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

	private LoteNFe buildLoteNFe(int codModDoc) throws Exception {
		LoteNFe loteNFe = buildLoteNFe();

		loteNFe.codModDoc = codModDoc;

		return loteNFe;
	}

	/**
	 * New in-memory batch with the next number from the NULOTE sequence of TGFLNF. persistirLote
	 * saves it.
	 */
	private LoteNFe buildLoteNFe() throws Exception {
		LoteNFe loteNFe = new LoteNFe();
		loteNFe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		return loteNFe;
	}

	/**
	 * Returns the stored note XML or, when the ArquivoNFe row or its XML is missing, an XML
	 * generated with a normal-emission key, pretty-printed. Any error while reading the row is
	 * treated as 'no file'.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal numeroNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

		// Buscando o XML do DANFe
		DynamicVO arquivoNotaVO = null;
		try {
			final BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", nunota);
		} catch (Exception e) {
			// sem arquivo, o XML é montado a partir da nota
		}

		Document docNfe = null;
		if ((arquivoNotaVO != null) && (arquivoNotaVO.asClob("XML") != null)) {
			docNfe = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		} else {
			//Caso o DANFe não exista, montamos o XML da nota para utiliá-lo.
			final GeradorXmlNFe2 geradorXml = GeradorXmlNFe2.getInstance();
			ChaveNFe chaveNFe = ChaveNFe.montaChaveNFe(notaVO, 1);
			Element xmlNfe = geradorXml.gerarXmlNota(numeroNota, chaveNFe);
			docNfe = new Document(xmlNfe);
			geradorXml.releaseResources();
		}
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
        xmlOut.output(docNfe, out);

        return out.getInternalBuffer();
	}

	public void marcarDanfeSeguranca(Collection<BigDecimal> numerosNotas) throws Exception {
		marcarDanfeContigencia(numerosNotas, false);
	}

	public void marcarContigenciaOffLine(Collection<BigDecimal> numerosNotas) throws Exception {
		marcarDanfeContigencia(numerosNotas, true);
	}

	/**
	 * Security DANFE (false) or offline NFC-e (true) in one transaction. It loads the notes
	 * (security DANFE refuses model 65), fixes every model's type to 2 or 9, generates XML with
	 * the type already resolved, numbers, signs (security DANFE only), saves the XMLs, marks the
	 * headers and requests prints. Occurrences are registered in finally, for security DANFE only.
	 */
	private void marcarDanfeContigencia(final Collection<BigDecimal> numerosNotas, final boolean ehContigenciaNFCe) throws Exception {
		if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock(){
				@Override
				public void doWithTx() throws Exception {
					try {
						if (ehContigenciaNFCe) {
							carregaEmpresasAgrupandoNotas(numerosNotas);
						} else {
							carregaEmpresasAgrupandoNotas(numerosNotas, null, 65);
						}
						for (Empresa empresa : empresas) {
							RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
                            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                                //atribui o tipo de emissao conforme a contingencia escolhida
                                modeloDocumento.tipoEmissao = ehContigenciaNFCe ? 9 : 2;
                            }
						}
						// gera os xmls das nota
						gerarXmlNotas(true);
						// numera as notas da contingencia
						numerarNotas();

						// Assino os XMLs caso nao seja offline
						if (!ehContigenciaNFCe) {
							// temTxAutomatica is true because this whole block already runs inside
							// one transaction.
							assinarXmlsNotas(true);
                        }
						// salva os xmls de todas as notas
						salvarXmlNotasDanfe();

						for (Empresa empresa : empresas) {
							// marca as notas com o tipo de emissao da contingencia escolhida
							for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
								marcarNotasComo(modeloDocumento.notas, ehContigenciaNFCe ? 9 : 2);
							}
						}

						// Solicita a impressao de todas as notas
						solicitaImpressoes();
					} finally {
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

	/**
	 * Saves every loaded note's XML. It relies on numerarNotas having set their keys;
	 * salvarXmlNota throws for a note without one.
	 */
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
	 * Result collector handed back to callers. It holds one warning per NUNOTA (a later warning
	 * replaces an earlier one, sorted by the TreeMap), the queued print requests, and service
	 * answers numbered by call order.
	 */
	public static class RelatorioServicosNfe{
		
		private Collection<ImpressaoSolicitada> impressoesSolicitadas;
		Map <BigDecimal, String> avisos;
		private Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> retornoServicos = new TreeMap<Integer, Collection<ServicosNFeHelper.ResultadoServico>>();
		
		public RelatorioServicosNfe() {
			avisos = new TreeMap<BigDecimal, String>();
			impressoesSolicitadas =  new ArrayList<ImpressaoSolicitada>();
		}
		
		public void addAviso(BigDecimal nuNota, String msg) {
			avisos.put(nuNota, msg);
		}
		
		public void addImpressoesSolicitadas(Collection<ImpressaoSolicitada> c) {
			impressoesSolicitadas.addAll(c);
		}
		
		public void addRetornoServicos(int contadorServicos, Collection<ServicosNFeHelper.ResultadoServico> resultadoServico){
			retornoServicos.put(contadorServicos, resultadoServico);
		}
		
		public Map<BigDecimal, String> getAvisos() {
			return avisos;
		}
		public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
			return impressoesSolicitadas;
		}
		public Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> getResultadoServico(){
			return retornoServicos;
		}
		
		/**
		 * Clears warnings only. Print requests and service answers stay.
		 */
		public void reset() {
			avisos.clear();
		}

		public void addAllAvisos(Map<BigDecimal, String> avisos) {
			this.avisos.putAll(avisos);
		}

		public void addImpressaoSolicitada(ImpressaoSolicitada impressao) {
			impressoesSolicitadas.add(impressao);
		}
	}

	/**
	 * Replaces empresas with one Empresa per company of the given notes, each holding its NF-e
	 * notes. It throws for an empty list or a company not set up for NF-e. Notes without items get
	 * a warning, non-NF-e TOPs are skipped silently, and a model equal to ignoredCodModDoc gets a
	 * warning. With a status filter, only notes whose status is in it are kept; otherwise notes
	 * whose status is in the inherited filtroStatus are skipped.
	 */
	@Override
	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusDocEletronico, int ignoredCodModDoc) throws Exception {
		if(numerosNotas!=null && !numerosNotas.isEmpty()){
			FinderWrapper finderEmpresa = new FinderWrapper("Empresa", "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
			finderEmpresa.setFinderArguments( new Object[] {numerosNotas} );
			Collection<DynamicVO> empresasVOs = (Collection<DynamicVO>)dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
			empresas.clear();
			for(DynamicVO empresaVO : empresasVOs){
				if(!NFeUtils.ehNFeNaEmpresa(empresaVO)) throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04898", new Exception("A empresa " + empresaVO.asBigDecimal("CODEMP") + " - " + empresaVO.asString("NOMEFANTASIA") + " não está configurada como emissora de NF-e!"));
				Empresa empresa = new Empresa(empresaVO);
				FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0] AND this.CODEMP = ?");
				finderNotas.setFinderArguments( new Object[] {numerosNotas, empresa.codigo} );
				Collection<DynamicVO> notas = (Collection<DynamicVO>)dwfFacade.findByDynamicFinderAsVO(finderNotas);
				for(DynamicVO notaVO : notas){
					if(notaVO.asCollection("ItemNota").isEmpty()){
						relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
						continue;
					}
					DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
					if(NFeUtils.ehNFeNaTop(topVO)){
						NotaFiscalEletronica nfe = new NotaFiscalEletronica(notaVO);
						if( ignoredCodModDoc > 0 && ignoredCodModDoc == topVO.asInt("CODMODDOC") ) {
							relatorioServicos.addAviso(nfe.numeroUnico, "Não é possivel carregar a nota. Modelo de documento '"+ ignoredCodModDoc +"' inválido para essa operação.");
							continue;
						}

						/**
						 * Se estiver passando status, carregar apenas as notas
						 * com esse status.
						 */
						if(filtroStatusDocEletronico != null){
							if( (nfe.status != null) && (filtroStatusDocEletronico.indexOf(nfe.status) > -1) ){
								empresa.addNota(nfe);
							}
							continue;
						}

						if (nfe.status != null && filtroStatus.indexOf(nfe.status) >= 0) {
							continue;
						}

						empresa.addNota(nfe);
					}
				}
				empresas.add(empresa);
			}
		}else{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04897", new IllegalArgumentException("Não há notas selecionadas!"));
		}
	}

	/**
	 * Cancels the note of cancelamentoContext once validarCancelamentoNFE agrees; it returns false
	 * when the client must supply a protocol for a cancellation past tolerance. UFs listed in the
	 * parameter use the cancNFe message, and all others use the cancellation event.
	 */
	public void cancelarNFe() throws Exception {
		if(!validarCancelamentoNFE(this.cancelamentoContext)) {
			return;
		}
		
		ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
		
		BigDecimal numeroNota = this.cancelamentoContext.cabVO().asBigDecimal("NUNOTA");
		this.carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
		Collection<DynamicVO> notasCanceladas = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
		
		RelatorioServicosNfe relatorioServicosNfe = new RelatorioServicosNfe();
		
		// An already cancelled note only gets a warning in the local report; the cancellation
		// still proceeds.
		if(!notasCanceladas.isEmpty()){
			DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
				relatorioServicosNfe.addAviso(numeroNota, "Nota já está cancelada.");
			}
		}
		
		Empresa empresa = (Empresa) this.empresas.iterator().next();
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);

		String estadosNaoCancelamNFePorEvento = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.estados.nao.cancelam.nfe.por.evento"));
		if( estadosNaoCancelamNFePorEvento.indexOf(empresa.uf) > -1 ) {
			cancelarNFe(numeroNota, empresa, resultCanNFe, relatorioServicosNfe);
		} else {
			cancelarNFePorEvento(numeroNota, resultCanNFe, relatorioServicosNfe);
		}
		
	}

	/**
	 * Builds and signs cancNFe (key, protocol, justification of at least 15 characters), saves the
	 * signed XML, sends it and handles the answer. 101 stores the protocol XMLs. 218 or 420
	 * re-query the note and store them if the query shows 101. Any other code throws with the
	 * returned reason. Afterwards the cancellation e-mail is queued and the result is put into the
	 * context.
	 */
	private void cancelarNFe(BigDecimal numeroNota, Empresa empresa, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, RelatorioServicosNfe relatorioServicosNfe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {	
			hnd = JapeSession.open();
			String chaveNFE = this.cancelamentoContext.cabVO().asString("CHAVENFE").trim();
			String numProtocNFE = this.cancelamentoContext.cabVO().asString("NUMPROTOC").trim();
			NFeServiceReturn nfeServiceReturn = null;
			
			Element cabServicoEl = new Element("cancNFe", Constants.NAMESPACE);
			XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("cancNFe", this.cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe));

			Element infCanc = new Element("infCanc");
			XMLUtils.setAttibuteValue(infCanc, "Id", "ID"+chaveNFE);
			XMLUtils.addContentElement(infCanc, "tpAmb", empresa.ambiente);
			XMLUtils.addContentElement(infCanc, "xServ", "CANCELAR");
			XMLUtils.addContentElement(infCanc, "chNFe", chaveNFE);
			XMLUtils.addContentElement(infCanc, "nProt", numProtocNFE);
			
			String justificativa = this.cancelamentoContext.motivoCancelamento();
			if (justificativa.length() < 15) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04901", new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 caracteres."));
			}
			XMLUtils.addContentElement(infCanc, "xJust", justificativa);
			cabServicoEl.addContent(infCanc);
			
			XMLUtils.setNamespaceRecursively(cabServicoEl,Constants.NAMESPACE);
			String opcaoEnvio = null;
			// For notes emitted in SVC, the difference from protocol time (or DTNEG when there is
			// none) decides: above 7 sends to SEFAZ (1), 7 or less keeps the UF's SVC code. Other
			// notes choose SEFAZ or SCAN by series.
			if(this.cancelamentoContext.cabVO().asInt("TPEMISNFE")== SvcPorUf.buscaSvcPorUf(empresa.uf)){
				Timestamp dtInicio = null;
				if(this.cancelamentoContext.cabVO().asTimestamp("DHPROTOC")==null)
					dtInicio = this.cancelamentoContext.cabVO().asTimestamp("DTNEG");
				else
					dtInicio = this.cancelamentoContext.cabVO().asTimestamp("DHPROTOC");
				int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), dtInicio);
				if(qtdDiasNeg > 7){
					opcaoEnvio = "1";
				}else{
					opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
				}
			}else{
				DynamicVO empresaVO = this.cancelamentoContext.cabVO().asDymamicVO("Empresa");
				DynamicVO topVO = this.cancelamentoContext.cabVO().asDymamicVO("TipoOperacao");
				opcaoEnvio = getOpcaoEnvio(this.cancelamentoContext.cabVO().asString("SERIENOTA"), empresaVO.asString("CGC"), topVO.asInt("CODMODDOC"));					
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("xmlAssinado", "false");
			params.put("uf", empresa.uf);
			params.put("cnpj", empresa.cgc);
			params.put("tipoAmbiente", empresa.ambiente);
			params.put("opcaoEnvio", opcaoEnvio);
			
			try {
				params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
			} catch (Exception ex) {}
			
			addCustomParams(params, this.cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe);
        	
			SanNFe sanNfe = SanNFe.validatorVersion();    
			Document xmlCancelamento = new org.jdom.Document(cabServicoEl);
			
			nfeServiceReturn = sanNfe.assinarXmlCancelamento(xmlCancelamento, params);
			final Document xmlCancelamentoAssinado = nfeServiceReturn.getXmlSigned();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					salvarXmlCancelamento(numeroNota, xmlCancelamentoAssinado);
				}
			});

			params.put("xmlAssinado", "true");
			nfeServiceReturn = sanNfe.nfeCancelamentoNF(xmlCancelamentoAssinado, params);
			final Element retCancNFe = nfeServiceReturn.getElement();
			Element infCancEl = retCancNFe.getChild("infCanc",Constants.NAMESPACE);
	
			if (infCancEl!= null) {
			
				Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
				Element dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				Element xMotivo = infCancEl.getChild("xMotivo",Constants.NAMESPACE);
				String motivoCancelamento = "";
				if (xMotivo != null) {
					motivoCancelamento = (String) xMotivo.getText();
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
		
				int cStat = Integer.valueOf(cStatEl.getText());
				int status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(cStat);		
				
				final Element xmlCancelamentoRoot = xmlCancelamentoAssinado.getRootElement();
				// Both elements are detached so salvarXmlAutorizacaoCancelamento can place them
				// under procCancNFe.
				retCancNFe.detach();
				xmlCancelamentoRoot.detach();
				
				if (status == 101) {
					resultCanNFe.setNroProtocolo(nProt);
					resultCanNFe.setDhRecbtoNota(dhRecbtoNota);
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFe, xmlCancelamentoRoot);
						}
					});
				} else if (cStat == 218 || cStat == 420) {
					// Consulta a situação atual da nota para obter os dados do cancelamento
					infCancEl = XMLUtils.SimpleXPath.selectSingleNode(consultarStatusDaNota(numeroNota), ".//infCanc");
					cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
					cStat = Integer.valueOf(cStatEl.getText());
					dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE);
			 		strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
			 		dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
			 		nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE);
					nProt = nProtEl.getText();
					status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(cStat);
					if (status == 101) {
						resultCanNFe.setNroProtocolo(nProt);
						resultCanNFe.setDhRecbtoNota(dhRecbtoNota);
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFe, xmlCancelamentoRoot);
							}
						});
					}
				} else {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04902", new Exception(motivoCancelamento));
				}
				
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);
				
				resultCanNFe.setStatusServ(cStat);
				montaRetornoConsulta(nfeServiceReturn,"gerarCancelamentoDeNFE",relatorioServicosNfe,Integer.parseInt(opcaoEnvio));
				resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);
				this.cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
			} 
		} catch (InternetNotConnectedException ince) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04900", new Exception("Não foi possível obter conexão com a internet"));
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, BigDecimal numeroNota, RelatorioServicosNfe relatorioServicosNfe) {
		enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe, false);
	}

	/**
	 * Queues the cancellation e-mail in its own transaction. Any failure is printed and becomes a
	 * warning rather than failing the cancellation; the message detail is included only for notes
	 * already cancelled.
	 */
	public void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final RelatorioServicosNfe relatorioServicosNfe, final boolean notaJaCancelada) {
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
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
	 * Checks the justification length (15 to 255), sends the cancellation event and, when the
	 * answer has infEvento, copies cStat, registration time and protocol into the result. It then
	 * queues the e-mail and stores the result in the context. Event errors surface from
	 * EventoNFe.enviar as exceptions.
	 */
	private void cancelarNFePorEvento(BigDecimal numeroNota, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, RelatorioServicosNfe relatorioServicosNfe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {	
			hnd = JapeSession.open();
			
			String motivoCancelamento = this.cancelamentoContext.motivoCancelamento();
			if (motivoCancelamento.length() < 15 || motivoCancelamento.length() > 255) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04903", new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres."));
			}
			EventoCancelamentoNFe eventoCancelamentoNFe = new EventoCancelamentoNFe(relatorioServicosNfe);
			
			eventoCancelamentoNFe.enviar(numeroNota, motivoCancelamento);
			Element infCancEl = null;
			if( eventoCancelamentoNFe.retEventoElem != null ) {
				infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoNFe.retEventoElem, ".//infEvento");
			}
			if (infCancEl != null) {
				Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
				int cStat = Integer.valueOf(cStatEl.getText());
				Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
				String strDhRegEvento = "";
				Timestamp dhRegEvento = null;
				if (dhRegEventoEl != null) {
					// Only the first 19 characters (date and time, without the zone suffix) are
					// reformatted.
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
				this.cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
			} 
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Validates the series for the document, then maps it: 0–889 or 920–969 give '1' (SEFAZ), any
	 * other number gives '3', the same value as SERVICO_SCAN. Examples: '1' → '1', '900' → '3'.
	 */
	private String getOpcaoEnvio(String serieNota, String cpfCnpj, int modeloDocumento) throws Exception {
		NFeUtils.validaSerie(serieNota, cpfCnpj, modeloDocumento);
		
		int serie = BigDecimalUtil.valueOf(serieNota).intValue();
       	String opcaoEnvio = "";
       	if( ((serie>=0) && (serie<=889)) || ((serie>=920) && (serie<=969)) ) {
       		opcaoEnvio = "1";
       	} else {
       		opcaoEnvio = "3";
       	}
       	
       	return opcaoEnvio;
	}

	/**
	 * Stores the cancellation answer in XMLPROTCANC and procCancNFe (signed request plus answer)
	 * in XMLENVCLICANC. Both elements are reparented into procCancNFe, so they must be parentless
	 * on entry.
	 */
	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento)
			throws Exception {
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", numeroNota);

		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();

		arquivoNotaVO.setProperty("XMLPROTCANC", xmlOut.outputString(retCancNFe).toCharArray());

		Element procCancNFe = new Element("procCancNFe");
		procCancNFe.addContent(xmlCancelamento);
		procCancNFe.addContent(retCancNFe);

		arquivoNotaVO.setProperty("XMLENVCLICANC", xmlOut.outputString(procCancNFe).toCharArray());

		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);

	}

	/**
	 * Loads the note's company, queries the situation by key and adds the answer to the report. A
	 * note without a key gets a warning and null. Returns the raw answer element, which
	 * cancelarNFe uses for its re-query.
	 */
	@Override
	public Element consultarStatusDaNota(BigDecimal numeroNota) throws Exception {
		carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));

		Empresa empresa = empresas.iterator().next();
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);

		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

		String chave = notaVO.asString("CHAVENFE");
		String tipoEmissao = String.valueOf(notaVO.asInt("TPEMISNFE"));
		if (chave == null) {
			relatorioServicos.addAviso(numeroNota, "A nota " + numeroNota + " não tem chavenfe.");
			return null;
		}

		try {
			consultarStatusNotaPelaChave(empresa, notaVO);

			montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos,
					Integer.parseInt(tipoEmissao));
		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04904",
					new Exception("Não foi possível obter conexão com a internet"));
		}
			return respostaServico.getElement();
	}

	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		consultarStatusNotaPelaChave(empresa, notaVO);
	}

	/**
	 * Sends consSitNFe for the note's key. Types 4, 9 and 2 are queried with option 1 (normal
	 * SEFAZ), other types with their own value. The answer lands in respostaServico.
	 */
	private void consultarStatusNotaPelaChave(Empresa empresa, DynamicVO notaVO) throws Exception {
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);
		XMLUtils.setAttibuteValue(cabServicoEl, "versao",
				NFeUtils.getVersaoTag("consSitNFe", codModDoc, empresa.versaoNFe));
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chNFe", notaVO.asString("CHAVENFE"));

		XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);

		Map<String, String> params = buildParams(empresa);

		// Tipos de emissão 4, 9 e 2 consultam com a opção de envio 1; os demais usam o próprio tipo
		if ((4 == notaVO.asInt("TPEMISNFE")) || (9 == notaVO.asInt("TPEMISNFE"))
				|| (2 == notaVO.asInt("TPEMISNFE"))) {
			params.put("opcaoEnvio", String.valueOf(1));
		} else {
			params.put("opcaoEnvio", String.valueOf(notaVO.asInt("TPEMISNFE")));
		}

		addCustomParams(params, codModDoc, empresa.versaoNFe);
		respostaServico = SanNFe.validatorVersion().nfeConsultaNF(new Document(cabServicoEl), params);
	}

	public static boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext)
			throws Exception {
		DynamicVO notaVO = cancelamentoContext.cabVO();
		return validarCancelamentoNFE(notaVO, cancelamentoContext);
	}

	public static boolean validarCancelamentoNFE(DynamicVO notaVO) throws Exception {
		return validarCancelamentoNFE(notaVO, null);
	}

	/**
	 * Allows cancellation of authorized notes, and of denied notes that use global serials
	 * (stock-moving with such products); other denied notes and any other status throw. When a
	 * context is given and the hours since protocol exceed both the regular and tolerance
	 * deadlines, a client-supplied protocol number is required. Without one it throws, unless
	 * denúncia espontânea permits cancellation, in which case it adds the note to a client event
	 * and returns false.
	 */
	public static boolean validarCancelamentoNFE(DynamicVO notaVO,
			CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {

		boolean ehNotaSerieGlobalDenegada = NumeroSerieGlobalHelper.usaSerieGlobal()
				&& NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)
				&& "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;

		// Se a nota foi denegada, não pode cancelar.
		if ("D".equals(notaVO.asString("STATUSNFE")) && !ehNotaSerieGlobalDenegada) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04905",
					new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " DENEGADA não pode ser Cancelada."));
		}

		if ("A".equals(notaVO.asString("STATUSNFE"))
				|| "D".equals(notaVO.asString("STATUSNFE")) && ehNotaSerieGlobalDenegada) {
			// Prosseguir com a verificação de validade para cancelamento
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04906",
					new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA")
							+ " não está aprovada na SEFAZ, ela não pode ser cancelada."));
		}

		// Example: protocol 30 hours ago, regular 24, tolerance 28 is above both, so the protocol
		// check runs. With tolerance 0 the error message quotes the regular deadline.
		BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()),
				notaVO.asTimestamp("DHPROTOC") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOC")));
		BigDecimal prazoRegCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
		BigDecimal prazoTolCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
		boolean temDenunciaEspontanea = notaVO.asBoolean("Empresa.EmpresaFinanceiro.TEMDENUESPONT");
		if (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()
				&& qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue() && null != cancelamentoContext) {
			CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext
					.getProtocoloCancelamento(notaVO.asBigDecimal("NUNOTA"));
			// Sem protocolo informado, o cancelamento acima da tolerância é devolvido ao cliente
			if (null == protocolo || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {
				if (!ComercialNFEUtils.ehPossivelCancelarComProtocolo(qtdHorasNeg, prazoRegCancelamento,
						prazoTolCancelamento, temDenunciaEspontanea)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04907", new Exception("Nota Nro. Único " + notaVO.asBigDecimal("NUNOTA")
							+ ". O cancelamento de nota NF-e após "
							+ (prazoTolCancelamento
									.doubleValue() == 0 ? prazoRegCancelamento.toString() : prazoTolCancelamento.toString())
							+ " horas da 'Dt. Protocolo NF-e' é permitido somente se a empresa estiver "
							+ "configurada com denúncia espontânea nas preferências da empresa, aba NF-e."));
				}
				Element nota = new Element("nota");
				XMLUtils.setAttibuteValue(nota, "nuNota", notaVO.asBigDecimal("NUNOTA"));
				XMLUtils.setAttibuteValue(nota, "numeroNota", notaVO.asBigDecimal("NUMNOTA"));

				// Every note over tolerance in the same request accumulates under one
				// 'cancelamento' element of the client event.
				if (ServiceContext.getCurrent()
						.hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
					Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents()
							.get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
					cancelamento.addContent(nota);
				} else {
					Element cancelamento = new Element("cancelamento");
					cancelamento.addContent(nota);
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia",
							cancelamento);
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * Queues the note e-mail only for NF-e notes in 'A' that have stored XML, in a company whose
	 * NF-e environment is set (not empty and not '0'). Otherwise it adds a warning and returns.
	 */
	@Override
	public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO arquivoNFe = notaVO.asDymamicVO("ArquivoNFe");

			if (!ComercialUtils.ehNFE(notaVO)) {
				relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				return;
			}

			if (!"A".equals(notaVO.asString("STATUSNFE")) || (arquivoNFe.getProperty("XML") == null)) {
				relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
				return;
			}

			DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					notaVO.asBigDecimal("CODEMP"));
			if (StringUtils.isEmpty(empresaFinVO.asString("NFE")) || "0".equals(empresaFinVO.asString("NFE"))) {
				relatorioServicos.addAviso(nuNota, "O ambiente NF-e da empresa \"" + notaVO.asBigDecimal("CODEMP")
						+ "\" não está em Homologação/Produção.");
				return;
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServicosNFeHelper2.this.enviarEmailNota(notaVO);
				}
			});

		} finally {
			JapeSession.close(hnd);
		}
	}

		/**
		 * HTML e-mail body. NFC-e gets a short table (number padded to 9 digits, series, company
		 * data, date, total) and the query URL when one is known. NF-e gets key, note, emitter and
		 * recipient tables plus a notice block. Both end with the automatic-message line and the
		 * footer, unless the footer is disabled by parameter.
		 */
		@Override
		protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception {
			StringBuffer messageBuf = new StringBuffer();
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat dtHrFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");
			// modelo 65 = NFC-e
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
				messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,###,###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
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
				// The protocol row appears only when NUMPROTOC is set. Its time is blank when
				// DHPROTOC is null.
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
				messageBuf.append("R$").append(StringUtils.formatNumeric("###,###,###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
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
				messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ/CPF: ").append("</b>");
				messageBuf.append(StringUtils.formataCgcCpf(notaVO.asString("Empresa.CGC"))).append("</td>");
				messageBuf.append("</tr>");
				messageBuf.append("<tr>");
				messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
				messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Empresa.Endereco"), notaVO.asString("Empresa.NUMEND"), notaVO.asString("Empresa.COMPLEMENTO"))))
						.append("</td>");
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
				messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Parceiro.Endereco"), notaVO.asString("Parceiro.NUMEND"), notaVO.asString("Parceiro.COMPLEMENTO"))))
						.append("</td>");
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
			insereLogoMeldariaSePermitido(messageBuf);
			messageBuf.append("</body></html>");
			return messageBuf.toString();
		}

		/**
		 * Joins type, street, number (or 'S/N') and complement. Example: 'RUA', 'A', '10', 'B'
		 * gives 'RUA A, 10 - B'; with no number it gives 'RUA A, S/N - B'.
		 */
		private String getEndereco(DynamicVO enderecoVO, String numero, String complemento) {
			StringBuffer sbEnd = new StringBuffer();
			if (!StringUtils.isEmpty(enderecoVO.asString("TIPO"))) {
				sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("TIPO"))).append(" ");
			}
			if (!StringUtils.isEmpty(enderecoVO.asString("NOMEEND"))) {
				sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("NOMEEND"))).append(", ");
			}
			if (!StringUtils.isEmpty(numero)) {
				sbEnd.append(numero);
			} else {
				sbEnd.append("S/N");
			}
			if (!StringUtils.isEmpty(complemento)) {
				sbEnd.append(" - ").append(StringUtils.getEmptyAsNull(complemento));
			}
			return sbEnd.toString();
		}

		/**
		 * Only 1 reads as normal. Every other value, including 0 from a null TPEMISNFE, reads as
		 * contingency.
		 */
		private String getTipoEmissao(BigDecimal tipoEmissao) {
			if (tipoEmissao.intValue() == 1) {
				return "Normal";
			} else {
				return "Contingência";
			}
		}

		/**
		 * TPAMBNFE '2' is homologation and '1' is production; anything else shows blank.
		 */
		private String getAmbienteNFe(String tpAmbiente) {
			if ("2".equals(tpAmbiente)) {
				return "Homologação";
			} else if ("1".equals(tpAmbiente)) {
				return "Produção";
			} else {
				return "";
			}
		}

		/**
		 * The logo and signature block is added only when paramRemoverLogoMeldariaEmail is false.
		 * It is written inside the body, so it must run before the closing tags.
		 */
		private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
			if (! paramRemoverLogoMeldariaEmail) {
				messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
				messageBuf.append("<a href=\"http://www.vendor.example\"><img src= \"http://images.vendor.example/imagens/logo.jpg\"></a><br>");
				messageBuf.append("<i>Powered by Acme Software. -</i> <a href=\"http://www.vendor.example\">www.vendor.example</a><br>");
				messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
			}
		}

		/**
		 * Subject such as 'Envio da NF-e - N.Doc 000000123 - Série 1', with a CC-e suffix when a
		 * correction letter XML for the client exists.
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
	 * For a live note it reads the header. For an already cancelled one it reads the NotaCancelada
	 * row instead, and warns and returns when that row is missing or its company is not NF-e. No
	 * recipients means nothing is queued. One message is queued per recipient, all sharing the
	 * same attachments.
	 */
	private void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean notaJaCancelada) throws Exception {
		DynamicVO notaVO = null;
		if (!notaJaCancelada) {
			notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		} else {
			Collection<DynamicVO> notasCanceladasVO = dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { numeroNota }));
			if (notasCanceladasVO.isEmpty()) {
				relatorioServicos.getAvisos().put(numeroNota,
						String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
				return;
			}

			notaVO = (DynamicVO) notasCanceladasVO.iterator().next();

			if (!NFeUtils.ehNFeNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
				relatorioServicos.getAvisos().put(numeroNota,
						String.format("Empresa: %s, não configurado para NF-e", notaVO.asBigDecimal("CODEMP")));
				return;
			}
		}

		List<String> emailsDestinatarios = this.getDestinatarios(notaVO);
		if (emailsDestinatarios.isEmpty()) {
			return;
		}

		// Rows from the cancelled-notes table are treated as model 55.
		int codModDoc = (notaJaCancelada) ? 55 : notaVO.asInt("TipoOperacao.CODMODDOC");
		String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
		String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
		Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);

		for (String mailDest : emailsDestinatarios) {
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota,
					notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}
	}

	/**
	 * Subject with the company name and the note number, unpadded.
	 */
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

	/**
	 * HTML body naming the note, company and partner, with the NFC-e query URL or the national
	 * portal text, followed by the optional footer.
	 */
	private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
		StringBuffer messageBuff = new StringBuffer();

		messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");

		if (codModDoc == 65) {
			messageBuff.append(
					"<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
		} else {
			messageBuff.append("<p>Mensagem referente a Nota Fiscal Eletrônica Nacional de número/Série [");
		}

		messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA"))
				.append("]");

		messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ")
				.append(notaVO.asString("Parceiro.NOMEPARC"));
		messageBuff.append(" - CNPJ/CPF [").append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF")))
				.append("]</p><br/><br/>");

		if (codModDoc == 65) {
			Object url = ImpressaoNotaHelpper.getUrlConsultaNFCe(notaVO);
			if (url != null) {
				messageBuff.append(
						"<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
				messageBuff.append("acesse o site <a href=\"").append(url).append("\">").append(url)
						.append("</a> informando a chave de acesso ");
				messageBuff.append(notaVO.asString("CHAVENFE")).append(".</p><br><br>");
			}
		} else {
			messageBuff.append(
					"<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
			messageBuff.append(
					"acesse o site http://www.nfe.fazenda.gov.br/portal informando a chave de acesso NFe");
			messageBuff.append(notaVO.asString("CHAVENFE")).append(".</p><br><br>");
		}

		insereLogoMeldariaSePermitido(messageBuff);

		messageBuff.append("</body></html>");

		return messageBuff.toString();
	}

	/**
	 * Creates one attachment from XMLENVCLICANC. When that column is still empty, it is built from
	 * XMLCANC and XMLPROTCANC, saved and read back. For attachment type 'Z' it is zipped, named
	 * '<key>-nfe.zip', with the zipped entry '<key>-nfe.zip.xml'.
	 */
	private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

		String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = notaVO.asString("CHAVENFE") + "-nfe" + ("Z".equals(tipoAnexo) ? ".zip" : ".xml");
		{
			DynamicVO arquivoNFeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe",
					notaVO.asBigDecimal("NUNOTA"));

			char[] xmlEnvio = (char[]) arquivoNFeVO.asClob("XMLENVCLICANC");
			if (xmlEnvio == null) {
				// XML de envio ao cliente ainda não gerado: monta a partir do cancelamento e do protocolo
				SAXBuilder xmlBuilder = new SAXBuilder();
				Element xmlCancelamento = xmlBuilder
						.build(new CharArrayReader(arquivoNFeVO.asClob("XMLCANC"))).getRootElement();
				Element xmlAutorizacao = xmlBuilder
						.build(new CharArrayReader(arquivoNFeVO.asClob("XMLPROTCANC"))).getRootElement();

				this.salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao,
						xmlCancelamento);

				arquivoNFeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe",
						notaVO.asBigDecimal("NUNOTA"));

				xmlEnvio = (char[]) arquivoNFeVO.asClob("XMLENVCLICANC");
			}

			// UTF-8 bytes of the XML text.
			byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");

			if ("Z".equals(tipoAnexo)) {
				conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
			}

			anexoVO.setProperty("TIPO", "application/octet-stream");
			anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
			anexoVO.setProperty("ANEXO", conteudoXmlNFe);

			PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem",
					(EntityVO) anexoVO);

			anexoVO = (DynamicVO) anexoEntity.getValueObject();
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}

		return anexos;
	}

	public static String getNamePDFBoleto(BigDecimal nuNota) {
		return "";
	}

	/**
	 * Attachments for the note e-mail: the client XML built by NFeUtils and the CC-e XML when
	 * present, both zipped for type 'Z'. When the partner asks for DANFE by e-mail, it adds a PDF
	 * exported from the first generated print and, when a correction letter exists and a report is
	 * configured, a CC-e PDF.
	 */
	@Override
	protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = null;
		String nomeXmlCCe = null;
		if ("Z".equals(tipoAnexo)) {
			nomeXmlNFe = notaVO.asString("CHAVENFE") + "-nfe.zip";
			nomeXmlCCe = notaVO.asString("CHAVENFE") + "-cce.zip";
		} else {
			nomeXmlNFe = notaVO.asString("CHAVENFE") + "-nfe.xml";
			nomeXmlCCe = notaVO.asString("CHAVENFE") + "-cce.xml";
		}

		byte[] conteudoXmlNFe = NFeUtils.buildXmlEnvCli(this.buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))),
				notaVO);
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
		}

		DynamicVO anexoVO = salvarAnexo(nomeXmlNFe, conteudoXmlNFe);
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		char[] conteudo = (char[]) notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA");
		if (conteudo != null && conteudo.length > 0) {
			byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoNFe").asClob("XMLENVCLICARTA"))
					.getBytes("UTF-8");
			if ("Z".equals(tipoAnexo)) {
				conteudoXmlCCe = ZipUtils.zip(nomeXmlCCe + ".xml", conteudoXmlCCe);
			}
			anexoVO = salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}

		boolean enviarDanfe = "S".equals(notaVO.asString("Parceiro.EMAILDANFE"));
		if (enviarDanfe) {
			Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));
			if (impressoesList != null && !impressoesList.isEmpty()) {
				DynamicVO impressaoVO = (DynamicVO) impressoesList.iterator().next();
				byte[] bytes = (byte[]) (byte[]) impressaoVO.getProperty("CONTEUDO");

				if (bytes != null) {
					{
						ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
						ObjectInputStream ois = new ObjectInputStream(bais);

						// The stored CONTEUDO is a Java-serialized object. Only a JasperPrint
						// instance becomes a PDF; anything else is ignored.
						Object content = ois.readObject();

						if (content instanceof JasperPrint) {
							JasperPrint jasperPrint = (JasperPrint) content;

							byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

							DynamicVO anexoDanfeVO = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("AnexoMensagem");

							anexoDanfeVO.setProperty("TIPO", "application/pdf");
							anexoDanfeVO.setProperty("ANEXO", pdf);
							anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVENFE") + "-nfe.pdf");

							PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem",
									(EntityVO) anexoDanfeVO);

							anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
							anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
						}

						ois.close();
						bais.close();
					}
				}
				if (conteudo != null && conteudo.length > 0) {
					DynamicVO anexoCCeVO = this.getAnexoCCeDanfePDF(notaVO);

					if (anexoCCeVO != null) {
						anexos.add(anexoCCeVO.asBigDecimal("NUANEXO"));
					}
				}
			}
		}
		return anexos;
	}

	/**
	 * Renders the company's correction-letter report (NURFECARTACORR) for the note to PDF over a
	 * JDBC session opened and closed here, and saves it as an attachment. Returns null when no
	 * report is configured.
	 */
	private DynamicVO getAnexoCCeDanfePDF(DynamicVO notaVO) throws Exception {
		ReportManager reportManager = ReportManager.getInstance();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

		jdbc.openSession();
		try {
			DynamicVO anexoDanfeVO = null;

			Map<String, Object> relatorioCartaParams = new HashMap<String, Object>();
			relatorioCartaParams.put("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
			relatorioCartaParams.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(notaVO));

			DynamicVO empresaFinVO = notaVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");

			BigDecimal numeroRelatorioCarta = empresaFinVO.asBigDecimal("NURFECARTACORR");
			if (StringUtils.isEmpty(numeroRelatorioCarta)) {
				return null;
			}

			Report relatorioCarta = reportManager.getReport(numeroRelatorioCarta, dwfFacade);
			JasperPrint jasperPrint = relatorioCarta.buildJasperPrint(relatorioCartaParams, jdbc.getConnection());

			byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);

			anexoDanfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

			anexoDanfeVO.setProperty("TIPO", "application/pdf");
			anexoDanfeVO.setProperty("ANEXO", pdf);
			anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVENFE") + "-cce.pdf");

			PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem",
					(EntityVO) anexoDanfeVO);
			anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();

			return anexoDanfeVO;
		} catch (Exception e) {
			throw e;
		} finally {
			jdbc.closeSession();
		}
	}

	@Override
	public void setCancelamentoContext(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) {
		this.cancelamentoContext = cancelCtx;
	}

	/**
	 * Maps cStatUltimaConsulta: -1 → 'R', 100 → 'A', 110/301/302/303 → 'D', anything else null.
	 * Throws when no query has set it.
	 */
	public String getStatusUltimaConsultaNFe() throws Exception {
		String statusNFe = null;

		if (cStatUltimaConsulta == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04908", new IllegalStateException(
					"Impossível obter o status da última consulta. A consulta ainda não foi realizada."));
		} else {
			if (cStatUltimaConsulta.intValue() == -1) {
				statusNFe = "R"; // Rejeitado
			} else if (cStatUltimaConsulta.intValue() == 100) {
				statusNFe = "A"; // Aprovado
			} else if (cStatUltimaConsulta.intValue() == 110 || cStatUltimaConsulta.intValue() == 301
					|| cStatUltimaConsulta.intValue() == 302 || cStatUltimaConsulta.intValue() == 303) {
				statusNFe = "D"; // Denegado
			}
		}

		return statusNFe;
	}

	/**
	 * Queries the service status that the note's emission type points to: 0 counts as 1, and EPEC
	 * (4) or offline (9) query normal SEFAZ. It adds the company to empresas and the answer to the
	 * report. The answer may come from the 107 cache in consultaStatusServico.
	 */
	@Override
	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));

		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);

		empresas.add(empresa);

		int tpEmissaoNota = notaVO.asInt("TPEMISNFE") == 0 ? 1 : notaVO.asInt("TPEMISNFE");

		if (4 == tpEmissaoNota || 9 == tpEmissaoNota) {
			this.consultaStatusServico(empresa, 1, notaVO.asInt("TipoOperacao.CODMODDOC"));
		} else {
			this.consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
		}

		montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
	}

	/**
	 * Queries a note's DPEC registration by registration number when there is one, else by key,
	 * and adds the result to the report. It requires a key or number, TPEMISNFE 4 and a note
	 * accepted by validarNotaNFe; failing any gives a warning. Schema errors containing 'cvc-'
	 * become CORE_E04910. The answer stays in respostaServico, where sincronizarDpec reads it.
	 */
	public void consultaDPEC(BigDecimal numeroNota) throws Exception {
		this.carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { numeroNota }));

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

		Empresa empresa = (Empresa) empresas.iterator().next();

		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);

		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		try {
			Element consDpecEl = new Element("consDPEC");

			XMLUtils.setAttibuteValue(consDpecEl, "versao",
					NFeUtils.getVersaoTag("consDPEC", codModDoc, empresa.versaoNFe));

			XMLUtils.addContentElement(consDpecEl, "tpAmb", empresa.ambiente);
			XMLUtils.addContentElement(consDpecEl, "verAplic", versionId);

			if (!StringUtils.isEmpty(numeroRegistroDpec)) {
				XMLUtils.addContentElement(consDpecEl, "nRegDPEC", numeroRegistroDpec);
			} else {
				XMLUtils.addContentElement(consDpecEl, "chNFe", chaveNFE);
			}

			XMLUtils.setNamespaceRecursively(consDpecEl, Constants.NAMESPACE);

			Map<String, String> params = this.buildParams(empresa);

			// The uf parameter carries 'DPEC' instead of the company's UF, together with
			// opcaoEnvio 4.
			params.put("uf", "DPEC");
			params.put("opcaoEnvio", String.valueOf(4));

			try {
				params.put("debug.xml.log",
						String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
			} catch (Exception ignored) {
			}

			this.addCustomParams(params, codModDoc, empresa.versaoNFe);

			respostaServico = SanNFe.validatorVersion().sceConsultaDPEC(new Document(consDpecEl), params);

			this.montaRetornoConsultaDpec(respostaServico, "consultaDPEC");
		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04909", new Exception("Não foi possível obter conexão com a internet"));

		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				// Solicitação está inválida com a regra xml
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04910", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		}
	}

	/**
	 * Adds a report entry only when the answer has retDPEC. The registration details (key, number,
	 * time, inner status and reason) are added when the outer cStat is 125. The service column
	 * shows the first company's UF.
	 */
	private void montaRetornoConsultaDpec(NFeServiceReturn nfeServiceReturn, String servico) {
		String consultarServico = ((Empresa) empresas.iterator().next()).uf;

		Element nfeReturnEl = nfeServiceReturn.getElement();

		Element tpAmbEl = nfeReturnEl.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicEl = nfeReturnEl.getChild("verAplic", Constants.NAMESPACE);
		Element cStatEl = nfeReturnEl.getChild("cStat", Constants.NAMESPACE);
		int cStat = Integer.valueOf(cStatEl.getText());
		Element xMotivoEl = nfeReturnEl.getChild("xMotivo", Constants.NAMESPACE);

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
			Element resNFeEl = infDPECRegEl.getChild("envDPEC", Constants.NAMESPACE).getChild("infDPEC", Constants.NAMESPACE)
					.getChild("resNFe", Constants.NAMESPACE);
			String chaveNFE = resNFeEl.getChildText("chNFe", Constants.NAMESPACE);

			Collection<ServicosNFeHelper.ResultadoServico> resultadoServico = new ArrayList<ServicosNFeHelper.ResultadoServico>();
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Resultado", servico));
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Consultar SEFAZ/SCAN/SVC/DPEC", consultarServico));

			if (tpAmbEl != null) {
				resultadoServico
						.add(new ServicosNFeHelper.ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
			}

			if (verAplicEl != null) {
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Versão do aplicativo que processou a consulta",
						verAplicEl.getText()));
			}

			resultadoServico
					.add(new ServicosNFeHelper.ResultadoServico("C\u00f3digo do status da resposta", cStatEl.getText()));

			if (xMotivoEl != null) {
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
			}

			if (cStat == 125) {
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Chave de acesso", chaveNFE));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Número do protocolo", nRegDPEC));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Data e hora de recebimento", strDhRegDPECEl));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("C\u00f3digo do status da resposta",
						String.valueOf(cStatDpec)));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descri\u00e7\u00e3o do status da resposta", xMotivoDpec));
			}

			// contadorServicos numbers the report entries in call order.
			contadorServicos++;
			relatorioServicos.addRetornoServicos(contadorServicos, resultadoServico);
		}
	}

	/**
	 * Filters the notes with selecaoImprimeDanfe, which removes rejected ones from the collection
	 * passed in, then queues one DANFE per remaining note in a single transaction.
	 */
	public void imprimirDanfe(final Collection<BigDecimal> notas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			selecaoImprimeDanfe(notas);

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
					for (final BigDecimal numeroNota : notas) {
						impressaoNotaHelper.inicializaNota(numeroNota);

						impressaoNotaHelper.validacoesImpressaoNota();
						impressaoNotaHelper.imprimirNota();

					}

					if (impressaoNotaHelper.hasImpressoesPendentes()) {
						relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes notes that cannot be printed, each with a warning: not NF-e, not confirmed, no NF-e
	 * status (unless type 2 or 9), denied, or no key. Types 4, 2 and 9, and NFC-e notes in 'E' or
	 * 'I', are exempt from the protocol check that follows. The collection must support
	 * Iterator.remove.
	 */
	private void selecaoImprimeDanfe(final Collection<BigDecimal> notas) throws Exception {
		if (notas.isEmpty()) {
			return;
		}
		Iterator<BigDecimal> ite = notas.iterator();

		while (ite.hasNext()) {
			BigDecimal nuNota = ite.next();
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicos.addAviso(nuNota, "Serviço de 'Impressão do DANFE' não pode ser usado por essa nota.");
				ite.remove();
			} else if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não confirmada. Ignorada na impressão");
				ite.remove();
			} else if (StringUtils.isEmpty(cabVO.asString("STATUSNFE"))
					&& (cabVO.asInt("TPEMISNFE") != 2
							&& cabVO.asInt("TPEMISNFE") != 9)) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem status nfe. Ignorada na impressão");
				ite.remove();
			} else if ("D".equals(cabVO.asString("STATUSNFE"))) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " DENEGADA não pode ser impressa. Ignorada na impressão");
				ite.remove();
			} else if (StringUtils.isEmpty(cabVO.asString("CHAVENFE"))) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não possui a Chave da NFE. Ignorada na impressão");
				ite.remove();
			} else if (cabVO.asInt("TPEMISNFE") == 4
					|| cabVO.asInt("TPEMISNFE") == 2
					|| cabVO.asInt("TPEMISNFE") == 9
					|| (cabVO.asInt("TipoOperacao.CODMODDOC") == 65
							&& ("E".equals(cabVO.asString("STATUSNFE")) || "I".equals(cabVO.asString("STATUSNFE")))))
				;
			else if (StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null
					|| "".equals(cabVO.asString("NUMPROTOC"))) {
				// Remaining notes without an authorization protocol are dropped.
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota
						+ " não possui o número do protocolo do processamento do lote da NFE. Ignorada na impressão");
				ite.remove();
			}
		}
	}

	/**
	 * For each valid note in 'E', in 'I' or with no NF-e status, and without a DPEC date lacking
	 * its number: clones header, ArquivoNFe and items into a new note with the pending-return TOP
	 * and status 'P', and links it in NotasPendenteRetorno. The original is reset to unnumbered,
	 * with its NF-e fields cleared and STATUSNOTA 'A'. Everything runs in one transaction.
	 */
	public void marcarComoPendenteDeRetorno(final Collection<BigDecimal> notas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			validaSelecaoParaPendenteDeRetorno(notas);

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : notas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
	
						if (numeroNota.intValue() == 0 || !ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
							continue;
						}
						String statusNFe = notaVO.asString("STATUSNFE");
	
						if ((!StringUtils.isEmpty(statusNFe) && !"E".equals(statusNFe) && !"I".equals(statusNFe))
								|| (StringUtils.isNotEmpty(notaVO.getProperty("DHREGDPEC")) && StringUtils.isEmpty(notaVO.getProperty("NUMREGDPEC")))) {
							continue;
						}
	
						DynamicVO topPendenteRetornoVO = buscaTopPendenteDeRetornoValidando(notaVO);
						// NUNOTA and the primary key are cleared on the clone before it is created
						// as a new header.
						DynamicVO cabVOnew = notaVO.buildClone();
	
						// Insere uma nova NFE na CAB_NOTA
						cabVOnew.setProperty("NUNOTA", null);
						cabVOnew.setPrimaryKey(null);
						cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(topPendenteDeRetorno));
						cabVOnew.setProperty("DHTIPOPER", topPendenteRetornoVO.asTimestamp("DHALTER"));
						cabVOnew.setProperty("STATUSNFE", "P");
						cabVOnew = (DynamicVO) dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();
	
						DynamicVO arqNfeVO = (DynamicVO) dwfFacade
								.findEntityByPrimaryKeyAsVO("ArquivoNFe", notaVO.asBigDecimal("NUNOTA"));
						DynamicVO arqNfeVOnew = arqNfeVO.buildClone();
						arqNfeVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
						dwfFacade.createEntity("ArquivoNFe", (EntityVO) arqNfeVOnew).getValueObject();
	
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
	
						FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { numeroNota });
						Collection<DynamicVO> itensDaNota = dwfFacade.findByDynamicFinderAsVO(finder);
						for (DynamicVO itemVO : itensDaNota) {
							DynamicVO itemVOnew = itemVO.buildClone();
							itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
							itemVOnew.setPrimaryKey(null);
							itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
							// Cria o item na nota nova
							dwfFacade.createEntity("ItemNota", (EntityVO) itemVOnew);
	
							if (notaVO.asString("TIPMOV").equals("T")) {
								// Ajusta o item de entrada (sequência negativa) da transferência.
								BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
								// Example: item sequence 3 has its mirror at -3 on the new note.
								BigDecimal sequencia = BigDecimalUtil.valueOf(itemVO.asInt("SEQUENCIA") * -1);
	
								PersistentLocalEntity itemVONewEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
								itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();
								itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
								itemVOnew.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
								itemVONewEntity.setValueObject((EntityVO) itemVOnew);
							}
	
							// Insere como Nota Pendente
							final DynamicVO notasPendRetornoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotasPendenteRetorno");
							notasPendRetornoVO.setProperty("NUNOTAORIG", notaVO.asBigDecimal("NUNOTA"));
							notasPendRetornoVO.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
	
							notasPendRetornoVO.setProperty("CODUSUINC", AuthenticationInfo.getCurrent().getUserID());
							notasPendRetornoVO.setProperty("DHINC", TimeUtils.getNow());
	
							dwfFacade.createEntity("NotasPendenteRetorno", (EntityVO) notasPendRetornoVO);
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes notes without a batch. Notes in 'I', or with a DPEC date but no number, are kept.
	 * Other notes are kept only when in 'E' with a receipt number and belonging to the first such
	 * batch seen. Removals for a batch mismatch get no warning.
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
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem Número do Lote.");
				iterator.remove();
			} else {
				String statusNfe = cabVO.asString("STATUSNFE");
				String numeroRecebimento = loteVO.asString("NUMRECEB");

				if ("I".equals(statusNfe) || (StringUtils.isNotEmpty(cabVO.getProperty("DHREGDPEC")) && StringUtils.isEmpty(cabVO.getProperty("NUMREGDPEC")))) {
					continue;
				}

				if ("E".equals(statusNfe) && numeroRecebimento != null) {
					// Example: 'E' notes in batches 10, 10 and 11 keep the first two.
					if (nuLote == -1) {
						nuLote = cabVO.asInt("NULOTENFE");
					}
					if (nuLote != cabVO.asInt("NULOTENFE")) {
						iterator.remove();
					}
				} else {
					relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não está aguardando autorização ou sem Número Recebimento do Lote");
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Picks the TOP for pending-return copies: the note TOP's CODTIPOPERPENRET, else the global
	 * parameter; 0 in both throws CORE_E04911. The TOP must exist and pass
	 * validaTopDenegadaPendenteRetorno. The choice is kept in topPendenteDeRetorno, which the
	 * caller writes on the copy.
	 */
	private DynamicVO buscaTopPendenteDeRetornoValidando(DynamicVO notaVO) throws Exception {
		topPendenteDeRetorno = notaVO.asInt("TipoOperacao.CODTIPOPERPENRET");
		if (topPendenteDeRetorno == 0) {
			topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
			if (topPendenteDeRetorno == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04911",
						new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET deve ter uma TOP informada."));
			}
		}

		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
				BigDecimal.valueOf(topPendenteDeRetorno));
		Collection<DynamicVO> tipoOperacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (tipoOperacoes.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04912",
					new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida."));
		}
		DynamicVO tipoOperacaoVO = ((DynamicVO) tipoOperacoes.iterator().next());

		return validaTopDenegadaPendenteRetorno(tipoOperacaoVO, 0);
	}

	/**
	 * Marks or unmarks (sets null) TPEMISNFE as EPEC (4) or security DANFE (2) on notes, in one
	 * transaction. Skipped silently: notes failing validarNotaNFe, notes in 'D', 'A', 'E' or 'P',
	 * SCAN series, and EPEC for CPF companies (11-character CGC). NFC-e notes, and notes whose
	 * current type or key type conflicts, get a warning.
	 */
	public void atualizarTipoEmissaoNotas(final Collection<BigDecimal> notas, final int tipoEmissao,
										  final boolean marcarNotas) throws Exception {

		JapeSession.SessionHandle hnd = null;
		final Map<Integer, String> mapTipoEmissaoNFe = new HashMap<Integer, String>();
		mapTipoEmissaoNFe.put(4, "EPEC");
		mapTipoEmissaoNFe.put(2, "Danfe de Segurança");

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : notas) {
						PersistentLocalEntity cabNotaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
								numeroNota);
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue()) ||
								((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)) ||
								ehSerieScan(cabVO.asString("SERIENOTA"))) {
							continue;
						}

						final ChaveNFe chaveNfe = cabVO.asString("CHAVENFE") != null ? ChaveNFe.parseChave(cabVO.asString("CHAVENFE")) : null;
						final int tipoEmissaoNota = cabVO.asBigDecimalOrZero("TPEMISNFE").intValue();

						if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabVO)) {
							relatorioServicos.addAviso(numeroNota,
									"Não é possivel " + (marcarNotas ? "marcar" : "desmarcar") + " a nota como " + mapTipoEmissaoNFe.get(tipoEmissao)
											+ ". Modelo de documento '65' inválido para essa operação.");
							continue;
						}
						else if ( (tipoEmissao == 4) &&
								(StringUtils.trim(cabVO.asString("Empresa.CGC")).length() == 11) ) {
							continue;
						}
						else if (marcarNotas) {
							// Marking is refused when the note already has this type or its key
							// was built with another type. Unmarking is refused when the note has
							// a different type or its key already carries this type.
							if (tipoEmissaoNota > 0 && tipoEmissaoNota == tipoEmissao ||
									chaveNfe != null && chaveNfe.getTipoEmissao() != tipoEmissao) {
								relatorioServicos.addAviso(numeroNota,
										"Não é possivel marcar a nota como " + mapTipoEmissaoNFe.get(tipoEmissao) +
												". A nota já esta marcada como " + mapTipoEmissaoNFe.get(tipoEmissao) +
												" ou a chaveNFe foi gerada com tipo de emissão diferente de " + mapTipoEmissaoNFe.get(tipoEmissao) + ".");
								continue;
							}
						} else {
							if (tipoEmissaoNota > 0 && tipoEmissaoNota != tipoEmissao ||
									chaveNfe != null && chaveNfe.getTipoEmissao() == tipoEmissao) {
								relatorioServicos.addAviso(numeroNota,
										"Não é possivel retirar " + mapTipoEmissaoNFe.get(tipoEmissao) + " da nota. A nota não esta marcada como " + mapTipoEmissaoNFe.get(tipoEmissao)+
												" ou a chaveNFe foi gerada com tipo de emissão " + mapTipoEmissaoNFe.get(tipoEmissao) + ".");
								continue;
							}
						}

						cabVO.setProperty("TPEMISNFE", marcarNotas ? BigDecimalUtil.valueOf(tipoEmissao) : null);
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * 1 - Consultar documentos eletronicos (Para pegar automaticamente as
	 * empresas) 2 - Gerar XMLs das notas 3 - Numerar as notas 4 - Assinar as
	 * notas 5 - Gerar lotes 6 - Enviar lotes 7 - Solicitar impressões
	 */
	public void gerarDPEC(Collection<BigDecimal> numerosNotas) throws Exception {
		// Loads the notes (NFC-e refused), forces type 4 on every model and runs the DPEC/EPEC
		// chain without querying SEFAZ status. Printing runs in one transaction at the end.
		carregaEmpresasAgrupandoNotas(numerosNotas, null, 65);
		for (Empresa empresa : empresas) {
			RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				modeloDocumento.tipoEmissao = 4;
			}
		}

		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					gerarXmlNotas(true);
				}
			});
			if (aplicarValidacaoBasica) {
				validarXmlsNotas();
				removeEmpresasSemNotasValidas();
			}
			numerarNotas();
			assinarXmlsNotas();
			gerarLotes();
			enviarLotes();
			japeSession.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					solicitaImpressoes();
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	@Override
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {
		inutilizarNumeracaoNFe(inutilizacaoNFE);
	}

	/**
	 * Voids a number range. It refuses when any number in the range for that company, series, date
	 * and model is already voided, and refuses CPF companies. It builds inutNFe, sends it unsigned
	 * with SCAN or SEFAZ chosen by series, and on 102 creates one InutilizacaoNFE row per number;
	 * errors on a single row are only printed.
	 */
	public void inutilizarNumeracaoNFe(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {
		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
				new Object[]{inutilizacaoNFE.getCodEmp()});
		Empresa empresa = new Empresa(empresaVO);
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
		empresas.add(empresa);

		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");

		finder.setFinderArguments(new Object[]{inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(),
				inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo()});

		Collection<?> notas = dwfFacade.findByDynamicFinder(finder);
		if (!notas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04913", new Exception(
					"No intervalo para inutilização já existem números de notas inutilizados!"));
		}

		// Recuperando o CNPJ da empresa ...
		String cpfCnpj = StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).trim();
		if (cpfCnpj.length() == 11) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04914", new Exception(
					"A SEFAZ ainda não aceita inutilização de numeração de notas para empresa do tipo \"Pessoa Física\"."));
		}

		String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov());

		// Id parts: UF IBGE code (2), year (2), CNPJ, model (2), series (3), first and last
		// numbers (9 each). Example: model '55', series '1', range 10–12 add '55' '001'
		// '000000010' '000000012'.
		StringBuilder chaveInutilizacao = new StringBuilder();
		chaveInutilizacao.append(StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveInutilizacao.append(ano2digitos);
		chaveInutilizacao.append(empresaVO.asString("CGC"));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9));

		Element inutNFe = new Element("inutNFe");
		XMLUtils.setAttibuteValue(inutNFe, "versao",
				NFeUtils.getVersaoTag("inutNFe", Integer.parseInt(inutilizacaoNFE.getModelo()), empresa.versaoNFe));
		Element infInut = new Element("infInut");
		XMLUtils.setAttibuteValue(infInut, "Id", "ID" + chaveInutilizacao.toString());
		XMLUtils.addContentElement(infInut, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFE"));
		XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
		XMLUtils.addContentElement(infInut, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(infInut, "ano", ano2digitos);
		if (cpfCnpj.length() == 11) {
			XMLUtils.addContentElement(infInut, "CPF", cpfCnpj);
		} else {
			XMLUtils.addContentElement(infInut, "CNPJ", cpfCnpj);
		}
		XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFE.getSerieNota());
		XMLUtils.addContentElement(infInut, "nNFIni", String.valueOf(inutilizacaoNFE.getNuIni()));
		XMLUtils.addContentElement(infInut, "nNFFin", String.valueOf(inutilizacaoNFE.getNuFin()));
		XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFE.getJustificativa()));

		inutNFe.addContent(infInut);
		XMLUtils.setNamespaceRecursively(inutNFe, Constants.NAMESPACE);

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, Integer.parseInt(inutilizacaoNFE.getModelo()), empresa.versaoNFe);

		int modeloDocumento = 0;
		try {
			modeloDocumento = Integer.parseInt(inutilizacaoNFE.getModelo());
		} catch (Exception e) {
		}
		int tipoEmissao = Integer.parseInt(getOpcaoEnvio(inutilizacaoNFE.getSerieNota(), cpfCnpj, modeloDocumento));

		params.put("opcaoEnvio", String.valueOf(tipoEmissao));
		params.remove("xmlAssinado");

		try {
			respostaServico = SanNFe.validatorVersion().nfeInutilizacaoNF(new Document(inutNFe), params);
			Element infInutEl = respostaServico.getElement().getChild("infInut", Constants.NAMESPACE);
			this.cStatusInutilizacao = 0;
			if (infInutEl != null) {
				Element cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE);
				this.cStatusInutilizacao = Integer.valueOf(cStatEl.getText());
				Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", Constants.NAMESPACE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					// Verifica se o formato da data de Disponibilização do
					// Protocolo de Autorização está no formato da EPEC
					if (StringUtils.isEmpty(strDhRecbtoNota)) {
						strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRecbtoNotaEl.getText());
					}
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}
				Element nNFInitEl = infInutEl.getChild("nNFIni", Constants.NAMESPACE);
				int nNFIni = 0;
				if (nNFInitEl != null) {
					nNFIni = Integer.valueOf(nNFInitEl.getText());
				}
				Element nNFFinEl = infInutEl.getChild("nNFFin", Constants.NAMESPACE);
				int nNFFin = 0;
				if (nNFFinEl != null) {
					nNFFin = Integer.valueOf(nNFFinEl.getText());
				}
				Element nProtEl = infInutEl.getChild("nProt", Constants.NAMESPACE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				Element serieEl = infInutEl.getChild("serie", Constants.NAMESPACE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}
				Element modEl = infInutEl.getChild("mod", Constants.NAMESPACE);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.valueOf(modEl.getText());
				}

				if (cStatusInutilizacao == 102) {
					// Example: nNFIni 10 and nNFFin 12 create rows for 10, 11 and 12.
					for (int notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++) {
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (Exception igException) {
							igException.printStackTrace();
						}
					}
				}
				montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoNFE", relatorioServicos,
						tipoEmissao);
			}
		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04915", new Exception(
					"Não foi possível obter conexão com a internet"));
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04916", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Returns the text of the note's latest correction letter, or null. Only authorized notes are
	 * allowed. Errors are rethrown through MGEModelException.throwMe.
	 */
	public String getTextoCartaCorrecao(BigDecimal nuNota) throws Exception {

		JapeSession.SessionHandle hnd = null;
		String texto = null;

		try {
			hnd = JapeSession.open();
			DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			if (!"A".equals(cabVo.asString("STATUSNFE"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04917", new MGEModelException(
						"O envio de carta de correção só é permitido para notas aprovadas !"));
			}

			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"EventoNotaFiscalEletronica",
					"this.NUNOTA = ? AND this.CODEVENTO = ? AND this.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE E WHERE E.NUNOTA = ? AND E.CODEVENTO = ?)",
					new Object[]{nuNota, EventosNFe.CARTA_CORREACAO, nuNota, EventosNFe.CARTA_CORREACAO}));
			if (!eventoNfeCol.isEmpty()) {
				DynamicVO eventoVo = eventoNfeCol.iterator().next();
				char[] c = eventoVo.asClob("TEXTOCORRECAO");
				if (c != null && c.length > 0) {
					texto = new String(c);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return "";
		} finally {
			JapeSession.close(hnd);
		}

		return texto;

	}

	/**
	 * True when the note has any correction-letter event with PROCESSADO 'S'.
	 */
	public boolean possuiEventoProcessado(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		boolean ret = false;

		try {
			hnd = JapeSession.open();
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"EventoNotaFiscalEletronica",
					"this.NUNOTA = ? AND this.CODEVENTO = ? AND this.PROCESSADO = 'S'", new Object[]{nuNota,
					EventosNFe.CARTA_CORREACAO}));
			ret = !eventoNfeCol.isEmpty();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return ret;
	}

	/**
	 * Checks the license and sends the correction event. The SEFAZ-status rule lives in
	 * EventoCartaCorrecaoNFe.
	 */
	public void enviarCartaCorrecao(BigDecimal nuNota, String texto) throws Exception {
		validarLicencaDeUso();
		EventoCartaCorrecaoNFe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoNFe();
		eventoCartaCorrecaoNFe.enviar(nuNota, texto);
	}

	/**
	 * Service entry point. confirmarNotas fills the list of confirmed notes, batches are generated
	 * and sent only for those, using the contingency choices from the request, and the report and
	 * rule-bus data are written into the service context.
	 */
	public static void gerarLoteNFeVersao2(Collection<BigDecimal> numerosNotas) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<BigDecimal>();
		BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);
		RelatorioServicosNfe relatorioServico = null;
		if (!numeroNotasConfirmadas.isEmpty()) {

			ServicosNFeHelper2 nfeHelper = build();
			nfeHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
			nfeHelper.gerarLotes(numeroNotasConfirmadas);
			relatorioServico = nfeHelper.getRelatorioServicos();
		} else {
			relatorioServico = new RelatorioServicosNfe();
		}
		ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);
	}

	/**
	 * Unattended variant: no printing and automatic generation. Throws a translated error when no
	 * note was confirmed.
	 */
	public static void gerarLoteNFeVersao2SemInteracao(Collection<BigDecimal> numerosNotas) throws Exception {

		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<BigDecimal>();
		confirmarNotas(numerosNotas, numeroNotasConfirmadas);

		if (!numeroNotasConfirmadas.isEmpty()) {
			ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
			nfeHelper.gerarLotes(numeroNotasConfirmadas, false, true);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04918",
					new Exception(I18nServerSideBundle.getString("loteNaoEnviado", ServicosNFeHelper2.class)));
		}
	}

	/**
	 * Reads the 'nunota' values under the required 'notas' element of the request body.
	 */
	private static Collection<BigDecimal> buildListaNotas(ServiceContext ctx) throws Exception {
		Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		return XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "nunota");
	}

	/**
	 * Copies the random number, key, emission type and environment to the header VO; the caller
	 * persists it. HRMOV is set to now only when DTMOV is today.
	 */
	private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico nfe, String ambiente) {
		notaVO.setProperty("NUMALEATORIO", BigDecimalUtil.valueOf(nfe.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVENFE", nfe.chave.getChave());
		notaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(nfe.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBNFE", ambiente);

		// Regra: Se a nota for emitida no dia atual, muda o horario da
		// movimentação
		Timestamp now = TimeUtils.getNow();
		Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

	// ******************************************************************************************************//
	// ***********************************   Evento NFe
	private abstract class EventoNFe {

		/**
		 * Base for events sent to SEFAZ. enviar builds envEvento, signs it, creates the batch and
		 * event rows, re-signs with the real batch and sequence, saves the sent XML, sends it,
		 * checks the answer, saves the authorization XML and marks the event processed. Subclasses
		 * supply code, detail, storage columns, SanNFe calls, occurrence logging, send option and
		 * handling of non-135 answers. retEventoElem and envEventoElem hold the answer and the
		 * signed request for saving.
		 */
		protected Element retEventoElem;
		protected Element envEventoElem;
		/**
		 * Used only by the EPEC event: the per-note EPEC XMLs and a key-to-NUNOTA map for applying
		 * per-key answers.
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

		protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.";

		protected abstract String getMsgErroEnvioSEFAZ();

		protected abstract Element getDetElemento(String texto, String protocoloNfe) throws Exception;

		protected abstract BigDecimal getCodigoEvento();

		protected abstract void salvaXmlEnvio() throws Exception;

		protected abstract void salvaXmlAutorizacao() throws Exception;

		protected abstract DynamicVO getEventoNFeVO(BigDecimal nunota, String texto) throws Exception;

		protected abstract String getDescricaoEvento();

		protected abstract NFeServiceReturn assinarXmlEvento(Document docEnvio, Map<String, String> nfeNamespace)
				throws Exception;

		protected abstract NFeServiceReturn nfeRecepcaoEvento(Document envDocEvento, Map<String, String> nfeNamespace)
				throws Exception;

		protected abstract NFeServiceReturn validarXmlEpec(Document doc, Map<String, String> nfeNamespace)
				throws Exception;

		protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

		protected abstract void determinaOpcaoServicoEnvio(int codStatus, String xMotivo, int tipoNota)
				throws Exception;

		protected abstract void verificaStatusRetorno(int codStatus, String xMotivo, Element retEnvEventoElem)
				throws Exception;

		/**
		 * cOrgao defaults to the IBGE code of the company's UF. EPEC overrides it.
		 */
		protected BigDecimal getCodOrigem() {
			return empresa.ufIbge;
		}

		EventoNFe() {
		}

		EventoNFe(RelatorioServicosNfe relatorioServicosNfe) {
			this.relatorioServicosNfe = relatorioServicosNfe;
		}

		public RelatorioServicosNfe getRelatorioServicosNfe() {
			return relatorioServicosNfe;
		}

		/*
		 * Cria o xml de envio do evento no padrão do layout 1.00, com o detalhe
		 * montado por getDetElemento.
		 */
		public Element gerarXmlEnvioEvento(String texto, String protocoloNfe) throws Exception {

			// Builds envEvento with a placeholder idLote 1 and the Id 'ID' + code + key + 2-digit
			// sequence; enviar later replaces idLote, Id and nSeqEvento with the real values.
			// dhEvento uses the UF's SEFAZ clock plus its time-zone suffix. The author is CPF for
			// an 11-character document and CNPJ otherwise.
			BigDecimal seqEvento = BigDecimal.ONE;
			seqEvento = new BigDecimal(4);

			Element envEventoElem = new Element("envEvento");
			envEventoElem.setAttribute("versao", "1.00");

			Element idLoteElem = new Element("idLote");
			idLoteElem.setText("1");

			envEventoElem.addContent(idLoteElem);

			Element eventoElem = new Element("evento");
			eventoElem.setAttribute("versao", "1.00");

			envEventoElem.addContent(eventoElem);

			Element infEventoElem = new Element("infEvento");

			eventoElem.addContent(infEventoElem);

			StringBuilder idBuf = new StringBuilder();
			idBuf // ID
					.append("ID").append(getCodigoEvento()).append(chaveNfe)
					.append(StringUtils.stringZero(seqEvento, 2));
			infEventoElem.setAttribute("Id", idBuf.toString());

			XMLUtils.addContentElement(infEventoElem, "cOrgao", getCodOrigem());
			XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);

			if (StringUtils.getNullAsEmpty(empresa.cgc).trim().length() == 11) {
				XMLUtils.addContentElement(infEventoElem, "CPF", empresa.cgc);
			} else {
				XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
			}

			XMLUtils.addContentElement(infEventoElem, "chNFe", chaveNfe);

			Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);

			XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
			XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", seqEvento);
			XMLUtils.addContentElement(infEventoElem, "verEvento", "1.00");

			// TAG DET ESTA DENTRO DO INF_EVENTO
			Element detEventoElem = getDetElemento(texto, protocoloNfe);
			infEventoElem.addContent(detEventoElem);

			XMLUtils.setNamespaceRecursively(envEventoElem, Constants.NAMESPACE);

			return envEventoElem;
		}

		/**
		 * Moves the request and the answer under procEventoNFe and serializes it as UTF-8. Both
		 * elements are detached from their previous trees in the process.
		 */
		private String buildXmlEnvioRetorno() throws Exception {

			Element procEventoNFeElem = new Element("procEventoNFe");
			procEventoNFeElem.setAttribute("versao", "1.00");

			procEventoNFeElem.addContent(envEventoElem.detach());
			procEventoNFeElem.addContent(retEventoElem.detach());

			XMLUtils.setNamespaceRecursively(procEventoNFeElem, Constants.NAMESPACE);

			Document docEnvCli = new Document(procEventoNFeElem);

			return XMLUtils.documentToString(docEnvCli, "UTF-8");
		}

		/**
		 * Creates an AcompanhamentoEvento row and appends the text to the note's occurrence log,
		 * each in its own transaction on hnd.
		 */
		protected void criarNovoAcompanhamento(String ocorrencia) throws Exception {
			DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
				}
			});

			salvarAcompanhamentoNota(nuNota, ocorrencia);
		}

		/**
		 * Appends to the occurrence row keyed by note, sequence 0, today and the current HHmmss. A
		 * row from the same second is extended, older text first, followed by a separator line;
		 * otherwise a new row is created.
		 */
		protected void salvarAcompanhamentoNota(final BigDecimal nuNota, final String ocorrencia) throws Exception {
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity actEntity = null;
					DynamicVO actVO = null;

					Timestamp hoje = new Timestamp(TimeUtils.getToday());
					BigDecimal hora = BigDecimalUtil.valueOf(hhmmss.format(new Date()));

					try {
						actEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoNota",
								new Object[] { nuNota, BigDecimal.ZERO, hoje, hora });
						actVO = (DynamicVO) actEntity.getValueObject();
					} catch (FinderException e) {
						actVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
						actVO.setProperty("NUNOTA", nuNota);
						actVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
						actVO.setProperty("DHOCOR", hoje);
						actVO.setProperty("HRACT", hora);
					}

					StringBuffer msg = new StringBuffer();
					msg.append(ocorrencia);
					if (actVO.asString("OCORRENCIAS") != null) {
						msg.insert(0, actVO.asString("OCORRENCIAS") + "\n---------------\n");
					}

					actVO.setProperty("OCORRENCIAS", msg.toString());
					if (actEntity == null) {
						dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) actVO);
					} else {
						actEntity.setValueObject((EntityVO) actVO);
					}
				}
			});
		}

		/**
		 * Validates the event answer. The outer cStat must be 128 (batch processed) and a
		 * retEvento must exist; its infEvento cStat 135 means registered and linked. Any other
		 * code goes to verificaStatusRetorno, after 577–579 have updated the UF time zone from
		 * dhRegEvento. retEventoElem is set for saving.
		 */
		private void processaRetorno(Element retEnvEventoElem) throws Exception {
			Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
			if (cStatElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04919",
						new Exception("Xml retornado para evento de " + getDescricaoEvento()
								+ " não é válido. Não possui o retorno do status (<cStat>)."));
			}

			int statusRet = Integer.parseInt(cStatElem.getText());

			if (statusRet != 128) { // 128 Lote de evento processado

				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04920",
						new Exception(String.format(
								"Lote de evento para " + getDescricaoEvento()
										+ " não processado. Status de retorno: %d, motivo: %s",
								statusRet, (xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText()))));
			}

			Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//retEvento");
			if (retornoEventoElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04921",
						new Exception("Xml retornado para evento de " + getDescricaoEvento()
								+ " não é válido. Não possui o elemento (<retEvento>)."));
			}
			retEventoElem = retornoEventoElem;

			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento");
			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");

			if (cStatProcEventElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04922",
						new Exception("Não foi retornado código de status do processamento do evento de "
								+ getDescricaoEvento() + "."));
			}

			int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());

			if (codStatusProcEvento != 135) { // 135 Evento registrado e
												// vinculado à NF-e
				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");

				String xMotivo = (xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText());

				switch (codStatusProcEvento) {
					case 577:
					case 578:
					case 579:
						// Atualiza o fuso horário da UF com a data de registro do evento
						atualizarTimeZoneByUf(infRetornoElem);
						break;
					default:
						break; // Nenhum tratamento específico
				}

				verificaStatusRetorno(codStatusProcEvento, xMotivo, retEnvEventoElem);
			}
		}

		/**
		 * Derives the UF from cOrgao and passes dhRegEvento to NfeTimeZone. Nothing happens when
		 * either element is missing.
		 */
		protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
			Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");

			if ((dhRegEventoElement != null) && (cOrgaoElement != null)) {
				int codigoUf = (new BigDecimal(cOrgaoElement.getText().trim())).intValue();
				NfeTimeZone.getInstance().updateUfTimeZone(br.com.meldaria.nfe.util.Estado.getSiglaEstado(codigoUf),
						dhRegEventoElement.getText());
			}
		}

		/**
		 * Stores the signed event element in the given ArquivoNFe column, in a transaction.
		 * envEventoElem must be set first.
		 */
		protected void salvaXmlEnvio(String propertyName) throws Exception {
			if (envEventoElem == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04923",
						new IllegalArgumentException(
								"Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento <evento>."));
			}

			final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			final DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
			arquivoNFeVo.setProperty(propertyName, XMLUtils.elementToString(envEventoElem).toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});
		}

		/**
		 * Creates a new event row with batch, note, code and text in its own transaction, and
		 * returns the VO that enviar reads SEQEVENTO from.
		 */
		protected DynamicVO buildNewSequenciaEventoVO(BigDecimal idLote, final String texto) throws Exception {

			final DynamicVO newEventoNFeVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");

			newEventoNFeVO.setProperty("NULOTE", idLote);
			newEventoNFeVO.setProperty("NUNOTA", nuNota);
			newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
			newEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventoNotaFiscalEletronica", (EntityVO) newEventoNFeVO);
				}
			});

			return newEventoNFeVO;
		}

		/**
		 * Stores the answer in the first column and procEventoNFe in the second, in one
		 * transaction. Both elements must be set, or CORE_E04924 is thrown.
		 */
		protected void salvaXmlAutorizacao(String propertyNamePROTCANC, String propertyNameENVCLI) throws Exception {
			if ((envEventoElem == null) || (retEventoElem == null)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04924",
						new IllegalArgumentException(
								"Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEvento> e <evento>."));
			}

			final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			final DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

			final String xmlEnvioRetorno = buildXmlEnvioRetorno();

			arquivoNFeVo.setProperty(propertyNamePROTCANC, XMLUtils.elementToString(retEventoElem).toCharArray());
			arquivoNFeVo.setProperty(propertyNameENVCLI, xmlEnvioRetorno.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});
		}

	/**
	 * Sends the event for one note. For notes emitted in SVC, cancellation within the deadlines
	 * checks SVC status, while late cancellation and correction letters check SEFAZ status and use
	 * the series; other notes always check SEFAZ. The XML is signed once, then signed again after
	 * idLote, Id and nSeqEvento get the real batch and sequence. Send or answer errors are logged
	 * as occurrences and rethrown as EventNfeException.
	 */
	public void enviar(BigDecimal nuNota, String texto) throws Exception {
	  try {
		hnd = JapeSession.open();
		texto = ComercialNFEUtils.trocaCaracterPorEspaco(texto);
		DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
		empresa = new Empresa(empresaVo);
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
		this.nuNota = nuNota;
		chaveNfe = cabVo.asString("CHAVENFE");
		String protocoloNfe = cabVo.asString("NUMPROTOC");
		Element eventoElem;
		Element loteElem;
		int statusSefazSvc = 0;
		int codModDoc = cabVo.asInt("TipoOperacao.CODMODDOC");
		if (cabVo.asInt("TPEMISNFE") == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
		  boolean ehCancelamento = EventosNFe.CANCELAMENTO.equals(getCodigoEvento());
		  boolean ehCartaCorrecao = EventosNFe.CARTA_CORREACAO.equals(getCodigoEvento());
		  boolean ehCancelamentoForaDoPrazo = false;
		  // A cancellation is late when the hours since protocol (or DTNEG) exceed both the
		  // regular and the tolerance deadlines of the company.
		  if (ehCancelamento) {
			BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()),
				cabVo.asTimestamp("DHPROTOC") == null ? cabVo.asTimestamp("DTNEG") : cabVo.asTimestamp("DHPROTOC")));
			BigDecimal prazoRegCancelamento = cabVo.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
			BigDecimal prazoTolCancelamento = cabVo.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
			if (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()
				&& qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue())
			  ehCancelamentoForaDoPrazo = true;
		  }
		  if (ehCancelamentoForaDoPrazo || ehCartaCorrecao) {
			statusSefazSvc = getStatusSEFAZ(empresa, codModDoc);
			determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"), codModDoc);
		  } else {
			statusSefazSvc = getStatusSVC(empresa, codModDoc);
			determinaOpcaoServicoEnvio(statusSefazSvc, null, codModDoc);
		  }
		} else {
		  statusSefazSvc = getStatusSEFAZ(empresa, codModDoc);
		  determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"), codModDoc);
		}
		eventoElem = gerarXmlEnvioEvento(texto, protocoloNfe);
		Map<String, String> param = buildParams(empresa);
		param.put("opcaoEnvio", this.opcaoEnvio);
		addCustomParams(param, codModDoc, empresa.versaoNFe);
		param.put("versaoQrCode", empresa.versaoQrCode);
		Document xml = new Document((Element) eventoElem.detach());
		String strXml = XMLUtils.documentToString(xml, "UTF-8");
		xml = XMLUtils.buildDocumentFromString(strXml);
		NFeServiceReturn nfeRet = assinarXmlEvento(xml, param);
		loteElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//idLote");
		final BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		hnd.execWithTX(new JapeSession.TXBlock() {
		  public void doWithTx() throws Exception {
			persistirLote(idLote);
		  }
		});
		// getEventoNFeVO either reuses an unprocessed event row or creates a new one, and that
		// decides the sequence number used below.
		DynamicVO eventoNFeVO = getEventoNFeVO(idLote, texto);
		BigDecimal seqEvento = eventoNFeVO.asBigDecimal("SEQEVENTO");
		loteElem.setText(idLote.toString());
		StringBuilder idBuf = new StringBuilder();
		// Example: sequence 2 of a correction letter gives the Id 'ID110110' + key + '02'.
		idBuf.append("ID").append(getCodigoEvento()).append(chaveNfe).append(StringUtils.stringZero(seqEvento, 2));
		Element infEventoElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//evento/infEvento");
		infEventoElem.setAttribute("Id", idBuf.toString());
		Element nSeqEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//nSeqEvento");
		nSeqEventoElem.setText(seqEvento.toString());
		xml = new Document((Element) eventoElem.detach());
		strXml = XMLUtils.documentToString(xml, "UTF-8");
		xml = XMLUtils.buildDocumentFromString(strXml);
		nfeRet = assinarXmlEvento(xml, param);
		Document xmlSig = nfeRet.getXmlSigned();
		this.envEventoElem = XMLUtils.SimpleXPath.selectSingleNode(xmlSig.getRootElement(), ".//evento");
		salvaXmlEnvio();
		try {
		  nfeRet = nfeRecepcaoEvento(xmlSig, param);
		} catch (Exception e) {
		  String ocorrencia = (e.getMessage() == null) ? "Erro interno." : ("Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage());
		  adicionaAcompanhamento(ocorrencia);
		  EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E04925", new EventNfeException(e.getMessage()));
		  nfeE.initCause(e.getCause());
		  throw nfeE;
		}
		try {
		  processaRetorno(nfeRet.getElement());
		} catch (Exception e) {
		  adicionaAcompanhamento(e.getMessage());
		  EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E04925", new EventNfeException(e.getMessage()));
		  nfeE.initCause(e.getCause());
		  throw nfeE;
		}
		// Only after a successful answer is the authorization saved and the event row marked
		// PROCESSADO 'S'.
		salvaXmlAutorizacao();
		final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica",
			new Object[] { nuNota, getCodigoEvento(), seqEvento });
		DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
		vo.setProperty("PROCESSADO", "S");
		hnd.execWithTX(new JapeSession.TXBlock() {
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
	}

  /**
   * Correction letter. It carries a fixed condition-of-use text, is stored in XMLENVCARTA,
   * XMLPROTAUTCARTA and XMLENVCLICARTA, is sent only when SEFAZ answers 107, and treats any
   * non-135 answer as an error.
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

	protected String getMsgErroEnvioSEFAZ() {
	  return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
	}

	protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {
	  Element detEventoElem = new Element("detEvento");
	  detEventoElem.setAttribute("versao", "1.00");
	  XMLUtils.addContentElement(detEventoElem, "descEvento", "Carta de Correcao");
	  XMLUtils.addContentElement(detEventoElem, "xCorrecao", texto);
	  XMLUtils.addContentElement(detEventoElem, "xCondUso", this.CONDICAO_USO_CARTA_CORRECAO);
	  return detEventoElem;
	}

	public BigDecimal getCodigoEvento() {
	  return EventosNFe.CARTA_CORREACAO;
	}

	protected void salvaXmlEnvio() throws Exception {
	  super.salvaXmlEnvio("XMLENVCARTA");
	}

	/**
	 * Reuses the latest correction event while it is not processed, which is what remains after a
	 * failed attempt; otherwise it creates the next sequence. Example: latest sequence 2 already
	 * processed leads to a new row.
	 */
	protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
	  StringBuffer whereUltEvento = new StringBuffer();
	  whereUltEvento.append(" this.NUNOTA = ? ");
	  whereUltEvento.append(" AND this.CODEVENTO = ? ");
	  whereUltEvento.append(
		  " AND this.SEQEVENTO = (SELECT MAX(ENFE.SEQEVENTO) FROM TGFENFE ENFE WHERE ENFE.NUNOTA = this.NUNOTA AND ENFE.CODEVENTO = this.CODEVENTO) ");
	  DynamicVO newEventoNFeVO = null;
	  Collection<?> eventos = dwfFacade.findByDynamicFinderAsVO(
		  new FinderWrapper("EventoNotaFiscalEletronica", whereUltEvento.toString(), new Object[] { this.nuNota, getCodigoEvento() }));
	  if (!eventos.isEmpty() && !"S".equals(((DynamicVO) eventos.iterator().next()).asString("PROCESSADO"))) {
		newEventoNFeVO = (DynamicVO) eventos.iterator().next();
	  } else {
		newEventoNFeVO = buildNewSequenciaEventoVO(idLote, texto);
	  }
	  return newEventoNFeVO;
	}

	protected void salvaXmlAutorizacao() throws Exception {
	  super.salvaXmlAutorizacao("XMLPROTAUTCARTA", "XMLENVCLICARTA");
	}

	protected String getDescricaoEvento() {
	  return "Cartao de Correção";
	}

	protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
	  return SanNFe.validatorVersion().assinarXmlEventoCCe(xml, param);
	}

	protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
	  return SanNFe.validatorVersion().nfeRecepcaoEventoCCe(xml, param);
	}

	protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
	  return null;
	}

	protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
	  criarNovoAcompanhamento(ocorrencia);
	}

	/**
	 * Requires SEFAZ status 107 and sends with option 1.
	 */
	protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota, int codModDoc) throws Exception {
	  if (statusSefaz != 107)
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04926", new Exception(getMsgErroEnvioSEFAZ()));
	  this.opcaoEnvio = "1";
	}

	protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element retEnvEventoElem) throws Exception {
	  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04927", new Exception(String.format(
		  "Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.", new Object[] {
			  getDescricaoEvento(), Integer.valueOf(codStatusProcEvento), motivo })));
	}
  }

	/**
	 * Cancellation event. It works on sequence 1, stores XMLCANC, XMLPROTCANC and XMLENVCLICANC,
	 * and keeps a single occurrence row per note.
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
			XMLUtils.addContentElement(detEventoElem, "descEvento", "Cancelamento");
			XMLUtils.addContentElement(detEventoElem, "nProt", protocoloNfe);
			XMLUtils.addContentElement(detEventoElem, "xJust", texto);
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

		/**
		 * Reuses the sequence-1 row when present, resetting its batch, text and processed flag in
		 * a transaction. When no such row exists, it creates one.
		 */
		@Override
		protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
			DynamicVO eventoNFeVO = null;
			try {
				final PersistentLocalEntity eventoNFeEntity = dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica", new Object[] { nuNota, getCodigoEvento(), BigDecimal.ONE });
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
			// Não possui validação para o Xml de Cancelamento
			return null;
		}

		/**
		 * Updates the existing sequence-1 occurrence or creates one, and copies the text to the
		 * report when a report was given.
		 */
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			try {
				final PersistentLocalEntity acompEventoNFeEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[] { nuNota, getCodigoEvento(), BigDecimal.ONE });
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}
			if (getRelatorioServicosNfe() != null)
				getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);

		}

		/**
		 * Without a series (SVC within deadline) it sends to the UF's SVC; with a series, to SEFAZ
		 * or SCAN via getOpcaoEnvio. statusSefaz is not consulted here.
		 */
		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota, int codModDoc) throws Exception {
			if (serieNota == null)
				opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
			else
				opcaoEnvio = getOpcaoEnvio(serieNota, empresa.cgc, codModDoc);
		}

		/**
		 * 155 only adds the reason to the report. 218, 420, 501, 573 and 580 re-query the note and
		 * accept when a cancellation procEventoNFe for this key has event status 135 or 155,
		 * adopting its event and answer and saving the sent XML; otherwise they throw a detailed
		 * error, with a fixed deadline message for 501. Any other code throws CORE_E05679.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.", getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			switch (codStatusProcEvento) {
			case 155:
				if (getRelatorioServicosNfe() != null)
					getRelatorioServicosNfe().addAviso(nuNota, motivo);
				break;
			case 218:
			case 420:
			case 501:
			case 573:
			case 580:
				try {
					consultarStatusNotaPelaChave(empresa, nuNota);
					Element retConsSitNFe = respostaServico.getElement();

					Element procEventoNFeElem = getProcEventoNFeCancelamentoElem(retConsSitNFe);
					if (procEventoNFeElem == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04929", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <procEventoNFe>.")));
					}
					Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//evento");
					if (eventoElem == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04930", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <evento>.")));
					}

					Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//retEvento");
					if (retornoEventoElem == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04931", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEvento>.")));
					}

					Element chNFeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chNFe");
					if (chNFeElem == null || !chNFeElem.getValue().equals(chaveNfe)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04932", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEvento><infEvento><chNFe> ou a chave recebida não corresponde a chave enviada.")));
					}

					Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
					if (cStatEventoElem == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04933", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEvento><infEvento><cStat>.")));
					}

					int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
					if (cStatusEvento == 135 || cStatusEvento == 155) {

						retEventoElem = retornoEventoElem;

						envEventoElem = eventoElem;

						salvaXmlEnvio();
					} else {

						Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
						String xMotivo = xMotivoElem == null ? "Não foi retornado o elemento <retEvento><infEvento><xMotivo>" : xMotivoElem.getText();

						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04934", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo)));
					}
					break;
				} catch (Exception e) {

					if (codStatusProcEvento == 501) {
						String msg = "501 - Rejeição: Prazo de cancelamento superior ao previsto na Legislação";
						if (getRelatorioServicosNfe() != null)
							getRelatorioServicosNfe().addAviso(nuNota, msg);
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04928", new Exception(msg, e));
					} else {
						throw e;
					}
				}
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05679", new Exception(msgErroEventoNaoVinculado));
			}
		}
	}

	/**
	 * EPEC event for many notes at once, with cOrgao 91. A single envEvento carries every note's
	 * EPEC XML, per-key answers are applied to the mapped notes, and after success each note gets
	 * a processed event row.
	 */
	private class EventoEpecNFe extends EventoNFe {

		private final String DESCRICAO_EVENTO = "EPEC";
		Map<String, String> param = null;
		/**
		 * Stays 55 unless enviar finds an NFC-e model in a UF listed for EPEC NFC-e.
		 */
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
		protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {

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
		 * Creates an event row for every note of the DPEC batches and returns the last one; nuNota
		 * is left on the last note.
		 */
		@Override
		protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
			DynamicVO eventoNFeVO = null;
			for (LoteNFe loteNfe : empresa.lotesDpec) {
				for (DocumentoEletronico nfe : loteNfe.notas) {
					nuNota = nfe.numeroUnico;
					eventoNFeVO = buildNewSequenciaEventoVO(idLote, texto);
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
		 * Logs the text for every note of the batches, then clears nuNota.
		 */
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			for (LoteNFe loteNfe : empresa.lotesDpec) {
				for (DocumentoEletronico nfe : loteNfe.notas) {
					nuNota = nfe.numeroUnico;
					criarNovoAcompanhamento(ocorrencia);
					if (getRelatorioServicosNfe() != null)
						getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);
				}
			}
			nuNota = null;
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota, int codModDoc) throws Exception {
			opcaoEnvio = "998";
		}

		private void criaAcompanhamentoEpec(String ocorrencia, BigDecimal numeroNota) throws Exception {
			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", numeroNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
				}
			});

			salvarAcompanhamentoNota(numeroNota, ocorrencia);
		}

		/**
		 * Clears key, emission type and random number and sets status 'R', in its own transaction.
		 */
		private void removeChaveEpec(final BigDecimal numeroUnico) throws Exception {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroUnico);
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
		 * 136 stores the registration of the key. 142 records the pending keys listed in the
		 * answer on the note and removes its EPEC key. Any other code records the reason and
		 * removes the key. Keys missing from notaPorChave are ignored.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", codStatusProcEvento, motivo);
			switch (codStatusProcEvento) {
			case 136:
				processaRetornoEpec(xmlRet);
				break;
			case 142: {
				String msgChaves = null;

				for (Iterator ite = XMLUtils.SimpleXPath.selectNodes(xmlRet, ".//chNFePend").iterator(); ite.hasNext();) {
					Element chavePendente = (Element) ite.next();
					if (msgChaves == null) {
						msgChaves = chavePendente.getText();
					} else {
						msgChaves += " / " + chavePendente.getText();
					}
				}
				Element chaveNfe = XMLUtils.SimpleXPath.selectSingleNode(xmlRet, ".//chNFe");
				if (notaPorChave.containsKey(chaveNfe.getText())) {
					msgErroEventoNaoVinculado += ", Notas Pendentes: " + msgChaves;
					criaAcompanhamentoEpec(msgErroEventoNaoVinculado, notaPorChave.get(chaveNfe.getText()));
					removeChaveEpec(notaPorChave.get(chaveNfe.getText()));
				}
			}
				break;
			default:
				Element chaveNfeErro = XMLUtils.SimpleXPath.selectSingleNode(xmlRet, ".//chNFe");
				if (notaPorChave.containsKey(chaveNfeErro.getText())) {
					criaAcompanhamentoEpec(msgErroEventoNaoVinculado, notaPorChave.get(chaveNfeErro.getText()));
					removeChaveEpec(notaPorChave.get(chaveNfeErro.getText()));
				}

			}

		}

		/**
		 * Unlike the base flow, the XML is built and signed inside gerarXmlEnvioEvento, sent with
		 * validarXml false, and the batch id is read from that XML. Event rows are created only
		 * after the answer was processed without error.
		 */
		public void enviar(BigDecimal nuNota, final String texto) throws Exception {
			try {
				hnd = JapeSession.open();
				RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
				String textoAux = ComercialNFEUtils.trocaCaracterPorEspaco(texto);
				param = buildParams(empresa);

				if (modeloDocumento.codigo == 65 && NFeUtils.getEmpresasUtilizamEpecNFCe().contains(empresa.uf)) {
					param.put("opcaoEnvio", "997");
					this.codModDoc = 65;
				} else {
					param.put("opcaoEnvio", "998");
				}

				param.put("validarXml", "false");

				addCustomParams(param, codModDoc, empresa.versaoNFe);
				Element eventoElem = gerarXmlEnvioEvento(textoAux, null);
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
					String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
					adicionaAcompanhamento(ocorrencia);
					EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E04925", new EventNfeException(e.getMessage()));
					nfeE.initCause(e.getCause());
					throw nfeE;
				}
				try {
					processaRetorno(nfeRet.getElement());
				} catch (Exception e) {
					adicionaAcompanhamento(e.getMessage());
					EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E04925", new EventNfeException(e.getMessage()));
					nfeE.initCause(e.getCause());
					throw nfeE;
				}
				for (LoteNFe loteNfe : empresa.lotesDpec) {
					for (DocumentoEletronico nfe : loteNfe.notas) {
						buildNewSequenciaEventoEpecVO(idLote, textoAux, nfe.numeroUnico);
					}
				}
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}


        /**
         * Takes a real batch number, then adds each EPEC XML and re-signs the growing envEvento
         * after every addition, saving each note's event XML to ArquivoNFe. It returns the root of
         * the last signed document. For NF-e outside EPEC NFC-e UFs, that last signed document is
         * validated.
         */
        public Element gerarXmlEnvioEvento(String texto, String protocoloNfe) throws Exception {
            Element envEventoElem = new Element("envEvento");
            envEventoElem.setAttribute("versao", "1.00");
            Element idLoteElem = new Element("idLote");

            BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
            idLoteElem.setText(String.valueOf(idLote));
            envEventoElem.addContent(idLoteElem);

            NFeServiceReturn nfeRet = null;
            Document xml = null;
            for (Iterator<Element> ite = xmlEpec.iterator(); ite.hasNext(); ) {
                Element elemEvento = ite.next();
                envEventoElem.addContent(elemEvento);

                XMLUtils.setNamespaceRecursively(envEventoElem, Constants.NAMESPACE);

                xml = new Document((Element) envEventoElem.detach());
                String strXml = XMLUtils.documentToString(xml, "UTF-8");

                xml = XMLUtils.buildDocumentFromString(strXml);

                nfeRet = assinarXmlEvento(xml, param);
                Element chave = (Element) (XMLUtils.SimpleXPath.selectSingleNode(elemEvento, ".//chNFe"));

                if (notaPorChave.containsKey(chave.getText())) {
                    salvaXmlEnvioEpec(elemEvento, notaPorChave.get(chave.getText()));
                }
            }

            if ((modeloDocumento.codigo != 65) && (!NFeUtils.getEmpresasUtilizamEpecNFCe().contains(empresa.uf))) {
                validarXmlEpec(nfeRet.getXmlSigned(), this.param);
            }

            return nfeRet.getXmlSigned().getRootElement();
        }

        /**
         * Writes one note's event element as added to the batch, in a transaction, into
         * XMLENVEPEC.
         */
        private void salvaXmlEnvioEpec(Element elemEvento, BigDecimal nuNota) throws Exception {
            if (elemEvento == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04935", new IllegalArgumentException(
                        "Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento <evento>."));
            }

            final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
            final DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

            arquivoNFeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(elemEvento).toCharArray());

            hnd.execWithTX((new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                }
            }));
        }

        /**
         * Reads key, registration time (EPEC format) and nProt from infEvento. Only when a
         * protocol number exists is the mapped note marked as registered.
         */
        private void processaRetornoEpec(Element retEvento) throws Exception {
            if (retEvento != null) {
                Element infEvento = retEvento.getChild("infEvento", Constants.NAMESPACE);
                Element chave = infEvento.getChild("chNFe", Constants.NAMESPACE);
                if (notaPorChave.containsKey(chave.getText())) {
                    BigDecimal nuNota = notaPorChave.get(chave.getText());
                    //Atualizar os dados de "Autorizacao" da nota
                    PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                    Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE);
                    String strDhRecbtoNota = "";
                    Timestamp dhRecbtoNota = null;
                    if (dhRegEvento != null) {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRegEvento.getText());
                        dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                    }

                    //Elemento nProt
                    Element nProt = infEvento.getChild("nProt", Constants.NAMESPACE);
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
         * The event row is created already marked processed, in its own transaction.
         */
        protected void buildNewSequenciaEventoEpecVO(BigDecimal idLote, String texto, BigDecimal numeroUnico) throws Exception {
            final DynamicVO newEventoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");
            newEventoNFeVO.setProperty("NULOTE", idLote);
            newEventoNFeVO.setProperty("NUNOTA", numeroUnico);
            newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
            newEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
            newEventoNFeVO.setProperty("PROCESSADO", "S");
            hnd.execWithTX((new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    dwfFacade.createEntity("EventoNotaFiscalEletronica", (EntityVO) newEventoNFeVO);
                }
            }));
        }

        /**
         * Requires the outer cStat 128; otherwise it throws CORE_E04920 with the returned reason
         * or 'Sem motivo'.
         */
        private void processaRetorno(Element retEnvEventoElem) throws Exception {
            Element cStatElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat"));

            if (cStatElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04919", new Exception(
                        "Xml retornado para evento de " + getDescricaoEvento() + " não é válido. Não possui o retorno do status (<cStat>)."));
            }

            int statusRet = Integer.parseInt(cStatElem.getText());
            if (statusRet != 128) {
                Element xMotivoElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo"));
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04920", new Exception(
                        String.format("Lote de evento para " + getDescricaoEvento() + " não processado. Status de retorno: %d, motivo: %s",
                                new Object[]{statusRet, xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText()})));
            }

            Element envEventoBase = (Element) retEnvEventoElem.detach();
            envEventoBase.removeChildren("retEvento");

            for (Iterator iterator = (XMLUtils.SimpleXPath.selectNodes(retEnvEventoElem, "retEvento")).iterator(); iterator.hasNext(); ) {
                Element retEvento = (Element) iterator.next();
                Element chave = (Element) (XMLUtils.SimpleXPath.selectSingleNode(retEvento, ".//chNFe"));

                if (retEvento == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04921",
                            new Exception("Xml retornado para evento de " + getDescricaoEvento() + " não é válido. Não possui o elemento (<retEvento>)."));
                }
                Element infRetornoElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(retEvento, ".//infEvento"));
                Element cStatProcEventElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat"));
                if (cStatProcEventElem == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04922",
                            new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + "."));
                }
                int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());
                Element xMotivoElem = (Element) (XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo"));
                String xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();
                verificaStatusRetorno(codStatusProcEvento, xMotivo, retEvento);
                if (notaPorChave.containsKey(chave.getText())) {
                    Element xmlLoteEnvio = (Element) envEventoBase.detach();
                    xmlLoteEnvio.addContent((Element) retEvento.detach());

                    salvaXmlAutorizacaoEpec(xmlLoteEnvio, retEvento, notaPorChave.get(chave.getText()));
                }
            }
        }

        /**
         * Stores the event answer in XMLPROTAUTEPEC, using a session opened and closed here.
         */
        private void salvaXmlAutorizacaoEpec(Element envEventoElem, Element retEventoElem, BigDecimal nuNota) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                if ((envEventoElem == null) || (retEventoElem == null)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04936",
                            new IllegalArgumentException(
                                    "Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEvento> e <evento>."));
                }
                hnd.execWithTX((new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
                        DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

                        arquivoNFeVo.setProperty("XMLPROTAUTEPEC", XMLUtils.elementToString(retEventoElem).toCharArray());
                        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
                    }
                }));
            } finally {
                JapeSession.close(hnd);
            }
        }
	}

    /**
     * Returns the first procEventoNFe in a situation answer whose tpEvento equals the cancellation
     * code, or whose xEvento contains 'cancelamento' (case-insensitive). Returns null when none
     * matches.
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
                        if (tpEventoElem != null && tpEventoElem.getValue().equals(EventosNFe.CANCELAMENTO.toString())) {
                            retEvento = procEventoNFeElem;
                            break;
                        } else {
                            Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
                            if (xEventoElem != null && xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0) {
                                retEvento = procEventoNFeElem;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return retEvento;
    }

    /**
     * For a note with a DPEC date but no number, queries DPEC. When a number comes back, the note
     * is marked registered and true is returned. In every other case where the header exists,
     * DHREGDPEC is set to now with no number, which leaves the note to be checked on the next run.
     * A missing header is ignored.
     */
    private boolean sincronizarDpec(DocumentoEletronico nfe) throws Exception {
        boolean isSend = false;

        if (nfe.numeroUnico != null) {
            PersistentLocalEntity entity = null;
            try {
                entity =  this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nfe.numeroUnico});
                DynamicVO cabVO = (DynamicVO)entity.getValueObject();
                if (StringUtils.isNotEmpty(cabVO.getProperty("DHREGDPEC")) && StringUtils.isEmpty((Object)cabVO.getProperty("NUMREGDPEC"))) {
                    consultaDPEC(nfe.numeroUnico);
                    if (respostaServico.getElement() != null) {
                        Element retDPEC = respostaServico.getElement().getChild("retDPEC", Constants.NAMESPACE);
                        if (retDPEC != null) {
                            Element infDPECRegEl = retDPEC.getChild("infDPECReg", Constants.NAMESPACE);
                            if (infDPECRegEl != null) {
                                Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
                                String strDhRecbtoNota = "";
                                Timestamp dhRecbtoNota = null;
                                if (dhRegDPECEl != null) {
                                    strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
                                    dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                                }

                                Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
                                String nRegDPEC = "";
                                if (nRegDPECEl != null) {
                                    nRegDPEC = nRegDPECEl.getText();
                                }

                                if (StringUtils.isNotEmpty(nRegDPEC)) {
                                    isSend = true;
                                    this.marcarComoEnviadoDpec(entity, nfe.numeroUnico, dhRecbtoNota, nRegDPEC);
                                }
                            }
                        }
                    }
                }

                if (!isSend) {
                    this.marcarComoEnviadoDpec(entity, nfe.numeroUnico, new Timestamp((new Date()).getTime()), (String)null);
                }
            } catch (FinderException ignored) {
            }
        }

        return isSend;
    }

    /**
     * Queries DPEC by key using the first loaded company. Fields absent from the answer stay null
     * in the result.
     */
    private DadosDPEC consultaNotaDPECPorChave(BigDecimal numeroUnico) throws Exception {
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
        String chaveNFE = notaVO.asString("CHAVENFE");

        Empresa empresa = (Empresa) this.empresas.iterator().next();
        int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

        //Elemento consDPEC
        final Element consDpecEl = new Element("consDPEC");
        //Atributo consDPEC
        XMLUtils.setAttibuteValue(consDpecEl, "versao", NFeUtils.getVersaoTag("consDPEC", codModDoc, empresa.versaoNFe));
        //Elemento tpAmb
        XMLUtils.addContentElement(consDpecEl, "tpAmb", empresa.ambiente);

        XMLUtils.addContentElement(consDpecEl, "verAplic", versionId);

        //Elemento chNFe
        XMLUtils.addContentElement(consDpecEl, "chNFe", chaveNFE);

        XMLUtils.setNamespaceRecursively(consDpecEl, Constants.NAMESPACE);

        Map<String, String> params = this.buildParams(empresa);
        params.put("uf", "DPEC");
        params.put("opcaoEnvio", String.valueOf(4));

        try {
            params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        } catch (Exception ignored) {
        }

        addCustomParams(params, codModDoc, empresa.versaoNFe);

        NFeServiceReturn respostaServico = SanNFe.validatorVersion().sceConsultaDPEC(new Document(consDpecEl), params);

        DadosDPEC dadosDPEC = new DadosDPEC();
        if (respostaServico.getElement() != null) {
            Element retDPEC = respostaServico.getElement().getChild("retDPEC", Constants.NAMESPACE);
            if (retDPEC != null) {
                Element infDPECRegEl = retDPEC.getChild("infDPECReg", Constants.NAMESPACE);
                if (infDPECRegEl != null) {
                    Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
                    String strDhRecbtoNota = "";
                    if (dhRegDPECEl != null) {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
                        dadosDPEC.dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                    }

                    Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
                    if (nRegDPECEl != null) {
                        dadosDPEC.nRegDPEC = nRegDPECEl.getText();
                    }
                }
            }
        }
        return dadosDPEC;
    }

    /**
     * With both time and number, marks the note 'S', clears its batch and stores both; otherwise
     * clears the number and stores only the time. Runs in a new session through execWithTX.
     */
    private void marcarComoEnviadoEpec(PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, String nRegDPEC) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final DynamicVO cabVO = (DynamicVO) entity.getValueObject();

            if (dhRecbtoNota != null && !StringUtils.isEmpty(nRegDPEC)) {
                cabVO.setProperty("STATUSNFE", "S");
                cabVO.setProperty("NULOTENFE", null);
                cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
            } else {
                cabVO.setProperty("NUMREGDPEC", null);
                cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
            }

            hnd.execWithTX((new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    entity.setValueObject((EntityVO) cabVO);
                }
            }));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same update as marcarComoEnviadoEpec, but with an explicit transaction that is committed, or
     * rolled back and rethrown on error.
     */
    private void marcarComoEnviadoDpec(PersistentLocalEntity entity, BigDecimal nuNota, Timestamp dhRecbtoNota, String nRegDPEC) throws Exception {
        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;
        try {
            hnd = JapeSession.open();
            tx = hnd.beginTransaction();
            final DynamicVO cabVO = (DynamicVO) entity.getValueObject();

            if (dhRecbtoNota != null && !StringUtils.isEmpty(nRegDPEC)) {
                cabVO.setProperty("STATUSNFE", "S");
                cabVO.setProperty("NULOTENFE", null);
                cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
            } else {
                cabVO.setProperty("NUMREGDPEC", null);
                cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
            }

            entity.setValueObject((EntityVO) cabVO);
            tx.commit();
        } catch (Exception e) {
            if (tx != null){
                tx.rollback();
            }
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * From layout 502, adds indSinc 1 when the model is sent synchronously and 0 otherwise.
     * Callers add it right after idLote, before the notes.
     */
    private void addIndicadorProcessamento(Element infNfe, int codModDoc, Empresa empresa) throws Exception {
        //Versao 5.02 ou superior
        if (ComercialUtils.getVersaoNFeEmpresa(codModDoc, empresa.versaoNFe) >= 502) {
            boolean ehEnvioSincrono = false;
            if (codModDoc == 55) {
                ehEnvioSincrono = empresa.envioSincronoNfe;
            } else if (codModDoc == 65) {
                ehEnvioSincrono = empresa.envioSincronoNfce;
            }
            XMLUtils.addContentElement(infNfe, "indSinc", ehEnvioSincrono ? "1" : "0");
        }
    }

	/**
	 * Chooses the query key from partner data: the state registration when set and not 'ISENTO',
	 * else CPF (11 characters or fewer, padded to 11) or CNPJ (padded to 14). Prospects take the
	 * UF directly, partners through their city. The answer is saved on the partner.
	 */
	public Element consultaSituacaoCadastroSefaz(BigDecimal codParc, BigDecimal codEmp, boolean ehProspect) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
	
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(parceiroEntityName,
				new Object[] { codParc });
		DynamicVO ufVO = null;
		if (ehProspect) {
			ufVO = parceiroVO.asDymamicVO("UnidadeFederativa");
		} else {
			DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
			ufVO = cidadeVO.asDymamicVO("UnidadeFederativa");
		}
	
		if (ufVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04938", new Exception(
					"Para realizar a consulta do cadastro na Sefaz a Unidade Federativa deve ser informada!"));
		} else if (ufVO.asString("UF") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04937", new Exception(
					"Para realizar a consulta do cadastro na Sefaz a Unidade Federativa do parceiro deve ser informada!"));
		}
	
		TipoConsulta tipoConsulta = null;
		String valorConsulta = null;
	
		if (StringUtils.getEmptyAsNull(parceiroVO.asString("IDENTINSCESTAD")) != null
				&& !"ISENTO".equalsIgnoreCase(StringUtils.trim(parceiroVO.asString("IDENTINSCESTAD")))) {
	
			tipoConsulta = TipoConsulta.IE;
			valorConsulta = parceiroVO.asString("IDENTINSCESTAD");
		} else if (parceiroVO.asString("CGC_CPF") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04939", new Exception(
					"Para realizar a consulta do cadastro na Sefaz o CPF/CNPJ ou Inscrição Estadual do parceiro deve ser informado!"));
		} else if (parceiroVO.asString("CGC_CPF").length() <= 11) {
			tipoConsulta = TipoConsulta.CPF;
			valorConsulta = StringUtils.stringZero(parceiroVO.asString("CGC_CPF"), 11);
		} else {
			tipoConsulta = TipoConsulta.CNPJ;
			valorConsulta = StringUtils.stringZero(parceiroVO.asString("CGC_CPF"), 14);
		}
	
		Element xmlRetornoSefaz = consultaCadastroSefaz(tipoConsulta, valorConsulta, ufVO.asString("UF"),
				codEmp);
		ImportadorDadosParceiro.salvaRetornoConsultaCadastroSefaz(codParc, xmlRetornoSefaz, dwfEntityFacade);
		return xmlRetornoSefaz;
	}

	/**
	 * Refuses UFs listed as lacking the service. The version comes from 'UF=version' lines,
	 * defaulting to '2.00'; a malformed line stops the search with a console message. Example:
	 * 'SP=4.00' with uf SP gives 4.00.
	 */
	public Element consultaCadastroSefaz(TipoConsulta tipoConsulta, String valorConsulta, String uf, BigDecimal codEmp)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
		// Verificando o estado possui o serviço de consulta de cadastro.
		String ufsNaoPossuiConsCad = StringUtils
				.getNullAsEmpty((String) MGECoreParameter.getParameter("mge.ufs.nao.tem.consulta.cadastro"));
		if (ufsNaoPossuiConsCad.indexOf(uf) > -1) {
			throw (EstadoSemConsultaSituacaoCadastralException) SKError.registry(TSLevel.ERROR, "CORE_E04940", new EstadoSemConsultaSituacaoCadastralException(
					"Para o estado de " + uf + " o serviço de consulta de cadastro não está disponível."));
		}
	
		Element ConsCad = new Element("ConsCad");
	
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		Empresa empresa = new Empresa(empresaVO);
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
	
		// Pegando a versão a ser utilizada de acordo com o estado onde será
		// feita a consulta:
		String versaoNfeConsCad = (String) MGECoreParameter.getParameter("mge.com.versao.nfe.cons.cad.uf");
		String versao = "2.00";
		
		if (StringUtils.getEmptyAsNull(versaoNfeConsCad) != null) {
	
			Collection<String> listVersionNfeConsCad = StringUtils.getLines(versaoNfeConsCad);
	
			for (String entry : listVersionNfeConsCad) {
				String[] versionNfe = entry.split("=");
	
				if (versionNfe.length < 2) {
					System.out.println(
							"Parâmetro para mapeamento da versão da NF-e utilizada pela UF com formato inválido." + "\n"
									+ "Conteúdo do parâmetro: " + versaoNfeConsCad + "\n"
									+ "O valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.");
					break;
				}
	
				if (versionNfe[0].equals(uf)) {
					versao = versionNfe[1];
					break;
				}
	
			}
		}
	
		XMLUtils.setAttibuteValue(ConsCad, "versao", versao);
	
		Element infCons = new Element("infCons");
		XMLUtils.addContentElement(infCons, "xServ", "CONS-CAD");
		XMLUtils.addContentElement(infCons, "UF", uf);
		XMLUtils.addContentElement(infCons, tipoConsulta.name(), valorConsulta);
		ConsCad.addContent(infCons);
	
		// buildParameters targets the partner's UF, not the company's.
		Map<String, String> params = new HashMap<>();
		params = buildParameters(empresa, uf);
		params.put("versao", ComercialUtils.getVersaoNFe(55, empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")));
	
		XMLUtils.setNamespaceRecursively(ConsCad, Constants.NAMESPACE);
	
		respostaServico = SanNFe.validatorVersion().nfeConsultaCadNF(new Document(ConsCad), params);
		Element xmlRetorno = respostaServico.getElement();
		return xmlRetorno;
	}

	public int getcStatusInutilizacao() {
		return cStatusInutilizacao;
	}

	/**
	 * Returns the 'valor' attribute of the answer as an int. A non-numeric value throws
	 * NumberFormatException.
	 */
	public int consultaSituacaoCadastroSuframa(String cnpj, String inscSuf, String cnpjEmp) throws Exception {
		Map<String, String> param = new HashMap<String, String>();
		param.put("cnpj", cnpjEmp);
		param.put("inscSuf", inscSuf);
		param.put("cnpjParc", cnpj);

		respostaServico = SanNFe.validatorVersion().consultaCadSuframa(null, param);
		Element retSit = respostaServico.getElement();

		return Integer.parseInt(XMLUtils.getAttributeAsString(retSit, "valor"));
	}

	/**
	 * Like buildParams, but without xmlAssinado and with the UF passed in.
	 */
	private Map buildParameters(Empresa empresa, String uf) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("uf", uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", String.valueOf(1));
		try {
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception e) {
		}
		return params;
	}

	/**
	 * Checks the license against the listed codes, with the given message when the check fails.
	 */
	@Override
	protected void validarLicencaDeUso() {
		SASUtil.checarLicencaDeUso(new String[] { "30610", "30337", "20427", "20451" },
				"O serviço de emissão de NF-e não está presente em sua licença de uso do sistema, verifique.");
	}

	/**
	 * Substring test on the parameter text; for example, 'SP,RJ' contains 'SP'.
	 */
	public boolean ufUsaDpec(String uf) {
		return estadosEnviaDPEC.indexOf(uf) > -1;
	}

	public static class EstadoSemConsultaSituacaoCadastralException extends Exception {
		public EstadoSemConsultaSituacaoCadastralException(String msg) {
			super(msg);
		}
	}

	/**
	 * Creates a NotaPendenteAutorizacao row for each pending note that lacks one; existing rows
	 * are left as they are. New rows get a send count of 0, and COMPENSAR is 'S' when the request
	 * lists the note under notasCompensar or the session allows compensation. Clears the pending
	 * list afterwards.
	 */
	private void salvarNotasPendentesAutorizacao() throws Exception {
		Timestamp dtInclusao = TimeUtils.getNow();
		DynamicVO notaPendenteAutorizacaoVO = null;

		Element notas = ServiceContext.getCurrent().getRequestBody().getChild("notas");
		Element notasCompensar = null;
		if (notas != null) {
			notasCompensar = notas.getChild("notasCompensar");
		}

		boolean podeCompensar = JapeSession.getPropertyAsBoolean("central.notas.pode.compensar", false);

		ArrayList<BigDecimal> nuNotasCompensar = new ArrayList<>();

		if (notasCompensar != null) {
			for (Iterator ite = notasCompensar.getChildren("nota").iterator(); ite.hasNext();) {
				Element notaElement = (Element) ite.next();
				nuNotasCompensar.add(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"));
			}
		}

		for (BigDecimal nuNota : this.listNotasPendentesAutorizacao) {
			try {
				PersistentLocalEntity notaPendenteAutorizacaoEntity = dwfFacade
						.findEntityByPrimaryKey("NotaPendenteAutorizacao", new Object[] { nuNota });
				notaPendenteAutorizacaoVO = (DynamicVO) notaPendenteAutorizacaoEntity.getValueObject();
			} catch (FinderException e) {
				notaPendenteAutorizacaoVO = (DynamicVO) dwfFacade
						.getDefaultValueObjectInstance("NotaPendenteAutorizacao");
				notaPendenteAutorizacaoVO.setProperty("NUNOTA", nuNota);
				notaPendenteAutorizacaoVO.setProperty("DHINCLUSAO", dtInclusao);
				notaPendenteAutorizacaoVO.setProperty("QTDENVIO", BigDecimal.ZERO);
				notaPendenteAutorizacaoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				notaPendenteAutorizacaoVO.setProperty("COMPENSAR", (nuNotasCompensar.contains(nuNota) || podeCompensar) ? "S" : "N");
				dwfFacade.createEntity("NotaPendenteAutorizacao", (EntityVO) notaPendenteAutorizacaoVO);
			}
		}

		this.listNotasPendentesAutorizacao.clear();
	}

	/**
	 * Updates each note's negotiation date through AtualizaDtNegDocumentoHelper. It shares one
	 * CentralFinanceiro per session with recalcularVencimentoFinanceiro, under the same
	 * class-based key.
	 */
	private void atualizaDataNegociacao() throws Exception {
		AtualizaDtNegDocumentoHelper atualizaNota = new AtualizaDtNegDocumentoHelper();
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { nfe.numeroUnico });

					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

					String cacheKey = getClass().getName() + ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
					CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);

					atualizaNota.setCentralFinanceiro(centralFinanceiro);
					atualizaNota.atualizaDtNeg(cabVO);

					cabEntity.setValueObject((EntityVO) cabVO);

					if (atualizaNota.getCentralFinanceiro() != null) {
						JapeSession.putProperty(cacheKey, centralFinanceiro);
					}
				}
			}
		}
	}

	/**
	 * For sales ('V') whose negotiation type does not fix due dates from the order, recalculates
	 * installment due dates from now, using a CentralFinanceiro cached in the session.
	 */
	private void recalcularVencimentoFinanceiro() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { nfe.numeroUnico });
					DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

					if (("V".equals(cabVO.asString("TIPMOV"))) && (!"S".equals(tpvVO.asString("VENCPREFIXPED")))) {
						String cacheKey = getClass().getName()
								+ ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
						CentralFinanceiro cf = (CentralFinanceiro) JapeSession.getProperty(cacheKey);

						if (cf == null) {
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
	 * urlChave is the NFC-e query URL of the note.
	 */
	private void addUrlChave(Element infNfeSupl, BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		XMLUtils.addContentElement(infNfeSupl, "urlChave", ImpressaoNotaHelpper.getUrlConsultaNFCe(cabVO));
	}

    /**
     * Realiza o agrupamento do financeiro
     */
    @Override
    protected void processarAgrupamentoFinanceiro(boolean gerarBoletos) throws Exception {
        // Groups the mixed-billing financial entries of confirmed notes flagged AGRUPFINNOTA 'S'
        // and authorized, each in its own transaction. A failure becomes a warning in the batch
        // summary, or else in the rule bus, and rolls back only that note.
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nfe.numeroUnico});
                    if ("L".equals(cabVO.asString("STATUSNOTA")) 
            				&& "S".equals(cabVO.asString("AGRUPFINNOTA"))
                            && ComercialUtils.ehNFEAprovada(cabVO)
                            ) {
                        this.japeSession.execWithTX(new JapeSession.TXBlock() {
                            @Override
							public void doWithTx() throws Exception {
                                try {
                                    FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, gerarBoletos);
                                } catch (Exception ex) {
                                    String errorMsg = "Não foi possível efetuar o agrupamento dos financeiros do faturamento misto. Veja o erro: " + ex.getMessage();

                                    ResumoConfirmacaoLote.Mensagem msg;
                                    ResumoConfirmacaoLote resumo = (ResumoConfirmacaoLote) JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE");
                                    if (resumo != null) {
                                        msg = new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, errorMsg);
                                        resumo.addMensagem(cabVO.asBigDecimal("NUNOTA"), msg);
                                    }else{
                                        ServiceContext ctx = ServiceContext.getCurrent();
                                        if (ctx != null) {
                                            BarramentoRegra barramentoRegra = (BarramentoRegra) ctx.getAttribute("barramento.regras.confirmacao");
                                            if (barramentoRegra != null) {
                                                barramentoRegra.addMensagem(errorMsg);
                                            }
                                        }
                                    }

                                    throw new JapeSession.CanceledTransactionException();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

	/**
	 * True only inside a session whose property enables async batch generation.
	 */
	private boolean isGeracaoLoteAssincrona() {
		return JapeSession.hasCurrentSession()
				&& JapeSession.getPropertyAsBoolean("br.com.meldaria.geracao.lote.nfe.assincrona", false);
	}

	/**
	 * Stores the receipt number and average time on the batch and marks every note 'E'. It then
	 * registers an SVC contingency for SVC batches, or closes open automatic contingencies
	 * otherwise. Returns the receipt number.
	 */
	private String tratarInfRec(Empresa empresa, ModeloDocumento modeloDocumento, LoteNFe loteNfe, Element xmlRetorno)
			throws Exception, PersistenceException {
		
		Element infRec = xmlRetorno.getChild("infRec");
		String numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
		loteNfe.numeroRecebimento = numeroRecebimento;
		loteNfe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

		for (DocumentoEletronico nfe : loteNfe.notas) {
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("STATUSNFE", "E");
			notaEntity.setValueObject((EntityVO) notaVO);
			nfe.status = "E";
		}

		if (modeloDocumento.tipoEmissao == 6) {
			adicionaContingencia(empresa, loteNfe.notas, 6,
					"Contingência SVC em decorrência de problemas técnicos.");
		} else {
			fechaContingencias(empresa);
		}
		
		return numeroRecebimento;
	}

	/**
	 * Appends to the session's error list only when the caller placed one there; otherwise the
	 * error is dropped.
	 */
	private void addNotaComErroSessao(NotaErro nota) {
		if (JapeSession.hasCurrentSession() && nota != null) {
			Collection<NotaErro> notasComErro = (Collection) JapeSession.getProperty("br.com.meldaria.lote.assincrono.lista.notas.com.erro");
			if (notasComErro != null) {
				notasComErro.add(nota);
			}
		}
	}

	/**
	 * Names for the letters 'A', 'B' and 'C' used in the company's tipoEnvio setting.
	 */
	public interface TipoEnvioNFe {
		static final String SEFAZ_CONTINGENCIA = "A";
		static final String PREFERIR_CONTINGENCIA = "B";
		static final String SOMENTE_CONTINGENCIA = "C";
	}

	/**
	 * Hooks read by inherited code: emission-type column, XML entity, protocol and root tag names,
	 * namespace and tag version for NF-e.
	 */
	@Override
    protected String getColumnNameTipoEmissao() {
	    return "TPEMISNFE";
    }

	@Override
    protected String getInstanceNameArquivosXML() {
	    return "ArquivoNFe";
    }

	@Override
    protected String getProtocoloTagName() {
	    return "protNFe";
    }

	@Override
    protected String getRootTagName() {
	    return "nfeProc";
    }

	@Override
    protected Namespace getNamespace() {
	    return Constants.NAMESPACE;
    }

	@Override
    protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
	    return NFeUtils.getVersaoTag(tag, codModDoc, empresa.versaoNFe);
    }
}
