/*
 * Loads and saves the EAN13 system parameter, a ParametroSistema record keyed by the EAN13 key and
 * a zero user code that holds two numbers, NUMDEC and INTEIRO. carregarParametro returns them as
 * attributes of a param element, and creates the record when it cannot be read. salvarParametro
 * updates the record from the request, or creates it when it is not found, and then clears the
 * parameter manager caches. criarParametro builds every new record, and any failure rolls back
 * through the stored session context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConfiguracaoEAN13SPBean implements SessionBean {
    /**
     * Set by the container, and used by both services to roll back on failure.
     */
    private SessionContext context;
    private static final String PARAM_EAN13 = "EAN13";

    public void carregarParametro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal numDec = BigDecimal.ZERO;
            BigDecimal inteiro = BigDecimal.ZERO;

            try {
                // Any exception here leads to creating the parameter, not only a missing record.
                // When the lookup itself fails both values are still zero, so a record with NUMDEC
                // 0 and INTEIRO 0 is created and zeros are returned.
                DynamicVO parVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{PARAM_EAN13, BigDecimalUtil.ZERO_VALUE});

                numDec = parVO.asBigDecimal("NUMDEC");
                inteiro = parVO.asBigDecimal("INTEIRO");
            } catch (Exception e) {
                criarParametro(dwfFacade, numDec, inteiro);
            }

            Element respostaElement = new Element("param");
            XMLUtils.setAttibuteValue(respostaElement, "NUMDEC", numDec);
            XMLUtils.setAttibuteValue(respostaElement, "INTEIRO", inteiro);

            ctx.getBodyElement().addContent(respostaElement);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarParametro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            Element configParam = ctx.getRequestBody().getChild("params");
            // The request's codigoEAN content becomes NUMDEC and sequencial becomes INTEIRO, and
            // both are read before the session opens.
            BigDecimal numDec = XMLUtils.getContentChildAsBigDecimal(configParam, "codigoEAN");
            BigDecimal inteiro = XMLUtils.getContentChildAsBigDecimal(configParam, "sequencial");

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            try {
                PersistentLocalEntity paramEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{PARAM_EAN13, BigDecimalUtil.ZERO_VALUE});
                DynamicVO paramVO = (DynamicVO) paramEntity.getValueObject();
                paramVO.setProperty("NUMDEC", numDec);
                paramVO.setProperty("INTEIRO", inteiro);

                paramEntity.setValueObject((EntityVO) paramVO);
            } catch (FinderException e) {
                criarParametro(dwfEntityFacade, numDec, inteiro);
            }

            // Runs after either the update or the creation, so cached parameter values are dropped
            // once the new ones are written.
            ParameterManagerFactory.getInstance().clearAllCaches();
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    private void criarParametro(EntityFacade dwfEntityFacade, BigDecimal numDec, BigDecimal inteiro) throws Exception {
        DynamicVO paramVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
        paramVO.setProperty("CHAVE", PARAM_EAN13);
        paramVO.setProperty("DESCRICAO", "Base de cálculo do cód. barras EAN13");
        // CODUSU zero together with CHAVE EAN13 matches the primary key that both services look
        // up.
        paramVO.setProperty("CODUSU", BigDecimalUtil.ZERO_VALUE);
        paramVO.setProperty("NUMDEC", numDec);
        paramVO.setProperty("INTEIRO", inteiro);

        dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) paramVO);
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }
}
