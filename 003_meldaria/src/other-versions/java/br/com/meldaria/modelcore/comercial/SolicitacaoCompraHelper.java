/*
 * Turns a confirmed sales or requisition document into a purchase quotation. incluirSolicitacao
 * validates the document header and may hand buyer selection back to the client. It then loads
 * pending item quantities through getItensSolicitacao and creates a quotation header with a newly
 * generated number. After that it adds one quotation item per eligible line, using
 * getProximoDiferenciador to pick a DIFERENCIADOR not yet taken for that product key. The
 * document's NUMCOTACAO link is written back only once at least one item has been created, and all
 * queries share one JDBC session, which is closed at the end.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.exceptions.SolicitacaoCompraException;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class SolicitacaoCompraHelper {

	/**
	 * Event id raised when a buyer must be chosen on the client; the event context carries nuNota,
	 * confirmando and validarEstoque.
	 */
	private static final String COMPRADORES_CLIENT_EVENT_ID = "br.com.meldaria.mgecom.compra.SolicitacaoComprador";
	
	/**
	 * Passes a null buyer, so the buyer comes from the header's CODUSUCOMPRADOR or, when the
	 * responsible-buyer parameter is on, from the client event.
	 */
	public static BigDecimal incluirSolicitacao(BigDecimal nuNota, BigDecimal codUsuLogado, boolean confirmando, boolean validarEstoque) throws Exception {
		return incluirSolicitacao(nuNota, codUsuLogado, null, confirmando, validarEstoque);
	}
	/**
	 * Returns the new quotation number, or null when a client event was raised instead. Rejected
	 * documents raise SolicitacaoCompraException before anything is written.
	 */
	public static BigDecimal incluirSolicitacao(BigDecimal nuNota, BigDecimal codUsuLogado, BigDecimal codComprador, boolean confirmando, boolean validarEstoque) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			// Substring test against the dash-joined list, which accepts the movement types P, V,
			// Q and J.
			if ("P-V-Q-J".indexOf(cabVO.asString("TIPMOV")) == -1) {
				throw new SolicitacaoCompraException(
						"O sistema está preparado para gerar solicitação de compra apenas para os seguintes movimentos:\n" + 
								"\n - Pedido de venda" +
								"\n - Nota de venda" +											
								"\n - Pedido de requisição" +
								"\n - Requisição");
			}
			// A document already linked to a quotation is refused; a successful run sets
			// NUMCOTACAO itself, so a second call on the same document stops here.
			if (cabVO.asInt("NUMCOTACAO")!=0) {
				throw new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois já existe cotação para este documento.");
			}
			// Only status L continues; the message treats any other status as not yet confirmed.
			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				throw new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois o documento ainda não foi confirmado.");
			}
			// Three system parameters shape the run: whether a responsible buyer is required,
			// whether identical lines are summed into one row, and whether the OS number is
			// carried to quotation items.
			boolean usaRespCotacao =  (Boolean)MGECoreParameter.getParameter("com.usa.responsavel.cotacao");
			boolean agrupaProdutosRepetidos = (Boolean)MGECoreParameter.getParameter("mge.cotacao.agrupa.produtos.repetidos");
			boolean usaNumeroOs = (Boolean)MGECoreParameter.getParameter("mge.cotacao.usa.numero.os.requisicao");
			
			// A buyer stored on the header overrides the argument.
			if (cabVO.asBigDecimal("CODUSUCOMPRADOR")!=null) {
				codComprador = cabVO.asBigDecimal("CODUSUCOMPRADOR");
			}
			
			// A buyer is required and none is known, so the code asks the client and returns null
			// without creating anything.
			if (usaRespCotacao&&(codComprador==null)) {
				Element clientCtx = new Element("ctx");
				
				XMLUtils.addAttributeElement(clientCtx, "nuNota", nuNota);
				XMLUtils.addAttributeElement(clientCtx, "confirmando", String.valueOf(confirmando));							
				XMLUtils.addAttributeElement(clientCtx, "validarEstoque", String.valueOf(validarEstoque));			
				ServiceContext.getCurrent().addClientEvent(COMPRADORES_CLIENT_EVENT_ID, clientCtx);
				return null;			
			} 
			
			// Without the requirement, ZERO is stored as CODUSURESP.
			if (codComprador==null) {
				codComprador = BigDecimal.ZERO;
			}
						
			// The SOLCOMPRA = 'S' item filter applies only when confirmando is true.
			Collection<ItemSolicitacao> itensComSolCompra = getItensSolicitacao(jdbc, cabVO.asBigDecimal("NUNOTA"), agrupaProdutosRepetidos, usaNumeroOs, confirmando);
			if (itensComSolCompra.isEmpty()) {
				throw new SolicitacaoCompraException("Não será gerada uma solicitação de compra, pois não foram encontrados itens nesse documento com solicitação de compra.");
			}
			EntityDAO cotacaoDAO = dwfEntityFacade.getDAOInstance("CabecalhoCotacao");
			// Generates NUMCOTACAO for TGFCOT with the transaction lock enabled on the key
			// generator.
			TgfNumKeyGen keyGen = new TgfNumKeyGen("CabecalhoCotacao", "TGFCOT", "NUMCOTACAO");
			keyGen.setUseTxLock(true);
			BigDecimal numCotacao = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(cotacaoDAO, jdbc, null));
			DynamicVO cotacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoCotacao");
			
			cotacaoVO.setProperty("NUMCOTACAO", numCotacao);
			cotacaoVO.setProperty("CODUSUREQ", codUsuLogado);
			cotacaoVO.setProperty("DHINIC", new Timestamp(TimeUtils.getToday()));
			cotacaoVO.setProperty("DTALTER", TimeUtils.getNow());
			cotacaoVO.setProperty("CODUSURESP", codComprador);
			cotacaoVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
			cotacaoVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
			cotacaoVO.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));
			cotacaoVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
			cotacaoVO.setProperty("NUNOTAORIG", cabVO.asBigDecimal("NUNOTA"));
			cotacaoVO.setProperty("NUMNOTAORIG", cabVO.asBigDecimal("NUMNOTA"));
			cotacaoVO.setProperty("OBSERVACAO", cabVO.asString("OBSERVACAO"));
			cotacaoVO.setProperty("PESOPRECO", BigDecimal.ONE);
			// The quotation header is created before its items. The header VO only gets NUMCOTACAO
			// in memory here, and it is persisted further down.
			dwfEntityFacade.createEntity("CabecalhoCotacao", (EntityVO) cotacaoVO);
			cabVO.setProperty("NUMCOTACAO", numCotacao);
			boolean gerouCotacao = false;
			
			//Irei validar estoque da solicitação de compra somente quando o usuário terá a opção de Solicitar a compra somente das quantidades sem estoque. 
			boolean validarEstoqueConfirmacao = validarEstoque && !confirmando;
			
			// The existence check is built once and reused for every item, with only its named
			// parameters rebound per item. It matches buyer-level rows, where CODPARC is 0 or
			// CABECALHO is 'S', for the same product key.
			NativeSql queExisteItem = null;
			try {
				queExisteItem = new NativeSql(jdbc);
				queExisteItem.setReuseStatements(true);
				queExisteItem.appendSql(" SELECT 1 FROM TGFITC WHERE (CODPARC = 0 OR CABECALHO = 'S') ");
				queExisteItem.appendSql(" AND NUMCOTACAO = :NUMCOTACAO");
				queExisteItem.appendSql(" AND CODPROD = :CODPROD ");
				queExisteItem.appendSql(" AND CONTROLE = :CONTROLE ");
				queExisteItem.appendSql(" AND CODLOCAL = :CODLOCAL ");
				queExisteItem.appendSql(" AND DIFERENCIADOR = :DIFERENCIADOR ");
				for (ItemSolicitacao item: itensComSolCompra) {
					boolean temSolCompra = true;
					// When confirming, product settings are checked again: the product or its
					// group must have SOLCOMPRA 'S', and PERMCOMPPROD 'N' excludes the product
					// either way.
					if (confirmando ) {
						DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { item.codProd });
						if (!"S".equals(produtoVO.asString("SOLCOMPRA")) && !"S".equals(produtoVO.asString("GrupoProduto.SOLCOMPRA"))) {
							temSolCompra = false;
						} else {
							temSolCompra = true;
						}
						if ("N".equals(produtoVO.asString("PERMCOMPPROD"))) {
							temSolCompra = false;
						}
					}
					if (temSolCompra) {
						queExisteItem.setNamedParameter("NUMCOTACAO", numCotacao);
						queExisteItem.setNamedParameter("CODPROD", item.codProd);
						queExisteItem.setNamedParameter("CONTROLE", item.controle);
						queExisteItem.setNamedParameter("CODLOCAL", item.codLocal);
						// Searches upward from 0 for the first DIFERENCIADOR with no matching row.
						BigDecimal diferenciador = getProximoDiferenciador(queExisteItem, 0);					
						DynamicVO itemCotacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemCotacao");
						itemCotacaoVO.setProperty("NUMCOTACAO", numCotacao);
						itemCotacaoVO.setProperty("CODTIPVENDA", BigDecimal.ZERO);
						itemCotacaoVO.setProperty("CODPARC", BigDecimal.ZERO);
						itemCotacaoVO.setProperty("CODPROD", item.codProd);
						itemCotacaoVO.setProperty("CODLOCAL", item.codLocal);
						itemCotacaoVO.setProperty("CONTROLE", item.controle);
						itemCotacaoVO.setProperty("CODVOL", item.codVol);
						itemCotacaoVO.setProperty("CABECALHO", "S");
						itemCotacaoVO.setProperty("DIFERENCIADOR", diferenciador);
						itemCotacaoVO.setProperty("QTDCOTADA", item.qtdCotada);
						itemCotacaoVO.setProperty("OBS", item.observacao);
						itemCotacaoVO.setProperty("NUMEROOS", item.numOs);
						itemCotacaoVO.setProperty("DTLIMITE", item.dtEntrega);
						itemCotacaoVO.setProperty("DHENTREGA", item.dtEntrega);
						itemCotacaoVO.setProperty("STATUSPRODCOT", "O");
						
						// Lines with zero or negative pending quantity are skipped, for example
						// QTDNEG 10, QTDENTREGUE 6 and QTDCONFERIDA 4, which leave 0.
						if (itemCotacaoVO.asDouble("QTDCOTADA") > 0) {
							ComercialUtils.ResultadoValidaEstoque valEst = ComercialUtils.validaEstoque(cabVO.asBigDecimal("CODEMP"), itemCotacaoVO.asBigDecimal("CODLOCAL"), itemCotacaoVO.asBigDecimal("CODPROD"), itemCotacaoVO.asString("CONTROLE"), null);
							
							// Compares current stock with the full pending quantity. With 5 in
							// stock and 8 needed the product counts as short and is included; with
							// 10 in stock it is skipped when validarEstoqueConfirmacao is set.
							boolean produtoSemEstoque = valEst.getQtdEst().doubleValue() < itemCotacaoVO.asDouble("QTDCOTADA"); 
							
							//Se é para validar estoque e possui estoque, não incluo este produto na Cotação de Compra. 
							if (validarEstoqueConfirmacao && !produtoSemEstoque) {
								continue;
							}
							
							gerouCotacao = true;
							dwfEntityFacade.createEntity("ItemCotacao", (EntityVO) itemCotacaoVO);
						}
					}
				}
			} finally {
				NativeSql.releaseResources(queExisteItem);
			}
			// Reached when the loop created no item, for instance when every line was filtered out
			// or fully stocked.
			if (!gerouCotacao) {
				throw new SolicitacaoCompraException("Não será gerada solicitação de compra, pois os produtos originais já foram todos entregues ou cortados.");
			}
			// Persists the NUMCOTACAO link on the original document only after items exist.
			cabEntity.setValueObject((EntityVO) cabVO);
			return numCotacao;
		} finally {
			// Closes the session on every exit path, including the early null return and thrown
			// exceptions.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Recursive search: when rows already exist for 0 and 1 it returns 2. Each level closes its
	 * ResultSet before recursing, and the depth grows with the number of values already taken.
	 */
	private static BigDecimal getProximoDiferenciador(NativeSql queryExists, int dif) throws Exception {
		queryExists.setNamedParameter("DIFERENCIADOR", new BigDecimal(dif));
		ResultSet rs = queryExists.executeQuery();
		if (rs.next()) {
			rs.close();
			return getProximoDiferenciador(queryExists, dif + 1);
		}
		rs.close();
		return new BigDecimal(dif);
	}
	
	/**
	 * Builds the query for each line's remaining quantity. The selected columns change with the
	 * grouping and OS flags, and the GROUP BY list must always match the non-aggregated columns.
	 */
	private static Collection<ItemSolicitacao> getItensSolicitacao(JdbcWrapper jdbc, BigDecimal nuNota, boolean agrupaProdutosRepetidos, boolean usaNumeroOs, boolean consideraSolCompra) throws Exception {
		// dialeto 1 = SQL Server
		boolean isSqlServer = jdbc.getDialect() == 1;		
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql(" 		CODPROD, ");
		query.appendSql(" 		CODLOCALORIG, ");
		query.appendSql(" 		CONTROLE, ");
		query.appendSql(" 		CODVOL, ");
		if (isSqlServer) {
			// On SQL Server OBSERVACAO is cast to VARCHAR(8000), and the same cast is repeated in
			// GROUP BY so the grouped expression matches the selected one.
			query.appendSql(" 		CAST(OBSERVACAO AS VARCHAR(8000)) AS OBSERVACAO, ");
		}else{
			query.appendSql(" 		OBSERVACAO, ");
		}

		query.appendSql(" 		DTINICIO, ");
		if (usaNumeroOs) {
			query.appendSql(" 	NUMEROOS, ");
		}
		if (agrupaProdutosRepetidos) {
			// Grouping sums the remainder of every identical line, for example two lines leaving 5
			// and 3 give 8.
			query.appendSql(" 	SUM(QTDNEG - QTDENTREGUE - QTDCONFERIDA) AS QTD ");	
		} else {
			// The remainder is negotiated minus delivered minus checked quantity, for example 10 -
			// 3 - 2 = 5.
			query.appendSql(" 	(QTDNEG - QTDENTREGUE - QTDCONFERIDA) AS QTD ");
		}
		query.appendSql(" FROM ");
		query.appendSql(" 		TGFITE ");
		query.appendSql(" WHERE ");
		query.appendSql(" 		NUNOTA = :NUNOTA");
		if (consideraSolCompra) {
			query.appendSql(" AND SOLCOMPRA = 'S' ");
		}
		if (agrupaProdutosRepetidos) {
			query.appendSql(" GROUP BY");
			query.appendSql(" 		CODPROD, ");
			query.appendSql(" 		CODLOCALORIG, ");
			query.appendSql(" 		CONTROLE, ");
			query.appendSql(" 		CODVOL, ");
			if (isSqlServer) {
				query.appendSql(" 		CAST(OBSERVACAO AS VARCHAR(8000)), ");
			}else{
				query.appendSql(" 		OBSERVACAO, ");
			}
			query.appendSql(" 		DTINICIO ");
			if (usaNumeroOs) {
				query.appendSql(", NUMEROOS ");
			}
		}
		ArrayList<ItemSolicitacao> itens = new ArrayList<ItemSolicitacao>();
		query.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = query.executeQuery();
		while (rs.next()) {
			ItemSolicitacao item = new ItemSolicitacao();
			item.codProd = rs.getBigDecimal("CODPROD");
			item.codLocal = rs.getBigDecimal("CODLOCALORIG");
			item.controle = rs.getString("CONTROLE");
			item.codVol = rs.getString("CODVOL");
			item.qtdCotada = rs.getBigDecimal("QTD");
			item.observacao = rs.getString("OBSERVACAO");
			item.dtEntrega = rs.getTimestamp("DTINICIO");
			// NUMEROOS is read only when it was selected; otherwise numOs stays null.
			if (usaNumeroOs) {
				item.numOs = rs.getBigDecimal("NUMEROOS");
			}
			itens.add(item);
		}
		rs.close();
		return itens;
	}
	
	/**
	 * Holds one row from getItensSolicitacao; incluirSolicitacao reads its fields directly.
	 */
	private static class ItemSolicitacao {
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private String controle;
		private String codVol;
		private String observacao; 
		private BigDecimal numOs;
		private Timestamp dtEntrega;
		private BigDecimal qtdCotada;
	}
	
}
