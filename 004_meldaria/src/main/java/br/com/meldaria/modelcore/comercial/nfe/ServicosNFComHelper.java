/*
 * Runs the life cycle of NFCom documents (model 62) against the authority web services through the
 * SanNFe library. It loads notes grouped by company and document model, generates, numbers,
 * QR-codes, validates and signs their XML, splits them into batches, sends them, reads the
 * protocols and updates the note headers, and then handles printing, e-mail and financial
 * follow-up. gerarLotes runs these steps in a fixed order inside one Jape session. Most steps read
 * and write shared inherited state (empresas, respostaServico, protocolosPorChave,
 * relatorioServicos), so each step depends on what the earlier ones left behind. Cancellation,
 * note and service queries, number voiding, offline contingency marking and pending-return copies
 * are separate entry points that reuse the same helpers. Inner classes carry per-note parameters,
 * error records and the cancellation event exchange.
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
import br.com.meldaria.modelcore.comercial.StatusNFCom;
import br.com.meldaria.modelcore.comercial.nfcom.StatusServicoNFCom;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import java.sql.SQLException;
import java.util.Iterator;
import org.jdom.Namespace;
import br.com.meldaria.modelcore.comercial.VendaMaisHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.util.ProcessLogger;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.ws.ServiceContext;
import java.util.Arrays;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.nfe.NFeServiceReturn;
import javax.ejb.FinderException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.TimeUtils;
import java.text.ParseException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.comercial.nfcom.TipoEmissaoNFCom;
import br.com.meldaria.modelcore.comercial.nfe.util.BlocoExecucao;
import br.com.meldaria.modelcore.util.LockTableUtils;
import java.util.LinkedHashMap;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import com.meldaria.util.CustomByteArrayOutputStream;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.ZipUtils;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import java.util.Date;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ImportadorDadosParceiro;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.command.NFeWebServiceManager;
import br.com.meldaria.modelcore.comercial.nfcom.SituacaoNFCom;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.log.LogIdUtils;
import br.com.meldaria.ws.ServiceCanceledException;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {
    private static final Logger log = Logger.getLogger(ServicosNFComHelper.class);

    // Parâmetros
    private static final String MSG_FOMATO_PARAM_SERIE_SCAN = "O valor esperado é xxx=yyy. Onde: xxx é a série da nota e yyy a série da nota para SCAN.";
    private static final String MSG_FOMATO_VERSION_NFE_UF = "O valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.";

    // SCAN
    private static final String SERVICO_SCAN = "3";
    /**
     * Reverse of scanPorSefaz: keyed by the contingency series and giving back the regular series.
     * carregaSeriesScan fills both maps together from the same parameter lines, so they always
     * hold the same pairs in opposite directions.
     */
    private Map<String, String> sefazPorScan;
    /**
     * Maps a regular series to its SCAN series. For example, a parameter line "1=900" stores 1→900
     * here and 900→1 in sefazPorScan; a later line with the same left side replaces the earlier
     * entry.
     */
    private Map<String, String> scanPorSefaz;

    // Identificadores de clientEvent
    public static final String CLIENT_ID_NFE_ACIMA_TOLERANCIA = "br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia";
    /**
     * Client event key that validaLimiteRejeicoesConsumoIndevido raises (with the same literal) to
     * ask whether an unchanged, already rejected XML should be sent again.
     */
    public static final String XML_REJEITADO_NAO_ALTERADO_DESEJA_CONTINUAR = "br.com.meldaria.mgecom.gera.lote.xmlRejeitado";
    /**
     * Session property that processaRejeicoesPorNota reads by the same literal; when it is true, a
     * repeated rejected XML is sent without the rejection-limit check.
     */
    public static final String GERA_XML_REJEITADO = "br.com.meldaria.com.confirmaGeracaoXmlRejeitado";
    /**
     * Session property that processaRejeicoesPorNota reads by the same literal; when it is true, a
     * repeated rejection is raised as a client event or an exception instead of becoming a report
     * warning.
     */
    public static final String HABILITA_CLIENT_EVENT = "br.com.meldaria.com.habilita.client.event";


    /**
     * Session property name that gerarLotes checks literally after enviarLotes; when it is true
     * the run ends before protocols are fetched and processed.
     */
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
    /**
     * These codes, together with 232, 600 and 508, select the extra help texts that
     * getMensagemPorRejeicao appends to the authority's message.
     */
    private static final int REJEICAO_ALIQ_INTERESTADUAL_ICMS_COM_ORIGEM_DIFERENTE_PREVISTO = 697;

    // Rejeições para notas de não contribuintes com o CST ou CSOSN errado.
    private static final int REJEICAO_CSOSN_INCOMPATIVEL_OPERACAO_NAO_CONTRIBUINTE = 600;
    private static final int REJEICAO_CST_INCOMPATIVEL_OPERACAO_NAO_CONTRIBUINTE = 508;

    // Tipos de consulta
    public enum TipoConsulta {
        /**
         * The constant name itself is written as the XML tag that holds the searched value in
         * consultaCadastroSefaz, so renaming a constant changes the request that is sent.
         */
        CNPJ, CPF, IE
    }

    // Parâmetros
    private String paramUFsOmitemV160b = null;
    private static final String XML_RETURN_TAG_NAME = "retNFCom";
    private static final String XML_ROOT_TAG_NAME = "NFCom";
    private static final String XML_PROTOCOL_TAG_NAME = "protNFCom";
    /**
     * Returned by getChaveTagName; montaRetornoConsulta and inherited code look the access key up
     * under this tag inside infProt.
     */
    private static final String XML_CHAVE_TAG_NAME = "chNFCom";
    private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoNFe";
    private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISNFCOM";
    private static final String VERSAO_DEFAULT_NFE_CONS_CAD = "2.00";

	/**
	 * Turns the current time into the six-digit HHmmss number that forms part of the
	 * AcompanhamentoNota primary key in salvarAcompanhamentoNota. For example, 14:05:09 becomes
	 * 140509.
	 */
	private DateFormat hhmmss              = new SimpleDateFormat("HHmmss");
    /**
     * QR code text per note number. gerarUrlQRCode clears and refills it on every run, and
     * getQrCode reads it; a note with no entry gets no infNFComSupl group.
     */
    private Map<BigDecimal, String> qrCodePorNota;

    /**
     * True only while gerarLotes is running. buscarProcessamentoLotes and processaRetornoLotes
     * treat a company as asynchronous only when this flag is set, so calls made outside gerarLotes
     * always process protocols directly.
     */
    private boolean isGerandoLote;

    // Parâmetros
    private Set<String> paramListUFNFComAssincrona = new HashSet<String>();
    /**
     * Upper-cased UF codes from mge.ufs.aceitam.inutilizacao.nfe.pessoa.fisica.
     * inutilizarNumeracaoNFCom refuses a voiding for an 11-digit CPF issuer whose UF is not listed
     * here.
     */
    private Set<String> paramListUFAceitaInutilizacaoNFePessoaFisica = new HashSet<String>();
    /**
     * Notes found still awaiting authorization while asynchronous processing was in effect.
     * gerarLotes removes them from the list it passes to VendaMaisHelper, so only the other notes
     * are sent there.
     */
    private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<BigDecimal>();
    /**
     * Loaded from the due-date recalculation parameter. When it is true, gerarLotes runs
     * recalcularVencimentoFinanceiro in its own transaction before XML generation.
     */
    private boolean paramRecalcVencAntesAprovar;
    /**
     * Gate for both printDebug overloads; when it is false, nothing is written to the
     * SERVICOSNFCOMHELPER log.
     */
    private boolean paramPrintDebug;
    /**
     * Holds the third argument of the latest gerarLotes call.
     */
    private boolean geracaoAutomatica;
	/**
	 * Define o valor gravado em VLRLIQITEMNFE quando a nota entra em um lote ("S" ou "N").
	 */
	private boolean hasValorLiquidoItemNfe;
    /**
     * Indica se notas em contingência offline com status R (Aguardando correção)
     * também devem ser carregadas para a busca de processamento de lote.
     */
    private boolean incluirNotasAguardandoCorrecaoBuscaProcessamentoLote;
    /**
     * When true, buscarProcessamentoLotes queries model 62 batches even for companies set to
     * synchronous sending. It is set through setUpdateStatusNoteSynchAndAsynch.
     */
    private boolean updateStatusNoteSynchAndAsynch;
    /**
     * Status of the last voiding request. It is reset to 0 before reading each reply, and
     * InutilizacaoNFE rows are written only when it equals 102. Callers read it through
     * getcStatusInutilizacao.
     */
    private int cStatusInutilizacao;
    /**
     * Start date read in build. addCustomParams formats it as dd/MM/yyyy into the dataUrlCE option
     * of every SanNFe call that goes through it.
     */
    private Timestamp paramDtVigenciaUrlCE;

    /**
     * Factory that every caller should use. The no-argument constructor only creates the SCAN
     * maps, while build also sets the facade, reads every parameter and loads the SCAN series. It
     * requires mge.comercial.nfe.validacao.basica and top.nfe.pendente.retorno to hold numbers,
     * because intValue is called on them directly. It also throws when series.nfe.scan has a line
     * without '='.
     */
    public static ServicosNFComHelper build() throws Exception {

        ServicosNFComHelper helper = new ServicosNFComHelper();

        helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
        // Any value other than zero turns on the basic schema validation step in gerarLotes,
        // together with the removal of companies that are left without valid notes.
        helper.aplicarValidacaoBasica = validacaoXml.intValue() != 0;

        helper.carregaSeriesScan();

        helper.versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
        // An empty version parameter is turned into null by getEmptyAsNull and then replaced with
        // "1.0" before ComercialNFEUtils normalises it.
        if (helper.versionId == null) {
            helper.versionId = "1.0";
        }
        helper.versionId = ComercialNFEUtils.modificaStrVersao(helper.versionId);
        // Default pending-return operation type. buscaTopPendenteDeRetornoValidando later
        // overwrites this field per note.
        helper.topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();

        // Kept as plain text and searched with indexOf in processaNumeracaoNota, so any substring
        // match counts. With "SP,RJ", UF "RJ" is found.
        helper.paramUFsOmitemV160b = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.omite.v160b.nfe"));

        helper.paramPrintDebug = MGECoreParameter.getParameterAsBoolean("com.print.debug.ger.xml");

        // Read through an instance call with two extra numeric arguments; only the exact text "S"
        // turns on logo removal in the e-mail bodies.
        String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE", 4, 0);
        if (strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)) {
            helper.paramRemoverLogoMeldariaEmail = true;
        }

        // UFs que usam envio assíncrono da NFCom
        String ufsAssinc = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.lista.uf.nfcom.async"));
        if (ufsAssinc != null) {
            // Split on commas, then each entry is trimmed and upper-cased. For example, " sp, rj"
            // yields {SP, RJ}. An empty parameter leaves the set empty, which means no UF is
            // asynchronous.
            String[] vs = ufsAssinc.split(",");
            for (String uf: vs) {
                helper.paramListUFNFComAssincrona.add(uf.toUpperCase().trim());
            }
        }

        helper.paramRecalcVencAntesAprovar = MGECoreParameter.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.antes.da.aprovacao");

        String ufsAceitaInutNFeCPF = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.ufs.aceitam.inutilizacao.nfe.pessoa.fisica"));
        if (ufsAceitaInutNFeCPF != null) {
            // Same comma parsing as the asynchronous list: entries are trimmed and upper-cased,
            // and an empty parameter leaves the set empty, so CPF issuers are refused in every UF.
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

    /**
     * Base option map for per-company SanNFe calls. It marks the XML as already signed, sets UF,
     * CNPJ and NFCom environment, and fixes opcaoEnvio to 1; callers overwrite opcaoEnvio or tpAmb
     * when they need other values.
     */
    @Override
    protected Map<String, String> buildParams(Empresa empresa) {

        Map<String, String> params = new HashMap<String, String>();

        params.put("xmlAssinado", "true");
        params.put("uf", empresa.uf);
        params.put("cnpj", empresa.cgc);
        params.put("tipoAmbiente", empresa.ambienteNFCom);
        params.put("opcaoEnvio", "1");

        // The prontaEntrega key is added only while the session property is true; SanNFe receives
        // it alongside the other options.
        if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
            params.put("prontaEntrega", "");
        }

        // The XML debug flag is added only when its parameter can be read; any failure just leaves
        // the key out, so a missing parameter never stops a service call.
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
        // Keeps only the given note numbers whose header has STATUSNOTA 'L' and passes
        // ComercialUtils.ehNFCom. Numbers with no header, another status or another document type
        // are dropped without a warning.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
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
     * 401 or more, and 1 when all are lower. Mixed companies throw. For example, companies at 400
     * and 401 give one count on each side and an exception, while 401 and 500 give 2.
     */
    public static int resolveVersoesNFe(Collection<BigDecimal> numerosNotas) throws Exception {
        if (numerosNotas == null || numerosNotas.isEmpty()) {
            return -1;
        }

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // Companies come from a subquery over the note headers, so each company appears once
        // however many of its notes are passed in.
        FinderWrapper finderEmpresa = new FinderWrapper("Empresa", "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
        finderEmpresa.setFinderArguments(new Object[]{numerosNotas});

        Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
        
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

    /**
     * Restores a note's stored XML instead of generating it again. It parses the XML clob of the
     * related ArquivoNFe row with the inherited xmlIn builder, detaches the root so it can be
     * placed in other documents, and marks it as signed so that validation and signing skip it. It
     * throws when the row or the clob is missing or empty.
     */
    private void carregarXmlNota(final DynamicVO notaVO, final DocumentoEletronico nfe) throws Exception {
        DynamicVO arquivoNfeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());
        if (arquivoNfeVO == null || arquivoNfeVO.asClob("XML") == null || arquivoNfeVO.asClob("XML").length <= 0) {
            throw new IllegalStateException("Não foi encontrado XML para a nota " + nfe.numeroUnico);
        }
        Document nfComDoc = xmlIn.build(new CharArrayReader(arquivoNfeVO.asClob("XML")));
        nfe.xml = nfComDoc.detachRootElement();
        nfe.xmlAssinado = true;
        // A blank QRCODE becomes null, which gerarUrlQRCode reads as "no QR code yet" and so asks
        // SanNFe for one.
        nfe.urlQRCode = StringUtils.getEmptyAsNull(arquivoNfeVO.asString("QRCODE"));
    }

    /**
     * Writes the authorization result into the existing ArquivoNFe row: XMLPROTAUTNOT receives the
     * protocol wrapper alone, and XMLENVCLI receives an nfcomProc holding a copy of the note XML
     * followed by the protocol. The row must already exist, since findEntityByPrimaryKey throws
     * otherwise, and the callers run this inside a transaction.
     */
    private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element infoProt, Empresa empresa) throws Exception, PersistenceException {
        PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
        DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();

        // Monta o protocolo
        Element protNFCom = new Element(getProtocoloTagName(), getNamespace());
        XMLUtils.setAttibuteValue(protNFCom, "versao", getTagVersao(getProtocoloTagName(), docEletronico.codModDoc, empresa));

        // infProt is detached from the authority's reply first, because a JDOM element can have
        // only one parent and is added to protNFCom next.
        infoProt.detach();

        protNFCom.addContent(infoProt);

        String protocoloXml = xmlOut.outputString(protNFCom);
        // Placeholder markers for carriage return and line feed are turned back into the platform
        // line separator before the text is stored.
        protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

        arquivoNFeVO.setProperty("XMLPROTAUTNOT", protocoloXml.toCharArray());

        // Monta o XML nfcomProc com a nota e o protocolo
        Element nfcomProc = new Element("nfcomProc");

        XMLUtils.setAttibuteValue(nfcomProc, "versao", NFComUtils.getVersaoTag());

        // The note XML is cloned, so nfe.xml keeps its own tree and can still be printed or saved
        // elsewhere.
        nfcomProc.addContent((org.jdom.Element) docEletronico.xml.clone());
        nfcomProc.addContent(protNFCom);

        // The namespace is set after the whole tree is assembled, so the clone and the protocol
        // end up in the same NFCom namespace.
        XMLUtils.setNamespaceRecursively(nfcomProc, getNamespace());

        String xmlEnvio = xmlOut.outputString(nfcomProc).replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

        Map<String, String> params = buildParams(empresa);
        addCustomParams(params, docEletronico.codModDoc, empresa.versaoNFe);

        arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);

        printDebug(docEletronico);
    }

    /**
     * Only creates the two SCAN maps; the facade, parameters and series are filled in by build.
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
        // StringUtils.getLines splits the parameter into one entry per line, and each line holds
        // one series pair.
        Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);
        for (String entry : mapSeriesScan) {
            String[] sefazScan = entry.split("=");
            // A line without '=' aborts build. A line such as "1=900=x" still works, because only
            // the first two parts are used.
            if (sefazScan.length < 2) {
                throw new Exception("Parâmetro para mapeamento de série para SCAN com formato inválido.\nConteúdo do parâmetro: " + paramSerie + "\n"
                        + MSG_FOMATO_PARAM_SERIE_SCAN);
            }
            scanPorSefaz.put(sefazScan[0], sefazScan[1]);
            sefazPorScan.put(sefazScan[1], sefazScan[0]);

        }
    }


    /**
     * Stores the contingency mode the user picked for each company code.
     * verificaContingenciaUsuario reads it for companies configured to ask ('D'). It must be
     * called before gerarLotes; putAll replaces an earlier choice for the same company.
     */
    public void adicionaContingencias(final Map<BigDecimal, String> contingenciasPorEmpresa) throws Exception {
        this.contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
    }


    /**
     * Rebuilds LoteNFe objects from batches already stored for the loaded notes. Notes without
     * numeroLote are marked not to send and skipped. One LoteNFe is created per distinct batch
     * number within each document model; it takes the emission type of its first note, and every
     * later note in that batch must have the same type or the method throws. It returns the number
     * of batches created.
     */
    @Override
    // Processar para cada uma de suas empresas
    protected int carregaLotes() throws Exception {

        Trace.Span carregaLotesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.carregaLotes");
        int lotesCarregados = 0;
        try {
            for (final Empresa empresa : empresas) {

                // Monta os lotes de envio
                for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {

                    // Faz loop nas Notas Fiscais para montar os lotes
                    final Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();
                    for (final DocumentoEletronico docEletronico : modeloDocumento.notas) {

                        if (docEletronico.numeroLote == null) {
                            docEletronico.enviar = false;
                            continue;
                        }

                        // Busca o lote no Mapa ou no banco e adiciona ao ModeloDocumento.
                        LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);

                        // The header is read for every note, because the emission-type column is
                        // compared even when the batch is already known.
                        DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", docEletronico.numeroUnico);
                        if (loteNFe == null) {

                            DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", docEletronico.numeroLote);

                            loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
                            // Adiciona o lote ao mapa de lotes processados
                            lotesProcessados.put(loteNFe.numeroLote, loteNFe);

                            // Adiciona o lote à lista de lotes do ModeloDocumento.
                            modeloDocumento.lotes.add(loteNFe);

                            loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
                            lotesCarregados++;
                        } else {
                            // For example, a batch whose first note has type 1 and whose second
                            // note has type 2 fails here with the batch number in the message.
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


    /**
     * Delegates to the inherited processarCompensacoes; gerarLotes calls it after the batch
     * results have been processed.
     */
    @Override
    protected void processarCompensacao() throws Exception {
        processarCompensacoes();
    }

    /**
     * Carries the arguments of gerarXMLNota into the anonymous transaction block of gerarXmlNotas.
     * ultDocProcessado is written back by gerarXMLNota so the error handler knows which note
     * failed, because the shared iterator advanced inside.
     */
    private static class XMLNotaParam {
        ModeloDocumento modeloDocumento;
        Empresa empresa;
        GeradorXmlNFCom geradorXmlNFCom;
        DocumentoEletronico nfe;
        Iterator<DocumentoEletronico> ite;
        Timestamp dhAtualServidorSefaz;
        boolean tipoEmissaoResolvido;
        BigDecimal ultDocProcessado;
    }

    /**
     * Note number and message of a note that failed during asynchronous batch generation;
     * addNotaComErroSessao appends instances to the session list.
     */
    public static class NotaErro {
        private BigDecimal nuNota;
        private String erro;

		public NotaErro(BigDecimal nuNota, String erro) {
			super();
			this.nuNota = nuNota;
			this.erro = erro;
		}

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public String getErro() {
            return erro;
        }
    }

    /**
     * Before batching, asks the authority about every note already marked as sent, each in its own
     * transaction. A status the mapping does not recognise (-1) keeps the note for sending; any
     * recognised status drops it from sending, and status 100 also stores the protocol, the
     * receipt time and the authorized XML. Afterwards it recomputes each company's notasAhEnviar
     * flag, which the batching step uses to skip companies.
     */
    private void consultarNotasQueJaForamEnviadas() throws Exception {
        Trace.Span consultarNotasQueJaForamEnviadasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.consultarNotasQueJaForamEnviadas");
        consultarNotasQueJaForamEnviadasTracer.markAsParent();

        int notasContador = 0;
        try {
            for (final Empresa empresa : empresas) {
                for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    for (final DocumentoEletronico nfe : modeloDocumento.notas) {
                        notasContador++;
                        japeSession.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                try {
                                    // Notes in any other status are not queried and keep whatever
                                    // enviar flag they already had.
                                    if (!StatusNFCom.ENVIADA.getValue().equals(nfe.status))
                                        return;
                                    DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nfe.numeroUnico);
                                    consultarStatusNotaPelaChave(empresa, cabVO);

                                    Element xmlRetorno = respostaServico.getElement();
                                    // The namespace is stripped from the whole reply so that plain
                                    // names such as cStat and protNFCom can be found.
                                    XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
                                    int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                                    // The raw cStat is converted by StatusServicoNFCom into the
                                    // helper's own code set, where -1 means not recognised.
                                    codigoStatus = StatusServicoNFCom.getStatusServicoNFCom(codigoStatus);
                                    if (codigoStatus == -1) {
                                        nfe.enviar = true;
                                        return;
                                    } else {
                                        nfe.enviar = false;
                                    }
                                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

                                    Element xmlProtocolo = null;

                                    try {
                                        // A reply without protNFCom or infProt fails on the
                                        // chained call. The whole reply is printed to the log
                                        // under the [XML RESPOSTA PROTOCOLO] tag and a clearer
                                        // exception, with the original as its cause, is raised.
                                        xmlProtocolo = xmlRetorno.getChild("protNFCom").getChild("infProt");
                                    } catch (Exception e) {
                                        System.out.println("[XML RESPOSTA PROTOCOLO]");
                                        XMLUtils.printFromDebug(xmlRetorno);
                                        Exception xmlInvalidoException = new Exception(
                                                "XML de resposta da SEFAZ inválido. O XML foi impresso no log do sistema com a tag [XML RESPOSTA PROTOCOLO]");
                                        xmlInvalidoException.initCause(e);
                                        throw xmlInvalidoException;
                                    }

                                    Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
                                    String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
                                    // Only 100 updates the note; other recognised codes just keep
                                    // the note out of this run's sending.
                                    switch (codigoStatus) {
                                        case 100:
                                            notaVO.setProperty("NUMPROTOCNFCOM", numeroProtocolo);
                                            notaVO.setProperty("DHPROTOC", dhRecebimento);
                                            notaVO.setProperty("STATUSNFCOM", StatusNFCom.APROVADA.getValue());
                                            nfe.status = StatusNFCom.APROVADA.getValue();
                                            salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
                                            notaEntity.setValueObject((EntityVO) notaVO);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    // A synchronous run propagates the error and aborts. An
                                    // asynchronous run records the note in the session error list,
                                    // excludes it from sending and rolls back only this note's
                                    // transaction.
                                    if (!isGeracaoLoteAssincrona()) {
                                        throw e;
                                    } else {
                                        e.printStackTrace();
                                        addNotaComErroSessao(new NotaErro(nfe.numeroUnico, e.getMessage()));
                                        nfe.enviar = false;
                                        throw new JapeSession.CanceledTransactionException();
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // Sets a company's notasAhEnviar to true as soon as one of its notes still has enviar
            // set; gerarLotes skips companies whose flag is false.
            for (Empresa empresa : empresas) {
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
        } finally {
            consultarNotasQueJaForamEnviadasTracer.end(notasContador);
        }
    }

    @Override
    protected void removeEmpresasSemNotasValidas() {
        Iterator<Empresa> ite = empresas.iterator();
        while (ite.hasNext()) {
            Empresa e = ite.next();
            if (isGeracaoLoteAssincrona() || aplicarValidacaoBasica) {
                for (ModeloDocumento documento : e.modelosDocumento.values()) {
                }
            }
        }
    }

    /**
     * Decides modeloDocumento.tipoEmissao for model 62 from the company's sending mode. 'A' asks
     * the authority first and applies contingency rules when the answer is not 107. 'B' applies
     * the contingency rules first and returns to normal emission (1) when the authority answers
     * 107. Any other mode uses the contingency rules only. Other models keep 1. A result below 1
     * is an error unless a user choice is still pending.
     */
    @Override
    protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
        int statusSEFAZ = -1;
        int codModDoc = modeloDocumento.codigo;
        modeloDocumento.tipoEmissao = 1;
        if (codModDoc == 62) {

            if ("A".equals(empresa.tipoEnvioNFCom)) {
                // Tenta fazer o envio via normal
                statusSEFAZ = this.getStatusSEFAZ(empresa, codModDoc);

                // 107 - serviço em operação
                if (statusSEFAZ == 107) {
                    modeloDocumento.tipoEmissao = 1;
                } else {
                    this.determinaContingencia(empresa, modeloDocumento);
                }
            } else if ("B".equals(empresa.tipoEnvioNFCom)) {
                this.determinaContingencia(empresa, modeloDocumento);
                // Mode 'B' probes the authority here only when no user choice is pending and the
                // contingency rules gave no usable type.
                if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
                    statusSEFAZ = this.getStatusSEFAZ(empresa, codModDoc);
                    modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao;
                }
            } else {

                this.determinaContingencia(empresa, modeloDocumento);
            }

            // For example, a company in mode 'C' whose contingency setting maps to no type 2 ends
            // with -1 and fails here with its code and UF.
            if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
                String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
                throw new Exception(String.format(msg, empresa.codigo.intValue(), empresa.uf));
            }
        }
    }

    /**
     * Queries the status of service 1. An unsupported-UF error propagates, while any other SanNFe
     * failure returns -1, which the callers read as "not in operation".
     */
    private int getStatusSEFAZ(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
        int statusSEFAZ = -1;
        try {
            statusSEFAZ = this.consultaStatusServico(empresa, 1, codModDoc);
        } catch (IlegalUfException e) {
            throw e;
        } catch (SanNFeException e) {
            // Falha na consulta: mantém o status -1
        }
        return statusSEFAZ;
    }

    /**
     * First resolves whether the user must choose a contingency; only when no choice is pending
     * does it turn the company setting into an emission type.
     */
    private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
        this.verificaContingenciaUsuario(empresa);
        if (!empresa.solicitarContingenciaUsuario)
            this.resolverTipoDeEnvioNFCom(empresa, modeloDocumento);
    }

    /**
     * Mode 'D' means the contingency comes from the user. The value given to adicionaContingencias
     * replaces contingenciaNFCom, and when there is none, solicitarContingenciaUsuario makes
     * solicitarContingencias raise a client event. Any other mode clears the request flag.
     */
    private void verificaContingenciaUsuario(Empresa empresa) {
        if ("D".equals(empresa.contingenciaNFCom)) {
            empresa.contingenciaNFCom = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
            empresa.solicitarContingenciaUsuario = (empresa.contingenciaNFCom == null);
        } else {
            empresa.solicitarContingenciaUsuario = false;
        }
    }

    /**
     * Turns the company contingency setting into an emission type through
     * NFComUtils.getTipoDeEmissao. Only type 2 is kept, or changed back to 1 in mode 'B' when the
     * authority answers 107. Every other result becomes -1, which resolveTiposEmissao reports as
     * undeterminable.
     */
    private void resolverTipoDeEnvioNFCom(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
        int statusSEFAZ = -1;
        int codModDoc = modeloDocumento.codigo;

        modeloDocumento.tipoEmissao = NFComUtils.getTipoDeEmissao(empresa.contingenciaNFCom);

        String tipoEnvio = empresa.tipoEnvioNFCom;

        if (modeloDocumento.tipoEmissao == 2) {
            if ("B".equals(tipoEnvio)) {// Tentar voltar pro modo normal
                statusSEFAZ = this.getStatusSEFAZ(empresa, codModDoc);
                if (statusSEFAZ == 107) {
                    // SEFAZ em operação
                    modeloDocumento.tipoEmissao = 1;
                    return;
                }
            }
        } else {
            modeloDocumento.tipoEmissao = -1;
        }
    }

    /**
     * Same as getStatusSEFAZ, but on the contingency service number that SvcPorUf gives for the
     * company's UF; enviar uses it for notes issued in that contingency.
     */
    private int getStatusSVC(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
        int statusSVC = -1;
        int servico = SvcPorUf.buscaSvcPorUf(empresa.uf);
        try {
            statusSVC = this.consultaStatusServico(empresa, servico, codModDoc);
        } catch (IlegalUfException e) {
            throw e;
        } catch (SanNFeException e) {
            // Falha na consulta: mantém o status -1
        }
        return statusSVC;
    }

    /**
     * Returns the cStat of a status query for the UF and service, using StatusServicoCache under
     * the UF plus "nfcom". A cache hit also restores respostaServico, so callers that read it see
     * the cached reply. Only 107 answers are cached, so failures are asked again each time. When
     * the reply carries dhRecbto, the UF clock in NfeTimeZone is updated from it.
     */
    private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {
        String chaveCacheNFCom = empresa.uf + "nfcom";
        StatusServicoCache.CacheInfo cacheInfo = StatusServicoCache.getInstance().getUltimoStatus(chaveCacheNFCom, servico);
        if (cacheInfo != null) {
            this.respostaServico = cacheInfo.nfeServiceReturn;
            return cacheInfo.cStat;
        }

        // The request carries the NFCom environment, the STATUS service name and the NFCom version
        // tag, and is then placed in the NFCom namespace.
        Element consStatServ = new Element("consStatServNFCom");
        XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambienteNFCom);
        XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");
        XMLUtils.setAttibuteValue(consStatServ, "versao", NFComUtils.getVersaoTag());

        Map<String, String> params = new HashMap<String, String>();
        params.put("tpAmb", empresa.ambienteNFCom);

        params.put("uf", empresa.uf);
        params.put("cnpj", empresa.cgc);
        params.put("tipoAmbiente", empresa.ambienteNFCom);
        params.put("opcaoEnvio", String.valueOf(servico));
        if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
            params.put("prontaEntrega", "");
        }

        try {
            params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        } catch (Exception e) {
            // Parâmetro opcional; falha na leitura é ignorada
        }

        // Adds the shared options (document type, version, CE date and preserved characters) on
        // top of the ones set above.
        this.addCustomParams(params, codModDoc, empresa.versaoNFe);

        XMLUtils.setNamespaceRecursively(consStatServ, Constants.NAMESPACE_NFCOM);

        respostaServico = SanNFe.validatorVersion().nfcomStatusServico(new Document(consStatServ), params);
        // The reply must carry cStat in the NFCom namespace, because its text is read without a
        // null check.
        Element cStat = this.respostaServico.getElement().getChild("cStat", Constants.NAMESPACE_NFCOM);

        Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(this.respostaServico.getElement(), ".//dhRecbto");

        if (dhRecebElement != null) {
            // The receipt time is parsed with the inherited formatDhRecebimento and becomes the
            // UF's reference time for later timestamps.
            NfeTimeZone.getInstance().updateUfTime(empresa.uf, new Timestamp(formatDhRecebimento.parse(dhRecebElement.getText()).getTime()));
        }

        int cStatRet = Integer.valueOf(cStat.getText());
        if (cStatRet == 107) {
            StatusServicoCache.getInstance().updateCache(chaveCacheNFCom, servico, cStatRet, respostaServico);
        }

        return cStatRet;
    }

    /**
     * Inserts the QR code group into every generated note XML and saves it, one transaction per
     * note, so one failing save does not undo the others. It must run after gerarUrlQRCode has
     * filled qrCodePorNota.
     */
    private void adicionaInfSuplementarNoXml() throws Exception {
        for (final Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (final DocumentoEletronico nfe : modeloDocumento.notas) {
                    if (nfe.xml != null) {
                        this.addInfNfeSupl(empresa, nfe.xml, nfe.numeroUnico);
                        // The namespace is applied again, so the new infNFComSupl children share
                        // the note's NFCom namespace before saving.
                        XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE_NFCOM);
                        japeSession.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                salvarXmlNota(nfe);
                            };
                        });
                    }
                }
            }
        }
    }

    /**
     * infNFComSupl is inserted at content position 1 of the note root, after its first content
     * node, and only when a QR code exists for the note.
     */
    public void addInfNfeSupl(Empresa empresa, Element nfe, BigDecimal nuNota) throws Exception {
        Element infNfeSupl = new Element("infNFComSupl");
        // Adiciona o grupo suplementar apenas quando houver QRCode para a nota
        if (this.addQrCode(infNfeSupl, nuNota))
            nfe.addContent(1, infNfeSupl);
    }

    /**
     * The code goes into qrCodNFCom as CDATA, so characters such as '&' in the text need no
     * escaping. It returns whether anything was added.
     */
    private boolean addQrCode(Element infNfeSupl, BigDecimal nuNota) throws Exception {
        String qrCode = this.getQrCode(nuNota);
        if (!qrCode.isEmpty()) {
            XMLUtils.addCDATAContentElement(infNfeSupl, "qrCodNFCom", qrCode);
            return true;
        } else
            return false;
    }

    /**
     * Returns an empty string, never null, when no QR code was generated for the note, so the
     * caller's isEmpty check is enough.
     */
    private String getQrCode(BigDecimal nuNota) throws Exception {
        String qrCode = "";
        if (qrCodePorNota != null && qrCodePorNota.containsKey(nuNota)) {
            qrCode = qrCodePorNota.get(nuNota);
        }

        return qrCode;

    }

    /**
     * Generates XML for every loaded note through the GeradorXmlNFCom singleton. Without an active
     * transaction each note gets its own; in asynchronous mode a failing note is recorded, removed
     * through the shared iterator and rolled back alone. With a transaction already open, as in
     * the offline contingency path, gerarXMLNota runs directly and errors propagate. When
     * tipoEmissaoResolvido is false, each note resolves the emission type again.
     */
    @Override
    protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
        Trace.Span gerarXmlNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarXmlNotas");
        gerarXmlNotasTracer.markAsParent();

        int notasContador = 0;
        try {
            GeradorXmlNFCom geradorXmlNFCom = GeradorXmlNFCom.getInstance();
            for (Empresa empresa : empresas) {
                // Each company's registered environment is checked before any of its XML is
                // produced.
                RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
                // The authority clock for the UF is read once per company and placed in each
                // note's parameters.
                Timestamp dhAtualServidorSefaz = new Timestamp(
                        NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    // The iterator is handed to gerarXMLNota, which calls next itself, so each
                    // pass advances exactly once and removal can happen inside the note's
                    // processing.
                    for (final Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext(); ) {
                        notasContador++;

                        final XMLNotaParam params = new XMLNotaParam();
                        params.modeloDocumento = modeloDocumento;
                        params.empresa = empresa;
                        params.geradorXmlNFCom = geradorXmlNFCom;
                        params.ite = ite;
                        params.dhAtualServidorSefaz = dhAtualServidorSefaz;
                        params.tipoEmissaoResolvido = tipoEmissaoResolvido;

                        if (JapeSession.getCurrentSession() == null || !JapeSession.getCurrentSession().hasTransaction()) {
                            japeSession.execWithTX(new JapeSession.TXBlock() {
                                @Override
                                public void doWithTx() throws Exception {
                                    try {
                                        gerarXMLNota(params);
                                    } catch (Exception e) {
                                        if (!isGeracaoLoteAssincrona()) {
                                            throw e;
                                        } else {
                                            if (isGeracaoLoteAssincrona()) {
                                                e.printStackTrace();
                                            }
                                            // ultDocProcessado identifies the failing note,
                                            // because the iterator has already moved past it
                                            // inside gerarXMLNota.
                                            addNotaComErroSessao(new NotaErro(params.ultDocProcessado, e.getMessage()));
                                            ite.remove();
                                            throw new JapeSession.CanceledTransactionException();
                                        }
                                    }
                                }
                            });
                        } else {
                            gerarXMLNota(params);
                        }
                    }

                }
            }

            // Liberando memória
            geradorXmlNFCom.releaseResources();
        } finally {
            gerarXmlNotasTracer.end(notasContador);
        }
    }

    /**
     * Three cases. New or correctable notes (no status, validation error or awaiting correction)
     * not stored as type 2 get a key and fresh XML. Type-2 notes in those correctable statuses are
     * regenerated with their existing key. Every other note reuses its stored XML, and a sent note
     * stays in the run only when its stored type matches the model's type.
     */
    private void gerarXMLNota(XMLNotaParam params) throws Exception {
        Trace.Span gerarXMLNotaTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarXMLNota");
        try {
            ModeloDocumento modeloDocumento = params.modeloDocumento;
            Empresa empresa = params.empresa;
            GeradorXmlNFCom geradorXmlNFCom = params.geradorXmlNFCom;
            Iterator<DocumentoEletronico> ite = params.ite;
            Timestamp dhAtualServidorSefaz = params.dhAtualServidorSefaz;
            boolean tipoEmissaoResolvido = params.tipoEmissaoResolvido;
            DocumentoEletronico nfe = ite.next();
            params.ultDocProcessado = nfe.numeroUnico;

            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

            if ((nfe.status == null || Arrays.asList(StatusNFCom.COM_ERRO_VALIDACAO.getValue(), StatusNFCom.AGUARDANDO_CORRECAO.getValue()).contains(nfe.status)) && notaVO.asInt("TPEMISNFCOM") != 2) {
                boolean salvaChaveCab = true;
                // An unnumbered note (NUMNOTA 0) gets the placeholder 1 only in memory to build a
                // key. processaNumeracaoNota later sets the real number and key, so the header is
                // not saved here.
                if (notaVO.asInt("NUMNOTA") == 0) {
                    salvaChaveCab = false;
                    notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
                    nfe.chave = null;
                    printDebug(nfe);
                }

                if (!tipoEmissaoResolvido) {
                    resolveTiposEmissao(empresa, modeloDocumento);
                }

                // A key built for another emission type is thrown away and built again, because
                // the key includes the emission type.
                if (nfe.chave != null && nfe.chave.getTipoEmissao() != modeloDocumento.tipoEmissao) {
                    nfe.chave = null;
                }

                if (nfe.chave == null) {
                    // ChaveNFCom builds the key from the header and the model's emission type; a
                    // null result aborts the note.
                    nfe.chave = ChaveNFCom.montaChaveNFCom(notaVO, modeloDocumento.tipoEmissao);
                    if (nfe.chave == null) {
                        throw new IllegalStateException("Chave NFCom da nota não foi gerada.");
                    }
                }

                nfe.xml = geradorXmlNFCom.gerarXmlNota(nfe.numeroUnico, ChaveNFCom.parseChave(nfe.chave.getChave()));
                // Keeps the flag of the note just generated; gerarLotesSefaz writes its latest
                // value into VLRLIQITEMNFE.
                this.hasValorLiquidoItemNfe = geradorXmlNFCom.hasValorLiquidoItemNfe();

                if (salvaChaveCab) {
                    salvaChaveCabNota(notaVO, nfe, empresa.ambienteNFCom);
                    notaEntity.setValueObject((EntityVO) notaVO);
                }
            } else if (notaVO.asInt("TPEMISNFCOM") == 2 && nfe.status != null && Arrays.asList(StatusNFCom.COM_ERRO_VALIDACAO.getValue(), StatusNFCom.AGUARDANDO_CORRECAO.getValue()).contains(nfe.status)) {
                if (nfe.chave == null) {
                    String status = "R".equals(nfe.status) ? "Aguardando Correção" : "Erro de Validação";
                    throw new Exception("Erro interno: a nota " + nfe.numeroUnico + " está marcada como Danfe de segurança e possui status \"" + status + "\" mas não tem uma chave NFCom.");
                }

                if (!tipoEmissaoResolvido) {
                    resolveTiposEmissao(empresa, modeloDocumento);
                }

                // Status 'V' under a type-2 model means the note is being regenerated in
                // contingency after a validation error. This case is allowed even though emission
                // is not normal, and its stored status is cleared afterwards.
                boolean gerandoDanfeSegParaCorrecaoValidacao = "V".equals(nfe.status) && modeloDocumento.tipoEmissao == 2;
                if (modeloDocumento.tipoEmissao != 1 && !gerandoDanfeSegParaCorrecaoValidacao) {
                    throw new Exception("Nota em contingência offline só pode ser enviada se o serviço ativo for SEFAZ e o serviço ativo no momento não é SEFAZ.");
                }

                nfe.xml = geradorXmlNFCom.gerarXmlNota(nfe.numeroUnico, (ChaveNFCom) nfe.chave);
                this.hasValorLiquidoItemNfe = geradorXmlNFCom.hasValorLiquidoItemNfe();

                if (gerandoDanfeSegParaCorrecaoValidacao) {
                    updateStatusNota(nfe, null);
                }
            } else {
                // Notes in other statuses simply reload their stored XML and stay in the run.
                if (!StatusNFCom.ENVIADA.getValue().equals(nfe.status)) {
                    carregarXmlNota(notaVO, nfe);
                    return;
                }

                // For a sent note, a stored type equal to the model's type means it only needs its
                // XML reloaded and no new send; any other type removes it from this run.
                int tipoEmissaoNota = notaVO.asInt("TPEMISNFCOM");
                if (tipoEmissaoNota == modeloDocumento.tipoEmissao) {
                    nfe.enviar = false;
                    carregarXmlNota(notaVO, nfe);
                } else {
                    ite.remove();
                }
            }

        } finally {
            gerarXMLNotaTracer.end();
        }
    }

    /**
     * Loads stored XML for notes whose authorization is fetched separately from sending. A note
     * whose stored type differs from the model's is dropped unless it is type 2 and awaiting
     * authorization or sent (or awaiting correction, when that option is on); in that case every
     * batch of the model is switched to the model's type. It throws when no note remains.
     */
    @Override
    protected void carregarXmlNotas() throws Exception {
        Trace.Span carregarXmlNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.carregarXmlNotas");

        int numNotasCarregadas = 0;
        try {
            for (Empresa empresa : empresas) {
                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                    while (ite.hasNext()) {
                        DocumentoEletronico docEletronico = ite.next();
                        // The emission type is resolved again for every note, which may query the
                        // authority each time unless the status cache answers.
                        resolveTiposEmissao(empresa, modeloDocumento);
                        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
                        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                        int tipoEmissaoNota = notaVO.asInt("TPEMISNFCOM");
                        // Model 65 notes skip the type comparison and always have their XML
                        // loaded.
                        if (docEletronico.codModDoc != 65 && tipoEmissaoNota != modeloDocumento.tipoEmissao) {
                            if (tipoEmissaoNota == 2 && (StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue().equals(docEletronico.status) || StatusNFCom.ENVIADA.getValue().equals(docEletronico.status)
                                    || (StatusNFCom.AGUARDANDO_CORRECAO.getValue().equals(docEletronico.status) && this.incluirNotasAguardandoCorrecaoBuscaProcessamentoLote))) {
                                for (LoteNFe loteNFe : modeloDocumento.lotes) {
                                    loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
                                }
                            } else {
                                ite.remove();
                                continue;
                            }
                        }
                        carregarXmlNota(notaVO, docEletronico);
                        // A reloaded note must already carry a key; its absence is treated as an
                        // internal error.
                        if (docEletronico.chave == null) {
                            throw new IllegalStateException("Chave NF-e da nota não foi carregada.");
                        }

                        numNotasCarregadas++;
                    }
                }
            }

            if (numNotasCarregadas == 0) {
                throw new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento.");
            }

        } finally {
            carregarXmlNotasTracer.end();
        }
    }

    /**
     * Schema-validates unsigned note XML through SanNFe per company and model, counting valid
     * notes in empresa.notasValidas. It runs only for asynchronous generation or when basic
     * validation is on. Already-signed XML counts as valid without checking. Failures go to the
     * inherited tratarXmlInvalido with the iterator, so it can drop the note.
     */
    @Override
    protected void validarXmlsNotas() throws Exception {
        Trace.Span validarXmlsNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.validarXmlsNotas");
        try {
            for (Empresa empresa : empresas) {
                if (!isGeracaoLoteAssincrona() && !aplicarValidacaoBasica) {
                    continue;
                }

                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    Map<String, String> params = new HashMap<String, String>();
                    // The batch id is a fixed placeholder, because validation does not depend on a
                    // real batch.
                    params.put("idLote", "1");
                    params.put("uf", empresa.uf);
                    params.put("cnpj", empresa.cgc);
                    params.put("tipoAmbiente", empresa.ambienteNFCom);

                    if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
                        params.put("prontaEntrega", "");
                    }

                    try {
                        params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                    } catch (Exception e) {
                        // Ignora
                    }

                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));

                    Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                    while (ite.hasNext()) {
                        DocumentoEletronico nfe = ite.next();
                        addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);
                        if (nfe == null) {
                            ite.remove();
                            continue;
                        }

                        if (nfe.xmlAssinado) {
                            empresa.notasValidas++;
                            continue;
                        }

                        // The namespace is applied before validation, so elements built without it
                        // still match the schema.
                        XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE_NFCOM);
                        try {
                            Document nfComDoc = new Document(nfe.xml);
                            SanNFe.validatorVersion().validarNFCom(nfComDoc, params);
                            empresa.notasValidas++;
                        } catch (Exception e) {
                            if(this.isGeracaoLoteAssincrona()) {
                                e.printStackTrace();
                            }
                            tratarXmlInvalido(ite, nfe, e);
                        } finally {
                            // Detached in finally, because wrapping the element in a Document gave
                            // it a parent and later steps wrap it again.
                            nfe.xml.detach();
                        }
                    }
                }
            }
        } finally {
            validarXmlsNotasTracer.end();
        }
    }

    /**
     * Same as the two-argument form with printing requested.
     */
    public void gerarLotes(Collection<BigDecimal> numerosNotas) throws Exception {
        gerarLotes(numerosNotas, true);
    }

    /**
     * Same as the three-argument form with automatic generation off.
     */
    public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao) throws Exception {
        gerarLotes(numerosNotas, solicitarImpressao, false);
    }

    /**
     * Main emission flow. After the blocked-movement check and licence validation, one Jape
     * session loads the notes, may stop to ask for contingency, updates dates, then generates,
     * numbers, QR-codes, validates, signs, re-checks sent notes, batches, sends and processes
     * protocols, and finally prints and e-mails. The closing block always registers occurrences
     * and, after a connection failure, clears the note statuses. Remittance and financial grouping
     * follow.
     */
    public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao, boolean geracaoAutomatica) throws Exception {
        ComplianceRegistrosHelper.isMovBloq("CAB", numerosNotas);
        Trace.Span gerarLoteTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarLotes");
        gerarLoteTracer.setContext("GerarLote");
        gerarLoteTracer.markAsParent();
        if (numerosNotas.isEmpty()) {
            return;
        }
        // Stores the automatic flag received from gerarLoteNFComSemIntegracao or the other
        // overloads.
        this.geracaoAutomatica = geracaoAutomatica;
        japeSession = null;
        validarLicencaDeUso();
        try {
            isGerandoLote = true;

            japeSession = JapeSession.open();

            // The SanNFe dump session is opened only when the retry.number.ssl.handshake.exception
            // system property is above 1.
            if (Integer.getInteger("retry.number.ssl.handshake.exception", 1) > 1) {
                SanNFe.validatorVersion().openNFeDumpSession();
            }

            try {

                carregaEmpresasAgrupandoNotas(numerosNotas);

                // No company qualifies, for example when every note is skipped or only produced
                // warnings, so nothing is sent.
                if (empresas.isEmpty()) {
                    return;
                }

                for (Empresa empresa : empresas) {
                    RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
                }

                // When a company still needs a user contingency choice, a client event was raised
                // and the run stops so the client can answer it and call again.
                if (solicitarContingencias()) {
                    return;
                }

                // Negotiation dates are updated in their own transaction before XML generation, so
                // generation reads the updated headers.
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        atualizaDataNegociacao();
                    }
                });

                if (this.paramRecalcVencAntesAprovar) {
                    japeSession.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            recalcularVencimentoFinanceiro();
                        }
                    });
                }

                // In asynchronous mode gerarXmlNotas opens one transaction per note. Otherwise all
                // notes share one transaction, gerarXMLNota runs directly, and one failure aborts
                // them all.
                if (isGeracaoLoteAssincrona()) {
                    gerarXmlNotas();
                } else {
                    japeSession.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            gerarXmlNotas();
                        }
                    });
                }

                // Numbering must follow XML generation, because it edits the generated XML, and
                // must precede the QR code, which is built from the numbered key.
                numerarNotas();
                gerarUrlQRCode();
                adicionaInfSuplementarNoXml();

                // Validation runs for asynchronous generation or with basic validation on, the
                // same conditions validarXmlsNotas checks per company.
                if (this.aplicarValidacaoBasica || isGeracaoLoteAssincrona()) {
                    validarXmlsNotas();
                    // após a validação elimina as empresas que ficaram sem notas válidas
                    removeEmpresasSemNotasValidas();
                }

                // Signing comes after the QR code and supplementary group are in place, so the
                // signature covers them.
                assinarXmlsNotas();

                // Runs after signing, so a note the authority already authorized has its final XML
                // ready to be stored with the protocol.
                consultarNotasQueJaForamEnviadas();

                gerarLotes();
                enviarLotes();
                // Callers can set this session property to end right after sending and leave
                // protocol processing for a later call.
                if (JapeSession.getPropertyAsBoolean("nfe.para.processamento.apos.envio.lote", false)) {
                    return;
                }
                buscarProcessamentoLotes();
                processaRetornoLotes();

                // Remittance printouts are added to the report only when the session asks for it
                // and any exist.
                if (JapeSession.getPropertyAsBoolean("adiciona.impressao.nota.remessa.relatorio.servico", Boolean.FALSE) && impressaoSolicitada != null && !impressaoSolicitada.isEmpty()) {
                    relatorioServicos.addImpressoesSolicitadas(impressaoSolicitada);
                }

                processarCompensacao();

                // Notes left pending in asynchronous mode are removed from a copy of the input,
                // and only the rest go to VendaMaisHelper.
                if (MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")) {
                    Collection<BigDecimal> notasAutorizadas = new ArrayList<>(numerosNotas);
                    notasAutorizadas.removeAll(listNotasPendentesAutorizacao);
                    VendaMaisHelper.enviaNfeVendaMais(notasAutorizadas);
                }

                if (solicitarImpressao) {
                    // The first note number only labels the timing line printed when the
                    // DEBUG::DETALHAR_TEMPOS_NOTA property is on.
                    BigDecimal nuNota = numerosNotas.iterator().next();
                    long inicio = System.currentTimeMillis();
                    try {
                        solicitaImpressoes();
                    } finally {
                        if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                            System.out.println(String.format("NUNOTA[%s] - Impressões NFCom (gerarLotes): %s ms ", nuNota, System.currentTimeMillis() - inicio));
                        }
                    }
                }

                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        enviarEmails();
                    }
                });
            } finally {
                // Runs even after a failure: occurrences are registered, and when a connection
                // failure was flagged every loaded note has its NFCom status cleared so it can be
                // sent again.
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        registrarOcorrencias();
                        if (houveFalhaConexao) {
                            resetStatusNotas();
                        }
                    }
                });
            }

            processarNotasRemessa();
            // Boletos are generated during financial grouping only when printing was requested and
            // pronta entrega is off.
            processarAgrupamentoFinanceiro(solicitarImpressao && !JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false));
        } finally {
            isGerandoLote = false;

            // The session is closed whatever happened, and the dump session and logger warnings
            // are handled afterwards.
            JapeSession.close(japeSession);

            SanNFe.validatorVersion().closeNFeDumpSession();

            adicionarAvisosDoLogger(empresas);

            gerarLoteTracer.end();
        }
    }

    /**
     * Copies messages logged during financial reversal from the process logger into the report as
     * warnings. Each note's number is selected as the logger sub-ID before saving, and the saver
     * adds every logged entry as a warning for the note named by the entry's sub-ID.
     */
    private void adicionarAvisosDoLogger(Set<Empresa> empresas) throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", nfe.numeroUnico.toString());
                    ProcessLoggerHelper.save("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", new ProcessLoggerHelper.LoggerSaver() {
                        public void save(final Collection<ProcessLogger> loggers) {
                            for (ProcessLogger logger : loggers) {
                                String log = logger.getLog();
                                relatorioServicos.addAviso(new BigDecimal(logger.getSubID()), log);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Generation with emission types not yet resolved, so each note resolves them again.
     */
    private void gerarXmlNotas() throws Exception, SQLException {
        gerarXmlNotas(false);
    }

    /**
     * Resolves the emission type of every model and gathers the companies still needing a user
     * contingency choice into listaEmpresas. When any exist it raises the solicitaContingencia
     * client event, logs the element, and returns true so gerarLotes stops; otherwise it returns
     * false. A company with several models is listed once per model.
     */
    private boolean solicitarContingencias() throws Exception {
        Element listaEmpresas = new Element("listaEmpresas");

        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                resolveTiposEmissao(empresa, modeloDocumento);

                if (empresa.solicitarContingenciaUsuario) {
                    Element empresaElement = new Element("empresa");
                    XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
                    XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
                    XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "NFCom");
                    listaEmpresas.addContent(empresaElement);
                }
            }
        }

        if (listaEmpresas.getChildren("empresa") != null && !listaEmpresas.getChildren("empresa").isEmpty()) {
            ServiceContext currentContext = ServiceContext.getCurrent();
            currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);
            System.out.println("ClientEvent br.com.meldaria.comercial.solicitaContingencia:");
            XMLUtils.printFromDebug(listaEmpresas);
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Gives real numbers and keys to notes still numbered 0. Inside an existing transaction each
	 * note is processed directly and errors propagate. Otherwise each note gets its own
	 * transaction, and in asynchronous mode a failing note is recorded, removed from its model and
	 * rolled back alone.
	 */
	private void numerarNotas() throws Exception {
		Trace.Span numerarNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.numerarNotas");
		numerarNotasTracer.markAsParent();
		int notasContador = 0;
		try {
			final NumeracaoNotaHelper helper = new NumeracaoNotaHelper();

			for (final Empresa empresa : this.empresas) {
				for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();

					while (ite.hasNext()) {
						final DocumentoEletronico nfe = ite.next();
						notasContador++;
						// Requires an open session, since getCurrentSession is used directly;
						// gerarLotes and marcarDanfeContigencia both open one first.
						if (JapeSession.getCurrentSession().hasTransaction()) {
							processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
						} else {
							japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									try {
										processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
									} catch (Exception e) {
										if (!isGeracaoLoteAssincrona()) {
											throw e;
										}
										if (isGeracaoLoteAssincrona()){
											e.printStackTrace();
										}
										addNotaComErroSessao(new NotaErro(nfe.numeroUnico, e.getMessage()));

										// remove da iteracao
										ite.remove();

										// roll back
										throw new JapeSession.CanceledTransactionException();
									}
								}
							});
						}
					}
				}
			}
		} finally {
			numerarNotasTracer.end(notasContador);
		}
	}

	/**
	 * For an unnumbered note, numbers it through NumeracaoNotaHelper, builds the key with the
	 * model's emission type, and stores the key data on the header. It then patches the generated
	 * XML so that Id, cNF, serie, nNF, tpEmis and cDV match the new key and billing numbers follow
	 * the new number, and saves the XML. An already numbered note only has its NFCom environment
	 * stored.
	 */
	private void processaNumeracaoNota (DocumentoEletronico nfe, Empresa empresa, ModeloDocumento modeloDocumento, NumeracaoNotaHelper helper) throws Exception, PersistenceException {
		Trace.Span processaNumeracaoNotaTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.processaNumeracaoNota");
		try {
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
			
			if (notaVO.asInt("NUMNOTA") == 0) {
				helper.numerarNota(notaVO);
				nfe.chave = ChaveNFCom.montaChaveNFCom(notaVO, modeloDocumento.tipoEmissao);
				salvaChaveCabNota(notaVO, nfe, empresa.ambienteNFCom);
				
				// nfe.xml must be the NFCom root with an infNFCom child in the NFCom namespace;
				// the edits below assume those elements exist.
				Element infNFCom = nfe.xml.getChild("infNFCom", Constants.NAMESPACE_NFCOM);
				// Id is "NFCom" followed by the key, so it changes whenever a new key is built.
				XMLUtils.setAttibuteValue(infNFCom, "Id", "NFCom" + nfe.chave.getChave());
				
				Element ide = infNFCom.getChild("ide", Constants.NAMESPACE_NFCOM);
				XMLUtils.setText(ide.getChild("cNF", Constants.NAMESPACE_NFCOM), nfe.chave.getNumeroAleatorio());
				// The series goes through NFComUtils.validaSerie with the company CNPJ and the
				// operation model before being written.
				XMLUtils.setText(ide.getChild("serie", Constants.NAMESPACE_NFCOM), NFComUtils.validaSerie(notaVO.asString("SERIENOTA"), notaVO.asString("Empresa.CGC"), notaVO.asInt("TipoOperacao.CODMODDOC")) );
				XMLUtils.setText(ide.getChild("nNF", Constants.NAMESPACE_NFCOM), nfe.chave.getNumeroNota());
				XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE_NFCOM), nfe.chave.getTipoEmissao());
				XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE_NFCOM), nfe.chave.getDigitoVerificador());
				
				// Companies at version 600 or above whose UF does not appear in the omission
				// parameter only get nFat updated; all others also get each nDup renumbered.
				if( (ComercialUtils.getVersaoNFeEmpresa( modeloDocumento.codigo, empresa.versaoNFe)) >=  600 && paramUFsOmitemV160b.indexOf(empresa.uf) <= -1) {
					atualizaNFat(nfe.chave.getNumeroNota(), infNFCom);
				} else {
					atualizarNumNotaCobranca(infNFCom, nfe.chave.getNumeroNota());
				}
				notaEntity.setValueObject((EntityVO)notaVO);
				salvarXmlNota(nfe);
			} else {
				notaVO.setProperty("TPAMBNFCOM", empresa.ambienteNFCom);
				notaEntity.setValueObject((EntityVO)notaVO);
			}
		} finally {
			processaNumeracaoNotaTracer.end();
		}
	}

	/**
	 * Muda o numero da nota nos dados de cobranca (fatura e duplicatas) de um xml de documento eletronico
	 */
	private void atualizarNumNotaCobranca(Element infNfe, final BigDecimal numNota) throws Exception {
		// Both the element and the number are required; either missing throws before anything
		// changes.
		if (infNfe == null) {
			throw new Exception("Elemento infNFe não informado.");
		} else if (numNota == null) {
			throw new Exception("Número da Nota não informado.");
		}
		
		// "//cobr" is an absolute XPath, so it finds the first cobr anywhere in the document, not
		// only under the element passed in.
		Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "//cobr");
		if( cobrElem != null ) {
			atualizaNFat( numNota, cobrElem);
			XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator() {
				@Override
				public void nextChild(Element dupElem) throws Exception {
					String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
					if (nDup != null) {
						// Each "number-parcel" nDup keeps its parcel and takes the new number
						// padded to nine digits. For example, "000000001-002" with number 57
						// becomes "000000057-002"; a value without exactly one dash is left
						// unchanged.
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

	/**
	 * Sets the first nFat found under any fat element in the whole document to the new number; it
	 * does nothing when there is none.
	 */
	private void atualizaNFat(final BigDecimal numNota, Element element) {
		Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(element, "//fat//nFat");
		if( fatElem != null ) {						
			XMLUtils.setText(fatElem, numNota);
		}
	}

	/**
	 * Treats series 0–889 and 920–969 as regular and anything else as SCAN. For example, "950"
	 * gives false and "900" gives true. An empty series throws IllegalArgumentException, and a
	 * non-numeric one throws NumberFormatException from parseInt.
	 */
	private static boolean ehSerieScan(String serieNota) {

		if (StringUtils.getEmptyAsNull(serieNota) == null) {
			throw new IllegalArgumentException(
					"Verificação de série para SCAN falhou. Verifique o parâmetro: 'SERIENFESCAN'.\n Esse Parâmetro deve ter o seguinte conteúdo:\nO valor esperado é xxx=yyy. Onde: xxx é a série da nota e yyy a série da nota para SCAN.");
		}

		final int serie = Integer.parseInt(serieNota);

		final boolean isSerieSefaz = (serie >= 0 && serie <= 889) || (serie >= 920 && serie <= 969);

		return !isSerieSefaz;

	}

	/**
	 * Asks SanNFe to build a QR code for every note that has none stored, sending the note XML as
	 * CDATA inside a "nota" element, and keeps each result in qrCodePorNota. The map is emptied at
	 * the start of every run. All codes are then written to the QRCODE column of ArquivoNFe in one
	 * transaction, creating a row when none exists. A reply without nota/qrCode aborts the run.
	 */
	private void gerarUrlQRCode() throws Exception {
		Trace.Span gerarUrlQRCodeTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarUrlQRCode");
		try {
		    // One option map is reused across companies and models; each loop overwrites the
		    // company and model keys before they are used.
		    Map<String, String> params = new HashMap<String, String>();
	        
	        if(qrCodePorNota == null) {
	            qrCodePorNota = new HashMap<BigDecimal, String>();
	        } else if(!qrCodePorNota.isEmpty()) {
	            qrCodePorNota.clear();
	        }
			
	        for (final Empresa empresa : this.empresas) {
	            params.put("uf", empresa.uf);
	            params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteNFCom);
	            params.put("versaoQrCode", empresa.versaoQrCode);

	            try {
	                params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
	            } catch (Exception e) {}

	            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
	                params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
	                
	                for (final DocumentoEletronico nfe : modeloDocumento.notas) {
	                	if( StringUtils.isEmpty( nfe.urlQRCode ) ) {
							addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);
	                		
							Element notasElem = new Element("notas");
	                		Element notaElem = XMLUtils.buildCDATAElement("nota", XMLUtils.elementToString(nfe.xml) );
		                    XMLUtils.setAttibuteValue(notaElem, "nuNota", nfe.numeroUnico);
		                    
		                    // The key comes from numerarNotas, which must already have run for
		                    // unnumbered notes.
		                    params.put("chNFCom", nfe.chave.getChave());
		                    
		                    notasElem.addContent( notaElem );

		                    NFeServiceReturn retornoServico = SanNFe.validatorVersion().montarQRCodeNFCom(new Document(notasElem), params);
		                    Element returnElement = retornoServico.getElement();
		                    Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//nota/qrCode");

		                    if(qrCodeElem == null) {
		                        throw new Exception("Erro interno: O serviço do Sannfe não retornou XML válido de QRCode.");
		                    }

		                    qrCodePorNota.put(nfe.numeroUnico, qrCodeElem.getText());

						}
	                }
	            }
	        }
	        
	        if (qrCodePorNota.size() != 0) {
	            this.japeSession.execWithTX(new JapeSession.TXBlock() {
	                @Override
	                public void doWithTx() throws Exception {
	                    for (Map.Entry<BigDecimal, String> entrySet : qrCodePorNota.entrySet()) {
	                        PersistentLocalEntity arquivoNFeEntity = null;
	                        DynamicVO arquivoNFeVo = null;
	                        try {
	                            arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), entrySet.getKey());
	                            arquivoNFeVo = (DynamicVO)arquivoNFeEntity.getValueObject();
	                        } catch (FinderException e) {
	                            arquivoNFeVo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
	                            arquivoNFeVo.setProperty("NUNOTA", entrySet.getKey());
	                        }
	                        arquivoNFeVo.setProperty("QRCODE", entrySet.getValue());
	                        if (arquivoNFeEntity != null) {
	                            arquivoNFeEntity.setValueObject((EntityVO)arquivoNFeVo);
	                        } else {
	                        	dwfFacade.saveEntity(getInstanceNameArquivosXML(), (EntityVO)arquivoNFeVo);
	                        }
	                    }
	                }
	            });
	        }
		} finally {
			gerarUrlQRCodeTracer.end();
		}
	}

	/**
	 * Signing that opens its own transaction for each save.
	 */
	private void assinarXmlsNotas() throws Exception {
		this.assinarXmlsNotas(false);
	}

	/**
	 * Sends each unsigned note XML to SanNFe for signing, replaces nfe.xml with the signed root,
	 * marks it signed and saves it. temTxAutomatica true means the caller already holds a
	 * transaction, so the save joins it; otherwise each save gets its own. Failures go to
	 * tratarXmlInvalido, and the XML is detached in finally, because the Document wrapper made it
	 * a child.
	 */
	private void assinarXmlsNotas(final boolean temTxAutomatica) throws Exception {
		Trace.Span assinarXmlsNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.assinarXmlsNotas");
		assinarXmlsNotasTracer.markAsParent();
		try {
			for (final Empresa empresa : this.empresas) {
				for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					Map<String, String> params = new HashMap<String, String>();

					params.put("idLote", "1");
					params.put("uf", empresa.uf);
					params.put("cnpj", empresa.cgc);
					params.put("tipoAmbiente", empresa.ambienteNFCom);

					if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
						params.put("prontaEntrega", "");
					}

					params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));

					try {
						params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
					} catch (Exception e) {
					}

					for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
						final DocumentoEletronico nfe = ite.next();

						// XML restored from storage is already signed and is passed over.
						if (nfe.xmlAssinado) {
							continue;
						}

						addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);

						XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE_NFCOM);
						NFeServiceReturn retornoServico = null;

						Trace.Span assinarXmlTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.assinarXmlsNotas");
						assinarXmlTracer.setContext("SanNFe");
						try {
							retornoServico = SanNFe.validatorVersion().nfcomAssinarXml(new Document(nfe.xml), params);
							assinarXmlTracer.end();
							// A null return leaves the note unsigned and unsaved without raising
							// an error.
							if (retornoServico != null) {
								Element returnElement = retornoServico.getXmlSigned().getRootElement();
								nfe.xml = returnElement;
								nfe.xmlAssinado = true;

								if (temTxAutomatica) {
									salvarXmlNota(nfe);
								} else {
									japeSession.execWithTX(new JapeSession.TXBlock() {
										@Override
										public void doWithTx() throws Exception {
											salvarXmlNota(nfe);
										}
									});

								}
							}
						} catch (Exception e) {
							tratarXmlInvalido(ite, nfe, e);
						} finally {
							nfe.xml.detach();
						}
					}
				}
			}
		} finally {
			assinarXmlsNotasTracer.end();
		}
	}

	/**
	 * Upserts the ArquivoNFe row for the note, updating it when found and otherwise creating it
	 * with NUNOTA set. CHAVENFE is required, so a note without a key makes the save throw before
	 * anything is written.
	 */
	private void salvarXmlNota(DocumentoEletronico nfe) throws Exception {
		PersistentLocalEntity arquivoNFeEntity = null;
		DynamicVO arquivoNFeVO = null;
		try {
			arquivoNFeEntity = this.dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nfe.numeroUnico);
			arquivoNFeVO = (DynamicVO)arquivoNFeEntity.getValueObject();
		} catch (FinderException e) {
			arquivoNFeVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
			arquivoNFeVO.setProperty("NUNOTA", nfe.numeroUnico);
		}

		if (nfe.chave != null && nfe.chave.getChave() != null) {
			arquivoNFeVO.setProperty("CHAVENFE", nfe.chave.getChave());
		} else {
			throw new Exception("Erro interno. Campo CHAVENFE não pode ser nulo para nota " + nfe.numeroUnico);
		}

		// The XML is stored as a character clob through the inherited xmlOut, so signed content is
		// written exactly as it is serialized.
		arquivoNFeVO.setProperty("XML", xmlOut.outputString(nfe.xml).toCharArray());

		if (arquivoNFeEntity != null) {
			arquivoNFeEntity.setValueObject((EntityVO)arquivoNFeVO);
		} else {
			this.dwfFacade.createEntity(getInstanceNameArquivosXML(), (EntityVO)arquivoNFeVO);
		}

		printDebug(nfe);
	}

	/**
	 * Divide em lotes as notas a enviar, por empresa e modelo de documento.
	 */
	private void gerarLotes() throws Exception {
		// Only companies flagged by consultarNotasQueJaForamEnviadas and models with normal
		// emission (1) get batches; the span counts every note of the flagged companies, including
		// notes not sent.
		Trace.Span gerarLotesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarLotes.gerarLotesSefaz");
		int notasContador = 0;
		try {
			for (final Empresa empresa : this.empresas) {
				
				if(!empresa.notasAhEnviar) {
					continue;
				}
				
				for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					notasContador += ( modeloDocumento.notas != null ? modeloDocumento.notas.size() : 0);
					
					if(modeloDocumento.tipoEmissao == 1) {
						 gerarLotesSefaz(empresa, modeloDocumento);
					}
				}
			}			
		} finally {
			gerarLotesTracer.end(notasContador);
		}
	}

	/**
	 * Creates and persists a first batch, then walks the notes with enviar set. A new persisted
	 * batch opens when the estimated size passes 500000 bytes, the company limit is reached, or
	 * synchronous sending is on and this is not the first note. Each note is then stored as sent
	 * with its batch number in its own transaction. For example, with maximoNotasPorLote 1, three
	 * notes give three batches.
	 */
	private void gerarLotesSefaz (final Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		Trace.Span gerarLotesSefazTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarLotesSefaz");
		try {
			if (modeloDocumento.notas == null || modeloDocumento.notas.size() < 1) {
				return;
			}

			LoteNFe novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
			final LoteNFe loteNFe = novoLoteNFe;
			this.japeSession.execWithTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					persistirLote(empresa, loteNFe);
				}
			});
			
			modeloDocumento.addLote(novoLoteNFe, empresa.uf);
			
			int countNota = 0;
			for (final DocumentoEletronico notaFiscalEletronica : modeloDocumento.notas) {
				if (!notaFiscalEletronica.enviar) {
					continue;
				}
				
				countNota++;

				// Each note counts its XML size plus 50 bytes of overhead. For example, a
				// 120000-byte XML counts as 120050, added to the batch's running size for the
				// 500000 limit.
				int tamanhoXmlNotaEmBytes = getXmlSizeInBytes(notaFiscalEletronica.xml) + 50;
				int tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteNFe.tamanhoLote;

				// A lone model-65 note under asynchronous sending is refused with a message that
				// points to the company's synchronous option.
				if (modeloDocumento.codigo == 65 && modeloDocumento.notas.size() == 1 && !empresa.envioSincronoNfce) {
					throw new Exception("Somente é aceita autorização assíncrona da NFC-e se o Lote contiver mais do que uma nota (regra GAP03a-3). \n" + 
										"Para envio de somente uma NFC-e, necessário enviar de forma síncrona. \n" +
										"Verifique as Preferências da Empresa, Aba NF-e/NFC-e, o campo \u0093Usar modo Síncrono para envio do XML\u0094 para NFC-e.");
				}

				if ((tamanhoEstimado > 500000
						|| novoLoteNFe.notas.size() >= empresa.maximoNotasPorLote
						||
						// no modo sincrono cada lote recebe somente uma nota
						(((modeloDocumento.codigo == 55 && empresa.envioSincronoNfe)
								|| (modeloDocumento.codigo == 65 && empresa.envioSincronoNfce))
								&& countNota > 1))) {

					novoLoteNFe = buildLoteNFe(modeloDocumento.codigo);
					final LoteNFe loteNFe2 = novoLoteNFe;
					this.japeSession.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							persistirLote(empresa, loteNFe2);
						}
					});

					modeloDocumento.addLote(novoLoteNFe, empresa.uf);
				}

				novoLoteNFe.addNota(notaFiscalEletronica, tamanhoXmlNotaEmBytes);
				
				final LoteNFe loteNFe3 = novoLoteNFe;
				this.japeSession.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {

						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", notaFiscalEletronica.numeroUnico);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						notaVO.setProperty("NULOTENFCOM", loteNFe3.numeroLote);
						notaVO.setProperty("STATUSNFCOM", StatusNFCom.ENVIADA.getValue());
						// Written from hasValorLiquidoItemNfe as left by the most recent
						// gerarXMLNota call.
						notaVO.setProperty("VLRLIQITEMNFE", hasValorLiquidoItemNfe ? "S" : "N");
						notaEntity.setValueObject((EntityVO) notaVO);
						notaFiscalEletronica.status = StatusNFCom.ENVIADA.getValue();
						printDebug(String.format("hasValorLiquidoItemNfe: %S, numeroUnico: %S", hasValorLiquidoItemNfe, notaFiscalEletronica.numeroUnico));
						printDebug(notaFiscalEletronica);
					}
				});
			}
			
		} finally {
			gerarLotesSefazTracer.end();
		}
	}

    /**
     * Builds the option map per company and model and asks for authorization only for models with
     * normal emission (1); models with any other type send nothing here.
     */
    private void enviarLotes() throws Exception {
        Trace.Span enviarLotesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.enviarLotes");
        try {
         
            for (Empresa empresa : empresas) {
                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("tpAmb", empresa.ambienteNFCom);
                    params.put("xmlAssinado", "true");
                    params.put("uf", empresa.uf);
                    params.put("cnpj", empresa.cgc);
                    params.put("tipoAmbiente", empresa.ambienteNFCom);
                    params.put("versaoQrCode", empresa.versaoQrCode);
                    if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega",false))
                   	 params.put("prontaEntrega", "");

                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                    try {
                        params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                    } catch (Exception ignored) {
                    }
                    // only normal emission (1) sends the batches for authorization
                    switch (modeloDocumento.tipoEmissao) {
                            case 1:
                                solicitarAutorizacao(empresa, params, modeloDocumento);
                                break;

                            default:
                               break;
                        }
                    }
                }
        } finally {
            enviarLotesTracer.end();
        }
    }

    /**
     * For each batch it builds an enviNFCom envelope but sends only the first note's XML, with its
     * key, to nfcomRecepcao. An InvalidXMLException marks every note of the batch as having a
     * validation error, clears its batch number, records the error cut at 4000 characters, and
     * throws; other errors propagate. For model 62, the reply's protocols go to tratarProtNfe and
     * open automatic contingencies are closed.
     */
    private void solicitarAutorizacao(final Empresa empresa, Map<String, String> params, final ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException {
        for (final LoteNFe loteNFCom : modeloDocumento.lotes) {
            // An empty batch is an internal error; batches always receive at least one note in
            // gerarLotesSefaz.
            if (loteNFCom.notas.size() < 1) {
                throw new IllegalStateException("Lote de NFCom está vazio!");
            }

            params.put("idLote", String.valueOf(loteNFCom.numeroLote));
            addCustomParams(params, loteNFCom.codModDoc, empresa.versaoNFe);

            Element enviNFCom = new Element("enviNFCom");
 
            XMLUtils.setAttibuteValue(enviNFCom, "versao", NFComUtils.getVersaoTag());
            XMLUtils.addContentElement(enviNFCom, "idLote", loteNFCom.numeroLote);
      	  	
            addIndicadorProcessamento(enviNFCom, loteNFCom.codModDoc, empresa);
          
            XMLUtils.setNamespaceRecursively(enviNFCom, Constants.NAMESPACE_NFCOM);

            NFeServiceReturn retornoSefaz = null;
            long inicio = System.currentTimeMillis();
            Trace.Span solicitarAutorizacaoTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.solicitarAutorizacao");
            try {
                
                Document nfComDoc = new Document(enviNFCom);
            	DocumentoEletronico nfe = loteNFCom.notas.get(0);
            	nfComDoc = new Document(nfe.xml);
            	params.put("chNFCom", nfe.chave.getChave());
            	retornoSefaz = SanNFe.validatorVersion().nfcomRecepcao(nfComDoc, params);

            } catch (Exception e) {
                if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
                    String errorMessage = formatErrorMessage(e.getMessage());
                    // A schema error mentioning ISSQN gets an extra explanation when the session
                    // names a service code sent from a UF other than DF.
                    if (errorMessage.contains("'ISSQN'") && JapeSession.getProperty("xml.enviado.com.produto.uf.diferente.de.df")!=null) {
                    	errorMessage = "Nota com código do serviço "+JapeSession.getProperty("xml.enviado.com.produto.uf.diferente.de.df")+ " configurado na tela de serviço, somente pode ser emitido como NF-e em caso de nota mista (produtos e serviços)\n"
                    			+ "Realize a configuração correta do serviço. \n\n"+errorMessage;
                    }
                    // Messages already containing "O valor do campo" pass through analisaErros
                    // alone; all others get the batch validation prefix.
                    final String erros = errorMessage.contains("O valor do campo") ? analisaErros(e.getMessage()) : "Erro durante validação do XML do lote: " + analisaErros(e.getMessage());
                    japeSession.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            for (DocumentoEletronico nfe : loteNFCom.notas) {
                                PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                                notaVO.setProperty("STATUSNFCOM", StatusNFCom.COM_ERRO_VALIDACAO.getValue());
                                notaVO.setProperty("NULOTENFCOM", null);
                                // The occurrence is cut to 4000 characters; for example, a
                                // 4500-character error keeps its first 4000, then trimmed.
                                adicionaAcompanhamento(nfe, erros.length() > 4000 ? erros.substring(0, 4000).trim() : erros);
                                notaEntity.setValueObject((EntityVO) notaVO);
                                printDebug(nfe);
                            }
                        }
                    });
                    throw new IllegalStateException(errorMessage);
                }
                throw e;
            } finally {
                if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                    DocumentoEletronico nfe = loteNFCom.notas.iterator().next();
                    System.out.println(String.format("NUNOTA[%s] - Envio de lote NFE (solicitarAutorizacao): %s ms ", nfe.numeroUnico, (System.currentTimeMillis() - inicio)));
                }
                enviNFCom.removeChildren("NFCom", Constants.NAMESPACE_NFCOM);
                solicitarAutorizacaoTracer.end();
            }
            // A null reply leaves the batch unprocessed and moves on.
            if (retornoSefaz == null) {
                continue;
            }
            final Element xmlRetorno = retornoSefaz.getElement();
            // The namespace is stripped so tratarProtNfe can find protNFCom and cStat by plain
            // name.
            XMLUtils.setNamespaceRecursively(xmlRetorno, null);
           
            japeSession.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                	// Contingencies are closed and protocols read only for model 62 batches, in
                	// one transaction per batch.
                	if (loteNFCom.codModDoc == 62) {
                        fechaContingencias(empresa);
                        tratarProtNfe(loteNFCom, xmlRetorno);
                    }
                }
            });

        }
    }

    /**
     * Stamps DHFECHAMENTO with the current time on every open automatic ('A') type-2 contingency
     * of the company, ending it once a normal send has been answered.
     */
    private void fechaContingencias(Empresa empresa) throws Exception {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFCOM IN (2) AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL");
        finder.setFinderArguments(new Object[]{empresa.codigo});
        Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);
        for (PersistentLocalEntity contingenciaEntity : contingencias) {
            DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
            contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
            contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
        }
    }

    /**
     * Writes the emission type into TPEMISNFCOM of each note's header; marcarDanfeContigencia uses
     * it with 2.
     */
    private void marcarNotasComo(List<DocumentoEletronico> listaNotas, int tipoEmissao) throws Exception, PersistenceException {
        for (DocumentoEletronico nfe : listaNotas) {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
            notaVO.setProperty("TPEMISNFCOM", BigDecimal.valueOf(tipoEmissao));
            notaEntity.setValueObject((EntityVO) notaVO);
            printDebug(String.format("numeroUnico: %S, status: %S, chave: %S, tpEmissaoNFe: %S", nfe.numeroUnico, notaVO.asString("STATUSNFCOM"), notaVO.asString("CHAVENFCOM"), notaVO.asBigDecimal("TPEMISNFCOM")));
        }
    }

    /**
     * Links the notes to an open contingency of the given type: it prefers a manual ('M') one,
     * then an automatic ('A') one, and creates an automatic one with the justification when
     * neither exists. Each note gets a NotaContingencia row. A creation failure is logged as
     * "already linked" and skipped, so running it again does not fail.
     */
    private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFCOM = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL");
        Object[] finderArguments = null;
        finderArguments = new Object[]{empresa.codigo, tipoEmissao, "M"};
        finder.setFinderArguments(finderArguments);
        DynamicVO contingenciaVO = null;

        Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
        if (contingencias.isEmpty()) {
            finderArguments[2] = "A";
            finder.setFinderArguments(finderArguments);
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

            if (contingencias.isEmpty()) {
                contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
                contingenciaVO.setProperty("CODEMP", empresa.codigo);
                contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
                contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(tipoEmissao));
                contingenciaVO.setProperty("TPEMISNFCOM", BigDecimalUtil.valueOf(tipoEmissao));
                contingenciaVO.setProperty("TIPOCONTING", "A");
                contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);
                contingenciaVO.setProperty("TIPODOC", "O");

                dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
            }
            // Queried again with the 'A' arguments, so the row created just above is picked up
            // before the first result is taken.
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);


        }
        contingenciaVO = (DynamicVO) contingencias.iterator().next();

        for (DocumentoEletronico nfe : notas) {
            try {
                DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
                notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
                notaContingenciaVO.setProperty("NUNOTA", nfe.numeroUnico);
                dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
            } catch (Exception e) {
                log.info("Nota " + nfe.numeroUnico + " já adicionada a contingência.");
            }
        }
    }

    /**
     * Fetches authorization results. For asynchronous companies it only records notes awaiting
     * authorization in listNotasPendentesAutorizacao. Otherwise, for each model 62 batch it
     * queries the note's situation by key (single-note batches only) and passes the reply to
     * tratarProtNfe, inside the current transaction or a new one. When no session exists, a
     * temporary one is opened and closed.
     */
    @Override
    protected void buscarProcessamentoLotes() throws Exception {
        Trace.Span buscarProcessamentoLotesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.buscarProcessamentoLotes");

        int loteContador = 0;
        try {
            Map<String, String> params = new HashMap<>();
            for (final Empresa empresa : empresas) {

                // Asynchronous means gerarLotes is running and either asynchronous generation is
                // on or the company's UF is in the asynchronous list.
                boolean isAssincrono = isGerandoLote && (isGeracaoLoteAssincrona() || paramListUFNFComAssincrona.contains(empresa.uf.toUpperCase()));
                for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {

                    if (isAssincrono) {
                        for (LoteNFe loteNFe : modeloDocumento.lotes) {
                            for (DocumentoEletronico doc : loteNFe.notas) {
                                if (StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue().equals(doc.status) && !listNotasPendentesAutorizacao.contains(doc.numeroUnico)) {
                                    listNotasPendentesAutorizacao.add(doc.numeroUnico);
                                }
                            }
                        }
                        continue;
                    }

                    params.put("uf", empresa.uf);
                    params.put("cnpj", empresa.cgc);
                    params.put("tipoAmbiente", empresa.ambienteNFCom);
                    params.put("versaoQrCode", empresa.versaoQrCode);
                    if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega",false))
                    	params.put("prontaEntrega", "");
                    
                    try {
                        params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                    } catch (Exception e) {
                    }

                    for (final LoteNFe loteNFe : modeloDocumento.lotes) {
                        loteContador++;

                        // Model 62 batches are queried unless both synchronous flags are on;
                        // updateStatusNoteSynchAndAsynch overrides even that case.
                        boolean buscarProcessamentoLote = (loteNFe.codModDoc == 62 && (!empresa.envioSincronoNfe || updateStatusNoteSynchAndAsynch)) ||
                                (loteNFe.codModDoc == 62 && (!empresa.envioSincronoNfce || updateStatusNoteSynchAndAsynch));
                        
                        if (buscarProcessamentoLote) {
                    
                        		params.put("idLote", String.valueOf(loteNFe.numeroLote));
	                            params.put("opcaoEnvio", String.valueOf(loteNFe.opcaoEnvio));
		                        addCustomParams(params, loteNFe.codModDoc, empresa.versaoNFe);
	    
	                            final FinalWrapper<NFeServiceReturn> retorno = new FinalWrapper<>();
	                            long inicio = System.currentTimeMillis();
	                            try {
	                                // The situation query needs a single-note batch, because it is
	                                // made by the key of that one note.
	                                if (incluirStatusEnviada || loteNFe.numeroRecebimento == null) {
	                                    if (loteNFe.notas.size() > 1) {
	                                        throw new IllegalStateException("Erro interno: O processamento de lotes usando o serviço de consulta situação de NFCom, não pode trabalhar com várias notas.");
	                                    }
	                                    String chNFCom = loteNFe.notas.iterator().next().chave.toString();
	                                    Element cabServicoEl = new Element("consSitNFCom", Constants.NAMESPACE_NFCOM);
	
	                                    XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFComUtils.getVersaoTag());
	                                    XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteNFCom);
	                                    XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
	                                    XMLUtils.addContentElement(cabServicoEl, "chNFCom", chNFCom);
	                                    
	                                    XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE_NFCOM);
	                                    // tpAmb is set from the general environment value, while
	                                    // tipoAmbiente keeps the NFCom one.
	                                    params.put("tpAmb", empresa.ambiente);
	                                    params.put("chNFCom", chNFCom);
	                                    respostaServico = SanNFe.validatorVersion().nfcomConsulta(new Document(cabServicoEl), params);
	                                    // A reply SanNFe served from its cache becomes a warning
	                                    // that quotes the query limit per period it reports.
	                                    if (respostaServico.isResultadoCacheado()) {
	                                        relatorioServicos.avisos.put(loteNFe.notas.iterator().next().numeroUnico, String.format("Devido ao intervalo entre as consultas realizadas para essa nota ser muito curto, o resultado da consulta atual foi considerado o mesmo da última consulta válida.\n"
	                                                + "A SEFAZ permite apenas %d consultas a cada %d minutos, por documento.", respostaServico.getConfiguracaoPrevencaoUsoIndevido().getConfiguracoesConsultasPorPeriodo().getMaxConsultasPeriodo(),
	                                                respostaServico.getConfiguracaoPrevencaoUsoIndevido().getConfiguracoesConsultasPorPeriodo().getPeriodoEmMinutos()));
	                                    }
	                                    retorno.setWrapperReference(respostaServico);
	                                }
	
	                            } finally {
	                                if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
	                                    DocumentoEletronico nfe = loteNFe.notas.iterator().next();
	                                    System.out.println(String.format("NUNOTA[%s] - Processamento do lote NFCom (buscarProcessamentoLotes): %s ms ", nfe.numeroUnico, (System.currentTimeMillis() - inicio)));
	                                }
	
	                            }
	                            // Joins the caller's transaction when one exists, so protocol
	                            // storage commits or rolls back with it.
	                            if (JapeSession.getCurrentSession() != null && JapeSession.getCurrentSession().hasTransaction()) {
	                                tratarProtNfe(loteNFe, retorno.getWrapperReference().getElement());
	                            } else {
	                                boolean localSession = false;
	                                if (japeSession == null) {
	                                    japeSession = JapeSession.open();
	                                    localSession = true;
	                                }
	                                try {
	                                    japeSession.execWithTX(new JapeSession.TXBlock() {
	                                        @Override
	                                        public void doWithTx() throws Exception {
	                                            tratarProtNfe(loteNFe, retorno.getWrapperReference().getElement());
	                                        }
	                                    });
	                                } finally {
	                                    if (localSession) {
	                                        JapeSession.close(japeSession);
	                                    }
	                                }
	                            }
                        	
                        }
                    }
                }
            }

        } finally {
            buscarProcessamentoLotesTracer.end(loteContador);
        }
    }

    /**
     * Stores every protNFCom/infProt in protocolosPorChave under its chNFCom, for
     * processaRetornoLotes to apply note by note. When the reply has no protocol, the batch-level
     * cStat is used instead: the prize message is processed for each note, and a status the
     * mapping does not recognise (-1) marks every note of the batch as awaiting correction.
     */
    private void tratarProtNfe(final LoteNFe loteNFe, final Element xmlRetorno) throws Exception {
        XMLUtils.setNamespaceRecursively(xmlRetorno, null);

        List<Element> xmlProtocolos = xmlRetorno.getChildren("protNFCom");

        if (xmlProtocolos != null && !xmlProtocolos.isEmpty()) {
            for (Element xmlProtocolo : xmlProtocolos) {
                // chNFCom is required in each infProt; a protocol without it throws instead of
                // being stored under a null key.
                String chaveNFCom = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"), "chNFCom");
                protocolosPorChave.put(chaveNFCom, xmlProtocolo.getChild("infProt"));
            }
        } else {
            // A missing batch cStat counts as 0 before being mapped.
            int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
            int codigoStatus = StatusServicoNFCom.getStatusServicoNFCom(codStatusLote);
 
            for (DocumentoEletronico nfe : loteNFe.notas) {
                processaDezenaPremiada(nfe.numeroUnico, xmlRetorno);
            }

            if (codigoStatus == -1) {
                for (DocumentoEletronico nfe : loteNFe.notas) {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    marcarStatusNotaComoAguardandoCorrecao(nfe, xmlRetorno, notaVO);
                    notaEntity.setValueObject((EntityVO) notaVO);
                }
            }
        }
    }

    /**
     * When the reply's first cMsg is "200", the first xMsg text is stored in PREMIACAOESTADUAL of
     * the note; otherwise nothing changes.
     */
    private void processaDezenaPremiada(final BigDecimal nuNota, final Element xmlRetorno) throws Exception, PersistenceException {
        String cMsg = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(xmlRetorno, ".//cMsg"));
        if (StringUtils.isNotEmpty(cMsg) && "200".equals(cMsg)) {
            PersistentLocalEntity notaEntityPremiacao = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
            DynamicVO notaVOPremiacao = (DynamicVO) notaEntityPremiacao.getValueObject();

            String xMsg = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(xmlRetorno, ".//xMsg"));

            notaVOPremiacao.setProperty("PREMIACAOESTADUAL", xMsg);
            notaEntityPremiacao.setValueObject((EntityVO) notaVOPremiacao);
        }
    }

	/**
	 * Applies the stored protocols note by note, each in its own transaction through
	 * executeOnTransaction, so one failure does not undo the others. Asynchronous companies and
	 * type-2 models are skipped. Codes 100 and 150 approve the note, 656 only records an
	 * occurrence, and any other code marks the note for correction. Remittance notes are then
	 * generated, each in its own transaction.
	 */
	@Override
	protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {
		Trace.Span processaRetornoLotesTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.processaRetornoLotes");
		int loteContador = 0;
		try {
			for (Empresa empresa : empresas) {
				boolean isAssincrono = this.isGerandoLote && (this.isGeracaoLoteAssincrona()
						|| this.paramListUFNFComAssincrona.contains(empresa.uf.toUpperCase()));
				if (isAssincrono) {
					continue;
				}
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					if (modeloDocumento.tipoEmissao == 2) {// Ignorar nota em contingencia
						continue;
					}

					final Collection<DynamicVO> notasParaRemessa = new ArrayList<DynamicVO>();

					for (LoteNFe loteNFe : modeloDocumento.lotes) {
						loteContador++;
						for (DocumentoEletronico nfe : loteNFe.notas) {/** Itera as notas individualmente para executar tudo dentro da transacao da nota. */
							final Element xmlProtocolo = protocolosPorChave.get(nfe.chave.getChave());
							// A note whose key has no stored protocol is left as it is, for
							// example when the send was refused for the whole batch.
							if (xmlProtocolo == null) {
								continue; // Ignora a nota caso o protocolo nao tenha sido
											// encontrado desde o processo de envio.
							}
							// Transacao nova para cada nota, evitando desfazer o trabalho das demais.
							BlocoExecucao procNotaTask = new BlocoExecucao() {
								@Override
								public void executa() throws Exception {
									// The header row is locked first, so no other process can
									// change the note while its result is applied.
									LockTableUtils.lockNotaBD(nfe.numeroUnico);
									Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
									int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
									String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

									PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
									DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
									
									codigoStatus = StatusServicoNFCom.getStatusServicoNFCom(codigoStatus);
									 
									switch (codigoStatus) {
									// Autorizadas
									case 100:
									case 150:
										notaVO.setProperty("NUMPROTOCNFCOM", numeroProtocolo);
										notaVO.setProperty("DHPROTOC", dhRecebimento);
										notaVO.setProperty("STATUSNFCOM", StatusNFCom.APROVADA.getValue());
										// On approval DANFE takes the note number and STATUSNOTA
										// becomes 'L' (confirmed), along with the protocol number
										// and time.
										notaVO.setProperty("DANFE", notaVO.asBigDecimal("NUMNOTA")); // Definir o numero NUMNOTA como DANFE
										notaVO.setProperty("STATUSNOTA", "L");
										nfe.status = StatusNFCom.APROVADA.getValue();
										
										// The authorized XML is stored before the header update is
										// written, both inside the same note transaction.
										salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
										notaEntity.setValueObject((EntityVO) notaVO);

										if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
											notasParaRemessa.add(notaVO);
										}

										// A substitution note marks its origin note as substituted
										// through ajustaSituacaoNFComOrigem.
										if (TipoEmissaoNFCom.SUBSTITUICAO.isTipoEmissao(notaVO.asString("TipoOperacao.TIPOEMISSAONFCOM"))) {
											ServicosNFComHelper.this.ajustaSituacaoNFComOrigem(notaVO);
										}
										break;
									case 656:
										ServicosNFComHelper.this.adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo")
												+ " Excedeu a quantidade m\u00e1xima de processamento da SEFAZ em 5 minutos.");
										break;

									default:// Rejeicoes
										marcarStatusNotaComoAguardandoCorrecao(nfe, xmlProtocolo, notaVO);
										notaEntity.setValueObject((EntityVO) notaVO);
										break;
									}

									processaDezenaPremiada(nfe.numeroUnico, xmlProtocolo);
								}
							};

							executeOnTransaction(procNotaTask);
						}
					}

					for (final DynamicVO notaVO : notasParaRemessa) {
						BlocoExecucao procNotaRemessaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								try {
									NotaRemessaHelper helper = new NotaRemessaHelper();
									// Both inherited lists are recreated for each remittance note,
									// so after the loop they hold the results of the last one.
									notasRemessa = new ArrayList<>();
									notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA"), false));
									impressaoSolicitada = new ArrayList<>();
									impressaoSolicitada.addAll(helper.getImpressaoSolicitada());

									for (String aviso : helper.getAvisos()) {
										relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), aviso);
									}

								} catch (Exception e) {
									relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
											"Falha ao gerar nota de remessa: " + e.getMessage());
									// A failure becomes a warning for the note and rolls back only
									// that remittance.
									throw new JapeSession.CanceledTransactionException();
								}
							}
						};

						executeOnTransaction(procNotaRemessaTask);
					}// fim: notas remessa
				}
			}
		} finally {
			processaRetornoLotesTracer.end(loteContador);
		}
	}

	/**
	 * Sets "awaiting correction" in memory and on notaVO (the caller saves the entity), builds the
	 * message "code - motive" with extra help for some codes, records the rejection with the XML
	 * hash, and adds an occurrence. Without a motive, 866 gets the fixed troco text and other
	 * codes a sentence naming the code. For example, cStat 232 with motive M becomes "232 - M.
	 * Parceiro com ...".
	 */
	@Override
	protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico nfe, Element xmlProtocolo,
			DynamicVO notaVO) throws Exception {
		notaVO.setProperty("STATUSNFCOM", StatusNFCom.AGUARDANDO_CORRECAO.getValue());
		nfe.status = StatusNFCom.AGUARDANDO_CORRECAO.getValue();
		int codigoStatus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat")).intValue();
		String xMotivo = XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo");

		if (StringUtils.isEmpty(xMotivo)) {
			if(codigoStatus == 866) {
				xMotivo = codigoStatus + " - " + "Rejeicao: Ausencia de troco quando o valor dos pagamentos informados for maior que o total da nota";
			} else {
				xMotivo = "N\u00e3o foi retornado pela SEFAZ o motivo da rejei\u00e7\u00e3o do documento, contudo o c\u00f3digo da rejei\u00e7\u00e3o retornado foi: " + codigoStatus;
			}
		} else {
			xMotivo = getMensagemPorRejeicao(xMotivo, codigoStatus);
			xMotivo = codigoStatus + " - " + xMotivo;
		}

		// The rejection count is kept per note and code, which processaRejeicoesPorNota later uses
		// to spot an unchanged XML.
		this.salvaRejeicaoNFCom(nfe.xml, nfe.numeroUnico, codigoStatus);
		this.adicionaAcompanhamento(nfe, xMotivo);
		printDebug(nfe);
	}

	/**
	 * Appends a help text for codes 232, 694, 600, 508 and 697 to the authority's message. A
	 * separator is added only when the message is not empty, and other codes return the message
	 * unchanged, with null turned into an empty string.
	 */
	private String getMensagemPorRejeicao(String msgPadrao, int codigoRejeicao) {
		StringBuffer buf = new StringBuffer(StringUtils.getNullAsEmpty(msgPadrao));

		if (codigoRejeicao == 232) {
			buf.append(buf.length() > 0 ? ". " : "");
			buf.append("Parceiro com Inscri\u00e7\u00e3o Estadual ativa. Favor verificar a informa\u00e7\u00e3o junto \u00e0 SEFAZ (Cadastro de Contribuinte da UF) e, ap\u00f3s isso, corrigir o cadastro.");
		}
		
		if(codigoRejeicao == 694) {
			buf.append(buf.length() > 0 ? ". " : "");
			buf.append("As configura\u00e7\u00f5es relacionadas ao DIFAL n\u00e3o est\u00e3o corretas para o(s) Produto(s). Para mais informa\u00e7\u00f5es, pesquise por \"Rejei\u00e7\u00e3o 694\" na Central de Ajuda.");
		}
		
		if(codigoRejeicao == 600) {
			buf.append(buf.length() > 0 ? ".\n\n" : "");
			buf.append("Causa: O lan\u00e7amento possui produto(s) com CSOSN incompat\u00edvel com parceiro 'Consumidor Final N\u00e3o Contribuinte'. Verifique e ajuste, conforme lista abaixo:\n\n");
			buf.append("CSOSN'S v\u00e1lidos: 102,103,300,400 ou 500;");
		}
		
		if(codigoRejeicao == 508) {
			buf.append(buf.length() > 0 ? ".\n\n" : "");
			buf.append("Causa: O lan\u00e7amento possui produto(s) com CST incompat\u00edvel com parceiro 'Consumidor Final N\u00e3o Contribuinte'. Verifique e ajuste, conforme lista abaixo:\n\n");
			buf.append("CST'S v\u00e1lidos:\n");
			buf.append("00 - Tributada integralmente\n20 - Com redu\u00e7\u00e3o da Base de C\u00e1lculo\n40 - Isenta\n41 - N\u00e3o tributada ou\n60 - ICMS cobrado anteriormente por Substitui\u00e7\u00e3o Tribut\u00e1ria");
		}
		
		if(codigoRejeicao == 697) {
			buf.append(buf.length() > 0 ? ".\n\n" : "");
			buf.append("Causa: Al\u00edquota calculada para o Produto n\u00e3o est\u00e1 compat\u00edvel com a sua 'Origem':\n\n");
			buf.append("- Se origem da mercadoria for 1, 2, 3 ou 8, utilizar al\u00edquota de 4.00%;\n");
			buf.append("- Se origem da mercadoria for 0, 4, 5, 6 ou 7, utilizar al\u00edquota de 7.00% ou 12.00%, conforme a UF de destino;");
		}

		return buf.toString();
	}

	/**
	 * Adds the options every SanNFe call here needs: the document type from the model, the NFCom
	 * version tag, the CE URL date and the preserved-characters parameter, which is null when
	 * empty. The version argument is not part of the result.
	 */
	@Override
	protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
		params.put("tipo", ComercialUtils.getTipoDocumento(codModDoc));
		params.put("versao", NFComUtils.getVersaoTag());
		params.put("dataUrlCE", TimeUtils.formataDDMMYYYY(paramDtVigenciaUrlCE));
		params.put("caracteresEspeciasPreservados", StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("com.manter.caracteres")));
	}

	/**
	 * Requests printouts and boletos per note, each in its own transaction with the note row
	 * locked. For normal models only approved notes print, and a boleto built for the API is then
	 * sent to the microservice and printed, with a send failure only logged. For type-2 models,
	 * model 62 notes print whatever their status, boletos are generated directly, and the notes
	 * are linked to an offline contingency. Printouts then go into the report.
	 */
	@Override
	protected void solicitaImpressoes() throws Exception {
		Trace.Span solicitaImpressoesTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.solicitaImpressoes");
		boolean prontaEntrega = JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false);
		boolean permiteImpressaoNota = !JapeSession.getPropertyAsBoolean("ignorar.impressao.pdv", false);
		try {
			final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
			final BoletoHelper boletoHelper = new BoletoHelper();

			for (Empresa empresa : empresas) { 
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					if (modeloDocumento.tipoEmissao != 2) {
						for (LoteNFe loteNfe : modeloDocumento.lotes) {
							for (final DocumentoEletronico nfe : loteNfe.notas) {
								new FinalWrapper();
								final FinalWrapper<BoletoHelper.ImpressaoBoleto> boletoImpressaoApi = new FinalWrapper<BoletoHelper.ImpressaoBoleto>();

								BlocoExecucao impNotaTask = new BlocoExecucao() {
									@Override
									public void executa() throws Exception {
										LockTableUtils.lockNotaBD(nfe.numeroUnico);
										if (StatusNFCom.APROVADA.getValue().equals(nfe.status)) {
											// Printing the note needs the PDV printing permission,
											// the note's emiteNota flag and no pronta entrega;
											// boletos depend only on emiteBoleto.
											if (permiteImpressaoNota && nfe.emiteNota && !prontaEntrega) {
												impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
												impressaoNotaHelper.validacoesImpressaoNota();
												impressaoNotaHelper.imprimirNota();
												try {
													impressaoNotaHelper.imprimirNotaAdicional(true);
												} catch (Exception e) {
													e.printStackTrace();
													relatorioServicos.addAviso(nfe.numeroUnico, "Erro ao imprimir nota adicional: "
															+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
												}
											}

											if (nfe.emiteBoleto) {
												BoletoHelper.ConfiguracaoBoleto configBoleto = new BoletoHelper.ConfiguracaoBoleto();
												configBoleto.setChamdoPeloServicoNFe(true);
												configBoleto.setApenasPreparar(prontaEntrega);
												configBoleto.setEmiteBlocoExecucao(true);
												// The boleto result is kept in a wrapper so the
												// later blocks can send and print it outside this
												// transaction.
												boletoImpressaoApi.setWrapperReference(boletoHelper.gerarBoletoPorNota(nfe.numeroUnico, false, configBoleto));
											}
										}
									}
								};

								final BoletoHelper boletoHelperApi = new BoletoHelper();
								try {
									executeOnTransaction(impNotaTask);

									BlocoExecucao envioBoletoMS = new BlocoExecucao() {
										@Override
										public void executa() throws Exception {
											if (boletoImpressaoApi.getWrapperReference() != null) {
												boletoHelperApi.envioBoletoMS(boletoImpressaoApi.getWrapperReference().isImprimirBoleto(),
														boletoImpressaoApi.getWrapperReference().getTodosBoletos());
											}
										}
									};
									executeOnTransaction(envioBoletoMS);
								} catch (Exception e) {
									System.out.println("[Boleto Hibrido] N\u00e3o foi poss\u00edvel enviar os boletos para o MS");
									e.printStackTrace();
								} finally {
									// The boleto print is generated in finally, so it happens even
									// when sending to the microservice fails.
									BlocoExecucao geraImpressao = new BlocoExecucao() {
										@Override
										public void executa() throws Exception {
											if (boletoImpressaoApi.getWrapperReference() != null) {
												boletoHelperApi.gerarImpressao(boletoImpressaoApi.getWrapperReference());
											}
										}
									};
									executeOnTransaction(geraImpressao);
								}
							}
						}
						// Skips the contingency handling below, which applies only to models that
						// are not normal emission.
						continue;
					}

					//Modelos contingencia
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {
						BlocoExecucao impNotaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								LockTableUtils.lockNotaBD(nfe.numeroUnico);
								if (StatusNFCom.APROVADA.getValue().equals(nfe.status)
										|| (nfe.codModDoc == 62
												&& modeloDocumento.tipoEmissao == 2)) {
									if (permiteImpressaoNota && nfe.emiteNota && !prontaEntrega) {
										impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
										impressaoNotaHelper.validacoesImpressaoNota();
										impressaoNotaHelper.imprimirNota();
										try {
											impressaoNotaHelper.imprimirNotaAdicional(true);
										} catch (Exception e) {
											e.printStackTrace();
											relatorioServicos.addAviso(nfe.numeroUnico,
													"Erro ao imprimir nota adicional: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
										}
									}

									if (nfe.emiteBoleto) {
										BoletoHelper.ConfiguracaoBoleto configBoleto = new BoletoHelper.ConfiguracaoBoleto();
										configBoleto.setChamdoPeloServicoNFe(true);
										configBoleto.setApenasPreparar(prontaEntrega);
										boletoHelper.gerarBoletoPorNota(nfe.numeroUnico, false, configBoleto);
									}
								}
							}
						};

						executeOnTransaction(impNotaTask);
					}

					BlocoExecucao adicionaContingenciaTask = new BlocoExecucao() {
						@Override
						public void executa() throws Exception {
							if (modeloDocumento.tipoEmissao == 2) {
								adicionaContingencia(empresa, modeloDocumento.notas, 2,
										"Conting\u00eancia Offline em decorr\u00eancia de problemas t\u00e9cnicos.");
							}
						}
					};
					executeOnTransaction(adicionaContingenciaTask);
				}
			}

			if (impressaoNotaHelper.hasImpressoesPendentes()) {
				relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
			}

			if (boletoHelper.hasImpressoesPendentes()) {
				relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
			}

			// Regroups all printouts by note number, in first-seen order, so each note's DANFE and
			// boletos come out together; a printout without a key is grouped under zero.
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

				relatorioServicos.getImpressoesSolicitadas().clear();

				for (Map.Entry<BigDecimal, Collection<ImpressaoSolicitada>> entryImpressao : impressoesNota.entrySet()) {
					relatorioServicos.addImpressoesSolicitadas(entryImpressao.getValue());
				}
			}
		} finally {
			solicitaImpressoesTracer.end();
		}
	}

	/**
	 * Writes the given status, null included, into STATUSNFCOM; the in-memory nfe.status is left
	 * unchanged.
	 */
	@Override
	protected void updateStatusNota(DocumentoEletronico nfe, String status) throws Exception, PersistenceException {
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("STATUSNFCOM", status);
		notaEntity.setValueObject((EntityVO) notaVO);

		printDebug(String.format("numeroUnico: %S, status: %S", nfe.numeroUnico, status));
		printDebug(nfe);
	}

	/**
	 * Clears STATUSNFCOM on every loaded note; gerarLotes calls it after a connection failure so
	 * the notes can be sent again.
	 */
	@Override
	protected void resetStatusNotas() throws PersistenceException, Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

					notaVO.setProperty("STATUSNFCOM", null);
					notaEntity.setValueObject((EntityVO) notaVO);

					printDebug(nfe);
				}
			}
		}
	}

	/**
	 * New batch for the given model with a reserved number; it is not stored until persistirLote
	 * runs.
	 */
	private LoteNFe buildLoteNFe(int codModDoc) throws Exception {
		LoteNFe loteNFe = buildLoteNFe();
		loteNFe.codModDoc = codModDoc;

		return loteNFe;
	}

	private LoteNFe buildLoteNFe() throws Exception{
		LoteNFe loteNFe = new LoteNFe();		
		// The number comes from the TGFNUM sequence for LoteNotaFiscalEletronica, so each call
		// uses up one number even if the batch is never persisted.
		loteNFe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		return loteNFe;
	}

	/**
	 * Returns pretty-printed XML bytes for a note whose model passes ComercialUtils.isNfcom. It
	 * uses the stored XML when present and otherwise generates it on the fly; generated XML is not
	 * saved.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal numeroNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");

		int codModDoc = topVO.asInt("CODMODDOC");
		if (!ComercialUtils.isNfcom(codModDoc)) {
			throw new Exception("NFCom " + numeroNota + " não encontrada!");
		}

		DynamicVO arquivoNotaVO = null;

		try {
			BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), nunota);
		} catch (Exception ignored) {
			// Sem registro em Arquivos XMLs para a nota: o XML é gerado abaixo.
		}

		Document docNFCom = null;
		if ((arquivoNotaVO == null) || (arquivoNotaVO.asClob("XML") == null)) {
			GeradorXmlNFCom geradorXml = GeradorXmlNFCom.getInstance();
			// A generated key always uses emission type 1, whatever type the note has stored.
			ChaveNFCom chaveNFCom = ChaveNFCom.montaChaveNFCom(notaVO, 1);
			Element xmlNfCom = geradorXml.gerarXmlNota(numeroNota, chaveNFCom);
			docNFCom = new Document(xmlNfCom);
			geradorXml.releaseResources();
		} else {
			docNFCom = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		}

		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docNFCom, out);
		return out.getInternalBuffer();
	}

	/**
	 * Este método gera os XMLs, assina e solicita a sua impressão, usando apenas
	 * usando o tipo de contigência DANFE Seguro (tipo de contigência = 2).
	 *
	 * @param numerosNotas Notas com DANFE seguro
	 * @throws Exception
	 */
	public void marcarDanfeSeguranca(final Collection<BigDecimal> numerosNotas) throws Exception {
		// Same flow as marcarContigenciaOffLine; both mark the notes as type 2.
		marcarDanfeContigencia(numerosNotas);
	}

	/**
	 * Este método gera os XMLs, assina e solicita a sua impressão, usando apenas
	 * usando o tipo de contigência DANFE Seguro (tipo de contigência = 2).
	 *
	 * @param numerosNotas Notas com contigência OffLine
	 * @throws Exception
	 */
	public void marcarContigenciaOffLine(final Collection<BigDecimal> numerosNotas) throws Exception {
		// Same flow as marcarDanfeSeguranca.
		marcarDanfeContigencia(numerosNotas);
	}

	/**
	 * Offline contingency flow inside one transaction. It loads the notes, forces type 2 on every
	 * model, generates XML with the type already resolved, numbers and signs inside the
	 * transaction, saves the XML, writes TPEMISNFCOM 2 and requests printing. Occurrences are
	 * registered even on failure. A null or empty list does nothing.
	 */
	private void marcarDanfeContigencia(final Collection<BigDecimal> numerosNotas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		if ((numerosNotas == null) || numerosNotas.isEmpty()) {
			return;
		}

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					try {
						carregaEmpresasAgrupandoNotas(numerosNotas, null, 65);
						for (Empresa empresa : empresas) {
							RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
							for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
								modeloDocumento.tipoEmissao = 2;
							}
						}
						// true tells gerarXmlNotas the emission type is already resolved, so the
						// forced type 2 is kept.
						gerarXmlNotas(true);
						numerarNotas();
						assinarXmlsNotas(true);
						salvarXmlNotasDanfe();
						for (Empresa empresa : empresas) {
							for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
								marcarNotasComo(modeloDocumento.notas, 2);
							}
						}
						solicitaImpressoes();
					} finally {
						registrarOcorrencias();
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
	 * Fills the empresas set from the given notes. Every company must emit NFCom or the method
	 * throws, and each gets a batch limit of 1. Notes without items, with an operation type that
	 * is not NFCom, or with a model other than 62 produce warnings or are skipped. With a status
	 * filter only notes whose status is in it are kept; without one, notes whose status is in the
	 * inherited filtroStatus are excluded.
	 */
	@Override
	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusDocEletronico,
			int ignoredCodModDoc) throws Exception {
		Trace.Span carregaEmpresasAgrupandoNotasTrace = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.carregaEmpresasAgrupandoNotas");

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			if (numerosNotas == null || numerosNotas.isEmpty()) {
				throw new IllegalArgumentException("Não há notas selecionadas!");
			}

			FinderWrapper finderEmpresa = new FinderWrapper("Empresa", "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
			finderEmpresa.setFinderArguments(new Object[]{numerosNotas});
			Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
			// Cleared before filling, so each call replaces the companies from any earlier call.
			empresas.clear();

			for (DynamicVO empresaVO : empresasVOs) {
				if (!NFComUtils.ehNFComNaEmpresa(empresaVO)) {
					throw new Exception("A empresa " + empresaVO.asBigDecimal("CODEMP") + " - " + empresaVO.asString("NOMEFANTASIA") + " não está configurada como emissora de NFCom!");
				}

				Empresa empresa = new Empresa(empresaVO);
				empresa.maximoNotasPorLote = 1;
				FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0] AND this.CODEMP = ?");
				finderNotas.setFinderArguments(new Object[]{numerosNotas, empresa.codigo});
				Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(finderNotas);

				for (DynamicVO notaVO : notas) {
					if (notaVO.asCollection("ItemNota").isEmpty()) {
						relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
						continue;
					}

					DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
					if (NFComUtils.ehNFComNaTop(topVO)) {
						NotaFiscalComunicacao nfe = new NotaFiscalComunicacao(notaVO);
						if (62 != topVO.asInt("CODMODDOC")) {
							relatorioServicos.addAviso(nfe.numeroUnico, "Não é possivel carregar a nota. Modelo de documento '" + topVO.asInt("CODMODDOC") + "' inválido para essa operação.");
						} else {
							if (filtroStatusDocEletronico != null) {
								// The filter is a string searched with indexOf; for example, "VR"
								// keeps notes in status V or R, and notes with no status are never
								// kept.
								if ((nfe.status != null) && (filtroStatusDocEletronico.indexOf(nfe.status) > -1)) {
									empresa.addNota(nfe);
								}
							} else {
								if ((nfe.status != null) && (filtroStatus.indexOf(nfe.status) >= 0)) {
									continue;
								}

								empresa.addNota(nfe);
							}
						}
					}
				}

				empresas.add(empresa);
			}
		} finally {
			carregaEmpresasAgrupandoNotasTrace.end();
		}
	}

	/**
	 * Cancels the note held in cancelamentoContext. It returns quietly when validation hands a
	 * late cancellation to the user for confirmation. UFs listed in
	 * com.estados.nao.cancelam.nfe.por.evento use the direct evCancNFCom request; all others use
	 * the cancellation event.
	 */
	public void cancelarNFCom() throws Exception {
		if (!validarCancelamentoNFE(cancelamentoContext)) {
			return;
		}

		ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
		final BigDecimal numeroNota = cancelamentoContext.cabVO().asBigDecimal("NUNOTA");
		carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
		Collection<DynamicVO> notasCanceladas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = new ServicosNFeHelper2.RelatorioServicosNfe();
		// An already cancelled note only gets a warning; the cancellation still goes on.
		if (!notasCanceladas.isEmpty()) {
			DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
				relatorioServicosNfe.addAviso(numeroNota, "Nota já está cancelada.");
			}
		}

		Empresa empresa = empresas.iterator().next();
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
		String estadosNaoCancelamNFePorEvento = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.estados.nao.cancelam.nfe.por.evento"));

		// The UF list is matched with indexOf, so the company's UF only needs to appear somewhere
		// in the text.
		if (estadosNaoCancelamNFePorEvento.indexOf(empresa.uf) > -1) {
			cancelarNFCom(numeroNota, empresa, resultCanNFe, relatorioServicosNfe);
		} else {
			cancelarNFComPorEvento(numeroNota, resultCanNFe, relatorioServicosNfe);
		}

	}

	/**
	 * Direct cancellation: it builds evCancNFCom with the key, protocol and justification (at
	 * least 15 characters), picks the send option, signs through SanNFe, stores the signed
	 * request, sends it and reads infCanc. Status 101 stores the protocol files, 218 or 420 query
	 * the note again and store them if that reports 101, and any other code throws with the
	 * motive. It then e-mails the cancellation and puts the result in the context.
	 */
	private void cancelarNFCom(final BigDecimal numeroNota, Empresa empresa,
			ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			String chaveNFE = cancelamentoContext.cabVO().asString("CHAVENFCOM").trim();
			String numProtocNFE = cancelamentoContext.cabVO().asString("NUMPROTOCNFCOM").trim();

			NFeServiceReturn nfComServiceReturn = null;

			Element cabServicoEl = new Element("evCancNFCom", Constants.NAMESPACE_NFCOM);
			XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFComUtils.getVersaoTag());

			Element infCanc = new Element("infCanc");
			XMLUtils.setAttibuteValue(infCanc, "Id", "ID" + chaveNFE);

			XMLUtils.addContentElement(infCanc, "tpAmb", empresa.ambienteNFCom);
			XMLUtils.addContentElement(infCanc, "xServ", "CANCELAR");
			XMLUtils.addContentElement(infCanc, "chNFCom", chaveNFE);
			XMLUtils.addContentElement(infCanc, "nProt", numProtocNFE);

			String justificativa = cancelamentoContext.motivoCancelamento();
			if (justificativa.length() < 15) {
				throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 caracteres.");
			}

			XMLUtils.addContentElement(infCanc, "xJust", justificativa);

			cabServicoEl.addContent(infCanc);
			XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE_NFCOM);
			String opcaoEnvio = null;

			// For a note issued through the UF's contingency service, a qtdDiasNeg above 7 sends
			// to the normal service "1"; otherwise it goes back to the contingency service number.
			if (cancelamentoContext.cabVO().asInt("TPEMISNFCOM") ==
					SvcPorUf.buscaSvcPorUf(empresa.uf)) {
				Timestamp dtInicio = null;

				if (cancelamentoContext.cabVO().asTimestamp("DHPROTOC") ==
						null) {
					dtInicio = cancelamentoContext.cabVO().asTimestamp("DTNEG");
				} else {
					dtInicio = cancelamentoContext.cabVO().asTimestamp("DHPROTOC");
				}

				int qtdDiasNeg = TimeUtils.getDifference(
						new Timestamp(System.currentTimeMillis()), dtInicio);

				if (qtdDiasNeg > 7) {
					opcaoEnvio = "1";
				} else {
					opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
				}
			} else {
				DynamicVO empresaVO = cancelamentoContext.cabVO().asDymamicVO("Empresa");
				DynamicVO topVO = cancelamentoContext.cabVO().asDymamicVO("TipoOperacao");
				// For other notes, the send option follows the series ranges in getOpcaoEnvio.
				opcaoEnvio = getOpcaoEnvio(cancelamentoContext.cabVO().asString("SERIENOTA"),
						empresaVO.asString("CGC"), topVO.asInt("CODMODDOC"));
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("xmlAssinado", "false");
			params.put("uf", empresa.uf);
			params.put("cnpj", empresa.cgc);
			params.put("tipoAmbiente", empresa.ambienteNFCom);
			params.put("opcaoEnvio", opcaoEnvio);

			if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
				params.put("prontaEntrega", "");
			}

			// Imprimir log de XML
			try {
				params.put("debug.xml.log",
						String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
			} catch (Exception e1) {
				// ignore
			}

			addCustomParams(params, cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe);

			SanNFe sanNfe = SanNFe.validatorVersion();
			Document xmlCancelamento = new Document(cabServicoEl);
			nfComServiceReturn = sanNfe.nfcomAssinarEventoCancelamento(xmlCancelamento, params);
			final Document xmlCancelamentoAssinado = nfComServiceReturn.getXmlSigned();
			// The signed request is stored before sending, so it exists even if the send fails.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					salvarXmlCancelamento(numeroNota, xmlCancelamentoAssinado);
				}

			});

			// The request is signed by now, so the flag tells SanNFe not to sign again.
			params.put("xmlAssinado", "true");

			nfComServiceReturn = sanNfe.nfcomRecepcaoEventoCancelamento(xmlCancelamentoAssinado, params);
			Element retCancNFCom = nfComServiceReturn.getElement();

			Element infCancEl = retCancNFCom.getChild("infCanc", Constants.NAMESPACE_NFCOM);
			if (infCancEl != null) {
				Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE_NFCOM);
				Element dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE_NFCOM);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				Element xMotivo = infCancEl.getChild("xMotivo", Constants.NAMESPACE_NFCOM);
				String motivoCancelamento = "";
				if (xMotivo != null) {
					motivoCancelamento = xMotivo.getText();
				}

				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				Element nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE_NFCOM);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				int cStat = Integer.valueOf(cStatEl.getText());
				int status = StatusServicoNFCom.getStatusServicoNFCom(cStat);
				Element xmlCancelamentoRoot = xmlCancelamentoAssinado.getRootElement();
				// Both elements are detached, because salvarXmlAutorizacaoCancelamento adds them
				// to a new wrapper.
				retCancNFCom.detach();
				xmlCancelamentoRoot.detach();
				if (status == 101) {
					resultCanNFe.setNroProtocolo(nProt);
					resultCanNFe.setDhRecbtoNota(dhRecbtoNota);
					hnd.execWithTX(new JapeSession.TXBlock() {

						public void doWithTx() throws Exception {
							salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFCom, xmlCancelamentoRoot);
						}
					});
				} else if ((cStat == 218) || (cStat == 420)) {
					Element infProtEl = XMLUtils.SimpleXPath.selectSingleNode(consultarStatusDaNota(numeroNota),
							".//infCanc");
					cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE_NFCOM);
					cStat = Integer.valueOf(cStatEl.getText());

					dhRecbtoNotaEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE_NFCOM);
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
					nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE_NFCOM);
					nProt = nProtEl.getText();

					status = StatusServicoNFCom.getStatusServicoNFCom(cStat);
					if (status == 101) {
						resultCanNFe.setNroProtocolo(nProt);
						resultCanNFe.setDhRecbtoNota(dhRecbtoNota);
						hnd.execWithTX(new JapeSession.TXBlock() {

							public void doWithTx() throws Exception {
								salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFCom, xmlCancelamentoRoot);
							}
						});
					}

				} else {
					throw new Exception(motivoCancelamento);
				}

				// The e-mail step reports its own failures as warnings, so the cancellation result
				// is still filled in.
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);
				resultCanNFe.setStatusServ(cStat);
				montaRetornoConsulta(nfComServiceReturn, "gerarCancelamentoDeNFE", relatorioServicosNfe,
						Integer.parseInt(opcaoEnvio));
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
	 * E-mail for a cancellation done now, not one found already cancelled.
	 */
	private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, BigDecimal numeroNota,
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) {
		this.enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe, false);
	}

	/**
	 * Queues the cancellation e-mail in its own transaction. Any failure becomes a report warning
	 * instead of failing the cancellation, and the error text is added only when the note was
	 * already cancelled.
	 */
	public void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd,
			final BigDecimal numeroNota, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, final boolean notaJaCancelada) {
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					enviarXmlCancelamentoPorEmail(numeroNota, notaJaCancelada);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			relatorioServicosNfe.addAviso(numeroNota,
					"Erro ao enviar e-mail de cancelamento" + (notaJaCancelada ? ": " + e.getMessage() : ""));
		}
	}

	/**
	 * Event-based cancellation: the justification must be 15 to 255 characters, and
	 * EventoCancelamentoNFCom builds, signs, sends and records the event. When its reply has
	 * infEvento, the protocol, registration time and cStat go into the result, the cancellation
	 * e-mail is queued, and the result is set on the context.
	 */
	private void cancelarNFComPorEvento(final BigDecimal numeroNota, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			String motivoCancelamento = cancelamentoContext.motivoCancelamento();
			if (motivoCancelamento.length() < 15 || motivoCancelamento.length() > 255) {
				throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres.");
			}

			 EventoCancelamentoNFCom eventoCancelamentoNFCom = new EventoCancelamentoNFCom(relatorioServicosNfe);
			 eventoCancelamentoNFCom.enviar(numeroNota, motivoCancelamento);

			Element infCancEl = null;
			if (eventoCancelamentoNFCom.retEventoElem != null) {
				infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoNFCom.retEventoElem, ".//infEvento");
			}
			if (infCancEl != null) {
				Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
				int cStat = Integer.valueOf(cStatEl.getText());
				Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
				String strDhRegEvento = "";
				Timestamp dhRegEvento = null;
				if (dhRegEventoEl != null) {
					// Only the first 19 characters of dhRegEvento (date and time without the zone)
					// are formatted.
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
		}
				catch (Exception e) {
					throw e;
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Validates the series, then returns "1" for series 0–889 or 920–969 and "3" for anything
	 * else. For example, series "1" gives "1" and "900" gives "3".
	 */
	private String getOpcaoEnvio(String serieNota, String cpfCnpj, int modeloDocumento) throws Exception {
		NFeUtils.validaSerie(serieNota, cpfCnpj, modeloDocumento);
		int serie = BigDecimalUtil.valueOf(serieNota).intValue();

		String opcaoEnvio = "";
		if ((serie >= 0 && serie <= 889) || (serie >= 920 && serie <= 969)) {
			opcaoEnvio = "1";
		} else {
			opcaoEnvio = "3";
		}

		return opcaoEnvio;
	}

	/**
	 * Stores the authority's cancellation reply in XMLPROTCANC and a procCancNFe wrapper of
	 * request plus reply in XMLENVCLICANC. Both elements must be detached beforehand, because
	 * adding them re-parents them; the ArquivoNFe row must exist.
	 */
	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento) throws Exception {
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();

		arquivoNotaVO.setProperty("XMLPROTCANC", xmlOut.outputString(retCancNFe).toCharArray());

		Element procCancNFe = new Element("procCancNFe");

		procCancNFe.addContent(xmlCancelamento);
		procCancNFe.addContent(retCancNFe);

		arquivoNotaVO.setProperty("XMLENVCLICANC", xmlOut.outputString(procCancNFe).toCharArray());
		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);
	}

	/**
	 * Turns a service reply into labelled rows for a report. The service label is SVC-AN for
	 * contingency type 6, SVC-RS for any other contingency type, and "SEFAZ - UF" otherwise.
	 * Fields come from infProt, infInut, infCanc or the root, in that order of priority. cStat is
	 * mapped into cStatUltimaConsulta for getStatusUltimaConsultaNFCom, and each call adds a new
	 * numbered entry.
	 */
	@Override
	protected void montaRetornoConsulta(NFeServiceReturn nfeServiceReturn, String servico, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, int tpEmissao) {
		// The label uses the first company in empresas, so a company must already be loaded.
		Empresa empresa = (Empresa) empresas.iterator().next();
		String consultarServico = null;
		if (tpEmissao == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
			if (tpEmissao == 6) {
				consultarServico = "SVC-AN";
			} else {
				consultarServico = "SVC-RS";
			}
		} else {
			consultarServico = "SEFAZ - " + empresa.uf;
		}

		Element nfeServiceReturnEl = nfeServiceReturn.getElement();
		Element infProtEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infProt");
		Element infInutEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infInut");
		Element infCancEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infCanc");

		Element tpAmbEl = null;
		Element verAplicEl = null;
		Element cStatEl = null;
		Element xMotivoEl = null;
		Element cUFEl = null;
		Element dhRecbtoEl = null;
		String strDhRecbto = null;
		Element chNFeEl = null;
		Element nProtEl = null;

		if (infProtEl != null) { // Situacao de protocolo
			tpAmbEl = infProtEl.getChild("tpAmb", getNamespace());
			verAplicEl = infProtEl.getChild("verAplic", getNamespace());
			cStatEl = nfeServiceReturnEl.getChild("cStat", getNamespace());
			xMotivoEl = nfeServiceReturnEl.getChild("xMotivo", getNamespace());
			cUFEl = infProtEl.getChild("cUF", getNamespace());
			dhRecbtoEl = infProtEl.getChild("dhRecbto", getNamespace());
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = infProtEl.getChild(getChaveTagName(), getNamespace());
			nProtEl = infProtEl.getChild("nProt", getNamespace());
		} else if (infInutEl != null) { // Situacao de inutilizacao
			tpAmbEl = infInutEl.getChild("tpAmb", getNamespace());
			verAplicEl = infInutEl.getChild("verAplic", getNamespace());
			cStatEl = infInutEl.getChild("cStat", getNamespace());
			xMotivoEl = infInutEl.getChild("xMotivo", getNamespace());
		} else if (infCancEl != null) {
			tpAmbEl = infCancEl.getChild("tpAmb", getNamespace());
			verAplicEl = infCancEl.getChild("verAplic", getNamespace());
			cStatEl = infCancEl.getChild("cStat", getNamespace());
			xMotivoEl = infCancEl.getChild("xMotivo", getNamespace());
		} else { // Problemas de validacao, situacao de consulta do status
			// do servico
			verAplicEl = nfeServiceReturnEl.getChild("verAplic", getNamespace());
			cStatEl = nfeServiceReturnEl.getChild("cStat", getNamespace());
			xMotivoEl = nfeServiceReturnEl.getChild("xMotivo", getNamespace());
			cUFEl = nfeServiceReturnEl.getChild("cUF", getNamespace());
			dhRecbtoEl = nfeServiceReturnEl.getChild("dhRecbto", getNamespace());
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = nfeServiceReturnEl.getChild("chNFe", getNamespace());
			nProtEl = nfeServiceReturnEl.getChild("nProt", getNamespace());
		}

		// cStat is required in the chosen element, because its text is parsed without a null
		// check.
		cStatUltimaConsulta = NFeUtils.StatusServicoNFe.getStatusServicoNFe(Integer.valueOf(cStatEl.getText()));

		Collection<ServicosNFeHelper.ResultadoServico> resultadoServico = new ArrayList<ServicosNFeHelper.ResultadoServico>();
		resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Resultado", servico));
		resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Consultar SEFAZ/SCAN/SVC/DPEC", consultarServico));
		if (tpAmbEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
		}
		if (verAplicEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Versão do aplicativo que processou a consulta", verAplicEl.getText()));
		}
		if (cStatEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Código do status da resposta", cStatEl.getText()));
		}
		if (xMotivoEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
		}
		if (cUFEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Código da UF que atendeu a solicitação", cUFEl.getText()));
		}
		if (chNFeEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Chave de Acesso", chNFeEl.getText()));
		}
		if (strDhRecbto != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Data e hora de recebimento", strDhRecbto));
		}

		if (nProtEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Número do protocolo", nProtEl.getText()));
		}

		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos(contadorServicos, resultadoServico);
	}

	/**
	 * Loads the note's company, queries the note by key, records the reply rows and returns the
	 * reply element. A note without CHAVENFCOM only gets a warning and returns null. Any failure
	 * during the query is reported as a connection error.
	 */
	@Override
	public Element consultarStatusDaNota(BigDecimal numeroNota) throws Exception {

		carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
		Empresa empresa = (Empresa) empresas.iterator().next();

		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);

		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		String chave = notaVO.asString("CHAVENFCOM");
		String tipoEmissao = String.valueOf(notaVO.asInt("TPEMISNFCOM"));
		if (chave == null) {
			relatorioServicos.addAviso(numeroNota, "A nota " + numeroNota + " não tem chavenfe.");
			return null;
		}
		try {
			consultarStatusNotaPelaChave(empresa, notaVO);
			montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos, Integer.parseInt(tipoEmissao));
			if (respostaServico.isResultadoCacheado()) {
				relatorioServicos.avisos.put(
						numeroNota,
						String.format("Devido ao intervalo entre as consultas realizadas para essa nota ser muito curto, o resultado da consulta atual foi considerado o mesmo da \u00faltima consulta v\u00e1lida.\nA SEFAZ permite apenas %d consultas a cada %d minutos, por documento.",
								respostaServico.getConfiguracaoPrevencaoUsoIndevido().getConfiguracoesConsultasPorPeriodo().getMaxConsultasPeriodo(),
								respostaServico.getConfiguracaoPrevencaoUsoIndevido().getConfiguracoesConsultasPorPeriodo().getPeriodoEmMinutos()));
			}
		} catch (Exception ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		}
		return respostaServico.getElement();
	}

	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		consultarStatusNotaPelaChave(empresa, notaVO);
	}

	/**
	 * Builds consSitNFCom with the stored key and sends it; the reply is left in respostaServico
	 * for the caller to read. Type-2 notes are queried on service 1, other notes on their own
	 * stored type.
	 */
	private void consultarStatusNotaPelaChave(Empresa empresa, DynamicVO notaVO) throws Exception {
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
		String chNFCom = notaVO.asString("CHAVENFCOM");

		Element cabServicoEl = new Element("consSitNFCom", Constants.NAMESPACE_NFCOM);
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFComUtils.getVersaoTag());
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteNFCom);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chNFCom", notaVO.asString("CHAVENFCOM"));
		XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE_NFCOM);

		Map<String, String> params = buildParams(empresa);
		if(2 == notaVO.asInt("TPEMISNFCOM")){
			params.put("opcaoEnvio", String.valueOf(1));
		} else{
			params.put("opcaoEnvio", String.valueOf(notaVO.asInt("TPEMISNFCOM")));
		}
	
		addCustomParams(params, codModDoc, empresa.versaoNFe);
		params.put("tpAmb", empresa.ambiente);
		params.put("chNFCom", chNFCom);

		Trace.Span consultarStatusNotaPelaChaveTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.consultarStatusNotaPelaChave");
		try {
			respostaServico = SanNFe.validatorVersion().nfcomConsulta(new Document(cabServicoEl), params);

		} finally {
			consultarStatusNotaPelaChaveTracer.end();
		}
	}

		/**
		 * Takes the header from the context; the context is passed on so a late cancellation can
		 * be handed to the user.
		 */
		public static boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {		DynamicVO notaVO = cancelamentoContext.cabVO();		return validarCancelamentoNFE(notaVO, cancelamentoContext);	}

		/**
		 * Without a context a late cancellation is never handed to the user; only the status
		 * checks and the hard limit apply.
		 */
		public static boolean validarCancelamentoNFE(DynamicVO notaVO) throws Exception {		return validarCancelamentoNFE(notaVO, null);	}

		/**
		 * Refuses denied notes unless they are global-series notes whose ATUALEST is E or B, and
		 * refuses any note not approved ('A'). When the hours since the protocol (or negotiation
		 * date) exceed both the regular and tolerance periods and no protocol is in the context,
		 * it throws unless ComercialNFEUtils allows it; if allowed, the note joins the client
		 * event and false is returned.
		 */
		public static boolean validarCancelamentoNFE(DynamicVO notaVO, CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
		boolean ehNotaSerieGlobalDenegada = NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)
				&& "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;
		if ("D".equals(notaVO.asString("STATUSNFCOM")) && !ehNotaSerieGlobalDenegada) {
			throw new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " DENEGADA não pode ser Cancelada.");
		}
		if (!"A".equals(notaVO.asString("STATUSNFCOM")) && !("D".equals(notaVO.asString("STATUSNFCOM")) && ehNotaSerieGlobalDenegada)) {
			throw new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " não está aprovada na SEFAZ, ela não pode ser cancelada.");
		}

		BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()), notaVO.asTimestamp("DHPROTOC") == null
				? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOC")));
		BigDecimal prazoRegCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
		BigDecimal prazoTolCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
		boolean temDenunciaEspontanea = notaVO.asBoolean("Empresa.EmpresaFinanceiro.TEMDENUESPONT");



		// For example, regular 24, tolerance 168 and 200 elapsed hours exceed both periods, so a
		// context without a cancellation protocol reaches the checks below.
		if (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()
				&& qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue() && cancelamentoContext != null) {
			CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext.getProtocoloCancelamento(notaVO.asBigDecimal("NUNOTA"));
			if (protocolo == null || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {
				if (!ComercialNFEUtils.ehPossivelCancelarComProtocolo(qtdHorasNeg, prazoRegCancelamento, prazoTolCancelamento, temDenunciaEspontanea)) {
					throw new Exception("Nota Nro. Único " + notaVO.asBigDecimal("NUNOTA")
							+ ". O cancelamento de nota NF-e após "
							+ (prazoTolCancelamento.doubleValue() == 0 ? prazoRegCancelamento.toString() : prazoTolCancelamento.toString())
							+ " horas da 'Dt. Protocolo NF-e' é permitido somente se a empresa estiver configurada com denúncia espontânea nas preferências da empresa, aba NF-e.");
				} else {
					final Element nota = new Element("nota");
					XMLUtils.setAttibuteValue(nota, "nuNota", notaVO.asBigDecimal("NUNOTA"));
					XMLUtils.setAttibuteValue(nota, "numeroNota", notaVO.asBigDecimal("NUMNOTA"));

				// Notes cancelled after the tolerance window in one request are gathered under a
				// single "cancelamento" element of the same client event.
				if (ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
						final Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
						cancelamento.addContent(nota);
		} else {
						final Element cancelamento = new Element("cancelamento");
						cancelamento.addContent(nota);

						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia", cancelamento);
					}

					return false;
				}
			}
		}

			return true;
	}

    /**
     * Dispara o envio do(s) e-mail(s) com XML anexado de notas específicas.
     *
     * @param nuNota número único da nota
     */
    @Override
    public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {
        // Sends the XML e-mail only for approved notes with stored XML whose company has an NFCom
        // environment set and not "0"; each failed check becomes a warning and returns.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            DynamicVO arquivoNFe = notaVO.asDymamicVO(getInstanceNameArquivosXML());

            if (!ComercialUtils.ehNFCom(notaVO)) {
                relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFCom.");
                return;
            }

            if (!"A".equals(notaVO.asString("STATUSNFCOM")) || arquivoNFe.getProperty("XML") == null) {
                relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
                return;
            }

            DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
                    notaVO.asBigDecimal("CODEMP"));
            if (StringUtils.isEmpty(empresaFinVO.asString("TPAMBNFCOM"))
                    || "0".equals(empresaFinVO.asString("TPAMBNFCOM"))) {
                relatorioServicos.addAviso(nuNota, "O ambiente NFCom da empresa "
                        + "\"" + notaVO.asBigDecimal("CODEMP") + "\"" + " não está em Homologação/Produção.");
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

    /**
     * Builds the HTML body of the authorization e-mail with the NFCom data, issuer, recipient and
     * notice sections, followed by the optional logo. The number is padded to nine digits and the
     * value formatted with two decimals.
     */
    @Override
    protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception {
        StringBuffer messageBuf = new StringBuffer();

        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dtHrFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");

        messageBuf.append("<b>Seguem dados da NFCom em anexo.</b><br/><br/>");

        // Dados NFCom
        messageBuf.append(
                "<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Autorizado o uso da NFCom").append("</b><br />");
        messageBuf.append("    <b>").append("Chave de acesso: ")
                .append(StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFCOM"))).append("</b>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Dados da NFCom").append("</b></td>");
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

        // The protocol row appears only when the note has a protocol number; the time is left
        // blank when DHPROTOC is null.
        if (notaVO.asString("NUMPROTOCNFCOM") != null) {
            messageBuf.append("<tr>");
            messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>")
                    .append("Protocolo de Autoriza&ccedil;&atilde;o: ").append("</b>");
            messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("NUMPROTOCNFCOM"))).append(" ");
            messageBuf
                    .append(notaVO.asTimestamp("DHPROTOC") == null ? "" : dtHrFormat.format(notaVO.asTimestamp("DHPROTOC")))
                    .append("</td>");
            messageBuf.append("</tr>");
        }

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Ambiente: ").append("</b>");
        messageBuf.append(getAmbienteNFe(notaVO.asString("TPAMBNFCOM"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Tipo de Emiss&atilde;o: ").append("</b>");
        messageBuf.append(getTipoEmissao(notaVO.asBigDecimalOrZero("TPEMISNFCOM"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Valor da NFCom: ").append("</b>");
        messageBuf.append("R$")
                .append(StringUtils.formatNumeric("###,###,###,##0.00", notaVO.asBigDecimal("VLRNOTA")))
                .append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("</table>");
        messageBuf.append("<br /><br />");

        // Dados do emitente
        messageBuf.append(
                "<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");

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
        messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Empresa.Endereco"),
                notaVO.asString("Empresa.NUMEND"), notaVO.asString("Empresa.COMPLEMENTO")))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
        messageBuf.append(StringUtils
                        .getNullAsEmpty(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.Cidade.NOMECID"))))
                .append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("UF: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF")))
                .append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Telefone: ").append("</b>");
        messageBuf.append(StringUtils.formataTelefone(notaVO.asString("Empresa.TELEFONE"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("E-mail: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("</table>");
        messageBuf.append("<br /><br />");

        // Dados do destinatário
        messageBuf.append(
                "<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\" style=\"font-famaly: verdana; font-size:12px;\">");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Dados do Destinat&aacute;rio").append("</b>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Raz&atilde;o Social / Nome: ")
                .append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.NOMEPARC"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("CNPJ / CPF: ").append("</b>");
        messageBuf.append(StringUtils.formataCgcCpf(notaVO.asDymamicVO("Parceiro").asString("CGC_CPF")))
                .append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\"><b>").append("Endere&ccedil;o: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(getEndereco(notaVO.asDymamicVO("Parceiro.Endereco"),
                notaVO.asString("Parceiro.NUMEND"), notaVO.asString("Parceiro.COMPLEMENTO")))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Munic&iacute;pio: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asDymamicVO("Parceiro").asDymamicVO("Cidade")
                .asString("NOMECID"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("UF: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.Cidade.UnidadeFederativa.UF")))
                .append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("Telefone: ").append("</b>");
        messageBuf.append(StringUtils.formataTelefone(notaVO.asString("Parceiro.TELEFONE"))).append("</td>");
        messageBuf.append("  <td colspan=\"3\" width=\"50%\"><b>").append("E-mail: ").append("</b>");
        messageBuf.append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.EMAIL"))).append("</td>");
        messageBuf.append("</tr>");

        messageBuf.append("</table>");
        messageBuf.append("<br /><br />");

        // Importante
        messageBuf.append(
                "<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"font-famaly: verdana; font-size:12px;\">");

        messageBuf.append("<tr>");
        messageBuf.append("  <td align=\"center\" bgcolor=\"#CCCCCC\" colspan=\"6\" width=\"100%\">");
        messageBuf.append("    <b>").append("Importante").append("</b>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("<tr>");
        messageBuf.append("  <td colspan=\"6\" width=\"100%\" style=\"text-align: justify;\">");

        messageBuf.append("\t\t<p>A autenticidade desta NFCom pode ser verificada no (<a href=\"https://dfe-portal.svrs.rs.gov.br/NFCom/consulta\">portal nacional da NFCom</a>) e no portal do Estado de origem.<br />");

        messageBuf.append("\t\t<hr />");
        messageBuf.append(
                "\t\t<p>As informa&ccedil;&otilde;es contidas nesta mensagem s&atilde;o CONFIDENCIAIS e protegidas pelo sigilo legal. A divulga&ccedil;&atilde;o, distribui&ccedil;&atilde;o ou reprodu&ccedil;&atilde;o do teor deste documento depende de autoriza&ccedil;&atilde;o do emissor. Caso V. Sa. n&atilde;o seja o destinat&aacute;rio, preposto ou a pessoa respons&aacute;vel pela entrega desta mensagem, fica, desde j&aacute;, notificado que qualquer divulga&ccedil;&atilde;o, distribui&ccedil;&atilde;o ou reprodu&ccedil;&atilde;o &eacute; estritamente proibida, sujeitando-se o infrator &agrave;s san&ccedil;&otilde;es legais Caso esta comunica&ccedil;&atilde;o tenha sido recebida por engano, favor nos avisar imediatamente, atrav&eacute;s do email: ");
        messageBuf.append("(<a href=\"mailto:")
                .append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("\">")
                .append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.EMAIL"))).append("</a>)</p>");
        messageBuf.append("  </td>");
        messageBuf.append("</tr>");

        messageBuf.append("</table>");

        messageBuf.append("<br /><br />");
        messageBuf.append("<b>Mensagem gerada automaticamente. Não responder.</b> <br><br>");

        insereLogoMeldariaSePermitido(messageBuf);

        messageBuf.append("</body></html>");

        return messageBuf.toString();
    }

    /**
     * Método que compõe o endereço em uma única linha.
     *
     * @param enderecoVO
     * @param numero
     * @param complemento
     */
    private String getEndereco(DynamicVO enderecoVO, String numero, String complemento) {
        // Joins address parts into one line. For example, TIPO "RUA", NOMEEND "X", no number and
        // complement "fundos" give "RUA X, S/N - fundos".
        StringBuffer sbEnd = new StringBuffer();

        if (!StringUtils.isEmpty(enderecoVO.asString("TIPO")))
            sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("TIPO"))).append(" ");

        if (!StringUtils.isEmpty(enderecoVO.asString("NOMEEND")))
            sbEnd.append(StringUtils.getEmptyAsNull(enderecoVO.asString("NOMEEND"))).append(", ");

        if (!StringUtils.isEmpty(numero))
            sbEnd.append(numero);
        else
            sbEnd.append("S/N");

        if (!StringUtils.isEmpty(complemento))
            sbEnd.append(" - ").append(StringUtils.getEmptyAsNull(complemento));

        return sbEnd.toString();

    }

    /**
     * 1 is Normal; every other value, including 0 for an empty column, is shown as Contingência.
     */
    private String getTipoEmissao(BigDecimal tipoEmissao) {
        if (tipoEmissao.intValue() == 1) {
            return "Normal";
        } else {
            return "Contingência";
        }
    }

    /**
     * 2 is homologation and 1 is production; any other value, null included, gives an empty label.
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

    // Rodapé com o logo do fornecedor, omitido quando o parâmetro de remoção estiver ativo
    private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
        if (!paramRemoverLogoMeldariaEmail) {
            messageBuf.append(" <HR WIDTH=100% style=\"border:1px solid #228B22;\">");
            messageBuf.append("<a href=\"http://www.vendor.example\"><img src=\"https://www.vendor.example/logo.png\" width=\"120\" align='right'></a><br>");
            messageBuf.append("<p align='right'><font size=\"1\"><i>Powered by Vendor Sistemas. -</i> <a href=\"http://www.vendor.example\">www.vendor.example</a></font></p>");
            messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
        }
    }

    /**
     * Subject with the nine-digit number and the series; it mentions a correction letter when
     * XMLENVCLICARTA has content.
     */
    @Override
    protected String buildAssuntoEmailNota(DynamicVO notaVO, int codModDoc) {
        String assunto = null;

        StringBuffer assuntoBuf = new StringBuffer();
        assuntoBuf.append("Envio da NFCom - N.Doc ");
        assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
        assuntoBuf.append(" - Série ");
        assuntoBuf.append(notaVO.asString("SERIENOTA"));


        char[] conteudo = notaVO.asDymamicVO(getInstanceNameArquivosXML()).asClob("XMLENVCLICARTA");
        if (conteudo != null && conteudo.length > 0) {
            assuntoBuf.append(" + Carta de Correção (CC-e)");
        }

        assunto = assuntoBuf.toString();
        return assunto;
    }

    /**
     * Reads the note from the headers, or from NotaCancelada when it was already cancelled; a
     * missing note or a company not enabled for NFCom only adds a warning. Without recipients it
     * does nothing; otherwise it queues one e-mail per recipient with the same subject, body and
     * attachments through the company's SMTP setting.
     */
    private void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota, boolean notaJaCancelada) throws Exception {
        DynamicVO notaVO = null;
        if (!notaJaCancelada) {
            notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
        } else {
            Collection<DynamicVO> notasCanceladasVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada",
                    "this.NUNOTA = ?", new Object[] { numeroNota }));
            if (notasCanceladasVO.isEmpty()) {
                relatorioServicos.getAvisos().put(numeroNota,
                        String.format("Nota CANCELADA: %s não encontrada no sistema", numeroNota));
                return;
            } else {
                notaVO = notasCanceladasVO.iterator().next();
                if (!NFComUtils.ehNFComNaEmpresa(notaVO.asDymamicVO("Empresa"))) {
                    relatorioServicos.getAvisos().put(numeroNota, String
                            .format("Empresa: %s, no configurado para NFCom", notaVO.asBigDecimal("CODEMP")));
                    return;
                }
            }
        }

        List<String> emailsDestinatarios = getDestinatarios(notaVO);
        if (emailsDestinatarios.isEmpty()) {
            return;
        }

        // Already cancelled notes are treated as model 62 without reading the operation type.
        int codModDoc = notaJaCancelada ? 62 : notaVO.asInt("TipoOperacao.CODMODDOC");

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
        assuntoBuilder.append("NFCom CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
        assuntoBuilder.append(" - Nota Fiscal nro: ").append(notaVO.asBigDecimal("NUMNOTA"));
        return assuntoBuilder.toString();
    }

    private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception {
        StringBuffer messageBuff = new StringBuffer();

        messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
        messageBuff.append("<p>Mensagem referente a Nota Fiscal de Comunicações de número/Série [");
        messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA"))
                .append("]");
        messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ")
                .append(notaVO.asString("Parceiro.NOMEPARC"));
        messageBuff.append(" - CNPJ/CPF [")
                .append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF"))).append("]</p><br/><br/>");

        messageBuff.append(
                "<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");
        messageBuff.append(
                "acesse o site https://dfe-portal.svrs.rs.gov.br/Nfcom informando a chave de acesso NFCom ");
        messageBuff.append(notaVO.asString("CHAVENFCOM")).append(".</p><br><br>");

        insereLogoMeldariaSePermitido(messageBuff);

        messageBuff.append("</body></html>");

        return messageBuff.toString();
    }

    /**
     * Attaches the client cancellation XML. When XMLENVCLICANC is missing, it is built from
     * XMLCANC and XMLPROTCANC, stored and read back. The attachment is zipped when the type is
     * "Z". It returns the one attachment id.
     */
    private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception {
        Collection<BigDecimal> anexos = new ArrayList();
        DynamicVO anexoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
        String tipoAnexo = getTipoAnexo(notaVO);
        String nomeXmlNFe = notaVO.asString("CHAVENFCOM") + "-nfcom" + ("Z".equals(tipoAnexo) ? ".zip" : ".xml");
        DynamicVO arquivoNFeVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO(
                getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
        char[] xmlEnvio = arquivoNFeVO.asClob("XMLENVCLICANC");
        if (xmlEnvio == null) {
            // Client cancellation XML not stored yet: build it from the cancellation request and its protocol
            SAXBuilder xmlBuilder = new SAXBuilder();
            Element xmlCancelamento = xmlBuilder.build(
                    new CharArrayReader(arquivoNFeVO.asClob("XMLCANC"))).getRootElement();
            Element xmlAutorizacao = xmlBuilder.build(
                    new CharArrayReader(arquivoNFeVO.asClob("XMLPROTCANC"))).getRootElement();
            salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);
            arquivoNFeVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO(
                    getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
            xmlEnvio = arquivoNFeVO.asClob("XMLENVCLICANC");
        }
        byte[] conteudoXmlNFe = (new String(xmlEnvio)).getBytes("UTF-8");
        // Inside the zip the entry name gets an extra ".xml"; for example, "K-nfcom.zip" holds
        // "K-nfcom.zip.xml".
        if ("Z".equals(tipoAnexo))
            conteudoXmlNFe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlNFe);
        anexoVO.setProperty("TIPO", "application/octet-stream");
        anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
        anexoVO.setProperty("ANEXO", conteudoXmlNFe);
        PersistentLocalEntity anexoEntity = this.dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
        anexoVO = (DynamicVO) anexoEntity.getValueObject();
        anexos.add(anexoVO.asBigDecimal("NUANEXO"));
        return anexos;
    }

    public static String getNamePDFBoleto(BigDecimal nuNota) {
        return "";
    }

    /**
     * Always attaches the client XML built by NFComUtils.buildXmlEnvCli, zipped for type "Z". When
     * the partner wants the DANFE, the first stored print is deserialised and, if it is a
     * JasperPrint, exported to PDF and attached as a second file.
     */
    @Override
    protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
        Collection<BigDecimal> anexos = new ArrayList();
        String tipoAnexo = getTipoAnexo(notaVO);
        String nomeXmlNFCom = null;
        String extensao = ".xml";
        if ("Z".equals(tipoAnexo))
            extensao = ".zip";
        nomeXmlNFCom = notaVO.asString("CHAVENFCOM") + "-nfcom" + extensao;
        Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
        empresa.maximoNotasPorLote = 1;
        byte[] conteudoXmlNFe = NFComUtils.buildXmlEnvCli(buildParams(empresa), notaVO);
        if ("Z".equals(tipoAnexo))
            conteudoXmlNFe = ZipUtils.zip(nomeXmlNFCom + ".xml", conteudoXmlNFe);
        DynamicVO anexoVO = salvarAnexo(nomeXmlNFCom, conteudoXmlNFe);
        anexos.add(anexoVO.asBigDecimal("NUANEXO"));
        boolean enviarDanfe = "S".equals(notaVO.asString("Parceiro.EMAILDANFE"));
        if (enviarDanfe) {
            Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO
                    .asBigDecimal("NUNOTA"));
            if (impressoesList != null && !impressoesList.isEmpty()) {
                DynamicVO impressaoVO = (DynamicVO) impressoesList.iterator().next();
                byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
                if (bytes != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    // The stored CONTEUDO bytes are read back with standard Java serialization;
                    // content that is not a JasperPrint is ignored.
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    Object content = ois.readObject();
                    if (content instanceof JasperPrint) {
                        JasperPrint jasperPrint = (JasperPrint) content;
                        byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
                        DynamicVO anexoDanfeVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
                        anexoDanfeVO.setProperty("TIPO", "application/pdf");
                        anexoDanfeVO.setProperty("ANEXO", pdf);
                        anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVENFCOM") + "-nfe.pdf");
                        PersistentLocalEntity anexoDanfeEntity = this.dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoDanfeVO);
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
        this.cancelamentoContext = cancelCtx;
    }

    /**
     * Lets carregarXmlNotas also keep type-2 notes awaiting correction when switching batches to
     * the model's emission type.
     */
    public void setIncluirNotasAguardandoCorrecaoBuscaProcessamentoLote(boolean permitirNotasAguardandoCorrecao) {
        this.incluirNotasAguardandoCorrecaoBuscaProcessamentoLote = permitirNotasAguardandoCorrecao;
    }

    /**
     * Makes buscarProcessamentoLotes query model 62 batches even for companies that send
     * synchronously.
     */
    public void setUpdateStatusNoteSynchAndAsynch(boolean updateStatusNoteSynchAndAsynch){
        this.updateStatusNoteSynchAndAsynch = updateStatusNoteSynchAndAsynch;
    }

    /**
     * Maps the status of the last montaRetornoConsulta call: -1 gives "awaiting correction", 100
     * gives "approved", and any other code gives null. It throws when no query has run yet.
     */
    public String getStatusUltimaConsultaNFCom() throws Exception {
        String statusNFCom = null;
        if (this.cStatUltimaConsulta == null)
            throw new IllegalStateException("Impossível obter o status da última consulta. A consulta ainda não foi realizada.");
        if (this.cStatUltimaConsulta.intValue() == -1) {
            statusNFCom = StatusNFCom.AGUARDANDO_CORRECAO.getValue();
        } else if (this.cStatUltimaConsulta.intValue() == 100) {
            statusNFCom = StatusNFCom.APROVADA.getValue();
        }
        return statusNFCom;
    }

    /**
     * Adds the note's company to empresas and reports a status query on service 1. A stored type 0
     * is shown as 1 in the report.
     */
    @Override
    public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
        empresa.maximoNotasPorLote = 1;
        RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
        empresas.add(empresa);
        int tpEmissaoNota = notaVO.asInt("TPEMISNFCOM") == 0 ? 1 : notaVO.asInt("TPEMISNFCOM");
        consultaStatusServico(empresa, 1, notaVO.asInt("TipoOperacao.CODMODDOC"));
        montaRetornoConsulta(this.respostaServico, "consultarStatusDoServico", this.relatorioServicos, tpEmissaoNota);
    }

    /**
     * Filters out notes that cannot be printed, removing them from the given collection (which
     * must allow removal), then requests printing of the rest in one transaction.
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
                    for (BigDecimal numeroNota : notas) {
                        impressaoNotaHelper.inicializaNota(numeroNota);
                        impressaoNotaHelper.validacoesImpressaoNota();
                        impressaoNotaHelper.imprimirNota();
                    }
                    if (impressaoNotaHelper.hasImpressoesPendentes())
                        ServicosNFComHelper.this.relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    private void selecaoImprimeDanfe(final Collection<BigDecimal> notas) throws Exception {
        if (notas.isEmpty())
            return;
        Iterator<BigDecimal> ite = notas.iterator();
        while (ite.hasNext()) {
            BigDecimal nuNota = ite.next();
            DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
                this.relatorioServicos.addAviso(nuNota, "Serviço de 'Impressão do DANFE' não pode ser usado por essa nota.");
                ite.remove();
                continue;
            }
            if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não confirmada. Ignorada na impressão");
                ite.remove();
                continue;
            }
            if (StringUtils.isEmpty(cabVO.asString("STATUSNFCOM")) && cabVO.asInt("TPEMISNFCOM") != 2) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem status nfCom. Ignorada na impressão");
                ite.remove();
                continue;
            }
            if ("D".equals(cabVO.asString("STATUSNFCOM"))) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " DENEGADA não pode ser impressa. Ignorada na impressão");
                ite.remove();
                continue;
            }
            if (StringUtils.isEmpty(cabVO.asString("CHAVENFCOM"))) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não possui a Chave da NFCom. Ignorada na impressão");
                ite.remove();
                continue;
            }
            if (cabVO.asInt("TPEMISNFCOM") != 2 && ("E".equals(cabVO
                    .asString("STATUSNFCOM")) || "I"
                    .equals(cabVO.asString("STATUSNFCOM")))) {
                if (StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOCNFCOM")) == null || "".equals(cabVO.asString("NUMPROTOCNFCOM"))) {
                    this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " com status que não permite a impressão. Favor verificar o documento. NFCom ignorada na impressão");
                    ite.remove();
                    continue;
                }
            }
        }
    }

    /**
     * For each note that is sent, awaiting authorization or has no NFCom status, it copies the
     * header, its XML row and its items under the pending-return operation type as a new note,
     * then resets the original to unconfirmed with no number, key, batch or protocol, and records
     * the pair in NotasPendenteRetorno. Everything runs in one transaction.
     */
    public void marcarComoPendenteDeRetorno(final Collection<BigDecimal> notas) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            validaSelecaoParaPendenteDeRetorno(notas);
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    for (BigDecimal numeroNota : notas) {
                        PersistentLocalEntity notaEntity = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
                        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                        if (numeroNota.intValue() != 0) {
                            if (ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
                                String statusNFe = notaVO.asString("STATUSNFCOM");
                                if (StringUtils.isEmpty(statusNFe) || StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue().equals(statusNFe) || StatusNFCom.ENVIADA
                                        .getValue().equals(statusNFe)) {
                                    // Copy the note under the pending-return operation type, then reset the original
                                    DynamicVO topPendenteRetornoVO = ServicosNFComHelper.this.buscaTopPendenteDeRetornoValidando(notaVO);
                                    // The clone loses its primary key so createEntity assigns a
                                    // new note number.
                                    DynamicVO cabVOnew = notaVO.buildClone();
                                    cabVOnew.setProperty("NUNOTA", null);
                                    cabVOnew.setPrimaryKey(null);
                                    cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(ServicosNFComHelper.this.topPendenteDeRetorno));
                                    cabVOnew.setProperty("DHTIPOPER", topPendenteRetornoVO
                                            .asTimestamp("DHALTER"));
                                    cabVOnew.setProperty("STATUSNFCOM", StatusNFCom.PENDENTE_RETORNO.getValue());
                                    cabVOnew = (DynamicVO) ServicosNFComHelper.this.dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();
                                    DynamicVO arqNfeVO = (DynamicVO) ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO(ServicosNFComHelper.this
                                            .getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
                                    DynamicVO arqNfeVOnew = arqNfeVO.buildClone();
                                    arqNfeVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
                                    ServicosNFComHelper.this.dwfFacade.createEntity(ServicosNFComHelper.this.getInstanceNameArquivosXML(), (EntityVO) arqNfeVOnew)
                                            .getValueObject();
                                    // The original returns to STATUSNOTA 'A' with number 0, so it
                                    // can be numbered and sent again.
                                    notaVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
                                    notaVO.setProperty("DANFE", null);
                                    notaVO.setProperty("NULOTENFCOM", null);
                                    notaVO.setProperty("TPEMISNFCOM", null);
                                    notaVO.setProperty("CHAVENFCOM", null);
                                    notaVO.setProperty("NUMPROTOCNFCOM", null);
                                    notaVO.setProperty("DHPROTOC", null);
                                    notaVO.setProperty("STATUSNFCOM", null);
                                    notaVO.setProperty("STATUSNOTA", "A");
                                    notaEntity.setValueObject((EntityVO)notaVO);
                                    FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { numeroNota });
                                    Collection<DynamicVO> itensDaNota = ServicosNFComHelper.this.dwfFacade.findByDynamicFinderAsVO(finder);
                                    for (DynamicVO itemVO : itensDaNota) {
                                        DynamicVO itemVOnew = itemVO.buildClone();
                                        itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
                                        itemVOnew.setPrimaryKey(null);
                                        // Copied items do not update stock.
                                        itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
                                        ServicosNFComHelper.this.dwfFacade.createEntity("ItemNota", (EntityVO) itemVOnew);
                                        if (notaVO.asString("TIPMOV").equals("T")) {
                                            // Transfers also have a counterpart item stored under the negated sequence
                                            BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
                                            // Transfers keep a matching item under the negated
                                            // sequence (for example 3 and -3); that copy gets the
                                            // original CODLOCALORIG and no stock update.
                                            BigDecimal sequencia = BigDecimalUtil.valueOf((itemVO.asInt("SEQUENCIA") * -1));
                                            PersistentLocalEntity itemVONewEntity = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
                                            itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();
                                            itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
                                            itemVOnew.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
                                            itemVONewEntity.setValueObject((EntityVO)itemVOnew);
                                        }
                                    }
                                    DynamicVO notasPendRetornoVO = (DynamicVO) ServicosNFComHelper.this.dwfFacade.getDefaultValueObjectInstance("NotasPendenteRetorno");
                                    notasPendRetornoVO.setProperty("NUNOTAORIG", notaVO.asBigDecimal("NUNOTA"));
                                    notasPendRetornoVO.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
                                    notasPendRetornoVO.setProperty("CODUSUINC", AuthenticationInfo.getCurrent().getUserID());
                                    notasPendRetornoVO.setProperty("DHINC", TimeUtils.getNow());
                                    ServicosNFComHelper.this.dwfFacade.createEntity("NotasPendenteRetorno", (EntityVO)notasPendRetornoVO);
                                    ServicosNFComHelper.this.printDebug(String.format(
                                            "numeroUnico: %S, status: %S, numeroUnicoOrig: %S, statusOrig: %S", new Object[] {
                                                    cabVOnew.asBigDecimal("NUNOTA"), cabVOnew
                                                    .asString("STATUSNFCOM"), notaVO
                                                    .asBigDecimal("NUNOTA"),
                                                    notaVO.asString("STATUSNFCOM") }));
                                }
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
     * Keeps only notes that have a batch and are either sent, or awaiting authorization with a
     * receipt number. Awaiting notes must all belong to the batch of the first such note found;
     * notes from other batches are removed without a warning, and every other rejected note gets
     * one.
     */
    private void validaSelecaoParaPendenteDeRetorno(Collection<BigDecimal> listaNotas) throws Exception {
        if (listaNotas.isEmpty())
            return;
        int nuLote = -1;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Iterator<BigDecimal> iterator = listaNotas.iterator();
        while (iterator.hasNext()) {
            BigDecimal nuNota = iterator.next();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            DynamicVO loteVO = cabVO.asDymamicVO("LoteNotaFiscalEletronica");
            if (loteVO == null) {
                this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem Número do Lote.");
                iterator.remove();
                continue;
            }
            String statusNfe = cabVO.asString("STATUSNFCOM");
            String numeroRecebimento = loteVO.asString("NUMRECEB");
            if (StatusNFCom.ENVIADA.getValue().equals(statusNfe)) {
                continue;
            }
            if (StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue().equals(statusNfe) && numeroRecebimento != null) {
                // Only notes from the same batch as the first one are kept
                if (nuLote == -1)
                    nuLote = cabVO.asInt("NULOTENFCOM");
                if (nuLote != cabVO.asInt("NULOTENFCOM")) {
                    iterator.remove();
                    continue;
                }
                continue;
            }
            this.relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não está aguardando autorização ou sem Número Recebimento do Lote");
            iterator.remove();
        }
    }

	public static interface EventosNFCom {
		/**
		 * Event type code for NFCom cancellation, used in the event XML, the event rows and the
		 * matching of procEventoNFCom replies.
		 */
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
	}

	/**
	 * Takes the pending-return operation type from the note's operation type, falling back to the
	 * parameter; zero in both throws. It overwrites topPendenteDeRetorno, which the caller reads
	 * right after, and the type must exist.
	 */
	private DynamicVO buscaTopPendenteDeRetornoValidando(final DynamicVO notaVO) throws Exception {

		topPendenteDeRetorno = notaVO.asInt("TipoOperacao.CODTIPOPERPENRET");

		if (topPendenteDeRetorno == 0) {
			topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
			if (topPendenteDeRetorno == 0) {
				throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET deve ter uma TOP informada.");
			}
		}

		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
				BigDecimal.valueOf(topPendenteDeRetorno));
		Collection<DynamicVO> tipoOperacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (tipoOperacoes.isEmpty()) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida.");
		}
		DynamicVO tipoOperacaoVO = tipoOperacoes.iterator().next();

		return validaTopDenegadaPendenteRetorno(tipoOperacaoVO, 0);
	}

	/**
	 * Marks or unmarks TPEMISNFCOM with the given type on each note in one transaction. Notes that
	 * fail validarNotaNFe, are in status D, A, E or P, or use a SCAN series are skipped silently;
	 * model 65 notes and conflicting states produce warnings.
	 */
	public void atualizarTipoEmissaoNotas(final Collection<BigDecimal> notas, final int tipoEmissao, final boolean marcarNotas) throws Exception {

		JapeSession.SessionHandle hnd = null;
		Map<Integer, String> mapTipoEmissaoNFCom = new HashMap<>();

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : notas) {

						PersistentLocalEntity cabNotaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
								numeroNota);
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())
								|| (cabVO.asString("STATUSNFCOM") != null
								&& "D-A-E-P".indexOf(cabVO.asString("STATUSNFCOM")) > -1)
								|| ehSerieScan(cabVO.asString("SERIENOTA"))) {
							continue;
						}

						ChaveNFCom chaveNfCom = cabVO.asString("CHAVENFCOM") != null? ChaveNFCom.parseChave(cabVO.asString("CHAVENFCOM")):null;
						int tipoEmissaoNota = cabVO.asBigDecimalOrZero("TPEMISNFCOM").intValue();

						if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabVO)) {
							relatorioServicos.addAviso(numeroNota, "Não é possivel " + (marcarNotas ? "marcar" : "desmarcar") + " a nota como " + mapTipoEmissaoNFCom.get(tipoEmissao) + ". Modelo de documento '65' inválido para essa operação.");
							continue;
						} else if (marcarNotas) {
							// Marking is refused when the note already has this type, or when its
							// key was built with another type; for example, marking type 2 on a
							// note whose key says 1 is refused.
							if (tipoEmissaoNota > 0 && tipoEmissaoNota == tipoEmissao
									|| (chaveNfCom != null && chaveNfCom.getTipoEmissao() != tipoEmissao)) {
								relatorioServicos.addAviso(numeroNota, "Não é possivel marcar a nota como " + mapTipoEmissaoNFCom.get(tipoEmissao) + ". A nota já esta marcada como " + mapTipoEmissaoNFCom.get(tipoEmissao) + " ou a chaveNFCom foi gerada com tipo de emissão diferente de " + mapTipoEmissaoNFCom.get(tipoEmissao) + ".");
								continue;
							}
						} else {
							// Unmarking is refused when the note holds another type, or when its
							// key was built with this very type, since the key would no longer
							// match.
							if ((tipoEmissaoNota > 0 && tipoEmissaoNota != tipoEmissao)
									|| (chaveNfCom != null && chaveNfCom.getTipoEmissao() == tipoEmissao)) {
								relatorioServicos.addAviso(numeroNota, "Não é possivel retirar " + mapTipoEmissaoNFCom.get(tipoEmissao) + " da nota. A nota não esta marcada como " + mapTipoEmissaoNFCom.get(tipoEmissao) + " ou a chaveNFCom foi gerada com tipo de emissão " + mapTipoEmissaoNFCom.get(tipoEmissao) + ".");
								continue;
							}
						}

						cabVO.setProperty("TPEMISNFCOM", marcarNotas ? BigDecimalUtil.valueOf(tipoEmissao) : null);
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizaNFE) throws Exception {
	}

	/**
	 * Voids a range of NFCom numbers. It refuses ranges already voided and recent type-2 notes in
	 * the range, and CPF issuers from UFs not listed. It sends inutNFe, writes one InutilizacaoNFE
	 * row per number when the answer is 102, reports the reply, and deletes the range's type-2
	 * headers. The company is added to empresas for the report.
	 */
	public void inutilizarNumeracaoNFCom(InutilizaNFCom inutilizacaoNFCom) throws Exception {
		DynamicVO empresaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { inutilizacaoNFCom.getCodEmp() });

		Empresa empresa = new Empresa(empresaVO);
		empresa.maximoNotasPorLote = 1;

		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);

		this.empresas.add(empresa);

		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
		finder.setFinderArguments(new Object[] { inutilizacaoNFCom.getNuIni(), inutilizacaoNFCom.getNuFin(),
				inutilizacaoNFCom.getCodEmp(), inutilizacaoNFCom.getSerieNota(), inutilizacaoNFCom.getDataMov(),
				inutilizacaoNFCom.getModelo() });

		Collection<?> notas = this.dwfFacade.findByDynamicFinder(finder);
		if (!notas.isEmpty()) {
			throw new Exception("No intervalo para inutilização já existem números de notas inutilizados!");
		}

		finder = new FinderWrapper("CabecalhoNota",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOCNOTA = ? AND TPEMISNFCOM = 2 AND DHPROTOC > ?");
		// Type-2 notes in the range protocolled after the cut-off returned by TimeUtils.add block
		// the voiding.
		finder.setFinderArguments(new Object[] { inutilizacaoNFCom.getNuIni(), inutilizacaoNFCom.getNuFin(),
				inutilizacaoNFCom.getCodEmp(), inutilizacaoNFCom.getSerieNota(), inutilizacaoNFCom.getDataMov(),
				inutilizacaoNFCom.getModelo(), new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -1, 5)) });

		notas = this.dwfFacade.findByDynamicFinderAsVO(finder);
		if (!notas.isEmpty()) {
			throw new Exception("Inutilização indisponível.\n\nNFCe ainda no prazo de 24h contados da geração do documento.");
		}

		String cpfCnpj = StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).trim();
		String empresaUF = empresa.uf.toUpperCase();

		// An 11-digit document is a CPF; the CPF tag is sent only when the company's UF accepts
		// voiding for individuals.
		if ((cpfCnpj.length() == 11) && (!this.paramListUFAceitaInutilizacaoNFePessoaFisica.contains(empresaUF))) {
			StringBuilder sbMessage = new StringBuilder();
			sbMessage.append("A SEFAZ do estado " + empresaUF
					+ " ainda não aceita inutilização de numeração de notas para empresa do tipo \"Pessoa Física\".");
			sbMessage.append(
					"\nSe a SEFAZ passou a aceitar, informe a sigla do estado no parâmetro UFACEINUTNFECPF (UF's aceitam inutilização NF-e de pessoa física) para enviar a tag de CPF no XML da Inutilização da NF-e.");
			throw new Exception(sbMessage.toString());
		}

		// The Id is built as UF code (2) + year (2) + CNPJ (14) + model (2) + series (3) + start
		// (9) + end (9), all zero-padded; for example, start 5 becomes 000000005.
		String ano2digitos = this.anoFormat.format(inutilizacaoNFCom.getDataMov());
		StringBuilder chaveInutilizacao = new StringBuilder();
		chaveInutilizacao
				.append(StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveInutilizacao.append(ano2digitos);
		chaveInutilizacao.append(StringUtils.stringZero(empresaVO.asString("CGC"), 14));
		chaveInutilizacao
				.append(StringUtils.stringZero(inutilizacaoNFCom.getModelo(), 2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFCom.getSerieNota(), 3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFCom.getNuIni(), 9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFCom.getNuFin(), 9));

		Element inutNFe = new Element("inutNFe");
		XMLUtils.setAttibuteValue(inutNFe, "versao", NFComUtils.getVersaoTag());
		Element infInut = new Element("infInut");
		XMLUtils.setAttibuteValue(infInut, "Id", "ID" + chaveInutilizacao.toString());
		String tpAmbNfe = empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM");
		XMLUtils.addContentElement(infInut, "tpAmb", tpAmbNfe);
		XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
		XMLUtils.addContentElement(infInut, "cUF",
				empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(infInut, "ano", ano2digitos);
		if (cpfCnpj.length() == 11) {
			XMLUtils.addContentElement(infInut, "CPF", cpfCnpj);
		} else {
			XMLUtils.addContentElement(infInut, "CNPJ", cpfCnpj);
		}
		XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFCom.getModelo(), 2));
		XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFCom.getSerieNota());
		XMLUtils.addContentElement(infInut, "nNFIni", String.valueOf(inutilizacaoNFCom.getNuIni()));
		XMLUtils.addContentElement(infInut, "nNFFin", String.valueOf(inutilizacaoNFCom.getNuFin()));
		XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFCom.getJustificativa()));

		inutNFe.addContent(infInut);

		XMLUtils.setNamespaceRecursively(inutNFe, Constants.NAMESPACE_NFCOM);

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, Integer.parseInt(inutilizacaoNFCom.getModelo()), empresa.versaoNFe);
		int modeloDocumento = 0;
		try {
			modeloDocumento = Integer.parseInt(inutilizacaoNFCom.getModelo());
		} catch (Exception e) {
		}
		int tipoEmissao = Integer.parseInt(
				getOpcaoEnvio(inutilizacaoNFCom.getSerieNota(), cpfCnpj, modeloDocumento));
		params.put("opcaoEnvio", String.valueOf(tipoEmissao));
		// The request is not signed beforehand, so the signed-XML flag from buildParams is
		// removed.
		params.remove("xmlAssinado");
		try {
			respostaServico = SanNFe.validatorVersion().nfeInutilizacaoNF(new Document(inutNFe), params);
			Element infInutEl = respostaServico.getElement().getChild("infInut", Constants.NAMESPACE_NFCOM);
			this.cStatusInutilizacao = 0;
			if (infInutEl != null) {
				Element cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE_NFCOM);
				this.cStatusInutilizacao = Integer.valueOf(cStatEl.getText()).intValue();
				Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", Constants.NAMESPACE_NFCOM);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils
							.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					if (StringUtils.isEmpty(strDhRecbtoNota)) {

					}
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				Element nNFInitEl = infInutEl.getChild("nNFIni", Constants.NAMESPACE_NFCOM);
				int nNFIni = 0;
				if (nNFInitEl != null) {
					nNFIni = Integer.valueOf(nNFInitEl.getText()).intValue();
				}
				Element nNFFinEl = infInutEl.getChild("nNFFin", Constants.NAMESPACE_NFCOM);
				int nNFFin = 0;
				if (nNFFinEl != null) {
					nNFFin = Integer.valueOf(nNFFinEl.getText()).intValue();
				}
				Element nProtEl = infInutEl.getChild("nProt", Constants.NAMESPACE_NFCOM);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				Element serieEl = infInutEl.getChild("serie", Constants.NAMESPACE_NFCOM);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}
				Element modEl = infInutEl.getChild("mod", Constants.NAMESPACE_NFCOM);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.valueOf(modEl.getText()).intValue();
				}
				int notaInutilizada;

				if (this.cStatusInutilizacao == 102) {
					// Each number from nNFIni to nNFFin gets its own row; a failing row is only
					// printed, so the others are still written.
					for (notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++) {
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFCom.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFCom.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFCom.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOCNFCOM", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("TPAMBNFE", tpAmbNfe);
							this.dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (Exception igException) {
							igException.printStackTrace();
						}
					}
				}
				this.montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoNFE", this.relatorioServicos, tipoEmissao);

				if (respostaServico.isResultadoCacheado()) {
					this.relatorioServicos.avisos.put(BigDecimal.ZERO,
							String.format(
									"Devido ao intervalo entre as inutilizações realizadas com as mesmas informações ser muito curto, o resultado da inutilização foi considerado o mesmo da última inutilização realizada para essas informações.\nA SEFAZ permite apenas %d inutilizações a cada %d minutos, se as informações da inutilização forem as mesmas.",
									new Object[] { Integer.valueOf(respostaServico
											.getConfiguracaoPrevencaoUsoIndevido()
											.getConfiguracoesConsultasPorPeriodo()
											.getMaxConsultasPeriodo()),
											Integer.valueOf(respostaServico.getConfiguracaoPrevencaoUsoIndevido()
													.getConfiguracoesConsultasPorPeriodo()
													.getPeriodoEmMinutos()) }));
				}
				finder = new FinderWrapper("CabecalhoNota",
						"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOCNOTA = ? AND TPEMISNFCOM = 2");
				finder.setFinderArguments(
						new Object[] { inutilizacaoNFCom.getNuIni(), inutilizacaoNFCom.getNuFin(),
								inutilizacaoNFCom.getCodEmp(), inutilizacaoNFCom.getSerieNota(),
								inutilizacaoNFCom.getDataMov(), inutilizacaoNFCom.getModelo() });
				// Type-2 headers in the range are deleted whenever the reply has infInut, whatever
				// its status.
				this.dwfFacade.removeByCriteria(finder);
			}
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
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Tells whether the note has a cancellation event row with PROCESSADO 'S', using a session of
	 * its own.
	 */
	public boolean possuiEventoProcessado(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		boolean ret = false;

		try {
			hnd = JapeSession.open();
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoNotaFiscalEletronica", "this.NUNOTA = ? AND this.CODEVENTO = ? AND this.PROCESSADO = 'S'", new Object[]{nuNota, EventosNFCom.CANCELAMENTO}));
			ret = !eventoNfeCol.isEmpty();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return ret;
	}

	/**
	 * Service entry point: confirms the given notes and, when any are confirmed, builds a helper,
	 * adds contingency choices (per note when called by the billing scheduler, otherwise per
	 * company from the request) and runs gerarLotes. The report, empty when nothing was confirmed,
	 * goes into the service response.
	 */
	public static void gerarLoteNFCom(Collection<BigDecimal> numerosNotas) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();

		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
		BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);

		ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = null;
		if (!numeroNotasConfirmadas.isEmpty()) {
			ServicosNFComHelper nfComHelper = ServicosNFComHelper.build();
			if ((Boolean) JapeSessionContext.getProperty("agendador.faturamento.pedido", false)) {
				nfComHelper.adicionaContingencias(buildContingenciasPorNota(numeroNotasConfirmadas));
			} else {
				nfComHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
			}
			nfComHelper.gerarLotes(numeroNotasConfirmadas);

			relatorioServico = nfComHelper.getRelatorioServicos();
		} else {
			relatorioServico = new  ServicosNFeHelper2.RelatorioServicosNfe() ;
		}
		ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);
	}

	/**
	 * Confirms the notes and runs gerarLotes without printing and with automatic generation; it
	 * throws a translated message when nothing was confirmed.
	 */
	public static void gerarLoteNFComSemIntegracao(Collection<BigDecimal> numerosNotas) throws Exception {
		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
		confirmarNotas(numerosNotas, numeroNotasConfirmadas);

		if (numeroNotasConfirmadas.isEmpty()) {
			throw new Exception(I18nServerSideBundle.getString("loteNaoEnviado", ServicosNFComHelper.class));
		} else {
			ServicosNFComHelper nfComHelper = ServicosNFComHelper.build();
			nfComHelper.gerarLotes(numeroNotasConfirmadas,false, true);
		}
	}

	/**
	 * Reads the nunota values under the request's required notas element.
	 */
	private static Collection<BigDecimal> buildListaNotas(ServiceContext ctx) throws Exception {

		Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		Collection<BigDecimal> numerosNotas = XMLUtils.getChildrenContentAsBigDecimalCollection(notas, "nunota");
		return numerosNotas;
	}

	/**
	 * Stores the random number, key, emission type and environment on the header; HRMOV is set to
	 * the current time only when DTMOV is today.
	 */
	private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico nfe, String ambiente) {
		notaVO.setProperty("NUMALEATORIO", BigDecimalUtil.valueOf(nfe.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVENFCOM", nfe.chave.getChave());
		notaVO.setProperty("TPEMISNFCOM", BigDecimalUtil.valueOf(nfe.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBNFCOM", ambiente);
		Timestamp now = TimeUtils.getNow();
		Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

	/**
	 * Classe abstrata que ira lidar com as especificidades de cada evento.
	 */
	private abstract class EventoNFe {
		/**
		 * Event state shared between the steps of enviar: the request and reply elements, the
		 * note, its company, key and send option, and the session used for the small transactions.
		 */
		protected Element retEventoElem;
		protected Element envEventoElem;
		protected Map<String, BigDecimal> notaPorChave;
		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;
		protected BigDecimal nuNota;
		protected Empresa empresa;
		protected ModeloDocumento modeloDocumento;
		protected String chaveNFCom;
		protected String opcaoEnvio;
		protected JapeSession.SessionHandle hnd;

		/**
		 * Message for a send refused by the service; each event type supplies its own.
		 */
		protected abstract String getMsgErroEnvioSEFAZ();

		/**
		 * Builds the detEvento content specific to each event from the text and the note protocol.
		 */
		protected abstract Element getDetElemento(String texto, String protocoloNfe) throws Exception;

		protected abstract BigDecimal getCodigoEvento();

		protected abstract void salvaXmlEnvio() throws Exception;

		protected abstract void salvaXmlAutorizacao() throws Exception;

		/**
		 * Returns the event row for this send, reusing or creating it, with the batch number
		 * given.
		 */
		protected abstract DynamicVO getEventoNFeVO(final BigDecimal naoAlteraCodEvento, String texto) throws Exception;

		protected abstract String getDescricaoEvento();

		protected abstract NFeServiceReturn assinarXmlEvento(Document documentoEnvio, Map<String, String> globalOptions)
				throws Exception;

		protected abstract NFeServiceReturn nfeRecepcaoEvento(Document documentoEnvio, Map<String, String> globalOptions)
				throws Exception;

		protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

		/**
		 * Sets opcaoEnvio from the service status and the note series.
		 */
		protected abstract void determinaOpcaoServicoEnvio(int versaoCodigoEstado, String descricaoEstado, int tipoEmissao)
				throws Exception;

		/**
		 * Handles a reply code that is not the success code; it may accept the event after further
		 * checks or throw.
		 */
		protected abstract void verificaStatusRetorno(int status, String xMotivo, Element retEvento) throws Exception;

		/**
		 * Reply code that counts as success for this event.
		 */
		protected abstract int getCstatSucesso();

		/**
		 * Organ code written to cOrgao, taken from the company's UF IBGE code.
		 */
		protected BigDecimal getCodOrigem() {
			return empresa.ufIbge;
		}

		static final protected String MSG_EVENTO_NAO_VINCULADO = "Evento de %s processado, mas não vinculado a NFCom. \nStatus de retorno: %d, motivo: %s.";

		EventoNFe() {

		}

		EventoNFe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) {
			this.relatorioServicosNfe = relatorioServicosNfe;
		}

		public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosNfe() {
			return relatorioServicosNfe;
		}

		/**
		 * Builds eventoNFCom with organ, environment, CNPJ, key, event time in the UF's clock and
		 * zone, event code and sequence 1, wraps the event-specific detEvento, and sets the NFCom
		 * namespace and version. enviar later replaces the sequence and Id with the stored ones.
		 */
		public Element gerarXmlEnvioEvento(String texto, String protocoloNfe) throws Exception {

			BigDecimal seqEvento = BigDecimal.ONE;

			Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The time is formatted without a zone, and the UF's zone text is appended, so the
			// value carries the UF offset.
			String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);


			Element eventoNFComElem = new Element("eventoNFCom");
            Element infEventoElem = new Element("infEvento");

            XMLUtils.addContentElement(infEventoElem, "cOrgao", getCodOrigem());
            XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteNFCom);
            XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
            XMLUtils.addContentElement(infEventoElem, "chNFCom", chaveNFCom);
            XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
            XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
            XMLUtils.addContentElement(infEventoElem, "nSeqEvento", seqEvento);

			StringBuilder idBuf = montaEventoID(seqEvento);
			infEventoElem.setAttribute("Id", idBuf.toString());

            Element detEventoElem = new Element("detEvento");
            detEventoElem.addContent(getDetElemento(texto, protocoloNfe));
            detEventoElem.setAttribute("versaoEvento", ComercialUtils.getVersaoNFCom());

            infEventoElem.addContent(detEventoElem);
            eventoNFComElem.addContent(infEventoElem);

            XMLUtils.setNamespaceRecursively(eventoNFComElem, Constants.NAMESPACE_NFCOM);
			XMLUtils.setAttibuteValue(eventoNFComElem, "versao",NFComUtils.getVersaoTag( data, 0,1));
			return eventoNFComElem;

		}

		/**
		 * Monta o ID do evento.
		 *
		 * @param seqEvento - número sequencial do evento
		 * @return StringBuilder - ID do evento
		 */
		private StringBuilder montaEventoID(BigDecimal seqEvento) {

			StringBuilder idBuf = new StringBuilder();
			// The Id is "ID" + event code + key + a three-digit sequence; for example, event
			// 110111, key K and sequence 1 give "ID110111K001".
			idBuf.append("ID").append(getCodigoEvento()).append(chaveNFCom)
					.append(StringUtils.stringZero(seqEvento, 3));
			return idBuf;
		}

		private String buildXmlEnvioRetorno() throws Exception {

            // Default wrapper name for the combined request and reply.
            return buildXmlEnvioRetorno("procEventoNFe");
        }

		/**
		 * Wraps the request and the reply in the given root tag with the version and serializes it
		 * as UTF-8. Both elements are detached first, so afterwards they belong to the wrapper.
		 */
		private String buildXmlEnvioRetorno(String tagPrincipal) throws Exception {
			Element procEventoNFeElem = new Element(tagPrincipal);
            procEventoNFeElem.setAttribute("versao", NFComUtils.getVersaoTag());
            procEventoNFeElem.addContent(envEventoElem.detach());
            procEventoNFeElem.addContent(retEventoElem.detach());

            XMLUtils.setNamespaceRecursively(procEventoNFeElem, Constants.NAMESPACE_NFCOM);
			Document docEnvCli = new Document(procEventoNFeElem);

			return XMLUtils.documentToString(docEnvCli, "UTF-8");
		}

		/**
		 * Creates an AcompanhamentoEvento row for the note and event in its own transaction, then
		 * appends the same text to the note's follow-up.
		 */
		protected void criarNovoAcompanhamento(String ocorrencia) throws Exception {

			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("AcompanhamentoEvento");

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

			// salva acompanhamento nota
			salvarAcompanhamentoNota(nuNota, ocorrencia);
		}

		/**
		 * Adds the text to today's follow-up row for the note (sequence 0, current HHmmss),
		 * creating the row when none exists. Earlier text is kept above a dashed separator, so
		 * entries pile up when the same key is found again.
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

					// se já existir ocorrencia, acrescenta nova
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
		 * Processa o retorno da SEFAZ
		 *
		 * @param retEnvEventoElem
		 * @throws Exception
		 */
		@SuppressWarnings("incomplete-switch")
		private void processaRetorno(Element retEnvEventoElem) throws Exception {

			// A null reply cannot be checked, so it fails with the event description.
			if (retEnvEventoElem == null) {
				throw new Exception("Xml retornado para evento de " + getDescricaoEvento()
						+ " não é válido. Não possui o elemento (<retEventoNFCom>).");
			}
			// Pega o retEvento do WS
			retEventoElem = retEnvEventoElem;
			// pega o infEvento do retWS
			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");

			// cStat is searched inside infEvento, and its absence is an error, because success
			// cannot be decided without it.
			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");

			if (cStatProcEventElem == null) {
				throw new Exception(
						"Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + ".");
			}

			int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());
			// verifica se o código de sucesso foi atingido
			if (codStatusProcEvento != getCstatSucesso()) {

				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
				String xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

				// Codes 577 to 579 make the UF time zone be refreshed from the reply before the
				// status is handled.
				switch (codStatusProcEvento) {
					case 577:
					case 578:
					case 579:
						atualizarTimeZoneByUf(infRetornoElem);
						break;
				}
				verificaStatusRetorno(codStatusProcEvento, xMotivo, retEnvEventoElem);

				// The rejection is recorded against the hash of the sent event, so an unchanged
				// resend can be spotted later.
				salvaRejeicaoNFCom(envEventoElem, nuNota, codStatusProcEvento);

			}
		}

		/**
		 * Updates the UF time zone from dhRegEvento, using cOrgao to find the UF; nothing happens
		 * when either element is missing.
		 */
		protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
			Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");

			if (dhRegEventoElement != null && cOrgaoElement != null) {
				int codigoUf = (new BigDecimal(cOrgaoElement.getText().trim())).intValue();
				NfeTimeZone.getInstance().updateUfTimeZone(br.com.meldaria.nfe.util.Estado.getSiglaEstado(codigoUf),
						dhRegEventoElement.getText());
			}
		}

		/**
		 *  Salva em um campo do tipo xml o Evento de NFCom enviado para a SEFAZ.
		 *
		 * @param propertyName
		 * @throws Exception
		 */
		protected void salvaXmlEnvio(String propertyName) throws Exception {
			// Stores the sent event XML in the given ArquivoNFe column; the request element must
			// be set and the row must exist.
			if (envEventoElem == null) {
				throw new IllegalArgumentException(
						"Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento <evento>.");
			}

			PersistentLocalEntity arquivoNFeEntity = dwfFacade
					.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
			arquivoNFeVo.setProperty(propertyName, XMLUtils.elementToString(envEventoElem).toCharArray());
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});

		}

		/**
		 * Creates a new event row for the note with the batch number and text, in its own
		 * transaction, and returns the value object.
		 */
		protected DynamicVO buildNewSequenciaEventoVO(BigDecimal idLote, String texto) throws Exception {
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
		 * Stores the reply in one column and the combined procEventoNFCom in the other; both
		 * elements must be set, and they are detached into the wrapper.
		 */
		protected void salvaXmlAutorizacao(String propertyNamePROTCANC, String propertyNameENVCLI) throws Exception {

			if (envEventoElem == null || retEventoElem == null) {
				throw new IllegalArgumentException(
						"Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEvento> e <evento>.");
			}

			PersistentLocalEntity arquivoNFeEntity = dwfFacade
					.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

			String xmlEnvioRetorno = buildXmlEnvioRetorno("procEventoNFCom");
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
		 * Full event exchange in its own session: it loads the note and company, picks the send
		 * option, builds the event and signs it once, reserves and persists a batch, takes the
		 * event row's sequence, rebuilds Id and nSeqEvento and signs again, stores the request,
		 * checks repeated rejections, sends, handles the reply, stores the authorization and marks
		 * the event as processed. Any failure becomes an occurrence and an exception.
		 */
		public void enviar(final BigDecimal nuNota, String texto) throws Exception {
			try {
				hnd = JapeSession.open();
				texto = ComercialNFEUtils.trocaCaracterPorEspaco(texto);
				DynamicVO cabVo = (DynamicVO) ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
				empresa = new Empresa(empresaVo);
				empresa.maximoNotasPorLote = 1;
				RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
				this.nuNota = nuNota;
				chaveNFCom = cabVo.asString("CHAVENFCOM");
				String protocoloNfe = cabVo.asString("NUMPROTOCNFCOM");
				int statusSefazSvc = 0;
				int codModDoc = cabVo.asInt("TipoOperacao.CODMODDOC");
				
				// Nota emitida em contingência SVC: cancelamento fora do prazo segue para a SEFAZ
				if (cabVo.asInt("TPEMISNFCOM") == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
					// Only cancellations past both deadlines go to the normal service; other
					// events for contingency notes go to the UF's contingency service.
					boolean ehCancelamento = EventosNFCom.CANCELAMENTO.equals(getCodigoEvento());
					boolean ehCancelamentoForaDoPrazo = false;
					if (ehCancelamento) {
						BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()),
								cabVo.asTimestamp("DHPROTOC") == null ? cabVo.asTimestamp("DTNEG") : cabVo.asTimestamp("DHPROTOC")));
						BigDecimal prazoRegCancelamento = cabVo.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
						BigDecimal prazoTolCancelamento = cabVo.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
						if (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()
								&& qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue()) {
							ehCancelamentoForaDoPrazo = true;
						}
					}
					if (ehCancelamentoForaDoPrazo) {
						statusSefazSvc = ServicosNFComHelper.this.getStatusSEFAZ(empresa, codModDoc);
						determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"), codModDoc);
					} else {
						statusSefazSvc = ServicosNFComHelper.this.getStatusSVC(empresa, codModDoc);
						determinaOpcaoServicoEnvio(statusSefazSvc, null, codModDoc);
					}
				} else {
					statusSefazSvc = ServicosNFComHelper.this.getStatusSEFAZ(empresa, codModDoc);
					determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"), codModDoc);
				}
				
				Element eventoElem = gerarXmlEnvioEvento(texto, protocoloNfe);
				Map<String, String> param = ServicosNFComHelper.this.buildParams(empresa);
				param.put("tpAmb", empresa.ambienteNFCom);
				param.put("opcaoEnvio", opcaoEnvio);
				ServicosNFComHelper.this.addCustomParams(param, codModDoc, empresa.versaoNFe);
				param.put("versaoQrCode", empresa.versaoQrCode);
				
				// The event is serialized and parsed again, so the signature works on a fresh
				// document.
				Document xml = new Document((Element) eventoElem.detach());
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				NFeServiceReturn nfComRet = assinarXmlEvento(xml, param);
				
				// A batch number is reserved and persisted for the event before the event row is
				// written.
				BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						ServicosNFComHelper.this.persistirLote(idLote);
					}
				});
				
				DynamicVO eventoNFeVO = getEventoNFeVO(idLote, texto);
				BigDecimal seqEvento = eventoNFeVO.asBigDecimal("SEQEVENTO");
				
				// Atualiza o Id e a sequência do evento e assina novamente
				StringBuilder idBuf = montaEventoID(seqEvento);
				Element infEventoElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//infEvento");
				infEventoElem.setAttribute("Id", idBuf.toString());
				Element nSeqEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//nSeqEvento");
				nSeqEventoElem.setText(seqEvento.toString());
				
				xml = new Document((Element) eventoElem.detach());
				strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				nfComRet = assinarXmlEvento(xml, param);
				Document xmlSig = nfComRet.getXmlSigned();
				envEventoElem = eventoElem;
				salvaXmlEnvio();
				
				// params only feeds the repeated-rejection check; the send itself uses param,
				// which also receives tpAmb and the key.
				Map<String, String> params = new HashMap<>();
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteNFCom);
				params.put("opcaoEnvio", "1");
				params.put("versao", NFComUtils.getVersaoTag());
				params.put("servico", "NFComRecepcaoEvento");
				param.put("tpAmb", empresa.ambienteNFCom);
				param.put("chNFCom", chaveNFCom);
				if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
					params.put("prontaEntrega", "");
				}
				// A repeated, unchanged rejected XML can stop here with a client event or an
				// exception before anything is sent.
				ServicosNFComHelper.this.processaRejeicoesPorNota(params, envEventoElem, nuNota);
				
				try {
					// A send failure is recorded as an occurrence and rethrown as
					// EventNfeException with the original cause.
					nfComRet = nfeRecepcaoEvento(xmlSig, param);
				} catch (Exception e) {
					String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
					adicionaAcompanhamento(ocorrencia);
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}
				
				try {
					processaRetorno(nfComRet.getXmlSigned().detachRootElement());
				} catch (Exception e) {
					adicionaAcompanhamento(e.getMessage());
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}
				
				salvaXmlAutorizacao();
				
				// The event row is found by note, event code and the sequence used in the Id, then
				// marked as processed.
				PersistentLocalEntity persistentEventVo = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica", new Object[] { nuNota, getCodigoEvento(), seqEvento });
				DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
				vo.setProperty("PROCESSADO", "S");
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
	}

	private class EventoCancelamentoNFCom extends EventoNFe {
		/**
		 * Text used both in descEvento and in the messages built by the base class.
		 */
		private final String DESCRICAO_EVENTO = "Cancelamento";
		
		/**
		 * Creates an event with no report, so warnings are not collected.
		 */
		EventoCancelamentoNFCom() {
			super();
		}
		
		/**
		 * Warnings and occurrences go to the given report.
		 */
		EventoCancelamentoNFCom(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) {
			super(relatorioServicosNfe);
		}
		
		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de Evento de Cancelamento de NFCom para SCAN. O Evento de Cancelamento de NFCom só pode ser enviado para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}
		
		/**
		 * detEvento holds evCancNFCom with the description, the note protocol and the
		 * justification.
		 */
		@Override
		protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {
			Element detEventoElem = new Element("evCancNFCom");
			XMLUtils.addContentElement(detEventoElem, "descEvento", DESCRICAO_EVENTO);
			XMLUtils.addContentElement(detEventoElem, "nProt", protocoloNfe);
			XMLUtils.addContentElement(detEventoElem, "xJust", texto);
			return detEventoElem;
		}
		
		@Override
		public BigDecimal getCodigoEvento() {
			return EventosNFCom.CANCELAMENTO;
		}
		
		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLCANC");
		}
		
		/**
		 * Reuses the cancellation event row with sequence 1 when it exists, resetting the batch,
		 * the text and the processed flag; otherwise it creates a new row.
		 */
		@Override
		protected DynamicVO getEventoNFeVO(final BigDecimal idLote, String texto) throws Exception {
			
			DynamicVO eventoNFeVO = null;
			
			try {
				PersistentLocalEntity eventoNFeEntity = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica", new Object[] { nuNota, getCodigoEvento(), BigDecimal.ONE });
				
				final DynamicVO updEventoNFeVO = (DynamicVO) eventoNFeEntity.getValueObject();
				updEventoNFeVO.setProperty("NULOTE", idLote);
				updEventoNFeVO.setProperty("PROCESSADO", "N");
				updEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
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
			return SanNFe.validatorVersion().nfcomAssinarEventoCancelamento(xml, param);
		}
		
		@Override
		protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().nfcomRecepcaoEventoCancelamento(xml, param);
		}
		
		/**
		 * Updates the cancellation follow-up row (sequence 1) with the current time and text, or
		 * creates it when missing, and also adds the text as a warning when a report exists.
		 */
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			try {
				PersistentLocalEntity acompEventoNFeEntity = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[] { nuNota, getCodigoEvento(), BigDecimal.ONE });
				
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				
				final PersistentLocalEntity persistentLocalEntity = acompEventoNFeEntity;
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						persistentLocalEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}
			
			if (getRelatorioServicosNfe() != null) {
				getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);
			}
			
		}
		
		/**
		 * The send option depends only on the series; the status argument is not part of the
		 * choice, and a null series is passed to getOpcaoEnvio as is.
		 */
		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota, int codModDoc) throws Exception {
			opcaoEnvio = ServicosNFComHelper.this.getOpcaoEnvio(serieNota, empresa.cgc, codModDoc);
		}

		/**
		 * 155 is accepted with a warning. 218, 420, 501, 573 and 580 query the note and accept
		 * only a linked cancellation event with the same key and status 135 or 155, taking its
		 * request and reply as the event's own. Any other code, or a failed check, throws; 501 is
		 * reported with its own rejection text.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Evento de %s processado, mas não vinculado a NFCom. \nStatus de retorno: %d, motivo: %s.", getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			switch (codStatusProcEvento) {
				case 155:
					if (getRelatorioServicosNfe() != null) {
						getRelatorioServicosNfe().addAviso(nuNota, motivo);
					}
					break;
				case 218:
				case 420:
				case 501: // Rejeição: Prazo de cancelamento superior ao previsto na Legislação
				case 573:
				case 580:

					// Consulta a nota pela chave para verificar se o evento de cancelamento foi vinculado
					try {
						ServicosNFComHelper.this.consultarStatusNotaPelaChave(empresa, nuNota);
						Element retConsSitNFe = ServicosNFComHelper.this.respostaServico.getElement();
						
						Element procEventoNFComElem = ServicosNFComHelper.this.getProcEventoNFeCancelamentoElem(retConsSitNFe);
						if (procEventoNFComElem == null) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <procEventoNFCom>."));
						}
						Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFComElem, ".//eventoNFCom");
						if (eventoElem == null) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <eventoNFCom>."));
						}
						Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFComElem, ".//retEventoNFCom");
						if (retornoEventoElem == null) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoNFCom>."));
						}
						Element chNFeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chNFCom");
						if (chNFeElem == null || !chNFeElem.getValue().equals(chaveNFCom)) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoNFCom><infEvento><chNFCom> ou a chave recebida no corresponde a chave enviada."));
						}
						Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
						if (cStatEventoElem == null) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoNFCom><infEvento><cStat>."));
						}
						int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
						
						// Aceita o status de sucesso (135) ou 155
						if (cStatusEvento == getCstatSucesso() || cStatusEvento == 155) {
							retEventoElem = retornoEventoElem;
							envEventoElem = eventoElem;
							
							salvaXmlEnvio();
						} else {
							Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
							String xMotivo = xMotivoElem == null ? "Não foi retornado o elemento <retEventoNFCom><infEvento><xMotivo>" : xMotivoElem.getText();
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo));
						}
						break;
					} catch (Exception e) {
						if (codStatusProcEvento == 501) {
							String msg = "501 - Rejeição: Prazo de cancelamento superior ao previsto na Legislação";
							if (getRelatorioServicosNfe() != null) {
								getRelatorioServicosNfe().addAviso(nuNota, msg);
							}
							throw new Exception(msg, e);
						}
						throw e;
					}
				default:
					throw new Exception(msgErroEventoNaoVinculado);
			}
						
		}

		@Override
		protected int getCstatSucesso() {
			return 135;
		}		
	}

	/**
	 * Finds the cancellation event among the procEventoNFCom children of a situation reply,
	 * matched by event type 110111 or by a description containing "cancelamento". The first match
	 * is returned, or null.
	 */
	private Element getProcEventoNFeCancelamentoElem(Element retConsSitNFe) {
		Namespace nameSpace = retConsSitNFe.getNamespace();
		Element retEvento = null;
		
		List<Element> procsEventoNFComElem = retConsSitNFe.getChildren("procEventoNFCom", nameSpace);
		if (procsEventoNFComElem != null) {
			for (Element procEventoNFComElem : procsEventoNFComElem) {
				Element retEventoElem = procEventoNFComElem.getChild("retEvento", nameSpace);
				if (retEventoElem != null) {
					Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
					
					if (infEventoElem != null) {
						Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
						if (tpEventoElem != null) {
							if (tpEventoElem.getValue().equals(EventosNFCom.CANCELAMENTO.toString())) {
								retEvento = procEventoNFComElem;
								break;
							}
						}
						
						Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
						if (xEventoElem != null) {
							if (xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0) {
								retEvento = procEventoNFComElem;
								break;
							}
						}
						
					}
				}
			}
		}
		
		return retEvento;
	}

	private void addIndicadorProcessamento(Element infNfe, int codModDoc, Empresa empresa) throws Exception {
	}

	/**
	 * Queries the partner's registration using its state registration when present and not
	 * "ISENTO", otherwise the CPF (up to 11 digits, padded to 11) or CNPJ (padded to 14), and
	 * saves the reply on the partner. It throws when the UF or both identifiers are missing.
	 */
	public Element consultaSituacaoCadastroSefaz(BigDecimal codParc, BigDecimal codEmp, boolean ehProspect) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Dados do parceiro
		String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(parceiroEntityName, new Object[] { codParc });

		// Dados Unidade Federativa
		DynamicVO ufVO = null;
		if (ehProspect) {
			ufVO = parceiroVO.asDymamicVO("UnidadeFederativa");
		} else {
			DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
			ufVO = cidadeVO.asDymamicVO("UnidadeFederativa");
		}

		if (ufVO == null) {
			throw new Exception("Para realizar a consulta do cadastro na Sefaz a Unidade Federativa deve ser informada!");
		} else if (ufVO.asString("UF") == null) {
			throw new Exception("Para realizar a consulta do cadastro na Sefaz a Unidade Federativa do parceiro deve ser informada!");
		}

		TipoConsulta tipoConsulta = null;
		String valorConsulta = null;

		if (StringUtils.getEmptyAsNull(parceiroVO.asString("IDENTINSCESTAD")) != null && !"ISENTO".equalsIgnoreCase(StringUtils.trim(parceiroVO.asString("IDENTINSCESTAD")))) {

			tipoConsulta = TipoConsulta.IE;
			valorConsulta = parceiroVO.asString("IDENTINSCESTAD");

		} else if (parceiroVO.asString("CGC_CPF") == null) {
			throw new Exception("Para realizar a consulta do cadastro na Sefaz o CPF/CNPJ ou Inscrição Estadual do parceiro deve ser informado!");
		} else if (parceiroVO.asString("CGC_CPF").length() <= 11) {

			tipoConsulta = TipoConsulta.CPF;
			valorConsulta = StringUtils.stringZero(parceiroVO.asString("CGC_CPF"), 11);

		} else {

			tipoConsulta = TipoConsulta.CNPJ;
			valorConsulta = StringUtils.stringZero(parceiroVO.asString("CGC_CPF"), 14);

		}

		Element xmlRetornoSefaz = consultaCadastroSefaz(tipoConsulta, valorConsulta, ufVO.asString("UF"), codEmp);

		// Salva os dados do retorno no cadastro do parceiro
		ImportadorDadosParceiro.salvaRetornoConsultaCadastroSefaz(codParc, xmlRetornoSefaz, dwfEntityFacade);

		return xmlRetornoSefaz;
	}

	/**
	 * Builds and sends ConsCad for the UF. UFs listed in mge.ufs.nao.tem.consulta.cadastro get
	 * EstadoSemConsultaSituacaoCadastralException. The version comes from "UF=version" lines of
	 * mge.com.versao.nfe.cons.cad.uf, defaulting to 2.00; a malformed line stops the search with a
	 * printed message.
	 */
	public Element consultaCadastroSefaz(TipoConsulta tipoConsulta, String valorConsulta, String uf, BigDecimal codEmp) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Recebe a lista de UFs sem o serviço de consulta de cadastro
		String ufsNaoPossuiConsCad = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("mge.ufs.nao.tem.consulta.cadastro"));
		if (ufsNaoPossuiConsCad.indexOf(uf) > -1) {
			throw new EstadoSemConsultaSituacaoCadastralException("Para o estado de " + uf
					+ " o serviço de consulta de cadastro não está disponível.");
		}

		Element consCad = new Element("ConsCad");

		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		Empresa empresa = new Empresa(empresaVO);
		empresa.maximoNotasPorLote = 1;
		
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);

		String versaoNfeConsCad = (String) MGECoreParameter.getParameter("mge.com.versao.nfe.cons.cad.uf");
		String versao = "2.00";

		if (StringUtils.getEmptyAsNull(versaoNfeConsCad) != null) {
			Collection<String> listVersionNfeConsCad = StringUtils.getLines(versaoNfeConsCad);
			Iterator iterator = listVersionNfeConsCad.iterator();
			String[] versionNfe;
			while (iterator.hasNext()) {
				String entry = (String) iterator.next();
				versionNfe = entry.split("=");
				if (versionNfe.length < 2) {
					System.out.println(
							"Parâmetro para mapeamento da versão da NF-e utilizada pela UF com formato inválido.\n" + "Conteúdo do parâmetro: "
									+ versaoNfeConsCad + "\n"
									+ "O valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.");
					break;
				}

				// For example, for UF "SP" the line "SP=4.00" sets version 4.00, and the first
				// matching line wins.
				if (versionNfe[0].equals(uf)) {
					versao = versionNfe[1];
					break;
				}
			}
		}

		XMLUtils.setAttibuteValue(consCad, "versao", versao);

		Element infCons = new Element("infCons");
		XMLUtils.addContentElement(infCons, "xServ", "CONS-CAD");
		XMLUtils.addContentElement(infCons, "UF", uf);
		XMLUtils.addContentElement(infCons, tipoConsulta.name(), valorConsulta);

		consCad.addContent(infCons);
		Map<String, String> params = new HashMap<String, String>();
		params = buildParameters(empresa, uf);
		
		// The SanNFe version option is taken from model 55 and the company's VERSAONFE, separately
		// from the request's versao attribute.
		params.put("versao", ComercialUtils.getVersaoNFe(55, empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")));
		
		XMLUtils.setNamespaceRecursively(consCad, Constants.NAMESPACE_NFCOM);
		respostaServico = SanNFe.validatorVersion().nfeConsultaCadNF(new Document(consCad), params);

		Element xmlRetorno = respostaServico.getElement();
		return xmlRetorno;

	}

	public int getcStatusInutilizacao() {
		return cStatusInutilizacao;
	}

	/**
	 * Queries the Suframa registration and returns the "valor" attribute of the reply as an int.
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
	 * Options for the registration query: the partner's UF instead of the company's, the NFCom
	 * environment and send option 1.
	 */
	private Map buildParameters(Empresa empresa, String uf) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uf", uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambienteNFCom);
		params.put("opcaoEnvio", String.valueOf(1));

		// Se o parâmetro não existir, a opção de log do XML não é enviada.
		try {
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception e) {
			// parâmetro ainda não existe
		}
		return params;
	}

	/**
	 * Checks the licence for the listed items and throws the given message when the service is not
	 * licensed.
	 */
	@Override
	protected void validarLicencaDeUso() {
		SASUtil.checarLicencaDeUso(new String[] { "30610", "30337", "20427", "20451" }, "O serviço de emissão de NF-e não está presente em sua licença de uso do sistema, verifique.");
	}

	@Override
	protected String getColumnNameTipoEmissao() {
		return "TPEMISNFCOM";
	}

	@Override
	protected String getInstanceNameArquivosXML() {
		return "ArquivoNFe";
	}

	@Override
	protected String getProtocoloTagName() {
		return "protNFCom";
	}

	@Override
	protected String getRootTagName() {
		return "NFCom";
	}

	@Override
	protected Namespace getNamespace() {
		return Constants.NAMESPACE_NFCOM;
	}

	/**
	 * Always the NFCom version tag, whatever the tag, model or company.
	 */
	@Override
	protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
		return NFComUtils.getVersaoTag();
	}

	/**
	 * Thrown when the partner's UF has no registration query service, so callers can tell this
	 * case apart.
	 */
	public static class EstadoSemConsultaSituacaoCadastralException extends Exception {
		public EstadoSemConsultaSituacaoCadastralException(String msg) {
			super(msg);
		}
	}

	/**
	 * Updates the negotiation date of every loaded note through AtualizaDtNegDocumentoHelper and
	 * saves each header. A CentralFinanceiro cached in the session under the class-specific key is
	 * handed to the helper for every note.
	 */
	private void atualizaDataNegociacao() throws Exception {
		Trace.Span atualizaDataNegociacaoTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.atualizaDataNegociacao");

		try {
			// Obtendo uma nova instância do helper que atualiza a data de negociação
			AtualizaDtNegDocumentoHelper atualizaNota = new AtualizaDtNegDocumentoHelper();
			// Iterando sobre as notas que precisam ter sua data de negociação atualizada
			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						// Obtendo uma entidade do cabeçalho através da chave primária
						PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nfe.numeroUnico });
						DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
						// Same key recalcularVencimentoFinanceiro uses, so both steps share one
						// CentralFinanceiro per session.
						String cacheKey = getClass().getName() + ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
						// Reaproveitando o CentralFinanceiro guardado em cache na sessão
						CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
						atualizaNota.setCentralFinanceiro(centralFinanceiro);
						// O método atualizaDtNeg atualiza a data de negociação de uma nota específica.
						atualizaNota.atualizaDtNeg(cabVO);
						// Definindo o valor da entidade de volta para o valor atualizado.
						cabEntity.setValueObject((EntityVO) cabVO);
						// Mantendo o CentralFinanceiro em cache para as próximas notas.
						if (atualizaNota.getCentralFinanceiro() != null) {
							JapeSession.putProperty(cacheKey, centralFinanceiro);
						}
					}
				}
			}
		} finally {
			atualizaDataNegociacaoTracer.end();
		}
	}

	/**
	 * Recalculates due dates for sale notes ('V') whose negotiation type does not fix due dates
	 * from the order, using one CentralFinanceiro cached in the session and created on first use.
	 */
	private void recalcularVencimentoFinanceiro() throws Exception {
		Trace.Span recalcularVencimentoFinanceiroTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.recalcularVencimentoFinanceiro");

		try {
			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nfe.numeroUnico });
						DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

						if ("V".equals(cabVO.asString("TIPMOV")) && !"S".equals(tpvVO.asString("VENCPREFIXPED"))) {
							String cacheKey = getClass().getName() + ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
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
		} finally {
			recalcularVencimentoFinanceiroTracer.end();
		}
	}

	private void addUrlChave(Element infNfeSupl, BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		XMLUtils.addContentElement(infNfeSupl, "urlChave", ImpressaoNotaHelpper.getUrlConsultaNFCe(cabVO));
	}

	/**
	 * Groups the financial records of each confirmed, approved note flagged AGRUPFINNOTA, each in
	 * its own transaction. A failure is added as a warning to the batch confirmation summary, or
	 * to the rule bus when no summary exists, and only that note's transaction is rolled back.
	 */
	@Override
	protected void processarAgrupamentoFinanceiro(final boolean gerarBoletos) throws Exception {
		Trace.Span processarAgrupamentoFinanceiroTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.processarAgrupamentoFinanceiro");

		try {
			// Percorrendo as notas de cada empresa para verificar se devem ter os financeiros agrupados.
			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						final DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nfe.numeroUnico });
						if ("L".equals(cabVO.asString("STATUSNOTA")) && "S".equals(cabVO.asString("AGRUPFINNOTA")) && ComercialUtils.ehNFEAprovada(cabVO)) {
							// Agrupando os financeiros da nota de faturamento misto
							japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									try {
										FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, gerarBoletos);
									} catch (Exception ex) {
										String errorMsg = "Não foi possível efetuar o agrupamento dos financeiros do faturamento misto. Veja o erro: " + ex.getMessage();
										ResumoConfirmacaoLote resumo = ((ResumoConfirmacaoLote) JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE"));
										if (resumo != null) {
											ResumoConfirmacaoLote.Mensagem msg = new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, errorMsg);
											resumo.addMensagem(cabVO.asBigDecimal("NUNOTA"), msg);
										} else {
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
		} finally {
			processarAgrupamentoFinanceiroTracer.end();
		}
	}

	/**
	 * Asynchronous generation needs a current session with the asynchronous batch property set to
	 * true.
	 */
	private boolean isGeracaoLoteAssincrona() {
        return JapeSession.hasCurrentSession() && JapeSession.getPropertyAsBoolean("br.com.meldaria.geracao.lote.nfe.assincrona", false);
    }

	/**
	 * Stores the receipt number and average time of an asynchronous batch reply, marks every note
	 * of the batch as awaiting authorization in memory and on its header, and closes open
	 * contingencies. It returns the receipt number.
	 */
	private String tratarInfRec(final Empresa empresa, final ModeloDocumento modeloDocumento, final LoteNFe loteNfe, final Element xmlRetorno) throws Exception, PersistenceException {
        Element infRec = xmlRetorno.getChild("infRec");
        String numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");

        loteNfe.numeroRecebimento = numeroRecebimento;
        loteNfe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

        for (DocumentoEletronico nfe : loteNfe.notas) {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
            
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
            notaVO.setProperty("STATUSNFCOM", StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue());
            notaEntity.setValueObject((EntityVO) notaVO);
            
            nfe.status = StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue();
            printDebug(nfe);
        }
        fechaContingencias(empresa);
        return numeroRecebimento;
    }

	/**
	 * Appends to the session's error list only when a session exists and the list has been placed
	 * in it; otherwise the error is not recorded.
	 */
	private void addNotaComErroSessao(NotaErro nota) {
		if (JapeSession.hasCurrentSession() && (nota != null)) {
			Collection<ServicosNFComHelper.NotaErro> notasComErro = (Collection<ServicosNFComHelper.NotaErro>) JapeSession.getProperty("br.com.meldaria.lote.assincrono.lista.notas.com.erro");
			if (notasComErro != null) {
				notasComErro.add(nota);
			}
		}
	}

	/**
	 * Looks for an earlier rejection of this note with the same XML hash, ignoring fields that
	 * change on every send. When one is found and resending is not forced, the rejection-limit
	 * rules apply and true is returned; otherwise false.
	 */
	private boolean processaRejeicoesPorNota(Map<String, String> params, Element xml, BigDecimal numeroUnico) throws Exception {
        boolean habilitaClientEvent = JapeSession.getPropertyAsBoolean("br.com.meldaria.com.habilita.client.event", false);
        boolean confirmaGeracaoXmlRejeitado = JapeSession.getPropertyAsBoolean("br.com.meldaria.com.confirmaGeracaoXmlRejeitado", false);

        Element xmlRegeitadoCopia = (Element) xml.clone();
        removerTagsMutaveis(xmlRegeitadoCopia);

        String hashRejeicao = NFeUtils.gerarHashXml(xmlRegeitadoCopia);

        FinderWrapper finder = new FinderWrapper("RejeicaoNfe", "this.NUNOTA = ? AND this.HASHUTLREJEICAO = ?");
        finder.setFinderArguments(new Object[] { numeroUnico, hashRejeicao });

        Collection<PersistentLocalEntity> rejeicoesNfeDaNota = dwfFacade.findByDynamicFinder(finder);

        for (PersistentLocalEntity rejeicaoNfeEntity : rejeicoesNfeDaNota) {
            DynamicVO rejeicaoNfeVO = (DynamicVO) rejeicaoNfeEntity.getValueObject();

            // Verifica se está sendo forçado a geração do XML rejeitado
            if (!confirmaGeracaoXmlRejeitado) {
                NFeServiceReturn nfComServiceReturn = SanNFe.validatorVersion().getConfiguracaoPrevencaoUsoIndevido(new Document(xml), params);
                NFeWebServiceManager.ConfiguracaoPrevencaoUsoIndevido configuracaoPrevencaoUsoIndevido = nfComServiceReturn.getConfiguracaoPrevencaoUsoIndevido();
                validaLimiteRejeicoesConsumoIndevido(rejeicaoNfeVO, configuracaoPrevencaoUsoIndevido, xml, numeroUnico, habilitaClientEvent);
                return true;
            }
        }
        return false;
	}

    /**
     * Responsável por validar o limite de rejições atingido para o consumo indevido
     * @param rejeicaoNfeVO
     * @param configuracaoPrevencaoUsoIndevido
     * @param xml
     * @param numeroUnico
     * @param habilitaClientEvent
     * @throws Exception
     */
    private void validaLimiteRejeicoesConsumoIndevido(DynamicVO rejeicaoNfeVO, NFeWebServiceManager.ConfiguracaoPrevencaoUsoIndevido configuracaoPrevencaoUsoIndevido, Element xml, BigDecimal numeroUnico, boolean habilitaClientEvent) throws Exception {
        // Builds the message from QTDREJEICOES and CODREJEICAO. When the configured maximum is not
        // zero and has been reached, the run stops with an exception. Below it, a client event
        // asks for confirmation when events are enabled; otherwise the text becomes a report
        // warning. For example, 2 rejections with limit 3 give "foram encontradas 2 Rejeições
        // ...".
        ServiceContext currentContext = ServiceContext.getCurrent();

        boolean limiteDeRejeicoesAlcancado = false;
        String msg = "";
        if (configuracaoPrevencaoUsoIndevido != null && configuracaoPrevencaoUsoIndevido.getMaxRejeicoesRepetidasPorDocumento() != 0 && rejeicaoNfeVO.asBigDecimal("QTDREJEICOES").intValue() >= configuracaoPrevencaoUsoIndevido.getMaxRejeicoesRepetidasPorDocumento()){
            msg = "O serviço não será finalizado pois o limite de rejeições foi alcançado. Foram %d repetições da rejeição %d para o mesmo xml dessa NF-e.";
            limiteDeRejeicoesAlcancado = true;
        } else {
            msg = "Não houve alterações nessa nota e ";
            if (rejeicaoNfeVO.asBigDecimal("QTDREJEICOES").intValue() > 1){
                msg += "foram encontradas %d Rejeições ";
            } else {
                msg += "foi encontrada %d Rejeição ";
            }
            msg += "de código %d para essa mesma NF-e.";
        }

        msg = String.format(msg, rejeicaoNfeVO.asBigDecimal("QTDREJEICOES").intValue(), rejeicaoNfeVO.asBigDecimal("CODREJEICAO").intValue());

        if (habilitaClientEvent) {
            if (!limiteDeRejeicoesAlcancado){
                msg += " Deseja continuar mesmo assim?";
                Element msgElement = new Element("confirmationMsg");
                msgElement.setText(msg);
                currentContext.addClientEvent("br.com.meldaria.mgecom.gera.lote.xmlRejeitado", msgElement);
                throw new ServiceCanceledException();
            } else {
                throw new Exception(msg);
            }
        } else {
            relatorioServicos.avisos.put(numeroUnico, msg);
        }
    }

    /**
     * Responsável por remover tags que podem modificar o hash do XML, e atrapalhar a validação pela hash
     *
     * @param xmlRejeitado
     */
    private void removerTagsMutaveis(Element xmlRejeitado) {
        // Removes emission, signature, contingency and event times, so that two sends of the same
        // content hash alike.
        XMLUtils.removeChildIgnoringNameSpace(xmlRejeitado, "dhEmi");
        XMLUtils.removeChildIgnoringNameSpace(xmlRejeitado, "Signature");
        Element dhEmiElement = XMLUtils.SimpleXPath.selectSingleNode(xmlRejeitado, ".//dhEmi");
        if (dhEmiElement != null) {
            Element parent = dhEmiElement.getParentElement();
            XMLUtils.removeChildIgnoringNameSpace(parent, "dhSaiEnt");
            XMLUtils.removeChildIgnoringNameSpace(parent, "dhEmi");
        }

        Element dhEventoElement = XMLUtils.SimpleXPath.selectSingleNode(xmlRejeitado, ".//dhEvento");
        if (dhEventoElement != null) {
            Element parent = dhEventoElement.getParentElement();
            XMLUtils.removeChildIgnoringNameSpace(parent, "dhEvento");
        }

        Element dhContElement = XMLUtils.SimpleXPath.selectSingleNode(xmlRejeitado, ".//dhCont");
        if (dhContElement != null) {
            Element parent = dhContElement.getParentElement();
            XMLUtils.removeChildIgnoringNameSpace(parent, "dhCont");
        }

        Element infEventoElement = XMLUtils.SimpleXPath.selectSingleNode(xmlRejeitado, ".//infEvento");
        if (infEventoElement != null) {

            XMLUtils.setNamespaceRecursively(xmlRejeitado, Namespace.getNamespace("", ""));

            // For events, the namespace is cleared and the Id is cut to 43 characters and the key
            // to 35, removing trailing parts that change between sends.
            XMLUtils.setAttibuteValue(infEventoElement, "Id", XMLUtils.getAttributeAsString(infEventoElement, "Id").substring(0, 43));

            Element chNFeElement = XMLUtils.SimpleXPath.selectSingleNode(infEventoElement, ".//chNFCom");
            if (chNFeElement != null) {
                XMLUtils.setText(chNFeElement, XMLUtils.getContentAsString(chNFeElement).substring(0, 35));
            }
        }
    }

    /**
     * Registra a rejeição da nota na RejeicaoNfe: se já existir um registro para a nota e o código de rejeição,
     * incrementa a quantidade de rejeições; senão insere um novo registro com o hash do xml
     *
     * @param xml
     * @param numeroUnico
     * @param codigoRejeicao
     * @throws Exception
     */
    private void salvaRejeicaoNFCom(final Element xml, final BigDecimal numeroUnico, final int codigoRejeicao) throws Exception {
        // Increments QTDREJEICOES for the note and code, or creates the row with count 1 and the
        // current hash, inside an ensured transaction. An existing row keeps its first hash.
        JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                Element xmlRegeitadoCopia = (Element) xml.clone();
                removerTagsMutaveis(xmlRegeitadoCopia);
                String hashRejeicao = NFeUtils.gerarHashXml(xmlRegeitadoCopia);

                DynamicVO rejeicaoNfeVO = null;
                try {
                    PersistentLocalEntity rejeicaoNfeEntity = dwfFacade.findEntityByPrimaryKey("RejeicaoNfe", new Object[]{numeroUnico, BigDecimal.valueOf(codigoRejeicao)});
                    rejeicaoNfeVO = (DynamicVO) rejeicaoNfeEntity.getValueObject();
                    rejeicaoNfeVO.setProperty("QTDREJEICOES", rejeicaoNfeVO.asBigDecimalOrZero("QTDREJEICOES").add(BigDecimal.ONE));
                    rejeicaoNfeEntity.setValueObject((EntityVO) rejeicaoNfeVO);
                } catch (FinderException f) {
                    rejeicaoNfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RejeicaoNfe");
                    rejeicaoNfeVO.setProperty("NUNOTA", numeroUnico);
                    rejeicaoNfeVO.setProperty("CODREJEICAO", BigDecimal.valueOf(codigoRejeicao));
                    rejeicaoNfeVO.setProperty("HASHUTLREJEICAO", hashRejeicao);
                    rejeicaoNfeVO.setProperty("QTDREJEICOES", BigDecimal.ONE);
                    dwfFacade.createEntity("RejeicaoNfe", (EntityVO) rejeicaoNfeVO);
                }
            }
        });
    }

    /**
     * Verifica se ha algum financeiro baixado da NFCom, e o estorna
     *
     * @param cabVO
     * @throws Exception
     */
    public static void estornaFinanceiroBaixadoDaNota(final DynamicVO cabVO) throws Exception {
        // For every settled financial record of the note, it reverses the payment, sets the note's
        // TROCO to zero, and logs messages under the note's number as the logger sub-ID. A failed
        // reversal is logged and does not stop the others.
        JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                EstornoHelper helper = new EstornoHelper(dwfFacade);

                DynamicVO financeiroVO = null;
                Collection<PersistentLocalEntity> financeirosEntities = CentralFinanceiro.getFinanceirosNota(cabVO);
                if (!financeirosEntities.isEmpty()) {
                    Iterator<PersistentLocalEntity> itFinanceiros = financeirosEntities.iterator();
                    ProcessLoggerHelper.createLoggerOnSession("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO");
                    ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", cabVO.asBigDecimal("NUNOTA").toString());

                    while (itFinanceiros.hasNext()) {
                        financeiroVO = (DynamicVO) itFinanceiros.next().getValueObject();
                        if ((financeiroVO != null) && (financeiroVO.asTimestamp("DHBAIXA") != null)) {
                            BigDecimal nuFin = financeiroVO.asBigDecimal("NUFIN");
                            try {
                                AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
                                EstornoHelper.EstornoParam params = new EstornoHelper.EstornoParam();
                                params.setNuFin(nuFin);

                                helper.estornarTitulo(authInfo, dwfFacade, dwfFacade.getJdbcWrapper(), params);

                                PersistentLocalEntity cabVOEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
                                cabVO.setProperty("TROCO", BigDecimal.ZERO);
                                cabVOEntity.setValueObject((EntityVO) cabVO);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", "Não foi possível efetuar o estorno do(s) título(s). ");
                            }
                            ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", "O financeiro criado foi estornado devido a rejeição da nota.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Busca no XML o troco gerado para a NFCom
     */
    private BigDecimal getTrocoXML(Element nfComXml) throws Exception {
        // Reads pag/vTroco under infNFCom; a missing element or a value that cannot be parsed
        // gives zero.
        Element infNFCom = nfComXml.getChild("infNFCom", Constants.NAMESPACE_NFCOM);
        Element trocoElem = XMLUtils.SimpleXPath.selectSingleNode(infNFCom, ".//pag/vTroco");
        if (trocoElem == null) {
            return BigDecimal.ZERO;
        }
        String trocoStr = trocoElem.getText();
        return BigDecimalUtil.strToBigDecimalDef(trocoStr, BigDecimal.ZERO);
    }

    /**
     * Voiding request data: company, range start and end, series, model as text, movement date and
     * justification. nuFin is the range end.
     */
    public static class InutilizaNFCom {
        BigDecimal codEmp;
        BigDecimal nuFin;
        BigDecimal nuIni;
        String justificativa;
        String modelo;
        String serieNota;
        Timestamp dataMov;

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public Timestamp getDataMov() {
            return dataMov;
        }

        public String getJustificativa() {
            return justificativa;
        }

        public String getModelo() {
            return modelo;
        }

        public BigDecimal getNuFin() {
            return nuFin;
        }

        public BigDecimal getNuIni() {
            return nuIni;
        }

        public String getSerieNota() {
            return serieNota;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public void setDataMov(Timestamp dataMov) {
            this.dataMov = dataMov;
        }

        public void setJustificativa(String justificativa) {
            this.justificativa = justificativa;
        }

        public void setModelo(String modelo) {
            this.modelo = modelo;
        }

        public void setNuFin(BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        public void setNuIni(BigDecimal nuIni) {
            this.nuIni = nuIni;
        }

        public void setSerieNota(String serieNota) {
            this.serieNota = serieNota;
        }
    }

    /**
     * Writes the message to the SERVICOSNFCOMHELPER log only when debug printing is on; any
     * logging failure is only printed.
     */
    private void printDebug(String mensagem) {
        try {
            if (paramPrintDebug) {
                LogIdUtils.addStack("SERVICOSNFCOMHELPER");
                LogIdUtils.addLog("SERVICOSNFCOMHELPER", mensagem, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the note number, key, batch, status, number and serialized XML when debug printing is
     * on; a missing key logs an empty key and number 0.
     */
    private void printDebug(DocumentoEletronico docEletronico) {
        try {
            if (paramPrintDebug && docEletronico != null) {
                ChaveNFCom chaveNFe = (ChaveNFCom) docEletronico.chave;
                String chave = "";
                BigDecimal numnota = BigDecimal.ZERO;
                String xml = docEletronico.xml != null ? XMLUtils.elementToString(docEletronico.xml) : null;

                if (chaveNFe != null) {
                    chave = chaveNFe.getChave();
                    numnota = chaveNFe.getNumeroNota();
                }
                String mensagem = String.format("numeroUnico: %S, chave: %S, numeroLote: %S, status: %S, numnota: %S, xml: [%S]", docEletronico.numeroUnico, chave, docEletronico.numeroLote, docEletronico.status, numnota, xml);
                LogIdUtils.addStack("SERVICOSNFCOMHELPER");
                LogIdUtils.addLog("SERVICOSNFCOMHELPER", mensagem, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encontra a nota referente a origem da substituição
     *
     * @param nuNota
     * @param dwfFacade
     * @throws Exception
     */
    public static PersistentLocalEntity getNotaOrigem(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        // Finds the origin note through TGFVAR rows pointing from the given note; it returns the
        // first match or null.
        Collection<?> notasOrigem = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = this.NUNOTA)", new Object[]{nuNota}));
        if (!notasOrigem.isEmpty()) {
            return (PersistentLocalEntity) notasOrigem.iterator().next();
        }
        return null;
    }

    /**
     * Ajusta a situação da nota substituída para SUBSTITUIDO
     *
     * @param notaVO
     * @throws Exception
     */
    private void ajustaSituacaoNFComOrigem(DynamicVO notaVO) throws Exception {
        // For substitution notes only, marks the origin note as substituted; the absolute value of
        // the note number is used for the lookup.
        if (TipoEmissaoNFCom.SUBSTITUICAO.isTipoEmissao(notaVO.asString("TipoOperacao.TIPOEMISSAONFCOM"))) {
            PersistentLocalEntity nfcomSubstituido = getNotaOrigem(notaVO.asBigDecimal("NUNOTA").abs(), dwfFacade);
            if (nfcomSubstituido != null) {
                DynamicVO nfcomSubstituidoVO = (DynamicVO) nfcomSubstituido.getValueObject();
                nfcomSubstituidoVO.setProperty("SITUACAONFCOM", SituacaoNFCom.SUBSTITUIDO.getCodigo());
                nfcomSubstituido.setValueObject((EntityVO) nfcomSubstituidoVO);
            }
        }
    }

    /**
     * Sending modes as stored on the company: 'A' tries the authority first, 'B' prefers
     * contingency, and 'C' uses contingency only.
     */
    public interface TipoEnvioNFCom {
        String SEFAZ_CONTINGENCIA = "A";
        String PREFERIR_CONTINGENCIA = "B";
        String SOMENTE_CONTINGENCIA = "C";
    }
}
