/*
 * Runs long jobs either inline or on a daemon thread, and records each job as a "Processo" row.
 * The row is created when the job starts and updated with its end time, status and message when it
 * ends. A shared map keyed by process id lets other callers query or cancel a job. A ThreadLocal
 * holds the job of the current thread, so the running code can call isCanceledProcess, setError or
 * setAlert without passing the id. Cancelling only sets a flag and closes the job's session
 * resources. The job itself sees the cancellation the next time it calls isCanceledProcess.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundProcess {

	private static BackgroundProcess instance; 
	
	/**
	 * Jobs currently running, keyed by id. Entries are added at start and removed in
	 * processFinalized.
	 */
	private Map<String, ProcessStatus> runningInfo = new HashMap<String, BackgroundProcess.ProcessStatus>();
	/**
	 * Set only for the duration of the job's run, in the thread executing it.
	 */
	private ThreadLocal<ProcessStatus> currentInfo = new ThreadLocal<BackgroundProcess.ProcessStatus>();
	
	private BackgroundProcess() {}

	/**
	 * Lazily creates the single shared instance. The method is synchronized so that concurrent
	 * first calls still get one object.
	 */
	public synchronized static BackgroundProcess getInstance() {
		if(instance == null) {
			instance = new BackgroundProcess();
		}
		return instance;
	}
	
	/**
	 * Has an effect only on a job in RUNNING state. It marks the job CANCELED and unsuccessful and
	 * closes resources tied to its global session. Unknown ids are ignored.
	 */
	public void cancelProcess(String id) throws Exception {
		ProcessStatus ps = runningInfo.get(id);
		if(ps != null) {
			if(ps.status.get() == ProcessStatus.RUNNING) {
				ps.status.set(ProcessStatus.CANCELED);
				if(ps.info != null && ps.info.getGlobalSessionId() != null) {
					SessionManager.closeResourcesBySessionGlobalID(ps.info.getGlobalSessionId());
				}
				if(ps.info != null) {
					ps.info.setSuccess(false);
				}
			}
		}
	}
	
	/**
	 * Meant to be polled by the running job: it throws a registered error wrapping
	 * CancelProcessException once the job is CANCELED. Outside a job it does nothing.
	 */
	public void isCanceledProcess() throws Exception {
		ProcessStatus ps = currentInfo.get();
		if(ps != null) {
			if(ps.status.get() == ProcessStatus.CANCELED) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05018", new CancelProcessException("Operação Cancelada pelo Usuário!"));
			}
		}
	}
	
	/**
	 * Records the exception message and marks the job unsuccessful. It keeps a CANCELED status, so
	 * a failure caused by the cancellation is still reported as a cancellation.
	 */
	public void setError(Exception exception) throws Exception {
		ProcessStatus ps = currentInfo.get();
		if(ps != null) {
			ps.info.setSuccess(false);
			ps.info.setMsgResult(exception.getMessage());
			if(ps.status.get() != ProcessStatus.CANCELED) {
				ps.status.set(ProcessStatus.ERROR);
			}
		}
	}
	
	/**
	 * Marks the job unsuccessful with ALERT status, also without overwriting CANCELED.
	 */
	public void setAlert() throws Exception {
		ProcessStatus ps = currentInfo.get();
		if(ps != null) {
			ps.info.setSuccess(false);
			if(ps.status.get() != ProcessStatus.CANCELED) {
				ps.status.set(ProcessStatus.ALERT);
			}
		}
	}
	
	public ProcessStatus getStatus(String id) {
		return runningInfo.get(id);
	}
	
	public ProcessStatus getCurrent() {
		return currentInfo.get();
	}
	
	public Map<String, ProcessStatus> getRunningInfo() {
		return runningInfo;
	}

	public void addProcess(final Runnable r, final ProcessInfo info, final String type, final String idProc) throws Exception {
		addProcess(r, info, type, idProc, null); 
	}
	
	/**
	 * Persists the start row first, so the row exists before the job can finish and be updated.
	 * The job then runs immediately in the caller's thread when info has a transaction, and
	 * otherwise on a new daemon thread.
	 */
	public void addProcess(final Runnable r, final ProcessInfo info, final String type, final String idProc, final String pkTela) throws Exception {
		
		final ProcessStatus ps = new ProcessStatus();
		ps.status.set(ProcessStatus.RUNNING);
		ps.info = info;
		ps.id = idProc;
		ps.pkTela = pkTela;
		
		save(ps, type, idProc);
		
		if(ps.info.hasTransaction()) {
		
			runningInfo.put(ps.id, ps);
			currentInfo.set(ps);
			
			try {
				r.run();
			} finally {
				// The ThreadLocal is cleared before finalizing, so that a reused thread does not
				// keep a finished job as current. This happens even if the job throws.
				currentInfo.remove();
				processFinalized(ps);
			}
		
		} else {
		
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					runningInfo.put(ps.id, ps);
					currentInfo.set(ps);
					
					try {
						r.run();
					} finally {
						currentInfo.remove();
						processFinalized(ps);
					}
					
				}
			}, "BackgroundProc#" + type + ":" + idProc);
			// A daemon thread does not keep the JVM alive, so a job still running at shutdown is
			// simply dropped.
			t.setDaemon(true);
			t.start();
		
		}
	}

	/**
	 * Reuses the caller's transaction when info has one, and otherwise opens its own session and
	 * transaction for the insert.
	 */
	private String save(final ProcessStatus ps, final String type, final String idProc) throws Exception {	
		
		JapeSession.SessionHandle hnd = null;
		try {		
			if(ps.info.hasTransaction()) {
			
				saveProcess(ps, type, idProc);
			
			} else {
			
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {					
						saveProcess(ps, type, idProc);					
					}
				});
			
			}
		} finally {
			JapeSession.close(hnd);
		}
		
		return idProc;
	}

	
	/**
	 * Creates the row with status EXECUCAO, the start time, the user and the job parameters. The
	 * same id is used as IDPROC for the final update.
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
	 * Errors are only printed, so a failure in the final update never propagates out of the job's
	 * finally block.
	 */
	protected void processFinalized(ProcessStatus ps) {
		
		try {
			if(runningInfo.containsKey(ps.id)) {
				runningInfo.remove(ps.id);
			}
			update(ps);
		} catch (Exception e) {
			System.out.println("Erro ao notificar finalização de processo de segundo plano: " + ps.id);
			e.printStackTrace();
		}
		
	}

	public void update(final ProcessStatus ps) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		try {
			if(ps.info.hasTransaction()) {
				updateProcess(ps);
			} else {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						updateProcess(ps);
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Writes end time, status and message to the newest row for the id. Rows for an id with no
	 * match are left untouched.
	 */
	private void updateProcess(ProcessStatus ps) throws Exception {
		
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			FinderWrapper finder = new FinderWrapper("Processo", "this.IDPROC = ?", new Object[] { ps.id });
			// Ordering by NROUNICO descending makes the first result the latest row when an id has
			// been used more than once.
			finder.setOrderBy("this.NROUNICO DESC");
			Collection<PersistentLocalEntity> processos = dwfEntityFacade.findByDynamicFinder(finder);
			if(!processos.isEmpty()) {
				PersistentLocalEntity entity = processos.iterator().next();
				DynamicVO dynamicVO = (DynamicVO) entity.getValueObject();
				dynamicVO.setProperty("DHFIM", TimeUtils.getNow());
				
				if(ps.status.get() == ProcessStatus.CANCELED) {
					dynamicVO.setProperty("STATUS", StatusProcess.CANCELADO.getId());
					dynamicVO.setProperty("MSGRESULT", new String("Operação Cancelada pelo Usuário!").toCharArray());
				} else {
					if(ps.info != null) {
						String msg = StringUtils.getEmptyAsNull(ps.info.getMsgResult());
						// An unsuccessful job with an empty message gets a fixed placeholder
						// message, so the stored result is never blank.
						if(msg == null && !ps.info.isSuccess()) {
							msg = "Sem mensagem adicional de erro.";
						}
						String status = "";
						if(ps.status.get() == ProcessStatus.ERROR) {
							status = StatusProcess.ERRO.getId();
						} else if(ps.status.get() == ProcessStatus.ALERT) {
							status = StatusProcess.ALERTA.getId();
						} else {
							status = StatusProcess.FINALIZADO.getId();
						}
						dynamicVO.setProperty("STATUS", status);
						dynamicVO.setProperty("MSGRESULT", msg != null ? msg.toCharArray() : null);
					}
				}
				
				entity.setValueObject((EntityVO) dynamicVO);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void updateCurrentProcess(String id) throws Exception {
		update(getStatus(id));
	}
	
	/**
	 * Requires idProc to already be in runningInfo: it reuses that status object and resets it to
	 * RUNNING in the calling thread. An unknown id fails on the null status.
	 */
	public void addNewProcessInCurrentThread(final ProcessInfo info, final String type, final String idProc) throws Exception {
		
		ProcessStatus ps = getStatus(idProc);
		
		ps.status.set(ProcessStatus.RUNNING);
		ps.info = info;
		ps.id = idProc;
		
		save(ps, type, idProc);
		
		runningInfo.put(ps.id, ps);
		currentInfo.set(ps);
		
	}
	
	/**
	 * status holds one of the int constants. A new AtomicInteger starts at 0, which is RUNNING.
	 */
	public static class ProcessStatus {
		
		public AtomicInteger status = new AtomicInteger();
		
		public static int RUNNING = 0;
		public static int CANCELED = 1;
		public static int FINALIZED = 2;
		public static int ERROR = 3;
		public static int ALERT = 4;
		
		public ProcessInfo info;
		public String id;
		public String pkTela;
	}
	
}
