/*
 * When a note header's freight type (TIPFRETE) changes on update, the header is loaded into a tax
 * helper and the note is totalized again by its number. Only beforeUpdate is overridden here.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

import java.math.BigDecimal;

public class AlteracaoTipFrete extends RegraAdapter  {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if(ctx.getPrePersistEntityState().getModifingFields().containsKey("TIPFRETE")) {
			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(cabVO);
			impostosHelper.totalizarNota(nuNota);
		}
	}

	
}
