/*
 * Scheduled job that applies pending partner occurrence movements, the TGFMOP rows with EVENTOEXEC
 * = 'N'. onSchedule holds a named resource lock for the whole run, reads up to 500 distinct
 * partner codes, then calls processarOcorrencias once per partner, each in its own transaction.
 * That transaction applies every pending movement to the partner record: blocking, credit limit,
 * authorization group, an optional stored procedure, and the Receita, Sintegra and CCF situations.
 * It then flags the movements as executed. Partners moving from B to A add HTML texts to a map
 * shared across the run. If the map is not empty, enviarEmails queues one HTML e-mail per
 * configured address in a last transaction.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class ExecutorOcorrenciaEDZJobBean implements SessionBean {
	/**
	 * Lock name taken at the start of onSchedule and released in its finally block, so two runs
	 * using this name do not overlap.
	 */
	public static final String RESOURCE_LOCK_ID = "br.com.meldaria.mge.ExecutorOcorrenciaEDZ";
	
	/**
	 * Read once when the class loads; Boolean.valueOf accepts "true" in any case, and every other
	 * value, including the default, gives false.
	 */
	private static final boolean debugMode = Boolean.valueOf(System.getProperty("edz.debug.mode", "false")).booleanValue();
		
	/**
	 * Keys of the notification map; each one selects the bold heading written above its group in
	 * the e-mail body.
	 */
	private static final String NOTIFICACAO_RECEITA_FEDERAL = "receita";
	private static final String NOTIFICACAO_SINTEGRA = "sintegra";
	private static final String NOTIFICACAO_CCF = "ccf";

	private SessionContext ctx;
	
	public void onSchedule() throws Exception {
		ResourceLock.LockHandle lockHandle = null;
		try {
			
			// Taken before any read, so the whole run, including e-mail queueing, is under the
			// lock; if this throws, lockHandle stays null and the finally skips release.
			lockHandle = ResourceLock.getLock(RESOURCE_LOCK_ID, true);
			
			//obtem os parceiros com ocorrencia a serem processadas
			JdbcWrapper jdbc = null;
			List<BigDecimal> parceirosComOcorrencias = new ArrayList<>();
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
								
				NativeSql queParceirosComOcorrencia = new NativeSql(jdbc);
				// At most 500 partners per run; rows of the others stay EVENTOEXEC = 'N', and
				// processed rows are flagged 'S', so later runs pick up what remains.
				queParceirosComOcorrencia.setMaxRows(500);
				// GROUP BY gives one row per partner, so a partner with many pending movements is
				// processed once per run.
				queParceirosComOcorrencia.appendSql("SELECT CODPARC FROM TGFMOP WHERE EVENTOEXEC = 'N' GROUP BY CODPARC");
				ResultSet rsQueParceirosComOcorrencia = queParceirosComOcorrencia.executeQuery();
				while(rsQueParceirosComOcorrencia.next()) {
					parceirosComOcorrencias.add(rsQueParceirosComOcorrencia.getBigDecimal(1));
				}
				rsQueParceirosComOcorrencia.close();
				NativeSql.releaseResources(queParceirosComOcorrencia);
			} finally {
				// The partner list is fully read and the connection closed before processing
				// starts; each partner then opens its own sessions.
				JdbcWrapper.closeSession(jdbc);
			}
			
			//processa as ocorrencias
			final Map<String, Collection<String>> notificacoesPorTipo = new HashMap<String, Collection<String>>();
			for(final BigDecimal codParc: parceirosComOcorrencias) {
				// An exception from one partner leaves the loop, so later partners and the e-mail
				// step are skipped in this run.
				processarOcorrencias(codParc, notificacoesPorTipo);
			}
			
			if(debugMode) {
				System.out.println("ExecutorOcorrenciaEDZJobBean - ocorrencias processadas");
			}
			
			// envia os e-mails com as notificacoes de credito
			if(notificacoesPorTipo.size() > 0) {
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					hnd.setReuseJDBCConnection(false);
					hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
					JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", Boolean.FALSE);
					
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							// One HTML body for all types: a heading per type, each message
							// followed by two breaks, and groups separated by a <br>. Group order
							// follows HashMap iteration and is not fixed.
							StringBuffer conteudoEmail = new StringBuffer();
							for(Map.Entry<String, Collection<String>> entry: notificacoesPorTipo.entrySet()) {
								String tipo = entry.getKey();
								
								if(conteudoEmail.length() > 0) {
									conteudoEmail.append("<br>");
								}
								
								if(NOTIFICACAO_RECEITA_FEDERAL.equals(tipo)) {
									conteudoEmail.append("<b>Situação alterada na Receita Federal</b><br><br>");
								} else if(NOTIFICACAO_SINTEGRA.equals(tipo)) {
									conteudoEmail.append("<b>Situação alterada no Sintegra</b><br><br>");
								} else if(NOTIFICACAO_CCF.equals(tipo)) {
									conteudoEmail.append("<b>Situação alterada no CCF</b><br><br>");
								}
								
								for(String notificacao: entry.getValue()) {
									conteudoEmail.append(notificacao).append("<br><br>");
								}
							}
							conteudoEmail.append("Esta é uma mensagem automática, favor não respondê-la.");
							
							// Called inside the transaction, so all queued message rows are
							// created within the same block.
							enviarEmails(conteudoEmail.toString());
						}
					});
				} finally {
					JapeSession.close(hnd);
				}
			}
			
		} catch(Throwable e) {
			// Any Throwable, Errors included, is rethrown through MGEModelException; the finally
			// still releases the lock.
			MGEModelException.throwMe(e);
		} finally {
			if(lockHandle != null) {
				lockHandle.release();
			}	
		}		
	}
	
	/**
	 * Folds all pending movements of one partner into the partner record in one transaction. Any
	 * regained-regular messages are appended to the caller's map.
	 */
	private void processarOcorrencias(final BigDecimal codParc, final Map<String, Collection<String>> notificacoesPorTipo) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", Boolean.FALSE);
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// Separate JDBC session whose connection runs the stored-procedure calls; it is closed
			// in finally after the JapeSession.
			jdbc.openSession();
			
			// Effectively final copy so the anonymous TXBlock can capture it, since jdbc itself is
			// reassigned.
			final JdbcWrapper jdbcFinal = jdbc;
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {	
					
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					
					PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
					DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();
					
					// For each source, a flag is set by any occurrence with nonzero SITPARC, and a
					// count is kept of those with SITPARC -1.
					int somaRestricaoReceita = 0;
					boolean alterouSitReceita = false;
					
					int somaRestricaoSintegra = 0;
					boolean alterouSitSintegra = false;
					
					int somaRestricaoCCF = 0;
					boolean alterouSitCCF = false;
					
					FinderWrapper finder = new FinderWrapper("MovimentoOcorrencia", "this.CODPARC = ? AND this.EVENTOEXEC = 'N'", new Object[]{codParc});
					// Ordered by DHMOV, so a later movement overwrites an earlier one for
					// BLOQUEAR/MOTBLOQ and GRUPOAUTOR; the flags and counts do not depend on
					// order.
					finder.setOrderBy("this.DHMOV");
					Collection<PersistentLocalEntity> movOcoList = dwfEntityFacade.findByDynamicFinder(finder);
					
					for(PersistentLocalEntity movOcoEntity: movOcoList) {
						DynamicVO movOcoVO = (DynamicVO) movOcoEntity.getValueObject();
						
						DynamicVO ocorrenciaVO = (DynamicVO) movOcoVO.asDymamicVO("OcorrenciaParceiro");
						// A movement with no linked occurrence changes nothing on the partner but
						// is still flagged as executed below.
						if(ocorrenciaVO != null) {
							
							//processar o bloqueio do parceiro, caso a ocorrencia seja para bloquear
							if("S".equals(ocorrenciaVO.asString("BLOQPARC"))) {
								parceiroVO.setProperty("BLOQUEAR", "S");
								// Example: occurrence 12 described "Protesto" gives the text
								// Bloqueado pela ocorrência "12 - Protesto".
								parceiroVO.setProperty("MOTBLOQ", "Bloqueado pela ocorrência \"" + ocorrenciaVO.asBigDecimal("CODOCC") + " - " + ocorrenciaVO.asString("DESCROCC") + "\"");
							}
						
							//processar zerar limite de credito caso a ocorrencia seja para zerar
							if("S".equals(ocorrenciaVO.asString("ZERARLIMITECRED"))) {
								parceiroVO.setProperty("LIMCRED", BigDecimal.ZERO);
							}
							
							//alterar o grupo de autorizacao do parceiro, caso a ocorrencia seja para alterar
							String alterGruAutor = StringUtils.getEmptyAsNull(ocorrenciaVO.asString("ALTERGRUAUTOR"));
							// Empty or null ALTERGRUAUTOR leaves the current group in place.
							if(alterGruAutor != null) {
								parceiroVO.setProperty("GRUPOAUTOR", alterGruAutor);
							}
							
							//se estiver preenchida a procedure executada, irá invocar a mesma, passando o NUMOV
							String stpExec = StringUtils.getEmptyAsNull(ocorrenciaVO.asString("STPEXEC"));
							if(stpExec != null) {
								//executa a procedure
								CallableStatement cstmt = jdbcFinal.getConnection().prepareCall("{call " + stpExec + "(?)}");
								cstmt.setBigDecimal(1, movOcoVO.asBigDecimal("NUMOV"));
								cstmt.execute();
								cstmt.close();
							}
							
							String tipoRegistro = ocorrenciaVO.asString("IDREGISTRO");
							int sitParc = ocorrenciaVO.asInt("SITPARC");
							
							// SITPARC 0 leaves all situations alone; any other value marks the
							// source as changed, and -1 also counts as a restriction. IDREGISTRO 1
							// and 4 both map to Receita, 2 to Sintegra and 3 to CCF; other values
							// are ignored.
							if(sitParc != 0) {
								if(("1".equals(tipoRegistro)) || ("4".equals(tipoRegistro))) {
									alterouSitReceita = true;
									if(sitParc == -1) {
										somaRestricaoReceita++;
									}
								} else if("2".equals(tipoRegistro)) {
									alterouSitSintegra = true;
									if(sitParc == -1) {
										somaRestricaoSintegra++;
									}
								} else if("3".equals(tipoRegistro)) {
									alterouSitCCF = true;
									if(sitParc == -1) {
										somaRestricaoCCF++;
									}
								}
							}							
							
						}
						
						// Flagged whether or not an occurrence was linked, so onSchedule's query
						// does not select this movement again.
						movOcoVO.setProperty("EVENTOEXEC", "S");
						movOcoEntity.setValueObject((EntityVO) movOcoVO);
					}
					
					//Receita
					String antigoSitReceita = parceiroVO.asString("SITRECEITA");
					// If no movement touched Receita, the stored value is written back unchanged.
					String novoSitReceita = antigoSitReceita;
					if(alterouSitReceita) {
						// Example: three Receita movements with SITPARC 1, -1, 1 give a count of
						// 1, so the result is B; one restriction among the changes is enough.
						novoSitReceita = (somaRestricaoReceita == 0) ? "A" : "B";
					
						// Only a change from B to A is notified; A to B or an unchanged value adds
						// nothing.
						if("A".equals(novoSitReceita) && "B".equals(antigoSitReceita)) {
							StringBuffer buf = new StringBuffer();
							buf.append("O parceiro <b>");
							buf.append(parceiroVO.asBigDecimal("CODPARC")).append(" - ").append(parceiroVO.asString("NOMEPARC"));
							buf.append("</b> saiu da situação de <b>Restrição</b> para <b>Regular</b> na Receita Federal.");
							
							addNotificacao(NOTIFICACAO_RECEITA_FEDERAL, buf.toString(), notificacoesPorTipo);
						}
					}

					
					//Sintegra
					String antigoSitSintegra = parceiroVO.asString("SITSINTEGRA");
					String novoSitSintegra = antigoSitSintegra;
					if(alterouSitSintegra) {
						// Same rule as Receita: any -1 among the changed Sintegra occurrences
						// gives B, otherwise A.
						novoSitSintegra = (somaRestricaoSintegra == 0) ? "A" : "B";
						
						if("A".equals(novoSitSintegra) && "B".equals(antigoSitSintegra)) {
							StringBuffer buf = new StringBuffer();
							buf.append("O parceiro <b>");
							buf.append(parceiroVO.asBigDecimal("CODPARC")).append(" - ").append(parceiroVO.asString("NOMEPARC"));
							buf.append("</b> saiu da situação de <b>Restrição</b> para <b>Regular</b> no Sintegra.");
							
							addNotificacao(NOTIFICACAO_SINTEGRA, buf.toString(), notificacoesPorTipo);
						}
					}
					
					//CCF
					String antigoSitCCF = parceiroVO.asString("SITCCF");
					String novoSitCCF = antigoSitCCF;
					if(alterouSitCCF) {
						// Same rule for CCF: a single -1 among the changed occurrences gives B.
						novoSitCCF = (somaRestricaoCCF == 0) ? "A" : "B";
						
						if("A".equals(novoSitCCF) && "B".equals(antigoSitCCF)) {
							StringBuffer buf = new StringBuffer();
							buf.append("O parceiro <b>");
							buf.append(parceiroVO.asBigDecimal("CODPARC")).append(" - ").append(parceiroVO.asString("NOMEPARC"));
							buf.append("</b> saiu da situação de <b>Restrição</b> para <b>Regular</b> no CCF.");
							
							addNotificacao(NOTIFICACAO_CCF, buf.toString(), notificacoesPorTipo);
						}
					}
					
					// All three situations are written even when unchanged. They are stored
					// together with the loop's block, credit and group changes in a single
					// setValueObject.
					parceiroVO.setProperty("SITRECEITA", novoSitReceita);
					parceiroVO.setProperty("SITSINTEGRA", novoSitSintegra);
					parceiroVO.setProperty("SITCCF", novoSitCCF);
					
					parceiroEntity.setValueObject((EntityVO) parceiroVO);
				}
			});
		} finally {
			// The JapeSession is closed before the separate JDBC session; both calls are reached
			// even if the transaction throws.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Groups the text under its type, creating the list on first use; duplicate texts are kept.
	 */
	private void addNotificacao(String tipo, String notificacao, Map<String, Collection<String>> notificacoesPorTipo) {
		Collection<String> notificacoes = notificacoesPorTipo.get(tipo);
		if(notificacoes == null) {
			notificacoes = new ArrayList<String>();
			notificacoesPorTipo.put(tipo, notificacoes);
		}
		
		notificacoes.add(notificacao);
	}
	
	/**
	 * Reads semicolon-separated addresses from parameter mge.email.notificacao.credito.edz; when
	 * it is empty, nothing is queued and no error is raised.
	 */
	private void enviarEmails(String conteudoEmail) throws Exception {
		String strEmails = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.email.notificacao.credito.edz"));
		if(strEmails != null) {
			String[] emails = strEmails.split(";");
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			for(String email: emails) {
				// Skips empty pieces: "a;;b;" splits into "a", "", "b" and queues two rows.
				if(StringUtils.getEmptyAsNull(email) != null) {
					DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
					filaVO.setProperty("EMAIL", email);
					filaVO.setProperty("CODCON", BigDecimal.ZERO);
					filaVO.setProperty("CODMSG", null);
					filaVO.setProperty("STATUS", "Pendente");
					filaVO.setProperty("TIPOENVIO", "E");
					// Each row is queued as pending e-mail with up to 3 send attempts, and the
					// HTML body is stored as a char array.
					filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
					filaVO.setProperty("ASSUNTO", "Notificações de crédito");
					filaVO.setProperty("MENSAGEM", conteudoEmail.toCharArray());
					filaVO.setProperty("MIMETYPE", "text/html");
					dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
				}
			}
		}
	}
		
	public void setSessionContext(SessionContext ctx) throws EJBException,
	RemoteException {
		this.ctx = ctx;
	}
}
