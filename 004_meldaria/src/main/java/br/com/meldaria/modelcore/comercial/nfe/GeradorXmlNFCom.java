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

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

/**
 * The constructor is private, so instances come only from here; the facade is set before the
 * parameters and queries are initialized.
 */
public static GeradorXmlNFCom getInstance() throws Exception {
        GeradorXmlNFCom gerador = new GeradorXmlNFCom();
        gerador.dwfFacade = EntityFacadeFactory.getDWFFacade();

        gerador.inicializaParametros();
        gerador.inicializaQueries();

        return gerador;
    }

    private static final String MSG_ERROR_REQUIRED_FIELD = "Campo obrigatório não informado: {fieldName}";

    private GeradorXmlNFCom() {
        totaisItens = new TotaisItens();
        cachePrecoMedicamento = new HashMap();
        cachePedido = new HashMap();
        tgfDinMemDS = new InMemoryDataSet();
        resumoTGFDIN = new ResumoTGFDIN();
        paramCodAnpCombustiveisRepasseInterestadual = new HashSet<>();
    }

    private NativeSql queContingenciaNFCom;

    @Override
    void inicializaQueries() throws Exception {
        super.inicializaQueries();

        this.queContingenciaNFCom = new NativeSql(jdbc);
        this.queContingenciaNFCom.loadSql(getClass(), "sql/GeradorXmlNFCom_queContingenciaNota.sql");
        // The statement is reused across notes handled by the same instance.
        this.queContingenciaNFCom.setReuseStatements(true);
    }

    /**
     * Closes the shared jdbc session that all the queries run on, so the instance cannot generate
     * XML afterwards.
     */
    public void releaseResources() throws Exception {
        JdbcWrapper.closeSession(jdbc);
    }

    /**
     * Valid only after a note has been loaded; before that, empresaVO is null.
     */
    public BigDecimal getCodigoEmpresaNotaGerada() {
        return this.empresaVO.asBigDecimal("CODEMP");
    }

    public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFCom chaveNFCom) throws Exception {
        return gerarXmlNota(numeroUnicoNota, chaveNFCom, null);
    }

    public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFCom chaveNFCom, Timestamp dhEmiss) throws Exception {
        return gerarXmlNota(numeroUnicoNota, chaveNFCom, dhEmiss, null);
    }

    public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFCom chaveNFCom, Timestamp dhEmiss, String fusoEmissEpec) throws Exception {
        Element nfCom = new Element("NFCom");

        // A missing session property means false; a non-null value must be a Boolean or the cast
        // fails.
        geracaoApenasXmlConferencia = JapeSession.getProperty("geracaoApenasXmlConferencia") != null ? (boolean) JapeSession.getProperty("geracaoApenasXmlConferencia") : false;

        try {
            this.dhEmiss = dhEmiss;
            this.fusoEmissEpec = fusoEmissEpec;
            // The instance keeps per-note state in fields and can be reused for several notes, so
            // everything a previous note left behind is reset before the new header is loaded.
            totaisItens.reset();
            notaTemCFOP6109 = false;
            notaTemCFOPRetornoIndustrializacao = false;
            incluirPlacaComplementoItem = false;
            baseStANTPrimeiroItem = 0;
            obsPadraoItensNota = new HashSet<>();
            infTmpXmlNFe = new InformacoesTmpXmlNFe();
            menorCFODaNota = null;

            // Created on first use, then only cleared, so later notes reuse the same map.
            if (cacheVolumesPorParceiro == null) {
                cacheVolumesPorParceiro = new HashMap();
            } else {
                cacheVolumesPorParceiro.clear();
            }

            iniciaUnidadesAlternativasTributacao();

            // Must run before the steps below: it opens rsetTGFCAB on the header row and loads
            // empresaVO, which they read.
            carregaNota(numeroUnicoNota);
            this.incluirInfAdVlrTotalTributosComplementoItem = false;
            // The total-tax element is emitted only for TIPMOV "V" with the parameter on, and in
            // production only from the DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO day
            // onward; in homologation the date is ignored.
            this.incluirElemVlrTotalTributos = MGECoreParameter.getParameterAsBoolean("com.nfe.gerar.total.tributacao")
                    && "V".equals(rsetTGFCAB.getString("TIPMOV"))
                    && (homologacao || TimeUtils.getToday() >= DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO);

            this.incluirElemVlrTotalTributosFonte = (String) MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media");
            this.isIncluirElemVlrTotalTributosFonte = "".equals(this.incluirElemVlrTotalTributosFonte);

            // With no active NotaTecnicaNFe row, the legacy VERSAONT field decides: the latest
            // version is used only if VERSAONT is 0 or 9999 and paramDtInicioUltimaNT is null or
            // already past.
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

            // Must follow the block above, since two of these checks read utilizaUltimaVersaoNT.
            utilizaNovaConfigNTV110V130 = validaNovaConfigNTV110V130();
            utilizaNovaConfigNTV121 = validaNovaConfigNTV121();
            utilizaNovaConfigNTV100 = validaNovaConfigNTV100();

            // Every item-level query is bound to this note before the loaders below run them.
            queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
            queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

            this.paramSomarVlrIiEmVlrOutrosVlrNota = TipoSomaIiNotaNacionalizacao.findByOrdem(rsetTGFCAB.getBigDecimal("SUMVLRIIOUTNOTA"));
            this.paramSomarVlrPisCofinsEmVlrOutrosVlrNota = TipoSomaPisCofinsNotaNacionalizacao.findByOrdem(rsetTGFCAB.getBigDecimal("SOMPISCOFNFENAC"));
            this.paramSomarVlrIcmsEmVlrOutrosVlrNota = TipoSomaIcmsNotaNacionalizacao.findByOrdem(rsetTGFCAB.getBigDecimal("SOMICMSNFENAC"));

            // Order matters: taxes, then items and their complements, and only then the XML tree
            // is built from the loaded data.
            carregaImpostosNota2(numeroUnicoNota);
            carregarIteProdutosAcabados(numeroUnicoNota);
            prepararCurtoCircuitos(numeroUnicoNota);
            carregaComplementosItens();

            addInfNfCom(nfCom, chaveNFCom);

        } finally {
            JdbcUtils.closeResultSet(rsetTGFCAB);
            JdbcUtils.closeResultSet(rsetTGFITE);
        }

        // Applied after the whole tree is built so every descendant gets the NFCom namespace.
        XMLUtils.setNamespaceRecursively(nfCom, Constants.NAMESPACE_NFCOM);

        return nfCom;
    }

    /**
     * True if any NotaTecnicaNFe row is active. Each active row turns utilizaUltimaVersaoNT off
     * and sets the flag for its VERSAONT code "1" to "5"; an active row with another code still
     * counts. Flags are only ever set to true here.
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
     * Runs once per instance: once the cache exists, both it and cfopsExportacao are kept for
     * later notes. Entries are keyed by CODPROD, so a later volume of the same product replaces an
     * earlier one.
     */
    private void iniciaUnidadesAlternativasTributacao() throws Exception {
        if (cacheUnidadesAlternativasTributacao != null) {
            return;
        }

        cacheUnidadesAlternativasTributacao = new HashMap();

        FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.UNIDTRIB = 'S' OR this.UNTRIBEXPORTACAO = 'S' OR this.DESCRUNTRIBEXPORT IS NOT NULL");
        finder.setMaxResults(-1);
        Collection<DynamicVO> volumesAlternativos = dwfFacade.findByDynamicFinderAsVO(finder);

        for (DynamicVO volumeAlternativoVO : volumesAlternativos) {
            cacheUnidadesAlternativasTributacao.put(volumeAlternativoVO.asBigDecimal("CODPROD"), volumeAlternativoVO);
        }

        // Exportações Diretas
        cfopsExportacao = new HashSet<Integer>();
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

    private boolean validaNovaConfigNTV110V130() {
        // Both v110 and v130 must be enabled, unless the latest version is in use.
        return (utilizaNtNfe2021004v110 && utilizaNtNfe2021004v130) || utilizaUltimaVersaoNT;
    }

    private boolean validaNovaConfigNTV121() {
        return utilizaNtNfe2020005v121 || utilizaUltimaVersaoNT;
    }

    private boolean validaNovaConfigNTV100() {
        // Unlike the others, only an explicit v100 row enables this; utilizaUltimaVersaoNT does
        // not.
        return utilizaNtNfe2022003v100;
    }

    /**
     * Throws IllegalArgumentException when the note does not exist. rsetTGFCAB stays open on the
     * header row and is closed by the caller.
     */
    private void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException {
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

        // A partner without an ICMS classification is rejected, except for TIPMOV "T".
        if ((StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null) && !"T".equals(rsetTGFCAB.getString("TIPMOV"))) {
            throw new Exception("Parceiro " + parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique.");
        }
        parceiroTemSuframa = StringUtils.getEmptyAsNull(parceiroVO.asString("ComplementoParc.CODSUFRAMA")) != null;

        homologacao = "2".equals(empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM"));

        temValorLiquidoItemNfe = temValorLiquidoItemNfe();

        atualizaQueTGFITE();
    }

    /**
     * The SQL text is rebuilt from the stored templates on every note, so sections enabled for a
     * previous note do not carry over.
     */
    private void atualizaQueTGFITE() throws Exception {
        queTGFITE.resetSqlBuf();
        queTGFITE.appendSql(this.sqlQueTGFITE.toString());
        queTGFDIN.resetSqlBuf();
        queTGFDIN.appendSql(this.sqlQueTGFDIN.toString());

        tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), rsetTGFCAB.getString("SERIENOTA"));
        // Any other print type enables neither IMPITENSNFE section.
        if (tipoImpItensNota == 0) {
            queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
            queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
        } else if (tipoImpItensNota == 1) {
            queTGFITE.removeSQLComment("IMPITENSNFE_UM");
            queTGFDIN.removeSQLComment("IMPITENSNFE_UM");
        }

        agruparProdutosNfe = ComercialUtils.agruparProdutosNfe(tipoOperacaoVO, rsetTGFCAB.getString("SERIENOTA"));

        // When grouping, values 0, 5 to 8 and 11 fall to the ORDITENS_UM branch. Cases 3 and 4 add
        // no ITE.CODPROD; the others append it ahead of the fixed column list below.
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
            // Always appended when grouping, after any ITE.CODPROD, so the enabled section must
            // leave the SQL ending where a column list can continue.
            queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");

        } else {
            // Unknown values fall back to ORDITENS_ZERO; LIGACAO_PRODUTO is enabled only for 1, 2,
            // 4 and 8 to 10.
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

}
