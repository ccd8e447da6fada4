/*
 * Reacts to writes on task items (TGWITT) in three ways. Before insert, update and delete, when
 * pending entries/exits validation is enabled, it adds the item's product, unit and control to the
 * map returned by MgeWmsSPListener.produtosAtualizadosPorEndereco. Each item is added twice, once
 * under its origin address and once under its destination address. Before update, it sets
 * OCORRENCIA = 'S' when the session marks an occurrence entry and a quantity, address or unit
 * field changes. After an insert, or an update touching CODENDDESTINO or QTDDEST, items of task
 * types 4 or 15 that land on a picking address are gathered in a session property. When the
 * session closes, a listener prints each gathered item whose projected standard-unit stock exceeds
 * its configured maximum.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Listener para executar validações na manipulação dos itens das tarefas do WMS.
 */
public class ItemTarefaListener extends PersistenceEventAdapter {

	/**
	 * Session property read as a boolean, false when absent; when true, edits to the listed fields
	 * flag the item as an occurrence.
	 */
	public static final String OCORRENCIA_WMS = "br.com.meldaria.wms.lancamento.ocorrencia";
	/**
	 * Session property key holding the set of task items that await the stock check at session
	 * close.
	 */
	private static final String ITTS_VALIDAR_ESTOQUE = "ItemTarefaListener.itens.tarefa.reabastecimento.para.validacao.estoque";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		adicionarItemTarefaParaValidacao(event);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		logExtrapolacaoEstoquePicking(event, true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		marcarAlteracaoPorOcorrencia(event);
		adicionarItemTarefaParaValidacao(event);
	}

	/**
	 * Deletions also feed the cache, so the addresses of a removed item are recorded too.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		adicionarItemTarefaParaValidacao(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		logExtrapolacaoEstoquePicking(event, false);
	}

	/*
	 * ----------------------------------------------------------- 
	 * Métodos privados
	 * -----------------------------------------------------------
	 */

	private void marcarAlteracaoPorOcorrencia(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		// Both conditions must hold: the session flag, and a change in at least one of the listed
		// quantity, address or unit columns.
		if (JapeSession.getPropertyAsBoolean(OCORRENCIA_WMS, Boolean.FALSE) && modFields.isModifingAny("QTDORIG,QTDDEST,CODENDDESTINO,CODENDORIGEM,CODVOLORIG,CODVOLDEST")) {
			DynamicVO ittVO = (DynamicVO) event.getVo();
			ittVO.setProperty("OCORRENCIA", "S");
			// Marks the modified fields for reevaluation, because this listener has just changed
			// OCORRENCIA on the record.
			modFields.setReavaliate(true);
		}
	}

