package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.jdom.Element;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

	private void addItensTo(Element infNfe) throws Exception,SQLException {
		// Counters are reset on each call so a new note starts from zero.
		infTmpXmlNFe.acumQtdeNeg = 0;
		numeroItem = 0; // indica o numero de sequencia do produto na NOTA
		difOutrosNotaImportacao = BigDecimal.ZERO;

		TreeSet<Integer> cfops = new TreeSet<Integer>();

		// resultset para percorrer os itens
		rsetTGFITE = queTGFITE.executeQuery();
		confirmouDescontoGrandesCargas = confirmaDescontoGrandesCargas();

		processandoUltimoItemAgrupado = false;
		totalVOutrosItens = BigDecimal.ZERO;
		totalVStIpi = BigDecimal.ZERO;
		impostosRetidos = new ImpostosRetidos();
		impostosNaoRetidos = new ImpostosNaoRetidos();
		listaTributacoes = new ArrayList<Integer>();
		printDebug(String.format("nunota: %S, agruparProdutosNfe %S",rsetTGFCAB.getBigDecimal("NUNOTA"),agruparProdutosNfe),true);
		if (agruparProdutosNfe) {
			Collection<ProdutoAgrupadoHelper.ProdutoAgrupado> produtosAgrupados = ProdutoAgrupadoHelper.getProdutosAgrupados(rsetTGFITE,confirmouDescontoGrandesCargas);
			Iterator<ProdutoAgrupadoHelper.ProdutoAgrupado> iteProd = produtosAgrupados.iterator();
			
			while (iteProd.hasNext()) {
				ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada = iteProd.next();
				this.iteAgrupada = iteAgrupada;
				processandoUltimoItemAgrupado = !iteProd.hasNext();
				Map<String, ImpostoItem> impostoAgrupadoIncidencia = new HashMap<String, ImpostoItem>();
				Map<String, ImpostoItem> impostoAgrupado = new HashMap<String, ImpostoItem>();
				BigDecimal sequencia = iteAgrupada.getBigDecimal("SEQUENCIA");
				// junta os impostos das sequencias agrupadas na sequencia do produto agrupado, somando os de mesma chave
				Iterator<ImpostoItem> ite = tgfDinMemDS.rows.iterator();
				while (ite.hasNext()) {
					ImpostoItem imposto = ite.next();
					// The key is the group's SEQUENCIA concatenated with the tax's grouping key,
					// so only taxes of the same kind inside the same grouped product are summed.
					// Taxes with codIncidencia -1 use a separate map and are never merged with the
					// others.
					String chave = sequencia + imposto.getChaveAgrupamento();
					if (imposto.codIncidencia == -1) {
						if (iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							// Rows are renumbered to the group's sequence so that the per-sequence
							// selects in processaItensNota and getTotalPIS_COFINS find them.
							imposto.sequenciaItem = sequencia.intValue();
							if (impostoAgrupadoIncidencia.containsKey(chave)) {
								somarValoresImposto(impostoAgrupadoIncidencia.get(chave), imposto);
								// The first row seen for a key stays in tgfDinMemDS and
								// accumulates the rest. Later rows are removed through the
								// iterator so the underlying collection is not modified behind it.
								ite.remove();
							} else {
								impostoAgrupadoIncidencia.put(chave, imposto);
							}
						}
					} else {
						if (iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if (impostoAgrupado.containsKey(chave)) {
								somarValoresImposto(impostoAgrupado.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupado.put(chave, imposto);
							}
						}
					}
				}
				listaTributacoes.add(iteAgrupada.getInt("CODTRIB"));

				processaItensNota(infNfe, cfops);

			}
		} else {
			
			ProdutoAgrupadoHelper.InfoTotalProdutos infoTotProd = new ProdutoAgrupadoHelper.InfoTotalProdutos();
			
			ResultSet rset = null;
			try {
				queTotIte.setNamedParameter("NUNOTA",rsetTGFCAB.getBigDecimal("NUNOTA"));
				rset = queTotIte.executeQuery();
				// With no totals row, infoTotProd keeps its initial values.
				if (rset.next()) {
					infoTotProd.setVlrDescProdutos(rset.getBigDecimal("TOTALDESC"));
					infoTotProd.setVlrTotProdutos(rset.getBigDecimal("TOTALITE"));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
			
			// The cursor is advanced before the current item is processed, so the last-item flag
			// is already true while the final row is handled. For this reason iteAgrupada is built
			// from the current row before the advance.
			boolean temItens = rsetTGFITE.next();
			while (temItens) {
				iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rsetTGFITE);
				iteAgrupada.addSequenciaLista(iteAgrupada.getInt("SEQUENCIA"));
				iteAgrupada.setInfoTotalProdutos(infoTotProd);
				listaTributacoes.add(iteAgrupada.getInt("CODTRIB"));
				temItens = rsetTGFITE.next();
				if (!temItens)
					processandoUltimoItemAgrupado = true;
				processaItensNota(infNfe, cfops);
			}
		}
	}
	
	/**
	 * Only these amounts are summed. Every other field keeps the value of the first row.
	 */
	private void somarValoresImposto(ImpostoItem original, ImpostoItem newImposto){
		original.base += newImposto.base;
		original.baseReduzida += newImposto.baseReduzida;
		original.VLRREPRED += newImposto.VLRREPRED;
		original.pauta += newImposto.pauta;
		original.valor += newImposto.valor;
		original.vlrDifalDest += newImposto.vlrDifalDest;
		original.vlrDifalRem += newImposto.vlrDifalRem;
		original.vlrFcp += newImposto.vlrFcp;
		original.baseDifal += newImposto.baseDifal;
		original.baseFcp += newImposto.baseFcp;
		original.baseFCPInterno += newImposto.baseFCPInterno;
		original.vlrFCPInterno += newImposto.vlrFCPInterno;
		original.valorDeson += newImposto.valorDeson;
	}

	private void processaItensNota(final Element infNfe, final TreeSet<Integer> cfops) throws Exception {
		produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", iteAgrupada.getBigDecimal("CODPROD"));

		// numeroItem is incremented only when det is built, so 0 here means the first item.
		if (numeroItem == 0) {
			baseStANTPrimeiroItem = iteAgrupada.getDouble("BASESTANT");
		}

		if (iteAgrupada.getInt("CODCFO") > 0)
			cfops.add(iteAgrupada.getInt("CODCFO"));

		// repassa o uso do produto para os impostos do item
		final int seqItem = iteAgrupada.getInt("SEQUENCIA");
		final String usoProdITE = iteAgrupada.getString("USOPROD");
		// The item's USOPROD is copied to every tax row carrying this sequence.
		tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			public boolean aceptRow(ImpostoItem row) {
				return row.sequenciaItem == seqItem;
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			public boolean doOperation(ImpostoItem row) {
				row.usoProduto = usoProdITE;
				return true;
			}

			public Object getResult() {
				return null;
			}
		});
		// carrega todos os totais
		atualizaTotaisItens();
		obsPadraoItensNota.add(iteAgrupada.getInt("CODOBSPADRAO"));

		// impostos
		prepararItemDaNota();

		Element det = new Element("det");
		// nItem is numbered from 1 in processing order.
		XMLUtils.setAttibuteValue(det, "nItem", ++numeroItem);

		det.addContent(gerarDadosDoProduto());
		det.addContent(gerarImposto(produtoVO));

		Element infAdicDoProduto = gerarInformacoesAdicionaisProduto();
		if (infAdicDoProduto != null)
			det.addContent(infAdicDoProduto);
		// These are added to infNfe before this item's det.
		addAssinanteTo(infNfe);
		addSubTo(infNfe);
		
		infNfe.addContent(det);
		infTmpXmlNFe.acumQtdeNeg += infTmpXmlNFe.qtdNeg;

		// An open transaction is reused. Otherwise a session is opened just for this update and
		// closed even if the update fails.
		if(JapeSession.getCurrentSession() != null && JapeSession.getCurrentSession().hasTransaction()){
			updateSeqFiscalItem(iteAgrupada, agruparProdutosNfe);
		} else {
			
			JapeSession.SessionHandle hnd = null;
			try{
				hnd = JapeSession.open();
				
				hnd.execWithTX(new JapeSession.TXBlock(){
					
					public void doWithTx() throws Exception {
						updateSeqFiscalItem(iteAgrupada, agruparProdutosNfe);
					};
					
				});
			}finally{
				JapeSession.close(hnd);
			}
		}

	}

	private Element gerarObservacaoItem(int codObsPadrao, String observacao) throws Exception {
		Element obsItem = new Element("obsItem");
		Boolean existeObs = false;

		if (paramENVOBSPADNFE && utilizaNovaConfigNTV110V130 && paramGERATAGOBSITEM) {

			if (!"".equals(StringUtils.getNullAsEmpty(observacao))) {
				existeObs = true;
				// Truncation happens before special characters are removed, so xTexto can end up
				// shorter still.
				String texto = observacao.length() > 60 ? observacao.substring(0, 59) : observacao;
				Element obsCont = new Element("obsCont");
				obsCont.setAttribute("xCampo", "OBSERVACAO");
				XMLUtils.addContentElement(obsCont, "xTexto", NFeUtils.removeCaracteresEspeciais(texto));
				obsItem.addContent(obsCont);
			}
			
			if (codObsPadrao != 0) {
				DynamicVO observacaoNFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
					new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });
				String texto = observacaoNFVO.asString("OBSERVACAO").length() > 60 ? observacaoNFVO.asString("OBSERVACAO").substring(0, 59) : observacaoNFVO.asString("OBSERVACAO");
				Element obsFisco = new Element("obsFisco");
				obsFisco.setAttribute("xCampo", "CODOBSPADRAO");
				XMLUtils.addContentElement(obsFisco, "xTexto", NFeUtils.removeCaracteresEspeciais(texto));
				// Once the free-text observation set existeObs, an empty standard observation
				// still adds its obsFisco.
				existeObs = !"".equals(observacaoNFVO.asString("OBSERVACAO")) || existeObs;
				obsItem.addContent(obsFisco);
			}
		}

		return (existeObs) ? obsItem : null;
	}

	private boolean confirmaDescontoGrandesCargas() throws Exception {
		if (!paramUSADESCGRDCAR)
			return false;

		String tipoMovimento = rsetTGFCAB.getString("TIPMOV");
		int numeroNota = 0;

		// Type "P" checks its own note, type "V" looks up the related note, and any other type is
		// never confirmed.
		if ("P".equals(tipoMovimento)) {
			numeroNota = rsetTGFCAB.getInt("NUNOTA");
		} else if ("V".equals(tipoMovimento)) {
			ResultSet rsetGrandesCargas = null;
			try {
				queGrandesCargas.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
				rsetGrandesCargas = queGrandesCargas.executeQuery();

				if (rsetGrandesCargas.next()) {
					numeroNota = rsetGrandesCargas.getInt("NUNOTA");
				}
			} finally {
				JdbcUtils.closeResultSet(rsetGrandesCargas);
			}
		}

		if (numeroNota > 0) {
			ResultSet rsetTGFDCG = null;
			try {
				queTGFDGC.setNamedParameter("NUNOTA", numeroNota);
				queTGFDGC.setNamedParameter("SEQUENCIA", 0);
				rsetTGFDCG = queTGFDGC.executeQuery();

				if (rsetTGFDCG.next()) {
					// Confirmation needs interest above zero and CONFIRMADO = "S". With no row,
					// the result is false.
					return (totaisItens.juros > 0) && ("S".equals(rsetTGFDCG.getString("CONFIRMADO")));
				}
			} finally {
				JdbcUtils.closeResultSet(rsetTGFDCG);
			}
		}

		return false;
	}
	
	private void addTotalTo(Element infNfe) throws Exception {
		
		Element total = new Element("total");
		TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(0);
		
		double totalProdutos = 0;
		double totalDescontos = 0;
		
		// Interest is added to both products and discounts so it does not change the net. With
		// produtos 1000 and juros 50, vProd is 1050 and vDesc includes the 50.
		if (confirmouDescontoGrandesCargas) {
			totalProdutos = totaisItens.produtos + totaisItens.juros;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue()
						+ rsetTGFCAB.getDouble("VLRDESCSERV") + totaisItens.descontos + totaisItens.juros;
		} else if (temValorLiquidoItemNfe) {
			totalProdutos = totaisItens.produtos - totaisItens.descontos - (BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue() - totaisItens.totalRepRedDesoneracao) 
					- rsetTGFCAB.getDouble("VLRDESCSERV") - (paramVLRPRODSEMPIS && parceiroTemSuframa ? totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS : 0)
					- totaisItens.totalINSSRetido;
			
			// This changes servIssQn itself, and line 300 subtracts servIssQn from vProd in every
			// branch. Running this method twice would subtract descontosServ twice.
			totaisItens.servIssQn -= totaisItens.descontosServ;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + totaisItens.totalRepRedDesoneracaoDesc;
		} else {
			totalProdutos = totaisItens.produtos;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + BigDecimalUtil.getValueOrZero(resumoTGFDIN.totalVlrRepRed).doubleValue() - totaisItens.totalRepRedDesoneracaoDesc
					+ rsetTGFCAB.getDouble("VLRDESCSERV") + totaisItens.descontos + totaisItens.totalDescontoNegativoComRepasse;
		}

		totalDescontos += resumoTGFDIN.totalVlrDesonPisCofins.doubleValue();
		totalProdutos -= totaisItens.servIssQn;

		XMLUtils.addContentElement(total, "vProd", dfValor2_en.format(totalProdutos));
		addIcmsTotalTo(total);
		XMLUtils.addContentElement(total, "vCOFINS", dfValor2_en.format(totalPIS_COFINS.COFINS));
		XMLUtils.addContentElement(total, "vPIS", dfValor2_en.format(totalPIS_COFINS.PIS));
		XMLUtils.addContentElement(total, "vFUNTTEL", dfValor2_en.format(totaisItens.totalVlrFuntel));
		XMLUtils.addContentElement(total, "vFUST", dfValor2_en.format(totaisItens.totalVlrFust));
		addRetTribTo(total);
		XMLUtils.addContentElement(total, "vDesc", dfValor2_en.format(totalDescontos));
		addOutrasDespesasAcessorias(total);
		addValorNota(total);

		infNfe.addContent(total);
	}

	private void addValorNota(Element total) throws Exception {
		this.valorTotalNota = rsetTGFCAB.getDouble("VLRNOTA");
		
		if (somaImpRetVlrNota()) {
			// Retained PIS, COFINS, IRRF and CSLL are added back on top of VLRNOTA.
			this.valorTotalNota += impostosRetidos.totPis + impostosRetidos.totCofins + impostosRetidos.totIrf + impostosRetidos.totCsll;
		}
		
		XMLUtils.addContentElement(total, "vNF", dfValor2_en.format(valorTotalNota));
	}

	private void addOutrasDespesasAcessorias(Element total) throws SQLException {
		BigDecimal impostosItem = calculaImpostosItem();
		
		// The packaging value counts only when TIPIPIEMB is "I".
		double outrasDespesas = rsetTGFCAB.getDouble("VLRDESTAQUE") + rsetTGFCAB.getDouble("VLRJURO") + ("I".equals(rsetTGFCAB.getString("TIPIPIEMB")) ? rsetTGFCAB.getDouble("VLREMB") : 0);

		// The item taxes are removed only when they are smaller, so vOutro does not go negative.
		// With 100 and 30 the result is 70; with 100 and 120 it stays 100.
		if ("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA")) && outrasDespesas > impostosItem.doubleValue()) {
			outrasDespesas = outrasDespesas - impostosItem.doubleValue();
		}

		// This uses >=, so equal values leave zero.
		if ("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA")) && paramVlrOutroNotaSemICMS && outrasDespesas >= ((totaisItens.acumVlrIcms + totaisItens.totalIcmsFcpInterno))) {
			outrasDespesas -= ((totaisItens.acumVlrIcms + totaisItens.totalIcmsFcpInterno));
		}

		if ("S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEST")) || "S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEIPI"))) {
			outrasDespesas += BigDecimalUtil.getValueOrZero(totalVStIpi).doubleValue();
		}

		XMLUtils.addContentElement(total, "vOutro", dfValor2_en.format(BigDecimalUtil.getRounded(outrasDespesas, 2)));
	}

	private void addRetTribTo(Element total) throws Exception {
		Element vRetTribTot = new Element("vRetTribTot");
		XMLUtils.addContentElement(vRetTribTot, "vRetPIS", dfValor2_en.format(impostosRetidos.totPis));
		XMLUtils.addContentElement(vRetTribTot, "vRetCofins", dfValor2_en.format(impostosRetidos.totCofins));
		XMLUtils.addContentElement(vRetTribTot, "vRetCSLL", dfValor2_en.format(impostosRetidos.totCsll));
		XMLUtils.addContentElement(vRetTribTot, "vIRRF", dfValor2_en.format(impostosRetidos.totIrf));

		total.addContent(vRetTribTot);
	}

	private void atualizaTotaisItens() throws Exception {

		// === dados ITE

		String usoProd    = iteAgrupada.getString("USOPROD");
		int seq 	      = iteAgrupada.getInt("SEQUENCIA");
		boolean somouProduto = false;
		
		// "D" items are left out when tipoImpItensNota is 0, and kit sequences are left out when
		// it is 2. Only positive discounts are summed.
		if (!((tipoImpItensNota == 0) && "D".equals(usoProd)) && !((tipoImpItensNota == 2) && ehKit(seq))) {
			
			totaisItens.produtos += iteAgrupada.getDouble("VLRTOT");
			somouProduto = true;
			
			if (iteAgrupada.getDouble("VLRDESC") > 0) {
				totaisItens.descontos += iteAgrupada.getDouble("VLRDESC");
			}
			if (tgfiteTemVlrJuros) {
				totaisItens.juros += iteAgrupada.getDouble("VLRJUROS");
			}

			totaisItens.pesoBruto += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOBRUTO");
			totaisItens.pesoLiquido += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOLIQ");
		}

		// Service items may also be counted in produtos above, which the flag records.
		if (("S".equals(usoProd)) && !((tipoImpItensNota == 2) && ehKit(seq))) {
			totaisItens.servicos += iteAgrupada.getDouble("VLRTOT");
			totaisItens.descontosServ += iteAgrupada.getDouble("VLRDESC");
			if (somouProduto)
				totaisItens.temTotalServicoComTotalProduto = true;
		}
	}

	private TotalPIS_COFINS getTotalPIS_COFINS(final int seqItem) {
		// soma PIS (6) e COFINS (7) sem incidencia, ignorando os CSTs listados
		return (TotalPIS_COFINS) tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			public boolean aceptRow(ImpostoItem row) {
				// seqItem 0 sums every item of the note, which is how addTotalTo calls this.
				boolean acept = (seqItem == 0 || row.sequenciaItem == seqItem) && row.codIncidencia == -1 && ((row.codigoImposto == 6) || (row.codigoImposto == 7));
				// The dots delimit whole CST values, so CSTs 4, 6, 7, 8 and 9 are skipped. CST 49
				// gives ".49.", which is not found, so that row is summed.
				return acept && (".4.6.7.8.9.".indexOf("." + row.CST + ".") == -1);
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			TotalPIS_COFINS total = new TotalPIS_COFINS();

			public boolean doOperation(ImpostoItem row) {
				if (row.codigoImposto == 6) {
					total.PIS += row.valor;
				} else {
					total.COFINS += row.valor;
				}
				return true;
			}

			public Object getResult() {
				return total;
			}
		});
	}

}
