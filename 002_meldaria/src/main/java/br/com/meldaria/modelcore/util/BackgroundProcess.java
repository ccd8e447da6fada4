/*
 * Tracks long-running processes, stores each as a Processo row and lets other threads cancel them.
 * addProcess saves the row with status EXECUCAO and registers a ProcessStatus by id in runningInfo
 * and per thread in currentInfo. It then runs the Runnable on the caller's thread when the info
 * has a transaction, or on a new daemon thread otherwise. When it ends, processFinalized drops the
 * entry and updateProcess writes end time, final status and message. Cancellation only flips the
 * shared status; the work notices it by calling isCanceledProcess.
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Document;
import org.jdom.Element;

public class BackgroundProcess {
	private static BackgroundProcess instance;
	/**
	 * Running processes keyed by id. An entry lives from the start of the run until
	 * processFinalized, or an interrupt of its thread, removes it; this is how cancelProcess and
	 * getStatus reach a process from another thread.
	 */
	private Map<String, ProcessStatus> runningInfo;
	/**
	 * Status of the process whose Runnable runs on the current thread. It is set just before run
	 * and removed in finally, so isCanceledProcess, setError and setAlert do nothing on other
	 * threads.
	 */
	private ThreadLocal<ProcessStatus> currentInfo;
	private SimpleDateFormat dataHoraFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private SimpleDateFormat dataFormatArquivo = new SimpleDateFormat("ddMMyyyy");

	public BackgroundProcess() {
		this.runningInfo = new HashMap<>();
		this.currentInfo = new ThreadLocal<>();
	}

	public static synchronized BackgroundProcess getInstance() {
		if (instance == null) {
			instance = new BackgroundProcess();
		}

		return instance;
	}

	/**
	 * Only a RUNNING process is canceled; an unknown id, or one already canceled, failed or
	 * alerted, is ignored. The status is set first so that both the work and updateProcess see
	 * CANCELED.
	 */
	public void cancelProcess(String id) throws Exception {
		ProcessStatus ps = (ProcessStatus) this.runningInfo.get(id);
		if (ps != null) {
			if (ps.status.get() != ProcessStatus.RUNNING)
				return;

			ps.status.set(ProcessStatus.CANCELED);

			if (ps.info != null && ps.info.getGlobalSessionId() != null)
				SessionManager.closeResourcesBySessionGlobalID(ps.info.getGlobalSessionId());

			if (ps.info != null)
				ps.info.setSuccess(false);
		}
	}

	/**
	 * The running work polls this between steps. It throws a CancelProcessException, registered
	 * through SKError, only when the current thread's process is CANCELED, and returns quietly
	 * when no process is bound to the thread.
	 */
	public void isCanceledProcess() throws Exception {
		ProcessStatus ps = (ProcessStatus) this.currentInfo.get();
		if (ps != null) {
			if (ps.status.get() != ProcessStatus.CANCELED)
				return;

			throw (CancelProcessException) SKError.registry(TSLevel.ERROR, "CORE_E05018",
					new CancelProcessException("Opera\u00e7\u00e3o Cancelada pelo Usu\u00e1rio!"));
		}
	}

	/**
	 * CANCELED is kept rather than replaced by ERROR, so a canceled run is still stored as
	 * CANCELADO. The method relies on info being set, as addProcess does.
	 */
	public void setError(Exception exception) throws Exception {
		ProcessStatus ps = (ProcessStatus) this.currentInfo.get();
		if (ps != null) {
			ps.info.setSuccess(false);
			ps.info.setMsgResult(exception.getMessage());
			if (ps.status.get() != ProcessStatus.CANCELED)
				ps.status.set(ProcessStatus.ERROR);
		}
	}

	/**
	 * Unlike setError, this leaves the message untouched and marks ALERT, which updateProcess
	 * stores as ALERTA.
	 */
	public void setAlert() throws Exception {
		ProcessStatus ps = (ProcessStatus) this.currentInfo.get();
		if (ps != null) {
			ps.info.setSuccess(false);
			if (ps.status.get() != ProcessStatus.CANCELED)
				ps.status.set(ProcessStatus.ALERT);
		}
	}

	public ProcessStatus getStatus(String id) {
		return (ProcessStatus) this.runningInfo.get(id);
	}

	public ProcessStatus getCurrent() {
		return (ProcessStatus) this.currentInfo.get();
	}

	public Map<String, ProcessStatus> getRunningInfo() {
		return this.runningInfo;
	}

	public void addProcess(final Runnable r, final ProcessInfo info, String type, final String idProc)
			throws Exception {
		addProcess(r, info, type, idProc, null);
	}

	/**
	 * The row is saved before the work starts, so updateProcess has a record to close out. pkTela
	 * is kept on the status for readers of it.
	 */
	public void addProcess(final Runnable r, final ProcessInfo info, String type, final String idProc, String pkTela)
			throws Exception {
		ProcessStatus ps = new ProcessStatus();
		ps.status.set(ProcessStatus.RUNNING);
		ps.info = info;
		ps.id = idProc;
		ps.pkTela = pkTela;
		// save process before execution
		save(ps, type, idProc);

		// With a transaction, the work runs synchronously on the caller's thread, and save and
		// update use that transaction instead of opening their own. An exception from r reaches
		// the caller after finally has written the final state.
		if (ps.info.hasTransaction()) {
			this.runningInfo.put(ps.id, ps);
			this.currentInfo.set(ps);
			try {
				r.run();
			} finally {
				this.currentInfo.remove();
				processFinalized(ps);
			}
		} else {
			// Registration happens inside the new thread because currentInfo is thread-local and
			// must be set on the thread that runs r. As a result, getStatus(idProc) can return
			// null until that thread has started.
			Runnable runnableWrapper = () -> {
				this.runningInfo.put(ps.id, ps);
				this.currentInfo.set(ps);
				try {
					r.run();
				} finally {
					this.currentInfo.remove();
					processFinalized(ps);
				}
			};
			Thread t = new BackgroundProcessThread(ps, runnableWrapper, "BackgroundProc#" + type + ":" + idProc);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Without a caller transaction, the row is written in its own JapeSession transaction, which
	 * commits independently of the work that follows. The handle is closed in finally on both
	 * paths.
	 */
	private String save(final ProcessStatus ps, final String type, final String idProc) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			if (ps.info.hasTransaction()) {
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
	 * Creates one Processo row with type, id, user, start time, STATUS EXECUCAO and the PARAMS
	 * text. DHFIM and the result are filled in later by updateProcess.
	 */
	private void saveProcess(final ProcessStatus ps, final String type, final String idProc) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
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
	 * Exceptions are printed and swallowed, so a failed status write neither replaces the outcome
	 * of the work nor escapes the finally blocks in addProcess.
	 */
	protected void processFinalized(ProcessStatus ps) {
		try {
			if (this.runningInfo.containsKey(ps.id)) {
				this.runningInfo.remove(ps.id);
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
			if (ps.info.hasTransaction()) {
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

	private void updateProcess(final ProcessStatus ps) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Ids may repeat across runs, so rows with this IDPROC are ordered by NROUNICO
			// descending and only the first, the newest, is updated. With no match, nothing is
			// written.
			FinderWrapper finder = new FinderWrapper("Processo", "this.IDPROC = ?",
					new Object[] { ps.id });
			finder.setOrderBy("this.NROUNICO DESC");
			Collection<PersistentLocalEntity> processos = dwfEntityFacade.findByDynamicFinder(finder);
			if (!processos.isEmpty()) {
				PersistentLocalEntity entity = (PersistentLocalEntity) processos.iterator().next();
				DynamicVO dynamicVO = (DynamicVO) entity.getValueObject();
				dynamicVO.setProperty("DHFIM", TimeUtils.getNow());

				// CANCELED is checked first and wins over any recorded error or alert, with a
				// fixed message.
				if (ps.status.get() == ProcessStatus.CANCELED) {
					dynamicVO.setProperty("STATUS", StatusProcess.CANCELADO.getId());
					dynamicVO.setProperty("MSGRESULT",
							new String("Operação Cancelada pelo Usuário!").toCharArray());
				} else if (ps.info != null) {
					// An empty message counts as none. A failed run without a message gets a
					// default text, while a successful run without one leaves MSGRESULT as it was.
					String msg = StringUtils.getEmptyAsNull(ps.info.getMsgResult());
					if (msg == null && !ps.info.isSuccess())
						msg = "Sem mensagem adicional de erro.";

					String status = "";
					// ERROR maps to ERRO and ALERT to ALERTA; any other code, RUNNING included, is
					// stored as FINALIZADO.
					if (ps.status.get() == ProcessStatus.ERROR) {
						status = StatusProcess.ERRO.getId();
					} else if (ps.status.get() == ProcessStatus.ALERT) {
						status = StatusProcess.ALERTA.getId();
					} else {
						status = StatusProcess.FINALIZADO.getId();
					}

					dynamicVO.setProperty("STATUS", status);
					if (msg != null) {
						dynamicVO.setProperty("MSGRESULT",
								msg.toCharArray());
					}
				}
				entity.setValueObject((EntityVO) dynamicVO);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Writes the current state of a running process without finishing it. The id must still be in
	 * runningInfo, since the looked-up status is passed on directly.
	 */
	public void updateCurrentProcess(String id) throws Exception {
		update(getStatus(id));
	}

	/**
	 * Reuses the status already registered under idProc, resets it to RUNNING with new info, saves
	 * a fresh Processo row and binds it to the calling thread. This method neither removes that
	 * binding nor calls processFinalized.
	 */
	public void addNewProcessInCurrentThread(final ProcessInfo info, String type, String idProc) throws Exception {
		ProcessStatus ps = getStatus(idProc);
		ps.status.set(ProcessStatus.RUNNING);
		ps.info = info;
		ps.id = idProc;
		save(ps, type, idProc);
		this.runningInfo.put(ps.id, ps);
		this.currentInfo.set(ps);
	}

	/**
	 * Interrupting this thread directly also cancels the process and drops it from runningInfo.
	 * When the work later ends, processFinalized finds no entry but still updates the row.
	 */
	private class BackgroundProcessThread extends Thread {
		private final ProcessStatus processStatus;

		BackgroundProcessThread(ProcessStatus p, Runnable r, String n) {
			super(r, n);
			this.processStatus = p;
		}

		@Override
		public void interrupt() {
			super.interrupt();
			try {
				System.out.println(String.format(
						"[BackgroundProc] Thread do processo %s interrompida diretamente. Cancelaremos o processo.",
						this.processStatus.id));
				cancelProcess(this.processStatus.id);
				runningInfo.remove(this.processStatus.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * status is atomic because the worker thread and threads calling cancelProcess read and write
	 * it concurrently. The codes are plain ints compared by value.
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

	/**
	 * Appends one processo element to elementItens describing a Processo row. tempoExec is added
	 * only when both DHINI and DHFIM exist, as their difference in milliseconds converted by
	 * TimeUtils.
	 */
	public void buildProcesso(EntityFacade dwfFacade, Element elementItens, Element parametros, Element processo,
			DynamicVO dynamicVO) throws Exception {
		XMLUtils.addContentElement(processo, "codigo", dynamicVO.asString("IDPROC"));
		XMLUtils.addContentElement(processo, "tipo", dynamicVO.asString("TIPO"));
		XMLUtils.addContentElement(processo, "resultado",
				dynamicVO.asClob("MSGRESULT") != null
						? new String(dynamicVO.asClob("MSGRESULT"))
						: "");
		XMLUtils.addContentElement(processo, "dhExecIni",
				dynamicVO.asTimestamp("DHINI") != null
						? dataHoraFormat.format(dynamicVO.asTimestamp("DHINI"))
						: "");
		XMLUtils.addContentElement(processo, "dhExecFim",
				dynamicVO.asTimestamp("DHFIM") != null
						? dataHoraFormat.format(dynamicVO.asTimestamp("DHFIM"))
						: "");
		XMLUtils.addContentElement(processo, "dataProcessamento",
				dynamicVO.asTimestamp("DHINI") != null
						? dataFormatArquivo.format(dynamicVO.asTimestamp("DHINI"))
						: "");
		XMLUtils.addContentElement(processo, "status",
				StatusProcess.getById(dynamicVO.asString("STATUS")).getValor());
		XMLUtils.addContentElement(processo, "statusLabel", dynamicVO.asString("STATUS"));
		XMLUtils.addContentElement(processo, "parametros", dynamicVO.asString("PARAMS"));
		if (dynamicVO.asTimestamp("DHINI") != null && dynamicVO.asTimestamp("DHFIM") != null) {
			XMLUtils.addContentElement(processo, "tempoExec", TimeUtils.milisegundos2HHmmss(dynamicVO.asTimestamp("DHFIM").getTime()
					- dynamicVO.asTimestamp("DHINI").getTime()));
		}

		// With parsed parameters, each detail comes from a child's value attribute, and a missing
		// child yields an empty element so every field is present. Without parameters, only the
		// user name is looked up from Usuario by CODUSU.
		if (parametros != null) {
			if (parametros.getChild("codEmp") != null && parametros.getChild("descEmp") != null) {
				String codEmp = XMLUtils.getAttributeAsString(parametros.getChild("codEmp"), "value");
				String desEmp = XMLUtils.getAttributeAsString(parametros.getChild("descEmp"), "value");
				XMLUtils.addContentElement(processo, "empresa", codEmp);
				XMLUtils.addContentElement(processo, "descEmpresa", desEmp);
				XMLUtils.addContentElement(processo, "codDescEmp", codEmp + " - " + desEmp);
			} else {
				XMLUtils.addContentElement(processo, "empresa", "");
				XMLUtils.addContentElement(processo, "descEmpresa", "");
				XMLUtils.addContentElement(processo, "codDescEmp", "");
			}

			if (parametros.getChild("nomeUsu") != null) {
				XMLUtils.addContentElement(processo, "usuario",
						XMLUtils.getAttributeAsString(parametros.getChild("nomeUsu"), "value"));
			} else {
				XMLUtils.addContentElement(processo, "usuario", "");
			}

			if (parametros.getChild("uf") != null) {
				XMLUtils.addContentElement(processo, "uf",
						XMLUtils.getAttributeAsString(parametros.getChild("uf"), "value"));
			} else {
				XMLUtils.addContentElement(processo, "uf", "");
			}

			if (parametros.getChild("datIni") != null) {
				String dtIni = XMLUtils.getAttributeAsString(parametros.getChild("datIni"), "value");
				// A date is cut to its first 10 characters only when it is longer than 10. A
				// 19-character value keeps characters 0 to 9, while a value of 10 characters or
				// fewer yields an empty element.
				XMLUtils.addContentElement(processo, "dataInicio",
						dtIni != null && dtIni.length() > 10 ? dtIni.substring(0, 10) : "");
			} else {
				XMLUtils.addContentElement(processo, "dataInicio", "");
			}

			if (parametros.getChild("datFim") != null) {
				String dtFim = XMLUtils.getAttributeAsString(parametros.getChild("datFim"), "value");
				XMLUtils.addContentElement(processo, "dataFim",
						dtFim != null && dtFim.length() > 10 ? dtFim.substring(0, 10) : "");
			} else {
				XMLUtils.addContentElement(processo, "dataFim", "");
			}

			Element versaoArquivo = parametros.getChild("versaoArquivo");
			if (versaoArquivo != null) {
				XMLUtils.addContentElement(processo, "versaoArquivo",
						XMLUtils.getAttributeAsString(versaoArquivo, "value"));
			} else {
				XMLUtils.addContentElement(processo, "versaoArquivo", "");
			}

			Element nomeArquivo = parametros.getChild("nomeArquivo");
			if (nomeArquivo != null) {
				XMLUtils.addContentElement(processo, "nomeArquivo",
						XMLUtils.getAttributeAsString(nomeArquivo, "value"));
			} else {
				XMLUtils.addContentElement(processo, "nomeArquivo", "");
			}

		} else {
			DynamicVO usuVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario",
					new Object[] { dynamicVO.asBigDecimal("CODUSU") });
			XMLUtils.addContentElement(processo, "usuario", usuVO.asString("NOMEUSU"));
		}
		elementItens.addContent(processo);

	}

	/**
	 * Each row's PARAMS XML must contain a parametros child. Rows that pass the company filter
	 * have their files and row deleted, and the count of those rows is returned.
	 */
	public int excluirProcessoRepositorio(Collection<DynamicVO> processosVO, String tipo, String extensionFile,
			String path, BigDecimal codEmpresa) throws Exception {
		int qtdProcessosExcluidos = 0;

		for (DynamicVO processo : processosVO) {
			Document params = XMLUtils.buildDocumentFromString(processo.asString("PARAMS"), true);
			Element config = params.getRootElement();
			Element parametros = config.getChild("parametros");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros.getChild("codEmp"), "value");
			String uf = parametros.getChild("uf") == null ? ""
					: XMLUtils.getAttributeAsString(parametros.getChild("uf"), "value");

			if (validaRegistroPorEmpresa(codEmpresa, codEmp)) {
				removerProcessoArquivo(processo, tipo, extensionFile, path, codEmp, uf);
				qtdProcessosExcluidos++;
			}
		}

		return qtdProcessosExcluidos;
	}

	public boolean validaRegistroPorEmpresa(BigDecimal codEmpresa, BigDecimal codEmp) {
		// No filter applies when codEmpresa is null or zero. With filter 10, codEmp 10 passes and
		// 20 does not; compareTo also makes 10 and 10.00 equal.
		boolean semCodEmpresaFiltro = BigDecimalUtil.getValueOrZero(codEmpresa).compareTo(BigDecimal.ZERO) == 0;
		boolean isCodEmpresaParametroIgual = codEmpresa != null && codEmp.compareTo(codEmpresa) == 0;
		return semCodEmpresaFiltro || isCodEmpresaParametroIgual;
	}

	private void removerProcessoArquivo(DynamicVO processo, String tipo, String extensionFile, String path,
			BigDecimal codEmp, String uf) throws Exception {
		BigDecimal nroUnico = processo.asBigDecimalOrZero("NROUNICO");
		String idProc = processo.asString("IDPROC");
		String dataProcessamento = dataFormatArquivo.format(processo.asTimestamp("DHINI"));
		String nomeArquivo = tipo + "_" + codEmp + "_" + dataProcessamento + "_" + idProc + extensionFile;
		String nomeArquivoErro = tipo + "_" + codEmp + "_" + dataProcessamento + "_" + idProc + ".error";

		// For these types, uf follows codEmp. For example, type GIAST, codEmp 1, uf SP, id 77 and
		// extension .zip give GIAST_1_SP_<ddMMyyyy>_77.zip plus GIAST_1_SP_<ddMMyyyy>_77.error.
		List<String> tiposTelaComUf = Arrays.asList("SSINTEGRA", "SINTEGRA", "GIAST");
		if (StringUtils.isNotEmpty(tipo) && tiposTelaComUf.contains(tipo)) {
			nomeArquivo = tipo + "_" + codEmp + "_" + uf + "_" + dataProcessamento + "_" + idProc + extensionFile;
			nomeArquivoErro = tipo + "_" + codEmp + "_" + uf + "_" + dataProcessamento + "_" + idProc + ".error";
		}

		if (StringUtils.isNotEmpty(tipo) && "DESBH".equals(tipo)) {
			String nomeArquivoErroDesBH = tipo + "_" + codEmp + "_" + dataProcessamento + "_" + idProc + ".txt";
			String filePathErroDesBh = getAbsolutePath() + path + nomeArquivoErroDesBH;
			RepositorioArquivosAuthorization.checkAuthorizationWithError(filePathErroDesBh);
			Files.deleteIfExists(Paths.get(filePathErroDesBh));
		}

		// remove arquivo
		String filePath = getAbsolutePath() + path + nomeArquivo;
		RepositorioArquivosAuthorization.checkAuthorizationWithError(filePath);
		Files.deleteIfExists(Paths.get(filePath));

		// remove arquivo de erro
		String filePathErro = getAbsolutePath() + path + nomeArquivoErro;
		RepositorioArquivosAuthorization.checkAuthorizationWithError(filePathErro);
		Files.deleteIfExists(Paths.get(filePathErro));

		// remove registro da tabela
		EntityFacadeFactory.getDWFFacade().removeEntity("Processo", new Object[] { nroUnico });
	}

	private static String getAbsolutePath() throws Exception {
		String baseFolderParam = null;
		baseFolderParam = StringUtils
				.getEmptyAsNull(MGECoreParameter.getParameterAsString("file.repository.base.folder"));

		// An empty configured folder counts as unset. The fallback is .sw_file_repository under
		// the user's home, ending in a separator.
		if (baseFolderParam == null) {
			baseFolderParam = System.getProperty("user.home") + File.separator + ".sw_file_repository" + File.separator;
		}

		return baseFolderParam;
	}
}
