/*
 * Looks up partner 10301 by CNPJ '10300000000101', then asks isParceiroContratoAtivo before and
 * after a product is added. At first, active contract 10301 holds only a product in situation 'C',
 * and the product in 'A' sits on inactive contract 10302, so the answer is false. A product in 'B'
 * on contract 10301 then turns it true.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import javax.naming.InitialContext;

import org.junit.Test;

/** J103: the partner found by its CNPJ has an active contract only while an active contract holds a product in situation A or B. */
public class MGEUtilsFacadeTest extends JobTestCase {

	@Test
	public void partnerOfTheCnpjHasAnActiveContractOnlyWithAProductInForce() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (10301, 'CONTRATANTE', '10300000000101')",
				"INSERT INTO TCSCON (NUMCONTRATO, CODPARC, ATIVO) VALUES (10301, 10301, 'S')",
				"INSERT INTO TCSPSC (NUMCONTRATO, CODPROD, SITPROD) VALUES (10301, 1, 'C')",
				"INSERT INTO TCSCON (NUMCONTRATO, CODPARC, ATIVO) VALUES (10302, 10301, 'N')",
				"INSERT INTO TCSPSC (NUMCONTRATO, CODPROD, SITPROD) VALUES (10302, 1, 'A')");
		MGEUtilsFacadeHome home = (MGEUtilsFacadeHome) new InitialContext().lookup(MGEUtilsFacadeHome.JNDI_NAME);
		MGEUtilsFacade facade = home.create();
		int codParc = facade.getParceiroFromCGC("10300000000101").intValue();
		assertEquals(10301, codParc);
		assertFalse(facade.isParceiroContratoAtivo(codParc));

		// This row is the only change between the two checks.
		sql("INSERT INTO TCSPSC (NUMCONTRATO, CODPROD, SITPROD) VALUES (10301, 2, 'B')");
		assertTrue(facade.isParceiroContratoAtivo(codParc));
	}
}
