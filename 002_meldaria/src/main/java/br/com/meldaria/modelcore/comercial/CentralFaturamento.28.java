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

	public static class ResultadoValidacaoSilenciosa {
		private Collection<String> avisos = new ArrayList<>();
		private Collection<String> erros = new ArrayList<>();
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<>();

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

	private boolean validarSilencioso(DynamicVO cabVO) throws Exception {
		ResultadoValidacaoSilenciosa rvs = new ResultadoValidacaoSilenciosa();

		// Only movement types V, P and L are validated; any other type passes with no partner or
		// term check.
		if ("V-P-L".indexOf(cabVO.asString("TIPMOV")) < 0) {
			return true;
		}

		// A partner code of zero skips every check below and counts as valid.
		if (cabVO.asInt("CODPARC") == 0) {
			return true;
		}

		DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
		// An unblocked partner with a block reason only produces a warning, so the reason is still
		// shown to the user.
		if (!"S".equals(parcVO.asString("BLOQUEAR")) && StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
			rvs.addAviso("  Aviso: " + parcVO.asString("MOTBLOQ"));
		}
		// For consumer or cash sales a blocked partner gets this error in addition to the general
		// block error added further down.
		if (ComercialUtils.consumidorOuAVista(cabVO) && "S".equals(parcVO.asString("BLOQUEAR")) && StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
			rvs.addErro("  Erro: " + parcVO.asString("MOTBLOQ"));
		}

		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		if ("S".equals(tpvVO.asString("VALPRAZOCLIENTE"))) {
			// A null PRAZOPAG imposes no restriction; only an explicit zero blocks credit terms.
			if (parcVO.getProperty("PRAZOPAG") != null) {
				if (parcVO.asInt("PRAZOPAG") == 0) {
					rvs.addErro("  Erro: Prazo bloqueado no cadastro de Parceiros.");
				}
			}
		}

		if ("S".equals(parcVO.asString("BLOQUEAR"))) {
			rvs.addErro("  Erro: Venda à prazo bloqueada. Motivo: " + parcVO.asString("MOTBLOQ"));

		} else if (paramBloqMatriz && parcVO.asInt("CODPARCMATRIZ") != 0 && parcVO.asInt("CODPARCMATRIZ") != parcVO.asInt("CODPARC")) {
			DynamicVO parcMatrizVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { parcVO.asBigDecimal("CODPARCMATRIZ") });

			if ("S".equals(parcMatrizVO.asString("BLOQUEAR"))) {
				rvs.addErro("  Erro: Venda à prazo bloqueada pela Matriz. Motivo: " + parcMatrizVO.asString("MOTBLOQ"));
			}
		}

		// Starts true so that a request left pending by an earlier run for event 5 is removed when
		// this rule does not apply now.
		boolean apagar = true;

		// Validação de prazo vencimento que apenas libera se o prazo médio
		// superar o definido no tipo de negociação
		if (cabVO.asInt("PRAZOMEDMAX") != 0) {
			int limite = tpvVO.asInt("PRAZOMEDMAX");
			int total = ComercialUtils.prazoMedio(cabVO, dwfEntityFacade);

			// verificação de aguardo de liberação por alçada.
			apagar = false;

			// The requester defaults to the logged user. AD_REQUISIT replaces it only if the data
			// dictionary has that column in TGFCAB and the note fills it.
			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}

			// Event 5 carries the type's limit and the computed average term, so the approval flow
			// can compare the two.
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 5, BigDecimalUtil.ZERO_VALUE, "",
					BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			// Only requests still pending are collected and reported; approved ones add no
			// message.
			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso("  Aguardando Liberação: Prazo médio de vencimento maior que o permitido no Tipo de Negociação.");
			}
		}

		if (apagar) {
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 5);
		}

		// Resets the flag so the event 6 request is handled on its own, whatever happened with
		// event 5.
		apagar = true;

		// Validação de prazo vencimento que apenas libera se o prazo do item de
		// cobrança superar o definido no tipo de negociação
		if ((cabVO.asInt("PRAZOMAX") != 0)) {
			int limite = cabVO.asInt("PRAZOMAX");
			int total = ComercialUtils.prazoMaxMin(cabVO, dwfEntityFacade, 0);

			// verificação de aguardo de liberação por alçada.
			apagar = false;

			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}

			// Event 6 uses the note's PRAZOMAX as limit and the longest installment term as the
			// value.
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 6, BigDecimalUtil.ZERO_VALUE, "",
					BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));

			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso("  Aguardando Liberação: Prazo de vencimento maior que o máximo permitido no Tipo de Negociação.");
			}
		}

		if (apagar) {
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 6);
		}

		return mensagens.isEmpty();
	}

	/**
	 * Requires ultimaDtValidade to be set; it is written as DTVAL on every own-stock row (CODPARC
	 * = 0) of the item's product, origin location, lot and company.
	 */
	private void atualizaDtValidade(DynamicVO itemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper estoqueFinder = null;
		String where = null;
		Object[] args = null;
		where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
		args = new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"),
				itemVO.asBigDecimal("CODEMP") };

		estoqueFinder = new FinderWrapper("Estoque", where, args);
		Collection<PersistentLocalEntity> estoqueEntities = dwfFacade.findByDynamicFinder(estoqueFinder);

		// pesquisa os registros de estoque do produto, local, controle e empresa do item
		if (!estoqueEntities.isEmpty()) {
			for (PersistentLocalEntity estoqueEntity : estoqueEntities) {
				DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
				estoqueVO.setProperty("DTVAL", ultimaDtValidade);
				estoqueEntity.setValueObject((EntityVO) estoqueVO);
			}
		} else {
			// verifica se existe estoque do produto com a data de validade
			// informada, se sim, insere o registro de estoque com a data de validade
			// e o controle ja existente, no entanto sem movimentar as
			// quantidades para não afetar os estoques reais.
			String whereDtFab = null;
			Object[] argsDtFab = null;
			// This search ignores location and company, so a lot with the same validity date
			// anywhere acts as the model for the new rows.
			whereDtFab = "this.CODPROD = ? AND this.CONTROLE = ? AND onlydate(this.DTVAL) = onlydate(?) AND CODPARC = 0";
			argsDtFab = new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), ultimaDtValidade };

			FinderWrapper finderDtFab = new FinderWrapper("Estoque", whereDtFab, argsDtFab);
			Collection<DynamicVO> estoquesDtFab = dwfFacade.findByDynamicFinderAsVO(finderDtFab);

			// One zero-quantity row is created per matching row, copying its manufacture date and
			// barcode so balances stay unchanged.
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
	 * Acts only when the billing TOP's CALCICMS is D or B. IPI CST codes 0-49 are entry codes and
	 * 50-99 exit codes, so adding or subtracting 50 switches direction, e.g. 52 becomes 2 and 3
	 * becomes 53.
	 */
	private void arrumarCSTIPI(String tipMov, DynamicVO itemVO, DynamicVO cabVO) {
		BigDecimal cstIpi = itemVO.asBigDecimalOrZero("CSTIPI");
		String calcIcms = topFaturaVO.asString("CALCICMS");
		boolean topNaoCalculaDigita = "B".equals(calcIcms);
		boolean temIpi = topFaturaVO.asBoolean("TEMIPI");

		if ("D".equals(calcIcms) || topNaoCalculaDigita) {

			if ("D".equals(tipMov)) {
				if ((topNaoCalculaDigita && "N".equals(cabVO.asString("Parceiro.TEMIPI"))) || ((("S".equals(cabVO.asString("Parceiro.TEMIPI")))
						&& (BigDecimal.valueOf(-1).compareTo(cabVO.asBigDecimalOrZero("Parceiro.CSTIPIENT")) == 0)) && (itemVO.asDouble("QTDNEG") > 0)
						&& (itemVO.asDouble("VLRIPI") > 0))) {
					itemVO.setProperty("CSTIPI", BigDecimal.ONE.negate());
				} else if ((cstIpi.intValue() >= 50 && cstIpi.intValue() <= 99)) {
					itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50)));
				}
			} else if ("E".equals(tipMov)) {
				// Only entry codes are shifted; the value -1 replaces the code when the TOP has B,
				// there is quantity and IPI, and either the company does not work with IPI or the
				// TOP has no IPI.
				if (cstIpi.intValue() >= 0 && cstIpi.intValue() <= 49) {
					if ((topNaoCalculaDigita && (itemVO.asDouble("QTDNEG") > 0) && (itemVO.asDouble("VLRIPI") > 0)
							&& ((!cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")) || (!temIpi)))) {
						itemVO.setProperty("CSTIPI", BigDecimal.ONE.negate());
					} else {
						itemVO.setProperty("CSTIPI", cstIpi.add(BigDecimal.valueOf(50)));
					}
				}
			} else if ("C".equals(tipMov)) {
				// A code of 50-99 stays subject and is shifted down unless the item has quantity
				// and IPI value and the company does not work with IPI, in which case -1 is
				// written.
				if (cstIpi.intValue() >= 50 && cstIpi.intValue() <= 99) {
					boolean sujeitoAoIpi = true;
					if ((itemVO.asDouble("QTDNEG") > 0) && (itemVO.asDouble("VLRIPI") > 0) && ((!cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")))) {
						sujeitoAoIpi = false;
					}
					if (sujeitoAoIpi) {
						itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50)));
					} else {
						itemVO.setProperty("CSTIPI", BigDecimal.ONE.negate());
					}
				}
			}
		}
	}

	/**
	 * Null inputs or the product's own unit give false; a different unit counts only if it is
	 * registered as an alternative for the product and lot.
	 */
	private boolean isVolumeAlternativo(DynamicVO itemVO, DynamicVO produtoVO) throws Exception {
		boolean volumeAlternativo = false;
		if ((itemVO != null) && (produtoVO != null)) {
			boolean volumeIgual = produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			if (!volumeIgual) {
				DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
				volumeAlternativo = volAltVO != null;
			}
		}
		return volumeAlternativo;
	}

	/**
	 * Validation is skipped only when the session is generating a remittance note from a P or V
	 * origin into an O or C destination; missing TOPs keep validation on.
	 */
	private boolean isValidarAtualizacaoFinanceiro(DynamicVO topOrigemVO, DynamicVO topFaturaVO) throws Exception {
		boolean isValidar = true;
		boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);
		if (ehNotaDeRemessa && (topOrigemVO != null) && (topFaturaVO != null)) {
			boolean origemEhVenda = "P-V".indexOf(topOrigemVO.asString("TIPMOV")) > -1;
			boolean destinoEhCompra = "O-C".indexOf(topFaturaVO.asString("TIPMOV")) > -1;
			isValidar = !origemEhVenda || !destinoEhCompra;
		}

		return isValidar;
	}

	/**
	 * Needs cabOrigemVO, topFaturaVO and cfg to be set. A negative discount moves to the header's
	 * VLRDESTAQUE as an absolute value, e.g. VLRDESC -3.50 with VLRDESTAQUE 10 leaves 13.50 and
	 * the item discount at zero.
	 */
	private void tratarDescontoNegativoComoDestaqueDeNota(DynamicVO cabVO, DynamicVO itemVO) throws Exception {

		if ((itemVO.asDouble("VLRDESC") < 0)
				&& (paramTransfDescDest || "D".equals(tipMovDestinoPorTipMovOrigem.get(cabOrigemVO.asString("TIPMOV"))))) {
			DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

			boolean cabOrigemEhCupomFiscal = "CF".equals(cabOrigemVO.asString("SERIENOTA")) || ("S".equals(topOrigemVO.asString("CUPOMFISCAL")));
			boolean temQtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) > 0;
			boolean ehTopNFe = ComercialUtils.ehTopNFE(topFaturaVO.asString("NFE"));
			boolean ehEmpresaNFe = ComercialUtils.ehEmpNFE(cabVO);

			if ((cabOrigemEhCupomFiscal && temQtdNeg && ehTopNFe && ehEmpresaNFe)) {
				int tipoImpKitOrigem = ComercialUtils.getTipoImpressaoItensNota(topOrigemVO.asString("TIPOIMPKIT"), cabOrigemVO.asString("SERIENOTA"));

				int tipoImpKitDestino = ComercialUtils.getTipoImpressaoItensNota(topFaturaVO.asString("TIPOIMPKIT"), cfg.getSerie());

				// Origin and destination must print kits the same way, otherwise the moved amount
				// would not match the items on the destination note.
				if (tipoImpKitOrigem != tipoImpKitDestino) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04697", new Exception(
							"A TOP de Cupom Fiscal está com o campo 'Kit/Componentes - Impressão e Livro Fiscal' configurado diferente da TOP de Destino, dessa forma não é possível realizar o ajuste levando o desconto negativo para o Vlr. Destaque."));
				}

				boolean ehComponente = "D".equals(itemVO.asString("USOPROD"));

				// Print type 0 moves the discount only for non-component items; type 1 moves it
				// for components or for items that are not kits.
				if (((tipoImpKitDestino == 0) && (!ehComponente))
						|| ((tipoImpKitDestino == 1)
								&& (ehComponente
										|| (!ehKit(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")))))) {
					cabVO.setProperty("VLRDESTAQUE", cabVO.asBigDecimalOrZero("VLRDESTAQUE").add(itemVO.asBigDecimalOrZero("VLRDESC").abs()));
					cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);

					itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);

					// Records the note so later steps know its destaque came from a fiscal coupon.
					cabComVlrDestaqueDeCupom.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}
		}

	}

	private void atualizarQtdVolume(BigDecimal nuNota) throws Exception {
		ResultSet rsCalcularQtdVol = null;
		ResultSet rsPedidos = null;

		try {

			NativeSql queCalcularQtdVol = new NativeSql(jdbcWrapper);
			queCalcularQtdVol.loadSql(CentralFaturamento.class, "CentralFaturamento_queCalcularQtdVol.sql");
			String funcaoCeil = " CEIL ";
			// dialeto 1 usa CEILING no lugar de CEIL
			if (jdbcWrapper.getDialect() == 1) {
				funcaoCeil = " CEILING ";
			}
			StringUtils.replaceString("/*FUNCAO_CEIL*/", funcaoCeil, queCalcularQtdVol.getSqlBuf(), false);

			queCalcularQtdVol.setNamedParameter("NUNOTA", nuNota);
			rsCalcularQtdVol = queCalcularQtdVol.executeQuery();

			while (rsCalcularQtdVol.next()) {
				BigDecimal nuPedido = rsCalcularQtdVol.getBigDecimal("NUNOTAORIG");
				BigDecimal codProd = rsCalcularQtdVol.getBigDecimal("CODPROD");
				String codVolume = "0";

				// An empty result unit is stored as "0", and the delete below uses the same key so
				// it finds rows written by earlier runs.
				if (StringUtils.isNotEmpty(rsCalcularQtdVol.getString("CODVOLRES"))) {
					codVolume = rsCalcularQtdVol.getString("CODVOLRES");
				}

				// Remove os registros de volume não digitados do item no pedido
				dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroVolume",
						" this.DIGITADO = 'N' AND this.NUNOTA = ? AND this.CODPROD = ? AND this.CODVOL = ?", new Object[] { nuPedido, codProd, codVolume }));

				// Criar um registro de volume para cada item e pedido relevante
				DynamicVO regVolumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegistroVolume");
				regVolumeVO.setProperty("NUNOTA", nuPedido);
				regVolumeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				regVolumeVO.setProperty("CODPROD", codProd);
				regVolumeVO.setProperty("CODVOL", codVolume);
				regVolumeVO.setProperty("QTDVOL", rsCalcularQtdVol.getBigDecimal("QTDVOL"));
				regVolumeVO.setProperty("DIGITADO", "N");

				dwfEntityFacade.createEntity("RegistroVolume", (EntityVO) regVolumeVO);
			}

			// Soma os volumes registrados por pedido de origem da nota
			// para atualizar o TGFCAB.QTDVOL
			NativeSql quePedidos = new NativeSql(jdbcWrapper);
			// Totals are summed per origin order of this note; orders whose sum is zero keep their
			// QTDVOL.
			quePedidos.appendSql(" SELECT NUNOTA AS NUPEDIDO ");
			quePedidos.appendSql(" \t , SUM( QTDVOL ) AS QTDVOL ");
			quePedidos.appendSql(" \tFROM TGFVOR VOR ");
			quePedidos.appendSql(" WHERE VOR.NUNOTA IN (SELECT DISTINCT NUNOTAORIG ");
			quePedidos.appendSql(" \t\t\t\t\t\t FROM TGFVAR ");
			quePedidos.appendSql(" \t\t\t\t\t\tWHERE NUNOTA = :NUNOTA) ");
			quePedidos.appendSql(" GROUP BY NUNOTA ");

			quePedidos.setNamedParameter("NUNOTA", nuNota);
			rsPedidos = quePedidos.executeQuery();
			BigDecimal qtdTotalVolume = BigDecimal.ZERO;

			while (rsPedidos.next()) {
				if (rsPedidos.getInt("QTDVOL") != 0) {
					// Buscar o pedido e atualizar o TGFCAB.QTDVOL
					PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { rsPedidos.getBigDecimal("NUPEDIDO") });
					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
					cabVO.setProperty("QTDVOL", rsPedidos.getBigDecimal("QTDVOL"));
					cabEntity.setValueObject((EntityVO) cabVO);

					qtdTotalVolume = qtdTotalVolume.add(rsPedidos.getBigDecimal("QTDVOL"));
				}
			}

			// Atualizar o TGFCAB dados da nota.
			if (qtdTotalVolume.longValue() != 0) {
				PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("QTDVOL", qtdTotalVolume);
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		}

		finally {
			JdbcUtils.closeResultSet(rsCalcularQtdVol);
			JdbcUtils.closeResultSet(rsPedidos);
		}
	}
}
