package br.com.meldaria.modelcore.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.modelcore.evo.remoteparamcontrol.CoreRuntimeParameter;
import br.com.meldaria.test.JobTestCase;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** J334: the node services the cluster framework starts when this node connects. */
public class ClusterServerListenerImplTest extends JobTestCase {

	@Test
	public void onConnectingTheNodeIsElectedToRunTheJobsAndAnswersClusterEvents() throws Exception {
		final CountDownLatch jobsStarted = new CountDownLatch(1);
		// as the host's cluster set-up does: the listener, with what starts the jobs on the elected node
		ClusterFactory.getServerInstance().addServerListener(new ClusterServerListenerImpl(jobsStarted::countDown));
		ClusterFactory.getServerInstance().connect();

		assertTrue(jobsStarted.await(10, TimeUnit.SECONDS));
		String runner = (String) value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'CLUJOBEXECTR' AND CODUSU = 0");
		assertTrue(runner, runner.startsWith(ManagementFactory.getRuntimeMXBean().getName() + ":"));

		Event.build().setAction("runtimeParamOp").putParam("name", "runtime.test.5334").putParam("value", "S").putParam("type", "L").post();
		assertEquals(Boolean.TRUE, CoreRuntimeParameter.getInstance().getParameter("runtime.test.5334"));
	}
}
