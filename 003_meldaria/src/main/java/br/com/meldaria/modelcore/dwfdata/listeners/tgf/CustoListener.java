/*
 * Guards and annotates cost records before they are written. An insert first searches for an
 * existing cost with the same company, location, product, control, update date, note and sequence,
 * and throws a PersistenceException listing the key if one exists. Otherwise, and on every update,
 * it marks the record as manual when the session says costs are being edited by hand. It then logs
 * the cost values and calls PrecoCustoHelper to configure the cost update process.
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

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class CustoListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// A null CODLOCAL, NUNOTA or SEQUENCIA is searched as zero, and a null CONTROLE as a
		// single space. So a record that leaves them empty matches an existing one stored with
		// those defaults.
		Collection custos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Custo", "this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.DTATUAL = ? AND this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { 				
				vo.getProperty("CODEMP"), 
				vo.getProperty("CODLOCAL") == null ? BigDecimal.ZERO : vo.asBigDecimal("CODLOCAL"),
				vo.getProperty("CODPROD"),
				vo.asString("CONTROLE") == null ? " " : vo.asString("CONTROLE"),
				vo.getProperty("DTATUAL"),
				vo.getProperty("NUNOTA") == null ? BigDecimal.ZERO : vo.asBigDecimal("NUNOTA"),
				vo.getProperty("SEQUENCIA") == null ? BigDecimal.ZERO : vo.asBigDecimal("SEQUENCIA")
		}));	
		
		if (!custos.isEmpty()) {
			StringBuffer message = new StringBuffer();
			message.append("Já existe uma linha no Banco de Dados com esta Chave.");
			
			message.append("\nProduto = ").append(vo.asBigDecimal("CODPROD"));
			// The casts assume both parameters hold Boolean values. Location and company are
			// listed only when costs are controlled at that level.
			if ((Boolean)MGECoreParameter.getParameter("controla.custo.local")) {
				message.append("\nLocal = ").append(vo.asBigDecimal("CODLOCAL"));
			}
			if ((Boolean)MGECoreParameter.getParameter("controla.custo.empresa")) {
				message.append("\nEmpresa = ").append(vo.asBigDecimal("CODEMP"));
			}						
			message.append("\nData da atualização = ").append(TimeUtils.formataDDMMYYYY(vo.asTimestamp("DTATUAL")));
			
			throw new PersistenceException(message.toString());
		} else {
			setAutomatico(vo);
			logVariacaoCusto(vo);
			
			PrecoCustoHelper.configuraProcessoAtualizacaoCusto();
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		setAutomatico(vo);
		logVariacaoCusto(vo);
		
		// Only updates do this: the modified fields are flagged for reevaluation after
		// setAutomatico may have set AUTOMATICO.
		event.getModifingFields().setReavaliate(true);
		
		
		PrecoCustoHelper.configuraProcessoAtualizacaoCusto();
	}

	/**
	 * Sets AUTOMATICO to N only when the session property is true. The default false leaves the
	 * value as sent.
	 */
	private void setAutomatico(DynamicVO vo){
		if (JapeSession.getPropertyAsBoolean("atualizando.custos.manualmente", false)) {
			vo.setProperty("AUTOMATICO", "N");
		}
	}
	
	/**
	 * Missing numeric values are logged as 0 through asBigDecimalOrZero. The fixed key selects the
	 * process logger that receives the line.
	 */
	private void logVariacaoCusto(DynamicVO vo) throws Exception {
		StringBuffer log = new StringBuffer();
		
		log.append("Variação de custo: CODPROD: ").append(vo.asBigDecimalOrZero("CODPROD"));
		log.append(", CONTROLE: '").append(vo.asString("CONTROLE")).append("'");
		log.append(", CODEMP: ").append(vo.asBigDecimalOrZero("CODEMP"));
		log.append(", CUSGER: ").append(vo.asBigDecimalOrZero("CUSGER"));
		log.append(", CUSMED: ").append(vo.asBigDecimalOrZero("CUSMED"));
		log.append(", CUSREP: ").append(vo.asBigDecimalOrZero("CUSREP"));		
		
		ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", log.toString());
	}


}
