/*
 * Requires the FOTO blob on every insert, but on update only when FOTO is among the modified
 * fields, so updates that leave the photo untouched are not checked.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class FotoAvariaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO registroAvariaVO = (DynamicVO) event.getVo();
		validaFoto(registroAvariaVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifiedFields = event.getModifingFields();
		if (modifiedFields.isModifing("FOTO"))
			validaFoto((DynamicVO) event.getVo());
	}

	private void validaFoto(DynamicVO fotoVO) throws Exception {
		// Only a null blob is rejected; any non-null value passes.
		if (fotoVO.asBlob("FOTO") == null)
			throw new Exception("A Foto da avaria deve ser informada.");
	}
}
