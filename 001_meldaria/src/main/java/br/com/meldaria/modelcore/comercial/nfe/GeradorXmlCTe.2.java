package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

/**
 * Builds the CT-e or CT-e OS XML for one note. Queries, result sets and note state are held in
 * fields, so an instance handles one note at a time, and every query shares the session opened in
 * inicializaQueries.
 */
public class GeradorXmlCTe
{
  private int paramCODTABPMC;

  // SQLs
  private NativeSql queTGFCAB;
  private NativeSql queTGFDIN;
  private NativeSql queTGFECF;
  private NativeSql queTGFITE;
  private NativeSql queOBSITE;
  private NativeSql queCFOP;
  private NativeSql queTotIcmsTGFITE;
  private NativeSql queTotIcms060TGFITE;
  private NativeSql queTGFNCT;  
  private NativeSql queTGFDANT;
  private NativeSql queTGFSEG;
  private NativeSql queTotalTGFNCT;
  private NativeSql queTGFUNM;
  private NativeSql queTGFUNM_CTEOS;
  private NativeSql queTGFITE_PA;
  private NativeSql queryNOTAORIG;
  private NativeSql queryCTeORIG;
  private NativeSql queryNFeAnulacaoORIG;
  private NativeSql queTGFLOT;
  private NativeSql queTGFEST;
  private NativeSql queTGFCABOrigem;
  private NativeSql queTGFIDI;
  private NativeSql queTGFIAD;
  private NativeSql queTGFIII;
  private NativeSql queTGASAF;
  private NativeSql queTemTGFIDI;
  private NativeSql queTemTGFIII;
  private NativeSql queTGFTAB;
  private NativeSql queContingenciaNota;
  private NativeSql quePedidoItem;

  private NativeSql queSafra;

  private NativeSql queTGFPCO;

  private NativeSql queTGFPIM;

  private NativeSql queGrandesCargas;
  private NativeSql queTGFDGC;
  private NativeSql queTGFNCE;
  
  private NativeSql queComponentesVlrPrestacao;
  private NativeSql queTotComponentesVlrPrestacao;
  
  private NativeSql queTotTGFIII;
  private NativeSql queTotTGFIDI;
  
  private NativeSql queTGFMOT;
  private NativeSql queIcmsPartilha;
  private NativeSql queValePedagio; 
  private NativeSql queLacre; 
  private NativeSql quePercCargaMedTrib;
  private NativeSql queVReceber;
  private NativeSql queDocAnterior;
  
  private NativeSql queContainer;
  private NativeSql queQtdContainer;
  

  private StringBuffer sqlQueTGFITE;
  private StringBuffer sqlQueTGFDIN;

  private ResultSet rsetTGFCAB;
  private ResultSet rsetTGFITE;
  
  private DynamicVO empresaVO;
  
  private EntityFacade dwfFacade;
  private JdbcWrapper jdbc;
  private int versao;

  private boolean ehCTeOS;
  
  private void inicializaQueries() throws Exception
  {

    // Opens the JDBC session that every NativeSql below is bound to. It stays open until
    // releaseResources closes it.
    jdbc = dwfFacade.getJdbcWrapper();
    jdbc.openSession();

    queTGFCAB = new NativeSql(jdbc);
    queTGFCAB.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
    queTGFCAB.setReuseStatements(true);

    queTGFITE = new NativeSql(jdbc);
    queTGFITE.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFITE.sql");
    queTGFITE.setReuseStatements(true);
    // Keeps a copy of the SQL text exactly as loaded, before anything else is appended to the
    // query.
    sqlQueTGFITE = new StringBuffer();
    sqlQueTGFITE.append(queTGFITE.getSqlBuf());

    queTGFECF = new NativeSql(jdbc);
    queTGFECF.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFECF.sql");
    queTGFECF.setReuseStatements(true);

    queTGFDIN = new NativeSql(jdbc);
    queTGFDIN.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFDIN.sql");
    queTGFDIN.setReuseStatements(true);

    // Keeps a copy of the loaded SQL text, as with TGFITE.
    sqlQueTGFDIN = new StringBuffer();
    sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());

