/*
 * Checks the scheduled PTAX import. The test marks Saturday and Sunday as days off and writes
 * quotation files for today and the fifteen days before it. It maps test currency 3501, saves an
 * active configuration and runs the action. On a working day today's quotation is expected to
 * exist; on a day off, none is.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/**
 * J35: on a working day the scheduled PTAX import takes the day's quotation file into the quotations of the mapped
 * currencies; on a day off it does not run.
 */
public class ImportadorPtaxScheduledActionTest extends JobTestCase {

	@Test
	public void importsTodaysRatesOnAWorkingDay() throws Exception {
		for (String dia : new String[] { "segunda", "terca", "quarta", "quinta", "sexta", "sabado", "domingo" }) {
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('folga." + dia + "', 0, 'L', '"
					+ (dia.equals("sabado") || dia.equals("domingo") ? "S" : "N") + "')");
		}
		// the day's file, and those of the fifteen days before it that the import may start from
		File pasta = new File(repository(), "ptax");
		pasta.mkdirs();
		Calendar dia = Calendar.getInstance();
		dia.add(Calendar.DAY_OF_MONTH, -15);
		// i runs from 0 to 15, giving 16 files, from fifteen days ago through today.
		for (int i = 0; i <= 15; i++, dia.add(Calendar.DAY_OF_MONTH, 1)) {
			// File names use yyyyMMdd, while the line inside starts with ddMMyyyy; code 3501
			// matches the currency's CODTABBCB.
			Files.write(new File(pasta, "PTAX_" + new SimpleDateFormat("yyyyMMdd").format(dia.getTime()) + ".csv").toPath(),
					(new SimpleDateFormat("ddMMyyyy").format(dia.getTime()) + ";3501;A;XTS;2,5000;2,5010;1,0000;1,0000\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.endereco.arquivo.ptax', 0, 'T', "
				+ "'protocolo:file;endereco:localhost;arquivo:" + pasta.getPath() + "/PTAX_yyyyMMdd.csv')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.ptax.connection.timeout', 0, 'I', 1000)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.ptax.read.timeout', 0, 'I', 1000)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.agendador.download.importacao.layout.arquivo.ptax', 0, 'I', 0)",
				"INSERT INTO TSIMOE (CODMOEDA, CODINTMOEDA, NOMEMOEDA, TIPMOEDA, CODTABBCB, TIPOTAXA) VALUES (3501, 'XTS', 'TESTE', 'E', 3501, 'C')");
		// SUBSTITUIR 'S' lets a quotation already stored for today be replaced.
		callXml("ImportacaoPtaxSP.salvarConfiguracaoPtax", "<ptax ATIVO=\"S\" SUBSTITUIR=\"S\"/>");

		ApplicationServer.runScheduledAction(ImportadorPtaxScheduledAction.class.getName(), "J35");

		Calendar cal = Calendar.getInstance();
		// The day off is recomputed from the calendar to choose which outcome to expect.
		boolean diaDeFolga = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
		Object cotacao = value("SELECT COTACAO FROM TSICOT WHERE CODMOEDA = 3501 AND DTMOV = TRUNC(SYSDATE)");
		if (diaDeFolga) {
			// No quotation row makes value answer null.
			assertEquals(null, cotacao);
		} else {
			// compareTo ignores scale, so 2.5 matches however many decimals are stored.
			assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) cotacao));
		}
	}
}
