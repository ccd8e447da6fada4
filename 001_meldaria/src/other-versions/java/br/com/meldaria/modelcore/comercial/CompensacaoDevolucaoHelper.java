/*
 * Compensates a business partner's open credit or debit titles against the financial titles of a
 * commercial note. processarCompensacao decides whether a note may be compensated and works out
 * the amount. registrarCompensacao then creates compensation titles on the note, grouped by due
 * date and optionally by company, and shrinks the note's original titles by the same proportion.
 * compensarCreditoDebito settles those new titles against the partner's open titles through
 * BaixaHelper, splitting a partly used title into a settled copy plus an open remainder.
 * validarCompensacao and validaIniciaCompensacao check the limits beforehand and build client
 * events asking for confirmation, while session properties carry decisions, flags and errors
 * between these calls. The note header set through setCabecalhoVO and the receita/despesa TOPs
 * loaded by carregarValidarTopsReceitaDespesa are instance state that later methods read, so they
 * must be set first.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.Worker;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Each instance reads its parameters once at construction and keeps the current note header, the
 * devolution number and the settlement TOPs in mutable fields, so one instance works on one note
 * at a time and later calls depend on what earlier calls stored.
 */
public class CompensacaoDevolucaoHelper {
	/**
	 * 64 significant digits with HALF_UP for every ratio and proportional multiply, so
	 * intermediate indices keep far more precision than the 2-decimal amounts they produce.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * RECDESP sign for payables; multiplying a positive VLRLIQUIDO by it yields a negative signed
	 * amount.
	 */
	private static final int DESPESA = -1;
	/**
	 * RECDESP sign for receivables; signed amounts stay positive, and baixa picks the receita TOP
	 * for this value.
	 */
	private static final int RECEITA = 1;
	/**
	 * Session key read elsewhere as a String: "true" allows compensation, null means the user has
	 * not decided yet.
	 */
	public static final String JAPE_PROPERTY_PODE_COMPENSAR = "central.notas.pode.compensar";
	/**
	 * Session key read as a Boolean: when TRUE, processarCompensacao proceeds without a user
	 * decision and validarCompensacao raises no client event.
	 */
	public static final String JAPE_PROPERTY_COMPENSAR_AUTOMATICO = "liberacao.limites.compensar.automatico";

	/**
	 * User recorded as CODUSUBAIXA on generated titles and passed to BaixaHelper and CaixaHelper;
	 * the constructor takes it from the current authentication.
	 */
	private BigDecimal codigoUsuario;
	/**
	 * Set to the negated NUNOTA by compensarCreditoDebito; it is written as NUDEV on generated
	 * settled titles and handed to BaixaHelper.
	 */
	private BigDecimal numeroDevolucao;
	/**
	 * Null until carregarValidarTopsReceitaDespesa succeeds; used for titles with RECDESP -1.
	 */
	private BigDecimal topBaixaDespesa;
	/**
	 * Null until carregarValidarTopsReceitaDespesa succeeds; used for titles with RECDESP 1.
	 */
	private BigDecimal topBaixaReceita;

	/**
	 * Title type for compensation titles of movements outside O/C/E; zero when the parameter is
	 * unset, which turns off the type filters built from it.
	 */
	private BigDecimal codTipTitCompCredito;
	/**
	 * Title type for compensation titles of O, C and E movements; zero when the parameter is
	 * unset.
	 */
	private BigDecimal codTipTitCompDebito;
	/**
	 * Partner whose notes never trigger a compensation warning or event.
	 */
	private BigDecimal paramCodParcParaCompensacaoCodBarra;
	/**
	 * Together with the other three flags below, feeds getCompensacaoInfo: a compensar flag means
	 * automatic compensation, an avisar flag only means warning.
	 */
	private boolean paramCompensarDebitoFornecedor;
	private boolean paramAvisarDebitoFornecedor;
	private boolean paramCompensarCreditoCliente;
	private boolean paramAvisarCreditoCliente;
	/**
	 * Switches queries to filter by the companies of the note's own titles; it only takes effect
	 * while cabecalhoVO is set, see isCompensarPorEmpresa.
	 */
	private boolean paramCompensarTituloPorEmpresa;

	/**
	 * Title type left out of the note titles that registrarCompensacao shrinks and out of the
	 * other-company sum in getSomaValor; zero disables the exclusion.
	 */
	private BigDecimal paramCodTipoTituloGNRST;

	/**
	 * Current note header; besides enabling per-company mode, getEmpresas reads its NUNOTA to
	 * build the company IN clause.
	 */
	private DynamicVO cabecalhoVO;

	/**
	 * Accumulates one compensation title to create: its company, its due date and the summed
	 * signed amount taken from partner titles with that key.
	 */
	private static class ValorPorVencimento {
		private BigDecimal codEmp = null;
		private Timestamp dtVencimento = null;
		private BigDecimal vlrLiquido = BigDecimal.ZERO;
	}

	/**
	 * Inputs for ajustarFinanceirosOrigemPorEmpresa, every map keyed by CODEMP so each company's
	 * titles are shrunk with its own totals and index.
	 */
	private static class AjustaFinanceiroPorEmpresaParam {
		private Map<BigDecimal, BigDecimal> totalFinanceiroPorEmpresa;
		private Map<BigDecimal, BigDecimal> valorCompensarPorEmpresa;
		private Map<BigDecimal, BigDecimal> indiceAjustePorEmpresa;
		private Map<BigDecimal, Collection<PersistentLocalEntity>> financeirosEntityPorEmpresa;
		private BigDecimal codTipTitCompensacao;
		private EntityFacade dwfFacade;
	}

	/**
	 * Inputs for one proportional shrink: original total, amount moved to compensation titles, the
	 * ratio (total - compensar) / total and the titles to rescale.
	 */
	private static class AjustaFinanceiroParam {
		private BigDecimal vlrTotalFins;
		private BigDecimal vlrCompensar;
		private BigDecimal indiceAjuste;
		private BigDecimal codTipTitCompensacao;
		private Collection<PersistentLocalEntity> financeirosEntity;
		private EntityFacade dwfFacade;
	}

	/**
	 * MANUAL fills pendencies in order until the devolution is used up; PROPORCIONAL applies one
	 * weight to every pendency.
	 */
	public enum TipoCompensacao {MANUAL, PROPORCIONAL}

	/**
	 * Needs an authenticated user in the current context; any parameter that cannot be read makes
	 * construction fail.
	 */
	public CompensacaoDevolucaoHelper() {
		setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
		inicializarParametros();
	}

	/**
	 * Every read failure is replaced by a registered IllegalStateException, so the caller never
	 * sees which parameter failed.
	 */
	private void inicializarParametros() {
		try {
			// Missing numeric parameters become zero, and later code treats zero as "not
			// configured".
			this.paramCodParcParaCompensacaoCodBarra = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.parceiro.para.compensacao.codbarras"));
			this.paramCompensarDebitoFornecedor = MGECoreParameter.getParameterAsBoolean("mge.com.compensacao.debito.automatica");
			this.paramAvisarDebitoFornecedor = MGECoreParameter.getParameterAsBoolean("com.usa.avisar.fornecedor.com.debito");
			this.paramCompensarCreditoCliente = MGECoreParameter.getParameterAsBoolean("mge.com.compensacao.credito.automatica");
			this.paramAvisarCreditoCliente = MGECoreParameter.getParameterAsBoolean("com.usa.avisar.cliente.com.credito");
			this.codTipTitCompDebito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito"));
			this.codTipTitCompCredito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));

