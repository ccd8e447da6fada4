package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J171: a form's configuration saved by the user is read back as saved, and restoring it drops the user's own. */
public class FormConfigSPTest extends JobTestCase {

	@Test
	public void readsBackTheUsersFormConfigurationUntilItIsRestored() throws Exception {
		callXml("FormConfigSP.saveFormConfig", "<formConfig configName=\"teste.form171\"><campo nome=\"CODPARC\" largura=\"80\"/></formConfig>");
		assertEquals("80", callXml("FormConfigSP.getFormConfig", "<formConfig configName=\"teste.form171\"/>").getChild("formConfig").getChild("campo")
				.getAttributeValue("largura"));
		callXml("FormConfigSP.restoreFormConfig", "<formConfig configName=\"teste.form171\"/>");
		assertEquals(0, callXml("FormConfigSP.getFormConfig", "<formConfig configName=\"teste.form171\"/>").getChild("formConfig").getChildren().size());
	}
}
