package br.com.meldaria;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.UserJobLogger;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.util.Map;

import org.cuckoo.core.SchedulerRuntime;

/**
 * Implementa uma interface simples para receber os pedidos dos
 * scheduledActions em modo cluster.
 * Os metodos são apenas de operacao sobre algum jobUid.
 */
public class ClusterSchedulerRuntime extends SchedulerRuntime {
	
	/**
	 * Marca de erro presente nos retornos do cluster
	 */
	public static final String ERROR_TOKEN = "_-err-_";
	/**
	 * Nome do mapa de informacoes do cluster - usado por events de retornos de 
	 * informacoes, jobs em execucao por exemplo.
	 */
	public static final String CLUSTER_JOBS_INFO_MAP_NAME = "skw.cluster.jobs.info";
	/**
	 * Limite do contador de tentativas de leitura do retorno (500 ms entre tentativas)
	 */
	public static final int CLUSTER_JOBS_MAX_TENT = 5;
	
	private String nameRegisteredScheduler;
	
	/**
	 * The name is sent with each job event so the receiving node acts on the same registered
	 * scheduler.
	 */
	public ClusterSchedulerRuntime( String nameRegisteredScheduler ) {
		this.nameRegisteredScheduler = nameRegisteredScheduler;
	}

	public void stopJobInternal( String jobUid ) {
		throwNotImpl( "stopJobInternal" );
	}
	
	@Override
	public void stopJob( String jobUid ) {
		UserJobLogger.log( "Stopping job on cluster", jobUid );
		postEventOnCluster(
				Event.build()
				.putParam( "method", "stopJob" )
				.putParam( "nameRegisteredScheduler", nameRegisteredScheduler )
				.putParam( "jobUID", jobUid )
		);
	}	

	@Override
	public void startJob( String jobUid ) {
		UserJobLogger.log( "Starting job on cluster", jobUid);
		postEventOnCluster( 
				Event.build()
				.putParam( "method", "startJob" )
				.putParam( "nameRegisteredScheduler", nameRegisteredScheduler )
				.putParam( "jobUID", jobUid )
		);
	}

	@Override
	public void refreshJob( String jobUid ) {
		UserJobLogger.log("Refreshing job on cluster", jobUid);
		postEventOnCluster( 
				Event.build()
				.putParam( "method", "refreshJob" )
				.putParam( "nameRegisteredScheduler", nameRegisteredScheduler )
				.putParam( "jobUID", jobUid )
		);
	}

	public void refreshAllJobs() {
		throwNotImpl( "refreshAllJobs" );
	}

	public void stop() {
		throwNotImpl( "stop" );
		
	}

	@Override
	public String listJobs() {
		Object ret = postEventOnCluster( 
				Event.build()
				.putParam( "method", "listJobs" )
				.putParam( "nameRegisteredScheduler", nameRegisteredScheduler )
		);
		if( ret == null ) {
			throw ( RuntimeException ) SKError.registry( 
					TSLevel.ERROR,
					"CORE_E07342",
					new RuntimeException( "Não foi possível obter a lista dos jobs no cluster." )
			);
		}
		return ( String ) ret;
	}

	@Override
	public String listRunningJobs() {
		Object ret = postEventOnCluster( 
				Event.build()
				.putParam( "method", "listRunningJobs" )
				.putParam( "nameRegisteredScheduler", nameRegisteredScheduler )
		);
		if( ret == null ) {
			throw ( RuntimeException ) SKError.registry( 
					TSLevel.ERROR,
					"CORE_E07343",
					new RuntimeException( "Não foi possível obter a lista dos jobs em execução no cluster." )
			);
		}
		return ( String ) ret;
	}
	
	
	@Override
	public void clearCache(String moduleID) {
		// Unlike the job methods, this event carries no scheduler name, only the module.
		postEventOnCluster(Event.build().putParam("method", "clearCache")
				.putParam("moduleID", moduleID));
	}
	
	/**
	 * Publica o evento no cluster e trata o resultado.
	 * O retorno e obtido em um mapa distribuido nomeado, preenchido pelo
	 * servidor que processou a requisicao.
	 *  
	 * Os retornos que contiverem '_-err-_' significam que ocorreu erro.
	 */
	private Object postEventOnCluster( Event event ) {
		String ret = null;
		String mapKey = buildMapKey();
		Map mapInfoRet = null;
		try {
			// The map is obtained before posting so the finally block can remove the key even when
			// posting or waiting fails.
			mapInfoRet = ClusterFactory.getDistributedMap( CLUSTER_JOBS_INFO_MAP_NAME );
			event.setAction( "jobInfo" )
			.putParam( "mapKey", mapKey )
			.post();
			
			//aguarda o servidor gravar a resposta no mapa
			for( int i = 0; i <= CLUSTER_JOBS_MAX_TENT; i++ ) {
				if( mapInfoRet.containsKey( mapKey ) == true ) {
					ret = ( String )mapInfoRet.get( mapKey );
					break;
				}
				Thread.sleep( 500 );
				log( "aguardando dados do nó... " + i );
			}
		} catch ( Exception e ) {
			// Any failure leaves ret null, which is then reported below as CORE_E07345 rather than
			// propagated.
			e.printStackTrace();
		} finally{
			// Runs on success, timeout and failure alike, so each request's key leaves the map
			// once this call ends.
			if( mapInfoRet != null ) {
				//remover a resposta do mapa
				mapInfoRet.remove( mapKey );
			}
		}
		
		if( ret == null ){
			throw ( RuntimeException )SKError.registry( 
				TSLevel.ERROR, 
				"CORE_E07345", 
				new RuntimeException( "Não foi possível obter o retorno do cluster, operação cancelada !" ) 
			);
		} 
		
		// Every occurrence of the marker is stripped and the remaining text becomes the exception
		// message.
		if( ret != null && ret.indexOf( ERROR_TOKEN ) >= 0 ) {
			throw ( RuntimeException )SKError.registry( 
				TSLevel.ERROR, 
				"CORE_E07344", 
				new RuntimeException( ret.replaceAll( ERROR_TOKEN, "" ) ) 
			);
		}
			
		return ret;
	}
	
	private static BigDecimal getCodUsu() {
		// Stays zero when there is no authenticated user or the lookup throws.
		BigDecimal codUsuLogado = BigDecimal.ZERO;
		try {
			if( AuthenticationInfo.getCurrent() != null && AuthenticationInfo.getCurrent().getUserID() != null ) {
				codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			}
		} catch ( Exception e ) {
		}
		return codUsuLogado;
	}
	
	private void log( String msg ) {
		System.out.println( "-[cluster.job]- " + msg );
	}
	
	public static String buildMapKey() {
		// The key is unique per request and carries the user code, for example "<uid>:0" when no
		// user is authenticated.
		return UIDGenerator.getNextID() + ":" + getCodUsu() ;
	}
	
	private void throwNotImpl( String methodName ) {
		throw ( RuntimeException )SKError.registry( 
				TSLevel.ERROR, 
				"CORE_E07346", 
				new RuntimeException( "Não implementado: " + methodName ) 
		);
	}

}
