/*
 * Calls the settlement endpoints with XML parameters over titles it inserts. It checks
 * recalculated interest and fine, the settlement data and printing settings of a title paid early,
 * and the failure a full settlement ends in. Parameter values are kept in TSIPAR and cached, so
 * the tests that change them clear the caches before the call and again in cleanup. Titles 1504
 * and 1505 are each deleted in a finally block, which lets two tests reuse 1505.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J15: interest and fine of an overdue title are recalculated on the pending value at the settlement date; the settlement
 * data of a title before its due date carry its whole value, its account and bank, with its type's CMC-7 flag and the boleto
 * printing settings; a title's settlement ends at the base's
 * registration and company licence check that each title save runs first. */
public class BaixaFinanceiroSPTest extends JobTestCase {

	@Test
	public void recalculatesInterestAndFineWithThePartnersRates() throws Exception {
		// Both grace parameters are set to 0, so lateness counts from the first day after the due
		// date.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('fin.dias.carencia.calc.juro', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.carencia.calculo.juros.multa', 0, 'I', 0)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, PERCJURO, TIPJURO, PERCMULTA) VALUES (1501, 'DEVEDOR', 0.1, 'S', 2)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP) VALUES (1501, 1, 1501, DATE '2026-11-01', DATE '2026-12-01', 1500, 1)");
		// ten days late: 0.1% a day of simple interest on 1000 pending, and 2% fine
		Element valores = callXml("BaixaFinanceiroSP.recalcularJurosMultaDoValorPendente",
				"<params nufin=\"1501\" vlrPendencia=\"1000\" dtBaixa=\"11/12/2026\"/>").getChild("valoresRecalculados");
		// The pending value sent, 1000, is the base, not the title's full 1500: 1000 × 0.1% × 10
		// days = 10.00.
		assertEquals("10.00", valores.getAttributeValue("penVlrJuro"));
		// 2% of the 1000 pending = 20.00.
		assertEquals("20.00", valores.getAttributeValue("penVlrMulta"));
	}

