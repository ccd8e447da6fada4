package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import javax.naming.InitialContext;

import org.junit.Test;

/** J272: the certification integration reads a sales note only under its licence, which this base does not hold. */
public class IntegracaoSolutiTest extends JobTestCase {

	@Test
	public void refusesToReadANoteWithoutTheIntegrationsLicence() throws Exception {
		sql("INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, CODPARC) VALUES (27201, 'V', 'L', 0)");
		IntegracaoSoluti integracao = ((IntegracaoSolutiHome) new InitialContext().lookup(IntegracaoSolutiHome.JNDI_NAME)).create();
		try {
			integracao.getNotaPedido(new BigDecimal(27201));
			fail("a note was read without the licence");
		} catch (IllegalStateException refused) {
			// the licence check comes before any note is read
			assertTrue(java.util.Arrays.toString(refused.getStackTrace()).contains("SASUtil.checarLicencaDeUso"));
		}
	}
}
