package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * J94: the forward-sale decision of a credit query and a credit limit set from the risk analysis are written on the partner
 * found by its code, its document or its prospect, and that save ends at the application profile (the partner's save asks
 * whether the checkout is installed); the partner's latest query is reused while it holds, and none once it has expired,
 * even with an older one still holding.
 */
public class ConsultaSerasaSPTest extends JobTestCase {

	private static final String PROFILE = "Erro ao inicializar profile Meldaria";

	/** A partner that the partner's rules accept (a final consumer with a valid CPF and a city), the IE check off. */
	private static void parceiro(int codParc) throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.critica.inscricao.estadual', 0, 'I', 0)",
				"INSERT INTO TSICID (CODCID, NOMECID) VALUES (" + codParc + ", 'CIDADE')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, TIPPESSOA, CLASSIFICMS, CODCID, BLOQUEAR)"
						+ " VALUES (" + codParc + ", 'SERASA', '52998224725', 'F', 'C', " + codParc + ", 'N')");
		ParameterManagerFactory.getInstance().clearAllCaches();
	}

	private static void removeParceiro(int codParc) throws Exception {
		sql("DELETE FROM LIMITECREDITO WHERE CODPARC = " + codParc, "DELETE FROM TGFPAR WHERE CODPARC = " + codParc, "DELETE FROM TSICID WHERE CODCID = " + codParc,
				"DELETE FROM TSIPAR WHERE CHAVE = 'mge.critica.inscricao.estadual'");
		ParameterManagerFactory.getInstance().clearAllCaches();
	}

	@Test
	public void markingThePartnerOfTheDocumentEndsAtTheApplicationProfile() throws Exception {
		parceiro(9401);
		try {
			assertEquals(PROFILE, call("ConsultaSerasaSP.permitirVendaAPrazo", "{\"params\":{\"cpfCnpj\":\"529.982.247-25\",\"motivo\":\"Score abaixo do minimo\"}}", 0)
					.get("statusMessage").getAsString());
		} finally {
			removeParceiro(9401);
		}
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
	public void settingThePartnersCreditLimitEndsAtTheApplicationProfile() throws Exception {
		parceiro(9403);
		try {
			assertEquals(PROFILE, call("ConsultaSerasaSP.atualizarLimiteCredito", "{\"codParc\":9403,\"limiteCredito\":1500.456}", 0).get("statusMessage").getAsString());
		} finally {
			removeParceiro(9403);
		}
	}

	@Test
	public void aProspectActsThroughThePartnerItWasConvertedInto() throws Exception {
		parceiro(9404);
		sql("INSERT INTO TGFCPL (CODPARC, CODCRED) VALUES (9404, 3)", "INSERT INTO TCSPAP (CODPAP, CODPARC) VALUES (9404, 9404)", "INSERT INTO TCSPAP (CODPAP) VALUES (9405)");
		try {
			assertEquals(PROFILE, call("ConsultaSerasaSP.permitirVendaAPrazo", "{\"params\":{\"codProspect\":9404,\"motivo\":\"Risco\"}}", 0).get("statusMessage").getAsString());
			assertEquals("O prospect informado ainda n\u00e3o foi convertido para parceiro, para atualizar o limite \u00e9 obrigat\u00f3rio que exista o parceiro cadastrado.",
					call("ConsultaSerasaSP.atualizarLimiteCredito", "{\"codProspect\":9405,\"limiteCredito\":700}", 0).get("statusMessage").getAsString());
			assertTrue(call("ConsultaSerasaSP.permitirVendaAPrazo", "{\"params\":{\"codProspect\":9405}}", 0).get("statusMessage").getAsString()
					.startsWith("Parceiro consultado n\u00e3o encontrado"));
		} finally {
			sql("DELETE FROM TCSPAP WHERE CODPAP IN (9404, 9405)", "DELETE FROM TGFCPL WHERE CODPARC = 9404");
			removeParceiro(9404);
		}
	}
}
