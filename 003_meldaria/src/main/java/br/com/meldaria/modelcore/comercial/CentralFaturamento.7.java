package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {
	// <TIPMOV original, destino>
	private static final Map<String, String> tipMovDestinoPorTipMovOrigem;

	private BigDecimal seq;

	private Collection<String> produtosContagem;
	private Collection<String> servicosContagem;

	public static class Pair<F, S> {
		private F first;
		private S second;

		public Pair(F first, S second) {
			this.first = first;
			this.second = second;
		}

		public F getFirst() {
			return first;
		}

		public S getSecond() {
			return second;
		}
	}

	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;

	private boolean paramUsaLibLim;
	private boolean recalculaFin;
	private int paramQtdeItensNotaCompra;

	/**
	 * Copies every remaining row of queSomaItens into new ItemNota rows of cabVO. The do-while
	 * reads the current row before advancing, so the caller must already have moved the cursor
	 * onto the first row.
	 */
	private void doCopiaItens(final ResultSet queSomaItens, final DynamicVO cabVO, final int totalServicosNota,
			final int totalItensNota, boolean isECF)
			throws SQLException, Exception, PersistenceException {
		// The sequence counter restarts for each destination note.
		seq = BigDecimal.ZERO;
		// Verifica se tem servico
		NativeSql queTemSer = new NativeSql(jdbcWrapper);
		queTemSer.appendSql("SELECT COUNT(1) ");
		queTemSer.appendSql("FROM TGFITE ITE, TGFPRO PRO ");
		queTemSer.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
		queTemSer.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
		queTemSer.appendSql("AND PRO.TIPCONTEST = 'E'  ");
		queTemSer.setNamedParameter("NUNOTA", queSomaItens.getBigDecimal("NUNOTA"));
		boolean temServico = false;
		ResultSet rset = queTemSer.executeQuery();
		if (rset.next()) {
			temServico = rset.getInt(1) > 0;
		}
		DynamicVO topVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO itemVO = null;
		do {

			// The limit is checked before each item is created, so a note over the limit fails
			// without creating that item.
			Pair<Boolean, String> podeIncluirPair = podeIncluir(queSomaItens, totalServicosNota, totalItensNota);
			if (!podeIncluirPair.getFirst().booleanValue()) {
				String mensagem = null;
				if ((paramQtdeItensNotaCompra != 0) && (ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))) {
					mensagem = "Número máximo de Produtos permitidos pelo parâmetro 'QTDITENSCPA' atingido.";
				} else {
					mensagem = "Número máximo de itens permitidos pela TOP atingido.";
				}
				throw new Exception(mensagem);
			}

			itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			inicializaItemNota(queSomaItens, itemVO, cabVO);
			// For ECF the source SEQUENCIA is not kept, and the new item's sequence comes from the
			// default value object.
			if (!isECF) {
				itemVO.setProperty("SEQUENCIA", queSomaItens.getBigDecimal("SEQUENCIA"));
			}
			itemVO.setProperty("CODCFO", queSomaItens.getBigDecimal("CODCFO"));
			itemVO.setProperty("CODTRIB", queSomaItens.getBigDecimal("CODTRIB"));
			// When the source TOP and the billing TOP have different TIPMOV, the CFOP and the
			// ICMS/IPI bases and values are zeroed instead of being carried over from the source.
			if (!topVO.asString("TIPMOV").equals(topFaturaVO.asString("TIPMOV"))) {
				itemVO.setProperty("CODCFO", BigDecimal.ZERO);
				itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
				itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
				itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
				itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
			}
			// Stock is validated before the entity is created, so a failure here leaves no new
			// item behind.
			validaEstoque(itemVO, cabVO);
			PersistentLocalEntity itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);

			// For TIPMOV 'T', each item has a counterpart row whose SEQUENCIA is negated, for
			// example 3 and -3. The new note's counterpart takes CODLOCALORIG and CONTROLE from
			// the source counterpart. A blank CONTROLE is stored as a single space. If either
			// counterpart is missing, the FinderException skips this step.
			if ("T".equals(cabOrigemVO.asString("TIPMOV"))) {
				try {
					DynamicVO itemDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
							new Object[] { queSomaItens.getBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA")
									.multiply(BigDecimal.valueOf(-1)) });
					PersistentLocalEntity itemUpdEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
							new Object[] { itemVO.asBigDecimal("NUNOTA"),
									itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1)) });
					DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
					itemUpdVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
					itemUpdVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1)));
					itemUpdVO.setProperty("CODLOCALORIG", itemDestVO.asBigDecimal("CODLOCALORIG"));
					if (StringUtils.getEmptyAsNull(itemDestVO.asString("CONTROLE")) == null) {
						itemUpdVO.setProperty("CONTROLE", " ");
					} else {
						itemUpdVO.setProperty("CONTROLE", itemDestVO.asString("CONTROLE"));
					}
					itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
					itemUpdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {
							itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA") });
				} catch (FinderException e) {
				}

			}
			if (temServico) {
				incluirSerie(cabOrigemVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"),
						itemVO.asBigDecimal("SEQUENCIA"), cabOrigemVO.asBigDecimal("NUNOTA"),
						queSomaItens.getBigDecimal("SEQUENCIA"));
			}
			if (isECF) {
				incluiVarSer(cabVO, itemVO, queSomaItens.getBigDecimal("NUNOTA"),
						queSomaItens.getBigDecimal("SEQUENCIA"), BigDecimal.ZERO, true, false);
			}
			// The value object is written back and then reloaded, so itemVO holds the persisted
			// state. After the loop it is the last item, and its NUNOTA identifies the new note.
			itemEntity.setValueObject((EntityVO) itemVO);
			itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

		} while (queSomaItens.next());

		// For ECF, each self-referencing variation (NUNOTA = NUNOTAORIG) yields a link between the
		// new note's child and parent sequences. Otherwise only the first such link found is
		// copied.
		if (isECF && itemVO != null) {
			NativeSql sql5 = new NativeSql(jdbcWrapper);
			sql5.appendSql(" SELECT FILHO.SEQUENCIA AS SEQUENCIA, PAI.SEQUENCIA AS SEQUENCIAORIG ");
			sql5.appendSql(" FROM TGFVAR VN ");
			sql5.appendSql("   , TGFVAR PAI ");
			sql5.appendSql("   , TGFVAR FILHO ");
			sql5.appendSql(" WHERE VN.NUNOTA = VN.NUNOTAORIG ");
			sql5.appendSql("  AND PAI.NUNOTA = :NUNOTA ");
			sql5.appendSql("  AND PAI.NUNOTAORIG = VN.NUNOTA ");
			sql5.appendSql("  AND PAI.SEQUENCIAORIG = VN.SEQUENCIAORIG ");
			sql5.appendSql("   AND FILHO.NUNOTA = :NUNOTA ");
			sql5.appendSql("   AND FILHO.NUNOTAORIG = VN.NUNOTA ");
			sql5.appendSql("   AND FILHO.SEQUENCIAORIG = VN.SEQUENCIA ");
			sql5.appendSql(" ORDER BY PAI.SEQUENCIA, FILHO.SEQUENCIA ");
			sql5.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			ResultSet rs = sql5.executeQuery();
			while (rs.next()) {
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido");
				compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIAORIG"));
				compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
			}
		} else if (itemVO != null) {
			Collection<?> comprasVendavariosPedidos = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido",
							"this.NUNOTA = ? and this.NUNOTA = this.NUNOTAORIG", new Object[] { itemVO.asBigDecimal("NUNOTA") }));
			if (!comprasVendavariosPedidos.isEmpty()) {
				DynamicVO sourceVO = (DynamicVO) comprasVendavariosPedidos.iterator().next();
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido");
				compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIA", sourceVO.asBigDecimal("SEQUENCIA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", sourceVO.asBigDecimal("SEQUENCIAORIG"));
				compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
			}
		}

		// Reset after every copy, so later steps start with this flag off.
		recalculaFin = false;
	}

	private void desaprovarPedido(final BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
				new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		// Only a pending order that is already approved is changed. Any other state is left
		// untouched.
		if ("S".equals(cabVO.asString("PENDENTE")) && "S".equals(cabVO.asString("APROVADO"))) {
			cabVO.setProperty("APROVADO", "N");
			cabEntity.setValueObject((EntityVO) cabVO);
		}
	}

	/**
	 * Null or empty names are ignored. USOPROD "S" counts against services, and anything else
	 * counts against products.
	 */
	private void descontarContado(final String nomeContagem, final String usoProd) {
		if (StringUtils.getEmptyAsNull(nomeContagem) != null) {
			if ("S".equals(usoProd)) {
				servicosContagem.remove(nomeContagem);
			} else {
				produtosContagem.remove(nomeContagem);
			}
		}
	}

	private void duplicaLib(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, DynamicVO topVO) throws Exception {
		if (paramUsaLibLim) {
			// NAO COPIA O LIBLIMITE SE COPIARLIBER == NAO E A TOP NAO TEM LIBERACOES
			if (("N".equals(topVO.asString("COPIARLIBER")))//
					&& ((topVO.asCollection("LiberacaoPorTipoOperacao").isEmpty()))) {
				return;
			}

			// Stays set in the session after this method returns, so later operations in the same
			// session also skip that check.
			JapeSession.putProperty("nao.validar.alcada.liberacao.limite.usuario", Boolean.TRUE);

			NativeSql queTSILIB = new NativeSql(jdbcWrapper);
			queTSILIB.loadSql(CentralFaturamento.class, "queTSILIB.sql");
			queTSILIB.setNamedParameter("NUNOTA", nuNotaOrig);
			queTSILIB.setNamedParameter("NUNOTADEST", nuNotaDest);
			queTSILIB.setNamedParameter("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));

			// Se a flag estiver ligada, so copia as liberacoes geradas no cabecalho
			if (JapeSession.getPropertyAsBoolean("forcar.copia.de.liberacoes.de.limite.tgfcab", false)) {
				queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA = 'TGFCAB'");
				queTSILIB.replaceSQLComment("TABELAS2", "AND 1=0");
			} else {
				queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA IN ('TGFCAB', 'TGFITE')");
				queTSILIB.replaceSQLComment("TABELAS2", "AND L1.TABELA = 'TGFITE'");
			}

			ResultSet rset = queTSILIB.executeQuery();
			while (rset.next()) {
				DynamicVO libVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
				ResultSetMetaData rsetmd = rset.getMetaData();
				// Column labels must match LiberacaoLimite property names. Numbers are read as
				// BigDecimal, and java.sql.Date values are read as timestamps.
				for (int i = 1; i <= rsetmd.getColumnCount(); i++) {
					String property = rsetmd.getColumnLabel(i);
					Object value = rset.getObject(property);
					if (value != null) {
						if (Number.class.isAssignableFrom(value.getClass())) {
							value = rset.getBigDecimal(property);
						}
						if (Date.class.isAssignableFrom(value.getClass())) {
							value = rset.getTimestamp(property);
						}
					}
					libVO.setProperty(property, value);
				}
				dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) libVO);
			}

		} else {
			if ("S".equals(topVO.asString("COPIARLIBER"))) {
				Collection<?> liberacoes = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoBloqueio", "this.NUNOTA = ?", new Object[] { nuNotaOrig }));
				Iterator<?> ite = liberacoes.iterator();
				while (ite.hasNext()) {
					DynamicVO libVO = (DynamicVO) ite.next();
					// The found value object is reused with only NUNOTA changed, so every other
					// field is copied unchanged. The same applies in the two methods below.
					libVO.setProperty("NUNOTA", nuNotaDest);
					dwfEntityFacade.createEntity("LiberacaoBloqueio", (EntityVO) libVO);
				}
			}
		}
	}

	private void duplicarColetaEntrega(BigDecimal nuNotaOrigem, BigDecimal nuNotaDest) throws Exception {
		Collection<?> coletasEntrega = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ColetaEntregaPorNota", "this.NUNOTA = ?", new Object[] { nuNotaOrigem }));

		Iterator<?> ite = coletasEntrega.iterator();
		while (ite.hasNext()) {
			DynamicVO coletaEntregaVO = (DynamicVO) ite.next();
			coletaEntregaVO.setProperty("NUNOTA", nuNotaDest);
			dwfEntityFacade.createEntity("ColetaEntregaPorNota", (EntityVO) coletaEntregaVO);
		}

	}

	private void duplicarLancComissao(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		Collection<?> lancamentosComissao = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ?", new Object[] { nuNotaOrig }));
		Iterator<?> ite = lancamentosComissao.iterator();
		while (ite.hasNext()) {
			DynamicVO lancamentoComissaoVO = (DynamicVO) ite.next();
			lancamentoComissaoVO.setProperty("NUNOTA", nuNotaDest);
			dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) lancamentoComissaoVO);
		}
	}

	private boolean ehCupomFiscal(DynamicVO cabVO) {
		// True when the series is "CF" or the billing TOP marks CUPOMFISCAL. With no billing TOP,
		// only the series counts.
		if ((!"CF".equals(cabVO.asString("SERIENOTA")))
				&& ((topFaturaVO == null) || (!"S".equals(topFaturaVO.asString("CUPOMFISCAL"))))) {
			return false;
		}

		return true;
	}

	private boolean ehTopBaixa(DynamicVO itemVO) {
		boolean ehTopBaixa = false;

		// Matches USOPROD "D" or "M", and also any substring of "D-M", including an empty string.
		// A null USOPROD would throw.
		boolean ehMateriaPrima = (itemVO != null) && ("D-M".indexOf(itemVO.asString("USOPROD")) > -1);
		if (ehMateriaPrima) {
			ehTopBaixa = (topFaturaVO != null) && (topFaturaVO.asInt("ATUALESTMP") == -1);
		} else {
			ehTopBaixa = (topFaturaVO != null) && ("B".equals(topFaturaVO.asString("ATUALEST")));
		}

		return ehTopBaixa;
	}

	private boolean ehDevolucaoDeCompra(DynamicVO notaVO) {
		// True when the billing TOP's TIPMOV is 'E', or when the note's TIPMOV maps to destination
		// 'E'.
		if (((topFaturaVO != null) && ("E".equals(topFaturaVO.asString("TIPMOV"))))
				|| ((notaVO != null) && ("E".equals(tipMovDestinoPorTipMovOrigem.get(notaVO.asString("TIPMOV")))))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the smaller of available stock and QTDNEG, never below zero. Only the first active
	 * match is used. Example: ESTOQUE 10, RESERVADO 4 and QTDNEG 8 return 6, while QTDNEG 5
	 * returns 5.
	 */
	private BigDecimal estoqueEmpresaOuQtdNeg(DynamicVO itemVO) throws Exception {
		String controle = null;
		// A blank CONTROLE is searched as a single space, the same form used when storing it.
		if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
			controle = " ";
		} else {
			controle = itemVO.asString("CONTROLE");
		}
		Collection<?> estoques = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Estoque",
				"this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.ATIVO = 'S'",
				new Object[] { cabOrigemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), controle,
						itemVO.asBigDecimal("CODLOCALORIG") }));
		if (estoques.isEmpty()) {
			return BigDecimal.ZERO;
		}
		DynamicVO estoqueVO = (DynamicVO) estoques.iterator().next();
		BigDecimal valor = estoqueVO.asBigDecimalOrZero("ESTOQUE")
				.subtract(estoqueVO.asBigDecimalOrZero("RESERVADO"));
		if (valor.doubleValue() <= 0.0D) {
			return BigDecimal.ZERO;
		}
		if (valor.doubleValue() < itemVO.asDouble("QTDNEG")) {
			return valor;
		}
		return itemVO.asBigDecimalOrZero("QTDNEG");
	}
}