    queTGFITE_PA = new NativeSql(jdbc);
    queTGFITE_PA.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFITE_PA.sql");
    queTGFITE_PA.setReuseStatements(true);

    queryNOTAORIG = new NativeSql(jdbc);
    queryNOTAORIG.appendSql(" SELECT VAR.NUNOTAORIG");
    queryNOTAORIG.appendSql(" FROM TGFVAR VAR ");
    queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
    // Skips rows where a note points to itself as its own origin.
    queryNOTAORIG.appendSql(" \t\tVAR.NUNOTA <> VAR.NUNOTAORIG");
    queryNOTAORIG.setReuseStatements(true);

    queryCTeORIG = new NativeSql(jdbc);
    queryCTeORIG.appendSql(" SELECT VAR.NUNOTAORIG");
    queryCTeORIG.appendSql(" FROM TGFVAR VAR ");
    queryCTeORIG.appendSql(" INNER JOIN TGFCAB CTEO ON (CTEO.NUNOTA = VAR.NUNOTAORIG) ");
    // Joining on DHALTER = DHTIPOPER takes the operation type version recorded on the origin note,
    // not simply the latest version.
    queryCTeORIG.appendSql(" INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = CTEO.CODTIPOPER AND TPO.DHALTER = CTEO.DHTIPOPER) ");
    queryCTeORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
    queryCTeORIG.appendSql(" \t\tVAR.NUNOTA <> VAR.NUNOTAORIG AND");
    queryCTeORIG.appendSql(" \t\tCTEO.TIPMOV = 'V' AND");
    queryCTeORIG.appendSql(" \t\tCTEO.CHAVECTE IS NOT NULL AND ");
    queryCTeORIG.appendSql(" \t\tTPO.CTE = 'N'");
    queryCTeORIG.setReuseStatements(true);

    queryNFeAnulacaoORIG = new NativeSql(jdbc);
    queryNFeAnulacaoORIG.appendSql(" SELECT NFEO.CHAVENFE ");
    queryNFeAnulacaoORIG.appendSql(" FROM TGFVAR VAR ");
    queryNFeAnulacaoORIG.appendSql(" INNER JOIN TGFCAB NFEO ON (NFEO.NUNOTA = VAR.NUNOTAORIG) ");
    queryNFeAnulacaoORIG.appendSql(" INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = NFEO.CODTIPOPER AND TPO.DHALTER = NFEO.DHTIPOPER) ");
    queryNFeAnulacaoORIG.appendSql(" WHERE VAR.NUNOTA = :CTE_SUBSTITUTO AND");
    queryNFeAnulacaoORIG.appendSql(" \t\tVAR.NUNOTA <> VAR.NUNOTAORIG AND");
    // Leaves out the link to the replaced CT-e, so only the other origin documents with an NF-e
    // key can match.
    queryNFeAnulacaoORIG.appendSql(" \t\tVAR.NUNOTAORIG <> :CTE_SUBSTITUIDO AND");
    queryNFeAnulacaoORIG.appendSql(" \t\tNFEO.TIPMOV = 'C' AND");
    queryNFeAnulacaoORIG.appendSql(" \t\tNFEO.CHAVENFE IS NOT NULL AND ");
    queryNFeAnulacaoORIG.appendSql(" \t\tTPO.NFE = 'T'");
    queryNFeAnulacaoORIG.setReuseStatements(true);

    queTGFLOT = new NativeSql(jdbc);
    queTGFLOT.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFLOT.sql");
    queTGFLOT.setReuseStatements(true);

    queTGFEST = new NativeSql(jdbc);
    queTGFEST.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFEST.sql");
    queTGFEST.setReuseStatements(true);

    queTGFCABOrigem = new NativeSql(jdbc);
    // Uses the same SQL as queTGFCAB but is a separate instance. Binding it for an origin note
    // does not change the parameters of the main header query.
    queTGFCABOrigem.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
    queTGFCABOrigem.setReuseStatements(true);

    queDocAnterior = new NativeSql(jdbc);
    queDocAnterior.loadSql(this.getClass(), "sql/GeradorXmlCTe_queDocAnteriorRef.sql");
    queDocAnterior.setReuseStatements(true);
    
