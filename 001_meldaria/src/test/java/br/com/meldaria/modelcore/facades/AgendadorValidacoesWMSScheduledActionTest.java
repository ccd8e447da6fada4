package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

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

	private static final String CHAVE = "br.com.meldaria.mgewms.rot.ValidaEnderecoProduto_agendamento";

	@Test
	public void runsADayAfterTheLastValidationAndRecordsTheRun() throws Exception {
		String config = "{\"ativo\":true,\"horario\":\"99:99\",\"ultimaValidacao\":\"01/03/2026 08:00\",\"email\":\"\"}";
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('" + CHAVE + "', 'T', 0, '<config>"
				+ Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)) + "</config>')");
		String antes = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		ApplicationServer.runScheduledAction(AgendadorValidacoesWMSScheduledAction.class.getName(), "J82");
		String salvo = (String) value("SELECT CAST(CONFIG AS VARCHAR2(4000)) FROM TSICFG WHERE CHAVE = ? AND TIPO = 'T' AND CODUSU = 0", CHAVE);
		String json = new String(Base64.getMimeDecoder().decode(new SAXBuilder().build(new StringReader(salvo)).getRootElement().getText()), StandardCharsets.UTF_8);
		String ultima = JsonParser.parseString(json).getAsJsonObject().get("ultimaValidacao").getAsString();
		assertEquals(antes, ultima.substring(0, 10));
	}
}
