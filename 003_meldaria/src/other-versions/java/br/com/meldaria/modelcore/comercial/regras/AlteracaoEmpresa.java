/*
 * Recomputes a note header's tax, pricing and stock data before an update is saved, but only when
 * the company code changes. beforeUpdate takes the new and old header VOs from the pre-persist
 * state. It may clear ISS fields on items, then reloads taxes and CFOP, copies series and model
 * from the company, and resets unit prices when TOP pricing applies. It then recalculates ICMS and
 * item values, checks stock, recalculates the flexible discount or surcharge and checks release
 * event 44. Last, it refreshes the new VO from the facade.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class AlteracaoEmpresa extends RegraAdapter {

	public void beforeUpdate(ContextoRegra regra) throws Exception {
		// Every step below runs only when CODEMP is among the modified fields, so any other update
		// leaves the header untouched.
		if (regra.getPrePersistEntityState().getModifingFields().containsKey("CODEMP")) {
			DynamicVO cabVO = (DynamicVO) regra.getPrePersistEntityState().getNewVO();
			DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");
			DynamicVO empresaVO = (DynamicVO) cabVO.asDymamicVO("Empresa");
			DynamicVO oldCabVO = (DynamicVO) regra.getPrePersistEntityState().getOldVO();

			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

			// TIPMOV is matched by position in a hyphen-separated list, so "V" makes ehVenda true
			// and "C" makes ehCompra true; a type in neither list makes both false.
			boolean ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1;
			boolean ehCompra = "O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1;

			// The ISS step is skipped when CODPARC changes in the same update, or when the session
			// carries the note-duplication property.
			if (!regra.getPrePersistEntityState().getModifingFields().containsKey("CODPARC")) {
				boolean ehDuplicacaoNota = JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;

				if (!ehDuplicacaoNota) {
					cabVO.setProperty("ISSRETIDO", ImpostosHelpper.notaRetemIss(cabVO));

					// ISS is recalculated only for a purchase from a partner flagged SIMPLES and
					// FORNECEDOR, with ALIQISSRETSIMPLES above zero and ISS retained for this
					// company.
					boolean recalcularIss = ehCompra && "S".equals(parceiroVO.asString("SIMPLES"))
							&& "S".equals(parceiroVO.asString("FORNECEDOR"))
							&& parceiroVO.asDouble("ALIQISSRETSIMPLES") > 0
							&& ImpostosHelpper.ehIssRetido(parceiroVO, (BigDecimal) empresaVO.asBigDecimal("CODEMP"));

					if (recalcularIss) {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
								"this.NUNOTA = ?", new Object[] { nuNota }));

						for (PersistentLocalEntity itemNotaEntity : itensNota) {
							DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

							// Only items with USOPROD "S" lose their ISS base, value and rate, yet
							// every item is written back through setValueObject.
							if ("S".equals(itemNotaVO.asString("USOPROD"))) {
								itemNotaVO.setProperty("BASEISS", null);
								itemNotaVO.setProperty("VLRISS", null);
								itemNotaVO.setProperty("ALIQISS", null);
							}
							itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
						}
					}
				}
			}

			// The same helper is loaded with the header first and then reused for the CFOP update,
			// the IRRF freight call, recalculoICMS and the later calculaICMS.
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(cabVO);
			impostosHelper.atualizaCFO((BigDecimal) cabVO.asBigDecimal("NUNOTA"));

			if (("S".equals(cabVO.asString("TIPFRETE"))) && ("S".equals(parceiroVO.asString("RETEMINSS")))) {
				impostosHelper.getVlrIRFFrete();
			}

			// Series and model are copied from the company only for TIPMOV "V" or "D".
			if ((empresaVO != null) && ("V-D".indexOf(cabVO.asString("TIPMOV")) > -1)) {
				cabVO.setProperty("SERIENFDES", empresaVO.asString("SERIENFDES"));
				cabVO.setProperty("MODELONFDES", empresaVO.asString("MODELONFDES"));
			}

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			if (MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top")) {
				DynamicVO oldTopVO = null;
				if (oldCabVO != null) {
					oldTopVO = oldCabVO.asDymamicVO("TipoOperacao");
				}

				// Prices are reset when either the old or the new TOP has a price table, so moving
				// off a TOP-priced operation also clears unit values.
				boolean usavaPPT = (oldTopVO != null) && (PrecificadorTopHelper
						.topTemTabelaDePreco((BigDecimal) oldTopVO.asBigDecimal("CODTIPOPER")));

				if (usavaPPT || PrecificadorTopHelper.topTemTabelaDePreco((BigDecimal) topVO.asBigDecimal("CODTIPOPER")))
					ComercialUtils.renicializaVlrUnit(cabVO);
			}

			// Any CALCICMS other than "B" forces the recalculation; with "B", recalculoICMS still
			// runs but is not forced.
			if (!"B".equals(topVO.asString("CALCICMS"))) {
				impostosHelper.setForcarRecalculo(true);
			}
			impostosHelper.recalculoICMS(cabVO, oldCabVO);

			// A missing parameter counts as zero, so only a configured value of 9 enables the
			// table-type branch below.
			int tipTabPreco = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
			boolean usaDescontoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob")).booleanValue();
			boolean usaPercDescontoRegFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob"))
					.booleanValue();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Items are recalculated when the note is not a purchase and the table type is 9, or
			// when it is a sale with either FOB discount option or dynamic pricing on. Each item
			// is recalculated as if CODEMP changed and written back. ICMS is then computed over
			// the whole note.
			if (((!ehCompra) && (tipTabPreco == 9)) || ((ehVenda) && (usaDescontoFOB || usaPercDescontoRegFOB))
					|| ((ehVenda) && (CalculoPrecoDinamico.isCalcularPrecoDinamico()))) {
				Collection<PersistentLocalEntity> itensNota = dwfEntityFacade
						.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));

				for (PersistentLocalEntity itemNotaEntity : itensNota) {
					DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

					CentralItemNota centralItemNota = new CentralItemNota();
					centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
					centralItemNota.recalcularValores("CODEMP", null, itemNotaVO, nuNota);
					itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
				}

				impostosHelper.calculaICMS(true);
			}

			validarEstoque(regra);

			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);

			LiberacaoHelper.verificarLiberacaoEvento44(cabVO);

			// Reloads the new VO so the header reflects the values written through the facade
			// during this rule.
			regra.getPrePersistEntityState().refreshNewVO(dwfEntityFacade);
		}
	}

	/**
	 * Checks stock for the whole note, with the TOP's STATUSBAIXAEST mapped to a lot status and
	 * the service-stock parameter passed along.
	 */
	private void validarEstoque(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		boolean atualServ = ((Boolean) MGECoreParameter.getParameter("com.atualiza.estoque.servico")).booleanValue();
		String statusLote = EstoqueHelpper.getStatusLote(topVO.asString("STATUSBAIXAEST"));
		ComercialUtils.validarEstoque((BigDecimal) cabVO.asBigDecimal("NUNOTA"), atualServ, false, statusLote, topVO,
				ctx);
	}
}
