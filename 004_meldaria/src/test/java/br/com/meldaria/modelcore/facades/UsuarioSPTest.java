package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	/** Copying a user's accesses, security settings and operation type restrictions ends at the application profile that the target user's save consults first. */
	@Test
	public void copyingAUsersAccessesEndsAtTheApplicationProfile() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, BAIXAREC) VALUES (24211, 'ORIGEM24211', 0, 'S')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, BAIXAREC) VALUES (24212, 'DESTINO24212', 0, 'N')",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('tela.24211', 24211, 0, 'A')",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('tela.24212', 24212, 0, 'B')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (24211, 'U', 24211, '1', 'S')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (24212, 'U', 24212, '1', 'S')");
		try {
			String erro = failXml("UsuarioSP.copiarConfiguracoes", "<param TIPOCOPIA=\"A\" RESOURCEID=\"tela\" USARUSULOGADO=\"false\" CODUSUORIGEM=\"24211\" INCLUIABASEGURANCA=\"S\""
					+ " MANTERCONFIG=\"N\" COPIARRESTRICOESTOP=\"S\"><usuariosDestino><usuario>24212</usuario></usuariosDestino></param>");
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TDDPER WHERE CODUSU IN (24211, 24212)", "DELETE FROM TGFREP WHERE CODCOLREST IN (24211, 24212)",
					"DELETE FROM HISTORICOCOPIACONFIGURACAO WHERE NUNICO IN (SELECT NUNICO FROM HISTORICOCOPIACONFIGURACAOUSU WHERE CODUSU = 24212)",
					"DELETE FROM HISTORICOCOPIACONFIGURACAOUSU WHERE CODUSU = 24212", "DELETE FROM PERMISSAOBK WHERE CODUSU = 24212",
					"DELETE FROM USUARIOBK WHERE CODUSU = 24212", "DELETE FROM RESTRICAOTOPBK WHERE CODCOLREST = 24212",
					"DELETE FROM TSIUSU WHERE CODUSU IN (24211, 24212)");
		}
	}

	/** A partner is told to be a user by its own mark, and one that does not exist is not. */
	@Test
	public void tellsWhetherAPartnerIsMarkedAsAUser() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, USUARIO) VALUES (24211, 'MARIA', 'S')");
		try {
			assertEquals("S", callXml("UsuarioSP.parceiroEstaMarcadoComoUsuario", "<param codParc=\"24211\"/>").getChildText("usuario"));
			assertEquals("N", callXml("UsuarioSP.parceiroEstaMarcadoComoUsuario", "<param codParc=\"24212\"/>").getChildText("usuario"));
		} finally {
			sql("DELETE FROM TGFPAR WHERE CODPARC = 24211");
		}
	}
}
