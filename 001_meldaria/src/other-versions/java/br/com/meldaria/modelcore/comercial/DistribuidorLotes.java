/*
 * Distributes the items of an ERP note or order (CabERP/ItemERP) across the lots reported by a WMS
 * (ItemWMS/LoteWMS), rewriting quantities, lot codes and locals on the items in place.
 * processaSaida, for outbound notes, gives each item a lot, splits items that span lots into new
 * items and marks quantity left without a lot as fully cut. processaEntrada, for inbound notes,
 * matches received lots to the note's lots and sends any shortage to the divergence local. Both
 * record the note's total quantity and net value first, check them after distribution, and then
 * re-spread the items' LiberacaoItem records in proportion to quantity. The setters must be called
 * before processing, since the locals and tolerance flags are read during it, and
 * removeLoteSemSaldo is meant to run on the same ItemWMS list after processing has consumed lot
 * balances.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DistribuidorLotes {
	/**
	 * Used for the proportional divisions so that ratios such as 1/3 keep 64 significant digits
	 * before the final two-decimal rounding.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Predicate over items, used by the totals in CabERP and by distribuirLiberacoes to limit
	 * which items count; a null filter means every item counts.
	 */
	public interface CollectionFilter<T> {
		boolean acept(T object);
	}

	/**
	 * Accepts only items that got a lot, are not flagged for removal and were not created during
	 * distribution.
	 */
	public static final CollectionFilter<ItemERP> FILTER_IS_DONE = new CollectionFilter<ItemERP>() {
		@Override
		public boolean acept(ItemERP o) {
			return o.isDone() && !o.isRemover() && !o.isNew;
		}
	};

	public static final CollectionFilter<ItemERP> FILTER_IS_REMOVE = new CollectionFilter<ItemERP>() {
		@Override
		public boolean acept(ItemERP o) {
			return o.isRemover();
		}
	};

	public static final CollectionFilter<ItemERP> FILTER_IS_NEW = new CollectionFilter<ItemERP>() {
		@Override
		public boolean acept(ItemERP o) {
			return o.isNew();
		}
	};

	/**
	 * -1 means "keep each item's own local"; 0 is rejected by processaEntrada, so a real local
	 * must be set with setCodLocalWms or the value left at -1.
	 */
	private long codLocalWms = -1;
	/**
	 * Same convention as codLocalWms: -1 keeps the item's local and 0 makes processaEntrada throw.
	 */
	private long codLocalDivergenciaAvaria = -1;
	/**
	 * Lot code given to the inbound shortage that could not be placed on any of the note's lots;
	 * it starts equal to LoteWMS.SEM_LOTE.
	 */
	private String loteDivergencia = "9999";
	private boolean aceitaSobraEntradas;
	private boolean aceitaFaltaEntradas;
	/**
	 * When true, processaSaida skips validacaoSaidaPosProcessamento, which is also the step that
	 * drops items flagged remover from the note.
	 */
	private boolean ignoraValidacaoSaida;

	public void setIgnoraValidacaoSaida(boolean ignoraValidacaoSaida) {
		this.ignoraValidacaoSaida = ignoraValidacaoSaida;
	}

	/**
	 * Ao receber itens do WMS, a qtd retornada pode ser maior que a qtd da nota. Se marcado como true, processaEntrada
	 * ignora este tipo de erro
	 *
	 * @param aceitaSobra
	 */
	public void setAceitaSobraEntradas(boolean aceitaSobra) {
		this.aceitaSobraEntradas = aceitaSobra;
	}

	/**
	 * Processa nota de saida, alterando os itens em cabERP e listas de liberacao para cada produto/controle.
	 *
	 * @param itensWMS
	 */
	public void processaSaida(CabERP cabERP, List<ItemWMS> itensWMS) {
		// The type check runs before anything mutates the note, so a wrong note type leaves its
		// items untouched.
		if (cabERP.tipoNota != CabERP.SAIDA) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02300", new IllegalStateException("Nota/pedido n\u00e3o \u00e9 de sa\u00edda"));
		}
		// Corte is zeroed first so that, after distribution, only items cut for lack of a lot
		// carry qtdConferida; the lot check requires every item to start with a blank controle,
		// because a blank controle is later read as "never given a lot".
		cabERP.zerarCorte();
		cabERP.validarValoresDiferentes();
		cabERP.validarLotesNaoVazios();

		// estes valores servem pra validações pós-processamento
		double qtdNegTotalAnt = cabERP.getQtdTotal();
		double vlrLiqTotalAnt = cabERP.getTotalLiq();
		// Keyed by "codProd:codEvento"; it gathers each product's liberations while items are
		// visited, so they can be re-spread over the final items at the end.
		Map<String, LiberacaoItem> resumoLiberacoes = new HashMap<String, LiberacaoItem>();
		for (ItemWMS itemWMS : itensWMS) {
			ItemERP itemTemplate = null;
			itemWMS.validar();
			// Validation must run on the untouched lots; sorting then puts the largest lot first,
			// so proximoLoteComSaldo hands out large lots before small ones.
			itemWMS.ordenaLotes();
			// Tracks sequence numbers already handled for this product, so that each pass of the
			// loop below only visits items created by splits in the previous pass.
			Set<Long> itensProcessados = new HashSet<Long>();
			int qtdItensProcAnt;
			// Splitting adds new items to the note, and filtraItens only sees them on its next
			// call, so the loop repeats until a pass visits no new item. Example: one item of 10,
			// lots A=6 and B=3: pass 1 gives 6 in A plus a new 4; pass 2 gives 3 in B plus a new
			// 1; pass 3 cuts the 1 with SEM_LOTE; pass 4 finds nothing new and the loop ends.
			do {
				List<ItemERP> itensERP = cabERP.filtraItens(itemWMS.codProd);
				if (itensERP.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02301", new IllegalStateException("N\u00e3o h\u00e1 itens na nota para o produto " + itemWMS.codProd));
				}
				// Taken from the first list, which is sorted by qtdNeg descending, so the template
				// is the product's largest item; it is the live object, so clones copy its state
				// at the time they are made.
				if (itemTemplate == null) {
					itemTemplate = itensERP.iterator().next();
				}
				qtdItensProcAnt = itensProcessados.size();
				for (ItemERP itemERP : itensERP) {
					if (itensProcessados.contains(itemERP.sequencia)) {
						continue;
					}
					itensProcessados.add(itemERP.sequencia);
					// Called before the item's quantity changes, so qtdNegLib adds up the original
					// quantities; split items add nothing here because buildClone starts them with
					// an empty liberation list.
					tratarLiberacoes(itemERP, resumoLiberacoes);
					LoteWMS lote = itemWMS.proximoLoteComSaldo();
					// No lot balance left for this product: the whole quantity is recorded as cut
					// under SEM_LOTE, and the item is not marked done.
					if (lote == null) {
						itemERP.qtdConferida = itemERP.qtdNeg;
						itemERP.pendente = false;
						itemERP.controle = LoteWMS.SEM_LOTE;
						continue;
					}
					// The item fits in the current lot, so it keeps its quantity and totals and
					// only consumes that much of the lot's balance.
					if (itemERP.qtdNeg <= lote.qtdSaldo) {
						itemERP.controle = lote.numLote;
						itemERP.done = true;
						lote.qtdSaldo -= itemERP.qtdNeg;
					} else {
						// The item takes the whole lot balance and a clone carries the rest into
						// the next pass. Example: qtdNeg 10 with lot balance 6 leaves this item at
						// 6 and creates a new item of 4 with the next sequence.
						double qtdNegOriginal = itemERP.qtdNeg;
						ItemERP novoItem = itemERP.buildClone();
						novoItem.isNew = true;
						// maxSeq + 1 is unique because addItem raises maxSeq to every sequence it
						// receives.
						novoItem.sequencia = cabERP.maxSeq + 1;
						itemERP.controle = lote.numLote;
						itemERP.qtdNeg = lote.qtdSaldo;
						itemERP.qtdConferida = 0;
						itemERP.calculaTotais();
						itemERP.done = true;
						novoItem.qtdNeg = qtdNegOriginal - itemERP.qtdNeg;
						novoItem.calculaTotais();

						cabERP.addItem(novoItem);

						lote.qtdSaldo = 0;
					}
				}
			} while (qtdItensProcAnt != itensProcessados.size());

			// Lots that still have balance after every item is served become new items cloned from
			// the template; they raise the note's total quantity, so
			// validacaoSaidaPosProcessamento then throws unless ignoraValidacaoSaida is set.
			LoteWMS lote = null;
			while ((lote = itemWMS.proximoLoteComSaldo()) != null) {
				ItemERP novoItem = itemTemplate.buildClone();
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

		// agrupa por produto os itens novos sem lote (9999)
		Map<Long, ItemERP> itensNovosCorteTotalPorProduto = new HashMap<Long, ItemERP>();
		// filtraItens(0) returns every item; a blank controle here means the item's product had no
		// ItemWMS, so that whole item is recorded as cut under SEM_LOTE.
		for (ItemERP itemERP : cabERP.filtraItens(0)) {
			if (itemERP.controle.trim().length() == 0) {
				itemERP.controle = LoteWMS.SEM_LOTE;
				itemERP.qtdConferida = itemERP.qtdNeg;
				itemERP.pendente = false;
			}
			// New items left without a lot are merged into the first one seen for each product.
			// Example: two items of 10 with lots A=6 and B=6 leave two new items of 4 without a
			// lot; the first becomes 8 with qtdConferida 8 and the second is flagged remover.
			if (itemERP.isNew && LoteWMS.SEM_LOTE.equals(itemERP.controle)) {
				ItemERP itemBase = itensNovosCorteTotalPorProduto.get(itemERP.codProd);
				if (itemBase == null) {
					itensNovosCorteTotalPorProduto.put(itemERP.codProd, itemERP);
				} else {
					itemBase.qtdNeg += itemERP.qtdNeg;
					itemBase.qtdConferida += itemERP.qtdConferida;
					itemBase.calculaTotais();
					itemERP.remover = true;
				}
			}
		}

		// Items flagged remover are only taken out of the note inside this check, so with
		// ignoraValidacaoSaida set they stay in the list and are still counted by
		// distribuirLiberacoes.
		if (!ignoraValidacaoSaida) {
			cabERP.validacaoSaidaPosProcessamento(qtdNegTotalAnt, vlrLiqTotalAnt);
		}
		// Runs with no filter, so liberations are spread over every item still in the note,
		// including the ones cut under SEM_LOTE.
		if (!resumoLiberacoes.isEmpty()) {
			distribuirLiberacoes(cabERP, resumoLiberacoes);
		}
	}

	/**
	 * The clone keeps the template's quantity, lot and local, so each caller overwrites those
	 * fields after getting the item; adding it to the note raises maxSeq for the next new item.
	 */
	private ItemERP newItemERP(CabERP cab, ItemERP template) {
		ItemERP itemERP;
		itemERP = template.buildClone();
		itemERP.sequencia = cab.maxSeq + 1;
		itemERP.isNew = true;
		cab.addItem(itemERP);
		return itemERP;
	}

	/**
	 * Rewrites an inbound note to match what the WMS received: lots that exist on the note are
	 * matched first, other lots fill items that are still free, and any shortage goes to the
	 * divergence local, split across the note's lots in proportion to what each one is missing.
	 */
	public void processaEntrada(CabERP cabERP, List<ItemWMS> itensWMS) {
		if (cabERP.tipoNota != CabERP.ENTRADA) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02302", new IllegalStateException("Nota/pedido n\u00e3o \u00e9 de entrada"));
		}

		// Only an explicit 0 is rejected; the default -1 passes and means each item keeps its own
		// local.
		if (codLocalDivergenciaAvaria == 0 || codLocalWms == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02303", new IllegalStateException("Local WMS e Local avaria devem ser informados para processamento de entradas"));
		}

		// Unlike processaSaida, lots already on the note are allowed, because they are matched
		// against the lots the WMS received.
		cabERP.zerarCorte();
		cabERP.validarValoresDiferentes();

		// estes valores servem pra validações pós-processamento
		double qtdNegTotalAnt = cabERP.getQtdTotal();
		double vlrLiqTotalAnt = cabERP.getTotalLiq();
		Map<String, LiberacaoItem> resumoLiberacoes = new HashMap<String, LiberacaoItem>();

		// carrega as liberações de todos os itens antes do processamento
		for (ItemERP itemERP : cabERP.todosItens()) {
			tratarLiberacoes(itemERP, resumoLiberacoes);
		}

		for (ItemWMS itemWMS : itensWMS) {
			itemWMS.validar();
			itemWMS.ordenaLotes();

			List<ItemERP> itensERP = cabERP.filtraItens(itemWMS.codProd);

			if (itensERP.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02304", new IllegalStateException("N\u00e3o h\u00e1 itens na nota para o produto " + itemWMS.codProd));

			}
			// qtdPorLoteNota adds up the note quantity for each lot code; itemPorLoteNota keeps
			// the last item seen for each lot, and that item is the one given the received
			// quantity.
			double qtdNegProd = 0;
			Map<String, ResumoFalta> qtdPorLoteNota = new HashMap<String, ResumoFalta>();
			Map<String, ItemERP> itemPorLoteNota = new HashMap<String, ItemERP>();
			for (ItemERP itemERP : itensERP) {
				qtdNegProd += itemERP.qtdNeg;
				if (itemERP.controle != null && itemERP.controle.trim().length() > 0) {
					ResumoFalta rf = qtdPorLoteNota.get(itemERP.controle);
					if (rf == null) {
						qtdPorLoteNota.put(itemERP.controle, rf = new ResumoFalta(itemERP.controle));
					}
					rf.qtdNota += itemERP.qtdNeg;
					itemPorLoteNota.put(itemERP.controle, itemERP);
				}
			}

			// a qtd retornada pelo WMS só pode exceder a da nota se aceitaSobraEntradas
			if (!aceitaSobraEntradas && itemWMS.qtdRetorno > qtdNegProd) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02305", new IllegalStateException("Qtd. retornada pelo WMS \u00e9 maior que a qtd. da nota: qtdNota=" + qtdNegProd + ", qtdWMS=" + itemWMS.qtdRetorno));
			}

			// The template is copied before any item is changed, so new items start from the
			// largest item's original values.
			ItemERP itemERPTemplate = itensERP.iterator().next().buildClone();
			for (LoteWMS lote : itemWMS.lotes) {
				ItemERP itemERP = itemPorLoteNota.get(lote.numLote);
				if (itemERP != null) {
					// The matched item takes the full received balance of its lot, which can be
					// more or less than the note asked for that lot, and the lot is then used up.
					itemERP.qtdNeg = lote.qtdSaldo;
					itemERP.codLocal = codLocalWms >= 0 ? codLocalWms : itemERP.codLocal;
					itemERP.calculaTotais();
					itemERP.done = true;
					lote.qtdSaldo = 0;
				}
				ResumoFalta rf = qtdPorLoteNota.get(lote.numLote);
				if (rf != null) {
					// qtdWMS adds the lot's full quantity, whether or not it was matched, so
					// ResumoFalta.getFalta shows how much of each note lot was not received.
					rf.qtdWMS += lote.qtd;
				}
			}

			// qtdDistribuida counts only the quantity placed here, not the quantity placed on
			// matched lots above.
			LoteWMS loteComSaldo = null;
			double qtdDistribuida = 0;
			while ((loteComSaldo = itemWMS.proximoLoteComSaldo()) != null) {
				ItemERP itemERP = proximoItemDisponivel(itensERP);
				if (itemERP == null) {
					itemERP = newItemERP(cabERP, itemERPTemplate);
				}
				itemERP.codLocal = codLocalWms >= 0 ? codLocalWms : itemERP.codLocal;
				itemERP.controle = loteComSaldo.numLote;
				// Capped by what the product still lacks. Example: qtdNegProd 10 with lots of 7
				// and 5: the first gets 7, the second min(5, 3) = 3, and the loop stops.
				itemERP.qtdNeg = Math.min(loteComSaldo.qtdSaldo, qtdNegProd - qtdDistribuida);
				itemERP.calculaTotais();
				itemERP.done = true;

				loteComSaldo.qtdSaldo -= itemERP.qtdNeg;
				qtdDistribuida += itemERP.qtdNeg;

				if (qtdDistribuida >= qtdNegProd) {
					break;
				}
			}

			//
			// Se a quantidade retornada for menor do que a da nota, distribui a falta
			// nos lotes da nota nao recebidos pelo WMS, no local de divergencia
			//
			if (itemWMS.qtdRetorno < qtdNegProd) {
				// Example: note 10 and WMS 6 give a shortage of 4, which is spread over the note
				// lots whose getFalta is positive.
				double qtdDivergenciaTotalWMS = qtdNegProd - itemWMS.qtdRetorno;
				double qtdDivergenciaTotalNota = 0;
				// para distribuir em itens de divergencia no caso de entregas parciais com lotes, vamos tentar rateiar proporcionalmente
				for (ResumoFalta rf : qtdPorLoteNota.values()) {
					if (rf.getFalta() > 0) {
						qtdDivergenciaTotalNota += rf.getFalta();
					}
				}
				double saldoFalta = qtdDivergenciaTotalWMS;
				Iterator<ResumoFalta> ite = qtdPorLoteNota.values().iterator();
				while (ite.hasNext()) {
					ResumoFalta rf = ite.next();
					if (!(rf.getFalta() > 0)) {
						continue;
					}
					// Each lot's share of the total missing quantity. Example: shortage 5 with lot
					// A missing 3 and lot B missing 2 gives A ceil(5 * 0.6) = 3 and B the
					// remaining 2.
					double rateio = rf.getFalta() / qtdDivergenciaTotalNota;
					double qtdFaltaWMS = 0;
					// The entry that ends the iteration takes whatever balance is left, which
					// absorbs the rounding up from ceil; HashMap iteration order decides which lot
					// that is.
					if (!ite.hasNext()) {
						qtdFaltaWMS = saldoFalta;
					} else {
						qtdFaltaWMS = Math.min(Math.ceil(qtdDivergenciaTotalWMS * rateio), saldoFalta);
					}
					// The list is fetched again because earlier steps may have added items for
					// this product.
					ItemERP itemERP = proximoItemDisponivel(cabERP.filtraItens(itemWMS.codProd));
					if (itemERP == null) {
						itemERP = newItemERP(cabERP, itemERPTemplate);
					}
					itemERP.codLocal = codLocalDivergenciaAvaria >= 0 ? codLocalDivergenciaAvaria : itemERP.codLocal;
					itemERP.controle = rf.numLote;
					itemERP.qtdNeg = qtdFaltaWMS;
					itemERP.calculaTotais();
					itemERP.done = true;
					saldoFalta -= qtdFaltaWMS;
					if (saldoFalta <= 0) {
						break;
					}
				}
				// Balance is left when no note lot reported a shortage, for example when the
				// note's items had no lots; it then goes to loteDivergencia only if
				// aceitaFaltaEntradas is set.
				if (saldoFalta > 0) {
					if (!aceitaFaltaEntradas) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02306", new IllegalStateException("N\u00e3o foi poss\u00edvel distribuir a falta para o produto " + itemWMS.codProd));
					}
					ItemERP itemERP = proximoItemDisponivel(cabERP.filtraItens(itemWMS.codProd));
					if (itemERP == null) {
						itemERP = newItemERP(cabERP, itemERPTemplate);
					}
					itemERP.codLocal = codLocalDivergenciaAvaria >= 0 ? codLocalDivergenciaAvaria : itemERP.codLocal;
					itemERP.controle = loteDivergencia;
					itemERP.qtdNeg = saldoFalta;
					itemERP.calculaTotais();
					itemERP.done = true;
				}
			}

			// Items that got nothing are only flagged; they stay in the note, and the later checks
			// and liberation spreading leave them out through the done filter.
			for (ItemERP itemERP : cabERP.filtraItens(itemWMS.codProd)) {
				if (!itemERP.done) {
					itemERP.remover = true;
				}
			}
		}

		// Only done items count in the check, so a product with no ItemWMS leaves its items not
		// done and its quantity missing from the new total, and the check fails.
		cabERP.validacaoEntradaPosProcessamento(qtdNegTotalAnt, vlrLiqTotalAnt);
		if (!resumoLiberacoes.isEmpty()) {
			distribuirLiberacoes(cabERP, resumoLiberacoes, new CollectionFilter<ItemERP>() {
				@Override
				public boolean acept(ItemERP o) {
					return o.done;
				}
			});
		}
	}

	/**
	 * Drops the used part of each lot so that each ItemWMS describes only quantity not yet
	 * allocated. Example: qtd 10 with qtdSaldo 4 becomes qtd 4 and lowers qtdRetorno by 6; a lot
	 * with no balance is removed and qtdRetorno drops by its full consumed amount.
	 */
	public void removeLoteSemSaldo(List<ItemWMS> itensWMS) {
		for (ItemWMS item : itensWMS) {
			Iterator<LoteWMS> iterator = item.lotes.iterator();
			while (iterator.hasNext()) {
				LoteWMS lote = iterator.next();
				double diferencaSaldo = lote.qtd - lote.qtdSaldo;
				// The first branch also takes lots whose balance went negative; in the second,
				// qtdRetorno drops by the same amount the lot loses, so for lots other than
				// SEM_LOTE the sum that validar compares still matches.
				if (lote.getSaldo() <= 0) {
					iterator.remove();
					item.qtdRetorno -= diferencaSaldo;
					continue;
				} else if (diferencaSaldo > 0) {
					item.qtdRetorno -= diferencaSaldo;
					if (lote.qtdSaldo > 0 && lote.qtd != lote.qtdSaldo) {
						lote.qtd = lote.qtdSaldo;
					}
				}
			}
		}
	}

	/**
	 * Returns the first item in list order that is not done; callers pass lists from filtraItens,
	 * so the largest free item is reused before a new one is created.
	 */
	private ItemERP proximoItemDisponivel(List<ItemERP> itensERP) {
		for (ItemERP item : itensERP) {
			if (!item.done) {
				return item;
			}
		}
		return null;
	}

	private void distribuirLiberacoes(CabERP cabERP, Map<String, LiberacaoItem> resumoLiberacoes) {
		distribuirLiberacoes(cabERP, resumoLiberacoes, null);
	}

	/**
	 * Each product's liberation totals are first scaled to the product's new total quantity and
	 * then split across its items by each item's share of that quantity; items rejected by the
	 * filter are left out both of the sum and of the split.
	 */
	private void distribuirLiberacoes(CabERP cabERP, Map<String, LiberacaoItem> resumoLiberacoes, CollectionFilter<ItemERP> filter) {
		Map<Long, Double> qtdNegPorProduto = new HashMap<Long, Double>();
		// Sums the final qtdNeg per product over the accepted items, which is the base for each
		// item's share.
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
			// Converts the summed value to a per-unit value using the quantity recorded when it
			// was gathered, then multiplies by the new total. Example: 100 requested over 10 units
			// with a new total of 10 gives 100 again; split 6/3/1, the items get 60, 30 and 10. A
			// qtdNegLib of zero makes BigDecimal.divide throw ArithmeticException.
			double vlrSolicitadoBase = BigDecimal.valueOf(lib.vlrSolicitado).divide(BigDecimal.valueOf(lib.qtdNegLib), mathCtx).multiply(BigDecimal.valueOf(qtdNegTotal)).doubleValue();
			double vlrLimiteBase = BigDecimal.valueOf(lib.vlrLimite).divide(BigDecimal.valueOf(lib.qtdNegLib), mathCtx).multiply(BigDecimal.valueOf(qtdNegTotal)).doubleValue();
			for (ItemERP itemERP : cabERP.filtraItens(lib.codProd)) {
				if (filter != null && !filter.acept(itemERP)) {
					continue;
				}
				// Clearing first makes each item end with exactly one clone per liberation event
				// of its product.
				itemERP.liberacoes.clear();
				BigDecimal indiceRateioQtd = BigDecimal.valueOf(itemERP.qtdNeg).divide(BigDecimal.valueOf(qtdNegTotal), mathCtx);
				LiberacaoItem novoLib = lib.buildClone();
				// vlrLiberado is split by the quantity share only, without the per-unit rescaling
				// applied to the requested and limit values.
				novoLib.vlrLiberado = BigDecimal.valueOf(lib.vlrLiberado).multiply(indiceRateioQtd, mathCtx).setScale(2, RoundingMode.HALF_UP).doubleValue();
				novoLib.vlrSolicitado = BigDecimal.valueOf(vlrSolicitadoBase).multiply(indiceRateioQtd, mathCtx).setScale(2, RoundingMode.HALF_UP).doubleValue();
				novoLib.vlrLimite = BigDecimal.valueOf(vlrLimiteBase).multiply(indiceRateioQtd, mathCtx).setScale(2, RoundingMode.HALF_UP).doubleValue();
				itemERP.addLiberacao(novoLib);
			}
		}
	}

	/**
	 * Rounds half up to two decimals; getTotalLiq uses it so that the net totals compared before
	 * and after distribution are in cents.
	 */
	private static double round(BigDecimal n) {
		return n.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	private static double round(double n) {
		return round(BigDecimal.valueOf(n));
	}

	/**
	 * Merges liberations of the same product and event across items: the first one found is stored
	 * as is and becomes the running total; each later one must not be rejected and must have the
	 * same liberador, and its values and its item's quantity are added in.
	 */
	private void tratarLiberacoes(ItemERP itemERP, Map<String, LiberacaoItem> resumoLiberacoes) {
		for (LiberacaoItem lib : itemERP.getLiberacoes()) {
			String key = itemERP.codProd + ":" + lib.codEvento;
			LiberacaoItem libResumo = resumoLiberacoes.get(key);

			if (libResumo == null) {
				// The item's own LiberacaoItem object is stored and mutated by the sums below;
				// distribuirLiberacoes later replaces the items' lists with clones.
				resumoLiberacoes.put(key, lib);
				lib.qtdNegLib = itemERP.qtdNeg;
			} else {
				// Only liberations found after the first of the same key are checked for
				// rejection.
				if (lib.reprovado) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02307", new IllegalStateException("Produto " + itemERP.codProd + " com libera\u00e7\u00e3o negada para o evento " + lib.codEvento));
				}

				if (lib.codUsuLiberador != libResumo.codUsuLiberador) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02308", new IllegalStateException("Produto " + itemERP.codProd + " com evento " + lib.codEvento + " liberado por multiplos liberadores."));
				}
				libResumo.vlrSolicitado += lib.vlrSolicitado;
				libResumo.vlrLiberado += lib.vlrLiberado;
				libResumo.vlrLimite += lib.vlrLimite;
				libResumo.qtdNegLib += itemERP.qtdNeg;
				// Keeps the highest percentage rather than a sum.
				libResumo.percLimite = Math.max(libResumo.percLimite, lib.percLimite);
			}
		}
	}

	//@formatter:off	
	public static class ItemWMS {
		long codProd;
		/**
		 * Quantity the WMS reports for the product; validar requires it to equal the sum of the
		 * lot quantities, lots marked SEM_LOTE excluded.
		 */
		double qtdRetorno;
		List<LoteWMS> lotes = new ArrayList<DistribuidorLotes.LoteWMS>();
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
			lotes.add(lote);
		}
		public List<LoteWMS> getLotes() {
			return lotes;
		}
		/**
		 * Sorts lots by quantity, largest first, comparing truncated int values, so 2.7 and 2.2
		 * tie; Collections.sort is stable, so tied lots keep the order they were added in.
		 */
		private void ordenaLotes() {
			Collections.sort(lotes, new Comparator<LoteWMS>() {
				@Override
				public int compare(LoteWMS o1, LoteWMS o2) {
					return (int)o2.qtd-(int)o1.qtd;
				}
			});
		}
		/**
		 * The comparison is exact on doubles, so the lot quantities must add up exactly to
		 * qtdRetorno.
		 */
		private void validar() {
			double somaLotes = 0;
			for (LoteWMS lote : lotes) {
				if (!LoteWMS.SEM_LOTE.equals(lote.numLote)) {
					somaLotes += lote.qtd;
				}
			}
			if (somaLotes != qtdRetorno) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02309", new IllegalStateException("Produto "+codProd+" retornado do WMS com qtd. atendida divergente em rela\u00e7\u00e3o aos lotes retornados: qtdAtendida = " + qtdRetorno + ", somaLotes = " + somaLotes));
			}
		}
		/**
		 * Returns the first lot in list order with positive balance, so after ordenaLotes the
		 * largest lot still holding balance comes first.
		 */
		private LoteWMS proximoLoteComSaldo() {
			for (LoteWMS lote : lotes) {
				if (lote.qtdSaldo > 0) {
					return lote;
				}
			}
			return null;
		}
		private LoteWMS getLote(String numLote) {
			for (LoteWMS lote : lotes) {
				if (lote.numLote.equals(numLote)) {
					return lote;
				}
			}
			return null;
		}
	}
	
	public static class LoteWMS {
		/**
		 * Lot code for quantity with no real lot: items cut for lack of lot stock use it, and
		 * validar leaves lots with this code out of its sum.
		 */
		public static final String SEM_LOTE = "9999";
		/**
		 * qtd is the quantity received; qtdSaldo starts equal to it and is decreased as items take
		 * stock from the lot.
		 */
		private double qtd;
		private String numLote;
		private double qtdSaldo;
		private long dtVal;
		private long dtFab;
		public LoteWMS(String numLote, double qtd) {
			this.numLote = numLote;
			this.qtdSaldo = qtd;
			this.qtd = qtd;
		}
		public long getDtVal() {
			return dtVal;
		}
		public void setDtVal(long dtVal) {
			this.dtVal = dtVal;
		}
		public long getDtFab() {
			return dtFab;
		}
		public void setDtFab(long dtFab) {
			this.dtFab = dtFab;
		}
		public double getSaldo(){
			return qtdSaldo;
		}
		public String getNumLote() {
			return numLote;
		}
		@Override
		public String toString() {
			return "LoteWMS [qtd=" + qtd + ", numLote=" + numLote + ", qtdSaldo=" + qtdSaldo + ", dtVal=" + dtVal + ", dtFab=" + dtFab + "]";
		}
	}
	
	public static class CabERP {
		/**
		 * processaSaida accepts only SAIDA and processaEntrada only ENTRADA in tipoNota.
		 */
		public static final int ENTRADA = -1;
		public static final int SAIDA = 1;
		
		private long nuNota;
		private int tipoNota;
		private List<ItemERP> itens = new ArrayList<DistribuidorLotes.ItemERP>();
		/**
		 * Highest sequence added through addItem; new items take maxSeq + 1.
		 */
		private long maxSeq = 0;
		
		public CabERP(long nuNota, int tipoNota) {
			this.nuNota = nuNota;
			this.tipoNota = tipoNota;
		}
		/**
		 * A codProd of 0 returns every item; the result is a new list, so adding items to the note
		 * while walking it does not affect the walk, although the items themselves are shared.
		 */
		private List<ItemERP> filtraItens(long codProd) {
			List<ItemERP> result = new ArrayList<DistribuidorLotes.ItemERP>();
			for (ItemERP item : itens) {
				if (codProd != 0 && item.codProd != codProd) {
					continue;
				}
				result.add(item);
			}
			// Largest qtdNeg first, comparing truncated int values, so both the template and
			// proximoItemDisponivel favour the largest items.
			Collections.sort(result, new Comparator<ItemERP>() {
				@Override
				public int compare(ItemERP o1, ItemERP o2) {
					return (int)o2.qtdNeg-(int)o1.qtdNeg;
				}
			});	
			return result;
		}
		public long getNunota() {
			return nuNota;
		}
		/**
		 * Returns the live list, so validacaoSaidaPosProcessamento and callers change the note
		 * itself through it.
		 */
		public List<ItemERP> todosItens() {
			return itens;
		}
		public List<ItemERP> todosItens(CollectionFilter<ItemERP> filter) {
			List<ItemERP> itens = new ArrayList<DistribuidorLotes.ItemERP>();
			for (ItemERP item : this.itens) {
				if (filter != null && !filter.acept(item)) {
					continue;
				}
				itens.add(item);
			}
			return itens;
		}
		/**
		 * Totals are recomputed on entry, and maxSeq follows the highest sequence seen.
		 */
		public void addItem(ItemERP item) {
			item.calculaTotais();
			itens.add(item);
			if (item.sequencia > maxSeq) {
				maxSeq = item.sequencia;
			}
		}
		public double getTotalLiq() {
			return getTotalLiq(null);
		}
		public double getTotalLiq(CollectionFilter<ItemERP> filter) {
			double result = 0;
			for (ItemERP item : itens) {
				if (filter != null && !filter.acept(item)) {
					continue;
				}
				result += (item.vlrTotal-item.vlrDesc);
			}
			// Only the net value is rounded to cents; getQtdTotal returns the raw sum.
			return round(result);
		}
		public double getQtdTotal() {
			return getQtdTotal(null);
		}
		public double getQtdTotal(CollectionFilter<ItemERP> filter) {
			double result = 0;
			for (ItemERP item : itens) {
				if (filter != null && !filter.acept(item)) {
					continue;
				}
				result += item.qtdNeg;
			}
			return result;
		}
		/**
		 * Each product must have one discount percentage and one unit price across its items,
		 * since split items copy them and the value check assumes they are uniform; Double is
		 * unboxed in the comparison, so values are compared, not references.
		 */
		private void validarValoresDiferentes() {
			Map<Long, Double> descPorProduto = new HashMap<Long, Double>();
			Map<Long, Double> vlrUnitPorProduto = new HashMap<Long, Double>();
			for (ItemERP item : itens) {
				Double d = descPorProduto.get(item.codProd);
				if (d == null) {
					descPorProduto.put(item.codProd, item.percDesc);
				} else if (d != item.percDesc) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02310", new IllegalStateException("Produto "+item.codProd+" com descontos diferentes no pedido"));
				}
				Double vlrUnit = vlrUnitPorProduto.get(item.codProd);
				if (vlrUnit == null) {
					vlrUnitPorProduto.put(item.codProd, item.vlrUnit);
					continue;
				} else if (vlrUnit != item.vlrUnit) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02311", new IllegalStateException("Produto "+item.codProd+" com vlr.unit\u00e1rios diferentes no pedido"));
				}
			}
		}
		/**
		 * controle starts as a single space in ItemERP, which trims to empty and therefore passes
		 * this check.
		 */
		private void validarLotesNaoVazios() {
			for (ItemERP item : itens) {
				if (item.controle != null && item.controle.trim().length() > 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02312", new IllegalStateException("Produto "+item.codProd+" j\u00e1 possui lote informado no pedido: [" + item.controle + "]"));
				}
			}
		}
		/**
		 * Clears qtdConferida so that only items cut during the current run carry a cut quantity.
		 */
		private void zerarCorte() {
			for (ItemERP item : itens) {
				item.qtdConferida = 0;
			}
		}
		/**
		 * Removes flagged items first so that the totals below see the final note; every item left
		 * under SEM_LOTE must be cut in full.
		 */
		private void validacaoSaidaPosProcessamento(double qtdNegAnt, double vlrTotLiqAnt) {
			Iterator<ItemERP> ite = todosItens().iterator();
			while (ite.hasNext()) {
				ItemERP item = ite.next();
				if (item.remover) {
					ite.remove();
					continue;
				} else if (LoteWMS.SEM_LOTE.equals(item.controle) && item.qtdConferida < item.qtdNeg) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02313", new IllegalStateException("Produto "+item.codProd+" com qtd.Corte menor que qtd.Neg em item sem lote ("+LoteWMS.SEM_LOTE+"): qtdNeg=" + item.qtdNeg + ", qtdCorte="+item.qtdConferida));
				}				
			}
			// Exact double comparison: the quantity must be kept in full, with no tolerance.
			if (qtdNegAnt != getQtdTotal()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02314", new IllegalStateException("Qtd. total de produtos diferente ap\u00f3s distribui\u00e7\u00e3o de lotes: Antes="+qtdNegAnt + ", depois=" + getQtdTotal()));
			}
			double novoVlrTotLiq = getTotalLiq();
			// The tolerance is 0.05 per remaining item. Example: with 4 items, a difference of
			// 0.16 gives 0.04 and passes, while 0.24 gives 0.06 and throws.
			if (vlrTotLiqAnt != novoVlrTotLiq) {
				// diferença no valor liquido maior que R$ 0,05 por item é erro
				if (Math.abs(vlrTotLiqAnt - novoVlrTotLiq) / itens.size() > 0.05) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02315", new IllegalStateException("Valor liquido total do pedido diferente ap\u00f3s distribui\u00e7\u00e3o de lotes: Antes="+vlrTotLiqAnt + ", depois=" + novoVlrTotLiq));
				}
			}
		}
		/**
		 * Same checks as the outbound version, but limited to done items, and nothing is removed
		 * from the list; the per-item tolerance still divides by every item, done or not.
		 */
		private void validacaoEntradaPosProcessamento(double qtdNegAnt, double vlrTotLiqAnt) {
			CollectionFilter<ItemERP> onlyDoneFilter = new CollectionFilter<DistribuidorLotes.ItemERP>() {
				@Override
				public boolean acept(ItemERP o) {
					return o.done;
				}
			};
			double novaQtdNeg = getQtdTotal(onlyDoneFilter);
			if (qtdNegAnt != novaQtdNeg) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02316", new IllegalStateException("Qtd. total de produtos diferente ap\u00f3s distribui\u00e7\u00e3o de lotes: Antes="+qtdNegAnt + ", depois=" + novaQtdNeg));
			}
			double novoVlrTotLiq = getTotalLiq(onlyDoneFilter);
			if (vlrTotLiqAnt != novoVlrTotLiq) {
				// diferença no valor liquido maior que R$ 0,05 por item é erro
				if (Math.abs(vlrTotLiqAnt - novoVlrTotLiq) / itens.size() > 0.05) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02317", new IllegalStateException("Valor liquido total da nota diferente ap\u00f3s distribui\u00e7\u00e3o de lotes: Antes="+vlrTotLiqAnt + ", depois=" + novoVlrTotLiq));
				}
			}
		}
		@Override
		public String toString() {
			return "CabERP [nuNota=" + nuNota + ", tipoNota=" + tipoNota + ", itens=" + itens + ", maxSeq=" + maxSeq + "]";
		}
		
	}
	
	/**
	 * One liberation record for a product and event, holding requested, released and limit values
	 * that are summed and re-spread by DistribuidorLotes.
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
		/**
		 * Quantity the summed values refer to; tratarLiberacoes fills it in and
		 * distribuirLiberacoes divides by it to get per-unit values.
		 */
		private double qtdNegLib;
		
		private LiberacaoItem() {}
		
		/**
		 * Copies only the product, event, liberation date, note, requested and released values and
		 * the two user codes; distribuirLiberacoes then sets the values again, including
		 * vlrLimite.
		 */
		public LiberacaoItem buildClone() {
			LiberacaoItem r = new LiberacaoItem();
			r.codEvento 		= this.codEvento ;
			r.codProd   		= this.codProd   ;
			r.dhLib             = this.dhLib     ;
			r.obs       		= this.obs       ;
			r.vlrSolicitado  	= this.vlrSolicitado;
			r.vlrLiberado  		= this.vlrLiberado  ;
			r.codUsuLiberador  	= this.codUsuLiberador  ;
			r.codUsuSolicitante = this.codUsuSolicitante  ;
			return r;
		}

		public String toString(){
			StringBuilder buf = new StringBuilder();
			buf.append("codProd:").append(this.codProd);
			buf.append(", codEvento:").append(this.codEvento);
			buf.append(", vlrSolicitado:").append(this.vlrSolicitado);
			buf.append(", vlrLiberado:").append(this.vlrLiberado);
			return buf.toString();
		}
		public LiberacaoItem(long codProd, int codEvento) {
			super();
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
	 * Note line handled by the distribution: quantity, lot code (controle), cut quantity
	 * (qtdConferida), prices and local, plus the flags the processing sets.
	 */
	public static class ItemERP {
		private long sequencia;
		private long codProd;
		/**
		 * A single space means no lot yet; both flows test controle.trim() for emptiness.
		 */
		private String controle = " ";
		private double qtdNeg;
		private double qtdConferida;
		private double vlrUnit;
		private double vlrTotal;
		private double percDesc;
		private double vlrDesc;
		private long codLocal;
		/**
		 * Set to false only for items cut under SEM_LOTE during outbound processing.
		 */
		private boolean pendente = true;
		private String descrProd;
		/**
		 * isNew marks items created during distribution, remover marks items to drop, and done
		 * marks items that got a final lot and quantity.
		 */
		private boolean isNew;
		private boolean remover;
		private boolean done;
		private List<LiberacaoItem> liberacoes = new ArrayList<LiberacaoItem>();
		
		private ItemERP() {
		}
		public boolean isDone() {
			return done;
		}
		/**
		 * Leaves isNew, remover, done and the liberation list at their defaults, so a clone starts
		 * not done and with no liberations; callers set isNew and the sequence themselves.
		 */
		private ItemERP buildClone() {
			ItemERP r = new ItemERP();
			r.codProd 		= this.codProd   ;
			r.controle      = this.controle  ;
			r.qtdNeg        = this.qtdNeg    ;
			r.qtdConferida  = this.qtdConferida;
			r.vlrUnit       = this.vlrUnit   ;
			r.vlrTotal      = this.vlrTotal  ;
			r.percDesc      = this.percDesc  ;
			r.vlrDesc       = this.vlrDesc   ;
			r.codLocal      = this.codLocal  ;
			r.pendente       = this.pendente ;
			r.descrProd       = this.descrProd ;
			r.sequencia       = this.sequencia;
			return r;
		}
		public void addLiberacao(LiberacaoItem lib){
			liberacoes.add(lib);
		}
		public List<LiberacaoItem> getLiberacoes() {
			return liberacoes;
		}
		/**
		 * vlrTotal is unit price times quantity rounded to cents, and vlrDesc is that total times
		 * percDesc / 100, also rounded. Example: 2.5 x 3 = 7.50, and a 10% discount gives 0.75.
		 */
		public void calculaTotais() {
			BigDecimal vt = BigDecimal.valueOf(vlrUnit).multiply(BigDecimal.valueOf(qtdNeg)).setScale(2, RoundingMode.HALF_UP);
			vlrTotal = vt.doubleValue();
			vlrDesc = vt.multiply(BigDecimal.valueOf(percDesc), mathCtx).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP).doubleValue();
		}
		public String toString(){
			StringBuilder buf = new StringBuilder();
			buf.append("seq: ").append(sequencia).append(isNew ? "*" : "").append(remover ? "(-)" : "");
			buf.append(" ,codProd: ").append(codProd);
			buf.append(" ,desc: ").append(descrProd);
			buf.append(" ,controle: ").append(controle);
			buf.append(" ,qtdNeg: ").append(qtdNeg    );
			buf.append(" ,qtdConferida: ").append(qtdConferida);
			buf.append(" ,vlrUnit: ").append(vlrUnit   );
			buf.append(" ,vlrTotal: ").append(vlrTotal   );
			buf.append(" ,percDesc: ").append(percDesc   );
			buf.append(" ,vlrDesc: ").append(vlrDesc   );
			buf.append(" ,codLocal: ").append(codLocal   );
			buf.append(" ,pendente: ").append(pendente   );
			return buf.toString();
		}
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
		
	}
	
	//@formatter:on	
	public void setCodLocalWms(long codLocalWms) {
		this.codLocalWms = codLocalWms;
	}

	public void setCodLocalDivergenciaAvaria(long codLocalDivergenciaAvaria) {
		this.codLocalDivergenciaAvaria = codLocalDivergenciaAvaria;
	}

	/**
	 * Per-lot tally for one inbound product: how much the note asked for (qtdNota) against how
	 * much the WMS received (qtdWMS).
	 */
	private static class ResumoFalta {
		double qtdNota;
		double qtdWMS;
		String numLote;

		ResumoFalta(String numLote) {
			this.numLote = numLote;
		}

		/**
		 * Positive when less was received than the note asked for; zero or negative lots are
		 * skipped when the shortage is spread.
		 */
		private double getFalta() {
			return qtdNota - qtdWMS;
		}
	}

	/**
	 * Ao distribuir os itens do WMS, caso a falta não possa ser distribuída entre os lotes da nota, por padrão é
	 * lançado erro. Se o atributo aceitaFaltaEntradas for true, o saldo não distribuído vai para o lote que o atributo
	 * loteDivergencia indicar (padrão 9999).
	 *
	 * @param aceitaFaltaEntradas
	 */
	public void setAceitaFaltaEntradas(boolean aceitaFaltaEntradas) {
		this.aceitaFaltaEntradas = aceitaFaltaEntradas;
	}

	/**
	 * Lote para o saldo não distribuido pelo método processaEntrada
	 *
	 * @param loteDivergencia
	 */
	public void setLoteDivergencia(String loteDivergencia) {
		this.loteDivergencia = loteDivergencia;
	}

}
