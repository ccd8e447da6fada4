package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J176: a smart search configuration switched off, its status following. */
public class PesquisaInteligenteSPTest extends JobTestCase {

	@Test
	public void switchesASmartSearchConfigurationOff() throws Exception {
		sql("INSERT INTO TSIPSQ (CODCFG, URI, PORTA, ATIVO, STATUS) VALUES (17601, 'http://localhost', 9200, 'S', 'A')");
		call("PesquisaInteligenteSP.changeActivePesquisaInteligente", "{\"params\":{\"codCfg\":17601,\"ativo\":\"N\"}}");
		assertEquals("N", value("SELECT ATIVO FROM TSIPSQ WHERE CODCFG = 17601"));
		assertEquals("I", value("SELECT STATUS FROM TSIPSQ WHERE CODCFG = 17601"));
	}
}
