package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.VolumeAlternativoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ProdutoEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;

/**
 * Replenishes picking addresses from other storage addresses. paramReabastecerEstMinZero changes
 * both when replenishment starts and how source minimums are checked.
 */
public class WmsHelper implements IWmsHelper {
	private boolean paramReabastecerEstMinZero;
	private boolean paramPriorizaPickingReabastecimento;

    @Override
	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO, EstoqueEnderecoVO estReceptorVO, EnderecoArmazenagemVO enderecoVO, String controle, BigDecimal codUsu, boolean recuperacaoAvaria, BigDecimal qtdNecessAbastecer, boolean checarNecessidadeReabastecimento) throws Exception {
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		Collection<ItemTarefaVO> itensTarefasReabastecimento = new ArrayList<ItemTarefaVO>();
		/* O endereço precisa estar ativo, com o flag picking marcado e sem proibir o produto */
		if(!"S".equals(enderecoVO.getATIVO()) || !"S".equals(enderecoVO.getPICKING()) || !"N".equals(enderecoVO.getPROIBIRPRODUTO())) {
			return itensTarefasReabastecimento;
		}
		// Recovery and calls with checarNecessidadeReabastecimento off skip the need check.
		if((recuperacaoAvaria) || (!checarNecessidadeReabastecimento) || (necessitaReabastecimento(estReceptorVO, this.paramReabastecerEstMinZero))) {
			BigDecimal qtdNecessAbastecerVolPad = BigDecimal.ZERO;
			//Passa a necessidade de abastecer para a unidade padrão.
			if(recuperacaoAvaria && !produtoVO.getCODVOL().equals(estReceptorVO.getCODVOL())) {
				// In recovery the informed need comes in the receptor's unit and is converted to
				// the product's standard unit.
				qtdNecessAbastecerVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdNecessAbastecer, estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
			}else {
				qtdNecessAbastecerVolPad = qtdNecessAbastecer;
			}
			String maiorUnidadeVolume = buscaMaiorUnidadeVolume(produtoVO);
			// Falls back to the receptor's unit when the product has no larger unit.
			maiorUnidadeVolume = maiorUnidadeVolume == null ? estReceptorVO.getCODVOL() : maiorUnidadeVolume;

			EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEstoque(estReceptorVO);
			// Zero means no guarantee address, so no exclusion is added.
			BigDecimal codEndGarantia = getWmsEnderecoGarantia(enderecoVO.getCODEMP());

			try {
				// Without a ProdutoEndereco row for the receptor, the outer catch ends the method
				// and returns the list as it stands.
				ProdutoEnderecoVO tgwExpReceptorVO = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[]{estReceptorVO.getCODEND(), estReceptorVO.getCODPROD(), controle}, ProdutoEnderecoVO.class);
				//Atualizar para o estMaxVolPad na conversao para a unidade padrao do produto
				BigDecimal estMaxVolPad = null;
				if(recuperacaoAvaria) {
					//Na recuperação, o máximo cobre ao menos a necessidade somada ao estoque atual.
					estMaxVolPad = qtdNecessAbastecerVolPad.add(estReceptorVO.getESTOQUEVOLPAD()).max(tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD"));
				}else {
					estMaxVolPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD");
				}
				Collection<ItemTarefaVO> itensTarefasEmTransito = getTarefasEmTransito(estPK);
				// verifica as saídas pendentes em tarefas em aberto.
				BigDecimal qtdSaidasEmTransito = BigDecimal.ZERO;
				Iterator<ItemTarefaVO> ite = itensTarefasEmTransito.iterator();
				while(ite.hasNext()) {
					ItemTarefaVO itemTarefaVO = ite.next();
					qtdSaidasEmTransito = qtdSaidasEmTransito.add(itemTarefaVO.getQTDORIG());
				}
				//estoque atual menos as saídas em trânsito.
				BigDecimal estoqueVolPad = estReceptorVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdSaidasEmTransito);
				// Keeps the starting stock, so estoqueVolPad minus estoqueVolPadOrig is what this
				// call has already planned. Example: start 10, items for 6 planned gives 16, so a
				// recovery need of 20 still lacks 14.
				BigDecimal estoqueVolPadOrig = estoqueVolPad;
				TarefaVO tarefaVO = (TarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa", TarefaVO.class);
				tarefaVO.setSITUACAO("A");

				if(recuperacaoAvaria) {
					tarefaVO.setCODTAREFA(BigDecimal.valueOf(15));//Reabastecimento Recuperação Avaria
					// PRIORIDADE
					BigDecimal paramPrioridadeReabastecimento = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.prioridade.tarefas.reabastecimento.recuperacao.divergencia"));
					// Zero leaves the task's default priority.
					if(paramPrioridadeReabastecimento.intValue() != 0) {
						tarefaVO.setPRIORIDADE(paramPrioridadeReabastecimento);
					}
				} else {
					tarefaVO.setCODTAREFA(BigDecimal.valueOf(4));//Reabastecimento Corretivo
				}

				// Products with shelf life are sourced by expiry, leaving out stock outside the
				// shipping period.
				boolean usaDtVal = produtoVO.asInt("SHELFLIFE") > 0;
				boolean ehPickingIntermediario = "S".equals(((DynamicVO) estReceptorVO.getEnderecoArmazenagem()).asString("PICKINGINTERMEDIARIO"));
				int estrategiaOrdenacao = MGECoreParameter.getParameterAsInt("com.tipo.estrategia.reabastecimento.corretivo");
				// Used for shelf-life products or when picking sources are preferred; other
				// products go to the largest-unit path.
				if(usaDtVal || this.paramPriorizaPickingReabastecimento) {
					Collection<?> unidadesProduto = buscaUnidades(produtoVO.getCODPROD(), dwfEntityFacade);
					List<EstoqueEnderecoVO> estoquesDisponiveis = new ArrayList<EstoqueEnderecoVO>();
					Map<String, List<EstoqueEnderecoVO>> estoquesDisponiveisPorVolume = new HashMap<String, List<EstoqueEnderecoVO>>();
					StringBuffer estSql = new StringBuffer();
					estSql.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
					estSql.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
					estSql.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
					estSql.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
					estSql.append("this.CODPROD = ? AND ");
					estSql.append("this.CONTROLE = ? AND ");
					// Only fragmentable addresses with at least one free unit in their own volume.
					estSql.append("(this.ESTOQUE - this.SAIDASPEND >= 1 AND EnderecoArmazenagem->FRAGMENTAEST = 'S') AND ");
					estSql.append("this.CODVOL = ? AND ");
					estSql.append("this.CODEMP = ? AND ");
					// Excludes the company's damage, divergence, loss and surplus addresses as
					// sources.
					estSql.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
					// In this path the controlled-stock filter applies only to recovery into an
					// intermediate picking. The other paths apply it for any intermediate picking.
					if((recuperacaoAvaria) && (ehPickingIntermediario)) {
						estSql.append(" AND ").append(WmsHelper.getFiltroEstoqueControlado());
					}
					if(codEndGarantia.intValue() != 0) {
						estSql.append(" AND this.CODEND <> ").append(codEndGarantia);
					}
					boolean temUNPad = false;
					//Busca os estoques disponíveis em cada unidade de volume do produto.
					FinderWrapper fw = new FinderWrapper("EstoqueEndereco", estSql.toString(), new Object[]{produtoVO.getCODPROD(), controle, null, enderecoVO.getCODEMP()});
					if(estrategiaOrdenacao == 1) {
						fw.setOrderBy("ESTOQUEVOLPAD");
					}
					Iterator<?> ite2 = unidadesProduto.iterator();
					while(ite2.hasNext()) {
						VolumeAlternativoVO voaVO = (VolumeAlternativoVO) ite2.next();
						// Records whether the standard unit is among the product's units. If it is
						// not, it is queried separately below, but only when shelf life applies.
						temUNPad = (temUNPad) || (produtoVO.asString("CODVOL").equals(voaVO.getCODVOL()));
						fw.getValues()[2] = voaVO.getCODVOL();
						Collection<EstoqueEnderecoVO> ests = dwfEntityFacade.findByDynamicFinderAsVO(fw, EstoqueEnderecoVO.class);
						if(!estoquesDisponiveisPorVolume.containsKey(voaVO.getCODVOL())) {
							estoquesDisponiveisPorVolume.put(voaVO.getCODVOL(), new ArrayList<EstoqueEnderecoVO>());
						}
						estoquesDisponiveisPorVolume.get(voaVO.getCODVOL()).addAll(ests);
					}
					// HashMap order is not defined, so without the FEFO sort the order across
					// units is arbitrary. The ESTOQUEVOLPAD ordering only holds within one unit.
					for(Map.Entry<String, List<EstoqueEnderecoVO>> ests : estoquesDisponiveisPorVolume.entrySet()) {
						estoquesDisponiveis.addAll(ests.getValue());
					}
					if(usaDtVal) {
						if(!temUNPad) {
							fw.getValues()[2] = produtoVO.getCODVOL();
							estoquesDisponiveis.addAll(dwfEntityFacade.findByDynamicFinderAsVO(fw, EstoqueEnderecoVO.class));
						}
						removeForaDoPeriodoExpedicao(estoquesDisponiveis, produtoVO);
						// Sorted after merging all units, so the expiry order holds across units.
						Collections.sort(estoquesDisponiveis, fefoCompare);
					}
					// Standard-unit quantity already taken from each source in this call, keyed by
					// CODEND followed by CODVOL, e.g. 12 and "CX" give "12CX". Stock rows are only
					// updated after all loops, so each pass re-reads the same figures and this map
					// is what stops a source being counted twice.
					Map estoquePorCodEnd = new HashMap();
					BigDecimal qtdReabastecerUnPad = BigDecimal.ZERO;
					//Verificar se a nessecidade de abastecer é inferior ou igual ao maximo definido no endereço de picking.
					while((estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue() <= estMaxVolPad.doubleValue() && estMaxVolPad.doubleValue() != 0) &&
							((!this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0)) && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))|| (this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue()))))){
						// Stays true when no source produced an item in this pass, which ends the
						// outer loop. When the need is already zero or less, every source hits the
						// continue above, so the loop ends too.
						boolean semEstoque = true;
						Iterator<EstoqueEnderecoVO> iteEst = estoquesDisponiveis.iterator();
						//Principal lógica de reabastecimento
						while(iteEst.hasNext()) {
							EstoqueEnderecoVO estCedenteVO = iteEst.next();
							String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
							if(!estoquePorCodEnd.containsKey(chaveEst)) estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

							EnderecoArmazenagemVO endCedenteVO = (EnderecoArmazenagemVO) ((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);
							// reduz o quantitativo a ser transferido considerando os saldos programados para transferência
							if(recuperacaoAvaria) {
								//A quantidade necessária para repor a divergência é o total da quantidade informada menos o que já foi gravado.
								qtdReabastecerUnPad = qtdNecessAbastecerVolPad.subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
							}else {
								// Normal need: fill up to ESTMAXVOLPAD, counting entries already
								// pending.
								qtdReabastecerUnPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")));
							}
							if(qtdReabastecerUnPad.doubleValue() <= 0) {
								semEstoque = true;
								continue;
							}

							//Conferir se a EXPEDICAO = "S", se for != "S" apenas continua.
							if(!isEnderecoValido(endCedenteVO, estReceptorVO.getCODEMP(), dwfEntityFacade) || !"S".equals(endCedenteVO.getEXPEDICAO())) continue;
							try {
								ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[]{estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle}, ProdutoEnderecoVO.class);
								BigDecimal qtdeDisponivel = BigDecimal.ZERO;
								if(recuperacaoAvaria) {
									qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
									//Se for divergencia : não deve considerar o estoque minimo para não gerendar a necessidade de recuperação de estoque minimo
								}else {
									// Normal replenishment also keeps the source's own
									// ESTMINVOLPAD untouched.
									qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(prodEndVO2.asBigDecimalOrZero("ESTMINVOLPAD")).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								}
								if(qtdeDisponivel.doubleValue() <= 0) continue;

								// In recovery, a source holding more than the need may give more,
								// capped by ESTMAXVOLPAD minus what was already planned. Example:
								// max 30, nothing planned, need 5, available 12: the item takes
								// 12.
								if (recuperacaoAvaria && qtdReabastecerUnPad.doubleValue() < qtdeDisponivel.doubleValue()) {
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
									if(qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()) {
										qtdReabastecerUnPad = qtdeDisponivel;
									}else {
										qtdReabastecerUnPad = qtdMaxima;
									}
								}

								// Never plans more than the source has free.
								if(qtdeDisponivel.doubleValue() < qtdReabastecerUnPad.doubleValue())  {
									qtdReabastecerUnPad = qtdeDisponivel;
								}
								BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, qtdReabastecerUnPad, produtoVO.getCODVOL(), estCedenteVO.getCODVOL());
								//Ele precisa garantir que o ser movimentado seja um valor inteiro
								qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_UP);
								if(qtdeVolEstoque.doubleValue() == 0) continue; // destino não suporta essa unidade
								// Back to the standard unit, so the increment and the per-source
								// total match the rounded quantity.
								qtdReabastecerUnPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL() , produtoVO.getCODVOL());
								//O estoque mínimo da origem deve ser menor ou igual ao estoque que resta nela após a transferência.
								if(((paramReabastecerEstMinZero) || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0) || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdReabastecerUnPad)).doubleValue()))) && (!this.paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdReabastecerUnPad)).doubleValue())))) continue;

								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								// The real task number is set on every item below, once the task
								// entity is created.
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endCedenteVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								//Quantidade original que foi alocado como tarefa numa determinada unidade de volume do produto.
								itemTarVO.setQTDORIG(qtdeVolEstoque);
								itemTarVO.setCODVOLORIG(estCedenteVO.getCODVOL());
								itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), estReceptorVO.getCODVOL()));
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(qtdReabastecerUnPad));
							} catch (FinderException e) {
								BigDecimal qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								if(qtdeDisponivel.doubleValue() <= 0) continue;
								if (recuperacaoAvaria && qtdReabastecerUnPad.doubleValue() < qtdeDisponivel.doubleValue()) {
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
									//Caso a qtdeDisponivel seja maior que a necessidade de abastecer reduz a necessidade de abastecer
									if(qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()) {
										qtdReabastecerUnPad = qtdeDisponivel;
									}else {
										qtdReabastecerUnPad = qtdMaxima;
									}
								}
								if(qtdeDisponivel.doubleValue() < qtdReabastecerUnPad.doubleValue())  {
									qtdReabastecerUnPad = qtdeDisponivel;
								}
								//a quantidade necessária em Volume para abastecer.
								BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, qtdReabastecerUnPad, produtoVO.getCODVOL(), estCedenteVO.getCODVOL());
								qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_UP);
								if(qtdeVolEstoque.doubleValue() == 0) continue; // destino não suporta essa unidade
								//converte a quantidade em volume em quantidade em unPad.
								qtdReabastecerUnPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL() , produtoVO.getCODVOL());
								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endCedenteVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								itemTarVO.setQTDORIG(qtdeVolEstoque);
								itemTarVO.setCODVOLORIG(estCedenteVO.getCODVOL());
								itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), estReceptorVO.getCODVOL()));
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(qtdReabastecerUnPad));
							}

							// At most one item is produced per pass. The outer while then rechecks
							// the limits with the updated estoqueVolPad and starts again from the
							// first source.
							break;
						}
						if(semEstoque) break;

						// Without this stop a zero quantity would leave estoqueVolPad unchanged
						// and the loop would never end.
						if(BigDecimalUtil.getValueOrZero(qtdReabastecerUnPad).doubleValue() == 0) break;
						//Ele soma somente a quantidade que pode ser gravada (Exemplo ele solicitou 25 unidades, mas, somente 4 são possiveis para recuperação, por causa do máximo do endereço picking, só se grava 4 unidades)
						estoqueVolPad = estoqueVolPad.add(qtdReabastecerUnPad);
					}//final while
				} else {// fim estrategia usa data de val ou prioriza picking
					// Standard units in one largest unit, e.g. 12 for a box of 12. This path moves
					// exactly one largest unit per pass.
					BigDecimal quantidadeVolumePadrao = BigDecimalUtil.getValueOrZero(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL()));

					if(maiorUnidadeVolume != null && !maiorUnidadeVolume.equals(produtoVO.getCODVOL())) {
						Map estoquePorCodEnd = new HashMap();
						StringBuffer buf = new StringBuffer();
						buf.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
						buf.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
						buf.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
						buf.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
						buf.append("this.CODPROD = ? AND ");
						buf.append("this.CONTROLE = ? AND ");
						buf.append("this.CODEMP = ? AND ");
						// Both placeholders take one largest unit in the standard unit:
						// fragmentable addresses need at least that much free; other addresses
						// only qualify holding exactly that much.
						buf.append("((this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD >= ? AND EnderecoArmazenagem->FRAGMENTAEST = 'S') OR (this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD = ?)) AND ");
						buf.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
						if(ehPickingIntermediario) {
							buf.append(" AND ").append(WmsHelper.getFiltroEstoqueControlado());
						}
						if(codEndGarantia.intValue() != 0) {
							buf.append(" AND this.CODEND <> ").append(codEndGarantia);
						}
						//verificar se o estoqueVolPad não sera excedido caso seja feito a seguir
						while((estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).add(quantidadeVolumePadrao).doubleValue() <= estMaxVolPad.doubleValue() && estMaxVolPad.doubleValue() != 0) &&
								((!this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0)) && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))|| (this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue()))))){

							// Rows are re-read every pass; estoquePorCodEnd carries what this call
							// already took.
							FinderWrapper estFinder = new FinderWrapper("EstoqueEndereco", buf.toString(), new Object[]{ produtoVO.getCODPROD(), controle, enderecoVO.getCODEMP(), quantidadeVolumePadrao, quantidadeVolumePadrao}); 
							if(estrategiaOrdenacao == 1) estFinder.setOrderBy("ESTOQUEVOLPAD");
							Collection ests = dwfEntityFacade.findByDynamicFinderAsVO(estFinder, EstoqueEnderecoVO.class);
							boolean semEstoque = true;
							Iterator ite2 = ests.iterator();
							while(ite2.hasNext()) {
								EstoqueEnderecoVO estCedenteVO = (EstoqueEnderecoVO) ite2.next();
								String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
								if(!estoquePorCodEnd.containsKey(chaveEst)) estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

								EnderecoArmazenagemVO endVO = (EnderecoArmazenagemVO) ((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);
								//Conferir se a EXPEDICAO é = "S", se for != "S" apenas continua.
								if(isEnderecoValido(endVO, estReceptorVO.getCODEMP(), dwfEntityFacade) && "S".equals(endVO.getEXPEDICAO())) {
									// Only sources stored in the largest unit take part.
									if(!maiorUnidadeVolume.equals(estCedenteVO.getCODVOL())) continue;
									// The source must still hold one full largest unit after what
									// this call already took from it.
									if(quantidadeVolumePadrao.compareTo(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst))) > 0) continue;
									try {
										ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[]{estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle}, ProdutoEnderecoVO.class);
										if(((paramReabastecerEstMinZero) || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0) || 
											!(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeVolumePadrao)).doubleValue()))) && 
											(!this.paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeVolumePadrao)).doubleValue())))){
												continue;
										}
										ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
										itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
										itemTarVO.setCODENDORIGEM(endVO.getCODEND());
										itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
										itemTarVO.setCODPROD(produtoVO.getCODPROD());
										// One largest unit per item.
										itemTarVO.setQTDORIG(BigDecimal.valueOf(1));
										itemTarVO.setCODVOLORIG(maiorUnidadeVolume);
										itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, estReceptorVO.getCODVOL()));
										itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
										itemTarVO.setSITUACAO("A");
										itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
										itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
										itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
										itensTarefasReabastecimento.add(itemTarVO);
										semEstoque = false;
										// The per-source total is kept in the standard unit, like
										// the comparison above.
										estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL())));
									} catch (FinderException e) {
										ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
										itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
										itemTarVO.setCODENDORIGEM(endVO.getCODEND());
										itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
										itemTarVO.setCODPROD(produtoVO.getCODPROD());
										itemTarVO.setQTDORIG(BigDecimal.valueOf(1));
										itemTarVO.setCODVOLORIG(maiorUnidadeVolume);
										itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, estReceptorVO.getCODVOL()));
										itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
										itemTarVO.setSITUACAO("A");
										itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
										itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
										itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
										itensTarefasReabastecimento.add(itemTarVO);
										semEstoque = false;
										estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL())));
									}
									break;
								}
							}

							if(semEstoque) break;

							// A largest unit converting to zero would never advance estoqueVolPad,
							// so the loop stops here.
							if(BigDecimalUtil.getValueOrZero(quantidadeVolumePadrao).doubleValue() == 0) break;
							estoqueVolPad = estoqueVolPad.add(quantidadeVolumePadrao);
						}
					}
				}

				// Fallback when the earlier paths found nothing and no shelf life applies: moves
				// only stock held in the receptor's own unit.
				if(!usaDtVal && itensTarefasReabastecimento.isEmpty()) {
					Map estoquePorCodEnd = new HashMap();
					//Uma unidade do volume do receptor, convertida para a unidade padrão do produto.
					BigDecimal quantidadeVolumePadrao = converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
					BigDecimal quantidadeAReabastecer  = BigDecimal.ZERO;
					StringBuffer buf = new StringBuffer();
					buf.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
					buf.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
					buf.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
					buf.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
					buf.append("this.CODPROD = ? AND ");
					buf.append("this.CONTROLE = ? AND ");
					buf.append("this.CODEMP = ? AND ");
					buf.append("((this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD >= ? AND EnderecoArmazenagem->FRAGMENTAEST = 'S') OR (this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD = ?)) AND ");
					// Sources match the receptor unit, so QTDORIG and QTDDEST below carry the same
					// number.
					buf.append("this.CODVOL = ? AND ");
					buf.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
					if(ehPickingIntermediario) {
						buf.append(" AND ").append(WmsHelper.getFiltroEstoqueControlado());
					}
					if(codEndGarantia.intValue() != 0) {
						buf.append(" AND this.CODEND <> ").append(codEndGarantia);
					}
					while(((estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).add(quantidadeVolumePadrao).doubleValue() <= estMaxVolPad.doubleValue() && estMaxVolPad.doubleValue() != 0) &&
							((!this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0)) && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))|| (this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))))){

						FinderWrapper estFinder = new FinderWrapper("EstoqueEndereco", buf.toString(), new Object[]{ produtoVO.getCODPROD(), controle, enderecoVO.getCODEMP(), quantidadeVolumePadrao, quantidadeVolumePadrao, estReceptorVO.getCODVOL()});
						if(estrategiaOrdenacao == 1) estFinder.setOrderBy("ESTOQUEVOLPAD");
						Collection ests = dwfEntityFacade.findByDynamicFinderAsVO(estFinder, EstoqueEnderecoVO.class);
						// estFIFOCompare applies only when the query did not order by
						// ESTOQUEVOLPAD.
						if(estrategiaOrdenacao != 1) // a ordenação já foi feita via SQL (ORDER BY)
							Collections.sort((List)ests, estFIFOCompare);
						boolean semEstoque = true;
						Iterator ite2 = ests.iterator();
						while(ite2.hasNext()) {
							EstoqueEnderecoVO estCedenteVO = (EstoqueEnderecoVO) ite2.next();
							String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
							if(!estoquePorCodEnd.containsKey(chaveEst)) estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

							EnderecoArmazenagemVO endVO = (EnderecoArmazenagemVO) ((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);

							//No caso da recuperação, repõe a necessidade informada menos o que já foi gravado.
							if(recuperacaoAvaria) {
								quantidadeAReabastecer = qtdNecessAbastecerVolPad.subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
							}else {
								quantidadeAReabastecer = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")));
							}
							if(quantidadeAReabastecer.doubleValue() <= 0)  {
								semEstoque = true;
								continue;
							}

							//Conferir se a EXPEDICAO é = "S", se for != "S" apenas continua.
							if(!isEnderecoValido(endVO, estReceptorVO.getCODEMP(), dwfEntityFacade) || !"S".equals(endVO.getEXPEDICAO())) continue;
							try {
								ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[]{estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle}, ProdutoEnderecoVO.class);
								BigDecimal qtdeDisponivel = BigDecimal.ZERO;
								if(recuperacaoAvaria) {
									qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								}else {
									qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(prodEndVO2.asBigDecimalOrZero("ESTMINVOLPAD")).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								}
								if(qtdeDisponivel.doubleValue() <= 0) continue;
								if(recuperacaoAvaria && quantidadeAReabastecer.doubleValue()<qtdeDisponivel.doubleValue()) {
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));

									//Caso a qtdeDisponivel seja maior igual que a necessidade de abastecer reduz a necessidade de abastecer para quantidade maxima (Lembrando que será abastecida até chegar no máximo configurado)
									if(qtdeDisponivel.doubleValue()>= qtdMaxima.doubleValue()) {
										quantidadeAReabastecer = qtdMaxima;
									}else {
										//Se não, a qtdeDisponivel é inferior ele vai reabastecer toda a qtdeDisponivel, e não qtdMaxima
										quantidadeAReabastecer = qtdeDisponivel;
									}
								}

								if(qtdeDisponivel.doubleValue() < quantidadeAReabastecer.doubleValue()) {
									quantidadeAReabastecer = qtdeDisponivel;
								}

								BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, quantidadeAReabastecer, produtoVO.getCODVOL(), estReceptorVO.getCODVOL());

								// This path rounds down instead, so the item never exceeds the
								// need or what is available. Example: need 10, receptor unit of 6
								// gives 1 unit, i.e. 6. A need under one receptor unit gives zero
								// and the source is skipped.
								qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_DOWN);

								//Recalcula a quantidadeAReabastecer de acordo com o valor fixado.
								quantidadeAReabastecer = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estReceptorVO.getCODVOL() , produtoVO.getCODVOL());

								// Tested after recalculating, so a skipped source leaves
								// quantidadeAReabastecer at zero.
								if(qtdeVolEstoque.doubleValue() == 0) continue; // destino não suporta essa unidade
								if(((paramReabastecerEstMinZero) || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0) || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeAReabastecer)).doubleValue()))) && (!this.paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeAReabastecer)).doubleValue())))) continue;

								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								itemTarVO.setQTDORIG(qtdeVolEstoque);
								itemTarVO.setCODVOLORIG(estReceptorVO.getCODVOL());
								itemTarVO.setQTDDEST(qtdeVolEstoque);
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(quantidadeAReabastecer));
							} catch (FinderException e) {
								BigDecimal qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								if(qtdeDisponivel.doubleValue() <= 0) continue;
								if (recuperacaoAvaria && quantidadeAReabastecer.doubleValue() < qtdeDisponivel.doubleValue()) {
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
									//Caso a qtdeDisponivel seja maior que a necessidade de abastecer reduz a necessidade de abastecer
									if(qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()) {
										quantidadeAReabastecer = qtdeDisponivel;
									}else {
										quantidadeAReabastecer = qtdMaxima;
									}
								}
								if(qtdeDisponivel.doubleValue() < quantidadeAReabastecer.doubleValue())  {
									quantidadeAReabastecer = qtdeDisponivel;
								}
								BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, quantidadeAReabastecer, produtoVO.getCODVOL(), estReceptorVO.getCODVOL());
								qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_DOWN);

								//Recalcula a quantidadeAReabastecer de acordo com o valor fixado.
								quantidadeAReabastecer = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estReceptorVO.getCODVOL() , produtoVO.getCODVOL());

								if(qtdeVolEstoque.doubleValue() == 0) continue; // destino não suporta essa unidade
								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								itemTarVO.setQTDORIG(qtdeVolEstoque);
								itemTarVO.setCODVOLORIG(estReceptorVO.getCODVOL());
								itemTarVO.setQTDDEST(qtdeVolEstoque);
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(quantidadeAReabastecer));
							}

							break;
						}

						if(semEstoque) break;

						if(BigDecimalUtil.getValueOrZero(quantidadeAReabastecer).doubleValue() == 0) break;
						//Ele soma somente a quantidade que pode ser gravada (Exemplo ele solicitou 25 unidades, mas, somente 4 são possiveis para recuperação, por causa do máximo do endereço picking, só se grava 4 unidades)
						estoqueVolPad = estoqueVolPad.add(quantidadeAReabastecer);
					}
				}

				// The task is only created when there are items. Otherwise the loop below does not
				// run.
				BigDecimal nuTarefa = null;
				if(!itensTarefasReabastecimento.isEmpty() ) {
					Timestamp dtNow = new Timestamp(System.currentTimeMillis());
					tarefaVO.setCODUSU(codUsu);
					tarefaVO.setDTTAREFA(dtNow);
					tarefaVO.setDTALTER(dtNow);
					PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarefaVO);
					nuTarefa = ((DynamicVO)tarEntity.getValueObject()).asBigDecimal("NUTAREFA");
				}
				WmsHelper helper = new WmsHelper(codUsu);
				AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
				Iterator<?> ite2 = itensTarefasReabastecimento.iterator();
				while(ite2.hasNext()) {
					ItemTarefaVO ittVO = (ItemTarefaVO) ite2.next();
					ittVO.setProperty("NUTAREFA", nuTarefa);
					// The updater comes from CacheCenter and is reused, so it is reset before each
					// address.
					atualizador.reset();
					atualizador.setPK(EstoqueEnderecoPK.montaPorEndOrigem(ittVO));
					// Reserves a pending exit at the origin, in its unit and in the standard unit.
					atualizador.setSaiPend(ittVO.getQTDORIG());
					atualizador.setSaiPendVolPad(converteQuantidadePorUnidadeVolume(produtoVO, ittVO.getQTDORIG(), ittVO.getCODVOLORIG(), produtoVO.getCODVOL()));
					atualizador.adicionarEstoque();

					atualizador.reset();
					atualizador.setPK(EstoqueEnderecoPK.montaPorEndDestino(ittVO));
					// Reserves the matching pending entry at the destination, so later calls count
					// it through ENTRPENDVOLPAD.
					atualizador.setEntPend(ittVO.getQTDDEST());
					atualizador.setEntPendVolPad(converteQuantidadePorUnidadeVolume(produtoVO, ittVO.getQTDDEST(), ittVO.getCODVOLDEST(), produtoVO.getCODVOL()));
					atualizador.adicionarEstoque();

					// Drops cached stock rows so later reads see the pending quantities just
					// written.
					dwfEntityFacade.clearSessionCache("EstoqueEndereco");

					PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);
					// Wraps the stored values, with its generated fields, before the vertical
					// movement is recorded.
					ittVO = (ItemTarefaVO) ((DynamicVO)ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
					helper.insereMovimentacaoVertical(ittVO);
				}
			} catch (FinderException e) {
			}
		}//final if verificando se necessita reabastecimento...
		// Empty when the address is not an active picking allowing the product, when no
		// replenishment is needed, or when no source qualified.
		return itensTarefasReabastecimento;
	}

}
