/*
 * Stores and reads a per-user replacement printer and loads serialized documents for printing.
 * Replacement printers live in ConfiguracaoRecurso rows keyed by "printer:" plus the printer name,
 * an empty type and the user code. getImpressoraSubstituta reads those rows,
 * salvarImpressoraSubstituta writes them and desvincularImpressoras deletes them.
 * getDocumentToPrint deserializes the content of an Anexo row. Each public method opens a
 * JapeSession and closes it in finally. Read failures become MGEModelException; write failures go
 * through SPBeanUtils with the stored SessionContext so the transaction is rolled back.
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
	/**
	 * Set by the container through setSessionContext; the write methods pass it to SPBeanUtils so
	 * a failure rolls the transaction back.
	 */
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		this.context = context;
	}
	/**
	 * Shared by the key built on reads and writes and by the LIKE 'printer:%' pattern in
	 * desvincularImpressoras, so the two must change together.
	 */
	private static final String PREFIXO_CHAVE_IMPRESSORA = "printer:";

	/**
	 * Returns the stored replacement, or null when no row exists for the key. For example, printer
	 * "HP1" and user 5 look up ("printer:HP1", "", 5).
	 */
	public String getImpressoraSubstituta(String impressora, BigDecimal codUsuLogado) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		String impressoraSubstituta = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			try {
				// A missing row raises FinderException, which is caught inside so the method
				// returns null instead of failing.
				DynamicVO cfgVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{PREFIXO_CHAVE_IMPRESSORA + impressora, "", codUsuLogado});
				impressoraSubstituta = new String(cfgVO.asClob("CONFIG"));
			} catch (FinderException e) {
				// no replacement printer configured
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return impressoraSubstituta;
	}

	/**
	 * Updates CONFIG when a row with the three-part key exists, otherwise creates one with the
	 * same key values. A null replacement fails at toCharArray and reaches the rollback path.
	 */
	public void salvarImpressoraSubstituta(String impressora, String impressoraSubstituta, BigDecimal codUsuLogado) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String chave = PREFIXO_CHAVE_IMPRESSORA + impressora;
			try {
				PersistentLocalEntity cfgEntity = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]{chave, "", codUsuLogado});
				DynamicVO cfgVO = (DynamicVO) cfgEntity.getValueObject();
				// CONFIG is written as a char array; getImpressoraSubstituta reads the same column
				// back with asClob.
				cfgVO.setProperty("CONFIG", impressoraSubstituta.toCharArray());
				cfgEntity.setValueObject((EntityVO) cfgVO);
			} catch (FinderException e) {
				DynamicVO cfgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				cfgVO.setProperty("CHAVE", chave);
				cfgVO.setProperty("TIPO", "");
				cfgVO.setProperty("CODUSU", codUsuLogado);
				cfgVO.setProperty("CONFIG", impressoraSubstituta.toCharArray());
				dwfEntityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) cfgVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The user comes from AuthenticationInfo.getCurrent(), not from ctx. All of that user's
	 * "printer:" configuration rows are removed, and so are the user's ImpressoraSubstituta rows.
	 */
	public void desvincularImpressoras(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();

			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE LIKE 'printer:%' AND this.CODUSU = ?", new Object[]{codusu}));

			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ImpressoraSubstituta", "this.CODUSU = ?", new Object[]{codusu}));
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the first Anexo matching ata code, type and description. If there are several
	 * matches, the finder's order decides which one is used. It returns null when nothing matches
	 * or CONTEUDO is null.
	 */
	public Object getDocumentToPrint(BigDecimal codAta, String tipo, String descricao) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection anexos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?", new Object[]{codAta, tipo, descricao}));

			if (anexos.isEmpty()) {
				return null;
			}

			DynamicVO anexoVO = (DynamicVO) anexos.iterator().next();
			byte[] bytes = (byte[]) anexoVO.getProperty("CONTEUDO");

			if (bytes == null) {
				return null;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

			ObjectInputStream ois = new ObjectInputStream(bais);

			// A class missing from the classpath or bytes that are not a serialized object throw
			// here and leave through MGEModelException.throwMe.
			Object documento = ois.readObject();
			ois.close();
			bais.close();

			return documento;
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			// To the compiler throwMe is an ordinary call, so this path still needs a return.
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}
}
