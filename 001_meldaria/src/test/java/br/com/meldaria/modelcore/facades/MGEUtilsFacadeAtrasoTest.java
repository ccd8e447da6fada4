package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

/** J103: the partner's overdue check, the net open debt due before the partner's days of tolerance. */
public class MGEUtilsFacadeAtrasoTest extends JobTestCase {

	@Test
	public void overdueOfThePartnerIsItsNetOpenDebtDueBeforeItsTolerance() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TOLERINADIMP) VALUES (10311, 'DEVEDOR', 5)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (10311, 1, 10311, TRUNC(SYSDATE) - 30, 120, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (10312, 1, 10311, TRUNC(SYSDATE) - 20, 30, -1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (10313, 1, 10311, TRUNC(SYSDATE) - 2, 500, 1, 'N')");
		MGEUtilsFacade facade = ((MGEUtilsFacadeHome) new InitialContext().lookup(MGEUtilsFacadeHome.JNDI_NAME)).create();
		Map<?, ?> atraso = facade.validarAtrasoParceiro(10311, 0);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 30 * 86400000L)), atraso.get("data"));
		assertEquals(90.0, ((Double) atraso.get("valor")).doubleValue(), 0.001);
	}
}
