/*
 * Sends queries enciphered with a fresh AES key to the alert service and checks the hasData answer
 * for a row that exists and one that does not, and the refusal of a statement that writes.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J130: a management alert's enciphered query answers whether it finds rows. */
public class ManagementAlertsSPTest extends JobTestCase {

	@Test
	public void answersWhetherTheAlertQueryFindsRows() throws Exception {
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (13001, 'ALERTA')");
		assertTrue(hasData("SELECT CODTAB FROM TGFNTA WHERE CODTAB = 13001"));
		assertFalse(hasData("SELECT CODTAB FROM TGFNTA WHERE CODTAB = 13002"));
		// a query that writes is refused
		assertTrue(alerta("DELETE FROM TGFNTA WHERE CODTAB = 13001", 0).get("statusMessage").getAsString().contains("Permitido apenas a execução de consultas"));
	}

	private static boolean hasData(String query) throws Exception {
		// Expects status 1 and reads the boolean hasData from responseBody.
		return alerta(query, 1).getAsJsonObject("responseBody").get("hasData").getAsBoolean();
	}

	private static JsonObject alerta(String query, int status) throws Exception {
		// Each call generates its own key, enciphers the query under the provider's default AES
		// transformation and sends both ciphertext and raw key Base64-encoded, the key as alertId.
		SecretKey key = KeyGenerator.getInstance("AES").generateKey();
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		String criteria = Base64.getEncoder().encodeToString(cipher.doFinal(query.getBytes(StandardCharsets.UTF_8)));
		return call("ManagementAlertsSP.executeCriteria", "{\"criteria\":\"" + criteria + "\",\"alertId\":\""
				+ Base64.getEncoder().encodeToString(key.getEncoded()) + "\"}", status);
	}
}
