package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WmsHelper {
	
	/**
	 * Addresses that forbid products or are not picking are not checked. Weight is checked before
	 * volume, so when both exceed, the weight message is the one thrown.
	 */
	public static void validaCapacidadePesoCubagemEndereco(DynamicVO produtoEnderecoVO, DynamicVO enderecoVO, EntityFacade dwfEntityFacade) throws Exception{
		if ("S".equals(enderecoVO.asString("PROIBIRPRODUTO")) || "N".equals(enderecoVO.asString("PICKING")))
			return;
		
		BigDecimal codProd = produtoEnderecoVO.asBigDecimal("CODPROD");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
		
		validaCapacidadePesoEndereco(prodVO, produtoEnderecoVO , enderecoVO , dwfEntityFacade);
		validaCapacidadeCubagemEndereco(prodVO, produtoEnderecoVO , enderecoVO , dwfEntityFacade);
	}
	
	/**
	 * Unlike validaEntradaPesoEndereco, a PESOMAX of zero is not skipped here. For example, 2.5 *
	 * 40 = 100 exceeds 90 and throws.
	 */
	public static void validaCapacidadePesoEndereco(DynamicVO prodVO, DynamicVO produtoEnderecoVO, DynamicVO enderecoVO, EntityFacade dwfEntityFacade) throws Exception {	
		double pesoMaxEnder = enderecoVO.asDouble("PESOMAX");
		double pesoTotalProduto = prodVO.asDouble("PESOBRUTO") * produtoEnderecoVO.asDouble("ESTMAXVOLPAD");
		if(pesoTotalProduto > pesoMaxEnder)
			throw new Exception("O peso bruto do produto "+prodVO.asBigDecimal("CODPROD")+" multiplicado pelo estoque máximo "
					+ "( "+prodVO.asDouble("PESOBRUTO")+" * "+produtoEnderecoVO.asDouble("ESTMAXVOLPAD")+" = "+pesoTotalProduto+" ) "
							+ "excede o peso máximo permitido pelo endereço de armazenagem.");
	}
	
	public static void validaCapacidadeCubagemEndereco(DynamicVO prodVO, DynamicVO produtoEnderecoVO,  DynamicVO enderecoVO,  EntityFacade dwfEntityFacade ) throws Exception {
		double m3MaxEnder = enderecoVO.asDouble("M3MAX");
		double cubagemTotalProduto = prodVO.asDouble("M3") * produtoEnderecoVO.asDouble("ESTMAXVOLPAD");
		if(cubagemTotalProduto > m3MaxEnder)
			throw new Exception("O volume do produto "+prodVO.asBigDecimal("CODPROD")+" multiplicado pelo estoque máximo ( "+prodVO.asDouble("M3")+" * "
					+ ""+produtoEnderecoVO.asDouble("ESTMAXVOLPAD")+" = "+cubagemTotalProduto+" ) excede o volume máximo permitido pelo"
							+ " endereço de armazenagem.");
	}

	
	/**
	 * A zero or null PESOMAX means no limit. Otherwise current stock plus the entry is weighed.
	 * For example, PESOBRUTO 2 with stock 30 and entry 20 gives 100, which exceeds a PESOMAX of
	 * 90.
	 */
	public static void validaEntradaPesoEndereco(EstoqueEnderecoPK estEndereco, ProdutoVO produtoVO, DynamicVO enderecoVO, BigDecimal qtdEntrada) throws Exception {
		BigDecimal pesoMaximoEndereco = enderecoVO.asBigDecimalOrZero("PESOMAX");
		if(pesoMaximoEndereco.doubleValue() == 0)
			return;
		
		// Brings the entry quantity to the product's own volume unit, so it can be added to
		// ESTOQUEVOLPAD.
		BigDecimal qtdEntradaVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdEntrada, estEndereco.getCodVol(), produtoVO.getCODVOL());
		BigDecimal estoqueVolPad = getQtdEstoqueVolPad(enderecoVO.asBigDecimal("CODEND"), produtoVO.getCODPROD(), estEndereco.getControle());
		BigDecimal pesoEndereco = produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(estoqueVolPad.add(qtdEntradaVolPad));
		if(pesoEndereco.doubleValue() > pesoMaximoEndereco.doubleValue())
			throw new Exception("O endereço não suporta o peso que a entrada do produto irá gerar. Peso atual mais peso a entrar: "
					+ pesoEndereco + ". Peso máximo: " + pesoMaximoEndereco + ".");
	}
	
	public static void validaEntradaM3Endereco(EstoqueEnderecoPK estEndereco, ProdutoVO produtoVO, DynamicVO enderecoVO, BigDecimal qtdEntrada) throws Exception {
		BigDecimal m3MaximoEndereco = enderecoVO.asBigDecimalOrZero("M3MAX");
		if(m3MaximoEndereco.doubleValue() == 0)
			return;
		
		BigDecimal qtdEntradaVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdEntrada, estEndereco.getCodVol(), produtoVO.getCODVOL());
		BigDecimal estoqueVolPad = getQtdEstoqueVolPad(enderecoVO.asBigDecimal("CODEND"), produtoVO.getCODPROD(), estEndereco.getControle());
		BigDecimal m3Endereco = produtoVO.asBigDecimalOrZero("M3").multiply(estoqueVolPad.add(qtdEntradaVolPad));
		if(m3Endereco.doubleValue() > m3MaximoEndereco.doubleValue())
			throw new Exception("O endereço não suporta a cubagem que a entrada do produto irá gerar. Cubagem atual mais cubagem a entrar: "
					+ m3Endereco + ". Cubagem máxima: " + m3MaximoEndereco + ".");
	}
	
	/**
	 * Sums all rows for product, address and trimmed lot. With no rows SUM yields null, which
	 * becomes zero.
	 */
	public static BigDecimal getQtdEstoqueVolPad(BigDecimal codEnd, BigDecimal codProd, String controle) throws Exception {
		NativeSql queEstoqueVolPad = new NativeSql(CacheCenter.getJdbc());
		queEstoqueVolPad.appendSql("SELECT SUM(ESTOQUEVOLPAD) FROM TGWEST WHERE CODPROD = :CODPROD AND CODEND = :CODEND AND CONTROLE = :CONTROLE");
		queEstoqueVolPad.setNamedParameter("CODPROD", codProd);
		queEstoqueVolPad.setNamedParameter("CODEND", codEnd);
		queEstoqueVolPad.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
		ResultSet rset = null;
		BigDecimal estoqueVolPad = BigDecimal.ZERO;
		try {
			rset = queEstoqueVolPad.executeQuery();
			if(rset.next())
				estoqueVolPad = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return estoqueVolPad;
	}
	
	/**
	 * Returns true only when every receiving row's conferred quantity equals the note quantity, no
	 * damage exists and no task item is still open. It returns false when the conference has no
	 * counted items.
	 */
	public static boolean validaTarefasDoRecebimento(RecebimentoVO recVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();	
		BigDecimal nuConferencia = recVO.getNUCONFERENCIA();
		
		StringBuffer coiWhere = new StringBuffer();
		
		coiWhere.append("this.NUCONFERENCIA = ? ");
		coiWhere.append("AND this.RECONTAGEM = 'N' ");
		coiWhere.append("AND this.IGNORAR = 'N' ");
		coiWhere.append("AND this.QTDECONF <> 0 ");
		coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");
		
		Collection<Object> params = new ArrayList<Object>();
		params.add(nuConferencia);

		boolean ehConferenciaParcial = recVO != null && recVO.asBoolean("USACONFPARCIAL");
		if (ehConferenciaParcial) {
			// For a partial conference, only products already present in this conference count.
			// The second parameter binds the same NUCONFERENCIA.
			coiWhere.append("AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
			params.add(nuConferencia);
		}
		
		Collection<DynamicVO> itensConferencia = dwfEntityFacade
		.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia",
				coiWhere.toString(), params.toArray()));
		
		if (itensConferencia.isEmpty()){
			return false;
		}
		
		//HashMap COM A QUANTIDADE TOTAL CONFERIDA DE CADA PRODUTO, USADA NOS PRODUTOS COM EXPLOSÃO DE LOTE.
		Map<BigDecimal, BigDecimal> mapQtdProdutoExplosaoLote = new HashMap<BigDecimal, BigDecimal>();
		
		// Without lot explosion the map stays empty, and the per-lot branch below is used.
		boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote", Boolean.valueOf(false));
		if (utilizaExplosaoLote) {
			for (DynamicVO itemConferenciaVO : itensConferencia) {
				if (mapQtdProdutoExplosaoLote.containsKey(itemConferenciaVO.asBigDecimal("CODPROD"))) {
					BigDecimal qtTotalConf = mapQtdProdutoExplosaoLote.get(itemConferenciaVO.asBigDecimal("CODPROD")).add(itemConferenciaVO.asBigDecimal("QTDECONF"));
					mapQtdProdutoExplosaoLote.put(itemConferenciaVO.asBigDecimal("CODPROD"), qtTotalConf);
				} else {
					mapQtdProdutoExplosaoLote.put(itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asBigDecimal("QTDECONF"));
				}
			}
		}
			
		CacheCenter cacheCodBarras = CacheCenter.getInstance();	
		
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		ResultSet rsExisteRecontagem = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queItensRecebimento = new NativeSql(jdbc);
			queItensRecebimento.loadSql(WmsHelper.class, "queProdVendConfRec.sql");
			
			// NUCONFERENCIA is bound only when the $CONFPARCIAL$ block is uncommented, which keeps
			// the two in step.
			if (ehConferenciaParcial) {
				queItensRecebimento.removeSQLComment("$CONFPARCIAL$");
				queItensRecebimento.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
			}
			
			queItensRecebimento.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());
			
			rset = queItensRecebimento.executeQuery();
			while (rset.next()) {
				BigDecimal qtdConferida = BigDecimal.ZERO;
				BigDecimal qtdAvaria = BigDecimal.ZERO;
				
				BigDecimal qtdNota = rset.getBigDecimal("QTDE");
				String controle = StringUtils.getNullAsEmpty(rset.getString("CONTROLE")).trim();
				boolean utilizaLote = "S".equals(rset.getString("TIPCONTESTWMS")) && "L".equals(rset.getString("TIPCONTEST"));
				boolean usaExplosaoLote = utilizaExplosaoLote && utilizaLote;
				
				Iterator<?> itemIterator = itensConferencia.iterator();
				while( itemIterator.hasNext() ) {
					DynamicVO coiVO = (DynamicVO) itemIterator.next();
					
					// The product is matched through the barcode cache, not through the item's own
					// CODPROD. A null product code from the pair is compared as 0.
					CodProdCodVolPair codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));
					if(BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).longValue() == rset.getLong("CODPROD")){
						
						//PRODUTOS COM EXPLOSÃO DE LOTE USAM A QUANTIDADE TOTAL CONFERIDA DO PRODUTO
						if(usaExplosaoLote && mapQtdProdutoExplosaoLote.containsKey(coiVO.asBigDecimal("CODPROD"))){
							qtdConferida = mapQtdProdutoExplosaoLote.get(coiVO.asBigDecimal("CODPROD"));
							qtdAvaria = coiVO.asBigDecimal("QTDAVARIA");
							continue;
						}
						
						// For lot-controlled products only items whose trimmed CONTROLE equals the
						// row's lot are counted.
						if (utilizaLote) {
							if (StringUtils.getNullAsEmpty(coiVO.asString("CONTROLE")).trim().equals(controle)) {
								qtdConferida = qtdConferida.add(coiVO.asBigDecimal("QTDECONF"));
								qtdAvaria = qtdAvaria.add(coiVO.asBigDecimal("QTDAVARIA"));
							}
						} else {
							qtdConferida = qtdConferida.add(coiVO.asBigDecimal("QTDECONF"));
							qtdAvaria = qtdAvaria.add(coiVO.asBigDecimal("QTDAVARIA"));
						}
					}
				}
				
				// Any damage, or any difference from the note quantity, fails the receiving. For
				// example, a note of 10 against 9.5 conferred returns false. The comparison is
				// done in double.
				if (qtdAvaria.doubleValue() != 0 || qtdConferida.doubleValue() != qtdNota.doubleValue()) {
					return false;
				}
			}
			
			// Any task item of this conference not in situation C or F blocks completion, even
			// when all quantities match.
			NativeSql sqlExisteRecontagemEmAberto = new NativeSql(jdbc);
			sqlExisteRecontagemEmAberto.appendSql(" SELECT 1 ");
			sqlExisteRecontagemEmAberto.appendSql("  FROM TGWITT ITT ");
			sqlExisteRecontagemEmAberto.appendSql("  INNER JOIN TGWTAR TAR ON (TAR.NUTAREFA = ITT.NUTAREFA) ");
			sqlExisteRecontagemEmAberto.appendSql("  INNER JOIN TGWTTR TTR ON (TTR.CODTAREFA = TAR.CODTAREFA) ");
			sqlExisteRecontagemEmAberto.appendSql(" WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA ");
			sqlExisteRecontagemEmAberto.appendSql("   AND ITT.SITUACAO NOT IN ('C','F') ");
			sqlExisteRecontagemEmAberto.setNamedParameter("NUCONFERENCIA", nuConferencia);
			rsExisteRecontagem = sqlExisteRecontagemEmAberto.executeQuery();
			if (rsExisteRecontagem.next())
				return false;

		} finally {
			// Closing runs on every path, including the early returns inside the loop.
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeResultSet(rsExisteRecontagem);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return true;
	}
	
	public void ajustaEstoqueNotaDevolucaoWMS(BigDecimal notaDevolucaoWMS, Timestamp dtRecebimento, BigDecimal codDoca) throws Exception {
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		
			try {
				PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
				DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
				docaVO.setProperty("SITUACAO", "R");
				docaEntity.setValueObject((EntityVO) docaVO);
								
				BigDecimal nuNotaOriginal = null;
				
				// Selects the return note's items that point to a different note. The first item's
				// NUNOTAORIG is taken as the original note for all of them.
				Collection<DynamicVO> notasOriginaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTAORIG <> this.NUNOTA ", new Object[] {notaDevolucaoWMS}));
				
				if (notasOriginaisVO.isEmpty())
					throw new Exception("Impossível cancelar. Nota Original não localizada.");
				else
					nuNotaOriginal = notasOriginaisVO.iterator().next().asBigDecimal("NUNOTAORIG");
				
				//RECEBIMENTO
				
				DynamicVO recebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Recebimento");
				recebimentoVO.setProperty("NUNOTA", nuNotaOriginal);
				recebimentoVO.setProperty("CODDOCA", codDoca);
				recebimentoVO.setProperty("CODENDDOCA", docaVO.asBigDecimal("CODEND"));
				// A null date defaults to today with the time cleared.
				recebimentoVO.setProperty("DTRECEBIMENTO", dtRecebimento == null ? TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())) : dtRecebimento);
				recebimentoVO.setProperty("SITUACAO", BigDecimal.ZERO);
				recebimentoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				recebimentoVO.setProperty("DTALTER", TimeUtils.getNow());
				recebimentoVO.setProperty("OBSERVACAO", "Recebimento gerado por Cancelamento/Exclusão de Nota de Devolução de Compra");
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{notaDevolucaoWMS});
				String permConfParcialWMS = cabVO.asDymamicVO("TipoOperacao").asString("PERMCONFPARCIALWMS");
				// CONFFINAL is the inverse of PERMCONFPARCIALWMS: "S" gives "N", and any other
				// value, null included, gives "S".
				recebimentoVO.setProperty("CONFFINAL", "S".equals(permConfParcialWMS) ? "N" : "S");
				recebimentoVO.setProperty("USACONFPARCIAL", permConfParcialWMS);
				
				dwfEntityFacade.createEntity("Recebimento", (EntityVO) recebimentoVO);
				
				// The key is read back from recebimentoVO after creation and used by the child
				// rows below.
				BigDecimal nuRecebimento = recebimentoVO.asBigDecimal("NURECEBIMENTO");
				
				//NOTA RECEBIMENTO
				
				DynamicVO notasRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasRecebimento");				
				notasRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
				notasRecebimentoVO.setProperty("NUNOTA", nuNotaOriginal);
				dwfEntityFacade.createEntity("NotasRecebimento", (EntityVO) notasRecebimentoVO);
				
				//ITEM NOTA RECEBIMENTO
				int sequencia = 1;
				// SEQUENCIA is numbered from 1 in finder order, and SEQNOTA links each item to its
				// original note item.
				for(DynamicVO notaOriginalVO : notasOriginaisVO) {
					DynamicVO itemNotaRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");									
					itemNotaRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
					itemNotaRecebimentoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
					itemNotaRecebimentoVO.setProperty("NUNOTA", nuNotaOriginal);
					itemNotaRecebimentoVO.setProperty("SEQNOTA", notaOriginalVO.asBigDecimal("SEQUENCIAORIG"));
					itemNotaRecebimentoVO.setProperty("QTDWMS", notaOriginalVO.asBigDecimal("QTDATENDIDA"));
					dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) itemNotaRecebimentoVO);
					sequencia++;
				}
					
				// AJUSTANDO ESTOQUE
				
				Collection<PersistentLocalEntity> estoquesDevolucoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", "this.NUNOTA = ? ", new Object[] {notaDevolucaoWMS}));  
				for(PersistentLocalEntity estoqueDevolucaoEntity : estoquesDevolucoes) {
					
					DynamicVO estoqueDevolucaoVO = (DynamicVO) estoqueDevolucaoEntity.getValueObject();
					BigDecimal codEmp = estoqueDevolucaoVO.asBigDecimal("CODEMP");
					BigDecimal codProd = estoqueDevolucaoVO.asBigDecimal("CODPROD");
					BigDecimal codEnd = estoqueDevolucaoVO.asBigDecimal("CODEND");
					String controle = ComercialUtils.trimControleEstoque(estoqueDevolucaoVO.asString("CONTROLE"));
					String codVol = estoqueDevolucaoVO.asString("CODVOL");           
					BigDecimal estoque = estoqueDevolucaoVO.asBigDecimal("ESTOQUE");
					BigDecimal estoqueVolPad = estoqueDevolucaoVO.asBigDecimal("ESTOQUEVOLPAD");
					BigDecimal nuNota = estoqueDevolucaoVO.asBigDecimal("NUNOTA");
					
					// Every row here has NUNOTA equal to notaDevolucaoWMS, so this test gives the
					// same answer for all rows. When it is true, no stock is returned and no row
					// is removed.
					if (!this.isDevolucaoCompra(nuNota)) {

						EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(codEmp, BigDecimal.ZERO, controle, codEnd, codProd, codVol, BigDecimal.ZERO);
						
						AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
						// The updater comes from the shared CacheCenter instance, so it is reset
						// before each row to drop the previous PK and quantities.
						atualizador.reset();
						atualizador.setPK(estoquePK);
						atualizador.setEstoque(estoque);
						atualizador.setEstVolPad(estoqueVolPad);
						atualizador.adicionarEstoque();
						// The stock row is removed only after adicionarEstoque returns, so a
						// failure there leaves it in place.
						estoqueDevolucaoEntity.remove();
					}						
				}
			} catch (Exception e) {
				
				PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
				DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
				docaVO.setProperty("SITUACAO", "L");
				docaEntity.setValueObject((EntityVO) docaVO);
				throw new Exception("Recebimento não gerado: " + e.getMessage());
			}
		
	}

}
