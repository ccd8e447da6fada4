/*
 * Runs checks and side effects before TGFVAR link rows are inserted, updated or deleted. Each
 * event first validates the link through ComercialUtils.ValidacaoLigacaoHelper, so a rejected link
 * never reaches the origin item. Insert and update then copy a pending status from the session
 * onto the origin item, and only insert checks that the note and the order agree on bonus status.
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

/**
 * Métodos que serão acionados ao inserir, atualizar ou excluir relacionamentos em TGFVAR
 */

public class CompraVendavariosPedidoAdapter extends CRUDServiceListenerAdapter {

	@Override
	public void beforeInsert(final DynamicVO vo) throws Exception {
		validarLigacao(vo);
		updateItemOrigem(vo);
		validarBonificacao(vo);
	}

	@Override
	public void beforeUpdate(final DynamicVO vo) throws Exception {
		validarLigacao(vo);
		updateItemOrigem(vo);
	}

	@Override
	public void beforeDelete(DynamicVO vo) throws Exception {
		validarLigacao(vo);
	}

	private void updateItemOrigem(final DynamicVO vo) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The origin item is looked up by NUNOTAORIG and SEQUENCIAORIG even when no status is
		// pending.
		final PersistentLocalEntity itemNotaOrig = dwfFacade.findEntityByPrimaryKey("ItemNota",
				new Object[] { vo.getProperty("NUNOTAORIG"), vo.getProperty("SEQUENCIAORIG") });

		final String statusPendente = (String) JapeSession
				.getProperty("br.com.meldaria.mgecom.centralnota.relprodorig.StatusPendente");
		// An absent or empty StatusPendente leaves PENDENTE unchanged.
		if (StringUtils.getEmptyAsNull(statusPendente) != null) {

			DynamicVO itemNotaOrigVO = (DynamicVO) itemNotaOrig.getValueObject();
			itemNotaOrigVO.setProperty("PENDENTE", statusPendente);
			itemNotaOrig.setValueObject((EntityVO) itemNotaOrigVO);
		}
	}

	private void validarLigacao(final DynamicVO vo) throws Exception {
		final BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
		// The helper is built for the destination note, and the three checks run in order; the
		// first one to throw stops the event.
		final ComercialUtils.ValidacaoLigacaoHelper cacValHelper = new ComercialUtils.ValidacaoLigacaoHelper(nuNota);
		cacValHelper.validarRemessa(vo.asBigDecimal("NUNOTAORIG"), vo.asBigDecimal("QTDATENDIDA"));
		cacValHelper.validarModificacaoTroca();
		cacValHelper.validarLigacaoNota();
	}

	private void validarBonificacao(final DynamicVO vo) throws Exception {
		// When the parameter is off, the whole check is skipped.
		boolean paramValidarBonificacao = MGECoreParameter.getParameterAsBoolean("com.validar.bonificacao.pedido.nota");
		if (paramValidarBonificacao) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					vo.asBigDecimal("NUNOTA"));
			DynamicVO topNotaVO = notaVO.asDymamicVO("TipoOperacao");
			DynamicVO pedidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					vo.asBigDecimal("NUNOTAORIG"));
			DynamicVO topPedidoVO = pedidoVO.asDymamicVO("TipoOperacao");

			// Compares the BONIFICACAO flags of the two operation types; any difference, in either
			// direction, raises the error registered as CORE_E04339.
			if (!topNotaVO.asString("BONIFICACAO").equals(topPedidoVO.asString("BONIFICACAO"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04339",
						new PersistenceException(
								"Não é permitido relacionar notas bonificadas com pedidos não bonificados"
										+ " e notas não bonificadas com pedidos bonificados."));
			}

		}
	}
}
