package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class CentralFinanceiro {
	
	private DynamicVO cabVO;

	private interface TipoBaseImpostoRetidoFinanceiro {
		public static final int VALOR_DO_PAGAMENTO = 0;
		public static final int VALOR_DA_NOTA = 1;
	}
	
	// Ajustar o valor a pagar caso exista "TERMO DE ACORDO (CT-e)".
	public void ajustarFinanceiroSeTermoDeAcordoCTeTerceiro(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		NativeSql queTotalFinanceiroNota = new NativeSql(jdbc);
		queTotalFinanceiroNota.loadSql(this.getClass(), "queTotalFinanceiroNota.sql");
		queTotalFinanceiroNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

		ResultSet rs_queTotalFinanceiroNota = null;

		BigDecimal totalFinNota = BigDecimal.ZERO;

		try {
			rs_queTotalFinanceiroNota = queTotalFinanceiroNota.executeQuery();

			if (rs_queTotalFinanceiroNota.next()) {
				totalFinNota = BigDecimalUtil.getValueOrZero(rs_queTotalFinanceiroNota.getBigDecimal("TOTALFIN"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queTotalFinanceiroNota);
			NativeSql.releaseResources(queTotalFinanceiroNota);
		}

		// Buscando o financeiro da nota
		if(totalFinNota.compareTo(BigDecimal.ZERO) != 0) {
			// Only rows whose DESDOBDUPL is null or outside the listed codes are reduced.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M','V','K','F','T'))", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

			PersistentLocalEntity persistentFinanceiro;
			DynamicVO finVO;
			BigDecimal vlrDiminuir;
			BigDecimal vlrIcms;
			BigDecimal vlrDesdob;
			Iterator ite;

			// vlrDiminuir counts down what is still to be subtracted, while vlrIcms stays fixed as
			// the base for each weighted share.
			vlrDiminuir = cabVO.asBigDecimal("VLRICMS");
			vlrIcms = cabVO.asBigDecimal("VLRICMS");

			// Atualizando o valor a pagar
			ite = financeiros.iterator();
			while (ite.hasNext()) {
				// Coletando do financeiro
				persistentFinanceiro = ((PersistentLocalEntity) ite.next());
				finVO = (DynamicVO) persistentFinanceiro.getValueObject();
				vlrDesdob = finVO.asBigDecimal("VLRDESDOB");

				// The last row absorbs whatever the rounded shares left over, so the total
				// subtracted is exactly VLRICMS. For example, VLRICMS 10.00 over three rows of 100
				// each (TOTALFIN 300) takes 3.33, 3.33 and then 3.34.
				if(ite.hasNext()) {
					BigDecimal pesoDesdobNoFin = BigDecimal.valueOf(vlrDesdob.doubleValue() / totalFinNota.doubleValue());
					// Desconto proporcional ao peso do desdobramento, arredondado em 2 casas; a última parcela recebe o restante
					BigDecimal descPonderado = BigDecimalUtil.getRounded(vlrIcms.multiply(pesoDesdobNoFin), 2);
					vlrDesdob = vlrDesdob.subtract(descPonderado);
					vlrDiminuir = vlrDiminuir.subtract(descPonderado);
				} else {
					vlrDesdob = vlrDesdob.subtract(vlrDiminuir);
					vlrDiminuir = BigDecimal.ZERO;
				}
				
				finVO.setProperty("VLRDESDOB", vlrDesdob);
				persistentFinanceiro.setValueObject((EntityVO) finVO);
			}
		}
	}

	private boolean isTruncarParcelas() {
		return isTruncarParcelas(cabVO);
	}

	private boolean isArredondarPrimeiraParcela() {
		return isArredondarPrimeiraParcela(cabVO);
	}

	/**
	 * V and P read the flag from the negotiation type, C and O from the partner. Any other TIPMOV,
	 * including null, gives false.
	 */
	public static boolean isTruncarParcelas(DynamicVO cabVO) {
		String tipoMovimento = cabVO.asString("TIPMOV");
		if ("V".equals(tipoMovimento) || "P".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("TipoNegociacao").asString("TRUNCPARCELA"));
		} else if ("C".equals(tipoMovimento) || "O".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("Parceiro").asString("TRUNCPARCELA"));
		}

		return false;
	}

	public static boolean isArredondarPrimeiraParcela(DynamicVO cabVO) {
		String tipoMovimento = cabVO.asString("TIPMOV");
		if ("V".equals(tipoMovimento) || "P".equals(tipoMovimento)) {

			// EXECUTAR SQL QUE TRAGA QQ TIPO DE TITULO QUE TENHA ARREDPRIMEIRAPARC = S
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			ResultSet rs = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

				sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT MAX(TIT.ARREDPRIMEIRAPARC) ");
				sql.appendSql(" FROM TGFFIN FIN ");
				sql.appendSql(" INNER JOIN TGFTIT TIT ON TIT.CODTIPTIT = FIN.CODTIPTIT ");
				sql.appendSql(" WHERE  ");
				sql.appendSql(" FIN.NUNOTA = :NUNOTA ");
				sql.appendSql(" AND TIT.ARREDPRIMEIRAPARC = 'S' ");
				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				rs = sql.executeQuery();

				if (rs.next()) {
					if ("S".equals(rs.getString(1))) {
						return true;
					}
				}

			} catch (Exception e) {
				// Any failure of the lookup is rethrown as a registered IllegalStateException with
				// the original exception kept as its cause.
				IllegalStateException iee = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06033",
						new IllegalStateException(e.getMessage()));
				iee.initCause(e);
				throw iee;
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}

			// Reached only when no title type on this note's financial rows has ARREDPRIMEIRAPARC
			// = 'S'. A match there returns true before the negotiation type's own flag is read.
			return "S".equals(cabVO.asDymamicVO("TipoNegociacao").asString("ARREDPRIMEIRAPARC"));
		} else if ("C".equals(tipoMovimento) || "O".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("Parceiro").asString("ARREDPRIMEIRAPARC"));
		}

		return false;
	}

	private String concatFormulaDois(String formula, String formulaDois) {
		// The two formulas are joined with "+" only when both are non-empty. Otherwise formula
		// comes back unchanged.
		if (StringUtils.isNotEmpty(formula) && StringUtils.isNotEmpty(formulaDois)) {
			formula = formula + "+" + StringUtils.trim(formulaDois);
		}

		return formula;
	}
	
}
