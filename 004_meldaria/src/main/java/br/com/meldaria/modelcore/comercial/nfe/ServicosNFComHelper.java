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
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {
    private static final Logger log = Logger.getLogger(ServicosNFComHelper.class);

    // Parâmetros
    private static final String MSG_FOMATO_PARAM_SERIE_SCAN = "O valor esperado é xxx=yyy. Onde: xxx é a série da nota e yyy a série da nota para SCAN.";
    private static final String MSG_FOMATO_VERSION_NFE_UF = "O valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.";

    // SCAN
    private static final String SERVICO_SCAN = "3";

    // Identificadores de clientEvent
    public static final String CLIENT_ID_NFE_ACIMA_TOLERANCIA = "br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia";
    public static final String XML_REJEITADO_NAO_ALTERADO_DESEJA_CONTINUAR = "br.com.meldaria.mgecom.gera.lote.xmlRejeitado";
    public static final String GERA_XML_REJEITADO = "br.com.meldaria.com.confirmaGeracaoXmlRejeitado";
    public static final String HABILITA_CLIENT_EVENT = "br.com.meldaria.com.habilita.client.event";


    public static final String JAPESESSION_INTERROMPE_PROCESSAMENTO_ENVIO_LOTE = "nfe.para.processamento.apos.envio.lote";

    // Rejeição 866
    public static final int REJEICAO_AUSENCIA_TROCO = 866;
    public static final String MSG_REJEICAO_AUSENCIA_TROCO = "Rejeicao: Ausencia de troco quando o valor dos pagamentos informados for maior que o total da nota";

    // Mensagem para quando a SEFAZ não retorna o motivo da rejeição, apenas o código.
    public static final String MSG_REJEICAO_SEM_MOTIVO = "Não foi retornado pela SEFAZ o motivo da rejeição do documento, contudo o código da rejeição retornado foi:";

    // Rejeição 232
    private static final int REJEICAO_IE_DESTINARIO_NAO_INFORMADO = 232;

    // Rejeição 694 e 697 de alíquota do ICMS interestadual.
    private static final int REJEICAO_NAO_INFORMADO_GRUPO_ICMS_UF_DESTINO = 694;
    private static final int REJEICAO_ALIQ_INTERESTADUAL_ICMS_COM_ORIGEM_DIFERENTE_PREVISTO = 697;

    // Rejeições para notas de não contribuintes com o CST ou CSOSN errado.
    private static final int REJEICAO_CSOSN_INCOMPATIVEL_OPERACAO_NAO_CONTRIBUINTE = 600;
    private static final int REJEICAO_CST_INCOMPATIVEL_OPERACAO_NAO_CONTRIBUINTE = 508;

    // Tipos de consulta
    public enum TipoConsulta {
        CNPJ, CPF, IE
    }

    // Parâmetros
    private String paramUFsOmitemV160b = null;
    private static final String XML_RETURN_TAG_NAME = "retNFCom";
    private static final String XML_ROOT_TAG_NAME = "NFCom";
    private static final String XML_PROTOCOL_TAG_NAME = "protNFCom";
    private static final String XML_CHAVE_TAG_NAME = "chNFCom";
    private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoNFe";
    private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISNFCOM";
    private static final String VERSAO_DEFAULT_NFE_CONS_CAD = "2.00";

    private DateFormat hhmmss = new SimpleDateFormat("HHmmss");
    private Map<BigDecimal, String> qrCodePorNota;

    private boolean isGerandoLote;

    // Parâmetros
    private Set<String> paramListUFNFComAssincrona = new HashSet<String>();
    private Set<String> paramListUFAceitaInutilizacaoNFePessoaFisica = new HashSet<String>();
    private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<BigDecimal>();
    private boolean paramRecalcVencAntesAprovar;
    private boolean paramPrintDebug;
    private boolean geracaoAutomatica;
    private boolean hasValorLiquidoItemNfe;
    private boolean incluirNotasAguardandoCorrecaoBuscaProcessamentoLote;
    private boolean updateStatusNoteSynchAndAsynch;
    private int cStatusInutilizacao;
    private Timestamp paramDtVigenciaUrlCE;

    /**
     * This factory reads all parameters once. A null value for the validation or pending-return
     * parameter fails on intValue with a NullPointerException.
     */
    public static ServicosNFComHelper build() throws Exception {

        ServicosNFComHelper helper = new ServicosNFComHelper();

        helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
        helper.aplicarValidacaoBasica = validacaoXml.intValue() != 0;

        helper.carregaSeriesScan();

        helper.versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
        // An empty or absent version becomes "1.0" before it is normalized.
        if (helper.versionId == null) {
            helper.versionId = "1.0";
        }
        helper.versionId = ComercialNFEUtils.modificaStrVersao(helper.versionId);
        helper.topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();

        helper.paramUFsOmitemV160b = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.omite.v160b.nfe"));

        helper.paramPrintDebug = MGECoreParameter.getParameterAsBoolean("com.print.debug.ger.xml");

        String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE", 4, 0);
        // Only the exact value "S" enables this. Lowercase or other values leave it off.
        if (strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)) {
            helper.paramRemoverLogoMeldariaEmail = true;
        }

        // UFs que usam envio assíncrono da NFCom
        String ufsAssinc = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.lista.uf.nfcom.async"));
        // "sp, rj" becomes {"SP","RJ"}. An empty entry between commas adds an empty string.
        if (ufsAssinc != null) {
            String[] vs = ufsAssinc.split(",");
            for (String uf: vs) {
                helper.paramListUFNFComAssincrona.add(uf.toUpperCase().trim());
            }
        }

        helper.paramRecalcVencAntesAprovar = MGECoreParameter.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.antes.da.aprovacao");

        String ufsAceitaInutNFeCPF = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.ufs.aceitam.inutilizacao.nfe.pessoa.fisica"));
        if (ufsAceitaInutNFeCPF != null) {
            String[] vUFs = ufsAceitaInutNFeCPF.split(",");
            for (String uf: vUFs) {
                helper.paramListUFAceitaInutilizacaoNFePessoaFisica.add(uf.toUpperCase().trim());
            }
        }

        // Data de vigência dos endereços virtuais.
        helper.paramDtVigenciaUrlCE = (Timestamp) MGECoreParameter.getParameter("mgecom.utilizar.sefaz.virtual.RS.CE");

        return helper;
    }

    @Override
    protected String getChaveTagName() {
        return XML_CHAVE_TAG_NAME;
    }

    @Override
    protected Map<String, String> buildParams(Empresa empresa) {

        Map<String, String> params = new HashMap<String, String>();

        params.put("xmlAssinado", "true");
        params.put("uf", empresa.uf);
        params.put("cnpj", empresa.cgc);
        params.put("tipoAmbiente", empresa.ambienteNFCom);
        params.put("opcaoEnvio", "1");

        // The key is added with an empty value, only when the session property is true.
        if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
            params.put("prontaEntrega", "");
        }

        // A failure reading this parameter is ignored, and the key is then left out.
        try {
            params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        } catch (Exception ignored) {
        }

        return params;
    }

    /**
     * Retorna, dentre as notas informadas, as que estão liberadas e são NFCom.
     */
    public static List<BigDecimal> apenasNotasConfirmadasNFe(List<BigDecimal> notasRemessas) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // Only notes with STATUSNOTA 'L' are returned. Numbers not found are omitted without
        // error.
        FinderWrapper finder = new FinderWrapper("CabecalhoNota", " $IN{this.NUNOTA}IN$ inCollection[0] AND this.STATUSNOTA = 'L'", new Object[]{notasRemessas});
        Collection<DynamicVO> notasRemessasCol = dwfFacade.findByDynamicFinderAsVO(finder);
        List<BigDecimal> result = new ArrayList<BigDecimal>();
        for (DynamicVO notaRemessaVO : notasRemessasCol) {
            if (ComercialUtils.ehNFCom(notaRemessaVO)) {
                result.add(notaRemessaVO.asBigDecimal("NUNOTA"));
            }
        }
        return result;
    }

    /**
     * Returns -1 for a null or empty collection, 2 when every company of the notes has VERSAONFE
     * of 401 or more, and 1 otherwise. For example, companies at 400 and 401 together throw. If no
     * company is found, the result is 1.
     */
    public static int resolveVersoesNFe(Collection<BigDecimal> numerosNotas) throws Exception {
        if (numerosNotas == null || numerosNotas.isEmpty()) {
            return -1;
        }

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderEmpresa = new FinderWrapper("Empresa", "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
        finderEmpresa.setFinderArguments(new Object[]{numerosNotas});

        Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
        
        // These count companies, not notes, because the subquery uses DISTINCT CODEMP. Ten notes
        // of one company count once.
        int empresasNaVersao2 = 0;
        int empresasNaVersao1 = 0;

        for (DynamicVO empresaVO : empresas) {
            if (empresaVO.asInt("EmpresaFinanceiro.VERSAONFE") >= 401) {
                empresasNaVersao2++;
            } else {
                empresasNaVersao1++;
            }
        }

        if (empresasNaVersao2 > 0 && empresasNaVersao1 > 0) {
            throw new Exception("Existem empresas no lote que usam versões diferentes da NFCom.\nPor favor, configure todas as empresas para utilizar a versão corrente da NFCom");
        }

        if (empresasNaVersao2 > 0) {
            return 2;
        }

        return 1;
    }

    private void carregarXmlNota(final DynamicVO notaVO, final DocumentoEletronico nfe) throws Exception {
        DynamicVO arquivoNfeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());
        // A missing file record, a null XML or an empty one all throw, naming the note.
        if (arquivoNfeVO == null || arquivoNfeVO.asClob("XML") == null || arquivoNfeVO.asClob("XML").length <= 0) {
            throw new IllegalStateException("Não foi encontrado XML para a nota " + nfe.numeroUnico);
        }
        Document nfComDoc = xmlIn.build(new CharArrayReader(arquivoNfeVO.asClob("XML")));
        // The root is detached so it has no parent document and can be attached elsewhere.
        nfe.xml = nfComDoc.detachRootElement();
        nfe.xmlAssinado = true;
        nfe.urlQRCode = StringUtils.getEmptyAsNull(arquivoNfeVO.asString("QRCODE"));
    }

    private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element infoProt, Empresa empresa) throws Exception, PersistenceException {
        PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
        DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();

        // Monta o protocolo
        Element protNFCom = new Element(getProtocoloTagName(), getNamespace());
        XMLUtils.setAttibuteValue(protNFCom, "versao", getTagVersao(getProtocoloTagName(), docEletronico.codModDoc, empresa));

        // The protocol element must lose its current parent before it is added, since JDOM refuses
        // content that already has one.
        infoProt.detach();

        protNFCom.addContent(infoProt);

        String protocoloXml = xmlOut.outputString(protNFCom);
        // The _&CR&_ and _&LF&_ markers become the platform line separator before storing.
        protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

        arquivoNFeVO.setProperty("XMLPROTAUTNOT", protocoloXml.toCharArray());

        // Monta o XML nfcomProc com a nota e o protocolo
        Element nfcomProc = new Element("nfcomProc");

        XMLUtils.setAttibuteValue(nfcomProc, "versao", NFComUtils.getVersaoTag());

        // A clone is added so that docEletronico.xml keeps its own tree instead of being moved
        // under nfcomProc.
        nfcomProc.addContent((org.jdom.Element) docEletronico.xml.clone());
        nfcomProc.addContent(protNFCom);

        // This runs after both children are added, so the note and the protocol both end up in the
        // namespace.
        XMLUtils.setNamespaceRecursively(nfcomProc, getNamespace());

        String xmlEnvio = xmlOut.outputString(nfcomProc).replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

        Map<String, String> params = buildParams(empresa);
        addCustomParams(params, docEletronico.codModDoc, empresa.versaoNFe);

        arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
        // A single write stores both XMLPROTAUTNOT and XMLENVCLI.
        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);

        printDebug(docEletronico);
    }

    /**
     * The maps are created here because build calls carregaSeriesScan right after construction to
     * fill them.
     */
    public ServicosNFComHelper() {
        sefazPorScan = new HashMap<String, String>();
        scanPorSefaz = new HashMap<String, String>();

    }

    private void carregaSeriesScan() throws Exception {
        /*
         * O formato do parâmetro é xxx=yyy. Onde: xxx é a série da nota e
         * yyy a série da nota para SCAN.
         *
         */
        String paramSerie =  (String) MGECoreParameter.getParameter("series.nfe.scan");
        // Each line must be "xxx=yyy". "1=900" maps 1 to 900 in scanPorSefaz and 900 to 1 in
        // sefazPorScan. A line like "1=" splits to one part and throws. Parts after the second are
        // ignored, and a repeated key keeps the last line.
        Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);
        for (String entry : mapSeriesScan) {
            String[] sefazScan = entry.split("=");
            if (sefazScan.length < 2) {
                throw new Exception("Parâmetro para mapeamento de série para SCAN com formato inválido.\nConteúdo do parâmetro: " + paramSerie + "\n"
                        + MSG_FOMATO_PARAM_SERIE_SCAN);
            }
            scanPorSefaz.put(sefazScan[0], sefazScan[1]);
            sefazPorScan.put(sefazScan[1], sefazScan[0]);

        }
    }


    public void adicionaContingencias(final Map<BigDecimal, String> contingenciasPorEmpresa) throws Exception {
        // A company already present is overwritten by the new selection.
        this.contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
    }


    @Override
    // Processar para cada uma de suas empresas
    protected int carregaLotes() throws Exception {

        // The span is ended in finally, so it closes even when a lot check throws.
        Trace.Span carregaLotesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.carregaLotes");
        int lotesCarregados = 0;
        try {
            for (final Empresa empresa : empresas) {

                // Monta os lotes de envio
                for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {

                    // Faz loop nas Notas Fiscais para montar os lotes
                    final Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();
                    for (final DocumentoEletronico docEletronico : modeloDocumento.notas) {

                        // Notes without a lot number are marked not to be sent and never reach any
                        // lot.
                        if (docEletronico.numeroLote == null) {
                            docEletronico.enviar = false;
                            continue;
                        }

                        // Busca o lote no Mapa ou no banco e adiciona ao ModeloDocumento.
                        LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);

                        // This is read for every note, including those joining an existing lot,
                        // because the emission type is compared each time.
                        DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", docEletronico.numeroUnico);
                        if (loteNFe == null) {

                            DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", docEletronico.numeroLote);

                            loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
                            // Adiciona o lote ao mapa de lotes processados
                            lotesProcessados.put(loteNFe.numeroLote, loteNFe);

                            // Adiciona o lote à lista de lotes do ModeloDocumento.
                            modeloDocumento.lotes.add(loteNFe);

                            // The first note of a lot fixes the lot's emission type. Any later
                            // note in the same lot with a different TPEMISNFCOM throws, which
                            // aborts the whole load.
                            loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
                            // This counts lots created, not notes added.
                            lotesCarregados++;
                        } else {
                            if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio)
                                throw new Exception("Notas do mesmo lote (" + docEletronico.numeroLote + ") com tipos de emissão diferentes, verifique.");
                        }

                        loteNFe.notas.add(docEletronico);
                    }

                }
            }
        } finally {
            carregaLotesTracer.end();
        }

        return lotesCarregados;
    }


    @Override
    protected void processarCompensacao() throws Exception {
        processarCompensacoes();
    }
}
