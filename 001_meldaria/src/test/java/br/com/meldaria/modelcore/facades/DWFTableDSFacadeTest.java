/*
 * Looks up DWFTableDSFacade through JNDI, saves a grid definition, then checks the TSICONF row it
 * wrote and reads the definition back.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import javax.naming.InitialContext;

import org.junit.Test;

public class DWFTableDSFacadeTest extends JobTestCase {

	@Test
	public void savesTheGridDefinitionUnderTheInstanceNumberAndReadsItBack() throws Exception {
		DWFTableDSFacade facade = ((DWFTableDSFacadeHome) new InitialContext().lookup(DWFTableDSFacadeHome.JNDI_NAME)).create();
		// For "g@FormatadorRelatorio" and user 18701, the definition is stored under FORM "g@i:" +
		// TDDINS.NUINSTANCIA + ":0". For example, instance number 5 gives g@i:5:0.
		facade.saveTableDefinition("g@FormatadorRelatorio", 18701, "<grid cols='NOME'/>");
		Object numero = value("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = 'FormatadorRelatorio'");
		assertEquals("<grid cols='NOME'/>", value("SELECT CONF FROM TSICONF WHERE CODUSU = 18701 AND FORM = ?", "g@i:" + numero + ":0"));
		// Reading under the same name and user answers the stored text unchanged.
		assertEquals("<grid cols='NOME'/>", facade.getTableDefinition("g@FormatadorRelatorio", 18701));
	}
}
