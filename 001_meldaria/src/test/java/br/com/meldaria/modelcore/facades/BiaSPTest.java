package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J125: the assistant's available questions end at its hidden strings (the answer's element names). */
public class BiaSPTest extends JobTestCase {

	@Test
	public void availableQuestionsEndAtTheHiddenStrings() throws Exception {
		assertEquals("The name \"\" is not legal for JDOM/XML elements: XML names cannot be null or empty.",
				call("BiaSP.getAvailableQuestions", "{\"requestBody\":{}}", 0).get("statusMessage").getAsString());
	}
}
