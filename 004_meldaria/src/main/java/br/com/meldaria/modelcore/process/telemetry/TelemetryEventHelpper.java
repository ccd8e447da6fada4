/*
 * Stores and reads service-call telemetry: a call header row in TSISER with a tree of timed event
 * rows in TSISEREVT, plus per-day summaries in TSISERRES and TSISEREVTRES. saveProcess writes one
 * call and its nested events. searchEvents folds raw rows up to a given day into summary rows, and
 * cleanServEvent and cleanServEventResume delete raw and summary rows by day. The read side
 * rebuilds a call or a summary with its event tree, lists calls or events for a screen with
 * optional filters, formats millisecond durations as text, and builds a tree of event descriptions
 * split on "@". Every query runs through NativeSql on the shared wrapper field, except
 * buildEventTree, which is given its own JdbcWrapper.
 */
package br.com.meldaria.modelcore.process.telemetry;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.google.gson.JsonArray;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

public class TelemetryEventHelpper {
	
	/**
	 * Connection behind every NativeSql built here except the one in buildEventTree; it stays null
	 * when the no-argument constructor is used.
	 */
	private JdbcWrapper wrapper;
	/**
	 * Read only to ask the data source for its dialect number, which chooses between the TO_CHAR
	 * and CONVERT forms of the date labels in the two listing queries.
	 */
	private EntityFacade entityFacade;
	
	/**
	 * Leaves both fields null, so any method that builds NativeSql from the wrapper field or reads
	 * the dialect needs the two-argument constructor instead.
	 */
	public TelemetryEventHelpper() {
	}

	public TelemetryEventHelpper(EntityFacade entityFacade, JdbcWrapper wrapper) {
		this.entityFacade = entityFacade;
		this.wrapper = wrapper;
	}
	
	/**
	 * Writes the header row first and then the whole event tree, both on the same wrapper; each
	 * statement is released in the finally block whether the inserts succeed or throw.
	 */
	public void saveProcess(TelemetryProcess process) throws Exception {
		NativeSql insertProcessSql = null;
		NativeSql insertEventSql = null;
		try {

			insertProcessSql = new NativeSql(wrapper);
			insertProcessSql.appendSql("INSERT INTO TSISER");
			insertProcessSql.appendSql(
					"(IDSER, CODUSU, DHINICIO, DHFIM, TEMPOTOTAL, SERVICENAME, RESOURCEID, APPNAME, DHCADASTRO)");
			insertProcessSql.appendSql("VALUES");
			insertProcessSql.appendSql(
					"(:IDSER, :CODUSU, :DHINICIO, :DHFIM, :TEMPOTOTAL, :SERVICENAME, :RESOURCEID, :APPNAME, :DHCADASTRO)");

			insertProcessSql.setNamedParameter("IDSER", process.getProcessId());
			insertProcessSql.setNamedParameter("CODUSU", process.getCodUsuario());
			insertProcessSql.setNamedParameter("DHINICIO", process.getDhInicio());
			insertProcessSql.setNamedParameter("DHFIM", process.getDhFim());
			insertProcessSql.setNamedParameter("TEMPOTOTAL", process.getTempoTotal());
			insertProcessSql.setNamedParameter("RESOURCEID", process.getResourceID());
			insertProcessSql.setNamedParameter("SERVICENAME", process.getServiceName());
			insertProcessSql.setNamedParameter("APPNAME", process.getAppName());
			// DHCADASTRO is the moment of saving, not a value carried by the process.
			insertProcessSql.setNamedParameter("DHCADASTRO", new Timestamp(System.currentTimeMillis()));

			// Executed at once, before any event row is queued.
			insertProcessSql.executeUpdate();

			insertEventSql = new NativeSql(wrapper);
			insertEventSql.appendSql("INSERT INTO TSISEREVT");
			insertEventSql.appendSql(
					"(IDSER, IDEVT, IDEVTPAI, DESCEVENT, DESCSEQEVENT, DHINICIO, DHFIM, TEMPOTOTAL, STATUS, DHCADASTRO, HASH, ORDEM, TEMPOMEDIO, QTDCHAMADA, MENORTEMPO, MAIORTEMPO, QTDITENS, CONTEXTO)");
			insertEventSql.appendSql("VALUES");
			insertEventSql.appendSql(
					"(:IDSER, :IDEVT, :IDEVTPAI, :DESCEVENT, :DESCSEQEVENT, :DHINICIO, :DHFIM, :TEMPOTOTAL, :STATUS, :DHCADASTRO, :HASH, :ORDEM, :TEMPOMEDIO, :QTDCHAMADA, :MENORTEMPO, :MAIORTEMPO, :QTDITENS, :CONTEXTO)");
			// One statement is prepared and reused for every event row, and rows are queued and
			// sent in groups of 50 instead of one round trip each.
			insertEventSql.setReuseStatements(true);
			insertEventSql.setBatchUpdateSize(50);
			
			// saveEvents walks the nested maps depth first, so each parent's row is queued before
			// its children's rows.
			saveEvents(process.getProcessId(), process.getEvents(), insertEventSql);
			// Called after the whole tree is queued so rows left over from the last full group of
			// 50 still reach the database; for example, 120 events go as 50, 50 and then the final
			// 20 here.
			insertEventSql.flushBatchTail();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(insertProcessSql);
			NativeSql.releaseResources(insertEventSql);
		}
	}

	/**
	 * Queues one TSISEREVT row per event and recurses into each event's child map, passing the
	 * same statement and the call's id down so every nested row carries the same IDSER. Nothing is
	 * executed here; the caller owns the statement and sends the tail of the batch.
	 */
	private void saveEvents(String processId, Map<String, TelemetryProcessEvent> events, NativeSql insertEvtSql) throws Exception {
		
		for (Entry<String, TelemetryProcessEvent> entry : events.entrySet()) {
			TelemetryProcessEvent evt = entry.getValue();

			// Clears the previous row's values before binding, since one statement object is
			// shared by every row and every recursion level.
			insertEvtSql.cleanParameters();
			insertEvtSql.setNamedParameter("IDSER", processId);
			insertEvtSql.setNamedParameter("IDEVT", evt.getEventId());
			insertEvtSql.setNamedParameter("IDEVTPAI", evt.getParentEventId());
			// The description is cut to its first 100 characters; a null description throws from
			// getMinLengthValue.
			insertEvtSql.setNamedParameter("DESCEVENT", getMinLengthValue(evt.getDescEvent(), 100));
			insertEvtSql.setNamedParameter("DESCSEQEVENT", evt.getSeqEvent());
			insertEvtSql.setNamedParameter("DHINICIO", evt.getDhInicio());
			insertEvtSql.setNamedParameter("DHFIM", evt.getDhFim());
			insertEvtSql.setNamedParameter("TEMPOTOTAL", evt.getTempoTotal());
			insertEvtSql.setNamedParameter("STATUS", evt.getStatus());
			insertEvtSql.setNamedParameter("DHCADASTRO", new Timestamp(System.currentTimeMillis()));
			insertEvtSql.setNamedParameter("HASH", evt.getHash());
			insertEvtSql.setNamedParameter("ORDEM", evt.getOrdem());
			insertEvtSql.setNamedParameter("TEMPOMEDIO", evt.getTempoMedio());
			insertEvtSql.setNamedParameter("QTDCHAMADA", evt.getQtdChamada());
			insertEvtSql.setNamedParameter("MENORTEMPO", evt.getMenorTempo());
			insertEvtSql.setNamedParameter("MAIORTEMPO", evt.getMaiorTempo());
			insertEvtSql.setNamedParameter("QTDITENS", evt.getQtdItens());
			insertEvtSql.setNamedParameter("CONTEXTO", evt.getContexto());

			// The row is queued before recursing, which keeps the batch in parent-before-child
			// order.
			insertEvtSql.addBatch();

			// A null child map marks a leaf.
			if (evt.getEvents() != null) {
				saveEvents(processId, evt.getEvents(), insertEvtSql);
			}
		}
	}
	
