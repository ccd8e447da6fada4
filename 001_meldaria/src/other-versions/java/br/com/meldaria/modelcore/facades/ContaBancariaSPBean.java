/*
 * Serves bank account balance queries and corrections, plus test runs of boleto numbering. Each
 * method reads the request body, mostly a "param" child with CODCTABCOINT and DTIMPLANT, delegates
 * to SaldoBancarioHelpper (or, for the two test methods, to ContaBancariaHelper and BoletoHelper)
 * and appends any returned element to the response. The two getSaldos methods open no JapeSession
 * and leave the transaction alone on failure. The others open a session first and close it in
 * finally. The correction, adjustment, save and test methods mark the transaction rollback-only
 * through the context field before rethrowing, so setSessionContext must have run before them.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import br.com.meldaria.modelcore.helper.SaldoBancarioHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jboleto.JBoletoBean;
import org.jdom.Element;

public class ContaBancariaSPBean implements SessionBean {

	/**
	 * Set only by setSessionContext, and every rollback path dereferences it.
	 */
	protected SessionContext context;

	public void getSaldosRealNaReferencia(ServiceContext ctx) throws MGEModelException {

		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
			Timestamp dtImplant  = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");

			Element saldosRealConta = SaldoBancarioHelpper.getSaldosRealNaReferencia(codCtaBcoInt, dtImplant);

			ctx.getBodyElement().addContent(saldosRealConta);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	public void getSaldosBancoNaReferencia(ServiceContext ctx) throws MGEModelException {

		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
			Timestamp dtImplant  = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");

			Element saldosBanco = SaldoBancarioHelpper.getSaldosBancoNaReferencia(codCtaBcoInt, dtImplant);

			ctx.getBodyElement().addContent(saldosBanco);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	public void corrigirSaldoReal(ServiceContext ctx) throws MGEModelException {
		// Declared outside the try so the finally block can reach it; it is still null there if
		// open() itself failed.
		SessionHandle hnd = null;
		try {
			// The session is opened before the request is parsed, so a malformed request also goes
			// through the rollback and through the close in finally.
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
			Timestamp dtImplant  = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");
			
            SaldoBancarioHelpper.corrigirSaldoReal(codCtaBcoInt, dtImplant);
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void corrigirSaldoBanco(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
			Timestamp dtImplant  = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");
			
            SaldoBancarioHelpper.corrigirSaldoBanco(codCtaBcoInt, dtImplant);
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void ajustaMesesSaldoBancario(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
			Timestamp dtImplant  = XMLUtils.getAttributeAsTimestamp(criterio, "DTIMPLANT");
			
            SaldoBancarioHelpper.ajustaMesesSaldoBancario(codCtaBcoInt, dtImplant);
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void ajustarFechamentoDoSaldoBanco(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
			
			// Unlike the three methods above, this one takes no DTIMPLANT and returns the helper's
			// element to the caller.
			Element resultado = SaldoBancarioHelpper.ajustarFechamentoDoSaldoBanco(codCtaBcoInt);
			
			ctx.getBodyElement().addContent(resultado);
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * setRollbackOnly comes first so the container-managed transaction is marked for rollback
	 * before control leaves through throwMe, and it is rolled back rather than committed.
	 */
	private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException 
	{
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	public void getDadosSaldoConta(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// This method and getInfoSaldo read a "saldo" child and a required lower-case
			// codCtaBco instead of param/CODCTABCOINT. On failure they do not mark rollback.
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldo");

			BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");

			ctx.getBodyElement().addContent(SaldoBancarioHelpper.getDadosSaldoConta(codCtaBco));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void getInfoSaldo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldo");

			BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");
			// dtImplantacao uses the non-required getter, while codCtaBco above uses the Required
			// one.
			Timestamp dtImplantacao = XMLUtils.getAttributeAsTimestamp(root, "dtImplantacao");

			ctx.getBodyElement().addContent(SaldoBancarioHelpper.getInfoSaldo(codCtaBco, dtImplantacao));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void salvarSaldos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldoHist");

			// All four attributes use the Required getters, unlike DTIMPLANT in the methods above.
			BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");
			Timestamp dtRef = XMLUtils.getRequiredAttributeAsTimestamp(root, "referencia");
			BigDecimal saldoReal = XMLUtils.getRequiredAttributeAsBigDecimal(root, "saldoReal");
			BigDecimal saldoBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "saldoBco");

			SaldoBancarioHelpper.salvarSaldos(codCtaBco, dtRef, saldoReal, saldoBco);
		} catch (Exception e) {
			// Same rollback-then-rethrow order as throwMGEModelExceptionRollingBack, written
			// inline.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void testarNossoNumero(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codCtaBcoInt = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODCTABCOINT");
			// NOSSONUMINI is taken as a string and turned into a BigDecimal by
			// BigDecimalUtil.valueOf, so each step below can add to it exactly.
			BigDecimal nossoNumIni = BigDecimalUtil.valueOf(XMLUtils.getRequiredAttributeAsString(criterio, "NOSSONUMINI"));

			Element msgs = new Element("mensagens");
			DynamicVO contaVO = null;
			try {
				contaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", codCtaBcoInt);
			} catch (FinderException e) {
				IllegalStateException ile = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03799", new IllegalStateException("Imposs\u00edvel localizar a conta " + codCtaBcoInt));
				ile.initCause(e);
				throw ile;
			}
			ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaVO);
			// If the account fails validaMontaNossoNum, the loop is skipped and an empty
			// "mensagens" element is still returned.
			if (contaHelper.validaMontaNossoNum()) {
				// Runs for i = 0 to 19, twenty values. With NOSSONUMINI 1000 the helper formats
				// 1000 through 1019, one "mensagem" each.
				for (int i = 0;i <= 19; i++) {
					Element msg = new Element("mensagem");
					msg.setText(contaHelper.montaNossoNum(nossoNumIni.add(BigDecimal.valueOf(i))));
					msgs.addContent(msg);
				}
			}
			ctx.getBodyElement().addContent(msgs);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void testarLinhaDigitavel(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// Here the account code and the other attributes use the non-required getters, unlike
			// in testarNossoNumero.
			BigDecimal codCtaBcoInt = XMLUtils.getAttributeAsBigDecimal(criterio, "CODCTABCOINT");
			BigDecimal nossoNumIni = BigDecimalUtil.valueOf(XMLUtils.getAttributeAsString(criterio,"NOSSONUMINI"));
			// The value goes through BigDecimalUtil.getValueOrZero before it is converted with
			// doubleValue() for BoletoHelper.
			BigDecimal curValorBoleto = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(criterio,"VLRBOLETO"));
			Timestamp dtVencto = XMLUtils.getAttributeAsTimestamp(criterio,"DTVENCTO");

			DynamicVO contaVO = null;
			try {
				contaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", codCtaBcoInt);
			} catch (FinderException e) {
				IllegalStateException ile = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03800", new IllegalStateException("Imposs\u00edvel localizar a conta " + codCtaBcoInt));
				ile.initCause(e);
				throw ile;
			}
			ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaVO);

			// One JBoletoBean serves all twenty iterations. It is passed to
			// linhaDigitavelConfigurada and its line is read right after, so that read must stay
			// before the next iteration's call.
			JBoletoBean jBoletoBean = new JBoletoBean();

			Element msgs = new Element("mensagens");
			// Both validations must hold; otherwise an empty "mensagens" element is returned.
			if (contaHelper.validaMontaNossoNum() && contaHelper.validaMontaLinhaDigitavel()) {
				for (int i = 0 ;i <= 19; i++) {
					Element msg = new Element("mensagem");
					BoletoHelper.linhaDigitavelConfigurada(contaHelper.montaNossoNum(nossoNumIni.add(BigDecimal.valueOf(i))), jBoletoBean, curValorBoleto
							.doubleValue(), contaVO, dtVencto);

					// JDOM's setText returns the element itself, so this sets the text and adds
					// the element in one call.
					msgs.addContent(msg.setText(jBoletoBean.getLinhaDigitavel()));
				}
			}
			ctx.getBodyElement().addContent(msgs);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The only assignment of context, which the rollback paths depend on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Activation, passivation and removal need no work here because the bean holds no state
	 * besides context.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
