/*
 * Stops a note header with TIPMOV P or V from being saved when its partner requires delivery to a
 * contact and that contact is missing or has no address. beforeInsert and beforeUpdate both pass
 * the new header to the same check.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class EnderecoEntrega extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        validarEnderecoEntregaContato(cabVO);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        validarEnderecoEntregaContato(cabVO);
    }

    private void validarEnderecoEntregaContato(DynamicVO cabVO) throws Exception {
        // Nothing is checked unless the parameter is on. The type test is a substring search, so
        // TIPMOV V gives index 2 and is checked, while C gives -1 and is skipped.
        if (MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato") && "P-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
            DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
            if (parceiroVO.asBoolean("ENTREGAENDCONTATO")) {
                DynamicVO contatoVO = cabVO.asDymamicVO("Contato");
                if (contatoVO == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00806", new Exception("É obrigatório informar o contato do parceiro para entrega."));
                } else if (contatoVO.asBigDecimalOrZero("CODEND").intValue() == 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00807", new Exception("Contato não tem endereço preenchido."));
                }
            }
        }
    }

}
