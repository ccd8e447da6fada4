/*
 * Covers the SystemUtilSP and SystemUtilsSP services: reading screen settings, checking CNPJ/CPF
 * digits, saving and reading parameters, testing an FTP setting, finding the signed-in employee,
 * saving file numbering controls, loading the services' log and listing NF-e certificates about to
 * expire. Each test seeds rows with sql, calls a service by name with an XML body through callXml,
 * and checks the answered element or a row read back with value. Most tests undo their rows in a
 * finally block so the shared database and parameter cache are left as they were. The FTP and
 * certificate tests build their files under target, and the certificate test points a system
 * property at that folder only for the call.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.nfe.util.CryptUtil;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalFtp;
import br.com.meldaria.ws.HttpServiceBroker;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.Test;

/** J237: a screen configuration is answered for the user, falling back to the one shared by all users. */
public class SystemUtilsSPTest extends JobTestCase {

	/**
	 * Only a row with CODUSU 0 is stored, while the request names user 23701, who has no row of
	 * their own. An answer of colunas 3 can therefore only come from the shared row.
	 */
	@Test
	public void answersTheSharedConfigurationWhenTheUserHasNone() throws Exception {
		sql("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('tela.23701', 'T', 0, '<grade colunas=\"3\"/>')");
		// The CONFIG column holds XML text, and the answer carries it as parsed elements, so the
		// grade child can be read directly.
		Element grade = callXml("SystemUtilSP.getConf", "<config chave=\"tela.23701\" tipo=\"T\" usuario=\"23701\"/>").getChild("grade");
		assertEquals("3", grade.getAttributeValue("colunas"));
	}

	/** A CNPJ or CPF is valid only with its check digits right. */
	@Test
	public void checksTheDigitsOfACnpjOrCpf() throws Exception {
		// The second number differs from the first only in its last digit, 1 becoming 2, and that
		// alone turns the answer from true to false. This shows the check digits decide validity.
		// The 14-digit value is checked as a CNPJ.
		assertEquals("true", callXml("SystemUtilSP.validadorCpfCnpj", "<param cgcCpf=\"11222333000181\"/>").getChildText("valido"));
		assertEquals("false", callXml("SystemUtilSP.validadorCpfCnpj", "<param cgcCpf=\"11222333000182\"/>").getChildText("valido"));
		// An 11-digit value goes through the CPF check instead.
		assertEquals("true", callXml("SystemUtilSP.validadorCpfCnpj", "<param cgcCpf=\"11144477735\"/>").getChildText("valido"));
	}

