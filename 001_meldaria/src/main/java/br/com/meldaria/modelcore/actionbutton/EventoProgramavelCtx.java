/*
 * Provides the programmable-event version of a scheduled-action context: the Java interface to
 * search for, the script languages offered, a stored-procedure stub, and the procedure name read
 * from an event's configuration. getProcName loads the EventoProgramavel row and passes it to
 * ActionsButtonLoader.getSource to get its CONFIG as XML, so both classes must agree on that
 * layout.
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

	@Override
	public Class<?> getInterfaceToSearch() {
		return EventoProgramavelJava.class;
	}

	@Override
	public Map<String, String> getLinguagensToScript() {
		Map<String, String> linguagensMap = new HashMap<String, String>();
		linguagensMap.put("javascript", "JavaScript");
		return linguagensMap;
	}

	@Override
	public String getProcedureStub(EntityFacade dwfFacade, String procName,
			Element actElem) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();

			// Dialect 0 selects the EVPSTUBORCL.sql template and any other dialect selects
			// EVPSTUBMSSQL.sql. Both are loaded relative to ActionsButtonLoader's class, and every
			// ${NOMEPROC} marker is replaced with procName.
			StringBuffer buf =
				NativeSql.getStringBufferSQLFromResource(ActionsButtonLoader.class, (jdbc.getDialect() == 0) ? "EVPSTUBORCL.sql"
						: "EVPSTUBMSSQL.sql");
			StringUtils.replaceString("${NOMEPROC}", procName, buf);
			return buf.toString();
		} finally {
			// Closing in finally releases the session even when the resource lookup or read
			// throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public String getProcName(Element actElem, EntityFacade dwfFacade) throws Exception {
		BigDecimal nuEvento = XMLUtils.getAttributeAsBigDecimal(actElem, "NUEVENTO");
		DynamicVO event = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoProgramavel", new Object[] { nuEvento });
		// Passing true skips reading IDBTNACAO. The stored CONFIG root must be an eventConfig
		// element with a dbCall child; if CONFIG is absent or shaped differently, getChild returns
		// null and the next call fails.
		Element actionSource = ActionsButtonLoader.getSource(event,true).getChild("eventConfig"); 
		return actionSource.getChild("dbCall").getAttributeValue("name");
	}
}
