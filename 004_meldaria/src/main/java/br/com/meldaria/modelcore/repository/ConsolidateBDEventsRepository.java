/*
 * Reads consolidated database-event records and returns them either as ConsolidateBDEventsObject
 * lists or as a single DynamicVO. There are three read paths: a plain native SELECT over TSICSB,
 * an MD5 lookup through a JapeWrapper DAO on the "ConsolidarEventosBD" entity, and a dynamic
 * finder on that same entity whose WHERE clause is built from attributes of an XML element. Each
 * method opens a JapeSession and closes it in finally. Each hands any exception to
 * MGEModelException.throwMe. The only shared state is the static date format used to parse the
 * filter dates.
 */
package br.com.meldaria.modelcore.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.monitoring.ConsolidateBDEventsObject;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class ConsolidateBDEventsRepository {

	/**
	 * Pattern of the dtStart/dtEnd filter attributes: a date, a literal T, then hours, minutes and
	 * seconds. It is shared by every call of findConsolidateByFilters.
	 */
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Retorna a lista com todos os consolidados no banco
	 * 
	 * @return List<ConsolidateBDEventsObject>
	 * @throws MGEModelException
	 */
	public List<ConsolidateBDEventsObject> findAllConsolidateStats() throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		ResultSet rs = null;
		NativeSql sql = null;
		List<ConsolidateBDEventsObject> consolidateList = new ArrayList<ConsolidateBDEventsObject>();
		try {
			hnd = JapeSession.open();
			// Sets the finder row cap to -1 for this session. findConsolidateByFilters passes the
			// same value to setMaxResults.
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session opened here is released in finally in a fixed order: the JDBC
			// session first, then the statement resources, then the JapeSession.
			jdbcWrapper.openSession();
			sql = new NativeSql(jdbcWrapper);

			sql.appendSql(" SELECT * FROM TSICSB ");

			rs = sql.executeQuery();
			while (rs.next()) {
				// Each result row becomes one object built straight from the ResultSet cursor, so
				// an empty table yields an empty list.
				ConsolidateBDEventsObject c = new ConsolidateBDEventsObject(rs);
				consolidateList.add(c);

			}
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
		}
		return consolidateList;
	}
	
	/**
	 * Busca o consolidado pelo MD5 informado
	 * 
	 * @param md5
	 * @return DynamicVO
	 * @throws MGEModelException
	 */
	public DynamicVO findConsolidateStatsByMD5(String md5) throws MGEModelException {
		DynamicVO consolidateVO = null;
		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		JapeWrapper consolidateDAO = JapeFactory.dao("ConsolidarEventosBD");
		try {
			// The MD5 is passed as a bind parameter for the ? placeholder, not concatenated into
			// the clause.
			consolidateVO = consolidateDAO.findOne("MD5 = ?", new Object[] { md5 });
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		} finally {
			JapeSession.close(hnd);
		}
		return consolidateVO;
	}

	/**
	 * Retorna a lista de consolidados filtrados no banco
	 * 
	 * @return List<ConsolidateBDEventsObject>
	 * @throws MGEModelException
	 */
	public List<ConsolidateBDEventsObject> findConsolidateByFilters(Element filters) throws Exception {
		
		Collection<DynamicVO> consolidateFiltersVO = null;
		FinderWrapper finder = null;
		
		// A filter whose attribute value is null is skipped entirely below, and that null check
		// also decides where " AND " separators go.
		String typeCommand = XMLUtils.getAttributeAsString(filters, "typeCommand");
		String origin = XMLUtils.getAttributeAsString(filters, "origin");
		String execName = XMLUtils.getAttributeAsString(filters, "executorName");
		// A non-empty dbUserName is upper-cased before splitting, so "scott,hr" becomes the list
		// [SCOTT, HR]; an empty value is passed through as it is.
		String dbUser = StringUtils.isNotEmpty(XMLUtils.getAttributeAsString(filters, "dbUserName")) ? XMLUtils.getAttributeAsString(filters, "dbUserName").toUpperCase() : XMLUtils.getAttributeAsString(filters, "dbUserName");
		String tname = XMLUtils.getAttributeAsString(filters, "threadName");
		String screenUid = XMLUtils.getAttributeAsString(filters, "screenToken");
		String dtStart = XMLUtils.getAttributeAsString(filters, "dtStart");
		String dtEnd = XMLUtils.getAttributeAsString(filters, "dtEnd");	
		String userId = XMLUtils.getAttributeAsString(filters, "userId");		
		String callID = XMLUtils.getAttributeAsString(filters, "callID");		
		String md5 = XMLUtils.getAttributeAsString(filters, "md5");
		
		JapeSession.SessionHandle hnd = null;
		List<String> listValues = null;
		StringBuilder where = new StringBuilder();
		
		final int QDADE_FIELDS_FILTER = 9;
		// values receives bind arguments in the order their placeholders are appended. i is the
		// next free slot and is also written into each inCollection[i] marker, so each placeholder
		// points at its own slot.
		Object[] values = new Object[QDADE_FIELDS_FILTER];
		int i = 0;
		
		List<ConsolidateBDEventsObject> consolidateList = new ArrayList<ConsolidateBDEventsObject>();
		
		try {		
			hnd = JapeSession.open();
	
			if (typeCommand != null) {
				// Comma-separated input becomes one list stored in a single slot as the IN
				// collection, for example "A,B" gives a two-element list in values[0].
				listValues = Arrays.asList(typeCommand.split(","));
				where.append(" $IN{this.TIPOCOMANDO}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}
	
			if (origin != null) {
				listValues = Arrays.asList(origin.split(","));
				
				// Each block prepends " AND " only when some earlier filter was present, so the
				// clause never starts with AND. With only origin and md5, the clause is ORIGEM in
				// inCollection[0] AND MD5 in inCollection[1].
				if (typeCommand != null) {
					where.append(" AND ");
				}
				where.append(" $IN{this.ORIGEM}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}
	
			if (execName != null) {
				listValues = Arrays.asList(execName.split(","));
				
				if (typeCommand != null || origin != null) {
					where.append(" AND ");
				}
				where.append(" $IN{this.NMEXECUTOR}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}
			
			if (dbUser != null) {
				listValues = Arrays.asList(dbUser.split(","));
				
				if (typeCommand != null || origin != null || execName != null) {
					where.append(" AND ");
				}
				where.append(" $IN{this.DBUSERNAME}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}
			
			if (tname != null) {
				listValues = Arrays.asList(tname.split(","));
				
				if (typeCommand != null || origin != null || execName != null || dbUser != null) {
					where.append(" AND ");
				}
				where.append(" $IN{this.NMTHREAD}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}
	
			if (screenUid != null) {
				listValues = Arrays.asList(screenUid.split(","));
				
				if (typeCommand != null || origin != null || execName != null || dbUser != null || tname != null) {
					where.append(" AND ");
				}
				where.append(" $IN{this.TOKEN}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}		
			
			if (userId != null) {
				listValues = Arrays.asList(userId.split(","));
				
				if (typeCommand != null || origin != null || execName != null || dbUser != null || tname != null || screenUid != null) {
					where.append(" AND ");
				}
				where.append(" $IN{this.USERID}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}
			
			if (callID != null) {
				listValues = Arrays.asList(callID.split(","));
				
				if (typeCommand != null || origin != null || execName != null || dbUser != null || tname != null || screenUid != null || userId != null) {
					where.append(" AND ");
				}
				where.append(" $IN{this.CALLID}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}
			
			if (md5 != null) {
				listValues = Arrays.asList(md5.split(","));
				
				if (typeCommand != null || origin != null || execName != null || dbUser != null || tname != null || screenUid != null || userId != null || callID != null) {
					where.append(" AND ");
				}
				where.append(" $IN{this.MD5}IN$ inCollection[" + (i) + "]");
				values[i++] = listValues;
			}
			
			// Dates must be supplied as a pair; only one of them raises CORE_E06558 or
			// CORE_E06559.
			if (dtStart == null && dtEnd != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06558", new Exception("A data inicial está vazia"));
	
			} else if (dtStart != null && dtEnd == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06559", new Exception("A data final está vazia"));
			} else if (dtStart != null && dtEnd != null) {
	
				// Each date is parsed with the shared pattern, reformatted by
				// TimeUtils.formataDDMMYYYY, and then parsed again by StringUtils.toDate for the
				// order check.
				dtStart = TimeUtils.formataDDMMYYYY(yyyyMMddTHHmmssHifenFormat.parse(dtStart));
				dtEnd = TimeUtils.formataDDMMYYYY(yyyyMMddTHHmmssHifenFormat.parse(dtEnd));
	
				Date dateStart = StringUtils.toDate(dtStart);
				Date dateEnd = StringUtils.toDate(dtEnd);
	
				// An equal start and end pass; only a start later than the end raises CORE_E06560.
				if (dateStart.getTime() > dateEnd.getTime()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06560", new Exception("A data inicial deve ser maior ou igual a data final"));
				}
	
				if (typeCommand != null || origin != null || execName != null || dbUser != null || tname != null || screenUid != null || userId != null || callID != null || md5 != null) {
					where.append(" AND ");
				}
				where.append(" this.DATA BETWEEN ? AND ? ");
				// The two ? placeholders take the reformatted strings, each wrapped in a
				// one-element list, in slots i and i+1; i is not advanced after the second.
				listValues = Arrays.asList(dtStart);
				values[i++] = listValues;
				listValues = Arrays.asList(dtEnd);
				values[i] = listValues;
			}
			
			finder = new FinderWrapper("ConsolidarEventosBD", where.toString(), values);
			finder.setMaxResults(-1);
			consolidateFiltersVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
			// Each value object returned by the finder is mapped to one ConsolidateBDEventsObject,
			// in the order the finder returns them.
			for (DynamicVO itemConsolidate : consolidateFiltersVO) {
				ConsolidateBDEventsObject c = new ConsolidateBDEventsObject(itemConsolidate);
				consolidateList.add(c);
			}
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		} finally {
			JapeSession.close(hnd);
		}
		
		return consolidateList;
	}
	
}
