/*
 * Collects log messages under string keys, separately for each active JTA transaction, and drops
 * them when that transaction completes. The static map is keyed by a label built from the
 * transaction's identity hash code; the first addLog in a transaction creates its buffer and
 * registers a synchronization whose afterCompletion removes the entry. getLog reads the current
 * transaction's buffer back.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public class LogByTransaction {

	private static Map<String, TxLog> byTx = new HashMap<>();
	
	public static void addLog(String id, String msg) {
		try {
			Transaction tx = getCurrentTx();
			// getLog builds the same label, so writer and reader only meet when both run inside
			// the same transaction.
			String txid = "tx#"+ System.identityHashCode(tx);
			TxLog txlog = byTx.get(txid);
			if (txlog == null) {
				txlog = new TxLog();
				byTx.put(txid, txlog);
				TXListener txl = new TXListener(txid);
				tx.registerSynchronization(txl);
			}
			txlog.add(id, msg);
		} catch (Exception e) {
			// Any failure, including having no active transaction, reaches the caller wrapped as
			// CORE_E00219; getLog lets the same failure through unwrapped.
			throw SKError.registry(TSLevel.ERROR, "CORE_E00219", new IllegalStateException(e));
		}
	}
	
	public static List<String> getLog(String id) throws Exception {
		Transaction tx = getCurrentTx();
		String txid = "tx#"+ System.identityHashCode(tx);
		TxLog txlog = byTx.get(txid);
		// Null when nothing was logged in this transaction or under this key; otherwise the stored
		// list itself, so changes by the caller alter the buffer.
		return (txlog != null ? txlog.logs.get(id) : null);
	}
	
	/**
	 * Obtém a transação atual se existir e estiver ativa. Caso contrário gera exceção.
	 */
	private static Transaction getCurrentTx() throws Exception {
		Transaction tx = TXManagerUtil.lookup().getTransaction();
		if ((tx != null) && (tx.getStatus() == Status.STATUS_ACTIVE)) {
			return tx;
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00220", new IllegalStateException("N\u00c3\u00a3o h\u00c3\u00a1 TX ativa"));
		}
	}
	
	/**
	 * Classe de suporte a LOG
	 * 
	 */
	private static class TxLog {

		Map<String, List<String>> logs = new HashMap<>();
		
		/**
		 * Adiciona registro de log para a chave informada.
		 */
		void add(String id, String msg) {
			List<String> lst = logs.get(id);
			if (lst == null) {
				logs.put(id, lst = new ArrayList<>());
			}
			lst.add(msg);
		}
	}

	/**
	 * Listener da transação para Cleanup do buffer
	 *
	 */
	private static class TXListener implements Synchronization {

		String txid;
		
		public TXListener(String txid) {
			this.txid = txid;
		}
		
		@Override
		public void beforeCompletion() {
		}

		@Override
		public void afterCompletion(int status) {
			// Remove o log desta transação:
			byTx.remove(txid);
		}
		
	}

}
