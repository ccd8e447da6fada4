package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Coleção de DataSets por sessão e formulário.
 * 
 */
public class DWFDataSet implements Serializable {
	// Coleção de coleções do DataSet.
	// Chave: ID de autenticação único.
	// Valor: mapa de DataSetEntry por ID do formulário.
	private Map dataSetsBySessionID;

	// Thread que limpa as entradas inativas.
	private Thread cleaner;

	// Classe singleton.
	private static DWFDataSet singleton;

	/**
	 * The collector thread is a daemon so it does not keep the JVM alive.
	 */
	private DWFDataSet() {
		dataSetsBySessionID = new HashMap();
		cleaner = new Thread(new Collector(), "DWFDataSet Collector");
		cleaner.setDaemon(true);
		cleaner.start();
	}

	public synchronized static DWFDataSet getSingleton() {
		if (singleton == null) {
			singleton = new DWFDataSet();
		}
		return singleton;
	}

	/**
	 * Interrupts the collector but keeps the singleton. getSingleton will not start a new
	 * collector afterwards.
	 */
	public synchronized static void stop() {
		if (singleton != null && singleton.cleaner != null) {
			singleton.cleaner.interrupt();
			singleton.cleaner = null;
		}
	}

	/**
	 * Apanha uma entrada no DataSet.Em caso de não existir, uma nova entrada é
	 * criada.
	 * 
	 */
	public DataSetEntry getEntry(Integer authID, BigDecimal formID) throws Exception {
		// Never returns null, because the session map and the entry are created on demand.
		// notifyAll wakes the collector if it is waiting on an empty map.
		DataSetEntry entry = null;
		synchronized (dataSetsBySessionID) {
			Map entriesByFormID = (Map) dataSetsBySessionID.get(authID);
			if (entriesByFormID == null) {
				entriesByFormID = new HashMap();
				dataSetsBySessionID.put(authID, entriesByFormID);
			}

			// Procura pelo dataset no cache.
			entry = (DataSetEntry) entriesByFormID.get(formID);
			if (entry == null) {
				// Se não achar, cria e insere um novo.
				entry = new DataSetEntry(formID);
				entriesByFormID.put(formID, entry);
			}
			dataSetsBySessionID.notifyAll();
		}
		return entry;
	}

	/**
	 * Remove as entradas do DataSet pelo ID de autenticação.
	 * 
	 */
	public void closeEntries(Integer authID) throws Exception {
		synchronized (dataSetsBySessionID) {
			// Removes the whole session and clears every entry, so anyone still holding an entry
			// sees it empty.
			Map entriesByAuthID = (Map) dataSetsBySessionID.remove(authID);
			if (entriesByAuthID != null) {
				Iterator ite = entriesByAuthID.entrySet().iterator();
				while (ite.hasNext()) {
					DataSetEntry entry = (DataSetEntry) ((Map.Entry) ite.next()).getValue();
					entry.clear();
				}
				entriesByAuthID.clear();
			}
			dataSetsBySessionID.notifyAll();
		}
	}

	public static class DataSetEntry implements Serializable {
		BigDecimal formId;

		// Conteúdo do DataSet.
		// Chave: EntityPrimaryKey.
		// Valor: DynamicVO.
		Map data;

		// Marca de tempo da última interação com esta entrada.
		long lastActivity;

		private DataSetEntry(BigDecimal formId) {
			this.formId = formId;
			// Insertion order is kept for getRows. updateRow on an existing key keeps that row's
			// position.
			data = new LinkedHashMap();
			updateActivity();
		}

		/**
		 * Returns the live map, not a copy, and without locking.
		 */
		public Map getData() {
			updateActivity();
			return data;
		}

		public long getLastActivity() {
			return lastActivity;
		}

		public Collection getRows() {
			updateActivity();
			// Returns a copy, so later changes to the entry do not affect the returned collection.
			return new ArrayList(data.values());
		}

		public void addRow(DynamicVO rowVO) {
			updateActivity();
			data.put(rowVO.getPrimaryKey(), rowVO);
		}

		public void addRows(Collection rows) {
			Iterator ite = rows.iterator();
			while (ite.hasNext()) {
				addRow((DynamicVO) ite.next());
			}
		}

		public void clear() {
			updateActivity();
			data.clear();
		}

		public void removeRow(EntityPrimaryKey key) {
			updateActivity();
			data.remove(key);
		}

		public void updateRow(EntityPrimaryKey key, DynamicVO rowVO) {
			updateActivity();
			data.put(key, rowVO);
		}

		private void updateActivity() {
			lastActivity = System.currentTimeMillis();
		}
	}

	private class Collector implements Runnable {

		/**
		 * Checks every 60000 ms. Entries idle longer than 75 * 60000 = 4500000 ms (75 minutes) are
		 * removed.
		 */
		private static final long COLLECTOR_INTERVAL = 60000l;
		private static final long MAX_INACTIVITY_AGE = 75 * 60000l;

		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					// The sleep happens outside the lock. The wait releases the lock while no
					// session exists.
					Thread.sleep(COLLECTOR_INTERVAL);
					synchronized (dataSetsBySessionID) {
						while (dataSetsBySessionID.isEmpty()) {
							dataSetsBySessionID.wait();
						}
						long now = System.currentTimeMillis();
						Iterator ite = dataSetsBySessionID.entrySet().iterator();
						while (ite.hasNext()) {
							Map datasetsByFormID = (Map) ((Map.Entry) ite.next()).getValue();
							Iterator ite2 = datasetsByFormID.entrySet().iterator();
							while (ite2.hasNext()) {
								DataSetEntry dse = (DataSetEntry) ((Map.Entry) ite2.next()).getValue();
								// For example, an entry last used at time t is removed on the
								// first pass after t + 4500000, so it can live up to about 76
								// minutes.
								if (dse.getLastActivity() + MAX_INACTIVITY_AGE < now) {
									// Only the form entry is removed. A session whose map becomes
									// empty stays in dataSetsBySessionID.
									ite2.remove();
									dse.clear();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A interrupção ou qualquer outra exceção encerra o coletor.
			    e.printStackTrace();
			}
			// Reached after an interrupt during sleep or wait, or after any other exception. The
			// collector does not restart.
			System.out.println(Thread.currentThread().getName() + " terminated.");
		}
	}
}
