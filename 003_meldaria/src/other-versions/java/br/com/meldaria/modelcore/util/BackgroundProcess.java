/*
 * Tracks long-running jobs by id. addProcess writes a Processo row and registers a ProcessStatus
 * both in the shared runningInfo map and in a thread-local for the running thread. It runs the
 * task inline or on a new daemon thread, then removes the status and writes the outcome back to
 * the row. The task itself calls isCanceledProcess, setError or setAlert, which act on the
 * thread-local status, while other threads look up or cancel a job by id.
 * ProcessInfo.hasTransaction() decides both whether the work runs inline and whether persistence
 * joins the caller's transaction or opens its own session.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundProcess
{
	/**
	 * Lazily created singleton; getInstance is synchronized, so concurrent first calls create just
	 * one instance.
	 */
	private static BackgroundProcess instance;

	/**
	 * Keyed by process id, with an entry present from the start of a run until processFinalized.
	 */
	private Map<String, ProcessStatus> runningInfo = new HashMap<String, ProcessStatus>();
	/**
	 * Status of the job on the current thread, set around r.run() and removed in its finally
	 * block.
	 */
	private ThreadLocal<ProcessStatus> currentInfo = new ThreadLocal<ProcessStatus>();

	private BackgroundProcess()
	{}

	public synchronized static BackgroundProcess getInstance()
	{
		if ( instance == null )
		{
			instance = new BackgroundProcess();
		}
		return instance;
	}

	public void cancelProcess( String id ) throws Exception
	{
		ProcessStatus ps = runningInfo.get( id );
		// Only a RUNNING job can be canceled. This only flips the flag; the task stops when it
		// next calls isCanceledProcess.
		if ( ( ps != null ) && ( ps.status.get() == ps.RUNNING ) )
		{
			ps.status.set( ps.CANCELED );
			if ( ps.info != null )
			{
				ps.info.setSuccess( false );
			}
		}
	}

	public void isCanceledProcess() throws Exception
	{
		ProcessStatus ps = currentInfo.get();
		// Does nothing on a thread with no current process.
		if ( ( ps != null ) && ( ps.status.get() == ps.CANCELED ) )
		{
			throw new CancelProcessException( "Operação Cancelada pelo Usuário!" );
		}
	}

	public void setError( Exception exception ) throws Exception
	{
		ProcessStatus ps = currentInfo.get();
		if ( ps != null )
		{
			ps.info.setSuccess( false );
			ps.info.setMsgResult( exception.getMessage() );
			// An earlier cancel keeps priority, so updateProcess still records the canceled
			// outcome.
			if ( ps.status.get() != ps.CANCELED )
				ps.status.set( ps.ERROR );
		}
	}
	
	public void setAlert() throws Exception {
		ProcessStatus ps = currentInfo.get();
		if ( ps != null )
		{
			ps.info.setSuccess(false);
			if ( ps.status.get() != ps.CANCELED )
				ps.status.set( ps.ALERT );
		}
	}

	public ProcessStatus getStatus( String id )
	{
		return runningInfo.get( id );
	}

	public ProcessStatus getCurrent()
	{
		return currentInfo.get();
	}

	public Map<String, ProcessStatus> getRunningInfo()
	{
		return runningInfo;
	}

	public void addProcess( final Runnable r, ProcessInfo info, String type, String idProc ) throws Exception
	{
		final ProcessStatus ps = new ProcessStatus();
		// The row is saved before the task starts, so if save throws, the task never runs.
		ps.status.set( ps.RUNNING );
		ps.info = info;
		ps.id = idProc;
		
		save( ps, type, idProc);
		
		if (ps.info.hasTransaction())
		{
			runningInfo.put( ps.id, ps );
			currentInfo.set( ps );
			try
			{
				r.run();
			}
			finally
			{
				// Removed before finalization so the caller's thread does not keep this status for
				// later work.
				currentInfo.remove();
				processFinalized( ps );
			}
		}
		else
		{
			// The map entry is added inside the new thread, so getStatus(idProc) can return null
			// briefly after addProcess returns.
			Thread t = new Thread( new Runnable()
			{
				public void run()
				{
					runningInfo.put( ps.id, ps );
					currentInfo.set( ps );
					try
					{
						r.run();
					}
					finally
					{
						currentInfo.remove();
						processFinalized( ps );
					}
				}
			}, "BackgroundProc#" + type + ":" + idProc );
			t.setDaemon( true );
			t.start();
		}
	}

	/**
	 * Writes inside the caller's transaction when there is one; otherwise it opens a session and
	 * its own transaction.
	 */
	private String save(final ProcessStatus ps, final String type, final String idProc) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			if (ps.info.hasTransaction())
				saveProcess(ps, type, idProc);
			else {
				hnd = JapeSession.open();
				hnd.execWithTX( new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						saveProcess(ps, type, idProc);
					}
				});
			}
		}
		finally {
			JapeSession.close( hnd );
		}
		return idProc;
	}
	
	/**
	 * Inserts a Processo row with status EXECUCAO, start time, user and parameters.
	 */
	private void saveProcess(ProcessStatus ps, String type, String idProc) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Processo");
		vo.setProperty("TIPO", type);
		vo.setProperty("IDPROC", idProc);
		vo.setProperty("CODUSU", ps.info.getUserId());
		vo.setProperty("DHINI", TimeUtils.getNow());
		vo.setProperty("STATUS", StatusProcess.EXECUCAO.getId());
		vo.setProperty("PARAMS", ps.info.getParams());
		dwfEntityFacade.createEntity("Processo", (EntityVO) vo);
	}
	
	/**
	 * Exceptions are printed rather than rethrown, so a failing status write does not escape the
	 * finally block around the task.
	 */
	protected void processFinalized( ProcessStatus ps )
	{
		try
		{
			if ( runningInfo.containsKey( ps.id ) )
			{
				runningInfo.remove( ps.id );
			}
			update(ps);
		}
		catch ( Exception e )
		{
			System.out.println( "Erro ao notificar finalização de processo de segundo plano: " + ps.id );
			e.printStackTrace();
		}
	}
	
	public void update(final ProcessStatus ps) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			if (ps.info.hasTransaction())
				updateProcess(ps);
			else {
				hnd = JapeSession.open();
				hnd.execWithTX( new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						updateProcess(ps);
					}
				});
			}
		}
		finally {
			JapeSession.close( hnd );
		}
	}
	
	private void updateProcess(ProcessStatus ps) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			FinderWrapper finder = new FinderWrapper("Processo", "this.IDPROC = ?", new Object[] { ps.id });
			// Several rows can share an IDPROC; ordering by NROUNICO descending makes the newest
			// one receive the result.
			finder.setOrderBy("this.NROUNICO DESC");
			Collection<PersistentLocalEntity> processos = dwfEntityFacade.findByDynamicFinder(finder);
			if (!processos.isEmpty()) {
				PersistentLocalEntity entity = processos.iterator().next();
				DynamicVO dynamicVO = (DynamicVO) entity.getValueObject();
				dynamicVO.setProperty("DHFIM", TimeUtils.getNow());
				// Outcome priority: CANCELED first, then ERROR, then ALERT, otherwise FINALIZADO.
				// For example, setAlert with no message leaves success false, giving status ALERTA
				// and the default text.
				if (ps.status.get() == ps.CANCELED) {
					dynamicVO.setProperty("STATUS", StatusProcess.CANCELADO.getId());
					dynamicVO.setProperty("MSGRESULT", new String("Operação Cancelada pelo Usuário!").toCharArray());
				} 
				else if (ps.info != null) {
					String msg = StringUtils.getEmptyAsNull(ps.info.getMsgResult());
					if ((msg == null) && (!ps.info.isSuccess())) {
						msg = "Sem mensagem adicional de erro.";
					}
					String status = "";
					if ( ps.status.get() == ps.ERROR )
					{
						status = StatusProcess.ERRO.getId();
					}
					else if ( ps.status.get() == ps.ALERT )
					{
						status = StatusProcess.ALERTA.getId();
					}
					else
					{
						status = StatusProcess.FINALIZADO.getId();
					}
					dynamicVO.setProperty("STATUS", status);
					dynamicVO.setProperty("MSGRESULT", msg == null ? null : msg.toCharArray());
				} 
				entity.setValueObject((EntityVO) dynamicVO);
			}
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Works only while the job is still registered in runningInfo.
	 */
	public void updateCurrentProcess(String id) throws Exception {
		update(getStatus(id));
	}
	
	/**
	 * Reuses the status already registered under idProc, marks it running again, saves a new
	 * Processo row and binds the status to this thread; nothing here clears it or calls
	 * processFinalized.
	 */
	public void addNewProcessInCurrentThread(ProcessInfo info, String type, String idProc) throws Exception {
		final ProcessStatus ps = getStatus(idProc);
		ps.status.set(ps.RUNNING );
		ps.info = info;
		ps.id = idProc;
		save( ps, type, idProc);
		runningInfo.put( ps.id, ps );
		currentInfo.set( ps );
	}
	
	

	/**
	 * status is atomic because one thread cancels while the task's thread reads it; the constants
	 * are compared with ==.
	 */
	public static class ProcessStatus
	{
		public AtomicInteger status = new AtomicInteger();
		public static int RUNNING = 0, CANCELED = 1, FINALIZED=2, ERROR=3, ALERT=4;
		public ProcessInfo info;
		public String id;
	}
}
