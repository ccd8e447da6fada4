/*
 * Builds and runs the SQL that yields contribution margin, profit, variable, managerial and fixed
 * costs and product-turnover figures for sale and purchase notes, read live from the note tables
 * or from the consolidated TGFMGC table. The constructor loads parameters and turns them into SQL
 * fragments kept in fields. The build methods combine those fragments into column expressions, and
 * loadQueMargem splices them into the queMargem.sql template with filters, joins and GROUP BY. The
 * query methods pass rows to a builder chosen by grouping, and processarGastoFixo supplies
 * fixed-cost totals. Setters for analysis type, turnover mode and purchase flags must run before
 * any query method.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import com.google.gson.Gson;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.ParseException;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import com.meldaria.util.SQLUtils;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.EntityVO;
import com.meldaria.util.JdbcUtils;
import java.sql.DatabaseMetaData;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper;
import java.util.Arrays;
import br.com.meldaria.jape.core.JapeSession;

/**
 * Each instance is bound to one JdbcWrapper. Its parameter fields are fixed at construction,
 * except the fixed-cost fields, which getMargemContribuicaoConsolidada overwrites from the
 * consolidation configuration and which then stay changed for later calls on the same instance.
 */
public class MargemContribuicaoHelper {

	public static final String FILTROUSOPROD = "";

	/**
	 * Item gross total: value minus discount minus the VLRREPRED adjustment (computed by
	 * SNK_GET_ICMS_ESPECIAL_ITE only when VLRREPRED is positive), plus VLRSUBST and VLRIPI. The
	 * build methods in this class call getTOT_ITE_BRUTO, which returns this text or a nullvalue
	 * variant depending on a parameter.
	 */
	public static final String TOT_ITE_BRUTO = "(ITE.VLRTOT - ITE.VLRDESC - CASE " + "WHEN ITE.VLRREPRED > 0 THEN "
			+ "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END " + "+ ITE.VLRSUBST + ITE.VLRIPI)";

	/**
	 * Same as TOT_ITE_BRUTO except that VLRIPI is subtracted instead of added.
	 */
	public static final String TOT_ITE_LIQUIDO = "(ITE.VLRTOT - ITE.VLRDESC - CASE " + "WHEN ITE.VLRREPRED > 0 THEN "
			+ "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END " + "+ ITE.VLRSUBST - ITE.VLRIPI)";

	/**
	 * The gross item total multiplied by VCA.INDITENS; getTOT_ITE returns this text or its
	 * nullvalue variant and is what the margin, profit and revenue builders use.
	 */
	public static final String TOT_ITE = "((ITE.VLRTOT - ITE.VLRDESC - CASE " + "WHEN ITE.VLRREPRED > 0 THEN "
			+ "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END " + "+ ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";

	/**
	 * Gross item total without VLRSUBST, the base of the PERCCVARSEMST percentage in
	 * buildImpostos.
	 */
	public static final String TOT_ITE_BRUTO_SEM_ST = "(ITE.VLRTOT - ITE.VLRDESC - CASE " + "WHEN ITE.VLRREPRED > 0 THEN "
			+ "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END " + "+ ITE.VLRIPI)";

	/**
	 * The _NORMAL variants replace the special ICMS function with nullvalue(ITE.VLRREPRED,0), so a
	 * null VLRREPRED counts as zero.
	 */
	public static final String TOT_ITE_BRUTO_NORMAL = "(ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRSUBST + ITE.VLRIPI)";

	public static final String TOT_ITE_NORMAL = "((ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";

	public static final String TOT_ITE_BRUTO_SEM_ST_NORMAL = "(ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRIPI)";

	/**
	 * Sign factor per item: GOLMPSINAL when USOPROD is 'M', otherwise GOLSINAL, times GOLDEV,
	 * times -1 for a negative SEQUENCIA. For GOLSINAL -1, GOLDEV -1 and SEQUENCIA 3 the factor is
	 * (-1)(-1)(1) = 1.
	 */
	public static final String SINAL = "* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV "
			+ "* CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END";

	/**
	 * Zero for bonus operations, so their items add nothing to revenue; the build methods inline
	 * the same CASE text.
	 */
	public static final String BONIF = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";

	/**
	 * Fixed-cost fraction chosen by USOPROD: 'S' reads PERCCFSERVICO, 'V' reads PERCCFFAB, any
	 * other value PERCCFOUTROS; a null becomes 0 and the result is divided by 100, so PERCCFFAB 5
	 * gives 0.05. multaCusFix embeds the same text.
	 */
	public static final String CF = "(nullValue(CASE " + "WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO "+
			  "WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB "+ 
			  "ELSE CGM.PERCCFOUTROS END,0) / 100)";

	/**
	 * Each TEM_*_TGFDIN predicate is true when TGFDIN holds a row for the current item (NUNOTA,
	 * SEQUENCIA) with the given CODIMP; the five constants differ only in that code.
	 */
	public static final String TEM_PIS_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
	public static final String TEM_CSL_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
	public static final String TEM_COFINS_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
	public static final String TEM_IRPJ_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 10 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
	public static final String TEM_CPP_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 11 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";

	/**
	 * Returns CGM.PERCPIS only when that percentage is non-zero, the TOP has TEMPIS = 'S' and the
	 * item has no TGFDIN row with CODIMP 6; otherwise 0. buildImpostos inlines this text as
	 * percSubPis for dialect 0.
	 */
	public static final String PIS_ORACLE = "CASE WHEN NVL(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCPIS, 0) ELSE 0 END";

	/**
	 * Same pattern for CSL, gated by TEMCSL and CODIMP 9.
	 */
	public static final String CSL_ORACLE = "CASE WHEN NVL(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCSL, 0) ELSE 0 END";

	/**
	 * Same pattern for COFINS, gated by TEMCOFINS and CODIMP 7.
	 */
	public static final String COFINS_ORACLE = "CASE WHEN NVL(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCOFINS, 0) ELSE 0 END";

	/**
	 * Same pattern for PERCIRPJ with CODIMP 10; CPP_ORACLE below does the same for PERCCPP with
	 * CODIMP 11.
	 */
	public static final String IRPJ_ORACLE = "CASE WHEN NVL(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 10 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCIRPJ, 0) ELSE 0 END";

	public static final String CPP_ORACLE = "CASE WHEN NVL(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 11 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCPP, 0) ELSE 0 END";

	/**
	 * Absolute tax amount per item from TGFDIN: for CODIMP 1 it adds the four DIFAL/FCP columns,
	 * for the other listed codes it adds VALOR, and a missing sum becomes 0. buildImpostos inlines
	 * this text as percVlrImposto for dialect 0.
	 */
	public static final String TOTIMP_ORACLE = "(nullValue(" + "(SELECT SUM(CASE WHEN DIN.CODIMP = 1 THEN "
			+ "nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0) ELSE "
			+ "nullValue(DIN.VALOR,0) END) FROM TGFDIN DIN " + "WHERE DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA AND "
			+ "DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9, 10, 11)), 0)) ";

	/**
	 * Join-based variants of the *_ORACLE expressions: they read the TDIN columns produced by
	 * getLeftJoinImpostos, which count TGFDIN rows per code, and apply the percentage when that
	 * count is null or not positive. They only work in a query that contains the TDIN join.
	 */
	public static final String PIS = "CASE WHEN nullValue(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.PIS), 0) <= 0 THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
	public static final String CSL = "CASE WHEN nullValue(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND nullValue((TDIN.CSL), 0) <= 0 THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
	public static final String COFINS = "CASE WHEN nullValue(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND nullValue((TDIN.COFINS), 0) <= 0 THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
	public static final String IRPJ = "CASE WHEN nullValue(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.IRPJ), 0) <= 0 THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END";
	public static final String CPP = "CASE WHEN nullValue(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.CPP), 0) <= 0 THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END";

	/**
	 * Off dialect 0, the absolute tax amount comes from this database function per note and item
	 * instead of a TGFDIN subselect.
	 */
	public static final String TOTIMP = "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)";

	/**
	 * Plain percentages with no TGFDIN check, applied whenever the TOP flag is 'S'; buildImpostos
	 * uses the same texts when paramSemTGFDIN is set or CGM.TEMPERCPARTSIMP = 'S'.
	 */
	public static final String MSPIS = "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END";
	public static final String MSCSL = "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END";
	public static final String MSCOFINS = "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END";
	public static final String MSIRPJ = "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END";
	public static final String MSCPP = "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END";

	/**
	 * Maps the com.tipo.custo value 0 to 7 to the TGFCUS column used as unit cost.
	 * inicializarExpressoes looks up paramTipoCusto here; a value outside that range returns null,
	 * and "null" is then written into the cost expression.
	 */
	private static final Map<Integer, String> tipoCusto;

	static {
		tipoCusto = new HashMap<Integer, String>();
		tipoCusto.put(0, "CUS.CUSREP");
		tipoCusto.put(1, "CUS.CUSGER");
		tipoCusto.put(2, "CUS.CUSVARIAVEL");
		tipoCusto.put(3, "CUS.CUSSEMICM");
		tipoCusto.put(4, "CUS.CUSMEDICM");
		tipoCusto.put(5, "CUS.ENTRADASEMICMS");
		tipoCusto.put(6, "CUS.ENTRADACOMICMS");
		tipoCusto.put(7, "CUS.CUSMED");
	}

	// variaveis de instancia em geral ...
	private JdbcWrapper jdbc;
	/**
	 * Either "" or "2", set by inicializarExpressoes from whether VGFCAB has an INDITENS2 column.
	 * Format strings append it to "VCA.INDITENS", so the expressions read VCA.INDITENS or
	 * VCA.INDITENS2.
	 */
	private String indItens;
	/**
	 * SQL texts for the variable-cost percentages of vendor, partner, region and title; each is
	 * "0" when its parameter is off, so the gross-tax sum in buildImpostos keeps a valid term.
	 */
	private String cusVarVend;
	private String cusVarParc;
	private String cusVarReg;
	private String cusVarTit;
	/**
	 * CFO condition, set only when ICMS is computed on interstate purchases and not treated as a
	 * variable sale cost; while it is null, the icms CASE ends in ELSE instead of a WHEN on this
	 * condition.
	 */
	private String icmsCFO;
	/**
	 * Per-item managerial ICMS expression built by inicializarExpressoes; subtracted in margin,
	 * profit and variable cost.
	 */
	private String icms;
	/**
	 * Recoverable ST amount per item; stays "0" unless dialect is 0 and the VGFULTCPASUBST view
	 * exists.
	 */
	private String substRecuperar;
	/**
	 * "(<cost column> * ITE.QTDNEG)". It needs the CUS alias, so queries that use it must keep the
	 * FROM_TGFCUS and WHERE_TGFCUS blocks.
	 */
	private String custo;
	/**
	 * Correlated cost lookup that needs no CUS join and falls back to the item's own unit value
	 * when no cost row exists; chosen when the build methods receive usarSubselect = true.
	 */
	private String custoSubSelect;
	/**
	 * Fixed-cost factor: the global percentage divided by 100 plus the per-USOPROD CGM fraction.
	 * Profit subtracts item total times this factor, and PARTCUSTOFIXO is that product.
	 */
	private String multaCusFix;
	/**
	 * TGFFIN column summed by the fixed-expense query: VLRDESDOB or VLRBAIXA, chosen from
	 * paramDataMargem.
	 */
	private String valor;
	/**
	 * Date condition appended to each fixed-expense branch; binds :DTINI and :DTFIN on the column
	 * that matches valor.
	 */
	private String filtroData;
	/**
	 * "S" or "N", bound as FRETERENEG in the consolidation PIS/COFINS queries.
	 */
	private String geraLivTitFrete;

    /**
     * Selects the turnover layout (movement type, evolution chart, group, brand and so on) in the
     * field, filter and result builders.
     */
    private VendasGOLSPBean.TipoAnalise tipoAnalise;

	/**
	 * True when the com.gol.debito.impostos.mc parameter is off; buildImpostos then uses flat
	 * percentages and adds no TGFDIN amounts.
	 */
	private boolean paramSemTGFDIN;
	/**
	 * Usa Custo por Empresa.
	 */
	private boolean paramCustoPorEmpresa;
	/**
	 * Usa Controle no Custo.
	 */
	private boolean paramControleCusto;
	/**
	 * Usa Local no Custo.
	 */
	private boolean paramUsaLocalCusto;
	/**
	 * Also one of the conditions that keep TGFVEN in the query, because cusVarVend then reads
	 * TGFVEN.PERCCUSVAR.
	 */
	private boolean paramTemCusVarVend;
	private boolean paramTemCusVarReg;
	private boolean paramTemCusVarParc;
	private boolean paramTemCusVarTit;
	private boolean paramRegiaoPorVend;
	/**
	 * Together with paramICMSGastoVarVenda, decides whether icmsCFO is set.
	 */
	private boolean paramCalculaICMSCompra;
	private boolean paramICMSGastoVarVenda;
	/**
	 * Chooses the allocation formula for packaging, highlighted value and freight in
	 * buildOutrosGastos.
	 */
	private boolean paramExtraGastVar;
	private boolean paramRegimeEspecialApuracaoICMS;
	/**
	 * With commission enabled, uses the CCM join and its PERCCOM sum as the commission percentage.
	 */
	private boolean paramUsaComissaoMultipla;
	/**
	 * When true, processImpostoRetidoNota rewrites every VCA.INDITENS reference to
	 * VCA.INDITENSBRUTO.
	 */
	private boolean paramConsideraImpostoRetidoNota;
	/**
	 * When true, margin, profit and variable cost take the variable cost from the custom database
	 * function held in strMontadaFuncaoGastoVariavel instead of the built tax, ICMS, expense and
	 * commission terms.
	 */
	private boolean paramAtivarCALGAVARCENPORGOL;

	/**
	 * Name of the custom variable-cost database function; it is concatenated into SQL as
	 * ${user.name}.<name>(ITE.NUNOTA,ITE.SEQUENCIA).
	 */
	private String paramCalCustoVariavelCentralPortal;
	/**
	 * CASE expression calling the custom function for TIPMOV P, V and D; empty when the
	 * customization is off.
	 */
	private String strMontadaFuncaoGastoVariavel;
	/**
	 * Greater than 0 turns commission on; buildComissao returns "0" otherwise.
	 */
	private BigDecimal paramTemComissao;
	/**
	 * Tipo de comissão; somente o tipo 4 mantém o relacionamento com TGFTPV.
	 */
	private BigDecimal paramComissao;
	/**
	 * Fixed commission percentage, used only when paramComissao is 0; it is left unset when
	 * commission is off.
	 */
	private BigDecimal paramPercComissao;
	/**
	 * Key into tipoCusto selecting the TGFCUS cost column.
	 */
	private int paramTipoCusto;
	/**
	 * Passed to ComercialUtils.getCampoParaAtuaCusto to pick the header date used for cost
	 * lookups.
	 */
	private int paramCampoDtAtualizacaoCusto;
	/**
	 * Tipo do "Custo Fixo":
	 * - 0 Por percentual de custo fixo
 	 * - maior que 0 Por ponto de equilíbrio.
	 */
	private BigDecimal paramTipoCustoFixo;
	/**
	 * Percentual de Custo Fixo.
	 */
	private BigDecimal paramPercCustoFixo;
	/**
	 * 0 selects TGFFIN.DTNEG with VLRDESDOB, 1 selects DTENTSAI (falling back to DTNEG) with
	 * VLRDESDOB, any other value DHBAIXA with VLRBAIXA.
	 */
	private BigDecimal paramDataMargem;
	/**
	 * Rateio do "Custo Fixo" (por dia):
	 *  - 0 Proporcional ao faturamento do dia
	 *  - 1 Linear (todos os dias)
	 *  - 2 Linear (somente nos dias úteis)
	 */
	private BigDecimal paramRateio;
	/**
	 * Percentage of BASEICMS used as ICMS for items with USOPROD 'V' in the company given by
	 * paramEmpFabricacaoPropria; 0 disables that CASE branch.
	 */
	private BigDecimal paramPercFabricacaoPropria;
	private BigDecimal paramEmpFabricacaoPropria;
	/**
	 * Revenue mode: 1 removes ST and IPI from item revenue, 2 removes the TGFDIN sum returned by
	 * SNK_GETSOMAVLRTGFDIN, any other value keeps the gross item total.
	 */
	private BigDecimal paramFatPersonalizado;
	// nota usada no calculo da comissao
	private DynamicVO notaParaCalculoComissaoVO;
	/**
	 * May be null when built by the one-argument or config constructors; getGiroProdutosGrid,
	 * getGiroProdutosChart, buildQueGastoFixo, buildQueDepreciacaoProvisao and the consolidated
	 * query dereference it, so those paths need it set.
	 */
	private FiltersGOL filtersGOL;

	/**
	 * Read only by the codUsu-based entry points: true groups by day, false by month.
	 */
	private boolean agrupamentoDiario = false;
	/**
	 * Read only together with buscarCompras: when both are true, the sign filter allows sales and
	 * purchases at once.
	 */
	private boolean buscarVendas = true;
	/**
	 * When true, queries include purchase rows (GOLSINAL 1), sale-oriented columns give 0 for
	 * them, and VALORCOMPRA is filled.
	 */
	private boolean buscarCompras = false;

	/**
	 * Turnover mode: adds turnover fields instead of margin fields, appends
	 * filtroDesempenhoProdutos and routes rows to the giro builders.
	 */
	private boolean isAnaliseGiroProduto;
	/**
	 * AND clause built by setFiltroDesempenhoProdutos; it is appended as is, so it must be set
	 * before a turnover query runs.
	 */
	private String filtroDesempenhoProdutos;

	/**
	 * When set, takes over field placement, GROUP BY and result building through editQueryMC and
	 * buildResult.
	 */
	private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

	/**
	 * Translated label per TGFTOP.TIPMOV code.
	 */
	private final Map<String, String> tipoMovimento = new HashMap<String, String>();
	/**
	 * Caption per fixed column of the movement-type detail grid; membership separates fixed
	 * columns from month columns.
	 */
	private final Map<String, String> fieldDesempProd = new HashMap<String, String>();

    /**
     * Columns that TGFFIN and TGFRAT share; replaceAliasFinToRat retargets them from TGFFIN to
     * RAT.
     */
    private static String[] colunasTGFRATeTGFFIN = { "CODCENCUS", "CODNAT", "CODPARC", "CODPROJ", "CODUSU", "DTALTER", "NUFIN", "NUMCONTRATO", "ORIGEM" };

	public MargemContribuicaoHelper(JdbcWrapper jdbc) throws Exception {
		this(jdbc, null, null);
	}

