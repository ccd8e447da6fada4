/*
 * Creates sales notes (CabecalhoNota) with their items from a gateway request and returns the
 * created headers as the response "fieldSet", with per-header errors under "error". execute must
 * run first: it opens the session and loads the wrapper and field dictionaries into static fields
 * that the other methods use. Each header runs in its own transaction. In that transaction a
 * configured model note is filled with the request fields and duplicated into a new note, then the
 * items are built against that note and added through CACHelper. The new note is passed between
 * steps through the static newNota.
 */
package br.com.meldaria.modelcore.gateway.service;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.gateway.entity.GatewayRequest;
import br.com.meldaria.modelcore.gateway.helper.GatewayGenericSaveHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewaySaveOrder extends GatewayRequest {

	/**
	 * Static fields are shared by every instance; newNota is written by createHeader and read by
	 * item processing and the response step.
	 */
	private static DynamicVO newNota;
	private static JapeWrapper notaWrapper;
	private static JapeSession.SessionHandle hnd;
	private static Map<String, String> cabDataDictionary;
	private static Map<String, String> itemDataDictionary;
	private List<Object> listError;

	public void execute(final ServiceContext ctx) throws Exception {
		hnd = JapeSession.open();
		hnd.setFindersMaxRows(-1);
		notaWrapper = JapeFactory.dao("CabecalhoNota");
		cabDataDictionary = GatewayHelper.getDataDictionary("TGFCAB");
		itemDataDictionary = GatewayHelper.getDataDictionary("TGFITE");

		List<Object> listResponse = null;
		listError = new ArrayList<>();
		listResponse = prepareDataAndSave(ctx);
		getResponseMap().put("fieldSet", listResponse);
		if (listError != null && !listError.isEmpty()) {
			getResponseMap().put("error", listError);
		}
		setPaginate(null);
		createResponse();
	}

	private List<Object> prepareDataAndSave(final ServiceContext ctx) throws Exception {
		List<Object> listResponse = new ArrayList<>();
		List<Map<String, Object>> values = getValues();
		Map<String, List<DynamicVO>> entityDynamicVo = new HashMap<>();
		for (Map<String, Object> map : values) {

			// This check sits outside the per-header try, so a map without CabecalhoNota aborts
			// the whole request with an exception instead of being listed as an error; headers
			// already processed stay committed.
			validarHeader(map);

			final List<Map<String, Object>> headers = getHeader(map);
			for (final Map<String, Object> header : headers) {

				try {

					// Checked inside the try, so a header missing TIPOMOVIMENTOGTW or Itens is
					// reported in the error list and the next header still runs.
					validateProperties(header);

					// One transaction per header: if anything fails, that note and its items are
					// rolled back together.
					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							DynamicVO notaModelo = getNotaModelo(header);
							List<Object> itens = (List<Object>) header.get("Itens");
							CACHelper cacHelper = new CACHelper();
							cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
							// createHeader must run before proccessItens, since item building
							// reads the new note's TipoOperacao and the items are attached to its
							// NUNOTA.
							createHeader(header, notaModelo, notaWrapper);
							Collection<PrePersistEntityState> itensPedido = proccessItens(itens);
							cacHelper.incluirAlterarItem(newNota.asBigDecimal("NUNOTA"), ctx, itensPedido, true);
							entityDynamicVo.putAll(GatewayGenericSaveHelper.setDynamicVO(entityDynamicVo, "CabecalhoNota", newNota));
						}
					});

				} catch (Exception error) {
					error.printStackTrace();
					// The error is built with the whole field-set map, because every header
					// belongs to CabecalhoNota.
					listError.add(GatewayHelper.proccessError(header, getFieldSetAsMap(), error));
				}

			}

		}
		listResponse = GatewayGenericSaveHelper.createResponseData(entityDynamicVo, getFieldSet(), getPagination() );

		return listResponse;
	}

	/**
	 * Accepts one header object or a list of them; a single map is wrapped in a one-element list.
	 */
	private List<Map<String, Object>> getHeader(Map<String, Object> map) {
		Object header = map.get("CabecalhoNota");
		List<Map<String, Object>> headers = null;
		if (GatewayHelper.isList(header)) {
			headers = (List<Map<String, Object>>) header;
			return headers;
		}

		headers = new ArrayList<>();
		headers.add((Map<String, Object>) header);

		return headers;
	}

	/**
	 * The product is set first. The loop skips CODPROD so the value read from the product record
	 * is kept, and the fixed flags are set last, so they replace any input keys with the same
	 * names.
	 */
	private DynamicVO createItemVO(Map<String, Object> mapItem) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
		processProductFromMapItem(mapItem, itemVO);
		for (Map.Entry<String, Object> entry : mapItem.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if ("CODPROD".equalsIgnoreCase(key)) {
				continue;
			}
			value = GatewayHelper.transformValue(key, value, itemDataDictionary, "Item");
			itemVO.setProperty(key, value);

		}
		setAditionalPropertiesInItemVO(itemVO);

		return itemVO;

	}

	private void setAditionalPropertiesInItemVO(DynamicVO itemVO) {
		// Transient properties are enabled before the flags below are set on the item.
		itemVO.setAceptTransientProperties(true);
		itemVO.setProperty("CALCULARDESCONTO", "N");
		itemVO.setProperty("INFORMARPRECO", true);
		itemVO.setProperty("MANTERVLRUNITINFORMADO", "S");
		itemVO.setProperty("INCLUIDOPELACONSULTAPRODUTO", "S");
		itemVO.setProperty("IGNORARRECALCDESC", "S");

	}

	/**
	 * CODPROD is required and parsed through toString, so both "15" and 15 give BigDecimal 15.
	 * ATUALESTOQUE and RESERVA come from the stock rule worked out from the new note's operation
	 * type and the product's USOPROD.
	 */
	private void processProductFromMapItem(Map<String, Object> mapItem, DynamicVO itemVO) throws Exception {
		JapeWrapper produtoDAO = JapeFactory.dao("Produto");
		DynamicVO topVO = newNota.asDymamicVO("TipoOperacao");

		if (mapItem.get("CODPROD") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07267", new Exception("A propriedade referente ao código do produto não foi informada."));
		}

		DynamicVO produtoVO = produtoDAO.findByPK(new Object[] { new BigDecimal(mapItem.get("CODPROD").toString()) });

		EstoqueHelpper.TipoAtualizacaoEstoque tipoAtualizacaoEstoque = EstoqueHelpper.getAtualizacaoEstoque(topVO, produtoVO.asString("USOPROD"));
		itemVO.setProperty("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		itemVO.setProperty("ATUALESTOQUE", tipoAtualizacaoEstoque.atualEstoque);
		itemVO.setProperty("RESERVA", tipoAtualizacaoEstoque.reserva);

	}

	/**
	 * Each element of Itens must be a map whose "ItemNota" entry holds the item fields; each item
	 * becomes a pre-persist state for CACHelper.
	 */
	private Collection<PrePersistEntityState> proccessItens(List<Object> itens) throws Exception {
		Collection<PrePersistEntityState> itensNota = new ArrayList<>();
		itensNota.clear();
		for (Object item : itens) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Map<String, Object> mapItem = (Map<String, Object>) item;

			DynamicVO itemVO = createItemVO((Map<String, Object>) mapItem.get("ItemNota"));

			PrePersistEntityState itemMontado = PrePersistEntityState.build(dwfFacade, "ItemNota", itemVO);
			itensNota.add(itemMontado);
		}
		return itensNota;
	}

	/**
	 * The model note is looked up in the gateway configuration by the TIPOMOVIMENTOGTW value.
	 */
	private DynamicVO getNotaModelo(Map<String, Object> map) throws Exception {
		DynamicVO notaModelo = null;
		String tipoMovimento = map.get("TIPOMOVIMENTOGTW").toString();
		notaModelo = GatewayHelper.buscarNotaModeloDoGatewayConfig(tipoMovimento);
		return notaModelo;
	}

	private void validarHeader(Map<String, Object> map) throws Exception {
		if (!hasCabecalhoNotaPropertie(map)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07268", new Exception("A propriedade 'CabecalhoNota' não foi informada na requisição.'"));
		}
	}

	/**
	 * Only the presence of the keys is checked; a key with a null value passes.
	 */
	private void validateProperties(Map<String, Object> header) throws Exception {
		if (!hasTipoMovimentoGtwPropertie(header)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07269", new Exception("A propriedade 'TipoMovimentoGateway' não foi informada na requisição.'"));
		}
		if (!hasItensPropertie(header)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07270", new Exception("A propriedade 'Itens' não foi informada na requisição.'"));
		}
	}

	private Boolean hasCabecalhoNotaPropertie(Map<String, Object> map) {
		return map.containsKey("CabecalhoNota");
	}

	private Boolean hasTipoMovimentoGtwPropertie(Map<String, Object> map) {
		return map.containsKey("TIPOMOVIMENTOGTW");
	}

	private Boolean hasItensPropertie(Map<String, Object> map) {
		return map.containsKey("Itens");
	}

	/**
	 * Copies every header field except TIPOMOVIMENTOGTW and Itens (matched case-insensitively)
	 * onto the model, after converting each value with the TGFCAB dictionary. It then saves a
	 * duplicate of the model and stores the result in newNota.
	 */
	private void createHeader(Map<String, Object> header, DynamicVO modelDoc, JapeWrapper jape) throws Exception {

		for (Map.Entry<String, Object> entry : header.entrySet()) {

			String key = entry.getKey();
			Object value = entry.getValue();
			if ("TIPOMOVIMENTOGTW".equalsIgnoreCase(key) || "Itens".equalsIgnoreCase(key))
				continue;
			value = GatewayHelper.transformValue(key, value, cabDataDictionary, "CabecalhoNota");
			modelDoc.setProperty(key, value);

		}
		newNota = GatewayHelper.duplicateAndSave(jape, modelDoc);

	}

}
