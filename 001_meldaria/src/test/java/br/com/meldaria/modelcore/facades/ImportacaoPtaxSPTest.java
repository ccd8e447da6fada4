/*
 * Tests the PTAX import facade. Two tests write quotation CSV files into folders of the test
 * repository and point TSIPAR parameters at them with a file-address pattern. They map currencies
 * by CODTABBCB, call importarPtax over a date range, and check TSICOT and the returned summary.
 * The remaining test saves, reads and removes the import's scheduling configuration kept in
 * TSICFG.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** J24: PTAX exchange rates are imported from the day's quotation file into the mapped currencies' quotations; the import is configured. */
public class ImportacaoPtaxSPTest extends JobTestCase {

	@Test
	public void importsTheRateOfTheMappedCurrencyForEachDay() throws Exception {
		File pasta = new File(repository(), "ptax");
		pasta.mkdirs();
		// Each line starts with the date as ddMMyyyy and a code matched to a currency's CODTABBCB.
		// Rates follow with comma decimals; only the 220 line has a mapped currency.
		Files.write(new File(pasta, "PTAX_20240102.csv").toPath(),
				"02012024;220;A;USD;5,4123;5,4129;1,0000;1,0000\n02012024;978;B;EUR;6,1000;6,1010;1,1200;1,1210\n".getBytes(StandardCharsets.ISO_8859_1));
		// The yyyyMMdd in the file pattern is filled with each day of the range, so 02/01/2024
		// reads PTAX_20240102.csv.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.endereco.arquivo.ptax', 0, 'T', "
				+ "'protocolo:file;endereco:localhost;arquivo:" + pasta.getPath() + "/PTAX_yyyyMMdd.csv')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.ptax.connection.timeout', 0, 'I', 1000)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.ptax.read.timeout', 0, 'I', 1000)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.layout.arquivo.ptax', 0, 'I', 0)",
				"INSERT INTO TSIMOE (CODMOEDA, CODINTMOEDA, NOMEMOEDA, TIPMOEDA, CODTABBCB, TIPOTAXA) VALUES (2401, 'USD', 'DOLAR', 'E', 220, 'V')");

