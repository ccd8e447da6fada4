/*
 * Handles inserts and updates of items checked on a collector; both hooks have empty bodies, so
 * these writes pass without checks. The private method holds a duplicate check for concatenated
 * barcodes. When the user's company uses them, it rejects an item whose barcode, quantity, lot and
 * sequence already exist in TGWICC.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ItemConferidoColetorListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	private void validaCodBarrasConcatenadoRepetido(PersistenceEvent event) throws Exception {

		boolean validarCodBarras = true;
		DynamicVO iccVO = (DynamicVO) event.getVo();
		BigDecimal codUsu = iccVO.asBigDecimal("CODUSU");
		RestricaoPermissaoEmpresa restricaoPermissaoEmp = new RestricaoPermissaoEmpresa(event.getJdbcWrapper(), codUsu);
		BigDecimal codEmp = null;
		// The company is the first one in the user's allowed set, or null when the set is empty;
		// which one comes first follows the set's iteration order.
		if (restricaoPermissaoEmp.getEmpresasPermitidasSet().size() > 0) {
			codEmp = (BigDecimal) restricaoPermissaoEmp.getEmpresasPermitidasSet().iterator().next();
		}
		if (WmsHelper.usaCodigoBarrasConcatenado(codEmp, EntityFacadeFactory.getDWFFacade())) {
			BigDecimal qtd = iccVO.asBigDecimal("QUANTIDADE");
			BigDecimal qtdSaldo = NativeSql.getBigDecimal("SUM(QUANTIDADE)", "TGWICC",
					"NUCONFERENCIA = ? AND CODBARRA = ? AND CONTROLE = ? ",
					new Object[] { iccVO.asBigDecimal("NUCONFERENCIA"), iccVO.asString("CODBARRA"),
							WmsHelper.getControle(iccVO.asString("CONTROLE")) });
			try {
				// On updates qtd becomes the change in quantity, so an old 3 and a new 5 give 2.
				// If the summed quantity for the barcode and lot plus that change equals the new
				// quantity, the duplicate check is turned off.
				if (event.getOldVO() != null) {
					qtd = qtd.subtract(((DynamicVO) event.getOldVO()).asBigDecimal("QUANTIDADE"));
					if (qtdSaldo.add(qtd).compareTo(iccVO.asBigDecimal("QUANTIDADE")) == 0) {
						validarCodBarras = false;
					}
				}
			} catch (Exception ex) {
			}
			BigDecimal result = NativeSql.getBigDecimal("1", "TGWICC",
					"CODBARRA = ? and QUANTIDADE = ? and CONTROLE = ? and SEQUENCIA = ?",
					new Object[] { iccVO.asString("CODBARRA"), qtd, WmsHelper.getControle(iccVO.asString("CONTROLE")),
							iccVO.asBigDecimal("SEQUENCIA") });
			// Throws only when a matching row was found and validarCodBarras is still true.
			if (result != null && result.intValue() > 0 && validarCodBarras) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06583",
						new Exception(
								"O código de barras composto informado já foi utilizado. A conferência do item atual foi ignorada."));
			}
		}

	}

}
