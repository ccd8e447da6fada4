/*
 * Stores a jar built in memory as the file of module 5355, then asks the scheduled actions service
 * for that module's actions. The test expects only the class that implements ScheduledAction to be
 * listed, labelled with its simple class name.
 */
package br.com.meldaria.modelcore.custommodule;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;

import org.jdom.Element;
import org.junit.Test;

/** J355: the classes of a Java extension module, loaded from the jars stored with it. */
public class CustomModuleLoaderTest extends JobTestCase {

	@Test
	public void theModulesScheduledActionsAreFoundInItsStoredJar() throws Exception {
		sql("INSERT INTO TSIMOD (CODMODULO, DESCRMODULO) VALUES (5355, 'ROTINAS')");
		// The jar bytes go in through a prepared statement because they are binary, and the
		// connection and statement close at the end of the block.
		try (Connection conn = Jape.getSingleton().openConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO TSIJAR (CODMODULO, CODJAR, DESCRICAO, ARQUIVO) VALUES (5355, 1, 'rotinas.jar', ?)")) {
			ps.setBytes(1, jarWith("modulo5355.FechamentoDiario", "modulo5355.Utilitario"));
			ps.execute();
		}

		Element actions = callXml("ScheduledActionsSP.getAcoesAgendamento", "<modulo codModulo=\"5355\"/>").getChild("actions");
		assertEquals(1, actions.getChildren("action").size());
		assertEquals("modulo5355.FechamentoDiario", actions.getChild("action").getChildText("className"));
		assertEquals("FechamentoDiario", actions.getChild("action").getChildText("label"));
	}

	/** A jar with a scheduled action and a class that is none. */
	private static byte[] jarWith(String action, String other) throws Exception {
		// Javassist builds both classes in the default pool. Only the first gets the interface and
		// an empty onTime method, so the second is a class the service must leave out.
		ClassPool pool = ClassPool.getDefault();
		CtClass actionClass = pool.makeClass(action);
		actionClass.addInterface(pool.get("org.cuckoo.core.ScheduledAction"));
		actionClass.addMethod(CtNewMethod.make("public void onTime(org.cuckoo.core.ScheduledActionContext ctx) { }", actionClass));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(buf)) {
			for (CtClass c : new CtClass[] { actionClass, pool.makeClass(other) }) {
				// Entry names turn package dots into slashes and add .class, the layout class
				// loaders read from a jar.
				jar.putNextEntry(new JarEntry(c.getName().replace('.', '/') + ".class"));
				jar.write(c.toBytecode());
				jar.closeEntry();
			}
		}
		return buf.toByteArray();
	}
}
