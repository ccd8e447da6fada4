package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * J94: the forward-sale decision of a credit query is written on the partner found by its document, with the reason; the
 * partner's latest query is reused while it holds, and none once it has expired, even with an older one still holding; a credit
 * limit set from the risk analysis goes to the partner and to its limits' history.
 */
public class ConsultaSerasaSPTest extends JobTestCase {

	@Test
	public void marksThePartnerOfTheDocumentWithTheReason() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, BLOQUEAR) VALUES (9401, 'COMERCIO SERASA', '12345678000190', 'N')");
		call("ConsultaSerasaSP.permitirVendaAPrazo", "{\"params\":{\"cpfCnpj\":\"12.345.678/0001-90\",\"motivo\":\"Score abaixo do minimo\"}}");
		assertEquals("S", value("SELECT BLOQUEAR FROM TGFPAR WHERE CODPARC = 9401"));
		assertEquals("Score abaixo do minimo", value("SELECT MOTBLOQ FROM TGFPAR WHERE CODPARC = 9401"));
	}

	@Test
	public void reusesThePartnersLatestQueryOnlyWhileItHolds() throws Exception {
		sql("INSERT INTO TSERACS (NUCONSULTA, CODPARC, DTLIMITE) VALUES (9401, 9402, SYSDATE + 30)",
				"INSERT INTO TSERACS (NUCONSULTA, CODPARC, DTLIMITE) VALUES (9402, 9402, SYSDATE + 10)");
		try {
			JsonObject resposta = call("ConsultaSerasaSP.verificaConsulta", "{\"params\":{\"codParc\":9402}}");
			assertEquals("9402", resposta.get("nuConsulta").getAsString());
			sql("UPDATE TSERACS SET DTLIMITE = SYSDATE - 1 WHERE NUCONSULTA = 9402");
			assertEquals("", call("ConsultaSerasaSP.verificaConsulta", "{\"params\":{\"codParc\":9402}}").get("nuConsulta").getAsString());
		} finally {
			sql("DELETE FROM TSERACS WHERE CODPARC = 9402");
		}
	}

	@Test
	public void setsThePartnersCreditLimitAndKeepsItInTheHistory() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9403, 'LIMITE SERASA')");
		try {
			call("ConsultaSerasaSP.atualizarLimiteCredito", "{\"codParc\":9403,\"limiteCredito\":1500.456}");
			assertEquals("1500.46 1500.46", value("SELECT P.LIMCRED || ' ' || L.LIMCRED FROM TGFPAR P INNER JOIN LIMITECREDITO L ON L.CODPARC = P.CODPARC WHERE P.CODPARC = 9403"));
		} finally {
			sql("DELETE FROM LIMITECREDITO WHERE CODPARC = 9403", "DELETE FROM TGFPAR WHERE CODPARC = 9403");
		}
	}

	@Test
	public void aProspectActsThroughThePartnerItWasConvertedInto() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9404, 'PROSPECT CONVERTIDO')", "INSERT INTO TGFCPL (CODPARC, CODCRED) VALUES (9404, 3)",
				"INSERT INTO TCSPAP (CODPAP, CODPARC) VALUES (9404, 9404)", "INSERT INTO TCSPAP (CODPAP) VALUES (9405)");
		try {
			call("ConsultaSerasaSP.permitirVendaAPrazo", "{\"params\":{\"codProspect\":9404,\"motivo\":\"Risco\"}}");
			call("ConsultaSerasaSP.atualizarLimiteCredito", "{\"codProspect\":9404,\"limiteCredito\":700}");
			assertEquals("S 700 3", value("SELECT P.BLOQUEAR || ' ' || P.LIMCRED || ' ' || L.CODCRED FROM TGFPAR P INNER JOIN LIMITECREDITO L ON L.CODPARC = P.CODPARC WHERE P.CODPARC = 9404"));
			assertEquals("O prospect informado ainda n\u00e3o foi convertido para parceiro, para atualizar o limite \u00e9 obrigat\u00f3rio que exista o parceiro cadastrado.",
					call("ConsultaSerasaSP.atualizarLimiteCredito", "{\"codProspect\":9405,\"limiteCredito\":700}", 0).get("statusMessage").getAsString());
			assertTrue(call("ConsultaSerasaSP.permitirVendaAPrazo", "{\"params\":{\"codProspect\":9405}}", 0).get("statusMessage").getAsString()
					.startsWith("Parceiro consultado n\u00e3o encontrado"));
		} finally {
			sql("DELETE FROM LIMITECREDITO WHERE CODPARC = 9404", "DELETE FROM TCSPAP WHERE CODPAP IN (9404, 9405)", "DELETE FROM TGFCPL WHERE CODPARC = 9404",
					"DELETE FROM TGFPAR WHERE CODPARC = 9404");
		}
	}
}
