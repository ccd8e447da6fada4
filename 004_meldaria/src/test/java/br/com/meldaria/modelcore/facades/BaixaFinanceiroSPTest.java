package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J15: interest and fine of an overdue title are recalculated on the pending value at the settlement date. */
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
}
