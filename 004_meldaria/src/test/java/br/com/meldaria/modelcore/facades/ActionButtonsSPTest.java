/*
 * Stores action buttons in the button table and reads them back through the button service. It
 * then runs an embedded Java action and checks its side effect, a shadow table, in the database
 * schema.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J165: the action buttons of a screen's entity, in their order, those of other screens left out. */
public class ActionButtonsSPTest extends JobTestCase {

	@Test
	public void listsTheActionButtonsOfTheScreenInOrder() throws Exception {
		// All three rows share the entity, but 16503 carries another screen's resource ID and must
		// be left out; ORDEM 1 puts 16502 ahead of 16501.
		sql("INSERT INTO TSIBTA (IDBTNACAO, NOMEINSTANCIA, DESCRICAO, TIPO, ORDEM, CONTROLAACESSO) VALUES (16501, 'Acao16501', 'Recalcular', 'SC', 2, 'N')",
				"INSERT INTO TSIBTA (IDBTNACAO, NOMEINSTANCIA, DESCRICAO, TIPO, ORDEM, CONTROLAACESSO) VALUES (16502, 'Acao16501', 'Aprovar', 'RJ', 1, 'N')",
				"INSERT INTO TSIBTA (IDBTNACAO, NOMEINSTANCIA, DESCRICAO, TIPO, ORDEM, CONTROLAACESSO, RESOURCEID) VALUES (16503, 'Acao16501', 'Outra tela', 'SC', 3, 'N', 'br.com.meldaria.outra')");
		Element actions = callXml("ActionButtonsSP.getActions", "<param resourceID=\"br.com.meldaria.tela16501\" entityName=\"Acao16501\"/>").getChild("actions");
		List<String> listed = new ArrayList<String>();
		// Each entry becomes "id description", so the whole order is checked as one string.
		for (Object action : actions.getChildren("action")) {
			listed.add(((Element) action).getAttributeValue("actionID") + " " + ((Element) action).getAttributeValue("description"));
		}
		assertEquals("[16502 Aprovar, 16501 Recalcular]", listed.toString());
	}

	/** An embedded Java action runs with its parameters: the workflow's shadow of the table it names is created; an unknown class is named. */
	@Test
	public void runsAnEmbeddedActionWithItsParameters() throws Exception {
		try {
			callXml("ActionButtonsSP.execEmbeddedAction", "<embeddedCall entityName=\"GrupoUsuario\" className=\"br.com.meldaria.modelcore.CriaShadowTable\" description=\"Sombra\">"
					+ "<params><param type=\"S\" paramName=\"TABELA\">TSIGRU</param></params></embeddedCall>");
			// The TABELA parameter TSIGRU produces a table named TSIGRU_WF, recognised here by one
			// of its columns.
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'TSIGRU_WF' AND COLUMN_NAME = 'NOMEGRUPO'")).intValue());
			// For a class that cannot be loaded, the failure message is just the class name.
			assertEquals("br.com.nao.Existe", failXml("ActionButtonsSP.execEmbeddedAction", "<embeddedCall entityName=\"GrupoUsuario\" className=\"br.com.nao.Existe\" description=\"X\"/>"));
		} finally {
			// Drops the shadow table and its log rows even after a failure, so a later run starts
			// without them.
			sql("DROP TABLE IF EXISTS TSIGRU_WF", "DELETE FROM SHADOWTABLELOG WHERE SOURCETABLE = 'TSIGRU'");
		}
	}
}
