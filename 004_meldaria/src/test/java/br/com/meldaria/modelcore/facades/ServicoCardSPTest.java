package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J139: the card of the active service contracts ending within the alert days, receipts apart from expenses, of the chosen companies. */
public class ServicoCardSPTest extends JobTestCase {

	@Test
	public void countsTheContractsEndingWithinTheAlertDays() throws Exception {
		sql("INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13901, 1, 'S', 1, TRUNC(SYSDATE) + 5)",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13902, 1, 'S', -1, TRUNC(SYSDATE) + 10)",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13903, 1, 'S', 1, TRUNC(SYSDATE) + 45)",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13904, 1, 'N', 1, TRUNC(SYSDATE) + 5)",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13905, 1, 'S', 1, TRUNC(SYSDATE) - 5)");
		JsonObject card = call("ServicoCardSP.getContratosVencer", "{\"params\":{\"diasAlerta\":30}}");
		assertEquals(2, card.get("qtdContratosVencer").getAsInt());
		assertEquals(1, card.get("qtdContratosReceita").getAsInt());
		assertEquals(1, card.get("qtdContratosDespesa").getAsInt());
		assertEquals(30, card.get("diasAlerta").getAsInt());
		assertEquals(0, call("ServicoCardSP.getContratosVencer", "{\"params\":{\"diasAlerta\":30,\"empresas\":\"13999\"}}").get("qtdContratosVencer").getAsInt());
	}
}
