package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J150: a report's own JRXML layout removed, the report keeping its other settings. */
public class FormatadorCubosRelatoriosSPTest extends JobTestCase {

	@Test
	public void removesTheReportsOwnLayout() throws Exception {
		sql("INSERT INTO TSIIMP (CODREL, NOME, PERSONALIZADO, LAYOUTSW) VALUES (15001, 'VENDAS POR MES', 'S', X'3C6A61737065725265706F72742F3E')");
		assertEquals("S", callXml("FormatadorCubosRelatoriosSP.removeJRXML", "<relatorio codRel=\"15001\"/>").getChildText("personalizado"));
		assertNull(value("SELECT LAYOUTSW FROM TSIIMP WHERE CODREL = 15001"));
		assertEquals("VENDAS POR MES", value("SELECT NOME FROM TSIIMP WHERE CODREL = 15001"));
	}
}
