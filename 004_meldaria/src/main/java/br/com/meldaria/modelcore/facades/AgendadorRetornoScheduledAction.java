/*
 * Scheduled job that, on each trigger, reads every active "AgendadorRetornoBancario" record and
 * processes the bank return files in that record's input folder under the repository base folder.
 * For each file it copies the bytes into a disk-backed FileItem, runs ProcessamentoRetornoHelper
 * with flags taken from the record, then renames the file into the processed folder under a free
 * name. A history row is written per file, in its own transaction, whenever the helper produced a
 * log number, even if processing failed. One Jape session and one JDBC session are opened for the
 * whole run and shared by every file, and a synthetic authentication is made current before any
 * entity is touched.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AgendadorRetornoScheduledAction implements ScheduledAction{

	/* (non-Javadoc)
	 * @see org.cuckoo.core.ScheduledAction#onTime(org.cuckoo.core.ScheduledActionContext)
	 */
	public void onTime(ScheduledActionContext ctx) 
	{
		// Declared outside the try so the finally block can reach them; they stay null if an early
		// step throws.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			hnd = JapeSession.open();
			// The session may stay open across every file of every schedule, so it is marked low
			// priority and not allowed to time out.
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// This JDBC session is handed to every helper below, so all files share one connection
			// until the outer finally.
			jdbc.openSession();
			
			// Registrando autenticação para "blindar" as validações na hora de inserir ou aterar objetos no Jape.
			registrarAuthenticationInfo();
			
			// Obtendo todos os agendamentos ativos.
			FinderWrapper finder = new FinderWrapper("AgendadorRetornoBancario","this.ATIVA = 'S'");
			// An empty result means the run only opens and closes the sessions.
			Collection<DynamicVO> agendamentos = dwfFacade.findByDynamicFinderAsVO(finder);
			
			//Percorrendo os agendamentos
			for (DynamicVO agendamentoVO : agendamentos)
			{
				
				// An empty DIRARQ falls back to "retornoEDI", always resolved under the repository
				// base folder, e.g. DIRARQ "banco1" gives <base>/banco1.
				String diretorioProcessamento = StringUtils.isEmpty(agendamentoVO.asString("DIRARQ")) ? "retornoEDI" : agendamentoVO.asString("DIRARQ");
				File repoOrig = new File(SWRepositoryUtils.getBaseFolder(), diretorioProcessamento);
				if (!repoOrig.exists())
				{	
					repoOrig.mkdirs();
				}
				else
				{
					// convertFileInFileItem uses this folder as the FileItem factory repository,
					// so leftover .tmp files from earlier runs are cleared before listing.
					deleteTmpFiles(repoOrig);
				}
				
				String diretorioProcessados = StringUtils.isEmpty(agendamentoVO.asString("DIRARQPROC")) ? "retornoEDI/processados" : agendamentoVO.asString("DIRARQPROC");
				File repoDest = new File(SWRepositoryUtils.getBaseFolder(), diretorioProcessados);
				if (!repoDest.exists())
				{
					repoDest.mkdirs();
				}
				else
				{
					deleteTmpFiles(repoDest);
				}
				
				// Skipping directories keeps the default processed folder, which sits inside the
				// default input folder, out of the input; skipping .tmp keeps FileItem temporary
				// files out.
				File[] files = repoOrig.listFiles(new FileFilter(){

					public boolean accept(File pathname) {
						return !pathname.isDirectory() && !pathname.getPath().endsWith(".tmp");
					}
					
				});
				
				
				// listFiles gives null, not an empty array, when the folder cannot be listed.
				if (files != null)
				{
					for (File file : files) 
					{
						// Starting these as null lets the finally block tell how far the attempt
						// got: a null helper skips the history row, a null fileItem skips the
						// delete.
						ProcessamentoRetornoHelper helper = null;
						String nomeArquivo = file.getName();
						FileItem fileItem = null;
						
						try 
						{
							fileItem = convertFileInFileItem( repoOrig, file);
							
							// A new helper per file, built from the schedule's CODIGOLAYOUT and
							// the shared jdbc; each flag is true only for "S", so null or any
							// other value means false.
							helper = new ProcessamentoRetornoHelper(agendamentoVO.asBigDecimal("CODIGOLAYOUT"), jdbc);
							helper.setCodUsuarioLogado(AuthenticationInfo.getCurrent().getUserID());
							helper.setUsarBancoJuntoComNossoNumero("S".equals(agendamentoVO.asString("USABCOLOCTIT")));
							helper.setObterValorTituloDoProprioTitulo(("S".equals(agendamentoVO.asString("OBTVALORPROPTIT"))));
							helper.setUtilizaCorrespondenteBancario(false);
							helper.setEhConciliacaoExtratoBancario(false);
							helper.setConsiderarJuroMultaNegociado("S".equals(agendamentoVO.asString("JURMULTNEGOC")));
							
							// If processing throws, the rename below is skipped and the file stays
							// in the input folder to be picked up again next run.
							helper.processarArquivo(fileItem, false);
							
							// Movendo o arquivo para a pasta de processados (evitando que seja processado novamente).
							String nomeArquivoDestino = nomeArquivo;
							File dest = new File(repoDest, nomeArquivoDestino);
							// Adds or increments a "(n)" suffix until the name is free, e.g.
							// ret.txt, then ret(1).txt, then ret(2).txt.
							while(dest.exists())
							{
								nomeArquivoDestino = desambigua(nomeArquivoDestino);
								dest = new File(repoDest, nomeArquivoDestino);
							}
							
							file.renameTo(dest);
									
						} 
						catch (Exception ex) 
						{
							// Catching per file lets the remaining files and schedules still run.
							ex.printStackTrace();
						} 
						finally
						{
							// If writing the history throws, that exception leaves this loop for
							// the outer catch, so the delete below and all remaining files are
							// skipped.
							gravarHistoricoRetorno(dwfFacade, helper, agendamentoVO.asBigDecimal("CODIGO"), nomeArquivo);

							if (fileItem != null)
							{
								fileItem.delete();
							}
						}
					}
				}
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Closed in reverse order of opening.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}


	}
	
	/**
	 * Splits at the last dot so the suffix lands before the extension; a name without a dot gets
	 * it at the end, e.g. "ret" becomes "ret(1)".
	 */
	private String desambigua(String fullName)
	{
		int dotPosition = fullName.lastIndexOf(".");
		String fileName = dotPosition == -1 ? fullName : fullName.substring(0, dotPosition);
		String extension = dotPosition == -1 ? "" : fullName.substring(dotPosition);
		// Only a trailing "(digits)" with text before it counts as an earlier copy: "ret(2).txt"
		// becomes "ret(3).txt", while "ret(a).txt" becomes "ret(a)(1).txt".
		Pattern pat = Pattern.compile("^(.+)\\(([0-9]+)\\)$");
		Matcher m = pat.matcher(fileName);
		int copia = 1;
		
		if (m.matches())
		{
			// Já tem uma cópia.
			fileName = m.group(1);
			copia = Integer.parseInt(m.group(2)) + 1;
		}
		
		StringBuffer buf = new StringBuffer();
		buf.append(fileName).append("(").append(copia).append(")").append(extension);
		return buf.toString();
	}
	
	/**
	 * Only direct children ending in .tmp are removed; a failed delete is ignored and the file
	 * stays until a later run.
	 */
	private void deleteTmpFiles(File path)
	{
		File[] tmpFiles = path.listFiles(new FileFilter(){

			public boolean accept(File pathname) {
				return pathname.getPath().endsWith(".tmp");
			}
			
		});
		
		if (tmpFiles != null)
		{
			for (File tmp : tmpFiles) 
			{
				try 
				{
					tmp.delete();
				}
				catch (Exception e) 
				{
					// Falhou em apagar o arquivo temporário.
				}
			}
		}
		
	}
	
	/**
	 * Reads the whole file into memory, then writes it to a FileItem named "remessa", typed
	 * text/plain, not a form field, keeping the original file name; any spill file goes into the
	 * input folder.
	 */
	private FileItem convertFileInFileItem(File repository, File file) throws Exception 
	{
		// Gerando a fábrica.
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setRepository(repository);
		
		// Lendo o arquivo para memória e em seguida criando o FileItem.
		byte[] arquivoBytes = null;
		FileInputStream inputStream = null;
		try 
		{
			// The buffer is sized from the file's length at this moment and filled by a single
			// read.
			arquivoBytes = new byte[(int)file.length()];
			inputStream = new FileInputStream(file);
			inputStream.read(arquivoBytes);
		} 
		catch (Exception ex) 
		{
			// The failure is registered under CORE_E04282 and rethrown with the original as cause,
			// so onTime's per-file catch prints it and moves on.
			Exception error = (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04282", new Exception("Não foi possível ler o arquivo " + file.getAbsolutePath() + "."));
			error.initCause(ex);
			throw error;
			
		} 
		finally
		{
			if (inputStream != null)
			{
				try 
				{
					inputStream.close();
				} 
				catch (Exception e) 
				{
					// Se não conseguir fechar, tudo bem.
				}
			}
		}

		OutputStream outputStream = null;
		FileItem fi = null;
		try 
		{
			fi = factory.createItem("remessa", "text/plain", false, file.getName());
			outputStream = fi.getOutputStream();
			outputStream.write(arquivoBytes);
			outputStream.flush();
		} 
		catch (Exception ex) 
		{
			Exception error = (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04283", new Exception("Não foi possível converter o arquivo " + file.getAbsolutePath() + " para um FileItem."));
			error.initCause(ex);
			throw error;
			
		} 
		finally
		{
			if (outputStream != null)
			{
				outputStream.close();
			}
		}
		
		return fi;
	}
	
	/**
	 * Uses its own Jape session and transaction, so the history row is committed apart from the
	 * file processing.
	 */
	private void gravarHistoricoRetorno(final EntityFacade dwfFacade, final ProcessamentoRetornoHelper helper, final BigDecimal codRet, final String nomeArquivo) throws Exception
	{
		// A null helper means the FileItem conversion failed before the helper existed; a null log
		// number means processing recorded nothing.
		if (helper == null || helper.getNuobclog() == null)
		{
			// Sem log para registrar.
			return;
		}

		JapeSession.SessionHandle hnd = null;
		try 
		{
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception 
				{
					try 
					{
						DynamicVO historicoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("HistoricoRetornoBancario");
						historicoVO.setProperty("CODRET", codRet);
						historicoVO.setProperty("DHPROC", helper.getDtProcessamento());
						historicoVO.setProperty("NOMEARQ", nomeArquivo);
						historicoVO.setProperty("NUOBCLOG", helper.getNuobclog());
						// The four line counts (in file, processed, succeeded, failed) come from
						// the helper as numbers and are stored as BigDecimal.
						historicoVO.setProperty("QTDLINNHASARQ", BigDecimal.valueOf(helper.getNroLinhasArquivo()));
						historicoVO.setProperty("QTDLINNHASPROC", BigDecimal.valueOf(helper.getNroLinhasProcessadas()));
						historicoVO.setProperty("QTDLINNHASSUC", BigDecimal.valueOf(helper.getNroLinhasProcComSucesso()));
						historicoVO.setProperty("QTDLINNHASERR", BigDecimal.valueOf(helper.getNroLinhasProcComErro()));
						
						dwfFacade.createEntity("HistoricoRetornoBancario", (EntityVO)historicoVO);
					} 
					catch (Exception ex) 
					{
						ex.printStackTrace();
						// Any failure building or saving the row is printed, registered as
						// CORE_E04284 and thrown as CanceledTransactionException, cancelling this
						// transaction.
						throw (JapeSession.CanceledTransactionException)SKError.registry(TSLevel.ERROR, "CORE_E04284", new JapeSession.CanceledTransactionException());
					}
				}
				
			});
		} 
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Makes a "SUP" AuthenticationInfo current and publishes it and its user ID in the session
	 * properties, so the helper's getCurrent().getUserID() and entity validations find a logged
	 * user.
	 */
	private void registrarAuthenticationInfo()
	{
		/*** Set da informação de autenticação para a sessão não falhar ao tentar incluir Entity ***/
		// Chave de autenticação
		StringBuffer authID = new StringBuffer();
		// The key has the form "<millis>:0:<instance hash>"; its own hashCode becomes the integer
		// given to the constructor.
		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(AgendadorRetornoScheduledAction.this.hashCode());

		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
		auth.makeCurrent();

		JapeSession.putProperty("skip_usuario_logado", Boolean.TRUE);
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
		/*** Fim do Set de autenticação ***/
	}

}