			this.paramCompensarTituloPorEmpresa = MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulos.por.empresa.dos.titulos.da.nota");
			this.paramCodTipoTituloGNRST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st"));
		} catch (Exception ex) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03739", new IllegalStateException("Não foi possível inicializar os parâmetros para processamento do crédito/débito."));
		}
	}

	/**
	 * Settles one title for valorBaixa through BaixaHelper without a bank movement, tagging it
	 * with numeroDevolucao and the TOP that matches recDesp, and returns the pendency number the
	 * helper reports. A recDesp other than 1 or -1 leaves the TOP as built by montaDadosBaixa.
	 */
	public BigDecimal baixar(DynamicVO financeiroVO, BigDecimal valorBaixa, BigDecimal recDesp) throws Exception, MGEModelException {
		BaixaHelper helper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"), this.codigoUsuario);
		helper.setIncluirMovimentoBancario(false);

		// Baixa data is assembled for the current moment before its values are overwritten below.
		DadosBaixa dadosBaixa = helper.montaDadosBaixa(TimeUtils.getNow(), false, false);
		DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
		// The same amount goes into the baixa value, the baixa total and the pendency total, while
		// the discount is copied from the title.
		valoresBaixa.setVlrBaixa(valorBaixa.doubleValue());
		valoresBaixa.setVlrTotal(valorBaixa.doubleValue());
		valoresBaixa.setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").doubleValue());
		dadosBaixa.getDadosPendencia().setVlrTotal(valorBaixa.doubleValue());

		// Decision 4 is chosen when the amount is below the installment value and 1 otherwise; for
		// example VLRDESDOB 100 and valorBaixa 60 gives 4, valorBaixa 100 gives 1.
		if (valorBaixa.compareTo(financeiroVO.asBigDecimal("VLRDESDOB")) < 0) {
			dadosBaixa.getDescisaoBaixa().setDescisao(4);
		} else {
			dadosBaixa.getDescisaoBaixa().setDescisao(1);
		}

		dadosBaixa.getDadosAdicionais().setNumeroDevolucao(this.numeroDevolucao);

		if (recDesp.intValue() == RECEITA) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(this.topBaixaReceita);
		} else if (recDesp.intValue() == DESPESA) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(this.topBaixaDespesa);
		}

		helper.baixar(dadosBaixa);

		return helper.getNumeroPendencia();
	}

	/**
	 * Static form of the warning decision that reads the parameters on every call. For a
	 * one-letter TIPMOV of V, C, P or O it returns the compensar flag, or the avisar flag when
	 * that is false, using the debit pair for O and C and the credit pair for V and P; any other
	 * movement yields false.
	 */
	public static boolean getAvisarCompensacao(String tipMov) throws Exception {
		boolean avisarCompensacao = false;
		if ("V-C-P-O".indexOf(tipMov) > -1) {
			if ("O-C".indexOf(tipMov) > -1) {
				avisarCompensacao = (Boolean) MGECoreParameter.getParameter("mge.com.compensacao.debito.automatica");
				if (!avisarCompensacao) {
					avisarCompensacao = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
				}
			} else {
				avisarCompensacao = (Boolean) MGECoreParameter.getParameter("mge.com.compensacao.credito.automatica");
				if (!avisarCompensacao) {
					avisarCompensacao = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
				}
			}
		}
		return avisarCompensacao;
	}

	/**
	 * Builds a map from NUFIN to the amount to settle, working on amounts signed by RECDESP, and
	 * stores the total distributed under the devolution's own NUFIN. MANUAL example: devolution
	 * 150, pendencies 100 then 80. The first residuo is 100 - 150 = -50, so 100 is taken; the
	 * second is 80 - 50 = 30, so 50 is taken; the total reaches 150 and the loop stops. A
	 * devolution of zero or less runs no iteration.
	 */
	public Map<BigDecimal, BigDecimal> compensar(DynamicVO devolucao, Collection<DynamicVO> pendencias, TipoCompensacao tipoCompensacao) {

		Map<BigDecimal, BigDecimal> baixas = new HashMap();
		BigDecimal totalDevolucao = devolucao.asBigDecimalOrZero("VLRLIQUIDO").multiply(devolucao.asBigDecimal("RECDESP"));
		BigDecimal peso = null;
		if (tipoCompensacao == TipoCompensacao.PROPORCIONAL) {
			// The weight is computed from all pendencies before the loop, because every entry is
			// scaled by the same factor.
			peso = calcularPeso(pendencias, totalDevolucao);
		}
		BigDecimal totalBaixado = BigDecimal.ZERO;
		Iterator<DynamicVO> ite = pendencias.iterator();
		// Stops as soon as the distributed total reaches the devolution, so later pendencies get
		// no entry at all.
		while (ite.hasNext() && totalBaixado.compareTo(totalDevolucao) < 0) {

			BigDecimal valorBaixa;
			DynamicVO pendencia = ite.next();
			BigDecimal vlrLiqPendencia = pendencia.asBigDecimalOrZero("VLRLIQUIDO").multiply(pendencia.asBigDecimal("RECDESP"));

			if (tipoCompensacao == TipoCompensacao.PROPORCIONAL) {
				// PROPORCIONAL example with the same figures: the weight is 150/180 = 0.8333…,
				// giving 83.33 and 66.67, a total of 150.00.
				valorBaixa = vlrLiqPendencia.multiply(peso, MATH_CTX);
			} else {
				// residuo is how much this pendency exceeds what is still left; when positive,
				// only the remainder is taken.
				BigDecimal residuo = vlrLiqPendencia.subtract(totalDevolucao.subtract(totalBaixado));
				valorBaixa = residuo.compareTo(BigDecimal.ZERO) > 0 ? vlrLiqPendencia.subtract(residuo) : vlrLiqPendencia;
			}

			// Each entry is rounded to 2 decimals before it is added, so the devolution total is
			// the sum of the rounded entries.
			valorBaixa = BigDecimalUtil.getRounded(valorBaixa, 2);

			baixas.put(pendencia.asBigDecimal("NUFIN"), valorBaixa);

			totalBaixado = totalBaixado.add(valorBaixa);
		}

		baixas.put(devolucao.asBigDecimal("NUFIN"), totalBaixado);

		return baixas;
	}

	/**
	 * Settles the note's open compensation titles against the partner's open titles of the
	 * opposite side. Call it after registrarCompensacao has created those titles; it loads the
	 * TOPs when neither is loaded yet. Results and refusals are reported as messages on
	 * barramento, and hard failures are thrown as exceptions.
	 */
	public void compensarCreditoDebito(DynamicVO cabVO, BarramentoRegra.DadosBarramento barramento) throws Exception {
		// Session flag set for the rest of the session; nothing in this class clears it.
		JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.TRUE);

		setCabecalhoVO(cabVO);

		if ((this.topBaixaDespesa == null) && (this.topBaixaReceita == null)) {
			carregarValidarTopsReceitaDespesa();
		}

		String tipMov = cabVO.asString("TIPMOV");
		BigDecimal codTipTitComp = getCodtipTitCompensacao(tipMov);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Non-provisional compensation titles of this note; only the first one is used, to read
		// NOSSONUM.
		Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", " this.NUNOTA = ? AND this.CODTIPTIT = ? AND this.PROVISAO = 'N'", new Object[]{cabVO.asBigDecimal("NUNOTA"), codTipTitComp}));
		if (!financeiros.isEmpty()) {
			DynamicVO finCompVO = (DynamicVO) ((PersistentLocalEntity) financeiros.iterator().next()).getValueObject();
			String nossoNum = finCompVO.asString("NOSSONUM");
			StringBuffer strBuffer = new StringBuffer();
			// Six slots match the placeholders built below; in per-company mode the last two stay
			// null because the company IN clause carries literal values.
			Object[] params = new Object[6];
			// Without a NOSSONUM the partner's titles are matched by CODPARC; with one, only
			// titles sharing that NOSSONUM are matched.
			if (StringUtils.getEmptyAsNull(nossoNum) == null) {
				strBuffer.append(" this.CODPARC = ? ");
				params[0] = cabVO.asBigDecimal("CODPARC");
			} else {
				strBuffer.append(" this.NOSSONUM = ?");
				params[0] = nossoNum;
			}
			strBuffer.append(" AND this.RECDESP = ? ");
			strBuffer.append(" AND this.DHBAIXA IS NULL ");
			strBuffer.append(" AND this.PROVISAO = 'N' ");
			// The code is bound twice: a zero code makes the first comparison true and disables
			// the type filter.
			strBuffer.append(" AND (? = 0 OR this.CODTIPTIT = ?)");

			if (isCompensarPorEmpresa()) {
				strBuffer.append(buildINClausePorEmpresa("this.CODEMP"));
			} else {
				strBuffer.append(" AND (? = 0 OR this.CODEMP = ?)");
			}

			// O, C and E movements look for receivables (1), all others for payables (-1).
			if ("O-C-E".indexOf(tipMov) > -1) {
				params[1] = BigDecimal.ONE;
			} else {
				params[1] = BigDecimal.ONE.negate();
			}
			params[2] = codTipTitComp;
			params[3] = codTipTitComp;
			// Zero unless company-of-note mode is on, which disables the "(? = 0 OR CODEMP = ?)"
			// filter.
			BigDecimal codEmp = getCodEmp(cabVO.asBigDecimal("CODEMP"));
			if (!isCompensarPorEmpresa()) {
				params[4] = codEmp;
				params[5] = codEmp;
			}
			FinderWrapper finder = new FinderWrapper("Financeiro", strBuffer.toString(), params);

			// Due-date order makes compensarFinanceiro use the oldest titles first; per-company
			// mode groups by company first, then by due date and value.
			if (isCompensarPorEmpresa()) {
				finder.setOrderBy("this.CODEMP, this.DTVENC, this.VLRDESDOB");
			} else {
				finder.setOrderBy("this.DTVENC");
			}
			Collection<PersistentLocalEntity> financeirosCompensacao = dwfEntityFacade.findByDynamicFinder(finder);

			// Rejects the whole compensation if any candidate title comes from an NF-e or NFS-e
			// whose status is not "A"; titles without a linked note pass.
			for (Iterator it = financeirosCompensacao.iterator(); it.hasNext(); ) {
				DynamicVO finVO = (DynamicVO) ((PersistentLocalEntity) it.next()).getValueObject();
				DynamicVO cabNotaVO = finVO.asDymamicVO("CabecalhoNota");
				if (cabNotaVO != null) {
					if ((!ComercialUtils.ehNFE(cabNotaVO) || "A".equals(cabNotaVO.asString("STATUSNFE"))) && (
							!ComercialUtils.ehNFSE(cabNotaVO) || "A".equals(cabNotaVO.asString("STATUSNFSE"))))
						continue;
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05595", new Exception("Não é possível realizar uma compensação utilizando títulos de uma NF-e/NFS-e ainda não aprovada."));
				}
			}

			if (!financeirosCompensacao.isEmpty()) {
				// Open compensation titles of the note itself, which are the amounts to settle.
				StringBuffer strWhereFinNota = new StringBuffer();
				strWhereFinNota.append(" this.NUNOTA = ? ");
				strWhereFinNota.append(" AND this.PROVISAO = 'N' ");
				strWhereFinNota.append(" AND this.DHBAIXA IS NULL ");
				strWhereFinNota.append(" AND this.CODTIPTIT = ? ");

				if (isCompensarPorEmpresa()) {
					strWhereFinNota.append(buildINClausePorEmpresa("this.CODEMP"));
				} else {
					strWhereFinNota.append(" AND (? = 0 OR this.CODEMP = ?)");
				}

				// Four slots; the company pair stays null in per-company mode, as above.
				Object[] paramsFinNota = new Object[4];
				paramsFinNota[0] = cabVO.asBigDecimal("NUNOTA");
				paramsFinNota[1] = codTipTitComp;
				if (!isCompensarPorEmpresa()) {
					paramsFinNota[2] = codEmp;
					paramsFinNota[3] = codEmp;
				}
				FinderWrapper finderNota = new FinderWrapper("Financeiro", strWhereFinNota.toString(), paramsFinNota);
				if (isCompensarPorEmpresa()) {
					finderNota.setOrderBy("this.CODEMP, this.DTVENC, this.VLRDESDOB");
				} else {
					finderNota.setOrderBy("this.DTVENC");
				}
				Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(finderNota);

				if (!financeirosNota.isEmpty()) {
					// Compares the summed getVlrLiquido of both sets as doubles; when the note's
					// side is larger, only a message is added and nothing is settled.
					if (getVlrCompensacao(financeirosNota).doubleValue() > getVlrCompensacao(financeirosCompensacao).doubleValue()) {
						barramento.addMensagem(String.format("O valor registrado para compensação é maior que o valor do %s.\nA compensação não será efetuada.", new Object[]{"O-C-E".indexOf(tipMov) > -1 ? "Débito" : "Crédito"}));
					} else {
						// Each note title consumes partner titles for its own net value and is
						// then settled in full.
						for (PersistentLocalEntity persistentFin : financeirosNota) {
							DynamicVO finNotaVO = (DynamicVO) persistentFin.getValueObject();
							BigDecimal vlrNota = getVlrLiquido(finNotaVO);

							// For example, NUNOTA 5120 is stored as -5120, which generated settled
							// titles carry as NUDEV.
							this.numeroDevolucao = cabVO.asBigDecimal("NUNOTA").negate();

							// compensarFinanceiro removes each partner title it uses from the
							// collection, so the next note title continues with the remaining
							// ones.
							compensarFinanceiro(vlrNota, financeirosCompensacao);
							baixar(finNotaVO, vlrNota, finNotaVO.asBigDecimal("RECDESP"));
						}
						barramento.addMensagem(String.format("Compensação realizada com sucesso! (Nota Nro. Único: %s)", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

						// getAvisoCreditoDebito may return null, and that null is passed to
						// addMensagem as it is.
						barramento.addMensagem(getAvisoCreditoDebito(cabVO));
					}
				}
			}
		} else if ((codTipTitComp.intValue() == 0) && (JapeSession.getPropertyAsBoolean("registrar.compensacao.criou.titulos", false))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03740", new Exception("A compensação de crédito/débito falhou pois o parâmetro TIPTITCREDCLI/TIPTITDEBFOR não está configurado adequadamente."));
		}
	}

	/**
	 * Uses partner titles in collection order until their signed net values cover vlrNota. Example
	 * with vlrNota 100 and titles of 70 and 50: the first is settled in full, giving a sum of 70.
	 * On the second the sum becomes 120, so vlrBaixa = 50 - 20 = 30 and the residue is 20. A
	 * settled copy of 30 is created and the original stays open with the rest. Every title visited
	 * is removed from the collection.
	 */
	private void compensarFinanceiro(BigDecimal vlrNota, Collection<PersistentLocalEntity> financeirosCompensacao) throws Exception {
		BigDecimal somaVlrBaixa = BigDecimal.ZERO;

		for (Iterator ite = financeirosCompensacao.iterator(); (ite.hasNext()) && (vlrNota.doubleValue() > somaVlrBaixa.doubleValue()); ) {
			PersistentLocalEntity financeiroPersistent = (PersistentLocalEntity) ite.next();
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			BigDecimal vlrLiquido = getVlrLiquido(finVO);
			BigDecimal vlrResiduo = BigDecimal.ZERO;
			BigDecimal vlrBaixa = vlrLiquido;
			// The title's full value is added before checking for overshoot; the excess is then
			// taken off this title's share.
			somaVlrBaixa = somaVlrBaixa.add(vlrBaixa);

			if (vlrNota.doubleValue() < somaVlrBaixa.doubleValue()) {
				vlrBaixa = vlrBaixa.subtract(somaVlrBaixa.subtract(vlrNota));
			}

			vlrResiduo = vlrLiquido.subtract(vlrBaixa);

			// A positive residue means only part of the title was used, so it is split instead of
			// being settled by BaixaHelper.
			if (vlrResiduo.doubleValue() > 0.0D) {
				DynamicVO newFinVO = gerarFinanceiroBaixado(finVO, vlrBaixa);
				// The vendor share moved to the settled copy is taken back out of the original in
				// alterarFinanceiro.
				BigDecimal vlrVendor = newFinVO == null ? BigDecimal.ZERO : newFinVO.asBigDecimalOrZero("VLRVENDOR");
				alterarFinanceiro(financeiroPersistent, vlrResiduo, vlrVendor);
			} else {
				baixar(finVO, vlrBaixa, finVO.asBigDecimal("RECDESP"));
			}
			ite.remove();
		}
	}

	/**
	 * Creates a new title already marked as settled for vlrBaixa, copied from finBaseVO with its
	 * keys cleared, then records a cash movement and copies the accounting links. Returns null and
	 * creates nothing when vlrBaixa is zero.
	 */
	private DynamicVO gerarFinanceiroBaixado(DynamicVO finBaseVO, BigDecimal vlrBaixa) throws Exception {
		if (vlrBaixa.doubleValue() != 0.0D) {
			BigDecimal codTop;
			// The TOP follows the base title's sign: 1 takes the receita TOP, anything else the
			// despesa TOP.
			int recDesp = finBaseVO.asInt("RECDESP");

			if (recDesp == 1) {
				codTop = this.topBaixaReceita;
			} else {
				codTop = this.topBaixaDespesa;
			}

			DynamicVO newFinVO = ComercialUtils.duplicar("Financeiro", finBaseVO);
			newFinVO.setPrimaryKey(null);
			newFinVO.setProperty("NUFIN", null);

			if (newFinVO.asBigDecimalOrZero("VLRVENDOR").doubleValue() == 0.0D) {
				newFinVO.setProperty("VLRDESDOB", vlrBaixa);
			} else {
				// The vendor share is split in the base title's proportion. For example VLRVENDOR
				// 10 on VLRDESDOB 100 gives a ratio of 0.1, so vlrBaixa 55 yields a vendor share
				// of 55 - 55/1.1 = 5.00 and a VLRDESDOB of 50.
				BigDecimal proporcaoVlr = newFinVO.asBigDecimalOrZero("VLRVENDOR").divide(newFinVO.asBigDecimalOrZero("VLRDESDOB"), MATH_CTX);
				newFinVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrBaixa.subtract(vlrBaixa.divide(BigDecimal.ONE.add(proporcaoVlr), MATH_CTX)), 2));
				newFinVO.setProperty("VLRDESDOB", vlrBaixa.subtract(newFinVO.asBigDecimalOrZero("VLRVENDOR")));
			}

			Timestamp dhBaixa = TimeUtils.getNow();
			newFinVO.setProperty("NUDEV", this.numeroDevolucao);
			newFinVO.setProperty("CODTIPOPERBAIXA", codTop);
			newFinVO.setProperty("DHBAIXA", dhBaixa);
			newFinVO.setProperty("CODEMPBAIXA", newFinVO.asBigDecimal("CODEMP"));
			newFinVO.setProperty("CODUSUBAIXA", this.codigoUsuario);
			newFinVO.setProperty("VLRBAIXA", vlrBaixa);
			newFinVO.setProperty("VLRCHEQUE", vlrBaixa);
			newFinVO.setProperty("NUBCO", null);
			newFinVO.setProperty("BASEICMS", BigDecimal.ZERO);
			newFinVO.setProperty("ALIQICMS", BigDecimal.ZERO);
			newFinVO.setProperty("DTALTER", dhBaixa);

			// getVlrDesdob reads VLRVENDOR and VLRDESDOB back from newFinVO, so the split above
			// must be stored first.
			newFinVO.setProperty("VLRDESDOB", getVlrDesdob(newFinVO, vlrBaixa));

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentFin = dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
			// The value object is read again after creation so the NUFIN assigned on insert is
			// available below.
			newFinVO = (DynamicVO) persistentFin.getValueObject();

			// Cash movement for the settled amount, recorded for the current user.
			CaixaHelper.gravarMovimentoCaixa(newFinVO.asBigDecimal("NUFIN"), newFinVO.asBigDecimal("RECDESP"), BigDecimal.ZERO, "F", newFinVO.asBigDecimalOrZero("VLRBAIXA"), this.codigoUsuario);

			gravarIntegracaoContabFin(newFinVO.asBigDecimal("NUFIN"), finBaseVO.asBigDecimal("NUFIN"));

			return newFinVO;
		}
		return null;
	}

	/**
	 * Copies the accounting integration rows of the origin title (ORIGEM '1' or 'F') to the new
	 * title with VLRLANC 0, in its own JDBC session that is closed in finally even when the insert
	 * fails.
	 */
	private void gravarIntegracaoContabFin(BigDecimal nuFinDestino, BigDecimal nuFinOrigem) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql sqlInsert = new NativeSql(jdbc);
			sqlInsert.appendSql(" INSERT INTO TCBINT (NUNICO, CODEMP, REFERENCIA, NUMLANC, TIPLANC, ORIGEM, NUMLOTE, VLRLANC) ");
			sqlInsert.appendSql(" SELECT          :NUFINDEST, CODEMP, REFERENCIA, NUMLANC, TIPLANC, ORIGEM, NUMLOTE, 0 ");
			sqlInsert.appendSql(" FROM TCBINT WHERE NUNICO = :NUFINORIG AND ORIGEM IN ('1','F')");
			sqlInsert.setNamedParameter("NUFINORIG", nuFinOrigem);
			sqlInsert.setNamedParameter("NUFINDEST", nuFinDestino);
			sqlInsert.executeUpdate();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Works out VLRDESDOB from the settled amount: multa and juro come off when their type is "1",
	 * DESPCART and VLRVENDOR come off, VLRDESC is added back, IRF, ISS and INSS are added back
	 * when retained ("S"), and CARTAODESC is added. For example, with no vendor share, vlrBaixa
	 * 100, VLRDESC 5, TIPMULTA "1" and VLRMULTA 2 give 100 - 2 + 5 = 103.
	 */
	private BigDecimal getVlrDesdob(DynamicVO finVO, BigDecimal vlrBaixa) {
		BigDecimal result = null;
		if (finVO.asDouble("VLRVENDOR") == 0.0D) {
			result = vlrBaixa;
		} else {
			// Recomputes the vendor share as vlrBaixa - vlrBaixa / (1 + VLRVENDOR / VLRDESDOB), in
			// double arithmetic and rounded to 2 decimals, and stores it on finVO.
			finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrBaixa.doubleValue() - vlrBaixa.doubleValue() / (1.0D + finVO.asDouble("VLRVENDOR") / finVO.asDouble("VLRDESDOB")), 2));

			result = vlrBaixa.subtract(finVO.asBigDecimalOrZero("VLRVENDOR"));
		}

		if ("1".equals(finVO.asString("TIPMULTA"))) {
			result = result.subtract(finVO.asBigDecimalOrZero("VLRMULTA"));
		}

		if ("1".equals(finVO.asString("TIPJURO"))) {
			result = result.subtract(finVO.asBigDecimalOrZero("VLRJURO"));
		}

		result = result.subtract(finVO.asBigDecimalOrZero("DESPCART"));
		result = result.subtract(finVO.asBigDecimalOrZero("VLRVENDOR"));
		result = result.add(finVO.asBigDecimalOrZero("VLRDESC"));

		if ("S".equals(finVO.asString("IRFRETIDO"))) {
			result = result.add(finVO.asBigDecimalOrZero("VLRIRF"));
		}
		if ("S".equals(finVO.asString("ISSRETIDO"))) {
			result = result.add(finVO.asBigDecimalOrZero("VLRISS"));
		}
		if ("S".equals(finVO.asString("INSSRETIDO"))) {
			result = result.add(finVO.asBigDecimalOrZero("VLRINSS"));
		}

		result = result.add(finVO.asBigDecimalOrZero("CARTAODESC"));
		return result;
	}

	/**
	 * Leaves the original title open with the unused residue. VLRDESDOB becomes residue - current
	 * VLRVENDOR + moved vendor share, and VLRVENDOR drops by the moved share; for example residue
	 * 45, VLRVENDOR 10 and a moved 5 give VLRDESDOB 40 and VLRVENDOR 5. All charges, deductions
	 * and retentions are zeroed, NUDEV is cleared and the change is written through
	 * setValueObject.
	 */
	private void alterarFinanceiro(PersistentLocalEntity persistentFin, BigDecimal vlrResiduo, BigDecimal vlrVendor) throws Exception {
		DynamicVO finVO = (DynamicVO) persistentFin.getValueObject();
		finVO.setProperty("NUDEV", null);
		finVO.setProperty("VLRDESDOB", vlrResiduo.subtract(finVO.asBigDecimalOrZero("VLRVENDOR")).add(vlrVendor));
		finVO.setProperty("VLRVENDOR", finVO.asBigDecimalOrZero("VLRVENDOR").subtract(vlrVendor));
		finVO.setProperty("DTALTER", TimeUtils.getNow());

		finVO.setProperty("VLRJURO", BigDecimal.ZERO);
		finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		finVO.setProperty("DESPCART", BigDecimal.ZERO);
		finVO.setProperty("VLRDESC", BigDecimal.ZERO);
		finVO.setProperty("VLRIRF", BigDecimal.ZERO);
		finVO.setProperty("VLRISS", BigDecimal.ZERO);
		finVO.setProperty("VLRINSS", BigDecimal.ZERO);
		finVO.setProperty("CARTAODESC", BigDecimal.ZERO);

		persistentFin.setValueObject((EntityVO) finVO);
	}

	/**
	 * Sums the signed net value of each title; an empty collection gives zero.
	 */
	public BigDecimal getVlrCompensacao(Collection<PersistentLocalEntity> financeiros) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			result = result.add(getVlrLiquido(finVO));
		}

		return result;
	}

	private BigDecimal getVlrLiquido(DynamicVO finVO) {
		// Signed net value plus card discount; for example VLRLIQUIDO 200, RECDESP -1 and
		// CARTAODESC 3 give -197.
		return finVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(finVO.asBigDecimal("RECDESP")).add(finVO.asBigDecimalOrZero("CARTAODESC"));
	}

	/**
	 * Searches the side opposite to the TOP's ATUALFIN: ATUALFIN 1 looks at RECDESP -1 titles, and
	 * the result is their signed sum as a double.
	 */
	public double getValorCompensacao(DynamicVO cabVO) throws Exception {
		BigDecimal recDesp = cabVO.asBigDecimalOrZero("TipoOperacao.ATUALFIN").multiply(BigDecimal.ONE.negate());
		Collection<PersistentLocalEntity> financeiros = getFinanceirosCompensacao(cabVO, recDesp);
		return getVlrCompensacao(financeiros).doubleValue();
	}

	/**
	 * The partner's open titles on one side, in due-date order. Parameters are added in the same
	 * order as the placeholders of getWhereFinanceiroCompensacao: CODPARC, RECDESP, CODTIPTIT only
	 * when nonzero, then CODEMP twice unless per-company mode supplies an IN clause.
	 */
	private Collection<PersistentLocalEntity> getFinanceirosCompensacao(DynamicVO cabVO, BigDecimal recDesp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
		String tipMov = cabVO.asString("TIPMOV");
		BigDecimal codEmp = getCodEmp(cabVO.asBigDecimal("CODEMP"));
		BigDecimal codTipTitComp = getCodtipTitCompensacao(tipMov);
		Collection params = new ArrayList();
		params.add(codParc);
		params.add(recDesp);
		if (codTipTitComp.intValue() != 0) {
			params.add(codTipTitComp);
		}
		if (!isCompensarPorEmpresa()) {
			params.add(codEmp);
			params.add(codEmp);
		}
		FinderWrapper finder = new FinderWrapper("Financeiro", getWhereFinanceiroCompensacao(null, true, codTipTitComp.intValue() != 0).toString(), params.toArray());
		if (isCompensarPorEmpresa()) {
			finder.setOrderBy("this.CODEMP, this.DTVENC, this.VLRDESDOB");
		} else {
			finder.setOrderBy("this.DTVENC");
		}
		return dwfEntityFacade.findByDynamicFinder(finder);
	}

	/**
	 * Builds the filter for a partner's open titles. With utilizaRecDesp it binds one side,
	 * otherwise it accepts any nonzero RECDESP, and it adds a CODTIPTIT placeholder only when
	 * asked. Callers must bind in the order CODPARC, RECDESP, CODTIPTIT, CODEMP, CODEMP, skipping
	 * the ones that are left out.
	 */
	private StringBuffer getWhereFinanceiroCompensacao(String alias, boolean utilizaRecDesp, boolean utilizaTipTitulo) throws Exception {
		StringBuffer where = new StringBuffer();
		where.append(" this.CODPARC = ? ");
		if (utilizaRecDesp) {
			where.append(" AND (this.RECDESP = ?) ");
		} else {
			where.append(" AND (this.RECDESP <> 0) ");
		}
		if (utilizaTipTitulo) {
			where.append(" AND (this.CODTIPTIT = ?) ");
		}
		where.append(" AND this.DHBAIXA IS NULL ");

		if (isCompensarPorEmpresa()) {
			where.append(buildINClausePorEmpresa("this.CODEMP"));
		} else {
			where.append(" AND (? = 0 OR this.CODEMP = ?) ");
		}
		if (alias != null) {
			// Replaces "this" with the alias, for example "this.CODPARC" becomes "FIN.CODPARC", so
			// the clause can be used in native SQL.
			StringUtils.replaceString("this", alias, where, true);
		}
		return where;
	}

	/**
	 * Moves vlrCompensar from the note's ordinary titles into new compensation titles. It finds
	 * the note's titles for the partner, creates one compensation title per due-date group drawn
	 * from the partner's open titles, and then shrinks the originals proportionally. Throws when
	 * the note has no title for the partner.
	 */
	public void registrarCompensacao(DynamicVO cabVO, BigDecimal vlrCompensar) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		BigDecimal codTipTitCompensacao = getCodtipTitCompensacao(cabVO.asString("TIPMOV"));
		Collection<DynamicVO> financeirosNotaOrig = new ArrayList();
		Collection<DynamicVO> financeirosCriadosParaCompensacao = new ArrayList();
		FinderWrapper finder = null;
		StringBuffer sqlFinder = new StringBuffer();
		Collection<Object> parameters = new ArrayList();
		sqlFinder.append(" this.NUNOTA = ? AND this.CODPARC = ? ");
		parameters.add(nuNota);
		parameters.add(codParc);
		
		// The GNRE ST type is excluded only when configured; the zero guard inside the clause
		// repeats the same check.
		if (this.paramCodTipoTituloGNRST.intValue() != 0) {
			sqlFinder.append(" AND (? = 0 OR this.CODTIPTIT <> ?) ");
			parameters.add(this.paramCodTipoTituloGNRST);
			parameters.add(this.paramCodTipoTituloGNRST);
		}
		
		if (isCompensarPorEmpresa()) {
			sqlFinder.append(buildINClausePorEmpresa("this.CODEMP"));
			finder = new FinderWrapper("Financeiro", sqlFinder.toString(), parameters.toArray());
		} else {
			BigDecimal codEmpACompensar = getCodEmp(cabVO.asBigDecimalOrZero("CODEMP"));
			sqlFinder.append(" AND (? = 0 OR this.CODEMP = ?) ");
			parameters.add(codEmpACompensar);
			parameters.add(codEmpACompensar);
			finder = new FinderWrapper("Financeiro", sqlFinder.toString(), parameters.toArray());
		}
		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeiros.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03741", new Exception(String.format("Não foi encontrado nenhum título para o parceiro %s na nota de número único %s.", new Object[]{codParc, nuNota})));
		}
		BigDecimal vlrTotalFins = BigDecimal.ZERO;
		DynamicVO finanDuplicar = null;
		// The total is the plain VLRDESDOB sum, and the last title iterated becomes the template
		// for the new titles.
		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			vlrTotalFins = vlrTotalFins.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
			finanDuplicar = finVO;
			financeirosNotaOrig.add(finVO);
		}

		if (finanDuplicar == null) {
			finanDuplicar = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		}

		// A duplicate is edited, and the same copy is reused for every title created, with its
		// keys cleared on each pass.
		finanDuplicar = ComercialUtils.duplicar("Financeiro", finanDuplicar);

		Map<String, ValorPorVencimento> mapValoresPorDtVenc = new HashMap();
		Map<BigDecimal, BigDecimal> valorCompesarPorEmpresa = new HashMap();

		// In per-company mode each company may compensate up to its own titles' total, and
		// vlrCompensar is not used; otherwise one entry under key zero holds vlrCompensar.
		if (isCompensarPorEmpresa()) {
			valorCompesarPorEmpresa = getTotalFinanceiroPorEmpresa(financeirosNotaOrig);
		} else {
			valorCompesarPorEmpresa.put(BigDecimal.ZERO, vlrCompensar);
		}
		// In per-company mode getValoresPorVencimento decrements this map as it uses amounts, so
		// it is cleared next and refilled with the amounts actually created.
		mapValoresPorDtVenc = getValoresPorVencimento(cabVO, valorCompesarPorEmpresa);

		valorCompesarPorEmpresa.clear();
		for (Map.Entry<String, ValorPorVencimento> entry : mapValoresPorDtVenc.entrySet()) {
			ValorPorVencimento valorPorVencimento = entry.getValue();
			// Clearing the keys on every pass makes each createEntity insert a new row instead of
			// reusing the previous one.
			finanDuplicar.setPrimaryKey(null);
			finanDuplicar.setProperty("NUFIN", null);
			finanDuplicar.setProperty("NUNOTA", nuNota);
			finanDuplicar.setProperty("DESDOBRAMENTO", "0");

			// The compensation type and a zero card discount are set only when a type is
			// configured; otherwise the template's type is kept.
			if (codTipTitCompensacao.intValue() != 0) {
				finanDuplicar.setProperty("CODTIPTIT", codTipTitCompensacao);
				finanDuplicar.setProperty("CARTAODESC", BigDecimal.ZERO);
			}

			finanDuplicar.setProperty("DTVENC", valorPorVencimento.dtVencimento);
			finanDuplicar.setProperty("DTVENCINIC", valorPorVencimento.dtVencimento);
			finanDuplicar.setProperty("VLRDESDOB", valorPorVencimento.vlrLiquido);
			finanDuplicar.setProperty("NOSSONUM", null);

			// When the current user has an open cash register, the new title uses its bank
			// account.
			DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(AuthenticationInfo.getCurrent().getUserID());
			if (caixaVO != null) {
				finanDuplicar.setProperty("CODCTABCOINT", caixaVO.asBigDecimal("CODCTABCOINT"));
			}

			if (isCompensarPorEmpresa()) {
				finanDuplicar.setProperty("CODEMP", valorPorVencimento.codEmp);
				
				if (valorCompesarPorEmpresa.containsKey(valorPorVencimento.codEmp)) {
					BigDecimal vlrLiquido = valorCompesarPorEmpresa.get(valorPorVencimento.codEmp);
					valorCompesarPorEmpresa.put(valorPorVencimento.codEmp, vlrLiquido.add(valorPorVencimento.vlrLiquido));
				} else {
					valorCompesarPorEmpresa.put(valorPorVencimento.codEmp, valorPorVencimento.vlrLiquido);
				}
			}
			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finanDuplicar);
			// compensarCreditoDebito reads this flag to report a missing type parameter once
			// titles were created.
			JapeSession.putProperty("registrar.compensacao.criou.titulos", true);

			if (isCompensarPorEmpresa()) {
				// The created title is read back by its NUFIN so the per-company index is computed
				// from stored values.
				financeirosCriadosParaCompensacao.add((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{finanDuplicar.asBigDecimal("NUFIN")}));
			}

		}

		if (isCompensarPorEmpresa()) {
			Map<BigDecimal, BigDecimal> indiceAjustePorEmpresa = getIndiceDeAjustePorEmpresa(financeirosNotaOrig, financeirosCriadosParaCompensacao);

			AjustaFinanceiroPorEmpresaParam param = new AjustaFinanceiroPorEmpresaParam();
			param.codTipTitCompensacao = codTipTitCompensacao;
			param.dwfFacade = dwfEntityFacade;
			param.financeirosEntityPorEmpresa = getFinanceirosEntityPorEmpresa(financeiros);
			param.indiceAjustePorEmpresa = indiceAjustePorEmpresa;
			param.totalFinanceiroPorEmpresa = getTotalFinanceiroPorEmpresa(financeirosNotaOrig);
			param.valorCompensarPorEmpresa = valorCompesarPorEmpresa;
			ajustarFinanceirosOrigemPorEmpresa(param);
		} else {
			AjustaFinanceiroParam param = new AjustaFinanceiroParam();
			param.codTipTitCompensacao = codTipTitCompensacao;
			param.dwfFacade = dwfEntityFacade;
			param.financeirosEntity = financeiros;
			// Example: originals totalling 1000 and 250 to compensate give (1000 - 250) / 1000 =
			// 0.75. A zero total makes the BigDecimal division throw ArithmeticException.
			param.indiceAjuste = vlrTotalFins.subtract(vlrCompensar).divide(vlrTotalFins, MATH_CTX);
			param.vlrCompensar = vlrCompensar;
			param.vlrTotalFins = vlrTotalFins;
			ajustarFinanceirosOrigem(param);
		}
	}

	/**
	 * Scales each original title's VLRDESDOB by indiceAjuste, rounded to 2 decimals; titles of the
	 * compensation type are skipped. It removes titles that scale to zero and recomputes card
	 * discounts, then places the rounding difference on the smallest scaled title. Example: three
	 * titles of 1.00 with 1.00 to compensate give an index of 0.6666…. If each rounds to 0.67, the
	 * sum 2.01 is 0.01 above the target 2.00, and the first 0.67 becomes 0.66.
	 */
	private void ajustarFinanceirosOrigem(AjustaFinanceiroParam param) throws Exception {
		BigDecimal vlrTotalFins = param.vlrTotalFins;
		BigDecimal vlrCompensar = param.vlrCompensar;
		BigDecimal indiceAjuste = param.indiceAjuste;
		BigDecimal codTipTitCompensacao = param.codTipTitCompensacao;
		Collection<PersistentLocalEntity> financeiros = param.financeirosEntity;
		EntityFacade dwfEntityFacade = param.dwfFacade;
		BigDecimal valorFinal = BigDecimal.ZERO;

		BigDecimal menorValor = BigDecimal.ZERO;
		BigDecimal nuFinMenorValor = BigDecimal.ONE.negate();
		BigDecimal valorDesdob = BigDecimal.ZERO;
		BigDecimal dobTaxa = BigDecimal.ZERO;
		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			if (finVO.asInt("CODTIPTIT") != codTipTitCompensacao.intValue()) {
				valorDesdob = BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(indiceAjuste), 2);
				// menorValor at zero means no title has been seen yet; on equal values the first
				// title keeps the place.
				if ((menorValor.doubleValue() == 0.0D) || (valorDesdob.doubleValue() < menorValor.doubleValue())) {
					menorValor = valorDesdob;
					nuFinMenorValor = finVO.asBigDecimal("NUFIN");
				}
				if (valorDesdob.doubleValue() == 0.0D) {
					// A title scaled to zero is deleted rather than kept with a zero value.
					financeiroPersistent.remove();
				} else {
					finVO.setProperty("VLRDESDOB", valorDesdob);
					if (finVO.asDouble("CARTAODESC") == 0.0D) {
						if (nuFinMenorValor.intValue() == finVO.asInt("NUFIN")) {
							dobTaxa = BigDecimal.ZERO;
						}
					} else {
						DynamicVO tipoTitulo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", finVO.asBigDecimal("CODTIPTIT"));
						// Card discount = new VLRDESDOB × CARTAOTAXA / 100; for example 200 at a
						// 2.5 rate gives 5.00.
						finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(tipoTitulo.asBigDecimalOrZero("CARTAOTAXA").divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)), 2));

						// The smallest title's rate is kept so its card discount can be recomputed
						// after the residue adjustment.
						if (nuFinMenorValor.intValue() == finVO.asInt("NUFIN")) {
							dobTaxa = tipoTitulo.asBigDecimalOrZero("CARTAOTAXA");
						}
					}
					financeiroPersistent.setValueObject((EntityVO) finVO);
				}
				valorFinal = valorFinal.add(valorDesdob);
			}
		}
		// Compares as doubles the scaled sum with total - compensar; any difference goes to the
		// smallest title.
		if (valorFinal.doubleValue() != vlrTotalFins.doubleValue() - vlrCompensar.doubleValue()) {
			BigDecimal vlrResiduo = vlrTotalFins.subtract(vlrCompensar).subtract(valorFinal);
			PersistentLocalEntity financeiroPersistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFinMenorValor);

			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();

			finVO.setProperty("VLRDESDOB", menorValor.add(vlrResiduo));
			// dobTaxa is zero when the smallest title had no card discount, which zeroes its
			// CARTAODESC.
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").multiply(dobTaxa).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2));

			financeiroPersistent.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Runs ajustarFinanceirosOrigem once per company of the note's titles; a company with no
	 * amount created for it is left untouched.
	 */
	private void ajustarFinanceirosOrigemPorEmpresa(AjustaFinanceiroPorEmpresaParam param) throws Exception {
		for (Map.Entry<BigDecimal, Collection<PersistentLocalEntity>> entry : param.financeirosEntityPorEmpresa.entrySet()) {
			BigDecimal codEmp = (BigDecimal) entry.getKey();
			Collection<PersistentLocalEntity> financeiros = (Collection) entry.getValue();

			AjustaFinanceiroParam paramFin = new AjustaFinanceiroParam();
			paramFin.codTipTitCompensacao = param.codTipTitCompensacao;
			paramFin.dwfFacade = param.dwfFacade;
			paramFin.financeirosEntity = financeiros;
			paramFin.indiceAjuste = ((BigDecimal) param.indiceAjustePorEmpresa.get(codEmp));
			paramFin.vlrCompensar = ((BigDecimal) param.valorCompensarPorEmpresa.get(codEmp));
			paramFin.vlrTotalFins = ((BigDecimal) param.totalFinanceiroPorEmpresa.get(codEmp));

			if (paramFin.vlrCompensar != null) {
				ajustarFinanceirosOrigem(paramFin);
			}
		}
	}

	/**
	 * Groups the partner's open titles, in due-date order, into compensation amounts. Each title
	 * gives at most what is still left to compensate, and its date is moved to DTNEG when
	 * TimeUtils reports DTVENC before it. LinkedHashMap keeps the order in which groups first
	 * appear. Example: 300 left and two titles due the same day for 200 and 150 give one group of
	 * 200 + 100 = 300, and the loop ends on the next title.
	 */
	private Map<String, ValorPorVencimento> getValoresPorVencimento(DynamicVO cabVO, Map<BigDecimal, BigDecimal> valorCompesarPorEmpresa) throws Exception {
		Map<String, ValorPorVencimento> mapValoresPorDtVenc = new LinkedHashMap();

		BigDecimal recDesp = cabVO.asBigDecimalOrZero("TipoOperacao.ATUALFIN").multiply(BigDecimal.ONE.negate());
		Collection<PersistentLocalEntity> financeiros = getFinanceirosCompensacao(cabVO, recDesp);

		// Without per-company mode the single amount sits under key zero, as registrarCompensacao
		// stored it.
		BigDecimal valorCompensar = isCompensarPorEmpresa() ? BigDecimal.ZERO : (BigDecimal) valorCompesarPorEmpresa.get(BigDecimal.ZERO);
		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();

			if (isCompensarPorEmpresa()) {
				valorCompensar = (BigDecimal) valorCompesarPorEmpresa.get(finVO.asBigDecimal("CODEMP"));
				// Per company, a used-up company only skips its own titles and the loop goes on;
				// with a single amount, running out ends the loop.
				if (valorCompensar.doubleValue() <= 0.0D) {
					continue;
				}
			} else {
				if (valorCompensar.doubleValue() <= 0.0D) {
					break;
				}
			}

			Timestamp dtVencto = finVO.asTimestamp("DTVENC");
			BigDecimal codEmp = finVO.asBigDecimalOrZero("CODEMP");

			BigDecimal vlrLiq = finVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(finVO.asBigDecimal("RECDESP"));
			// A title worth more than what is left is capped at what is left.
			if (vlrLiq.doubleValue() > valorCompensar.doubleValue()) {
				vlrLiq = valorCompensar;
			}

			if (TimeUtils.getDifference(dtVencto, finVO.asTimestamp("DTNEG"), false) < 0) {
				dtVencto = finVO.asTimestamp("DTNEG");
			}

			String chave = null;
			if (isCompensarPorEmpresa()) {
				// Company and date form the key in per-company mode, so equal dates of different
				// companies become separate titles.
				chave = String.valueOf(codEmp) + "/" + String.valueOf(dtVencto);
			} else {
				chave = String.valueOf(dtVencto);
			}

			if (mapValoresPorDtVenc.containsKey(chave)) {
				ValorPorVencimento valorPorVencimento = (ValorPorVencimento) mapValoresPorDtVenc.get(chave);
				valorPorVencimento.vlrLiquido = valorPorVencimento.vlrLiquido.add(vlrLiq);
			} else {
				ValorPorVencimento valorPorVencimento = new ValorPorVencimento();
				valorPorVencimento.codEmp = codEmp;
				valorPorVencimento.dtVencimento = dtVencto;
				valorPorVencimento.vlrLiquido = vlrLiq;
				mapValoresPorDtVenc.put(chave, valorPorVencimento);
			}

			valorCompensar = valorCompensar.subtract(vlrLiq);

			if (isCompensarPorEmpresa()) {
				// The remaining amount is written back so later titles of the same company see the
				// reduced value.
				valorCompesarPorEmpresa.put(finVO.asBigDecimal("CODEMP"), valorCompensar);
			}
		}
		return mapValoresPorDtVenc;
	}

	/**
	 * Returns the note's company only in company-of-note mode, otherwise zero, which turns "(? = 0
	 * OR CODEMP = ?)" into no company filter.
	 */
	private static BigDecimal getCodEmp(BigDecimal codEmp) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		if (isCompensarPorEmpresaDaNota()) {
			result = codEmp;
		}
		return result;
	}

	public BigDecimal getCodtipTitCompensacao(String tipMov) throws Exception {
		BigDecimal codTipTitComp = BigDecimal.ZERO;
		// O, C and E movements use the debit type; every other movement, including null-free
		// unknown letters, uses the credit type.
		if ("O-C-E".indexOf(tipMov) > -1) {
			codTipTitComp = this.codTipTitCompDebito;
		} else {
			codTipTitComp = this.codTipTitCompCredito;
		}
		return codTipTitComp;
	}

	/**
	 * Builds a "possui um crédito/débito de R$ …" text for the note, or returns null. The text
	 * requires warnings enabled, a partner other than the barcode partner, a status other than
	 * "L", a TIPATUALFIN other than "P", ATUALFIN 1 for V/P or -1 otherwise, and a positive total.
	 * The amount is formatted with the pattern ###,##0.00 in the default locale.
	 */
	public static String getAvisoCreditoDebito(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		String result = null;
		String tipMov = cabVO.asString("TIPMOV");

		boolean avisarCompensacao = getAvisarCompensacao(tipMov);

		BigDecimal codParcCompCodbarra = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.parceiro.para.compensacao.codbarras"));
		if ((avisarCompensacao) && (parceiroVO.asInt("CODPARC") != codParcCompCodbarra.intValue()) && (!"L".equals(cabVO.asString("STATUSNOTA"))) && (!"P".equals(topVO.asString("TIPATUALFIN"))) && (topVO.asInt("ATUALFIN") == (("V-P".indexOf(cabVO.asString("TIPMOV")) > -1) ? 1 : -1))) {
			int atualFin = topVO.asInt("ATUALFIN");
			// A new helper is built so the instance methods have parameters and a header; its
			// constructor reads all parameters again.
			CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();
			helper.setCabecalhoVO(cabVO);
			double vlrCompensacaoTotal = helper.getValorCompensacaoTotal(cabVO, atualFin);
			if (vlrCompensacaoTotal > 0.0D) {
				DecimalFormat df = new DecimalFormat("###,##0.00");
				StringBuffer msg = new StringBuffer();
				msg.append("Esse ");
				if ("O-C".indexOf(tipMov) > -1) {
					msg.append("fornecedor ");
				} else {
					msg.append("cliente ");
				}
				msg.append("possui um ");
				if ("O-C".indexOf(tipMov) > -1) {
					msg.append("débito ");
				} else {
					msg.append("crédito ");
				}
				msg.append("de R$ ");
				msg.append(df.format(vlrCompensacaoTotal));
				msg.append(".");

				result = msg.toString();
			}
		}
		return result;
	}

	/**
	 * Works out the partner's open balance across both sides: receita minus despesa, filtered by
	 * the compensation type, by company and by the user's central filter. When both sides exist
	 * the result is 0. With one side, the absolute value is returned unless its sign matches
	 * recDespesa. For example, despesa 500 alone gives -500, which becomes 500 for recDespesa 1
	 * and 0 for recDespesa -1.
	 */
	public double getValorCompensacaoTotal(DynamicVO cabVO, int recDespesa) throws Exception {
		double result = 0.0D;

		boolean temReceita = false;
		boolean temDespesa = false;
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			
			BigDecimal codTipTit = getCodtipTitCompensacao(cabVO.asString("TIPMOV"));
			BigDecimal codEmp = getCodEmp(cabVO.asBigDecimal("CODEMP"));
			
			sql.appendSql(" SELECT ");
			sql.appendSql("   SUM(CASE WHEN FIN.RECDESP = -1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS DESPESA, ");
			sql.appendSql("   SUM(CASE WHEN FIN.RECDESP = 1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS RECEITA ");
			sql.appendSql(" FROM VGFFIN FIN ");
			sql.appendSql(" WHERE ");
			// No RECDESP placeholder is produced here, so the parameters are CODPARC, the type
			// when nonzero, then the company pair.
			sql.appendSql(getWhereFinanceiroCompensacao("FIN", false, codTipTit.intValue() != 0).toString());
			sql.addParameter(cabVO.asBigDecimal("CODPARC"));
			if (codTipTit.intValue() != 0) {
				sql.addParameter(codTipTit);
			}
			
			if (!isCompensarPorEmpresa()) {
				sql.addParameter(codEmp);
				sql.addParameter(codEmp);
			}

			// The central filter is appended after the base clause, so its parameters must come
			// last.
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "FIN", ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
			if (filtro != null) {
				sql.appendSql(" AND ");
				sql.appendSql(filtro.getWhere());
				if (filtro.getParametros() != null) {
					sql.addParameter(filtro.getParametros());
				}
			}

			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				result = rset.getDouble("RECEITA") - rset.getDouble("DESPESA");
				temDespesa = rset.getDouble("DESPESA") > 0.0D;
				temReceita = rset.getDouble("RECEITA") > 0.0D;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		if ((!temReceita) || (!temDespesa)) {
			if (((result >= 0.0D) || (recDespesa != DESPESA)) && ((result <= 0.0D) || (recDespesa != RECEITA))) {
				result = Math.abs(result);
			} else {
				result = 0.0D;
			}
		} else {
			result = 0.0D;
		}

		return result;
	}

	/**
	 * Weight = devolution / sum of signed pendencies, capped at 1; for example 150 against 180
	 * gives 0.8333…, and 300 against 180 gives 1. A zero sum makes the division throw
	 * ArithmeticException.
	 */
	private BigDecimal calcularPeso(Collection<DynamicVO> pendencias, BigDecimal totalDevolucao) {
		BigDecimal somaPendencias = BigDecimal.ZERO;

		for (DynamicVO pendenciaVO : pendencias) {
			somaPendencias = somaPendencias.add(pendenciaVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(pendenciaVO.asBigDecimal("RECDESP")));
		}

		BigDecimal peso = totalDevolucao.divide(somaPendencias, MATH_CTX);

		return peso.compareTo(BigDecimal.ONE) < 1 ? peso : BigDecimal.ONE;
	}

	private void setTopReceita(BigDecimal topReceita) {
		this.topBaixaReceita = topReceita;
	}

	private void setTopDespesa(BigDecimal topDespesa) {
		this.topBaixaDespesa = topDespesa;
	}

	public void setNumeroDevolucao(BigDecimal numeroDevolucao) {
		this.numeroDevolucao = numeroDevolucao;
	}

	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	/**
	 * Loads and checks the receita and despesa TOPs used for settlements. Each credit-compensation
	 * parameter falls back to its devolution parameter when zero or unset, and the parameter name
	 * in the error follows that choice. Both TOPs are searched with user restrictions turned off,
	 * and the fields are set only when both exist.
	 */
	public void carregarValidarTopsReceitaDespesa() throws Exception {
		BigDecimal topDespesa = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.credito.baixa.top.despesa");
		BigDecimal topReceita = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.credito.baixa.top.receita");
		String nomeParametroDesp = "TOPBAIDESPCOMP";
		String nomeParametroRec = "TOPBAIRECCOMP";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (BigDecimalUtil.getValueOrZero(topDespesa).intValue() == 0) {
			topDespesa = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.devolucao.baixa.top.despesa");
			nomeParametroDesp = "TOPBAIDESPDEV";
		}

		if (BigDecimalUtil.getValueOrZero(topReceita).intValue() == 0) {
			topReceita = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.devolucao.baixa.top.receita");
			nomeParametroRec = "TOPBAIRECDEV";
		}

		Collection<?> tops = null;
		Boolean desconsiderarRestricoesUsuario = JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", Boolean.FALSE);
		try {
			// The previous value was saved above and is restored in finally, so the override lasts
			// only for these two searches.
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", Boolean.TRUE);
			tops = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{topDespesa}));
			if (tops.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03742", new Exception(String.format("TOP %s foi informada no parâmetro %s, porém não está cadastrada no sistema.", new Object[]{topDespesa, nomeParametroDesp})));
			}

			tops = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{topReceita}));
			if (tops.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03743", new Exception(String.format("TOP %s foi informada no parâmetro %s, porém não está cadastrada no sistema.", new Object[]{topReceita, nomeParametroRec})));
			}

			setTopDespesa(topDespesa);
			setTopReceita(topReceita);
		} finally {
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", desconsiderarRestricoesUsuario);
		}
	}

	/**
	 * Builds the flags from the cached parameters: automatic is the compensar flag, and warn is
	 * the compensar flag or, when false, the avisar flag. Movements other than V, C, P and O get
	 * both false.
	 */
	public CompensacaoInfo getCompensacaoInfo(String tipMov) throws Exception {
		CompensacaoInfo compInfo = new CompensacaoInfo();
		if ("V-C-P-O".indexOf(tipMov) > -1) {
			if ("O-C".indexOf(tipMov) > -1) {
				compInfo.setAvisarCompensacao(this.paramCompensarDebitoFornecedor);
				compInfo.setCompensacaoAutomatico(compInfo.isAvisarCompensacao());
				if (!compInfo.isAvisarCompensacao()) {
					compInfo.setAvisarCompensacao(this.paramAvisarDebitoFornecedor);
				}
			} else {
				compInfo.setAvisarCompensacao(this.paramCompensarCreditoCliente);
				compInfo.setCompensacaoAutomatico(compInfo.isAvisarCompensacao());
				if (!compInfo.isAvisarCompensacao()) {
					compInfo.setAvisarCompensacao(this.paramAvisarCreditoCliente);
				}
			}
		}
		return compInfo;
	}

	/**
	 * Result of getCompensacaoInfo: whether to warn or ask about compensation, and whether to
	 * compensate without asking.
	 */
	public static class CompensacaoInfo {
		private boolean avisarCompensacao;
		private boolean compensacaoAutomatico;

		public void setAvisarCompensacao(boolean avisarCompensacao) {
			this.avisarCompensacao = avisarCompensacao;
		}

		public boolean isAvisarCompensacao() {
			return this.avisarCompensacao;
		}

		public void setCompensacaoAutomatico(boolean compensacaoAutomatico) {
			this.compensacaoAutomatico = compensacaoAutomatico;
		}

		public boolean isCompensacaoAutomatico() {
			return this.compensacaoAutomatico;
		}
	}

	/**
	 * Runs before confirmation when the request has a "notas" element but no "notasCompensar"
	 * child, which a confirmed request carries. Each note with STATUSNOTA "L" is checked through
	 * validaIniciaCompensacao. If any events were collected and compensation is not automatic,
	 * they are sent as one client event and the service is cancelled.
	 */
	public void validarCompensacao(Collection<BigDecimal> notas) throws Exception {
		boolean temRequestBody = false;
		try {
			// Reaching the request body can throw IllegalArgumentException; that case counts as no
			// body and skips all validation.
			temRequestBody = ServiceContext.getCurrent().getRequestBody() != null;
		} catch (IllegalArgumentException e) {
		}
		if ((temRequestBody) && (ServiceContext.getCurrent().getRequestBody().getChild("notas") != null)) {
			Element notasCompensar = ServiceContext.getCurrent().getRequestBody().getChild("notas").getChild("notasCompensar");
			if (notasCompensar == null) {
				Element compensacoes = new Element("compensacoes");

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				for (BigDecimal nuNota : notas) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

					if ("L".equals(cabVO.asString("STATUSNOTA"))) {
						// May throw on a limit violation, which aborts the whole loop, or may
						// register the compensation directly.
						Element clientEnvent = validaIniciaCompensacao(cabVO);
						if (clientEnvent != null) {
							compensacoes.addContent(clientEnvent);
						}
					}
				}

				if ((compensacoes.getChildren().size() > 0) && (!(Boolean) JapeSession.getProperty(JAPE_PROPERTY_COMPENSAR_AUTOMATICO, Boolean.FALSE))) {
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.compensacao.credito.debito", compensacoes);
					// Cancelling the service makes the client ask the user, who resends with the
					// chosen notes.
					throw new ServiceCanceledException();
				}
			}
		}
	}

	/**
	 * Checks one note before confirmation and returns an event element when the user must decide,
	 * otherwise null. It throws when existing compensation titles exceed the partner balance or
	 * the note value. When the note has none yet, it computes the amount and, in the central flow,
	 * either asks the user or registers the compensation at once.
	 */
	public Element validaIniciaCompensacao(DynamicVO cabVO) throws Exception {
		setCabecalhoVO(cabVO);
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		String tipMov = cabVO.asString("TIPMOV");

		CompensacaoDevolucaoHelper.CompensacaoInfo compInfo = getCompensacaoInfo(tipMov);

		// Same gate as getAvisoCreditoDebito, minus the note-status test; the status is checked by
		// validarCompensacao.
		if ((compInfo.isAvisarCompensacao()) && (this.paramCodParcParaCompensacaoCodBarra.intValue() != cabVO.asInt("CODPARC")) && (!"P".equals(topVO.asString("TIPATUALFIN"))) && (topVO.asInt("ATUALFIN") == (("V-P".indexOf(cabVO.asString("TIPMOV")) > -1) ? 1 : -1))) {

			int atualFin = topVO.asInt("ATUALFIN");
			double vlrCompensacaoTotal = getValorCompensacaoTotal(cabVO, atualFin);

			if (vlrCompensacaoTotal > 0.0D) {
				SomaValor somaValor = getSomaValor(cabVO);

				String strFinComp = "crédito";
				boolean isCliente = true;
				if ("O-C".indexOf(tipMov) > -1) {
					strFinComp = "débito";
					isCliente = false;
				}
				if (somaValor.somaVlrDesdobTitCompensacao > vlrCompensacaoTotal) {
					StringBuffer message = new StringBuffer();
					message.append("Valor informado no financeiro para compensação maior que o ");
					message.append(strFinComp);
					message.append(" do ");
					message.append(isCliente ? "cliente" : "fornecedor");
					message.append(".");

					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03745", new Exception(message.toString()));
				}
				if (somaValor.somaVlrDesdobTitCompensacao > cabVO.asDouble("VLRNOTA")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03746", new Exception("Valor informado no financeiro para compensação maior que o valor da nota."));
				}

				// The amount is computed only while the note has no compensation-type titles yet.
				if (somaValor.somaVlrDesdobTitCompensacao == 0.0D) {

					double vlrCredito = getValorCompensacao(cabVO);

					BigDecimal vlrCompensar = BigDecimal.valueOf(vlrCredito);
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");

					// Capped at the note value minus other companies' titles; for example a credit
					// of 500, VLRNOTA 400 and 50 elsewhere give 350.
					if (vlrCredito > vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas) {
						vlrCompensar = BigDecimal.valueOf(vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas);
					}
					if (vlrCompensar.doubleValue() == 0.0D) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03747", new Exception("Não foi encontrado nenhum título para compensar para a nota " + cabVO.asBigDecimal("NUNOTA") + "."));
					}

					boolean chamadoPelasCentrais = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();

					// Only the central flow asks or registers here; other callers just get the
					// checks.
					if (chamadoPelasCentrais) {
						String strPodeCompensar = (String) JapeSession.getProperty("central.notas.pode.compensar");

						if (compInfo.isCompensacaoAutomatico()) {
							strPodeCompensar = "true";
						}

						// A null decision with no automatic flag means the user has not chosen
						// yet, so the event describing the amounts is returned.
						if (strPodeCompensar == null) {
							Element eventElement = new Element("compensacao");
							eventElement.setAttribute("strFinComp", strFinComp);
							eventElement.setAttribute("strParcComp", isCliente ? "cliente" : "fornecedor");
							eventElement.setAttribute("vlrComp", BigDecimalUtil.toCurrency(vlrCompensar));
							eventElement.setAttribute("vlrCred", BigDecimalUtil.toCurrency(BigDecimal.valueOf(vlrCredito)));

							eventElement.addContent(new Element("CLIENFORN").addContent(isCliente ? "Cliente" : "Fornecedor"));
							eventElement.addContent(new Element("NUNOTA").addContent(cabVO.asBigDecimal("NUNOTA").toString()));
							eventElement.addContent(new Element("CODPARC").addContent(cabVO.asBigDecimal("CODPARC").toString()));
							eventElement.addContent(new Element("NOMEPARC").addContent(cabVO.asString("Parceiro.NOMEPARC")));
							eventElement.addContent(new Element("VLRCREDDEB").addContent(String.valueOf(vlrCredito)));
							eventElement.addContent(new Element("VLRCOMPENSAR").addContent(vlrCompensar.toString()));
							eventElement.addContent(new Element("COMPENSAR").addContent("true"));

							return eventElement;
						}
						if ("true".equals(strPodeCompensar)) {
							// NF-e and NFS-e notes are not registered here.
							if ((!ComercialUtils.ehNFE(cabVO)) && (!ComercialUtils.ehNFSE(cabVO))) {
								registrarCompensacao(cabVO, vlrCompensar);
								if (!compInfo.isCompensacaoAutomatico()) {
									JdbcWrapper jdbc = null;
									jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
									NativeSql insertTGFCAP = new NativeSql(jdbc);
									// Unless automatic, the note number is also inserted into
									// TGFCAP through the facade's JDBC wrapper.
									insertTGFCAP.executeUpdate("INSERT INTO TGFCAP VALUES(?)", Arrays.asList(new BigDecimal[]{cabVO.asBigDecimal("NUNOTA")}));
								}
							}

						}

					}

				}

			}

		}

		return null;
	}

	/**
	 * Performs the compensation for one note after confirmation. It decides whether it is allowed,
	 * loads the TOPs, computes the amount, then calls registrarCompensacao followed by
	 * compensarCreditoDebito, and copies messages to relatorioServicos. Errors are reported and
	 * stored per note in the session instead of being thrown, unless "rollback.without.exception"
	 * is set.
	 */
	public void processarCompensacao(DynamicVO cabVO, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos) throws Exception {
		BarramentoRegra.DadosBarramento barramento = null;
		try {
			JapeSession.putProperty("br.com.meldaria.compensacao.devolucao.credito.debito", Boolean.valueOf(true));

			setCabecalhoVO(cabVO);

			// Boolean.valueOf accepts "true" in any case; the default "false" makes a missing
			// property mean no.
			boolean podeCompensar = Boolean.valueOf((String) JapeSession.getProperty("central.notas.pode.compensar", "false")).booleanValue();
			boolean compensarAutomatico = ((Boolean) JapeSession.getProperty("liberacao.limites.compensar.automatico", Boolean.FALSE)).booleanValue();

			if (!podeCompensar) {
				Element notas = ServiceContext.getCurrent().getRequestBody().getChild("notas");
				if (notas != null) {
					Element notasCompensar = notas.getChild("notasCompensar");
					if (notasCompensar != null) {
						// A note counts as confirmed when a "nota" child of notasCompensar has a
						// nuNota attribute equal to its NUNOTA.
						for (Iterator ite = notasCompensar.getChildren("nota").iterator(); ite.hasNext(); ) {
							Element notaElement = (Element) ite.next();
							if (cabVO.asBigDecimal("NUNOTA").equals(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"))) {
								podeCompensar = true;
								break;
							}
						}
					}
				}
			}

			if (!podeCompensar) {
				CompensacaoDevolucaoHelper.CompensacaoInfo compInfo = getCompensacaoInfo(cabVO.asString("TIPMOV"));
				if (compInfo.isCompensacaoAutomatico()) {
					podeCompensar = true;
				}
			}

			if ((podeCompensar) || (compensarAutomatico)) {
				// Reuses the confirmation rule bus data when the service has it, so messages reach
				// the same place; otherwise a new container is used.
				BarramentoRegra barramentoRegra = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
				if (barramentoRegra != null) {
					barramento = barramentoRegra.getDadosBarramento();
				}
				if (barramento == null) {
					barramento = new BarramentoRegra.DadosBarramento();
				}

				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

				if ((!"P".equals(topVO.asString("TIPATUALFIN"))) && (topVO.asInt("ATUALFIN") == (("V-P".indexOf(cabVO.asString("TIPMOV")) > -1) ? 1 : -1))) {

					// Always reloads the TOPs here, so the cached fields reflect the current
					// parameters before settling.
					carregarValidarTopsReceitaDespesa();

					SomaValor somaValor = getSomaValor(cabVO);

					double vlrCredito = getValorCompensacao(cabVO);
					BigDecimal vlrCompensar = BigDecimal.valueOf(vlrCredito);
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");

					// Same cap as in validaIniciaCompensacao: the credit, limited to the note
					// value minus other companies' titles.
					if (vlrCredito > vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas) {
						vlrCompensar = BigDecimal.valueOf(vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas);
					}
					registrarCompensacao(cabVO, vlrCompensar);

					compensarCreditoDebito(cabVO, barramento);
				}

				if ((barramento.getMensagens().size() > 0) && (relatorioServicos != null)) {
					Iterator itMensagens;
					for (itMensagens = barramento.getMensagens().iterator(); itMensagens.hasNext(); ) {
						String msg = (String) itMensagens.next();
						if (StringUtils.getEmptyAsNull(msg) != null) {
							relatorioServicos.addAviso(cabVO.asBigDecimal("NUNOTA"), msg);
						}
					}
				}
			}
		} catch (Exception e) {
			// The message names the note and the original error text.
			String message = "Erro ao realizar a compensação da Nota Nro Único " + cabVO.asBigDecimal("NUNOTA") + " - " + e.getMessage();

			if (relatorioServicos != null) {
				relatorioServicos.addAviso(cabVO.asBigDecimal("NUNOTA"), message);
			}

			if (barramento != null) {
				barramento.addMensagem(message);
			}

			// Errors are accumulated per NUNOTA across notes in the session for
			// enviarEmailErrosCompensacao.
			HashMap<BigDecimal, String> errosCompensacao = (HashMap) JapeSession.getProperty("erros.compensacao.automatica", null);

			if (errosCompensacao == null) {
				errosCompensacao = new HashMap();
			}
			errosCompensacao.put(cabVO.asBigDecimal("NUNOTA"), e.getMessage());

			JapeSession.putProperty("erros.compensacao.automatica", errosCompensacao);

			// With this flag the transaction is cancelled; without it the error is swallowed and
			// processing goes on with the next note.
			if (JapeSession.getPropertyAsBoolean("rollback.without.exception", false)) {
				throw new JapeSession.CanceledTransactionException();
			}
			return;
		} finally {
			// Both flags are reset whether the method succeeds or fails.
			JapeSession.putProperty("br.com.meldaria.compensacao.devolucao.credito.debito", Boolean.valueOf(false));
			JapeSession.putProperty("rollback.without.exception", Boolean.valueOf(false));
		}
	}

	private void setCabecalhoVO(DynamicVO cabVO) {
		this.cabecalhoVO = cabVO;
	}

	private boolean isCompensarPorEmpresa() {
		// Per-company mode needs the parameter and a header, since the IN clause is built from the
		// header's note.
		return (this.paramCompensarTituloPorEmpresa) && (this.cabecalhoVO != null);
	}

	/**
	 * True only when the per-company-of-titles parameter is off and either the same-company or the
	 * special-discount parameter is on, so it never overlaps with isCompensarPorEmpresa.
	 */
	private static boolean isCompensarPorEmpresaDaNota() throws Exception {
		boolean compensarNaMesmaEmpresaNota = MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulo.na.mesma.empresa");
		boolean usaDescontoEspecialPorParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
		boolean compensarTituloPorEmpresa = MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulos.por.empresa.dos.titulos.da.nota");

		return (!compensarTituloPorEmpresa) && ((compensarNaMesmaEmpresaNota) || (usaDescontoEspecialPorParceiro));
	}

	/**
	 * Returns " AND CODEMP IN (…)" built from the companies of the note's titles, or an empty
	 * string when the note has none, which leaves the query without a company restriction.
	 */
	private String buildINClausePorEmpresa(String campo) throws Exception {
		StringBuffer inClausePorEmpresa = new StringBuffer();

		Collection<BigDecimal> empresas = getEmpresas();

		if (!empresas.isEmpty()) {
			inClausePorEmpresa.append(" AND ");
			inClausePorEmpresa.append(SQLUtils.buildINClauseByValues(campo, empresas));
		}
		return inClausePorEmpresa.toString();
	}

	/**
	 * One entry per title of the current note, so a company repeats once for each of its titles.
	 */
	private Collection<BigDecimal> getEmpresas() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<BigDecimal> empresas = new ArrayList();

		Collection<DynamicVO> financeirosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{this.cabecalhoVO.asBigDecimal("NUNOTA")}));

		for (DynamicVO vo : financeirosVO) {
			empresas.add(vo.asBigDecimal("CODEMP"));
		}

		return empresas;
	}

	/**
	 * Per-company ratio (original total - compensation total) / original total, computed from the
	 * stored VLRDESDOB values. A company with no compensation title gets a ratio of 1, and one
	 * whose total has a zero integer part gets no entry.
	 */
	private Map<BigDecimal, BigDecimal> getIndiceDeAjustePorEmpresa(Collection<DynamicVO> financeirosNotaOrig, Collection<DynamicVO> financeirosNotaComp) throws Exception {
		Map<BigDecimal, BigDecimal> indiceAjustePorEmpresa = new HashMap();
		if (isCompensarPorEmpresa()) {
			Map<BigDecimal, BigDecimal> valorTotalPorEmpresaoOrig = getTotalFinanceiroPorEmpresa(financeirosNotaOrig);
			Map<BigDecimal, BigDecimal> valorTotalPorEmpresaoComp = getTotalFinanceiroPorEmpresa(financeirosNotaComp);

			for (Map.Entry<BigDecimal, BigDecimal> entry : valorTotalPorEmpresaoOrig.entrySet()) {
				BigDecimal vlrCompensarPorEmpresa = BigDecimalUtil.getValueOrZero((BigDecimal) valorTotalPorEmpresaoComp.get(entry.getKey()));
				BigDecimal vlrTotFinPorEmpresa = BigDecimalUtil.getValueOrZero((BigDecimal) entry.getValue());
				if (vlrTotFinPorEmpresa.intValue() != 0) {
					indiceAjustePorEmpresa.put((BigDecimal) entry.getKey(), vlrTotFinPorEmpresa.subtract(vlrCompensarPorEmpresa).divide(vlrTotFinPorEmpresa, MATH_CTX));
				}
			}
		}
		return indiceAjustePorEmpresa;
	}

	/**
	 * Sums VLRDESDOB per CODEMP.
	 */
	private Map<BigDecimal, BigDecimal> getTotalFinanceiroPorEmpresa(Collection<DynamicVO> financeiros) throws Exception {
		Map<BigDecimal, BigDecimal> valorTotalPorEmpresao = new HashMap();
		for (DynamicVO vo : financeiros) {
			if (valorTotalPorEmpresao.containsKey(vo.asBigDecimal("CODEMP"))) {
				BigDecimal vlrDesdob = (BigDecimal) valorTotalPorEmpresao.get(vo.asBigDecimal("CODEMP"));
				valorTotalPorEmpresao.put(vo.asBigDecimal("CODEMP"), vo.asBigDecimalOrZero("VLRDESDOB").add(vlrDesdob));
			} else {
				valorTotalPorEmpresao.put(vo.asBigDecimal("CODEMP"), vo.asBigDecimalOrZero("VLRDESDOB"));
			}
		}
		return valorTotalPorEmpresao;
	}

	/**
	 * Groups entities by CODEMP, keeping their order inside each group.
	 */
	private Map<BigDecimal, Collection<PersistentLocalEntity>> getFinanceirosEntityPorEmpresa(Collection<PersistentLocalEntity> financeiros) throws Exception {
		Map<BigDecimal, Collection<PersistentLocalEntity>> financeirosPorEmpresa = new HashMap();

		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			BigDecimal codEmp = finVO.asBigDecimal("CODEMP");

			if (financeirosPorEmpresa.containsKey(codEmp)) {
				Collection<PersistentLocalEntity> finaceirosList = (Collection) financeirosPorEmpresa.get(codEmp);
				finaceirosList.add(financeiroPersistent);
			} else {
				Collection<PersistentLocalEntity> finaceirosList = new ArrayList();
				finaceirosList.add(financeiroPersistent);
				financeirosPorEmpresa.put(codEmp, finaceirosList);
			}
		}

		return financeirosPorEmpresa;
	}

	/**
	 * Sums two values from the header's Financeiro collection: VLRDESDOB of compensation-type
	 * titles, and, in company-of-note mode only, VLRDESDOB of titles of other companies that are
	 * neither GNRE ST nor compensation titles. An empty collection leaves both at zero.
	 */
	private SomaValor getSomaValor(DynamicVO cabVO) throws Exception {
		SomaValor somaValor = new SomaValor();
		String tipMov = cabVO.asString("TIPMOV");
		Collection<DynamicVO> financeirosNota = cabVO.asCollection("Financeiro");
		if (CollectionUtils.isNotEmpty(financeirosNota)) {
			double somaVlrDesdob = 0.0;
			double somaVlrDesdobDeOutrasEmpresas = 0.0;

			for (DynamicVO finVO : financeirosNota) {
				boolean ehTitCompensacao = finVO.asBigDecimal("CODTIPTIT").intValue() == this.getCodtipTitCompensacao(tipMov).intValue();

				boolean ehTitGNRE = this.paramCodTipoTituloGNRST.intValue() != 0 && finVO.asBigDecimal("CODTIPTIT").intValue() == this.paramCodTipoTituloGNRST.intValue();

				boolean ehEmpresaDiferenteDaNota = cabVO.asBigDecimalOrZero("CODEMP").compareTo(finVO.asBigDecimalOrZero("CODEMP")) != 0;

				if (ehTitCompensacao) {
					somaVlrDesdob += finVO.asDouble("VLRDESDOB");
				}

				if (ehEmpresaDiferenteDaNota) {
					if (isCompensarPorEmpresaDaNota() && !ehTitGNRE && !ehTitCompensacao) {
						somaVlrDesdobDeOutrasEmpresas += finVO.asDouble("VLRDESDOB");
					}
				}

			}

			somaValor.somaVlrDesdobTitCompensacao = somaVlrDesdob;
			somaValor.somaVlrDesdobDeOutrasEmpresas = somaVlrDesdobDeOutrasEmpresas;
		}
		return somaValor;
	}

	/**
	 * Queues one HTML e-mail per configured recipient, listing the error stored for each note. The
	 * session's error map is cleared at the end in every case, including when nothing is sent.
	 */
	public static void enviarEmailErrosCompensacao() throws Exception {
		String destinatarios = (String) MGECoreParameter.getParameter("mgecom.emails.erros.compensacao.automatica");

		HashMap<BigDecimal, String> errosPorNota = (HashMap) JapeSession.getProperty("erros.compensacao.automatica", null);

		if ((StringUtils.getEmptyAsNull(destinatarios) != null) && (errosPorNota != null) && (!errosPorNota.isEmpty())) {
			final StringBuffer assunto = new StringBuffer("Erros na Compensação Automática (");

			assunto.append(TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday())));
			assunto.append(")");

			final StringBuffer mensagem = new StringBuffer("A compensação automática de algumas notas não foram executadas, segue abaixo os erros por nota:<br/><br/>\n\n");

			for (BigDecimal nota : errosPorNota.keySet()) {
				mensagem.append("Nota Nro. Único: ").append(nota).append(" - ERRO: ").append((String) errosPorNota.get(nota)).append("<br/>\n");
			}

			// Newlines and commas become semicolons, so a recipient list written in any of those
			// styles splits the same way.
			destinatarios = destinatarios.replaceAll("[\n,]", ";");

			final String[] emails = destinatarios.split(";");

			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				// The queue rows are written in their own session and transaction, opened and
				// closed here; a failure there is only printed.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						for (String mailDest : emails) {
							EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

							DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
							filaVO.setProperty("EMAIL", mailDest);
							filaVO.setProperty("CODCON", BigDecimal.ZERO);
							filaVO.setProperty("STATUS", "Pendente");
							filaVO.setProperty("TIPOENVIO", "E");
							// MAXTENTENVIO set to 3; the contact code is zero and the status is
							// "Pendente".
							filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
							filaVO.setProperty("ASSUNTO", assunto.toString());
							filaVO.setProperty("MIMETYPE", "text/html");
							filaVO.setProperty("MENSAGEM", mensagem.toString().toCharArray());
							filaVO.setProperty("TIPODOC", "N");

							dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				JapeSession.close(hnd);
			}
		}
		JapeSession.putProperty("erros.compensacao.automatica", null);
	}

	/**
	 * Computes the same partner balance as getValorCompensacaoTotal through a cached prepared
	 * statement on a caller-supplied JDBC wrapper. The statement key differs only by whether a
	 * compensation type is in use.
	 */
	public static class ValorCompensacaoExecutor {
		JdbcWrapper jdbc;
		/**
		 * Building this helper needs an authenticated user in the current context, as the outer
		 * constructor does.
		 */
		CompensacaoDevolucaoHelper compHelper = new CompensacaoDevolucaoHelper();
		private static final String FILTRO_CENTRAL_CERTIFICACAO = "compensacao.devolucao.helper.filtro";

		public ValorCompensacaoExecutor(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
		}

		public BigDecimal getValorCompensacao(final DynamicVO cabVO, final int recDespesa) throws Exception {
			this.compHelper.setCabecalhoVO(cabVO);

			final BigDecimal codTipTipCompensacao = this.compHelper.getCodtipTitCompensacao(cabVO.asString("TIPMOV"));

			final FinalWrapper<BigDecimal> vlrCompensacao = new FinalWrapper();

			String key = "CompensacaoDevolucao.valorCompensacao." + (codTipTipCompensacao.intValue() != 0 ? "COM_TIP_TITULO" : "SEM_TIP_TITULO");

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append("   SUM(CASE WHEN FIN.RECDESP = -1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS DESPESA, ");
			sql.append("   SUM(CASE WHEN FIN.RECDESP = 1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS RECEITA ");
			sql.append(" FROM VGFFIN FIN ");
			sql.append(" WHERE ").append(this.compHelper.getWhereFinanceiroCompensacao("FIN", false, codTipTipCompensacao.intValue() != 0).toString());

			final CentralCertificacaoUtils.FiltroCentral filtro;
			CentralCertificacaoUtils.FiltroCentral filtroCentral = (CentralCertificacaoUtils.FiltroCentral) JapeSession.getProperty("compensacao.devolucao.helper.filtro");

			// Builds the central filter once per session; a null result is also stored, and
			// containsKey stops it from being rebuilt.
			if ((filtroCentral == null) && (!JapeSession.getProperties().containsKey("compensacao.devolucao.helper.filtro"))) {
				filtroCentral = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "FIN", ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());

				JapeSession.putProperty("compensacao.devolucao.helper.filtro", filtroCentral);
			}

			filtro = filtroCentral;
			if (filtro != null) {
				sql.append(" AND ").append(filtro.getWhere());
			}

			// Parameters are bound in the order of the built clause: CODPARC, the type when
			// nonzero, the company pair outside per-company mode, then the central filter values.
			this.jdbc.doWithCachedStatement(key, sql.toString(), new Worker() {
				public void doWork(Object workContext) throws Exception {
					PreparedStatement pstm = (PreparedStatement) workContext;
					int paramIndex = 1;
					pstm.setBigDecimal(paramIndex++, cabVO.asBigDecimal("CODPARC"));

					if (codTipTipCompensacao.intValue() != 0) {
						pstm.setBigDecimal(paramIndex++, codTipTipCompensacao);
					}

					BigDecimal codEmp = CompensacaoDevolucaoHelper.getCodEmp(cabVO.asBigDecimal("CODEMP"));
					if (!ValorCompensacaoExecutor.this.compHelper.isCompensarPorEmpresa()) {
						pstm.setBigDecimal(paramIndex++, codEmp);
						pstm.setBigDecimal(paramIndex++, codEmp);
					}

					if ((filtro != null) && (filtro.getParametros() != null)) {
						for (Object param : filtro.getParametros()) {
							pstm.setObject(paramIndex++, param);
						}

					}

					ResultSet rset = pstm.executeQuery();

					double result = 0.0D;

					boolean temReceita = false;
					boolean temDespesa = false;

					if (rset.next()) {
						result = rset.getDouble("RECEITA") - rset.getDouble("DESPESA");
						temDespesa = rset.getDouble("DESPESA") > 0.0D;
						temReceita = rset.getDouble("RECEITA") > 0.0D;
					}
					rset.close();

					// Same sign rule as getValorCompensacaoTotal: zero when both sides exist or
					// the one side matches recDespesa, otherwise the absolute value.
					if ((!temReceita) || (!temDespesa)) {
						if (((result >= 0.0D) || (recDespesa != CompensacaoDevolucaoHelper.DESPESA)) && ((result <= 0.0D) || (recDespesa != CompensacaoDevolucaoHelper.RECEITA))) {
							result = Math.abs(result);
						} else {
							result = 0.0D;
						}
					} else {
						result = 0.0D;
					}

					vlrCompensacao.setWrapperReference(BigDecimal.valueOf(result));
				}
			});
			// Returns the value stored by the worker, which runs synchronously inside
			// doWithCachedStatement.
			return (BigDecimal) vlrCompensacao.getWrapperReference();
		}
	}

	/**
	 * Totals used by the validation and amount calculations, both zero when the note has no
	 * titles.
	 */
	private static class SomaValor {
		private double somaVlrDesdobTitCompensacao;
		private double somaVlrDesdobDeOutrasEmpresas;
	}
}
