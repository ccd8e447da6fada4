/*
 * Before a cost row (Custo) is inserted, rejects it when another row already has the same
 * seven-column key. After that, on both insert and update, it marks the row manual when the
 * session flags manual cost updates, writes a cost-variation log line, and then calls
 * PrecoCustoHelper.configuraProcessoAtualizacaoCusto. Update performs no duplicate-key check; it
 * only sets reavaliate on the event's modifying fields.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class CustoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Verifica duplicidade da chave, usando os valores padrão para os campos não informados
		Collection custos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Custo",
				"this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.DTATUAL = ? AND this.NUNOTA = ? AND this.SEQUENCIA = ?",
				new Object[] { vo.getProperty("CODEMP"),
						(vo.getProperty("CODLOCAL") == null ? BigDecimal.ZERO : vo.asBigDecimal("CODLOCAL")),
						vo.getProperty("CODPROD"), (vo.asString("CONTROLE") == null ? " " : vo.asString("CONTROLE")),
						vo.getProperty("DTATUAL"),
						(vo.getProperty("NUNOTA") == null ? BigDecimal.ZERO : vo.asBigDecimal("NUNOTA")),
						(vo.getProperty("SEQUENCIA") == null ? BigDecimal.ZERO : vo.asBigDecimal("SEQUENCIA")) }));

		// Any match is a duplicate. The lookup compares a null CODLOCAL, NUNOTA or SEQUENCIA as 0
		// and a null CONTROLE as a single space. The message always names the product and the
		// update date; it adds the location and company lines only when the controla.custo.local
		// and controla.custo.empresa parameters are true.
		if (!custos.isEmpty()) {
			StringBuffer message = new StringBuffer();
			message.append("Já existe uma linha no Banco de Dados com esta Chave.");
			message.append("\nProduto = ").append(vo.asBigDecimal("CODPROD"));
			if (((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue()) {
				message.append("\nLocal = ").append(vo.asBigDecimal("CODLOCAL"));
			}
			if (((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue()) {
				message.append("\nEmpresa = ").append(vo.asBigDecimal("CODEMP"));
			}
			message.append("\nData da atualização = ").append(TimeUtils.formataDDMMYYYY(vo.asTimestamp("DTATUAL")));
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01925", new PersistenceException(message.toString()));
		}

		// Reached only when no duplicate exists, so a rejected insert is neither marked nor
		// logged. AUTOMATICO is set before logging.
		this.setAutomatico(vo);
		this.logVariacaoCusto(vo);

		PrecoCustoHelper.configuraProcessoAtualizacaoCusto();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		this.setAutomatico(vo);
		this.logVariacaoCusto(vo);
		// Set after setAutomatico may have written AUTOMATICO into the VO.
		event.getModifingFields().setReavaliate(true);

		PrecoCustoHelper.configuraProcessoAtualizacaoCusto();
	}

	private void setAutomatico(DynamicVO vo) {
		// The session property defaults to false when absent. When it is false, AUTOMATICO keeps
		// whatever value the row already carries; it is never set to anything but "N" here.
		if (JapeSession.getPropertyAsBoolean("atualizando.custos.manualmente", false))
			vo.setProperty("AUTOMATICO", "N");
	}

	private void logVariacaoCusto(DynamicVO vo) throws Exception {
		StringBuffer log = new StringBuffer();
		// CONTROLE is appended through asString, so a null value is written by StringBuffer as the
		// text null between the quotes.
		log.append("Variação de custo: ")
				.append("CODPROD: ").append(vo.asBigDecimalOrZero("CODPROD"))
				.append(", CONTROLE: '").append(vo.asString("CONTROLE")).append("'")
				.append(", CODEMP: ").append(vo.asBigDecimalOrZero("CODEMP"))
				.append(", CUSGER: ").append(vo.asBigDecimalOrZero("CUSGER"))
				.append(", CUSMED: ").append(vo.asBigDecimalOrZero("CUSMED"))
				.append(", CUSREP: ").append(vo.asBigDecimalOrZero("CUSREP"));
		// Written under a fixed logger key rather than one tied to this listener.
		ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", log.toString());		
	}
}
