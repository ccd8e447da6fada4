/*
 * Checks two per-user settings of the workspace service. One is a screen configuration's
 * attributes, stored in TRDCFC under user 0; the other is the toggle for showing packages in
 * search. The first test runs two updates in order to show that a later update replaces only the
 * attributes it carries.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J182: the attributes of a screen's configuration are kept for the signed-in user, and a new value replaces the old. */
public class WorkspaceSPTest extends JobTestCase {

	@Test
	public void keepsTheScreenConfigurationOfTheUser() throws Exception {
		callXml("WorkspaceSP.atualizarConfiguracaoTela", "<configTela nuControle=\"28011\"><atributo nome=\"apelido\">Notas</atributo><atributo nome=\"atalho\">F9</atributo></configTela>");
		// This update sends only apelido, so atalho must keep F9 while apelido takes the new text.
		callXml("WorkspaceSP.atualizarConfiguracaoTela", "<configTela nuControle=\"28011\"><atributo nome=\"apelido\">Minhas notas</atributo></configTela>");
		assertEquals("Minhas notas", value("SELECT VALOR FROM TRDCFC WHERE NUCONTROLE = 28011 AND NOME = 'apelido' AND CODUSU = 0"));
		assertEquals("F9", value("SELECT VALOR FROM TRDCFC WHERE NUCONTROLE = 28011 AND NOME = 'atalho' AND CODUSU = 0"));
	}

	@Test
	public void turnsThePackagesInTheSearchOffAndOnAgain() throws Exception {
		try {
			// Each call flips the stored preference and answers its new value: the first gives
			// false, the second true. The user's preference row is removed afterwards.
			assertEquals("false", callXml("WorkspaceSP.alternaExibicaoDePacotesNaBusca", "<x/>").getChild("param").getAttributeValue("exibir"));
			assertEquals("true", callXml("WorkspaceSP.alternaExibicaoDePacotesNaBusca", "<x/>").getChild("param").getAttributeValue("exibir"));
		} finally {
			sql("DELETE FROM PERSOLZNTERNALIZACAOSTORE WHERE CODUSU = 0");
		}
	}
}
