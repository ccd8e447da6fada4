/*
 * Prepares what the accounting-posting formulas need. preparaFuncoesFormulaCtbz puts the caller's
 * JdbcWrapper and three reusable native queries into FuncoesContabilizacao session data under
 * fixed string keys. inicializaContexto builds a new AvaliadorFormula and registers the text of
 * four SQL resources on it as named types through ConstrutorExpressoesHelper. Each load method
 * builds a NativeSql on the given wrapper and loads one SQL resource by name, with this class as
 * the anchor. Formula is a plain holder of public fields.
 */
package br.com.meldaria.modelcore.ctbz.model;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class FuncoesContabilizacaoHelper {
    /**
     * Stores its objects under the keys "jdbc.conn", "query.tgfimn", "query.tgfimf" and
     * "query.imposto.nota", so any reader must use these exact strings. All three queries are
     * built on the one wrapper passed in, the same one stored under "jdbc.conn".
     */
    public static void preparaFuncoesFormulaCtbz(JdbcWrapper jdbcWrapper) throws Exception {
        FuncoesContabilizacao.putSessionData("jdbc.conn", jdbcWrapper);

        // Utilizado para obter dados dos impostos do TGFIMN
        NativeSql sqlTGFIMN = new NativeSql(jdbcWrapper);
        // A failure to load any resource throws at once, so the session data can be left with only
        // the entries stored before that point.
        sqlTGFIMN.loadSql(FuncoesContabilizacaoHelper.class, "queTGFIMN.sql");
        // The flag is set before the query is put into session data, so every later reader gets it
        // already set.
        sqlTGFIMN.setReuseStatements(true);
        FuncoesContabilizacao.putSessionData("query.tgfimn", sqlTGFIMN);

        // Utilizado para obter dados dos impostos do TGFIMF
        NativeSql sqlTGFIMF = new NativeSql(jdbcWrapper);
        sqlTGFIMF.loadSql(FuncoesContabilizacaoHelper.class, "queTGFIMF.sql");
        sqlTGFIMF.setReuseStatements(true);
        FuncoesContabilizacao.putSessionData("query.tgfimf", sqlTGFIMF);
        
        //query para buscar o valor do imposto de um imposto de uma nota pelo tipo de imposto e seqüência
        NativeSql sqlImpostoNota = new NativeSql(jdbcWrapper);
        sqlImpostoNota.loadSql(FuncoesContabilizacaoHelper.class, "queImpostoNota.sql");
        sqlImpostoNota.setReuseStatements(true);
        FuncoesContabilizacao.putSessionData("query.imposto.nota", sqlImpostoNota);

    }

    /**
     * Each call returns a new evaluator. The connection comes from the DWF facade here, not from a
     * caller as in preparaFuncoesFormulaCtbz.
     */
    public static AvaliadorFormula inicializaContexto()throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

        // Only the SQL text is kept. The NativeSql built here is used just to read its buffer and
        // is then dropped.
        StringBuffer sqlTGFCUS = loadTGFCUS(jdbcWrapper).getSqlBuf();
        // The type name "TGFCUS" matches the resource base name, and the three registrations below
        // follow the same pattern.
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "TGFCUS", sqlTGFCUS.toString());
        
        StringBuffer sqlTGFCUSITE = loadTGFCUSITE(jdbcWrapper).getSqlBuf();
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "TGFCUSITE", sqlTGFCUSITE.toString());
        
        // Registration order follows the source lines. Nothing here shows whether the order
        // matters to the evaluator.
        StringBuffer sqlCUSTODEV = loadCUSTODEV(jdbcWrapper).getSqlBuf();
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "CUSTODEV", sqlCUSTODEV.toString());
        
        StringBuffer sqlCUSTOORIGEM = loadCUSTOORIGEM(jdbcWrapper).getSqlBuf();
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "CUSTOORIGEM", sqlCUSTOORIGEM.toString());
        
        // The returned evaluator has exactly the four SQL types registered above.
        return avaliador;
    }

    /**
     * Returns a new, unexecuted NativeSql on each call, with no statement reuse set, unlike the
     * queries in preparaFuncoesFormulaCtbz.
     */
    public static NativeSql loadTGFCUS( JdbcWrapper jdbcWrapper ) throws Exception {
        NativeSql sqlTGFCUS = new NativeSql(jdbcWrapper);
        sqlTGFCUS.loadSql(FuncoesContabilizacaoHelper.class, "TGFCUS.sql");
        return sqlTGFCUS;
    }
    
    /**
     * Despite the local variable's name, this loads the resource "TGFCUSITE.sql".
     */
    public static NativeSql loadTGFCUSITE( JdbcWrapper jdbcWrapper ) throws Exception {
        NativeSql sqlTGFCUS = new NativeSql(jdbcWrapper);
        sqlTGFCUS.loadSql(FuncoesContabilizacaoHelper.class, "TGFCUSITE.sql");
        return sqlTGFCUS;
    }

    /**
     * Same pattern as loadTGFCUS, loading "CUSTODEV.sql".
     */
    public static NativeSql loadCUSTODEV( JdbcWrapper jdbcWrapper ) throws Exception {
        NativeSql sqlCUSTODEV = new NativeSql(jdbcWrapper);
        sqlCUSTODEV.loadSql(FuncoesContabilizacaoHelper.class, "CUSTODEV.sql");
        return sqlCUSTODEV;
    }
    
    /**
     * Same pattern again, loading "CUSTOORIGEM.sql". Every load method throws if its resource
     * cannot be loaded.
     */
    public static NativeSql loadCUSTOORIGEM( JdbcWrapper jdbcWrapper ) throws Exception {
        NativeSql sqlCUSTOORIGEM = new NativeSql(jdbcWrapper);
        sqlCUSTOORIGEM.loadSql(FuncoesContabilizacaoHelper.class, "CUSTOORIGEM.sql");
        return sqlCUSTOORIGEM;
    }
    
    /**
     * Only mutable public fields, with no constructor logic or methods, so every field starts as
     * null until a caller sets it. Dates are Timestamp, numeric values BigDecimal and the rest
     * String. The upper-case names are used as they stand.
     */
    public static class Formula {
      public Timestamp DTNEG;
      public Timestamp DTVENC;
      public Timestamp DTBAIXA;
      public Timestamp DTMOV;
      public BigDecimal NUMNOTA;
      public BigDecimal CODMOEDA;
      public String PROVISAO;  
      public BigDecimal RECDESP;
      public BigDecimal VLRDESDOB;
      public BigDecimal VLRBAIXA;
      public BigDecimal VLRVENDOR;  
      public BigDecimal DESPCART;
      public BigDecimal VLRDESC;
      public String TIPJURO;
      public BigDecimal VLRJURO;
      public String TIPMULTA;
      public BigDecimal VLRMULTA;
      public BigDecimal VLRIRF;
      public BigDecimal VLRISS;
      public String ISSRETIDO;
      public BigDecimal VLRINSS;
      public BigDecimal BASEICMS;
      public BigDecimal ALIQICMS;
      public String HISTORICO;
      public BigDecimal FINCENCUS;
      public BigDecimal ORIGEM;
      public BigDecimal NOSSONUM;
      public BigDecimal CODPARC;
      public BigDecimal FINCODEMP;
      public BigDecimal CODNAT;
      public String RATEADO;
      public BigDecimal FINCTABCO;
      public BigDecimal BCOCTA;
      public String DESCRICAO;
      public BigDecimal CTACODEMP;
      public Timestamp DTLANC;
      public BigDecimal VLRLANC;
      public BigDecimal NUMDOC;
      public BigDecimal MBRECDESP;
      public Timestamp DTCONCILIACAO;
      public BigDecimal CODCTABCOINT;
      public BigDecimal CODTIPTIT;
      public BigDecimal VLRICMS;
      public BigDecimal VLRIPIITEM;
      public BigDecimal VLRDESCITEM;
      public BigDecimal VLRICMSITEM;
      public BigDecimal VLRITEM;
      public BigDecimal TOTSERVICO;
      public BigDecimal TOTPRODUTO;
      public BigDecimal TAXAADM;
      public String IRFRETIDO;
      public String INSSRETIDO;
      public BigDecimal VLRVARCAMBIAL;
      public BigDecimal VLRDESCEMBUT;
      public BigDecimal VLRMULTAEMBUT;
      public BigDecimal VLRJUROEMBUT;
      public BigDecimal CODEMPBAIXA;
      public BigDecimal EMPCTABCOCONTRAPART;
      public BigDecimal FINVLRVARCAMBIAL;
      public BigDecimal VLRMOEDA;
      public BigDecimal VLRVARCAMBIALTOTALCONTRAPART;
      public BigDecimal VLRLANCCONTRAPART;
      public BigDecimal VLRVARCAMBIALTOTAL;
      public BigDecimal CODPROJ;
      public BigDecimal VLRTOTITEM;
      public BigDecimal VLRREPREDITEM;
      public BigDecimal LIVVLRICMS;
      public BigDecimal CODTRIB;
      public BigDecimal CODCFO;
      public BigDecimal LIVBASEICMS;
      public BigDecimal ISENTASICMS;
      public BigDecimal BASERETENCAO;
      public BigDecimal ICMSRETENCAO;
      public BigDecimal OUTRASICMS;
      public BigDecimal ALIQIPI;
      public BigDecimal LIVVLRIPI;
      public BigDecimal ISENTASIPI;
      public BigDecimal OUTRASIPI;
      public BigDecimal VLRCTB;
      public String CODCTACTB;
      public String ENTSAI;
      public BigDecimal DIFICMS;
      public String UFORIGEM;
      public String UFDESTINO;
      public BigDecimal VLRTARE;
      public BigDecimal VLRCTBTARE;
      public BigDecimal BASEICMSTARE;
      public BigDecimal VLRICMSTARE;
      public BigDecimal LIVBASEIPI;
      public BigDecimal BASERETENCAOSEMRED;
      public String TIPIPI;
      public BigDecimal NURENEG;
      public Timestamp DTRENEG2;
      public Timestamp DTRENEG;
      public BigDecimal NURENEGORIG;
      public BigDecimal RECDESPORIG;
      public BigDecimal LIVBASESUBSTIT;
      public BigDecimal LIVVLRSUBST;
      public String PROUSOPROD;
      public BigDecimal VLRJUROMES;
      public BigDecimal VLRJUROMES2;
      public BigDecimal VLRMULTAMES;
      public BigDecimal VALORPRESENTE;
      public BigDecimal TOTALJUROSVALORPRESENTE;
      public BigDecimal JUROSVALORPRESENTE;
      public BigDecimal VLRICMSDIFALDEST;
      public BigDecimal LIVVLRICMSDIFALDEST;
      public BigDecimal VLRICMSDIFALREM;
      public BigDecimal LIVVLRICMSDIFALREM;
      public BigDecimal VLRICMSFCP;
      public BigDecimal LIVVLRICMSFCP;
      public BigDecimal VLRICMSFCPINT;
      public BigDecimal LIVVLRICMSFCPINT;
      public BigDecimal VLRSTFCPINT;
      public BigDecimal LIVVLRSTFCPINT;
      /**
       * Nothing in this class reads or writes these fields. They are filled and read elsewhere.
       */
      public BigDecimal LIVVLRICMSCOMPL;
    }
}
