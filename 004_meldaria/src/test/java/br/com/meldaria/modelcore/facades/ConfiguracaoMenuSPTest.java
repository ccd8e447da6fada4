/*
 * Calls the menu configuration service and reads back the tables it changes to check each effect.
 * TRDCON holds controls, TRDFCO holds parent-child links with their ATIVO and ADICIONAL flags, and
 * TRDBLC holds blocks; TSICFG and TWFPRN are also read. Tests build small menu trees from their
 * own control numbers, 16611 to 16613 and 226011 onward. Their finally blocks remove the rows they
 * inserted and the rows the service created, including the events and parameters of generated
 * launchers.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J166: the user's global menu preferences kept, without the list of startup screens; a screen blocked by its resource with the
 * reason, and unblocked; a menu item copied to another folder and removed from it, deactivated, restored and renamed. */
public class ConfiguracaoMenuSPTest extends JobTestCase {

	@Test
	public void keepsTheGlobalPreferencesWithoutTheStartupScreens() throws Exception {
		// The telas element is sent, but the stored XML must not contain it, while the
		// abrirTelasEmAbas value is kept as sent.
		callXml("ConfiguracaoMenuSP.salvarConfigPrefGlobal", "<configuracao><abrirTelasEmAbas valor=\"S16601\"/><telas/></configuracao>");
		// CONFIG is cast to VARCHAR2 so that value returns a plain string the contains checks can
		// search.
		String config = String.valueOf(value("SELECT CAST(CONFIG AS VARCHAR2(4000)) FROM TSICFG WHERE CHAVE = 'br.com.meldaria.core.GlobalPrefConf' AND CODUSU = 0"));
		assertTrue(config, config.contains("<abrirTelasEmAbas valor=\"S16601\""));
		assertFalse(config, config.contains("<telas"));
	}

	@Test
	public void blocksAScreenWithItsReasonAndUnblocksIt() throws Exception {
		try {
			// The reason travels as a child element, motivo, while the resource goes as an
			// attribute.
			callXml("ConfiguracaoMenuSP.bloquearControleByResourceID", "<param resourceID=\"br.com.tela.16601\"><motivo>EM MANUTENCAO</motivo></param>");
			assertEquals("EM MANUTENCAO", value("SELECT MOTIVO FROM TRDBLC WHERE RESOURCEID = 'br.com.tela.16601'"));
			callXml("ConfiguracaoMenuSP.desbloquearControleByResourceID", "<param resourceID=\"br.com.tela.16601\"/>");
			// Unblocking deletes the TRDBLC row rather than flagging it, so the count drops to
			// zero.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TRDBLC WHERE RESOURCEID = 'br.com.tela.16601'")).intValue());
		} finally {
			sql("DELETE FROM TRDBLC WHERE RESOURCEID = 'br.com.tela.16601'");
		}
	}
	@Test
	public void copiesRemovesDeactivatesRestoresAndRenamesMenuItems() throws Exception {
		// 16611 and 16613 act as folders and 16612 as a screen. 16612 is linked under 16611 as an
		// active system link with ADICIONAL N.
		sql("INSERT INTO TRDCON (NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE) VALUES (16611, 'pasta16611', 'Pasta 16611', 'FB')",
				"INSERT INTO TRDCON (NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE) VALUES (16612, 'tela16612', 'Tela 16612', 'FB')",
				"INSERT INTO TRDCON (NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE) VALUES (16613, 'pasta16613', 'Pasta 16613', 'FB')",
				"INSERT INTO TRDFCO (NUCONTROLE, NUCONTROLEFILHO, ORDEM, ATIVO, ADICIONAL) VALUES (16611, 16612, 1, 'S', 'N')");
		// Kept in a variable because the active flag of the original link is read twice: after
		// deactivation and after restoration.
		String ligacao = "SELECT ATIVO FROM TRDFCO WHERE NUCONTROLE = 16611 AND NUCONTROLEFILHO = 16612";
		try {
			callXml("ConfiguracaoMenuSP.copiarItemMenu", "<item nuControlePai=\"16613\" nuControleFilho=\"16612\"/>");
			// The copy is a new link under 16613, marked as additional with ADICIONAL S.
			assertEquals("S", value("SELECT ADICIONAL FROM TRDFCO WHERE NUCONTROLE = 16613 AND NUCONTROLEFILHO = 16612"));
			callXml("ConfiguracaoMenuSP.removerItem", "<item nuControle=\"16612\" nuControlePai=\"16613\"/>");
			// Removing the item from folder 16613 deletes the additional link and leaves only the
			// original one under 16611, so one link remains.
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TRDFCO WHERE NUCONTROLEFILHO = 16612")).intValue());

			// the system link is only deactivated, then restored
			callXml("ConfiguracaoMenuSP.desativarItemMenu", "<item nuControlePai=\"16611\" nuControleFilho=\"16612\"/>");
			// Deactivation sets ATIVO to N on the system link instead of deleting it.
			assertEquals("N", value(ligacao));
			// Restoring takes only the child's number and sets the link back to S.
			callXml("ConfiguracaoMenuSP.restaurarItemMenu", "<item nuControle=\"16612\"/>");
			assertEquals("S", value(ligacao));

			// The returned path joins the parent's description and the new description with a »
			// separator: Pasta 16611 » Consulta.
			assertEquals("Pasta 16611 \u00bb Consulta", callXml("ConfiguracaoMenuSP.alterarDescricaoMenu", "<item nuControle=\"16612\" descricao=\"Consulta\"/>")
					.getChild("controle").getAttributeValue("path"));
		} finally {
			sql("DELETE FROM TRDFCO WHERE NUCONTROLEFILHO = 16612", "DELETE FROM TRDCON WHERE NUCONTROLE IN (16611, 16612, 16613)");
		}
	}

