/*
 * Distributes the lots returned by a warehouse system across the items of an ERP note or order,
 * for outgoing (processaSaida) and incoming (processaEntrada) flows. Each ItemWMS's lots are
 * consumed through their qtdSaldo field. CabERP items are given lot numbers, split into clones
 * with fresh sequence numbers, or flagged new, done or to be removed. Each process method
 * snapshots quantity and net value totals first and checks them afterwards. It then spreads the
 * summed approvals (LiberacaoItem) back over the resulting items in proportion to quantity. For
 * entries, the location codes and flags must be set through the setters before processaEntrada is
 * called.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Class para distribui&ccedil;&atilde;o de lotes <BR>
	<p>
 * Distribui os lotes retornados pelo WMS entre os itens da nota/pedido, dividindo ou criando itens quando necess&aacute;rio.
 * Valores unit&aacute;rios e descontos percentuais podem ser diferentes entre produtos mas n&atilde;o entre itens de um mesmo produto.
 * A valida&ccedil;&atilde;o final de saída pode ser desligada atrav&eacute;s do parametro ignoraValidacaoSaida.
 * </p>
 */
public class DistribuidorLotes {

	/**
	 * Shared by every BigDecimal division and multiplication below. A non-terminating quotient
	 * such as 1/3 would make an unbounded divide throw ArithmeticException, so the context caps it
	 * at 64 digits with HALF_UP.
	 */
	private final static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Accepts items that received a lot and were neither created during distribution nor flagged
	 * for removal, that is, original items that stay on the note.
	 */
	public static final CollectionFilter<ItemERP> FILTER_IS_DONE = new CollectionFilter<DistribuidorLotes.ItemERP>() {
		public boolean acept(ItemERP o) {
			return o.isDone() && !o.isRemover() && !o.isNew;
		}
	};

	/**
	 * Accepts items flagged for removal by either process method.
	 */
	public static final CollectionFilter<ItemERP> FILTER_IS_REMOVE = new CollectionFilter<DistribuidorLotes.ItemERP>() {
		public boolean acept(ItemERP o) {
			return o.isRemover();
		}
	};

	/**
	 * Accepts items cloned during distribution, whose sequencia came from maxSeq + 1.
	 */
	public static final CollectionFilter<ItemERP> FILTER_IS_NEW = new CollectionFilter<DistribuidorLotes.ItemERP>() {
		public boolean acept(ItemERP o) {
			return o.isNew();
		}
	};

	/**
	 * A negative value means "keep each item's own codLocal" (see the >= 0 checks).
	 * processaEntrada rejects 0, so the default -1 passes and leaves locations untouched.
	 */
	private long codLocalWms = -1;
	/**
	 * Location given to shortfall items in processaEntrada, with the same negative-means-keep rule
	 * as codLocalWms.
	 */
	private long codLocalDivergenciaAvaria = -1;
	/**
	 * Lot number written on the extra item that takes any shortfall left over after prorating,
	 * when aceitaFaltaEntradas allows it.
	 */
	private String loteDivergencia = "9999";

	/**
	 * The four flags all default to false, so both strict checks are on unless a setter turns them
	 * off.
	 */
	private boolean aceitaSobraEntradas;
	private boolean aceitaFaltaEntradas;
	private boolean ignoraValidacaoSaida;
	private boolean ignoraValidacaoPorItemSaida;

	public DistribuidorLotes() {
	}

	/** Liga ou desliga a valida&ccedil;&atilde;o final da distribui&ccedil;&atilde;o de lotes de sa&iacute;da.
	 * Se a valida&ccedil;&atilde;o estiver ativa, o sistema verifica se a qtd total se manteve, se os itens sem lote foram totalmente cortados
	 * e se o vlr l&iacute;quido total ficou dentro de uma margem m&eacute;dia de 0,05 por item.
	 * @param ignoraValidacaoSaida
	 */
	public void setIgnoraValidacaoSaida(boolean ignoraValidacaoSaida) {
		this.ignoraValidacaoSaida = ignoraValidacaoSaida;
	}

	/** Informa se o sistema deve ou n&atilde;o aceitar sobras de quantidades no WMS em rela&ccedil;&atilde;o a nota/pedido de entrada.
	 * <b>default:</b> false<br>
	 * Quando false, uma qtd retornada pelo WMS maior que a qtd da nota gera erro.
	 * @param aceitaSobra
	 */
	public void setAceitaSobraEntradas(boolean aceitaSobra) {
		this.aceitaSobraEntradas = aceitaSobra;
	}

	/** Informa se o sistema vai ou n&atilde;o ignorar a valida&ccedil;&atilde;o da soma dos lotes contra a qtd atendida de cada item de retorno. DEFAULT: false  */
	public void ignoraValidacaoPorItemSaida(boolean b) {
		this.ignoraValidacaoPorItemSaida = b;
	}

