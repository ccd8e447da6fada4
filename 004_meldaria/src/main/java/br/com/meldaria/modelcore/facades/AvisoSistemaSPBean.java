/*
 * Serves the notice and chat features of the web client. Each public method reads its parameters
 * from the XML request body of a ServiceContext, queries or writes notice rows through NativeSql
 * or the DWF EntityFacade, and answers with a Gson-encoded JSON string in a CDATA element named
 * json on the response body. Notice polling first runs every registered IAvisoSistemaCtx check,
 * then merges stored notices with those queued in the HTTP session. The three conversation readers
 * map rows to AvisoSistema lists through private helpers, then record a RespostaAvisoSistema row
 * for each unread message the current user did not send. Most methods open a JapeSession and close
 * it in finally; the update and send methods route failures through throwExceptionRollingBack, the
 * readers through MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.avisossistema.AvisoDescontinuidadeIE;
import br.com.meldaria.modelcore.facades.avisossistema.AvisoSistemaHelper;
import br.com.meldaria.modelcore.facades.avisossistema.AvisoSistemaHelper.AvisoSistema;
import br.com.meldaria.modelcore.facades.avisossistema.AvisoVersaoSASCtx;
import br.com.meldaria.modelcore.facades.avisossistema.HorarioAcessoAvisoCtx;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistemaCtx;
import br.com.meldaria.modelcore.facades.avisossistema.SessionTimeoutAvisoCtx;
import br.com.meldaria.modelcore.facades.avisossistema.TmpDirAvisoCtx;
import br.com.meldaria.modelcore.module.ModuleVersionInfo;
import br.com.meldaria.modelcore.module.ModulesManager;
import br.com.meldaria.modelcore.servicos.AvisoSistemaService;
import br.com.meldaria.modelcore.util.AutoLinkProcessor;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.skw.environment.upd.module.status.ModuleDeploymentMonitor;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

/**
 * Session bean whose public methods are service entry points taking a ServiceContext; it keeps no
 * per-instance state, and the only shared state is the static list of notice checks.
 */
