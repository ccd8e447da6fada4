/*
 * Requires every damage record to carry a photo; inserts are always checked, updates only when
 * FOTO itself changes, and a missing FOTO fails with CORE_E03749.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class FotoAvariaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO registroAvariaVO = (DynamicVO) event.getVo();

		validaFoto(registroAvariaVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifiedFields = event.getModifingFields();

		// ao alterar a foto de um registro de avaria, ela continua obrigatória
		if (modifiedFields.isModifing("FOTO")) {
			validaFoto((DynamicVO) event.getVo());
		}
	}

	/**
	 * Used by both callbacks; only a null blob is rejected, so a non-null photo of any size
	 * passes.
	 */
	private void validaFoto(DynamicVO fotoVO) throws Exception {
		// o registro de uma avaria deve conter uma foto
		if (fotoVO.asBlob("FOTO") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03749",
					new Exception("A Foto da avaria deve ser informada."));
		}
	}

}
