/*
 * Runs the occurrence job against partner 10601, which has two pending movements: one for an
 * active-registration occurrence and one that blocks the partner and zeroes its credit limit. The
 * run is expected to throw a RuntimeException whose message reports that the application profile
 * failed to start. The notification e-mail parameter is merged first, and the finally block
 * deletes every fixture row and clears the parameter caches.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J106: applying pending occurrences to the partner ends at the application profile (the partner's save asks whether the checkout is installed). */
public class ExecutorOcorrenciaEDZJobBeanTest extends JobTestCase {

	@Test
	public void applyingThePendingOccurrencesEndsAtTheApplicationProfile() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.email.notificacao.credito.edz', 0, 'T', 'credito@localhost')",
				"INSERT INTO OCORRENCIAPARCEIRO (CODOCC, DESCROCC, IDREGISTRO, SITPARC) VALUES (10601, 'CNPJ ATIVO NA RECEITA', '1', 1)",
				"INSERT INTO OCORRENCIAPARCEIRO (CODOCC, DESCROCC, BLOQPARC, ZERARLIMITECRED, IDREGISTRO, SITPARC) VALUES (10602, 'CHEQUE SEM FUNDO', 'S', 'S', '3', -1)",
				"INSERT INTO TSICID (CODCID, NOMECID) VALUES (10601, 'CIDADE 10601')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, SITRECEITA, SITCCF, LIMCRED, BLOQUEAR, CODCID) VALUES (10601, 'CLIENTE EDZ', 'B', 'A', 5000, 'N', 10601)",
				"INSERT INTO TGFMOP (NUMOV, CODPARC, CODOCC, DHMOV, EVENTOEXEC) VALUES (10601, 10601, 10601, SYSDATE - 1, 'N')",
				"INSERT INTO TGFMOP (NUMOV, CODPARC, CODOCC, DHMOV, EVENTOEXEC) VALUES (10602, 10601, 10602, SYSDATE, 'N')");
		try {
			ApplicationServer.runJobBean(ExecutorOcorrenciaEDZJobBean.class.getName());
			// fail() makes the test fail if the job finishes without throwing.
			fail();
		} catch (RuntimeException e) {
			// Passing the message as the assertion text shows it whenever the expected phrase is
			// missing.
			assertTrue(e.getMessage(), e.getMessage().contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFMOP WHERE CODPARC = 10601", "DELETE FROM TGFPAR WHERE CODPARC = 10601", "DELETE FROM TSICID WHERE CODCID = 10601",
					"DELETE FROM OCORRENCIAPARCEIRO WHERE CODOCC IN (10601, 10602)", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.email.notificacao.credito.edz'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
