/*
 * Coordinates turnover analyses, planning runs and consolidation jobs through ResourceLock
 * distributed locks and two static per-thread maps of held handles. Every read or change of the
 * maps runs inside doWithLock on an internal key, which serialises them. Starting an analysis or a
 * planning takes its global key only as a check, then takes a per-id key and stores that handle
 * under the current thread until the matching finished call on the same thread releases it.
 * acquireConsolidationLock polls until both maps are empty and then takes and keeps the analysis
 * global key, so analyses started while it is held fail their check.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.ResourceLock.LockHandle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Rotinas de apoio para analise de giro. 
 */
public class MatrizLocker {
	
	private static final String LOCK_KEY = "lock.job.consolidacao.giro";
	private static final String LOCK_KEY_PLANEJAMENTO = "lock.planejamento.compra.kia";
	private static final String INTERNAL_LOCK_KEY = MatrizLocker.class.getName() + ":interno"; 
	private static final String FULL_CONSOLIDATION_PROP = "consolidacao.giro.completa";

	/**
	 * Plain HashMaps, touched only inside doWithLock on INTERNAL_LOCK_KEY. Each thread has at most
	 * one entry per map, so a second start on the same thread overwrites the stored handle.
	 */
	private static Map<Thread, LockHandle> runningMatriz = new HashMap<Thread, LockHandle>();
	private static Map<Thread, LockHandle> runningPlanejamento = new HashMap<Thread, LockHandle>();
	
	/**
	 * Uses id zero, which pairs with the no-argument matrizFinished.
	 */
	public static void matrizStarted() throws MatrizLockFailException {
		matrizStarted( BigDecimal.ZERO );
	}
	/**
	 * Notifica o {@link MatrizLocker} que uma analise de giro comecou a ser executada.
	 * <p>
	 * Nao pode haver outra analise sendo executada, ou havera erro.
	 */
	public static void matrizStarted( final BigDecimal id ) throws MatrizLockFailException {
		doWithLock( INTERNAL_LOCK_KEY, new LockTask(){
			public void doIt() throws MatrizLockFailException {
				ResourceLock.LockHandle mHnd = null;
				ResourceLock.LockHandle gHnd = null;
				try {
					// A null handle is treated as the key being held elsewhere, for example by a
					// consolidation that acquired LOCK_KEY. The global handle is only a check and
					// is released in finally, whether or not the start succeeds.
					gHnd = ResourceLock.getDistributedLock( LOCK_KEY, false );
					if ( gHnd == null ) {
						throw (MatrizLockFailException) SKError.registry( TSLevel.ERROR,"CORE_E05139", new MatrizLockFailException( "Uma consolidação de giro está sendo executada neste momento, tente novamente mais tarde." ));
					} 
				
					// The per-id key appends the id, so id 7 locks "lock.job.consolidacao.giro:7"
					// and two different ids can run at the same time.
					mHnd = ResourceLock.getDistributedLock( LOCK_KEY + ":" + id, false );
					if ( mHnd == null ) {
						throw (MatrizLockFailException) SKError.registry( TSLevel.ERROR,"CORE_E05140", new MatrizLockFailException( "Análise de Giro com código " + id + " já está sendo executada por outro usuário, verifique." ));
					} 
					
					// The handle stays held until matrizFinished runs on this same thread.
					// Finishing from another thread finds no entry and releases nothing.
					runningMatriz.put( Thread.currentThread(), mHnd );
				} finally {
					ResourceLock.release( gHnd );
				}
			}
		} );	
	}

	/**
	 * Notifica o {@link MatrizLocker} que um planejamento comecou a ser processado.
	 * <p>
	 * Nao pode haver outro processamento do mesmo planejamento, ou havera erro.
	 */
	public static void planejamentoStarted( final BigDecimal id ) throws MatrizLockFailException {
		// Planning version of matrizStarted, using the planning keys and runningPlanejamento. Both
		// failure checks report the same message.
		doWithLock( INTERNAL_LOCK_KEY, new LockTask(){
			public void doIt() throws MatrizLockFailException {
				ResourceLock.LockHandle mHnd = null;
				ResourceLock.LockHandle gHnd = null;
				try {
					gHnd = ResourceLock.getDistributedLock( LOCK_KEY_PLANEJAMENTO, false );
					if ( gHnd == null ) {
						throw (MatrizLockFailException) SKError.registry( TSLevel.ERROR,"CORE_E05141", new MatrizLockFailException( "Os cálculos do planejamento estão sendo processados e ele não pode ser aberto agora. Esta operação pode demorar algum tempo." ));
					} 
				
					mHnd = ResourceLock.getDistributedLock( LOCK_KEY_PLANEJAMENTO + ":" + id, false );
					if ( mHnd == null ) {
						throw (MatrizLockFailException) SKError.registry( TSLevel.ERROR,"CORE_E05141", new MatrizLockFailException( "Os cálculos do planejamento estão sendo processados e ele não pode ser aberto agora. Esta operação pode demorar algum tempo." ));
					} 
					
					runningPlanejamento.put( Thread.currentThread(), mHnd );
				} finally {
					ResourceLock.release( gHnd );
				}
			}
		} );		
	}	
	