	/** A report launcher is saved with its numbered resource and its event, which finds it in the menu; a link is activated. */
	@Test
	public void savesAReportLauncherThatItsReportFindsAndActivatesALink() throws Exception {
		// The link from 226011 to 226012 starts inactive, so the activation at the end has
		// something to change.
		sql("INSERT INTO TRDCON (NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE) VALUES (226011, 'pasta226011', 'Pasta 226011', 'FB')",
				"INSERT INTO TRDCON (NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE) VALUES (226012, 'tela226012', 'Tela 226012', 'FB')",
				"INSERT INTO TRDFCO (NUCONTROLE, NUCONTROLEFILHO, ORDEM, ATIVO, ADICIONAL) VALUES (226011, 226012, 1, 'N', 'N')");
		try {
			// A launcher item of type L under folder 226011 returns its location as the parent's
			// description and its own, joined by "->".
			assertEquals("Pasta 226011->Relatorio", callXml("ConfiguracaoMenuSP.incluirAlterarItemMenu", "<item itemTipo=\"L\" descricao=\"Relatorio\" nuControlePai=\"226011\">"
					+ "<params atributo=\"226001\" tipoLancador=\"RP\"/></item>").getChildText("caminhoLancador"));
			// The lookup uses the same atributo and tipoLancador as the saved params. The control
			// it finds carries a resource ID built from attribute 226001 plus a trailing sequence,
			// and a path that uses the » separator.
			Element lancador = callXml("ConfiguracaoMenuSP.getLocalizacaoLancador", "<params atributo=\"226001\" tipoLancador=\"RP\"/>").getChild("controle");
			assertEquals("br.com.meldaria.menu.adicional.rfe.226001.1", lancador.getAttributeValue("resourceID"));
			assertEquals("Pasta 226011 \u00bb Relatorio", lancador.getAttributeValue("path"));
			callXml("ConfiguracaoMenuSP.ativarItemMenu", "<item nuControlePai=\"226011\" nuControleFilho=\"226012\"/>");
			assertEquals("S", value("SELECT ATIVO FROM TRDFCO WHERE NUCONTROLEFILHO = 226012"));
		} finally {
			// The service assigns the launcher's control number, so cleanup finds its events,
			// parameters and control through the children linked under 226011. The links
			// themselves are deleted last because these subqueries need the TRDFCO rows to still
			// be present.
			sql("DELETE FROM TRDEVE WHERE NUCONTROLE IN (SELECT NUCONTROLEFILHO FROM TRDFCO WHERE NUCONTROLE = 226011)",
					"DELETE FROM TRDPCO WHERE NUCONTROLE IN (SELECT NUCONTROLEFILHO FROM TRDFCO WHERE NUCONTROLE = 226011)",
					"DELETE FROM TRDCON WHERE NUCONTROLE IN (SELECT NUCONTROLEFILHO FROM TRDFCO WHERE NUCONTROLE = 226011) OR NUCONTROLE = 226011",
					"DELETE FROM TRDFCO WHERE NUCONTROLE = 226011");
		}
	}

	/** A new root item is an additional frame of the menu, renamed by its number; the published processes are the active ones. */
	@Test
	public void createsAndRenamesARootItemAndListsThePublishedProcesses() throws Exception {
		// One active and one inactive process, so the listing must show only the first.
		sql("INSERT INTO TWFPRN (CODPRN, NOME, ATIVO) VALUES (226001, 'Processo 226001', 'S')", "INSERT INTO TWFPRN (CODPRN, NOME, ATIVO) VALUES (226002, 'Processo 226002', 'N')");
		try {
			callXml("ConfiguracaoMenuSP.salvarNovoItemRaiz", "<params descricao=\"Raiz 226001\"/>");
			// The service assigns the root's number, so it is read back by its description, the
			// folder type FB and ADICIONAL S.
			Object numero = value("SELECT NUCONTROLE FROM TRDCON WHERE DESCRCONTROLE = 'Raiz 226001' AND TIPOCONTROLE = 'FB' AND ADICIONAL = 'S'");
			// Sending nuControle with that number renames the existing root instead of creating
			// another one.
			callXml("ConfiguracaoMenuSP.salvarNovoItemRaiz", "<params descricao=\"Raiz 226002\" nuControle=\"" + numero + "\"/>");
			assertEquals("Raiz 226002", value("SELECT DESCRCONTROLE FROM TRDCON WHERE NUCONTROLE = ?", numero));
			// The whole reply is serialized to text so a contains check can look for both names
			// wherever they appear.
			String processos = new org.jdom.output.XMLOutputter().outputString(callXml("ConfiguracaoMenuSP.getProcessosPublicados", "<x/>"));
			assertTrue(processos, processos.contains("Processo 226001") && !processos.contains("Processo 226002"));
		} finally {
			// Deletes by both descriptions, which covers the root whether or not the rename took
			// effect.
			sql("DELETE FROM TRDCON WHERE DESCRCONTROLE IN ('Raiz 226001', 'Raiz 226002')", "DELETE FROM TWFPRN WHERE CODPRN IN (226001, 226002)");
		}
	}
}
