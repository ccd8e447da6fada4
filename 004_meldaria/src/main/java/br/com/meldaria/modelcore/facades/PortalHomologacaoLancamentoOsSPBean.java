/*
 * Handles a request to open a service order. It reads the INFOOS JSON object from the request body
 * into a LancamentoOS, then fills in contact, contract, timestamp, system parameters, forecast
 * date and cost centre through LancamentoOsHelper. It then creates an OrdemServico row and one
 * ItemOrdemServico row, linked by the order number generated for the header. novaOs drives the
 * flow inside its own JapeSession and calls salvarItemOs only after NUMOS is known. The reply
 * carries either the new numos or, on any exception, the stack trace text under logSistema.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.conn.PortalHomologacaoResponse;
import br.com.meldaria.modelcore.helper.LancamentoOsHelper;
import br.com.meldaria.modelcore.model.GenericObject;
import br.com.meldaria.modelcore.os.model.dto.LancamentoOS;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PortalHomologacaoUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

public class PortalHomologacaoLancamentoOsSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * All steps share one try block, so any exception skips the remaining steps and produces the
	 * logSistema reply. The finally block releases the JDBC wrapper and the Jape session on every
	 * path.
	 */
	public void novaOs(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			setupContext(ctx);

			JsonObject requestBody = ctx.getJsonRequestBody();

			// String.valueOf turns the INFOOS element back into JSON text for Gson. If INFOOS is
			// absent, the text is "null" and Gson returns null, so the next line throws
			// NullPointerException; a null descricao does the same.
			LancamentoOS lancamento = PortalHomologacaoUtils.getGson().fromJson(String.valueOf(requestBody.get("INFOOS")), LancamentoOS.class);
			
			// Redefine a descrição em UTF-8
			lancamento.setDescricao(new String(lancamento.getDescricao().getBytes("UTF-8"),"UTF-8"));

			// Both codes must be present, but the incoming codContato only has to pass this check:
			// the next step replaces it with the contact looked up from codParc.
			if (lancamento.getCodParc() == null || lancamento.getCodContato() == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05918", new IllegalArgumentException("Valores invalidos"));
			}

			lancamento.setCodContato(LancamentoOsHelper.getContato(lancamento.getCodParc()));

			lancamento.setCodContrato(LancamentoOsHelper.getContrato(lancamento.getCodParc()));

			// The timestamp is taken once and reused as DHCHAMADA on the order and DHENTRADA on
			// the item. It is also the base for the forecast date, so it must be set before that
			// date is computed.
			lancamento.setHoraAtual(new Timestamp(System.currentTimeMillis()));

			// The helper's return value replaces the local reference, and every later read goes
			// through it.
			lancamento = LancamentoOsHelper.getParametrosSistema(lancamento);

			lancamento.setDataPrevista(LancamentoOsHelper.calculaDtPrevistaByDias(lancamento.getHoraAtual()));

			// Needs the contract number set two steps earlier, so these lookups must keep their
			// order.
			lancamento.setCr(LancamentoOsHelper.getCodCenCusByContrato(lancamento.getCodContrato()));

			
			EntityVO entityVO = dwfFacade.getDefaultValueObjectInstance("OrdemServico");// Gerando uma instancia do tipo
																						// EntityVO
			DynamicVO dynamicVO = (DynamicVO) entityVO;

			dynamicVO.setProperty("CODPARC", lancamento.getCodParc());
			dynamicVO.setProperty("CODCONTATO", lancamento.getCodContato());
			dynamicVO.setProperty("DESCRICAO", lancamento.getDescricao());
			dynamicVO.setProperty("CODUSURESP", lancamento.getCodUsuResponsavel());
			dynamicVO.setProperty("NUMCONTRATO", lancamento.getCodContrato());
			dynamicVO.setProperty("DTPREVISTA", lancamento.getDataPrevista());
			// SITUACAO is fixed here and is not taken from the request.
			dynamicVO.setProperty("SITUACAO", "P");
			dynamicVO.setProperty("DHCHAMADA", lancamento.getHoraAtual());
			dynamicVO.setProperty("CODCOS", lancamento.getCodStatus());
			dynamicVO.setProperty("CODUSUSOLICITANTE", lancamento.getCodUsuSolicitante());
			dynamicVO.setProperty("CODCENCUS", lancamento.getCr());
			dynamicVO.setProperty("CODATEND", lancamento.getCodUsuAtend());
			dynamicVO.setProperty("CODOAT", lancamento.getCodOAt());
			// NUMOSRELACIONADA is set only when the request names a related order.
			if (lancamento.getNumOsRelacionada() != null) {
				dynamicVO.setProperty("NUMOSRELACIONADA", lancamento.getNumOsRelacionada());
			}

			// createEntity persists the header, and the key assigned to it is read back from the
			// returned value object.
			PersistentLocalEntity createEntity = dwfFacade.createEntity("OrdemServico", (EntityVO) entityVO);

			DynamicVO save = (DynamicVO) createEntity.getValueObject();

			EntityPrimaryKey pk = (EntityPrimaryKey) save.getPrimaryKey();

			Object[] pkValues = pk.getValues();

			// The first key value is cast to BigDecimal and used as the order number; the item row
			// needs it as NUMOS.
			BigDecimal numOs = (BigDecimal) pkValues[0];

			lancamento.setNumOs(numOs);

			// The item is written only after the header exists. If this call fails, the catch
			// below replies with the stack trace instead of numos, and this method does not remove
			// the header created above.
			salvarItemOs(lancamento);

			ctx.setJsonResponse(
					PortalHomologacaoResponse.buildReponse(GenericObject.build("numos", numOs), HttpURLConnection.HTTP_OK));

		} catch (Exception e) {
			// The trace goes to standard error and is also rendered into a string for the reply.
			// That reply uses the same HTTP_OK code as a success, so clients tell the cases apart
			// by logSistema versus numos.
			e.printStackTrace();
			
			// Erro detalhado
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			
			ctx.setJsonResponse(
					PortalHomologacaoResponse.buildReponse(GenericObject.build("logSistema", sw.toString()), HttpURLConnection.HTTP_OK));
			

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the order's item from a LancamentoOS that must already carry numOs. It opens its own
	 * JapeSession, separate from the caller's, and closes it in finally.
	 */
	private void salvarItemOs(LancamentoOS lancamentoOs) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		EntityVO entityVO = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			entityVO = dwfFacade.getDefaultValueObjectInstance("ItemOrdemServico");

			DynamicVO dynamicVO = (DynamicVO) entityVO;

			dynamicVO = (DynamicVO) entityVO;

			dynamicVO.setProperty("NUMOS", lancamentoOs.getNumOs());
			// The item number is fixed at 1, so this flow gives each order exactly one item.
			dynamicVO.setProperty("NUMITEM", BigDecimal.ONE);
			dynamicVO.setProperty("CODSERV", lancamentoOs.getCodServico());
			dynamicVO.setProperty("CODPROD", lancamentoOs.getCodProduto());
			dynamicVO.setProperty("CODUSU", lancamentoOs.getCodExecutante());
			// RETRABALHO and COBRAR are fixed to N and are not read from the request.
			dynamicVO.setProperty("RETRABALHO", "N");
			dynamicVO.setProperty("COBRAR", "N");
			// Entry and forecast times copy the header's DHCHAMADA and DTPREVISTA values, so item
			// and order dates match.
			dynamicVO.setProperty("DHENTRADA", lancamentoOs.getHoraAtual());
			dynamicVO.setProperty("DHPREVISTA", lancamentoOs.getDataPrevista());
			
			// CODOCOROS vindo do front
			dynamicVO.setProperty("CODOCOROS", lancamentoOs.getCodMotivo());			
			
			dynamicVO.setProperty("CODUSUREM", lancamentoOs.getCodUsuRemetente());
			
			dynamicVO.setProperty("CODSIT", lancamentoOs.getCodSitSubOS());

			PersistentLocalEntity createEntity = dwfFacade.createEntity("ItemOrdemServico", (EntityVO) entityVO);

			DynamicVO valueObject = (DynamicVO) createEntity.getValueObject();

		} catch (Exception e) {
			// Any failure is passed to MGEModelException.throwMe, in line with the declared
			// MGEModelException; novaOs catches whatever propagates.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

}
