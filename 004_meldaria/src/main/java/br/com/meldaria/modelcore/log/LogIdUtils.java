/*
 * Buffers log entries in a static in-memory list and writes them in JDBC batches to the table
 * TSILOGID. Each addLog call stamps the entry with the current time, user, server addresses and
 * HTTP port, then appends it. A flush starts once the list reaches the size limit or five minutes
 * have passed since the last flush. The flush opens a session, batches each buffered entry through
 * one reusable insert statement, drops them from the list and sends the remaining batch. Data or
 * batch errors truncate the whole table, and other failures are swallowed so logging never throws
 * to the caller.
 */
package br.com.meldaria.modelcore.log;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.BatchUpdateException;
import java.sql.SQLDataException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.management.ObjectName;

public class LogIdUtils {

	/**
	 * Null until the first successful flush, so the very first entry added is written at once.
	 */
	private static Timestamp ultimaPersistencia;
	private static List<LogId> listaLogId = new ArrayList<LogId>();
	/**
	 * Set for the duration of a flush so that entries added meanwhile only queue up instead of
	 * starting another flush.
	 */
	private static boolean persistindo;
	/**
	 * Insert statement rebuilt on each flush and used by persistir, which must only run while a
	 * flush has set it.
	 */
	private static NativeSql insLogId;
	
	private static int LOG_SIZE = 1000;
	
	public static void addLog(String chave, String msgLog) {
		addLog(chave, msgLog, true);
	}

	public static void addLog(String chave, String msgLog, boolean printLog) {
		addLog(chave, msgLog, printLog, LOG_SIZE);
	}
	
	/**
	 * logSize is the queue length that forces a flush; with the default 1000, the thousandth
	 * buffered entry triggers one if no flush is running.
	 */
	public static void addLog(String chave, String msgLog, boolean printLog, int logSize) {
		if (printLog) {
			System.out.println(StringUtils.getNullAsEmpty(chave) + " - " + StringUtils.getNullAsEmpty(msgLog));
		}
		
		try {
			LogId logId = new LogId();
			logId.setDhInsert(TimeUtils.getNow());
			logId.setCodUsu(getUserId());
			logId.setIpServidor(getIPs());
			logId.setPortaServidor(getPorta());
			logId.setChave(StringUtils.substr(chave, 0, 50));
			logId.setMsgLog(msgLog);
			// A SQLDataException or BatchUpdateException raised from here empties TSILOGID
			// entirely, including rows written by earlier flushes.
			prepararLog(logId, logSize);
		} catch (SQLDataException e) {
			//Erro de dados: limpa a tabela
			limparTabelaLog();
		} catch (BatchUpdateException e) {
			//Erro no lote: limpa a tabela
			limparTabelaLog();
		} catch (Exception e) {
			//Qualquer outra excecao nao faz nada (nao tem o que se fazer)
		}
	}
	
	public static void addStack(String chave) {
		try {
			// Each frame, including this method and every caller above it, becomes one line
			// listing class, method and line number.
			StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
			StringBuffer msgLog = new StringBuffer();
			
			for (StackTraceElement stackTraceElement : stacks) {
				msgLog.append("\n");
				msgLog.append("Thread: "+stackTraceElement.getClassName());
				msgLog.append(", Método: "+stackTraceElement.getMethodName());
				msgLog.append(", Linha: "+stackTraceElement.getLineNumber());
			}
			
			// Passed with printLog false so the multi-line trace goes only to the buffer, not to
			// standard output.
			addLog(chave, msgLog.toString(), false);
		} catch (Exception e) {
			
		}
	}

	private static void prepararLog(final LogId logId, int logSize) throws Exception {
		listaLogId.add(logId);
		// Flush when not already flushing and either the queue holds at least logSize entries or
		// more than 300000 ms have passed since the last flush.
		if (!persistindo && (listaLogId.size() >= logSize || persistirPorTempo())) {
			prepararPersistencia();
		} 
	}
	
