/*
 * Sets up the shared state that contabilização formulas run against and builds formula evaluators
 * that know the cost SQL types. preparaFuncoesFormulaCtbz stores a JdbcWrapper and three reusable
 * queries in FuncoesContabilizacao session data, so it must run before any formula function that
 * reads those keys. inicializaContexto builds a new AvaliadorFormula on the DWF facade's
 * connection. It registers the SQL text of four resource files under fixed type names, which it
 * gets through the public load methods. Each load method returns a new NativeSql bound to the
 * wrapper it receives.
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
	 * Holder of public mutable fields with no behaviour of its own. Nothing in this class reads or
	 * writes them, so their meaning comes from the code that fills and reads an instance; dates
	 * are Timestamp, amounts and codes BigDecimal, and flags and texts String.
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

	}
	
	/**
	 * Seta as variáveis de sessão utilizadas pelas funções da fórmula.
	 */
	public static void preparaFuncoesFormulaCtbz(JdbcWrapper jdbcWrapper) throws Exception {
		
		// The wrapper is stored under its own key and is also the connection each of the three
		// queries below is bound to, so the functions and the queries share one connection.
		FuncoesContabilizacao.putSessionData("jdbc.conn", jdbcWrapper);
		
		NativeSql sqlTGFIMN = new NativeSql(jdbcWrapper);
		// loadSql resolves the file name relative to this class, so the .sql resources must stay
		// in this package's resource folder.
		sqlTGFIMN.loadSql(FuncoesContabilizacaoHelper.class, "queTGFIMN.sql");
		// Reuse lets repeated runs of the same query within the session keep their statements
		// instead of preparing them again on each formula evaluation.
		sqlTGFIMN.setReuseStatements(true);
		
		// The key string is the only link between this setup and the code that later reads the
		// query, so renaming it here moves where that query is found.
		FuncoesContabilizacao.putSessionData("query.tgfimn", sqlTGFIMN);
		
		NativeSql sqlTGFIMF = new NativeSql(jdbcWrapper);
		sqlTGFIMF.loadSql(FuncoesContabilizacaoHelper.class, "queTGFIMF.sql");
		sqlTGFIMF.setReuseStatements(true);
		
		FuncoesContabilizacao.putSessionData("query.tgfimf", sqlTGFIMF);			
		
		NativeSql sqlImpostoNota = new NativeSql(jdbcWrapper);
		sqlImpostoNota.loadSql(FuncoesContabilizacaoHelper.class, "queImpostoNota.sql");
		sqlImpostoNota.setReuseStatements(true);
		
		FuncoesContabilizacao.putSessionData("query.imposto.nota", sqlImpostoNota);
	}

	/**
	 * Método que inicia um avaliador de fórmulas registrando os tipos SQL de custo.
	 */
	public static AvaliadorFormula inicializaContexto() throws Exception {
		
		// A new evaluator is built on each call, so registrations made here are never shared
		// between callers.
		AvaliadorFormula avaliador = new AvaliadorFormula();
		
		// The SQL is loaded on the DWF facade's connection, not on a wrapper passed in by the
		// caller.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		
		// Only the SQL text is kept; the NativeSql instance is dropped after getSqlBuf, so nothing
		// here runs the query.
		StringBuffer sqlTGFCUS = loadTGFCUS(jdbcWrapper).getSqlBuf();
		// Registers the text under the type name "TGFCUS", the name formulas evaluated by this
		// evaluator use for it; the other three types follow the same pattern.
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "TGFCUS", sqlTGFCUS.toString());

		StringBuffer sqlTGFCUSITE = loadTGFCUSITE(jdbcWrapper).getSqlBuf();
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "TGFCUSITE", sqlTGFCUSITE.toString());
		
		StringBuffer sqlCUSTODEV = loadCUSTODEV(jdbcWrapper).getSqlBuf();
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "CUSTODEV", sqlCUSTODEV.toString());

		StringBuffer sqlCUSTOORIGEM = loadCUSTOORIGEM(jdbcWrapper).getSqlBuf();
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "CUSTOORIGEM", sqlCUSTOORIGEM.toString());

		return avaliador;		
	}

	/**
	 * Each loader returns a new, unexecuted NativeSql with the resource text loaded and no
	 * statement reuse set, so callers may also bind parameters and run it themselves.
	 */
	public static NativeSql loadTGFCUS(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sqlTGFCUS = new NativeSql(jdbcWrapper);
		sqlTGFCUS.loadSql(FuncoesContabilizacaoHelper.class, "TGFCUS.sql");
		
		return sqlTGFCUS;
	}
	
	public static NativeSql loadTGFCUSITE(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sqlTGFCUS = new NativeSql(jdbcWrapper);
		sqlTGFCUS.loadSql(FuncoesContabilizacaoHelper.class, "TGFCUSITE.sql");
		
		return sqlTGFCUS;
	}

	public static NativeSql loadCUSTODEV(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sqlCUSTODEV = new NativeSql(jdbcWrapper);
		sqlCUSTODEV.loadSql(FuncoesContabilizacaoHelper.class, "CUSTODEV.sql");
		
		return sqlCUSTODEV;
	}
	
	public static NativeSql loadCUSTOORIGEM(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sqlCUSTOORIGEM = new NativeSql(jdbcWrapper);
		sqlCUSTOORIGEM.loadSql(FuncoesContabilizacaoHelper.class, "CUSTOORIGEM.sql");
		
		return sqlCUSTOORIGEM;
	}

}
