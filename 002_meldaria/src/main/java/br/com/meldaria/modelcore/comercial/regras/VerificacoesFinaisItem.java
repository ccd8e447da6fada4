/*
 * Applies per-item rules to a note item, hooked into the insert and update events. Before an item
 * is saved, validacoes adjusts the new item VO, then loads the header, its operation type and the
 * product, numbers the lot and may check unit-value variation. After saving, the serial and lot
 * checks read the same pre-persist item state and look up the header again. They may add client
 * events that ask the screen to open a serial-number or lot-information popup.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.ControleEstoqueHelper;
import br.com.meldaria.modelcore.comercial.NumeracaoMPUtils;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

import org.jdom.Element;

public class VerificacoesFinaisItem extends RegraAdapter {
	@Override
	public void beforeInsert(ContextoRegra controlador) throws Exception {
		// Insert passes false and update passes true for editando; both run the same checks on the
		// new item VO.
		this.validacoes(false, controlador);
	}

	@Override
	public void beforeUpdate(ContextoRegra controlador) throws Exception {
		this.validacoes(true, controlador);
	}

	private void validacoes(boolean editando, ContextoRegra controlador) throws Exception {
		// The steps below edit this new-state VO in place.
		DynamicVO iteVO = controlador.getPrePersistEntityState().getNewVO();

		// Tributação 60 com CFOP final 99 passa a ser tributação 90
		if (iteVO.asInt("CODTRIB") == 60
				&& iteVO.asInt("CODCFO") % 100 == 99) {
			// Example: CODTRIB 60 with CODCFO 5599 gives 5599 % 100 = 99, so the code becomes 90;
			// with CODCFO 5102 the remainder is 2 and 60 is kept.
			iteVO.setProperty("CODTRIB", BigDecimal.valueOf(90L));
		}

		// Each of the six value fields is set to zero only when it is null, so values that are
		// already present are kept.
		if (iteVO.getProperty("BASEICMS") == null) {
			iteVO.setProperty("BASEICMS", BigDecimal.ZERO);
		}
		if (iteVO.getProperty("VLRICMS") == null) {
			iteVO.setProperty("VLRICMS", BigDecimal.ZERO);
		}
		if (iteVO.getProperty("BASEIPI") == null) {
			iteVO.setProperty("BASEIPI", BigDecimal.ZERO);
		}
		if (iteVO.getProperty("VLRIPI") == null) {
			iteVO.setProperty("VLRIPI", BigDecimal.ZERO);
		}
		if (iteVO.getProperty("VLRUNIT") == null) {
			iteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
		}
		if (iteVO.getProperty("VLRTOT") == null) {
			iteVO.setProperty("VLRTOT", BigDecimal.ZERO);
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Unlike the product lookup below, a finder failure here is not caught and goes up to the
		// caller.
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { iteVO.asBigDecimal("NUNOTA") });
		// The operation type comes from the header's relation here, while the after-save methods
		// look it up by CODTIPOPER and DHTIPOPER.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO proVO = null;

		try {
			proVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { iteVO.asBigDecimal("CODPROD") });
		} catch (FinderException e) {
			// A missing product becomes an IllegalArgumentException registered under CORE_E04450,
			// and the message holds the product code.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04450",
					new IllegalArgumentException("O produto "+iteVO.getProperty("CODPROD")+" não existe."));
		}

		// Lot numbering needs the header, operation type and product, so it runs only after all
		// three are loaded.
		NumeracaoMPUtils.numerarLote(cabVO, topVO, iteVO, proVO);

		// The variation check runs only when VALVARIACVLRUNIT is on and the operation's TIPMOV is
		// one of P, V, D, O, C or E; indexOf on the dash-joined string serves as the membership
		// test.
		if (topVO.asBoolean("VALVARIACVLRUNIT") && "P-V-D-O-C-E".indexOf(topVO.asString("TIPMOV")) > -1) {
			CentralItemNota.validarVariacaoVlrUnit(dwfEntityFacade, topVO, iteVO, controlador);
		}

	}

	/**
	 * Verifica se deve exibir o popup de edição de série do item
	 *
	 * @param controlador
	 * @throws Exception
	 */
	public void verificaNecessidadeEdicaoSerie(ContextoRegra controlador) throws Exception {
		// Importação de nota de compra por XML não solicita série
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.import.xml.notacompra.lote",
				Boolean.FALSE)) {
			// During XML purchase import no serial popup is requested.
			return;
		}

		// The PDV origin flag is read here but is checked only just before the event is added.
		Boolean isFromPDV = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO iteVO = controlador.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { iteVO.asBigDecimal("NUNOTA") });
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { iteVO.getProperty("CODPROD") });
		String tipContEst = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"),
				iteVO.asBigDecimal("CODPROD"));

		// A type that getEmptyAsNull turns into null skips everything; otherwise the product's
		// stock-control type must be E or C.
		if (StringUtils.getEmptyAsNull(tipContEst) != null && "E-C".indexOf(tipContEst) > -1) {
			// The operation type is found by its composite key, code plus the header's DHTIPOPER
			// timestamp.
			DynamicVO topVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
					new Object[] { cabVO.getProperty("CODTIPOPER"), cabVO.getProperty("DHTIPOPER") });
			boolean editarSerie = false;

			// Products with USOPROD M ask for a serial only when the operation's ATUALESTMP is
			// nonzero; asBigDecimalOrZero counts a null as zero.
			if ("M".equals(produtoVO.asString("USOPROD"))) {
				if (topVO.asBigDecimalOrZero("ATUALESTMP").intValue() != 0) {
					editarSerie = true;
				}
			} else {
				// For other products, ATUALEST E or B always asks for a serial, and R asks only
				// when the reserve-order parameter is on. Example: ATUALEST R with the parameter
				// off gives no popup.
				boolean nroSerObrPedRes = MGECoreParameter
						.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");

				if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1
						|| (nroSerObrPedRes && "R".equals(topVO.asString("ATUALEST")))) {
					editarSerie = true;
				}
			}

			if (editarSerie) {
				// This product VO comes from the item's relation, not from produtoVO loaded by key
				// above.
				DynamicVO prodVO = iteVO.asDymamicVO("Produto");
				if (NumeroSerieGlobalHelper.podeEditarSerie(prodVO, topVO)) {
					Element content = new Element("content");
					// Null product flags are sent as empty strings.
					content.setAttribute("VALCBGLOBAL", StringUtils.getNullAsEmpty(prodVO.asString("VALCBGLOBAL")));
					content.setAttribute("USASERIEFAB", StringUtils.getNullAsEmpty(prodVO.asString("USASERIEFAB")));

					BigDecimal nunotaSendoDuplicada = JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando");
					boolean utilSmartCard = MGECoreParameter
							.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");

					// The flag is S only when the smartcard parameter is on, the product's
					// UTILSMARTCARD is S and its TIPCONTEST is E; any other mix gives N. Example:
					// parameter on, UTILSMARTCARD S, TIPCONTEST L gives N.
					content.setAttribute("UTILSMARTCARD",
							(!utilSmartCard || !"S".equals(prodVO.asString("UTILSMARTCARD")))
									|| !"E".equals(prodVO.asString("TIPCONTEST")) ? "N" : "S");

					content.setAttribute("QTDNEG", String.valueOf(iteVO.asBigDecimal("QTDNEG")));
					content.setAttribute("TIPMOV", cabVO.asString("TIPMOV"));

					// Não abre o popup quando a origem é o PDV ou a nota está sendo duplicada
					if (!isFromPDV && nunotaSendoDuplicada == null) {
						// The whole popup request happens through this client event; the method
						// returns nothing and does not change the item.
						ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.serie",
								content);
					}
				}
			}
		}
	}

	/**
	 * Verifica se deve exibir o popup solicitando as informações de lote
	 *
	 * @param controlador
	 * @throws Exception
	 */
	public void verificaNecessidadeEdicaoLote(ContextoRegra controlador) throws Exception {
		// XML purchase import skips the lot popup, the same as for serials.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.import.xml.notacompra.lote",
				Boolean.FALSE)) {
			return;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO iteVO = controlador.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { iteVO.asBigDecimal("NUNOTA") });

		// Only headers with TIPMOV C or O are checked for lot data.
		if ("C-O".indexOf(cabVO.asString("TIPMOV")) > -1) {
			String tipContEst = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"),
					iteVO.asBigDecimal("CODPROD"));

			// Only lot-controlled products, type L, go further.
			if ("L".equals(tipContEst)) {
				boolean paramUsaValidadeLote = false;
				boolean paramUsaValidadeLote2 = false;
				// When this parameter is on, the validity and fabrication date flags come from the
				// product's control info (cei); when it is off, they come from the LOGICO field of
				// the system parameters.
				boolean usaloteDtValDtFabProd = MGECoreParameter
						.getParameterAsBoolean("com.utiliza.validade.fabricacao.lote.produto");
				ControleEstoqueHelper.ControleEstoqueInfo cei = ControleEstoqueHelper.getControleInfo(cabVO.asBigDecimal("CODEMP"),
						iteVO.asBigDecimal("CODPROD"));

				try {
					// If the LOTEDTVAL parameter row is missing, the FinderException is swallowed
					// and both flags stay false.
					DynamicVO param = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
							new Object[] { "LOTEDTVAL", BigDecimal.ZERO });

					paramUsaValidadeLote = usaloteDtValDtFabProd ? cei.usaDataVal
							: "S".equals(param.asString("LOGICO"));
					// INTEIRO equal to 1 later lets operations with ATUALEST E require lot data.
					paramUsaValidadeLote2 = param.asInt("INTEIRO") == 1;
				} catch (FinderException e) {
				}

				int atualEstoqueIte = iteVO.asInt("ATUALESTOQUE");
				boolean usaValidadeLote = true;

				if (usaValidadeLote) {
					DynamicVO topVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
							new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });

					// Example: ATUALESTOQUE 0 with MPNUMAUTLOTE A gives true; ATUALESTOQUE 0 with
					// N gives false unless the next line sets it.
					usaValidadeLote = atualEstoqueIte != 0
							|| atualEstoqueIte == 0 && "S-E-A".indexOf(topVO.asString("MPNUMAUTLOTE")) > -1;

					// && binds tighter than ||, so this reads usaValidadeLote ||
					// (paramUsaValidadeLote2 && ATUALEST is E).
					usaValidadeLote = usaValidadeLote || paramUsaValidadeLote2 && "E".equals(topVO.asString("ATUALEST"));
				}

				boolean temInfoLote = LoteInfoUtil.produtoTemInfAdicionaisLote(iteVO.asBigDecimal("CODPROD"),
						dwfEntityFacade);

				// The event context is built when lot data is needed or the product has extra lot
				// info.
				if (usaValidadeLote || temInfoLote) {
					Element eventContext = new Element("ctx");
					boolean usaFabricacaoLote = false;

					try {
						// The LOTEDTFAB lookup follows the same pattern; a missing row leaves
						// usaFabricacaoLote false.
						DynamicVO param = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
								new Object[] { "LOTEDTFAB", BigDecimal.ZERO });

						usaFabricacaoLote = usaloteDtValDtFabProd ? cei.usaDataFab
								: "S".equals(param.asString("LOGICO"));
					} catch (FinderException e) {
					}

					XMLUtils.setAttibuteValue(eventContext, "usaFabricacaoLote", usaFabricacaoLote);
					// The usaValidadeLote attribute is filled from paramUsaValidadeLote, the
					// validity-date setting, and not from the combined local flag.
					XMLUtils.setAttibuteValue(eventContext, "usaValidadeLote", paramUsaValidadeLote);
					XMLUtils.setAttibuteValue(eventContext, "NUNOTA", iteVO.asBigDecimal("NUNOTA"));
					XMLUtils.setAttibuteValue(eventContext, "SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));

					// The event is sent only when at least one of validity date, fabrication date
					// or extra info applies. Example: usaValidadeLote true with all three false
					// builds the element but sends nothing.
					if (paramUsaValidadeLote || usaFabricacaoLote || temInfoLote) {
						ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.info.lote",
								eventContext);
					}
				}
			}
		}
	}

	@Override
	public void afterInsert(ContextoRegra controlador) throws Exception {
		// The serial check runs before the lot check, and each may add its own client event.
		this.verificaNecessidadeEdicaoSerie(controlador);
		this.verificaNecessidadeEdicaoLote(controlador);
	}

	@Override
	public void afterUpdate(ContextoRegra controlador) throws Exception {
		this.verificaNecessidadeEdicaoSerie(controlador);
		this.verificaNecessidadeEdicaoLote(controlador);
	}
}
