package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalFtp;

import com.meldaria.util.PasswordFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * J105: the partners waiting to be sent to the EDZ service have their state and CNPJ written to a file that is
 * uploaded to the service's FTP folder (parameter mge.config.ftp.edz, here an FTP server on this machine, its password
 * stored ciphered); marking them as sent ends at the application profile (the partner's save asks whether the checkout
 * is installed).
 */
public class EnviadorArquivoEDZJobBeanTest extends JobTestCase {

	@Test
	public void uploadsThePendingPartnersAndEndsAtTheApplicationProfileMarkingThemSent() throws Exception {
		File raiz = new File("target/ftp-j105").getAbsoluteFile();
		new File(raiz, "edz/envio").mkdirs();
		for (File anterior : new File(raiz, "edz/envio").listFiles()) {
			anterior.delete();
		}
		try (LocalFtp ftp = new LocalFtp(raiz, "edz", "senha-edz")) {
			sql("MERGE INTO TSIUFS (CODUF, UF) KEY (CODUF) VALUES (10501, 'MG')",
					"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (10501, 'CIDADE 10501', 10501)",
					"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, IDENTINSCESTAD, CODCID, STATUSEDZ) VALUES (10501, 'ENVIO EDZ', '11222333000181', '062.307.904/0081', 10501, 'P')",
					"UPDATE TSIPAR SET TEXTO = '127.0.0.1:" + ftp.getPort() + "@edz:" + PasswordFormat.cryptSmtpPassword("senha-edz") + "' WHERE CHAVE = 'mge.config.ftp.edz' AND CODUSU = 0",
					"UPDATE TSIPAR SET TEXTO = 'edz/envio' WHERE CHAVE = 'mge.pasta.envio.arquivo.edz' AND CODUSU = 0",
					"DELETE FROM TGFNUM WHERE ARQUIVO = 'CONTADOR_EDZ'");
			try {
				ApplicationServer.runJobBean(EnviadorArquivoEDZJobBean.class.getName());
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Erro ao inicializar profile Meldaria"));
			} finally {
				sql("UPDATE TSIPAR SET TEXTO = NULL WHERE CHAVE IN ('mge.config.ftp.edz', 'mge.pasta.envio.arquivo.edz') AND CODUSU = 0",
						"DELETE FROM TGFPAR WHERE CODPARC = 10501", "DELETE FROM TSICID WHERE CODCID = 10501", "DELETE FROM TSIUFS WHERE CODUF = 10501");
			}
		}
		File enviado = new File(raiz, "edz/envio/EDZCNPJ" + new SimpleDateFormat("yyyyMM").format(new Date()) + "1.txt");
		assertArrayEquals(new String[] { enviado.getName() }, new File(raiz, "edz/envio").list());
		assertEquals("MG;11222333000181;0623079040081", new String(Files.readAllBytes(enviado.toPath()), StandardCharsets.ISO_8859_1));
	}
}
