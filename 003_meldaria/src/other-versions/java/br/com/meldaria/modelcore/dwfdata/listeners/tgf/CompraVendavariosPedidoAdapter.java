/*
 * Validates and applies side effects when a CRUD service saves a row linking a note to an origin
 * item. Every insert, update and delete first runs the link validations. Inserts and updates then
 * may copy a session status into the origin item's PENDENTE, and only inserts also check that the
 * note and the origin agree on bonus status.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class CompraVendavariosPedidoAdapter extends CRUDServiceListenerAdapter {

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		validarLigacao(vo);
		// Runs after validation, so a rejected link leaves the origin item unchanged.
		updateItemOrigem(vo);
		validarBonificacao(vo);
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		validarLigacao(vo);
		updateItemOrigem(vo);

	}

	@Override
	public void beforeDelete(DynamicVO vo) throws Exception {
		validarLigacao(vo);
	}

	private void updateItemOrigem(DynamicVO vo) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The origin item is looked up by its composite key (NUNOTAORIG, SEQUENCIAORIG) before the
		// session value is checked.
		PersistentLocalEntity itemNotaOrig = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { vo.getProperty("NUNOTAORIG"), vo.getProperty("SEQUENCIAORIG") });
		String statusPendente = (String) JapeSession.getProperty("br.com.meldaria.mgecom.centralnota.relprodorig.StatusPendente");

		// A null or empty StatusPendente leaves PENDENTE as it is; any other value, for example
		// "N", is written to the origin item.
		if (StringUtils.getEmptyAsNull(statusPendente) != null) {
			DynamicVO itemNotaOrigVO = (DynamicVO) itemNotaOrig.getValueObject();
			itemNotaOrigVO.setProperty("PENDENTE", statusPendente);
			itemNotaOrig.setValueObject((EntityVO) itemNotaOrigVO);

		}

	}

	private void validarLigacao(DynamicVO vo) throws Exception {
		BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
		// The helper is built for the destination note, and the three checks run in this order;
		// any of them may throw and cancel the save.
		ComercialUtils.ValidacaoLigacaoHelper cacValHelper = new ComercialUtils.ValidacaoLigacaoHelper(nuNota);
		cacValHelper.validarRemessa(vo.asBigDecimal("NUNOTAORIG"), vo.asBigDecimal("QTDATENDIDA"));
		cacValHelper.validarModificacaoTroca();
		cacValHelper.validarLigacaoNota();
	}
	
	private void validarBonificacao(DynamicVO vo) throws Exception{
		boolean paramValidarBonificacao = MGECoreParameter.getParameterAsBoolean("com.validar.bonificacao.pedido.nota");
		
		// With the parameter off, neither header is loaded and no comparison is made.
		if(paramValidarBonificacao){
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
			DynamicVO topNotaVO = notaVO.asDymamicVO("TipoOperacao");
			
			DynamicVO pedidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTAORIG"));
			DynamicVO topPedidoVO = pedidoVO.asDymamicVO("TipoOperacao");
			
			// Compares the BONIFICACAO flag of the operation types of the note and of the order
			// header. For example, a note with "S" and an order with "N" throws, and the link is
			// not saved.
			if(!topNotaVO.asString("BONIFICACAO").equals(topPedidoVO.asString("BONIFICACAO"))){
				throw new PersistenceException("N\u00e3o \u00e9 permitido relacionar notas bonificadas com pedidos n\u00e3o bonificados e notas n\u00e3o bonificadas com pedidos bonificados.");
			}
		}
	}
}
