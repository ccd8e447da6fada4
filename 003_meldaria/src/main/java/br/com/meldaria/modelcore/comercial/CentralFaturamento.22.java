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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CentralFaturamento {
	private static final Map<String, String> tipMovDestinoPorTipMovOrigem;

	private Collection<String> mensagens;
	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;

	private boolean paramBloqMatriz;

	private Timestamp ultimaDtValidade;

	private Set<BigDecimal> cabComVlrDestaqueDeCupom;

	/**
	 * Collects warnings, errors and pending approval requests during a validation that does not
	 * throw. Each list starts empty and only grows.
	 */
	public static class ResultadoValidacaoSilenciosa {
		private Collection<String> avisos;
		private Collection<String> erros;
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

		public ResultadoValidacaoSilenciosa() {
			this.avisos = new ArrayList<String>();
			this.erros = new ArrayList<String>();
			this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
		}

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

		// Se nao for de venda entao nao precisa validar nada...
		if ("V-P-L".indexOf(cabVO.asString("TIPMOV")) < 0)
			return true;

		// Se nao for informado parceiro entao nao tem nada para ser feito aqui
		if (cabVO.asInt("CODPARC") == 0)
			return true;

		DynamicVO parcVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");

		// Se nao estiver bloqueado e houver uma observacao, entao apresentar um alerta ao usuario
		if ((!"S".equals(parcVO.asString("BLOQUEAR"))) && StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null)
			rvs.addAviso("  Aviso: " + parcVO.asString("MOTBLOQ"));
		if (ComercialUtils.consumidorOuAVista(cabVO)) {
			// Parceiro bloqueado com motivo informado gera erro
			if ("S".equals(parcVO.asString("BLOQUEAR")) && StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null)
				rvs.addErro("  Erro: " + parcVO.asString("MOTBLOQ"));
		}
		DynamicVO tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
		// The term check applies only when the negotiation type asks for it and the partner has
		// PRAZOPAG filled in. A null PRAZOPAG skips it, and 0 means credit terms are blocked.
		if ("S".equals(tpvVO.asString("VALPRAZOCLIENTE")) && (parcVO.getProperty("PRAZOPAG") != null)) {
			if (parcVO.asInt("PRAZOPAG") == 0)
				rvs.addErro("  Erro: Prazo bloqueado no cadastro de Parceiros.");
		}
		// A blocked partner always gives an error here. The parent company (matriz) is looked up
		// only when the partner itself is not blocked, the flag is on, and CODPARCMATRIZ points to
		// a different partner.
		if ("S".equals(parcVO.asString("BLOQUEAR"))) {
			rvs.addErro("  Erro: Venda \u00e0 prazo bloqueada. Motivo: " + parcVO.asString("MOTBLOQ"));
		} else if (paramBloqMatriz && (parcVO.asInt("CODPARCMATRIZ") != 0) && (parcVO.asInt("CODPARCMATRIZ") != parcVO.asInt("CODPARC"))) {
			DynamicVO parcMatrizVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { parcVO.asBigDecimal("CODPARCMATRIZ") });
			if ("S".equals(parcMatrizVO.asString("BLOQUEAR"))) {
				rvs.addErro("  Erro: Venda \u00e0 prazo bloqueada pela Matriz. Motivo: " + parcMatrizVO.asString("MOTBLOQ"));
			}
		}

		// When no limit is set, any existing approval request for event 5 on this note is removed.
		// When a limit applies, the request is sent to LiberacaoAlcadaHelper instead.
		boolean apagar = true;

		if (cabVO.asInt("PRAZOMEDMAX") != 0) {
			int limite = tpvVO.asInt("PRAZOMEDMAX");
			int total = ComercialUtils.prazoMedio(cabVO, dwfEntityFacade);
			apagar = false;
			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
			// AD_REQUISIT is read only if that column exists in TGFCAB and is filled in. Otherwise
			// the requester is the logged-in user.
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))))
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 5,
					BigDecimalUtil.ZERO_VALUE, "", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso("  Aguardando Libera\u00e7\u00e3o: Prazo m\u00e9dio de vencimento maior que o permitido no Tipo de Negocia\u00e7\u00e3o.");
			}
		}

		if (apagar)
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 5);
		// Reset so that the event 6 check below decides its own cleanup independently of event 5.
		apagar = true;

		if (cabVO.asInt("PRAZOMAX") != 0) {
			int limite = cabVO.asInt("PRAZOMAX");
			int total = ComercialUtils.prazoMaxMin(cabVO, dwfEntityFacade, 0);
			apagar = false;
			BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))))
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 6, BigDecimalUtil.ZERO_VALUE, "",
					BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));

			LiberacaoAlcadaHelper.processarLiberacao(liberacao);

			if (liberacao.isPendente()) {
				rvs.addLiberacaoSolicitada(liberacao);
				rvs.addAviso("  Aguardando Libera\u00e7\u00e3o: Prazo de vencimento maior que o m\u00e1ximo permitido no Tipo de Negocia\u00e7\u00e3o.");
			}
		}

		if (apagar)
			apagaSolicitacoEvento(cabVO.asBigDecimal("NUNOTA"), 6);

		return mensagens.isEmpty();
	}

	private void atualizaDtValidade(DynamicVO itemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// CODPARC = 0 limits the search to stock rows not tied to a partner. The location is the
		// item's origin location.
		String where = "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEMP = ? AND this.CODPARC = 0";
		Object[] args = new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("CODEMP") };
		FinderWrapper estoqueFinder = new FinderWrapper("Estoque", where, args);
		Collection<PersistentLocalEntity> estoqueEntities = dwfFacade.findByDynamicFinder(estoqueFinder);
		if (!estoqueEntities.isEmpty()) {
			for (PersistentLocalEntity estoqueEntity : estoqueEntities) {
				DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
				estoqueVO.setProperty("DTVAL", this.ultimaDtValidade);
				estoqueEntity.setValueObject(estoqueVO);
			}
		} else {
			// No stock row at the origin location. Rows anywhere with the same product, lot and
			// expiry date supply the manufacture date and barcode. One zero-quantity row is
			// created for each match, at the item's CODLOCAL. If nothing matches, nothing is
			// created.
			String whereDtFab = "this.CODPROD = ? AND this.CONTROLE = ? AND onlydate(this.DTVAL) = onlydate(?) AND CODPARC = 0";

			Object[] argsDtFab = new Object[] { itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"),
					this.ultimaDtValidade };

			FinderWrapper finderDtFab = new FinderWrapper("Estoque", whereDtFab, argsDtFab);
			Collection<DynamicVO> estoquesDtFab = dwfFacade.findByDynamicFinderAsVO(finderDtFab);
			for (Iterator<DynamicVO> itEst = estoquesDtFab.iterator(); itEst.hasNext();) {
				DynamicVO estoqueDtFabVO = itEst.next();
				DynamicVO estoqueVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Estoque");
				estoqueVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
				estoqueVO.setProperty("CODLOCAL", itemVO.asBigDecimal("CODLOCAL"));
				estoqueVO.setProperty("CODEMP", itemVO.asBigDecimal("CODEMP"));
				estoqueVO.setProperty("CONTROLE", itemVO.asString("CONTROLE"));
				estoqueVO.setProperty("ESTOQUE", BigDecimal.ZERO);
				estoqueVO.setProperty("DTVAL", this.ultimaDtValidade);
				estoqueVO.setProperty("DTFABRICACAO", estoqueDtFabVO.asTimestamp("DTFABRICACAO"));
				estoqueVO.setProperty("CODBARRA", estoqueDtFabVO.asString("CODBARRA"));
				dwfFacade.createEntity("Estoque", estoqueVO);
			}
		}

	}

	private void arrumarCSTIPI(String tipMov, DynamicVO itemVO, DynamicVO cabVO) {
		BigDecimal cstIpi = itemVO.asBigDecimalOrZero("CSTIPI");
		String calcIcms = this.topFaturaVO.asString("CALCICMS");

		boolean topNaoCalculaDigita = "B".equals(calcIcms);
		// Rewrites CST IPI only when CALCICMS is D or B. Codes 0-49 are for entries and 50-99 for
		// exits. Types D and C move an exit code to its entry pair (50 -> 0, 99 -> 49), and type E
		// moves an entry code to its exit pair (3 -> 53).
		if ("D".equals(calcIcms) || topNaoCalculaDigita) {
			if ("D".equals(tipMov)) {
				if ((cstIpi.intValue() >= 50) && (cstIpi.intValue() <= 99)) {
					itemVO.setProperty("CSTIPI", cstIpi.subtract(BigDecimal.valueOf(50)));
				}
			} else if ("E".equals(tipMov)) {
				if ((cstIpi.intValue() >= 0) && (cstIpi.intValue() <= 49)) {
					// The -1 code for E applies only when CALCICMS is B. For C the same item test
					// applies whatever CALCICMS is.
					if (topNaoCalculaDigita && itemVO.asDouble("QTDNEG") > 0 && itemVO.asDouble("VLRIPI") > 0 && !cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")) {
						// Item com IPI em empresa que nao trabalha com IPI: CST IPI fica como -1
						itemVO.setProperty("CSTIPI", BigDecimal.ONE.negate());
					} else {
						itemVO.setProperty("CSTIPI", cstIpi.add(BigDecimal.valueOf(50)));
					}
				}
			} else if ("C".equals(tipMov)) {
				if ((cstIpi.intValue() >= 50) && (cstIpi.intValue() <= 99)) {
					boolean sujeitoAoIpi = true;
					if (itemVO.asDouble("QTDNEG") > 0 && itemVO.asDouble("VLRIPI") > 0 && !cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI")) {
						// Item com IPI em empresa que nao trabalha com IPI: CST IPI fica como -1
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

	private boolean isVolumeAlternativo(DynamicVO itemVO, DynamicVO produtoVO) throws Exception {
		boolean volumeAlternativo = false;
		// Returns false when either VO is null. Returns true only when the item's unit differs
		// from the product's unit and an alternative unit exists for that product and lot.
		if ((itemVO != null) && (produtoVO != null)) {
			boolean volumeIgual = produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			if (!volumeIgual) {
				DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
				volumeAlternativo = (volAltVO != null);
			}
		}
		return volumeAlternativo;
	}

	private boolean isValidarAtualizacaoFinanceiro(DynamicVO topOrigemVO, DynamicVO topFaturaVO) throws Exception {
		boolean isValidar = true;
		// Nao valida quando a nota de remessa gera uma compra a partir de uma venda
		boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);
		if (ehNotaDeRemessa && (topOrigemVO != null) && (topFaturaVO != null)) {
			// Skips validation only for a remittance note that turns a sale (P or V) into a
			// purchase (O or C). Every other case is validated.
			boolean origemEhVenda = ("P-V".indexOf(topOrigemVO.asString("TIPMOV")) > -1);
			boolean destinoEhCompra = ("O-C".indexOf(topFaturaVO.asString("TIPMOV")) > -1);
			isValidar = !(origemEhVenda && destinoEhCompra);
		}
		return isValidar;
	}

	private void tratarDescontoNegativoComoDestaqueDeNota(DynamicVO cabVO, DynamicVO itemVO) throws Exception {
		// A negative item discount is moved to the note's VLRDESTAQUE. This happens only for a
		// cupom fiscal source invoiced into an NF-e operation of an NF-e company, and only when
		// the item has a positive quantity. Example: VLRDESC -5.00 adds 5.00 to VLRDESTAQUE and
		// zeroes the discount fields.
		if (itemVO.asDouble("VLRDESC") < 0 && (cfg.isAjustarDescontoNegativo() || "D".equals(tipMovDestinoPorTipMovOrigem.get(cabOrigemVO.asString("TIPMOV"))))) {
			DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
			boolean cabOrigemEhCupomFiscal = "CF".equals(cabOrigemVO.asString("SERIENOTA")) || "S".equals(topOrigemVO.asString("CUPOMFISCAL"));
			boolean temQtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) > 0;
			boolean ehTopNFe = ComercialUtils.ehTopNFE(topFaturaVO.asString("NFE"));
			boolean ehEmpresaNFe = ComercialUtils.ehEmpNFE(cabVO);

			if (cabOrigemEhCupomFiscal && temQtdNeg && ehTopNFe && ehEmpresaNFe) {
				cabVO.setProperty("VLRDESTAQUE", cabVO.asBigDecimalOrZero("VLRDESTAQUE").add(itemVO.asBigDecimalOrZero("VLRDESC").abs()));
				cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
				itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
				// Records the note number so notes whose VLRDESTAQUE came from a cupom can be
				// recognized later.
				cabComVlrDestaqueDeCupom.add(cabVO.asBigDecimal("NUNOTA"));
			}
		}
	}

	private void atualizarQtdVolume(BigDecimal nuNota) throws Exception {
		ResultSet rsCalcularQtdVol = null;
		ResultSet rsPedidos = null;
		try {

			NativeSql queCalcularQtdVol = new NativeSql(this.jdbcWrapper);
			queCalcularQtdVol.loadSql(CentralFaturamento.class, "CentralFaturamento_queCalcularQtdVol.sql");

			String funcaoCeil = " CEIL ";
			if (this.jdbcWrapper.getDialect() == 1)
				funcaoCeil = " CEILING ";
			StringUtils.replaceString("/*FUNCAO_CEIL*/", funcaoCeil, queCalcularQtdVol.getSqlBuf(), false);

			queCalcularQtdVol.setNamedParameter("NUNOTA", nuNota);

			rsCalcularQtdVol = queCalcularQtdVol.executeQuery();

			while (rsCalcularQtdVol.next()) {

				BigDecimal nuPedido, codProd;
				String codVolume;

				nuPedido = rsCalcularQtdVol.getBigDecimal("NUNOTAORIG");
				codProd = rsCalcularQtdVol.getBigDecimal("CODPROD");
				// An empty CODVOLRES is stored as volume code "0". The delete below and the new
				// record then agree on the same key.
				codVolume = "0";
				if (StringUtils.isNotEmpty(rsCalcularQtdVol.getString("CODVOLRES")))
					codVolume = rsCalcularQtdVol.getString("CODVOLRES");

				// Only records with DIGITADO = 'N' are removed before they are recreated. Manually
				// entered volumes stay, and rerunning does not duplicate the generated ones.
				this.dwfEntityFacade.removeByCriteria(
						new FinderWrapper("RegistroVolume", " this.DIGITADO = 'N' AND this.NUNOTA = ? AND this.CODPROD = ? AND this.CODVOL = ?", new Object[] { nuPedido, codProd, codVolume }));

				DynamicVO regVolumeVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("RegistroVolume");

				regVolumeVO.setProperty("NUNOTA", nuPedido);
				regVolumeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				regVolumeVO.setProperty("CODPROD", codProd);
				regVolumeVO.setProperty("CODVOL", codVolume);
				regVolumeVO.setProperty("QTDVOL", rsCalcularQtdVol.getBigDecimal("QTDVOL"));
				regVolumeVO.setProperty("DIGITADO", "N");
				this.dwfEntityFacade.createEntity("RegistroVolume", regVolumeVO);
			}

			NativeSql quePedidos = new NativeSql(this.jdbcWrapper);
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
				// getInt truncates, so an order whose summed QTDVOL is below 1 (for example 0.4)
				// is skipped. Such an order is neither updated nor counted in the total.
				if (rsPedidos.getInt("QTDVOL") != 0) {
					PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { rsPedidos.getBigDecimal("NUPEDIDO") });
					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
					cabVO.setProperty("QTDVOL", rsPedidos.getBigDecimal("QTDVOL"));
					cabEntity.setValueObject(cabVO);
					qtdTotalVolume = qtdTotalVolume.add(rsPedidos.getBigDecimal("QTDVOL"));
				}
			}
			// The invoiced note gets the total of its source orders only when the total is
			// nonzero. longValue drops fractions, so a total of 0.5 is not written.
			if (qtdTotalVolume.longValue() != 0) {
				PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("QTDVOL", qtdTotalVolume);
				cabEntity.setValueObject(cabVO);
			}

		} finally {
			// Both result sets are closed even when a query fails or was never run.
			JdbcUtils.closeResultSet(rsCalcularQtdVol);
			JdbcUtils.closeResultSet(rsPedidos);
		}

	}
}
