/*
 * When a note header's carrier (CODPARCTRANSP) changes on update, the header is loaded into a tax
 * helper. VLRIRF is then overwritten with the helper's freight IRF value before the save.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

public class AlteracaoTransportadora extends RegraAdapter  {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if(ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPARCTRANSP")) {
			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(cabVO);
			cabVO.setProperty("VLRIRF", impostosHelper.getVlrIRFFrete());
		}
	}

	
}
