/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread started
 * when the class loads. addTask appends to the shared queue under its lock and notifies. The
 * dispatcher takes the first task and runs it outside the lock, optionally inside a Jape session
 * and transaction. It then pauses 100 ms before taking the next task.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;

import java.util.ArrayList;
import java.util.List;

public class AsyncAction {

	private static List<AsyncTask> queue = new ArrayList<AsyncAction.AsyncTask>();

	//Thread executando o método de execução do "dispatcher"
	static {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					while(!Thread.currentThread().isInterrupted()) {
						AsyncTask toRun;
						synchronized(queue) {
							// The timed wait rechecks the queue every 5 seconds. An interruption
							// during wait or sleep exits through the outer catch and ends the
							// thread, after which queued tasks no longer run.
							while(queue.isEmpty()) {
								queue.wait(5000); //Qualquer chamada ao "notify" dá sequencia a execução
							} 
							toRun = queue.remove(0); //PEGA A 1a tarefa da lista
						}
						execTask(toRun);
						Thread.sleep(100);
					}
				} catch(Exception e) {
				}
			}
		} , "AsyncAction.executionThread").start();
	}
	
	private static void execTask(AsyncTask currentTask) {
		try {
			if (currentTask.useJapeSession) {
				execWithJape(currentTask);
			} else {
				currentTask.runnable.run();
			}
		} catch(Exception e) {
			System.out.println("Erro na execução da task " + currentTask.description);
			e.printStackTrace();
		}
		
	}

	private static void execWithJape(final AsyncTask task) throws Exception{
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			if (task.useTransaction) {
				hnd.execWithTX(new JapeSession.TXBlock() {  
					public void doWithTx() throws Exception {
						task.runnable.run();						
					}
				});
			} else {
				task.runnable.run();
			}
		} finally {
			JapeSession.close(hnd);
		}
		
	}

	public static void addTask(AsyncTask task) throws Exception{
		// setTaskBody must be called before adding the task.
		if (task.runnable==null) {
			throw new IllegalStateException("Task sem corpo de execução: " + task.description);
		}
		synchronized (queue) {
			queue.add(task);
			queue.notifyAll();
		}
	}


	public static boolean containsTaskQueued(String description) {
		// Only tasks still waiting are checked, because the running task has already been removed.
		for (AsyncTask asyncTask : queue) {
			if (asyncTask.description.equals(description))return true;
		}
		return false;
	}

	
	public static class AsyncTask{
		
		private String description;
		private boolean useJapeSession;
		private boolean useTransaction;
		
		private Runnable runnable;
		
		public AsyncTask(String description, boolean useJapeSession, boolean useTransaction) {
			this.description=description;
			// Requesting a transaction forces a Jape session, since only execWithJape opens one.
			this.useJapeSession = useJapeSession || useTransaction;
			this.useTransaction = useTransaction;
		}
		
		public void setTaskBody(Runnable runnable) {
			this.runnable=runnable;
		}
		
	}
}
