/*
 * Stores the WMS validation schedule as Base64-encoded JSON inside a config element under a fixed
 * TSICFG key, then runs the scheduled action. The first test decodes the saved settings back to
 * JSON to read the new run stamp. The second seeds products, a barcode and a WMS company so that
 * the enabled checks find something to report, then reads the queued mail from TMDFMG.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonParser;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

/** J82: an active WMS validation whose last run is over a day old runs outside its hour and records the new run in its settings. */
public class AgendadorValidacoesWMSScheduledActionTest extends JobTestCase {

	/**
	 * Both tests write this settings key through MERGE, so each run starts from the settings it
	 * sets.
	 */
	private static final String CHAVE = "br.com.meldaria.mgewms.rot.ValidaEnderecoProduto_agendamento";

	@Test
	public void runsADayAfterTheLastValidationAndRecordsTheRun() throws Exception {
		// "99:99" never matches the clock, so only a last validation more than a day old can start
		// the run.
		String config = "{\"ativo\":true,\"horario\":\"99:99\",\"ultimaValidacao\":\"01/03/2026 08:00\",\"email\":\"\"}";
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('" + CHAVE + "', 'T', 0, '<config>"
				+ Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)) + "</config>')");
		// Today's date is taken before the run; the first ten characters of the saved stamp
		// (dd/MM/yyyy) must equal it.
		String antes = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		ApplicationServer.runScheduledAction(AgendadorValidacoesWMSScheduledAction.class.getName(), "J82");
		String salvo = (String) value("SELECT CAST(CONFIG AS VARCHAR2(4000)) FROM TSICFG WHERE CHAVE = ? AND TIPO = 'T' AND CODUSU = 0", CHAVE);
		// The element text is taken with an XML parser and decoded with the MIME decoder, which
		// tolerates line breaks in the Base64 text.
		String json = new String(Base64.getMimeDecoder().decode(new SAXBuilder().build(new StringReader(salvo)).getRootElement().getText()), StandardCharsets.UTF_8);
		String ultima = JsonParser.parseString(json).getAsJsonObject().get("ultimaValidacao").getAsString();
		assertEquals(antes, ultima.substring(0, 10));
	}

	@Test
	public void mailsTheInconsistenciesOfTheEnabledChecksWithTheirDescriptions() throws Exception {
		// Two product checks, one on and one off, plus one company check; the mail address
		// receives the report.
		String config = "{\"ativo\":true,\"horario\":\"99:99\",\"ultimaValidacao\":\"01/03/2026 08:00\",\"email\":\"wms@exemplo.com.br\","
				+ "\"validacaoProduto\":{\"VerProdSemCodBar\":true,\"VerProdSemUnResumoEntrega\":false},"
				+ "\"validacaoEmpresa\":{\"EnderecoReturnNaoConfig\":true}}";
		// Of the two WMS products only 8201 has no barcode row, and company 8201 uses WMS under
		// the name the report must show.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('" + CHAVE + "', 'T', 0, '<config>"
				+ Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)) + "</config>')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, UTILIZAWMS) VALUES (8201, 'Caixa de leite', 'UN', 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, UTILIZAWMS) VALUES (8202, 'Leite com barras', 'UN', 'S')",
				"INSERT INTO TGFBAR (CODBARRA, CODPROD, CODVOL) VALUES ('7890000082020', 8202, 'UN')",
				"INSERT INTO TGFEMP (CODEMP, UTILIZAWMS, CODENDPERDA) VALUES (8201, 'S', 1)",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (8201, 'Filial WMS')");
		try {
			ApplicationServer.runScheduledAction(AgendadorValidacoesWMSScheduledAction.class.getName(), "J82");
			String mensagem = (String) value("SELECT CAST(MENSAGEM AS VARCHAR2(20000)) FROM TMDFMG WHERE EMAIL = 'wms@exemplo.com.br'");
			assertTrue(mensagem, mensagem.contains("Caixa de leite") && mensagem.contains("Produto sem código de barras cadastrado."));
			// 8202 has a barcode, so the barcode check must not list it.
			assertFalse(mensagem, mensagem.contains("Leite com barras"));
			assertTrue(mensagem, mensagem.contains("Filial WMS") && mensagem.contains("Endereço de retorno (perda e sobra) não configurado na empresa."));
		} finally {
			sql("DELETE FROM TMDFMG WHERE EMAIL = 'wms@exemplo.com.br'", "DELETE FROM TGFBAR WHERE CODPROD = 8202",
					"DELETE FROM TGFPRO WHERE CODPROD IN (8201, 8202)", "DELETE FROM TGFEMP WHERE CODEMP = 8201",
					"DELETE FROM TSIEMP WHERE CODEMP = 8201");
		}
	}
}
