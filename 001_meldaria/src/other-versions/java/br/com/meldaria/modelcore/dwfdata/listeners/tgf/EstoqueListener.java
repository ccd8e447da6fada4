/*
 * Checks the bar code of a stock record through a fresh
 * LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra built on the DWF facade, letting any
 * exception it throws stop the save.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class EstoqueListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO estoqueVO = (DynamicVO) event.getVo();
		
		new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade()).validarCadastroCodigoBarras(estoqueVO.asString("CODBARRA"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO estoqueVO = (DynamicVO) event.getVo();
		final ModifingFields modifingFields = event.getModifingFields();

		// Update repeats the check only when CODBARRA is among the modified fields, while insert
		// runs it every time whatever the value.
		if (modifingFields.isModifing("CODBARRA")) {
			new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade()).validarCadastroCodigoBarras(estoqueVO.asString("CODBARRA"));
		}
	}

}