		String resumo = callXml("ImportacaoPtaxSP.importarPtax", "<params dtIni=\"02/01/2024\" dtFim=\"02/01/2024\"/>").getChild("importacao").getChildText("resumo");
		assertTrue(resumo, resumo.contains("Cotação do dia 02/01/2024."));
		// compareTo ignores scale, so the stored rate matches 5.4129 whatever its number of
		// decimals.
		assertEquals(0, new BigDecimal("5.4129").compareTo((BigDecimal) value("SELECT COTACAO FROM TSICOT WHERE CODMOEDA = 2401 AND DTMOV = DATE '2024-01-02'")));
	}

	@Test
	public void savesTheConfigurationAndReadsItBack() throws Exception {
		callXml("ImportacaoPtaxSP.salvarConfiguracaoPtax", "<ptax ATIVO=\"S\" SUBSTITUIR=\"N\" HREXEC=\"1430\">"
				+ "<DESTINATARIOS><DESTINATARIO ATIVO=\"S\" EMAIL=\"financeiro@localhost\" NOTIFICAR=\"X\"/></DESTINATARIOS></ptax>");

		// The configuration is read as JSON, with schedules under "agendamentos" and recipients
		// under "emails".
		JsonObject config = call("ImportacaoPtaxSP.getConfiguracaoPtax", "{}");
		JsonObject agendamento = config.getAsJsonArray("agendamentos").get(0).getAsJsonObject();
		assertEquals("S", agendamento.get("ATIVO").getAsString());
		assertEquals("1430", agendamento.get("HREXEC").getAsString());
		JsonObject email = config.getAsJsonArray("emails").get(0).getAsJsonObject();
		assertEquals("financeiro@localhost", email.get("EMAIL").getAsString());
		assertEquals("N", email.get("NOTIFICAR").getAsString());

		callXml("ImportacaoPtaxSP.removerConfiguracaoPtax", "<ptax/>");
		// Removal must delete the TSICFG row under the PTAX configuration key.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSICFG WHERE CHAVE = 'br.com.meldaria.configuracao.importacao.ptax.CONFIG'")).intValue());
	}

	/**
	 * Two currencies are mapped to one file: USD with TIPOTAXA 'V' and EUR with 'C'. The test
	 * imports a range with a missing day, then rewrites the file and imports again without and
	 * with replacement.
	 */
	@Test
	public void takesTheBuyRateKeepsOrReplacesTheDaysQuotationAndReportsADayWithoutFile() throws Exception {
		File pasta = new File(repository(), "ptax2");
		pasta.mkdirs();
		File arquivo = new File(pasta, "PTAX_20240104.csv");
		Files.write(arquivo.toPath(), "04012024;221;A;USD;5,4123;5,4129;1,0000;1,0000\n04012024;979;B;EUR;6,1000;6,1010;1,1200;1,1210\n".getBytes(StandardCharsets.ISO_8859_1));
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.endereco.arquivo.ptax', 0, 'T', "
				+ "'protocolo:file;endereco:localhost;arquivo:" + pasta.getPath() + "/PTAX_yyyyMMdd.csv')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.layout.arquivo.ptax', 0, 'I', 0)",
				"INSERT INTO TSIMOE (CODMOEDA, CODINTMOEDA, NOMEMOEDA, TIPMOEDA, CODTABBCB, TIPOTAXA) VALUES (2403, 'USD', 'DOLAR', 'E', 221, 'V')",
				"INSERT INTO TSIMOE (CODMOEDA, CODINTMOEDA, NOMEMOEDA, TIPMOEDA, CODTABBCB, TIPOTAXA) VALUES (2404, 'EUR', 'EURO', 'E', 979, 'C')");
		// Caches are cleared so the facade reads the parameters just merged.
		ParameterManagerFactory.getInstance().clearAllCaches();
		// Rates ordered by CODMOEDA, USD (2403) first and EUR (2404) second, joined by a space.
		String cotacoes = "SELECT LISTAGG(COTACAO, ' ') WITHIN GROUP (ORDER BY CODMOEDA) FROM TSICOT WHERE CODMOEDA IN (2403, 2404)";
		try {
			// SUBSTITUIR 'N' keeps a day's quotation that already exists.
			callXml("ImportacaoPtaxSP.salvarConfiguracaoPtax", "<ptax ATIVO=\"N\" SUBSTITUIR=\"N\" HREXEC=\"1430\"/>");
			String resumo = callXml("ImportacaoPtaxSP.importarPtax", "<params dtIni=\"04/01/2024\" dtFim=\"05/01/2024\"/>").getChild("importacao").getChildText("resumo");
			// No file exists for 05/01/2024, so the summary lists 04/01 as imported and 05/01
			// under errors, with the double space the facade writes.
			assertTrue(resumo, resumo.contains("Cota\u00e7\u00e3o do dia 04/01/2024.\n\nImporta\u00e7\u00f5es com erro:\nCota\u00e7\u00e3o do dia  05/01/2024."));
			// USD ('V') takes the sixth field 5,4129 and EUR ('C') the fifth, 6,1000, stored as
			// 6.1.
			assertEquals("5.4129 6.1", value(cotacoes));

			// The new file raises the USD sixth field to 5,5000 and drops the EUR line.
			Files.write(arquivo.toPath(), "04012024;221;A;USD;5,4123;5,5000;1,0000;1,0000\n".getBytes(StandardCharsets.ISO_8859_1));
			resumo = callXml("ImportacaoPtaxSP.importarPtax", "<params dtIni=\"04/01/2024\" dtFim=\"04/01/2024\"/>").getChild("importacao").getChildText("resumo");
			// With replacement off and 04/01 already imported, nothing is imported.
			assertTrue(resumo, resumo.startsWith("Nenhuma importa\u00e7\u00e3o foi realizada:"));
			callXml("ImportacaoPtaxSP.salvarConfiguracaoPtax", "<ptax ATIVO=\"N\" SUBSTITUIR=\"S\" HREXEC=\"1430\"/>");
			callXml("ImportacaoPtaxSP.importarPtax", "<params dtIni=\"04/01/2024\" dtFim=\"04/01/2024\"/>");
			// With SUBSTITUIR 'S' the USD rate becomes 5.5, while EUR keeps 6.1 because the file
			// no longer has its line.
			assertEquals("5.5 6.1", value(cotacoes));
		} finally {
			callXml("ImportacaoPtaxSP.removerConfiguracaoPtax", "<ptax/>");
			// Quotations go before their currencies, and caches are cleared again so later tests
			// don't see these parameters.
			sql("DELETE FROM TSICOT WHERE CODMOEDA IN (2403, 2404)", "DELETE FROM TSIMOE WHERE CODMOEDA IN (2403, 2404)",
					"DELETE FROM TSIPAR WHERE CHAVE IN ('mgefin.agendador.download.importacao.endereco.arquivo.ptax', 'mgefin.agendador.download.importacao.layout.arquivo.ptax')");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
