package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalFtp;

import com.meldaria.util.PasswordFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * J104: the EDZ return files in the service's FTP folder (parameter mge.config.ftp.edz, here an FTP server on this
 * machine, its password stored ciphered) are read; the partner named in a record is updated with the record's return,
 * and that save ends at the application profile (the partner's save asks whether the checkout is installed).
 */
public class BuscadorArquivoEDZJobBeanTest extends JobTestCase {

	@Test
	public void theReturnedRecordsPartnerSaveEndsAtTheApplicationProfile() throws Exception {
		File raiz = new File("target/ftp-j104").getAbsoluteFile();
		File retorno = new File(raiz, "edz/retorno");
		retorno.mkdirs();
		new File(raiz, "edz/envio").mkdirs();
		for (File anterior : retorno.listFiles()) {
			anterior.delete();
		}
		// a bad-cheque record (CCF) of the partner's CNPJ: bank 1, branch 1234, two returned cheques, the last on 2026-04-20
		String ccf = "03" + "000001" + "11222333000181" + "001" + "1234" + "02" + String.format("%-40s", "EMITENTE 10401") + "12" + "00002" + "20260420";
		Files.write(new File(retorno, "EDZCNPJ20260410401.ret").toPath(), (ccf + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		try (LocalFtp ftp = new LocalFtp(raiz, "edz", "senha-edz")) {
			sql("INSERT INTO OCORRENCIAPARCEIRO (CODOCC, DESCROCC, IDREGISTRO, SITPARC, PADRAO) VALUES (10401, 'SEM CHEQUES DEVOLVIDOS', '3', 1, 'S')",
					"INSERT INTO OCORRENCIAPARCEIRO (CODOCC, DESCROCC, IDREGISTRO, SITPARC, PADRAO) VALUES (10402, 'CHEQUES DEVOLVIDOS', '3', -1, 'S')",
					"INSERT INTO TSICID (CODCID, NOMECID) VALUES (10401, 'CIDADE 10401')",
					"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, STATUSEDZ, CODCID) VALUES (10401, 'BUSCA EDZ', '11222333000181', 'E', 10401)",
					"UPDATE TSIPAR SET TEXTO = '127.0.0.1:" + ftp.getPort() + "@edz:" + PasswordFormat.cryptSmtpPassword("senha-edz") + "' WHERE CHAVE = 'mge.config.ftp.edz' AND CODUSU = 0",
					"UPDATE TSIPAR SET TEXTO = 'edz/retorno' WHERE CHAVE = 'mge.pasta.busca.arquivo.edz' AND CODUSU = 0",
					"UPDATE TSIPAR SET TEXTO = 'edz/envio' WHERE CHAVE = 'mge.pasta.envio.arquivo.edz' AND CODUSU = 0");
			try {
				ApplicationServer.runJobBean(BuscadorArquivoEDZJobBean.class.getName());
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Erro ao inicializar profile Meldaria"));
			} finally {
				sql("UPDATE TSIPAR SET TEXTO = NULL WHERE CHAVE IN ('mge.config.ftp.edz', 'mge.pasta.busca.arquivo.edz', 'mge.pasta.envio.arquivo.edz') AND CODUSU = 0",
						"DELETE FROM TGFPAR WHERE CODPARC = 10401", "DELETE FROM TSICID WHERE CODCID = 10401", "DELETE FROM OCORRENCIAPARCEIRO WHERE CODOCC IN (10401, 10402)");
				// the run cached the values it read, and the reset above passes by the listener that would drop them
				ParameterManagerFactory.getInstance().clearAllCaches();
			}
		}
	}
}
