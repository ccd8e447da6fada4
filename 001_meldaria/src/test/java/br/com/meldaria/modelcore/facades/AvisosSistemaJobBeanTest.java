package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.util.Locale;

import org.junit.Test;

/**
 * J246: the registered system checks run in turn; the regional-settings check raises its notice on a server not in
 * pt_BR, and the language-package check raises its notice for a user whose language has no installed package.
 */
public class AvisosSistemaJobBeanTest extends JobTestCase {

	@Test
	public void raisesTheLocaleNoticeWhenTheServerIsNotInPortuguese() throws Exception {
		Locale padrao = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			ApplicationServer.runJobBean(AvisosSistemaJobBean.class.getName());
		} finally {
			Locale.setDefault(padrao);
		}
		assertEquals("S", value("SELECT TIPO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_LOCALE'"));
	}
	@Test
	public void raisesTheLanguagePackageNoticeForAUserWhoseLanguageHasNoPackage() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, LOCALE) VALUES (24601, 'INGLES24601', 0, 'en_US')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('DIASAVISOI18N', 0, 'I', 30)");
		System.setProperty("skw.version", "4.0");
		System.setProperty("skw.build.date", "2026-01-01 00:00:00");
		try {
			ApplicationServer.runJobBean(AvisosSistemaJobBean.class.getName());
			assertEquals("S", value("SELECT TIPO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_I18N'"));
		} finally {
			System.clearProperty("skw.version");
			System.clearProperty("skw.build.date");
			sql("DELETE FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_I18N'", "DELETE FROM TSIUSU WHERE CODUSU = 24601",
					"DELETE FROM TSIPAR WHERE CHAVE = 'DIASAVISOI18N'");
		}
	}
}
