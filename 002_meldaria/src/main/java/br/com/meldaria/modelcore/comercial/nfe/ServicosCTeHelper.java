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

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    private static final String XML_ROOT_TAG_NAME = "cteProc";
    private static final String XML_PROTOCOL_TAG_NAME = "protCTe";
    private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoCTe";
    private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISCTE";
    private static final int NRO_NOTAS_LOTE_EPEC_CTE = 1;

    public interface EventosCTe {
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

    public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS = 8;
    public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO = 57;
    public static final int COD_MODELO_DOCUMENTO_CTE_OS = 67;
    public static final int COD_STATUS_CTE_CANCELADO = 218;

    // Formatos numéricos com ponto como separador decimal
    private static final Locale ENGLISH = new Locale("en", "US");
    /**
     * US symbols give a point as the decimal separator, with no grouping. For example, 1234.5
     * becomes "1234.50" or "1234.5000".
     */
    private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
    private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);

    private Map<String, String> qrCodePorChave;
    protected Timestamp paramDtInicioCteQrCode;
    protected Timestamp paramDtInicioUltimaNT;
    private static final String VERSAO_QRCODE = "1.00";
    private boolean imprimeCteCancelado;

    /**
     * Lots whose CT-e are already authorized are queried unless this is turned off.
     */
    private boolean consultarLoteCteJaAutorizados = true;
    private int cStatusInutilizacao;

    public ServicosCTeHelper() throws Exception {
	dwfFacade = EntityFacadeFactory.getDWFFacade();
	BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
	// Any nonzero parameter value turns on basic XML validation.
	aplicarValidacaoBasica = validacaoXml.intValue() != 0;

	// An empty version parameter falls back to "1.0" before it is adapted.
	versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
	if (versionId == null) {
	    versionId = "1.0";
	}

	versionId = ComercialNFEUtils.modificaStrVersao(versionId);

	topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();

	String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE", 4, 0);

	// Only the exact value "S" removes the logo from e-mails.
	if (strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)) {
	    paramRemoverLogoMeldariaEmail = true;
	}
    }

    /**
     * Método para sistema verificar o status do servidor.
     */
    @Override
    public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
	DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
	Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));

	// The company's registration environment is checked before any request is sent.
	RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

	empresas.add(empresa);

	// Emission types 0, 4 and 5 query the status service as normal emission 1; any other type is
	// passed through as it is.
	int tpEmissaoNota = ("0-4-5".indexOf(String.valueOf(notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO))) >= 0)
		? 1
		: notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO);

	consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
	montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
    }

    private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {
	// Only models 8, 57 and 67 are accepted. Any other model is rejected before an XML is built.
	if (!(codModDoc == COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS
		|| codModDoc == COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO
		|| codModDoc == COD_MODELO_DOCUMENTO_CTE_OS)) {
	    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03971",
		    new Exception("Tipo de Documento '" + codModDoc + "' não suportado."));
	}

	Element consStatServ = null;
	// Layout 4.00 uses the tag spelled "consStatServCTe" and also requires cUF. Earlier layouts
	// use "consStatServCte" and have no cUF.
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
	    // If the debug parameter cannot be read, the request still goes out, just without the log
	    // flag.
	    params.put("debug.xml.log",
		    String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
	} catch (Exception e) {
	}

	// The namespace is applied after every child has been added, so all of them get it.
	XMLUtils.setNamespaceRecursively(consStatServ, ConstantsCTe.NAMESPACE_CTE);
	respostaServico = SanNFe.getInstance().cteStatusServicoCT(new Document(consStatServ), params);
	Element cStat = respostaServico.getElement().getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
	Element dhRecebElement;
	// The receipt time from the authority updates a clock and time zone kept per state. The "cte_"
	// prefix keeps them apart from other documents.
	dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(), ".//dhRecbto");
	if (dhRecebElement != null && StringUtils.isNotEmpty(dhRecebElement.getText())) {
	    NfeTimeZone.getInstance().updateUfTime("cte_" + empresa.uf,
		    new Timestamp((formatDhRecebimento.parse(dhRecebElement.getText())).getTime()));
	    NfeTimeZone.getInstance().updateUfTimeZone("cte_" + empresa.uf, dhRecebElement.getText());
	}
	return Integer.valueOf(cStat.getText());
    }

    @Override
    protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas,
	    String filtroStatusDocEletronico, int codModDoc) throws Exception {
	// A null or empty selection is an error, not an empty result.
	if (numerosNotas == null || numerosNotas.isEmpty()) {
	    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03972",
		    new IllegalArgumentException("Não há notas selecionadas!"));
	}

	FinderWrapper finderEmpresa = new FinderWrapper("Empresa",
		"this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
	finderEmpresa.setFinderArguments(new Object[] { numerosNotas });
	Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);

	// Each call replaces the companies from the previous call. Callers looping over notes only see
	// the current note's company.
	empresas.clear();
	for (DynamicVO empresaVO : empresasVOs) {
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
		// Notes without items are reported and skipped, not rejected.
		if (notaVO.asCollection("ItemNota").isEmpty()) {
		    relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
			    "A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
		    continue;
		}

		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		if (CTeUtils.ehCTeNaTop(topVO)) {
		    ConhecimentoDeTransporteEletronico cte = new ConhecimentoDeTransporteEletronico(notaVO);

		    // A codModDoc of zero or less turns this check off.
		    if (codModDoc > 0 && codModDoc == topVO.asInt("CODMODDOC")) {
			relatorioServicos.addAviso(cte.numeroUnico, "Não é possivel carregar a nota. Modelo de documento '"
				+ codModDoc + "' inválido para essa operação.");
			continue;
		    }

		    // With an explicit filter, only notes whose status occurs in it are kept, and a null
		    // status is never kept. Without one, notes whose status occurs in filtroStatus are
		    // dropped, and a null status is kept.
		    if (filtroStatusDocEletronico != null) {
			if (cte.status != null && (filtroStatusDocEletronico).indexOf(cte.status) > -1) {
			    empresa.addNota(cte);
			}
		    } else {
			if (cte.status != null && (filtroStatus).indexOf(cte.status) >= 0) {
			    continue;
			}

			empresa.addNota(cte);
		    }
		}
	    }

	    // The company is added even when none of its notes passed.
	    empresas.add(empresa);
	}
    }

    @Override
    public Element consultarStatusDaNota(final BigDecimal nuNota) throws Exception {
	carregaEmpresasAgrupandoNotas(Arrays.asList(nuNota));
	Empresa empresa = empresas.iterator().next();

	RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

	DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

	String chave = notaVO.asString("CHAVECTE");
	int tipoEmissao = notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO);

	// Without a CT-e key, no request is sent. A warning is recorded and null is returned.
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

    public void imprimirDacte(final Collection<BigDecimal> notas) throws Exception {
	JapeSession.SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    // Rejected notes are removed from the caller's collection through its iterator. It must
	    // therefore be modifiable whenever a note can be rejected.
	    selecaoImprimeDacte(notas);
	    hnd.execWithTX(new JapeSession.TXBlock() {

		@Override
		public void doWithTx() throws Exception {

		    ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		    impressaoNotaHelper.setImprimeCteCancelado(imprimeCteCancelado);

		    for (BigDecimal numeroNota : notas) {
			impressaoNotaHelper.inicializaNota(numeroNota);

			// Printing a cancelled CT-e skips validation and the FSDA contingency steps.
			if (!imprimeCteCancelado) {
			    impressaoNotaHelper.validacoesImpressaoNota();

			    String chaveCTe = impressaoNotaHelper.getCabVO().asString("CHAVECTE");

			    //Nota em contingência FSDA
			    if ((impressaoNotaHelper.getCabVO() != null
				    && impressaoNotaHelper.getCabVO().asInt(NOME_COLUNA_TIPO_EMISSAO) == 5)
				    && (StringUtils.isEmpty(chaveCTe) || chaveCTe.charAt(34) != '5')) {

				// The key is generated when it is absent, or when its emission-type digit is not 5
				// (index 34 of the 44-digit key). The company is reloaded for this single note.
				carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));

				for (Empresa empresa : empresas) {
				    for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					// Every model of the company is forced to emission type 5 before the
					// contingency is recorded.
					modeloDocumento.tipoEmissao = 5;
					ServicosCTeHelper.this.adicionaContingencia(empresa, modeloDocumento.notas,
						5, "Contingencia FSDA em decorrencia de problemas tecnicos.");
				    }
				}
				// The FSDA XML is generated, saved, given its QR code URL and supplementary info,
				// all before printing.
				gerarXmlNotas(true);
				salvarXmlNotasDacte();
				gerarUrlQRCode();
				adicionaInfSuplementarNoXml();
				// The note's key and XML were just created, so NUNOTA is zeroed on the loaded
				// header and the note is initialized again.
				impressaoNotaHelper.getCabVO().setProperty("NUNOTA", BigDecimal.ZERO);
				impressaoNotaHelper.inicializaNota(numeroNota);
			    }
			}

			impressaoNotaHelper.imprimirNota();
		    }

		    // Printouts the helper could not finish are handed to the report.
		    if (impressaoNotaHelper.hasImpressoesPendentes())
			relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}
	    });
	} finally {
	    JapeSession.close(hnd);
	}
    }

    private void selecaoImprimeDacte(final Collection<BigDecimal> notas) throws Exception {
	if (notas.isEmpty()) {
	    return;
	}

	// Selecao e validacao das notas
	for (Iterator<BigDecimal> ite = notas.iterator(); ite.hasNext();) {
	    BigDecimal nuNota = ite.next();

	    // Cancelled CT-e are read from the deleted-header entity.
	    String entityName = this.imprimeCteCancelado ? "CabecalhoNotaExcluida"
		    : "CabecalhoNota";
	    JapeWrapper statusCte = JapeFactory.dao(entityName);
	    DynamicVO cteVO = statusCte.findOne("NUNOTA = ? ", new Object[] { nuNota });

	    // Only the first rejection reason is reported for each note. FSDA notes (type 5) may lack
	    // a CT-e status or key. Types 4 and 5 may lack a protocol number.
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
}
