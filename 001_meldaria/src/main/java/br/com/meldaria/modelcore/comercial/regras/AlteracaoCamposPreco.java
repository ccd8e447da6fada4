/*
 * Before a note header is updated, checks whether any field named in the comma-separated parameter
 * mgecom.lista.campos.afetam.preco.dinamico is being modified, and if so reprices every item of
 * the note. beforeUpdate reaches recalcularPrecos only for sale movements of a company that uses
 * dynamic pricing. recalcularPrecos loads the items by NUNOTA, recalculates each one against the
 * new header state and writes the value object back through its entity.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.StringTokenizer;

public class AlteracaoCamposPreco extends RegraAdapter {

	public AlteracaoCamposPreco() {
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// A blank or missing parameter turns the rule off before the header is even read.
		String paramListaCamposAfetamPreco = MGECoreParameter.getParameterAsString("mgecom.lista.campos.afetam.preco.dinamico");
		
		if (StringUtils.getEmptyAsNull(paramListaCamposAfetamPreco) != null){
			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			
			boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
			
			if (ehVenda && CalculoPrecoDinamico.isEmpresaUsaCalculoDinamico(cabVO.asBigDecimal("CODEMP"))){
				
				ModifingFields modifingFields = ctx.getPrePersistEntityState().getModifingFields();
				
				// Blank tokens are skipped, so a list like "A,,B" checks only A and B; the loop
				// stops at the first listed field found among the modified fields.
				StringTokenizer tokenizer = new StringTokenizer(paramListaCamposAfetamPreco, ",");
				String campoLista;
				boolean modificado = false;
				
				while (!modificado && tokenizer.hasMoreTokens()){
					campoLista = StringUtils.getEmptyAsNull(tokenizer.nextToken());
					
					if (campoLista != null && modifingFields.isModifing(campoLista)){
						modificado = true;
					}
				}
	
				if (modificado){
					// The fixed marker CAMPO_PRECO_DINAMICO is passed as the changed field for
					// every item, whichever listed field actually changed.
					recalcularPrecos(ctx, "CAMPO_PRECO_DINAMICO");
				}
			}
		}
	}

	private void recalcularPrecos(ContextoRegra ctx, String campo) throws Exception{

		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		
		for (PersistentLocalEntity itemNotaEntity : itensNota) {
			DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
			// A new CentralItemNota is initialised with the new header and the item's product
			// before recalcularValores changes itemNotaVO; setValueObject then stores that changed
			// object on the entity.
			CentralItemNota centralItemNota = new CentralItemNota();
			centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
			centralItemNota.recalcularValores(campo, null, itemNotaVO, itemNotaVO.asBigDecimal("NUNOTA"));
			itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
		}
	}

}
