/*
 * Session bean holding per-user printer substitutions and retrieving stored print documents.
 * Substitutions live in ConfiguracaoRecurso records keyed by "printer:" plus the printer name,
 * type "T" and the user code. getImpressoraSubstituta reads the CONFIG text,
 * salvarImpressoraSubstituta updates or creates it, and desvincularImpressoras deletes all of a
 * user's printer records along with their ImpressoraSubstituta rows. Each method opens and closes
 * its own JapeSession, and the two writing methods roll back through the context set by
 * setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ImpressaoNotaFacadeBean implements SessionBean {
    private SessionContext context;
    private static final String PREFIXO_CHAVE_IMPRESSORA = "printer:";

    public ImpressaoNotaFacadeBean() {
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Returns null when no record exists for this printer and user, since the finder's
     * FinderException is swallowed; other failures are wrapped.
     */
    public String getImpressoraSubstituta(String impressora, BigDecimal codUsuLogado) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        String impressoraSubstituta = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            try {
                DynamicVO cfgVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{"printer:" + impressora, "T", codUsuLogado});
                // CONFIG is read as a character clob, matching the char array
                // salvarImpressoraSubstituta writes.
                impressoraSubstituta = new String(cfgVO.asClob("CONFIG"));
            } catch (FinderException ignored) {
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return impressoraSubstituta;
    }

    /**
     * Looks up Anexo records by CODATA, TIPO and DESCRICAO, uses only the first one returned, and
     * returns null when none match or CONTEUDO is null; otherwise the bytes are read back as one
     * Java-serialized object.
     */
    public Object getDocumentToPrint(BigDecimal codAta, String tipo, String descricao) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<?> anexos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?", new Object[]{codAta, tipo, descricao}));
            if (anexos.isEmpty()) {
                return null;
            }
            DynamicVO anexoVO = (DynamicVO) anexos.iterator().next();
            // CONTEUDO must hold a byte array; any other type fails the cast and is wrapped as
            // MGEModelException.
            byte[] bytes = (byte[]) ((byte[]) anexoVO.getProperty("CONTEUDO"));
            if (bytes == null) {
            	return null;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object documentToPrint = ois.readObject();
            ois.close();
            bais.close();
            return documentToPrint;
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            // Required by the compiler after the throwMe call.
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Updates or creates the substitution: an existing record gets its CONFIG replaced, otherwise
     * the FinderException branch creates one. A null impressoraSubstituta fails at toCharArray and
     * goes to the rollback path.
     */
    public void salvarImpressoraSubstituta(String impressora, String impressoraSubstituta, BigDecimal codUsuLogado) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            String chave = "printer:" + impressora;

            try {
                PersistentLocalEntity cfgEntity = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]{chave, "T", codUsuLogado});
                DynamicVO cfgVO = (DynamicVO) cfgEntity.getValueObject();
                cfgVO.setProperty("CONFIG", impressoraSubstituta.toCharArray());
                cfgEntity.setValueObject((EntityVO) cfgVO);
            } catch (FinderException e) {
                // The new record starts from the entity's default values, then gets the same three
                // key fields used by the lookup.
                DynamicVO cfgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
                cfgVO.setProperty("CHAVE", chave);
                cfgVO.setProperty("TIPO", "T");
                cfgVO.setProperty("CODUSU", codUsuLogado);
                cfgVO.setProperty("CONFIG", impressoraSubstituta.toCharArray());
                dwfEntityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) cfgVO);
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    public void desvincularImpressoras(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();
            // The LIKE pattern removes every printer record of the user whatever its TIPO, not
            // only the "T" ones written by salvarImpressoraSubstituta.
            EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE LIKE 'printer:%' AND this.CODUSU = ?", new Object[]{codusu}));
            EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ImpressoraSubstituta", "this.CODUSU = ?", new Object[]{codusu}));
        } catch (Exception e) {
            // A failure in either removal is rethrown through the rollback helper with this bean's
            // context.
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
