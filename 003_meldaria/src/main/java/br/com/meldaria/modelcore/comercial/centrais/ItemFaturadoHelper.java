/*
 * Validates and rewrites the XML item elements of an order being edited when some items have
 * already been partly delivered. processaItensFaturados walks each item, builds old and new
 * values, and either rejects the change, restores the old values in the element, or splits the
 * undelivered balance into a cloned new item that is appended to the list. When the list is
 * flagged as a product substitution, quantities of newly added items are summed into
 * qtdSubstitutos, and ajustaItemFaturado uses that total to shrink the pending quantity or mark
 * the replaced item for removal. Because this happens in one pass, only substitutes listed before
 * an existing item are counted when that item is adjusted. The static methods look up the
 * operation type and the TGFVAR/TGFITE tables to decide whether partly invoiced orders may be
 * changed.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ItemFaturadoHelper {

	/**
	 * Used by ajustaItemFaturado to write restored Date values back as text; shortDate is chosen
	 * when the time part is midnight.
	 */
	SimpleDateFormat shortDate = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat longDate  = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	// Estado da substituicao de produto
	private Boolean substituicaoProduto      = false;
	/**
	 * When true, a partial substitution keeps the remaining balance pending instead of closing or
	 * removing the item.
	 */
	private Boolean deixaSaldoPendente       = false; 
	/**
	 * Starts at zero and is only ever added to, so the sum covers every call made on the same
	 * instance.
	 */
	private BigDecimal qtdSubstitutos        = BigDecimal.ZERO;
  
  public ItemFaturadoHelper() throws Exception {}
	

	/**
	 * Verifica os itens contidos no elemento e faz a alteração no item parcialmente faturado
	 * caso necessário.
	 */
	public boolean processaItensFaturados(Element itensElem) throws Exception {
    
    // A blank parameter value is treated as null, which turns off the split-on-field-change check
    // at the VLRUNIT test below.
    String camposQuebra = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("campos.dupl.item.alterado.parcialmente.faturado"));
		
		List<Element> toAdd = new ArrayList<Element>();
		// Both flags are true only for the exact attribute value "S"; anything else or a missing
		// attribute leaves them false.
		substituicaoProduto  = "S".equals(XMLUtils.getAttributeAsString(itensElem,"substituicaoProduto"));
		deixaSaldoPendente   = "S".equals(XMLUtils.getAttributeAsString(itensElem,"deixaSaldoPendente"));
		
		// Sequencia do produto substituido
		JapeSession.putProperty("ItemNota.sequencia.produto.substituido", XMLUtils.getAttributeAsBigDecimal(itensElem,"sequenciaProdSubstituido"));

		// Split items are collected in toAdd rather than added here, because the list returned by
		// getChildren is live and is being iterated.
		for (Element itemElem : (List<Element>) itensElem.getChildren("item")) {
			
			Element seqElem = itemElem.getChild("SEQUENCIA");
			// An item with no SEQUENCIA is a new insertion; during substitution its QTDNEG counts
			// toward the total that replaces the old item.
			if (seqElem == null || StringUtils.getEmptyAsNull(seqElem.getText()) == null) { // item incluso
        if (substituicaoProduto) {
          qtdSubstitutos = qtdSubstitutos.add(new BigDecimal(itemElem.getChild("QTDNEG").getText()));
        }
        continue;
      } 
      
			// Supplies the edited values, the stored values and the set of changed fields that
			// every test below reads.
			PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");

			DynamicVO itemVO    = itemNotaState.getNewVO();
			DynamicVO oldItemVO = itemNotaState.getOldVO();
			ModifingFields modFields = itemNotaState.getModifingFields();
			
			// A never-delivered item may be edited freely; it is touched only to apply
			// substitution.
			if (oldItemVO.asDouble("QTDENTREGUE") <= 0) {
				if (substituicaoProduto) {
	        ajustaItemFaturado(itemElem,oldItemVO, modFields);
	      }
			} else if (itemParcialmenteFaturado(oldItemVO)) {
				if (modFields.containsKey("CODPROD")) {
					throw new Exception("Item parcialmente faturado e não pode ser alterado o código do produto.");
				} else {
					String controleItem = null;
					if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) != null) {
						controleItem = itemVO.asString("CONTROLE").trim();
					}
					String controleOldItem = null;
					if (StringUtils.getEmptyAsNull(oldItemVO.asString("CONTROLE")) != null) {
						controleOldItem = oldItemVO.asString("CONTROLE").trim();
					}
					// A change is rejected only when both the old and new CONTROLE are non-blank
					// and differ, so setting or clearing a blank control passes.
					if (controleItem != null && controleOldItem != null && !controleItem.equals(controleOldItem)) {
						throw new Exception("Item parcialmente faturado e não pode ser alterado o controle.");
					}
					
					// A pure quantity change is accepted as edited, with no split.
					if (modFields.size() == 1 && modFields.containsKey("QTDNEG")) {
						continue;
					} else if (!modFields.isModifing("VLRUNIT") && !((camposQuebra != null) && modFields.isModifingAny(camposQuebra))) {
            if (substituicaoProduto) {
              ajustaItemFaturado(itemElem,oldItemVO, modFields);
            }
					} else {
						// Separa o saldo nao entregue em um novo item
						if (modFields.containsKey("QTDNEG")) {
							if (itemVO.asDouble("QTDNEG") < itemVO.asDouble("QTDENTREGUE")) {
								throw new Exception("Quantidade negociada não pode ser menor que quantidade entregue!");
							} else if (itemVO.asDouble("QTDNEG") == itemVO.asDouble("QTDENTREGUE")) {
								throw new Exception("Se a nova Qtd.Negociada se igualar a Qtd.Entregue então outros campos não podem ser modificados!");
							}
						}
						
						// Cloned before ajustaItemFaturado overwrites itemElem, so the copy still
						// holds the user's edited values. Example: QTDNEG 10, QTDENTREGUE 4, user
						// sets QTDNEG 15 and a new VLRUNIT; the original becomes QTDNEG 4,
						// PENDENTE N at the old price, and the copy gets QTDNEG 11 at the new
						// price.
						Element novoItemElem = (Element)itemElem.clone();
						
						ajustaItemFaturado(itemElem, oldItemVO, modFields);
						ajustaCopia(novoItemElem, itemVO, oldItemVO);

						toAdd.add((Element)novoItemElem.detach());
					}
				}
			} else {
				// Reached when the delivered quantity is at least QTDNEG, so the item is fully
				// delivered.
				throw new IllegalStateException("Item já foi totalmente faturado e não pode ser alterado.");
			}
		}
		// True only when at least one split item was appended.
		boolean result = !toAdd.isEmpty();
		if (result) {
			itensElem.addContent(toAdd);
		}
		return result;
	}
	
	
	/**
	 * Writes each changed field back to its stored value, then sets QTDNEG and PENDENTE by the
	 * delivery and substitution cases, restores QTDENTREGUE and VLRUNIT, blanks the tax fields and
	 * recomputes VLRTOT and VLRDESC from the resulting quantity.
	 */
	private void ajustaItemFaturado(Element itemElem, DynamicVO oldItemVO, ModifingFields modFields) throws Exception {
		
		Iterator ite = modFields.keySet().iterator();
		while(ite.hasNext()){
			String nomeCampo = (String)ite.next();
			
			Element fieldElem = itemElem.getChild(nomeCampo);
			
			if (fieldElem != null) {
				Object value = oldItemVO.getProperty(nomeCampo);
				
				if (value == null) {
					fieldElem.setText("");
					continue;
				}
				// Dates with any non-zero hour, minute or second keep the time part; otherwise
				// only the day is written.
				if (value instanceof Date) {
					Calendar cal = Calendar.getInstance();
					cal.setTime((Date)value);
					int hours = cal.get(Calendar.HOUR_OF_DAY);
					int minutes = cal.get(Calendar.MINUTE);
					int seconds = cal.get(Calendar.SECOND);
					
					if((hours > 0) || (minutes > 0) || (seconds > 0)){
						fieldElem.setText(longDate.format(cal.getTime()));
					}else{
						fieldElem.setText(shortDate.format(cal.getTime()));
					}
				} else {
					fieldElem.setText(value.toString());
				}
			}
		}
		
		// Saldo pendente descontando as quantidades dos substitutos
		BigDecimal saldoPendente = oldItemVO.asBigDecimal("QTDPENDENTE").subtract(qtdSubstitutos);
		
		// Example: QTDPENDENTE 6 and substitutes totalling 6 give a balance of 0, so QTDNEG
		// becomes the delivered quantity and the item is closed.
		if (oldItemVO.asDouble("QTDENTREGUE") > 0) { // Tratamento dos itens ja faturados.
			if (substituicaoProduto) {
				if (saldoPendente.doubleValue() <= 0) { // Concluiu a substituicao total dos produtos.
					itemElem.getChild("QTDNEG").setText(oldItemVO.asBigDecimal("QTDENTREGUE").toString());
	        itemElem.getChild("PENDENTE").setText("N");
				} else if (deixaSaldoPendente) { // Ha saldo pendente.
					// QTDNEG in the element now holds the stored value, either restored above or
					// never changed; e.g. 10 less 3 substituted gives 7, still pending.
					BigDecimal qtdNeg = new BigDecimal(itemElem.getChild("QTDNEG").getText()); 
					itemElem.getChild("QTDNEG").setText(qtdNeg.subtract(qtdSubstitutos).toString());
					itemElem.getChild("PENDENTE").setText("S");
				} else { // Nao deixa saldo pendente: QTDNEG passa a ser a quantidade entregue.
					itemElem.getChild("QTDNEG").setText(oldItemVO.asBigDecimal("QTDENTREGUE").toString());
					itemElem.getChild("PENDENTE").setText("N");
				}
			} else { 
				// Without substitution the delivered part stays on this item, and any balance goes
				// to the copy made by ajustaCopia.
				itemElem.getChild("QTDNEG").setText(oldItemVO.asBigDecimal("QTDENTREGUE").toString());
        itemElem.getChild("PENDENTE").setText("N");
			}
		}	else if (substituicaoProduto){
			// An undelivered item that is fully replaced, or whose balance is not kept, is tagged
			// with its SEQUENCIA under excluirProdSubstituido for removal.
			if (saldoPendente.doubleValue() <= 0) { // Concluiu a substituicao total dos produtos.
			
			
				// Marca o item para exclusao da nota.
				XMLUtils.addContentElement(itemElem, "excluirProdSubstituido", oldItemVO.asBigDecimal("SEQUENCIA").toString());
				
			} else if (deixaSaldoPendente) { // Ha saldo pendente.
				BigDecimal qtdNeg = new BigDecimal(itemElem.getChild("QTDNEG").getText());
				itemElem.getChild("QTDNEG").setText(qtdNeg.subtract(qtdSubstitutos).toString());
				itemElem.getChild("PENDENTE").setText("S");
			} else {
				
				// Marca o item para exclusao da nota.
				XMLUtils.addContentElement(itemElem, "excluirProdSubstituido", oldItemVO.asBigDecimal("SEQUENCIA").toString());
				
			}
		}
		
		// Delivered quantity and unit price always come from the stored item, overriding any edit.
		itemElem.getChild("QTDENTREGUE").setText(oldItemVO.asBigDecimal("QTDENTREGUE").toString());

		itemElem.getChild("VLRUNIT").setText(oldItemVO.asBigDecimal("VLRUNIT").toString());
		
		populaCamposImpostos(itemElem);
		
		// Example: QTDNEG 4 and VLRUNIT 2.50 give VLRTOT 10.00; with PERCDESC 10, VLRDESC is 10.00
		// × 10 / 100 = 1.00, passed to getRounded with 2.
		BigDecimal qtdNeg = new BigDecimal(itemElem.getChild("QTDNEG").getText());
		BigDecimal vlrTot = qtdNeg.multiply(oldItemVO.asBigDecimal("VLRUNIT"));
		
		itemElem.getChild("VLRTOT").setText(vlrTot.toString());
		BigDecimal percDesc = oldItemVO.asBigDecimal("PERCDESC");
		// With PERCDESC null or zero, VLRDESC keeps whatever text it already had.
		if (BigDecimalUtil.getValueOrZero(percDesc).doubleValue() != 0) {
			itemElem.getChild("VLRDESC").setText(
					BigDecimalUtil.getRounded(
					vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX
					), 2).toString());
		}
	}
	
	/**
	 * Turns the clone into a new pending item holding the undelivered balance at the edited price;
	 * the blank SEQUENCIA marks it as an insertion, following the same rule as the loop above.
	 */
	private Element ajustaCopia(Element novoItemElem, DynamicVO itemFaturadoVO, DynamicVO oldItemFaturadoVO) {
		
		// Balance is the new QTDNEG minus the stored delivered quantity, e.g. 15 − 4 = 11.
		BigDecimal qtdNegDup = itemFaturadoVO.asBigDecimal("QTDNEG").subtract(oldItemFaturadoVO.asBigDecimal("QTDENTREGUE"));
		
		novoItemElem.getChild("QTDNEG").setText(qtdNegDup.toString());
		novoItemElem.getChild("QTDENTREGUE").setText(BigDecimalUtil.ZERO_VALUE.toString());
		novoItemElem.getChild("PENDENTE").setText("S");
		novoItemElem.getChild("VLRUNIT").setText(itemFaturadoVO.asBigDecimal("VLRUNIT").toString());
		novoItemElem.getChild("SEQUENCIA").setText("");
		
		populaCamposImpostos(novoItemElem);
			
		BigDecimal vlrTot = qtdNegDup.multiply(itemFaturadoVO.asBigDecimal("VLRUNIT"));
		
		novoItemElem.getChild("VLRTOT").setText(vlrTot.toString());
		BigDecimal percDesc = itemFaturadoVO.asBigDecimal("PERCDESC");
		if (BigDecimalUtil.getValueOrZero(percDesc).doubleValue() != 0) {
			novoItemElem.getChild("VLRDESC").setText(
					BigDecimalUtil.getRounded(
					vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX
					), 2).toString());
		}

		return novoItemElem;
	}
	
 /**
  * Blanks the text of each listed tax field that exists in the element; fields that are absent are
  * skipped.
  */
 private void populaCamposImpostos(Element itemElem) {
		
		// IPI
		if (itemElem.getChild("BASEIPI") != null) {
			itemElem.getChild("BASEIPI").setText("");
		}
		if (itemElem.getChild("ALIQIPI") != null) {
			itemElem.getChild("ALIQIPI").setText("");
		}
		if (itemElem.getChild("VLRIPI") != null) {
			itemElem.getChild("VLRIPI").setText("");
		}
		
		// ICMS
		if (itemElem.getChild("BASEICMS") != null) {
			itemElem.getChild("BASEICMS").setText("");
		}
		if (itemElem.getChild("ALIQICMS") != null) {
			itemElem.getChild("ALIQICMS").setText("");
		}
		if (itemElem.getChild("VLRICMS") != null) {
			itemElem.getChild("VLRICMS").setText("");
		}
		
		// ICMS-ST
		if (itemElem.getChild("BASESUBSTIT") != null) {
			itemElem.getChild("BASESUBSTIT").setText("");
		}
		if (itemElem.getChild("VLRSUBST") != null) {
			itemElem.getChild("VLRSUBST").setText("");
		}
		if (itemElem.getChild("BASESUBSTIT") != null) {
			itemElem.getChild("BASESUBSTIT").setText("");
		}
		
		// ICMS/FCP Destino
		if (itemElem.getChild("BASESTUFDEST") != null) {
			itemElem.getChild("BASESTUFDEST").setText("");
		}

		// ICMS/FCP Antecipado
		if (itemElem.getChild("BASESTANT") != null) {
			itemElem.getChild("BASESTANT").setText("");
		}
		
		// CSOSN
		if (itemElem.getChild("CSOSN") !=null){
			itemElem.getChild("CSOSN").setText("");
		}
	}
	
	/**
	 * Informa se o tipo de operação do pedido permite alterações em itens
	 * parcialmente faturados.
	 */
	public static boolean alteraItemFatParcial(BigDecimal nuNota) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if ("P-O".indexOf(topVO.asString("TIPMOV")) >= 0
				&& "S".equals(topVO.asString("ALTITEMPARCFAT"))) {
			return true;
		}
		return false;
		
	}

	  /**
	   * Informa se o pedido já está parcialmente faturado.
	   */
	  public static boolean pedidoParcFaturado(BigDecimal nuNota) throws Exception {
	    // Same check with addWhereMP false, so every TGFVAR row pointing back to the order counts.
	    return pedidoParcFaturado(nuNota, false);
	  }

	  /**
	   * Informa se o pedido já está parcialmente faturado.
	   */
	  public static boolean pedidoParcFaturado(BigDecimal nuNota, boolean addWhereMP) throws Exception {
	    
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    JdbcWrapper jdbc = null;
	    ResultSet rset = null;
	    try {
	      jdbc = dwfEntityFacade.getJdbcWrapper();
	      NativeSql queNotas = new NativeSql(jdbc);
	      
	      queNotas.appendSql("SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = :NUNOTA");
	      if (addWhereMP) {
	        queNotas.appendSql(" AND VAR.NUNOTA <> :NUNOTA");
	      }
	      // The one named parameter fills both placeholders when the second clause is present.
	      queNotas.setNamedParameter("NUNOTA", nuNota);
	          
	      rset = queNotas.executeQuery();
	      if (!rset.next()) {
	        return false;
	      }
	    } finally {
	      // Runs on every exit, including the early false return and query errors, so the result
	      // set and session are always released.
	      JdbcUtils.closeResultSet(rset);
	      JdbcWrapper.closeSession(jdbc);
	    }
	    return true;
	  }

	  /**
	   * Informa se o pedido tem algum item que não está mais pendente (TGFITE.PENDENTE = 'N').
	   */
	  public static boolean pedidoTemItemNaoPendente(BigDecimal nuNota) throws Exception {
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    JdbcWrapper jdbc = null;
	    ResultSet rset = null;
	    try {
	      jdbc = dwfEntityFacade.getJdbcWrapper();
	      NativeSql queItens = new NativeSql(jdbc);
	      queItens.appendSql("SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND ITE.PENDENTE = 'N'");
	      queItens.setNamedParameter("NUNOTA", nuNota);

	      rset = queItens.executeQuery();
	      return rset.next();
	    } finally {
	      JdbcUtils.closeResultSet(rset);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	
	/**
	 * Informa se o pedido provisionado pode ser alterado, de acordo com o tipo de operação.
	 */
	public static boolean podeAlterarPedidoProvisionado(BigDecimal nuNota)
			throws Exception {
		
		// A null order number returns false without any lookup.
		if (nuNota != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade
							.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			
			// Same operation-type rule as alteraItemFatParcial, with the added condition that
			// TIPATUALFIN is P.
			if ("P-O".indexOf(topVO.asString("TIPMOV")) >= 0
					&& "S".equals(topVO.asString("ALTITEMPARCFAT"))
					&& "P".equals(topVO.asString("TIPATUALFIN"))) {
				return true;
			}
		}
		return false;

	}
	
	 /**
   * Informa se o item já foi parcialmente faturado.
   */
  public static boolean itemParcialmenteFaturado(DynamicVO itemVO) {
    
    // Delivered quantity must lie strictly between zero and QTDNEG: 4 of 10 is partial, 0 or 10 of
    // 10 is not. Compared as doubles.
    if (itemVO.asDouble("QTDENTREGUE") > 0 && itemVO.asDouble("QTDENTREGUE") < itemVO.asDouble("QTDNEG")) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Guards header changes: when partial edits are allowed and TGFVAR shows the order already has
   * derived notes, changing the operation type, negotiation type, company or partner is rejected,
   * and the first changed field in that order sets the message.
   */
  public static void validaAlteracaoItemFaturado(BigDecimal nuNota, ModifingFields modFields) throws Exception {
    if (modFields == null) return;
    //Caso seja pedido e já tenha sido parcialmente faturado não permite alterar
    //tipo de operação, parceiro, tipo de negociação ou empresa
    
    
    if (!alteraItemFatParcial(nuNota) || !pedidoParcFaturado(nuNota)) {
      // Either condition failing skips every check, and a null modFields skips even the lookups.
      return;
    }
    if (modFields.containsKey("CODTIPOPER")) {
      throw new Exception("Pedido parcial/totalmente faturado. Não pode alterar a 'Tipo de Operação'!");
    }
    
    if (modFields.containsKey("CODTIPVENDA")) {
      throw new Exception("Pedido parcial/totalmente faturado. Não pode alterar a 'Tipo de Negociação'!");
    }
    
    if (modFields.containsKey("CODEMP")) {
      throw new Exception("Pedido parcial/totalmente faturado. Não pode alterar a 'Empresa'!");
    }
    
    if (modFields.containsKey("CODPARC")) {
      throw new Exception("Pedido parcial/totalmente faturado. Não pode alterar a 'Parceiro'!");
    }
  }
}
