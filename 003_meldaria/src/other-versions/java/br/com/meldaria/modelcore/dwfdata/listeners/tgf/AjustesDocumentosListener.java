/*
 * Validates document-adjustment rows on both insert and update. It throws IllegalArgumentException
 * before the save when a field breaks its length rule. Each check reads a null field as an empty
 * string.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

public class AjustesDocumentosListener extends PersistenceEventAdapter {

	public AjustesDocumentosListener() {
	}
	
	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		validarCamposAjustesDocumentos(vo);
	}
	
	private void validarCamposAjustesDocumentos(final DynamicVO vo) throws Exception {
		String codAjustes = StringUtils.getNullAsEmpty(vo.asString("CODAJUSTE"));
		// Only the length is enforced here, and it must be exactly 8 characters. A null CODAJUSTE
		// is read as "" and fails with length 0.
		if (codAjustes.length() != 8) {
			throw new IllegalArgumentException("Código do Ajuste deve ter 8 caracteres numéricos.");
		}

		String compObsPadrao = StringUtils.getNullAsEmpty(vo.asString("COMPOBSPADRAO"));
		// The two complement fields may be null or empty; only a value longer than 255 characters
		// fails.
		if (compObsPadrao.length() > 255) {
			throw new IllegalArgumentException("Complemento da Observação Padrão deve ter no máximo 255 caracteres.");
		}

		String compAjustes = StringUtils.getNullAsEmpty(vo.asString("COMPAJUSTE"));
		if (compAjustes.length() > 255) {
			throw new IllegalArgumentException("Complemento do Ajuste deve ter no máximo 255 caracteres.");
		}
	}

	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		validarCamposAjustesDocumentos(vo);
	}
}
