/*
 * Applies kit rules to note items after insert, update and delete, but only when kit support or
 * independent kit mode is switched on; independent mode wins when both are on. Insert and update
 * go through validarSuporteKit, which explodes components, moves values between kit and components
 * and recalculates price, cost and taxes. Delete only recalculates the parent. State is shared
 * through JapeSession properties: the parent sequence of a component being saved, the parent of a
 * deleted item, the note being duplicated and the forced raw-material insertion flag.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class SuporteKit extends RegraAdapter {
	
	/**
	 * Modes returned by getTipoKit and used to choose between KitIndependenteHelper and
	 * SuporteKitHelper.
	 */
	private static final int SUPORTE_KIT = 1;
	private static final int KIT_INDEPENDENTE = 2;

	public SuporteKit() {
	}

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		
		// Nothing runs unless at least one kit mode is on.
		if (!SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente()) {
			return;
		}
	 
		validarSuporteKit(ctx, true, getTipoKit());//INSERT 
	}

	
	
	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		
		if (!SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente()) {
			return;
		}
		
		validarSuporteKit(ctx, false, getTipoKit());//UPDATE
	}

	@Override
	public void afterDelete(ContextoRegra ctx) throws Exception {
		
		if (!SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente()) {
			return;
		}
		
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		
		if (KitIndependenteHelper.isKitIndependente()) {
			// The parent of the deleted item comes only from this session property, so without it
			// independent mode does nothing.
			DynamicVO itemKitVO = (DynamicVO) JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.item.pai.do.item.excluido");
			if (itemKitVO != null) {
				// Component totals are summed into the kit before the kit is spread back to the
				// components, so the spread uses the updated kit values.
				calcularCompParaKit(itemKitVO);
				ratearKitParaComp(itemKitVO);
			}
			
		}else{
			recalcularPrecoCustoMp(itemVO);
		}
				
	}
			
	private boolean ehMPKitCompra(DynamicVO cabVo) throws Exception{
		// Returns false only when the operation's ATUALEST is "E" and ATUALESTMP is -1. Otherwise
		// it returns whether TIPMOV is a purchase. For example, ATUALEST "B" on a purchase gives
		// true.
		if(!"E".equals(cabVo.asString("TipoOperacao.ATUALEST")) || cabVo.asInt("TipoOperacao.ATUALESTMP") != -1){
			return ComercialUtils.ehCompra(cabVo.asString("TIPMOV"));
		}else{
			return false;
		}

	}

	
	/**
	 * Valida o item da nota e aplica os impactos do suporte a kit ou do kit independente
	 * (explosão de componentes, rateio, preço e custo).
	 *  
	 * @param ctx
	 * @param isInsert
	 * @param tipoKit
	 * @throws Exception
	 */
	private void validarSuporteKit(ContextoRegra ctx, boolean isInsert, int tipoKit) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", 
				new Object[]{itemVO.asBigDecimal("NUNOTA")});
		
		if (KitIndependenteHelper.isKitIndependente()) {			
			// In independent mode, an item whose product has no TIPOKIT and that is not being
			// saved as a component is not part of a kit. If an update changed CODPROD, the old
			// product's components are removed first.
			if (itemVO.asString("Produto.TIPOKIT") == null && getSeqProdutoPai() == null) {
				if (!isInsert && ctx.getPrePersistEntityState().getModifingFields().isModifing("CODPROD")) {
					excluirComponentes(ctx, tipoKit);
				}
				return;
			}
		} else if (getSeqProdutoPai() == null && (!ehKitOuMP(itemVO) || ehMPKitCompra(cabVO))) {
			if (!isInsert && ctx.getPrePersistEntityState().getModifingFields().isModifing("CODPROD")) {
				excluirComponentes(ctx, tipoKit);
			}
			return;
		}
		
		BigDecimal nuNotaSendoDuplicada = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando"));
		// Nothing is recalculated while a note is being duplicated; ajustaNotaDuplicadaKit handles
		// that path.
		if (nuNotaSendoDuplicada.intValue() != 0) {
			return;
		}

		validarVendaComponenteForaKit(itemVO);

		DynamicVO itemOldVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
		// True only on update when a price, quantity, product, location or batch field changed;
		// explodirMp uses it to decide whether to redo the explosion.
		boolean algumCampoAlterado = validaAlteracaoCampo(itemVO, itemOldVO);
		DynamicVO itemVOPai = itemVO;

		if (tipoKit == KIT_INDEPENDENTE) {
			KitIndependenteHelper kitIndependente = new KitIndependenteHelper(itemVO);
			
			// A product swap removes the old kit's components, and the item is then treated as a
			// fresh insert so a full new component set is exploded.
			if (itemOldVO != null && valoresDiferenteNosObjetos(itemVO.getProperty("CODPROD"), itemOldVO.getProperty("CODPROD"))) {
				kitIndependente.excluirComponentesAntigo(itemOldVO);
				isInsert = true;
			}
			// An item is a component exactly when the session holds a parent sequence.
			boolean isComponente = getSeqProdutoPai() != null;
			
			if (isComponente) {
				if (kitIndependente.possuiConfiguracaoKit()) {
					throw new Exception("Não é permitido utilizar kit como componente!");
				}
			} else if (!kitIndependente.possuiConfiguracaoKit()) {
				// Among non-components with no kit configuration, only USOPROD "D" is an error.
				// Any other use simply leaves.
				if ("D".equals(itemVO.asString("USOPROD"))) {
					throw new Exception("É necessário definir uma configuração para o Kit no cadastro de produtos!");
				}
				return;
			}

			if (isComponente) {
				// For a component, the totals below are recomputed on the parent kit item, not on
				// the component itself.
				itemVOPai = SuporteKitHelper.posicionaProdutoPai(itemVO.asBigDecimal("NUNOTA"), getSeqProdutoPai());
				KitIndependenteHelper confKitInd = new KitIndependenteHelper(itemVOPai.asBigDecimal("Produto.CODCONFKIT"));
				confKitInd.gravaTGFVAR(getSeqProdutoPai(),itemVO);				
			} else {
				kitIndependente.explodirComponentes(isInsert);

				if (!isInsert) {
					// Se alterar a quantidade do kit, após ter os componentes preenchidos, é alterado a quantidade dos mesmos.
					kitIndependente.alteraTotaisComponentes(itemVO.asBigDecimalOrZero("QTDNEG").compareTo(itemOldVO.asBigDecimalOrZero("QTDNEG")) != 0);
				}
			}
			
			calcularCompParaKit(itemVOPai);
			ratearKitParaComp(itemVOPai);
			kitIndependente.ajustaNotaDuplicadaKit();
		} else {
			boolean forcarInsercaoMp = false;
			boolean inseriuMpTelaQtde = false;
			
			SuporteKitHelper suporteKit = new SuporteKitHelper(itemVO);
			suporteKit.explodirMp(isInsert, algumCampoAlterado);

			// This session flag defaults to false. When it is true, raw materials are inserted and
			// the kit is spread right away, and the formula prompt further down is suppressed.
			forcarInsercaoMp = (Boolean) JapeSession.getProperty("ItemNota.forcar.insercao.mp", Boolean.FALSE);
			if (forcarInsercaoMp) {
				suporteKit.incluirMp();
				suporteKit.ratearKit();
				inseriuMpTelaQtde = true;
			}

			// With raw-material editing on, only components continue from here. The kit item
			// itself returns, so no price recalculation or rateio check runs for it.
			if (suporteKit.isParamEditMP()) {
				BigDecimal seqProdutoPai = getSeqProdutoPai();
				if (seqProdutoPai == null) {
					return;
				}

				suporteKit.gravaTGFVAR(seqProdutoPai, itemVO);
				itemVOPai = SuporteKitHelper.posicionaProdutoPai(itemVO.asBigDecimal("NUNOTA"), seqProdutoPai);
			}

			suporteKit.ajustaNotaDuplicadaKit();
			recalcularPrecoCustoMp(itemVOPai);
			validarRateioKit(itemVO, isInsert);

			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			// The formula prompt is only raised for USOPROD "D" products, and only when no
			// sum-into-kit parameter is on and raw materials were not just forced in.
			if (!inseriuMpTelaQtde && !suporteKit.isParamEditMPSomaRev() && !suporteKit.isParamEditMpSomaApenasKit() && "D".equals(impostosHelpper.getUsoProduto(cabVO.asInt("CODEMP"), itemVO.asBigDecimalOrZero("CODPROD")))) {
				Map result = suporteKit.getInfoFormulaComposicao();
				
				// MSGVALIDACAO "S" raises the validation message event instead of the quantity
				// prompt.
				if ("S".equals((String)result.get("MSGVALIDACAO"))){
					Element clientCtx = new Element("ctx");
					XMLUtils.addAttributeElement(clientCtx, "temMsg", "S");
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.central.itens.KitRevenda.msgValidaFormula", clientCtx);
				}
				else if (result.get("QTDFORMULA") != null) {
					Element clientCtx = new Element("ctx");
					XMLUtils.addAttributeElement(clientCtx, "qtdeFormula", ((BigDecimal) result.get("QTDFORMULA")).toString());
					// The client is told to force insertion only when the helper reports that the
					// raw materials were not yet inserted.
					XMLUtils.addAttributeElement(clientCtx, "forcarInsercaoMp",((Boolean)result.get("MPINSERIDA")).booleanValue() ? "false" : "true");
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.central.itens.KitRevenda", clientCtx);
					return;
				}
			}
		}
	}

	private BigDecimal getSeqProdutoPai() {
		// Null when the item being saved is not a component of a kit.
		return (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.pai.mp");
	}

	private boolean validaAlteracaoCampo(DynamicVO itemVO, DynamicVO oldItemVO) {
		// On insert there is no old VO, so nothing counts as changed.
		if (itemVO == null || oldItemVO == null) {
			return false;
		}

		String[] campos = { "QTDNEG", "CODPROD", "CODLOCALORIG", "CONTROLE","PERCDESC", "VLRDESC", "VLRUNIT" };
		for (String campo : campos) {
			Object value = itemVO.getProperty(campo);
			Object oldValue = oldItemVO.getProperty(campo);

			if ("CONTROLE".equals(campo)) {
				// Null and empty batch are treated as equal, so a CONTROLE going from null to ""
				// is not a change.
				if(!StringUtils.getNullAsEmpty(value).equals(StringUtils.getNullAsEmpty(oldValue))){
					return true;
				}
			} else if (valoresDiferenteNosObjetos(value, oldValue)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Null-safe comparison based on equals. For BigDecimal values equals also compares scale, so
	 * 1.0 and 1.00 count as different.
	 */
	private boolean valoresDiferenteNosObjetos(Object value, Object oldValue) {
		if (value == null){
			if(oldValue != null){
				return true;
			}
		} else {
			if(oldValue == null){
				return true;
			}
			if(!value.equals(oldValue)){
				return true;
			}
		}
		return false;
	}

	private void validarVendaComponenteForaKit(DynamicVO itemVO) throws Exception {
		BigDecimal nuNotaOrigem = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando", BigDecimal.ZERO);
		if (nuNotaOrigem.intValue() != 0) {
			return;
		}
		
		DynamicVO prodVO = itemVO.asDymamicVO("Produto");
		DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// The check is skipped for uses M and D, for products flagged VENCOMPINDIV "S", and for
		// any operation that is not a sale.
		if (("M-D".indexOf(itemVO.asString("USOPROD")) != -1) || "S".equals(prodVO.asString("VENCOMPINDIV")) || !ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (StringUtils.getEmptyAsNull(itemVO.asString("NRSERIERESERVA")) != null) {
			// A reserved serial marked damaged for this product allows the item to be sold on its
			// own.
			Collection c = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SerieProduto", "this.SERIE = ? AND this.CODPROD = ? AND this.AVARIADO = 'S'",
							new Object[] { itemVO.asString("NRSERIERESERVA"), itemVO.asBigDecimal("CODPROD") }));
			
			if (!c.isEmpty()) {
				return;
			}
		}

		// The product is a component when it appears as a raw material in some composition.
		// Selling it alone then requires the note's operation type to be in the configured list,
		// otherwise the save fails.
		Collection itensComposicao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemComposicaoProduto", "this.CODMATPRIMA = ?",
						new Object[] { itemVO.asBigDecimal("CODPROD") }));
		
		if (!itensComposicao.isEmpty()) {
			String paramTopsVendaIndividual = (String) MGECoreParameter
					.getParameter("com.lista.tops.para.venda.individual.componentes");
			List listaTopsVendaIndividual = ListBuilder.buildNumericListFromParameter(paramTopsVendaIndividual);
		
			if (!listaTopsVendaIndividual.contains(cabVO.asBigDecimal("CODTIPOPER"))) {
				throw new Exception(String.format(
						"O produto %s faz parte de um kit e não pode ser vendido separadamente.", itemVO
								.asBigDecimal("CODPROD")));
			}
		}
	}

	void recalcularPrecoCustoMp(DynamicVO itemVO) throws Exception {
		// No parent means there is nothing to sum into.
		DynamicVO itemVOPa = buscarItemVOPai(itemVO);
		if (itemVOPa == null) {
			return;
		}

		SuporteKitHelper suporteKit = new SuporteKitHelper(itemVOPa);
		// Price is summed for either the price or the extras parameter; cost has its own
		// parameter.
		if (suporteKit.isParamEditMPSomaPreco() || suporteKit.isParamEditMPSomaExt()) {
			suporteKit.somarPrecoMp(false);
		}

		if (suporteKit.isParamEditMPSomaCusto()) {
			suporteKit.somarCustoMp();
		}
	}

	//PA
	void ratearKitParaComp(DynamicVO itemVOKit) throws Exception {
		// Spreads the kit values over its components, then recalculates component taxes, which
		// depend on the spread values.
		KitIndependenteHelper kitIndependente = new KitIndependenteHelper(itemVOKit);

		kitIndependente.distribuirKitAosComp();
		kitIndependente.calculaImpostosComponente();
	}

	//PA
	void calcularCompParaKit(DynamicVO itemVOKit) throws Exception {
		// Rebuilds the kit's price and cost from its components.
		KitIndependenteHelper kitIndependente = new KitIndependenteHelper(itemVOKit);

		kitIndependente.somarPrecoCompAoKit();
		kitIndependente.somarCustoCompAoKit();
	}

	//PA
	private DynamicVO buscarItemVOPai(DynamicVO itemVO) throws Exception {
		// Starts from the deleted item's parent in the session, then tries to reload the item by
		// its own key.
		DynamicVO itemPaiVO = (DynamicVO) JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.item.pai.do.item.excluido");

		try {
			itemPaiVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", 
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO .asBigDecimal("SEQUENCIA") });
		} catch (Exception e) {
			// O próprio item excluído não tem pai a recalcular
			if ((itemPaiVO != null) && (itemVO.asInt("NUNOTA") == itemPaiVO.asInt("NUNOTA")) && (itemVO.asInt("SEQUENCIA") == itemPaiVO.asInt("SEQUENCIA"))) {
				return null;
			}
		}

		DynamicVO itemVOPa = null;
		// USOPROD "D" items, and items with no VO found, have their parent looked up through the
		// helper. Otherwise the VO found above is used.
		if ((itemPaiVO == null) || "D".equals(itemVO.asString("USOPROD"))) {
			itemVOPa = SuporteKitHelper.buscaProdutoPai(itemVO);
		} else {
			itemVOPa = itemPaiVO;
		}

		if (itemVOPa == null) {
			return null;
		}

		return itemVOPa;
	}

	private void validarRateioKit(DynamicVO itemVO, boolean isInsert) throws Exception {
		DynamicVO itemVOPa = SuporteKitHelper.buscaProdutoPai(itemVO);
		if (itemVOPa == null) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		SuporteKitHelper suporteKit = new SuporteKitHelper(itemVOPa);
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoNota", new Object[] { itemVOPa.asBigDecimal("NUNOTA") });

		boolean ratearMpAoPa = suporteKit.isParamEditMpSomaApenasKit();
		// Distributing from kit to raw materials needs raw-material editing set to 1 and component
		// explosion on, with both sum-into-kit price parameters off.
		boolean ratearPaAoMP = (MGECoreParameter.getParameterAsInt("com.edita.mp.ligada") == 1)
				&& (MGECoreParameter.getParameterAsBoolean("com.explode.componentes.aba.mp"))
				&& (!MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.no.pa"))
				&& (!MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.extras"));

		// Runs only on update, only for parents with USOPROD "D", and only when one of the two
		// distribution modes applies. Taxes are recalculated after the spread.
		if (!isInsert && "D".equals(impostosHelpper.getUsoProduto(cabVO.asInt("CODEMP"), itemVOPa.asBigDecimalOrZero("CODPROD"))) && (ratearMpAoPa || ratearPaAoMP)) {
			// calcular rateio de %
			suporteKit.ratearKit();

			suporteKit.calcularImpostos();
		}
	}
	

	private boolean ehKitOuMP(DynamicVO itemVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queProdutoKitMP = new NativeSql(jdbc);

			// The product counts as kit or raw material when any composition row has it as the
			// composite product or as the material. The connection is closed in finally even if
			// the query fails.
			queProdutoKitMP.appendSql(" SELECT 1 ");
			queProdutoKitMP.appendSql(" FROM TGFICP ");
			queProdutoKitMP.appendSql(" WHERE (CODPROD = :CODPROD) OR (CODMATPRIMA = :CODPROD) ");

			queProdutoKitMP.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			ResultSet rs = null;

			rs = queProdutoKitMP.executeQuery();

			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private int getTipoKit() throws Exception { 
		return KitIndependenteHelper.isKitIndependente() ? KIT_INDEPENDENTE : SUPORTE_KIT;
	}

	private void excluirComponentes(ContextoRegra ctx, int tipoKit) throws Exception {
		
		DynamicVO newVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();

		// A missing old VO, as on insert, means CODPROD did not change.
		boolean alterouCodProd = (oldVO != null) ? (oldVO.asBigDecimalOrZero("CODPROD").compareTo(newVO.asBigDecimalOrZero("CODPROD")) != 0) : false;

		// Removal only happens when CODPROD really changed and the old product was a kit in the
		// active mode. Taxes are recalculated only when the helper reports that it removed
		// components.
		if (tipoKit == KIT_INDEPENDENTE && alterouCodProd && oldVO.asString("Produto.TIPOKIT") != null) {
			KitIndependenteHelper kitIndependente = new KitIndependenteHelper(oldVO);
			if (kitIndependente.excluirComponentesAntigo(oldVO)) {
				kitIndependente.calculaImpostosComponente();
			}
		} else if (tipoKit == SUPORTE_KIT && alterouCodProd && ehKitOuMP(oldVO)) {
			SuporteKitHelper suporteKitHelper = new SuporteKitHelper(oldVO);
			if (suporteKitHelper.excluirComponentes()){
				suporteKitHelper.calcularImpostos();
			}
		}
					
	}

}
