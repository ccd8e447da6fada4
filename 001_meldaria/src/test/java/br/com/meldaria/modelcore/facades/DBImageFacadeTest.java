/*
 * Looks up the DBImageFacade bean through JNDI and checks that loadImage answers the bytes of a
 * blob column unchanged.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.Collections;

import javax.naming.InitialContext;

import org.junit.Test;

public class DBImageFacadeTest extends JobTestCase {

	@Test
	public void loadImageAnswersTheBlobOfTheRowGivenByItsKey() throws Exception {
		sql("INSERT INTO TSIIMP (CODREL, NOME, LAYOUTSW) VALUES (18301, 'LOGO', X'89504E470D0A1A0A')");
		DBImageFacade facade = ((DBImageFacadeHome) new InitialContext().lookup(DBImageFacadeHome.JNDI_NAME)).create();
		// The entity name, the blob field name and a map from key column to value together pick
		// the TSIIMP row with CODREL 18301.
		byte[] image = facade.loadImage("FormatadorRelatorio", "LAYOUTSW", Collections.singletonMap("CODREL", "18301"));
		// The expected array lists the same eight bytes as the hex literal inserted above.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A }, image);
	}
}
