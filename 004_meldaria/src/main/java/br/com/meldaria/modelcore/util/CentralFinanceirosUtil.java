/*
 * Keeps a shared registry of financial-record numbers being processed, so two threads cannot work
 * on the same record at once. registrarSessaoFinanceiros checks each requested number against
 * every registered session, then stores the batch under a new id. The caller must later pass that
 * id to finalizaSessao to release the numbers.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.UIDGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceirosUtil {

	
	/**
	 * Maps a session id to a collection of Item. It is a distributed map when a cluster is
	 * configured, otherwise a local HashMap, and both methods lock on it.
	 */
	private static final Map PROCESSAMENTOEMANDAMENTO = ClusterFactory.isClusterConfigured() ? ClusterFactory.getDistributedMap("CentralFinanceirosUtil") : new HashMap();
	private static final VMID VM_ID = new VMID();
	
	public static String registrarSessaoFinanceiros(Collection<BigDecimal> listaFinanceiros) throws Exception {

		if (listaFinanceiros == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06625", new Exception("A lista de financeiros não pode ser nula."));
		}
		
		synchronized (PROCESSAMENTOEMANDAMENTO) {
			Collection financeiros = new ArrayList();
			String threadId = getThreadIdByJvm();
			
			for (BigDecimal nufin : listaFinanceiros) {
	
				Iterator ite = PROCESSAMENTOEMANDAMENTO.entrySet().iterator();

				while (ite.hasNext()) {
					Collection sf = (Collection) ((java.util.Map.Entry) ite.next()).getValue();

					Iterator ite2 = sf.iterator();

					while (ite2.hasNext()) {
						Item item = (Item) ite2.next();
						// Entries from the same thread are skipped, so a thread may register
						// numbers it already holds. Numbers are compared by longValue, so 7.9 and
						// 7 match.
						if ((!item.threadId.equals(threadId)) && item.nufin.longValue() == nufin.longValue()) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E06626", new Exception("O financeiro " + nufin + " já está sendo processado neste momento por outro usuário."));
						}
					}

				}

				financeiros.add(new Item(nufin));
			}

			String id = UIDGenerator.getNextID();
			PROCESSAMENTOEMANDAMENTO.put(id, financeiros);

			return id;
		}
	}
	
	public static void finalizaSessao(String id) {

		synchronized (PROCESSAMENTOEMANDAMENTO) {
			if (id != null) {
				PROCESSAMENTOEMANDAMENTO.remove(id);
			}

		}
	}
	
	private static class Item implements Serializable {

		private static final long serialVersionUID = 4152972450993055426L;
		BigDecimal nufin;
		String threadId;

		public Item(BigDecimal nufin) {
			this.nufin = nufin;
			this.threadId = getThreadIdByJvm();
		}
	}
	/**
	 * The VMID part separates JVMs, and the thread id plus hashCode separate threads within one
	 * JVM.
	 */
	private static String getThreadIdByJvm() {
		return VM_ID.toString() + "#" + Thread.currentThread().getId() + ":" + Thread.currentThread().hashCode();
	}
}
