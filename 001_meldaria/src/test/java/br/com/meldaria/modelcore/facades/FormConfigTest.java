/*
 * Saves a form configuration for one screen, reads it back with the same save time, and checks
 * that after restoring, the read answers an empty configuration.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J171: a form configuration saved for the user and read back with the time it was saved; restoring it drops the user's own. */
public class FormConfigTest extends JobTestCase {

	@Test
	public void savesTheUsersFormConfigurationAndReadsItBack() throws Exception {
		Element saved = callXml("FormConfig.saveFormConfig", "<formConfig configName=\"br.com.meldaria.tela17101\"><campo nome=\"CODPARC\" largura=\"80\"/></formConfig>")
				.getChild("formConfig");
		// The save answers the stored configuration carrying a saveTime attribute.
		assertNotNull(saved.getAttributeValue("saveTime"));

		Element read = callXml("FormConfig.getFormConfig", "<formConfig configName=\"br.com.meldaria.tela17101\"/>").getChild("formConfig");
		assertEquals("80", read.getChild("campo").getAttributeValue("largura"));
		// The read must return the very saveTime the save answered.
		assertEquals(saved.getAttributeValue("saveTime"), read.getAttributeValue("saveTime"));

		callXml("FormConfig.restoreFormConfig", "<formConfig configName=\"br.com.meldaria.tela17101\"/>");
		// After restoring, the read still answers a formConfig element, but one with no children.
		assertEquals(0, callXml("FormConfig.getFormConfig", "<formConfig configName=\"br.com.meldaria.tela17101\"/>").getChild("formConfig").getChildren().size());
	}
}
