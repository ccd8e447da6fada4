/*
 * Answers a task-board request: it opens a JDBC session from the DWF entity facade, reads the time
 * and sprint attributes of the required param element, has AgileBoardHelper build a JSON string
 * over that session, and puts the string in a content element of the response body.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.workspace.AgileBoardHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class TaskBoardSPBean extends BaseSPBean implements SessionBean {

	public void getTaskBoard(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String timeId = XMLUtils.getAttributeAsString(param, "time");
			String sprint = XMLUtils.getAttributeAsString(param, "sprint");
			
			AgileBoardHelper task = new AgileBoardHelper(timeId, sprint, jdbc);
			String json = task.buildJson();
			XMLUtils.addContentElement(ctx.getBodyElement(), "content", json);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
			throwExceptionRollingBack(e);
		} finally {
			// Runs on success and on failure so the session opened above is closed; jdbc is still
			// null here if the facade lookup failed before the assignment.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
