/*
 * Splits order items held in an XML item list when a partly invoiced item is edited. The original
 * element is rolled back to the already delivered quantity and old values, and a clone carries the
 * remaining quantity with the new values. processaItensFaturados walks the items, builds old and
 * new state through CACHelper, validates each one, calls ajustaItemFaturado and ajustaCopia, and
 * finally moves the split elements to the end of the list. The instance fields are set or summed
 * in processaItensFaturados and read in ajustaItemFaturado. The static methods decide from the
 * header's operation type and from TGFVAR rows whether these rules apply.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class ItemFaturadoHelper  {
	/**
	 * Used only when ajustaItemFaturado writes old date values back to the XML; the long pattern
	 * is chosen when the time of day is not midnight.
	 */
	SimpleDateFormat shortDate = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat longDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	private Boolean substituicaoProduto = false;
	private Boolean deixaSaldoPendente = false;
	/**
	 * Sum of QTDNEG over new items while a product is being substituted; ajustaItemFaturado
	 * subtracts it from the pending balance. Only the initializer sets it to zero, so it keeps
	 * adding up across calls on one instance.
	 */
	private BigDecimal qtdSubstitutos = BigDecimal.ZERO;
    
	public ItemFaturadoHelper() throws Exception{
	}


	/**
	 * Returns true only when at least one item was split. New items add to qtdSubstitutos as they
	 * are met, so a substituted item sees only the new items listed before it.
	 */
	public boolean processaItensFaturados(Element itensElem) throws Exception {
    	// Names of fields whose change forces a split, in addition to VLRUNIT; an empty parameter
    	// becomes null and leaves VLRUNIT as the only trigger.
    	String camposQuebra = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("campos.dupl.item.alterado.parcialmente.faturado"));

    	List<Element> toAdd = new ArrayList<Element>();

		substituicaoProduto = "S".equals(XMLUtils.getAttributeAsString(itensElem, "substituicaoProduto"));
		deixaSaldoPendente = "S".equals(XMLUtils.getAttributeAsString(itensElem, "deixaSaldoPendente"));

		// Stored in the JapeSession under a fixed key; nothing in this class reads it back.
		JapeSession.putProperty("ItemNota.sequencia.produto.substituido", XMLUtils.getAttributeAsBigDecimal(itensElem, "sequenciaProdSubstituido"));

    	for (Element itemElem : itensElem.getChildren("item")) {
    		Element seqElem = itemElem.getChild("SEQUENCIA");
    		// An item with no SEQUENCIA, or a blank one, is new and is never split.
    		if(seqElem == null || StringUtils.getEmptyAsNull(seqElem.getText()) == null){
    			// Novo item		
				if(substituicaoProduto){
					// new BigDecimal throws if QTDNEG is missing or not numeric.
					qtdSubstitutos = qtdSubstitutos.add(new BigDecimal(itemElem.getChild("QTDNEG").getText()));
				}
    			continue;
    		}
    		
    		PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");
			DynamicVO itemVO = itemNotaState.getNewVO();
			DynamicVO oldItemVO = itemNotaState.getOldVO();
    		ModifingFields modFields = itemNotaState.getModifingFields();
			// Never delivered, so there is nothing to split; the item is only adjusted when a
			// product is being substituted.
			if (oldItemVO.asDouble("QTDENTREGUE") <= 0) {
				if(substituicaoProduto){
					ajustaItemFaturado(itemElem, oldItemVO, modFields);
				}
				continue;
			}

			// QTDENTREGUE is already above zero here, so this rejects items where QTDENTREGUE >=
			// QTDNEG.
			if(!itemParcialmenteFaturado(oldItemVO)){
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02823", new IllegalStateException("Item já foi totalmente faturado e não pode ser alterado."));
			}
			
			if (modFields.containsKey("CODPROD")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02824", new Exception("Item parcialmente faturado e não pode ser alterado o código do produto."));
			}
			String controleItem = null;
	        if(StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) != null) {
				controleItem = itemVO.asString("CONTROLE").trim();
	        }
			String controleOldItem = null;
	        if(StringUtils.getEmptyAsNull(oldItemVO.asString("CONTROLE")) != null) {
	        	controleOldItem = oldItemVO.asString("CONTROLE").trim();
	        }
			// Both sides are trimmed before comparing, and the change is only rejected when both
			// are non-blank, so setting or clearing a control is allowed.
			if (controleItem != null && controleOldItem != null && !controleItem.equals(controleOldItem)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02825", new Exception("Item parcialmente faturado e não pode ser alterado o controle."));
			}
			// A change to QTDNEG alone leaves the element as sent.
			if (modFields.size() == 1 && modFields.containsKey("QTDNEG")) {
				// Caso só tenha sido alterado o campos QtdNeg, não deve dar nenhum erro e nem fazer a duplicação do item
				continue;
			} else if (!modFields.isModifing("VLRUNIT") && (camposQuebra == null || !modFields.isModifingAny(camposQuebra))) {
				// Reached when neither VLRUNIT nor any break field changed; without substitution
				// the element passes through untouched.
				if(substituicaoProduto){
					ajustaItemFaturado(itemElem, oldItemVO, modFields);
				}
				continue;
			} else {
				if (modFields.containsKey("QTDNEG")) {
					// Example: delivered 4 and new QTDNEG 3 fails here; QTDNEG 4 fails on the next
					// check; QTDNEG 10 is split into 4 invoiced and a copy of 6.
					if (itemVO.asDouble("QTDNEG") < itemVO.asDouble("QTDENTREGUE")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02826", new Exception("Quantidade negociada não pode ser menor que quantidade entregue!"));
					}
					if (itemVO.asDouble("QTDNEG") == itemVO.asDouble("QTDENTREGUE")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02827", new Exception("Se a nova Qtd.Negociada se igualar a Qtd.Entregue então outros campos não podem ser modificados!"));
					}
				}			
				// Quebra o item: o original fica com o já faturado e a cópia com o restante
				Element novoItemElem = (Element) itemElem.clone();
				// The clone is taken before this call, so the copy keeps the new values while the
				// original is rolled back.
				ajustaItemFaturado(itemElem, oldItemVO, modFields);
				ajustaCopia(novoItemElem, itemVO, oldItemVO);
				toAdd.add((Element) novoItemElem.detach());
				toAdd.add(itemElem); // O item já foi ajustado com os valores do que já foi faturado.
			}
    	}
		// Splitting moves both elements to the end of the list, the copy before the original.
		boolean result = !toAdd.isEmpty();
		if (result) {
			// Adiciona os novos itens
			for (Element e : toAdd) {
				// JDOM refuses content that already has a parent, and itemElem is still a child of
				// itensElem.
				e.detach();
			}
			itensElem.addContent(toAdd);
		}
		return result;
	}

	/**
	 * Writes the old value of every modified field that exists in the XML back into it, then fixes
	 * quantity, pending flag, price, taxes and totals. Example with no substitution: old QTDNEG
	 * 10, QTDENTREGUE 4, VLRUNIT 5 gives QTDNEG 4, PENDENTE N and VLRTOT 20.
	 */
	private void ajustaItemFaturado(Element itemElem, DynamicVO oldItemVO, ModifingFields modFields) throws Exception {
		Iterator ite = modFields.keySet().iterator();
		while (ite.hasNext()) {
			String nomeCampo = (String) ite.next();
			Element fieldElem = itemElem.getChild(nomeCampo);
			if (fieldElem != null) {
				Object value = oldItemVO.getProperty(nomeCampo);
				if (value == null) {
					fieldElem.setText("");
				} else if (value instanceof Date) {
					Calendar cal = Calendar.getInstance();
					cal.setTime((Date) value);
					int hours = cal.get(Calendar.HOUR_OF_DAY);
					int minutes = cal.get(Calendar.MINUTE);
					int seconds = cal.get(Calendar.SECOND);
					// A date with a zero time is written with the short pattern, so a date-only
					// field keeps its format.
					if (hours > 0 || minutes > 0 || seconds > 0) {
						fieldElem.setText(longDate.format(cal.getTime()));
					} else {
						fieldElem.setText(shortDate.format(cal.getTime()));							
					}
				} else {
					fieldElem.setText(value.toString());
				}
			}
		}

		//Atualiza o item original para não ficar com QtdNeg > QtdEntregue ou o produto substituido se for 0
		BigDecimal saldoPendente = oldItemVO.asBigDecimal("QTDPENDENTE").subtract(qtdSubstitutos);
		// saldoPendente is QTDPENDENTE minus qtdSubstitutos. Example: pending 6 with substitutes
		// of 6 gives 0, and the item closes at its delivered quantity. With substitutes of 2 and
		// deixaSaldoPendente set, a QTDNEG of 10 becomes 8 and stays pending.
		if(oldItemVO.asDouble("QTDENTREGUE")>0){
			if (substituicaoProduto){
				if(saldoPendente.doubleValue() <= 0){
					itemElem.getChild("QTDNEG").setText(oldItemVO.asBigDecimal("QTDENTREGUE").toString());
					itemElem.getChild("PENDENTE").setText("N");
				}else{
					if(deixaSaldoPendente){
						BigDecimal qtdNeg = new BigDecimal(itemElem.getChild("QTDNEG").getText());
						// QTDNEG is read from the element, which already holds the old value if
						// that field was modified.
						itemElem.getChild("QTDNEG").setText(qtdNeg.subtract(qtdSubstitutos).toString());
						itemElem.getChild("PENDENTE").setText("S");
					}else{
						itemElem.getChild("QTDNEG").setText(oldItemVO.asBigDecimal("QTDENTREGUE").toString());
						itemElem.getChild("PENDENTE").setText("N");
					}
				}
			}else{
				itemElem.getChild("QTDNEG").setText(oldItemVO.asBigDecimal("QTDENTREGUE").toString());
				itemElem.getChild("PENDENTE").setText("N");
			}
		}else{
			// Marca o item substituido para exclusao quando nao resta saldo a manter pendente
			if(substituicaoProduto){
				// For a never-delivered item, the element is marked for deletion unless a positive
				// balance is kept pending.
				if(saldoPendente.doubleValue() <= 0){
					XMLUtils.addContentElement(itemElem, "excluirProdSubstituido", oldItemVO.asBigDecimal("SEQUENCIA").toString());
				}else{
					if(deixaSaldoPendente){
						BigDecimal qtdNeg = new BigDecimal(itemElem.getChild("QTDNEG").getText());
						itemElem.getChild("QTDNEG").setText(qtdNeg.subtract(qtdSubstitutos).toString());
						itemElem.getChild("PENDENTE").setText("S");
					}else{
						XMLUtils.addContentElement(itemElem, "excluirProdSubstituido", oldItemVO.asBigDecimal("SEQUENCIA").toString());
					}
				}
			}
		}
		// Overwritten even when these fields were not modified, so the element always ends with
		// the old delivered quantity and price.
		itemElem.getChild("QTDENTREGUE").setText(oldItemVO.asBigDecimal("QTDENTREGUE").toString());
		itemElem.getChild("VLRUNIT").setText(oldItemVO.asBigDecimal("VLRUNIT").toString());

		// Tax fields are blanked because quantity and price may have changed.
		populaCamposImpostos(itemElem);

		// Acerta tambem o valor total
		BigDecimal qtdNeg = new BigDecimal(itemElem.getChild("QTDNEG").getText());
		// VLRTOT uses QTDNEG as rewritten above and the old unit price.
		BigDecimal vlrTot = qtdNeg.multiply(oldItemVO.asBigDecimal("VLRUNIT"));
		itemElem.getChild("VLRTOT").setText(vlrTot.toString());
		BigDecimal percDesc = oldItemVO.asBigDecimal("PERCDESC");
		// VLRDESC is recomputed only for a non-zero PERCDESC, rounded to 2 places. Example: VLRTOT
		// 20 and PERCDESC 10 gives 2.00. Otherwise it is left as it stands.
		if (BigDecimalUtil.getValueOrZero(percDesc).doubleValue() != 0d) {
			itemElem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX),2).toString());
		}
	}
	
	/**
	 * Turns the clone into a new pending item for the remainder, priced with the new VLRUNIT.
	 * Example: new QTDNEG 10 and delivered 4 gives QTDNEG 6, QTDENTREGUE 0 and VLRTOT 6 times the
	 * new price. Blanking SEQUENCIA makes it a new item.
	 */
	private Element ajustaCopia(Element novoItemElem, DynamicVO itemFaturadoVO, DynamicVO oldItemFaturadoVO) {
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
		if (BigDecimalUtil.getValueOrZero(percDesc).doubleValue() != 0d) {
			novoItemElem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX),2).toString());
		}
		return novoItemElem;
	}
		
	/**
	 * Each child is checked for null, since an item element need not carry every tax field.
	 */
	private void populaCamposImpostos(Element itemElem) {
		if (itemElem.getChild("BASEIPI") != null) itemElem.getChild("BASEIPI").setText("");
		if (itemElem.getChild("ALIQIPI") != null) itemElem.getChild("ALIQIPI").setText("");
		if (itemElem.getChild("VLRIPI") != null) itemElem.getChild("VLRIPI").setText("");
		if (itemElem.getChild("BASEICMS") != null) itemElem.getChild("BASEICMS").setText("");
		if (itemElem.getChild("ALIQICMS") != null) itemElem.getChild("ALIQICMS").setText("");
		if (itemElem.getChild("VLRICMS") != null) itemElem.getChild("VLRICMS").setText("");
		if (itemElem.getChild("BASESUBSTIT") != null) itemElem.getChild("BASESUBSTIT").setText("");
		if (itemElem.getChild("VLRSUBST") != null) itemElem.getChild("VLRSUBST").setText("");
		if (itemElem.getChild("BASESUBSTIT") != null) itemElem.getChild("BASESUBSTIT").setText("");
		if (itemElem.getChild("BASESTUFDEST") != null) itemElem.getChild("BASESTUFDEST").setText("");
		if (itemElem.getChild("BASESTANT") != null) itemElem.getChild("BASESTANT").setText("");
		if (itemElem.getChild("CSOSN") != null) itemElem.getChild("CSOSN").setText("");		
	}

	/**
	 * True when the header's operation type has TIPMOV matched against "P-O" and ALTITEMPARCFAT
	 * set to S.
	 */
	public static boolean alteraItemFatParcial(BigDecimal nuNota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
    	DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		return "P-O".indexOf(topVO.asString("TIPMOV")) >= 0 && "S".equals(topVO.asString("ALTITEMPARCFAT"));
	}

	public static boolean pedidoParcFaturado(BigDecimal nuNota) throws Exception{
		return pedidoParcFaturado(nuNota, false);
	}
	
	/**
	 * Any TGFVAR row pointing at this order as origin counts. addWhereMP also leaves out rows
	 * whose NUNOTA is the order itself.
	 */
	public static boolean pedidoParcFaturado(BigDecimal nuNota, boolean addWhereMP) throws Exception{
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queNotas = new NativeSql(jdbc);
            queNotas.appendSql("SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = :NUNOTA");
            if(addWhereMP){
            	queNotas.appendSql(" AND VAR.NUNOTA <> :NUNOTA");
            }
            
            queNotas.setNamedParameter("NUNOTA", nuNota);
            rset = queNotas.executeQuery();
            // Only whether a row exists matters, so the first row decides.
            if (rset.next()) {
               return true;
            }
      	   	return false;          
       }  finally {
            // The result set and the JDBC session are closed in finally, on both return paths and
            // when an exception is thrown.
            JdbcUtils.closeResultSet(rset);
                                       
            JdbcWrapper.closeSession(jdbc);
        }
	}


	/**
	 * Same test as alteraItemFatParcial, plus TIPATUALFIN equal to P; a null nuNota returns false
	 * without a lookup.
	 */
	public static boolean podeAlterarPedidoProvisionado(BigDecimal nuNota) throws Exception {
		if (nuNota != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    	DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
	    	DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			return "P-O".indexOf(topVO.asString("TIPMOV")) >= 0 && "S".equals(topVO.asString("ALTITEMPARCFAT")) && "P".equals(topVO.asString("TIPATUALFIN"));
		}
		return false;
	}

	
	public static void validaAlteracaoItemFaturado(BigDecimal nuNota, ModifingFields modFields) throws Exception {
		// pedidoParcFaturado runs its query only after alteraItemFatParcial returns true; null
		// modFields skips both.
		if (modFields != null && alteraItemFatParcial(nuNota) && pedidoParcFaturado(nuNota)) {
			// Only the first matching field is reported, checked in the order operation type,
			// negotiation type, company, partner.
			if (modFields.containsKey("CODTIPOPER")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02828", new Exception("Pedido parcial/totalmente faturado. Não pode alterar a 'Tipo de Operação'!"));
			} else if (modFields.containsKey("CODTIPVENDA")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02829", new Exception("Pedido parcial/totalmente faturado. Não pode alterar a 'Tipo de Negociação'!"));
			} else if (modFields.containsKey("CODEMP")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02830", new Exception("Pedido parcial/totalmente faturado. Não pode alterar a 'Empresa'!"));
			} else if (modFields.containsKey("CODPARC")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02831", new Exception("Pedido parcial/totalmente faturado. Não pode alterar a 'Parceiro'!"));
				}
		}
	}

	/**
	 * Both bounds are strict: delivered 4 of 10 is partial, while 0 of 10 and 10 of 10 are not.
	 */
	public static boolean itemParcialmenteFaturado(DynamicVO itemVO) {
		return itemVO.asDouble("QTDENTREGUE") > 0 && itemVO.asDouble("QTDENTREGUE") < itemVO.asDouble("QTDNEG");
	}
}
