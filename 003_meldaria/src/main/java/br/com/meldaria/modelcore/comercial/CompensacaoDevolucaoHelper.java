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
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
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

	public enum TipoCompensacao {

		MANUAL, PROPORCIONAL

	}

	/**
	 * Division results that do not terminate are rounded to 64 digits instead of making
	 * BigDecimal.divide throw.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Same signs as RECDESP. Amounts are multiplied by RECDESP, so expenses become negative.
	 */
	private static final int DESPESA = -1;
	private static final int RECEITA = 1;
	/**
	 * Holds the String "true" to allow compensation. COMPENSAR_AUTOMATICO holds a Boolean.
	 */
	public static final String JAPE_PROPERTY_PODE_COMPENSAR = "central.notas.pode.compensar";
	public static final String JAPE_PROPERTY_COMPENSAR_AUTOMATICO = "liberacao.limites.compensar.automatico";

	private BigDecimal codigoUsuario;
	public BigDecimal numeroDevolucao;
	private BigDecimal topBaixaDespesa;
	private BigDecimal topBaixaReceita;
	private BigDecimal codTipTitCompCredito;
	private BigDecimal codTipTitCompDebito;
	private BigDecimal paramCodParcParaCompensacaoCodBarra;
	private boolean paramCompensarDebitoFornecedor;
	private boolean paramAvisarDebitoFornecedor;
	private boolean paramCompensarCreditoCliente;
	private boolean paramAvisarCreditoCliente;
	private boolean paramCompensarTituloPorEmpresa;
	private BigDecimal paramCodTipoTituloGNRST;
	/**
	 * Set by each entry point. Per-company mode depends on it.
	 */
	private DynamicVO cabecalhoVO;

	/**
	 * Takes the current user and reads all parameters. Any read failure becomes an
	 * IllegalStateException.
	 */
	public CompensacaoDevolucaoHelper() {
		this.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
		this.inicializarParametros();
	}

	private void inicializarParametros() {
		try {
			// Unset parameters become zero, which the queries treat as "no filter".
			paramCodParcParaCompensacaoCodBarra = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter("com.parceiro.para.compensacao.codbarras"));
			paramCompensarDebitoFornecedor = MGECoreParameter.getParameterAsBoolean("mge.com.compensacao.debito.automatica");
			paramAvisarDebitoFornecedor = MGECoreParameter.getParameterAsBoolean("com.usa.avisar.fornecedor.com.debito");
			paramCompensarCreditoCliente = MGECoreParameter.getParameterAsBoolean("mge.com.compensacao.credito.automatica");
			paramAvisarCreditoCliente = MGECoreParameter.getParameterAsBoolean("com.usa.avisar.cliente.com.credito");
			codTipTitCompDebito = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito"));
			codTipTitCompCredito = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));
			paramCompensarTituloPorEmpresa = MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulos.por.empresa.dos.titulos.da.nota");
			paramCodTipoTituloGNRST = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st"));
		} catch(Exception ex) {
			throw new IllegalStateException("Não foi possível inicializar os parâmetros para processamento do crédito/débito.");
		}
	}

	/**
	 * Writes off financeiroVO for valorBaixa without a bank movement and returns the generated
	 * pending number. topBaixaReceita and topBaixaDespesa must already be loaded. A recDesp other
	 * than 1 or -1 leaves the operation type as montaDadosBaixa set it. VLRDESC must not be null.
	 */
	public BigDecimal baixar(DynamicVO financeiroVO, BigDecimal valorBaixa, BigDecimal recDesp) throws Exception, MGEModelException {
		BaixaHelper helper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"), this.codigoUsuario);
		helper.setIncluirMovimentoBancario(false);

		DadosBaixa dadosBaixa = helper.montaDadosBaixa(TimeUtils.getNow(), false, false);

		final DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
		valoresBaixa.setVlrBaixa(valorBaixa.doubleValue());
		valoresBaixa.setVlrTotal(valorBaixa.doubleValue());
		valoresBaixa.setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").doubleValue());
		dadosBaixa.getDadosPendencia().setVlrTotal(valorBaixa.doubleValue());

		// Baixa parcial quando o valor da baixa é menor que o valor do desdobramento
		if (valorBaixa.compareTo(financeiroVO.asBigDecimal("VLRDESDOB")) < 0) {
			dadosBaixa.getDescisaoBaixa().setDescisao(4);
		} else {
			dadosBaixa.getDescisaoBaixa().setDescisao(1);
		}

		dadosBaixa.getDadosAdicionais().setNumeroDevolucao(this.numeroDevolucao);
		
		if(recDesp.intValue() == RECEITA) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(this.topBaixaReceita);
		} else if(recDesp.intValue() == DESPESA) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(this.topBaixaDespesa);
		}

		helper.baixar(dadosBaixa);

		return helper.getNumeroPendencia();
	}
	
	/***
	 * Indica se o usuario deve recebe aviso na area de mensagens quando confirma uma nota possuindo debito/credito. 
	 * Podendo abrir a tela manualmente ou deixando o sistema fazer a compensação automatica da nota.
	 * @param tipMov
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean getAvisarCompensacao(final String tipMov ) throws Exception{ 
		boolean avisarCompensacao = false;

		// Matching is by substring, so the one-letter codes V, C, P and O pass. A null tipMov
		// throws NullPointerException.
		if("V-C-P-O".indexOf(tipMov) > -1) {			
			// Se for Compra ou Devolucao Compra			
			if("O-C".indexOf(tipMov) > -1) {
				// Verifica se ha parametro para executar a Compensacao da nota automaticamente
				avisarCompensacao = (Boolean)MGECoreParameter.getParameter("mge.com.compensacao.debito.automatica");
				// Se nao tem o parametro anterior, verifica o parametro para avisar o usuario da compensacao
				if(!avisarCompensacao){ // se não executar automaticamente.
					avisarCompensacao = (Boolean)MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
				}
			} else { // Venda ou Devolucao Venda
				// Verifica se ha parametro para executar a Compensacao da nota automaticamente
				avisarCompensacao = (Boolean)MGECoreParameter.getParameter("mge.com.compensacao.credito.automatica");
				// Se nao tem o parametro anterior, verifica o parametro para avisar o usuario da compensacao
				if(!avisarCompensacao) { // se não executar automaticamente.
					avisarCompensacao = (Boolean)MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
				}
			}
		}

		return avisarCompensacao;
	}

	/**
	 * Efetua a compensação da devolução entre as pendências informadas. Ao final, retorna o valor baixado de cada pendência em um mapa.
	 * 
	 * @param devolucao: VO da cabeçalho da devolução (top com atualização financeira e tipo título de devolução).
	 * @param pendencias: Coleção de VOs das pendências que irão compensar a devolução
	 * @param tipoCompensacao: Tipo da compensação (MANUAL ou PROPORCIONAL à soma da devolução).
	 * @return: Mapa contendo o NUFIN das pendências que foram baixadas, junto do respectivo valor baixado
	 */
	public Map<BigDecimal, BigDecimal> compensar(DynamicVO devolucao, Collection<DynamicVO> pendencias, 
			TipoCompensacao tipoCompensacao) {

		Map<BigDecimal, BigDecimal> baixas = new HashMap<>();

		BigDecimal totalDevolucao = (devolucao.asBigDecimalOrZero("VLRLIQUIDO")
				.multiply(devolucao.asBigDecimal("RECDESP")));

		// Peso só necessário na compensação proporcional
		// Representa o multiplicador necessário para a soma de todas as pendências ser igual ao valor total da devolução.
		BigDecimal peso = null;
		if (tipoCompensacao == TipoCompensacao.PROPORCIONAL) {
			peso = this.calcularPeso(pendencias, totalDevolucao);
		}

		BigDecimal totalBaixado = BigDecimal.ZERO;
		// The comparison is signed, so a zero or negative totalDevolucao skips every pendência and
		// only the devolução entry is stored, with zero.
		for (Iterator<DynamicVO> ite = pendencias.iterator(); ite.hasNext() && totalBaixado.compareTo(totalDevolucao) < 0;) {
			DynamicVO pendencia = ite.next();

			BigDecimal vlrLiqPendencia = pendencia.asBigDecimalOrZero("VLRLIQUIDO")
					.multiply(pendencia.asBigDecimal("RECDESP"));

			BigDecimal valorBaixa;
			if (tipoCompensacao == TipoCompensacao.PROPORCIONAL) {
				// PROPORCIONAL scales every pendência by the same weight. Example: total 60 with
				// pendências 40 and 80 gives a weight of 0.5, so 20 and 40 are written off.
				valorBaixa = vlrLiqPendencia.multiply(peso, MATH_CTX);
			} else {
				// MANUAL caps the last pendência at what is still left. Example: total 100, 70
				// already written off, pendência 50: the residue is 50 - 30 = 20, so 30 is written
				// off.
				BigDecimal residuo = vlrLiqPendencia.subtract(totalDevolucao.subtract(totalBaixado));
				valorBaixa = (residuo.compareTo(BigDecimal.ZERO) > 0? vlrLiqPendencia.subtract(residuo) : vlrLiqPendencia);
			}
			// Each value is rounded on its own, so the sum can differ from totalDevolucao by
			// cents. The devolução entry records the actual sum.
			valorBaixa = BigDecimalUtil.getRounded(valorBaixa,2);

			// A repeated NUFIN overwrites its map entry, but its value is still added to
			// totalBaixado.
			baixas.put(pendencia.asBigDecimal("NUFIN"), valorBaixa);

			totalBaixado = totalBaixado.add(valorBaixa);
		}

		// Put last, so it overwrites an entry if a pendência has the same NUFIN.
		baixas.put(devolucao.asBigDecimal("NUFIN"), totalBaixado);
		return baixas;
	}
	
	public void compensarCreditoDebito(DynamicVO cabVO, BarramentoRegra.DadosBarramento barramento) throws Exception {
		// Marks the session as running a financial compensation. This method does not clear the
		// flag.
		JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", true);
		
		setCabecalhoVO(cabVO);
		// The operation types are loaded once per helper instance. processarCompensacao loads them
		// first, so they are reused here.
		if (topBaixaDespesa == null && topBaixaReceita == null) {
			this.carregarValidarTopsReceitaDespesa();
		}

		String tipMov = cabVO.asString("TIPMOV");
		
		BigDecimal codTipTitComp = getCodtipTitCompensacao(tipMov);
				
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// 1o Busco o titulo de debito/credito da nota
		StringBuffer strBuffer = null;
		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", 
				" this.NUNOTA = ? AND this.CODTIPTIT = ? AND this.PROVISAO = 'N'", new Object[] {cabVO.asBigDecimal("NUNOTA"), codTipTitComp}));
		if (!financeiros.isEmpty()) {
			// Se tiver titulo gerarado, logica para compensacao.
			DynamicVO finCompVO = (DynamicVO) financeiros.iterator().next().getValueObject();
			String nossoNum = finCompVO.asString("NOSSONUM");

			// 2o busco as baixas de todos os titulos do parceiro
			strBuffer = new StringBuffer();
			// In per-company mode the last two slots stay null, and the company filter comes from
			// buildINClausePorEmpresa instead.
			Object[] params = new Object[6];
			// Se o nosso numero estiver preenchido eu busco as todos os titulos de acordo com o nosso numero, nao pelo codigo do parceiro.
			if (StringUtils.getEmptyAsNull(nossoNum) == null) {
				strBuffer.append(" this.CODPARC = ? ");
				params[0] = cabVO.asBigDecimal("CODPARC");
			} else {
				strBuffer.append(" this.NOSSONUM = ?");
				params[0] = nossoNum;
			}
			strBuffer.append(" AND this.RECDESP = ? "); // Procura se tem um debito/credido do parceiro
			strBuffer.append(" AND this.DHBAIXA IS NULL "); // Se esta aberto ou nao
			strBuffer.append(" AND this.PROVISAO = 'N' "); // Procura se nao eh PROVISAO
			// A zero parameter disables the filter. Both slots carry the same value, so a
			// codTipTitComp of zero matches any title type.
			strBuffer.append(" AND (? = 0 OR this.CODTIPTIT = ?)"); // Procura se o codigo do titulo eh igual ao do parametro com.tipo.titulo.comp.credito ou com.tipo.titulo.comp.debito
			if (isCompensarPorEmpresa()) {
				strBuffer.append(buildINClausePorEmpresa("this.CODEMP"));
			} else {
				strBuffer.append(" AND (? = 0 OR this.CODEMP = ?)"); // Procura se a empresa eh igual ao getCodEmp(cabVO.asBigDecimal("CODEMP"))
			}

			// E counts with O and C here and in getCodtipTitCompensacao, but not in the "O-C"
			// checks that choose the warning wording.
			if("O-C-E".indexOf(tipMov) > -1) { // Caso compra ou devolucao de compra, se eh dedito.
				params[1] = BigDecimal.ONE;
			} else { // Neste caso as notas de venda/devolucao de venda sao tratados como CREDITO. NAO DEVE MUDAR.
				params[1] = BigDecimal.ONE.negate();
			}

			params[2] = codTipTitComp;
			params[3] = codTipTitComp;

			BigDecimal codEmp = getCodEmp(cabVO.asBigDecimal("CODEMP"));
			if (!isCompensarPorEmpresa()) {				
				params[4] = codEmp;
				params[5] = codEmp;
			}

			FinderWrapper finder = new FinderWrapper("Financeiro", strBuffer.toString(), params);


			// Se utilizar compensar por empresa ordena por empresa para poder usar os fins mais velhos de uma mesma empresa para compensar a NOTA.
			if (isCompensarPorEmpresa()) {
				// compensarFinanceiro consumes titles in this order, so the earliest due titles,
				// grouped by company, are used first.
				finder.setOrderBy("this.CODEMP, this.DTVENC, this.VLRDESDOB");
			} else {
				finder.setOrderBy("this.DTVENC");
			}

			Collection<PersistentLocalEntity> financeirosCompensacao = dwfEntityFacade.findByDynamicFinder(finder);

			// 3o descobrir se tem o valor do debito
			if (!financeirosCompensacao.isEmpty()) {
				// Agora tem debito/credito que ja ainda esta em aberto e eh da do cliente, entao sera feito a baixa
				
				// 3o.5 Buscar os titulos de compensacao em aberto da nota, ordenando por data de vencimento
				strBuffer = new StringBuffer();
				strBuffer.append(" this.NUNOTA = ? ");
				strBuffer.append(" AND this.PROVISAO = 'N' ");
				strBuffer.append(" AND this.DHBAIXA IS NULL ");
				strBuffer.append(" AND this.CODTIPTIT = ? ");
				if (isCompensarPorEmpresa()) {
					strBuffer.append(buildINClausePorEmpresa("this.CODEMP"));
				} else {
					strBuffer.append(" AND (? = 0 OR this.CODEMP = ?)");
				}

				Object[] paramsFinNota = new Object[4];

				paramsFinNota[0] = cabVO.asBigDecimal("NUNOTA");
				paramsFinNota[1] = codTipTitComp;			
				
				if (!isCompensarPorEmpresa()) {				
					paramsFinNota[2] = codEmp;
					paramsFinNota[3] = codEmp;	
				}
				
				FinderWrapper finderNota = new FinderWrapper("Financeiro", strBuffer.toString(), paramsFinNota);

				// Se utilizar compensar por empresa ordena por empresa para poder usar os fins mais velhos de uma mesma empresa para compensar a NOTA.
				if (isCompensarPorEmpresa()) {
					finderNota.setOrderBy("this.CODEMP, this.DTVENC, this.VLRDESDOB");
				} else {
					finderNota.setOrderBy("this.DTVENC");
				}

				Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(finderNota);

				if (!financeirosNota.isEmpty()) {

					// 4o compara se o valor da nota eh menor que o valor do debito/credito
					BigDecimal vlrNota = this.getVlrCompensacao(financeirosNota);
					BigDecimal vlrCompensacao = this.getVlrCompensacao(financeirosCompensacao);

					// Aborts before any write-off when the note's compensation titles exceed the
					// partner's open ones. Both sides are signed by RECDESP and compared as
					// double.
					if (vlrNota.doubleValue() > vlrCompensacao.doubleValue()) {
						barramento.addMensagem(String.format("O valor registrado para compensação é maior que o valor do %s.\nA compensação não será efetuada.", "O-C-E".indexOf(tipMov) > -1? "Débito" : "Crédito"));
						return;
					}

					// 5o Com os financeiros da nota, para cada financeiro do debito/credito, vou fazer a baixa e abater o valor do financeiro da nota.
					// Os financeiros podem se desdobrarem uns nos outros. Ou seja, vou desmembrar o debito/credito em mais debitos/creditos ate que o valor seja zerado.
					for(PersistentLocalEntity persistentFin : financeirosNota) {
						DynamicVO finNotaVO = (DynamicVO) persistentFin.getValueObject();

						BigDecimal vlrNotaFinanceiro = getVlrLiquido(finNotaVO);

						// 5.1 Usa o numero unico da nota (negativo) como numero de devolucao das baixas
						numeroDevolucao = cabVO.asBigDecimal("NUNOTA").negate();
						// compensarFinanceiro removes every title it touches from
						// financeirosCompensacao, including one it only split. The next note title
						// therefore continues with the titles not yet used, and the residual of a
						// split title is not reused in this run.
						this.compensarFinanceiro(vlrNotaFinanceiro, financeirosCompensacao);

						// The note's own title is written off in full after its share has been
						// taken from the partner's titles.
						this.baixar(finNotaVO, vlrNotaFinanceiro, finNotaVO.asBigDecimal("RECDESP"));
					}

					// 9o Mensagem para o usuario
					barramento.addMensagem(String.format("Compensação realizada com sucesso! (Nota Nro. Único: %s)", cabVO.asBigDecimal("NUNOTA")));
					barramento.addMensagem(getAvisoCreditoDebito(cabVO));
				}
			}
		}
	}

	/**
	 * Walks the compensation titles in finder order until their accumulated value reaches vlrNota.
	 * Example: vlrNota 100 with titles 60 and 70. The 60 is written off whole. The 70 gives
	 * vlrBaixa 70 - (130 - 100) = 40, so a written-off copy of 40 is created and the original is
	 * reduced to a residual of 30.
	 */
	private void compensarFinanceiro(BigDecimal vlrNota, Collection<PersistentLocalEntity> financeirosCompensacao) throws Exception {
		// 5o.1 Para cada financeiro, tem que fazer algumas operacoes
		// Pegar o valor liquido do financeiro
		// 		acumular os valores e ver se eh maior que o valor da nota (usando o vlrNota do financeiro)
		//			se for menor
		//				desdobrar o financeiro.
		//			se for maior
		//				refazer o valor e baixar o financeiro com o ajuste necessario
		//		tirar o vlrNota do financeiro do valor da nota

		BigDecimal somaVlrBaixa = BigDecimal.ZERO;
		for(Iterator<?> ite = financeirosCompensacao.iterator(); ite.hasNext(); ) {
			// The check runs before next(), so once the sum reaches vlrNota no further title is
			// taken or removed. Comparisons are done in double.
			if(vlrNota.doubleValue() > somaVlrBaixa.doubleValue()) {
				PersistentLocalEntity financeiroPersistent = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
				BigDecimal vlrLiquido = this.getVlrLiquido(finVO);
				BigDecimal vlrResiduo = BigDecimal.ZERO;
				BigDecimal vlrBaixa = vlrLiquido;

				somaVlrBaixa = somaVlrBaixa.add(vlrBaixa);

				if(vlrNota.doubleValue() < somaVlrBaixa.doubleValue()) {
					vlrBaixa = vlrBaixa.subtract(somaVlrBaixa.subtract(vlrNota));
				}

				vlrResiduo = vlrLiquido.subtract(vlrBaixa);

				if(vlrResiduo.doubleValue() > 0) {
					DynamicVO newFinVO = this.gerarFinanceiroBaixado(finVO, vlrBaixa);
					BigDecimal vlrVendor = (newFinVO == null? BigDecimal.ZERO : newFinVO.asBigDecimalOrZero("VLRVENDOR"));
					this.alterarFinanceiro(financeiroPersistent, vlrResiduo, vlrVendor);
				} else {
					this.baixar(finVO, vlrBaixa, finVO.asBigDecimal("RECDESP"));
				}

				ite.remove();
			} else {
				break;
			}
		}
	}

	/**
	 * Creates a copy of the title already written off for vlrBaixa and returns it. It returns null
	 * and writes nothing when vlrBaixa is zero.
	 */
	public DynamicVO gerarFinanceiroBaixado(DynamicVO finBaseVO, BigDecimal vlrBaixa) throws Exception {
		if(vlrBaixa.doubleValue() != 0) {
			int recDesp = finBaseVO.asInt("RECDESP");
			BigDecimal codTop;
			// Any RECDESP other than 1 uses the expense operation type.
			if(recDesp == RECEITA) {
				codTop = topBaixaReceita;
			} else {
				codTop = topBaixaDespesa;
			}

			DynamicVO newFinVO = ComercialUtils.duplicar("Financeiro", finBaseVO);

			// With the key and NUFIN cleared, createEntity inserts a new title with a new number.
			newFinVO.setPrimaryKey(null); // CONSIDERE COMO INCLUSAO
			newFinVO.setProperty("NUFIN", null);
			if(newFinVO.asBigDecimalOrZero("VLRVENDOR").doubleValue() == 0) {
				newFinVO.setProperty("VLRDESDOB", vlrBaixa);
			} else {
				// Splits vlrBaixa so the vendor part keeps the title's original
				// VLRVENDOR/VLRDESDOB ratio. Example: vendor 10 on desdob 100 gives a ratio of
				// 0.1. A vlrBaixa of 55 then gives vendor 55 - 55/1.1 = 5 and desdob 50. A zero
				// VLRDESDOB with a nonzero vendor makes divide throw.
				BigDecimal proporcaoVlr = newFinVO.asBigDecimalOrZero("VLRVENDOR").divide(newFinVO.asBigDecimalOrZero("VLRDESDOB"), MATH_CTX);
				newFinVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrBaixa.subtract(vlrBaixa.divide(BigDecimal.ONE.add(proporcaoVlr), MATH_CTX)),2));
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
			// getVlrDesdob reads the VLRVENDOR and VLRDESDOB just set above, so those lines must
			// stay before this call.
			newFinVO.setProperty("VLRDESDOB", this.getVlrDesdob(newFinVO, vlrBaixa));

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentFin = dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);

			// Reloaded from the entity to get the generated NUFIN used below.
			newFinVO = (DynamicVO) persistentFin.getValueObject();

			CaixaHelper.gravarMovimentoCaixa(newFinVO.asBigDecimal("NUFIN"), newFinVO.asBigDecimal("RECDESP"), BigDecimal.ZERO, "F", newFinVO.asBigDecimalOrZero("VLRBAIXA"), codigoUsuario);
			// Copies the accounting integration rows of the origin title to the new one with value
			// 0.
			this.gravarIntegracaoContabFin(newFinVO.asBigDecimal("NUFIN"), finBaseVO.asBigDecimal("NUFIN"));
			return newFinVO;
		}

		return null;
	}

	/**
	 * Copies the TCBINT rows of origin 1 or F from nuFinOrigem to nuFinDestino with VLRLANC 0. No
	 * matching rows means nothing is inserted. It uses its own JDBC session, closed even on error.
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
	 * Net desdob for a written-off copy. Example with no vendor: a vlrBaixa of 100, a type-1 fine
	 * of 2 and a discount of 3 give 100 - 2 + 3 = 101.
	 */
	private BigDecimal getVlrDesdob(DynamicVO finVO, BigDecimal vlrBaixa) {
		BigDecimal result = null;
		if(finVO.asDouble("VLRVENDOR") == 0) {
			result = vlrBaixa;
		} else {
			finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrBaixa.doubleValue() - 
																		(vlrBaixa.doubleValue() / (1 + (finVO.asDouble("VLRVENDOR") / finVO.asDouble("VLRDESDOB")))),2));			
			result = vlrBaixa.subtract(finVO.asBigDecimalOrZero("VLRVENDOR"));
		}
		if("1".equals(finVO.asString("TIPMULTA"))) {
			result = result.subtract(finVO.asBigDecimalOrZero("VLRMULTA"));
		}
		if("1".equals(finVO.asString("TIPJURO"))) {
			result = result.subtract(finVO.asBigDecimalOrZero("VLRJURO"));
		}
		result = result.subtract(finVO.asBigDecimalOrZero("DESPCART"));
		result = result.subtract(finVO.asBigDecimalOrZero("VLRVENDOR"));
		result = result.add(finVO.asBigDecimalOrZero("VLRDESC"));

		if("S".equals(finVO.asString("IRFRETIDO"))) {
			result = result.add(finVO.asBigDecimalOrZero("VLRIRF"));
		}

		if("S".equals(finVO.asString("ISSRETIDO"))) {
			result = result.add(finVO.asBigDecimalOrZero("VLRISS"));
		}

		if("S".equals(finVO.asString("INSSRETIDO"))) {
			result = result.add(finVO.asBigDecimalOrZero("VLRINSS"));
		}
		result = result.add(finVO.asBigDecimalOrZero("CARTAODESC"));

		return result;
	}

	/**
	 * Keeps the unpaid remainder on the original title. Example: vendor 10, residual 45 and 5
	 * moved to the copy give VLRDESDOB 45 - 10 + 5 = 40 and VLRVENDOR 5. Clearing NUDEV and the
	 * adjustment fields leaves the remainder with only principal and the vendor part.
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

	public BigDecimal getVlrCompensacao(Collection<PersistentLocalEntity> financeiros) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		for(PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();

			result = result.add(this.getVlrLiquido(finVO));
		}
		return result;
	}

	/**
	 * Signs VLRLIQUIDO by RECDESP and adds CARTAODESC unsigned. Example: 100 with RECDESP -1 and
	 * card 3 gives -97. A null RECDESP throws NullPointerException.
	 */
	public BigDecimal getVlrLiquido(DynamicVO finVO) {
		return finVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(finVO.asBigDecimal("RECDESP")).add(finVO.asBigDecimalOrZero("CARTAODESC"));
	}

	public double getValorCompensacao(DynamicVO cabVO) throws Exception {
		// Searches titles of the opposite nature: ATUALFIN 1 gives RECDESP -1.
		BigDecimal recDesp = cabVO.asBigDecimalOrZero("TipoOperacao.ATUALFIN").multiply(BigDecimal.ONE.negate());

		Collection<PersistentLocalEntity> financeiros = this.getFinanceirosCompensacao(cabVO, recDesp);

		return this.getVlrCompensacao(financeiros).doubleValue();
	}

	private Collection<PersistentLocalEntity> getFinanceirosCompensacao(DynamicVO cabVO, BigDecimal recDesp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
		String tipMov = cabVO.asString("TIPMOV");
		BigDecimal codEmp = getCodEmp(cabVO.asBigDecimal("CODEMP"));
		BigDecimal codTipTitComp = getCodtipTitCompensacao(tipMov);
		
		// The order must match the placeholders of getWhereFinanceiroCompensacao: CODPARC,
		// RECDESP, then optional CODTIPTIT, then CODEMP twice.
		Collection<Object> params = new ArrayList<>();
		params.add(codParc);
		params.add(recDesp);

		if (codTipTitComp.intValue() != 0) {
			params.add(codTipTitComp);
		}

		if (!isCompensarPorEmpresa()) {
			params.add(codEmp);
			params.add(codEmp);
		}
		
		FinderWrapper finder = new FinderWrapper("Financeiro", getWhereFinanceiroCompensacao(null, true, (codTipTitComp.intValue() != 0)).toString(), params.toArray());
		if (isCompensarPorEmpresa()) {
			finder.setOrderBy("this.CODEMP, this.DTVENC, this.VLRDESDOB");
		} else {
			finder.setOrderBy("this.DTVENC");
		}

		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finder);

		return financeiros;
	}

	/**
	 * Cria a condição WHERE para obter os títulos para compensação da nota.<br>
	 * Eventualmente pode-se desejar utilizar em uma query nativa.
	 *
	 * @param alias: alias que substitui "this", ou null para manter "this"
	 * @param utilizaRecDesp
	 * @param utilizaTipTitulo
	 * @return
	 * @throws Exception
	 */
	private StringBuffer getWhereFinanceiroCompensacao(String alias, boolean utilizaRecDesp, boolean utilizaTipTitulo) throws Exception {

		// Placeholder order is CODPARC, optional RECDESP, optional CODTIPTIT, then two CODEMP
		// slots when not in per-company mode. Every caller binds in this order.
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

		// Para substituir o alias em uma query nativa
		if (alias != null) {
			StringUtils.replaceString("this", alias, where, true);
		}
		return where;
	}

	/**
	 * Creates the note's compensation titles for vlrCompensar, grouped by due date and company,
	 * then reduces the original titles by the same share. It throws when the note has no titles
	 * for the partner.
	 */
	public void registrarCompensacao(DynamicVO cabVO, BigDecimal vlrCompensar) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		BigDecimal codTipTitCompensacao = getCodtipTitCompensacao(cabVO.asString("TIPMOV"));

		// Financeiros originais da nota e financeiros criados para a compensação
		Collection<DynamicVO> financeirosNotaOrig = new ArrayList<>();
		Collection<DynamicVO> financeirosCriadosParaCompensacao = new ArrayList<>();

		FinderWrapper finder = null;
		StringBuffer sqlFinder = new StringBuffer();
		Collection<Object> parameters = new ArrayList<>();

		// Busco todos os titulos da nota do cliente
		sqlFinder.append(" this.NUNOTA = ? AND this.CODPARC = ? ");
		parameters.add(nuNota);
		parameters.add(codParc);

		// se difente de Zero não trás os GNRE
		if (paramCodTipoTituloGNRST.intValue() != 0) {
			// Appended only when the GNRE type is nonzero, so the "? = 0" branch is always false
			// here. It just keeps the two-slot form.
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
		if(financeiros.isEmpty()){
			throw new Exception(String.format("Não foi encontrado nenhum título para o parceiro %s na nota de número único %s.", codParc, nuNota));
		}

		DynamicVO finanDuplicar = null;
		BigDecimal vlrTotalFins = BigDecimal.ZERO;

		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			final DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			vlrTotalFins = vlrTotalFins.add(finVO.asBigDecimalOrZero("VLRDESDOB")); // Somo todos os valores do desdobramento de financeiros-->financeirosNota
			// financeiros is non-empty here because of the check above, so the template is always
			// the last note title found.
			finanDuplicar = finVO; // Pego o último financeiro para duplicar as configurações.
			financeirosNotaOrig.add(finVO);
		}	


		finanDuplicar = ComercialUtils.duplicar("Financeiro", (finanDuplicar == null? (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro") : finanDuplicar));

		Map<String, ValorPorVencimento> mapValoresPorDtVenc = new HashMap<>();
		Map<BigDecimal, BigDecimal> valorCompesarPorEmpresa = new HashMap<>();
		if (isCompensarPorEmpresa()) {
			valorCompesarPorEmpresa = this.getTotalFinanceiroPorEmpresa(financeirosNotaOrig);
		} else {
			// Without per-company mode the whole value sits under key ZERO, which
			// getValoresPorVencimento reads.
			valorCompesarPorEmpresa.put(BigDecimal.ZERO, vlrCompensar);
		}

		mapValoresPorDtVenc = this.getValoresPorVencimento(cabVO, valorCompesarPorEmpresa);

		valorCompesarPorEmpresa.clear();		
		// Gravo o débito/crédito.
		Iterator<Map.Entry<String, ValorPorVencimento>> dadosPorVencimento =  mapValoresPorDtVenc.entrySet().iterator();
		while(dadosPorVencimento.hasNext()){
			Map.Entry<String, ValorPorVencimento> entry = dadosPorVencimento.next();
			ValorPorVencimento valorPorVencimento = entry.getValue();

			// Para cada Debito/Credito devemos sempre setar a PrimaryKey do Financeiro para nulo
			finanDuplicar.setPrimaryKey(null);
			finanDuplicar.setProperty("NUFIN", null);
			finanDuplicar.setProperty("NUNOTA", nuNota);
			finanDuplicar.setProperty("DESDOBRAMENTO", "0");
			if (codTipTitCompensacao.intValue() != 0) {// Se tiver tipo de título de compensação, uso-o no financeiro
				finanDuplicar.setProperty("CODTIPTIT", codTipTitCompensacao);
				finanDuplicar.setProperty("CARTAODESC", BigDecimal.ZERO);
			}
			finanDuplicar.setProperty("DTVENC", valorPorVencimento.dtVencimento);
			finanDuplicar.setProperty("DTVENCINIC", valorPorVencimento.dtVencimento);
			finanDuplicar.setProperty("VLRDESDOB", valorPorVencimento.vlrLiquido);
			finanDuplicar.setProperty("NOSSONUM", null);

			DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(AuthenticationInfo.getCurrent().getUserID());

			if (caixaVO != null) {
				finanDuplicar.setProperty("CODCTABCOINT", caixaVO.asBigDecimal("CODCTABCOINT"));
			}

			if (isCompensarPorEmpresa()) {
				finanDuplicar.setProperty("CODEMP", valorPorVencimento.codEmp);

				if(valorCompesarPorEmpresa.containsKey(valorPorVencimento.codEmp)){
					BigDecimal vlrLiquido = valorCompesarPorEmpresa.get(valorPorVencimento.codEmp);
					valorCompesarPorEmpresa.put(valorPorVencimento.codEmp, vlrLiquido.add(valorPorVencimento.vlrLiquido));
				} else {
					valorCompesarPorEmpresa.put(valorPorVencimento.codEmp, valorPorVencimento.vlrLiquido);
				}
			}

			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finanDuplicar);

			if (isCompensarPorEmpresa()) {
				// Reads NUFIN from the VO just passed to createEntity to reload the stored title
				// for the per-company index.
				financeirosCriadosParaCompensacao.add((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] {finanDuplicar.asBigDecimal("NUFIN")} ));
			}
		}

		if(isCompensarPorEmpresa()){
			Map<BigDecimal, BigDecimal> indiceAjustePorEmpresa = this.getIndiceDeAjustePorEmpresa(financeirosNotaOrig, financeirosCriadosParaCompensacao);
			AjustaFinanceiroPorEmpresaParam param = new AjustaFinanceiroPorEmpresaParam();
			param.codTipTitCompensacao = codTipTitCompensacao;
			param.dwfFacade = dwfEntityFacade;
			param.financeirosEntityPorEmpresa = this.getFinanceirosEntityPorEmpresa(financeiros);
			param.indiceAjustePorEmpresa = indiceAjustePorEmpresa;			
			param.totalFinanceiroPorEmpresa = this.getTotalFinanceiroPorEmpresa(financeirosNotaOrig);
			param.valorCompensarPorEmpresa = valorCompesarPorEmpresa;			
			ajustarFinanceirosOrigemPorEmpresa(param);
		} else {
			// Share of the original titles that remains after compensation. Example: titles
			// totalling 1000 with 200 to compensate give an index of 0.8, so each original title
			// is multiplied by 0.8. A zero vlrTotalFins makes divide throw ArithmeticException.
			BigDecimal indiceAjuste = (vlrTotalFins.subtract(vlrCompensar)).divide(vlrTotalFins, MATH_CTX);
			AjustaFinanceiroParam param = new AjustaFinanceiroParam();
			param.codTipTitCompensacao = codTipTitCompensacao;
			param.dwfFacade = dwfEntityFacade;
			param.financeirosEntity = financeiros;
			param.indiceAjuste = indiceAjuste;
			param.vlrCompensar = vlrCompensar;
			param.vlrTotalFins = vlrTotalFins;
			ajustarFinanceirosOrigem(param);
		}		
	}

	/**
	 * Scales each non-compensation title by the index. Titles that round to zero are removed, and
	 * the rounding difference goes to the smallest title.
	 */
	private void ajustarFinanceirosOrigem(AjustaFinanceiroParam param) throws Exception {
		BigDecimal vlrTotalFins = param.vlrTotalFins;
		BigDecimal vlrCompensar = param.vlrCompensar;
		BigDecimal indiceAjuste = param.indiceAjuste;
		BigDecimal codTipTitCompensacao = param.codTipTitCompensacao;	
		Collection<PersistentLocalEntity> financeiros =  param.financeirosEntity;
		EntityFacade dwfEntityFacade = param.dwfFacade;
		
		BigDecimal valorFinal = BigDecimal.ZERO;
		BigDecimal menorValor = BigDecimal.ZERO;
		BigDecimal nuFinMenorValor = BigDecimal.ONE.negate();	
		BigDecimal valorDesdob = BigDecimal.ZERO;
		BigDecimal dobTaxa = BigDecimal.ZERO;
		// Aplica o indice de ajuste.
		for (PersistentLocalEntity financeiroPersistent : financeiros) {
			final DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			// Titles of the compensation type are skipped but still count in vlrTotalFins. When
			// codTipTitCompensacao is zero, titles of type 0 are skipped.
			if (finVO.asInt("CODTIPTIT") != codTipTitCompensacao.intValue()) { // Despreza os titulos com o tipo de titulo de compensacao.

				valorDesdob = BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(indiceAjuste),2);

				// A menorValor of zero means no title has been picked yet.
				if (menorValor.doubleValue() == 0 || valorDesdob.doubleValue() < menorValor.doubleValue()) {
					menorValor = valorDesdob;
					nuFinMenorValor = finVO.asBigDecimal("NUFIN");
				}

				if (valorDesdob.doubleValue() == 0) {
					financeiroPersistent.remove();
				} else {
					finVO.setProperty("VLRDESDOB", valorDesdob);
					
					if (finVO.asDouble("CARTAODESC") == 0) {
						// Se não tem calculo para a taxa do cartao utilizo zero, não tira a taxa!
						if (nuFinMenorValor.intValue() == finVO.asInt("NUFIN")) {
							dobTaxa = BigDecimal.ZERO;
						}
					} else {
						DynamicVO tipoTitulo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", finVO.asBigDecimal("CODTIPTIT"));
						// Recomputes the card discount on the new value. Example: 200 at a rate of
						// 2.5 gives 5.00.
						finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(tipoTitulo.asBigDecimalOrZero("CARTAOTAXA").divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)),2));
						if (nuFinMenorValor.intValue() == finVO.asInt("NUFIN")) {
							dobTaxa = tipoTitulo.asBigDecimalOrZero("CARTAOTAXA");
						}
					}					
					
					financeiroPersistent.setValueObject((EntityVO) finVO);
				}
				valorFinal = valorFinal.add(valorDesdob);
			}
		}
		// Necessario pois os valores deve bater com o valor da NOTA no final das contas, soma o valor do saldo no menor titulo.
		if (valorFinal.doubleValue() != vlrTotalFins.doubleValue() - vlrCompensar.doubleValue()) {
			BigDecimal vlrResiduo = vlrTotalFins.subtract(vlrCompensar).subtract(valorFinal);

			PersistentLocalEntity financeiroPersistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFinMenorValor);
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			finVO.setProperty("VLRDESDOB", menorValor.add(vlrResiduo));
			// dobTaxa is the card rate of the smallest title. It is zero when that title had no
			// CARTAODESC, and then its card discount becomes zero.
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").multiply(dobTaxa).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX),2));
			financeiroPersistent.setValueObject((EntityVO) finVO);
		}
	}
	
	/**
	 * Companies without a value to compensate keep their titles unchanged.
	 */
	private void ajustarFinanceirosOrigemPorEmpresa(AjustaFinanceiroPorEmpresaParam param) throws Exception {
		for(Map.Entry<BigDecimal,Collection<PersistentLocalEntity>> entry : param.financeirosEntityPorEmpresa.entrySet()){
			BigDecimal codEmp = entry.getKey();
			Collection<PersistentLocalEntity> financeiros = entry.getValue();

			AjustaFinanceiroParam paramFin = new AjustaFinanceiroParam();
			paramFin.codTipTitCompensacao = param.codTipTitCompensacao;
			paramFin.dwfFacade = param.dwfFacade;
			paramFin.financeirosEntity = financeiros;
			paramFin.indiceAjuste = param.indiceAjustePorEmpresa.get(codEmp);
			paramFin.vlrCompensar = param.valorCompensarPorEmpresa.get(codEmp);
			paramFin.vlrTotalFins = param.totalFinanceiroPorEmpresa.get(codEmp);
			if(paramFin.vlrCompensar != null){
				this.ajustarFinanceirosOrigem(paramFin);
			}
		}
	}

	private Map<String, ValorPorVencimento> getValoresPorVencimento(DynamicVO cabVO , Map<BigDecimal, BigDecimal> valorCompesarPorEmpresa) throws Exception {
		// LinkedHashMap keeps the first-seen order, which follows the finder's due-date order, so
		// titles are created in that order.
		Map<String, ValorPorVencimento> mapValoresPorDtVenc = new LinkedHashMap<>();
		BigDecimal recDesp = cabVO.asBigDecimalOrZero("TipoOperacao.ATUALFIN").multiply(BigDecimal.ONE.negate());
		Collection<PersistentLocalEntity> financeiros = this.getFinanceirosCompensacao(cabVO, recDesp);
		BigDecimal valorCompensar = isCompensarPorEmpresa()  ? BigDecimal.ZERO : valorCompesarPorEmpresa.get(BigDecimal.ZERO);


		for(PersistentLocalEntity financeiroPersistent : financeiros) {
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			
			if (isCompensarPorEmpresa()) {
				// Expects every company returned by the finder to have an entry. A missing key
				// returns null and doubleValue throws NullPointerException.
				valorCompensar  = valorCompesarPorEmpresa.get(finVO.asBigDecimal("CODEMP"));	
				if(valorCompensar.doubleValue() <= 0){
					continue;
				}
			} else if (valorCompensar.doubleValue() <= 0) {
				// Without per-company mode the walk stops once the single total is used up. Per
				// company it continues, because other companies may still have value left.
				break;
			}						

			Timestamp dtVencto = finVO.asTimestamp("DTVENC");
			BigDecimal codEmp = finVO.asBigDecimalOrZero("CODEMP");
			BigDecimal vlrLiq = finVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(finVO.asBigDecimal("RECDESP"));

			// Caps each title at what remains. Example: 150 to compensate over titles of 100 due
			// on the 10th and 80 due on the 20th gives 100 on the 10th and 50 on the 20th.
			if(vlrLiq.doubleValue() > valorCompensar.doubleValue()){
				vlrLiq = valorCompensar;
			}

			// When getDifference is negative, DTNEG is used as the due date instead of DTVENC.
			if (TimeUtils.getDifference(dtVencto, finVO.asTimestamp("DTNEG"), false) < 0) {
				dtVencto = finVO.asTimestamp("DTNEG");
			}

			String chave = null;
			if (isCompensarPorEmpresa()) {
				chave = new StringBuilder(String.valueOf(codEmp)).append("/").append(String.valueOf(dtVencto)).toString();
			} else {
				chave = String.valueOf(dtVencto);
			}

			if(mapValoresPorDtVenc.containsKey(chave)){
				ValorPorVencimento valorPorVencimento = mapValoresPorDtVenc.get(chave);
				valorPorVencimento.vlrLiquido = valorPorVencimento.vlrLiquido.add(vlrLiq);
			} else {
				ValorPorVencimento valorPorVencimento = new ValorPorVencimento();
				valorPorVencimento.codEmp   = codEmp;
				valorPorVencimento.dtVencimento = dtVencto;
				valorPorVencimento.vlrLiquido  = vlrLiq;
				mapValoresPorDtVenc.put(chave, valorPorVencimento);
			}


			valorCompensar = valorCompensar.subtract(vlrLiq);

			if (isCompensarPorEmpresa()) {
				// Writes the remaining value back into the caller's map. registrarCompensacao
				// clears that map afterwards and reuses it to total what was created.
				valorCompesarPorEmpresa.put(finVO.asBigDecimal("CODEMP"), valorCompensar);
			}
		}
		return mapValoresPorDtVenc;
	}

	/**
	 * Zero disables the "? = 0 OR CODEMP = ?" filter. The note's company is used only in
	 * same-company mode.
	 */
	static BigDecimal getCodEmp(BigDecimal codEmp) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		if (isCompensarPorEmpresaDaNota()) {
			result = codEmp;
		}

		return result;
	}

	public BigDecimal getCodtipTitCompensacao(String tipMov) throws Exception {
		BigDecimal codTipTitComp = BigDecimal.ZERO;

		if("O-C-E".indexOf(tipMov) > -1) {
			codTipTitComp = codTipTitCompDebito;
		} else { // Vendas e devolução de compra.
			codTipTitComp = codTipTitCompCredito;
		}

		return codTipTitComp;
	}

	public static String getAvisoCreditoDebito(DynamicVO cabVO) throws Exception {

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		String result = null;

		String tipMov = cabVO.asString("TIPMOV");
		boolean avisarCompensacao =getAvisarCompensacao(tipMov);
		BigDecimal codParcCompCodbarra =BigDecimalUtil.getValueOrZero(
				(BigDecimal) MGECoreParameter.getParameter("com.parceiro.para.compensacao.codbarras"));
		if (avisarCompensacao && parceiroVO.asInt("CODPARC") != codParcCompCodbarra.intValue() && !"L".equals(cabVO.asString("STATUSNOTA"))) {
			// ATUALFIN must be 1 for V and P and -1 for the rest, and TIPATUALFIN must not be P.
			if (!"P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1)) {
				final int atualFin = topVO.asInt("ATUALFIN");
				// A new helper reads the parameters again.
				CompensacaoDevolucaoHelper helper = new  CompensacaoDevolucaoHelper();
				helper.setCabecalhoVO(cabVO);
				double vlrCompensacaoTotal = helper.getValorCompensacaoTotal(cabVO, atualFin);

				if (vlrCompensacaoTotal > 0) {
					DecimalFormat df = new DecimalFormat("###,##0.00");

					StringBuffer msg = new StringBuffer();
					msg.append("Esse ");
					if ("O-C".indexOf(tipMov) > - 1) {
						msg.append("fornecedor ");
					} else {
						msg.append("cliente ");
					}
					msg.append("possui um ");
					if ("O-C".indexOf(tipMov) > - 1) {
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
		}

		return result;
	}

	public double getValorCompensacaoTotal(final DynamicVO cabVO , final int recDespesa) throws Exception {
		double result = 0;
		boolean temReceita = false;
		boolean temDespesa = false;

		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new  NativeSql(jdbc);
			BigDecimal codTipTit = getCodtipTitCompensacao(cabVO.asString("TIPMOV"));
			BigDecimal codEmp = getCodEmp(cabVO.asBigDecimal("CODEMP"));

			sql.appendSql(" SELECT ");
			sql.appendSql("   SUM(CASE WHEN FIN.RECDESP = -1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS DESPESA, ");
			sql.appendSql("   SUM(CASE WHEN FIN.RECDESP = 1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS RECEITA ");
			sql.appendSql(" FROM VGFFIN FIN ");
			sql.appendSql(" WHERE ");

			sql.appendSql(getWhereFinanceiroCompensacao("FIN", false, (codTipTit.intValue() != 0)).toString());
			// Bind order must follow the where: CODPARC, optional type, two company slots. The
			// central filter parameters come last because its where is appended last.
			sql.addParameter(cabVO.asBigDecimal("CODPARC"));

			if (codTipTit.intValue() != 0) {
				sql.addParameter(codTipTit);
			}

			if (!isCompensarPorEmpresa()) {
				sql.addParameter(codEmp);
				sql.addParameter(codEmp);
			}

			// Filtro da central de certificacao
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
				// Net balance of open titles: receitas minus despesas.
				result = rset.getDouble("RECEITA") - rset.getDouble("DESPESA");
				temDespesa = rset.getDouble("DESPESA") > 0;
				temReceita = rset.getDouble("RECEITA") > 0;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		/**
		 * Se o parceiro tem Receitas e Despesas em aberto na data da consulta (baixa zerada) Nao
		 * mostrar a mensagem. Se a disponibilidade do parceiro for negativa, e for uma compra ou uma
		 * devolução de venda Nao mostrar a mensagem. Se a disponibilidade do parceiro nao for
		 * negativa, e for venda ou devolução de compra Nao mostrar a mensagem. Nos outros casos tem
		 * que mostrar.
		 */
		if (temReceita && temDespesa) {
			result = 0;
		} else if (result < 0 && recDespesa == DESPESA || result > 0 && recDespesa == RECEITA) {
			result = 0;
		} else {
			result = Math.abs(result);
		}

		return result;
	}

	private BigDecimal calcularPeso(Collection<DynamicVO> pendencias, BigDecimal totalDevolucao) {
		BigDecimal somaPendencias = BigDecimal.ZERO;

		for (DynamicVO pendenciaVO : pendencias) {
			somaPendencias = somaPendencias.add(pendenciaVO.asBigDecimalOrZero("VLRLIQUIDO").multiply(pendenciaVO.asBigDecimal("RECDESP")));
		}

		// An empty pendência collection, or one whose signed values sum to zero, makes divide
		// throw ArithmeticException.
		BigDecimal peso = totalDevolucao.divide(somaPendencias, MATH_CTX);
		// The weight is capped at 1, so a pendência is never written off above its own value.
		return (peso.compareTo(BigDecimal.ONE) < 1? peso : BigDecimal.ONE);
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

	public void carregarValidarTopsReceitaDespesa() throws Exception {
		BigDecimal topDespesa = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.credito.baixa.top.despesa");
		BigDecimal topReceita = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.credito.baixa.top.receita");
		String nomeParametroDesp = "TOPBAIDESPCOMP";
		String nomeParametroRec = "TOPBAIRECCOMP";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// A zero or unset compensation parameter falls back to the devolução one. The parameter
		// name shown in the error follows that fallback.
		if (BigDecimalUtil.getValueOrZero(topDespesa).intValue() == 0) {
			topDespesa = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.devolucao.baixa.top.despesa"); // Esses dois estão assim, pois se o erro está em algum, o usuário poderá se orientar melhor.
			nomeParametroDesp = "TOPBAIDESPDEV";
		}
		if(BigDecimalUtil.getValueOrZero(topReceita).intValue() == 0){
			topReceita = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.devolucao.baixa.top.receita");
			nomeParametroRec = "TOPBAIRECDEV";
		}

		Collection<?> tops = null;
		// Lifts user restrictions on operation-type lookups only while the parameter operation
		// types are validated. The previous value is restored in finally, even on failure.
		Boolean desconsiderarRestricoesUsuario = JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", Boolean.FALSE);
		try {
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", Boolean.TRUE);
			tops = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{topDespesa}));

			if (tops.isEmpty()) {
				throw new Exception(String.format("TOP %s foi informada no parâmetro %s, porém não está cadastrada no sistema.", topDespesa, nomeParametroDesp));
			}

			tops = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{topReceita}));

			if (tops.isEmpty()) {
				throw new Exception(String.format("TOP %s foi informada no parâmetro %s, porém não está cadastrada no sistema.", topReceita, nomeParametroRec));
			}

			// Both fields are set only after both operation types are found, so a failure leaves
			// the previous values in place.
			this.setTopDespesa(topDespesa);
			this.setTopReceita(topReceita);
		} finally {
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", desconsiderarRestricoesUsuario);
		}
	}
	/**
	 * Método para retornar as informações com os parâmetros.	  
	 * @param tipMov
	 * @return
	 * @throws Exception
	 */
	public CompensacaoInfo getCompensacaoInfo(String tipMov) throws Exception {
		CompensacaoInfo compInfo = new CompensacaoInfo();

		if ("V-C-P-O".indexOf(tipMov) > -1) {
			// Se Compra ou Devolução de Compra.
			if ("O-C".indexOf(tipMov) > -1) {
				compInfo.setAvisarCompensacao(paramCompensarDebitoFornecedor);
				compInfo.setCompensacaoAutomatico(compInfo.isAvisarCompensacao());
				// Se não tem o parâmetro anterior, verifica o parâmetro para avisar o usuário da compensação
				if(!compInfo.isAvisarCompensacao()){ // se não executar automaticamente.
					compInfo.setAvisarCompensacao(paramAvisarDebitoFornecedor);
				}
			} else { // Venda ou Devolução de Venda
				//	Verifica se há parâmetro para executar a Compensação da nota automaticamente
				compInfo.setAvisarCompensacao(paramCompensarCreditoCliente);
				compInfo.setCompensacaoAutomatico(compInfo.isAvisarCompensacao());

				if(!compInfo.isAvisarCompensacao()) {
					compInfo.setAvisarCompensacao(paramAvisarCreditoCliente);
				}
			}
		}
		return compInfo;
	}
	public void validarCompensacao(Collection<BigDecimal> notas) throws Exception {
		boolean temRequestBody = false;
		try {
			temRequestBody = ServiceContext.getCurrent().getRequestBody() != null;
		} catch (IllegalArgumentException e) {
			// Sem corpo de requisição disponível.
		}

		// Only the first pass counts, when the request has notas but no notasCompensar. That pass
		// collects events for notes with status L and cancels the service so the user can choose.
		if(temRequestBody) {
			if(ServiceContext.getCurrent().getRequestBody().getChild("notas") != null){
				Element notasCompensar = ServiceContext.getCurrent().getRequestBody().getChild("notas").getChild("notasCompensar");
				if(notasCompensar == null) {	
					Element compensacoes = new Element("compensacoes");
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					for(BigDecimal nuNota : notas) {
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
						if ("L".equals(cabVO.asString("STATUSNOTA"))) {
							Element clientEnvent = this.validaIniciaCompensacao(cabVO);
							if(clientEnvent != null) {
								compensacoes.addContent(clientEnvent);
							}
						}
					}
					// With the automatic property set, no event is sent and the service continues.
					if((compensacoes.getChildren().size() > 0) && (!(Boolean)JapeSession.getProperty(JAPE_PROPERTY_COMPENSAR_AUTOMATICO, Boolean.FALSE))) {
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.compensacao.credito.debito", compensacoes);
						throw new ServiceCanceledException();	
					}
				}
			}
		}
	}
	
	public Element validaIniciaCompensacao(DynamicVO cabVO) throws Exception {
		this.setCabecalhoVO(cabVO);
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		String tipMov = cabVO.asString("TIPMOV");

		// Vai controlar se eh para exibir o titulo e o botão
		CompensacaoInfo compInfo = getCompensacaoInfo(tipMov);

		// Verificar se eh um tipo de operação que abate financeiro
		if (compInfo.isAvisarCompensacao() && this.paramCodParcParaCompensacaoCodBarra.intValue() != cabVO.asInt("CODPARC")) {
			// E um tipo de Operacao precido, que nao seja provisao PROVISAO e se for igual a der aplicar a atualização financeira.
			if (!"P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1)) {
				final int atualFin = topVO.asInt("ATUALFIN"); // 1 receitas, nao algo a afazer. -1 despesa algo deve ser abatido.
				double vlrCompensacaoTotal = this.getValorCompensacaoTotal(cabVO, atualFin);

				// Se tem algo a ser compensado eu faço algumas validações.
				if (vlrCompensacaoTotal > 0) {
					// Se a soma de todos os titulos de "compensacao" seja menor que o valor de compensacao.
					// Se não for, estoura erro por proteção.
					SomaValor somaValor = this.getSomaValor(cabVO);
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
						message.append((isCliente ? "cliente" : "fornecedor"));
						message.append(".");
						throw new Exception(message.toString());
					}
					if (somaValor.somaVlrDesdobTitCompensacao > cabVO.asDouble("VLRNOTA")) {
						throw new Exception("Valor informado no financeiro para compensação maior que o valor da nota.");
					}
					// Runs only while the note has no compensation titles, so a repeated call does
					// not create them twice.
					if (somaValor.somaVlrDesdobTitCompensacao == 0) { // Se a soma for igual a zero (financeiros de compensação)

						// Atribui o valor de compensação a uma variavel, para compensar ao final.
						double vlrCredito = this.getValorCompensacao(cabVO); // Valor do credito
						BigDecimal vlrCompensar = BigDecimal.valueOf(vlrCredito);
						BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");

						// Caps at the note value minus titles of other companies. Example: note
						// 500, other companies 100, credit 450 gives 400.
						if (vlrCredito > (vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas)) {
							vlrCompensar = BigDecimal.valueOf(vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas);
						}

						if (vlrCompensar.doubleValue() == 0) {
							throw new Exception("Não foi encontrado nenhum título para compensar para a nota " + cabVO.asBigDecimal("NUNOTA") + ".");
						}

						// Iremos utilizar este valor de COMPENSAÇÃO para realizar os devidos ajustes dos outros titulos com referencia ao valor do credito
						// Verificar se vira da central.
						boolean chamadoPelasCentrais = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
						if (chamadoPelasCentrais) {
							// Verifica a propriedade JAPE_PROPERTY_PODE_COMPENSAR
							String strPodeCompensar = (String) JapeSession.getProperty(JAPE_PROPERTY_PODE_COMPENSAR);
							// Se não utiliza o parâmetro nativo e configura outro parâmetro avisar  mostra a caixa de dialogo para o usuário.
							if(compInfo.isCompensacaoAutomatico()){
								// Automatic compensation forces "true" and skips the dialog.
								strPodeCompensar = "true";
							}

							if (strPodeCompensar == null) { // Se nao tem nada, mostra tela para o usuario
								Element eventElement = new Element("compensacao");
								eventElement.setAttribute("strFinComp", strFinComp);
								eventElement.setAttribute("strParcComp", (isCliente ? "cliente" : "fornecedor"));
								eventElement.setAttribute("vlrComp", BigDecimalUtil.toCurrency(vlrCompensar));
								eventElement.setAttribute("vlrCred", BigDecimalUtil.toCurrency(BigDecimal.valueOf(vlrCredito)));
								eventElement.addContent(new Element("CLIENFORN").addContent((isCliente ? "Cliente" : "Fornecedor")));
								eventElement.addContent(new Element("NUNOTA").addContent(cabVO.asBigDecimal("NUNOTA").toString()));
								eventElement.addContent(new Element("CODPARC").addContent(cabVO.asBigDecimal("CODPARC").toString()));
								eventElement.addContent(new Element("NOMEPARC").addContent(cabVO.asString("Parceiro.NOMEPARC")));
								eventElement.addContent(new Element("VLRCREDDEB").addContent(String.valueOf(vlrCredito)));
								eventElement.addContent(new Element("VLRCOMPENSAR").addContent(vlrCompensar.toString()));
								eventElement.addContent(new Element("COMPENSAR").addContent("true"));
								return eventElement;

							} else if ("true".equals(strPodeCompensar) && !(ComercialUtils.ehNFE(cabVO) || (ComercialUtils.ehNFSE(cabVO)))) {
								// Se for true vindo do parametro nativo ou através da nossa conferencia de $ a compensação acontecera
								this.registrarCompensacao(cabVO, vlrCompensar);								

								// Registra a nota na TGFCAP quando a compensação não é automática
								if(!compInfo.isCompensacaoAutomatico()) {
									NativeSql insertTGFCAP = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
									insertTGFCAP.executeUpdate("INSERT INTO TGFCAP VALUES(?)", Arrays.asList(cabVO.asBigDecimal("NUNOTA")));
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	public void processarCompensacao(DynamicVO cabVO,  ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos) throws Exception {
		BarramentoRegra.DadosBarramento barramento = null;
		try {
			JapeSession.putProperty("br.com.meldaria.compensacao.devolucao.credito.debito", true);
			this.setCabecalhoVO(cabVO);

			// Verificar se eh para aceitar a compensação de RECEITA X DESPESA antes de realizar.
			boolean podeCompensar = Boolean.valueOf((String) JapeSession.getProperty(JAPE_PROPERTY_PODE_COMPENSAR, "false"));
			boolean compensarAutomatico = (Boolean) JapeSession.getProperty(JAPE_PROPERTY_COMPENSAR_AUTOMATICO, Boolean.FALSE);
			// Método processarCompensacao é sempre representado como utilizando a Central de Confirmação, mas é possivel chamar processarCompensacao diretamente.
			// Busco na pilha de requisições no atributo notas se tem a nota que mandou confirmar a compensação.
			// Por enquanto, é irrelevante a escolha do Sim ou Não da ação. Utilizo somente a existência da nota, ou seja:

			// Se tiver a nota indicando podeCompensar como true, se tiver não disponível indicará false para podeCompensar.

			if(!podeCompensar) {
				// Otherwise the note counts as accepted when its NUNOTA appears as a nuNota
				// attribute under notas/notasCompensar.
				Element notas = ServiceContext.getCurrent().getRequestBody().getChild("notas");
				if(notas != null){
				Element notasCompensar = notas.getChild("notasCompensar");
				if(notasCompensar != null) {
					for(Iterator<?> ite = notasCompensar.getChildren("nota").iterator(); ite.hasNext(); ) {
						Element notaElement = (Element) ite.next();
						if(cabVO.asBigDecimal("NUNOTA").equals(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"))) {
							podeCompensar = true;
							break;
						}
					}
				}
			}

			}

			if(!podeCompensar) {
				CompensacaoInfo compInfo = getCompensacaoInfo(cabVO.asString("TIPMOV"));
				// Compensação Automática
				if(compInfo.isCompensacaoAutomatico()) {
					podeCompensar = true;
				}
			}
			if (podeCompensar || compensarAutomatico) {
				BarramentoRegra barramentoRegra = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
				if (barramentoRegra != null){
					barramento = barramentoRegra.getDadosBarramento();
				}
				if (barramento == null) {
					// É uma chamada isolada sem ser via central, então tem que criar nosso próprio daddos barramento.
					barramento = new BarramentoRegra.DadosBarramento();
				}

				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

				// Verificar se a TOP tem TIPATUALFIN = 'P'.
				boolean impactaFinanceiro = !"P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1);
				if (impactaFinanceiro) {
					// Loads the operation types before registering, so compensarCreditoDebito
					// reuses them.
					this.carregarValidarTopsReceitaDespesa();
					
					SomaValor somaValor = this.getSomaValor(cabVO);
					
					// Atribui o valor de compensação a uma variavel, para compensar ao final.
					double vlrCredito = this.getValorCompensacao(cabVO); // Valor do credito
					BigDecimal vlrCompensar = BigDecimal.valueOf(vlrCredito);
					BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
					
					if (vlrCredito > (vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas)) {
						vlrCompensar = BigDecimal.valueOf(vlrNota.doubleValue() - somaValor.somaVlrDesdobDeOutrasEmpresas);
					}
					
					// registrarCompensacao must run before compensarCreditoDebito. It creates the
					// note titles of the compensation type that compensarCreditoDebito then looks
					// up by NUNOTA and CODTIPTIT. In the other order that lookup finds nothing and
					// no write-off happens.
					this.registrarCompensacao(cabVO, vlrCompensar);
					this.compensarCreditoDebito(cabVO, barramento);

				}

				if (barramento.getMensagens().size() > 0 && relatorioServicos != null) {
					for(String msg : barramento.getMensagens()) {
						if (StringUtils.getEmptyAsNull(msg) != null) {
							relatorioServicos.addAviso(cabVO.asBigDecimal("NUNOTA"), msg);
						}
					}
				}
			}
		} catch (Exception e) {
			String message = "Erro ao realizar a compensação da Nota Nro Único " + cabVO.asBigDecimal("NUNOTA") + " - " + e.getMessage();

			if (relatorioServicos != null) {
				relatorioServicos.addAviso(cabVO.asBigDecimal("NUNOTA"), message);
			}

			if (barramento != null) {
				barramento.addMensagem(message);
			}

			HashMap<BigDecimal, String> errosCompensacao = (HashMap<BigDecimal, String>) JapeSession.getProperty("erros.compensacao.automatica", null);
			if (errosCompensacao == null) {
				errosCompensacao = new HashMap<BigDecimal, String>();
			}

			errosCompensacao.put(cabVO.asBigDecimal("NUNOTA"), e.getMessage());
			JapeSession.putProperty("erros.compensacao.automatica", errosCompensacao);

			if(JapeSession.getPropertyAsBoolean("rollback.without.exception", false)) {
				throw new JapeSession.CanceledTransactionException();
			}
		} finally {
			JapeSession.putProperty("br.com.meldaria.compensacao.devolucao.credito.debito", false);
			JapeSession.putProperty("rollback.without.exception", false);
		}
	}

	private void setCabecalhoVO(DynamicVO cabVO) {
		this.cabecalhoVO = cabVO;
	}

	/**
	 * Needs cabecalhoVO, because getEmpresas reads its NUNOTA. Each public entry point sets it
	 * before querying.
	 */
	final boolean isCompensarPorEmpresa() {
		if (this.paramCompensarTituloPorEmpresa && cabecalhoVO != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the parameters on every call. It is false whenever per-company mode is on, so the two
	 * modes never combine.
	 */
	private static boolean isCompensarPorEmpresaDaNota() throws Exception {
		boolean compensarNaMesmaEmpresaNota = MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulo.na.mesma.empresa");
		boolean usaDescontoEspecialPorParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
		boolean compensarTituloPorEmpresa = MGECoreParameter.getParameterAsBoolean("mgecom.compensar.titulos.por.empresa.dos.titulos.da.nota");

		if (!compensarTituloPorEmpresa && (compensarNaMesmaEmpresaNota || usaDescontoEspecialPorParceiro)) {
			return true;
		}

		return false;
	}

	/**
	 * Monta a cláusula IN utilizando como value as empresas utilizadas nos financeiros da nota.
	 *
	 * @param campo
	 * @return
	 * @throws Exception
	 */
	private String buildINClausePorEmpresa(String campo) throws Exception {
		StringBuffer inClausePorEmpresa = new StringBuffer();
		Collection<BigDecimal> empresas = this.getEmpresas();

		if (!empresas.isEmpty()) {
			inClausePorEmpresa.append(" AND ");
			inClausePorEmpresa.append(SQLUtils.buildINClauseByValues(campo, empresas));
		}

		return inClausePorEmpresa.toString();
	}

	private Collection<BigDecimal> getEmpresas() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<BigDecimal> empresas = new ArrayList<BigDecimal>();

		// Companies are collected once per title, so repeats are not removed.
		Collection<DynamicVO> financeirosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{this.cabecalhoVO.asBigDecimal("NUNOTA")}));

		for (DynamicVO vo : financeirosVO) {
			empresas.add(vo.asBigDecimal("CODEMP"));
		}

		return empresas;
	}

	/**
	 * Index per company = (original - created) / original. intValue truncates, so totals between
	 * -1 and 1 also get no index.
	 */
	private Map<BigDecimal, BigDecimal> getIndiceDeAjustePorEmpresa(Collection<DynamicVO> financeirosNotaOrig, Collection<DynamicVO> financeirosNotaComp) throws Exception {

		Map<BigDecimal, BigDecimal> indiceAjustePorEmpresa = new HashMap<BigDecimal, BigDecimal>();
		// Calcula o indice de ajuste por empresa.
		if(isCompensarPorEmpresa()) {
			Map<BigDecimal, BigDecimal> valorTotalPorEmpresaoOrig = this.getTotalFinanceiroPorEmpresa(financeirosNotaOrig);
			Map<BigDecimal, BigDecimal> valorTotalPorEmpresaoComp = this.getTotalFinanceiroPorEmpresa(financeirosNotaComp);
			for (Map.Entry<BigDecimal, BigDecimal> entry : valorTotalPorEmpresaoOrig.entrySet()) {
				BigDecimal vlrCompensarPorEmpresa = BigDecimalUtil.getValueOrZero(valorTotalPorEmpresaoComp.get(entry.getKey()));
				BigDecimal vlrTotFinPorEmpresa = BigDecimalUtil.getValueOrZero(entry.getValue());

				if(vlrTotFinPorEmpresa.intValue() != 0){
					indiceAjustePorEmpresa.put(entry.getKey(),
							(vlrTotFinPorEmpresa.subtract(vlrCompensarPorEmpresa)).divide(vlrTotFinPorEmpresa, MATH_CTX));
				}
			}
			return indiceAjustePorEmpresa;
		} 
		return indiceAjustePorEmpresa;
	}

	private Map<BigDecimal, BigDecimal> getTotalFinanceiroPorEmpresa(Collection<DynamicVO> financeiros) throws Exception {

		Map<BigDecimal, BigDecimal> valorTotalPorEmpresao = new HashMap<BigDecimal, BigDecimal>();
		for (DynamicVO vo : financeiros){
			if(valorTotalPorEmpresao.containsKey(vo.asBigDecimal("CODEMP"))){
				BigDecimal vlrDesdob = valorTotalPorEmpresao.get(vo.asBigDecimal("CODEMP"));
				valorTotalPorEmpresao.put(vo.asBigDecimal("CODEMP"), vo.asBigDecimalOrZero("VLRDESDOB").add(vlrDesdob));
			} else {
				valorTotalPorEmpresao.put(vo.asBigDecimal("CODEMP"), vo.asBigDecimalOrZero("VLRDESDOB"));
			}
		}

		return valorTotalPorEmpresao;
	}
	
	private Map<BigDecimal, Collection<PersistentLocalEntity>> getFinanceirosEntityPorEmpresa(Collection<PersistentLocalEntity> financeiros) throws Exception {

		Map<BigDecimal, Collection<PersistentLocalEntity>> financeirosPorEmpresa = new HashMap<BigDecimal, Collection<PersistentLocalEntity>>();
		for (PersistentLocalEntity financeiroPersistent : financeiros){
			DynamicVO finVO = (DynamicVO) financeiroPersistent.getValueObject();
			BigDecimal codEmp = finVO.asBigDecimal("CODEMP");
			if(financeirosPorEmpresa.containsKey(codEmp)){
				Collection<PersistentLocalEntity> finaceirosList =  financeirosPorEmpresa.get(codEmp);
				finaceirosList.add(financeiroPersistent);
			} else {
				Collection<PersistentLocalEntity> finaceirosList = new ArrayList<PersistentLocalEntity>();
				finaceirosList.add(financeiroPersistent);
				financeirosPorEmpresa.put(codEmp, finaceirosList);
			}
		}
		return financeirosPorEmpresa;
	}

	private SomaValor getSomaValor(DynamicVO cabVO) throws Exception {
		SomaValor somaValor = new SomaValor();
		
		String tipMov = cabVO.asString("TIPMOV");		
		Collection<DynamicVO> financeirosNota = cabVO.asCollection("Financeiro"); // Financeiro da nota.
		if (CollectionUtils.isNotEmpty(financeirosNota)) { // Se tem algum titulo
			double somaVlrDesdob = 0; // Soma, somo os valores dos financeiros que possuem o código de compensação
			double somaVlrDesdobDeOutrasEmpresas = 0;

			for(DynamicVO finVO : financeirosNota) {
				// Sums the compensation titles already on the note. Titles of other companies
				// count only in same-company mode, excluding GNRE and compensation titles. Both
				// sums are zero when the note has no titles.
				boolean ehTitCompensacao = finVO.asBigDecimal("CODTIPTIT").intValue() == this.getCodtipTitCompensacao(tipMov).intValue();
				boolean ehTitGNRE = (this.paramCodTipoTituloGNRST.intValue() != 0) && (finVO.asBigDecimal("CODTIPTIT").intValue() == this.paramCodTipoTituloGNRST.intValue());
				boolean ehEmpresaDiferenteDaNota = (cabVO.asBigDecimalOrZero("CODEMP").compareTo(finVO.asBigDecimalOrZero("CODEMP")) != 0);

				if (ehTitCompensacao) {
					somaVlrDesdob += finVO.asDouble("VLRDESDOB");
				}
				if (ehEmpresaDiferenteDaNota && (isCompensarPorEmpresaDaNota() && !(ehTitGNRE || ehTitCompensacao))) {

					somaVlrDesdobDeOutrasEmpresas += finVO.asDouble("VLRDESDOB");
				}
			}
			somaValor.somaVlrDesdobTitCompensacao = somaVlrDesdob;
			somaValor.somaVlrDesdobDeOutrasEmpresas = somaVlrDesdobDeOutrasEmpresas;
			return somaValor;			
		} 
		return somaValor;
	}

	public static void enviarEmailErrosCompensacao() throws Exception {
		String destinatarios   =  (String)MGECoreParameter.getParameter("mgecom.emails.erros.compensacao.automatica");

		
		HashMap<BigDecimal, String> errosPorNota = (HashMap<BigDecimal, String>) JapeSession.getProperty("erros.compensacao.automatica", null);
		
		if (StringUtils.getEmptyAsNull(destinatarios) != null && (errosPorNota != null && !errosPorNota.isEmpty())) {
			StringBuffer assunto = new StringBuffer("Erros na Compensação Automática (");
			assunto.append(TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday())));
			assunto.append(")");
			StringBuffer mensagem = new StringBuffer("A compensação automática de algumas notas não foram executadas, segue abaixo os erros por nota:<br/><br/>\n\n");
			
			
			for (BigDecimal nota : errosPorNota.keySet()) {
				mensagem.append("Nota Nro. Único: ").append(nota).append(" - ERRO: ").append(errosPorNota.get(nota)).append("<br/>\n");
			}
			
			// Newlines and commas become separators. Adjacent separators give empty entries, which
			// split keeps except at the end.
			destinatarios = destinatarios.replaceAll("[\n,]", ";");
			final String[] emails = destinatarios.split(";");
			
			JapeSession.SessionHandle hnd = null;
			try	{
				hnd = JapeSession.open();
				// Queues one message per address in its own session and transaction. Failures are
				// printed, not thrown.
				hnd.execWithTX(new JapeSession.TXBlock() {

					public void doWithTx() throws Exception {
						for (String mailDest : emails) {
							EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

							DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");

							filaVO.setProperty("EMAIL",          	mailDest); 
							filaVO.setProperty("CODCON",         	BigDecimal.ZERO);
							filaVO.setProperty("STATUS",         	"Pendente");
							filaVO.setProperty("TIPOENVIO",      	"E");
							filaVO.setProperty("MAXTENTENVIO",   	BigDecimalUtil.valueOf(3L)); 
							filaVO.setProperty("ASSUNTO",        	assunto.toString());
							filaVO.setProperty("MIMETYPE",       	"text/html");
							filaVO.setProperty("MENSAGEM",       	mensagem.toString().toCharArray());
							filaVO.setProperty("TIPODOC",        	"N");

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
		// The error map is cleared even when there are no recipients.
		JapeSession.putProperty("erros.compensacao.automatica", null);
	}

	/**
	 * One compensation title to create: its company, due date and accumulated value.
	 */
	private static class ValorPorVencimento{
		private BigDecimal  codEmp = null;
		private Timestamp dtVencimento = null;
		private BigDecimal vlrLiquido = BigDecimal.ZERO;
	}

	private static class AjustaFinanceiroPorEmpresaParam {
		private Map<BigDecimal, BigDecimal> totalFinanceiroPorEmpresa;
		private Map<BigDecimal, BigDecimal> valorCompensarPorEmpresa;
		private Map<BigDecimal, BigDecimal> indiceAjustePorEmpresa;
		private Map<BigDecimal, Collection<PersistentLocalEntity>> financeirosEntityPorEmpresa;
		private BigDecimal codTipTitCompensacao;
		private EntityFacade dwfFacade;
	}
	
	private static class AjustaFinanceiroParam {
		private BigDecimal vlrTotalFins;
		private BigDecimal vlrCompensar;
		private BigDecimal indiceAjuste;
		private BigDecimal codTipTitCompensacao;	
		private Collection<PersistentLocalEntity> financeirosEntity;
		private EntityFacade dwfFacade;
	}
	
	private static class SomaValor {
		private double somaVlrDesdobTitCompensacao;
		private double somaVlrDesdobDeOutrasEmpresas;
	}
	
	public static class CompensacaoInfo {
		private boolean avisarCompensacao;
		private boolean compensacaoAutomatico;
		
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
	
	public static class ValorCompensacaoExecutor {
		JdbcWrapper jdbc;
		/**
		 * The helper is built with the executor, so the parameters are read once per executor.
		 */
		CompensacaoDevolucaoHelper compHelper = new CompensacaoDevolucaoHelper();
		private static final String FILTRO_CENTRAL_CERTIFICACAO = "compensacao.devolucao.helper.filtro";
		
		public ValorCompensacaoExecutor(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
		}
		
		public BigDecimal getValorCompensacao(final DynamicVO cabVO, final int recDespesa) throws Exception {			
			compHelper.setCabecalhoVO(cabVO);
			
			final BigDecimal codTipTipCompensacao = compHelper.getCodtipTitCompensacao(cabVO.asString("TIPMOV"));
			final FinalWrapper<BigDecimal> vlrCompensacao = new FinalWrapper<>();
			// Statements are cached under this key, so every distinct SQL text needs a distinct
			// key. The key encodes only whether the type filter is present.
			final String key = "CompensacaoDevolucao.valorCompensacao." + (codTipTipCompensacao.intValue() != 0 ? "COM_TIP_TITULO" : "SEM_TIP_TITULO");
			
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append("   SUM(CASE WHEN FIN.RECDESP = -1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS DESPESA, ");
			sql.append("   SUM(CASE WHEN FIN.RECDESP = 1 THEN FIN.VLRLIQUIDO ELSE 0 END) AS RECEITA ");
			sql.append(" FROM VGFFIN FIN ");
			sql.append(" WHERE ");
			sql.append(compHelper.getWhereFinanceiroCompensacao("FIN", false, (codTipTipCompensacao.intValue() != 0)).toString());
			
			CentralCertificacaoUtils.FiltroCentral filtroCentral = (CentralCertificacaoUtils.FiltroCentral) JapeSession.getProperty(FILTRO_CENTRAL_CERTIFICACAO);

			// The filter is built once per session and stored even when null. containsKey tells
			// "built as null" apart from "not built".
			if (filtroCentral == null && !JapeSession.getProperties().containsKey(FILTRO_CENTRAL_CERTIFICACAO)) {
				// Filtro da central de certificacao
				filtroCentral = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "FIN", ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
				JapeSession.putProperty(FILTRO_CENTRAL_CERTIFICACAO, filtroCentral);
			}

			final CentralCertificacaoUtils.FiltroCentral filtro = filtroCentral;
			if (filtro != null) {
				sql.append(" AND ");
				sql.append(filtro.getWhere());
			}
			
			jdbc.doWithCachedStatement(key, sql.toString(), new JdbcWrapper.PreparedByIterator() {
				
				public boolean nextPrepared(PreparedStatement st, int index) throws Exception {
					// Only one execution is prepared, at index 0.
					if (index > 0) {
						return false;
					}
					
					int nextIndex = 0;
					
					st.setBigDecimal(++nextIndex, cabVO.asBigDecimal("CODPARC"));
					if (codTipTipCompensacao.intValue() != 0) {
						st.setBigDecimal(++nextIndex, codTipTipCompensacao);
					}
					if (!compHelper.isCompensarPorEmpresa()) {
						st.setBigDecimal(++nextIndex, getCodEmp(cabVO.asBigDecimal("CODEMP")));
						st.setBigDecimal(++nextIndex, getCodEmp(cabVO.asBigDecimal("CODEMP")));
					}
					
					if (filtro != null) {
						if (filtro.getParametros() != null) {
							Object[] params = filtro.getParametros().toArray();
							for (Object param : params) {
								st.setObject(++nextIndex, param);
							}
						}
						
					}
					
					return true;
				}
				
				public void nextResultSet(ResultSet rsetStart, int index) throws Exception {
					double result = 0;
					boolean temReceita = false;
					boolean temDespesa = false;
					
					if (rsetStart.next()) {
						result = rsetStart.getDouble("RECEITA") - rsetStart.getDouble("DESPESA");
						temDespesa = rsetStart.getDouble("DESPESA") > 0;
						temReceita = rsetStart.getDouble("RECEITA") > 0;
					}
					
					
					/**
					* Se o parceiro tem Receitas e Despesas em aberto na data da consulta (baixa zerada)
					* Nao mostrar a mensagem.
					* Se a disponibilidade do parceiro for negativa, e for uma compra ou uma devolução de venda
					* Nao mostrar a mensagem.
					* Se a disponibilidade do parceiro nao for negativa, e for venda ou devolução de compra
					* Nao mostrar a mensagem.
					* Nos outros casos tem que mostrar.
					 */
					if (temReceita && temDespesa) {
						result = 0;
					} else if (result < 0 && recDespesa == DESPESA || result > 0 && recDespesa == RECEITA) {
						result = 0;
					} else {
						result = Math.abs(result);
					}
					
					vlrCompensacao.setWrapperReference(BigDecimal.valueOf(result));
				}
			});
			
			return (BigDecimal) vlrCompensacao.getWrapperReference();
		}
	}
}
