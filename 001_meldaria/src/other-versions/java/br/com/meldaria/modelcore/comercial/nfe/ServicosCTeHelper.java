/*
 * Runs the CT-e and CT-e OS lifecycle for commercial notes. It groups the chosen notes by company
 * and document model, then picks an emission type (normal, SVC, EPEC or FSDA) from the service
 * status and the contingency settings. It then builds, validates, numbers, signs and QR-codes the
 * XML, packs it into batches, sends it through SanNFe and stores the returned protocols, statuses
 * and XML archives. Fields such as empresas, respostaServico, relatorioServicos and
 * protocolosPorChave carry state from one step to the next, so gerarLotes must keep its order.
 * Inner EventoCTe subclasses send signed events, and other public methods cover status queries,
 * number voiding, DACTE printing, contingency marking and e-mails.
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
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.util.List;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import java.util.ArrayList;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import com.meldaria.util.ExceptionIterator;
import java.text.ParseException;
import org.jdom.Namespace;
import com.meldaria.util.ZipUtils;
import java.io.CharArrayReader;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.ws.BusinessException;
import java.text.SimpleDateFormat;
import br.com.meldaria.modelcore.util.SASUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.nfe.AssinadorNFe;
import java.util.Date;
import javax.ejb.FinderException;
import org.jdom.CDATA;
import java.text.DateFormat;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;

/**
 * Extends the shared electronic-document helper and fills in the CT-e specifics: the entity and
 * column names, the namespace, the tag names, the parameters passed to SanNFe and the status
 * handling. Most public entry points first fill the empresas list, either through
 * carregaEmpresasAgrupandoNotas or by adding a single Empresa, and then work through empresas →
 * modelosDocumento → notas or lotes. An instance carries state between calls, so a new helper is
 * the safe choice for each independent operation.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    /**
     * Holds the same text that getRootTagName returns; salvarXmlAutorizado uses that tag to wrap a
     * normal CT-e and its protocol, while CT-e OS uses cteOSProc instead.
     */
    private static final String XML_ROOT_TAG_NAME = "cteProc";

    /**
     * Holds the same tag name that getProtocoloTagName returns. salvarXmlAutorizado wraps the
     * infProt element of each authorization in this element before storing the distribution XML.
     */
    private static final String XML_PROTOCOL_TAG_NAME = "protCTe";

    /**
     * Names the entity that holds a note's XML columns (XML, XMLENVCLI, XMLPROTAUTCTE, XMLENVEPEC,
     * QRCODE and the event columns). Several methods use the literal "ArquivoCTe" directly, so
     * this value and those literals must stay the same.
     */
    private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoCTe";

    /**
     * Header column with the CT-e emission type. The code tests it against 4 (EPEC, set by
     * marcarEPEC) and 5 (FSDA, set by marcarFSDA) to decide which printing checks apply.
     */
    private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISCTE";

    /**
     * Number of notes per EPEC batch. gerarLotesEpec enforces the same limit with its own literal
     * test, notas.size() >= 1, so every EPEC batch holds a single note.
     */
    private static final int NRO_NOTAS_LOTE_EPEC_CTE = 1;

    /**
     * consultaStatusServico accepts only these three model codes; any other code raises
     * CORE_E03971 before a request is built.
     */
    public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS = 8;

    /**
     * Model 57 is also the code that enviarXmlCancelamentoPorEmail assumes for a note that has
     * already been cancelled, and it is the CODMODDOC passed for EPEC events.
     */
    public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO = 57;

    public static final int COD_MODELO_DOCUMENTO_CTE_OS = 67;

    /**
     * The desacordo event flow compares the returned status with 218 to mark an imported CT-e as
     * cancelled, and EventoCancelamentoCTe groups 218 with 135 when it checks the cancellation
     * against a situation query.
     */
    public static final int COD_STATUS_CTE_CANCELADO = 218;

    /**
     * Fixed US locale, so the shared formats below always use a dot as the decimal separator
     * whatever the server locale is.
     */
    private static final Locale ENGLISH = new Locale("en", "US");

    private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);

    /**
     * Two-decimal format with a dot separator. The GTV event uses it for vEspecie, so 1234.5 is
     * written as "1234.50".
     */
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

    /**
     * Four-decimal format with a dot separator. The GTV event uses it for qCarga, so 12.5 is
     * written as "12.5000".
     */
    private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);

    /**
     * Maps each 44-digit access key to the QR code text returned by SanNFe. gerarUrlQRCode creates
     * or clears the map on every call and then fills it, and getQrCode reads it when
     * adicionaInfSuplementarNoXml writes the code into the XML. gerarUrlQRCode must therefore run
     * first.
     */
    private Map<String, String> qrCodePorChave;

    /**
     * Data de início da obrigatoriedade de usar ou não o QR Code no DACTE, parâmetro configurável ou padrão de acordo com a UF.
     */
    protected Timestamp paramDtInicioCteQrCode;

    /**
     * Data de início da obrigatoriedade de usar a tag de versão da última nota técnica de acordo com a UF.
     */
    protected Timestamp paramDtInicioUltimaNT;

    /**
     * Same value as the "versaoQrCode" parameter that gerarUrlQRCode writes as a literal.
     */
    private static final String VERSAO_QRCODE = "1.00";

    /**
     * When true, selecaoImprimeDacte reads notes from CabecalhoNotaExcluida and skips every check,
     * and imprimirDacte skips validation and FSDA generation. It is set through
     * setImprimeCteCancelado before imprimirDacte is called.
     */
    private boolean imprimeCteCancelado;

	/**
	 * Starts true. buscarProcessamentoLotes sets it to false just before it queries, one by one,
	 * the CT-es listed in notasJaAutorizadas. No code in this class sets it back to true, so later
	 * receipt queries on the same instance stop collecting status 204.
	 */
	private boolean consultarLoteCteJaAutorizados = true;

    /**
     * Event type codes. Each code is placed in the event Id and in tpEvento, and together with the
     * note number it forms part of the EventoCTe and AcompanhamentoEvento keys. The desacordo
     * event code 610110 is written inline in its own class.
     */
    public interface EventosCTe {
        BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
        BigDecimal CANCELAMENTO = new BigDecimal("110111");
		// Contingência
		public static final BigDecimal EPEC = new BigDecimal("110113");
		//Multimodal
		public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
		//Guia de Transporte Válida
		public static final BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
    }

    /**
     * Reads the global parameters once per helper. A nonzero "mge.comercial.nfe.validacao.basica"
     * turns on validarXmlsNotas inside gerarLotes. An empty version falls back to "1.0" before
     * modificaStrVersao rewrites it. A REMOVLOGOSNKNFE value of "S" suppresses the logo footer in
     * e-mail bodies. The numeric parameters are unboxed directly, so they must exist.
     */
    public ServicosCTeHelper() throws Exception {
        super();
        // Entity facade used for every read and write in the helper and in its inner event
        // classes.
        dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
        // Any nonzero value turns the validation on; 0 turns it off.
        aplicarValidacaoBasica = validacaoXml.intValue() != 0;

        versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
        if (versionId == null) {
            versionId = "1.0";
        }
        versionId = ComercialNFEUtils.modificaStrVersao(versionId);
        // The TOP code stored for pending notes is read here as an int; a missing parameter would
        // fail at intValue.
        topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();

        String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE",
                                                                                  4, 0);
        // Only the exact value "S" removes the footer; any other value, or a null, keeps it.
        if (strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)) {
            paramRemoverLogoMeldariaEmail = true;
        }
    }

    /**
     * Answers a service status request for the note's company. It registers the company in
     * empresas, maps the note's emission type to the service that is queried, sends
     * consStatServCte through consultaStatusServico, and builds the report from respostaServico.
     */
    @Override
    public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
        RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

        empresas.add(empresa);
        // Types 0, 4 and 5 are looked up in "0-4-5" and mapped to service 1. For example, 4
        // matches at position 2 and queries the normal service, while 7 is not found and queries
        // the SVC-specific service 7.
        int tpEmissaoNota = "0-4-5".indexOf(String.valueOf(notaVO.asInt("TPEMISCTE"))) >= 0 ? 1 : notaVO
                .asInt("TPEMISCTE");
        consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
        montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
    }

    /**
     * Sends a consStatServCte request for the company and returns its cStat as an int. As a side
     * effect it stores the full reply in respostaServico and updates the UF clock and offset under
     * the key "cte_"+uf, which later event timestamps read. The servico argument becomes the
     * "opcaoEnvio" parameter that selects the authorizer.
     */
    private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {

        if (codModDoc != COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS
                && codModDoc != COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO
                && codModDoc != COD_MODELO_DOCUMENTO_CTE_OS) {
            throw (Exception) SKError.registry(TSLevel.ERROR,
                                   "CORE_E03971",
                                   new Exception("Tipo de Documento '" + codModDoc
                                                         + "' não suportado."));
        }

        Element consStatServ = new Element("consStatServCte");
        XMLUtils.setAttibuteValue(consStatServ, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
        XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambienteCTe);
        XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uf", empresa.uf);
        params.put("cnpj", empresa.cgc);
        params.put("tipoAmbiente", empresa.ambienteCTe);
        params.put("opcaoEnvio", String.valueOf(servico));
        params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

        // The debug flag is optional: if reading the parameter fails, the flag is simply left out
        // of the map.
        try {
            params.put("debug.xml.log", String.valueOf(MGECoreParameter
                                                               .getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        } catch (Exception e) {
        }

        XMLUtils.setNamespaceRecursively(consStatServ, ConstantsCTe.NAMESPACE_CTE);
        // SanNFe.cteStatusServicoCT performs the network call; its NFeServiceReturn is kept in the
        // shared respostaServico so callers such as consultarStatusDoServico can build their
        // report from it.
        respostaServico = SanNFe.getInstance().cteStatusServicoCT(new Document(consStatServ),
                                                                  params);
        Element cStat = respostaServico.getElement().getChild("cStat", ConstantsCTe.NAMESPACE_CTE);

        // Atualiza o horário da UF a partir do dhRecbto da resposta
        Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(),
                                                              ".//dhRecbto");
        // The reply's receipt time resets the UF clock, so the dhEvento values that
        // gerarXmlEnvioEvento produces later follow the authorizer's time instead of the server
        // clock. The "cte_" prefix keeps these values apart from the other document families.
        if (dhRecebElement != null) {
            NfeTimeZone.getInstance().updateUfTime("cte_" + empresa.uf,
                                                   new Timestamp(formatDhRecebimento
                                                                         .parse(dhRecebElement.getText()).getTime()));
            NfeTimeZone.getInstance().updateUfTimeZone("cte_" + empresa.uf, dhRecebElement.getText());
        }

        // A reply without cStat makes getText fail here, which the caller sees as an exception
        // rather than a status.
        return Integer.valueOf(cStat.getText());
    }

    /**
     * Rebuilds empresas from scratch for the given note numbers. Each company that owns at least
     * one note must be CT-e enabled, or the whole load fails with CORE_E03973. Within each
     * company, only notes with items and a CT-e TOP are added. ignoredCodModDoc > 0 skips notes of
     * that model, and the status filter decides which of the remaining notes stay. A company is
     * added even when none of its notes qualify.
     */
    @Override
    protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas,
                                                 String filtroStatusDocEletronico, int ignoredCodModDoc)
            throws Exception {

        // Null and empty inputs are both rejected before any query, so callers get CORE_E03972
        // instead of an empty company list.
        if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                                   "CORE_E03972",
                                   new IllegalArgumentException("Não há notas selecionadas!"));
        }

        // Selects only the companies that appear on at least one of the selected headers; the
        // $IN{...}IN$ placeholder is expanded by FinderWrapper from the collection given as
        // argument 0.
        FinderWrapper finderEmpresa = new FinderWrapper("Empresa",
                                                        "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");

        finderEmpresa.setFinderArguments(new Object[] {numerosNotas});

        Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);

        // Clearing here means each call replaces the previous grouping; methods that call it
        // repeatedly, such as marcarFSDA, end up with only the last grouping.
        empresas.clear();
        for (final DynamicVO empresaVO : empresasVOs) {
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

                // Notes without items produce a warning in relatorioServicos and are left out of
                // every later step.
                if (notaVO.asCollection("ItemNota").isEmpty()) {
                    relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
                                               "A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
                    continue;
                }

                DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
                if (CTeUtils.ehCTeNaTop(topVO)) {
                    ConhecimentoDeTransporteEletronico cte = new ConhecimentoDeTransporteEletronico(notaVO);

                    // Lets callers exclude one model code; 0 or a negative value disables the
                    // check.
                    if (ignoredCodModDoc > 0 && ignoredCodModDoc == topVO.asInt("CODMODDOC")) {
                        relatorioServicos.addAviso(cte.numeroUnico,
                                                   "Não é possivel carregar a nota. Modelo de documento '"
                                                           + ignoredCodModDoc + "' inválido para essa operação.");
                        continue;
                    }

                    // With an explicit filter, only notes whose status appears as a substring of
                    // the filter are kept. For example, filter "A-S" keeps status "S" (found at 2)
                    // and drops a note with a null status. Notes without a match are skipped
                    // silently.
                    if (filtroStatusDocEletronico != null) {
                        if (cte.status != null) {
                            if (filtroStatusDocEletronico.indexOf(cte.status) > -1) {
                                empresa.addNota(cte);
                            }
                        }
                        continue;
                    }

                    // Without an explicit filter, the inherited filtroStatus works the other way
                    // round: notes with a null status, or with a status not found in it, are
                    // added, and matching ones are skipped.
                    if (!(cte.status != null && filtroStatus.indexOf(cte.status) >= 0)) {
                        empresa.addNota(cte);
                    }
                }
            }

            empresas.add(empresa);
        }

    }

    /**
     * Queries the authorizer for one note by its stored access key and returns the reply element.
     * When CHAVECTE is empty it returns null and adds a warning. A connection failure becomes
     * CORE_E03975; other errors propagate.
     */
    @Override
    public Element consultarStatusDaNota(BigDecimal nuNota) throws Exception {
        carregaEmpresasAgrupandoNotas(Arrays.asList(nuNota));

        // Takes the first company of the grouping; this relies on carregaEmpresasAgrupandoNotas
        // having found the note's company.
        Empresa empresa = (Empresa) empresas.iterator().next();
        RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

        String chave = notaVO.asString("CHAVECTE");
        int tipoEmissao = notaVO.asInt("TPEMISCTE");
        if (StringUtils.getEmptyAsNull(chave) == null) {
            relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " não tem chavecte.");
            return null;
        }

        try {
            // Fills respostaServico, which montaRetornoConsulta and the return statement both
            // read.
            consultarStatusNotaPelaChave(empresa, nuNota);
            montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos, tipoEmissao);
        } catch (final InternetNotConnectedException ince) {
            throw (Exception) SKError.registry(TSLevel.ERROR,
                                   "CORE_E03975",
                                   new Exception("Não foi possível obter conexão com a internet"));
        }
        return respostaServico.getElement();
    }

    /**
     * Prints DACTEs for the given notes inside one transaction. selecaoImprimeDacte first removes
     * the rejected notes from the passed collection, so the caller must pass a mutable collection;
     * a fixed-size list such as Arrays.asList would fail on removal. Accumulated print requests
     * are added to relatorioServicos at the end.
     */
    public void imprimirDacte(Collection<BigDecimal> notas) throws Exception {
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
                        // For a cancelled-CT-e print, the validations and the FSDA XML generation
                        // below are both skipped.
                        if (!imprimeCteCancelado) {
                            impressaoNotaHelper.validacoesImpressaoNota();
                            String chaveCTe = impressaoNotaHelper.getCabVO().asString("CHAVECTE");
                            // In the 44-digit access key, index 34 is the emission type digit. An
                            // FSDA note (type 5) with no key, or with a key built for another
                            // type, gets a new FSDA XML and key before printing; a note whose key
                            // already carries '5' is printed as is.
                            if (impressaoNotaHelper.getCabVO() != null
                                    && impressaoNotaHelper.getCabVO().asInt(NOME_COLUNA_TIPO_EMISSAO) == 5
                                    && (StringUtils.isEmpty(chaveCTe) || chaveCTe.charAt(34) != '5')) { //Sem chave ou com chave de outro tipo de emissão
                                // Regroups only this note so the contingency and XML steps below
                                // touch no other note.
                                carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
                                for (Empresa empresa : empresas) {
                                    for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                                        // Forcing type 5 before gerarXmlNotas(true) keeps
                                        // resolveTiposEmissao from running, so no status query is
                                        // made and the key is built with type 5.
                                        modeloDocumento.tipoEmissao = 5;
                                        adicionaContingencia(empresa,
                                                             modeloDocumento.notas,
                                                             5,
                                                             "Contingencia FSDA em decorrencia de problemas tecnicos.");
                                    }
                                }

                                // Generate, save, QR-code and add infCTeSupl in this order: the QR
                                // needs the key from the generated XML, and
                                // adicionaInfSuplementarNoXml inserts the code that gerarUrlQRCode
                                // stored in qrCodePorChave.
                                gerarXmlNotas(true);
                                salvarXmlNotasDacte();
                                gerarUrlQRCode();
                                adicionaInfSuplementarNoXml();
                                // Zeroes NUNOTA in the helper's cached header before the second
                                // inicializaNota call, so the print helper is set up again after
                                // the new key and XML have been written.
                                impressaoNotaHelper.getCabVO().setProperty("NUNOTA", BigDecimal.ZERO);
                                impressaoNotaHelper.inicializaNota(numeroNota);
                            }
                        }
                        impressaoNotaHelper.imprimirNota();
                    }
                    // Print requests are gathered across all notes and reported once.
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

    /**
     * Filters the notes in place through the iterator, adding a warning for each rejected note.
     * When printing cancelled CT-es, no check applies. Otherwise a note must pass validarNotaCTe,
     * be confirmed ("L"), not be denied ("D"), and have a CT-e status, a key and a protocol. FSDA
     * (type 5) is exempt from the status and key checks, and both EPEC (4) and FSDA are exempt
     * from the protocol check.
     */
    private void selecaoImprimeDacte(Collection<BigDecimal> notas) throws Exception {
        if (notas.isEmpty()) {
            return;
        }
        for (Iterator<BigDecimal> ite = notas.iterator(); ite.hasNext();) {
            BigDecimal nuNota = ite.next();
            // Cancelled notes no longer exist in CabecalhoNota, so the lookup switches to the
            // entity of deleted headers.
            String entityName = imprimeCteCancelado ? "CabecalhoNotaExcluida" : "CabecalhoNota";

            JapeWrapper statusCte = JapeFactory.dao(entityName);
            DynamicVO cteVO = statusCte.findOne("NUNOTA = ? ", new Object[] {nuNota});
            if (!imprimeCteCancelado) {
                if (!ComercialNFEUtils.validarNotaCTe(nuNota.intValue())) {
                    relatorioServicos.addAviso(nuNota, "Serviço de 'Impressão do DACTE' não pode ser usado por essa nota.");
                    ite.remove();
                    continue;
                }

                if (!"L".equals(cteVO.asString("STATUSNOTA"))) {
                    relatorioServicos.addAviso(nuNota, "CT-e " + nuNota + " não confirmado. Ignorada na impressão");
                    ite.remove();
                    continue;
                }

                // An empty STATUSCTE is accepted only for FSDA notes, since those are printed
                // before any authorization.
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

                // EPEC and FSDA notes can be printed without an authorization protocol; every
                // other type needs NUMPROTOCCTE.
                if (cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 4 && cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5 && StringUtils.isEmpty(cteVO.asString("NUMPROTOCCTE"))) {
                    relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não possui o número do protocolo " +
                            "do processamento do lote da CTE. Ignorada na impressão");
                    ite.remove();
                    continue;
                }
            }
        }
    }


	/**
	 * Voids a range of CT-e numbers. It rejects ranges that overlap stored voidings, builds and
	 * sends the inutCTe request, and on cStat 102 stores one InutilizacaoNFE row per voided
	 * number. A connection failure becomes CORE_E03977, and schema errors (messages containing
	 * "cvc-", as produced by XML Schema validators) become CORE_E03978 with the original cause
	 * attached.
	 */
	@Override
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {

		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{inutilizacaoNFE.getCodEmp()});
		Empresa empresa = new Empresa(empresaVO);
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
		empresas.add(empresa);

		// VERIFICA SE JA EXISTEM INUTILIZACOES PARA ESTES NUMEROS DE NOTAS
		// ESTA VALIDACAO EVITA NOTAS COM NUMEROS INUTILIZADOS EM SEQUENCIAS
		// CONFLITANTES

		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
		// Any stored voiding whose number falls between the start and end of the range, for the
		// same company, series, date and model, blocks the new request.
		finder.setFinderArguments(new Object[]{inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(),
				inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo()});
		Collection<?> notas = dwfFacade.findByDynamicFinder(finder);

		if (!notas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03976", new Exception("No intervalo para inutiliza\u00e7\u00e3o j\u00e1 existem n\u00fameros de notas inutilizados!"));
		}

		// anoFormat reduces the movement date to the two-digit year that the ano tag expects.
		String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov());

		// MONTA O IDENTIFICADOR DA INUTILIZACAO
		StringBuilder chaveInutilizacao = new StringBuilder();
		// The Id is made of UF code (2) + CNPJ (14) + model (2) + series (3) + first number (9) +
		// last number (9). For example, UF 35, model 57, series 1 and range 10..12 give "35" +
		// CNPJ + "57" + "001" + "000000010" + "000000012", which is then prefixed with "ID".
		chaveInutilizacao.append(StringUtils.stringZero(Integer.valueOf(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE")), 2));
		chaveInutilizacao.append(empresaVO.asString("CGC"));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9));

		Element inutCTe = new Element("inutCTe");
		XMLUtils.setAttibuteValue(inutCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		Element infInut = new Element("infInut");
		XMLUtils.setAttibuteValue(infInut, "Id", "ID" + chaveInutilizacao.toString());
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
		inutCTe.addContent(infInut);
		XMLUtils.setNamespaceRecursively(inutCTe, ConstantsCTe.NAMESPACE_CTE);
		// buildParams adds xmlAssinado=true. That flag is removed below because the inutCTe built
		// here carries no signature.
		Map<String, String> params = buildParams(empresa);
		int tipoEmissao = Integer.parseInt("1");
		params.put("opcaoEnvio", String.valueOf(tipoEmissao));
		params.remove("xmlAssinado");

		try {
			respostaServico = SanNFe.getInstance().cteInutilizacaoCT(new Document(inutCTe), params);

			Element infInutEl = respostaServico.getElement().getChild("infInut", ConstantsCTe.NAMESPACE_CTE);
			if (infInutEl != null) {

				Element cStatEl = infInutEl.getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
				int cStat = Integer.parseInt(cStatEl.getText());
				Timestamp dhRecbtoNota = parseDataRecebimento(infInutEl);
				Element nCTIniEl = infInutEl.getChild("nCTIni", ConstantsCTe.NAMESPACE_CTE);
				int nCTIni = 0;
				// Missing nCTIni or nCTFin default to 0; with both missing the loop below runs
				// once for number 0.
				if (nCTIniEl != null) {
					nCTIni = Integer.parseInt(nCTIniEl.getText());
				}
				Element nCTFinEl = infInutEl.getChild("nCTFin", ConstantsCTe.NAMESPACE_CTE);
				int nCTFin = 0;
				if (nCTFinEl != null) {
					nCTFin = Integer.parseInt(nCTFinEl.getText());
				}
				Element nProtEl = infInutEl.getChild("nProt", ConstantsCTe.NAMESPACE_CTE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				Element serieEl = infInutEl.getChild("serie", ConstantsCTe.NAMESPACE_CTE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}

				Element modEl = infInutEl.getChild("mod", ConstantsCTe.NAMESPACE_CTE);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.parseInt(modEl.getText());
				}

				// For example, nCTIni 10 and nCTFin 12 create three rows (10, 11 and 12), all
				// sharing the returned protocol, the series, the model and the receipt time.
				if (cStat == 102) {

					// SALVA OS DADOS NO BANCO DE DADOS
					for (int notaInutilizada = nCTIni; notaInutilizada <= nCTFin; notaInutilizada++) {
						// Each row is written on its own, and a failure is swallowed, so one
						// rejected insert does not stop the remaining numbers.
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("TPAMBNFE", empresa.ambienteCTe);
							dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (Exception igException) {
						}
					}

				}
				// The report is built only when the reply contains infInut; a reply without it
				// returns with nothing reported.
				montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoCTE", relatorioServicos, tipoEmissao);
			}

		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03977",
					new Exception("N\u00e3o foi poss\u00edvel obter conex\u00e3o com a internet"));
		}

		catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			// Only schema-validation messages are rewrapped; any other invalid-XML message is
			// rethrown unchanged.
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03978", new Exception(erros));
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
	 * Marks confirmed, still keyless, unauthorized notes as EPEC (TPEMISCTE 4) in one transaction,
	 * and adds a warning for each note that cannot be marked. A note that fails validarNotaCTe
	 * ends the loop, so the notes after it are left untouched. The session is kept in the shared
	 * japeSession field.
	 */
	public void marcarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// Three conditions must all hold: no key yet, STATUSNOTA "L" and STATUSCTE
						// not "A". The else-branches report which of them failed, checking the
						// approved status first.
						if (StringUtils.isEmpty(notaVO.asString("CHAVECTE")) && "L".equals(notaVO.asString("STATUSNOTA"))
								&& !"A".equals(notaVO.asString("STATUSCTE"))) {
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(4L));
							notaEntity.setValueObject((EntityVO) notaVO);
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " j\u00e1 foi aprovado e n\u00e3o pode ser marcado como EPEC.");
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota
									+ " j\u00e1 possui chave CT-e gerada e n\u00e3o pode ser marcado como EPEC.");
						} else {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " ainda n\u00e3o foi confirmado e n\u00e3o pode ser marcado como EPEC.");
						}
					}
				}
			});

		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Clears TPEMISCTE for each note with no status check. As in marcarEPEC, the first note that
	 * fails validarNotaCTe stops the loop.
	 */
	public void desmarcarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						notaVO.setProperty("TPEMISCTE", null);
						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Marks eligible notes as FSDA (TPEMISCTE 5). A note is eligible when it has no key, is
	 * confirmed, and its CT-e status is empty or is not one of I, E, A, R or S. For example, a
	 * status of "V" gives -1 in "I-E-A-R-S" and is accepted, while "R" is rejected with the
	 * matching warning.
	 */
	public void marcarFSDA(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						if (StringUtils.isEmpty(notaVO.asString("CHAVECTE")) && "L".equals(notaVO.asString("STATUSNOTA")) && (
								StringUtils.isEmpty(notaVO.asString("STATUSCTE")) || (!StringUtils.isEmpty(notaVO.asString("STATUSCTE"))
										&& "I-E-A-R-S".indexOf(notaVO.asString("STATUSCTE")) < 0))) {

							// DOCUMENTO FISCAL SENDO MARCADO COMO FSDA:
							// FORCA O TIPO DE EMISSAO 5 NOS MODELOS CARREGADOS
							carregaEmpresasAgrupandoNotas(numerosNotas);
							for (Empresa empresa : empresas) {
								for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
									modeloDocumento.tipoEmissao = 5;
								}
							}
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(5L));
							notaEntity.setValueObject((EntityVO) notaVO);

						} else if ("I".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " j\u00e1 foi enviado e n\u00e3o pode ser marcado como FSDA.");
						} else if ("E".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " est\u00e1 aguardando autoriza\u00e7\u00e3o e n\u00e3o pode ser marcado como FSDA.");
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " j\u00e1 foi aprovado e n\u00e3o pode ser marcado como FSDA.");
						} else if ("R".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " est\u00e1 aguardando corre\u00e7\u00e3o e n\u00e3o pode ser marcado como FSDA.");
						} else if ("S".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " foi enviada como EPEC e n\u00e3o pode ser marcado como FSDA.");
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							relatorioServicos.addAviso(numeroNota, "O CT-e " + numeroNota
									+ " j\u00e1 possui chave CT-e gerada e n\u00e3o pode ser marcado como FSDA.");
						} else {
							relatorioServicos.addAviso(numeroNota,
									"O CT-e " + numeroNota + " ainda n\u00e3o foi confirmado e n\u00e3o pode ser marcado como FSDA.");
						}
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Stores the current in-memory XML of every loaded note through salvarXmlNota, which replaces
	 * the ArquivoCTe row for each of them.
	 */
	private void salvarXmlNotasDacte() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					salvarXmlNota(cte);
				}
			}
		}

	}

	/**
	 * Clears the FSDA mark. An FSDA note that already has a key is refused with CORE_E03979,
	 * because a key on an FSDA note means its DACTE was printed by imprimirDacte. That exception
	 * ends the loop at that note.
	 */
	public void desmarcarFSDA(final Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();
		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						if (!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}
						if (notaVO.asInt("TPEMISCTE") == 5 && !StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03979", new Exception("O CT-e "
									+ notaVO.asInt("NUNOTA") + " n\u00e3o pode ser desmarcado como FSDA pois o DACTE j\u00e1 foi impresso."));
						}

						notaVO.setProperty("TPEMISCTE", null);
						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});

		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Sends a correction letter for the note. camposAlterados is a comma-separated list of
	 * dash-separated XML paths, and cteElement is the CT-e XML from which the corrected values are
	 * read. EventoCartaCorrecaoCTe.getDetElemento explains the path format.
	 */
	public void enviarCartaCorrecao(BigDecimal nuNota, String camposAlterados, Element cteElement) throws Exception {
		EventoCartaCorrecaoCTe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoCTe();
		eventoCartaCorrecaoNFe.setCamposAlterados(camposAlterados);
		eventoCartaCorrecaoNFe.setCteElement(cteElement);
		eventoCartaCorrecaoNFe.enviar(nuNota);
	}

	/**
	 * Finds or opens the company's CT-e contingency record for the emission type and links the
	 * given notes to it. A manual ('M') open record is preferred over an automatic ('A') one. If
	 * neither exists, a new automatic record is created with the justification. Notes are linked
	 * only when the chosen contingency has no linked notes yet, so later calls against the same
	 * open contingency add no further links.
	 */
	private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa)
			throws Exception {
		DynamicVO contingenciaVO = null;
		FinderWrapper finder = new FinderWrapper("Contingencia",
				"this.CODEMP = ? AND this.TPEMISCTE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");
		Object[] finderArguments = null;
		// For SVC types 7 and 8, the type searched and stored is the one SvcCTePorUf gives for the
		// company's UF, not the type passed in.
		if (tipoEmissao == 7 || tipoEmissao == 8) {
			finderArguments = new Object[]{empresa.codigo, SvcCTePorUf.buscaSvcPorUf(empresa.uf), "M"};
		} else {
			finderArguments = new Object[]{empresa.codigo, tipoEmissao, "M"};
		}
		finder.setFinderArguments(finderArguments);
		Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

		if (contingencias.isEmpty()) {
			// The argument array is changed in place from 'M' to 'A' and then set again, so the
			// finder is reused for the second search and for the search after the insert.
			finderArguments[2] = "A";
			finder.setFinderArguments(finderArguments);
			contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
			if (contingencias.isEmpty()) {
				contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
				contingenciaVO.setProperty("CODEMP", empresa.codigo);
				contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
				contingenciaVO.setProperty("TIPODOC", "C");
				contingenciaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(2L));
				if (tipoEmissao == 7 || tipoEmissao == 8) {
					contingenciaVO.setProperty("TPEMISCTE",
							BigDecimalUtil.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
				} else {
					contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(tipoEmissao));
				}
				contingenciaVO.setProperty("TIPOCONTING", "A");
				contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);
				dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
			}
			// Searches again after the insert so the chosen record includes fields filled by
			// persistence, such as NUCONTING.
			contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		contingenciaVO = (DynamicVO) contingencias.iterator().next();

		FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia",
				"this.NUCONTING = " + contingenciaVO.asBigDecimal("NUCONTING"));
		Collection<DynamicVO> notasContingencias = dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);
		if (notasContingencias.isEmpty()) {
			for (DocumentoEletronico cte : notas) {
				DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
				notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
				notaContingenciaVO.setProperty("NUNOTA", cte.numeroUnico);
				dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
			}
		}
	}

	/**
	 * Closes, by stamping DHFECHAMENTO with the current time, every open automatic CT-e
	 * contingency of types 4, 5, 7 and 8 for the company. Manual contingencies stay open. It is
	 * called after a normal authorization step succeeds outside SVC.
	 */
	private void fechaContingencias(Empresa empresa) throws Exception {

		FinderWrapper finder = new FinderWrapper("Contingencia",
				"this.CODEMP = ? AND this.TPEMISCTE IN (4,5,7,8) AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");
		finder.setFinderArguments(new Object[]{empresa.codigo});
		Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);
		for (PersistentLocalEntity contingenciaEntity : contingencias) {
			DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
			contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
			contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
		}
	}

    /**
     * Forces EPEC on every model before transmission and calls gerarLotes without regrouping.
     * resolveTiposEmissao returns early once tipoEmissao is no longer -1, so the forced type 4 is
     * kept.
     */
    public void gerarEPEC( Collection<BigDecimal> numerosNotas ) throws Exception {
        carregaEmpresasAgrupandoNotas( numerosNotas );

        for( Empresa empresa : empresas ) {
            RegistroBaseHelper.verificarAmbienteEmpresaRegistro( empresa.codigo, empresa.ambienteCTe );

            for( ModeloDocumento modeloDocumento : empresa.modelosDocumento.values() ) {
                modeloDocumento.tipoEmissao = 4;
            }
        }

        gerarLotes( numerosNotas, false );
    }

	/**
	 * Service entry point. It confirms the notes first, runs the full transmission only on those
	 * confirmed, with the user's contingency choices from the request context, and writes the
	 * result into the response. It then appends tracking data for every confirmed note whose final
	 * CT-e status is not "A".
	 */
	public static void gerarLoteCTe( Collection<BigDecimal> numerosNotas ) throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();

        Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
        // confirmarNotas fills numeroNotasConfirmadas and returns the rule-bus data that
        // montaResultado later reports along with the transmission report.
        BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas( numerosNotas, numeroNotasConfirmadas );

        ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = null;

        if( !numeroNotasConfirmadas.isEmpty() ) {
            ServicosCTeHelper cteHelper = new ServicosCTeHelper();
            // The request's per-company contingency letters must be set before gerarLotes, because
            // resolveTiposEmissao reads them through verificaContingenciaUsuario.
            cteHelper.adicionaContingencias( buildContingenciasPorEmpresa( ctx ) );

            cteHelper.gerarLotes( numeroNotasConfirmadas );
            relatorioServico = cteHelper.getRelatorioServicos();
        } else {
            relatorioServico = new ServicosNFeHelper2.RelatorioServicosNfe();
        }

        ComercialNFEUtils.montaResultado( ctx, relatorioServico, dadosBarramento );

        Collection<BigDecimal> notasAcompanhamento = new ArrayList<>();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Headers are read again after transmission so the decision uses the stored status, not
        // the in-memory one.
        for( BigDecimal nuNota : numeroNotasConfirmadas ) {
            DynamicVO notaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", nuNota );

            if( !"A".equals( notaVO.asString( "STATUSCTE" ) ) ) {
                notasAcompanhamento.add( nuNota );
            }
        }

        Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas( notasAcompanhamento );
        ctx.getBodyElement().addContent( acompanhamentosNotas );
    }

    /**
     * Full transmission that first regroups the notes from their numbers.
     */
    public void gerarLotes( Collection<BigDecimal> numerosNotas ) throws Exception {
        gerarLotes( numerosNotas, true );
    }

    /**
     * Full CT-e transmission pipeline; each database step runs in its own transaction on
     * japeSession. Order matters: the XML must exist before validation, numbering follows
     * validation, signing follows numbering, QR and infCTeSupl follow signing, and the pre-send
     * status query comes before batching. Protocols gathered by buscarProcessamentoLotes are
     * applied by processaRetornoLotes. The inner finally records occurrences, and after a
     * connection failure it clears the notes' status even on early returns.
     */
    public void gerarLotes( Collection<BigDecimal> numerosNotas, boolean carregarEmpresas ) throws Exception {
        if( numerosNotas.isEmpty() ) {
            return;
        }

        japeSession = null;
        validarLicencaDeUso();

        try {
            japeSession = JapeSession.open();

            try {
                /*****************************
                 * Validações 							 
                 *****************************/
                if( carregarEmpresas ) {
                    // When called from gerarEPEC, the grouping prepared there, with its forced
                    // type, is kept.
                    carregaEmpresasAgrupandoNotas( numerosNotas );
                }

                // With nothing to send, the method returns. The inner finally still runs
                // registrarOcorrencias, but processarNotasRemessa is skipped.
                if( empresas.isEmpty() ) return;

                for( Empresa empresa : empresas ) {
                    // Checks the registration environment of every company before any XML work, so
                    // one failing company stops the whole run.
                    RegistroBaseHelper.verificarAmbienteEmpresaRegistro( empresa.codigo, empresa.ambienteCTe );
                }

                /*****************************
                 * Contingências							 
                 *****************************/
                if( solicitarContingenciasCTe() ) return;

                /*****************************
                 * LOTE														 
                 *****************************/
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    // Generates or loads the XML and key of each note; here resolveTiposEmissao
                    // may query the service status to pick an emission type.
                    public void doWithTx() throws Exception {
                        gerarXmlNotas();
                    }
                } );

                if( aplicarValidacaoBasica ) {
                    // Remove as notas invalidas
                    validarXmlsNotas();
                    // The removal runs only in validation mode, since notasValidas is counted only
                    // by validarXmlsNotas (and by gerarUrlQRCode, which runs later).
                    removeEmpresasSemNotasValidas();
                }

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        // Only notes with NUMNOTA 0 get a number and a new key here; their XML is
                        // patched accordingly.
                        numerarNotas();
                    }
                } );

                // Signs outside a wrapping transaction; each signed XML is saved in its own
                // transaction, so one failure does not roll back the others.
                assinarXmlsNotas();

                /*****************************
                 * QRCODE														 
                 *****************************/
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        gerarUrlQRCode();
                    }
                } );

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        adicionaInfSuplementarNoXml();
                    }
                } );

                /*****************************
                 * Transmissão										 
                 *****************************/
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        // Notes left in status "I" by an earlier run are looked up by key. The
                        // ones already decided are settled and excluded, and notasAhEnviar is
                        // recomputed for each company.
                        consultarNotasQueJaForamEnviadas();
                    }
                } );

                // Splits the notes into batches, sends them, and collects their protocols into
                // protocolosPorChave, in that order.
                gerarLotes();
                enviarLotes();
                buscarProcessamentoLotes();

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        // Applies the protocols gathered above to each note in its own
                        // transaction.
                        processaRetornoLotes();
                    }
                } );

                /*****************************
                 * Finalizações											 
                 *****************************/
                processarCompensacao();

                // Printing comes after the protocols, since most notes are printed only once their
                // in-memory status is "A" or "S".
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        solicitaImpressoes();
                    }
                } );

                /*****************************
                 * Envio de emails										 
                 *****************************/
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        enviarEmails();
                    }
                } );
            } finally {
                // Runs even when a step above throws, so occurrences are recorded. If the
                // inherited houveFalhaConexao flag was set, every loaded note also gets its CT-e
                // status cleared.
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        registrarOcorrencias();

                        if( houveFalhaConexao ) {
                            resetStatusNotas();
                        }
                    }
                } );
            }

            // Handles remittance notes gathered by processaRetornoLotes for approved notes; it
            // runs after the session work and only when the pipeline did not return early.
            processarNotasRemessa();
        } finally {
            JapeSession.close( japeSession );
        }
    }

    /**
     * Decides whether the QR code step applies to the company. Both start dates, the configured
     * value or the UF default, must be null or in the past, and versaoNTCTe must be 9999 or 0. For
     * example, a QR start date one day ahead returns false even if the other date has passed. It
     * also refreshes both protected date fields as a side effect.
     */
    private boolean podeGerarQRCode( Empresa empresa ) {
        paramDtInicioUltimaNT  = NFeUtils.getDataInicioNotaTecnica( "mgecom.data.inicio.ult.nota.tecnica.cte", empresa.uf, CTeUtils.DATA_INI_ULT_NT_CTE );
        paramDtInicioCteQrCode = NFeUtils.getDataInicioNotaTecnica( "mgecom.data.inicio.cte.qrcode", empresa.uf, CTeUtils.DATA_INI_QR_CODE );

        if( ( paramDtInicioUltimaNT == null   || paramDtInicioUltimaNT.getTime()   < System.currentTimeMillis() )
         && ( paramDtInicioCteQrCode == null  || paramDtInicioCteQrCode.getTime()  < System.currentTimeMillis() ) 
         && ( empresa.versaoNTCTe == 9999 || empresa.versaoNTCTe == 0 ) ) {
            return true;
        }

        return false;
    }

    /**
     * True when the last technical note's start date is null or past, versaoNTCTe is 9999 or 0,
     * and the company is set for synchronous sending ("S"). It reads the date parameter again on
     * every call, so callers that test it once per note or batch query it repeatedly.
     */
    private boolean ehCTeSincrono( Empresa empresa ) {
        paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica( "mgecom.data.inicio.ult.nota.tecnica.cte", empresa.uf, CTeUtils.DATA_INI_ULT_NT_CTE );

        if( ( paramDtInicioUltimaNT == null  || paramDtInicioUltimaNT.getTime() < System.currentTimeMillis() ) 
         && ( empresa.versaoNTCTe == 9999 || empresa.versaoNTCTe == 0 ) 
         && "S".equals( empresa.envioSincronoCTe ) ) {
            return true;
        }
        
        return false;
    }

    /*@ TRANSMISSAO CT-E (MOD57) - GERAR  */

    private void assinarXmlsNotas() throws Exception {
        // Signs each loaded, not yet signed note through SanNFe and saves the signed XML. CT-e OS
        // and synchronous notes are signed as a bare CT-e; the rest are signed inside a one-note
        // enviCTe wrapper, and only the CTe child is kept afterwards. Failures go to
        // tratarXmlInvalido together with the iterator, so a failing note is dealt with without
        // stopping the loop.
        for( Empresa empresa : empresas ) {
            for( ModeloDocumento modeloDocumento : empresa.modelosDocumento.values() ) {
                // One parameter map per model; the per-note keys ehCteOS and ehSincrono are
                // overwritten on each iteration.
                Map<String, String> params = new HashMap<String, String>();

                params.put( "idLote"       , "1" );
                params.put( "uf"           , empresa.uf );
                params.put( "cnpj"         , empresa.cgc );
                params.put( "tipoAmbiente" , empresa.ambienteCTe );
                params.put( "opcaoEnvio"   , CTeUtils.getOpcaoEnvioPorTipoEmissao( modeloDocumento.tipoEmissao, empresa.uf ) );

                try {
                    params.put( "debug.xml.log", String.valueOf( MGECoreParameter.getParameterAsBoolean( "com.imprimir.xml.sannfe.log" ) ) );
                } catch( Exception ignored ) {
                    // Silenciando. Apenas NÃO vai imprimir o XML.
                }

                for( Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext(); ) {
                    final DocumentoEletronico cte = ite.next();

                    // Set before the signed-XML check, so the map always reflects the current
                    // note.
                    params.put( "ehCteOS", cte.ehCTeOS ? "S" : "N" );

                    // XML loaded from ArquivoCTe is flagged as already signed by carregarXmlNota
                    // and is not signed again.
                    if( cte.xmlAssinado ) continue;

                    addCustomParams( params, cte.codModDoc, empresa.versaoCTe );

                    String ehSincrono = ehCTeSincrono( empresa ) ? "S" : "N";
                    params.put( "ehSincrono", ehSincrono );

                    Element enviCTe;
                    if( cte.ehCTeOS || "S".equals( ehSincrono ) ) {
                        enviCTe = cte.xml;

                        // Caso seja CT-e OS, o Serviço Web converte o xml para o formato de processamento de lote, portanto, é necessário o atributo versao
                        if( cte.ehCTeOS ) {
                            // CT-e OS is sent as a bare element, and the web service converts it
                            // to batch format, so the versao attribute must be on the root itself.
                            XMLUtils.setAttibuteValue( enviCTe, "versao", CTeUtils.getVersaoTag( empresa.versaoCTe ) );
                        }
                    } else {
                        enviCTe = new Element( "enviCTe" );
                        XMLUtils.setAttibuteValue( enviCTe, "versao", CTeUtils.getVersaoTag( empresa.versaoCTe ) );
                        // The idLote "1" here is only for signing; the real batch number is set
                        // later in solicitarAutorizacao.
                        XMLUtils.addContentElement( enviCTe, "idLote", "1" );
                        enviCTe.addContent( cte.xml );
                    }

                    XMLUtils.setNamespaceRecursively( enviCTe, Constants.NAMESPACE_CTE );

                    NFeServiceReturn retornoServico = null;

                    try {
                        retornoServico = SanNFe.getInstance().cteAssinarXml( new Document( enviCTe ), params );

                        if( retornoServico != null ) {
                            // The signed document's root is the CTe itself for OS or synchronous
                            // sending, and the enviCTe wrapper otherwise, so the wrapper case
                            // keeps only its CTe child.
                            Element returnElement = retornoServico.getXmlSigned().getRootElement();
                            if( cte.ehCTeOS || "S".equals( ehSincrono ) ) {
                                cte.xml = returnElement;
                            } else {
                                cte.xml = returnElement.getChild( "CTe", Constants.NAMESPACE_CTE );
                            }

                            // Each signed XML is saved in its own transaction, so notes already
                            // signed stay stored if a later one fails.
                            japeSession.execWithTX( new JapeSession.TXBlock() {
                                public void doWithTx() throws Exception {
                                    salvarXmlNota( cte );
                                }
                            } );
                        }
                    } catch( Exception e ) {
                        tratarXmlInvalido( ite, cte, e );
                    } finally {
                        // JDOM elements accept a single parent, so the XML is detached here to let
                        // later steps (validation, batching, distribution) attach it somewhere
                        // else.
                        cte.xml.detach();
                    }
                }
            }
        }
    }

    /**
     * Replaces the note's ArquivoCTe row with a new one holding NUNOTA, CHAVECTE and XML. Columns
     * that were filled on the old row, such as XMLENVCLI or QRCODE, are not carried over.
     * cte.chave must be set.
     */
    private void salvarXmlNota( DocumentoEletronico cte ) throws Exception {
        dwfFacade.removeByCriteria( new FinderWrapper( getInstanceNameArquivosXML(), "this.NUNOTA = " + cte.numeroUnico ) );

        DynamicVO arquivoNFeVO = ( DynamicVO ) dwfFacade.getDefaultValueObjectInstance( getInstanceNameArquivosXML() );

        arquivoNFeVO.setProperty( "NUNOTA", cte.numeroUnico );
        arquivoNFeVO.setProperty( "CHAVECTE", cte.chave.getChave() );
        arquivoNFeVO.setProperty( "XML", xmlOut.outputString( cte.xml ).toCharArray() );
        dwfFacade.createEntity( "ArquivoCTe", ( EntityVO ) arquivoNFeVO );
    }

    /**
     * Chooses the batching per model: types 1, 7 and 8 go to authorizer batches, type 4 to
     * one-note EPEC batches, and other types, such as FSDA (5), get no batch. Companies whose
     * notes were all settled by the pre-send query are skipped.
     */
    private void gerarLotes() throws Exception {
        for( Empresa empresa : empresas ) {
            if( !empresa.notasAhEnviar ) continue;

            for( ModeloDocumento modeloDocumento : empresa.modelosDocumento.values() ) {
                switch( modeloDocumento.tipoEmissao ) {
                    case 1:
                    case 7:
                    case 8:
                        gerarLotesSefaz( empresa, modeloDocumento );
                        break;
                    case 4:
                        gerarLotesEpec( empresa, modeloDocumento );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Spreads the model's sendable notes over batches. Each batch number comes from the TGFNUM
     * sequence and is persisted before use. Each added note is stored with NULOTECTE and status
     * "I" in its own transaction, so an interrupted run leaves the notes that
     * consultarNotasQueJaForamEnviadas will query next time.
     */
    private void gerarLotesSefaz( final Empresa empresa, ModeloDocumento modeloDocumento ) throws Exception {
        // A null or empty note list creates no batch and draws no number.
        if( modeloDocumento.notas == null || modeloDocumento.notas.size() < 1 ) {
            return;
        }

        LoteNFe novoLoteCTe = buildLoteCTe( modeloDocumento.codigo );
        final LoteNFe lote = novoLoteCTe;

        japeSession.execWithTX( new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                persistirLote( empresa, lote );
            }
        } );

        // The first batch is registered and persisted before the loop, even if no note turns out
        // to be sendable.
        modeloDocumento.addLote( novoLoteCTe, empresa.uf );

        for( final DocumentoEletronico conhecimentoTransporteEletronico : modeloDocumento.notas ) {
            // Nao prossegue se nota nao deve ser enviada a Sefaz
            if( !conhecimentoTransporteEletronico.enviar ) continue;

            int tamanhoXmlNotaEmBytes = getXmlSizeInBytes( conhecimentoTransporteEletronico.xml );
            // The estimate adds this XML to the current batch size. For example, a batch at
            // 480,000 bytes plus a 30,000-byte XML gives 510,000, which exceeds 500,000 and opens
            // a new batch. A batch that reached maximoNotasPorLote, or that already holds one note
            // when the note is OS or sending is synchronous, also opens a new batch.
            int tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteCTe.tamanhoLote;

            // Cria um novo lote caso o novo xml exceda o limite de 500000 bytes ou o limite de notas por lote.
            // Se CT-e OS ou Sincrono, há apenas uma nota por lote
            if( tamanhoEstimado > 500000 || novoLoteCTe.notas.size() >= empresa.maximoNotasPorLote || ( conhecimentoTransporteEletronico.ehCTeOS || ehCTeSincrono( empresa ) ) && novoLoteCTe.notas.size() == 1 ) {

                novoLoteCTe = buildLoteCTe( modeloDocumento.codigo );
                final LoteNFe loteCTe2 = novoLoteCTe;

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        persistirLote( empresa, loteCTe2 );
                    }
                } );

                modeloDocumento.addLote( novoLoteCTe, empresa.uf );
            }

            // The XML size is measured again here and passed with the note.
            novoLoteCTe.addNota( conhecimentoTransporteEletronico, getXmlSizeInBytes( conhecimentoTransporteEletronico.xml ) );

            final LoteNFe loteCTe3 = novoLoteCTe;
            japeSession.execWithTX( new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey( "CabecalhoNota", conhecimentoTransporteEletronico.numeroUnico );

                    DynamicVO notaVO = ( DynamicVO ) notaEntity.getValueObject();

                    // The batch link and status "I" are written to the header and mirrored in
                    // cte.status, which later steps such as solicitaImpressoes and the next run's
                    // pre-send query read.
                    notaVO.setProperty( "NULOTECTE", loteCTe3.numeroLote );
                    notaVO.setProperty( "STATUSCTE", "I" );
                    notaEntity.setValueObject( ( EntityVO ) notaVO );
                    conhecimentoTransporteEletronico.status = "I";
                }
            } );
        }
    }

    /**
     * Builds one-note EPEC batches in empresa.lotesDpec. The first batch is created before the
     * loop but persisted only when the first note arrives. Each later note starts a new batch,
     * because notas.size() >= 1 is true as soon as a batch holds a note. Every batch records the
     * EPEC send option for the UF and the note's model.
     */
    private void gerarLotesEpec( Empresa empresa, ModeloDocumento modeloDocumento ) throws Exception {
        boolean loteEhNovo = true;

        LoteNFe loteCTe = buildLoteCTe();
        empresa.lotesDpec.add( loteCTe );

        for( DocumentoEletronico nfe : modeloDocumento.notas ) {
            // Uses the size of the EPEC event XML (xmlDpec), not the CT-e itself, because that
            // event is what gets sent.
            int xmlSizeBytes = getXmlSizeInBytes( nfe.xmlDpec );

            if( loteCTe.tamanhoLote + xmlSizeBytes > 500000 || loteCTe.notas.size() >= 1 ) {
                loteCTe = buildLoteCTe();
                empresa.lotesDpec.add( loteCTe );
                loteEhNovo = true;
            }

            if( loteEhNovo ) {
                final LoteNFe lotePersistente = loteCTe;
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        persistirLote( empresa, lotePersistente );
                    }
                } );

                loteEhNovo = false;
            }

            loteCTe.notas.add( nfe );
            loteCTe.tamanhoLote += xmlSizeBytes;
            loteCTe.opcaoEnvio = Integer.valueOf( CTeUtils.getOpcaoEnvioPorTipoEmissao( modeloDocumento.tipoEmissao, empresa.uf ) );
            loteCTe.codModDoc = nfe.codModDoc;
        }
    }

    /**
     * Creates a batch with a number drawn from the sequence and tags it with the document model,
     * which solicitarAutorizacao passes to addCustomParams.
     */
    private LoteNFe buildLoteCTe( int codModDoc ) throws Exception {
        LoteNFe loteNFe = buildLoteCTe();
        loteNFe.codModDoc = codModDoc;

        return loteNFe;
    }

    private LoteNFe buildLoteCTe() throws Exception {
        LoteNFe loteCTe = new LoteNFe();

        // The number comes from the "NULOTE" sequence on TGFLNF, so each call uses up a number
        // even if the batch is never sent.
        loteCTe.numeroLote = ComercialUtils.pegaCodigoTGFNUM( "NULOTE", "LoteNotaFiscalEletronica", "TGFLNF" );

        return loteCTe;
    }

    /**
     * Sends every company that still has notes to send. Types 1, 7 and 8 go through
     * solicitarAutorizacao with a shared per-model parameter map. Type 4 first marks the EPEC
     * notes and then sends the company's EPEC events. Other types send nothing.
     */
    private void enviarLotes() throws Exception {
        for( final Empresa empresa : empresas ) {
            if( !empresa.notasAhEnviar ) continue;

            for( ModeloDocumento modeloDocumento : empresa.modelosDocumento.values() ) {
                // Novo padrão trabalha com a flag indicando que o XML já vem assinado
                // Informamos para o middleware não assinar o XML novamente
                Map<String, String> params = new HashMap<String, String>();
                // The signing step already produced signed XML, so the SanNFe client is told
                // through this flag not to sign again.
                params.put( "xmlAssinado", "true" );
                params.put( "uf", empresa.uf );
                params.put( "cnpj", empresa.cgc );
                params.put( "tipoAmbiente", empresa.ambienteCTe );
                params.put( "opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao( modeloDocumento.tipoEmissao, empresa.uf ) );
                params.put( "versao", CTeUtils.getVersaoTag( empresa.versaoCTe ).toString() );

                try {
                    params.put( "debug.xml.log", String.valueOf( MGECoreParameter.getParameterAsBoolean( "com.imprimir.xml.sannfe.log" ) ) );
                } catch( Exception ignored ) {
                    // Silenciando. Apenas NÃO vai imprimir o XML.
                }

                switch( modeloDocumento.tipoEmissao ) {
                    case 1:
                    case 7:
                    case 8:
                        solicitarAutorizacao( empresa, params, modeloDocumento );
                        break;
                    case 4:
                        // Marks the notes before sending so the header shows the EPEC type even if
                        // the event send fails.
                        marcarNotasEpec( empresa );
                        enviarEpec( empresa, params );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Collects every EPEC XML of the company's batches, together with a key → note number map,
     * records the EPEC contingency per note in its own transaction, and then sends all of them
     * through one EventoEpecCTe. The company is set on the event before enviar, which reads it;
     * the null argument is not used by that override.
     */
    private void enviarEpec( final Empresa empresa, Map<String, String> params ) throws Exception {

        ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();

        EventoEpecCTe epecEvento = new EventoEpecCTe( relatorioServicosCTe );
        epecEvento.xmlEpec = new ArrayList<>();
        epecEvento.notaPorChave = new HashMap<>();

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            for( LoteNFe loteCTe : empresa.lotesDpec ) {
                for( final DocumentoEletronico cte : loteCTe.notas ) {
                    epecEvento.xmlEpec.add( cte.xmlDpec );
                    // The map lets the event's reply handling find the note from the chCTe in the
                    // reply.
                    epecEvento.notaPorChave.put( cte.chave.getChave(), cte.numeroUnico );

                    hnd.execWithTX( new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            adicionaContingencia( empresa, Arrays.asList( cte ), 4, "Contingencia EPEC em decorrencia de problemas tecnicos." );
                        }
                    } );
                }
            }
        } finally {
            JapeSession.close( hnd );
        }

        epecEvento.empresa = empresa;
        epecEvento.enviar( null );
    }

    /**
     * Marks every EPEC note of the company in one transaction through marcarNotasComo.
     */
    private void marcarNotasEpec( final Empresa empresa ) throws Exception {
        japeSession.execWithTX( new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                for( LoteNFe loteCTe : empresa.lotesDpec ) {
                    marcarNotasComo( loteCTe.notas, 4 );
                }
            }
        } );
    }

    /**
     * Writes the emission type to the TPEMISNFE column of each note's header; the TPEMISCTE column
     * is not touched here.
     */
    private void marcarNotasComo( List<DocumentoEletronico> listaNotas, int tipoEmissao ) throws Exception, PersistenceException {
        for( DocumentoEletronico nfe : listaNotas ) {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey( "CabecalhoNota", nfe.numeroUnico );
            DynamicVO notaVO = ( DynamicVO ) notaEntity.getValueObject();

            notaVO.setProperty( "TPEMISNFE", BigDecimal.valueOf( tipoEmissao ) );
            notaEntity.setValueObject( ( EntityVO ) notaVO );
        }
    }

    /**
     * Sends each batch of the model, choosing the channel: a single CT-e OS goes through
     * cteRecepcaoOS, synchronous companies through cteRecepcaoLoteSincrono, and other batches
     * through cteRecepcaoLote. An enviCTe wrapper numbered with the batch is built for that last
     * case. Synchronous and OS replies are handled at once; asynchronous replies store the receipt
     * number and time for buscarProcessamentoLotes.
     */
    private void solicitarAutorizacao(final Empresa empresa, final Map<String, String> params, final ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException {
        for (final LoteNFe loteCTe : modeloDocumento.lotes) {
            // An empty batch is treated as an internal error (CORE_E03980) rather than skipped.
            if (loteCTe.notas.size() < 1) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03980", new IllegalStateException("Lote de CT-e est\u00e1 vazio!"));
            }
            params.put("idLote", String.valueOf(loteCTe.numeroLote));
            this.addCustomParams(params, loteCTe.codModDoc, empresa.versaoCTe);
            Element enviCTe = null;
            // OS handling applies only to a one-note batch whose note is OS; gerarLotesSefaz
            // guarantees that layout for OS notes.
            final boolean ehCTeOS = loteCTe.notas.size() == 1 && ((DocumentoEletronico)loteCTe.notas.iterator().next()).ehCTeOS;
            if (ehCTeOS || this.ehCTeSincrono(empresa)) {
                enviCTe = ((DocumentoEletronico)loteCTe.notas.iterator().next()).xml;
            }
            else {
                enviCTe = new Element("enviCTe");
                XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
                XMLUtils.addContentElement(enviCTe, "idLote", loteCTe.numeroLote);
                // The namespace is set on the wrapper before the signed CTe children are added, so
                // the signed elements are not changed.
                XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
                for (final DocumentoEletronico cte : loteCTe.notas) {
                    enviCTe.addContent(cte.xml);
                }
            }
            NFeServiceReturn retornoSefaz = null;
            try {
                final Document cteDoc = new Document(enviCTe);
                if (ehCTeOS) {
                    retornoSefaz = SanNFe.getInstance().cteRecepcaoOS(cteDoc, params);
                }
                else if (this.ehCTeSincrono(empresa)) {
                    params.put("ehCTeSincrono", "S");
                    retornoSefaz = SanNFe.getInstance().cteRecepcaoLoteSincrono(cteDoc, params);
                }
                else {
                    params.put("ehCTeSincrono", "N");
                    retornoSefaz = SanNFe.getInstance().cteRecepcaoLote(cteDoc, params);
                }
            }
            catch (Exception e) {
                // Invalid XML anywhere in the cause chain becomes a readable CORE_E03981; every
                // other failure is rethrown unchanged.
                if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
                    final String errorMessage = this.formatErrorMessage(e.getMessage());
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03981", new IllegalStateException(errorMessage));
                }
                throw e;
            }
            finally {
                // Takes the CTe children back out of the wrapper so the notes' elements are free
                // again for salvarXmlAutorizado.
                if (!ehCTeOS) {
                    enviCTe.removeChildren("CTe", Constants.NAMESPACE_CTE);
                }
            }
            // A null reply skips the batch without updating its row.
            if (retornoSefaz == null) {
                continue;
            }
            final Element xmlRetorno = retornoSefaz.getElement();

            // Stripping the namespace lets the unqualified getChild and XMLUtils lookups below
            // find the reply fields.
            XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
            if (ehCTeOS || this.ehCTeSincrono(empresa)) {
                this.processaRetornoSincronoCTeOS(empresa, modeloDocumento, loteCTe, retornoSefaz);
            }
            else {
                this.japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        final int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                        String observacao = null;
                        String numeroRecebimento = null;
                        // A 103 reply carries infRec with nRec and tMed. The notes move to "E" in
                        // the header and in memory, SVC batches are recorded as SVC contingency,
                        // and otherwise the company's automatic contingencies are closed.
                        if (statusServico == 103) {
                            final Element infRec = xmlRetorno.getChild("infRec");
                            numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
                            loteCTe.numeroRecebimento = numeroRecebimento;
                            loteCTe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");
                            for (final DocumentoEletronico cte : loteCTe.notas) {
                                final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
                                final DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
                                notaVO.setProperty("STATUSCTE", "E");
                                notaEntity.setValueObject((EntityVO)notaVO);
                                cte.status = "E";
                            }
                            if (modeloDocumento.tipoEmissao == 7 || modeloDocumento.tipoEmissao == 8) {
                                ServicosCTeHelper.this.adicionaContingencia(empresa, loteCTe.notas, 7, "Contingencia SVC em decorrencia de problemas tecnicos.");
                            }
                            else {
                                ServicosCTeHelper.this.fechaContingencias(empresa);
                            }
                        }
                        else {
                            // Any other status is stored as "cStat - xMotivo" in the batch's
                            // OBSERVACAO; for example, status 999 with motivo M is stored as "999
                            // - M". The notes keep status "I".
                            observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
                        }
                        // The batch row always gets the receipt time and observation, and NUMRECEB
                        // is null unless the status was 103.
                        final PersistentLocalEntity loteEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
                        final DynamicVO loteVO = (DynamicVO)loteEntity.getValueObject();
                        loteVO.setProperty("NUMRECEB", numeroRecebimento);
                        loteVO.setProperty("DHRECEB", ServicosCTeHelper.this.parseDataRecebimento(xmlRetorno));
                        loteVO.setProperty("OBSERVACAO", observacao);
                        loteEntity.setValueObject((EntityVO)loteVO);
                    }
                });
            }
        }
    }

    /**
     * Handles a synchronous or OS reply, which already contains the protocol. A 104 status leads
     * to the same contingency handling as an asynchronous 103, and other statuses are stored as
     * the batch's observation. The reply is then passed with the batch's only note to
     * processaRetornoBuscaProcessamento, which puts the protocol in protocolosPorChave for
     * processaRetornoLotes.
     */
    private void processaRetornoSincronoCTeOS(final Empresa empresa, final ModeloDocumento modeloDocumento, final LoteNFe loteCTe, final NFeServiceReturn retorno) throws Exception {
        this.japeSession.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                final Element xmlRetorno = retorno.getElement();
                final int statusLote = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                String observacao = null;
                if (statusLote == 104) {
                    if (modeloDocumento.tipoEmissao == 7 || modeloDocumento.tipoEmissao == 8) {
                        ServicosCTeHelper.this.adicionaContingencia(empresa, loteCTe.notas, 7, "Contingencia SVC em decorrencia de problemas tecnicos.");
                    }
                    else {
                        ServicosCTeHelper.this.fechaContingencias(empresa);
                    }
                }
                else {
                    observacao = statusLote + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
                }
                final PersistentLocalEntity loteEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
                final DynamicVO loteVO = (DynamicVO)loteEntity.getValueObject();
                loteVO.setProperty("DHRECEB", ServicosCTeHelper.this.parseDataRecebimento(xmlRetorno));
                loteVO.setProperty("OBSERVACAO", observacao);
                loteEntity.setValueObject((EntityVO)loteVO);
            }
        });
        this.processaRetornoBuscaProcessamento(loteCTe, (DocumentoEletronico)loteCTe.notas.iterator().next(), retorno);
    }

    /**
     * For each note still in status "I" from a previous run, it queries the authorizer by key. An
     * unknown key (mapped status -1) is sent again. An approval (100) or a denial (110 and
     * 301–303) is applied right away and the note is not re-sent; any other mapped status also
     * blocks re-sending and writes nothing. Afterwards notasAhEnviar is recomputed from the enviar
     * flags.
     */
    private void consultarNotasQueJaForamEnviadas() throws Exception {
        for (final Empresa empresa : this.empresas) {
            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (final DocumentoEletronico cte : modeloDocumento.notas) {
                    if (!"I".equals(cte.status)) {
                        continue;
                    }
                    this.consultarStatusNotaPelaChave(empresa, cte.numeroUnico);
                    final Element xmlRetorno = this.respostaServico.getElement();
                    // The reply namespace is removed so the unqualified child lookups below match.
                    XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
                    int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                    // getStatusServicoNFe maps the raw cStat to the codes handled below; -1 is the
                    // value that allows sending again.
                    codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
                    if (codigoStatus == -1) {
                        cte.enviar = true;
                    }
                    else {
                        cte.enviar = false;
                        final PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
                        final DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
                        final Element xmlProtocolo = xmlRetorno.getChild("protCTe").getChild("infProt");
                        final Timestamp dhRecebimento = this.parseDataRecebimento(xmlProtocolo);
                        String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
                        switch (codigoStatus) {
                            case 100: {
                                notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
                                notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
                                notaVO.setProperty("STATUSCTE", "A");
                                cte.status = "A";
                                // The distribution XML is stored before the header, so the archive
                                // row already reflects the approval when the header is written.
                                this.salvarXmlAutorizado(cte, xmlProtocolo, empresa);
                                notaEntity.setValueObject((EntityVO)notaVO);
                                break;
                            }
                            case 110:
                            case 301:
                            case 302:
                            case 303: {
                                numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
                                notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
                                notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
                                notaVO.setProperty("STATUSCTE", "D");
                                cte.status = "D";
                                // The TOP is swapped for the denied-note TOP unless global serial
                                // numbering is on, the TOP's stock type is E or B, and the note
                                // carries globally serialized products.
                                if (!NumeroSerieGlobalHelper.usaSerieGlobal() || !"E-B".contains(notaVO.asString("TipoOperacao.ATUALEST")) || !NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
                                    this.trocaTopDenegada(notaVO, this.dwfFacade, notaEntity);
                                }
                                this.salvarXmlAutorizado(cte, xmlProtocolo, empresa);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Clears and sets notasAhEnviar model by model; it stays true only if the model checked
        // last has a note with enviar set.
        for (final Empresa empresa : this.empresas) {
            for (final ModeloDocumento modeloDocumento2 : empresa.modelosDocumento.values()) {
                empresa.notasAhEnviar = false;
                for (final DocumentoEletronico cte : modeloDocumento2.notas) {
                    if (cte.enviar) {
                        empresa.notasAhEnviar = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resolves the emission type of every model and collects the companies whose configuration
     * asks the user to choose a contingency. If any were collected, it sends one client event
     * listing them and returns true, which makes gerarLotes stop before any XML is generated. A
     * company with several models can appear more than once.
     */
    private boolean solicitarContingenciasCTe() throws Exception {
        final Element listaEmpresas = new Element("listaEmpresas");
        XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "CTe");
        for (final Empresa empresa : this.empresas) {
            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                this.resolveTiposEmissao(empresa, modeloDocumento);
                if (empresa.solicitarContingenciaUsuario) {
                    final Element empresaElement = new Element("empresa");
                    XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
                    XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
                    listaEmpresas.addContent(empresaElement);
                }
            }
        }
        // getChildren returns a live list that may be empty; only a non-empty list raises the
        // client event.
        if (listaEmpresas.getChildren("empresa") != null && !listaEmpresas.getChildren("empresa").isEmpty()) {
            final ServiceContext currentContext = ServiceContext.getCurrent();
            currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);
            return true;
        }
        return false;
    }

    /**
     * Gives a number to each note that still has NUMNOTA 0, rebuilds its key with the model's
     * emission type, saves the key fields and the header, and patches the generated XML's tpEmis,
     * cDV and billing numbers to match. Notes numbered earlier keep the key and XML made in
     * gerarXmlNotas.
     */
    private void numerarNotas() throws Exception {
        final NumeracaoNotaHelper helper = new NumeracaoNotaHelper();
        for (final Empresa empresa : this.empresas) {
            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (final DocumentoEletronico cte : modeloDocumento.notas) {
                    final PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
                    final DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
                    // gerarXmlNotas put a placeholder number of 1 on the in-memory header only, so
                    // the stored header still reads 0 here.
                    if (notaVO.asInt("NUMNOTA") == 0) {
                        helper.numerarNota(notaVO);
                        cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
                        this.salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);
                        final Element infCTe = cte.xml.getChild("infCTe", Constants.NAMESPACE_CTE);
                        // Without infCTe the XML patches are skipped, but the key and number are
                        // still saved.
                        if (infCTe != null) {
                            final Element ide = infCTe.getChild("ide", Constants.NAMESPACE_CTE);
                            XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE_CTE), cte.chave.getTipoEmissao());
                            XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE_CTE), cte.chave.getDigitoVerificador());
                            atualizarNumNotaCobranca(infCTe, cte.chave.getNumeroNota());
                        }
                        notaEntity.setValueObject((EntityVO)notaVO);
                    }
                }
            }
        }
    }

    /**
     * Rewrites billing references to the final note number. nFat becomes the number, and each nDup
     * of the form "number-installment" keeps its installment part. For example, nDup "000000001-2"
     * with number 1234 becomes "000001234-2". An nDup with no dash or with more than one dash,
     * such as "12" or "1-2-3", is left unchanged.
     */
    private void atualizarNumNotaCobranca(Element infCTe, final BigDecimal numNota) throws Exception {
        if (infCTe == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03982", new Exception("Elemento infCTe n\u00e3o informado."));
        }
        if (numNota == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03983", new Exception("N\u00famero da Nota n\u00e3o informado."));
        }
        // "//cobr" starts from the document root, so it finds the first cobr element anywhere in
        // the document that holds infCTe.
        Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infCTe, "//cobr");
        if (cobrElem != null) {
            Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(cobrElem, "//fat//nFat");
            if (fatElem != null) {
                XMLUtils.setText(fatElem, numNota);
            }
            XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator() {
                public void nextChild(final Element dupElem) throws Exception {
                    final String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
                    if (nDup != null) {
                        final String[] numNotaENumParcela = nDup.split("-");
                        if (numNotaENumParcela.length == 2) {
                            final String novoNDup = StringUtils.stringZero(numNota, 9) + "-" + numNotaENumParcela[1];
                            XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the contingency letter each company chose, keyed by company code.
     * verificaContingenciaUsuario reads it when the company is configured with "D".
     */
    public void adicionaContingencias(final Map<BigDecimal, String> contingenciasPorEmpresa) {
        this.contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
    }

    /**
     * Base SanNFe parameters for already signed XML sent on the normal service (opcaoEnvio "1").
     * Callers override or remove keys as needed, as inutilizarNumeracao does with xmlAssinado.
     */
    @Override
    protected Map<String, String> buildParams(final Empresa empresa) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("xmlAssinado", "true");
        params.put("uf", empresa.uf);
        params.put("cnpj", empresa.cgc);
        params.put("tipoAmbiente", empresa.ambienteCTe);
        params.put("opcaoEnvio", "1");
        params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
        try {
            params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        }
        catch (Exception ex) {}
        return params;
    }

    /**
     * Cancels the CT-e of cancelamentoContext through the cancellation event, after
     * validarCancelamentoNFE accepts it. A stored cancellation protocol only adds a warning to the
     * local report; the event is still sent.
     */
    public void cancelarCTe() throws Exception {

        if (!this.validarCancelamentoNFE(this.cancelamentoContext)) {
            return;
        }
        final ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
        final BigDecimal numeroNota = this.cancelamentoContext.cabVO().asBigDecimal("NUNOTA");

        // Regrouping fills empresas and reloads the note's company before the event work starts.
        this.carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { numeroNota }));

        Collection<?> notasCanceladas = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
        final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();
        if (!notasCanceladas.isEmpty()) {
            final DynamicVO notaCanceladaVO = (DynamicVO)notasCanceladas.iterator().next();
            if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCANCTE"))) {
                relatorioServicosCTe.addAviso(numeroNota, "Nota j\u00e1 est\u00e1 cancelada.");
            }
        }
        this.cancelarCTePorEvento(numeroNota, resultCanCTe,
                relatorioServicosCTe);
    }

    /**
     * Checks the justification length, sends the cancellation event, and when the reply contains
     * infEvento fills the cancellation result with protocol, registration time and status. It then
     * e-mails the cancellation XML and stores the result in the context. A reply without infEvento
     * leaves the context result unset.
     */
    private void cancelarCTePorEvento(final BigDecimal numeroNota, final ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe, final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            final String motivoCancelamento = this.cancelamentoContext.motivoCancelamento();

            // Bounds are inclusive: a justification of 14 characters is rejected, and lengths from
            // 15 to 255 are accepted.
            if (motivoCancelamento.length() < 15 || motivoCancelamento.length() > 255) {

                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03984", new IllegalArgumentException(
                        "A justificativa do cancelamento deve ter pelo menos 15 e no m\u00e1ximo 255 caracteres."));
            }
            final EventoCancelamentoCTe eventoCancelamentoCTe = new EventoCancelamentoCTe(relatorioServicosCTe, motivoCancelamento);
            eventoCancelamentoCTe.enviar(numeroNota);
            Element infCancEl = null;
            if (eventoCancelamentoCTe.xmlRet != null) {
                infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoCTe.xmlRet, ".//infEvento");
            }

            if (infCancEl != null) {
                final Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
                final int cStat = Integer.valueOf(cStatEl.getText());
                final Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
                String strDhRegEvento = "";
                Timestamp dhRegEvento = null;
                if (dhRegEventoEl != null) {
                    // Only the first 19 characters (date and time to the second) are converted;
                    // any offset after them is dropped.
                    strDhRegEvento = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
                    dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
                }
                final Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
                String nProt = "";
                if (nProtEl != null) {
                    nProt = nProtEl.getText();
                }
                resultCanCTe.setNroProtocolo(nProt);
                resultCanCTe.setDhRecbtoNota(dhRegEvento);
                resultCanCTe.setStatusServ(cStat);

                // E-mail failures are turned into a warning inside this call, so they never undo a
                // cancellation already registered.
                this.enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe);

                resultCanCTe.setRelatorioServNFe(relatorioServicosCTe);

                this.cancelamentoContext.setResultadoCancelamentoNFe(resultCanCTe);
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    private void enviarXmlCancelamentoPorEmail(final JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
        this.enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe, false);
    }

    /**
     * Runs the cancellation e-mail in a transaction of the given session. Any failure is printed
     * and recorded as a warning, with its message appended only when cteJacancelado is true, and
     * is not rethrown.
     */
    public void enviarXmlCancelamentoPorEmail(final JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, final boolean cteJacancelado) {
        try {
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    ServicosCTeHelper.this.enviarXmlCancelamentoPorEmail(numeroNota, cteJacancelado);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            relatorioServicosCTe.addAviso(numeroNota, "Erro ao enviar e-mail de cancelamento" + (cteJacancelado ? (": " + e.getMessage()) : ""));
        }
    }

	/**
	 * In environment "2" (homologation, per the warning text), mail goes to the company's own
	 * e-mail. Otherwise it goes to the partner's EMAILNFE, split on commas and semicolons,
	 * trimmed, with empty entries dropped. For example, "A; ,B" gives [A, B]. A missing address
	 * adds a warning and yields an empty list.
	 */
	@Override
	protected List<String> getDestinatarios(DynamicVO notaVO) {
		List<String> destinatarios = new ArrayList<String>();
		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE"))) {
			final String emailDest = notaVO.asString("Empresa.EMAIL");
			if(StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Amb.Homologação CTE: E-mail da empresa \"" + notaVO.asBigDecimal("CODEMP") + "\" não foi definido.");
			} else {
				destinatarios.add(emailDest.trim());
			}
		} else {
			final String emailDest = notaVO.asString("Parceiro.EMAILNFE");
			if(StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Amb.Produção CTE: E-mail do parceiro \"" + notaVO.asBigDecimal("CODPARC") + "\" não foi definido.");
			} else {
				final String [] emails = emailDest.replace(",", ";").split(";");
				for (String m : emails) {
					if(StringUtils.getEmptyAsNull(m) != null) {
						destinatarios.add(m.trim());
					}
				}
			}
		}
	
		
		return destinatarios;
	}

	/**
	 * Queues one cancellation e-mail per recipient. For a note not yet deleted it reads
	 * CabecalhoNota; for one already cancelled it reads NotaCancelada, requiring the row to exist
	 * and the company to be CT-e enabled, otherwise it records a warning and returns. No
	 * recipients means no mail and no warning here. Subject, body and attachments are built once
	 * and shared by all recipients.
	 */
	public void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean cteJaCancelado) throws Exception {
		DynamicVO notaVO = null;
		
		if (!cteJaCancelado) {
			notaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		} else {
			Collection<DynamicVO> notasCanceladasVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[]{numeroNota}));
			if(notasCanceladasVO.isEmpty()) {
				relatorioServicos.getAvisos().put(numeroNota, String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
				return;
			}
			notaVO = notasCanceladasVO.iterator().next();
			if (!CTeUtils.ehCTeNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
				relatorioServicos.getAvisos().put(numeroNota, String.format("Empresa: %s, não configurado para CT-e", notaVO.asBigDecimal("CODEMP")));
				return;
			}
		}
		
		List<String> emailsDestinatarios = getDestinatarios(notaVO);
		if (emailsDestinatarios.isEmpty()) {
			return;
		}
			
		// A cancelled header is not read for its TOP model, so 57 is assumed for the wording.
		int codModDoc = cteJaCancelado ? 57 : notaVO.asInt("TipoOperacao.CODMODDOC");
		String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);
		String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);
		Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);
		
		for (String mailDest : emailsDestinatarios) {
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota,
					 notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}
	}

	/**
	 * Builds the HTML body: note number and series, issuer and partner with formatted CNPJ/CPF,
	 * and the access key for the public consultation. Model 65 switches the opening line to the
	 * consumer-invoice wording. The logo footer is appended unless the constructor's parameter
	 * disabled it.
	 */
	private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
		StringBuffer messageBuff = new StringBuffer();
		
		messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		if (codModDoc == 65) {
			messageBuff.append("<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
		}else{
			messageBuff.append("<p>Mensagem referente à Nota de Conhecimento de Transporte de número/Série [");
		}
		messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA")).append("]");
		messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ").append(notaVO.asString("Parceiro.NOMEPARC"));
		messageBuff.append(" - CNPJ/CPF [").append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF"))).append("]</p><br/><br/>");
		messageBuff.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
		messageBuff.append("acesse o site http://www.cte.fazenda.gov.br/consulta.aspx?tipoConsulta=resumo informando a chave de acesso CTe");
		messageBuff.append(notaVO.asString("CHAVECTE")).append(".</p><br><br>");
		
		insereLogoMeldariaSePermitido(messageBuff);
		
		messageBuff.append("</body></html>");
		
		return messageBuff.toString();
	}

	/**
	 * Creates the single cancellation attachment. If XMLENVCLICANC is still empty, it is first
	 * assembled from the stored request (XMLCANC) and protocol (XMLPROTCANC) and the row is read
	 * again. The content is encoded as UTF-8 and, for tipo "Z", zipped; for a key K the attachment
	 * is then "K-cte.zip" with an inner entry "K-cte.zip.xml".
	 */
	private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO)
			throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();
		DynamicVO anexoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
		String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte" + ("Z".equals(tipoAnexo) ? ".zip" : ".xml");
		DynamicVO arquivoCTeVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
		char[] xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		if (xmlEnvio == null) {
			
			SAXBuilder xmlBuilder = new SAXBuilder();
			// Both source columns must hold XML at this point; a null clob fails when
			// CharArrayReader is built.
			Element xmlCancelamento = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLCANC"))).getRootElement();
			Element xmlAutorizacao = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLPROTCANC"))).getRootElement();
			salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);
			arquivoCTeVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
			xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		}
		
		byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");
		if("Z".equals(tipoAnexo)) {
			conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
		}
		
		anexoVO.setProperty("TIPO", "application/octet-stream");
		anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);		
		anexoVO.setProperty("ANEXO", conteudoXmlNFe);
		PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO)anexoVO);
		anexoVO = (DynamicVO)anexoEntity.getValueObject();
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		return anexos;
	}

	/**
	 * Stores the cancellation protocol, then a procCancNFe that wraps request and protocol, on the
	 * note's ArquivoCTe row. The protocol is serialized first, because detach then moves both
	 * elements into the new wrapper.
	 */
	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento)
		throws Exception {
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO)arquivoNotaEntity.getValueObject();

		arquivoNotaVO.setProperty("XMLPROTCANC", xmlOut.outputString(retCancNFe).toCharArray());
		Element procCancNFe = new Element("procCancNFe");
		procCancNFe.addContent(xmlCancelamento.detach());
		procCancNFe.addContent(retCancNFe.detach());
		arquivoNotaVO.setProperty("XMLENVCLICANC", xmlOut.outputString(procCancNFe).toCharArray());
		
		arquivoNotaEntity.setValueObject((EntityVO)arquivoNotaVO);
	}

	private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc){		
		StringBuilder assuntoBuilder = new StringBuilder();
		assuntoBuilder.append("CT-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
		assuntoBuilder.append( " - Conhecimento de Transporte nro: ").append(notaVO.asBigDecimal("NUMNOTA"));
		
		return assuntoBuilder.toString();
	}

	/**
	 * Sends a consSitCTe query for the note's stored CHAVECTE and leaves the reply in
	 * respostaServico, which every caller reads right after the call. The TOP model is read from
	 * the header but does not change the request.
	 */
	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota)
			throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		notaVO.asInt("TipoOperacao.CODMODDOC");
		
		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chCTe",notaVO.asString("CHAVECTE"));
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());
		
		Map<String, String> params = buildParams(empresa);
		respostaServico = SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);		
	}

	/**
	 * Collects protocols for every sent batch except those of EPEC (4) and FSDA (5). Batches with
	 * a receipt number are queried by receipt; after that, notes recorded as already authorized
	 * are queried one by one by key. Batches without a receipt have each note queried by key.
	 * Every reply goes through processaRetornoBuscaProcessamento, which stores the protocols for
	 * processaRetornoLotes.
	 */
	@Override
	protected void buscarProcessamentoLotes() throws Exception {
		// A single map is reused for all companies, models and batches, and each key is
		// overwritten before use.
		Map<String, String> params = new HashMap<String, String>();
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 5) {
					continue;
				}

				RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);				
	
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
				try {
					params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {}
	
				for (LoteNFe loteCTe : modeloDocumento.lotes) {
					// One-note synchronous or OS batches already had their protocol handled in
					// solicitarAutorizacao, so they are not queried again.
					if (loteCTe.notas != null && loteCTe.notas.size() == 1 && (ehCTeSincrono(empresa) || loteCTe.notas.iterator().next().ehCTeOS)) {
						continue;
					}
					params.put("idLote", String.valueOf(loteCTe.numeroLote));
					// Batches rebuilt by carregaLotes carry the stored emission type as
					// opcaoEnvio; new batches leave it 0 and the option is derived from the
					// model's type and UF.
					params.put("opcaoEnvio", loteCTe.opcaoEnvio != 0 ? String.valueOf(loteCTe.opcaoEnvio) : CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
					NFeServiceReturn retorno = null;
					if (loteCTe.numeroRecebimento != null) {						
						params.put("nRec", loteCTe.numeroRecebimento.toString());
						params.put("tMed", loteCTe.tempoMedio);
						Element consReciCTe = new Element("consReciCTe");
						XMLUtils.setAttibuteValue(consReciCTe,"versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
						XMLUtils.addContentElement(consReciCTe,"tpAmb",empresa.ambienteCTe);
						XMLUtils.addContentElement(consReciCTe,"nRec",loteCTe.numeroRecebimento);
						XMLUtils.setNamespaceRecursively(consReciCTe, getNamespace());

						retorno = SanNFe.getInstance().cteRetRecepcao(new Document(consReciCTe), params);
						processaRetornoBuscaProcessamento(loteCTe, null, retorno);						
						// notasJaAutorizadas is filled by processaRetornoBuscaProcessamento from
						// status 204 protocols; each listed CT-e is then queried by key and its
						// situation processed as a single note.
						if (notasJaAutorizadas != null) {
							// CT-es already authorized in the batch are queried one by one, only once
							consultarLoteCteJaAutorizados = false;
							for (Map.Entry<String, DocumentoEletronico> mapCtes : notasJaAutorizadas.entrySet()) {
								DocumentoEletronico cte = mapCtes.getValue();
								retorno = consultarSituacaoCte(params, empresa, cte);
								processaRetornoBuscaProcessamento(null, cte, retorno);
							}
						}
					} else {
						// With no receipt number, either because sending failed or because the
						// batch was rebuilt without one, each note is queried by key instead.
						for (DocumentoEletronico cteLote : loteCTe.notas) {
							retorno = consultarSituacaoCte(params, empresa, cteLote);
							processaRetornoBuscaProcessamento(null, cteLote, retorno);  
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a consSitCTe for the document's in-memory key and returns the raw reply; it does not
	 * touch respostaServico.
	 */
	private NFeServiceReturn consultarSituacaoCte(Map<String, String> params, Empresa empresa, DocumentoEletronico cteLote) throws Exception {			
		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl,"versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		XMLUtils.addContentElement(cabServicoEl,"tpAmb",empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl,"xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl,"chCTe",cteLote.chave);
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());		
		return SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
	}

	/**
	 * Sorts a receipt or situation reply. A status in [106, -1, 105], or a reply without protCTe,
	 * means no protocol: mapped 105 adds an "in processing" warning per note, mapped -1 or 106
	 * marks the notes "R" with the reply's xMotivo, and other mapped codes do nothing. When
	 * protocols are present, each infProt is kept by key in protocolosPorChave, and 204 protocols
	 * in a batch are remembered in notasJaAutorizadas.
	 */
	private void processaRetornoBuscaProcessamento(final LoteNFe loteCTe, final DocumentoEletronico cte, NFeServiceReturn retorno) throws Exception {
		final Element xmlRetorno = retorno.getElement();
		// Namespaces are cleared so the unqualified getChildren("protCTe") and child lookups
		// match.
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		List<Element> xmlProtocolos = xmlRetorno.getChildren("protCTe");
		final List<Integer> statusSemProt = Arrays.asList(106, -1, 105); 
		final int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
		int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);
		if (statusSemProt.contains(codStatusLote) || xmlProtocolos == null || xmlProtocolos.isEmpty()) {
			// The test uses the mapped status, while the list above is checked against the raw
			// one.
			if (codigoStatus != -1  && codigoStatus != 106) {
				if (codigoStatus == 105) {
					String msg = "O CT-e foi enviado mas encontra-se em processamento. Por favor, tente buscar autorização mais tarde.";
					// When a single note was queried, cte is set and only that note gets the
					// message; for a batch query the whole batch is warned.
					if (cte != null) {
						getRelatorioServicos().addAviso(cte.numeroUnico, msg);
					} else {
						for (DocumentoEletronico cteLote : loteCTe.notas) {
							getRelatorioServicos().addAviso(cteLote.numeroUnico, msg);
						}
					}
				}
			} else {
				// A separate session and transaction are opened, so the "R" marks stay stored
				// whatever happens later in the run.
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
			}
		} else {
			for (Element xmlProtocolo : xmlProtocolos) {
				Element infProt = xmlProtocolo.getChild("infProt");
				String chaveCTe = XMLUtils.getRequiredContentChildAsString(infProt, "chCTe");
				// Each protocol is stored by its chCTe; a key seen twice keeps the last one.
				protocolosPorChave.put(chaveCTe, xmlProtocolo.getChild("infProt"));
				int cStatus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(infProt, "cStat")).intValue();
				// Status 204 inside a batch reply is collected only on the first receipt pass,
				// since consultarLoteCteJaAutorizados is cleared before the one-by-one queries;
				// single-note replies have loteCTe null and are never collected.
				if (this.consultarLoteCteJaAutorizados && cStatus == 204 && loteCTe != null) {
					if (notasJaAutorizadas == null) {
						notasJaAutorizadas = new HashMap<String, DocumentoEletronico>(); 
					}
					for (DocumentoEletronico doc : loteCTe.notas) {
						if (chaveCTe.equals(doc.chave.getChave())) {
							notasJaAutorizadas.put(chaveCTe, doc);
						}
					}
				}
			}						
		}
	}

	/**
	 * Reloads the stored XML of every grouped note for a step that needs the stored XML. Each note
	 * must already carry its key, since carregarXmlNota loads only the XML. If nothing was loaded,
	 * it raises CORE_E03986, which explains that the receiving authority may be unavailable.
	 */
	@Override
	protected void carregarXmlNotas() throws Exception {
		int numNotasCarregadas = 0;
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					DocumentoEletronico docEletronico = ite.next();
					// Called for each note, but only the first call per model does work; once
					// tipoEmissao is not -1 the method returns early.
					resolveTiposEmissao(empresa, modeloDocumento);
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
					carregarXmlNota(notaVO, docEletronico);
					if (docEletronico.chave == null) {
						throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03985", new IllegalStateException("Chave CT-e da nota não foi carregada."));
					}
					numNotasCarregadas++;
				}
			}
		}
		if (numNotasCarregadas == 0) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03986", new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento."));
		}
	}

	/**
	 * Loads the note's stored XML through the ArquivoCTe relation and marks it as signed, so
	 * signing and validation skip it. A missing row, a null XML or an empty XML raises
	 * CORE_E03987.
	 */
	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico cte) throws Exception {
		DynamicVO arquivoCTeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());
		if (arquivoCTeVO == null || arquivoCTeVO.asClob("XML") == null || arquivoCTeVO.asClob("XML").length <= 0) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03987", new IllegalStateException("Não foi encontrado XML para a nota " + cte.numeroUnico));
		}

		Document cteDoc = xmlIn.build(new CharArrayReader(arquivoCTeVO.asClob("XML")));
		// The root is detached so it can be placed into wrappers such as enviCTe or cteProc later.
		cte.xml = cteDoc.detachRootElement();
		cte.xmlAssinado = true;
	}

	/**
	 * Picks the model's emission type once; -1 means unresolved. For tipoEnvioCTe "A", a normal
	 * status of 107 selects type 1 and anything else falls to the contingency rules. For "B", the
	 * contingency rules come first, and only when they leave the type below 1 without asking the
	 * user is the normal service queried (107 → 1). Any other value uses the contingency rules
	 * alone. A type still below 1 with no user prompt raises CORE_E03988.
	 */
	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		int codModDoc = modeloDocumento.codigo;
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		}
		if ("A".equals(empresa.tipoEnvioCTe)) {
			// A failed status query gives -1 through getStatusServico, which also leads to
			// contingency.
			int statusSEFAZ = getStatusServico(empresa, codModDoc, 1);
			if (statusSEFAZ == 107) {
				modeloDocumento.tipoEmissao = 1;
			} else {
				determinaContingencia(empresa, modeloDocumento);
			}
		} else if ("B".equals(empresa.tipoEnvioCTe)) {
			determinaContingencia(empresa, modeloDocumento);
			if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
				int statusSEFAZ = getStatusServico(empresa, codModDoc, 1);
				modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao;
			}
		} else {
			determinaContingencia(empresa, modeloDocumento);
		}
		if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
			String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03988", new Exception(String.format(msg, Integer.valueOf(empresa.codigo.intValue()), empresa.uf)));
		}
	}

	/**
	 * Applies the company's contingency letter unless the user still has to choose one. "A" picks
	 * the UF's SVC. "B" picks the SVC but falls back to EPEC (4) when its status is not 107. "C"
	 * forces EPEC, "E" forces type 1, and any other letter leaves the type unchanged. EPEC
	 * eligibility is then checked.
	 */
	private void determinaContingencia(final Empresa empresa, final ModeloDocumento modeloDocumento)
			throws Exception, IlegalUfException {

		verificaContingenciaUsuario(empresa);

		if (!empresa.solicitarContingenciaUsuario) {
			if ("A".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);
			} else if ("B".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);
				final int statusSVC = getStatusServico(empresa, modeloDocumento.codigo, modeloDocumento.tipoEmissao);
				if (statusSVC != 107) {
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

	// Na emissão EPEC só são aceitos CT-e do tipo Normal.
	private void validaDocumentosEmissaoEPEC(final ModeloDocumento modeloDocumento) throws BusinessException {
		// Checks only ConhecimentoDeTransporteEletronico instances; one note whose tipoCte is not
		// "N" aborts the whole model with CORE_E03989.
		if (modeloDocumento.tipoEmissao == 4) {
			for (final DocumentoEletronico documento : modeloDocumento.notas) {
				if (documento instanceof ConhecimentoDeTransporteEletronico) {
					final ConhecimentoDeTransporteEletronico cte = (ConhecimentoDeTransporteEletronico) documento;
					if (!"N".equals(cte.tipoCte)) {
						throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03989",
								new BusinessException("O CT-e com número único " + cte.numeroUnico + " não é do tipo \"Normal\" e não pode ser emitido com o tipo de emissão \"EPEC\"."));
					}
				}
			}
		}
	}

	/**
	 * For configuration "D", the company's contingency letter is replaced with the user's choice
	 * from contingenciasSelecionadasPeloUsuario. Later calls then see that letter instead of "D".
	 * A missing choice leaves the letter null and sets solicitarContingenciaUsuario.
	 */
	private void verificaContingenciaUsuario(Empresa empresa) {
		if ("D".equals(empresa.contingenciaCTe)) {
			// Contingencia configurada para ser digitada pelo usuário durante a emissão da nota.
			empresa.contingenciaCTe = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			// The prompt flag is true exactly when no choice was supplied for this company code.
			empresa.solicitarContingenciaUsuario = (empresa.contingenciaCTe == null);
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	/**
	 * Returns the status code for the given service, or -1 when SanNFe fails. IlegalUfException is
	 * caught first so an unsupported UF still surfaces; other exceptions also propagate.
	 */
	private int getStatusServico(final Empresa empresa, final int codModDoc, final int tipoEmissaoCTe) throws Exception, IlegalUfException {
		int statusServico = -1;
		try { // se a consulta falhar, o status fica -1.
			statusServico = consultaStatusServico(empresa, tipoEmissaoCTe, codModDoc);
		}  catch (IlegalUfException e) {
			throw e;
		}
		catch (SanNFeException ignored) {
		}
		return statusServico;
	}

	/**
	 * Applies the protocols stored in protocolosPorChave to the batched notes of every model
	 * except EPEC (4) and FSDA (5). Notes without a protocol are left as they are. Each note is
	 * handled in its own transaction while its row is locked: approval stores the protocol,
	 * updates the origin CT-e, saves the distribution XML and may generate remittance notes;
	 * denial stores the protocol and may swap the TOP; any other status marks the note "R".
	 */
	@Override
	protected void processaRetornoLotes()
			throws ParseException, Exception, PersistenceException {
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 5) {
					continue;
				}

                for (final LoteNFe loteCTe : modeloDocumento.lotes) {
                    for (final DocumentoEletronico cte : loteCTe.notas) {
                        final Element xmlProtocolo = protocolosPorChave.get(cte.chave.getChave());
                        if (xmlProtocolo == null) {
                            continue;
                        }

                        DocumentoEletronicoHelper.BlocoExecucao procNotaTask;
                        procNotaTask = new DocumentoEletronicoHelper.BlocoExecucao() {

                            @Override
                            public void executa() throws Exception {
                                // Bloqueia a nota enquanto o retorno é gravado.
                                LockTableUtils.lockNotaBD(cte.numeroUnico);

                                // The database row is locked first, so no other process writes the
                                // header while the return is being stored.
                                final Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
                                int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
                                String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

                                final PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey(
                                        "CabecalhoNota", cte.numeroUnico);

                                final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

                                // The raw cStat is mapped before the switch, so unmapped
                                // authorizer codes fall into the default branch.
                                codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

                                switch (codigoStatus) {
                                    case 100: // Autorizado

                                        notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
                                        notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
                                        notaVO.setProperty("STATUSCTE", "A");

                                        // Substitute and annulment CT-es update the SITUACAOCTE of
                                        // the note they refer to, as soon as they are authorized.
                                        ajustaSituacaoCTeOrigem(notaVO);
                                        cte.status = "A";
                                        salvarXmlAutorizado(cte, xmlProtocolo, empresa);
                                        notaEntity.setValueObject((EntityVO) notaVO);

                                        // Remittance generation is best effort: any failure is
                                        // swallowed so the approval stays stored. Each
                                        // remittance-eligible approval replaces notasRemessa with
                                        // a new list.
                                        try {
                                            if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
                                                final NotaRemessaHelper helper = new NotaRemessaHelper();

                                                notasRemessa = new ArrayList<>();

                                                notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA")));
                                            }
                                        } catch (final Exception ignore) {
                                        }
                                        break;

                                    case 110: // Denegado
                                    case 301:
                                    case 302:
                                    case 303:
                                        //qualquer um deles é tratado como Denegação.
                                        numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

                                        // Denials keep the returned protocol, so the note still
                                        // records which authorization attempt was refused.
                                        notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
                                        notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
                                        notaVO.setProperty("STATUSCTE", "D");

                                        cte.status = "D";
                                        // The TOP is swapped for the denied-note TOP unless global
                                        // serial numbering is on, the TOP's stock type is E or B,
                                        // and the note has globally serialized products.
                                        if (!NumeroSerieGlobalHelper.usaSerieGlobal()
                                                || "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) == -1
                                                || !NumeroSerieGlobalHelper
                                                .notaPossuiProdutosComSerieGlobal(notaVO)) {
                                            /**
                                             *  So trocar a TOP caso a nota nao use serie global
                                             */
                                            trocaTopDenegada(notaVO, dwfFacade, notaEntity);

                                        }
                                        salvarXmlAutorizado(cte, xmlProtocolo, empresa);

                                        break;

                                    // Any other mapped status marks the note as awaiting
                                    // correction with the protocol's xMotivo, then writes the
                                    // header.
                                    default: // demais status: nota marcada como aguardando correção.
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

	/**
	 * When a substitute CT-e ("S") is authorized, its origin gets SITUACAOCTE "S". If that origin
	 * is itself an annulment ("A"), the mark goes one level further, to the annulled note's
	 * origin. For example, substitute 300 → annulment 200 → original 100 marks 100. When an
	 * annulment is authorized, its origin gets "A".
	 */
	private void ajustaSituacaoCTeOrigem(final DynamicVO notaVO) throws Exception {

		if ("S".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			// abs() covers negative note numbers, so the origin lookup uses the positive value.
			PersistentLocalEntity cteSubstituido = getNotaOrigem(notaVO.asBigDecimal("NUNOTA").abs(), dwfFacade);

			if (cteSubstituido != null) {
				DynamicVO cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();

				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					// Anulação CTe autorizado, devemos alterar a nota de origem do CTe Anulado...
					cteSubstituido = getNotaOrigem(cteSubstituidoVO.asBigDecimal("NUNOTA"), dwfFacade);
					// This second lookup replaces the annulment with the note it annulled before
					// the mark is written.
					cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				}

				cteSubstituidoVO.setProperty("SITUACAOCTE", "S");

				cteSubstituido.setValueObject((EntityVO) cteSubstituidoVO);
			}
		} else if ("A".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {

			final PersistentLocalEntity cteAnulado = getNotaOrigem(notaVO.asBigDecimal("NUNOTA"), dwfFacade);

			if (cteAnulado != null) {
				final DynamicVO cteAnuladoVO = (DynamicVO) cteAnulado.getValueObject();

				cteAnuladoVO.setProperty("SITUACAOCTE", "A");

				cteAnulado.setValueObject((EntityVO) cteAnuladoVO);
			}
		}

	}

	/**
	 * Returns the first header that TGFVAR lists as an origin of the given note, or null when
	 * there is none. If a note has several origins, the first row the finder returns is used.
	 */
	public static PersistentLocalEntity getNotaOrigem(final BigDecimal nuNota, final EntityFacade dwfFacade)
			throws Exception {

		final Collection<?> notasOrigem = dwfFacade.findByDynamicFinder(new FinderWrapper(
				"CabecalhoNota",
				"EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ? " + "AND VAR.NUNOTAORIG = this.NUNOTA)",
				new Object[]{nuNota}));

		if (!notasOrigem.isEmpty()) {
			// Considera apenas a primeira nota de origem encontrada.
			return (PersistentLocalEntity) notasOrigem.iterator().next();
		}
		return null;

	}

	/**
	 * Builds and stores the distribution XML for an authorized or denied note. The protocol
	 * element is moved into a versioned protCTe, its serialization goes to XMLPROTAUTCTE, and
	 * cteProc (or cteOSProc for OS) gets a clone of the note XML plus protCTe. The result is
	 * checked by SanNFe, which only warns on failure, and stored in XMLENVCLI. The note's
	 * ArquivoCTe row must already exist.
	 */
	private void salvarXmlAutorizado(final DocumentoEletronico docEletronico, final Element xmlNota,
									 final Empresa empresa) throws Exception, PersistenceException {
		final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(),
				docEletronico.numeroUnico);
		final DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();

		final Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

		// The protocol is detached from the reply so it can be reparented; protocolosPorChave
		// still points to the same element.
		xmlNota.detach();
		protNFe.addContent(xmlNota);

		String protocoloXml = xmlOut.outputString(xmlNota);
		// Replaces the _&CR&_ and _&LF&_ placeholders in the serialized XML with the platform line
		// separator.
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));
		arquivoNFeVO.setProperty("XMLPROTAUTCTE", protocoloXml.toCharArray());

		final Element cteProc = docEletronico.ehCTeOS ? new Element("cteOSProc") : new Element(getRootTagName());
		XMLUtils.setAttibuteValue(cteProc, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
		// A clone is attached so cte.xml keeps no parent and can still be used by the caller.
		cteProc.addContent((Element) docEletronico.xml.clone());
		cteProc.addContent(protNFe);
		XMLUtils.setNamespaceRecursively(cteProc, getNamespace());

		String xmlEnvio = xmlOut.outputString(cteProc);
		xmlEnvio = xmlEnvio.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, empresa.versaoCTe);
		params.put("ehCteOS", docEletronico.ehCTeOS ? "S" : "N");

		// A validation failure only adds a warning, so the XML is stored even when SanNFe rejects
		// it.
		try {
			SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvio), params);
		} catch (final Exception e) {
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) {
				msg = "[Erro interno]";
			}
			relatorioServicos.addAviso(docEletronico.numeroUnico,
					"Erro na validação do arquivo xml de distribuíção da nota. " + msg);
		}

		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	@Override
	protected void processarCompensacao() throws Exception {
		processarCompensacoes();
	}

	/**
	 * Requests DACTE prints and boletos with one print helper and one boleto helper for the whole
	 * run. FSDA models print every note without a status check. Other models go through their
	 * batches and act only on notes whose in-memory status is "A" or "S", printing the DACTE if
	 * emiteNota and a boleto if emiteBoleto. Each note runs in its own transaction under a row
	 * lock.
	 */
	@Override
	protected void solicitaImpressoes() throws Exception {
		final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		final BoletoHelper boletoHelper = new BoletoHelper();
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 5) {
					for (final DocumentoEletronico cte : modeloDocumento.notas) {

						DocumentoEletronicoHelper.BlocoExecucao impNotaTask = new DocumentoEletronicoHelper.BlocoExecucao() {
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

					// FSDA models have no batches, so the batch loop below is skipped for them.
					continue;
				}

				for (final LoteNFe loteCTe : modeloDocumento.lotes) {
					for (final DocumentoEletronico cte : loteCTe.notas) {

						DocumentoEletronicoHelper.BlocoExecucao impNotaTask = new DocumentoEletronicoHelper.BlocoExecucao() {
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
			}
		}

		// Pending print and boleto requests are reported once, after all companies.
		if (impressaoNotaHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}

		if (boletoHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}
	}

	/**
	 * Rebuilds batches from the numbers stored on the notes. A batch's opcaoEnvio comes from the
	 * first note's emission type, and later notes of that batch must match it, or CORE_E03990 is
	 * raised. Notes without a batch get enviar false. Returns how many distinct batches were
	 * loaded.
	 */
	@Override
	protected int carregaLotes() throws Exception {
		int lotesCarregados = 0;

		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Batches are grouped per model, so the same batch number under two models
				// produces two LoteNFe objects.
				final Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<>();

				for (final DocumentoEletronico docEletronico : modeloDocumento.notas) {
					if (docEletronico.numeroLote == null) {
						// Nota sem lote não é enviada.
						docEletronico.enviar = false;
						// Such a note is skipped without a batch and without a warning.
						continue;
					}

					LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);
					final DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							docEletronico.numeroUnico);

					if (loteNFe == null) {
						final DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
								"LoteNotaFiscalEletronica",
								docEletronico.numeroLote);
						loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);

						lotesProcessados.put(loteNFe.numeroLote, loteNFe);
						modeloDocumento.lotes.add(loteNFe);

						loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
						lotesCarregados++;
					} else if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03990",
								new Exception("Notas do mesmo lote " + "(" + docEletronico.numeroLote
										+ ") com tipos de emissão "
										+ "diferentes, verifique."));
					}

					loteNFe.notas.add(docEletronico);
				}
			}
		}

		return lotesCarregados;
	}

	/**
	 * Builds a subject like "Envio da CT-e - N.Doc 000000123 - Série 1" for note number 123,
	 * series 1, and appends "+ Carta de Correção (CC-e)" when the stored correction letter XML is
	 * not empty.
	 */
	@Override
	protected String buildAssuntoEmailNota(final DynamicVO notaVO, int codModDoc) {
		String assunto = null;

		final StringBuffer assuntoBuf = new StringBuffer();

		assuntoBuf.append("Envio da CT-e - N.Doc ");
		assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		assuntoBuf.append(" - Série ");
		assuntoBuf.append(notaVO.asString("SERIENOTA"));

		// Assumes the ArquivoCTe relation exists; only its XMLENVCARTENVCLI clob is checked for
		// null or empty.
		final char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if ((conteudo != null) && (conteudo.length > 0)) {
			assuntoBuf.append(" + Carta de Correção (CC-e)");
		}

		assunto = assuntoBuf.toString();

		return assunto;
	}

	/**
	 * Builds the HTML body of the CT-e delivery e-mail: a table with the zero-padded number,
	 * series, issuer name, CNPJ, phone, issue date (DTNEG as dd/MM/yyyy) and total value, then the
	 * do-not-reply notice and the logo footer. Null text fields are shown as empty.
	 */
	@Override
	protected String mensagemEmailNota(final DynamicVO notaVO, int codModDoc) throws Exception {
		final StringBuffer messageBuf = new StringBuffer();
		final SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

		messageBuf.append("<html><body style=\"font-famaly: verdana; " + "font-size:12px;\">");

		messageBuf.append("<b>Seguem dados da CT-e em anexo.</b><br/><br/>");
		messageBuf.append("<table border=\"0\" style=\"font-famaly: verdana; " + "font-size:12px;\">");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Número do Documento:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9)).append(
				"</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Série:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Razão Social:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append(
				"</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.CGC"))).append("</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.TELEFONE"))).append(
				"</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Data da Emissão:").append("</b></td>");
		messageBuf.append("\t<td>").append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
		messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA")))
				.append("</td>");
		messageBuf.append("</tr>");

		messageBuf.append("</table><br/>");
		messageBuf.append("<b>Mensagem gerada automaticamente. Não responder.</b> <br><br>");
		insereLogoMeldariaSePermitido(messageBuf);
		messageBuf.append("</body></html>");

		return messageBuf.toString();
	}

	/**
	 * Creates the e-mail attachments, in order: the distribution XML rebuilt by
	 * CTeUtils.buildXmlEnvCli, the correction letter XML when one is stored, and the DACTE PDF
	 * when a stored print holds a JasperPrint. Zip mode (tipo "Z") compresses the XML attachments,
	 * and each inner entry is named after the file with ".xml" appended. Returns the NUANEXO ids
	 * in creation order.
	 */
	@Override
	protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		String tipoAnexo = getTipoAnexo(notaVO);

		String nomeXmlNFe = null;
		String nomeXmlCCe = null;

		// condicao para verificar se sera ".Zip" ou ".Xml"
		if("Z".equals(tipoAnexo)) {
			// With zip mode, a key K produces "K-cte.zip" and "K-cce.zip"; otherwise the names end
			// in ".xml".
			nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte.zip";
			nomeXmlCCe = notaVO.asString("CHAVECTE") + "-cce.zip";
		} else {
			nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte.xml";
			nomeXmlCCe = notaVO.asString("CHAVECTE") + "-cce.xml";
		}

		// The distribution XML is built from the note and the company's base parameters rather
		// than read from XMLENVCLI.
		byte[] conteudoXmlCTe = CTeUtils.buildXmlEnvCli(this.buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))),
				notaVO);

		// Envia arquivo ".Zip"
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlCTe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlCTe);
		}

		DynamicVO anexoVO = this.salvarAnexo(nomeXmlNFe, conteudoXmlCTe);
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");

		if (conteudo != null && conteudo.length > 0) {
			byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI"))
					.getBytes("UTF-8");

			// Envia arquivo ".Zip"
			if ("Z".equals(tipoAnexo)) {
				conteudoXmlCCe = ZipUtils.zip(nomeXmlCCe + ".xml", conteudoXmlCCe);
			}

			anexoVO = this.salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}

		// Gera o PDF (DACTE) para enviar como anexo
		Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));
		if (impressoesList != null && !impressoesList.isEmpty()) {
			DynamicVO impressaoVO = (DynamicVO) impressoesList.iterator().next();
			byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
			if (bytes != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				Object content = ois.readObject();
				if (content instanceof JasperPrint) {
					JasperPrint jasperPrint = (JasperPrint) content;
					// JasperExportManager renders the print to PDF bytes, which are stored as a
					// new message attachment named after the key.
					byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
					DynamicVO anexoDanfeVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVECTE") + "-dacte.pdf");
					PersistentLocalEntity anexoDanfeEntity = this.dwfFacade.createEntity("AnexoMensagem",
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

	/**
	 * Clears STATUSCTE on every grouped note. gerarLotes calls it after a connection failure, so
	 * notes marked "I" or "E" during the run no longer show those statuses.
	 */
	@Override
	protected void resetStatusNotas() throws PersistenceException, Exception {
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico documentoEletronico : modeloDocumento.notas) {
					PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							documentoEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					notaVO.setProperty("STATUSCTE", null);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}

	/**
	 * Returns the note's XML as pretty-printed bytes. The stored ArquivoCTe XML is used when
	 * found; otherwise a new XML is generated with a type-1 key and is not persisted. Any failure
	 * while looking up the stored row is treated as no stored XML.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal numeroNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		DynamicVO arquivoNotaVO = null;
		try {
			BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKey(this.getInstanceNameArquivosXML(),
					nunota);
		} catch (Exception ignored) {

		}
		Document docCTe = null;
		if (arquivoNotaVO == null || arquivoNotaVO.asClob("XML") == null) {
			GeradorXmlCTe geradorXml = GeradorXmlCTe.getInstance();
			// This key is built only for the download and is not saved on the header.
			ChaveNFe chaveCTe = ChaveNFe.montaChaveNFe(notaVO, 1);
			Element xmlCTe = geradorXml.gerarXmlNota(numeroNota, chaveCTe);
			docCTe = new Document(xmlCTe);
			geradorXml.releaseResources();
		} else {
			docCTe = this.xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		}
		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docCTe, out);
		return out.getInternalBuffer();
	}

	/**
	 * Generates the XML and lets resolveTiposEmissao pick the emission type.
	 */
	private void gerarXmlNotas() throws Exception, SQLException {
		this.gerarXmlNotas(false);
	}

	/**
	 * Prepares each note's XML according to its CT-e status. Null, "V" or "R" regenerate the key
	 * and XML. "I" keeps the stored XML and defers to the pre-send query, unless the stored
	 * emission type differs from the model's, in which case the note is dropped. "S" reloads the
	 * stored XML, falling back to a new one. Other statuses reload the stored XML. Notes already
	 * registered in EPEC are then removed unless the model is type 1, and EPEC models also get
	 * their EPEC event XML.
	 */
	@Override
	protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
		GeradorXmlCTe geradorXmlCTe = GeradorXmlCTe.getInstance();

		for (Empresa empresa : this.empresas) {
			RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico cte = ite.next();
					PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					boolean enviadaEpec = this.notaJaEnviadaEPEC(notaVO);
					// Sem status, ou com status "V"/"R": o XML precisa ser gerado novamente
					if (cte.status == null || "V-R".indexOf(cte.status) > -1) {
						// Statuses match by substring of "V-R": "V" at 0 and "R" at 2 regenerate
						// the XML.
						boolean salvaChaveCab = true;

						// An unnumbered note gets 1 on the in-memory header only so a key can be
						// built. Its key is not saved here; numerarNotas later sets the real
						// number and key.
						if (notaVO.asInt("NUMNOTA") == 0) {
							salvaChaveCab = false;
							notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
							cte.chave = null;
						}

						// When the caller already forced the type (imprimirDacte sets FSDA),
						// resolution is skipped.
						if (!tipoEmissaoResolvido) {
							this.resolveTiposEmissao(empresa, modeloDocumento);
						}

						if (cte.chave == null)
							cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
						// montaChaveNFe returning null stops the whole generation with
						// CORE_E03991.
						if (cte.chave == null) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03991", new IllegalStateException("A chave do CT-e não foi gerada."));
						}

						cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);

						// Already numbered notes store the new key, random number, type and
						// environment at once.
						if (salvaChaveCab) {
							salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);
							notaEntity.setValueObject((EntityVO) notaVO);
						}
					} else if ("I".equals(cte.status)) {
						int tipoEmissaoNota = notaVO.asInt("TPEMISCTE");
						// A note sent earlier under another emission type is dropped from this
						// model rather than sent again.
						if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {
							ite.remove();
							continue;
						} else {
							// The note is not sent again here; consultarNotasQueJaForamEnviadas
							// sets enviar back to true only if the authorizer does not know the
							// key.
							cte.enviar = false;
							this.carregarXmlNota(notaVO, cte);
						}
					} else if ("S".equals(cte.status)) {
						try {
							this.carregarXmlNota(notaVO, cte);
						} catch (Exception e) {
							if ((cte.numeroUnico != null) && (cte.chave != null)) {
								cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
							} else {
								throw e;
							}
						}
					} else {
						this.carregarXmlNota(notaVO, cte);
					}

					// Notes with both DHREGDPEC and NUMREGDPEC can only be authorized through the
					// normal type (1); for any other type they are removed and a tracking entry is
					// added.
					if (enviadaEpec && modeloDocumento.tipoEmissao != 1) {
						ite.remove();
						this.adicionaAcompanhamento(cte,
								"Nota enviada anteriormente para contingência EPEC. Só pode ser autorizada pela SEFAZ.");
					}
				}
				// EPEC models also need the event XML that gerarLotesEpec sizes and enviarEpec
				// sends, built from each note's key and the company.
				if (modeloDocumento.tipoEmissao == 4) {
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						nfe.xmlDpec = geradorXmlCTe.gerarXmlEPEC(nfe.numeroUnico,
								"Contingencia EPEC em decorrencia de problemas tecnicos.", nfe.chave, empresa);
					}
				}
			}
		}
		geradorXmlCTe.releaseResources();
	}

	/**
	 * Copies the key data to the header: random number, access key, emission type and CT-e
	 * environment. HRMOV is refreshed only when DTMOV is today; for example, a header dated
	 * yesterday keeps its old HRMOV.
	 */
	private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico cte, String ambiente) {
		notaVO.setProperty("NUMALEATORIOCTE", BigDecimalUtil.valueOf(cte.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVECTE", cte.chave.getChave());
		notaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(cte.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBCTE", ambiente);
		Timestamp now = TimeUtils.getNow();
		Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

	/**
	 * Validates each note's XML through SanNFe, shaped as it will be signed (bare CT-e for OS or
	 * synchronous, an enviCTe wrapper otherwise). Each valid note adds one to the company's
	 * notasValidas, and notes already signed count as valid without validation. Failures go to
	 * tratarXmlInvalido with the iterator.
	 */
	@Override
	protected void validarXmlsNotas() throws Exception {
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("idLote", "1");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio",
						CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
				try {
					params.put("debug.xml.log",
							String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {
				}
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico cte = ite.next();
					params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");
					this.addCustomParams(params, cte.codModDoc, empresa.versaoCTe);
					if (cte.xmlAssinado) {
						empresa.notasValidas++;
						continue;
					}
					Element enviCTe = null;
					String ehSincrono = ehCTeSincrono(empresa) ? "S" : "N";
					params.put("ehSincrono", ehSincrono);
					if (cte.ehCTeOS || "S".equals(ehSincrono)) {
						enviCTe = cte.xml;
						XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
					} else {
						enviCTe = new Element("enviCTe");
						XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
						XMLUtils.addContentElement(enviCTe, "idLote", "1");
						enviCTe.addContent(cte.xml);
					}
					// The namespace must be on every element, the wrapper included, for schema
					// validation.
					XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
					try {
						Document cteDoc = new Document(enviCTe);
						SanNFe.getInstance().validarCTe(cteDoc, params);
						empresa.notasValidas++;
					} catch (Exception e) {
						this.tratarXmlInvalido(ite, cte, e);
					} finally {
						// Detached so the note XML can be wrapped again during signing.
						cte.xml.detach();
					}
				}
			}
		}
	}

	/**
	 * Removes companies whose notasValidas count is below 1. The check sits inside the model loop,
	 * so a company without models stays.
	 */
	@Override
	protected void removeEmpresasSemNotasValidas() {
		Iterator<Empresa> ite = this.empresas.iterator();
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

	/**
	 * Writes the given status to the note's STATUSCTE column; the in-memory document is not
	 * updated here.
	 */
	@Override
	protected void updateStatusNota(DocumentoEletronico documentoEletronico, String status) throws Exception, PersistenceException {
		PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
				documentoEletronico.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

		notaVO.setProperty("STATUSCTE", status);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	/**
	 * Appends the fixed HTML logo footer unless the REMOVLOGOSNKNFE parameter read in the
	 * constructor disabled it.
	 */
	private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
		if (!this.paramRemoverLogoMeldariaEmail) {
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
			messageBuf.append(
					"<a href=\"http://www.vendor.example\"><img src= \"http://images.vendor.example/imagens/logo.jpg\"></a>");
			messageBuf.append(
					"<i>Powered by Vendor Gestão de Negócios. -</i> <a href=\"http://www.vendor.example\">www.vendor.example</a><br>");
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
		}
	}

	/**
	 * Loads the header, marks it "R" through the three-argument overload, and writes it back;
	 * callers supply the transaction.
	 */
	private void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo)
			throws Exception {
		PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
				documentoEletronico.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		this.marcarStatusNotaComoAguardandoCorrecao(documentoEletronico, xmlProtocolo, notaVO);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	/**
	 * Sets STATUSCTE "R" on the given header and in memory, and records the protocol's xMotivo as
	 * a tracking entry. The caller must write the header.
	 */
	@Override
	protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo,
			DynamicVO notaVO) throws Exception {
		notaVO.setProperty("STATUSCTE", "R");
		documentoEletronico.status = "R";
		this.adicionaAcompanhamento(documentoEletronico, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
	}

	/**
	 * Each public transmission entry point calls this first, so a licence without the CT-e modules
	 * stops before any change.
	 */
	@Override
	protected void validarLicencaDeUso() {
		SASUtil.checarLicencaDeUso(new String[] { "30656", "20486" },
				"O serviço de emissão de CT-e não está presente em sua licença de uso do sistema, verifique.");
	}

	/**
	 * Adds the CT-e type marker and the version tag for the company's CT-e version. The model code
	 * does not change the result.
	 */
	@Override
	protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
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

	/**
	 * The tag name and model code are ignored; every CT-e tag uses the company's CT-e version.
	 */
	@Override
	protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
		return CTeUtils.getVersaoTag(empresa.versaoCTe);
	}

	/**
	 * E-mails the XML of one approved CT-e. It requires a CT-e note with STATUSCTE "A" and a
	 * stored XML, and a company CT-e environment that is neither empty nor "0"; each failed check
	 * adds a warning and returns. The e-mail itself is sent in a transaction.
	 */
	@Override
	public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			if (!ComercialUtils.ehCTE(notaVO)) {
				this.relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser CTe.");
				return;
			}
			final DynamicVO arquivoCTe = notaVO.asDymamicVO("ArquivoCTe");
			// The ArquivoCTe relation must exist for approved notes, since only its XML property
			// is checked for null.
			if ((!"A".equals(notaVO.asString("STATUSCTE")) || arquivoCTe.getProperty("XML") == null)) {
				this.relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
				return;
			}
			DynamicVO empresaFinVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", notaVO
					.asBigDecimal("CODEMP"));
			if (StringUtils.isEmpty(empresaFinVO.asString("TPAMBCTE")) || "0".equals(empresaFinVO.asString("TPAMBCTE"))) {
				this.relatorioServicos.addAviso(nuNota, "O ambiente CTE-e da empresa \"" + notaVO.asBigDecimal("CODEMP")
						+ "\" não está em Homologação/Produção.");
				return;
			}
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServicosCTeHelper.this.enviarEmailNota(notaVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Asks SanNFe for the QR code of each note that is not yet signed, for companies where
	 * podeGerarQRCode allows it. Each code is stored in qrCodePorChave and in the note's
	 * ArquivoCTe.QRCODE. A reply without .//cte/qrCodCTe stops the run with CORE_E04893.
	 */
	private void gerarUrlQRCode() throws Exception {
		Map<String, String> params = new HashMap<String, String>();

		// The map is reset on every call, so codes from an earlier run never leak into this one.
		if (this.qrCodePorChave == null) {
			this.qrCodePorChave = new HashMap<String, String>();
		} else if (!this.qrCodePorChave.isEmpty()) {
			this.qrCodePorChave.clear();
		}
		for (Empresa empresa : this.empresas) {
			if (!this.podeGerarQRCode(empresa)) {
				continue;
			}

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				params.put("idLote", "1");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("versaoQrCode", "1.00");

				try {
					params.put("debug.xml.log",
							String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {
				}

				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico cte = ite.next();
					// The emission type sent comes from the note's own key, while opcaoEnvio is
					// fixed at 1 for QR generation.
					params.put("tipoEmissao", String.valueOf(cte.chave.getTipoEmissao()));
					params.put("opcaoEnvio", String.valueOf(1));

					params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");
					this.addCustomParams(params, cte.codModDoc, empresa.versaoCTe);

					// XML loaded from storage (flagged by carregarXmlNota) keeps its stored QR
					// code; this branch also increments notasValidas.
					if (cte.xmlAssinado) {
						empresa.notasValidas++;
						continue;
					}

					params.put("chCTe", cte.chave.getChave());
					params.put("tpAmb", empresa.ambienteCTe);

					Element ctesElem = new Element("ctes");
					// The note XML is sent as text inside a ctes/cte element, and the reply is
					// expected to mirror it with qrCodCTe.
					XMLUtils.addContentElement(ctesElem, "cte", XMLUtils.elementToString(cte.xml));

					SanNFe validatorVersion = SanNFe.validatorVersion();
					NFeServiceReturn retornoServico = validatorVersion.montarQRCodeCTe(new Document(ctesElem), params);
					Element returnElement = retornoServico.getElement();
					Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//cte/qrCodCTe");

					if(qrCodeElem == null){
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04893", new Exception("Erro interno: O servi\u00c3\u00a7o do Sannfe n\u00c3\u00a3o retornou XML v\u00c3\u00a1lido de QRCode."));
					}

					qrCodePorChave.put(cte.chave.getChave(), qrCodeElem.getText());

					// The note's ArquivoCTe row must already exist here; salvarXmlNota creates it
					// during signing.
					PersistentLocalEntity arquivoMDFeEntity = this.dwfFacade.findEntityByPrimaryKey("ArquivoCTe", cte.numeroUnico);
					DynamicVO arquivoNFeVo = (DynamicVO) arquivoMDFeEntity.getValueObject();
					arquivoNFeVo.setProperty("QRCODE", qrCodeElem.getText());

					arquivoMDFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}

			}
		}
	}

    /**
     * Adiciona a informação suplementar com o QrCode ao XML do CT-e.
     */
    private void adicionaInfSuplementarNoXml() throws Exception {
        // Only companies eligible for QR codes are changed. An existing qrCodCTe gets its content
        // replaced with CDATA holding the stored code, which is empty when none was stored. When
        // qrCodCTe is missing, infCTeSupl is inserted only if a code exists. Each changed XML is
        // given the CT-e namespace and saved.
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
                            // CDATA keeps the URL characters of the code from being escaped.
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

    /**
     * Returns the stored code for the key, or an empty string when the map is null or has no
     * entry.
     */
    private String getQrCode(String key) throws Exception {
        String qrCode = "";
        if (qrCodePorChave != null) {
            if (qrCodePorChave.containsKey(key)) {
                qrCode = qrCodePorChave.get(key);
            }
        }
        return qrCode;
    }

    /**
     * Inserts infCTeSupl at content position 1, right after the first content node of the CT-e,
     * and only when a non-empty code exists.
     */
    public void addInfCTeSupl(Element cte, String key) throws Exception {
        Element infCTeSupl = new Element("infCTeSupl");
        if (addQrCode(infCTeSupl, key)) {
            cte.addContent(1, infCTeSupl);
        }
    }

    /**
     * Returns true only after adding a CDATA qrCodCTe, so callers can skip empty supplements.
     */
    private boolean addQrCode(Element infCTeSupl, String key) throws Exception {
        boolean gerado = false;
        String qrCode = getQrCode(key);

        if (!qrCode.isEmpty()) {
            XMLUtils.addCDATAContentElement(infCTeSupl, "qrCodCTe", qrCode);
            gerado = true;
        }

        return gerado;
    }

    /**
     * Salva o xml do documento eletronico em ArquivoCTe.
     *
     * @param cte
     */
    private void salvarXmlDocumentoEletronico(DocumentoEletronico cte) throws Exception {
        // Updates the note's ArquivoCTe row, or creates one if the finder reports none. It sets
        // the key and writes the XML to XMLENVEPEC when the key's emission type is 4 (EPEC), or to
        // XML otherwise. Unlike salvarXmlNota, the other columns of an existing row are kept.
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
        // tipo de emissão 4: EPEC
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
     * Base class for CT-e events. enviar loads the note and company, creates the event row that
     * supplies the sequence, builds the eventoCTe from the subclass's detail, signs it, sends it,
     * and hands the reply to processaRetorno, which checks the status, updates the event row and
     * saves the XMLs. Subclasses give the event code, the detail element, the columns used and the
     * handling of statuses other than 135. The fields are state shared by these steps and are set
     * by enviar or by the subclass entry points.
     */
    private abstract class EventoCTe {

        protected String protocoloCTe;
        protected Element cteElement;
        protected Element xmlRet;
        protected BigDecimal nuNota;
        protected Empresa empresa;
        protected String chaveCte;
        protected String opcaoEnvio;
        protected JapeSession.SessionHandle hnd;
        protected String xMotivo;
        protected String justificativa;
        protected String nroRecibo;
        protected Timestamp dhRecibo;
        protected BigDecimal codStatusProcEvento;
        /**
         * Message template with placeholders for the event description, the numeric status and the
         * reason; the subclasses repeat the same text in their verificaStatusRetorno.
         */
        protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.";


        protected abstract String getMsgErroEnvioSEFAZ();

        protected abstract Element getDetElemento() throws Exception;

        protected abstract BigDecimal getCodigoEvento();

        protected abstract void salvaXmlEnvio() throws Exception;

        protected abstract void salvaXmlAutorizacao() throws Exception;

        protected abstract DynamicVO getEventoCTeVO() throws Exception;

        protected abstract String getDescricaoEvento();

        protected abstract NFeServiceReturn assinarXmlEvento(Document xmlEnvio, Map<String, String> paramsEnvio) throws Exception;

        protected abstract NFeServiceReturn cteRecepcaoEvento(Document xmlEvento,
                                                              Map<String, String> paramsEnvio) throws Exception;

        protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

        protected abstract void determinaOpcaoServicoEnvio(int codStatusProcEvento, String xMotivo) throws Exception;

        protected abstract void verificaStatusRetorno(int codStatusProcEvento, String xMotivo) throws Exception;

        EventoCTe() {
        }

        /**
         * Builds eventoCTe with Id = "ID" + event code + access key + two-digit sequence. For
         * example, a cancellation (110111) with sequence 1 becomes "ID110111" + key + "01".
         * dhEvento uses the UF clock kept under "cte_"+uf; from CT-e version 3 the UF's offset is
         * appended. The detail comes from getDetElemento, and the namespace is applied to the
         * whole tree.
         */
        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            Element eventoCTeElem = new Element("eventoCTe");
            eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
            Element infEventoElem = new Element("infEvento");
            eventoCTeElem.addContent(infEventoElem);
            StringBuilder idBuf = new StringBuilder();
            idBuf.append("ID").append(this.getCodigoEvento()).append(this.chaveCte).append(StringUtils.stringZero(sequenciaEnvio, 2));
            infEventoElem.setAttribute("Id", idBuf.toString());
            XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
            XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);
            XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
            XMLUtils.addContentElement(infEventoElem, "chCTe", this.chaveCte);
            // The UF clock is the one refreshed by consultaStatusServico, so the event time
            // follows the authorizer rather than the server.
            Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + this.empresa.uf));
            String data = null;
            SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            data = formatDhEventoFormat.format(dhEvento);
            if (CTeUtils.ehCTeVersao3OuSuperior(this.empresa.versaoCTe)) {
                data = data + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + this.empresa.uf);
            }

            XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
            XMLUtils.addContentElement(infEventoElem, "tpEvento", this.getCodigoEvento());
            XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);
            Element detEventoElem = this.getDetElemento();
            infEventoElem.addContent(detEventoElem);
            XMLUtils.setNamespaceRecursively(eventoCTeElem, ConstantsCTe.NAMESPACE_CTE);
            return eventoCTeElem;
        }

        /**
         * Creates an EventoCTe row for the given note and this event code in its own transaction.
         * Callers read SEQEVE from the returned VO, so the sequence must be filled when the entity
         * is created.
         */
        protected DynamicVO buildNewSequenciaEventoEpecVO(BigDecimal numeroUnico) throws Exception {
            DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("EventoCTe");
            newEventoCTeVO.setProperty("NUNOTA", numeroUnico);
            newEventoCTeVO.setProperty("CODEVE", this.getCodigoEvento());
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    ServicosCTeHelper.this.dwfFacade.createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });
            return newEventoCTeVO;
        }

        /**
         * Records an occurrence for this event, with the current time, and adds the same text to
         * the note's tracking, both in one transaction of the event session.
         */
        protected void criarNovoAcompanhamento(String ocorrencia) throws Exception {
            DynamicVO acompEventoVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
            acompEventoVO.setProperty("NUNOTA", this.nuNota);
            acompEventoVO.setProperty("CODEVENTO", this.getCodigoEvento());
            acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
            acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    ServicosCTeHelper.this.dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
                    ComercialUtils.addAcompanhamentoNota(EventoCTe.this.nuNota, ocorrencia);
                }
            });
        }

        /**
         * Stores the reply in xmlRet and requires infEvento/cStat, otherwise raising CORE_E03992.
         * It reads xMotivo (default "Sem motivo"), the registration time and the protocol. For any
         * status other than 135, statuses 634, 635 and 637 first refresh the UF offset, then the
         * subclass's verificaStatusRetorno decides whether to throw. Finally it updates the event
         * row and saves the authorization XML, and returns the status.
         */
        protected BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
            Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
            this.xmlRet = retEnvEventoElem;
            Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
            if (cStatProcEventElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR,
                        "CORE_E03992", new Exception("Não foi retornado código de status do processamento do evento de " +
                        this.getDescricaoEvento() + "."));
            } else {
                this.codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());
                Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
                this.xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();
                Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
                SimpleDateFormat sdf;
                if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // The pattern stops at seconds; SimpleDateFormat.parse ignores the trailing
                    // offset text, so the time is read in the server's zone.
                    this.dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
                }

                Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
                if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
                    this.nroRecibo = nProtElement.getText();
                }

                if (this.codStatusProcEvento.intValue() != 135) {
                    switch (this.codStatusProcEvento.intValue()) {

                        case 634:
                        case 635:
                        case 637:
                            this.atualizarTimeZoneByUf(infRetornoElem);
                            break;
                        default:
                            break;
                    }
                    this.verificaStatusRetorno(this.codStatusProcEvento.intValue(), this.xMotivo);
                }


                // Both saves run after the status check, so a status that makes
                // verificaStatusRetorno throw leaves the event row and XML columns unchanged.
                this.atualizaInformacoesEvento();
                this.salvaXmlAutorizacao();
                return this.codStatusProcEvento;
            }
        }

        /**
         * Reads the numeric cOrgao and the registration time from the reply and updates the offset
         * stored under the UF abbreviation from Estado.getSiglaEstado. Nothing changes if either
         * element is missing.
         */
        protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
            Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
            Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");
            if (dhRegEventoElement != null && cOrgaoElement != null) {
                int codigoUf = (new BigDecimal(cOrgaoElement.getText().trim())).intValue();
                NfeTimeZone.getInstance().updateUfTimeZone(Estado.getSiglaEstado(codigoUf), dhRegEventoElement.getText());
            }

        }

        /**
         * Writes the serialized cteElement into the given ArquivoCTe column in a transaction.
         * Nothing happens when cteElement is null, and a missing row raises CORE_E03993.
         */
        protected void salvaXmlEnvio(final String propertyName) throws Exception {
            if (this.cteElement != null) {
                this.hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        try {
                            PersistentLocalEntity entity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey(ServicosCTeHelper.this.getInstanceNameArquivosXML(),
                                    new Object[]{EventoCTe.this.nuNota});
                            DynamicVO cteVO = (DynamicVO) entity.getValueObject();
                            char[] xml = XMLUtils.elementToString(EventoCTe.this.cteElement).toCharArray();
                            cteVO.setProperty(propertyName, xml);
                            entity.setValueObject((EntityVO) cteVO);
                        } catch (FinderException e) {
                            throw (Exception) SKError.registry(TSLevel.ERROR,
                                    "CORE_E03993", new Exception("Não foi possível encontrar o registro de arquivos de XML para o CTe com número único "
                                    + EventoCTe.this.nuNota + "."));
                        }
                    }
                });
            }
        }

        /**
         * Writes the combined request and reply XML, the current user, description, justification,
         * receipt time, protocol and status to the event row returned by getEventoCTeVO. Null or
         * empty values keep the row's old values, and a null VO skips the update.
         */
        protected void atualizaInformacoesEvento() throws Exception {
            final DynamicVO eventoVO = this.getEventoCTeVO();
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    if (eventoVO != null) {
                        PersistentLocalEntity eventoEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoCTe",
                                new Object[]{eventoVO.asBigDecimal("NUNOTA"),
                                        eventoVO.asBigDecimal("CODEVE"),
                                        eventoVO.asBigDecimal("SEQEVE")});
                        EventoCTe.this.setXmlEnvioRetorno(eventoVO, "XML");
                        eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                        if (StringUtils.getEmptyAsNull(EventoCTe.this.getDescricaoEvento()) != null) {
                            eventoVO.setProperty("DESCEVE", EventoCTe.this.getDescricaoEvento());
                        }

                        if (StringUtils.getEmptyAsNull(EventoCTe.this.justificativa) != null) {
                            eventoVO.setProperty("JUSTEVE", EventoCTe.this.justificativa);
                        }

                        if (EventoCTe.this.dhRecibo != null) {
                            eventoVO.setProperty("DHRECIBO", EventoCTe.this.dhRecibo);
                        }

                        if (EventoCTe.this.nroRecibo != null) {
                            eventoVO.setProperty("NRORECIBO", EventoCTe.this.nroRecibo);
                        }

                        if (EventoCTe.this.codStatusProcEvento != null) {
                            eventoVO.setProperty("CODSTATUS", EventoCTe.this.codStatusProcEvento);
                        }

                        eventoEntity.setValueObject((EntityVO) eventoVO);
                    }

                }
            });
        }

        /**
         * Same as the EPEC variant but for the event's own nuNota, and it creates the row through
         * a facade obtained fresh from EntityFacadeFactory.
         */
        protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
            DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("EventoCTe");
            newEventoCTeVO.setProperty("NUNOTA", this.nuNota);
            newEventoCTeVO.setProperty("CODEVE", this.getCodigoEvento());
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
                }
            });
            return newEventoCTeVO;
        }

        /**
         * Writes the raw reply to the first column and the combined procEventoCTe to the second on
         * the note's ArquivoCTe row, in one transaction.
         */
        protected void salvaXmlAutorizacao(final String propertyNamePROTCANC,
                                           final String propertyNameENVCLI) throws Exception {
            this.hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    PersistentLocalEntity cteEntity = dwfEntityFacade.findEntityByPrimaryKey(ServicosCTeHelper.this.getInstanceNameArquivosXML(), EventoCTe.this.nuNota);
                    DynamicVO cteVO = (DynamicVO) cteEntity.getValueObject();
                    if (EventoCTe.this.xmlRet != null) {
                        char[] xml = XMLUtils.elementToString(EventoCTe.this.xmlRet).toCharArray();
                        cteVO.setProperty(propertyNamePROTCANC, xml);
                    }

                    EventoCTe.this.setXmlEnvioRetorno(cteVO, propertyNameENVCLI);
                    cteEntity.setValueObject((EntityVO) cteVO);
                }
            });
        }

        /**
         * Moves cteElement and xmlRet into a new versioned procEventoCTe and stores its UTF-8
         * serialization. Both must be set, otherwise nothing is written. Because detach is called
         * first, repeated calls simply move the two elements into the newest wrapper.
         */
        private void setXmlEnvioRetorno(DynamicVO vo, String propertyName) throws Exception {
            if (this.cteElement != null && this.xmlRet != null) {
                Element procEventoNFeElem = new Element("procEventoCTe");
                procEventoNFeElem.setAttribute("versao", CTeUtils.getVersaoTag(this.empresa.versaoCTe).toString());
                procEventoNFeElem.addContent(this.cteElement.detach());
                procEventoNFeElem.addContent(this.xmlRet.detach());
                Document docEnvCli = new Document(procEventoNFeElem);
                vo.setProperty(propertyName, XMLUtils.documentToString(docEnvCli, "UTF-8").toCharArray());
            }

        }

        /**
         * Sends the event for the note. The event row is created before sending, so its SEQEVE is
         * the nSeqEvento used in the Id. Send failures and reply-processing failures each add an
         * occurrence and are raised as EventNfeException CORE_E03994 with the original cause. On
         * success the event row's CODSTATUS is updated. Every exception leaves through
         * MGEModelException.throwMe and the session is always closed.
         */
        public void enviar(BigDecimal nuNota) throws Exception {
            try {
                this.hnd = JapeSession.open();
                DynamicVO cabVo = (DynamicVO) ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
                this.empresa = new Empresa(empresaVo);
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(this.empresa.codigo, this.empresa.ambienteCTe);
                this.nuNota = nuNota;
                this.chaveCte = cabVo.asString("CHAVECTE");
                this.protocoloCTe = cabVo.asString("NUMPROTOCCTE");
                DynamicVO eventoCTeVO = this.buildNewSequenciaEventoVO();
                BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");
                Element eventoElem = this.gerarXmlEnvioEvento(seqEvento);
                this.opcaoEnvio = "1";
                Map<String, String> param = this.buildParams(this.empresa);
                param.put("opcaoEnvio", this.opcaoEnvio);
                param.put("versao", CTeUtils.getVersaoTag(this.empresa.versaoCTe).toString());
                Document xml = new Document((Element) eventoElem.detach());
                // Serializing and parsing again gives a fresh document; the desacordo event
                // documents this round trip as keeping only the default xmlns declaration.
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);
                // The issuer's CNPJ is set on AssinadorNFe before signing.
                AssinadorNFe.setCurrent(this.empresa.cgc);
                NFeServiceReturn cteRet = this.assinarXmlEvento(xml, param);
                // A null signing result leaves the unsigned document and xmlAssinado=false in the
                // parameters.
                if (cteRet != null) {
                    param.put("xmlAssinado", "true");
                    xml = cteRet.getXmlSigned();
                }

                BigDecimal codStatus;
                try {
                    cteRet = this.cteRecepcaoEvento(xml, param);
                    codStatus = null;
                } catch (Exception e) {
                    String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + this.getDescricaoEvento() + ": " + e.getMessage();
                    this.adicionaAcompanhamento(ocorrencia);
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR,
                            "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                try {
                    // Subclasses that cleared cteElement in getDetElemento (the correction letter)
                    // get the signed event root here, which salvaXmlEnvio and setXmlEnvioRetorno
                    // then store.
                    if (this.cteElement == null) {
                        this.cteElement = xml.detachRootElement();
                    }

                    // The reply is processed before salvaXmlEnvio, so a status rejected by
                    // verificaStatusRetorno leaves the request column unchanged.
                    codStatus = this.processaRetorno(cteRet.getElement());
                    this.salvaXmlEnvio();
                } catch (Exception e) {
                    this.adicionaAcompanhamento(e.getMessage());
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR,
                            "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                final PersistentLocalEntity persistentEventVo = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoCTe",
                        new Object[]{nuNota, this.getCodigoEvento(), seqEvento});
                final DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
                vo.setProperty("CODSTATUS", codStatus);
                this.hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        persistentEventVo.setValueObject((EntityVO) vo);
                    }
                });
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                JapeSession.close(this.hnd);
            }

        }

        /**
         * Event parameters default to unsigned XML on the normal service. This method hides the
         * outer helper's buildParams inside event classes; EventoEpecCTe calls
         * ServicosCTeHelper.this.buildParams explicitly to get the signed variant.
         */
        private Map<String, String> buildParams(Empresa empresa) {
            Map<String, String> params = new HashMap<>();
            params.put("xmlAssinado", "false");
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambienteCTe);
            params.put("opcaoEnvio", "1");
            try {
                params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
            } catch (Exception ignore) {
            }

            return params;
        }

        public void setCteElement(Element cteElement) {
            this.cteElement = cteElement;
        }
    }

	/**
	 * Returns the first procEventoCTe in a situation reply whose inner infEvento has tpEvento
	 * 110111, or, failing that, an xEvento containing "cancelamento" in any case. Child lookups
	 * use the reply root's namespace. Returns null when no such event is present.
	 */
	private Element getProcEventoCTeCancelamentoElem(Element retConsSitCTe) {
		Namespace nameSpace = retConsSitCTe.getNamespace();
		Element retEvento = null;
		List<Element> procsEventoNFeElem = retConsSitCTe.getChildren("procEventoCTe", nameSpace);
		
		if (procsEventoNFeElem != null) {
			for (Element procEventoCTeElem : procsEventoNFeElem) {
				Element retEventoElem = procEventoCTeElem.getChild("retEventoCTe", nameSpace);
				
				if (retEventoElem != null) {
					Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
					
					if (infEventoElem != null) {
						// Verifica se o elemento <tpEvento> contém o código de cancelamento.
						Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
						if (tpEventoElem != null && tpEventoElem.getValue().equals(EventosCTe.CANCELAMENTO.toString())) {
							retEvento = procEventoCTeElem;
							break; 
						}
						
						// Caso não tenha em <tpEvento>, verifica na descrição.
						Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
						if (xEventoElem != null && xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0) {
							retEvento = procEventoCTeElem;
							break;
						}
					}
				}
			}
		}
		return retEvento;
	}

	/**
	 * Correction letter event. getDetElemento turns the requested paths into infCorrecao entries
	 * with values read from the current CT-e XML, then clears cteElement so enviar stores the
	 * signed event in its place. The letter is saved in XMLENVCARTA, in a CartaCorrecaoCTE row and
	 * in the authorization columns. Any status other than 135 fails.
	 */
	private class EventoCartaCorrecaoCTe extends EventoCTe {
		private final String CONDICAO_USO_CARTA_CORRECAO = "A Carta de Correcao e disciplinada pelo Art. 58-B do CONVENIO/SINIEF 06/89: Fica permitida a utilizacao de carta de correcao, para regularizacao de erro ocorrido na emissao de documentos fiscais relativos a prestacao de servico de transporte, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da prestacao;II - a correcao de dados cadastrais que implique mudanca do emitente, tomador, remetente ou do destinatario;III - a data de emissao ou de saida.";
		private final String DESCRICAO_EVENTO = "Carta de Correcao";
		private String camposAlterados;
		
		EventoCartaCorrecaoCTe() {
			super();
		}
		
		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}	
		
		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
			
			// Each comma-separated path has dash-separated segments: the last is the field,
			// optionally followed by "=sequence", and the one before it is the group. For example,
			// "rem-xNome" gives group rem and field xNome; "ide-item-vProd=2" also gives sequence
			// 2. A path with a single segment has no group and fails on the array index.
			String[] alteracoes = camposAlterados.split(",");
			
			Element evCCeCTe = new Element("evCCeCTe");
			XMLUtils.addContentElement(evCCeCTe, "descEvento", DESCRICAO_EVENTO);
			
			for (String alteracao : alteracoes) {
				Element infCorrecao = new Element("infCorrecao");
				
				// Caminho separado por "-", opcionalmente com "=sequencia" no último campo
				String[] pathStructure = alteracao.split("-");
				String grupoAlterado = pathStructure[pathStructure.length - 2];
				String campoAlterado = pathStructure[pathStructure.length - 1];
				// The sequence suffix is stripped before the path is turned into an XPath such as
				// ".//rem/xNome".
				alteracao = alteracao.split("=")[0];
				String sequencia = null;
				
				if (campoAlterado.contains("=")) {
					String[] campoSeq = campoAlterado.split("=");
					campoAlterado = campoSeq[0];
					if (campoSeq.length > 1)
						sequencia = campoSeq[1];
				}
					
				String xPath = ".//" + alteracao.replaceAll("-", "/");
				// Values are searched under infCte of the CT-e XML given through setCteElement.
				Element infCte = XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//infCte");
				Collection<Element> elementosAlterado = XMLUtils.SimpleXPath.selectNodes(infCte, xPath);
				for (Element elementoAlterado : elementosAlterado) {
					Element grupoElement = elementoAlterado.getParentElement();
					XMLUtils.SimpleXPath.selectSingleNode(infCte, ".//" + grupoAlterado);
					// With a sequence, groups whose "sequencia" attribute holds another value are
					// skipped; groups without the attribute still match.
					if (sequencia != null && XMLUtils.getAttributeAsString(grupoElement, "sequencia") != null && !sequencia.equals(XMLUtils.getAttributeAsString(grupoElement, "sequencia"))) {
						continue;
					}

					// Every match adds its group, field and value to the same infCorrecao, and a
					// path with no match adds an empty infCorrecao.
					XMLUtils.addContentElement(infCorrecao, "grupoAlterado", grupoAlterado);
					XMLUtils.addContentElement(infCorrecao, "campoAlterado", campoAlterado);
					XMLUtils.addContentElement(infCorrecao, "valorAlterado", XMLUtils.getContentAsString(elementoAlterado));
					if (sequencia != null)
						XMLUtils.addContentElement(infCorrecao, "nroItemAlterado", sequencia);
				}
				
				evCCeCTe.addContent(infCorrecao);
			}
			XMLUtils.addContentElement(evCCeCTe, "xCondUso", CONDICAO_USO_CARTA_CORRECAO);
			
			detEventoElem.addContent(evCCeCTe);
			
			// Cleared so enviar fills cteElement with the signed event document's root for
			// storage.
			this.cteElement = null;
			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.CARTA_CORREACAO;
		}

		/**
		 * Besides the XMLENVCARTA column, it records the paths and the event XML in a
		 * CartaCorrecaoCTE row in a separate transaction.
		 */
		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLENVCARTA");
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CartaCorrecaoCTE");
					vo.setProperty("NUNOTA", nuNota);
					vo.setProperty("PATHALT", camposAlterados);
					vo.setProperty("XMLCCE", XMLUtils.elementToString(cteElement).toCharArray());
					dwfFacade.createEntity("CartaCorrecaoCTE", (EntityVO) vo);
				}
			});
		}
		
		/**
		 * Returns the first EventoCTe row of this note and event code, creating one only when none
		 * exists.
		 */
		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[] {nuNota, getCodigoEvento()}));
			if (eventosCTEVO.isEmpty())
				return buildNewSequenciaEventoVO();
			return eventosCTEVO.iterator().next();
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

		/**
		 * Accepts only a service status of 107 and rejects any other with CORE_E03995; the send
		 * option is always "1".
		 */
		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			if (statusSefaz != 107)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03995", new Exception(getMsgErroEnvioSEFAZ()));
			this.opcaoEnvio = "1";
		}

		/**
		 * processaRetorno calls this only for statuses other than 135, so every other status fails
		 * the correction letter with CORE_E03996.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03996", new Exception(String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo)));
		}
		
		public void setCamposAlterados(String camposAlterados) {
			this.camposAlterados = camposAlterados;
		}
	}

	/**
	 * Cancellation event. The detail carries the note's authorization protocol and the
	 * justification. Occurrences update a single tracking row, sequence 1, and are mirrored in the
	 * caller's report. The event row with sequence 1 is reused. Statuses other than 135 are
	 * checked against a situation query that must show a matching cancellation event; a confirmed
	 * one is stored as the cancellation XML.
	 */
	private class EventoCancelamentoCTe extends EventoCTe {
		private final String DESCRICAO_EVENTO = "Cancelamento";
		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;
		private Element retEventoElem;
		private Element envEventoElem;
		
		EventoCancelamentoCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, String justificativa) {
			super();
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
			// protocoloCTe is the NUMPROTOCCTE read by enviar, the authorization protocol being
			// cancelled.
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
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[] {nuNota, getCodigoEvento()}));
			if (eventosCTEVO.isEmpty())
				return buildNewSequenciaEventoVO();
			return eventosCTEVO.iterator().next();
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
		
		/**
		 * Updates the tracking row (nuNota, cancellation code, 1) with the new time and text, or
		 * creates one when the finder finds none. The text is also added as a warning to the
		 * report when one was given.
		 */
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			try {
				final PersistentLocalEntity acompEventoNFeEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[] {nuNota, getCodigoEvento(), BigDecimal.ONE});
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				
				 hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}
			
			if (getRelatorioServicosCTe() != null) {
				getRelatorioServicosCTe().addAviso(nuNota, ocorrencia);
			}
		}
		
		/**
		 * Status 155 only adds xMotivo as a warning. Statuses 135, 218, 420, 573 and 631 require a
		 * situation query showing a cancellation procEventoCTe for this key, with eventoCTe,
		 * retEventoCTe and an inner cStat of 135 or 155; any missing part raises a specific CORE
		 * error. A confirmed cancellation becomes cteElement and is saved as XMLCANC. Any other
		 * status raises CORE_E05660.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			
			switch (codStatusProcEvento) {
			case 155: { // Cancelamento homologado fora de prazo.
				if (getRelatorioServicosCTe() != null) {
					getRelatorioServicosCTe().addAviso(nuNota, motivo);
				}
				break;
			}
			case 135: // Evento registrado e vinculado a CTe.
			case 218:
			case 420:
			case 573:
			case 631: {
				String xMotivo = null;
				Element retConsSitCTe;
				Element procEventoCTeElem;
				// Refreshes respostaServico with the note's current situation, which lists the
				// events registered for it.
				consultarStatusNotaPelaChave(empresa, nuNota);
				retConsSitCTe = respostaServico.getElement();
				procEventoCTeElem = getProcEventoCTeCancelamentoElem(retConsSitCTe);
				
				// Se o procEventoCTeElem for nulo.
				if (procEventoCTeElem == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03997",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <procEventoCTe>.")));
				}
				
				// Consulta do evento de cancelamento na consulta.
				Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoCTeElem, ".//eventoCTe");
				if (eventoElem == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03998",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <eventoCTe>.")));
				}
				
				Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoCTeElem, ".//retEventoCTe");
				if (retornoEventoElem == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03999",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe>.")));
				}
				
				Element chCTeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chCTe");
				// The key in the returned event must equal the key this event was sent for, or the
				// cancellation is not accepted.
				if (chCTeElem == null|| !chCTeElem.getValue().equals(this.chaveCte)){					
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04000",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe><infEvento><chCTe> ou a chave recebida não corresponde a chave enviada.")));
				}

				Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
				if (cStatEventoElem == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04001",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe><infEvento><cStat>.")));
				}
				
				int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
				if (cStatusEvento != 135 && cStatusEvento != 155) {
					Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
					xMotivo = (xMotivoElem == null) ? "Não foi retornado o elemento <retEventoCTe><infEvento><xMotivo>" : xMotivoElem.getText();
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04002", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo)));
				} else {
					this.retEventoElem = retornoEventoElem;
					this.envEventoElem = eventoElem;
				}
				
				// The request found in the situation reply replaces cteElement, so XMLCANC stores
				// the event registered by the authorizer.
				this.cteElement = this.envEventoElem;
				salvaXmlEnvio();
				break;
			}
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05660", new Exception(msgErroEventoNaoVinculado));
			}
		}
		
		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			this.opcaoEnvio = "1";
		}
		
		/**
		 * Cancellation uses one event row per note: the row with sequence 1 is returned when it
		 * exists, and a new row is created only when the finder finds none.
		 */
		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
			try {
				return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoCTe", new Object[] {nuNota, getCodigoEvento(), BigDecimal.ONE});
			} catch (FinderException e) {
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
     * EPEC event for all the company's EPEC notes. The event XMLs come from gerarXmlNotas and are
     * passed in xmlEpec, with notaPorChave mapping each key to its note. The send option is the
     * UF's SVC. Statuses 136 and 639 are accepted: 136 marks the note as sent in EPEC and stores
     * its protocol, 639 clears the note's key so it can be regenerated.
     */
    private class EventoEpecCTe extends EventoCTe {

        // Usado para montar o relatório em serviçosCTe
        private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;
        /**
         * Parameters built in enviar and reused when each EPEC XML is signed in
         * gerarXmlEnvioEvento.
         */
        private Map<String, String>         param         = null;
        private Map<String, BigDecimal>     notaPorChave;

        private static final String DESCRICAO_EVENTO = "EPEC";
        private static final int CODMODDOC = 57;

        private Collection<Element> xmlEpec;

        EventoEpecCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
            this.relatorioServicosCTe = relatorioServicosCTe;
            this.justificativa = "Contingencia EPEC em decorrencia de problemas tecnicos.";
        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return "Tentativa de envio de Evento de EPEC de CTe para " +
                    "SVC. O Evento de EPEC de CTe só pode ser enviado para a Receita Federal (SEFAZ) " +
                    "e, no momento, esta não se encontra em operação.";
        }

        /**
         * Returns null because the EPEC XMLs arrive prebuilt in xmlEpec and gerarXmlEnvioEvento is
         * overridden.
         */
        @Override
        protected Element getDetElemento() throws Exception {
            return null;
        }

        @Override
        public BigDecimal getCodigoEvento() {
            return EventosCTe.EPEC;
        }

        @Override
        protected void salvaXmlEnvio() throws Exception {
            super.salvaXmlEnvio("XMLENVEPEC");
        }

        /**
         * Uses the first note of the first non-empty EPEC batch: it sets nuNota to that note and
         * returns its first EventoCTe row for the EPEC code, creating one if needed. With no notes
         * it creates a row for the current nuNota.
         */
        @Override
        protected DynamicVO getEventoCTeVO() throws Exception {
            for (LoteNFe loteNfe : empresa.lotesDpec) {
                Iterator notaIterator = loteNfe.notas.iterator();
                if(notaIterator.hasNext()) {
                    DocumentoEletronico nfe = (DocumentoEletronico) notaIterator.next();
                    nuNota = nfe.numeroUnico;
                    Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[]{nuNota, getCodigoEvento()}));
                    if(eventosCTEVO.isEmpty())
                        return buildNewSequenciaEventoVO();
                    else
                        return eventosCTEVO.iterator().next();
                }
            }

            return buildNewSequenciaEventoVO();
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
            return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
        }

        @Override
        protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
            return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
        }

        @Override
        protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
            criarNovoAcompanhamento(ocorrencia);
            if (this.relatorioServicosCTe != null) {
                this.relatorioServicosCTe.addAviso(nuNota, ocorrencia);
            }
        }

        /**
         * The send option is the UF's SVC code, whatever the service status is.
         */
        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
            this.opcaoEnvio = String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf));
        }

        /**
         * Signs each EPEC XML in turn; when its chCTe is mapped, it sets nuNota and stores the
         * request in XMLENVEPEC. After each XML it regenerates the helper's QR codes and
         * infCTeSupl in separate transactions. The last signed document is validated and its root
         * is returned, so only that element is sent.
         */
        @Override
        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            NFeServiceReturn nfeRet = null;
            Document xml = null;

            for (Iterator<Element> ite = xmlEpec.iterator(); ite.hasNext(); ) {
                this.cteElement = ite.next();
                // The namespace is applied before signing so the signature covers the qualified
                // elements.
                XMLUtils.setNamespaceRecursively(this.cteElement, Constants.NAMESPACE_CTE);

                xml = new Document((Element) this.cteElement.detach());
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                xml = XMLUtils.buildDocumentFromString(strXml);
                nfeRet = assinarXmlEvento(xml, param);

                Element chave = XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//chCTe");
                // Unmapped keys are still signed, but no request column is written for them.
                if(notaPorChave.containsKey(chave.getText())) {
                    nuNota = notaPorChave.get(chave.getText());
                    salvaXmlEnvio("XMLENVEPEC");
                }

                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        ServicosCTeHelper.this.gerarUrlQRCode();
                    }
                });

                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        ServicosCTeHelper.this.adicionaInfSuplementarNoXml();
                    }
                });
            }

            SanNFe.getInstance().cteValidarXmlEvento(nfeRet.getXmlSigned(), param);
            return nfeRet.getXmlSigned().getRootElement();
        }

        /**
         * Sends the EPEC event for the company set by enviarEpec; the nuNota argument is not used.
         * The parameters come from the outer helper, marked signed with XML validation off, and
         * send through the SVC. Send failures and processing failures add an occurrence and raise
         * EventNfeException CORE_E03994. processaRetorno runs before atualizaInformacoesEvento, so
         * a rejected status leaves the event row unchanged.
         */
        @Override
        public void enviar(BigDecimal nuNota) throws Exception {
            try {
                hnd = JapeSession.open();
                // verifica o ambiente de registro da empresa
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
                // The outer helper's buildParams is used on purpose, since the event's own variant
                // would mark the XML as unsigned.
                param = ServicosCTeHelper.this.buildParams(empresa);
                param.put("opcaoEnvio", String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
                param.put("validarXml", "false");
                ServicosCTeHelper.this.addCustomParams(param, CODMODDOC, empresa.versaoCTe);

                // getEventoCTeVO also sets nuNota to the first EPEC note, which the occurrence and
                // header updates use.
                DynamicVO eventoCTeVO = getEventoCTeVO();
                BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");
                Element eventoElem = gerarXmlEnvioEvento(seqEvento);// verifica xml
                Document xmlSig = new Document((Element) eventoElem.detach());
                NFeServiceReturn nfeRet = null;

                // envia o xml assinado
                try {
                    nfeRet = cteRecepcaoEvento(xmlSig, param);
                } catch (Exception e) {
                    String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
                    adicionaAcompanhamento(ocorrencia);
                    EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03994", new EventNfeException(e.getMessage()));
                    nfeE.initCause(e.getCause());
                    throw nfeE;
                }

                // trata o retorno do evento, atualiza o status, salva o xml de protocolo
                try {
                    // The signed eventoElem is passed so the header's EPEC emission time can be
                    // read from its dhEvento.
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
         * For a positive nuNota, stores the event's dhEvento (read up to the seconds) as
         * DHEMISSEPEC and the offset part of the text as FUSOEMISSEPEC in a separate session. A
         * missing header VO or a null dhEvento writes nothing.
         */
        private void atualizaDhEmissEpecCabecalho(Element dhEvento) throws Exception {
            if (BigDecimal.ZERO.compareTo(nuNota) < 0) {
                JapeSession.SessionHandle hnd = null;
                try {
                    hnd = JapeSession.open();
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        public void doWithTx() throws Exception {
                            PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { EventoEpecCTe.this.nuNota });
                            DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

                            if (cabVO != null && dhEvento != null) {
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                cabVO.setProperty("DHEMISSEPEC", new Timestamp(df.parse(dhEvento.getText()).getTime()));
                                String timeZone = StringUtils.substr(dhEvento.getText(), 20, 25);
                                if (StringUtils.isNotEmpty(timeZone))
                                    cabVO.setProperty("FUSOEMISSEPEC", timeZone);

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
         * Accepts only 136 or 639 as the first cStat of the reply and otherwise raises CORE_E04004
         * with xMotivo. It then requires infEvento/cStat, records it and xMotivo, and lets
         * verificaStatusRetorno act on it. For 136 it also stores the receipt time and protocol,
         * saves the authorization XML for the mapped note, and updates the header's EPEC emission
         * time.
         */
        private void processaRetorno(Element retEnvEventoElem, Element eventoElem) throws Exception {
            Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
            if (cStatElem == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04003",
                        new Exception("Xml retornado para evento de " +
                                getDescricaoEvento() +
                                " não é válido. " +
                                "Não possui o retorno do status (<cStat>).")
                );

            int statusRet = Integer.parseInt(cStatElem.getText());

            if (statusRet != 136 && statusRet != 639) {
                Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04004", new Exception(
                        String.format("Lote de evento para " +
                                        getDescricaoEvento() +
                                        " não processado. " +
                                        "Status de retorno: %d, motivo: %s",
                                statusRet, xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText())));
            }

            Element chave = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//chCTe");
            if (retEnvEventoElem == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04005",
                        new Exception("Xml retornado para evento de " +
                                getDescricaoEvento() +
                                " não é válido. Não possui o elemento (<retEventoCTe>).")
                );

            Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
            Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");

            if (cStatProcEventElem == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992", new Exception(
                        "Não foi retornado código de status do processamento do evento de " +
                                getDescricaoEvento() + "."));
            xmlRet = retEnvEventoElem;
            codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

            Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
            xMotivo = (xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText());

            verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);

            // Only the registered-and-linked status stores the authorization XML and the emission
            // time; 639 has already been handled by resetarProcessoEmissaoEpec.
            if (statusRet == 136) { // evento registrado e vinculado ao CTe
                Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
                if (dhRegEventoElem != null &&
                        StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
                }

                Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
                if (nProtElement != null &&
                        StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
                    nroRecibo = nProtElement.getText();
                }

                // The key from the reply selects the note whose ArquivoCTe gets the EPEC protocol.
                if(notaPorChave.containsKey(chave.getText())) {
                    salvaXmlAutorizacaoEpec(retEnvEventoElem, notaPorChave.get(chave.getText()));
                }

                if (eventoElem != null)
                    atualizaDhEmissEpecCabecalho(XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//dhEvento"));
            }
        }

        /**
         * Stores the raw reply in XMLPROTAUTEPEC and, when set, the event request in XMLENVEPEC on
         * the note's ArquivoCTe, in a separate session. The reply element and xmlRet are both
         * required, otherwise CORE_E04006 is raised.
         */
        private void salvaXmlAutorizacaoEpec(final Element envEventoElem, final BigDecimal nuNota) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                if (envEventoElem == null || xmlRet == null) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04006",
                            new IllegalArgumentException("Erro interno ao gravar xml de autorização do " +
                                    "evento: É necessário informar um valor válido " +
                                    "para os elementos <retEventoCTe> e <eventoCTe>.")
                    );
                }

                hnd.execWithTX(new JapeSession.TXBlock() {

                    public void doWithTx() throws Exception {
                        PersistentLocalEntity arquivoNFeEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("ArquivoCTe", nuNota);
                        DynamicVO arquivoCTeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
                        arquivoCTeVo.setProperty("XMLPROTAUTEPEC", XMLUtils.elementToString(EventoEpecCTe.this.xmlRet).toCharArray());
                        if (EventoEpecCTe.this.cteElement != null)
                            arquivoCTeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(EventoEpecCTe.this.cteElement).toCharArray());

                        arquivoNFeEntity.setValueObject((EntityVO) arquivoCTeVo);
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * 136 marks the mapped note as sent in EPEC, 639 clears the note's key data and marks it
         * "R", and any other status only records an occurrence without throwing.
         */
        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {

            String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", codStatusProcEvento, motivo);
            final int EVENTO_REGISTRADO_VINCULADO = 136;
            final int CHAVE_EPEC_INVALIDA = 639;
            switch (codStatusProcEvento) {
                case EVENTO_REGISTRADO_VINCULADO:
                    processaRetornoEpec();
                    break;
                case CHAVE_EPEC_INVALIDA:
                    resetarProcessoEmissaoEpec(msgErroEventoNaoVinculado);
                    break;
                default:
                    adicionaAcompanhamento(msgErroEventoNaoVinculado);
            }
        }

        /**
         * Finds the note from the reply's chCTe through notaPorChave and, when a protocol number
         * is present, marks it as EPEC-sent with the converted registration time. Child lookups
         * use the CT-e namespace, because xmlRet keeps it here.
         */
        private void processaRetornoEpec() throws Exception {
            if (xmlRet != null) {
                Element infEvento = xmlRet.getChild("infEvento", Constants.NAMESPACE_CTE);

                Element chave = infEvento.getChild("chCTe", Constants.NAMESPACE_CTE);
                if(notaPorChave.containsKey(chave.getText())) {
                    final BigDecimal nuNota = notaPorChave.get(chave.getText());
                    final PersistentLocalEntity entity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});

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
         * Runs only when a reply exists and nuNota is positive: it records the message and clears
         * the note's key data, so the status "R" makes gerarXmlNotas build a new key and XML on
         * the next run.
         */
        private void resetarProcessoEmissaoEpec(final String msgErroEventoNaoVinculado) throws Exception {
            if (this.xmlRet != null && BigDecimal.ZERO.compareTo(this.nuNota) < 0) {
                if (!StringUtils.isEmpty(msgErroEventoNaoVinculado)) {
                    adicionaAcompanhamento(msgErroEventoNaoVinculado);
                }
                removeChaveEpecCte(nuNota);
            }
        }

        /**
         * Clears CHAVECTE, TPEMISCTE and NUMALEATORIOCTE and sets STATUSCTE "R" in a transaction
         * of the event session.
         */
        private void removeChaveEpecCte(final BigDecimal numeroUnico) throws Exception {
            hnd.execWithTX(new JapeSession.TXBlock() {

                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroUnico);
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
         * With both a time and a protocol, it sets STATUSCTE "S", clears the batch link and stores
         * NUMREGDPEC and DHREGDPEC. notaJaEnviadaEPEC later tests those two fields to keep the
         * note from being sent in another contingency. Otherwise it clears the number and stores
         * whatever time was given. The header is written in a separate session.
         */
        private void marcarComoEnviadoEpec(PersistentLocalEntity entity,
                                         BigDecimal nuNota,
                                         Timestamp dhRecbtoNota,
                                         final String nRegDPEC) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();

                DynamicVO cabVO = (DynamicVO) entity.getValueObject();

                if (dhRecbtoNota == null || StringUtils.isEmpty(nRegDPEC)) {
                    cabVO.setProperty("NUMREGDPEC", null);
                    cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
                } else {
                    cabVO.setProperty("STATUSCTE", "S");
                    cabVO.setProperty("NULOTECTE", null);
                    cabVO.setProperty("NUMREGDPEC", nRegDPEC);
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
     * True only when both the EPEC registration time and number are filled on the header.
     */
    private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {
        return !StringUtils.isEmpty((Object) vo.getProperty("DHREGDPEC"))
                &&
                !StringUtils.isEmpty((Object) vo.getProperty("NUMREGDPEC"));
    }

    /**
     * Sends the GTV event and reports the result as XML: retorno/concluido is "S" on success, or
     * "N" plus retorno/mensagem holding the exception text. Exceptions are printed and never
     * propagate to the caller.
     */
    public Element eventoGuiaTranspVal(BigDecimal nuNota) throws Exception {
        Element retorno = new Element("retorno");
        final Element concluido = new Element("concluido");
        JapeSession.SessionHandle hnd = null;
        try {
            try {
                hnd = JapeSession.open();
                ServicosCTeHelper.EventoGuiaTranspValCte evento = new ServicosCTeHelper.EventoGuiaTranspValCte();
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
     * Sends the disagreement event inside a transaction and reports the result as XML like
     * eventoGuiaTranspVal: concluido "S" is set inside the transaction, and any exception yields
     * "N" with its message.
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
	 * Service disagreement event (code 610110) sent for a CT-e the company received; its data
	 * comes from InfoEventoPrestServDesacordo rather than from a header. The version is fixed at
	 * 3.00. Authorized replies are stored in EventoServicoDesacordo. From the XML import screen
	 * the reply also updates the import row and is saved as a DF-e event, and any other status
	 * than 135 fails.
	 */
	private class EventoPrestacaoServicoDesacordoCTe extends EventoCTe {
        /** Texto com nota de uso de desacordo da prestacao de servico */
        protected String observacao;
        
        /** Data e hora do evento */
        protected Timestamp dhEvento;
        
        /** Codigo do usuario que registrou o evento */
        protected BigDecimal codUsu;
        
        /**
         * Signed request element. It is serialized as XML and moved into procEventoCTe by
         * getXMLEnvCli, so it must have no parent by then.
         */
        protected Element xmlEnv;
        
        protected String versao;
        
        private EventoPrestacaoServicoDesacordoCTe() {
            super();
        }
        
        /**
         * Loads the company, builds the event with the caller's sequence, sets the UF from the
         * key's first two digits and the environment from empresa.ambiente, then signs and sends
         * it. From the "PORTALIMPORTACAOXML" screen the reply goes through the DF-e flow, which
         * also saves the event; from other screens it goes through processaRetorno. Every
         * exception is rethrown through MGEModelException.throwMe.
         */
        public void enviarEventoPrestServDesacordo(InfoEventoPrestServDesacordo info) throws MGEModelException {
            BigDecimal codStatus;
            NFeServiceReturn cteRet;
            Document xml;
            Map<String, String> param;
            
            try {
                hnd = JapeSession.open();
                DynamicVO empresaVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", info.getCodEmp());
                empresa = new Empresa(empresaVo);
                codUsu = info.getCodUsu();
                chaveCte = info.getChaveCTe();
                observacao = info.getObservacao();
                
                versao = "3.00";
                Element eventoElem = gerarXmlEnvioEvento(info.getSequencia());
                opcaoEnvio = "1";
                param = buildParams(empresa);
                param.put("xmlAssinado", "true");
                // The first two digits of the access key are the UF code of the CT-e's issuer, so
                // the request is routed to that UF.
                param.put("uf", Estado.getSiglaEstado(Integer.parseInt(chaveCte.substring(0, 2))));
                param.put("cnpj", empresa.cgc);
                param.put("tipoAmbiente", empresa.ambiente);

                param.put("opcaoEnvio", opcaoEnvio);
                param.put("versao", versao);
                
                try {
                	param.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {}
                
                xml = new Document((Element) eventoElem.detach());
                
                // Mantem somente o xmlns (default), com isso as declaracoes de prefixo sao removidas
                String strXml = XMLUtils.documentToString(xml, "UTF-8");
                // Serializing and parsing again applies the default-xmlns cleanup described above
                // before signing.
                xml = XMLUtils.buildDocumentFromString(strXml);

                AssinadorNFe.setCurrent(empresa.cgc);
                cteRet = assinarXmlEvento(xml, param);

                if (cteRet != null){
                	param.put("xmlAssinado", "true");
                    xml = cteRet.getXmlSigned();
                }
                
                // Captured before cteElement is detached from the document, so salvaXmlAutorizacao
                // can serialize the signed request later.
                xmlEnv = xml.getRootElement();
                cteRet = cteRecepcaoEvento(xml, param);
                codStatus = null;

                // Detaching the root also frees xmlEnv from the document, so getXMLEnvCli can
                // attach it to procEventoCTe.
                if (cteElement == null){
                    cteElement = xml.detachRootElement();
                }
                if("PORTALIMPORTACAOXML".equals(info.getTelaOrigem())) {
                	EventoDFe eventoDFe = new EventoDFeCTe();
                	eventoDFe.setXmlEvento(cteRet.getElement());
                	eventoDFe.setChaveAcesso(info.getChaveCTe());
                	eventoDFe.setCodEmp(info.getCodEmp());
                	
                	// processaRetorno(eventoDFe) throws when the event failed, so gravarEvento
                	// runs only after a successful reply.
                	processaRetorno(eventoDFe);
                	MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                } else {
                	codStatus = processaRetorno(cteRet.getElement());
                }
                
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            }  finally {
                JapeSession.close(hnd);
            }
        }

        /**
         * Processa o retorno da SEFAZ e grava o evento com o numero do protocolo
         * 
         * @param retEnvEventoElem Elemento de retorno do envio do evento.
         * 
         * @throws Exception Excecao ocorrida durante o processamento do retorno da SEFAZ.
         */
        @Override
        protected BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
            // Unlike the base version, it updates no event row: it reads status, reason, time and
            // protocol, sends any status other than 135 to verificaStatusRetorno (which throws),
            // and otherwise creates the EventoServicoDesacordo row.
            Element infRetornoElem;
            Element cStatProcEventElem;
            Element xMotivoElem;
            Element dhRegEventoElem;
            SimpleDateFormat sdf;
            Element nProtElement;
            
            infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
            xmlRet = retEnvEventoElem;
            cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem,".//cStat");
            if (cStatProcEventElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992", new Exception("Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + "."));
            }
            
            codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

            xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem,".//xMotivo");
            xMotivo = (xMotivoElem == null) ? "Sem motivo" : xMotivoElem.getText();

            dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem,".//dhRegEvento");
            if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Same parsing as the base class: the pattern stops at seconds and the offset text
                // is ignored.
                dhRecibo = new java.sql.Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
            }
            
            nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem,".//nProt");
            if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
                nroRecibo = nProtElement.getText();
            }

            // Verifica se o retorno da SEFAZ registrou o evento
            if (codStatusProcEvento.intValue() != 135) {
                verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);
            }
            
            salvaXmlAutorizacao();
            
            return codStatusProcEvento;
        }

        /**
         * Runs the reply handling and keeps its exception for later. codStatusProcEvento is set
         * before a rejected status throws, so a status of 218 still counts as a cancelled CT-e.
         * For other statuses the DF-e event is filled as a disagreement. The matching import row
         * is then updated: it is marked cancelled when it is not already "C", and gets the
         * disagreement situation otherwise. Only after that is the kept error raised as
         * CORE_E04007.
         */
        private void processaRetorno(EventoDFe eventoDFe) throws Exception {
        	Collection<PersistentLocalEntity> importacoes;
        	Exception exception = null;
        	DynamicVO importacaoVO;
        	boolean cteCancelado;
        	
        	try {
        		processaRetorno(eventoDFe.getXmlEvento());
        	} catch (Exception e) {
        		exception = e;
        	}
        	
        	// 218 is the value of COD_STATUS_CTE_CANCELADO; a null status, when cStat was missing,
        	// counts as not cancelled.
        	cteCancelado = codStatusProcEvento != null?new BigDecimal(218).compareTo(codStatusProcEvento) == 0 : false;
        	
        	if(!cteCancelado) {
        		eventoDFe.setDescrEvento("Desacordo da Prestação de Serviço");
	            eventoDFe.setStatus("M");
	            eventoDFe.setDhEvento(dhRecibo);
	            eventoDFe.setNumProtocolo(nroRecibo);
	            eventoDFe.setCodEmp(empresa.codigo);
	            eventoDFe.setInfComplementar(observacao);
	            eventoDFe.setTipoAmbiente(empresa.ambiente);
	            eventoDFe.setSituacaoMDe(MDeUtils.TipoOperacaoMDe.getCodigo("5"));
        	}
        	
        	importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
					new Object[] {eventoDFe.getChaveAcesso(), eventoDFe.getCodEmp()}));
			
			// Only the first import row for the key and company is updated; without one, nothing
			// changes in the import table.
			if(!importacoes.isEmpty()) {
				PersistentLocalEntity importacao = importacoes.iterator().next();
				importacaoVO = (DynamicVO) importacao.getValueObject();
				
				if(cteCancelado && !"C".equals(importacaoVO.asString("SITUACAOCTE"))) {
					importacaoVO.setProperty("SITUACAOCTE", "C");
					importacaoVO.setProperty("STATUS", 1);
					importacaoVO.setProperty("ULTEVEDFE", "CT-e cancelado");
				} else {
					importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo("5"));
					importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
				}
					
				importacao.setValueObject((EntityVO) importacaoVO);
			}
			
			if(exception != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04007", new Exception(exception.getMessage()));
			}	
        }

        @Override
        protected String getMsgErroEnvioSEFAZ() {
            return null;
        }

        @Override
        protected Element getDetElemento() throws Exception {
            Element detEventoElem = new Element("detEvento");
            detEventoElem.setAttribute("versaoEvento", "3.00");
            
            Element evPrestDesacordo = new Element("evPrestDesacordo");
            
            Element descEvento = new Element("descEvento");
            descEvento.setText("Prestacao do Servico em Desacordo");
            evPrestDesacordo.addContent(descEvento);
            
            Element indDesacordoOper = new Element("indDesacordoOper");
            indDesacordoOper.setText("1");
            evPrestDesacordo.addContent(indDesacordoOper);
            
            Element xObs = new Element("xObs");
            
            // The observation must be non-empty and hold 15 to 255 characters; for example, 14
            // characters raise CORE_E04008. Special characters are removed before the text goes
            // into xObs.
            if (StringUtils.isEmpty(observacao) || (observacao.length() < 15) || (observacao.length() > 255)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04008", new Exception("Observação deve ter tamanho mínimo de 15 e máximo de 255 caracteres"));
            } else {
                xObs.setText(NFeUtils.removeCaracteresEspeciais(observacao));
            }
            evPrestDesacordo.addContent(xObs);
            
            detEventoElem.addContent(evPrestDesacordo);
            
            return detEventoElem;
        }

        @Override
        protected BigDecimal getCodigoEvento() {
            return new BigDecimal("610110");
        }

        @Override
        protected void salvaXmlEnvio() throws Exception {
            // Nada a salvar no envio para este evento.
        }

        /**
         * Creates one EventoServicoDesacordo row holding the request, the reply, the combined
         * procEventoCTe, the protocol and the user. XML and XMLPROTAUT are serialized before
         * getXMLEnvCli moves those elements into its wrapper.
         */
        @Override
        protected void salvaXmlAutorizacao() throws Exception {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO eventoServicoDesacordoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoServicoDesacordo");
            
            eventoServicoDesacordoVO.setProperty("CODEMP", empresa.codigo);
            eventoServicoDesacordoVO.setProperty("DHEVENTO", dhEvento);
            eventoServicoDesacordoVO.setProperty("DHPROTOC", dhRecibo);
            eventoServicoDesacordoVO.setProperty("NUMPROTOC", nroRecibo);
            eventoServicoDesacordoVO.setProperty("OBS", observacao);
            eventoServicoDesacordoVO.setProperty("TPAMB", empresa.ambiente);
            eventoServicoDesacordoVO.setProperty("XML", XMLUtils.elementToString(xmlEnv).toCharArray());
            eventoServicoDesacordoVO.setProperty("XMLPROTAUT", XMLUtils.elementToString(xmlRet).toCharArray());
            eventoServicoDesacordoVO.setProperty("XMLENVCLI", getXMLEnvCli().toCharArray());
            eventoServicoDesacordoVO.setProperty("CODUSU", codUsu);
            eventoServicoDesacordoVO.setProperty("CHAVECTE", chaveCte);

            dwfEntityFacade.createEntity("EventoServicoDesacordo", (EntityVO) eventoServicoDesacordoVO);
        }
        
        /**
         * Moves xmlEnv and a detached xmlRet into a versioned procEventoCTe and returns its text;
         * afterwards both elements belong to that wrapper.
         */
        private String getXMLEnvCli() throws Exception {
            // gera o xml para exibicao
            Element xmlEnvCli = new Element("procEventoCTe");
            xmlEnvCli.setAttribute("versao", versao);
            xmlEnvCli.addContent(xmlEnv);
            xmlRet.detach();
            xmlEnvCli.addContent(xmlRet);
            
            return XMLUtils.elementToString(xmlEnvCli);
        }
        
        /**
         * Like the base builder, but with version 3.00, cOrgao from the key's first two digits
         * instead of the company's UF, tpAmb from empresa.ambiente, and the UF offset always
         * appended to dhEvento. The event time is also stored in dhEvento for the saved row.
         */
        @Override
        public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
            Element eventoCTeElem = new Element("eventoCTe");
            eventoCTeElem.setAttribute("versao", "3.00");
            Element infEventoElem = new Element("infEvento");
            eventoCTeElem.addContent(infEventoElem);
            
            // definindo o Id 
            StringBuilder idBuf = new StringBuilder();
            idBuf.append("ID").append(getCodigoEvento()).append(chaveCte).append(StringUtils.stringZero(sequenciaEnvio, 2));
            infEventoElem.setAttribute("Id", idBuf.toString());
            
            // Codigo do Orgao de Recepcao do Evento
            XMLUtils.addContentElement(infEventoElem, "cOrgao", chaveCte.substring(0, 2));
            
            // Uses the company's general environment rather than the CT-e environment used by the
            // other events.
            XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);
            
            // CNPJ
            XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
            
            // Chave de acesso do CTe
            XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCte);
            
            //data/hora atual com o fuso do estado da empresa
            Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));
            SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
            // Stores the instant sent in the XML so the saved row has the same time.
            this.dhEvento = new Timestamp(dhEvento.getTime());
            XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

            // Código do tipo de evento
            XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
            
            // Sequência do evento para o mesmo tipo de evento
            XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);
            
            // Detalhes do evento
            Element detEventoElem = getDetElemento();
            // getDetElemento validates the observation, so an invalid text stops the event before
            // anything is signed.
            infEventoElem.addContent(detEventoElem);                   

            XMLUtils.setNamespaceRecursively(eventoCTeElem, ConstantsCTe.NAMESPACE_CTE);
            return eventoCTeElem;
        }

        @Override
        protected DynamicVO getEventoCTeVO() throws Exception {
            return null;
        }

        @Override
        protected String getDescricaoEvento() {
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
        protected void adicionaAcompanhamento(String ocorrencia) throws Exception {}

        @Override
        protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {}

        @Override
        protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
        }

        @Override
        protected void atualizaInformacoesEvento() throws Exception {
            // Nao ha informacoes a atualizar para este evento.
        }
    }

	/**
	 * Must be called before imprimirDacte; the flag changes both selecaoImprimeDacte and the print
	 * helper's setup.
	 */
	public void setImprimeCteCancelado(boolean imprimeCteCancelado) {
		this.imprimeCteCancelado = imprimeCteCancelado;
	}

	/**
	 * GTV event for the note's valuables guide. The detail is built from the GuiaTransporteValores
	 * row, its items, species, the company, the partner and an optional vehicle. It always uses
	 * sequence 1 and version 3.00 for the request. Errors while processing the reply are recorded
	 * as occurrences instead of being thrown.
	 */
	private class EventoGuiaTranspValCte extends EventoCTe {
		
		private DynamicVO notaVO;
		private DynamicVO empVO;
		private DynamicVO parcVO;
		private DynamicVO gtvVO;
		
		protected String versao;
		protected Element xmlEnv;
		
		/**
		 * Loads the note, its company, partner and GTV row, builds and signs the event, and sends
		 * it. The UF comes from the first two digits of CHAVECTE and the environment from
		 * empresa.ambiente. The returned status is stored in the EventoCTe row with sequence 1.
		 * Failures before the reply propagate through MGEModelException.throwMe.
		 */
		public void enviarEventoGuiaTranspVal(final BigDecimal nuNota) throws MGEModelException {
			try {
				hnd = JapeSession.open();
				
				notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				empVO = notaVO.asDymamicVO("Empresa");
				parcVO = notaVO.asDymamicVO("Parceiro");
				gtvVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GuiaTransporteValores", new Object[] { nuNota });
				
				chaveCte = notaVO.asString("CHAVECTE");
				
				empresa = new Empresa(empVO);
				
				versao = "3.00";
				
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
				 
				NFeServiceReturn cteRet = assinarXmlEvento(xml, param);
				if (cteRet != null) {
					param.put("xmlAssinado", "true");
					xml = cteRet.getXmlSigned();
				}
				xmlEnv = xml.getRootElement();
				cteRet = cteRecepcaoEvento(xml, param);
				if (cteElement == null)
					cteElement = xml.detachRootElement();
				
				// processaRetorno throws for any status other than 135; that failure, or a missing
				// event row, is recorded as an occurrence instead of being thrown.
				try {
					BigDecimal codStatus = processaRetorno(cteRet.getElement());
					
					final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[] { nuNota, getCodigoEvento(), seqEvento });
					final DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
					vo.setProperty("CODSTATUS", codStatus);
					hnd.execWithTX(new JapeSession.TXBlock() {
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

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return null;
		}

		/**
		 * Builds evGTV with the stored description and a single infGTV element. Each GTV item adds
		 * its document number, id, series, subseries, issue date (DTNEG as yyyy-MM-dd), check
		 * digit and load (four decimals), then its species with values at two decimals, sender,
		 * receiver, optional vehicle and RNTRC, all into that same infGTV.
		 */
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
				DynamicVO infGtvVO = (DynamicVO)iterator.next();
				XMLUtils.addContentElement(infGtv, "nDoc", infGtvVO.asString("NUMINFGTV"));
				XMLUtils.addContentElement(infGtv, "id", infGtvVO.asString("IDINFGTV"));
				XMLUtils.addContentElement(infGtv, "serie", infGtvVO.asString("SERINFGTV"));
				XMLUtils.addContentElement(infGtv, "subserie", infGtvVO.asString("SUBSERINFGTV"));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				XMLUtils.addContentElement(infGtv, "dEmi", sdf.format(notaVO.asTimestamp("DTNEG")));
				XMLUtils.addContentElement(infGtv, "nDV", infGtvVO.asInt("DIGVERINFGTV"));
				// For example, a load of 12.5 is written as "12.5000".
				XMLUtils.addContentElement(infGtv, "qCarga", dfValor4_en.format(infGtvVO.asBigDecimal("CARGAINFGTV")));
				
				Collection especGTV = infGtvVO.asCollection("EspeciesGTV");
				Iterator iteratorEspec = especGTV.iterator();
				while (iteratorEspec.hasNext()) {
					DynamicVO especGtvVO = (DynamicVO)iteratorEspec.next();
					Element infEspecie = new Element("infEspecie");
					infGtv.addContent(infEspecie);
					XMLUtils.addContentElement(infEspecie, "tpEspecie", especGtvVO.asInt("TIPOESPECIE"));
					XMLUtils.addContentElement(infEspecie, "vEspecie", dfValor2_en.format(especGtvVO.asBigDecimalOrZero("VLRESPECIE")));
				}
				
				Element rem = new Element("rem");
				infGtv.addContent(rem);
				String empCgc = empVO.asString("CGC");
				// A 14-character company CGC is written as CNPJ; any other length is written as
				// CPF.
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
				// A partner of type "J" (legal entity) is written with CNPJ; any other type uses
				// CPF.
				if ("J".equals(parcVO.asString("TIPPESSOA"))) {
					XMLUtils.addContentElement(dest, "CNPJ", parcVO.asString("CGC_CPF"));
				} else {
					XMLUtils.addContentElement(dest, "CPF", parcVO.asString("CGC_CPF"));
				}
				XMLUtils.addContentElement(dest, "IE", parcVO.asString("INSCESTADNAUF"));
				XMLUtils.addContentElement(dest, "UF", parcVO.asString("Cidade.UnidadeFederativa.UF"));
				XMLUtils.addContentElement(dest, "xNome", parcVO.asString("RAZAOSOCIAL"));
				
				DynamicVO veiculoVO = infGtvVO.asDymamicVO("Veiculo");
				// Plate and vehicle UF are added only when the item has a Veiculo.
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

		/**
		 * Returns the first EventoCTe row for the note and GTV code, creating one when none
		 * exists.
		 */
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

		/**
		 * Creates an occurrence row and adds the text to the note's tracking in one transaction of
		 * the event session.
		 */
		@Override
		protected void adicionaAcompanhamento(final String ocorrencia)
				throws Exception {
			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
					ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
				}
			});
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz,
				String serieNota) throws Exception {
			// Only a service status of 107 allows the event; any other status is rejected with
			// CORE_E03995.
			if (statusSefaz != 107) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03995", new Exception(getMsgErroEnvioSEFAZ()));
			}
			opcaoEnvio = "1";
		}

		/**
		 * processaRetorno calls this for every status other than 135, so each of those raises
		 * CORE_E04009 with the authorizer's reason.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo)
				throws Exception {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}
	}
}