	/**
	 * Rebuilds one call from a join of its events with its header, in ORDEM order. Because the
	 * join is inner, a call with no event rows returns null, the same as an unknown id.
	 */
	public TelemetryProcess getTelemetryProcess(String processId) throws Exception {
		TelemetryProcess telemetryProcess = null;
		NativeSql nativeSql = null;

		try {

			nativeSql = new NativeSql(wrapper);

			nativeSql.appendSql("SELECT ");
			nativeSql.appendSql(
					"SER.IDSER, SER.CODUSU, SER.DHINICIO AS INICIOSERVICO, SER.DHFIM AS FIMSERVICO, SER.TEMPOTOTAL AS TEMPOTOTALSERVICO, ");
			nativeSql.appendSql(
					"SER.SERVICENAME, SER.RESOURCEID, SER.APPNAME, SER.DHCADASTRO AS DATACADASTROSERVICO, ");
			nativeSql.appendSql(
					"EVT.IDEVT, EVT.IDEVTPAI, EVT.DESCEVENT, EVT.DESCSEQEVENT, EVT.DHINICIO AS INICIOEVENTO, EVT.DHFIM AS FIMEVENTO, ");
			nativeSql.appendSql(
					"EVT.TEMPOTOTAL AS TEMPOTOTALEVENTO, EVT.STATUS, EVT.DHCADASTRO AS DATACADASTROEVENTO, EVT.HASH, EVT.ORDEM, EVT.TEMPOMEDIO, EVT.QTDCHAMADA, EVT.MENORTEMPO, EVT.MAIORTEMPO, EVT.QTDITENS, EVT.CONTEXTO ");
			nativeSql.appendSql("FROM TSISEREVT EVT ");
			nativeSql.appendSql("INNER JOIN TSISER SER ON SER.IDSER = EVT.IDSER ");
			nativeSql.appendSql("WHERE SER.IDSER = :IDSER ");
			nativeSql.appendSql("ORDER BY EVT.ORDEM ");
			nativeSql.setNamedParameter("IDSER", processId);

			ResultSet resultSet = nativeSql.executeQuery();

			while (resultSet.next()) {

				// The header columns repeat on every joined row; only the first row is used to
				// build the process.
				if (telemetryProcess == null) {
					telemetryProcess = new TelemetryProcess(resultSet.getString("IDSER"), resultSet.getBigDecimal("CODUSU"),
							resultSet.getTimestamp("INICIOSERVICO"), resultSet.getTimestamp("FIMSERVICO"),
							getMillisLongFromBigDecimal(resultSet.getBigDecimal("TEMPOTOTALSERVICO")), resultSet.getString("SERVICENAME")
							, resultSet.getString("RESOURCEID"), resultSet.getString("APPNAME"), resultSet.getTimestamp("DATACADASTROSERVICO"));
				}

				// Total times go through getMillisLongFromBigDecimal, so a NULL stays null, while
				// TEMPOMEDIO, QTDCHAMADA and the other getLong columns read a NULL as 0, as JDBC
				// getLong does.
				TelemetryProcessEvent event = new TelemetryProcessEvent(
						resultSet.getString("IDEVT")
						, resultSet.getString("IDEVTPAI")
						, resultSet.getString("DESCSEQEVENT")
						, resultSet.getString("DESCEVENT")
						, resultSet.getTimestamp("INICIOEVENTO")
						, resultSet.getTimestamp("FIMEVENTO")
						, getMillisLongFromBigDecimal(resultSet.getBigDecimal("TEMPOTOTALEVENTO"))
						, resultSet.getString("STATUS")
						, resultSet.getTimestamp("DATACADASTROEVENTO")
						, resultSet.getString("HASH")
						, resultSet.getInt("ORDEM")
						, resultSet.getLong("TEMPOMEDIO")
						, resultSet.getLong("QTDCHAMADA")
						, resultSet.getLong("MENORTEMPO")
						, resultSet.getLong("MAIORTEMPO")
						, resultSet.getLong("QTDITENS")
						, resultSet.getString("CONTEXTO"));
				
				// Events arrive flat in ORDEM order; where each one is placed, and what the false
				// argument selects, is decided inside TelemetryProcess.
				telemetryProcess.addTelemetryProcessEvent(event, false);

			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(nativeSql);
		}

		return telemetryProcess;

	}
	
	/**
	 * Loads a summary header and its summarized events, links events to their parents in memory by
	 * IDEVT and IDEVTPAI, and stores only the top-level events on the returned summary, with
	 * children hanging off them. Returns null when no event row joins the id.
	 */
	public TelemetryProcessResume getTelemetryProcessResume(String processResumeId) throws Exception {
		TelemetryProcessResume telemetryProcessResume = null;
		NativeSql nativeSql = null;

		try {

			nativeSql = new NativeSql(wrapper);

			nativeSql.appendSql(
					"SELECT RESEVT.IDSER, RESEVT.IDEVT, RESEVT.IDEVTPAI, RESEVT.DESCEVENT, ");
			nativeSql.appendSql(
					"RESEVT.QTDCHAMADAS AS QTDCHAMADASEVTRES, RESEVT.TEMPOTOTAL AS TEMPOTOTALEVTRES, RESEVT.TEMPOMEDIO AS TEMPOMEDIOEVTRES, ");
			nativeSql.appendSql(
					"RESEVT.MAIORTEMPO AS MAIORTEMPOEVTRES, RESEVT.MENORTEMPO AS MENORTEMPOEVTRES, RESEVT.DHCADASTRO AS DATACADASTROEVTRES, ");
			nativeSql.appendSql(
					"RESSER.TIPO, RESSER.DIA, RESSER.QTDCHAMADAS AS QTDCHAMADASSERRES, RESSER.TEMPOTOTAL AS TEMPOTOTALSERRES, ");
			nativeSql.appendSql(
					"RESSER.TEMPOMEDIO AS TEMPOMEDIOSERRES, RESSER.MAIORTEMPO AS MAIORTEMPOSERRES, RESSER.MENORTEMPO AS MENORTEMPOSERRES, ");
			nativeSql.appendSql(
					"RESSER.SERVICENAME, RESSER.RESOURCEID, RESSER.APPNAME, RESSER.DHCADASTRO AS DHCADASTROSERRES,RESEVT.HASH, RESEVT.ORDEM, RESEVT.QTDITENS,RESEVT.CONTEXTO ");
			nativeSql.appendSql("FROM TSISEREVTRES RESEVT ");
			nativeSql.appendSql("INNER JOIN TSISERRES RESSER ON RESSER.IDSER = RESEVT.IDSER ");
			nativeSql.appendSql("WHERE RESSER.IDSER = :IDSER ");
			nativeSql.appendSql("ORDER BY RESEVT.ORDEM ");
			nativeSql.setNamedParameter("IDSER", processResumeId);

			ResultSet resultSet = nativeSql.executeQuery();
			// Stands in for a missing parent id so every event has a non-null key in the tree map
			// below, and lets the final pass recognise top-level events by this prefix.
			String rootEventPai = "__telapp_%root@__";
			List<TelemetryProcessEventResume> eventsResume = new ArrayList<TelemetryProcessEventResume>();

			while (resultSet.next()) {

				// Header values repeat on every joined row, so only the first row builds the
				// summary.
				if (telemetryProcessResume == null) {
					telemetryProcessResume = 
							new TelemetryProcessResume(
									resultSet.getString("IDSER"), 
									resultSet.getString("TIPO"),
									new Date(resultSet.getDate("DIA").getTime()),
									resultSet.getLong("QTDCHAMADASSERRES"), 
									resultSet.getLong("TEMPOTOTALSERRES"),
									resultSet.getLong("TEMPOMEDIOSERRES"),
									resultSet.getLong("MAIORTEMPOSERRES"),
									resultSet.getLong("MENORTEMPOSERRES"),
									resultSet.getString("SERVICENAME"), 
									resultSet.getString("RESOURCEID"), 
									resultSet.getString("APPNAME"), 
									resultSet.getTimestamp("DHCADASTROSERRES")
									);
				}

				TelemetryProcessEventResume eventResume = new TelemetryProcessEventResume(
						resultSet.getString("IDSER"), 
						resultSet.getString("IDEVT"),
						resultSet.getString("IDEVTPAI"), 
						resultSet.getString("DESCEVENT"), 
						resultSet.getLong("QTDCHAMADASEVTRES"), 
						resultSet.getLong("TEMPOTOTALEVTRES"), 
						resultSet.getLong("TEMPOMEDIOEVTRES"), 
						resultSet.getLong("MAIORTEMPOEVTRES"),
						resultSet.getLong("MENORTEMPOEVTRES"),
						resultSet.getTimestamp("DATACADASTROEVTRES"),
						resultSet.getString("HASH"),
						resultSet.getInt("ORDEM"),
						resultSet.getLong("QTDITENS"),
						resultSet.getString("CONTEXTO"));

				// Replaced here and set back to null in the final pass, so callers never see the
				// sentinel.
				if (eventResume.getIdEvtPai() == null) {
					eventResume.setIdEvtPai(rootEventPai);
				}

				eventsResume.add(eventResume);
			}
			// Construcao da macro-arvore
			Map<String, List<TelemetryProcessEventResume>> tree = new LinkedHashMap<String, List<TelemetryProcessEventResume>>();

			// Each map key is an event id, and its list holds the event with that id plus every
			// event that names it as parent. Linking from both sides makes the result independent
			// of row order. Trace A (root) then B (parent A): B lands in A's list next to A, and
			// the parents loop adds B to A. Reversed, A's list becomes [B, A], and the children
			// loop adds B to A when A arrives.
			for (TelemetryProcessEventResume eventResume : eventsResume) {

				List<TelemetryProcessEventResume> children = null;
				// Construcao lado esquedo (Aninhamento dos pais com os filhos)
				if (tree.containsKey(eventResume.getIdEvt())) {
					children = tree.get(eventResume.getIdEvt());
					children.add(eventResume);
				} else {
					children = new ArrayList<TelemetryProcessEventResume>();
					children.add(eventResume);
					tree.put(eventResume.getIdEvt(), children);
				}

				// Construcao lado direito (Aninhamento dos filhos com os pais)
				List<TelemetryProcessEventResume> parents = null;
				if (tree.containsKey(eventResume.getIdEvtPai())) {
					parents = tree.get(eventResume.getIdEvtPai());
					parents.add(eventResume);
				} else {
					parents = new ArrayList<TelemetryProcessEventResume>();
					parents.add(eventResume);
					tree.put(eventResume.getIdEvtPai(), parents);
				}

				// Aninha os filhos ao chamado pai
				for (TelemetryProcessEventResume parent : parents) {
					// Only the list entry whose own id equals this event's parent id is the
					// parent; the other entries are siblings already linked.
					if (parent.getIdEvt().equals(eventResume.getIdEvtPai())) {
						parent.addChildren(eventResume);
					}
				}

				for (TelemetryProcessEventResume child : children) {
					// Picks up children read before this event; the event itself is in the list
					// too, but its parent id differs from its own id, so it is passed over.
					if (child.getIdEvtPai().equals(eventResume.getIdEvt())) {
						eventResume.addChildren(child);
					}
				}
			}

			// Top-level events sit both in the sentinel's list and in the list under their own id.
			// The first visit resets the parent to null, so the null check skips the second visit.
			// With no rows the map is empty and the loop never touches the null summary.
			for (List<TelemetryProcessEventResume> evts : tree.values()) {
				for (TelemetryProcessEventResume evtResume : evts) {
					if (evtResume.getIdEvtPai() != null && evtResume.getIdEvtPai().startsWith(rootEventPai)) {
						evtResume.setIdEvtPai(null);
						// Keyed by IDEVT; children are reached only through their parents.
						telemetryProcessResume.getEventsResume().put(evtResume.getIdEvt(), evtResume);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(nativeSql);
		}

		return telemetryProcessResume;

	}
	
	/**
	 * Lists calls for a screen: raw calls (tipo A, labelled ANALÍTICO), daily summaries (tipo C,
	 * CONSOLIDADO), or both joined by UNION ALL when tipo is null. Only null, A and C add a
	 * SELECT. Each filter is added only when its argument has content, and the date range always
	 * closes the WHERE clause, so the clause is never empty.
	 */
	public Collection<Map<String, Object>> getServicosResumos(String serviceName, String descResourceID, JsonArray descEvent
															, String descTela, String tipo, java.sql.Date initialDate, java.sql.Date finalDate) throws Exception {
		NativeSql nativeSql = null;

		try {

			// Blank strings count as absent, so a filter of only spaces is ignored.
			boolean isServiceNameParameter = false;
			if (serviceName != null && !serviceName.trim().isEmpty()) {
				isServiceNameParameter = true;
			}

			boolean isDescResourceID = false;
			if (descResourceID != null && !descResourceID.trim().isEmpty()) {
				isDescResourceID = true;
			}

			boolean isDescEventParameter = false;
			// A JSON array with no elements is treated as no event filter.
			if (descEvent != null && !descEvent.isJsonNull() && descEvent.size() > 0) {
				isDescEventParameter = true;
			}
			
			boolean isDescTelaParameter = false;
			if (descTela != null && !descTela.trim().isEmpty()) {
				isDescTelaParameter = true;
			}

			nativeSql = new NativeSql(wrapper);
			
			// Both halves must list the same columns in the same order for UNION ALL. Columns that
			// only one side has are filled with NULL on the other: the four statistics in this
			// half, NOMEUSU in the summary half.
			if (tipo == null || "A".equals(tipo)) {
				nativeSql.appendSql(
						"SELECT T.IDSER, T.SERVICENAME AS SERVICO, T.RESOURCEID, T.APPNAME, 'ANALÍTICO' AS TIPO, T.DHINICIO AS DATA, ");
				// TELA is the largest control description whose resourceID parameter matches this
				// call's RESOURCEID; MAX keeps the subquery to one value when several controls
				// match.
				nativeSql.appendSql("( ");
					nativeSql.appendSql(
					"SELECT MAX(TCON_.DESCRCONTROLE) FROM TRDPCO TCO_ ");
					nativeSql.appendSql(
							"INNER JOIN TRDCON TCON_ ON TCON_.NUCONTROLE = TCO_.NUCONTROLE ");
					nativeSql.appendSql(
									"WHERE TCO_.NOME = 'resourceID' AND TCO_.VALOR = T.RESOURCEID ");
					nativeSql.appendSql(") AS TELA, ");
				
				// Dialect 0 takes the TO_CHAR form and any other dialect number takes the CONVERT
				// form. Both produce DATA_, a text label, while DATA keeps the raw value for the
				// row map.
				if (entityFacade.getDSDescriptor().getDialect() == 0) {
					nativeSql.appendSql("TO_CHAR(T.DHINICIO,'DD/MM/YYYY HH24:MI:SS') AS DATA_, T.TEMPOTOTAL AS DURACAO, ");
				} else {
					nativeSql.appendSql("CONVERT(CHAR, T.DHINICIO, 103) + ' ' + CONVERT(CHAR, T.DHINICIO, 108) AS DATA_, T.TEMPOTOTAL AS DURACAO, ");
				}
				
				nativeSql.appendSql("NULL AS QTDCHAMADAS, NULL AS TEMPOMEDIO, NULL AS MAIORTEMPO, NULL AS MENORTEMPO, U.NOMEUSU AS NOMEUSU ");
				nativeSql.appendSql("FROM TSISER T ");
				// LEFT JOIN keeps calls whose user code has no TSIUSU row; NOMEUSU is then null.
				nativeSql.appendSql("LEFT JOIN TSIUSU U ON U.CODUSU = T.CODUSU ");
				nativeSql.appendSql("WHERE ");

				// Each clause gets an AND prefix only when something precedes it, so the first
				// filter present opens the clause. For example, with only serviceName and descTela
				// given, it reads "T.SERVICENAME LIKE :SERVICENAME AND EXISTS (...) AND
				// (onlyDate...)".
				StringBuilder where = new StringBuilder();
	
				if (isServiceNameParameter) {
					where.append("T.SERVICENAME LIKE :SERVICENAME ");
				}
				if (isDescResourceID) {
					if (!where.toString().isEmpty()) {
						where.append("AND ");
					}
					where.append("T.RESOURCEID LIKE :RESOURCEID ");
				}
				// Event names go into the SQL text as a literal IN list from getDescInWhere, whose
				// double-quoted items become single-quoted here, so ["Save"] becomes IN ('Save').
				// A call matches when at least one of its events has any listed description.
				if (isDescEventParameter) {
					if (!where.toString().isEmpty()) {
						where.append("AND ");
					}

					where.append("EXISTS ( ");
					where.append("SELECT 1 ");
						where.append("FROM TSISEREVT TE ");
						where.append("WHERE TE.IDSER = T.IDSER AND TE.DESCEVENT IN (")
								.append(getDescInWhere(descEvent).replace("\"", "'")).append(")");
					where.append(") ");
				}
				if (isDescTelaParameter) {
					if (!where.toString().isEmpty()) {
						where.append("AND ");
					}
	
					where.append("EXISTS ( ");
					where.append("SELECT 1 ");
						where.append("FROM TRDPCO TCO ");
						where.append("INNER JOIN TRDCON TCON ON TCON.NUCONTROLE = TCO.NUCONTROLE ");
						where.append("WHERE TCO.NOME = 'resourceID' AND TCO.VALOR = T.RESOURCEID AND TCON.DESCRCONTROLE LIKE :TELA ");
					where.append(") ");
				}
				// The date range is always applied, inclusive at both ends, with onlyDate applied
				// to each side.
				if (!where.toString().isEmpty()) {
					where.append("AND ");
				}
				where.append("(onlyDate(T.DHINICIO) BETWEEN onlyDate(:INITIALDATE) AND onlyDate(:FINALDATE) ) ");
				nativeSql.appendSql(where.toString());
			}
			// Added only when both halves are written, between them.
			if (tipo == null) {
				nativeSql.appendSql("UNION ALL ");
			}
			// Same shape as the raw half but over TSISERRES. DIA replaces DHINICIO, the event
			// filter looks in TSISEREVTRES, the date label has no time part, and NOMEUSU is NULL.
			if (tipo == null || "C".equals(tipo)) {
				nativeSql.appendSql(
						"SELECT TR.IDSER, TR.SERVICENAME AS SERVICO, TR.RESOURCEID, TR.APPNAME, 'CONSOLIDADO' AS TIPO, TR.DIA AS DATA, ");
				nativeSql.appendSql("( ");
				nativeSql.appendSql(
						"SELECT MAX(TCON_.DESCRCONTROLE) FROM TRDPCO TCO_ ");
				nativeSql.appendSql(
						"INNER JOIN TRDCON TCON_ ON TCON_.NUCONTROLE = TCO_.NUCONTROLE ");
				nativeSql.appendSql(
								"WHERE TCO_.NOME = 'resourceID' AND TCO_.VALOR = TR.RESOURCEID ");
				nativeSql.appendSql(") AS TELA, ");
				if (entityFacade.getDSDescriptor().getDialect() == 0) {
					nativeSql.appendSql("TO_CHAR(TR.DIA,'DD/MM/YYYY') AS DATA_, TR.TEMPOTOTAL AS DURACAO, ");					
				} else {
					nativeSql.appendSql("CONVERT(CHAR, TR.DIA, 103) AS DATA_, TR.TEMPOTOTAL AS DURACAO, ");										
				}
				nativeSql.appendSql("TR.QTDCHAMADAS, TR.TEMPOMEDIO, TR.MAIORTEMPO, TR.MENORTEMPO, NULL AS NOMEUSU ");
				nativeSql.appendSql("FROM TSISERRES TR ");
				nativeSql.appendSql("WHERE ");

				StringBuilder whereResumo = new StringBuilder();
				// Parâmetros condicionais
				if (isServiceNameParameter) {
					whereResumo.append("TR.SERVICENAME LIKE :SERVICENAME ");
				}
				if (isDescResourceID) {
					if (!whereResumo.toString().isEmpty()) {
						whereResumo.append("AND ");
					}
					whereResumo.append("TR.RESOURCEID LIKE :RESOURCEID ");
				}
				if (isDescEventParameter) {
					if (!whereResumo.toString().isEmpty()) {
						whereResumo.append("AND ");
					}

					whereResumo.append("EXISTS ( ");
					whereResumo.append("SELECT 1 ");
						whereResumo.append("FROM TSISEREVTRES TRE ");
						whereResumo.append("WHERE TRE.IDSER = TR.IDSER AND TRE.DESCEVENT IN (")
								.append(getDescInWhere(descEvent).replace("\"", "'")).append(")");
					whereResumo.append(") ");
				}
				if (isDescTelaParameter) {
					if (!whereResumo.toString().isEmpty()) {
						whereResumo.append("AND ");
					}
	
					whereResumo.append("EXISTS ( ");
					whereResumo.append("SELECT 1 ");
						whereResumo.append("FROM TRDPCO TCO ");
						whereResumo.append("INNER JOIN TRDCON TCON ON TCON.NUCONTROLE = TCO.NUCONTROLE ");
						whereResumo.append("WHERE TCO.NOME = 'resourceID' AND TCO.VALOR = TR.RESOURCEID AND TCON.DESCRCONTROLE LIKE :TELA ");
					whereResumo.append(") ");
				}
				// Intervalo de data
				if (!whereResumo.toString().isEmpty()) {
					whereResumo.append("AND ");
				}
				whereResumo.append("(onlyDate(TR.DIA) BETWEEN onlyDate(:INITIALDATE) AND onlyDate(:FINALDATE) ) ");
				nativeSql.appendSql(whereResumo.toString());
			}			
			// Parameters are bound once, after both halves are written, so one name serves both
			// halves when tipo is null; each is bound only when its clause was added.
			if (isServiceNameParameter) {
				nativeSql.setNamedParameter("SERVICENAME", getDescLikeWhere(serviceName));
			}
			if (isDescResourceID) {
				nativeSql.setNamedParameter("RESOURCEID", getDescLikeWhere(descResourceID));
			}
			if (isDescTelaParameter) {
				nativeSql.setNamedParameter("TELA", getDescLikeWhere(descTela));
			}
			// Both dates are bound in every case because the range clause is always present.
			nativeSql.setNamedParameter("INITIALDATE", initialDate);
			nativeSql.setNamedParameter("FINALDATE", finalDate);
			
			ResultSet resultSet = nativeSql.executeQuery();

			Collection<Map<String, Object>> dados = new ArrayList<Map<String, Object>>();
			Map<String, Object> linha = null;
			// Each row becomes a map with fixed keys. DATA is epoch milliseconds or null, and each
			// duration appears both raw and as a label from formatMillisElapsedTime.
			while (resultSet.next()) {
				linha = new HashMap<>();
				linha.put("IDSER", resultSet.getString("IDSER"));
				linha.put("SERVICO", resultSet.getString("SERVICO"));
				linha.put("RESOURCEID", resultSet.getString("RESOURCEID"));
				linha.put("APPNAME", resultSet.getString("APPNAME"));
				linha.put("TELA", resultSet.getString("TELA"));
				linha.put("TIPO", resultSet.getString("TIPO"));
				linha.put("DATA", resultSet.getTimestamp("DATA") == null ? null : resultSet.getTimestamp("DATA").getTime());
				linha.put("DATALABEL", resultSet.getString("DATA_"));
				linha.put("NOMEUSU", resultSet.getString("NOMEUSU"));
				linha.put("DURACAO", resultSet.getBigDecimal("DURACAO"));
				linha.put("DURACAOLABEL", formatMillisElapsedTime(getMillisLongFromBigDecimal(resultSet.getBigDecimal("DURACAO"))));

				// QTDCHAMADAS is sent as text, empty when NULL or not above zero; analytic rows
				// select NULL here, so their value is always empty.
				linha.put("QTDCHAMADAS", resultSet.getBigDecimal("QTDCHAMADAS") != null && resultSet.getBigDecimal("QTDCHAMADAS").compareTo(BigDecimal.ZERO) > 0 
						? resultSet.getBigDecimal("QTDCHAMADAS").toString():"");
				
				linha.put("TEMPOMEDIO", resultSet.getBigDecimal("TEMPOMEDIO"));
				linha.put("TEMPOMEDIOLABEL", formatMillisElapsedTime(getMillisLongFromBigDecimal(resultSet.getBigDecimal("TEMPOMEDIO"))));

				linha.put("MAIORTEMPO", resultSet.getBigDecimal("MAIORTEMPO"));
				linha.put("MAIORTEMPOLABEL", formatMillisElapsedTime(getMillisLongFromBigDecimal(resultSet.getBigDecimal("MAIORTEMPO"))));

				linha.put("MENORTEMPO", resultSet.getBigDecimal("MENORTEMPO"));
				linha.put("MENORTEMPOLABEL", formatMillisElapsedTime(getMillisLongFromBigDecimal(resultSet.getBigDecimal("MENORTEMPO"))));
				dados.add(linha);
			}

			return dados;

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(nativeSql);
		}
	}
	
	/**
	 * Lists individual events rather than calls, with the same A/C/null choice between raw and
	 * summarized events and the same AND chaining of optional filters. Compared with
	 * getServicosResumos, the event filter tests each event's own DESCEVENT instead of using
	 * EXISTS, a user-code filter exists only in the raw half, and the raw half's date range uses
	 * the event's DHINICIO while the summary half uses the summary's DIA.
	 */
	public Collection<Map<String, Object>> listarEventos(String serviceName, String descResourceID, String codusu
															, JsonArray descEvent, String descTela, String tipo, java.sql.Date initialDate, java.sql.Date finalDate) throws Exception {
		
		Collection<Map<String, Object>> dados = new ArrayList<>();
		
		NativeSql nativeSql = null;
		// Two builders, since both halves may be written into one statement.
		StringBuilder whereAnalitico = new StringBuilder();
		StringBuilder whereConsolidado = new StringBuilder();
		
		try {

			boolean isServiceNameParameter = false;
			if (serviceName != null && !serviceName.trim().isEmpty()) {
				isServiceNameParameter = true;
			}

			boolean isDescResourceID = false;
			if (descResourceID != null && !descResourceID.trim().isEmpty()) {
				isDescResourceID = true;
			}

			boolean isDescEventParameter = false;
			if (descEvent != null && !descEvent.isJsonNull() && descEvent.size() > 0) {
				isDescEventParameter = true;
			}
			
			boolean isDescTelaParameter = false;
			if (descTela != null && !descTela.trim().isEmpty()) {
				isDescTelaParameter = true;
			}

			// Only null means absent here; an empty or non-numeric codusu reaches new BigDecimal
			// below and throws NumberFormatException.
			boolean isCodusu = false;
			if (codusu != null) {
				isCodusu = true;
			}
			
			nativeSql = new NativeSql(wrapper);
			
			if (tipo == null || "A".equals(tipo)) {
				nativeSql.appendSql(
						"SELECT EVENTO.IDSER, EVENTO.IDEVT, EVENTO.DESCEVENT, EVENTO.CONTEXTO, EVENTO.TEMPOTOTAL, EVENTO.DHCADASTRO, EVENTO.QTDCHAMADA, ");
				nativeSql.appendSql(
						"EVENTO.QTDITENS, EVENTO.MAIORTEMPO, EVENTO.TEMPOMEDIO, EVENTO.MENORTEMPO, T.RESOURCEID, 'ANALÍTICO' AS TIPO, T.APPNAME, T.SERVICENAME, ");
				// DATA comes from the call's start, so every event of one call shows the same
				// date, while the date filter below uses the event's own DHINICIO.
				nativeSql.appendSql("T.DHINICIO AS DATA, U.NOMEUSU AS NOMEUSU, ");
				if (entityFacade.getDSDescriptor().getDialect() == 0) {
					nativeSql.appendSql("TO_CHAR(T.DHINICIO,'DD/MM/YYYY HH24:MI:SS') AS DATA_ ");
				} else {
					nativeSql.appendSql("CONVERT(CHAR, T.DHINICIO, 103) + ' ' + CONVERT(CHAR, T.DHINICIO, 108) AS DATA_ ");
				}
				nativeSql.appendSql("FROM TSISEREVT EVENTO ");
				nativeSql.appendSql("LEFT JOIN TSISER T ON T.IDSER = EVENTO.IDSER ");
				nativeSql.appendSql("LEFT JOIN TSIUSU U ON U.CODUSU = T.CODUSU ");
				nativeSql.appendSql("WHERE ");
	
				if (isServiceNameParameter) {
					whereAnalitico.append("T.SERVICENAME LIKE :SERVICENAME ");
				}
				if (isDescResourceID) {
					if (!whereAnalitico.toString().isEmpty()) {
						whereAnalitico.append("AND ");
					}
					whereAnalitico.append("T.RESOURCEID LIKE :RESOURCEID ");
				}
				if (isDescEventParameter) {
					if (!whereAnalitico.toString().isEmpty()) {
						whereAnalitico.append("AND ");
					}
					// Unlike getServicosResumos, each event row is matched by its own description.
					whereAnalitico.append("EVENTO.DESCEVENT IN (").append(getDescInWhere(descEvent).replace("\"", "'"))
							.append(")");
				}
				if (isCodusu) {
					if (!whereAnalitico.toString().isEmpty()) {
						whereAnalitico.append("AND ");
					}
	
					// Bound below as a BigDecimal built from the codusu string.
					whereAnalitico.append("T.CODUSU = :CODUSU ");
				}
				if (isDescTelaParameter) {
					if (!whereAnalitico.toString().isEmpty()) {
						whereAnalitico.append("AND ");
					}
	
					whereAnalitico.append("EXISTS ( ");
					whereAnalitico.append("SELECT 1 ");
						whereAnalitico.append("FROM TRDPCO TCO ");
						whereAnalitico.append("INNER JOIN TRDCON TCON ON TCON.NUCONTROLE = TCO.NUCONTROLE ");
						whereAnalitico.append("WHERE TCO.NOME = 'resourceID' AND TCO.VALOR = T.RESOURCEID AND TCON.DESCRCONTROLE LIKE :TELA ");
					whereAnalitico.append(") ");
				}
				if (!whereAnalitico.toString().isEmpty()) {
					whereAnalitico.append("AND ");
				}
				whereAnalitico.append("(onlyDate(EVENTO.DHINICIO) BETWEEN onlyDate(:INITIALDATE) AND onlyDate(:FINALDATE) ) ");
				nativeSql.appendSql(whereAnalitico.toString());
			}
			if (tipo == null) {
				nativeSql.appendSql("UNION ALL ");
			}
			if (tipo == null || "C".equals(tipo)) {
				// QTDCHAMADAS is aliased to QTDCHAMADA so both halves expose one column name to
				// the row reader.
				nativeSql.appendSql(
						"SELECT EVENTO.IDSER, EVENTO.IDEVT, EVENTO.DESCEVENT, EVENTO.CONTEXTO, EVENTO.TEMPOTOTAL, EVENTO.DHCADASTRO, EVENTO.QTDCHAMADAS AS QTDCHAMADA, ");
				nativeSql.appendSql(
						"EVENTO.QTDITENS, EVENTO.MAIORTEMPO, EVENTO.TEMPOMEDIO, EVENTO.MENORTEMPO, T.RESOURCEID, 'CONSOLIDADO' AS TIPO, T.APPNAME, T.SERVICENAME, T.DIA AS DATA, ");
				// Summary rows have no user, so NULL keeps the column count equal to the raw half.
				nativeSql.appendSql("NULL AS NOMEUSU, ");
				if (entityFacade.getDSDescriptor().getDialect() == 0) {
					nativeSql.appendSql("TO_CHAR(T.DIA,'DD/MM/YYYY') AS DATA_ ");					
				} else {
					nativeSql.appendSql("CONVERT(CHAR, T.DIA, 103) AS DATA_ ");										
				}
				nativeSql.appendSql("FROM TSISEREVTRES EVENTO ");
				nativeSql.appendSql("LEFT JOIN TSISERRES T ON T.IDSER = EVENTO.IDSER ");
				nativeSql.appendSql("WHERE ");

				// Parâmetros condicionais
				if (isServiceNameParameter) {
					whereConsolidado.append("T.SERVICENAME LIKE :SERVICENAME ");
				}
				if (isDescResourceID) {
					if (!whereConsolidado.toString().isEmpty()) {
						whereConsolidado.append("AND ");
					}
					whereConsolidado.append("T.RESOURCEID LIKE :RESOURCEID ");
				}
				if (isDescEventParameter) {
					if (!whereConsolidado.toString().isEmpty()) {
						whereConsolidado.append("AND ");
					}
					whereConsolidado.append("EVENTO.DESCEVENT IN (").append(getDescInWhere(descEvent).replace("\"", "'"))
							.append(")");
				}
				if (isDescTelaParameter) {
					if (!whereConsolidado.toString().isEmpty()) {
						whereConsolidado.append("AND ");
					}
	
					whereConsolidado.append("EXISTS ( ");
					whereConsolidado.append("SELECT 1 ");
						whereConsolidado.append("FROM TRDPCO TCO ");
						whereConsolidado.append("INNER JOIN TRDCON TCON ON TCON.NUCONTROLE = TCO.NUCONTROLE ");
						whereConsolidado.append("WHERE TCO.NOME = 'resourceID' AND TCO.VALOR = T.RESOURCEID AND TCON.DESCRCONTROLE LIKE :TELA ");
					whereConsolidado.append(") ");
				}
				// Intervalo de data
				if (!whereConsolidado.toString().isEmpty()) {
					whereConsolidado.append("AND ");
				}
				whereConsolidado.append("(onlyDate(T.DIA) BETWEEN onlyDate(:INITIALDATE) AND onlyDate(:FINALDATE) ) ");
				nativeSql.appendSql(whereConsolidado.toString());
			}
				
			if (isServiceNameParameter) {
				nativeSql.setNamedParameter("SERVICENAME", getDescLikeWhere(serviceName));
			}
			if (isDescResourceID) {
				nativeSql.setNamedParameter("RESOURCEID", getDescLikeWhere(descResourceID));
			}
			if (isDescTelaParameter) {
				nativeSql.setNamedParameter("TELA", getDescLikeWhere(descTela));
			}
			if (isCodusu) {
				nativeSql.setNamedParameter("CODUSU", new BigDecimal(codusu));
			}
			nativeSql.setNamedParameter("INITIALDATE", initialDate);
			nativeSql.setNamedParameter("FINALDATE", finalDate);
		
			
			ResultSet resultSet = nativeSql.executeQuery();
			Map<String, Object> linha = null;
			// Times are stored as Long milliseconds with null kept, each with a label from
			// formatMillisElapsedTime; the DHINICIO key is filled from the query's DATA column.
			while (resultSet.next()) {
				linha = new HashMap<>();
				linha.put("IDSER",resultSet.getString("IDSER"));
				linha.put("IDEVT",resultSet.getString("IDEVT"));
				linha.put("DESCEVENT",resultSet.getString("DESCEVENT"));
				linha.put("DHINICIO",resultSet.getTimestamp("DATA") == null ? null : resultSet.getTimestamp("DATA").getTime());
				linha.put("DHINICIOLABEL",resultSet.getString("DATA_"));
				linha.put("TEMPOTOTAL",getMillisLongFromBigDecimal(resultSet.getBigDecimal("TEMPOTOTAL")));
				linha.put("TEMPOTOTALLABEL", formatMillisElapsedTime(getMillisLongFromBigDecimal(resultSet.getBigDecimal("TEMPOTOTAL"))));
				linha.put("DHCADASTRO",resultSet.getTimestamp("DHCADASTRO") == null ? null :  resultSet.getTimestamp("DHCADASTRO").getTime());
				linha.put("TEMPOMEDIO", getMillisLongFromBigDecimal(resultSet.getBigDecimal("TEMPOMEDIO")));
				linha.put("TEMPOMEDIOLABEL", formatMillisElapsedTime(getMillisLongFromBigDecimal(resultSet.getBigDecimal("TEMPOMEDIO"))));
				linha.put("MENORTEMPO", getMillisLongFromBigDecimal(resultSet.getBigDecimal("MENORTEMPO"))); 
				linha.put("MENORTEMPOLABEL", formatMillisElapsedTime(getMillisLongFromBigDecimal(resultSet.getBigDecimal("MENORTEMPO"))));
				linha.put("MAIORTEMPO", getMillisLongFromBigDecimal(resultSet.getBigDecimal("MAIORTEMPO")));
				linha.put("MAIORTEMPOLABEL", formatMillisElapsedTime(getMillisLongFromBigDecimal(resultSet.getBigDecimal("MAIORTEMPO"))));
				linha.put("QTDITENS",resultSet.getBigDecimal("QTDITENS"));
				linha.put("CONTEXTO",resultSet.getString("CONTEXTO"));
				linha.put("TIPO",resultSet.getString("TIPO"));
				// The count is the BigDecimal when above zero and the Integer 0 otherwise, so the
				// type of this map value depends on the row.
				linha.put("QTDCHAMADA", resultSet.getBigDecimal("QTDCHAMADA") != null && resultSet.getBigDecimal("QTDCHAMADA").compareTo(BigDecimal.ZERO) > 0 
						? resultSet.getBigDecimal("QTDCHAMADA") : 0);
				linha.put("NOMEUSU",resultSet.getString("NOMEUSU"));
				linha.put("NOMEUSU",resultSet.getString("NOMEUSU"));				
				
				// Time per item is added only when QTDITENS is neither NULL nor zero, which also
				// keeps the division from dividing by zero. For example, TEMPOTOTAL 5000 over
				// QTDITENS 4 gives 1250, labelled "1s 250ms"; longValue cuts off any fraction.
				if (!BigDecimalUtil.isNullOrZero(resultSet.getBigDecimal("QTDITENS"))) {
					linha.put("TEMPOPORITEM", formatMillisElapsedTime(getMillisLongFromBigDecimal(
							BigDecimalUtil.divide(BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("TEMPOTOTAL")),
									BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("QTDITENS"))))));
				}

				linha.put("RESOURCEID",resultSet.getString("RESOURCEID"));
				linha.put("APPNAME",resultSet.getString("APPNAME"));
				linha.put("SERVICENAME",resultSet.getString("SERVICENAME"));
				
				dados.add(linha);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(nativeSql);
		}
		return dados;
	}
	
	/**
	 * Keeps null as null, so a missing duration later yields an empty label; otherwise any
	 * fraction is truncated, so 1250.9 becomes 1250.
	 */
	private Long getMillisLongFromBigDecimal(BigDecimal tempo) {
		if (tempo == null) {
			return null;
		}
		
		return tempo.longValue();
	}

	/**
	 * Picks the largest unit reached and prints each smaller unit after it as the remainder left
	 * by the unit above. Trace 3725042: 1 hour gives "1hr ", 62 total minutes minus 60 gives "2m
	 * ", 3725 total seconds minus 3720 gives "5s ", and 42 ms remain, giving "1hr 2m 5s 42ms".
	 * Null yields an empty string; anything under 1000, including 0 and negatives, prints as plain
	 * ms.
	 */
	public static String formatMillisElapsedTime(Long milliseconds) {
		
		StringBuilder resultFormat = new StringBuilder();

		if (milliseconds == null) {
			return resultFormat.toString();
		}
		
		if (milliseconds >= 3600000) { // Maior ou igual a 1 hora (milissegundos)
			// Horas
			long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
			// The plural suffix applies only above one hour: 1 gives "1hr " and 2 gives "2hrs ".
			// Hours are not capped at 24, so longer spans show as large hour counts.
			resultFormat.append(hours).append("hr").append(hours > 1 ? "s " : " ");			
			// Minutos
			long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS
					.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds));
			resultFormat.append(minutes).append("m ");
			// Segundos
			long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES
					.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
			resultFormat.append(seconds).append("s ");
			// Milisegundos
			long milliseconds_ = milliseconds - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(milliseconds));
			resultFormat.append(milliseconds_).append("ms");
		} else if (milliseconds >= 60000) { // Maior ou igual a 1 minuto (milissegundos)
			// Minutos
			long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
			resultFormat.append(minutes).append("m ");
			// Segundos
			long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES
					.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
			resultFormat.append(seconds).append("s ");
			// Milisegundos
			long milliseconds_ = milliseconds - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(milliseconds));
			resultFormat.append(milliseconds_).append("ms");
		} else if (milliseconds >= 1000) { // Maior ou igual a 1 segundo (milissegundos)
			// Segundos
			long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
			resultFormat.append(seconds).append("s ");
			
			// Milisegundos
			long milliseconds_ = milliseconds - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(milliseconds));
			resultFormat.append(milliseconds_).append("ms");
		} else {
			resultFormat.append(milliseconds).append("ms");
		}
		
		return resultFormat.toString();
	}

	/**
	 * Turns the JSON array into the comma-separated items of an SQL IN list, each string item in
	 * double quotes that callers swap for single quotes. JSON null items are written as the bare
	 * word null. Trace ["Save", "O'x"]: the result is "Save", "O''x", which callers turn into
	 * 'Save', 'O''x'.
	 */
	private String getDescInWhere(JsonArray descEvent) {
		StringBuilder retorno = new StringBuilder();
		for (int i = 0; i < descEvent.size(); i++) {
			if (descEvent.get(i).isJsonNull()) {
				retorno.append(descEvent.get(i).toString());
			} else {
				// Quotes are doubled so the literal stays closed once callers turn double quotes into single ones
				retorno.append("\"")
						.append(descEvent.get(i).getAsString().replace("'", "''").replace("\"", "\"\""))
						.append("\"");
			}
			// No separator after the last item.
			if (descEvent.size() - 1 != i) {
				retorno.append(", ");
			}
		}
		return retorno.toString();
	}

	/**
	 * Builds a contains-pattern for LIKE: each whitespace character becomes %, and % is added at
	 * either end unless already there. For example, "nota fiscal" gives "%nota%fiscal%" and " abc"
	 * gives "%abc%". Null stays null; every caller shown passes only text that is not blank.
	 */
	private String getDescLikeWhere(String desc) {
		String descLikeWhere = null;
		if (desc != null) {
			descLikeWhere = desc.replaceAll("\\s", "%");

			if (!descLikeWhere.startsWith("%")) {
				descLikeWhere = "%" + descLikeWhere;
			}
			if (!descLikeWhere.endsWith("%")) {
				descLikeWhere += "%";
			}
		}
		return descLikeWhere;
	}
	
	/**
	 * Returns at most the first maxLength characters, or the whole value when it is shorter, so
	 * 130 characters with a limit of 100 give the first 100. A null value throws
	 * NullPointerException.
	 */
	private String getMinLengthValue(String value, int maxLength) {
		return value.substring(0, Math.min(value.length(), maxLength));
	}
	
	/**
	 * Summarizes raw calls started on or before the given day into one tipo D TSISERRES row per
	 * service name, app, resource and day, holding call count and sum, average, max and min of
	 * TEMPOTOTAL. It then writes that group's events through groupServiceEventsV2 and
	 * insertProcessEventResumeV2. Each group gets a fresh id from UIDGenerator, which its
	 * summarized events carry as IDSER. Nothing is deleted, so running it twice over the same days
	 * inserts the groups again; running cleanServEvent first with the same date would leave
	 * nothing to summarize.
	 */
	public void searchEvents(Timestamp dateCleanServEvent) throws Exception {
		NativeSql nativeSql = null;

		nativeSql = new NativeSql(wrapper);

		nativeSql.appendSql(" SELECT ");
		// COUNT(IDSER) is the number of calls in the group; the other aggregates are taken over
		// TEMPOTOTAL.
		nativeSql.appendSql(
				" SERVICENAME, APPNAME, onlyDate(DHINICIO) AS DHINICIO, RESOURCEID, AVG(TEMPOTOTAL) AS TEMPOMEDIO, COUNT(IDSER) AS QTDCHAMADAS, MAX(TEMPOTOTAL) AS MAXTEMPOTOTAL, MIN(TEMPOTOTAL) AS TEMPOTOTALMIN, SUM(TEMPOTOTAL) AS TEMPOTOTAL ");

		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql(" TSISER ");
		nativeSql.appendSql(" WHERE ");
		
		nativeSql.appendSql(" onlyDate(DHINICIO) <= onlyDate(:DIANTERIOR) ");
		nativeSql.appendSql(" GROUP BY ");
		nativeSql.appendSql(" SERVICENAME, APPNAME, onlyDate(DHINICIO), RESOURCEID ");
		nativeSql.setNamedParameter("DIANTERIOR", dateCleanServEvent);

		ResultSet resultSet = nativeSql.executeQuery();

		while (resultSet.next()) {
			TelemetryProcessResume processResume = new TelemetryProcessResume();
			
			String idSer = UIDGenerator.getNextID();
			
			processResume.setIdSer(idSer);
			// TEMPOTOTAL here is the group's SUM, read as text and parsed as a long.
			processResume.setTempoTotal(Long.parseLong(resultSet.getString("TEMPOTOTAL")));
			processResume.setServiceName(resultSet.getString("SERVICENAME"));
			processResume.setAppName(resultSet.getString("APPNAME"));
			processResume.setResourceID(resultSet.getString("RESOURCEID"));
			processResume.setQtdChamadas(resultSet.getLong("QTDCHAMADAS"));
			processResume.setTempoMedio(resultSet.getLong("TEMPOMEDIO"));
			processResume.setMaiorTempo(resultSet.getLong("MAXTEMPOTOTAL"));
			processResume.setMenorTempo(resultSet.getLong("TEMPOTOTALMIN"));
			// Every summary built here gets tipo D.
			processResume.setTipo("D");
			processResume.setDia(resultSet.getDate("DHINICIO"));
			processResume.setDHCadastro(new Timestamp(System.currentTimeMillis()));
			
			insertProcessResume(processResume);
			
			// The group's own keys and day are passed back so the event query selects the same
			// calls as this group; the day is rebuilt as a Timestamp from the SQL date.
			List<TelemetryProcessEventResume> events = groupServiceEventsV2(idSer, resultSet.getString("SERVICENAME"), 
					resultSet.getString("RESOURCEID"), resultSet.getString("APPNAME"), new Timestamp(resultSet.getDate("DHINICIO").getTime()));
			insertProcessEventResumeV2(events);
		}		
	}
	
	/**
	 * Inserts summarized events with one statement per row and recurses into each event's child
	 * list, so a tree is written parent before children. Each statement is released in its own
	 * finally block after its subtree has been written.
	 */
	protected void insertProcessEventResume(List<TelemetryProcessEventResume> eventsResume) throws Exception {
		for (TelemetryProcessEventResume eventResume : eventsResume) {	
			NativeSql insertEventSql = null;
			try {						
				insertEventSql = new NativeSql(wrapper);
				insertEventSql.appendSql("INSERT INTO TSISEREVTRES");
				insertEventSql.appendSql(
						"(IDSER, IDEVT, IDEVTPAI, DESCEVENT, QTDCHAMADAS, TEMPOTOTAL, TEMPOMEDIO, MAIORTEMPO, MENORTEMPO, DHCADASTRO, HASH, ORDEM, QTDITENS, CONTEXTO)");
				
				insertEventSql.appendSql("VALUES");
				insertEventSql.appendSql(
						"(:IDSER, :IDEVT, :IDEVTPAI, :DESCEVENT, :QTDCHAMADAS, :TEMPOTOTAL, :TEMPOMEDIO, :MAIORTEMPO, :MENORTEMPO, :DHCADASTRO, :HASH, :ORDEM, :QTDITENS, :CONTEXTO)");

				Timestamp dhCadastro = eventResume.getDhCadastro();
				insertEventSql.setNamedParameter("IDSER", eventResume.getIdSer());
				insertEventSql.setNamedParameter("IDEVT", eventResume.getIdEvt());
				insertEventSql.setNamedParameter("IDEVTPAI", eventResume.getIdEvtPai());
				insertEventSql.setNamedParameter("DESCEVENT", eventResume.getDescEvent());
				insertEventSql.setNamedParameter("QTDCHAMADAS", eventResume.getQtdChamadas());
				insertEventSql.setNamedParameter("TEMPOTOTAL", eventResume.getTempoTotal());
				insertEventSql.setNamedParameter("TEMPOMEDIO", eventResume.getTempoMedio());
				insertEventSql.setNamedParameter("MAIORTEMPO", eventResume.getMaiorTempo());
				insertEventSql.setNamedParameter("MENORTEMPO", eventResume.getMenorTempo());		
				insertEventSql.setNamedParameter("DHCADASTRO", dhCadastro);
				insertEventSql.setNamedParameter("HASH", eventResume.getHash());
				insertEventSql.setNamedParameter("ORDEM", eventResume.getOrdem());
				insertEventSql.setNamedParameter("QTDITENS", eventResume.getQtdItens());
				insertEventSql.setNamedParameter("CONTEXTO", eventResume.getContexto());
				insertEventSql.executeUpdate();
				
				insertProcessEventResume(eventResume.getEventsResume());
				
			} catch(Exception e) {
				throw e;
			} finally {
				NativeSql.releaseResources(insertEventSql);
			}			
		}
	}
	
	/**
	 * Writes a flat list with one reused statement, queued in groups of 5, and flushes the
	 * remainder after the loop. Child lists are not followed, so parent links must already be in
	 * IDEVTPAI, as groupServiceEventsV2 sets them.
	 */
	protected void insertProcessEventResumeV2(List<TelemetryProcessEventResume> eventsResume) throws Exception {
		NativeSql insertEventSql = null;
		try {
			insertEventSql = new NativeSql(wrapper);
			insertEventSql.appendSql("INSERT INTO TSISEREVTRES");
			insertEventSql.appendSql("(IDSER, IDEVT, IDEVTPAI, DESCEVENT, QTDCHAMADAS, TEMPOTOTAL, ");
			insertEventSql.appendSql("TEMPOMEDIO, MAIORTEMPO, MENORTEMPO, DHCADASTRO, HASH, ORDEM, QTDITENS, CONTEXTO)");
			insertEventSql.appendSql("VALUES");
			insertEventSql.appendSql("(:IDSER, :IDEVT, :IDEVTPAI, :DESCEVENT, :QTDCHAMADAS, :TEMPOTOTAL, ");
			insertEventSql
					.appendSql(":TEMPOMEDIO, :MAIORTEMPO, :MENORTEMPO, :DHCADASTRO, :HASH, :ORDEM, :QTDITENS, :CONTEXTO)");
			insertEventSql.setReuseStatements(true);
			insertEventSql.setBatchUpdateSize(5);

			for (TelemetryProcessEventResume eventResume : eventsResume) {
				// Clears the previous row's values, since the statement is shared by every row.
				insertEventSql.cleanParameters();
				insertEventSql.setNamedParameter("IDSER", eventResume.getIdSer());
				insertEventSql.setNamedParameter("IDEVT", eventResume.getIdEvt());
				insertEventSql.setNamedParameter("IDEVTPAI", eventResume.getIdEvtPai());
				insertEventSql.setNamedParameter("DESCEVENT", eventResume.getDescEvent());
				insertEventSql.setNamedParameter("QTDCHAMADAS", eventResume.getQtdChamadas());
				insertEventSql.setNamedParameter("TEMPOTOTAL", eventResume.getTempoTotal());
				insertEventSql.setNamedParameter("TEMPOMEDIO", eventResume.getTempoMedio());
				insertEventSql.setNamedParameter("MAIORTEMPO", eventResume.getMaiorTempo());
				insertEventSql.setNamedParameter("MENORTEMPO", eventResume.getMenorTempo());
				insertEventSql.setNamedParameter("DHCADASTRO", eventResume.getDhCadastro());
				insertEventSql.setNamedParameter("HASH", eventResume.getHash());
				insertEventSql.setNamedParameter("ORDEM", eventResume.getOrdem());
				insertEventSql.setNamedParameter("QTDITENS", eventResume.getQtdItens());
				insertEventSql.setNamedParameter("CONTEXTO", eventResume.getContexto());

				insertEventSql.addBatch();
			}
			insertEventSql.flushBatchTail();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(insertEventSql);
		}
	}
	
	/**
	 * Writes one summary header; DHCADASTRO is not among its columns.
	 */
	protected void insertProcessResume(TelemetryProcessResume processResume) throws Exception {
		NativeSql insertProcessSql = null;
		try {
			insertProcessSql = new NativeSql(wrapper);
			insertProcessSql.appendSql("INSERT INTO TSISERRES");
			insertProcessSql.appendSql(
					"(IDSER, TIPO, DIA, QTDCHAMADAS, TEMPOTOTAL, TEMPOMEDIO, MAIORTEMPO, MENORTEMPO, SERVICENAME, RESOURCEID, APPNAME)");
			insertProcessSql.appendSql("VALUES");
			insertProcessSql.appendSql(
					"(:IDSER, :TIPO, :DIA, :QTDCHAMADAS, :TEMPOTOTAL, :TEMPOMEDIO, :MAIORTEMPO, :MENORTEMPO, :SERVICENAME, :RESOURCEID, :APPNAME)");
			insertProcessSql.setNamedParameter("IDSER", processResume.getIdSer());
			insertProcessSql.setNamedParameter("TIPO", processResume.getTipo());
			insertProcessSql.setNamedParameter("DIA", processResume.getDia());
			insertProcessSql.setNamedParameter("QTDCHAMADAS", processResume.getQtdChamadas());
			insertProcessSql.setNamedParameter("TEMPOTOTAL", processResume.getTempoTotal());
			insertProcessSql.setNamedParameter("TEMPOMEDIO", processResume.getTempoMedio());
			insertProcessSql.setNamedParameter("MAIORTEMPO", processResume.getMaiorTempo());
			insertProcessSql.setNamedParameter("MENORTEMPO", processResume.getMenorTempo());
			insertProcessSql.setNamedParameter("SERVICENAME", processResume.getServiceName());
			insertProcessSql.setNamedParameter("RESOURCEID", processResume.getResourceID());
			insertProcessSql.setNamedParameter("APPNAME", processResume.getAppName());
			insertProcessSql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(insertProcessSql);
		}
	}
	
	/**
	 * Aggregates the events of all raw calls that match one summary group (service name, resource,
	 * app and day) into one row per event HASH, DESCEVENT, CONTEXTO and parent HASH. Each distinct
	 * hash gets a generated id so parent links carry over as IDEVTPAI. Rows come back ordered by
	 * their smallest ORDEM.
	 */
	private List<TelemetryProcessEventResume> groupServiceEventsV2(String idService, String serviceName, String resourceId, 
			String appName, Timestamp data) throws Exception {

		NativeSql nativeSql = null;

		ResultSet rs = null;

		List<TelemetryProcessEventResume> evtResumes = new ArrayList<TelemetryProcessEventResume>();

		try {
			Map<String, String> ids = new HashMap<String, String>();
			
			nativeSql = new NativeSql(wrapper);
			nativeSql.appendSql("SELECT  ");
			// The average is total time over total call count, with a NULL count treated as one
			// call. For example, rows of 300 ms (count NULL) and 500 ms (count 3) give 800 / 4 =
			// 200.
			nativeSql.appendSql(
					"	(SUM(EVT.TEMPOTOTAL) /  SUM(CASE WHEN EVT.QTDCHAMADA IS NULL THEN 1 ELSE EVT.QTDCHAMADA END)) AS TEMPOMEDIO, ");
			nativeSql.appendSql("	SUM(EVT.TEMPOTOTAL) AS TEMPOTOTAL, ");
			nativeSql.appendSql("	MAX(EVT.MAIORTEMPO) AS MAIORTEMPO, ");
			nativeSql.appendSql("	MIN(EVT.MENORTEMPO) AS MENORTEMPO, ");
			nativeSql.appendSql(
					"	SUM(CASE WHEN EVT.QTDCHAMADA IS NULL THEN 1 ELSE EVT.QTDCHAMADA END) AS QTDCHAMADA, ");
			nativeSql.appendSql("	SUM(EVT.QTDITENS) AS QTDITENS, "); 
			nativeSql.appendSql("	EVT.HASH, ");
			nativeSql.appendSql("	EVT.DESCEVENT, ");
			nativeSql.appendSql("	EVTPAI.HASH AS HASHPAI, ");
			nativeSql.appendSql("	MIN(EVT.ORDEM) AS ORDEM, ");
			nativeSql.appendSql("	EVT.CONTEXTO ");
			nativeSql.appendSql("FROM  ");
			nativeSql.appendSql("	TSISEREVT EVT ");
			// The self-join finds each event's parent row through IDEVTPAI so grouping can use the
			// parent's HASH; root events get a NULL HASHPAI and form their own groups.
			nativeSql.appendSql("LEFT JOIN ");
			nativeSql.appendSql("	TSISEREVT EVTPAI ");
			nativeSql.appendSql("	ON EVTPAI.IDEVT = EVT.IDEVTPAI  ");
			nativeSql.appendSql("INNER JOIN ");
			nativeSql.appendSql("	TSISER SER ");
			nativeSql.appendSql("	ON SER.IDSER = EVT.IDSER  ");
			nativeSql.appendSql("WHERE ");
			
			nativeSql.appendSql("   nullValue(SER.SERVICENAME, 0) = nullValue(:SERVICENAME, 0) ");
			nativeSql.appendSql("   AND nullValue(SER.RESOURCEID, 0) = nullValue(:RESOURCEID, 0) ");
			nativeSql.appendSql("   AND nullValue(SER.APPNAME, 0) = nullValue(:APPNAME, 0) ");
			nativeSql.appendSql("   AND onlyDate(SER.DHINICIO) = onlyDate(:DHINICIO) ");
			
			nativeSql.appendSql("GROUP BY  ");
			nativeSql.appendSql("   EVT.HASH,  ");
			nativeSql.appendSql("   EVT.DESCEVENT,  ");
			nativeSql.appendSql("   EVT.CONTEXTO,  ");
			nativeSql.appendSql("   EVTPAI.HASH  ");
			nativeSql.appendSql("ORDER BY  ");
			nativeSql.appendSql("   ORDEM  ");

			nativeSql.setNamedParameter("SERVICENAME", serviceName);
			nativeSql.setNamedParameter("RESOURCEID", resourceId);
			nativeSql.setNamedParameter("APPNAME", appName);
			nativeSql.setNamedParameter("DHINICIO", data);

			rs = nativeSql.executeQuery();

			while (rs.next()) {
				TelemetryProcessEventResume evt = new TelemetryProcessEventResume();
				
				// One id per hash within a single call of this method: a hash seen again, under
				// another parent or earlier as someone's parent, reuses its id.
				String id = ids.get(rs.getString("HASH"));
				if (id == null) {
					id = UIDGenerator.getNextID();
					ids.put(rs.getString("HASH"), id);
				}
				evt.setIdEvt(id);
				
				// A parent hash not yet seen gets its id now. When the parent's own row is read
				// later, the lookup above returns that same id, so the link holds regardless of
				// row order.
				String hashPai = rs.getString("HASHPAI");
				if (hashPai != null) {
					String idPai = ids.get(hashPai);
					if (idPai == null) {
						idPai = UIDGenerator.getNextID();
						ids.put(rs.getString("HASHPAI"), idPai);
					}
					evt.setIdEvtPai(idPai);	
				}
				
				evt.setIdSer(idService);
				evt.setQtdChamadas(rs.getLong("QTDCHAMADA"));
				evt.setTempoTotal(rs.getLong("TEMPOTOTAL"));
				evt.setTempoMedio(rs.getLong("TEMPOMEDIO"));
				evt.setMaiorTempo(rs.getLong("MAIORTEMPO"));
				evt.setMenorTempo(rs.getLong("MENORTEMPO"));
				evt.setQtdItens(rs.getLong("QTDITENS"));
				evt.setDescEvent(rs.getString("DESCEVENT"));
				evt.setHash(rs.getString("HASH"));
				evt.setDhCadastro(new Timestamp(System.currentTimeMillis()));
				evt.setOrdem(rs.getInt("ORDEM"));
				evt.setContexto(rs.getString("CONTEXTO"));
				
				evtResumes.add(evt);
			}

		} finally {
			// Result set and statement are closed even when the query or a read throws; the
			// exception still passes to the caller.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nativeSql);
		}

		return evtResumes;
	}

	/**
	 * Deletes raw events first because their delete finds its calls through TSISER; removing the
	 * calls first would leave that subquery empty and the events in place.
	 */
	public void cleanServEvent(Timestamp dateCleanServEvent) throws Exception {
		deleteEvent(dateCleanServEvent);
		deleteServ(dateCleanServEvent);
	}

	/**
	 * Removes events of calls started on or before the given day, with onlyDate applied to both
	 * sides.
	 */
	private void deleteEvent(Timestamp dateCleanServEvent) throws Exception {
		NativeSql nativeSql = null;

		nativeSql = new NativeSql(wrapper);

		nativeSql.appendSql(" DELETE ");
		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql(" TSISEREVT ");
		nativeSql.appendSql(" WHERE ");
		
		nativeSql.appendSql(" IDSER IN (SELECT T.IDSER FROM TSISER T WHERE onlyDate(T.DHINICIO) <= onlyDate(:DATECLEAN)) ");
		
		nativeSql.setNamedParameter("DATECLEAN", dateCleanServEvent);
		// Printed to standard output without a trailing newline.
		System.out.print("[TELPRO] - Deletando eventos: " + dateCleanServEvent);
		nativeSql.executeUpdate();
	}

	/**
	 * Uses the same date test as deleteEvent, so the two together clear one day range.
	 */
	private void deleteServ(Timestamp dateCleanServEvent) throws Exception {
		NativeSql nativeSql = null;

		nativeSql = new NativeSql(wrapper);

		nativeSql.appendSql(" DELETE ");
		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql(" TSISER ");
		nativeSql.appendSql(" WHERE ");
		nativeSql.appendSql(" onlyDate(DHINICIO) <= onlyDate(:DATECLEAN) ");
		nativeSql.setNamedParameter("DATECLEAN", dateCleanServEvent);
		System.out.print("[TELPRO] - Deletando servicos: " + dateCleanServEvent);
		nativeSql.executeUpdate();
	}

	/**
	 * Same order as cleanServEvent: summarized events are found through TSISERRES, so they are
	 * deleted before the headers.
	 */
	public void cleanServEventResume(Timestamp dateCleanServEventResume) throws Exception {
		deleteEventResume(dateCleanServEventResume);
		deleteServResume(dateCleanServEventResume);
	}

	/**
	 * Removes summary headers whose DIA is on or before the given day.
	 */
	private void deleteServResume(Timestamp dateCleanServEventResume) throws Exception {
		NativeSql nativeSql = null;

		nativeSql = new NativeSql(wrapper);

		nativeSql.appendSql(" DELETE ");
		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql(" TSISERRES ");
		nativeSql.appendSql(" WHERE ");
		
		nativeSql.appendSql(" onlyDate(DIA) <= onlyDate(:DATECLEAN) ");
		System.out.print("[TELPRO] - Deletando resumos: " + dateCleanServEventResume);
		nativeSql.setNamedParameter("DATECLEAN", dateCleanServEventResume);

		nativeSql.executeUpdate();
	}

	/**
	 * Removes summarized events whose header DIA is on or before the given day.
	 */
	private void deleteEventResume(Timestamp dateCleanServEventResume) throws Exception {
		NativeSql nativeSql = null;

		nativeSql = new NativeSql(wrapper);

		nativeSql.appendSql(" DELETE ");
		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql(" TSISEREVTRES ");
		nativeSql.appendSql(" WHERE ");

		nativeSql.appendSql(" IDSER IN (SELECT T.IDSER FROM TSISERRES T WHERE onlyDate(T.DIA) <= onlyDate(:DATECLEAN)) ");

		System.out.print("[TELPRO] - Deletando eventos resumidos: " + dateCleanServEventResume);
		nativeSql.setNamedParameter("DATECLEAN", dateCleanServEventResume);
		nativeSql.executeUpdate();
	}
	
	/**
	 * Merges a flat event map into a new map in which events with equal description and context
	 * are combined by validateSameEvent. The input keys are dropped and each kept event gets a new
	 * id from UIDGenerator; child maps are not visited.
	 */
	private Map<String, TelemetryProcessEvent> processEvents(final Map<String, TelemetryProcessEvent> events) {
		Map<String, TelemetryProcessEvent> returnEvt = new HashMap<String, TelemetryProcessEvent>();
		
		for (Entry<String, TelemetryProcessEvent> entry : events.entrySet()) {
			TelemetryProcessEvent evt = entry.getValue();
			returnEvt = validateSameEvent(returnEvt, evt);
		}
		return returnEvt;
	}

	/**
	 * Merges entry into a stored event with the same description and context, or adds it under a
	 * new id when none matches. A merge keeps the earlier start, the later end, and the smaller
	 * minimum and larger maximum, and sums total time, calls and items with null counted as 0. For
	 * example, totals 300 and 200 give 500, and calls 1 and null give 1. The map is changed in
	 * place and returned.
	 */
	private Map<String, TelemetryProcessEvent> validateSameEvent(Map<String, TelemetryProcessEvent> events, TelemetryProcessEvent entry) {
		// Se não existe evento, cadastra.
		if (events.size() == 0) {
			events.put(UIDGenerator.getNextID(), entry);
			return events;
		}
		
		// Se já existe um evento igual, pega a hora minima e somatoria do tempo total
		boolean hasEqual = false;
		for (Entry<String, TelemetryProcessEvent> event : events.entrySet()) {
			TelemetryProcessEvent evt = event.getValue();

			if (evt.getDescEvent().equals(entry.getDescEvent())
					&& evt.getContexto().equals(entry.getContexto())) {
				
				evt.setDhInicio(evt.getDhInicio().before(entry.getDhInicio()) ? evt
						.getDhInicio() : entry.getDhInicio());
				evt.setDhFim(evt.getDhFim().after(entry.getDhFim()) ? evt
						.getDhFim() : entry.getDhFim());
				evt.setTempoTotal(
						(evt.getTempoTotal() == null ? 0 : evt.getTempoTotal()) + (entry.getTempoTotal() == null ? 0 : entry.getTempoTotal()));
				evt.setQtdChamada(
						(evt.getQtdChamada() == null ? 0 : evt.getQtdChamada()) + (entry.getQtdChamada() == null ? 0 : entry.getQtdChamada()));
				// A null stored minimum or maximum is replaced by the entry's value.
				evt.setMenorTempo(evt.getMenorTempo() != null && evt.getMenorTempo() < entry.getMenorTempo() ? evt.getMenorTempo() : entry.getMenorTempo());
				evt.setMaiorTempo(evt.getMaiorTempo() != null && evt.getMaiorTempo() > entry.getMaiorTempo() ? evt.getMaiorTempo() : entry.getMaiorTempo());
				evt.setQtdItens((evt.getQtdItens() == null ? 0 : evt.getQtdItens()) + (entry.getQtdItens() == null ? 0 : entry.getQtdItens()));
				event.setValue(evt);
				
				hasEqual = true;
			}
		}
		
		if (!hasEqual) {
			events.put(UIDGenerator.getNextID(), entry);
		}
		return events;
	}

	/**
	 * Builds a navigation tree from the distinct event descriptions in raw events, summarized
	 * events or both (tipo A, C or null), optionally filtered by a LIKE pattern with upperText
	 * applied to both sides. Each description is split on "@" into a path, and each segment is
	 * placed one level deeper than the last. Uses the JdbcWrapper argument, not the field.
	 */
	public List<Parent> buildEventTree(JdbcWrapper jdbc, String tipo, String pesquisaDescEvent) throws Exception {
		NativeSql sql = null;
		ResultSet sqlResult = null;
		List<Parent> tree = new ArrayList<Parent>();
		
		try{
			
			sql = new NativeSql(jdbc);
			
			boolean isPesquisaDescEvent = false;
			if (pesquisaDescEvent != null && !pesquisaDescEvent.trim().isEmpty()) {
				isPesquisaDescEvent = true;
			}
			
			if (tipo == null || "A".equals(tipo)) {
				sql.appendSql("SELECT DISTINCT(DESCEVENT) AS DESCEVENT FROM TSISEREVT ");
				
				if (isPesquisaDescEvent) {
					sql.appendSql("WHERE upperText(DESCEVENT) LIKE upperText(:DESCEVENT) ");
				}
			}
			
			if (tipo == null) {
				// With UNION ALL a description present in both tables comes back twice;
				// createChild skips text that already exists in its list, so the tree does not
				// change.
				sql.appendSql("UNION ALL ");
			}
			
			if (tipo == null || "C".equals(tipo)) {
				sql.appendSql("SELECT DISTINCT(DESCEVENT) AS DESCEVENT FROM TSISEREVTRES ");
				
				if (isPesquisaDescEvent) {
					sql.appendSql("WHERE upperText(DESCEVENT) LIKE upperText(:DESCEVENT) ");
				}
			}
			
			if (isPesquisaDescEvent) {
				sql.setNamedParameter("DESCEVENT", getDescLikeWhere(pesquisaDescEvent));
			}
			
			sqlResult = sql.executeQuery();
			
			while(sqlResult.next()){
				// Null or empty descriptions are skipped.
				if (StringUtils.isEmpty(sqlResult.getString("DESCEVENT"))) {
					continue;
				}
				
				//Split for new parents
				String[] events = sqlResult.getString("DESCEVENT").indexOf("@") !=-1 ? sqlResult.getString("DESCEVENT").split("@") : new String[]{sqlResult.getString("DESCEVENT")};
				
				// Segment i goes to level i. Trace "Sale@Invoice@Item": "Sale" is added at the
				// root as level 0. "Invoice" finds Sale as a matching node of lower level and is
				// added under it as level 1. "Item" descends through Sale and Invoice and is added
				// as level 2. Each node keeps the full description as its trace.
				for(int i=0; i< events.length; i++){ 
					tree = buildRecursiveTree(tree, events[i], i, events, sqlResult.getString("DESCEVENT"));
				}
			}
		}finally{
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}
		return tree;
	}
	
	/**
	 * Walks down from parentList while some node matches this path at a lower level, and adds the
	 * segment to the first list with no such match. Returns the same list it received.
	 */
	private List<Parent> buildRecursiveTree(List<Parent> parentList, String eventDesc, Integer level, String[] events,
			String hierarchyTrace) {
		int index = verifyIfEventIsParent(parentList, level, events);
		
		if (index == -1) {
			createChild(parentList, eventDesc, level, hierarchyTrace);
		} else {
			buildRecursiveTree(parentList.get(index).getChildren(), eventDesc, level, events, hierarchyTrace);
		}

		return parentList;
	}

	/**
	 * A node qualifies when its text equals the path segment at the node's own level and that
	 * level is below the target level. The scan does not stop at a match, so the last qualifying
	 * index wins; -1 means none.
	 */
	private Integer verifyIfEventIsParent(List<Parent> parentList, Integer level, String[] events) {
		int index = -1;
		if (parentList.size() > 0) {
			for (int i = 0; i < parentList.size(); i++) {

				if (parentList.get(i).getData().equals(events[parentList.get(i).getLevel()])
						&& parentList.get(i).getLevel() < level) {

					index = i;
				}

			}
		}
		return index;
	}

	/**
	 * Adds a node only when no node in the list already has this text, which keeps repeated
	 * descriptions from duplicating branches.
	 */
	private List<Parent> createChild(List<Parent> parentList, String eventDesc, Integer level, String hierarchyTrace)  {
		Integer index = checkElementExistence(parentList, eventDesc);
		
		if (index == -1) {
			Parent child = new Parent(eventDesc, eventDesc, "toggleIcon", level, hierarchyTrace);
			parentList.add(child); 
		} 
		
		return parentList;
	}
	
	/**
	 * Returns the first index whose text equals eventDesc, or -1 when the list is empty or has no
	 * such node.
	 */
	private Integer checkElementExistence(List<Parent> parentList, String eventDesc) {
		Integer index = -1;
		if (parentList.size() > 0) {
			for (int i = 0; i < parentList.size(); i++) {
				if(parentList.get(i).getData().equals(eventDesc)){
					index = i;
					break;
				}
			}
		}
		
		return index;
	}
}
