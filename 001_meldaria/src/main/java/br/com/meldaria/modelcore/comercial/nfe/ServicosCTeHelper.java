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

/**
 * CT-e counterpart of DocumentoEletronicoHelper: service status, note status by key, grouping
 * selected notes by company and DACTE printing.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    private static final String XML_ROOT_TAG_NAME = "cteProc";

    private static final String XML_PROTOCOL_TAG_NAME = "protCTe";

    private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoCTe";

    private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISCTE";

    private static final int NRO_NOTAS_LOTE_EPEC_CTE = 1;

    public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS = 8;

    public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO = 57;

    public static final int COD_MODELO_DOCUMENTO_CTE_OS = 67;

    public static final int COD_STATUS_CTE_CANCELADO = 218;

    private static final Locale ENGLISH = new Locale("en", "US");

    private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);

    /**
     * English symbols make the decimal separator a point whatever the server locale: 1234.5
     * becomes "1234.50" here and "1234.5000" below, with no grouping.
     */
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

    private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);

    private Map<String, String> qrCodePorChave;

    protected Timestamp paramDtInicioCteQrCode;

    protected Timestamp paramDtInicioUltimaNT;

    private static final String VERSAO_QRCODE = "1.00";

    private boolean imprimeCteCancelado;

    // Identifica se os lotes já autorizados devem ser consultados ou não.
    private boolean consultarLoteCteJaAutorizados = true;

    public interface EventosCTe {
        BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
        BigDecimal CANCELAMENTO = new BigDecimal("110111");
        BigDecimal EPEC = new BigDecimal("110113");
        BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
        BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
    }

    public ServicosCTeHelper() throws Exception {
        super();
        dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
        // Any nonzero parameter value enables basic XML validation.
        aplicarValidacaoBasica = validacaoXml.intValue() != 0;

        versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
        // Falls back to "1.0" when the version parameter is empty, before normalization.
        if (versionId == null) {
            versionId = "1.0";
        }
        versionId = ComercialNFEUtils.modificaStrVersao(versionId);
        topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();

        String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE",
                                                                                  4, 0);
        // Only the exact value "S" enables logo removal; any other value leaves the flag as it
        // was.
        if (strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)) {
            paramRemoverLogoMeldariaEmail = true;
        }
    }

    @Override
    public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
        RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

        // empresas is not cleared here, so repeated calls append the company again.
        empresas.add(empresa);
        // The emission type is matched as a substring of "0-4-5", so 0, 4 and 5 query the service
        // as type 1 and any other value is sent unchanged; for example 5 gives 1 and 7 gives 7.
        int tpEmissaoNota = "0-4-5".indexOf(String.valueOf(notaVO.asInt("TPEMISCTE"))) >= 0 ? 1 : notaVO
                .asInt("TPEMISCTE");
        consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
        montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
    }

    private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {

        // Only models 8, 57 and 67 are accepted; anything else fails before a request is built.
        if (codModDoc != COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS
                && codModDoc != COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO
                && codModDoc != COD_MODELO_DOCUMENTO_CTE_OS) {
            throw (Exception) SKError.registry(TSLevel.ERROR,
                                   "CORE_E03971",
                                   new Exception("Tipo de Documento '" + codModDoc
                                                         + "' não suportado."));
        }

        Element consStatServ = new Element("consStatServCte");
        // The root attribute and the "versao" parameter come from the same company version and
        // must stay equal.
        XMLUtils.setAttibuteValue(consStatServ, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
        XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambienteCTe);
        XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uf", empresa.uf);
        params.put("cnpj", empresa.cgc);
        params.put("tipoAmbiente", empresa.ambienteCTe);
        params.put("opcaoEnvio", String.valueOf(servico));
        params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

        try {
            // If reading the debug parameter fails, the flag is left out of params and the query
            // still runs.
            params.put("debug.xml.log", String.valueOf(MGECoreParameter
                                                               .getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        } catch (Exception e) {
        }

        // Applied after all children are added, so every child is in the CT-e namespace too.
        XMLUtils.setNamespaceRecursively(consStatServ, ConstantsCTe.NAMESPACE_CTE);
        respostaServico = SanNFe.getInstance().cteStatusServicoCT(new Document(consStatServ),
                                                                  params);
        // cStat must be looked up in the CT-e namespace; if it is missing, the return below throws
        // NullPointerException.
        Element cStat = respostaServico.getElement().getChild("cStat", ConstantsCTe.NAMESPACE_CTE);

        // Atualiza o horário da UF a partir do dhRecbto da resposta
        Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(),
                                                              ".//dhRecbto");
        if (dhRecebElement != null) {
            // The "cte_" prefix keys CT-e clock data per UF; the text must match
            // formatDhRecebimento or parse throws.
            NfeTimeZone.getInstance().updateUfTime("cte_" + empresa.uf,
                                                   new Timestamp(formatDhRecebimento
                                                                         .parse(dhRecebElement.getText()).getTime()));
            NfeTimeZone.getInstance().updateUfTimeZone("cte_" + empresa.uf, dhRecebElement.getText());
        }

        return Integer.valueOf(cStat.getText());
    }

    @Override
    protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas,
                                                 String filtroStatusDocEletronico, int ignoredCodModDoc)
            throws Exception {

        // A null or empty selection fails at once instead of loading no companies.
        if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                                   "CORE_E03972",
                                   new IllegalArgumentException("Não há notas selecionadas!"));
        }

        FinderWrapper finderEmpresa = new FinderWrapper("Empresa",
                                                        "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");

        finderEmpresa.setFinderArguments(new Object[] {numerosNotas});

        Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);

        // Cleared on every call, so each load replaces the previous result; imprimirDacte relies
        // on this to put only the current note into FSDA contingency.
        empresas.clear();
        for (final DynamicVO empresaVO : empresasVOs) {
            // The load stops at the first company not configured for CT-e; companies handled
            // before it stay in empresas.
            if (!CTeUtils.ehCTeNaEmpresa(empresaVO)) {
                throw (Exception) SKError.registry(TSLevel.ERROR,
                                       "CORE_E03973",
                                       new Exception("A empresa " + empresaVO.asBigDecimal("CODEMP") + " - "
                                                             + empresaVO.asString("NOMEFANTASIA")
                                                             + " não está configurada como emissora de NF-e!"));
            }

            Empresa empresa = new Empresa(empresaVO);

            FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota",
                                                          "$IN{this.NUNOTA}IN$ inCollection[0] AND this.CODEMP = ?");

            finderNotas.setFinderArguments(new Object[] {numerosNotas, empresa.codigo});
            Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(finderNotas);
            for (DynamicVO notaVO : notas) {

                // Notes without items are reported and skipped; notes whose TOP is not CT-e are
                // skipped without a warning.
                if (notaVO.asCollection("ItemNota").isEmpty()) {
                    relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
                                               "A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
                    continue;
                }

                DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
                if (CTeUtils.ehCTeNaTop(topVO)) {
                    ConhecimentoDeTransporteEletronico cte = new ConhecimentoDeTransporteEletronico(notaVO);

                    // Zero or less disables this model exclusion.
                    if (ignoredCodModDoc > 0 && ignoredCodModDoc == topVO.asInt("CODMODDOC")) {
                        relatorioServicos.addAviso(cte.numeroUnico,
                                                   "Não é possivel carregar a nota. Modelo de documento '"
                                                           + ignoredCodModDoc + "' inválido para essa operação.");
                        continue;
                    }

                    // With an explicit filter, only notes whose status occurs in the filter string
                    // are kept; notes with no status are dropped.
                    if (filtroStatusDocEletronico != null) {
                        if (cte.status != null) {
                            if (filtroStatusDocEletronico.indexOf(cte.status) > -1) {
                                empresa.addNota(cte);
                            }
                        }
                        continue;
                    }

                    // Without a filter, filtroStatus works the other way: listed statuses are
                    // excluded and notes with no status are kept.
                    if (!(cte.status != null && filtroStatus.indexOf(cte.status) >= 0)) {
                        empresa.addNota(cte);
                    }
                }
            }

            // The company is added even when none of its notes passed the filters.
            empresas.add(empresa);
        }

    }

    @Override
    public Element consultarStatusDaNota(BigDecimal nuNota) throws Exception {
        carregaEmpresasAgrupandoNotas(Arrays.asList(nuNota));

        // At least one company must have been loaded above; if the note matches none, next()
        // throws NoSuchElementException.
        Empresa empresa = (Empresa) empresas.iterator().next();
        RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

        String chave = notaVO.asString("CHAVECTE");
        int tipoEmissao = notaVO.asInt("TPEMISCTE");
        // The key is checked only after the environment check; a note without one yields a warning
        // and a null result.
        if (StringUtils.getEmptyAsNull(chave) == null) {
            relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " não tem chavecte.");
            return null;
        }

        try {
            consultarStatusNotaPelaChave(empresa, nuNota);
            montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos, tipoEmissao);
        } catch (final InternetNotConnectedException ince) {
            throw (Exception) SKError.registry(TSLevel.ERROR,
                                   "CORE_E03975",
                                   new Exception("Não foi possível obter conexão com a internet"));
        }
        return respostaServico.getElement();
    }

    public void imprimirDacte(Collection<BigDecimal> notas) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // Rejected notes are removed from this collection through its iterator, so callers
            // must pass a modifiable collection (a list from Arrays.asList throws
            // UnsupportedOperationException on the first removal), and the loop below only sees
            // the notes that passed.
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
                            String chaveCTe = impressaoNotaHelper.getCabVO().asString("CHAVECTE");
                            // Index 34 is the emission-type digit of the 44-digit access key (2 UF
                            // + 4 year/month + 14 CNPJ + 2 model + 3 series + 9 number = 34 digits
                            // before it), so a non-empty key shorter than 35 characters throws
                            // here.
                            if (impressaoNotaHelper.getCabVO() != null
                                    && impressaoNotaHelper.getCabVO().asInt(NOME_COLUNA_TIPO_EMISSAO) == 5
                                    && (StringUtils.isEmpty(chaveCTe) || chaveCTe.charAt(34) != '5')) { //Sem chave ou com chave de outro tipo de emissão
                                carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
                                for (Empresa empresa : empresas) {
                                    for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                                        // Every model of every company loaded for this note is set
                                        // to type 5 (FSDA) before its notes are put into
                                        // contingency.
                                        modeloDocumento.tipoEmissao = 5;
                                        adicionaContingencia(empresa,
                                                             modeloDocumento.notas,
                                                             5,
                                                             "Contingencia FSDA em decorrencia de problemas tecnicos.");
                                    }
                                }

                                // The contingency XML is generated and saved, then the QR code URL
                                // and supplementary info are added, all before the note is
                                // printed.
                                gerarXmlNotas(true);
                                salvarXmlNotasDacte();
                                gerarUrlQRCode();
                                adicionaInfSuplementarNoXml();
                                impressaoNotaHelper.getCabVO().setProperty("NUNOTA", BigDecimal.ZERO);
                                impressaoNotaHelper.inicializaNota(numeroNota);
                            }
                        }
                        // Cancelled CT-e skip validation and FSDA handling and go straight to
                        // printing.
                        impressaoNotaHelper.imprimirNota();
                    }
                    if (impressaoNotaHelper.hasImpressoesPendentes()) {
                        relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
                    }

                }
            });
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    private void selecaoImprimeDacte(Collection<BigDecimal> notas) throws Exception {
        if (notas.isEmpty()) {
            return;
        }
        for (Iterator<BigDecimal> ite = notas.iterator(); ite.hasNext();) {
            BigDecimal nuNota = ite.next();
            // Cancelled CT-e are read from the deleted-notes entity; in that mode no check below
            // runs and every note is kept.
            String entityName = imprimeCteCancelado ? "CabecalhoNotaExcluida" : "CabecalhoNota";

            JapeWrapper statusCte = JapeFactory.dao(entityName);
            DynamicVO cteVO = statusCte.findOne("NUNOTA = ? ", new Object[] {nuNota});
            if (!imprimeCteCancelado) {
                if (!ComercialNFEUtils.validarNotaCTe(nuNota.intValue())) {
                    relatorioServicos.addAviso(nuNota, "Serviço de 'Impressão do DACTE' não pode ser usado por essa nota.");
                    ite.remove();
                    continue;
                }

                // Only confirmed notes (STATUSNOTA "L") are printed.
                if (!"L".equals(cteVO.asString("STATUSNOTA"))) {
                    relatorioServicos.addAviso(nuNota, "CT-e " + nuNota + " não confirmado. Ignorada na impressão");
                    ite.remove();
                    continue;
                }

                // FSDA notes (type 5) pass without STATUSCTE and, further down, without CHAVECTE,
                // because imprimirDacte generates their XML before printing.
                if (StringUtils.isEmpty(cteVO.asString("STATUSCTE")) && cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) {
                    relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem status CT-e. Ignorada na impressão");
                    ite.remove();
                    continue;
                }

                if ("D".equals(cteVO.asString("STATUSCTE"))) {
                    relatorioServicos.addAviso(nuNota, "CT-e "+nuNota+" DENEGADO não pode ser impresso. Ignorada na impressão");
                    ite.remove();
                    continue;
                }

                if (StringUtils.isEmpty(cteVO.asString("CHAVECTE")) && cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) {
                    relatorioServicos.addAviso(nuNota,
                                               "CT-e " + nuNota + " não possui a Chave da CT-e. Ignorada na impressão");
                    ite.remove();
                    continue;
                }

                // Types 4 and 5 may print without a processing protocol number; every other type
                // needs one.
                if (cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 4 && cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5 && StringUtils.isEmpty(cteVO.asString("NUMPROTOCCTE"))) {
                    relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não possui o número do protocolo " +
                            "do processamento do lote da CTE. Ignorada na impressão");
                    ite.remove();
                    continue;
                }
            }
        }
    }

}
