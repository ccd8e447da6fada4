/*
 * Builds and runs the SQL behind contribution-margin figures: it loads the queMargem.sql template,
 * fills its placeholders with expressions for sale value, variable cost, product cost, fixed-cost
 * share, margin and profit, and strips joins that the configuration makes unnecessary. The
 * constructor reads the parameters first (from a GerenteOnLineConfig or from MGECoreParameter) and
 * then turns them into reusable SQL fragments held in instance fields (icms, custo,
 * custoSubSelect, multaCusFix, valor, filtroData); the build* methods splice these fragments into
 * SELECT lists. Per-note methods return one summed value, while the period methods group by day or
 * month. When real fixed costs are configured, the period methods replace or spread the fixed-cost
 * share using totals read from financial titles, apportionments and accounting entries by
 * processarGastoFixo.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MargemContribuicaoHelper {

    /**
     * Gross item value: total minus discount and reduced-base amount, plus ST and IPI. TOT_ITE
     * below multiplies the same sum by the header index VCA.INDITENS, which
     * processImpostoRetidoNota can swap for VCA.INDITENSBRUTO.
     */
    public final static String TOT_ITE_BRUTO                 = "(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)";
    public final static String TOT_ITE                        = "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
    public final static String TOT_ITE_BRUTO_SEM_ST           = "(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRIPI)";
    /**
     * Sign factor that starts with "*" so it can follow a value directly: it picks GOLMPSINAL for
     * USOPROD 'M' and GOLSINAL otherwise, multiplies by GOLDEV, and flips the sign for items with
     * a negative SEQUENCIA.
     */
    public final static String SINAL                          = "* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV * CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END";
    /**
     * Evaluates to 0 on bonification TOPs. Sale value is multiplied by it while the cost terms in
     * the same expressions are not, so a bonified item contributes its costs with zero revenue.
     */
    public final static String BONIF                          = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";
    /**
     * Fixed-cost rate for the item's product use, read from CGM and turned into a fraction; for
     * example PERCCFSERVICO 5 on a USOPROD 'S' item gives 0.05. multaCusFix adds it to the global
     * fixed-cost percentage.
     */
    public final static String CF                             = "(nullValue(CASE WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB ELSE CGM.PERCCFOUTROS END,0) / 100)";
    /**
     * EXISTS tests for a TGFDIN row with the given CODIMP on the same note and item sequence.
     */
    public final static String TEM_PIS_TGFDIN                 = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
    public final static String TEM_CSL_TGFDIN                 = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
    public final static String TEM_COFINS_TGFDIN              = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
    /**
     * Subquery forms chosen by buildImpostos when the dialect is 0. The rate drops to 0 when a
     * TGFDIN row with that CODIMP already exists for the item, because that amount is then counted
     * through TOTIMP_ORACLE; otherwise the CGM rate applies when the TOP flag is 'S'.
     */
    public final static String PIS_ORACLE                     = "CASE WHEN  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
    public final static String CSL_ORACLE                     = "CASE WHEN  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN 0 WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
    public final static String COFINS_ORACLE                  = "CASE WHEN  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
    /**
     * Sums the item's TGFDIN amounts for codes 1 and 4 through 9; for code 1 only the DIFAL and
     * FCP columns count, while the other codes use VALOR. The outer nullValue turns an item with
     * no rows into 0.
     */
    public final static String TOTIMP_ORACLE                  = "(nullValue((SELECT SUM(CASE WHEN DIN.CODIMP = 1 THEN nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0) ELSE nullValue(DIN.VALOR,0) END) FROM TGFDIN DIN WHERE DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA AND DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9)), 0)) ";

    /**
     * Same decision as the *_ORACLE forms, but it reads the per-item row counts of the TDIN
     * derived table built by getLeftJoinImpostos, so the query must contain that join.
     */
    public final static String PIS                            = "CASE WHEN nullValue((TDIN.PIS), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
    public final static String CSL                            = "CASE WHEN nullValue((TDIN.CSL), 0) > 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
    public final static String COFINS                         = "CASE WHEN nullValue((TDIN.COFINS), 0) > 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
    /**
     * Counterpart of TOTIMP_ORACLE that hands the per-item sum to a database function, called with
     * the note number and the item sequence.
     */
    public final static String TOTIMP                         = "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)"; 

    /**
     * Rates that ignore TGFDIN. buildImpostos uses them when CGM.TEMPERCPARTSIMP is 'S' or when
     * the TGFDIN debit parameter is off.
     */
    public final static String MSPIS                          = "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END";
    public final static String MSCSL                          = "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END";
    public final static String MSCOFINS                       = "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END";
    
    /**
     * Maps paramTipoCusto (0 to 6) to the TGFCUS column that is read as the product's unit cost in
     * custo and custoSubSelect.
     */
    private final static Map<Integer,String> tipoCusto;
    
    private JdbcWrapper jdbc;
    /**
     * Suffix appended to VCA.INDITENS: "2" when the VGFCAB view has an INDITENS2 column, otherwise
     * empty.
     */
    private String indItens;
    /**
     * Percentage expressions added to the variable-cost sum in buildImpostos. Each one is the
     * literal "0" when its parameter is off, so the sum keeps the same shape.
     */
    private String cusVarVend;
    private String cusVarParc;
    private String cusVarReg;
    private String cusVarTit;
    /**
     * Stays null unless ICMS is calculated on purchases and is not treated as a variable expense;
     * when set, it narrows the TGFDIN branch and the last branch of the ICMS CASE.
     */
    private String icmsCFO;
    private String icms;
    /**
     * Recoverable ST amount subtracted in the margin expressions; it is "0" unless the
     * VGFULTCPASUBST view exists under dialect 0.
     */
    private String substRecuperar;
    /**
     * Item cost from the joined CUS row times quantity; custoSubSelect computes it without that
     * join.
     */
    private String custo;
    private String custoSubSelect;
    /**
     * Fixed-cost fraction per item (global percentage plus CF), multiplied by TOT_ITE in
     * buildLucro and buildCustoFixo.
     */
    private String multaCusFix;
    /**
     * Financial column summed as fixed expense, and the date condition on TGFFIN; both are chosen
     * by paramDataMargem.
     */
    private String valor;
    private String filtroData;

	//Parametros GOL
	private boolean paramSemTGFDIN;
	private boolean paramCustoPorEmpresa;
	private boolean paramControleCusto;
	private boolean paramUsaLocalCusto;
	private boolean paramTemCusVarVend;
	private boolean paramTemCusVarReg;
	private boolean paramTemCusVarParc;
	private boolean paramTemCusVarTit;
	private boolean paramRegiaoPorVend;
	private boolean paramCalculaICMSCompra;
	private boolean paramICMSGastoVarVenda;
	private boolean paramExtraGastVar;
	private boolean paramRegimeEspecialApuracaoICMS;
	private boolean paramUsaComissaoMultipla;
	private boolean paramConsideraImpostoRetidoNota;
	/**
	 * Commission is calculated only when this is above zero. When it is not, paramComissao is set
	 * to -1, which never matches types 2 or 4, so TGFVEN and TGFTPV can be dropped from queries.
	 */
	private BigDecimal paramTemComissao;
	private BigDecimal paramComissao;
	private BigDecimal paramPercComissao;
	/**
	 * Key into tipoCusto; it selects which cost column is read.
	 */
	private int paramTipoCusto;
	/**
	 * 0 means a percentage-based fixed cost computed in SQL; any other value makes the period
	 * methods use real fixed expenses from processarGastoFixo, and 1 also moves their window to
	 * earlier months.
	 */
	private BigDecimal paramTipoCustoFixo;
	private BigDecimal paramPercCustoFixo;
	private BigDecimal paramDataMargem;
	/**
	 * How real fixed cost is spread across days: 0 in proportion to revenue, 1 evenly across
	 * calendar days, 2 evenly across business days.
	 */
	private BigDecimal paramRateio;
	private BigDecimal paramPercFabricacaoPropria;
	private BigDecimal paramEmpFabricacaoPropria;
	
	/**
	 * Read only by buildComissao for commission type 1 when neither multiple commission nor item
	 * commission applies.
	 */
	private DynamicVO notaParaCalculoComissaoVO;
	private FiltersGOL filtersGOL;
	/**
	 * Picks "DIA" or "MES" grouping in the overloads that take codUsu.
	 */
	private boolean agrupamentoDiario = false;
	
	
	//Colunas comuns a TGFRAT e TGFFIN, usadas no detalhamento de gasto fixo
	private static String[] colunasTGFRATeTGFFIN = {"CODCENCUS", "CODNAT", "CODPARC", "CODPROJ", "CODUSU", "DTALTER", "NUFIN", "NUMCONTRATO", "ORIGEM"};
	
	static
	{
	    tipoCusto = new HashMap<>();
	    tipoCusto.put(0, "CUS.CUSREP");
	    tipoCusto.put(1, "CUS.CUSGER");
	    tipoCusto.put(2, "CUS.CUSVARIAVEL");
	    tipoCusto.put(3, "CUS.CUSSEMICM");
	    tipoCusto.put(4, "CUS.CUSMEDICM");
	    tipoCusto.put(5, "CUS.ENTRADASEMICMS");
	    tipoCusto.put(6, "CUS.ENTRADACOMICMS");
	}
	
	/**
	 * Construtor da classe
	 * 
	 * @param jdbc
	 * @throws Exception
	 */
	public MargemContribuicaoHelper(JdbcWrapper jdbc) throws Exception 
	{
		// A null config makes inicializarParametros read every setting from MGECoreParameter; a
		// null filtersGOL adds no dashboard filters.
		this(jdbc, (FiltersGOL)null, null);
	}
	

	
	/**
	 * Construtor da classe
	 * 
	 * @param jdbc
	 * @param filtersGOL
	 * @throws Exception
	 */
	public MargemContribuicaoHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL) throws Exception 
	{
		this(jdbc, filtersGOL, null);
	}

	/**
	 * Construtor da classe
	 * 
	 * @param jdbc
	 * @param config
	 */
	public MargemContribuicaoHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception
	{
		this(jdbc, null, config);
	}

	/**
	 * Construtor da classe
	 * 
	 * @param jdbc
	 * @param filtersGOL
	 * @param config
	 */
	public MargemContribuicaoHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL, GerenteOnLineConfig config) throws Exception
	{
		this.jdbc        = jdbc;
		this.filtersGOL  = filtersGOL;
		
		// Parameters must be loaded before expressions, because inicializarExpressoes reads
		// paramTipoCusto, paramPercCustoFixo, paramDataMargem and the variable-cost flags to build
		// its fragments.
		inicializarParametros(config);
		inicializarExpressoes();
	}
	
	/**
	 * Altera a nota que será usada para calcular a comissão
	 * 
	 * @param notaParaCalculoComissaoVO: CabecalhoNotaVO
	 */
	public void setNotaParaCalculoComissao(DynamicVO notaParaCalculoComissaoVO)
	{
		// Must be set before buildComissao or any build* that calls it, since the SQL text is
		// generated at that moment.
		this.notaParaCalculoComissaoVO = notaParaCalculoComissaoVO;
	}
	
	/**
	 * Elimina uma tabela da query especificada
	 * 
	 * @param sql
	 * @param tableName
	 * @throws Exception
	 */
	public static void eliminarTabela(NativeSql sql, String tableName) throws Exception
	{
        // Matches the table name as a whole word, ignoring case, and rewrites the buffer line by
        // line, dropping each line that mentions it. For example, "TGFVEN" removes both ", TGFVEN"
        // and "AND TGFCAB.CODVEND = TGFVEN.CODVEND" lines but keeps a line with TGFVENX. This
        // works only if the template keeps every reference to the table on its own lines.
        Pattern regex = Pattern.compile( new StringBuilder("\\b").append(tableName).append("\\b").toString(), Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE );
        BufferedReader buffReader = new BufferedReader(new StringReader(sql.getSqlBuf().toString()));
        // The buffer is cleared only after its text has been copied into the reader, then kept
        // lines are appended back with their newline.
        sql.resetSqlBuf();
        
        String line;
        while( (line = buffReader.readLine()) != null )
        {
             Matcher regexMatcher = regex.matcher(line);
             if ( ! regexMatcher.find() )
             {
            	 sql.appendSql(line).appendSql("\n");
             }
        }
	}

	/**
	 * Retorna o lucro da nota
	 * 
	 * @param nuNota
	 * @return Lucro da nota
	 * 
	 * @throws Exception
	 */
	public double getLucroNota(BigDecimal nuNota) throws Exception
	{
		// Builds a one-row query for a single note: the commission and cost joins are enabled in
		// the template, then the fields are filled with buildLucro and the summed value is read as
		// a double.
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");

		// The CCM derived join is enabled only when commission is active and multiple, which is
		// the only case where buildComissao references CCM.PERCCOM.
		if ((paramTemComissao.intValue() > 0) && (paramUsaComissaoMultipla))
		{
		    sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
		
		//Custo
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		// Drops the join conditions for disabled cost dimensions everywhere in the template
		// (replaceAll true). Unlike arrumarQueryCustoPor, it leaves ${EMP}, ${CONTROLE} and
		// ${LOCAL} untouched.
		arrumarQueryCusto(sql.getSqlBuf(), true);
	    
	    preparaQueMargemSQLServer(sql);
		
		// Left Join de Impostos
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);


		// Removes every occurrence of the two markers from the template, before the field
		// expressions are inserted.
		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
		StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);

		// buildLucro produces a single SUM column, which is why only column 1 is read below.
		StringUtils.replaceString("/* ${campos} */", buildLucro(), sql.getSqlBuf(), false);
		
		if (paramTemCusVarTit)
        {
		    // Needed whenever title variable cost is on, because cusVarTit references the
		    // CUSVARTIT alias that this join defines.
		    StringUtils.replaceString("/* ${cusVarTit} */", getCusVarTit(), sql.getSqlBuf(), false);
        }
		
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");
		
		// These conditions are appended so that a type-4 commission can read TGFTPV;
		// atualizarQuery removes every copy of them for any other commission type.
		sql.appendSql(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");  
		sql.appendSql(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");  
		
		// Adds the GerenteOnLineHelper filter for TGFCAB using the logged user's ID, so a current
		// authentication is required here.
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", AuthenticationInfo.getCurrent().getUserID());
		
		// May remove TGFVEN when no commission or variable-cost expression needs it, and TGFTPV
		// unless the commission type is 4.
		atualizarQuery(sql);
		
		sql.setNamedParameter("NUNOTA", nuNota);
		
		ResultSet rs = sql.executeQuery();
		
		// Stays 0 when the query returns no row.
		double lucro = 0;
		
		if (rs.next())
		{
			lucro = rs.getDouble(1);
		}
		
		return lucro;
	}
	
	
	/**
	 * Same query path as getLucroNota, but it leaves the CCM join commented and fills the fields
	 * with buildVenda, so the result is the summed sale value of the note.
	 */
	public double getVlrVenda(BigDecimal nuNota) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");

		//Custo
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		arrumarQueryCusto(sql.getSqlBuf(), true);
	    
	    preparaQueMargemSQLServer(sql);
		
		// Left Join de Impostos
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);
		
		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
		StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);
		
		StringUtils.replaceString("/* ${campos} */",  buildVenda(), sql.getSqlBuf(), false);
		
		if (paramTemCusVarTit)
        {
		    StringUtils.replaceString("/* ${cusVarTit} */", getCusVarTit(), sql.getSqlBuf(), false);
        }
		
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");
		

		sql.appendSql(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");  
		sql.appendSql(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");  
		
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", AuthenticationInfo.getCurrent().getUserID());
		
		atualizarQuery(sql);
		
		sql.setNamedParameter("NUNOTA", nuNota);
		
		ResultSet rs = sql.executeQuery();
		
		double vlrVenda = 0;
		
		if (rs.next())
		{
			vlrVenda = rs.getDouble(1);
		}
		
		return vlrVenda;
	}
	
	
	/**
	 * Retorna a margem da nota
	 * 
	 * @param nuNota
	 * @return Margem da nota
	 * 
	 * @throws Exception
	 */
	public BigDecimal getMargemNota(BigDecimal nuNota) throws Exception
	{
		// Per-note margin. It differs from getLucroNota in order: the fields are inserted before
		// arrumarQueryCustoPor runs, TGFVEN is removed here directly, and TGFTPV is neither added
		// nor stripped.
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");

		
		if ((this.paramTemComissao.intValue() > 0) && (paramUsaComissaoMultipla))
		{
		    sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
		
		//Custo
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");

		// Left Join de Impostos
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);		

		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
		StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);		
		
		// buildMargem without subselect uses the joined CUS cost.
		StringUtils.replaceString("/* ${campos} */",  buildMargem(), sql.getSqlBuf(), false);
		
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");
		
		// Ajusta a query conforme os parâmetros de custo
		arrumarQueryCustoPor(sql);
		
	    preparaQueMargemSQLServer(sql);
		
		if (paramTemCusVarTit)
        {
		    StringUtils.replaceString("/* ${cusVarTit} */", getCusVarTit(), sql.getSqlBuf(), false);
        }
		
		// Only the first occurrence of each text is removed (replaceAll false).
		if (podeEliminarTGFVEN())
		{
		    StringUtils.replaceString(", TGFVEN", "", sql.getSqlBuf(), false);
		    StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);        		    
		}
		
		sql.setNamedParameter("NUNOTA", nuNota);
		
		ResultSet rs = sql.executeQuery();
		
		BigDecimal margem = BigDecimal.ZERO;
		
		if (rs.next())
		{
			// By the JDBC contract, getBigDecimal returns null for an SQL NULL, so the result can
			// be null when the SUM has nothing to add.
			margem = rs.getBigDecimal(1); 
		}
		
		return margem;
	}
	
	
	/**
	 * Retorna dados da margem de contribuição
	 * 
	 * @param config
	 * @param dtInicial
	 * @param dtFinal
	 * @return Dados da margem de contribuição
	 * 
	 * @throws Exception
	 */
	public Map<String, Double> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception
	{
		// Delegates with the "TOTAL_MC" grouping, which returns one entry under that key; an empty
		// map is returned otherwise.
		Map<String, Map<String, Double>> result = getMargemContribuicao(config, dtInicial, dtFinal, "TOTAL_MC");
		if ((result != null) && (result.size() > 0))
		{
			return result.get("TOTAL_MC");
		}
		else
		{
			return new HashMap<String, Double>();
		}
	}

	/**
	 * Retorna dados de margem de contribuição
	 * 
	 * @param config
	 * @param dtInicial
	 * @param dtFinal
	 * @param tipoAgrupamento
	 * @return Dados de margem de contribuição
	 * 
	 * @throws Exception
	 */
	public Map<String, Map<String, Double>> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento) throws Exception
	{
		// LinkedHashMap keeps entries in the order they are added, which follows the query's ORDER
		// BY date.
		Map<String, Map<String, Double>> result = new LinkedHashMap<String, Map<String, Double>>();

		// Maps the configured date types to the TGFCAB date column expressions used for sales and
		// for returns.
		String dtQuery              = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());  
		String dtQueryDev           = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());  
		
		// Cost comes from a correlated subselect on every dialect except 1.
		boolean usarSubSelect = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1);
		
		StringBuffer fieldsBuff = new StringBuffer();

		// Sets the DATA column: the month start for MES; for consolidation, the return date on
		// rows where GOLSINAL and GOLDEV are both -1 and the sale date otherwise, followed by the
		// group-by fields; otherwise the day.
		if ("MES".equals(tipoAgrupamento))
		{
		    fieldsBuff.append("truncMonth(").append(dtQuery).append(") ").append(" AS DATA");
		}
	    else if (config.isConsolidacao())
	    {
	        fieldsBuff.append("onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
	        fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
	        fieldsBuff.append(config.getGroupByFieldsAsString());
	    }
	    else
	    {
	        fieldsBuff.append("onlydate(").append(dtQuery).append(")").append(" AS DATA");
	    }
		
		// The aliases produced here (CUSTOVARIAVEL, CUSTOGERENCIAL, PARTCUSTOFIXO, VALORVENDA,
		// LUCRO, MARGEMCONTRIB) are the column names read from the result set below.
		fieldsBuff.append(", ").append(buildCustoVariavel());
		fieldsBuff.append(", ").append(buildCustoGerencial(usarSubSelect));
		fieldsBuff.append(", ").append(buildCustoFixo());
		fieldsBuff.append(", ").append(buildVenda());
		fieldsBuff.append(", ").append(buildLucro(usarSubSelect));
		fieldsBuff.append(", ").append(buildMargem(usarSubSelect));
		
		//Na consolidação, colunas de recebimento/despesa, PIS e COFINS
		if (config.isConsolidacao())
		{
		    // Zero placeholders so that the margin SELECT has the same columns as the PIS/COFINS
		    // queries it is unioned with.
		    fieldsBuff.append(", 0 ").append(" RECDESP ");
		    fieldsBuff.append(", 0 ").append(" PIS ");
		    fieldsBuff.append(", 0 ").append(" COFINS ");
		}
		
		// Items with USOPROD 'D' are excluded from every grouping.
		NativeSql sql = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD <> 'D'", tipoAgrupamento);
		
		try
		{
			
			// DTINI is moved to the start of the day and DTFIN to the end of the day, so movements
			// at any time on the boundary days fall inside the range.
			sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtInicial.getTime())));
			sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFinal));
			sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");
			ResultSet rset = sql.executeQuery();
			
			
			// Sums all daily rows first, then adjusts profit and fixed-cost share once for the
			// whole period.
			if ("TOTAL_MC".equals(tipoAgrupamento))
			{
				double custoVariavel = 0;
				double custoMercadoriaVendida = 0;
				double participacaoGastoFixo = 0;
				double faturamento = 0;
				double lucro = 0;
				double margemContribuicao = 0;
				
				while (rset.next())
				{
					custoVariavel += rset.getDouble("CUSTOVARIAVEL");
					custoMercadoriaVendida += rset.getDouble("CUSTOGERENCIAL");
					margemContribuicao += rset.getDouble("MARGEMCONTRIB");
					faturamento += rset.getDouble("VALORVENDA");
					participacaoGastoFixo += rset.getDouble("PARTCUSTOFIXO");
					lucro += rset.getDouble("LUCRO");
				}
		
				// With percentage-based fixed cost these calls return the SQL-computed values
				// unchanged; otherwise they replace them with values derived from real fixed
				// expenses.
				lucro = this.ajustarValor(config, dtInicial, dtFinal, faturamento, margemContribuicao, lucro, true);
				participacaoGastoFixo = this.ajustarValor(config, dtInicial, dtFinal, faturamento, margemContribuicao, participacaoGastoFixo, false);
				
				Map<String, Double> data = new HashMap<String, Double>();
				data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
				data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
				data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
				data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
				data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
				data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
				
				result.put("TOTAL_MC", data);
	        
	        	// Returning here still runs the finally block that releases the query.
	        	return result;
			}
	        
			if ("DIA".equals(tipoAgrupamento))
	        {
	        	
	        	// Any grouping other than TOTAL_MC, DIA or MES falls through with an empty map.
	        	getMargemContribuicaoDia(config, dtInicial, dtFinal, result, rset);
	        }
	        else if ("MES".equals(tipoAgrupamento))
	        {
	        	getMargemContribuicaoMes(config, dtInicial, dtFinal, result, rset);
	        }
	
		}
		finally
		{
			NativeSql.releaseResources(sql);
		}
		
	
		return result;
	}

	/**
	 * Each result row is one month. The month is clamped to the requested range before
	 * ajustarValor, so a range from 15/03 to 10/05 adjusts the March row over 15/03 to 31/03 and
	 * the May row over 01/05 to 10/05. Each row triggers its own fixed-cost queries when real
	 * fixed cost is configured.
	 */
	private void getMargemContribuicaoMes(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map<String, Double>> result, ResultSet rset) throws Exception
	{
		Timestamp mes = null;
		DateFormat df = new SimpleDateFormat("MMM/yyyy");
		
		while (rset.next())
		{
			mes = rset.getTimestamp("DATA");
			double custoVariavel = rset.getDouble("CUSTOVARIAVEL");
			double custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
			double margemContribuicao = rset.getDouble("MARGEMCONTRIB");
			double faturamento = rset.getDouble("VALORVENDA");
			double participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
			double lucro = rset.getDouble("LUCRO");

			Timestamp dtInicioMes = mes; 
			if (dtInicioMes.before(dtInicial))
            {
			    dtInicioMes = dtInicial;
            }
			
			Timestamp dtFimMes = new Timestamp(TimeUtils.getMonthEnd(mes.getTime())); 
			if (dtFimMes.after(dtFinal))
            {
			    dtFimMes = dtFinal;
            }
			
			lucro = this.ajustarValor(config, dtInicioMes, dtFimMes, faturamento, margemContribuicao, lucro, true);
			participacaoGastoFixo = this.ajustarValor(config, dtInicioMes, dtFimMes, faturamento, margemContribuicao, participacaoGastoFixo, false);
			
			Map<String, Double> data = new HashMap<String, Double>();
			data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
			data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
			data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
			data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
			data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
			data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
			
			// The key is the month label formatted in the default locale, so two rows in the same
			// month would overwrite each other.
			result.put(df.format(mes), data);
		}
	}

	/**
	 * The raw Map is needed because in consolidation the row map also holds Timestamp, Integer,
	 * BigDecimal and String values alongside the Doubles.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void getMargemContribuicaoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map<String, Double>> result, ResultSet rset) throws Exception, Exception
	{
		
		double custoVariavel = 0;
		double custoMercadoriaVendida = 0;
		double participacaoGastoFixo = 0;
		double faturamento = 0;
		double faturamentoTotal = 0;
		double lucro = 0;
		double margemContribuicao = 0;

		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		Date dtIni = new Date(dtInicial.getTime());
		Date dtFin = new Date(dtFinal.getTime());
		
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(dtIni);
		
		// Outside consolidation every calendar day of the range is first added with zeros, so days
		// without sales still appear in order; query rows then replace their day's entry.
		while (!gcal.getTime().after(dtFin) && !config.isConsolidacao())
		{
		    String dia = df.format(gcal.getTime());
		    
	        Map<String, Double> data = new HashMap<String, Double>();
	        data.put("CUSTOVARIAVEL", 0.0);
	        data.put("CUSTOGERENCIAL", 0.0);
	        data.put("FATURAMENTO", 0.0);
	        data.put("MARGEMCONTRIB", 0.0);
	        data.put("PARTCUSTOFIXO", 0.0);
	        data.put("LUCRO", 0.0);
	        
	        result.put(dia, data);
		    
		    gcal.add(Calendar.DAY_OF_MONTH, 1);
		}

		// In consolidation several rows can share a day (one per group-by combination), so rows
		// are keyed by a running number instead of the date.
		int rowId = 0;
		
		while (rset.next())
		{
		    Timestamp dia = rset.getTimestamp("DATA");
		    
		    custoVariavel = rset.getDouble("CUSTOVARIAVEL");
			custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
			margemContribuicao = rset.getDouble("MARGEMCONTRIB");
			faturamento = rset.getDouble("VALORVENDA");
			// Accumulated over all rows so that proportional spreading can divide fixed cost by
			// total period revenue.
			faturamentoTotal += faturamento;
			participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
			lucro = rset.getDouble("LUCRO");
			
			// Na consolidação o mapa também guarda valores que não são Double
			Map data = new HashMap();
			data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
			data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
			data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
			data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
			
			// SQL values for fixed share and profit are kept only in percentage mode or
			// consolidation; otherwise these keys are left for calculaRateioGastoFixoDia to fill
			// in.
			if (paramTipoCustoFixo.intValue() == 0 || config.isConsolidacao())
			{
				data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
				data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
			}
			
			if (config.isConsolidacao())
			{
			    data.put("REFERENCIA", dia);
			    data.put("GOLSINAL", rset.getInt("GOLSINAL"));
			    data.put("GOLDEV", rset.getInt("GOLDEV"));
			    data.put("RECDESP", rset.getInt("RECDESP"));
			    data.put("PIS", rset.getBigDecimal("PIS"));
			    data.put("COFINS", rset.getBigDecimal("COFINS"));
			    for (String groupByField : config.getGroupByFields())
	            {                                               
					// Mantém o nome das colunas do GROUP no SELECT
			        groupByField = SQLUtils.removeAlias(groupByField);
	                // Group-by columns come back under their names without alias, and null values
	                // are skipped rather than stored.
	                Object value = rset.getObject(groupByField);
	                if (value == null)
	                {
	                    continue;
	                }
	                
	                if (value instanceof BigDecimal)
	                {
	                    data.put(groupByField, BigDecimalUtil.getRoundedDouble(((BigDecimal)value).doubleValue(), 2));
	                }
	                else
	                {
	                    data.put(groupByField, value.toString());
	                }
	            }
			    result.put(String.valueOf(rowId), data);
			    rowId++;
			}
			else
			{
			    result.put(df.format(dia), data);
			}
		
		}
		
		
		// Real fixed cost is spread over the days only outside consolidation.
		if (paramTipoCustoFixo.intValue() > 0 && !config.isConsolidacao())
		{
			calculaRateioGastoFixoDia(config, dtInicial, dtFinal, result, faturamentoTotal, df);
		}
	}

	/**
	 * Fills PARTCUSTOFIXO on every day and then recomputes LUCRO as margin minus that share.
	 * Example with rateio 0: fixed cost 10,000 over revenue 200,000 gives a rate of 0.05, so a day
	 * with 8,000 revenue takes 400. With rateio 1 over a 31-day range, 31,000 gives 1,000 per day.
	 * With rateio 2, weekends and holidays take 0.
	 */
	private void calculaRateioGastoFixoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map<String, Double>> result, double faturamentoTotal, DateFormat df) throws Exception
	{
		DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

		
		if (paramRateio.intValue() == 0)
		{
			double perc = 0;
			// With zero revenue in the period, the rate stays 0 and every day takes no share.
			if (faturamentoTotal != 0)
			{
				perc = (dadosGF.totalPontoEquilibrio / faturamentoTotal);
			}
			for (String dia : result.keySet())
			{
				result.get(dia).put("PARTCUSTOFIXO", result.get(dia).get("FATURAMENTO") * perc);
			}
		}
		else if (paramRateio.intValue() == 1 || paramRateio.intValue() == 2)
		{
			int qtdDias = getQtdDias(dtInicial, dtFinal);
			
			double participacaoGastoFixoDia = dadosGF.totalPontoEquilibrio / qtdDias;
			
			for (String dia : result.keySet())
			{
				// Dias úteis
				if (paramRateio.intValue() == 2)
				{
					// Day keys are parsed back with the same dd/MM/yyyy format that created them.
					if (!isDiaUtil(dia, df))
					{
						result.get(dia).put("PARTCUSTOFIXO", 0D);
						continue;
					}
				}
				
				result.get(dia).put("PARTCUSTOFIXO", participacaoGastoFixoDia);
			}
		}
		
		// Runs after the spreading so that each day's profit uses its final share.
		for (String dia : result.keySet())
		{
			result.get(dia).put("LUCRO", result.get(dia).get("MARGEMCONTRIB") - result.get(dia).get("PARTCUSTOFIXO"));
		}
	}

	/**
	 * Rateio 1 adds one to the difference so that both boundary days are counted; any other value
	 * counts business days through FeriadoUtil.
	 */
	private int getQtdDias(Timestamp dtInicial, Timestamp dtFinal) throws Exception
	{
		int qtdDias;
		// Dias corridos
		if (paramRateio.intValue() == 1)
		{
			qtdDias = TimeUtils.getDifference(dtFinal, dtInicial) + 1;
		}
		else
		{
			qtdDias = FeriadoUtil.getDiasUteis(dtInicial, dtFinal);
		}
		return qtdDias;
	}

	private boolean isDiaUtil(String dia, DateFormat df) throws Exception
	{
		Date date = df.parse(dia);
		return isDiaUtil(date);
	}



	/**
	 * Saturday, Sunday and days FeriadoUtil reports as holidays are not business days.
	 */
	private boolean isDiaUtil(Date date) throws Exception
	{
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || FeriadoUtil.isFeriado(new Timestamp(date.getTime())))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Splits the fixed cost among service (S), own manufacturing (FP), others (O) and common (C).
	 * In percentage mode, each use's part is its PARTCUSTOFIXO minus sale value times the global
	 * rate, which leaves only the CGM part for that use; common takes what remains. Otherwise the
	 * four totals come from processarGastoFixo.
	 */
	public Collection<Object[]> getDistribuicaoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception
	{
		
		double totalServico = 0;
		double totalFabricacaoPropria = 0;
		double totalOutros = 0;
		double totalComum = 0;
		
		// Percentual fixo para cada tipo de uso do produto
		if (paramTipoCustoFixo.intValue() == 0)
		{
			// Global fixed-cost percentage as a fraction; for example 2 becomes 0.02.
			double custoFixo = paramPercCustoFixo.doubleValue() / 100;

			String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());

			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append("onlydate(").append(dtQuery).append(")").append(" AS DATA");
			fieldsBuff.append(", ").append(buildCustoFixo());
			fieldsBuff.append(", ").append(buildVenda());
            
            // Unlike getMargemContribuicao, the dates are bound as given here, without being
            // widened to whole days.
            NativeSql sqlServico = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'S'");
            sqlServico.setNamedParameter("DTINI", dtInicial);
            sqlServico.setNamedParameter("DTFIN", dtFinal);
            ResultSet rsetServico = sqlServico.executeQuery();
            
            while (rsetServico.next())
            {
            	// Example: global rate 2%, service CF 3%, service sales 1,000. PARTCUSTOFIXO is
            	// 1,000 × (0.02 + 0.03) = 50, and subtracting 1,000 × 0.02 leaves 30 for services.
            	totalServico += rsetServico.getDouble("PARTCUSTOFIXO") - (rsetServico.getDouble("VALORVENDA") * custoFixo);
            }
            
            NativeSql sqlFabricacaoPropria = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'V'");
            sqlFabricacaoPropria.setNamedParameter("DTINI", dtInicial);
            sqlFabricacaoPropria.setNamedParameter("DTFIN", dtFinal);
            ResultSet rsetFabricacaoPropria = sqlFabricacaoPropria.executeQuery();
            
            while (rsetFabricacaoPropria.next())
            {
            	totalFabricacaoPropria += rsetFabricacaoPropria.getDouble("PARTCUSTOFIXO") - (rsetFabricacaoPropria.getDouble("VALORVENDA") * custoFixo);
            }
            
            NativeSql sqlOutros = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD NOT IN ('S', 'V', 'D')");
            sqlOutros.setNamedParameter("DTINI", dtInicial);
            sqlOutros.setNamedParameter("DTFIN", dtFinal);
            ResultSet rsetOutros = sqlOutros.executeQuery();
            
            while (rsetOutros.next())
            {
            	totalOutros += rsetOutros.getDouble("PARTCUSTOFIXO") - (rsetOutros.getDouble("VALORVENDA") * custoFixo);            		
            }
            
            NativeSql sqlComum = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD <> 'D'");
            sqlComum.setNamedParameter("DTINI", dtInicial);
            sqlComum.setNamedParameter("DTFIN", dtFinal);
            ResultSet rsetComum = sqlComum.executeQuery();
            
            while (rsetComum.next())
            {
            	totalComum += rsetComum.getDouble("PARTCUSTOFIXO");
            }
            
            // In the example above, the all-uses total 50 minus the service part 30 leaves 20 as
            // common, which is the global-rate part.
            totalComum = totalComum - (totalServico + totalFabricacaoPropria + totalOutros);
		}
		else
		{
		
			DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);
			totalServico = dadosGF.totalServico;
			totalFabricacaoPropria = dadosGF.totalFabricacaoPropria;
			totalOutros = dadosGF.totalOutros;
			totalComum = dadosGF.totalComum;
		}
		
		// Each row holds a code, a label and the rounded value; the codes are the values
		// getDetalhamentoGastoFixo accepts as tipo.
		Collection<Object[]> data = new ArrayList<Object[]>();
		data.add(new Object[]{"S", "Serviço", BigDecimalUtil.getRoundedDouble(totalServico, 2)});
		data.add(new Object[]{"FP", "Fabricação Própria", BigDecimalUtil.getRoundedDouble(totalFabricacaoPropria, 2)});
		data.add(new Object[]{"O", "Outros", BigDecimalUtil.getRoundedDouble(totalOutros, 2)});
		data.add(new Object[]{"C", "Comum", BigDecimalUtil.getRoundedDouble(totalComum, 2)});
		
		return data;
	}
	
	/**
	 * Returns the fixed-expense, depreciation and provision lines for one group code; an unknown
	 * code gives an empty collection. The full processarGastoFixo still runs, even though only one
	 * group is read.
	 */
	public Collection<Object[]> getDetalhamentoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipo) throws Exception
	{
		DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);
		
		Collection<Object[]> data = new ArrayList<Object[]>();
		if ("S".equals(tipo))
		{
			data.add(new Object[]{"Gasto Fixo Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoServico, 2)});
			data.add(new Object[]{"Depreciação Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoServico, 2)});
			data.add(new Object[]{"Provisão Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoServico, 2)});
		}
		else if ("FP".equals(tipo))
		{
			data.add(new Object[]{"Gasto Fixo Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoFabricacaoPropria, 2)});
			data.add(new Object[]{"Depreciação Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoFabricacaoPropria, 2)});
			data.add(new Object[]{"Provisão Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoFabricacaoPropria, 2)});
		}
		else if ("O".equals(tipo))
		{
			data.add(new Object[]{"Gasto Fixo Outros", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoOutros, 2)});
			data.add(new Object[]{"Depreciação Outros", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoOutros, 2)});
			data.add(new Object[]{"Provisão Outros", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoOutros, 2)});
		}
		else if ("C".equals(tipo))
		{
			data.add(new Object[]{"Gasto Fixo Comum", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoComum, 2)});
			data.add(new Object[]{"Depreciação Comum", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoComum, 2)});
			data.add(new Object[]{"Provisão Comum", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoComum, 2)});
		}
		
		return data;
	}

    /**
     * Ajusta impactos dos parâmetros de custo na Query
	 * 
     * @param sql
     * @throws Exception
     */
    public void arrumarQueryCustoPor(NativeSql sql) throws Exception
    {
        // Replaces only the first occurrence of each pattern in the query buffer.
        arrumarQueryCustoPor(sql.getSqlBuf(), false);
    }

    /**
     * @param sql
     * @throws Exception
     */
    private void arrumarQueryCusto(StringBuffer sql, boolean replaceAll) throws Exception
    {
	    // Lighter variant used by the per-note queries: it only removes the join conditions for
	    // dimensions that do not key the cost (company, control, local).
	    if (!paramCustoPorEmpresa)
	    {
	    	StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
	    }
	    if (!paramControleCusto)
	    {
	    	StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
	    }
	    if (!paramUsaLocalCusto)
	    {
	    	StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
	    }
    }

   /**
     * Ajusta impactos dos parâmetros de custo na Query
   	 * 
    * @param sql
    * @throws Exception
    */
   public void arrumarQueryCustoPor(StringBuffer sql, boolean replaceAll) throws Exception
   {
	    // Besides removing the CUS and CN conditions for disabled dimensions, it fills ${EMP},
	    // ${CONTROLE} and ${LOCAL}, the arguments of the cost function in custoSubSelect. For
	    // example, with cost per company off, ${EMP} becomes NULL; with it on, ${EMP} becomes
	    // ITE.CODEMP.
	    if (!paramCustoPorEmpresa)
	    {
	    	StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", "", sql, replaceAll);
	    	StringUtils.replaceString("${EMP}", "NULL", sql, replaceAll);
	    }
	    else
	    {
	    	StringUtils.replaceString("${EMP}", "ITE.CODEMP", sql, replaceAll);
	    }
	    if (!paramControleCusto)
	    {
	    	StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
	    	StringUtils.replaceString("${CONTROLE}", "NULL", sql, replaceAll);
	    }
	    else
	    {
	    	StringUtils.replaceString("${CONTROLE}", "ITE.CONTROLE", sql, replaceAll);
	    }
	    if (!paramUsaLocalCusto)
	    {
	    	StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
	    	StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", "", sql, replaceAll);
	    	StringUtils.replaceString("${LOCAL}", "NULL", sql, replaceAll);
	    }
	    else
	    {
	    	StringUtils.replaceString("${LOCAL}", "ITE.CODLOCALORIG", sql, replaceAll);
	    }
   }
	
    public void atualizarQuery (NativeSql sql, boolean manterTGFVEN)
    {
		// The aliased forms are removed before ", TGFVEN", since removing the shorter text first
		// would leave a stray " VEN". Each form is removed only once.
		if (!manterTGFVEN && podeEliminarTGFVEN())
	    {
	    	StringUtils.replaceString(",TGFVEN VEN", "", sql.getSqlBuf(), false);
	    	StringUtils.replaceString(", TGFVEN VEN", "", sql.getSqlBuf(), false);
	    	StringUtils.replaceString(", TGFVEN", "", sql.getSqlBuf(), false);
	    	StringUtils.replaceString("AND TGFCAB.CODVEND = VEN.CODVEND", "", sql.getSqlBuf(), false);
	    	StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
	    	StringUtils.replaceString("AND ITE.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
	    }
		
		// Commission type 4 is the only case where buildComissao reads TGFTPV.COMISSAO, so for any
		// other type the table and its conditions are removed everywhere.
		if (paramComissao.intValue() != 4)  // Tipo de Negociacao
	    {
	    	StringUtils.replaceString(",TGFTPV", "", sql.getSqlBuf(), true);
	    	StringUtils.replaceString(", TGFTPV", "", sql.getSqlBuf(), true);
	    	StringUtils.replaceString("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA", "", sql.getSqlBuf(), true);
	    	StringUtils.replaceString("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER", "", sql.getSqlBuf(), true);
	    }
    }

    
    public void atualizarQuery (NativeSql sql)
    {
        atualizarQuery(sql, false);
    }
    
    
    /**
     * Returns the per-item tax and variable-cost expression. The tax part is the net item value ×
     * index × (PIS + CSL + COFINS + Simples share), and the variable part is the gross value ×
     * index × (CGM variable cost + CGM margin + seller, partner, region and title percentages).
     * Both are divided by 100, then ST, IPI and the TGFDIN total are added. Example: net 1,000 at
     * 9.25% gives 92.5; gross 1,100 at 2% gives 22.
     */
    public String buildImpostos() throws Exception
    {
        
        String impostosCalculo = null;
        String totImpCalculo   = null;

        // Here only dialect 0 selects the subquery forms, while the other helpers switch on
        // dialect 1.
        boolean usarSubSelect  = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0);
        
        String pis        = (usarSubSelect) ? PIS_ORACLE       : PIS;
        String csl        = (usarSubSelect) ? CSL_ORACLE       : CSL;
        String cofins     = (usarSubSelect) ? COFINS_ORACLE    : COFINS;
        String totimp     = (usarSubSelect) ? TOTIMP_ORACLE    : TOTIMP;  
        String functionGetSomaPartilha = "SNK_GetSomaPartilha(ITE.NUNOTA, ITE.SEQUENCIA)";
        // On dialect 1 the scalar function is qualified with the connection's user name as schema.
        if (jdbc.getDialect() == 1)
        	functionGetSomaPartilha = jdbc.getConnection().getMetaData().getUserName() + "." + functionGetSomaPartilha;
        
        String percPartilhaSimples = String.format("CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN nullValue(%s, 0 ) ELSE 0 END",functionGetSomaPartilha);
        // "1" makes every "1 = paramSQL" test true, so the MS* rates are used and the TGFDIN total
        // is replaced by 0.
        String paramSQL            = paramSemTGFDIN ? "1" : "0"; 
        
        impostosCalculo = String.format("((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED) * VCA.INDITENS%s * (%s + %s + %s + %s))",
                                         indItens,
                                         String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",paramSQL,MSPIS,pis),
                                         String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",paramSQL,MSCSL,csl),
                                         String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",paramSQL,MSCOFINS,cofins),
                                         percPartilhaSimples );
        
        totImpCalculo = String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",paramSQL,0,totimp);

        // cusVarTit refers to CUSVARTIT, so the caller must also insert getCusVarTit when that
        // parameter is on.
        String custosVariaveis = String.format("(%s * VCA.INDITENS%s * (nullValue(CGM.PERCCUSVAR,0) + nullValue(CGM.PERCMARGEM,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0)))",
                                               TOT_ITE_BRUTO,
                                               indItens,
                                               this.cusVarVend,
                                               this.cusVarParc,
                                               this.cusVarReg,
                                               this.cusVarTit);
        
        // Dividing by 100.0000 keeps the percentage sums from being divided as integers.
        return String.format("( ((%s + %s) / 100.0000) + ITE.VLRSUBST + ITE.VLRIPI + %s )",
                             impostosCalculo,    // %s
                             custosVariaveis,    // %s 
                             totImpCalculo);     // %s
    }

    
	/**
	 * Spreads note-level packaging, highlighted value and freight onto the item in proportion to
	 * its gross value over VCA.VLRITENS. Example: an item of 300 in notes with 1,000 of items and
	 * separate freight of 50 takes 15.
	 */
	public String buildOutrosGastos()
	{
	    StringBuffer outrosGastosBuff = new StringBuffer();
        // Extra mode deducts the packaging ICMS unless TIPIPIEMB is 'I' and the freight ICMS on
        // CIF/FOB 'C' or 'R'; it yields 0 when VLRITENS is 0.
        if (this.paramExtraGastVar)
        {
            outrosGastosBuff.append("(").append(TOT_ITE_BRUTO).append(" * CASE WHEN VCA.VLRITENS = 0 THEN 0 ");
            outrosGastosBuff.append("ELSE ( VLREMB + IPIEMB - CASE WHEN TIPIPIEMB = 'I' THEN 0 ELSE VLRICMSEMB END + ");
            outrosGastosBuff.append(" VLRDESTAQUE + ");
            outrosGastosBuff.append("CASE WHEN TIPFRETE =  'S' THEN VLRFRETE WHEN CIF_FOB IN ('C', 'R') THEN VLRFRETE - ICMSFRETE ELSE 0 END ) ");
            outrosGastosBuff.append(" / VCA.VLRITENS END ) ");
        }
        else
        {
            // Standard mode counts packaging only when TIPIPIEMB is 'I', and uses 1 as divisor
            // when VLRITENS is 0 so the division stays defined.
            outrosGastosBuff.append("((").append(TOT_ITE_BRUTO).append(" * (CASE WHEN TIPIPIEMB = 'I' THEN VLREMB + IPIEMB + VLRICMSEMB ELSE 0 END + ");
            outrosGastosBuff.append("VLRDESTAQUE + ");
            outrosGastosBuff.append("CASE WHEN TIPFRETE =  'S' OR CIF_FOB IN ('C', 'R') THEN VLRFRETE ELSE 0 END)");
            outrosGastosBuff.append("/ CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END) + ");
            // Subtracts freight ICMS for non-separate freight with CIF/FOB 'C' or 'R', scaled by
            // the note value over the note value without interest, total discount and highlighted
            // value.
            outrosGastosBuff.append(" (").append(TOT_ITE_BRUTO).append(" * (CASE WHEN VCA.VLRITENS <> 0 AND TIPFRETE =  'N' AND CIF_FOB IN ('C', 'R') THEN ICMSFRETE * -1 ELSE 0 END) ");
        	outrosGastosBuff.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END ");
            outrosGastosBuff.append(" * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) = 0 THEN 1 ELSE (VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)) END ) )");
        }
	    
	    return outrosGastosBuff.toString();
	}
	
    /**
     * Returns "((TOT_ITE * rate) / 100)" or "0" when commission is off. For example, type 0 with
     * 3% gives "((" + TOT_ITE + " * (3.0)) / 100)".
     */
    public String buildComissao() throws Exception
	{ 
        StringBuffer comissaoBuff = new StringBuffer();
        if (paramTemComissao.intValue() > 0)
        {

            comissaoBuff.append("((").append(TOT_ITE).append(" * ");
            // Types 2 and 4 need TGFVEN and TGFTPV in the query; podeEliminarTGFVEN and
            // atualizarQuery keep them for exactly those types.
            switch (paramComissao.intValue())
            {
                // Fixed percentage from the parameter, written as a literal.
                case 0:
                    comissaoBuff.append("(").append(paramPercComissao.doubleValue()).append(")");
                break;
                // Note-level rate: the CCM sum for multiple commission, the item's own rate when
                // item commission is on, or else a rate for the given note or the header column.
                case 1:
                    if (this.paramUsaComissaoMultipla)
                    {
                        comissaoBuff.append("(nullValue(CCM.PERCCOM,0))");
                    }
                    else if ((Boolean)MGECoreParameter.getParameter("com.atualiza.comissao.item"))
                    {
                        comissaoBuff.append("(nullValue(ABS(ITE.PERCCOM),0))");
                    }
                    else
                    {
                        BigDecimal percCom = null;
                        
                        if ((notaParaCalculoComissaoVO != null) && (percCom == null))
                        {
                            // calculaComissao may return null, in which case the header's COMISSAO
                            // column is used.
                            percCom = calculaComissao(notaParaCalculoComissaoVO);
                        }
                        
                        if (percCom != null)
                        {
                            // The computed rate is written as a literal; abs() turns a negative
                            // stored rate positive, as the SQL branches do with ABS.
                            comissaoBuff.append(percCom.abs());
                        }
                        else
                        {
                            comissaoBuff.append("(nullValue(ABS(TGFCAB.COMISSAO),0))");
                        }
                    }
                break;
                case 2:
                    comissaoBuff.append("(nullValue(TGFVEN.COMVENDA,0))");
                break;
                case 3:
                    comissaoBuff.append("(nullValue(TGFPRO.COMVEND,0) + nullValue(TGFPRO.COMGER,0))");
                break;
                case 4:
                    comissaoBuff.append("(nullValue(TGFTPV.COMISSAO,0))");
                break;
                // Any other configured type fails the build instead of silently producing no
                // commission.
                default:
                    throw new Exception("Valor desconhecido para o parâmetro 'GOL-COMISSAO': " + paramComissao.intValue());
            }
            comissaoBuff.append(") / 100)");
        }
        else
        {
            comissaoBuff.append("0");
        }
            
        return comissaoBuff.toString();
	}
    
    public String buildMargem() throws Exception
	{
	    return buildMargem(false);
	}

    
    /**
     * Margin per item is sale × BONIF minus (taxes and variable costs + ICMS − recoverable ST +
     * other expenses + commission) minus product cost, signed by GOLDEV and summed. The subselect
     * cost avoids the CUS join.
     */
    public String buildMargem(boolean usarSubselect) throws Exception
	{
        String campoCusto = usarSubselect ? custoSubSelect : custo;
        
        return processImpostoRetidoNota(String.format("SUM( ((%s * %s) - (%s + %s - %s + %s + %s) - %s) * TGFTOP.GOLDEV ) AS MARGEMCONTRIB", TOT_ITE, 
				BONIF,
				buildImpostos(),
				this.icms,
				this.substRecuperar,
				buildOutrosGastos(),
				buildComissao(),
				campoCusto)
		);
	}

	public String buildLucro() throws Exception
	{
	    return buildLucro(false);
	}
	
	/**
	 * Profit is the margin minus the fixed-cost share TOT_ITE × multaCusFix; here the product cost
	 * sits inside the subtracted group. Example: sale 1,000, variable 200, cost 500, fixed 5%
	 * gives 1,000 − 700 − 50 = 250.
	 */
	public String buildLucro(boolean usarSubselect) throws Exception
	{
        String campoCusto = usarSubselect ? custoSubSelect : custo;
        
	    return processImpostoRetidoNota(String.format("SUM( ((%s * %s) - (%s + %s - %s + %s + %s + %s) - (%s * %s)) * TGFTOP.GOLDEV ) AS LUCRO", TOT_ITE, 
				BONIF,
				buildImpostos(),
				this.icms,
				this.substRecuperar,
				buildOutrosGastos(),
				campoCusto,
				buildComissao(),
				TOT_ITE, 
				multaCusFix)
		);
	}

	public String buildCustoGerencial()
	{
	    return buildCustoGerencial(false);
	}
	
	public String buildCustoGerencial(boolean usarSubselect)
	{
	    String campoCusto = usarSubselect ? custoSubSelect : custo;
	    // The cost field also goes through processImpostoRetidoNota, since the subselect fallback
	    // uses VCA.INDITENS.
	    return String.format("SUM( %s * TGFTOP.GOLDEV ) AS CUSTOGERENCIAL", processImpostoRetidoNota(campoCusto));
	}

	public String buildCustoVariavel() throws Exception
	{
	    // The same deductions as the margin, without product cost.
	    return processImpostoRetidoNota(String.format("SUM( (%s + %s - %s + %s + %s) * TGFTOP.GOLDEV ) AS CUSTOVARIAVEL",
	                                                  buildImpostos(),
	                                                  this.icms,
	                                                  this.substRecuperar,
	                                                  buildOutrosGastos(),
	                                                  buildComissao())
	                  );
	}

	public String buildCustoFixo() throws Exception
	{
	    // BONIF zeroes the fixed-cost share of bonified items, matching the zero sale value they
	    // get in buildVenda.
	    return processImpostoRetidoNota(String.format("SUM( %s * %s * %s * TGFTOP.GOLDEV ) AS PARTCUSTOFIXO", TOT_ITE, multaCusFix, BONIF));
    }

	public String buildVenda()
	{
	    return processImpostoRetidoNota(String.format("SUM( %s * %s * TGFTOP.GOLDEV ) AS VALORVENDA", TOT_ITE, BONIF));
	}
	
    private String processImpostoRetidoNota(String select)
    {
        if (paramConsideraImpostoRetidoNota)
        {
            // Literal text swap of every VCA.INDITENS occurrence in the expression.
            return select.replace("VCA.INDITENS", "VCA.INDITENSBRUTO");
        }

        return select;
    }
	
	/**
	 * Creates zeroed Custo rows dated 01/01/1900 for products, or product and dimension
	 * combinations, that have none with that date, and returns how many were created. Rows whose
	 * creation throws are skipped and not counted.
	 */
	public int atualizarCustos() throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);

		// With no cost dimension active, a product is keyed only by CODPROD, so a plain NOT IN on
		// TGFCUS is enough.
		if (!paramCustoPorEmpresa && !paramControleCusto && !paramUsaLocalCusto)
		{
			sql.appendSql("SELECT PRO.CODPROD");
			sql.appendSql(" FROM TGFPRO PRO");
			sql.appendSql(" WHERE PRO.CODPROD NOT IN (");
			sql.appendSql(" 	SELECT DISTINCT CN.CODPROD");
			sql.appendSql("		FROM TGFCUS CN");
			sql.appendSql("		WHERE DTATUAL = :DTATUAL)");
		}
		else
		{
			sql.loadSql(this.getClass(), "queCustos.sql");
			
			arrumarQueryCustoPor(sql);

			if (!paramCustoPorEmpresa)
			{
				// The select columns of the disabled dimensions are removed so that the query does
				// not return them.
				StringUtils.replaceString(",ITE.CODEMP", "", sql.getSqlBuf(), true);
			}
			if (!paramControleCusto)
			{
				StringUtils.replaceString(",ITE.CONTROLE", "", sql.getSqlBuf(), true);
			}
			if (!paramUsaLocalCusto)
			{
				StringUtils.replaceString(",ITE.CODLOCALORIG", "", sql.getSqlBuf(), true);
			}
		}
		
		// The same fixed date is the filter and the DTATUAL of the created rows, so a second run
		// skips products already created.
		Timestamp dtAtualizacao = TimeUtils.toTimestamp("01/01/1900");
		sql.setNamedParameter("DTATUAL", dtAtualizacao);
		ResultSet rset = sql.executeQuery();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		int custos = 0;
		while (rset.next())
		{
			try
			{
				DynamicVO custoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Custo");
				custoVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
				// Disabled dimensions get fixed values: company 1, control a single space, local
				// 0.
				custoVO.setProperty("CODEMP", (paramCustoPorEmpresa) ? rset.getBigDecimal("CODEMP") : BigDecimal.ONE);
				custoVO.setProperty("CONTROLE", (paramControleCusto && (StringUtils.getEmptyAsNull(rset.getString("CONTROLE")) != null)) ? rset.getString("CONTROLE") : " ");
				custoVO.setProperty("CODLOCAL", (paramUsaLocalCusto) ? rset.getBigDecimal("CODLOCALORIG") : BigDecimal.ZERO);
				custoVO.setProperty("DTATUAL", dtAtualizacao);
				custoVO.setProperty("CUSMEDICM", BigDecimal.ZERO);
				custoVO.setProperty("CUSSEMICM", BigDecimal.ZERO);
				custoVO.setProperty("CUSREP", BigDecimal.ZERO);
				custoVO.setProperty("CUSVARIAVEL", BigDecimal.ZERO);
				custoVO.setProperty("CUSGER", BigDecimal.ZERO);
				custoVO.setProperty("CUSMED", BigDecimal.ZERO);
				custoVO.setProperty("VLRVENDAFIXO", BigDecimal.ZERO);
				custoVO.setProperty("ENTRADACOMICMS", BigDecimal.ZERO);
				custoVO.setProperty("ENTRADASEMICMS", BigDecimal.ZERO);
				dwfEntityFacade.createEntity("Custo", (EntityVO)custoVO);
				custos++;
			}
			catch (Exception e)
			{
			}
		}
		
		return custos;
	}

	private void inicializarParametros(GerenteOnLineConfig config) throws Exception
	{
		// True when the TGFDIN debit parameter is off; buildImpostos then ignores TGFDIN.
		this.paramSemTGFDIN = !(Boolean) MGECoreParameter.getParameter("com.gol.debito.impostos.mc");
		this.paramCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
	    this.paramControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
	    this.paramUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
	    this.paramTemCusVarVend = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.vendedores");
	    this.paramTemCusVarReg = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao");
	    this.paramTemCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
	    this.paramTemCusVarTit = (Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit");
	    this.paramRegiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
	    this.paramCalculaICMSCompra = (Boolean) MGECoreParameter.getParameter("com.calcula.icms.st.compra.inter-estadual");
	    this.paramICMSGastoVarVenda = (Boolean) MGECoreParameter.getParameter("com.icms.gasto.variavel.para.venda.fora.estado");
	    this.paramExtraGastVar = (Boolean) MGECoreParameter.getParameter("com.extra.gasto.var");
	    this.paramRegimeEspecialApuracaoICMS = (Boolean) MGECoreParameter.getParameter("fin.regime.especial.apuracao.icms");
	    this.paramUsaComissaoMultipla = (Boolean) MGECoreParameter.getParameter("com.comissao.multipla");
	    
	    // Without a config, the cost type, fixed cost, date basis, spreading and commission
	    // settings come from MGECoreParameter, and the percentages are read for the current user
	    // ID.
	    if (config == null)
	    {
	    	this.paramTipoCusto = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.custo")).intValue();
		    this.paramTipoCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.gol.tipo.custo.fixo");
		    this.paramDataMargem = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.margem");
		    this.paramRateio = (BigDecimal) MGECoreParameter.getParameter("com.gol.rateio");
		    this.paramConsideraImpostoRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
		    this.paramPercCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", getUserID());
		    this.paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao");
		    if (paramTemComissao.intValue() > 0)
	        {
		    	this.paramComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.comissao");
		    	this.paramPercComissao  = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", getUserID());
	        }
	        else
	        {
	        	// -1 marks commission as off; paramPercComissao is left unset in that case.
	        	this.paramComissao = BigDecimal.valueOf(-1);
	        }
	    }
	    else
	    {
	    	this.paramTipoCusto = config.getParamTipoCusto();
		    this.paramTipoCustoFixo = config.getParamTipoCustoFixo();
		    this.paramDataMargem = config.getParamDataMargem();
		    this.paramRateio = config.getParamRateio();
		    this.paramConsideraImpostoRetidoNota = config.isConsideraImpostoRetidoNota();
		    this.paramPercCustoFixo = config.getParamPercCustoFixo();
		    this.paramTemComissao = config.getParamTemComissao();
		    if (paramTemComissao.intValue() > 0)
	        {
		    	this.paramComissao = config.getParamComissao();
		    	this.paramPercComissao  = config.getParamPercComissao();
	        }
	        else
	        {
	        	this.paramComissao = BigDecimal.valueOf(-1);
	        }
	    }
	    
		// These two are always read from MGECoreParameter, whether or not a config is given.
		this.paramPercFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.perc.fabricacao.propria");
		this.paramEmpFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.emp.fabricacao.propria");
	}

	/**
	 * Returns 0 when there is no current authentication.
	 */
	private int getUserID()
    {
    	int userID = 0;
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
        if (authInfo != null)
        {
            userID = BigDecimalUtil.getValueOrZero(authInfo.getUserID()).intValue(); 
        }
        
        return userID;
    }
	
	private void inicializarExpressoes() throws Exception
	{
        DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
        
        // Default used unless the VGFULTCPASUBST view is found below.
        this.substRecuperar = "0";
        
        String catalog = jdbc.getConnection().getCatalog();  
        String schema  = dbMetadata.getUserName();
        
	    // The view is looked up only under dialect 0. When found, recoverable ST is the smaller of
	    // unit ST × quantity and the item's ICMS; for example 2 × 10 = 20 against ICMS 15 gives
	    // 15.
	    if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0)
	    {
    		ResultSet rs = null;
            try
            {
                rs = dbMetadata.getTables(catalog, schema, "VGFULTCPASUBST", null);
                if (rs.next())
                {
                	this.substRecuperar = "CASE WHEN ITE.VLRICMS > 0 THEN nullValue((SELECT CASE WHEN VLRSUBSTUNIT * ITE.QTDNEG > ITE.VLRICMS THEN ITE.VLRICMS ELSE VLRSUBSTUNIT * ITE.QTDNEG END FROM VGFULTCPASUBST VS WHERE VS.CODPROD=ITE.CODPROD),0) ELSE 0 END";
                }
            }
            finally
            {
                if(rs != null)
                    rs.close();
            }
	    }
	    
	    // Verifica a existência do campo VGFCAB.INDITENS2
        ResultSet rs = null;
        try
        {
        	// The getColumns lookup decides whether expressions use VCA.INDITENS2 or VCA.INDITENS.
        	rs = dbMetadata.getColumns(catalog, schema, "VGFCAB", "INDITENS2");
            if (rs.next())
            {
                this.indItens = "2";
            }
            else
            {
            	this.indItens = "";
            }
        }
        finally
        {
            if(rs != null)
                rs.close();
        }
        
	    if (paramTemCusVarVend)
	    {
	    	this.cusVarVend = "TGFVEN.PERCCUSVAR";
	    }
	    else
	    {
	    	this.cusVarVend = "0";
	    }
	    
	    this.cusVarParc = "0";
	    this.cusVarReg = "0";
	    
		boolean ehSQLServer      = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
		
		// When region cost comes from the partner's region, the region rate is folded into
		// cusVarParc, together with the partner rate if that is on, and cusVarReg stays 0, so the
		// region rate is not counted twice. Dialect 1 references the TGFPAR and REG aliases joined
		// by preparaQueMargemSQLServer; other dialects use correlated subqueries.
		if (this.paramTemCusVarReg && !paramRegiaoPorVend)
		{
			if (paramTemCusVarParc)
			{
				if (ehSQLServer)
                {
					cusVarParc = "(nullValue(TGFPAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0))";
                }
				else
                {
					cusVarParc = "(SELECT nullValue(PAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
                }
			}
			else
			{
				if (ehSQLServer)
                {
					cusVarParc = "(nullValue(REG.PERCCUSVAR,0))";
                }
				else
                {
				    cusVarParc = "(SELECT nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
                }
			}
		}
		else
		{
			if (paramTemCusVarParc)
			{
			   if (ehSQLServer) 
                {
			       cusVarParc = "(TGFPAR.PERCCUSVAR)";
                }
			   else
                {
			       cusVarParc = "(SELECT PAR.PERCCUSVAR FROM TGFPAR PAR WHERE PAR.CODPARC = TGFCAB.CODPARC)"; 
                }
			}

			// Region through the seller uses TGFVEN.CODREG, which is why podeEliminarTGFVEN keeps
			// TGFVEN whenever region cost is on.
			if (paramTemCusVarReg)
			{
			   if (ehSQLServer) 
                {
			       cusVarReg = "(REG.PERCCUSVAR)";
                }
			   else
                {
				cusVarReg = "(SELECT PERCCUSVAR FROM TSIREG WHERE CODREG = TGFVEN.CODREG)";
                }
			}
		}

		if (paramTemCusVarTit)
        {
		    // CUSVARTIT.VALOR is rate × installment + fixed value × 100; dividing by the note
		    // value gives a percentage. For example, 2% on a 1,000 note gives 2,000 / 1,000 = 2.
		    cusVarTit = "(CUSVARTIT.VALOR) / TGFCAB.VLRNOTA";
        }
		else
		{
			cusVarTit = "0";
		}
		
		
		if (this.paramCalculaICMSCompra && !this.paramICMSGastoVarVenda)  
        {
		    icmsCFO = " (TGFPRO.GRUPOICMS IS NULL OR ITE.CODCFO < 6000) ";
        }
		
		String functionGetVlrTGFDIN  = "SNK_getVlrTGFDIN(ITE.NUNOTA, ITE.SEQUENCIA, 1, 0, 'VALOR', 'S')";
		if(jdbc.getDialect() == 1) {
			functionGetVlrTGFDIN = jdbc.getConnection().getMetaData().getUserName() + "." + functionGetVlrTGFDIN;
		}
		
		StringBuffer icmsBuff = new StringBuffer();
		
		// The CASE is tried in order: management ICMS off gives 0, then a positive TGFDIN value,
		// then a zero header ICMS gives 0, then the own-manufacturing rate, then the item ICMS
		// prorated to the note.
		icmsBuff.append("(CASE ");
		icmsBuff.append("WHEN EMP.ICMSGERENCIA = 'N' OR (EMP.ICMSGERENCIA = 'P' AND TGFPRO.ICMSGERENCIA = 'N') THEN 0 ");
		icmsBuff.append("WHEN ").append(functionGetVlrTGFDIN).append(" > 0");		
		if (this.icmsCFO != null)
        {
		    icmsBuff.append(" AND ").append(this.icmsCFO); 
        }
		
		icmsBuff.append(" THEN ").append(functionGetVlrTGFDIN);
		icmsBuff.append(" WHEN TGFCAB.VLRICMS = 0 THEN 0");
		
		// Example: a percentage of 12 becomes 0.12, and the branch yields ROUND(ITE.BASEICMS *
		// 0.12, 2) for USOPROD 'V' items of the configured company.
		double percFabPropria = (paramPercFabricacaoPropria.doubleValue() / 100);
		if (percFabPropria != 0)
		{
		    icmsBuff.append(" WHEN TGFCAB.CODEMP = ").append(this.paramEmpFabricacaoPropria.intValue()).append(" AND TGFPRO.USOPROD = 'V' THEN ROUND(ITE.BASEICMS * ").append(percFabPropria).append(",2)");
		}
		
		if (this.icmsCFO == null)
        {
		    icmsBuff.append(" ELSE ");
        }
		else
        {
		    // With icmsCFO set, the prorated branch applies only to matching items and the CASE
		    // ends with ELSE 0.
		    icmsBuff.append(" WHEN ").append(this.icmsCFO).append(" THEN ");
        }
		
		// Dialect 1 scales item ICMS by the note value over the note value without interest, total
		// discount and highlighted value; other dialects scale by the header ICMS over the sum of
		// ICMS on items with a positive sequence.
		if( EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)
		{
			icmsBuff.append(" ITE.VLRICMS * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)=0 THEN 1 ELSE VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) END");
		}
		else
		{
			icmsBuff.append(" ITE.VLRICMS * TGFCAB.VLRICMS / nullValue((SELECT CASE WHEN SUM(VLRICMS) = 0 THEN TGFCAB.VLRICMS ELSE SUM(VLRICMS) END FROM TGFITE WHERE NUNOTA = TGFCAB.NUNOTA AND SEQUENCIA > 0), TGFCAB.VLRICMS)");
		}
		
		if (this.icmsCFO == null)
        {
		    icmsBuff.append(" END)");
        }
		else
		{
		    icmsBuff.append(" ELSE 0 END)");
		}
		
		if (paramRegimeEspecialApuracaoICMS)
		{
		    // Under the special ICMS regime, the whole default CASE is passed as an argument to a
		    // database function together with TOT_ITE.
		    String functionGetVlrRea  = String.format("SNK_getVlrREA(ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD, ITE.CODCFO, EMP.TEMREAICMS, %s, %s)", TOT_ITE, icmsBuff.toString());
		    if (jdbc.getDialect() == 1) 
			{
				this.icms = jdbc.getConnection().getMetaData().getUserName() + "." + functionGetVlrRea;
			}
			else 
			{
				this.icms = functionGetVlrRea;
			}
		    
		}
		else
		{
		    this.icms = icmsBuff.toString();
		}
		
		// Unit cost column times negotiated quantity, read from the joined CUS row.
		String campoCusto = tipoCusto.get(paramTipoCusto);

		StringBuffer custoBuff = new StringBuffer();
		custoBuff.append("(").append(campoCusto).append("* ITE.QTDNEG)");
		this.custo = custoBuff.toString();
		
		StringBuffer custoSubSelectBuff = new StringBuffer();
		
		
		// Cost of the latest TGFCUS row on or before the negotiation date, through a function on
		// dialect 1 or a nested MAX query otherwise. Without a cost row, the item's unit value is
		// used: value 1,000 with quantity 10 and index 1 gives 100, times 10 = 1,000.
		if (jdbc.getDialect() == 1)
		{
			custoSubSelectBuff.append(" nullValue(((");
			custoSubSelectBuff.append(jdbc.getConnection().getMetaData().getUserName()).append(".getCustoProduto(ITE.CODPROD, TGFCAB.DTNEG,${CONTROLE},${LOCAL},${EMP},'");
			custoSubSelectBuff.append(campoCusto).append("') ) "); 			
		}
		else
		{
			custoSubSelectBuff.append(" nullValue(((SELECT MAX(").append(campoCusto).append(")");
			custoSubSelectBuff.append("    FROM TGFCUS CUS");
			custoSubSelectBuff.append(" WHERE");
			custoSubSelectBuff.append(" CUS.CODPROD = ITE.CODPROD");
			custoSubSelectBuff.append(" AND ITE.CONTROLE = CUS.CONTROLE");
			custoSubSelectBuff.append(" AND ITE.CODLOCALORIG = CUS.CODLOCAL");
			custoSubSelectBuff.append(" AND ITE.CODEMP = CUS.CODEMP");
			custoSubSelectBuff.append(" AND CUS.DTATUAL =");
			custoSubSelectBuff.append(" (SELECT MAX (CN.DTATUAL)");
			custoSubSelectBuff.append(" \tFROM TGFCUS CN");
			custoSubSelectBuff.append(" \tWHERE CN.CODPROD = CUS.CODPROD");
			custoSubSelectBuff.append(" \tAND CN.DTATUAL <= TGFCAB.DTNEG");
			custoSubSelectBuff.append(" \tAND CN.CONTROLE = CUS.CONTROLE");
			custoSubSelectBuff.append(" \tAND CN.CODLOCAl = CUS.CODLOCAL");
			custoSubSelectBuff.append(" \tAND CN.CODEMP = CUS.CODEMP )) ");
		}
		
		custoSubSelectBuff.append(" ), (ITE.VLRTOT - ITE.VLRDESC + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENS / (CASE WHEN ITE.QTDNEG=0 THEN 1 ELSE ITE.QTDNEG END) ) * ITE.QTDNEG");
		// Strips the dimension conditions and fills ${EMP}, ${CONTROLE} and ${LOCAL} in the
		// fragment itself before it is stored.
		arrumarQueryCustoPor(custoSubSelectBuff, true);
		this.custoSubSelect = custoSubSelectBuff.toString();
		
		// Example: a 2% fixed-cost parameter gives " (0.02 + " + CF + ") ".
		this.multaCusFix = String.format(" (%s + %s) ", (paramPercCustoFixo.doubleValue() / 100), CF);
		
		// 0 filters titles by negotiation date, 1 by entry or exit date falling back to the
		// negotiation date, and any other value by settlement date, summing the settled amount
		// instead of the installment value.
		if (paramDataMargem.intValue() == 0)
		{
			valor = "VLRDESDOB"; 
		    filtroData = " AND TGFFIN.DTNEG >= :DTINI AND TGFFIN.DTNEG <= :DTFIN";
		}
		else if (paramDataMargem.intValue() == 1)
		{
			valor = "VLRDESDOB"; 
		    filtroData = " AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) >= :DTINI AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) <= :DTFIN";
		}
		else
		{
			valor = "VLRBAIXA"; 
			filtroData = " AND TGFFIN.DHBAIXA >= :DTINI AND TGFFIN.DHBAIXA <= :DTFIN";
		}
	}

    private boolean podeEliminarTGFVEN ()
    {
        // TGFVEN can go only if no expression uses it: commission type 2 reads COMVENDA, seller
        // variable cost reads PERCCUSVAR, and region cost may read CODREG.
        if ((this.paramComissao.intValue() != 2) 
	    		&& !this.paramTemCusVarVend
	    		&& !this.paramTemCusVarReg)
	    {
	    	return true;
	    }
	    else
	    {
	    	return false;
	    }
    }
    
    private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp) throws Exception
    {
        // Defaults to daily grouping.
        return loadQueMargem(config, fieldsExp, usoProdExp, "DIA");
    }

    private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento) throws Exception
    {
        // Same rule as getMargemContribuicao: the subselect is used on every dialect except 1.
        boolean usarSubSelect = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1);
        
        return loadQueMargem(config, fieldsExp, usoProdExp, tipoAgrupamento, usarSubSelect);
    }
    
	/**
	 * On dialect 1, enables the TGFPAR and TSIREG template blocks that cusVarParc and cusVarReg
	 * reference as plain aliases, under the same conditions getFromCustoVariavel and
	 * getWhereCustoVariavel use.
	 */
	private void preparaQueMargemSQLServer(NativeSql queMargem) throws Exception
	{
		 //Configurações do SQL server
	    if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) 
	    {
	        // Ajusta joins em função do parâmetro de custo variável nos parceiros
			if (this.paramTemCusVarReg && !paramRegiaoPorVend)
			{
				queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
				queMargem.removeSQLComment("$FROM_TSIREG$");
				queMargem.removeSQLComment("$WHERE_TSIREG$");
			}
			else
			{
				if (this.paramTemCusVarParc)
				{
					queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
				}
				
				if (this.paramTemCusVarReg)
				{
					queMargem.removeSQLComment("$FROM_TSIREG$");
					queMargem.removeSQLComment("$WHERE_TSIREG_POR_VENDEDOR$");
				}
			}
		}
   }
	
	/**
	 * Assembles a period query from the template: cost join or subselect, SQL Server joins,
	 * commission join, cost dimensions, use filter, title cost join, dates, tax join, access and
	 * dashboard filters, saved filters and table pruning, then fields and grouping. Consolidation
	 * instead returns a union built by adicionarPisCofinsQueMargem.
	 */
	private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, boolean usarSubselect) throws Exception
    {
	    NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");

		// Em SQL Server não usa o subselect de custos
		if (usarSubselect && (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)) {
		    usarSubselect = false;
	    }
	    
        //Custo
        if (!usarSubselect)
        {
            sql.removeSQLComment("FROM_TGFCUS");
            sql.removeSQLComment("WHERE_TGFCUS");
        }
		    
	    //Ajustes para SQL Server
	    preparaQueMargemSQLServer(sql);
		
		if ((paramTemComissao.intValue() > 0) && (paramUsaComissaoMultipla))
		{
		    sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
		
		// Replaces only the first occurrence of each dimension pattern in the buffer.
		arrumarQueryCustoPor(sql);
		
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());  
		
		// usoProdExp is inserted as raw SQL text.
		StringUtils.replaceString("/* ${USOPROD} */", usoProdExp, sql.getSqlBuf(), false);
		
		if (paramTemCusVarTit)
        {
		    StringUtils.replaceString("/* ${cusVarTit} */", getCusVarTit(), sql.getSqlBuf(), false);
        }
		
        if (!config.isConsolidacao())
        {
    		// In consolidation the date range is set per sale and return branch by
    		// adicionarFiltroPersonalizadoVendas instead.
    		sql.appendSql(" AND ").appendSql(dtQuery).appendSql(" >= :DTINI");
    		sql.appendSql(" AND ").appendSql(dtQuery).appendSql(" <= :DTFIN");
        }
        
        if (usarSubselect) // Exige produto com custo
        {
            // Only items whose product has a TGFCUS row dated on or before the note reach the cost
            // expression.
            adicionaExistsProdutoComCusto(sql);
        }
        else // Left join de impostos filtrado pelo período
        {
            // The tax join is limited to notes in the period, using the same date column on alias
            // C and the DTINI/DTFIN names bound by the callers.
            StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */",
                                      getLeftJoinImpostos(dtQuery.replace("TGFCAB.", ""), "DTINI", "DTFIN", true, false),
                                      sql.getSqlBuf(),
                                      false);
        }
        
        if (!config.isConsolidacao())
        {
            GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());
        }
        
        if (this.filtersGOL != null)
        {
            if (this.filtersGOL.filtraPorParceiro())
            {
    		    // Partner filters need TGFPAR in the query.
    		    sql.removeSQLComment("$INCLUIR_TGFPAR$");
            }
            
            filtersGOL.addJoinEstado(sql);
            filtersGOL.addWhere(sql, false);
        }
        
        // Maps entity names used in saved filters to this query's aliases; Custo is mapped only
        // when the CUS join is present.
        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("ItemNota", "ITE");
        
        if (!usarSubselect)
        {
        	manualAlias.put("Custo", "CUS");
        }
        
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("Vendedor", "TGFVEN");
        manualAlias.put("Produto", "TGFPRO");

        if (!config.isConsolidacao())
        {        
    		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
    		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
        }
        else
        {
            adicionarFiltroPersonalizadoVendas(config, sql.getSqlBuf(), manualAlias);
        }
        
        // TGFVEN and TGFTPV are pruned after all filters have been added.
        atualizarQuery(sql, false);

        if (config.isConsolidacao())
        {
            return adicionarPisCofinsQueMargem(sql, fieldsExp, config, manualAlias);
        }
        
	    // Fields are inserted after pruning, so the text removals above never touch the field
	    // expressions.
	    StringUtils.replaceString("/* ${campos} */", fieldsExp, sql.getSqlBuf(), false);
		
		if ("MES".equals(tipoAgrupamento))
		{
		    // GROUP BY and ORDER BY repeat the DATA expression of the SELECT, so rows group and
		    // sort by the same day or month.
		    sql.appendSql(" GROUP BY truncMonth(").appendSql(dtQuery).appendSql(") ");
		}
		else
		{
	        sql.appendSql(" GROUP BY onlydate(").appendSql(dtQuery).appendSql(") ");
		}
	        
		//Ordenação dos resultados
		if ("MES".equals(tipoAgrupamento))
		{
		    sql.appendSql(" ORDER BY truncMonth(").appendSql(dtQuery).appendSql(") ");
		}
		else
		{
	        sql.appendSql(" ORDER BY onlydate(").appendSql(dtQuery).appendSql(") ");
		}
		
        return sql;
    }
	
    /**
     * Sale rows (GOLSINAL -1, GOLDEV 1) get the sales filter, return rows (-1, -1) get the returns
     * filter, and rows with any other GOLSINAL pass unfiltered.
     */
    private void adicionarFiltroPersonalizadoComprasVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception
    {
        EntityDAO.CompiledCriteria filtroVendas    = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
        EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);
        
        sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
        sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
        sql.append(" ) OR (TGFTOP.GOLSINAL <> -1))");
    }

    /**
     * Like the method above, but each branch also carries its own date range, and rows whose
     * GOLSINAL is not -1 are excluded because there is no third branch.
     */
    private void adicionarFiltroPersonalizadoVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception
    {
        EntityDAO.CompiledCriteria filtroVendas    = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
        EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);
        
        sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
        sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" >= :DTINI");
        sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" <= :DTFIN");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
        sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
        sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).append(" >= :DTINI");
        sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).append(" <= :DTFIN");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
        sql.append(" )) ");
    }

    private NativeSql adicionarPisCofinsQueMargem(NativeSql sql, String margemFieldsExp, GerenteOnLineConfig config, Map<String, String> manualAlias) throws Exception
    {
        String dtQuery              = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());  
        String dtQueryDev           = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
        
        // Copies the margin query text so that the NativeSql buffer can later be replaced by the
        // union.
        StringBuffer queryMargem = new StringBuffer(sql.getSqlBuf());
        queryMargem.append("  GROUP BY onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
        queryMargem.append(" ELSE ").append(dtQuery).append(" END ) ");
        queryMargem.append(config.getGroupByFieldsAsString());

        // PIS/COFINS on notes: TIPMOV O, C or D is dated by entry or exit date (falling back to
        // negotiation date), other types by negotiation date.
        StringBuffer queryPisCofins = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(), "quePisConfisConsolidacao.sql"));
        queryPisCofins.append(" AND (( ");
        queryPisCofins.append(" (TGFCAB.TIPMOV IN ('O', 'C', 'D')) ");
        queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) >= :DTINI");
        queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) <= :DTFIN");
        queryPisCofins.append(" ) OR ( ");
        queryPisCofins.append(" (TGFCAB.TIPMOV NOT IN ('O', 'C', 'D')) ");
        queryPisCofins.append(" AND TGFCAB.DTNEG >= :DTINI");
        queryPisCofins.append(" AND TGFCAB.DTNEG <= :DTFIN");
        queryPisCofins.append(" )) ");
        adicionarFiltroPersonalizadoComprasVendas(config, queryPisCofins, manualAlias);

        
        StringBuffer queryPisCofinsRecDesp = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(), "quePisConfisConsolidacaoFin.sql"));
        queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG >= :DTINI");
        queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG <= :DTFIN");

        
        // Financial rows have no product, control or local, so constants 0, ' ' and 0 stand in
        // their columns to line them up with the item-based SELECTs of the union.
        String detalhesConsolidacao = config.getGroupByFieldsFinAsString().replaceAll("TGFFIN.CODEMP", "TGFFIN.CODEMP, 0 CODPROD, ' ' CONTROLE").replaceAll("TGFFIN.CODLOCALORIG", " 0 CODLOCALORIG"); 
        String pisCofinsExp = new StringBuilder("CASE WHEN (TGFCAB.TIPMOV IN ('O', 'C', 'D')) THEN onlydate(nullValue(DTENTSAI,DTNEG)) ELSE onlydate(DTNEG) END  ").append(config.getGroupByFieldsAsString()).append(",").toString();
        String pisCofinsExpFin = new StringBuilder("onlydate(TGFFIN.DTNEG) AS DATA ").append(detalhesConsolidacao).append(", ").toString();

        // Without grouping by TOP, the operation type becomes the constant 0 so that rows of
        // different TOPs merge in the outer GROUP BY.
        if (!config.isAgrupaConsolidacaoPorTOP())
        {
            margemFieldsExp = margemFieldsExp.replace("TGFCAB.CODTIPOPER", "0 CODTIPOPER");
            pisCofinsExpFin = pisCofinsExpFin.replace("TGFTOP.CODTIPOPER", "0 CODTIPOPER");
        }
        
        StringUtils.replaceString("/* ${campos} */", margemFieldsExp, queryMargem, false);
        StringUtils.replaceString("/* ${campos} */", pisCofinsExp, queryPisCofins, false);
        StringUtils.replaceString("/* ${campos} */", pisCofinsExpFin, queryPisCofinsRecDesp, false);
        
        
        // Combines the three SELECTs; their column lists must match in count and order.
        unionQueriesPisCofins(sql, config, queryMargem, queryPisCofins, queryPisCofinsRecDesp);
        
        return sql;
    }

    private void unionQueriesPisCofins(NativeSql sql, GerenteOnLineConfig config, StringBuffer queryMargem, StringBuffer queryPisCofins, StringBuffer queryPisCofinsFin)
    {
        // Outer query sums each measure over the union and regroups by DATA, RECDESP and the
        // group-by fields stripped of their aliases.
        StringBuffer unionSql = new StringBuffer(" SELECT  SUM(CUSTOVARIAVEL) CUSTOVARIAVEL ");
        unionSql.append(", SUM(CUSTOGERENCIAL) CUSTOGERENCIAL ");
        unionSql.append(", SUM(PARTCUSTOFIXO) PARTCUSTOFIXO ");
        unionSql.append(", SUM(VALORVENDA) VALORVENDA ");
        unionSql.append(", SUM(LUCRO) LUCRO ");
        unionSql.append(", SUM(MARGEMCONTRIB) MARGEMCONTRIB ");
        unionSql.append(", SUM(PIS) PIS ");
        unionSql.append(", SUM(COFINS) COFINS ");
        unionSql.append(", RECDESP ");
        unionSql.append(", DATA ");
        for (String groupByField : config.getGroupByFields())
        {
			//Mantém o nome das colunas do GROUP no SELECT 
        	groupByField = SQLUtils.removeAlias(groupByField);
            unionSql.append(" , ").append(groupByField);
        }

        unionSql.append(" FROM ( ");
        unionSql.append(queryMargem).append(" UNION ALL ").append(queryPisCofins).append(" UNION ALL ").append(queryPisCofinsFin);
        unionSql.append(" ) V ");
        unionSql.append(" GROUP BY DATA, RECDESP ");
        for (String groupByField : config.getGroupByFields())
        {
			//Mantém o nome das colunas do GROUP no SELECT 
        	groupByField = SQLUtils.removeAlias(groupByField);
            unionSql.append(" , ").append(groupByField);
        }

        unionSql.append(" ORDER BY DATA ");
        // Replaces the buffer content of the same NativeSql object that is returned to the caller.
        sql.getSqlBuf().delete(0, sql.getSqlBuf().length()).append(unionSql);
    }
	
    private void adicionaExistsProdutoComCusto(NativeSql sql)
    {
        // Correlated EXISTS on the product and the note's negotiation date, without checking the
        // cost dimensions.
        sql.appendSql(" AND EXISTS (");
        sql.appendSql("    SELECT 1 FROM TGFCUS CUS");
        sql.appendSql("             WHERE CUS.CODPROD = ITE.CODPROD ");
        sql.appendSql("              AND CUS.DTATUAL <= TGFCAB.DTNEG) ");
    }
	
	/**
	 * Four UNION ALL parts sum non-provisional expense titles (RECDESP -1): titles with no
	 * apportionment and no automatic criterion at full value, titles apportioned at origin 'F',
	 * note titles apportioned at origin 'E' without an 'F' apportionment, and titles matching an
	 * automatic criterion apportioned at origin 'C'. Each title therefore falls into one part, and
	 * apportioned ones are weighted by PERCRATEIO / 100.
	 */
	private NativeSql buildQueGastoFixo(EntityDAO.CompiledCriteria filtro, GerenteOnLineConfig config) throws Exception
	{
	    NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(") AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		// Each part has its own indexed table placeholder, so dashboard joins and saved-filter
		// tables land in the right SELECT.
		sql.appendSql("/* ${tabelas}[0] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA AND TGFFIN.NUNOTA IS NOT NULL))");
		sql.appendSql(" AND NOT EXISTS (SELECT CRI.CODNAT FROM TGFCRI CRI WHERE CRI.AUTOMATICO = 'S' AND CRI.CODNAT = TGFFIN.CODNAT AND CRI.CODCENCUS = TGFFIN.CODCENCUS AND CRI.CODPROJ = TGFFIN.CODPROJ)");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		
        if (this.filtersGOL != null)
        {
            filtersGOL.addJoin(sql, "/* ${tabelas}[0] */");
            filtersGOL.addWhere(sql, true);
        }

		sql.appendSql(this.filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[0] */");
		
		sql.appendSql(" UNION ALL ");
		
		// From the second part on, the saved filter reads shared columns from RAT instead of
		// TGFFIN, so it tests the apportionment line (for example its cost center) rather than the
		// title. The criteria object is changed in place.
		if (filtro != null) {
			String whereTGFRAT = replaceAliasFinToRat(filtro.getWhere());
			filtro.setWhere(whereTGFRAT);
		}
		
		// Example: a 1,000 title apportioned 40% and 60% yields 400 and 600, and the filter
		// decides which of them count.
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(" , TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[1] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND RAT.ORIGEM = 'F'");
		sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUFIN");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		
        if (this.filtersGOL != null)
        {
            filtersGOL.addJoin(sql, "/* ${tabelas}[1] */");
            filtersGOL.addWhere(sql, true);
        }

		sql.appendSql(this.filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[1] */");
		
		sql.appendSql(" UNION ALL ");
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(", TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[2] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND TGFFIN.NUNOTA IS NOT NULL");
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN)");
		sql.appendSql(" AND RAT.ORIGEM = 'E'");
		sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUNOTA");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		
        if (this.filtersGOL != null)
        {
            filtersGOL.addJoin(sql, "/* ${tabelas}[2] */");
            filtersGOL.addWhere(sql, true);
        }

		sql.appendSql(this.filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[2] */");
		
		sql.appendSql(" UNION ALL ");
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(", TGFCRI CRI");
		sql.appendSql(", TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[3] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA))");
		sql.appendSql(" AND CRI.AUTOMATICO = 'S'");
		sql.appendSql(" AND CRI.CODNAT = TGFFIN.CODNAT");
		sql.appendSql(" AND CRI.CODCENCUS = TGFFIN.CODCENCUS");
		sql.appendSql(" AND CRI.CODPROJ = TGFFIN.CODPROJ");
		sql.appendSql(" AND RAT.ORIGEM = 'C'");
		sql.appendSql(" AND RAT.NUFIN = CRI.CODCRITERIO");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		
        if (this.filtersGOL != null)
        {
            filtersGOL.addJoin(sql, "/* ${tabelas}[3] */");
            filtersGOL.addWhere(sql, true);
        }

		sql.appendSql(this.filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[3] */");
		
		return sql;
	}

	/**
	 * Substitui o alias TGFFIN por RAT nas colunas comuns às duas tabelas.
	 * 
	 * @param expression
	 * @return Expressão com o alias substituído
	 */
	private String replaceAliasFinToRat(String expression) {

		// A null or empty expression is returned as is.
		if (StringUtils.isEmpty(expression)) {
			return expression;
		}
		
		StringBuffer buf = new StringBuffer(expression);
		
		//Substitui as colunas comuns a TGFRAT e TGFFIN
		for (String column : colunasTGFRATeTGFFIN) {
			
			// Plain text replacement, for example "TGFFIN.CODCENCUS = 10" becomes "RAT.CODCENCUS =
			// 10".
			StringUtils.replaceString(new StringBuilder("TGFFIN.").append(column).toString(),
					new StringBuilder("RAT.").append(column).toString(),
					buf);
		}
		
		
		//Retorna o filtro traduzido para RAT.xxx
		return buf.toString();
	}
	
	private NativeSql buildQueDepreciacaoProvisao(EntityDAO.CompiledCriteria filtro) throws Exception
	{
	    NativeSql sql = new NativeSql(jdbc);
	    StringBuffer where = new StringBuffer();
	    
		// Signs each entry by account group and entry type: in group '01' an 'R' entry is negative
		// and any other positive, while groups '02' to '04' use the opposite signs. Entries in
		// other groups give NULL, which SUM skips.
		sql.appendSql("SELECT SUM(CASE ");
		sql.appendSql(" WHEN PLA.CODGRUPOCTA = '01' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * -1) ELSE (TCBLAN.VLRLANC * 1) END) ");
		sql.appendSql(" WHEN PLA.CODGRUPOCTA = '02' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
		sql.appendSql(" WHEN PLA.CODGRUPOCTA = '03' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
		sql.appendSql(" WHEN PLA.CODGRUPOCTA = '04' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
   		sql.appendSql(" END) AS TOTAL");
	    sql.appendSql(" FROM TCBLAN, TCBPLA PLA");
	    sql.appendSql(" ").appendSql("/* ${tabelas} */");
		sql.appendSql(" WHERE TCBLAN.REFERENCIA >= :DTINI AND TCBLAN.REFERENCIA <= :DTFIN");
		sql.appendSql("/* ${filtersGOL} */");
		sql.appendSql(" AND TCBLAN.CODCTACTB = PLA.CODCTACTB");
		
		if (this.filtersGOL != null)
		{
			// Dashboard company, cost center and project filters become IN clauses on the entry
			// columns.
			if (this.filtersGOL.getEmpresas() != null)
	        {
			    where.append(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODEMP", this.filtersGOL.getEmpresas()));
	        }
			
	        if (this.filtersGOL.getCRs() != null)
	        {
	            where.append(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODCENCUS", this.filtersGOL.getCRs()));
	        }
	        
	        if (this.filtersGOL.getProjetos() != null)
	        {
	            where.append(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODPROJ", this.filtersGOL.getProjetos()));
	        }
		}
        
        // The placeholder is replaced even when no filter applies, which removes it.
        StringUtils.replaceString("/* ${filtersGOL} */", where.toString(), sql.getSqlBuf());

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro);
		
		return sql;
	}
	
	/**
	 * Binds the window and adds up every returned row, since the fixed-expense query returns one
	 * row per UNION part.
	 */
	private double executeQueDistGastoFixo(NativeSql sql, Timestamp dtInicial, Timestamp dtFinal) throws Exception
	{
		// Tipo 1: usa os meses anteriores ao período informado
		// Senão: do início do mês inicial ao fim do mês final
		Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(dtInicial.getTime()));
		Timestamp dtFin = null;
		// Type 1 reads the months before the range: 15/03 to 20/05 becomes 01/02 to the last day
		// of April. Other types widen the range to whole months, 01/03 to the end of May.
		if (paramTipoCustoFixo.intValue() == 1)
		{
			Calendar cal = new GregorianCalendar();
			cal.setTime(dtIni);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			
			dtIni = new Timestamp(TimeUtils.getMonthStart(cal.getTimeInMillis()));
			
			cal.setTimeInMillis(TimeUtils.getMonthStart(dtFinal.getTime()));
			cal.add(Calendar.DAY_OF_MONTH, -1);
		
			dtFin = new Timestamp(cal.getTimeInMillis());
		}
		else
		{
			dtFin = new Timestamp(TimeUtils.getMonthEnd(dtFinal.getTime()));
		}
		
		sql.setNamedParameter("DTINI", dtIni);
		sql.setNamedParameter("DTFIN", dtFin);
		double total = 0;
		ResultSet rset = sql.executeQuery();
		while (rset.next())
        {
            total += rset.getDouble(1);
        }
		
		return total;
	}

	/**
	 * Loads twelve saved filters and runs one query per configured group and kind: the common
	 * fixed expense always runs, and each other query only when its filter exists.
	 * totalPontoEquilibrio sums everything, and each group total sums its three kinds.
	 */
	private DadosGastoFixo processarGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception
	{
		DadosGastoFixo dados = new DadosGastoFixo();
		
		
		Map<String, String> manualAliasGastoFixo = new HashMap<String, String>();
		manualAliasGastoFixo.put("RateioRecDesp", "RAT");
		manualAliasGastoFixo.put("CriterioRateio", "CRI");
		
		Map<String, String> manualAliasDepreciacao = new HashMap<String, String>();
		manualAliasDepreciacao.put("PlanoConta", "PLA");
		
		EntityDAO.CompiledCriteria filtroGastoFixo                       = config.loadFilter("_filtro.gasto.fixo", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
		EntityDAO.CompiledCriteria filtroGastoFixoServicos               = config.loadFilter("_filtro.gasto.fixo.servicos", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
		EntityDAO.CompiledCriteria filtroGastoFixoFabricacaoPropria      = config.loadFilter("_filtro.gasto.fixo.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
		EntityDAO.CompiledCriteria filtroGastoFixoProdutosDeOutros       = config.loadFilter("_filtro.gasto.fixo.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
		EntityDAO.CompiledCriteria filtroDepreciacao                     = config.loadFilter("_filtro.depreciacao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
		EntityDAO.CompiledCriteria filtroDepreciacaoServicos             = config.loadFilter("_filtro.depreciacao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
		EntityDAO.CompiledCriteria filtroDepreciacaoFabricacaoPropria    = config.loadFilter("_filtro.depreciacao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
		EntityDAO.CompiledCriteria filtroDepreciacaoProdutosDeOutros     = config.loadFilter("_filtro.depreciacao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
		EntityDAO.CompiledCriteria filtroProvisao		                   = config.loadFilter("_filtro.provisao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
		EntityDAO.CompiledCriteria filtroProvisaoServicos                = config.loadFilter("_filtro.provisao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
		EntityDAO.CompiledCriteria filtroProvisaoFabricacaoPropria       = config.loadFilter("_filtro.provisao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
		EntityDAO.CompiledCriteria filtroProvisaoProdutosDeOutros        = config.loadFilter("_filtro.provisao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
		
		//Comum
		NativeSql sqlGastoFixo = buildQueGastoFixo(filtroGastoFixo, config);
		double resultadoGastoFixo = executeQueDistGastoFixo(sqlGastoFixo, dtInicial, dtFinal);

		dados.totalPontoEquilibrio += resultadoGastoFixo;
		dados.totalComum += resultadoGastoFixo;
		dados.gastoFixoComum = resultadoGastoFixo;
		
		if (filtroDepreciacao != null)
		{
    		NativeSql sqlDepreciacao = buildQueDepreciacaoProvisao(filtroDepreciacao);
    		double resultadoDepreciacao = executeQueDistGastoFixo(sqlDepreciacao, dtInicial, dtFinal);
    
    		dados.totalPontoEquilibrio += resultadoDepreciacao;
    		dados.totalComum += resultadoDepreciacao;
    		dados.depreciacaoComum = resultadoDepreciacao;
		}
		
		if (filtroProvisao != null)
		{
    		NativeSql sqlProvisao = buildQueDepreciacaoProvisao(filtroProvisao);
    		double resultadoProvisao = executeQueDistGastoFixo(sqlProvisao, dtInicial, dtFinal);
    		
    		dados.totalPontoEquilibrio += resultadoProvisao;
    		dados.totalComum += resultadoProvisao;
    		dados.provisaoComum = resultadoProvisao;
		}
		
		//Serviços
		if (filtroGastoFixoServicos != null)
        {
		    NativeSql sqlGastoFixoServicos = buildQueGastoFixo(filtroGastoFixoServicos, config);
		    double resultadoGastoFixoServicos = executeQueDistGastoFixo(sqlGastoFixoServicos, dtInicial, dtFinal);
		    
		    dados.totalPontoEquilibrio += resultadoGastoFixoServicos;
    		dados.totalServico += resultadoGastoFixoServicos;
    		dados.gastoFixoServico = resultadoGastoFixoServicos;
        }
		
		if (filtroDepreciacaoServicos != null)
        {
            NativeSql sqlDepreciacaoServicos = buildQueDepreciacaoProvisao(filtroDepreciacaoServicos);
            double resultadoDepreciacaoServicos = executeQueDistGastoFixo(sqlDepreciacaoServicos, dtInicial, dtFinal);
            
            dados.totalPontoEquilibrio += resultadoDepreciacaoServicos;
    		dados.totalServico += resultadoDepreciacaoServicos;
    		dados.depreciacaoServico = resultadoDepreciacaoServicos;
        }
		
		if (filtroProvisaoServicos != null)
        {
            NativeSql sqlProvisaoServicos = buildQueDepreciacaoProvisao(filtroProvisaoServicos);
            double resultadoProvisaoServicos = executeQueDistGastoFixo(sqlProvisaoServicos, dtInicial, dtFinal);
            
            dados.totalPontoEquilibrio += resultadoProvisaoServicos;
    		dados.totalServico += resultadoProvisaoServicos;
    		dados.provisaoServico = resultadoProvisaoServicos;
        }
		
		//Fabricação própria
		if (filtroGastoFixoFabricacaoPropria != null)
        {
			NativeSql sqlFabricacaoPropria = buildQueGastoFixo(filtroGastoFixoFabricacaoPropria, config);
			double resultadoGastoFixoFabricacaoPropria = executeQueDistGastoFixo(sqlFabricacaoPropria, dtInicial, dtFinal);
			
			dados.totalPontoEquilibrio += resultadoGastoFixoFabricacaoPropria;
			dados.totalFabricacaoPropria += resultadoGastoFixoFabricacaoPropria; 
			dados.gastoFixoFabricacaoPropria = resultadoGastoFixoFabricacaoPropria;
        }
		
		if (filtroDepreciacaoFabricacaoPropria != null)
        {
			NativeSql sqlDepreciacaoFabricacaoPropria= buildQueDepreciacaoProvisao(filtroDepreciacaoFabricacaoPropria);
			double resultadoDepreciacaoFabricacaoPropria = executeQueDistGastoFixo(sqlDepreciacaoFabricacaoPropria, dtInicial, dtFinal);
			
			dados.totalPontoEquilibrio += resultadoDepreciacaoFabricacaoPropria;
			dados.totalFabricacaoPropria += resultadoDepreciacaoFabricacaoPropria;
			dados.depreciacaoFabricacaoPropria = resultadoDepreciacaoFabricacaoPropria;
        }
		
		if (filtroProvisaoFabricacaoPropria != null)
        {
			NativeSql sqlProvisaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroProvisaoFabricacaoPropria);
			double reultadoProvisaoFabricacaoPropria = executeQueDistGastoFixo(sqlProvisaoFabricacaoPropria, dtInicial, dtFinal);
			
			dados.totalPontoEquilibrio += reultadoProvisaoFabricacaoPropria;
			dados.totalFabricacaoPropria += reultadoProvisaoFabricacaoPropria;
			dados.provisaoFabricacaoPropria = reultadoProvisaoFabricacaoPropria;
        }
		
		//Produtos de outros
		if (filtroGastoFixoProdutosDeOutros != null)
        {
            NativeSql sqlGastoFixoProdutosOutros = buildQueGastoFixo(filtroGastoFixoProdutosDeOutros, config);
            double resultadoGastoFixoProdutosOutros = executeQueDistGastoFixo(sqlGastoFixoProdutosOutros, dtInicial, dtFinal);
            
            dados.totalPontoEquilibrio += resultadoGastoFixoProdutosOutros;
            dados.totalOutros += resultadoGastoFixoProdutosOutros;
            dados.gastoFixoOutros = resultadoGastoFixoProdutosOutros;
        }
		
		if (filtroDepreciacaoProdutosDeOutros != null)
        {
            NativeSql sqlDepreciacaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroDepreciacaoProdutosDeOutros);
            double resultadoDepreciacaoProdutosOutros = executeQueDistGastoFixo(sqlDepreciacaoProdutosDeOutros, dtInicial, dtFinal);
            
            dados.totalPontoEquilibrio += resultadoDepreciacaoProdutosOutros;
            dados.totalOutros += resultadoDepreciacaoProdutosOutros;
            dados.depreciacaoOutros = resultadoDepreciacaoProdutosOutros;
        }
		
		if (filtroProvisaoProdutosDeOutros != null)
        {
            NativeSql sqlProvisaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroProvisaoProdutosDeOutros);
            double resultadoProvisaoProdutosOutros = executeQueDistGastoFixo(sqlProvisaoProdutosDeOutros, dtInicial, dtFinal);
            
            dados.totalPontoEquilibrio += resultadoProvisaoProdutosOutros;
            dados.totalOutros += resultadoProvisaoProdutosOutros;
            dados.provisaoOutros = resultadoProvisaoProdutosOutros;
        }
		
		return dados;
	}
	
	public double ajustarValor(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, double faturamento, double margemContribuicao, double valorAjustado, boolean ehLucro) throws Exception
	{
		// In percentage mode the value passes through unchanged.
		if (paramTipoCustoFixo.intValue() > 0)
		{
			DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);
			
			double perc = 0;
			// Spreading types 1 and 2 need no rate here; the full total is used directly.
			if (paramRateio.intValue() == 1 || paramRateio.intValue() == 2)
			{
				perc = 0.0d;
			}
			else
			{
				if (faturamento == 0)
				{
					perc = 0;
				}
				else
				{
					// Example: fixed cost 12,000 over revenue 240,000 gives 0.05. Profit is then
					// margin minus 240,000 × 0.05 = margin minus 12,000, so with a margin of
					// 30,000 it is 18,000.
					perc = (dadosGF.totalPontoEquilibrio / faturamento);
				}
			}
			
			
			if (ehLucro)
			{
				if (paramRateio.intValue() == 0)
				{
					valorAjustado = margemContribuicao - (faturamento * perc);
				}
				else
				{
					// Days and business days take the full fixed total; with rateio 0 and zero
					// revenue, profit equals the margin and the share is 0.
					valorAjustado = margemContribuicao - dadosGF.totalPontoEquilibrio;
				}
				
			}
			else
			{
				if (paramRateio.intValue() == 0)
				{
					valorAjustado = faturamento * perc;
				}
				else
				{
					valorAjustado = dadosGF.totalPontoEquilibrio;
				}
			}
		}
		
		return valorAjustado;
	}

	
	/**
	 * Left join com o custo variável por tipo de título das notas
	 */
	public static String getCusVarTit()
	{
	    // One row per note: the sum over its titles of rate × installment + fixed value × 100. The
	    // × 100 puts fixed amounts on the same percentage scale that the later division by 100 in
	    // buildImpostos undoes.
	    StringBuffer sb = new StringBuffer();
	    sb.append(" LEFT JOIN (SELECT FIN.NUNOTA, SUM((nullValue(TIT.PERCCUSVAR,0) * FIN.VLRDESDOB) + (nullValue(TIT.VLRCUSVAR,0) * 100)) AS VALOR");
	    sb.append("\t  FROM TGFFIN FIN");
	    sb.append("\t\t  ,TGFTIT TIT");
	    sb.append("   WHERE FIN.CODTIPTIT = TIT.CODTIPTIT");
	    sb.append("   GROUP BY FIN.NUNOTA) CUSVARTIT ON CUSVARTIT.NUNOTA = TGFCAB.NUNOTA ");
	    
	    return sb.toString();
	}
	
	public boolean getParamTemCusVarTit()
	{
	    if ((!this.paramTemCusVarTit))
	    {
	        return false;
	    }
	    else
	    {
	        return true;
	    }
	}
	
	
	/**
	 * Fixed-cost results of one processarGastoFixo run: totals per group (common, service, own
	 * manufacturing, others), their grand total, and the individual expense, depreciation and
	 * provision amounts behind each total.
	 */
	private static class DadosGastoFixo
	{
		public double totalPontoEquilibrio;
		public double totalServico;
		public double totalFabricacaoPropria;
		public double totalOutros;
		public double totalComum;

		public double gastoFixoComum;
		public double depreciacaoComum;
		public double provisaoComum;
	
		public double gastoFixoServico;
		public double depreciacaoServico;
		public double provisaoServico;
		
		public double gastoFixoFabricacaoPropria;
		public double depreciacaoFabricacaoPropria;
		public double provisaoFabricacaoPropria;
		
		public double gastoFixoOutros;
		public double depreciacaoOutros;
		public double provisaoOutros;
	}



	public String getIcms()
	{
	    return icms;
	}
	
	/**
	 * Builds the TDIN derived table: per item, the number of rows for codes 6, 7 and 9 (read by
	 * the PIS, COFINS and CSL constants as "> 0") and the sum of VALOR for codes 4 to 9. The date
	 * filter joins TGFCAB as C and uses the DT.INI and DT.FIN parameter names.
	 */
	public static String getLeftJoinImpostos(String nomeCampoData, boolean addFilterByDate, boolean useOnlyDate)
	{
	    StringBuilder sb = new StringBuilder();
	    sb.append(" LEFT JOIN ");
	    sb.append(" (SELECT ");
	    sb.append("     DIN.NUNOTA, ");
	    sb.append(" \tDIN.SEQUENCIA, ");
	    sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 6 THEN 1 ELSE 0 END) AS PIS, "); 
	    sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 7 THEN 1 ELSE 0 END) AS COFINS, ");
	    sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 9 THEN 1 ELSE 0 END) AS CSL, ");
	    sb.append(" \tSUM(CASE WHEN DIN.CODIMP IN(4, 5, 6, 7, 8, 9) THEN DIN.VALOR ELSE 0 END) AS TOTIMP ");
	    sb.append("  FROM TGFDIN DIN ");

	    if (addFilterByDate)
	    {
	        sb.append("  INNER JOIN TGFCAB C ON(C.NUNOTA = DIN.NUNOTA) ");
	        sb.append("  WHERE ");
	        
	        if (!useOnlyDate)
	        {
	            // The second form compares day parts only, so a time of day on the boundary does
	            // not exclude entries.
	            sb.append(" C.").append(nomeCampoData).append(" >= :DT.INI AND C.").append(nomeCampoData).append(" <= :DT.FIN ");
	        }
	        else
	        {
	            sb.append(" onlyDate(C.").append(nomeCampoData).append(") >= onlyDate(:DT.INI) AND onlyDate(C.").append(nomeCampoData).append(") <= onlyDate(:DT.FIN) ");
	        }
	        
	        sb.append(" AND DIN.CODIMP IN(4, 5, 6, 7, 8, 9) "); 
	    }
	    
	    sb.append("  GROUP BY DIN.NUNOTA, DIN.SEQUENCIA ");
	    sb.append(" ) TDIN ON(TDIN.NUNOTA = ITE.NUNOTA AND TDIN.SEQUENCIA = ITE.SEQUENCIA) ");
	    
	    return sb.toString();
	}
	
	
	/**
	 * Renames the DT.INI and DT.FIN placeholders to the caller's parameter names, for example
	 * DTINI and DTFIN.
	 */
	public static String getLeftJoinImpostos(String nomeCampoData, String nomeCampoDtIni, String nomeCampoDtFin, boolean addFilterByDate, boolean useOnlyDate)
	{
	    String leftJoin = getLeftJoinImpostos(nomeCampoData, addFilterByDate, useOnlyDate);
	    
	    return leftJoin.replace("DT.INI", nomeCampoDtIni).replace("DT.FIN", nomeCampoDtFin);
	}
	
	public static String getLeftJoinImpostos()
	{
	    // Without a date filter, the derived table groups every TGFDIN row.
	    return getLeftJoinImpostos(null, false, false);
	}

	public static String getLeftJoinComissaoMultipla()
    {
	    // Per-note sum of the CCM commission rates, joined as CCM and read as CCM.PERCCOM by
	    // buildComissao.
	    StringBuilder sb = new StringBuilder();
	    sb.append(" LEFT JOIN ");
	    sb.append(" \t( SELECT TGFCCM.NUNOTA, SUM(nullValue(TGFCCM.PERCCOM,0)) AS PERCCOM ");
	    sb.append("\t      FROM TGFCCM ");
	    sb.append("\t\t  GROUP by TGFCCM.NUNOTA");
	    sb.append("\t\t ) CCM ON CCM.NUNOTA = TGFCAB.NUNOTA ");

	    return sb.toString();
    }

	/**
	 * Trecho da condição FROM baseado no parametro Custo Variavel dos Parceiros, Vendedores ou Regiões.
	 * @param sql
	 */
	public void getFromCustoVariavel(NativeSql sql) throws Exception
	{
		// On dialect 1, appends the TGFPAR and TSIREG tables under the same conditions as
		// preparaQueMargemSQLServer; it must be paired with getWhereCustoVariavel, which adds the
		// join conditions.
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)
		{
			// Ajusta final do join em função do parâmetro de custo variável nos parceiros
			if (this.paramTemCusVarReg && !paramRegiaoPorVend)
			{
				sql.appendSql(", TGFPAR ");
				sql.appendSql(", TSIREG REG ");
			}
			else
			{
				if (this.paramTemCusVarParc)
				{
					sql.appendSql(", TGFPAR ");
				}
				if (this.paramTemCusVarReg)
				{
					sql.appendSql(", TSIREG REG ");
				}
			}
		}
	}

	/**
	 * Trecho da condição WHERE baseado no parametro Custo Variavel dos Parceiros, Vendedores ou Regiões.
	 * @param sql
	 */
	public void getWhereCustoVariavel(NativeSql sql) throws Exception
	{
		// Join conditions matching getFromCustoVariavel: partner to note, and region either
		// through the partner or, when region cost comes from the seller, through TGFVEN.
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)
		{
			// Ajusta itens do where em função do parâmetro de custo variável nos parceiros
			if (this.paramTemCusVarReg && !paramRegiaoPorVend)
			{
				sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
				sql.appendSql(" AND REG.CODREG = TGFPAR.CODREG ");
			}
			else
			{
				if (this.paramTemCusVarParc)
				{
					sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
				}
				if (this.paramTemCusVarReg)
				{
					sql.appendSql(" AND REG.CODREG = TGFVEN.CODREG ");
				}
			}
		}
	}
	
	
	public Map<String, Map<String, Double>> getMargemContribuicao(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception
	{
	    // Builds the user's config, then groups by day or month depending on agrupamentoDiario.
	    GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
	    Map<String, Map<String, Double>> result = null;
	    result = getMargemContribuicao(config, dtIni, dtFim, agrupamentoDiario ? "DIA" : "MES");

        for (Map<String, Double> valores : result.values())
        {
            double mc = valores.get("MARGEMCONTRIB");
            double faturamento = valores.get("FATURAMENTO");
            if (faturamento != 0)
            {
                // Adds margin as a percentage of revenue, for example 250 over 1,000 gives 25;
                // with zero revenue it stores 100.
                valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", ((mc / faturamento) * 100));
            }
            else
            {
                valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", 100D);
            }
        }
	    
	    return result;
	}
	
	
	/**
	 * Reads the precomputed TGFMGC table instead of building margin from items. It needs
	 * filtersGOL to be set, and the same day or month routines parse its rows, so the template
	 * must expose the same column names.
	 */
	public Map<String, Map<String, Double>> getMargemContribuicaoConsolidada(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception
	{
        GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
          
        String date = null;
        if (agrupamentoDiario)
        {
            date = "onlydate(TGFMGC.REFERENCIA)";
        }
        else
        {
            date = "truncMonth(TGFMGC.REFERENCIA)";
        }
          
        // Swaps the template's year-month column for the day or month DATA expression, which is
        // reused below in GROUP BY and ORDER BY.
        StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES", new StringBuilder(date).append(" DATA").toString(), sql.getSqlBuf());
          
        filtersGOL.setUsaTabelaConsolidada(true);
        
        filtersGOL.addJoins(sql);
        filtersGOL.addWhere(sql);
        filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
        sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
        
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());

        sql.appendSql(new StringBuilder(" GROUP BY ").append(date).toString());
        sql.appendSql(new StringBuilder(" ORDER BY ").append(date).toString());
        
        
        sql.setNamedParameter("DT.INI", dtIni);
        sql.setNamedParameter("DT.FIN", dtFim);
        ResultSet rset = sql.executeQuery();
        Map<String, Map<String, Double>> result = new LinkedHashMap<String, Map<String, Double>>();
         
        if (agrupamentoDiario)
        {
            getMargemContribuicaoDia(config, dtIni, dtFim, result, rset);
        }
        else
        {
            getMargemContribuicaoMes(config, dtIni, dtFim, result, rset);
        }
        
        for (Map<String, Double> valores : result.values())
        {
            double mc = valores.get("MARGEMCONTRIB");
            double faturamento = valores.get("FATURAMENTO");
            if (faturamento != 0)
            {
                valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", ((mc / faturamento) * 100));
            }
            else
            {
                valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", 100D);
            }
        }
        
        return result;
	}
	
	
	/**
	 * Loads the user's config and delegates.
	 */
	public Collection<Object[]> getDistribuicaoGF(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception
	{
        GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

        return getDistribuicaoGastoFixo(config, dtIni,dtFim);
	}
	
	
	public Collection<Object[]> getDetalhamentoGF(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu, String tipo) throws Exception
	{
        GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

        return getDetalhamentoGastoFixo(config, dtIni,dtFim,tipo);
	}

	
    public void setAgrupamentoDiario(boolean agrupamentoDiario)
    {
        this.agrupamentoDiario = agrupamentoDiario;
    }
    
    
    private BigDecimal calculaComissao(DynamicVO notaVO) throws Exception
    {
        
        // Usa a comissão gravada na nota, se houver
        DynamicVO notaComComissaoVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));
        
        // A stored commission above zero wins, read from the note as found by its primary key.
        BigDecimal percCom = notaComComissaoVO.asBigDecimal("COMISSAO");
        if ((percCom != null) && (percCom.doubleValue() > 0))
        {
            return percCom;
        }
        
        // Senão, calcula conforme o tipo de cálculo da TOP
        String tipoCalculo = notaVO.asString("TipoOperacao.ATUALCOM");

        Collection<ComissaoFormulaHelper.TipoVendedor> tipoVendedorCol  = new ArrayList<ComissaoFormulaHelper.TipoVendedor>();
        // Only ATUALCOM values that are substrings of "L-P" are calculated; "L" uses the note's
        // seller and "P" the partner's seller. Any other value returns null.
        if (!StringUtils.isEmpty(tipoCalculo) && ("L-P".indexOf(tipoCalculo) >= 0))
        {
            if ("L".equals(tipoCalculo))
            {
                tipoVendedorCol = Arrays.asList(ComissaoFormulaHelper.TipoVendedor.VENDEDOR_NOTA);
            }
            else if ("P".equals(tipoCalculo))
            {
                tipoVendedorCol = Arrays.asList(ComissaoFormulaHelper.TipoVendedor.VENDEDOR_PARCEIRO);
            }
                    
            Collection<BigDecimal> numerosNotas = Arrays.asList(notaVO.asBigDecimal("NUNOTA"));

            // Calculation-only run for this single note, over a period from the epoch to now; the
            // note's rate is returned when the helper produces one, otherwise null.
            ComissaoFormulaHelper helper = new ComissaoFormulaHelper();
            helper.setApenasCalculo(true);
            helper.setNotas(numerosNotas);
            helper.setTiposVendedores(tipoVendedorCol);
            helper.setPeriodo(new Timestamp(0), TimeUtils.getNow());

            Map<BigDecimal, ComissaoFormulaHelper.ComissaoNota> mc = helper.calcularComissoes();
            if (mc != null)
            {
                ComissaoFormulaHelper.ComissaoNota cm = mc.get(notaVO.asBigDecimal("NUNOTA"));
                if (cm != null)
                {
                    return cm.percComissao;
                }
            }
        }
        else
        {
            return null;
        }

        return null;
    }
}
