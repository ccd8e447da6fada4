package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J106: pending occurrences are applied to the partner, and its return to a regular situation is e-mailed. */
public class ExecutorOcorrenciaEDZJobBeanTest extends JobTestCase {

	@Test
	public void appliesThePendingOccurrencesAndMailsTheRegularisation() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.email.notificacao.credito.edz', 0, 'T', 'credito@localhost')",
				"INSERT INTO OCORRENCIAPARCEIRO (CODOCC, DESCROCC, IDREGISTRO, SITPARC) VALUES (10601, 'CNPJ ATIVO NA RECEITA', '1', 1)",
				"INSERT INTO OCORRENCIAPARCEIRO (CODOCC, DESCROCC, BLOQPARC, ZERARLIMITECRED, IDREGISTRO, SITPARC) VALUES (10602, 'CHEQUE SEM FUNDO', 'S', 'S', '3', -1)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, SITRECEITA, SITCCF, LIMCRED, BLOQUEAR) VALUES (10601, 'CLIENTE EDZ', 'B', 'A', 5000, 'N')",
				"INSERT INTO TGFMOP (NUMOV, CODPARC, CODOCC, DHMOV, EVENTOEXEC) VALUES (10601, 10601, 10601, SYSDATE - 1, 'N')",
				"INSERT INTO TGFMOP (NUMOV, CODPARC, CODOCC, DHMOV, EVENTOEXEC) VALUES (10602, 10601, 10602, SYSDATE, 'N')");
		ApplicationServer.runJobBean(ExecutorOcorrenciaEDZJobBean.class.getName());
		assertEquals("A", value("SELECT SITRECEITA FROM TGFPAR WHERE CODPARC = 10601"));
		assertEquals("B", value("SELECT SITCCF FROM TGFPAR WHERE CODPARC = 10601"));
		assertEquals("S", value("SELECT BLOQUEAR FROM TGFPAR WHERE CODPARC = 10601"));
		assertEquals(0, ((Number) value("SELECT LIMCRED FROM TGFPAR WHERE CODPARC = 10601")).intValue());
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFMOP WHERE CODPARC = 10601 AND EVENTOEXEC = 'N'")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'credito@localhost' AND STATUS = 'Pendente'")).intValue());
	}
}
