package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CentralFaturamento {
	private ConfiguracaoFaturamento cfg;

	private Collection<String> mensagens;

	private int qtdItensIgnoradosFaltaEstoque;

	private int qtdItensParciaisFaltaEstoque;

	private Collection<String> msgItensAtualizadosFaltaEstoque;

	private Collection<ImpressaoSolicitada> impressoesSolicitadas;

	private Collection<BigDecimal> notasFaturadas;

	private Collection<BigDecimal> notasImpressaoOpcional;

	private EntityFacade dwfEntityFacade;

	private List<BigDecimal> paramTopsPedidoParcMatriz;

	/**
	 * Envia mensagem via MessageBroadcaster em caso de faturamento de notas.
	 */
	private void sendMessageToBroadcaster(HashMap<String, Object> dadosMessage) {
		// A failure here never reaches the caller.
		try {
			MessageBroadcaster.getSingleton().sendMessage(
					new Message("faturamento", "notas.faturadas", dadosMessage, null));
		} catch (Exception e) {
			// ignore error
		}
	}

	/**
	 * The caller must have loaded sqlKit with a query using NUNOTA and SEQUENCIAORIG and keeps
	 * ownership of it. Rows are appended to the caller's collection, and the result set is closed
	 * even when the query fails.
	 */
	private void adicionaComponentesItemExcluidoFaturamento(NativeSql sqlKit, DynamicVO itemVO,
			Collection<BigDecimal> sequencias) throws Exception, SQLException {
		ResultSet rset = null;
		try {
			sqlKit.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			sqlKit.setNamedParameter("SEQUENCIAORIG", itemVO.asBigDecimal("SEQUENCIA"));
			rset = sqlKit.executeQuery();
			while (rset.next())
				sequencias.add(rset.getBigDecimal("SEQUENCIA"));
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Zero adds no message; one gives the singular form, and three gives "3 itens não foram
	 * faturados por falta de estoque.".
	 */
	private void processaMensagemFaltaEstoque() {
		if (this.qtdItensIgnoradosFaltaEstoque > 0) {
			String mensagem = " item não foi faturado por falta de estoque.";
			if (this.qtdItensIgnoradosFaltaEstoque > 1)
				mensagem = " itens não foram faturados por falta de estoque.";
			this.mensagens.add(String.valueOf(this.qtdItensIgnoradosFaltaEstoque) + mensagem);
		}
	}

	private void processaMensagemEstoqueInsuficiente() {
		if (this.qtdItensParciaisFaltaEstoque > 0) {
			String mensagem = " item foi faturado parcialmente por falta de estoque.";
			if (this.qtdItensParciaisFaltaEstoque > 1)
				mensagem = " itens foram faturados parcialmente por falta de estoque.";
			this.mensagens.add(String.valueOf(this.qtdItensParciaisFaltaEstoque) + mensagem);
		}
	}

	public ConfiguracaoFaturamento getConfiguracaoFaturamento() {
		return this.cfg;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return this.impressoesSolicitadas;
	}

	public Collection<String> getMensagens() {
		return this.mensagens;
	}

	/**
	 * Returns the same collection that hasMsgItensAtualizados checks.
	 */
	public Collection<String> getMsgItensIgnorados() {
		return this.msgItensAtualizadosFaltaEstoque;
	}

	public Collection<BigDecimal> getNotasFaturadas() {
		return this.notasFaturadas;
	}

	public Collection<BigDecimal> getNotasImpressaoOpcional() {
		return this.notasImpressaoOpcional;
	}

	public boolean hasMensagens() {
		return !this.mensagens.isEmpty();
	}

	public boolean hasMsgItensAtualizados() {
		return !this.msgItensAtualizadosFaltaEstoque.isEmpty();
	}

	/**
	 * BigDecimal.equals compares scale, so a code of 1 does not match 1.0.
	 */
	public boolean isTopPedidoParceiroMatriz(BigDecimal codTipOper) {
		return this.paramTopsPedidoParcMatriz.contains(codTipOper);
	}

	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento cfg) {
		this.cfg = cfg;

		validaParamFatEstPendConf();
	}

	/**
	 * With more than one note, each note gets its own destination TOP: the origin TOP's
	 * CODTIPOPERDESTINO when usaTopDestino is on and that code is nonzero, else the configured
	 * TOP; with neither, CORE_E04635 is raised.
	 */
	private void validarTop(Collection<DynamicVO> notasSelecao) throws Exception {
		if (notasSelecao.size() > 1) {
			for (DynamicVO notaVO : notasSelecao) {
				BigDecimal codTop;
				DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
				if (this.cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0) {
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				} else if (this.cfg.getCodTipOper() != null) {
					codTop = this.cfg.getCodTipOper();
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04635",
							new Exception("Erro interno: o Tipo de Operação não foi informado."));
				}
				DynamicVO topDestinoVO = getTipoOperacao(codTop);
				// Only destination "S" with origin "N" is rejected; any other pair, including null
				// values, passes.
				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR")) && "N".equals(topOrigemVO.asString("VALTBCOMPCR")))
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04634",
							new Exception("Conflito de configurações:\n Para faturamento da nota " +
									notaVO.asBigDecimal("NUNOTA") + " com a TOP " +
									topDestinoVO.asBigDecimal("CODTIPOPER") + "-" + topDestinoVO
									.asString("DESCROPER") +
									", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem."));
			}
		} else {
			// With one note or none, only the configured TOP is used and usaTopDestino is ignored;
			// if no TOP has that code, nothing is checked.
			Collection<DynamicVO> topsDestinoVO = this.dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
							new Object[]{this.cfg.getCodTipOper()}));
			if (!topsDestinoVO.isEmpty()) {
				DynamicVO topDestinoVO = topsDestinoVO.iterator().next();
				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR")))
					for (DynamicVO notaVO : notasSelecao) {
						DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
						// A note without an origin TOP is not checked here.
						if (topOrigemVO != null &&
								"N".equals(topOrigemVO.asString("VALTBCOMPCR")))
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04634",
									new Exception("Conflito de configurações:\n Para faturamento da nota " +
											notaVO.asBigDecimal("NUNOTA") + " com a TOP " +
											topDestinoVO.asBigDecimal("CODTIPOPER") + "-" + topDestinoVO
											.asString("DESCROPER") +
											", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem."));
					}
			}
		}
	}
}
