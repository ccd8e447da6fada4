package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J242: a user's release limits are copied to another user, keeping the limits the other user already has. */
public class UsuarioSPTest extends JobTestCase {

	@Test
	public void copiesTheMissingReleaseLimitsToTheOtherUser() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (24201, 'ORIGEM24201', 0)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (24202, 'DESTINO24202', 0)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, VLRLIMITE, LIMITE, TIPOLIMITE) VALUES (24201, 0, 1, 500, 500, 'V')",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, VLRLIMITE, LIMITE, TIPOLIMITE) VALUES (24201, 0, 2, 700, 700, 'V')",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, VLRLIMITE, LIMITE, TIPOLIMITE) VALUES (24202, 0, 2, 100, 100, 'V')");
		callXml("UsuarioSP.copiarLimiteDeLiberacao", "<param codUsuOrigem=\"24201\" codUsuDestino=\"24202\"/>");
		assertEquals(500, ((Number) value("SELECT VLRLIMITE FROM TSILIM WHERE CODUSU = 24202 AND CODGRU = 0 AND EVENTO = 1")).intValue());
		assertEquals(100, ((Number) value("SELECT VLRLIMITE FROM TSILIM WHERE CODUSU = 24202 AND CODGRU = 0 AND EVENTO = 2")).intValue());
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TSILIM WHERE CODUSU = 24201")).intValue());
	}
}
