package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Collection;

import javax.ejb.FinderException;

public class CentralCabecalhoNota {
	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private boolean paramDistribuiDescontoConfNota;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramEditMPSomaApenasKit;
	private boolean paramUsaLiberacaoLimites;
	private int paramAliqDesc;
	private int paramValidaDescMaximo;
	/**
	 * Keeps DESCMAX / 100 at full precision before the result is rounded to two places.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private boolean paramValidaDescontoMaximoTipoNegociacao;
	private boolean paramInibirEventosSubtracaoStIpi;
	private DynamicVO cabVO;
	private DynamicVO parcVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	/**
	 * When notaCancelar is given, it replaces cabVO and the substitute-note check is skipped.
	 * Otherwise the current cabVO is checked. The prefix is only added while a substitution is
	 * being validated.
	 */
	private void validacoesBasicasCancelamento(CancelamentoNotaCtx cancelCtx, DynamicVO notaCancelar) throws Exception {
		String prefixoSubstituta = "";
		if (notaCancelar != null) {
			this.cabVO = notaCancelar;
			boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", Boolean.FALSE).booleanValue();
			prefixoSubstituta = validandoSubstituicaoNfse ? "A nota não pode ser substituída. Motivo: " : "";
		} else {
			BigDecimal nunotasub = this.cabVO.asBigDecimalOrZero("NUNOTASUB");
			boolean permiteSubstituir = this.cabVO.asBoolean("Empresa.Cidade.PERMCANCNFSESUBSTIT");
			boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);
			boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", Boolean.FALSE).booleanValue();
			boolean notaSendoCanceladaNormalmente = !JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaSendoSubstituida", Boolean.FALSE).booleanValue();
			prefixoSubstituta = validandoSubstituicaoNfse ? "A nota não pode ser substituída. Motivo: " : "";
			// A substitute note (nonzero NUNOTASUB) is blocked unless the company's city allows
			// it, or a substitution is running or being validated.
			if ((!validandoSubstituicaoNfse) && (ehNotaSubstituta) && (notaSendoCanceladaNormalmente) && !(permiteSubstituir)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02351",
						new Exception(prefixoSubstituta + "A nota " + this.cabVO.asBigDecimal("NUNOTA") + " é uma nota substituta e não pode ser cancelada."));
			}
		}
		try {
			// The header is reloaded so later checks see stored values. A missing row means it
			// changed after being read.
			this.cabVO = ((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { this.cabVO.asBigDecimal("NUNOTA") }));
		} catch (FinderException e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02352", new IllegalStateException(
					"Nota " + this.cabVO.asBigDecimal("NUNOTA") + " não encontrada, alguém alterou enquanto você digitava."));
		}
		if (ehNotaPreVenda(this.cabVO)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02353", new IllegalStateException(
					"Por determinação da SEFAZ é vedado o cancelamento da nota " + this.cabVO.asBigDecimal("NUNOTA") + ", pois ela é uma Pré-Venda"));
		}
		// Shipment packages skip the confirmed-status and nonzero-number checks.
		if (!ehPacoteRemessa(this.cabVO)) {
			if (!"L".equals(this.cabVO.asString("STATUSNOTA"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02354", new IllegalStateException("Não pode cancelar, não foi confirmada ainda."));
			}
			if (this.cabVO.asInt("NUMNOTA") == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02355", new IllegalStateException("Não pode cancelar com a numeração igual a ZERO."));
			}
		}

		boolean ehVendaMais = VendaMaisHelper.ehNotaVendaMais(this.cabVO.asBigDecimal("NUNOTA"), this.dwfEntityFacade);

		boolean cancelando = "S"
				.equals(JapeSession.getPropertyAsString("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada"));
		// The renegotiation check is skipped for VendaMais notes, and during cancellation when
		// AGRUPFINNOTA is set.
		boolean validarRenegociacao = (!cancelando || !this.cabVO.asBoolean("AGRUPFINNOTA")) && (!ehVendaMais);
		if (validarRenegociacao) {
			Collection<?> financeirosRenegociados = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NURENEG is not NULL",
					new Object[] { this.cabVO.asBigDecimal("NUNOTA") }));
			if (!financeirosRenegociados.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02356",
						new Exception(prefixoSubstituta + "O Financeiro foi renegociado. A nota não pode ser cancelada."));
			}
		}
		// NFC-e settled in a closed cash register skips both the paid-financial and cash-movement
		// checks.
		boolean ehNFCeBaixaEmCaixaFechado = ehNFCeBaixaEmCaixaFechado(this.cabVO);
		if (!ehNFCeBaixaEmCaixaFechado) {
			Collection<?> financeiros = this.dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DHBAIXA IS NOT NULL AND this.PROVISAO <> 'S'",
							new Object[] { this.cabVO.asBigDecimal("NUNOTA") }));
			if ((financeiros != null) && (!financeiros.isEmpty())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02357",
						new Exception(prefixoSubstituta + "Financeiro baixado, nota não pode ser cancelada."));
			}
			Collection<?> movsCaixa = this.dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("MovimentacaoCaixa", "this.NROUNICO = ? AND this.ORIGEM = ?", new Object[] { this.cabVO.asBigDecimal("NUNOTA"), "E" }));
			boolean temMovimentoCaixa = (movsCaixa != null) && (!movsCaixa.isEmpty());
			boolean usuarioLogadoEhOCaixaDaNota = false;
			boolean ehNFCE = false;
			if (temMovimentoCaixa) {
				// Only the first cash movement's CODUSU is compared with the logged user.
				usuarioLogadoEhOCaixaDaNota = 0 == ((DynamicVO) (((PersistentLocalEntity) movsCaixa.iterator().next()).getValueObject())).asBigDecimal("CODUSU").compareTo(cancelCtx.codUsuLogado);
				ehNFCE = 65 == this.cabVO.asDymamicVO("TipoOperacao").asBigDecimalOrZero("CODMODDOC").intValue();
			}
			// When a cash movement exists, non-managers are blocked unless they own that movement
			// and the model code is 65.
			if ((!ComercialUtils.isGerenteEstoque(cancelCtx.codUsuLogado)) && (temMovimentoCaixa) && ((!usuarioLogadoEhOCaixaDaNota) || (!ehNFCE))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02358",
						new Exception("A nota " + this.cabVO.asBigDecimal("NUNOTA") + " possui movimentações de caixa. Pode ser excluída somente pelo gerente."));
			}
		}

		RestricaoTopUtil.validarRestricaoExcecao(this.cabVO, cancelCtx.codUsuLogado);
		if ("E".equals(this.topVO.asString("ATUALLIVFIS"))) {
			EntityDAO daoNotaCanc = this.dwfEntityFacade.getDAOInstance("NotaCancelada");
			EntityPropertyDescriptor motCancelField = (EntityPropertyDescriptor) daoNotaCanc.getSQLProvider().getAllFieldsByName().get("MOTCANCEL");
			// The reason is cut to the MOTCANCEL column size, but only when ATUALLIVFIS is "E".
			cancelCtx.motivoCancelamento = StringUtils.left(cancelCtx.motivoCancelamento, motCancelField.getColumnMetadata().getColumnSize());
		}
		if (ComercialUtils.ehNFE(this.cabVO)) {
			ServicosNFeHelper2.validarCancelamentoNFE(cancelCtx);
		} else if ((ComercialUtils.ehCTE(this.cabVO)) || (ComercialUtils.ehCTeOS(this.cabVO))) {
			ServicosCTeHelper.validarCancelamentoNFE(cancelCtx);
		} else if ((NFeUtils.ehNFeDeTerceiro(this.cabVO)) && (this.cabVO.asBigDecimalOrZero("NUREM").compareTo(BigDecimal.ZERO) == 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06571", new Exception("Não é possível cancelar NF-e de terceiro."));
		}
	}

	/**
	 * Any row for the note blocks cancellation. The query reads no MDF-e status.
	 */
	private void barraCancelamentoSeVinculadaMDFe(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql queMDFeAprovado = new NativeSql(jdbc);
		queMDFeAprovado.appendSql("SELECT 1 FROM TGFNMDFE WHERE NUNOTA = :NUNOTA");
		queMDFeAprovado.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = null;
		try {
			rset = queMDFeAprovado.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02360",
						new Exception("Não foi possível cancelar a NF-e porque ela está vinculada a um MDF-e."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Opens its own JDBC session, which is always closed, even when NUREM is not positive.
	 */
	private void barraCancelamentoSeOrigemRemessa(CancelamentoNotaCtx cancelCtx) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			if (this.cabVO.asInt("NUREM") > 0) {
				BigDecimal nuNota = this.cabVO.asBigDecimal("NUNOTA");
				BigDecimal nuRem = this.cabVO.asBigDecimal("NUREM");
				NativeSql sqlVar = new NativeSql(jdbc);
				sqlVar.appendSql("SELECT 1 FROM TGFVAR WHERE NUNOTAORIG = :NUNOTA AND NUNOTA = :NUREM");
				sqlVar.setNamedParameter("NUNOTA", nuNota);
				sqlVar.setNamedParameter("NUREM", nuRem);
				ResultSet rset = null;
				try {
					rset = sqlVar.executeQuery();
					// A TGFVAR link from this note to its NUREM note means the NUREM note must be
					// cancelled first.
					if (rset.next()) {
						String msg = "Nota " + nuNota + " não pode ser cancelada,";
						msg = msg + "a nota de remessa " + nuRem + " deve ser cancelada primeiro!";
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02361", new IllegalArgumentException(msg));
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Checks the note's total discount against DESCMAX of the negotiation type. The incoming
	 * descTot is replaced by VLRDESCTOT before use. A null or negative DESCMAX skips the check,
	 * and any pending request for event 1 is then removed.
	 */
	private void validarDescMaxTipoNeg(BigDecimal descDif, BigDecimal prodCurDescDistribuido, BigDecimal servCurDescDistribuido, BigDecimal descTot) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			boolean removerSolicitacoes = true;
			if ((this.paramValidaDescontoMaximoTipoNegociacao) && (this.tpvVO.getProperty("DESCMAX") != null)
					&& (this.tpvVO.asBigDecimal("DESCMAX").compareTo(BigDecimal.ZERO) >= 0)) {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();

				NativeSql sql = new NativeSql(jdbc);

				sql.loadSql(getClass(), "queSomaITEDesc.sql");
				sql.setNamedParameter("APENASDESCPERMITIDO", this.paramDistribuiDescontoConfNota ? "S" : "N");
				sql.setNamedParameter("COMKIT", this.paramEditMPSomaApenasKit ? "S" : "N");
				// Promotional items are left out only when paramValidaDescMaximo is 3.
				String consideraPromocao = this.paramValidaDescMaximo != 3 ? "S" : "N";
				sql.setNamedParameter("COMPROMOCAO", consideraPromocao);
				sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));

				if ((this.paramDistribuiDescontoConfNota) && (this.paramEditMPSomaApenasKit)) {
					sql.removeSQLComment("BLOCO_EXCETO_MPS");
				}
				if (!MGECoreParameter.getParameterAsBoolean("com.nao.considera.ben.fis.desc.evento1")) {
					sql.removeSQLComment("PARAMETRODESCONTOIMPOSTO");
				}

				ResultSet rset = sql.executeQuery();
				BigDecimal soma = BigDecimal.ZERO;
				BigDecimal somaPreco = BigDecimal.ZERO;
				if (rset.next()) {
					soma = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMA"));
					somaPreco = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMAPRECO"));
				}

				descTot = this.cabVO.asBigDecimalOrZero("VLRDESCTOT");

				BigDecimal curTotalNota;
				// A zero SOMAPRECO is handled in two ways. A positive SOMA adds item discounts
				// back onto both total and discount. Otherwise a footer discount is refused
				// outright. With SOMAPRECO 1000, SOMA 950 and VLRDESCTOT 20, the total is 1000 and
				// descTot becomes 70.
				if (somaPreco.doubleValue() == 0.0D) {
					if (soma.doubleValue() > 0.0D) {
						descTot = BigDecimalUtil.getRounded(descTot.add(this.cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"), BigDecimalUtil.MATH_CTX), 2);

						curTotalNota = BigDecimalUtil.getRounded(soma, 2).add(this.cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"));
					} else {
						curTotalNota = BigDecimal.ZERO;
						if (descTot.doubleValue() > 0.0D) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02362",
									new Exception("Esta nota tem produtos que estão com desconto promocional e não podem ter desconto no rodapé da nota."));
						}
					}
				} else {
					curTotalNota = BigDecimalUtil.getRounded(somaPreco, 2);

					descTot = BigDecimalUtil.getRounded(descTot.add(somaPreco.subtract(soma, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX), 2);
				}

				curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLRSEG"));
				curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLRDESTAQUE"));
				curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLRJURO"));

				if ("I".equals(this.cabVO.asString("TIPIPIEMB"))) {
					curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("IPIEMB"));
					curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLREMB"));
				}

				if ("S".equals(this.cabVO.asString("TIPFRETE"))) {
					curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLRFRETE"));
				}

				// descDif only counts when the ICMS classification is not "C", paramAliqDesc is
				// nonzero and the CFOP is out of state.
				if (("C".equals(ImpostosHelpper.getClassifICMSEmp(this.cabVO.asBigDecimal("NUNOTA"), this.topVO, this.parcVO)))
						|| (this.paramAliqDesc == 0) || (!getImpostosHelpper().getCFOForaEstado())) {
					descDif = BigDecimal.ZERO;
				}

				BigDecimal descMax = BigDecimal.ZERO;
				// A zero total leaves descMax at zero, so any positive discount goes over the
				// limit.
				if (curTotalNota.doubleValue() != 0.0D) {
					// With a total of 1000 and DESCMAX 5, the limit is 1000 * 0.05 = 50.00, plus
					// descDif.
					descMax = BigDecimalUtil.getRounded(curTotalNota.multiply(this.tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)), 2).add(descDif);
				}

				// Discounts already spread over products and services are taken off by absolute
				// value, so their sign does not matter.
				if (this.paramDistribuiDescontoConfNota) {
					descTot = descTot.subtract(BigDecimalUtil.getValueOrZero(
							prodCurDescDistribuido).abs()).subtract(
							BigDecimalUtil.getValueOrZero(servCurDescDistribuido).abs());
				}

				if (descTot.doubleValue() > descMax.doubleValue()) {
					DecimalFormat df = new DecimalFormat("#,###,##0.00");
					StringBuffer msg = new StringBuffer();
					msg.append("Desconto acima do permitido no tipo de negociação!!\n\n");
					msg.append("Desconto: ").append(df.format(descTot)).append("\n");
					msg.append("Limite permitido: ").append(df.format(descMax));
					// Mode 1 only queues a warning. Other modes throw unless limit releases are in
					// use.
					if (this.paramValidaDescMaximo == 1) {
						this.mensagens.add(msg.toString());
					} else {
						if (!this.paramUsaLiberacaoLimites) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02363", new Exception(msg.toString()));
						}
						// With paramInibirEventosSubtracaoStIpi set, sale notes (TIPMOV "V") raise
						// no request. removerSolicitacoes stays true, so older pending requests
						// are deleted below.
						if ((!this.paramInibirEventosSubtracaoStIpi) || (!"V".equals(this.cabVO.asString("TIPMOV")))) {
							removerSolicitacoes = false;
							// Table TGFCAB, event 1, sequence zero. The removal at the end uses
							// the same key.
							LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 1, BigDecimal.ZERO);
							ls.setVlrLimite(descMax);
							ls.setVlrAtual(descTot);
							ls.setVlrTotal(curTotalNota);
							ls.setLiberador(BigDecimal.ZERO);
							ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
							ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
							ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
							LiberacaoAlcadaHelper.processarLiberacao(ls);

							// Only requests still pending after processing are kept for the
							// caller.
							if (ls.isPendente()) {
								this.liberacoesSolicitadas.add(ls);
							}
						}
					}
				}
			}
			if (removerSolicitacoes) {
				LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
