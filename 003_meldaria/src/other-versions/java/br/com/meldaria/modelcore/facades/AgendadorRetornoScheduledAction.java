/*
 * Scheduled job that imports bank return files. For each active AgendadorRetornoBancario row it
 * reads every entry of the row's source folder and passes it to a ProcessamentoRetornoHelper
 * configured from that row. It then records a HistoricoRetornoBancario row in its own transaction
 * and moves the file to the processed folder. onTime owns the session and JDBC lifetime and must
 * call registrarAuthenticationInfo before the loop, since each helper takes its user ID from the
 * AuthenticationInfo made current there.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.ProcessamentoRetornoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AgendadorRetornoScheduledAction implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			// Low priority and no timeout let a long run finish; the handle later opens one
			// transaction per history record.
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			registrarAuthenticationInfo();
			
			FinderWrapper finder = new FinderWrapper("AgendadorRetornoBancario", "this.ATIVA = 'S'");
			Collection<DynamicVO> agendamentos = dwfFacade.findByDynamicFinderAsVO(finder);
			for (final DynamicVO agendamentoVO : agendamentos) {
				// An empty DIRARQ falls back to retornoEDI, e.g. empty gives <base>/retornoEDI and
				// DIRARQ = in gives <base>/in; a missing folder is created first.
				String diretorioProcessamento = StringUtils.isEmpty(agendamentoVO.asString("DIRARQ")) ? "retornoEDI" : agendamentoVO.asString("DIRARQ");
				File repoOrig = new File(SWRepositoryUtils.getBaseFolder(), diretorioProcessamento);
				if (!repoOrig.exists()) {
					repoOrig.mkdirs();
				}
				
				// With both defaults the processed folder sits inside the source folder, so the
				// listing below includes that directory; opening it fails in convertFileInFileItem
				// and the loop skips it.
				String diretorioProcessados = StringUtils.isEmpty(agendamentoVO.asString("DIRARQPROC")) ? "retornoEDI/processados" : agendamentoVO.asString("DIRARQPROC");
				File repoDest = new File(SWRepositoryUtils.getBaseFolder(), diretorioProcessados);
				if (!repoDest.exists()) {
					repoDest.mkdirs();
				}
				
				File[] files = repoOrig.listFiles();
				if (files != null) {
					for (File file : files) {
						// A fresh helper per file; each flag is on only for the exact value 'S',
						// so null or any other value turns it off.
						final ProcessamentoRetornoHelper helper = new ProcessamentoRetornoHelper(agendamentoVO.asBigDecimal("CODIGOLAYOUT"), jdbc);
						helper.setCodUsuarioLogado(AuthenticationInfo.getCurrent().getUserID());
						helper.setUsarBancoJuntoComNossoNumero("S".equals(agendamentoVO.asString("USABCOLOCTIT")));
						helper.setObterValorTituloDoProprioTitulo("S".equals(agendamentoVO.asString("OBTVALORPROPTIT")));
						helper.setUtilizaCorrespondenteBancario(false);
						helper.setEhConciliacaoExtratoBancario(false);
						helper.setConsiderarJuroMultaNegociado("S".equals(agendamentoVO.asString("JURMULTNEGOC")));

						final String nomeArquivo = file.getName();
						FileItem fileItem = null;
						try {
							// An unreadable file is logged and skipped, staying in place for the
							// next run.
							fileItem = convertFileInFileItem(repoOrig, file);
						} catch (Exception ex) {
							ex.printStackTrace();
							continue;
						}
						
						// Not guarded per file: an exception here reaches the outer catch and ends
						// the run, skipping the remaining files and schedules.
						helper.processarArquivo(fileItem, false);
						
						// The locals are final so this anonymous block can capture them; a failure
						// writing the history is logged and rethrown as
						// CanceledTransactionException.
						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								try {
									gravarHistoricoRetorno(dwfFacade, helper, agendamentoVO.asBigDecimal("CODIGO"), nomeArquivo);
								} catch (Exception ex) {
									ex.printStackTrace();
									throw new JapeSession.CanceledTransactionException();
								}
							}
						});
						
						try {
							// The move only logs on error, so a file left in the source folder is
							// processed again on the next run.
							file.renameTo(new File(repoDest, nomeArquivo));
						} catch (Exception ex) {
							Exception error = new Exception("Não foi possível mover o arquivo: " + file.getAbsolutePath() + " para " + repoDest.getAbsolutePath() + ".");
							error.initCause(ex);
							error.printStackTrace();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the whole file into memory and writes it into a FileItem with field name remessa and
	 * type text/plain; read failures and copy failures are each wrapped in an Exception naming the
	 * file.
	 */
	private FileItem convertFileInFileItem(File repository, File file) throws Exception {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setRepository(repository);
		
		byte[] arquivoBytes = null;
		FileInputStream inputStream = null;
		try {
			// A length above Integer.MAX_VALUE wraps in the cast; e.g. 3 GB gives a negative size,
			// which throws and is wrapped below.
			arquivoBytes = new byte[(int) file.length()];
			inputStream = new FileInputStream(file);
			inputStream.read(arquivoBytes);
		} catch (Exception ex) {
			Exception error = new Exception("Não foi possível ler o arquivo " + file.getAbsolutePath() + ".");
			error.initCause(ex);
			throw error;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
		}
		
		OutputStream outputStream = null;
		FileItem fi = null;
		try {
			fi = factory.createItem("remessa", "text/plain", false, file.getName());
			outputStream = fi.getOutputStream();
			outputStream.write(arquivoBytes);
			outputStream.flush();
		} catch (Exception ex) {
			Exception error = new Exception("Não foi possível converter o arquivo " + file.getAbsolutePath() + " para um FileItem.");
			error.initCause(ex);
			throw error;
		} finally {
			if (outputStream != null)
				outputStream.close();
		}

		return fi;
	}

	/**
	 * Links the new row to the schedule through CODRET and copies the helper's date, getNuobclog
	 * value and line counts; e.g. counts of 120, 118, 115 and 3 become the file, processed,
	 * success and error quantities.
	 */
	private void gravarHistoricoRetorno(EntityFacade dwfFacade, ProcessamentoRetornoHelper helper, BigDecimal codRet, String nomeArquivo) throws Exception {
		DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoRetornoBancario");
		historicoVO.setProperty("CODRET", codRet);
		historicoVO.setProperty("DHPROC", helper.getDtProcessamento());
		historicoVO.setProperty("NOMEARQ", nomeArquivo);
		historicoVO.setProperty("NUOBCLOG", helper.getNuobclog());
		historicoVO.setProperty("QTDLINNHASARQ", BigDecimal.valueOf(helper.getNroLinhasArquivo()));
		historicoVO.setProperty("QTDLINNHASPROC", BigDecimal.valueOf(helper.getNroLinhasProcessadas()));
		historicoVO.setProperty("QTDLINNHASSUC", BigDecimal.valueOf(helper.getNroLinhasProcComSucesso()));
		historicoVO.setProperty("QTDLINNHASERR", BigDecimal.valueOf(helper.getNroLinhasProcComErro()));
		dwfFacade.createEntity("HistoricoRetornoBancario", (EntityVO) historicoVO);
	}

	/**
	 * The fourth constructor argument is the hashCode of a string like <millis>:0:<instance
	 * hashCode>, so it changes with time and instance; the object and its user ID are then
	 * published as session-context properties.
	 */
	private void registrarAuthenticationInfo() {
		StringBuffer authID = new StringBuffer();
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(hashCode());
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(authID.toString().hashCode()));
		auth.makeCurrent();
		
		JapeSession.putProperty("skip_usuario_logado", true);
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
	}

}
