/*
 * Persistence listener for the commercial proposal header that blocks some updates, fills defaults
 * on insert, and carries header changes down to kits, financial items and the print configuration.
 * beforeUpdate refuses edits once the proposal is printed or has generated orders, unless NOMEPROJ
 * is among the changed fields, and then recalculates the grand total when a cost field changes.
 * afterUpdate reprices kit and financial items when VLRMOEDA changes and copies a new partner into
 * the print configuration. Inserts get a default version and the current user, and afterwards
 * three kits and a print configuration. The session flag
 * "ignorar.processamento.listener.proposta.comercial" skips the recalculation steps but not the
 * update guards.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.CalculoPrecosCustosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class CabecalhoPropostaComercialListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
		
		BigDecimal nuProjeto = cabecalhoVO.asBigDecimal("NUPROJETO");
		String versaoProjeto = cabecalhoVO.asString("VERSAOPROJETO");
		
		ModifingFields mf = event.getModifingFields();
		
		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
		DynamicVO configuracaoImpressaoVO = null;
		// Any lookup failure, including a missing row, is swallowed, so the configuration counts
		// as absent and the printed-proposal guard does not fire.
		try {
			configuracaoImpressaoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoImpressaoProposta", new Object[]{nuProjeto, versaoProjeto});
		} catch (Exception e) { 
			
		}
		// A change that includes NOMEPROJ passes even on a printed proposal, so renaming stays
		// possible after printing.
		if (configuracaoImpressaoVO != null && configuracaoImpressaoVO.asBoolean("IMPRESSO") && !mf.isModifing("NOMEPROJ")) {
			throw new Exception ("Proposta Comercial impressa, impossivel realizar operação.");
		}
		
		// The generated-orders guard is also lifted while the session property
		// "gerando.pedido.proposta.comercial" is true, so code that generates orders can still
		// update the header.
		if (helper.propostaComercialPossuiPedidosGerados(nuProjeto, versaoProjeto) && !mf.isModifing("NOMEPROJ") && !JapeSession.getPropertyAsBoolean("gerando.pedido.proposta.comercial", false)) {
			throw new Exception ("Proposta Comercial possui itens com pedido gerado, impossivel realizar operação.");
		}
		
		// Checked only after both guards, so setting this flag never bypasses the printed or
		// generated-order checks.
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.proposta.comercial", Boolean.FALSE)) {
			return;
		}	
		
		// Runs before the row is written and works on the same VO being saved, so changing any one
		// of these nine fields triggers a full grand-total recalculation.
		if (mf.isModifingAny("VLRMOEDA,VLRTREINAMENTO,VLRINSTALACAO,VLRVIAGEMNAC,VLRVIAGEMINT,VLRGARANTIATECNICO,PERCIMPOSTOSVEN,VLRIMPOSTOSVEN,VLROUTROSCUSCIF")) {
			helper.recalcularTotalGeralPropostaComercial(cabecalhoVO);
		}
	}
	
	/**
	 * VLRMOEDA is handled before CODPARC, and both run only after the header row has been saved.
	 */
	public void afterUpdate(PersistenceEvent event) throws Exception  {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.proposta.comercial", Boolean.FALSE)) {
			return;
		}
		
		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
		ModifingFields mf = event.getModifingFields();
		
		if ( mf.isModifing("VLRMOEDA") ) {
			atualizarValoresMoeda(cabecalhoVO);
		}
		
		if ( mf.isModifing("CODPARC") ) {
			atualizarConfiguracaoImpressao(cabecalhoVO);	
		}
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception  {
		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
		
		// A missing or empty version defaults to "1", so the first version of a new proposal is
		// "1".
		if (StringUtils.isEmpty( cabecalhoVO.getProperty("VERSAOPROJETO") ) ) {
			cabecalhoVO.setProperty("VERSAOPROJETO", "1");
		}
		
		// CODUSU is overwritten on every insert with the authenticated user, whatever value the
		// caller supplied.
		cabecalhoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
	}
	
	public void afterInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.proposta.comercial", Boolean.FALSE)) {
			return;
		}
		
		DynamicVO cabecalhoPropostaComercial = (DynamicVO) event.getVo();
		
		// Creates one kit each of types H, S and O. atualizarValoresMoeda also walks type E, which
		// no insert here creates.
		criarKit(cabecalhoPropostaComercial, "Spare - Hardware", "H");
		criarKit(cabecalhoPropostaComercial, "Garantia - Software", "S");
		criarKit(cabecalhoPropostaComercial, "Outros Custos", "O");
		
		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
		
		helper.criarConfiguracaoImpressao(cabecalhoPropostaComercial);
	}
	
	/**
	 * Reprices every kit item for the four kit types, then the installation (I) and training (T)
	 * financial items. Costs are distributed before the proposal is totalized.
	 */
	private void atualizarValoresMoeda(DynamicVO cabecalhoVO) throws Exception {
		
		BigDecimal nuProjeto = cabecalhoVO.asBigDecimal("NUPROJETO");
		String versaoProjeto = cabecalhoVO.asString("VERSAOPROJETO");
		
		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
		atualizarValoresMoeda(cabecalhoVO, helper, "H");
		atualizarValoresMoeda(cabecalhoVO, helper, "S");
		atualizarValoresMoeda(cabecalhoVO, helper, "O");
		atualizarValoresMoeda(cabecalhoVO, helper, "E");
	
		
		atualizarValoresMoedaFinanceiro(cabecalhoVO, helper, "I"); //Instalação
		atualizarValoresMoedaFinanceiro(cabecalhoVO, helper, "T"); //Treinamento
		
		helper.distribuirCustos(nuProjeto, versaoProjeto);
		helper.totalizarPropostaComercial(nuProjeto, versaoProjeto);
	}
	
	private void atualizarValoresMoeda(DynamicVO cabecalhoVO, CalculoPrecosCustosHelper helper, String tipoKit) throws Exception {
		
		// Sets the item-kit listener's skip flag for the rest of the session, because the item
		// updates below happen through this listener. Nothing here resets the flag.
		JapeSession.putProperty("ignorar.processamento.listener.item.kit", Boolean.TRUE);
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<DynamicVO> kitsVO = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("KitPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPKIT = ?"
						, new Object[] { cabecalhoVO.getProperty("NUPROJETO"), cabecalhoVO.getProperty("VERSAOPROJETO"), tipoKit}));
		
		// One finder is reused, and its arguments are replaced for each kit before querying.
		FinderWrapper finderItensKit = new FinderWrapper("ItemKitPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPKIT = ? and this.SEQKIT = ?");
		
		for (DynamicVO kitVO : kitsVO) {
			finderItensKit.setFinderArguments(new Object[]{kitVO.getProperty("NUPROJETO"), kitVO.getProperty("VERSAOPROJETO"), kitVO.getProperty("TIPKIT"), kitVO.getProperty("SEQKIT")});
			Collection<PersistentLocalEntity> itensKit = dwfFacade.findByDynamicFinder(finderItensKit);
			for (PersistentLocalEntity itemKit : itensKit) {
				DynamicVO itemKitVO = (DynamicVO) itemKit.getValueObject();
				// The total from before the change is captured here, because refazValorRateio
				// needs the old value after the item has been recomputed.
				BigDecimal vlrTotFinalOld = itemKitVO.asBigDecimalOrZero("VLRTOTFINAL");
				// Computed in double arithmetic and rounded to 2 places. Example: 10.5 × 5.2 =
				// 54.6, and 10.333 × 3 = 30.999, which rounds to 31.00.
				itemKitVO.setProperty("VLRUNITFINAL", BigDecimalUtil.getRounded(itemKitVO.asDouble("VLRUNITCOMMARGEM") * cabecalhoVO.asDouble("VLRMOEDA"), 2));
				helper.refazVlrFinalItemKit(cabecalhoVO, itemKitVO);
				// Writes the recomputed item back before its apportionment is redone.
				itemKit.setValueObject((EntityVO) itemKitVO);
				helper.refazValorRateio(itemKitVO, vlrTotFinalOld);
			}
		}
	}
	
	private void atualizarValoresMoedaFinanceiro(DynamicVO cabecalhoVO, CalculoPrecosCustosHelper helper, String tipoFin) throws Exception {
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<DynamicVO> itensFinanceiroVO = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("FinanceiroPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPFIN = ?"
						, new Object[] {cabecalhoVO.getProperty("NUPROJETO"), cabecalhoVO.getProperty("VERSAOPROJETO"), tipoFin}));
		
		for (DynamicVO itemFinanceiroVO : itensFinanceiroVO) {
			// The item's current VLRDESP is passed as the old value, together with the header's
			// current exchange rate.
			helper.refazValorRateioFinanceiro(itemFinanceiroVO, itemFinanceiroVO.asBigDecimalOrZero("VLRDESP"), cabecalhoVO.asBigDecimalOrZero("VLRMOEDA"));
		}
	}
	
	private void criarKit(DynamicVO cabecalhoVO, String descricaoKit, String tipoKit) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO kitPropostaComercialVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("KitPropostaComercial");
		kitPropostaComercialVO.setProperty("NUPROJETO", cabecalhoVO.getProperty("NUPROJETO"));
		kitPropostaComercialVO.setProperty("VERSAOPROJETO", cabecalhoVO.getProperty("VERSAOPROJETO"));
		kitPropostaComercialVO.setProperty("DESCRKIT", descricaoKit);
		kitPropostaComercialVO.setProperty("TIPKIT", tipoKit);
		

		dwfFacade.createEntity("KitPropostaComercial", (EntityVO) kitPropostaComercialVO);		
	}
	
	/**
	 * Failures are swallowed, including a missing configuration. Only an unprinted configuration
	 * is changed.
	 */
	private void atualizarConfiguracaoImpressao(DynamicVO cabecalhoVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		try {
			PersistentLocalEntity configuracaoImpressao = dwfFacade.findEntityByPrimaryKey("ConfiguracaoImpressaoProposta", new Object[]{cabecalhoVO.getProperty("NUPROJETO"), cabecalhoVO.getProperty("VERSAOPROJETO")});
			
			DynamicVO configuracaoImpressaoVO = (DynamicVO) configuracaoImpressao.getValueObject();
			
			if (!configuracaoImpressaoVO.asBoolean("IMPRESSO")) {
				
				configuracaoImpressaoVO.setProperty("CODPARC", cabecalhoVO.getProperty("CODPARC"));
				// The partner name is read through the header's Parceiro relation path rather than
				// from a column of its own.
				configuracaoImpressaoVO.setProperty("NOMEPARC", cabecalhoVO.getProperty("Parceiro.NOMEPARC"));
				
				// All contact fields are cleared whenever the partner changes.
				configuracaoImpressaoVO.setProperty("CODCONTATO", null);
				configuracaoImpressaoVO.setProperty("NOMECONTATO", null);				
				configuracaoImpressaoVO.setProperty("CARGOCONTATO", null);
				configuracaoImpressaoVO.setProperty("DEPTOCONTATO", null);		
				
				configuracaoImpressaoVO.setProperty("TELEFONECONTATO", null);
				configuracaoImpressaoVO.setProperty("EMAILCONTATO", null);				
				
				configuracaoImpressao.setValueObject((EntityVO) configuracaoImpressaoVO);
			}
		} catch (Exception e) {
			
		}
	}
	
	
	

}
