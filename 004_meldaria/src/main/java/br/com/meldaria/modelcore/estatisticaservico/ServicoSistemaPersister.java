/*
 * Collects per-user, per-day statistics on service calls and writes them asynchronously. persist()
 * adds entries to a shared input list under its monitor and wakes the single consumer thread that
 * the singleton's constructor starts. run() moves that list into a working list, opens a JDBC
 * session, and prepares the exists, update and insert statements from SQL loaded at the first
 * getInstance. It then upserts each entry through persitMsg. Rows are keyed by user code, the MD5
 * hex hash of the URI with any jsessionid removed, and the current day; each row accumulates
 * count, total, minimum, average and maximum times.
 */
package br.com.meldaria.modelcore.estatisticaservico;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe responsavel por persistir na base de dados as informacoes obtidas a partir das chamadas aos servicos
 *
 */
public class ServicoSistemaPersister implements Runnable {

	/**
	 * Sql para checar a existencia do registro
	 */
	private static String EXISTS_SQL;
	
	/**
	 * Sql para inserir novo registro
	 */
	private static String INSERT_SQL;
	/**
	 * Sql responsavel por fazer a atualizacao do registro.
	 */
	private static String UPDATE_SQL;
	
	/**
	 * Pattern utilizado para remover o jsessionid da uri
	 */
	private static Pattern pattern = Pattern.compile(";jsessionid=.*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	
	/**
	 * Constantes da classe.
	 */
	private static final int SLEEP_TIME = 5000;
	
	/**
	 * Entidade banco utilizado para salvar as informacoes de quais servicos foram acessados.
	 */
	public static final String ENTITY_NAME = "EstatisticaServicoSistema";
	
	
	/**
	 * Instancia singleton do objeto.
	 */
	private static ServicoSistemaPersister instance;
	
	/**
	 * Lista de entrada para as mensagens enviadas pelo message boadcaster antes de serem salvas no banco de dados.
	 */
	private ArrayList<ServicoSistemaMessageReceiver.ServicoSistemaPersistData> filaEntrada     = new ArrayList<ServicoSistemaMessageReceiver.ServicoSistemaPersistData>();
	/**
	 * Working list used only by the consumer thread. Entries are removed only after persitMsg
	 * returns, so if opening the session or preparing the statements fails, they stay here and are
	 * retried with the next batch.
	 */
	private ArrayList<ServicoSistemaMessageReceiver.ServicoSistemaPersistData> execSevQueue = new ArrayList<ServicoSistemaMessageReceiver.ServicoSistemaPersistData>();
	
	/**
	 * Cursores singleton de acesso ao banco de dados
	 */
	private PreparedStatement psExist;
	private PreparedStatement psIns;
	private PreparedStatement psUpd;
	
	/**
	 * The single consumer thread, created and started in the constructor; its loop runs for the
	 * life of the singleton.
	 */
	private Thread consumerMsgThread;
	
	/**
	 * Retorna a a instancia singleton do persistidor.
	 * @return a instancia do persistidor.
	 */
	public static synchronized ServicoSistemaPersister getInstance() {
		// Synchronized lazy creation keeps to one instance and therefore one consumer thread. The
		// SQL texts are read before getInstance returns, so no caller can enqueue work before they
		// are loaded.
		if (instance == null) {
			instance = new ServicoSistemaPersister();
			loadSqlFiles();
		}
		return instance;
	}
	
	/**
	 * Reads the three SQL texts from classpath resources next to this class into static fields;
	 * any exception is ignored, and the affected strings stay unset.
	 */
	private static void loadSqlFiles() {
		try {
			EXISTS_SQL = FileUtil.readStream( ServicoSistemaPersister.class.getResourceAsStream("sql/getEstatisticaServicoByPk.sql" ));
			
			INSERT_SQL = FileUtil.readStream( ServicoSistemaPersister.class.getResourceAsStream("sql/insertEstatisticaServico.sql" ));
			
			UPDATE_SQL = FileUtil.readStream( ServicoSistemaPersister.class.getResourceAsStream( "sql/updateEstatisticaServico.sql" ));
		}
		catch(Exception e) { }
	}
	
	private ServicoSistemaPersister() {
		consumerMsgThread = new Thread( this,  "ServicoSistemaPersister" );
		consumerMsgThread.start();
	}
	
	/**
	 * Salva na lista de entrada o registro recebido. Nesta lista os registros sao salvos no banco de dados.	.
	 */
	public void persist(ServicoSistemaMessageReceiver.ServicoSistemaPersistData serviceData) {
		try { 
			// notifyAll wakes the consumer thread that is blocked in run() waiting on this same
			// list.
			synchronized (filaEntrada) {
				filaEntrada.add(serviceData);
				filaEntrada.notifyAll();
			}
		} catch (Exception e) {
			if (ServicoSistemaMessageReceiver.isLog()) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replica do listener do message boadcast. 
	 * Salva as informacoes respectivas.
	 */
	@Override
	public void run() {
		JdbcWrapper jdbc = null;
		while (Boolean.TRUE) {
			try {
				synchronized( filaEntrada )
				{
					// The loop re-checks the list after waking. Moving the entries out under the
					// lock lets persist() keep adding while the batch is being written.
					while ( filaEntrada.isEmpty() )
						filaEntrada.wait( );
					
					execSevQueue.addAll( filaEntrada );
					filaEntrada.clear( );
				}
				
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				// A new session and new statements are opened for each batch and closed in
				// finally, so no connection is held while the thread waits or sleeps.
				jdbc.openSession( );
				
				psExist = jdbc.getPreparedStatement(EXISTS_SQL);
				psUpd = jdbc.getPreparedStatement(UPDATE_SQL);
				psIns = jdbc.getPreparedStatement(INSERT_SQL);
				
				Iterator<ServicoSistemaMessageReceiver.ServicoSistemaPersistData> filaIte = execSevQueue.iterator();
			
				// persitMsg catches its own database errors, so an entry that fails is still
				// removed here and is not retried.
				while( filaIte.hasNext( ) ) {					
					persitMsg( filaIte.next( ) );
					filaIte.remove( );		
				}
			
				// Sleeping after each batch throttles writes: messages that arrive during the next
				// 5000 ms build up and are written together.
				Thread.sleep( SLEEP_TIME );
			}
			catch( InterruptedException ie )
			{
				// An interruption is registered as a core error and rethrown, which ends the loop
				// and the consumer thread; other exceptions are printed only when the log property
				// is on.
				throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "CORE_E04382", new IllegalStateException( "ServicoSistemaPersister foi interrompido!", ie ) );
			}
			catch( Exception e )
			{
				if (ServicoSistemaMessageReceiver.isLog())
					e.printStackTrace();
			}
			finally 
			{
				EnvironmentUtil.close(psExist);
				EnvironmentUtil.close(psIns);
				EnvironmentUtil.close(psUpd);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	private void persitMsg(ServicoSistemaMessageReceiver.ServicoSistemaPersistData serviceData) throws Exception
	{
		// The time is truncated to the start of the day, so all calls by one user to the same URI
		// on one day share a row.
		Timestamp hoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		String opInfo = normalizeURI(serviceData.getOperationInfo());		
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The lookup key is the hash of the normalized URI; the full text is stored only when a
		// row is inserted.
		String hash = StringUtils.toHexString(md5.digest(opInfo.getBytes()));
		
		ResultSet rs = null;
		boolean isUpdate = false;
		try {
			
			psExist.setBigDecimal(1, serviceData.getCodUsu());
			psExist.setString(2, hash);
			psExist.setTimestamp( 3, hoje );
			rs = psExist.executeQuery();
			// The exists query must return count, total, minimum and maximum in columns 1 to 4, in
			// that order.
			if (isUpdate = rs.next()){
				long qtd = rs.getLong(1);
				qtd += 1;
				
				long tempoTotal = rs.getLong(2) + serviceData.getTempoExecucao();
				long tempoMenor = Math.min( rs.getLong( 3 ), serviceData.getTempoExecucao( ) );
				long tempoMaior = Math.max( rs.getLong( 4 ), serviceData.getTempoExecucao( ) );
				// Example: a stored row with 3 calls, total 300, minimum 80 and maximum 120, plus
				// a new 60 ms call, gives count 4, total 360, minimum 60, maximum 120 and average
				// 90 (integer division).
				long tempoMedio = tempoTotal / qtd ;
				
				psUpd.setLong(1, qtd);
				psUpd.setLong(2, tempoTotal);
				psUpd.setLong(3, tempoMenor);
				psUpd.setLong(4, tempoMedio );
				psUpd.setLong(5, tempoMaior );
				psUpd.setBigDecimal(6,serviceData.getCodUsu());
				psUpd.setString( 7, hash );
				psUpd.setTimestamp( 8, hoje );
				psUpd.executeUpdate();			
			}
			else{
				psIns.setBigDecimal(1, serviceData.getCodUsu());
				psIns.setString(2, hash);
				psIns.setString(3, opInfo);
				psIns.setTimestamp( 4, hoje );
				psIns.setString(5, serviceData.getServiceName());
				psIns.setString( 6, serviceData.getResourceId() );
				// A first call starts the row with count 1 and uses its execution time as total,
				// minimum, average and maximum.
				psIns.setLong(7, 1);
				psIns.setLong(8, serviceData.getTempoExecucao());
				psIns.setLong(9, serviceData.getTempoExecucao());
				psIns.setLong(10, serviceData.getTempoExecucao());
				psIns.setLong(11, serviceData.getTempoExecucao());
				psIns.executeUpdate();
			}
		}
		catch (Exception e) {
			if (ServicoSistemaMessageReceiver.isLog()) {
				StringBuilder err = new StringBuilder();
				err.append("Erro ao ");
				err.append( isUpdate ? "efetuar update" : "");
				err.append(" chamada de serviço: ");
				err.append(serviceData.getServiceName());
				if (serviceData.getCodUsu() != null) {
					err.append(" | usuário: ");
					err.append(serviceData.getCodUsu().toString());
				}
				if (serviceData.getResourceId() != null) {
					err.append(" | resourceID: ");
					err.append(serviceData.getResourceId());
				}
				err.append(" | ");
				err.append(e.getMessage());
				System.out.println(err.toString());
			}
		}
		finally {
			EnvironmentUtil.close(rs);
		}
	}
	
	/**
	 * Removes ';jsessionid=' and everything after it on that line, ignoring case, so the same URI
	 * hashes alike across sessions: '/svc;jsessionid=AB12' becomes '/svc'. A null value is
	 * returned unchanged, and the indexOf check skips the regex when there is no jsessionid.
	 */
	private static String normalizeURI(String operationInfo) {
		String ret = operationInfo;
		try {
			if (operationInfo != null && operationInfo.toLowerCase().indexOf(";jsessionid") > -1) {
				Matcher matcher = pattern.matcher(operationInfo);
				ret = matcher.replaceAll("");
			}
		} catch (Exception ignored) {
			ret = operationInfo;
		}
		return ret;
	}
}
