/*
 * Keeps a commercial proposal header and its dependent rows consistent as the header is saved.
 * Inserts default VERSAOPROJETO to "1" and stamp the current user, then create three kits and a
 * print configuration once the row exists. Updates are refused when the proposal is printed or has
 * generated orders, unless NOMEPROJ is among the changed fields, and cost-field changes
 * recalculate the grand total. After an update, a new VLRMOEDA is pushed into kit items and
 * financial rows before costs are redistributed and totalled. A new CODPARC is copied into an
 * unprinted print configuration. The session property
 * "ignorar.processamento.listener.proposta.comercial" skips that recalculation work, but not the
 * guards or the insert defaults.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

		// Any failure while reading the print configuration, including a missing row, leaves this
		// false, so the update is not blocked on that ground.
		boolean propostaImpressa = false;
		try {
			DynamicVO configuracaoImpressaoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoImpressaoProposta", new Object[]{nuProjeto, versaoProjeto});
			propostaImpressa = configuracaoImpressaoVO.asBoolean("IMPRESSO");
		} catch (Exception e) {
			// NOP
		}

		// A change that includes NOMEPROJ gets through even on a printed proposal, whatever other
		// fields it also touches.
		if (propostaImpressa && !mf.isModifing("NOMEPROJ")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01171", new Exception("Proposta Comercial impressa, impossivel realizar operação."));
		}

		// Order generation sets gerando.pedido.proposta.comercial so it can still update a header
		// that already has generated orders; changes including NOMEPROJ pass this check too.
		if (helper.propostaComercialPossuiPedidosGerados(nuProjeto, versaoProjeto) && !mf.isModifing("NOMEPROJ") && !JapeSession.getPropertyAsBoolean("gerando.pedido.proposta.comercial", false)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01172", new Exception("Proposta Comercial possui itens com pedido gerado, impossivel realizar operação."));
		}

		// The skip flag is read only after both guards, so setting it never bypasses them.
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.proposta.comercial", Boolean.FALSE))
			return;

		// A change to any one of these value, tax or cost fields is enough to recompute the
		// header's grand total before it is stored.
		if (mf.isModifingAny("VLRMOEDA,VLRTREINAMENTO,VLRINSTALACAO,VLRVIAGEMNAC,VLRVIAGEMINT,VLRGARANTIATECNICO,PERCIMPOSTOSVEN,VLRIMPOSTOSVEN,VLROUTROSCUSCIF")) {
			helper.recalcularTotalGeralPropostaComercial(cabecalhoVO);
		}
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.proposta.comercial", Boolean.FALSE))
			return;

		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
		ModifingFields mf = event.getModifingFields();

		// Only VLRMOEDA triggers the kit and financial refresh; the other cost fields were already
		// handled by the total recalculation in beforeUpdate.
		if (mf.isModifing("VLRMOEDA")) {
			atualizarValoresMoeda(cabecalhoVO);
		}

		if (mf.isModifing("CODPARC")) {
			atualizarConfiguracaoImpressao(cabecalhoVO);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();

		// An empty version becomes "1", and the kits and print configuration created after insert
		// copy this value into their own keys.
		if (StringUtils.isEmpty(cabecalhoVO.getProperty("VERSAOPROJETO")))
			cabecalhoVO.setProperty("VERSAOPROJETO", "1");

		// The current user always overwrites any CODUSU sent with the row.
		cabecalhoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.proposta.comercial", Boolean.FALSE))
			return;

		DynamicVO cabecalhoPropostaComercial = (DynamicVO) event.getVo();

		// Cria automaticamente kits
		criarKit(cabecalhoPropostaComercial, "Spare - Hardware", "H");
		criarKit(cabecalhoPropostaComercial, "Garantia - Software", "S");
		criarKit(cabecalhoPropostaComercial, "Outros Custos", "O");

		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();

		// Cria configuracao de impressao
		helper.criarConfiguracaoImpressao(cabecalhoPropostaComercial);
	}

	/**
	 * Atualiza os valores em moeda no momento que o valor da moeda eh alterado nos dados da proposta
	 *
	 * @param cabecalhoVO
	 * @throws Exception
	 */
	private void atualizarValoresMoeda(DynamicVO cabecalhoVO) throws Exception {
		final BigDecimal nuProjeto = cabecalhoVO.asBigDecimal("NUPROJETO");
		final String versaoProjeto = cabecalhoVO.asString("VERSAOPROJETO");
		final CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();

		atualizarValoresMoeda(cabecalhoVO, helper, "H");
		atualizarValoresMoeda(cabecalhoVO, helper, "S");
		atualizarValoresMoeda(cabecalhoVO, helper, "O");
		atualizarValoresMoeda(cabecalhoVO, helper, "E");

		atualizarValoresMoedaFinanceiro(cabecalhoVO, helper, "I");
		atualizarValoresMoedaFinanceiro(cabecalhoVO, helper, "T");

		helper.distribuirCustos(nuProjeto, versaoProjeto);
		helper.totalizarPropostaComercial(nuProjeto, versaoProjeto);
	}

	/**
	 * Atualiza o valor em moeda dos kits
	 *
	 * @param cabecalhoVO
	 * @param helper
	 * @param tipoKit
	 * @throws Exception
	 */
	private void atualizarValoresMoeda(final DynamicVO cabecalhoVO, final CalculoPrecosCustosHelper helper, final String tipoKit) throws Exception {
		// The session flag ignorar.processamento.listener.item.kit is set to TRUE before any kit
		// item is saved in the loop below.
		JapeSession.putProperty("ignorar.processamento.listener.item.kit", Boolean.TRUE);

		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<DynamicVO> kitsVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("KitPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPKIT = ?", new Object[]{cabecalhoVO.getProperty("NUPROJETO"), cabecalhoVO.getProperty("VERSAOPROJETO"), tipoKit}));

		// A single finder serves every kit, and its four arguments are replaced for each kit
		// before the query runs.
		FinderWrapper finderItensKit = new FinderWrapper("ItemKitPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPKIT = ? and this.SEQKIT = ?");
		for (DynamicVO kitVO : kitsVO) {

			finderItensKit.setFinderArguments(new Object[]{kitVO.getProperty("NUPROJETO"), kitVO.getProperty("VERSAOPROJETO"), kitVO.getProperty("TIPKIT"), kitVO.getProperty("SEQKIT")});

			Collection<PersistentLocalEntity> itensKit = dwfFacade.findByDynamicFinder(finderItensKit);
			for (PersistentLocalEntity itemKit : itensKit) {
				DynamicVO itemKitVO = (DynamicVO) itemKit.getValueObject();

				// PASSO 1: ATUALIZA O VALOR EM MOEDA NA ENTIDADE
				BigDecimal vlrTotFinalOld = itemKitVO.asBigDecimalOrZero("VLRTOTFINAL");
				// The unit price is VLRUNITCOMMARGEM times VLRMOEDA rounded to two decimals. For
				// example, 12.34 × 5.1 = 62.934 gives 62.93, and the item's final values are then
				// rebuilt from it.
				itemKitVO.setProperty("VLRUNITFINAL", BigDecimalUtil.getRounded(itemKitVO.asDouble("VLRUNITCOMMARGEM") * cabecalhoVO.asDouble("VLRMOEDA"), 2));
				helper.refazVlrFinalItemKit(cabecalhoVO, itemKitVO);
				// The recomputed values are written back through the entity before the
				// apportionment is redone. That step uses the VLRTOTFINAL captured before
				// recalculation, so the previous total is still available.
				itemKit.setValueObject((EntityVO) itemKitVO);

				// PASSO 2: ATUALIZA O RATEIO
				helper.refazValorRateio(itemKitVO, vlrTotFinalOld);
			}
		}
	}

	/**
	 * Atualiza o valor em moeda dos itens financeiros
	 *
	 * @param cabecalhoVO
	 * @param helper
	 * @throws Exception
	 */
	private void atualizarValoresMoedaFinanceiro(final DynamicVO cabecalhoVO, final CalculoPrecosCustosHelper helper, final String tipoFin) throws Exception {
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<DynamicVO> itensFinanceiroVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("FinanceiroPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPFIN = ?", new Object[]{cabecalhoVO.getProperty("NUPROJETO"), cabecalhoVO.getProperty("VERSAOPROJETO"), tipoFin}));

		// Financial rows are not rewritten in this method. Each is passed to the helper with its
		// own VLRDESP and the header's VLRMOEDA, both treated as zero when null.
		for (DynamicVO itemFinanceiroVO : itensFinanceiroVO) {
			// ATUALIZA O RATEIO
			helper.refazValorRateioFinanceiro(itemFinanceiroVO, itemFinanceiroVO.asBigDecimalOrZero("VLRDESP"), cabecalhoVO.asBigDecimalOrZero("VLRMOEDA"));
		}
	}

	private void criarKit(DynamicVO cabecalhoVO, String descricaoKit, String tipoKit) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Starts from the entity's default values, so only the keys, description and type are set
		// explicitly.
		DynamicVO kitPropostaComercialVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("KitPropostaComercial");
		kitPropostaComercialVO.setProperty("NUPROJETO", cabecalhoVO.getProperty("NUPROJETO"));
		kitPropostaComercialVO.setProperty("VERSAOPROJETO", cabecalhoVO.getProperty("VERSAOPROJETO"));
		kitPropostaComercialVO.setProperty("DESCRKIT", descricaoKit);
		kitPropostaComercialVO.setProperty("TIPKIT", tipoKit);
		dwfFacade.createEntity("KitPropostaComercial", (EntityVO) kitPropostaComercialVO);
	}

	private void atualizarConfiguracaoImpressao(DynamicVO cabecalhoVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		try {
			// When no configuration exists for the proposal this lookup fails, and the catch below
			// drops the partner update without error.
			final PersistentLocalEntity configuracaoImpressao = dwfFacade.findEntityByPrimaryKey("ConfiguracaoImpressaoProposta", new Object[]{cabecalhoVO.getProperty("NUPROJETO"), cabecalhoVO.getProperty("VERSAOPROJETO")});
			final DynamicVO configuracaoImpressaoVO = (DynamicVO) configuracaoImpressao.getValueObject();
			// A printed configuration keeps its partner. An unprinted one takes the new CODPARC
			// and the name read through the Parceiro.NOMEPARC path, and its six contact fields are
			// emptied.
			if (!configuracaoImpressaoVO.asBoolean("IMPRESSO")) {
				configuracaoImpressaoVO.setProperty("CODPARC", cabecalhoVO.getProperty("CODPARC"));
				configuracaoImpressaoVO.setProperty("NOMEPARC", cabecalhoVO.getProperty("Parceiro.NOMEPARC"));
				configuracaoImpressaoVO.setProperty("CODCONTATO", null);
				configuracaoImpressaoVO.setProperty("NOMECONTATO", null);
				configuracaoImpressaoVO.setProperty("CARGOCONTATO", null);
				configuracaoImpressaoVO.setProperty("DEPTOCONTATO", null);
				configuracaoImpressaoVO.setProperty("TELEFONECONTATO", null);
				configuracaoImpressaoVO.setProperty("EMAILCONTATO", null);
				configuracaoImpressao.setValueObject((EntityVO) configuracaoImpressaoVO);
			}
		} catch (Exception e) {
			// NOP
		}
	}
}
