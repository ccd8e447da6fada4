/*
 * Exercises the access-control service on seeded menu controls (TRDFCO, TRDPCO), permissions
 * (TDDPER), users and action buttons. It covers deleting a user's permissions under a menu item,
 * listing users with and without access to a screen, and writing screen and button access values.
 * A menu item reaches its screens through TRDFCO child controls. Each screen is named by the
 * resourceID parameter in TRDPCO, the same value used as IDACESSO in the permission rows.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J215: removing a user's accesses to the screens under a menu item deletes that user's permissions on them. */
public class ControleAcessoSPTest extends JobTestCase {

	@Test
	public void removesTheUsersPermissionsOnTheScreensOfTheMenuItem() throws Exception {
		// Control 21500 has child 21501, whose resourceID names the screen. User 21501 holds the
		// screen permission and a second one whose id extends it; user 21502 holds only the screen
		// permission.
		sql("INSERT INTO TRDFCO (NUCONTROLE, NUCONTROLEFILHO) VALUES (21500, 21501)",
				"INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (21501, 'resourceID', 'br.com.tela21501')",
				"INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (21501, 'onclick', 'abrirTela()')",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.tela21501', 21501, 0, 'FF')",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.tela21501.variacao', 21501, 0, 'FF')",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.tela21501', 21502, 0, 'FF')");
		callXml("ControleAcessoSP.deletarPermissaoAcesso", "<permissao modoAcesso=\"usuario\"><usuarios><usuario value=\"21501\"/></usuarios>"
				+ "<itens><item nuControle=\"21500\"/></itens></permissao>");
		// Both rows of user 21501 are removed, including the one whose IDACESSO only starts with
		// the screen id.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TDDPER WHERE CODUSU = 21501")).intValue());
		// The other user's permission on the same screen is kept.
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TDDPER WHERE CODUSU = 21502")).intValue());
		// Only mode usuario is handled; cargo is refused with its name in the message.
		assertEquals("Modo de acesso <b>cargo</b> n\u00e3o suportado.", failXml("ControleAcessoSP.deletarPermissaoAcesso",
				"<permissao modoAcesso=\"cargo\"><usuarios><usuario value=\"21502\"/></usuarios><itens><item nuControle=\"21500\"/></itens></permissao>"));
	}

	@Test
	public void listsTheUsersWithAndWithoutAccessToAScreen() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (21501, 'COM ACESSO', 0)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (21502, 'SEM ACESSO', 0)",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.tela.21501', 21501, 0, '1')");
		String com = callXml("ControleAcessoSP.getEntidadesAcesso", "<itens modoAcesso=\"usuario\"><item resourceID=\"br.com.tela.21501\"/></itens>").getChildText("json");
		String sem = callXml("ControleAcessoSP.getEntidadesAcesso", "<itens modoAcesso=\"usuario\" semAcesso=\"true\"><item resourceID=\"br.com.tela.21501\"/></itens>")
				.getChildText("json");
		// The user without a TDDPER row appears only in the semAcesso listing, and the holder only
		// in the default listing.
		org.junit.Assert.assertTrue(com, com.contains("COM ACESSO") && !com.contains("SEM ACESSO"));
		org.junit.Assert.assertTrue(sem, sem.contains("SEM ACESSO") && !sem.contains("COM ACESSO"));
		sql("DELETE FROM TDDPER WHERE IDACESSO = 'br.com.tela.21501'", "DELETE FROM TSIUSU WHERE CODUSU IN (21501, 21502)");
	}

	/** A user's screen access and action button access are written as the access bits, never for the logged user. */
	@Test
	public void writesTheAccessBitsOfAScreenAndOfItsActionButtons() throws Exception {
		// The screen's entityName Parceiro equals the button's NOMEINSTANCIA, and the button has
		// CONTROLAACESSO S.
		sql("INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (226001, 'entityName', 'Parceiro')",
				"INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (226001, 'resourceID', 'br.com.tela226001')",
				"INSERT INTO TSIBTA (IDBTNACAO, NOMEINSTANCIA, DESCRICAO, TIPO, CONTROLAACESSO) VALUES (226001, 'Parceiro', 'Botao X', 'SC', 'S')");
		try {
			callXml("ControleAcessoSP.atualizarPermissaoAcesso", "<permissao modoAcesso=\"usuario\"><usuarios><u value=\"226002\"/></usuarios>"
					+ "<itens><item resourceID=\"br.com.tela226001\"/></itens><acessos><a sigla=\"C\" permissao=\"true\"/></acessos></permissao>");
			// Granting sigla C to user 226002 on the screen stores the access value 324.
			assertEquals("324", value("SELECT ACESSO FROM TDDPER WHERE IDACESSO = 'br.com.tela226001' AND CODUSU = 226002"));
			String botoes = callXml("ControleAcessoSP.getPermissaoBotaoAcao", "<permissao modoAcesso=\"usuario\"><item nuControle=\"226001\"/></permissao>").getChildText("json");
			// A button's access id is the screen's resourceID, then a dot, then IDBTNACAO.
			assertTrue(botoes, botoes.contains("\"idAcesso\":\"br.com.tela226001.226001\""));
			String botao = "<acessos><a idAcesso=\"br.com.tela226001.226001\" permissao=\"true\"/></acessos></permissao>";
			callXml("ControleAcessoSP.atualizarPermissaoBotaoAcao", "<permissao modoAcesso=\"usuario\"><usuariosOuGrupos><u value=\"226002\"/></usuariosOuGrupos>" + botao);
			// Granting the button stores 200 under that id for the user.
			assertEquals("200", value("SELECT ACESSO FROM TDDPER WHERE IDACESSO = 'br.com.tela226001.226001' AND CODUSU = 226002"));
			// The same grant for user code 0 is refused with a message about one's own user.
			assertTrue(failXml("ControleAcessoSP.atualizarPermissaoBotaoAcao", "<permissao modoAcesso=\"usuario\"><usuariosOuGrupos><u value=\"0\"/></usuariosOuGrupos>" + botao)
					.contains("seu próprio usuário"));
		} finally {
			sql("DELETE FROM TDDPER WHERE CODUSU = 226002", "DELETE FROM TRDPCO WHERE NUCONTROLE = 226001", "DELETE FROM TSIBTA WHERE IDBTNACAO = 226001");
		}
	}
}
