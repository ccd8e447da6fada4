/*
 * For each active company with DF-e use enabled, this scheduled pass scans the company's pending
 * cancellation events and marks each one as reported, not reported, resolved or expired. Each
 * changed event is saved in its own transaction. It then sends one user notification and one
 * e-mail per company and passes any still-unresolved access keys to ServicosMDeHelper. onTime
 * loads the shared config element before the company loop, and every reporting method reads that
 * field, so onTime must run first. An exception inside one event is printed and skipped, while one
 * escaping a company ends the whole run in onTime's catch.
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
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Element;

public class ProcessamentoDFeCancelamentoScheduledAction implements ScheduledAction {

	/**
	 * Shared by every method; entities are read and saved through it.
	 */
	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Set by onTime when at least one company qualifies; the reporting methods read it and treat
	 * null as reporting off.
	 */
	Element config = null;
	/**
	 * Entity and type code used by reportarUsuarioDfe when it creates user notifications.
	 */
	String ENTITY_NAME = "AvisoSistema";
	String TYPE = "P";
	/**
	 * Compared with TimeUtils.getDifference between now and DHALTER; an unchanged event past it is
	 * forced to final status F.
	 */
	final int DEZ_DIAS = 10;

	@Override
	public void onTime(ScheduledActionContext ctx) {
		
		try {
			
			// busca empresas a serem processadas
			FinderWrapper finder = new FinderWrapper("EmpresaFinanceiro", "(UTILIZAMDE <> 'N' OR UTILIZADFETRANSP = 'S') AND NFE <> 0 AND ATIVO = 'S'", new Object[]{});
			Collection<PersistentLocalEntity> empresasDFeEntity = dwfFacade.findByDynamicFinder(finder);

			// Config is read only when a company qualifies; with none, the loop below does nothing
			// and config is left as it was.
			if(empresasDFeEntity.size() > 0) {
				config = ConfiguracaoRecursoHelper.getConfigAsElement("br.com.meldaria.mgecom.GestaoEventosDfesRecebidos.config", BigDecimal.ZERO);
			}

			// Companies run one after another and share the config field; an exception from one
			// stops the rest.
			for(PersistentLocalEntity empresaEntity : empresasDFeEntity) {
				DynamicVO empresaVO = (DynamicVO) empresaEntity.getValueObject();
				processarCancelamentos(empresaVO.asBigDecimal("CODEMP"));
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes every event of the company with STATUS or STATUSREPORT 'I', collects keys to report
	 * and keys still to process, and saves changed events. Only after the loop does it send the
	 * reports once for the whole batch and hand pending keys to the helper.
	 */
	private void processarCancelamentos(BigDecimal codEmp) throws Exception {
		
		// busca os cancelamentos pendentes de processamento ou de reporte da empresa
		FinderWrapper finder = new FinderWrapper("EventosDfeCancelamento", "(STATUS = 'I' OR STATUSREPORT = 'I') AND CODEMP = ?", new Object[]{codEmp});
		Collection<PersistentLocalEntity> cancelamentosEntity = dwfFacade.findByDynamicFinder(finder);

		List<String> listaChavesProc = new ArrayList<>();
		List<String> listaChavesReport = new ArrayList<>();
		// Reporting counts as on when either reportaEmail or reportaUsuario is 'S'; it is computed
		// once per company.
		boolean isReport = StringUtils.isNotEmpty(config) && ("S".equals(config.getAttributeValue("reportaEmail")) || "S".equals(config.getAttributeValue("reportaUsuario")));

		for(PersistentLocalEntity cancelEntity : cancelamentosEntity) {

			
			// Declared outside the try so the finally block can clone and save it; isAlterou alone
			// decides whether a save happens.
			DynamicVO cancelamentoVO = null;
			boolean isAlterou = false;
			try {
				cancelamentoVO = (DynamicVO) cancelEntity.getValueObject();
				if("I".equals(cancelamentoVO.asString("STATUSREPORT"))) {
					if(isReport) {

						// MAX returns one value or null, and null becomes zero, so a key with no
						// rows in either table yields 0 for both numbers.
						BigDecimal nuFin = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MAX(NUFIN)", "TGFFIN", "CHAVECTE = ? OR CHAVENFEGNRE = ?",
								new Object[]{cancelamentoVO.getProperty("CHAVEACESSO"), cancelamentoVO.getProperty("CHAVEACESSO")}));

						BigDecimal nuNota = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MAX(NUNOTA)", "TGFCAB", "CHAVECTE = ? OR CHAVENFE = ?",
								new Object[]{cancelamentoVO.getProperty("CHAVEACESSO"), cancelamentoVO.getProperty("CHAVEACESSO")}));

						cancelamentoVO.setProperty("NUFIN", nuFin);
						cancelamentoVO.setProperty("NUNOTA", nuNota);
						// Example: nuFin 0 and nuNota 5 marks the event reported 'S'. If both are
						// 0, STATUSREPORT stays 'I' for a later run, unless STATUS is already 'S',
						// in which case it closes as 'N'.
						if(nuFin.compareTo(BigDecimal.ZERO) > 0 || nuNota.compareTo(BigDecimal.ZERO) > 0) {
							listaChavesReport.add(cancelamentoVO.asString("CHAVEACESSO"));
							cancelamentoVO.setProperty("STATUSREPORT", "S");
							isAlterou = true;
						}else {
							if("S".equals(cancelamentoVO.asString("STATUS"))) {
								cancelamentoVO.setProperty("STATUSREPORT", "N");
								isAlterou = true;
							}
						}

					}else {
						// With reporting off, pending report flags close as 'N' so they stop
						// matching the finder.
						cancelamentoVO.setProperty("STATUSREPORT", "N");
						isAlterou = true;
					}
				}


				// Takes SITUACAONFE, or SITUACAOCTE when that is null, for the key. A null result
				// leaves the event neither queued nor marked here.
				String situacalIXN = NativeSql.getString("NULLVALUE(SITUACAONFE, SITUACAOCTE)", "TGFIXN", " CHAVEACESSO = ?", new Object[]{cancelamentoVO.getProperty("CHAVEACESSO")});

				if(situacalIXN != null) {
					// 'C' or '3' closes the event with STATUS 'S'. Any other value queues the key
					// and leaves STATUS at 'I', so later runs check it again.
					if(!Arrays.asList("C", "3").contains(situacalIXN)) {
						listaChavesProc.add(cancelamentoVO.asString("CHAVEACESSO"));
					}else {
						cancelamentoVO.setProperty("STATUS", "S");
						isAlterou = true;
					}
				}

				// Se não houver outra alteração até o momento, verifica se o cancelamento ficou pendente por mais de 10 dias
				if(!isAlterou) {
					// Runs only when nothing above changed. Example: a difference of 11 against
					// DEZ_DIAS 10 sets both statuses to F, which drops the event from the 'I'
					// finder.
					if(TimeUtils.getDifference(TimeUtils.getNow(), cancelamentoVO.asTimestamp("DHALTER")) > DEZ_DIAS) {
						// Seta status final para não processar infinitamente
						isAlterou = true;
						cancelamentoVO.setProperty("STATUS", "F");
						cancelamentoVO.setProperty("STATUSREPORT", "F");
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
				// The VO is null only when reading the value object failed, and then no NUCANCEL
				// can be printed.
				if(cancelamentoVO != null) {
					System.out.println("#DFeCan: Erro durante o tratamento do cancelamento: " + cancelamentoVO.asString("NUCANCEL"));
				}
			}finally {
				// Each changed event is saved from a clone in its own session and transaction, so
				// a failed save is printed and the next event still runs.
				if(isAlterou) {
					
					JapeSession.SessionHandle hnd = null;
					final DynamicVO dynamicVO = cancelamentoVO.buildClone();
					try {

						hnd = JapeSession.open();
						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								dwfFacade.saveEntity("EventosDfeCancelamento", (EntityVO) dynamicVO);
							}
						});

					}catch(Exception ex) {
						ex.printStackTrace();
					}finally {
						JapeSession.close(hnd);
					}
				}
			}

		}

		// Both channels get the same full key list once per company, after every event has been
		// handled.
		if(!listaChavesReport.isEmpty()) {
			reportarUsuarioDfe(listaChavesReport);
			reportarEmailDfe(listaChavesReport);
		}

		// Gets only keys whose situation was found and was not 'C' or '3'.
		if(!listaChavesProc.isEmpty()) {
			ServicosMDeHelper helper = new ServicosMDeHelper(codEmp);
			helper.prepararCancelamento(listaChavesProc);
		}

	}

	/**
	 * Creates one notification per user code, each carrying the same list of every key. Users are
	 * looked up only when reportaUsuario is 'S' and usuarios is set; otherwise the list stays
	 * empty and nothing is created. Each insert has its own transaction, and failures are printed
	 * and skipped.
	 */
	private void reportarUsuarioDfe(List<String> chaveAcesso) throws Exception {

		final int IMPORTANCIA = 3;

		List<BigDecimal> listaUsuario = new ArrayList<>();
		if(config != null && "S".equals(config.getAttributeValue("reportaUsuario")) && config.getAttributeValue("usuarios") != null) {
			listaUsuario = buscarCodUsuario();
		}

		for(BigDecimal codUsuario : listaUsuario) {

			DynamicVO notificationVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(ENTITY_NAME);
			notificationVO.setProperty("CODUSU", codUsuario);
			notificationVO.setProperty("TITULO", "Cancelamento por MDF-e");
			notificationVO.setProperty("IDENTIFICADOR", "Cancel MDF-e");
			notificationVO.setProperty("TIPO", TYPE);
			notificationVO.setProperty("DHCRIACAO", System.currentTimeMillis());
			notificationVO.setProperty("DESCRICAO", montarMensagemNotificacao(chaveAcesso));
			notificationVO.setProperty("IMPORTANCIA", BigDecimalUtil.valueOf(IMPORTANCIA));
			notificationVO.setProperty("CODUSUREMETENTE", BigDecimal.ZERO);

			JapeSession.SessionHandle hnd = null;
			try {

				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						dwfFacade.createEntity(ENTITY_NAME, (EntityVO) notificationVO);
					}
				});

			}catch(Exception ex) {
				ex.printStackTrace();
			}finally {
				JapeSession.close(hnd);
			}

		}

	}

	/**
	 * Turns the comma-separated usuarios attribute into a quoted IN list of user names and returns
	 * the matching CODUSU values. Example: "A,B" gives IN ('A','B'). Names are not trimmed, so a
	 * space after a comma stays part of the name.
	 */
	private List<BigDecimal> buscarCodUsuario() throws Exception {

		List<BigDecimal> listUser = new ArrayList<>();

		StringBuffer usuariosConfig = new StringBuffer();
		for(String usuario : config.getAttributeValue("usuarios").split(",")) {
			// escapa aspas simples para montar o literal SQL com segurança
			String usuarioEscapado = usuario.replace("'", "''");
			if(usuariosConfig.length() == 0) {
				usuariosConfig.append("'" + usuarioEscapado + "'");
			}else {
				usuariosConfig.append(",'" + usuarioEscapado + "'");
			}
		}
		
		if(usuariosConfig.length() > 0) {
			ResultSet rset = null; 
			JdbcWrapper jdbc = null;
			NativeSql sqlUsuarios = null;
			try {

				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				sqlUsuarios = new NativeSql(jdbc);
				sqlUsuarios.appendSql("SELECT CODUSU FROM TSIUSU WHERE NOMEUSU IN (" + usuariosConfig + ")");
				
				rset = sqlUsuarios.executeQuery();

				while(rset.next()) {
					listUser.add(rset.getBigDecimal("CODUSU"));
				}

			}finally {
				NativeSql.releaseResources(sqlUsuarios);
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return listUser;
	}

	/**
	 * Queues a single HTML message addressed to the whole enderecos string when reportaEmail is
	 * 'S' and that string contains '@'. The body is stored as a char array and MAXTENTENVIO is set
	 * to 3.
	 */
	private void reportarEmailDfe(List<String> chaveAcesso) throws Exception {

		final String ENTITY_MDSFILA = "MSDFilaMensagem"; 

		if(config != null && "S".equals(config.getAttributeValue("reportaEmail"))) {

			DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(ENTITY_MDSFILA);
			String destinatarios = config.getAttributeValue("enderecos");
			if(destinatarios != null && destinatarios.contains("@")) {
				filaVO.setProperty("EMAIL", destinatarios.trim());
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				filaVO.setProperty("MIMETYPE", "text/html");
				filaVO.setProperty("TIPODOC", "N");
				filaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
				filaVO.setProperty("ASSUNTO", "DFe cancelamento de documento");
				filaVO.setProperty("MENSAGEM", montarMensagemEmail(chaveAcesso).toCharArray());

				JapeSession.SessionHandle hnd = null;
				try {

					hnd = JapeSession.open();
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							dwfFacade.createEntity(ENTITY_MDSFILA, (EntityVO) filaVO);
						}
					});

				}catch(Exception ex) {
					ex.printStackTrace();
				}finally {
					JapeSession.close(hnd);
				}
			}
		}
	}

	/**
	 * Builds the e-mail body as a fixed heading and text, one table cell per key in list order,
	 * and a fixed footer.
	 */
	private String montarMensagemEmail(List<String> chaveAcesso) {
		StringBuffer msg = new StringBuffer();
		msg.append("<html>");
		msg.append(" \t<head> <style> table, th, td { border: 1px solid black; border-collapse: collapse; margin: 0 auto; } </style>");
		msg.append(" \t<body>");
		msg.append("\t<h2>Eventos de cancelamento processados por MDF-e.</h2>");
		msg.append(" \t<p>Foram registrados eventos de cancelamento de documentos que possuem movimentações na central ou no financeiro.</p>");
		msg.append(" \t<p>Abaixo segue uma lista com as chaves de acesso dos documentos que sofreram cancelamento.</p>");
		msg.append(" \t <table>");
		msg.append(" \t\t <tr><th>Chave de Acesso</th></tr>");
		for(String chave : chaveAcesso) {
			msg.append("<td>"+chave+"</td>");
		}
		msg.append(" \t </table>");
		msg.append("<p>Mensagem gerada automaticamente. Não responder.</p>");
		msg.append(" \t</body>");
		msg.append("</html>");

		return msg.toString();
	}

	/**
	 * Plain-text body for the notification: two fixed lines followed by one key per line.
	 */
	private String montarMensagemNotificacao(List<String> chaveAcesso) {
		StringBuffer msg = new StringBuffer();
		msg.append("Foram registrados eventos de cancelamento de documentos que possuem movimentações na central ou no financeiro.\n");
		msg.append("Abaixo segue uma lista com as chaves de acesso dos documentos que sofreram cancelamento.\n");

		for(String chave : chaveAcesso) {
			msg.append(chave + "\n");
		}

		return msg.toString();
	}

}
