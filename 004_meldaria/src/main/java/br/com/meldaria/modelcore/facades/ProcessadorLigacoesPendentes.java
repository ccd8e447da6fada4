/*
 * Background consumer for one static queue shared by every instance. The push methods add items
 * and wake any waiting thread, and run takes items one at a time and passes each to
 * FaturamentoGrandesVolumes.atualizarItemOrigem.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public class ProcessadorLigacoesPendentes implements Runnable {

    private static Queue<FaturamentoGrandesVolumes.Item> queue = new LinkedList<FaturamentoGrandesVolumes.Item>();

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
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        queue.wait();
                    }

                    FaturamentoGrandesVolumes.Item item = queue.poll();

                    // Processing runs while the queue lock is held, so push calls block until this
                    // item is finished; an interrupt during wait, or any exception, ends the loop
                    // silently.
                    FaturamentoGrandesVolumes.atualizarItemOrigem(item);
                }
            }
        } catch (Exception e) {
            //Nao faz nada
        }
    }

}
