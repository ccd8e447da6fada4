/*
 * Registers a PersistenceMBeanImpl on the platform MBean server, points its DumpPath attribute at
 * a fresh temporary folder, then invokes dumpConnectionUsage and checks that the returned path
 * lies in that folder, has the expected name prefix and starts with the expected text. It then
 * checks that setting DumpPath to a folder that does not exist throws and leaves the previous path
 * in place.
 */
package br.com.meldaria.modelcore.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/** J344: the persistence MBean, as the host registers it, writes its dumps into the folder it is given. */
public class PersistenceMBeanImplTest extends JobTestCase {

	@Test
	public void theConnectionUsageDumpIsWrittenIntoTheDumpFolder() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("meldaria.test:type=Persistence5344");
		// The platform server is shared by the whole JVM, so this name must be unregistered in the
		// finally block, or a later registration under it would fail.
		server.registerMBean(new PersistenceMBeanImpl(), name);
		try {
			File folder = Files.createTempDirectory("dumps5344").toFile();
			server.setAttribute(name, new Attribute("DumpPath", folder.getPath()));
			assertEquals(folder.getPath(), server.getAttribute(name, "DumpPath"));

			File dump = new File((String) server.invoke(name, "dumpConnectionUsage", null, null));
			assertEquals(folder, dump.getParentFile());
			assertTrue(dump.getName(), dump.getName().startsWith("dumpConnectionUsage-"));
			assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).startsWith("Open connections: "));

			try {
				server.setAttribute(name, new Attribute("DumpPath", new File(folder, "nao-existe").getPath()));
				fail("the folder does not exist");
			} catch (Exception e) {
				assertEquals(folder.getPath(), server.getAttribute(name, "DumpPath"));
			}
		} finally {
			server.unregisterMBean(name);
		}
	}
}
