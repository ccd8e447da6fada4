/*
 * Queues three tasks under one key and waits on a latch that the last task releases. The test
 * expects the tasks to run in order, the failing middle task to end as DONE without stopping the
 * third, and the first task's row to be readable afterwards.
 */
package br.com.meldaria.modelcore.util;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** J343: the background task queue the services hand their after-work to. */
public class AsyncActionTest extends JobTestCase {

	@Test
	public void tasksRunInOrderInTheirOwnTransactionAndAFailureDoesNotStopTheQueue() throws Exception {
		// The task bodies add to the list while the test thread reads it, so it is a thread-safe
		// list.
		List<String> ran = new CopyOnWriteArrayList<String>();
		CountDownLatch done = new CountDownLatch(1);

		AsyncAction.AsyncTask write = new AsyncAction.AsyncTask("grava grupo 5343", true, true);
		write.setTaskBody(() -> {
			try {
				JapeFactory.dao("GrupoUsuario").create().set("CODGRUPO", new BigDecimal(5343)).set("NOMEGRUPO", "ASSINCRONO").save();
				ran.add("grava");
			} catch (Exception e) {
				// The DAO call throws checked exceptions, which are wrapped to leave the lambda
				// body.
				throw new IllegalStateException(e);
			}
		});
		AsyncAction.AsyncTask fail = new AsyncAction.AsyncTask("falha 5343", false, false);
		fail.setTaskBody(() -> {
			ran.add("falha");
			throw new IllegalStateException("falhou");
		});
		AsyncAction.AsyncTask last = new AsyncAction.AsyncTask("fim 5343", false, false);
		last.setTaskBody(() -> {
			ran.add("fim");
			done.countDown();
		});
		AsyncAction.addTask("runtime5343", write);
		AsyncAction.addTask("runtime5343", fail);
		AsyncAction.addTask("runtime5343", last);

		// The result of await is ignored; if the timeout passes, the list comparison below is what
		// fails.
		done.await(10, TimeUnit.SECONDS);
		assertEquals(List.of("grava", "falha", "fim"), ran);
		assertEquals(AsyncAction.AsyncTaskStatus.DONE, fail.getStatus());
		assertEquals("ASSINCRONO", value("SELECT NOMEGRUPO FROM TSIGRU WHERE CODGRUPO = 5343"));
	}
}
