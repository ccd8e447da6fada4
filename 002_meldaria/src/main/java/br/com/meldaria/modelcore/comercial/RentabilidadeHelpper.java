/*
 * Builds the SQL text for a profitability analysis of sales notes. The query joins note headers,
 * items, costs, companies, tax settings and operation types, and returns six summed columns:
 * variable cost, managerial cost, fixed-cost share, sale value, profit and contribution margin.
 * parseQueryRentabilidade first writes a template with six %s slots and strips joins it does not
 * need through arrumarQueryCustoPor and atualizaQuery. It then fills the slots with the getSQL*
 * expressions, which are built from the getCampo* fragments. Settings come from MGECoreParameter;
 * some are cached by the constructor and others are read on each call, and the setters only take
 * effect if called before the query is built.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

public class RentabilidadeHelpper {

	/**
	 * Commission mode, read from a parameter only when commission is enabled and -1 otherwise.
	 * getCampoComissao maps modes 0 to 4 to SQL. Mode 2 reads TGFVEN and mode 4 reads TGFTPV,
	 * which is why podeEliminarTGFVEN and atualizaQuery both test this value.
	 */
	private int comissao;
	private boolean temComissao;
	private boolean temCusVarRegiao;
	private boolean temCustoVarVendedor;
	/**
	 * False by default, which lets atualizaQuery drop TGFVEN when podeEliminarTGFVEN allows it.
	 * Setting it true keeps the seller join no matter what the other flags say.
	 */
	private boolean usarTGFVEN;
	/**
	 * Holds the negation of its parameter. When true, getCampoImposto takes tax rates only from
	 * CGM and ignores the per-item rows in TGFDIN.
	 */
	private boolean paramSemTGFDIN;
	private boolean paramConsiderarST;
	private boolean paramUsaComissaoMultipla;
	private boolean paramComissaoPorItem;
	/**
	 * Stays null until setCamposDataImpostos is called. While null, parseQueryRentabilidade uses
	 * the no-argument tax left join.
	 */
	private String nomeCampoDataImpostos;
	private String nameParamImpostoDataIni;
	private String nameParamImpostoDataFim;
	private boolean useOnlyDateImpostos = true;

	/**
	 * Reads the configuration once for the life of the instance. Each cast and unboxing assumes
	 * the parameter returns a value of the cast type. Parameters read later inside the builder
	 * methods are fetched again on every call.
	 */
	public RentabilidadeHelpper() throws Exception {
		temComissao = ((BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao")).intValue() > 0;

		if (temComissao) {
			comissao = ((BigDecimal) MGECoreParameter.getParameter("com.gol.comissao")).intValue();
		} else {
			comissao = -1;
		}

		temCusVarRegiao = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao");
		temCustoVarVendedor = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.vendedores");
		paramSemTGFDIN = !MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc");
		paramConsiderarST = MGECoreParameter.getParameterAsBoolean("com.considerar.st.a.recuperar.analise.rentabilidade");
		paramUsaComissaoMultipla = (Boolean) MGECoreParameter.getParameter("com.comissao.multipla");
		paramComissaoPorItem = (Boolean) MGECoreParameter.getParameter("com.atualiza.comissao.item");
	}

	/**
	 * Builds the query without extra select fields; the other overloads fill in the defaults.
	 */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper) throws Exception {
		return parseQueryRentabilidade(jdbcWrapper, null);
	}

	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos) throws Exception {
		return parseQueryRentabilidade(jdbcWrapper, campos, null);
	}

	/**
	 * Leaves the extra FROM text null but keeps the caller's choice about requiring a cost row.
	 */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, boolean exigeprodutoComCusto) throws Exception {
		return parseQueryRentabilidade(jdbcWrapper, campos, null, exigeprodutoComCusto);
	}

	/**
	 * Defaults to requiring a product cost row, so only items that have a TGFCUS row dated on or
	 * before the negotiation date are counted.
	 */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, String from) throws Exception {
		return parseQueryRentabilidade(jdbcWrapper, campos, from, true);
	}

	/**
	 * Builds the template in a fixed order: SELECT slots, caller fields, FROM list, WHERE joins,
	 * pruning, and then String.format. Because campos and from are added before formatting, any
	 * literal '%' in them must be written as '%%'. Caller fields go right after the six aggregate
	 * columns, so they must begin with a comma.
	 */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, String from, boolean exigeprodutoComCusto) throws Exception {
		StringBuffer query = new StringBuffer();
		query.append(" /*RentabilidadeHelpper.parseQueryRentabilidade*/ ");
		query.append("SELECT");
		// These six slots receive, in order, the variable cost, managerial cost, fixed-cost share,
		// sale value, profit and margin expressions built at the end of this method.
		query.append(" %s ");
		query.append(" %s ");
		query.append(" %s ");
		query.append(" %s ");
		query.append(" %s ");
		query.append(" %s ");

		if (campos != null) {
			query.append(campos);
		}

		query.append(" FROM TGFCAB ");

		// Sums the commission percentages of each note from TGFCCM into the alias CCM, which
		// getCampoComissao reads in mode 1 when multiple commissions are on.
		if ((temComissao) && (paramUsaComissaoMultipla)) {
			query.append("LEFT JOIN (SELECT TGFCCM.NUNOTA, SUM(nullValue(TGFCCM.PERCCOM,0)) AS PERCCOM FROM TGFCCM group by TGFCCM.NUNOTA) CCM ON CCM.NUNOTA = TGFCAB.NUNOTA");
		}

		// Only under dialect 1 are the partner and region tables joined directly. For other
		// dialects getCustosVarParcReg uses correlated subselects instead, so the conditions here
		// must match the ones in that method.
		boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
		StringBuffer whereSQLServer = new StringBuffer();

		if (ehSQLServer) {
			boolean temCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
			boolean regiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");

			// When region cost comes from the partner's region, both TGFPAR and TSIREG are joined
			// through the partner. Otherwise region is joined through TGFVEN.CODREG, so TGFVEN
			// must stay; podeEliminarTGFVEN returns false whenever region cost is on.
			if ((temCusVarRegiao) && (!regiaoPorVend)) {
				query.append(" , TGFPAR, TSIREG REG ");
				whereSQLServer.append(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
				whereSQLServer.append(" AND REG.CODREG = TGFPAR.CODREG ");
			} else {
				if (temCusVarParc) {
					query.append(" , TGFPAR ");
					whereSQLServer.append(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
				}

				if (temCusVarRegiao) {
					query.append(" , TSIREG REG ");
					whereSQLServer.append(" AND REG.CODREG = TGFVEN.CODREG ");
				}
			}
		}

		// The tax left join hangs off the item alias ITE. When date fields were set, the overload
		// that takes the date column and parameter names is used instead.
		if (nomeCampoDataImpostos == null) {
			query.append(", TGFITE ITE " + MargemContribuicaoHelper.getLeftJoinImpostos());
		} else {
			query.append(", TGFITE ITE " + MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoDataImpostos, nameParamImpostoDataIni, nameParamImpostoDataFim, true, useOnlyDateImpostos));
		}

		// With no cost row required, CUS is left-joined so that items without cost are not dropped
		// by the join itself.
		if (!exigeprodutoComCusto) {
			query.append(" LEFT JOIN TGFCUS CUS ON ITE.CODPROD = CUS.CODPROD ");
		}

		// These tables use comma joins, and their links are written as conditions in the WHERE
		// clause below.
		query.append(", VGFCAB VCA");
		query.append(", TGFEMP EMP ");
		query.append(", TGFCGM CGM ");
		query.append(", TGFTPV ");
		query.append(", TGFVEN ");
		query.append(", TGFPRO PRO ");
		query.append(", TGFPAR A ");
		query.append(", TGFTOP ");

		// Extra tables from the caller are added last in the FROM list, so their join conditions
		// must come from the caller's own WHERE text.
		if (from != null) {
			query.append(from);
		}

		query.append(" WHERE TGFCAB.NUNOTA = ITE.NUNOTA ");
		query.append("AND TGFCAB.NUNOTA = VCA.NUNOTA ");
		query.append("AND TGFCAB.CODEMP = EMP.CODEMP ");
		query.append("AND CGM.CODEMP = EMP.CODEMP ");
		// Picks the single CGM settings row of the company whose reference date the database
		// function returns for the note's negotiation date.
		query.append("AND CGM.DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(EMP.CODEMP, TGFCAB.DTNEG) ");

		// With a cost row required, only items that have a TGFCUS row dated on or before DTNEG are
		// kept. Otherwise NOT EXISTS keeps only items that have no such row.
		if (!exigeprodutoComCusto) {
			query.append(" AND NOT EXISTS ( ");
		} else {
			query.append(" AND EXISTS ( ");
		}

		query.append(" SELECT 1 FROM TGFCUS CN WHERE CN.CODPROD = ITE.CODPROD AND CN.DTATUAL <= TGFCAB.DTNEG ");

		// These cost-control conditions narrow the cost row to company, batch or location. When no
		// cost row is required, arrumarQueryCustoPor removes them again.
		if (MGECoreParameter.getParameterAsBoolean("controla.custo.empresa")) {
			query.append(" AND CN.CODEMP = ITE.CODEMP");
		}

		if (MGECoreParameter.getParameterAsBoolean("controla.custo.controle")) {
			query.append(" AND CN.CONTROLE = ITE.CONTROLE ");
		}

		if (MGECoreParameter.getParameterAsBoolean("controla.custo.local")) {
			query.append(" AND CN.CODLOCAL = ITE.CODLOCALORIG ");
		}

		query.append(" ) ");

		// Filters kit component rows linked through TGFVAR. With the kit parameter on, operations
		// of type 'K' keep linked components and non-'D' items, while other operations drop linked
		// components. With the parameter off, linked components are always dropped.
		Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");

		if (paramConsKitTop) {
			query.append(" AND ((TGFTOP.TIPOIMPKIT='K' AND ((EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA)) OR ITE.USOPROD<>'D')) ");
			query.append(" OR (TGFTOP.TIPOIMPKIT <> 'K' AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA)))) ");
		} else {
			query.append(" AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA)) ");
		}

		query.append("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
		query.append("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
		query.append("AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
		query.append("AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
		query.append("AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
		query.append("AND ITE.CODPROD = PRO.CODPROD ");
		query.append("AND TGFCAB.CODPARC = A.CODPARC ");
		query.append("");
		// The dialect-1 partner and region conditions are appended only when that branch produced
		// any.
		if (!StringUtils.isEmpty(whereSQLServer.toString())) {
			query.append(whereSQLServer);
		}

		// Pruning works on the template before formatting, so it cannot touch text that the slot
		// expressions bring in later.
		arrumarQueryCustoPor(query, exigeprodutoComCusto);
		atualizaQuery(query);

		// The managerial cost, profit and margin all take the cost-row flag as their subselect
		// switch. When a cost row is required, unit cost is read per item through
		// getTipoCustoSubSelect instead of from the CUS alias.
		Object[] args = new Object[6];

		args[0] = getSQLCustoVar(jdbcWrapper);
		args[1] = getSQLCustoGer(exigeprodutoComCusto);
		args[2] = getSQLCustoFixo();
		args[3] = getSQLVlrVenda();
		args[4] = getSQLLucro(jdbcWrapper, false, exigeprodutoComCusto);
		args[5] = getSQLMargem(jdbcWrapper, false, exigeprodutoComCusto);

		// Fills the six %s slots in order and returns a new buffer. The template buffer is thrown
		// away.
		return new StringBuffer(String.format(query.toString(), args));
	}

	/**
	 * Prunes using the default item and cost aliases, ITE and CUS, with a cost row required.
	 */
	public void arrumarQueryCustoPor(StringBuffer query) throws Exception {
		arrumarQueryCustoPor(query, true);
	}

	public void arrumarQueryCustoPor(StringBuffer query, boolean exigeprodutoComCusto) throws Exception {
		arrumarQueryCustoPor(query, "ITE", "CUS", exigeprodutoComCusto);
	}

	/**
	 * Prunes with caller-supplied aliases and a cost row required.
	 */
	public void arrumarQueryCustoPor(StringBuffer query, String aliasITE, String aliasCUS) throws Exception {
		arrumarQueryCustoPor(query, aliasITE, aliasCUS, true);
	}

	/**
	 * Removes company, batch and location join conditions when their control parameter is off or
	 * when no cost row is required. It does this for both the aliasITE/aliasCUS form and the CN
	 * subquery form. The match is exact text, so the conditions must be spelled just as written
	 * here, single spaces included.
	 */
	public void arrumarQueryCustoPor(StringBuffer query, String aliasITE, String aliasCUS, boolean exigeprodutoComCusto) throws Exception {
		if ((!(Boolean) MGECoreParameter.getParameter("controla.custo.empresa")) || (!exigeprodutoComCusto)) {
			StringUtils.replaceString("AND " + aliasITE + ".CODEMP = " + aliasCUS + ".CODEMP", " ", query, true);
			StringUtils.replaceString("AND CN.CODEMP = " + aliasITE + ".CODEMP", " ", query, true);
		}

		if ((!(Boolean) MGECoreParameter.getParameter("controla.custo.controle")) || (!exigeprodutoComCusto)) {
			StringUtils.replaceString("AND " + aliasITE + ".CONTROLE = " + aliasCUS + ".CONTROLE", " ", query, true);
			StringUtils.replaceString("AND CN.CONTROLE = " + aliasITE + ".CONTROLE", " ", query, true);
		}

		if ((!(Boolean) MGECoreParameter.getParameter("controla.custo.local")) || (!exigeprodutoComCusto)) {
			StringUtils.replaceString("AND " + aliasITE + ".CODLOCALORIG = " + aliasCUS + ".CODLOCAL", " ", query, true);
			StringUtils.replaceString("AND CN.CODLOCAL = " + aliasITE + ".CODLOCALORIG", " ", query, true);
		}
	}

	/**
	 * Builds the margin without the product-turnover ICMS and without the cost subselect.
	 */
	public String getSQLMargem(JdbcWrapper jdbcWrapper) throws Exception {
		return getSQLMargem(jdbcWrapper, false, false);
	}

	/**
	 * Builds the margin without the cost subselect.
	 */
	public String getSQLMargem(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception {
		return getSQLMargem(jdbcWrapper, ehGiroProduto, false);
	}

	/**
	 * Returns the ",SUM(...) AS MARGEMCONTRIB" column: revenue times the bonus factor, minus
	 * variable cost, minus product cost, times TGFTOP.GOLDEV. getSQLLucro repeats the same
	 * variable-cost logic and only adds the fixed-cost part.
	 */
	public String getSQLMargem(JdbcWrapper jdbcWrapper, boolean ehGiroProduto, boolean useSubSelect) throws Exception {
		Object[] args = new Object[4];

		args[0] = MargemContribuicaoHelper.getTOT_ITE();
		// Bonus operations count no revenue, but their variable and product costs still count
		// against the margin.
		args[1] = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";
		Object[] argsGV = new Object[5];
		argsGV[0] = getCampoImposto(jdbcWrapper);

		if (ehGiroProduto) {
			MargemContribuicaoHelper margemContribHelper = new MargemContribuicaoHelper(jdbcWrapper);
			// For product turnover the ICMS expression comes from MargemContribuicaoHelper, with
			// TGFPRO. renamed to the PRO alias used in this query.
			argsGV[1] = StringUtils.replaceString(margemContribHelper.getIcms(), "TGFPRO.", "PRO.");
		} else {
			argsGV[1] = getCampoICMS(jdbcWrapper);
		}

		argsGV[2] = getCampoRecuperar(jdbcWrapper);
		argsGV[3] = getCampoOutrosGastos();
		argsGV[4] = getCampoComissao();
		// Variable cost per item is tax plus ICMS minus recoverable ST plus other charges plus
		// commission.
		args[2] = String.format(" %s + %s - %s + %s + %s ", argsGV);

		// When a custom variable-cost function is set and the companion parameter is not 2, orders
		// and sales ('P','V') take their variable cost from that function, and other movements
		// keep the built expression.
		String functionCustoVar = MGECoreParameter.getParameterAsString("analise.rentabilidade.calculo.gasto.variavel.central.portal");
		BigDecimal paramAtivarCALGAVARCENPORGOL = (BigDecimal) MGECoreParameter.getParameter("analise.rentabilidade.calculo.gasto.variavel.central.portal.gol");
		BigDecimal validaPortal = new BigDecimal(2); /* não for vazio e for != que 2, então executa o processo para Portal Central... */
		if ( !StringUtils.isEmpty(functionCustoVar) && !paramAtivarCALGAVARCENPORGOL.equals(validaPortal) ) {
			StringBuffer buff = new StringBuffer();
			buff.append(" ( CASE WHEN TGFCAB.TIPMOV IN ('P','V') THEN (");
			buff.append("${user.name}.").append(functionCustoVar).append("(ITE.NUNOTA,ITE.SEQUENCIA)) ");
			buff.append("ELSE ").append(args[2]);
			buff.append(" END ) ");			
			args[2] = buff.toString();
			
			String totIte = MargemContribuicaoHelper.getTOT_ITE();
			// In this branch the revenue also changes. Mode 1 subtracts ST and IPI from the item
			// total, and mode 2 subtracts the database function's TGFDIN sum. The bonus factor in
			// args[1] is still applied.
			BigDecimal paramFatPersonalizado = (BigDecimal)MGECoreParameter.getParameter("com.gol.faturamento.personalizado");
			if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0){
				totIte = String.format(" (%s - (%s)) ", MargemContribuicaoHelper.getTOT_ITE(), "ITE.VLRSUBST + ITE.VLRIPI");
			}else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2L)) == 0){
				totIte = String.format(" (%s - (%s)) ", MargemContribuicaoHelper.getTOT_ITE(), "${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)");
			}
			args[0] = totIte;
		} 

		args[3] = getCampoCusto(useSubSelect);
		// For example, an item total of 100, not a bonus, with variable cost 20, cost 50 and
		// GOLDEV 1, gives (100*1 - 20 - 50)*1 = 30.
		return String.format(",SUM( ((%s * %s) - (%s) - %s) * TGFTOP.GOLDEV ) AS MARGEMCONTRIB", args);
	}

	/**
	 * Sale value follows the billing mode. Mode 1 subtracts ST and IPI, mode 2 subtracts the
	 * TGFDIN function sum, and any other value uses the bonus-zeroed total. Only that last form
	 * applies the bonus factor.
	 */
	private String getSQLVlrVenda() throws Exception {
		    BigDecimal paramFatPersonalizado = (BigDecimal)MGECoreParameter.getParameter("com.gol.faturamento.personalizado");
		    if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0){
			  return String.format(",SUM( (%s - (%s) ) * TGFTOP.GOLDEV ) AS VALORVENDA"
					  ,MargemContribuicaoHelper.getTOT_ITE()
					  ,"ITE.VLRSUBST + ITE.VLRIPI");
		    }else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2L)) == 0){
		    	  return String.format(",SUM( (%s - (%s) ) * TGFTOP.GOLDEV ) AS VALORVENDA"
		    			  ,MargemContribuicaoHelper.getTOT_ITE()
		    			  ,"${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)");
		    }
			return String.format(",SUM( %s * %s * TGFTOP.GOLDEV ) AS VALORVENDA"
							,MargemContribuicaoHelper.getTOT_ITE(), "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END");
	}

	/**
	 * Product cost per item, unit cost times QTDNEG, summed with the GOLDEV factor.
	 */
	private String getSQLCustoGer(boolean useSubSelect) throws Exception {
		return String.format(",SUM( %s * TGFTOP.GOLDEV ) AS CUSTOGERENCIAL", getCampoCusto(useSubSelect));
	}

	/**
	 * For example, an item total of 200 with a fixed-cost multiplier of 0.15 and no bonus gives a
	 * 30 share.
	 */
	private String getSQLCustoFixo() throws Exception {
		Object[] args = new Object[3];
		args[0] = MargemContribuicaoHelper.getTOT_ITE();
		args[1] = getMultCustoFixo();
		args[2] = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";
		return String.format(",SUM( %s * %s * %s * TGFTOP.GOLDEV ) AS PARTCUSTOFIXO", args);
	}

	public String getSQLLucro(JdbcWrapper jdbcWrapper) throws Exception {
		return getSQLLucro(jdbcWrapper, false, false);
	}

	public String getSQLLucro(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception {
		return getSQLLucro(jdbcWrapper, ehGiroProduto, false);
	}

	/**
	 * Same revenue and variable-cost logic as getSQLMargem, with a fixed-cost share subtracted as
	 * well. The template groups variable cost and product cost into one subtraction.
	 */
	public String getSQLLucro(JdbcWrapper jdbcWrapper, boolean ehGiroProduto, boolean useSubSelect) throws Exception {
		Object[] args = new Object[6];

		args[0] = MargemContribuicaoHelper.getTOT_ITE();

		args[1] = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";
		Object[] argsGV = new Object[5];
		argsGV[0] = getCampoImposto(jdbcWrapper);

		if (ehGiroProduto) {
			MargemContribuicaoHelper margemContribHelper = new MargemContribuicaoHelper(jdbcWrapper);
			argsGV[1] = StringUtils.replaceString(margemContribHelper.getIcms(), "TGFPRO.", "PRO.");
		} else {
			argsGV[1] = getCampoICMS(jdbcWrapper);
		}

		argsGV[2] = getCampoRecuperar(jdbcWrapper);
		argsGV[3] = getCampoOutrosGastos();
		argsGV[4] = getCampoComissao();
		args[2] = String.format(" %s + %s - %s + %s + %s ", argsGV);

		String functionCustoVar = MGECoreParameter.getParameterAsString("analise.rentabilidade.calculo.gasto.variavel.central.portal");
		BigDecimal paramAtivarCALGAVARCENPORGOL = (BigDecimal) MGECoreParameter.getParameter("analise.rentabilidade.calculo.gasto.variavel.central.portal.gol");
		BigDecimal validaPortal = new BigDecimal(2); /* não for vazio e for != que 2, então executa o processo para Portal Central... */
		if ( !StringUtils.isEmpty(functionCustoVar) && !paramAtivarCALGAVARCENPORGOL.equals(validaPortal) ) {
			StringBuffer buff = new StringBuffer();
			buff.append(" ( CASE WHEN TGFCAB.TIPMOV IN ('P','V') THEN (");
			buff.append("${user.name}.").append(functionCustoVar).append("(ITE.NUNOTA,ITE.SEQUENCIA)) ");
			buff.append("ELSE ").append(args[2]);
			buff.append(" END ) ");			
			args[2] = buff.toString();
			
			String totIte = MargemContribuicaoHelper.getTOT_ITE();
			BigDecimal paramFatPersonalizado = (BigDecimal)MGECoreParameter.getParameter("com.gol.faturamento.personalizado");
			if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0){
				totIte = String.format(" (%s - (%s)) ", MargemContribuicaoHelper.getTOT_ITE(), "ITE.VLRSUBST + ITE.VLRIPI");
			}else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2L)) == 0){
				totIte = String.format(" (%s - (%s)) ", MargemContribuicaoHelper.getTOT_ITE(), "${user.name}.SNK_GETSOMAVLRTGFDIN(ITE.NUNOTA,ITE.SEQUENCIA)");
			}
			args[0] = totIte;
		} 

		args[3] = getCampoCusto(useSubSelect);
		// The fixed-cost share always uses the plain item total, even when the billing mode
		// changed the revenue term above.
		args[4] = MargemContribuicaoHelper.getTOT_ITE();
		args[5] = getMultCustoFixo();

		// For example, revenue 100, variable cost 20, cost 50 and fixed multiplier 0.1 give 100 -
		// 70 - 10 = 20 before GOLDEV.
		return String.format(" ,SUM( ((%s * %s) - (%s + %s) - (%s * %s)) * TGFTOP.GOLDEV ) AS LUCRO", args);
	}

	public String getSQLCustoVar(JdbcWrapper jdbcWrapper) throws Exception {
		return getSQLCustoVar(jdbcWrapper, false);
	}

	/**
	 * Returns the CUSTOVARIAVEL column. Tax is built in its net-value form (valorLiquido true),
	 * which changes what getCampoImposto adds for billing modes 1 and 2.
	 */
	public String getSQLCustoVar(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception {

		BigDecimal paramFatPersonalizado = (BigDecimal)MGECoreParameter.getParameter("com.gol.faturamento.personalizado");    
		
		Object[] args = new Object[5];
		args[0] = getCampoImposto(jdbcWrapper, true);

		if (ehGiroProduto) {
			MargemContribuicaoHelper margemContribHelper = new MargemContribuicaoHelper(jdbcWrapper);
			args[1] = StringUtils.replaceString(margemContribHelper.getIcms(), "TGFPRO.", "PRO.");
		} else {
			args[1] = getCampoICMS(jdbcWrapper);
		}

		args[2] = getCampoRecuperar(jdbcWrapper);
		args[3] = getCampoOutrosGastos();
		args[4] = getCampoComissao();

		String queryCustoVar = String.format("SUM( (%s + %s - %s + %s + %s) * TGFTOP.GOLDEV ) ", args);

		String functionCustoVar = MGECoreParameter.getParameterAsString("analise.rentabilidade.calculo.gasto.variavel.central.portal");
		BigDecimal paramAtivarCALGAVARCENPORGOL = (BigDecimal) MGECoreParameter.getParameter("analise.rentabilidade.calculo.gasto.variavel.central.portal.gol");
		BigDecimal validaPortal = new BigDecimal(2); /* não for vazio e for != que 2, então executa o processo para Portal Central... */
		
		// Here the CASE sits outside the SUMs, so TGFCAB.TIPMOV must be wrapped in an aggregate,
		// MAX, to be valid in a grouped query. The whole result group follows the movement type
		// that MAX picks.
		if ( !StringUtils.isEmpty(functionCustoVar) && !paramAtivarCALGAVARCENPORGOL.equals(validaPortal) ) {
				StringBuffer buff = new StringBuffer();
				buff.append(" ( CASE WHEN MAX(TGFCAB.TIPMOV) IN ('P','V') THEN SUM(");
				buff.append("${user.name}.").append(functionCustoVar).append("(ITE.NUNOTA,ITE.SEQUENCIA)) ");
				buff.append("ELSE ").append(queryCustoVar); 
				buff.append(" END ) AS CUSTOVARIAVEL ");
				return buff.toString();
		} else {
			queryCustoVar += " AS CUSTOVARIAVEL ";
			
			// In billing mode 2 without the custom function, ICMS and recoverable ST are left out,
			// and only tax, other charges and commission remain.
			if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2L)) == 0) {
					Object[] argsPersonalizado = new Object[3];
					argsPersonalizado[0] = getCampoImposto(jdbcWrapper, true);
					argsPersonalizado[1] = getCampoOutrosGastos();
					argsPersonalizado[2] = getCampoComissao();
					queryCustoVar = String.format("SUM( (%s + %s + %s) * TGFTOP.GOLDEV ) AS CUSTOVARIAVEL ", argsPersonalizado);			
			}
		}
		
		return queryCustoVar;
	}

	/**
	 * TGFVEN is needed only by commission mode 2 (TGFVEN.COMVENDA), by seller variable cost
	 * (TGFVEN.PERCCUSVAR) and by region cost (TGFVEN.CODREG). With none of these on, the join can
	 * go.
	 */
	public boolean podeEliminarTGFVEN() {
		return (comissao != 2) && (!temCustoVarVendedor) && (!temCusVarRegiao);
	}

	/**
	 * True only under dialect 1 with seller variable cost on and the region-by-seller parameter
	 * set.
	 */
	public boolean temRegiaoPorVendedor() throws Exception {
		boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

		if ((ehSQLServer) && (temCustoVarVendedor)) {
			boolean regiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
			return regiaoPorVend;
		}
		return false;
	}

	/**
	 * Same guards as temRegiaoPorVendedor, but returns the negated parameter. It is false whenever
	 * dialect 1 or seller variable cost is off.
	 */
	public boolean temRegiaoPorParceiro() throws Exception {
		boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

		if ((ehSQLServer) && (temCustoVarVendedor)) {
			boolean regiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
			return !regiaoPorVend;
		}
		return false;
	}

	/**
	 * Mode 4 reads TGFTPV.COMISSAO, the only reason atualizaQuery keeps TGFTPV.
	 */
	public boolean temComissaoTPV() {
		return comissao == 4;
	}

	/**
	 * Strips TGFVEN and TGFTPV, along with their join conditions, when nothing uses them, so the
	 * template has no needless joins.
	 */
	private void atualizaQuery(StringBuffer query) {
		if ((!usarTGFVEN) && (podeEliminarTGFVEN())) {
			// The aliased forms are replaced before the bare ", TGFVEN". If the bare form went
			// first, it would leave a stray " VEN" behind.
			StringUtils.replaceString(",TGFVEN VEN", " ", query, true);
			StringUtils.replaceString(", TGFVEN VEN", " ", query, true);
			StringUtils.replaceString(", TGFVEN", " ", query, true);

			StringUtils.replaceString("AND TGFCAB.CODVEND = VEN.CODVEND", " ", query, true);
			StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", " ", query, true);
		}
		if (comissao != 4) {
			StringUtils.replaceString(",TGFTPV", " ", query, true);
			StringUtils.replaceString(", TGFTPV", " ", query, true);

			StringUtils.replaceString("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA", " ", query, true);
			StringUtils.replaceString("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER", " ", query, true);
		}
	}

	private String getCampoImposto(JdbcWrapper jdbcWrapper) throws Exception {
		return getCampoImposto(jdbcWrapper, false);
	}

	/**
	 * Builds the per-item tax and variable-cost amount as a money value. Each percentage is
	 * multiplied by the item base and the sum is divided by 100.0000. With valorLiquido set,
	 * billing modes 1 and 2 leave out the ST and IPI values that the default form adds.
	 */
	private String getCampoImposto(JdbcWrapper jdbcWrapper, boolean valorLiquido) throws Exception {
		String indItens = "";
		BigDecimal paramFatPersonalizado = (BigDecimal)MGECoreParameter.getParameter("com.gol.faturamento.personalizado");
		   // If VGFCAB has an INDITENS2 column for this catalog and user schema, "2" is appended
		   // to every VCA.INDITENS reference below. Otherwise the plain column is used.
		   DatabaseMetaData dbMetadata = jdbcWrapper.getConnection().getMetaData();
		    String catalog = jdbcWrapper.getConnection().getCatalog();
		    String schema = dbMetadata.getUserName();
		    ResultSet rs = null;
		    try {
		      rs = dbMetadata.getColumns(catalog, schema, "VGFCAB", "INDITENS2");

		      if (rs.next())
		        indItens = "2";
		      else
		        indItens = "";

		    }
		    finally
		    {
		      if (rs != null) {
		        rs.close();
		      }
		    }

		    String impostos = null;
		    String impostoPartilha = null;

		    // Tax base is item total minus discount minus reduced-base value, scaled by the note's
		    // item index, times the sum of six percentages. With the special ICMS rate on, the
		    // reduced-base value comes from the database function.
		    String modeloImpostos = "( (ITE.VLRTOT - ITE.VLRDESC - " +
		        (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms") ? "CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END" : "nullValue(ITE.VLRREPRED,0)") + ") " +
		        "* VCA.INDITENS" + "%s" + " * " +
		        "(%s + %s + %s + %s + %s + %s))";

		    // The Simples partition percentage applies only when CGM.TEMPERCPARTSIMP is 'S', and
		    // comes from the database sum for the item, defaulting to 0.
		    String percPartilhaSimples =
		        "CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN nullValue(${user.name}.SNK_GetSomaPartilha(ITE.NUNOTA, ITE.SEQUENCIA), 0 ) ELSE 0 END";

		    if (paramSemTGFDIN) // parametro criado para desconsiderar o uso da tabela TGFDIN no calculo dos impostos da margem de contribuicao
		    {
		      // IRPJ and CPP are gated by TGFTOP.TEMPIS, the same flag as PIS. Nothing from TGFDIN
		      // is subtracted, so the partition term is "0".
		      impostos = String.format(
		          modeloImpostos,
		          indItens,
		          "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END",
		          "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END",
		          "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END",
		          "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END",
		          "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END",
		          percPartilhaSimples);

		      impostoPartilha = "0";
		    }

		    else
		    {

		      // Dialect 0 checks TGFDIN with correlated EXISTS subqueries. Other dialects read the
		      // TDIN columns, which the tax left join is expected to supply.
		      boolean usarSubSelect = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0);

		      // A CGM percentage is charged only when it is non-zero, the operation flag is 'S'
		      // and the item has no TGFDIN value for that tax. Taxes already in TGFDIN are instead
		      // added in full through totimp.
		      String pis = usarSubSelect
		          ? "CASE WHEN NVL(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCPIS, 0) ELSE 0 END"
		          : "CASE WHEN nullValue(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.PIS), 0) <= 0 THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
		      String csl = usarSubSelect
		          ? "CASE WHEN NVL(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCSL, 0) ELSE 0 END"
		          : "CASE WHEN nullValue(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND nullValue((TDIN.CSL), 0) <= 0 THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
		      String cofins = usarSubSelect
		          ? "CASE WHEN NVL(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCOFINS, 0) ELSE 0 END"
		          : "CASE WHEN nullValue(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND nullValue((TDIN.COFINS), 0) <= 0 THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
		      String irpj = usarSubSelect
		          ? "CASE WHEN NVL(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 10 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCIRPJ, 0) ELSE 0 END"
		          : "CASE WHEN nullValue(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.IRPJ), 0) <= 0 THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END";
		      String cpp = usarSubSelect
		          ? "CASE WHEN NVL(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 11 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCPP, 0) ELSE 0 END"
		          : "CASE WHEN nullValue(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.CPP), 0) <= 0 THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END";

		      // Adds the tax amounts recorded in TGFDIN for the item. For tax code 1 only the
		      // DIFAL and FCP parts are summed, and for the other listed codes the VALOR column is
		      // summed.
		      String totimp = usarSubSelect
		          ? "(nullValue((SELECT SUM(" + "CASE WHEN DIN.CODIMP = 1 THEN nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0) ELSE nullValue(DIN.VALOR,0) END) FROM TGFDIN DIN WHERE DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA AND DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9, 10, 11)), 0)) "
		          : "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)";

		      // Companies with TEMPERCPARTSIMP = 'S' use the flat CGM percentages. All others use
		      // the TGFDIN-aware expressions above.
		      impostos = String.format(modeloImpostos,
		          indItens,
		          String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
		              "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END",
		              pis),
		          String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
		              "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END",
		              csl),
		          String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
		              "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END",
		              cofins),
		          String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
		              "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END",
		              irpj),
		          String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
		              "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END",
		              cpp),
		          percPartilhaSimples);

		      // Recorded TGFDIN tax is added only for companies without the Simples partition
		      // flag, and is 0 for those with it.
		      impostoPartilha = String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN (%s) ELSE (%s) END)",
		          0,
		          totimp);
		    }

		    Object[] args = new Object[6];
		    args[0] = MargemContribuicaoHelper.getTOT_ITE_BRUTO();
		    args[1] = indItens;

		    // Seller variable cost is read only when that option is on. This keeps a TGFVEN
		    // reference out of the SQL when the join may have been removed.
		    if (temCustoVarVendedor) {
		      args[2] = "TGFVEN.PERCCUSVAR";
		    } else {
		      args[2] = "0";
		    }

		    String[] custos = getCustosVarParcReg();
		    args[3] = custos[0];
		    args[4] = custos[1];
		    args[5] = custos[2];

		    // Variable-cost percentages (CGM variable cost and margin, seller, partner, region,
		    // and title ratio) are applied to the gross item total.
		    String custoVariavel = String.format(
		        "(%s * VCA.INDITENS" + "%s" + " * (nullValue(CGM.PERCCUSVAR,0) + nullValue(CGM.PERCMARGEM,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0)))",
		        args);
		    
		    // A separate CGM percentage is applied to the gross total without ST.
		    String custoVariavelSemST = String.format(
		        "(%s * VCA.INDITENS" + "%s" + " * nullValue(CGM.PERCCVARSEMST,0))",
		        MargemContribuicaoHelper.getTOT_ITE_BRUTO_SEM_ST(), indItens);
		    
		    // For example, a gross total of 200 with percentages summing to 5 gives 200*1*5 =
		    // 1000, and /100.0000 gives 10. Mode 1 net form then adds only the partition tax, mode
		    // 2 net form returns just the variable-cost part, and the default form adds
		    // ITE.VLRSUBST and ITE.VLRIPI as well.
		    if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0 && valorLiquido == true){
		    	return String.format("( ((%s + %s + %s) / 100.0000) + %s)", impostos, custoVariavel, custoVariavelSemST, impostoPartilha);
		    }else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2L)) == 0 && valorLiquido == true){
		    	return String.format("( ((%s) / 100.0000) - 0)", custoVariavel);
		    }
		    return String.format("( ((%s + %s + %s) / 100.0000) + ITE.VLRSUBST + ITE.VLRIPI + %s)", impostos, custoVariavel, custoVariavelSemST, impostoPartilha);
	}

	/**
	 * Returns partner, region and title variable-cost expressions, each "0" when off. Under
	 * dialect 1 they point at the TGFPAR and REG aliases joined by parseQueryRentabilidade.
	 * Otherwise they are correlated subselects by the note's partner or the seller's region.
	 */
	private String[] getCustosVarParcReg() throws Exception {
		String cusVarParc = "0";
		String cusVarReg = "0";
		String cusVarTit = "0";

		boolean temCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
		boolean regiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
		boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

		// When region cost is taken from the partner's region, partner and region percentages are
		// merged into the first slot, and the region slot stays "0" so the region is not counted
		// twice.
		if ((temCusVarRegiao) && (!regiaoPorVend)) {
			if (temCusVarParc) {
				if (ehSQLServer) {
					cusVarParc = "(nullValue(TGFPAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0))";

				} else {
					cusVarParc = "(SELECT nullValue(PAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
				}

			} else if (ehSQLServer) {
				cusVarParc = "(nullValue(REG.PERCCUSVAR,0))";
			} else {
				cusVarParc = "(SELECT nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
			}
		} else {
			if (temCusVarParc) {
				if (ehSQLServer) {
					cusVarParc = "(TGFPAR.PERCCUSVAR)";
				} else {
					cusVarParc = "(SELECT PERCCUSVAR FROM TGFPAR WHERE CODPARC = TGFCAB.CODPARC)";
				}
			}

			if (temCusVarRegiao) {
				if (ehSQLServer) {
					cusVarReg = "(REG.PERCCUSVAR)";
				} else {
					cusVarReg = "(SELECT PERCCUSVAR FROM TSIREG WHERE CODREG = TGFVEN.CODREG)";
				}
			}
		}

		// The title variable cost from the database function is divided by the note value, which
		// turns it into a ratio applied through the gross total.
		if ((Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit")) {
			cusVarTit = "${user.name}.SNK_GET_CUS_VAR_TIT(TGFCAB.NUNOTA) / TGFCAB.VLRNOTA";
		}

		return new String[] { cusVarParc, cusVarReg, cusVarTit };
	}

	/**
	 * Spreads note-level charges (packaging, highlighted value, freight) over items in proportion
	 * to item gross total divided by VCA.VLRITENS. For example, an item of 200 in a 1000 note with
	 * 50 freight takes 10. A VLRITENS of zero yields 0 or divides by 1.
	 */
	private String getCampoOutrosGastos() throws Exception {
		StringBuilder campo = new StringBuilder();
		campo.append("((").append(MargemContribuicaoHelper.getTOT_ITE_BRUTO());

		// With extra variable charges on, packaging ICMS is deducted unless IPI type is 'I', and
		// CIF/FOB freight is counted net of freight ICMS.
		if ((Boolean) MGECoreParameter.getParameter("com.extra.gasto.var")) {
			campo.append(" * CASE WHEN VCA.VLRITENS = 0 THEN 0 ");
			campo.append(" ELSE ( VLREMB + IPIEMB - CASE WHEN TIPIPIEMB = 'I' THEN 0 ELSE VLRICMSEMB END + ");
			campo.append(" VLRDESTAQUE + ");
			campo.append(" CASE WHEN TIPFRETE = 'S' THEN VLRFRETE WHEN CIF_FOB IN ('C', 'R') THEN VLRFRETE - ICMSFRETE ELSE 0 END ) ");
			campo.append(" / VCA.VLRITENS END ) )");
		} else {
			campo.append(" * (CASE WHEN TIPIPIEMB = 'I' THEN VLREMB + IPIEMB + VLRICMSEMB ELSE 0 END + ");
			campo.append(" VLRDESTAQUE + ");
			campo.append(" CASE WHEN TIPFRETE = 'S' OR CIF_FOB IN ('C', 'R') THEN TGFCAB.VLRFRETE ELSE 0 END) ");
			// The second term returns freight ICMS as a negative value when freight is not charged
			// separately and CIF/FOB is 'C' or 'R'. It is scaled by note value over its net value,
			// with a guard against a zero denominator.
			campo.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END) +  ");

			campo.append(" (").append(MargemContribuicaoHelper.getTOT_ITE_BRUTO());
			campo.append(" * (CASE WHEN VCA.VLRITENS <> 0 AND TIPFRETE = 'N' AND CIF_FOB IN ('C', 'R') THEN ICMSFRETE * -1 ELSE 0 END) ");
			campo.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END ");
			campo.append("  * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) = 0 THEN 1 ELSE (VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)) END ) )");
		}

		return campo.toString();
	}

	/**
	 * Builds the ICMS expense per item as a CASE. It is zero when the company, or the product
	 * under 'P', does not manage ICMS. Otherwise it uses the Simples TGFDIN value when one exists,
	 * zero when the note has no ICMS, and else a share of the note's ICMS.
	 */
	private String getCampoICMS(JdbcWrapper jdbc) throws Exception {
		String functionGetVlrTGFDIN = " ${user.name}.Snk_GetVlrTGFDINSimples(ITE.NUNOTA, ITE.SEQUENCIA) ";
		boolean temSimplesNac;

		// Checks whether any TGFDIN row with tax code 1 and a non-zero CST exists. The check is
		// done once per call and applies to every item of the query.
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			NativeSql sql = null;
			ResultSet rset = null;

			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT TOP 1 1 AS COLUNA FROM TGFDIN WHERE CODIMP = 1 AND CST <> 0");
				rset = sql.executeQuery();

				if (rset.next()) {
					temSimplesNac = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("COLUNA")).intValue() == 1;
				} else
					temSimplesNac = false;
			} finally {
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(sql);
			}
		} else {
			temSimplesNac = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("1", "TGFDIN ", "CODIMP = 1 AND CST <> 0 AND ROWNUM = 1")).intValue() == 1;
		}

		// With no such row, the function call becomes the literal 0, so the "WHEN 0 > 0" branch
		// can never match.
		if (!temSimplesNac) {
			functionGetVlrTGFDIN = "0";
		}

		String icms = "(CASE WHEN EMP.ICMSGERENCIA = 'N' OR (EMP.ICMSGERENCIA = 'P' AND PRO.ICMSGERENCIA = 'N') THEN 0 ";
		icms = icms + " WHEN " + functionGetVlrTGFDIN + " > 0";

		String icmsCFO = null;
		// When interstate ST purchase is on and out-of-state ICMS is not treated as a sales
		// expense, only items with no ICMS group or a CFOP below 6000 get ICMS. The closing ELSE 0
		// covers the rest.
		if ((Boolean) MGECoreParameter.getParameter("com.calcula.icms.st.compra.inter-estadual"))
			if (!(Boolean) MGECoreParameter.getParameter("com.icms.gasto.variavel.para.venda.fora.estado")) {
				icmsCFO = " (PRO.GRUPOICMS IS NULL OR ITE.CODCFO < 6000) ";
				icms = icms + " AND " + icmsCFO;
			}
		icms = icms + " THEN " + functionGetVlrTGFDIN;

		icms = icms + " WHEN TGFCAB.VLRICMS = 0 THEN 0";
		if (icmsCFO == null)
			icms = icms + " ELSE ";
		else {
			icms = icms + " WHEN " + icmsCFO + " THEN ";
		}
		// The item's ICMS less reduced-base value is scaled by the ratio of the note's ICMS to the
		// sum over all its items, so rounding differences are spread back. A zero sum divides by
		// 1.
		if (!MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")) {
			if (jdbc.getDialect() == 1) {
				icms = icms
						+ " ((ITE.VLRICMS - ITE.VLRREPRED) * CASE WHEN TGFCAB.VLRICMS = 0 THEN 1 ELSE TGFCAB.VLRICMS / nullValue(NULLIF(( (${user.name}.Snk_GetVlrTGFDIN(ITE.NUNOTA, 0, 1, 1, 'VALOR', 'S') + ${user.name}.Snk_GetVlrTGFDIN(ITE.NUNOTA, 0, 1, 1, 'VALOR', 'N')) - (${user.name}.Snk_GetVlrTGFDIN(ITE.NUNOTA, 0, 1, 1, 'VLRREPRED', 'S') + ${user.name}.Snk_GetVlrTGFDIN(ITE.NUNOTA, 0, 1, 1, 'VLRREPRED', 'N')) ), 0), 1) END )";
			} else {
				icms = icms + " ((ITE.VLRICMS - ITE.VLRREPRED) * CASE WHEN TGFCAB.VLRICMS = 0 THEN 1 ELSE TGFCAB.VLRICMS / nullValue(NULLIF(((SELECT SUM(ITE.VLRICMS - nullValue(ITE.VLRREPRED,0)) FROM TGFITE ITE WHERE ITE.NUNOTA = TGFCAB.NUNOTA AND ITE.SEQUENCIA > 0)), 0), 1) END )";
			}
		} else if (jdbc.getDialect() == 1) {
			icms = icms
					+ " ((${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRICMS, 'VLRICMS') - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END) * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)=0 THEN 1 ELSE VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) END )";
		} else {
			icms = icms
					+ " (SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRICMS, 'VLRICMS') - CASE WHEN ITE.VLRREPRED > 0 THEN SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END) * SNK_GET_ICMS_ESPECIAL_CAB(TGFCAB.NUNOTA, TGFCAB.VLRICMS, 1) / nullValue((SELECT CASE WHEN SUM(SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRICMS, 'VLRICMS') - CASE WHEN ITE.VLRREPRED > 0 THEN SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END) = 0 THEN SNK_GET_ICMS_ESPECIAL_CAB(TGFCAB.NUNOTA, TGFCAB.VLRICMS, 1) ELSE SUM(SNK_GET_ICMS_ESPECIAL_ITE(NUNOTA, SEQUENCIA, VLRICMS, 'VLRICMS') - CASE WHEN ITE.VLRREPRED > 0 THEN SNK_GET_ICMS_ESPECIAL_ITE(NUNOTA, SEQUENCIA, VLRREPRED, 'VLRREPRED') ELSE 0 END) END FROM TGFITE WHERE NUNOTA = TGFCAB.NUNOTA AND SEQUENCIA > 0), SNK_GET_ICMS_ESPECIAL_CAB(TGFCAB.NUNOTA, TGFCAB.VLRICMS, 1))";
		}
		if (icmsCFO == null)
			icms = icms + " END)";
		else {
			icms = icms + " ELSE 0 END)";
		}

		return icms;
	}

	/**
	 * Returns the recoverable ST amount, which is subtracted from variable cost. The parameter
	 * uses the database function. Otherwise, under dialect 0, the VGFULTCPASUBST view is used when
	 * it exists, and the result is "0" in any other case.
	 */
	private String getCampoRecuperar(JdbcWrapper jdbcWrapper) throws Exception {
		String result = "0";

		if (paramConsiderarST) {
			result = "${user.name}.SNK_GET_ST_RECUPERAR(ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD)";
		} else if (0 == jdbcWrapper.getDialect()) {
			DatabaseMetaData dbMetadata = jdbcWrapper.getConnection().getMetaData();
			String catalog = jdbcWrapper.getConnection().getCatalog();
			String schema = dbMetadata.getUserName();
			ResultSet rs = null;
			try {
				rs = dbMetadata.getTables(catalog, schema, "VGFULTCPASUBST", null);
				if (rs.next()) {
					// Unit ST times quantity is capped at the item's ICMS. For example, 2 * 10 =
					// 20 against an ICMS of 15 gives 15.
					result = "CASE WHEN ITE.VLRICMS > 0 THEN nullValue((SELECT CASE WHEN VLRSUBSTUNIT * ITE.QTDNEG > ITE.VLRICMS THEN ITE.VLRICMS ELSE VLRSUBSTUNIT * ITE.QTDNEG END FROM VGFULTCPASUBST VS WHERE VS.CODPROD=ITE.CODPROD),0) ELSE 0 END";
				}
			} finally {
				if (rs != null)
					rs.close();
			}
		}
		return result;
	}

	/**
	 * Unit cost of the configured type times QTDNEG. The flag chooses between the CUS alias and a
	 * per-item lookup.
	 */
	private String getCampoCusto(boolean useSubSelect) throws Exception {
		int tipCusto = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.custo")).intValue();
		return String.format("(%s * ITE.QTDNEG)", useSubSelect ? getTipoCustoSubSelect(tipCusto) : getTipoCusto(tipCusto));
	}

	/**
	 * Maps the cost-type parameter to a TGFCUS column on the CUS alias. Values outside 0 to 7 give
	 * null.
	 */
	private String getTipoCusto(int tipCusto) {
		String result = null;
		switch (tipCusto) {
		case 0:
			result = "CUS.CUSREP";
			break;
		case 1:
			result = "CUS.CUSGER";
			break;
		case 2:
			result = "CUS.CUSVARIAVEL";
			break;
		case 3:
			result = "CUS.CUSSEMICM";
			break;
		case 4:
			result = "CUS.CUSMEDICM";
			break;
		case 5:
			result = "CUS.ENTRADASEMICMS";
			break;
		case 6:
			result = "CUS.ENTRADACOMICMS";
			break;
		case 7:
			result = "CUS.CUSMED";
		}

		return result;
	}

	/**
	 * Finds the item's unit cost without relying on the CUS join. The company, location and batch
	 * matching follows the same parameters as the EXISTS filter.
	 */
	private String getTipoCustoSubSelect(int tipCusto) throws Exception {
		String result = null;
		String tipoCusto = getTipoCusto(tipCusto);
		boolean custoPorEmpresa = MGECoreParameter.getParameterAsBoolean("controla.custo.empresa");
		boolean custoPorLocal = MGECoreParameter.getParameterAsBoolean("controla.custo.local");
		boolean custoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");

		// Dialect 1 passes the bare column name and the matching flags as 'S' or 'N' to the
		// database cost function.
		if (1 == EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect()) {
			tipoCusto = tipoCusto.replace("CUS.", "");
			StringBuffer callFunction = new StringBuffer();
			callFunction.append("${user.name}.SNK_GET_CUSTO").append("(");
			callFunction.append("'" + tipoCusto + "'").append(",");
			callFunction.append("ITE.CODPROD").append(",");
			callFunction.append("ITE.CODEMP").append(",");
			callFunction.append("ITE.CODLOCALORIG").append(",");
			callFunction.append("ITE.CONTROLE").append(",");
			callFunction.append("TGFCAB.DTNEG").append(",");
			callFunction.append(custoPorEmpresa ? "'S'" : "'N'").append(",");
			callFunction.append(custoPorLocal ? "'S'" : "'N'").append(",");
			callFunction.append(custoPorControle ? "'S'" : "'N'").append(")");
			result = callFunction.toString();
		} else {
			StringBuffer subSelect = new StringBuffer();
			subSelect.append(" (SELECT MAX(/*TIPOCUSTO*/) ");
			subSelect.append(" \t\tFROM TGFCUS CUS ");
			subSelect.append(" \t\tWHERE ITE.CODPROD = CUS.CODPROD ");
			if (custoPorEmpresa)
				subSelect.append(" AND ITE.CODEMP = CUS.CODEMP ");
			if (custoPorLocal)
				subSelect.append(" AND ITE.CODLOCALORIG = CUS.CODLOCAL ");
			if (custoPorControle)
				subSelect.append(" AND ITE.CONTROLE = CUS.CONTROLE ");
			subSelect.append(" AND CUS.DTATUAL = ( ");
			subSelect.append(" SELECT MAX (CN.DTATUAL) FROM TGFCUS CN WHERE CN.CODPROD = ITE.CODPROD AND CN.DTATUAL <= TGFCAB.DTNEG ");
			if (custoPorEmpresa)
				subSelect.append(" AND CN.CODEMP = ITE.CODEMP ");
			if (custoPorLocal)
				subSelect.append(" AND CN.CODLOCAL = ITE.CODLOCALORIG ");
			if (custoPorControle)
				subSelect.append(" AND CN.CONTROLE = ITE.CONTROLE ");
			subSelect.append(" )) ");

			if (tipoCusto != null) {
				StringUtils.replaceString("/*TIPOCUSTO*/", tipoCusto, subSelect);
				result = subSelect.toString();
			}

		}
		return result;
	}

	/**
	 * The user-level fixed-cost percentage is turned into a fraction rounded to four places, so
	 * 12.5 becomes 0.125. The CGM percentage for services ('S'), manufacturing ('V') or other use
	 * is then added as a fraction.
	 */
	private String getMultCustoFixo() throws Exception {
		BigDecimal valor = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", getUserID());
		valor = BigDecimalUtil.getRounded(valor.doubleValue() / 100.0D, 4);

		return String.format(" (%s + %s) ", new Object[] { valor, "(nullValue(CASE WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB ELSE CGM.PERCCFOUTROS END,0) / 100)" });
	}

	/**
	 * Returns the commission amount as item total times a percentage over 100, or "0" when
	 * commission is off. An unknown mode leaves the percentage as "0", which still gets wrapped.
	 */
	private String getCampoComissao() throws Exception {
		String result = "0";

		if (temComissao) {
			switch (comissao) {
			case 0:
				BigDecimal perComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", getUserID());
				result = String.format("( %s )", new Object[] { BigDecimalUtil.getRounded(perComissao, 2) });
				break;
			case 1:
				if (paramUsaComissaoMultipla) {
					result = "(nullValue(CCM.PERCCOM,0))";
				} else if (paramComissaoPorItem) {
					result = "(nullValue(ABS(ITE.PERCCOM),0) + nullValue(ABS(ITE.PERCCOMGER),0))";
				} else {
					result = "(nullValue(ABS(TGFCAB.COMISSAO),0) + nullValue(ABS(TGFCAB.COMGER),0))";
				}
				break;
			case 2:
				result = "(nullValue(TGFVEN.COMVENDA,0))";
				break;
			case 3:
				result = "(nullValue(PRO.COMVEND,0) + nullValue(PRO.COMGER,0))";
				break;
			case 4:
				result = "(nullValue(TGFTPV.COMISSAO,0))";
			}

			// For example, mode 0 with a user percentage of 3.456 rounds to 3.46, and an item
			// total of 200 gives 200*3.46/100 = 6.92.
			result = String.format("(( %s * %s ) / 100)", new Object[] { MargemContribuicaoHelper.getTOT_ITE(), result });
		}
		return result;
	}

	/**
	 * Must be called before parseQueryRentabilidade, because atualizaQuery reads the flag while it
	 * builds the query.
	 */
	public void setUsarTGFVEN(boolean usarTGFVEN) {
		this.usarTGFVEN = usarTGFVEN;
	}

	public static NativeSql buildQueryRentabilidade(JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {
		return buildQueryRentabilidade(jdbc, nuNota, true);
	}

	/**
	 * Builds the per-product profitability query for one note, with a new helper that reads the
	 * current parameters. The fields include unit and net values, where items with USOPROD 'D' use
	 * the gross total.
	 */
	public static NativeSql buildQueryRentabilidade(JdbcWrapper jdbc, BigDecimal nuNota, boolean exigeProdutoComCusto) throws Exception {
		StringBuffer campos = new StringBuffer();
		campos.append(" , ITE.CODPROD");
		campos.append(" , PRO.DESCRPROD");
		campos.append(" , SUM(ITE.QTDNEG) AS QTDNEG");
		campos.append(" , SUM(ITE.VLRTOT ) / SUM(ITE.QTDNEG) AS VLRUNIT");
		campos.append(" , CASE WHEN ITE.USOPROD = 'D' THEN SUM(ITE.VLRTOT) ELSE SUM((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS) END / SUM(ITE.QTDNEG) AS VLRLIQ");
		campos.append(" , CASE WHEN ITE.USOPROD = 'D' THEN SUM(ITE.VLRTOT) ELSE SUM((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS) END AS VLRTOT");
		campos.append(" , ITE.VLRCUS AS PRECOTAB");
		campos.append(" , PRO.MARCA ");

		RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();

		NativeSql sqlRentabilidade = new NativeSql(jdbc);
		StringBuffer parsedQueryRentabilidade = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString(), exigeProdutoComCusto);
		sqlRentabilidade.appendSql(parsedQueryRentabilidade.toString());
		// The filter can be appended because the parsed query ends inside its WHERE clause. It is
		// bound below as the named parameter NUNOTA.
		sqlRentabilidade.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA ");
		// The GROUP BY must follow the filter and list every field from campos that is not
		// aggregated.
		sqlRentabilidade.appendSql(buildGroupByQueryRentabilidade());
		sqlRentabilidade.setNamedParameter("NUNOTA", nuNota);

		// When retained tax is counted, every VCA.INDITENS reference in the finished SQL is
		// switched to the gross index column.
		if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
			StringUtils.replaceString("VCA.INDITENS", "VCA.INDITENSBRUTO", sqlRentabilidade.getSqlBuf(), true);
		}

		return sqlRentabilidade;
	}

	/**
	 * Includes ITE.USOPROD because the VLRLIQ and VLRTOT CASE expressions test it outside an
	 * aggregate. ITE.VLRTOT also splits products with differing item totals into separate rows.
	 */
	public static String buildGroupByQueryRentabilidade() {
		return " GROUP BY ITE.CODPROD, PRO.DESCRPROD, ITE.VLRCUS, PRO.MARCA, ITE.VLRTOT, ITE.USOPROD ";
	}

	/**
	 * Returns 0 when there is no current authentication, so user-level parameters are then read
	 * for user 0.
	 */
	private int getUserID() {
		int userID = 0;
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			userID = BigDecimalUtil.getValueOrZero(authInfo.getUserID()).intValue();
		}

		return userID;
	}

	public void setCamposDataImpostos(String nomeCampoDataImpostos, String nameParamDataIni, String nameParamDataFin) {
		setCamposDataImpostos(nomeCampoDataImpostos, nameParamDataIni, nameParamDataFin, true);
	}

	/**
	 * Must be called before parseQueryRentabilidade. Once a field name is set, the tax join uses
	 * the date-range overload with these parameter names, always passing true together with
	 * useOnlyDateImpostos.
	 */
	public void setCamposDataImpostos(String nomeCampoDataImpostos, String nameParamDataIni, String nameParamDataFin, boolean useOnlyDateImpostos) {
		this.nomeCampoDataImpostos = nomeCampoDataImpostos;
		this.nameParamImpostoDataIni = nameParamDataIni;
		this.nameParamImpostoDataFim = nameParamDataFin;
		this.useOnlyDateImpostos = useOnlyDateImpostos;
	}
}
