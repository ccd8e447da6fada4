/*
 * Computes withheld "other taxes" on financial titles. An instance works on one title: it finds
 * each candidate tax's rate, builds ImpostoFinanceiroVO records, and keeps those that reach their
 * own minimum or, for grouped taxes, the summed minimum of their group. Static methods summarize
 * monthly bases for a batch of titles being settled and spread renegotiated taxes over new titles.
 * Several queries load SQL resources stored beside this class, and system parameters pick which
 * commented blocks in them become active. Rate lookups are memoized in JapeSession properties, so
 * a result, including "no rate", is reused for the rest of the session.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AliquotaImpostoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OutrosImpostosHelpper implements Serializable {

	/**
	 * Shared 64-digit HALF_UP context for BigDecimal division in proration and rate recovery;
	 * without a context, divide throws on non-terminating quotients such as 1/3.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * The title every instance method reads its partner, company, operation type, origin, RECDESP
	 * and VLRDESDOB from.
	 */
	private FinanceiroVO tituloVO;

	/**
	 * Holds computed taxes that have a GRUPOVLRMIN, keyed by group, until
	 * adicionaImpPorGrupoVlrMinimo decides whether each group is kept; it lives as long as the
	 * instance.
	 */
	private Map<String, Collection<ImpostoFinanceiroVO>> mapGrupoVlrMin = null;

	public OutrosImpostosHelpper(FinanceiroVO tituloVO) {
		this.tituloVO = tituloVO;
		mapGrupoVlrMin = new HashMap<>();

	}

	public double getBaseDevidaImpostosMensais() throws Exception {
		return getBaseDevidaImpostosMensais(tituloVO.getCODEMP(), tituloVO.getCODPARC(), tituloVO.getNUFIN(), tituloVO.getRECDESP());
	}

	/**
	 * Opens its own session on the ImpostoFinanceiro wrapper and closes it in finally. For each
	 * tax record linked to nuFin it runs queBaseDevidaImpostosMensais.sql for the current calendar
	 * month, and each row found overwrites baseDevida. The result is therefore the value for the
	 * last tax in finder order that returned a row, or 0 when there are no tax records or no rows.
	 * Example: taxes A and B returning 100 and 250 give 250.
	 */
	private static double getBaseDevidaImpostosMensais(BigDecimal codEmp, BigDecimal codParc, BigDecimal nuFin, BigDecimal recDesp) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ImpostoFinanceiro");
			jdbc.openSession();

			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
			DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });

			// The finder goes through the facade; the opened jdbc session only serves the
			// NativeSql below.
			Collection<DynamicVO> impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ImpostoFinanceiro", " NUFIN = ?", new Object[] { nuFin }));

			double baseDevida = 0;

			for (DynamicVO impostoVO : impostos) {
				BigDecimal codImposto = impostoVO.asBigDecimal("CODIMP");

				String raizCnpjParc = null;
				String raizCnpjEmp = null;

				// build raiz do parceiro e da empresa
				raizCnpjParc = StringUtils.buildRaizCnpj(parceiroVO.asString("CGC_CPF"));
				raizCnpjEmp = StringUtils.buildRaizCnpj(empresaVO.asString("CGC"));

				NativeSql sql = new NativeSql(jdbc);
				// removeSQLComment uncomments one of the two tagged blocks, so the query follows
				// the parameter's current value.
				sql.loadSql(OutrosImpostosHelpper.class, "queBaseDevidaImpostosMensais.sql");

				// Habilita o trecho da consulta conforme o parâmetro "mge.aplic.lei.10833.recebimento"
				if (MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento")) {
					sql.removeSQLComment("LEI10833RECEB_LIGADO");
				} else {
					sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
				}

				sql.setNamedParameter("CODIMP", codImposto);
				sql.setNamedParameter("RECDESP", recDesp);
				sql.setNamedParameter("CODPARC", codParc);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
				sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

				// Month bounds come from the clock, not from the title, so the base always covers
				// the month in which the call runs.
				long hoje = System.currentTimeMillis();
				sql.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(hoje)));
				sql.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(hoje)));

				ResultSet rset = sql.executeQuery();
				if (rset.next()) {
					baseDevida = rset.getDouble(1);
				}
			}

			return baseDevida;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Groups a batch of titles by "CODEMP:CODPARC" and skips any title whose RECDESP is not -1.
	 * The first title of a key seeds baseDevida from the current month's base and totalBaixa from
	 * zero. Every title then adds VLRDESDOB minus VLRDESC, and minus CARTAODESC when the parameter
	 * is on, to both totals. Example: seed 1000, titles 200 (discount 10) and 300 give baseDevida
	 * 1490 and totalBaixa 490.
	 */
	public static Map<String, BaseDevidaMensal> getTotalBaseDevidaMensal(Collection<BigDecimal> nuFins) throws Exception {
		Map<String, BaseDevidaMensal> result = new HashMap<String, BaseDevidaMensal>();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

		Iterator<BigDecimal> ite = nuFins.iterator();
		while (ite.hasNext()) {

			DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { ite.next() });

			if (finVO.asInt("RECDESP") == -1) {

				String chave = String.valueOf(finVO.asInt("CODEMP")) + ":" + finVO.asInt("CODPARC");
				BaseDevidaMensal base = result.get(chave);
				if (base == null) {
					base = new BaseDevidaMensal();
					base.totalBaixa = BigDecimal.ZERO;
					// The seed query uses this first title's NUFIN, so which tax records drive the
					// seed depends on which title of the group comes first in nuFins.
					base.baseDevida = BigDecimal.valueOf(OutrosImpostosHelpper.getBaseDevidaImpostosMensais(finVO.asBigDecimal("CODEMP"), finVO.asBigDecimal("CODPARC"), finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("RECDESP")));
				}

				double parcelaCartaoDesc = subTxAdmBaseOutrosImp ? finVO.asDouble("CARTAODESC") : 0;
				double baseTituloEmBaixa = finVO.asDouble("VLRDESDOB") - (parcelaCartaoDesc + finVO.asDouble("VLRDESC"));

				base.baseDevida = base.baseDevida.add(BigDecimal.valueOf(baseTituloEmBaixa));
				base.totalBaixa = base.totalBaixa.add(BigDecimal.valueOf(baseTituloEmBaixa));

				// Re-putting an existing key stores the same object again; only the first put adds
				// an entry.
				result.put(chave, base);
			}
		}

		return result;
	}

	/**
	 * For the instance's title: reads every active tax with a monthly base and CODIMP >= 0, and
	 * skips those whose resolved rate is null or zero. Each remaining tax yields an info object
	 * with rate, base reduction and minimum (nulls read as 0). It also holds the amount withheld
	 * this month for the same partner, company and RECDESP.
	 */
	public Collection getResumoOutrosImpostosMensais() throws Exception {
		Collection result = new ArrayList();

		FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL = 'S' and this.CODIMP >= 0");
		Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, ImpostoVO.class);
		Iterator ite = impostos.iterator();

		while (ite.hasNext()) {
			ImpostoVO impostoVO = (ImpostoVO) ite.next();
			AliquotaImpostoVO aliqVO = buscaAliquota(impostoVO, tituloVO.getCODPARC(), tituloVO.getCODEMP(), tituloVO.getCODTIPOPER(), EntityFacadeFactory.getDWFFacade());

			if (aliqVO == null || aliqVO.asDouble("ALIQUOTA") == 0) {
				continue;
			}

			OutrosImpostosMensaisInfo impInfo = new OutrosImpostosMensaisInfo(impostoVO.getCODIMP());

			double valorRetido = getValorRetidoImpostoMensal(tituloVO, impostoVO);

			impInfo.setAliquota(BigDecimalUtil.getValueOrZero(aliqVO.getALIQUOTA()).doubleValue());
			impInfo.setReducaoBase(BigDecimalUtil.getValueOrZero(aliqVO.getREDBASE()).doubleValue());
			impInfo.setTotalRetido(valorRetido);
			impInfo.setValorMinimo(BigDecimalUtil.getValueOrZero(impostoVO.getVLRMIN()).doubleValue());

			result.add(impInfo);
		}

		return result;
	}

	public static Map<String, OutrosImpostosMensaisInfo> getResumoOutrosImpostosMensais(Collection nuFins) throws Exception {
		return getResumoOutrosImpostosMensais(nuFins, null);
	}

	/**
	 * Builds a map keyed "CODEMP:CODPARC:CODIMP" over every monthly tax and title pair with a
	 * nonzero rate. The first title of a key queries the month's situation twice, with RECDESP 1
	 * and -1, and fills the current and future bases and the retained totals. Every title then
	 * adds its net value to the future base of its side and to the total in settlement. Example:
	 * receipt situation 500 and receipt titles of 100 and 50 give future 650, current 500, total
	 * 150.
	 */
	public static Map<String, OutrosImpostosMensaisInfo> getResumoOutrosImpostosMensais(Collection nuFins, java.sql.Timestamp dtBaixa) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Map<String, OutrosImpostosMensaisInfo> result = new HashMap<String, OutrosImpostosMensaisInfo>();

		FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL = 'S' and this.CODIMP >= 0");
		Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, ImpostoVO.class);

		// Titles are fetched once here because the outer loop below runs once per tax and would
		// otherwise reload them.
		Collection<DynamicVO> finVOs = new ArrayList<DynamicVO>();
		Iterator<BigDecimal> ite = nuFins.iterator();
		while (ite.hasNext()) {
			finVOs.add((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { ite.next() }));
		}

		boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

		Iterator ite1 = impostos.iterator();
		while (ite1.hasNext()) {
			ImpostoVO impostoVO = (ImpostoVO) ite1.next();

			Iterator ite2 = finVOs.iterator();
			while (ite2.hasNext()) {
				DynamicVO titVO = (DynamicVO) ite2.next();
				AliquotaImpostoVO aliqVO = buscaAliquota(impostoVO, titVO.asBigDecimal("CODPARC"), titVO.asBigDecimal("CODEMP"), titVO.asBigDecimal("CODTIPOPER"), dwfEntityFacade);
				if (aliqVO == null || aliqVO.asDouble("ALIQUOTA") == 0) {
					continue;
				}

				double parcelaCartaoDesc = subTxAdmBaseOutrosImp ? titVO.asDouble("CARTAODESC") : 0;

				double baseTituloEmBaixa = titVO.asDouble("VLRDESDOB") - (parcelaCartaoDesc + titVO.asDouble("VLRDESC"));

				// Unlike getTotalBaseDevidaMensal, the key includes the tax, so each tax
				// accumulates on its own.
				String chave = String.valueOf(titVO.asInt("CODEMP")) + ":" + titVO.asInt("CODPARC") + ":" + impostoVO.asInt("CODIMP");
				OutrosImpostosMensaisInfo impInfo = result.get(chave);

				if (impInfo == null) {

					impInfo = new OutrosImpostosMensaisInfo(impostoVO.getCODIMP());

					String raizCnpjParc = null;
					String raizCnpjEmp = null;

					// build raiz do parceiro e da empresa
					raizCnpjParc = StringUtils.buildRaizCnpj(titVO.asString("Parceiro.CGC_CPF"));
					// Partner and company documents are read through the title's Parceiro and
					// Empresa reference paths instead of separate lookups.
					raizCnpjEmp = StringUtils.buildRaizCnpj(titVO.asString("Empresa.CGC"));

					// The month used is the one containing dtBaixa, or the current month when
					// dtBaixa is null.
					SituacaoImpostoMensal sitImpReceita = getSituacaoImpostoMensal(impostoVO.getCODIMP(), titVO.asBigDecimal("CODPARC"), raizCnpjParc, titVO.asBigDecimal("CODEMP"), raizCnpjEmp, BigDecimal.ONE, dwfEntityFacade, dtBaixa);
					SituacaoImpostoMensal sitImpDespesa = getSituacaoImpostoMensal(impostoVO.getCODIMP(), titVO.asBigDecimal("CODPARC"), raizCnpjParc, titVO.asBigDecimal("CODEMP"), raizCnpjEmp, BigDecimal.ONE.negate(), dwfEntityFacade, dtBaixa);

					// Future bases start equal to the current ones; only the future ones grow with
					// the titles in this batch.
					impInfo.setBaseDevidaFuturaReceitas(sitImpReceita.baseDevida);
					impInfo.setBaseDevidaFuturaDespesas(sitImpDespesa.baseDevida);

					impInfo.setBaseDevidaAtualDespesas(sitImpDespesa.baseDevida);
					impInfo.setBaseDevidaAtualReceitas(sitImpReceita.baseDevida);

					impInfo.setTotalRetidoReceitas(sitImpReceita.baseRetida);
					impInfo.setTotalRetidoDespesas(sitImpDespesa.baseRetida);

					// Rate, reduction and minimum come from the first title that created the key;
					// later titles with the same key do not change them.
					impInfo.setAliquota(BigDecimalUtil.getValueOrZero(aliqVO.getALIQUOTA()).doubleValue());
					impInfo.setReducaoBase(BigDecimalUtil.getValueOrZero(aliqVO.getREDBASE()).doubleValue());
					impInfo.setValorMinimo(BigDecimalUtil.getValueOrZero(impostoVO.getVLRMIN()).doubleValue());

					result.put(chave, impInfo);
				}

				// Any RECDESP other than 1 is counted on the expense side.
				if (titVO.asInt("RECDESP") == 1) {
					impInfo.setBaseDevidaFuturaReceitas(impInfo.getBaseDevidaFuturaReceitas() + baseTituloEmBaixa);
				} else {
					impInfo.setBaseDevidaFuturaDespesas(impInfo.getBaseDevidaFuturaDespesas() + baseTituloEmBaixa);
				}

				impInfo.setBaseDevidaTotalBaixa(impInfo.getBaseDevidaTotalBaixa() + baseTituloEmBaixa);
			}
		}

		return result;
	}
	
	/*
	 * Busca a situação do imposto no mês de dtBaixa (ou no mês atual, quando dtBaixa for nulo).
	 */
	private static SituacaoImpostoMensal getSituacaoImpostoMensal(BigDecimal codImposto, BigDecimal codParc, String raizCnpjParc, BigDecimal codEmp, String raizCnpjEmp, BigDecimal recDesp, EntityFacade dwfFacade, java.sql.Timestamp dtBaixa) throws Exception {
		// Sums the rows of queSituacaoImpostoMensal.sql. A row with positive BASE adds BASE to
		// baseRetida and VLRLIQ to baseDevida. A row with BASE of zero or less adds VLRLIQ only
		// when temCalculoMensal accepts that row's CODTIPOPER. Example: rows (BASE 300, VLRLIQ
		// 320) and (BASE 0, VLRLIQ 80, accepted) give retida 300 and devida 400.
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

		SituacaoImpostoMensal result = new SituacaoImpostoMensal();

		try {
			// Loaded once so that temCalculoMensal can read REGRA for every row without another
			// lookup.
			ImpostoVO impostoVO = (ImpostoVO) dwfFacade.findEntityByPrimaryKeyAsVO("Imposto", codImposto, ImpostoVO.class);

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(OutrosImpostosHelpper.class, "queSituacaoImpostoMensal.sql");

			// Habilita o trecho da consulta conforme o parâmetro "fin.subtrai.tx.administradora.base.outros.impostos"
			if (MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos")) {
				// Two independent switches, each uncommenting one block of its pair, give four
				// possible query shapes.
				sql.removeSQLComment("SUBTXADMOUTIMP_LIGADO");
			} else {
				sql.removeSQLComment("SUBTXADMOUTIMP_DESLIGADO");
			}

			// Habilita o trecho da consulta conforme o parâmetro "mge.aplic.lei.10833.recebimento"
			if (MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento")) {
				sql.removeSQLComment("LEI10833RECEB_LIGADO");
			} else {
				sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
			}

			sql.setNamedParameter("CODIMP", codImposto);
			sql.setNamedParameter("RECDESP", recDesp);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
			sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

			long hoje;
			// ao chamar o método sem o parametro dtBaixa, o mesmo devera considerar a base do dia atual
			if (dtBaixa == null) {
				hoje = System.currentTimeMillis();
			} else {
				hoje = dtBaixa.getTime();
			}
			// DATINI and DATFIM are the start and end of the month containing the reference
			// instant, as TimeUtils computes them.
			sql.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(hoje)));
			sql.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(hoje)));

			ResultSet rset = sql.executeQuery();

			while (rset.next()) {

				if (rset.getDouble("BASE") > 0) {
					result.baseRetida += rset.getDouble("BASE");
					result.baseDevida += rset.getDouble("VLRLIQ");
				} else if (temCalculoMensal(impostoVO, "T", rset.getBigDecimal("CODTIPOPER"))) {
					result.baseDevida += rset.getDouble("VLRLIQ");
				}
			}

			rset.close();

			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	

	/**
	 * Looks up the tax's rate row for operation type codigo. With REGRA 'S', a missing row or any
	 * CALCULAR other than 'N' means the tax is calculated monthly. Otherwise, only an existing row
	 * with CALCULAR 'S' does.
	 */
	public static boolean temCalculoMensal(ImpostoVO impostoVO, String tipo, BigDecimal codigo) throws Exception {
		// Verifica se o imposto tem cálculo mensal para a TOP informada.
		AliquotaImpostoVO aliqVO = buscaAliquotaPorTipo(impostoVO, "T", codigo);

		if ("S".equals(impostoVO.getREGRA())) {
			// Modo regras.
			return aliqVO == null ? true : (!"N".equals(aliqVO.getCALCULAR()));
		} else {
			// Modo exceções.
			return aliqVO == null ? false : ("S".equals(aliqVO.getCALCULAR()));
		}
	}

	/**
	 * Returns null unless all of these hold: a rate row is found with a nonzero rate, the title's
	 * origin F or E has its matching IMPFIN column at -1, and the value reaches VLRMIN. Base is
	 * VLRDESDOB less REDBASE percent, rounded to 2 places; value is base times rate/100, rounded
	 * to 2 places. Example: 1000, REDBASE 10, rate 4.65 give base 900.00 and value 41.85. The
	 * record is only built here: it is not saved and its NUFIN is not set.
	 */
	public ImpostoFinanceiroVO calculaImpostoFinanceiro(ImpostoVO impostoVO) throws Exception {
		AliquotaImpostoVO aliquotaImpostoVO = buscaAliquota(impostoVO, tituloVO.getCODPARC(), tituloVO.getCODEMP(), tituloVO.getCODTIPOPER(), EntityFacadeFactory.getDWFFacade());
		ImpostoFinanceiroVO impostoFinanceiroVO = null;
		if (aliquotaImpostoVO != null && aliquotaImpostoVO.asDouble("ALIQUOTA") != 0) {

			// Se o imposto retem no financeiro de origem de financeiro...
			boolean reterImpFinOrigFin = Arrays.asList(-1).contains(aliquotaImpostoVO.asInt("IMPFINORIGFIN"));
			// Se o imposto retem no financeiro de origem de estoque...
			boolean reterImpFinOrigEst = Arrays.asList(-1).contains(aliquotaImpostoVO.asInt("IMPFINORIGEST"));

			String origemFin = tituloVO.asString("ORIGEM");

			// Titles with any other ORIGEM, or whose origin column is not -1, get no record from
			// this method.
			if (("F".equals(origemFin) && reterImpFinOrigFin) || ("E".equals(origemFin) && reterImpFinOrigEst)) {
				// Base do imposto é o valor total desdobramento do financeiro.
				double base = tituloVO.getVLRDESDOB().doubleValue();

				// Se possui redução de base de imposto...
				if (aliquotaImpostoVO.getREDBASE() != null && aliquotaImpostoVO.getREDBASE().doubleValue() > 0D) {
					base -= (base * (aliquotaImpostoVO.getREDBASE().doubleValue() / 100));
				}

				base = BigDecimalUtil.getRounded(base, 2).doubleValue();

				double valor = BigDecimalUtil.getRounded((base * (aliquotaImpostoVO.getALIQUOTA().doubleValue() / 100)), 2).doubleValue();

				// Calcula o imposto somente se o valor é igual ou superior
				// (maior ou igual) ao valor mínimo.
				if (impostoVO.getVLRMIN() == null || valor >= impostoVO.getVLRMIN().doubleValue()) {
					impostoFinanceiroVO = (ImpostoFinanceiroVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ImpostoFinanceiro", ImpostoFinanceiroVO.class);

					impostoFinanceiroVO.setALIQUOTA(aliquotaImpostoVO.getALIQUOTA());
					impostoFinanceiroVO.setBASE(BigDecimalUtil.valueOf(base));
					impostoFinanceiroVO.setCODIMP(impostoVO.getCODIMP());
					impostoFinanceiroVO.setDIGITADO("N");
					impostoFinanceiroVO.setVALOR(BigDecimalUtil.valueOf(valor));

					// Inside this block the origin column that is copied holds -1, because the
					// gate above required it.
					if ("E".equals(tituloVO.getORIGEM())) {
						impostoFinanceiroVO.setTIPIMP(aliquotaImpostoVO.getIMPFINORIGEST());
					} else if ("F".equals(tituloVO.getORIGEM())) {
						impostoFinanceiroVO.setTIPIMP(aliquotaImpostoVO.getIMPFINORIGFIN());
					} else {
						impostoFinanceiroVO.setTIPIMP(aliquotaImpostoVO.getTIPIMP());
					}
				}
			}
		}

		return impostoFinanceiroVO;
	}

	/**
	 * Lists active taxes without a monthly base and with CODIMP >= 0. For stock-origin titles it
	 * drops taxes that TGFIMN already has with TIPIMP -1 or 1 for the title's NUNOTA.
	 */
	public static Collection buscaImpostoFinPorValorMinimo(DynamicVO finVO) throws Exception {
		StringBuilder where = new StringBuilder("this.ATIVO = 'S' and this.CALCBASEMENSAL = 'N' and this.CODIMP >= 0 ");
		// se origem estoque, ignora os impostos já lançados na nota (TGFIMN)
		if("E".equals(finVO.asString("ORIGEM"))) {
			where.append(" AND NOT EXISTS(SELECT 1 FROM TGFIMN I ");
			where.append(" 				  WHERE I.TIPIMP ");
			where.append("						IN(-1,");
			where.append("						1)");
			where.append(" 						AND I.NUNOTA = "+finVO.asBigDecimal("NUNOTA"));
			where.append(" 						AND I.CODIMP = this.CODIMP)");
		}
		FinderWrapper finder = new FinderWrapper("Imposto", null, where.toString());

		Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, ImpostoVO.class);

		return impostos;
	}

	/**
	 * Maps CODIMP to VALOR for the title's linked tax rows whose TIPIMP is -1. A null title or no
	 * rows gives an empty map, and a repeated CODIMP keeps the last row's value.
	 */
	public static Map buscaValoresImpostoFinCalculados(DynamicVO finVO) throws Exception {

		Map mapImpostos = new HashMap();

		if (finVO != null) {
			Collection impostos = finVO.asCollection("ImpostoFinanceiro");
			if (!impostos.isEmpty()) {
				Iterator itr = impostos.iterator();
				while (itr.hasNext()) {
					ImpostoFinanceiroVO impostoFinVO = (ImpostoFinanceiroVO) ((DynamicVO) itr.next()).wrapInterface(ImpostoFinanceiroVO.class);
					if (impostoFinVO.getTIPIMP().intValue() == -1) { // apenas os impostos retidos...
						mapImpostos.put(impostoFinVO.getCODIMP(), impostoFinVO.getVALOR());
					}
				}
				return mapImpostos;
			} else {
				return mapImpostos;
			}
		}
		return mapImpostos;

	}

	/**
	 * Each candidate tax's record first has to pass its own minimum in calculaImpostoFinanceiro.
	 * Records without a group go straight into the result. Grouped ones are held in mapGrupoVlrMin
	 * and then added or dropped together by adicionaImpPorGrupoVlrMinimo.
	 */
	public Collection calcularOutrosImpostos() throws Exception {
		Collection result = new ArrayList();

		Collection impostos = buscaImpostoFinPorValorMinimo(tituloVO);
		Iterator ite = impostos.iterator();

		while (ite.hasNext()) {
			ImpostoVO impostoVO = (ImpostoVO) ite.next();
			ImpostoFinanceiroVO impostoFinanceiroVO = calculaImpostoFinanceiro(impostoVO);
			if (null != impostoFinanceiroVO) {
				if (!StringUtils.isEmpty(impostoVO.getGRUPOVLRMIN())) {
					Collection<ImpostoFinanceiroVO> colImpostoFinanceiroVO = mapGrupoVlrMin.get(impostoVO.getGRUPOVLRMIN());
					if (colImpostoFinanceiroVO == null)
						colImpostoFinanceiroVO = new ArrayList<ImpostoFinanceiroVO>();
					colImpostoFinanceiroVO.add(impostoFinanceiroVO);
					mapGrupoVlrMin.put(impostoVO.getGRUPOVLRMIN(), colImpostoFinanceiroVO);
				} else
					result.add(impostoFinanceiroVO);
			}
		}
		result = adicionaImpPorGrupoVlrMinimo(result, mapGrupoVlrMin);

		return result;
	}

	/**
	 * Does nothing when nuReneg is null. For each totalized row of queTotalizaOutrosImp.sql, it
	 * derives the rate from value and base, and the sign of the value sets TIPIMP (-1 or 1). It
	 * then saves one record per title, splitting base and value by each title's VLRDESDOB share of
	 * the signed total. Example: titles 600 and 400 (RECDESP 1), base 1000, value 46.50 give rate
	 * 4.6500, first title 600.00/27.90, last 400.00/18.60.
	 */
	public static void calcularOutrosImpostosRenegociacao(BigDecimal nuReneg, Collection<DynamicVO> financeirosVO) throws Exception {

		JdbcWrapper jdbc = null;

		try {
			if (nuReneg != null) {

				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();

				BigDecimal vlrDesdobTotal = getVlrDesdobTotal(financeirosVO);

				NativeSql queTotalizaOutrosImp = new NativeSql(jdbc);

				queTotalizaOutrosImp.loadSql(OutrosImpostosHelpper.class, "queTotalizaOutrosImp.sql");

				queTotalizaOutrosImp.setNamedParameter("NURENEG", nuReneg);
				queTotalizaOutrosImp.setNamedParameter("NURENEG2", nuReneg.negate());

				ResultSet queTotalizaOutrosImpRset = queTotalizaOutrosImp.executeQuery();
				while (queTotalizaOutrosImpRset.next()) {

					BigDecimal baseImp = BigDecimalUtil.getValueOrZero(queTotalizaOutrosImpRset.getBigDecimal("BASE"));
					BigDecimal valorImp = BigDecimalUtil.getValueOrZero(queTotalizaOutrosImpRset.getBigDecimal("VALOR"));
					// The rate is taken from the raw signed values, before the abs calls below
					// change them.
					BigDecimal aliquotaImp = getAliquota(baseImp, valorImp);
					BigDecimal codImp = queTotalizaOutrosImpRset.getBigDecimal("CODIMP");
					BigDecimal tipImp = BigDecimal.ZERO;

					BigDecimal somaBaseImp = BigDecimal.ZERO;
					BigDecimal somaValorImp = BigDecimal.ZERO;

					// A zero value leaves tipImp at 0, and the test below then skips the row. A
					// positive value keeps its sign and only the base is made absolute.
					if (valorImp.doubleValue() < 0) {
						tipImp = BigDecimal.ONE.negate();
						valorImp = valorImp.abs();
						baseImp = baseImp.abs();
					} else if (valorImp.doubleValue() > 0) {
						tipImp = BigDecimal.ONE;
						baseImp = baseImp.abs();
					}

					int contTotalOutImp = 0;

					if (valorImp.doubleValue() > 0 && baseImp.doubleValue() > 0 && vlrDesdobTotal.doubleValue() != 0) {

						BigDecimal percentualImp = BigDecimal.ZERO;
						BigDecimal rateioBase = BigDecimal.ZERO;
						BigDecimal rateioValor = BigDecimal.ZERO;

						for (DynamicVO financeiroVO : financeirosVO) {

							// Shares follow the signed total from getVlrDesdobTotal, so their sign
							// depends on the RECDESP mix of the titles.
							percentualImp = financeiroVO.asBigDecimalOrZero("VLRDESDOB").divide(vlrDesdobTotal, mathCtx);

							contTotalOutImp++;
							// The last title takes the remainder, so the parts add up exactly to
							// the totals despite rounding. Example: 10.00 over three equal titles
							// gives 3.33, 3.33, 3.34.
							if (contTotalOutImp != financeirosVO.size()) {
								rateioBase = BigDecimalUtil.getRounded(baseImp.multiply(percentualImp, mathCtx), 2);
								rateioValor = BigDecimalUtil.getRounded(valorImp.multiply(percentualImp, mathCtx), 2);
							} else {
								rateioBase = baseImp.subtract(somaBaseImp);
								rateioValor = valorImp.subtract(somaValorImp);
							}

							somaBaseImp = somaBaseImp.add(rateioBase);
							somaValorImp = somaValorImp.add(rateioValor);

							ImpostoFinanceiroVO impostoFinanceiroVO = (ImpostoFinanceiroVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ImpostoFinanceiro", ImpostoFinanceiroVO.class);

							impostoFinanceiroVO.setNUFIN(financeiroVO.asBigDecimal("NUFIN"));
							impostoFinanceiroVO.setALIQUOTA(aliquotaImp);
							impostoFinanceiroVO.setBASE(rateioBase);
							impostoFinanceiroVO.setCODIMP(codImp);
							impostoFinanceiroVO.setDIGITADO("N");
							impostoFinanceiroVO.setTIPIMP(tipImp);
							impostoFinanceiroVO.setVALOR(rateioValor);

							entityFacade.createEntity("ImpostoFinanceiro", impostoFinanceiroVO);
						}
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Percentage rate equals valor/base*100, rounded to 4 places; it is null when either input is
	 * null or base is zero. Example: 46.50 over 1000 gives 4.6500.
	 */
	private static BigDecimal getAliquota(BigDecimal base, BigDecimal valor) {

		if (valor == null || base == null || base.doubleValue() == 0) {
			return null;
		}

		return BigDecimalUtil.getRounded((valor.divide(base,mathCtx).multiply(BigDecimalUtil.CEM_VALUE,mathCtx)), 4);

	}

	/**
	 * Sums VLRDESDOB times RECDESP, so titles with RECDESP -1 subtract. A null collection gives
	 * zero. Example: receipts 600 and an expense of 100 give 500.
	 */
	private static BigDecimal getVlrDesdobTotal(Collection<DynamicVO> financeirosVO) {

		BigDecimal vlrdesdobtotal = BigDecimal.ZERO;

		if (financeirosVO != null) {

			for (DynamicVO financeiroVO : financeirosVO) {
				vlrdesdobtotal = vlrdesdobtotal.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(financeiroVO.asBigDecimalOrZero("RECDESP"),mathCtx));
			}

			return vlrdesdobtotal;

		} else {

			return vlrdesdobtotal;

		}

	}

	private double getValorRetidoImpostoMensal(FinanceiroVO tituloVO, ImpostoVO impostoVO) throws Exception {
		return getValorRetidoImpostoMensal(tituloVO.getCODPARC(), tituloVO.getCODEMP(), tituloVO.getRECDESP(), impostoVO);
	}

	/**
	 * Sums TGFIMF.VALOR for this tax over titles of the same partner, company and RECDESP settled
	 * within the current month. When SUM finds no rows, getDouble reads SQL NULL as 0.
	 */
	private double getValorRetidoImpostoMensal(BigDecimal codParc, BigDecimal codEmp, BigDecimal recDesp, ImpostoVO impostoVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ImpostoFinanceiro");
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT SUM(IMF.VALOR) FROM TGFIMF IMF INNER JOIN TGFFIN FIN ON (FIN.NUFIN = IMF.NUFIN) WHERE ");
			sql.append("IMF.CODIMP = ? AND ");
			sql.append("FIN.CODPARC = ? AND ");
			sql.append("FIN.RECDESP = ? AND ");
			sql.append("FIN.CODEMP = ? AND ");
			sql.append("FIN.DHBAIXA IS NOT NULL AND ");
			sql.append("FIN.DHBAIXA BETWEEN ? AND ? ");

			// Positional parameters below follow the order of the ? markers built above.
			PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString());

			long hoje = System.currentTimeMillis();

			pstm.setBigDecimal(1, impostoVO.getCODIMP());
			pstm.setBigDecimal(2, codParc);
			pstm.setBigDecimal(3, recDesp);
			pstm.setBigDecimal(4, codEmp);
			pstm.setTimestamp(5, new Timestamp(TimeUtils.getMonthStart(hoje)));
			pstm.setTimestamp(6, new Timestamp(TimeUtils.getMonthEnd(hoje)));

			ResultSet rset = pstm.executeQuery();

			double valorRetido = 0;
			if (rset.next()) {
				valorRetido = rset.getDouble(1);
			}

			return valorRetido;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Checks the session cache first; both a found VO and null are cached, and containsKey tells a
	 * cached null apart from no entry. It loads the partner (P), company (E) and operation-type
	 * (T) rows. With REGRA 'S', missing rows are allowed and any CALCULAR 'N' vetoes. Otherwise
	 * all three must exist with CALCULAR 'S'. Example: REGRA 'S', no company row, TOP rate 1.5,
	 * partner CALCULAR 'S' give the TOP row.
	 */
	public static AliquotaImpostoVO buscaAliquota(ImpostoVO impostoVO, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer, EntityFacade dwfEntityFacade) throws Exception {

		if (CacheAliquotaImpostoVO.containsInCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer)) {
			return CacheAliquotaImpostoVO.getFromCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer);
		}

		AliquotaImpostoVO aliqParceiro = buscaAliquotaPorTipo(impostoVO, "P", codParc);
		AliquotaImpostoVO aliqEmpresa = buscaAliquotaPorTipo(impostoVO, "E", codEmp);
		AliquotaImpostoVO aliqTop = buscaAliquotaPorTipo(impostoVO, "T", codTipoPer);

		// Order here only decides which veto is hit first; the outcome is the same for any order.
		AliquotaImpostoVO[] aliquotas = { aliqEmpresa, aliqTop, aliqParceiro };
		boolean ehRegra = "S".equals(impostoVO.getREGRA());

		// Se o imposto retido possui calculo:
		// - Modo regras: quando nenhum dos dados relacionados ao imposto
		// define NÃO deve ser calculado.
		// - Modo exceções: quando todos os dados relacionados ao imposto
		// definem que deve ser calculado.
		for (int i = 0; i < aliquotas.length; i++) {
			if (aliquotas[i] == null) {
				if (!ehRegra) {
					// Caso não tenha exceção e esteja no modo "exceções", não
					// calcula.
					CacheAliquotaImpostoVO.putOnCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer, null);
					return null;
				}
			} else {
				if (ehRegra) {
					if ("N".equals(aliquotas[i].getCALCULAR())) {
						CacheAliquotaImpostoVO.putOnCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer, null);
						return null;
					}
				} else {
					if (!"S".equals(aliquotas[i].getCALCULAR())) {
						CacheAliquotaImpostoVO.putOnCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer, null);
						return null;
					}
				}
			}
		}

		// Usa a alíquota maior que 0,00 na ordem:
		// - Por empresa: EMP >> TOP >> padrão
		// - Sem nenhuma: instância padrão de AliquotaImposto
		AliquotaImpostoVO result = null;
		// The partner row only takes part in the veto above; its own rate is never chosen.
		if (aliqEmpresa != null && aliqEmpresa.getALIQUOTA() != null && aliqEmpresa.getALIQUOTA().doubleValue() > 0D) {
			result = aliqEmpresa;
		} else if (aliqTop != null && aliqTop.getALIQUOTA() != null && aliqTop.getALIQUOTA().doubleValue() > 0D) {
			result = aliqTop;
		} else {
			// The default instance may carry no positive rate; callers in this class skip a null
			// result or a zero ALIQUOTA.
			result = (AliquotaImpostoVO) dwfEntityFacade.getDefaultValueObjectInstance("AliquotaImposto", AliquotaImpostoVO.class);
		}

		CacheAliquotaImpostoVO.putOnCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer, result);

		return result;
	}

	// Busca a alíquota do imposto retido para o tipo e código informados.
	public static AliquotaImpostoVO buscaAliquotaPorTipo(ImpostoVO impostoVO, String tipo, BigDecimal codigo) throws Exception {
		// A null codigo returns null without a query. If several rows match, the first one the
		// finder returns is used.
		AliquotaImpostoVO vo = null;
		if (codigo != null) {
			FinderWrapper finder = new FinderWrapper("AliquotaImposto", null, "this.CODIMP = ? and this.TIPO = ? and this.CODIGO = ?", new Object[] { impostoVO.getCODIMP(), tipo, codigo });
			Collection result = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, AliquotaImpostoVO.class);
			if (!result.isEmpty()) {
				vo = (AliquotaImpostoVO) result.iterator().next();
			}
		}

		return vo;
	}

	/**
	 * Stores lookups as JapeSession properties, so an entry lasts as long as the session
	 * properties do. Keys join a fixed prefix and the four codes with ':', and null codes appear
	 * as "null" in the key.
	 */
	private static class CacheAliquotaImpostoVO {
		private static final String KEY = "OutrosImpostosHelper.aliquota.imposto";

		private static boolean containsInCache(BigDecimal codImp, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer) {
			return JapeSession.getProperties().containsKey(buildCacheKey(codImp, codParc, codEmp, codTipoPer));
		}

		private static AliquotaImpostoVO getFromCache(BigDecimal codImp, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer) {
			return (AliquotaImpostoVO) JapeSession.getProperty(buildCacheKey(codImp, codParc, codEmp, codTipoPer));
		}

		private static String buildCacheKey(BigDecimal codImp, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer) {
			return CacheAliquotaImpostoVO.KEY + codImp + ":" + codParc + ":" + codEmp + ":" + codTipoPer;
		}

		private static void putOnCache(BigDecimal codImp, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer, AliquotaImpostoVO vo) {
			JapeSession.putProperty(buildCacheKey(codImp, codParc, codEmp, codTipoPer), vo);
		}

	}

	/**
	 * For each group, sums VLRMIN over all TGFIMC rows of that group and sums VALOR of the held
	 * records. The whole group is added when its total reaches that minimum; otherwise every held
	 * record of the group is dropped. Example: minimums 5 and 5 give 10, so records 4.00 and 7.00
	 * (11.00) are both added. A group with no TGFIMC rows reads as minimum 0 and is always added.
	 */
	private Collection adicionaImpPorGrupoVlrMinimo(Collection result, Map<String, Collection<ImpostoFinanceiroVO>> mapGrupoVlrMin) throws Exception {
		if (result == null)
			result = new ArrayList<>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator ite = mapGrupoVlrMin.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			String GrupoVlrMin = (String) entry.getKey();
			Collection colImpostoGrupoVlrMin = (Collection) entry.getValue();

			JdbcWrapper jdbcWrapper = null;

			try {

				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

				// para pegar o total do valor minimo com base no grupo valor minimo
				NativeSql sqlSomaVlrMin = new NativeSql(jdbcWrapper);

				sqlSomaVlrMin.appendSql("SELECT SUM(VLRMIN) as TOTVLRMIN FROM TGFIMC WHERE GRUPOVLRMIN = :GRUPOVLRMIN");
				sqlSomaVlrMin.setNamedParameter("GRUPOVLRMIN", GrupoVlrMin);

				double vlrGrupoMinimo = 0;
				ResultSet rs = sqlSomaVlrMin.executeQuery();
				if (rs.next()) {
					vlrGrupoMinimo = rs.getDouble("TOTVLRMIN");
				}
				rs.close();

				double vlrTotalImposto = 0d;

				// Calcular o valor dos impostos com mesmo grupo minimo
				Iterator ite2 = colImpostoGrupoVlrMin.iterator();
				while (ite2.hasNext()) {
					ImpostoFinanceiroVO impostoFinanceiroVO = (ImpostoFinanceiroVO) ite2.next();
					vlrTotalImposto += impostoFinanceiroVO.getVALOR().doubleValue();
				}

				if (vlrTotalImposto >= vlrGrupoMinimo) {
					result.addAll(colImpostoGrupoVlrMin);
				}

			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
		return result;
	}

	// Apaga os impostos não digitados do financeiro cujo imposto não é de cálculo mensal
	public void removerImpostoValorMinimo() throws Exception {
		// Rows with DIGITADO other than 'N', and rows of taxes with a monthly base, are kept.
		// Without a title the method throws rather than deleting.
		if (tituloVO != null) {
			String where = "this.NUFIN = ? and this.DIGITADO = 'N' AND EXISTS(SELECT 1 FROM TGFIMC I WHERE I.CODIMP = this.CODIMP AND I.CALCBASEMENSAL <> 'S')";
			FinderWrapper impFinder = new FinderWrapper("ImpostoFinanceiro", null, where, tituloVO.getNUFIN());
			EntityFacadeFactory.getDWFFacade().removeByCriteria(impFinder);
		} else {
			throw new Exception("Não foi encontrado financeiro para realizar exclusão de outros impostos.");
		}
	}

	/**
	 * Public mutable pair filled by getTotalBaseDevidaMensal: baseDevida is the month's base plus
	 * the batch, and totalBaixa is the batch alone.
	 */
	public static class BaseDevidaMensal {
		public BigDecimal baseDevida;
		public BigDecimal totalBaixa;
	}

	/**
	 * Accumulators that start at zero and are filled row by row in getSituacaoImpostoMensal.
	 */
	public static class SituacaoImpostoMensal {
		public double baseDevida = 0D;
		public double baseRetida = 0D;
	}

}