	private static void prepararPersistencia() throws Exception {
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		try {
			persistindo = true;
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			insLogId = new NativeSql(jdbc);
			insLogId.loadSql(LogIdUtils.class, "insertTsiLogId.sql");
			insLogId.setReuseStatements(true);
			insLogId.setBatchUpdateSize(1000);
			
			// Entries are collected here and removed afterwards, since removing from listaLogId
			// inside its own stream would disturb the iteration.
			List<LogId> listaPersistidos = new ArrayList<LogId>();
			
			//Persistencia dos itens da lista de logs
			listaLogId.stream().forEach(log -> {
				// persistir swallows its own errors, so every entry is recorded here and later
				// removed even if adding its row failed.
				persistir(log);
				listaPersistidos.add(log);
			});
			
			//Retirando da lista de logs geral os logs persistidos
			listaPersistidos.stream().forEach(log -> {
				// LogId does not override equals, so remove matches the very object that was just
				// persisted.
				listaLogId.remove(log);
			});
			
			insLogId.flushBatchTail();
			// Only reached when the batch tail succeeds, so the time-based trigger keeps measuring
			// from the last successful flush.
			ultimaPersistencia = TimeUtils.getNow();
		} finally {
			// Reset in finally so a failed flush does not block every later flush.
			persistindo = false;
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private static boolean persistirPorTempo() {
		//Persistir novos logs de 5 em 5 minutos
		return ultimaPersistencia == null || ultimaPersistencia != null && ultimaPersistencia.getTime() + (300 * 1000) < TimeUtils.getNow().getTime();
	}
	
	/**
	 * Binds the named parameters of the insert loaded from insertTsiLogId.sql, which sits beside
	 * this class, and queues one row.
	 */
	private static void persistir(LogId log) {
		try {
			insLogId.setNamedParameter("DHINSERT", log.getDhInsert());
			insLogId.setNamedParameter("CODUSU", log.getCodUsu());
			insLogId.setNamedParameter("IPSERVIDOR", log.getIpServidor());
			insLogId.setNamedParameter("PORTASERVIDOR", log.getPortaServidor());
			insLogId.setNamedParameter("CHAVE", log.getChave());
			insLogId.setNamedParameter("MSGLOG", log.getMsgLog());
			insLogId.addBatch();
		} catch (SQLDataException e) {
			//Erro de dados: limpa a tabela
			limparTabelaLog();
		} catch (Exception e) {
			//Qualquer outra excecao nao faz nada (nao tem o que se fazer)
		}
	}
	
	private static void limparTabelaLog() {
		NativeSql deleteTabelaLog = null;
		JdbcWrapper jdbcTrunc = null; 
		EntityFacade entityFacade = null;
		try {
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcTrunc = entityFacade.getJdbcWrapper();
			deleteTabelaLog = new NativeSql (jdbcTrunc);
			// TRUNCATE removes every row in TSILOGID, not only the entries that failed.
			deleteTabelaLog.appendSql("TRUNCATE TABLE TSILOGID");
			deleteTabelaLog.executeUpdate();
		} catch (Exception e) {
		} finally {
			JdbcWrapper.closeSession(jdbcTrunc);
		}
	}
	
	private static BigDecimal getUserId() {
		BigDecimal userId = BigDecimal.ZERO;
			try {
				// Falls back to zero when the current authentication cannot be read or yields no
				// user id.
				userId = BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUserID());
			} catch(Exception e) {
			
		}
		return userId;
	}
	
	private static int getPorta() {
		try {
			ObjectName SOObjName = new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=http");
			// Reads the port attribute of the http socket binding from the platform MBean server;
			// returns 0 when that MBean or attribute is absent or the value is not an Integer.
			return (Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(SOObjName, "port");
		} catch (Exception e) {
			
		}
		return 0;
	}
	
	private static String getIPs() throws Exception {
		StringBuilder ips = new StringBuilder(); 
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()) {
				NetworkInterface elem = en.nextElement();
				Enumeration<InetAddress> eIn = elem.getInetAddresses();
				while(eIn.hasMoreElements()) {
					InetAddress in = eIn.nextElement();
					if (!"127.0.0.1".equals(in.getHostAddress())) {
						ips.append(ips.length() > 0 ? ", " : "").append(in.getHostAddress());
					}
				}
			}	
		} catch(Exception e) {
			
		}
		
		// Cut to 255 characters; an enumeration failure leaves whatever was collected before it,
		// possibly an empty string.
		return StringUtils.substr(ips.toString(), 0, 255);
	}
}
