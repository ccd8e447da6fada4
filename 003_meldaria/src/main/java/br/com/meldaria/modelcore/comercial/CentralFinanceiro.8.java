package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class CentralFinanceiro {

	private Boolean paramGerarImpostosNoFinanceiro;
	private Boolean paramRecalcFinAoDigitarImp;
	private Boolean paramConsideraImpRetidoNota;
	private boolean paramReterImpostosParceiroNota;
	private boolean umaNotaPorPedido;

	private DynamicVO cabVO;
	private DynamicVO oldCabVO;
	private boolean isConfirmacaoCentral;
	private EntityFacade dwfEntityFacade;

	/**
	 * Spreads the header's INSS, IRF and ISS over the note's financeiros in proportion to each
	 * VLRDESDOB.
	 */
	private void recalcularImpostosNoFinanceiro(boolean ajustarIndividual) throws Exception {

		CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf(cabVO);

		boolean ehOrigEstAplcTabProg = calculoInssIrpf.isOrigEstoqueAplicTabProgressiva();

		if (!ehOrigEstAplcTabProg && !paramGerarImpostosNoFinanceiro) {
			return;

		} else {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			String inssRetido;
			String irfRetido;
			double vlrInss;
			double vlrIrf;
			double vlrIss = 0.0;
			String issRetido = "N";
			BigDecimal codParc = BigDecimal.ZERO;
			if (paramReterImpostosParceiroNota) {
				codParc = cabVO.asBigDecimalOrZero("CODPARC");
			}

			// A codParc of zero switches the partner filter off. A partner code is only given when
			// taxes are retained per note partner.
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (? = 0 OR this.CODPARC = ?)", new Object[] { cabVO.getProperty("NUNOTA"), codParc, codParc });
			// This order decides which financeiro is last, and the last one absorbs the rounding
			// difference below.
			finder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
			// Returning here also matters because the adjustment after the loop uses the last
			// finVO and finEntity.
			if (financeiros.isEmpty()) {
				return;
			}

			if (ehOrigEstAplcTabProg) {
				calculoInssIrpf.setRecalculoPelaCentral(true);
				inssRetido = irfRetido = "N";
				vlrInss = vlrIrf = 0.0;
			} else {
				boolean temFunrural = ((Boolean) MGECoreParameter.getParameter("com.tem.funrural")).booleanValue();
				// notas de compra ('O','C','E') com funrural usam o indicador de retencao do cabecalho
				if ("O,C,E".indexOf(cabVO.asString("TIPMOV")) != -1 && temFunrural) {
					inssRetido = cabVO.asString("IRFRETIDO");
				} else {
					inssRetido = "S";
				}
				irfRetido = "S";

				vlrInss = cabVO.asDouble("VLRINSS");
				vlrIrf = cabVO.asDouble("VLRIRF");
			}

			if (paramGerarImpostosNoFinanceiro) {
				issRetido = cabVO.asString("ISSRETIDO");
				vlrIss = cabVO.asDouble("VLRISS");
			}

			// INSS and ISS count only when retained. IRF always counts, since it is either
			// retained or zero.
			double impostos = (("S".equals(inssRetido)) ? vlrInss : 0.0) + (("S".equals(issRetido)) ? vlrIss : 0.0) + vlrIrf;

			// When retained taxes are considered, they are added back so the split uses the gross
			// value. Example: VLRNOTA 1000, no third-party items, taxes 100 gives 1100, so a
			// VLRDESDOB of 550 takes 0.5 of each tax.
			double vlrNota = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) + ((paramConsideraImpRetidoNota) ? impostos : 0.0);

			double somaVLRINSS = 0.0, //
						somaVLRISS = 0.0, //
						somaVLRIRF = 0.0;

			PersistentLocalEntity finEntity = null;
			DynamicVO finVO = null;

			// utiliza o valor de cada financeiro e aplica o percentual respectivo sobre os impostos
			for (Iterator<?> ite = financeiros.iterator(); ite.hasNext();) {
				finEntity = (PersistentLocalEntity) ite.next();
				finVO = (DynamicVO) finEntity.getValueObject();

				// A settled financeiro that is not a provision aborts the recalculation.
				// Financeiros already handled in earlier passes keep their new values.
				if (finVO.asTimestamp("DHBAIXA") != null && !"S".equals(finVO.asString("PROVISAO"))) {
					throw new Exception("A nota " + finVO.asInt("NUNOTA") + " não pode ser alterada. Existe financeiros baixados.");
				}

				double percentual;
				// With no tax to spread, the division is skipped, so a zero vlrNota cannot reach
				// it.
				if (impostos != 0) {
					percentual = finVO.asDouble("VLRDESDOB") / vlrNota;
				} else {
					percentual = 0.0;
				}

				finVO.setProperty("ISSRETIDO", issRetido);
				finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss * percentual, 2));
				somaVLRISS += finVO.asDouble("VLRISS");

				// inclui o tratamento do codigo a seguir apenas para origem estoque
				if (ehOrigEstAplcTabProg) {
					// For stock origin with the progressive table, INSS and IRPF come from
					// CalculoInssIrpf per financeiro. This is skipped on central confirmation.
					if (!isConfirmacaoCentral) {
						calculoInssIrpf.calculaINSS(finVO, ehOrigEstAplcTabProg);
						calculoInssIrpf.calculaIRPF(finVO, ehOrigEstAplcTabProg);
						//seta o parametro que indica o financeiro a ser recalculado no CalculoInssIrpf
						calculoInssIrpf.setFinParaRecalculo(finVO.asBigDecimal("NUFIN").toString());
					}
				} else {
					finVO.setProperty("INSSRETIDO", inssRetido);
					finVO.setProperty("IRFRETIDO", irfRetido);
					finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss * percentual, 2));
					finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrf * percentual, 2));
					somaVLRINSS += finVO.asDouble("VLRINSS");
					somaVLRIRF += finVO.asDouble("VLRIRF");
				}

				finEntity.setValueObject((EntityVO) finVO);
			}

			// The last financeiro takes the total minus what the others received, so the parts add
			// up exactly to the header value. Example: INSS 100.00 split in three equal parts
			// gives 33.33 and 33.33, and the last gets 100.00 - 66.66 = 33.34. When percentual was
			// zero, the last one receives the whole value.
			if (!ehOrigEstAplcTabProg) {
				// AJUSTANDO VALORES DO ULTIMO FINANCEIRO
				somaVLRINSS -= finVO.asDouble("VLRINSS");
				somaVLRIRF -= finVO.asDouble("VLRIRF");
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss - somaVLRINSS, 2));
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrf - somaVLRIRF, 2));
			}
			// ISS is adjusted in both branches because it was split in both.
			somaVLRISS -= finVO.asDouble("VLRISS");
			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss - somaVLRISS, 2));

			// The last entity is saved again because it was already saved inside the loop before
			// the adjustment.
			finEntity.setValueObject((EntityVO) finVO);


		}
	}

	public void setUmaNotaPorPedido(boolean umaNotaPorPedido) {
		this.umaNotaPorPedido = umaNotaPorPedido;
	}

	public void execProvisaoFin(BigDecimal nunota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// Runs PROVISAO_FIN for the note with a 60-second limit. The session is closed in
			// finally.
			CallableStatement cstmt = jdbc.getConnection().prepareCall("{call PROVISAO_FIN(?)}");
			cstmt.setQueryTimeout(60);

			cstmt.setBigDecimal(1, nunota);
			cstmt.execute();
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private void validaExecProvisaoFin() throws Exception {
		// pedido faturado parcialmente com item alterado: refaz a provisão do financeiro
		if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA"))) {
			execProvisaoFin(cabVO.asBigDecimal("NUNOTA"));
		}
	}

	private static class Sequencia {

		private int sequencia;

	}

	/**
	 * Holds which financeiro fields are read-only on screen.
	 */
	public static class FinanceiroInfo {

		private boolean codEmpReadOnly;

		private boolean codParcReadOnly;

		private boolean codTipTitReadOnly;

		private boolean desdobramentoReadOnly;

		private boolean dtVencReadOnly;

		private boolean nuBcoReadOnly;

		private boolean nuDevReadOnly;

		private boolean nuFinReadOnly;

		private boolean parceiroReadOnly;

		private boolean prazoReadOnly;

		private boolean textoCentral;
		private boolean vlrDesdobReadOnly;

		private boolean vlrINSSReadOnly;

		private boolean vlrIRFReadOnly;

		private boolean vlrISSReadOnly;

		public FinanceiroInfo() {
		}

		public FinanceiroInfo(boolean dtVencReadOnly, boolean prazoReadOnly, boolean vlrDesdobReadOnly, boolean parceiroReadOnly) {
			this.dtVencReadOnly = dtVencReadOnly;
			this.prazoReadOnly = prazoReadOnly;
			this.vlrDesdobReadOnly = vlrDesdobReadOnly;
			this.parceiroReadOnly = parceiroReadOnly;
		}

		/**
		 * Locks due date, term and value. The partner stays editable only when tipoPar is D.
		 */
		public void desliga(String tipoPar) {
			dtVencReadOnly = prazoReadOnly = vlrDesdobReadOnly = true;
			codParcReadOnly = parceiroReadOnly = (!"D".equals(tipoPar));
		}

		public boolean isCodEmpReadOnly() {
			return codEmpReadOnly;
		}

		public boolean isCodParcReadOnly() {
			return codParcReadOnly;
		}

		public boolean isCodTipTitReadOnly() {
			return codTipTitReadOnly;
		}

		public boolean isDesdobramentoReadOnly() {
			return desdobramentoReadOnly;
		}

		public boolean isDtVencReadOnly() {
			return dtVencReadOnly;
		}

		public boolean isNuBcoReadOnly() {
			return nuBcoReadOnly;
		}

		public boolean isNuDevReadOnly() {
			return nuDevReadOnly;
		}

		public boolean isNuFinReadOnly() {
			return nuFinReadOnly;
		}

		public boolean isParceiroReadOnly() {
			return parceiroReadOnly;
		}

		public boolean isPrazoReadOnly() {
			return prazoReadOnly;
		}

		public boolean isTextoCentral() {
			return textoCentral;
		}

		public boolean isVlrDesdobReadOnly() {
			return vlrDesdobReadOnly;
		}

		public boolean isVlrINSSReadOnly() {
			return vlrINSSReadOnly;
		}

		public boolean isVlrIRFReadOnly() {
			return vlrIRFReadOnly;
		}

		public boolean isVlrISSReadOnly() {
			return vlrISSReadOnly;
		}

		public void liga(String digVenda, String tipoPar) {
			// These are substring searches, so any substring of the lists counts as a match, not
			// only a single code. digVenda must not be null.
			dtVencReadOnly = ("1-2".indexOf(digVenda) < 0);
			prazoReadOnly = ("3-4".indexOf(digVenda) < 0);
			vlrDesdobReadOnly = ("1-3-5".indexOf(digVenda) < 0);
			codParcReadOnly = parceiroReadOnly = (!"D".equals(tipoPar));
		}

		public void setCodEmpReadOnly(boolean codEmpReadOnly) {
			this.codEmpReadOnly = codEmpReadOnly;
		}

		public void setCodParcReadOnly(boolean codParcReadOnly) {
			this.codParcReadOnly = codParcReadOnly;
		}

		public void setCodTipTitReadOnly(boolean codTipTitReadOnly) {
			this.codTipTitReadOnly = codTipTitReadOnly;
		}

		public void setDesdobramentoReadOnly(boolean desdobramentoReadOnly) {
			this.desdobramentoReadOnly = desdobramentoReadOnly;
		}

		public void setDtVencReadOnly(boolean dtVencReadOnly) {
			this.dtVencReadOnly = dtVencReadOnly;
		}

		public void setNuBcoReadOnly(boolean nuBcoReadOnly) {
			this.nuBcoReadOnly = nuBcoReadOnly;
		}

		public void setNuDevReadOnly(boolean nuDevReadOnly) {
			this.nuDevReadOnly = nuDevReadOnly;
		}

		public void setNuFinReadOnly(boolean nuFinReadOnly) {
			this.nuFinReadOnly = nuFinReadOnly;
		}

		public void setParceiroReadOnly(boolean parceiroReadOnly) {
			this.parceiroReadOnly = parceiroReadOnly;
		}

		public void setPrazoReadOnly(boolean prazoReadOnly) {
			this.prazoReadOnly = prazoReadOnly;
		}

		public void setTextoCentral(boolean textoCentral) {
			this.textoCentral = textoCentral;
		}

		public void setVlrDesdobReadOnly(boolean vlrDesdobReadOnly) {
			this.vlrDesdobReadOnly = vlrDesdobReadOnly;
		}

		public void setVlrINSSReadOnly(boolean vlrINSSReadOnly) {
			this.vlrINSSReadOnly = vlrINSSReadOnly;
		}

		public void setVlrIRFReadOnly(boolean vlrIRFReadOnly) {
			this.vlrIRFReadOnly = vlrIRFReadOnly;
		}

		public void setVlrISSReadOnly(boolean vlrISSReadOnly) {
			this.vlrISSReadOnly = vlrISSReadOnly;
		}

	}

	/**
	 * Merges negative-NUFIN twins back into their positive rows and deletes them. It then scales
	 * every VLRDESDOB by the change in note value.
	 */
	private void recompoeFinanceiro() throws Exception {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// DECLARAÇÃO SQL para reposição de valores dos Financeiros de NUFIN > 0

			NativeSql sqlRecompoeFin = new NativeSql(jdbc);

			sqlRecompoeFin.appendSql(" UPDATE TGFFIN   ");
			// Each positive financeiro gets back the value of its negative twin, the row whose
			// NUFIN is its own negated. Its settlement is also cleared.
			sqlRecompoeFin.appendSql(" SET VLRDESDOB = (SELECT TGFFIN.VLRDESDOB + F2.VLRDESDOB");
			sqlRecompoeFin.appendSql(" FROM TGFFIN F2");
			sqlRecompoeFin.appendSql(" WHERE F2.NUFIN = (TGFFIN.NUFIN * -1)),");
			sqlRecompoeFin.appendSql(" VLRBAIXA = 0,");
			sqlRecompoeFin.appendSql(" DHBAIXA = NULL");
			sqlRecompoeFin.appendSql(" WHERE NUNOTA = :NUNOTA");
			sqlRecompoeFin.appendSql(" AND NUFIN > 0");

			sqlRecompoeFin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			sqlRecompoeFin.executeUpdate();


			// DECLARAÇÃO SQL para DELETE dos Financeiros de NUFIN < 0

			NativeSql sqlDeleteFinNeg = new NativeSql(jdbc);

			// This must run after the merge above, otherwise the twins' values would be lost.
			sqlDeleteFinNeg.appendSql(" DELETE FROM TGFFIN ");
			sqlDeleteFinNeg.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlDeleteFinNeg.appendSql(" AND NUFIN < 0 ");

			sqlDeleteFinNeg.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			sqlDeleteFinNeg.executeUpdate();

			// Checked only after the merge and delete have already run.
			if (oldCabVO == null)
				throw new Exception("Erro interno: VO anterior não inicializada corretamente.");

			double vlrNotaAntiga = oldCabVO.asDouble("VLRNOTA");
			double vlrNotaAtual = cabVO.asDouble("VLRNOTA");
			double indice = 0;

			// Example: old value 1000 and new value 1100 give indice 0.1, so a 500 installment
			// becomes 550.
			indice = (vlrNotaAtual / vlrNotaAntiga) - 1;

			// Se o índice for igual a zero, significa que o valor da nota atual é o mesmo da nota antiga, ignora o código abaixo que serve para ajustar o VlrDesdob dos
			// financeiros.
			if (indice == 0)
				return;

			double vlrDesdob = 0;

			// DECLARAÇÃO SQL para o SELECT dos Financeiros da nota
			NativeSql sqlUpdateFin = new NativeSql(jdbc);
			sqlUpdateFin.appendSql(" SELECT * FROM TGFFIN ");

			sqlUpdateFin.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlUpdateFin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			ResultSet rs = sqlUpdateFin.executeQuery();

			// composição de valor dos Financeiros
			NativeSql sqlSelecionaFin = new NativeSql(jdbc);
			// One statement is reused for every row. Parameters are cleared on each pass.
			sqlSelecionaFin.setReuseStatements(true);
			sqlSelecionaFin.appendSql(" UPDATE TGFFIN SET VLRDESDOB = :VLRDESDOB");

			sqlSelecionaFin.appendSql(" WHERE NUFIN = :NUFIN ");

			while (rs.next()) {
				sqlSelecionaFin.cleanParameters();

				sqlSelecionaFin.setNamedParameter("NUFIN", rs.getBigDecimal("NUFIN"));

				// Each row is rounded on its own with no remainder adjustment, so the sum can
				// differ from the new value by cents.
				vlrDesdob = BigDecimalUtil.getRoundedDouble(rs.getDouble("VLRDESDOB") + (rs.getDouble("VLRDESDOB") * indice), 2);

				sqlSelecionaFin.setNamedParameter("VLRDESDOB", new java.math.BigDecimal(vlrDesdob));
				sqlSelecionaFin.executeUpdate();
			}

			rs.close();

		} finally {

			// Both are closed even when a statement fails.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct;
		Timestamp dataInicialCalcPrazo;
		Timestamp dataInicialCalcPrazoAjustado;
		Timestamp dtNeg;
		int desdobramento;
		int diaFixo;
		int mesAnterior;
		int ano;
		boolean vctNegoc;
		BigDecimal codParc;
		DynamicVO finVO;
		DynamicVO parcVO;
		DynamicVO ppgVO;
	}

	private boolean recalcularFinAoDigitarImp(DynamicVO oldCabVO, DynamicVO cabVO, DynamicVO topVO) {

		boolean refazer = false;

		// A refresh is only wanted when the parameter is on, all three VOs are present, the TOP's
		// CALCICMS is D or B, and ISS, INSS or IRF changed. compareTo ignores scale, so 10.0 and
		// 10.00 count as unchanged.
		if (paramRecalcFinAoDigitarImp && oldCabVO != null && cabVO != null && topVO != null) {

			boolean changeIss = oldCabVO.asBigDecimalOrZero("VLRISS").compareTo(cabVO.asBigDecimalOrZero("VLRISS")) != 0;

			boolean changeInss = oldCabVO.asBigDecimalOrZero("VLRINSS").compareTo(cabVO.asBigDecimalOrZero("VLRINSS")) != 0;

			boolean changeIrf = oldCabVO.asBigDecimalOrZero("VLRIRF").compareTo(cabVO.asBigDecimalOrZero("VLRIRF")) != 0;

			boolean topsDigita = Arrays.asList("D", "B").contains(topVO.asString("CALCICMS"));

			refazer = (topsDigita && (changeIss || changeInss || changeIrf));
		}
		return refazer;
	}

	public void ajustarFinanceiroSeTermoDeAcordo(DynamicVO cabVO) throws Exception {

		// Only applies to CT-e notes with a term agreement whose operation type allows a
		// financeiro below the note value.
		if (ComercialUtils.ehCTE(cabVO) && "S".equals(cabVO.asString("TERMACORDNOTA")) && "S".equals(cabVO.asString("TipoOperacao.PERMFINMENORVLRNOTA"))) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			//Captura o total financeiro atual da nota 
			NativeSql queTotalFinanceiroNota = new NativeSql(jdbc);
			queTotalFinanceiroNota.loadSql(this.getClass(), "queTotalFinanceiroNota.sql");
			queTotalFinanceiroNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs_queTotalFinanceiroNota = queTotalFinanceiroNota.executeQuery();

			BigDecimal totalFinNota = BigDecimal.ZERO;
			if (rs_queTotalFinanceiroNota.next()) {
				totalFinNota = BigDecimalUtil.getValueOrZero(rs_queTotalFinanceiroNota.getBigDecimal("TOTALFIN"));
			}

			// A zero total skips the split, which keeps the weight division below from dividing by
			// zero.
			if (totalFinNota.compareTo(BigDecimal.ZERO) != 0) {

				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M','V','K','F','T'))", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
				BigDecimal vlrDescRestante = cabVO.asBigDecimal("DESCTERMACORD");

				PersistentLocalEntity persistentFinanceiro;
				DynamicVO finVO;

				BigDecimal vlrDesdob;
				BigDecimal pesoDesdobNoFin;
				BigDecimal descPonderado;

				for (Iterator ite = financeiros.iterator(); ite.hasNext();) {
					persistentFinanceiro = (PersistentLocalEntity) ite.next();
					finVO = (DynamicVO) persistentFinanceiro.getValueObject();

					vlrDesdob = finVO.asBigDecimal("VLRDESDOB");

					// All but the last financeiro take a share weighted by VLRDESDOB over the
					// total. The last takes the rest, so the discounts add up to DESCTERMACORD.
					// Example: 100 over three 100 installments with a total of 300 gives 33.33,
					// 33.33 and 33.34.
					if (ite.hasNext()) {
						pesoDesdobNoFin = new BigDecimal(vlrDesdob.doubleValue() / totalFinNota.doubleValue());
						descPonderado = BigDecimalUtil.getRounded(cabVO.asBigDecimal("DESCTERMACORD").multiply(pesoDesdobNoFin), 2);
						vlrDesdob = vlrDesdob.subtract(descPonderado);
						vlrDescRestante = vlrDescRestante.subtract(descPonderado);
					} else {
						vlrDesdob = vlrDesdob.subtract(vlrDescRestante);
						vlrDescRestante = BigDecimal.ZERO;
					}

					finVO.setProperty("VLRDESDOB", vlrDesdob);
					persistentFinanceiro.setValueObject((EntityVO) finVO);
				}

			}

		}
	}
}
