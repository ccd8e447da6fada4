package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** J24: PTAX exchange rates are imported from the day's quotation file into the mapped currencies' quotations. */
public class ImportacaoPtaxSPTest extends JobTestCase {

	@Test
	public void importsTheRateOfTheMappedCurrencyForEachDay() throws Exception {
		File pasta = new File(repository(), "ptax2401");
		pasta.mkdirs();
		Files.write(new File(pasta, "PTAX_20261211.csv").toPath(),
				"11122026;220;A;USD;5,4123;5,4129;1,0000;1,0000\n11122026;978;B;EUR;6,1000;6,1010;1,1200;1,1210\n".getBytes(StandardCharsets.ISO_8859_1));
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.endereco.arquivo.ptax', 0, 'T', "
				+ "'protocolo:file;endereco:localhost;arquivo:" + pasta.getPath() + "/PTAX_yyyyMMdd.csv')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.ptax.connection.timeout', 0, 'I', 1000)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.ptax.read.timeout', 0, 'I', 1000)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.layout.arquivo.ptax', 0, 'I', 0)",
				"INSERT INTO TSIMOE (CODMOEDA, CODINTMOEDA, NOMEMOEDA, TIPMOEDA, CODTABBCB, TIPOTAXA) VALUES (2401, 'USD', 'DOLAR', 'E', 220, 'V')");

		String resumo = callXml("ImportacaoPtaxSP.importarPtax", "<params dtIni=\"11/12/2026\" dtFim=\"11/12/2026\"/>").getChild("importacao").getChildText("resumo");
		assertTrue(resumo, resumo.contains("Cotação do dia 11/12/2026."));
		assertEquals(0, new BigDecimal("5.4129").compareTo((BigDecimal) value("SELECT COTACAO FROM TSICOT WHERE CODMOEDA = 2401 AND DTMOV = DATE '2026-12-11'")));
	}
}