    queTGFIDI = new NativeSql(jdbc);
    queTGFIDI.setReuseStatements(true);
    queTGFIDI.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIDI.sql");

    queTGFIAD = new NativeSql(jdbc);
    queTGFIAD.setReuseStatements(true);
    queTGFIAD.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIAD.sql");

    queTGFIII = new NativeSql(jdbc);
    queTGFIII.setReuseStatements(true);
    queTGFIII.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIII.sql");

    queTGASAF = new NativeSql(jdbc);
    queTGASAF.setReuseStatements(true);
    queTGASAF.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGASAF.sql");
    
    // Verifica se a nota possui registros em TGFIDI / TGFIII
    queTemTGFIDI = new NativeSql(jdbc);
    // Used as an existence check: any returned row means the note has records in the table.
    queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
    queTemTGFIDI.setReuseStatements(true);
    
    queTemTGFIII = new NativeSql(jdbc);
    queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
    queTemTGFIII.setReuseStatements(true);
    
    queTotTGFIII = new NativeSql(jdbc);
    queTotTGFIII.appendSql("SELECT SUM(VLRDESPADUA) AS VLRDESPADUA");
    queTotTGFIII.appendSql(" FROM TGFIII");
    queTotTGFIII.appendSql(" WHERE NUNOTA = :NUNOTA");
    // A SEQUENCIA of 0 sums the whole note, and any other value sums one item only. SUM is null
    // when no rows match.
    queTotTGFIII.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
    queTotTGFIII.setReuseStatements(true);
    
    queTotTGFIDI = new NativeSql(jdbc);
    queTotTGFIDI.appendSql("SELECT SUM(VLRPISIMP) AS VLRPISIMP");
    queTotTGFIDI.appendSql(", SUM(VLRCOFINSIMP) AS VLRCOFINSIMP");
    queTotTGFIDI.appendSql(" FROM TGFIDI");
    queTotTGFIDI.appendSql(" WHERE NUNOTA = :NUNOTA");
    // Same rule as the TGFIII total: 0 covers all items, and any other value covers a single item.
    queTotTGFIDI.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
    queTotTGFIDI.setReuseStatements(true);

    queContingenciaNota = new NativeSql(jdbc);
    queContingenciaNota.loadSql(this.getClass(), "sql/GeradorXmlCTe_queContingenciaNota.sql");
    queContingenciaNota.setReuseStatements(true);

    quePedidoItem = new NativeSql(jdbc);
    quePedidoItem.loadSql(this.getClass(), "sql/GeradorXmlNFe2_quePedidoItem.sql");
    quePedidoItem.setReuseStatements(true);

	queTGFTAB = new NativeSql(jdbc);
    queTGFTAB.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFTAB.sql");
    queTGFTAB.setReuseStatements(true);
	// CODTAB is bound once, here. paramCODTABPMC must be set before inicializaQueries runs, and
	// later changes to it are not seen by this query.
	queTGFTAB.setNamedParameter("CODTAB", paramCODTABPMC);

    queSafra = new NativeSql(jdbc);
    queSafra.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queSafra.sql");
    queSafra.setReuseStatements(true);

    queTGFPCO = new NativeSql(jdbc);
    queTGFPCO.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFPCO.sql");
    queTGFPCO.setReuseStatements(true);

    queTGFPIM = new NativeSql(jdbc);
    queTGFPIM.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFPIM.sql");
    queTGFPIM.setReuseStatements(true);

    queGrandesCargas = new NativeSql(jdbc);
    queGrandesCargas.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queGrandeCarga.sql");
    queGrandesCargas.setReuseStatements(true);

    queTGFDGC = new NativeSql(jdbc);
    queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
    queTGFDGC.setReuseStatements(true);

    queTGFNCE = new NativeSql(jdbc);
    queTGFNCE.appendSql("SELECT * FROM TGFNCE WHERE NUNOTA = :NUNOTA");
    queTGFNCE.setReuseStatements(true);
    
