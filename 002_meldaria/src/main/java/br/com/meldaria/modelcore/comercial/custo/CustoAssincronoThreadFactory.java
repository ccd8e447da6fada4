/*
 * Runs a batch of cost requests on a fixed thread pool whose size comes from a parameter capped at
 * 10. It then polls the futures and, as each finishes, in a transaction either writes the error
 * log to the TGFCCA row matching note and uuid or deletes the TGFCCA rows for that note. Failures
 * are logged rather than rethrown, and the session is closed and the pool shut down at the end.
 */
package br.com.meldaria.modelcore.comercial.custo;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustoAssincronoThreadFactory {

	public static void calcular(Collection<CustoAssincrono> custos) {
		ExecutorService executor = null;
		List<Future<CustoAssincrono>> futures = new ArrayList<>();
		JapeSession.SessionHandle hnd = null;
		

		try {
			hnd = JapeSession.open();
			
			int paramThreadPool = MGECoreParameter.getParameterAsInt("com.quantidade.registros.tgfcca.executados.por.job.calculo.custo");
			
			// A parameter of zero or less makes newFixedThreadPool throw IllegalArgumentException,
			// which the outer catch logs, so no request runs.
			int threadPool = paramThreadPool > 10 ? 10 : paramThreadPool;

			executor = Executors.newFixedThreadPool(threadPool);

			long start = System.currentTimeMillis();
			Logger.getLogger(CustoAssincronoThreadFactory.class.getSimpleName()).log(Level.INFO, "[CustoAssincronoThreadFactory] Iniciando o cálculo de custos assincrono utilizando um pool de " + threadPool + " threads.");

			for (CustoAssincrono custo : custos) {
				CustoAssincronoCalculator calc = new CustoAssincronoCalculator(custo);
				Future<CustoAssincrono> future = executor.submit(calc);
				futures.add(future);
			}

			// Busy-waits without sleeping: each pass handles the first finished future found, then
			// restarts the scan.
			while (!futures.isEmpty()) {
				for (Future<CustoAssincrono> future : futures) {
					if (future.isDone()) {
						// isDone guarantees get does not block; if get throws, the outer catch
						// ends the whole batch and the remaining results are not written.
						final CustoAssincrono custoCalculado = future.get();

						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								JdbcWrapper jdbc = null;

								try {
									jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

									// The error update targets the row for this note and uuid,
									// while the delete below matches on NUNOTA alone and so
									// removes every row for the note.
									if (custoCalculado.isError()) {
										// Grava o log do erro referente ao cálculo do custo
										new NativeSql(jdbc).executeUpdate("UPDATE TGFCCA SET LOG = converttoimage(?) WHERE NUNOTA = ? AND UUID = ?", Arrays.asList(new Serializable[]{custoCalculado.getLog(), custoCalculado.getNuNota(), custoCalculado.getUuid()}));
									} else {
										// Remove o registro da tabela de cálculo assíncrono de custo, uma vez que o mesmo foi calculado com sucesso
										new NativeSql(jdbc).executeUpdate("DELETE TGFCCA WHERE NUNOTA = ?", Arrays.asList(new BigDecimal[]{custoCalculado.getNuNota()}));
									}
								} catch (Exception e) {
									// A write failure is logged and swallowed, so the future is
									// still removed and its row stays as it was.
									Logger.getLogger(CustoAssincronoThreadFactory.class.getSimpleName()).log(Level.INFO, "[CustoAssincronoThreadFactory] Erro ao tentar gravar o resultado do cálculo do custo.");
									e.printStackTrace();
								} finally {
									JdbcWrapper.closeSession(jdbc);
								}
							}
						});

						// Removing from the list while iterating it is only tolerated because the
						// loop breaks right after.
						futures.remove(future);

						break;
					}
				}
			}


			Logger.getLogger(CustoAssincronoThreadFactory.class.getSimpleName()).log(Level.INFO, "[CustoAssincronoThreadFactory] Finalizando o cálculo de custos assincrono utilizando um pool de " + threadPool + " threads em " + (System.currentTimeMillis() - start) + " ms.");
		} catch (Exception e) {
			Logger.getLogger(CustoAssincronoThreadFactory.class.getSimpleName()).log(Level.INFO, "[CustoAssincronoThreadFactory] Erro ao executar a task de cáclulo de custo assincrono.");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);

			if (executor != null) {
				// shutdown does not wait; on the normal path every future is already done, but
				// after an exception queued tasks keep running.
				executor.shutdown();
			}
		}
	}
}
