package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class WmsHelper implements IWmsHelper {
	
	/**
	 * Classe simples para encapsular a quantidade a criar de uma determinada TGWITT e o pedido em questão
	 *
	 */
	public static class ItemNotaWms {
		BigDecimal seqNota;
		/**
		 * This is decremented while quantities are distributed. The entry is removed from its list
		 * once nothing is left.
		 */
		int qtdDisponivel;
		BigDecimal nunota;
	}
	
	@SuppressWarnings("resource")
	/**
	 * Desfaz o vínculo com todas as tarefas associadas a um U.M.A., escolhendo um End. de Checkout indefinido.
	 * @param codUsu
	 * @param endUmaVO
	 * @param nuSeparacao
	 * @param jdbc
	 * @param dwfEntityFacade
	 * @throws Exception
	 */
	public static void desfazVinculoItemTarefaUMA(BigDecimal codUsu, DynamicVO endUmaVO, BigDecimal nuSeparacao, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal nuTarefa = null;
		BigDecimal codEmp = null;
		ResultSet rset = null;
		NativeSql queValidaRemocaoUMA = null;
		NativeSql quePermiteUsuarioRemoverUMA = null;
		
		try {
			// The jdbc argument is replaced by the facade's wrapper, so all queries here run on
			// that wrapper.
			jdbc = dwfEntityFacade.getJdbcWrapper();
			quePermiteUsuarioRemoverUMA = new NativeSql(jdbc);
			quePermiteUsuarioRemoverUMA.appendSql(" SELECT 1 ");
			quePermiteUsuarioRemoverUMA.appendSql("   FROM TGWEAX EAX ");
			quePermiteUsuarioRemoverUMA.appendSql("  WHERE EAX.NUSEPARACAO = :NUSEPARACAO ");
			quePermiteUsuarioRemoverUMA.appendSql("    AND EAX.CODENDCHECKOUT = :CODEND ");
			quePermiteUsuarioRemoverUMA.appendSql("    AND EAX.CODUSU = :CODUSU ");
			quePermiteUsuarioRemoverUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
			quePermiteUsuarioRemoverUMA.setNamedParameter("CODEND", endUmaVO.asBigDecimal("CODEND"));
			quePermiteUsuarioRemoverUMA.setNamedParameter("CODUSU", codUsu);
			rset = quePermiteUsuarioRemoverUMA.executeQuery();
			
			// With no row, the current user is not the one who linked this U.M.A. to the
			// separation. The error names the user who linked it.
			if (!rset.next()) {
				NativeSql queBuscaUsuarioGravouUMA = null;
				ResultSet rsetQueBuscaUsuarioGravouUMA = null;
				
				try {
					queBuscaUsuarioGravouUMA = new NativeSql(jdbc);
					queBuscaUsuarioGravouUMA.appendSql(" SELECT EAX.CODUSU, USU.NOMEUSU ");
					queBuscaUsuarioGravouUMA.appendSql("  FROM TGWEAX EAX ");
					queBuscaUsuarioGravouUMA.appendSql("  INNER JOIN TSIUSU USU ON (USU.CODUSU = EAX.CODUSU) ");
					queBuscaUsuarioGravouUMA.appendSql("  WHERE EAX.NUSEPARACAO = :NUSEPARACAO ");
					queBuscaUsuarioGravouUMA.appendSql("  AND EAX.CODENDCHECKOUT = :CODEND ");
					queBuscaUsuarioGravouUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
					queBuscaUsuarioGravouUMA.setNamedParameter("CODEND", endUmaVO.asBigDecimal("CODEND"));
					rsetQueBuscaUsuarioGravouUMA = queBuscaUsuarioGravouUMA.executeQuery();
					String usuarioVinculadaUMA = null;
					
					if (rsetQueBuscaUsuarioGravouUMA.next()) {
						usuarioVinculadaUMA = rsetQueBuscaUsuarioGravouUMA.getBigDecimal("CODUSU") + " - " + rsetQueBuscaUsuarioGravouUMA.getString("NOMEUSU");
					}
					
					DynamicVO usuVOLogado = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu));
					StringBuffer msgErro = new StringBuffer("O U.M.A. ").append(endUmaVO.asString("ENDERECO")).append(" não pode ser removido pelo usuário: ").append(codUsu).append(" - ").append(usuVOLogado.asString("NOMEUSU")).append(",").append(" somente pelo usuário que o adicionou na separação: ").append(usuarioVinculadaUMA);
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05070", new Exception(msgErro.toString()));
				} finally {
					NativeSql.releaseResources(queBuscaUsuarioGravouUMA);
					JdbcUtils.closeResultSet(rsetQueBuscaUsuarioGravouUMA);
				}
			}
			
			// The first result set is closed before the variable is reused. The finally block only
			// closes the second one.
			JdbcUtils.closeResultSet(rset);
			queValidaRemocaoUMA = new NativeSql(jdbc);
			queValidaRemocaoUMA.loadSql(WmsHelper.class, "queValidaRemocaoUMA.sql");
			queValidaRemocaoUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
			queValidaRemocaoUMA.setNamedParameter("CODUMA", endUmaVO.asBigDecimal("CODEND"));
			rset = queValidaRemocaoUMA.executeQuery();
			
			// With no row, the U.M.A. is used only by finished tasks. Only the first row's task
			// and company are used.
			if (!rset.next()) {
				String msgErro = "O U.M.A. " + endUmaVO.asString("ENDERECO") + " não pode ser removido pois é utilizado em tarefas já finalizadas.";
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05071", new Exception(msgErro));
			}
			
			nuTarefa = rset.getBigDecimal("NUTAREFA");
			codEmp = rset.getBigDecimal("CODEMPOC");
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queValidaRemocaoUMA);
			NativeSql.releaseResources(quePermiteUsuarioRemoverUMA);
		}
		
		// Busca os itens da tarefa destinados ao U.M.A.
		StringBuffer whereUMA = new StringBuffer();
		// The placeholders are bound in this order: task, U.M.A. address, separation. Items are
		// taken when they are neither 'C' nor 'F', or when they are 'C' and a separation with the
		// given number is linked to the same task as a child separation.
		whereUMA.append(" this.NUTAREFA = ? AND this.CODENDDESTINO = ? ");
		whereUMA.append(" \t\t AND (this.SITUACAO NOT IN ('C','F') ");
		whereUMA.append(" \t\t     OR this.SITUACAO = 'C' ");
		whereUMA.append(" \t\t     AND EXISTS (SELECT 1 FROM TGWSVAR SVAR, TGWSEP SEP ");
		whereUMA.append(" \t\t                  WHERE SEP.NUSEPARACAO = ? AND SVAR.NUSEPFILHA = SEP.NUSEPARACAO ");
		whereUMA.append(" \t\t                    AND SEP.NUTAREFA = this.NUTAREFA) ) ");
		
		FinderWrapper finderItensTarefa = new FinderWrapper("ItemTarefa", whereUMA.toString());
		finderItensTarefa.setFinderArguments(new Object[]{nuTarefa, endUmaVO.asBigDecimal("CODEND"), nuSeparacao});
		Collection<?> itensTarefaUMA = dwfEntityFacade.findByDynamicFinder(finderItensTarefa);
		// With nothing to re-point, the checkout address is never looked up.
		if (itensTarefaUMA.isEmpty())
			return;
		
		WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
		// percorre os itens da tarefa para disponibilizar o endereço
		BigDecimal codEndCheckoutIndefinido = null;
		DynamicVO endIndefVO = null;
		// The finder is built once. Its arguments are reset for each task item.
		FinderWrapper finderTGWTEC = new FinderWrapper("TarefaExecucaoColetor", "this.NUTAREFA = ? and this.SEQUENCIATAREFA = ?");
		Iterator ite = itensTarefaUMA.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite.next();
			DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
			// Pending entries are keyed by the item's current CODENDDESTINO, so this runs before
			// the destination is changed and subtracts QTDDEST at the old U.M.A. address. Items
			// with SITUACAO 'C' skip both adjustments but are still moved to the undefined
			// checkout address.
			if (!"C".equals(ittVO.asString("SITUACAO"))) {
				helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST").negate(), null);
			}
			
			// buscar o endereço do checkout indefinido
			if(codEndCheckoutIndefinido == null){
				codEndCheckoutIndefinido = getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade);
				endIndefVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{codEndCheckoutIndefinido}));
			}
			
			// troca o end destino do item da tarefa para endereço de checkout indefinido
			ittVO.setProperty("CODENDDESTINO", codEndCheckoutIndefinido);
			ittEntity.setValueObject((EntityVO) ittVO);
			
			// soma novamente o estoque no endereço indefinido
			if (!"C".equals(ittVO.asString("SITUACAO"))) {
				helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST"), null);	
			}
			
			// atualiza o endereço de destino da execução no coletor para o end. de checkout indefinido
			finderTGWTEC.setFinderArguments(new Object[]{ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA")});
			Collection<?> tarefasExecucaoColetor = dwfEntityFacade.findByDynamicFinder(finderTGWTEC);
			Iterator<?> ite2 = tarefasExecucaoColetor.iterator();
			while (ite2.hasNext()) {
				PersistentLocalEntity tecEntity = (PersistentLocalEntity) ite2.next();
				DynamicVO tecVO = (DynamicVO) tecEntity.getValueObject();
				// Collector executions store the undefined address text and description, not its
				// code.
				tecVO.setProperty("ENDDESTINO", endIndefVO.asString("ENDERECO"));
				tecVO.setProperty("DESCRENDDESTINO", endIndefVO.asString("DESCREND"));
				tecEntity.setValueObject((EntityVO) tecVO);

			}
		}
	}
	
	/**
	 * Verifica se um produto dentro de uma nota está dentro do limite de expedição exigida para o produto.
	 * @param dtVal
	 * @param produtoVO
	 */
	public static boolean dentroLimiteExpedicao(Timestamp dtVal, DynamicVO produtoVO) throws Exception {
		// A missing validity date never blocks shipping.
		if (dtVal == null) return true;
			
		long today = TimeUtils.getToday();

		// A validity date of today or earlier is always outside the limit.
		if (dtVal.getTime() <= today)
			return false;
		
		// When DIASEXPEDICAO is zero, only the check above applies. Example: validity on the 20th
		// with 10 shipping days gives a limit on the 10th, so from the 11th this returns false.
		if (produtoVO.asInt("DIASEXPEDICAO") != 0) {
			// a data limite é a validade menos os dias de expedição do produto
			Timestamp diaLimiteDtVal = new Timestamp(TimeUtils.add(dtVal.getTime(), -produtoVO.asInt("DIASEXPEDICAO"), 5));
			if (today > diaLimiteDtVal.getTime()) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Verifica se uma nota possui itens a serem enviados ao WMS.
	 * @param nuNota
	 * @param jdbc
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean existemItensEnviarWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql queItensEnviarWMS = new NativeSql(jdbc);
		queItensEnviarWMS.loadSql(WmsHelper.class, "queItensEnviarWMS.sql");
		queItensEnviarWMS.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queItensEnviarWMS.executeQuery();

		boolean temItensAEnviar = false;
		// Any row returned means the note has at least one item to send.
		if (rset.next()) {
			temItensAEnviar = true;
		}
		
		rset.close();
		return temItensAEnviar;
	}	

	/**
	 * @param nuTarefa
	 * @param dwfEntityFacade
	 * @return A Próxima SEQUENCIA do item da tarefa.
	 * @throws Exception
	 */
	public static BigDecimal geraProximoSequenciaTgwitt(BigDecimal nuTarefa, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// The sequence is the current maximum plus one, so a maximum of 7 gives 8. This runs
			// on its own session, which is closed in the finally block.
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT MAX(SEQUENCIA) FROM TGWITT WHERE NUTAREFA = ?");
			pstm.setBigDecimal(1, nuTarefa);
			ResultSet rset = pstm.executeQuery();

			if (rset.next()) {
				BigDecimal seq = rset.getBigDecimal(1);
				if (seq != null) {
					seq = seq.add(BigDecimal.valueOf(1));
					return seq;
				}
			}
		} finally {
			if(jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		// With no items, MAX returns null and the first sequence is 1.
		return BigDecimal.valueOf(1);
	}
	
	/**
	 * Gera os vínculos entre a separação e as notas, distribuindo proporcionalmente as TGWITE entre as tarefas que foram fracionadas e ficaram pendentes
	 * @param dwfEntityFacade
	 * @param separacaoOriginalVO
	 * @param separacoesTarefasGeradas
	 */
	public static void gerarItensSeparacoesNovas(EntityFacade dwfEntityFacade, DynamicVO separacaoOriginalVO, Map<BigDecimal, BigDecimal> separacoesTarefasGeradas) throws Exception, SQLException {
		// An empty map leaves the original separation and its links unchanged.
		if (!separacoesTarefasGeradas.isEmpty()) {
			final boolean exigeNroPalete = MGECoreParameter.getParameterAsBoolean("wms.exige.nro.palete.destino");

			JdbcWrapper jdbc = null;
			jdbc = dwfEntityFacade.getJdbcWrapper();
			try {

				// monta um resumo das notas e quanto existe "utilizado" de cada uma em cada item de checkin
				Map<String, ArrayList<ItemNotaWms>> itensNotaWmsAntigoMap = getResumoTGWITE(separacaoOriginalVO.asBigDecimal("NUSEPARACAO"), jdbc);

				// removemos todos os vínculos entre nota e separação desse cara
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ?", separacaoOriginalVO.asBigDecimal("NUSEPARACAO")));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?", separacaoOriginalVO.asBigDecimal("NUSEPARACAO")));

				// verifica se a tarefa original ainda possui itens
				NativeSql buscaQtdItensTarefaOriginalSql = new NativeSql(jdbc);
				buscaQtdItensTarefaOriginalSql.appendSql(" SELECT ");
				buscaQtdItensTarefaOriginalSql.appendSql("   COUNT(1) AS QTDITENS");
				buscaQtdItensTarefaOriginalSql.appendSql(" FROM ");
				buscaQtdItensTarefaOriginalSql.appendSql("   TGWITT ITT ");
				buscaQtdItensTarefaOriginalSql.appendSql(" WHERE ");
				buscaQtdItensTarefaOriginalSql.appendSql("   ITT.NUTAREFA = :NUTAREFA ");

				buscaQtdItensTarefaOriginalSql.setNamedParameter("NUTAREFA", separacaoOriginalVO.asBigDecimal("NUTAREFA"));
				ResultSet rsItens = buscaQtdItensTarefaOriginalSql.executeQuery();
				// COUNT always returns exactly one row, so next() is not checked.
				rsItens.next();
				
				int itensRemanecentes = rsItens.getInt("QTDITENS");
				NativeSql.releaseResources(buscaQtdItensTarefaOriginalSql);

				// This adds the original separation to the caller's map, so it is also processed
				// in the loop below and the caller sees the extra entry.
				if (itensRemanecentes > 0) {
					// a separação original ficou com itens e também recebe os novos vínculos
					separacoesTarefasGeradas.put(separacaoOriginalVO.asBigDecimal("NUSEPARACAO"), separacaoOriginalVO.asBigDecimal("NUTAREFA"));
				} else {
					// esta tarefa não será mais necessária, apagaremos a separação, a tarefa e seus executantes
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Separacao", "this.NUTAREFA = ?", separacaoOriginalVO.asBigDecimal("NUTAREFA")));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?", separacaoOriginalVO.asBigDecimal("NUTAREFA")));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ExecutanteTarefa", "this.NUTAREFA = ?", separacaoOriginalVO.asBigDecimal("NUTAREFA")));
				}
			
				NativeSql itensTarefaSQL = new NativeSql(jdbc);
				// Both queries are reused for every separation in the map, with only the parameter
				// changed.
				itensTarefaSQL.setReuseStatements(true);
				itensTarefaSQL.appendSql(" SELECT ");
				itensTarefaSQL.appendSql("   SUM(ITT.QTDVOLPAD) AS QTDVOLPAD ");
				itensTarefaSQL.appendSql("   ,ITT.CODPROD ");
				itensTarefaSQL.appendSql(" \t ,ITT.CONTROLE ");
				itensTarefaSQL.appendSql(" FROM ");
				itensTarefaSQL.appendSql("   TGWITT ITT ");
				itensTarefaSQL.appendSql(" WHERE ");
				itensTarefaSQL.appendSql("   ITT.NUTAREFA = :NUTAREFA ");
				itensTarefaSQL.appendSql(" GROUP BY ITT.CODPROD, ITT.CONTROLE ");

				NativeSql buscaSepNotas = new NativeSql(jdbc);
				buscaSepNotas.setReuseStatements(true);
				buscaSepNotas.appendSql(" SELECT ");
				buscaSepNotas.appendSql("  DISTINCT(ITE.NUNOTA) ");
				buscaSepNotas.appendSql(" FROM");
				buscaSepNotas.appendSql(" \tTGWITE ITE");
				buscaSepNotas.appendSql(" WHERE ");
				buscaSepNotas.appendSql(" \tITE.NUSEPARACAO = :NUSEPARACAO");

				// varre todas as separações geradas por aqui
				Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = separacoesTarefasGeradas.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<BigDecimal, BigDecimal> entrySep = ite.next();
					BigDecimal nuSeparacao = entrySep.getKey();
					BigDecimal nuTarefa = entrySep.getValue();
					itensTarefaSQL.setNamedParameter("NUTAREFA", nuTarefa);

					// agrupa as qtdVolPad por cod prod e controle para todos os itens da tgwitt desta tarefa
					// fracionada
					ResultSet rsItensTarefa = itensTarefaSQL.executeQuery();
					// This restarts at 0 for each separation. It only advances (1, 2, 3...) per
					// grouped product/control row when the pallet number parameter is on;
					// otherwise every item is created with 0.
					int seqTGWITE = 0;
					while (rsItensTarefa.next()) {
						int qtdVolPad = rsItensTarefa.getInt("QTDVOLPAD");
						
						if(exigeNroPalete){
							seqTGWITE++;
						}

						BigDecimal codProd = rsItensTarefa.getBigDecimal("CODPROD");
						String controle = rsItensTarefa.getString("CONTROLE");

						// Lists are shared by every separation in the map, so consumption carries
						// over from one separation to the next. Notes are used in list order.
						// Example: 10 volumes needed with notes of 6 and 7 available creates 6 for
						// the first note, which is removed, and 4 for the second, which keeps 3.
						ArrayList<ItemNotaWms> itensNotaWmsOriginal = itensNotaWmsAntigoMap.get(montaChaveProduto(codProd, controle));
						if (itensNotaWmsOriginal == null || itensNotaWmsOriginal.isEmpty()) {
							// No remaining note quantity for a product and control of a task is
							// treated as an internal error.
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05072", new IllegalStateException("erro interno: Não há mais itens das TGWITE da separação original "+separacaoOriginalVO.asInt("NUSEPARACAO")+" para o produto "+codProd));
						}

						// sabemos que temos o produto, precisamos controlar o consumo
						// das quantidades a criar em notas anteriores
						for (Iterator<ItemNotaWms> ite2 = itensNotaWmsOriginal.iterator(); ite2.hasNext() && qtdVolPad > 0;) {
							ItemNotaWms itemNotaWms = ite2.next();

							if (itemNotaWms.qtdDisponivel >= qtdVolPad) {
								// temos qtd para nota..
								itemNotaWms.qtdDisponivel -= qtdVolPad;

								// cria o item com a qtd para esta nota
								criarNovoItemNotaWms(nuSeparacao, qtdVolPad, itemNotaWms.seqNota, seqTGWITE, itemNotaWms.nunota, dwfEntityFacade);

								// não temos mais itens
								qtdVolPad = 0;

								// a quantidade disponível acabou para esta nota do produto? retira da lista ...
								if (itemNotaWms.qtdDisponivel <= 0) {
									// An exactly consumed note is removed so later rows and
									// separations skip it.
									ite2.remove();
								}
							} else  {
								// a quantidade da nota é insuficiente: consome toda ela e segue para a próxima nota
								criarNovoItemNotaWms(nuSeparacao, itemNotaWms.qtdDisponivel, itemNotaWms.seqNota, seqTGWITE, itemNotaWms.nunota, dwfEntityFacade);

								// The whole remainder of this note is used, and the shortfall
								// moves on to the next note in the list.
								qtdVolPad -= itemNotaWms.qtdDisponivel;
								ite2.remove();
							}
						}
					}

					rsItensTarefa.close();

					// cria os vínculos entre a separação e as notas com base nas TGWITE desta separação
					buscaSepNotas.setNamedParameter("NUSEPARACAO", nuSeparacao);
					ResultSet rsSepNotas = buscaSepNotas.executeQuery();
					
					while (rsSepNotas.next()) {
						criarSeparacaoXNotaVo(dwfEntityFacade, nuSeparacao, rsSepNotas.getBigDecimal("NUNOTA"));
					}

					rsSepNotas.close();
				}

			} finally {
				jdbc.closeSession();
			}
		}
	}
}
