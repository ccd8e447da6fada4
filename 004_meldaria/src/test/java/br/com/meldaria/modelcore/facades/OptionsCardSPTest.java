package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J132: a home card hidden by the user, kept in the user's configuration. */
public class OptionsCardSPTest extends JobTestCase {

	@Test
	public void keepsTheHiddenCardInTheUsersConfiguration() throws Exception {
		callXml("OptionsCardSP.hiddenCard", "<params card=\"br.com.meldaria.evo.cards.card13201\" ativo=\"false\"/>");
		assertEquals("false", String.valueOf(value("SELECT CAST(CONFIG AS VARCHAR2(100)) FROM TSICFG WHERE CHAVE = ? AND CODUSU = 0", "br.com.meldaria.evo.cards.card13201")));
		assertEquals("false", callXml("OptionsCardSP.getConfig", "<params card=\"br.com.meldaria.evo.cards.card13201\"/>").getChildText("json"));
	}
}
