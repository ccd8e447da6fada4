package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CentralFaturamento {
	private static final Map<String, String> tipMovDestinoPorTipMovOrigem;
	private Collection<String> mensagens;
	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private boolean paramBloqMatriz;
	private Timestamp ultimaDtValidade;
	private Set<BigDecimal> cabComVlrDestaqueDeCupom;
	private boolean paramTransfDescDest;

	/**
	 * Only TIPMOV V, P or L are checked, and only when the note has a partner; any other case
	 * passes at once. Warnings, errors and pending releases collect in rvs, while the returned
	 * flag comes from the mensagens field.
	 */
	private boolean validarSilencioso(DynamicVO cabVO) throws Exception {
		ResultadoValidacaoSilenciosa rvs = new ResultadoValidacaoSilenciosa();
		// as validacoes a seguir so fazem sentido para essas 3 opcoes
		if ("V-P-L".indexOf(cabVO.asString("TIPMOV")) < 0) {
			return true;
		}

		// so tem sentido verificar se tiver parceiro informado
		if (cabVO.asInt("CODPARC") == 0) {
			return true;
		}

		DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");

		if (!"S".equals(parcVO.asString("BLOQUEAR"))
				&& StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
			rvs.addAviso("  Aviso: " + parcVO.asString("MOTBLOQ"));
		}

		// A cash or consumer sale to a blocked partner with a reason gets this error and the one
		// below, so two errors for the same block.
		if (ComercialUtils.consumidorOuAVista(cabVO) && "S".equals(parcVO.asString("BLOQUEAR"))
				&& StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
			rvs.addErro("  Erro: " + parcVO.asString("MOTBLOQ"));
		}

		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		// A null PRAZOPAG means no term is set; only an explicit zero blocks term sales.
		if ("S".equals(tpvVO.asString("VALPRAZOCLIENTE")) && parcVO.getProperty("PRAZOPAG") != null
				&& parcVO.asInt("PRAZOPAG") == 0) {
			rvs.addErro("  Erro: Prazo bloqueado no cadastro de Parceiros.");
		}

		if ("S".equals(parcVO.asString("BLOQUEAR"))) {
			rvs.addErro("  Erro: Venda à prazo bloqueada. Motivo: " + parcVO.asString("MOTBLOQ"));
		} else if (paramBloqMatriz && parcVO.asInt("CODPARCMATRIZ") != 0
				&& parcVO.asInt("CODPARCMATRIZ") != parcVO.asInt("CODPARC")) {
			// The parent is looked up only when the partner is not blocked itself, the parameter
			// is on and the parent differs from the partner, which avoids reading the same record
			// twice.
			DynamicVO parcMatrizVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { parcVO.asBigDecimal("CODPARCMATRIZ") });
			if ("S".equals(parcMatrizVO.asString("BLOQUEAR"))) {
				rvs.addErro("  Erro: Venda à prazo bloqueada pela Matriz. Motivo: "
						+ parcMatrizVO.asString("MOTBLOQ"));
			}
		}

		// apagar stays true when the note has no limit, so any earlier release request for event 5
		// on this note is removed.
		boolean apagar = true;
		if (cabVO.asInt("PRAZOMEDMAX") != 0) {
			// The note's PRAZOMEDMAX only switches the check on; the limit compared comes from the
			// negotiation type.
			int limite = tpvVO.asInt("PRAZOMEDMAX");
			int total = ComercialUtils.prazoMedio(cabVO, dwfEntityFacade);
			apagar = false;
			// Caso tenha requisitante (AD_REQUISIT) informado na nota, usa-o na liberacao,
			// caso contrario usa o usuario logado
			BigDecimal codRequisit = ((AuthenticationInfo.getCurrent()).getUserID());
			// AD_REQUISIT is read only when the data dictionary shows the field in TGFCAB.
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
					cabVO.asBigDecimal("NUNOTA"),
					"TGFCAB", 5, BigDecimalUtil.ZERO_VALUE, "", java.math.BigDecimal.valueOf(limite),
					java.math.BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			// A release that is still pending means the total is above the limit and awaits
			// approval; otherwise nothing is reported.
			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso(
						"  Aguardando Liberação: Prazo médio de vencimento maior que o permitido no Tipo de Negociação.");
			}
		}

		if (apagar) {
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 5);
		}

		apagar = true;
		if (cabVO.asInt("PRAZOMAX") != 0) {
			// Unlike the average-term check, this limit comes from the note itself.
			int limite = cabVO.asInt("PRAZOMAX");
			int total = ComercialUtils.prazoMaxMin(cabVO, dwfEntityFacade, 0);
			apagar = false;
			// Caso tenha requisitante (AD_REQUISIT) informado na nota, usa-o na liberacao,
			// caso contrario usa o usuario logado
			BigDecimal codRequisit = ((AuthenticationInfo.getCurrent()).getUserID());
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
					cabVO.asBigDecimal("NUNOTA"),
					"TGFCAB", 6, BigDecimalUtil.ZERO_VALUE, "", java.math.BigDecimal.valueOf(limite),
					java.math.BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso(
						"  Aguardando Liberação: Prazo de vencimento maior que o máximo permitido no Tipo de Negociação.");
			}
		}

		if (apagar) {
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 6);
		}

		return mensagens.isEmpty();
	}

	/**
	 * Sets DTVAL on every own-stock row (CODPARC = 0) for this product, origin location, lot and
	 * company. If there is none, it adds zero-quantity rows that copy DTFABRICACAO and CODBARRA
	 * from rows of the same product and lot with the same date, one new row for each match.
	 */
	private void atualizaDtValidade(DynamicVO itemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
		Object[] args = { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"),
				itemVO.asString("CONTROLE"), itemVO.asBigDecimal("CODEMP") };
		FinderWrapper estoqueFinder = new FinderWrapper("Estoque", where, args);
		Collection<PersistentLocalEntity> estoqueEntities = dwfFacade.findByDynamicFinder(estoqueFinder);
		if (!estoqueEntities.isEmpty()) {
			for (PersistentLocalEntity estoqueEntity : estoqueEntities) {
				DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
				estoqueVO.setProperty("DTVAL", ultimaDtValidade);
				estoqueEntity.setValueObject((EntityVO) estoqueVO);
			}
		} else {
			// onlydate compares only the day, so rows whose DTVAL differs only in time still
			// match.
			String whereDtFab = "this.CODPROD = ? AND this.CONTROLE = ? AND onlydate(this.DTVAL) = onlydate(?) AND CODPARC = 0";
			Object[] argsDtFab = { itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), ultimaDtValidade };
			FinderWrapper finderDtFab = new FinderWrapper("Estoque", whereDtFab, argsDtFab);
			Collection<DynamicVO> estoquesDtFab = dwfFacade.findByDynamicFinderAsVO(finderDtFab);
			for (DynamicVO estoqueDtFabVO : estoquesDtFab) {
				DynamicVO estoqueVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Estoque");
				estoqueVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
				estoqueVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCAL"));
				estoqueVO.setProperty("CODEMP", itemVO.asBigDecimal("CODEMP"));
				estoqueVO.setProperty("CONTROLE", itemVO.asString("CONTROLE"));
				estoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
				estoqueVO.setProperty("DTVAL", ultimaDtValidade);
				estoqueVO.setProperty("DTFABRICACAO", estoqueDtFabVO.asTimestamp("DTFABRICACAO"));
				estoqueVO.setProperty("CODBARRA", estoqueDtFabVO.asString("CODBARRA"));
				dwfFacade.createEntity("Estoque", (EntityVO) estoqueVO);
			}
		}
	}

	/**
	 * Works only when the TOP's CALCICMS is D or B. D moves CST 50..99 down by 50 (52 becomes 2).
	 * E moves 0..49 up by 50 (3 becomes 53). C moves 50..99 down by 50. Values outside these
	 * ranges are left as they are.
	 */
	private void arrumarCSTIPI(String tipMov, DynamicVO itemVO, DynamicVO cabVO) {
		BigDecimal cstIpi = itemVO.asBigDecimalOrZero("CSTIPI");
		String calcIcms = topFaturaVO.asString("CALCICMS");
		boolean topNaoCalculaDigita = "B".equals(calcIcms);

		boolean temIpi = topFaturaVO.asBoolean("TEMIPI");

		if ("D".equals(calcIcms) || topNaoCalculaDigita) {
			if ("D".equals(tipMov)) {
				if (cstIpi.intValue() >= 50 && cstIpi.intValue() <= 99)
					itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50L)));
			} else if ("E".equals(tipMov)) {
				if (cstIpi.intValue() >= 0 && cstIpi.intValue() <= 49) {
					// For a B TOP with positive quantity and IPI value, when the company does not
					// work with IPI or the TOP has none, the CST becomes -1 instead of moving up.
					if (topNaoCalculaDigita
							&& itemVO.asDouble("QTDNEG") > 0.0D
							&& itemVO.asDouble("VLRIPI") > 0.0D
							&& ((!cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI") || !temIpi))) {
						itemVO.setProperty("CSTIPI", (BigDecimal.ONE).negate());
					} else {
						itemVO.setProperty("CSTIPI", cstIpi.add(BigDecimal.valueOf(50L)));
					}
				}
			} else if ("C".equals(tipMov) &&
					cstIpi.intValue() >= 50 && cstIpi.intValue() <= 99) {
				boolean sujeitoAoIpi = true;
				// Here temIpi is not checked; only the company flag decides whether the CST
				// becomes -1.
				if (itemVO.asDouble("QTDNEG") > 0.0D && itemVO.asDouble("VLRIPI") > 0.0D
						&& !cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")) {
					sujeitoAoIpi = false;
				}
				if (sujeitoAoIpi) {
					itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50L)));
				} else {
					itemVO.setProperty("CSTIPI", (BigDecimal.ONE).negate());
				}
			}
		}
	}

	/**
	 * False when either VO is null or the item's unit equals the product's own unit; true only
	 * when an alternative unit is registered for the product, unit and lot.
	 */
	private boolean isVolumeAlternativo(DynamicVO itemVO, DynamicVO produtoVO) throws Exception {
		boolean volumeAlternativo = false;

		if ((itemVO != null) && (produtoVO != null)) {
			boolean volumeIgual = produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));

			if (!volumeIgual) {
				DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
						itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));

				volumeAlternativo = (volAltVO != null);
			}
		}

		return volumeAlternativo;
	}

	private boolean isValidarAtualizacaoFinanceiro(DynamicVO topOrigemVO, DynamicVO topFaturaVO) throws Exception {
		boolean isValidar = true;

		boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);

		// Validation is skipped only for a remittance note from a sale (P or V) to a purchase (O
		// or C); a missing TOP keeps it on.
		if (ehNotaDeRemessa && (topOrigemVO != null) && (topFaturaVO != null)) {
			boolean origemEhVenda = "P-V".indexOf(topOrigemVO.asString("TIPMOV")) > -1;
			boolean destinoEhCompra = "O-C".indexOf(topFaturaVO.asString("TIPMOV")) > -1;

			// Na nota de remessa de venda para compra nao eh necessario validar
			isValidar = !origemEhVenda || !destinoEhCompra;
		}
		return isValidar;
	}

	/**
	 * Deve somar o valor do desconto negativo na nota destino com o valor do DESTAQUE, além de zerar o PERCDESC
	 * e zerar o VLRDESC
	 */
	private void tratarDescontoNegativoComoDestaqueDeNota(DynamicVO cabVO, DynamicVO itemVO) throws Exception
	{
		// se esta transferencia re-ajustar o desconto
		if(itemVO.asDouble("VLRDESC") < 0 && (paramTransfDescDest || "D".equals(tipMovDestinoPorTipMovOrigem.get(cabOrigemVO.asString("TIPMOV")))))
		{
			DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");

			 //verifica o cabecalho de origem é de cupom fiscal
			boolean cabOrigemEhCupomFiscal = "CF".equals(cabOrigemVO.asString("SERIENOTA")) || "S".equals(topOrigemVO.asString("CUPOMFISCAL"));

			//verifica se no item tem quantidade a ser atendida
			boolean temQtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) > 0;

			//verifica empresa e TOP destinos atendem à regra
			boolean ehTopNFe = ComercialUtils.ehTopNFE(this.topFaturaVO.asString("NFE"));
			boolean ehEmpresaNFe = ComercialUtils.ehEmpNFE(cabVO);

			// Applies only to a coupon origin, an item with quantity and an NF-e company and TOP.
			if(cabOrigemEhCupomFiscal && temQtdNeg && ehTopNFe && ehEmpresaNFe)
			{
			    int tipoImpKitOrigem = ComercialUtils.getTipoImpressaoItensNota(topOrigemVO.asString("TIPOIMPKIT"), cabOrigemVO.asString("SERIENOTA"));
				int tipoImpKitDestino = ComercialUtils.getTipoImpressaoItensNota(this.topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());

				//tratando o campo kit/componente-impressao falta em cima da TOP de origem (do cupom)
				if(tipoImpKitOrigem != tipoImpKitDestino){
					// The rule below depends on the print type, so origin and destination must
					// agree or the adjustment is refused.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04697", new Exception("A TOP de Cupom Fiscal está com o campo 'Kit/Componentes - Impressão e Livro Fiscal' configurado diferente da TOP de Destino, dessa forma não é possível realizar o ajuste levando o desconto negativo para o Vlr. Destaque."));
				}
				boolean ehComponente = "D".equals(itemVO.asString("USOPROD"));

				//logica para validar se deve passar de VLRDESC para o destaque.
				if( (tipoImpKitDestino == 0 && !ehComponente) //ou o pedido é pra não imprimir kit/componente
						|| (tipoImpKitDestino == 1 && (ehComponente || !ehKit(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")))) ) //ou é um item que não deve ser mostrado
				{
					// VLRDESTAQUE 10.00 with VLRDESC -3.50 becomes 13.50. The item discount and
					// the header's total item discount are then zeroed.
					cabVO.setProperty("VLRDESTAQUE", cabVO.asBigDecimalOrZero("VLRDESTAQUE").add(itemVO.asBigDecimalOrZero("VLRDESC").abs()));
					cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
					itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
					// A set, so several items moved on one note leave a single entry.
					cabComVlrDestaqueDeCupom.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
		}
	}

	/**
	 * Rebuilds the automatic volume records of every order linked to the note. It then writes each
	 * order's total to that order and the sum of the orders to the note.
	 */
	private void atualizarQtdVolume(BigDecimal nuNota) throws Exception {
		ResultSet rsCalcularQtdVol = null;
		ResultSet rsPedidos = null;
		try {
			// Atualizando os registros de volume com a qtd de volumes relacionados ao pedido
			NativeSql queCalcularQtdVol = new NativeSql(jdbcWrapper);
			queCalcularQtdVol.loadSql(CentralFaturamento.class, "CentralFaturamento_queCalcularQtdVol.sql");
			String funcaoCeil = " CEIL ";

			// No dialeto 1 a funcao CEIL se chama CEILING
			if (jdbcWrapper.getDialect() == 1) {
				funcaoCeil = " CEILING ";
			}

			StringUtils.replaceString("/*FUNCAO_CEIL*/", funcaoCeil, queCalcularQtdVol.getSqlBuf(), false);
			queCalcularQtdVol.setNamedParameter("NUNOTA", nuNota);

			rsCalcularQtdVol = queCalcularQtdVol.executeQuery();

			while (rsCalcularQtdVol.next()) {
				BigDecimal nuPedido = rsCalcularQtdVol.getBigDecimal("NUNOTAORIG");
				BigDecimal codProd = rsCalcularQtdVol.getBigDecimal("CODPROD");
				//@formatter:off
				String codVolume = "0";

				if (StringUtils.isNotEmpty(rsCalcularQtdVol.getString("CODVOLRES"))) {
                    codVolume = rsCalcularQtdVol.getString("CODVOLRES");
                }
				//@formatter:on

				// Removo os registros de volumes, caso já exista
				dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroVolume",
						" this.DIGITADO = 'N' AND this.NUNOTA = ? AND this.CODPROD = ? AND this.CODVOL = ?",
						new Object[] { nuPedido, codProd, codVolume }));

				DynamicVO regVolumeVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("RegistroVolume");
				regVolumeVO.setProperty("NUNOTA", nuPedido);
				regVolumeVO.setProperty("CODUSU",
						AuthenticationInfo.getCurrent().getUserID());
				regVolumeVO.setProperty("CODPROD", codProd);
				regVolumeVO.setProperty("CODVOL", codVolume);
				regVolumeVO.setProperty("QTDVOL", rsCalcularQtdVol.getBigDecimal("QTDVOL"));
				regVolumeVO.setProperty("DIGITADO", "N");

				dwfEntityFacade.createEntity("RegistroVolume", (EntityVO) regVolumeVO);
			}

			NativeSql quePedidos = new NativeSql(jdbcWrapper);
			quePedidos.appendSql(" SELECT NUNOTA AS NUPEDIDO ");
			quePedidos.appendSql(" 	, SUM( QTDVOL ) AS QTDVOL ");
			quePedidos.appendSql(" 	FROM TGFVOR VOR ");
			quePedidos.appendSql(" WHERE VOR.NUNOTA IN (SELECT DISTINCT NUNOTAORIG ");
			quePedidos.appendSql(" 						 FROM TGFVAR ");
			quePedidos.appendSql(" 						WHERE NUNOTA = :NUNOTA) ");
			quePedidos.appendSql(" GROUP BY NUNOTA ");
			quePedidos.setNamedParameter("NUNOTA", nuNota);
			rsPedidos = quePedidos.executeQuery();

			BigDecimal qtdTotalVolume = BigDecimal.ZERO;

			// Atualiza o campo QTDVOL do pedido com a qtd de volumes relacionados ao pedido
			while (rsPedidos.next()) {
				// getInt truncates, so an order totalling 0.5 is skipped and its header is left
				// unchanged.
				if (rsPedidos.getInt("QTDVOL") != 0) {
					PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { rsPedidos.getBigDecimal("NUPEDIDO") });

					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
					cabVO.setProperty("QTDVOL", rsPedidos.getBigDecimal("QTDVOL"));
					cabEntity.setValueObject((EntityVO) cabVO);

					qtdTotalVolume = qtdTotalVolume.add(rsPedidos.getBigDecimal("QTDVOL"));
				}
			}

			// grava o total de volumes dos pedidos no campo QTDVOL da nota
			if (qtdTotalVolume.longValue() != 0) {
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { nuNota });

				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("QTDVOL", qtdTotalVolume);
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		} finally {
			// Both result sets are closed even when a query or an entity call throws.
			JdbcUtils.closeResultSet(rsCalcularQtdVol);
			JdbcUtils.closeResultSet(rsPedidos);
		}
	}

	/**
	 * Holds warnings, errors and pending release requests in insertion order; duplicates are kept.
	 */
	public static class ResultadoValidacaoSilenciosa {
		private Collection<String> avisos = new ArrayList<String>();
		private Collection<String> erros = new ArrayList<String>();
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();

		public void addAviso(String aviso) {
			avisos.add(aviso);
		}

		public void addErro(String erro) {
			erros.add(erro);
		}

		public void addLiberacaoSolicitada(LiberacaoSolicitada solicitacao) {
			liberacoesSolicitadas.add(solicitacao);
		}
	}
}