	public MargemContribuicaoHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL) throws Exception {
		this(jdbc, filtersGOL, null);
	}

	public MargemContribuicaoHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
		this(jdbc, null, config);
	}

	/**
	 * filtersGOL is stored first because inicializarParametros reads it to choose
	 * paramFatPersonalizado, and inicializarParametros must run before inicializarExpressoes,
	 * which builds SQL fragments from the parameter fields.
	 */
	public MargemContribuicaoHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL, GerenteOnLineConfig config) throws Exception {
		this.jdbc = jdbc;
		this.filtersGOL = filtersGOL;

		inicializarHashMaps();
		inicializarParametros(config);
		inicializarExpressoes();
	}

	/**
	 * Fills the two label maps from the i18n bundle; the size checks keep existing entries if the
	 * method runs again.
	 */
	private void inicializarHashMaps() {
		if (this.tipoMovimento.size() == 0) {
			// Keys are TIPMOV letters; the detail and chart builders translate DESCTIPMOV through
			// this map and fall back to the raw code for letters not listed.
			this.tipoMovimento.put("K", I18nServerSideBundle.getString("lblPedidoTransf", GerenteOnLineHelper.class));
			this.tipoMovimento.put("V", I18nServerSideBundle.getString("lblVenda", GerenteOnLineHelper.class));
			this.tipoMovimento.put("T", I18nServerSideBundle.getString("lblTransf", GerenteOnLineHelper.class));
			this.tipoMovimento.put("J", I18nServerSideBundle.getString("lblPedidoRequisicao", GerenteOnLineHelper.class));
			this.tipoMovimento.put("M", I18nServerSideBundle.getString("lblDevTransf", GerenteOnLineHelper.class));
			this.tipoMovimento.put("I", I18nServerSideBundle.getString("lblFinanceiro", GerenteOnLineHelper.class));
			this.tipoMovimento.put("D", I18nServerSideBundle.getString("lblDevVenda", GerenteOnLineHelper.class));
			this.tipoMovimento.put("E", I18nServerSideBundle.getString("lblDevCompra", GerenteOnLineHelper.class));
			this.tipoMovimento.put("O", I18nServerSideBundle.getString("lblPedidoCompra", GerenteOnLineHelper.class));
			this.tipoMovimento.put("C", I18nServerSideBundle.getString("lblCompra", GerenteOnLineHelper.class));
			this.tipoMovimento.put("G", I18nServerSideBundle.getString("lblPagamento", GerenteOnLineHelper.class));
			this.tipoMovimento.put("Q", I18nServerSideBundle.getString("lblRequisicao", GerenteOnLineHelper.class));
			this.tipoMovimento.put("F", I18nServerSideBundle.getString("lblProducao", GerenteOnLineHelper.class));
			this.tipoMovimento.put("R", I18nServerSideBundle.getString("lblRecebimento", GerenteOnLineHelper.class));
			this.tipoMovimento.put("P", I18nServerSideBundle.getString("lblPedidoVenda", GerenteOnLineHelper.class));
			this.tipoMovimento.put("B", I18nServerSideBundle.getString("lblMovBancario", GerenteOnLineHelper.class));
			this.tipoMovimento.put("L", I18nServerSideBundle.getString("lblDevRequisicao", GerenteOnLineHelper.class));
		}

		// Keys are the column aliases emitted by buildGiroProdutosFields for TIPO_MOVIMENTO;
		// getDetalhesGiroMetadata keeps only result columns found here and treats every other
		// column as a month.
		if (this.fieldDesempProd.size() == 0) {
			this.fieldDesempProd.put("TIPMOV", I18nServerSideBundle.getString("lblCodTipoMov", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("DESCTIPMOV", I18nServerSideBundle.getString("lblTipoMov", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRTOTAL", I18nServerSideBundle.getString("lblVlrTotal", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("QTDNOTAS", I18nServerSideBundle.getString("lblQtdNotas", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("PERCQTDNOTAS", I18nServerSideBundle.getString("lblPercQtdNotas", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRMEDIO", I18nServerSideBundle.getString("lblVlrMedio", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("QTDNEGMEDIA", I18nServerSideBundle.getString("lblQtdNegMedia", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("PESOBRUTO", I18nServerSideBundle.getString("lblPesoBruto", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("PESOLIQ", I18nServerSideBundle.getString("lblPesoLiq", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRMEDIOPESOBRUTO", I18nServerSideBundle.getString("lblVlrMedioPesoBruto", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRMEDIOPESOLIQ", I18nServerSideBundle.getString("lblVlrMedioPesoLiq", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRMEDIOUNI", I18nServerSideBundle.getString("lblVlrMedioUn", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("PERCTIPMOV", I18nServerSideBundle.getString("lblPercTotalTipoMov", GerenteOnLineHelper.class));
		}
	}

	/**
	 * Stored for buildComissao, which uses it only under commission type 1 without multiple
	 * commissions or per-item commission.
	 */
	public void setNotaParaCalculoComissao(DynamicVO notaParaCalculoComissaoVO) {
		this.notaParaCalculoComissaoVO = notaParaCalculoComissaoVO;
	}

	// remove do SQL todas as linhas que citam a tabela informada
	public static void eliminarTabela(NativeSql sql, String tableName) throws Exception {

		// Word boundaries plus case-insensitive matching: for tableName TGFVEN, a line with ",
		// tgfven VEN" matches but one with "TGFVENDAS" does not.
		Pattern regex = Pattern.compile("\\b" + tableName + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

		// The current SQL text is copied into a reader before the buffer is reset, so its lines
		// can be read back one by one.
		BufferedReader buffReader = new BufferedReader(new StringReader(sql.getSqlBuf().toString()));

		sql.resetSqlBuf();

		String line;
		while ((line = buffReader.readLine()) != null) {

			Matcher regexMatcher = regex.matcher(line);

			// A matching line is dropped whole, including any other text on it; every kept line is
			// written back followed by a newline.
			if (!regexMatcher.find()) {
				sql.appendSql(line).appendSql("\n");
			}
		}
	}

	/**
	 * Returns the profit of one note as a double, 0.0 when the query returns no row. The template
	 * is prepared in a fixed order: optional blocks, cost join conditions, SQL Server joins, TDIN
	 * join, markers, then fields and filters.
	 */
	public double getLucroNota(BigDecimal nuNota) throws Exception {

		NativeSql sql = new NativeSql(this.jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");

		// Enables the CCM commission join only when commission is on and multiple commissions are
		// used, matching buildComissao case 1.
		if ((this.paramTemComissao.intValue() > 0) && this.paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}

		// buildLucro() without argument uses custo, which reads CUS columns, so the TGFCUS join
		// blocks must be enabled.
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");

		// Drops the CUS join conditions for company, control and location when those cost
		// dimensions are off.
		this.arrumarQueryCusto(sql.getSqlBuf(), true);
		this.preparaQueMargemSQLServer(sql);

		// Adds the TDIN derived table without a date filter; off dialect 0 the tax expressions
		// read TDIN.PIS and the other count columns.
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);

		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
		StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);

		// Fields go in after the structural edits; the profit expression is wrapped in SUM and
		// aliased LUCRO.
		StringUtils.replaceString("/* ${campos} */", this.buildLucro(), sql.getSqlBuf(), false);

		StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);

		// The TGFTPV conditions are appended here and removed again by atualizarQuery unless
		// paramComissao is 4.
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");

		sql.appendSql(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
		sql.appendSql(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");

		// Restricts notes according to the current user's certification filter.
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", AuthenticationInfo.getCurrent().getUserID());

		atualizarQuery(sql);

		sql.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = sql.executeQuery();

		double lucro = 0.0;
		// JDBC getDouble returns 0 for SQL NULL, so a note with no items also yields 0.0.
		if (rs.next()) {
			lucro = rs.getDouble(1);
		}

		return lucro;
	}


	/**
	 * Same pipeline as getLucroNota with the revenue expression, returning VALORVENDA of one note
	 * or 0 when there is no row; the CCM join is never enabled here.
	 */
	public double getVlrVenda(BigDecimal nuNota) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		arrumarQueryCusto(sql.getSqlBuf(), true);
		preparaQueMargemSQLServer(sql);
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);
		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
        StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);
        
		StringUtils.replaceString("/* ${campos} */", buildVenda(), sql.getSqlBuf(), false);
		StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");
		sql.appendSql(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
		sql.appendSql(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", AuthenticationInfo.getCurrent().getUserID()); 
		
		atualizarQuery(sql);
		sql.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = sql.executeQuery();
		double vlrVenda = 0;
		if (rs.next()) {
			vlrVenda = rs.getDouble(1);
		}
		return vlrVenda;
	}

	/**
	 * Margin of one note. Unlike the other per-note methods, it resolves cost placeholders with
	 * arrumarQueryCustoPor after the fields are in, drops TGFVEN directly instead of calling
	 * atualizarQuery, and appends no TGFTPV conditions.
	 */
	public BigDecimal getMargemNota(BigDecimal nuNota) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");
		// Com comissão múltipla ativa, inclui o join da comissão na consulta
		if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);
		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
        StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);
        
		StringUtils.replaceString("/* ${campos} */", buildMargem(), sql.getSqlBuf(), false);
		StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");
		arrumarQueryCustoPor(sql);
		preparaQueMargemSQLServer(sql);
		// TGFVEN can go only when commission type 2 and the vendor and region variable costs are
		// off; those are the expressions that read TGFVEN columns.
		if (podeEliminarTGFVEN()) {
			StringUtils.replaceString(", TGFVEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
		}
		sql.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = sql.executeQuery();
		BigDecimal margem = BigDecimal.ZERO;
		if (rs.next()) {
			// getBigDecimal returns null for a SQL NULL sum, so the result can be null even though
			// it starts at ZERO.
			margem = rs.getBigDecimal(1);
		}
		return margem;
	}

	/**
	 * Convenience for a period total: returns the map stored under TOTAL_MC, or an empty map when
	 * the result is empty.
	 */
	public Map<String, Double> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal)
			throws Exception {
		Map<String, Map> result = getMargemContribuicao(config, dtInicial, dtFinal, "TOTAL_MC");
		if (result != null && result.size() > 0) {
			return result.get("TOTAL_MC");
		}

		return new HashMap<String, Double>();
	}

	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal,
			String tipoAgrupamento) throws Exception {
		return getMargemContribuicao(config, dtInicial, dtFinal, tipoAgrupamento, null);
	}

	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento, String groupBy)
			throws Exception {
		return getMargemContribuicao(config, dtInicial, dtFinal, tipoAgrupamento, groupBy, false);
	}

	/**
	 * Main live query. It builds the select list from the grouping, loads and filters the
	 * template, optionally hands it to the configurable, binds dates, and sends the rows to the
	 * builder that matches turnover mode, configurable, TOTAL_MC, DIA, MES or groupBy.
	 */
	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento, String groupBy, boolean vendasGOL) throws Exception {
		Map<String, Map> result = new LinkedHashMap<>();

		// Each config date type is translated into a header column expression through
		// TIPO_DATA_QUERY; returns take their own date type.
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dtQueryCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra());
		String dtQueryDevCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra());

		// Subselect cost lookups are used on every dialect except 1.
		boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

		StringBuffer fieldsBuff = new StringBuffer();
		// With groupBy, its own text leads the select list; a text containing MARCA gets the alias
		// MARCA so the builders can read that column name, e.g. "trim(TGFPRO.MARCA)" becomes
		// "trim(TGFPRO.MARCA) AS MARCA".
		if (groupBy != null) {
			if (groupBy.contains("MARCA")) {
				fieldsBuff.append(groupBy).append(" AS MARCA");
			} else {
				fieldsBuff.append(groupBy);
			}
		} else if ("MES".equals(tipoAgrupamento)) {
			// Monthly DATA is the month of the sale date, or of the return date for sale returns
			// (GOLSINAL -1, GOLDEV -1).
			fieldsBuff.append("truncMonth(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
		} else if (config.isConsolidacao()) {
			// Consolidation groups by day, also picking purchase and purchase-return dates when
			// purchases are fetched, and adds the config group fields plus note count, quantity
			// and weights, which unionQueriesPisCofins sums.
			fieldsBuff.append("onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			if (buscarCompras) {
				fieldsBuff.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDevCompra);
				fieldsBuff.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV =  1 THEN ").append(dtQueryCompra);
			}
			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
			
			
			fieldsBuff.append(config.getGroupByFieldsAsString());
			
			fieldsBuff.append(", COUNT(DISTINCT TGFCAB.NUNOTA) QTDNOTAS");
			fieldsBuff.append(", SUM(ITE.QTDNEG) AS QTDNEG");

			fieldsBuff.append(", SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) AS PESO");
			fieldsBuff.append(", SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG) AS PESOBRUTO");
		} else {
			// Default daily grouping uses the same sale or return date choice as the monthly one,
			// cut to the date.
			fieldsBuff.append("onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
		}
		// Cost and margin columns are only needed for date-based groupings; grouped queries
		// instead expose GOLSINAL so processMargemContribuicaoGroupBy can tell sales from
		// purchases.
		if (groupBy == null) {
			fieldsBuff.append(", ").append(buildCustoVariavel());
			fieldsBuff.append(", ").append(buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(buildCustoFixo());
			fieldsBuff.append(", ").append(buildMargem(usarSubSelect));
		} else {
			if (!isAnaliseGiroProduto) {
				fieldsBuff.append(", TGFTOP.GOLSINAL ");
			}
		}

		// Turnover mode uses its own columns; otherwise revenue, profit and, when fetching
		// purchases, VALORCOMPRA.
		if (isAnaliseGiroProduto) {
			fieldsBuff.append(buildGiroProdutosFields(tipoAgrupamento, groupBy));
		} else {
			fieldsBuff.append(", ").append(buildVenda());
			fieldsBuff.append(", ").append(buildLucro(usarSubSelect));
			if (buscarCompras) {
				fieldsBuff.append(", ").append(buildCompra());
			}
		}

		// Zero RECDESP, PIS and COFINS columns keep the margin branch aligned with the PIS/COFINS
		// branches joined by UNION ALL in consolidation.
		if (config.isConsolidacao()) {
			fieldsBuff.append(", 0 ").append(" RECDESP ");
			fieldsBuff.append(", 0 ").append(" PIS ");
			fieldsBuff.append(", 0 ").append(" COFINS ");
		}

		// loadQueMargem returns the template with fields, filters and GROUP BY already in place.
		NativeSql sql = loadQueMargem(config, fieldsBuff.toString(), "", tipoAgrupamento, groupBy);
		if (margemContribuicaoConfigurable != null) {
			margemContribuicaoConfigurable.editQueryMC(sql, config, dtInicial, dtFinal, tipoAnalise, groupBy);
		}

		// In turnover mode the query already ends with GROUP BY groupBy, so TIPO_MOVIMENTO appends
		// a month column to that GROUP BY, GRAFICO_EVOLUTIVO also orders by month, and the others
		// order by groupBy.
		if (isAnaliseGiroProduto) {
			if (tipoAnalise == TipoAnalise.TIPO_MOVIMENTO) {
				sql.getSqlBuf().append(", yearMonth(TGFCAB.DTNEG) ");
			} else if (tipoAnalise == TipoAnalise.GRAFICO_EVOLUTIVO) {
				sql.appendSql(" , yearMonth(TGFCAB.DTNEG) ORDER BY yearMonth(TGFCAB.DTNEG) ");
			} else {
				sql.appendSql(" ORDER BY " + groupBy);
			}

			if (tipoAnalise == TipoAnalise.GRUPO_PRODUTO) {
				String[] camposGeral = new String[] { "VALORCOMPRA", "QTDNEGCOMPRA", "VALORDEVCOMPRA", "QTDDEVCOMPRA", "PESOCOMPRA", "PESODEVCOMPRA", "VALORVENDA", "QTDNEGVENDA", "VALORDEVVENDA", "QTDDEVVENDA", "PESOVENDA", "PESODEVVENDA" };
				// Rolls product-group rows up to the level of the grouping mask; the camposGeral
				// columns are summed by the wrapper query.
				groupVendasGrupoGiroProdutos(sql , filtersGOL.getAgrupamentoMascara(), camposGeral, " (COUNT(DISTINCT CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES ");
			}
		}

        // When this parameter is true, the TRUE block is enabled; otherwise the FALSE block is
        // enabled unless vendasGOL is set, in which case neither block is touched.
        Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");

        if (paramConsKitTop) 
        	sql.removeSQLComment("PARAM-CONSKITTOPGOL-TRUE");
        else if(!vendasGOL)
        	sql.removeSQLComment("PARAM-CONSKITTOPGOL-FALSE");
        
		try {
			// DTINI starts at the beginning of the first day and DTFIN ends at the end of the last
			// day, so the whole final day is included.
			sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtInicial.getTime())));
			sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFinal));
			// Bound as "S" or "N" for the template's TGFDIN condition.
			sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");
			// Turnover builders make several passes with beforeFirst, which needs a scrollable
			// result.
			if (isAnaliseGiroProduto) {
				sql.setScrollableResult(true);
			}
			geraLogConsolidacaoGol(sql);
			ResultSet rset = sql.executeQuery();
			// GRAFICO_EVOLUTIVO and TIPO_MOVIMENTO have their own builders; every other analysis
			// type goes to the grouped turnover builder.
			if (isAnaliseGiroProduto) {
				switch (tipoAnalise) {
				case GRAFICO_EVOLUTIVO:
					buildGraficoEvolutivoResultSet(result, rset, dtInicial, dtFinal);
					break;
				case TIPO_MOVIMENTO:
					buildDetalhesGiroResultSet(result, rset);
					break;
				default:
					buildGiroProdutosResultSet(result, rset, config.isConsolidacao(), groupBy);
					break;
				}
			} else if (margemContribuicaoConfigurable != null) {
				margemContribuicaoConfigurable.buildResult(result, rset, dtInicial, dtFinal, config, tipoAnalise, groupBy);
			} else if ("TOTAL_MC".equals(tipoAgrupamento)) {

				// Sums every row of the period into one record; the profit and fixed-cost share
				// are then adjusted once for the whole period.
				double custoVariavel = 0;
				double custoMercadoriaVendida = 0;
				double participacaoGastoFixo = 0;
				double faturamento = 0;
				double lucro = 0;
				double margemContribuicao = 0;
				while (rset.next()) {
					custoVariavel += rset.getDouble("CUSTOVARIAVEL");
					custoMercadoriaVendida += rset.getDouble("CUSTOGERENCIAL");
					margemContribuicao += rset.getDouble("MARGEMCONTRIB");
					faturamento += rset.getDouble("VALORVENDA");
					participacaoGastoFixo += rset.getDouble("PARTCUSTOFIXO");
					lucro += rset.getDouble("LUCRO");
				}
				// With paramTipoCustoFixo 0, ajustarValor returns its input unchanged, so these
				// keep the summed SQL values.
				lucro = ajustarValor(config, dtInicial, dtFinal, faturamento, margemContribuicao, lucro, true);
				participacaoGastoFixo = ajustarValor(config, dtInicial, dtFinal, faturamento, margemContribuicao, participacaoGastoFixo, false);
				Map<String, Double> data = new HashMap<>();
				// All values are rounded to 2 decimals after the adjustment.
				data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
				data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
				data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
				data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
				data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
				data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
				result.put("TOTAL_MC", data);
			} else if ("DIA".equals(tipoAgrupamento)) {
				getMargemContribuicaoDia(config, dtInicial, dtFinal, result, rset);
			} else if ("MES".equals(tipoAgrupamento)) {
				getMargemContribuicaoMes(config, dtInicial, dtFinal, result, rset);
			} else if (groupBy != null) {
				processMargemContribuicaoGroupBy(config, dtInicial, dtFinal, result, rset, groupBy); 
			}
		} finally {
			// Releases the statement whichever branch ran or failed.
			NativeSql.releaseResources(sql);
		}
		return result;
	}

	public JsonObject getGiroProdutosGrid(BigDecimal codUsu, Timestamp dtInicial, Timestamp dtFinal, String groupBy) throws Exception {
		// Reads the user's config, then fetches live or consolidated data according to the
		// filter's online flag.
		GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);
		JsonObject entities = new JsonObject();
		Map<String, Map> mc = null;
		if (filtersGOL.isDadosOnline()) {
			mc = getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy);
		} else {
			mc = getMargemContribuicaoConsolidada(dtInicial, dtFinal, codUsu, groupBy);
		}

		// The movement-type grid is returned as column metadata plus rows of values instead of
		// named entities.
		if (tipoAnalise == TipoAnalise.TIPO_MOVIMENTO) {
			JsonArray fieldsMetadata = new JsonArray();
			JsonArray rows = new JsonArray();

			// mc holds the entity map and the fieldsMetadata map; only the entity map is
			// re-sorted.
			List<Map.Entry<String, Map>> entries = new ArrayList<Map.Entry<String, Map>>(mc.get("entity").entrySet());
			// Codes in sortOrder come first, in the order O, C, E, P, V, D; codes outside the map
			// sort after them.
			final Map<String, Integer> sortOrder = new HashMap<String, Integer>();
			sortOrder.put("O", 1);
			sortOrder.put("C", 2);
			sortOrder.put("E", 3);
			sortOrder.put("P", 4);
			sortOrder.put("V", 5);
			sortOrder.put("D", 6);

			Collections.sort(entries, new Comparator<Map.Entry<String, Map>>() {
				public int compare(Map.Entry<String, Map> a, Map.Entry<String, Map> b) {
					if (b != null && sortOrder.containsKey(b.getKey())) {
						if (a != null && sortOrder.containsKey(a.getKey())) {
							return sortOrder.get(a.getKey()) - sortOrder.get(b.getKey());
						} else {
							return 1;
						}
					} else {
						return -1;
					}
				}
			});

			// A LinkedHashMap keeps the sorted order when the entity map is put back.
			Map<String, Map> sortedMap = new LinkedHashMap<>();
			for (Map.Entry<String, Map> entry : entries) {
				sortedMap.put(entry.getKey(), entry.getValue());
			}
			mc.put("entity", sortedMap);

			// Each metadata map becomes one JSON object and each entity map one array of its
			// values, in insertion order.
			for (Map.Entry<String, Map> cod : mc.entrySet()) {

				String elem = cod.getKey();
				for (Iterator iterator = cod.getValue().entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, Map> entryData = (Map.Entry<String, Map>) iterator.next();

					if (elem == "fieldsMetadata") {
						JsonObject metadata = new JsonObject();

						for (Iterator metadataIterator = entryData.getValue().entrySet().iterator(); metadataIterator.hasNext();) {
							Map.Entry<String, Object> data = (Map.Entry<String, Object>) metadataIterator.next();
							metadata.add(data.getKey(), new JsonPrimitive(data.getValue().toString()));
						}
						fieldsMetadata.add(metadata);
					}
					if (elem == "entity") {
						JsonArray row = new JsonArray();
						for (Iterator rowIterator = entryData.getValue().entrySet().iterator(); rowIterator.hasNext();) {
							Map.Entry<String, Object> data = (Map.Entry<String, Object>) rowIterator.next();
							row.add(new JsonPrimitive(data.getValue().toString()));
						}
						rows.add(row);
					}
				}
			}
			entities.add("fieldsMetadata", fieldsMetadata);
			entities.add("rows", rows);
		} else {
			// Other analysis types produce one JSON object per map entry, with a DESCRICAO taken
			// from the key or from a description field.
			JsonArray lista = new JsonArray();
			for (Map.Entry<String, Map> cod : mc.entrySet()) {
				JsonObject entity = new JsonObject();
				String descricao = cod.getKey();
				// Empty brand or supplier keys get a placeholder that is already HTML-escaped;
				// real keys have < and > escaped.
				if (tipoAnalise == TipoAnalise.MARCA || tipoAnalise == TipoAnalise.FORNECEDOR_PREFERENCIAL) {
					if (StringUtils.isEmpty(descricao)) {
						descricao = (tipoAnalise == TipoAnalise.MARCA ? "&lt;SEM MARCA&gt;" : "&lt;SEM FORNECEDOR PREFERENCIAL ITEM&gt;");
					} else {
						descricao = descricao.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					}
				} else if (tipoAnalise == TipoAnalise.GRUPO_PRODUTO) {
					// Consolidated group rows are keyed by code, so the description comes from
					// DESCRGRUPOPROD; live group rows are already keyed by description.
					if (!filtersGOL.isDadosOnline()) {
						descricao = (String) mc.get(descricao).get("DESCRGRUPOPROD");
					}
				} else if (tipoAnalise == TipoAnalise.PRODUTO) {
					// Product rows are keyed by code, so the description comes from DESCRPROD.
					descricao = (String) mc.get(descricao).get("DESCRPROD");
				}
				entity.add("DESCRICAO", new JsonPrimitive(descricao));
				for (Iterator fieldIterator = cod.getValue().entrySet().iterator(); fieldIterator.hasNext();) {
					Map.Entry entryData = (Map.Entry) fieldIterator.next();
					String fieldName = (String) entryData.getKey();
					// Null values become empty strings because JsonPrimitive needs a value.
					Object value = entryData.getValue() != null ? entryData.getValue() : "";
					entity.add(fieldName, new JsonPrimitive(value.toString()));
				}
				lista.add(entity);
			}
			entities.add("entity", lista);
		}
		return entities;
	}

	/**
	 * Returns the evolution chart rows and, when requested, a copy of each row whose VLRTOTAL is
	 * replaced by the value of an earlier period.
	 */
	public JsonObject getGiroProdutosChart(BigDecimal codUsu, Timestamp dtInicial, Timestamp dtFinal, final String groupBy) throws Exception {
    	GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);
		JsonArray rows = new JsonArray();
		JsonArray rowsLastYear = new JsonArray();
		Map<String, Map> mc = null;
		// verifica se é analise em tempo real ou nao
	    if (filtersGOL.isDadosOnline()){
			// Live or consolidated data is chosen as in the grid method.
			mc = getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy);
		} else {
		    mc = getMargemContribuicaoConsolidada(dtInicial, dtFinal, codUsu, groupBy);
        }

	    // ANOMES arrives as yyyyMM and is shown as MMM/yyyy in the default locale, e.g. 202403
	    // becomes a three-letter month name followed by "/2024".
	    DateFormat mmmyyyy = new SimpleDateFormat("MMM/yyyy");
	    DateFormat yyyyMM = new SimpleDateFormat("yyyyMM");
	    for (Map.Entry<String, Map> entities : mc.entrySet()) {
			for (Iterator iterator = entities.getValue().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entity = (Map.Entry) iterator.next();

				Map<String, Object> fields = (Map) entity.getValue();

				JsonObject row = new JsonObject();
				JsonObject rowLastYear = new JsonObject();

				for (Map.Entry field : fields.entrySet()) {
					String fieldName = (String) field.getKey();
					Object value = field.getValue();
					// Only ANOMES is reformatted; all other fields are copied as text.
					if("ANOMES".equals(fieldName)){
						value = mmmyyyy.format(yyyyMM.parse((String) value));
					}
					row.add(fieldName, new JsonPrimitive(value.toString()));
					// rowsLastYear starts as a copy of each row; its VLRTOTAL is overwritten
					// below.
					rowLastYear.add(fieldName, new JsonPrimitive(value.toString()));
				}

				rows.add(row);
				rowsLastYear.add(rowLastYear);
			}
		}

	    JsonObject result = new JsonObject();
	    result.add("rows", rows);

		// Runs one extra query per row to fetch the earlier period's total.
		if (filtersGOL.isMostrarResultadoAnoAnterior()){
			for (int i = 0; i < rowsLastYear.size(); i++) {
				SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy");
				// The JSON text of ANOMES still carries quotes, which are removed before "01/" is
				// prepended and parsed back to the first day of that month.
				Date data = format.parse("01/" + rowsLastYear.get(i).getAsJsonObject().get("ANOMES").toString().replace("\"","" ));
				String vlrTotal = "0.0";
				// The month start is moved with TimeUtils.add(…, -1, 1), and that month is queried
				// from its start to its month end.
				data = new Date(TimeUtils.add(data.getTime(), -1, 1));
				Timestamp dataIni = new Timestamp(data.getTime());
				Timestamp dataFim = new Timestamp(TimeUtils.getMonthEnd(data.getTime()));
				if (filtersGOL.isDadosOnline()){
					mc = getMargemContribuicao(golConfig, dataIni, dataFim, "", groupBy);
				} else {
					mc = getMargemContribuicaoConsolidada(dataIni, dataFim, codUsu, groupBy);
				}

				// Takes VLRTOTAL from the first entity returned, or keeps "0.0" when the earlier
				// period has no data.
				if (mc.get("entity").size() > 0) {
					JsonObject mcReg = (JsonObject) new Gson().toJsonTree(mc.get("entity").values().toArray()[0]);
					vlrTotal = mcReg.get("VLRTOTAL").toString();
				}
				rowsLastYear.get(i).getAsJsonObject().add("VLRTOTAL", new JsonPrimitive(vlrTotal));
			}
			result.add("rowsLastYear", rowsLastYear);
		}
		
		return result;
	}

    /**
     * Builds the turnover columns for the live query; each starts with ", " because it is appended
     * after the groupBy text.
     */
    private StringBuffer buildGiroProdutosFields(String tipoAgrupamento, String groupBy) throws Exception {
        StringBuffer fieldsBuff = new StringBuffer();

        switch (this.tipoAnalise) {
            case GRAFICO_EVOLUTIVO:
                // The TIPMOV code is aliased DESCTIPMOV; the chart builder translates it later.
                fieldsBuff.append(", TGFTOP.TIPMOV AS DESCTIPMOV");
                fieldsBuff.append(", SUM((((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENSBRUTO))) AS VLRTOTAL");
                fieldsBuff.append(", yearMonth(TGFCAB.DTNEG) AS ANOMES ");
                break;
            // Placeholder columns set to 0.0 are filled by buildDetalhesGiroResultSet from the
            // totals.
            case TIPO_MOVIMENTO:
                fieldsBuff.append(", TGFTOP.TIPMOV AS DESCTIPMOV");
                fieldsBuff.append(", CAST(SUM((((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENSBRUTO) )) AS FLOAT) AS VLRTOTAL");
                fieldsBuff.append(", COUNT(DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS");
                fieldsBuff.append(", 0.0 AS PERCQTDNOTAS");
                fieldsBuff.append(", 0.0 AS VLRMEDIO");
                fieldsBuff.append(", 0.0 AS QTDNEGMEDIA");
                fieldsBuff.append(", CAST(SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG) AS FLOAT) AS PESOBRUTO");
                fieldsBuff.append(", CAST(SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) AS FLOAT) AS PESOLIQ");
                fieldsBuff.append(", 0.0 AS VLRMEDIOPESOBRUTO");
                fieldsBuff.append(", 0.0 AS VLRMEDIOPESOLIQ");
                fieldsBuff.append(", 0.0 AS VLRMEDIOUNI");
                fieldsBuff.append(", SUM(ITE.QTDNEG) AS QTDNEGTOTAL");
                fieldsBuff.append(", 0.0 AS PERCTIPMOV");
                fieldsBuff.append(", yearMonth(TGFCAB.DTNEG) AS ANOMES ");
                break;
            default:
                // Purchases use the item total; sales also apply the bonus factor, so bonus items
                // count as zero sale value.
                String compra = processImpostoRetidoNota(String.format(" %s ", getTOT_ITE()));
                String venda = processImpostoRetidoNota(String.format(" %s * %s ", getTOT_ITE(), "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));

                // Flow by sign: GOLSINAL 1 and GOLDEV 1 is a purchase, 1 and -1 a purchase return,
                // -1 and 1 a sale, -1 and -1 a sale return.
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDNEGCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (" + compra + ") ELSE 0 END) AS VALORCOMPRA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN (" + compra + ") ELSE 0 END) AS VALORDEVCOMPRA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDDEVCOMPRA");

                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDNEGVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1 THEN (" + venda + ") ELSE 0 END ) AS VALORVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN (" + venda + ") ELSE 0 END ) AS VALORDEVVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = -1 THEN ((ITE.QTDNEG)) ELSE 0 END) AS QTDDEVVENDA");

                // Distinct partners served, and their share of active client partners; the "* 1.0"
                // keeps the division fractional, so 30 of 600 gives 5.0.
                fieldsBuff.append(", COUNT(DISTINCT TGFCAB.CODPARC) AS QTDPARCATEND");
                fieldsBuff.append(", (COUNT(DISTINCT TGFCAB.CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES");

                // Weights use net product weight times quantity, split into the same four flows.
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESOCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL =-1 AND TGFTOP.GOLDEV = 1  THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESOVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1  THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESODEVCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESODEVVENDA");
                break;
        }

        return fieldsBuff;
    }

    /**
     * Consolidated equivalent of buildGiroProdutosFields, reading precomputed TGFMGC columns; the
     * text has no leading comma because the caller adds one.
     */
    private StringBuffer buildGiroProdutosFieldsConsolidado() {
        StringBuffer fieldsBuff = new StringBuffer();
        switch (this.tipoAnalise) {
            case GRAFICO_EVOLUTIVO:
                fieldsBuff.append(" TGFTOP.TIPMOV ");
                // VLRTOTAL multiplies VALORVENDA by GOLDEV, flipping the stored sign of return
                // rows.
                fieldsBuff.append(", (SUM(TGFMGC.VALORVENDA * TGFTOP.GOLDEV)) AS VLRTOTAL");
                fieldsBuff.append(", yearMonth(TGFMGC.REFERENCIA) AS ANOMES ");
                break;
            case TIPO_MOVIMENTO:
                fieldsBuff.append(" TGFTOP.TIPMOV AS DESCTIPMOV");
                fieldsBuff.append(", SUM(TGFMGC.VALORVENDA * TGFTOP.GOLDEV) AS VLRTOTAL");
                // Note counts are 0 here; the consolidated detail builder fills QTDNOTAS from a
                // live count query.
                fieldsBuff.append(", 0 AS QTDNOTAS");
                fieldsBuff.append(", 0.0 AS PERCQTDNOTAS");
                fieldsBuff.append(", 0.0 AS VLRMEDIO");
                fieldsBuff.append(", 0.0 AS QTDNEGMEDIA");
                fieldsBuff.append(", SUM(TGFMGC.PESOBRUTOTOTAL) AS PESOBRUTO");
                fieldsBuff.append(", SUM(TGFMGC.PESOLIQTOTAL) AS PESOLIQ");
                fieldsBuff.append(", 0.0 AS VLRMEDIOPESOBRUTO");
                fieldsBuff.append(", 0.0 AS VLRMEDIOPESOLIQ");
                fieldsBuff.append(", 0.0 AS VLRMEDIOUNI ");
                fieldsBuff.append(", SUM(TGFMGC.QTDNEGTOTAL) AS QTDNEGTOTAL");
                fieldsBuff.append(", 0.0 AS PERCTIPMOV");
                fieldsBuff.append(", yearMonth(TGFMGC.REFERENCIA) AS ANOMES ");
                break;
            default:
                // The return columns multiply by GOLDEV, which is -1 in their branch, flipping the
                // stored sign.
                fieldsBuff.append(" SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN VALORVENDA ELSE 0 END) AS VALORCOMPRA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN VALORVENDA * TGFMGC.GOLDEV ELSE 0 END) AS VALORDEVCOMPRA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1  AND TGFMGC.GOLSINAL=-1  THEN VALORVENDA ELSE 0 END) AS VALORVENDA  ");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN VALORVENDA * TGFMGC.GOLDEV ELSE 0 END) AS VALORDEVVENDA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDNEGCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDDEVCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1  AND TGFMGC.GOLSINAL=-1  THEN QTDNEGTOTAL ELSE 0 END) AS QTDNEGVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDDEVVENDA");
                // Same partner share formula as the live query.
                fieldsBuff.append(", COUNT(DISTINCT TGFMGC.CODPARC) AS QTDPARCATEND");
                fieldsBuff.append(", (COUNT(DISTINCT TGFMGC.CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESOCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=-1  THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESOVENDA");
                fieldsBuff.append(", SUM(CASE WHEN  TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESODEVCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESODEVVENDA");
                break;
        }
        return fieldsBuff;
    }

	/**
	 * Two passes over a scrollable result: the first sums the four value columns, the second
	 * builds one map per row and divides each value by its total.
	 */
	private void buildGiroProdutosResultSet(Map<String, Map> result, ResultSet rs, boolean usaTabelaConsolidada, String groupBy) throws Exception {
		String mascaraGrupo = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");

		Double totalVlrCompra = 0D;
		Double totalDevCompra = 0D;
		Double totalVlrVenda = 0D;
		Double totalDevVenda = 0D;
		Double totalParcAtendidos = 0D;

		// Totals for the share percentages; QTDPARCATEND is summed but not used afterwards.
		while (rs.next()) {
			totalVlrCompra += rs.getDouble("VALORCOMPRA");
			totalDevCompra += rs.getDouble("VALORDEVCOMPRA");
			totalVlrVenda += rs.getDouble("VALORVENDA");
			totalDevVenda += rs.getDouble("VALORDEVVENDA");
			totalParcAtendidos += rs.getDouble("QTDPARCATEND");
		}
		// Rewinds for the second pass; this needs the scrollable result set by
		// getMargemContribuicao.
		rs.beforeFirst();

		while (rs.next()) {
			Map<String, Object> data = new HashMap();
            String KeyDescription = "";
            // The grouping is recognised by a substring of groupBy; product rows are keyed by
            // code, the others by description.
            if (groupBy.indexOf("CODPROD")>-1) {
                data.put("CODIGO", rs.getLong("CODPROD"));
                data.put("DESCRPROD", rs.getString("DESCRPROD"));
                KeyDescription  = rs.getString("CODPROD");
            } else if (groupBy.indexOf("MARCA")>-1) {
                data.put("CODIGO", null);
                KeyDescription  = rs.getString("MARCA");
            } else if (groupBy.indexOf("CODGRUPOPROD")>-1) { // Grupo de Produto
				// Group codes are masked and, when a grouping mask is set, cut to its length: a
				// 9-character masked code with a 5-character grouping mask keeps its first 5
				// characters.
				BigDecimal key = rs.getBigDecimal("CODGRUPOPROD");
				String maskedKey = key.toString();

				if  (mascaraGrupo != null) {
					maskedKey = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo, rs.getBigDecimal("CODGRUPOPROD"));

					if (filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null && maskedKey.length() >= filtersGOL.getAgrupamentoMascara().length()) {
						maskedKey = maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
					}
				}

				data.put("CODIGO", maskedKey);
                KeyDescription  = rs.getString("DESCRGRUPOPROD");
            } else if (groupBy.indexOf("CODPARCFORN")>-1) {
                data.put("CODIGO", rs.getLong("CODPARCFORN"));
                // wasNull turns a missing supplier code into a null CODIGO instead of 0.
                if (rs.wasNull()) {
                    data.put("CODIGO", null);
                }
                KeyDescription = rs.getString("FORNPREFDESC");
            } else {
                data.put("CODIGO", null);
				KeyDescription = null;
            }
			data.put("VALORCOMPRA", rs.getDouble("VALORCOMPRA"));
			data.put("QTDNEGCOMPRA", rs.getDouble("QTDNEGCOMPRA"));
			data.put("VALORDEVCOMPRA", rs.getDouble("VALORDEVCOMPRA"));
			data.put("QTDDEVCOMPRA", rs.getDouble("QTDDEVCOMPRA"));
			data.put("VALORVENDA", rs.getDouble("VALORVENDA"));
			data.put("QTDNEGVENDA", rs.getDouble("QTDNEGVENDA"));
			data.put("VALORDEVVENDA", rs.getDouble("VALORDEVVENDA"));
			data.put("QTDDEVVENDA", rs.getDouble("QTDDEVVENDA"));
			data.put("PESOCOMPRA", rs.getDouble("PESOCOMPRA"));
			data.put("PESOVENDA", rs.getDouble("PESOVENDA"));
			data.put("PESODEVCOMPRA", rs.getDouble("PESODEVCOMPRA"));
			data.put("PESODEVVENDA", rs.getDouble("PESODEVVENDA"));
			data.put("QTDPARCATEND", rs.getDouble("QTDPARCATEND"));
			data.put("PERCPARCATEND", rs.getDouble("PERCQTDCLIENTES"));

			// Shares are value divided by column total times 100, and 0 when the total is 0.
			data.put("PERCVALORCOMPRA", getPercentage((Double) data.get("VALORCOMPRA"), totalVlrCompra));
			data.put("PERCDEVCOMPRA", getPercentage((Double) data.get("VALORDEVCOMPRA"), totalDevCompra));
			data.put("PERCVALORVENDA", getPercentage((Double) data.get("VALORVENDA"), totalVlrVenda));
			data.put("PERCDEVVENDA", getPercentage((Double) data.get("VALORDEVVENDA"), totalDevVenda));

			// Rows with the same key replace each other in the result map.
			result.put(KeyDescription, data);
		}
	}

    /**
     * Builds one merged row per TIPMOV from monthly rows: metadata first, then a totals pass, then
     * a merge pass in which fixed columns accumulate and each month column takes that month's
     * VLRTOTAL.
     */
    private void buildDetalhesGiroResultSet(Map<String, Map> result, ResultSet rs) throws Exception {

        // Reading the metadata also scans all rows for month columns, which leaves the cursor at
        // the end.
        Map<String, Object> fieldsMetadata = getDetalhesGiroMetadata(rs);
        Map<String, Object> entity = new LinkedHashMap<>();

        Double vlrTotal = 0D;
        Double totalQtdNotas = 0D;
        // Total quantity per TIPMOV over all months, used for the average quantity and unit value.
        Map<String, Double> qtdNegPorTipMov = new HashMap<>();
        rs.beforeFirst();
        while (rs.next()) {
            vlrTotal += rs.getDouble("VLRTOTAL");
            totalQtdNotas += rs.getDouble("QTDNOTAS");
            String tipMov = rs.getString("TIPMOV");
            if(!qtdNegPorTipMov.containsKey(tipMov)){
                qtdNegPorTipMov.put(tipMov, 0D);
            }
            qtdNegPorTipMov.put(tipMov, (qtdNegPorTipMov.get(tipMov) + rs.getDouble("QTDNEGTOTAL")));
        }
        rs.beforeFirst();
        while (rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            String fieldName = rs.getString("TIPMOV");
            String anoMes = rs.getString("ANOMES");
            // A TIPMOV seen before starts from its accumulated map, so every month row adds to the
            // same entry.
            if(entity.containsKey(fieldName)){
                data.putAll((Map)entity.get(fieldName));
            }
            // Columns are visited in select order, so VLRTOTAL and QTDNOTAS are already added for
            // this row when VLRMEDIO is computed.
            for (Map.Entry<String, Object> field : fieldsMetadata.entrySet()) {
                String column = field.getKey();
                if(fieldDesempProd.containsKey(column)){
                    if(column.equals("TIPMOV")){
                        data.put(column, fieldName);
                    } else if(column.equals("DESCTIPMOV")){
                        data.put(column, (tipoMovimento.containsKey(fieldName) ? tipoMovimento.get(fieldName) : fieldName));
                    } else if(column.equals("PERCTIPMOV")){
                        // Percentages are summed month by month; each month adds its own share of
                        // the grand total.
                        data.put(column, getDouble(data, column) + getPercentage(rs.getDouble("VLRTOTAL"), vlrTotal));
                    } else if(column.equals("PERCQTDNOTAS")){
                        data.put(column, getDouble(data, column) + getPercentage(rs.getDouble("QTDNOTAS"), totalQtdNotas));
                    } else if(column.equals("VLRMEDIO")){
                        // Example: months with VLRTOTAL 100 and 300 and 2 notes each give VLRTOTAL
                        // 400, QTDNOTAS 4 and VLRMEDIO 100 after the second row.
                        data.put(column, getAverage(data, "VLRTOTAL", "QTDNOTAS"));
                    } else if(column.equals("QTDNEGMEDIA")) {
                        // The zero check uses this row's note count, while the division uses the
                        // accumulated count.
                        if(rs.getDouble("QTDNOTAS") != 0){
                            data.put(column, qtdNegPorTipMov.get(fieldName) / getDouble(data, "QTDNOTAS"));
                        }else{
                            data.put(column, 0);
                        }
                    } else if(column.equals("VLRMEDIOPESOBRUTO")){
                        // Average value divided by gross weight, 0 when either is 0.
                        data.put(column, getAverage(data, "VLRMEDIO", "PESOBRUTO"));
                    } else if(column.equals("VLRMEDIOPESOLIQ")) {
                        data.put(column, getAverage(data, "VLRMEDIO", "PESOLIQ"));
                    } else if(column.equals("VLRMEDIOUNI")){
                        // Average value per unit divides by the TIPMOV's total quantity, 0 when
                        // that quantity is 0.
                        if(qtdNegPorTipMov.get(fieldName) != 0){
                            data.put(column, getDouble(data, "VLRMEDIO") / qtdNegPorTipMov.get(fieldName));
                        }else{
                            data.put(column, 0);
                        }

                    } else {
                        // Any other fixed column, such as weights or note counts, is summed across
                        // months.
                        data.put(column, getDouble(data, column) + rs.getDouble(column));
                    }
                } else {
                    // A month column gets this row's VLRTOTAL only for its own month; other months
                    // keep their value or start at 0, so every TIPMOV row carries every month key.
                    if (column.equals(anoMes)) {
                        data.put(column, getDouble(data, column) + rs.getDouble("VLRTOTAL"));
                    } else {
                        data.put(column, getDouble(data, column));
                    }
                }
            }
            entity.put(fieldName, data);
        }
        result.put("fieldsMetadata", fieldsMetadata);
        result.put("entity", entity);
    }

    /**
     * Consolidated version of the movement-type detail: note counts come from a live query,
     * averages are computed after all rows are merged, and month columns are sorted
     * chronologically and filled for every TIPMOV.
     */
    private void buildDetalhesGiroResultSetConsolidado(Map<String, Map> result, GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, ResultSet rs) throws Exception {
        Map<String, Object> fieldsMetadata = getDetalhesGiroMetadataConsolidado(rs);
        Map<String, Object> entity = new LinkedHashMap<>();
        Double grandTotal = 0D;
        Long grandTotalQtdNotas = 0L;
        List<Object> monthColumnMetadata = new ArrayList<>();
        Map<String, Map<String, Double>> tipMovToMonthToValues = new HashMap<>();
        Map<String, Long> qtdNotasPorTipoMovimento = new HashMap<>();

        // TGFMGC has no note count, so a separate live query per TIPMOV provides counts and their
        // grand total.
        grandTotalQtdNotas = buildDetalhesGiroQtdNotasConsolidado(config, dtIni, dtFim, qtdNotasPorTipoMovimento);

        while (rs.next()) {
            Map<String, Object> monthMetadata = new LinkedHashMap<>();
            String anoMes = rs.getString("ANOMES");
            // fieldsMetadata has no month keys yet, so each row adds a month entry; repeated
            // months collapse later when metadata is put by name.
            if(!fieldsMetadata.containsKey(anoMes)){
                monthMetadata = new HashMap<>();
                monthMetadata.put("name",anoMes);
                monthMetadata.put("userType","F");
                monthColumnMetadata.add(monthMetadata);
            }
            Map<String, Object> entityData = new LinkedHashMap<>();
            String tipMov = rs.getString("TIPMOV");
            // Rows of a TIPMOV seen before start from its accumulated values.
            if (entity.containsKey(tipMov)){
                entityData.putAll((Map)entity.get(tipMov));
            }

            // Per-TIPMOV, per-month totals, used later to fill the month columns.
            Map<String,Double> monthToValues = tipMovToMonthToValues.get(tipMov);
            if (monthToValues == null){
                monthToValues = new HashMap<>();
                tipMovToMonthToValues.put(tipMov,monthToValues);
            }
            if(monthToValues.get(anoMes) == null){
                monthToValues.put(anoMes,0D);
            }
            monthToValues.put(anoMes,monthToValues.get(anoMes) + rs.getDouble("VLRTOTAL"));

            grandTotal += rs.getDouble("VLRTOTAL");

            for (Map.Entry<String, Object> field : fieldsMetadata.entrySet()) {
                String column = field.getKey();
                if(fieldDesempProd.containsKey(column)){
                    if(column.equals("TIPMOV")){
                        entityData.put(column, tipMov);
                    } else if(column.equals("DESCTIPMOV")){
                        entityData.put(column, (tipoMovimento.containsKey(tipMov)?tipoMovimento.get(tipMov):tipMov));
                    } else {
                        entityData.put(column, getDouble(entityData,column) + rs.getDouble(column));
                    }
                } else {
                    if (column.equals(anoMes)) {
                        entityData.put(column, getDouble(entityData, column) + rs.getDouble("VLRTOTAL"));
                    } else {
                        entityData.put(column, getDouble(entityData, column));
                    }
                }
            }
            // QTDNEGTOTAL is accumulated only for the averages and is removed from each row
            // afterwards.
            entityData.put("QTDNEGTOTAL", getDouble(entityData, "QTDNEGTOTAL") + rs.getDouble("QTDNEGTOTAL"));
            entity.put(tipMov, entityData);
        }
        for (String key : entity.keySet()) {
            Map<String,Object> rowData = (Map<String,Object>)entity.get(key);
            // With no notes at all, counts and shares are set to 0 and the averages are skipped.
            if(grandTotalQtdNotas != 0){
                Long qtdNotas = qtdNotasPorTipoMovimento.containsKey(key) ? qtdNotasPorTipoMovimento.get(key) : 0;
                rowData.put("QTDNOTAS", qtdNotas);
                // Share of notes: 25 notes of 200 gives 12.5.
                rowData.put("PERCQTDNOTAS", qtdNotas * 100D / grandTotalQtdNotas);
                if(qtdNotas != 0){
                    // Averages are computed only when this TIPMOV has notes; weight and unit
                    // averages also need a non-zero divisor.
                    Double valorMedio = ((Double)rowData.get("VLRTOTAL"))/qtdNotas;
                    Double qtdNegTotal = (Double) rowData.get("QTDNEGTOTAL");
                    rowData.put("VLRMEDIO", valorMedio);
                    rowData.put("QTDNEGMEDIA", qtdNegTotal/qtdNotas);

                    Double pesoBruto = (Double) rowData.get("PESOBRUTO");
                    if(pesoBruto != null && pesoBruto != 0){
                        rowData.put("VLRMEDIOPESOBRUTO", valorMedio/pesoBruto);
                    }
                    Double pesoLiq = (Double) rowData.get("PESOLIQ");
                    if(pesoLiq != null && pesoLiq != 0){
                        rowData.put("VLRMEDIOPESOLIQ", valorMedio/pesoLiq);
                    }
                    if(qtdNegTotal != null && qtdNegTotal != 0){
                        rowData.put("VLRMEDIOUNI", valorMedio/qtdNegTotal);
                    }
                }
                // Share of value against the grand total of all rows.
                if(grandTotal != 0) {
                    rowData.put("PERCTIPMOV", ((Double)rowData.get("VLRTOTAL")) * 100D / grandTotal);
                }
            } else {
                rowData.put("QTDNOTAS", 0);
                rowData.put("PERCQTDNOTAS", 0D);
            }
            rowData.remove("QTDNEGTOTAL");
        }
        DateFormat df = new SimpleDateFormat("yyyyMM");
        DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");

        // Sorts month columns by parsing yyyyMM; names that fail to parse compare as equal.
        Collections.sort(monthColumnMetadata, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null)
                    return -1;
                if (o2 == null)
                    return 1;
                HashMap data1 = (HashMap) o1;
                HashMap data2 = (HashMap) o2;
                try {
                    Date month1 = df.parse((String)data1.get("name"));
                    Date month2 = df.parse((String)data2.get("name"));
                    return month1.compareTo(month2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // Month order starts after the fixed columns and is incremented before use: with 12 fixed
        // columns the first month gets order 14.
        int order = fieldsMetadata.keySet().size() + 1;
        for (Object object : monthColumnMetadata){
            HashMap<String,Object> monthColumn = (HashMap) object;
            monthColumn.put("description", dfmmmyyyy.format(df.parse((String)monthColumn.get("name"))));
            order = order + 1;
            monthColumn.put("order", order);
            fieldsMetadata.put((String) monthColumn.get("name"),monthColumn);
            for (String tipMov : entity.keySet()) {
                Map<String, Object> entityMap = (Map<String, Object>) entity.get(tipMov);
                // Every entity has a month map, so the lookup only misses for months the TIPMOV
                // lacks, which are set to 0.
                if(tipMovToMonthToValues.get(tipMov).get((String) monthColumn.get("name")) != null){
                    entityMap.put((String) monthColumn.get("name"),tipMovToMonthToValues.get(tipMov).get((String) monthColumn.get("name")));
                } else {
                    entityMap.put((String) monthColumn.get("name"),0D);
                }
            }
        }
        result.put("fieldsMetadata", fieldsMetadata);
        result.put("entity", entity);
    }

    /**
     * Counts distinct notes per TIPMOV from the live tables, returning the grand total and filling
     * qtdNotasPorTipoMovimento.
     */
    private Long buildDetalhesGiroQtdNotasConsolidado(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, Map<String, Long> qtdNotasPorTipoMovimento) throws Exception {
        // The consolidated flag is turned off only while loadQueMargem builds this live query,
        // then turned back on.
        filtersGOL.setUsaTabelaConsolidada(false);
        // In turnover mode loadQueMargem appends GROUP BY TGFTOP.TIPMOV without GOLSINAL, giving
        // one count per movement type.
        NativeSql sql = loadQueMargem(config, "TGFTOP.TIPMOV, COUNT (DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS", "", null, "TGFTOP.TIPMOV");
        filtersGOL.setUsaTabelaConsolidada(true);
        Long grandTotalQtdNotas = 0L;
        try {
            sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtIni.getTime())));
            sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFim));
            sql.setNamedParameter("COMTGFDIN", (MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N"));
            Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");
            if (paramConsKitTop){
                sql.removeSQLComment("PARAM-CONSKITTOPGOL-TRUE");
            } else{
                sql.removeSQLComment("PARAM-CONSKITTOPGOL-FALSE");
            }

            // Kit parameter blocks are enabled exactly as in the main query, so both count the
            // same item set.
            ResultSet rsQtdNotas = sql.executeQuery();
            while (rsQtdNotas.next()) {
                String tipMov = rsQtdNotas.getString("TIPMOV");
                Long qtdNotas = rsQtdNotas.getLong("QTDNOTAS");
                grandTotalQtdNotas +=  qtdNotas;
                qtdNotasPorTipoMovimento.put(tipMov, qtdNotas);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        return grandTotalQtdNotas;
    }

    /**
     * One entity per movement type and month, keyed as code plus "_" plus yyyyMM, e.g. "V_202403".
     */
    private void buildGraficoEvolutivoResultSet(Map<String, Map> result, ResultSet rs, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        Map<String, Object> entity = new LinkedHashMap<>();
        rs.beforeFirst();
        while (rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            // The DESCTIPMOV column holds the TIPMOV code, as aliased in buildGiroProdutosFields,
            // and is translated through tipoMovimento.
            String fieldName = rs.getString("DESCTIPMOV");
            String anoMes = rs.getString("ANOMES");
            data.put("TIPMOV", fieldName);
            data.put("DESCTIPMOV", (tipoMovimento.containsKey(fieldName)?tipoMovimento.get(fieldName):fieldName));
            data.put("ANOMES", rs.getString("ANOMES"));
            data.put("VLRTOTAL", rs.getDouble("VLRTOTAL"));
            entity.put(fieldName + '_' + anoMes, data);
        }
        result.put("entity", entity);
    }

    /**
     * Same layout as the live chart builder, reading the TIPMOV column of the consolidated query.
     */
    private void buildGraficoEvolutivoResultSetConsolidado(Map<String, Map> result, ResultSet rs) throws Exception {
        Map<String, Object> entity = new LinkedHashMap<>();
        while (rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            String fieldName = rs.getString("TIPMOV");
            String anoMes = rs.getString("ANOMES");
            data.put("ANOMES", rs.getString("ANOMES"));
            data.put("VLRTOTAL", rs.getDouble("VLRTOTAL"));
            data.put("TIPMOV", fieldName);
            data.put("DESCTIPMOV", (tipoMovimento.containsKey(fieldName)?tipoMovimento.get(fieldName):fieldName));
            entity.put(fieldName + '_' + anoMes, data);
        }
        result.put("entity", entity);
    }

    /**
     * Builds metadata for the fixed columns found in fieldDesempProd, ordered by column index,
     * then adds each distinct ANOMES value as a fractional month column.
     */
    private Map<String, Object> getDetalhesGiroMetadata(ResultSet rs) throws Exception {
        ResultSetMetaData rsMeta = rs.getMetaData();
        Map<String, Object> fieldsMetadata = new LinkedHashMap<>();
        Map<String, Object> data = null;
        int i = 0;
        // After this loop i is column count plus 1, so the first month gets order column count
        // plus 2.
        for(i = 1; i <= rsMeta.getColumnCount(); i++){
            String columnLabel = rsMeta.getColumnLabel(i);
            if(fieldDesempProd.containsKey(columnLabel)){
                data = new HashMap<>();
                data.put("name", columnLabel);
                data.put("description", fieldDesempProd.get(columnLabel));
                // The type code comes from the JDBC type, scale and class; see getUserType.
                data.put("userType", getUserType(rsMeta.getColumnType(i), rsMeta.getScale(i), rsMeta.getColumnClassName(i)));
                data.put("order", i);
                fieldsMetadata.put(columnLabel, data);
            }
        }
        String columnName;
        DateFormat df = new SimpleDateFormat("yyyyMM");
        DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");
        // Months are gathered from the data rows; the scan ends with the cursor after the last
        // row.
        rs.beforeFirst();
        while (rs.next()) {
            columnName = rs.getString("ANOMES");
            if(!fieldsMetadata.containsKey(columnName)){
                data = new HashMap<>();
                data.put("name", columnName);
                data.put("description", dfmmmyyyy.format(df.parse(columnName)));
                data.put("userType", "F");
                i++;
                data.put("order", i);
                fieldsMetadata.put(columnName, data);
            }
        }
        return fieldsMetadata;
    }

    /**
     * Consolidated metadata covers only the fixed columns; month columns are added by the
     * consolidated detail builder.
     */
    private Map<String, Object> getDetalhesGiroMetadataConsolidado(ResultSet rs) throws Exception {
        ResultSetMetaData rsMeta = rs.getMetaData();
        Map<String, Object> fieldsMetadata = new LinkedHashMap<>();
        Map<String, Object> data = null;
        int i = 0;
        for(i = 1; i <= rsMeta.getColumnCount(); i++){
            String columnLabel = rsMeta.getColumnLabel(i);
            if(fieldDesempProd.containsKey(columnLabel)){
                data = new HashMap<>();
                data.put("name", columnLabel);
                data.put("description", fieldDesempProd.get(columnLabel));
                // QTDNOTAS is forced to integer because the consolidated query emits a literal 0
                // that the live count replaces.
                if ("QTDNOTAS".equals(columnLabel)) {
                    data.put("userType", "I");
                } else {
                    data.put("userType", getUserType(rsMeta.getColumnType(i), rsMeta.getScale(i), rsMeta.getColumnClassName(i)));
                }
                data.put("order", i);
                fieldsMetadata.put(columnLabel, data);
            }
        }
        return fieldsMetadata;
    }

    private String getUserType(int sqlType, int escala, String className) {
        String userType;
        switch (sqlType) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.FLOAT:
            case Types.DOUBLE:
                // On consolidated data, a BigDecimal-backed numeric column is always F; otherwise
                // the case falls through to the scale test below.
                if ("java.math.BigDecimal".equals(className) && !this.filtersGOL.isDadosOnline()) {
                    userType = "F";
                    break;
                }
                // falls through to the scale-based check
            case Types.TINYINT:
            case Types.SMALLINT:
                // Scale 0 and a class other than Double gives I: an INTEGER column with class
                // Integer is I, a DOUBLE column with class Double is F.
                if(escala == 0 && !"java.lang.Double".equals(className)){
                    userType = "I";
                    break;
                }
                userType = "F";
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                userType = "H";
                break;
            default:
                userType = "S";
                break;
        }

        return userType;
    }

	/**
	 * Rolls product-group rows up the group hierarchy to the level of the grouping mask by
	 * wrapping the query and joining TGFGRU once per level climbed. It returns unchanged when the
	 * grouping level equals the full mask.
	 */
	private void groupVendasGrupoGiroProdutos(NativeSql sql, String agrupamentoGrupoProduto, String[] sumColumns, String resultColumns) throws Exception {
		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		// Levels are counted by splitting the masks; a null grouping mask counts as 0 levels, so
		// the rollup climbs the full mask depth.
		int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
		int counterNiveisAgrupamento = agrupamentoGrupoProduto != null ? BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length : 0;
		if(counterNiveisMascara == counterNiveisAgrupamento) {
			return;
		}
		
		// Distinct partner counts cannot be added across merged groups, so the inner query groups
		// by the raw partner code and the outer query counts distinct partners again.
		if(this.filtersGOL.isDadosOnline()) {
			// These replacements match exact SQL text, so groupBy must be exactly
			// "TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD" for them to apply.
			StringUtils.replaceString("COUNT(DISTINCT TGFCAB.CODPARC) AS QTDPARCATEND", "TGFCAB.CODPARC", sql.getSqlBuf());	
			StringUtils.replaceString("GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFCAB.CODPARC", sql.getSqlBuf());
		} else {
			StringUtils.replaceString("COUNT(DISTINCT TGFMGC.CODPARC) AS QTDPARCATEND", "TGFMGC.CODPARC", sql.getSqlBuf());
			StringUtils.replaceString("GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFMGC.CODPARC", sql.getSqlBuf());			
		}
		
		// The inner ORDER BY is removed because the query becomes a subquery.
		StringUtils.replaceString("ORDER BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "", sql.getSqlBuf());
		
		// Example: a 4-level mask grouped at level 2 climbs 2 levels.
		int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;
		
		StringBuffer sqlWrapper = new StringBuffer();
		StringBuffer sqlGroupByExpressionCodigo = new StringBuffer(); 
		StringBuffer sqlGroupByExpressionDesc = new StringBuffer();;
		
		sqlWrapper.append("SELECT ");
	   	int i;
		// With numeroJoins 2 this builds "nullValue(G3.CODGRUPOPROD, nullValue(G2.CODGRUPOPROD,
		// X.CODGRUPOPROD))", taking the highest ancestor found and falling back to lower levels.
		for(i=numeroJoins+1; i>1; i--) {
			sqlGroupByExpressionCodigo.append(" nullValue(G").append(i).append(".CODGRUPOPROD, ");
			sqlGroupByExpressionDesc.append(" nullValue(G").append(i).append(".DESCRGRUPOPROD, ");
		}
		
		sqlGroupByExpressionCodigo.append("X.CODGRUPOPROD");
		sqlGroupByExpressionDesc.append("X.DESCRGRUPOPROD");
		// Closes one parenthesis per nullValue opened above.
		for(i=0; i<numeroJoins; i++) {
			sqlGroupByExpressionCodigo.append(")");
			sqlGroupByExpressionDesc.append(")");
		}
		
		String groupByCodigo = sqlGroupByExpressionCodigo.toString();
		String groupByDesc = sqlGroupByExpressionDesc.toString();
		
		sqlWrapper.append(groupByCodigo);
		sqlWrapper.append(" CODGRUPOPROD "); 
		sqlWrapper.append(","+groupByDesc+" DESCRGRUPOPROD ");

		// Each listed column is summed across all groups merged into the same ancestor.
		for (String columnValue : sumColumns) {
			sqlWrapper.append(" , SUM(").append(columnValue).append(") AS ").append(columnValue);
		}
		

		sqlWrapper.append(", COUNT (DISTINCT CODPARC) AS QTDPARCATEND ");

		
		if(resultColumns != null) {
			sqlWrapper.append(" , ").append(resultColumns);
		}
		
		// The original query becomes subquery X.
		sqlWrapper.append(" FROM ( ").append(sql.getSqlBuf()).append(" ) X ");
		// G1 is the row's own group; each later alias is the parent of the previous one through
		// CODGRUPAI.
		sqlWrapper.append(" LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) ");
		
		for(i=1; i<=numeroJoins; i++) {
			sqlWrapper.append("  LEFT JOIN TGFGRU G").append(i+1).append(" ON (G").append(i+1).append(".CODGRUPOPROD = G").append(i).append(".CODGRUPAI)");
		}
		
		// Groups and orders by the ancestor expressions, so rows under the same ancestor become
		// one.
		sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc);
		sqlWrapper.append(" ORDER BY ").append(groupByCodigo);
		// The buffer is replaced by the wrapper, which holds the original query inside it.
		sql.resetSqlBuf();
		sql.getSqlBuf().append(sqlWrapper);
	}

	/**
	 * Obtem o valor double. Se o map nao contiver o campo retorna 0.
	 */
	private Double getDouble(Map<String,Object> data, String field) {
		// Expects Double values; a value of another type fails the cast.
		return data.containsKey(field) ? (Double)data.get(field) : 0d;
	}

	/**
	 * Retorna a porcentagem do valor em relacao ao total
	 */
	private Double getPercentage(Double value, Double total) {
		// A null or zero total yields 0 instead of a division error.
		if(total == null || total == 0) {
			return 0d;
		}
		
		return (value/total)*100;
	}

	/**
	 * Calculo da media do valor em relacao ao total
	 */
	private Double getAverage(Map<String,Object> data, String fieldVlr, String fieldTotal) {
		Double vlr = getDouble(data, fieldVlr);
		Double total = getDouble(data, fieldTotal);
		// A zero numerator or divisor yields 0.
		if(vlr == 0 || total == 0) {
			return 0d;
		}
		
		return (vlr/total);
	}

	/**
	 * Define se a analise e de giro de produtos
	 */
	public void setAnaliseGiroProduto(boolean isAnaliseGiroProduto) {
		this.isAnaliseGiroProduto = isAnaliseGiroProduto;
	}

	public void setTipoAnalise(TipoAnalise tipoAnalise) {
		this.tipoAnalise = tipoAnalise;
	}

	/**
	 * Monta o filtro para a analise GIRO PRODUTOS
	 * 
	 * @throws Exception
	 */
	public void setFiltroDesempenhoProdutos(String filtro, String valor, String agrupamento, String valorAgrupamento) throws Exception {
		// Reset first, so an empty filter, or MARCA with no value, leaves no condition.
		filtroDesempenhoProdutos = ""; 
				
		if(StringUtils.isEmpty(filtro) || ("MARCA".equals(filtro) && StringUtils.isEmpty(valor))) {
			return;
		}
		
		// The filter name must match a TipoAnalise constant, or valueOf throws; constants without
		// a case below leave the clause empty.
		switch (TipoAnalise.valueOf(filtro)) {
		case TIPO_MOVIMENTO:
			// The value is a comma list turned into quoted literals by listaLiterais; a drill-down
			// value then narrows by brand, supplier, group or product.
			filtroDesempenhoProdutos = "AND TGFTOP.TIPMOV IN ("+listaLiterais(valor)+")";
			if(agrupamento != null) {
				if("MARCA".equals(agrupamento)) {
					// A value containing "SEM MARCA" selects products whose brand is blank or
					// null.
					if(valorAgrupamento.contains("SEM MARCA")) {
						/*
						 * MARCA pode estar em branco ou NULL.
						 * Utilizando nullValue(trim()) para buscar espacos em branco e NULL.
						 */
						filtroDesempenhoProdutos += "AND nullValue(trim(TGFPRO.MARCA),' ') = ' '";
					} else {
						// Single quotes are doubled so the brand can sit in a SQL literal.
						filtroDesempenhoProdutos += " AND TGFPRO.MARCA = '" + valorAgrupamento.replace("'", "''") + "'";	
					}					
				} else if("FORNECEDOR_PREFERENCIAL".equals(agrupamento)) {
					// A null supplier selects products without a preferred supplier.
					if(valorAgrupamento == null) {
						filtroDesempenhoProdutos += " AND TGFPRO.CODPARCFORN IS NULL ";
					} else {
						filtroDesempenhoProdutos += " AND TGFPRO.CODPARCFORN = "+numero(valorAgrupamento);
					}
				} else if("GRUPO_PRODUTO".equals(agrupamento)) {
					// Leading zeros and dots are stripped before the code is parsed: "01.02"
					// becomes "1.02" and then "102".
					String grupo = valorAgrupamento.replaceAll("^0*", "").replace(".", "");
					// The group code is turned into a BETWEEN range by the filter's
					// synthetic-prefix helpers, covering the group's subgroups.
					filtroDesempenhoProdutos += " AND TGFPRO.CODGRUPOPROD BETWEEN " + this.filtersGOL.getPrefixoGrupoProdutoSintetico(new BigDecimal(grupo)) + " AND " + this.filtersGOL.getPrefixoFinGrupoProdutoSintetico(new BigDecimal(grupo));
				} else {
					// Consolidated queries filter the product code on TGFMGC instead of TGFPRO.
					if(this.filtersGOL.isDadosOnline()) {
						filtroDesempenhoProdutos += " AND TGFPRO.CODPROD = "+numero(valorAgrupamento);
					} else {
						filtroDesempenhoProdutos += " AND TGFMGC.CODPROD = "+numero(valorAgrupamento);
					}					
				}
			}
			break;
		case PRODUTO:
			// numero throws NumberFormatException when the value is not numeric.
			filtroDesempenhoProdutos = "AND TGFPRO.CODPROD = "+numero(valor);
			break;
		case VENDEDOR:
			filtroDesempenhoProdutos = "AND TGFCAB.CODVEND = "+numero(valor);
			break;
		case MARCA:
			if(StringUtils.isEmpty(valor) || valor.contains("SEM MARCA")) {
				/*
				 * MARCA pode estar em branco ou NULL.
				 * Utilizando nullValue(trim()) para buscar espacos em branco e NULL.
				 */
				filtroDesempenhoProdutos = "AND nullValue(trim(TGFPRO.MARCA),' ') = ' '";
			} else {
				// Brand filter is a substring match on the value with HTML entities replaced and
				// quotes doubled.
				filtroDesempenhoProdutos = "AND TGFPRO.MARCA LIKE '%"+StringUtils.replaceHtmlEntities(valor).replace("'", "''")+"%'";	
			}
			break;
		case GRUPO_PRODUTO:
			// Same code clean-up and range as the group drill-down above.
			String grupo = valor.replaceAll("^0*", "").replace(".", "");
			filtroDesempenhoProdutos = " AND TGFPRO.CODGRUPOPROD BETWEEN " + this.filtersGOL.getPrefixoGrupoProdutoSintetico(new BigDecimal(grupo)) + " AND " + this.filtersGOL.getPrefixoFinGrupoProdutoSintetico(new BigDecimal(grupo));
			break;
		case FORNECEDOR_PREFERENCIAL:
			if(valor == null) {
				filtroDesempenhoProdutos = "AND TGFPRO.CODPARCFORN IS NULL ";
			} else {
				filtroDesempenhoProdutos = "AND TGFPRO.CODPARCFORN = "+numero(valor);
			}
			break;
		}
	}

	private String numero(String valor) {
		// Parses and prints back as a plain number, so " 0012 " becomes "12".
		return new BigDecimal(valor.trim()).toPlainString();
	}

	private String listaLiterais(String valor) {
		StringBuilder lista = new StringBuilder();
		// Surrounding quotes are stripped and inner quotes doubled: "V, 'D'" gives "'V','D'" and
		// "O'X" gives "'O''X'".
		for (String item : valor.split(",")) {
			String literal = item.trim();
			if (literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
				literal = literal.substring(1, literal.length() - 1);
			}
			if (lista.length() > 0) {
				lista.append(",");
			}
			lista.append("'").append(literal.replace("'", "''")).append("'");
		}
		return lista.toString();
	}

	public String getFiltroDesempenhoProdutos() {
		return filtroDesempenhoProdutos;
	}

	/**
	 * Processa o groupBy
	 * 
	 * @throws Exception
	 */
	private void processMargemContribuicaoGroupBy(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, Map<String, Map> result, ResultSet rset, String groupBy) throws Exception {
		// Turnover rows go to the consolidated giro builders; other rows are stored per group key,
		// split into sale and purchase values.
		if(groupBy == null) { return; }

		// Live turnover queries never arrive here, so this branch handles consolidated turnover
		// data.
		if(isAnaliseGiroProduto) {			
			if(this.tipoAnalise == TipoAnalise.TIPO_MOVIMENTO) {
				buildDetalhesGiroResultSetConsolidado(result, config, dtIni, dtFim, rset);
			} else if(this.tipoAnalise == TipoAnalise.GRAFICO_EVOLUTIVO) {
				buildGraficoEvolutivoResultSetConsolidado(result, rset);
			} else {
				buildGiroProdutosResultSetConsolidado(result, rset, groupBy);
			}
			
			return;
		}
		
		String key;
		double faturamento = 0;
		double lucro = 0;
		Map<String, Double> data;
		while(rset.next()) {			
			// Row key built from the groupBy columns, with masks applied.
			key = generateKeyGroupBy(rset, groupBy);
			faturamento = rset.getDouble("VALORVENDA");
			lucro = rset.getDouble("LUCRO");
			
			// A key seen before keeps its map, so a sale row and a purchase row with the same key
			// fill the same entry.
			data = result.get(key);
			if(data==null) {
				data = new HashMap<String, Double>();
			}
			
			/*
			 * GOLSINAL == -1 = Venda 
			 */
			boolean isVenda = !buscarCompras || rset.getInt("GOLSINAL") == -1; 
			
			// The consolidated branch stores purchase value from VALORVENDA, while the live branch
			// below reads VALORCOMPRA.
			if (!filtersGOL.isDadosOnline())
			{
				if (isVenda)
				{
					// Values are put, not added, so a later row with the same key and flow
					// replaces the earlier one.
					data.put("FATURAMENTO", faturamento);                		
					data.put("LUCRO", lucro);
				}
				else
					data.put("COMPRA", faturamento);                		
				
				result.put(key, data);
				continue;
			}
			
			// Faturamento
			if(isVenda) {		
				data.put("FATURAMENTO", faturamento);                		
				data.put("LUCRO", lucro);
			} else {
				// Compra
				faturamento = rset.getDouble("VALORCOMPRA");
				// A purchase entry holds only COMPRA; FATURAMENTO and LUCRO are left for the sale
				// row.
				data.put("COMPRA", faturamento);                		
			}
			
			result.put(key, data);
		}
	}

	/**
	 * Monta o resultSet da analise de giro por produto
	 * 
	 * @throws Exception
	 */
	private void buildGiroProdutosResultSetConsolidado(Map<String, Map> result, ResultSet rset, String groupBy) throws Exception {
		// One pass stores each row and its totals, then a second loop over the map sets the share
		// percentages.
		String key;
		Map<String, Object> data;
		LinkedHashMap<String, BigDecimal> keys = new LinkedHashMap<String, BigDecimal>();
		Double totalVenda = 0d;
		Double totalCompra = 0d;
		Double totalDevCompra = 0d;;
		Double totalDevVenda  = 0d;
		
		int totalClientesAtendidos = 0;
		
		while(rset.next()) {
			key = "";
			data = new HashMap<String, Object>();
			
			// Product rows are keyed by code; brand, supplier and group rows by the matching
			// column.
			if(groupBy.indexOf("CODPROD") > -1) {
				key = rset.getString("CODPROD"); 
				data.put("CODIGO", rset.getInt("CODPROD"));
				data.put("DESCRPROD", rset.getString("DESCRPROD"));
				
			} else if(groupBy.indexOf("TGFPRO.MARCA") > -1) {
				key = rset.getString("MARCA");
				
			} else if(groupBy.indexOf("CODPARCFORN") > -1) {
				data.put("CODIGO", rset.getInt("CODPARCFORN"));
				if(rset.wasNull()) {
					data.put("CODIGO", null);
				}
				key = rset.getString("FORNPREFDESC");
			} else if(groupBy.indexOf("CODGRUPOPROD") > -1) {
				data.put("DESCRGRUPOPROD", rset.getString("DESCRGRUPOPROD"));
				// Group rows are keyed by raw code; the masked code is stored as CODIGO, cut to
				// the grouping mask length.
				key = rset.getString("CODGRUPOPROD");
				String maskedKey = "";
				String mascaraGrupo = (String)MGECoreParameter.getParameter("mge.mascara.grupoproduto");
				if(mascaraGrupo != null) {
					maskedKey = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo,rset.getBigDecimal("CODGRUPOPROD"));
					if(!maskedKey.equals("") && filtersGOL != null && filtersGOL.getAgrupamentoMascara()!= null){
						maskedKey = maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
					}
				}
				data.put("CODIGO", maskedKey);
			}
			
			// Zero defaults are overwritten by the row values just below.
			data.put("VALORVENDA", 0d);
			data.put("VALORDEVVENDA", 0d);
			data.put("VALORCOMPRA", 0d);
			data.put("VALORDEVCOMPRA", 0d);
			
			data.put("PERCVALORVENDA", 0d);
			data.put("PERCDEVVENDA", 0d);
			data.put("PERCVALORCOMPRA", 0d);
			data.put("PERCDEVCOMPRA", 0d);
			
			data.put("VALORDEVVENDA", rset.getDouble("VALORDEVVENDA"));
			totalDevVenda += rset.getDouble("VALORDEVVENDA");
			
			data.put("VALORVENDA", rset.getDouble("VALORVENDA"));
			totalVenda += rset.getDouble("VALORVENDA");
			
			data.put("VALORDEVCOMPRA", rset.getDouble("VALORDEVCOMPRA"));				
			totalDevCompra += rset.getDouble("VALORDEVCOMPRA");
			
			data.put("VALORCOMPRA", rset.getDouble("VALORCOMPRA"));
			totalCompra += rset.getDouble("VALORCOMPRA");
			
			data.put("QTDNEGCOMPRA", rset.getDouble("QTDNEGCOMPRA"));
			data.put("QTDNEGVENDA", rset.getDouble("QTDNEGVENDA"));
			
			data.put("QTDDEVCOMPRA", rset.getDouble("QTDDEVCOMPRA"));
			data.put("QTDDEVVENDA", rset.getDouble("QTDDEVVENDA"));
			
			data.put("PESOCOMPRA", rset.getDouble("PESOCOMPRA"));
			data.put("PESOVENDA", rset.getDouble("PESOVENDA"));
			data.put("PESODEVCOMPRA", rset.getDouble("PESODEVCOMPRA"));
			data.put("PESODEVVENDA", rset.getDouble("PESODEVVENDA"));
			
			if(data.get("QTDPARCATEND") == null) {
				data.put("QTDPARCATEND", rset.getDouble("QTDPARCATEND"));
			} else {
				data.put("QTDPARCATEND" , ((Double)data.get("QTDPARCATEND") + rset.getDouble("QTDPARCATEND")));
			}
			
			totalClientesAtendidos += rset.getInt("QTDPARCATEND");
			
			result.put(key, data);
		}
		
		// Shares are value times 100 divided by the column total, left at 0 when that total is 0.
		for (String key2 : result.keySet()) {
			data = result.get(key2);
			data.put("PERCPARCATEND", data.get("PERCQTDCLIENTES"));
			
			if (totalVenda != 0) {
				data.put("PERCVALORVENDA", ((Double) data.get("VALORVENDA") / totalVenda) * 100);
			}
			
			if (totalDevVenda != 0) {
				data.put("PERCDEVVENDA", (((Double) data.get("VALORDEVVENDA") * 100) / totalDevVenda));
			}
			
			if (totalCompra != 0) {
				data.put("PERCVALORCOMPRA", (((Double) data.get("VALORCOMPRA") * 100) / totalCompra));
			}
			
			if (totalDevCompra != 0) {
				data.put("PERCDEVCOMPRA", (((Double) data.get("VALORDEVCOMPRA") * 100) / totalDevCompra));
			}
		}
	}

	/**
	 * Gera a chave do groupBy
	 * 
	 * @throws Exception
	 */
	private String generateKeyGroupBy(ResultSet rset, String groupBy) throws Exception {
		// A single column yields its value. For two columns the key is the first value, masked for
		// partner profile or product group, then " - " and the second value; "- null" is then
		// removed.
		String key = null;
		String[] columns = groupBy.split(",");
		if(columns.length == 1) {
			key = rset.getString(SQLUtils.removeAlias(columns[0]));
		} else {			
			for(int i = 0; i < columns.length-1; i++) {
				key = rset.getString(SQLUtils.removeAlias(columns[i]));
				
				// Partner profile codes are shown with the profile mask; the value is parsed as a
				// number first.
				if("TGFPAR.CODTIPPARC".equals(columns[i])) {
					String mascaraPerfil = (String)MGECoreParameter.getParameter("mge.mascara.perfil");									
					
					if(mascaraPerfil != null) {
						key = AplicaMascaraUtils.aplicaMascaraPerfil(mascaraPerfil,new BigDecimal(key));											
					}					
				} else if("TGFPRO.CODGRUPOPROD".equals(columns[i])) {
					// Product group codes are shown with the group mask.
					String mascaraGrupo = (String)MGECoreParameter.getParameter("mge.mascara.grupoproduto");							
					
					if(mascaraGrupo != null) {
						key = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo,new BigDecimal(key));											
					}									
				}
				
				// The separator is added only after a non-empty value.
				if(key != null && !key.equals("")){
					key = key + " - ";
				}
			}
			
			key += rset.getString(SQLUtils.removeAlias(columns[columns.length-1]));
			// A null last value yields "X - null", which becomes "X " here.
			key = key.replace("- null", "");
		}
		return key;
	}

	/**
	 * Margem de contribuicao por mes
	 * 
	 * @throws Exception
	 */
	private void getMargemContribuicaoMes(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result, ResultSet rset) throws Exception {
		// One map per month, keyed MMM/yyyy. The fixed-cost adjustment runs once per month, with
		// the month cut to the requested period.
		Timestamp mes = null;
		DateFormat df = new SimpleDateFormat("MMM/yyyy");
		while(rset.next()) {
			mes = rset.getTimestamp("DATA");
			double custoVariavel = rset.getDouble("CUSTOVARIAVEL");            
			double custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
			double margemContribuicao = rset.getDouble("MARGEMCONTRIB");
			double faturamento = rset.getDouble("VALORVENDA");
			double participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
			double lucro = rset.getDouble("LUCRO");
					
			// The first month starts at the period start, not at day 1 of the month.
			Timestamp dtInicioMes = mes;
			if(dtInicioMes.before(dtInicial)) { 
				/*
				 * Limita o inicio do mes ao inicio do periodo
				 */
				dtInicioMes = dtInicial;
			}
			// The month end is capped at the period end.
			Timestamp dtFimMes = new Timestamp(TimeUtils.getMonthEnd(mes.getTime()));
			if(dtFimMes.after(dtFinal)) {
				dtFimMes = dtFinal;
			}				
	
			// With paramTipoCustoFixo above 0, each call runs the fixed-cost queries for that
			// month.
			lucro = ajustarValor(config, dtInicioMes, dtFimMes, faturamento, margemContribuicao, lucro, true);
			participacaoGastoFixo = ajustarValor(config, dtInicioMes, dtFimMes, faturamento, margemContribuicao, participacaoGastoFixo, false);
			
			Map<String, Double> data = new HashMap<String, Double>();
			data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
			data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
			data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
			data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
			data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
			data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));                		
			result.put(df.format(mes), data);
		}
	}

	/**
	 * Daily results: every calendar day is first filled with zeros, rows then replace the days
	 * that have movement, and the fixed cost is spread per day when it is not percentage-based.
	 * Consolidation rows are instead keyed by a row counter.
	 */
	private void getMargemContribuicaoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result, ResultSet rset) throws Exception, Exception {
		// inicializa campos auxiliares
		double custoVariavel = 0.0d;
		double custoMercadoriaVendida = 0.0d;
		double participacaoGastoFixo = 0.0d;
		double faturamento = 0.0d;
		double faturamentoTotal = 0.0d;
		double lucro = 0.0d;
		double margemContribuicao = 0.0d;

		// inicializa previamente todos os dias
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		// Walks day by day from the start date while not past the end: a period from day 1 00:00
		// to day 3 23:59 creates three keys.
		Date dtIni = new Date(dtInicial.getTime());
		Date dtFin = new Date(dtFinal.getTime());
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(dtIni);
		while(!gcal.getTime().after(dtFin) && !config.isConsolidacao()) {
			String dia = df.format(gcal.getTime());
			Map<String, Double> data = new HashMap<String, Double>();

			data.put("CUSTOVARIAVEL", 0.0);
			data.put("CUSTOGERENCIAL", 0.0);
			data.put("FATURAMENTO", 0.0);
			data.put("MARGEMCONTRIB", 0.0);
			data.put("PARTCUSTOFIXO", 0.0);
			data.put("LUCRO", 0.0);

			result.put(dia, data);		// adiciona o resultado do dia

			gcal.add(Calendar.DAY_OF_MONTH, +1);
		}

		// preenche os dados (somente para os dias que possuem movimentação)
		int rowId = 0;
		// Each row replaces the pre-filled map for its day.
		while (rset.next()) {
			Timestamp dia = rset.getTimestamp("DATA");
			
			// custos e margem
			custoVariavel = rset.getDouble("CUSTOVARIAVEL");
			custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
			margemContribuicao = rset.getDouble("MARGEMCONTRIB");

			// vendas ou devoluções de vendas
			faturamento = rset.getDouble("VALORVENDA");
			participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
			lucro = rset.getDouble("LUCRO");
			// Purchase rows show VALORCOMPRA as FATURAMENTO and are left out of faturamentoTotal,
			// the base of proportional allocation.
			boolean isVenda = !buscarCompras || rset.getInt("GOLSINAL") == -1;
			if (isVenda) {
				faturamentoTotal += faturamento;
			} else {
				faturamento = rset.getDouble("VALORCOMPRA"); //compras entram apenas com o valor de compra, sem somar ao faturamento total
			}

			// acumula o resultado do dia
			Map data = new HashMap();

			data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
			data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
			data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
			data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
			// Per-row fixed cost and profit are kept only for percentage-based fixed cost or
			// consolidation; otherwise calculaRateioGastoFixoDia fills them.
			if (paramTipoCustoFixo.intValue() == 0 || config.isConsolidacao()) {
				data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
				data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
			}

			// Consolidation rows keep their date, signs and the extra aggregated columns, and are
			// keyed "0", "1" and so on, because several rows can share a day.
			if (config.isConsolidacao()) {
				data.put("REFERENCIA", dia);
				data.put("GOLSINAL", rset.getInt("GOLSINAL"));
				data.put("GOLDEV", rset.getInt("GOLDEV"));
				data.put("RECDESP", rset.getInt("RECDESP"));
				data.put("PIS", rset.getBigDecimal("PIS"));
				data.put("COFINS", rset.getBigDecimal("COFINS"));
				data.put("QTDNOTASTOTAL", rset.getBigDecimal("QTDNOTASTOTAL"));
				data.put("QTDNEGTOTAL", rset.getBigDecimal("QTDNEGTOTAL"));
				data.put("PESOLIQTOTAL", rset.getBigDecimal("PESOLIQTOTAL"));
				data.put("PESOBRUTOTOTAL", rset.getBigDecimal("PESOBRUTOTOTAL"));
				// Group field values are read by column name without alias; numbers are rounded to
				// 2 decimals and other values kept as text, nulls skipped.
				for (String groupByField : config.getGroupByFields()) {
					groupByField = SQLUtils.removeAlias(groupByField);
					Object value = rset.getObject(groupByField);
					if (value == null) continue;
					if (value instanceof BigDecimal) {
						data.put(groupByField, BigDecimalUtil.getRoundedDouble(((BigDecimal)value).doubleValue(), 2));
					} else {
						data.put(groupByField, value.toString());
					}
				}
				result.put(String.valueOf(rowId), data);
				++rowId;
			} else {
				result.put(df.format(dia), data);
			}
		}

		// calcula o rateio apenas se o custo fixo não for por percentual
		if (paramTipoCustoFixo.intValue() > 0 && !config.isConsolidacao()) {
			calculaRateioGastoFixoDia(config, dtInicial, dtFinal, result, faturamentoTotal, df);
		}
	}

	/**
	 * Spreads the period's fixed-cost total over the day entries, then sets each day's LUCRO to
	 * MARGEMCONTRIB minus PARTCUSTOFIXO.
	 */
	private void calculaRateioGastoFixoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result, double faturamentoTotal, DateFormat df) throws Exception {
		// atualiza o gasto fixo por dia/etc
		DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

		// distribui o gasto fixo (participação custo fixo)
		if (paramRateio.intValue() == 0) {
			// distribui o gasto fixo pelo percentual de participação
			double perc = 0.0d;
			// Proportional allocation: total 3000 over revenue 60000 gives 0.05, so a day with
			// revenue 4000 gets 200. With zero revenue every day gets 0.
			if (faturamentoTotal != 0.0d) {
				perc = dadosGF.totalPontoEquilibrio / faturamentoTotal;
			}
			for (String dia : result.keySet()) {
				result.get(dia).put("PARTCUSTOFIXO", ((Double)result.get(dia).get("FATURAMENTO")) * perc);
			}
		} else if (paramRateio.intValue() == 1 || paramRateio.intValue() == 2) {
			int qtdDias = getQtdDias(dtInicial, dtFinal);

			// distribui o gasto fixo por quantidade de dias
			double participacaoGastoFixoDia = dadosGF.totalPontoEquilibrio / qtdDias;
			// Under mode 2, non-business days get 0, and the count above is of business days only.
			for (String dia : result.keySet()) {
				if (paramRateio.intValue() == 2) {
					if (!isDiaUtil(dia, df)) {
						result.get(dia).put("PARTCUSTOFIXO", 0.0d);
						continue;
					}
				}
				result.get(dia).put("PARTCUSTOFIXO", participacaoGastoFixoDia);
			}
		}

		// preenche dados calculado do lucro
		for (String dia : result.keySet()) {
			// Every day, including zero days, gets LUCRO recomputed from its margin and share.
			result.get(dia).put("LUCRO",
					((Double)result.get(dia).get("MARGEMCONTRIB") - (Double)result.get(dia).get("PARTCUSTOFIXO")));
		}
	}

	/**
	 * Mode 1 counts calendar days with TimeUtils.getDifference; other modes count business days
	 * with FeriadoUtil.
	 */
	private int getQtdDias(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		int qtdDias;
		if (paramRateio.intValue() == 1) { // Linear todos os dias
			qtdDias = TimeUtils.getDifference(dtFinal, dtInicial);
		} else { // Linear somente dias úteis
			qtdDias = FeriadoUtil.getDiasUteis(dtInicial, dtFinal);
		}
		return qtdDias;
	}

	/**
	 * Parses the day key in the format used for result keys.
	 */
	private boolean isDiaUtil(String dia, DateFormat df) throws Exception {
		Date date = df.parse(dia);
		return isDiaUtil(date);
	}

	/**
	 * A business day is one whose weekday FeriadoUtil does not treat as a rest day and which is
	 * not a holiday.
	 */
	private boolean isDiaUtil(Date date) throws Exception {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		return !FeriadoUtil.isFolga(cal.get(Calendar.DAY_OF_WEEK)) && !FeriadoUtil.isFeriado(new Timestamp(date.getTime()));
	}

	/**
	 * Totais e componentes do gasto fixo por tipo de produto.
	 */
	private static class DadosGastoFixo {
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

	/**
	 * Splits fixed cost among service, own manufacture, other products and common. Percentage mode
	 * derives it from the margin queries; the other modes take it from processarGastoFixo.
	 */
	public Collection<Object[]> getDistribuicaoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		double totalServico = 0.0d;
		double totalFabricacaoPropria = 0.0d;
		double totalOutros = 0.0d;
		double totalComum = 0.0d;
		if (paramTipoCustoFixo.intValue() == 0) {

			// Global fixed-cost fraction, e.g. 2 becomes 0.02.
			double custoFixo = paramPercCustoFixo.doubleValue() / 100;

			String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
			String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
			String dateExpression =  new StringBuffer()
					.append(" onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ")
					.append(dtQueryDev)
					.append(" ELSE ")
					.append(dtQuery)
					.append(" END ) ")
					.toString();

			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(dateExpression).append(" AS DATA");
			fieldsBuff.append(", ").append(buildCustoFixo());
			fieldsBuff.append(", ").append(buildVenda());

			// soma todos os valores de serviço
			NativeSql sqlServico = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'S'");
			// Service items only. Each row adds PARTCUSTOFIXO minus revenue times the global
			// fraction, leaving the CGM per-type part: revenue 1000, global 2% and service rate 3%
			// give 50 minus 20 = 30.
			sqlServico.setNamedParameter("DTINI", dtInicial);
			sqlServico.setNamedParameter("DTFIN", dtFinal);

			Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");
			if (paramConsKitTop) {
				sqlServico.removeSQLComment("PARAM-CONSKITTOPGOL-TRUE");
			} else {
				sqlServico.removeSQLComment("PARAM-CONSKITTOPGOL-FALSE");
			}

			ResultSet rsetServico = sqlServico.executeQuery();
			while (rsetServico.next()) {
				totalServico += (rsetServico.getDouble("PARTCUSTOFIXO") - (rsetServico.getDouble("VALORVENDA") * custoFixo));
			}

			// soma todos os valores de fabricação própria
			NativeSql sqlFabricacaoPropria = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'V'");
			// Same formula for own-manufacture items (USOPROD 'V').
			sqlFabricacaoPropria.setNamedParameter("DTINI", dtInicial);
			sqlFabricacaoPropria.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetFabricacaoPropria = sqlFabricacaoPropria.executeQuery();
			while (rsetFabricacaoPropria.next()) {
				totalFabricacaoPropria += (rsetFabricacaoPropria.getDouble("PARTCUSTOFIXO") - (rsetFabricacaoPropria.getDouble("VALORVENDA") * custoFixo));
			}

			// soma todos os valores de outros
			NativeSql sqlOutros = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD NOT IN ('S', 'V', 'D')");
			// Same formula for every USOPROD except 'S', 'V' and 'D'.
			sqlOutros.setNamedParameter("DTINI", dtInicial);
			sqlOutros.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetOutros = sqlOutros.executeQuery();
			while (rsetOutros.next()) {
				totalOutros += (rsetOutros.getDouble("PARTCUSTOFIXO") - (rsetOutros.getDouble("VALORVENDA") * custoFixo));
			}

			// soma todos os valores comuns
			NativeSql sqlComum = loadQueMargem(config, fieldsBuff.toString(), "");
			// Total fixed-cost share over all items, with no USOPROD filter.
			sqlComum.setNamedParameter("DTINI", dtInicial);
			sqlComum.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetComum = sqlComum.executeQuery();
			while (rsetComum.next()) {
				totalComum += (rsetComum.getDouble("PARTCUSTOFIXO"));
			}

			// Common is what remains of the total after the three type-specific parts, i.e. the
			// global-percentage part plus any item types left out above.
			totalComum -= (totalServico + totalFabricacaoPropria + totalOutros);
		} else {
			// atualiza o gasto fixo por dia/etc
			DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);
			// Non-percentage modes copy the category totals from the financial and accounting
			// queries.
			totalServico = dadosGF.totalServico;
			totalFabricacaoPropria = dadosGF.totalFabricacaoPropria;
			totalOutros = dadosGF.totalOutros;
			totalComum = dadosGF.totalComum;
		}

		Collection<Object[]> data = new ArrayList<Object[]>();

		// Rows are code, label and value rounded to 2 decimals.
		data.add(new Object[] { "S",  "Serviço", BigDecimalUtil.getRoundedDouble(totalServico, 2) });
		data.add(new Object[] { "FP", "Fabricação Própria", BigDecimalUtil.getRoundedDouble(totalFabricacaoPropria, 2) });
		data.add(new Object[] { "O",  "Outros", BigDecimalUtil.getRoundedDouble(totalOutros, 2) });
		data.add(new Object[] { "C",  "Comum", BigDecimalUtil.getRoundedDouble(totalComum, 2) });
		return data;
	}

	/**
	 * Returns fixed expense, depreciation and provision for one category code: S, FP, O or C; any
	 * other code gives an empty list. All fixed-cost queries run regardless of the code.
	 */
	public Collection<Object[]> getDetalhamentoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipo) throws Exception {
		// atualiza o gasto fixo por dia/etc
		DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

		Collection<Object[]> data = new ArrayList<Object[]>();
		if ("S".equals(tipo)) {

			data.add(new Object[] { "Gasto Fixo Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoServico, 2) });
			data.add(new Object[] { "Depreciação Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoServico, 2) });
			data.add(new Object[] { "Provisão Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoServico, 2) });

		} else if ("FP".equals(tipo)) {

			data.add(new Object[] { "Gasto Fixo Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoFabricacaoPropria, 2) });
			data.add(new Object[] { "Depreciação Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoFabricacaoPropria, 2) });
			data.add(new Object[] { "Provisão Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoFabricacaoPropria, 2) });
		} else if ("O".equals(tipo)) {

			data.add(new Object[] { "Gasto Fixo Outros", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoOutros, 2) });
			data.add(new Object[] { "Depreciação Outros", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoOutros, 2) });
			data.add(new Object[] { "Provisão Outros", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoOutros, 2) });

		} else if ("C".equals(tipo)) {

			data.add(new Object[] { "Gasto Fixo Comum", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoComum, 2) });
			data.add(new Object[] { "Depreciação Comum", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoComum, 2) });
			data.add(new Object[] { "Provisão Comum", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoComum, 2) });

		}
		return data;
	}

	/**
	 * Applies the placeholder-aware cleanup to a NativeSql buffer with the replaceAll flag false.
	 */
	public void arrumarQueryCustoPor(NativeSql sql) throws Exception {
		arrumarQueryCustoPor(sql.getSqlBuf(), false);
	}

	/**
	 * Removes the CUS join conditions for cost dimensions that are off; unlike
	 * arrumarQueryCustoPor it touches no placeholders.
	 */
	private void arrumarQueryCusto(StringBuffer sql, boolean replaceAll) throws Exception {
		if (!paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
		}

		if (!paramControleCusto) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
		}

		if (!paramUsaLocalCusto){
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
		}
	}

	/**
	 * Besides removing conditions for disabled dimensions, fills ${EMP}, ${CONTROLE} and ${LOCAL}
	 * with NULL or with the item column. With company cost off, getCustoProduto receives NULL for
	 * the company.
	 */
	public void arrumarQueryCustoPor(StringBuffer sql, boolean replaceAll) throws Exception {
		if (!paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("${EMP}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${EMP}", "ITE.CODEMP", sql, replaceAll);
		}

		if (!paramControleCusto) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("${CONTROLE}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${CONTROLE}", "ITE.CONTROLE", sql, replaceAll);
		}

		if (!paramUsaLocalCusto){
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("${LOCAL}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${LOCAL}", "ITE.CODLOCALORIG", sql, replaceAll);
		}
	}

	public void atualizarQuery(NativeSql sql, boolean manterTGFVEN){
		// elimina o relacionamento com TGFVEN
		if (!manterTGFVEN && podeEliminarTGFVEN()) {
			// The longer ", TGFVEN VEN" forms go first; removing ", TGFVEN" first would leave a
			// stray " VEN" behind.
			StringUtils.replaceString(",TGFVEN VEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString(", TGFVEN VEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString(", TGFVEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = VEN.CODVEND", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND ITE.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
		}

		// elimina o relacionamento com TGFTPV quando a comissão não é do tipo 4
		if (paramComissao.intValue() != 4){
			// Only commission type 4 reads TGFTPV.COMISSAO, so the table is dropped for every
			// other type.
			StringUtils.replaceString(",TGFTPV", "", sql.getSqlBuf(), true);
			StringUtils.replaceString(", TGFTPV", "", sql.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA", "", sql.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER", "", sql.getSqlBuf(), true);
		}
	}

	public void atualizarQuery(NativeSql sql) {
		atualizarQuery(sql, false);
	}

	public String buildImpostos() throws Exception {
		return buildImpostos(false);
	}

	/**
	 * Builds the tax expression in currency: percentages are applied to bases and divided by 100,
	 * then ST, IPI and absolute TGFDIN amounts are added according to the revenue mode.
	 */
	public String buildImpostos(boolean valorLiquido) throws Exception {
		String impLiquido = null;
		String impBruto = null;
		String impostos = null;
		// Dialeto 0: impostos obtidos por subselect em TGFDIN
		boolean oracle    = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;

		
		// [---------- FÓRMULA DO LUCRO LÍQUIDO ---------------------------------------]
		impLiquido = "( (ITE.VLRTOT - ITE.VLRDESC - "
		           + (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms") ? "CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END" : "nullValue(ITE.VLRREPRED,0)")
			       + ") * VCA.INDITENS%s * "
	           + "(%s + "		// PIS
	           + "%s + "		// CSL
	           + "%s + "		// COFINS
	           + "%s + "		// IRPJ
	           + "%s + "		// CPP
	           + "%s))";		// Percentual de partilha ICMS do Simples Nacional
		// Simples partilha percentage from the database function, used only when
		// CGM.TEMPERCPARTSIMP = 'S'.
		String percFixoPartSimples = "CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN nullValue(${user.name}.SNK_GetSomaPartilha(ITE.NUNOTA, ITE.SEQUENCIA), 0 ) ELSE 0 END";

		// Without TGFDIN, flat percentages are used and no absolute TGFDIN amount is added.
		if (paramSemTGFDIN) {
			impLiquido = String.format(impLiquido, indItens, 
				"CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END",
				"CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END", 
				"CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END",
				"CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END",		
				"CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END",
				percFixoPartSimples);
			impostos = "0";
		} else {
			// Each percentage uses the flat rule when CGM.TEMPERCPARTSIMP = 'S'; otherwise it
			// applies only when the item has no TGFDIN row of that tax, by subselect on dialect 0
			// or through the TDIN counts elsewhere.
			String percSubPis = oracle ? "CASE WHEN NVL(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCPIS, 0) ELSE 0 END"
			        : "CASE WHEN nullValue(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.PIS), 0) <= 0 THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
			String percSubCsl = oracle ? "CASE WHEN NVL(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCSL, 0) ELSE 0 END"
			        : "CASE WHEN nullValue(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND nullValue((TDIN.CSL), 0) <= 0 THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
			String percSubCofins = oracle ? "CASE WHEN NVL(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCOFINS, 0) ELSE 0 END" 
			        : "CASE WHEN nullValue(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND nullValue((TDIN.COFINS), 0) <= 0 THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
			String percSubIrpj = oracle ? "CASE WHEN NVL(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 10 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCIRPJ, 0) ELSE 0 END"
			        : "CASE WHEN nullValue(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.IRPJ), 0) <= 0 THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END";
			String percSubCpp = oracle ? "CASE WHEN NVL(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 11 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCPP, 0) ELSE 0 END"
			        : "CASE WHEN nullValue(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.CPP), 0) <= 0 THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END";
			
			// Absolute tax amount already stored in TGFDIN for the item.
			String percVlrImposto = oracle ? "(nullValue((SELECT SUM(CASE WHEN DIN.CODIMP = 1 THEN nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0) ELSE nullValue(DIN.VALOR,0) END) FROM TGFDIN DIN WHERE DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA AND DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9, 10, 11)), 0)) "
			        : "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)";
			
			impLiquido = String.format(impLiquido, indItens, 
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
			                  "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END", percSubPis),
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
			                  "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END", percSubCsl),
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)", 
			                  "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END", percSubCofins),
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)", 
			                  "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END", percSubIrpj),
			                  String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)", 
			                  "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END", percSubCpp),
			                  percFixoPartSimples);
			
			// Absolute TGFDIN amounts are added only when partilha is off; with partilha they
			// count as 0.
			impostos = String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)", 0, percVlrImposto);
		}

		
		
		// [---------- FÓRMULA DO LUCRO BRUTO -----------------------------------------]
		impBruto =   String.format(
				  "(%s * VCA.INDITENS%s * "
				+ "(nullValue(CGM.PERCCUSVAR,0) + "
				+ "nullValue(CGM.PERCMARGEM,0) + "
				+ "nullValue(%s,0) + "		// Custo variável vendedor
				+ "nullValue(%s,0) + "		// Custo variável parceiro
				+ "nullValue(%s,0) + "		// Custo variável região
				+ "nullValue(%s,0)))"		// Custo variável título
				, getTOT_ITE_BRUTO()
				, indItens
				, cusVarVend
				, cusVarParc
				, cusVarReg
				, cusVarTit
			);
		
		// impBruto applies the CGM variable-cost and margin percentages plus vendor, partner,
		// region and title percentages to the gross item total; impBrutoSemST applies
		// PERCCVARSEMST to the total without ST.
		String impBrutoSemST = String.format("(%s * VCA.INDITENS%s * nullValue(CGM.PERCCVARSEMST,0))", getTOT_ITE_BRUTO_SEM_ST(), indItens);
		
		
		// Mode 1 with liquid value leaves out ST and IPI, since that revenue already excludes
		// them; mode 2 with liquid value keeps only the gross percentages. Default example: 8325
		// plus 2000 over 100 is 103.25, plus ST 100 gives 203.25.
		if((paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0) && valorLiquido) {
			impostos = String.format("( ((%s + %s + %s) / 100.0000) + %s )", impLiquido, impBruto, impBrutoSemST, impostos);
		} else if((paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) && valorLiquido) {
			impostos = String.format("( (%s) / 100.0000 )", impBruto);
		} else {
			impostos = String.format("( ((%s + %s + %s) / 100.0000) + ITE.VLRSUBST + ITE.VLRIPI + %s )",
				impLiquido,
				impBruto,
				impBrutoSemST,
				impostos);
		}
		
		
		return impostos;
	} // buildImpostos()

	/**
	 * Allocates header-level packaging, highlighted value and freight to each item in proportion
	 * to its gross total over VCA.VLRITENS; an item worth 200 of 1000 in items carries 10 of a 50
	 * freight.
	 */
	public String buildOutrosGastos() throws Exception {
		
		StringBuffer outrosGastosBuff = new StringBuffer();
	
		// Extra mode: packaging plus packaging IPI, minus packaging ICMS unless TIPIPIEMB is 'I',
		// plus highlighted value and freight, minus freight ICMS for CIF_FOB C or R; zero when
		// VLRITENS is 0.
		if(paramExtraGastVar) {
			outrosGastosBuff.append("(").append(getTOT_ITE_BRUTO()).append(" * CASE WHEN VCA.VLRITENS = 0 THEN 0 ");
			outrosGastosBuff.append("ELSE ( VLREMB + IPIEMB - CASE WHEN TIPIPIEMB = 'I' THEN 0 ELSE VLRICMSEMB END + ");
			outrosGastosBuff.append(" VLRDESTAQUE + ");
			outrosGastosBuff.append("CASE WHEN TIPFRETE =  'S' THEN VLRFRETE WHEN CIF_FOB IN ('C', 'R') THEN VLRFRETE - ICMSFRETE ELSE 0 END ) ");
			outrosGastosBuff.append(" / VCA.VLRITENS END ) ");
		} else {
			// Default mode counts packaging only when TIPIPIEMB is 'I', and freight when TIPFRETE
			// is 'S' or CIF_FOB is C or R; the divisor becomes 1 when VLRITENS is 0.
			outrosGastosBuff.append("((").append(getTOT_ITE_BRUTO()).append(" * (CASE WHEN TIPIPIEMB = 'I' THEN VLREMB + IPIEMB + "
					+ (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms") ? "CASE WHEN TGFCAB.VLRICMSEMB = 0 THEN 0 ELSE ${user.name}.SNK_GET_ICMS_ESPECIAL_CAB(TGFCAB.NUNOTA, TGFCAB.VLRICMSEMB,6) END" : "TGFCAB.VLRICMSEMB") + " ELSE 0 END + ");
			outrosGastosBuff.append("VLRDESTAQUE + ");
			outrosGastosBuff.append("CASE WHEN TIPFRETE =  'S' OR CIF_FOB IN ('C', 'R') THEN VLRFRETE ELSE 0 END)"); 
			outrosGastosBuff.append("/ CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END) + ");
			// Freight ICMS is taken back as a negative share, scaled by VLRNOTA over (VLRNOTA −
			// VLRJURO + VLRDESCTOT − VLRDESTAQUE), or by 1 when that divisor is 0.
			outrosGastosBuff.append(" (").append(getTOT_ITE_BRUTO()).append(" * (CASE WHEN VCA.VLRITENS <> 0 AND TIPFRETE =  'N' AND CIF_FOB IN ('C', 'R') THEN ICMSFRETE * -1 ELSE 0 END) ");
			outrosGastosBuff.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END ");
			outrosGastosBuff.append(" * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) = 0 THEN 1 ELSE (VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)) END ) ) ");
		}
		return outrosGastosBuff.toString();

	} // buildOutrosGastos()

	/**
	 * Returns the commission amount: item total times a percentage, divided by 100. Type 0 at 3%
	 * on an item of 1000 gives 30.
	 */
	public String buildComissao() throws Exception {
		
		StringBuffer comissaoBuff = new StringBuffer();
		
		// [---------- BUILD DA COMISSÃO ----------------------------------------------]
		if(paramTemComissao.intValue() > 0) {
			// The item total always uses the special-ICMS form here, whatever the parameter says.
			comissaoBuff.append("((")
			.append("((ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRSUBST + ITE.VLRIPI) ")
			.append(" * VCA.INDITENS)")
			.append(" * ");
			
			// paramComissao picks the percentage source: fixed parameter, note, vendor, product or
			// sale type.
			switch(paramComissao.intValue()) {
				
			
				// COMISSÃO CONFORME PARÂMETRO DE SISTEMA
				case 0:
					// The percentage is written as a numeric literal.
					comissaoBuff.append("(").append(paramPercComissao.doubleValue()).append(")");
					break;
					
				// COMISSÃO CONFORME NOTA
				case 1:
					// Conforme múltiplas comissões
					if (paramUsaComissaoMultipla) {
						// Uses the CCM join, which the callers enable under the same condition.
						comissaoBuff.append("(nullValue(CCM.PERCCOM,0))");
					}
					 else {
						// Conforme parâmetro do sistema
						if(((Boolean) MGECoreParameter.getParameter("com.atualiza.comissao.item"))) {
							// With per-item commission enabled, the item's seller and manager
							// percentages are summed as absolute values.
							comissaoBuff.append("(nullValue(ABS(ITE.PERCCOM),0) + nullValue(ABS(ITE.PERCCOMGER),0))");
						} 
						 else {
							 BigDecimal percCom = null;
	
							 // Computes the note's percentage once, when a note was set, and
							 // embeds it as a literal.
							 if(notaParaCalculoComissaoVO != null && percCom == null) {
								 percCom = calculaComissao(notaParaCalculoComissaoVO);
							 }
							 
							 if(percCom != null){
								 comissaoBuff.append(percCom.abs());
							 }
							 else {
								 // Conforme campos do cabeçalho na nota
								 comissaoBuff.append("(nullValue(ABS(TGFCAB.COMISSAO),0) + nullValue(ABS(TGFCAB.COMGER),0))");
							 }
						}
					}
					break;
				// Vendor commission needs TGFVEN, which is why podeEliminarTGFVEN keeps it for
				// type 2.
				case 2:
					comissaoBuff.append("(nullValue(TGFVEN.COMVENDA,0))");
					break;
				case 3:
					comissaoBuff.append("(nullValue(TGFPRO.COMVEND,0) + nullValue(TGFPRO.COMGER,0))");
					break;
				case 4:
					comissaoBuff.append("(nullValue(TGFTPV.COMISSAO,0))");
					break;
				default:
					// Any other type stops query building with a registered error.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05644", new Exception("Valor desconhecido para o parâmetro 'GOL-COMISSAO': " + paramComissao.intValue()));
			}
			comissaoBuff.append(") / 100)");
		} else {
			comissaoBuff.append("0");
		}		
		
		return comissaoBuff.toString();
		
	} // buildComissao()

	public String buildMargem() throws Exception {
		return buildMargem(false);
	}

	/**
	 * Margin: revenue times the bonus factor, minus taxes, ICMS, recoverable ST (added back),
	 * other expenses and commission, minus cost, times GOLDEV. Example: 1000 − (203.25 + 120 − 0 +
	 * 10 + 30) − 500 = 136.75.
	 */
	public String buildMargem(boolean usarSubselect) throws Exception {
		// The subselect cost needs no CUS join; the plain cost reads the joined CUS columns.
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String margem = "";

		// Custom mode: revenue follows the revenue mode, and the custom function replaces taxes,
		// ICMS, expenses and commission.
		if (paramAtivarCALGAVARCENPORGOL) {
			String venda = getTOT_ITE();

			if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0) {
				venda = String.format(" (%s - (%s)) ", getTOT_ITE(), "ITE.VLRSUBST + ITE.VLRIPI");
			} else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) {
				venda = String.format(" (%s - (%s)) ", getTOT_ITE(), "${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)");
			}

			String custoVariavel = strMontadaFuncaoGastoVariavel.toString();

			margem = processImpostoRetidoNota(
					String.format(" ((%s * %s) - (%s) - %s) * TGFTOP.GOLDEV ", venda, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END",
							custoVariavel, campoCusto));
		} else {
			// Campo de margem conforme fórmula GOLD
			margem = processImpostoRetidoNota(
				String.format(" ((%s * %s) - (%s + %s - %s + %s + %s) - %s) * TGFTOP.GOLDEV "
				, getTOT_ITE()
				, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"
				, buildImpostos()
				, icms
				, substRecuperar
				, buildOutrosGastos()
				, buildComissao()
				, campoCusto));
		}
		// Wrapped in SUM and aliased MARGEMCONTRIB, with purchase rows counting 0 when purchases
		// are fetched.
		return buildFieldComCompras(margem, "MARGEMCONTRIB");
	}

	public String buildLucro() throws Exception {
		return buildLucro(false);
	}

	/**
	 * Profit is the margin formula minus the item total times multaCusFix: 136.75 − 1000 × 0.05 =
	 * 86.75.
	 */
	public String buildLucro(boolean usarSubselect) throws Exception {
		
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String lucro = "";
		
		// Custom mode mirrors buildMargem, plus the same fixed-cost deduction.
		if (paramAtivarCALGAVARCENPORGOL) {
			String venda = getTOT_ITE();
			
			if(paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0) {
				venda = String.format(" (%s - (%s)) ", getTOT_ITE(), "ITE.VLRSUBST + ITE.VLRIPI");
			} else if(paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) {
				venda = String.format(" (%s - (%s)) ", getTOT_ITE(),"${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)");
			}
			
			String custoVariavel = strMontadaFuncaoGastoVariavel.toString();
			
			lucro = processImpostoRetidoNota(
					String.format("((%s * %s) - (%s + %s) - (%s * %s)) * TGFTOP.GOLDEV "
					, venda
					, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END" //bonificacoes
					, custoVariavel
					, campoCusto //custo
					, getTOT_ITE()
			 		, multaCusFix));
		} else {
			// Campo de lucro conforme fórmula GOLD
			lucro = processImpostoRetidoNota(
				String.format("((%s * %s) - (%s + %s - %s + %s + %s + %s) - (%s * %s)) * TGFTOP.GOLDEV "
				, getTOT_ITE()	 
				, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END" //bonificacoes
				, buildImpostos()
				, icms
				, substRecuperar
				, buildOutrosGastos()
				, campoCusto //custo
				, buildComissao()
				, getTOT_ITE()
				, multaCusFix));
		}
		
		// Summed and aliased LUCRO.
		return buildFieldComCompras(lucro, "LUCRO");
		
	} // buildLucro()

	public String buildCustoGerencial() {
		return buildCustoGerencial(false);
	}

	/**
	 * Managerial cost times GOLDEV, summed as CUSTOGERENCIAL; the INDITENS swap affects only the
	 * subselect fallback value.
	 */
	public String buildCustoGerencial(boolean usarSubselect) {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String custoGerencial = String.format(" %s * TGFTOP.GOLDEV ", processImpostoRetidoNota(campoCusto));
		return buildFieldComCompras(custoGerencial, "CUSTOGERENCIAL");
	}

	/**
	 * Variable cost: the same deductions as the margin, with buildImpostos(true) so the
	 * revenue-mode exclusions apply.
	 */
	public String buildCustoVariavel() throws Exception {
		
		String custoVariavel = "";
		
		if (paramAtivarCALGAVARCENPORGOL) {
			// Custom mode uses only the custom function.
			custoVariavel = String.format("%s * TGFTOP.GOLDEV", strMontadaFuncaoGastoVariavel);
		} else {
			
			custoVariavel = processImpostoRetidoNota(
					String.format(" (%s + %s - %s + %s + %s) * TGFTOP.GOLDEV "
					, buildImpostos(true)
					, icms
					, substRecuperar
					, buildOutrosGastos()
					, buildComissao()));
		}
		
		// Revenue mode 2 overrides both forms: taxes, other expenses and commission only, without
		// ICMS and recoverable ST.
		if(paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) {
			custoVariavel = processImpostoRetidoNota(
					String.format(" (%s + %s + %s) * TGFTOP.GOLDEV "
					, buildImpostos(true)
					, buildOutrosGastos()
					, buildComissao()));
		}
		
		return buildFieldComCompras(custoVariavel, "CUSTOVARIAVEL");
		
	} // buildCustoVariavel()

	/**
	 * Fixed-cost share: item total times multaCusFix times the bonus factor; 1000 × 0.05 = 50.
	 */
	public String buildCustoFixo() throws Exception {
		
		String custoFixo = processImpostoRetidoNota(
			String.format(" %s * %s * %s * TGFTOP.GOLDEV "
			, getTOT_ITE()	 
			, multaCusFix
			, "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END")); //bonificacoes
		
		
		return buildFieldComCompras(custoFixo, "PARTCUSTOFIXO");
		
	} // buildCustoFixo()

	public String buildVenda() throws Exception
	{
		String venda = null;

		// Mode 1 removes ST and IPI from each item's total; mode 2 removes the TGFDIN sum;
		// otherwise the full item total is used. Bonus items count 0 in every mode.
		if (this.paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0)
		{
			//desconta ST e IPI do total do item
			venda = processImpostoRetidoNota(
					String.format(" (%s - (%s)) * TGFTOP.GOLDEV * %s", MargemContribuicaoHelper.getTOT_ITE(), "ITE.VLRSUBST + ITE.VLRIPI", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		}
		else if (this.paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0)
		{
			//desconta a soma dos valores da TGFDIN do total do item
			venda = processImpostoRetidoNota(
					String.format(" (%s - (%s) )* TGFTOP.GOLDEV * %s", MargemContribuicaoHelper.getTOT_ITE(), "${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		}
		else
		{

			venda = processImpostoRetidoNota(String.format(" %s * %s * TGFTOP.GOLDEV ", MargemContribuicaoHelper.getTOT_ITE(), "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		}

		return buildFieldComCompras(venda, "VALORVENDA");
	}

	public String buildCompra()
	{
		String compra = " 0 ";
		if (buscarCompras)
		{
			// Purchase value summed only over non-sale rows; without purchases the column is a
			// constant 0.
			compra = "SUM( CASE WHEN TGFTOP.GOLSINAL = -1 THEN 0 ELSE " + processImpostoRetidoNota("((ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS) * TGFTOP.GOLDEV ") + " END )";
		}

		return compra + " AS VALORCOMPRA ";
	}

	private String buildFieldComCompras(String field, String alias)
	{
		if (buscarCompras)
		{
			// When purchases are fetched, purchase rows add 0 to these sale-oriented columns, so
			// one query can carry both flows.
			field = "SUM( CASE WHEN TGFTOP.GOLSINAL = 1 THEN 0 ELSE (" + field + ") END )";
		}
		else
		{
			field = "SUM(" + field + ")";
		}

		return field + " AS " + alias;
	}

	/**
	 * Swaps every VCA.INDITENS for VCA.INDITENSBRUTO when retained note taxes are considered;
	 * otherwise returns the text as given.
	 */
	private String processImpostoRetidoNota(String select)
	{
		if (paramConsideraImpostoRetidoNota)
		{
			return select.replace("VCA.INDITENS", "VCA.INDITENSBRUTO");
		}

		return select;
	}

	/**
	 * Lists products that appear in note items but have no TGFCUS row, as code and description
	 * under "result"; only codes above 0 are kept.
	 */
	public void getProdutosSemCusto(JsonObject requestBody) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		JsonArray produtos = new JsonArray();

		sql.appendSql("SELECT PRO.CODPROD, PRO.DESCRPROD");
		sql.appendSql(" FROM TGFPRO PRO");
		sql.appendSql(" WHERE EXISTS (SELECT 1 FROM TGFITE ITE WHERE ITE.CODPROD = PRO.CODPROD)");
		sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGFCUS CN WHERE CN.CODPROD = PRO.CODPROD)");

		ResultSet rset = sql.executeQuery();

		while (rset.next())
		{
			if ((rset.getBigDecimal("CODPROD") != null) && (rset.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 1))
			{
				JsonObject produto = new JsonObject();
				produto.addProperty("codigo", rset.getString("CODPROD"));
				produto.addProperty("descricao", rset.getString("DESCRPROD"));
				produtos.add(produto);
			}
		}

		requestBody.add("result", produtos);
	}

	/**
	 * Creates zero-valued cost records, dated at a fixed early date, for products that lack them,
	 * and returns how many were created.
	 */
	public int atualizarCustos() throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);

		// With any cost dimension on, the queCustos.sql query supplies the dimension columns.
		if (paramCustoPorEmpresa || paramControleCusto || paramUsaLocalCusto)
		{
			sql.loadSql(this.getClass(), "queCustos.sql");

			// Join conditions and placeholders for disabled dimensions are cleaned up.
			arrumarQueryCustoPor(sql);

			// Disabled dimensions are also removed from the select list.
			if (!paramCustoPorEmpresa)
			{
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
		else
		{
			// Without dimensions, selects products used in items that have no cost row at that
			// fixed date.
			sql.appendSql("SELECT PRO.CODPROD");
			sql.appendSql(" FROM TGFPRO PRO");
			sql.appendSql(" WHERE EXISTS (SELECT 1 FROM TGFITE ITE WHERE ITE.CODPROD = PRO.CODPROD)");
			sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGFCUS CN WHERE CN.CODPROD = PRO.CODPROD AND DTATUAL = :DTATUAL)");
		}

		Timestamp dtAtualizacao = TimeUtils.toTimestamp("01/01/1900");

		// Bound in both branches; the new records use the same date.
		sql.setNamedParameter("DTATUAL", dtAtualizacao);

		ResultSet rset = sql.executeQuery();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		int custos = 0;
		DynamicVO custoVO;

		while (rset.next())
		{
			try
			{

				custoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Custo");
				custoVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
				// Without a dimension, fixed defaults are used: company 1, control " " and
				// location 0; an empty control also becomes " ".
				custoVO.setProperty("CODEMP", paramCustoPorEmpresa ? rset.getBigDecimal("CODEMP") : BigDecimal.ONE);
				custoVO.setProperty("CONTROLE", paramControleCusto && (StringUtils.getEmptyAsNull(rset.getString("CONTROLE")) != null) ? rset.getString("CONTROLE") : " ");
				custoVO.setProperty("CODLOCAL", paramUsaLocalCusto ? rset.getBigDecimal("CODLOCALORIG") : BigDecimal.ZERO);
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
				// A record that fails to insert is skipped and not counted.
				dwfEntityFacade.createEntity("Custo", (EntityVO) custoVO);
				custos++;
			}
			catch (Exception e)
			{
				// custo que nao pode ser criado e ignorado
			}
		}

		return custos;
	}

	private void inicializarParametros(GerenteOnLineConfig config) throws Exception
	{
		// Parameters are unboxed directly, so each one must be defined.
		paramSemTGFDIN = !(Boolean) MGECoreParameter.getParameter("com.gol.debito.impostos.mc");
		paramCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		paramControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		paramUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");

		paramTemCusVarVend = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.vendedores");

		paramTemCusVarReg = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao");
		paramTemCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
		paramTemCusVarTit = (Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit");
		paramRegiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
		paramCalculaICMSCompra = (Boolean) MGECoreParameter.getParameter("com.calcula.icms.st.compra.inter-estadual");
		paramICMSGastoVarVenda = (Boolean) MGECoreParameter.getParameter("com.icms.gasto.variavel.para.venda.fora.estado");

		paramExtraGastVar = (Boolean) MGECoreParameter.getParameter("com.extra.gasto.var");

		paramRegimeEspecialApuracaoICMS = (Boolean) MGECoreParameter.getParameter("fin.regime.especial.apuracao.icms");
		paramUsaComissaoMultipla = (Boolean) MGECoreParameter.getParameter("com.comissao.multipla");
		paramCampoDtAtualizacaoCusto = MGECoreParameter.getParameterAsInt("com.data.para.atualizar.custo");

		// Turned into "S" or "N" for the FRETERENEG parameter.
		geraLivTitFrete = MGECoreParameter.getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete") ? "S" : "N";
		paramFatPersonalizado = (BigDecimal) MGECoreParameter.getParameter("com.gol.faturamento.personalizado");

		// -----  VERIFICA SE FOI CHAMADO PELAS CENTRAIS  -----

		boolean chamadoPelasCentrais = (Boolean) (JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE));

		// 0 activates the custom variable cost always, 1 only when called from the centrals, 2
		// only outside them; the function name must also be set.
		BigDecimal recebeParam = (BigDecimal) MGECoreParameter.getParameter("analise.rentabilidade.calculo.gasto.variavel.central.portal.gol");
		paramCalCustoVariavelCentralPortal = (String) MGECoreParameter.getParameter("analise.rentabilidade.calculo.gasto.variavel.central.portal");

		// -----  VERIFICA SE PERSONALIZACAO ESTA ATIVA
		// recebeParam -->   0 = Sempre    1 = Somente Centrais   2 = Somente fora das Centrais
		// chamadoPelasCentrais --> CHAMADO PELAS CENTRAIS = TRUE  SENAO FALSE

		Boolean ativarPersonalizacaoCalGaVar = (recebeParam.equals(BigDecimal.ZERO)) || ((recebeParam.equals(BigDecimal.ONE)) && (chamadoPelasCentrais))
							|| ((recebeParam.equals(BigDecimal.valueOf(2))) && (!chamadoPelasCentrais));

		// The function name is concatenated into SQL. The CASE has no ELSE, so rows whose TIPMOV
		// is outside P, V and D get NULL.
		if ((!StringUtils.isEmpty(paramCalCustoVariavelCentralPortal)) && (ativarPersonalizacaoCalGaVar))
		{
			paramAtivarCALGAVARCENPORGOL = true;

			StringBuffer buff = new StringBuffer();

			buff.append("( CASE WHEN TGFCAB.TIPMOV IN ('P','V','D') THEN ");
			buff.append("nullvalue(${user.name}.").append(paramCalCustoVariavelCentralPortal).append("(ITE.NUNOTA,ITE.SEQUENCIA),0) ");
			buff.append("END ) ");

			strMontadaFuncaoGastoVariavel = buff.toString();

		}
		else
		{
			paramAtivarCALGAVARCENPORGOL = false;
			strMontadaFuncaoGastoVariavel = "";
		}

		// -----  FIM  -----

		if (config == null)
		{
			// Without a config, system parameters are used; the consolidation config supplies the
			// revenue mode when data is not online.
			paramTipoCusto = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.custo")).intValue();
			paramTipoCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.gol.tipo.custo.fixo");
			paramDataMargem = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.margem");
			paramRateio = (BigDecimal) MGECoreParameter.getParameter("com.gol.rateio");

			paramConsideraImpostoRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");

			if ((filtersGOL == null) || (filtersGOL.isDadosOnline()))
			{
				paramFatPersonalizado = (BigDecimal) MGECoreParameter.getParameter("com.gol.faturamento.personalizado");
			}
			else
			{
				DynamicVO dyn = filtersGOL.getConfigConsolidacaoVO();
				if (dyn != null)
				{
					paramFatPersonalizado = dyn.asBigDecimalOrZero("TIPFATPER");
				}
			}

			// Fixed-cost and commission percentages are read per user; user 0 is used when there
			// is no session.
			paramPercCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", getUserID());

			paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao");

			// With commission off, paramComissao becomes -1; this removes TGFTPV in atualizarQuery
			// and allows TGFVEN removal unless variable costs need it.
			if (paramTemComissao.intValue() > 0)
			{
				paramComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.comissao");
				paramPercComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", getUserID());
			}
			else
			{
				paramComissao = BigDecimal.valueOf(-1);
			}
		}
		else
		{
			// With a config, its values are used and nulls become 0.
			paramTipoCusto = config.getParamTipoCusto();
			paramTipoCustoFixo = BigDecimalUtil.getValueOrZero(config.getParamTipoCustoFixo());
			paramDataMargem = BigDecimalUtil.getValueOrZero(config.getParamDataMargem());
			paramRateio = BigDecimalUtil.getValueOrZero(config.getParamRateio());

			paramConsideraImpostoRetidoNota = config.isConsideraImpostoRetidoNota();

			if ((config.isConsolidacao()) || ((filtersGOL != null) && (!filtersGOL.isDadosOnline())))
			{
				paramFatPersonalizado = BigDecimalUtil.getValueOrZero(config.getParamFatPersonalizado());
			}
			else
			{
				paramFatPersonalizado = BigDecimalUtil.getValueOrZero(config.getParamRateio());
			}
			// A null fixed-cost percentage becomes 0, so multaCusFix holds only the CGM term.
			paramPercCustoFixo = BigDecimalUtil.getValueOrZero(config.getParamPercCustoFixo());

			paramTemComissao = BigDecimalUtil.getValueOrZero(config.getParamTemComissao());

			if (paramTemComissao.intValue() > 0)
			{
				paramComissao = BigDecimalUtil.getValueOrZero(config.getParamComissao());
				paramPercComissao = BigDecimalUtil.getValueOrZero(config.getParamPercComissao());
			}
			else
			{
				paramComissao = BigDecimal.valueOf(-1);
			}
		}

		// Own-manufacture settings always come from system parameters.
		paramPercFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.perc.fabricacao.propria");
		paramEmpFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.emp.fabricacao.propria");
	}

	/**
	 * Returns 0 when no authentication is present.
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

	/**
	 * Turns the parameters into SQL fragments, checking the database dialect and metadata:
	 * recoverable ST, item index column, variable-cost terms, ICMS, cost expressions, fixed-cost
	 * factor and financial date.
	 */
	private void inicializarExpressoes() throws Exception {
		DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();

		// Defaults to "0", so expressions that subtract it stay valid on other dialects.
		substRecuperar = "0";
		String catalog = jdbc.getConnection().getCatalog();
		String schema = dbMetadata.getUserName();
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0) {
			ResultSet rs = null;
			try {
				// The view is looked up in the connection's catalog, under the user name as
				// schema.
				rs = dbMetadata.getTables(catalog, schema, "VGFULTCPASUBST", null);
				if (rs.next()) {

					String strVLRICMS = MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms") ? "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRICMS, 'VLRICMS')"
							: "ITE.VLRICMS";
					// Recoverable ST is the smaller of last-purchase unit ST times quantity and
					// item ICMS: 2 × 10 = 20 against ICMS 15 gives 15.
					substRecuperar = "CASE WHEN ITE.VLRICMS > 0 THEN nullValue((SELECT CASE WHEN VLRSUBSTUNIT * ITE.QTDNEG > ITE.VLRICMS THEN " + strVLRICMS
							+ " ELSE VLRSUBSTUNIT * ITE.QTDNEG END FROM VGFULTCPASUBST VS WHERE VS.CODPROD=ITE.CODPROD),0) ELSE 0 END";
				}

			} finally {

				if (rs != null) {
					rs.close();
				}

			}

		}

		ResultSet rs = null;
		try {
			// Presence of VGFCAB.INDITENS2 switches every index reference to that column.
			rs = dbMetadata.getColumns(catalog, schema, "VGFCAB", "INDITENS2");
			if (rs.next()) {
				indItens = "2";
			} else {
				indItens = "";
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		if (paramTemCusVarVend) {
			cusVarVend = "TGFVEN.PERCCUSVAR";
		} else {
			cusVarVend = "0";
		}

		// Both default to "0"; the partner term may also carry the region percentage.
		cusVarParc = "0";
		cusVarReg = "0";
		boolean ehSQLServer = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1);

		// When the region comes from the partner, the partner and region percentages are merged
		// into cusVarParc and cusVarReg stays 0; dialect 1 reads joined columns, other dialects
		// use correlated subselects.
		if (paramTemCusVarReg && !paramRegiaoPorVend) {
			if (paramTemCusVarParc) {
				if (ehSQLServer) {
					cusVarParc = "(nullValue(TGFPAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0))";
				} else {
					cusVarParc = "(SELECT nullValue(PAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
				}
			} else {
				if (ehSQLServer) {
					cusVarParc = "(nullValue(REG.PERCCUSVAR,0))";
				} else {
					cusVarParc = "(SELECT nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
				}
			}
		} else {
			// Otherwise the partner and region terms are independent, and the region comes from
			// the vendor's CODREG.
			if (paramTemCusVarParc) {
				if (ehSQLServer) {
					cusVarParc = "(TGFPAR.PERCCUSVAR)";
				} else {
					cusVarParc = "(SELECT PAR.PERCCUSVAR FROM TGFPAR PAR WHERE PAR.CODPARC = TGFCAB.CODPARC)";
				}
			}

			if (paramTemCusVarReg) {
				if (ehSQLServer) {
					cusVarReg = "(REG.PERCCUSVAR)";
				} else {
					cusVarReg = "(SELECT PERCCUSVAR FROM TSIREG WHERE CODREG = TGFVEN.CODREG)";
				}
			}
		}

		// Title variable cost from a database function, divided by the note value.
		if (paramTemCusVarTit) {
			cusVarTit = "${user.name}.SNK_GET_CUS_VAR_TIT(TGFCAB.NUNOTA) / TGFCAB.VLRNOTA";
		} else {
			cusVarTit = "0";
		}

		// The CFO condition applies when ICMS is computed on interstate purchases and is not a
		// variable sale cost.
		if (paramCalculaICMSCompra && !paramICMSGastoVarVenda) {
			icmsCFO = " (TGFPRO.GRUPOICMS IS NULL OR ITE.CODCFO < 6000) ";
		}

		// Simples ICMS comes from this function only when TGFDIN holds any CODIMP 1 row with CST
		// other than 0; otherwise the text becomes "0", so its WHEN can never hold.
		String functionGetVlrTGFDIN = " ${user.name}.Snk_GetVlrTGFDINSimples(ITE.NUNOTA, ITE.SEQUENCIA) ";
		// Verifica se possui regras de Simples Nacional
		boolean temSimplesNac;
		if (ehSQLServer) {
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);
				// Dialect 1 uses TOP 1; the other path filters with ROWNUM = 1.
				sql.appendSql("SELECT TOP 1 1 AS COLUNA FROM TGFDIN WHERE CODIMP = 1 AND CST <> 0");
				rset = sql.executeQuery();
				if (rset.next()) {
					temSimplesNac = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("COLUNA")).intValue() == 1;
				} else {
					temSimplesNac = false;
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(sql);
			}
		} else {
			temSimplesNac = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("1", "TGFDIN ", "CODIMP = 1 AND CST <> 0 AND ROWNUM = 1")).intValue() == 1;
		}

		if (!temSimplesNac) {
			functionGetVlrTGFDIN = "0";
		}

		StringBuffer icmsBuff = new StringBuffer();

		// CASE order: no managerial ICMS for the company or product gives 0, then Simples ICMS,
		// then zero header ICMS, then own manufacture, then the prorated item ICMS.
		icmsBuff.append("(CASE WHEN EMP.ICMSGERENCIA = 'N' OR (EMP.ICMSGERENCIA = 'P' AND TGFPRO.ICMSGERENCIA = 'N') THEN 0");
		// O ICMS do Simples Nacional (TGFDIN) tem prioridade: quando houver valor
		// para o item, ele é usado como ICMS
		icmsBuff.append(" WHEN ").append(functionGetVlrTGFDIN).append(" > 0");
		// With a CFO condition, the Simples branch also needs it.
		if (icmsCFO != null) {
			icmsBuff.append(" AND ").append(icmsCFO);
		}
		icmsBuff.append(" THEN ").append(functionGetVlrTGFDIN);
		// A note with no ICMS gives 0 for all items.
		icmsBuff.append(" WHEN TGFCAB.VLRICMS = 0 THEN 0");
		// Own manufacture: 10% becomes ROUND(ITE.BASEICMS * 0.1,2) for USOPROD 'V' items of the
		// configured company.
		double percFabPropria = paramPercFabricacaoPropria.doubleValue() / 100;
		if (percFabPropria != 0) {
			icmsBuff.append(" WHEN TGFCAB.CODEMP = ").append(paramEmpFabricacaoPropria.intValue());
			icmsBuff.append(" AND TGFPRO.USOPROD = 'V' THEN ROUND(ITE.BASEICMS * ").append(percFabPropria).append(",2)");
		}
		// Without a CFO condition the item ICMS is the ELSE; with one it needs a WHEN, and rows
		// that fail it get 0.
		if (icmsCFO == null) {
			icmsBuff.append(" ELSE ");
		} else {
			icmsBuff.append(" WHEN ").append(icmsCFO).append(" THEN ");
		}

		String strIcmsEspecialCab = "TGFCAB.VLRICMS";
		String strVLRREPRED = "nullValue(ITE.VLRREPRED,0)";
		String strVLRICMS = "ITE.VLRICMS";

		// With special-rate ICMS on, header ICMS, VLRREPRED and item ICMS all go through the
		// special functions.
		if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")) {
			strIcmsEspecialCab = "${user.name}.SNK_GET_ICMS_ESPECIAL_CAB(TGFCAB.NUNOTA, TGFCAB.VLRICMS, 1)";
			strVLRREPRED = "CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END";
			strVLRICMS = "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRICMS, 'VLRICMS')";
		}

		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			// Dialect 1 scales item ICMS minus VLRREPRED by VLRNOTA over the adjusted total, using
			// a factor of 1 when that total is 0.
			icmsBuff.append(" ((" + strVLRICMS + " - " + strVLRREPRED + ") * ");

			// Quando o divisor for zero, usa fator 1 para que o ICMS não fique NULL
			icmsBuff.append(" CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)=0 THEN 1 ELSE VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) END )");
		} else {
			// Rateia o ICMS do cabeçalho proporcionalmente ao ICMS de cada item
			icmsBuff.append("( (" + strVLRICMS + " - " + strVLRREPRED + ") * ");
			// Other dialects prorate header ICMS by each item's share: items with 30 and 70 under
			// a header of 120 get 36 and 84. When the item sum is 0, header ICMS is the divisor.
			icmsBuff.append(strIcmsEspecialCab + " / ");
			icmsBuff.append("nullValue((SELECT CASE WHEN SUM(" + strVLRICMS + " - " + strVLRREPRED + ") = 0 ");
			icmsBuff.append(" THEN " + strIcmsEspecialCab);
			icmsBuff.append(" ELSE SUM(" + strVLRICMS + " - " + strVLRREPRED + ") END ");
			icmsBuff.append("FROM TGFITE ITE WHERE ITE.NUNOTA = TGFCAB.NUNOTA AND ITE.SEQUENCIA > 0), TGFCAB.VLRICMS) )");
		}
		// Closes the CASE; with a CFO condition, rows that fail it get 0.
		if (icmsCFO == null) {
			icmsBuff.append(" END)");
		} else {
			icmsBuff.append(" ELSE 0 END)");
		}

		// se o Regime Especial de Apuração de ICMS estiver ativo, chama a função
		// SNK_getVlrREA para verificar se a nota passou pelo REA
		if (paramRegimeEspecialApuracaoICMS) {
			// The REA function receives the item total and the full ICMS CASE as arguments.
			icms = String.format("${user.name}.SNK_getVlrREA(ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD, ITE.CODCFO, EMP.TEMREAICMS, %s, %s)",
					getTOT_ITE(), icmsBuff.toString());
		} else {
			icms = icmsBuff.toString();
		}

		// Cost column chosen by paramTipoCusto.
		String campoCusto = tipoCusto.get(paramTipoCusto);

		StringBuffer custoBuff = new StringBuffer();
		custoBuff.append("(").append(campoCusto).append("* ITE.QTDNEG)");

		custo = custoBuff.toString();

		StringBuffer custoSubSelectBuff = new StringBuffer();

		// No SQL Server usa a função getCustoProduto; nos demais, subselect em TGFCUS.
		if (jdbc.getDialect() == 1) {
			// Dialect 1 calls getCustoProduto with dimension placeholders that
			// arrumarQueryCustoPor resolves below.
			custoSubSelectBuff.append(" nullValue(((");
			custoSubSelectBuff.append("${user.name}.getCustoProduto(ITE.CODPROD, TGFCAB.DTNEG,${CONTROLE},${LOCAL},${EMP},'");
			custoSubSelectBuff.append(campoCusto);
			custoSubSelectBuff.append("') ) ");
		} else {
			// Other dialects take the cost column from the latest TGFCUS row dated on or before
			// the note date, matched by product, control, location and company.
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
		// Without a cost row, unit cost falls back to the item value over quantity (divisor 1 when
		// quantity is 0): an item of 500 for 10 units gives 50 × 10 = 500.
		custoSubSelectBuff.append(" ), (ITE.VLRTOT - ITE.VLRDESC + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENS / (CASE WHEN ITE.QTDNEG=0 THEN 1 ELSE ITE.QTDNEG END) ) * ITE.QTDNEG");

		// Applied now, so the stored subselect already has the placeholders and disabled-dimension
		// conditions resolved.
		arrumarQueryCustoPor(custoSubSelectBuff, true);

		custoSubSelect = custoSubSelectBuff.toString();

		// Example: a global percentage of 2 gives "(0.02 + (…CGM fraction…))".
		multaCusFix = String.format(" (%s + %s) ", paramPercCustoFixo.doubleValue() / 100,
				"(nullValue(CASE WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB ELSE CGM.PERCCFOUTROS END,0) / 100)");

		// Fixes the TGFFIN value column and date condition used by every fixed-expense query.
		if (paramDataMargem.intValue() == 0) {
			valor = "VLRDESDOB";
			filtroData = " AND TGFFIN.DTNEG >= :DTINI AND TGFFIN.DTNEG <= :DTFIN";
		} else if (paramDataMargem.intValue() == 1) {
			valor = "VLRDESDOB";
			filtroData = " AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) >= :DTINI AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) <= :DTFIN";
		} else {
			valor = "VLRBAIXA";
			filtroData = " AND TGFFIN.DHBAIXA >= :DTINI AND TGFFIN.DHBAIXA <= :DTFIN";
		}
	}

	/**
	 * TGFVEN must stay for commission type 2 and for vendor or region variable costs, which read
	 * its columns.
	 */
	private boolean podeEliminarTGFVEN() {
		return paramComissao.intValue() != 2 && !paramTemCusVarVend && !paramTemCusVarReg;
	}

	private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp) throws Exception {
		return loadQueMargem(config, fieldsExp, usoProdExp, "DIA", null);
	}

	public NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, String groupBy) throws Exception {
		// No SQL Server a consulta usa join com GROUP BY em vez de subselect
		boolean usarSubSelect = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1);
		// Same dialect rule as the main entry point: subselect cost everywhere except dialect 1.
		return loadQueMargem(config, fieldsExp, usoProdExp, tipoAgrupamento, usarSubSelect, groupBy);
	}

	/**
	 * On dialect 1, enables the TGFPAR and TSIREG blocks matching the joined form of cusVarParc
	 * and cusVarReg; other dialects need nothing because they use subselects.
	 */
	private void preparaQueMargemSQLServer(NativeSql queMargem) throws Exception {
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			if (paramTemCusVarReg && !paramRegiaoPorVend) {
				queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
				queMargem.removeSQLComment("$FROM_TSIREG$");
				queMargem.removeSQLComment("$WHERE_TSIREG$");
			} else {
				if (paramTemCusVarParc) {
					queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
				}

				if (paramTemCusVarReg) {
					queMargem.removeSQLComment("$FROM_TSIREG$");
					queMargem.removeSQLComment("$WHERE_TSIREG_POR_VENDEDOR$");
				}
			}

		}
	}

	/**
	 * Prepares queMargem.sql: optional blocks, cost cleanup, USOPROD and cost-date markers, cost
	 * or tax join, filters, purchase signs, TGFVEN and TGFTPV cleanup, then fields and GROUP BY,
	 * or a UNION for consolidation.
	 */
	private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, boolean usarSubselect, String groupBy) throws Exception {
		// LOAD SQL //
		NativeSql sql = new NativeSql(jdbc);
		// Each call loads a fresh template.
		sql.loadSql(this.getClass(), "queMargem.sql");

		if (usarSubselect
				&& EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) // Para o dialeto 1, desabilita a opção de usar Subselect
			usarSubselect = false;

		// Join-based cost needs the TGFCUS blocks enabled.
		if (!usarSubselect) {
			sql.removeSQLComment("FROM_TGFCUS");
			sql.removeSQLComment("WHERE_TGFCUS");
		}
		
		// SQL Server blocks are enabled before arrumarQueryCustoPor and the filters run.
		preparaQueMargemSQLServer(sql);
		
		// Enables the CCM join under the same condition that buildComissao uses.
		if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}

		// Cost placeholders and disabled-dimension conditions are resolved before any other text
		// is added.
		arrumarQueryCustoPor(sql);
		
		// DATA //
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()); 
		// Return date choice, as in the select list.
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dateExpression = new StringBuffer().append(" onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();
		String dateExpressionMonth= new StringBuffer().append(" truncMonth(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();
		
		// USO PROD //
		StringUtils.replaceString("/* ${USOPROD} */", usoProdExp, sql.getSqlBuf(), false);
		// Cost-date marker, e.g. TGFCAB.DTNEG when no specific field is configured.
		StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);

		// MARGEM SQL //
		if (usarSubselect) {
			// Subselect mode keeps only items that have some cost row on or before the cost date.
			adicionaExistsProdutoComCusto(sql);
		} else {
			// Join mode adds the TDIN table limited to notes whose sale date column lies between
			// DTINI and DTFIN; the TGFCAB prefix is dropped because the join uses alias C.
			StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(dtQuery.replace("TGFCAB.", ""), "DTINI", "DTFIN", true, false), sql.getSqlBuf(), false);
		}

		// FILTRO DE CERTICAÇÃO DE NOTA FISCAL
		if(!config.isConsolidacao()) {
			// Consolidation runs without the user's certification filter.
			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());
		}
		
		if (filtersGOL != null) {
			
			// The partner table is enabled when filtering by partner or grouping by a TGFPAR
			// column.
			if (filtersGOL.filtraPorParceiro() || (groupBy != null && groupBy.contains("TGFPAR.") )) {
				sql.removeSQLComment("$INCLUIR_TGFPAR$");
			}
			
			filtersGOL.addJoinEstado(sql);
			
			Map<String, String> alias = new HashMap<String, String>();
			alias.put("TGFITE", "ITE");
			// Filters are told the item table is joined, and its alias is mapped to ITE.
			filtersGOL.setFazJoinComTGFITE(true);
			filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
			
			if (groupBy != null) {
				if (groupBy.contains("TGFPAR.CODTIPPARC") || groupBy.contains("MATRIZ.CODTIPPARC")) {
					filtersGOL.joinWherePerfil(sql);
				} else if (groupBy.contains("TGFGRU.DESCRGRUPOPROD")) {
					filtersGOL.joinWhereGrupoProduto(sql);
				}				
			}
		}
		
		// Supplier grouping adds the supplier name as FORNPREFDESC.
		if(groupBy != null && groupBy.contains("CODPARCFORN")) {
			fieldsExp = fieldsExp + ", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC ";
		}
		
		// Entity names used by the compiled user filters, mapped to the template's aliases.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		if (!usarSubselect) {
			manualAlias.put("Custo", "CUS");
		}
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("EmpresaFinanceiro", "EMP");
		manualAlias.put("Vendedor", "TGFVEN");
		manualAlias.put("Produto", "TGFPRO");
		// Grouped live queries and consolidation filter all four flows with their own dates;
		// date-grouped live queries filter sales and sale returns only.
		if(!config.isConsolidacao()) {
			if (groupBy != null) {
				adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
			}else {
				adicionarFiltroPersonalizadoVendas(config, sql.getSqlBuf(), manualAlias);
				GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
			}
		}else {
			adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);
			EntityDAO.CompiledCriteria filtroProdutos = config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias);
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroProdutos);
		}

		// The marked sign filter is rewritten: both signs when fetching both flows, purchases only
		// when fetching only purchases.
		if (buscarCompras && buscarVendas) {
			StringUtils.replaceString("/*[*/AND TGFTOP.GOLSINAL = -1/*]*/", "/*[*/AND TGFTOP.GOLSINAL IN (-1,1)/*]*/", sql.getSqlBuf());
		} else if (buscarCompras) {
			StringUtils.replaceString("/*[*/AND TGFTOP.GOLSINAL = -1/*]*/", "/*[*/AND TGFTOP.GOLSINAL = 1/*]*/", sql.getSqlBuf());
		}
		
		// Grouping by vendor nickname keeps TGFVEN even when it could otherwise go.
		boolean manterTGFVEN = groupBy != null && groupBy.contains("TGFVEN.APELIDO");
		atualizarQuery(sql, manterTGFVEN);
		// Consolidation returns a UNION of the margin query with PIS/COFINS queries, which brings
		// its own GROUP BY.
		if (config.isConsolidacao()) {
			return adicionarPisCofinsQueMargem(sql, fieldsExp, config, manualAlias);
		}
		
		// A configurable places its own fields in editQueryMC, so the marker is left untouched.
		if (this.margemContribuicaoConfigurable == null) {	
			StringUtils.replaceString("/* ${campos} */", fieldsExp, sql.getSqlBuf(), false);
		}
		
		if(isAnaliseGiroProduto) {
			sql.appendSql(this.filtroDesempenhoProdutos);
		}
		
		// GROUP BY //
		if (groupBy != null) {
			// Grouped queries also group by GOLSINAL unless in turnover mode, so sales and
			// purchases come back as separate rows.
			if (this.margemContribuicaoConfigurable == null) {	
				sql.appendSql(" GROUP BY ").appendSql(groupBy);
				if(!isAnaliseGiroProduto) {
					sql.appendSql(" , TGFTOP.GOLSINAL ");
				}
			}
		}else if ("MES".equals(tipoAgrupamento)){
			// Monthly and daily groupings group and order by the same date expression used in the
			// select list.
			sql.appendSql(" GROUP BY ").appendSql(dateExpressionMonth);
			sql.appendSql(" ORDER BY ").appendSql(dateExpressionMonth); 
		} else {
			sql.appendSql(" GROUP BY ").appendSql(dateExpression);
			sql.appendSql(" ORDER BY").appendSql(dateExpression);
		}
		
		return sql;
	}

	/**
	 * Sales and sale returns get their user filters; any row that is not a sale passes unfiltered.
	 * Dates are filtered separately by the caller.
	 */
	private void adicionarFiltroPersonalizadoComprasVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {

		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);

		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL <> -1))");
	}

	/**
	 * ORs the four flows, each limited to DTINI–DTFIN on its own configured date column and
	 * narrowed by its user filter.
	 */
	public void adicionarFiltroPersonalizadoComprasVendasComData(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {

		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroCompras = config.loadFilter("_filtro.compras", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevCompras = config.loadFilter("_filtro.devCompras", config.getCodConfigConsolidacao(), manualAlias);

		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1"); 
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);

		sql.append(" ) OR (TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompras);

		sql.append(" ) OR (TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1"); 
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).append(" >= :DTINI");
		sql.append(" AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).append(" <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevCompras);

		sql.append(" )) ");
	}

	/**
	 * Same as above for sales and sale returns only, so purchase rows are excluded.
	 */
	public void adicionarFiltroPersonalizadoVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {

		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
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

	/**
	 * Builds the consolidation UNION: the grouped margin query, the PIS/COFINS note query and the
	 * financial PIS/COFINS query, each with the same columns.
	 */
	private NativeSql adicionarPisCofinsQueMargem(NativeSql sql, String margemFieldsExp, GerenteOnLineConfig config, Map<String, String> manualAlias) throws Exception {
		
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()); 
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dtQueryCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()); 
		String dtQueryDevCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra());
		
		// A copy of the margin text gets its own GROUP BY, matching the consolidation date and
		// group fields of the select list.
		StringBuffer queryMargem = new StringBuffer(sql.getSqlBuf());
		//data margem
		queryMargem.append("  GROUP BY onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
		if(buscarCompras){
			queryMargem.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDevCompra);
			queryMargem.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV =  1 THEN ").append(dtQueryCompra);
		}
		queryMargem.append(" ELSE ").append(dtQuery).append(" END ) ");
		queryMargem.append(config.getGroupByFieldsAsString());
		
		// Note-based PIS/COFINS: TIPMOV O, C and D are dated by entry or exit date (falling back
		// to DTNEG); the others by DTNEG.
		StringBuffer queryPisCofins = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(), "quePisCofinsConsolidacao.sql"));
		// Binds the frete parameter on the NativeSql that will run the union.
		sql.setNamedParameter("FRETERENEG", geraLivTitFrete);
		queryPisCofins.append(" AND (( ");
		queryPisCofins.append(" (TGFCAB.TIPMOV IN ('O', 'C', 'D')) ");
		queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) >= :DTINI");
		queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) <= :DTFIN");
		queryPisCofins.append(" ) OR ( ");
		queryPisCofins.append(" (TGFCAB.TIPMOV NOT IN ('O', 'C', 'D')) ");
		queryPisCofins.append(" AND TGFCAB.DTNEG >= :DTINI");
		queryPisCofins.append(" AND TGFCAB.DTNEG <= :DTFIN");
		queryPisCofins.append(" )) ");
		// Filtros
		adicionarFiltroPersonalizadoComprasVendas(config, queryPisCofins, manualAlias);
		// Product user filter from the consolidation configuration.
		EntityDAO.CompiledCriteria filtroProdutos = config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias);

		GerenteOnLineHelper.adicionarFiltroPersonalizado(queryPisCofins, filtroProdutos);
		
		// Financial PIS/COFINS query, dated by nature configuration or by TGFFIN.DTNEG.
		StringBuffer queryPisCofinsRecDesp = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(), "quePisCofinsConsolidacaoFin.sql"));
		sql.setNamedParameter("FRETERENEG", geraLivTitFrete);
		
		/**
		 * Filtros Rec/Desp
		 */
        if(config.getParamUsaConfigNatRecDesp()){
			// The nature-based date replaces the placeholder with two comparisons.
			appendConfigNatRecDesp(queryPisCofinsRecDesp);
		} else {
    		// Without nature configuration, TGFFIN.DTNEG is filtered and the placeholder is
    		// cleared.
    		queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG >= :DTINI");
    		queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG <= :DTFIN");
    		StringUtils.replaceString("${USA_NAT_REC_DESP_WHERE}", "", queryPisCofinsRecDesp, false);
		}
        /**
         * Fim filtros Rec/Desp
         */
		
		String detalhesConsolidacao = config.getGroupByFieldsFinAsString()
				.replaceAll("TGFFIN.CODEMP", "TGFFIN.CODEMP, 0 CODPROD, ' ' CONTROLE")
				.replaceAll("TGFFIN.CODLOCALORIG", " 0 CODLOCALORIG")
				.replaceAll("TGFFIN.CODTIPVENDA", " 0 CODTIPVENDA");
		
		// Date of the note branch, matching the DATA column of the margin branch.
		String pisCofinsExp = "CASE WHEN (TGFCAB.TIPMOV IN ('O', 'C', 'D')) THEN onlydate(nullValue(DTENTSAI,DTNEG)) ELSE onlydate(DTNEG) END  " + config.getGroupByFieldsAsString() + ",";
		// The financial branch replaces item group fields with constants, so TGFFIN.CODEMP becomes
		// "TGFFIN.CODEMP, 0 CODPROD, ' ' CONTROLE" and the column lists line up.
		String pisCofinsExpFin = "onlydate(" + appendParamDateConfigNatRecDesp(config) + ") AS DATA " 
									+ detalhesConsolidacao
									+ ", ";

		// Without grouping by TOP, the operation type is replaced by 0 in both branches that carry
		// it.
		if(!config.isAgrupaConsolidacaoPorTOP()) {
			margemFieldsExp = margemFieldsExp.replace("TGFCAB.CODTIPOPER", "0 CODTIPOPER");
			pisCofinsExpFin = pisCofinsExpFin.replace("TGFTOP.CODTIPOPER", "0 CODTIPOPER");
		}
		
		StringUtils.replaceString("/* ${campos} */", margemFieldsExp, queryMargem, false);
		StringUtils.replaceString("/* ${campos} */", pisCofinsExp, queryPisCofins, false);
		StringUtils.replaceString("/* ${campos} */", pisCofinsExpFin, queryPisCofinsRecDesp, false);
		
		// The union replaces the buffer of sql, and the result is returned as that same object.
		unionQueriesPisCofins(sql, config, queryMargem, queryPisCofins, queryPisCofinsRecDesp);
		return sql;
	}

	/**
	 * Wraps the three queries in UNION ALL and sums by DATA, RECDESP and group fields. UNION ALL
	 * matches columns by position, so the branches need the same columns in the same order.
	 */
	private void unionQueriesPisCofins(NativeSql sql, GerenteOnLineConfig config, StringBuffer queryMargem, StringBuffer queryPisCofins, StringBuffer queryPisCofinsFin) {
		
		// The renames (QTDNEG to QTDNEGTOTAL, PESO to PESOLIQTOTAL and so on) match the names that
		// getMargemContribuicaoDia reads.
		StringBuffer unionSql = new StringBuffer(" SELECT  SUM(CUSTOVARIAVEL) CUSTOVARIAVEL ");
		unionSql.append(", SUM(CUSTOGERENCIAL) CUSTOGERENCIAL ");
		unionSql.append(", SUM(PARTCUSTOFIXO) PARTCUSTOFIXO ");
		unionSql.append(", SUM(VALORVENDA) VALORVENDA ");
		unionSql.append(", SUM(LUCRO) LUCRO ");
		unionSql.append(", SUM(MARGEMCONTRIB) MARGEMCONTRIB ");
		unionSql.append(", SUM(PIS) PIS ");
		unionSql.append(", SUM(COFINS) COFINS ");
		unionSql.append(", SUM(VALORCOMPRA) VALORCOMPRA ");
		unionSql.append(", SUM(QTDNEG) QTDNEGTOTAL ");
		unionSql.append(", SUM(PESO) PESOLIQTOTAL ");
		unionSql.append(", SUM(PESOBRUTO) PESOBRUTOTOTAL ");
		unionSql.append(", SUM(QTDNOTAS) QTDNOTASTOTAL ");
		unionSql.append(", RECDESP ");
		unionSql.append(", DATA ");
		
		// Group fields are referenced without alias, as exposed by the branches.
		for (String groupByField : config.getGroupByFields()) {
			groupByField = SQLUtils.removeAlias(groupByField);
			unionSql.append(" , ").append(groupByField);
		}

		unionSql.append(" FROM ( ");
		unionSql.append(queryMargem)
			.append(" UNION ALL ")
			.append(queryPisCofins)
			.append(" UNION ALL ")
			.append(queryPisCofinsFin);
		unionSql.append(" ) V ");
		
		// RECDESP stays a grouping column, so note-based and financial PIS/COFINS rows are not
		// merged with each other.
		unionSql.append(" GROUP BY DATA, RECDESP ");
		for (String groupByField : config.getGroupByFields()) {
			groupByField = SQLUtils.removeAlias(groupByField);
			unionSql.append(" , ").append(groupByField);
		}
		
		unionSql.append(" ORDER BY DATA ");
		// The buffer is cleared and replaced by the wrapped text.
		sql.getSqlBuf().delete(0, sql.getSqlBuf().length()).append(unionSql);
	}

	private String getDtPAtuaCusto() {
		
		// Header date used to pick cost rows; DTNEG unless the parameter names another field.
		String dtPAtuaCusto = ComercialUtils.getCampoParaAtuaCusto(this.paramCampoDtAtualizacaoCusto);
		
		if (StringUtils.isEmpty(dtPAtuaCusto)) {
			return "TGFCAB.DTNEG";
		} else {
			return "TGFCAB." + dtPAtuaCusto;
		}
	}

	private void adicionaExistsProdutoComCusto(NativeSql sql) {
		// Keeps only items that have a cost row on or before the cost date.
		sql.appendSql(" AND EXISTS (");
		sql.appendSql("    SELECT 1 FROM TGFCUS CUS");
		sql.appendSql("             WHERE CUS.CODPROD = ITE.CODPROD ");
		sql.appendSql("              AND CUS.DTATUAL <= ").appendSql(getDtPAtuaCusto()).appendSql(") ");
	}

    /**
     * Monta a NativeSql de gasto fixo
     */
    private NativeSql buildQueGastoFixo(EntityDAO.CompiledCriteria filtro, GerenteOnLineConfig config) throws Exception {
        // Builds four UNION ALL branches summing expense titles (RECDESP -1, not provisional): no
        // rateio, financial rateio, note rateio and automatic-criterion rateio. The NOT EXISTS
        // clauses keep each title to one branch.
        NativeSql sql = new NativeSql(jdbc);
        // The join flag is saved and turned off while building, then restored at the end;
        // filtersGOL must not be null here.
        boolean fazJoinComTGFITE = filtersGOL.isFazJoinComTGFITE();
        filtersGOL.setFazJoinComTGFITE(false); // Desliga o join com TGFITE durante a montagem destas consultas
        sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(") AS TOTAL");
        sql.appendSql(" FROM TGFFIN");
        sql.appendSql("/* ${tabelas}[0] */");
        sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
        sql.appendSql(" AND TGFFIN.RECDESP = -1");
        // Branch 1: titles with no financial or note rateio and no automatic criterion, counted at
        // full value.
        sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA AND TGFFIN.NUNOTA IS NOT NULL))");
        sql.appendSql(" AND NOT EXISTS (SELECT CRI.CODNAT FROM TGFCRI CRI WHERE CRI.AUTOMATICO = 'S' AND CRI.CODNAT = TGFFIN.CODNAT AND CRI.CODCENCUS = TGFFIN.CODCENCUS AND CRI.CODPROJ = TGFFIN.CODPROJ)");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${tabelas}[0] */");
            filtersGOL.addWhereGastoFixo(sql, true);
        }
        // Date condition on the TGFFIN column chosen by paramDataMargem.
        sql.appendSql(filtroData);

        // The filter is applied against the branch's table marker so its joins land in that
        // branch.
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[0] */");

        sql.appendSql(" UNION ALL ");

        // Nas consultas com rateio, as colunas comuns do filtro passam a apontar para a TGFRAT (alias RAT)
        if (filtro != null) {
        	// From here on the filter's shared columns point to RAT. The compiled filter object is
        	// changed in place, so the caller's filter keeps the RAT form.
        	String whereTGFRAT = replaceAliasFinToRat(filtro.getWhere());
        	filtro.setWhere(whereTGFRAT);
        }
  
        // Branch 2: titles with financial rateio (origin F), weighted by PERCRATEIO; 1000 at 40%
        // adds 400.
        sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
        sql.appendSql(" FROM TGFFIN");
        sql.appendSql(" , TGFRAT RAT");
        sql.appendSql("/* ${tabelas}[1] */");
        sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
        sql.appendSql(" AND TGFFIN.RECDESP = -1");
        sql.appendSql(" AND RAT.ORIGEM = 'F'");
        sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUFIN");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${tabelas}[1] */");
            filtersGOL.addWhereGastoFixo(sql, true);
        }
        sql.appendSql(filtroData);

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[1] */");

        sql.appendSql(" UNION ALL ");

        sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
        sql.appendSql(" FROM TGFFIN");
        sql.appendSql(", TGFRAT RAT");
        sql.appendSql("/* ${tabelas}[2] */");
        sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
        sql.appendSql(" AND TGFFIN.RECDESP = -1");
        // Branch 3: note-origin rateio (E) for titles with a note and no financial rateio.
        sql.appendSql(" AND TGFFIN.NUNOTA IS NOT NULL");
        sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN)");
        sql.appendSql(" AND RAT.ORIGEM = 'E'");
        sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUNOTA");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${tabelas}[2] */");
            filtersGOL.addWhereGastoFixo(sql, true);
        }
        sql.appendSql(filtroData);

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[2] */");

        sql.appendSql(" UNION ALL ");

        sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
        sql.appendSql(" FROM TGFFIN");
        sql.appendSql(", TGFCRI CRI");
        sql.appendSql(", TGFRAT RAT");
        sql.appendSql("/* ${tabelas}[3] */");
        sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
        sql.appendSql(" AND TGFFIN.RECDESP = -1");
        // Branch 4: titles with neither rateio, spread by their automatic criterion's rateio
        // (origin C).
        sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA))");
        sql.appendSql(" AND CRI.AUTOMATICO = 'S'");
        sql.appendSql(" AND CRI.CODNAT = TGFFIN.CODNAT");
        sql.appendSql(" AND CRI.CODCENCUS = TGFFIN.CODCENCUS");
        sql.appendSql(" AND CRI.CODPROJ = TGFFIN.CODPROJ");
        sql.appendSql(" AND RAT.ORIGEM = 'C'");
        sql.appendSql(" AND RAT.NUFIN = CRI.CODCRITERIO");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${tabelas}[3] */");
            filtersGOL.addWhereGastoFixo(sql, true);
        }
        sql.appendSql(filtroData);
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[3] */");

        // Volta o valor original do atributo filtersGOL.fazJoinComTGFITE
        filtersGOL.setFazJoinComTGFITE(fazJoinComTGFITE);

        return sql;
    }

    private String replaceAliasFinToRat(String expression) {
        // Example: "TGFFIN.CODNAT = 10" becomes "RAT.CODNAT = 10"; empty input is returned as is.
        if (StringUtils.isEmpty(expression)) {
            return expression;
        }
        StringBuffer buf = new StringBuffer(expression);
        for (String column : colunasTGFRATeTGFFIN) {
            StringUtils.replaceString("TGFFIN." + column, "RAT." + column, buf);
        }
        return buf.toString();
    }

    private NativeSql buildQueDepreciacaoProvisao(EntityDAO.CompiledCriteria filtro) throws Exception {
        // Sums accounting entries for depreciation or provision in the period, with signs per
        // account group, narrowed by companies, cost centres, projects and the user filter.
        NativeSql sql = new NativeSql(jdbc);
        StringBuffer where = new StringBuffer();
        sql.appendSql("SELECT SUM(CASE ");
        // Groups 01 to 03 count 'R' entries as positive and others as negative: 100 'R' gives +100
        // and 100 'D' gives −100.
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '01' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '02' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '03' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        // Other groups produce NULL, which SUM ignores.
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '04' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * -1) ELSE (TCBLAN.VLRLANC * 1) END) ");
        sql.appendSql(" END) AS TOTAL"); // no grupo '04' o sinal é o inverso dos demais
        sql.appendSql(" FROM TCBLAN, TCBPLA PLA");  // TCBPLA -> entidade PlanoConta
        sql.appendSql(" ").appendSql("/* ${tabelas} */");
        sql.appendSql(" WHERE TCBLAN.REFERENCIA >= :DTINI AND TCBLAN.REFERENCIA <= :DTFIN");
        sql.appendSql("/* ${filtersGOL} */");  // substituído pelos filtros de empresa, CR e projeto
        sql.appendSql(" AND TCBLAN.CODCTACTB = PLA.CODCTACTB");
        /* Adiciona filtros de empresa, CR e projeto */
        if (filtersGOL.getEmpresas() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODEMP", filtersGOL.getEmpresas()));
        }
        // Empresas, CRs and projects each add a quoted IN list when set.
        if (filtersGOL.getCRs() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODCENCUS", filtersGOL.getCRs()));
        }
        if (filtersGOL.getProjetos() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODPROJ", filtersGOL.getProjetos()));
        }
        // The filter text replaces the marker placed before the join condition.
        StringUtils.replaceString("/* ${filtersGOL} */", where.toString(), sql.getSqlBuf());

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro);
        return sql;
    }

    private double executeQueDistGastoFixo(NativeSql sql, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        // Aqui a data inicial e final ajustadas conforme o tipo de custo fixo
        Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(dtInicial.getTime()));
        // Widens the period to whole months before binding it; both the financial and accounting
        // queries use it.
        Timestamp dtFin = null;

        // Type 1 uses earlier months: a period from the middle of month 4 to the middle of month 6
        // is queried from the start of month 3 to the end of month 5.
        if (paramTipoCustoFixo.intValue() == 1) {
            // Tipo 1: período deslocado para o mês anterior
            Calendar cal = new GregorianCalendar();
            cal.setTime(dtIni);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dtIni = new Timestamp(TimeUtils.getMonthStart(cal.getTimeInMillis()));
            
            cal.setTimeInMillis(TimeUtils.getMonthStart(dtFinal.getTime()));
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dtFin = new Timestamp(cal.getTimeInMillis());
        } else {
            // Other types use whole months, from the start of the first month to the end of the
            // last.
            dtFin = new Timestamp(TimeUtils.getMonthEnd(dtFinal.getTime()));
        }
        sql.setNamedParameter("DTINI", dtIni);

        sql.setNamedParameter("DTFIN", dtFin);

        double total = 0;
        ResultSet rset = sql.executeQuery();
        // Adds all rows, one per UNION branch; SQL NULL reads as 0.
        while (rset.next()) {
            total += rset.getDouble(1);
        }
        return total;
    }

    private DadosGastoFixo processarGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        // Runs the fixed-expense, depreciation and provision queries for the common, service,
        // own-manufacture and other categories, adding each into its category and the overall
        // total.
        DadosGastoFixo dados = new DadosGastoFixo();

        // Aliases expected by the compiled filters: RAT and CRI for expenses, PLA for accounting
        // entries.
        Map<String, String> manualAliasGastoFixo = new HashMap<String, String>();
        manualAliasGastoFixo.put("RateioRecDesp", "RAT");
        manualAliasGastoFixo.put("CriterioRateio", "CRI");

        Map<String, String> manualAliasDepreciacao = new HashMap<String, String>();
        manualAliasDepreciacao.put("PlanoConta", "PLA");

        // Twelve filters are loaded, three kinds for each of four categories; a missing filter
        // loads as null.
        EntityDAO.CompiledCriteria filtroGastoFixo = config.loadFilter("_filtro.gasto.fixo", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
        EntityDAO.CompiledCriteria filtroGastoFixoServicos = config.loadFilter("_filtro.gasto.fixo.servicos", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
        EntityDAO.CompiledCriteria filtroGastoFixoFabricacaoPropria = config.loadFilter("_filtro.gasto.fixo.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
        EntityDAO.CompiledCriteria filtroGastoFixoProdutosDeOutros = config.loadFilter("_filtro.gasto.fixo.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroDepreciacao = config.loadFilter("_filtro.depreciacao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroDepreciacaoServicos = config.loadFilter("_filtro.depreciacao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroDepreciacaoFabricacaoPropria = config.loadFilter("_filtro.depreciacao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroDepreciacaoProdutosDeOutros = config.loadFilter("_filtro.depreciacao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroProvisao = config.loadFilter("_filtro.provisao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroProvisaoServicos = config.loadFilter("_filtro.provisao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroProvisaoFabricacaoPropria = config.loadFilter("_filtro.provisao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroProvisaoProdutosDeOutros = config.loadFilter("_filtro.provisao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        // filtros de depreciacao e provisao -> tabela com alias 'PLA' (TCBPLA)

        // Gasto Fixo comum
        NativeSql sqlGastoFixo = buildQueGastoFixo(filtroGastoFixo, config);
        // The common fixed-expense query always runs, even with a null filter; each of the other
        // eleven runs only when its filter exists.
        double resultadoGastoFixo = executeQueDistGastoFixo(sqlGastoFixo, dtInicial, dtFinal);
        dados.totalPontoEquilibrio += resultadoGastoFixo;
        dados.totalComum += resultadoGastoFixo;
        dados.gastoFixoComum = resultadoGastoFixo;

        // Depreciacao comum
        if (filtroDepreciacao != null) {
            // Each query builder gets its own NativeSql, and the period is widened inside
            // executeQueDistGastoFixo.
            NativeSql sqlDepreciacao = buildQueDepreciacaoProvisao(filtroDepreciacao);
            double resultadoDepreciacao = executeQueDistGastoFixo(sqlDepreciacao, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacao;
            dados.totalComum += resultadoDepreciacao;
            dados.depreciacaoComum = resultadoDepreciacao;
        }

        // Provisao comum
        if (filtroProvisao != null) {
            NativeSql sqlProvisao = buildQueDepreciacaoProvisao(filtroProvisao);
            double resultadoProvisao = executeQueDistGastoFixo(sqlProvisao, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisao;
            dados.totalComum += resultadoProvisao;
            dados.provisaoComum = resultadoProvisao;
        }

        // Gasto Fixo de servicos
        if (filtroGastoFixoServicos != null) {
            NativeSql sqlGastoFixoServicos = buildQueGastoFixo(filtroGastoFixoServicos, config);
            double resultadoGastoFixoServicos = executeQueDistGastoFixo(sqlGastoFixoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoServicos;
            dados.totalServico += resultadoGastoFixoServicos;
            dados.gastoFixoServico = resultadoGastoFixoServicos;
        }

        // Depreciacao de servicos
        if (filtroDepreciacaoServicos != null) {
            NativeSql sqlDepreciacaoServicos = buildQueDepreciacaoProvisao(filtroDepreciacaoServicos);
            double resultadoDepreciacaoServicos = executeQueDistGastoFixo(sqlDepreciacaoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoServicos;
            dados.totalServico += resultadoDepreciacaoServicos;
            dados.depreciacaoServico = resultadoDepreciacaoServicos;
        }

        // Provisao de servicos
        if (filtroProvisaoServicos != null) {
            NativeSql sqlProvisaoServicos = buildQueDepreciacaoProvisao(filtroProvisaoServicos);
            double resultadoProvisaoServicos = executeQueDistGastoFixo(sqlProvisaoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisaoServicos;
            dados.totalServico += resultadoProvisaoServicos;
            dados.provisaoServico = resultadoProvisaoServicos;
        }

        // Gasto Fixo de fabricacao propria
        if (filtroGastoFixoFabricacaoPropria != null) {
            NativeSql sqlFabricacaoPropria = buildQueGastoFixo(filtroGastoFixoFabricacaoPropria, config);
            double resultadoGastoFixoFabricacaoPropria = executeQueDistGastoFixo(sqlFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoFabricacaoPropria;
            dados.totalFabricacaoPropria += resultadoGastoFixoFabricacaoPropria;
            dados.gastoFixoFabricacaoPropria = resultadoGastoFixoFabricacaoPropria;
        }

        // Depreciacao fabricacao propria
        if (filtroDepreciacaoFabricacaoPropria != null) {
            NativeSql sqlDepreciacaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroDepreciacaoFabricacaoPropria);
            double resultadoDepreciacaoFabricacaoPropria = executeQueDistGastoFixo(sqlDepreciacaoFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoFabricacaoPropria;
            dados.totalFabricacaoPropria += resultadoDepreciacaoFabricacaoPropria;
            dados.depreciacaoFabricacaoPropria = resultadoDepreciacaoFabricacaoPropria;
        }

        // Provisao fabricacao propria
        if (filtroProvisaoFabricacaoPropria != null) {
            NativeSql sqlProvisaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroProvisaoFabricacaoPropria);
            double reultadoProvisaoFabricacaoPropria = executeQueDistGastoFixo(sqlProvisaoFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += reultadoProvisaoFabricacaoPropria;
            dados.totalFabricacaoPropria += reultadoProvisaoFabricacaoPropria;
            dados.provisaoFabricacaoPropria = reultadoProvisaoFabricacaoPropria;
        }

        // Gasto Fixo de produto de outros
        if (filtroGastoFixoProdutosDeOutros != null) {
            NativeSql sqlGastoFixoProdutosOutros = buildQueGastoFixo(filtroGastoFixoProdutosDeOutros, config);
            double resultadoGastoFixoProdutosOutros = executeQueDistGastoFixo(sqlGastoFixoProdutosOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoProdutosOutros;
            dados.totalOutros += resultadoGastoFixoProdutosOutros;
            dados.gastoFixoOutros = resultadoGastoFixoProdutosOutros;
        }

        // Depreciacao de produtos de outros
        if (filtroDepreciacaoProdutosDeOutros != null) {
            NativeSql sqlDepreciacaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroDepreciacaoProdutosDeOutros);
            double resultadoDepreciacaoProdutosOutros = executeQueDistGastoFixo(sqlDepreciacaoProdutosDeOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoProdutosOutros;
            dados.totalOutros += resultadoDepreciacaoProdutosOutros;
            dados.depreciacaoOutros = resultadoDepreciacaoProdutosOutros;
        }

        // Provisao de produtos de outros
        if (filtroProvisaoProdutosDeOutros != null) {
            NativeSql sqlProvisaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroProvisaoProdutosDeOutros);
            double resultadoProvisaoProdutosOutros = executeQueDistGastoFixo(sqlProvisaoProdutosDeOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisaoProdutosOutros;
            dados.totalOutros += resultadoProvisaoProdutosOutros;
            dados.provisaoOutros = resultadoProvisaoProdutosOutros;
        }

        return dados;
    }

    public double ajustarValor(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFin, double vlrFaturamento, double vlrMargemContribuicao, double valorAjustado, boolean calculaMargemContribuicao)
      throws Exception
    {
      // Percentage-based fixed cost (type 0) returns valorAjustado unchanged; otherwise the
      // fixed-cost queries run for the period.
      if (this.paramTipoCustoFixo.intValue() > 0)
      {
        DadosGastoFixo dadosGF = processarGastoFixo(config, dtIni, dtFin);
        double perc = 0.0D;
        // A percentage is computed only for proportional allocation with non-zero revenue.
        if (this.paramRateio.intValue() == 1) {
          perc = 0.0D;
        }
        else if (this.paramRateio.intValue() == 2) {
          perc = 0.0D;
        }
        else if (vlrFaturamento == 0.0D) {
          perc = 0.0D;
        }
        else {
          // Example: total 3000 over revenue 60000 gives 0.05.
          perc = dadosGF.totalPontoEquilibrio / vlrFaturamento;
        }

        // Profit is margin minus revenue times perc, which equals margin minus the total whenever
        // revenue is non-zero (9000 − 3000 = 6000); with zero revenue, proportional mode subtracts
        // nothing.
        if (calculaMargemContribuicao)
        {
          // Linear modes subtract the full total from the margin.
          if (this.paramRateio.intValue() == 0)
            valorAjustado = vlrMargemContribuicao - vlrFaturamento * perc;
          else
            valorAjustado = vlrMargemContribuicao - dadosGF.totalPontoEquilibrio;
        }
        else if (this.paramRateio.intValue() == 0)
          valorAjustado = vlrFaturamento * perc;
        else {
          // The fixed-cost share is the full total in linear modes, and revenue times perc in
          // proportional mode.
          valorAjustado = dadosGF.totalPontoEquilibrio;
        }
      }
      return valorAjustado;
    }

    public static String getCusVarTit()
    {
      // LEFT JOIN giving one VALOR per note: for each title, percentage times amount plus fixed
      // amount times 100, summed over the note's titles.
      StringBuffer sb = new StringBuffer();

      sb.append(" LEFT JOIN (SELECT FIN.NUNOTA, SUM((nullValue(TIT.PERCCUSVAR,0) * FIN.VLRDESDOB) + (nullValue(TIT.VLRCUSVAR,0) * 100)) AS VALOR");
      sb.append("\t  FROM TGFFIN FIN");
      sb.append("\t\t  ,TGFTIT TIT");
      sb.append("   WHERE FIN.CODTIPTIT = TIT.CODTIPTIT");
      sb.append("   GROUP BY FIN.NUNOTA) CUSVARTIT ON CUSVARTIT.NUNOTA = TGFCAB.NUNOTA ");

      return sb.toString();
    }

    public boolean getParamTemCusVarTit() {
      return this.paramTemCusVarTit;
    }

    public String getIcms()
    {
      return this.icms;
    }

    private BigDecimal calculaComissao(DynamicVO notaVO)
      throws Exception
    {
      // The note is reloaded by primary key to read its header commission.
      DynamicVO notaComComissaoVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));
      BigDecimal percCom = notaComComissaoVO.asBigDecimal("COMISSAO");

      // A positive header commission is returned as is.
      if ((percCom != null) && (percCom.doubleValue() > 0.0D)) {
        return percCom;
      }
      String tipoCalculo = notaVO.asString("TipoOperacao.ATUALCOM");
      Collection tipoVendedorCol = new ArrayList();

      // The TOP's ATUALCOM must be a substring of "L-P"; empty or other values give null, so
      // buildComissao falls back to the header columns.
      if ((StringUtils.isEmpty(tipoCalculo)) || ("L-P".indexOf(tipoCalculo) < 0))
      {
        return null;
      }

      // L uses the note's vendor, P the partner's vendor.
      if ("L".equals(tipoCalculo))
        tipoVendedorCol = Arrays.asList(new ComissaoFormulaHelper.TipoVendedor[] { ComissaoFormulaHelper.TipoVendedor.VENDEDOR_NOTA });
      else if ("P".equals(tipoCalculo)) {
        tipoVendedorCol = Arrays.asList(new ComissaoFormulaHelper.TipoVendedor[] { ComissaoFormulaHelper.TipoVendedor.VENDEDOR_PARCEIRO });
      }

      Collection numerosNotas = Arrays.asList(new BigDecimal[] { notaVO.asBigDecimal("NUNOTA") });
      // Calculation-only run for this single note, over a period from the epoch to now.
      ComissaoFormulaHelper helper = new ComissaoFormulaHelper();
      helper.setApenasCalculo(true);
      helper.setNotas(numerosNotas);
      helper.setTiposVendedores(tipoVendedorCol);
      helper.setPeriodo(new Timestamp(0L), TimeUtils.getNow());
      java.util.Map mc = helper.calcularComissoes();

      // Returns the computed percentage, or null when the helper returns nothing for the note.
      if (mc != null) {
        ComissaoFormulaHelper.ComissaoNota cm = (ComissaoFormulaHelper.ComissaoNota)mc.get(notaVO.asBigDecimal("NUNOTA"));

        if (cm != null) {
          return cm.percComissao;
        }
      }
      return null;
    }

    public static String getLeftJoinImpostos(String nomeCampoData, boolean addFilterByDate, boolean useOnlyDate)
    {
      // Derived table TDIN per item: one count column per tax code and TOTIMP, the sum of values
      // for the listed codes. The PIS, CSL and similar expressions compare these counts with 0.
      StringBuilder sb = new StringBuilder();
      sb.append(" LEFT JOIN ");
      sb.append(" (SELECT ");
      sb.append("     DIN.NUNOTA, ");
      sb.append(" \tDIN.SEQUENCIA, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 6 THEN 1 ELSE 0 END) AS PIS, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 7 THEN 1 ELSE 0 END) AS COFINS, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 9 THEN 1 ELSE 0 END) AS CSL, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 10 THEN 1 ELSE 0 END) AS IRPJ, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 11 THEN 1 ELSE 0 END) AS CPP, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP IN(4, 5, 6, 7, 8, 9, 10, 11) THEN DIN.VALOR ELSE 0 END) AS TOTIMP ");
      sb.append("  FROM TGFDIN DIN ");

      // The optional date filter joins the note header as C and limits it by the given column.
      if (addFilterByDate)
      {
        sb.append("  INNER JOIN TGFCAB C ON(C.NUNOTA = DIN.NUNOTA) ");
        sb.append("  WHERE ");

        // Writes :DT.INI and :DT.FIN, which the five-argument overload renames; with useOnlyDate,
        // both sides are cut to the date.
        if (!useOnlyDate)
          sb.append(" C.").append(nomeCampoData).append(" >= :DT.INI AND C.").append(nomeCampoData).append(" <= :DT.FIN ");
        else {
          sb.append(" onlyDate(C.").append(nomeCampoData).append(") >= onlyDate(:DT.INI) AND onlyDate(C.").append(nomeCampoData).append(") <= onlyDate(:DT.FIN) ");
        }

        // With the date filter, the tax codes are limited as well; without it, all TGFDIN rows are
        // grouped.
        sb.append(" AND DIN.CODIMP IN(4, 5, 6, 7, 8, 9, 10, 11) ");
      }

      // One TDIN row per note and item, joined to ITE.
      sb.append("  GROUP BY DIN.NUNOTA, DIN.SEQUENCIA ");
      sb.append(" ) TDIN ON(TDIN.NUNOTA = ITE.NUNOTA AND TDIN.SEQUENCIA = ITE.SEQUENCIA) ");

      return sb.toString();
    }

    public static String getLeftJoinImpostos(String nomeCampoData, String nomeCampoDtIni, String nomeCampoDtFin, boolean addFilterByDate, boolean useOnlyDate)
    {
      String leftJoin = getLeftJoinImpostos(nomeCampoData, addFilterByDate, useOnlyDate);

      // Example: ("DTNEG", "DTINI", "DTFIN", true, false) gives "C.DTNEG >= :DTINI AND C.DTNEG <=
      // :DTFIN".
      return leftJoin.replace("DT.INI", nomeCampoDtIni).replace("DT.FIN", nomeCampoDtFin);
    }

    public static String getLeftJoinImpostos()
    {
      // No date filter, so the column name is not used.
      return getLeftJoinImpostos(null, false, false);
    }

    public static String getLeftJoinComissaoMultipla()
    {
      // Sums PERCCOM per note as CCM, the source for commission type 1 with multiple commissions.
      StringBuilder sb = new StringBuilder();
      sb.append(" LEFT JOIN ");
      sb.append(" \t( SELECT TGFCCM.NUNOTA, SUM(nullValue(TGFCCM.PERCCOM,0)) AS PERCCOM ");
      sb.append("\t      FROM TGFCCM ");
      sb.append("\t\t  GROUP by TGFCCM.NUNOTA");
      sb.append("\t\t ) CCM ON CCM.NUNOTA = TGFCAB.NUNOTA ");

      return sb.toString();
    }

    public void getFromCustoVariavel(NativeSql sql)
      throws Exception
    {
      // On dialect 1 only, adds the FROM tables that the joined form of cusVarParc and cusVarReg
      // needs; getWhereCustoVariavel must add the matching conditions.
      if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)
      {
        if ((this.paramTemCusVarReg) && (!this.paramRegiaoPorVend)) {
          sql.appendSql(", TGFPAR ");
          sql.appendSql(", TSIREG REG ");
        }
        else {
          if (this.paramTemCusVarParc) {
            sql.appendSql(", TGFPAR ");
          }
          if (this.paramTemCusVarReg)
            sql.appendSql(", TSIREG REG ");
        }
      }
    }

    public void getWhereCustoVariavel(NativeSql sql) throws Exception
    {
      // Join conditions matching getFromCustoVariavel: the partner's region in the merged case,
      // the vendor's region otherwise.
      if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)
      {
        if ((this.paramTemCusVarReg) && (!this.paramRegiaoPorVend)) {
          sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
          sql.appendSql(" AND REG.CODREG = TGFPAR.CODREG ");
        }
        else {
          if (this.paramTemCusVarParc) {
            sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
          }
          if (this.paramTemCusVarReg)
            sql.appendSql(" AND REG.CODREG = TGFVEN.CODREG ");
        }
      }
    }

    public Map<String, Map> getMargemContribuicao(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
      throws Exception
    {
      // Builds the user's config and groups by day or month according to agrupamentoDiario.
      GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

      Map result = null;
      result = getMargemContribuicao(config, dtIni, dtFim, this.agrupamentoDiario ? "DIA" : "MES");

      for (Iterator iter = result.values().iterator(); iter.hasNext(); )
      {
        Map valores = (Map)iter.next();
        double mc = ((Double)valores.get("MARGEMCONTRIB")).doubleValue();
        double faturamento = ((Double)valores.get("FATURAMENTO")).doubleValue();

        // Adds margin over revenue in percent: 136.75 over 1000 gives 13.675; zero revenue gives
        // 100.
        if (faturamento != 0.0D)
          valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", mc / faturamento * 100.0D);
        else {
          valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", 100.0D);
        }
      }
      return result;
    }

    public Map<String, Map> getMargemContribuicaoConsolidada(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
      throws Exception
    {
      return getMargemContribuicaoConsolidada(dtIni, dtFim, codUsu, null);
    }

    public Map<String, Map> getMargemContribuicaoConsolidada(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu, String groupBy)
      throws Exception
    {
      // Consolidated margin from TGFMGC: applies consolidation settings, builds the query from a
      // resource, adds joins, filters and grouping, then hands the rows to the same builders as
      // the live path.
      GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

      // Configuration values present in the consolidation record replace the fixed-cost fields,
      // and the change stays on this instance for later calls.
      DynamicVO configConsolidacao = this.filtersGOL.getConfigConsolidacaoVO();
      if (configConsolidacao != null) {
        config.setCodConfigConsolidacao(this.filtersGOL.getCodConfigConsolidacao().longValue());
        this.paramTipoCustoFixo = (configConsolidacao.asBigDecimal("FORMGASTOFIX") == null ? this.paramTipoCustoFixo : configConsolidacao.asBigDecimal("FORMGASTOFIX"));
        this.paramPercCustoFixo = (configConsolidacao.asBigDecimal("PERCUSTOFIX") == null ? this.paramPercCustoFixo : configConsolidacao.asBigDecimal("PERCUSTOFIX"));
        this.paramRateio = (configConsolidacao.asBigDecimal("RATGASTOFIX") == null ? this.paramRateio : configConsolidacao.asBigDecimal("RATGASTOFIX"));
        this.paramDataMargem = (configConsolidacao.asBigDecimal("TIPDTGASTOFIX") == null ? this.paramDataMargem : configConsolidacao.asBigDecimal("TIPDTGASTOFIX"));
      }
      NativeSql sql = new NativeSql(this.jdbc);

      // Turnover and configurable queries use their own resource.
      if ((!this.isAnaliseGiroProduto) && (this.margemContribuicaoConfigurable == null))
        sql.loadSql(getClass(), "queGridVendConsolidado.sql");
      else {
        sql.loadSql(getClass(), "queGridVendConsolidadoAnaliseGiro.sql");
      }
      String date = null;
      // Day or month expression on the reference date.
      if (this.agrupamentoDiario)
        date = "onlydate(TGFMGC.REFERENCIA)";
      else {
        date = "truncMonth(TGFMGC.REFERENCIA)";
      }
      // Without groupBy, the yearMonth column becomes DATA; with groupBy it is removed from the
      // select list.
      if (groupBy == null)
      {
        StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES", date + " DATA", sql.getSqlBuf());
      }
      else
        StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
      // Tells the filters to target the consolidated table; the flag stays set after this call.
      this.filtersGOL.setUsaTabelaConsolidada(true);
      Map configJoins;
      if (this.margemContribuicaoConfigurable != null) {
        configJoins = this.margemContribuicaoConfigurable.getConfigJoinsMC(this.tipoAnalise);
        this.filtersGOL.setConfigJoins(configJoins);
      }

      // Joins, user filters and consolidation configuration filters are added in that order, then
      // the reference date range.
      this.filtersGOL.addJoins(sql);
      this.filtersGOL.addWhere(sql);
      this.filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
      sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DTINI ");
      sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DTFIN ");

      GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
      String camposGroupBy;
      // Joins are added only for the tables the grouping mentions, plus product in turnover mode
      // and vendor when filtering by manager.
      if (groupBy != null)
      {
        if (groupBy.contains("TGFPAR")) {
          this.filtersGOL.addJoinWhereParceiro(sql);
        }
        if (groupBy.contains("CODPARCFORN")) {
          this.filtersGOL.addJoinWhereProduto(sql);
        }
        if ((groupBy.contains("TGFPRO")) || (this.isAnaliseGiroProduto)) {
          this.filtersGOL.addJoinWhereProduto(sql);
        }
        if (groupBy.contains("TGFGRU")) {
          this.filtersGOL.addJoinWhereGrupoProduto(sql);
        }
        if ((groupBy.contains("TGFVEN")) || (this.filtersGOL.filtraPorGerente())) {
          this.filtersGOL.addJoinWhereVendedor(sql, this.filtersGOL.filtraPorGerente());
        }
        if (groupBy.contains("TGFTPP")) {
          this.filtersGOL.joinWherePerfil(sql);
        }

        this.filtersGOL.conditionalJoinWhereTop(sql);

        if (this.margemContribuicaoConfigurable != null) {
          this.margemContribuicaoConfigurable.editQueryMC(sql, config, dtIni, dtFim, this.tipoAnalise, groupBy);
        }
        else {
          // Trimmed brand gets the alias MARCA, which the builders read.
          camposGroupBy = "trim(TGFPRO.MARCA)".equals(groupBy) ? "trim(TGFPRO.MARCA) as MARCA" : groupBy;

          // Each insertion re-adds the marker, so later fields can still be inserted after it.
          StringUtils.replaceString("/* ${campos} */", (this.isAnaliseGiroProduto ? "" : ", ") + camposGroupBy + "/* ${campos} */", sql.getSqlBuf(), false);

          if ((groupBy != null) && (groupBy.contains("CODPARCFORN")))
            StringUtils.replaceString("/* ${campos} */", ", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC /* ${campos} */", sql.getSqlBuf(), false);
          // Turnover fields go in last, along with the turnover filter and conditions on RECDESP =
          // 0 and a positive quantity.
          if (this.isAnaliseGiroProduto) {
            StringBuffer giroProdutoFields = buildGiroProdutosFieldsConsolidado();
            StringUtils.replaceString("/* ${campos} */", ", " + giroProdutoFields + "/* ${campos} */", sql.getSqlBuf(), false);
            sql.appendSql(this.filtroDesempenhoProdutos);

            sql.appendSql(" AND TGFMGC.RECDESP = 0 ");
            sql.appendSql(" AND TGFMGC.QTDNEGTOTAL > 0 ");
          }
        }
      }
      // A configurable defines its own grouping.
      if (this.margemContribuicaoConfigurable == null) {
        if (groupBy == null)
        {
          sql.appendSql(" GROUP BY " + date);
          sql.appendSql(" ORDER BY " + date);
        } else {
          sql.appendSql(" GROUP BY " + groupBy);
        }
      }

      // With purchases, ", GOLSINAL" is appended to the clause the query ends with and to the
      // select list; the sign filter is then widened or switched.
      if (this.buscarCompras) {
        if (!this.isAnaliseGiroProduto) {
          sql.appendSql(", GOLSINAL ");
          StringUtils.replaceString("/* ${campos} */", ", GOLSINAL /* ${campos} */", sql.getSqlBuf(), false);
        }

        if (this.buscarVendas) {
          StringUtils.replaceString("TGFMGC.GOLSINAL = -1", "TGFMGC.GOLSINAL IN (-1, 1)", sql.getSqlBuf());
        }
        else {
          StringUtils.replaceString("TGFMGC.GOLSINAL = -1", "TGFMGC.GOLSINAL = 1", sql.getSqlBuf());
        }
      }

      // Turnover results are ordered by month for the chart and by groupBy otherwise; group
      // analysis is rolled up by mask.
      if (this.isAnaliseGiroProduto) {
        if (this.tipoAnalise == VendasGOLSPBean.TipoAnalise.GRAFICO_EVOLUTIVO)
          sql.appendSql(" ORDER BY yearMonth(TGFMGC.REFERENCIA) ");
        else {
          sql.appendSql(" ORDER BY " + groupBy);
        }
        if (this.tipoAnalise == VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {
          String[] camposGeral = new String[] { "VALORCOMPRA", "QTDNEGCOMPRA", "VALORDEVCOMPRA", "QTDDEVCOMPRA", "PESOCOMPRA", "PESODEVCOMPRA", "VALORVENDA", "QTDNEGVENDA", "VALORDEVVENDA", "QTDDEVVENDA", "PESOVENDA", "PESODEVVENDA" };
          groupVendasGrupoGiroProdutos(sql, this.filtersGOL.getAgrupamentoMascara(), camposGeral, " (COUNT(DISTINCT CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES ");
        }
      }

      // Dates are bound as given, without the day-start and day-end adjustment of the live path.
      sql.setNamedParameter("DTINI", dtIni);
      sql.setNamedParameter("DTFIN", dtFim);

      ResultSet rset = sql.executeQuery();
      Map result = new LinkedHashMap();

      // Builder choice matches the live path: configurable, groupBy, then day or month.
      if (this.margemContribuicaoConfigurable != null) {
        this.margemContribuicaoConfigurable.buildResult(result, rset, dtIni, dtFim, config, this.tipoAnalise, groupBy);
      }
      else if (groupBy != null) {
        processMargemContribuicaoGroupBy(config, dtIni, dtFim, result, rset, groupBy);
      }
      else if (this.agrupamentoDiario) {
        getMargemContribuicaoDia(config, dtIni, dtFim, result, rset);
      }
      else {
        getMargemContribuicaoMes(config, dtIni, dtFim, result, rset);
      }

      // Grouped results are returned without the percentage column.
      if (groupBy != null) {
        return result;
      }
      // Same margin-over-revenue percentage as the live entry point.
      for (Iterator iter = result.values().iterator(); iter.hasNext(); )
      {
        Map valores = (Map)iter.next();
        double mc = ((Double)valores.get("MARGEMCONTRIB")).doubleValue();
        double faturamento = ((Double)valores.get("FATURAMENTO")).doubleValue();

        if (faturamento != 0.0D)
          valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", mc / faturamento * 100.0D);
        else {
          valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", 100.0D);
        }
      }
      return result;
    }

    public Collection<Object[]> getDistribuicaoGF(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception
    {
      GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

      return getDistribuicaoGastoFixo(config, dtIni, dtFim);
    }

    public Collection<Object[]> getDetalhamentoGF(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu, String tipo) throws Exception
    {
      GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
      return getDetalhamentoGastoFixo(config, dtIni, dtFim, tipo);
    }

    public void setAgrupamentoDiario(boolean agrupamentoDiario)
    {
      this.agrupamentoDiario = agrupamentoDiario;
    }

    public void setBuscarCompras(boolean buscarCompras)
    {
      this.buscarCompras = buscarCompras;
    }

    public void setBuscarVendas(boolean buscarVendas)
    {
      this.buscarVendas = buscarVendas;
    }

    public MargemContribuicaoConfigurable getMargemContribuicaoConfigurable() {
      return this.margemContribuicaoConfigurable;
    }

    public void setMargemContribuicaoConfigurable(MargemContribuicaoConfigurable margemContribuicaoConfigurable) {
        this.margemContribuicaoConfigurable = margemContribuicaoConfigurable;
    }

    public static String getTOT_ITE_BRUTO() throws Exception{
        // Read on each call, so a parameter change applies to expressions built afterwards.
        if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")){
            return "(ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRSUBST + ITE.VLRIPI)";
        } else {
            return "(ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRSUBST + ITE.VLRIPI)";
        }
    }

    public static String getTOT_ITE() throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")){
            return "((ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
        } else {
            return "((ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
        }
    }

    public static String getTOT_ITE_BRUTO_SEM_ST() throws Exception{
        if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")){
            return "(ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRIPI)";
        } else {
            return "(ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRIPI)";
        }
    }

    private void appendConfigNatRecDesp(StringBuffer sql){
        // Replaces the placeholder with two conditions on the date chosen by the nature's
        // PIS/COFINS regime.
        StringBuilder where = new StringBuilder();
        appendWhereDateAfterCase(where, ">= :DTINI\n");
        appendWhereDateAfterCase(where, "<= :DTFIN\n");
        StringUtils.replaceString("${USA_NAT_REC_DESP_WHERE}", where.toString(), sql, false);
    }

    private void appendWhereDateAfterCase(StringBuilder where, String symbol) {
        String caseDtFatur = "TGFFIN.DHBAIXA";
        String caseDtNeg = "TGFFIN.DTNEG";
        String caseDtEntSai = "TGFFIN.DTENTSAI";
        // A company-specific nature configuration takes precedence: A uses DHBAIXA, B DTNEG, C
        // DTENTSAI; otherwise TGFNAT.REGIMEEFD applies the same mapping; otherwise DTNEG.
        String queryCheck = "(SELECT COUNT(1) FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP)";
        String caseA = "(CASE WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'A' THEN " + caseDtFatur ;
        String caseB = " WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'B' THEN " + caseDtNeg;
        String caseC = " WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'C' THEN " + caseDtEntSai + " END)";
        where.append(" AND CASE WHEN " + queryCheck + " > 0" + " THEN " + caseA + caseB + caseC);
        where.append(" WHEN TGFNAT.CODNAT IS NOT NULL THEN (CASE WHEN TGFNAT.REGIMEEFD = 'A' THEN " + caseDtFatur + " WHEN TGFNAT.REGIMEEFD = 'B' THEN " + caseDtNeg + " WHEN TGFNAT.REGIMEEFD = 'C' THEN " + caseDtEntSai + " END)");
        where.append(" ELSE " + "DTNEG");
        where.append(" END ");
        where.append(symbol);
    }

    private String appendParamDateConfigNatRecDesp(GerenteOnLineConfig config) {
        // Same date choice as appendWhereDateAfterCase, as a select expression; without nature
        // configuration it is TGFFIN.DTNEG.
        if (config.getParamUsaConfigNatRecDesp()) {
            StringBuilder param = new StringBuilder();
            String caseDtFatur = "TGFFIN.DHBAIXA";
            String caseDtNeg = "TGFFIN.DTNEG";
            String caseDtEntSai = "TGFFIN.DTENTSAI";
            String queryCheck = "(SELECT COUNT(1) FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP)";
            String caseA = "(CASE WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'A' THEN " + caseDtFatur;
            String caseB = " WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'B' THEN " + caseDtNeg;
            String caseC = " WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'C' THEN " + caseDtEntSai + " END)";
            param.append(" CASE WHEN " + queryCheck + " > 0" + " THEN " + caseA + caseB + caseC);
            param.append(" WHEN TGFNAT.CODNAT IS NOT NULL THEN (CASE WHEN TGFNAT.REGIMEEFD = 'A' THEN " + caseDtFatur + " WHEN TGFNAT.REGIMEEFD = 'B' THEN " + caseDtNeg + " WHEN TGFNAT.REGIMEEFD = 'C' THEN " + caseDtEntSai + " END)");
            param.append(" ELSE " + caseDtNeg);
            param.append(" END ");
            return param.toString();
        }
        return "TGFFIN.DTNEG";
    }

    private void geraLogConsolidacaoGol(NativeSql sql) throws Exception {
        // Prints the final SQL to standard output only when the session is the consolidator and
        // the log parameter is on.
        boolean ehConsolidadorGol = JapeSession.getPropertyAsBoolean("com.gol.consolidador.dados", Boolean.FALSE);
        boolean ligaLogConsolidacao = MGECoreParameter.getParameterAsBoolean("com.log.consolidacao.gol");
        if (ehConsolidadorGol && ligaLogConsolidacao) {
            System.out.println("-----------------------INICIO LOG CONSOLIDACAO GOL (LIGALOGCONSGOL)-----------------------");
            System.out.println(sql.toString());
            System.out.println("-----------------------FIM LOG CONSOLIDACAO GOL (LIGALOGCONSGOL)-----------------------");
        }
    }
}
