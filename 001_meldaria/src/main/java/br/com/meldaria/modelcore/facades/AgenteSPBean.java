/*
 * Switches an agent's permissions to authorized or not and, when a date is supplied, rewrites the
 * agent's stored XML descriptor so that its cron-expr holds an expression built from that date and
 * its until element reads once. mudarPermissoesAgente reads id, autorizado and an optional data
 * from the request's param element. It patches the descriptor through setExpresion and then
 * updates every PermissaoAgente row with that id. All work runs inside one JapeSession that is
 * opened first and closed in finally, and any exception is rethrown through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.SessionBean;

import org.jdom.Document;
import org.jdom.Element;

public class AgenteSPBean extends BaseSPBean implements SessionBean {
    public void mudarPermissoesAgente(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            String id = XMLUtils.getRequiredAttributeAsString(param, "id");
            String autorizado = XMLUtils.getRequiredAttributeAsString(param, "autorizado");
            Timestamp data = XMLUtils.getAttributeAsTimestamp(param, "data");

            // Only the exact strings "S" and "N" pass; lower case or an empty value raises
            // CORE_E01808 before anything is written.
            if (!"S".equals(autorizado) && !"N".equals(autorizado)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E01808", new IllegalArgumentException("Autorizad deve ser S ou N"));
            }

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            // Without a date the descriptor is left as it is and only the permission rows change.
            if (data != null) {
                PersistentLocalEntity agenteEntity = entityFacade.findEntityByPrimaryKey("Agente", new Object[]{id});
                DynamicVO agenteVO = (DynamicVO) agenteEntity.getValueObject();
                // The expression has six space-separated fields: five numeric values that
                // TimeUtils reads from the timestamp with the codes 13, 12, 11, 5 and 2, with one
                // added to the last, and then a literal "?".
                StringBuilder sb = new StringBuilder();
                sb.append(TimeUtils.getValueFieldTimestamp(data, 13));
                sb.append(" ");
                sb.append(TimeUtils.getValueFieldTimestamp(data, 12));
                sb.append(" ");
                sb.append(TimeUtils.getValueFieldTimestamp(data, 11));
                sb.append(" ");
                sb.append(TimeUtils.getValueFieldTimestamp(data, 5));
                sb.append(" ");
                sb.append(TimeUtils.getValueFieldTimestamp(data, 2) + 1);
                sb.append(" ");
                sb.append("?");
                // DESCRITOR is read as a character CLOB and must parse as XML; a parse failure
                // reaches throwMe like any other exception.
                String xmlStr = new String(agenteVO.asClob("DESCRITOR"));
                Document doc = XMLUtils.buildDocumentFromString(xmlStr);
                Element agentPkgElem = doc.getRootElement();
                setExpresion(agentPkgElem, sb.toString());
                String xml = XMLUtils.documentToString(doc);
                // A null result from documentToString becomes CORE_E01809, so a null descriptor is
                // never stored.
                if (xml == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E01809", new IllegalStateException("Erro ao reescrever descritor"));
                }
                agenteVO.setProperty("DESCRITOR", xml.toCharArray());
                EntityVO finalAgenteVO = (EntityVO) agenteVO;
                agenteEntity.setValueObject(finalAgenteVO);
            }

            // An empty result leaves nothing to update and is not an error.
            Collection<DynamicVO> permissaoVOs = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("PermissaoAgente", "this.ID = ?", new Object[]{id}));
            for (DynamicVO permissaoVO : permissaoVOs) {
                permissaoVO.setProperty("AUTORIZADO", autorizado);
                // Every matched row gets the same flag and the same current time as its
                // authorization stamp.
                permissaoVO.setProperty("DHAUTORIZACAO", TimeUtils.getNow());
                // The finder returns only value objects, so each row is fetched as an entity
                // through its composite key (ID, PERMISSAO) and the changed VO is pushed back to
                // it.
                PersistentLocalEntity permissaoAgenteEntity = entityFacade.findEntityByPrimaryKey("PermissaoAgente", new Object[]{permissaoVO.asString("ID"), permissaoVO.asString("PERMISSAO")});
                DynamicVO finalPermissaoVO = permissaoVO;
                permissaoAgenteEntity.setValueObject((EntityVO) finalPermissaoVO);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Writes the expression into the first cron-expr element found at any depth and sets the first
     * until element to once. A null or empty expression raises CORE_E01810 and a missing cron-expr
     * raises CORE_E01811. A missing until raises CORE_E01812 after cron-expr has already been
     * changed in memory, so the caller never saves that document.
     */
    private void setExpresion(Element agentPackage, String cronExpression) {
        if ((cronExpression == null) || (cronExpression.equals(""))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01810", new IllegalStateException("Expressão do plugin inválida."));
        }
        Element cronElem = XMLUtils.SimpleXPath.selectSingleNode(agentPackage, ".//cron-expr");
        if (cronElem != null) {
            cronElem.setText(cronExpression);
            Element untilElem = XMLUtils.SimpleXPath.selectSingleNode(agentPackage, ".//until");
            if (untilElem != null) untilElem.setText("once");
            else throw SKError.registry(TSLevel.ERROR, "CORE_E01812", new IllegalStateException("Expressão do plugin inválida: once."));
        } else throw SKError.registry(TSLevel.ERROR, "CORE_E01811", new IllegalStateException("Expressão do plugin inválida: cron."));
    }
}
