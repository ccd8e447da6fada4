/*
 * Answers a gateway price-list query by finding Produto records that match the request's criteria
 * and page, then turning each one into a response map. The shape of each map comes from the
 * request's TabelaPrecoPorProduto field set. Init passes the service context or JSON to
 * createObjects, and execute later reads criteria, paging and field set through the inherited
 * getters. Execute loads the active context price tables once and shares them across all products.
 * Each product map holds a Produto block with the requested id, description and default-table
 * price, plus PrecoPorContexto when asked. The maps are wrapped under fieldSet with page info and
 * written as the response.
 */
package br.com.meldaria.modelcore.gateway.priceList.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.tabelapreco.TabelaPreco;
import br.com.meldaria.modelcore.comercial.tabelapreco.TabelaPrecoHelper;
import br.com.meldaria.modelcore.gateway.entity.GatewayRequest;
import br.com.meldaria.modelcore.gateway.helper.GatewayGenericFindHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;
import br.com.meldaria.modelcore.gateway.priceList.dto.PriceListDto;
import br.com.meldaria.modelcore.gateway.priceList.dto.ProdutoDto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceListHelper extends GatewayRequest {

	public PriceListHelper() {
	}

	public void init(ServiceContext sctx) throws Exception {
		createObjects(sctx);
	}

	@Override
	public void init(JsonObject json) throws Exception {
		createObjects(json);
	}

	/**
	 * Opens one Jape session for the whole request and closes it in finally, so it is released
	 * even when the finder, a price lookup or the response step throws.
	 */
	public void execute() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper.Pagination pagination = GatewayGenericFindHelper.createPagination(getPaginate());
			String criteriaExpression = GatewayGenericFindHelper.getCriteriaExpression(getCriteria());
            final FinderWrapper finderWrapper = new FinderWrapper("Produto", criteriaExpression);
            finderWrapper.setPagination(pagination);
            finderWrapper.setMaxResults(-1);
			Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
			// Active context price tables are loaded once here and reused for every product row
			// rather than fetched per product.
			List<TabelaPreco> priceList = TabelaPrecoHelper.getTabelasPrecoAtivaComContexto();
			List<Map<String, Object>> listPriceList = readDynamicVOList(dynamicVOs, priceList);
			createResponse(listPriceList, criteriaExpression);
        }finally {
            JapeSession.close(hnd);
        }
	}

	private List<Map<String, Object>> readDynamicVOList(Collection<DynamicVO> dynamicVOs,
			List<TabelaPreco> priceList) throws Exception {
		List<Map<String, Object>> list = new ArrayList<>();
		
		for (DynamicVO dynamicVO : dynamicVOs) {
			// The same TabelaPrecoPorProduto field-set entry is read for each product, so every
			// row has the same shape; its Produto and PrecoPorContexto sub-maps decide what goes
			// in.
			Map<String, Object> map = (Map<String, Object>) getFieldSetAsMap().get("TabelaPrecoPorProduto");
			list.add(createPriceList(dynamicVO, priceList, map));
		}

		return list;
	}

	private void createResponse(List<Map<String, Object>> listPriceList, String criteriaExpression) throws Exception {
		// Page info is computed from the entity, the criteria and the number of products in this
		// page; for example, 20 rows found passes a count of 20 here.
		setPaginate(GatewayHelper.configureResponsePage("Produto", criteriaExpression, getPaginate(),
				Integer.valueOf(listPriceList.size())));
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("fieldSet", listPriceList);
		GatewayHelper.createAndSetJsonResponseServiceContextFind(responseMap, getPaginate());
	}

	/**
	 * Builds a typed DTO for one product. Context prices are always added, and the default table's
	 * price is set only when a default table exists and no context price was found. For example, a
	 * product with two context prices gets no default price.
	 */
	private PriceListDto createPriceList(DynamicVO dynamicVO, List<TabelaPreco> priceList)
			throws Exception {
		PriceListDto priceListDto = new PriceListDto();
		ProdutoDto produto = new ProdutoDto();

		produto.setId(dynamicVO.asBigDecimal("CODPROD"));
		produto.setDescricao(dynamicVO.asString("DESCRPROD"));
		
		priceListDto.addPrecosPorContexto(TabelaPrecoHelper.getPrecosProdutoPorContexto(produto.getId(), priceList));

		TabelaPreco tabelaPrecoPadrao = TabelaPrecoHelper.getTabelaPrecoPadrao(priceList);
		if (tabelaPrecoPadrao != null && priceListDto.getPrecosPorContexto().isEmpty()) {
			produto.setPreco(TabelaPrecoHelper.getPrecoProduto(tabelaPrecoPadrao.getNuTab(), produto.getId()));
		}

		priceListDto.setProduto(produto);

		return priceListDto;
	}

	/**
	 * Builds the response map for one product. When no Produto block was requested,
	 * createRetornoProduto returns null, so a fresh map is used and context prices still have
	 * somewhere to go.
	 */
	private Map<String, Object> createPriceList(DynamicVO dynamicVO, List<TabelaPreco> priceList,
			Map<String, Object> inputMap) throws Exception {
		Map<String, Object> map = null;
		Map<String, Object> mapProduto = (Map<String, Object>) inputMap.get("Produto");
		Map<String, Object> mapContexto = (Map<String, Object>) inputMap.get("PrecoPorContexto");

		map = createRetornoProduto(mapProduto, dynamicVO, priceList);

		if (map == null) {
			map = new HashMap<>();
		}

		setPriceContext(mapContexto, dynamicVO, priceList, map);

		return map;
	}

	private void setPriceContext(Map<String, Object> mapContexto, DynamicVO dynamicVO, List<TabelaPreco> priceList,
			Map<String, Object> map) throws Exception {
		// Context prices are added only when the field set names PrecoPorContexto; that sub-map is
		// passed to the helper so it can pick which price fields to return.
		if (mapContexto != null) {
			Map<String, Object> mapResponsePrecos = new HashMap<>();
			map.put("PrecoPorContexto", TabelaPrecoHelper.getPrecosProdutoPorContexto(
					dynamicVO.asBigDecimal("CODPROD"), priceList, mapContexto));
		}
	}

	/**
	 * Returns null when no Produto block was requested. Otherwise the id, description and price,
	 * each only if requested, are nested under the key Produto.
	 */
	private Map<String, Object> createRetornoProduto(Map<String, Object> mapProduto, DynamicVO dynamicVO,
			List<TabelaPreco> priceList) throws Exception {
		Map<String, Object> mapProdutoResponse = null;
		if (mapProduto != null) {
			mapProdutoResponse = new HashMap<>();
			Map<String, Object> map = new HashMap<>();
			setProdID(mapProduto, dynamicVO, map);
			setProdDescr(mapProduto, dynamicVO, map);
			setProdPrice(mapProduto, dynamicVO, priceList, map);
			mapProdutoResponse.put("Produto", map);
		}

		return mapProdutoResponse;
	}

	/**
	 * The value mapped to CODPROD in the request, trimmed by getKeyValidate, becomes the output
	 * name; the value written under it is always the record's CODPROD.
	 */
	private void setProdID(Map<String, Object> mapProduto, DynamicVO dynamicVO, Map<String, Object> map) {
		if (mapProduto.get("CODPROD") != null || !StringUtils.isEmpty(mapProduto.get("CODPROD"))) {
			String key = getKeyValidate(mapProduto.get("CODPROD").toString());
			map.put(key, dynamicVO.asBigDecimal("CODPROD"));
		}
	}

    /**
     * Keeps only the text after the last dot, so Produto.codigo becomes codigo, and a key with no
     * dot comes back unchanged. The dot is escaped because split takes a regular expression.
     */
    public static String getKeyValidate(String key) {
		if (key.contains(".")) {
			String[] keys = key.split("\\.");
			return keys[keys.length - 1];
		}

		return key;
	}

	private void setProdDescr(Map<String, Object> mapProduto, DynamicVO dynamicVO, Map<String, Object> map) {
		if (mapProduto.get("DESCRPROD") != null || !StringUtils.isEmpty(mapProduto.get("DESCRPROD"))) {
			String key = getKeyValidate(mapProduto.get("DESCRPROD").toString());

			map.put(key, dynamicVO.asString("DESCRPROD"));
		}
	}

	/**
	 * The price comes from the default table among the active ones. It is written only when such a
	 * table exists and PRECO was requested.
	 */
	private void setProdPrice(Map<String, Object> mapProduto, DynamicVO dynamicVO, List<TabelaPreco> priceList,
			Map<String, Object> map) throws Exception {
		TabelaPreco tabelaPrecoPadrao = TabelaPrecoHelper.getTabelaPrecoPadrao(priceList);
		if (tabelaPrecoPadrao != null
				&& (mapProduto.get("PRECO") != null || !StringUtils.isEmpty(mapProduto.get("PRECO")))) {
			String key = getKeyValidate(mapProduto.get("PRECO").toString());
			map.put(key,
					TabelaPrecoHelper.getPrecoProduto(tabelaPrecoPadrao.getNuTab(), dynamicVO.asBigDecimal("CODPROD")));
		}
	}
}
