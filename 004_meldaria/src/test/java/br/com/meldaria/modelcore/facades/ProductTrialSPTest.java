package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J270: with no connection to the maker's licence server, neither the trial's information nor its purchase e-mail is given. */
public class ProductTrialSPTest extends JobTestCase {

	@Test
	public void endsAtTheLicenceServer() throws Exception {
		String body = "{\"requestBody\":{\"params\":{\"productID\":\"P27001\",\"preco\":10,\"qtdCnpj\":1}}}";
		Object antes = value("SELECT COUNT(*) FROM TMDFMG");
		assertEquals(0, call("ProductTrialSP.getProductTrialInfo", body).size());
		assertEquals(0, call("ProductTrialSP.sendEmailTrial", body).size());
		assertEquals(antes, value("SELECT COUNT(*) FROM TMDFMG"));
	}
}