	/** Processa a distribui&ccedil;&atilde;o de lotes de acordo com a lista de lotes retornada pelo WMS
	 * @param cabERP objeto contendo todos os itens/qtds do pedido
	 * @param itensWMS lista de itens com a quantidade atendida pelo WMS
	 */
	public void processaSaida(CabERP cabERP, List<ItemWMS> itensWMS) {
		// Only headers built with CabERP.SAIDA are accepted; any other tipoNota is rejected before
		// any item is touched.
		if (cabERP.tipoNota != CabERP.SAIDA) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02300",
					new IllegalStateException("Nota/pedido não é de saída"));
		}

		// Clones copy vlrUnit and percDesc from whatever item they come from, so uniform values
		// per product are what keep split totals consistent with the original.
		cabERP.validarValoresDiferentes(); //CHECKA SE OS ITENS DE UM MESMO PROD TEM DESCONTOS OU VLR.UNITARIOS DIFERENTES
		// Every item must start with a blank controle, because blank is what later marks an item
		// as never having received a lot.
		cabERP.validarLotesNaoVazios(); //CHECKA SE A NOTA JA TEM LOTES

		//FAZ O BACKUP DOS VALORES TOTAIS PARA VALIDAR NO FINAL DA EXECUÇÂO
		double qtdNegTotalAnt = cabERP.getQtdTotal();
		// Both totals are captured before any split or clone, to be compared in
		// validacaoSaidaPosProcessamento.
		double vlrLiqTotalAnt = cabERP.getTotalLiq();
		// Keyed by "codProd:codEvento", filled by tratarLiberacoes and applied only after all
		// items are final.
		Map<String, LiberacaoItem> resumoLiberacoes = new HashMap<String, LiberacaoItem>();

		for (ItemWMS itemWMS : itensWMS) {
			ItemERP itemTemplate = null;

			if (!ignoraValidacaoPorItemSaida) {
				itemWMS.validar();  //VALIDA AS QTDS DOS LOTES VS QTD ATENDIDA
			}
			// Largest lots are consumed first, because proximoLoteComSaldo returns the first lot
			// with saldo in list order.
			itemWMS.ordenaLotes(); //ORDENA OS LOTES DA MAIOR PARA A MENOR QTD
			// Holds the sequencias already handled for this WMS product, so each item is processed
			// once across repeated passes.
			final Set<Long> itensProcessados = new HashSet<Long>();

			int qtdItensProcAnt;
			// filtraItens returns a copy, so clones added during a pass are only seen on the next
			// pass. Example: one item of 10, lots A=6 and B=4. Pass 1 gives the item lot A at 6
			// and adds clone seq 2 of 4. Pass 2 finds seq 2 and gives it lot B. Pass 3 adds
			// nothing new, so the loop ends.
			do {
				qtdItensProcAnt = itensProcessados.size();

				List<ItemERP> itensERP = cabERP.filtraItens(itemWMS.codProd);
				if (itensERP.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02301",
							new IllegalStateException("Não há itens na nota para o produto " + itemWMS.codProd));
				}

				if (itemTemplate == null) {
					// Template for the leftover-lot clones below: the item with the largest qtdNeg
					// on the first pass.
					itemTemplate = itensERP.iterator().next();
				}

				for (ItemERP itemERP : itensERP) {
					if (itensProcessados.contains(itemERP.sequencia)) {//VERIFICA SE O ITEM JA FOI PROCESSADO
						continue;
					}
					itensProcessados.add(itemERP.sequencia);

					//ACUMULA AS LIBERACOES PARA APLICAR AO FINAL DO PROCESSO
					tratarLiberacoes(itemERP, resumoLiberacoes);

					LoteWMS lote = itemWMS.proximoLoteComSaldo(); //BUSCA O PROXIMO LOTE COM SALDO

					// No lot has saldo left, so the item is fully cut. An item with qtdNeg <= 0
					// keeps its controle and is handled by the blank-controle pass after the loop.
					if (lote == null) {
						if (itemERP.qtdNeg > 0) {
							//SEM LOTE DISPONIVEL: O ITEM FICA SEM LOTE E COM A QTD NEGOCIADA TOTALMENTE CORTADA
							itemERP.qtdConferida = itemERP.qtdNeg;
							itemERP.pendente = false;
							itemERP.controle = LoteWMS.SEM_LOTE;
						}

						continue;
					} else {
						// True when the lot's remaining saldo covers the whole item. Example:
						// qtdNeg 5 with saldo 8 stays whole; qtdNeg 10 with saldo 6 is split.
						final boolean liberouEmTotalidade = itemERP.qtdNeg <= lote.qtdSaldo;

						if (liberouEmTotalidade) {
							itemERP.controle = lote.numLote; //SETA O LOTE NA NOTA
							itemERP.done = true;

							// Only the part not already cut consumes the lot. Example: qtdNeg 10,
							// qtdConferida 2, saldo 15 leaves saldo 7.
							lote.qtdSaldo -= (itemERP.qtdNeg - itemERP.qtdConferida);

							continue;
						}

						// Splitting path. Example: qtdNeg 10, qtdConferida 0, saldo 6. The item
						// keeps 6 under this lot, the clone carries 4, and the saldo becomes 0.
						final double qtdNegOriginal = itemERP.qtdNeg;
						final ItemERP novoItem = itemERP.buildClone();

						//SEPARA O PROXIMO ITEM CLONADO COM O VALOR QUE SOBROU
						novoItem.isNew = true;
						// addItem raises maxSeq to this value, so the next clone gets the
						// following number.
						novoItem.sequencia = cabERP.maxSeq + 1;

						itemERP.controle = lote.numLote; //SETA O LOTE NA NOTA
						// The item keeps its cut quantity on top of the lot's saldo, so
						// qtdConferida stays with the original and the clone's copy is reset to 0
						// below.
						itemERP.qtdNeg = lote.qtdSaldo + itemERP.qtdConferida;
						// vlrTotal and vlrDesc must follow the new qtdNeg, or the net-value check
						// would compare stale amounts.
						itemERP.calculaTotais();
						itemERP.done = true;

						novoItem.qtdNeg = qtdNegOriginal - itemERP.qtdNeg;
						novoItem.qtdConferida = 0;
						novoItem.calculaTotais();
						// The clone joins the item list here and is picked up by the next pass of
						// the do-while.
						cabERP.addItem(novoItem);

						lote.qtdSaldo = 0;
					}
				}
			} while (qtdItensProcAnt != itensProcessados.size());


			LoteWMS lote = null;

			//LOTES QUE AINDA TEM SALDO GERAM NOVOS ITENS
			while ((lote = itemWMS.proximoLoteComSaldo()) != null) {
				final ItemERP novoItem = itemTemplate.buildClone();

				novoItem.isNew = true;
				novoItem.sequencia = cabERP.maxSeq + 1;
				novoItem.controle = lote.numLote;
				novoItem.qtdNeg = lote.qtdSaldo;
				novoItem.qtdConferida = 0;
				lote.qtdSaldo = 0;
				novoItem.calculaTotais();
				cabERP.addItem(novoItem);
			}
		}

		//UNIFICAR QUANTIDADES SEM LOTE
		Map<Long, ItemERP> itensNovosCorteTotalPorProduto = new HashMap<Long, ItemERP>();

		// Walks every item of every product, including products the WMS list never mentioned,
		// whose items are still blank here.
		for (ItemERP itemERP : cabERP.filtraItens(0)) {
			// A still-blank item got no lot at all, so it is marked lot-less and fully cut.
			if (itemERP.controle.trim().length() == 0) {
				itemERP.controle = LoteWMS.SEM_LOTE;
				itemERP.qtdConferida = itemERP.qtdNeg;
				itemERP.pendente = false;
			}

			// Clones left without a lot, for example the clone of 4 from a single lot of 6 against
			// an item of 10, are merged per product. The extras are only flagged remover here.
			if ((itemERP.isNew) && LoteWMS.SEM_LOTE.equals(itemERP.controle)) {
				ItemERP itemBase = itensNovosCorteTotalPorProduto.get(itemERP.codProd);

				if (itemBase == null) {
					itensNovosCorteTotalPorProduto.put(itemERP.codProd, itemERP);
					continue;
				}

				// Quantities add up and totals are recomputed on the surviving clone. The merged
				// one stays in the list, flagged, until validation removes it.
				itemBase.qtdNeg += itemERP.qtdNeg;
				itemBase.qtdConferida += itemERP.qtdConferida;
				itemBase.calculaTotais();
				itemERP.remover = true;
			}
		}

		//VALIDA SE A QTD TOTAL SE MANTEVE E SE O VLR.TOTAL ESTA DENTRO DO ESPERADO
		if (!ignoraValidacaoSaida) {
			// Besides checking totals, this validation is what drops remover items from the live
			// list. With it switched off they remain in the list, flagged only.
			cabERP.validacaoSaidaPosProcessamento(qtdNegTotalAnt, vlrLiqTotalAnt);
		}

		if (!resumoLiberacoes.isEmpty()) {
			// Run after validation, so approval shares are computed over the final item set.
			distribuirLiberacoes(cabERP, resumoLiberacoes);
		}
	}

	/**
	 * The clone keeps all of the template's quantities and lot. Callers overwrite qtdNeg,
	 * controle, codLocal and done, and calculaTotais runs once more after that.
	 */
	private ItemERP newItemERP(CabERP cab, ItemERP template) {
		final ItemERP itemERP = template.buildClone();
		itemERP.sequencia = cab.maxSeq + 1;
		itemERP.isNew = true;
		cab.addItem(itemERP);

		return itemERP;
	}

	/** Processa a distribui&ccedil;&atilde;o de lotes para entradas <BR>
	 */
	public void processaEntrada(CabERP cabERP, List<ItemWMS> itensWMS) {
		// Only headers built with CabERP.ENTRADA are accepted.
		if (cabERP.tipoNota != CabERP.ENTRADA) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02302",
					new IllegalStateException("Nota/pedido não é de entrada"));
		}

		// Only 0 is rejected; a negative code, including the default -1, passes and means "keep
		// the item's location".
		if ((codLocalDivergenciaAvaria == 0) || (codLocalWms == 0)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02303",
					new IllegalStateException("Local WMS e Local avaria devem ser informados para processamento de entradas"));
		}

		// Every entry item starts with qtdConferida 0, so no previous cut carries into the entry
		// quantities.
		cabERP.zerarCorte();  //QTD.CORTE = 0

		cabERP.validarValoresDiferentes(); //CHECKA SE OS ITENS DE UM MESMO PROD TEM DESCONTOS OU VLR.UNITARIOS DIFERENTES

		// Snapshot compared later against done items only.
		double qtdNegTotalAnt = cabERP.getQtdTotal();
		double vlrLiqTotalAnt = cabERP.getTotalLiq();

		//TRATAR LIBERACOES DE TODOS OS ITENS DO PEDIDO
		Map<String, LiberacaoItem> resumoLiberacoes = new HashMap<String, LiberacaoItem>();

		// Unlike processaSaida, all approvals are summed up front from the untouched items, before
		// any quantity changes.
		for (ItemERP itemERP : cabERP.todosItens()) {
			tratarLiberacoes(itemERP, resumoLiberacoes);
		}

		for (ItemWMS itemWMS : itensWMS) {
			itemWMS.validar();		//VALIDA AS QTDS DOS LOTES VS QTD ATENDIDA
			itemWMS.ordenaLotes(); 	//ORDENA OS LOTES DA MAIOR PARA A MENOR QTD

			List<ItemERP> itensERP = cabERP.filtraItens(itemWMS.codProd);
			if (itensERP.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02304",
						new IllegalStateException("Não há itens na nota para o produto " + itemWMS.codProd));
			}

			// BigDecimal keeps the per-product sum free of double accumulation error; it is the
			// cap for distribution and the base for the shortfall.
			BigDecimal qtdNegProd = BigDecimal.ZERO;
			Map<String, ResumoFalta> qtdPorLoteNota = new HashMap<String, ResumoFalta>();
			Map<String, ItemERP> itemPorLoteNota = new HashMap<String, ItemERP>();

			for (ItemERP itemERP : itensERP) {
				qtdNegProd = qtdNegProd.add(BigDecimal.valueOf(itemERP.qtdNeg));

				// Items that already carry a lot are indexed by it. ResumoFalta sums the note
				// quantity per lot. If two items share a lot, itemPorLoteNota keeps the last one.
				if (itemERP.controle != null && itemERP.controle.trim().length() > 0) {
					ResumoFalta rf = qtdPorLoteNota.get(itemERP.controle);

					if (rf == null) {
						qtdPorLoteNota.put(itemERP.controle, rf = new ResumoFalta(itemERP.controle));
					}

					rf.qtdNota += itemERP.qtdNeg;
					itemPorLoteNota.put(itemERP.controle, itemERP);
				}
			}

			// Rejects a WMS quantity above the note's product quantity unless aceitaSobraEntradas
			// is set.
			if ((!aceitaSobraEntradas) && (itemWMS.qtdRetorno > qtdNegProd.doubleValue())) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02305",
						new IllegalStateException("Qtd. retornada pelo WMS é maior que a qtd. da nota: qtdNota="
								+ qtdNegProd + ", qtdWMS=" + itemWMS.qtdRetorno));
			}

			//SEPARAR OS PRIMEIROS ITENS COM LOTE QUE ESTÂO NA NOTA
			ItemERP itemERPTemplate = itensERP.iterator().next();
			// Cloned so the template keeps its original values even after that first item is
			// rewritten below.
			itemERPTemplate = itemERPTemplate.buildClone();

			// A lot already present on the note goes straight to that item with its full saldo and
			// is emptied. rf.qtdWMS takes the lot's original qtd for the shortfall math. Example:
			// note lot L 10, WMS L 7 gives the item 7 and a shortfall of 3.
			for (LoteWMS lote : itemWMS.lotes) {
				ItemERP itemERP = itemPorLoteNota.get(lote.numLote);

				if (itemERP != null) {
					itemERP.qtdNeg = lote.qtdSaldo;
					itemERP.codLocal = (codLocalWms >= 0) ? codLocalWms : itemERP.codLocal;
					itemERP.calculaTotais();
					itemERP.done = true;
					lote.qtdSaldo = 0; // RETIRA A QTD DO LOTE QUE ESTA NA NOTA
				}

				ResumoFalta rf = qtdPorLoteNota.get(lote.numLote);

				if (rf != null) {
					rf.qtdWMS += lote.qtd;
				}
			}

			//DISTRIBUI OS LOTES QUE AINDA TEM SALDO NOS ITENS DISPONIVEIS OU EM NOVOS ITENS
			LoteWMS loteComSaldo = null;
			// Counts only what this loop assigns; quantities given to matched lots above are not
			// added here.
			BigDecimal qtdDistribuida = BigDecimal.ZERO;

			while ((loteComSaldo = itemWMS.proximoLoteComSaldo()) != null) {
				// Reuses the first item not yet done (largest qtdNeg first) before cloning a new
				// one.
				ItemERP itemERP = proximoItemDisponivel(itensERP);

				if (itemERP == null) {
					itemERP = newItemERP(cabERP, itemERPTemplate); //CLONAR O PRIMEIRO ITEM DA NOTA PARA OS SEGUINTES
				}

				itemERP.codLocal = (codLocalWms >= 0) ? codLocalWms : itemERP.codLocal;
				itemERP.controle = loteComSaldo.numLote;
				// Each item takes the lot's saldo, capped by what is left of the note quantity.
				// Example: qtdNegProd 10, lots 6 and 7: the items get 6 and then 4, the loop
				// breaks at 10, and 3 of the second lot stay unassigned.
				itemERP.qtdNeg = Math.min(loteComSaldo.qtdSaldo, qtdNegProd.subtract(qtdDistribuida).doubleValue());
				itemERP.calculaTotais();
				itemERP.done = true;
				itemERP.dtVal = loteComSaldo.getDtVal();

				loteComSaldo.qtdSaldo -= itemERP.qtdNeg;
				qtdDistribuida = qtdDistribuida.add(BigDecimal.valueOf(itemERP.qtdNeg));

				// Stops once the note quantity is reached; any further lot saldo is left for
				// removeLoteSemSaldo or the caller.
				if (qtdDistribuida.doubleValue() >= qtdNegProd.doubleValue()) {
					break;
				}
			}

			// Shortfall: the WMS returned less than the note's product quantity.
			if (itemWMS.qtdRetorno < qtdNegProd.doubleValue()) {//TEM FALTA
				BigDecimal qtdDivergenciaTotalWMS = qtdNegProd.subtract(BigDecimal.valueOf(itemWMS.qtdRetorno));
				// Sum of the positive per-lot shortfalls among lots already on the note; it is the
				// denominator for each lot's share.
				double qtdDivergenciaTotalNota = 0;

				for (ResumoFalta rf : qtdPorLoteNota.values()) {
					if (rf.getFalta() > 0) {
						qtdDivergenciaTotalNota += rf.getFalta();
					}
				}

				//RATEIA A FALTA ENTRE OS LOTES DA NOTA PROPORCIONALMENTE A FALTA DE CADA UM
				BigDecimal saldoFalta = qtdDivergenciaTotalWMS;
				Iterator<ResumoFalta> ite = qtdPorLoteNota.values().iterator();

				while (ite.hasNext()) {
					ResumoFalta rf = ite.next();
					if (!(rf.getFalta() > 0)) {
						continue;
					}

					// Each lot's share of the total shortfall. Non-last shares are rounded up with
					// ceil and capped by what remains. The last visited lot takes the exact
					// remainder, so nothing is lost. Example: WMS shortfall 5, lot shortfalls A=2
					// and B=3: A gets ceil(5*0.4)=2 and the last gets 3. HashMap order decides
					// which lot is last.
					double rateio = rf.getFalta() / qtdDivergenciaTotalNota;
					double qtdFaltaWMS = 0;

					if (!ite.hasNext()) {
						qtdFaltaWMS = saldoFalta.doubleValue();
					} else {
						qtdFaltaWMS = Math.min(Math.ceil(qtdDivergenciaTotalWMS.doubleValue() * rateio), saldoFalta.doubleValue());
					}

					// The list is refiltered, so clones added above are visible. The shortfall
					// item goes to the divergence location under the note's lot number.
					ItemERP itemERP = proximoItemDisponivel(cabERP.filtraItens(itemWMS.codProd));

					if (itemERP == null) {
						itemERP = newItemERP(cabERP, itemERPTemplate); //CLONAR O PRIMEIRO ITEM DA NOTA PARA OS SEGUINTES
					}

					itemERP.codLocal = (codLocalDivergenciaAvaria >= 0) ? codLocalDivergenciaAvaria : itemERP.codLocal;
					itemERP.controle = rf.numLote;
					itemERP.qtdNeg = qtdFaltaWMS;
					itemERP.calculaTotais();
					itemERP.done = true;

					loteComSaldo.qtdSaldo -= itemERP.qtdNeg;
					itemERP.dtVal = loteComSaldo.getDtVal();
					saldoFalta = saldoFalta.subtract(BigDecimal.valueOf(qtdFaltaWMS));

					// Stops once the whole shortfall is placed; remaining lots are not visited.
					if (saldoFalta.doubleValue() <= 0) {
						break;
					}
				}

				// Remainder with no lot to absorb it, for example when no note item had a lot so
				// the denominator stayed 0. It fails, or goes to one item under loteDivergencia
				// dated now.
				if (saldoFalta.doubleValue() > 0) {
					if (!aceitaFaltaEntradas) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02306",
								new IllegalStateException("Não foi possível distribuir a falta para o produto " + itemWMS.codProd));
					}

					ItemERP itemERP = proximoItemDisponivel(cabERP.filtraItens(itemWMS.codProd));

					if (itemERP == null) {
						itemERP = newItemERP(cabERP, itemERPTemplate); //CLONAR O PRIMEIRO ITEM DA NOTA PARA OS SEGUINTES
					}

					itemERP.codLocal = (codLocalDivergenciaAvaria >= 0) ? codLocalDivergenciaAvaria : itemERP.codLocal;
					itemERP.controle = loteDivergencia;
					itemERP.qtdNeg = saldoFalta.doubleValue();
					itemERP.calculaTotais();
					itemERP.done = true;
					itemERP.dtVal = TimeUtils.getNow();
				}
			}

			//EXCLUIR OS ITENS QUE SOBRARAM
			for (ItemERP itemERP : cabERP.filtraItens(itemWMS.codProd)) {
				if (!itemERP.done) {
					itemERP.remover = true;
				}
			}
		}

		// Always run for entries. Only done items count, so both the quantities distributed and
		// the shortfall items must add up to the pre-process total.
		cabERP.validacaoEntradaPosProcessamento(qtdNegTotalAnt, vlrLiqTotalAnt);//VALIDAR SE O VALOR LIQUIDO DA NOTA ESTA DENTRO DO ESPERADO

		if (!resumoLiberacoes.isEmpty()) {
			// Approvals go only to items that ended up done, so flagged leftovers get no share.
			distribuirLiberacoes(cabERP, resumoLiberacoes, new CollectionFilter<ItemERP>() {
				public boolean acept(ItemERP o) {
					return o.done;
				}
			});
		}
	}

	/**
	 * Takes out of each WMS item whatever was already assigned to note items. A fully consumed lot
	 * (qtd 5, saldo 0) is dropped and 5 comes off qtdRetorno. A partial one (qtd 10, saldo 4)
	 * comes off by 6 and its qtd becomes 4. Lots and qtdRetorno then describe only the unassigned
	 * quantity.
	 */
	public void removeLoteSemSaldo(List<ItemWMS> itensWMS) {
		for (ItemWMS item : itensWMS) {
			Iterator<LoteWMS> iterator = item.lotes.iterator();

			while (iterator.hasNext()) {
				LoteWMS lote = iterator.next();
				double diferencaSaldo = lote.qtd - lote.qtdSaldo;
				if (lote.getSaldo() <= 0) {
					iterator.remove();
					item.qtdRetorno -= diferencaSaldo;
				} else if (diferencaSaldo > 0) {
					item.qtdRetorno -= diferencaSaldo;

					if ((lote.qtdSaldo > 0) && (lote.qtd != lote.qtdSaldo)) {
						lote.qtd = lote.qtdSaldo;
					}
				}
			}
		}
	}

	/**
	 * Returns the first item not yet done, in the order given; callers pass filtraItens output, so
	 * that is the largest qtdNeg. It returns null when every item is done.
	 */
	private ItemERP proximoItemDisponivel(List<ItemERP> itensERP) {
		for (ItemERP item : itensERP) {
			if (!item.done) {
				return item;
			}
		}

		return null;
	}

	private void distribuirLiberacoes(final CabERP cabERP, final Map<String, LiberacaoItem> resumoLiberacoes) {
		// A null filter makes every item count, which processaSaida relies on.
		distribuirLiberacoes(cabERP, resumoLiberacoes, null);
	}

	private void distribuirLiberacoes(final CabERP cabERP, final Map<String, LiberacaoItem> resumoLiberacoes, CollectionFilter<ItemERP> filter) {
		// First pass: total qtdNeg per product over the filtered items; this is the new base the
		// approvals are spread over.
		Map<Long, Double> qtdNegPorProduto = new HashMap<Long, Double>();

		for (ItemERP itemERP : cabERP.todosItens()) {
			if (filter != null && !filter.acept(itemERP)) {
				continue;
			}

			Double qtdNeg = qtdNegPorProduto.get(itemERP.getCodProd());
			if (qtdNeg == null) {
				qtdNeg = 0D;
			}

			qtdNegPorProduto.put(itemERP.getCodProd(), qtdNeg + itemERP.getQtdNeg());
		}

		for (LiberacaoItem lib : resumoLiberacoes.values()) {
			double qtdNegTotal = qtdNegPorProduto.get(lib.codProd);

			// Requested and limit amounts are rescaled per unit to the new total; vlrLiberado is
			// split as is. Example: vlrSolicitado 100 over qtdNegLib 10, with a new total of 8,
			// gives a base of 80.
			double vlrSolicitadoBase = BigDecimal.valueOf(lib.vlrSolicitado)
					.divide(BigDecimal.valueOf(lib.qtdNegLib), mathCtx)
					.multiply(BigDecimal.valueOf(qtdNegTotal))
					.doubleValue();

			double vlrLimiteBase = BigDecimal.valueOf(lib.vlrLimite)
					.divide(BigDecimal.valueOf(lib.qtdNegLib), mathCtx)
					.multiply(BigDecimal.valueOf(qtdNegTotal))
					.doubleValue();

			//FAZER O RATEIO DA LIBERAÇÂO ENTRE OS ITENS
			for (ItemERP itemERP : cabERP.filtraItens(lib.codProd)) {

				if (filter != null && !filter.acept(itemERP)) {
					continue;
				}

				itemERP.liberacoes.clear();

				//RATEIO % DESTE ITEM
				BigDecimal indiceRateioQtd = BigDecimal.valueOf(itemERP.qtdNeg)
						.divide(BigDecimal.valueOf(qtdNegTotal), mathCtx);

				// Each item gets its own copy rounded to cents, so the item shares can differ from
				// the summed value by a few cents. The clone does not carry percLimite or
				// qtdNegLib.
				LiberacaoItem novoLib = lib.buildClone();
				novoLib.vlrLiberado = BigDecimal.valueOf(lib.vlrLiberado)
						.multiply(indiceRateioQtd, mathCtx)
						.setScale(2, RoundingMode.HALF_UP)
						.doubleValue();

				novoLib.vlrSolicitado = BigDecimal.valueOf(vlrSolicitadoBase)
						.multiply(indiceRateioQtd, mathCtx)
						.setScale(2, RoundingMode.HALF_UP)
						.doubleValue();

				novoLib.vlrLimite = BigDecimal.valueOf(vlrLimiteBase)
						.multiply(indiceRateioQtd, mathCtx)
						.setScale(2, RoundingMode.HALF_UP)
						.doubleValue();

				itemERP.addLiberacao(novoLib);
			}
		}

	}

	/**
	 * Rounds half-up to two decimals through BigDecimal.
	 */
	private static double round(BigDecimal n) {
		return n.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * BigDecimal.valueOf uses the double's shortest decimal string, so 2.675 rounds as the decimal
	 * 2.675, giving 2.68.
	 */
	private static double round(double n) {
		return round(BigDecimal.valueOf(n));
	}

	/**
	 * Sums approvals per product and event across items. The first entry per key is stored as is,
	 * with qtdNegLib set to its item's quantity, and later entries are added into that same
	 * object. A later entry that is reprovado, or one with a different codUsuLiberador, aborts the
	 * whole process.
	 */
	private void tratarLiberacoes(ItemERP itemERP, Map<String, LiberacaoItem> resumoLiberacoes) {
		for (LiberacaoItem lib : itemERP.getLiberacoes()) {
			String key = itemERP.codProd + ":" + lib.codEvento;

			LiberacaoItem libResumo = resumoLiberacoes.get(key);

			if (libResumo == null) {
				resumoLiberacoes.put(key, lib);
				lib.qtdNegLib = itemERP.qtdNeg;
				continue;
			}

			if (lib.reprovado) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02307",
						new IllegalStateException("Produto " + itemERP.codProd + " com liberação negada para o evento " + lib.codEvento));
			}

			if (lib.codUsuLiberador != libResumo.codUsuLiberador) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02308",
						new IllegalStateException("Produto " + itemERP.codProd + " com evento " + lib.codEvento + " liberado por multiplos liberadores."));
			}

			libResumo.vlrSolicitado += lib.vlrSolicitado;
			libResumo.vlrLiberado += lib.vlrLiberado;
			libResumo.vlrLimite += lib.vlrLimite;
			libResumo.qtdNegLib += itemERP.qtdNeg;

			// Keeps the highest percentage among merged approvals; amounts and quantities are
			// summed instead.
			libResumo.percLimite = Math.max(libResumo.percLimite, lib.percLimite);
		}
	}

	/**
	 * One product as returned by the WMS: qtdRetorno is the quantity served and lots is how it
	 * splits. The process methods consume lot saldo in place.
	 */
	public static class ItemWMS {
		long codProd;
		double qtdRetorno;
		List<LoteWMS> lotes = new ArrayList<LoteWMS>();

		public ItemWMS(long codProd, double qtdRetorno) {
			this.codProd = codProd;
			this.qtdRetorno = qtdRetorno;
		}

		public long getCodProd() {
			return codProd;
		}

		public void addQtdRetorno(double qtdRetorno) {
			this.qtdRetorno += qtdRetorno;
		}

		public void addLote(LoteWMS lote) {
			this.lotes.add(lote);
		}

		public List<LoteWMS> getLotes() {
			return lotes;
		}

		/**
		 * Descending by qtd truncated to int, so 2.7 and 2.2 compare equal. Collections.sort is
		 * stable, so such lots keep their insertion order.
		 */
		private void ordenaLotes() {
			Collections.sort(lotes, new Comparator<LoteWMS>() {
				public int compare(LoteWMS o1, LoteWMS o2) {
					return (int) o2.qtd - (int) o1.qtd;
				}
			});
		}

		/**
		 * Lots marked SEM_LOTE are left out of the sum. The sum goes through
		 * BigDecimalUtil.getRoundedDouble at qtdRetorno's scale before the exact comparison. For
		 * example, lots 0.1 and 0.2 add up to 0.30000000000000004 in double, while qtdRetorno 0.3
		 * has scale 1.
		 */
		private void validar() {
			double somaLotes = 0;

			for (LoteWMS lote : lotes) {
				if (!LoteWMS.SEM_LOTE.equals(lote.numLote)) {
					somaLotes += lote.qtd;
				}
			}

			int decimais = (new BigDecimal(String.valueOf(qtdRetorno))).scale();
			somaLotes = BigDecimalUtil.getRoundedDouble(somaLotes, decimais);

			if (somaLotes != qtdRetorno) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02309",
						new IllegalStateException("Produto " + codProd + " retornado do WMS com qtd. atendida divergente em relação aos lotes retornados: qtdAtendida = " + qtdRetorno + ", somaLotes = "
								+ somaLotes));
			}
		}

		/**
		 * First lot in current list order with positive saldo. Callers that loop on it must reduce
		 * the returned lot's saldo each time, or their loop never ends.
		 */
		private LoteWMS proximoLoteComSaldo() {
			for (LoteWMS lote : lotes) {
				if (lote.qtdSaldo > 0) {
					return lote;
				}
			}

			return null;
		}

		/**
		 * Match by exact lot number; a lot with a null numLote makes this throw.
		 */
		private LoteWMS getLote(String numLote) {
			for (LoteWMS lote : lotes) {
				if (lote.numLote.equals(numLote)) {
					return lote;
				}
			}

			return null;
		}
	}

	/**
	 * qtd is what the WMS returned for the lot; qtdSaldo starts equal and is decreased as items
	 * take from it.
	 */
	public static class LoteWMS {
		/**
		 * Controle value written on items that got no lot; validar also leaves lots carrying it
		 * out of the sum.
		 */
		public static final String SEM_LOTE = "9S9N9K9";

		private double qtd;
		private String numLote;
		private double qtdSaldo;
		private Timestamp dtVal;
		private long dtFab;

		public LoteWMS(String numLote, double qtd) {
			this.numLote = numLote;
			this.qtdSaldo = qtd;
			this.qtd = qtd;
		}

		public LoteWMS(String numlote, double qtd, Timestamp dtVal) {
			this.numLote = numlote;
			this.qtdSaldo = qtd;
			this.qtd = qtd;
			this.dtVal = dtVal;
		}

		public Timestamp getDtVal() {
			return dtVal;
		}

		public void setDtVal(Timestamp dtVal) {
			this.dtVal = dtVal;
		}

		public long getDtFab() {
			return dtFab;
		}

		public void setDtFab(long dtFab) {
			this.dtFab = dtFab;
		}

		public double getSaldo() {
			return this.qtdSaldo;
		}

		public String getNumLote() {
			return numLote;
		}

		@Override
		public String toString() {
			return "LoteWMS [qtd=" + qtd + ", numLote=" + numLote
					+ ", qtdSaldo=" + qtdSaldo + ", dtVal=" + dtVal
					+ ", dtFab=" + dtFab + "]";
		}
	}

	/**
	 * ENTRADA and SAIDA are the only tipoNota values the process methods accept.
	 */
	public static class CabERP {
		public final static int ENTRADA = -1;
		public final static int SAIDA = 1;

		private long nuNota;
		private int tipoNota;
		private List<ItemERP> itens = new ArrayList<ItemERP>();
		/**
		 * Highest sequencia seen through addItem. Items must enter via addItem, or maxSeq + 1 can
		 * collide with an existing item.
		 */
		private long maxSeq = 0;

		public CabERP(long nuNota, int tipoNota) {
			this.nuNota = nuNota;
			this.tipoNota = tipoNota;
		}

		/** Retorna os itens do produto (todos se codProd for 0), ordenados da maior para a menor qtd negociada */
		public List<ItemERP> filtraItens(long codProd) {
			List<ItemERP> result = new ArrayList<DistribuidorLotes.ItemERP>();

			for (ItemERP item : itens) {
				if ((codProd == 0) || (item.codProd == codProd)) {
					result.add(item);
				}
			}

			Collections.sort(result, new Comparator<ItemERP>() {
				public int compare(ItemERP o1, ItemERP o2) {
					return (int) o2.qtdNeg - (int) o1.qtdNeg;
				}
			});

			return result;
		}

		public long getNunota() {
			return this.nuNota;
		}

		/**
		 * Returns the live list; validacaoSaidaPosProcessamento removes flagged items through its
		 * iterator.
		 */
		public List<ItemERP> todosItens() {
			return itens;
		}

		public List<ItemERP> todosItens(CollectionFilter<ItemERP> filter) {
			List<ItemERP> itens = new ArrayList<DistribuidorLotes.ItemERP>();

			for (ItemERP item : this.itens) {
				if (filter == null || filter.acept(item)) {
					itens.add(item);
				}
			}

			return itens;
		}

		public void addItem(ItemERP item) {
			// Totals are recomputed on insertion, so a clone never enters with the template's
			// stale amounts.
			item.calculaTotais();
			itens.add(item);
			if (item.sequencia > maxSeq) {
				maxSeq = item.sequencia;
			}
		}

		/** Retorna o valor liquido total da nota (vlrTotal - vlrDesc)
		 */
		public double getTotalLiq() {
			return getTotalLiq(null);
		}

		/**
		 * Sums vlrTotal - vlrDesc in double and rounds only the final total to cents.
		 */
		public double getTotalLiq(CollectionFilter<ItemERP> filter) {
			double result = 0;

			for (ItemERP item : itens) {
				if (filter == null || filter.acept(item)) {
					result += item.vlrTotal - item.vlrDesc;
				}
			}

			return round(result);
		}

		public double getQtdTotal() {
			return getQtdTotal(null);
		}

		/**
		 * BigDecimal addition keeps the sum exact to the doubles' decimal forms, since it feeds
		 * exact != comparisons.
		 */
		public double getQtdTotal(CollectionFilter<ItemERP> filter) {
			BigDecimal result = BigDecimal.ZERO;

			for (ItemERP item : itens) {
				if (filter == null || filter.acept(item)) {
					result = result.add(BigDecimal.valueOf(item.qtdNeg));
				}
			}

			return result.doubleValue();
		}

		/**
		 * The first item of each product sets the reference discount and unit price; a later item
		 * of that product with another value aborts. The Double is unboxed against the primitive
		 * field, so values are compared, not references.
		 */
		private void validarValoresDiferentes() {
			Map<Long, Double> descPorProduto = new HashMap<Long, Double>();
			Map<Long, Double> vlrUnitPorProduto = new HashMap<Long, Double>();

			for (ItemERP item : itens) {
				Double d = descPorProduto.get(item.codProd);
				if (d == null) {
					descPorProduto.put(item.codProd, item.percDesc);
				} else if (d != item.percDesc) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02310",
							new IllegalStateException("Produto " + item.codProd+" com descontos diferentes no pedido"));
				}

				Double vlrUnit = vlrUnitPorProduto.get(item.codProd);
				if (vlrUnit == null) {
					vlrUnitPorProduto.put(item.codProd, item.vlrUnit);
				} else if (vlrUnit != item.vlrUnit) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02311",
							new IllegalStateException("Produto " + item.codProd+" com vlr.unitários diferentes no pedido"));
				}
			}
		}

		/**
		 * The default controle of a single space trims to empty, so a fresh item passes.
		 */
		private void validarLotesNaoVazios() {
			for (ItemERP item : itens) {
				if (item.controle != null && item.controle.trim().length() > 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02312",
							new IllegalStateException("Produto " + item.codProd + " já possui lote informado no pedido: ["+ item.controle+ "]"));
				}
			}
		}

		/**
		 * Resets the cut quantity of every item, including items of products absent from the WMS
		 * list.
		 */
		private void zerarCorte() {
			for (ItemERP item : itens) {
				item.qtdConferida = 0;
			}
		}

		/**
		 * Flagged items are removed from the live list first, so they count in neither total nor
		 * in itens.size(). Lot-less items must be fully cut, and the quantity must match exactly.
		 * The net value may drift by at most 0.05 per item on average: a difference of 0.12 passes
		 * with 3 items (0.04) and fails with 2 (0.06).
		 */
		private void validacaoSaidaPosProcessamento(double qtdNegAnt, double vlrTotLiqAnt) {
			Iterator<ItemERP> ite = todosItens().iterator();
			while (ite.hasNext()) {
				ItemERP item = ite.next();

				if (item.remover) {
					ite.remove();
					continue;
				}

				if (LoteWMS.SEM_LOTE.equals(item.controle) && (item.qtdConferida < item.qtdNeg)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02313",
							new IllegalStateException("Produto " + item.codProd + " com qtd.Corte menor que qtd.Neg em item sem lote (9999): "
									+ "qtdNeg=" + item.qtdNeg + ", qtdCorte=" + item.qtdConferida));
				}
			}

			if (qtdNegAnt != getQtdTotal()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02314",
						new IllegalStateException("Qtd. total de produtos diferente após distribuição de lotes: "
								+ "Antes=" + qtdNegAnt + ", depois=" + getQtdTotal()));
			}

			double novoVlrTotLiq = getTotalLiq();

			if (vlrTotLiqAnt != novoVlrTotLiq && Math.abs(vlrTotLiqAnt - novoVlrTotLiq) / itens.size() > 0.05) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02315",
						new IllegalStateException("Valor liquido total do pedido diferente após distribuição de lotes: "
								+ "Antes=" + vlrTotLiqAnt + ", depois=" + novoVlrTotLiq));
			}
		}
		
		/**
		 * Same rules as for outgoing notes but counting only done items, and nothing is removed
		 * from the list.
		 */
		private void validacaoEntradaPosProcessamento(double qtdNegAnt, double vlrTotLiqAnt) {
			CollectionFilter<ItemERP> onlyDoneFilter = new CollectionFilter<DistribuidorLotes.ItemERP>() {
				public boolean acept(ItemERP o) {
					return o.done;
				}
			};

			double novaQtdNeg = getQtdTotal(onlyDoneFilter);

			if (qtdNegAnt != novaQtdNeg) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02316",
						new IllegalStateException("Qtd. total de produtos diferente após distribuição de lotes: "
								+ "Antes=" + qtdNegAnt + ", depois=" + getQtdTotal()));
			}

			double novoVlrTotLiq = getTotalLiq(onlyDoneFilter);

			if (vlrTotLiqAnt != novoVlrTotLiq && Math.abs(vlrTotLiqAnt - novoVlrTotLiq) / itens.size() > 0.05) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02317",
						new IllegalStateException("Valor liquido total da nota diferente após distribuição de lotes: "
								+ "Antes=" + vlrTotLiqAnt + ", depois=" + novoVlrTotLiq));
			}
		}

		@Override
		public String toString() {
			return "CabERP [nuNota=" + nuNota + ", tipoNota=" + tipoNota + ", itens=" + itens + ", maxSeq=" + maxSeq + "]";
		}
	}

	/**
	 * One approval for a product and event. qtdNegLib is the quantity its amounts refer to, set by
	 * tratarLiberacoes.
	 */
	public static class LiberacaoItem {
		private long codProd;
		private int codEvento;
		private long dhSolicitacao;
		private long dhLib;
		private String obs;
		private double vlrLimite;
		private double percLimite;
		private double vlrSolicitado;
		private double vlrLiberado;
		private int codUsuSolicitante;
		private int codUsuLiberador;
		private boolean reprovado;
		private double qtdNegLib;

		/**
		 * Only buildClone uses this constructor.
		 */
		private LiberacaoItem() {
		}

		/**
		 * Copies identification, requested and released values and the users. percLimite,
		 * vlrLimite, reprovado, qtdNegLib and dhSolicitacao start at their defaults.
		 */
		public LiberacaoItem buildClone() {
			LiberacaoItem r = new LiberacaoItem();

			r.codEvento = this.codEvento;
			r.codProd = this.codProd;
			r.dhLib = this.dhLib;
			r.obs = this.obs;

			r.vlrSolicitado = this.vlrSolicitado;
			r.vlrLiberado = this.vlrLiberado;

			r.codUsuLiberador = this.codUsuLiberador;
			r.codUsuSolicitante = this.codUsuSolicitante;

			return r;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("codProd:").append(codProd);
			buf.append(", codEvento:").append(codEvento);
			buf.append(", vlrSolicitado:").append(vlrSolicitado);
			buf.append(", vlrLiberado:").append(vlrLiberado);
			return buf.toString();
		}

		public LiberacaoItem(long codProd, int codEvento) {
			this.codProd = codProd;
			this.codEvento = codEvento;
		}

		public long getDhLib() {
			return dhLib;
		}

		public void setDhLib(long dhLib) {
			this.dhLib = dhLib;
		}

		public String getObs() {
			return obs;
		}

		public void setObs(String obs) {
			this.obs = obs;
		}

		public double getVlrSolicitado() {
			return vlrSolicitado;
		}

		public void setVlrSolicitado(double vlrSolicitado) {
			this.vlrSolicitado = vlrSolicitado;
		}

		public double getVlrLiberado() {
			return vlrLiberado;
		}

		public void setVlrLiberado(double vlrLiberado) {
			this.vlrLiberado = vlrLiberado;
		}

		public int getCodUsuSolicitante() {
			return codUsuSolicitante;
		}

		public void setCodUsuSolicitante(int codUsuSolicitante) {
			this.codUsuSolicitante = codUsuSolicitante;
		}

		public int getCodUsuLiberador() {
			return codUsuLiberador;
		}

		public void setCodUsuLiberador(int codUsuLiberador) {
			this.codUsuLiberador = codUsuLiberador;
		}

		public long getCodProd() {
			return codProd;
		}

		public int getCodEvento() {
			return codEvento;
		}

		public long getDhSolicitacao() {
			return dhSolicitacao;
		}

		public void setDhSolicitacao(long dhSolicitacao) {
			this.dhSolicitacao = dhSolicitacao;
		}

		public double getVlrLimite() {
			return vlrLimite;
		}

		public void setVlrLimite(double vlrLimite) {
			this.vlrLimite = vlrLimite;
		}

		public boolean isReprovado() {
			return reprovado;
		}

		public void setReprovado(boolean reprovado) {
			this.reprovado = reprovado;
		}

	}

	/**
	 * One note or order line. controle holds its lot, and the flags record what distribution did
	 * to it.
	 */
	public static class ItemERP {
		/**
		 * Clones copy it, so each caller sets maxSeq + 1 before addItem.
		 */
		private long sequencia; //chave do item
		private long codProd;
		/**
		 * A single space trims to empty, so a fresh item counts as having no lot.
		 */
		private String controle = " ";
		private double qtdNeg;
		private double qtdConferida; //qtd cortada
		private double vlrUnit;
		private double vlrTotal;
		private double percDesc;
		private double vlrDesc;
		private long codLocal;
		private Timestamp dtVal;
		/**
		 * Cut items are set to false; everything else keeps the true default.
		 */
		private boolean pendente = true;
		private String descrProd;
		/**
		 * isNew marks clones made during distribution, remover marks items to drop, and done marks
		 * items that received their final lot and quantity.
		 */
		private boolean isNew;
		private boolean remover;
		private boolean done;

		private String seqPedido2;
		private String numPedido2;
		private String codVol;
		private Timestamp dtPrevEnt;

		/**
		 * Not copied by buildClone, so clones start with no approvals.
		 */
		private List<LiberacaoItem> liberacoes = new ArrayList<DistribuidorLotes.LiberacaoItem>();

		private ItemERP() {
		}

		public boolean isDone() {
			return this.done;
		}

		/**
		 * Copies sequencia, quantities and lot, but not the flags or approvals. Callers must give
		 * the copy a new sequencia and usually a new qtdNeg and controle.
		 */
		public ItemERP buildClone() {
			ItemERP r = new ItemERP();
			r.codProd = this.codProd;
			r.controle = this.controle;
			r.qtdNeg = this.qtdNeg;
			r.qtdConferida = this.qtdConferida;
			r.vlrUnit = this.vlrUnit;
			r.vlrTotal = this.vlrTotal;
			r.percDesc = this.percDesc;
			r.vlrDesc = this.vlrDesc;
			r.codLocal = this.codLocal;
			r.pendente = this.pendente;
			r.descrProd = this.descrProd;
			r.sequencia = this.sequencia;
			r.dtVal = this.dtVal;
			r.seqPedido2 = this.seqPedido2;
			r.numPedido2 = this.numPedido2;
			r.codVol = this.codVol;
			r.dtPrevEnt = this.dtPrevEnt;

			return r;
		}

		public void addLiberacao(LiberacaoItem lib) {
			liberacoes.add(lib);
		}

		public List<LiberacaoItem> getLiberacoes() {
			return liberacoes;
		}

		/**
		 * vlrTotal = vlrUnit * qtdNeg rounded to cents, and vlrDesc = vlrTotal * percDesc / 100
		 * rounded again. Example: 3.333 * 3 = 9.999, giving 10.00; with 5 percent, 10.00 * 5.0 /
		 * 100 keeps scale 3 as 0.500, then setScale(2) gives 0.50.
		 */
		public void calculaTotais() {
			BigDecimal vt = BigDecimal.valueOf(vlrUnit).multiply(BigDecimal.valueOf(qtdNeg)).setScale(2, RoundingMode.HALF_UP);
			this.vlrTotal = vt.doubleValue();
			this.vlrDesc = vt.multiply(BigDecimal.valueOf(percDesc), mathCtx).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP)
					.setScale(2, RoundingMode.HALF_UP).doubleValue();
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("seq: ").append(sequencia).append(isNew ? "*" : "").append(remover ? "(-)" : "");
			buf.append(" ,codProd: ").append(codProd);
			buf.append(" ,desc: ").append(descrProd);
			buf.append(" ,controle: ").append(controle);
			buf.append(" ,qtdNeg: ").append(qtdNeg);
			buf.append(" ,qtdConferida: ").append(qtdConferida);
			buf.append(" ,vlrUnit: ").append(vlrUnit);
			buf.append(" ,vlrTotal: ").append(vlrTotal);
			buf.append(" ,percDesc: ").append(percDesc);
			buf.append(" ,vlrDesc: ").append(vlrDesc);
			buf.append(" ,codLocal: ").append(codLocal);
			buf.append(" ,pendente: ").append(pendente);
			buf.append(" ,dtVal: ").append(dtVal);
			buf.append(" ,seqPedido2: ").append(seqPedido2);
			buf.append(" ,numPedido2: ").append(numPedido2);
			buf.append(" ,codVol: ").append(codVol);
			buf.append(" ,dtPrevEnt: ").append(dtPrevEnt);

			return buf.toString();
		}

		/**
		 * New items start with blank controle, pending, and zero quantities and values until the
		 * setters are used.
		 */
		public ItemERP(long sequencia, long codProd, String descrProd) {
			this.sequencia = sequencia;
			this.codProd = codProd;
			this.descrProd = descrProd;
		}

		public double getQtdNeg() {
			return qtdNeg;
		}

		public void setQtdNeg(double qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public double getQtdConferida() {
			return qtdConferida;
		}

		public void setDtPrevEnt(Timestamp dtPrevEnt) {
			this.dtPrevEnt = dtPrevEnt;
		}

		public Timestamp getDtPrevEnt() {
			return dtPrevEnt;
		}

		public void setQtdConferida(double qtdConferida) {
			this.qtdConferida = qtdConferida;
		}

		public double getVlrUnit() {
			return vlrUnit;
		}

		public void setVlrUnit(double vlrUnit) {
			this.vlrUnit = vlrUnit;
		}

		public double getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(double vlrTotal) {
			this.vlrTotal = vlrTotal;
		}

		public double getPercDesc() {
			return percDesc;
		}

		public void setPercDesc(double percDesc) {
			this.percDesc = percDesc;
		}

		public double getVlrDesc() {
			return vlrDesc;
		}

		public void setVlrDesc(double vlrDesc) {
			this.vlrDesc = vlrDesc;
		}

		public long getSequencia() {
			return sequencia;
		}

		public long getCodProd() {
			return codProd;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public String getCodVol() {
			return codVol;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public boolean isPendente() {
			return pendente;
		}

		public String getDescrProd() {
			return descrProd;
		}

		public boolean isNew() {
			return isNew;
		}

		public boolean isRemover() {
			return remover;
		}

		public long getCodLocal() {
			return codLocal;
		}

		public void setCodLocal(long codLocal) {
			this.codLocal = codLocal;
		}

		public Timestamp getDtVal() {
			return dtVal;
		}

		public void setDtVal(Timestamp dtVal) {
			this.dtVal = dtVal;
		}

		public String getSeqPedido2() {
			return seqPedido2;
		}

		public void setSeqPedido2(String seqPedido2) {
			this.seqPedido2 = seqPedido2;
		}

		public String getNumPedido2() {
			return numPedido2;
		}

		public void setNumPedido2(String numPedido2) {
			this.numPedido2 = numPedido2;
		}
	}

	/**
	 * A negative code keeps item locations; 0 makes processaEntrada fail.
	 */
	public void setCodLocalWms(long codLocalWms) {
		this.codLocalWms = codLocalWms;
	}

	public void setCodLocalDivergenciaAvaria(long codLocalDivergenciaAvaria) {
		this.codLocalDivergenciaAvaria = codLocalDivergenciaAvaria;
	}

	/**
	 * Per note lot: note quantity against the WMS quantity. getFalta is positive when the WMS
	 * returned less, for example 10 - 7 = 3.
	 */
	private static class ResumoFalta {
		double qtdNota;
		double qtdWMS;
		String numLote;

		ResumoFalta(String numLote) {
			this.numLote = numLote;
		}

		private double getFalta() {
			return this.qtdNota - qtdWMS;
		}
	}

	/**
	 * Orders by difQtdAtendida through BigDecimal.compareTo, so 1.0 and 1.00 compare as equal.
	 */
	public static class LigacaoOrigemAlterada implements Comparable {
		private BigDecimal nuNotaOrig;
		private BigDecimal sequenciaOrig;
		private BigDecimal difQtdAtendida;

		public BigDecimal getNuNotaOrig() {
			return nuNotaOrig;
		}

		public void setNuNotaOrig(BigDecimal nuNotaOrig) {
			this.nuNotaOrig = nuNotaOrig;
		}

		public BigDecimal getSequenciaOrig() {
			return sequenciaOrig;
		}

		public void setSequenciaOrig(BigDecimal sequenciaOrig) {
			this.sequenciaOrig = sequenciaOrig;
		}

		public BigDecimal getDifQtdAtendida() {
			return difQtdAtendida;
		}

		public void setDifQtdAtendida(BigDecimal difQtdAtendida) {
			this.difQtdAtendida = difQtdAtendida;
		}

		@Override
		public int compareTo(Object o) {
			return difQtdAtendida.compareTo(((LigacaoOrigemAlterada) o).difQtdAtendida);
		}
	}

	/**
	 * When false, a shortfall that cannot be prorated over note lots aborts processaEntrada.
	 */
	public void setAceitaFaltaEntradas(boolean aceitaFaltaEntradas) {
		this.aceitaFaltaEntradas = aceitaFaltaEntradas;
	}

	/**
	 * Lot number used for the leftover shortfall item in processaEntrada.
	 */
	public void setLoteDivergencia(String loteDivergencia) {
		this.loteDivergencia = loteDivergencia;
	}

	/**
	 * acept returns true to keep an item; the methods that take a filter treat null as keep all.
	 */
	public interface CollectionFilter<T> {
		public boolean acept(T item);
	}
}
