package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * The employee listener, bound to Funcionario: a new employee whose data passes the checks still stops at the
 * company licence check, whose application profile cannot be loaded here.
 */
public class FuncionarioListenerTest extends JobTestCase {

	@Test
	public void stopsANewEmployeeAtTheCompanyLicenceCheck() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.cod.hist.ocorrencia.mudanca.cargo', 0, 'I', 39801)",
				"INSERT INTO TFPHOC (CODHISTOCOR, DESCRHISTOCOR) VALUES (39801, 'MUDANCA DE CARGO')");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			JapeFactory.dao("Funcionario").create().set("CODEMP", BigDecimal.ONE).set("CODFUNC", BigDecimal.valueOf(39801))
					.set("NOMEFUNC", "FUNCIONARIO 39801").set("PIS", "12345678900")
					.set("DTADM", Timestamp.valueOf("2026-03-02 00:00:00")).save();
			fail("the employee was saved");
		} catch (Exception e) {
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("profile"));
		} finally {
			JapeSession.close(hnd);
		}
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TFPFUN WHERE CODFUNC = 39801")).longValue());
	}
}
