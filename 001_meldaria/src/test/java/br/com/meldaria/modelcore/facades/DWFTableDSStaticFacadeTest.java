/*
 * Saves a grid definition longer than one TSICONF row takes, checks how it is split across
 * numbered FORM keys, and reads it back joined.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import javax.naming.InitialContext;

import org.junit.Test;

public class DWFTableDSStaticFacadeTest extends JobTestCase {

	@Test
	public void savesTheGridDefinitionInFragmentsOf4000AndJoinsThemBack() throws Exception {
		StringBuilder def = new StringBuilder();
		// Each tag is 21 characters, so the loop stops after 215 tags at 4515 characters, past the
		// 4000 that one fragment holds.
		while (def.length() < 4500) {
			def.append("<col name='CODPROD'/>");
		}
		DWFTableDSStaticFacade facade = ((DWFTableDSStaticFacadeHome) new InitialContext().lookup(DWFTableDSStaticFacadeHome.JNDI_NAME)).create();
		facade.saveTableDefinition("gridEstoque", 18801, def.toString());
		// The first fragment, gridEstoque:0, holds exactly 4000 characters, and the remaining 515
		// go to gridEstoque:1.
		assertEquals(4000, ((Number) value("SELECT LENGTH(CONF) FROM TSICONF WHERE CODUSU = 18801 AND FORM = 'gridEstoque:0'")).intValue());
		assertEquals(def.length() - 4000, ((Number) value("SELECT LENGTH(CONF) FROM TSICONF WHERE CODUSU = 18801 AND FORM = 'gridEstoque:1'")).intValue());
		// The fragments are joined back in key order into the original text.
		assertEquals(def.toString(), facade.getTableDefinition("gridEstoque", 18801));
	}
}
