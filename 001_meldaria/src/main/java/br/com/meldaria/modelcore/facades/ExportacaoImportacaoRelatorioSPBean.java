/*
 * Exposes three service calls for moving formatted reports between environments and for listing
 * them. exportarRelatorio turns the requested report codes into a file, keeps it in the HTTP
 * session and returns only its key. importarRelatorio reads an uploaded XML file from the request
 * session and hands its root to ExportacaoImportacaoRelatorio. getRelatorios returns a JSON tree
 * of report types, groups and reports. Each call opens a JapeSession and a JDBC session on the DWF
 * facade and closes both in its finally block; only import marks the container transaction for
 * rollback when it fails.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.exportadorrelatorio.ExportacaoImportacaoRelatorio;
import br.com.meldaria.modelcore.exportadorrelatorio.RelatorioFormatado;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.HtmlParser;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 
 * Responsável pela exportacao/importacao de relatorios formatados.
 *  
 *
 */
public class ExportacaoImportacaoRelatorioSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads every codRel child of the required relatorios element and passes the whole collection
	 * to ExportacaoImportacaoRelatorio.exportRelatorio in a single call.
	 */
	public void exportarRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element rotElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorios");
			Collection<BigDecimal> codigoRelatorios = XMLUtils.getChildrenContentAsBigDecimalCollection(rotElem, "codRel");
			SessionFile sessionFile = ExportacaoImportacaoRelatorio.exportRelatorio(jdbc, codigoRelatorios);
			// The file itself never goes into the response; the client gets the generated RF_ key,
			// and the SessionFile stays in the HTTP session under that key.
			String chave = "RF_" + UIDGenerator.getNextID();
			ctx.putHttpSessionAttribute(chave, sessionFile);
			JsonObject jsonParam = new JsonObject();
			jsonParam.addProperty("chave", chave);
			ctx.setJsonResponse(jsonParam);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Expects the uploaded file to already be in the request session under the key given in the
	 * chave attribute of the request body.
	 */
	public void importarRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			String chaveSessao = XMLUtils.getRequiredAttributeAsString(ctx.getRequestBody(), "chave");
			Element root = null;
			FileItem file = (FileItem) ctx.getRequestSessionAttribute(chaveSessao);
			if (file == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03815", new Exception("Arquivo não encontrado"));
			}
			if (!(file instanceof FileItem)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03816", new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
			}
			try {
				SAXBuilder builder = new SAXBuilder();
				// o arquivo vem do usuario: nao resolve entidades nem DTDs externos
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Any parse failure, whatever its cause, is replaced by the CORE_E03817 error, so
				// the original exception is not passed on.
				Document document = builder.build(file.getInputStream());
				root = document.getRootElement();
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03817", new Exception("O arquivo importado não é um XML válido."));
			}
			// A file that parses but whose root is not ARQUIVO is rejected before anything is
			// imported.
			if (!root.getName().equals("ARQUIVO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03818", new Exception("O XML importado não é válido para Exportação/Importação de relatórios."));
			}
			JsonObject jsonObject = ExportacaoImportacaoRelatorio.importRelatorio(jdbc, dwfEntityFacade, root);
			ctx.setJsonResponse(jsonObject);
		} catch (Exception e) {
			// Unlike the other two calls, import marks the transaction rollback-only before
			// rethrowing, so a failure midway does not commit a partial import.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds one root node per entry of getTipoRelMgeReport, labelled Core.MgeReport. followed by
	 * that entry's value, and fills it through buildChildreen.
	 */
	public void getRelatorios(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject jsonObject = new JsonObject();
			NativeSql queryRelatorios = null;
			NativeSql queryGrupoRel = null;
			try {
				queryRelatorios = RelatorioFormatado.buildQueryRelatorios(jdbc);
				queryGrupoRel = RelatorioFormatado.buildQueryGrupoRelatorio(jdbc);
				Map<String, String> tipoRelMap = getTipoRelMgeReport(jdbc);
				JsonArray jsonArrayRoots = new JsonArray();
				// The keys come from a HashMap, so the order of the roots is not fixed.
				for (String tipoRel : tipoRelMap.keySet()) {
					JsonObject jsonObjectRel = new JsonObject();
					jsonObjectRel.addProperty("label", "Core.MgeReport." + tipoRelMap.get(tipoRel));
					jsonObjectRel.addProperty("icon", "folder-open");
					// The first level of groups is requested with -999999999 as the parent group
					// code.
					JsonArray jsonArray = buildChildreen(queryGrupoRel, queryRelatorios, tipoRel,
							new BigDecimal("-999999999"));
					// A type with no groups that hold reports is left out, and when every type is
					// left out the response has no relatorios property at all.
					if (jsonArray.size() > 0) {
						jsonObjectRel.add("children", jsonArray);
						jsonArrayRoots.add(jsonObjectRel);
					}
				}
				if (jsonArrayRoots.size() > 0) {
					jsonObject.add("relatorios", jsonArrayRoots);
				}
			} finally {
				NativeSql.releaseResources(queryRelatorios);
				NativeSql.releaseResources(queryGrupoRel);
			}
			ctx.setJsonResponse(jsonObject);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Collects the parameters from the ONCLICK of menu entries that open MgeReport.flex. For
	 * ONCLICK "MgeReport.flex?getTipoRel=ABC&x=1", group 1 is "getTipoRel" and group 2 is "ABC",
	 * so the map gets GETTIPOREL → ABC. A later match with the same parameter name overwrites the
	 * earlier value.
	 */
	private Map<String, String> getTipoRelMgeReport(JdbcWrapper jdbc) throws Exception {
		// The value group stops at the first & or ?, so it takes in only one query parameter.
		Pattern PATTERN = Pattern.compile("\\b(getTipoRel|getTituloRel)=([^&?]*)");
		Map<String, String> map = new HashMap<String, String>();
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("	NUCONTROLE, ONCLICK ");
			query.appendSql(" FROM ");
			query.appendSql("   TRDEVE  ");
			query.appendSql(" WHERE ");
			query.appendSql("	ONCLICK LIKE '%MgeReport.flex%'");
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				// Rows whose NUCONTROLE fails the isSasLicencedMenu check are skipped without
				// parsing.
				if (ApplicationProfileManager.getInstance().isSasLicencedMenu(rs.getBigDecimal("NUCONTROLE"), jdbc)) {
					Matcher m = PATTERN.matcher(rs.getString("ONCLICK"));
					while (m.find()) {
						String tipoRelatorio = m.group(1);
						// A missing value is stored as an empty string, not null.
						if (tipoRelatorio != null)
							map.put(tipoRelatorio.toUpperCase(), StringUtils.getNullAsEmpty(m.group(2)));
					}
				}
			}
		} finally {
			NativeSql.releaseResources(query);
		}
		return map;
	}

	/**
	 * Recursively builds the children of group codGrupoPai for one report type. Each child group
	 * is listed with its reports first and its own subgroups after them. A group is kept only if
	 * that combined list is not empty.
	 */
	private JsonArray buildChildreen(NativeSql queryGrupoRel, NativeSql queryRelatorios, String rootRel, BigDecimal codGrupoPai) throws Exception, SQLException {
		queryGrupoRel.setNamedParameter("TIPO", rootRel);
		queryGrupoRel.setNamedParameter("CODGRUPO", codGrupoPai);
		Map<BigDecimal, String> mapGrupRel = new HashMap<BigDecimal, String>();
		// Every group row is read into the map and the result set is closed before the loop. The
		// recursive calls run this same queryGrupoRel again with new parameters, and this order
		// keeps those runs from clashing with an open cursor.
		ResultSet rset = queryGrupoRel.executeQuery();
		while (rset.next()) {
			mapGrupRel.put(rset.getBigDecimal("CODGRUPOREL"), rset.getString("DESCRGRUPOREL"));
		}
		rset.close();
		// The mask is read once per call and formats each group code in the label ahead of the
		// HTML-cleaned description.
		String mask = (String) MGECoreParameter.getParameter("mge.mascara.gruporelatorio");
		JsonArray jsonArray = new JsonArray();
		for (BigDecimal grupoRel : mapGrupRel.keySet()) {
			JsonObject jsonObjectGru = new JsonObject();
			jsonObjectGru.addProperty("icon", "folder-open");
			jsonObjectGru.addProperty("label", MGEUtils.applyMask(mask, grupoRel) + " - " + HtmlParser.replaceNonHtmlTags(mapGrupRel.get(grupoRel)));
			queryRelatorios.setNamedParameter("TIPO", rootRel);
			queryRelatorios.setNamedParameter("CODGRUPOREL", grupoRel);
			// The report result set is also closed before the recursion below, which reuses
			// queryRelatorios.
			ResultSet rsRel = queryRelatorios.executeQuery();
			JsonArray jsonArrayRelatorio = new JsonArray();
			while (rsRel.next()) {
				JsonObject jsonObjectRel = new JsonObject();
				jsonObjectRel.addProperty("icon", "file");
				jsonObjectRel.addProperty("label", rsRel.getString("CODREL") + " - " + rsRel.getString("NOME"));
				jsonObjectRel.addProperty("data", rsRel.getString("CODREL"));
				jsonArrayRelatorio.add(jsonObjectRel);
			}
			rsRel.close();
			// The recursion stops when a group has no subgroups, because the loop then has nothing
			// to visit.
			JsonArray childreenGrupo = buildChildreen(queryGrupoRel, queryRelatorios, rootRel, grupoRel);
			if (childreenGrupo.size() > 0)
				jsonArrayRelatorio.addAll(childreenGrupo);
			if (jsonArrayRelatorio.size() > 0) {
				jsonObjectGru.add("children", jsonArrayRelatorio);
				jsonArray.add(jsonObjectGru);
			}
		}
		return jsonArray;
	}

	/**
	 * Relies on context having been set through setSessionContext; without it this call would fail
	 * before the original error is rethrown.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