    queComponentesVlrPrestacao = new NativeSql(jdbc);
    queComponentesVlrPrestacao.loadSql(this.getClass(), "sql/GeradorXmlCTe2_queTGFCSV.sql");
    queComponentesVlrPrestacao.setReuseStatements(true);
    
    queTotComponentesVlrPrestacao = new NativeSql(jdbc);
    queTotComponentesVlrPrestacao.loadSql(this.getClass(), "sql/GeradorXmlCTe2_queTotCSV.sql");
    queTotComponentesVlrPrestacao.setReuseStatements(true);
    
    queTotIcmsTGFITE = new NativeSql(jdbc);
    queTotIcmsTGFITE.loadSql(this.getClass(), "sql/GeradorXmlCTe2_queICMS.sql");
    queTotIcmsTGFITE.setReuseStatements(true);
    
    queTotIcms060TGFITE = new NativeSql(jdbc);
    queTotIcms060TGFITE.loadSql(this.getClass(), "sql/GeradorXmlCTe2_queICMS_060.sql");
    queTotIcms060TGFITE.setReuseStatements(true);
    
    queTGFNCT = new NativeSql(jdbc);
    // Returns one row per TGFNCT record, each carrying the note's DTPREVENT.
    queTGFNCT.appendSql("SELECT NCT.*, CAB.DTPREVENT FROM TGFNCT NCT, TGFCAB CAB WHERE CAB.NUNOTA = NCT.NUNOTA AND NCT.NUNOTA = :NUNOTA");
    queTGFNCT.setReuseStatements(true);

    queTotalTGFNCT = new NativeSql(jdbc);
    // Null, not zero, when the note has no TGFNCT rows.
    queTotalTGFNCT.appendSql("SELECT SUM(VLRNOTA) FROM TGFNCT WHERE NUNOTA = :NUNOTA");
    queTotalTGFNCT.setReuseStatements(true);

    queTGFUNM = new NativeSql(jdbc);
    queTGFUNM.appendSql("SELECT * FROM TGFUNM WHERE NUNOTA = :NUNOTA");
    queTGFUNM.setReuseStatements(true);

    queTGFUNM_CTEOS = new NativeSql(jdbc);
    // Adds QTDMED across all of the note's measure rows into one value. It is null when there are
    // none.
    queTGFUNM_CTEOS.appendSql("SELECT SUM(QTDMED) AS QTDMED FROM TGFUNM WHERE NUNOTA = :NUNOTA");
    queTGFUNM_CTEOS.setReuseStatements(true);

    queTGFDANT = new NativeSql(jdbc);
    queTGFDANT.appendSql("SELECT * FROM TGFDANT WHERE NUNOTA = :NUNOTA");
    queTGFDANT.setReuseStatements(true);

    queTGFSEG = new NativeSql(jdbc);
    queTGFSEG.appendSql("SELECT * FROM TGFSEG WHERE NUNOTA = :NUNOTA");
    queTGFSEG.setReuseStatements(true);

    queCFOP = new NativeSql(jdbc);
    // Takes the lowest CFOP among items with a positive sequence and a positive CODCFO. It is null
    // if no item qualifies.
    queCFOP.appendSql("SELECT MIN(ITE.CODCFO) FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA > 0 AND ITE.CODCFO > 0 ");
    queCFOP.setReuseStatements(true);       
    
    queTGFMOT = new NativeSql(jdbc);
    queTGFMOT.appendSql("SELECT * FROM TGFMOT WHERE NUNOTA = :NUNOTA");
    queTGFMOT.setReuseStatements(true);

    queOBSITE = new NativeSql(jdbc);
    queOBSITE.appendSql("SELECT CODOBSPADRAO, OBSERVACAO FROM TGFITE ITE WHERE NUNOTA = :NUNOTA");
    // Returns the observation of the first item, by lowest positive sequence, that has a standard
    // observation code. A null code counts as 0 and is skipped, so the query returns no row when
    // no item has one.
    queOBSITE.appendSql(" AND SEQUENCIA = (SELECT MIN(ITE2.SEQUENCIA) FROM TGFITE ITE2 WHERE ITE2.NUNOTA = ITE.NUNOTA AND ITE2.SEQUENCIA > 0 AND nullValue(ITE2.CODOBSPADRAO, 0) > 0)");
    queOBSITE.setReuseStatements(true);
    
