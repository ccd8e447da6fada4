/*
 * Round-trips a database-script package item. The "S" exporter turns the item into a template, and
 * the "S" installer takes that template, runs the script and records it in TSSLOG. A second
 * installer, set to another database type, gets raw script bytes and neither runs nor logs them.
 */
package br.com.meldaria.modelcore.snkstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** J348: a store package's database-script item, exported when the package is published and installed on another base. */
public class SSScriptBDInstallerTest extends JobTestCase {

	@Test
	public void theScriptPublishedRunsOnInstallAndIsLoggedWhenItIsForThisDatabase() throws Exception {
		// the package item as the publication reads it
		DynamicVOPojo item = new DynamicVOPojo("ItensPacote");
		item.setProperty("TIPO", "S");
		item.setProperty("SCRIPT_BD", "CREATE TABLE TESTE5348 (ID NUMBER(10))".toCharArray());
		byte[] template = SSTemplateExporter.EXPORTERS.get("S").export(item);

		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		// The installer class comes from the INSTALLERS registry and is built through its
		// six-argument constructor, the same path a registry lookup takes.
		SSScriptBDInstaller anyBase = (SSScriptBDInstaller) SSTemplateInstaller.INSTALLERS.get("S")
				.getConstructor(EntityFacade.class, BigDecimal.class, String.class, String.class, String.class, String.class)
				.newInstance(facade, BigDecimal.ZERO, "PKG5348", "1", "Tabela de teste", "5348");
		// With type "A" the script runs on this base.
		anyBase.setTipoBD("A");
		anyBase.install(template);

		// A count of 0 from the new table proves that the CREATE ran and that the table is empty.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TESTE5348")).intValue());
		// The log keeps the script text as PKREG, under the insert name ScriptBD.
		assertEquals("CREATE TABLE TESTE5348 (ID NUMBER(10))", value("SELECT PKREG FROM TSSLOG WHERE CHAVESS = 'PKG5348' AND NOMEINSREG = 'ScriptBD'"));
		assertEquals("Tabela de teste", value("SELECT NOMEITE FROM TSSLOG WHERE CHAVESS = 'PKG5348'"));

		// a script for the other database is neither run nor logged
		SSScriptBDInstaller otherBase = new SSScriptBDInstaller(facade, BigDecimal.ZERO, "PKG5348M", "1", "Outra base", "5348");
		otherBase.setTipoBD("M");
		// The script bytes are passed directly as the template.
		otherBase.install("CREATE TABLE TESTE5348M (ID NUMBER(10))".getBytes("ISO-8859-1"));
		// No such table in INFORMATION_SCHEMA means the script did not run.
		assertNull(value("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'TESTE5348M'"));
		assertNull(value("SELECT CHAVESS FROM TSSLOG WHERE CHAVESS = 'PKG5348M'"));
	}
}
