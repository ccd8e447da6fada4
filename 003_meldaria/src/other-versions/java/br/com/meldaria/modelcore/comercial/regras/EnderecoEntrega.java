/*
 * Requires a delivery contact with an address on purchase or sale notes whose partner is set to
 * deliver to the contact's address. It runs on both header insert and header update when the
 * "mge.com.usa.endereco.entrega.contato" parameter is on, and fails by throwing an exception.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class EnderecoEntrega extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		final DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		validarEnderecoEntregaContato(cabVO);
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		final DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		validarEnderecoEntregaContato(cabVO);
	}
	
	private void validarEnderecoEntregaContato(final DynamicVO cabVO) throws Exception{
		if(MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato")) {
			// TIPMOV is matched by substring against "P-V", so "P" and "V" pass the check.
			if("P-V".indexOf(cabVO.asString("TIPMOV")) > -1){
				DynamicVO parceiroVO =  cabVO.asDymamicVO("Parceiro");
				if(parceiroVO.asBoolean("ENTREGAENDCONTATO")){
					DynamicVO contatoVO = cabVO.asDymamicVO("Contato");
					// A missing contact and a contact without an address raise different messages;
					// CODEND is read as zero when it is absent, so a missing address and a zero
					// code are treated alike.
					if(contatoVO == null) throw new Exception("É obrigatório informar o contato do parceiro para entrega.");
					else if(contatoVO.asBigDecimalOrZero("CODEND").intValue() == 0) throw new Exception("Contato não tem endereço preenchido.");
				}
			}
		}
	}

}
