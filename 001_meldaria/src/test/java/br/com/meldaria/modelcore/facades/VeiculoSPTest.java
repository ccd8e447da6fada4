/*
 * Seeds events for vehicles 7801 and 7802 and calls the vehicle service twice: first copying all
 * of 7801's events to 7802, then copying one month's events to 7803. The answered contEventos
 * attribute gives how many events were copied, and the table is read afterwards to check what
 * landed.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J78: the events of one vehicle are copied to another, leaving out those the target already has. */
public class VeiculoSPTest extends JobTestCase {

	@Test
	public void copiesTheEventsTheTargetVehicleLacks() throws Exception {
		// Vehicle 7802 already has event 1, with value 400, so only event 2 is new to it and
		// contEventos must be 1.
		sql("INSERT INTO EVENTOVEICULOCADASTRO (CODVEICULO, CODEVENTO, DTREF, VALOR) VALUES (7801, 1, DATE '2026-03-01', 350)",
				"INSERT INTO EVENTOVEICULOCADASTRO (CODVEICULO, CODEVENTO, DTREF, VALOR, FORMULA) VALUES (7801, 2, DATE '2026-03-01', 0, 'KM * 0.5')",
				"INSERT INTO EVENTOVEICULOCADASTRO (CODVEICULO, CODEVENTO, DTREF, VALOR) VALUES (7802, 1, DATE '2026-02-01', 400)");
		assertEquals("1", callXml("VeiculoSP.salvaEventosVeiculo", "<param codVeiculoPesquisa=\"7801\" copiar=\"T\" codVeiculo=\"7802\"/>").getAttributeValue("contEventos"));
		// Event 1 keeps 400 rather than 350, so the existing row is not overwritten; its null
		// FORMULA adds nothing to the concatenation, hence the trailing colon in 1:400:.
		assertEquals("1:400:,2:0:KM * 0.5", value("SELECT LISTAGG(CODEVENTO || ':' || CAST(VALOR AS INT) || ':' || FORMULA, ',') WITHIN GROUP (ORDER BY CODEVENTO)"
				+ " FROM EVENTOVEICULOCADASTRO WHERE CODVEICULO = 7802"));
		// the events of one month only
		sql("INSERT INTO EVENTOVEICULOCADASTRO (CODVEICULO, CODEVENTO, DTREF, VALOR) VALUES (7801, 3, DATE '2026-04-01', 10)");
		// copiar E with mes 3 and ano 2026 takes only March 2026: events 1 and 2, both dated 1
		// March, are copied and event 3 from April is not, so the count is 2.
		assertEquals("2", callXml("VeiculoSP.salvaEventosVeiculo", "<param codVeiculoPesquisa=\"7801\" copiar=\"E\" codVeiculo=\"7803\"><data mes=\"3\" ano=\"2026\"/></param>")
				.getAttributeValue("contEventos"));
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM EVENTOVEICULOCADASTRO WHERE CODVEICULO = 7803 AND CODEVENTO = 3")).intValue());
		sql("DELETE FROM EVENTOVEICULOCADASTRO WHERE CODVEICULO IN (7801, 7802, 7803)");
	}
}