	/**
	 * Notifica o {@link MatrizLocker} que o processamento de um planejamento terminou.
	 */	
	public static void planejamentoFinished( final BigDecimal id ) {
		// Any failure is wrapped in a registered RuntimeException, so this method declares no
		// checked exception.
		try {
			doWithLock( INTERNAL_LOCK_KEY, new LockTask(){
				public void doIt() throws MatrizLockFailException {
					// Release goes by the current thread: the handle this thread stored at start
					// is removed from the map and released.
					if ( runningPlanejamento.containsKey( Thread.currentThread() ) ) {
						ResourceLock.release( runningPlanejamento.remove( Thread.currentThread() ) );
					}				
				}
			} );
		} catch ( Exception e ) {
			throw (RuntimeException) SKError.registry( TSLevel.ERROR,"CORE_E05142", new RuntimeException( e ));
		}		
	}	
	
	private interface LockTask{
		void doIt() throws MatrizLockFailException;
	}
	
	/**
	 * Runs the task while holding the lock for key and releases that handle in finally, so it is
	 * freed even when the task throws MatrizLockFailException.
	 */
	private static void doWithLock( String key, LockTask r ) throws MatrizLockFailException {
		LockHandle mHnd = null;
		try {
			mHnd = ResourceLock.getDistributedLock( key );
			r.doIt();				
		} finally {
			ResourceLock.release( mHnd );
		}
	}
	
	/**
	 * Notifica o {@link MatrizLocker} que uma analise de giro terminou.
	 */
	public static void matrizFinished( final BigDecimal id ) {
		try {
			doWithLock( INTERNAL_LOCK_KEY, new LockTask(){
				public void doIt() throws MatrizLockFailException {
					if ( runningMatriz.containsKey( Thread.currentThread() ) ) {
						ResourceLock.release( runningMatriz.remove( Thread.currentThread() ) );
					}				
				}
			} );
		} catch ( Exception e ) {
			throw (RuntimeException) SKError.registry( TSLevel.ERROR,"CORE_E05143", new RuntimeException( e ));
		}
	}
	
	public static void matrizFinished() {
		matrizFinished( BigDecimal.ZERO );
	}
	
	/**
	 * Verifica se há analises de giro ou planejamentos sendo executados. 
	 */
	public static boolean hasMatrizRunning() {
		// The result is passed out of the anonymous task through FinalWrapper, because captured
		// locals must be final.
		final FinalWrapper<Boolean> hasMatriz = new FinalWrapper<Boolean>(); 
		try {
			doWithLock( INTERNAL_LOCK_KEY, new LockTask(){
				public void doIt() throws MatrizLockFailException {
					// Covers only this process's static maps: it reports handles registered by
					// start calls made in this JVM.
					boolean runningIsEmpty = runningMatriz.isEmpty() && runningPlanejamento.isEmpty();
					hasMatriz.setWrapperReference( !runningIsEmpty );
				}
			} );
		} catch ( Exception e ) {
			throw (RuntimeException) SKError.registry( TSLevel.ERROR,"CORE_E05144", new RuntimeException( e ));
		}

		return hasMatriz.getWrapperReference();
	}
	
	/**
	 * Adquire lock para rotinas de consolidacao de giro indicando se a consolidacao sera completa ou parcial.
	 * Esse metodo ira bloquear ateh que o lock seja adquirido.
	 */
	public static LockHandle acquireConsolidationLock( final boolean fullConsolidation ) {
		try {
			final FinalWrapper<Boolean> acquiring = new FinalWrapper<Boolean>();
			acquiring.setWrapperReference( Boolean.TRUE );

			final FinalWrapper<LockHandle> lkWrapper = new FinalWrapper<LockHandle>();
			
			// Each pass checks the maps under the internal lock and, when anything is registered,
			// sleeps 100 ms and retries. There is no timeout, so the loop ends only on acquisition
			// or on an exception.
			while ( acquiring.getWrapperReference() ) {
				doWithLock( INTERNAL_LOCK_KEY, new LockTask(){
					public void doIt() throws MatrizLockFailException {
						if( runningMatriz.isEmpty() && runningPlanejamento.isEmpty() ) {
							acquiring.setWrapperReference( false );
							// LOCK_KEY is taken while the internal lock is still held, so no start
							// call can slip in between the emptiness check and the acquisition.
							// The returned handle carries the full/partial flag, and the caller
							// owns it and releases it.
							LockHandle lk = ResourceLock.getDistributedLock( LOCK_KEY );
							lk.putProperty( FULL_CONSOLIDATION_PROP, fullConsolidation );
							lkWrapper.setWrapperReference( lk );
						}
					}
				} );

				if ( acquiring.getWrapperReference() ) {
					// An interruption during this sleep is caught by the outer catch and rethrown
					// as a registered RuntimeException.
					Thread.sleep( 100 );
				}
			}
			
			return lkWrapper.getWrapperReference(); 
		} catch ( Exception e ) {
			throw (RuntimeException) SKError.registry( TSLevel.ERROR,"CORE_E05145", new RuntimeException( e ));
		}
	}
	
	/**
	 * Checked failure raised by the start methods when a required lock is already held. Its
	 * message is registered through SKError before it is thrown.
	 */
	public static class MatrizLockFailException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public MatrizLockFailException( String error ) {
			super( error );
		}
	}
}
