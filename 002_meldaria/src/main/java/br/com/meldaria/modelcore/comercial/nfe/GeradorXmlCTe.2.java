package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class GeradorXmlCTe {
    private int paramCODTABPMC;
    protected NativeSql queTGFCAB;
    protected NativeSql queTGFDIN;
    protected NativeSql queTGFECF;
    protected NativeSql queTGFITE;
    protected NativeSql queOBSITE;
    private NativeSql queCFOP;
    protected NativeSql queTotIcmsTGFITE;
    private NativeSql queTotIcms060TGFITE;
    protected NativeSql queTGFNCT;
    private NativeSql queTGFUTR;
    private NativeSql queTGFIGTVE;
    private NativeSql queTGFCGTVE;
    private NativeSql queTGFUCA;
    protected NativeSql queTGFDANT;
    private NativeSql queTGFSEG;
    private NativeSql queTotalTGFNCT;
    private NativeSql queTGFUNM;
    private NativeSql queTGFUNM_CTEOS;
    private NativeSql queTGFITE_PA;
    private NativeSql queryNOTAORIG;
    protected NativeSql queryCTeORIG;
    private NativeSql queryNFeAnulacaoORIG;
    private NativeSql queTGFLOT;
    private NativeSql queTGFEST;
    private NativeSql queTGFCABOrigem;
    protected NativeSql queTGFIDI;
    protected NativeSql queTGFIAD;
    protected NativeSql queTGFIII;
    protected NativeSql queTGASAF;
    private NativeSql queTemTGFIDI;
    private NativeSql queTemTGFIII;
    private NativeSql queTGFTAB;
    protected NativeSql queContingenciaNota;
    private NativeSql quePedidoItem;
    protected NativeSql queSafra;
    private NativeSql queTGFPCO;
    private NativeSql queTGFPIM;
    private NativeSql queGrandesCargas;
    private NativeSql queTGFDGC;
    private NativeSql queTGFNCE;
    private NativeSql queComponentesVlrPrestacao;
    private NativeSql queTotComponentesVlrPrestacao;
    private NativeSql queMultiplosComponentesVlrPrestacao;
    private NativeSql queTotTGFIII;
    private NativeSql queTotTGFIDI;
    private NativeSql queTGFMOT;
    private NativeSql queIcmsPartilha;
    private NativeSql queTGFIMN;
    private NativeSql queValePedagio;
    private NativeSql queLacre;
    private NativeSql quePercCargaMedTrib;
    protected NativeSql queVReceber;
    private NativeSql queDocAnterior;
    private NativeSql queContainer;
    private NativeSql queQtdContainer;
    protected NativeSql queCredConvICMS;
    private StringBuffer sqlQueTGFITE;
    private StringBuffer sqlQueTGFDIN;
    protected DynamicVO empresaVO;
    protected EntityFacade dwfFacade;
    private JdbcWrapper jdbc;

    /**
     * Must run before any query field is used, with dwfFacade already set. Every query below
     * shares the one session opened here, so releaseResources has to be called once generation
     * ends.
     */
    protected void inicializaQueries() throws Exception {
        jdbc = dwfFacade.getJdbcWrapper();
        jdbc.openSession();

        //Consulta de Header
        queTGFCAB = new NativeSql(jdbc);
        queTGFCAB.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
        queTGFCAB.setReuseStatements(true);

        queTGFITE = new NativeSql(jdbc);
        queTGFITE.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFITE.sql");
        queTGFITE.setReuseStatements(true);
        // The loaded SQL text is copied into a separate buffer right after loading, so this copy
        // is not affected by later edits to the query's own buffer.
        sqlQueTGFITE = new StringBuffer();
        sqlQueTGFITE.append(queTGFITE.getSqlBuf());

        queTGFECF = new NativeSql(jdbc);
        queTGFECF.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFECF.sql");
        queTGFECF.setReuseStatements(true);

        queTGFDIN = new NativeSql(jdbc);
        queTGFDIN.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFDIN.sql");
        queTGFDIN.setReuseStatements(true);
        // As with the item query, the loaded SQL text is copied into a separate buffer right after
        // loading.
        sqlQueTGFDIN = new StringBuffer();
        sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());

        queTGFITE_PA = new NativeSql(jdbc);
        queTGFITE_PA.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFITE_PA.sql");
        queTGFITE_PA.setReuseStatements(true);

        queryNOTAORIG = new NativeSql(jdbc);
        queryNOTAORIG.appendSql(" SELECT VAR.NUNOTAORIG");
        queryNOTAORIG.appendSql(" FROM TGFVAR VAR ");
        // Rows where NUNOTA equals NUNOTAORIG point back at the note itself and are excluded, so
        // only real origin notes come back.
        queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
        queryNOTAORIG.appendSql(" 		VAR.NUNOTA <> VAR.NUNOTAORIG");
        queryNOTAORIG.setReuseStatements(true);

        queryCTeORIG = new NativeSql(jdbc);
        queryCTeORIG.appendSql(" SELECT VAR.NUNOTAORIG");
        queryCTeORIG.appendSql(" FROM TGFVAR VAR ");
        queryCTeORIG.appendSql(" INNER JOIN TGFCAB CTEO ON (CTEO.NUNOTA = VAR.NUNOTAORIG) ");
        // The operation type is joined on both code and DHALTER = DHTIPOPER, so the rules come
        // from the operation version recorded on the origin note, not from its current version.
        queryCTeORIG.appendSql(" INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = CTEO.CODTIPOPER AND TPO.DHALTER = CTEO.DHTIPOPER) ");
        queryCTeORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
        queryCTeORIG.appendSql(" 		VAR.NUNOTA <> VAR.NUNOTAORIG AND");
        // Only origin notes with TIPMOV 'V' and a CTe key are returned, and only when their
        // operation has CTE 'N' or 'E'.
        queryCTeORIG.appendSql(" 		CTEO.TIPMOV = 'V' AND");
        queryCTeORIG.appendSql(" 		CTEO.CHAVECTE IS NOT NULL AND ");
        queryCTeORIG.appendSql(" 		(TPO.CTE = 'N' OR");
        queryCTeORIG.appendSql(" 		TPO.CTE = 'E')");
        queryCTeORIG.setReuseStatements(true);

        //Obter CHAVENFe da NFe que originou este CTe de Substituicao
        queryNFeAnulacaoORIG = new NativeSql(jdbc);
        queryNFeAnulacaoORIG.appendSql(" SELECT NFEO.CHAVENFE ");
        queryNFeAnulacaoORIG.appendSql(" FROM TGFVAR VAR ");
        queryNFeAnulacaoORIG.appendSql(" INNER JOIN TGFCAB NFEO ON (NFEO.NUNOTA = VAR.NUNOTAORIG) ");
        queryNFeAnulacaoORIG.appendSql(" INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = NFEO.CODTIPOPER AND TPO.DHALTER = NFEO.DHTIPOPER) ");
        queryNFeAnulacaoORIG.appendSql(" WHERE VAR.NUNOTA = :CTE_SUBSTITUTO AND");
        queryNFeAnulacaoORIG.appendSql(" 		VAR.NUNOTA <> VAR.NUNOTAORIG AND");
        // The replaced CTe is also linked in TGFVAR, so it is excluded by its number. That leaves
        // only the NFe origin with TIPMOV 'C', a key and an operation with NFE 'T'.
        queryNFeAnulacaoORIG.appendSql(" 		VAR.NUNOTAORIG <> :CTE_SUBSTITUIDO AND");
        queryNFeAnulacaoORIG.appendSql(" 		NFEO.TIPMOV = 'C' AND");
        queryNFeAnulacaoORIG.appendSql(" 		NFEO.CHAVENFE IS NOT NULL AND ");
        queryNFeAnulacaoORIG.appendSql(" 		TPO.NFE = 'T'");
        queryNFeAnulacaoORIG.setReuseStatements(true);

        queTGFLOT = new NativeSql(jdbc);
        queTGFLOT.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFLOT.sql");
        queTGFLOT.setReuseStatements(true);

        queTGFEST = new NativeSql(jdbc);
        queTGFEST.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFEST.sql");
        queTGFEST.setReuseStatements(true);

        // This loads the same SQL file as queTGFCAB, but as its own object. Its parameters and
        // reused statement therefore stay apart from the header query while both are open.
        queTGFCABOrigem = new NativeSql(jdbc);
        queTGFCABOrigem.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
        queTGFCABOrigem.setReuseStatements(true);

        queDocAnterior = new NativeSql(jdbc);
        queDocAnterior.loadSql(getClass(), "sql/GeradorXmlCTe_queDocAnteriorRef.sql");
        queDocAnterior.setReuseStatements(true);

        queTGFIDI = new NativeSql(jdbc);
        queTGFIDI.setReuseStatements(true);
        queTGFIDI.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIDI.sql");

        queTGFIAD = new NativeSql(jdbc);
        queTGFIAD.setReuseStatements(true);
        queTGFIAD.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIAD.sql");

        queTGFIII = new NativeSql(jdbc);
        queTGFIII.setReuseStatements(true);
        queTGFIII.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIII.sql");

        queTGASAF = new NativeSql(jdbc);
        queTGASAF.setReuseStatements(true);
        queTGASAF.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGASAF.sql");

        queTemTGFIDI = new NativeSql(jdbc);
        queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
        queTemTGFIDI.setReuseStatements(true);

        queTemTGFIII = new NativeSql(jdbc);
        queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
        queTemTGFIII.setReuseStatements(true);

        queTotTGFIII = new NativeSql(jdbc);
        queTotTGFIII.appendSql("SELECT SUM(VLRDESPADUA) AS VLRDESPADUA");
        queTotTGFIII.appendSql(" FROM TGFIII");
        queTotTGFIII.appendSql(" WHERE NUNOTA = :NUNOTA");
        // SEQUENCIA 0 totals every item of the note, and any other value totals just that item.
        // SUM yields null when no row matches.
        queTotTGFIII.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
        queTotTGFIII.setReuseStatements(true);

        queTotTGFIDI = new NativeSql(jdbc);
        queTotTGFIDI.appendSql("SELECT SUM(VLRPISIMP) AS VLRPISIMP");
        queTotTGFIDI.appendSql(", SUM(VLRCOFINSIMP) AS VLRCOFINSIMP");
        queTotTGFIDI.appendSql(" FROM TGFIDI");
        queTotTGFIDI.appendSql(" WHERE NUNOTA = :NUNOTA");
        // SEQUENCIA 0 totals PIS and COFINS over every item, and any other value totals one item.
        // Both sums are null when nothing matches.
        queTotTGFIDI.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
        queTotTGFIDI.setReuseStatements(true);

        queContingenciaNota = new NativeSql(jdbc);
        queContingenciaNota.loadSql(getClass(), "sql/GeradorXmlCTe_queContingenciaNota.sql");
        queContingenciaNota.setReuseStatements(true);

        quePedidoItem = new NativeSql(jdbc);
        quePedidoItem.loadSql(getClass(), "sql/GeradorXmlNFe2_quePedidoItem.sql");
        quePedidoItem.setReuseStatements(true);

        queTGFTAB = new NativeSql(jdbc);
        queTGFTAB.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFTAB.sql");
        queTGFTAB.setReuseStatements(true);
        // CODTAB is bound once, with the value paramCODTABPMC holds at this moment. A later change
        // to the field does not reach this query unless the parameter is set again.
        queTGFTAB.setNamedParameter("CODTAB", paramCODTABPMC);

        queSafra = new NativeSql(jdbc);
        queSafra.loadSql(getClass(), "sql/GeradorXmlNFe2_queSafra.sql");
        queSafra.setReuseStatements(true);

        queTGFPCO = new NativeSql(jdbc);
        queTGFPCO.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFPCO.sql");
        queTGFPCO.setReuseStatements(true);

        queTGFPIM = new NativeSql(jdbc);
        queTGFPIM.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFPIM.sql");
        queTGFPIM.setReuseStatements(true);

        queGrandesCargas = new NativeSql(jdbc);
        queGrandesCargas.loadSql(getClass(), "sql/GeradorXmlNFe2_queGrandeCarga.sql");
        queGrandesCargas.setReuseStatements(true);

        queTGFDGC = new NativeSql(jdbc);
        queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
        queTGFDGC.setReuseStatements(true);

        queTGFNCE = new NativeSql(jdbc);
        queTGFNCE.appendSql("SELECT * FROM TGFNCE WHERE NUNOTA = :NUNOTA");
        queTGFNCE.setReuseStatements(true);

        queComponentesVlrPrestacao = new NativeSql(jdbc);
        queComponentesVlrPrestacao.loadSql(getClass(), "sql/GeradorXmlCTe2_queTGFCSV.sql");
        queComponentesVlrPrestacao.setReuseStatements(true);

        queTotComponentesVlrPrestacao = new NativeSql(jdbc);
        queTotComponentesVlrPrestacao.loadSql(getClass(), "sql/GeradorXmlCTe2_queTotCSV.sql");
        queTotComponentesVlrPrestacao.setReuseStatements(true);

        queMultiplosComponentesVlrPrestacao = new NativeSql(jdbc);
        queMultiplosComponentesVlrPrestacao.loadSql(getClass(), "sql/GeradorXmlCTe2_queTGFMCSV.sql");
        queMultiplosComponentesVlrPrestacao.setReuseStatements(true);

        queTotIcmsTGFITE = new NativeSql(jdbc);
        queTotIcmsTGFITE.loadSql(getClass(), "sql/GeradorXmlCTe2_queICMS.sql");
        queTotIcmsTGFITE.setReuseStatements(true);

        queTotIcms060TGFITE = new NativeSql(jdbc);
        queTotIcms060TGFITE.loadSql(getClass(), "sql/GeradorXmlCTe2_queICMS_060.sql");
        queTotIcms060TGFITE.setReuseStatements(true);

        queTGFNCT = new NativeSql(jdbc);
        // The join brings DTPREVENT from the header into each TGFNCT row of the note.
        queTGFNCT.appendSql("SELECT NCT.*, CAB.DTPREVENT FROM TGFNCT NCT, TGFCAB CAB WHERE CAB.NUNOTA = NCT.NUNOTA AND NCT.NUNOTA = :NUNOTA");
        queTGFNCT.setReuseStatements(true);

        queTGFUTR = new NativeSql(jdbc);
        queTGFUTR.appendSql("SELECT UTR.TPUNIDTRANSP, UTR.IDUNIDTRANSP, UTR.NLACRE FROM TGFUTR UTR, TGFCAB CAB WHERE CAB.NUNOTA = UTR.NUNOTA AND UTR.NUNOTA = :NUNOTA");
        queTGFUTR.setReuseStatements(true);

        queTGFUCA = new NativeSql(jdbc);
        // Each cargo unit row comes back only when its IDUTR matches a transport unit of the same
        // note.
        queTGFUCA.appendSql("SELECT UCA.TPUNIDCARGA, UCA.IDUNIDCARGA, UCA.NLACRE, UCA.QTDRAT FROM TGFUCA UCA, TGFCAB CAB, TGFUTR UTR WHERE CAB.NUNOTA = UCA.NUNOTA AND UTR.NUNOTA = UCA.NUNOTA AND UCA.IDUTR = UTR.IDUTR AND UCA.NUNOTA = :NUNOTA");
        queTGFUCA.setReuseStatements(true);

        queTotalTGFNCT = new NativeSql(jdbc);
        // This yields null, not zero, when the note has no TGFNCT rows.
        queTotalTGFNCT.appendSql("SELECT SUM(VLRNOTA) FROM TGFNCT WHERE NUNOTA = :NUNOTA");
        queTotalTGFNCT.setReuseStatements(true);

        queTGFUNM = new NativeSql(jdbc);
        queTGFUNM.appendSql("SELECT * FROM TGFUNM WHERE NUNOTA = :NUNOTA");
        queTGFUNM.setReuseStatements(true);

        queTGFUNM_CTEOS = new NativeSql(jdbc);
        queTGFUNM_CTEOS.appendSql("SELECT SUM(QTDMED) AS QTDMED FROM TGFUNM WHERE NUNOTA = :NUNOTA");
        queTGFUNM_CTEOS.setReuseStatements(true);

        queTGFDANT = new NativeSql(jdbc);
        queTGFDANT.appendSql("SELECT * FROM TGFDANT WHERE NUNOTA = :NUNOTA");
        queTGFDANT.setReuseStatements(true);

        queTGFSEG = new NativeSql(jdbc);
        queTGFSEG.appendSql("SELECT * FROM TGFSEG WHERE NUNOTA = :NUNOTA");
        queTGFSEG.setReuseStatements(true);

        queCFOP = new NativeSql(jdbc);
        // Lines with SEQUENCIA 0 or less and a CODCFO of 0 or less are ignored. The result is null
        // when no item qualifies.
        queCFOP.appendSql("SELECT MIN(ITE.CODCFO) FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA > 0 AND ITE.CODCFO > 0 ");
        queCFOP.setReuseStatements(true);

        queTGFMOT = new NativeSql(jdbc);
        queTGFMOT.appendSql("SELECT * FROM TGFMOT WHERE NUNOTA = :NUNOTA");
        queTGFMOT.setReuseStatements(true);

        queOBSITE = new NativeSql(jdbc);
        queOBSITE.appendSql("SELECT CODOBSPADRAO, OBSERVACAO FROM TGFITE ITE WHERE NUNOTA = :NUNOTA");
        // This takes the observation of the lowest positive item that has a standard observation
        // code. A null CODOBSPADRAO counts as 0, so that item is skipped.
        queOBSITE.appendSql(" AND SEQUENCIA = (SELECT MIN(ITE2.SEQUENCIA) FROM TGFITE ITE2 WHERE ITE2.NUNOTA = ITE.NUNOTA AND ITE2.SEQUENCIA > 0 AND nullValue(ITE2.CODOBSPADRAO, 0) > 0)");
        queOBSITE.setReuseStatements(true);

        queIcmsPartilha = new NativeSql(jdbc);
        queIcmsPartilha.loadSql(getClass(), "sql/GeradorXmlCTe_queICMSPARTILHA.sql");
        queIcmsPartilha.setReuseStatements(true);

        queTGFIMN = new NativeSql(jdbc);
        queTGFIMN.loadSql(getClass(), "sql/GeradorXmlCTe2_queTGFIMN.sql");
        queTGFIMN.setReuseStatements(true);

        queValePedagio = new NativeSql(jdbc);
        queValePedagio.loadSql(getClass(), "sql/GeradorXmlCTe_queValePedagio.sql");
        queValePedagio.setReuseStatements(true);

        queLacre = new NativeSql(jdbc);
        queLacre.loadSql(getClass(), "sql/GeradorXmlCTe_queLacre.sql");
        queLacre.setReuseStatements(true);

        quePercCargaMedTrib = new NativeSql(jdbc);
        quePercCargaMedTrib.loadSql(getClass(), "sql/GeradorXmlCTe_quePercCargaMedTrib.sql");
        quePercCargaMedTrib.setReuseStatements(true);

        queVReceber = new NativeSql(jdbc);
        // Rows with RECDESP -1 and split rows with DESDOBDUPL 'F' are left out, while a null
        // DESDOBDUPL counts as '0' and is kept. Example: rows of 100 (RECDESP 1), 50 (RECDESP -1)
        // and 30 (DESDOBDUPL 'F') give VREC 100.
        queVReceber.appendSql("SELECT SUM(FIN.VLRDESDOB) AS VREC FROM TGFFIN FIN WHERE FIN.NUNOTA = :NUNOTA AND RECDESP <> -1 AND nullValue(DESDOBDUPL,'0') <> 'F'");
        queVReceber.setReuseStatements(true);

        queContainer = new NativeSql(jdbc);
        queContainer.loadSql(getClass(), "sql/GeradorXmlCTe_queContainer.sql");
        queContainer.setReuseStatements(true);

        queQtdContainer = new NativeSql(jdbc);
        // COUNT skips null IDCONTAINERS and returns 0, not null, when the note has no containers.
        queQtdContainer.appendSql("SELECT COUNT(IDCONTAINERS) AS QTDCONTAINER FROM TGFCONT CONT WHERE CONT.NUNOTA = :NUNOTA");
        queQtdContainer.setReuseStatements(true);

        queCredConvICMS = new NativeSql(jdbc);
        queCredConvICMS.loadSql(getClass(), "sql/GeradorXmlCTe_queCredConvICMS.sql");
        queCredConvICMS.setReuseStatements(true);

    	/* Tabelas para CTEOs */

        queTGFIGTVE = new NativeSql(jdbc);
        queTGFIGTVE.appendSql("SELECT IGTVE.CHAVECTE FROM TGFIGTVE IGTVE, TGFCAB CAB WHERE CAB.NUNOTA = IGTVE.NUNOTA AND IGTVE.NUNOTA = :NUNOTA");
        queTGFIGTVE.setReuseStatements(true);

        queTGFCGTVE = new NativeSql(jdbc);
        // Components are filtered by both note and CHAVECTE, so this runs once for each key
        // returned by queTGFIGTVE.
        queTGFCGTVE.appendSql("SELECT CGTVE.TIPOCOMP, CGTVE.VCOMP, CGTVE.XCOMP FROM TGFCGTVE CGTVE, TGFCAB CAB, TGFIGTVE IGTVE WHERE CAB.NUNOTA = CGTVE.NUNOTA AND CGTVE.NUNOTA = IGTVE.NUNOTA AND CGTVE.IDGTVE = IGTVE.IDGTVE AND IGTVE.NUNOTA = :NUNOTA AND IGTVE.CHAVECTE = :CHAVECTE");
        queTGFCGTVE.setReuseStatements(true);
    }

    /**
     * This closes the session opened in inicializaQueries. No query built there can run after this
     * call.
     */
    public void releaseResources() throws Exception {
        JdbcWrapper.closeSession(jdbc);
    }

    /**
     * empresaVO must be set before calling, or this fails with a NullPointerException.
     */
    public BigDecimal getCodigoEmpresaNotaGerada() {
        return empresaVO.asBigDecimal("CODEMP");
    }
}
