package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

/**
 * Generates, adjusts and removes the financial records of one note. cabVO, topVO, tpvVO and
 * dwfEntityFacade must be set before the public methods that read them are called.
 */
public class CentralFinanceiro {

	private DynamicVO cabVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;

	private EntityFacade dwfEntityFacade;
	/**
	 * Must be non-null whenever removal is asked to store the removed records.
	 */
	private Map financeirosExcluidos;
	private Boolean paramUsaDescontoEspecialParceiro;
	private BigDecimal paramContaInfoFat = null;

	/**
	 * Método utilizado para verificar o valor da parcela e definir a conta que
	 * será utilizada como base para a emissão do título (boleto)
	 * 
	 * @throws Exception
	 */
	public void checarVlrMinimoConta() throws Exception {
		StringBuffer whereTGFFIN = new StringBuffer();

		whereTGFFIN.append("this.NUNOTA = ? ");
		whereTGFFIN.append("AND this.NUNOTA <> 0 ");
		whereTGFFIN.append("AND this.NUFIN > 0 ");
		whereTGFFIN.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		// Note 0 and the duplicate types M, V, F, K and T are kept out, as in excluiFinanceiro.
		FinderWrapper finderTGFFIN = new FinderWrapper("Financeiro", whereTGFFIN.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
		finderTGFFIN.setOrderBy("this.NUFIN");

		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finderTGFFIN);

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql queTSICTAMin = new NativeSql(jdbcWrapper);

			queTSICTAMin.appendSql("SELECT ");
			queTSICTAMin.appendSql("  C.VLRMINBOLETA, ");
			queTSICTAMin.appendSql("  C.CTAMINBOLETA, ");
			queTSICTAMin.appendSql("  C2.CODBCO ");
			queTSICTAMin.appendSql("FROM TSICTA C ");
			queTSICTAMin.appendSql(", TSICTA C2 ");
			queTSICTAMin.appendSql("WHERE ((C.CODBCO = :CODBCO AND C.CTADEFEMIBOL = 'S') OR ");
			queTSICTAMin.appendSql("       (C.CODCTABCOINT = :CODCTABCOINT)) ");
			queTSICTAMin.appendSql("AND C.CTAMINBOLETA = C2.CODCTABCOINT ");

			Iterator<?> ite = financeiros.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

				// The same query object is reused on every iteration, so the previous
				// installment's parameters must be cleared first.
				queTSICTAMin.cleanParameters();

				// With no account on the installment, the bank's default boleto account is
				// searched. Otherwise the installment's own account is searched. -1 is passed to
				// the other parameter so only one branch of the OR is meant to match.
				if (finVO.asInt("CODCTABCOINT") == 0) {
					queTSICTAMin.setNamedParameter("CODBCO", finVO.getProperty("CODBCO"));
					queTSICTAMin.setNamedParameter("CODCTABCOINT", BigDecimal.valueOf(-1L));
				} else {
					queTSICTAMin.setNamedParameter("CODBCO", BigDecimal.valueOf(-1L));
					queTSICTAMin.setNamedParameter("CODCTABCOINT", finVO.getProperty("CODCTABCOINT"));
				}

				ResultSet rset = queTSICTAMin.executeQuery();

				// Only the first row is used. The account is switched only when it has a positive
				// minimum value and a minimum account, and this installment is below that minimum.
				// Its bank then comes from C2, the row of the minimum account.
				if (rset.next() && rset.getDouble("VLRMINBOLETA") > 0 && rset.getInt("CTAMINBOLETA") != 0 && finVO.asDouble("VLRDESDOB") < rset.getDouble("VLRMINBOLETA")) {
					finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
					finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CTAMINBOLETA"));

					finEntity.setValueObject((EntityVO) finVO);
				}
			}
		} finally {
			// The JDBC session is closed even when the query or an update fails.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Método que retorna a data BASE para o vencimento dos títulos desta nota.
	 * 
	 * @return Timestamp com a data base.
	 * @throws Exception
	 */
	public Timestamp dataBaseVencimento() throws Exception {
		return ComercialUtils.dataBaseVencimento(cabVO);
	}

	public void excluiFinanceiro(BigDecimal nuNota) throws Exception {
		excluiFinanceiro(nuNota, false);
	}

	public void excluiFinanceiro(BigDecimal nuNota, boolean armazenarFinanceirosExcluidos) throws Exception {
		StringBuffer where = new StringBuffer();

		// Não permite excluir/refazer o financeiro de pedido parcialmente faturado que já tem provisão baixada.
		if (ComercialUtils.temBaixaProvisao(nuNota) && ItemFaturadoHelper.pedidoParcFaturado(nuNota) && !ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02787", new IllegalStateException("Financeiro n\u00e3o pode ser modificado. J\u00e1 tem provis\u00e3o baixada."));
		}

		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");
		// When partial invoiced items may be changed, records with NUFIN <= 0 are also found and
		// removed.
		if (!ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			where.append("AND this.NUFIN > 0 ");
		}
		where.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota });
		Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(financeiroFinder);
		// The check runs before anything is stored or removed, so one card installment already
		// received blocks the whole removal.
		validaExclusaoFinanceiroCartaoRecebido(financeiros);

		if (armazenarFinanceirosExcluidos) {
			for (DynamicVO financeiroVO : financeiros) {
				if (financeiroVO.asInt("NUFIN") > 0) {
					// The key is NUNOTA_SEQUENCIA, with a null sequence taken as 0 and a negative
					// one made positive, so note 123 with sequence -2 gives "123_2". Only records
					// with NUFIN > 0 are kept.
					financeirosExcluidos.put(financeiroVO.asBigDecimal("NUNOTA") + "_" + BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("SEQUENCIA")).abs(), financeiroVO);
				}
			}
		}

		dwfEntityFacade.removeByCriteria(financeiroFinder);
	}

	private void validaExclusaoFinanceiroCartaoRecebido(Collection<DynamicVO> financeiros) throws IllegalStateException {
		for (DynamicVO financeiroVO : financeiros) {
			if (financeiroVO.asBoolean("RECEBCARTAO") && financeiroVO.asBoolean("RECEBIDO")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07979", new IllegalStateException("Financeiro n\u00e3o pode ser exclu\u00eddo ou refeito por possuir recebimento por cart\u00e3o j\u00e1 recebido."));
			}
		}
	}

	private static String getLoggerSubID(DynamicVO cabVO) {
		// A missing header or NUNOTA logs under "0".
		return cabVO == null ? "0" : cabVO.asBigDecimalOrZero("NUNOTA").toString();
	}

	public void gerarFinanceiroComPPG(Timestamp datVencto, String provisao, int recDesp) throws Exception {
		gerarFinanceiroComPPG(datVencto, provisao, recDesp, null);
	}

	public void gerarFinanceiroComPPG(Timestamp datVencto, String provisao, int recDesp, BigDecimal contaInfoFat) throws Exception {
		// The shorter overload passes null, so each call overwrites the value left by the previous
		// one.
		paramContaInfoFat = contaInfoFat;

		ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
		ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto1: " + datVencto);

		if (cabVO.asInt("CODTIPOPER") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02788", new IllegalStateException("TOP não foi informada."));
		}
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02789", new IllegalStateException("Tipo de negociação não foi informado."));
		}
		if (cabVO.asDouble("VLRNOTA") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02790", new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro."));
		}
		// Only movement types P and V may use a negotiation type with a number of installments.
		if (tpvVO.asInt("NROPARCELAS") != 0 && "P-V".indexOf(topVO.asString("TIPMOV")) == -1) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02791", new IllegalStateException("Erro na geração do financeiro para a nota " + cabVO.getProperty("NUNOTA") + ".\nO Sistema não está preparado para gerar financeiro para o tipo de negociação\nque possui o campo número de parcelas diferente de zero\ne tipo de movimente (TIPMOV) diferente de 'P' ou 'V'."));
		}

		Timestamp dtDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dtDoc);

		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dtDoc);
		// The base calendar is registered only when one could be built, and it is released at the
		// end of generation.
		if (c != null) {
			NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		// Third-party items are not financed here. A note of 1000 with 200 in third-party items
		// gives a base of 800.
		double vlrBase = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
		// Existing records are removed before the base value is checked. A note whose base is zero
		// or less ends with no financial records.
		excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"), true);

		if (vlrBase <= 0) {
			return;
		}

		if (datVencto == null) {
			datVencto = ComercialUtils.dataBaseVencimento(cabVO);

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto2: " + datVencto);
		}

		// Only subtype "1" is generated as a cash sale. Any other value, including null, goes to
		// the installment path.
		if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			gerarFinanceiroAVista(datVencto, provisao, recDesp, AuthenticationInfo.getCurrent().getUserID());

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto3: " + datVencto);
		}
		else {
			gerarFinanceiroAPrazo(datVencto, cabVO.asTimestamp("DTNEG"), recDesp, provisao, AuthenticationInfo.getCurrent().getUserID());

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto4: " + datVencto);
		}

		arredondamentoFinanceiro(null, cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO), cabVO.asDouble("VLRVENDOR"));
		recalcularImpostosNoFinanceiro(false);

		// paramUsaDescontoEspecialParceiro is unboxed here, so it must be set before a sale with
		// other values reaches this point.
		if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0 && paramUsaDescontoEspecialParceiro.booleanValue()) {
			refazerFinanceirosDescontoEspecialParceiro();

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto5: " + datVencto);
		}

		NavegadorLinearVencimento.destroy();
	}

	/**
	 * Copia as datas de vencimento das parcelas da nota para os financeiros de desconto especial
	 * (DESDOBDUPL = 'T'), parcela a parcela, na ordem de vencimento.
	 * 
	 * @throws Exception
	 */
	private void refazerFinanceirosDescontoEspecialParceiro() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL <> 'T')", new Object[] { cabVO.getProperty("NUNOTA") });
		finder.setOrderBy("DTVENC");

		Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosNota.isEmpty()) {
			return;
		}

		// The finder is reused, so the special records also come sorted by DTVENC.
		finder.setWhere("this.NUNOTA = ? AND this.DESDOBDUPL = 'T'");
		Collection<PersistentLocalEntity> financeirosEspeciais = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosEspeciais.isEmpty()) {
			return;
		}

		// Installments are paired one to one by position in due date order, so both lists must
		// have the same size.
		if (financeirosEspeciais.size() != financeirosNota.size()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02792", new IllegalStateException("Não foi possível refazer os financeiros com descontos especiais.\nA quantidade de parcelas foi alterada desde o faturamento."));
		}

		Iterator<PersistentLocalEntity> iteFinanceirosNota = financeirosNota.iterator();
		Iterator<PersistentLocalEntity> iteFinanceirosEspeciais = financeirosEspeciais.iterator();

		while (iteFinanceirosNota.hasNext()) {
			DynamicVO finNotaVO = (DynamicVO) iteFinanceirosNota.next().getValueObject();
			PersistentLocalEntity finEspecialEntity = iteFinanceirosEspeciais.next();
			DynamicVO finEspecialVO = (DynamicVO) finEspecialEntity.getValueObject();

			finEspecialVO.setProperty("DTVENC", finNotaVO.getProperty("DTVENC"));

			finEspecialEntity.setValueObject((EntityVO) finEspecialVO);
		}
	}

	public void recalculaValorFinanceiro(double vlrEntrada, int nroParcelas, String provisao, int recDesp) throws Exception {
		// An entry equal to the note value is allowed. Only a larger one is rejected.
		if (cabVO.asDouble("VLRNOTA") < vlrEntrada) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02793", new IllegalStateException("O valor da entrada não pode ser maior que o valor total da nota. Verifique o valor da entrada em 'Outras opções->Tipos de Negociação'."));
		}
		// O valor a parcelar desconta os serviços de terceiros e a entrada, e acrescenta os juros.
		double vlrAParcelar = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) - vlrEntrada + cabVO.asDouble("VLRJURO");
		// For example, 1000.00 over 3 installments gives 333.33. The first two get 333.33 each,
		// and the remainder is re-rounded to 666.67 and then 333.34.
		double vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);

		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<PersistentLocalEntity> parcelasPagamentos = dwfEntityFacade.findByDynamicFinder(finder);

		Iterator<PersistentLocalEntity> iteParcPag = parcelasPagamentos.iterator();
		PersistentLocalEntity ppgEntity;
		DynamicVO ppgVO;

		// When there is an entry, the first record returned takes the entry value and is not
		// counted as an installment.
		if (vlrEntrada > 0 && iteParcPag.hasNext()) {
			ppgEntity = iteParcPag.next();
			ppgVO = (DynamicVO) ppgEntity.getValueObject();
			if (ppgVO.asDouble("VLRDESDOB") != vlrEntrada) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada));
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
		}

		int parcela = 1;

		while (iteParcPag.hasNext()) {
			ppgEntity = iteParcPag.next();
			ppgVO = (DynamicVO) ppgEntity.getValueObject();

			// The installment numbered nroParcelas takes whatever is left, so rounding differences
			// end up in it and the installments add up to vlrAParcelar.
			if (parcela == nroParcelas) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			}
			else {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar = BigDecimalUtil.getRoundedDouble(vlrAParcelar - vlrParcela, 2);
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
			parcela++;
		}

		recalcularImpostosNoFinanceiro(false);
	}
}
