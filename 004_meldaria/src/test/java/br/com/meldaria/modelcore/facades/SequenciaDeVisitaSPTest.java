/*
 * Drives the visit-sequence facade: saving a delivery route into TGFCPL.SEQENTREGA, saving and
 * renumbering a seller's or a region's visits in TGFCONTROLEENTREGA.SEQVISITA, and renumbering a
 * region's route. Tests that depend on TSIPAR parameters of user 0 note the prior value, set
 * theirs, clear the parameter caches and put things back afterwards. Results are read with LISTAGG
 * ordered by the sequence, as "partner:position" pairs.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J77: saving the delivery route writes each partner's new position in the route. */
public class SequenciaDeVisitaSPTest extends JobTestCase {

	@Test
	public void savesTheDeliveryOrderOfThePartners() throws Exception {
		// Partners start in the route as 7701 at 1 and 7702 at 2.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7701, 'MERCADO A')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7702, 'MERCADO B')",
				"INSERT INTO TGFCPL (CODPARC, SEQENTREGA) VALUES (7701, 1)", "INSERT INTO TGFCPL (CODPARC, SEQENTREGA) VALUES (7702, 2)");
		// The saved order swaps them, so the expected result is "7702:1,7701:2".
		callXml("SequenciaDeVisitaSP.salvarRotaEntrega", "<parceirosSalvar><grupo>"
				+ "<parceiro codParc=\"7702\" sequencia=\"1\"/><parceiro codParc=\"7701\" sequencia=\"2\"/></grupo></parceirosSalvar>");
		assertEquals("7702:1,7701:2", value("SELECT LISTAGG(CODPARC || ':' || SEQENTREGA, ',') WITHIN GROUP (ORDER BY SEQENTREGA) FROM TGFCPL WHERE CODPARC IN (7701, 7702)"));
	}

	@Test
	public void renumbersASellersVisitsInTheirOrder() throws Exception {
		String[] parametros = { "os.utiliza.visita.semanal", "com.utiliza.visitas.regioes.parceiro", "com.dia.visita.cad.parceiro", "com.filtra.por.dia.de.visita" };
		java.util.List<String> incluidos = new java.util.ArrayList<String>();
		// Each parameter missing for user 0 is inserted as N and remembered in incluidos, so only
		// those inserted here are removed and existing settings stay as they were.
		for (String chave : parametros) {
			// The key is bound as a parameter of value rather than spliced into the text.
			if (((Number) value("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0", chave)).intValue() == 0) {
				sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('" + chave + "', 0, 'L', 'N')");
				incluidos.add(chave);
			}
		}
		// Seller 7711 has both partners in region 0, with visits of tipo S, valor 2 at positions 3
		// and 8.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODVEND) VALUES (7711, 'MERCADO C', 7711)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODVEND) VALUES (7712, 'MERCADO D', 7711)",
				"INSERT INTO TGFRPV (CODVEND, CODPARC, CODREG) VALUES (7711, 7711, 0)", "INSERT INTO TGFRPV (CODVEND, CODPARC, CODREG) VALUES (7711, 7712, 0)",
				"INSERT INTO TGFCONTROLEENTREGA (CODVEND, CODREG, TIPO, VALOR, CODPARC, SEQVISITA) VALUES (7711, 0, 'S', 2, 7711, 3)",
				"INSERT INTO TGFCONTROLEENTREGA (CODVEND, CODREG, TIPO, VALOR, CODPARC, SEQVISITA) VALUES (7711, 0, 'S', 2, 7712, 8)");
		// Renumbering keeps the present order and starts from 1: 3 becomes 1 and 8 becomes 2.
		callXml("SequenciaDeVisitaSP.renumerarClassificadosSequenciaVisita", "<params cadastroDeVendedores=\"true\" valor=\"2\" tipo=\"S\" codVend=\"7711\" codReg=\"0\"/>");
		assertEquals("7711:1,7712:2", value("SELECT LISTAGG(CODPARC || ':' || SEQVISITA, ',') WITHIN GROUP (ORDER BY SEQVISITA) FROM TGFCONTROLEENTREGA WHERE CODVEND = 7711"));
		sql("DELETE FROM TGFCONTROLEENTREGA WHERE CODVEND = 7711", "DELETE FROM TGFRPV WHERE CODVEND = 7711", "DELETE FROM TGFPAR WHERE CODPARC IN (7711, 7712)");
		for (String chave : incluidos) {
			sql("DELETE FROM TSIPAR WHERE CHAVE = '" + chave + "' AND CODUSU = 0");
		}
	}

	/** Saving a seller's visits drops the partners moved back to the unclassified ones and gives each classified partner its position. */
	@Test
	public void savesTheSellersVisitOrder() throws Exception {
		sql("INSERT INTO TGFCONTROLEENTREGA (CODVEND, CODREG, TIPO, VALOR, CODPARC, SEQVISITA) VALUES (7721, 0, 'S', 2, 7721, 1)");
		// 7721, listed among the partners to classify, is dropped from the visits, and 7722 is
		// written at position 1, leaving only "7722:1".
		callXml("SequenciaDeVisitaSP.salvarSeqVisita", "<parceirosSalvar codVend=\"7721\" codReg=\"0\" valor=\"2\" tipo=\"S\"><parceirosAclassificar><parceiro codParc=\"7721\"/>"
				+ "</parceirosAclassificar><parceirosClassificados><parceiro codParc=\"7722\" sequencia=\"1\"/></parceirosClassificados></parceirosSalvar>");
		assertEquals("7722:1", value("SELECT LISTAGG(CODPARC || ':' || SEQVISITA, ',') WITHIN GROUP (ORDER BY SEQVISITA) FROM TGFCONTROLEENTREGA WHERE CODVEND = 7721"));
		sql("DELETE FROM TGFCONTROLEENTREGA WHERE CODVEND = 7721");
	}
	/** With several visits per region, a region's visits are renumbered outside the sellers' screen. */
	@Test
	public void renumbersARegionsVisitsWhenPartnersHaveSeveralRegions() throws Exception {
		// The prior values are kept for finally; null means the row was absent and is deleted
		// there.
		Object semanal = value("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'os.utiliza.visita.semanal' AND CODUSU = 0");
		Object varias = value("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'com.utiliza.visitas.regioes.parceiro' AND CODUSU = 0");
		// Weekly visits off and several regions per partner on, the case this test covers.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('os.utiliza.visita.semanal', 0, 'L', 'N')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.utiliza.visitas.regioes.parceiro', 0, 'L', 'S')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7731, 'MERCADO E')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7732, 'MERCADO F')",
				"INSERT INTO TGFRPV (CODVEND, CODPARC, CODREG) VALUES (0, 7731, 7731)", "INSERT INTO TGFRPV (CODVEND, CODPARC, CODREG) VALUES (0, 7732, 7731)",
				"INSERT INTO TGFCONTROLEENTREGA (CODVEND, CODREG, TIPO, VALOR, CODPARC, SEQVISITA) VALUES (0, 7731, 'S', 2, 7731, 5)",
				"INSERT INTO TGFCONTROLEENTREGA (CODVEND, CODREG, TIPO, VALOR, CODPARC, SEQVISITA) VALUES (0, 7731, 'S', 2, 7732, 7)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// With cadastroDeVendedores false the region 7731 is renumbered for seller 0:
			// positions 5 and 7 become 1 and 2.
			callXml("SequenciaDeVisitaSP.renumerarClassificadosSequenciaVisita", "<params cadastroDeVendedores=\"false\" valor=\"2\" tipo=\"S\" codVend=\"0\" codReg=\"7731\"/>");
			assertEquals("7731:1,7732:2", value("SELECT LISTAGG(CODPARC || ':' || SEQVISITA, ',') WITHIN GROUP (ORDER BY SEQVISITA) FROM TGFCONTROLEENTREGA WHERE CODREG = 7731"));
		} finally {
			sql("DELETE FROM TGFCONTROLEENTREGA WHERE CODREG = 7731", "DELETE FROM TGFRPV WHERE CODREG = 7731", "DELETE FROM TGFPAR WHERE CODPARC IN (7731, 7732)");
			sql(semanal == null ? "DELETE FROM TSIPAR WHERE CHAVE = 'os.utiliza.visita.semanal' AND CODUSU = 0"
					: "UPDATE TSIPAR SET LOGICO = '" + semanal + "' WHERE CHAVE = 'os.utiliza.visita.semanal' AND CODUSU = 0",
					varias == null ? "DELETE FROM TSIPAR WHERE CHAVE = 'com.utiliza.visitas.regioes.parceiro' AND CODUSU = 0"
							: "UPDATE TSIPAR SET LOGICO = '" + varias + "' WHERE CHAVE = 'com.utiliza.visitas.regioes.parceiro' AND CODUSU = 0");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** A region's delivery route is renumbered from 1 in its present order; only the partners whose position changes are counted. */
	@Test
	public void renumbersARegionsDeliveryRoute() throws Exception {
		// The prior value is kept so finally can restore or delete the row.
		Object porCidade = value("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'com.sequencia.entrega.por.cidade' AND CODUSU = 0");
		// Region 7741's partners start at positions 1, 5 and 9.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.sequencia.entrega.por.cidade', 0, 'L', 'N')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODREG) VALUES (7741, 'MERCADO G', 7741)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODREG) VALUES (7742, 'MERCADO H', 7741)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODREG) VALUES (7743, 'MERCADO I', 7741)", "INSERT INTO TGFCPL (CODPARC, SEQENTREGA) VALUES (7741, 1)",
				"INSERT INTO TGFCPL (CODPARC, SEQENTREGA) VALUES (7742, 5)", "INSERT INTO TGFCPL (CODPARC, SEQENTREGA) VALUES (7743, 9)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Three partners are renumbered to 1, 2 and 3, but 7741 already sits at 1, so only
			// 7742 and 7743 are counted: "2".
			assertEquals("2", callXml("SequenciaDeVisitaSP.renumerarClassificadosRotaEntrega", "<params codPk=\"7741\" codVend=\"0\"/>").getAttributeValue("parceirosRenumerados"));
			assertEquals("7741:1,7742:2,7743:3", value("SELECT LISTAGG(CODPARC || ':' || SEQENTREGA, ',') WITHIN GROUP (ORDER BY SEQENTREGA) FROM TGFCPL WHERE CODPARC IN (7741, 7742, 7743)"));
		} finally {
			sql("DELETE FROM TGFCPL WHERE CODPARC IN (7741, 7742, 7743)", "DELETE FROM TGFPAR WHERE CODPARC IN (7741, 7742, 7743)",
					porCidade == null ? "DELETE FROM TSIPAR WHERE CHAVE = 'com.sequencia.entrega.por.cidade' AND CODUSU = 0"
							: "UPDATE TSIPAR SET LOGICO = '" + porCidade + "' WHERE CHAVE = 'com.sequencia.entrega.por.cidade' AND CODUSU = 0");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
