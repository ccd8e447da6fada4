/*
 * Offsets a partner's open credit or debit titles against the titles of a commercial note. It
 * creates compensation titles, shrinks the note's original titles and settles both sides.
 * processarCompensacao decides from session properties, the request's notasCompensar list or the
 * automatic parameters whether to act. It then calls registrarCompensacao to create and rebalance
 * titles, and compensarCreditoDebito to settle them through baixar, gerarFinanceiroBaixado and
 * alterarFinanceiro. validarCompensacao and validaIniciaCompensacao instead build client events
 * asking for confirmation. Instances keep the parameters read in the constructor,
 * carregarValidarTopsReceitaDespesa must fill the TOP fields before any settlement, and
 * per-company mode applies only after setCabecalhoVO.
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
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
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

public class CompensacaoDevolucaoHelper {
	/**
	 * Divisions here go through this 64-digit context so that non-terminating quotients such as
	 * 150/180 are rounded instead of making BigDecimal.divide throw ArithmeticException.
	 */
	private static final MathContext	MATH_CTX						= new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * These match the RECDESP sign of a title: amounts multiplied by RECDESP come out positive for
	 * receivables and negative for payables, and baixar picks the settlement TOP by comparing
	 * recDesp with these two values.
	 */
	private static final int			DESPESA							= -1;
	private static final int			RECEITA							= 1;

	/**
	 * These are session property keys. The first holds a String that processarCompensacao parses
	 * with Boolean.valueOf; the second is read as a Boolean by validarCompensacao and
	 * processarCompensacao, but through toString by validaIniciaCompensacao.
	 */
	public static final String			JAPE_PROPERTY_PODE_COMPENSAR	= "central.notas.pode.compensar";
	public static final String			JAPE_PROPERTY_COMPENSAR_AUTOMATICO	= "liberacao.limites.compensar.automatico";
	
	/**
	 * These are values of the parameter com.usar.como.data.vencimento.compensacao.financeira as
	 * getValoresPorVencimento reads it. A value of 0, or any value other than 1 and 2, keeps the
	 * partner title's due date, with DTNEG used when getDifference is negative. A value of 1
	 * leaves the bucket date null, so the new title keeps the DTVENC it was duplicated with. A
	 * value of 2 uses today with the time cleared.
	 */
	public static final int				USADTVINCOMPFIN_TITULO_CREDITO	= 0;
	public static final int				USADTVINCOMPFIN_VENC_OPERACAO	= 1;
	public static final int				USADTVINCOMPFIN_DATA_BAIXA		= 2;

	/**
	 * This is written as CODUSUBAIXA and passed to BaixaHelper and the cash movement; the
	 * constructor sets it from the authenticated user.
	 */
	private BigDecimal					codigoUsuario;
	/**
	 * This is stored as NUDEV on split-off settled titles and passed to each settlement.
	 * compensarCreditoDebito sets it to the negated NUNOTA of the note, so note 1234 gives -1234.
	 */
	public BigDecimal					numeroDevolucao;
	/**
	 * These settlement TOP codes stay null until carregarValidarTopsReceitaDespesa runs. baixar
	 * and gerarFinanceiroBaixado read them, and compensarCreditoDebito loads them only when both
	 * are still null.
	 */
	private BigDecimal					topBaixaDespesa;
	private BigDecimal					topBaixaReceita;
	/**
	 * These are the title types for compensation titles, zero when the parameter is empty.
	 * getCodtipTitCompensacao picks the debit type for O, C and E movements and the credit type
	 * otherwise; a zero code turns off the CODTIPTIT filters.
	 */
	private BigDecimal					codTipTitCompCredito;
	private BigDecimal					codTipTitCompDebito;
	private BigDecimal					paramCodParcParaCompensacaoCodBarra;
	private boolean						paramCompensarDebitoFornecedor;
	private boolean						paramAvisarDebitoFornecedor;
	private boolean						paramCompensarCreditoCliente;
	private boolean						paramAvisarCreditoCliente;
	private boolean						paramCompensarTituloPorEmpresa;
	private BigDecimal                  paramCodTipoTituloGNRST;
	/**
	 * This is the note being processed. When it is non-null and paramCompensarTituloPorEmpresa is
	 * on, queries are restricted to the companies of the note's titles.
	 */
	private DynamicVO					cabecalhoVO;

	/**
	 * The constructor needs a current AuthenticationInfo. Parameters are read once here, so a
	 * helper keeps the values it saw at creation, while the static methods re-read them on each
	 * call.
	 */
	public CompensacaoDevolucaoHelper() {
		setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
		inicializarParametros();
	}

	/**
	 * Any failure while reading the parameters, including a failed cast, is turned into a
	 * registered IllegalStateException, so the constructor does not hand out a partly initialised
	 * helper.
	 */
	private void inicializarParametros() {
		try {
			paramCodParcParaCompensacaoCodBarra = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.parceiro.para.compensacao.codbarras"));
			paramCompensarDebitoFornecedor = (boolean) MGECoreParameter.getParameterAsBoolean("mge.com.compensacao.debito.automatica");
			paramAvisarDebitoFornecedor = (boolean) MGECoreParameter.getParameterAsBoolean("com.usa.avisar.fornecedor.com.debito");
			paramCompensarCreditoCliente = (boolean) MGECoreParameter.getParameterAsBoolean("mge.com.compensacao.credito.automatica");
			paramAvisarCreditoCliente = (boolean) MGECoreParameter.getParameterAsBoolean("com.usa.avisar.cliente.com.credito");
			codTipTitCompDebito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito"));
			codTipTitCompCredito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));
			paramCompensarTituloPorEmpresa = (boolean) MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulos.por.empresa.dos.titulos.da.nota");
			paramCodTipoTituloGNRST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st"));
		} catch (Exception ex) {
			 throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03739", new IllegalStateException("Não foi possível inicializar os parâmetros para processamento do crédito/débito."));
		}
	}

	/**
	 * Settles the title through BaixaHelper without a bank movement, overriding the computed
	 * amounts with valorBaixa and the title's discount. An amount below VLRDESDOB selects decision
	 * code 4, otherwise 1: with VLRDESDOB 100, an amount of 40 gives 4 and 100 gives 1. A recDesp
	 * of 1 uses topBaixaReceita and -1 uses topBaixaDespesa; any other value sets no TOP. Returns
	 * the pending-title number that BaixaHelper reports.
	 */
	public BigDecimal baixar(DynamicVO financeiroVO, BigDecimal valorBaixa, BigDecimal recDesp) throws Exception, MGEModelException {
		BaixaHelper helper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"), codigoUsuario);
		helper.setIncluirMovimentoBancario(false);
		DadosBaixa dadosBaixa = helper.montaDadosBaixa(TimeUtils.getNow(), false, false);
		DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
		valoresBaixa.setVlrBaixa(valorBaixa.doubleValue());
		valoresBaixa.setVlrTotal(valorBaixa.doubleValue());
		valoresBaixa.setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").doubleValue());
		dadosBaixa.getDadosPendencia().setVlrTotal(valorBaixa.doubleValue());
		if (valorBaixa.compareTo(financeiroVO.asBigDecimal("VLRDESDOB")) < 0) {
			dadosBaixa.getDescisaoBaixa().setDescisao(4);
		} else {
			dadosBaixa.getDescisaoBaixa().setDescisao(1);
		}
		dadosBaixa.getDadosAdicionais().setNumeroDevolucao(numeroDevolucao);
		if (recDesp.intValue() == RECEITA) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixaReceita);
		} else if (recDesp.intValue() == DESPESA) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixaDespesa);
		}
		helper.baixar(dadosBaixa);
		return helper.getNumeroPendencia();
	}

	/**
	 * This is a static variant of getCompensacaoInfo that re-reads the parameters on each call.
	 * Membership is tested with indexOf on dash-joined single-letter codes. O and C use the
	 * automatic-debit parameter and fall back to the supplier warning; V and P use the
	 * automatic-credit parameter and fall back to the client warning. Any other movement returns
	 * false.
	 */
	public static boolean getAvisarCompensacao(String tipMov) throws Exception {
		boolean avisarCompensacao = false;
		if ("V-C-P-O".indexOf(tipMov) > -1) {
			if ("O-C".indexOf(tipMov) > -1) {
				avisarCompensacao = (boolean) MGECoreParameter.getParameter("mge.com.compensacao.debito.automatica");
				if (!avisarCompensacao) {
					avisarCompensacao = (boolean) MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
				}
			} else {
				avisarCompensacao = (boolean) MGECoreParameter.getParameter("mge.com.compensacao.credito.automatica");
				if (!avisarCompensacao) {
					avisarCompensacao = (boolean) MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
				}
			}
		}
		return avisarCompensacao;
	}

	/**
	 * Retorna os registros que devem ser baixados pelo valor de cada devolução
	 * Key -> NUFIN dos títulos que devem ser baixados Value -> valor da baixa de
	 * cada título. O título da devolução recebe o total baixado.
	 */
	public Map<BigDecimal, BigDecimal> compensar(DynamicVO devolucao, Collection<DynamicVO> pendencias, TipoCompensacao tipoCompensacao) {
		Map<BigDecimal, BigDecimal> baixas = new HashMap<>();
		// totalDevolucao is the signed liquid value. With RECDESP -1 it is negative, so the loop
		// condition fails at once and only the devolução entry, holding zero, is returned.
		BigDecimal totalDevolucao = devolucao.asBigDecimalOrZero("VLRLIQUIDO").multiply(devolucao.asBigDecimal("RECDESP"));
		BigDecimal peso = null;
		// PROPORCIONAL spreads the devolução over every pending title using one weight capped at
		// 1. MANUAL fills titles in iteration order until the total is reached.
		if (tipoCompensacao == TipoCompensacao.PROPORCIONAL) {
			peso = calcularPeso(pendencias, totalDevolucao);
		}
		BigDecimal totalBaixado = BigDecimal.ZERO;
		BigDecimal valorBaixa;
		Iterator<DynamicVO> ite = pendencias.iterator();
		// The update clause adds each title's rounded amount after the body. The loop stops once
		// the running total reaches totalDevolucao, leaving later titles out of the map.
		for (; ite.hasNext() && totalBaixado.compareTo(totalDevolucao) < 0; totalBaixado = totalBaixado.add(valorBaixa)) {
			DynamicVO pendencia = ite.next();
			BigDecimal vlrLiqPendencia = pendencia.asBigDecimalOrZero("VLRLIQUIDO").multiply(pendencia.asBigDecimal("RECDESP"));
			if (tipoCompensacao == TipoCompensacao.PROPORCIONAL) {
				// With a total of 150 and titles of 100 and 80, the weight is 150/180, which gives
				// 83.33 and 66.67 after rounding.
				valorBaixa = vlrLiqPendencia.multiply(peso, MATH_CTX);
			} else {
				// Worked MANUAL case with a total of 150 and titles of 100 and 80. For the first
				// title, residuo = 100 - 150 = -50, so 100 is taken. For the second, residuo = 80
				// - 50 = 30, so 80 - 30 = 50 is taken and the total reaches 150.
				BigDecimal residuo = vlrLiqPendencia.subtract(totalDevolucao.subtract(totalBaixado));
				valorBaixa = residuo.compareTo(BigDecimal.ZERO) > 0 ? vlrLiqPendencia.subtract(residuo) : vlrLiqPendencia;
			}
			valorBaixa = BigDecimalUtil.getRounded(valorBaixa, 2);
			baixas.put(pendencia.asBigDecimal("NUFIN"), valorBaixa);
		}
		baixas.put(devolucao.asBigDecimal("NUFIN"), totalBaixado);
		return baixas;
	}

	/**
	 * Settles the note's open compensation titles against the partner's open titles of the other
	 * direction. It first reads one compensation title of the note to decide whether to search the
	 * partner side by its NOSSONUM or by CODPARC. It refuses to continue if any candidate comes
	 * from an unapproved NF-e or NFS-e. Each note title is settled after compensarFinanceiro has
	 * consumed matching partner titles from the shared collection; if the note side is larger,
	 * only a message is added to the barramento.
	 */
	public void compensarCreditoDebito(DynamicVO cabVO, BarramentoRegra.DadosBarramento barramento) throws Exception {
		JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", true);
		setCabecalhoVO(cabVO);
		// TOPs are loaded lazily, so a helper already prepared by processarCompensacao does not
		// query them twice.
		if (topBaixaDespesa == null && topBaixaReceita == null) {
			carregarValidarTopsReceitaDespesa();
		}
		String tipMov = cabVO.asString("TIPMOV");
		BigDecimal codTipTitComp = getCodtipTitCompensacao(tipMov);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only the first returned title is used, for its NOSSONUM.
		Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", " this.NUNOTA = ? AND this.CODTIPTIT = ? AND this.PROVISAO = 'N'", new Object[] { cabVO.asBigDecimal("NUNOTA"), codTipTitComp }));
		if (!financeiros.isEmpty()) {
			DynamicVO finCompVO = (DynamicVO) ((PersistentLocalEntity) financeiros.iterator().next()).getValueObject();
			String nossoNum = finCompVO.asString("NOSSONUM");
			StringBuffer strBuffer = new StringBuffer();
			Object params[] = new Object[6];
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
			// Binding 0 to the first placeholder disables the title-type test, which is how a
			// missing compensation type code behaves.
			strBuffer.append(" AND (? = 0 OR this.CODTIPTIT = ?)");
			// In per-company mode buildINClausePorEmpresa inlines the companies as literal values,
			// so positions 4 and 5 of params are not bound.
			if (isCompensarPorEmpresa()) {
				strBuffer.append(buildINClausePorEmpresa("this.CODEMP"));
			} else {
				strBuffer.append(" AND (? = 0 OR this.CODEMP = ?)");
			}
			// Partner titles are searched with the opposite RECDESP: receivables (1) for O, C and
			// E notes, and payables (-1) otherwise.
			if ("O-C-E".indexOf(tipMov) > -1) {
				params[1] = BigDecimal.ONE;
			} else {
				params[1] = BigDecimal.ONE.negate();
			}
			params[2] = codTipTitComp;
			params[3] = codTipTitComp;
			// getCodEmp yields zero unless compensation is restricted to the note's company, and
			// zero makes the company test pass for every title.
			BigDecimal codEmp = getCodEmp(cabVO.asBigDecimal("CODEMP"));
			if (!isCompensarPorEmpresa()) {
				params[4] = codEmp;
				params[5] = codEmp;
			}

			FinderWrapper finder = new FinderWrapper("Financeiro", strBuffer.toString(), params);
			if (isCompensarPorEmpresa()) {
				// The order decides which partner titles compensarFinanceiro consumes first: the
				// earliest due date first, and in per-company mode grouped by company with the
				// smaller value first on equal dates.
				finder.setOrderBy("this.CODEMP, this.DTVENC, this.VLRDESDOB");
			} else {
				finder.setOrderBy("this.DTVENC");
			}

			Collection<PersistentLocalEntity> financeirosCompensacao = dwfEntityFacade.findByDynamicFinder(finder);
			// Não é permitido efetuar a compensação se tiver duplicata de uma
			// nota não aprovada
			Iterator<PersistentLocalEntity> it = financeirosCompensacao.iterator();
			while (it.hasNext()) {
				DynamicVO finVO = (DynamicVO) it.next().getValueObject();
				DynamicVO cabNotaVO = (DynamicVO) finVO.asDymamicVO("CabecalhoNota");
				if (cabNotaVO != null && (ComercialUtils.ehNFE(cabNotaVO) && !"A".equals(cabNotaVO.asString("STATUSNFE")) || ComercialUtils.ehNFSE(cabNotaVO) && !"A".equals(cabNotaVO.asString("STATUSNFSE")))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05595", new Exception("Não é possível realizar uma compensação utilizando títulos de uma NF-e/NFS-e (Nota Nro Único " + cabNotaVO.asBigDecimal("NUNOTA") + ") ainda não aprovada."));
				}
			}
			if (!financeirosCompensacao.isEmpty()) {
				// These are the note titles to settle: open, non-provisional and of the
				// compensation type, filtered by company the same way as the partner side.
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
					// Both sums are signed VLRLIQUIDO times RECDESP without card fees. When the
					// note side is larger, nothing is settled and only the message is recorded.
					if ((Double) getVlrCompensacao(financeirosNota).doubleValue() > (Double) getVlrCompensacao(financeirosCompensacao).doubleValue()) {
						barramento.addMensagem(String.format("O valor registrado para compensação é maior que o valor do %s.\n" + "A compensação não será efetuada.", "O-C-E".indexOf(tipMov) > -1 ? "Débito" : "Crédito"));
					} else {
						for (PersistentLocalEntity persistentFin : financeirosNota) {
							DynamicVO finNotaVO = (DynamicVO) persistentFin.getValueObject();
							// VLRMOEDA of the current note title is placed in the session before
							// its settlement runs.
							JapeSession.putProperty("CompensacaoDevolucaoHelper.compensarCreditoDebito.VLRMOEDA", finNotaVO.asBigDecimal("VLRMOEDA"));
							BigDecimal vlrNota = getVlrLiquido(finNotaVO);
							// numeroDevolucao must be set before compensarFinanceiro, because
							// gerarFinanceiroBaixado writes it as NUDEV and baixar passes it
							// along.
							numeroDevolucao = cabVO.asBigDecimal("NUNOTA").negate();
							// compensarFinanceiro removes the partner titles it visits from
							// financeirosCompensacao, so the next note title continues with the
							// titles left.
							compensarFinanceiro(vlrNota, financeirosCompensacao);
							baixar(finNotaVO, vlrNota, finNotaVO.asBigDecimal("RECDESP"));
						}
						barramento.addMensagem(String.format("Compensação realizada com sucesso! (Nota Nro. Único: %s)", cabVO.asBigDecimal("NUNOTA")));
						barramento.addMensagem(getAvisoCreditoDebito(cabVO));
					}
				}
			}
		} else if (codTipTitComp.intValue() == 0 && JapeSession.getPropertyAsBoolean("registrar.compensacao.criou.titulos", false)) {
             throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03740",
                     new Exception("A compensação de crédito/débito falhou pois o parâmetro TIPTITCREDCLI/TIPTITDEBFOR não está configurado adequadamente."));
		}
	}

	/**
	 * Consumes titles in collection order until their signed liquid values add up to vlrNota. A
	 * fully covered title is settled with baixar. The title that overshoots is split:
	 * gerarFinanceiroBaixado stores a settled copy for the used part, and alterarFinanceiro
	 * reduces the original to the residue. Example: with vlrNota 150 and titles of 100 and 80, the
	 * first is settled for 100; the second yields a settled copy of 50 and stays open with 30.
	 * Every visited title, split ones included, is removed through the iterator, so the collection
	 * must support removal.
	 */
	public void compensarFinanceiro(BigDecimal vlrNota, Collection<PersistentLocalEntity> financeirosCompensacao) throws Exception {
		BigDecimal somaVlrBaixa = BigDecimal.ZERO;
		for (Iterator<?> ite = financeirosCompensacao.iterator();; ite.remove()) {
			// Comparisons use doubles. The loop ends when the titles run out or the accumulated
			// value is no longer below vlrNota.
			if (!ite.hasNext() || !(vlrNota.doubleValue() > somaVlrBaixa.doubleValue())) {
				break;
			}
			PersistentLocalEntity financeiroPersistent = (PersistentLocalEntity) ite.next();
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			BigDecimal vlrLiquido = getVlrLiquido(finVO, false); // já considera o RECDESP
			BigDecimal vlrResiduo = BigDecimal.ZERO;
			BigDecimal vlrBaixa = vlrLiquido;
			somaVlrBaixa = somaVlrBaixa.add(vlrBaixa);
			if (vlrNota.doubleValue() < somaVlrBaixa.doubleValue()) {
				vlrBaixa = vlrBaixa.subtract(somaVlrBaixa.subtract(vlrNota));
			}
			vlrResiduo = vlrLiquido.subtract(vlrBaixa);
			if (vlrResiduo.doubleValue() > 0.0D) {
				DynamicVO newFinVO = gerarFinanceiroBaixado(finVO, vlrBaixa);
				BigDecimal vlrVendor = newFinVO == null ? BigDecimal.ZERO : newFinVO.asBigDecimalOrZero("VLRVENDOR");
				alterarFinanceiro(financeiroPersistent, vlrResiduo, vlrVendor);
			} else {
				baixar(finVO, vlrBaixa, finVO.asBigDecimal("RECDESP"));
			}
		}
	}

    /**
     * Creates an already settled copy of finBaseVO for vlrBaixa and returns it with its generated
     * NUFIN; a zero amount creates nothing and returns null. The settlement TOP comes from
     * RECDESP, with any value other than 1 treated as payable, so the TOP fields must be loaded
     * first.
     */
    public DynamicVO gerarFinanceiroBaixado(DynamicVO finBaseVO, BigDecimal vlrBaixa) throws Exception {
		if (vlrBaixa.doubleValue() != 0.0D) {
			int recDesp = finBaseVO.asInt("RECDESP");
			BigDecimal codTop;
			if (recDesp == RECEITA) {
				codTop = topBaixaReceita;
			} else {
				codTop = topBaixaDespesa;
			}
			DynamicVO newFinVO = ComercialUtils.duplicar("Financeiro", finBaseVO);
			newFinVO.setPrimaryKey(null);
			newFinVO.setProperty("NUFIN", null);
			if (newFinVO.asBigDecimalOrZero("VLRVENDOR").doubleValue() == 0.0D) {
				newFinVO.setProperty("VLRDESDOB", vlrBaixa);
			} else {
				// With a vendor share, VLRVENDOR keeps its proportion to VLRDESDOB. A vendor
				// amount of 10 on 100 gives 0.1, so for vlrBaixa 55 the copy gets VLRVENDOR 55 -
				// 55/1.1 = 5 and VLRDESDOB 50.
				BigDecimal proporcaoVlr = newFinVO.asBigDecimalOrZero("VLRVENDOR").divide(newFinVO.asBigDecimalOrZero("VLRDESDOB"), MATH_CTX);
				newFinVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrBaixa.subtract(vlrBaixa.divide(BigDecimal.ONE.add(proporcaoVlr), MATH_CTX)), 2));
				newFinVO.setProperty("VLRDESDOB", vlrBaixa.subtract(newFinVO.asBigDecimalOrZero("VLRVENDOR")));
			}
			Timestamp dhBaixa = TimeUtils.getNow();
			newFinVO.setProperty("NUDEV", numeroDevolucao);
			newFinVO.setProperty("CODTIPOPERBAIXA", codTop);
			newFinVO.setProperty("DHBAIXA", dhBaixa);
			newFinVO.setProperty("CODEMPBAIXA", newFinVO.asBigDecimal("CODEMP"));
			newFinVO.setProperty("CODUSUBAIXA", codigoUsuario);
			newFinVO.setProperty("VLRBAIXA", vlrBaixa);
			newFinVO.setProperty("VLRCHEQUE", vlrBaixa);
			newFinVO.setProperty("NUBCO", null);
			newFinVO.setProperty("BASEICMS", BigDecimal.ZERO);
			newFinVO.setProperty("ALIQICMS", BigDecimal.ZERO);
			newFinVO.setProperty("DTALTER", dhBaixa);
			// getVlrDesdob recomputes VLRDESDOB from the charges, retentions and discounts carried
			// over from the base title, overriding the value set above.
			newFinVO.setProperty("VLRDESDOB", getVlrDesdob(newFinVO, vlrBaixa));
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentFin = dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
			// The value object is re-read from the created entity to obtain the NUFIN it was
			// stored with, which the cash movement and the accounting copy below need.
			newFinVO = (DynamicVO) persistentFin.getValueObject();
			CaixaHelper.gravarMovimentoCaixa(newFinVO.asBigDecimal("NUFIN"), newFinVO.asBigDecimal("RECDESP"), BigDecimal.ZERO, "F", newFinVO.asBigDecimalOrZero("VLRBAIXA"), codigoUsuario);
			
			// The accounting integration rows of the base title are duplicated for the new one.
			gravarIntegracaoContabFin(newFinVO.asBigDecimal("NUFIN"), finBaseVO.asBigDecimal("NUFIN"));
			
			return newFinVO;
		}
		return null;
	}
	
    /**
     * Copies the TCBINT rows of the origin title with ORIGEM '1' or 'F' to the destination NUFIN,
     * keeping company, reference, entry and batch, and setting VLRLANC to zero. It opens its own
     * JDBC session and closes it in finally, even when the insert fails.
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
			sqlInsert.setNamedParameter("NUFINORIG",nuFinOrigem);
			sqlInsert.setNamedParameter("NUFINDEST",nuFinDestino);
			sqlInsert.executeUpdate();
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Turns a settlement amount into the VLRDESDOB of a settled title. When VLRVENDOR is non-zero,
	 * it is first rewritten on finVO from its ratio to VLRDESDOB, so the method changes the value
	 * object it reads. Fines and interest of type 1, DESPCART and VLRVENDOR are subtracted; the
	 * discount, card fee and each retained IRF, ISS or INSS flagged S are added. Example without a
	 * vendor amount: 100 with TIPMULTA 1, VLRMULTA 3 and VLRDESC 2 gives 100 - 3 + 2 = 99.
	 */
	private BigDecimal getVlrDesdob(DynamicVO finVO, BigDecimal vlrBaixa) {
		BigDecimal result = null;
		if (finVO.asDouble("VLRVENDOR") == 0.0D) {
			result = vlrBaixa;
		} else {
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
	 * Reduces the open title to vlrResiduo after part of it was split off. The vendor amount that
	 * went to the settled copy is taken from VLRVENDOR and given back to VLRDESDOB. For example, a
	 * residue of 30, an old vendor amount of 6 and 5 moved give VLRDESDOB 30 - 6 + 5 = 29 and
	 * VLRVENDOR 1. NUDEV is cleared, and charges, discounts, retentions and card fee are zeroed,
	 * because the settled copy was derived from them.
	 */
	public void alterarFinanceiro(PersistentLocalEntity persistentFin, BigDecimal vlrResiduo, BigDecimal vlrVendor) throws Exception {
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
	 * Sums VLRLIQUIDO times RECDESP for each title without the card fee, so payables reduce the
	 * total.
	 */
	public BigDecimal getVlrCompensacao(Collection<PersistentLocalEntity> financeiros) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			result = result.add(getVlrLiquido(finVO, false));
		}
		return result;
	}

	/**
	 * Returns the signed liquid value with the card fee added back: VLRLIQUIDO 100, RECDESP -1 and
	 * CARTAODESC 3 give -97. A null RECDESP makes multiply throw NullPointerException.
	 */
	public BigDecimal getVlrLiquido(DynamicVO finVO) {
		return getVlrLiquido(finVO, true);
	}

	public BigDecimal getVlrLiquido(DynamicVO finVO, boolean considerarTaxa) {
		if (considerarTaxa) {
			return finVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(finVO.asBigDecimal("RECDESP")).add(finVO.asBigDecimalOrZero("CARTAODESC"));
		} else {
			return finVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(finVO.asBigDecimal("RECDESP"));
		}
	}

	/**
	 * Returns the partner balance usable for this note: titles whose RECDESP is opposite to the
	 * TOP's ATUALFIN, summed with their signs. For example, a note with ATUALFIN 1 uses titles
	 * with RECDESP -1.
	 */
	public double getValorCompensacao(DynamicVO cabVO) throws Exception {
		BigDecimal recDesp = cabVO.asBigDecimalOrZero("TipoOperacao.ATUALFIN").multiply(BigDecimal.ONE.negate());
		Collection<PersistentLocalEntity> financeiros = getFinanceirosCompensacao(cabVO, recDesp);
		return getVlrCompensacao(financeiros).doubleValue();
	}

	private Collection<PersistentLocalEntity> getFinanceirosCompensacao(DynamicVO cabVO, BigDecimal recDesp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
		String tipMov = cabVO.asString("TIPMOV");
		BigDecimal codEmp = getCodEmp(cabVO.asBigDecimal("CODEMP"));
		BigDecimal codTipTitComp = getCodtipTitCompensacao(tipMov);
		// Parameters are added in the placeholder order of getWhereFinanceiroCompensacao: CODPARC,
		// then RECDESP, then the type code only when it is non-zero, then the company twice only
		// outside per-company mode.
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
	 * Builds the shared filter for open, non-provisional partner titles. Placeholders appear in
	 * this order: CODPARC, RECDESP when utilizaRecDesp is set, CODTIPTIT when utilizaTipTitulo is
	 * set, then two company values unless per-company mode inlines the list. Without
	 * utilizaRecDesp both directions are kept, as the receivable and payable sums need. The EXISTS
	 * clause keeps commercial-origin titles only when their note's NF-e or NFS-e status allows it
	 * under the TOP and company settings.
	 */
	private StringBuffer getWhereFinanceiroCompensacao(String alias, boolean utilizaRecDesp, boolean utilizaTipTitulo) throws Exception {
		StringBuffer where = new StringBuffer();
		where.append(" this.CODPARC = ? ");
		if (utilizaRecDesp)
			where.append(" AND (this.RECDESP = ?) ");
		else {
			where.append(" AND (this.RECDESP <> 0) ");
		}
		if (utilizaTipTitulo) {
			where.append(" AND (this.CODTIPTIT = ?) ");
		}
		where.append(" AND this.DHBAIXA IS NULL AND this.PROVISAO = 'N' ");
		// Não compensa as duplicatas de notas não aprovadas
		where.append(" AND (this.ORIGEM <> 'E' OR EXISTS ");
		where.append(" ( SELECT 1 ");
		where.append("   FROM TGFCAB CAB ");
		where.append("   , TGFTOP TPO ");
		where.append("   , TGFEMP EMP ");
		where.append("   WHERE CAB.NUNOTA = this.NUNOTA ");
		where.append("   AND EMP.CODEMP = CAB.CODEMP ");
		where.append("   AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
		where.append("   AND TPO.DHALTER = CAB.DHTIPOPER ");
		where.append("   AND (nullValue(CAB.STATUSNFE, '.') = 'A' OR NOT (TPO.NFE IN ('N','C','A','D') AND TPO.CODMODDOC IN (55,65) AND EMP.NFE <> 0)) ");
		where.append("   AND (nullValue(CAB.STATUSNFSE, '.') = 'A' OR NOT (nullValue(TPO.NFSE, '.') = 'N' AND EMP.NFSE IN (1,2))) ))");

		if (isCompensarPorEmpresa())
			where.append(buildINClausePorEmpresa("this.CODEMP"));
		else {
			where.append(" AND (? = 0 OR this.CODEMP = ?) ");
		}
		// For native SQL the alias replaces each 'this' in the buffer, for example 'FIN' in the
		// VGFFIN query.
		if (alias != null) {
			StringUtils.replaceString("this", alias, where, true);
		}
		return where;
	}

	/* Calculo por dentro */
	public BigDecimal getVlrDesdobComOutImpostosCalculadoPorDentro(DynamicVO cabVO, BigDecimal vlrLiquidoDesejado) throws Exception {
		// Grosses up a desired liquid value with the other taxes of the note's first
		// commercial-origin title. OutrosImpostosHelpper computes this on a clone, so the stored
		// title is not changed. Without such a title the value is returned as given.
		BigDecimal vlrDesdob = vlrLiquidoDesejado;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> financeirosEntity = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.ORIGEM = 'E'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		if (!financeirosEntity.isEmpty()) {
			Iterator<DynamicVO> iterator = financeirosEntity.iterator();
			FinanceiroVO tituloVO = (FinanceiroVO) ((DynamicVO) iterator.next()).buildClone().wrapInterface(FinanceiroVO.class);
			tituloVO.setProperty("VLRDESDOB", vlrLiquidoDesejado);
			OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(tituloVO);
			OutrosImpostosHelpper.ImpostoCalculadoPorDentro impostoCalculadoPorDentro = impHelpper.impostoFinanceiroCalculadoPorDentro();
			vlrDesdob = impostoCalculadoPorDentro.getValorDesdobramento();
		}
		return vlrDesdob;
	}

	/**
	 * Creates the compensation titles of the note and shrinks its original titles by the same
	 * total. It collects the note's titles for the partner and builds one template from the last
	 * of them. getValoresPorVencimento groups the partner's open titles into due-date buckets, and
	 * one title is inserted per bucket, capped so the sum stays within VLRNOTA. Finally
	 * ajustarFinanceirosOrigem, run globally or per company, scales the original titles down by
	 * the compensated share.
	 */
	public void registrarCompensacao(DynamicVO cabVO, BigDecimal vlrCompensar) throws Exception {
		setCabecalhoVO(cabVO);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		BigDecimal codTipTitCompensacao = getCodtipTitCompensacao(cabVO.asString("TIPMOV"));
		Collection<DynamicVO> financeirosNotaOrig = new ArrayList<>();
		Collection<DynamicVO> financeirosCriadosParaCompensacao = new ArrayList<>();

		FinderWrapper finder = null;
		StringBuffer sqlFinder = new StringBuffer();
		Collection<Object> parameters = new ArrayList();
		sqlFinder.append(" this.NUNOTA = ? AND this.CODPARC = ? ");
		parameters.add(nuNota);
		parameters.add(codParc);

		Boolean naoDuplicarPdvWeb = (Boolean) JapeSession.getProperty("NAO_DUPLICAR_PDVWEB", Boolean.valueOf(false));
		// With NAO_DUPLICAR_PDVWEB set in the session, no title is created or changed.
		if (naoDuplicarPdvWeb) {
			return;
		}

		// Titles of the GNRE ST type configured in the parameter are left out of the originals.
		if (paramCodTipoTituloGNRST.intValue() != 0) {
			sqlFinder.append(" AND (? = 0 OR this.CODTIPTIT <> ?) ");
			parameters.add(paramCodTipoTituloGNRST);
			parameters.add(paramCodTipoTituloGNRST);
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
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03741",
                    new Exception(String.format("Não foi encontrado nenhum título para o parceiro %s na nota de número único %s.", codParc, nuNota)));
		}
		BigDecimal indiceRef = BigDecimal.ONE;
		BigDecimal vlrTotalFins = BigDecimal.ZERO;
		DynamicVO finanDuplicar = null;
		// indiceRef ends as the total divided by the last non-zero VLRDESDOB. Titles of 100 and 50
		// give 150/50 = 3, so aplicarIndice scales the template's charge fields by 3.
		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();

			vlrTotalFins = vlrTotalFins.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
			finanDuplicar = finVO;
			financeirosNotaOrig.add(finVO);

			if (finVO.asBigDecimalOrZero("VLRDESDOB").compareTo(BigDecimal.ZERO) != 0) {
				indiceRef = vlrTotalFins.divide(finVO.asBigDecimalOrZero("VLRDESDOB"), MATH_CTX);
			}

		}

		if (finanDuplicar == null) {
			finanDuplicar = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		}
		finanDuplicar = (DynamicVO) ComercialUtils.duplicar("Financeiro", finanDuplicar);
		aplicarIndice(finanDuplicar, indiceRef);

		Map<String, ValorPorVencimento> mapValoresPorDtVenc = new HashMap<>();

		Map<BigDecimal, BigDecimal> valorCompesarPorEmpresa = new HashMap<>();
		// This is the pool that getValoresPorVencimento consumes. Per-company mode uses each
		// company's total of note titles; otherwise there is one entry under key zero holding
		// vlrCompensar.
		if (isCompensarPorEmpresa()) {
			valorCompesarPorEmpresa = getTotalFinanceiroPorEmpresa(financeirosNotaOrig);
		} else {
			valorCompesarPorEmpresa.put(BigDecimal.ZERO, vlrCompensar);
		}

		mapValoresPorDtVenc = getValoresPorVencimento(cabVO, valorCompesarPorEmpresa);
		// Once the buckets are built, the map is reused to accumulate what was actually created
		// per company.
		valorCompesarPorEmpresa.clear();
		BigDecimal vlrTotDesdobCompensados = BigDecimal.ZERO;
		Iterator<Map.Entry<String, ValorPorVencimento>> ite = mapValoresPorDtVenc.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, ValorPorVencimento> entry = ite.next();
			ValorPorVencimento valorPorVencimento = entry.getValue();
			// This is the bucket's share of vlrCompensar, used only when the title value must be
			// rescaled to VLRNOTA. In single-pool mode a zero vlrCompensar yields no buckets, so
			// this division is never reached with zero there.
			BigDecimal indiceParcela = valorPorVencimento.vlrLiquido.divide(vlrCompensar, MATH_CTX);

			// The same template is reused. Clearing the key and NUFIN makes each createEntity
			// insert a new row, and fields not set here are not reset between buckets; for
			// example, DTVENC stays as it was when a bucket has no date.
			finanDuplicar.setPrimaryKey(null);
			finanDuplicar.setProperty("NUFIN", null);
			finanDuplicar.setProperty("NUNOTA", nuNota);
			finanDuplicar.setProperty("DESDOBRAMENTO", "0");
			if (codTipTitCompensacao.intValue() != 0) {
				finanDuplicar.setProperty("CODTIPTIT", codTipTitCompensacao);
				finanDuplicar.setProperty("CARTAODESC", BigDecimal.ZERO);
			}
			if (valorPorVencimento.dtVencimento != null) {
				finanDuplicar.setProperty("DTVENC", valorPorVencimento.dtVencimento);
				finanDuplicar.setProperty("DTVENCINIC", valorPorVencimento.dtVencimento);
			}
			// Outside per-company mode the value is grossed up for the note's other taxes. A value
			// above VLRNOTA is replaced by VLRNOTA times the bucket share.
			BigDecimal vlrDesdob = isCompensarPorEmpresa() ? valorPorVencimento.vlrLiquido : getVlrDesdobComOutImpostosCalculadoPorDentro(cabVO, valorPorVencimento.vlrLiquido);
			if (vlrDesdob.doubleValue() > cabVO.asDouble("VLRNOTA")) {
				vlrDesdob = BigDecimalUtil.getRounded(cabVO.asBigDecimal("VLRNOTA").multiply(indiceParcela), 2);
			}
			vlrTotDesdobCompensados = vlrTotDesdobCompensados.add(vlrDesdob);
			// Example: with VLRNOTA 100 and buckets of 60 and 50, the total after the last bucket
			// is 110, so the last value drops to 40.
			if (!ite.hasNext()) {
				// Evitar diferenças de centavos, ajustar o último vencimento
				BigDecimal diferenca = vlrTotDesdobCompensados.subtract(cabVO.asBigDecimal("VLRNOTA"));
				if (diferenca.compareTo(BigDecimal.ZERO) > 0) {
					vlrDesdob = BigDecimalUtil.getRounded(vlrDesdob.subtract(diferenca), 2);
					// Mantém o valor total compensado
					vlrTotDesdobCompensados = cabVO.asBigDecimal("VLRNOTA");
				}
			}
			finanDuplicar.setProperty("VLRDESDOB", vlrDesdob);

			finanDuplicar.setProperty("NOSSONUM", null);
			// The bank account comes from the cash register the current user has open, if any.
			DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(AuthenticationInfo.getCurrent().getUserID());
			if (caixaVO != null)
				finanDuplicar.setProperty("CODCTABCOINT", caixaVO.asBigDecimal("CODCTABCOINT"));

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
			// compensarCreditoDebito reads this flag to report a missing type code as a
			// configuration error.
			JapeSession.putProperty("registrar.compensacao.criou.titulos", true);
			if (isCompensarPorEmpresa()) {
				// In per-company mode the stored row is read back, so getIndiceDeAjustePorEmpresa
				// sums the created titles as they were saved.
				financeirosCriadosParaCompensacao.add((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { finanDuplicar.asBigDecimal("NUFIN") }));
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
			// This is the share of the originals that remains: a total of 200 with 50 compensated
			// gives 0.75. vlrTotalFins must be non-zero, otherwise divide throws
			// ArithmeticException.
			param.indiceAjuste = (vlrTotalFins.subtract(vlrTotDesdobCompensados)).divide(vlrTotalFins, MATH_CTX);
			param.vlrCompensar = vlrTotDesdobCompensados;
			param.vlrTotalFins = vlrTotalFins;
			ajustarFinanceirosOrigem(param);
		}
	}

	/**
	 * Scales each listed charge, discount, retention and tax field by indice, rounding to two
	 * decimals; null fields stay null.
	 */
	private static void aplicarIndice(DynamicVO finVO, BigDecimal indice) {
		multiplyNumericField("VLRDESC", finVO, indice);
		multiplyNumericField("VLRJURO", finVO, indice);
		multiplyNumericField("VLRMULTA", finVO, indice);
		multiplyNumericField("VLRVENDOR", finVO, indice);
		multiplyNumericField("VLRIRF", finVO, indice);
		multiplyNumericField("VLRISS", finVO, indice);
		multiplyNumericField("VLRINSS", finVO, indice);
		multiplyNumericField("VLRPROV", finVO, indice);
		multiplyNumericField("BASEICMS", finVO, indice);
		multiplyNumericField("DESPCART", finVO, indice);
		multiplyNumericField("CARTAODESC", finVO, indice);
		multiplyNumericField("VLRMULTANEGOC", finVO, indice);
		multiplyNumericField("VLRJURONEGOC", finVO, indice);
		multiplyNumericField("VLRVARCAMBIAL", finVO, indice);
		multiplyNumericField("VLRMULTAEMBUT", finVO, indice);
		multiplyNumericField("VLRJUROEMBUT", finVO, indice);
	}

	/**
	 * Does nothing when value or the field is null; otherwise it multiplies with
	 * BigDecimalUtil.MATH_CTX and rounds to two decimals.
	 */
	public static void multiplyNumericField(String field, DynamicVO vo, BigDecimal value) {
		if ((value != null) && (vo.asBigDecimal(field) != null)) {
			vo.setProperty(field, BigDecimalUtil.getRounded(vo.asBigDecimal(field).multiply(value, BigDecimalUtil.MATH_CTX), 2));
		}
	}

	/**
	 * Scales every original title whose type differs from the compensation type by indiceAjuste.
	 * Titles that reach zero are deleted, and CARTAODESC is recomputed from the TipoTitulo
	 * CARTAOTAXA percentage. Rounding leftovers go to the smallest scaled title. Example: three
	 * titles of 100 with 50 compensated give an index of 250/300, so each becomes 83.33. Their sum
	 * of 249.99 misses 250 by 0.01, so the first title, the smallest one met first, ends at 83.34.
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

				// A zero menorValor counts as unset, so the first eligible title is taken, and a
				// later title replaces it only when strictly smaller.
				if ((menorValor.doubleValue() == 0.0D) || (valorDesdob.doubleValue() < menorValor.doubleValue())) {
					menorValor = valorDesdob;
					nuFinMenorValor = finVO.asBigDecimal("NUFIN");
				}

				if (valorDesdob.doubleValue() == 0.0D) {
					financeiroPersistent.remove();
				} else {
					finVO.setProperty("VLRDESDOB", valorDesdob);
					if (finVO.asDouble("CARTAODESC") == 0.0D) {
						if (nuFinMenorValor.intValue() == finVO.asInt("NUFIN")) {
							dobTaxa = BigDecimal.ZERO;
						}
					} else {
						DynamicVO tipoTitulo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", finVO.asBigDecimal("CODTIPTIT"));
						// The card fee is VLRDESDOB × CARTAOTAXA / 100, so 83.33 at 2.5 gives
						// 2.08. dobTaxa keeps the rate of the smallest title for the final
						// correction.
						finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(tipoTitulo.asBigDecimalOrZero("CARTAOTAXA").divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)), 2));
						if (nuFinMenorValor.intValue() == finVO.asInt("NUFIN")) {
							dobTaxa = tipoTitulo.asBigDecimalOrZero("CARTAOTAXA");
						}
					}
					financeiroPersistent.setValueObject((EntityVO) finVO);
				}
				valorFinal = valorFinal.add(valorDesdob);
			}
		}
		// The sums are compared as doubles. When the scaled sum differs from the total minus the
		// compensated amount, the smallest title is reloaded by key, given the residue, and has
		// its card fee recomputed with dobTaxa.
		if (valorFinal.doubleValue() != vlrTotalFins.doubleValue() - vlrCompensar.doubleValue()) {
			BigDecimal vlrResiduo = vlrTotalFins.subtract(vlrCompensar).subtract(valorFinal);
			PersistentLocalEntity financeiroPersistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFinMenorValor);
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			finVO.setProperty("VLRDESDOB", menorValor.add(vlrResiduo));
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").multiply(dobTaxa).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2));
			financeiroPersistent.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Runs the single-pool adjustment once per company of the note's titles, using that company's
	 * total, index and created amount. Companies for which nothing was created are skipped.
	 */
	private void ajustarFinanceirosOrigemPorEmpresa(AjustaFinanceiroPorEmpresaParam param) throws Exception {
		AjustaFinanceiroParam paramFin;
		for (Map.Entry<BigDecimal, Collection<PersistentLocalEntity>> entry : param.financeirosEntityPorEmpresa.entrySet()) {
			BigDecimal codEmp = (BigDecimal) entry.getKey();
			Collection<PersistentLocalEntity> financeiros = (Collection) entry.getValue();
			paramFin = new AjustaFinanceiroParam();
			paramFin.codTipTitCompensacao = param.codTipTitCompensacao;
			paramFin.dwfFacade = param.dwfFacade;
			paramFin.financeirosEntity = financeiros;
			paramFin.indiceAjuste = (BigDecimal) param.indiceAjustePorEmpresa.get(codEmp);
			paramFin.vlrCompensar = (BigDecimal) param.valorCompensarPorEmpresa.get(codEmp);
			paramFin.vlrTotalFins = (BigDecimal) param.totalFinanceiroPorEmpresa.get(codEmp);
			if (paramFin.vlrCompensar != null) {
				ajustarFinanceirosOrigem(paramFin);
			}
		}
	}

	/**
	 * Groups the partner's open titles of the opposite direction into due-date buckets while
	 * consuming the amount to compensate. Each title's signed liquid value is grossed up for the
	 * note's taxes and capped at what remains, and its date follows the USADTVINCOMPFIN parameter.
	 * Keys are the date, or company/date in per-company mode, and the LinkedHashMap keeps dates in
	 * the order first met, which follows the finder's ordering. Example without taxes: a pool of
	 * 150 and titles of 100 and 80 on the same date give one bucket of 150 and leave nothing for
	 * later titles.
	 */
	private Map<String, ValorPorVencimento> getValoresPorVencimento(DynamicVO cabVO, Map<BigDecimal, BigDecimal> valorCompesarPorEmpresa) throws Exception {
		Map<String, ValorPorVencimento> mapValoresPorDtVenc = new LinkedHashMap<>();
		BigDecimal recDesp = cabVO.asBigDecimalOrZero("TipoOperacao.ATUALFIN").multiply(BigDecimal.ONE.negate());
		Collection<PersistentLocalEntity> financeiros = getFinanceirosCompensacao(cabVO, recDesp);
		BigDecimal valorCompensar = isCompensarPorEmpresa() ? BigDecimal.ZERO : (BigDecimal) valorCompesarPorEmpresa.get(BigDecimal.ZERO);
		int usaDtVinCompFin = MGECoreParameter.getParameterAsInt("com.usar.como.data.vencimento.compensacao.financeira");

		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			if (isCompensarPorEmpresa()) {
				// Per-company pools are read from and written back to the map passed in, so a
				// company whose pool is used up skips its remaining titles; the single pool ends
				// the scan instead.
				valorCompensar = (BigDecimal) valorCompesarPorEmpresa.get(finVO.asBigDecimal("CODEMP"));
				if (valorCompensar.doubleValue() <= 0.0D)
					continue;
			} else if (valorCompensar.doubleValue() <= 0.0D) {
				return mapValoresPorDtVenc;
			}
			BigDecimal codEmp = finVO.asBigDecimalOrZero("CODEMP");
			BigDecimal vlrLiq = finVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(finVO.asBigDecimal("RECDESP"));

			vlrLiq = getVlrDesdobComOutImpostosCalculadoPorDentro(cabVO, vlrLiq);

			if (vlrLiq.doubleValue() > valorCompensar.doubleValue()) {
				vlrLiq = valorCompensar;
			}

			Timestamp dtVencto = finVO.asTimestamp("DTVENC");

			// When TimeUtils.getDifference between DTVENC and DTNEG is negative, DTNEG is used
			// instead.
			if (TimeUtils.getDifference(dtVencto, finVO.asTimestamp("DTNEG"), false) < 0) {
				dtVencto = finVO.asTimestamp("DTNEG");
			}

			if (usaDtVinCompFin == USADTVINCOMPFIN_VENC_OPERACAO) {
				dtVencto = null;
			} else if (usaDtVinCompFin == USADTVINCOMPFIN_DATA_BAIXA) {
				dtVencto = TimeUtils.clearTime(TimeUtils.getNow());
			}

			String chave = null;

			// With parameter value 1 every date is null, so all titles fall into one bucket, or
			// one bucket per company.
			if (isCompensarPorEmpresa()) {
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
				valorCompesarPorEmpresa.put(finVO.asBigDecimal("CODEMP"), valorCompensar);
			}
		}

		return mapValoresPorDtVenc;
	}

	/**
	 * Returns the note's company only when compensation is restricted to it. Zero makes the '? = 0
	 * OR CODEMP = ?' filters accept every company.
	 */
	private static BigDecimal getCodEmp(BigDecimal codEmp) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		if (isCompensarPorEmpresaDaNota()) {
			result = codEmp;
		}
		return result;
	}

	/**
	 * Uses the same O/C/E test as the RECDESP choice in compensarCreditoDebito; a zero result
	 * means no compensation type is configured.
	 */
	public BigDecimal getCodtipTitCompensacao(String tipMov) throws Exception {
		BigDecimal codTipTitComp = BigDecimal.ZERO;
		if ("O-C-E".indexOf(tipMov) > -1) {
			codTipTitComp = codTipTitCompDebito;
		} else {
			codTipTitComp = codTipTitCompCredito;
		}
		return codTipTitComp;
	}

	public static AvisoCreditoDebito getAvisoCompensacao(DynamicVO cabVO) throws Exception {
	    return getAvisoCompensacao(cabVO, true);
	}

	/**
	 * Builds the message about the partner's open credit or debit and its value. The value is
	 * computed only when warnings are enabled, the partner is not the barcode compensation
	 * partner, and the note is not confirmed (L). The TOP must also not be of TIPATUALFIN P, and
	 * its ATUALFIN must be 1 for V and P movements or -1 for the others. A separate helper is
	 * created so the static call has the note set. A failed condition or a zero value returns null
	 * text with value zero.
	 */
	public static AvisoCreditoDebito getAvisoCompensacao(DynamicVO cabVO, Boolean showValue) throws Exception {
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");
		String result = null;
		String tipMov = cabVO.asString("TIPMOV");
		boolean avisarCompensacao = getAvisarCompensacao(tipMov);
		BigDecimal codParcCompCodbarra = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.parceiro.para.compensacao.codbarras"));
		double vlrCompensacaoTotal = 0.0D;
		if (avisarCompensacao && parceiroVO.asInt("CODPARC") != codParcCompCodbarra.intValue() && !"L".equals(cabVO.asString("STATUSNOTA")) && !"P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1)) {
			int atualFin = topVO.asInt("ATUALFIN");
			CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();
			helper.setCabecalhoVO(cabVO);
			vlrCompensacaoTotal = helper.getValorCompensacaoTotal(cabVO, atualFin);
			if (vlrCompensacaoTotal > 0.0D) {
				// The amount is formatted with grouping and two decimals; the separators follow
				// the default locale.
				DecimalFormat df = new DecimalFormat("###,##0.00");
				StringBuffer msg = new StringBuffer();
				msg.append("Esse ");
				if ("O-C".indexOf(tipMov) > -1)
					msg.append("fornecedor ");
				else
					msg.append("cliente ");
				msg.append("possui um ");
				if ("O-C".indexOf(tipMov) > -1)
					msg.append("débito ");
				else {
					msg.append("crédito ");
				}
				if(showValue) {
					msg.append("de R$ ");
					msg.append(df.format(vlrCompensacaoTotal));
				}
				msg.append(".");
				result = msg.toString();
			}
		}

		AvisoCreditoDebito aviso = new AvisoCreditoDebito();
		aviso.aviso = result;
		aviso.vlrCompensacao = BigDecimal.valueOf(vlrCompensacaoTotal);

		return aviso;
	}

	/**
	 * Called after a successful compensation to add the partner's remaining balance to the
	 * barramento.
	 */
	public static String getAvisoCreditoDebito(DynamicVO cabVO) throws Exception {
		AvisoCreditoDebito aviso = getAvisoCompensacao(cabVO);
		return aviso.getAviso();
	}

	/*
	 * Utiliza a view VGFFIN.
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
			sql.appendSql(getWhereFinanceiroCompensacao("FIN", false, codTipTit.intValue() != 0).toString());
			// Parameters are added in the placeholder order of the built clause, with the filter's
			// own parameters appended after them.
			sql.addParameter(cabVO.asBigDecimal("CODPARC"));
			if (codTipTit.intValue() != 0) {
				sql.addParameter(codTipTit);
			}
			if (!isCompensarPorEmpresa()) {
				sql.addParameter(codEmp);
				sql.addParameter(codEmp);
			}
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "FIN",
					((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
			if (filtro != null) {
				sql.appendSql(" AND ");
				sql.appendSql(filtro.getWhere());
				if (filtro.getParametros() != null)
					sql.addParameter(filtro.getParametros());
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
		if (temReceita && temDespesa) {
			result = 0.0D;
		} else {
			if ((result < 0.0D && recDespesa == -1) || (result > 0.0D && recDespesa == 1)) {
				result = 0.0D;
			} else {
				result = Math.abs(result);
			}
		}
		return result;
	}

	/**
	 * Computes the weight applied to every pending title: the devolução total over the signed sum
	 * of pending titles, capped at 1 by the comparison below (compareTo < 1 means at most one). A
	 * total of 150 over 100 gives 1.5, which is capped to 1; a zero sum makes divide throw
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
		topBaixaReceita = topReceita;
	}

	private void setTopDespesa(BigDecimal topDespesa) {
		topBaixaDespesa = topDespesa;
	}

	public void setNumeroDevolucao(BigDecimal numeroDevolucao) {
		this.numeroDevolucao = numeroDevolucao;
	}

	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	/**
	 * Loads the settlement TOPs, preferring the credit compensation parameters and falling back to
	 * the devolução ones when those are empty or zero; the TOPBAI... names only label the error
	 * messages. Both TOPs must exist. They are searched with user restrictions switched off
	 * through a session property, which finally restores to its previous value. The fields are set
	 * only after both checks pass.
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
		Boolean desconsiderarRestricoesUsuario = JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", Boolean.valueOf(false));
		try {
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", Boolean.TRUE);
			tops = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[] { topDespesa }));
			if (tops.isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03742",
                        new Exception(String.format("TOP %s foi informada no parâmetro %s, porém não está cadastrada no sistema.", topDespesa, nomeParametroDesp)));
			}
			tops = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[] { topReceita }));
			if (tops.isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03743",
                        new Exception(String.format("TOP %s foi informada no parâmetro %s, porém não está cadastrada no sistema.", topReceita, nomeParametroRec)));
			}
			setTopDespesa(topDespesa);
			setTopReceita(topReceita);
		} finally {
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", desconsiderarRestricoesUsuario);
		}
	}

	
	/**
	 * Uses the cached parameters. Among V, C, P and O, the side's automatic parameter (debit for O
	 * and C, credit otherwise) sets both flags. When it is off, the warning parameter alone sets
	 * avisarCompensacao, so automatic implies avisar.
	 */
	public CompensacaoInfo getCompensacaoInfo(String tipMov) throws Exception {
		CompensacaoInfo compInfo = new CompensacaoInfo();
		if ("V-C-P-O".indexOf(tipMov) > -1) {
			if ("O-C".indexOf(tipMov) > -1) {
				compInfo.setAvisarCompensacao(paramCompensarDebitoFornecedor);
				compInfo.setCompensacaoAutomatico(compInfo.isAvisarCompensacao());
				if (!compInfo.isAvisarCompensacao()) {
					compInfo.setAvisarCompensacao(paramAvisarDebitoFornecedor);
				}
			} else {
				compInfo.setAvisarCompensacao(paramCompensarCreditoCliente);
				compInfo.setCompensacaoAutomatico(compInfo.isAvisarCompensacao());
				if (!compInfo.isAvisarCompensacao()) {
					compInfo.setAvisarCompensacao(paramAvisarCreditoCliente);
				}
			}
		}
		return compInfo;
	}

	/**
	 * Acts only when the request carries a notas element without notasCompensar. For each
	 * confirmed note (status L), validaIniciaCompensacao may return a compensacao element. If any
	 * was collected and automatic release is not set, the elements are sent to the client as an
	 * event and the service is cancelled. A later request that carries notasCompensar skips this
	 * block, and processarCompensacao reads that list.
	 */
	public void validarCompensacao(Collection<BigDecimal> notas) throws Exception {
		boolean temRequestBody = false;
		// An IllegalArgumentException from getRequestBody is treated as there being no body.
		try {
			temRequestBody = ServiceContext.getCurrent().getRequestBody() != null;
		} catch (IllegalArgumentException e) {
		}
		if ((temRequestBody) && (ServiceContext.getCurrent().getRequestBody().getChild("notas") != null)) {
			Element notasCompensar = ServiceContext.getCurrent().getRequestBody().getChild("notas").getChild("notasCompensar");
			if (notasCompensar == null) {
				Element clientEnvent;
				Element compensacoes = new Element("compensacoes");
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				for (BigDecimal nuNota : notas) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					if ("L".equals(cabVO.asString("STATUSNOTA"))) {
						clientEnvent = validaIniciaCompensacao(cabVO);
						if (clientEnvent != null) {
							compensacoes.addContent(clientEnvent);
						}
					}
				}
				if ((compensacoes.getChildren().size() > 0) && !(boolean) JapeSession.getProperty(JAPE_PROPERTY_COMPENSAR_AUTOMATICO, Boolean.FALSE)) {
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.compensacao.credito.debito", compensacoes);
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E03744", new ServiceCanceledException());
				}
			}
		}
	}

	/**
	 * Validates a note before compensation. It either returns an element asking the client to
	 * confirm or, when called from the central with permission, registers the compensation right
	 * away. Calls from the cash portal return null at once.
	 */
	public Element validaIniciaCompensacao(DynamicVO cabVO) throws Exception {
		if (JapeSession.getPropertyAsBoolean("mgecom.cac.origem.portal.caixa", Boolean.FALSE)) {
			return null;
		}
		setCabecalhoVO(cabVO);
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		String tipMov = cabVO.asString("TIPMOV");
		CompensacaoInfo compInfo = getCompensacaoInfo(tipMov);
		// Uses the same conditions as getAvisoCompensacao, plus a positive VLRNOTA and the cached
		// barcode partner parameter.
		if (compInfo.isAvisarCompensacao() && paramCodParcParaCompensacaoCodBarra.intValue() != cabVO.asInt("CODPARC") && !"P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1) && cabVO.asBigDecimalOrZero("VLRNOTA").compareTo(BigDecimal.ZERO) > 0) {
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
				// Compensation titles already on the note may not exceed the partner balance nor,
				// rounded to cents, the note value.
				if (somaValor.somaVlrDesdobTitCompensacao > vlrCompensacaoTotal) {
					StringBuffer message = new StringBuffer();
					message.append("Valor informado no financeiro para compensação maior que o ");
					message.append(strFinComp);
					message.append(" do ");
					message.append(isCliente ? "cliente" : "fornecedor");
					message.append(".");
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03745", new Exception(message.toString()));
				}
				if (BigDecimalUtil.getRounded(somaValor.somaVlrDesdobTitCompensacao, 2).compareTo(BigDecimalUtil.getRounded(cabVO.asBigDecimal("VLRNOTA"), 2)) > 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03746",
                            new Exception("Valor informado no financeiro para compensação maior que o valor da nota."));
				}
				// The amount is computed only when no compensation title exists yet: the balance
				// capped at VLRNOTA minus the titles of other companies and other partners.
				// Example: a note of 500, a balance of 600 and 100 in another company's title give
				// 400.
				if (somaValor.somaVlrDesdobTitCompensacao == 0.0D) {
					double vlrCredito = getValorCompensacao(cabVO);
					BigDecimal vlrCompensar = BigDecimal.valueOf(vlrCredito);
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
					if (vlrCredito > vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas - somaValor.somaVlrDesdobDeOutrosParceiros) {
						vlrCompensar = BigDecimal.valueOf(vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas - somaValor.somaVlrDesdobDeOutrosParceiros);
					}
					if (vlrCompensar.doubleValue() == 0.0D) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03747",
                                new Exception("Não foi encontrado nenhum título para compensar para a nota " + cabVO.asBigDecimal("NUNOTA") + "."));
					}
					boolean chamadoPelasCentrais = (boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
					if (chamadoPelasCentrais) {
						// Permission comes from the automatic-release property as text, else from
						// central.notas.pode.compensar, and is forced to "true" by the automatic
						// parameter. A null value means nobody has decided yet, so the prompt
						// element is returned.
						String compensarAutoLib = JapeSession.getProperty(JAPE_PROPERTY_COMPENSAR_AUTOMATICO) != null ? JapeSession.getProperty(JAPE_PROPERTY_COMPENSAR_AUTOMATICO).toString() : null;
						String strPodeCompensar = compensarAutoLib != null ? compensarAutoLib : (String) JapeSession.getProperty("central.notas.pode.compensar");
						if (compInfo.isCompensacaoAutomatico()) {
							strPodeCompensar = "true";
						}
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
						// NF-e and NFS-e notes are not registered here. Non-automatic
						// registrations also record the NUNOTA in TGFCAP.
						if ("true".equals(strPodeCompensar) && (!ComercialUtils.ehNFE(cabVO)) && (!ComercialUtils.ehNFSE(cabVO))) {
							registrarCompensacao(cabVO, vlrCompensar);
							if (!compInfo.isCompensacaoAutomatico()) {
								NativeSql insertTGFCAP = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
								insertTGFCAP.executeUpdate("INSERT INTO TGFCAP VALUES(?)", Arrays.asList(new BigDecimal[] { cabVO.asBigDecimal("NUNOTA") }));
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Compensates one note. Permission comes from central.notas.pode.compensar, the request's
	 * notasCompensar list, the automatic parameter or the automatic-release property. With
	 * permission and a TOP matching the movement direction, the amount is capped at VLRNOTA minus
	 * the titles of other companies. registrarCompensacao then creates the titles and
	 * compensarCreditoDebito settles them. Messages go to the barramento of the confirmation
	 * rules, or to a new one, and non-empty ones are copied to the report.
	 */
	public void processarCompensacao(DynamicVO cabVO, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos) throws Exception {
		BarramentoRegra.DadosBarramento barramento = null;
		try {
			// This flag is set for the whole run and reset to false in finally.
			JapeSession.putProperty("br.com.meldaria.compensacao.devolucao.credito.debito", true);
			setCabecalhoVO(cabVO);
			boolean podeCompensar = Boolean.valueOf((String) JapeSession.getProperty("central.notas.pode.compensar", "false")).booleanValue();
			boolean compensarAutomatico = (boolean) JapeSession.getProperty(JAPE_PROPERTY_COMPENSAR_AUTOMATICO, Boolean.FALSE);

			if (!podeCompensar) {
				Element notas;
				try {
					notas = ServiceContext.getCurrent().getRequestBody().getChild("notas");
				} catch (Exception e) {
					notas = null;
				}
				// Verifica se a nota está entre as notas a compensar da requisição
				if (notas != null) {
					Element notasCompensar = notas.getChild("notasCompensar");
					if (notasCompensar != null) {
						Iterator ite = notasCompensar.getChildren("nota").iterator();
						while (ite.hasNext()) {
							Element notaElement = (Element) ite.next();
							// Notes are matched by the nuNota attribute, and a missing attribute
							// reads as zero.
							if (cabVO.asBigDecimal("NUNOTA").equals(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"))) {
								podeCompensar = true;
								break;
							}
						}
					}
				}
			}
			if (!podeCompensar) {
				CompensacaoInfo compInfo = getCompensacaoInfo(cabVO.asString("TIPMOV"));
				if (compInfo.isCompensacaoAutomatico()) {
					podeCompensar = true;
				}
			}
			if ((podeCompensar) || (compensarAutomatico)) {
				BarramentoRegra barramentoRegra = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
				if (barramentoRegra != null)
					barramento = barramentoRegra.getDadosBarramento();
				if (barramento == null)
					barramento = new BarramentoRegra.DadosBarramento();
				DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
				if (!"P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1)) {
					carregarValidarTopsReceitaDespesa();
					SomaValor somaValor = getSomaValor(cabVO);
					double vlrCredito = getValorCompensacao(cabVO);
					BigDecimal vlrCompensar = BigDecimal.valueOf(vlrCredito);
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
					// Unlike validaIniciaCompensacao, this does not deduct titles of other
					// partners.
					if (vlrCredito > vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas) {
						vlrCompensar = BigDecimal.valueOf(vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas);
					}
					registrarCompensacao(cabVO, vlrCompensar);
					compensarCreditoDebito(cabVO, barramento);
				}
				if ((barramento.getMensagens().size() > 0) && (relatorioServicos != null)) {
					for (String msg : barramento.getMensagens()) {
						if (StringUtils.getEmptyAsNull(msg) != null) {
							relatorioServicos.addAviso(cabVO.asBigDecimal("NUNOTA"), msg);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors do not escape from here. Each is logged, reported, added to the barramento
			// and stored per NUNOTA in erros.compensacao.automatica for
			// enviarEmailErrosCompensacao. Only when rollback.without.exception is set is a
			// registered CanceledTransactionException thrown instead.
			String message = "Erro ao realizar a compensação da Nota Nro Único " + cabVO.asBigDecimal("NUNOTA") + " - " + e.getMessage();
			System.out.println(message);
			e.printStackTrace();
			if (relatorioServicos != null) {
				relatorioServicos.addAviso(cabVO.asBigDecimal("NUNOTA"), message);
			}
			if (barramento != null) {
				barramento.addMensagem(message);
			}

            HashMap<BigDecimal, String> errosCompensacao = (HashMap) JapeSession.getProperty("erros.compensacao.automatica", null);
			if (errosCompensacao == null) {
				errosCompensacao = new HashMap<>();
			}
			errosCompensacao.put(cabVO.asBigDecimal("NUNOTA"), e.getMessage());
			JapeSession.putProperty("erros.compensacao.automatica", errosCompensacao);

			if (JapeSession.getPropertyAsBoolean("rollback.without.exception", false)) {
                throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E03748", new JapeSession.CanceledTransactionException());
			} else {
				return;
			}
		} finally {
			JapeSession.putProperty("br.com.meldaria.compensacao.devolucao.credito.debito", false);
			// rollback.without.exception is reset after each note, so callers must set it again
			// for each call.
			JapeSession.putProperty("rollback.without.exception", false);
		}
	}

	private void setCabecalhoVO(DynamicVO cabVO) {
		cabecalhoVO = cabVO;
	}

	/**
	 * Per-company mode needs both the parameter and a note set by setCabecalhoVO; until then every
	 * query uses the single-company placeholders.
	 */
	private boolean isCompensarPorEmpresa() {
		return (paramCompensarTituloPorEmpresa) && (cabecalhoVO != null);
	}

	/**
	 * Reads the parameters on each call. Restriction to the note's company applies when the
	 * same-company or the partner special discount parameter is on, but never when
	 * per-company-of-titles mode is on.
	 */
	private static boolean isCompensarPorEmpresaDaNota() throws Exception {
		boolean compensarNaMesmaEmpresaNota = (boolean) MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulo.na.mesma.empresa");
		boolean usaDescontoEspecialPorParceiro = (boolean) MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
		boolean compensarTituloPorEmpresa = (boolean) MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulos.por.empresa.dos.titulos.da.nota");

		return !compensarTituloPorEmpresa && (compensarNaMesmaEmpresaNota || usaDescontoEspecialPorParceiro);
	}

	private static boolean isCompensarPorParceiroDaNota() throws Exception {
		return (boolean) MGECoreParameter.getParameterAsBoolean("com.compensacao.parceiro.nota");
	}

	/**
	 * SQLUtils.buildINClauseByValues inlines the companies as literals, so no parameters are
	 * bound; an empty list adds no restriction.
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
	 * For a note without NUNOTA, the header company is used. Otherwise the companies of all its
	 * titles are returned, repeated once per title, or the header company when the note has no
	 * titles. cabecalhoVO must be set.
	 */
	private Collection<BigDecimal> getEmpresas() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<BigDecimal> empresas = new ArrayList<>();
		if ((BigDecimal) cabecalhoVO.asBigDecimal("NUNOTA") == null) {
			empresas.add((BigDecimal) cabecalhoVO.asBigDecimal("CODEMP"));
		} else {
			Collection<DynamicVO> financeirosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabecalhoVO.asBigDecimal("NUNOTA") }));
			if (financeirosVO.size() > 0) {
				for (DynamicVO vo : financeirosVO) {
					empresas.add((BigDecimal) vo.asBigDecimal("CODEMP"));
				}
			} else {
				empresas.add((BigDecimal) cabecalhoVO.asBigDecimal("CODEMP"));
			}
		}
		return empresas;
	}

	/**
	 * Per company, the index is (original total − created total) / original total, so 300 and 50
	 * give 0.8333. Companies whose total truncates to zero with intValue, such as 0.50, get no
	 * index.
	 */
	private Map<BigDecimal, BigDecimal> getIndiceDeAjustePorEmpresa(Collection<DynamicVO> financeirosNotaOrig, Collection<DynamicVO> financeirosNotaComp) throws Exception {
		Map<BigDecimal, BigDecimal> indiceAjustePorEmpresa = new HashMap<>();
		if (isCompensarPorEmpresa()) {
			Map<BigDecimal, BigDecimal> valorTotalPorEmpresaoOrig = getTotalFinanceiroPorEmpresa(financeirosNotaOrig);
			Map<BigDecimal, BigDecimal> valorTotalPorEmpresaoComp = getTotalFinanceiroPorEmpresa(financeirosNotaComp);
			Iterator<?> ite = valorTotalPorEmpresaoOrig.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<BigDecimal, BigDecimal> entry = (Map.Entry) ite.next();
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
	 * Sums VLRDESDOB by CODEMP.
	 */
	private Map<BigDecimal, BigDecimal> getTotalFinanceiroPorEmpresa(Collection<DynamicVO> financeiros) throws Exception {
		Map<BigDecimal, BigDecimal> valorTotalPorEmpresao = new HashMap<>();
		for (DynamicVO vo : financeiros) {
			if (valorTotalPorEmpresao.containsKey(vo.asBigDecimal("CODEMP"))) {
				BigDecimal vlrDesdob = (BigDecimal) valorTotalPorEmpresao.get(vo.asBigDecimal("CODEMP"));
				valorTotalPorEmpresao.put((BigDecimal) vo.asBigDecimal("CODEMP"), vo.asBigDecimalOrZero("VLRDESDOB").add(vlrDesdob));
			} else {
				valorTotalPorEmpresao.put((BigDecimal) vo.asBigDecimal("CODEMP"), vo.asBigDecimalOrZero("VLRDESDOB"));
			}
		}
		return valorTotalPorEmpresao;
	}

	/**
	 * Groups entities by CODEMP, keeping the finder order within each company.
	 */
	private Map<BigDecimal, Collection<PersistentLocalEntity>> getFinanceirosEntityPorEmpresa(Collection<PersistentLocalEntity> financeiros) throws Exception {
		Map<BigDecimal, Collection<PersistentLocalEntity>> financeirosPorEmpresa = new HashMap<>();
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

	/*
	 * Soma os valores dos financeiros que não se refere a compensação de crédito e
	 * débito SomaVlrDesdobDeOutrasEmpresas: soma dos valores das duplicatas que
	 * tem uma empresa diferente da empresa da nota. SomaVlrDesdobDeOutrosParceiros:
	 * soma dos valores das duplicatas que tem um parceiro diferente do parceiro da
	 * nota.
	 */
	private SomaValor getSomaValor(DynamicVO cabVO) throws Exception {
		// Reads the titles linked to the note VO. Because of the else-if, a title counted as
		// another company's is not counted again as another partner's. With no titles, all sums
		// stay zero.
		SomaValor somaValor = new SomaValor();
		String tipMov = cabVO.asString("TIPMOV");
		Collection<DynamicVO> financeirosNota = cabVO.asCollection("Financeiro");
		if (CollectionUtils.isNotEmpty(financeirosNota)) {
			double somaVlrDesdob = 0.0D;
			double somaVlrDesdobDeOutrasEmpresas = 0.0D;
			double somaVlrDesdobDeOutrosParceiros = 0.0D;
			for (DynamicVO finVO : financeirosNota) {
				boolean ehTitCompensacao = finVO.asBigDecimal("CODTIPTIT").intValue() == getCodtipTitCompensacao(tipMov).intValue();
				boolean ehTitGNRE = paramCodTipoTituloGNRST.intValue() != 0 && finVO.asBigDecimal("CODTIPTIT").intValue() == paramCodTipoTituloGNRST.intValue();
				boolean ehEmpresaDiferenteDaNota = cabVO.asBigDecimalOrZero("CODEMP").compareTo(finVO.asBigDecimalOrZero("CODEMP")) != 0;
				boolean ehParceiroDiferenteDaNota = cabVO.asBigDecimalOrZero("CODPARC").compareTo(finVO.asBigDecimalOrZero("CODPARC")) != 0;

				if (ehTitCompensacao) {
					somaVlrDesdob += finVO.asDouble("VLRDESDOB");
				}

				// The other-company sum leaves out GNRE ST and compensation titles, and applies
				// only when compensation is restricted to the note's company.
				if ((ehEmpresaDiferenteDaNota) && (isCompensarPorEmpresaDaNota()) && (!ehTitGNRE) && (!ehTitCompensacao)) {
					somaVlrDesdobDeOutrasEmpresas += finVO.asDouble("VLRDESDOB");
				} else if ((ehParceiroDiferenteDaNota) && (isCompensarPorParceiroDaNota())) {
					somaVlrDesdobDeOutrosParceiros += finVO.asDouble("VLRDESDOB");
				}
			}
			somaValor.somaVlrDesdobTitCompensacao = somaVlrDesdob;
			somaValor.somaVlrDesdobDeOutrasEmpresas = somaVlrDesdobDeOutrasEmpresas;
			somaValor.somaVlrDesdobDeOutrosParceiros = somaVlrDesdobDeOutrosParceiros;
		}
		return somaValor;
	}

	/**
	 * Queues one e-mail per recipient with the compensation errors collected in the session.
	 * Whenever the method reaches its end, it clears the error map, including when no recipients
	 * are configured. Recipients may be separated by newline, comma or semicolon.
	 */
	public static void enviarEmailErrosCompensacao() throws Exception {
        String destinatarios = (String) MGECoreParameter.getParameter("mgecom.emails.erros.compensacao.automatica");
        HashMap<BigDecimal, String> errosPorNota = (HashMap) JapeSession.getProperty("erros.compensacao.automatica", null);
		if ((StringUtils.getEmptyAsNull(destinatarios) != null) && (errosPorNota != null) && (!errosPorNota.isEmpty())) {
			StringBuffer assunto = new StringBuffer("Erros na Compensação Automática (");
			assunto.append(TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday())));
			assunto.append(")");

			// The body is HTML with one line per note, giving its NUNOTA and message.
			StringBuffer mensagem = new StringBuffer("A compensação automática de algumas notas não foram executadas, segue abaixo os erros por nota:<br/><br/>\n\n");
			for (BigDecimal nota : errosPorNota.keySet()) {
				mensagem.append("Nota Nro. Único: ").append(nota).append(" - ERRO: ").append((String) errosPorNota.get(nota)).append("<br/>\n");
			}

			destinatarios = destinatarios.replaceAll("[\n,]", ";");
			final String[] emails = destinatarios.split(";");

			JapeSession.SessionHandle hnd = null;

			// Messages are queued in a session opened here, inside its own transaction. A failure
			// is printed and swallowed, and the session is closed in finally.
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						for (String mailDest : emails) {
							EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
							DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
							filaVO.setProperty("EMAIL", mailDest);
							filaVO.setProperty("CODCON", BigDecimal.ZERO);
							filaVO.setProperty("STATUS", "Pendente");
							filaVO.setProperty("TIPOENVIO", "E");
							// Each queued message allows three sending attempts.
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
	 * Due-date bucket: company, date (null leaves the template's DTVENC unchanged) and accumulated
	 * value.
	 */
	private static class ValorPorVencimento {
		private BigDecimal	codEmp			= null;
		private Timestamp	dtVencimento	= null;
		private BigDecimal	vlrLiquido		= BigDecimal.ZERO;
	}

	/**
	 * Per-company inputs for ajustarFinanceirosOrigemPorEmpresa; all maps are keyed by CODEMP.
	 */
	private static class AjustaFinanceiroPorEmpresaParam {
		private Map<BigDecimal, BigDecimal>					totalFinanceiroPorEmpresa;
		private Map<BigDecimal, BigDecimal>					valorCompensarPorEmpresa;
		private Map<BigDecimal, BigDecimal>					indiceAjustePorEmpresa;
		private Map<BigDecimal, Collection<PersistentLocalEntity>>	financeirosEntityPorEmpresa;
		private BigDecimal									codTipTitCompensacao;
		private EntityFacade								dwfFacade;
	}

	/**
	 * Inputs of one adjustment pass: the original total, the compensated amount and the scale
	 * index.
	 */
	private static class AjustaFinanceiroParam {
		private BigDecimal							vlrTotalFins;
		private BigDecimal							vlrCompensar;
		private BigDecimal							indiceAjuste;
		private BigDecimal							codTipTitCompensacao;
		private Collection<PersistentLocalEntity>	financeirosEntity;
		private EntityFacade						dwfFacade;
	}

	/**
	 * Distribution mode used by compensar.
	 */
	public enum TipoCompensacao {
		MANUAL, PROPORCIONAL
	}

	/**
	 * Sums of VLRDESDOB returned by getSomaValor, as doubles.
	 */
	private static class SomaValor {
		private double somaVlrDesdobTitCompensacao;
		private double somaVlrDesdobDeOutrasEmpresas;
		private double somaVlrDesdobDeOutrosParceiros;

		private SomaValor() {
		}
	}

	/**
	 * Computes the same net balance as getValorCompensacaoTotal, through a caller-supplied
	 * JdbcWrapper and a cached prepared statement. The statement key distinguishes only whether
	 * the type code is bound. The central certification filter is built once per session and kept
	 * in a session property.
	 */
	public static class ValorCompensacaoExecutor {
		JdbcWrapper	jdbc;
		/**
		 * The helper is constructed with the executor, so creating the executor needs a current
		 * authentication.
		 */
		CompensacaoDevolucaoHelper compHelper = new CompensacaoDevolucaoHelper();
		private static final String FILTRO_CENTRAL_CERTIFICACAO = "compensacao.devolucao.helper.filtro";
		public ValorCompensacaoExecutor(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
		}

		public BigDecimal getValorCompensacao(final DynamicVO cabVO, final int recDespesa) throws Exception {
			compHelper.setCabecalhoVO(cabVO);
			BigDecimal codTipTipCompensacao = compHelper.getCodtipTitCompensacao(cabVO.asString("TIPMOV"));
			final FinalWrapper<BigDecimal> vlrCompensacao = new FinalWrapper<>();
			String key = "CompensacaoDevolucao.valorCompensacao." + ((codTipTipCompensacao.intValue() != 0) ? "COM_TIP_TITULO" : "SEM_TIP_TITULO");
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append("   SUM(CASE WHEN FIN.RECDESP = -1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS DESPESA, ");
			sql.append("   SUM(CASE WHEN FIN.RECDESP = 1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS RECEITA ");
			sql.append(" FROM VGFFIN FIN ");
			sql.append(" WHERE ").append(compHelper.getWhereFinanceiroCompensacao("FIN", false, (codTipTipCompensacao.intValue() != 0)).toString());
			
			CentralCertificacaoUtils.FiltroCentral filtroCentral = (CentralCertificacaoUtils.FiltroCentral) JapeSession.getProperty(FILTRO_CENTRAL_CERTIFICACAO);
        	// containsKey tells a stored null apart from a missing entry, so a user without a
        	// filter does not rebuild it on each call.
        	if(filtroCentral == null && ! JapeSession.getProperties().containsKey(FILTRO_CENTRAL_CERTIFICACAO))
        		JapeSession.putProperty(FILTRO_CENTRAL_CERTIFICACAO, filtroCentral = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "FIN",
						((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID()));

			final CentralCertificacaoUtils.FiltroCentral filtro = filtroCentral;
			if (filtro != null) {
				sql.append(" AND ");
				sql.append(filtro.getWhere());
			}
			jdbc.doWithCachedStatement(key, sql.toString(), new Worker() {
				public void doWork(Object workContext) throws Exception {
					PreparedStatement pstm = (PreparedStatement) workContext;
					// Placeholders are bound in the order of the built clause, followed by the
					// filter's parameters.
					int paramIndex = 1;
					pstm.setBigDecimal(paramIndex++, cabVO.asBigDecimal("CODPARC"));
					if (codTipTipCompensacao.intValue() != 0)
						pstm.setBigDecimal(paramIndex++, codTipTipCompensacao);
					BigDecimal codEmp = CompensacaoDevolucaoHelper.getCodEmp(cabVO.asBigDecimal("CODEMP"));
					if (!compHelper.isCompensarPorEmpresa()) {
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
					// Uses the same sign rules as getValorCompensacaoTotal: mixed directions give
					// zero, a balance matching recDespesa gives zero, and otherwise its absolute
					// value is used.
					if (temReceita && temDespesa) {
						result = 0.0D;
					} else {
						if ((result < 0.0D && recDespesa == -1) || (result > 0.0D && recDespesa == 1)) {
							result = 0.0D;
						} else {
							result = Math.abs(result);
						}
					}
					// FinalWrapper carries the result out of the anonymous Worker, whose code
					// cannot assign an enclosing local variable.
					vlrCompensacao.setWrapperReference(BigDecimal.valueOf(result));
				}
			});
			return (BigDecimal) vlrCompensacao.getWrapperReference();
		}
	}

	/**
	 * Holds the warning text and value from getAvisoCompensacao; limpaAviso resets them to null
	 * and zero.
	 */
	public static class AvisoCreditoDebito {
		private BigDecimal	vlrCompensacao;
		private String		aviso;

		public BigDecimal getVlrCompensacao() {
			return vlrCompensacao;
		}

		public String getAviso() {
			return aviso;
		}

		public void limpaAviso() {
			this.aviso = null;
			this.vlrCompensacao = BigDecimal.ZERO;
		}
	}

	/**
	 * Flags from getCompensacaoInfo: whether to warn about a balance, and whether compensation is
	 * automatic.
	 */
	public static class CompensacaoInfo {
		private boolean	avisarCompensacao;
		/*
		 * Compensacao de crédito e débito automatica 
		 */
		private boolean	compensacaoAutomatico;

		public void setAvisarCompensacao(boolean avisarCompensacao) {
			this.avisarCompensacao = avisarCompensacao;
		}

		public boolean isAvisarCompensacao() {
			return avisarCompensacao;
		}

		public void setCompensacaoAutomatico(boolean compensacaoAutomatico) {
			this.compensacaoAutomatico = compensacaoAutomatico;
		}

		public boolean isCompensacaoAutomatico() {
			return compensacaoAutomatico;
		}
	}

}
