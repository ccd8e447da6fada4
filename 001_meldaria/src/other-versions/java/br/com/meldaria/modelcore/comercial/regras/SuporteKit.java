/*
 * Keeps kit lines and their components (raw materials, MP) consistent when note items are
 * inserted, updated or deleted. It works in one of two modes chosen per call by getTipoKit:
 * supporting-kit mode through SuporteKitHelper or independent-kit mode through
 * KitIndependenteHelper. Every hook returns at once when neither mode is enabled. Insert and
 * update go through validarSuporteKit, which blocks selling components alone, skips notes being
 * duplicated and decides whether the item is kit-related. It then explodes components, records
 * component variations, and sums and apportions prices, costs and taxes between kit and
 * components. JapeSession properties carry shared state: a component's parent sequence, the parent
 * of a deleted item, the note being duplicated and a flag forcing MP insertion.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
	 * Mode codes returned by getTipoKit and compared in validarSuporteKit and excluirComponentes.
	 */
	private final static int SUPORTE_KIT = 1;
	private final static int KIT_INDEPENDENTE =	2;

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		// Both helpers are consulted, so the rule runs when either mode is on; getTipoKit prefers
		// independent mode when both are.
		if( !SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente() ) {
			return;
		}

	
		validarSuporteKit(ctx, true, getTipoKit());
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		
		if( !SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente()) {
			return;
		}
	
		validarSuporteKit(ctx, false, getTipoKit());
	}

	@Override
	public void afterDelete(ContextoRegra ctx) throws Exception {
		
		if( !SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente() ) {
			return;
		}
		
		// The deleted item's state supplies NUNOTA, SEQUENCIA and USOPROD for finding its parent.
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		if( KitIndependenteHelper.isKitIndependente() ) {
			// Without a session parent nothing is recalculated in this mode. Components are summed
			// into the kit before the kit is apportioned back, so the apportioning sees the
			// reduced totals.
			DynamicVO itemKitVO = (DynamicVO) JapeSession.getProperty( "br.com.meldaria.mgecom.centralnotas.item.pai.do.item.excluido" );
			if ( itemKitVO != null ) {
				calcularCompParaKit(itemKitVO);
				ratearKitParaComp(itemKitVO);
			}
		} else
			recalcularPrecoCustoMp(itemVO);
	}

	/**
	 * Returns false for operations with ATUALEST "E" and ATUALESTMP -1; otherwise returns whether
	 * TIPMOV is a purchase. A true result makes validarSuporteKit skip kit handling in
	 * supporting-kit mode.
	 */
	private boolean ehMPKitCompra(DynamicVO cabVo) throws Exception {
		if( "E".equals(cabVo.asString("TipoOperacao.ATUALEST")) && cabVo.asInt("TipoOperacao.ATUALESTMP") == -1)
			return false;
		return ComercialUtils.ehCompra(cabVo.asString("TIPMOV"));
	}
	
	/**
	 * True only when independent mode is on and either the product has a TIPOKIT or the session
	 * holds a parent sequence.
	 */
	public static boolean isItemKitIndependente(DynamicVO itemVO) throws Exception {
		// Se !isKitIndependente retorna false para todos os itens
		return KitIndependenteHelper.isKitIndependente() && 
						(
							itemVO.asString("Produto.TIPOKIT") != null ||
							getSeqProdutoPai() != null
						);
	}

	/**
	 * The component-sale check runs before the duplication check, so it still applies while a note
	 * is being duplicated; all later steps are skipped during duplication.
	 */
	private void validarSuporteKit(ContextoRegra ctx, boolean isInsert, int tipoKit) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		DynamicVO oldItemVO = ctx.getPrePersistEntityState().getOldVO();
		
		validarVendaComponenteForaKit(itemVO);
		
		// A missing property counts as zero; any nonzero NUNOTA means a duplication is in
		// progress.
		BigDecimal nuNotaSendoDuplicada = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando"));
		if(nuNotaSendoDuplicada.intValue() != 0 )
				return;
		
		// Decides whether the item is outside kit handling. In independent mode that means no
		// TIPOKIT and no parent sequence. In supporting mode it means no parent sequence and any
		// of these: the product stopped being a kit, it is neither kit nor MP, or ehMPKitCompra
		// holds. For example, an update that turns a kit into a plain product takes this path and
		// removes the old components.
		if( (KitIndependenteHelper.isKitIndependente() && itemVO.asString("Produto.TIPOKIT") == null && getSeqProdutoPai() == null)
				|| (!KitIndependenteHelper.isKitIndependente() && getSeqProdutoPai() == null && 
					( podeExcluirComponentes(itemVO, oldItemVO) || 
							( !ehKitOuMP(itemVO) || ehMPKitCompra(cabVO) )))) {
			// Components are removed only on an update that modifies CODPROD.
			if (!isInsert && ctx.getPrePersistEntityState().getModifingFields().isModifing("CODPROD"))
				excluirComponentes(ctx, tipoKit);
			return;
		}
		
		DynamicVO itemOldVO = ctx.getPrePersistEntityState().getOldVO();
		// False whenever the old state is null.
		boolean algumCampoAlterado = validaAlteracaoCampo(itemVO, itemOldVO);
		
		// Defaults to the item itself and is replaced by the parent line when the item is a
		// component, so the later sums and apportioning act on the kit.
		DynamicVO itemVOPai = itemVO;
		
		if( tipoKit == KIT_INDEPENDENTE ) {
			// Verifica se o kit atual tem componentes associados. Se possui, os remove.
			// Isso faz com que o sistema explode os componentes novos do novo kit associado, caso tenha sido alterado.
			KitIndependenteHelper kitIndependente = new KitIndependenteHelper(itemVO);
			// When the product changes, the old kit's components are removed. isInsert is then
			// forced true so explodirComponentes builds the new kit's set from scratch.
			if( itemOldVO != null && valoresDiferenteNosObjetos(itemVO.getProperty("CODPROD"), itemOldVO.getProperty("CODPROD")) ) {
				kitIndependente.excluirComponentesAntigo(itemOldVO);
				isInsert = true;
			}

			// A parent sequence in the session marks the item as a component of a kit. A component
			// that carries its own kit configuration raises CORE_E01198.
			boolean isComponente = getSeqProdutoPai() != null;
			if(isComponente) {
				if(kitIndependente.possuiConfiguracaoKit()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01198", new Exception("Não é permitido utilizar kit como componente!"));
				}
			}
			else {
				// A kit line without configuration is an error only for USOPROD "D"; with any
				// other usage the item is left as it is.
				if(!kitIndependente.possuiConfiguracaoKit()) {
					if("D".equals(itemVO.asString("USOPROD"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01197", new Exception("É necessário definir uma configuração para o Kit no cadastro de produtos!"));
					}
					else
						return;
				}
			}
				
			if(isComponente) {
				// Loads the parent line by note and parent sequence, then records this component's
				// variation using the configuration of the parent's product.
				itemVOPai = SuporteKitHelper.posicionaProdutoPai(itemVO.asBigDecimal("NUNOTA"), getSeqProdutoPai());
				KitIndependenteHelper confKitInd = 
					new KitIndependenteHelper(itemVOPai.asBigDecimal("Produto.CODCONFKIT"));
				
				confKitInd.gravaTGFVAR(getSeqProdutoPai(), itemVO);
			}
			else {
				kitIndependente.explodirComponentes(isInsert);
				// On update the component totals are adjusted, passing whether QTDNEG differs from
				// the old state.
				if( !isInsert )
					kitIndependente.alteraTotaisComponentes(itemVO.asBigDecimalOrZero("QTDNEG").compareTo(
							itemOldVO.asBigDecimalOrZero("QTDNEG")) != 0);	
			}
			
			// Order matters. Component prices and costs go into the kit first, then the kit is
			// apportioned back with component taxes, and the duplicated-note adjustment comes
			// last.
			calcularCompParaKit(itemVOPai);
			ratearKitParaComp(itemVOPai);
			kitIndependente.ajustaNotaDuplicadaKit();
		} else {
			boolean inseriuMpTelaQtde = false;
			
			SuporteKitHelper suporteKit = new SuporteKitHelper(itemVO);
			suporteKit.explodirMp(isInsert, algumCampoAlterado);
			
			// Session flag that is false when absent. When it is set, MP lines are inserted and
			// the kit is apportioned here, and the formula prompt at the end is suppressed.
			boolean forcarInsercaoMp = (Boolean) JapeSession.getProperty("ItemNota.forcar.insercao.mp", Boolean.FALSE);
			if( forcarInsercaoMp ) {
				suporteKit.incluirMp();
				suporteKit.ratearKit();
				inseriuMpTelaQtde = true;
			}
						
			// With MP editing on, only a component continues: its variation is recorded and the
			// parent becomes the target of the recalculation. A line without a parent sequence
			// returns here and skips everything below.
			if(suporteKit.isParamEditMP()) {
				BigDecimal seqProdutoPai = getSeqProdutoPai();
				if (seqProdutoPai == null) 
					return;
				
				suporteKit.gravaTGFVAR(seqProdutoPai, itemVO);
				itemVOPai = SuporteKitHelper.posicionaProdutoPai(itemVO.asBigDecimal("NUNOTA"), seqProdutoPai);
			}
			
			suporteKit.ajustaNotaDuplicadaKit();
			recalcularPrecoCustoMp(itemVOPai);
			validarRateioKit(itemVO, isInsert);
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			if (!inseriuMpTelaQtde
					&& !suporteKit.isParamEditMPSomaRev()
					&& !suporteKit.isParamEditMpSomaApenasKit()
					&& "D".equals(impostosHelpper.getUsoProduto(cabVO.asInt("CODEMP"),
							itemVO.asBigDecimalOrZero("CODPROD")))) {
				Map result = suporteKit.getInfoFormulaComposicao();
				// MSGVALIDACAO "S" sends a validation-message event. Otherwise a QTDFORMULA value
				// sends the formula quantity and asks the client to force MP insertion only when
				// MPINSERIDA is false.
				if ("S".equals((String) result.get("MSGVALIDACAO"))) {
					Element clientCtx = new Element("ctx");
					XMLUtils.addAttributeElement(clientCtx, "temMsg", "S");
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.central.itens.KitRevenda.msgValidaFormula",
							clientCtx);
				} else if (result.get("QTDFORMULA") != null) {
					Element clientCtx = new Element("ctx");
					XMLUtils.addAttributeElement(clientCtx, "qtdeFormula", ((BigDecimal)result.get("QTDFORMULA")).toString());
					XMLUtils.addAttributeElement(clientCtx, "forcarInsercaoMp", ((Boolean)result.get("MPINSERIDA")) ? "false" : "true");
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.central.itens.KitRevenda", clientCtx);
					return;
				}
			}
		}
	}

	/**
	 * Null when the session property is not set.
	 */
	private static BigDecimal getSeqProdutoPai() {
		return (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.pai.mp");
	}

	/**
	 * Reports whether any of the seven listed fields changed. CONTROLE treats null as empty, so
	 * null and empty compare equal.
	 */
	private boolean validaAlteracaoCampo(DynamicVO itemVO, DynamicVO oldItemVO) {
		if (itemVO == null || oldItemVO == null)
			return false;
		
	    String[] campos = {"QTDNEG", "CODPROD", "CODLOCALORIG", "CONTROLE", "PERCDESC", "VLRDESC", "VLRUNIT"};
	    
		for(String campo : campos ) {
			Object value = itemVO.getProperty(campo);
			Object oldValue = oldItemVO.getProperty(campo);

			if ("CONTROLE".equals(campo)) {
				if (!StringUtils.getNullAsEmpty(value).equals(StringUtils.getNullAsEmpty(oldValue))) {
					return true;
				}
			} else if ( valoresDiferenteNosObjetos(value, oldValue) )
				return true;
		}
		return false;
	}

	/**
	 * Null-safe inequality using equals: two nulls are equal, and a single null differs. For
	 * BigDecimal values equals also compares scale, so 1.0 and 1.00 count as different, unlike the
	 * compareTo check in excluirComponentes.
	 */
	private boolean valoresDiferenteNosObjetos(Object value, Object oldValue) {
		if (value == null) {
			if (oldValue != null)
				return true;
		} else if (oldValue == null)
			return true;
	    else if (!value.equals(oldValue))
		    return true;
		return false;
	}

	private void validarVendaComponenteForaKit(DynamicVO itemVO) throws Exception {
		DynamicVO prodVO = itemVO.asDymamicVO("Produto");
		DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		// USOPROD is looked up as a substring of "M-D", so usages M and D skip the check. Products
		// flagged VENCOMPINDIV "S" skip it too.
		if ("M-D".indexOf(itemVO.asString("USOPROD")) != -1 || "S".equals(prodVO.asString("VENCOMPINDIV")))
			return;

		if( ComercialUtils.ehVenda(topVO.asString("TIPMOV")) ) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
            // Verifica se o número de série reservado está marcado como avariado.
            if( StringUtils.getEmptyAsNull(itemVO.asString("NRSERIERESERVA")) != null ) {
            	// A reserved serial recorded as AVARIADO 'S' for this product lets the sale
            	// through without the composition check.
            	Collection c = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SerieProduto", "this.SERIE = ? AND this.CODPROD = ? AND this.AVARIADO = 'S'", new Object[]{ itemVO.asString("NRSERIERESERVA"), itemVO.asBigDecimal("CODPROD") })); 
                if ( !c.isEmpty() ) {
                	return;
            	}
            }
			
			// Any composition row naming the product as CODMATPRIMA makes it a kit component.
			Collection itensComposicao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemComposicaoProduto", "this.CODMATPRIMA = ?", new Object[]{itemVO.asBigDecimal("CODPROD")}));
			if( !itensComposicao.isEmpty() ) {
				String paramTopsVendaIndividual = (String) MGECoreParameter.getParameter("com.lista.tops.para.venda.individual.componentes");
				List listaTopsVendaIndividual = ListBuilder.buildNumericListFromParameter(paramTopsVendaIndividual);
				
				// The note's CODTIPOPER must be in the parameter list; otherwise CORE_E01199 is
				// raised with the product code.
				if( !listaTopsVendaIndividual.contains(cabVO.asBigDecimal("CODTIPOPER")) )
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01199", new Exception(String.format("O produto %s faz parte de um kit e não pode ser vendido separadamente.", itemVO.asBigDecimal("CODPROD"))));
			}
		}
	}

	/**
	 * Resolves the parent with buscarItemVOPai. It resums MP prices when either price parameter is
	 * on and MP costs when the cost parameter is on; without a parent it does nothing.
	 */
	private void recalcularPrecoCustoMp(DynamicVO itemVO) throws Exception {
		DynamicVO itemVOPa = buscarItemVOPai(itemVO);
		if( itemVOPa == null )
			return;
		
		SuporteKitHelper suporteKit = new SuporteKitHelper(itemVOPa);
		if( suporteKit.isParamEditMPSomaPreco() || suporteKit.isParamEditMPSomaExt() )
			suporteKit.somarPrecoMp(false);
		
		if( suporteKit.isParamEditMPSomaCusto() )
			suporteKit.somarCustoMp();
	}
	
	private void ratearKitParaComp(DynamicVO itemVOKit) throws Exception {
		KitIndependenteHelper kitIndependente = new KitIndependenteHelper(itemVOKit);
		// Distribution runs before the tax calculation, so taxes use the apportioned component
		// values.
		kitIndependente.distribuirKitAosComp();
		kitIndependente.calculaImpostosComponente();
	}
	
	private void calcularCompParaKit(DynamicVO itemVOKit) throws Exception {
		KitIndependenteHelper kitIndependente = new KitIndependenteHelper(itemVOKit);
		kitIndependente.somarPrecoCompAoKit();
		kitIndependente.somarCustoCompAoKit();
	}
	
	/**
	 * Starts from the session's parent of the deleted item, then tries to reload this item by
	 * NUNOTA and SEQUENCIA and replaces that value when the lookup succeeds. If the lookup throws
	 * and the session parent is this same line, null is returned.
	 */
	private DynamicVO buscarItemVOPai(DynamicVO itemVO) throws Exception {
		DynamicVO itemPaiVO = (DynamicVO) JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.item.pai.do.item.excluido");
		try {
			itemPaiVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", 
				new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
		}
		catch(Exception e) {
			if(itemPaiVO != null && itemVO.asInt("NUNOTA") == itemPaiVO.asInt("NUNOTA") && itemVO.asInt("SEQUENCIA") == itemPaiVO.asInt("SEQUENCIA"))
				return null;
		}
		
		DynamicVO itemVOPa = null;
	
		// When USOPROD is not "D", the value found above is used. A "D" line, or a case where
		// nothing was found, falls back to SuporteKitHelper.buscaProdutoPai.
		if( itemPaiVO != null && !"D".equals(itemVO.asString("USOPROD")) )
			itemVOPa = itemPaiVO;
		else
			itemVOPa = SuporteKitHelper.buscaProdutoPai(itemVO);
		
		if( itemVOPa == null )
			return null;
		
		return itemVOPa;
	}
	
	private void validarRateioKit(DynamicVO itemVO, boolean isInsert) throws Exception {
		DynamicVO itemVOPa = SuporteKitHelper.buscaProdutoPai(itemVO);
		if( itemVOPa == null )
			return;
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		SuporteKitHelper suporteKit = new SuporteKitHelper(itemVOPa);
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVOPa.asBigDecimal("NUNOTA") });
		
		boolean ratearMpAoPa = suporteKit.isParamEditMpSomaApenasKit();
		// Apportioning parent to MP needs MP editing set to 1, components exploded in the MP tab,
		// and neither MP price summing nor extras summing.
		boolean ratearPaAoMP = MGECoreParameter.getParameterAsInt("com.edita.mp.ligada") == 1
				&& MGECoreParameter.getParameterAsBoolean("com.explode.componentes.aba.mp")
				&& !MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.no.pa")
				&& !MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.extras");

		// Runs only on update, when the parent's product usage in the note's company is "D" and
		// either apportioning mode applies.
		if( !isInsert && "D".equals(impostosHelpper.getUsoProduto(cabVO.asInt("CODEMP"), itemVOPa.asBigDecimalOrZero("CODPROD"))) && (ratearMpAoPa || ratearPaAoMP)) {
			suporteKit.ratearKit();
			suporteKit.calcularImpostos();
		}
	}
	
	/**
	 * True when the product appears in TGFICP as either composed product or raw material. The JDBC
	 * session is closed in finally, even when the query fails.
	 */
	private boolean ehKitOuMP(DynamicVO itemVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			//Verificar se item é produto acabado (KIT) ou matéria prima(MP)
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queProdutoKitMP = new NativeSql(jdbc);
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
	
	/**
	 * Narrower than ehKitOuMP: only rows where the product is the composed product and VARIACAO
	 * matches the fixed filter count.
	 */
	private boolean ehKit(DynamicVO itemVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			//Verificar se item é produto acabado (KIT)
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queProdutoKitMP = new NativeSql(jdbc);
			queProdutoKitMP.appendSql(" SELECT 1 ");
			queProdutoKitMP.appendSql(" FROM TGFICP ");
			queProdutoKitMP.appendSql(" WHERE CODPROD = :CODPROD AND VARIACAO = 30000");
			queProdutoKitMP.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));

			ResultSet rs = null;
			rs = queProdutoKitMP.executeQuery();

			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * True only when the old product is a kit and the new one is not; null states give false. Each
	 * call runs two queries.
	 */
	private boolean podeExcluirComponentes(DynamicVO itemVO, DynamicVO oldItemVO) throws Exception {
		if(itemVO == null || oldItemVO == null)
			return false;
		
		//Se mudou de um kit para um produto que não é kit,
		//então exclui os componentes do kit	
	    boolean novoEhKit = ehKit(itemVO);
	    boolean antEhKit = ehKit(oldItemVO);
		
		return antEhKit && !novoEhKit;
		
	}
	
	private int getTipoKit() throws Exception {
		return KitIndependenteHelper.isKitIndependente() ? KIT_INDEPENDENTE : SUPORTE_KIT;
	}
	
	private void excluirComponentes(ContextoRegra ctx, int tipoKit) throws Exception {
		
		DynamicVO newVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldVO = ctx.getPrePersistEntityState().getOldVO();

		// Uses compareTo, so scale differences are not a change, and a null old state means no
		// change.
		boolean alterouCodProd = oldVO != null ? oldVO.asBigDecimalOrZero("CODPROD").compareTo(
				newVO.asBigDecimalOrZero("CODPROD")) != 0 : false;
	
		if (tipoKit == KIT_INDEPENDENTE && alterouCodProd && oldVO.asString("Produto.TIPOKIT") != null) {
			KitIndependenteHelper kitIndependente = new KitIndependenteHelper(oldVO);
			
			// Taxes are recomputed only when the helper reports that it removed components.
			if (kitIndependente.excluirComponentesAntigo(oldVO))
				kitIndependente.calculaImpostosComponente();
			
		} else if (tipoKit == SUPORTE_KIT && alterouCodProd && ehKitOuMP(oldVO)) {
			// In supporting mode, the old product must be kit or MP per ehKitOuMP before its
			// components are removed.
			SuporteKitHelper suporteKitHelper = new SuporteKitHelper(oldVO);

			if (suporteKitHelper.excluirComponentes())
				suporteKitHelper.calcularImpostos();
			
		}

	}


}
