/*
 * Recomputes the realized quantity, revenue and expense of sales goals and stores them in
 * MetaAtual entities. atualizaRealizadoMetas loads each active ConfiguracaoMeta whose CODMETA lies
 * in the configured range, sets it as the current goal, and then builds either a commercial query
 * over notes and items (TGFCAB/TGFITE) or a financial query over titles (TGFFIN). Each query is
 * run by gerar, which adds every row into the matching MetaAtual entity, creating it when absent.
 * Apportioned (rateio) and note-based variants are derived by text replacement on the rendered
 * SQL, so builder output and the search strings must match character for character. limparMetas
 * zeroes TGMMET realized columns for the same code and date range, and both entry points serialize
 * on one distributed lock.
 */
package br.com.meldaria.modelcore.helper;

import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.appendPersonalFilter;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.buildPeriodo;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.buildQtdComercial;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.buildValorComercial;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.considerarProvisaoBaixada;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.criterioRateioComercial;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.criterioRateioFinanceiro;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.ehMetaPorProduto;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.ehPeriodoUnico;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.getDataComercial;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.getDataFinanceiro;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.podeTerRateio;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.rateioComercial;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.rateioFinanceiro;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.rateioFinanceiroNotas;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.receitaDespesaComercial;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.receitaDespesaFinanceiro;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.somaImpostoFinanceiro;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.temCriterioRateio;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.temNivelAprovacao;
import static br.com.meldaria.modelcore.helper.AtualizacaoRealizadoUtil.temTopFinanceira;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.sql.Expression;
import com.meldaria.util.sql.Query;
import com.meldaria.util.sql.QueryBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every field is overwritten during a run: the current goal, its field configuration and the row
 * counter. An instance therefore carries per-run state and is driven through its setters before
 * atualizaRealizadoMetas or limparMetas is called.
 */
public class AtualizacaoRealizadoHelper {

	/**
	 * RECDESP value that sends a row's VALOR to REALREC and adds its QTD. Any other nonzero value
	 * goes to REALDESP, and rows with 0 are skipped earlier in gerar.
	 */
	private static final int RECEITA = 1;
	/**
	 * Inclusive lower bound of CODMETA, used both by the ConfiguracaoMeta finders and by the
	 * TGMMET update in limparMetas.
	 */
	private BigDecimal codigoMetaInicial;
	/**
	 * Inclusive upper bound of CODMETA, paired with codigoMetaInicial in every range filter.
	 */
	private BigDecimal codigoMetaFinal;
	/**
	 * Lower bound of every BETWEEN date filter. It is also the constant DATA (DTREF) for
	 * single-period goals, and validarPeriodo checks it against the start of the current period.
	 */
	private Timestamp dataInicial;
	/**
	 * Upper bound of the BETWEEN date filters and of the DTREF range cleared by limparMetas.
	 */
	private Timestamp dataFinal;
	/**
	 * Optional user filter. When it is null, appendPersonalFilter receives null and limparMetas
	 * adds no extra condition.
	 */
	private PersonalFilter filtro;
	/**
	 * Reloaded from configuracaoMetaVO for each goal. It supplies the extra SELECT/GROUP BY
	 * columns and the unqualified field names used to build and find MetaAtual keys.
	 */
	private AtualizacaoRealizadoUtil.ConfiguradorCampos configuracoes;
	/**
	 * Count of result rows with nonzero RECDESP, summed over all queries and goals of one run. An
	 * executor duplicate adds a second update but is still counted as one row.
	 */
	private int contador;
	/**
	 * Goal currently being processed. Every query builder, gerar and incluiMetaAtual read it, so
	 * it must be set before configuracoes is loaded.
	 */
	private DynamicVO configuracaoMetaVO;
	/**
	 * When true, each goal's dataInicial must equal the start of the goal's period computed from
	 * the current time.
	 */
	private boolean validaPeriodo;
	/**
	 * When true, atualizaRealizadoMetas first zeroes realized values through limparMetas, so the
	 * totals are rebuilt rather than added on top of old ones.
	 */
	private boolean limparAutomaticamente;

	/**
	 * Cleaning happens before this method takes its own lock; limparMetas acquires and releases
	 * the same lock by itself. It returns contador, the number of rows aggregated across all goals
	 * in the range.
	 */
	public int atualizaRealizadoMetas() throws Exception {
		if (this.limparAutomaticamente)
			limparMetas();
		ResourceLock.LockHandle lock = null;
		try {
			// The lock name is the class name, the same as in limparMetas, so concurrent
			// recalculations and clean-ups wait for each other.
			lock = ResourceLock.getDistributedLock(AtualizacaoRealizadoHelper.class.getName());
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			String where = "this.ATIVO = 'S' AND this.CODMETA >= ? AND this.CODMETA <= ?";
			FinderWrapper finder = new FinderWrapper("ConfiguracaoMeta", where, new Object[] { this.codigoMetaInicial,
					this.codigoMetaFinal });
			Collection<DynamicVO> configuracoesMetas = dwfFacade.findByDynamicFinderAsVO(finder);
			// Reset per run, so the returned count covers only this call.
			this.contador = 0;
			Iterator<DynamicVO> ite = configuracoesMetas.iterator();
			while (ite.hasNext()) {
				// The current goal is stored in a field because every builder and gerar read it
				// instead of receiving it as a parameter.
				this.configuracaoMetaVO = ((DynamicVO) ite.next());
				// A thrown IllegalStateException ends the loop, so goals after the failing one are
				// not processed.
				if (this.validaPeriodo)
					validarPeriodo();
				// Must run after configuracaoMetaVO is assigned, because the configuration is
				// derived from that goal.
				this.configuracoes = AtualizacaoRealizadoUtil.carregaConfiguracoesCampos(this.configuracaoMetaVO);

				atualizaRealizado();
			}
		} finally {
			if (lock != null)
				lock.release();
		}
		return this.contador;
	}

	/**
	 * PERIODO is used as an ordinal into TimeUtils.TipoPeriodo, so a value outside the enum's
	 * range raises ArrayIndexOutOfBoundsException. compareTo requires an exact match, including
	 * the time part.
	 */
	private void validarPeriodo() {
		TimeUtils.TipoPeriodo tipoPeriodo = TimeUtils.TipoPeriodo.values()[this.configuracaoMetaVO.asInt("PERIODO")];
		Timestamp inicioPeriodo = TimeUtils.getInicioPeriodo(TimeUtils.getNow(), tipoPeriodo);
		if (inicioPeriodo.compareTo(this.dataInicial) != 0) {
			// The %3$td/%3$tm/%3$tY specifiers all format the third argument (inicioPeriodo) as
			// day/month/year, while %d and %s take CODMETA and DESCRMETA.
			String msg = "A data de início adequada ao período da meta %d - %s é '%3$td/%3$tm/%3$tY'.";
			msg = String.format(msg, new Object[] { Integer.valueOf(this.configuracaoMetaVO.asInt("CODMETA")),
					this.configuracaoMetaVO.asString("DESCRMETA"), inicioPeriodo });
			throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03533", new IllegalStateException(msg)));
		}
	}

	/**
	 * Computes the period start containing dtRef for the active goals in the code range. The value
	 * is read from instance fields only and does not touch configuracaoMetaVO.
	 */
	public Timestamp buscarPeriodoInicialMeta(Timestamp dtRef) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO confMetaVO = null;
		String where = "this.ATIVO = 'S' AND this.CODMETA >= ? AND this.CODMETA <= ?";
		FinderWrapper finder = new FinderWrapper("ConfiguracaoMeta", where, new Object[] { this.codigoMetaInicial,
				this.codigoMetaFinal });
		Collection<DynamicVO> configuracoesMetas = null;
		try {
			configuracoesMetas = dwfFacade.findByDynamicFinderAsVO(finder);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Timestamp inicioPeriodo = null;

		// Each iteration overwrites inicioPeriodo, so the result comes from the last goal the
		// finder returns, or is null when no goal matches.
		Iterator<DynamicVO> ite = configuracoesMetas.iterator();
		while (ite.hasNext()) {
			confMetaVO = (DynamicVO) ite.next();
			TimeUtils.TipoPeriodo tipoPeriodo = TimeUtils.TipoPeriodo.values()[confMetaVO.asInt("PERIODO")];
			inicioPeriodo = TimeUtils.getInicioPeriodo(dtRef, tipoPeriodo);

		}
		return inicioPeriodo;
	}

