/*
 * The card's configuration for user 0 is written to TSICFG with MERGE, so each step replaces the
 * previous one, and the card's JSON is read from the json child of the getData answer. Five notes
 * of company 13101 exercise each filter in turn. The configuration is then changed to add a start
 * date and finally to give an invalid company.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J131: the card of sales notes not yet confirmed, of the companies the user chose. */
public class NotasPendenteConfirmacaoCardSPTest extends JobTestCase {

	@Test
	public void countsAndSumsTheUnconfirmedSalesNotesOfTheChosenCompany() throws Exception {
		// Only 13101 (status P, two days ago) and 13102 (status A, forty days ago) count: 13103
		// has status L, 13104 is a purchase (C) and 13105 is dated in the future, so the total is
		// 100.50 + 20 = 120.5.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.notasPendenteConfirmacao', 'T', 0, '{\"empresa\":\"13101\"}')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTNEG, VLRNOTA) VALUES (13101, 13101, 'V', 'P', SYSDATE - 2, 100.50)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTNEG, VLRNOTA) VALUES (13102, 13101, 'V', 'A', SYSDATE - 40, 20)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTNEG, VLRNOTA) VALUES (13103, 13101, 'V', 'L', SYSDATE - 1, 1000)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTNEG, VLRNOTA) VALUES (13104, 13101, 'C', 'P', SYSDATE - 1, 1000)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTNEG, VLRNOTA) VALUES (13105, 13101, 'V', 'P', SYSDATE + 5, 1000)");
		JsonObject card = JsonParser.parseString(callXml("NotasPendenteConfirmacaoCardSP.getData", "<params/>").getChildText("json")).getAsJsonObject();
		assertEquals(2, card.get("quantidadeNotas").getAsInt());
		assertEquals(120.5, card.get("totalPendente").getAsDouble(), 0.001);
		assertEquals("13101", card.get("CODEMP").getAsString());

		// a fixed start date ("data", dd/MM/yy) leaves out the notes negotiated before it
		String inicio = new SimpleDateFormat("dd/MM/yy").format(new Date(System.currentTimeMillis() - 10 * 86400000L));
		// A start ten days back drops 13102, which is forty days old, and leaves 13101 alone: one
		// note worth 100.5.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.notasPendenteConfirmacao', 'T', 0, '{\"empresa\":\"13101\",\"data\":\"" + inicio + "\"}')");
		card = JsonParser.parseString(callXml("NotasPendenteConfirmacaoCardSP.getData", "<params/>").getChildText("json")).getAsJsonObject();
		assertEquals(1, card.get("quantidadeNotas").getAsInt());
		assertEquals(100.5, card.get("totalPendente").getAsDouble(), 0.001);
		// The start date comes back in the same dd/MM/yy form it was configured in.
		assertEquals(inicio, card.get("dataNegociacaoInicio").getAsString());
		// a company that is no code is refused
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.notasPendenteConfirmacao', 'T', 0, '{\"empresa\":\"EMP\"}')");
		// failXml returns the error text, and the message is matched with contains.
		assertTrue(failXml("NotasPendenteConfirmacaoCardSP.getData", "<params/>").contains("Empresa inválida na configuração do card"));
		sql("DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.evo.cards.notasPendenteConfirmacao' AND CODUSU = 0");
	}
}
