/*
 * Service methods for data extractors that answer through the ServiceContext, mostly as JSON. One
 * lists extractor categories, and another reports the shared InfoExtracao registry. executarAgora
 * runs one extractor synchronously, either building a download file into the HTTP session or
 * processing it directly. It records the outcome both on the extractor and in the registry. The
 * registry is the state shared between calls: a run puts its config there first and removes it on
 * success, or records the error on failure. invalidarExtracao marks a registry entry invalid, and
 * refreshJob asks the scheduler to reload one extractor's job.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ExtratorDadosSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 4527812522337186295L;
	protected SessionContext context;

	public void listarCategorias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Only non-null categories, one per distinct value, in whatever order the database
			// returns them.
			PreparedStatement pstm = jdbc.getPreparedStatement("SELECT DISTINCT CATEGORIA FROM TSIEXT WHERE CATEGORIA IS NOT NULL");
			List<String> categorias = new ArrayList<String>();
			JsonObject response = new JsonObject();
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				categorias.add(rset.getString("CATEGORIA"));
			}
			// The reply has the shape {"result": [..categories..]}; on failure the exception is
			// only printed and no response is set.
			response.add("result", (new Gson()).toJsonTree(categorias));
			ctx.setJsonResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void getInfoProcessosEmExecucao(ServiceContext ctx) throws MGEModelException {
		try {
			// The registry's current entries are serialized by Gson as the result array.
			List<ExtratorDadosHelper.InfoExecucaoExtracao> info = ExtratorDadosHelper.InfoExtracao.getInstance().getInfoExtracoes();
			JsonObject response = new JsonObject();
			response.add("result", (new Gson()).toJsonTree(info));
			ctx.setJsonResponse(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	public void executarAgora(ServiceContext ctx) throws Exception {
		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		// intValue drops any fraction and the high-order bits, so the code used below is the
		// truncated int.
		int codExtrator = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codExtracao").intValue();

		JsonObject response = new JsonObject();
		SessionFile sessionFile = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		// Refuses to start while the registry holds this extractor with status 0; an entry with
		// any other status lets the run go ahead and is replaced below.
		if ((ExtratorDadosHelper.InfoExtracao.getInstance().getConfig(codExtrator) != null) && (ExtratorDadosHelper.InfoExtracao.getInstance().getConfig(codExtrator).status == 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06669", new Exception("Este extrator já está sendo executado!"));
		}
		
		try {
			hnd = JapeSession.open();
			DynamicVO extratorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ExtratorDados", Integer.valueOf(codExtrator));
			String dsName = extratorVO.asString("FONTEDADOS");
			// The default data source uses the main facade's wrapper; any other name opens a
			// wrapper on that named data source.
			jdbc = (DataSourceDescriptor.isDefaultDs(dsName)) ? EntityFacadeFactory.getDWFFacade().getJdbcWrapper() : EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
			jdbc.openSession();
			
			ExtratorDadosHelper extratorDadosHelper = new ExtratorDadosHelper(extratorVO, jdbc);
			// Registered before running, so a concurrent executarAgora and
			// getInfoProcessosEmExecucao can see this run.
			ExtratorDadosHelper.InfoExtracao.getInstance().putConfig(codExtrator, new ExtratorDadosHelper.InfoExecucaoExtracao(extratorVO));
			try {
				if ("DOWNLOAD".equalsIgnoreCase(extratorVO.asString("DESTINOARQUIVO"))) {
					File file = extratorDadosHelper.buildFile();
					if ((file != null) && (file.exists())) {
						String fileName = file.getName();
						// The text after the last dot becomes the MIME subtype, so report.csv
						// gives application/csv; a name with no dot uses the whole name.
						String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
						sessionFile = SessionFile.createSessionFile(fileName, "application/" + fileType, file);
						file.delete();
						String chave = "EXTRATOR_DADOS";
						response.addProperty("chave", chave);
						// Fixed key, so a new download replaces an earlier one in the same HTTP
						// session; the client receives the key under "chave".
						ctx.putHttpSessionAttribute(chave, sessionFile);
					}
				} else {
					extratorDadosHelper.process();
				}
				// A null message records the run as successful.
				extratorDadosHelper.updateLastProcessing(null);
				// Removed only on success; after a failure the entry stays in the registry with
				// its error.
				ExtratorDadosHelper.InfoExtracao.getInstance().removeConfig(codExtrator);
				response.addProperty("status", "concluido");
			} catch (Exception e) {
				String msgErro;
				// An exception with an empty message is recorded as its full stack trace, so the
				// stored error is not blank.
				if (StringUtils.isEmpty(e.getMessage())) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					e.printStackTrace(ps);
					ps.close();
					msgErro = baos.toString();
				} else {
					msgErro = e.getMessage();
				}
				
				extratorDadosHelper.updateLastProcessing(msgErro);
				ExtratorDadosHelper.InfoExtracao.getInstance().putError(codExtrator, msgErro);
				response.addProperty("status", "erro");
				response.addProperty("msgErro", msgErro);
			} 
			
		} catch (Exception e) {
			// Failures before or around the extraction, such as loading the extractor or opening
			// the connection, are only printed; the reply is still sent without a status.
			e.printStackTrace();
		} finally {
			// Sent from finally, so every path past the concurrency check answers with the JSON
			// built so far.
			ctx.setJsonResponse(response);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void invalidarExtracao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codConfig = XMLUtils.getRequiredAttributeAsBigDecimal(param, "CODEXTRACAO");
			
			// The registry key is taken as a long here, while executarAgora uses an int.
			ExtratorDadosHelper.InfoExtracao.getInstance().setInvalid(codConfig.longValue());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@SuppressWarnings("deprecation")
	public void refreshJob(ServiceContext ctx) throws Exception {
		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		String codExtracao = XMLUtils.getRequiredAttributeAsString(param, "CODEXTRACAO");
		// Passes the code to the extractor scheduler as a string.
		ScheduledActionsUtils.getExtratorDadosScheduler().refreshJob(codExtracao);
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		this.context = sessionContext;
	}
}
