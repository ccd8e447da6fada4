/*
 * Before a note header is updated during note confirmation, this gives the header's vehicle the
 * header's partner if that vehicle has no partner yet. The change is written through the vehicle's
 * own persistent entity, which is loaded by its primary key.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class VerificacoesVeiculo extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		// A one-letter movement type of D, V or P passes the indexOf test. A vehicle code of zero
		// means the header has no vehicle, so nothing is linked.
		if (confirmando && cabVO.asInt("CODVEICULO") != 0 && "D-V-P".indexOf(cabVO.asString("TIPMOV")) > -1) {
			boolean autoVincularVeiculo = (Boolean) MGECoreParameter.getParameter("com.auto.vincular.veiculo.parceiro");

			if (autoVincularVeiculo) {
				DynamicVO veiculoVO = cabVO.asDymamicVO("Veiculo");
				// A nonzero CODPARC is left as it is, so a partner already on the vehicle is never
				// overwritten.
				if (veiculoVO != null && veiculoVO.asInt("CODPARC") == 0) {
					PersistentLocalEntity veiculoEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Veiculo", veiculoVO.asBigDecimal("CODVEICULO"));
					veiculoVO = (DynamicVO) veiculoEntity.getValueObject();
					veiculoVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
					veiculoEntity.setValueObject((EntityVO) veiculoVO);
				}

			}
		}
	}

}
