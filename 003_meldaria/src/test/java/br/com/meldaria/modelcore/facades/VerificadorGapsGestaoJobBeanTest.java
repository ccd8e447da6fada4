/*
 * Runs the management-gap job bean against seeded parameters and menu-access rows, and checks what
 * it writes by counting rows in the notice and e-mail tables. Each test merges its TSIPAR settings
 * for user 0 and clears the parameter caches so the job reads the new values. It then runs the job
 * and asserts on the counts. In finally it deletes its own rows and clears the caches again, so
 * later tests see the defaults.
 */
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
 * raise none either); unused for longer, it notices each user with access once.
 */
public class VerificadorGapsGestaoJobBeanTest extends JobTestCase {

	@Test
	public void routinesUsedWithinTheirFrequencyRaiseNoNotice() throws Exception {
		// Sets a 7-day expected frequency for the agenda, a manager notice after 15 days and a
		// manager e-mail address; MERGE keyed by CHAVE and CODUSU overwrites any row already there
		// for user 0.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('gaps.gestao.freq.esperado.agenda.finaceira', 0, 'I', 7)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('gaps.dias.notif.gestor.agenda.financeira', 0, 'I', 15)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('gaps.gestao.email.gestor.financeiro', 0, 'T', 'gestor@localhost.localdomain')");
		// The last access is two days ago, and 2 is below the 7-day frequency, so the agenda
		// counts as used within its frequency.
		sql("INSERT INTO TSIACM (CODUSU, SEQACESSO, DHACESSO, RESOURCEID) VALUES (0, 25401, TRUNC(SYSDATE) - 2, 'br.com.meldaria.fin.con.agendaFinanceira')");
		// Without this the cached parameter values could hide the rows just merged.
		ParameterManagerFactory.getInstance().clearAllCaches();
		// Baselines are taken instead of asserting zero, since the tables may already hold rows
		// from other data.
		long avisos = ((Number) value("SELECT COUNT(*) FROM TSIAVI")).longValue();
		long emails = ((Number) value("SELECT COUNT(*) FROM TMDFMG")).longValue();
		try {
			assertTrue(ApplicationServer.runJobBean(VerificadorGapsGestaoJobBean.class.getName()));
			// Unchanged counts mean the run added no notice and no e-mail row.
			assertEquals(avisos, ((Number) value("SELECT COUNT(*) FROM TSIAVI")).longValue());
			assertEquals(emails, ((Number) value("SELECT COUNT(*) FROM TMDFMG")).longValue());
		} finally {
			// Runs even when an assertion failed, removing the access row by its SEQACESSO and the
			// three merged parameters.
			sql("DELETE FROM TSIACM WHERE CODUSU = 0 AND SEQACESSO = 25401",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('gaps.gestao.freq.esperado.agenda.finaceira', 'gaps.dias.notif.gestor.agenda.financeira', 'gaps.gestao.email.gestor.financeiro')");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void anAgendaUnusedForLongerThanItsFrequencyNoticesItsUsersOnce() throws Exception {
		// The last access is 20 days ago, more than the 7-day frequency; user 25411 is given
		// access to the agenda resource through TDDPER, so the user is one of those to notice.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('gaps.gestao.freq.esperado.agenda.finaceira', 0, 'I', 7)",
				"INSERT INTO TSIACM (CODUSU, SEQACESSO, DHACESSO, RESOURCEID) VALUES (0, 25411, TRUNC(SYSDATE) - 20, 'br.com.meldaria.fin.con.agendaFinanceira')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (25411, 'FINANCEIRO 25411', 0)",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.meldaria.fin.con.agendaFinanceira', 25411, 0, 'FFFF')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			assertTrue(ApplicationServer.runJobBean(VerificadorGapsGestaoJobBean.class.getName()));
			// A second run tests the once rule: the user and routine already have a notice, so the
			// count must stay at 1.
			assertTrue(ApplicationServer.runJobBean(VerificadorGapsGestaoJobBean.class.getName()));
			// Counts only this user's notices with identifier GAP_GESTAO that TSINGG links to
			// routine AGENDA_FINANCEIRA.
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSIAVI AVI JOIN TSINGG NGG ON NGG.NUAVISO = AVI.NUAVISO"
					+ " WHERE AVI.CODUSU = 25411 AND AVI.IDENTIFICADOR = 'GAP_GESTAO' AND NGG.ROTINA = 'AGENDA_FINANCEIRA'")).longValue());
		} finally {
			// The TSINGG rows are deleted before their TSIAVI parents, selected through the user's
			// notices.
			sql("DELETE FROM TSINGG WHERE NUAVISO IN (SELECT NUAVISO FROM TSIAVI WHERE CODUSU = 25411)", "DELETE FROM TSIAVI WHERE CODUSU = 25411",
					"DELETE FROM TDDPER WHERE CODUSU = 25411", "DELETE FROM TSIUSU WHERE CODUSU = 25411", "DELETE FROM TSIACM WHERE SEQACESSO = 25411",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE = 'gaps.gestao.freq.esperado.agenda.finaceira'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
