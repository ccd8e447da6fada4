/*
 * Serves a customization release screen. cl builds a JSON listing of action buttons, programmed
 * events, scheduled actions, business rules, data extractors, gadgets, reports and servers, and
 * tags each item with a LIBERADO status read from ASDXFev for the current script domain. ecl
 * e-mails an access code, icl checks a typed code with CA2 and then calls yes for the chosen ids,
 * rl calls not for chosen ids, and dl hands the domain to ASDXFev.aI. Entity names and script text
 * are screened by checkBlacklist against two static substring lists; a hit shows status P in the
 * listing and makes icl skip that id. Every public entry point opens a JapeSession and closes it
 * in its finally block, and every one except ecl first calls validaUso.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.actionbutton.EAS;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.iitext.addons.ITxCharsetProc;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.servlet.http.HttpServletRequest;

import org.cranberry.project.ASDXFev;
import org.cranberry.project.CA2;
import org.cranberry.project.CBLogger;
import org.cranberry.project.SWInstance;
import org.cranberry.project.UnsafeObjectsSearcher;
import org.cranberry.project.fa2.AC;
import org.cranberry.project.fa2.FA2;
import org.cranberry.project.fa2.MEN2;
import org.cranberry.project.fa2.MEN2Impl;
import org.jdom.Element;

public class ACSPBean extends BaseSPBean implements SessionBean {
	/**
	 * Upper-case substrings that checkBlacklist looks for in entity_name mode; any text containing
	 * one of them fails the check. The static block fills it once, and the code here only reads it
	 * afterwards.
	 */
	private static Collection<String> MALICIOUS_ENTITY_NAMES = new ArrayList<>();
	/**
	 * Upper-case substrings that checkBlacklist looks for in class_name mode, matched the same way
	 * as the entity list.
	 */
	private static Collection<String> MALICIOUS_CLASS_NAMES = new ArrayList<>();

	static {
		MALICIOUS_ENTITY_NAMES.add("DBEX");
		MALICIOUS_ENTITY_NAMES.add("EXPLORER");
		MALICIOUS_CLASS_NAMES.add("EXECUTARCOMANDOBANCO");
		MALICIOUS_CLASS_NAMES.add("EXECUTACOMANDOBANCO");
	}

	/**
	 * Builds the release listing. The request fields filtro (free text) and filtroSituacao (status
	 * filter) apply to every section. Each row goes through incluiLinhaDataset, which sets
	 * LIBERADO and, when ASDXFev holds metadata, UL, UR and DHALTER, and keeps the row only if its
	 * status passes the filter. Any exception is rethrown through MGEModelException.throwMe after
	 * the finally block frees result sets, statements, the JDBC session and the JapeSession.
	 */
	public void cl(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queEntity = null;
		NativeSql sqlGdg = null;
		NativeSql sqlRep = null;
		ResultSet rsGdg = null;
		ResultSet rsRep = null;

		try {

			hnd = JapeSession.open();
			// Runs before the JDBC session is opened, so a disabled screen fails before any
			// database work.
			validaUso();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject req = ctx.getJsonRequestBody();
			String filtro = JsonUtils.getString(req, "filtro");
			String filtroSituacao = JsonUtils.getString(req, "filtroSituacao");
			
			queEntity = new NativeSql(jdbc);
			queEntity.setReuseStatements(true);
			// One prepared query is shared by every preparaDadosInstancia call in both the action
			// and event loops. Reuse is switched on so only the parameter changes per row, and the
			// statement is released only in this method's finally block.
			queEntity.appendSql("SELECT NOMETAB, ADICIONAL FROM TDDINS WHERE NOMEINSTANCIA = :NOMEINSTANCIA");

			// This domain string is passed to every ASDXFev.get call below, so all statuses in one
			// response come from the same domain.
			String domain = jdbc.buildScriptDomain();

			// Both calls run before the first ASDXFev.get of this request.
			ASDXFev.resetAll();
			ASDXFev.clearHashesCache();

			//
			// BOTOES DE ACAO
			//

			JsonObject liberacoesJson = new JsonObject();
			JsonArray botoesAcaoArray = new JsonArray();

			StringBuilder filtroPadrao = new StringBuilder();
			StringBuilder filtroEntity = new StringBuilder();

			// With no text filter the finder clause is just "1=1", so every row of each entity is
			// returned, and filtroEntity stays empty.
			if (StringUtils.isEmpty(filtro)) {
				filtroPadrao.append("1=1");
			} else {

				// aspas simples escapadas para o filtro nao quebrar a clausula
				filtro = StringUtils.trim(filtro).toUpperCase().replace("'", "''");

				// Example: filtro " d'ouro " becomes "D''OURO", giving UPPER(this.DESCRICAO) like
				// '%D''OURO%'. The OR on NOMEINSTANCIA is appended only for BotaoAcao and
				// EventoProgramavel; the other finders get filtroPadrao alone.
				filtroPadrao.append("UPPER(this.DESCRICAO) like '%").append(filtro).append("%' ");

				filtroEntity.append("OR UPPER(this.NOMEINSTANCIA) like '%").append(filtro).append("%' ");

			}

			FinderWrapper fbta = new FinderWrapper("BotaoAcao",
					filtroPadrao.toString() + filtroEntity.toString());
			fbta.setMaxResults(-1);
			Collection<?> botoesAcaoVOs = dwfEntityFacade.findByDynamicFinderAsVO(fbta);
			DynamicVO vo;
			Iterator<?> iteBotoesAcao = botoesAcaoVOs.iterator();
			boolean validaBlackList;
			String config;

			while (iteBotoesAcao.hasNext()) {

				vo = (DynamicVO) iteBotoesAcao.next();

				JsonObject liberacaoJson = new JsonObject();

				// A null key becomes "0" rather than failing, and that string is the id used for
				// the ASDXFev lookup.
				String id = vo.asBigDecimalOrZero("IDBTNACAO").toString();

				liberacaoJson.addProperty("ID", id);
				liberacaoJson.addProperty("DESCRICAO", vo.asString("DESCRICAO"));
				liberacaoJson.addProperty("ENTIDADE", vo.asString("NOMEINSTANCIA"));

				// Adds TABELA and ADICIONAL from TDDINS for the row's instance name. A failed
				// lookup yields blanks instead of aborting the listing.
				preparaDadosInstancia(liberacaoJson, vo, queEntity);

				liberacaoJson.addProperty("TIPO", vo.asString("TIPO"));

				// A null CONFIG is replaced by "*". That value contains no listed substring and
				// keeps checkBlacklist from calling toUpperCase on null.
				config = (vo.asClob("CONFIG") == null) ? "*" : new String(vo.asClob("CONFIG"));

				// The three checks are chained with &&, so later ones are skipped after the first
				// failure. A false result makes incluiLinhaDataset show P without consulting
				// ASDXFev.
				validaBlackList = checkBlacklist(BLACKLIST_TYPE.entity_name,
						vo.asString("NOMEINSTANCIA"));
				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.entity_name, config);
				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, config);

				incluiLinhaDataset(ASDXFev.TYPE.action, id, filtroSituacao, botoesAcaoArray, liberacaoJson,
						domain, validaBlackList);

			}

			// Each section goes under its own key, and the client reads these names.
			liberacoesJson.add("botoes-acao", botoesAcaoArray);

			//
			// EVENTOS PROGRAMADOS
			//

			FinderWrapper fevt = new FinderWrapper("EventoProgramavel",
					filtroPadrao.toString() + filtroEntity.toString());
			// Programmed events are handled exactly like action buttons, with NUEVENTO as the id
			// and ASDXFev.TYPE.event as the type.
			fevt.setMaxResults(-1);
			Collection<?> eventosProgramadosVOs = dwfEntityFacade.findByDynamicFinderAsVO(fevt);

			JsonArray eventosProgramadosArray = new JsonArray();

			Iterator<?> iteEventos = eventosProgramadosVOs.iterator();

			while (iteEventos.hasNext()) {

				vo = (DynamicVO) iteEventos.next();

				JsonObject liberacaoJson = new JsonObject();

				String id = vo.asBigDecimalOrZero("NUEVENTO").toString();

				liberacaoJson.addProperty("ID", id);
				liberacaoJson.addProperty("DESCRICAO", vo.asString("DESCRICAO"));
				liberacaoJson.addProperty("ENTIDADE", vo.asString("NOMEINSTANCIA"));

				preparaDadosInstancia(liberacaoJson, vo, queEntity);

				liberacaoJson.addProperty("TIPO", vo.asString("TIPO"));

				config = (vo.asClob("CONFIG") == null) ? "*" : new String(vo.asClob("CONFIG"));

				validaBlackList = checkBlacklist(BLACKLIST_TYPE.entity_name,
						vo.asString("NOMEINSTANCIA"));
				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.entity_name, config);
				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, config);

				incluiLinhaDataset(ASDXFev.TYPE.event, id, filtroSituacao, eventosProgramadosArray, liberacaoJson,
						domain, validaBlackList);

			}

			liberacoesJson.add("eventos-programados", eventosProgramadosArray);

			//
			// ACOES AGENDADAS
			//

			FinderWrapper faag = new FinderWrapper("AcaoAgendada", filtroPadrao.toString());
			fevt.setMaxResults(-1);
			// Scheduled actions use only the description filter, because this entity has no
			// NOMEINSTANCIA to match.
			Collection<?> acoesAgendadasVOs = dwfEntityFacade.findByDynamicFinderAsVO(faag);

			JsonArray acoesAgendadasArray = new JsonArray();

			Iterator<?> iteAcoes = acoesAgendadasVOs.iterator();

			while (iteAcoes.hasNext()) {

				vo = (DynamicVO) iteAcoes.next();

				JsonObject liberacaoJson = new JsonObject();

				String id = vo.asBigDecimalOrZero("NUAAG").toString();

				liberacaoJson.addProperty("ID", id);
				liberacaoJson.addProperty("DESCRICAO", vo.asString("NOME"));
				liberacaoJson.addProperty("TIPO", vo.asString("TIPOACAO"));

				// Scheduled actions have no CONFIG or instance row; the ACAO text alone is
				// screened against both lists.
				validaBlackList = checkBlacklist(BLACKLIST_TYPE.entity_name, vo.asString("ACAO"));
				validaBlackList = validaBlackList
						&& checkBlacklist(BLACKLIST_TYPE.class_name, vo.asString("ACAO"));

				incluiLinhaDataset(ASDXFev.TYPE.job, id, filtroSituacao, acoesAgendadasArray, liberacaoJson,
						domain, validaBlackList);

			}

			liberacoesJson.add("acoes-agendadas", acoesAgendadasArray);

			//
			// REGRAS DE NEGOCIO
			//

			FinderWrapper frng = new FinderWrapper("RegraNegocio", filtroPadrao.toString());
			frng.setMaxResults(-1);
			Collection<?> regrasNegocioVOs = dwfEntityFacade.findByDynamicFinderAsVO(frng);

			JsonArray regrasNegocioArray = new JsonArray();
			// TSIPAR parameter rows are added before the RegraNegocio rows, so they come first in
			// regras-negocio. Their ID is the parameter key, not a number, which is why
			// validaBlackListPorTipo catches NumberFormatException for rules.
			addParams(domain, filtroSituacao, regrasNegocioArray, jdbc);

			Iterator<?> iteRegras = regrasNegocioVOs.iterator();

			while (iteRegras.hasNext()) {

				vo = (DynamicVO) iteRegras.next();

				JsonObject liberacaoJson = new JsonObject();

				String id = vo.asBigDecimalOrZero("NURNG").toString();

				liberacaoJson.addProperty("ID", id);
				liberacaoJson.addProperty("DESCRICAO", vo.asString("DESCRICAO"));
				liberacaoJson.addProperty("TIPO", vo.asString("TIPOEXPRESSAO"));

				// Rules are screened by their EXPRESSAO text against both lists.
				validaBlackList = checkBlacklist(BLACKLIST_TYPE.entity_name, vo.asString("EXPRESSAO"));
				validaBlackList = validaBlackList
						&& checkBlacklist(BLACKLIST_TYPE.class_name, vo.asString("EXPRESSAO"));

				incluiLinhaDataset(ASDXFev.TYPE.rule, id, filtroSituacao, regrasNegocioArray, liberacaoJson,
						domain, validaBlackList);

			}

			liberacoesJson.add("regras-negocio", regrasNegocioArray);

			//
			// EXTRATORES DE DADOS
			//

			FinderWrapper fexd = new FinderWrapper("ExtratorDados", filtroPadrao.toString());
			fexd.setMaxResults(-1);
			Collection<?> extratorDadosVOs = dwfEntityFacade.findByDynamicFinderAsVO(fexd);

			JsonArray extratorDadosArray = new JsonArray();

			Iterator<?> iteExtratores = extratorDadosVOs.iterator();

			while (iteExtratores.hasNext()) {

				vo = (DynamicVO) iteExtratores.next();

				JsonObject liberacaoJson = new JsonObject();

				String id = vo.asBigDecimalOrZero("CODEXTRACAO").toString();

				liberacaoJson.addProperty("ID", id);
				liberacaoJson.addProperty("DESCRICAO", vo.asString("DESCRICAO"));

				// A null query text becomes "*" for the same reason as a null CONFIG above.
				String consulta = (vo.asClob("CONSULTA") == null) ? "*" : new String(vo.asClob("CONSULTA"));

				validaBlackList = checkBlacklist(BLACKLIST_TYPE.entity_name, consulta);
				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, consulta);

				incluiLinhaDataset(ASDXFev.TYPE.expdata, id, filtroSituacao, extratorDadosArray, liberacaoJson,
						domain, validaBlackList);

			}

			liberacoesJson.add("extrator-dados", extratorDadosArray);

			//
			// GADGETS
			//

			JsonArray gadgetsArray = new JsonArray();
			// Gadgets and reports come from native SQL without the text filter, so filtro does not
			// narrow these two sections.
			sqlGdg = new NativeSql(jdbc);
			sqlGdg.appendSql(
					"SELECT NUGDG, TITULO, CASE WHEN HTML5 IS NULL THEN 'N' ELSE 'S' END AS ISHTML5 FROM TSIGDG");
			// ISHTML5 is 'S' when the HTML5 column holds any value and 'N' otherwise.
			rsGdg = sqlGdg.executeQuery();

			while (rsGdg.next()) {

				BigDecimal nugdg = BigDecimalUtil.getValueOrZero(rsGdg.getBigDecimal("NUGDG"));

				// A gadget is listed only when isUnsafe returns true for it; all other gadgets are
				// skipped.
				if (!UnsafeObjectsSearcher.getInstance().isUnsafe(ASDXFev.TYPE.gadget, nugdg.toString())) {
					continue;
				}

				JsonObject liberacaoJson = new JsonObject();

				liberacaoJson.addProperty("ID", nugdg.toString());
				liberacaoJson.addProperty("DESCRICAO", StringUtils.trim(rsGdg.getString("TITULO")));

				// Example: a gadget whose HTML5 column is filled gets TIPO "H"; one with a null
				// column gets "B".
				liberacaoJson.addProperty("TIPO", ("S".equals(rsGdg.getString("ISHTML5"))) ? "H" : "B");

				// The blacklist flag is passed as true, so gadgets and reports never show status
				// P.
				incluiLinhaDataset(ASDXFev.TYPE.gadget, nugdg.toString(), filtroSituacao, gadgetsArray,
						liberacaoJson, domain, true);

			}

			liberacoesJson.add("gadgets", gadgetsArray);

			//
			// RELATORIOS
			//

			JsonArray reportsArray = new JsonArray();
			sqlRep = new NativeSql(jdbc);
			sqlRep.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE");
			rsRep = sqlRep.executeQuery();

			while (rsRep.next()) {

				BigDecimal nurfe = BigDecimalUtil.getValueOrZero(rsRep.getBigDecimal("NURFE"));

				// The same isUnsafe gate as for gadgets: a report is listed only when isUnsafe
				// returns true for it.
				if (!UnsafeObjectsSearcher.getInstance().isUnsafe(ASDXFev.TYPE.report, nurfe.toString())) {
					continue;
				}

				JsonObject liberacaoJson = new JsonObject();

				liberacaoJson.addProperty("ID", nurfe.toString());
				liberacaoJson.addProperty("DESCRICAO", StringUtils.trim(rsRep.getString("DESCRICAO")));

				incluiLinhaDataset(ASDXFev.TYPE.report, nurfe.toString(), filtroSituacao, reportsArray,
						liberacaoJson, domain, true);

			}

			liberacoesJson.add("reports", reportsArray);

			//
			// SERVIDORES
			//

			JsonArray serversArray = new JsonArray();

			// Servers are listed in full; incluiLinhaDataset is not used, so filtroSituacao and
			// LIBERADO do not apply to them.
			Collection<SWInstance.SWServer> servers = SWInstance.getInstance()
					.getServers(SWInstance.ServerInstance.ALL);

			int countServers = 0;

			for (SWInstance.SWServer server : servers) {

				JsonObject liberacaoJson = new JsonObject();

				liberacaoJson.addProperty("ID", server.getId());
				liberacaoJson.addProperty("NAME", server.getName());
				liberacaoJson.addProperty("PROPAGADO", server.isPropagado() ? "S" : "N");
				liberacaoJson.addProperty("STATUS", server.getStatus().name());
				liberacaoJson.addProperty("INSTANCE", server.getInstance().name());
				liberacaoJson.addProperty("DHINC",
						TimeUtils.formataDDMMYYYYHHMMSS(server.getDhinc()));

				serversArray.add(liberacaoJson);

				// Only ACTIVE servers are counted. Example: three servers, two of them ACTIVE,
				// gives countServers 2, so servidores-distribuidos is true. With one active server
				// it is false.
				if (server.getStatus() == SWInstance.ServerStatus.ACTIVE) {
					countServers += 1;
				}

			}

			liberacoesJson.add("servers", serversArray);
			liberacoesJson.addProperty("servidores-distribuidos", countServers > 1);

			// response
			ctx.setJsonResponse(liberacoesJson);

		} catch (Exception e) {
			// Any failure, including validaUso's IllegalStateException, leaves through throwMe
			// after the finally block runs.
			MGEModelException.throwMe(e);
		} finally {
			// Result sets are closed before their statements are released, and the JDBC session is
			// closed before the JapeSession.
			JdbcUtils.closeResultSet(rsGdg);
			JdbcUtils.closeResultSet(rsRep);
			NativeSql.releaseResources(sqlGdg);
			NativeSql.releaseResources(sqlRep);
			NativeSql.releaseResources(queEntity);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}


	}

	/**
	 * Status is P when the blacklist check failed; otherwise it is S or N, depending on
	 * ASDXFev.get(tp, domain).is(id). Metadata from gc(id) is still added for P rows. The row
	 * joins linhas only when filtroSituacao is "T" or equals the status; a null filtroSituacao
	 * matches nothing, so the row is left out.
	 */
	private void incluiLinhaDataset(ASDXFev.TYPE tp, String id, String filtroSituacao, JsonArray linhas,
			JsonObject linha, String domain, boolean validaBlackList) throws Exception {

		String liberado = null;

		if (!validaBlackList) {
			liberado = "P";
		} else {
			liberado = (ASDXFev.get(tp, domain).is(id) ? "S" : "N");
		}

		linha.addProperty("LIBERADO", liberado);

		// A null map means no metadata, and the row then has no UL, UR or DHALTER properties.
		Map<String, Object> props = ASDXFev.get(tp, domain).gc(id);

		if (props != null) {
			
			// The map of user names by user code lives in a JapeSession property, so each user is
			// queried at most once per session across all rows and sections.
			String cacheUsu = "cache.usuPorCodigo";

			@SuppressWarnings("unchecked")
			Map<Long, String> usuPorCodigo = (Map<Long, String>) JapeSession.getProperty(cacheUsu);

			if (usuPorCodigo == null) {
				usuPorCodigo = new HashMap<>();
				JapeSession.putProperty(cacheUsu, usuPorCodigo);
			}

			// A missing ul or ur becomes -1, which getUsu shows as "-".
			long ul = (props.get("ul") == null) ? -1 : ((Number) props.get("ul")).longValue();
			long ur = (props.get("ur") == null) ? -1 : ((Number) props.get("ur")).longValue();

			linha.addProperty("UL", getUsu(ul, usuPorCodigo));
			linha.addProperty("UR", getUsu(ur, usuPorCodigo));

			// t is read as milliseconds since the epoch for Timestamp. When it is absent, the
			// current time is shown instead.
			linha.addProperty("DHALTER",
					(props.get("t") == null)
							? TimeUtils.formataDDMMYYYYHHMMSS(new Timestamp(System.currentTimeMillis()))
							: TimeUtils
									.formataDDMMYYYYHHMMSS(new Timestamp(((Number) props.get("t")).longValue())));

		}

		if ("T".equals(filtroSituacao) || liberado.equals(filtroSituacao)) {
			linhas.add(linha);
		}

	}

	/**
	 * Returns "-" for -1. Otherwise it looks in the shared cache and, on a miss, reads the trimmed
	 * NOMEUSU from TSIUSU by CODUSU and stores it under the same code.
	 */
	private String getUsu(long id, Map<Long, String> cache) throws Exception {

		if (id == -1) {
			return "-";
		}

		String usu = cache.get(id);

		if (usu == null) {
			usu = StringUtils
					.trim(NativeSql.getString("NOMEUSU", "TSIUSU", "CODUSU = ?", new Object[] { BigDecimal.valueOf(id) }));
			cache.put(id, usu);
		}

		return usu;

	}

	/**
	 * Fills TABELA and ADICIONAL from the first TDDINS row for the VO's NOMEINSTANCIA. ADICIONAL
	 * is "S" only when the column is exactly "S", and "N" otherwise. If there is no row or any
	 * exception occurs, it writes an empty TABELA and "N", so one bad instance never stops the
	 * listing. Only the result set is closed here; the statement belongs to cl.
	 */
	private void preparaDadosInstancia(JsonObject liberacaoJson, DynamicVO vo, NativeSql queEntity) {

		ResultSet rs = null;

		try {

			// The named parameter has to be set again on every call because the statement is
			// shared between rows.
			queEntity.setNamedParameter("NOMEINSTANCIA", vo.asString("NOMEINSTANCIA"));
			rs = queEntity.executeQuery();

			if (rs.next()) {
				liberacaoJson.addProperty("TABELA", rs.getString("NOMETAB"));
				liberacaoJson.addProperty("ADICIONAL", "S".equals(rs.getString("ADICIONAL")) ? "S" : "N");
			} else {
				liberacaoJson.addProperty("TABELA", "");
				liberacaoJson.addProperty("ADICIONAL", "N");
			}

		} catch (Exception e) {

			liberacaoJson.addProperty("TABELA", "");
			liberacaoJson.addProperty("ADICIONAL", "N");

		} finally {
			JdbcUtils.closeResultSet(rs);
		}

	}

	/**
	 * Sends an access code by e-mail for tab type tipo. The message template m1, the code and the
	 * recipient list all come back through the FA2 callback passed to CA2.fa. The response carries
	 * qtdEnvios and a list of error messages. This method does not call validaUso, and it rejects
	 * mobile-login sessions with CORE_E07851.
	 */
	@SuppressWarnings("unchecked")
	public void ecl(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			JsonObject req = ctx.getJsonRequestBody();
			String tipo = JsonUtils.getRequiredString(req, "tipo");

			// The log entry is written before the mobile-login check, so rejected API calls are
			// logged too.
			logAcesso(ctx, "gcl");

			if (AuthenticationInfo.getCurrent().isMobileLogin()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07851",
						new Exception("Operação indisponível para API."));
			}

			MEN2 men = new MEN2Impl();
			men.set("type", tipo);
			men.set("domain", jdbc.buildScriptDomain());

			// These are final holders because the anonymous FA2 class can only capture effectively
			// final locals. send appends to them, and the code after fa reads whatever send has
			// filled in.
			final StringBuffer modelo = new StringBuffer();
			final Collection<String> emails = new ArrayList<>();

			CA2.getInstance().fa(men, new FA2() {
				@Override
				public void send(MEN2 response) {

					// getDescricao throws IllegalStateException for an unknown tipo. That
					// exception is unchecked, so it can leave send despite its signature.
					String tipoDescr = getDescricao(tipo);
					AC ac = (AC) response.get("code");

					emails.addAll((Collection<String>) response.get("mail"));

					// The template's {{tipo}}, {{codigo}} and {{usuario}} placeholders are filled
					// with the readable tab name, the code from AC and the current user's NOMEUSU.
					modelo.append((String) response.get("m1"));
					StringUtils.replaceString("{{tipo}}", tipoDescr, modelo, true);
					StringUtils.replaceString("{{codigo}}", ac.getCode(), modelo, true);
					StringUtils.replaceString("{{usuario}}",
							AuthenticationInfo.getCurrent().getUsuVO().getNOMEUSU(), modelo,
							true);

				}
			});

			// The reply reports the number sent and the error messages of this EAS.send call.
			EAS.REE rem = EAS.send("Meldaria OM - Código para liberação de customizações",
					modelo.toString(), emails);

			JsonArray erros = new JsonArray();
			JsonObject msgJson;

			// Each error message becomes an object of the form {"erro": message} in the erros
			// array.
			for (String msgErr : rem.getMsgsErro()) {
				msgJson = new JsonObject();
				JsonUtils.addProperty(msgJson, "erro", msgErr);
				erros.add(msgJson);
			}

			JsonObject retorno = new JsonObject();
			retorno.addProperty("qtdEnvios", String.valueOf(rem.getQtd()));
			retorno.add("erros", erros);

			// response
			ctx.setJsonResponse(retorno);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Releases customizations after checking an access code. It needs tipo and codigo, and takes
	 * ids as an array of objects with an "id" field. Each id that passes validaBlackListPorTipo
	 * gets ASDXFev.get(tp, domain).yes(id); ids that fail are skipped without an error. No JSON
	 * response is set.
	 */
	public void icl(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			validaUso();

			JsonObject req = ctx.getJsonRequestBody();

			if (AuthenticationInfo.getCurrent().isMobileLogin()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07852",
						new Exception("Operação indisponível para API."));
			}

			logAcesso(ctx, "icl");

			String tipo = JsonUtils.getRequiredString(req, "tipo");
			String codigo = JsonUtils.getRequiredString(req, "codigo");

			Collection<String> ids = new ArrayList<>();

			// Array elements that are not JSON objects are ignored. An absent or empty array
			// leaves ids empty, so the code is checked but nothing is released.
			JsonArray idsArray = JsonUtils.getJsonArray(req, "ids");

			if ((idsArray != null) && (idsArray.size() > 0)) {

				JsonObject object;
				for (JsonElement element : idsArray) {
					if (element.isJsonObject()) {
						object = element.getAsJsonObject();
						ids.add(JsonUtils.getString(object, "id"));
					}
				}

			}

			if (!CA2.getInstance().is(tipo, codigo)) {

				// Tells a code issued for another tab (CORE_E07853) apart from an invalid or
				// expired one (CORE_E07854). Example: a code issued for EVT and entered on the BTA
				// tab fails is("BTA", code), then passes is("EVT", code) in this loop.
				Collection<String> tipos = Arrays.asList("BTA", "EVT", "AAG", "RNG", "EXD", "GDG", "REP");

				for (String tp : tipos) {
					if (CA2.getInstance().is(tp, codigo)) {

						throw (SafeException) SKError.registry(TSLevel.ERROR, "CORE_E07853",
								new SafeException("O código de acesso informado foi gerado para outra aba."));
					}
				}

				throw (SafeException) SKError.registry(TSLevel.ERROR, "CORE_E07854",
						new SafeException("O código de acesso informado é inválido ou expirou."));

			}

			// An unknown tipo throws CORE_E07849 here, after the code check.
			ASDXFev.TYPE tp = getEnumType(tipo);

			EntityFacade dwfEntityfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityfFacade.getJdbcWrapper();
			jdbc.openSession();

			String domain = jdbc.buildScriptDomain();

			boolean validaBlackList;
			for (String id : ids) {

				// Each record is loaded again and the blacklist re-run, so an id that cl showed as
				// P is not passed to yes even if the request includes it.
				validaBlackList = validaBlackListPorTipo(tp, id, dwfEntityfFacade);

				if (validaBlackList) {
					ASDXFev.get(tp, domain).yes(id);
				}

			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Calls not for each id given, with no access-code check and no blacklist check. The ids array
	 * is parsed as in icl, and the log entry uses the id "rlb".
	 */
	public void rl(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			validaUso();

			JsonObject req = ctx.getJsonRequestBody();
			logAcesso(ctx, "rlb");

			String tipo = JsonUtils.getRequiredString(req, "tipo");

			Collection<String> ids = new ArrayList<>();
			JsonArray idsArray = JsonUtils.getJsonArray(req, "ids");

			if ((idsArray != null) && (idsArray.size() > 0)) {

				JsonObject object;
				for (JsonElement element : idsArray) {
					if (element.isJsonObject()) {
						object = element.getAsJsonObject();
						ids.add(JsonUtils.getString(object, "id"));
					}
				}

			}

			ASDXFev.TYPE tp = getEnumType(tipo);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			String domain = jdbc.buildScriptDomain();

			for (String id : ids) {
				ASDXFev.get(tp, domain).not(id);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Logs the call as "dl", then hands the current domain and the raw connection from the open
	 * JDBC session to ASDXFev.aI.
	 */
	public void dl(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			validaUso();

			logAcesso(ctx, "dl");

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			String domain = jdbc.buildScriptDomain();

			ASDXFev.aI(domain, jdbc.getConnection());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Works on the XML body rather than JSON. It passes the current authentication, the remote
	 * host and the User-Agent header to ACHelper.fa.
	 */
	public void solicitarACL(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			validaUso();

			// Asks ACHelper for the code; the returned element is appended to the response body.
			HttpServletRequest httpRequest = ctx.getHttpRequest();
			ITxCharsetProc.ACResponse acResp = ACHelper.getInstance().fa(AuthenticationInfo.getCurrent(), httpRequest.getRemoteHost(), httpRequest.getHeader("User-Agent"));
			ctx.getBodyElement().addContent(acResp.buildElement());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the code attribute of the param element and checks it with ACHelper against the key
	 * kept in the authentication property "fa2:domain". The result is stored with setValid before
	 * the check, so a wrong code leaves the session marked invalid and then throws CORE_E07862.
	 */
	public void validarACL(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			validaUso();

			Element params = ctx.getRequestBody().getChild("param");
			String code = XMLUtils.getAttributeAsString(params, "code");

			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			String key = (String) authInfo.getProperty("fa2:domain");

			ACHelper helper = ACHelper.getInstance();
			authInfo.setValid(helper.is(key, code));

			if (!authInfo.isValid()) {
				throw (SafeException) SKError.registry(TSLevel.ERROR,
						"CORE_E07862", new SafeException("Código de autorização inválido!"));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes a single CBLogger.info entry containing the user's code, name and ACCOUNTID, the
	 * request URL and query string, the remote address and host, and the proxy headers. A missing
	 * header shows as "null" because of string concatenation.
	 */
	private void logAcesso(ServiceContext ctx, String logid) {

		HttpServletRequest httpRequest = ctx.getHttpRequest();

		AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
		DynamicVO usuVO = (DynamicVO) auth.getUsuVO();

		StringBuilder log = new StringBuilder();

		log.append("[GCL] ").append(logid);
		log.append("\nUser: " + usuVO.asInt("CODUSU") + " -> " + usuVO.asString("NOMEUSU") + ", SK_ID:"
				+ usuVO.asString("ACCOUNTID"));
		log.append("\n|URL: " + httpRequest.getRequestURL() + " " + httpRequest.getQueryString());
		log.append("\n|IP: " + httpRequest.getRemoteAddr() + " (" + httpRequest.getRemoteHost() + ")");
		log.append("\n|User-Agent: " + httpRequest.getHeader("User-Agent"));
		log.append("\n|X-Forwarded-For: " + httpRequest.getHeader("X-Forwarded-For"));
		log.append("\n|X-Forwarded-Host: " + httpRequest.getHeader("X-Forwarded-Host"));
		log.append("\n|X-Real-IP: " + httpRequest.getHeader("X-Real-IP"));

		CBLogger.info(log.toString());

	}

	/**
	 * Maps the tab codes to ASDXFev.TYPE. The same seven codes appear in getDescricao and in icl's
	 * list of types, so a new type must be added to all three and to validaBlackListPorTipo.
	 */
	private ASDXFev.TYPE getEnumType(String tipo) throws Exception {

		ASDXFev.TYPE tp = null;

		if ("BTA".equals(tipo)) {
			tp = ASDXFev.TYPE.action;
		} else if ("EVT".equals(tipo)) {
			tp = ASDXFev.TYPE.event;
		} else if ("AAG".equals(tipo)) {
			tp = ASDXFev.TYPE.job;
		} else if ("RNG".equals(tipo)) {
			tp = ASDXFev.TYPE.rule;
		} else if ("EXD".equals(tipo)) {
			tp = ASDXFev.TYPE.expdata;
		} else if ("GDG".equals(tipo)) {
			tp = ASDXFev.TYPE.gadget;
		} else if ("REP".equals(tipo)) {
			tp = ASDXFev.TYPE.report;
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07849",
					new Exception("Tipo de customização inválida: \"" + tipo + "\""));
		}

		return tp;

	}

	/**
	 * Loads one record by its numeric key and applies the same checks cl uses for that section, so
	 * icl agrees with the P status shown in the listing. Gadgets and reports always pass. Any
	 * other type returns false, so icl never releases it.
	 */
	private boolean validaBlackListPorTipo(ASDXFev.TYPE tp, String id, EntityFacade dwfEntityfFacade)
			throws Exception {

		boolean validaBlackList = true;

		switch (tp) {

		case action:

			// new BigDecimal(id) throws NumberFormatException for a non-numeric id. Only the rule
			// case catches it; in the other cases it reaches icl's handler.
			DynamicVO bta = (DynamicVO) dwfEntityfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao",
					new Object[] { new BigDecimal(id) });
			String config = (bta.asClob("CONFIG") == null) ? "*" : new String(bta.asClob("CONFIG"));

			validaBlackList = validaBlackList
					&& checkBlacklist(BLACKLIST_TYPE.entity_name, bta.asString("NOMEINSTANCIA"));
			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.entity_name, config);
			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, config);

			break;

		case event:

			DynamicVO evt = (DynamicVO) dwfEntityfFacade.findEntityByPrimaryKeyAsVO("EventoProgramavel",
					new Object[] { new BigDecimal(id) });
			config = (evt.asClob("CONFIG") == null) ? "*" : new String(evt.asClob("CONFIG"));

			validaBlackList = validaBlackList
					&& checkBlacklist(BLACKLIST_TYPE.entity_name, evt.asString("NOMEINSTANCIA"));
			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.entity_name, config);
			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, config);

			break;

		case job:

			DynamicVO aag = (DynamicVO) dwfEntityfFacade.findEntityByPrimaryKeyAsVO("AcaoAgendada",
					new Object[] { new BigDecimal(id) });

			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.entity_name, aag.asString("ACAO"));
			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, aag.asString("ACAO"));

			break;

		case rule:

			// Example: the id "15" loads RegraNegocio 15, while "PRECALLSERV" fails to parse and
			// goes to the catch block, which reads that parameter's text instead.
			try {

				BigDecimal idNumber = new BigDecimal(id);

				DynamicVO rng = (DynamicVO) dwfEntityfFacade.findEntityByPrimaryKeyAsVO("RegraNegocio",
						new Object[] { idNumber });

				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.entity_name, rng.asString("EXPRESSAO"));
				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, rng.asString("EXPRESSAO"));

			} catch (NumberFormatException e) {

				// ids nao numericos sao chaves de parametro (TSIPAR)
				String param = MGECoreParameter.getParameterAsString(id);

				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.entity_name, param);
				validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, param);

			}

			break;

		case expdata:

			DynamicVO exd = (DynamicVO) dwfEntityfFacade.findEntityByPrimaryKeyAsVO("ExtratorDados",
					new Object[] { new BigDecimal(id) });
			String consulta = (exd.asClob("CONSULTA") == null) ? "*" : new String(exd.asClob("CONSULTA"));

			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.entity_name, consulta);
			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, consulta);

			break;

		case gadget:
		case report:
			// Matches cl, which passes true for these two sections.
			validaBlackList = true;
			break;
		default:
			validaBlackList = false;
			break;
		}
		return validaBlackList;

	}

	/**
	 * Adds one TSIPAR parameter as a rule row with ID set to its key and TIPO "SCRIPT". A
	 * parameter with empty text is skipped, so it never appears in the listing and never reaches
	 * checkBlacklist.
	 */
	private void addRuleParam(String domain, String key, String description, String param, String statusFilter,
			JsonArray rngArray) throws Exception {

		if (StringUtils.isNotEmpty(param)) {

			JsonObject liberacaoJson = new JsonObject();

			liberacaoJson.addProperty("ID", key);
			liberacaoJson.addProperty("DESCRICAO", description);
			liberacaoJson.addProperty("TIPO", "SCRIPT");

			boolean validaBlackList = checkBlacklist(BLACKLIST_TYPE.entity_name, param);
			validaBlackList = validaBlackList && checkBlacklist(BLACKLIST_TYPE.class_name, param);

			incluiLinhaDataset(ASDXFev.TYPE.rule, key, statusFilter, rngArray, liberacaoJson, domain,
					validaBlackList);

		}

	}

	/**
	 * Uses the caller's open JDBC session. It selects MODREGCENTRAL, PRECALLSERV and any key
	 * starting with CBACK, and passes each row to addRuleParam. Its own statement and result set
	 * are freed here, and exceptions go on to cl.
	 */
	private void addParams(String domain, String statusFilter, JsonArray rngArray, JdbcWrapper jdbc)
			throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CHAVE, DESCRICAO, TEXTO ");
			sql.appendSql(" FROM TSIPAR ");
			sql.appendSql(" WHERE CHAVE in ('MODREGCENTRAL', 'PRECALLSERV') ");
			sql.appendSql("    OR CHAVE LIKE 'CBACK%' ");

			rs = sql.executeQuery();

			String key;
			String description;
			String param;

			while (rs.next()) {

				// Columns are read by position: 1 is CHAVE, 2 is DESCRICAO and 3 is TEXTO, all
				// trimmed.
				key = StringUtils.trim(rs.getString(1));
				description = StringUtils.trim(rs.getString(2));
				param = StringUtils.trim(rs.getString(3));

				addRuleParam(domain, key, description, param, statusFilter, rngArray);

			}

		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}

	}

	/**
	 * Gives the readable tab name used for {{tipo}} in the access-code e-mail. An unknown code
	 * registers CORE_E07850 and throws IllegalStateException.
	 */
	private String getDescricao(String tipo) {

		if ("BTA".equals(tipo)) {
			return "Botões de Ação";
		} else if ("EVT".equals(tipo)) {
			return "Eventos Programados";
		} else if ("AAG".equals(tipo)) {
			return "Ações Agendadas";
		} else if ("RNG".equals(tipo)) {
			return "Regras de Negócio";
		} else if ("EXD".equals(tipo)) {
			return "Extrator de Dados";
		} else if ("GDG".equals(tipo)) {
			return "Gadgets";
		} else if ("REP".equals(tipo)) {
			return "Relatórios";
		} else {
			throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07850",
					new IllegalStateException("Tipo de customização inválida: \"" + tipo + "\"")));
		}

	}

	/**
	 * Returns false as soon as the upper-cased text contains any string from the chosen list, and
	 * true otherwise; matching is therefore case-insensitive. Example: a config containing
	 * "explorer" becomes "...EXPLORER..." and fails the entity_name check. search must not be
	 * null, because toUpperCase is called on it.
	 */
	private boolean checkBlacklist(BLACKLIST_TYPE tipo, String search) {

		search = search.toUpperCase();

		switch (tipo) {
		case entity_name:
			for (String entityName : MALICIOUS_ENTITY_NAMES) {
				if (search.contains(entityName)) {
					return false;
				}
			}
			break;
		case class_name:
			for (String className : MALICIOUS_CLASS_NAMES) {
				if (search.contains(className)) {
					return false;
				}
			}
			break;
		}

		return true;

	}

	/**
	 * Throws IllegalStateException when ASDXFev.isOn() is false. Every public method except ecl
	 * calls it inside its try, so the exception reaches the client through throwMe.
	 */
	private void validaUso() {
		if (!ASDXFev.isOn()) {
			throw new IllegalStateException("Tela não habilitada para utilização.");
		}
	}

	/**
	 * Chooses which static list checkBlacklist scans.
	 */
	private static enum BLACKLIST_TYPE {
		entity_name, class_name;
	}

}
