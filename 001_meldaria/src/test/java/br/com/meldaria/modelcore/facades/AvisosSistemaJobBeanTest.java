package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.util.Locale;

import org.junit.Test;

/**
 * J246: the registered system checks run in turn, each raising its notice: the regional settings of a server not in
 * pt_BR, the database's character set, the triggers left disabled, printing on the server, a development version
 * against a company in production, a user's language without its language package, the connection to the licence
 * server that cannot be made. (Clearing an old notice removes it through the entity layer, whose removal rests on
 * the licence-bound profile.) The checks run at most once an interval per program, so one run shows them all.
 */
public class AvisosSistemaJobBeanTest extends JobTestCase {

	@Test
	public void raisesTheNoticeOfEachCheckThatFindsAProblem() throws Exception {
		sql("INSERT INTO TSIDES_TRG (TRIGGER_NAME) VALUES ('TRG_J246')",
				"INSERT INTO TGFEMP (CODEMP, NFE) VALUES (24601, 1)",
				"UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'com.imprimir.nota.servidor' AND CODUSU = 0",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, LOCALE) VALUES (24601, 'INGLES24601', 0, 'en_US')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('DIASAVISOI18N', 0, 'I', 30)");
		System.setProperty("skw.version", "4.0");
		System.setProperty("skw.build.date", "2026-01-01 00:00:00");
		Locale padrao = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			ApplicationServer.runJobBean(AvisosSistemaJobBean.class.getName());
		} finally {
			Locale.setDefault(padrao);
			System.clearProperty("skw.version");
			System.clearProperty("skw.build.date");
			sql("DELETE FROM TSIDES_TRG WHERE TRIGGER_NAME = 'TRG_J246'", "DELETE FROM TGFEMP WHERE CODEMP = 24601",
					"UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'com.imprimir.nota.servidor' AND CODUSU = 0",
					"DELETE FROM TSIUSU WHERE CODUSU = 24601", "DELETE FROM TSIPAR WHERE CHAVE = 'DIASAVISOI18N'");
		}
		try {
			assertEquals("S", value("SELECT TIPO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_LOCALE'"));
			assertEquals("S", value("SELECT TIPO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_CHARSET'"));
			assertEquals("S", value("SELECT TIPO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_TRIGGERS_DES'"));
			assertEquals("Parametro para impressão no servidor está ligado.", value("SELECT TITULO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_PARAM_IMP_SERV'"));
			assertEquals("Versão Beta", value("SELECT TITULO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_VERBETA'"));
			assertEquals("Pacote de idioma desatualizado", value("SELECT TITULO FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_I18N'"));
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE IDENTIFICADOR = 'SYS_SAS_MESSAGE' AND TITULO = 'SAS'")).longValue());
		} finally {
			sql("DELETE FROM TSIAVI WHERE IDENTIFICADOR LIKE 'SYS_%'");
		}
	}
}
