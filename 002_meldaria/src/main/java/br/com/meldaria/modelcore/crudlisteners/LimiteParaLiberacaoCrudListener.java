/*
 * Insert, update and delete of a release limit are all refused when its EVENTO equals 23, with a
 * plain Exception pointing to another screen. Other events pass untouched.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class LimiteParaLiberacaoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeInsert(final DynamicVO limiteLiberacaoVO) throws Exception {
		validacoes(limiteLiberacaoVO);
	}

	@Override
	public void beforeUpdate(final DynamicVO limiteLiberacaoVO) throws Exception {
		validacoes(limiteLiberacaoVO);
	}

	@Override
	public void beforeDelete(final DynamicVO limiteLiberacaoVO) throws Exception {
		validacoes(limiteLiberacaoVO);
	}

	private void validacoes(final DynamicVO limiteLiberacaoVO) throws Exception {
		final BigDecimal evento = limiteLiberacaoVO.asBigDecimal("EVENTO");
		if(isEvento23(evento)) throw new Exception("Para o evento 23 - Bonificação, só é permitido ajuste, inserção ou exclusão, através da tela 'Limites de Bonificação';");
	}
	
	/**
	 * compareTo ignores scale, so 23.00 also matches. A null EVENTO raises a NullPointerException
	 * here.
	 */
	private boolean isEvento23(final BigDecimal evento) {
		return evento.compareTo(BigDecimalUtil.valueOf(23L)) == 0;
	}
}
