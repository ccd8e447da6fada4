package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J254: the management-gap checks read each routine's last menu access; the financial agenda, used within its
 * expected frequency, raises no notice and sends no e-mail to the managers (the checks whose frequency is not set
 * raise none either).
 */
public class VerificadorGapsGestaoJobBeanTest extends JobTestCase {

	@Test
	public void routinesUsedWithinTheirFrequencyRaiseNoNotice() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('gaps.gestao.freq.esperado.agenda.finaceira', 0, 'I', 7)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('gaps.dias.notif.gestor.agenda.financeira', 0, 'I', 15)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('gaps.gestao.email.gestor.financeiro', 0, 'T', 'gestor@localhost.localdomain')");
		sql("INSERT INTO TSIACM (CODUSU, SEQACESSO, DHACESSO, RESOURCEID) VALUES (0, 25401, TRUNC(SYSDATE) - 2, 'br.com.meldaria.fin.con.agendaFinanceira')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		long avisos = ((Number) value("SELECT COUNT(*) FROM TSIAVI")).longValue();
		long emails = ((Number) value("SELECT COUNT(*) FROM TMDFMG")).longValue();
		try {
			assertTrue(ApplicationServer.runJobBean(VerificadorGapsGestaoJobBean.class.getName()));
			assertEquals(avisos, ((Number) value("SELECT COUNT(*) FROM TSIAVI")).longValue());
			assertEquals(emails, ((Number) value("SELECT COUNT(*) FROM TMDFMG")).longValue());
		} finally {
			sql("DELETE FROM TSIACM WHERE CODUSU = 0 AND SEQACESSO = 25401",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('gaps.gestao.freq.esperado.agenda.finaceira', 'gaps.dias.notif.gestor.agenda.financeira', 'gaps.gestao.email.gestor.financeiro')");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
