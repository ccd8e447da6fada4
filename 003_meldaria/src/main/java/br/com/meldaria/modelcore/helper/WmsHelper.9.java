package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class WmsHelper {

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean paramUsaMovimentacaoVertical;
	private BigDecimal paramCodEndGarantia;

	/**
	 * A null codEmp or codLocal drops that filter, so the sum covers every company or location.
	 * Only TIPO 'P' rows are counted.
	 */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal estDoca = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql queEstDocas = new NativeSql(jdbc);
			queEstDocas.appendSql(" SELECT SUM(${user.prefix}F_WMS_GETESTOQUEDOCA(EST.CODPROD, EST.CONTROLE, EST.CODEMP, EST.CODLOCAL)) FROM TGFEST EST ");
			queEstDocas.appendSql(" WHERE EST.CODPROD = :CODPROD ");
			queEstDocas.appendSql(" AND EST.CONTROLE = :CONTROLE ");
			queEstDocas.appendSql(" AND EST.TIPO = 'P' ");
			if (codEmp != null) {
				queEstDocas.appendSql(" AND EST.CODEMP = :CODEMP ");
				queEstDocas.setNamedParameter("CODEMP", codEmp);
			}
			if (codLocal != null) {
				queEstDocas.appendSql(" AND EST.CODLOCAL = :CODLOCAL ");
			}
			// This must run before executeQuery, because the placeholder is part of the SQL text.
			// Dialect 1 qualifies the function with the connection user name plus a dot. Every
			// other dialect calls it unqualified.
			if (jdbc.getDialect() == 1) {
				StringUtils.replaceString("${user.prefix}", jdbc.getConnection().getMetaData().getUserName() + ".",
						queEstDocas.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("${user.prefix}", "",
						queEstDocas.getSqlBuf(), true);
			}

			ResultSet rset = null;
			try {
				queEstDocas.setNamedParameter("CODPROD", codProd);
				queEstDocas.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
				if (codLocal != null) {
					queEstDocas.setNamedParameter("CODLOCAL", codLocal);
				}
				rset = queEstDocas.executeQuery();
				if (rset.next()) {
					// SUM over no matching rows gives NULL, which becomes zero here.
					estDoca = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return estDoca;
	}

	private boolean utilizaMovVertical(BigDecimal codEmp) throws Exception {
		/* Define que número da empresa 0 (zero) retorna o valor do parâmetro */
		if (codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			String usaMovVertical = StringUtils.getEmptyAsNull(empresaVO.asString("USAMOVVERTWMS"));
			if (usaMovVertical != null) {
				return usaMovVertical.equals("S");
			}
		}
		return paramUsaMovimentacaoVertical;
	}

	public static BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		/* Define que número da empresa 0 (zero) retorna o valor do parâmetro */
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			BigDecimal wmsCodEndGar = (BigDecimal) empresaVO.asBigDecimal("WMSCODENDGAR");
			if (wmsCodEndGar != null) return wmsCodEndGar;
		}
		return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.endereco.garantia"));
	}

	private BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp) throws Exception {
		/* Define que número da empresa 0 (zero) retorna o valor do parâmetro */
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			BigDecimal wmsCodEndGar = (BigDecimal) empresaVO.asBigDecimal("WMSCODENDGAR");
			// Unlike the static overload, this one accepts only positive company values. Anything
			// else falls back to paramCodEndGarantia.
			if (wmsCodEndGar != null && wmsCodEndGar.intValue() > 0) return wmsCodEndGar;
		}
		return paramCodEndGarantia;
	}

	public boolean validaDisponibilidadeEnderecosMovimentacaoVertical(BigDecimal codEndOrigem, BigDecimal codEndDestino, BigDecimal codProd, BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
		boolean utilizaMovVertical = utilizaMovVertical(codEmp);
		if (!utilizaMovVertical) {
			/* Sem movimentação vertical não há o que validar, então retorna TRUE */
			return true;
		}
		/*
		 * Valida configuração dos endereços de origem e destino, ambas configurações têm que estar válidas:
		 * 1-Valida endereço origem
		 */
		DynamicVO endOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndOrigem);
		// Both addresses are checked before any availability test, so a misconfigured address
		// throws even when the other one would fail.
		validaConfiguracaoMovimentacaoVertical(endOrigemVO, jdbc);
		/*
		 * 2-Valida endereço destino
		 */
		DynamicVO endDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndDestino);
		validaConfiguracaoMovimentacaoVertical(endDestinoVO, jdbc);

		/*
		 * Busca as configurações de endereço principal e secundário dos endereços de origem e destino:
		 */
		DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd);

		/*
		 * >Validando disponibilidade de endereços de origem<
		 */
		if (mv.codEndPrefOrig.intValue() != 0) {
			BigDecimal codEndMovVertOrig = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);
			if (codEndMovVertOrig.intValue() == 0) return false;
		}
		/*
		 * >Validando disponibilidade para endereço de destino<
		 */
		if (mv.codEndPrefDest.intValue() != 0) {
			BigDecimal codEndMovVertDest = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);
			if (codEndMovVertDest.intValue() == 0) return false;
		}
		return true;
	}

	private boolean estaInativo(BigDecimal codEnd, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[] { codEnd });
		// True only when ATIVO is false.
		if (!endVO.asBoolean("ATIVO")) {
			return true;
		}
		return false;
	}

	private void validaConfiguracaoMovimentacaoVertical(DynamicVO endVO, JdbcWrapper jdbc) throws Exception {
		if (endVO.asBoolean("CONEXAOENTRADA") || endVO.asBoolean("CONEXAOSAIDA")) {
			ResultSet rset = null;
			try {
				NativeSql queTGWDCA = new NativeSql(jdbc);
				queTGWDCA.appendSql(" SELECT 1 FROM TGWDCA WHERE CODEND = :CODEND ");
				queTGWDCA.setNamedParameter("CODEND", endVO.asBigDecimal("CODEND"));
				rset = queTGWDCA.executeQuery();
				// An address with a row in TGWDCA needs no connection addresses. Every other
				// address that has an entry or exit connection must have both a preferred and a
				// secondary connection address, or an exception is thrown.
				if (rset.next()) {
					return;
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

			BigDecimal codEndPref = endVO.asBigDecimalOrZero("CODENDPREF");
			BigDecimal codEndSec = endVO.asBigDecimalOrZero("CODENDSEC");
			if (codEndPref.intValue() == 0 || codEndSec.intValue() == 0) {
				throw new Exception("O endereço '" + endVO.asInt("CODEND") + " - " + endVO.asString("DESCREND") + "' está configurado para ter conexão mas não tem o endereço de conexão principal e/ou secundário informados.");
			}
		}
	}

	private DadosMovimentacaoVertical buscaDadosMovimentacaoVertical(BigDecimal codEndOrigem, BigDecimal codEndDestino, BigDecimal codProd) throws Exception {
		DadosMovimentacaoVertical mv = new DadosMovimentacaoVertical();
		NativeSql queBuscaEndereco = CacheCenter.getInstance().getSQLFromCache("queBuscaEndereco.sql");
		if (queBuscaEndereco == null) {
			queBuscaEndereco = new NativeSql(CacheCenter.getJdbc());
			queBuscaEndereco.loadSql(WmsHelper.class, "queBuscaEndereco.sql");
			queBuscaEndereco.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache("queBuscaendereco.sql", queBuscaEndereco);
		}
		BigDecimal codEndPrefOrig = BigDecimal.ZERO;
		BigDecimal codEndSecOrig = BigDecimal.ZERO;
		/*
		 * >Buscando dados endereçamento de origem<
		 */
		queBuscaEndereco.setNamedParameter("CODEND", codEndOrigem);
		queBuscaEndereco.setNamedParameter("CODPROD", codProd);
		ResultSet rset = queBuscaEndereco.executeQuery();
		/*
		 * Seta endereço de passagem principal e secundário se tiver habilitada saída
		 */
		if (rset.next()) {
			// For the origin only the exit connection counts, and for the destination only the
			// entry connection. When there is no row, or the flag is off, the flag stays false and
			// both codes stay zero.
			mv.conexaoSaidaOrigem = "S".equals(rset.getString("CONEXAOSAIDA"));
			if (mv.conexaoSaidaOrigem) {
				codEndPrefOrig = rset.getBigDecimal("CODENDPREF");
				codEndSecOrig = rset.getBigDecimal("CODENDSEC");
			} else {
				codEndPrefOrig = BigDecimal.ZERO;
				codEndSecOrig = BigDecimal.ZERO;
			}
		}
		rset.close();
		/*
		 * >Buscando dados endereçamento de destino<
		 */
		queBuscaEndereco.setNamedParameter("CODEND", codEndDestino);
		rset = queBuscaEndereco.executeQuery();
		BigDecimal codEndPrefDest = BigDecimal.ZERO;
		BigDecimal codEndSecDest = BigDecimal.ZERO;
		/*
		 * Seta endereço de passagem principal e secundário se tiver habilitada entrada
		 */
		if (rset.next()) {
			mv.conexaoEntradaDestino = "S".equals(rset.getString("CONEXAOENTRADA"));
			if (mv.conexaoEntradaDestino) {
				codEndPrefDest = rset.getBigDecimal("CODENDPREF");
				codEndSecDest = rset.getBigDecimal("CODENDSEC");
			} else {
				codEndPrefDest = BigDecimal.ZERO;
				codEndSecDest = BigDecimal.ZERO;
			}
		}
		rset.close();

		// Nulls become zero so callers can safely call intValue() on every code.
		mv.codEndPrefOrig = BigDecimalUtil.getValueOrZero(codEndPrefOrig);
		mv.codEndPrefDest = BigDecimalUtil.getValueOrZero(codEndPrefDest);
		mv.codEndSecOrig = BigDecimalUtil.getValueOrZero(codEndSecOrig);
		mv.codEndSecDest = BigDecimalUtil.getValueOrZero(codEndSecDest);
		return mv;
	}

	public DynamicVO buscaEnderecoMovimentacaoVertical(BigDecimal codEndOrigem, BigDecimal codEndDestino, BigDecimal codProd, BigDecimal codEmp) throws Exception {
		/*
		 * Se a empresa não utiliza movimentação vertical então retorna nulo
		 */
		DynamicVO enderecoVO = null;
		if (utilizaMovVertical(codEmp)) {
			/*
			 * Busca as configurações de endereço principal e secundário dos endereços de origem e destino:
			 */
			DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd);
			/*
			 * Apenas efetua liberação do endereço se o endereço de destino exige fazer endereçamento via movimentações verticais.
			 */
			if (mv.conexaoEntradaDestino) {
				BigDecimal codEndMovVertical = null;
				ResultSet rset = null;
				boolean existeEstoque = false;
				try {
					NativeSql queEstoqueEndereco = new NativeSql(CacheCenter.getJdbc());
					// CODPROD <> excludes the product being moved, so only pending or current
					// stock of another product blocks the preferred address. A NULL sum reads as 0
					// and does not block it.
					queEstoqueEndereco.appendSql(" SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) AS ESTATUAL ");
					queEstoqueEndereco.appendSql(" FROM TGWEST ");
					queEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND AND CODPROD <> :CODPROD");
					queEstoqueEndereco.setNamedParameter("CODEND", mv.codEndPrefDest);
					queEstoqueEndereco.setNamedParameter("CODPROD", codProd);
					rset = queEstoqueEndereco.executeQuery();
					if (rset.next()) {
						if (rset.getDouble("ESTATUAL") > 0) {
							existeEstoque = true;
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
				//Se já existe estoque de outro produto no endereço principal ou o destino principal está desativado então o secundário será usado
				if (existeEstoque || estaInativo(mv.codEndPrefDest, dwfEntityFacade)) {
					if (mv.codEndSecDest.intValue() != 0) {
						codEndMovVertical = buscaEndMovVertSec(mv.codEndSecDest);
					}
				} else {
					codEndMovVertical = mv.codEndPrefDest;
				}
				codEndMovVertical = BigDecimalUtil.getValueOrZero(codEndMovVertical);
				enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndMovVertical);
			}
		}
		return enderecoVO;
	}

	public void insereMovimentacaoVertical(DynamicVO ittOriginalVO) throws Exception {
		boolean utilizaMovVertical = utilizaMovVertical(ittOriginalVO.asBigDecimalOrZero("CODEMP"));
		if (!utilizaMovVertical) {
			return;
		}
		DynamicVO ittPassagemVO = null;
		BigDecimal codEndOrigem = (BigDecimal) ittOriginalVO.asBigDecimal("CODENDORIGEM");
		BigDecimal codEndDestino = (BigDecimal) ittOriginalVO.asBigDecimal("CODENDDESTINO");
		// Captured before any redirect, because atualizaItemTarefaOrigemMovVertical replaces
		// QTDDEST and CODVOLDEST on this same VO.
		BigDecimal qtdDestino = (BigDecimal) ittOriginalVO.asBigDecimal("QTDDEST");
		String codVolDest = (String) ittOriginalVO.asString("CODVOLDEST");
		/*
		 * Busca as configurações de endereço principal e secundário dos endereços de origem e destino:
		 */
		DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, ittOriginalVO.asBigDecimal("CODPROD"));

		/*
		 * Caso não exista conexão de saída na origem nem conexão de entrada no destino não prossegue
		 */
		if (!mv.conexaoSaidaOrigem && !mv.conexaoEntradaDestino) return;

		/*
		 * Dependências atuais da tarefa original que serão passadas para as tarefas de passagem
		 */
		Collection<PersistentLocalEntity> dependenciasTarefaOriginal = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TarefaDependente", "this.NUTAREFA = ? and this.SEQUENCIA = ?", new Object[] { ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA") }));
		/*
		 * Somente a origem tem conexão de saída: a passagem pelo endereço de conexão da origem passa a ser um novo passo
		 */
		if (mv.conexaoSaidaOrigem && !mv.conexaoEntradaDestino) {
			BigDecimal codEndMovVertical = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);
			/*
			 * Redireciona a tarefa original para o endereço de passagem, atualizando as entradas pendentes
			 */
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVertical);
			/*
			 * Insere nova tarefa com endereço de destino real
			 */
			ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndDestino, qtdDestino, codVolDest);
			// QTDDEST on the original was already overwritten with QTDORIG by the redirect above,
			// so this dependency carries the origin quantity, not qtdDestino.
			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);
			// Items that depended on the original now depend on the final leg, which is the one
			// that reaches the real destination.
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemVO);
			/*
			 * Somente o destino tem conexão de entrada: a passagem pelo endereço de conexão do destino passa a ser um novo passo
			 */
		} else if (!mv.conexaoSaidaOrigem && mv.conexaoEntradaDestino) {
			BigDecimal codEndMovVertical = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVertical);
			ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndDestino, qtdDestino, codVolDest);
			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemVO);
			/*
			 * Origem com conexão de saída e destino com conexão de entrada: são criados dois passos de passagem
			 */
		} else if (mv.conexaoSaidaOrigem && mv.conexaoEntradaDestino) {
			BigDecimal codEndMovVerticalSaida = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);
			BigDecimal codEndMovVerticalEntrada = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVerticalSaida);
			// When both ends have connections, the middle leg uses the original's QTDDEST and
			// CODVOLDEST after the redirect, which are the origin quantity and volume. Only the
			// last leg gets qtdDestino and codVolDest.
			ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndMovVerticalEntrada, ittOriginalVO.asBigDecimal("QTDDEST"), ittOriginalVO.asString("CODVOLDEST"));
			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);
			DynamicVO ittPassagemEntradaVO = insereItemTarefaMovimentacaoVertical(ittPassagemVO, codEndDestino, qtdDestino, codVolDest);
			insereDependencia(ittPassagemEntradaVO.asBigDecimal("NUTAREFA"), ittPassagemEntradaVO.asBigDecimal("SEQUENCIA"), ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittPassagemVO.asBigDecimal("QTDDEST"), dwfEntityFacade);
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemEntradaVO);
		}
	}

	private void moveDependenciasParaTarefa(Collection<PersistentLocalEntity> dependencias, DynamicVO novaIttPrioritariaVO) throws Exception {
		for (PersistentLocalEntity tdpEntity : dependencias) {
			DynamicVO tdpVO = (DynamicVO) tdpEntity.getValueObject();
			// The row is cloned before removal so its values survive. The primary key and
			// references are cleared so that createEntity inserts a new row keyed to the new item.
			DynamicVO novaTdpVO = (DynamicVO) tdpVO.buildClone();
			novaTdpVO.setPrimaryKey(null);
			novaTdpVO.clearReferences();

			tdpEntity.remove();
			novaTdpVO.setProperty("NUTAREFA", novaIttPrioritariaVO.asBigDecimal("NUTAREFA"));
			novaTdpVO.setProperty("SEQUENCIA", novaIttPrioritariaVO.asBigDecimal("SEQUENCIA"));
			dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novaTdpVO);
		}
	}

	private void atualizaItemTarefaOrigemMovVertical(DynamicVO itemTarefaOrigemVO, BigDecimal codEndMovVertical) throws Exception {
		EstoqueEnderecoPK estoquePK;
		estoquePK = EstoqueEnderecoPK.montaPorEndDestino(itemTarefaOrigemVO);
		// Pending entries are removed at the old destination before CODENDDESTINO changes, then
		// added at the new one. For example, with QTDDEST 10 and QTDORIG 12, the old address gets
		// -10 and the connection address gets +12. Building the key after the property changes
		// would post both amounts to the same address.
		atualizaEntradasPendentes(estoquePK, itemTarefaOrigemVO.asBigDecimal("QTDDEST").multiply(BigDecimal.valueOf(-1L)), null);
		itemTarefaOrigemVO.setProperty("CODENDDESTINO", codEndMovVertical);
		// The leg to the connection address carries the goods in origin units, so destination
		// quantity and volume are reset from the origin fields.
		itemTarefaOrigemVO.setProperty("QTDDEST", itemTarefaOrigemVO.asBigDecimal("QTDORIG"));
		itemTarefaOrigemVO.setProperty("CODVOLDEST", itemTarefaOrigemVO.asString("CODVOLORIG"));
		PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] { itemTarefaOrigemVO.asBigDecimal("NUTAREFA"), itemTarefaOrigemVO.asBigDecimal("SEQUENCIA") });
		ittEntity.setValueObject((EntityVO) itemTarefaOrigemVO);
		estoquePK = EstoqueEnderecoPK.montaPorEndDestino(itemTarefaOrigemVO);
		atualizaEntradasPendentes(estoquePK, itemTarefaOrigemVO.asBigDecimal("QTDDEST"), null);
	}

	private static class DadosMovimentacaoVertical {
		private BigDecimal codEndPrefOrig;
		private BigDecimal codEndSecOrig;
		private BigDecimal codEndPrefDest;
		private BigDecimal codEndSecDest;
		private boolean conexaoSaidaOrigem;
		private boolean conexaoEntradaDestino;
	}

}
