/*
 * Keeps this entity limited to service products. Inserts force USOPROD to "S", updates may not
 * change it to anything else, and the row whose old product code is zero cannot be updated at all.
 * validarTipoPartilhaAnexo checks TIPOSN on every insert and on updates that change it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.SimplesNacionalUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

import javax.naming.OperationNotSupportedException;

public class ServicoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO servicoVO = (DynamicVO) event.getVo();
		servicoVO.setProperty("USOPROD", "S");

		// A null TIPOSN is passed to the validation as zero.
		SimplesNacionalUtils.validarTipoPartilhaAnexo(servicoVO.asBigDecimalOrZero("TIPOSN"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO servicoVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();

		// The zero check uses the old CODPROD and comes first, so any update to service 0 is
		// refused even when the new values would otherwise be valid.
		if (BigDecimal.ZERO.equals(modFields.getOldValue("CODPROD"))) {
			throw (OperationNotSupportedException) SKError.registry(TSLevel.ERROR, "CORE_E04057", new OperationNotSupportedException("Não é permitido fazer alterações no Serviço 0."));
		} else if (modFields.isModifing("USOPROD") && !"S".equals(servicoVO.getProperty("USOPROD"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04058", new IllegalArgumentException("Apenas serviços são permitidos nesta entidade!"));
		}

		if (modFields.isModifing("TIPOSN")) {
			SimplesNacionalUtils.validarTipoPartilhaAnexo(servicoVO.asBigDecimalOrZero("TIPOSN"));
		}
	}

}
