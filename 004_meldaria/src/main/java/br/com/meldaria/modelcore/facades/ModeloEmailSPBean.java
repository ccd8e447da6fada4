/*
 * Serves the built-in e-mail templates as JSON and makes sure a stored ModeloEmail row of TIPO
 * 'PC' exists. getModeloEmail builds one object keyed LL, PC, NF, AR and AV. Each entry gets
 * CONTEUDO from a classpath text resource and a fixed ASSUNTO subject. The method sets that object
 * as the response and then calls verificaModeloPix, which opens its own Jape session and creates
 * the PC row only when none is found, so repeated calls add no duplicate. Any failure is rethrown
 * as an MGEModelException registered under CORE_E06256.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ModeloEmailSPBean implements SessionBean {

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

	public void getModeloEmail(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject jsonObject = new JsonObject();

			// Liberação de Limite
			JsonObject liberacaoLimite = new JsonObject();
			liberacaoLimite.addProperty("CONTEUDO", StringUtils.loadStringFromResource(ModeloEmailSPBean.class, "ModeloEmailSPBean_modeloEmailLL.txt"));
			liberacaoLimite.addProperty("ASSUNTO", "A liberação de limites que você solicitou foi &{STATUS}");

			jsonObject.add("LL", liberacaoLimite);

			// Modelo de Email PIX
			JsonObject pixCobranca = new JsonObject();
			pixCobranca.addProperty("CONTEUDO", StringUtils.loadStringFromResource(ModeloEmailSPBean.class, "ModeloEmailSPBean_modeloEmailPC.txt"));
			pixCobranca.addProperty("ASSUNTO", "PIX Cobrança - Nota ${NUMNOTA}, Vencimento ${DTVENC}");

			jsonObject.add("PC", pixCobranca);

			// Modelo de Email NFE
			JsonObject modeloNFE = new JsonObject();
			modeloNFE.addProperty("CONTEUDO", StringUtils.loadStringFromResource(ModeloEmailSPBean.class, "ModeloEmailSPBean_modeloEmailNF-e.txt"));
			modeloNFE.addProperty("ASSUNTO", "Envio da NF-e - N.Doc ${NUMNOTA} - Série ${SERIE}");

			jsonObject.add("NF", modeloNFE);

			// Modelo de Email Agenda Recursos
			JsonObject agendaRecursos = new JsonObject();
			agendaRecursos.addProperty("CONTEUDO", StringUtils.loadStringFromResource(ModeloEmailSPBean.class, "ModeloEmailSPBean_modeloEmailAR.txt"));
			agendaRecursos.addProperty("ASSUNTO", "");

			jsonObject.add("AR", agendaRecursos);
			
			// Modelo de Email Acordo de Verba
			JsonObject acordoVerba = new JsonObject();
			acordoVerba.addProperty("CONTEUDO", StringUtils.loadStringFromResource(ModeloEmailSPBean.class, "ModeloEmailSPBean_modeloEmailAV.txt"));
			acordoVerba.addProperty("ASSUNTO", "Acordo de verba Nro. ${NUVERBA} - ${NOMEEMP}");

			jsonObject.add("AV", acordoVerba);

			// The response is set before verificaModeloPix runs, yet if that step throws, the
			// catch still turns the whole call into an error.
			ctx.setJsonResponse(jsonObject);

			verificaModeloPix();

		} catch (Throwable e) {
			// Catching Throwable means resource-loading failures and Errors alike reach the caller
			// as this single MGEModelException.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E06256", new MGEModelException(e));
		}
	}

	private void verificaModeloPix() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			// The dynamic finder selects ModeloEmail rows whose TIPO is 'PC'; one or more matches
			// skips creation entirely.
			Collection<?> modelos = dwf.findByDynamicFinder(new FinderWrapper("ModeloEmail", "this.TIPO = 'PC'"));

			// The resource is loaded before the emptiness test, so it is read even when no row
			// ends up being created.
			String conteudo = StringUtils.loadStringFromResource(ModeloEmailSPBean.class, "ModeloEmailSPBean_modeloEmailPC.txt");

			if (modelos.isEmpty()) {
				// The value object is cast to DynamicVO so properties can be set by name, and that
				// same object is then handed to createEntity.
				EntityVO modeloEmailEVO = dwf.getDefaultValueObjectInstance("ModeloEmail");
				DynamicVO modeloEmailVO = (DynamicVO) modeloEmailEVO;

				// Subject and content match the PC entry in the response, so the stored row holds
				// the same template that getModeloEmail returns.
				modeloEmailVO.setProperty("ASSUNTO", "PIX Cobrança - Nota ${NUMNOTA}, Vencimento ${DTVENC}");
				modeloEmailVO.setProperty("TIPO", "PC");
				modeloEmailVO.setProperty("CONTEUDO", conteudo.toCharArray());
				modeloEmailVO.setProperty("DESCRICAO", "Pix Cobrança");

				dwf.createEntity("ModeloEmail", modeloEmailEVO);
			}

		} finally {
			JapeSession.close(hnd);
		}

	}
}
