package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/**
 * J171: a form's configuration is kept per user; a variation with no row of its own saves into, and reads, its base form's
 * row; a reading asked as of a time after the save answers an empty configuration; restoring removes the user's row.
 */
public class FormConfigSPTest extends JobTestCase {

	@Test
	public void keepsAVariationInItsBaseFormsRowAndRestoresIt() throws Exception {
		try {
			callXml("FormConfigSP.saveFormConfig", "<formConfig configName=\"teste.form171\"><grid a=\"1\"/></formConfig>");
			callXml("FormConfigSP.saveFormConfig", "<formConfig configName=\"teste.form171__2\"><grid a=\"2\"/></formConfig>");
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSICFG WHERE CHAVE LIKE 'teste.form171%'")).intValue());
			Element lida = callXml("FormConfigSP.getFormConfig", "<formConfig configName=\"teste.form171__3\" isVariacao=\"S\"/>").getChild("formConfig");
			assertEquals("2", lida.getChild("grid").getAttributeValue("a"));
			assertEquals(0, callXml("FormConfigSP.getFormConfig", "<formConfig configName=\"teste.form171\" validDateTime=\"01/01/2999 00:00:00\"/>")
					.getChild("formConfig").getChildren().size());
			assertNotNull(callXml("FormConfigSP.restoreFormConfig", "<formConfig configName=\"teste.form171\"/>").getChild("formConfig"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSICFG WHERE CHAVE LIKE 'teste.form171%'")).intValue());
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE LIKE 'teste.form171%'");
		}
	}
}
