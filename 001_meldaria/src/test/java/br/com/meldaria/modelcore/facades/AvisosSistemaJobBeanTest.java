package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.util.Locale;

import org.junit.Test;

/**
 * J246: the registered system checks run in turn; the regional-settings check raises its notice on a server not in
 * pt_BR, and the disabled-triggers check raises its own when the script update left a trigger disabled.
 */
public class AvisosSistemaJobBeanTest extends JobTestCase {

	@Test
	public void raisesTheLocaleNoticeWhenTheServerIsNotInPortuguese() throws Exception {
		Locale padrao = Locale.getDefault();
		Locale.setDefault(Locale.US);
		sql("INSERT INTO TSIDES_TRG (TRIGGER_NAME) VALUES ('TRG_INC_TGFCAB')");
		try {
			ApplicationServer.runJobBean(AvisosSistemaJobBean.class.getName());
		} finally {
			Locale.setDefault(padrao);
			sql("DELETE FROM TSIDES_TRG");
		}
		assertEquals("S", value("SELECT TIPO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_LOCALE'"));
		assertEquals("S", value("SELECT TIPO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_TRIGGERS_DES'"));
	}
}
