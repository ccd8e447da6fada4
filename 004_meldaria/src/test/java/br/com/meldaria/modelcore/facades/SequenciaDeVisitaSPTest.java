package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J77: saving the delivery route writes each partner's new position in the route. */
public class SequenciaDeVisitaSPTest extends JobTestCase {

	@Test
	public void savesTheDeliveryOrderOfThePartners() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7701, 'MERCADO A')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7702, 'MERCADO B')",
				"INSERT INTO TGFCPL (CODPARC, SEQENTREGA) VALUES (7701, 1)", "INSERT INTO TGFCPL (CODPARC, SEQENTREGA) VALUES (7702, 2)");
		callXml("SequenciaDeVisitaSP.salvarRotaEntrega", "<parceirosSalvar><grupo>"
				+ "<parceiro codParc=\"7702\" sequencia=\"1\"/><parceiro codParc=\"7701\" sequencia=\"2\"/></grupo></parceirosSalvar>");
		assertEquals("7702:1,7701:2", value("SELECT LISTAGG(CODPARC || ':' || SEQENTREGA, ',') WITHIN GROUP (ORDER BY SEQENTREGA) FROM TGFCPL WHERE CODPARC IN (7701, 7702)"));
	}
}
