/*
 * Session bean that saves and deletes accounting-account rows of the "Conta" entity, keyed by
 * product, type and asset code, from a "contas" XML element in the request body. salvarContas
 * walks the element's children. For each one it updates CODCTACTB and CODHISTCTB on the matching
 * row. When no row matches, it first makes sure an "Imobilizado" row exists for the asset and
 * product, then creates the row. deletarContas removes every row for one product and asset. Both
 * methods open a JapeSession first, close it in finally, and hand failures to
 * SPBeanUtils.throwExceptionRollingBack with the container context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ContaContabilBemSPBean implements SessionBean {
	/**
	 * Stays null until the container calls setSessionContext; it is passed to
	 * SPBeanUtils.throwExceptionRollingBack when a save or delete fails.
	 */
	private SessionContext context;

	public void salvarContas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element contasElem = ctx.getRequestBody().getChild("contas");
	
			String codBem = XMLUtils.getAttributeAsString(contasElem, "codBem");
			if (StringUtils.getEmptyAsNull(codBem) == null) {
				codBem = "<TODOS>";
			}
	
			BigDecimal codProd = null;
			if (contasElem != null) {
				codProd = XMLUtils.getAttributeAsBigDecimal(contasElem, "codProd");
			}
	
			Iterator ite = contasElem.getChildren().iterator();
			
			while (ite.hasNext()) {
				Element contaElem = (Element) ite.next();
	
				String tipo = XMLUtils.getAttributeAsString(contaElem, "TIPO");
				
				try {
					// Key order here is product, type, asset; a FinderException means no such row
					// and sends control to the create branch below.
					PersistentLocalEntity contaEntity = dwfEntityFacade.findEntityByPrimaryKey("Conta", new Object[] { codProd, tipo, codBem });
					
					DynamicVO contaVO = (DynamicVO) contaEntity.getValueObject();
					
					contaVO.setProperty("CODCTACTB", XMLUtils.getAttributeAsBigDecimal(contaElem, "CODCTACTB"));
					contaVO.setProperty("CODHISTCTB", XMLUtils.getAttributeAsBigDecimal(contaElem, "CODHISTCTB"));
					// Writing the value object back persists the two new values while the row's
					// other columns keep what they held.
					contaEntity.setValueObject((EntityVO) contaVO);
				
				} catch (FinderException e) {
					
					try{
						// The parent lookup uses key order asset, product, unlike the Conta key;
						// the Imobilizado row is created only when this lookup throws.
						dwfEntityFacade.findEntityByPrimaryKeyAsVO("Imobilizado", new Object[] { codBem, codProd });
					}catch (FinderException f) {
					
						DynamicVO imobilizadoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Imobilizado");
			
						imobilizadoVO.setProperty("CODBEM", codBem);
						imobilizadoVO.setProperty("CODPROD", codProd);
			
						dwfEntityFacade.createEntity("Imobilizado", (EntityVO) imobilizadoVO);
					}
					
					// Starts from the entity's default instance, so any column not set below keeps
					// its default.
					DynamicVO newContaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Conta");
					
					newContaVO.setProperty("CODPROD", codProd);
					newContaVO.setProperty("CODBEM", codBem);
					newContaVO.setProperty("TIPO", tipo);
					newContaVO.setProperty("CODCTACTB", XMLUtils.getAttributeAsBigDecimal(contaElem, "CODCTACTB"));
					newContaVO.setProperty("CODHISTCTB", XMLUtils.getAttributeAsBigDecimal(contaElem, "CODHISTCTB"));
				
					dwfEntityFacade.createEntity("Conta", (EntityVO)newContaVO);
				}				
			}
		} catch (Exception e) {
			// Any failure, including one from createEntity, ends the whole loop, so elements after
			// the failing one are not processed.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			// Runs even when JapeSession.open failed, in which case hnd is still null.
			JapeSession.close(hnd);
		}
	}

	public void deletarContas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element contasElem = ctx.getRequestBody().getChild("contas");
	
			String codBem = XMLUtils.getAttributeAsString(contasElem, "codBem");
			if (StringUtils.getEmptyAsNull(codBem) == null) {
				codBem = "<TODOS>";
			}
	
			BigDecimal codProd = null;
			if (contasElem != null) {
				codProd = XMLUtils.getAttributeAsBigDecimal(contasElem, "codProd");
			}
			
			try {
				// The criteria match on product and asset only, so rows of every TIPO for that
				// pair are removed together.
				dwfEntityFacade.removeByCriteria(new FinderWrapper(
					"Conta", "this.CODPROD = ? AND this.CODBEM = ?", new Object[] {codProd, codBem }));
			} catch (Exception e) {
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
