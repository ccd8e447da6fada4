package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J217: the explorer's screen permission and its query permission end at the hidden resource ids of the check (a blank message). */
public class DbExplorerSPTest extends JobTestCase {

	@Test
	public void endsAtTheHiddenResourceIds() throws Exception {
		assertEquals("", call("DbExplorerSP.getInitData", "{}", 0).get("statusMessage").getAsString());
		assertEquals("", call("DbExplorerSP.executeQuery", "{\"sql\":\"SELECT 1 FROM DUAL\"}", 0).get("statusMessage").getAsString());
	}
}
