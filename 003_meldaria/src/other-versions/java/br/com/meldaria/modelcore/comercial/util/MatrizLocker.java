/*
 * Coordinates per-id locks for analyses ("matriz") and planning runs ("planejamento") against a
 * consolidation job, using ResourceLock keys. A start method first probes the run type's global
 * key and fails if that key is held. It then takes a per-id key and keeps that handle in a static
 * map until the matching finished method removes and releases it. Every read or write of the two
 * maps happens inside doWithLock on an internal key, which serializes them across threads.
 * acquireConsolidationLock polls until both maps are empty, then holds the global consolidation
 * key, so later matrizStarted calls fail until the caller releases the returned handle.
 */
package br.com.meldaria.modelcore.comercial.util;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.ResourceLock.LockHandle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Controlador de locks para proibir execução de consolidação de giro e calculo de Necessidades de Compra ao mesmo tempo
 * que estejam rodando análises de necessidade de compra.
 */
public class MatrizLocker {
	
	/**
	 * Global key held by a consolidation; per-analysis keys append ":" plus the id, e.g. id 5
	 * gives "lock.job.consolidacao.giro:5".
	 */
	private static final String LOCK_KEY = "lock.job.consolidacao.giro";
	private static final String LOCK_KEY_PLANEJAMENTO = "lock.planejamento.compra.kia";
	/**
	 * Guards the two static HashMaps, which are not thread-safe and so are only touched inside
	 * doWithLock with this key.
	 */
	private static final String INTERNAL_LOCK_KEY = MatrizLocker.class.getName() + ":interno";
	/**
	 * Property put on the consolidation handle to carry the fullConsolidation flag to whoever
	 * reads that lock.
	 */
	private static final String FULL_CONSOLIDATION_PROP = "consolidacao.giro.completa";
	
	
	/**
	 * Checked exception whose message is meant for the user, thrown when a start cannot get its
	 * global or per-id lock.
	 */
	public static class MatrizLockFailException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public MatrizLockFailException(String error){
			super(error);
		}
	}
	/**
	 * BigDecimal keys compare with scale, so 5 and 5.0 are different entries and also produce
	 * different per-id lock strings.
	 */
	private static Map<BigDecimal, LockHandle> runningMatriz = new HashMap<BigDecimal, ResourceLock.LockHandle>();
	private static Map<BigDecimal, LockHandle> runningPlanejamento = new HashMap<BigDecimal, ResourceLock.LockHandle>();
	
	public MatrizLocker(){
	}
	
	
	/**
	 * Uses id ZERO; pair it with the no-argument matrizFinished so the same map entry is released.
	 */
	public static void matrizStarted() throws MatrizLockFailException {
		matrizStarted(BigDecimal.ZERO);
	}
	
	public static void matrizStarted(final BigDecimal id) throws MatrizLockFailException{
		doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
			@Override
			public void doIt() throws MatrizLockFailException {
				LockHandle mHnd = null,gHnd = null;
				try {
					// The false argument returns no handle when the key is held, and null is read
					// as a consolidation in progress.
					gHnd = ResourceLock.getLock(LOCK_KEY, false);
					if (gHnd == null)  {						
						throw new MatrizLockFailException("Uma consolidação de giro está sendo executada neste momento, tente novamente mais tarde.");
					}
					
					mHnd = ResourceLock.getLock(LOCK_KEY + ":" + id, false);
					if (mHnd == null) {
						throw new MatrizLockFailException("Análise de Giro com código " + id + " já está sendo executada por outro usuário, verifique.");
					}
					// The per-id handle stays held after this returns and is released only by
					// matrizFinished with an equal id.
					runningMatriz.put(id, mHnd);
				} finally {
					// The global handle is only a probe and is released on every path, so analyses
					// with different ids can run concurrently.
					ResourceLock.release(gHnd);
				}
			}
		});
	}
	
	public static void planejamentoStarted(final BigDecimal id) throws MatrizLockFailException {
		doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
			@Override
			public void doIt() throws MatrizLockFailException {
				LockHandle mHnd = null,gHnd = null;
				try {
					// Same two-step probe as matrizStarted, but on the planning keys, so a held
					// consolidation key does not block this start.
					gHnd = ResourceLock.getLock(LOCK_KEY_PLANEJAMENTO, false);
					if (gHnd == null)  {						
						throw new MatrizLockFailException("Os cálculos do planejamento estão sendo processados e ele não pode ser aberto agora. Esta operação pode demorar algum tempo.");
					}
					
					mHnd = ResourceLock.getLock(LOCK_KEY_PLANEJAMENTO + ":" + id, false);
					if (mHnd == null) {						
						throw new MatrizLockFailException("Os cálculos do planejamento estão sendo processados e ele não pode ser aberto agora. Esta operação pode demorar algum tempo.");
					}
					runningPlanejamento.put(id, mHnd);
				} finally {
					ResourceLock.release(gHnd);
				}
			}
		});
	}
	
	/**
	 * Wraps any failure in RuntimeException so callers need not handle the checked exception.
	 */
	public static void planejamentoFinished(final BigDecimal id) {
		try {
			doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
				@Override
				public void doIt() throws MatrizLockFailException {
					ResourceLock.release(runningPlanejamento.remove(id));
				}
			});
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Waits for the key through the one-argument getLock, runs the task, and releases in finally
	 * so a task exception still frees the key before propagating.
	 */
	private static void doWithLock(String key, LockTask r) throws MatrizLockFailException {
		LockHandle mHnd = null;
		try {
			mHnd = ResourceLock.getLock(key);
			r.doIt();					
		} finally {
			ResourceLock.release(mHnd);
		}
	}

	public static void matrizFinished(final BigDecimal id) {
		try {
			doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
				@Override
				public void doIt() throws MatrizLockFailException {
					ResourceLock.release(runningMatriz.remove(id));
				}
			});
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public static void matrizFinished() {
		matrizFinished(BigDecimal.ZERO);
	}
	
	/**
	 * Returns true when either an analysis or a planning run still holds a per-id lock.
	 */
	public static boolean hasMatrizRunning() {
		final FinalWrapper<Boolean> hasMatriz = new FinalWrapper<Boolean>();
		try {
			doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
				@Override
				public void doIt() throws MatrizLockFailException {
					boolean runningIsEmpty = runningMatriz.isEmpty() && runningPlanejamento.isEmpty();
					hasMatriz.setWrapperReference(!runningIsEmpty);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return hasMatriz.getWrapperReference();
	}
	
	/**
	 * Blocks the calling thread until no analysis or planning run is registered; the returned
	 * handle is owned by the caller, as nothing here releases it.
	 */
	public static ResourceLock.LockHandle acquireConsolidationLock(final boolean fullConsolidation) {
		try {
			final FinalWrapper<Boolean> acquiring = new FinalWrapper<Boolean>();
			acquiring.setWrapperReference(true);
			
			final FinalWrapper<ResourceLock.LockHandle> lkWrapper = new FinalWrapper<ResourceLock.LockHandle>();
				
			// Aguarda até que nenhuma análise ou planejamento esteja em execução
			while (acquiring.getWrapperReference()) {
				doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
					@Override
					public void doIt() throws MatrizLockFailException {
						if (runningMatriz.isEmpty() && runningPlanejamento.isEmpty()) {
							acquiring.setWrapperReference(false);
							
							// Taken while the internal lock is held, so no start can register
							// between the emptiness check and this acquisition.
							ResourceLock.LockHandle lk = ResourceLock.getLock(LOCK_KEY);
							lk.putProperty(FULL_CONSOLIDATION_PROP, fullConsolidation);
							lkWrapper.setWrapperReference(lk);
						}
					}
				});
				// Sleeps only after a failed attempt; an interrupt during the sleep surfaces as a
				// RuntimeException.
				if (acquiring.getWrapperReference())Thread.sleep(100);
			}
			
			return lkWrapper.getWrapperReference();
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Lets the anonymous tasks throw the checked lock exception through doWithLock.
	 */
	private interface LockTask {
		void doIt() throws MatrizLockFailException;
	}
}
