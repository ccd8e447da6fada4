/*
 * Coordinates giro-analysis (matriz) runs and purchase-planning runs with the giro consolidation
 * job through named ResourceLock locks. Every read or change of the shared maps runningMatriz and
 * runningPlanejamento happens inside doWithLock on one internal lock, so checks and updates do not
 * interleave. Starting a run takes a per-id lock and stores its handle under the calling thread
 * until the matching finished call releases it, so start and finish must run on the same thread.
 * acquireConsolidationLock waits until both maps are empty, and while it holds the consolidation
 * lock no new analysis can start.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResourceLock;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class MatrizLocker {
    private static final String LOCK_KEY = "lock.job.consolidacao.giro";
    private static final String LOCK_KEY_PLANEJAMENTO = "lock.planejamento.compra.kia";
    private static final String INTERNAL_LOCK_KEY = MatrizLocker.class.getName() + ":interno";
    private static final String FULL_CONSOLIDATION_PROP = "consolidacao.giro.completa";

    /**
     * Handles of runs in progress, keyed by the thread that started them. A thread has at most one
     * entry per map, and a second start on the same thread replaces the first.
     */
    private static Map<Thread, ResourceLock.LockHandle> runningMatriz = new HashMap<>();
    private static Map<Thread, ResourceLock.LockHandle> runningPlanejamento = new HashMap<>();


    /**
     * Uses id zero; pair it with matrizFinished().
     */
    public static void matrizStarted() throws MatrizLockFailException {
        matrizStarted(BigDecimal.ZERO);
    }

    public static void matrizStarted(final BigDecimal id) throws MatrizLockFailException {
        doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
            public void doIt() throws MatrizLocker.MatrizLockFailException {
                ResourceLock.LockHandle mHnd = null;
                ResourceLock.LockHandle gHnd = null;
                try {
                    // The consolidation lock is taken without waiting only to confirm that no
                    // consolidation is running. It is released in finally, while the per-id lock
                    // is kept.
                    gHnd = ResourceLock.getLock("lock.job.consolidacao.giro", false);
                    if (gHnd == null)
                        throw (MatrizLocker.MatrizLockFailException) SKError.registry(TSLevel.ERROR, "CORE_E05139", new MatrizLocker.MatrizLockFailException("Uma consolidação de giro está sendo executada neste momento, tente novamente mais tarde."));
                    // The per-id lock blocks two runs of the same analysis code: ids 7 and 8 can
                    // run together, but a second run of 7 fails here.
                    mHnd = ResourceLock.getLock("lock.job.consolidacao.giro:" + id, false);
                    if (mHnd == null)
                        throw (MatrizLocker.MatrizLockFailException) SKError.registry(TSLevel.ERROR, "CORE_E05140", new MatrizLocker.MatrizLockFailException("Análise de Giro com código " + id + " já está sendo executada por outro usuário, verifique."));
                    MatrizLocker.runningMatriz.put(Thread.currentThread(), mHnd);
                } finally {
                    ResourceLock.release(gHnd);
                }
            }
        });
    }

    public static void planejamentoStarted(final BigDecimal id) throws MatrizLockFailException {
        doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
            public void doIt() throws MatrizLocker.MatrizLockFailException {
                ResourceLock.LockHandle mHnd = null;
                ResourceLock.LockHandle gHnd = null;
                try {
                    // Same pattern as matrizStarted for planning. Both failures use code
                    // CORE_E05141 and the same message.
                    gHnd = ResourceLock.getLock("lock.planejamento.compra.kia", false);
                    if (gHnd == null)
                        throw (MatrizLocker.MatrizLockFailException) SKError.registry(TSLevel.ERROR, "CORE_E05141", new MatrizLocker.MatrizLockFailException("Os cálculos do planejamento estão sendo processados e ele não pode ser aberto agora. Esta operação pode demorar algum tempo."));
                    mHnd = ResourceLock.getLock("lock.planejamento.compra.kia:" + id, false);
                    if (mHnd == null)
                        throw (MatrizLocker.MatrizLockFailException) SKError.registry(TSLevel.ERROR, "CORE_E05141", new MatrizLocker.MatrizLockFailException("Os cálculos do planejamento estão sendo processados e ele não pode ser aberto agora. Esta operação pode demorar algum tempo."));
                    MatrizLocker.runningPlanejamento.put(Thread.currentThread(), mHnd);
                } finally {
                    ResourceLock.release(gHnd);
                }
            }
        });
    }

    public static void planejamentoFinished(final BigDecimal id) {
        try {
            doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
                public void doIt() throws MatrizLocker.MatrizLockFailException {
                    // Releases only what the calling thread registered; a call from another
                    // thread, or with nothing registered, does nothing.
                    if (MatrizLocker.runningPlanejamento.containsKey(Thread.currentThread()))
                        ResourceLock.release(MatrizLocker.runningPlanejamento.remove(Thread.currentThread()));
                }
            });
        } catch (Exception e) {
            // Any failure, including one in getting the internal lock, is registered and rethrown
            // unchecked.
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E05142", new RuntimeException(e));
        }
    }

    private interface LockTask {
        void doIt() throws MatrizLocker.MatrizLockFailException;
    }

    /**
     * Waits for the lock (the one-argument getLock), runs the task, and releases the lock in
     * finally, so a task that throws still frees it.
     */
    private static void doWithLock(String key, LockTask r) throws MatrizLockFailException {
        ResourceLock.LockHandle mHnd = null;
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
                public void doIt() throws MatrizLocker.MatrizLockFailException {
                    if (MatrizLocker.runningMatriz.containsKey(Thread.currentThread()))
                        ResourceLock.release(MatrizLocker.runningMatriz.remove(Thread.currentThread()));
                }
            });
        } catch (Exception e) {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E05143", new RuntimeException(e));
        }
    }

    public static void matrizFinished() {
        matrizFinished(BigDecimal.ZERO);
    }

    /**
     * True while any analysis or planning run is registered on any thread.
     */
    public static boolean hasMatrizRunning() {
        final FinalWrapper<Boolean> hasMatriz = new FinalWrapper();
        try {
            doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
                public void doIt() throws MatrizLocker.MatrizLockFailException {
                    boolean runningIsEmpty = (MatrizLocker.runningMatriz.isEmpty() && MatrizLocker.runningPlanejamento.isEmpty());
                    hasMatriz.setWrapperReference(Boolean.valueOf(!runningIsEmpty));
                }
            });
        } catch (Exception e) {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E05144", new RuntimeException(e));
        }
        return ((Boolean) hasMatriz.getWrapperReference()).booleanValue();
    }

    /**
     * Polls until no analysis or planning run is registered. The check and the taking of the
     * consolidation lock happen under the same internal lock, so no run can register in between.
     * The caller gets the handle with the fullConsolidation flag stored as a property and must
     * release it.
     */
    public static ResourceLock.LockHandle acquireConsolidationLock(final boolean fullConsolidation) {
        try {
            final FinalWrapper<Boolean> acquiring = new FinalWrapper();
            acquiring.setWrapperReference(Boolean.valueOf(true));
            final FinalWrapper<ResourceLock.LockHandle> lkWrapper = new FinalWrapper();
            while (((Boolean) acquiring.getWrapperReference()).booleanValue()) {
                doWithLock(INTERNAL_LOCK_KEY, new LockTask() {
                    public void doIt() throws MatrizLocker.MatrizLockFailException {
                        if (MatrizLocker.runningMatriz.isEmpty() && MatrizLocker.runningPlanejamento.isEmpty()) {
                            acquiring.setWrapperReference(Boolean.valueOf(false));
                            ResourceLock.LockHandle lk = ResourceLock.getLock("lock.job.consolidacao.giro");
                            lk.putProperty("consolidacao.giro.completa", Boolean.valueOf(fullConsolidation));
                            lkWrapper.setWrapperReference(lk);
                        }
                    }
                });
                // Sleeps 100 ms outside the internal lock, so runs in progress can finish and
                // unregister in the meantime.
                if (((Boolean) acquiring.getWrapperReference()).booleanValue())
                    Thread.sleep(100L);
            }
            return (ResourceLock.LockHandle) lkWrapper.getWrapperReference();
        } catch (Exception e) {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E05145", new RuntimeException(e));
        }
    }

    /**
     * Checked exception raised when a matriz or planning run cannot get its lock.
     */
    public static class MatrizLockFailException extends Exception {
        private static final long serialVersionUID = 1L;

        public MatrizLockFailException(String error) {
            super(error);
        }
    }
}
