/*
 * Builds the NFCom XML tree (root NFCom with one infNFCom child) for a single stored invoice,
 * looked up by its unique note number. gerarXmlNota resets the per-note accumulators, loads the
 * header row and the company, operation type, negotiation type and partner records, derives
 * version flags, and reads every tax row of the note into the in-memory data set tgfDinMemDS.
 * addInfNfCom then appends ide, emit, dest, one det per item, total, gFat, autXML, infAdic and
 * gRespTec in that order. Building the items fills totaisItens and impostosRetidos, which
 * addTotalTo reads afterwards, so the totals depend on the items being built first. An instance is
 * reused across notes, keeping its query objects and caches, and releaseResources closes their
 * JDBC session.
 */
package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfe.util.TipoSomaIcmsNotaNacionalizacao;
import br.com.meldaria.modelcore.comercial.nfe.util.TipoSomaIiNotaNacionalizacao;
import br.com.meldaria.modelcore.comercial.nfe.util.TipoSomaPisCofinsNotaNacionalizacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.jdom.Element;
import com.meldaria.util.BigDecimalUtil;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.Objects;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import com.meldaria.util.ValidadorEmail;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Arrays;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.ValorLiqItemNotaFiscal;
import br.com.meldaria.modelcore.comercial.nfcom.TipoEmissaoNFCom;
import java.util.Date;

/**
 * The note being generated lives in instance fields: the current item in iteAgrupada, the header
 * cursor rsetTGFCAB, the accumulators and the caches. The private methods read and write these in
 * sequence, so one instance generates one note at a time, and gerarXmlNota is the entry point that
 * sets this state up.
 */
public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

/**
 * The only way to obtain an instance, since the constructor is private. The facade is assigned
 * first because the lookups in carregaNota and iniciaUnidadesAlternativasTributacao go through it.
 * Parameters and queries are loaded once here and reused for every note this instance generates.
 */
