/*
 * Before a note header is updated, ICMS is recalculated when the delivery contact changes. The new
 * header and its operation type decide whether the recalculation runs and whether it is forced.
 * ImpostosHelpper must load the note before it compares the new header with the old one.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

public class AlteracaoContatoEntrega extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		ModifingFields camposModificados = ctx.getPrePersistEntityState().getModifingFields();
		// Only updates that modify CODCONTATOENTREGA trigger the recalculation.
		if(camposModificados.containsKey("CODCONTATOENTREGA")) {			
			validarAlteracoes(ctx, Boolean.FALSE);
		}
	}
	
	/**
     * Recalcula o ICMS quando o contato de entrega da nota é alterado.
     * @param arg
     * @param inserindo
     * @throws Exception
     */
    private void validarAlteracoes(final ContextoRegra arg, final boolean inserindo) throws Exception{
        
        DynamicVO cabVO = arg.getPrePersistEntityState().getNewVO();
        
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        
        DynamicVO oldCabVO = arg.getPrePersistEntityState().getOldVO();
        
        ImpostosHelpper impostosHelper = new ImpostosHelpper();
        
        impostosHelper.carregarNota(cabVO);
        
        boolean isCupomFiscal = ComercialUtils.isNotaAcompanhamentoCF(cabVO.asBigDecimal("NUNOTA"));
        
        // Recalculates when STATUSNOTA is "L" or the operation's CALCICMS is anything but "G". For
        // example, status "A" with CALCICMS "G" skips it.
        if("L".equals(cabVO.asString("STATUSNOTA")) || !"G".equals(topVO.asString("CALCICMS"))){
            
            // Recalculation is forced only for notes that are not cupom-fiscal companions and
            // whose CALCICMS is not "B".
            if (!isCupomFiscal && !"B".equals(topVO.asString("CALCICMS"))) {
                impostosHelper.setForcarRecalculo(true);                    
            }
            
            impostosHelper.recalculoICMS(cabVO, oldCabVO);
            
        }
    }
}