public class AvisoSistemaSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Checks run at the start of every getNovosAvisos call, in the order they are added below; the
	 * list is built once when the class loads, is shared by all instances and threads, and is only
	 * read afterwards.
	 */
	private static final Collection<IAvisoSistemaCtx> avisosRegistrados = new ArrayList<IAvisoSistemaCtx>();

	static {
		avisosRegistrados.add(new HorarioAcessoAvisoCtx());
		avisosRegistrados.add(new SessionTimeoutAvisoCtx());
		avisosRegistrados.add(new TmpDirAvisoCtx());
		avisosRegistrados.add(new AvisoVersaoSASCtx());
		avisosRegistrados.add(new AvisoDescontinuidadeIE());
	}

	/**
	 * Shape of the JSON returned by getNovosAvisos, serialized by Gson field by field; the list
	 * fields are left null when empty, so Gson's default of skipping nulls drops them from the
	 * output.
	 */
	private class AvisosDisponiveis{
		/**
		 * Epoch-millisecond marker the client sends back on its next poll; getNovosAvisos decides
		 * how it advances.
		 */
		Long lastNotification;
		/**
		 * Counts stored browser notifications only, because it is taken before session notices are
		 * appended.
		 */
		int qtdAvisos;
		List<AvisoSistema> avisosUrgentes;
		List<AvisoSistema> avisosBrowserNotification;
        /**
         * Becomes true when any installed module reports a status error; stays false if the module
         * lookup fails.
         */
        boolean modulesStatusError;
	}

	/**
	 * Polling entry point. Reads the client's lastNotification marker, runs the registered checks,
	 * gathers browser and urgent notices for the user and group, appends notices queued in the
	 * HTTP session, flags module errors and returns the whole as JSON.
	 */
	public void getNovosAvisos(final ServiceContext ctx) throws MGEModelException {
		try {
			final Element notificationElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notificationElem");
			// A missing attribute or a non-numeric value throws here and is rethrown through
			// MGEModelException.
			final Long lastNotification = Long.valueOf(XMLUtils.getRequiredAttributeAsString(notificationElem, "lastNotification"));

			final AuthenticationInfo autentication = (AuthenticationInfo) ctx.getAutentication();
			final BigDecimal codUsuLogado = autentication.getUserID();
			final BigDecimal codGrupoUsuLogado = autentication.getGroupID();



			// Each check receives the full request context; because the loop is inside the outer
			// try, an exception from any check stops the whole poll.
			for (final IAvisoSistemaCtx avisoCtx : avisosRegistrados) {
				avisoCtx.executar(ctx);
			}
			// Fetched for both the logged user and the user's group.
			final List<AvisoSistema> avisosBrowserNotification = AvisoSistemaService.getAvisoBrowserNotification(codUsuLogado, codGrupoUsuLogado);
			// Counted before session notices are merged below, so qtdAvisos reflects stored
			// notifications only.
			final int qtdAvisos = avisosBrowserNotification.size();
			final AvisosDisponiveis avisosDisponiveis = new AvisosDisponiveis();
			avisosDisponiveis.qtdAvisos = qtdAvisos;
			// A marker of 0 means a first poll, so the server's current clock becomes the new
			// marker. Otherwise the marker moves to the creation time of the last stored
			// notification, or is echoed back unchanged when there are none. For example, a client
			// sending 1700 with no new notices gets 1700 back.
			if (lastNotification == 0L) {
				avisosDisponiveis.lastNotification = System.currentTimeMillis();
			} else {
				if (qtdAvisos > 0) {
					// Uses the last element's creation time, which assumes the service list ends
					// with the newest notification.
					final AvisoSistema ultimoAviso = avisosBrowserNotification.get(avisosBrowserNotification.size() - 1);
					avisosDisponiveis.lastNotification = ultimoAviso.getLongDtCriacao();
				} else {
					avisosDisponiveis.lastNotification = lastNotification;
				}
			}
			// Urgent notices are fetched after the marker is computed, so they never move
			// lastNotification.
			final List<AvisoSistema> avisosUrgentes = AvisoSistemaService.getAvisosUrgentes(codUsuLogado, codGrupoUsuLogado);

			// Session notices go into both lists, and both reads happen before
			// AvisoSistemaHelper.clean is called, so the two lists are filled from the same
			// session state.
			avisosBrowserNotification.addAll(AvisoSistemaHelper.getAvisosSessao(ctx.getHttpRequest().getSession()));
			avisosUrgentes.addAll(AvisoSistemaHelper.getAvisosSessao(ctx.getHttpRequest().getSession()));
			AvisoSistemaHelper.clean(ctx.getHttpRequest().getSession());

			// An empty list is not assigned, leaving the field null so Gson leaves it out of the
			// JSON.
			if (!avisosBrowserNotification.isEmpty()) {
				avisosDisponiveis.avisosBrowserNotification = avisosBrowserNotification;
			}

			if (!avisosUrgentes.isEmpty()) {
				avisosDisponiveis.avisosUrgentes = avisosUrgentes;
			}

            // Does not throw, because lookup failures are swallowed inside, so polling still
            // answers.
            addModulesVersionStatusError(avisosDisponiveis);

			final Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(avisosDisponiveis));
		} catch (final Exception e) {
			// Prints the stack trace before rethrowing, which no other entry point here does.
			e.printStackTrace();
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Scans module version info and stops at the first module with a status error. Exceptions are
	 * written to stderr, and only when ModuleDeploymentMonitor.SHOW_LOG is set; otherwise they
	 * vanish silently.
	 */
	private void addModulesVersionStatusError(AvisosDisponiveis avisosDisponiveis) {
	    try {
            ModulesManager manager = new ModulesManager();
            List<ModuleVersionInfo> allModules = manager.fetchModuleVersionInfo();

            for (ModuleVersionInfo moduleVersionInfom : allModules) {
                if(moduleVersionInfom.isHasStatusError()){
                    avisosDisponiveis.modulesStatusError = true;
                    break;
                }
            }
        }catch (Exception e){
	        if(ModuleDeploymentMonitor.SHOW_LOG){
                System.err.println("Não foi possível buscar informação de instalação módulos: "+ ExceptionNavigator.getLastNotEmptyMessage(e));
            }
        }
    }

	/**
	 * Returns the initialization notices (TIPO 'I') addressed to the logged user that have no
	 * TSIRAV row, ordered by AVI.ORDEM, as an object with a single avisos array.
	 */
	public void getAvisosInicializacao(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			final NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	AVI.DESCRICAO, AVI.TITULO, AVI.NUAVISO, AVI.IDENTIFICADOR, NGG.ROTINA AS ROTINA ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TSIAVI AVI ");
			// The LEFT JOIN keeps notices without a TSINGG row, whose ROTINA comes back null; a
			// notice with several TSINGG rows appears once per row.
			sql.appendSql(" 	LEFT JOIN TSINGG NGG ON(AVI.NUAVISO = NGG.NUAVISO) ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	AVI.TIPO = 'I' ");
			sql.appendSql(" 	AND AVI.CODUSU = :CODUSU ");
			// Excludes a notice as soon as any TSIRAV row carries its number; the subquery filters
			// on nothing but NUAVISO.
			sql.appendSql("		AND NOT EXISTS (SELECT 1 FROM TSIRAV RAV WHERE RAV.NUAVISO = AVI.NUAVISO )");
			sql.appendSql(" ORDER BY ");
			sql.appendSql(" 	AVI.ORDEM ");
			sql.setNamedParameter("CODUSU", codUsuLogado);

			final ResultSet rsAvisosInicializacao = sql.executeQuery();
			final List<AvisoSistema> avisosListInit = new ArrayList<AvisoSistema>();

			while (rsAvisosInicializacao.next()) {
				final AvisoSistema avisoInicializacao = new AvisoSistema();
				avisoInicializacao.setDescricao(rsAvisosInicializacao.getString("DESCRICAO"));
				avisoInicializacao.setTitulo(rsAvisosInicializacao.getString("TITULO"));
				avisoInicializacao.setNuaviso(rsAvisosInicializacao.getBigDecimal("NUAVISO"));
				avisoInicializacao.setIdentificador(rsAvisosInicializacao.getString("IDENTIFICADOR"));
				avisoInicializacao.setRotina(rsAvisosInicializacao.getString("ROTINA"));
				// Each notice passes through AvisoSistemaHelper.validateXSS before it is added to
				// the output list.
				AvisoSistemaHelper.validateXSS(avisoInicializacao);
				avisosListInit.add(avisoInicializacao);
			}
			// Statement resources are released before serializing; the JDBC wrapper and the
			// JapeSession are closed in finally.
			NativeSql.releaseResources(sql);

			final Map<String, Object> result = new HashMap<String, Object>();
			result.put("avisos", avisosListInit);

			final Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Lists notices in one of three modes chosen from the param element. A thread is used when a
	 * parent number is given or found, a single notice when only nuaviso is given, and otherwise a
	 * page of the user's and group's notices. Output carries a hasMore flag and an avisos array.
	 */
	public void getAvisosSistema(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			final BigDecimal codGrupoUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getGroupID();
			final Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// Optional attribute; when absent it is null and only paging mode remains possible
			// unless a parent is given.
			final BigDecimal nuaviso = XMLUtils.getAttributeAsBigDecimal(paramElem, "nuaviso");
			BigDecimal nuavisoPai = XMLUtils.getAttributeAsBigDecimal(paramElem, "nuavisoPai");

			// Without an explicit parent, looks one up: the NUAVISOPAI of a non-'I' notice that is
			// either nuaviso itself or a child of it, with a null TIPO counted as 'P' through
			// nullValue. Only the first row is used; if there is none, the request stays in a
			// non-thread mode.
			if (nuavisoPai == null) {
				final NativeSql queTemAvisoPai = new NativeSql(jdbc);
				queTemAvisoPai
					.appendSql("SELECT NUAVISOPAI FROM TSIAVI AVI WHERE nullValue(AVI.TIPO, 'P') <> 'I' AND (NUAVISO = :NUAVISO OR NUAVISOPAI = :NUAVISO) AND NUAVISOPAI IS NOT NULL");
				queTemAvisoPai.setNamedParameter("NUAVISO", nuaviso);
				final ResultSet rsQueTemAvisoPai = queTemAvisoPai.executeQuery();
				if (rsQueTemAvisoPai.next()) {
					nuavisoPai = rsQueTemAvisoPai.getBigDecimal(1);
				}
			}

			// Both default to 0 when the attribute is absent; they only shape the query in paging
			// mode.
			final int limit = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "limit").intValue();
			final int offset = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "offset").intValue();

			final NativeSql queAvisosDisponiveis = new NativeSql(jdbc);
			queAvisosDisponiveis.loadSql(getClass(), "AvisoSistemaSPBean_queAvisosDisponiveis.sql");
			queAvisosDisponiveis.setNamedParameter("CODUSU", codUsuLogado);

			// Thread mode removes the POR_HISTORICO marker from the loaded SQL, binds the parent
			// number and sorts by creation time; no paging or hasMore check applies.
			if (nuavisoPai != null) {
				queAvisosDisponiveis.removeSQLComment("POR_HISTORICO");
				queAvisosDisponiveis.setNamedParameter("NUAVISOPAI", nuavisoPai);
				queAvisosDisponiveis.appendSql(" ORDER BY DHCRIACAO ");
			} else {
				// Single-notice mode removes the POR_USU marker, binds the group and appends the
				// notice number as an extra AND condition.
				if (nuaviso != null) {
					queAvisosDisponiveis.removeSQLComment("POR_USU");
					queAvisosDisponiveis.setNamedParameter("CODGRUPO", codGrupoUsuLogado);
					queAvisosDisponiveis.appendSql(" AND AVI.NUAVISO = :NUAVISO");
					queAvisosDisponiveis.setNamedParameter("NUAVISO", nuaviso);
				} else {
					queAvisosDisponiveis.removeSQLComment("POR_USU");
					queAvisosDisponiveis.setNamedParameter("CODGRUPO", codGrupoUsuLogado);
					// Paging mode wraps the query so it returns rows offset+1 through
					// offset+limit+1, one more than requested so that hasMore can be detected. For
					// example, offset 10 and limit 5 keep row numbers 11 to 16. When the dialect
					// code is 1, ROW_NUMBER() numbers the rows with the ordering inside the
					// window. Otherwise the ORDER BY is appended and ROWNUM is applied in two
					// nested selects.
					if(jdbc.getDialect() == 1) {
						// Rows with lower VISUALIZADO come first, so 0 precedes 1 (viewed); then
						// ORDEM, with nulls pushed last through Integer.MAX_VALUE; then the newest
						// creation time first.
						queAvisosDisponiveis.getSqlBuf().insert(0, "SELECT * FROM (SELECT ROW_NUMBER() OVER ( ORDER BY VISUALIZADO, nullValue(ORDEM,2147483647), DHCRIACAO DESC ) AS NUM__, d.* FROM (");
						queAvisosDisponiveis.getSqlBuf().append(") AS d ) AS f ");
						queAvisosDisponiveis.getSqlBuf().append(" WHERE NUM__ >= ").append(offset + 1);
						queAvisosDisponiveis.getSqlBuf().append(" AND NUM__ < ").append(offset + limit + 2).append(" ORDER BY NUM__ ");
					} else {
						queAvisosDisponiveis.appendSql(" ORDER BY VISUALIZADO, nullValue(AVI.ORDEM,2147483647),  DHCRIACAO DESC");
						// ROWNUM is assigned as rows pass the inner filter, so the upper bound
						// stays inside and the lower bound is applied to the aliased NUM__
						// outside. A direct ROWNUM >= n with n > 1 would match no rows.
						queAvisosDisponiveis.getSqlBuf().insert(0, "SELECT * FROM (SELECT ROWNUM AS NUM__, d.* FROM (");
						queAvisosDisponiveis.getSqlBuf().append(") d WHERE ROWNUM < (").append(offset + limit + 2).append(") ");
						queAvisosDisponiveis.getSqlBuf().append(") d WHERE NUM__ >= (").append(offset + 1).append(") ");
					}
				}
			}

			final ResultSet rsQueAvisosDisponiveis = queAvisosDisponiveis.executeQuery();
			final List<AvisoSistema> avisosList = new ArrayList<AvisoSistema>();
			int counter = 0;
			boolean hasMore = false;

			// Outside thread mode every row is counted. With limit > 0, reaching row limit+1 sets
			// hasMore and stops without adding that row; in the example above, row 16 is the sixth
			// row and only signals hasMore.
			while (rsQueAvisosDisponiveis.next()) {
				if (nuavisoPai == null) {
					counter++;
					if (limit > 0 && counter > limit) {
						hasMore = true;
						break;
					}
				}
				AvisoSistema avisoSistema = new AvisoSistema();
				avisoSistema.setNuaviso(rsQueAvisosDisponiveis.getBigDecimal("NUAVISO"));
				// A null parent is reported as -1, so the JSON always carries a number.
				avisoSistema.setNuavisoPai((rsQueAvisosDisponiveis.getBigDecimal("NUAVISOPAI") != null) ? rsQueAvisosDisponiveis.getBigDecimal("NUAVISOPAI") : BigDecimal.valueOf(-1));				
				avisoSistema.setTitulo(rsQueAvisosDisponiveis.getString("TITULO"));
				avisoSistema.setDescricao(rsQueAvisosDisponiveis.getString("DESCRICAO"));
				avisoSistema.setSolucao(rsQueAvisosDisponiveis.getString("SOLUCAO"));
				avisoSistema.setImportancia(rsQueAvisosDisponiveis.getInt("IMPORTANCIA"));
				avisoSistema.setIdentificador(rsQueAvisosDisponiveis.getString("IDENTIFICADOR"));
				avisoSistema.setCodRemetente(rsQueAvisosDisponiveis.getBigDecimal("CODUSUREMETENTE"));
				avisoSistema.setNomeRemetente(rsQueAvisosDisponiveis.getString("NOMEREMETENTE"));
				// Only an integer 1 counts as viewed; any other value is false, including SQL
				// NULL, which getInt reads as 0.
				avisoSistema.setVisualizado(rsQueAvisosDisponiveis.getInt("VISUALIZADO") == 1);
				final Timestamp dtCriacao = rsQueAvisosDisponiveis.getTimestamp("DHCRIACAO");
				// Only the friendly date text is set here; unlike the conversation helpers, this
				// does not fill the millisecond creation time.
				avisoSistema.setDtCriacao(AvisoSistemaHelper.getDataAmigavel(dtCriacao));

                AvisoSistemaHelper.validateXSS(avisoSistema);
				avisosList.add(avisoSistema);
			}

			final Map<String, Object> result = new HashMap<String, Object>();
			// hasMore stays false in thread and single-notice modes, since the counter is skipped
			// or limit is not used there.
			result.put("hasMore", hasMore);
			result.put("avisos", avisosList);

			final Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns up to 50 users from the conversation-history query as usuarios. For the first of
	 * them it also loads the conversation with the logged user as mensagens and records a read
	 * response for each unread incoming message.
	 */
	public void getHistoricoUsuarios(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			final NativeSql queHistoricoUsuarios = new NativeSql(jdbc);
			queHistoricoUsuarios.loadSql(AvisoSistemaSPBean.class, "AvisoSistemaSPBean_queHistoricoUsuarios.sql");
			queHistoricoUsuarios.setNamedParameter("USUARIO", codUsuLogado);
			queHistoricoUsuarios.setMaxRows(50);

			StringUtils.replaceString("/*USUARIO*/", codUsuLogado.toString(), queHistoricoUsuarios.getSqlBuf());

			final ResultSet rsQueUltimasConversasEntreUsuarios = queHistoricoUsuarios.executeQuery();
			final Map<String, Object> result = new HashMap<String, Object>();
			final List<Map<String, Object>> usuarioList = new ArrayList<Map<String, Object>>();

			while (rsQueUltimasConversasEntreUsuarios.next()) {
				final Map<String, Object> usuarioData = new HashMap<String, Object>();
				usuarioData.put("codUsu", rsQueUltimasConversasEntreUsuarios.getBigDecimal("CODUSU"));
				usuarioData.put("nomeUsu", rsQueUltimasConversasEntreUsuarios.getString("NOMEUSU"));
				final Timestamp dtCriacao = rsQueUltimasConversasEntreUsuarios.getTimestamp("DHCRIACAO");
				usuarioData.put("dtCriacao", AvisoSistemaHelper.getDataAmigavel(dtCriacao));
				// dtCriacao is dereferenced directly, so each returned row is expected to carry a
				// creation time.
				usuarioData.put("longDtCriacao", dtCriacao.getTime());
				usuarioList.add(usuarioData);
			}
			result.put("usuarios", usuarioList);

			// Runs only when at least one user is listed; the first row returned becomes the
			// partner whose messages are loaded.
			if (!usuarioList.isEmpty()) {
				final BigDecimal codUsu = (BigDecimal) usuarioList.get(0).get("codUsu");
				final List<AvisoSistema> mensagensList = getUltimasConversasEntreUsuarios(codUsuLogado, codUsu);
				result.put("mensagens", mensagensList);

				for (final AvisoSistema avisoSistema : mensagensList) {
					// Unread messages sent by someone else get a RespostaAvisoSistema row holding
					// the notice number and the logged user; messages the user sent are skipped.
					// getUltimasConversas and getMessagesByPeriod repeat this loop.
					if (avisoSistema.isVisualizado() == false && avisoSistema.getCodRemetente().equals(codUsuLogado) == false) {
						final DynamicVO respostaAvisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RespostaAvisoSistema");
						respostaAvisoSistema.setProperty("NUAVISO", avisoSistema.getNuaviso());
						respostaAvisoSistema.setProperty("CODUSU", codUsuLogado);
						dwfEntityFacade.createEntity("RespostaAvisoSistema", (EntityVO) respostaAvisoSistema);
					}
				}
			}

			final Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Loads the conversation between the logged user and the required codUsuRemetente, returns it
	 * as mensagens and records read responses for unread incoming messages. A missing or
	 * non-numeric codUsuRemetente fails the request.
	 */
	public void getUltimasConversas(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codUsuRemetente = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codUsuRemetente");

			final Map<String, Object> result = new HashMap<String, Object>();
			final List<AvisoSistema> mensagensList = getUltimasConversasEntreUsuarios(codUsuLogado, codUsuRemetente);
			result.put("mensagens", mensagensList);

			// Responses are created after the list has been built, so the returned messages still
			// show the visualizado state they had before this call.
			for (final AvisoSistema avisoSistema : mensagensList) {
				if (avisoSistema.isVisualizado() == false && avisoSistema.getCodRemetente().equals(codUsuLogado) == false) {
					final DynamicVO respostaAvisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RespostaAvisoSistema");
					respostaAvisoSistema.setProperty("NUAVISO", avisoSistema.getNuaviso());
					respostaAvisoSistema.setProperty("CODUSU", codUsuLogado);
					dwfEntityFacade.createEntity("RespostaAvisoSistema", (EntityVO) respostaAvisoSistema);
				}
			}

			final Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Works like getUltimasConversas but is bounded by the required periodInit and periodEnd
	 * attributes, which are turned into java.sql.Date values from their millisecond time before
	 * binding.
	 */
	public void getMessagesByPeriod(final ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codUsuRemetente = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codUsuRemetente");
			final Timestamp periodInit = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "periodInit");
			final Timestamp periodEnd = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "periodEnd");
			final Date dateInit = new Date(periodInit.getTime());
			final Date dateEnd = new Date(periodEnd.getTime());

			final Map<String, Object> result = new HashMap<String, Object>();
			final List<AvisoSistema> mensagensList = this.getMessagesByPeriod(codUsuLogado, codUsuRemetente, dateInit, dateEnd);
			result.put("mensagens", mensagensList);

			for (final AvisoSistema avisoSistema : mensagensList) {
				if (avisoSistema.isVisualizado() == false && avisoSistema.getCodRemetente().equals(codUsuLogado) == false) {
					final DynamicVO respostaAvisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RespostaAvisoSistema");
					respostaAvisoSistema.setProperty("NUAVISO", avisoSistema.getNuaviso());
					respostaAvisoSistema.setProperty("CODUSU", codUsuLogado);
					dwfEntityFacade.createEntity("RespostaAvisoSistema", (EntityVO) respostaAvisoSistema);
				}
			}

			final Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));

		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Runs the period query for the two users, capped at 500 rows, and maps each row to an
	 * AvisoSistema that includes the millisecond creation time. The list is reversed so it runs
	 * opposite to the query order. The JDBC wrapper is closed here; the JapeSession belongs to the
	 * caller.
	 */
	private List<AvisoSistema> getMessagesByPeriod(final BigDecimal codUsuA, final BigDecimal codUsuB, final Date periodInit, final Date periodFinal) throws Exception {
		JdbcWrapper jdbc = null;
		List<AvisoSistema> conversasList = null;

		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final NativeSql queUltimasConversas = new NativeSql(jdbc);
			queUltimasConversas.loadSql(AvisoSistemaSPBean.class, "AvisoSistemaSPBean_queUltimasConversasPorPeriodo.sql");
			queUltimasConversas.setNamedParameter("CODUSU_A", codUsuA);
			queUltimasConversas.setNamedParameter("CODUSU_B", codUsuB);
			queUltimasConversas.setNamedParameter("DHCRIACAO_INI", periodInit);
			queUltimasConversas.setNamedParameter("DHCRIACAO_FIN", periodFinal);
			queUltimasConversas.setMaxRows(500);

			final ResultSet rsQueUltimasConversas = queUltimasConversas.executeQuery();
			conversasList = new ArrayList<AvisoSistema>();

			while (rsQueUltimasConversas.next()) {
				AvisoSistema avisoSistema = new AvisoSistema();
				avisoSistema.setNuaviso(rsQueUltimasConversas.getBigDecimal("NUAVISO"));
				avisoSistema.setNuavisoPai((rsQueUltimasConversas.getBigDecimal("NUAVISOPAI") != null) ? rsQueUltimasConversas.getBigDecimal("NUAVISOPAI") : BigDecimal.valueOf(-1));
				avisoSistema.setTitulo(rsQueUltimasConversas.getString("TITULO"));
				avisoSistema.setDescricao(rsQueUltimasConversas.getString("DESCRICAO"));
				avisoSistema.setSolucao(rsQueUltimasConversas.getString("SOLUCAO"));
				avisoSistema.setImportancia(rsQueUltimasConversas.getInt("IMPORTANCIA"));
				avisoSistema.setIdentificador(rsQueUltimasConversas.getString("IDENTIFICADOR"));
				avisoSistema.setCodRemetente(rsQueUltimasConversas.getBigDecimal("CODUSUREMETENTE"));
				avisoSistema.setNomeRemetente(rsQueUltimasConversas.getString("NOMEREMETENTE"));
				avisoSistema.setVisualizado(rsQueUltimasConversas.getInt("VISUALIZADO") == 1);
				final Timestamp dtCriacao = rsQueUltimasConversas.getTimestamp("DHCRIACAO");
				avisoSistema.setDtCriacao(AvisoSistemaHelper.getDataAmigavel(dtCriacao));
				avisoSistema.setLongDtCriacao(dtCriacao.getTime());
				AvisoSistemaHelper.validateXSS(avisoSistema);
				conversasList.add(avisoSistema);
			}

			Collections.reverse(conversasList);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return conversasList;

	}
	private List<AvisoSistema> getUltimasConversasEntreUsuarios(final BigDecimal codUsuA, final BigDecimal codUsuB) throws Exception {

		JdbcWrapper jdbc = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final NativeSql queUltimasConversas = new NativeSql(jdbc);
			queUltimasConversas.loadSql(AvisoSistemaSPBean.class, "AvisoSistemaSPBean_queUltimasConversas.sql");
			queUltimasConversas.setNamedParameter("CODUSU_A", codUsuA);
			queUltimasConversas.setNamedParameter("CODUSU_B", codUsuB);
			queUltimasConversas.setMaxRows(100);

			String dias = MGECoreParameter.getParameter("mge.carregar.msgs.chat.ultimos.x.dias").toString();
			// With a value of 30, the SQL gains AVI.DHCRIACAO BETWEEN (dbdate() - :DIAS) AND
			// dbdate(), with DIAS bound to the string 30. A value of 0 or less leaves the marker
			// untouched and applies no date limit.
			if (BigDecimal.ZERO.compareTo(StringUtils.convertToBigDecimal(dias)) < 0) {
				StringUtils.replaceString("/*CRGMSGULTXDIAS*/",
						" AND AVI.DHCRIACAO BETWEEN (dbdate() - :DIAS) AND dbdate() ",
						queUltimasConversas.getSqlBuf());
				queUltimasConversas.setNamedParameter("DIAS", dias);
			}

			final ResultSet rsQueUltimasConversas = queUltimasConversas.executeQuery();
			final List<AvisoSistema> conversasList = new ArrayList<AvisoSistema>();

			while (rsQueUltimasConversas.next()) {
				AvisoSistema avisoSistema = new AvisoSistema();
				avisoSistema.setNuaviso(rsQueUltimasConversas.getBigDecimal("NUAVISO"));
				avisoSistema.setNuavisoPai((rsQueUltimasConversas.getBigDecimal("NUAVISOPAI") != null) ? rsQueUltimasConversas.getBigDecimal("NUAVISOPAI") : BigDecimal.valueOf(-1));
				avisoSistema.setTitulo(rsQueUltimasConversas.getString("TITULO"));
				avisoSistema.setDescricao(rsQueUltimasConversas.getString("DESCRICAO"));
				avisoSistema.setSolucao(rsQueUltimasConversas.getString("SOLUCAO"));
				avisoSistema.setImportancia(rsQueUltimasConversas.getInt("IMPORTANCIA"));
				avisoSistema.setIdentificador(rsQueUltimasConversas.getString("IDENTIFICADOR"));
				avisoSistema.setCodRemetente(rsQueUltimasConversas.getBigDecimal("CODUSUREMETENTE"));
				avisoSistema.setNomeRemetente(rsQueUltimasConversas.getString("NOMEREMETENTE"));
				avisoSistema.setVisualizado(rsQueUltimasConversas.getInt("VISUALIZADO") == 1);
				final Timestamp dtCriacao = rsQueUltimasConversas.getTimestamp("DHCRIACAO");
				avisoSistema.setDtCriacao(AvisoSistemaHelper.getDataAmigavel(dtCriacao));
				avisoSistema.setLongDtCriacao(dtCriacao.getTime());
				AvisoSistemaHelper.validateXSS(avisoSistema);
				conversasList.add(avisoSistema);
			}

			// The list is reversed before it is returned, and the finally block then closes the
			// JDBC wrapper after the result has been built.
			Collections.reverse(conversasList);
			return conversasList;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Searches users by name and returns a JSON array of maps with CODUSU, NOMEUSU, NOMECOMP and
	 * EMAIL; CODUSU is sent as text and NOMECOMP comes from the NOMEFUNC column.
	 */
	public void getUsuarios(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			final Element criteriaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");
			// The text child must exist; an empty string becomes null and is bound as null.
			String textCriteria = StringUtils.getEmptyAsNull(XMLUtils.getRequiredContentChildAsString(criteriaElem, "text"));
			final BigDecimal limit = XMLUtils.getAttributeAsBigDecimalOrZero(criteriaElem, "limit");

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// Macro translation is switched on for this wrapper before the SQL is loaded and run.
			jdbc.setTranslateMacros(true);

			if (textCriteria != null) {
				// Each whitespace character becomes a % wildcard and the pattern is wrapped in %,
				// so "ana souza" becomes "%ana%souza%".
				textCriteria = textCriteria.replaceAll("\\s", "%");
				if (!textCriteria.startsWith("%")) {
					textCriteria = "%" + textCriteria;
				}
				if (!textCriteria.endsWith("%")) {
					textCriteria = textCriteria + "%";
				}
			}

			final NativeSql queUsuarios = new NativeSql(jdbc, getClass(), "AvisoSistemaSPBean_queUsuarios.sql");
			// The row cap comes from the criteria limit attribute and defaults to 0 when it is
			// absent.
			queUsuarios.setMaxRows(limit.intValue());
			queUsuarios.setNamedParameter("NOMEUSU", textCriteria);

			final ResultSet rsQueUsuarios = queUsuarios.executeQuery();
			final Collection<Map<String, Object>> usuariosList = new ArrayList<Map<String, Object>>();
			while (rsQueUsuarios.next()) {
				final Map<String, Object> usuario = new HashMap<String, Object>();
				usuario.put("CODUSU", rsQueUsuarios.getBigDecimal("CODUSU").toString());
				usuario.put("NOMEUSU", rsQueUsuarios.getString("NOMEUSU"));
				usuario.put("NOMECOMP", rsQueUsuarios.getString("NOMEFUNC"));
				usuario.put("EMAIL", rsQueUsuarios.getString("EMAIL"));
				usuariosList.add(usuario);
			}

			final Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(usuariosList));
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Follows the same pattern as getUsuarios for user groups: a wildcard name search bound as
	 * NOMEGRUPO, returning CODGRUPO as text and NOMEGRUPO.
	 */
	public void getGruposUsuarios(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			final Element criteriaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");
			String textCriteria = StringUtils.getEmptyAsNull(XMLUtils.getRequiredContentChildAsString(criteriaElem, "text"));
			final BigDecimal limit = XMLUtils.getAttributeAsBigDecimalOrZero(criteriaElem, "limit");

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.setTranslateMacros(true);

			if (textCriteria != null) {
				textCriteria = textCriteria.replaceAll("\\s", "%");
				if (!textCriteria.startsWith("%")) {
					textCriteria = "%" + textCriteria;
				}
				if (!textCriteria.endsWith("%")) {
					textCriteria = textCriteria + "%";
				}
			}
			final NativeSql queGruposUsuarios = new NativeSql(jdbc, getClass(), "AvisoSistemaSPBean_queGruposUsuarios.sql");
			queGruposUsuarios.setMaxRows(limit.intValue());
			queGruposUsuarios.setNamedParameter("NOMEGRUPO", textCriteria);

			final ResultSet rsQueGruposUsuarios = queGruposUsuarios.executeQuery();
			final Collection<Map<String, Object>> gruposUsuariosList = new ArrayList<Map<String, Object>>();
			while (rsQueGruposUsuarios.next()) {
				final Map<String, Object> grupoUsuario = new HashMap<String, Object>();
				grupoUsuario.put("CODGRUPO", rsQueGruposUsuarios.getBigDecimal("CODGRUPO").toString());
				grupoUsuario.put("NOMEGRUPO", rsQueGruposUsuarios.getString("NOMEGRUPO"));
				gruposUsuariosList.add(grupoUsuario);
			}

			final Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(gruposUsuariosList));
		} catch (final Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Sets TSINGG.IGNORARPROXIMAS to S when marcar is true and to N otherwise, for rows whose
	 * ROTINA is in the rotina list and whose notice belongs to the logged user.
	 */
	public void marcarDesmarcarEnviosGapGestao(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final String rotina = XMLUtils.getAttributeAsString(paramsElem, "rotina");
			final boolean marcar = XMLUtils.getAttributeAsBoolean(paramsElem, "marcar");
			final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			final NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" UPDATE ");
			sql.appendSql("    TSINGG NGG ");
			sql.appendSql(" SET ");
			sql.appendSql("    NGG.IGNORARPROXIMAS = :IGNORAR ");
			sql.appendSql(" WHERE ");
			sql.appendSql("    EXISTS(SELECT 1 FROM TSIAVI AVI WHERE AVI.NUAVISO = NGG.NUAVISO AND AVI.CODUSU=:CODUSU) ");
			// SQLUtils.buildINClauseByValuesWithQuotes builds the IN condition from the rotina
			// attribute with each value quoted, and it is appended as SQL text rather than bound
			// as a parameter.
			sql.appendSql(" AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("NGG.ROTINA", rotina));
			sql.setNamedParameter("IGNORAR", marcar ? "S" : "N");
			sql.setNamedParameter("CODUSU", codUsuLogado);
			sql.executeUpdate();
		} catch (final Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks each aviso child of avisos as read for the logged user through
	 * AvisoSistemaService.markAsRead, one call per element in document order; an avisos element
	 * with no children does nothing.
	 */
	public void marcarComoVisualizado(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacadeFactory.getDWFFacade();

			final Element avisosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "avisos");
			final List<Element> avisosList = avisosElem.getChildren("aviso");

			for (final Element avisoElem : avisosList) {
				final BigDecimal nuaviso = XMLUtils.getAttributeAsBigDecimal(avisoElem, "nuaviso");
				final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
				// A null nuaviso, from a missing attribute, is passed to the service as is.
				AvisoSistemaService.markAsRead(nuaviso, codUsuLogado);
			}
		} catch (final Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Creates a PERSONALIZADO notice of type P from the aviso element. With no destinatario
	 * children a single row is created with the default recipient fields; otherwise one row is
	 * created per recipient.
	 */
	public void enviarAviso(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			final Element avisoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "aviso");
			final BigDecimal importancia = XMLUtils.getRequiredAttributeAsBigDecimal(avisoElem, "importancia");
			final String titulo = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(avisoElem, "titulo"));
			final String descricao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(avisoElem, "descricao"));
			// Empty dica text is stored as a null SOLUCAO.
			final String dica = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(avisoElem.getChild("dica")));

			final DynamicVO avisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
			avisoSistema.setProperty("IDENTIFICADOR", "PERSONALIZADO");
			avisoSistema.setProperty("IMPORTANCIA", importancia);
			avisoSistema.setProperty("TITULO", titulo);
			avisoSistema.setProperty("DESCRICAO", descricao);
			avisoSistema.setProperty("SOLUCAO", dica);
			avisoSistema.setProperty("TIPO", "P");

			final List<Element> destinatarioListElem = avisoElem.getChildren("destinatario");
			if (destinatarioListElem.isEmpty()) {
				dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistema);
			} else {
				for (final Element destinatarioElem : destinatarioListElem) {
					final String tipo = XMLUtils.getRequiredAttributeAsString(destinatarioElem, "tipo");
					final BigDecimal id = XMLUtils.getRequiredAttributeAsBigDecimal(destinatarioElem, "id");
					// A tipo of grupo addresses a group, and any other value is treated as a user
					// id. The unused target is nulled so that no row carries both, since the same
					// value object is reused across recipients.
					if ("grupo".equals(tipo)) {
						avisoSistema.setProperty("CODUSU", null);
						avisoSistema.setProperty("CODGRUPO", id);
					} else {
						avisoSistema.setProperty("CODGRUPO", null);
						avisoSistema.setProperty("CODUSU", id);
					}
					dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistema);
					// Clears NUAVISO after each insert so the reused value object is inserted as a
					// new notice for the next recipient.
					avisoSistema.setProperty("NUAVISO", null);
				}
			}
		} catch (final Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sends a chat message. The sender's name becomes TITULO, the content with links generated by
	 * AutoLinkProcessor becomes DESCRICAO, importance is fixed at 3, and nuavisoPai, when given,
	 * threads the message under an existing notice.
	 */
	public void enviarMensagem(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			final Element mensagemElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "mensagem");
			final BigDecimal nuavisoPai = XMLUtils.getAttributeAsBigDecimal(mensagemElem, "nuavisoPai");
			final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			final String nomeUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getName();
			String conteudo = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(mensagemElem, "conteudo"));
			conteudo = AutoLinkProcessor.generateLinks(conteudo);

			final DynamicVO mensagemSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
			mensagemSistema.setProperty("NUAVISOPAI", nuavisoPai);
			mensagemSistema.setProperty("IDENTIFICADOR", "PERSONALIZADO");
			mensagemSistema.setProperty("IMPORTANCIA", new BigDecimal(3));
			mensagemSistema.setProperty("TITULO", nomeUsuLogado);
			mensagemSistema.setProperty("DESCRICAO", conteudo);
			mensagemSistema.setProperty("CODUSUREMETENTE", codUsuLogado);
			mensagemSistema.setProperty("TIPO", "P");

			final List<Element> destinatarioListElem = mensagemElem.getChildren("destinatario");

			if (destinatarioListElem.isEmpty()) {
				dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) mensagemSistema);
			} else {
				for (final Element destinatarioElem : destinatarioListElem) {
					// Here NUAVISO is cleared before each insert rather than after, which likewise
					// gives each recipient its own row.
					mensagemSistema.setProperty("NUAVISO", null);

					final String tipo = XMLUtils.getRequiredAttributeAsString(destinatarioElem, "tipo");
					final BigDecimal id = XMLUtils.getRequiredAttributeAsBigDecimal(destinatarioElem, "id");
					if ("grupo".equals(tipo)) {
						mensagemSistema.setProperty("CODUSU", null);
						mensagemSistema.setProperty("CODGRUPO", id);
					} else {
						mensagemSistema.setProperty("CODGRUPO", null);
						mensagemSistema.setProperty("CODUSU", id);
					}

					dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) mensagemSistema);
				}
			}

		} catch (final Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates HTTP session attributes from atributo children, each with a name, value and type.
	 * The value is converted according to the named class and stored only if the attribute already
	 * exists with exactly the same runtime class. A value of the string null, or a missing
	 * atributos element, changes nothing.
	 */
	public void atualizarAtrituboDeSessao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;		
		try {
			Element atributos = ctx.getRequestBody().getChild("atributos");

			if (atributos != null) {
				HttpSession session = ctx.getHttpRequest().getSession();				
				Iterator ite = atributos.getChildren("atributo").iterator();
				
				while (ite.hasNext()) {
					Element item = (Element) ite.next();
					
					String attributo = XMLUtils.getAttributeAsString(item, "name");
					String value = XMLUtils.getAttributeAsString(item, "value");
					String typeStr = XMLUtils.getAttributeAsString(item, "type");
					// Class.forName throws for an unknown type name, aborting the rest of the
					// request; attributes already updated earlier in the loop keep their new
					// values.
					Class<?> clazzType = Class.forName(typeStr);					

					Object newValue = null;
					if(clazzType != null && !"null".equals(value)){
						// The checks run from most specific to least: Integer, Long and Double
						// come before the general Number, which falls back to BigDecimal.
						// java.sql.Date types are parsed with Timestamp.valueOf, which expects
						// yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any other type keeps the raw string.
						if(Integer.class.isAssignableFrom(clazzType)){
							newValue = Integer.valueOf(value.toString());
						}
						else if(Long.class.isAssignableFrom(clazzType)){
							newValue = Long.valueOf(value.toString());
						}
						else if(Double.class.isAssignableFrom(clazzType)){
							newValue = Double.valueOf(value.toString());
						}
						else if(Number.class.isAssignableFrom(clazzType)){
							newValue = new BigDecimal(value.toString());
						}
						else if(Date.class.isAssignableFrom(clazzType)){
							newValue = Timestamp.valueOf(value.toString());
						}
						else {
							newValue = value;
						}
					} else {
						newValue = null;
					}

					Object attr = session.getAttribute(attributo);
					
					// The exact class match means the call can neither create new attributes nor
					// change an attribute's type. For example, type java.lang.Long with value 5
					// replaces an existing Long but is ignored if the session holds an Integer.
					if(attr != null && newValue != null && attr.getClass() == newValue.getClass()){
						System.out.println("lastimeAction2: " + newValue);
						session.setAttribute(attributo,newValue);
					}
				}
			}
		} catch (final Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