	/** A parameter saved from the preferences screen is answered with its new value. */
	@Test
	public void answersAParameterAsSaved() throws Exception {
		try {
			// The parameter is saved as type I, with its value sent as the text 23702. It is then
			// read back through the getter, so the test covers both services working together.
			callXml("SystemUtilSP.saveMGECoreParameters", "<params><parameter name=\"com.gol.qtd.marcas\" type=\"I\" description=\"marcas\" text=\"23702\"/></params>");
			assertEquals("23702", callXml("SystemUtilSP.getMGECoreParameters", "<params><param name=\"com.gol.qtd.marcas\"/></params>").getChild("params")
					.getChild("param").getAttributeValue("value"));
		} finally {
			// The row is deleted before the caches are cleared. If the caches were left as they
			// are, later tests could still get the saved value from memory even though the row is
			// gone.
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'com.gol.qtd.marcas' AND CODUSU = 0");
			br.com.meldaria.parameter.client.ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** The FTP test signs in with the typed setting, writes a file in the sending folder and removes it. */
	@Test
	public void testsTheFtpSettingInItsSendingFolder() throws Exception {
		// The absolute envio folder is the sending folder. Its parent becomes the FTP root, which
		// is why the request's pastaEnvio is /envio.
		File envio = new File("target/ftp-23703/envio").getAbsoluteFile();
		envio.mkdirs();
		// The local server accepts only this user and password, so the request must send the same
		// pair. Try-with-resources shuts the server down before the folder is checked.
		try (LocalFtp ftp = new LocalFtp(envio.getParentFile(), "edz", "senha-edz")) {
			// The address is the loopback host plus the port the local server actually bound.
			Element body = callXml("SystemUtilsSP.testarConfiguracoes", "<param endereco=\"127.0.0.1:" + ftp.getPort()
					+ "\" usuftp=\"edz\" senhaftp=\"senha-edz\" criptografarSenha=\"true\" pastaEnvio=\"/envio\"/>");
			// A missing mensagem attribute means the test sign-in, write and removal all
			// succeeded.
			assertNull(body.getAttributeValue("mensagem"));
		}
		// An empty listing shows that the file written during the check was also removed.
		assertArrayEquals(new String[0], envio.list());
	}

	/** The signed-in user's employee record is answered with its job title and department. */
	@Test
	public void answersTheSignedInEmployee() throws Exception {
		// Referenced rows, the department and the job title, are inserted before the employee row
		// that points to them. Signed-in user 0 is then linked to that employee.
		sql("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (23704, 'VENDAS')", "INSERT INTO TFPFCO (CODFUNCAO, DESCRFUNCAO) VALUES (23704, 'GERENTE')",
				"INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODDEP, CODFUNCAO) VALUES (1, 23704, 'FULANO', 23704, 23704)",
				"UPDATE TSIUSU SET CODFUNC = 23704 WHERE CODUSU = 0");
		try {
			Element funcionario = callXml("SystemUtilsSP.getFuncionarioLogado", "<param/>").getChild("funcionario");
			assertEquals("GERENTE", funcionario.getAttributeValue("funcao"));
			assertEquals("VENDAS", funcionario.getChild("departamento").getAttributeValue("descricao"));
		} finally {
			// Cleanup runs in reverse order: the user is unlinked first, then the employee is
			// removed before the department and job title it references.
			sql("UPDATE TSIUSU SET CODFUNC = NULL WHERE CODUSU = 0", "DELETE FROM TFPFUN WHERE CODFUNC = 23704",
					"DELETE FROM TFPFCO WHERE CODFUNCAO = 23704", "DELETE FROM TFPDEP WHERE CODDEP = 23704");
		}
	}

	/** A file's numbering control is saved for company 1 with its pad's last number, and listed by the file's name. */
	@Test
	public void savesAndListsTheNumberingControlsOfAFile() throws Exception {
		try {
			// NEW true makes the service insert a new control. ULTNOTATALAO 50 is the pad's last
			// number that is checked below.
			callXml("SystemUtilsSP.saveControleArquivo", "<controle NEW=\"true\" ARQUIVO=\"ARQ23705\" NOMEARQ=\"arq\" ULTCOD=\"5\" ULTNOTATALAO=\"50\""
					+ " IMPNOTA=\"S\" MODNOTAFIS=\"1\" TIPOIMPRESSORA=\"M\" AUTOMATICO=\"N\"/>");
			assertEquals("M", callXml("SystemUtilsSP.getControlesDoArquivo", "<nomeArquivo>ARQ23705</nomeArquivo>").getChild("controle").getAttributeValue("TIPOIMPRESSORA"));
			// value answers a Number whose exact type is not fixed, so it is narrowed with
			// intValue. The row is looked up for company 1.
			assertEquals(50, ((Number) value("SELECT ULTNOTATALAO FROM TGFNUM WHERE ARQUIVO = 'ARQ23705' AND CODEMP = 1")).intValue());
		} finally {
			sql("DELETE FROM TGFNUM WHERE ARQUIVO = 'ARQ23705'");
		}
	}

	/** The services' log of a day is read into TSISRVLOG, one row per call, in place of the day's rows. */
	@Test
	public void keepsTheServicesLogOfADay() throws Exception {
		// The log file sits in the broker's log folder and is named after the day being loaded.
		File log = new File(HttpServiceBroker.SWLOG_SERVICEFOLDER, "sw-servicecall-20260107.log");
		// mkdirs answers true only when it created the folder. The result is kept so cleanup
		// removes the folder only if this test made it.
		boolean novaPasta = log.getParentFile().mkdirs();
		// Two calls are written, one per line, with spent times of 12 and 30 as each line's last
		// field.
		Files.write(log.toPath(), "SystemUtilsSP.isAlive;1767744000000;12\nSystemUtilsSP.getConf;1767744001000;30\n".getBytes());
		try {
			// An older row with a spent time of 1 already exists for the same day. After loading,
			// the sum must be 12 + 30 = 42 and not 43, which shows the day's rows are replaced
			// rather than added to.
			sql("INSERT INTO TSISRVLOG (DTLOG, SERVICO, DTEXEC, TEMPOGASTO) VALUES (DATE '2026-01-07', 'ANTIGO', DATE '2026-01-07', 1)");
			// The day is sent in day/month/year form and must match the day in the log file's
			// name.
			callXml("SystemUtilsSP.persistirLogServicos", "<logDates><date>07/01/2026</date></logDates>");
			assertEquals(42L, ((Number) value("SELECT SUM(TEMPOGASTO) FROM TSISRVLOG WHERE DTLOG = DATE '2026-01-07'")).longValue());
		} finally {
			sql("DELETE FROM TSISRVLOG WHERE DTLOG = DATE '2026-01-07'");
			// The file is deleted in every case, and the folder only when this test created it.
			log.delete();
			if (novaPasta) {
				log.getParentFile().delete();
			}
		}
	}

	/** Of the NF-e certificates, those that expire within the parameter's days (30) are listed. */
	@Test
	public void listsTheCertificatesAboutToExpire() throws Exception {
		File config = new File("target/sannfe-23706").getAbsoluteFile();
		// The previous value is kept so the finally block can put it back, or clear it if there
		// was none.
		String configAnterior = System.getProperty("sannfe.config.dir");
		System.setProperty("sannfe.config.dir", config.getPath());
		StringBuilder registro = new StringBuilder("<certificados>");
		// Two certificates are made, one valid for 10 days and one for 3650. With a 30-day window
		// only the first should be listed.
		for (String[] c : new String[][] { { "23706000000110", "10" }, { "23706000000220", "3650" } }) {
			File pfx = new File(config, "certificados/c" + c[0] + ".pfx");
			pfx.getParentFile().mkdirs();
			// Any keystore left from an earlier run is deleted first, because keytool refuses to
			// add an alias that already exists.
			pfx.delete();
			// An exit code of 0 is asserted so a failed key generation stops the test here. The CN
			// carries the CNPJ after its prefix.
			assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "nfe", "-keyalg", "RSA", "-validity", c[1],
					"-dname", "CN=EMPRESA:" + c[0], "-storetype", "PKCS12", "-keystore", pfx.getPath(), "-storepass", "senha-23706").inheritIO().start().waitFor());
			// Each entry gives the CNPJ, the file name and the keystore password encrypted with
			// CryptUtil. The service reads these from certificados.xml.
			registro.append("<certificado cnpj=\"").append(c[0]).append("\" filename=\"").append(pfx.getName()).append("\" passw=\"")
					.append(new CryptUtil().encrypt("senha-23706")).append("\"/>");
		}
		Files.write(new File(config, "certificados.xml").toPath(), registro.append("</certificados>").toString().getBytes());
		try {
			Element certificados = callXml("SystemUtilsSP.getCertAhExpirarSanNFe", "<param/>").getChild("certificados");
			// Exactly one certificate must be listed, the 10-day one, and it is marked as not yet
			// expired.
			assertEquals(1, certificados.getChildren().size());
			assertEquals("23706000000110", certificados.getChild("certificado").getAttributeValue("cnpj"));
			assertEquals("false", certificados.getChild("certificado").getAttributeValue("expirado"));
		} finally {
			// The property is restored to its earlier state so other tests see the configuration
			// they expect.
			if (configAnterior == null) {
				System.clearProperty("sannfe.config.dir");
			} else {
				System.setProperty("sannfe.config.dir", configAnterior);
			}
		}
	}
}
