/*
 * Each test seeds rows with sql, calls a store service through the call or callXml helpers
 * inherited from JobTestCase, and checks the answer or the tables afterwards. Every test uses its
 * own key range, and most delete their rows in a finally block so that a failed assertion leaves
 * nothing behind. The publishing test starts a JDK HttpServer on the loopback address to stand in
 * for the store endpoint. It sets the store.environment system property to LOCAL before the call,
 * so the upload reaches that server, and it records the names of the zip entries it receives.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Element;
import org.junit.Test;

/** J195: the store lists the packages installed here and the kind of database they must fit, warns of a package item that the
 * package's kind does not accept, offers the approved free packages of a kind, publishes a package with its items to the
 * store (here on this machine) and uninstalls the objects that a package's installation log names. */
public class MeldariaStoreSPTest extends JobTestCase {

	@Test
	public void listsTheInstalledPackagesAndTheDatabaseKind() throws Exception {
		// Seeds one installed-package history row; its key PKG-19501 must appear somewhere in the
		// pacotesInstalados string of the answer.
		sql("INSERT INTO TSSHIS (CODHIS, CHAVESS, NOMEPAC, STATUS) VALUES (19501, 'PKG-19501', 'Pacote', 'S')");
		JsonObject response = call("MeldariaStoreSP.retornaPacotesInstaladosV2", "{}");
		assertTrue(response.toString(), response.get("pacotesInstalados").getAsString().contains("PKG-19501"));
		// banco names the database kind the packages must fit, and the test database is expected
		// to answer ORACLE.
		assertEquals("ORACLE", response.get("banco").getAsString());
	}

	@Test
	public void warnsOfAnItemThatThePackageKindDoesNotAccept() throws Exception {
		// A package of kind AP with one item of type P is the case the validation flags; the same
		// package with its item switched to type D must raise no alert.
		sql("INSERT INTO TSSPAC (NUPAC, NOMEPAC, TIPOPAC) VALUES (229001, 'Pacote', 'AP')",
				"INSERT INTO TSSITP (NUPAC, SEQITP, TIPO, NOMEITEM) VALUES (229001, 1, 'P', 'Item')");
		try {
			Element alerta = callXml("MeldariaStoreSP.validatePackage", "<params nuPac=\"229001\"/>").getChild("hasAlertValidation");
			assertEquals("true", alerta.getAttributeValue("hasAlert"));
			// Only the item's type changes between the two calls, so the flip of hasAlert from
			// true to false comes from that type alone.
			sql("UPDATE TSSITP SET TIPO = 'D' WHERE NUPAC = 229001");
			alerta = callXml("MeldariaStoreSP.validatePackage", "<params nuPac=\"229001\"/>").getChild("hasAlertValidation");
			assertEquals("false", alerta.getAttributeValue("hasAlert"));
		} finally {
			sql("DELETE FROM TSSITP WHERE NUPAC = 229001", "DELETE FROM TSSPAC WHERE NUPAC = 229001");
		}
	}

	@Test
	public void listsOnlyTheApprovedFreePackagesOfTheKind() throws Exception {
		// Both packages are approved and of kind DASHBOARD and differ only in IS_GRATIS, so the
		// single package expected back, PKG-229002, shows that a paid package is filtered out even
		// when it is approved.
		sql("INSERT INTO TSSPCT (CHAVE, PACOTEID, NOME, TIPO, HOMOLOGADO, IS_GRATIS) VALUES ('PKG-229002', '229002', 'Gratis', 'DASHBOARD', 1, 1),"
				+ " ('PKG-229003', '229003', 'Pago', 'DASHBOARD', 1, 0)");
		try {
			JsonObject resposta = call("MeldariaStoreSP.listarSolucoes", "{\"tipo\":\"DASHBOARD\"}");
			assertEquals(1, resposta.getAsJsonArray("pacotes").size());
			assertEquals("PKG-229002", resposta.getAsJsonArray("pacotes").get(0).getAsJsonObject().get("chave").getAsString());
		} finally {
			sql("DELETE FROM TSSPCT WHERE CHAVE IN ('PKG-229002', 'PKG-229003')");
		}
	}