	/**
	 * TIPMETA 'C' builds the note-based query and 'F' the title-based query; any other value is
	 * registered as CORE_E03534 and thrown.
	 */
	private void atualizaRealizado() throws Exception {
		String tipoMeta = this.configuracaoMetaVO.asString("TIPMETA");
		if ("C".equals(tipoMeta)) {
			atualizarMetasComerciais();
		} else if ("F".equals(tipoMeta)) {
			atualizarMetasFinanceiras();
		} else {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03534",
					new IllegalArgumentException("Tipo de Meta não inválido: " + tipoMeta)));
		}
	}

	/**
	 * Builds one aggregated query over released notes whose TOP belongs to the goal, runs it, then
	 * runs apportioned variants. For single-period goals with a financial TOP, it also adds
	 * matching financial titles.
	 */
	private void atualizarMetasComerciais() throws Exception {
		// RECDESP is the first column because gerar skips rows whose RECDESP is 0 and
		// incluiMetaAtual uses it to pick revenue or expense.
		Query query = QueryBuilder.select(new Object[] { receitaDespesaComercial().as("RECDESP") });
		appendCamposSelect(query);
		// Single-period goals bind dataInicial as a constant DATA, so every row lands in one
		// DTREF. Other goals select and group by the period expression, giving one DTREF per
		// period.
		if (ehPeriodoUnico(this.configuracaoMetaVO)) {
			query.select(new Object[] { "? AS DATA" });
			query.addParametro(this.dataInicial);
		} else {
			Expression periodo = buildPeriodo(this.configuracaoMetaVO);
			query.select(new Object[] { periodo.as("DATA") });
			query.groupBy(new Object[] { periodo });
		}
		query.select(new Object[] { buildQtdComercial(this.configuracaoMetaVO) });
		query.select(new Object[] { buildValorComercial(this.configuracaoMetaVO) });
		// Placeholders are positional, so addParametro calls must follow the order in which the ?
		// marks appear in the rendered SQL. Here that is DATA (when single-period), then both
		// dates, then CODMETA.
		query.where(QueryBuilder.exp(getDataComercial(this.configuracaoMetaVO)).between(new Object[] { "?", "?" }));
		query.addParametro(this.dataInicial);
		query.addParametro(this.dataFinal);
		// Only notes with STATUSNOTA 'L' count, and the TOP is matched on both code and version
		// (DHTIPOPER = DHALTER).
		query.from(new String[] { "TGFCAB" });
		query.where().and("TGFCAB.STATUSNOTA = 'L'");
		query.from(new String[] { "VGFCAB VCA" });
		query.where().and("TGFCAB.NUNOTA = VCA.NUNOTA");
		query.from(new String[] { "TGMTME TME" });
		// Only goal TOP rows with COMPROMISSO 'N' contribute to the realized values.
		query.where().and("TME.COMPROMISSO = 'N'");
		query.where().and("TME.CODMETA = ?");
		query.addParametro(this.configuracaoMetaVO.asBigDecimal("CODMETA"));
		// The comment inside the table name is a placeholder that gerar replaces with the tax left
		// join, or with nothing. It must stay exactly as written.
		query.from(new String[] { "TGFITE ITE /* ${LEFT_JOIN_IMPOSTOS} */ " });
		query.where().and("TGFCAB.NUNOTA = ITE.NUNOTA");
		query.from(new String[] { "TGFTOP" });
		query.where().and("TGFCAB.CODTIPOPER = TME.CODTIPOPER");
		query.where().and("TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER");
		query.where().and("TGFCAB.DHTIPOPER = TGFTOP.DHALTER");
		query.from(new String[] { "TGFPAR PAR" });
		query.where().and("PAR.CODPARC = TGFCAB.CODPARC");

		// appendInfoRegiao joins through the PAR alias, so TGFPAR PAR must already be in the FROM
		// list, as it is just above.
		appendInfoRegiao(query, this.configuracaoMetaVO);
		appendInfoVendedor(this.configuracaoMetaVO, query);

		// Product-level goals need the product table. When MARCA is set, items without a brand are
		// excluded.
		if (ehMetaPorProduto(this.configuracaoMetaVO)) {
			query.from(new String[] { "TGFPRO PRO" });
			query.where().and("ITE.CODPROD = PRO.CODPROD");
			if (this.configuracaoMetaVO.asInt("MARCA") > 0)
				query.where().and("PRO.MARCA IS NOT NULL");
		}
		// INCCOMP 'N' drops items whose USOPROD is 'D'.
		if ("N".equals(this.configuracaoMetaVO.asString("INCCOMP")))
			query.where().and("ITE.USOPROD <> 'D'");
		// With an approval level, TIPMOV 'J' notes are excluded. For single-period goals a note
		// also needs a TOP that is not both TIPATUALFIN 'P' and ATUALFIN -1.
		if (temNivelAprovacao()) {
			query.where().and("TGFCAB.TIPMOV <> 'J'");
			if (ehPeriodoUnico(this.configuracaoMetaVO))
				query.where().and(
						QueryBuilder.exp("TGFTOP.TIPATUALFIN <> 'P'").or(
								"TGFTOP.ATUALFIN <> -1"));
		}
		appendPersonalFilter(query, "TGFCAB", this.configuracaoMetaVO, this.filtro);
		// Joins the goal's TGMCFGI rows, where 0 in CODEMP, CODPARC, CODCENCUS or CODPROJ acts as
		// a wildcard matching any note value.
		if (ehPeriodoUnico(this.configuracaoMetaVO)) {
			query.from(new String[] { "TGMCFGI MI" });
			query.where().and("MI.CODMETA = TME.CODMETA");
			query.where().and(QueryBuilder.exp("MI.CODEMP").in(new Object[] { Integer.valueOf(0), "TGFCAB.CODEMP" }));
			query.where().and(QueryBuilder.exp("MI.CODPARC").in(new Object[] { Integer.valueOf(0), "TGFCAB.CODPARC" }));
			query.where().and(QueryBuilder.exp("MI.CODCENCUS").in(new Object[] { Integer.valueOf(0), "TGFCAB.CODCENCUS" }));
			query.where().and(QueryBuilder.exp("MI.CODPROJ").in(new Object[] { Integer.valueOf(0), "TGFCAB.CODPROJ" }));
			// Notes with TIPMOV 'O' count only while the item is still pending.
			query.where().and(QueryBuilder.exp("TGFCAB.TIPMOV <> 'O'").or("ITE.PENDENTE = 'S'"));
		}

		appendCustoInfo(query);
		// Notes that have apportionment rows are left out of this base pass and counted instead by
		// the rewritten queries in atualizaComercialComRateio, so no note is summed twice.
		if (podeTerRateio(this.configuracaoMetaVO)) {
			query.where().and(QueryBuilder.notExists(rateioComercial()));
			if (temCriterioRateio())
				query.where().and(QueryBuilder.notExists(criterioRateioComercial()));
		}
		// The RECDESP expression is grouped by its rendered text so the group key matches the
		// select expression.
		query.groupBy(new Object[] { receitaDespesaComercial().toString() });
		if ("P".equals(this.configuracaoMetaVO.asString("TIPQTD")))
			query.groupBy(new Object[] { "PRO.PESOBRUTO" });
		appendCamposGroupBy(query);

		// Order: plain notes first, then the apportioned variants derived from the same Query text
		// and parameters, then the financial titles for single-period goals.
		gerar(query);

		atualizaComercialComRateio(query);
		if ((ehPeriodoUnico(this.configuracaoMetaVO))
				&& (temTopFinanceira(this.configuracaoMetaVO)))
			atualizaMetaComercialPeriodoUnico(this.configuracaoMetaVO);
	}

	/**
	 * Adds every configured extra column to the SELECT, such as the fields later used as MetaAtual
	 * keys.
	 */
	private void appendCamposSelect(Query query) {
		Map<Integer, String> camposSelect = this.configuracoes.getCamposSelect();
		for (String campo : camposSelect.values())
			query.select(new Object[] { campo });
	}

	private void appendCamposGroupBy(Query query) {
		Map<Integer, String> camposGroupBy = this.configuracoes.getCamposGroupBy();
		for (String campo : camposGroupBy.values())
			query.groupBy(new Object[] { campo });
	}

	/**
	 * Joins the seller table when the goal has a manager or TIPVLR occurs inside "L-M". A null
	 * TIPVLR makes indexOf throw NullPointerException. With neither VENDITEM nor EXECUTANTE, the
	 * note header's seller is used.
	 */
	private void appendInfoVendedor(DynamicVO configuracaoMetaVO, Query query) {
		String tipoValor = configuracaoMetaVO.asString("TIPVLR");
		if ((configuracaoMetaVO.asInt("CODGER") > 0) || ("L-M".indexOf(tipoValor) > -1)) {
			if ((configuracaoMetaVO.asInt("VENDITEM") == 0) && (configuracaoMetaVO.asInt("EXECUTANTE") == 0)) {
				query.from(new String[] { "TGFVEN" });
				query.where().and("TGFCAB.CODVEND = TGFVEN.CODVEND");
			} else {
				// VENDITEM and EXECUTANTE are independent: both may be set, adding item seller
				// TGFVEN and executor alias VEX together.
				if (configuracaoMetaVO.asInt("VENDITEM") > 0) {
					query.from(new String[] { "TGFVEN" });
					query.where().and("ITE.CODVEND = TGFVEN.CODVEND");
				}
				if (configuracaoMetaVO.asInt("EXECUTANTE") > 0) {
					query.from(new String[] { "TGFVEN VEX" });
					query.where().and("ITE.CODEXEC = VEX.CODVEND");
				}
			}
		}
	}

	/**
	 * Only for TIPVLR 'L' or 'M'. It joins the cost parameters and product cost in force on the
	 * note's negotiation date and restricts items to USOPROD 'D'.
	 */
	private void appendCustoInfo(Query query) throws Exception {
		String tipoValor = this.configuracaoMetaVO.asString("TIPVLR");
		if (("L".equals(tipoValor)) || ("M".equals(tipoValor))) {
			query.from(new String[] { "TGFEMP EMP" });
			query.where().and("TGFCAB.CODEMP = EMP.CODEMP");

			query.from(new String[] { "TGFCGM CGM" });
			query.where().and("CGM.CODEMP = EMP.CODEMP");
			// Picks the company's TGFCGM row with the greatest DTREF not after DTNEG. For rows at
			// t1 < t2 and a note negotiated between them, the row at t1 is used.
			Query subQueryCGM = QueryBuilder.select(new Object[] { QueryBuilder.max("C.DTREF") }).from(
					new String[] { "TGFCGM C" }).where("C.CODEMP = EMP.CODEMP").and("C.DTREF <= TGFCAB.DTNEG").end();

			// Equality against the correlated MAX subquery keeps exactly the cost-parameter rows
			// at that latest reference date.
			query.where().and(QueryBuilder.exp("CGM.DTREF").equalTo(new Expression(subQueryCGM.toString())));

			query.from(new String[] { "TGFTPV" });
			query.where().and("TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA").and("TGFCAB.DHTIPVENDA = TGFTPV.DHALTER");
			query.where().and("ITE.USOPROD = 'D'");
			query.from(new String[] { "TGFCUS CUS" });
			query.where().and("ITE.CODPROD = CUS.CODPROD");

			// Same latest-on-or-before rule for product cost: MAX(DTATUAL) among TGFCUS rows of
			// the item's product not after DTNEG.
			Query subQueryCusto = QueryBuilder.select(new Object[] { QueryBuilder.max("CN.DTATUAL") }).from(
					new String[] { "TGFCUS CN" }).where("CN.CODPROD = ITE.CODPROD").and("CN.DTATUAL <= TGFCAB.DTNEG").end();

			// Each enabled cost dimension is added to both the outer join and the subquery, so the
			// maximum date is taken within the same control, location or company as the joined
			// cost row.
			if (ComercialUtils.usaControleCusto()) {
				query.where().and("ITE.CONTROLE = CUS.CONTROLE");
				subQueryCusto.and("CN.CONTROLE = ITE.CONTROLE");
			}
			if (ComercialUtils.usaLocalCusto()) {
				query.where().and("ITE.CODLOCALORIG = CUS.CODLOCAL");
				subQueryCusto.and("CN.CODLOCAL = ITE.CODLOCALORIG");
			}
			if (ComercialUtils.usaCustoPorEmpresa()) {
				query.where().and("ITE.CODEMP = CUS.CODEMP");
				subQueryCusto.and("CN.CODEMP = ITE.CODEMP");
			}

			// Ties the joined TGFCUS row to the maximum date found by the subquery.
			query.and(QueryBuilder.exp("CUS.DTATUAL").equalTo(subQueryCusto.toString()));
		}
	}

	/**
	 * Joins region, city and state tables according to which location fields the goal uses. It
	 * relies on the caller having already added the PAR alias.
	 */
	private void appendInfoRegiao(Query query, DynamicVO configuracaoMetaVO) throws Exception {
		// When the region is a substitute field, only TSIREG is joined and the city/state branch
		// is skipped.
		if (AtualizacaoRealizadoUtil.ConfiguradorCampos.isRegiaoCampoSubstituto(configuracaoMetaVO)) {
			query.from(new String[] { "TSIREG" });
			query.where().and("TSIREG.CODREG = PAR.CODREG");
		} else if ((configuracaoMetaVO.asInt("REGIAO") > 0) || (configuracaoMetaVO.asInt("CIDADE") > 0)
				|| (configuracaoMetaVO.asInt("UF") > 0) || (configuracaoMetaVO.asInt("PAIS") > 0)) {
			// City is needed for both UF and country, and the state table is needed only for
			// country, reached through CID.UF.
			if ((configuracaoMetaVO.asInt("UF") > 0) || (configuracaoMetaVO.asInt("PAIS") > 0)) {
				query.from(new String[] { "TSICID CID" });
				query.where().and("PAR.CODCID = CID.CODCID");
			}
			if (configuracaoMetaVO.asInt("PAIS") > 0) {
				query.from(new String[] { "TSIUFS UFS" });
				query.where().and("UFS.CODUF = CID.UF");
			}
		}
	}

	/**
	 * Derives apportioned versions of the commercial query by editing its rendered text and runs
	 * each with the original parameter list. The edits add no ? marks, so the list still lines up.
	 */
	private void atualizaComercialComRateio(Query query)
			throws Exception, IOException {
		StringBuffer queryRateio = new StringBuffer();
		queryRateio.append(query);
		// Nothing happens for goals that cannot have apportionment; their notes were already fully
		// counted by the base query.
		if (podeTerRateio(this.configuracaoMetaVO)) {
			// Weights every sum by the apportionment percentage: a note item worth 1000 with a 30%
			// RAT row contributes 0.30 × 1000 = 300.
			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO / 100.00 * ", queryRateio);
			// Nature, cost center and project come from the apportionment row instead of the note
			// header, so each share is grouped and keyed under its own RAT values.
			StringUtils.replaceString("TGFCAB.CODNAT", "RAT.CODNAT", queryRateio);
			StringUtils.replaceString("TGFCAB.CODCENCUS", "RAT.CODCENCUS", queryRateio);
			StringUtils.replaceString("TGFCAB.CODPROJ", "RAT.CODPROJ", queryRateio);
			// The blanket rename above also changed the TGMCFGI wildcard tests. For single-period
			// goals they are set back to the note header's cost center and project.
			if (ehPeriodoUnico(this.configuracaoMetaVO)) {
				StringUtils.replaceString("MI.CODCENCUS IN (0, RAT.CODCENCUS)", "MI.CODCENCUS IN (0, TGFCAB.CODCENCUS)", queryRateio);

				StringUtils.replaceString("MI.CODPROJ IN (0, RAT.CODPROJ)", "MI.CODPROJ IN (0, TGFCAB.CODPROJ)", queryRateio);
			}
			// With a criterion, a first pass counts notes covered by an automatic criterion: the
			// NOT EXISTS over TGFCRI becomes a join on CRI with RAT rows of ORIGEM 'C'.
			if (temCriterioRateio()) {
				// These search strings match only if the builder renders the FROM clause and
				// subqueries exactly as written here.
				StringUtils.replaceString("FROM TGFCAB", "FROM TGFRAT RAT, TGFCRI CRI, TGFCAB", queryRateio);

				String existsCriterio = "AND (NOT(EXISTS(SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)))";

				String whereAutomatico = "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = TGFCAB.CODNAT AND CRI.CODCENCUS = TGFCAB.CODCENCUS AND CRI.CODPROJ = TGFCAB.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'";

				StringUtils.replaceString(existsCriterio, whereAutomatico, queryRateio);
				// Runs the criterion pass; the next two replacements remove CRI again so the
				// following pass sees only explicit apportionment.
				gerar(queryRateio.toString(), query.getParametros());
				StringUtils.replaceString(", TGFCRI CRI", "", queryRateio);
				StringUtils.replaceString(whereAutomatico, "", queryRateio);
			} else {
				// Without criteria, the explicit apportionment table is the only extra FROM entry.
				StringUtils.replaceString("FROM TGFCAB", "FROM TGFRAT RAT, TGFCAB", queryRateio);
			}
			// Turns "has no explicit apportionment" into "joined to its explicit apportionment"
			// (ORIGEM 'E' rows keyed by NUNOTA), so this pass counts exactly the notes excluded by
			// the base query.
			StringUtils.replaceString("AND (NOT(EXISTS(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = TGFCAB.NUNOTA)))",
					"AND (RAT.ORIGEM = 'E' AND TGFCAB.NUNOTA = RAT.NUFIN)", queryRateio);

			// Final explicit-apportionment pass; its rows accumulate into the same MetaAtual
			// entities as the base pass.
			gerar(queryRateio.toString(), query.getParametros());
		}
	}

	/**
	 * For single-period commercial goals, adds financial titles not generated by notes (ORIGEM <>
	 * 'E') whose TOP belongs to the goal. Everything lands on DATA = dataInicial with QTD 0.
	 */
	private void atualizaMetaComercialPeriodoUnico(DynamicVO configuracaoMetaVO)
			throws Exception, IOException {
		Query queryPeriodoUnico = QueryBuilder.select(new Object[] { receitaDespesaFinanceiro() });
		// The first ? is the constant DATA, so dataInicial is added before the date-range
		// parameters below.
		queryPeriodoUnico.select(new Object[] { "? AS DATA", "0.00 AS QTD" });
		queryPeriodoUnico.addParametro(this.dataInicial);
		// VALORBRUTO 'S' adds the title's taxes to VLRDESDOB, with a missing tax sum treated as 0.
		if ("S".equals(configuracaoMetaVO.asString("VALORBRUTO")))
			queryPeriodoUnico.select(new Object[] { QueryBuilder.sum(
					QueryBuilder.exp("FIN.VLRDESDOB").add(
							QueryBuilder.nullValue(somaImpostoFinanceiro(),
									0))).as("VALOR") });
		else {
			queryPeriodoUnico.select(new Object[] { QueryBuilder.sum("FIN.VLRDESDOB").as("VALOR") });
		}

		// appendInfoRegiao joins through PAR.
		appendInfoRegiao(queryPeriodoUnico, configuracaoMetaVO);

		if (configuracaoMetaVO.asInt("CODGER") > 0) {
			queryPeriodoUnico.from(new String[] { "TGFVEN" });
			queryPeriodoUnico.where().and("TGFVEN.CODVEND = FIN.CODVEND");
		}
		if ((configuracaoMetaVO.asInt("PRODUTO") > 0) || (configuracaoMetaVO.asInt("GRUPO") > 0)
				|| (configuracaoMetaVO.asInt("MARCA") > 0)) {
			queryPeriodoUnico.from(new String[] { "TGFNAT NAT" });
			queryPeriodoUnico.where().and("NAT.CODNAT = FIN.CODNAT");
			queryPeriodoUnico.from(new String[] { "TGFPRO PRO" });
			queryPeriodoUnico.where().and("NAT.CODPROD = PRO.CODNAT");
		}

		// TGMCFGI rows again act as wildcard filters, with 0 matching any company, partner, cost
		// center or project of the title.
		queryPeriodoUnico.from(new String[] { "TGFFIN FIN", "TGMTME TME", "TGMCFGI MI" });
		queryPeriodoUnico.where(buildPeriodo(configuracaoMetaVO).between(new Object[] { "?", "?" }));
		queryPeriodoUnico.addParametro(this.dataInicial);
		queryPeriodoUnico.addParametro(this.dataFinal);
		// Marker comment kept in the SQL text, followed by the title filters.
		queryPeriodoUnico.and("/* soFin */");
		queryPeriodoUnico.and("FIN.ORIGEM <> 'E'");
		queryPeriodoUnico.and("FIN.CODTIPOPER = TME.CODTIPOPER");
		queryPeriodoUnico.and("TME.CODMETA = ?");
		queryPeriodoUnico.addParametro(configuracaoMetaVO.asBigDecimal("CODMETA"));

		queryPeriodoUnico.and("MI.CODMETA = TME.CODMETA");
		queryPeriodoUnico.and(QueryBuilder.exp("MI.CODEMP").in(new Object[] { Integer.valueOf(0), "FIN.CODEMP" }));
		queryPeriodoUnico.and(QueryBuilder.exp("MI.CODPARC").in(new Object[] { Integer.valueOf(0), "FIN.CODPARC" }));
		queryPeriodoUnico.and(QueryBuilder.exp("MI.CODCENCUS").in(new Object[] { Integer.valueOf(0), "FIN.CODCENCUS" }));
		queryPeriodoUnico.and(QueryBuilder.exp("MI.CODPROJ").in(new Object[] { Integer.valueOf(0), "FIN.CODPROJ" }));

		// Titles count when they were never renegotiated (NURENEG null or 0) or when they are
		// origins of a renegotiation (a TGFREN row with NURENEGORIG 0).
		Query renegociacao = QueryBuilder.select(new Object[] { "1" }).from(new String[] { "TGFREN REN" })
				.where("REN.NUFIN = FIN.NUFIN").and("REN.NURENEGORIG = 0").end();

		queryPeriodoUnico.and(QueryBuilder.exp("FIN.NURENEG IS NULL")
				.or("FIN.NURENEG = 0").or(QueryBuilder.exists(renegociacao)));

		appendPersonalFilter(queryPeriodoUnico, "FIN", configuracaoMetaVO,
				this.filtro);

		// Apportioned titles and those covered by an automatic criterion are excluded from this
		// base pass.
		if (podeTerRateio(configuracaoMetaVO)) {
			queryPeriodoUnico.and(QueryBuilder.notExists(rateioFinanceiro()));
			if (temCriterioRateio())
				queryPeriodoUnico.and(QueryBuilder.notExists(criterioRateioComercial()));
		}
		// Groups by the same RECDESP expression used in the SELECT.
		queryPeriodoUnico.groupBy(new Object[] { receitaDespesaFinanceiro() });

		gerar(queryPeriodoUnico);

		StringBuffer queryPeriodoUnicoRateio = new StringBuffer();
		queryPeriodoUnicoRateio.append(queryPeriodoUnico.toString());
		// Prepares an apportioned text variant with the same weighting and renames as in the
		// commercial case. The search texts, including the double space after FROM, must match the
		// rendered query exactly.
		if (podeTerRateio(configuracaoMetaVO)) {
			StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO / 100.00 * ", queryPeriodoUnicoRateio);

			StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queryPeriodoUnicoRateio);
			StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queryPeriodoUnicoRateio);
			StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queryPeriodoUnicoRateio);
			if (temCriterioRateio()) {
				StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI",
						queryPeriodoUnicoRateio);

				String existsCriterio = "AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)";

				String whereAutomatico = "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'";

				StringUtils.replaceString(existsCriterio, whereAutomatico, queryPeriodoUnicoRateio);
				gerar(queryPeriodoUnico);
				StringUtils.replaceString(", TGFCRI CRI", "", queryPeriodoUnicoRateio);
				StringUtils.replaceString(whereAutomatico, "", queryPeriodoUnicoRateio);
			} else {
				StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT ", queryPeriodoUnicoRateio);
			}

			StringUtils.replaceString("AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)",
					"AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queryPeriodoUnicoRateio);

			gerar(queryPeriodoUnico);
		}
	}

	/**
	 * Builds the title-based query for financial goals from TGFFIN and runs it. It then runs the
	 * same query rewritten over notes, and finally the apportioned variants, all sharing one
	 * parameter list.
	 */
	private void atualizarMetasFinanceiras() throws Exception {
		Query query = QueryBuilder.select(new Object[] { receitaDespesaFinanceiro().as("RECDESP") });
		appendCamposSelect(query);
		String tipoValor = this.configuracaoMetaVO.asString("TIPVLR");
		// Same seller-join rule as appendInfoVendedor: a null TIPVLR throws, and
		// VENDITEM/EXECUTANTE choose item seller and executor joins.
		if ((this.configuracaoMetaVO.asInt("CODGER") > 0) || ("L-M".indexOf(tipoValor) > -1)) {
			if ((this.configuracaoMetaVO.asInt("VENDITEM") == 0) && (this.configuracaoMetaVO.asInt("EXECUTANTE") == 0)) {
				query.from(new String[] { "TGFVEN" });
				query.where().and("TGFCAB.CODVEND = TGFVEN.CODVEND");
			} else {
				if (this.configuracaoMetaVO.asInt("VENDITEM") > 0) {
					query.from(new String[] { "TGFVEN" });
					query.where().and("ITE.CODVEND = TGFVEN.CODVEND");
				}
				if (this.configuracaoMetaVO.asInt("EXECUTANTE") > 0) {
					query.from(new String[] { "TGFVEN VEX" });
					query.where().and("ITE.CODEXEC = VEX.CODVEND");
				}
			}
		}
		// Single-period goals bind dataInicial as DATA; otherwise the period expression is
		// selected here and grouped further below.
		if (ehPeriodoUnico(this.configuracaoMetaVO)) {
			query.select(new Object[] { "? AS DATA" });
			query.addParametro(this.dataInicial);
		} else {
			query.select(new Object[] { buildPeriodo(this.configuracaoMetaVO).as("DATA") });
		}
		if (ehPeriodoUnico(this.configuracaoMetaVO)) {
			query.from(new String[] { "TGMCFGI MI" });
			query.where("MI.CODMETA = TME.CODMETA").and("MI.CODEMP IN (0, FIN.CODEMP)");
			query.where("MI.CODPARC IN (0, FIN.CODPARC)").and("MI.CODPROJ IN (0, FIN.CODPROJ)");
		}
		// Financial goals never carry quantity, so QTDREAL receives 0 from these rows.
		query.select(new Object[] { "0.00 AS QTD" });

		// TIPODATA 'B' sums paid amounts (VLRBAIXA). Otherwise VALORBRUTO decides between the
		// gross expression built below and the plain VLRDESDOB.
		String tipoData = this.configuracaoMetaVO.asString("TIPODATA");
		if ("B".equals(tipoData)) {
			query.select(new Object[] { QueryBuilder.sum("FIN.VLRBAIXA") + " AS VALOR" });
		} else if ("S".equals(this.configuracaoMetaVO.asString("VALORBRUTO"))) {
			// Gross value per title: the amount (VLRALIBERAR when VLRDESDOB is 0) times a note
			// factor, plus the title's TGFIMF taxes with TIPIMP -1. For 500 on a 1000 note with
			// 100 of TGFIMN taxes and 20 of TGFIMF taxes: 500 × 1100/1000 + 20 = 570.
			StringBuffer sql = new StringBuffer();
			sql.append(" SUM((CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END * ");
			sql.append("(CASE WHEN FIN.NUNOTA > 0 ");
			sql.append("THEN (SELECT CASE WHEN VLRNOTA <> 0 THEN (/*PRECRATEIO*/");
			sql.append("             (VLRNOTA /* ${IMP_RETIDO_NOTA} */ + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0))) / VLRNOTA ELSE 1 END");
			// The placeholder is already in the buffer at this point, because the FROM and closing
			// parts are appended only afterwards. Retained INSS, IRF and ISS then enlarge the note
			// value used in the factor.
			if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota"))
				StringUtils
						.replaceString(
								"/* ${IMP_RETIDO_NOTA} */",
								" + CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ",
								sql, false);
			else {
				StringUtils.replaceString("/* ${IMP_RETIDO_NOTA} */", "", sql, false);
			}
			// Closes the correlated subquery that reads VLRNOTA and the retained taxes from the
			// title's note.
			sql.append("      FROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
			sql.append("ELSE /*PRECRATEIO*/ 1 END) + ");
			// Titles without a note (NUNOTA not > 0) use factor 1 and only add their own
			// TIGIMF-style tax rows from TGFIMF.
			sql.append("nullValue((SELECT SUM(/*PRECRATEIO*/VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0))) AS VALOR ");

			query.select(new Object[] { sql.toString() });
		} else {
			query.select(new Object[] { QueryBuilder.sum("FIN.VLRDESDOB").as("VALOR") });
		}

		query.where(QueryBuilder.exp(getDataFinanceiro(this.configuracaoMetaVO)).between(
				new Object[] { "?", "? /* req1 */ /* req2 */" }));
		query.addParametro(this.dataInicial);
		query.addParametro(this.dataFinal);
		query.from(new String[] { "TGFFIN FIN" });

		// Trace: parameter off with TIPODATA 'N', or TIPODATA 'L' or 'E' in any case, takes the
		// renegotiation rule. Any other TIPODATA, or the parameter on, only requires RECDESP <> 0.
		if (((MGECoreParameter.getParameterAsBoolean("com.deconsiderar.renegociacao.realizado"))
				|| (!"N".equals(tipoData))) && (!"L".equals(tipoData))
				&& (!"E".equals(tipoData))) {
			query.where().and("/* SoFin */ FIN.RECDESP <> 0");
		} else {
			// The rendered text of these predicates must equal the search strings in prepararReq,
			// which removes them in the note-based pass.
			Query renegociados = QueryBuilder.select(new Object[] { "1" }).from(new String[] { "TGFREN REN" })
					.where("REN.NUFIN = FIN.NUFIN").and("REN.NURENEGORIG = 0").end();

			query.where().and(
					QueryBuilder.exp(
							"(/* SoFin */ FIN.NURENEG IS NULL OR FIN.NURENEG = 0)").or(QueryBuilder.exists(renegociados)));
		}

		// Unless provision titles are to be considered, an approval level requires non-provision
		// titles. Otherwise provision titles still count while unpaid (DHBAIXA null).
		if (!considerarProvisaoBaixada()) {
			if (temNivelAprovacao())
				query.where().and("/* SoFin */ FIN.PROVISAO = 'N'");
			else {
				query.where().and(QueryBuilder.exp("/* SoFin */ FIN.PROVISAO = 'N'").or("FIN.DHBAIXA IS NULL"));
			}
		}

		query.from(new String[] { "TGFNAT" });
		query.where().and("TGFNAT.CODNAT = FIN.CODNAT");
		query.from(new String[] { "TSICUS" });
		query.where().and("TSICUS.CODCENCUS = FIN.CODCENCUS");
		query.from(new String[] { "TGMTME TME" });
		query.where().and("TME.COMPROMISSO = 'N'");
		query.where().and("TME.CODMETA = ?");
		query.addParametro(this.configuracaoMetaVO.asBigDecimal("CODMETA"));
		// Paid-date goals match the TOP used at payment, and all other goals match the title's own
		// TOP.
		if ("B".equals(tipoData))
			query.where().and("FIN.CODTIPOPERBAIXA = TME.CODTIPOPER");
		else {
			query.where().and("FIN.CODTIPOPER = TME.CODTIPOPER");
		}

		// Adds TGFPAR PAR and, as needed, region, city and state joins keyed from the title's
		// partner.
		appendParceiro(query, this.configuracaoMetaVO);
		appendPersonalFilter(query, "FIN", this.configuracaoMetaVO, this.filtro);

		// The base pass excludes titles with their own apportionment, titles whose note is
		// apportioned, and titles covered by an automatic criterion; later passes add those back.
		if (podeTerRateio(this.configuracaoMetaVO)) {
			query.where().and(QueryBuilder.notExists(rateioFinanceiro()));
			query.where().and(
					QueryBuilder.exp("FIN.NUNOTA IS NULL").or(
							QueryBuilder.notExists(rateioFinanceiroNotas())));
			if (temCriterioRateio())
				query.where().and(QueryBuilder.notExists(criterioRateioFinanceiro()));
		}
		// Grouping by the period expression even for single-period goals keeps titles from
		// different periods in separate rows, all of which carry the same constant DATA.
		query.groupBy(new Object[] { buildPeriodo(this.configuracaoMetaVO) });
		query.groupBy(new Object[] { receitaDespesaFinanceiro() });
		appendCamposGroupBy(query);

		// First pass: plain financial titles.
		gerar(query);
		// Second pass: the same query rewritten by prepararReq to read notes through TGFCAB. The
		// rewrite adds and removes no ? marks, so the original parameter list still fits.
		gerar(prepararReq(query), query.getParametros());

		StringBuffer queryFinanceiro = new StringBuffer();
		queryFinanceiro.append(query.toString());
		// Apportioned passes, all derived from the rendered financial query text.
		if (podeTerRateio(this.configuracaoMetaVO)) {
			if (("B".equals(tipoData)) || (!"S".equals(this.configuracaoMetaVO.asString("VALORBRUTO")))) {
				StringUtils.replaceString("SUM(", "SUM(RAT.PERCRATEIO / 100.00 * ", queryFinanceiro);
			}

			// Fills the markers inside the gross expression; in the other value types no marker
			// exists and nothing changes.
			StringUtils.replaceString("/*PRECRATEIO*/", "RAT.PERCRATEIO / 100.00 * ", queryFinanceiro);
			StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queryFinanceiro);
			StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queryFinanceiro);
			StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queryFinanceiro);
			// As in the commercial case, a first pass counts titles under an automatic criterion,
			// and CRI is then stripped for the following passes.
			if (temCriterioRateio()) {
				StringUtils.replaceString("FROM TGFFIN FIN", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queryFinanceiro);

				String existsCriterio = "AND (NOT(EXISTS(SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = RAT.CODNAT AND C1.CODCENCUS = RAT.CODCENCUS AND C1.CODPROJ = RAT.CODPROJ)))";

				String whereAutomatico = "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'";

				StringUtils.replaceString(existsCriterio, whereAutomatico, queryFinanceiro);
				// Runs the criterion pass with the unchanged parameter list.
				gerar(queryFinanceiro.toString(), query.getParametros());
				StringUtils.replaceString(", TGFCRI CRI", "", queryFinanceiro);
				StringUtils.replaceString(whereAutomatico, "", queryFinanceiro);
			} else {
				StringUtils.replaceString("FROM TGFFIN FIN", "FROM TGFFIN FIN, TGFRAT RAT ", queryFinanceiro);
			}

			// Switches from excluding titles of apportioned notes to joining each title to its
			// note's ORIGEM 'E' apportionment rows.
			StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR (NOT(EXISTS(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))))",
					"AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queryFinanceiro);

			// A copy without the title-apportionment exclusion is rewritten to notes by
			// prepararReq, which also turns ORIGEM 'F' into 'E'.
			StringBuffer queryRat = new StringBuffer(queryFinanceiro);
			StringUtils.replaceString("AND (NOT(EXISTS(SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)))", "", queryRat, false);

			// Note-based apportioned pass.
			gerar(prepararReq(queryRat), query.getParametros());

			// Pass for titles whose note is apportioned, weighted by the note's percentages.
			gerar(queryFinanceiro.toString(), query.getParametros());

			// Removes the note-apportionment join again before switching to the title's own
			// apportionment.
			StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", "", queryFinanceiro);

			// Turns "title has no own apportionment" into a join on its ORIGEM 'F' rows.
			StringUtils.replaceString("AND (NOT(EXISTS(SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)))",
					"AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queryFinanceiro);

			// Last pass: titles apportioned directly, weighted by their own percentages.
			gerar(queryFinanceiro.toString(), query.getParametros());
		}
	}

	// Rewrites the financial query so it reads the same values from the notes (TGFCAB) instead of TGFFIN
	private String prepararReq(StringBuffer queryBuf) {
		// Title-only predicates marked SoFin are deleted first. Several forms of the same
		// predicate are listed because each must match the rendered text exactly to be removed.
		StringUtils.replaceString("AND (/* SoFin */ FIN.PROVISAO = 'N')", "", queryBuf);
		StringUtils.replaceString("AND (/* SoFin */ FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)", "", queryBuf);
		StringUtils.replaceString("/*BEGINTGMTRA*/", "/*BEGINTGMTRA", queryBuf, false);
		StringUtils.replaceString("AND /* SoFin */ FIN.PROVISAO = 'N'", "", queryBuf);
		// Removes the renegotiation rule, which has no meaning for notes.
		StringUtils.replaceString(
				"AND ((/* SoFin */ FIN.NURENEG IS NULL OR FIN.NURENEG = 0) OR (EXISTS(SELECT 1 FROM TGFREN REN WHERE REN.NUFIN = FIN.NUFIN AND REN.NURENEGORIG = 0)))",
				"", queryBuf);
		StringUtils.replaceString("AND (/* SoFin */ FIN.RECDESP <> 0)", "", queryBuf);
		StringUtils.replaceString("AND /* SoFin */ FIN.RECDESP <> 0", "", queryBuf);

		StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR (NOT(EXISTS(SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))))",
				"", queryBuf);

		// Must run before FIN.VLRDESDOB is renamed below. The amount becomes VLRNOTA times a sign
		// taken from TME.RECDESP (±1) or, failing that, from TIPMOV ('L' = 1, 'Q' = -1), negated.
		StringUtils.replaceString("CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queryBuf, true);

		// The alias FIN is kept, so every later FIN.x now refers to a TGFCAB column; the following
		// renames map title columns onto note columns.
		StringUtils.replaceString("TGFFIN", "TGFCAB", queryBuf);
		// Both value columns become the note value.
		StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA", queryBuf);
		StringUtils.replaceString("FIN.VLRBAIXA", "VLRNOTA", queryBuf);
		// Also changes apportionment and tax lookups keyed by FIN.NUFIN to use the note number.
		StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queryBuf);
		StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queryBuf);

		StringUtils.replaceString("FIN.DTVENC", "FIN.DTNEG", queryBuf);
		StringUtils.replaceString("FIN.DHBAIXA", "FIN.DTNEG", queryBuf);
		StringUtils.replaceString("FIN.CODTIPOPERBAIXA", "FIN.CODTIPOPER",	queryBuf);
		String sqlSelectCase = "SELECT CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END AS RECDESP";
		// The aliased SELECT form is replaced before the bare form, because the bare text is a
		// substring of the SELECT form. Rows whose sign resolves to 0 are later skipped by gerar.
		StringUtils.replaceString("SELECT CASE WHEN FIN.RECDESP = 0 THEN SIGN(FIN.NURENEG) ELSE FIN.RECDESP END AS RECDESP", sqlSelectCase, queryBuf);

		String sqlCase = "CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END";
		// Bare form, as rendered in GROUP BY, so grouping keeps matching the select expression.
		StringUtils.replaceString("CASE WHEN FIN.RECDESP = 0 THEN SIGN(FIN.NURENEG) ELSE FIN.RECDESP END", sqlCase, queryBuf);

		// Apportionment lookups that targeted title rows ('F') now target note rows ('E').
		StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queryBuf);
		// Limits the note pass to notes whose TOP version has ATUALFIN = 0. Notes whose TOP does
		// update finance reach the result only through their titles in the TGFFIN passes.
		StringUtils.replaceString("/* req1 */", "AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0)", queryBuf);

		// Only released notes are counted in the note-based pass.
		StringUtils.replaceString("/* req2 */", "AND FIN.STATUSNOTA = 'L'", queryBuf);

		return queryBuf.toString();
	}

	/**
	 * Renders the Query and delegates, so both overloads apply the same rewrite.
	 */
	private String prepararReq(Query query) {
		StringBuffer queryBuf = new StringBuffer();
		queryBuf.append(query.toString());
		return prepararReq(queryBuf);
	}

	/**
	 * Same location joins as appendInfoRegiao, but the partner is joined from the title's CODPARC
	 * first, so the PAR alias exists before region or city conditions use it.
	 */
	private void appendParceiro(Query query, DynamicVO configuracaoMetaVO) throws Exception {
		query.from(new String[] { "TGFPAR PAR" });
		query.where().and("FIN.CODPARC = PAR.CODPARC");
		// A substitute region field joins only TSIREG; otherwise city and state are joined as UF
		// or country require.
		if (AtualizacaoRealizadoUtil.ConfiguradorCampos.isRegiaoCampoSubstituto(configuracaoMetaVO)) {
			query.from(new String[] { "TSIREG" });
			query.where().and("TSIREG.CODREG = PAR.CODREG");
		} else if ((configuracaoMetaVO.asInt("REGIAO") > 0) || (configuracaoMetaVO.asInt("CIDADE") > 0)
				|| (configuracaoMetaVO.asInt("UF") > 0) || (configuracaoMetaVO.asInt("PAIS") > 0)) {
			if ((configuracaoMetaVO.asInt("UF") > 0) || (configuracaoMetaVO.asInt("PAIS") > 0)) {
				query.from(new String[] { "TSICID CID" });
				query.where().and("PAR.CODCID = CID.CODCID");
			}
			if (configuracaoMetaVO.asInt("PAIS") > 0) {
				query.from(new String[] { "TSIUFS UFS" });
				query.where().and("CID.UF = UFS.CODUF");
			}
		}
	}

	/**
	 * Wraps the query as derived table X ordered by DATA, runs it, and adds every row with nonzero
	 * RECDESP into MetaAtual. The JDBC session is closed in finally even when a row fails.
	 */
	private void gerar(String query, List<?> parametros) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			// replaceAll treats the first argument as a regular expression, so its dot matches any
			// character. Every occurrence, in SELECT and GROUP BY alike, gains CODMARCA, which
			// incluiMetaAtual and buscaMetaAtual read.
			query = query.replaceAll(", PRO.MARCA", ", PRO.CODMARCA , PRO.MARCA");
			NativeSql sql = new NativeSql(jdbc);

			// DATA is the outer ORDER BY key, so every query must expose a column aliased DATA.
			sql.appendSql("SELECT * FROM (").appendSql(query).appendSql(") X ORDER BY DATA");

			// Keeps only the part after the last dot: "TGFCAB.CODEMP" becomes "CODEMP", which
			// matches the column name in X.
			HashSet<String> camposSelect = new HashSet<String>();
			for (String nomeCampo : this.configuracoes.getCamposSelect().values()) {
				camposSelect.add(nomeCampo.substring(nomeCampo.lastIndexOf(".") + 1));
			}
			// Only these four columns, and only when configured, are appended as further sort
			// keys, in this fixed order.
			for (String campo : new String[] { "CODEMP", "CODNAT", "CODPROJ",
					"CODCENCUS" }) {
				if (camposSelect.contains(campo)) {
					sql.appendSql(", ").appendSql(campo);
				}
			}

			// Commercial goals are not sorted by VALOR; all other goals add it as the last key.
			if (!"C".equals(this.configuracaoMetaVO.asString("TIPMETA"))) {
				sql.appendSql(", VALOR");
			}
			// Parameters are added after all SQL text is appended; none of the appended text
			// contains ?.
			sql.addParameter(parametros);

			// The placeholder exists only in the commercial query, so the replacement finds
			// nothing in other queries.
			replaceLeftJoinImpostos(sql.getSqlBuf());

			ResultSet rset = sql.executeQuery();

			// Executor columns are detected once per result, by column name or label, before rows
			// are read.
			boolean temExecutante = buscaColuna(rset, "CODEXEC");
			boolean temGerenteExecutante = buscaColuna(rset, "GEREXEC");
			while (rset.next()) {
				int receitaDespesa = rset.getInt("RECDESP");
				// A zero sign means the row is neither revenue nor expense; it is not stored and
				// not counted.
				if (receitaDespesa == 0) {
					continue;
				}
				incluiMetaAtual(rset);

				// A row with an executor is added twice: once under its regular key and again with
				// CODVEND and CODGER taken from CODEXEC and GEREXEC.
				if (temExecutante) {
					incluiMetaAtual(rset, temExecutante, temGerenteExecutante);
				}
				this.contador += 1;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void incluiMetaAtual(ResultSet rset) throws Exception {
		incluiMetaAtual(rset, false, false);
	}

	/**
	 * Finds the MetaAtual entity for the row's key or creates it with zeroed values, then adds QTD
	 * and VALOR. Revenue rows add to REALREC; all other rows add to REALDESP.
	 */
	private void incluiMetaAtual(ResultSet rset, boolean temExecutante, boolean temGerenteExecutante) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity metaAtualEntity = buscaMetaAtual(rset, temExecutante, temGerenteExecutante);
		// Creation copies the key fields from the row; an executor row then overrides the seller
		// and manager so the new entity matches later lookups with temExecutante.
		if (metaAtualEntity == null) {
			DynamicVO metaAtualVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MetaAtual");
			setMetaAtualPK(metaAtualVO, rset);

			// setMetaAtualPK wrote the header seller first; these settings replace it with the
			// executor.
			if (temExecutante) {
				metaAtualVO.setProperty("CODVEND", rset.getBigDecimal("CODEXEC"));
				if (temGerenteExecutante) {
					metaAtualVO.setProperty("CODGER", rset.getBigDecimal("GEREXEC"));
				}
			}
			// With brand registry on, the new entity's MARCA takes the CODMARCA column that gerar
			// added to the query.
			if ((this.configuracaoMetaVO.asInt("MARCA") > 0)
					&& (MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas"))) {
				metaAtualVO.setProperty("MARCA", rset.getString("CODMARCA"));
			}

			// Starts REALREC, REALDESP and the forecast values at zero, so the first row's amounts
			// are added to 0.
			zeraValoresMetaAtual(metaAtualVO);
			metaAtualEntity = dwfFacade.createEntity("MetaAtual", (EntityVO) metaAtualVO);
		}

		DynamicVO metaAtualVO = (DynamicVO) metaAtualEntity.getValueObject();

		// On every row, not only on creation, MARCA is refreshed: CODMARCA when brand registry is
		// on and the value is present, otherwise the MARCA column.
		if (this.configuracaoMetaVO.asInt("MARCA") > 0) {
			if ((MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas")) && (rset.getString("CODMARCA") != null)) {
				metaAtualVO.setProperty("MARCA", rset.getString("CODMARCA"));
			} else {
				metaAtualVO.setProperty("MARCA", rset.getString("MARCA"));
			}
		}

		// Existing 100.00 REALREC plus a revenue row of 25.50 stores 125.50, rounded to 2 places;
		// quantity is rounded to 4 places.
		int receitaDespesa = rset.getInt("RECDESP");
		if (receitaDespesa == RECEITA) {
			BigDecimal qtdReal = metaAtualVO.asBigDecimalOrZero("QTDREAL");
			qtdReal = qtdReal.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD")));
			metaAtualVO.setProperty("QTDREAL", BigDecimalUtil.getRounded(qtdReal, 4));

			BigDecimal receitaReal = metaAtualVO.asBigDecimalOrZero("REALREC");
			receitaReal = receitaReal.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR")));
			metaAtualVO.setProperty("REALREC", BigDecimalUtil.getRounded(receitaReal, 2));
		} else {
			// For expense rows, quantity is added in single-period goals but subtracted otherwise:
			// existing 10 with a row QTD of 3 gives 7.
			BigDecimal qtdReal = metaAtualVO.asBigDecimalOrZero("QTDREAL");
			if (ehPeriodoUnico(this.configuracaoMetaVO))
				qtdReal = qtdReal.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD")));
			else {
				qtdReal = qtdReal.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD")));
			}
			metaAtualVO.setProperty("QTDREAL", BigDecimalUtil.getRounded(qtdReal, 4));
			BigDecimal despesaReal = metaAtualVO.asBigDecimalOrZero("REALDESP");
			despesaReal = despesaReal.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR")));
			metaAtualVO.setProperty("REALDESP", BigDecimalUtil.getRounded(despesaReal, 2));
		}

		metaAtualEntity.setValueObject((EntityVO) metaAtualVO);
	}

	/**
	 * Finds the MetaAtual with the goal's CODMETA, the row's DATA as DTREF, and one equality per
	 * unqualified configured field. It falls back to parent product groups when nothing matches
	 * and returns the first match or null.
	 */
	private PersistentLocalEntity buscaMetaAtual(ResultSet rset, boolean temExecutante, boolean temGerenteExecutante) throws Exception, SQLException {
		Map<Integer, String> camposNaoQualificados = this.configuracoes.getCamposNaoQualificados();

		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();

		where.append("CODMETA = ?");
		// Params are positional: CODMETA at index 0 and DTREF at index 1, so any key field lands
		// at index 2 or later.
		params.add(this.configuracaoMetaVO.asBigDecimal("CODMETA"));
		where.append(" AND DTREF = ?");
		params.add(rset.getTimestamp("DATA"));
		// Stays -1 unless CODGRUPOPROD is a key field, which disables the parent-group fallback.
		int posicaoCodGrupo = -1;
		// Field names pass through converteLocal, as in setMetaAtualPK, so lookups use the same
		// property names that creation wrote.
		for (String nomeCampo : camposNaoQualificados.values()) {
			where.append(" AND (").append(converteLocal(nomeCampo)).append(" = ?");
			// With a brand code present, the entity may hold either the brand name or its code, so
			// both are accepted with OR and two parameters.
			if (("MARCA".equals(nomeCampo)) && (rset.getString("CODMARCA") != null)) {
				params.add(rset.getString("MARCA"));
				where.append(" OR ").append(converteLocal(nomeCampo)).append(" = ?");
				params.add(rset.getString("CODMARCA"));
			} else if (("CODVEND".equals(nomeCampo)) && (temExecutante)) {
				params.add(rset.getBigDecimal("CODEXEC"));
			} else if (("CODGER".equals(nomeCampo)) && (temGerenteExecutante)) {
				params.add(rset.getBigDecimal("GEREXEC"));
			} else if ("CODPROJ".equals(nomeCampo)) {
				params.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPROJ")));
			} else {
				// Other key fields are read typed from the row. A null CODPROJ, handled above, is
				// matched as 0.
				params.add(JdbcUtils.getTypedFieldFromResultSet(nomeCampo, rset));
				if ("CODGRUPOPROD".equals(nomeCampo)) {
					// Records where the group code sits in params so the fallback loop can replace
					// it in place.
					posicaoCodGrupo = params.lastIndexOf(rset.getBigDecimal(nomeCampo));
				}
			}
			where.append(")");
		}

		// The finder is reused by the fallback loop, which only changes its arguments.
		FinderWrapper finderMeta = new FinderWrapper("MetaAtual", where.toString(), params.toArray());
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> metaAtualEntities = dwfFacade.findByDynamicFinder(finderMeta);
		// posicaoCodGrupo > 0 holds only when the group field exists, since index 0 is always
		// CODMETA.
		if ((metaAtualEntities.isEmpty()) && (posicaoCodGrupo > 0)) {
			// Walks up the product group hierarchy until a goal is found
			BigDecimal codigoGrupo = rset.getBigDecimal("CODGRUPOPROD");
			DynamicVO grupoProdutoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", codigoGrupo);
			// Trace for a grade-3 group without a match: query with its grade-2 parent, then with
			// the grade-1 grandparent. The loop then stops because the current group's GRAU is 1.
			while ((metaAtualEntities.isEmpty()) && (grupoProdutoVO.asInt("GRAU") > 1)) {
				BigDecimal codigoProdutoPai = grupoProdutoVO.asBigDecimal("CODGRUPAI");
				params.set(posicaoCodGrupo, codigoProdutoPai);

				finderMeta.setFinderArguments(params.toArray());
				metaAtualEntities = dwfFacade.findByDynamicFinder(finderMeta);

				grupoProdutoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", codigoProdutoPai);
			}
		}

		// When several entities match, for example through the brand OR, the first one returned is
		// updated.
		if (!metaAtualEntities.isEmpty()) {
			return (PersistentLocalEntity) metaAtualEntities.iterator().next();
		}

		return null;
	}

	/**
	 * Maps result-set column names onto MetaAtual property names: CODLOCALORIG becomes CODLOCAL
	 * and UF becomes CODUF. All other names pass through unchanged.
	 */
	private String converteLocal(String nomeCampo) {
		if ("CODLOCALORIG".equals(nomeCampo))
			nomeCampo = "CODLOCAL";
		else if ("UF".equals(nomeCampo)) {
			nomeCampo = "CODUF";
		}
		return nomeCampo;
	}

	/**
	 * Checks each column's name and then its label with case-sensitive equals, so the match
	 * depends on the case the driver reports.
	 */
	private boolean buscaColuna(ResultSet rset, String nomeCampo)
			throws SQLException {
		ResultSetMetaData metadata = rset.getMetaData();
		int numeroColunas = metadata.getColumnCount();
		for (int i = 1; i <= numeroColunas; i++) {
			if (nomeCampo.equals(metadata.getColumnName(i))) {
				return true;
			}

			if (nomeCampo.equals(metadata.getColumnLabel(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * QTDREAL is not set here; incluiMetaAtual reads it with asBigDecimalOrZero before adding.
	 */
	private void zeraValoresMetaAtual(DynamicVO metaAtualVO) {
		metaAtualVO.setProperty("QTDPREV", BigDecimal.ZERO);
		metaAtualVO.setProperty("PREVREC", BigDecimal.ZERO);
		metaAtualVO.setProperty("PREVDESP", BigDecimal.ZERO);
		metaAtualVO.setProperty("REALREC", BigDecimal.ZERO);
		metaAtualVO.setProperty("REALDESP", BigDecimal.ZERO);
	}

	/**
	 * Key fields use the same converteLocal mapping as buscaMetaAtual, so a created entity is
	 * found by the next lookup for the same row key.
	 */
	private void setMetaAtualPK(DynamicVO metaAtualVO, ResultSet rset) throws Exception {
		metaAtualVO.setProperty("CODMETA", this.configuracaoMetaVO.asBigDecimal("CODMETA"));
		metaAtualVO.setProperty("DTREF", rset.getTimestamp("DATA"));
		Map<Integer, String> camposNaoQualificados = this.configuracoes.getCamposNaoQualificados();
		for (String nomeCampo : camposNaoQualificados.values())
			metaAtualVO.setProperty(converteLocal(nomeCampo), JdbcUtils.getTypedFieldFromResultSet(nomeCampo, rset));
	}

	/**
	 * The tax left join is used for every value type except the sale/purchase value types.
	 */
	private boolean isUsarLeftJoinImpostos() {
		return !AtualizacaoRealizadoUtil.ehTipoValorDaVendaCompra(this.configuracaoMetaVO);
	}

	/**
	 * When not used, the placeholder is removed so the FROM entry reads just "TGFITE ITE".
	 */
	private void replaceLeftJoinImpostos(StringBuffer query) {
		if (isUsarLeftJoinImpostos())
			StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */",
					MargemContribuicaoHelper.getLeftJoinImpostos(), query);
		else
			StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", "", query);
	}

	/**
	 * Runs the rendered query with the Query's own parameters, in the order they were added.
	 */
	private void gerar(Query query)
			throws Exception {
		gerar(query.toString(), query.getParametros());
	}

	/**
	 * Zeroes QTDREAL, REALREC and REALDESP in TGMMET rows whose goal has a TGMCFG configuration,
	 * whose CODMETA is in range and whose DTREF is within the dates. It returns the number of
	 * updated rows.
	 */
	public int limparMetas() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DataDictionaryUtils.getDao("MetaAtual", dwfFacade);

		int linhasLimpas = 0;
		JdbcWrapper jdbc = null;
		ResourceLock.LockHandle lock = null;
		try {
			// Same lock as atualizaRealizadoMetas, so a clean-up never overlaps a running
			// recalculation.
			lock = ResourceLock.getDistributedLock(AtualizacaoRealizadoHelper.class
					.getName());
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql query = new NativeSql(jdbc);
			query.appendSql("UPDATE TGMMET SET QTDREAL = 0, REALREC = 0, REALDESP = 0 ");
			query.appendSql(" WHERE ");
			// Rows of goals with no configuration in TGMCFG are left untouched.
			query.appendSql(" EXISTS (SELECT 1 FROM TGMCFG WHERE TGMCFG.CODMETA = TGMMET.CODMETA)");
			query.appendSql(" AND (TGMMET.CODMETA >= ? AND TGMMET.CODMETA <= ?)");
			query.appendSql(" AND TGMMET.DTREF BETWEEN ? AND ? ");
			query.addParameter(this.codigoMetaInicial);
			query.addParameter(this.codigoMetaFinal);
			query.addParameter(this.dataInicial);
			query.addParameter(this.dataFinal);
			// The filter is compiled against MetaAtual, and its parameters are added after the
			// four fixed ones, matching the order of their ? marks in the text.
			if (this.filtro != null) {
				EntityDAO.CompiledCriteria cc = this.filtro.compile("MetaAtual");
				query.appendSql(" AND (" + cc.getWhere() + ") ");
				for (Object p : this.filtro.params) {
					query.addParameter(p);
				}
			}
			// getLastUpdateCount after the update gives the rows cleared, which is the method's
			// result.
			query.executeUpdate();
			linhasLimpas = query.getLastUpdateCount();
			NativeSql.releaseResources(query);
		} finally {
			if (lock != null)
				lock.release();
			JdbcWrapper.closeSession(jdbc);
		}
		return linhasLimpas;
	}

	public Timestamp getDataInicial() {
		return this.dataInicial;
	}

	/**
	 * With validaPeriodo on, this must equal the computed period start exactly, including the time
	 * of day.
	 */
	public void setDataInicial(Timestamp dataInicial) {
		this.dataInicial = dataInicial;
	}

	public Timestamp getDataFinal() {
		return this.dataFinal;
	}

	public void setDataFinal(Timestamp dataFinal) {
		this.dataFinal = dataFinal;
	}

	public PersonalFilter getFiltro() {
		return this.filtro;
	}

	public void setFiltro(PersonalFilter filtro) {
		this.filtro = filtro;
	}

	public BigDecimal getCodigoMetaInicial() {
		return this.codigoMetaInicial;
	}

	/**
	 * Inclusive bound; a range with start greater than end selects no goals.
	 */
	public void setCodigoMetaInicial(BigDecimal codigoMetaInicial) {
		this.codigoMetaInicial = codigoMetaInicial;
	}

	public BigDecimal getCodigoMetaFinal() {
		return this.codigoMetaFinal;
	}

	public void setCodigoMetaFinal(BigDecimal codigoMetaFinal) {
		this.codigoMetaFinal = codigoMetaFinal;
	}

	/**
	 * Enables the check in validarPeriodo for each goal before its queries run.
	 */
	public void setValidaPeriodo(boolean validaPeriodo) {
		this.validaPeriodo = validaPeriodo;
	}

	public boolean isLimparAutomaticamente() {
		return this.limparAutomaticamente;
	}

	/**
	 * When true, each atualizaRealizadoMetas call first runs limparMetas over the same codes,
	 * dates and filter.
	 */
	public void setLimparAutomaticamente(boolean limparAutomaticamente) {
		this.limparAutomaticamente = limparAutomaticamente;
	}

}
