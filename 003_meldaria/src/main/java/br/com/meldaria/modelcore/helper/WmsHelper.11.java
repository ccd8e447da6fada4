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

public class WmsHelper
{
	private boolean paramReabastecerEstMinZero;
	private boolean paramPriorizaPickingReabastecimento;

	/**
	 * Refills a picking location from reserve locations, building the replenishment
	 * task and its items, then persisting them and updating the pending stock.
	 */
 	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO, EstoqueEnderecoVO estReceptorVO, EnderecoArmazenagemVO enderecoVO, String controle, BigDecimal codUsu, boolean recuperacaoAvaria, BigDecimal qtdNecessAbastecer, boolean checarNecessidadeReabastecimento) throws Exception
	{
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		Collection<ItemTarefaVO> itensTarefasReabastecimento = new ArrayList<>();

		// Only active picking addresses that accept the product are refilled. Any other address
		// returns an empty collection and nothing is persisted.
		if(!"S".equals(enderecoVO.getATIVO()) || !"S".equals(enderecoVO.getPICKING()) || !"N".equals(enderecoVO.getPROIBIRPRODUTO()))
			return itensTarefasReabastecimento;

		// Damage recovery always proceeds. A normal call skips the threshold check only when the
		// caller passes checarNecessidadeReabastecimento as false.
		if(!recuperacaoAvaria && checarNecessidadeReabastecimento && !necessitaReabastecimento(estReceptorVO, paramReabastecerEstMinZero))
			return itensTarefasReabastecimento;

		BigDecimal qtdNecessAbastecerVolPad = BigDecimal.ZERO;
		// In recovery the requested quantity is in the receiver's unit, so it is converted to the
		// product's standard unit. Otherwise it is taken as already standard.
		if (recuperacaoAvaria && !produtoVO.getCODVOL().equals(estReceptorVO.getCODVOL())) {
			qtdNecessAbastecerVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdNecessAbastecer, estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
		} else {
			qtdNecessAbastecerVolPad = qtdNecessAbastecer;
		}

		String maiorUnidadeVolume = buscaMaiorUnidadeVolume(produtoVO);
		// A product with no larger alternative unit falls back to the receiver's own unit.
		maiorUnidadeVolume = maiorUnidadeVolume == null ? estReceptorVO.getCODVOL() : maiorUnidadeVolume;
		
		EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEstoque(estReceptorVO);
		BigDecimal codEndGarantia = getWmsEnderecoGarantia(enderecoVO.getCODEMP());

		try
		{
			ProdutoEnderecoVO tgwExpReceptorVO = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[] { estReceptorVO.getCODEND(), estReceptorVO.getCODPROD(), controle }, ProdutoEnderecoVO.class);

			BigDecimal estoqueVolPad;
			BigDecimal estoqueVolPadOrig;
			BigDecimal estMaxVolPad = null;

			if (recuperacaoAvaria) {
				// Recovery raises the ceiling to at least current stock plus the need. For
				// example, stock 8, need 10 and configured max 12 give a max of 18, so the loops
				// can plan past the configured maximum.
				estMaxVolPad =  qtdNecessAbastecerVolPad.add(estReceptorVO.getESTOQUEVOLPAD()).max(tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD"));
			} else {
				estMaxVolPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD");
			}

			Collection<ItemTarefaVO> itensTarefasEmTransito = getTarefasEmTransito(estPK);

			BigDecimal qtdSaidasEmTransito = BigDecimal.ZERO;

			for(Iterator<ItemTarefaVO> ite = itensTarefasEmTransito.iterator(); ite.hasNext();)
			{
				ItemTarefaVO itemTarefaVO = ite.next();
				qtdSaidasEmTransito = qtdSaidasEmTransito.add(itemTarefaVO.getQTDORIG());
			}

			// Quantities already leaving the receiver in open tasks are deducted, so they are not
			// counted as stock on hand.
			estoqueVolPad = estReceptorVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdSaidasEmTransito);
			// The starting value is kept so that estoqueVolPad minus estoqueVolPadOrig always
			// equals the quantity already planned in this call.
			estoqueVolPadOrig = estoqueVolPad;

			TarefaVO tarefaVO = (TarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa", TarefaVO.class);
			tarefaVO.setSITUACAO("A");

			// Reabastecimento por Divergencia CODTAREFA 15
			if(recuperacaoAvaria)
			{
				tarefaVO.setCODTAREFA(BigDecimal.valueOf(15));
								
				BigDecimal paramPrioridadeReabastecimento = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.prioridade.tarefas.reabastecimento.recuperacao.divergencia"));
				// A zero or missing parameter keeps the default priority of the new task.
				if(paramPrioridadeReabastecimento.intValue() != 0) {
					tarefaVO.setPRIORIDADE(paramPrioridadeReabastecimento);
				}
			}
			else
				tarefaVO.setCODTAREFA(BigDecimal.valueOf(4));

			// A positive SHELFLIFE sends the product through the expiry-ordered branch below.
			boolean usaDtVal = produtoVO.asInt("SHELFLIFE") > 0;
			
			boolean ehPickingIntermediario = "S".equals(((DynamicVO)estReceptorVO.getEnderecoArmazenagem()).asString("PICKINGINTERMEDIARIO"));
			
			int estrategiaOrdenacao = MGECoreParameter.getParameterAsInt("com.tipo.estrategia.reabastecimento.corretivo");

			// This branch gathers sources in every alternative unit. The else branch moves whole
			// largest units only.
			if (usaDtVal || paramPriorizaPickingReabastecimento)
			{
				Collection<?> unidadesProduto = buscaUnidades(produtoVO.getCODPROD(), dwfEntityFacade);

				List<EstoqueEnderecoVO> estoquesDisponiveis = new ArrayList<>();
				Map<String, List<EstoqueEnderecoVO>> estoquesDisponiveisPorVolume = new HashMap<>();

				StringBuffer estSql = new StringBuffer();
				estSql.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
				estSql.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");	
				estSql.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
				estSql.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
				estSql.append("this.CODPROD = ? AND ");
				estSql.append("this.CONTROLE = ? AND ");
				// A source qualifies only if it can be fragmented and has at least 1 free after
				// pending outflows.
				estSql.append("(this.ESTOQUE - this.SAIDASPEND >= 1 AND EnderecoArmazenagem->FRAGMENTAEST = 'S') AND ");
				estSql.append("this.CODVOL = ? AND ");
				estSql.append("this.CODEMP = ? AND ");
				// The company's damage, divergence, loss and surplus addresses are never used as
				// sources.
				estSql.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
				
				// In this branch the controlled-stock filter applies only to recovery into an
				// intermediate picking. The other two queries apply it to every intermediate
				// picking.
				if (recuperacaoAvaria && ehPickingIntermediario) {
					estSql.append(" AND ").append(getFiltroEstoqueControlado());
				}
								
				// A zero guarantee address means none is configured, so no address is excluded.
				if (codEndGarantia.intValue() != 0) {
					estSql.append(" AND this.CODEND <> ").append(codEndGarantia);
				}
				
				boolean temUNPad = false;
					
				String s = estSql.toString();
				// The null at index 2 is the CODVOL placeholder. It is filled for each unit in the
				// loop below.
				FinderWrapper fw = new FinderWrapper("EstoqueEndereco", s, new Object[]{ produtoVO.getCODPROD(), controle, null, enderecoVO.getCODEMP()});
				
				if(estrategiaOrdenacao == 1) // ordena pela quantidade em estoque
					fw.setOrderBy("ESTOQUEVOLPAD");
				
				for (Iterator<?> ite2 = unidadesProduto.iterator(); ite2.hasNext();)
				{
					VolumeAlternativoVO voaVO = (VolumeAlternativoVO) ite2.next();

					temUNPad = temUNPad || produtoVO.asString("CODVOL").equals(voaVO.getCODVOL());
					// The same finder is reused, with only its unit parameter replaced before each
					// query.
					fw.getValues()[2] = voaVO.getCODVOL();

					Collection<EstoqueEnderecoVO> ests = dwfEntityFacade.findByDynamicFinderAsVO(fw, EstoqueEnderecoVO.class);
					
					if( !estoquesDisponiveisPorVolume.containsKey(voaVO.getCODVOL())){
						estoquesDisponiveisPorVolume.put(voaVO.getCODVOL(), new ArrayList<EstoqueEnderecoVO>());
					}
					
					estoquesDisponiveisPorVolume.get(voaVO.getCODVOL()).addAll(ests);

				}

				// HashMap order is not defined, so the combined list has no set order across units
				// unless the expiry sort below runs.
				for (Iterator<Map.Entry<String, List<EstoqueEnderecoVO>>> ite = estoquesDisponiveisPorVolume.entrySet().iterator(); ite.hasNext();)
				{
					Map.Entry<String, List<EstoqueEnderecoVO>> ests = ite.next();
					estoquesDisponiveis.addAll(ests.getValue());
				}
				
				if(usaDtVal)
				{
					// When the standard unit is not among the alternative units, its stock is
					// queried as well. This happens only on the expiry path.
					if (!temUNPad) {
						fw.getValues()[2] = produtoVO.getCODVOL();					
						estoquesDisponiveis.addAll(dwfEntityFacade.findByDynamicFinderAsVO(fw, EstoqueEnderecoVO.class));
					}
					
					this.removeForaDoPeriodoExpedicao(estoquesDisponiveis, produtoVO);
					// Out-of-window sources are dropped before sorting, so expiry order is
					// computed on eligible stock only.
					Collections.sort(estoquesDisponiveis, fefoCompare);
				}
				
				Map estoquePorCodEnd = new HashMap();
				BigDecimal qtdReabastecerUnPad = BigDecimal.ZERO;
				
				// The loop runs while stock plus pending entries stays within the max and the max
				// is nonzero. With paramReabastecerEstMinZero off, a normal refill also needs a
				// nonzero minimum that is still at or above stock plus pending entries. With it
				// on, a zero minimum is accepted.
				while (estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue() <= estMaxVolPad.doubleValue()
						&& estMaxVolPad.doubleValue() != 0
						&& ((!paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0)
								&& (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())) || 
						(paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))) 
				{
					// Stays true when no source yields an item in this pass, which ends the outer
					// loop.
					boolean semEstoque = true;

					for (Iterator<EstoqueEnderecoVO> ite2 = estoquesDisponiveis.iterator(); ite2.hasNext();)
					{
						EstoqueEnderecoVO estCedenteVO = ite2.next();

						// The key joins address and unit. It accumulates what this call has
						// already reserved from each source, because database pendings are only
						// written after planning.
						String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
						if(!estoquePorCodEnd.containsKey(chaveEst))
							estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

						EnderecoArmazenagemVO endCedenteVO = (EnderecoArmazenagemVO) ((DynamicVO) estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);

						
						if (recuperacaoAvaria) {
							// Recovery asks for the need minus what is already planned. A normal
							// refill asks for max minus stock plus pending entries. For example,
							// max 50, stock 20 and pending 5 give 25.
							qtdReabastecerUnPad = qtdNecessAbastecerVolPad.subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
						} else {
							qtdReabastecerUnPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")));
						}
							
						
						if(qtdReabastecerUnPad.doubleValue() <= 0)
						{
							//caso a quantidade a reabastecer seja <= a zero, quer dizer que o estoque do receptor ja atingiu o limite estoque maximo permitido.
							//nesse caso nem continuaremos verificando os cedentes.
							continue;
						}
						
						if (!isEnderecoValido(endCedenteVO, estReceptorVO.getCODEMP(), dwfEntityFacade))
							continue;

						if (!"S".equals(endCedenteVO.getEXPEDICAO()))
							continue;

						try
						{
							ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[] { estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle }, ProdutoEnderecoVO.class);
	
							BigDecimal qtdeDisponivel = BigDecimal.ZERO;
								
							if (recuperacaoAvaria) {
								// Free stock is the source's stock minus this call's reservations
								// and its pending outflows. A normal refill also leaves the
								// source's own minimum in place.
								qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst)))
										.subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							} else {
								qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst)))
										.subtract(prodEndVO2.asBigDecimalOrZero("ESTMINVOLPAD")).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							}
	
							if(qtdeDisponivel.doubleValue() <= 0)
								continue;
								
							if(recuperacaoAvaria){
								// In recovery a smaller need is raised to the lesser of the free
								// stock and the room left under the max. For example, need 5, free
								// 20 and room 30 plan 20.
								if(qtdReabastecerUnPad.doubleValue() < qtdeDisponivel.doubleValue()){
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
		
									if (qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()){
										qtdReabastecerUnPad = qtdeDisponivel;
									}else{
										qtdReabastecerUnPad = qtdMaxima;
									}
								}
							}
							
							// The planned amount never exceeds the source's free stock before
							// rounding.
							if(qtdeDisponivel.doubleValue() < qtdReabastecerUnPad.doubleValue()){
								qtdReabastecerUnPad = qtdeDisponivel;
							}
							
							// Converting to the source unit and rounding up makes the item move
							// whole source units. With a source unit of 12 and a need of 10, one
							// unit moves, which is 12 in the standard unit.
							BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO,qtdReabastecerUnPad, produtoVO.getCODVOL(), estCedenteVO.getCODVOL());
							qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_UP);
														
							if(qtdeVolEstoque.doubleValue() == 0)
								continue;
							
							// The planned quantity is recomputed from the rounded count, so
							// reservations and stock progress use what is actually moved.
							qtdReabastecerUnPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), produtoVO.getCODVOL());
							
							// Rule as written: with paramReabastecerEstMinZero on, the source is
							// skipped when the take would leave it below its minimum. With it off,
							// it is also skipped when its minimum is zero.
							if( (paramReabastecerEstMinZero || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0 ||  
									!(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdReabastecerUnPad)).doubleValue())))
									&&
									(!paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdReabastecerUnPad)).doubleValue()))
									)
										continue;
	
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
						catch (FinderException e)  
						{
							BigDecimal qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst))).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							
							if(qtdeDisponivel.doubleValue() <= 0)
								continue;
							
							if(recuperacaoAvaria){
								if(qtdReabastecerUnPad.doubleValue() < qtdeDisponivel.doubleValue()){
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
		
									if (qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()){
										qtdReabastecerUnPad = qtdeDisponivel;
									}else{
										qtdReabastecerUnPad = qtdMaxima;
									}
								}
							}
							
							if(qtdeDisponivel.doubleValue() < qtdReabastecerUnPad.doubleValue()){
								qtdReabastecerUnPad = qtdeDisponivel;
							}
							
							BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, qtdReabastecerUnPad, produtoVO.getCODVOL(), estCedenteVO.getCODVOL());
							qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_UP);						
							
							if(qtdeVolEstoque.doubleValue() == 0)
								continue;
							
							qtdReabastecerUnPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), produtoVO.getCODVOL());
							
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

						// Only the first usable source gives an item in each pass. The outer loop
						// then rechecks its limits and scans the list again from the top.
						break;
					}

					// Stops when no source contributed or nothing was planned. Otherwise
					// estoqueVolPad would not advance and the loop would not end.
					if (semEstoque || BigDecimalUtil.getValueOrZero(qtdReabastecerUnPad).doubleValue() == 0)
						break;

					// Advancing the simulated receiver stock is what lets the while condition
					// eventually fail.
					estoqueVolPad = estoqueVolPad.add(qtdReabastecerUnPad);
				}
			}
			else
			{
				// This is the size of one largest unit in standard units. For example, a box of 12
				// gives 12, and every item in this branch moves exactly one box.
				BigDecimal quantidadeVolumePadrao = BigDecimalUtil.getValueOrZero(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL()));
				
				// When the largest unit is the standard unit, this branch plans nothing and the
				// fallback below handles the refill.
				if(maiorUnidadeVolume != null && !maiorUnidadeVolume.equals(produtoVO.getCODVOL())){
					Map estoquePorCodEnd = new HashMap();
					StringBuffer buf = new StringBuffer();	
					buf.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
					buf.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
					buf.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
					buf.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
					buf.append("this.CODPROD = ? AND ");
					buf.append("this.CONTROLE = ? AND ");
					buf.append("this.CODEMP = ? AND ");
					// A fragmentable source needs at least one largest unit free. A
					// non-fragmentable one must hold exactly one.
					buf.append("((this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD >= ? AND EnderecoArmazenagem->FRAGMENTAEST = 'S') OR (this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD = ?)) AND ");
					buf.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
					
					if (ehPickingIntermediario) {
						buf.append(" AND ").append(getFiltroEstoqueControlado());
					}
						
					if (codEndGarantia.intValue() != 0) {
						buf.append(" AND this.CODEND <> ").append(codEndGarantia);
					}
															
					boolean semEstoque;
					
					// Adding one unit to the check keeps a whole box from pushing the receiver
					// past its max.
					while (estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).add(quantidadeVolumePadrao).doubleValue() <= estMaxVolPad.doubleValue() 
							&& estMaxVolPad.doubleValue() != 0
							&& ((!paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0 )
									&& (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())) || 
									(paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))) 
					{
						// The query runs again on each pass. Only estoquePorCodEnd reflects what
						// earlier passes of this call took, since pendings are not yet written.
						FinderWrapper estFinder = new FinderWrapper("EstoqueEndereco", buf.toString(), new Object[]{ produtoVO.getCODPROD(), controle, enderecoVO.getCODEMP(), quantidadeVolumePadrao, quantidadeVolumePadrao});
						
						if(estrategiaOrdenacao == 1) // ordena pela quantidade em estoque
							estFinder.setOrderBy("ESTOQUEVOLPAD");
	
						Collection ests = dwfEntityFacade.findByDynamicFinderAsVO(estFinder, EstoqueEnderecoVO.class);

						semEstoque = true;
	
						for (Iterator ite2 = ests.iterator(); ite2.hasNext();)
						{
							EstoqueEnderecoVO estCedenteVO = (EstoqueEnderecoVO)ite2.next();
	
							String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
							if(!estoquePorCodEnd.containsKey(chaveEst))
								estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));
	
							EnderecoArmazenagemVO endVO = (EnderecoArmazenagemVO)((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);
	
							if (!isEnderecoValido(endVO, estReceptorVO.getCODEMP(), dwfEntityFacade))
								continue;
							
							if (!"S".equals(endVO.getEXPEDICAO()))
								continue;
	
							// Only sources stored in the largest unit can give a whole box.
							if (!maiorUnidadeVolume.equals(estCedenteVO.getCODVOL()))
								continue;
	
							// A source is skipped once this call's reservations leave it less than
							// one box.
							if (quantidadeVolumePadrao.compareTo(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst))) > 0)
								continue;
	
							try
							{
								ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[] { estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle }, ProdutoEnderecoVO.class);
	
								if( (paramReabastecerEstMinZero || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0 ||	
										!(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeVolumePadrao )).doubleValue())))
										&&
										(!paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeVolumePadrao )).doubleValue()))
										)
											continue;
	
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
							catch (FinderException e)
							{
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
	
						if (semEstoque || BigDecimalUtil.getValueOrZero(quantidadeVolumePadrao).doubleValue() == 0)
							break;
	
						estoqueVolPad = estoqueVolPad.add(quantidadeVolumePadrao);
					}
				}
			}

			// This fallback runs only for products without shelf life and only when the earlier
			// branch planned nothing. Its sources are restricted to the receiver's unit.
			if (!usaDtVal && itensTarefasReabastecimento.isEmpty())
			{
				Map estoquePorCodEnd = new HashMap();
				// This is one receiver unit expressed in standard units. The loop check below adds
				// it so the refill never overshoots the max.
				BigDecimal quantidadeVolumePadrao = converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
				BigDecimal quantidadeAReabastecer = BigDecimal.ZERO;
				
				StringBuffer buf = new StringBuffer();
				buf.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
				buf.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
				buf.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
				buf.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
				buf.append("this.CODPROD = ? AND ");
				buf.append("this.CONTROLE = ? AND ");
				buf.append("this.CODEMP = ? AND ");
				buf.append("((this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD >= ? AND EnderecoArmazenagem->FRAGMENTAEST = 'S') OR (this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD = ?)) AND ");
				buf.append("this.CODVOL = ? AND ");
				buf.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
				
				if (ehPickingIntermediario) {
					buf.append(" AND ").append(getFiltroEstoqueControlado());
				}
				
				if (codEndGarantia.intValue() != 0) {
					buf.append(" AND this.CODEND <> ").append(codEndGarantia);
				}
				
				while (estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).add(quantidadeVolumePadrao).doubleValue() <= estMaxVolPad.doubleValue() 
						&& estMaxVolPad.doubleValue() != 0
						&& ((!paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0 )
								&& (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())) || 
								(paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))) 
				{
					FinderWrapper estFinder = new FinderWrapper("EstoqueEndereco", buf.toString(), new Object[]{ produtoVO.getCODPROD(), controle, enderecoVO.getCODEMP(), quantidadeVolumePadrao, quantidadeVolumePadrao, estReceptorVO.getCODVOL()});

					if(estrategiaOrdenacao == 1) // ordena pela quantidade em estoque
						estFinder.setOrderBy("ESTOQUEVOLPAD");

					Collection ests = dwfEntityFacade.findByDynamicFinderAsVO(estFinder, EstoqueEnderecoVO.class);
					
					// FIFO order is applied unless the ordering parameter already sorts by stock
					// quantity.
					if( estrategiaOrdenacao != 1)
						Collections.sort( (List) ests, estFIFOCompare);

					boolean semEstoque = true;

					for (Iterator ite2 = ests.iterator(); ite2.hasNext();)
					{
						EstoqueEnderecoVO estCedenteVO = (EstoqueEnderecoVO)ite2.next();

						String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
						if(!estoquePorCodEnd.containsKey(chaveEst))
							estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

						EnderecoArmazenagemVO endVO = (EnderecoArmazenagemVO)((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);

						
						if (recuperacaoAvaria) {
							quantidadeAReabastecer = qtdNecessAbastecerVolPad.subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
						} else {
							quantidadeAReabastecer = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")));
						}

						if(quantidadeAReabastecer.doubleValue() <= 0)
						{
							//caso a quantidade a reabastecer seja <= a zero, quer dizer que o estoque do receptor ja atingiu o limite estoque maximo permitido.
							//nesse caso nem continuaremos verificando os cedentes.
							continue;
						}
												
						if (!isEnderecoValido(endVO, estReceptorVO.getCODEMP(), dwfEntityFacade))
							continue;

						if (!"S".equals(endVO.getEXPEDICAO()))
							continue;

						try
						{
							ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[] { estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle }, ProdutoEnderecoVO.class);
									
							BigDecimal qtdeDisponivel = BigDecimal.ZERO;
							
							if (recuperacaoAvaria) {
								qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst)))
										.subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							} else {
								qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst)))
										.subtract(prodEndVO2.asBigDecimalOrZero("ESTMINVOLPAD")).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							}

							if(qtdeDisponivel.doubleValue() <= 0)
								continue;
								
							if(recuperacaoAvaria){
								if(quantidadeAReabastecer.doubleValue() < qtdeDisponivel.doubleValue()){
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
		
									if (qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()){
										quantidadeAReabastecer = qtdeDisponivel;
									}else{
										quantidadeAReabastecer = qtdMaxima;
									}
								}
							}
							
							if(qtdeDisponivel.doubleValue() < quantidadeAReabastecer.doubleValue()){
								quantidadeAReabastecer = qtdeDisponivel;
							}
							
							BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, quantidadeAReabastecer, produtoVO.getCODVOL(), estReceptorVO.getCODVOL());
							
							// Rounding down keeps the move within both need and free stock. For
							// example, 25 standard units with a receiver unit of 12 give 2 units,
							// which is 24 standard units.
							qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_DOWN);
							
							quantidadeAReabastecer = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
							
							// A source is skipped when rounding leaves zero whole units or when
							// the minimum rule above rejects it.
							if(qtdeVolEstoque.doubleValue() == 0 || ( (paramReabastecerEstMinZero || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0 ||	
									!(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeAReabastecer)).doubleValue())))
									&&
									(!paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeAReabastecer)).doubleValue()))
									))
										continue;
							
							ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
							itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
							itemTarVO.setCODENDORIGEM(endVO.getCODEND());
							itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
							itemTarVO.setCODPROD(produtoVO.getCODPROD());
							itemTarVO.setQTDORIG(qtdeVolEstoque);
							itemTarVO.setCODVOLORIG(estReceptorVO.getCODVOL());
							// Source and destination share the receiver's unit, so the origin and
							// destination quantities are equal.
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
						catch (FinderException e)
						{
							BigDecimal qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst))).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							
							if(qtdeDisponivel.doubleValue() <= 0)
								continue;
							
							if(recuperacaoAvaria){
								if(quantidadeAReabastecer.doubleValue() < qtdeDisponivel.doubleValue()){
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
		
									if (qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()){
										quantidadeAReabastecer = qtdeDisponivel;
									}else{
										quantidadeAReabastecer = qtdMaxima;
									}
								}
							}
							
							if(qtdeDisponivel.doubleValue() < quantidadeAReabastecer.doubleValue()){
								quantidadeAReabastecer = qtdeDisponivel;
							}
							
							BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, quantidadeAReabastecer, produtoVO.getCODVOL(), estReceptorVO.getCODVOL());
							
							qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_DOWN);
														
							quantidadeAReabastecer = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
							
							if(qtdeVolEstoque.doubleValue() == 0)
								continue;
							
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

					if (semEstoque || BigDecimalUtil.getValueOrZero(quantidadeAReabastecer).doubleValue() == 0)
						break;

					estoqueVolPad = estoqueVolPad.add(quantidadeAReabastecer);
				}
			}

			BigDecimal nuTarefa = null;
			
			// The task header is created only when at least one item was planned, and its NUTAREFA
			// comes from the created entity.
			if (!itensTarefasReabastecimento.isEmpty())
			{
				Timestamp dtNow = new Timestamp(System.currentTimeMillis());
				tarefaVO.setCODUSU(codUsu);
				tarefaVO.setDTTAREFA(dtNow);
				tarefaVO.setDTALTER(dtNow);
				
				PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarefaVO);
				nuTarefa = ((DynamicVO)tarEntity.getValueObject()).asBigDecimal("NUTAREFA");
			}
			
			WmsHelper helper = new WmsHelper(codUsu);
			AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
			
			for(Iterator<?> ite2 = itensTarefasReabastecimento.iterator(); ite2.hasNext();)
			{
				ItemTarefaVO ittVO = (ItemTarefaVO) ite2.next();
				// NUTAREFA is set here because the header's number exists only after creation.
				// With no items, this loop does not run.
				ittVO.setProperty("NUTAREFA", nuTarefa);
	
				atualizador.reset();
				// A pending outflow is recorded on the source in the item's unit and in standard
				// units.
				atualizador.setPK(EstoqueEnderecoPK.montaPorEndOrigem(ittVO));
				atualizador.setSaiPend(ittVO.getQTDORIG());
				atualizador.setSaiPendVolPad(converteQuantidadePorUnidadeVolume(produtoVO, ittVO.getQTDORIG(), ittVO.getCODVOLORIG(),produtoVO.getCODVOL() ));
				atualizador.adicionarEstoque();
	
				atualizador.reset();
				// A pending inflow is recorded on the receiver in the same two forms.
				atualizador.setPK(EstoqueEnderecoPK.montaPorEndDestino(ittVO));
				atualizador.setEntPend(ittVO.getQTDDEST());
				atualizador.setEntPendVolPad(converteQuantidadePorUnidadeVolume(produtoVO, ittVO.getQTDDEST(), ittVO.getCODVOLDEST(),produtoVO.getCODVOL()));
				atualizador.adicionarEstoque();
	
				// The session cache is cleared so later reads of EstoqueEndereco see the pendings
				// just written.
				dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	
				PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);
				// The vertical movement uses the VO read back from the created entity rather than
				// the in-memory one.
				ittVO = (ItemTarefaVO)((DynamicVO)ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
	
				helper.insereMovimentacaoVertical(ittVO);
			}

			return itensTarefasReabastecimento;
		}
		catch (FinderException e)
		{
		}

		// A FinderException, such as when the receiver has no ProdutoEndereco record, ends here.
		// It is not rethrown, and the items gathered so far are returned.
		return itensTarefasReabastecimento;
	}


}
