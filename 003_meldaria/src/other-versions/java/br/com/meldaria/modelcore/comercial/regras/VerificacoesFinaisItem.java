/*
 * Applies rules to note items. Before insert or update the item is normalised, a lot number may be
 * generated automatically, and unit-price variation is validated. After insert or update the
 * client may be asked to open the serial popup or the lot popup. Each of these checks reloads the
 * header, the operation type and the product through the DWF facade, then sends the popup's data
 * as an XML element through a ServiceContext client event. Both popup checks are skipped when the
 * session flag for XML purchase imports without lot is set.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

import org.jdom.Element;

public class VerificacoesFinaisItem extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validacoes(false, ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validacoes(true, ctx);
	}

	/**
	 * <p>
	 * Efetuar todas as verificações necessárias do item da nota.
	 * </p>
	 * 
	 * @param editando <code>true</code> se estiver editando ou <code>false</code> se estiver inserindo
	 * @throws Exception qualquer falha na intepretação das regras
	 */
	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
		DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
		// Example: CODCFO 5199 gives 5199 % 100 = 99, so an item with CODTRIB 60 is stored with
		// CODTRIB 90.
		if ((iteVO.asInt("CODTRIB") == 60) && ((iteVO.asInt("CODCFO") % 100) == 99)) {
			iteVO.setProperty("CODTRIB", BigDecimal.valueOf(90));
		}

		// Each tax base, tax value and price field left null is stored as zero before the header
		// and product are read.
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
		// The header is read from the database by the item's NUNOTA, not taken from the rule
		// context.
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO proVO = null;
		// A missing product turns the finder failure into an IllegalArgumentException that names
		// the product code.
		try {
			proVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.asBigDecimal("CODPROD") });
		} catch (FinderException e) {
			throw new IllegalArgumentException("O produto " + iteVO.getProperty("CODPROD") + " não existe.");
		}

		// A lot number is generated only when every condition holds: ADIARATUALEST is N,
		// MPNUMAUTLOTE is S, TIPCONTEST is L, USOPROD is M, the item's CONTROLE is blank and
		// ATUALESTOQUE is 1.
		if (("N".equals(topVO.asString("ADIARATUALEST")) && "S".equals(topVO.asString("MPNUMAUTLOTE")) && "L".equals(proVO.asString("TIPCONTEST")))
				&& ("M".equals(proVO.asString("USOPROD")) && (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null))
				&& (iteVO.asInt("ATUALESTOQUE") == 1)) {
			iteVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
		}

		// Unit-price variation is validated only when the operation type enables it and TIPMOV is
		// one of P, V, D, O, C or E.
		if (topVO.asBoolean("VALVARIACVLRUNIT") && ("P-V-D-O-C-E".indexOf(topVO.asString("TIPMOV")) > -1)) {
			CentralItemNota.validarVariacaoVlrUnit(dwfEntityFacade, topVO, iteVO, ctx);
		}
	}

	/**
	 * <p>
	 * Verifica se é necessário executar a edição de série para a nota.
	 * </p>
	 * 
	 * @throws Exception Qualquer erro de regra de negócio
	 */
	public void verificaNecessidadeEdicaoSerie(ContextoRegra ctx) throws Exception {
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.import.xml.notacompra.lote", Boolean.FALSE)) {
			// foi uma nota importada a partir de um XML sem lote. Portanto, eventos não devem ser disparados.
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.getProperty("CODPROD") });
		String tipContEst;

		tipContEst = produtoVO.asString("TIPCONTEST");
		if (StringUtils.getEmptyAsNull(tipContEst) != null) {
			// Only products with TIPCONTEST E or C continue. The emptiness test before it matters
			// because indexOf would also match an empty string.
			if ("E-C".indexOf(tipContEst) > -1) {
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });
				// The operation type is looked up by the header's CODTIPOPER and DHTIPOPER pair.
				DynamicVO topVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { cabVO.getProperty("CODTIPOPER"),
						cabVO.getProperty("DHTIPOPER") });
				boolean editarSerie = false;

				// Products used as M need ATUALESTMP set on the operation type. Other products
				// need ATUALEST E or B, or ATUALEST R when the parameter requiring serials on
				// reservation orders is on.
				if ("M".equals(produtoVO.asString("USOPROD"))) {
					if (topVO.asBigDecimalOrZero("ATUALESTMP").intValue() != 0) {
						editarSerie = true;
					}
				} else {
					boolean nroSerObrPedRes = MGECoreParameter.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");

					if (("E-B".indexOf(topVO.asString("ATUALEST")) > -1) || (nroSerObrPedRes && "R".equals(topVO.asString("ATUALEST")))) {
						editarSerie = true;
					}
				}

				if (editarSerie) {
					DynamicVO prodVO = iteVO.asDymamicVO("Produto");

					// Even when editing is called for, NumeroSerieGlobalHelper decides whether the
					// popup event is sent.
					if (NumeroSerieGlobalHelper.podeEditarSerie(prodVO, topVO)) {
						Element content = new Element("content");
						content.setAttribute("VALCBGLOBAL", StringUtils.getNullAsEmpty(prodVO.asString("VALCBGLOBAL")));
						content.setAttribute("USASERIEFAB", StringUtils.getNullAsEmpty(prodVO.asString("USASERIEFAB")));

						boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
						// UTILSMARTCARD is S only when the global smartcard parameter is on, the
						// product has UTILSMARTCARD S and its TIPCONTEST is E. In every other case
						// it is N.
						content.setAttribute("UTILSMARTCARD", (utilSmartCard && ("S".equals(prodVO.asString("UTILSMARTCARD")) && ("E".equals(prodVO.asString("TIPCONTEST"))))) ? "S" : "N");
						content.setAttribute("QTDNEG", String.valueOf(iteVO.asBigDecimal("QTDNEG")));
						ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.serie", content);
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * Verifica se é necessário executar a edição de lote para a nota.
	 * </p>
	 * 
	 * @throws Exception Qualquer erro de regra de negócio
	 */
	public void verificaNecessidadeEdicaoLote(ContextoRegra ctx) throws Exception {
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.import.xml.notacompra.lote", Boolean.FALSE)) {
			// foi uma nota importada a partir de um XML sem lote. Portanto, eventos não devem ser disparados.
			return;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });
		String tipMov = cabVO.asString("TIPMOV");

		// Lot information is requested only for TIPMOV C or O.
		if ("C-O".indexOf(tipMov) > -1) {
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.getProperty("CODPROD") });
			String tipContEst;

			tipContEst = produtoVO.asString("TIPCONTEST");
			if ("L".equals(tipContEst)) {
				boolean paramUsaValidadeLote = false;
				boolean paramUsaValidadeLote2 = false;

				// The LOTEDTVAL row supplies two flags: LOGICO S, and INTEIRO 1, which lets
				// ATUALEST E require lot data below. If the row is missing, both flags stay false.
				try {
					DynamicVO param = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "LOTEDTVAL",
							BigDecimal.ZERO });
					paramUsaValidadeLote = "S".equals(param.asString("LOGICO"));
					paramUsaValidadeLote2 = param.asInt("INTEIRO") == 1 ? true : false;
				} catch (FinderException e) {
					/* somente para usar o default */
				}

				int atualEstoqueIte = iteVO.asInt("ATUALESTOQUE");
				boolean usaValidadeLote = true;
				if (usaValidadeLote) {
					DynamicVO topVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { cabVO.asBigDecimal("CODTIPOPER"),
							cabVO.asTimestamp("DHTIPOPER") });
					// Lot data is needed when the item updates stock, or when it does not but
					// MPNUMAUTLOTE is S, or when INTEIRO is 1 and ATUALEST is E. Example:
					// ATUALESTOQUE 0, MPNUMAUTLOTE N, INTEIRO 1 and ATUALEST E give true.
					usaValidadeLote = (atualEstoqueIte != 0) || (atualEstoqueIte == 0 && "S".equals(topVO.asString("MPNUMAUTLOTE")));
					usaValidadeLote = usaValidadeLote || (paramUsaValidadeLote2 && ("E".equals(topVO.asString("ATUALEST"))));
				}

				// If the note does not call for lot data, extra lot information stored on the
				// product can still trigger the popup.
				if (!(usaValidadeLote || LoteInfoUtil.produtoTemInfAdicionaisLote(produtoVO.asBigDecimal("CODPROD"), dwfEntityFacade))) {
					// nem na nota, nem no produto usa lote
					return;
				}
				Element eventContext = new Element("ctx");
				boolean usaFabricacaoLote = false;
				// LOTEDTFAB with LOGICO S turns on the manufacture-date flag. If the row is
				// missing, the flag stays off.
				try {
					DynamicVO param = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "LOTEDTFAB",
							BigDecimal.ZERO });
					usaFabricacaoLote = "S".equals(param.asString("LOGICO"));
				} catch (FinderException e) {
				}

				// The popup receives the manufacture flag, LOTEDTVAL's LOGICO flag as
				// usaValidadeLote, and NUNOTA with SEQUENCIA to locate the item.
				XMLUtils.setAttibuteValue(eventContext, "usaFabricacaoLote", usaFabricacaoLote);
				XMLUtils.setAttibuteValue(eventContext, "usaValidadeLote", paramUsaValidadeLote);
				XMLUtils.setAttibuteValue(eventContext, "NUNOTA", iteVO.asBigDecimal("NUNOTA"));
				XMLUtils.setAttibuteValue(eventContext, "SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));
				ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.info.lote", eventContext);
			}
		}
	}

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		// The serial check runs before the lot check, and each may add its own client event.
		verificaNecessidadeEdicaoSerie(ctx);
		verificaNecessidadeEdicaoLote(ctx);
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		verificaNecessidadeEdicaoSerie(ctx);
		verificaNecessidadeEdicaoLote(ctx);
	}
}
