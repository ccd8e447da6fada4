/*
 * Runs before a row linking a note to an origin order item is inserted, updated or deleted, and
 * rejects the change through exceptions raised by ComercialUtils.ValidacaoLigacaoHelper. On insert
 * and update, it can also set PENDENTE on the origin item from a session property. On insert only,
 * a parameter can require the note and the origin order to agree on the BONIFICACAO flag of their
 * operation types.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class CompraVendavariosPedidoAdapter extends CRUDServiceListenerAdapter {

	/**
	 * Link validation runs first, so a rejected link throws before the origin item is written. The
	 * bonus check runs last.
	 */
	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		validarLigacao(vo);
		updateItemOrigem(vo);
		validarBonificacao(vo);
	}

	/**
	 * Updates repeat the link check and the origin refresh but skip the bonus comparison, so that
	 * rule is enforced only when the link is created.
	 */
	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		validarLigacao(vo);
		updateItemOrigem(vo);
	}

	/**
	 * Deletion only validates. The origin item's PENDENTE is left as it is.
	 */
	@Override
	public void beforeDelete(DynamicVO vo) throws Exception {
		validarLigacao(vo);
	}

	/**
	 * The origin item is found by the composite key (NUNOTAORIG, SEQUENCIAORIG). It is changed
	 * only when the session holds a non-empty status. An empty string becomes null through
	 * getEmptyAsNull, so the origin item stays untouched.
	 */
	private void updateItemOrigem(DynamicVO vo) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		PersistentLocalEntity itemNotaOrig = dwfFacade.findEntityByPrimaryKey("ItemNota",
				new Object[] { vo.getProperty("NUNOTAORIG"), vo.getProperty("SEQUENCIAORIG") });

		String statusPendente = (String) JapeSession.getProperty("br.com.meldaria.mgecom.centralnota.relprodorig.StatusPendente");
		if (StringUtils.getEmptyAsNull(statusPendente) != null) {
			DynamicVO itemNotaOrigVO = (DynamicVO)itemNotaOrig.getValueObject();
			itemNotaOrigVO.setProperty("PENDENTE", statusPendente);
			// Writing the modified value object back is what persists the new PENDENTE value.
			itemNotaOrig.setValueObject((EntityVO) itemNotaOrigVO);
		}
	}

	/**
	 * The helper is built for the note being linked (NUNOTA). The three checks run in sequence,
	 * and any of them can throw and stop the persistence.
	 */
	private void validarLigacao(DynamicVO vo) throws Exception {
		BigDecimal nuNota = vo.asBigDecimal("NUNOTA");

		ComercialUtils.ValidacaoLigacaoHelper cacValHelper = new ComercialUtils.ValidacaoLigacaoHelper(nuNota);

		cacValHelper.validarRemessa(vo.asBigDecimal("NUNOTAORIG"), vo.asBigDecimal("QTDATENDIDA"));

		cacValHelper.validarModificacaoTroca();

		cacValHelper.validarLigacaoNota();
	}

	/**
	 * The comparison runs only when the parameter is true. Both headers are loaded from
	 * CabecalhoNota by their keys, one for the note and one for the origin order, and the
	 * BONIFICACAO flags of their TipoOperacao are compared. For example, 'S' on the note and 'N'
	 * on the order raises CORE_E04339, while equal flags pass.
	 */
	private void validarBonificacao(DynamicVO vo) throws Exception {
		boolean paramValidarBonificacao = MGECoreParameter.getParameterAsBoolean("com.validar.bonificacao.pedido.nota");
		
		if (paramValidarBonificacao) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
			DynamicVO topNotaVO = (DynamicVO)notaVO.asDymamicVO("TipoOperacao");
			
			DynamicVO pedidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTAORIG"));
			DynamicVO topPedidoVO = (DynamicVO)pedidoVO.asDymamicVO("TipoOperacao");
			
			if ( !(topNotaVO.asString("BONIFICACAO").equals(topPedidoVO.asString("BONIFICACAO"))) ) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04339", new PersistenceException("Não é permitido relacionar notas bonificadas com pedidos não bonificados e notas não bonificadas com pedidos bonificados."));
			}
		}
	}

}
