/*
 * Session rule that runs after a note item is inserted from a quotation. It links the matching
 * quotation item to the new note item, copies the quotation's planned delivery dates into
 * PrevisaoEntrega rows for that item, and marks the product finished on the quotation's header
 * record. The quotation key comes from the XML element stored as the "source" property of the
 * pre-persist state. The note number and sequence come from the inserted item's value object.
 * Unless the parameter mge.cotacao.trabalha.moeda.permite.top is on, validarTop first stops the
 * insert for operation types that work with currency.
 */
package br.com.meldaria.modelcore.comercial.centrais.regrassessao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

/**
 * 
 * Regra para a insercao de um item de nota a partir de uma cotacao
 *
 */
public class CotacaoItemNotaRegra extends RegraAdapter {

	/**
	 * Vincula o item da cotacao ao item de nota e insere as datas de previsao de entrega da cotacao.
	 */
	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Element itemElement = (Element) ctx.getPrePersistEntityState().getProperty("source");
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

		if (!MGECoreParameter.getParameterAsBoolean("mge.cotacao.trabalha.moeda.permite.top")) {
			validarTop(itemVO);
		}

		// The key fields are required; only the controle value is optional, and it is trimmed
		// through ComercialUtils before use.
		BigDecimal numCotacao = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_NUMCOTACAO");
		BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODPROD");
		BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODPARC");
		String controle = ComercialUtils
				.trimControleEstoque(XMLUtils.getContentChildAsString(itemElement, "ITEMCOT_CONTROLE"));
		BigDecimal codLocal = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODLOCAL");
		String cabecalho = "N";
		BigDecimal diferenciador = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_DIFERENCIADOR");

		// Positional key for ItemCotacao, in the same column order as the MultiplasDatasEntrega
		// filter below. Indexes 2 (CODPARC) and 5 (CABECALHO) are overwritten later to reach the
		// header record.
		ArrayList<Object> pkElements = new ArrayList<Object>();
		pkElements.add(numCotacao);
		pkElements.add(codProd);
		pkElements.add(codParc);
		pkElements.add(controle);
		pkElements.add(codLocal);
		pkElements.add("N");
		pkElements.add(diferenciador);

		PersistentLocalEntity item = dwfEntityFacade.findEntityByPrimaryKey("ItemCotacao", pkElements.toArray());

		DynamicVO itemCotacao = (DynamicVO) item.getValueObject();
		// Stores the note number and item sequence on the quotation item; setValueObject writes
		// the change back to the entity.
		itemCotacao.setProperty("NUNOTACPA", itemVO.asBigDecimal("NUNOTA"));
		itemCotacao.setProperty("SEQNOTACPA", itemVO.asBigDecimal("SEQUENCIA"));
		item.setValueObject((EntityVO) itemCotacao);

		// pega todas as datas de entrega projetadas
		FinderWrapper finder = new FinderWrapper("MultiplasDatasEntrega", "this.NUMCOTACAO = ? AND this.CODPROD = ? "
				+ "AND this.CODPARC = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.CABECALHO = ? AND this.DIFERENCIADOR = ?",
				new Object[] { numCotacao, codProd, codParc, controle, codLocal, cabecalho, diferenciador });
		// Ascending delivery date sets the order in which PrevisaoEntrega rows are created.
		finder.setOrderBy("DATAENTREGA ASC");

		// cria as datas no item de nota
		Collection<DynamicVO> multiplasDatas = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		DynamicVO previsaoVONova;
		// One default PrevisaoEntrega value object is created before the loop, and its properties
		// are overwritten on each pass before createEntity. An empty result creates no rows.
		previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");
		Iterator<DynamicVO> ite = multiplasDatas.iterator();
		while (ite.hasNext()) {
			DynamicVO mdeVO = ite.next();
			previsaoVONova.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			previsaoVONova.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			previsaoVONova.setProperty("DTPREV", mdeVO.asTimestamp("DATAENTREGA"));
			previsaoVONova.setProperty("QTD", mdeVO.asBigDecimal("QTDENTREGA"));
			// SEQPREV takes the sequence of the delivery-date row, so each forecast keeps the
			// numbering from the quotation.
			previsaoVONova.setProperty("SEQPREV", mdeVO.asBigDecimal("SEQUENCIA"));
			dwfEntityFacade.createEntity("PrevisaoEntrega", (EntityVO) previsaoVONova);
		}

		// marca o produto como finalizado no registro de cabecalho da cotacao
		pkElements.set(2, BigDecimal.ZERO);
		pkElements.set(5, "S");

		item = dwfEntityFacade.findEntityByPrimaryKey("ItemCotacao", pkElements.toArray());

		DynamicVO cabCotacaoVO = (DynamicVO) item.getValueObject();

		cabCotacaoVO.setProperty("STATUSPRODCOT", "F");
		item.setValueObject((EntityVO) cabCotacaoVO);
	}

	/**
	 * Looks up the latest version of the note's operation type (highest DHALTER for its
	 * CODTIPOPER). It throws when OPERCOMMOEDA is S, compared case-insensitively. An empty result
	 * lets the insert continue.
	 */
	private void validarTop(DynamicVO itemVO) throws Exception {
		EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");

		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND "
				+ "this.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)",
				new Object[] { cabVO.asBigDecimal("CODTIPOPER") });
		Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);

		if (tops.iterator().hasNext()) {
			DynamicVO vo = (DynamicVO) tops.iterator().next();
			if ("S".equalsIgnoreCase(vo.asString("OPERCOMMOEDA"))) {
				throw new Exception(
						"O cotação não está preparado para TOP's que trabalham com operação em moeda.");
			}
		}
	}
}
