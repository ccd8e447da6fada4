/*
 * Sends two small XML requests to the programmed-action service and checks its XML answers: one
 * asks whether a procedure exists that no test creates, the other lists the script languages
 * offered for the action-buttons context.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J192: programmed actions: whether an action's stored procedure exists; the script languages of an action context. */
public class AcaoProgramadaSPTest extends JobTestCase {

	@Test
	public void answersThatAMissingProcedureDoesNotExist() throws Exception {
		// The requested procedure name comes back on the same element, next to the answer as the
		// text false.
		Element action = callXml("AcaoProgramadaSP.procedureExists", "<action procName=\"stp_acao_19201\"/>").getChild("action");
		assertEquals("stp_acao_19201", action.getAttributeValue("procName"));
		assertEquals("false", action.getAttributeValue("procedureExists"));
	}

	@Test
	public void listsTheScriptLanguagesOfTheActionButtonsContext() throws Exception {
		Element linguagem = callXml("AcaoProgramadaSP.getLinguagensToScript", "<script interfaceName=\"br.com.meldaria.modelcore.actionbutton.ActionButtonsCtx\"/>")
				.getChild("linguagens").getChild("linguagem");
		assertEquals("javascript", linguagem.getAttributeValue("data"));
	}
}
