/*
 * Supplies the programmable-event settings of ContextoAcaoProgramada. These are
 * EventoProgramavelJava as the interface to search, JavaScript as the one script language, a
 * procedure stub built from an SQL resource, and the procedure name an event calls.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.eventoprogramavel.EventoProgramavelJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.acaoprogramada.ContextoAcaoProgramada;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class EventoProgramavelCtx implements ContextoAcaoProgramada {

	public Class<?> getInterfaceToSearch() {
		return EventoProgramavelJava.class;
	}
	
	public Map<String, String> getLinguagensToScript() {
		Map<String,String> linguagensMap = new HashMap<String, String>();
		linguagensMap.put("javascript", "JavaScript");
		return linguagensMap;
	}
	
	public String getProcedureStub(EntityFacade dwfFacade, String procName, Element actElem) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			// Dialect 0 loads EVPSTUBORCL.sql and any other value loads EVPSTUBMSSQL.sql, with
			// ${NOMEPROC} replaced by procName; the session closes on both success and failure.
			StringBuffer buf = NativeSql.getStringBufferSQLFromResource(ActionsButtonLoader.class, (jdbc.getDialect() == 0 ? "EVPSTUBORCL.sql" : "EVPSTUBMSSQL.sql"));
			StringUtils.replaceString("${NOMEPROC}", procName, buf);
			return buf.toString();
		} finally{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public String getProcName(Element actElem, EntityFacade dwfFacade) throws Exception {
		BigDecimal nuEvento = XMLUtils.getAttributeAsBigDecimal(actElem, "NUEVENTO");
		DynamicVO event = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoProgramavel", new Object[]{nuEvento});
		// The event found by NUEVENTO is rendered with isEvento true. Its CONFIG root must be
		// eventConfig, holding a dbCall child whose name is returned.
		Element actionSource = ActionsButtonLoader.getSource(event, true).getChild("eventConfig");
		return actionSource.getChild("dbCall").getAttributeValue("name");
	}

}
