/*
 * Turns the print-queue rows in TGFLKN with STATUS 'P' into PDF files in the repository folder,
 * once per scheduled run. onTime reads the queued note numbers. For each note it builds the print
 * with ImpressaoNotaHelpper, writes the PDF and stores a download link and statuses in one
 * transaction. If that fails, a second transaction writes error statuses. A nested
 * ResumoGeradorPDF collects counts, timings and error messages across the run. It prints them and
 * saves the errors to TGFLFT in the outer finally block.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.FileUtils;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class GeradorPDFNotaScheduledAction implements ScheduledAction {
	
	/**
	 * Uses one outer session and JDBC connection for the queue read and the final purge. Each note
	 * gets its own connection inside execWithTX, so one note's update can be rolled back without
	 * touching the others.
	 */
	@Override
	public void onTime(ScheduledActionContext ctx) {
		ResumoGeradorPDF resumo = new ResumoGeradorPDF();
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			// Turns off session timeout, since a run loops over every queued note and can take a
			// long time.
			hnd.setCanTimeout(false);

			resumo.iniciar();
			// Runs after the session opens and before any query, so the code called below runs
			// with the authentication values put into the session context.
			registrarAuthenticationInfo();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// The note numbers are all read and the result set is released before any transaction
			// starts, so the per-note work never shares this query's statement.
			Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
			
			{
				NativeSql queNotas = null;
				
				try {
					queNotas = new NativeSql(jdbcWrapper);
					queNotas.appendSql("SELECT ");
					queNotas.appendSql("   L.NUNOTA");
					queNotas.appendSql(" FROM TGFLKN L");
					queNotas.appendSql("   INNER JOIN TGFCAB C ON(L.NUNOTA = C.NUNOTA)");
					
					queNotas.appendSql(" WHERE");
					queNotas.appendSql("    L.STATUS = 'P'");
					
					ResultSet rs = queNotas.executeQuery();
					
					while (rs.next()) {
						notas.add(rs.getBigDecimal("NUNOTA"));
					}
					
				} finally {
					NativeSql.releaseResources(queNotas);
				}
			}
			
			/*
			 * Apagar os PDFs do periodo vencido!
			 */
			int diasParaManterPdf = MGECoreParameter.getParameterAsInt("mgecom.meldaria.faturamento.grandes.volumes.dias.manter.pdf.notas");
			
			// Old PDFs are purged and the loop runs only when at least one note is queued. The
			// TGFLKN purge at the end runs on every run.
			if (!notas.isEmpty()) {
				String urlServidor = MGECoreParameter.getParameterAsString("endereco.acesso.externo.wge");
				String baseFolder = SWRepositoryUtils.getBaseFolder().getAbsolutePath();
				String caminhoRepositorio = "Sistema/Faturamento/NFE/";
				
				// Built from the same relative path as caminhoRepositorio, so the files written
				// here match the repository path in the download link.
				File folder = new File(baseFolder, "Sistema/Faturamento/NFE/");
				
				// mkdirs creates the folder on first use; the exists check below guards the
				// listing if creation failed.
				folder.mkdirs();
				
				if (folder.exists()) {
					Calendar cal = Calendar.getInstance();
					
					// Moves the calendar back by the retention days. For example, with 30 days a
					// run on the 31st gives a cutoff on the 1st at the same time of day, and any
					// file last modified before that is deleted.
					cal.add(Calendar.DATE, BigDecimal.valueOf(diasParaManterPdf).negate().intValue());
					
					for (File f: folder.listFiles()) {
						if (f.lastModified() < cal.getTime().getTime()) {
							f.delete();
						}
					}
				}
				
				for (final BigDecimal nuNota: notas) {
					resumo.addDocProcessado(nuNota);
					
					// Taken before the transaction, so the elapsed time passed to
					// setMaiorMenorTempo covers building the print, exporting it, writing the file
					// and both updates.
					final Timestamp tempoProcessamento = TimeUtils.getNow();
					// Holder that the anonymous transaction block can change, since Java lambdas
					// and inner classes only capture effectively final locals. It is reset to
					// FALSE for each note.
					final FinalWrapper<Boolean> erroImpressao = new FinalWrapper<Boolean>();

					erroImpressao.setWrapperReference(Boolean.FALSE);

					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc;
							
							jdbc = null;

							try {
								jdbc = dwfFacade.getJdbcWrapper();
								jdbc.openSession();
								
								final FinalWrapper<String> chaveArquivo = new FinalWrapper<String>();
								final Collection<DynamicVO> anexos = new ArrayList<DynamicVO>();
								ImpressaoNotaHelpper helper;
								
								helper = new ImpressaoNotaHelpper();
								helper.inicializaNota(nuNota);

								DynamicVO cabVO = helper.getCabVO();

								// An NFE is printed only when approved, and its file is named
								// after CHAVENFE. Any other document is printed and named after
								// its NUNOTA. An unapproved NFE leaves anexos empty, so nothing is
								// written and its queue row is left unchanged for the next run.
								if (ComercialUtils.ehNFE(cabVO)) {
									if (ComercialUtils.ehNFEAprovada(cabVO)) {
										anexos.addAll(helper.buildJasperPrintAnexo());
										chaveArquivo.setWrapperReference(cabVO.asString("CHAVENFE"));
									 }
								} else {
									anexos.addAll(helper.buildJasperPrintAnexo());
									chaveArquivo.setWrapperReference(String.valueOf(cabVO.asBigDecimal("NUNOTA")));									
								}

								if (!anexos.isEmpty()) {
									String nomeArquivo = chaveArquivo.getWrapperReference()+".pdf";
									
									// Only the first attachment's JasperPrint is exported, even
									// when the helper returns several.
									DynamicVO vo = anexos.iterator().next();
									JasperPrint jasperPrint = (JasperPrint) vo.getProperty("JASPERPRINT");

									byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
									File repoFile = new File(folder.getAbsoluteFile(), nomeArquivo);

									// The file is written before the status updates, so a failed
									// update still leaves the PDF on disk while the transaction is
									// cancelled.
									FileUtils.writeByteArrayToFile(repoFile, pdf);
									
									StringBuilder link = new StringBuilder();
									
									link.append(urlServidor);
									link.append("/download.mge?fileName=Repo://");
									link.append(caminhoRepositorio);
									link.append(nomeArquivo);

									atualizaFilaImpressao(jdbc, nuNota, FaturamentoGrandesVolumes.StatusImpressaoDocumento.IMPRESSO.getSigla(), link.toString());
									atualizaResumoFaturamento(jdbc, nuNota, FaturamentoGrandesVolumes.StatusLoteFaturamento.IMPRESSA.getSigla());

									resumo.addDocImpresso(nuNota);
									resumo.setMaiorMenorTempo(nuNota, TimeUtils.getNow().getTime() - tempoProcessamento.getTime());
								}
							} catch (Exception ex) {
								// Sets the flag and records the message before rethrowing, so both
								// are in place after execWithTX returns, whatever the cancelled
								// transaction rolls back.
								erroImpressao.setWrapperReference(Boolean.TRUE);
								
								StringBuilder msg = new StringBuilder();
								
								msg.append("Não foi possível gerar o PDF do documento ").append(nuNota).append(".");
								
								if (StringUtils.getEmptyAsNull(ex.getMessage()) != null) {
									msg.append(" Veja o erro:\n").append(ex.getMessage());
								}
								
								resumo.addErroDocOrigem(nuNota, msg.toString());

								// Throwing CanceledTransactionException inside the TXBlock makes
								// the session cancel this note's transaction instead of committing
								// partial updates.
								throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E04579", new JapeSession.CanceledTransactionException());
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
					
					// Error statuses go into a fresh transaction because the printing transaction
					// was cancelled. If this block also fails, the note keeps its earlier
					// statuses.
					if (erroImpressao.getWrapperReference()) {		
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								JdbcWrapper jdbc = null;

								try {
									jdbc = dwfFacade.getJdbcWrapper();
									jdbc.openSession();
									
									atualizaFilaImpressao(jdbc, nuNota, FaturamentoGrandesVolumes.StatusImpressaoDocumento.ERRO_IMPRESSAO.getSigla(), null);
									atualizaResumoFaturamento(jdbc, nuNota, FaturamentoGrandesVolumes.StatusLoteFaturamento.ERRO_IMPRESSAO.getSigla());								
								} catch(Exception ex) {
									throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E04579", new JapeSession.CanceledTransactionException());
								} finally {
									JdbcWrapper.closeSession(jdbc);
								}
							}
						});
					}
				}
			}
						
			// Runs on the outer connection, outside any execWithTX block, after all notes are
			// handled.
			deleteFilaImpressao(jdbcWrapper, diasParaManterPdf);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
			// Runs in finally, so the summary is printed and the errors are saved even when the
			// run stops with an exception.
			resumo.finalizar();
		}

	}
	
	/**
	 * Removes queue rows whose DHINCLUSAO is at or before the database date minus the retention
	 * days, the same day count used for the PDF files.
	 */
	private void deleteFilaImpressao(JdbcWrapper jdbc, int diasParaManterPdf) throws Exception {
		NativeSql deleteLink = null;
		
		try {
			deleteLink = new NativeSql(jdbc);
			
			deleteLink.appendSql("DELETE FROM TGFLKN WHERE DHINCLUSAO <= (dbDate() - :QTDDIASPDF)");
			deleteLink.setNamedParameter("QTDDIASPDF", diasParaManterPdf);
			
			deleteLink.executeUpdate();		
		} finally {
			NativeSql.releaseResources(deleteLink);
		}
	}
	
	/**
	 * Overwrites both the status and the link of every TGFLKN row for the note. The error path
	 * passes a null link.
	 */
	private void atualizaFilaImpressao(JdbcWrapper jdbc, BigDecimal nuNota, String status, String link) throws Exception {
		NativeSql updateLink = null;
		
		try {
			updateLink = new NativeSql(jdbc);
			
			updateLink.appendSql("UPDATE TGFLKN SET STATUS = :STATUS, LINKNFE = :LINKNFE WHERE NUNOTA = :NUNOTA");
			updateLink.setNamedParameter("NUNOTA", nuNota);
			updateLink.setNamedParameter("STATUS", status);
			updateLink.setNamedParameter("LINKNFE", StringUtils.getNullAsEmpty(link));
			
			updateLink.executeUpdate();		
		} finally {
			NativeSql.releaseResources(updateLink);
		}
	}
	
	/**
	 * Does nothing unless temFilaFaturamento reports a billing queue.
	 */
	private void atualizaResumoFaturamento(JdbcWrapper jdbc, BigDecimal nuNota, String status) throws Exception {
		if (FaturamentoGrandesVolumes.temFilaFaturamento()) {
			NativeSql updateLink = null;
			
			try {
				updateLink = new NativeSql(jdbc);
				
				// The note printed here is mapped back through TGFVAR to its origin notes, and the
				// summary rows of those origin notes get the new status.
				updateLink.appendSql("UPDATE TGFRFT SET STATUS = :STATUS WHERE NUNOTA IN (SELECT V.NUNOTAORIG FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA)");
				updateLink.setNamedParameter("NUNOTA", nuNota);
				updateLink.setNamedParameter("STATUS", status);
				
				updateLink.executeUpdate();		
			} finally {
				NativeSql.releaseResources(updateLink);
			}			
		}
	}
	
	/**
	 * The id string joins the current milliseconds, zero and this instance's hashCode. Only that
	 * string's hashCode is passed to AuthenticationInfo, so two runs can produce the same integer.
	 */
	private void registrarAuthenticationInfo() {		
		StringBuffer authID = new StringBuffer();

		authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO)
			  .append(':').append(hashCode());

		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(authID.toString().hashCode()));
		
		auth.makeCurrent();
		
		// The same AuthenticationInfo is made current and stored under two session keys, together
		// with its user id.
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", auth.getUserID());				
	}

	
	/**
	 * Owned by a single onTime call and changed only on that call's thread. iniciar must run
	 * before finalizar, which reads inicio.
	 */
	private static class ResumoGeradorPDF {
		private Timestamp inicio;
		private Timestamp fim;
		
		private long maiorTempo;
		private long menorTempo;
		
		private BigDecimal documentoMaiorTempo;
		private BigDecimal documentoMenorTempo;
		
		private Collection<BigDecimal> documentosProcessados = new ArrayList<BigDecimal>();
		private Collection<BigDecimal> documentosImpressos = new ArrayList<BigDecimal>();
		
		private Map<BigDecimal, Collection<String>> errosPorDocumento = new HashMap<BigDecimal, Collection<String>>();
		
		private void iniciar() {
			inicio = TimeUtils.getNow();
			// Starting value for the minimum, so the first printed note's time replaces it. If no
			// note is printed, the summary shows this value with a null document.
			menorTempo = 999999999L;
		}
		
		@SuppressWarnings("unused")
		private void finalizar() {
			fim = TimeUtils.getNow();
			
			if (FaturamentoGrandesVolumes.isLogFaturamento()) {
				long tempoTotalFat = fim.getTime() - inicio.getTime();
				// Integer average over processed notes, printed or not. For example, 150000 ms
				// over 3 notes gives 50000 ms, which prints as 0 min and 50 s. A run with no notes
				// gives 0 instead of dividing by zero.
				long tempoMedioFat = (documentosProcessados.size() > 0 ? (tempoTotalFat / documentosProcessados.size()) : 0);
				StringBuilder sb = new StringBuilder();
				
				sb.append("[Resumo Gerador PDF]");
				
				sb.append("\nQtd. documentos processados: ").append(documentosProcessados.size());
				sb.append("\nQtd. documentos impressos: ").append(documentosImpressos.size());
				// Counts notes with at least one message, not the messages themselves.
				sb.append("\nQtd. documentos com erro/aviso: ").append(errosPorDocumento.size());
								
				sb.append("\nTempo total do processamento em (min): ").append(((tempoTotalFat / 1000) / 60)).append(", em (seg): ").append(tempoTotalFat / 1000).append(", em (ms): ").append(tempoTotalFat);
				sb.append("\nTempo médio por documento processado em (min): ").append(((tempoMedioFat / 1000) / 60)).append(", em (seg): ").append(tempoMedioFat / 1000).append(", em (ms): ").append(tempoMedioFat);
				sb.append("\nMaior tempo de processamento [").append(documentoMaiorTempo).append("] em (min): ").append(((maiorTempo / 1000) / 60)).append(", em (seg): ").append(maiorTempo / 1000).append(", em (ms): ").append(maiorTempo);
				sb.append("\nMenor tempo de processamento [").append(documentoMenorTempo).append("] em (min): ").append(((menorTempo / 1000) / 60)).append(", em (seg): ").append(menorTempo / 1000).append(", em (ms): ").append(menorTempo);
				
				System.out.println(sb.toString());
			}
			
			registrarLog();
		}
		
		/**
		 * Opens its own session because it is called after onTime has closed its own. Nothing is
		 * written unless a billing queue exists.
		 */
		private void registrarLog() {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql insertLog = null;
			NativeSql deleteLog = null;
			
			try {
				hnd = JapeSession.open();
	
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				
				if (!FaturamentoGrandesVolumes.temFilaFaturamento()) {
					return;
				}
				
				deleteLog = new NativeSql(jdbc);
				
				// Each run replaces a note's earlier messages under NUMLOTE zero instead of adding
				// to them.
				deleteLog.appendSql("DELETE FROM TGFLFT WHERE NUMLOTE = :NUMLOTE AND NUNOTA = :NUNOTA");

				insertLog = new NativeSql(jdbc);
				insertLog.setReuseStatements(true);
				// Inserts are sent in batches of 100. flushBatchTail sends the remaining rows, for
				// example 30 rows after two full batches when 230 notes had errors.
				insertLog.setBatchUpdateSize(100);
				insertLog.appendSql("INSERT INTO TGFLFT(NUMLOTE, NUNOTA, DHALTER, MSG)");
				insertLog.appendSql(" VALUES(:NUMLOTE, :NUNOTA, :DHALTER, :MSG)");

				Iterator<Map.Entry<BigDecimal, Collection<String>>> it = errosPorDocumento.entrySet().iterator();
				
				while (it.hasNext()) {
					Map.Entry<BigDecimal, Collection<String>> entry = it.next();
					BigDecimal nuNota = entry.getKey();
					Collection<String> msgs = entry.getValue();
					StringBuilder msg = new StringBuilder();
					
					for (String s: msgs) {
						msg.append(s + "\n");
					}
					
					deleteLog.cleanParameters();
					deleteLog.setNamedParameter("NUMLOTE", BigDecimal.ZERO);
					deleteLog.setNamedParameter("NUNOTA", nuNota);

					deleteLog.executeUpdate();
					
					if (msg.length() > 0) {
						// Messages are joined with a trailing newline each and cut to their first
						// 4000 characters before the insert.
						if (msg.length() > 4000) {
							insertLog.setNamedParameter("MSG", msg.substring(0, 4000));
						} else {
							insertLog.setNamedParameter("MSG", msg.toString());
						}
						
						insertLog.setNamedParameter("NUMLOTE", BigDecimal.ZERO);
						insertLog.setNamedParameter("NUNOTA", nuNota);
						insertLog.setNamedParameter("DHALTER", TimeUtils.getNow());
						
						insertLog.addBatch();
					}
				}
				
				insertLog.flushBatchTail();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				NativeSql.releaseResources(insertLog);
				JapeSession.close(hnd);
			}
		}
		
		/**
		 * maiorTempo starts at 0 and menorTempo at the starting value set in iniciar. On equal
		 * times the note recorded first keeps the title.
		 */
		private void setMaiorMenorTempo(BigDecimal nuNota, long time) {
			if (time > maiorTempo) {
				maiorTempo = time;
				documentoMaiorTempo = nuNota;
			}
			
			if (time < menorTempo) {
				menorTempo = time;
				documentoMenorTempo = nuNota;
			}
		}
		
		/**
		 * Messages are grouped per note, so a note that fails more than once keeps every message
		 * in order.
		 */
		private void addErroDocOrigem(BigDecimal nuNotaOrigem, String erro) {
			Collection<String> erros = errosPorDocumento.get(nuNotaOrigem);
			
			if (erros == null) {
				erros = new ArrayList<String>();	
				errosPorDocumento.put(nuNotaOrigem, erros);
			}
			
			erros.add(erro);
		}
		
		private void addDocProcessado(BigDecimal nuNota) {
			documentosProcessados.add(nuNota);
		}
		
		private void addDocImpresso(BigDecimal nuNota) {
			documentosImpressos.add(nuNota);
		}
	}

}
