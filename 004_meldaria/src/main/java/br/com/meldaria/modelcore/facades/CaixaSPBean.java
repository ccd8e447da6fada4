/*
 * Implements the cash-register (caixa) service calls: open, close, close-and-reopen, status lookup
 * and reading the flag that says whether opening and closing are used. Each public method opens a
 * JapeSession and takes the logged user from the ServiceContext authentication. It then hands the
 * work to CaixaHelper or to entity finders, writes the results as attributes on the response body
 * element, and closes the session in finally. The methods that open or close a caixa send failures
 * through throwMGEModelExceptionRollingBack, which uses the context stored by setSessionContext,
 * so the container must have injected it first. The two lookup methods rethrow without marking
 * rollback.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CaixaSPBean implements SessionBean {
		
	/**
	 * Set by the container in setSessionContext and read only by
	 * throwMGEModelExceptionRollingBack, to mark the current transaction rollback-only.
	 */
	private SessionContext context;
	
	public void ejbActivate() throws EJBException, RemoteException {
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	public void abrirCaixa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal contaCaixa = XMLUtils.getAttributeAsBigDecimal(param, "contaCaixa");
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal nuCaixa = null;
			BigDecimal saldoInicialCaixa = null;
			
			// Verifica se existe uma conta exclusiva para o usuário
			if (contaCaixa == null) {
				// Only the first exclusive account (CLASSE 'Z' owned by this user) is used if
				// several match.
				Collection<?> contasExclusivas = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("ContaBancaria", "this.CODOPEREXCL = ? AND this.CLASSE = 'Z'", new Object[] {codUsuLogado}));
				if (!contasExclusivas.isEmpty()) {
					// A null CODCTABCOINT becomes zero here, which the check below treats the same
					// as having no account.
					contaCaixa = ((DynamicVO) contasExclusivas.iterator().next()).asBigDecimalOrZero("CODCTABCOINT");
				}
			}
			
			// Com uma conta de caixa definida, realiza a abertura do caixa
			if (BigDecimalUtil.getValueOrZero(contaCaixa).intValue() != 0) {
				Collection<?> caixasAbertos = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("ControleCaixa", "this.CODCTABCOINT = ? AND this.DTFECHAMENTO IS NULL", new Object[] {contaCaixa}));
				// This keeps at most one open caixa (DTFECHAMENTO null) per account. The error
				// names the user who holds it, and the catch below turns it into a rollback.
				if (!caixasAbertos.isEmpty()) {
					DynamicVO caixaVO = (DynamicVO) caixasAbertos.iterator().next();
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03227", new MGEModelException("Caixa já está aberto para: " + caixaVO.asBigDecimal("CODUSU") + " - " + caixaVO.asString("Usuario.NOMEUSU")));
				}
				
				DynamicVO contaCaixaAtiva = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {contaCaixa});
				// Only ATIVA equal to "S" counts as active; any other value, including null, sets
				// contaAtiva=false and opens nothing.
				if(!"S".equals(contaCaixaAtiva.getProperty("ATIVA"))) {
					XMLUtils.setAttibuteValue(ctx.getBodyElement(), "contaAtiva", false);
				}else {
					DynamicVO caixaVO = CaixaHelper.abrirCaixa(contaCaixa, codUsuLogado);
					nuCaixa = caixaVO.asBigDecimal("NUCAIXA");
					saldoInicialCaixa = caixaVO.asBigDecimal("SALDOINICIAL");
					// Set on the HTTP session only after a successful open, not when the account
					// is inactive or missing.
					ctx.getHttpRequest().getSession().setAttribute("validaAberturaCaixa", "N");
				}
			}
			
			DynamicVO usuarioVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {codUsuLogado});

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "conta", contaCaixa);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuCaixa", nuCaixa);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codUsu", codUsuLogado);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "saldoCaixa", saldoInicialCaixa);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nomeUsu", usuarioVo.asString("NOMEUSU"));
		} catch (Exception e) {
			// Also catches the "already open" error thrown above, so that case marks the
			// transaction rollback-only too.
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Closes by user rather than by account and writes no response attributes.
	 */
	public void fecharCaixa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CaixaHelper.fecharCaixaByUsu(((AuthenticationInfo) ctx.getAutentication()).getUserID());
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Retorna as informações do caixa do usuário logado.
	 * Infere isCaixa se o usuário é um caixa mesmo não 
	 * tendo um caixa aberto.
	 */
	public void getInformacoesCaixa(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			DynamicVO caixaVO = null;
			JsonElement params = null;
			Boolean pdvIdentificado = null;
			
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			// PDV_IDENTIFICADO is optional. If reading the JSON body throws, the flag is set to
			// false.
			try{
				params = ctx.getJsonRequestBody().get("PDV_IDENTIFICADO");
			}catch(Exception e){
				pdvIdentificado = false;
			}
			
			// When the key is absent, params stays null and pdvIdentificado stays null, which the
			// Boolean.TRUE.equals check below treats as false.
			if(params != null) {
				pdvIdentificado = params.getAsBoolean();
			}
			
			if(Boolean.TRUE.equals(pdvIdentificado)){
				caixaVO = CaixaHelper.getVOCaixaAbertoPdvIdentificado(codUsuLogado);
			}
			else{
				caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
			}
			
			//Caixa aberto
			if(caixaVO != null){
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "dataAbertura", TimeUtils.formataDDMMYYYY(caixaVO.asTimestamp("DTABERTURA")));
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codConta", caixaVO.asBigDecimal("CODCTABCOINT"));
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descricaoConta", caixaVO.asString("ContaBancaria.DESCRICAO"));
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuCaixa", caixaVO.asBigDecimal("NUCAIXA"));
			//Nao tem caixa aberto, mas é caixa
			}else if(CaixaHelper.usuarioEhCaixa(codUsuLogado)){
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "isCaixa", "S");
			//Nao tem caixa aberto e não é caixa
			}else{
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "isCaixa", "N");
			}
			
		} catch (Exception e) {
			// No rollback marking here, unlike the open and close methods.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/*
	 * Busca o caixa aberto do usuário logado, se houver algum. Se houver, fecha, e em seguida abre um novo caixa na mesma conta.
	 */
	public void fecharAbrirCaixa(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			// Always uses the non-PDV lookup, whatever the request body holds.
			DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
			
			//Caixa já está aberto
			if(caixaVO != null){
				// The account is read before closing, so the new caixa opens on the same account.
				BigDecimal codContaCaixa = caixaVO.asBigDecimal("CODCTABCOINT");
				// If closing throws, the reopen is skipped and the transaction is marked
				// rollback-only. When no caixa is open, nothing is closed, opened or written.
				CaixaHelper.fecharCaixaByUsu(codUsuLogado);
				DynamicVO newCaixaVO = CaixaHelper.abrirCaixa(codContaCaixa, codUsuLogado);
								
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codConta", codContaCaixa);
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codUsu", codUsuLogado);
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "saldoCaixa", newCaixaVO.asBigDecimal("SALDOINICIAL"));
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuCaixa", newCaixaVO.asBigDecimal("NUCAIXA"));
			
			}
		}catch(Exception e){
			throwMGEModelExceptionRollingBack(e);
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	public void getUsaAberturaFechamentoCaixa(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			
			// The value of usa.abertura.fechamento.caixa.pdv.web is copied unchanged into the
			// response.
			boolean usaAberturaFechamentoCaixa = MGECoreParameter.getParameterAsBoolean("usa.abertura.fechamento.caixa.pdv.web");

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "usaAberturaFechamentoCaixa", usaAberturaFechamentoCaixa);
			
		}catch(Exception e){
			MGEModelException.throwMe(e);
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	private void throwMGEModelExceptionRollingBack(Throwable error) throws MGEModelException {
		// Rollback is marked before the error is rethrown, so this relies on the container having
		// already called setSessionContext.
		this.context.setRollbackOnly();
		MGEModelException.throwMe(error);
	}
}
