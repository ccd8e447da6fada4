/*
 * After a note item is inserted, links the quotation item it came from to that note item and
 * copies the quotation's delivery schedule onto the note. The quotation keys are read from the XML
 * "source" element of the pre-persist state. validarTop runs first and can abort the insert before
 * anything is written. The same seven-part key then locates three things in turn: the supplier's
 * quotation item, its MultiplasDatasEntrega rows, and the quotation's header row. The header row
 * is the last step, and its STATUSPRODCOT is set to "F".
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class CotacaoItemNotaRegra extends RegraAdapter
{

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element itemElement = (Element) ctx.getPrePersistEntityState().getProperty("source");
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		// A missing ITEMCOT_CODMOEDA becomes zero, which validarTop treats as a quotation in local
		// currency.
		validarTop(itemVO, BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "ITEMCOT_CODMOEDA")));

		BigDecimal numCotacao = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_NUMCOTACAO");
		BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODPROD");
		BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODPARC");
		String controle = ComercialUtils.trimControleEstoque(XMLUtils.getContentChildAsString(itemElement, "ITEMCOT_CONTROLE"));
		BigDecimal codLocal = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODLOCAL");
		String cabecalho = "N";
		BigDecimal diferenciador = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_DIFERENCIADOR");

		// The key order is NUMCOTACAO, CODPROD, CODPARC, CONTROLE, CODLOCAL, CABECALHO,
		// DIFERENCIADOR. The set calls further down rely on CODPARC being index 2 and CABECALHO
		// index 5.
		ArrayList<Object> pkElements = new ArrayList<>();
		pkElements.add(numCotacao);
		pkElements.add(codProd);
		pkElements.add(codParc);
		pkElements.add(controle);
		pkElements.add(codLocal);
		pkElements.add("N");
		pkElements.add(diferenciador);
		PersistentLocalEntity item = dwfEntityFacade.findEntityByPrimaryKey("ItemCotacao", pkElements.toArray());
		DynamicVO itemCotacao = (DynamicVO) item.getValueObject();
		// Stores the new note number and item sequence on the quotation item, tying it to the
		// purchase note line.
		itemCotacao.setProperty("NUNOTACPA", itemVO.asBigDecimal("NUNOTA"));
		itemCotacao.setProperty("SEQNOTACPA", itemVO.asBigDecimal("SEQUENCIA"));
		item.setValueObject((EntityVO) itemCotacao);

		FinderWrapper finder = new FinderWrapper("MultiplasDatasEntrega", "this.NUMCOTACAO = ? AND this.CODPROD = ? AND this.CODPARC = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.CABECALHO = ? AND this.DIFERENCIADOR = ?",
				new Object[]{numCotacao, codProd, codParc, controle, codLocal, cabecalho, diferenciador});
		finder.setOrderBy("DATAENTREGA ASC");
		Collection<DynamicVO> multiplasDatas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// A single value object is reused for every delivery date. Each pass overwrites all five
		// properties before createEntity, so no field carries over from the previous date.
		DynamicVO previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");
		Iterator<DynamicVO> ite = multiplasDatas.iterator();
		while (ite.hasNext())
		{
			DynamicVO mdeVO = ite.next();
			previsaoVONova.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			previsaoVONova.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			previsaoVONova.setProperty("DTPREV", mdeVO.asTimestamp("DATAENTREGA"));
			previsaoVONova.setProperty("QTD", mdeVO.asBigDecimal("QTDENTREGA"));
			// SEQPREV takes the delivery row's own SEQUENCIA, while SEQUENCIA takes the note
			// item's sequence.
			previsaoVONova.setProperty("SEQPREV", mdeVO.asBigDecimal("SEQUENCIA"));
			dwfEntityFacade.createEntity("PrevisaoEntrega", (EntityVO) previsaoVONova);
		}

		// Turns the item key into the header key. For example, [100, 55, 7, ctrl, 1, "N", 0]
		// becomes [100, 55, 0, ctrl, 1, "S", 0].
		pkElements.set(2, BigDecimal.ZERO);
		pkElements.set(5, "S");

		item = dwfEntityFacade.findEntityByPrimaryKey("ItemCotacao", pkElements.toArray());
		DynamicVO cabCotacaoVO = (DynamicVO) item.getValueObject();
		cabCotacaoVO.setProperty("STATUSPRODCOT", "F");
		item.setValueObject((EntityVO) cabCotacaoVO);
	}

	/**
	 * Checks the note's operation type against the quotation currency. If no TipoOperacao row
	 * matches, no check is made. With codMoeda zero, a TOP flagged OPERCOMMOEDA "S" is rejected
	 * unless mge.cotacao.trabalha.moeda.permite.top is true. With any other codMoeda, for example
	 * 2, a TOP without OPERCOMMOEDA "S" raises CORE_E05418.
	 */
	private void validarTop(DynamicVO itemVO, BigDecimal codMoeda) throws Exception
	{
		DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");

		// The subquery keeps only the version of the operation type with the latest DHALTER.
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)",
				new Object[]{cabVO.asBigDecimal("CODTIPOPER")});
		Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);

		if (tops.iterator().hasNext())
		{
			DynamicVO vo = (DynamicVO) tops.iterator().next();
			if (codMoeda.compareTo(BigDecimal.ZERO) == 0)
			{
				if (!MGECoreParameter.getParameterAsBoolean("mge.cotacao.trabalha.moeda.permite.top") && "S".equalsIgnoreCase(vo.asString("OPERCOMMOEDA")))
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05419", new Exception("Não pode ser usada uma top do tipo \"operação em moeda\" quando a cotação está em moeda corrente."));
				}
			}
			else if (!"S".equalsIgnoreCase(vo.asString("OPERCOMMOEDA")))
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05418", new Exception("Como a cotação foi feita em moeda, a TOP deve ser uma \"operação em moeda\"."));
			}
		}
	}
}
