package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J72: a serial number is found among the serials kept for the product. */
public class EdicaoSerieSPTest extends JobTestCase {

	@Test
	public void findsTheSerialKeptForTheProduct() throws Exception {
		sql("INSERT INTO TGFSER (NUNOTA, SEQUENCIA, CODPROD, SERIE) VALUES (7201, 1, 7201, 'SN-1')");
		assertEquals("S", callXml("EdicaoSerieSP.temSerieProduto", "<params CODPROD=\"7201\" SERIE=\"SN-1\"/>").getChild("info").getAttributeValue("temSerie"));
		assertEquals("N", callXml("EdicaoSerieSP.temSerieProduto", "<params CODPROD=\"7201\" SERIE=\"SN-2\"/>").getChild("info").getAttributeValue("temSerie"));
	}
}
