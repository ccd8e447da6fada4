/*
 * Starts one new daemon thread for each submitted task, named from a generated id and the service
 * type. Each task is bracketed by the REINF work-in-progress counter of ControllerService: the
 * count is registered before the thread starts and unregistered in the thread's finally block.
 */
package br.com.meldaria.modelcore.reinf;

import com.meldaria.util.UIDGenerator;

/**
 * Executor para disparar o envio dos pacotes aos seus respectivos serviços, uma thread
 * por tarefa.
 */
public class EventThreadPoolExecutor {
	
	private ReinfService.ServiceType type;

	public EventThreadPoolExecutor(ReinfService.ServiceType type) {
		this.type = type;
	}
	
	public void enqueueTask(final Runnable task) {
        final String id = "Executor_" + UIDGenerator.getNextID() + "_" + type;
        Thread t = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		long start = System.currentTimeMillis();
        		try {
                    ReinfService.getInstance().printFromDebug("iniciando " + id);
                    task.run();
        		} catch (Throwable e) {
        			e.printStackTrace();
        			// The error is printed and rethrown, which ends only this task's thread; the
        			// finally block still unregisters the work and logs the elapsed time.
        			throw new RuntimeException(e);
        		} finally {
        			ControllerService.getInstance().unregistryWorkInProgress(type);
                    ReinfService.getInstance().printFromDebug("finalizando " + id + ": " + (System.currentTimeMillis() - start) + "(ms)");
        		}
        	}
        }, id);
        
        // The count goes up before t.start(), so the thread's decrement in finally can never run
        // before its own increment.
        ControllerService.getInstance().registryWorkInProgress(type);

        t.setDaemon(true);
        t.start();
	}
	
	public void shutdown() {
	}
}
