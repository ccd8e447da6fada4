package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** J5: a limit release request is released by the approver with the value he grants, within his limit for the event. */
public class LiberacaoLimitesSPTest extends JobTestCase {

	@Test
	public void releasesARequestWithTheValueGranted() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (501, 'LIBERADOR', 0)",
				"INSERT INTO TSILIM (CODUSU, CODGRU, EVENTO, TIPOEVENTO, LIMITE) VALUES (501, 0, 10, 'V', 500)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRATUAL, VLRLIMITE, CODUSUSOLICIT, DHSOLICIT) "
				+ "VALUES (501, 'TGFCAB', 10, 1, 0, 0, 1500, 1000, 0, SYSDATE)");
		callXml("LiberacaoLimitesSP.liberarNegarLimites", "<params usuario=\"501\" liberar=\"S\" obsLib=\"ok\" vlrLib=\"1200\">"
				+ "<item nuChave=\"501\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\" seqCascata=\"0\" nucll=\"0\"/></params>");
		assertEquals("N", value("SELECT REPROVADO FROM TSILIB WHERE NUCHAVE = 501"));
		assertEquals(0, new BigDecimal(1200).compareTo((BigDecimal) value("SELECT VLRLIBERADO FROM TSILIB WHERE NUCHAVE = 501")));
		assertEquals(501, ((Number) value("SELECT CODUSULIB FROM TSILIB WHERE NUCHAVE = 501 AND DHLIB IS NOT NULL")).intValue());
	}

	@Test
	public void refusesUserZeroAsApprover() throws Exception {
		assertEquals("O usuário ZERO não pode liberar ou negar limites.", failXml("LiberacaoLimitesSP.liberarNegarLimites",
				"<params usuario=\"0\" liberar=\"S\"><item nuChave=\"502\" tabela=\"TGFCAB\" evento=\"10\" sequencia=\"1\" seqCascata=\"0\" nucll=\"0\"/></params>"));
	}
}
