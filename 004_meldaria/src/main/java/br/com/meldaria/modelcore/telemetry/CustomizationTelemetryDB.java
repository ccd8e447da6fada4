/*
 * Collects customization telemetry into two in-memory queues and writes it to table TSITCM on a
 * background daemon thread. addPersist enqueues an item and starts that thread when it is absent
 * or dead. The thread wakes every persistenceInterval milliseconds and calls persister, which
 * drains up to 1000 items from each queue into batched statements. New entries are inserted with a
 * count of one. Repeated entries update today's row for the same ID and TIPO, accumulating count,
 * total time, errors and average.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CustomizationTelemetryDB {
	private Thread customizationTelemetryPersisterProcessor;
	private BlockingQueue<CustomizationTelemetry> insertPersisterQueue = new LinkedBlockingQueue<>();
	private BlockingQueue<CustomizationTelemetry> updatePersisterQueue = new LinkedBlockingQueue<>();
	
	// Intervalo em milissegundos de tempo de persistência dos logs.
	private static final long persistenceInterval = Long.parseLong(System.getProperty("skw.customization.telemetry.persistence.interval", "30000"));
	
	/**
	 * Built lazily on first use; getInstance is synchronized, so concurrent callers are serialized
	 * while fetching it.
	 */
	private static LazyReference<CustomizationTelemetryDB> singleton = new LazyReference<CustomizationTelemetryDB>(CustomizationTelemetryDB.class) {
		
		@Override
		protected CustomizationTelemetryDB create() throws Exception {
			return new CustomizationTelemetryDB();
		}
	};
	
	public static synchronized CustomizationTelemetryDB getInstance() {
		return singleton.get();
	}
	
	// Dados serão persistidos em uma thread separada, através da fila (queue).
	public void addPersist(CustomizationTelemetry telemetry, boolean insert) {
		// A thread that has ended, for example after an interrupt, is replaced on the next call,
		// so persistence resumes.
		if (customizationTelemetryPersisterProcessor == null || !customizationTelemetryPersisterProcessor.isAlive()) {
			customizationTelemetryPersisterProcessor = new Thread(new CustomizationTelemetryPersisterProcessor());
			customizationTelemetryPersisterProcessor.setDaemon(true);
			customizationTelemetryPersisterProcessor.start();
		}
		
		if (insert) {
			synchronized (insertPersisterQueue) {
				insertPersisterQueue.add(telemetry);
			}
		} else {
			synchronized (updatePersisterQueue) {
				updatePersisterQueue.add(telemetry);
			}
		}
	}
	
	private class CustomizationTelemetryPersisterProcessor implements Runnable {

		@Override
		public void run() {
			try {
				// The loop ends on interrupt or on any exception; either way the thread dies and
				// the next addPersist starts a new one.
				while (!Thread.currentThread().isInterrupted()) {
					persister();
					Thread.yield();
					Thread.sleep(persistenceInterval);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag that catching InterruptedException cleared.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void persister() {
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		NativeSql queInsert = null;
		NativeSql queUpdate = null;
		boolean isInsert, isUpdate;
		
		// Returns before opening a connection when both queues are empty.
		isInsert = insertPersisterQueue.size() > 0;
		isUpdate = updatePersisterQueue.size() > 0;
		
		if (!isInsert && !isUpdate)
			return;
		
		try {
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			
			if (isInsert) {
				queInsert = new NativeSql(jdbc);
				queInsert.setReuseStatements(true);
				queInsert.setBatchUpdateSize(1000);
				
				queInsert.appendSql("INSERT INTO TSITCM ");
				queInsert.appendSql(" (ID, TIPO, DESCRICAO, PROCESSO, QTDCOLETA, TEMPOTOTAL, TEMPOMEDIO, QTDERROS, DETALHES, DHEXECUCAO) ");
				queInsert.appendSql(" VALUES ");
				queInsert.appendSql(" (:ID, :TIPO, :DESCRICAO, :PROCESSO, :QTDCOLETA, :TEMPOTOTAL, :TEMPOMEDIO, :QTDERROS, :DETALHES, ONLYDATE(:DHEXECUCAO)) ");
			}
			
			if (isUpdate) {
				queUpdate = new NativeSql(jdbc);
				queUpdate.setReuseStatements(true);
				queUpdate.setBatchUpdateSize(1000);
				
				queUpdate.appendSql(" UPDATE TSITCM SET ");
				queUpdate.appendSql(" QTDCOLETA = QTDCOLETA + 1, ");
				queUpdate.appendSql(" TEMPOTOTAL = TEMPOTOTAL + :TEMPOTOTAL, ");
				queUpdate.appendSql(" QTDERROS = QTDERROS + :QTDERROS, ");
				// The average uses the old total plus the new time, divided by the old count plus
				// one, truncated to 2 decimals. For example, count 2, total 300 and new time 60
				// give 360 / 3 = 120.
				queUpdate.appendSql(" TEMPOMEDIO = TRUNCVALUE ( ");
				queUpdate.appendSql(" \t\t(TEMPOTOTAL + :TEMPOTOTAL) / ");
				queUpdate.appendSql(" \t\t(QTDCOLETA + 1) ");
				queUpdate.appendSql(" ,2) ");
				// Only today's row for the ID and TIPO is changed; if no such row exists, the
				// update affects nothing.
				queUpdate.appendSql(" WHERE ID = :ID AND TIPO = :TIPO AND ONLYDATE(DHEXECUCAO) = ONLYDATE(DBDATE())");
			}
			
			// Itens que chegarem após a checagem inicial ficam para o próximo ciclo.
			for (int i = 0; isInsert && i < 1000 && insertPersisterQueue.size() > 0; i++) {
				// The size check just before ensures an item is present, so take finds one here.
				CustomizationTelemetry telemetry = insertPersisterQueue.take();
				
				queInsert.setNamedParameter("ID", telemetry.getId());
				queInsert.setNamedParameter("TIPO", telemetry.getTipo());
				queInsert.setNamedParameter("DESCRICAO", telemetry.getDescricao());
				queInsert.setNamedParameter("PROCESSO", telemetry.getProcesso());
				// A first collection: the count is one, and the total and average are both this
				// single time.
				queInsert.setNamedParameter("QTDCOLETA", BigDecimal.ONE);
				queInsert.setNamedParameter("TEMPOTOTAL", telemetry.getTempo());
				queInsert.setNamedParameter("TEMPOMEDIO", telemetry.getTempo());
				queInsert.setNamedParameter("QTDERROS", telemetry.isErro() ? 1 : 0);
				queInsert.setNamedParameter("DETALHES", telemetry.getDetalhes());
				queInsert.setNamedParameter("DHEXECUCAO", TimeUtils.getNow());
				
				queInsert.addBatch();
			}
			
			for (int i = 0; isUpdate && i < 1000 && updatePersisterQueue.size() > 0; i++) {
				CustomizationTelemetry telemetry = updatePersisterQueue.take();
				
				queUpdate.setNamedParameter("TEMPOTOTAL", telemetry.getTempo());
				queUpdate.setNamedParameter("QTDERROS", telemetry.isErro() ? 1 : 0);
				queUpdate.setNamedParameter("ID", telemetry.getId());
				queUpdate.setNamedParameter("TIPO", telemetry.getTipo());
				
				queUpdate.addBatch();
			}
			
			if (isInsert)
				queInsert.flushBatchTail();
			
			if (isUpdate)
				queUpdate.flushBatchTail();

		} catch (Exception e) {
			// Failures are logged and swallowed, so the thread keeps its schedule; statements and
			// the session are released in finally.
			CustomizationTelemetryHelper.error("Erro ao persistir os dados de telemetria de customizações.");
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queInsert);
			NativeSql.releaseResources(queUpdate);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