	@Test
	public void publishesThePackageWithItsItemsToTheStore() throws Exception {
		sql("INSERT INTO TSSPAC (NUPAC, NOMEPAC, TIPOPAC) VALUES (229004, 'Pacote', 'D')",
				"INSERT INTO TSSITP (NUPAC, SEQITP, TIPO, NOMEITEM, SCRIPT_BD) VALUES (229004, 1, 'S', 'Script', 'SELECT 1 FROM DUAL')");
		final List<String> entradas = new ArrayList<>();
		// Set before the call so the publish goes to the loopback server below; the property is
		// process-wide and stays set after the test.
		System.setProperty("store.environment", "LOCAL");
		// Port 8880 is fixed, so the test cannot start if another process already holds that port.
		HttpServer loja = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8880), 0);
		// Every path answers with a success XML body; only /rest/PkgUpload is read as a zip and
		// answered with the JSON that carries pacoteId.
		loja.createContext("/", troca -> {
			byte[] corpo = "<r success=\"true\"/>".getBytes(StandardCharsets.UTF_8);
			if (troca.getRequestURI().getPath().equals("/rest/PkgUpload")) {
				// The whole request body is buffered before it is unzipped, and entry names are
				// appended in the order they appear in the zip, which the list assertion below
				// depends on.
				try (InputStream in = troca.getRequestBody(); ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(in.readAllBytes()))) {
					for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
						entradas.add(e.getName());
					}
				}
				corpo = "{\"email\":\"autor@teste.local\",\"pacoteId\":\"229004\"}".getBytes(StandardCharsets.UTF_8);
			}
			// The length sent in the headers is taken from corpo after the path choice, so it
			// matches whichever body is written.
			troca.sendResponseHeaders(200, corpo.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(corpo);
			}
		});
		loja.start();
		try {
			Element resposta = callXml("MeldariaStoreSP.publicarPacote", "<params nuPac=\"229004\" email=\"autor@teste.local\" senha=\"x\" idParceiro=\"1\" tipoPac=\"D\"/>");
			assertEquals("229004", resposta.getAttributeValue("pacoteId"));
			// One script item yields one entry, template0, followed by metadata.xml.
			assertEquals("[template0, metadata.xml]", entradas.toString());
		} finally {
			// stop(0) closes the server at once, freeing port 8880 before the rows are removed.
			loja.stop(0);
			sql("DELETE FROM TSSITP WHERE NUPAC = 229004", "DELETE FROM TSSPAC WHERE NUPAC = 229004");
		}
	}

	@Test
	public void uninstallsThePackageObjectsItsLogNames() throws Exception {
		// The log row ties the installed package, through CHAVESS and CODHIS, to a Dashboard
		// object whose key PKREG is 229005, which matches the TSIDSB row seeded last.
		sql("INSERT INTO TSSHIS (CODHIS, CHAVESS, NOMEPAC, STATUS) VALUES (229005, 'PKG-229005', 'Pacote', 'S')",
				"INSERT INTO TSSLOG (CODLOG, CHAVESS, NOMEINSREG, PKREG, CODHIS) VALUES (229005, 'PKG-229005', 'Dashboard', '229005', 229005)",
				"INSERT INTO TSIDSB (NUDSB) VALUES (229005)");
		try {
			assertTrue(call("MeldariaStoreSP.desinstalarPacote", "{\"CHAVESS\":\"PKG-229005\"}").get("deletado").getAsBoolean());
			// The three counts are summed in one query: the dashboard, its log row and the history
			// row must all be gone, and any leftover makes the total non-zero.
			assertEquals(0, ((Number) value("SELECT (SELECT COUNT(*) FROM TSIDSB WHERE NUDSB = 229005) + (SELECT COUNT(*) FROM TSSLOG WHERE CODLOG = 229005)"
					+ " + (SELECT COUNT(*) FROM TSSHIS WHERE CODHIS = 229005) FROM DUAL")).intValue());
		} finally {
			// Runs even if the uninstall fails, deleting the object and log rows before the
			// history row.
			sql("DELETE FROM TSIDSB WHERE NUDSB = 229005", "DELETE FROM TSSLOG WHERE CODLOG = 229005", "DELETE FROM TSSHIS WHERE CODHIS = 229005");
		}
	}
}