	private void adicionarItemTarefaParaValidacao(PersistenceEvent event) throws Exception {
		// O cache de produtos atualizados recebe os produtos do item tanto no endereço de origem quanto no de destino da tarefa.
		boolean validarEntradasSaidasPendentes = (Boolean) MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes");
		if (!validarEntradasSaidasPendentes) {
			return;
		}

		DynamicVO ittVO = (DynamicVO) event.getVo();
		Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();
		// The map is not created here, so it must already be set up before task items are written;
		// if it is missing, that is raised as error CORE_E00863.
		if (produtosAtualizadosPorEndereco == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00863", new Exception("Erro interno: cache de produtos atualizados não encontrado."));
		}

		BigDecimal codProd = ittVO.asBigDecimal("CODPROD");
		BigDecimal codEndOrigem = ittVO.asBigDecimal("CODENDORIGEM");
		// Each address maps to a list, and entries are appended rather than merged. Example: an
		// item moving product 10 from address 100 to 200 adds one entry under 100 with CODVOLORIG
		// and one under 200 with CODVOLDEST. When origin equals destination, both entries land in
		// the same list.
		if (!produtosAtualizadosPorEndereco.containsKey(codEndOrigem)) {
			produtosAtualizadosPorEndereco.put(codEndOrigem, new ArrayList<Map<String, Object>>());
		}
		Map<String, Object> produto = new HashMap<String, Object>();
		produto.put("CODPROD", codProd);
		produto.put("CODVOL", ittVO.asString("CODVOLORIG"));
		produto.put("CONTROLE", ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
		produtosAtualizadosPorEndereco.get(codEndOrigem).add(produto);

		BigDecimal codEndDestino = ittVO.asBigDecimal("CODENDDESTINO");
		// A new map is built for the destination so the origin entry stays unchanged; the two
		// differ only in the unit.
		produto = new HashMap<String, Object>();
		produto.put("CODPROD", codProd);
		produto.put("CODVOL", ittVO.asString("CODVOLDEST"));
		produto.put("CONTROLE", ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
		if (!produtosAtualizadosPorEndereco.containsKey(codEndDestino)) {
			produtosAtualizadosPorEndereco.put(codEndDestino, new ArrayList<Map<String, Object>>());
		}
		produtosAtualizadosPorEndereco.get(codEndDestino).add(produto);
	}

	private void logExtrapolacaoEstoquePicking(PersistenceEvent event, boolean isInsert) throws Exception {
		// Item de tarefa recebeu reabastecimento se o endereço de destino for picking
		if ((isInsert) || (event.getModifingFields().isModifingAny("CODENDDESTINO,QTDDEST"))) {
			NativeSql queIttsValidar = new NativeSql(event.getJdbcWrapper());
			queIttsValidar.appendSql(" SELECT ITT.NUTAREFA, ITT.SEQUENCIA, ITT.CODVOLDEST, EDN.CODEND, PXE.ESTMAX, PXE.ESTMAXVOLPAD ");
			queIttsValidar.appendSql(" FROM TGWITT ITT ");
			queIttsValidar.appendSql(" INNER JOIN TGWTAR TAR ON (TAR.NUTAREFA = ITT.NUTAREFA) ");
			queIttsValidar.appendSql(" INNER JOIN TGWEXP PXE ON (PXE.CODEND = ITT.CODENDDESTINO AND PXE.CODPROD = ITT.CODPROD AND PXE.CONTROLE = ITT.CONTROLE) ");
			queIttsValidar.appendSql(" INNER JOIN TGWEND EDN ON (EDN.CODEND = ITT.CODENDDESTINO) ");
			queIttsValidar.appendSql(" WHERE  ");
			queIttsValidar.appendSql(" ITT.NUTAREFA = :NUTAREFA ");
			queIttsValidar.appendSql(" AND ITT.SEQUENCIA = :SEQUENCIA ");
			// Limits the query to task types 4 and 15 and to picking destinations. The inner join
			// on TGWEXP also requires a product-address row that matches the item's product and
			// control.
			queIttsValidar.appendSql(" AND TAR.CODTAREFA IN (4, 15) ");
			queIttsValidar.appendSql(" AND EDN.PICKING = 'S' ");
			DynamicVO ittVO = (DynamicVO) event.getVo();
			queIttsValidar.setNamedParameter("NUTAREFA", ittVO.asBigDecimal("NUTAREFA"));
			queIttsValidar.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));
			ResultSet rset = null;
			try {
				rset = queIttsValidar.executeQuery();
				if (rset.next()) {
					DadosTarefaValidacao itt = new DadosTarefaValidacao(rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA"));
					itt.codEndPicking = rset.getBigDecimal("CODEND");
					itt.codVol = rset.getString("CODVOLDEST");
					itt.estMaximo = rset.getBigDecimal("ESTMAX");
					itt.estMaximoVolPad = rset.getBigDecimal("ESTMAXVOLPAD");

					// The set lives in the session, so items from many writes in one session
					// accumulate and are checked together at close.
					Collection<DadosTarefaValidacao> itensTarefa = (Collection<DadosTarefaValidacao>) JapeSession.getProperty(ITTS_VALIDAR_ESTOQUE);
					if (itensTarefa == null) {
						itensTarefa = new HashSet<>();
						itensTarefa.add(itt);
						JapeSession.putProperty(ITTS_VALIDAR_ESTOQUE, itensTarefa);
						// The close listener is registered only when the set is first created, so
						// it runs once for the whole set.
						JapeSession.getCurrentSession().addCloseListener(new ValidadorEstoquePickingPosReabastecimento());
					} else if (!itensTarefa.contains(itt)) {
						itensTarefa.add(itt);
					}
				}

			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	/**
	 * Runs as a session close listener. It reads back the gathered items and queries current stock
	 * for each one on a JDBC wrapper of its own.
	 */
	private static class ValidadorEstoquePickingPosReabastecimento implements java.lang.Runnable {

		@Override
		public void run() {
			JdbcWrapper jdbc = null;
			try {
				Collection<DadosTarefaValidacao> itensTarefa = (Collection<DadosTarefaValidacao>) JapeSession.getProperty(ITTS_VALIDAR_ESTOQUE);
				if ((itensTarefa == null) || (itensTarefa.isEmpty())) {
					return;
				}

				// No event is available here, so the wrapper comes from the DWF facade; the outer
				// finally handles it on every exit.
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql queValEstPicking = new NativeSql(jdbc);
				queValEstPicking.appendSql(" SELECT EST.ESTOQUE, EST.SAIDASPEND, EST.ENTRADASPEND ");
				queValEstPicking.appendSql(" FROM TGWITT ITT ");
				queValEstPicking.appendSql(" INNER JOIN TGWEST EST ON (EST.CODEMP = ITT.CODEMP  ");
				queValEstPicking.appendSql("                           AND EST.CODLOCAL = ITT.CODLOCAL ");
				queValEstPicking.appendSql("                           AND EST.CONTROLE = ITT.CONTROLE  ");
				queValEstPicking.appendSql("                           AND EST.CODEND = ITT.CODENDDESTINO  ");
				queValEstPicking.appendSql("                           AND EST.CODPROD = ITT.CODPROD  ");
				queValEstPicking.appendSql("                           AND EST.CODVOL = ITT.CODVOLDEST) ");
				queValEstPicking.appendSql(" WHERE  ");
				queValEstPicking.appendSql(" ITT.NUTAREFA = :NUTAREFA ");
				queValEstPicking.appendSql(" AND ITT.SEQUENCIA = :SEQUENCIA ");
				// Compares projected standard-unit stock (stock plus pending entries minus pending
				// exits) with ESTMAXVOLPAD, so a row comes back only when the item is over the
				// limit. Example: 80 + 30 - 5 = 105 against a maximum of 100 returns a row.
				queValEstPicking.appendSql(" AND EST.ESTOQUEVOLPAD + EST.ENTRPENDVOLPAD - EST.SAIDPENDVOLPAD > :ESTMAXVOLPAD ");

				// One statement is reused and rebound for each item in the loop.
				queValEstPicking.setReuseStatements(true);
				for (DadosTarefaValidacao itt : itensTarefa) {
					queValEstPicking.setNamedParameter("NUTAREFA", itt.nuTarefa);
					queValEstPicking.setNamedParameter("SEQUENCIA", itt.sequencia);
					queValEstPicking.setNamedParameter("ESTMAXVOLPAD", itt.estMaximoVolPad);
					ResultSet rset = null;
					try {
						rset = queValEstPicking.executeQuery();
						if (rset.next()) {
							// The printed total uses the non-standard-unit columns, with nulls
							// taken as zero, and is shown beside ESTMAX in the destination unit.
							// Example: ESTOQUE 8, ENTRADASPEND 3 and a null SAIDASPEND give 11.
							BigDecimal estTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUE"));
							estTotal = estTotal.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRADASPEND")));
							estTotal = estTotal.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDASPEND")));
							StringBuffer logMsg = new StringBuffer();
							logMsg.append("O item de tarefa com PK[").append(itt.nuTarefa).append(",").append(itt.sequencia).append("]");
							logMsg.append(" reabastece o picking ").append(itt.codEndPicking);
							logMsg.append(" e o deixará com estoque total ").append(estTotal).append(" ").append(itt.codVol);
							logMsg.append(" sendo que o máximo configurado é ").append(itt.estMaximo).append(" ").append(itt.codVol);
							logMsg.append(".\nStack Trace:\n");
							// Appends the current stack so the printed message shows the call path
							// that led to this check.
							for (java.lang.StackTraceElement stackElement : Thread.currentThread().getStackTrace()) {
								logMsg.append(stackElement).append("\n");
							}
							// TODO: Como criar um registro suspeito para registrar essa ocorrência?
							System.out.println(logMsg.toString());
						}
					} catch (Exception e) {
						// A failure on one item is printed, and the loop goes on with the next.
						e.printStackTrace();
					} finally {
						JdbcUtils.closeResultSet(rset);
					}
				}
			} finally {
				// Reached on every exit from the try, including the early return while jdbc is
				// still null.
				JdbcWrapper.closeSession(jdbc);
			}

		}
	}

	/**
	 * Identifies a task item in the session set by task number and sequence. The other fields
	 * carry the picking address, unit and limits used in the log.
	 */
	private static class DadosTarefaValidacao {
		private BigDecimal nuTarefa;
		private BigDecimal sequencia;
		private BigDecimal estMaximo;
		private BigDecimal estMaximoVolPad;
		private BigDecimal codEndPicking;
		private String codVol;
		private int hash;

		public DadosTarefaValidacao(BigDecimal nuTarefa, BigDecimal sequencia) {
			this.nuTarefa = nuTarefa;
			this.sequencia = sequencia;
			// Computed once from the text of task and sequence, with nulls taken as zero. Example:
			// task 12 and sequence 3 hash the string "12:3".
			this.hash = (BigDecimalUtil.getValueOrZero(this.nuTarefa).toString() + ":" + BigDecimalUtil.getValueOrZero(this.sequencia).toString()).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			DadosTarefaValidacao itt = (DadosTarefaValidacao) obj;
			// Compares the int values of task and sequence, with nulls taken as zero.
			boolean mesmoNutarefa = BigDecimalUtil.getValueOrZero(this.nuTarefa).intValue() == BigDecimalUtil.getValueOrZero(itt.nuTarefa).intValue();
			boolean mesmaSequencia = BigDecimalUtil.getValueOrZero(this.sequencia).intValue() == BigDecimalUtil.getValueOrZero(itt.sequencia).intValue();
			return (mesmoNutarefa && mesmaSequencia);
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}
}
