/*
 * Guards deletion and QTDEMPENHO edits of these records. Unless the session flags that a note is
 * being deleted, deleting a pending record is rejected when its DESCRSITUACAO is one of three
 * listed states, or when NUNOTAPEDVEN is above zero. An update that changes QTDEMPENHO is accepted
 * only while DESCRSITUACAO is "Não enviado" and the quantity does not grow.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class EmpenhoProdutoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The checks are skipped when this session property equals "S", so removals made while it
		// is set pass unchecked.
		if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida"))) {
			DynamicVO infoEmpenhoVO = (DynamicVO) event.getVo();
			String situacaoRec = infoEmpenhoVO.asString("DESCRSITUACAO");
			boolean pendente = infoEmpenhoVO.asBoolean("PENDENTE");
			BigDecimal nuNotaVenda = infoEmpenhoVO.asBigDecimal("NUNOTAPEDVEN");
			BigDecimal nuNotaCompra = infoEmpenhoVO.asBigDecimal("NUNOTA");

			boolean situacao = "Enviado para armazenagem".equals(situacaoRec) || "Armazenado".equals(situacaoRec) || "Concluído".equals(situacaoRec);

			// Records that are not pending pass. Example: a pending record in "Não enviado" with
			// NUNOTAPEDVEN 0 passes; with NUNOTAPEDVEN 123 it fails with CORE_E05588; a pending
			// record in "Armazenado" fails with CORE_E05583, whatever the sales number.
			if (pendente) {
				if (situacao) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05583", new Exception("Empenho não pode ser excluído, a nota de compra: " + nuNotaCompra + " , está com situção que proíbe a exclusão (Enviado para armazenagem/ Armazenado/ Concluído)."));
				} else if (nuNotaVenda.doubleValue() > 0 && !situacao) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05588", new Exception("Empenho não pode ser excluído, existe um pedido de venda Nro. Único: " + nuNotaVenda + " vinculado ao empenho e que não foi enviado para expedição."));
				}
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO oldAdicaoEmpenhoVO = (DynamicVO) event.getOldVO();
		DynamicVO newAdicaoEmpenhoVO = (DynamicVO) event.getVo();

		Double oldQtdEmpenho = oldAdicaoEmpenhoVO.asDouble("QTDEMPENHO");
		Double newQtdEmpenho = newAdicaoEmpenhoVO.asDouble("QTDEMPENHO");

		// Both quantities are read before this test, but they are checked only when QTDEMPENHO is
		// being modified. The situation test runs first, so any situation other than "Não enviado"
		// reports CORE_E03763 even when the quantity went down.
		if (event.getModifingFields().isModifing("QTDEMPENHO")) {
			if (!"Não enviado".equals(newAdicaoEmpenhoVO.asString("DESCRSITUACAO"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03763", new Exception("A Quantidade de Empenho não pode ser alterada, pois  o empenho já foi enviado para armazenagem."));
			}

			validaQtdEmpenho(oldQtdEmpenho, newQtdEmpenho);
		}
	}

	/**
	 * Only equal or smaller values pass: old 10 with new 8 is accepted, while new 12 raises
	 * CORE_E03764.
	 */
	private void validaQtdEmpenho(Double oldQtdEmpenho, Double newQtdEmpenho) throws Exception {
		if (newQtdEmpenho > oldQtdEmpenho) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03764", new Exception("O novo valor de Quantidade de Empenho não pode ser maior que o antigo."));
		}
	}
}