    queIcmsPartilha = new NativeSql(jdbc);
    queIcmsPartilha.loadSql(this.getClass(), "sql/GeradorXmlCTe_queICMSPARTILHA.sql");
    queIcmsPartilha.setReuseStatements(true);
    
    queValePedagio = new NativeSql(jdbc);
    queValePedagio.loadSql(this.getClass(), "sql/GeradorXmlCTe_queValePedagio.sql");
    queValePedagio.setReuseStatements(true);
    
    queLacre = new NativeSql(jdbc);
    queLacre.loadSql(this.getClass(), "sql/GeradorXmlCTe_queLacre.sql");
    queLacre.setReuseStatements(true);

    quePercCargaMedTrib = new NativeSql(jdbc);
    quePercCargaMedTrib.loadSql(this.getClass(), "sql/GeradorXmlCTe_quePercCargaMedTrib.sql");
    quePercCargaMedTrib.setReuseStatements(true);
    
    queVReceber = new NativeSql(jdbc);
    // Sums installments except those with RECDESP = -1 or DESDOBDUPL = 'F'. A null DESDOBDUPL
    // counts as '0', so those rows are included. The sum is null when nothing matches.
    queVReceber.appendSql("SELECT SUM(FIN.VLRDESDOB) AS VREC FROM TGFFIN FIN WHERE FIN.NUNOTA = :NUNOTA AND RECDESP <> -1 AND nullValue(DESDOBDUPL,'0') <> 'F'");
    queVReceber.setReuseStatements(true);
    
    queContainer = new NativeSql(jdbc);
    queContainer.loadSql(this.getClass(), "sql/GeradorXmlCTe_queContainer.sql");
    queContainer.setReuseStatements(true);
    
    queQtdContainer = new NativeSql(jdbc);
     // COUNT on the column ignores null IDCONTAINERS, and it gives 0, not null, when the note has
     // no containers.
     queQtdContainer.appendSql("SELECT COUNT(IDCONTAINERS) AS QTDCONTAINER FROM TGFCONT CONT WHERE CONT.NUNOTA = :NUNOTA");
     queQtdContainer.setReuseStatements(true);
  }

  /**
   * Closes the session opened in inicializaQueries. Call it once the generator is no longer used.
   */
  public void releaseResources() throws Exception
  {
    // Fecha a sessão JDBC.
    JdbcWrapper.closeSession(jdbc);
  }

  public BigDecimal getCodigoEmpresaNotaGerada()
  {
    return empresaVO.asBigDecimal("CODEMP");
  }

  /**
   * Builds the root CTe or CTeOS element for the note, using the given access key for the
   * information group.
   */
  public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveCTe) throws Exception
  {
    Element cte = null;

    try
    {
      iniciaUnidadesAlternativasTributacao();

      // ehCTeOS is read right after this call to choose the root element, so the note must be
      // loaded first.
      carregaNota(numeroUnicoNota);

      if(!ehCTeOS)
      {
        cte = new Element("CTe");
      }
      else
      {
        cte = new Element("CTeOS");
        // Only the CTeOS root carries the versao attribute here.
        cte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
      }

      // These queries are reused across notes, so each one is rebound to the current note before
      // the XML groups are built.
      queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
      queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
      queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
      queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
      queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
      queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

      // Titulos
      prepararQueryTitulosDaNota(numeroUnicoNota);

      carregarTGFTAB();
      
      // Grupo de informações do CT-e.
      addInfCTe(cte, chaveCTe);

    }
    finally
    {
      // The header and item result sets are closed even when generation fails midway.
      JdbcUtils.closeResultSet(rsetTGFCAB);
      JdbcUtils.closeResultSet(rsetTGFITE);
    }

    // Runs after every child has been added so the CT-e namespace reaches the whole tree. It is
    // skipped when an exception is thrown above.
    XMLUtils.setNamespaceRecursively(cte, Constants.NAMESPACE_CTE);

    return cte;
  }

}