	@Test
	public void recalculatesWithTheFinanceParametersAfterTheGraceDaysAndKeepsTheTitlesFine() throws Exception {
		// The previous grace value, or null when no row exists, is kept to be restored in the
		// finally block.
		Object carencia = value("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'dias.carencia.calculo.juros.multa' AND CODUSU = 0");
		// Grace is 3 days, the daily rate is 1 and interest is compounded ('N' for simple). The
		// partner has no rates of its own, so these finance parameters apply, together with the
		// title's own fine of 7.5.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.carencia.calculo.juros.multa', 0, 'I', 3)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('taxa.diaria.juros.atraso', 0, 'F', 1)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('calculo.juros.simples', 0, 'L', 'N')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1505, 'DEVEDOR SEM TAXAS')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, VLRMULTA) VALUES (1505, 1, 1505, DATE '2026-11-01', DATE '2026-12-01', 1500, 1, 7.5)");
		// Without clearing the caches the service could still read the earlier parameter values.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// two days late, within three days of grace: nothing
			Element valores = callXml("BaixaFinanceiroSP.recalcularJurosMultaDoValorPendente", "<params nufin=\"1505\" vlrPendencia=\"1000\" dtBaixa=\"03/12/2026\"/>")
					.getChild("valoresRecalculados");
			// Both amounts are joined so one assertion shows them side by side.
			assertEquals("0.00 0.00", valores.getAttributeValue("penVlrJuro") + " " + valores.getAttributeValue("penVlrMulta"));
			// ten days late: 1% a day compounded from the due date (1000 * 1.01^10 - 1000), and the title's own fine with no fine rate
			valores = callXml("BaixaFinanceiroSP.recalcularJurosMultaDoValorPendente", "<params nufin=\"1505\" vlrPendencia=\"1000\" dtBaixa=\"11/12/2026\"/>")
					.getChild("valoresRecalculados");
			assertEquals("104.62 7.50", valores.getAttributeValue("penVlrJuro") + " " + valores.getAttributeValue("penVlrMulta"));
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN = 1505", "DELETE FROM TGFPAR WHERE CODPARC = 1505",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('taxa.diaria.juros.atraso', 'calculo.juros.simples', 'dias.carencia.calculo.juros.multa')");
			// A null value means no row existed before, so the delete above already restored the
			// original state.
			if (carencia != null) {
				sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('dias.carencia.calculo.juros.multa', 0, 'I', " + carencia + ")");
			}
			// Cleared again so later tests read the restored values rather than this test's.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void settlingATitleEndsAtTheLicenceCheck() throws Exception {
		// Both date-range parameters are set to 36500 days.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.retroacao', 0, 'I', 36500)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.futuros', 0, 'I', 36500)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1504, 'DEVEDOR')", "MERGE INTO TGFEMP (CODEMP) KEY (CODEMP) VALUES (1)",
				"MERGE INTO TGFTIT (CODTIPTIT, ATIVO) KEY (CODTIPTIT) VALUES (1504, 'S')",
				"INSERT INTO HISTORICOBANCARIO (CODLANC, DESCRLANCBCO, TIPLANC) VALUES (1504, 'Baixa', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CLASSE) VALUES (1504, 'COBRANCA', 'S', 1, 1, 'C')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT, CODBCO, CODTIPTIT)"
						+ " VALUES (1504, 1, 1504, DATE '2026-11-01', DATE '2026-12-01', 1500, 1, 1504, 1, 1504)");
		try {
			// failXml expects the call to fail and returns its error text.
			String erro = failXml("BaixaFinanceiroSP.baixarTitulo", dadosBaixa(1504));
			// The settlement gets as far as the licence check, and that check is what fails.
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			// Also removes any bank movement rows written for account 1504.
			sql("DELETE FROM TGFMBC WHERE CODCTABCOINT = 1504", "DELETE FROM TGFFIN WHERE NUFIN = 1504", "DELETE FROM TSICTA WHERE CODCTABCOINT = 1504",
					"DELETE FROM HISTORICOBANCARIO WHERE CODLANC = 1504", "DELETE FROM TGFTIT WHERE CODTIPTIT = 1504", "DELETE FROM TGFPAR WHERE CODPARC = 1504",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('dias.retroacao', 'dias.futuros')");
			// Caches are cleared because the two date-range parameters were just deleted.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** The settlement of title, account, entry type, TOP and title type #codigo, of its whole value of 1500. */
	private static String dadosBaixa(int codigo) {
		// Every '#' is replaced, so the title, TOP, account, entry type and title type all take
		// the same code. The template may hold no other '#'.
		return ("<dadosBaixa nufin=\"#\" dtbaixa=\"02/12/2026\" decisao=\"1\"><impostos inssRetido=\"false\""
				+ " irrfRetido=\"false\" issRetido=\"false\" outrosImpostos=\"0\" outrosImpostosMensais=\"0\" vlrInss=\"0\" vlrIss=\"0\" vlrIrrf=\"0\""
				+ " vlrVendor=\"0\" baseDevida=\"0\"/><dadosAdicionais codEmpresa=\"1\" codTipoOperacao=\"#\"/><dadosBancarios codConta=\"#\""
				+ " codLancamento=\"#\" numDocumento=\"0\" vlrMoedaBaixa=\"0\" historico=\"QkFJWEE=\" codTipTit=\"#\"/><valoresBaixa taxaAdm=\"0\""
				+ " vlrDesconto=\"0\" vlrDesdob=\"1500\" vlrDespesasCartorio=\"0\" vlrJuros=\"0\" vlrJurosNeg=\"0\" vlrMoeda=\"0\" vlrMulta=\"0\""
				+ " vlrMultaNeg=\"0\" vlrTotal=\"1500\" vlrTotalOriginal=\"1500\" vlrVarCambial=\"0\" jurosLib=\"0\" multaLib=\"0\" tipoJuros=\"I\""
				+ " tipoMulta=\"I\"/><imprimeRecibo paramImprimeBoleto=\"false\"/></dadosBaixa>").replace("#", String.valueOf(codigo));
	}
	@Test
	public void buildsTheSettlementDataOfATitleBeforeItsDueDate() throws Exception {
		// Remembers whether currency 0 existed, so that cleanup deletes it only when this test
		// created it.
		boolean tinhaMoeda = ((Number) value("SELECT COUNT(*) FROM TSIMOE WHERE CODMOEDA = 0")).intValue() > 0;
		// Company 1505 gets both its TSIEMP name row and its TGFEMP row. Title type 1505 has
		// INFCMC7 'S', and IMPMODCTABAIX is set to 'S'.
		sql("MERGE INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) KEY (CODMOEDA) VALUES (0, 'REAL', 'N')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1505, 'DEVEDOR')",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1505, 'EMPRESA 1505')",
				"INSERT INTO TGFEMP (CODEMP) VALUES (1505)", "INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1505, 'BANCO 1505')",
				"INSERT INTO TGFTIT (CODTIPTIT, ATIVO, DESCRTIPTIT, SUBTIPOVENDA, INFCMC7) VALUES (1505, 'S', 'BOLETO', '1', 'S')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO, INTEIRO) VALUES ('IMPMODCTABAIX', 0, 'L', 'S', 0)",
				"INSERT INTO HISTORICOBANCARIO (CODLANC, DESCRLANCBCO, TIPLANC) VALUES (1505, 'Baixa', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CLASSE) VALUES (1505, 'COBRANCA', 'S', 1505, 1505, 'C')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT, CODBCO, CODTIPTIT, TIPJURO, TIPMULTA, ORIGEM)"
						+ " VALUES (1505, 1505, 1505, DATE '2026-11-01', DATE '2026-12-01', 1500, 1, 1505, 1505, 1505, '1', '1', 'F')");
		try {
			// Settling on 20/11/2026, before the 01/12/2026 due date, gives 0 days late.
			Element dados = callXml("BaixaFinanceiroSP.montaDadosBaixa", "<params nuFin=\"1505\" dataBaixa=\"20/11/2026\"/>").getChild("dadosBaixa");
			assertEquals("0", dados.getAttributeValue("diasAtraso"));
			// The bank's name comes through the account's bank and the entry description through
			// the entry type, both 1505.
			assertEquals("BANCO 1505 Baixa", dados.getChild("dadosBancarios").getAttributeValue("descrBco") + " " + dados.getChild("dadosBancarios").getAttributeValue("descrLancamento"));
			// With no lateness there is no interest or fine, so the total equals the title's 1500.
			assertEquals("1500.00", dados.getChild("valoresBaixa").getAttributeValue("vlrTotal"));
			// recalculated for a later date, still before the due date
			assertEquals("25/11/2026", callXml("BaixaFinanceiroSP.recalculaValores", "<params nuFin=\"1505\" novaDataBaixa=\"25/11/2026\"/>").getChild("dadosBaixa")
					.getAttributeValue("dataBaixa"));

			// The title type's INFCMC7 flag 'S' is answered as informaCmc7.
			assertEquals("S", callXml("BaixaFinanceiroSP.informarCMC7ParaTipoTitulo", "<param codTipTit=\"1505\"/>").getAttributeValue("informaCmc7"));
			Element impressao = callXml("BaixaFinanceiroSP.getParameterImpressao", "<params nufin=\"1505\"/>").getChild("resultado").getChild("parametros");
			// With IMPMODCTABAIX set to 'S', both boleto printing flags come back true.
			assertEquals("true", impressao.getAttributeValue("paramImprimeBoleto"));
			assertEquals("true", impressao.getAttributeValue("paramImprimeBoletoDireto"));
		} finally {
			// When currency 0 existed beforehand, a no-op query stands in its place so that the
			// currency is kept.
			sql("DELETE FROM TGFFIN WHERE NUFIN = 1505", "DELETE FROM TSICTA WHERE CODCTABCOINT = 1505", "DELETE FROM HISTORICOBANCARIO WHERE CODLANC = 1505",
					"DELETE FROM TGFTIT WHERE CODTIPTIT = 1505", "DELETE FROM TSIBCO WHERE CODBCO = 1505", "DELETE FROM TSIPAR WHERE CHAVE = 'IMPMODCTABAIX'",
					"DELETE FROM TGFEMP WHERE CODEMP = 1505", "DELETE FROM TSIEMP WHERE CODEMP = 1505",
					"DELETE FROM TGFPAR WHERE CODPARC = 1505", tinhaMoeda ? "SELECT 1 FROM DUAL" : "DELETE FROM TSIMOE WHERE CODMOEDA = 0");
		}
	}
}
