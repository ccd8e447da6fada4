/*
 * Scheduled job that sends partner documents to an FTP folder in batches. It holds a named
 * resource lock for the whole run and reads its settings in a short session. A shared
 * AgendadorEnvioArquivo stores the last run time, which limits runs to one per configured number
 * of minutes. Each pass reads up to maxParceirosArquivo partners with STATUSEDZ 'P' and their
 * partner contacts into a CNPJ buffer and a CPF buffer. It then draws a number from the TGFNUM
 * counter, uploads one or two text files and sets the partners to 'E'. Passes repeat while the
 * last one was full.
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
import br.com.meldaria.modelcore.util.FtpHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class EnviadorArquivoEDZJobBean implements SessionBean {

	/**
	 * Key passed to ResourceLock.getLock at the start of onSchedule and released in its outer
	 * finally, including on the early returns.
	 */
	public static final String RESOURCE_LOCK_ID = "br.com.meldaria.mge.EnviadorArquivoEDZ";

	/**
	 * Read once when the class loads, from the system property edz.debug.mode; when true, progress
	 * lines are printed to standard output.
	 */
	private static final boolean debugMode = Boolean.valueOf(System.getProperty("edz.debug.mode", "false"));

	/**
	 * ARQUIVO value of the TGFNUM row (CODEMP 1) that holds the last upload number used.
	 */
	private static final String NOME_ARQUIVO_TGFNUM = "CONTADOR_EDZ"; 
	/**
	 * Placeholders are filled with String.replace, not MessageFormat: {0} is CNPJ or CPF, {1} the
	 * month, {2} the number, e.g. number 7 gives EDZCPF<yyyyMM>7.txt.
	 */
	private static final String NOME_ARQUIVO_EDZ    = "EDZ{0}{1}{2}.txt";	//EDZ + CNPJ/CPF + yyyyMM + NControle.txt

	private static final SimpleDateFormat yyyyMM = new SimpleDateFormat("yyyyMM");

	private SessionContext ctx; 

	/**
	 * All failures, including the early checks, are caught as Throwable and rethrown through
	 * MGEModelException.throwMe after the lock is released.
	 */
	public void onSchedule() throws Exception {

		ResourceLock.LockHandle lockHandle = null;


		try {
			//acquire lock
			lockHandle = ResourceLock.getLock(RESOURCE_LOCK_ID, true);

			JapeSession.SessionHandle handle = null;
			String configFtp = null;
			String pastaEnvioArquivo = null;
			int minutosEnvioArquivo = 0;
			int maxParceirosArquivo = 0;

			try {
				// Settings are read in their own session, which is closed before any partner is
				// processed.
				handle = JapeSession.open();
				handle.setReuseJDBCConnection(false);
				handle.setPriorityLevel(JapeSession.LOW_PRIORITY);

				configFtp             = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.config.ftp.edz"));
				pastaEnvioArquivo     = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.pasta.envio.arquivo.edz"));
				minutosEnvioArquivo   = ((BigDecimal) MGECoreParameter.getParameter("mge.tempo.envio.arquivo.edz")).intValue();
				maxParceirosArquivo   = ((BigDecimal) MGECoreParameter.getParameter("mge.max.parceiros.arquivo.edz")).intValue();
			} finally {
				JapeSession.close(handle);
			}


			// With no FTP configuration the job does nothing.
			if (configFtp == null) return;
			final Timestamp agora = new Timestamp(System.currentTimeMillis());

			// Clamped so a zero or negative setting still waits at least one minute between runs.
			if (minutosEnvioArquivo < 1) minutosEnvioArquivo = 1;

			AgendadorEnvioArquivo agendador = AgendadorEnvioArquivo.getInstance();
			// Runs only if no run has been recorded or enough minutes have passed. With an
			// interval of 5, a run 3 minutes after the last one returns. The time is stored before
			// any work, so a run that fails still counts.
			if (agendador.ultimaExecucao == null || TimeUtils.getDifferenceInMinutes(agora, agendador.ultimaExecucao) >= minutosEnvioArquivo) {
				agendador.setUltimaExecucao(agora);
			} else {
				return;
			}

			if (debugMode)
				System.out.println("EnviadorArquivoEDZJobBean - enviando arquivos para a pasta do ftp " + pastaEnvioArquivo + " ...");
			// Reused for every pass and cleared at its start, so each uploaded file holds only one
			// batch.
			final StringBuffer bufArqCnpjEDZ = new StringBuffer();
			final StringBuffer bufArqCpfEDZ = new StringBuffer();

			// Parceiros
			
			StringBuffer where = new StringBuffer();
			where.append(" nullValue(this.STATUSEDZ,'X') = 'P' AND this.CODPARC != 0 AND ( ");
			where.append("\t\t(nullValue(trim(this.CGC_CPF),'X') != 'X' AND nullValue(trim(Cidade->UnidadeFederativa->UF),'X') != 'X') OR ");
			where.append("\t\t(nullValue(this.CGC_CPF,'X') != 'X' AND nullValue(Cidade->UnidadeFederativa->UF,'X') != 'X' AND trim(this.CGC_CPF) != '' AND trim(Cidade->UnidadeFederativa->UF) != '')");
			where.append(" ) ");
			
			// Selects pending partners (STATUSEDZ 'P', CODPARC not 0) that have a non-blank
			// document and state. Because sent partners become 'E', each new query returns the
			// next group.
			final FinderWrapper finder = new FinderWrapper("Parceiro", where.toString(), new Object[]{});
			finder.setMaxResults(maxParceirosArquivo);

			Collection<PersistentLocalEntity> parceirosParaEnvio = null;
			// A full batch means more partners may still be pending, so the loop goes on; a batch
			// with fewer than maxParceirosArquivo partners ends the run.
			do {

				handle = null;
				bufArqCnpjEDZ.delete(0, bufArqCnpjEDZ.length());
				bufArqCpfEDZ.delete(0, bufArqCpfEDZ.length());

				try {
					handle = JapeSession.open();
					handle.setReuseJDBCConnection(false);
					handle.setPriorityLevel(JapeSession.LOW_PRIORITY);

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

					Collection<PersistentLocalEntity> parceirosPendentes = dwfEntityFacade.findByDynamicFinder(finder);

					parceirosParaEnvio = new ArrayList<PersistentLocalEntity>();

					DynamicVO parceiroVO = null;
					PersistentLocalEntity parceiroEntity = null;
					// Stops once maxParceirosArquivo partners have been gathered, even if the
					// finder returned more.
					for (Iterator<PersistentLocalEntity> iter = parceirosPendentes.iterator(); iter.hasNext() && parceirosParaEnvio.size() < maxParceirosArquivo; ) {
						parceiroEntity = (PersistentLocalEntity) iter.next();
						parceiroVO = (DynamicVO) parceiroEntity.getValueObject();
						try {

							String cgcCpf     = StringUtils.getEmptyAsNull(parceiroVO.asString("CGC_CPF"));
							String uf         = StringUtils.getEmptyAsNull(parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
							String inscEstadual = parceiroVO.asString("IDENTINSCESTAD");

							// Partners missing a document or state are neither written nor added
							// to the list, so their status stays 'P'.
							if (cgcCpf != null && uf != null) {
								StringBuffer linha = new StringBuffer();
								linha.append(uf).append(";");
								linha.append(cgcCpf).append(";");
								if (inscEstadual != null) {
									// Only digits of the state registration are kept, e.g.
									// 123.456-7 becomes 1234567. If none are left, the line ends
									// after the document's semicolon.
									inscEstadual = StringUtils.getEmptyAsNull(inscEstadual.replaceAll("[^0-9]", ""));
									if (inscEstadual != null) {
										linha.append(inscEstadual);
									}
								}
								// Chosen by the raw string length: an 11-character CPF goes to the
								// CPF file, and any longer value, such as a 14-digit CNPJ, goes to
								// the CNPJ file.
								StringBuffer bufArq = (cgcCpf.length() > 11)? bufArqCnpjEDZ: bufArqCpfEDZ;
								// Lines are removed as duplicates by searching the whole buffer
								// for the text. The partner is still added to the list to be
								// marked sent.
								if (bufArq.indexOf(linha.toString()) == -1) {
									// CRLF is put only between lines, so a file never ends with a
									// line break.
									if (bufArq.length() > 0) bufArq.append("\r\n");
									bufArq.append(linha);
								}
								parceirosParaEnvio.add(parceiroEntity);
							}

							
							// Contacts flagged SOCIO 'S' with a CPF or CNPJ are also written, as
							// state;document; lines with no registration. This runs for every
							// partner in the batch, including those skipped above.
							Collection<DynamicVO> sociosPendentes = dwfEntityFacade.findByDynamicFinderAsVO(
									new FinderWrapper("Contato", "this.CODPARC = ? AND this.SOCIO = 'S' AND (this.CPF IS NOT NULL OR this.CNPJ IS NOT NULL)", new Object[] {parceiroVO.asBigDecimal("CODPARC")}));
									
							for (DynamicVO socioVO: sociosPendentes) {
								try {
									String cpfSocio   = StringUtils.getEmptyAsNull(socioVO.asString("CPF"));
									String cnpjSocio   = StringUtils.getEmptyAsNull(socioVO.asString("CNPJ"));
									String ufSocio    = StringUtils.getEmptyAsNull(socioVO.asString("Cidade.UnidadeFederativa.UF"));
									if ((cpfSocio == null && cnpjSocio == null) || ufSocio == null) continue;
									
									StringBuffer linha = null;
									// A contact with both documents is written only as a CPF. Its
									// file is chosen by which field is filled, not by length.
									if (cpfSocio != null) {
										linha = new StringBuffer();
										linha.append(ufSocio).append(";");
										linha.append(cpfSocio).append(";");
										if (bufArqCpfEDZ.indexOf(linha.toString()) == -1) {
											if (bufArqCpfEDZ.length() > 0) bufArqCpfEDZ.append("\r\n");
											bufArqCpfEDZ.append(linha);
										}
									} else {
										linha = new StringBuffer();
										linha.append(ufSocio).append(";");
										linha.append(cnpjSocio).append(";");
										if (bufArqCnpjEDZ.indexOf(linha.toString()) == -1) {
											if (bufArqCnpjEDZ.length() > 0) bufArqCnpjEDZ.append("\r\n");
											bufArqCnpjEDZ.append(linha);
										}
									}
								} catch (Exception e) {
									// A failing contact is printed and skipped; the partner's
									// other contacts are still processed.
									e.printStackTrace();
								}
							}

						} catch (Exception e) {
							// A failure here skips the rest of this partner. If it happens after
							// the partner was added to the list, the partner is still marked as
							// sent.
							e.printStackTrace();
						}
					}

				} finally {
					JapeSession.close(handle);
				}


				// A non-empty list always leaves a line in a buffer, because buffers are cleared
				// at each pass. So an empty batch skips numbering, upload and update.
				if (bufArqCnpjEDZ.length() > 0 || bufArqCpfEDZ.length() > 0) {

					//Obter proximo codigo

					handle = null;

					// Final buffer so that the anonymous transaction block can hand the number
					// back.
					final StringBuffer nroEnvio = new StringBuffer();
					try {
						handle = JapeSession.open();
						handle.setReuseJDBCConnection(false);
						handle.setPriorityLevel(JapeSession.LOW_PRIORITY);

						// The number is drawn in its own transaction, before any upload starts.
						handle.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								nroEnvio.append(getProximoNumeroEnvio());
							}});

					} finally {
						JapeSession.close(handle);
					}


					FtpHelper ftp = null;
					try {
						ftp = new FtpHelper(configFtp, true);
						ftp.selectFolder(pastaEnvioArquivo);

						// When both files exist they share the number with an _NP prefix, e.g.
						// number 42 gives EDZCNPJ<yyyyMM>_NP42.txt and EDZCPF<yyyyMM>_NP42.txt; a
						// single file gets the plain number.
						boolean ehParDeArquivo = bufArqCnpjEDZ.length() > 0 && bufArqCpfEDZ.length() > 0;

						String fileName = null;
						if (bufArqCnpjEDZ.length() > 0) {
							fileName = NOME_ARQUIVO_EDZ.replace("{0}", "CNPJ");
							// agora is fixed at the start of the run, so every batch in one run
							// uses the same month.
							fileName = fileName.replace("{1}", yyyyMM.format(agora));
							if (ehParDeArquivo) {
								fileName = fileName.replace("{2}", "_NP" + nroEnvio);
							} else {
								fileName = fileName.replace("{2}", nroEnvio);
							}
							if (debugMode) System.out.println("EnviadorArquivoEDZJobBean - enviando arquivo " + fileName + " (" + bufArqCnpjEDZ.toString().getBytes().length + " bytes) para o ftp");
							ftp.uploadFile(bufArqCnpjEDZ.toString(), fileName);
						}
						if (bufArqCpfEDZ.length() > 0) {
							fileName = NOME_ARQUIVO_EDZ.replace("{0}", "CPF");
							fileName = fileName.replace("{1}", yyyyMM.format(agora));
							if (ehParDeArquivo) {
								fileName = fileName.replace("{2}", "_NP" + nroEnvio);
							} else {
								fileName = fileName.replace("{2}", nroEnvio);
							}
							if (debugMode) System.out.println("EnviadorArquivoEDZJobBean - enviando arquivo " + fileName + " (" + bufArqCpfEDZ.toString().getBytes().length + " bytes) para o ftp");
							ftp.uploadFile(bufArqCpfEDZ.toString(), fileName);
						}
					} finally {
						// The connection is closed even if an upload throws. The exception then
						// skips the status update, so those partners stay 'P' for a later run.
						FtpHelper.close(ftp);
					}


					//atualizar parceiros
					final Collection<PersistentLocalEntity> parceirosParaEnvioFinal = parceirosParaEnvio;

					handle = null;
					try {
						handle = JapeSession.open();
						handle.setCanTimeout(false);
						handle.setReuseJDBCConnection(false);
						handle.setPriorityLevel(JapeSession.LOW_PRIORITY);
						JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", Boolean.FALSE);

						handle.execWithTX(new JapeSession.TXBlock() {

							public void doWithTx() throws Exception {
								if (debugMode) System.out.println("EnviadorArquivoEDZJobBean - iniciando alteração dos parceiros para enviado...");
								DynamicVO parceiroVO = null;
								for (Iterator<PersistentLocalEntity> iter = parceirosParaEnvioFinal.iterator(); iter.hasNext(); ) {
									PersistentLocalEntity parceiroEntity = (PersistentLocalEntity) iter.next();
									parceiroVO = (DynamicVO) parceiroEntity.getValueObject();
									// 'E' takes the partner out of the finder's 'P' filter, which
									// lets the next pass move on.
									parceiroVO.setProperty("STATUSEDZ", "E");

									parceiroEntity.setValueObject((EntityVO) parceiroVO);
								}
								if (debugMode) System.out.println("EnviadorArquivoEDZJobBean - " + parceirosParaEnvioFinal.size() + " parceiros foram marcados como enviado");
							}});
					} finally {
						JapeSession.close(handle);
					}
				}
			} while (parceirosParaEnvio != null && parceirosParaEnvio.size() >= maxParceirosArquivo);


		} catch (Throwable e) {
			MGEModelException.throwMe(e);
		} finally {
			//release lock
			if (lockHandle != null)
				lockHandle.release();
		}
	}

	/**
	 * Reads ULTCOD for CONTADOR_EDZ in company 1 and creates the row with 0 if it is missing. It
	 * then writes back and returns ULTCOD plus one, so the first call returns 1. It runs inside
	 * the caller's transaction block.
	 */
	private int getProximoNumeroEnvio() throws Exception {

		int ultimoNum = 0;

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql insertSql = null;
		NativeSql updateSql = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.setScrollableResult(true);

			sql.appendSql("SELECT T.ULTCOD, T.SERIE FROM TGFNUM T WHERE T.ARQUIVO = :ARQUIVO AND T.CODEMP = 1");

			sql.setNamedParameter("ARQUIVO", NOME_ARQUIVO_TGFNUM);

			rset = sql.executeQuery();
			// If the row is missing, it is inserted and the same select is run again.
			if (!rset.next()) {
				rset.close();

				insertSql = new NativeSql(jdbc);
				insertSql.appendSql("INSERT INTO TGFNUM (ARQUIVO, CODEMP, ULTCOD) VALUES (:ARQUIVO, 1, 0)");
				insertSql.setNamedParameter("ARQUIVO", NOME_ARQUIVO_TGFNUM);
				insertSql.executeUpdate();

				rset = sql.executeQuery();
				if (!rset.next()) {
					// Raised only if the row is still missing after the insert.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04846", new Exception("Não foi possivel iniciar a TGFNUM para 'CONTADOR_EDZ'"));
				}
			}

			ultimoNum = rset.getInt(1) + 1;

			updateSql = new NativeSql(jdbc);
			updateSql.appendSql("UPDATE TGFNUM SET ULTCOD = :ULTCOD WHERE ARQUIVO = :ARQUIVO AND CODEMP = 1");
			updateSql.setNamedParameter("ULTCOD", new BigDecimal(ultimoNum));
			updateSql.setNamedParameter("ARQUIVO", NOME_ARQUIVO_TGFNUM);
			updateSql.executeUpdate();

		} finally {
			// Each statement and the JDBC session are released whether the read and update
			// succeeded or threw.
			NativeSql.releaseResources(sql);
			NativeSql.releaseResources(insertSql);
			NativeSql.releaseResources(updateSql);

			JdbcWrapper.closeSession(jdbc);
		}

		return ultimoNum;
	}

	/**
	 * Process-wide holder of the last run time that onSchedule checks before each run.
	 */
	public static class AgendadorEnvioArquivo {

		/**
		 * Created on the first call to getInstance and then returned by each later call.
		 */
		private static AgendadorEnvioArquivo instance = null;

		/**
		 * Null means the next onSchedule call runs whatever the interval.
		 */
		private Timestamp ultimaExecucao = null;

		private AgendadorEnvioArquivo() {
		}
		public static AgendadorEnvioArquivo getInstance() {
			if (instance == null)
				instance = new AgendadorEnvioArquivo();
			return instance;
		}

		/**
		 * Clears the stored time so the next scheduled call sends at once instead of waiting for
		 * the interval.
		 */
		public synchronized void executarAgora() {
			ultimaExecucao = null;
		}

		/**
		 * Private, but onSchedule can call it because the class is nested in the bean.
		 */
		private synchronized void setUltimaExecucao(Timestamp date) {
			ultimaExecucao = date;
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}