public static GeradorXmlNFCom getInstance() throws Exception {
        GeradorXmlNFCom gerador = new GeradorXmlNFCom();
        gerador.dwfFacade = EntityFacadeFactory.getDWFFacade();

        gerador.inicializaParametros();
        gerador.inicializaQueries();

        return gerador;
    }

    /**
     * Message template with a {fieldName} placeholder. requiredFieldException builds the same text
     * by putting the field label in place of the placeholder.
     */
    private static final String MSG_ERROR_REQUIRED_FIELD = "Campo obrigatório não informado: {fieldName}";

    /**
     * Creates the containers that live as long as the instance. gerarXmlNota resets totaisItens
     * and rebuilds several other per-note fields, but cachePrecoMedicamento and cachePedido are
     * created only here, so their entries persist from one note to the next.
     */
    private GeradorXmlNFCom() {
        totaisItens = new TotaisItens();
        cachePrecoMedicamento = new HashMap();
        cachePedido = new HashMap();
        tgfDinMemDS = new InMemoryDataSet();
        resumoTGFDIN = new ResumoTGFDIN();
        paramCodAnpCombustiveisRepasseInterestadual = new HashSet<>();
    }

    /**
     * Contingency lookup run by addIdeTo when tpEmis is 2. It supplies the opening time and the
     * justification for the note.
     */
    private NativeSql queContingenciaNFCom;

    /**
     * The inherited setup runs first. The contingency query is then loaded from its SQL resource
     * on the same jdbc connection, with statement reuse so that one prepared statement serves
     * every note.
     */
    @Override
    void inicializaQueries() throws Exception {
        super.inicializaQueries();

        this.queContingenciaNFCom = new NativeSql(jdbc);
        this.queContingenciaNFCom.loadSql(getClass(), "sql/GeradorXmlNFCom_queContingenciaNota.sql");
        this.queContingenciaNFCom.setReuseStatements(true);
    }

    /**
     * Closes the JDBC session behind every query of this instance. Call it once no more notes will
     * be generated with this instance.
     */
    public void releaseResources() throws Exception {
        JdbcWrapper.closeSession(jdbc);
    }

    /**
     * Company of the note most recently loaded by carregaNota. It only has a meaning after
     * gerarXmlNota has loaded a note. addSubTo also uses it to filter the TGFNFTMESTRE lookups.
     */
    public BigDecimal getCodigoEmpresaNotaGerada() {
        return this.empresaVO.asBigDecimal("CODEMP");
    }

    /**
     * Convenience overload. A null emission time makes addIdeTo build dhEmi from the header's
     * DTNEG date and the current time of the emitter's UF.
     */
    public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFCom chaveNFCom) throws Exception {
        return gerarXmlNota(numeroUnicoNota, chaveNFCom, null);
    }

    /**
     * Passes a null offset, so when dhEmiss is given the offset comes from the emitter's UF
     * through NfeTimeZone.
     */
    public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFCom chaveNFCom, Timestamp dhEmiss) throws Exception {
        return gerarXmlNota(numeroUnicoNota, chaveNFCom, dhEmiss, null);
    }

    /**
     * Entry point for one note. When dhEmiss and fusoEmissEpec are given, they override the
     * emission date-time and its offset in ide. On failure the exception propagates after the
     * header and item cursors have been closed.
     */
    public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFCom chaveNFCom, Timestamp dhEmiss, String fusoEmissEpec) throws Exception {
        Element nfCom = new Element("NFCom");

        // This session property switches to check-only generation: gerarImposto then skips PIS and
        // COFINS, and updateSeqFiscalItem writes nothing back. When the property is absent the
        // flag is false.
        geracaoApenasXmlConferencia = JapeSession.getProperty("geracaoApenasXmlConferencia") != null ? (boolean) JapeSession.getProperty("geracaoApenasXmlConferencia") : false;

        try {
            // If the instance was used before, these fields and the ones reset below still hold
            // the previous note's values. They must be cleared before carregaNota, otherwise flags
            // and sums from the last note would leak into this one.
            this.dhEmiss = dhEmiss;
            this.fusoEmissEpec = fusoEmissEpec;
            totaisItens.reset();
            notaTemCFOP6109 = false;
            notaTemCFOPRetornoIndustrializacao = false;
            incluirPlacaComplementoItem = false;
            baseStANTPrimeiroItem = 0;
            obsPadraoItensNota = new HashSet<>();
            infTmpXmlNFe = new InformacoesTmpXmlNFe();
            menorCFODaNota = null;

            // The partner unit cache is kept per note. Its keys use the note's CODPARC, and
            // clearing it here drops the entries left by earlier notes.
            if (cacheVolumesPorParceiro == null) {
                cacheVolumesPorParceiro = new HashMap();
            } else {
                cacheVolumesPorParceiro.clear();
            }

            // Runs its queries only on the first note of this instance. Later calls return at once
            // because the unit cache already exists.
            iniciaUnidadesAlternativasTributacao();

            // Must come before every step below, since they all read rsetTGFCAB, empresaVO,
            // tipoOperacaoVO and parceiroVO, which carregaNota fills.
            carregaNota(numeroUnicoNota);
            this.incluirInfAdVlrTotalTributosComplementoItem = false;
            // The approximate-tax element needs three things: the parameter on, a sale note
            // (TIPMOV 'V'), and either homologation or today on or after
            // DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO. Homologation ignores that date.
            this.incluirElemVlrTotalTributos = MGECoreParameter.getParameterAsBoolean("com.nfe.gerar.total.tributacao")
                    && "V".equals(rsetTGFCAB.getString("TIPMOV"))
                    && (homologacao || TimeUtils.getToday() >= DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO);

            this.incluirElemVlrTotalTributosFonte = (String) MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media");
            this.isIncluirElemVlrTotalTributosFonte = "".equals(this.incluirElemVlrTotalTributosFonte);

            // Legacy rule, used only when the company has no active technical-note record. The
            // latest-version flag is false when the last note's start date is still in the future,
            // when the company's VERSAONT is null, or when it is neither 9999 nor 0. Example: with
            // no future start date, VERSAONT 0 gives true and VERSAONT 5 gives false.
            if (!utilizaNovaConfigNtNfe()) {
                if ((paramDtInicioUltimaNT != null && paramDtInicioUltimaNT.getTime() >= System.currentTimeMillis()) ||
                        empresaVO.asBigDecimal("EmpresaFinanceiro.VERSAONT") == null ||
                        (empresaVO.asInt("EmpresaFinanceiro.VERSAONT") != 9999 &&
                                empresaVO.asInt("EmpresaFinanceiro.VERSAONT") != 0)) {
                    utilizaUltimaVersaoNT = false;
                } else {
                    utilizaUltimaVersaoNT = true;
                }
            }

            // Derived after the block above because each result combines the per-version flags
            // with utilizaUltimaVersaoNT.
            utilizaNovaConfigNTV110V130 = validaNovaConfigNTV110V130();
            utilizaNovaConfigNTV121 = validaNovaConfigNTV121();
            utilizaNovaConfigNTV100 = validaNovaConfigNTV100();

            // Binds the same note number to the item-level queries now. They are executed later,
            // while items are processed and complements are built.
            queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
            queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

            // Each header column holds an ordinal that is mapped to an enum. The enum tells
            // adicionaImpostosProporcionais whether the import duty, PIS/COFINS or ICMS of a
            // nationalization note is added into the item's vOutro.
            this.paramSomarVlrIiEmVlrOutrosVlrNota = TipoSomaIiNotaNacionalizacao.findByOrdem(rsetTGFCAB.getBigDecimal("SUMVLRIIOUTNOTA"));
            this.paramSomarVlrPisCofinsEmVlrOutrosVlrNota = TipoSomaPisCofinsNotaNacionalizacao.findByOrdem(rsetTGFCAB.getBigDecimal("SOMPISCOFNFENAC"));
            this.paramSomarVlrIcmsEmVlrOutrosVlrNota = TipoSomaIcmsNotaNacionalizacao.findByOrdem(rsetTGFCAB.getBigDecimal("SOMICMSNFENAC"));

            // The order matters. Tax rows must be in memory before items are processed, the kit
            // and existence flags must be set before totals are summed, and the complement layout
            // must be loaded before addInfNfCom builds the infAdProd texts.
            carregaImpostosNota2(numeroUnicoNota);
            carregarIteProdutosAcabados(numeroUnicoNota);
            prepararCurtoCircuitos(numeroUnicoNota);
            carregaComplementosItens();

            addInfNfCom(nfCom, chaveNFCom);

        } finally {
            JdbcUtils.closeResultSet(rsetTGFCAB);
            JdbcUtils.closeResultSet(rsetTGFITE);
        }

        // Applied once the whole tree exists, so every descendant added above gets the NFCom
        // namespace.
        XMLUtils.setNamespaceRecursively(nfCom, Constants.NAMESPACE_NFCOM);

        return nfCom;
    }

    /**
     * Scans the company's NotaTecnicaNFe records. Each active record turns off
     * utilizaUltimaVersaoNT and sets the flag matching its VERSAONT code "1" to "5"; any other
     * code sets nothing. Returns true when at least one record is active, which makes gerarXmlNota
     * skip the legacy date and VERSAONT rule. Flags are only ever set to true here.
     */
    private boolean utilizaNovaConfigNtNfe() {
        boolean retorno = false;
        Collection<DynamicVO> nts = this.empresaVO.asDymamicVO("EmpresaFinanceiro").asCollection("NotaTecnicaNFe");
        for(DynamicVO nt : nts){
            if(nt.asBoolean("ATIVONT")){
                utilizaUltimaVersaoNT = false;
                if("1".contentEquals(nt.asString("VERSAONT"))){
                    utilizaNtNfe2021004v110 = true;
                } else if ("2".contentEquals(nt.asString("VERSAONT"))){
                    utilizaNtNfe2021004v130 = true;
                } else if ("3".contentEquals(nt.asString("VERSAONT"))){
                    utilizaNtNfe2020005v121 = true;
                } else if ("4".contentEquals(nt.asString("VERSAONT"))){
                    utilizaNtNfe2022003v100 = true;
                } else if ("5".contentEquals(nt.asString("VERSAONT"))){
                    utilizaNtNfe2023001v120 = true;
                }

                retorno = true;
            }
        }

        return retorno;
    }

    /**
     * Builds two caches once per instance. The first holds the alternative units flagged for
     * taxation or export, keyed by product code; a product with several matching units keeps the
     * last one returned, because put overwrites by CODPROD. The second is the set of export CFOPs.
     * Both are read in gerarDadosDoProduto.
     */
    private void iniciaUnidadesAlternativasTributacao() throws Exception {
        if (cacheUnidadesAlternativasTributacao != null) {
            return;
        }

        cacheUnidadesAlternativasTributacao = new HashMap();

        FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.UNIDTRIB = 'S' OR this.UNTRIBEXPORTACAO = 'S' OR this.DESCRUNTRIBEXPORT IS NOT NULL");
        // -1 lifts the result limit, so every matching unit is loaded.
        finder.setMaxResults(-1);
        Collection<DynamicVO> volumesAlternativos = dwfFacade.findByDynamicFinderAsVO(finder);

        for (DynamicVO volumeAlternativoVO : volumesAlternativos) {
            cacheUnidadesAlternativasTributacao.put(volumeAlternativoVO.asBigDecimal("CODPROD"), volumeAlternativoVO);
        }

        // Exportações Diretas
        cfopsExportacao = new HashSet<Integer>();
        // Direct and indirect export CFOPs. Whether the item's CFOP is in this set decides if an
        // alternative unit's export description or the TON unit applies.
        cfopsExportacao.add(5501);
        cfopsExportacao.add(5502);
        cfopsExportacao.add(5504);
        cfopsExportacao.add(5505);
        cfopsExportacao.add(6501);
        cfopsExportacao.add(6502);
        cfopsExportacao.add(6504);
        cfopsExportacao.add(6505);
        cfopsExportacao.add(7101);
        cfopsExportacao.add(7102);
        cfopsExportacao.add(7127);
        cfopsExportacao.add(7501);
        cfopsExportacao.add(7949);

        // Exportações Indiretas
        cfopsExportacao.add(1501);
        cfopsExportacao.add(2501);
    }

    /**
     * True when versions 110 and 130 are both active, or when the latest version is assumed.
     */
    private boolean validaNovaConfigNTV110V130() {
        return (utilizaNtNfe2021004v110 && utilizaNtNfe2021004v130) || utilizaUltimaVersaoNT;
    }

    /**
     * True when the v121 record is active, or when the latest version is assumed.
     */
    private boolean validaNovaConfigNTV121() {
        return utilizaNtNfe2020005v121 || utilizaUltimaVersaoNT;
    }

    /**
     * Only the explicit v100 record counts; utilizaUltimaVersaoNT does not turn this on.
     */
    private boolean validaNovaConfigNTV100() {
        return utilizaNtNfe2022003v100;
    }

    /**
     * Loads the header row into rsetTGFCAB and leaves the cursor on it for the rest of generation,
     * then loads the related records by the header's keys. Operation and negotiation types are
     * keyed by code plus timestamp, so the version in effect on the note is used. Throws when the
     * note does not exist. Also throws when the partner has no ICMS classification, unless the
     * movement is a transfer ('T').
     */
    private void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException {
        // Reset per note so that origin note numbers from a previous note are not carried over.
        numNotaNFEOrigem = new ArrayList<>();

        queTGFCAB.setNamedParameter("NUNOTA", numeroUnicoNota);
        rsetTGFCAB = queTGFCAB.executeQuery();

        if (!rsetTGFCAB.next()) {
            throw new IllegalArgumentException("Nota número " + numeroUnicoNota + " não encontrada para a geração de XML!");
        }

        empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMP"));
        tipoOperacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
        tipoNegociacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPVENDA"), rsetTGFCAB.getTimestamp("DHTIPVENDA")});
        parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));
        cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{numeroUnicoNota});

        if ((StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null) && !"T".equals(rsetTGFCAB.getString("TIPMOV"))) {
            throw new Exception("Parceiro " + parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique.");
        }
        // Any non-empty SUFRAMA code marks the partner. addTotalTo and addIcmsTotalTo then take
        // PIS/COFINS out of vProd when paramVLRPRODSEMPIS is on.
        parceiroTemSuframa = StringUtils.getEmptyAsNull(parceiroVO.asString("ComplementoParc.CODSUFRAMA")) != null;

        // TPAMBNFCOM "2" selects homologation. Homologation relaxes the barcode requirement in
        // addFat and the tax-total start date in gerarXmlNota.
        homologacao = "2".equals(empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM"));

        // Computed here because it needs the partner, operation type and company that were just
        // loaded.
        temValorLiquidoItemNfe = temValorLiquidoItemNfe();

        // Runs last because it needs tipoOperacaoVO and the header's series.
        atualizaQueTGFITE();
    }

    /**
     * Rebuilds the item and tax queries from their stored SQL templates on every note, so markers
     * removed for a previous note do not stay removed. tipoImpItensNota 0 or 1 strips a marker in
     * both queries; the value 2 strips none. The ordering marker then depends on paramORDITENS and
     * on whether products are grouped.
     */
    private void atualizaQueTGFITE() throws Exception {
        queTGFITE.resetSqlBuf();
        queTGFITE.appendSql(this.sqlQueTGFITE.toString());
        queTGFDIN.resetSqlBuf();
        queTGFDIN.appendSql(this.sqlQueTGFDIN.toString());

        tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), rsetTGFCAB.getString("SERIENOTA"));
        if (tipoImpItensNota == 0) {
            queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
            queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
        } else if (tipoImpItensNota == 1) {
            queTGFITE.removeSQLComment("IMPITENSNFE_UM");
            queTGFDIN.removeSQLComment("IMPITENSNFE_UM");
        }

        agruparProdutosNfe = ComercialUtils.agruparProdutosNfe(tipoOperacaoVO, rsetTGFCAB.getString("SERIENOTA"));

        // In grouped mode the default is ordering 1. Orderings 2, 9, 10 and the default also
        // append ITE.CODPROD. The fixed column list after the switch is appended to the end of the
        // SQL text, so the template must end where that list can continue.
        if (agruparProdutosNfe) {
            switch (paramORDITENS) {
                case 2:
                    queTGFITE.removeSQLComment("ORDITENS_DOIS");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    queTGFITE.appendSql(", ITE.CODPROD");
                    break;
                case 3:
                    queTGFITE.removeSQLComment("ORDITENS_TRES");
                    break;
                case 4:
                    queTGFITE.removeSQLComment("ORDITENS_QUATRO");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 9:
                    queTGFITE.removeSQLComment("ORDITENS_NOVE");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    queTGFITE.appendSql(", ITE.CODPROD");
                    break;
                case 10:
                    queTGFITE.removeSQLComment("ORDITENS_DEZ");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    queTGFITE.appendSql(", ITE.CODPROD");
                    break;
                default:
                    queTGFITE.removeSQLComment("ORDITENS_UM");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    queTGFITE.appendSql(", ITE.CODPROD");
                    break;
            }
            queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");

        } else {
            switch (paramORDITENS) {
                case 0:
                    queTGFITE.removeSQLComment("ORDITENS_ZERO");
                    break;
                case 1:
                    queTGFITE.removeSQLComment("ORDITENS_UM");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 2:
                    queTGFITE.removeSQLComment("ORDITENS_DOIS");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 3:
                    queTGFITE.removeSQLComment("ORDITENS_TRES");
                    break;
                case 4:
                    queTGFITE.removeSQLComment("ORDITENS_QUATRO");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 5:
                    queTGFITE.removeSQLComment("ORDITENS_CINCO");
                    break;
                case 6:
                    queTGFITE.removeSQLComment("ORDITENS_SEIS");
                    break;
                case 7:
                    queTGFITE.removeSQLComment("ORDITENS_SETE");
                    break;
                case 8:
                    queTGFITE.removeSQLComment("ORDITENS_OITO");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 9:
                    queTGFITE.removeSQLComment("ORDITENS_NOVE");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 10:
                    queTGFITE.removeSQLComment("ORDITENS_DEZ");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 11:
                    queTGFITE.removeSQLComment("ORDITENS_ONZE");
                    break;
                default:
                    queTGFITE.removeSQLComment("ORDITENS_ZERO");
                    break;
            }

        }
    }


	/**
	 * Reads every tax row of the note and fills tgfDinMemDS with two kinds of rows: each original
	 * row with its own incidence, and one aggregate row per item sequence and tax code, marked
	 * codIncidencia -1. The first row of a key is cloned into the aggregate. Later rows with the
	 * same key add their bases and values into it, each sum rounded to 2 decimals. Example: PIS
	 * incidences of sequence 1 with bases 100.00 and 20.456 give an aggregate base of 120.46.
	 */
	private void carregaImpostosNota2(BigDecimal nUnico) throws Exception {
		ResultSet rset = null;
		try {
			queTGFDIN.setNamedParameter("NUNOTA", nUnico);
			queTGFDIN.setNamedParameter("CODOBSPADRAO", paramCodObsGarantido);
			rset = queTGFDIN.executeQuery();
			// The note summary is reset first because the instance keeps it between notes.
			this.resumoTGFDIN.maxAliqSimplesNacional = 0;
			this.resumoTGFDIN.totalIcmsSimplesNacional = 0;
			this.resumoTGFDIN.temSimplesNacional = false;
			this.resumoTGFDIN.totalVlrRepRed = BigDecimal.ZERO;
			this.resumoTGFDIN.pisJaProporcionalizado = false;
			this.resumoTGFDIN.totalVlrDesonPisCofins = BigDecimal.ZERO;
			this.tgfDinMemDS.clear();

			// Keys are "sequence:taxCode", for example "3:6" for PIS of item 3.
			// calculaImpostosItem later walks these aggregates.
			mPrincipal = new HashMap<>();

			while (rset.next()) {
				ImpostoItem oImpostoItem = new ImpostoItem();
				int pSEQUENCIA = rset.getInt("SEQUENCIA");
				oImpostoItem.sequenciaItem = pSEQUENCIA;
				oImpostoItem.codigoImposto = rset.getInt("CODIMP");
				oImpostoItem.codIncidencia = rset.getInt("CODINC");
				oImpostoItem.aliquota = rset.getDouble("ALIQUOTA");
				oImpostoItem.base = rset.getDouble("BASE");
				oImpostoItem.pauta = rset.getDouble("PAUTA");
				oImpostoItem.valor = rset.getDouble("VALOR");
				oImpostoItem.baseReduzida = rset.getDouble("BASERED");
				oImpostoItem.COMIVA = rset.getString("COMIVA");
				oImpostoItem.CST = rset.getInt("CST");
				oImpostoItem.IVA = rset.getDouble("IVA");
				oImpostoItem.PERCVLR = rset.getString("PERCVLR");
				oImpostoItem.VLRREPRED = rset.getDouble("VLRREPRED");
				this.resumoTGFDIN.totalVlrRepRed = this.resumoTGFDIN.totalVlrRepRed
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRREPRED")));
				oImpostoItem.VLRREPREDSEMDESC = rset.getDouble("VLRREPREDSEMDESC");
				oImpostoItem.codLST = rset.getBigDecimal("CODLST");
				oImpostoItem.aliqIntDest = rset.getDouble("ALIQINTDEST");
				oImpostoItem.percPartDifal = rset.getDouble("PERCPARTDIFAL");
				oImpostoItem.vlrDifalDest = rset.getDouble("VLRDIFALDEST");
				oImpostoItem.vlrDifalRem = rset.getDouble("VLRDIFALREM");
				oImpostoItem.aliquotaDifal = rset.getDouble("ALIQUOTADIFAL");
				oImpostoItem.percFcp = rset.getDouble("PERCFCP");
				oImpostoItem.vlrFcp = rset.getDouble("VLRFCP");
				oImpostoItem.percRedBase = rset.getDouble("PERCREDBASE");
				oImpostoItem.baseDifal = rset.getDouble("BASEDIFAL");
				oImpostoItem.baseFcp = rset.getDouble("BASEFCP");

				oImpostoItem.baseFCPInterno = rset.getDouble("BASEFCPINT");
				oImpostoItem.percFCPInterno = rset.getDouble("PERCFCPINT");
				oImpostoItem.vlrFCPInterno = rset.getDouble("VLRFCPINT");
				oImpostoItem.vlrRepasseDifalFcp = rset.getDouble("VLRREPDIFALFCP");
				oImpostoItem.percRedBaseEfetivo = rset.getDouble("PERCREDBASEEFET");
				oImpostoItem.baseRedEfetivo = rset.getDouble("BASEREDEFET");
				oImpostoItem.aliquotaEfetivo = rset.getDouble("ALIQUOTAEFET");
				oImpostoItem.vlrEfetivo = rset.getDouble("VALOREFET");
				oImpostoItem.aliquotaDeson = rset.getDouble("ALIQUOTADESON");
				oImpostoItem.valorDeson = rset.getDouble("VALORDESON");
				oImpostoItem.percRedAdRemIcms = rset.getDouble("PERCALIQADREMICMS");
				oImpostoItem.motRedAdRem = rset.getInt("MOTREDADREM");

				oImpostoItem.vlrIcmsMonoDev = rset.getDouble("VLRICMSMONODEV");
				oImpostoItem.vlrIcmsMonoDif = rset.getDouble("VLRICMSMONODIF");

				// Codes 6 and 7 are PIS and COFINS, as gerarImpostoFederal reads them. Their
				// exoneration values add to the note total. When items print with tipo 0, the
				// exoneration of sequences linked in TGFVAR to this sequence of the same note is
				// summed in as well, both into the total and into this row.
				if (oImpostoItem.codigoImposto == 6 || oImpostoItem.codigoImposto == 7) {
					this.resumoTGFDIN.totalVlrDesonPisCofins = this.resumoTGFDIN.totalVlrDesonPisCofins
							.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALORDESON")));
					BigDecimal totalVlrDesonPIS = BigDecimal.ZERO;

					if (this.tipoImpItensNota == 0) {
						totalVlrDesonPIS = BigDecimalUtil
								.getValueOrZero(NativeSql.getBigDecimal("SUM(VALORDESON)", "TGFDIN DIN", "SEQUENCIA IN " +
												"(SELECT SEQUENCIA FROM TGFVAR" +
												"\t\tWHERE SEQUENCIAORIG = ? AND " +
												"\tNUNOTA = NUNOTAORIG AND NUNOTA = DIN.NUNOTA) " +
												"AND NUNOTA = ? AND CODIMP = ?",
										new Object[] {
												oImpostoItem.sequenciaItem, nUnico,
												oImpostoItem.codigoImposto }));
						this.resumoTGFDIN.totalVlrDesonPisCofins = this.resumoTGFDIN.totalVlrDesonPisCofins
								.add(totalVlrDesonPIS);
						oImpostoItem.valorDeson += totalVlrDesonPIS.doubleValue();
					}

				}
				oImpostoItem.tipCalcFcpEspec = rset.getBigDecimal("TIPCALCFCPESPEC");
				// Acumula as incidências de um mesmo imposto do item num registro principal
				String key = oImpostoItem.sequenciaItem + ":" + oImpostoItem.codigoImposto;
				// Runs after the exoneration adjustment above, so the clone already carries the
				// adjusted valorDeson.
				if (!mPrincipal.containsKey(key)) {
					ImpostoItem principal = (ImpostoItem) oImpostoItem.clone();
					principal.codIncidencia = -1;
					mPrincipal.put(key, principal);
					tgfDinMemDS.add(principal);
				} else {
					ImpostoItem principal = mPrincipal.get(key);
					principal.base = BigDecimalUtil.getRoundedDouble(principal.base + oImpostoItem.base, 2);
					principal.baseReduzida = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.baseReduzida + principal.baseReduzida, 2);
					principal.VLRREPRED = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.VLRREPRED + principal.VLRREPRED, 2);
					principal.VLRREPREDSEMDESC = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.VLRREPREDSEMDESC + principal.VLRREPREDSEMDESC, 2);
					principal.pauta = BigDecimalUtil.getRoundedDouble(oImpostoItem.pauta + principal.pauta, 2);
					principal.valor = BigDecimalUtil.getRoundedDouble(oImpostoItem.valor + principal.valor, 2);
					principal.vlrDifalDest = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrDifalDest + principal.vlrDifalDest, 2);
					principal.vlrDifalRem = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrDifalRem + principal.vlrDifalRem, 2);
					principal.vlrFcp = BigDecimalUtil.getRoundedDouble(oImpostoItem.vlrFcp + principal.vlrFcp, 2);
					principal.baseDifal = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.baseDifal + principal.baseDifal, 2);
					principal.baseFcp = BigDecimalUtil.getRoundedDouble(oImpostoItem.baseFcp + principal.baseFcp, 2);

					principal.baseFCPInterno = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.baseFCPInterno + principal.baseFCPInterno, 2);
					principal.vlrFCPInterno = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrFCPInterno + principal.vlrFCPInterno, 2);
					principal.vlrRepasseDifalFcp = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrRepasseDifalFcp + principal.vlrRepasseDifalFcp, 2);
					principal.baseRedEfetivo = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.baseRedEfetivo + principal.baseRedEfetivo, 2);
					principal.vlrEfetivo = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrEfetivo + principal.vlrEfetivo, 2);
					principal.aliquotaDeson = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.aliquotaDeson + principal.aliquotaDeson, 2);
					principal.valorDeson = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.valorDeson + principal.valorDeson, 2);
				}

				// An ICMS row (code 1) with a CST above zero marks the note as Simples Nacional.
				// The highest aliquot and the rounded sum of values are tracked. Example: rows at
				// 2.5 and 3.1 leave maxAliqSimplesNacional at 3.1.
				if (oImpostoItem.codigoImposto == 1 && oImpostoItem.CST > 0) {
					this.resumoTGFDIN.temSimplesNacional = true;
					if (oImpostoItem.aliquota > this.resumoTGFDIN.maxAliqSimplesNacional) {
						this.resumoTGFDIN.maxAliqSimplesNacional = oImpostoItem.aliquota;
					}
					this.resumoTGFDIN.totalIcmsSimplesNacional = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.valor + this.resumoTGFDIN.totalIcmsSimplesNacional, 2);
				}
				// The original row is added after its aggregate, so lookups by a specific
				// incidence still find it.
				tgfDinMemDS.add(oImpostoItem);
			}
			// Checked once, after all rows, because it compares the note's amounts with sums over
			// the rows.
			this.resumoTGFDIN.pisJaProporcionalizado = verificaPisJaProporcionalizado(nUnico);
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Builds a query that returns a row when a header amount differs from the summed PIS base of
	 * its incidence: VLRDESTAQUE with incidence 5, VLRJURO with 7, and VLREMB (when TIPIPIEMB is
	 * 'I') with 6. Returns true when no row comes back. With paramDecPisDespAcess above 0, the
	 * sums are rounded to that many decimals. Example: VLRJURO 10.00 against bases summing 9.996,
	 * with 2 decimals, compares equal. A subquery over no rows yields NULL, and in SQL a
	 * comparison with NULL is never true.
	 */
	private boolean verificaPisJaProporcionalizado(BigDecimal nunota) throws Exception {
		ResultSet rset = null;
		NativeSql sqlExistePisProporcionalizado = new NativeSql(jdbc);
		try {
			sqlExistePisProporcionalizado.appendSql("SELECT 1 FROM TGFCAB CAB WHERE NUNOTA = :NUNOTA AND ( ");
			sqlExistePisProporcionalizado
					.appendSql("CAB.VLRDESTAQUE <> (SELECT --${SUM_BASE} FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA "
							+ "AND DIN.CODIMP = 6 AND DIN.CODINC = 5) ");
			sqlExistePisProporcionalizado
					.appendSql("OR CAB.VLRJURO <> (SELECT --${SUM_BASE} FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA "
							+ "AND DIN.CODIMP = 6 AND DIN.CODINC = 7) ");
			sqlExistePisProporcionalizado
					.appendSql("OR (CAB.TIPIPIEMB = 'I' AND CAB.VLREMB <> (SELECT --${SUM_BASE} FROM TGFDIN DIN WHERE "
							+ "DIN.NUNOTA = CAB.NUNOTA AND DIN.CODIMP = 6 AND DIN.CODINC = 6))) ");
			if (this.paramDecPisDespAcess > 0) {
				sqlExistePisProporcionalizado.replaceSQLComment("${SUM_BASE}",
						"ROUND(SUM(BASE), :PARAMDECPISDESPACESS)");
				sqlExistePisProporcionalizado.setNamedParameter("PARAMDECPISDESPACESS", this.paramDecPisDespAcess);
			} else {
				sqlExistePisProporcionalizado.replaceSQLComment("${SUM_BASE}", "SUM(BASE)");
			}
			sqlExistePisProporcionalizado.setNamedParameter("NUNOTA", nunota);
			rset = sqlExistePisProporcionalizado.executeQuery();
			return (!rset.next());
		} finally {
			JdbcUtils.closeResultSet(rset);
			// The query is built on each call, so its resources are released here instead of being
			// reused.
			NativeSql.releaseResources(sqlExistePisProporcionalizado);
		}
	}

	/**
	 * Rebuilds cacheKit_PA for every note. Only when items print with tipo 2 does it receive the
	 * first column of each row of queTGFITE_PA; otherwise it stays empty.
	 */
	private void carregarIteProdutosAcabados(BigDecimal nuNota) throws Exception {
		this.cacheKit_PA = new HashSet<>();
		if (this.tipoImpItensNota == 2) {
			ResultSet rset = null;
			try {
				queTGFITE_PA.setNamedParameter("NUNOTA", nuNota);
				rset = queTGFITE_PA.executeQuery();
				while (rset.next()) {
					cacheKit_PA.add(rset.getInt(1));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	/**
	 * Stores only whether the note has any row in each query. Separate try blocks close the first
	 * cursor before the second query runs.
	 */
	private void prepararCurtoCircuitos(BigDecimal nuNota) throws Exception {
		ResultSet rsTGFIDI = null;
		ResultSet rsTGFIII = null;
		try {
			queTemTGFIDI.setNamedParameter("NUNOTA", nuNota);
			rsTGFIDI = queTemTGFIDI.executeQuery();
			this.totaisItens.temTGFIDI = rsTGFIDI.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIDI);
		}
		try {
			queTemTGFIII.setNamedParameter("NUNOTA", nuNota);
			rsTGFIII = queTemTGFIII.executeQuery();
			this.totaisItens.temTGFIII = rsTGFIII.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIII);
		}
	}

	/**
	 * Loads the item complement layout from the company's COMPLITEMNOTA XML. The "field" children
	 * of its root become camposComplementoXml, whose tableName, fieldName and fieldDescription
	 * attributes prepararComplementoDoItem reads. An empty layout with a legacy configuration
	 * still present raises IllegalStateException, asking for the web configuration. With neither,
	 * the list stays empty and no complements are produced.
	 */
	private void carregaComplementosItens() throws Exception {
		this.complementosItem = empresaVO.asString("EmpresaFinanceiro.COMPLITEMNOTA");
		this.camposComplementoXml = new ArrayList<>();
		if (!StringUtils.isEmpty(complementosItem)) {
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new StringReader(complementosItem));
			Element complementos = doc.getRootElement();
			this.camposComplementoXml = complementos.getChildren("field");
		} else if (temComplementoMge()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Existe configuração de informações complementares para os itens da nota para o MGE/Mitra.\n");
			msg.append("Cadastre a configuração para o Meldaria-W na tela de preferências da \n");
			msg.append(
					"empresa, no botão de Outras Opções 'Complemento para Itens da Nota (Web)'. Cód. Empresa: " + empresaVO.asBigDecimal("CODEMP"));
			throw new IllegalStateException(msg.toString());
		}
	}

	// Verifica se existe configuração de complemento dos itens gravada na TSICONF
	private boolean temComplementoMge() throws Exception, SQLException {
		ResultSet rset = null;
		try {
			NativeSql tsiconfSql = new NativeSql(jdbc);
			tsiconfSql.appendSql(
					"SELECT * FROM TSICONF WHERE (FORM LIKE :CHAVE AND CODUSU = 0) OR (FORM LIKE 'FINUPREF_CPIT' AND CODUSU = :CODUSU)");
			BigDecimal codemp = empresaVO.asBigDecimal("CODEMP");
			tsiconfSql.setNamedParameter("CHAVE", "FINUPREF_CPIT_" + StringUtils.stringZero(codemp, 3));
			tsiconfSql.setNamedParameter("CODUSU", codemp);
			rset = tsiconfSql.executeQuery();
			return rset.next();
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * The element order follows the schema and also the data flow. Items must come before total,
	 * because addTotalTo reads accumulators filled while items are built. addIdeTo sets
	 * finalidade, which addFat and addSubTo read. The Id attribute is "NFCom" followed by the
	 * access key.
	 */
	private void addInfNfCom(Element nfe, ChaveNFCom chaveNfCom) throws SQLException, Exception {
		Element infNfe = new Element("infNFCom");
		infNfe.setAttribute("versao", NFComUtils.getVersaoTag());
		infNfe.setAttribute("Id", "NFCom" + chaveNfCom.getChave());

		addIdeTo(infNfe, chaveNfCom);
		addEmitenteTo(infNfe);
		addDestinatarioTo(infNfe);
		addItensTo(infNfe);
		addTotalTo(infNfe);
		addFat(infNfe);
		addAutXML(infNfe);
		addInformacoesAdicionaisTo(infNfe);
		addGRespTec(infNfe);
		
		nfe.addContent(infNfe);
	}

	/**
	 * Adds gPIX with the PIX payload only when the financial record has one. The caller passes the
	 * gFat element, so gPIX ends up inside it.
	 */
	private void addPix(Element infNfe, DynamicVO finVO) {
		String pix = finVO.asString("EMVPIX");
		if(StringUtils.isNotEmpty(pix)) {
			Element pixE = new Element("gPIX");
			XMLUtils.addContentElement(pixE, "urlQRCodePIX", pix);
			infNfe.addContent(pixE);
		}
	}

	/**
	 * Called for every item, but the guard keeps only the first assinante, so tpServUtil and the
	 * terminal rule come from the first item's TIPUTILCOM. The subscriber code is CODIDENTCONS
	 * when UTILIZANUCADPARC is set, otherwise CODPARC. Contract rows come ordered with the
	 * principal terminal first. The first row writes the contract number and dates, and with
	 * TIPUTILCOM 1 each row writes a terminal. assinante is appended before the first det.
	 */
	private void addAssinanteTo(Element infNfe) throws Exception {
		if(infNfe.getChild("assinante") != null)
			return;
			
		Element assinante = new Element("assinante");
		Integer iCodAssinante;
		
		if(parceiroVO.asBoolean("UTILIZANUCADPARC")) {
			iCodAssinante = parceiroVO.asInt("CODIDENTCONS");
		} else {
			iCodAssinante = parceiroVO.asInt("CODPARC");
		}
		
		XMLUtils.addContentElement(assinante, "iCodAssinante", iCodAssinante);
		XMLUtils.addContentElement(assinante, "tpAssinante", parceiroVO.asInt("TIPCLIENTESERVCOM"));
		XMLUtils.addContentElement(assinante, "tpServUtil", iteAgrupada.getInt("TIPUTILCOM"));
		ResultSet contrato = null;
		try {
			NativeSql queContratoENroTerm = getQueryContrato();
			queContratoENroTerm.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
			contrato = queContratoENroTerm.executeQuery();
			BigDecimal numContrato = null;
			boolean jaTemTerminalPrincipal = false;

			// Without a contract row, nContrato and the dates are left out. For a contract without
			// terminals the LEFT JOIN returns one row with null terminal columns; getInt returns 0
			// for them, so with TIPUTILCOM 1 the UF check throws.
			while (contrato.next()) {
				if (numContrato == null) {
					Timestamp dtContrato = contrato.getTimestamp("DTCONTRATO");
					Timestamp dtTermino = contrato.getTimestamp("DTTERMINO");
					
					numContrato = contrato.getBigDecimal("NUMCONTRATO");
					XMLUtils.addContentElement(assinante, "nContrato", numContrato);
					XMLUtils.addContentElement(assinante, "dContratoIni", yyyyMMddHifenFormat.format(dtContrato));
					if(Objects.nonNull(dtTermino)) {
						XMLUtils.addContentElement(assinante, "dContratoFim", yyyyMMddHifenFormat.format(dtTermino));
					}
				}

				if (1 == iteAgrupada.getInt("TIPUTILCOM")) {
					String principal = contrato.getString("PRINCIPAL");
					Long numeroTerminal = contrato.getLong("NUMTERMTEL");
					Integer codUf = contrato.getInt("CODUFIBGE");
					if (codUf == 0) throw new Exception("O valor do campo 'Código da UF' do terminal informado não é válido. Verifique na tela Contratos, aba Números dos terminais telefônicos.");

					// A second row flagged 'S' is rejected. Rows flagged 'N' become additional
					// terminals.
					if (Objects.equals(principal, "S")) {
						if (jaTemTerminalPrincipal) throw new Exception("É permitido apenas um terminal principal. Verifique na tela Contratos, aba Números dos terminais telefônicos.");
						jaTemTerminalPrincipal = true;
						XMLUtils.addContentElement(assinante, "NroTermPrinc", numeroTerminal);
						XMLUtils.addContentElement(assinante, "cUFPrinc", codUf);
					} else {
						XMLUtils.addContentElement(assinante, "NroTermAdic", numeroTerminal);
						XMLUtils.addContentElement(assinante, "cUFAdic", codUf);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(contrato);
		}

		infNfe.addContent(assinante);
	}

	/**
	 * PRINCIPAL defaults to 'N' and is sorted in descending order, so 'S' rows come before 'N'
	 * rows.
	 */
	private NativeSql getQueryContrato() {
		NativeSql queContratoENroTerm;
		queContratoENroTerm = new NativeSql(jdbc);
		queContratoENroTerm.appendSql(
				"SELECT CON.DTCONTRATO, CON.DTTERMINO, CON.NUMCONTRATO, NTE.CODUFIBGE, nullValue(NTE.PRINCIPAL, 'N') AS PRINCIPAL, NTE.NUMTERMTEL ");
		queContratoENroTerm.appendSql("FROM TCSCON CON ");
		queContratoENroTerm.appendSql("LEFT JOIN TCSNTE NTE ");
		queContratoENroTerm.appendSql("ON CON.NUMCONTRATO = NTE.NUMCONTRATO ");
		queContratoENroTerm.appendSql("WHERE CON.NUMCONTRATO = :NUMCONTRATO ");
		queContratoENroTerm.appendSql("ORDER BY nullValue(NTE.PRINCIPAL, 'N') DESC");
		return queContratoENroTerm;
	}

    /**
     * finNFCom follows TIPOEMISSAONFCOM: "A" gives 4, "N" gives 0 and any other value 3, matching
     * FinalidadeEmissao. A null value makes the switch throw NullPointerException. The field
     * finalidade is kept for addFat and addSubTo.
     */
    private void addIdeTo(Element infNfe, ChaveNFCom chaveNfCom) throws Exception {
        switch (tipoOperacaoVO.asString("TIPOEMISSAONFCOM")) {
            case "A":
                finalidade = 4;
                break;
            case "N":
                finalidade = 0;
                break;
            default:
                finalidade = 3;
                break;
        }

        Element ide = new Element("ide");

        XMLUtils.addContentElement(ide, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
        XMLUtils.addContentElement(ide, "tpAmb", StringUtils.getNullAsEmpty(empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM")));
        XMLUtils.addContentElement(ide, "mod", ComercialNFEUtils.getCodModDocGov(tipoOperacaoVO.asInt("CODMODDOC")));
        // NFeUtils.validaSerie receives the series together with the company CNPJ and the document
        // model.
        XMLUtils.addContentElement(ide, "serie", NFeUtils.validaSerie(rsetTGFCAB.getString("SERIENOTA"), empresaVO.asString("CGC"), tipoOperacaoVO.asInt("CODMODDOC")));
        XMLUtils.addContentElement(ide, "nNF", chaveNfCom.getNumeroNota());
        XMLUtils.addContentElement(ide, "cNF", chaveNfCom.getNumeroAleatorio());
        XMLUtils.addContentElement(ide, "cDV", chaveNfCom.getDigitoVerificador());

        // When dhEmiss is given, the offset is fusoEmissEpec if present, otherwise the emitter's
        // UF offset. Without dhEmiss, buildDataHoraTimeZone joins the header's DTNEG date with the
        // current time in the emitter's UF.
        String dhEmissCalculado = null;
        if (dhEmiss != null) {
            String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
            if (fusoEmissEpec != null) {
                dhEmissCalculado = yyyyMMddTHHmmssHifenFormat.format(dhEmiss) + fusoEmissEpec;
            } else {
                dhEmissCalculado = yyyyMMddTHHmmssHifenFormat.format(dhEmiss) + NfeTimeZone.getInstance().getTimeZoneByUf(uf);
            }
            XMLUtils.addContentElement(ide, "dhEmi", dhEmissCalculado);
        } else {
            XMLUtils.addContentElement(ide, "dhEmi", buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTNEG")));
        }

        int tipoEmissaoNfe = chaveNfCom.getTipoEmissao();
        XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoNfe);

        // Fixed at 0 for every note.
        int AUTORIZADOR_COM_SITE_UNICO = 0;
        XMLUtils.addContentElement(ide, "nSiteAutoriz", AUTORIZADOR_COM_SITE_UNICO);

        XMLUtils.addContentElement(ide, "cMunFG", empresaVO.asInt("Cidade.CODMUNFIS"));
        XMLUtils.addContentElement(ide, "finNFCom", finalidade);
        // The billing type is always the NORMAL code.
        XMLUtils.addContentElement(ide, "tpFat", TipoFaturamentoNfCom.NORMAL.getCodigo());

        XMLUtils.addContentElement(ide, "verProc", paramVersaoSistema);

        // Emissão em contingência: informa data/hora de entrada e justificativa
        if ("2".equals(String.valueOf(tipoEmissaoNfe))) {
            queContingenciaNFCom.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
            queContingenciaNFCom.setNamedParameter("TPEMISNFCOM", tipoEmissaoNfe);
            ResultSet rsetContingencia = null;
            try {
                rsetContingencia = queContingenciaNFCom.executeQuery();
                Timestamp dataContingencia = null;
                String justificativa = null;
                String dhConti = null;
                if (rsetContingencia.next()) {
                    dataContingencia = rsetContingencia.getTimestamp("DHABERTURA");
                    if (dataContingencia == null) {
                        dataContingencia = TimeUtils.getNow();
                    }
                    justificativa = rsetContingencia.getString("JUSTIFICATIVA");
                } else {
                    dataContingencia = TimeUtils.getNow();
                    if (tipoEmissaoNfe == 2) {
                        justificativa = "Contingência off-line da NFCom em decorrência de problemas técnicos.";
                    } else {
                        throw new IllegalArgumentException("Tipo de emissão inválida!");
                    }
                }
                dhConti = buildDataHoraTimeZone(dataContingencia);
                XMLUtils.addContentElement(ide, "dhCont", dhConti);
                String xJust = NFeUtils.removeCaracteresEspeciais(justificativa);
                XMLUtils.addContentElement(ide, "xJust", xJust);
            } finally {
                JdbcUtils.closeResultSet(rsetContingencia);
            }
        }
        infNfe.addContent(ide);
    }

    /**
     * A zero paramCODPAISBRASIL treats every partner as Brazilian. Otherwise the country of the
     * partner's UF must equal the parameter.
     */
    public boolean ehParceiroBrasileiro(DynamicVO parceiroVO) {
        return paramCODPAISBRASIL == 0 || parceiroVO.asInt("Cidade.UnidadeFederativa.CODPAIS") == paramCODPAISBRASIL;
    }

    /**
     * The reverse of the check above, for any record. With the parameter at 0, nothing counts as
     * foreign.
     */
    public boolean ehPaisEstrangeiro(DynamicVO vo) {
        return paramCODPAISBRASIL != 0 && vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != paramCODPAISBRASIL;
    }

    /**
     * Emitter block. An 11-character CGC is written as CPF and anything else as CNPJ. A CRT of 0
     * in the company defaults to 3. The name is the company's legal name cut to 60 characters.
     */
    private void addEmitenteTo(Element infNfe) throws Exception {
        Element emit = new Element("emit");
        String cpfCnpj = StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).trim();

        if (cpfCnpj.length() == 11) {
            XMLUtils.addContentElement(emit, "CPF", cpfCnpj);
        } else {
            XMLUtils.addContentElement(emit, "CNPJ", cpfCnpj);
        }

        String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE);

        XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);
        int regimeTributario = empresaVO.asInt("CODREGTRIB");
        if (regimeTributario == 0) {
            regimeTributario = 3;
        }

        String razaoSocial = StringUtils.prefix(getRazaoSocialEmpresa(empresaVO), 60);
        String nomeFantasia = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("NOMEFANTASIA"));

        XMLUtils.addContentElement(emit, "CRT", regimeTributario);
        XMLUtils.addContentElement(emit, "xNome", razaoSocial);
        XMLUtils.addContentElement(emit, "xFant", nomeFantasia);
        addEnderecoEmitente(emit);
        infNfe.addContent(emit);
    }

    /**
     * Emitter address. xLgr comes from type and street and is at most 60 characters. nro is "S/N"
     * when empty. The complement is left-trimmed and written only when present. The phone is
     * stripped to digits and written only when non-empty, and the email only when set.
     */
    private void addEnderecoEmitente(Element emit) throws Exception {
        Element enderEmit = new Element("enderEmit");

        String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
        String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));

        XMLUtils.addContentElement(enderEmit, "xLgr", getLogradouro(tipo, logradouro));

        XMLUtils.addContentElement(enderEmit, "nro", StringUtils.isEmpty(empresaVO.asString("NUMEND")) ? "S/N" : StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

        String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
        if (!StringUtils.isEmpty(complemento)) {
            complemento = StringUtils.ltrim(complemento);
            XMLUtils.addContentElement(enderEmit, "xCpl", complemento);
        }

        String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"), empresaVO.asString("Bairro.NOMEBAI"));

        XMLUtils.addContentElement(enderEmit, "xBairro", bairro);
        DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
        XMLUtils.addContentElement(enderEmit, "cMun", cidadeVO.asInt("CODMUNFIS"));

        String nomeCidade = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("NOMECID"));
        XMLUtils.addContentElement(enderEmit, "xMun", nomeCidade.trim());

        XMLUtils.addContentElement(enderEmit, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));
        XMLUtils.addContentElement(enderEmit, "UF", cidadeVO.asString("UnidadeFederativa.UF"));

        String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
        if (!StringUtils.isEmpty(telefone)) {
            XMLUtils.addContentElement(enderEmit, "fone", telefone);
        }
        String email = empresaVO.asString("EMAIL");

        if (StringUtils.isNotEmpty(email)) {
            XMLUtils.addContentElement(enderEmit, "email", email);
        }
        emit.addContent(enderEmit);
    }

    /**
     * Joins type and street, keeps characters 0 to 60 and trims. Example: type "RUA" and street
     * "DAS FLORES" give "RUA DAS FLORES".
     */
    private String getLogradouro(String tipo, String endereco) {
        String logradouro = getLogradouro(tipo, endereco, 0, 60);
        return StringUtils.trim(logradouro);
    }

    /**
     * Without a type the street is used alone. The result is trimmed again after cutting, so a cut
     * that ends on a space does not keep it.
     */
    private String getLogradouro(String tipo, String endereco, int start, int end) {
        String logradouro = null;
        if (StringUtils.isEmpty(tipo)) {
            logradouro = StringUtils.trim(endereco);
        } else {
            logradouro = StringUtils.trim(tipo) + " " + StringUtils.trim(endereco);
        }
        return StringUtils.secureSubstring(logradouro, start, end).trim();
    }

    /**
     * A transfer with no partner but with a negotiation company sends the note to that company.
     * Otherwise the partner is the recipient.
     */
    private void addDestinatarioTo(Element infNfe) throws Exception {
        Element destinatario = null;

        if (destinatarioEhEmpresa()) {
            destinatario = gerarDestinatarioComoEmpresa();
        } else {
            destinatario = gerarDestinatarioComoParceiro();
        }

        if (destinatario != null) {
            infNfe.addContent(destinatario);
        }
    }

    /**
     * All three conditions must hold: movement 'T', CODPARC 0 and a non-zero CODEMPNEGOC.
     */
    private boolean destinatarioEhEmpresa() throws SQLException {
        return "T".equals(rsetTGFCAB.getString("TIPMOV")) && rsetTGFCAB.getInt("CODPARC") == 0 && rsetTGFCAB.getInt("CODEMPNEGOC") != 0;
    }

    /**
     * Recipient built from the negotiation company. The name goes through prepararRazaoSocial, is
     * cut to 60 characters and cleaned. A foreign company gets an empty idOutros. An 11-character
     * CGC switches the tag to CPF.
     */
    private Element gerarDestinatarioComoEmpresa() throws Exception {
        DynamicVO empresaNegociacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));

        Element dest = new Element("dest");

        String razaoSocial = getRazaoSocialEmpresa(empresaNegociacaoVO);
        String nomeFantasia = empresaNegociacaoVO.asString("NOMEFANTASIA");
        String nome = StringUtils.prefix(prepararRazaoSocial(razaoSocial, nomeFantasia), 60);

        String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(
            empresaNegociacaoVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);

        nome = NFeUtils.removeCaracteresEspeciais(nome);
        XMLUtils.addContentElement(dest, "xNome", nome);

        String cnpj = StringUtils.getNullAsEmpty(empresaNegociacaoVO.asString("CGC")).trim();
        boolean estrangeiro = ehPaisEstrangeiro(empresaNegociacaoVO);
        String tagCgc = "CNPJ";
        if (estrangeiro) {
            cnpj = "";
            tagCgc = "idOutros";
        }
        if (cnpj.length() == 11) {
            tagCgc = "CPF";
        }
        XMLUtils.addContentElement(dest, tagCgc, cnpj);

        addIndicadorIEDestinatario(dest, estrangeiro, inscricaoEstadual);
        addEnderecoDestinatarioTo(dest, empresaNegociacaoVO, estrangeiro);

        return dest;
    }

    /**
     * Recipient built from the partner: CPF for natural persons ('F'), CNPJ otherwise. A foreign
     * partner gets idOutros filled from the header's IDESTRANGEIRO. The id tag is skipped when the
     * partner's CGC_CPF is null. parceiroNFCePadrao is false here, so the address is always
     * written.
     */
    private Element gerarDestinatarioComoParceiro() throws Exception {
        Element dest = new Element("dest");

        boolean fisica = "F".equals(parceiroVO.asString("TIPPESSOA"));
        String tagCgc = fisica ? "CPF" : "CNPJ";
        String cpfCnpj = "";
        boolean parceiroEstrangeiro = false;
        if (ehParceiroBrasileiro(parceiroVO)) {
            cpfCnpj = parceiroVO.asString("CGC_CPF");
        } else {
            parceiroEstrangeiro = true;
        }
        String nome = nome = prepararRazaoSocial(parceiroVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
        String inscricaoEstadual = resolveInscricaoEstadual(fisica);
        boolean parceiroNFCePadrao = false;
        if (parceiroEstrangeiro) {
            tagCgc = "idOutros";
            cpfCnpj = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("IDESTRANGEIRO"));
        }
        if (nome != null) {
            nome = NFeUtils.removeCaracteresEspeciais(StringUtils.prefix(nome, 60));
            XMLUtils.addContentElement(dest, "xNome", nome.trim());
        }
        if (cpfCnpj != null) {
            XMLUtils.addContentElement(dest, tagCgc, cpfCnpj);
        }
        addIndicadorIEDestinatario(dest, parceiroEstrangeiro, inscricaoEstadual);

        if (!parceiroNFCePadrao) {
            addEnderecoDestinatarioTo(dest, parceiroVO, parceiroEstrangeiro);
        }

        return dest;
    }

    /**
     * Picks the recipient name by paramRAZDESTINADANFE. Mode 1 uses the name only, mode 2 joins
     * both as "legal name/name", and 0 or any other value uses the legal name. In modes 0 and 2 a
     * null legal name falls back to the name. Example with mode 2: "X LTDA" and "X" give "X
     * LTDA/X".
     */
    private String prepararRazaoSocial(String razaoSocial, String nome) {
        String nomeRazao = null;
        switch (paramRAZDESTINADANFE) {
            case 1:
                nomeRazao = nome;
                break;
            case 2:
                if (razaoSocial == null) {
                    nomeRazao = nome;
                } else nomeRazao = razaoSocial + "/" + nome;
                break;
            case 0:
            default:
                if (razaoSocial == null) {
                    nomeRazao = nome;
                } else nomeRazao = razaoSocial;
                break;
        }
        return nomeRazao;
    }

    /**
     * Recipient address taken from vo, which is either the partner or the negotiation company.
     * Besides writing enderDest, it stores codMunFisDest and ufDest in instance fields. A foreign
     * recipient's city is written as "EXTERIOR". CEP and phone are written only when non-empty
     * after formatting.
     */
    private void addEnderecoDestinatarioTo(Element dest, DynamicVO vo, boolean estrangeiro) throws Exception {
        Element enderDest = new Element("enderDest");

        String tipo = NFeUtils.removeCaracteresEspeciais(vo.asString("Endereco.TIPO"));
        String logradouro = NFeUtils.arrumarNome(vo.asInt("Endereco.CODEND"), vo.asString("Endereco.NOMEEND"));

        XMLUtils.addContentElement(enderDest, "xLgr", getLogradouro(tipo, logradouro));
        XMLUtils.addContentElement(enderDest, "nro", StringUtils.isEmpty(vo.asString("NUMEND")) ? "S/N" : StringUtils.getNullAsEmpty(NFeUtils.removeCaracteresEspeciais(vo.asString("NUMEND"))));

        String complemento = NFeUtils.removeCaracteresEspeciais(vo.asString("COMPLEMENTO"));
        complemento = ComercialNFEUtils.trocaCaracterPorEspaco(complemento);
        if (!StringUtils.isEmpty(complemento)) {
            complemento = StringUtils.ltrim(complemento);

            XMLUtils.addContentElement(enderDest, "xCpl", complemento);
        }

        String bairro = NFeUtils.arrumarNome(vo.asInt("CODBAI"), vo.asString("Bairro.NOMEBAI"));

        XMLUtils.addContentElement(enderDest, "xBairro", bairro);
        XMLUtils.addContentElement(enderDest, "cMun", vo.asInt("Cidade.CODMUNFIS"));
        codMunFisDest = vo.asInt("Cidade.CODMUNFIS");

        DynamicVO cidadeVO = vo.asDymamicVO("Cidade");
        String nomeCidade;
        if (!estrangeiro) {
            nomeCidade = NFeUtils.arrumarNome(cidadeVO.asInt("CODCID"), cidadeVO.asString("NOMECID"));
        } else {
            nomeCidade = "EXTERIOR";
        }
        XMLUtils.addContentElement(enderDest, "xMun", nomeCidade.trim());

        String cep = NFeUtils.formataApenasNumeros(vo.asString("CEP"));
        if (!StringUtils.isEmpty(cep)) {
            XMLUtils.addContentElement(enderDest, "CEP", cep);
        }
        ufDest = cidadeVO.asString("UnidadeFederativa.UF");

        XMLUtils.addContentElement(enderDest, "UF", ufDest);

        String telefone = StringUtils.getNullAsEmpty(vo.asString("TELEFONE")).replaceAll("\\D", "");
        if (!StringUtils.isEmpty(telefone)) {
            XMLUtils.addContentElement(enderDest, "fone", telefone);
        }

        // The email always comes from the partner's EMAILNFE, even when vo is a company. Commas
        // count as separators and only the first address is kept, so "first, second" becomes
        // "first". An invalid address is logged on the note and stops generation when the
        // validation parameter is on; when it is off, the address is just omitted. It is also
        // omitted when the company suppresses recipient emails.
        if (!StringUtils.isEmpty(parceiroVO.asString("EMAILNFE"))) {
            String email = parceiroVO.asString("EMAILNFE");
            email = email.replace(",", ";");
            int indexPv = email.indexOf(";");
            if (indexPv > -1) {
                email = email.substring(0, indexPv);
            }
            email = email.trim();
            boolean emailValido = ValidadorEmail.isValid(email);
            boolean validaEmailParceiro = MGECoreParameter.getParameterAsBoolean("com.valida.email.parceiro.nfe");
            if (!emailValido && validaEmailParceiro) {
                String msg = String.format("O E-Mail de NF-e \"%s\" não é um endereço válido. Informe um E-Mail de NF-e válido.", email);
                ComercialNFEUtils.salvarAcompanhamentoNota(rsetTGFCAB.getBigDecimal("NUNOTA"), msg);
                throw new Exception(msg);
            }

            if (!"S".equals(empresaVO.asString("EmpresaFinanceiro.SUPRIMIREMAILDEST")) && emailValido) {
                XMLUtils.addContentElement(enderDest, "email", email);
            }
        }
        dest.addContent(enderDest);
    }

	/**
	 * Runs the item query and emits one det per item. With grouping, each product group first
	 * merges the tax rows of its member sequences into rows renumbered with the group's sequence,
	 * so the per-item lookups find them. Without grouping, each row is its own item. In both modes
	 * processandoUltimoItemAgrupado becomes true just before the last item, so
	 * adicionaImpostosProporcionais can give that item the remainder of the note's other expenses.
	 */
	private void addItensTo(Element infNfe) throws Exception,SQLException {
		infTmpXmlNFe.acumQtdeNeg = 0;
		numeroItem = 0; // indica o numero de sequencia do produto na NOTA
		difOutrosNotaImportacao = BigDecimal.ZERO;

		TreeSet<Integer> cfops = new TreeSet<Integer>();

		// resultset para percorrer os itens
		rsetTGFITE = queTGFITE.executeQuery();
		// Evaluated before any item has been read, using totaisItens as it stands at this point.
		confirmouDescontoGrandesCargas = confirmaDescontoGrandesCargas();

		processandoUltimoItemAgrupado = false;
		totalVOutrosItens = BigDecimal.ZERO;
		totalVStIpi = BigDecimal.ZERO;
		impostosRetidos = new ImpostosRetidos();
		impostosNaoRetidos = new ImpostosNaoRetidos();
		listaTributacoes = new ArrayList<Integer>();
		printDebug(String.format("nunota: %S, agruparProdutosNfe %S",rsetTGFCAB.getBigDecimal("NUNOTA"),agruparProdutosNfe),true);
		// The helper receives the open cursor and the grand-cargo decision and returns the groups.
		// The cursor is not iterated again below.
		if (agruparProdutosNfe) {
			Collection<ProdutoAgrupadoHelper.ProdutoAgrupado> produtosAgrupados = ProdutoAgrupadoHelper.getProdutosAgrupados(rsetTGFITE,confirmouDescontoGrandesCargas);
			Iterator<ProdutoAgrupadoHelper.ProdutoAgrupado> iteProd = produtosAgrupados.iterator();
			
			while (iteProd.hasNext()) {
				ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada = iteProd.next();
				this.iteAgrupada = iteAgrupada;
				processandoUltimoItemAgrupado = !iteProd.hasNext();
				Map<String, ImpostoItem> impostoAgrupadoIncidencia = new HashMap<String, ImpostoItem>();
				Map<String, ImpostoItem> impostoAgrupado = new HashMap<String, ImpostoItem>();
				BigDecimal sequencia = iteAgrupada.getBigDecimal("SEQUENCIA");
				// junta os impostos das sequencias agrupadas na sequencia do produto agrupado, somando os de mesma chave
				Iterator<ImpostoItem> ite = tgfDinMemDS.rows.iterator();
				while (ite.hasNext()) {
					ImpostoItem imposto = ite.next();
					String chave = sequencia + imposto.getChaveAgrupamento();
					if (imposto.codIncidencia == -1) {
						if (iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if (impostoAgrupadoIncidencia.containsKey(chave)) {
								somarValoresImposto(impostoAgrupadoIncidencia.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupadoIncidencia.put(chave, imposto);
							}
						}
					} else {
						if (iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if (impostoAgrupado.containsKey(chave)) {
								somarValoresImposto(impostoAgrupado.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupado.put(chave, imposto);
							}
						}
					}
				}
				listaTributacoes.add(iteAgrupada.getInt("CODTRIB"));

				processaItensNota(infNfe, cfops);

			}
		} else {
			
			// Note totals of item values and discounts. Every item receives them through
			// setInfoTotalProdutos.
			ProdutoAgrupadoHelper.InfoTotalProdutos infoTotProd = new ProdutoAgrupadoHelper.InfoTotalProdutos();
			
			ResultSet rset = null;
			try {
				queTotIte.setNamedParameter("NUNOTA",rsetTGFCAB.getBigDecimal("NUNOTA"));
				rset = queTotIte.executeQuery();
				if (rset.next()) {
					infoTotProd.setVlrDescProdutos(rset.getBigDecimal("TOTALDESC"));
					infoTotProd.setVlrTotProdutos(rset.getBigDecimal("TOTALITE"));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
			
			// Reads one row ahead. The current row is read into iteAgrupada before next() moves
			// the cursor, and a false next() marks the item about to be processed as the last one.
			boolean temItens = rsetTGFITE.next();
			while (temItens) {
				iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rsetTGFITE);
				iteAgrupada.addSequenciaLista(iteAgrupada.getInt("SEQUENCIA"));
				iteAgrupada.setInfoTotalProdutos(infoTotProd);
				listaTributacoes.add(iteAgrupada.getInt("CODTRIB"));
				temItens = rsetTGFITE.next();
				if (!temItens)
					processandoUltimoItemAgrupado = true;
				processaItensNota(infNfe, cfops);
			}
		}
	}

	/**
	 * Adds the second row's bases and values into the first without rounding. Aliquots,
	 * VLRREPREDSEMDESC, effective values and the other fields not listed keep the values of the
	 * row that is kept.
	 */
	private void somarValoresImposto(ImpostoItem original, ImpostoItem newImposto){
		original.base += newImposto.base;
		original.baseReduzida += newImposto.baseReduzida;
		original.VLRREPRED += newImposto.VLRREPRED;
		original.pauta += newImposto.pauta;
		original.valor += newImposto.valor;
		original.vlrDifalDest += newImposto.vlrDifalDest;
		original.vlrDifalRem += newImposto.vlrDifalRem;
		original.vlrFcp += newImposto.vlrFcp;
		original.baseDifal += newImposto.baseDifal;
		original.baseFcp += newImposto.baseFcp;
		original.baseFCPInterno += newImposto.baseFCPInterno;
		original.vlrFCPInterno += newImposto.vlrFCPInterno;
		original.valorDeson += newImposto.valorDeson;
	}

	/**
	 * Per-item pipeline: loads the product, records the first item's BASESTANT, collects CFOPs,
	 * copies the item's usage to its tax rows, adds the item to the totals, prepares quantities,
	 * units and retained taxes, then builds det with prod, imposto and an optional infAdProd.
	 * nItem is incremented before the children are built, so the first item sees numeroItem 1.
	 * assinante and gSub are added once, ahead of the first det, and the fiscal sequence is
	 * written back last.
	 */
	private void processaItensNota(final Element infNfe, final TreeSet<Integer> cfops) throws Exception {
		produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", iteAgrupada.getBigDecimal("CODPROD"));

		// numeroItem is still 0 only for the first item of the note.
		if (numeroItem == 0) {
			baseStANTPrimeiroItem = iteAgrupada.getDouble("BASESTANT");
		}

		if (iteAgrupada.getInt("CODCFO") > 0)
			cfops.add(iteAgrupada.getInt("CODCFO"));

		// repassa o uso do produto para os impostos do item
		final int seqItem = iteAgrupada.getInt("SEQUENCIA");
		final String usoProdITE = iteAgrupada.getString("USOPROD");
		// Every tax row of the current sequence receives the item's USOPROD.
		tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			public boolean aceptRow(ImpostoItem row) {
				return row.sequenciaItem == seqItem;
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			public boolean doOperation(ImpostoItem row) {
				row.usoProduto = usoProdITE;
				return true;
			}

			public Object getResult() {
				return null;
			}
		});
		// carrega todos os totais
		atualizaTotaisItens();
		obsPadraoItensNota.add(iteAgrupada.getInt("CODOBSPADRAO"));

		// impostos
		prepararItemDaNota();

		Element det = new Element("det");
		XMLUtils.setAttibuteValue(det, "nItem", ++numeroItem);

		det.addContent(gerarDadosDoProduto());
		det.addContent(gerarImposto(produtoVO));

		Element infAdicDoProduto = gerarInformacoesAdicionaisProduto();
		if (infAdicDoProduto != null)
			det.addContent(infAdicDoProduto);
		addAssinanteTo(infNfe);
		addSubTo(infNfe);
		
		infNfe.addContent(det);
		infTmpXmlNFe.acumQtdeNeg += infTmpXmlNFe.qtdNeg;

		// Reuses the open transaction when there is one. Otherwise it opens a session, runs the
		// update in its own transaction, and closes the handle in finally even if the update
		// fails.
		if(JapeSession.getCurrentSession() != null && JapeSession.getCurrentSession().hasTransaction()){
			updateSeqFiscalItem(iteAgrupada, agruparProdutosNfe);
		} else {
			
			JapeSession.SessionHandle hnd = null;
			try{
				hnd = JapeSession.open();
				
				hnd.execWithTX(new JapeSession.TXBlock(){
					
					public void doWithTx() throws Exception {
						updateSeqFiscalItem(iteAgrupada, agruparProdutosNfe);
					};
					
				});
			}finally{
				JapeSession.close(hnd);
			}
		}

	}

	/**
	 * Builds obsItem only when all three parameters allow it. The free text and the standard
	 * observation each go into their own child, cut to the first 59 characters when longer than
	 * 60; a 75-character text keeps characters 0 to 58. Returns null when neither text was
	 * non-empty.
	 */
	private Element gerarObservacaoItem(int codObsPadrao, String observacao) throws Exception {
		Element obsItem = new Element("obsItem");
		Boolean existeObs = false;

		if (paramENVOBSPADNFE && utilizaNovaConfigNTV110V130 && paramGERATAGOBSITEM) {

			if (!"".equals(StringUtils.getNullAsEmpty(observacao))) {
				existeObs = true;
				String texto = observacao.length() > 60 ? observacao.substring(0, 59) : observacao;
				Element obsCont = new Element("obsCont");
				obsCont.setAttribute("xCampo", "OBSERVACAO");
				XMLUtils.addContentElement(obsCont, "xTexto", NFeUtils.removeCaracteresEspeciais(texto));
				obsItem.addContent(obsCont);
			}
			
			if (codObsPadrao != 0) {
				DynamicVO observacaoNFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
					new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });
				String texto = observacaoNFVO.asString("OBSERVACAO").length() > 60 ? observacaoNFVO.asString("OBSERVACAO").substring(0, 59) : observacaoNFVO.asString("OBSERVACAO");
				Element obsFisco = new Element("obsFisco");
				obsFisco.setAttribute("xCampo", "CODOBSPADRAO");
				XMLUtils.addContentElement(obsFisco, "xTexto", NFeUtils.removeCaracteresEspeciais(texto));
				existeObs = !"".equals(observacaoNFVO.asString("OBSERVACAO")) || existeObs;
				obsItem.addContent(obsFisco);
			}
		}

		return (existeObs) ? obsItem : null;
	}

	/**
	 * Decides whether the grand-cargo discount applies. With the parameter off it returns false. A
	 * 'P' movement checks its own note number, a 'V' movement looks up the linked note through
	 * queGrandesCargas, and any other movement gives false. The result is true only when the
	 * discount record for sequence 0 exists, is confirmed 'S', and totaisItens.juros is positive.
	 */
	private boolean confirmaDescontoGrandesCargas() throws Exception {
		if (!paramUSADESCGRDCAR)
			return false;

		String tipoMovimento = rsetTGFCAB.getString("TIPMOV");
		int numeroNota = 0;

		if ("P".equals(tipoMovimento)) {
			numeroNota = rsetTGFCAB.getInt("NUNOTA");
		} else if ("V".equals(tipoMovimento)) {
			ResultSet rsetGrandesCargas = null;
			try {
				queGrandesCargas.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
				rsetGrandesCargas = queGrandesCargas.executeQuery();

				if (rsetGrandesCargas.next()) {
					numeroNota = rsetGrandesCargas.getInt("NUNOTA");
				}
			} finally {
				JdbcUtils.closeResultSet(rsetGrandesCargas);
			}
		}

		if (numeroNota > 0) {
			ResultSet rsetTGFDCG = null;
			try {
				queTGFDGC.setNamedParameter("NUNOTA", numeroNota);
				queTGFDGC.setNamedParameter("SEQUENCIA", 0);
				rsetTGFDCG = queTGFDGC.executeQuery();

				if (rsetTGFDCG.next()) {
					return (totaisItens.juros > 0) && ("S".equals(rsetTGFDCG.getString("CONFIRMADO")));
				}
			} finally {
				JdbcUtils.closeResultSet(rsetTGFDCG);
			}
		}

		return false;
	}

	/**
	 * Writes the note totals, with vProd and vDesc depending on the mode. With the grand-cargo
	 * discount, interest is added to both. With liquid item values, discounts, the repasse not
	 * already reported as exoneration, the service discount, PIS/COFINS for SUFRAMA partners and
	 * retained INSS all come off the products. Otherwise products stay gross and those amounts go
	 * to vDesc. Example in liquid mode: products 1000, discounts 50 and repasse 30 of which 10 is
	 * exoneration give vProd 930.
	 */
	private void addTotalTo(Element infNfe) throws Exception {
		
		Element total = new Element("total");
		TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(0);
		
		double totalProdutos = 0;
		double totalDescontos = 0;
		
		if (confirmouDescontoGrandesCargas) {
			totalProdutos = totaisItens.produtos + totaisItens.juros;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue()
						+ rsetTGFCAB.getDouble("VLRDESCSERV") + totaisItens.descontos + totaisItens.juros;
		} else if (temValorLiquidoItemNfe) {
			totalProdutos = totaisItens.produtos - totaisItens.descontos - (BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue() - totaisItens.totalRepRedDesoneracao) 
					- rsetTGFCAB.getDouble("VLRDESCSERV") - (paramVLRPRODSEMPIS && parceiroTemSuframa ? totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS : 0)
					- totaisItens.totalINSSRetido;
			
			// Liquid mode lowers the ISS service total by its discounts in place. addIcmsTotalTo,
			// called below, reads the same accumulator.
			totaisItens.servIssQn -= totaisItens.descontosServ;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + totaisItens.totalRepRedDesoneracaoDesc;
		} else {
			totalProdutos = totaisItens.produtos;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue() - totaisItens.totalRepRedDesoneracaoDesc
					+ rsetTGFCAB.getDouble("VLRDESCSERV") + totaisItens.descontos + totaisItens.totalDescontoNegativoComRepasse;
		}

		// In every mode the PIS/COFINS exoneration counts as a discount, and ISS services are
		// taken out of vProd.
		totalDescontos += resumoTGFDIN.totalVlrDesonPisCofins.doubleValue();
		totalProdutos -= totaisItens.servIssQn;

		// The child order is fixed: vProd, ICMSTot, vCOFINS, vPIS, vFUNTTEL, vFUST, vRetTribTot,
		// vDesc, vOutro, vNF.
		XMLUtils.addContentElement(total, "vProd", dfValor2_en.format(totalProdutos));
		addIcmsTotalTo(total);
		XMLUtils.addContentElement(total, "vCOFINS", dfValor2_en.format(totalPIS_COFINS.COFINS));
		XMLUtils.addContentElement(total, "vPIS", dfValor2_en.format(totalPIS_COFINS.PIS));
		XMLUtils.addContentElement(total, "vFUNTTEL", dfValor2_en.format(totaisItens.totalVlrFuntel));
		XMLUtils.addContentElement(total, "vFUST", dfValor2_en.format(totaisItens.totalVlrFust));
		addRetTribTo(total);
		XMLUtils.addContentElement(total, "vDesc", dfValor2_en.format(totalDescontos));
		addOutrasDespesasAcessorias(total);
		addValorNota(total);

		infNfe.addContent(total);
	}

	/**
	 * vNF is the header's VLRNOTA, plus retained PIS, COFINS, IRRF and CSLL when somaImpRetVlrNota
	 * allows. Example: 1000.00 with 6.50, 30.00, 15.00 and 10.00 retained gives 1061.50.
	 */
	private void addValorNota(Element total) throws Exception {
		this.valorTotalNota = rsetTGFCAB.getDouble("VLRNOTA");
		
		if (somaImpRetVlrNota()) {
			this.valorTotalNota += impostosRetidos.totPis + impostosRetidos.totCofins + impostosRetidos.totIrf + impostosRetidos.totCsll;
		}
		
		XMLUtils.addContentElement(total, "vNF", dfValor2_en.format(valorTotalNota));
	}

	/**
	 * Note vOutro: header highlight plus interest plus packaging, where packaging counts only with
	 * TIPIPIEMB 'I'. Import operations subtract the note's taxes when the expenses exceed them.
	 * Then ICMS plus FCP is subtracted when paramVlrOutroNotaSemICMS is on and the remaining
	 * amount covers it. Returns without ST or IPI highlight add back the amounts moved into items.
	 * Example: 100 + 20 in an import with taxes of 30 gives 90.00.
	 */
	private void addOutrasDespesasAcessorias(Element total) throws SQLException {
		BigDecimal impostosItem = calculaImpostosItem();
		
		double outrasDespesas = rsetTGFCAB.getDouble("VLRDESTAQUE") + rsetTGFCAB.getDouble("VLRJURO") + ("I".equals(rsetTGFCAB.getString("TIPIPIEMB")) ? rsetTGFCAB.getDouble("VLREMB") : 0);

		if ("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA")) && outrasDespesas > impostosItem.doubleValue()) {
			outrasDespesas = outrasDespesas - impostosItem.doubleValue();
		}

		if ("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA")) && paramVlrOutroNotaSemICMS && outrasDespesas >= ((totaisItens.acumVlrIcms + totaisItens.totalIcmsFcpInterno))) {
			outrasDespesas -= ((totaisItens.acumVlrIcms + totaisItens.totalIcmsFcpInterno));
		}

		if ("S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEST")) || "S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEIPI"))) {
			outrasDespesas += BigDecimalUtil.getValueOrZero(totalVStIpi).doubleValue();
		}

		XMLUtils.addContentElement(total, "vOutro", dfValor2_en.format(BigDecimalUtil.getRounded(outrasDespesas, 2)));
	}

	/**
	 * Note-level retained taxes gathered into impostosRetidos by buildImpostosRetidoNota.
	 */
	private void addRetTribTo(Element total) throws Exception {
		Element vRetTribTot = new Element("vRetTribTot");
		XMLUtils.addContentElement(vRetTribTot, "vRetPIS", dfValor2_en.format(impostosRetidos.totPis));
		XMLUtils.addContentElement(vRetTribTot, "vRetCofins", dfValor2_en.format(impostosRetidos.totCofins));
		XMLUtils.addContentElement(vRetTribTot, "vRetCSLL", dfValor2_en.format(impostosRetidos.totCsll));
		XMLUtils.addContentElement(vRetTribTot, "vIRRF", dfValor2_en.format(impostosRetidos.totIrf));

		total.addContent(vRetTribTot);
	}

	/**
	 * Adds the current item to the note accumulators. Items printed with tipo 0 and usage 'D', and
	 * kit items printed with tipo 2, are left out of the products. Products add VLRTOT, positive
	 * discounts only, interest when the item query has it, and weights as quantity times unit
	 * weight; QTDNEG 3 with PESOBRUTO 1.5 adds 4.5. Service items (usage 'S') also go to the
	 * service totals, and temTotalServicoComTotalProduto is set when they were counted as products
	 * too.
	 */
	private void atualizaTotaisItens() throws Exception {

		// === dados ITE

		String usoProd    = iteAgrupada.getString("USOPROD");
		int seq 	      = iteAgrupada.getInt("SEQUENCIA");
		boolean somouProduto = false;
		
		if (!((tipoImpItensNota == 0) && "D".equals(usoProd)) && !((tipoImpItensNota == 2) && ehKit(seq))) {
			
			totaisItens.produtos += iteAgrupada.getDouble("VLRTOT");
			somouProduto = true;
			
			if (iteAgrupada.getDouble("VLRDESC") > 0) {
				totaisItens.descontos += iteAgrupada.getDouble("VLRDESC");
			}
			if (tgfiteTemVlrJuros) {
				totaisItens.juros += iteAgrupada.getDouble("VLRJUROS");
			}

			totaisItens.pesoBruto += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOBRUTO");
			totaisItens.pesoLiquido += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOLIQ");
		}

		if (("S".equals(usoProd)) && !((tipoImpItensNota == 2) && ehKit(seq))) {
			totaisItens.servicos += iteAgrupada.getDouble("VLRTOT");
			totaisItens.descontosServ += iteAgrupada.getDouble("VLRDESC");
			if (somouProduto)
				totaisItens.temTotalServicoComTotalProduto = true;
		}
	}

	/**
	 * Sums PIS (6) and COFINS (7) values over aggregate rows; seqItem 0 means the whole note. CSTs
	 * 4, 6, 7, 8 and 9 are left out by looking for ".CST." in ".4.6.7.8.9.". Example: CST 4 finds
	 * ".4." and is excluded, while CST 49 looks for ".49.", does not find it, and is included.
	 */
	private TotalPIS_COFINS getTotalPIS_COFINS(final int seqItem) {
		// soma PIS (6) e COFINS (7) sem incidencia, ignorando os CSTs listados
		return (TotalPIS_COFINS) tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			public boolean aceptRow(ImpostoItem row) {
				boolean acept = (seqItem == 0 || row.sequenciaItem == seqItem) && row.codIncidencia == -1 && ((row.codigoImposto == 6) || (row.codigoImposto == 7));
				return acept && (".4.6.7.8.9.".indexOf("." + row.CST + ".") == -1);
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			TotalPIS_COFINS total = new TotalPIS_COFINS();

			public boolean doOperation(ImpostoItem row) {
				if (row.codigoImposto == 6) {
					total.PIS += row.valor;
				} else {
					total.COFINS += row.valor;
				}
				return true;
			}

			public Object getResult() {
				return total;
			}
		});
	}

	/**
	 * Builds prod for the current item: code, description, class, CFOP, unit, billed quantity,
	 * unit value, item discounts and other expenses, item value and the return flag. It also
	 * changes shared state: totaisItens receives surcharges, exoneration sums and removed import
	 * duty, and infTmpXmlNFe.valorUnitario may be recomputed. prepararItemDaNota must have run for
	 * this item first.
	 */
	private Element gerarDadosDoProduto() throws Exception {
		Element prod = new Element("prod");

		// Código do produto por padrão é o código da nota/item
		String cProd = iteAgrupada.getString("PRODUTONFE");
		
		// For the CNPJs returned by empresasComTermoResponsabilidadeCodProdDif, products with
		// PRODUTONFE 1 use their reference as the code, with the lot appended after a space when
		// there is one; "R1" with lot "L9" gives "R1 L9". A missing reference stops generation.
		if (empresasComTermoResponsabilidadeCodProdDif().contains(StringUtils.trim(empresaVO.asString("CGC"))) && produtoVO != null && produtoVO.asInt("PRODUTONFE") == 1) {
			String referencia = StringUtils.trim(produtoVO.asString("REFERENCIA"));
			if (StringUtils.isEmpty(referencia)) {
				throw new Exception("A referência do seu produto não está preenchida. Este campo é obrigatório. ");
			}

			String numLote = StringUtils.trim(iteAgrupada.getString("CONTROLE"));
			
			if (StringUtils.isNotEmpty(numLote)) {
				cProd = referencia + " " + numLote;
			} else {
				cProd = referencia;
			}
		// Se o código do produto for null, então coloca o CODPROD
		} else if(StringUtils.isEmpty(cProd)) {
			cProd = String.valueOf(produtoVO.asBigDecimalOrZero("CODPROD"));
		}

		XMLUtils.addContentElement(prod, "cProd", cProd);

		String descrProd = produtoVO.asString("DESCRPROD");

		// The NF-e description replaces the normal one only when the parameter is on and that
		// description is non-empty. The result is then cut to paramComprimentoDescrProd characters
		// when that value is above 0.
		if (paramUsaDescricaoNFE) {
			String descrProdNFE = StringUtils.getEmptyAsNull(produtoVO.asString("DESCRPRODNFE"));

			if (descrProdNFE != null) {
				descrProd = descrProdNFE;
			}
		}

		if (paramComprimentoDescrProd > 0) {
			descrProd = StringUtils.secureSubstring(descrProd, 0, paramComprimentoDescrProd);
		}

		descrProd = NFeUtils.removeCaracteresEspeciais(descrProd);

		XMLUtils.addContentElement(prod, "xProd", descrProd);

		String codigoClassificacao = iteAgrupada.getString("CODIGONFCOM");
		
		// cClass is mandatory. requiredFieldException always throws, so no prod is built without
		// it.
		if (StringUtils.isEmpty(codigoClassificacao)) {
			requiredFieldException("Cod. Item NFCom");
		}

		XMLUtils.addContentElement(prod, "cClass", codigoClassificacao);
		
		XMLUtils.addContentElement(prod, "CFOP", StringUtils.stringZero(iteAgrupada.getInt("CODCFO"), 4));

		String uMed = StringUtils.trim(NFeUtils.removeCaracteresEspeciais(infTmpXmlNFe.codigoVolume));
		// "UN" is written as code "4"; any other unit is written unchanged.
		uMed = "UN".equals(uMed) ? "4" : uMed;
		XMLUtils.addContentElement(prod, "uMed", uMed);
		
		BigDecimal codigoProduto = iteAgrupada.getBigDecimal("CODPROD");
		DynamicVO unidAltTributVO = cacheUnidadesAlternativasTributacao.get(codigoProduto);

		String ceanTrib = StringUtils.getNullAsEmpty(iteAgrupada.getString("GTINTRIBNFE"));
		boolean semConfigUnidadeTribExport = true;
		boolean isDescrUnTribExport = false;
		boolean isUnTribExportacao = false;
		// An alternative unit can apply in three cases: it has no export setting at all, it has an
		// export description and the CFOP is an export CFOP, or it has the export flag and the
		// CFOP is an export CFOP. In any of these cases the alternative unit replaces the unit and
		// quantity further down.
		if (unidAltTributVO != null) {
			semConfigUnidadeTribExport = StringUtils.isEmpty(unidAltTributVO.asString("DESCRUNTRIBEXPORT")) && !unidAltTributVO.asBoolean("UNTRIBEXPORTACAO");
			isDescrUnTribExport = StringUtils.isNotEmpty(unidAltTributVO.asString("DESCRUNTRIBEXPORT")) && (cfopsExportacao != null && cfopsExportacao.contains(iteAgrupada.getInt("CODCFO")));
			isUnTribExportacao = unidAltTributVO.asBoolean("UNTRIBEXPORTACAO") && (cfopsExportacao != null && cfopsExportacao.contains(iteAgrupada.getInt("CODCFO")));
		}
		
		// The taxation GTIN comes from the item. If that is empty, it becomes the product
		// reference when there is no alternative unit and TIPGTINNFE is 2, or the alternative
		// unit's barcode when that unit's TIPGTINNFE is 3 and one of the cases above applies. A
		// product TIPGTINNFE of 0, or an empty result, forces "SEM GTIN".
		if (StringUtils.isEmpty(ceanTrib)) {
			if (unidAltTributVO == null) {
				if (produtoVO.asInt("TIPGTINNFE") == 2) {
					ceanTrib = produtoVO.asString("REFERENCIA");
				}
			} else if (unidAltTributVO.asInt("TIPGTINNFE") == 3 && (semConfigUnidadeTribExport || isDescrUnTribExport || isUnTribExportacao)) {
				ceanTrib = unidAltTributVO.asString("CODBARRA");
			}
		}

		// O gtin somente é preenchido caso TIPGTINNFE esteja 1 - cód. barra ou 2 - referência
		// Caso o campo seja nulo, assume-se que o produto não possui gtin
		if (produtoVO.asBigDecimalOrZero("TIPGTINNFE").intValue() == 0 || StringUtils.isEmpty(ceanTrib)) ceanTrib = "SEM GTIN";
		
		double vDesc = 0;

		String codigoVolume = StringUtils.getNullAsEmpty(infTmpXmlNFe.codigoVolume).trim();
		double qtdNeg = infTmpXmlNFe.qtdNeg;
		double valorUnitario = infTmpXmlNFe.valorUnitario;
		double vProd = qtdNeg * valorUnitario;
		double vUnTrib = infTmpXmlNFe.valorUnitario;
		String codigoSuframa = StringUtils.getEmptyAsNull(parceiroVO.asString("ComplementoParc.CODSUFRAMA"));

		ImpostoItem impostoICMS = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1);
		// Exoneration applies when the item has an ICMS row, an exoneration motive, and a positive
		// repasse value.
		boolean temDesoneracao = impostoICMS != null && iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && impostoICMS.VLRREPRED > 0;

		// Liquid item values. With exoneration, vProd is the total minus the discount, and the
		// repasse goes into vDesc and into both exoneration sums. Without exoneration, vProd also
		// loses the repasse and vDesc ends at 0; a negative sum is first added to the products
		// total as a surcharge. Example: total 100, discount 10 and repasse 5 give vProd 85.
		if (temValorLiquidoItemNfe) {
			if (temDesoneracao) {
				vProd = iteAgrupada.getDouble("VLRTOT") - iteAgrupada.getDouble("VLRDESC");
				vDesc = infTmpXmlNFe.vlrRepRed;
				totaisItens.totalRepRedDesoneracaoDesc += vDesc;
				totaisItens.totalRepRedDesoneracao += infTmpXmlNFe.vlrRepRed;
			} else {
				vProd = iteAgrupada.getDouble("VLRTOT") - iteAgrupada.getDouble("VLRDESC") - infTmpXmlNFe.vlrRepRed;
				vDesc = iteAgrupada.getDouble("VLRDESC") + infTmpXmlNFe.vlrRepRed;

				if (vDesc < 0) {
					double vlrAcrescimo = Math.abs(vDesc);
					totaisItens.produtos += vlrAcrescimo;
				}

				vDesc = 0;
			}


			// For a SUFRAMA partner with the parameter on, the item's PIS and COFINS come off
			// vProd and the unit price is recomputed from the new total.
			if (paramVLRPRODSEMPIS && codigoSuframa != null) {
				TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(iteAgrupada.getInt("SEQUENCIA"));
				
				vProd = vProd - (totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS);
				infTmpXmlNFe.valorUnitario = valorUnitario = calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg);
			}

			// For rural producers ('P') with INSS calculated, the retained INSS comes off vProd
			// and is added to the note total, and both unit prices are recomputed.
			if (paramVLRPRODSEMINSS && parceiroVO.asBoolean("CALCINSS") && "P".equals(parceiroVO.asString("CLASSIFICMS"))) {
				double vlrINSSRetido = buscaINSSRetidoItem(iteAgrupada.getInt("NUNOTA"), iteAgrupada.getInt("SEQUENCIA"));

				if (vlrINSSRetido > 0) {
					totaisItens.totalINSSRetido += vlrINSSRetido;
					vProd = vProd - vlrINSSRetido;
					infTmpXmlNFe.valorUnitario = valorUnitario = calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg);
					vUnTrib = infTmpXmlNFe.valorUnitario;
				}
			}
		} else {
			vProd = iteAgrupada.getDouble("VLRTOT");

			if (ehDesoneraICMSSN()) {
				double valor = 0;
				for (int i = 3; i <= 8; i++) {
					ImpostoItem imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1, i);
					if (imposto != null) {
						if (i != 8) {
							valor += imposto.valor;
						} else {
							valor -= imposto.valor;
						}
					}
				}

				vDesc = iteAgrupada.getDouble("VLRDESC") + impostoICMS.valorDeson + (temDesoneracao?0:infTmpXmlNFe.vlrRepRed) + valor;

				totaisItens.totalVlrDesonICMSSN += impostoICMS.valorDeson + valor;
			} else {
				vDesc = iteAgrupada.getDouble("VLRDESC") + (temDesoneracao?0:infTmpXmlNFe.vlrRepRed);
			}

			if (temDesoneracao) {
				totaisItens.totalRepRedDesoneracaoDesc = BigDecimalUtil.addDouble(totaisItens.totalRepRedDesoneracaoDesc,infTmpXmlNFe.vlrRepRed);
			}

			// Quando o desconto é negativo, o mesmo vira acréscimo, portanto somamos ao valor do produto e zeramos o desconto
			if (vDesc < 0) {
				// Example: a discount of -5 on a total of 100 gives vProd 105 and vDesc 0, and the
				// unit price is recomputed as 105 divided by the quantity.
				double vlrAcrescimo = Math.abs(vDesc);
				vProd = vProd + vlrAcrescimo;
				vDesc = 0;

				totaisItens.produtos += vlrAcrescimo;

				infTmpXmlNFe.valorUnitario = valorUnitario = calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg);
				vUnTrib = infTmpXmlNFe.valorUnitario;
			} else if (iteAgrupada.getDouble("VLRDESC") < 0) {
				totaisItens.totalDescontoNegativoComRepasse += iteAgrupada.getDouble("VLRDESC");
			}
		}

		// Alternative unit conversion. The unit becomes the alternative unit's CODVOL, its export
		// description, or "TON". When the item's unit differs from it, quantity and price are
		// converted by the unit factor and rounded to 4 decimals: 'D' multiplies the quantity and
		// divides the price, anything else does the reverse. Example: 10 at 5.00 with factor 12
		// and 'D' gives 120 at 0.4167; 120 times 0.4167 is 50.004, within a cent of 50.00, so
		// vUnTrib stays 0.4167.
		if (unidAltTributVO != null && (semConfigUnidadeTribExport || isDescrUnTribExport || isUnTribExportacao)) {
			codigoVolume = StringUtils.getNullAsEmpty(unidAltTributVO.asString("CODVOL")).trim();

			if(isDescrUnTribExport) {
				codigoVolume = unidAltTributVO.asString("DESCRUNTRIBEXPORT");
			} else if(isUnTribExportacao) {
				codigoVolume = "TON";
			}

			double qtdadeUnidAlternativa = unidAltTributVO.asDouble("QUANTIDADE");

			if (!infTmpXmlNFe.codigoVolume.equals(unidAltTributVO.asString("CODVOL"))) {
				qtdNeg = iteAgrupada.getDouble("QTDNEG");
				valorUnitario = iteAgrupada.getDouble("VLRUNIT");
				if (qtdNeg != 0) {
					if ("D".equals(unidAltTributVO.asString("DIVIDEMULTIPLICA"))) {
						qtdNeg = qtdNeg * qtdadeUnidAlternativa;
						valorUnitario = valorUnitario / qtdadeUnidAlternativa;
					} else {
						qtdNeg = qtdNeg / qtdadeUnidAlternativa;
						valorUnitario = valorUnitario * qtdadeUnidAlternativa;
					}
				}

				qtdNeg = BigDecimalUtil.getRoundedDouble(qtdNeg, 4);
				valorUnitario = BigDecimalUtil.getRoundedDouble(valorUnitario, 4);
				vUnTrib = valorUnitario;
				double vlrTotTrib = BigDecimalUtil.getRoundedDouble(qtdNeg * valorUnitario, 4);
				double vlrDiffArrendonamento = BigDecimalUtil.getRoundedDouble(vlrTotTrib - vProd, 4);
				// Only a rounding gap above one cent replaces vUnTrib with vProd divided by the
				// converted quantity, at 10 decimals.
				if (Math.abs(vlrDiffArrendonamento) > 0.01 && qtdNeg != 0) {
					// Atualiza apenas se existe uma diferença relevante no arredondamento maior que um 1 cent
					vUnTrib = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg), 10);
				}
			}
		}

		// Applies to import entries ('E'), and to nationalization purchases ('C') when II is
		// separated and the exclusive tag is off. The item's import duty comes off vProd and the
		// products total, and both unit prices are recomputed at 6 decimals.
		if ("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA")) && ("E".equals(rsetTGFCAB.getString("TIPMOV")) || (paramSepararViiVprodNfe && !paramImpTagExcNotaNacionalizacao && "C".equals(rsetTGFCAB.getString("TIPMOV"))))) {

			queTotTGFIII.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			queTotTGFIII.setNamedParameter("SEQUENCIA", iteAgrupada.getBigDecimal("SEQUENCIA"));
			ResultSet rsetTotTGFIII = null;
			try {
				rsetTotTGFIII = queTotTGFIII.executeQuery();
				if (rsetTotTGFIII.next() && rsetTotTGFIII.getDouble("VLRIMPOSTO") > 0) {
					vProd = vProd - rsetTotTGFIII.getDouble("VLRIMPOSTO");
					totaisItens.produtos -= rsetTotTGFIII.getDouble("VLRIMPOSTO");
					infTmpXmlNFe.valorUnitario = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, infTmpXmlNFe.qtdNeg), 6);
					vUnTrib = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg), 6);
				}

			} finally {
				JdbcUtils.closeResultSet(rsetTotTGFIII);
			}
		}


		// Ajusta os valores unitários ao arredondamento das quantidades, evitando divergência nos totais da nota
		double vUnCom = infTmpXmlNFe.valorUnitario;

		// With paramDivideVlrTotQtdNeg on, quantities are rounded to 4 decimals, and
		// getValorItemNFe adds decimals to the unit prices until quantity times price matches
		// vProd within a cent.
		if ((paramDivideVlrTotQtdNeg) && infTmpXmlNFe.qtdNeg > 0 && qtdNeg > 0) {
			infTmpXmlNFe.qtdNeg = BigDecimalUtil.getRoundedDouble(infTmpXmlNFe.qtdNeg, 4);
			qtdNeg = BigDecimalUtil.getRoundedDouble(qtdNeg, 4);

			vUnCom = getValorItemNFe(codigoProduto, descrProd, codigoVolume, vProd, vUnCom, infTmpXmlNFe.qtdNeg);
			vUnTrib = getValorItemNFe(codigoProduto, descrProd, codigoVolume, vProd, vUnTrib, qtdNeg);
		}
		// fim - ajustar arrendodamento 

		if (paramUsaCodVolParc) {
			if (!StringUtils.isEmpty(iteAgrupada.getString("CODVOLPARC")) && codigoVolume.equals(iteAgrupada.getString("CODVOL"))) { 
				codigoVolume = iteAgrupada.getString("CODVOLPARC");
			} else {
				codigoVolume = getCodigoVolumePorParceiro(codigoVolume);
			}
		}

		codigoVolume = NFeUtils.removeCaracteresEspeciais(codigoVolume);


		// REGRA ATINGE APENAS AS NOTAS DE EXPORTAÇÃO
		double qtdTribExportacao = iteAgrupada.getDouble("QTDTRIBEXPORT");
		// A local list of export CFOPs, separate from the cfopsExportacao field: the parameter's
		// comma list, or a built-in default when the parameter is empty. For an export item with a
		// tax quantity whose unit differs from uMed, vUnTrib is computed from that quantity.
		String[] cfopsExportacao = StringUtils.isEmpty(paramCfopsTribExportacao) ?
				"5501,6501,6502,7101,7102,7127,7949".split(","): 
					paramCfopsTribExportacao.split(","); 
				boolean isExportacao = Arrays.asList(cfopsExportacao).contains(String.valueOf(iteAgrupada.getInt("CODCFO")));

				String uCom = XMLUtils.getContentChildAsString(prod, "uMed");

				if (!uCom.equals(codigoVolume) && qtdTribExportacao > 0 && isExportacao) {
					qtdNeg = qtdTribExportacao;
					vUnTrib = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg), 10);
				}

				// Kit items printed with tipo 2 report zero quantity, value and total, although
				// their discount and other expenses are still written. Other items take qFaturada,
				// vItem and vProd from the values above. The child order is qFaturada, vItem,
				// vDesc, vOutro, vProd, indDevolucao.
				if(tipoImpItensNota == 2 && ehKit(iteAgrupada.getInt("SEQUENCIA"))) {
					// Item de kit: as tags de totais vão zeradas
					XMLUtils.addContentElement(prod, "qFaturada", "0");
					XMLUtils.addContentElement(prod, "vItem", "0");

					adicionaImpostosProporcionais(prod, vDesc);
					XMLUtils.addContentElement(prod, "vProd", "0");

				} else {
					XMLUtils.addContentElement(prod, "qFaturada", dfValor0_en.format(infTmpXmlNFe.qtdNeg)); 

					XMLUtils.addContentElement(prod, "vItem", dfValor10_2_en.format(vUnCom));

					adicionaImpostosProporcionais(prod, vDesc);

					XMLUtils.addContentElement(prod, "vProd", dfValor2_en.format(vProd));

				}
				
				// indDevolucao is written only when the item's INDDEVOLUCAONFCOM is 'S'.
				if (infTmpXmlNFe.indicadorDevolucao) {
					XMLUtils.addContentElement(prod, "indDevolucao", BigDecimal.ONE);
				}

				printDebug(String.format("NFCom nunota: %S, temValorLiquidoItemNfe: %S, prod: %S", rsetTGFCAB.getBigDecimal("NUNOTA"), temValorLiquidoItemNfe, XMLUtils.elementToString(prod)), false);
				
				return prod;
	}

	/**
	 * Divides the item total by the quantity; 50.00 over 120 gives 0.41666…. A zero quantity
	 * throws instead, with the product, description, unit and total in the message, pointing to
	 * the alternative unit setup.
	 */
	private double calculaValorUnitario(final BigDecimal codProd, final String descrProd, final String codVol, final double vProd, final double qtdNeg) throws Exception {
		if (qtdNeg == 0) {
			StringBuilder sbAppend = new StringBuilder();
			sbAppend.append("O produto " + codProd + " - " + descrProd + " na unidade " + codVol + " resultou em ");
			sbAppend.append("quantidade zero e valor total " + vProd + ", impossibilitando o cálculo do valor unitário. ");
			sbAppend.append("Por favor revise o cadastro da unidade alternativa.");

			throw new Exception(sbAppend.toString());
		}

		return vProd / qtdNeg;
	}

	/**
	 * Retained INSS of one item, read from the first row of queINSSRetido, or 0 when there is no
	 * row.
	 */
	private double buscaINSSRetidoItem(int nunota, int sequencia) throws Exception {
		queINSSRetido.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota));
		queINSSRetido.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(sequencia));
		ResultSet rset = queINSSRetido.executeQuery();
		double valorInss = 0;
		if (rset.next()) {
			valorInss = rset.getDouble("VALOR");
		}
		rset.close();
		return valorInss;
	}

	/**
	 * Writes the item's vDesc and vOutro. vDesc gets the PIS and COFINS exoneration added and is
	 * written only when positive. For import operations, vOutro comes from import values.
	 * Otherwise it comes from PIS bases of expenses, returned IPI and ST, or a share of the header
	 * expenses. vOutro is written only when positive after rounding to 2 decimals, and is then
	 * added to totalVOutrosItens.
	 */
	private void adicionaImpostosProporcionais(Element prod, double vDesc) throws Exception {
	        int seqItem = this.iteAgrupada.getInt("SEQUENCIA");
	        ImpostoItem imposto = this.getImpostoItem(seqItem, 6, 3);
	        imposto = this.getImpostoItem(seqItem, 6, 4);
	        ImpostoItem impostoItemPis = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 6);
			ImpostoItem impostoItemCofins = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 7);
			if (impostoItemPis != null) {
				vDesc += impostoItemPis.valorDeson;
			}

			if (impostoItemCofins != null) {
				vDesc += impostoItemCofins.valorDeson;
			}
	        
	        if (vDesc > 0.0D) {
	            XMLUtils.addContentElement(prod, "vDesc", this.dfValor2_en.format(vDesc));
	        }

	        BigDecimal valorOutrosItemSemArred = BigDecimal.ZERO;
	        BigDecimal totalOutrosNota = BigDecimal.ZERO;
	        BigDecimal impostosItem = this.calculaImpostosItem();
	        // Import operation: the note's other expenses are highlight plus interest plus
	        // packaging, minus the note's taxes from calculaImpostosItem. Nothing is computed per
	        // item when that amount is exactly zero.
	        if ("S".equals(this.tipoOperacaoVO.asString("DIGINFIMPORTA"))) {
	            totalOutrosNota = BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLRDESTAQUE")).add(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLRJURO"))).add(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLREMB"))).subtract(impostosItem);
	            BigDecimal somaIcmsItem = BigDecimal.ZERO;
	            if (totalOutrosNota.compareTo(BigDecimal.ZERO) != 0) {
	                ResultSet rsetTotTGFIII = null;
	                ResultSet rsetTotTGFIDI = null;

	                try {
	                    // On the first item only, the vOutro of every import item is summed and
	                    // compared with the note's value; a gap of 1.00 or more either way stops
	                    // generation. A smaller gap is kept in difOutrosNotaImportacao and settled
	                    // a cent at a time by the adjustment below.
	                    if (this.numeroItem == 1) {
	                    	ResultSet rsetTGFIIIItens = null;
							this.queTGFIIIItens.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
							BigDecimal totalOutrosItens = BigDecimal.ZERO;

	                        try {
	                            rsetTGFIIIItens = this.queTGFIIIItens.executeQuery();

	                            while(rsetTGFIIIItens.next()) {
	                                imposto = this.getImpostoItem(rsetTGFIIIItens.getInt("SEQUENCIA"), 1);
	                                totalOutrosItens = totalOutrosItens.add(BigDecimalUtil.getValueOrZero(rsetTGFIIIItens.getBigDecimal("VLRDESPADUA")));
	                                if (!this.paramImpTagExcNotaNacionalizacao) {
	                                    if (this.paramSomarVlrIiEmVlrOutrosVlrNota.isSomaImpostoDeImportacaoEmOutrosDoItemNoXML()) {
	                                        BigDecimal vlrImpostoImportacao = BigDecimalUtil.getValueOrZero(rsetTGFIIIItens.getBigDecimal("VLRIMPOSTO"));
	                                        totalOutrosItens = totalOutrosItens.add(vlrImpostoImportacao);
	                                    }

	                                    if (this.paramSomarVlrPisCofinsEmVlrOutrosVlrNota.isSomaPisCofinsEmOutrosDoItemNoXML()) {
	                                        BigDecimal vlrPis = BigDecimalUtil.getValueOrZero(rsetTGFIIIItens.getBigDecimal("VLRPISIMP"));
	                                        BigDecimal vlrCofins = BigDecimalUtil.getValueOrZero(rsetTGFIIIItens.getBigDecimal("VLRCOFINSIMP"));
	                                        totalOutrosItens = totalOutrosItens.add(vlrPis).add(vlrCofins);
	                                    }

	                                    if (imposto != null && (this.paramSomarVlrIcmsEmVlrOutrosVlrNota.isSomaIcmsEmOutrosDoItemNoXML() || !this.paramVlrOutroItensSemICMS)) {
	                                        totalOutrosItens = totalOutrosItens.add(BigDecimalUtil.buildFromDouble(imposto.valor + imposto.vlrFCPInterno));
	                                    }
	                                }

	                                totalOutrosItens = BigDecimalUtil.getRounded(totalOutrosItens, 2);
	                            }
	                        } finally {
	                            JdbcUtils.closeResultSet(rsetTGFIIIItens);
	                        }

							if (this.paramVlrOutroNotaSemICMS && totalOutrosNota.compareTo(somaIcmsItem) >= 0) {
	                            totalOutrosNota = totalOutrosNota.subtract(somaIcmsItem);
	                        }

	                        this.difOutrosNotaImportacao = BigDecimalUtil.getRounded(totalOutrosNota.subtract(totalOutrosItens), 2);
	                        if (this.difOutrosNotaImportacao.doubleValue() <= -1.0D) {
	                            throw new Exception("Nota de importa\u00e7\u00e3o: o <vOutro> " + this.dfValor2_pt.format(totalOutrosNota) + " da nota est\u00e1 MENOR que a soma do <vOutro> " + this.dfValor2_pt.format(totalOutrosItens) + " dos itens.");
	                        }

	                        if (this.difOutrosNotaImportacao.doubleValue() >= 1.0D) {
	                            throw new Exception("Nota de importa\u00e7\u00e3o: o <vOutro> " + this.dfValor2_pt.format(totalOutrosNota) + " da nota est\u00e1 MAIOR que a soma do <vOutro> " + this.dfValor2_pt.format(totalOutrosItens) + " dos itens.");
	                        }
	                    }

	                    // The current item's vOutro: customs expenses, plus import duty,
	                    // PIS/COFINS, and ICMS with FCP, each as the enums and parameters allow.
	                    this.queTotTGFIII.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
	                    this.queTotTGFIII.setNamedParameter("SEQUENCIA", seqItem);
	                    rsetTotTGFIII = this.queTotTGFIII.executeQuery();
	                    this.queTotTGFIDI.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
	                    this.queTotTGFIDI.setNamedParameter("SEQUENCIA", seqItem);
	                    rsetTotTGFIDI = this.queTotTGFIDI.executeQuery();
	                    if (!this.paramVlrOutroItensSemICMS) {
	                        imposto = this.getImpostoItem(seqItem, 1);
	                    }

	                    if (rsetTotTGFIII.next()) {
	                        valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimalUtil.getValueOrZero(rsetTotTGFIII.getBigDecimal("VLRDESPADUA")));
	                        if (this.paramSomarVlrIiEmVlrOutrosVlrNota.isSomaImpostoDeImportacaoEmOutrosDoItemNoXML() && !this.paramImpTagExcNotaNacionalizacao) {
	                            valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimalUtil.getValueOrZero(rsetTotTGFIII.getBigDecimal("VLRIMPOSTO")));
	                        }
	                    }

	                    if (rsetTotTGFIDI.next() && this.paramSomarVlrPisCofinsEmVlrOutrosVlrNota.isSomaPisCofinsEmOutrosDoItemNoXML() && !this.paramImpTagExcNotaNacionalizacao) {
	                        valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimalUtil.getValueOrZero(rsetTotTGFIDI.getBigDecimal("VLRPISIMP"))).add(BigDecimalUtil.getValueOrZero(rsetTotTGFIDI.getBigDecimal("VLRCOFINSIMP")));
	                    }

	                    if (imposto != null && imposto.valor > 0.0D && (!this.paramImpTagExcNotaNacionalizacao && this.paramSomarVlrIcmsEmVlrOutrosVlrNota.isSomaIcmsEmOutrosDoItemNoXML() || !this.paramVlrOutroItensSemICMS)) {
	                        valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.valor).add(BigDecimal.valueOf(imposto.vlrFCPInterno)));
	                    }

	                    // Moves rounding cents between items so that their sum meets the note's
	                    // value. Example: an item value of 10.236 rounds up, leaving -0.004; with
	                    // a note gap of -0.02 the item is truncated to 10.23 and the gap becomes
	                    // -0.01. An item value of 10.234 with a gap of +0.02 becomes 10.24, and
	                    // the gap 0.01.
	                    BigDecimal difOutrosItem = valorOutrosItemSemArred.subtract(BigDecimalUtil.getRounded(valorOutrosItemSemArred, 2));
	                    BigDecimal vlrAjusteImportacao = BigDecimal.valueOf(0.01D);
	                    if (this.difOutrosNotaImportacao.compareTo(BigDecimal.ZERO) < 0) {
	                        if (difOutrosItem.compareTo(BigDecimal.ZERO) < 0) {
	                            valorOutrosItemSemArred = BigDecimalUtil.truncate(valorOutrosItemSemArred, 2);
	                            this.difOutrosNotaImportacao = BigDecimalUtil.truncate(this.difOutrosNotaImportacao.add(vlrAjusteImportacao), 2);
	                        }
	                    } else if (this.difOutrosNotaImportacao.compareTo(BigDecimal.ZERO) > 0 && difOutrosItem.compareTo(BigDecimal.ZERO) > 0) {
	                        valorOutrosItemSemArred = BigDecimalUtil.truncate(valorOutrosItemSemArred, 2).add(vlrAjusteImportacao);
	                        this.difOutrosNotaImportacao = BigDecimalUtil.truncate(this.difOutrosNotaImportacao.subtract(vlrAjusteImportacao), 2);
	                    }
	                } finally {
	                    JdbcUtils.closeResultSet(rsetTotTGFIII);
	                    JdbcUtils.closeResultSet(rsetTotTGFIDI);
	                }
	            }

	            // For a commercial company's IPI return, the item's IPI is added to vOutro and to
	            // acumVlrIpiDevol.
	            if (this.isItemDevolIpiEmpresaComercial()) {
	                imposto = this.getImpostoItem(seqItem, 3);
	                if (imposto != null && imposto.valor > 0.0D) {
	                    valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.valor));
	                    this.totaisItens.acumVlrIpiDevol += imposto.valor;
	                }
	            }
	        } else {
	            // Not an import: the PIS bases of incidences 5, 6 and 7 go into vOutro. These are
	            // the incidences that verificaPisJaProporcionalizado compares with the highlight,
	            // packaging and interest.
	            boolean temImpostosVOutros = false;
	            imposto = this.getImpostoItem(seqItem, 6, 5);
	            if (imposto != null && imposto.base > 0.0D) {
	                valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.base));
	                temImpostosVOutros = true;
	            }

	            imposto = this.getImpostoItem(seqItem, 6, 6);
	            if (imposto != null && imposto.base > 0.0D) {
	                valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.base));
	                temImpostosVOutros = true;
	            }

	            imposto = this.getImpostoItem(seqItem, 6, 7);
	            if (imposto != null && imposto.base > 0.0D) {
	                valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.base));
	                temImpostosVOutros = true;
	            }

	            boolean isDevolIpiEmpComercial = this.isItemDevolIpiEmpresaComercial();
	            if (isDevolIpiEmpComercial) {
	                imposto = this.getImpostoItem(seqItem, 3);
	                if (imposto != null && imposto.valor > 0.0D) {
	                    valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(imposto.valor));
	                    this.totaisItens.acumVlrIpiDevol += imposto.valor;
	                    temImpostosVOutros = true;
	                }
	            }

	            // Returns without ST or IPI highlight move those values into vOutro and into
	            // totalVStIpi. addOutrasDespesasAcessorias and addIcmsTotalTo add totalVStIpi back
	            // at note level.
	            if ("S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEST"))) {
	                ImpostoItem impostoST = this.getImpostoItem(seqItem, 2);
	                if (impostoST != null && impostoST.valor > 0.0D) {
	                    valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoST.valor));
	                    this.totalVStIpi = this.totalVStIpi.add(BigDecimal.valueOf(impostoST.valor));
	                    temImpostosVOutros = true;
	                }
	            }

	            if ("S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEIPI"))) {
	                ImpostoItem impostoIPI = this.getImpostoItem(seqItem, 3);
	                if (impostoIPI != null && impostoIPI.valor > 0.0D) {
	                    valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoIPI.valor));
	                    this.totalVStIpi = this.totalVStIpi.add(BigDecimal.valueOf(impostoIPI.valor));
	                    temImpostosVOutros = true;
	                }
	            }

	            boolean notaTemDestaque = this.rsetTGFCAB.getDouble("VLRDESTAQUE") > 0.0D;
	            boolean notaTemJuros = this.rsetTGFCAB.getDouble("VLRJURO") > 0.0D;
	            boolean notaTemEmbalagem = ("I".equals(this.rsetTGFCAB.getString("TIPIPIEMB")) ? this.rsetTGFCAB.getDouble("VLREMB") : 0.0D) > 0.0D;
	            // When no item-level amounts were found, header expenses not covered by the PIS
	            // proportion settings are spread by each item's product share, unless PIS was
	            // already proportioned. The last item takes the remainder, and no item may push
	            // the running total past the rounded header amount. Example: 100.00 spread over
	            // three equal items gives 33.33, 33.33 and 33.34.
	            if (!temImpostosVOutros && (notaTemDestaque && !this.tipoOperacaoVO.asBoolean("PISPROPDESTAQUE") || notaTemJuros && !this.tipoOperacaoVO.asBoolean("PISPROPJURO") || notaTemEmbalagem && !this.tipoOperacaoVO.asBoolean("PISPROPEMBALAGEM"))) {
	                double outrasDespesas = this.rsetTGFCAB.getDouble("VLRDESTAQUE") + this.rsetTGFCAB.getDouble("VLRJURO") + ("I".equals(this.rsetTGFCAB.getString("TIPIPIEMB")) ? this.rsetTGFCAB.getDouble("VLREMB") : 0.0D);
	                if (outrasDespesas > 0.0D && !this.resumoTGFDIN.pisJaProporcionalizado) {
	                    if (this.processandoUltimoItemAgrupado) {
	                        valorOutrosItemSemArred = BigDecimalUtil.getRounded(outrasDespesas, 2).subtract(this.totalVOutrosItens).max(BigDecimal.ZERO);
	                    } else {
	                        valorOutrosItemSemArred = BigDecimal.valueOf(outrasDespesas).multiply(this.iteAgrupada.getProporcaoProdutoAgrupado());
	                    }

	                    if (this.totalVOutrosItens.add(valorOutrosItemSemArred).compareTo(BigDecimalUtil.getRounded(outrasDespesas, 2)) > 0) {
	                        valorOutrosItemSemArred = BigDecimalUtil.getRounded(outrasDespesas, 2).subtract(this.totalVOutrosItens);
	                    }
	                }
	            }
	        }

	        // Rounded here so that totalVOutrosItens and the remainder computed above add up in
	        // cents.
	        valorOutrosItemSemArred = BigDecimalUtil.getRounded(valorOutrosItemSemArred, 2);
	        if (valorOutrosItemSemArred.compareTo(BigDecimal.ZERO) > 0) {
	            this.totalVOutrosItens = this.totalVOutrosItens.add(valorOutrosItemSemArred);
	            XMLUtils.addContentElement(prod, "vOutro", this.dfValor2_en.format(valorOutrosItemSemArred));
	        }

	}

	    /**
	     * Sums valor over every aggregate tax row of the note in mPrincipal, skipping code 3. This
	     * happens only when paramImpTagExcNotaNacionalizacao is on and
	     * paramMGEImportNotaNacioanlizacao is off; otherwise the result is zero. The sum covers
	     * the whole note, not one item.
	     */
	    private BigDecimal calculaImpostosItem() {
	        BigDecimal impostosItem = BigDecimal.ZERO;
	        if (this.paramImpTagExcNotaNacionalizacao && !this.paramMGEImportNotaNacioanlizacao) {
	            for (Map.Entry<String, ImpostoItem> imp : this.mPrincipal.entrySet()) {
	                if (imp.getValue().codigoImposto != 3) {
	                    impostosItem = impostosItem.add(BigDecimal.valueOf(imp.getValue().valor));
	                }
	            }
	        }

	        return impostosItem;
	    }

	    /**
	     * Builds the imposto element for an item and header supplied by the caller, with
	     * check-only mode forced off so that PIS and COFINS are included. The rest of the state
	     * gerarImposto reads must already hold values for this item: tax rows, retained taxes,
	     * infTmpXmlNFe, and the company and operation records.
	     */
	    public Element gerarImpostoCfe(DynamicVO produtoVO, ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada, ResultSet rsCab) throws Exception {
	        this.iteAgrupada = iteAgrupada;
	        this.geracaoApenasXmlConferencia = false;
	        this.rsetTGFCAB = rsCab;
	        Element impostosProduto = this.gerarImposto(produtoVO);
	        return impostosProduto;
	    }

	    /**
	     * Child order: ICMS, PIS, COFINS, FUST, FUNTTEL, retTrib. Check-only generation skips PIS
	     * and COFINS, and with them their required-field checks.
	     */
	    private Element gerarImposto(DynamicVO produtoVO) throws Exception {
	        Element imposto = new Element("imposto");
	        this.addIcmsProdutoTo(imposto);
	        if (!this.geracaoApenasXmlConferencia) {
	            this.addPisTo(imposto);
	            this.addCofinsTo(imposto);
	        }

	        this.addFust(imposto);
	        this.addFunttel(imposto);
	        this.addRetTribImpostosFederais(imposto);
	        return imposto;
	    }

	    /**
	     * retTrib uses the per-item retained values that buildImpostosRetidoNota stored for this
	     * sequence. It is added only when impostosRetidos reports a tax and the sum of those
	     * values is positive.
	     */
	    private void addRetTribImpostosFederais(Element imposto) {
	        Element retTrib = new Element("retTrib");
	        if (this.impostosRetidos.isImposto()) {
	            double totalVImpostos = this.impostosRetidos.vPisSeq;
	            totalVImpostos += this.impostosRetidos.vCofinsSeq;
	            totalVImpostos += this.impostosRetidos.vCsllSeq;
	            totalVImpostos += this.impostosRetidos.vBaseIrfSeq;
	            totalVImpostos += this.impostosRetidos.vIrfSeq;
	            if (totalVImpostos > 0.0D) {
	                XMLUtils.addContentElement(retTrib, "vRetPIS", this.dfValor2_en.format(this.impostosRetidos.vPisSeq));
	                XMLUtils.addContentElement(retTrib, "vRetCofins", this.dfValor2_en.format(this.impostosRetidos.vCofinsSeq));
	                XMLUtils.addContentElement(retTrib, "vRetCSLL", this.dfValor2_en.format(this.impostosRetidos.vCsllSeq));
	                XMLUtils.addContentElement(retTrib, "vBCIRRF", this.dfValor2_en.format(this.impostosRetidos.vBaseIrfSeq));
	                XMLUtils.addContentElement(retTrib, "vIRRF", this.dfValor2_en.format(this.impostosRetidos.vIrfSeq));
	                imposto.addContent(retTrib);
	            }
	        }

	    }

	    /**
	     * FUST is added only with a positive base, but its value always counts in totalVlrFust,
	     * which addTotalTo writes as vFUST. Null values count as zero.
	     */
	    private void addFust(Element imposto) {
	        Element fust = new Element("FUST");
	        BigDecimal baseFust = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASEFUST"));
	        XMLUtils.addContentElement(fust, "vBC", this.dfValor2_en.format(baseFust));
	        BigDecimal aliqFust = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("ALIQFUST"));
	        XMLUtils.addContentElement(fust, "pFUST", this.dfValor2_en.format(aliqFust));
	        BigDecimal vlrFust = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRFUST"));
	        XMLUtils.addContentElement(fust, "vFUST", this.dfValor2_en.format(vlrFust));
	        if (baseFust.compareTo(BigDecimal.ZERO) > 0) {
	            imposto.addContent(fust);
	        }

	        this.totaisItens.totalVlrFust += vlrFust.doubleValue();
	    }

	    /**
	     * Same rule as FUST: the element needs a positive base, while the value always goes into
	     * totalVlrFuntel for the note's vFUNTTEL.
	     */
	    private void addFunttel(Element imposto) {
	        Element funttel = new Element("FUNTTEL");
	        BigDecimal baseFunttel = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASEFUNTTEL"));
	        XMLUtils.addContentElement(funttel, "vBC", this.dfValor2_en.format(baseFunttel));
	        BigDecimal aliqFunttel = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("ALIQFUNTTEL"));
	        XMLUtils.addContentElement(funttel, "pFUNTTEL", this.dfValor2_en.format(aliqFunttel));
	        BigDecimal vlrFunttel = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRFUNTTEL"));
	        XMLUtils.addContentElement(funttel, "vFUNTTEL", this.dfValor2_en.format(vlrFunttel));
	        if (baseFunttel.compareTo(BigDecimal.ZERO) > 0) {
	            imposto.addContent(funttel);
	        }

	        this.totaisItens.totalVlrFuntel += vlrFunttel.doubleValue();
	    }

	    /**
	     * True for an entry ('E') operation with CALCICMS 'B' and item CSTIPI -1, when the
	     * operation does not return IPI without highlight and the company is not flagged
	     * DESTIPIDEVCOM.
	     */
	    private boolean isItemDevolIpiEmpresaComercial() {
	        return "B".equals(this.tipoOperacaoVO.asString("CALCICMS")) && "E".equals(this.tipoOperacaoVO.asString("TIPMOV")) && this.iteAgrupada.getInt("CSTIPI") == -1 && !"S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEIPI")) && !this.empresaVO.asBoolean("EmpresaFinanceiro.DESTIPIDEVCOM");
	    }

	    /**
	     * Sets the ICMS and ST base model fields, defaulting to "3" and "4", even for services,
	     * and then skips ICMS for ISS services. A missing ICMS or ST row is replaced by an empty
	     * one, so the builders see zeros. For returns without ST highlight, the ST row's base and
	     * value are zeroed in the shared data set. Simples Nacional companies get ICMSSN; all
	     * others get the group for the item's CST.
	     */
	    private void addIcmsProdutoTo(Element imposto) throws Exception {
	        this.modeloBaseIcms = StringUtils.getNullAsEmpty(this.iteAgrupada.getBigDecimal("BASICMMOD"));
	        if (StringUtils.isEmpty(this.modeloBaseIcms)) {
	            this.modeloBaseIcms = "3";
	        }

	        this.modeloBaseSt = StringUtils.getNullAsEmpty(this.iteAgrupada.getBigDecimal("BASICMSTMOD"));
	        if (StringUtils.isEmpty(this.modeloBaseSt)) {
	            this.modeloBaseSt = "4";
	        }

	        if (this.infTmpXmlNFe.ehServicoComISS) {
	            return;
	        }
	        
	        ImpostoItem impostoICMS = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 1);
	        if (impostoICMS == null) {
	            impostoICMS = new ImpostoItem();
	        }
	        
	        ImpostoItem impostoST = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 2);
	        if (impostoST == null) {
	            impostoST = new ImpostoItem();
	        }

	        if ("S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEST"))) {
	            impostoST.baseReduzida = 0.0D;
	            impostoST.base = 0.0D;
	            impostoST.valor = 0.0D;
	        }

	        if (NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO)) {
	            this.addIcmsSimplesNacional(imposto, impostoICMS, impostoST);
	        } else {
	            this.addIcmsNormal(imposto, impostoICMS, impostoST);
	        }

	    }

	    private ImpostoItem getImpostoItem(final int seqItem, final int tipoImposto) {
	        return this.getImpostoItem(seqItem, tipoImposto, -1);
	    }

	/**
	 * Simples Nacional always gets CST 90 with indSN 1; the rows passed in are not read.
	 */
	private void addIcmsSimplesNacional(Element imposto, ImpostoItem icmsSimples, ImpostoItem icmsSimplesSt)
			throws Exception {
		Element icms;
		icms = new Element("ICMSSN");
		XMLUtils.addContentElement(icms, "CST", "90");
		XMLUtils.addContentElement(icms, "indSN", Integer.valueOf(1));
		imposto.addContent(icms);
	}

	/**
	 * Chooses the ICMS group by the item's CODTRIB: 0 gives ICMS00, 20 gives ICMS20, 40, 41 and 50
	 * all give ICMS40 with CST 40, 51 gives ICMS51 and 90 gives ICMS90. Any other code stops
	 * generation. The exoneration amount is VLRREPRED plus VLRREPREDSEMDESC of the ICMS row plus
	 * the ST exoneration, for example 10 + 2 + 0 = 12.
	 */
	private void addIcmsNormal(Element imposto, ImpostoItem impostoIcms, ImpostoItem impostoSt)
			throws SQLException, Exception {
		int codTributacao = iteAgrupada.getInt("CODTRIB");

		double vlrDesoneracao = impostoIcms.VLRREPRED + impostoIcms.VLRREPREDSEMDESC + impostoSt.valorDeson;

		Element icmsCst = null;
		switch (codTributacao) {
		case 0:
			icmsCst = addIcmsTributadoIntegral(codTributacao, impostoIcms);
			break;

		case 20:
			icmsCst = addIcmsComReducaoBaseCalculo(codTributacao, impostoIcms);

			// For codes 20 and 40 the exoneration is written and accumulated only with a motive
			// and a positive amount; code 51 always writes it.
			if ((iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) && (vlrDesoneracao > 0.0D)) {
				totaisItens.acumVlrDesoneracao += vlrDesoneracao;
				XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
				XMLUtils.addContentElement(icmsCst, "cBenef", getCBenef());

				XMLUtils.addContentElement(icmsCst, "pFCP", dfValor4_en.format(impostoIcms.percFCPInterno));
				XMLUtils.addContentElement(icmsCst, "vFCP", dfValor2_en.format(impostoIcms.vlrFCPInterno));
			}

			break;
		case 40:
		case 41:
		case 50:
			icmsCst = new Element("ICMS40");
			XMLUtils.addContentElement(icmsCst, "CST", "40");

			if ((iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) && (vlrDesoneracao > 0.0D)) {
				totaisItens.acumVlrDesoneracao += vlrDesoneracao;
				XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
			}

			XMLUtils.addContentElement(icmsCst, "cBenef", getCBenef());
			break;

		case 51:
			icmsCst = new Element("ICMS" + StringUtils.stringZero(Integer.valueOf(51), 2));
			XMLUtils.addContentElement(icmsCst, "CST", StringUtils.stringZero(Integer.valueOf(51), 2));
			
			XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
			XMLUtils.addContentElement(icmsCst, "cBenef", getCBenef());
			break;

		case 90:

			icmsCst = new Element("ICMS90");
			XMLUtils.addContentElement(icmsCst, "CST", "90");

			double baseRed = impostoIcms.baseReduzida;
			double valor = impostoIcms.valor;

			// SUFRAMA items report zero base and value. Whatever is written is also added to the
			// note's ICMS totals and to the item's tax total.
			if (infTmpXmlNFe.temSuframaNoItem) {
				baseRed = 0;
				valor = 0;
			}

			totaisItens.acumBaseIcms += baseRed;
			totaisItens.acumVlrIcms += valor;
			totaisItem.valorTotalTributos += valor;

			XMLUtils.addContentElement(icmsCst, "vBC", dfValor2_en.format(baseRed));
			XMLUtils.addContentElement(icmsCst, "pICMS", dfValor2_en.format(impostoIcms.aliquota));
			XMLUtils.addContentElement(icmsCst, "vICMS", dfValor2_en.format(valor));
			break;
		default:
			throw new IllegalStateException("Código de tributação desconhecido - " + codTributacao + "!");
		}

		if (imposto != null) {
			imposto.addContent(icmsCst);
		}
	}

	/**
	 * cBenef for the item: the benefit code padded by stringZero to 10 characters, or to 8 when
	 * the emitter's UF appears in paramUfPer8CTagCBene, which is found by a substring search. An
	 * empty code gives "".
	 */
	private String getCBenef() {
		String uf = StringUtils.trim(empresaVO.asString("Cidade.UnidadeFederativa.UF"));

		int qtdCaracteresTagCBenef = 10;
		if (paramUfPer8CTagCBene.indexOf(uf) > -1) {
			qtdCaracteresTagCBenef = 8;
		}

		String codBenef = StringUtils.trim(iteAgrupada.getString("CODBENEFNAUF"));
		if (StringUtils.isNotEmpty(codBenef)) {
			boolean truncOverFlow = false;
			return StringUtils.stringZero(
					ComercialNFEUtils.trocaCaracterPorEspaco(iteAgrupada.getString("CODBENEFNAUF")),
					qtdCaracteresTagCBenef, truncOverFlow);
		}
		return "";
	}

	/**
	 * True only when the item's ICMS aliquot record has DESICMSSN 'S' and TIPCALCSTESPEC 19. Items
	 * without IDALIQICMS never qualify.
	 */
	private boolean ehDesoneraICMSSN() throws Exception {
		boolean desICMSSN = false;
		int tipCalcstEspec = 0;

		if (iteAgrupada.getInt("IDALIQICMS") != 0) {
			queTGFICM.setNamedParameter("IDALIQ", iteAgrupada.getBigDecimal("IDALIQICMS"));

			ResultSet rset = null;
			try {
				rset = queTGFICM.executeQuery();
				if (rset.next()) {
					desICMSSN = "S".equals(rset.getString("DESICMSSN"));
					tipCalcstEspec = rset.getInt("TIPCALCSTESPEC");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
		return (desICMSSN) && (tipCalcstEspec == 19);
	}

	/**
	 * ICMS00 group. Sets ehCst02 as a side effect.
	 */
	private Element addIcmsTributadoIntegral(int cst, ImpostoItem impostoIcms) throws SQLException, Exception {
		String tributadoIntegral = "00"; // ICMS00
		Element icms = new Element("ICMS" + tributadoIntegral);
		
		ehCst02 = true;

		XMLUtils.addContentElement(icms, "CST", tributadoIntegral);

		addIcms(icms, impostoIcms, cst);
		return icms;
	}

	/**
	 * ICMS20 group, with the base reduction percentage taken from the row.
	 */
	private Element addIcmsComReducaoBaseCalculo(int cst, ImpostoItem impostoIcms) throws SQLException, Exception {
		String cstIcmsComReducaoBaseCalculo = "20";

		Element icms = new Element("ICMS" + cstIcmsComReducaoBaseCalculo);
		XMLUtils.addContentElement(icms, "CST", cstIcmsComReducaoBaseCalculo);

		XMLUtils.addContentElement(icms, "pRedBC", dfValor2_en.format(impostoIcms.getPercentBaseReduzida()));

		addIcms(icms, impostoIcms, cst);
		return icms;
	}

	/**
	 * Writes base, aliquot, deferral values and vICMS, then FCP, and adds base and value to the
	 * note and item totals; SUFRAMA items report zero. When paramValidCalcIcmsNfe is on, vICMS is
	 * replaced by base times aliquot over 100, rounded to 2 decimals, if that is within 0.02 of
	 * the stored value. Example: base 123.45 at 18 gives 22.22; the stored 22.23 differs by 0.01,
	 * so 22.22 is written.
	 */
	private void addIcms(Element icms, ImpostoItem impostoIcms, int cst) throws Exception {
		double baseRed = impostoIcms.baseReduzida;
		double valor = impostoIcms.valor;

		if (infTmpXmlNFe.temSuframaNoItem) {
			baseRed = 0;
			valor = 0;
		}

		XMLUtils.addContentElement(icms, "vBC", dfValor2_en.format(baseRed));
		XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));

		if (impostoIcms.valorICMSDiferimento > 0) {
			XMLUtils.addContentElement(icms, "vICMSOp", dfValor2_en.format(impostoIcms.valorICMSOperacao));
			XMLUtils.addContentElement(icms, "pDif", dfValor4_en.format(impostoIcms.percDiferimento));
			XMLUtils.addContentElement(icms, "vICMSDif", dfValor2_en.format(impostoIcms.valorICMSDiferimento));
		}

		// Rewrites valor on the shared tax row after the local copy was taken. This changes what
		// later readers of the row see, not the tag written here.
		if (paramValidIcmsComDifIcmsDif) {
			if ((Math.abs(impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento) != Math.abs(impostoIcms.valor))) {
				impostoIcms.valor = impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento;
			}
		}

		double valorICMSAjustado = Double.parseDouble(
				dfValor2_en.format(BigDecimalUtil.getRounded(baseRed * impostoIcms.aliquota / 100.00, 2)));

		double diffValorICMSAjustado = valor - valorICMSAjustado;
		
		if (paramValidCalcIcmsNfe) {
			if ((diffValorICMSAjustado <= 0.02) && (diffValorICMSAjustado >= -0.02)) {
				valor = valorICMSAjustado;
			} 
		}

		XMLUtils.addContentElement(icms, "vICMS", dfValor2_en.format(valor));

		addValoresIcmsFcpInterno(icms, impostoIcms, cst);

		totaisItens.acumBaseIcms += baseRed;
		totaisItens.acumVlrIcms += valor;
		totaisItem.valorTotalTributos += valor;
	}

	/**
	 * PIS is mandatory. With no aggregate PIS row for the item the element is empty, and
	 * generation stops.
	 */
	private void addPisTo(Element imposto) throws Exception {
		Element pis = gerarImpostoFederal("PIS");
		if (pis.getChildren().isEmpty()) {
			throw new Exception(
					"Nota não possui informações sobre PIS, e esta informação é obrigatória para NFCom. (Nro único ="
							+ rsetTGFCAB.getInt("NUNOTA") + ")");
		}
		imposto.addContent(pis);
	}

	/**
	 * The same rule applies to COFINS.
	 */
	private void addCofinsTo(Element imposto) throws Exception {
		Element cofins = gerarImpostoFederal("COFINS");
		if (cofins.getChildren().isEmpty()) {
			throw new Exception(
					"Nota não possui informações sobre COFINS, e esta informação é obrigatória para NFCom. (Nro único ="
							+ rsetTGFCAB.getInt("NUNOTA") + ")");
		}
		imposto.addContent(cofins);
	}

	/**
	 * Writes ICMSTot with vBC, vICMS, vICMSDeson and vFCP from the item accumulators. It repeats
	 * the product, discount and expense arithmetic of addTotalTo, which in liquid mode includes
	 * lowering totaisItens.servIssQn by descontosServ.
	 */
	private void addIcmsTotalTo(Element parent) throws Exception {
		Element icmsTot = new Element("ICMSTot");
		TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(0);

		double totalProdutos = 0.0D;
		double totalDescontos;
		if (confirmouDescontoGrandesCargas) {
			totalProdutos = totaisItens.produtos + totaisItens.juros;

			totalDescontos = ((rsetTGFCAB.getDouble("VLRDESCTOT") + BigDecimalUtil
					.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue()) + rsetTGFCAB.getDouble("VLRDESCSERV")
					+ totaisItens.descontos + totaisItens.juros);
		} else if (temValorLiquidoItemNfe) {
			totalProdutos = totaisItens.produtos - totaisItens.descontos
					- (BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue()
							- totaisItens.totalRepRedDesoneracao)
					- rsetTGFCAB.getDouble("VLRDESCSERV")
					- (((paramVLRPRODSEMPIS) && (parceiroTemSuframa))
							? totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS
							: 0.0D) - totaisItens.totalINSSRetido;

			totaisItens.servIssQn = (totaisItens.servIssQn - totaisItens.descontosServ);

			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + totaisItens.totalRepRedDesoneracaoDesc;
		} else {
			totalProdutos = totaisItens.produtos;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT")
					+ BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue()
					- totaisItens.totalRepRedDesoneracaoDesc + rsetTGFCAB.getDouble("VLRDESCSERV")
					+ totaisItens.descontos + totaisItens.totalDescontoNegativoComRepasse;
		}

		totalDescontos += resumoTGFDIN.totalVlrDesonPisCofins.doubleValue();
		totalProdutos -= totaisItens.servIssQn;

		double valorFrete = 0.0D;
		if (!"N".equals(rsetTGFCAB.getString("TIPFRETE"))) {
			valorFrete = rsetTGFCAB.getDouble("VLRFRETE");
		}

		XMLUtils.addContentElement(icmsTot, "vBC", dfValor2_en.format(totaisItens.acumBaseIcms));
		XMLUtils.addContentElement(icmsTot, "vICMS", dfValor2_en.format(totaisItens.acumVlrIcms));
		XMLUtils.addContentElement(icmsTot, "vICMSDeson", dfValor2_en.format(totaisItens.acumVlrDesoneracao));

		totalDescontos += totaisItens.totalVlrDesonICMSSN;

		BigDecimal impostosItem = calculaImpostosItem();

		double outrasDespesas = rsetTGFCAB.getDouble("VLRDESTAQUE") + rsetTGFCAB.getDouble("VLRJURO")
				+ (("I".equals(rsetTGFCAB.getString("TIPIPIEMB"))) ? rsetTGFCAB.getDouble("VLREMB") : 0.0D);

		if (("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA"))) && (outrasDespesas > impostosItem.doubleValue())) {
			outrasDespesas -= impostosItem.doubleValue();
		}

		if (("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA"))) && (paramVlrOutroNotaSemICMS)
				&& outrasDespesas >= totaisItens.acumVlrIcms + totaisItens.totalIcmsFcpInterno) {
			outrasDespesas -= totaisItens.acumVlrIcms + totaisItens.totalIcmsFcpInterno;
		}

		if (("S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEST")))
				|| ("S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEIPI")))) {
			outrasDespesas += BigDecimalUtil.getValueOrZero(totalVStIpi).doubleValue();
		}

		XMLUtils.addContentElement(icmsTot, "vFCP", dfValor2_en.format(totaisItens.totalIcmsFcpInterno));
		
		parent.addContent(icmsTot);
	}

	/**
	 * Returns the row for one item, tax code and incidence, where incidence -1 selects the
	 * aggregate row, or null when there is none. The row itself is returned, not a copy, so any
	 * change a caller makes reaches the shared data set.
	 */
	private ImpostoItem getImpostoItem(final int seqItem, final int tipoImposto, final int incidencia) {
		return (ImpostoItem) this.tgfDinMemDS.select(new GeradorXmlNFeAbstract.InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return (row.sequenciaItem == seqItem) && (row.codIncidencia == incidencia)
						&& (row.codigoImposto == tipoImposto);
			}
		}, new GeradorXmlNFeAbstract.InMemoryDataSet.Operation<ImpostoItem>() {
			ImpostoItem selected;

			public boolean doOperation(ImpostoItem row) {
				this.selected = row;
				return false;
			}

			public Object getResult() {
				return this.selected;
			}
		});
	}

	/**
	 * Sum of VLRREPRED over the item's aggregate rows of every tax. Example: ICMS 5.00 and PIS 0
	 * give 5.00.
	 */
	private double getTotalRedRepasseItem(final int seqItem) {
		return ((Double) this.tgfDinMemDS.select(new GeradorXmlNFeAbstract.InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return (row.sequenciaItem == seqItem) && (row.codIncidencia == -1);
			}
		}, new GeradorXmlNFeAbstract.InMemoryDataSet.Operation<ImpostoItem>() {
			double total = 0.0D;

			public boolean doOperation(ImpostoItem row) {
				this.total += row.VLRREPRED;
				return true;
			}

			public Object getResult() {
				return Double.valueOf(this.total);
			}
		})).doubleValue();
	}

	/**
	 * Loads retained taxes into impostosRetidos, per item when isImpPorSequencia is true and with
	 * SEQUENCIA 0 otherwise. The query is created on first use and then reused. The per-item
	 * values are cleared first, and each TOT column of the first row is passed to its setter in
	 * impostosRetidos.
	 */
	private void buildImpostosRetidoNota(boolean isImpPorSequencia) throws Exception {
		if (queTGFIMN == null) {
			queTGFIMN = new NativeSql(jdbc);
			queTGFIMN.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIMN.sql");
			queTGFIMN.setReuseStatements(true);
		}
		queTGFIMN.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
		if (isImpPorSequencia) {
			queTGFIMN.setNamedParameter("SEQUENCIA", iteAgrupada.getInt("SEQUENCIA"));
		} else {
			queTGFIMN.setNamedParameter("SEQUENCIA", 0);
		}
		impostosRetidos.clearImpostosPorItem();
		ResultSet rsTGFIMN = null;
		try {
			rsTGFIMN = queTGFIMN.executeQuery();
			if (rsTGFIMN.next()) {
				impostosRetidos.setvIssItemAndAddTot(rsTGFIMN.getDouble("TOTISS"));
				impostosRetidos.setvPisItemAndAddTot(rsTGFIMN.getDouble("TOTPIS"));
				impostosRetidos.setvCofinsItemAndAddTot(rsTGFIMN.getDouble("TOTCOFINS"));
				impostosRetidos.setvIrfItemAndAddTot(rsTGFIMN.getDouble("TOTIRF"));
				impostosRetidos.setvBaseIrfItemAndAddTot(rsTGFIMN.getDouble("TOTBASEIRF"));
				impostosRetidos.setvCsllItemAndAddTot(rsTGFIMN.getDouble("TOTCSLL"));
				impostosRetidos.setvInssItemAndAddTot(rsTGFIMN.getDouble("TOTINSS"));
				impostosRetidos.setvBaseInssItemAndAddTot(rsTGFIMN.getDouble("TOTBASEINSS"));
				impostosRetidos.setvGilratItemAndAddTot(rsTGFIMN.getDouble("TOTGILRAT"));
				impostosRetidos.setvBaseGilratItemAndAddTot(rsTGFIMN.getDouble("TOTBASEGILRAT"));
				impostosRetidos.setvSenarItemAndAddTot(rsTGFIMN.getDouble("TOTSENAR"));
				impostosRetidos.setvBaseSenarItemAndAddTot(rsTGFIMN.getDouble("TOTBASESENAR"));
			}

		} finally {
			if (rsTGFIMN != null)
				rsTGFIMN.close();
		}
	}

	/**
	 * Builds PIS or COFINS from the item's aggregate row: a two-digit CST, vBC from the reduced
	 * base, the aliquot and the value. The value is added to the item's tax total. Without a row
	 * the element is returned empty, and the caller rejects it.
	 */
	private Element gerarImpostoFederal(String nomeImposto) throws Exception {
		Element tagImposto = new Element(nomeImposto);

		ImpostoItem imposto = null;
		if ("PIS".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 6);
		} else if ("COFINS".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 7);
		}

		if (imposto == null) {
			return tagImposto;
		}
		if ((imposto.codigoImposto == 6) || (imposto.codigoImposto == 7)) {
			totaisItem.valorTotalTributos += imposto.valor;
		}

		XMLUtils.addContentElement(tagImposto, "CST",
				StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));

		XMLUtils.addContentElement(tagImposto, "vBC", dfValor2_en.format(imposto.baseReduzida));
		XMLUtils.addContentElement(tagImposto, "p" + nomeImposto, dfValor4_en.format(imposto.aliquota));
		XMLUtils.addContentElement(tagImposto, "v" + nomeImposto, dfValor2_en.format(imposto.valor));

		return tagImposto;
	}

	/**
	 * Builds infAdProd from the configured complements and the package text, joined by the
	 * separator and cut to 500 characters. Returns null when there is nothing to add.
	 */
	private Element gerarInformacoesAdicionaisProduto() throws Exception {
		StringBuilder infoAdicional = new StringBuilder();

		StringBuilder complementoItemBuilder = new StringBuilder();
		// With grouped items, each member sequence is reloaded from TGFITE and made the current
		// item while its complement is built. Building stops once 500 characters are reached. The
		// grouped item is restored in finally, so later steps use it again even after an error.
		if (paramImprimeInfoAdProdAgrup) {
			ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupadoOld = iteAgrupada;

			try {
				NativeSql nativeSql = null;
				ResultSet rs = null;

				BigDecimal nunota = iteAgrupada.getBigDecimal("NUNOTA");

				for (Integer sequencia : iteAgrupada.getSequenciasAgrupamento()) {
					try {
						nativeSql = new NativeSql(jdbc);

						nativeSql.appendSql("SELECT * FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");

						nativeSql.setNamedParameter("NUNOTA", nunota);
						nativeSql.setNamedParameter("SEQUENCIA", BigDecimalUtil.valueOf(sequencia.intValue()));

						rs = nativeSql.executeQuery();

						if (rs.next()) {
							iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rs);
						}

						complementoItemBuilder.append(prepararComplementoDoItem());
					} finally {
						NativeSql.releaseResources(nativeSql);
						JdbcUtils.closeResultSet(rs);
					}

					if (complementoItemBuilder.length() >= 500) {
						break;
					}
				}
			} finally {
				complementoItemBuilder
						.substring(0, BigDecimalUtil.min(256, complementoItemBuilder.length()));

				iteAgrupada = iteAgrupadoOld;
			}
		} else {
			complementoItemBuilder.append(prepararComplementoDoItem());
		}

		String complementoItem = complementoItemBuilder.toString();
		if (!StringUtils.isEmpty(complementoItem)) {
			infoAdicional.append(complementoItem);
		}

		String unidadesPacotes = prepararPacotes();
		if (!StringUtils.isEmpty(unidadesPacotes)) {
			if (infoAdicional.length() > 0) {
				infoAdicional.append(this.paramSEPINFORMDANFE);
			}
			infoAdicional.append(unidadesPacotes);
		}

		if (infoAdicional.length() < 1) {
			return null;
		}

		Element infoAdProd = new Element("infAdProd");
		infoAdProd.addContent(StringUtils.secureSubstring(
				ComercialNFEUtils.trocaCaracterPorEspaco(infoAdicional.toString()), 0, 500));

		return infoAdProd;
	}

	/**
	 * Validity date of the lot, read from the stock record.
	 */
	private Timestamp getDataValidade() throws Exception {
		return getDataEstoque("DTVAL");
	}

	/**
	 * Manufacturing date from the lot table first. The origin location is used only when
	 * paramTemBeneficiamento is on, 0 otherwise. Without a lot row, the stock record's date is
	 * used.
	 */
	private Timestamp getDataFabricacao() throws Exception {
		ResultSet rsTGFLOT = null;
		Timestamp dataFabricacao = null;
		try {
			queTGFLOT.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			queTGFLOT.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
			queTGFLOT.setNamedParameter("CODLOCAL", (paramTemBeneficiamento ? iteAgrupada.getBigDecimal("CODLOCALORIG") : BigDecimal.ZERO));
			queTGFLOT.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));
			rsTGFLOT = queTGFLOT.executeQuery();
			if (rsTGFLOT.next())
				dataFabricacao = rsTGFLOT.getTimestamp("DATA");
			else {
				dataFabricacao = getDataEstoque("DTFABRICACAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFLOT);
		}
		return dataFabricacao;
	}

	/**
	 * Reads one date column from the stock row for product, company, origin location and control.
	 * Null keys become zero, and no row gives null.
	 */
	private Timestamp getDataEstoque(String campoData) throws Exception {
		ResultSet rsTGFEST = null;
		Timestamp dataValidade = null;
		try {
			queTGFEST.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODPROD")));
			queTGFEST.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODEMP")));
			queTGFEST.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODLOCALORIG")));
			queTGFEST.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));
			rsTGFEST = queTGFEST.executeQuery();
			if (rsTGFEST.next())
				dataValidade = rsTGFEST.getTimestamp(campoData);
		} finally {
			JdbcUtils.closeResultSet(rsTGFEST);
		}
		return dataValidade;
	}

	/**
	 * Builds the current item's complement text from camposComplementoXml. "VARS" entries are
	 * computed values. "TGFITE" and "TGFPRO" entries read the item or product column named in the
	 * layout, and a missing product column stops generation. Option fields show their description,
	 * integer fields print without decimals, and entries are joined with paramSEPINFORMDANFE. An
	 * operation type with IGNORACOMPLITEM 'S' gets no complement.
	 */
	private String prepararComplementoDoItem() throws Exception {
		boolean ignoraComplItem = "S".equals(tipoOperacaoVO.asString("IGNORACOMPLITEM"));
		if (ignoraComplItem) {
			return "";
		}

		StringBuilder complemento = new StringBuilder(500);
		empUsaDescrComplemento = StringUtils.toBoolean(empresaVO.asString("EmpresaFinanceiro.USANOMECOMPLITEM"));

		for (Element field : camposComplementoXml) {

			// busca os dados para montar o complemento
			String nomeTabela = XMLUtils.getAttributeAsString(field, "tableName");
			String nomeComplemento = XMLUtils.getAttributeAsString(field, "fieldName");
			String descrComplemento = XMLUtils.getAttributeAsString(field, "fieldDescription");

			Object valorComplemento = null;
			EntityPropertyDescriptor epd = null;
			boolean isInteiro = false;

			if ("VARS".equals(nomeTabela)) {
				if ("SAFRA".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoSafra());
				} else if (ehPedido(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoNumeroPedido());
				} else if ("SERIE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoSerie());
				} else if ("TOP_LAYOUTNF".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoLayoutNotaFiscal());
				} else if ("COMPOSICAO_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoComposicaoTextil());
				} else if ("SIMBOLOGIA_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoSimbologiaTextil());
				} else if ("DESCR_VOL_ALTERNATIVO_DANFE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoDescricaoUnidadeAlternativa());
				} else if (Arrays.asList("vBCUFDest", "pICMSInter", "pICMSUFDest"
						, "pICMSInterPart", "vICMSUFDest", "vICMSUFRemet"
						, "vBCFCPUFDest", "pFCPUFDest", "vFCPUFDest", "vBCFCP", "pFCP", "vBCFCPST"
						, "pFCPST", "vFCPST", "vFCP").contains(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoDifalFCP(nomeComplemento));
				} else if (isIncluirElemvTotTribCalculado || ("VLR_TOT_TRIB".equalsIgnoreCase(nomeComplemento) && incluirElemVlrTotalTributos)) {
					incluirInfAdVlrTotalTributosComplementoItem = true;
					appendInfoAdicional(complemento, complementoValorTotalTributosItem());
				}
			} else if ("TGFITE".equals(nomeTabela)) {
				valorComplemento = iteAgrupada.getObject(nomeComplemento);
				epd = dwfFacade.getDAOInstance("ItemNota").getEntityPropertyDescriptorByPath(nomeComplemento);
			} else if ("TGFPRO".equals(nomeTabela)) {
				if (!produtoVO.containsProperty(nomeComplemento)) {
					StringBuilder msg = new StringBuilder();
					msg.append("O campo ").append(nomeComplemento).append(
							" não foi encontrado.\n");
					msg.append("Caso seja um campo adicional, verifique se foi importado corretamente\n");
					msg.append("para o MeldariaW\n");
					throw new IllegalStateException(msg.toString());
				}

				valorComplemento = produtoVO.getProperty(nomeComplemento);
				epd = dwfFacade.getDAOInstance("Produto").getEntityPropertyDescriptorByPath(nomeComplemento);

				if (valorComplemento != null && valorComplemento instanceof char[]) {
					valorComplemento = new String((char[]) (char[])valorComplemento);
				}

			}
			// Field type 2 with user type "I" marks an integer, which formataComplemento prints
			// without decimal formatting.
			if (epd != null && epd.getField().getType() == 2) {
				isInteiro = ("I".equals(epd.getField().getUserType()));
			}

			String tipoApresentacao = null;
			if (epd!=null && epd.getField()!=null){
				@SuppressWarnings("unchecked")
				Map<?, ?> userObject = (Map<?, ?>) epd.getField().getUserObject();
				if (userObject!=null && userObject.get("tipoApresentacao")!=null){
					tipoApresentacao = userObject.get("tipoApresentacao").toString();
				}
			}
			// Seta Caso exista, opcional.
			if ("O".equals(tipoApresentacao) && valorComplemento!=null){
				FieldOption opcaoCampo = DataDictionaryUtils.getFieldOptionPorValor(nomeTabela, nomeComplemento, (String) valorComplemento);
				if (opcaoCampo!=null){
					valorComplemento = opcaoCampo.getDescription();
				}
			}

			// Location codes print the location description, the control field prints the lot
			// text, and the item's standard observation prints one line per entry unless
			// paramENVOBSPADNFE is on. An unparsable observation code counts as zero and adds
			// nothing.
			if (valorComplemento != null) {
				if ("CODLOCALORIG".equals(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, getDescricaoLocalOrigem((BigDecimal) valorComplemento));
				} else if ("CONTROLE".equals(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoControleItem());
				} else if ("CODOBSPADRAO".equals(nomeComplemento) && "TGFITE".equals(nomeTabela)) {
					//Se for ENVOBSPADNFE não faz nada.
					if (!paramENVOBSPADNFE) {
						BigDecimal codObsPadrao;
						if (valorComplemento instanceof BigDecimal) {
							codObsPadrao = (BigDecimal) valorComplemento;
						} else {
							try {
								codObsPadrao = new BigDecimal(valorComplemento.toString());
							} catch (NumberFormatException e) {
								codObsPadrao = BigDecimal.ZERO;
							}
						}
						if (codObsPadrao.compareTo(BigDecimal.ZERO) > 0) {
							DynamicVO observacaoNFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] {codObsPadrao});
							Iterator<String> ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
							while (ite.hasNext()) {
								appendInfoAdicional(complemento, descrComplemento, ite.next());
							}
						}
					}
				} else {
					appendInfoAdicional(complemento, descrComplemento, formataComplemento(valorComplemento, isInteiro));
				}
			}
		}

		return complemento.toString();
	}

	/**
	 * Description of the item's origin location. A null or 0 code gives an empty string.
	 */
	private String getDescricaoLocalOrigem(BigDecimal codigoLocal) throws Exception{
		if (codigoLocal != null && codigoLocal.intValue() != 0) {
			DynamicVO localVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", codigoLocal);
			return localVO.asString("DESCRLOCAL");
		} else
			return "";
	}

	/**
	 * For lot-controlled stock ('L') with a control value, the text is "Lote: <control>", plus "
	 * D.Fab: " and " D.Val: " dates when found and enabled by the company. Otherwise the raw
	 * control value is returned, possibly null, which appendInfoAdicional skips.
	 */
	private String complementoControleItem() throws Exception {
		String controle = iteAgrupada.getString("CONTROLE");
		String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(empresaVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD"));
		if (!StringUtils.isEmpty(controle) && "L".equals(tipoControleEstoque)) {
			StringBuilder controleItem = new StringBuilder(64);
			controleItem.append("Lote: ").append(controle);
			Timestamp dataFabricacao = getDataFabricacao();
			Boolean mostrarDtFabricacao = empresaVO.asBoolean("EmpresaFinanceiro.USADTFABLOTNFE");
			Boolean mostrarDtValidade = empresaVO.asBoolean("EmpresaFinanceiro.USADTVALLOTNFE");
			if (dataFabricacao != null && mostrarDtFabricacao) {
				controleItem.append(" D.Fab: ").append(ddMMyyFormat.format(dataFabricacao));
			}

			Timestamp dataValidade = getDataValidade();

			if (dataValidade != null && mostrarDtValidade)
				controleItem.append(" D.Val: ").append(ddMMyyFormat.format(dataValidade));
			return controleItem.toString();
		} else {
			return controle;
		}
	}

	/**
	 * Integers print as they are and other numbers with dfValor4_pt. Strings lose carriage returns
	 * and line feeds, and also '|' characters, because the regex class [\r|\n] includes the bar.
	 */
	private String formataComplemento(Object valorCampo, boolean isInteiro) {
		if (valorCampo instanceof Number) {
			if (isInteiro) {
				return valorCampo.toString();
			} else {
				return dfValor4_pt.format(valorCampo);
			}
		} else if (valorCampo instanceof String) {
			return ((String) valorCampo).replaceAll("[\\r|\\n]","");
		} else {
			return valorCampo.toString();
		}
	}

	/**
	 * queSafra already has NUNOTA bound by gerarXmlNota; the product is bound here. No row gives
	 * an empty string.
	 */
	private String complementoSafra() throws Exception {
		ResultSet rsetSafra = null;
		queSafra.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		try {
			rsetSafra = queSafra.executeQuery();
			if (!rsetSafra.next()) {
				return "";
			} else {
				return "Safra: " + rsetSafra.getString("DESCRICAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsetSafra);
		}
	}

	/**
	 * Looks up the order number cached under the note number followed directly by the sequence;
	 * note 12 and sequence 3 give the key "123". A null or zero number gives an empty string.
	 */
	private String complementoNumeroPedido() throws SQLException {
		String chave = String.valueOf(rsetTGFCAB.getInt("NUNOTA")) + iteAgrupada.getInt("SEQUENCIA");
		BigDecimal numeroPedido = cachePedido.get(chave);
		if (numeroPedido != null && numeroPedido.intValue() != 0)
			return "Ped: " + numeroPedido;
		else
			return "";
	}

	/**
	 * Serial numbers of the item. Products that use WMS serials take them from buscaSeriesWMS;
	 * others read SerieProduto for all member sequences. The manufacturer serial replaces the
	 * serial when the global parameter, the product flag and TIPSERNFE 'F' all hold. The trailing
	 * comma is removed, giving text such as "Série(s): A1,A2".
	 */
	private String complementoSerie() throws Exception {
		// verifica se utiliza tag para séries EPWMS
		if (produtoVO.asBoolean("USASERIESEPWMS")) {
			return buscaSeriesWMS();
		}

		if (iteAgrupada.getSequenciasAgrupamento() == null)
			return "";

		FinderWrapper finder = new FinderWrapper("SerieProduto", "$IN{this.SEQUENCIA}IN$ inCollection[0] AND this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { iteAgrupada.getSequenciasAgrupamento(), rsetTGFCAB.getBigDecimal("NUNOTA") });
		Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);

		if (series != null && !series.isEmpty()) {
			StringBuilder seriesStr = new StringBuilder(25 * series.size());
			seriesStr.append("Série(s): ");

			boolean usaNroSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
			String tipoSerieNfe = produtoVO.asString("TIPSERNFE");
			boolean produtoUsaSerieFab = produtoVO.asBoolean("USASERIEFAB");

			for (DynamicVO serieVO : series) {
				//Nro serie fabricante
				if (usaNroSerieFabricante && produtoUsaSerieFab && "F".equals(tipoSerieNfe)) {
					seriesStr.append(serieVO.asString("SERIEFAB")).append(",");
				} else {
					seriesStr.append(serieVO.asString("SERIE")).append(",");
				}
			}
			// Remove a última ocorrência da ,
			seriesStr.setLength(seriesStr.length() - 1);
			return seriesStr.toString();
		} else {
			return "";
		}
	}

	/**
	 * Joins the first column of each row with commas after the prefix. With no rows the result is
	 * empty, prefix included.
	 */
	private String buscaSeriesWMS() throws Exception {

		NativeSql queSeriesWMS = new NativeSql(jdbc);
		queSeriesWMS.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queSeriesWMS.sql");
		queSeriesWMS.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queSeriesWMS.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		queSeriesWMS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));

		ResultSet rset = null;
		StringBuffer series = new StringBuffer();
		try {
			rset = queSeriesWMS.executeQuery();
			boolean temSerieWMS = false;

			while (rset.next()) {
				if (temSerieWMS) {
					series.append(',');
				} else {
					series.append("Série(s): ");
				}
				series.append(rset.getString(1));

				temSerieWMS = true;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return series.toString();
	}

	/**
	 * Danfe description of the item's alternative unit. Empty when the default unit is forced or
	 * no unit is found.
	 */
	private String complementoDescricaoUnidadeAlternativa() throws Exception {
		if (paramUSARUNIDPADNFE) {
			return "";
		}
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(iteAgrupada.getBigDecimal("CODPROD"), iteAgrupada.getString("CODVOL"), ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")), false);
		if (volAltVO != null){
		    return StringUtils.getNullAsEmpty(volAltVO.asString("DESCRDANFE"));
		}
		return "";
	}

	/**
	 * With calculated totals, returns the per-sphere text. Otherwise returns the item's tax total,
	 * when positive.
	 */
	private String complementoValorTotalTributosItem() throws Exception {
		if (isIncluirElemvTotTribCalculado) {
			return montaTextoCargaMediaItem();
		}

		if (totaisItem.valorTotalTributos > 0.0){
			return "Val. aprox. tributos: R$" + dfValor2_en.format(totaisItem.valorTotalTributos);
		}

		return "";

	}

	/**
	 * Analysis line code looked up as germination in complementoLayoutNotaFiscal.
	 */
	private static final int LINHA_GERMINACAO = 108;

	/**
	 * Analysis line code looked up as purity in complementoLayoutNotaFiscal.
	 */
	private static final int LINHA_PUREZA = 104;

	/**
	 * Only for operation types that carry AD_LAYOUTNF; the layouts COMPRA and TRADICAO_FUTURA give
	 * nothing. Builds "Lote" from characters 5 and 6 of the control, then the germination and
	 * purity results unless the layout is CREDITO_ICMS, and the sample id for operation type 44. A
	 * control shorter than 7 characters makes substring throw.
	 */
	private String complementoLayoutNotaFiscal() throws Exception {
		if (!tipoOperacaoVO.containsProperty("AD_LAYOUTNF"))
			return "";
		String layout = tipoOperacaoVO.asString("AD_LAYOUTNF");

		StringBuilder complemento = new StringBuilder(64);
		if ("COMPRA".equals(layout) || "TRADICAO_FUTURA".equals(layout))
			return complemento.toString();

		// tratamento do controle do lote
		String controle = iteAgrupada.getString("CONTROLE");

		if (!StringUtils.isEmpty(controle)) {
			complemento.append("Lote ").append(StringUtils.padr(controle.substring(5, 7), 5, " "));
		}
		// busca os resultados das análises laboratoriais do item, por código de linha

		ResultSet rsetAnalise = null;
		class Analise{
			BigDecimal resultado;
			String idAmostra;
		}
		Map<Integer, Analise> mapAnalise = new HashMap<Integer, Analise>();
		try {
			queResultAnalise.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			queResultAnalise.setNamedParameter("SEQUENCIA", iteAgrupada.getBigDecimal("SEQUENCIA"));

			rsetAnalise = queResultAnalise.executeQuery();
			// A later result with the same CODCLC replaces the earlier one.
			while (rsetAnalise.next()) {
				Analise analise = new Analise();
				analise.resultado = rsetAnalise.getBigDecimal("RESULTADO");
				analise.idAmostra = rsetAnalise.getString("IDAMOSTRA");
				mapAnalise.put(rsetAnalise.getInt("CODCLC"), analise);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetAnalise);
		}
		Analise germinacao = mapAnalise.get(LINHA_GERMINACAO);
		Analise pureza = mapAnalise.get(LINHA_PUREZA);

		if (!"CREDITO_ICMS".equals(layout)) {
			if (germinacao != null && germinacao.resultado != null)
				complemento.append("%Germ. ").append(StringUtils.padr(germinacao.resultado, 4, " ")).append(" ");
			if (pureza != null && pureza.resultado != null)
				complemento.append("%Pur. ").append(StringUtils.padr(pureza.resultado, 4, " ")).append(" ");
		}
		// Para o tipo de operação 44, inclui o Id da amostra no termo de conformidade

		if ((tipoOperacaoVO.asInt("CODTIPOPER") == 44) && germinacao != null && (germinacao.idAmostra != null)) {
			complemento.append("Termo Conf. ").append(StringUtils.padl(germinacao.idAmostra, 9, ' ')).append(" ");
		}

		return complemento.toString();
	}

	/**
	 * Percentages print as whole numbers followed by % and the composition code, so 65.4 with code
	 * X gives "65%X". Zero percentages are skipped.
	 */
	private String complementoComposicaoTextil() throws Exception {
		ResultSet rsetTGFPCO = null;
		NumberFormat formatPorcentagem = new DecimalFormat("#0");
		StringBuilder composicao = new StringBuilder(64);

		try {
			queTGFPCO.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPCO = queTGFPCO.executeQuery();
			while (rsetTGFPCO.next()) {
				double percentualComposicao = rsetTGFPCO.getDouble("PERCCOMPOSICAO");
				if (percentualComposicao > 0.0) {
					composicao.append(formatPorcentagem.format(percentualComposicao)).append("%");
					composicao.append(rsetTGFPCO.getString("SIGLACOMPOSICAO")).append(" ");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFPCO);
		}
		return composicao.toString().trim();
	}

	/**
	 * Joins the image group code and reference of each row, separated by spaces.
	 */
	private String complementoSimbologiaTextil() throws Exception {
		ResultSet rsetTGFPIM = null;
		StringBuilder simbologia = new StringBuilder(64);

		try {
			queTGFPIM.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPIM = queTGFPIM.executeQuery();
			while (rsetTGFPIM.next()) {
				simbologia.append(rsetTGFPIM.getString("CODGRUPOIMAGEM")).append(rsetTGFPIM.getString("REFERENCIAGRUPO")).append(" ");
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFPIM);
		}
		return simbologia.toString().trim();
	}

	/**
	 * Returns "name: value" for the requested DIFAL/FCP field of the current item,
	 * or an empty string when the value is absent or zero.
	 */
	private String complementoDifalFCP(String nomeComplemento) {
		String valor = "";
		ImpostoItem impostoICMS = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1);
		// DIFAL values are reported only when the partition percentage is positive, and internal
		// FCP only when its percentage is positive. ST FCP comes from the ST row under the same
		// rule.
		if (impostoICMS != null) {
			if (impostoICMS.percPartDifal > 0.0) {
				if ("vBCUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.baseDifal);
				} else if ("pICMSInter".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.aliquotaDifal);
				} else if ("pICMSUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.aliqIntDest);
				} else if ("pICMSInterPart".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.percPartDifal);
				} else if ("vICMSUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.vlrDifalDest);
				} else if ("vICMSUFRemet".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.vlrDifalRem);
				} else if ("vBCFCPUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.baseFcp);
				} else if ("pFCPUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.percFcp);
				} else if ("vFCPUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.vlrFcp);
				}
			}
			if (impostoICMS.percFCPInterno > 0.0) {
				if ("vBCFCP".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.baseFCPInterno);
				} else if ("pFCP".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.percFCPInterno);
				} else if ("vFCP".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.vlrFCPInterno);
				}
			}
		}

		ImpostoItem impostoST = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 2);
		if (impostoST != null && impostoST.percFCPInterno > 0.0) {
			if ("vBCFCPST".equalsIgnoreCase(nomeComplemento)) {
				valor = dfValor2_en.format(impostoST.baseFCPInterno);
			} else if ("pFCPST".equalsIgnoreCase(nomeComplemento)) {
				valor = dfValor2_en.format(impostoST.percFCPInterno);
			} else if ("vFCPST".equalsIgnoreCase(nomeComplemento)) {
				valor = dfValor2_en.format(impostoST.vlrFCPInterno);
			}
		}

		if (!"".equals(valor) && !"0.00".equals(valor)) {
			valor = nomeComplemento + ": " + valor;
		} else {
			valor = "";
		}
		return valor;
	}

	/**
	 * Matches each order label to its movement: the generic label for sales and purchases, the
	 * sale label for 'V' and the purchase label for 'C'.
	 */
	private boolean ehPedido(String nomeVariavel) throws SQLException {
		char tipoMovimento = rsetTGFCAB.getString("TIPMOV").charAt(0);
		boolean ehPedido = false;
		ehPedido |= "N\u00famero do Pedido".equals(nomeVariavel) && "V-C".indexOf(tipoMovimento) > -1;
		ehPedido |= "Nro. Pedido de Venda".equals(nomeVariavel) && tipoMovimento == 'V';
		ehPedido |= "Nro. Pedido de Compra".equals(nomeVariavel) && tipoMovimento == 'C';
		return ehPedido;
	}

	/**
	 * Fills infTmpXmlNFe for the current item: quantity, unit price, return flag and origin,
	 * falling back to the product's origin. It also picks the commercial unit, converts quantity
	 * and price to it, derives the repasse value, applies liquid-value deductions, marks ISS
	 * services, resets totaisItem and loads the item's retained taxes. Must run before
	 * gerarDadosDoProduto and gerarImposto.
	 */
	private void prepararItemDaNota() throws Exception {
		infTmpXmlNFe.qtdNeg = iteAgrupada.getDouble("QTDNEG");
		infTmpXmlNFe.valorUnitario = iteAgrupada.getDouble("VLRUNIT");
		infTmpXmlNFe.indicadorDevolucao = "S".equals(iteAgrupada.getString("INDDEVOLUCAONFCOM"));
		
		infTmpXmlNFe.origProd = StringUtils.getEmptyAsNull(iteAgrupada.getString("ORIGPROD")) == null ? this.produtoVO.asString("ORIGPROD") :  iteAgrupada.getString("ORIGPROD");

		String codVolITE = iteAgrupada.getString("CODVOL");

		if (paramUsaCodVolParc && !StringUtils.isEmpty(iteAgrupada.getString("CODVOLPARC"))) {
			codVolITE = iteAgrupada.getString("CODVOLPARC");
		}

		infTmpXmlNFe.codigoVolume = codVolITE;

		// With the default unit forced, the product's unit is used as the name, but quantity and
		// price stay as negotiated. When the item's unit differs from the product's, quantity and
		// price are converted. Notes tied in TGFVAR to a fiscal coupon (series CF or CUPOMFISCAL)
		// round the converted price to 2 decimals.
		if (paramUSARUNIDPADNFE) {
			infTmpXmlNFe.codigoVolume = StringUtils.getNullAsEmpty(produtoVO.asString("CODVOL"));
		} else if (!iteAgrupada.getString("CODVOL").equals(this.produtoVO.asString("CODVOL"))) {
			BigDecimal codigoProduto = iteAgrupada.getBigDecimal("CODPROD");
			String controle = iteAgrupada.getString("CONTROLE");
			BigDecimal quantidadeRenegociada = BigDecimal.valueOf(infTmpXmlNFe.qtdNeg);
			BigDecimal valorUnitario = BigDecimal.valueOf(infTmpXmlNFe.valorUnitario);

			ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(codigoProduto, iteAgrupada.getString("CODVOL"), controle,
					quantidadeRenegociada, valorUnitario);

			boolean acompanhamentoCupom = (((BigDecimal) NativeSql.getColumnValue(
					"COUNT(1)",
					"TGFCAB C, TGFVAR V, TGFTOP T",
					"C.NUNOTA = V.NUNOTAORIG AND V.NUNOTA=? AND T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND (C.SERIENOTA = 'CF' OR T.CUPOMFISCAL = 'S')",
					new Object[] {iteAgrupada.getBigDecimal("NUNOTA")})).intValue()) > 0;

			infTmpXmlNFe.qtdNeg = montantesVolAlt.getQtdVolAlternativo().doubleValue();
			infTmpXmlNFe.valorUnitario =
					(acompanhamentoCupom ? BigDecimalUtil.getRoundedDouble(montantesVolAlt.getVlrVolAlternativo().doubleValue(), 2) : montantesVolAlt.getVlrVolAlternativo().doubleValue());
		}

		// The item's repasse is the sum over its aggregate tax rows, or the item column when that
		// sum is 0.
		infTmpXmlNFe.vlrRepRed = getTotalRedRepasseItem(iteAgrupada.getInt("SEQUENCIA"));

		if (infTmpXmlNFe.vlrRepRed == 0.0) {
			infTmpXmlNFe.vlrRepRed = iteAgrupada.getDouble("VLRREPRED");
		}

		// Liquid values spread the discount and the repasse per unit; the repasse only without an
		// exoneration motive. Example: price 10, quantity 4, discount 2 and repasse 1 give 10 −
		// 0.5 − 0.25 = 9.25. With quantity 0 the totals are subtracted whole.
		if (temValorLiquidoItemNfe) {
			if (infTmpXmlNFe.qtdNeg == 0.0) {
				if (iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) {
					infTmpXmlNFe.valorUnitario = (infTmpXmlNFe.valorUnitario - iteAgrupada.getDouble("VLRDESC"));
				} else {
					infTmpXmlNFe.valorUnitario = (infTmpXmlNFe.valorUnitario - iteAgrupada.getDouble("VLRDESC")) - infTmpXmlNFe.vlrRepRed;
				}
			} else if (iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) {
				infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario - (iteAgrupada.getDouble("VLRDESC") / infTmpXmlNFe.qtdNeg);
			} else {
				infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario - (iteAgrupada.getDouble("VLRDESC") / infTmpXmlNFe.qtdNeg) -
						(infTmpXmlNFe.vlrRepRed / infTmpXmlNFe.qtdNeg);
			}
		}

		// A service item with CODTRIB 41 counts as an ISS service when the product has no ICMS or
		// the company is in Simples Nacional. addIcmsProdutoTo then omits ICMS.
		infTmpXmlNFe.ehServicoComISS = false;
		if ("S".equals(this.produtoVO.asString("USOPROD")) && iteAgrupada.getInt("CODTRIB") == 41) {
			infTmpXmlNFe.ehServicoComISS = !"S".equals(this.produtoVO.asString("TEMICMS")) || NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO);
		}

		totaisItem = new TotaisItem();

		boolean isImpPorSequencia = true;
		buildImpostosRetidoNota(isImpPorSequencia);
	}

	/**
	 * Produces "(<qty>Pct)" with the item quantity in the configured package unit. This applies
	 * when that unit differs from the item's unit and has a factor other than 0 and 1: 'D' divides
	 * the quantity, anything else multiplies it, so 24 with factor 12 and 'D' gives 2. The
	 * quantity, rounded to 9 decimals, is also added to acumQtdVolAlt. Returns null otherwise.
	 */
	private String prepararPacotes() throws Exception  {
		String controle = iteAgrupada.getString("CONTROLE");
		if (StringUtils.isEmpty(controle)) {
			controle = " ";
		}

		BigDecimal codigoProduto = iteAgrupada.getBigDecimal("CODPROD");

		DynamicVO volumeAlternativoVO = null;

		if (!StringUtils.isEmpty(paramUNIPACITEDANTE) && !paramUNIPACITEDANTE.equals(infTmpXmlNFe.codigoVolume)) {
			volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codigoProduto, paramUNIPACITEDANTE, controle);

			if (volumeAlternativoVO == null) {
				return null;
			}

			double quantidadeVolumeAlternativo = volumeAlternativoVO.asDouble("QUANTIDADE");
			if ((quantidadeVolumeAlternativo > 0) && (quantidadeVolumeAlternativo != 1)) {
				double quantidadeNegociada = iteAgrupada.getDouble("QTDNEG");

				if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA"))) {
					quantidadeNegociada = quantidadeNegociada / quantidadeVolumeAlternativo;
				} else {
					quantidadeNegociada = quantidadeNegociada * quantidadeVolumeAlternativo;
				}

				quantidadeNegociada = BigDecimalUtil.getRoundedDouble(quantidadeNegociada, 9);
				infTmpXmlNFe.acumQtdVolAlt += quantidadeNegociada;

				String qtdFormatada = StringUtils.padl(dfValor2_pt.format(quantidadeNegociada), 6);
				// The formatted quantity is left-padded to 6 characters, and only its last 6 are
				// kept.
				return "(" + qtdFormatada.substring(Math.max(qtdFormatada.length() - 6, 0), qtdFormatada.length()) + "Pct)";
			}
		}

		return null;
	}

	/**
	 * Prefixes "description: " when the company uses complement names. If building that prefix
	 * throws, the bare value is appended instead.
	 */
	private void appendInfoAdicional(StringBuilder buf, String descricao, String s) {
		if (empUsaDescrComplemento && StringUtils.isNotEmpty(descricao)) {
			try {
				appendInfoAdicional(buf, NFeUtils.removeCaracteresEspeciais(descricao).concat(": ").concat(s));
			} catch (Exception e) {
				appendInfoAdicional(buf, s);
			}
		} else {
			appendInfoAdicional(buf, s);
		}
	}

	/**
	 * Empty values are skipped. The separator goes only between entries, never first.
	 */
	private void appendInfoAdicional(StringBuilder buf, String s) {
		if (StringUtils.getEmptyAsNull(s) != null)
			buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
	}

	/**
	 * Builds ideDec for the given company code, using a record loaded here rather than the note's
	 * company.
	 */
	public Element gerarEmitenteDPEC(BigDecimal codigo) throws Exception {
		DynamicVO empresaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codigo);

		Element ideDec = new Element("ideDec");

		XMLUtils.addContentElement(ideDec, "cUF", empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ideDec, "tpAmb", empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM"));
		XMLUtils.addContentElement(ideDec, "verProc", paramVersaoSistema);

		XMLUtils.addContentElement(ideDec, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(ideDec, "IE", NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		return ideDec;
	}

	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		return buildDataHoraTimeZone(dt, null);
	}

	/**
	 * Keeps the date part of dt and takes the time from the current time in the emitter's UF, or
	 * from hora shifted to that UF when given, never earlier than now. The UF offset is appended.
	 * Example: a date at midnight with the UF clock at 14:05:09 gives that date at 14:05:09 plus
	 * the offset.
	 */
	private String buildDataHoraTimeZone(Timestamp dt, Timestamp hora) throws Exception {
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");

		Timestamp hr = null;

		if (hora == null) {
			hr = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));

		} else {
			hr = NfeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
			Timestamp horaAtual = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));
			if (horaAtual.getTime() > hr.getTime()) {
				hr = horaAtual;
			}
		}
		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());

		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));

		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));
		return yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis())) + NfeTimeZone.getInstance().getTimeZoneByUf(uf);
	}

	/**
	 * indIEDest is 9 for foreign recipients or when the company's ICMS classification for this
	 * operation is 'C'. Otherwise it is 2 when the registration is empty or contains "ISENTO", and
	 * 1 in every other case. IE is written for 1, and for 9 only when a domestic recipient has a
	 * real registration.
	 */
	private void addIndicadorIEDestinatario(Element dest, boolean estrangeiro, String inscricaoEstadual) throws Exception {
		String indIEDest = "1";
		if (estrangeiro || "C".equals(ImpostosHelpper.getClassifICMSEmp(empresaVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO))) {
			indIEDest = "9";
		} else {
			if (StringUtils.isEmpty(inscricaoEstadual) || (inscricaoEstadual.toUpperCase().indexOf("ISENTO") > -1))
				indIEDest = "2";
		}

		XMLUtils.addContentElement(dest, "indIEDest", indIEDest);

		if ("1".equals(indIEDest)) {
			XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);

		} else if ("9".equals(indIEDest) && StringUtils.isNotEmpty(inscricaoEstadual) && (inscricaoEstadual.toUpperCase().indexOf("ISENTO") == -1) && !estrangeiro) {
			XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);

		}
	}

	/**
	 * Splits the parameter on commas, trims each entry and keeps the numeric ones. Example: "10,
	 * x,20" gives 10 and 20.
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		String[] nats = paramNATTITNAONOT.split(",");
		for (String nat : nats) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception e) {
				// entries that are not numbers are skipped
			}
		}

		return result;
	}

	private String resolveInscricaoEstadual(boolean fisica) throws Exception {
		String inscricaoEstadual = null;

		if (paramTOPNFEINTEGR.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER"))) {
			inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
		} else {
			String classifIcms = NFeUtils.getClassificacaoICMS(parceiroVO.asString("CLASSIFICMS"), tipoOperacaoVO.asString("CLASSIFICMS"));
			if (fisica && "C-I-X".indexOf(classifIcms) > -1) {
				inscricaoEstadual = "";
			} else {
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(this.parceiroVO.asString("IDENTINSCESTAD"),
						NFeUtils.InscricaoEstadual.DESTINATARIO);
			}
		}
		return inscricaoEstadual;
	}

	/**
	 * Uses the national percentage first, then the imported one. Only when both are zero does it
	 * list the federal, state and municipal parts, each shown when positive. Returns "" when
	 * nothing was added.
	 */
	private String montaTextoCargaMediaItem() throws Exception {
		StringBuffer buf = new StringBuffer();
		if (totaisItem.valorTotalNacTrib > 0) {
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorNacTrib) + "% Nac) ");
		} else if (totaisItem.valorTotalImpTrib > 0) {
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorImpTrib) + "% Imp) ");
		} else {
			if (totaisItem.valorTotalFedNacionalTrib > 0) {
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedNacionalTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedNacionalTrib) + "% Fed Nac) ");
			}
			if (totaisItem.valorTotalFedImportadoTrib > 0) {
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedImportadoTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedImportadoTrib) + "% Fed Imp) ");
			}
			if (totaisItem.valorTotalEstTrib > 0) {
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalEstTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorEstTrib) + "% Est) ");
			}
			if (totaisItem.valorTotalMunTrib > 0) {
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalMunTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorMunTrib) + "% Mun) ");
			}
		}

		if (buf.length() > 0) {
			return "Val. aprox. tributos: " + buf.toString();
		} else {
			return "";
		}
	}

	/**
	 * Stores the det number as the item's SEQUENCIAFISCAL; the third det writes 3. Skipped in
	 * check-only mode, before any item, and for grouped items, whose det covers several sequences.
	 */
	private void updateSeqFiscalItem(ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupado, boolean agruparProdutosNfe) throws Exception {
		if (!geracaoApenasXmlConferencia && numeroItem > 0 && !agruparProdutosNfe) {
			PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] {iteAgrupado.getBigDecimal("NUNOTA"), iteAgrupado.getBigDecimal("SEQUENCIA")});
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("SEQUENCIAFISCAL", BigDecimal.valueOf(numeroItem));
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	/**
	 * Writes the FCP percentage and value when the percentage is positive, and adds the value to
	 * the note's FCP total. CST 51 with version 121 also splits the deferral: FCP 10.00 at 40%
	 * deferral gives vFCPDif 4.00 and vFCPEfet 6.00.
	 */
	private void addValoresIcmsFcpInterno(Element icms, ImpostoItem impostoItem, int cst) throws Exception {
		if (impostoItem.percFCPInterno > 0) {
			XMLUtils.addContentElement(icms, "pFCP", dfValor4_en.format(impostoItem.percFCPInterno));
			XMLUtils.addContentElement(icms, "vFCP", dfValor2_en.format(impostoItem.vlrFCPInterno));

			if ((cst == 51) && utilizaNovaConfigNTV121) {
				XMLUtils.addContentElement(icms, "pFCPDif", dfValor4_en.format(impostoItem.percDiferimento));
				XMLUtils.addContentElement(icms, "vFCPDif", dfValor2_en.format(impostoItem.vlrFCPInterno * (impostoItem.percDiferimento / 100)));
				XMLUtils.addContentElement(icms, "vFCPEfet",
						dfValor2_en.format(impostoItem.vlrFCPInterno - (impostoItem.vlrFCPInterno * (impostoItem.percDiferimento / 100))));
			}

			totaisItens.totalIcmsFcpInterno += impostoItem.vlrFCPInterno;
		}
	}

    /**
     * Codes written to finNFCom. addIdeTo picks one, and addFat and addSubTo compare against them.
     */
    interface FinalidadeEmissao {
        int NORMAL = 0;
        int SUBSTITUICAO = 3;
        int AJUSTE = 4;
    }

	/**
	 * Maps the unit to the partner's own code. Hits are cached per note under "partner-unit". A
	 * miss is not cached, so it is queried again for the next item with the same unit.
	 */
	private String getCodigoVolumePorParceiro(String codigoVolume) throws Exception {
		String result = codigoVolume;

		ResultSet rsetCodigoVolume = null;

		String key = rsetTGFCAB.getBigDecimal("CODPARC") + "-" + codigoVolume;

		if (cacheVolumesPorParceiro.containsKey(key))
			result = cacheVolumesPorParceiro.get(key);
		else {
			try {
				queTGFUNP.setNamedParameter("CODPARC", rsetTGFCAB.getBigDecimal("CODPARC"));
				queTGFUNP.setNamedParameter("CODVOL", codigoVolume);

				rsetCodigoVolume = queTGFUNP.executeQuery();

				if (rsetCodigoVolume.next() && StringUtils.isNotEmpty(rsetCodigoVolume.getString("CODVOLPARC"))) {
					result = rsetCodigoVolume.getString("CODVOLPARC");
					cacheVolumesPorParceiro.put(key, result);
				}
			} finally {
				JdbcUtils.closeResultSet(rsetCodigoVolume);
			}
		}

		return result;
	}

	/**
	 * Gathers the liquid-value settings of the header, the partner, the operation type and the
	 * company, in their NF-e and NFC-e variants, and lets ComercialUtils decide.
	 */
	private boolean temValorLiquidoItemNfe() throws Exception {
		ValorLiqItemNotaFiscal valorLiqItemNF = new ValorLiqItemNotaFiscal();

		valorLiqItemNF.setCodModDoc(this.tipoOperacaoVO.asInt("CODMODDOC"));
		valorLiqItemNF.setVlrLiqItemCab(this.rsetTGFCAB.getString("VLRLIQITEMNFE"));

		valorLiqItemNF.setVlrLiqItemNFeParceiro(parceiroVO.asString("VLRLIQITEMNFE"));
		valorLiqItemNF.setVlrLiqItemNFCeParceiro(parceiroVO.asString("VLRLIQITEMNFCE"));

		valorLiqItemNF.setVlrLiqItemTop(this.tipoOperacaoVO.asString("VLRLIQITEMNFE"));

		valorLiqItemNF.setVlrLiqItemNFeEmpresa(this.empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE"));
		valorLiqItemNF.setVlrLiqItemNFCeEmpresa(this.empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFCE"));

		return ComercialUtils.temValorLiquidoItemNfe(valorLiqItemNF);
	}

	/**
	 * The value computed for the note loaded last.
	 */
	public boolean hasValorLiquidoItemNfe() {
		return temValorLiquidoItemNfe;
	}

	private boolean somaImpRetVlrNota() {
		// Sem lista de UFs configurada, mantenha comportamento original
		if (StringUtils.isEmpty(paramUFsSomamImpostosRetidosNota)) {
			return paramSomaImpRetVlrNota;
		}

		// Se a empresa não for encontrada, mantendo comportamento original
		if (empresaVO == null) {
			return paramSomaImpRetVlrNota;
		}

		// Se a lista de UFs está configurada, então verificar se a UF da empresa
		// está na lista, se não estiver então devemos sobrescrever a configuração
		// original do parâmetro SOMAIMPRETVLRNOTA
		if (paramUFsSomamImpostosRetidosNota.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1) {
			// Example: with the list "SP,RJ", an emitter in MG gets false. The check is a
			// substring search.
			return false;
		}

		return paramSomaImpRetVlrNota;
	}

	/**
	 * Builds, on every call, a list of two CNPJ strings that gerarDadosDoProduto compares with the
	 * trimmed company CGC.
	 */
	private List<String> empresasComTermoResponsabilidadeCodProdDif() {
		List<String> cnpjs = new ArrayList<String>();

		cnpjs.add("20465785000347");
		cnpjs.add("83475913000272");

		return cnpjs;
	}

	/**
	 * Uses the full legal name when USARAZAOSOCIAL is set to anything other than 'R' and the full
	 * name is non-empty; otherwise the short legal name. Either one is cleaned of special
	 * characters.
	 */
	private String getRazaoSocialEmpresa(DynamicVO empresaVO) throws Exception {
		String razaoSocial;

		if (empresaVO.asString("USARAZAOSOCIAL") != null && !"R".equals(empresaVO.asString("USARAZAOSOCIAL"))
				&& StringUtils.getEmptyAsNull(empresaVO.asString("RAZAOSOCIALCOMPLETA")) != null) {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIALCOMPLETA"));
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL"));
		}

		return razaoSocial;
	}

	/**
	 * Starts from the number of decimals shown by dfValor10_en and adds one decimal at a time
	 * until quantity times price, rounded to cents, is within a cent of vProd, never going past 10
	 * decimals. Example: vProd 10.00, quantity 3 and price 3.33 give 9.99, so 3 decimals are
	 * tried; 3.333 times 3 rounds to 10.00, and 3.333 is returned. Without any retry, the input
	 * price is returned.
	 */
	private double getValorItemNFe(BigDecimal codigoProduto, String descrProd, String codigoVolume, double vProd,
			double valorUnitario, double quantidade) throws Exception {
		double valorItem = valorUnitario;

		if (paramDivideVlrTotQtdNeg && (quantidade > 0)) {
			boolean calculou = false;

			String strVlrUnit = dfValor10_en.format(valorUnitario);
			double vlrUnit = valorUnitario;
			int pos = strVlrUnit.indexOf(".") + 1;
			int decimais = (pos == 0) ? 0 : strVlrUnit.length() - pos;

			double diferenca = Math.abs(BigDecimalUtil.getRoundedDouble(
					BigDecimalUtil.getRoundedDouble(vlrUnit * quantidade, 2) - vProd, 2));

			// O Valor Unitário não pode ter mais que 10 casas decimais
			if (decimais >= 10 && diferenca >= 0.01) {
				// Starting at 9 lets the loop try the tenth decimal once.
				decimais = 9;
			}

			while (decimais >= 0 && decimais < 10 && diferenca >= 0.01) {
				calculou = true;
				decimais++;
				vlrUnit = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume,
						vProd, quantidade), decimais);

				diferenca = Math.abs(BigDecimalUtil
						.getRoundedDouble(BigDecimalUtil.getRoundedDouble(vlrUnit * quantidade, 2) - vProd, 2));
			}

			if (calculou) {
				valorItem = BigDecimalUtil.getRoundedDouble(
						calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, quantidade), decimais);
			}
		}

		return valorItem;
	}

	/**
	 * Builds gFat from the note's first financial record, except for adjustment notes; without a
	 * financial record nothing is added. The competence is the record's date as year and month,
	 * the usage period runs from the first to the last day of that month, and dVencFat is the due
	 * date. A missing barcode line is filled with a fixed digit string in homologation and stops
	 * generation in production. PIX goes inside gFat.
	 */
	private void addFat(Element infNfe) throws Exception {
		if (FinalidadeEmissao.AJUSTE != finalidade) {

			Element fat = new Element("gFat");

			Collection finCollection = cabVO.asCollection("Financeiro");

			if (finCollection == null)
				return;

			Iterator it = finCollection.iterator();

			if (it == null || !it.hasNext())
				return;

			Object fin = it.next();

			if (fin == null)
				return;

			DynamicVO finVO = (DynamicVO) fin;

			Timestamp refatcon = finVO.asTimestamp("DTNEG");

			// Both dates are required. requiredFieldException always throws, so the code below
			// never sees them null.
			if (StringUtils.isEmpty(refatcon)) {
				requiredFieldException("Ref. Faturamento do Contrato");
			}

			Timestamp dtvenc = finVO.asTimestamp("DTVENC");

			if (StringUtils.isEmpty(dtvenc)) {
				requiredFieldException("Dt. Vencimento");
			}

			Timestamp dtIniContrato = TimeUtils.getMonthStart(refatcon);
			Timestamp dtFinContrato = TimeUtils.getMonthEnd(refatcon);

			String linhaDigitavel = finVO.asString("LINHADIGITAVEL");

			if (StringUtils.isEmpty(linhaDigitavel)) {
				if (homologacao) {
					linhaDigitavel = "111111111111111111111111111111111111111111111111";
				} else {
					requiredFieldException("Linha digitável do código de barras");
				}
			}

			String refatconValue = yyyyMMFormat.format(new Date(refatcon.getTime()));
			String dtvencValue = yyyyMMddHifenFormat.format(new Date(dtvenc.getTime()));
			String dPerUsoIni = yyyyMMddHifenFormat.format(new Date(dtIniContrato.getTime()));
			String dPerUsoFim = yyyyMMddHifenFormat.format(new Date(dtFinContrato.getTime()));

			XMLUtils.addContentElement(fat, "CompetFat", refatconValue);
			XMLUtils.addContentElement(fat, "dVencFat", dtvencValue);
			XMLUtils.addContentElement(fat, "dPerUsoIni", dPerUsoIni);
			XMLUtils.addContentElement(fat, "dPerUsoFim", dPerUsoFim);
			XMLUtils.addContentElement(fat, "codBarras", linhaDigitavel);

			addPix(fat, finVO);

			infNfe.addContent(fat);
		}
	}

	// Autorizados para o download do XML
	@SuppressWarnings("rawtypes")
	private void addAutXML(Element infNfe) throws Exception {
		List<String> cgcList = new ArrayList<String>();
		int contador = 0;
		String cnpjDestinatario = StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).trim();

		// A opcao de parceiro autorizado ao acesso sobrepoe o envio de XML ao contador
		if (existeParceiroAutorizadoAoAcessoXMLNFe()) {
			contador = montarAutXMLDeParceiroAutorizado(infNfe, cnpjDestinatario, cgcList);
		} else {

			// Contador da empresa
			Element autXML = null;
			String tagCpfCnpj = "CPF";
			String valCpfCnpj = "";

			if (empresaVO.asBoolean("EmpresaFinanceiro.ENVRESPCONTNFE")) {
				if ((empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODPARCCTB").doubleValue() != 0)
						&& (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF")))) {
					valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF");
					if (!"F".equals(empresaVO.asString("EmpresaFinanceiro.Parceiro.TIPPESSOA"))) {
						tagCpfCnpj = "CNPJ";
					}
				} else if (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR"))) {
					valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR");
				}

				if (StringUtils.isNotEmpty(valCpfCnpj) && !cnpjDestinatario.equals(valCpfCnpj)
						&& !cgcList.contains(valCpfCnpj)) {
					autXML = new Element("autXML");
					XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);

					infNfe.addContent(autXML);

					contador++;
				}
			}

			try {

				JapeWrapper autorizadosDAO = JapeFactory.dao("AutorizacaoXmlNFe");
				JapeWrapper parceirosDAO = JapeFactory.dao("Parceiro");

				// Buscar autorizados da nota
				Collection<DynamicVO> autorizadosVOs = autorizadosDAO
						.find("NUNOTA = " + rsetTGFCAB.getBigDecimal("NUNOTA"));
				for (DynamicVO autorizacaoVO : autorizadosVOs) {

					if (contador >= 10) {
						break;
					}

					if (parceiroVO.asBigDecimal("CODPARC").compareTo(autorizacaoVO.asBigDecimal("CODPARC")) != 0) {

						DynamicVO parceiroAutorizadoVO = parceirosDAO
								.findOne("CODPARC = " + autorizacaoVO.asBigDecimal("CODPARC"));

						valCpfCnpj = parceiroAutorizadoVO.asString("CGC_CPF");
						tagCpfCnpj = "F".equals(parceiroAutorizadoVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";

						if (StringUtils.isNotEmpty(valCpfCnpj) && !cnpjDestinatario.equals(valCpfCnpj)
								&& !cgcList.contains(valCpfCnpj)) {
							autXML = new Element("autXML");
							XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);

							infNfe.addContent(autXML);

							contador++;
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Autorizados cadastrados no parceiro
		if (contador < 10) {
			addAutorizadosXMLParceiro(10 - contador, infNfe, cgcList);
		}
	}

	/**
	 * Builds infAdic. infAdFisco receives the note observation when the operation type is listed
	 * in TOPSOBSFISCO; otherwise it receives the observation of reversal notes and the standard
	 * observation. Internal FCP data follows in both cases. infCpl gathers the transport plate,
	 * the observation, the tax-total text, DIFAL, FCP, the delivery contact, the data model and
	 * the FETHAB message, cleaned of special characters. infAdic is added only when it has a
	 * child.
	 */
	private void addInformacoesAdicionaisTo(Element infNfe) throws Exception {
		// TAG - Informacoes adicionais
		Element infAdic = new Element("infAdic");

		// Observacao padrao
		String obsPadrao = getObservacaoPadrao(rsetTGFCAB.getInt("CODOBSPADRAO"));

		// infCpl
		String observacao = rsetTGFCAB.getString("OBSERVACAO");

		if (observacao != null) {
			observacao = ComercialNFEUtils.trocaCaracterPorEspaco(observacao);
		}

		// NF-e de estorno
		boolean isNfeEstorno = "S".equals(tipoOperacaoVO.asString("NFEESTORNO"));

		// infAdFisco
		StringBuffer infAdFisco = new StringBuffer();

		//verifica se a top esta cadastrada no parametro TOPSOBSFISCO
		boolean topNoParametro = false;
		JapeWrapper ParametroDAO = JapeFactory.dao("ParametroSistema");
		DynamicVO parametro = ParametroDAO.findByPK("TOPSOBSFISCO", 0);
		if (parametro != null) {
			// Splitting on non-digits turns "10, 20" into "10", "" and "20". The operation code
			// must match one of them exactly.
			String[] listaTops = parametro.asString("TEXTO").split("[^0-9]");

			if (listaTops.length > 0 && Arrays.asList(listaTops)
					.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER").toString())) {
				topNoParametro = true;
			}
		}

		if (topNoParametro) {
			//ESSE BLOCO VAI ENTRAR APENAS QUANDO A TOP ESTIVER CONFIGURADA NO PARAMETRO TOPSOBSFISCO

			appendInfoAdicional(infAdFisco, observacao);

		} else {

			if (isNfeEstorno) {
				// Na nota de estorno a observacao vai para infAdFisco

				appendInfoAdicional(infAdFisco, ComercialNFEUtils.trocaCaracterPorEspaco(observacao));
			}

			if (!StringUtils.isEmpty(obsPadrao)) {
				appendInfoAdicional(infAdFisco, ComercialNFEUtils.trocaCaracterPorEspaco(obsPadrao));
			}
		}

		adicionaDadosFCPInterno(infAdFisco);

		if (infAdFisco.length() > 0) {
			XMLUtils.addContentElement(infAdic, "infAdFisco", infAdFisco.toString());
		}

		// infAdicional
		StringBuffer infAdicional = new StringBuffer();

		if (incluirPlacaComplementoItem) {
			DynamicVO transportadoraVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { getParceiroTransportadora() });

			VeiculoTransportador veiculoTransportador = veiculoTransportador();

			StringBuilder placaComplementoItem = new StringBuilder();
			placaComplementoItem.append(StringUtils.getNullAsEmpty(veiculoTransportador.placa)).append("/")
					.append(StringUtils.getNullAsEmpty(transportadoraVO.asString("RAZAOSOCIAL"))).append("/")
					.append(StringUtils.getNullAsEmpty(veiculoTransportador.siglaUf)).append("/")
					.append(StringUtils.getNullAsEmpty(transportadoraVO.asString("IDESTRANGEIRO"))).append("/")
					.append(StringUtils.getNullAsEmpty(transportadoraVO.asString("Cidade.NOMECID"))).append(". ");

			infAdicional.append(placaComplementoItem);
		}

		if (!isNfeEstorno && paramENVOBSNFE && !StringUtils.isEmpty(observacao)) {
			infAdicional.append(observacao.trim());
		}

		// Adiciona observação "Total aproximado de tributos da nota: R$<valorTotalTributos>"
		// Essa determinação valerá caso o modelo de dados adicionais estiver em branco
		String dadosAdicionaisModeloTXT = prepararModeloDadosAdicionais();

		// When the model text contains the placeholder, the placeholder is replaced by the note's
		// tax text. Without a model, the text goes to infCpl only when the total is positive, in
		// the calculated or the per-item form.
		String variavelTotalTributosNfe = "&tottributosnfe";
		boolean imprimirTotTributosNfeModeloAdicional = StringUtils.isNotEmpty(dadosAdicionaisModeloTXT)
				&& dadosAdicionaisModeloTXT.toLowerCase().contains(variavelTotalTributosNfe);
		if (imprimirTotTributosNfeModeloAdicional
				|| (StringUtils.isEmpty(dadosAdicionaisModeloTXT) && totaisItens.somaValorTotalTributos > 0d)) {

			if (imprimirTotTributosNfeModeloAdicional) {
				StringBuffer buf = new StringBuffer(dadosAdicionaisModeloTXT);
				StringUtils.replaceString(variavelTotalTributosNfe, montaTextoCargaMediaTotalNota(), buf, true);
				dadosAdicionaisModeloTXT = buf.toString();
			} else if (isIncluirElemvTotTribCalculado) {
				appendInfoAdicional(infAdicional, montaTextoCargaMediaTotalNota());

			} else if (incluirInfAdVlrTotalTributosComplementoItem) {
				appendInfoAdicional(infAdicional,
						"Total aproximado de tributos da nota: " + "R$"
								+ dfValor2_en.format(totaisItens.somaValorTotalTributos));
			}

		}

		// Adiciona dados do difal
		if (totaisItens.temDifal) {
			appendInfoAdicional(infAdicional, montaTextoInfAdicionaisDifal());
		}

		// Adiciona dados do FCP interno em infCpl
		if (paramImprFcpInfCpl) {
			adicionaDadosFCPInterno(infAdicional);
		}

		// Adiciona informação de contato de entrega
		boolean temContatoEntrega = rsetTGFCAB.getInt("CODCONTATOENTREGA") != 0;
		if (temContatoEntrega) {
			appendInfoAdicional(infAdicional, montaTextoContatoEntrega());
		}

		appendInfoAdicional(infAdicional, dadosAdicionaisModeloTXT);

		appendInfoAdicional(infAdicional, StringUtils.getEmptyAsNull(getMsgAdicionalFETHAB(rsetTGFCAB)));

		if (infAdicional.length() > 0) {
			String informacoesAdicionais = ComercialNFEUtils.trocaCaracterPorEspaco(infAdicional.toString());
			informacoesAdicionais = NFeUtils.removeCaracteresEspeciais(informacoesAdicionais);
			XMLUtils.addContentElement(infAdic, "infCpl", informacoesAdicionais);
		}

		// Se houve criação de nós em infAdic, então adiciona este elemento como filho
		// de infNfe.
		if (!infAdic.getChildren().isEmpty()) {
			infNfe.addContent(infAdic);
		}
	}

	/**
	 * Fixed responsible-technician block, identical for every note, appended last.
	 */
	private void addGRespTec(Element infNfe) {
		Element infRespTec = new Element("gRespTec");
		XMLUtils.addContentElement(infRespTec, "CNPJ", "26314062000161");
		XMLUtils.addContentElement(infRespTec, "xContato", "Maria Exemplo");
		XMLUtils.addContentElement(infRespTec, "email", "contato@empresa.example");
		XMLUtils.addContentElement(infRespTec, "fone", "1100000000");

		infNfe.addContent(infRespTec);
	}

	/**
	 * Called for each item, but only the first call adds gSub, and only for substitution notes. A
	 * model 62 origin is referenced by its key. Models 21 and 22 are referenced through gNF:
	 * issuer CNPJ, model, series padded to 3 with zeros, number, and the competence and line hash
	 * from TGFNFTMESTRE for this company's normal emission. motSub comes from TGFSUB for this
	 * note.
	 */
	private void addSubTo(Element infNfcom) throws Exception {
		if (this.finalidade == FinalidadeEmissao.SUBSTITUICAO) {

			if (infNfcom.getChild("gSub") != null) {
				return;
			}

			BigDecimal nuNotaOrigem = cabVO.asBigDecimalOrZero("NUNOTASUB");
			DynamicVO notaOrigem = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNotaOrigem });
			Integer codModDocOrigem = notaOrigem.asInt("TipoOperacao.CODMODDOC");

			Element sub = new Element("gSub");

			// gSub is attached before its children are filled, so it already sits ahead of the det
			// being built.
			infNfcom.addContent(sub);

			if (codModDocOrigem == 62) {
				XMLUtils.addContentElement(sub, "chNFCom", notaOrigem.asString("CHAVENFCOM"));
			} else if (Arrays.asList(21, 22).contains(codModDocOrigem)) {
				Element gnf = new Element("gNF");

				String cpfCnpj = StringUtils.getNullAsEmpty(notaOrigem.asString("Empresa.CGC")).trim();
				XMLUtils.addContentElement(gnf, "CNPJ", cpfCnpj);
				XMLUtils.addContentElement(gnf, "mod", codModDocOrigem);
				XMLUtils.addContentElement(gnf, "serie", StringUtils.padl(notaOrigem.asString("SERIENOTA"), 3, '0'));
				XMLUtils.addContentElement(gnf, "nNF", notaOrigem.asBigDecimal("NUMNOTA"));

				Timestamp dtRef = NativeSql.getTimestamp("DTREF", "TGFNFTMESTRE",
						"NUNOTA = ? AND FINALIDADE = ? AND CODEMP = ?",
						new Object[] { nuNotaOrigem, TipoEmissaoNFCom.NORMAL.getCodigo(),
								getCodigoEmpresaNotaGerada() });

				XMLUtils.addContentElement(gnf, "CompetEmis", StringUtils.formatTimestamp(dtRef, "yyyyMM"));

				String hashMd5 = NativeSql.getString("MD5LINHA", "TGFNFTMESTRE",
						"NUNOTA = ? AND FINALIDADE = ? AND CODEMP = ?",
						new Object[] { nuNotaOrigem, TipoEmissaoNFCom.NORMAL.getCodigo(),
								getCodigoEmpresaNotaGerada() });
				XMLUtils.addContentElement(gnf, "hash115", hashMd5);

				sub.addContent(gnf);
			}

			String motivoSubstituicao = NativeSql.getString("CODIGO", "TGFSUB", "NUNOTA = ?",
					cabVO.asBigDecimal("NUNOTA"));

			XMLUtils.addContentElement(sub, "motSub", motivoSubstituicao);
		}
	}

	/**
	 * Always throws, with "Campo obrigatório não informado: " followed by the label. Callers use
	 * it as a check that stops generation.
	 */
	private static void requiredFieldException(String fieldName) throws Exception {
        throw new Exception("Campo obrigatório não informado: {fieldName}".replace("{fieldName}", fieldName));
	}
}
