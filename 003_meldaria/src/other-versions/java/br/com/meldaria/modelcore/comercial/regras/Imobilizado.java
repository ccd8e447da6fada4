/*
 * Keeps fixed-asset data in step with note items used as fixed assets (USOPROD "I") whose
 * operation type has ATUALBEM other than "N". After an insert or update it checks header fields
 * that depend on the ATUALBEM kind. It then sends the product's code, description, sequence and
 * quantity to the client as an event. After a delete it removes the item's Imobilizado,
 * BemNotafiscal and Local records. The header, operation type and product are reached through the
 * item VO's related entities.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import org.jdom.Element;

public class Imobilizado extends RegraAdapter {

	public void afterInsert(ContextoRegra ctx) throws Exception {

			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

			validarBens(itemVO);
	}
	
	public void afterUpdate(ContextoRegra ctx) throws Exception {

			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

			validarBens(itemVO);
	}
	
	public void afterDelete(ContextoRegra ctx) throws Exception {

			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

			DynamicVO cabecalhoNota = itemVO.asDymamicVO("CabecalhoNota");
			DynamicVO top = cabecalhoNota.asDymamicVO("TipoOperacao");
			String atualBem = top.asString("ATUALBEM");
			
			// Same condition as validarBens, so records are removed only for items of the kind
			// that the insert and update checks cover.
			if("I".equals(itemVO.asString("USOPROD")) && !"N".equals(atualBem)) {
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				
				// Remove Bem
				entityFacade.removeByCriteria(
						new FinderWrapper("Imobilizado", "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD")}));
				// The asset record above is matched by note and product only, while the note link
				// and location records are also matched by item sequence.
				entityFacade.removeByCriteria(
						new FinderWrapper("BemNotafiscal", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.CODPROD = ?", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODPROD")}));
				entityFacade.removeByCriteria(
						new FinderWrapper("Local", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.CODPROD = ?", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODPROD")}));
				
			}
	}
	
	private void validarBens(DynamicVO itemVO) throws Exception {
		DynamicVO cabecalhoNotaVO = itemVO.asDymamicVO("CabecalhoNota");
		DynamicVO topVO = cabecalhoNotaVO.asDymamicVO("TipoOperacao");
		DynamicVO produtoVO = itemVO.asDymamicVO("Produto");
		String atualBem = topVO.asString("ATUALBEM");
		
		if("I".equals(itemVO.asString("USOPROD")) && !"N".equals(atualBem)) {
			// indexOf on "C-D" accepts C or D, and these kinds need the entry/exit date set on the
			// header.
			if("C-D".indexOf(atualBem) > -1) {
				if(cabecalhoNotaVO.asTimestamp("DTENTSAI")==null)
					throw new Exception("Data de Entrada/Saida deve estar informada");
			}else if("B-E".indexOf(atualBem) > -1) {
				// Kinds B and E must have NUMCONTRATO equal to zero.
				if(cabecalhoNotaVO.asInt("NUMCONTRATO")!=0)
					throw new Exception("Contrato da nota deve ser igual a zero.");
	
			} else if("I".equals(atualBem)) {
				// For kind I, a note without a contract must have no destination partner, so
				// NUMCONTRATO 0 with CODPARCDEST 5 throws; with a contract, a partner is allowed.
				if(cabecalhoNotaVO.asInt("NUMCONTRATO")==0 && cabecalhoNotaVO.asInt("CODPARCDEST")!=0)
					throw new Exception("Transferência Interna não pode ter Parceiro Destinatário.");
			}
			
			Element produtoElem = new Element("Produto");
			
			produtoElem.setAttribute("codProd", produtoVO.asBigDecimal("CODPROD").toString());
			produtoElem.setAttribute("descrProd", produtoVO.asString("DESCRPROD"));
			// Sequence and quantity fall back to zero when missing, while codProd is converted
			// straight from the product's CODPROD.
			produtoElem.setAttribute("sequencia", itemVO.asBigDecimalOrZero("SEQUENCIA").toString());
			produtoElem.setAttribute("qtdNeg", itemVO.asBigDecimalOrZero("QTDNEG").toString());
			
			// The event is only reached after every check passes, because any failed check throws
			// first.
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.imobilizado", produtoElem);
			
		}
	}

}
