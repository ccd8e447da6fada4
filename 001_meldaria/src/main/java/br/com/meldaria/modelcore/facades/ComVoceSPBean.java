/*
 * Answers service requests with JSON built from ComVoceHelper queries. Each method gets its inputs
 * from attributes of the request body's required params element, or from the authenticated user.
 * It passes them to a ComVoceHelper call, wraps the returned data with
 * ComVoceUtil.toResultJsonObject and sets that as the JSON response. Any failure is rethrown
 * through MGEModelException.throwMe, including a missing element or attribute and a number that
 * does not parse.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comvoce.ComVoceHelper;
import br.com.meldaria.modelcore.comvoce.ComVoceUtil;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class ComVoceSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 6113129944563568155L;

	public ComVoceSPBean() {
	}

	/**
	 * Takes no request parameters, so only the helper call decides the result.
	 */
	public void getAniversariantes(ServiceContext ctx) throws MGEModelException {
		try {
            JsonObject resultJson = ComVoceUtil.toResultJsonObject(ComVoceHelper.getAniversariantes());
    		ctx.setJsonResponse(resultJson);
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		}

	}
	
	public void getPerfil(ServiceContext ctx) throws MGEModelException {
		try {		
			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// codEmp and codFunc must be plain integers. A value such as 1.5, or an empty
			// attribute, makes Integer.parseInt throw, and that error is rethrown as
			// MGEModelException.
			int codEmp = Integer.parseInt(XMLUtils.getRequiredAttributeAsString(paramsElement, "codEmp"));
			int codFunc = Integer.parseInt(XMLUtils.getRequiredAttributeAsString(paramsElement, "codFunc"));
			JsonObject resultJson = ComVoceUtil.toResultJsonObject(ComVoceHelper.getPerfil(codEmp, codFunc));
			ctx.setJsonResponse(resultJson);
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		}

	}	
	
	public void getUsuariosInteracao(ServiceContext ctx) throws MGEModelException {
		try {		
			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// Unlike getPerfil, the codes are read as BigDecimal and passed on without integer
			// conversion. The helper receives codFunc first, then codEmp.
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "codFunc");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "codEmp");
			JsonObject resultJson = ComVoceUtil.toResultJsonObject(ComVoceHelper.getFuncionariosInteracao(codFunc,codEmp));
			ctx.setJsonResponse(resultJson);
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		}

	}	
	
	public void getBeneficios(ServiceContext ctx) throws MGEModelException {
		try {		
			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String codEmpString = XMLUtils.getRequiredAttributeAsString(paramsElement, "codEmp");
			int codEmp = Integer.parseInt(codEmpString);
			JsonObject resultJson = ComVoceUtil.toResultJsonObject(ComVoceHelper.getBeneficios(codEmp));
			ctx.setJsonResponse(resultJson);
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		}

	}	
	
	public void getEmpresasFuncionario(ServiceContext ctx) throws MGEModelException {
		try {		
			// The user code comes from the current authentication, not from the request. It is
			// turned into an int through its string form, so a user ID of 12 becomes "12" and then
			// 12, while a form such as 12.0 would make parseInt throw.
			BigDecimal codUsuBigDecimal = AuthenticationInfo.getCurrent().getUserID();
			int codUsu = Integer.parseInt(String.valueOf(codUsuBigDecimal));
			JsonObject resultJson = ComVoceUtil.toResultJsonObject(ComVoceHelper.getEmpresasFuncionario(codUsu));
			ctx.setJsonResponse(resultJson);
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		}

	}	
	
	public void getListaOpcao(ServiceContext ctx) throws MGEModelException {
		try {		
			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// Both names are required, and no other check is made before they are passed to the
			// helper as given.
			String nomeTab = XMLUtils.getRequiredAttributeAsString(paramsElement, "nomeTab");
			String nomeCampo = XMLUtils.getRequiredAttributeAsString(paramsElement, "nomeCampo");
			JsonObject resultJson = ComVoceUtil.toResultJsonObject(ComVoceHelper.getListaOpcao(nomeTab, nomeCampo));
			ctx.setJsonResponse(resultJson);
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		}

	}	
	
	public void getListaEventosCalendario(ServiceContext ctx) throws MGEModelException {
		try {		
			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// The calendar query is scoped by company and by department, and both are required
			// BigDecimal attributes.
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "codEmp");
			BigDecimal codDep = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "codDep");
			JsonObject resultJson = ComVoceUtil.toResultJsonObject(ComVoceHelper.getEventosCalendario(codEmp, codDep));
			ctx.setJsonResponse(resultJson);
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		}

	}	

}
