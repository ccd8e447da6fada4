package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J15: interest and fine of an overdue title are recalculated on the pending value at the settlement date; a settled title's
 * settlement is reversed and the title is pending again, unless its movement was made on a cash register's account. */
public class BaixaFinanceiroSPTest extends JobTestCase {

	@Test
	public void recalculatesInterestAndFineWithThePartnersRates() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('fin.dias.carencia.calc.juro', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.carencia.calculo.juros.multa', 0, 'I', 0)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, PERCJURO, TIPJURO, PERCMULTA) VALUES (1501, 'DEVEDOR', 0.1, 'S', 2)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP) VALUES (1501, 1, 1501, DATE '2026-11-01', DATE '2026-12-01', 1500, 1)");
		// ten days late: 0.1% a day of simple interest on 1000 pending, and 2% fine
		Element valores = callXml("BaixaFinanceiroSP.recalcularJurosMultaDoValorPendente",
				"<params nufin=\"1501\" vlrPendencia=\"1000\" dtBaixa=\"11/12/2026\"/>").getChild("valoresRecalculados");
		assertEquals("10.00", valores.getAttributeValue("penVlrJuro"));
		assertEquals("20.00", valores.getAttributeValue("penVlrMulta"));
	}

	@Test
	public void reversesASettlementUnlessMadeOnACashRegistersAccount() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.retroacao', 0, 'I', 36500)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.futuros', 0, 'I', 36500)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1504, 'DEVEDOR')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CLASSE) VALUES (1504, 'COBRANCA', 'S', 1, 1, 'Z')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (1504, 1504, DATE '2026-12-02', 1500, 1)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT, CODBCO, DHBAIXA, VLRBAIXA, NUBCO)"
						+ " VALUES (1504, 1, 1504, DATE '2026-11-01', DATE '2026-12-01', 1500, 1, 1504, 1, DATE '2026-12-02', 1500, 1504)");
		try {
			String erro = failXml("BaixaFinanceiroSP.estornarTitulo", "<param nuFin=\"1504\" recompoe=\"false\"/>");
			assertTrue(erro, erro.contains("somente o caixa desta conta pode estorn"));
			sql("UPDATE TSICTA SET CLASSE = 'C' WHERE CODCTABCOINT = 1504");
			callXml("BaixaFinanceiroSP.estornarTitulo", "<param nuFin=\"1504\" recompoe=\"false\"/>");
			assertNull(value("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1504"));
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN = 1504", "DELETE FROM TGFMBC WHERE NUBCO = 1504", "DELETE FROM TSICTA WHERE CODCTABCOINT = 1504",
					"DELETE FROM TGFPAR WHERE CODPARC = 1504", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('dias.retroacao', 'dias.futuros')");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
