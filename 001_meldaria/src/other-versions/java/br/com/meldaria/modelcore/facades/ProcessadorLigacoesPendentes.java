package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Thread que processa a fila de vinculação de itens da origem dos itens da nota em background.
 */
public class ProcessadorLigacoesPendentes implements Runnable {
	/* fila de itens a serem processados */
	private static Queue<FaturamentoGrandesVolumes.Item> queue = new LinkedList<FaturamentoGrandesVolumes.Item>();
	
	/**
	 * Adds under the queue lock and wakes the waiting worker.
	 */
	public static void push(FaturamentoGrandesVolumes.Item item) {
		synchronized (queue) {
			queue.add(item);
			queue.notifyAll();
		}
	}
	
	public static void push(Collection<FaturamentoGrandesVolumes.Item> itens) {
		synchronized (queue) {
			queue.addAll(itens);
			queue.notifyAll();
		}
	}

	@Override
	public void run() {
		try {
			// Any exception, including an interrupt while waiting, silently ends the worker.
			while(!Thread.currentThread().isInterrupted()) {
				synchronized (queue) {
					if(queue.isEmpty()) {
						queue.wait();
					}
					
					FaturamentoGrandesVolumes.Item item = queue.poll();
					// Runs while holding the lock, so push calls block until this item finishes.
					FaturamentoGrandesVolumes.atualizarItemOrigem(item);
				}
			}
		} catch(Exception ignored) {
		}
	}

}
