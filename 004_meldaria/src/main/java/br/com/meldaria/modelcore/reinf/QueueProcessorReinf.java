/*
 * A single daemon thread repeatedly waits for the server to be READY, then runs a cycle inside a
 * JapeSession transaction once the scheduled time has passed. Cycles alternate between sending
 * queued events that have not yet been processed and querying pending lotes. In both cases the
 * items are marked as started and merged, then handed to EventThreadPoolExecutor as a Service
 * built by ServiceBuilder. After each cycle, proximoCiclo moves forward by the configured
 * interval, and runQueueNow pulls it back to the present.
 */
package br.com.meldaria.modelcore.reinf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinfDAO;
import br.com.meldaria.modelcore.reinf.dao.EventoLoteReinf;
import br.com.meldaria.modelcore.reinf.dao.EventoLoteReinfDAO;
import br.com.meldaria.modelcore.reinf.services.Service;
import br.com.meldaria.modelcore.reinf.services.ServiceBuilder;
import br.com.meldaria.modelcore.reinf.util.SituacaoLoteUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class QueueProcessorReinf implements Runnable {
	private EventThreadPoolExecutor threadPoolExecutor;
	/**
	 * Epoch millis at which the next cycle may start. It begins at construction time, so the first
	 * pass runs as soon as the server is READY. It is written by the loop and by runQueueNow from
	 * other threads.
	 */
	final AtomicLong proximoCiclo = new AtomicLong(System.currentTimeMillis());
	// usado para parar a thread conforme o servidor for sendo encerrado
	private AtomicBoolean active = new AtomicBoolean(true);
	private Thread thread;
	
	private QueueProcessorReinf() {
		threadPoolExecutor = new EventThreadPoolExecutor(ReinfService.ServiceType.REINF);
	}
	
	/**
	 * The constructor is private, so this is the only way to get an instance. The thread is stored
	 * before it starts so that stop can interrupt it.
	 */
	public static QueueProcessorReinf start() {
		QueueProcessorReinf q = new QueueProcessorReinf();
		q.thread = new Thread(q, QueueProcessorReinf.class.getName() + " [ REINF INTERNAL PROCESSOR ]");
		q.thread.setDaemon(true);
		q.thread.start();
		return q;
	}
	
	/**
	 * Sinaliza para a thread encerrar o processamento normalmente. A thread vai terminar depois que terminar um ciclo de servicos
	 */
	public void stop() {
		try {
			ReinfService.getInstance().printFromDebug("Enviando sinal de finalização para '" + thread.getName() + "' ...");
			// Clearing active stops the loop at its next check. The interrupt wakes a blocking
			// sleep or wait, and the resulting InterruptedException is caught below, which breaks
			// the loop.
			active.set(false);
			thread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		try {
			
			// se true, inicia com processar eventos que ainda nao foram para o XML se false inicia consultando lotes.
			final AtomicBoolean alternarExecucao = new AtomicBoolean(true);
			
			// Aqui a thread deve ser interrompida PRINCIPALMENTE pelo interrupt. Mas
			// deixei alternativas explicitas tambem.
			while (active.get() && !Thread.currentThread().isInterrupted()) {
				try {
					// aguarda o servidor ficar pronto, senao vai executar direto na desativação ou qualquer outra coisa
					// que possa bloquear a base.
					ControllerService.getInstance().waitForReadyState(ReinfService.ServiceType.REINF); 
					
					/**
					 * Alguem pode ter reduzido o intervalo que ainda esta longe
					 */
					if (System.currentTimeMillis() >= proximoCiclo.get()) { 
						JapeSession.SessionHandle hnd = null;
						try {
							hnd = JapeSession.open();
							hnd.execEnsuringTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									
									// Interrupted cycles are recovered only when ControllerService
									// has no REINF task registered. A task enqueued by an earlier
									// cycle that is still running therefore prevents this
									// recovery.
									if (!ControllerService.getInstance().hasWorkInProgress(ReinfService.ServiceType.REINF)) { 
										EventoLoteReinfDAO daoLote = new EventoLoteReinfDAO();
										daoLote.recuperaCiclosInterrompidos();
									}
									
									// alternarExecucao starts true, so cycle 1 sends events, cycle
									// 2 queries lotes, cycle 3 sends events again, and so on. The
									// toggle and the new proximoCiclo are set only when the block
									// finishes without throwing. With an interval of 60000 ms, a
									// cycle ending at time t schedules the next one for t+60000.
									if (alternarExecucao.get()) {
										// consulta eventos nao processados na fila.
										processRecordDb();
									} else {
										// consulta os lotes pendentes em processamento 
										processRecordQueryLote();
									}
									
									// alterna para a próxima execução.
									alternarExecucao.set(!alternarExecucao.get());
									// reinicializa o contador.
									proximoCiclo.set(System.currentTimeMillis() + ReinfService.getInstance().getIntervaloScheduleReinf());
								}
							});
						} finally {
							JapeSession.close(hnd);
						} 
					}
					
					// Parameters are reread on every iteration, about once a second, so a changed
					// interval applies to the next computed proximoCiclo. The one-second sleep
					// means a cycle starts at most about a second after its time passes, once the
					// server is READY.
					ReinfService.getInstance().inicializaParams();
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					break;
				} catch (Exception e) {
					e.printStackTrace();
					ReinfService.getInstance().printFromDebug("Erro ao chamar serviços.", e);
					ReinfService.getInstance().printFromDebug("\nExceção- Tempo de Espera: " + ReinfService.getInstance().getIntervaloScheduleReinf());
					proximoCiclo.set(System.currentTimeMillis() + ReinfService.getInstance().getIntervaloScheduleReinf());
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The executor is shut down on every exit from the loop, whether normal or through an
			// exception.
			threadPoolExecutor.shutdown();
		}
		ReinfService.getInstance().printFromDebug(Thread.currentThread().getName() + " finalizada");
	}
	
	public void runQueueNow() {
		// Setting the time to now makes the loop's next check start a cycle, unless the loop is
		// waiting for the READY state.
		proximoCiclo.set(System.currentTimeMillis());
	}
	
	@SuppressWarnings("unchecked")
	private int processRecordDb() throws Exception {
		EventoFilaReinfDAO dao = null;
		PacoteEnvio<EventoFilaReinf> pacoteEnvioEventos;
		int count = 0;
		
		try {
			dao = new EventoFilaReinfDAO();
			pacoteEnvioEventos = dao.getEventosAhProcessar();
			count = pacoteEnvioEventos.getEventos().size();		
			
			ReinfService.getInstance().printFromDebug("LISTA EVENTOS " + count +", "+pacoteEnvioEventos.getEventos().toString());
					
			//atualiza situacao
			for(EventoFilaReinf eventoFila : pacoteEnvioEventos.getEventos()){
				// Each event is marked Iniciado and merged inside the same transaction before its
				// task is enqueued.
				eventoFila.setSituacao(SituacaoEvento.Iniciado.getSituacao());
				dao.merge(eventoFila);
				
			}
			try {
				// An empty list enqueues nothing. An enqueue failure is logged and not rethrown,
				// so the transaction still completes with the events marked as started.
				if(!pacoteEnvioEventos.getEventos().isEmpty()){
					threadPoolExecutor.enqueueTask(buildService(pacoteEnvioEventos,"envLoteReinf"));
					ReinfService.getInstance().printFromDebug("OK - Serviço adicionado no threadPoolExecutor com sucesso [envLoteReinf]");
				}
			}catch(Exception e) {
				e.printStackTrace();
				ReinfService.getInstance().printFromDebug("ERRO ao adicionar serviço no threadPoolExecutor [envLoteReinf]: "+ e.getMessage());
			}
		}catch(Throwable e) {
			throw e;
		}
		
		return count;
	}
	
	@SuppressWarnings("unchecked")
	private int processRecordQueryLote() throws Exception {
		EventoLoteReinfDAO daoLote = null;
		PacoteEnvio<EventoLoteReinf> pacote;
		int count = 0;
		
		try {
			//consulta lotes pendentes de processamento 
			daoLote = new EventoLoteReinfDAO(); 
			pacote = daoLote.getListConsultaLote();
			
			// A null pacote means there are no lotes to query; count stays 0.
			if(pacote != null){
				count = pacote.getEventos().size();	
				ReinfService.getInstance().printFromDebug("Lista lotes: "+ pacote.getEventos().size()+", " + pacote.getEventos().toString());
				
				for(EventoLoteReinf eventoLote : pacote.getEventos()){
					// Each lote is marked Iniciado_Consulta and merged before the query task is
					// enqueued.
					eventoLote.setStatus(SituacaoLoteUtils.Iniciado_Consulta.getSituacao());
					daoLote.merge(eventoLote);
				}
				try{
					if(!pacote.getEventos().isEmpty()){
						threadPoolExecutor.enqueueTask(buildServiceLote(pacote, "consultaProcessLoteReinf"));
						ReinfService.getInstance().printFromDebug("OK - Serviço adicionado no threadPoolExecutor com sucesso [consultaProcessLoteReinf]");
					}
				}catch(Exception e){
					e.printStackTrace();
					ReinfService.getInstance().printFromDebug("*** ERRO o adicionar serviçoo no threadPoolExecutor [consultaProcessLoteReinf]",e);
				}				
			}
		}catch(Throwable e) {
			throw e;
		}
		
		return count;
	}

	/**
	 * The returned Service is passed to enqueueTask, which takes a Runnable.
	 */
	private Service buildService(PacoteEnvio<EventoFilaReinf> pacote, String nomeServ) throws Exception {
		return ServiceBuilder.getInstance().build(pacote, nomeServ);
	}
	
	private Service buildServiceLote(PacoteEnvio<EventoLoteReinf> pacote, String nomeServ) throws Exception {
		return ServiceBuilder.getInstance().buildLote(pacote, nomeServ);
	}

	public void finalizeThreadPoll() {
		// Does the same call as the finally block of run.
		threadPoolExecutor.shutdown();
	}
}
