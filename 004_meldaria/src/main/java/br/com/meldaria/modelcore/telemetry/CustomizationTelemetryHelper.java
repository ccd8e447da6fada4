/*
 * Buffers customization telemetry records in a bounded queue and writes them to the database from
 * one background daemon thread. The lazily built singleton first hashes this server's addresses,
 * HTTP port and home path into a static identifier, records those details in TSITCMLOG, and then
 * starts the processor. Producers enqueue with addPersist. The processor drains up to 1000 records
 * per cycle into a batched MERGE, tags each row with the identifier, and sleeps for less time when
 * more records were waiting. Failures go to standard error, not to callers.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CustomizationTelemetryHelper {
	/**
	 * Pauses in milliseconds, picked by toSleep.
	 */
	private static final long SLEEP_TIME_30SEC = 1000 * 30;
	private static final long SLEEP_TIME_15SEC = 1000 * 15;
	private static final long SLEEP_TIME_5SEC  = 1000 * 5;
	/**
	 * Queue capacity; once it is reached, addPersist discards new records.
	 */
	private static final int  MAX_QUEUE_SIZE = 50000;
	/**
	 * Base64 SHA-256 server identifier, set by the constructor and bound to every persisted row
	 * and to the TSITCMLOG entry.
	 */
	private static String hashServerInfo;

	private Thread CustomizationTelemetryPersisterProcessor;

	private final BlockingQueue<CustomizationTelemetry> persisterQueue;

    private static final LazyReference<CustomizationTelemetryHelper> singleton = new LazyReference<CustomizationTelemetryHelper>(CustomizationTelemetryHelper.class) {
		@Override
		protected CustomizationTelemetryHelper create() throws Exception {
			return new CustomizationTelemetryHelper();
		}
	};

	public static synchronized CustomizationTelemetryHelper getInstance() {
		return singleton.get();
	}

	/**
	 * The queue and hashServerInfo must exist before the thread starts, because the processor
	 * reads both. If setHashServerInfo throws, no thread is started. As a daemon, the thread does
	 * not keep the JVM alive.
	 */
	public CustomizationTelemetryHelper() throws Exception {
		this.persisterQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
		setHashServerInfo();
		if(CustomizationTelemetryPersisterProcessor == null || !CustomizationTelemetryPersisterProcessor.isAlive()) {
			CustomizationTelemetryPersisterProcessor =  new Thread(new CustomizationTelemetryPersisterProcessor());
			CustomizationTelemetryPersisterProcessor.setDaemon(true);
			CustomizationTelemetryPersisterProcessor.start();
		}
	}

	/**
	 * offer never blocks: with 50000 records already waiting it returns false and the telemetry is
	 * dropped without any error.
	 */
	public void addPersist(CustomizationTelemetry telemetry) {
		if (persisterQueue.offer(telemetry)) {
			synchronized (persisterQueue) {
				persisterQueue.notifyAll();
			}
		}
	}

	private class CustomizationTelemetryPersisterProcessor implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// The size is sampled before draining, so the pause reflects the backlog at
					// the start of the cycle. For example, 3000 waiting records give 15 seconds
					// even after 1000 are written.
					int sizeQueue = persisterQueue.size();

					if(!persisterQueue.isEmpty()) {
						persister();
					}

					toSleep(sizeQueue);

				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the flag the exception cleared, so the while condition ends the
					// loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * Opens a session each cycle and loads the MERGE from the SQL resource next to this class.
		 * The finally block releases the statement and closes the session whether or not the batch
		 * succeeds.
		 */
		private void persister() {
			JdbcWrapper jdbc = null;
			EntityFacade entityFacade = null;
			NativeSql queInsertUpdate = null;

			try {

				entityFacade = EntityFacadeFactory.getDWFFacade();

				jdbc = entityFacade.getJdbcWrapper();

				queInsertUpdate = new NativeSql(jdbc);

				queInsertUpdate.setReuseStatements(true);

				queInsertUpdate.setBatchUpdateSize(1000);

				queInsertUpdate.loadSql(CustomizationTelemetryPersisterProcessor.class, "queMergeCustomTemetry.sql");

				// dialeto 1 = SQL Server, que exige ';' ao final do MERGE
				boolean isMSSQL = jdbc.getDialect() == 1;

				if(isMSSQL) {
					queInsertUpdate.appendSql(";");
				}

				// Handles at most 1000 records per cycle. The queue is private and only this
				// thread calls take, so after the size check take never blocks.
				for (int i = 0; i < 1000 && persisterQueue.size() > 0; i++)  {
					// Taken records leave the queue at once, so records in a failed batch are not
					// retried.
					CustomizationTelemetry telemetry = persisterQueue.take();

					queInsertUpdate.setNamedParameter("SERVERID", hashServerInfo);
					queInsertUpdate.setNamedParameter("IDTIPO", telemetry.getIdTipo());
					queInsertUpdate.setNamedParameter("TIPO", telemetry.getTipo());
					queInsertUpdate.setNamedParameter("DESCRICAO", telemetry.getDescricao());
					queInsertUpdate.setNamedParameter("PROCESSO", telemetry.getProcesso());
					// Each row stands for one execution. For example, a failed 250 ms run sends
					// count 1, total 250, average 250 and errors 1.
					queInsertUpdate.setNamedParameter("QTDCOLETA", BigDecimal.ONE);
					queInsertUpdate.setNamedParameter("TEMPOTOTAL", telemetry.getTempo());
					queInsertUpdate.setNamedParameter("TEMPOMEDIO", telemetry.getTempo());
					queInsertUpdate.setNamedParameter("QTDERROS", telemetry.isErro() ? 1 : 0);
					queInsertUpdate.setNamedParameter("DETALHES", telemetry.getDetalhes());
					queInsertUpdate.setNamedParameter("ENTIDADE", telemetry.getEntidade());
					queInsertUpdate.setNamedParameter("DHEXECUCAO", TimeUtils.getNow());

					queInsertUpdate.addBatch();
				}

				queInsertUpdate.flushBatchTail();
			} catch (Exception e) {
				CustomizationTelemetryHelper.error("Erro ao persistir os dados de telemetria de customizações.");
				e.printStackTrace();
			} finally {
				NativeSql.releaseResources(queInsertUpdate);
				JdbcWrapper.closeSession(jdbc);
			}
		}

		/**
		 * Up to 1000 waiting records sleeps 30 s, 1001 to 5000 sleeps 15 s, and more than 5000
		 * sleeps 5 s.
		 */
		private void toSleep(int sizeQueue) throws InterruptedException {
			long timeToSleep = 0;

			if( sizeQueue <= 1000) {
				timeToSleep = SLEEP_TIME_30SEC;
			} else if ( sizeQueue > 1000 && sizeQueue <= 5000) {
				timeToSleep = SLEEP_TIME_15SEC;
			}
			else if (sizeQueue > 5000) {
				timeToSleep = SLEEP_TIME_5SEC;
			}

			Thread.sleep(timeToSleep);
		}
	}

	/**
	 * Free heap as a percentage of maximum heap, rounded to two decimals, must be strictly above
	 * 20. For example, 256 MB free of 1024 MB gives 25.00 and returns true, while 200 of 1000
	 * gives 20.00 and returns false.
	 */
	public static boolean canQueue() {
		BigDecimal maxMemory = new BigDecimal(Runtime.getRuntime().maxMemory());

		BigDecimal freeMemory = new BigDecimal(Runtime.getRuntime().freeMemory());

		BigDecimal percFreeMemory = BigDecimalUtil.getRounded(
			freeMemory
			.divide(maxMemory, BigDecimalUtil.MATH_CTX)
			.multiply(BigDecimalUtil.CEM_VALUE), 2);

		return (BigDecimal.valueOf(20).compareTo(percFreeMemory) < 0);
	}

	/**
	 * Deletes TSITCM rows whose execution day is more than 30 days before the database's current
	 * day. Errors are printed, never thrown.
	 */
	public void clearLogs() {
		JdbcWrapper jdbc = null;
		NativeSql deleteLogs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			deleteLogs = new NativeSql(jdbc);

			deleteLogs.appendSql(" DELETE FROM TSITCM WHERE ONLYDATE(DHEXECUCAO) < ONLYDATE(DBDATE()) - 30 ");

			deleteLogs.executeUpdate();
		} catch (Exception e) {
			CustomizationTelemetryHelper.error("Erro ao tentar limpar os registros na tabela de log, cuja data de execução é menor que 30 dias. ");
			e.printStackTrace();
		}  finally {
			NativeSql.releaseResources(deleteLogs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void setHashServerInfo() throws Exception {
		Server server = Server.instanceCurrent();
	    int port = server.getPortInfo().getHttpPort();
	    String path = server.getHome().getAbsolutePath();

	    Collection<InetAddress> ina = new ArrayList<InetAddress>();
	    StringBuilder ret = new StringBuilder();
	    StringBuilder retFormat = new StringBuilder();

	    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

	    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	    while (en.hasMoreElements()) {
	        NetworkInterface elem = en.nextElement();

	        // Only interfaces that are up and not loopback contribute addresses.
	        if (elem.isLoopback() || !elem.isUp()) {
	        	continue;
	        }

	        Enumeration<InetAddress> eIn = elem.getInetAddresses();
	        while (eIn.hasMoreElements()) {
	    	    InetAddress in = eIn.nextElement();
	            ina.add(in);
	        }
	    }

	    // endereços IPv4 primeiro
	    Collections.sort((List<InetAddress>) ina, new Comparator<InetAddress>() {
	        @Override
	        public int compare(final InetAddress endereco1, final InetAddress endereco2) {
	            // IPv4 addresses sort before all others. Collections.sort is stable, so interface
	            // order is kept within each group.
	            boolean ipv4Endereco1 = endereco1 instanceof Inet4Address;
	            boolean ipv4Endereco2 = endereco2 instanceof Inet4Address;
	            if (ipv4Endereco1 && ipv4Endereco2) {
	                return 0;
	            } else if (ipv4Endereco1) {
	                return -1;
	            } else if (ipv4Endereco2) {
	                return 1;
	            } else {
	                return 0;
	            }
	        }
	    });

	    ina.forEach(n -> {
	        ret.append(n.getHostAddress()).append(",");
	        retFormat.append(n.getHostAddress()).append(", ");
	    });

	    // Drops the trailing separator. With no addresses, ret stays empty and the hashed text
	    // starts with ';'.
	    if(ret.length() > 0) {
	        ret.delete(ret.length() - 1, ret.length());
	        retFormat.delete(retFormat.length() - 2, retFormat.length());
	    }

	    ret.append(';').append(port);
	    ret.append(';').append(path);

	    hashServerInfo = Base64.getEncoder().encodeToString(sha256.digest(ret.toString().getBytes()));

	    // The readable list separated by ", " is stored, not the hashed text.
	    persistDataServerId(retFormat.toString(), port, path);
	}

	/**
	 * Upserts the TSITCMLOG row keyed by the server hash, updating address, port and path or
	 * inserting them. Errors are only printed, so the constructor carries on.
	 */
	private void persistDataServerId(String ip, int porta, String caminho) {
		JdbcWrapper jdbc = null;
		NativeSql queMerge = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			queMerge = new NativeSql(jdbc);

			queMerge.appendSql(" MERGE INTO TSITCMLOG ");
			queMerge.appendSql(" USING ( SELECT :SERVERID AS SERVERID ");
			queMerge.appendSql(" \tFROM DUAL ");
			queMerge.appendSql(" ) LOG ");
			queMerge.appendSql("    ON ( TSITCMLOG.SERVERID = LOG.SERVERID ) ");
			queMerge.appendSql("  \tWHEN MATCHED THEN ");
			queMerge.appendSql("  \t\tUPDATE SET IPSERVER = :IPSERVER, PORTA = :PORTA, CAMINHO = :CAMINHO ");
			queMerge.appendSql("  \tWHEN NOT MATCHED THEN ");
			queMerge.appendSql("     \tINSERT( SERVERID, IPSERVER, PORTA, CAMINHO ) VALUES( LOG.SERVERID, :IPSERVER, :PORTA, :CAMINHO ) ");

			// dialeto 1 = SQL Server, que exige ';' ao final do MERGE
			boolean isMSSQL = jdbc.getDialect() == 1;

			if(isMSSQL) {
				queMerge.appendSql(";");
			}

			queMerge.setNamedParameter("SERVERID", hashServerInfo);
			queMerge.setNamedParameter("IPSERVER", ip);
			queMerge.setNamedParameter("PORTA", porta);
			queMerge.setNamedParameter("CAMINHO", caminho);

			queMerge.executeUpdate();
		} catch (Exception e) {
			CustomizationTelemetryHelper.error("Erro ao tentar registrar informações relacionadas ao servidor de aplicação. ");
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queMerge);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Prefixes a fixed tag and today's date as dd/MM/yyyy, then prints the message to standard
	 * error.
	 */
	public static void error(String msg) {
		StringBuilder defautlMsg = new StringBuilder("[TELEMETRIA DE CUSTOMIZAÇÕES] Data de execução: ");

		defautlMsg.append(TimeUtils.getNow("dd/MM/yyyy"))
		.append(". ")
		.append(msg);

		System.err.println(defautlMsg.toString());
	}
}
