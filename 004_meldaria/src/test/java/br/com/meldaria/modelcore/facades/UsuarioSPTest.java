/*
 * Exercises the user service through XML calls. The tests cover copying release limits, accesses
 * and WMS settings between users, restoring a saved copy, telling whether a partner is marked as a
 * user, checking manager passwords, and writing WMS tokens and listing profiles. Each test seeds
 * rows under its own user codes. The later tests remove those rows in a finally block so their
 * fixed codes can be seeded again.
 */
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
		// Origin 24201 has events 1 and 2, and destination 24202 already has event 2 at 100. The
		// copy must add event 1 at 500, keep 100 rather than 700, and leave the origin's two rows
		// in place.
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
			// Only containment of the profile error is checked, so any text around it does not
			// matter.
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			// Cleanup also clears the history and backup tables for the target, covering rows a
			// partly run copy may have written. The history header is deleted first because it is
			// found through the per-user history rows deleted next.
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
			// 24212 has no partner row, so it must read as 'N' rather than fail.
			assertEquals("N", callXml("UsuarioSP.parceiroEstaMarcadoComoUsuario", "<param codParc=\"24212\"/>").getChildText("usuario"));
		} finally {
			sql("DELETE FROM TGFPAR WHERE CODPARC = 24211");
		}
	}

	/** A user's WMS units and tasks (in place of the target's) and relationships are copied; SUP's are never copied. */
	@Test
	public void copiesWmsAccessesAndRelationshipsToAnotherUser() throws Exception {
		// Origin 226001 has unit UN, task 3, a 'G' relationship as CODUSU and an 'S' one as
		// CODUSUREL. Target 226002 starts with task 4 and an 'X' relationship.
		sql("INSERT INTO TGWUXU (CODUSU, CODVOL) VALUES (226001, 'UN')", "INSERT INTO TGWUSU (CODUSU, CODTAREFA) VALUES (226001, 3)",
				"INSERT INTO TGWUSU (CODUSU, CODTAREFA) VALUES (226002, 4)", "INSERT INTO TCSRUS (CODUSU, TIPO, CODUSUREL) VALUES (226001, 'G', 0)",
				"INSERT INTO TCSRUS (CODUSU, TIPO, CODUSUREL) VALUES (0, 'S', 226001)", "INSERT INTO TCSRUS (CODUSU, TIPO, CODUSUREL) VALUES (226002, 'X', 0)");
		try {
			callXml("UsuarioSP.copiarConfiguracoesWms", "<param CODUSUORIGEM=\"226001\" SUBSTITUIRPERMISSOES=\"true\" UNIDADESPERMITIDAS=\"true\" TAREFASPERMITIDAS=\"true\">"
					+ "<usuariosDestino><usuario>226002</usuario></usuariosDestino></param>");
			assertEquals("UN", value("SELECT CODVOL FROM TGWUXU WHERE CODUSU = 226002"));
			// A sum of 3 shows task 4 was replaced rather than joined, because
			// SUBSTITUIRPERMISSOES is true; keeping it would give 7.
			assertEquals(3, ((Number) value("SELECT SUM(CODTAREFA) FROM TGWUSU WHERE CODUSU = 226002")).intValue());
			// With user 0 as origin the copy must be refused, with a message naming the SUP user.
			assertTrue(failXml("UsuarioSP.copiarConfiguracoesWms", "<param CODUSUORIGEM=\"0\"><usuariosDestino><usuario>226002</usuario></usuariosDestino></param>")
					.contains("usuário SUP"));
			callXml("UsuarioSP.copiarRelacionamentosUsuario", "<params usuarioOrigem=\"226001\" usuarioDestino=\"226002\" manterRelacionamentos=\"N\"/>");
			// 'GS' means both of the origin's relationships, on either side, were copied to 226002
			// and its own 'X' was dropped, since manterRelacionamentos is N.
			assertEquals("GS", value("SELECT LISTAGG(TIPO, '') WITHIN GROUP (ORDER BY TIPO) FROM TCSRUS WHERE 226002 IN (CODUSU, CODUSUREL)"));
		} finally {
			sql("DELETE FROM TGWUXU WHERE CODUSU IN (226001, 226002)", "DELETE FROM TGWUSU WHERE CODUSU IN (226001, 226002)",
					"DELETE FROM TCSRUS WHERE CODUSU IN (226001, 226002) OR CODUSUREL IN (226001, 226002)");
		}
	}

	/** Restoring a copy puts back the target's saved screens, forms and operation type restrictions and forgets the copy. */
	@Test
	public void restoresWhatACopyReplaced() throws Exception {
		// Copy 226001 backed up target 226002: a saved screen 'tela.antiga', a form setting and a
		// restriction on operation type 226001 with RESTRICAO N. Meanwhile the live tables hold
		// the copied 'tela.copiada' and a restriction on 226009.
		sql("INSERT INTO HISTORICOCOPIACONFIGURACAO (NUNICO, CODUSU, TIPO, CONFTOP) VALUES (226001, 0, 'P', 'S')",
				"INSERT INTO HISTORICOCOPIACONFIGURACAOUSU (NUNICO, CODUSU) VALUES (226001, 226002)",
				"INSERT INTO TSICFG (CODUSU, TIPO, CHAVE, CONFIG) VALUES (226002, 'T', 'tela.copiada', 'x')",
				"INSERT INTO CONFIGURACAORECURSOBK (NUNICO, CODUSU, TIPO, CHAVE, CONFIG) VALUES (226001, 226002, 'T', 'tela.antiga', 'y')",
				"INSERT INTO CONFIGURACAOUSUARIOBK (NUNICO, CODUSU, FORM, CONF) VALUES (226001, 226002, 'jv:form', 'z')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (226009, 'U', 226002, '1', 'S')",
				"INSERT INTO RESTRICAOTOPBK (NUNICO, CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (226001, 226001, 'U', 226002, '1', 'N')");
		try {
			callXml("UsuarioSP.restaurarCopiaConfiguracao", "<parametros nunico=\"226001\" tipocopia=\"P\" selecaotelas=\"N\" conftop=\"S\"/>");
			// A single key in the LISTAGG shows the copied screen was removed, not only the saved
			// one added back.
			assertEquals("tela.antiga", value("SELECT LISTAGG(CHAVE, ',') FROM TSICFG WHERE CODUSU = 226002"));
			assertEquals("z", value("SELECT CONF FROM TSICONF WHERE CODUSU = 226002 AND FORM = 'jv:form'"));
			// Likewise only operation type 226001 remains, so the restriction on 226009 was
			// replaced.
			assertEquals("226001", value("SELECT LISTAGG(CODTIPOPER, ',') FROM TGFREP WHERE CODCOLREST = 226002"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM HISTORICOCOPIACONFIGURACAO WHERE NUNICO = 226001")).intValue());
		} finally {
			sql("DELETE FROM TSICFG WHERE CODUSU = 226002", "DELETE FROM TSICONF WHERE CODUSU = 226002", "DELETE FROM TGFREP WHERE CODCOLREST = 226002",
					"DELETE FROM CONFIGURACAORECURSOBK WHERE NUNICO = 226001", "DELETE FROM CONFIGURACAOUSUARIOBK WHERE NUNICO = 226001",
					"DELETE FROM RESTRICAOTOPBK WHERE NUNICO = 226001", "DELETE FROM HISTORICOCOPIACONFIGURACAOUSU WHERE NUNICO = 226001",
					"DELETE FROM HISTORICOCOPIACONFIGURACAO WHERE NUNICO = 226001");
		}
	}

	/** A manager's password is accepted only for the kinds of manager that the user's access marks. */
	@Test
	public void acceptsAManagersPasswordForItsKindOnly() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, INTERNO, CONTACESSO) VALUES (226001, 'GER226001', 0, 'ABC123', 'Y')");
		try {
			// The same password passes for a cash manager but is refused for a stock manager, and
			// a wrong password gets the invalid-login message instead.
			callXml("UsuarioSP.validarSenhaGerente", "<params usuario=\"GER226001\" senha=\"\u00a4ABC123\" gerenteCaixa=\"S\"/>");
			assertEquals("Usuário não autorizado!", failXml("UsuarioSP.validarSenhaGerente", "<params usuario=\"GER226001\" senha=\"\u00a4ABC123\" gerenteEstoque=\"S\"/>"));
			assertEquals("Usuário/Senha inválido.", failXml("UsuarioSP.validarSenhaGerente", "<params usuario=\"GER226001\" senha=\"\u00a4XYZ\"/>"));
		} finally {
			sql("DELETE FROM TSIUSU WHERE CODUSU = 226001");
		}
	}

	/** A user's WMS token is the user's code and the minute, written once per user; the logged user's profiles are those marked. */
	@Test
	public void writesTheWmsTokenAndListsTheLoggedUsersProfiles() throws Exception {
		try {
			// Called twice for the same user; the pattern below matches exactly one token, the
			// user code followed by ten digits, so the second call must not add a row.
			callXml("UsuarioSP.gerarTokenWms", "<params codUsu=\"226002\"/>");
			callXml("UsuarioSP.gerarTokenWms", "<params codUsu=\"226002\"/>");
			assertTrue(((String) value("SELECT LISTAGG(TOKEN, ',') FROM USUARIOTOKEN WHERE CODUSU = 226002")).matches("226002\\d{10}"));
			// getPerfis reads user 0's marks here, so with GESTOR set to S and OPERACIONAL to N it
			// returns a single profile.
			sql("UPDATE TSIUSU SET GESTOR = 'S', OPERACIONAL = 'N' WHERE CODUSU = 0");
			assertEquals("[\"GESTOR\"]", callXml("UsuarioSP.getPerfis", "<x/>").getChildText("json"));
		} finally {
			// Resets user 0's marks to NULL, since that row is shared with the other tests.
			sql("DELETE FROM USUARIOTOKEN WHERE CODUSU = 226002", "UPDATE TSIUSU SET GESTOR = NULL, OPERACIONAL = NULL WHERE CODUSU = 0");
		}
	}
}
