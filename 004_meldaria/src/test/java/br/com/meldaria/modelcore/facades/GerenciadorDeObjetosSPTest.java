/*
 * Drives the object manager's service with JSON bodies through JobTestCase's call helper, then
 * checks the answers against the rule table TSIRGB and the history table TSIHAB, read with value.
 * Each test uses its own rule names or codes, from 19401 to 19405, so the tests do not meet on
 * shared rows. The telemetry test writes a system parameter and then reads it back, clearing the
 * parameter caches in between. It clears them again after deleting the row.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J194: the object manager saves a custom rule with its creation history, and refuses a malformed one. */
public class GerenciadorDeObjetosSPTest extends JobTestCase {

	@Test
	public void savesANewRuleAndRecordsItsCreation() throws Exception {
		// The body is a complete rule. Its procedure text starts with the CREATE OR REPLACE
		// PROCEDURE header, and the answer gives the new rule's code in CODRGB, which the queries
		// below bind.
		JsonObject response = call("GerenciadorDeObjetosSP.executar", "{\"TABELA\":\"TGFPRO\",\"ATIVO\":\"S\",\"NOMEREGRA\":\"REGRA19401\","
				+ "\"CODUSU\":0,\"DESCRREGRA\":\"teste\",\"INSERIR\":\"S\",\"ATUALIZAR\":\"N\",\"DELETAR\":\"N\",\"MOMENTOEXEC\":\"B\","
				+ "\"ABRANGENCIA\":\"R\",\"TIPOREGRA\":\"P\",\"MOTIVO\":\"criacao\",\"REGRA\":\"CREATE OR REPLACE PROCEDURE REGRA19401 AS BEGIN NULL; END;\",\"CamposEditados\":[]}");
		assertFalse(response.get("error").getAsBoolean());
		String codRgb = response.get("CODRGB").getAsString();
		assertEquals("TGFPRO", value("SELECT TABELA FROM TSIRGB WHERE CODRGB = ?", codRgb));
		// The name is given as REGRA19401 but is stored with the STP_ prefix, so the refusal
		// checks below also look names up with that prefix.
		assertEquals("STP_REGRA19401", value("SELECT NOMEREGRA FROM TSIRGB WHERE CODRGB = ?", codRgb));
		// Creating the rule writes history rows, and exactly two of them are for the NOMEREGRA and
		// ATIVO fields.
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TSIHAB WHERE CODRGB = ? AND CAMPOALTER IN ('NOMEREGRA', 'ATIVO')", codRgb)).intValue());
	}

	/** A rule without the procedure's header, or one that names its documentation file without an upload, is refused and nothing is saved. */
	@Test
	public void refusesARuleWithoutTheProcedureHeaderOrWithoutTheUploadOfItsDocumentation() throws Exception {
		// REGRA holds only the body BEGIN NULL; END; without its header, and the error message
		// must name the missing header.
		JsonObject response = call("GerenciadorDeObjetosSP.executar", "{\"TABELA\":\"TGFPRO\",\"ATIVO\":\"S\",\"NOMEREGRA\":\"REGRA19402\","
				+ "\"INSERIR\":\"S\",\"ATUALIZAR\":\"N\",\"DELETAR\":\"N\",\"TIPOREGRA\":\"P\",\"REGRA\":\"BEGIN NULL; END;\",\"CamposEditados\":[]}");
		assertTrue(response.get("error").getAsBoolean());
		assertTrue(response.get("msgError").getAsString(), response.get("msgError").getAsString().contains("CREATE OR REPLACE PROCEDURE"));
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIRGB WHERE NOMEREGRA = 'STP_REGRA19402'")).intValue());

		// This procedure text is valid, so the refusal comes only from DOCUMENTACAO naming
		// manual.pdf with no upload behind it.
		response = call("GerenciadorDeObjetosSP.executar", "{\"TABELA\":\"TGFPRO\",\"ATIVO\":\"S\",\"NOMEREGRA\":\"REGRA19404\",\"DOCUMENTACAO\":\"manual.pdf\","
				+ "\"INSERIR\":\"S\",\"ATUALIZAR\":\"N\",\"DELETAR\":\"N\",\"TIPOREGRA\":\"P\",\"REGRA\":\"CREATE OR REPLACE PROCEDURE REGRA19404 AS BEGIN NULL; END;\",\"CamposEditados\":[]}");
		assertTrue(response.get("error").getAsBoolean());
		assertEquals("Erro ao carregar esse arquivo pois ele est sendo utilizado em outro registro.", response.get("msgError").getAsString());
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIRGB WHERE NOMEREGRA = 'STP_REGRA19404'")).intValue());
	}

	@Test
	public void keepsTheTelemetryDaysAsASystemParameter() throws Exception {
		try {
			call("GerenciadorDeObjetosSP.salvarParameterTelemetria", "{\"valor\": 19403}");
			// The parameter manager caches values, so the cache is cleared between the save and
			// the read; without this the read could still answer the value held before the save.
			ParameterManagerFactory.getInstance().clearAllCaches();
			assertEquals(19403, call("GerenciadorDeObjetosSP.getParameterTelemetria", "{}").get("qtddiasjob").getAsInt());
		} finally {
			// Removes the parameter by its key and clears the cache again, so later tests read the
			// setting without this row.
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'br.com.meldaria.mge.qtdiastelemet'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** The reason given for removing a rule is kept in the rule's history as its deactivation. */
	@Test
	public void recordsTheReasonForRemovingARule() throws Exception {
		// No rule 19405 is created first. The reason is written to the history under the given
		// code, as a change of the ATIVO field.
		call("GerenciadorDeObjetosSP.salvarMotivo", "{\"CODRGB\":19405,\"TABELA\":\"TGFPRO\",\"NOMEREGRA\":\"STP_REGRA19405\",\"CODUSU\":0,\"MOTIVO\":\"obsoleta\"}");
		assertEquals("obsoleta", value("SELECT MOTIVO FROM TSIHAB WHERE CODRGB = 19405 AND CAMPOALTER = 'ATIVO'"));
		// Removes every history row of the code, so a rerun's query finds only its own reason.
		sql("DELETE FROM TSIHAB WHERE CODRGB = 19405");
	}
}
