/*
 * Answers a team-score request. It reads the team parameter from the request, asks
 * ScoreEquipeHelper for the team members over an opened JDBC session, and returns a JSON object
 * with "members" and a "dateReference" label built from the helper's dataini field. Errors go
 * through MGEModelException.throwMe, and the session and JDBC wrapper are closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.scoreequipe.ScoreEquipeHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.XMLUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class ScoreEquipeSPBean extends BaseSPBean implements SessionBean {

  private static final long serialVersionUID = 1L;
  
  public void listarTime(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try {
      Element timeElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "timeElem");
      String paramTime = XMLUtils.getRequiredAttributeAsString(timeElem, "paramTime");
      
      hnd = JapeSession.open();

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      
      ScoreEquipeHelper scoreEquipeHelper = new ScoreEquipeHelper(jdbc);
      
      Map<String, Object> scoreEquipe = new HashMap<String, Object>();
      
      scoreEquipe.put("members", scoreEquipeHelper.getMembros(paramTime));

      // dataini is read only after getMembros has run; a null value makes format throw, which is
      // then reported through throwMe.
      Date date = scoreEquipeHelper.dataini;

      // MMMMM gives the full month name in the JVM's default locale. The slash is then replaced,
      // so the label reads "Ref.: <month> de <year>".
      String dateReference = new SimpleDateFormat("MMMMM/yyyy").format(date);

      StringBuffer referenceBuf = new StringBuffer();
      referenceBuf.append("Ref.: ");      
      referenceBuf.append(dateReference.replace("/", " de "));

      scoreEquipe.put("dateReference", referenceBuf.toString());

      Gson gson = new Gson();
      XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(scoreEquipe));
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }
}
