package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class CalculoFrete {

	/* CONSTANTES */
	public enum TipoRateio { PESO, VALOR_TOTAL, GANHO_LOGISTICO }
	public enum TipoCalculo { ESCOLHA, FORMULA, ROTA, MANUAL }
	public enum TipoDistancia {
		PARCEIROS("P"),
		CIDADES("C");
		private final String str;
		private TipoDistancia(String str) { this.str = str; }
	}

	public enum TipoCalculoFrete {
		FORMULA_PESO( 1 ),
		FORMULA_VALOR( 2 ),
		FORMULA_GANHOLOGISTICO( 3 ),
		ROTA_PESO( 4 ),
		ROTA_VALOR( 5 ),
		MANUAL_PESO( 6 ),
		MANUAL_VALOR( 7 ),
		FIXO_MENSAL_TABELA( 8 );

		/**
		 * cod has scale 0, and BigDecimal.equals compares scale, so the equals tests match only
		 * values with scale 0. intValue() compares by number alone.
		 */
		private final BigDecimal cod;

		private TipoCalculoFrete(final int cod) {
			this.cod = BigDecimal.valueOf( cod );
		}

		public int intValue() {
			return this.cod.intValue();
		}
	}

	public static final String CADASTRAR_DISTANCIA_EVENT = "br.com.meldaria.mgecomercial.event.cadastrarDistancia";

	/* ATRIBUTOS */
	private AvaliadorFormula avaliadorFormula;

	private BigDecimal codEmp;

	private BigDecimal codUsu;

	private BigDecimal numOrdemCarga;

	/** Modelo de nota de compra intercompany. */
	private BigDecimal paramModeloNotaCompraInterCompany;
	/* PARAMETROS */
	/** Modelo de nota para transbordo. */
	private BigDecimal paramModeloNotaTransbordo;
	/** Modelo de nota de venda intercompany. */
	private BigDecimal paramModeloNotaVendaInterCompany;
	/** Tabela de preço para intercompany */
	private BigDecimal paramTabPrecoInterCompany;
	/** Coleção das ordens de referência circular. */
	private Collection<Object> ordemCargaRef;
	/* SQL */
	private StringBuffer sbOrdemCarga;
	private StringBuffer sbTotaisV;
	private StringBuffer sbVeiculo;
	private Totais totais;

	private DynamicVO ordemCargaAlterada;
	/** VO referente a ordem de carga que está sendo calculada o frete */
	private DynamicVO ordemCargaVO;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;

	private String paramEmpresasColigadas;
	/** Empresas intercompany, configuradas por um parâmetro, que serão analisadas e terão interligação de faturamento. */
	private String paramEmpresasInterCompany;

	/** Lista dos locais das empresas que farão a interligação de faturamento. */
	private String paramLocaisInterCompany;

	private String paramFilEmpresa;
	/* DINAMICOS */
	private String tipMov;

	private Timestamp dtSaidaFinal;

	private Timestamp dtSaidaInicial;

	private boolean paramCalcCusto;

	private boolean paramDeprezarEmpresa;

	private boolean podeRecalcularFrete;

	private boolean transbordo;

	private boolean cn48;

	/**
	 * Construtor de um calculo de frete.
	 * @param jdbc Wrapper.
	 * @param codUsu Código do usuário.
	 */
	public CalculoFrete(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception
	{
		// The caller owns jdbc. A session is opened on it here, and this class does not close it.
		this.jdbc = jdbc;
		this.codUsu = codUsu;
		this.jdbc.openSession();
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ordemCargaRef = new HashSet<Object>();
		dtSaidaInicial = new Timestamp(TimeUtils.getZeroDate());
		dtSaidaFinal = new Timestamp(TimeUtils.getZeroDate());
		// Parameters load before the formula context, and podeRecalcularFrete is fixed here for
		// the lifetime of the object.
		inicializarParametros();
		inicializaContextoFormula();
	}

	/**
	 * Configura o contexto para a fórmula de cálculo de frete.
	 * @throws Exception Exceções em geral.
	 */
	private void inicializaContextoFormula() throws Exception
	{
		// Each template has two forms. The AVALFORM blocks form a query that returns no rows (TOP
		// 0 in SQL Server syntax, ROWNUM < 1 on Oracle), which gives column metadata for the
		// formula types. The NORMAL blocks hold the real filters with ? parameters.
		sbVeiculo = new StringBuffer();
		sbVeiculo.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ *");
		sbVeiculo.append(" FROM TGFVEI");
		sbVeiculo.append(" WHERE ");
		sbVeiculo.append(" /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/");
		sbVeiculo.append(" /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/");
		sbVeiculo.append(" /*NORMAL CODVEICULO = ? NORMAL*/");
		sbOrdemCarga = new StringBuffer();
		sbOrdemCarga.append("SELECT  /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ *");
		sbOrdemCarga.append(" FROM TGFORD");
		sbOrdemCarga.append(" WHERE ");
		sbOrdemCarga.append(" /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/");
		sbOrdemCarga.append(" /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/");
		// Bind order: company, alternative company, order number.
		sbOrdemCarga.append(" /*NORMAL (CODEMP = ? OR CODEMP = ?)");
		sbOrdemCarga.append("  AND ORDEMCARGA = ? NORMAL*/ ");
		sbTotaisV = new StringBuffer();
		sbTotaisV.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/");
		sbTotaisV.append("  ORD.CODVEICULO");
		sbTotaisV.append("  ,SUM(nullValue(ORD.KMFIN,0) - nullValue(ORD.KMINIC,0)) AS KM");
		sbTotaisV.append("  ,SUM(CAB.VLRFRETE) AS VLRFRETE");
		sbTotaisV.append(" FROM");
		sbTotaisV.append("  TGFORD ORD");
		sbTotaisV.append("  ,TGFCAB CAB");
		sbTotaisV.append(" WHERE ");
		sbTotaisV.append(" /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/");
		sbTotaisV.append(" /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/");
		// Bind order is start date, end date, vehicle, then the certification parameters, so the
		// placeholder must stay after the three ? marks.
		sbTotaisV.append("/*NORMAL ORD.DTPREVSAIDA BETWEEN ? AND ?");
		sbTotaisV.append("  AND ORD.CODVEICULO = ?");
		sbTotaisV.append("  AND CAB.ORDEMCARGA = ORD.ORDEMCARGA");
		sbTotaisV.append("  AND CAB.SEQCARGA IS NOT NULL AND CAB.SEQCARGA > 0 ");
		sbTotaisV.append("  ${filtro.central.certificacao} NORMAL*/");
		sbTotaisV.append(" GROUP BY ORD.CODVEICULO");
		avaliadorFormula = new AvaliadorFormula();
		avaliadorFormula.registryAllStaticFunctions();
		avaliadorFormula.registryAllInstanceFunctions();
		// With mixed cities the three templates are registered as formula types. Otherwise only
		// queNotas is registered, with the same grouping as montarSqlNotas.
		boolean misturarCidade = (Boolean) MGECoreParameter.getParameter("com.misturar.cidades.formacao.carga");
		if (misturarCidade) {
			ConstrutorExpressoesHelper.registryTypeSql(avaliadorFormula, "Veiculo", sbVeiculo.toString());
			ConstrutorExpressoesHelper.registryTypeSql(avaliadorFormula, "OrdemCarga", sbOrdemCarga.toString());
			ConstrutorExpressoesHelper.registryTypeSql(avaliadorFormula, "TotaisV", sbTotaisV.toString());
		} else {
			final StringBuffer sbQueNotas = new StringBuffer(ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queNotas.sql"));
			sbQueNotas.append(montarAgrupamentoNotas());
			ConstrutorExpressoesHelper.registryTypeSql(avaliadorFormula, "queNotas", sbQueNotas.toString());
		}
	}

	/**
	 * Obtém o <em>Avaliador de Fórmula</em>.
	 * @return o <em>Avaliador de Fórmula</em>.
	 */
	public AvaliadorFormula getAvaliadorFormula()
	{
		return avaliadorFormula;
	}

	/**
	 * Obtém uma coleção de informação sobre distâncias para cadastrar.
	 * @param nuNota Número único da nota de saída.
	 * @return Uma coleção de informação sobre distâncias para cadastrar.
	 */
	public Collection<InfoCadastroDistancia> buscarDistanciasACadastrar(final BigDecimal nuNota) throws Exception
	{
		return buscarDistanciasACadastrar(nuNota, null, null, null);
	}

	/**
	 * Obtém uma coleção de informação sobre distâncias para cadastrar a partir de uma ordem de carga.
	 * @param codEmp Código da empresa.
	 * @param ordemCarga Número da ordem de carga.
	 * @param tipMov Tipo de movimento de venda.
	 * @return Uma coleção de informação sobre distâncias para cadastrar.
	 */
	public Collection<InfoCadastroDistancia> buscarDistanciasACadastrar(final BigDecimal codEmp, final BigDecimal ordemCarga, final String tipMov)
		throws Exception
	{
		return buscarDistanciasACadastrar(null, codEmp, ordemCarga, tipMov);
	}

	/**
	 * Calcula o frete para nota a partir da ordem de carga.
	 * @param codEmp Número da empresa da ordem de carga.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @param tipoRateio Tipo de rateio do frete.
	 * @param tipMov Tipo de movimento.
	 * @throws Exception Caso ocorra alguma problema na configuração da fórmula
	 */
	public void calcularFrete(final BigDecimal codEmp, final BigDecimal numOrdemCarga,
		final CalculoFrete.TipoRateio tipoRateio, final String tipMov) throws Exception
	{
		// The flag stays set on the JapeSession; this class never clears it.
		JapeSession.putProperty("com.calculo.frete", Boolean.TRUE);
		inicializarCalculoFreteOrdemCarga(codEmp, numOrdemCarga, tipMov);
		double valorTotalFrete = 0D;
		final BigDecimal tipCalcFrete = ordemCargaVO.asBigDecimal("TIPCALCFRETE");
		// Manual types take the freight already entered on the order; the other types evaluate the
		// vehicle formula.
		if (TipoCalculoFrete.MANUAL_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.MANUAL_VALOR.cod.equals(tipCalcFrete))
			valorTotalFrete = ordemCargaVO.asDouble("VLRFRETE");
		else
			valorTotalFrete = calcularFreteFormula(ordemCargaVO.asBigDecimalOrZero("CODVEICULO"));
		ratearFrete(valorTotalFrete, tipoRateio);
		// Only a nonzero order number marks the order as calculated.
		if ( BigDecimalUtil.getValueOrZero(numOrdemCarga).intValue() != 0 )
			setFreteCalculado();
	}

	/**
	 * Calcula o frete para nota a partir da ordem de carga.
	 *
	 * @param codEmp Número da empresa da ordem de carga.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @param codRota Código da Rota.
	 * @param tipoRateio Tipo de rateio do frete.
	 * @param tipMov Tipo de movimento.
	 * @param historico Se aplica historico ou não
	 * 
	 * @throws Exception Caso ocorra alguma problema na configuração da rota.
	 */
	public void calcularFrete(final BigDecimal codEmp, final BigDecimal numOrdemCarga, final BigDecimal codRota,
		final TipoRateio tipoRateio, final String tipMov, final boolean historico) throws Exception
	{
		JapeSession.putProperty("com.calculo.frete", Boolean.TRUE);
		inicializarCalculoFreteOrdemCarga(codEmp, numOrdemCarga, tipMov);
		final DynamicVO veiculoVO = ordemCargaVO.asDymamicVO("Veiculo");
		// The route price depends on the vehicle category, so a vehicle is required.
		if ((veiculoVO != null) && (veiculoVO.asInt("CODVEICULO") != 0))
		{
			final double valorTotalFrete = calcularFreteRota(codRota, veiculoVO.asString("CATEGORIA"), historico);
			ratearFrete(valorTotalFrete, tipoRateio);
			if ( BigDecimalUtil.getValueOrZero(numOrdemCarga).intValue() != 0 )
				setFreteCalculado();
		}
		else
			throw SKError.registry(TSLevel.ERROR, "CORE_E04545", new Exception(
				"Não existe veículo configurado para a ordem de carga " + ordemCargaVO.asInt("ORDEMCARGA") + " e empresa "
					+ ordemCargaVO.asInt("CODEMP") + " ."));
	}

	/**
	 * Calcula o frete para nota.
	 * @param nuNota Número único da nota de saída.
	 * @param tipoRateio Tipo de rateio do frete.
	 * @param tipoCalculo Tipo de calculo do frete.
	 * @throws Exception Caso ocorra alguma problema na configuração da fórmula
	 */
	public void calcularFrete(final BigDecimal nuNota, final CalculoFrete.TipoRateio tipoRateio,
		final CalculoFrete.TipoCalculo tipoCalculo) throws Exception
	{
		JapeSession.putProperty("com.calculo.frete", Boolean.TRUE);
		// Cleared so that an order loaded by an earlier call on this instance is not reused for
		// the note.
		ordemCargaVO = null;
		final DynamicVO notaVO = buscarNota(nuNota);
		validarFreteFixoMensalNota(notaVO);
		validarFreteCalculadoNota(notaVO);
		// Any nonzero VLRFRETE counts as already calculated.
		final boolean freteJaCalculado = notaVO.asDouble("VLRFRETE") != 0D;
		if (freteJaCalculado)
			validarFreteComFinanceiro(nuNota, null, null);
		NativeSql queNota = montarSqlNota(nuNota);
		ResultSet rset = queNota.executeQuery();
		if (rset.next())
		{
			codEmp = rset.getBigDecimal("CODEMP");
			numOrdemCarga = rset.getBigDecimal("ORDEMCARGA");
			tipMov = notaVO.asString("TIPMOV");
			if ( BigDecimalUtil.getValueOrZero(numOrdemCarga).intValue() != 0 )
				ordemCargaVO = buscarOrdemCarga(codEmp, numOrdemCarga);
			// A second cursor is needed because the first one is already past the header row.
			NativeSql sqlNota = montarSqlNota(nuNota);
			final ResultSet rsetNota = sqlNota.executeQuery();
			calcularTotaisRotaGeral(rsetNota);
			totais.NUNOTA = nuNota;
			if (temOrdemCarga())
				gravarTotaisRota(totais);

			double valorTotalFrete;
			// Manual applies only when the note belongs to an order; otherwise the formula is used
			// even if MANUAL was requested.
			if ((tipoCalculo == TipoCalculo.MANUAL) && (temOrdemCarga()))
				valorTotalFrete = ordemCargaVO.asDouble("VLRFRETE");
			else
				valorTotalFrete = calcularFreteFormula(notaVO.asBigDecimal("CODVEICULO"));

			// Restricted to this note; the other notes of the order are not touched.
			ratearFrete(valorTotalFrete, tipoRateio, nuNota);

			if (temOrdemCarga())
				setFreteCalculado();
		}
	}

	/**
	 * Calcula o frete para a ordem de carga.
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @param tipMov Tipo de movimento de venda.
	 * @param historico Se aplica historico ou não.
	 * 
	 * @throws Exception Caso ocorra alguma problema na configuração da fórmula.
	 */
	public void calcularFrete(final BigDecimal codEmp, final BigDecimal numOrdemCarga, final String tipMov,
		boolean historico) throws Exception
	{
		JapeSession.putProperty("com.calculo.frete", Boolean.TRUE);
		ordemCargaVO = buscarOrdemCarga(codEmp, numOrdemCarga);
		// The route is linked before TIPCALCFRETE is read. The link is written to the entity, not
		// to ordemCargaVO.
		vincularRotaAutomatico(ordemCargaVO);
		validarFreteFixoMensalOrdemCarga(ordemCargaVO);
		calcularQtdEntregas(codEmp, numOrdemCarga);

		final BigDecimal tipCalcFrete = ordemCargaVO.asBigDecimal("TIPCALCFRETE");
		BigDecimal codRota = null;
		// Only route types (4 and 5) use the route table; every other type goes through the
		// formula or the manual value.
		if (TipoCalculoFrete.ROTA_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.ROTA_VALOR.cod.equals(tipCalcFrete))
			codRota = ordemCargaVO.asBigDecimal("CODROTA");
		CalculoFrete.TipoRateio tipoRateio = getTipoRateio(ordemCargaVO.asBigDecimal("TIPCALCFRETE"));
		if (codRota != null) {
			calcularFrete(codEmp, numOrdemCarga, codRota, tipoRateio, tipMov, historico);
		} else
			calcularFrete(codEmp, numOrdemCarga, tipoRateio, tipMov);
	}

	/**
	 * Gera as notas de acompanhamento para uma ordem de carga e notas relacionadas, faturadas como transbordo.
	 *
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 */
	public void gerarNotasAcompanhamento(final BigDecimal codEmp, final BigDecimal numOrdemCarga) throws Exception
	{
		try
		{
			// transbordo stays on for the whole generation and is cleared in finally. It changes
			// getCodEmp2 and where the totals take their origins.
			transbordo = true;
			ordemCargaVO = buscarOrdemCarga(codEmp, numOrdemCarga);
			gerarFilhosOrdemCarga(ordemCargaVO);
			final Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
			gerarNotasAcompanhamento(ordemCargaVO, notas);
			gerarMovimentacaoInterCompany(ordemCargaVO);
		}
		finally
		{
			transbordo = false;
		}
	}

	/**
	 * Obtem a coleção com todas as ordens de carga relacionadas (pai e filhos), sendo que a ordem de carga objeto da seleção será sempre a primeira a sair.
	 *
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 */
	public Collection<DynamicVO> getListaOrdemCarga(final BigDecimal codEmp, final BigDecimal numOrdemCarga) throws Exception
	{
		final DynamicVO ordemCargaPaiVO = buscarOrdemCarga(codEmp, numOrdemCarga);
		gerarFilhosOrdemCarga(ordemCargaPaiVO);
		final Collection<DynamicVO> lista = new ArrayList<DynamicVO>();
		lista.add(ordemCargaPaiVO);
		// Only direct children are added; grandchildren stay nested in their parent's FILHOS.
		lista.addAll(ordemCargaPaiVO.asCollection("FILHOS"));
		return lista;
	}

	/**
	 * Obtém a distância entre as cidades.
	 * @param codCidOrig Código da cidade de origem.
	 * @param codCidDest Código da cidade de destino.
	 * @return A distância entre as cidades.
	 */
	public static Double calcularDistanciaCidade(final BigDecimal codCidOrig, final BigDecimal codCidDest) throws Exception
	{
		// Equal cities return 0 without a query, and codCidOrig must not be null. Passing -1 for
		// both partners restricts the lookup to cities.
		if (codCidOrig.equals(codCidDest))
			return 0D;
		return calcularDistancia(BigDecimalUtil.valueOf(-1L), BigDecimalUtil.valueOf(-1L), codCidOrig, codCidDest);
	}

	/**
	 * Avalia a fórmula de frete do veículo.
	 * @param formula Fórmula para avaliar.
	 * @param codVeiculoCab Código do veículo da nota.
	 * @return valor da avaliação da fórmula.
	 * @throws Exception Caso ocorra alguma problema na configuração da fórmula
	 */
	private double avaliarFormula(String formula, BigDecimal codVeiculoCab) throws Exception
	{
		// An empty formula yields 0 without running any query.
		if (StringUtils.getEmptyAsNull(formula) == null)
			return 0D;
		// Upper-cased before evaluation, so identifiers and any text literals in the formula are
		// handled in upper case.
		formula = formula.toUpperCase();
		NativeSql sqlVeiculo = new NativeSql(jdbc);
		sqlVeiculo.appendSql(sbVeiculo.toString());
		ConstrutorExpressoesHelper.removeBlockAndComments(sqlVeiculo);
		// The loaded order's vehicle takes precedence over the note's vehicle.
		BigDecimal codVeiculo = ordemCargaVO != null ? ordemCargaVO.asBigDecimal("CODVEICULO") : codVeiculoCab;
		sqlVeiculo.addParameter(codVeiculo);
		ResultSet rsetVeiculo = sqlVeiculo.executeQuery();
		NativeSql sqlOrdemCarga = new NativeSql(jdbc);
		sqlOrdemCarga.appendSql(sbOrdemCarga.toString());
		ConstrutorExpressoesHelper.removeBlockAndComments(sqlOrdemCarga);
		// Same ordering as buscarOrdemCarga, so the formula sees the same order row.
		sqlOrdemCarga.appendSql(" ORDER BY CODEMP");
		// Without an order, -1 is bound, so the OrdemCarga query normally finds no row and the
		// type is instantiated with null.
		BigDecimal codEmp = ordemCargaVO != null ? ordemCargaVO.asBigDecimal("CODEMP") : BigDecimal.ONE.negate();
		BigDecimal nuOrdemCarga = ordemCargaVO != null ? ordemCargaVO.asBigDecimal("ORDEMCARGA") : BigDecimal.ONE.negate();
		sqlOrdemCarga.addParameter(codEmp);
		sqlOrdemCarga.addParameter(getCodEmp2(codEmp));
		sqlOrdemCarga.addParameter(nuOrdemCarga);
		ResultSet rsetOrdemCarga = sqlOrdemCarga.executeQuery();
		final CentralCertificacaoUtils.FiltroCentral filtroTotaisV = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Empresa", "CAB",
			"CODEMP");
		final NativeSql sqlTotaisV = new NativeSql(jdbc);
		sqlTotaisV.appendSql(sbTotaisV.toString());
		ConstrutorExpressoesHelper.removeBlockAndComments(sqlTotaisV);
		if (filtroTotaisV.getWhere() != null)
		{
			StringUtils.replaceString("${filtro.central.certificacao}", " AND " + filtroTotaisV.getWhere(), sqlTotaisV.getSqlBuf(), true);
		}
		else
			StringUtils.replaceString("${filtro.central.certificacao}", "", sqlTotaisV.getSqlBuf(), true);
		// Both dates are set to the zero date in the constructor and are not changed in this
		// class.
		sqlTotaisV.addParameter(dtSaidaInicial);
		sqlTotaisV.addParameter(dtSaidaFinal);
		sqlTotaisV.addParameter(codVeiculo);
		if (filtroTotaisV.getParametros() != null)
			sqlTotaisV.addParameter(filtroTotaisV.getParametros());
		ResultSet rsetTotaisV = sqlTotaisV.executeQuery();
		// Veiculo and OrdemCarga are re-registered only when a row exists. TotaisV is registered
		// in both cases, so its columns are always known.
		if (rsetVeiculo.next())
		{
			avaliadorFormula.registryType("Veiculo", rsetVeiculo.getMetaData());
			avaliadorFormula.instantiateType("Veiculo", rsetVeiculo.getMetaData(), rsetVeiculo);
		}
		else
			avaliadorFormula.instantiateType("Veiculo", rsetVeiculo.getMetaData(), null);
		if (rsetOrdemCarga.next())
		{
			avaliadorFormula.registryType("OrdemCarga", rsetOrdemCarga.getMetaData());
			avaliadorFormula.instantiateType("OrdemCarga", rsetOrdemCarga.getMetaData(), rsetOrdemCarga);
		}
		else
			avaliadorFormula.instantiateType("OrdemCarga", rsetOrdemCarga.getMetaData(), null);
		if (rsetTotaisV.next())
		{
			avaliadorFormula.registryType("TotaisV", rsetTotaisV.getMetaData());
			avaliadorFormula.instantiateType("TotaisV", rsetTotaisV.getMetaData(), rsetTotaisV);
		}
		else
		{
			avaliadorFormula.registryType("TotaisV", rsetTotaisV.getMetaData());
			avaliadorFormula.instantiateType("TotaisV", rsetTotaisV.getMetaData(), null);
		}
		// Exposes the current totais field. Whether the formula sees the general totals or one
		// note's round trip depends on the caller.
		avaliadorFormula.set("TOTAIS", totais);
		Object result = avaliadorFormula.avalia(formula);
		// Numeric results are widened to double. Any other result must be a Double, so null or a
		// non-numeric value fails at the cast.
		if (result instanceof Integer)
			return ((Integer) result).doubleValue();
		else if (result instanceof Long)
			return ((Long) result).doubleValue();
		else if (result instanceof BigDecimal)
			return ((BigDecimal) result).doubleValue();
		else
			return (Double) result;
	}

	/**
	 * Obtém o VO da cidade.
	 * @param codCid Código da cidade.
	 * @return VO contendo as informações da cidade.
	 */
	private DynamicVO buscarCidade(final BigDecimal codCid) throws Exception
	{
		DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
		return cidadeVO;
	}

	/**
	 * Obtém uma coleção de informação sobre distâncias para cadastrar a partir de uma nota ou ordem de carga.
	 * @param nuNota Número único da nota de saída.
	 * @param codEmp Código da empresa.
	 * @param ordemCarga Número da ordem de carga.
	 * @param tipMov Tipo de movimento de venda.
	 * @return Uma coleção de informação sobre distâncias para cadastrar.
	 */
	private Collection<InfoCadastroDistancia> buscarDistanciasACadastrar(final BigDecimal nuNota, final BigDecimal codEmp,
		final BigDecimal ordemCarga, final String tipMov) throws Exception
	{
		// Walks the same note chain as calcularTotaisRotaGeral, without the return leg. It
		// collects every leg whose distance is not registered.
		final Collection<InfoCadastroDistancia> distancias = new ArrayList<InfoCadastroDistancia>();
		DynamicVO vo = null;
		if (nuNota == null)
			vo = buscarOrdemCarga(codEmp, ordemCarga);
		else
			vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]
			{nuNota});
		BigDecimal codParcOrig = BigDecimal.ZERO;
		BigDecimal codCidOrig = BigDecimal.ZERO;
		final DynamicVO formulaVO = buscarFormula( vo.asBigDecimalOrZero( "CODVEICULO" ) );
		String tipDist = ( formulaVO != null ? formulaVO.asString( "TIPDIST" ) : "" );
		// The manual TIPDIST override applies only on the order path. With a note number, the
		// TIPDIST of the vehicle's formula is used.
		if (ordemCarga != null)
		{
			final BigDecimal tipCalcFrete = vo.asBigDecimal("TIPCALCFRETE");
			if (TipoCalculoFrete.MANUAL_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.MANUAL_VALOR.cod.equals(tipCalcFrete))
			{
				if (StringUtils.getEmptyAsNull(vo.asString("TIPDIST")) != null)
					tipDist = vo.asString("TIPDIST");
				else
					tipDist = "P";
			}
		}
		// Ordered by SEQCARGA like the totals, so the legs listed here are the legs measured
		// there.
		final NativeSql queNotas = nuNota == null ? montarSqlNotas(codEmp, ordemCarga, tipMov) : montarSqlNota(nuNota);
		final ResultSet rset = queNotas.executeQuery();
		boolean primeiraLinha = true;
		while (rset.next())
		{
			if (primeiraLinha)
			{
				if (rset.getInt("ORDEMCARGA") == 0)
				{
					codParcOrig = rset.getBigDecimal("CODPARCORIG");
					codCidOrig = rset.getBigDecimal("CODCIDORIG");
				}
				else
				{
					// An order without an origin partner cannot be measured, so it fails before
					// any leg is checked.
					if (rset.getInt("CODPARCORIGORD") == 0)
						throw SKError.registry(TSLevel.ERROR, "CORE_E04546", new Exception("O parceiro p/ origem da rota não foi informado na ordem de carga."));
					codParcOrig = rset.getBigDecimal("CODPARCORIGORD");
					codCidOrig = rset.getBigDecimal("CODCIDORIGORD");
				}
				primeiraLinha = false;
			}
			BigDecimal codParcDest = rset.getBigDecimal("CODPARCDEST");
			BigDecimal codCidDest = getCidade(rset.getBigDecimal("CODCIDDEST"), rset.getBigDecimal("CODCIDENTREGA"));
			// Nulls become zero here, so an unknown code is compared and recorded as 0.
			codParcOrig = BigDecimalUtil.getValueOrZero(codParcOrig);
			codParcDest = BigDecimalUtil.getValueOrZero(codParcDest);
			codCidOrig = BigDecimalUtil.getValueOrZero(codCidOrig);
			codCidDest = BigDecimalUtil.getValueOrZero(codCidDest);
			// The returned distance is discarded; the call only tests whether the distance exists.
			try
			{
				if( TipoDistancia.PARCEIROS.str.equals( tipDist ) )
					calcularDistanciaParceiro(codParcOrig, codParcDest);
				else if( TipoDistancia.CIDADES.str.equals( tipDist ) )
					calcularDistanciaCidade(codCidOrig, codCidDest);
				else
					calcularDistancia(codParcOrig, codParcDest, codCidOrig, codCidDest);
			}
			catch (DistanciaNaoCadastradaException e)
			{
				final InfoCadastroDistancia infoCadastroDistancia = new InfoCadastroDistancia();
				// Codes that tipDist does not use are stored as zero, so entries compare only on
				// the relevant pair.
				if (TipoDistancia.PARCEIROS.str.equals(tipDist))
				{
					infoCadastroDistancia.setCodParcOrig(codParcOrig);
					infoCadastroDistancia.setCodParcDest(codParcDest);
					infoCadastroDistancia.setCodCidOrig(BigDecimal.ZERO);
					infoCadastroDistancia.setCodCidDest(BigDecimal.ZERO);
				}
				else if (TipoDistancia.CIDADES.str.equals(tipDist))
				{
					infoCadastroDistancia.setCodParcOrig(BigDecimal.ZERO);
					infoCadastroDistancia.setCodParcDest(BigDecimal.ZERO);
					infoCadastroDistancia.setCodCidOrig(codCidOrig);
					infoCadastroDistancia.setCodCidDest(codCidDest);
				}
				else
				{
					infoCadastroDistancia.setCodParcOrig(codParcOrig);
					infoCadastroDistancia.setCodParcDest(codParcDest);
					infoCadastroDistancia.setCodCidOrig(codCidOrig);
					infoCadastroDistancia.setCodCidDest(codCidDest);
				}
				infoCadastroDistancia.setTipDist(tipDist);
				try
				{
					// A missing partner or city record leaves the name blank instead of stopping
					// the list.
					DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]
					{codParcOrig});
					infoCadastroDistancia.setNomeParcOrig(parcVO.asString("NOMEPARC"));
				}
				catch (FinderException ignored)
				{
					infoCadastroDistancia.setNomeParcOrig("");
				}
				try
				{
					DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]
					{codParcDest});
					infoCadastroDistancia.setNomeParcDest(parcVO.asString("NOMEPARC"));
				}
				catch (FinderException ignored)
				{
					infoCadastroDistancia.setNomeParcDest("");
				}
				try
				{
					DynamicVO cidVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]
					{codCidOrig});
					infoCadastroDistancia.setNomeCidOrig(cidVO.asString("NOMECID"));
				}
				catch (FinderException ignored)
				{
					infoCadastroDistancia.setNomeCidOrig("");
				}
				try
				{
					DynamicVO cidVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]
					{codCidDest});
					infoCadastroDistancia.setNomeCidDest(cidVO.asString("NOMECID"));
				}
				catch (FinderException ignored)
				{
					infoCadastroDistancia.setNomeCidDest("");
				}
				// contains relies on InfoCadastroDistancia.equals, which ignores direction, so A→B
				// and B→A are listed once.
				if (!distancias.contains(infoCadastroDistancia))
					distancias.add(infoCadastroDistancia);
			}
			// The origin advances even after a missing leg, so later legs are still checked.
			codParcOrig = codParcDest;
			codCidOrig = codCidDest;
		}
		return distancias;
	}

	/**
	 * Obtém a fórmula do veículo.
	 * @param codVeiculo Código do veículo.
	 * @return VO contendo a fórmula do veículo.
	 */
	private DynamicVO buscarFormula(final BigDecimal codVeiculo) throws Exception
	{
		DynamicVO veiculoVO = null;
		try
		{
			veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]
			{codVeiculo});
		}
		catch (FinderException e)
		{
			// A missing vehicle returns null rather than an error.
			return null;
		}
		final DynamicVO formulaVO = veiculoVO.asDymamicVO("Formula");
		if (formulaVO != null)
			return formulaVO;
		return null;
	}

	/**
	 * Obtém o VO da nota de saída.
	 * @param nuNota Número único da nota de saída.
	 * @return VO contendo a nota de saída.
	 */
	private DynamicVO buscarNota(final BigDecimal nuNota) throws Exception
	{
		final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		return cabVO;
	}

	/**
	 * Obtém o VO da ordem de carga.
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @return VO contendo a ordem de carga.
	 */
	private DynamicVO buscarOrdemCarga(final BigDecimal codEmp, final BigDecimal numOrdemCarga) throws Exception
	{
		final StringBuffer where = new StringBuffer();

		where.append(" (this.CODEMP = ? OR this.CODEMP = ?) ");
		where.append("  AND this.ORDEMCARGA = ? ");
		final Collection<Object> params = new ArrayList<Object>();
		params.add(codEmp);
		params.add(getCodEmp2(codEmp));
		params.add(numOrdemCarga);
		final FinderWrapper finder = new FinderWrapper("OrdemCarga", where.toString(), params.toArray());
		// When both the company and its alternative hold the order, ordering by CODEMP makes the
		// lower company code win.
		finder.setOrderBy("this.CODEMP");
		final Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (!result.isEmpty())
			return result.iterator().next();
		// Throws when neither company holds the order, so callers never receive null.
		throw SKError.registry(TSLevel.ERROR, "CORE_E04547", new Exception("Não foi possível encontrar a ordem de carga " + numOrdemCarga + " para a empresa "
			+ codEmp));
	}

	/**
	 * Obtém a distância entre os parceiros de requisição e cidades.
	 *
	 * @param codParcOrig Código do parceiro de origem.
	 * @param codParcDest Código do parceiro de destino.
	 * @param codCidOrig Código da cidade de origem.
	 * @param codCidDest Código da cidade de destino.
	 * @return A distância entre os parceiros de requisição e cidades.
	 */
	private static Double calcularDistancia(final BigDecimal codParcOrig, final BigDecimal codParcDest, final BigDecimal codCidOrig,
		final BigDecimal codCidDest) throws Exception
	{
		// Matches a registered route in either direction, by partners or by cities. The eight
		// parameters follow the four pairs in order: partner orig/dest, partner dest/orig, city
		// orig/dest, city dest/orig. When no route matches, intValue is called on all four codes,
		// so none may be null.
		final StringBuffer sqlDistancia = new StringBuffer();
		sqlDistancia.append(" (this.CODPARCORIG = ? AND this.CODPARCDEST = ?)");
		sqlDistancia.append(" OR (this.CODPARCORIG = ? AND this.CODPARCDEST = ?)");
		sqlDistancia.append(" OR (this.CODCIDORIG = ? AND this.CODCIDDEST = ?)");
		sqlDistancia.append(" OR (this.CODCIDORIG = ? AND this.CODCIDDEST = ?)");
		final Object[] params =
		{codParcOrig, codParcDest, codParcDest, codParcOrig, codCidOrig, codCidDest, codCidDest, codCidOrig};
		final FinderWrapper finder = new FinderWrapper("RotaCarga", sqlDistancia.toString(), params);
		// When several rows match, only the first after ordering by CODPARCORIG descending is
		// used.
		finder.setOrderBy("this.CODPARCORIG DESC");
		final Collection<?> distancias = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		// A stored route always wins. Without one, equal codes give zero distance, and -1 is the
		// marker callers pass to leave partners or cities out of the match.
		if (!distancias.isEmpty())
			return ((DynamicVO) distancias.iterator().next()).asDouble("DISTANCIA");
		else if (((codCidOrig.intValue() == codCidDest.intValue()) && (codCidOrig.intValue() != -1) && (codCidDest.intValue() != -1))
			|| ((codParcOrig.intValue() == codParcDest.intValue()) && (codParcDest.intValue() != -1) && (codParcOrig.intValue() != -1)))
			return 0D;
		else
		{
			// The partner error is chosen whenever a partner was given, even if cities were given
			// too. Only the fields of the chosen pair are set on the exception.
			if (codParcOrig.intValue() != -1)
			{
				DistanciaNaoCadastradaException ex = (DistanciaNaoCadastradaException) SKError.registry(TSLevel.ERROR, "CORE_E04549",
					new DistanciaNaoCadastradaException("Não foi possível calcular a distância entre os parceiros " + codParcOrig + " e " + codParcDest));
				ex.codParcOrig = codParcOrig;
				ex.codParcDest = codParcDest;
				throw ex;
			}
			else if (codCidOrig.intValue() != -1)
			{
				DistanciaNaoCadastradaException ex = (DistanciaNaoCadastradaException) SKError.registry(TSLevel.ERROR, "CORE_E04548",
					new DistanciaNaoCadastradaException("Não foi possível calcular a distância entre as cidades " + codCidOrig + " e " + codCidDest));
				ex.codCidOrig = codCidOrig;
				ex.codCidDest = codCidDest;
				throw ex;
			}
			else
				throw SKError.registry(TSLevel.ERROR, "CORE_E04550", new DistanciaNaoCadastradaException("Não foi possível calcular a distância."));
		}
	}

	/**
	 * Obtém a distância entre os parceiros.
	 * @param codParcOrig Código do parceiro de origem.
	 * @param codParcDest Código do parceiro de destino.
	 * @return A distância entre os parceiros.
	 */
	private Double calcularDistanciaParceiro(final BigDecimal codParcOrig, final BigDecimal codParcDest) throws Exception
	{
		// Passing -1 for both cities restricts the lookup to partners.
		return calcularDistancia(codParcOrig, codParcDest, BigDecimalUtil.valueOf(-1L), BigDecimalUtil.valueOf(-1L));
	}

	/**
	 * Calcula o frete da nota a partir da fórmula.
	 * @param codVeiculo Código do veículo.
	 * @return O frete da nota a partir da fórmula.
	 */
	private double calcularFreteFormula(final BigDecimal codVeiculo) throws Exception
	{
		final DynamicVO formulaVO = buscarFormula(codVeiculo);
		// A missing vehicle, or one without a formula, yields zero freight.
		if (formulaVO == null)
			return 0D;
		else
			return avaliarFormula(formulaVO.asString("FORMULA"), codVeiculo);
	}

	/**
	 * Calcula o frete da nota a partir da rota cadastrada.
	 *
	 * @param codRota Código da rota.
	 * @param categoria Categoria do veículo.
	 * @param historico Se aplica o histótico ou não.
	 *
	 * @return O frete da nota a partir da rota cadastrada.
	 */
	private Double calcularFreteRota(final BigDecimal codRota, final String categoria, final boolean historico)
		throws Exception
	{
		FinderWrapper finder = null;
		
		// With history and a saved DTALTERROTCAT, the exact dated category price is used;
		// otherwise the active one is. A null category is searched as "".
		if(historico && (ordemCargaVO.asTimestamp("DTALTERROTCAT") != null)) {
			finder = new FinderWrapper("CategoriasRota", "this.CODROTA = ? and this.CATEGORIA = ? and this.DTALTER = ?",
				new Object[] {codRota, StringUtils.getNullAsEmpty(categoria), ordemCargaVO.asTimestamp("DTALTERROTCAT")});
		} else {
			finder = new FinderWrapper("CategoriasRota", "this.CODROTA = ? and this.CATEGORIA = ? and this.ATIVO = 'S'",
			new Object[] {codRota, StringUtils.getNullAsEmpty(categoria)});
		}
			
		final Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (!result.isEmpty()) {
			final DynamicVO rotaVO = result.iterator().next();
			
			// The DTALTER of the chosen row is saved on the order, so a later historic
			// recalculation finds the same price.
			final PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",new Object[]
					{ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
			final DynamicVO persistentOrdemcargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
			persistentOrdemcargaVO.setProperty("DTALTERROTCAT", rotaVO.asTimestamp("DTALTER"));
			ordemCargaEntity.setValueObject( (EntityVO) persistentOrdemcargaVO );
			
			return rotaVO.asDouble("VALOR");
		}
		else
			throw SKError.registry(TSLevel.ERROR, "CORE_E04551", new Exception("A rota " + codRota + " não possui valor cadastrado para a categoria de veículo '"
				+ StringUtils.getNullAsEmpty(categoria) + "'."));
	}

	/**
	 * Calcula os parâmetros do Ganho logístico.
	 * @param rsetNotas As notas da ordem do carga.
	 * @return A coleção dos parâmetros do Ganho logístico.
	 */
	private Map<BigDecimal, Double> calcularParamsGanhoLogistico(final ResultSet rsetNotas) throws Exception
	{
		final Map<BigDecimal, Double> params = new HashMap<BigDecimal, Double>();
		BigDecimal codParcOrig = null;
		BigDecimal codCidOrig = null;
		BigDecimal codParcDest = null;
		BigDecimal codCidDest = null;
		boolean primeiraLinha = true;
		while (rsetNotas.next())
		{
			if (primeiraLinha)
			{
				if (!transbordo)
				{
					// Only a NULL ORDEMCARGA uses the note's own origin. getBigDecimal returns
					// null for SQL NULL, so a zero value counts as an order here.
					if (rsetNotas.getBigDecimal("ORDEMCARGA") == null)
					{
						codParcOrig = rsetNotas.getBigDecimal("CODPARCORIG");
						codCidOrig = rsetNotas.getBigDecimal("CODCIDORIG");
					}
					else
					{
						if (rsetNotas.getBigDecimal("CODPARCORIGORD") == null)
							throw SKError.registry(TSLevel.ERROR, "CORE_E04552", new Exception("O parceiro p/origem da rota não foi informado na ordem de carga."));
						codParcOrig = rsetNotas.getBigDecimal("CODPARCORIGORD");
						codCidOrig = rsetNotas.getBigDecimal("CODCIDORIGORD");
					}
				}
				primeiraLinha = false;
			}
			// In transbordo each note is measured on its order's own origin and destination, not
			// chained from the previous note.
			if (transbordo)
			{
				if (rsetNotas.getBigDecimal("CODPARCORIGORD") == null)
					throw SKError.registry(TSLevel.ERROR, "CORE_E04553", new Exception("O parceiro p/origem do transbordo não foi informado na ordem de carga " + numOrdemCarga));
				codParcOrig = rsetNotas.getBigDecimal("CODPARCORIGORD");
				codCidOrig = rsetNotas.getBigDecimal("CODCIDORIGORD");
				codParcDest = rsetNotas.getBigDecimal("CODPARCDESTORD");
				codCidDest = rsetNotas.getBigDecimal("CODCIDDESTORD");
			}
			else
			{
				// Outside transbordo the origin is never advanced, so every note is measured from
				// the same starting point.
				codParcDest = rsetNotas.getBigDecimal("CODPARCDEST");
				codCidDest = getCidade(rsetNotas.getBigDecimal("CODCIDDEST"), rsetNotas.getBigDecimal("CODCIDENTREGA"));
			}
			String tipDist;
			final int tipCalcFrete = ordemCargaVO.asBigDecimal("TIPCALCFRETE").intValue();
			// Codes 6 and 7 are MANUAL_PESO and MANUAL_VALOR, which always measure between
			// partners.
			if ((tipCalcFrete == 6) || (tipCalcFrete == 7))
				tipDist = "P";
			else
			{
				final DynamicVO formulaVO = buscarFormula(ordemCargaVO.asBigDecimalOrZero("CODVEICULO"));
				tipDist = (formulaVO != null ? formulaVO.asString("TIPDIST") : "");
			}
			// Overwrites the totais field with this note's own round-trip totals. avaliarFormula
			// exposes that field as TOTAIS, so each note's formula sees only its own trip. After
			// the loop, totais holds the last note's totals.
			totais = calcularTotaisRotaIndividual(codParcOrig, codParcDest, codCidOrig, codCidDest, tipDist, rsetNotas);
			params.put(rsetNotas.getBigDecimal("NUNOTA"), calcularFreteFormula(ordemCargaVO.asBigDecimalOrZero("CODVEICULO")));
		}
		return params;
	}

	/**
	 * Calcula a quantidade de entregas neste carregamento.
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 */
	private void calcularQtdEntregas(final BigDecimal codEmp, final BigDecimal numOrdemCarga) throws Exception
	{
		final NativeSql sql = new NativeSql(jdbc);
		// Counts distinct partners among released notes (STATUSNOTA "L") with TIPMOV V or T.
		sql.appendSql("SELECT COUNT(DISTINCT CODPARC) AS QTDENTREGA");
		sql.appendSql(" FROM TGFCAB CAB, TGFORD ORD");
		sql.appendSql(" WHERE CAB.ORDEMCARGA = ORD.ORDEMCARGA");
		sql.appendSql(" AND CAB.TIPMOV IN ('V','T')");

		String paramFilEmpLocEst = MGECoreParameter.getParameterAsString("mgecom.filtro.empresa.local.est");

		if (!StringUtils.isEmpty(paramFilEmpLocEst))
		{
			StringBuffer buf = new StringBuffer();

			buf.append(paramFilEmpLocEst);

			// The {alias} and {emp} tokens in the parameter are replaced before it is used as an
			// IN list.
			StringUtils.replaceString("{alias}", "ORD", buf, true);

			StringUtils.replaceString("{emp}", "ORD.CODEMP", buf, true);

			sql.appendSql(" AND CAB.CODEMP IN(").appendSql(buf.toString()).appendSql(")");
		}
		else
			sql.appendSql(" AND CAB.CODEMP = ORD.CODEMP");
		sql.appendSql(" AND CAB.STATUSNOTA = 'L'");
		sql.appendSql(" AND ORD.ORDEMCARGA = ? ");
		sql.appendSql(montarCriterioEmpresas(codEmp, "ORD"));
		sql.addParameter(numOrdemCarga);
		final ResultSet rset = sql.executeQuery();
		BigDecimal qtdEntrega;
		if (rset.next())
			qtdEntrega = rset.getBigDecimal(1);
		else
			qtdEntrega = BigDecimal.ZERO;

		// Writes QTDENTREGA on every order row matched for the company, its alternative and the
		// coligadas.
		final String where = "this.ORDEMCARGA = ? " + montarCriterioEmpresas(codEmp, "this");
		final FinderWrapper finder = new FinderWrapper("OrdemCarga", where, numOrdemCarga);
		final Collection<PersistentLocalEntity> result = dwfEntityFacade.findByDynamicFinder(finder);
		for (final PersistentLocalEntity ordemCargaEntity : result)
		{
			final DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
			ordemCargaVO.setProperty("QTDENTREGA", qtdEntrega);
			ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
		}
	}

	/**
	 * Calcula os totais geral.
	 * @param rsetNotas As notas da ordem do carga.
	 */
	private void calcularTotaisRotaGeral(final ResultSet rsetNotas) throws Exception
	{
		// Builds totals for a closed tour: origin to the first note, note to note in SEQCARGA
		// order, then the last destination back to the start. Example: origin A and deliveries at
		// B then C sum A–B + B–C + C–A.
		totais = new Totais();
		BigDecimal codParcOrig = BigDecimal.ZERO;
		BigDecimal codCidOrig = BigDecimal.ZERO;
		BigDecimal codParcInicial = BigDecimal.ZERO;
		BigDecimal codCidInicial = BigDecimal.ZERO;
		BigDecimal codParcDest = BigDecimal.ZERO;
		BigDecimal codCidDest = BigDecimal.ZERO;
		boolean primeiraLinha = true;
		DynamicVO formulaVO = null;
		String tipDist = null;
		Collection<BigDecimal> parceiros = null;
		BigDecimal codCidAnt = null;
		while (rsetNotas.next())
		{
			if (primeiraLinha)
			{
				// In transbordo each row carries its own origin and destination from the order
				// columns, so only the starting point of the return leg is taken here.
				if (transbordo)
				{
					codParcInicial = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCORIGORD"));
					codCidInicial = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDORIGORD"));
				}
				else
				{
					// getInt returns 0 for SQL NULL, so notes without an order use the query's
					// CODPARCORIG and CODCIDORIG as the origin.
					if (rsetNotas.getInt("ORDEMCARGA") == 0)
					{
						codParcOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCORIG"));
						codCidOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDORIG"));
					}
					else
					{
						if (rsetNotas.getInt("CODPARCORIGORD") == 0)
							throw (SKError.registry(TSLevel.ERROR, "CORE_E04554", new Exception("O parceiro p/ origem da rota não foi informado na ordem de carga.")));
						codParcOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCORIGORD"));
						codCidOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDORIGORD"));
					}
					codParcInicial = codParcOrig;
					codCidInicial = codCidOrig;
				}
				formulaVO = buscarFormula((ordemCargaVO != null ? ordemCargaVO.asBigDecimalOrZero("CODVEICULO") : BigDecimalUtil.getValueOrZero(rsetNotas
					.getBigDecimal("CODVEICULO"))));
				tipDist = (formulaVO != null ? formulaVO.asString("TIPDIST") : "");
				// Manual freight types (6 and 7) take TIPDIST from the order, defaulting to "P".
				// Other types use the TIPDIST of the vehicle's formula.
				if (ordemCargaVO != null)
				{
					final BigDecimal tipCalcFrete = ordemCargaVO.asBigDecimal("TIPCALCFRETE");
					if (TipoCalculoFrete.MANUAL_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.MANUAL_VALOR.cod.equals(tipCalcFrete))
					{
						if (ordemCargaVO.asString("TIPDIST") != null)
							tipDist = ordemCargaVO.asString("TIPDIST");
						else
							tipDist = "P";
					}
				}
				parceiros = new HashSet<BigDecimal>();
				primeiraLinha = false;
			}
			if (transbordo)
			{
				if (rsetNotas.getInt("CODPARCORIGORD") == 0)
					throw SKError.registry(TSLevel.ERROR, "CORE_E04555", new Exception("O parceiro p/origem do transbordo não foi informado na ordem de carga "
						+ rsetNotas.getInt("ORDEMCARGA")));
				codParcOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCORIGORD"));
				codCidOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDORIGORD"));
				codParcDest = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCDESTORD"));
				codCidDest = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDDESTORD"));
			}
			else
			{
				codParcDest = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCDEST"));
				codCidDest = getCidade(rsetNotas.getBigDecimal("CODCIDDEST"), rsetNotas.getBigDecimal("CODCIDENTREGA"));
			}
			// Any tipDist other than "P" or "C", null included, measures by partners and cities
			// together.
			Double distancia;

			 // "P" parceiro ou "C" cidade
			if (TipoDistancia.PARCEIROS.str.equals(tipDist)) {
				distancia = calcularDistanciaParceiro(codParcOrig, codParcDest);
			}
			else if (TipoDistancia.CIDADES.str.equals(tipDist))
				distancia = calcularDistanciaCidade(codCidOrig, codCidDest);
			else {
				distancia = calcularDistancia(codParcOrig, codParcDest, codCidOrig, codCidDest);
			}
			
			BigDecimal qtdNF = BigDecimalUtil.getValueOrZero(totais.QTDNF);
			qtdNF = BigDecimal.valueOf((qtdNF.intValue() + 1));
			totais.QTDNF = (qtdNF);
			double distanciaTotal = totais.DISTANCIA;
			distanciaTotal += distancia; 
			totais.DISTANCIA = (distanciaTotal); 
			double pesoCab = totais.PESOCAB;
			pesoCab += rsetNotas.getDouble("PESO");
			totais.PESOCAB = (pesoCab); 
			double pesoIte = totais.PESOITE;
			pesoIte += rsetNotas.getDouble("PESOBRUTO");
			totais.PESOITE = (pesoIte); 
			double valor = totais.VALOR;
			valor += rsetNotas.getDouble("VALOR"); 
			totais.VALOR = (valor); 
			if (!parceiros.contains(rsetNotas.getBigDecimal("CODPARCDEST")))
				parceiros.add(rsetNotas.getBigDecimal("CODPARCDEST"));
			if (!codCidOrig.equals(codCidAnt))
			{
				String rota = totais.ROTA;
				StringBuffer rotaBuff = new StringBuffer();
				if (rota != null)
				{
					rotaBuff.append(rota);
					rotaBuff.append(", ");
				}
				DynamicVO cidadeVO = buscarCidade(codCidOrig);
				rotaBuff.append(cidadeVO.asString("NOMECID"));
				codCidAnt = codCidOrig;
				totais.ROTA = rota;

			}
			// The destination becomes the next leg's origin. After the loop it holds the last
			// destination, which starts the return leg.
			codParcOrig = codParcDest;
			codCidOrig = codCidDest;
		}
		if (!codCidOrig.equals(codCidAnt))
		{
			StringBuffer rotaBuff = new StringBuffer();
			rotaBuff.append(totais.ROTA);
			rotaBuff.append(", ");
			rotaBuff.append(buscarCidade(codCidOrig).asString("NOMECID"));
			totais.ROTA = rotaBuff.toString();
		}
		// Return leg from the last destination back to codParcInicial/codCidInicial.
		Double distancia;
		if (TipoDistancia.PARCEIROS.str.equals(tipDist))
			distancia = calcularDistanciaParceiro(codParcOrig, codParcInicial);
		else if (TipoDistancia.CIDADES.str.equals(tipDist))
			distancia = calcularDistanciaCidade(codCidOrig, codCidInicial);
		else
			distancia = calcularDistancia(codParcOrig, codParcInicial, codCidOrig, codCidInicial);
		double distanciaToTal = totais.DISTANCIA;
		totais.DISTANCIA = (distanciaToTal + distancia); 

		// Persists the totals on the order when one is loaded.
		gravarTotaisRota(totais);
	}

	/**
	 * Calcula os totais de uma nota individual, considerando a distância de ida e volta.
	 *
	 * @param codParcOrig Código do parceiro de origem.
	 * @param codParcDest Código do parceiro de destino.
	 * @param codCidOrig Código da cidade de origem.
	 * @param codCidDest Código da cidade de destino.
	 * @param tipDist Tipo da distância (P: parceiro ou C: Cidades).
	 * @param rsetNotas A nota posicionada.
	 * @return Os totais da nota.
	 */
	private Totais calcularTotaisRotaIndividual(final BigDecimal codParcOrig, final BigDecimal codParcDest, final BigDecimal codCidOrig,
		final BigDecimal codCidDest, final String tipDist, final ResultSet rsetNotas) throws Exception
	{

		final Totais totais = new Totais();
		totais.QTDNF = BigDecimal.ONE;
		totais.PESOCAB = rsetNotas.getDouble("PESO");
		totais.PESOITE = rsetNotas.getDouble("PESOBRUTO");
		totais.VALOR = rsetNotas.getDouble("VALOR");
		totais.QTDPARCEIRO = BigDecimal.ONE;
		// Doubled to count both going and coming back. Example: a 35 km leg counts as 70 km.
		if (TipoDistancia.PARCEIROS.str.equals(tipDist))
			totais.DISTANCIA = calcularDistanciaParceiro(codParcOrig, codParcDest) * 2;
		else if (TipoDistancia.CIDADES.str.equals(tipDist))
			totais.DISTANCIA = calcularDistanciaCidade(codCidOrig, codCidDest) * 2;
		else
			totais.DISTANCIA = calcularDistancia(codParcOrig, codParcDest, codCidOrig, codCidDest) * 2;
		return totais;
	}

	/**
	 * Fatura as notas intercompany para a empresa informada.
	 *
	 * @param codEmp Código da empresa.
	 * @param codLocal Código do local.
	 * @param where Sql para a geração.
	 * @param ordemCargaVO VO da Ordem de carga.
	 * @param nuNotaOrigem Número da nota de origem.
	 */
	private void faturarInterCompany(final BigDecimal codEmp, final BigDecimal codLocal, final String where, final DynamicVO ordemCargaVO,
		final BigDecimal nuNotaOrigem) throws Exception
	{
		final CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
		cfgFat.setInterCompany(true);
		cfgFat.setCodTabPrecoInterCompany(paramTabPrecoInterCompany);
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
		// The company needs a partner, which becomes the invoice destination.
		if (empresaVO.asInt("CODPARC") == 0)
			throw (SKError.registry(TSLevel.ERROR, "CORE_E04556", new Exception("Parceiro da empresa " + codEmp + " não foi configurado")));
		DynamicVO cabModeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaOrigem);
		DynamicVO topVO = ComercialUtils.getTipoOperacao(cabModeloNotaVO.asBigDecimal("CODTIPOPER"));
		cfgFat.setCodTipOper(cabModeloNotaVO.asBigDecimal("CODTIPOPER"));
		cfgFat.setDtEntSai(new Timestamp(System.currentTimeMillis()));
		cfgFat.setSerie(cabModeloNotaVO.asString("SERIENOTA"));
		cfgFat.setCodParcDestino(empresaVO.asBigDecimal("CODPARC"));
		cfgFat.setCodEmpOrdemCarga(codEmp);
		cfgFat.setOrdemCarga(ordemCargaVO.asBigDecimal("ORDEMCARGA"));
		cfgFat.setCodParcTransportadora(ordemCargaVO.asBigDecimal("CODPARCTRANSP"));
		cfgFat.setCodLocalItem(codLocal);
		cfgFat.setCodVeiculo(ordemCargaVO.asBigDecimal("CODVEICULO"));
		cfgFat.setTipMov(topVO.asString("TIPMOV"));
		CentralFaturamento centralFaturamento = new CentralFaturamento();
		centralFaturamento.setConfiguracaoFaturamento(cfgFat);
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUNOTA");
		sql.appendSql("FROM TGFCAB");
		sql.appendSql(where);
		// Skips notes whose items already link through TGFVAR to a note with the model's TOP, so a
		// second run does not invoice them again.
		sql.appendSql(" AND NOT EXISTS (");
		sql.appendSql(" \tSELECT 1");
		sql.appendSql("     FROM TGFVAR V, TGFCAB C");
		sql.appendSql("     WHERE V.NUNOTAORIG = TGFITE.NUNOTA");
		sql.appendSql("\t\tAND V.SEQUENCIAORIG = TGFITE.SEQUENCIA");
		sql.appendSql("\t\tAND V.NUNOTA = C.NUNOTA");
		sql.appendSql("\t\tAND C.CODTIPOPER = ? )");
		sql.addParameter(cabModeloNotaVO.asString("CODTIPOPER"));
		ResultSet rset = sql.executeQuery();
		Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
		while (rset.next())
			notas.add(rset.getBigDecimal(1));
		centralFaturamento.faturar(notas, nuNotaOrigem, jdbc);
	}

	/**
	 * Seleciona todas as ordens de carga filhas, baseadas na ordem de carga pai.
	 * @param ordemCargaPaiVO A ordem de carga que possui referência com a sua filha.
	 */
	private void gerarFilhosOrdemCarga(final DynamicVO ordemCargaPaiVO) throws Exception
	{
		gerarFilhosOrdemCarga(ordemCargaPaiVO, 0);
	}

	/**
	 * Seleciona todas as ordens de carga filhas, baseadas na ordem de carga pai.
	 * @param ordemCargaPaiVO A ordem de carga que possui referência com a sua filha.
	 * @param nivel Nível da ordem de carga.
	 */
	private void gerarFilhosOrdemCarga(final DynamicVO ordemCargaPaiVO, final int nivel) throws Exception
	{
		// ordemCargaRef holds only the keys on the current path from the root. Each key is added
		// on entry and removed in finally. An order reached twice through separate branches is
		// accepted; an order that leads back to itself throws CORE_E04557.
		final Object chave = ordemCargaPaiVO.getPrimaryKey();
		if (ordemCargaRef.contains(chave))
			throw SKError.registry(TSLevel.ERROR, "CORE_E04557",
					new Exception("Erro de referência circular no cadastro da ordem de carga "
							+ ordemCargaPaiVO.asBigDecimal("ORDEMCARGA") + " da empresa " + ordemCargaPaiVO.asBigDecimal("CODEMP")));
		ordemCargaRef.add(chave);
		// An existing FILHOS list is kept and appended to.
		if (!ordemCargaPaiVO.containsProperty("FILHOS")) {
			ordemCargaPaiVO.setAceptTransientProperties(true);
			ordemCargaPaiVO.setProperty("FILHOS", new ArrayList<>());
		}
		try
		{
			// Children are matched by ORDEMCARGAPAI alone, without the company.
			final FinderWrapper ordemCargaFilhaLocalFinder = new FinderWrapper("OrdemCarga", "this.ORDEMCARGAPAI = ?", ordemCargaPaiVO.asBigDecimal("ORDEMCARGA"));
			final Collection<DynamicVO> ordensCargaFilhas = dwfEntityFacade.findByDynamicFinderAsVO(ordemCargaFilhaLocalFinder);
			for (final DynamicVO ordemCargaFilhaVO : ordensCargaFilhas)
			{
				// A child equal to ordemCargaAlterada is skipped here; the altered copy is added
				// further down instead.
				if ((ordemCargaAlterada == null)
					|| !ordemCargaAlterada.asBigDecimal("CODEMP").equals(ordemCargaFilhaVO.asBigDecimal("CODEMP"))
					|| !ordemCargaAlterada.asBigDecimal("ORDEMCARGA").equals(ordemCargaFilhaVO.asBigDecimal("ORDEMCARGA")))
				{
					final int nivelLocal;
					if (ordemCargaFilhaVO.asBoolean("TEMTRANSBORDO"))
						nivelLocal = nivel + 1;
					else
						nivelLocal = nivel;
					// Each child is filled depth-first before being attached, so FILHOS is
					// complete at every level.
					gerarFilhosOrdemCarga(ordemCargaFilhaVO, nivelLocal);
					ordemCargaPaiVO.asCollection("FILHOS").add(ordemCargaFilhaVO);
				}
			}
			if ((ordemCargaAlterada != null)
				&& ordemCargaAlterada.asBigDecimal("CODEMP").equals(ordemCargaPaiVO.asBigDecimal("CODEMP"))
				&& ordemCargaAlterada.asBigDecimal("NIVEL").equals(ordemCargaPaiVO.asBigDecimal("ORDEMCARGA")))
			{
				gerarFilhosOrdemCarga(ordemCargaAlterada);
				ordemCargaPaiVO.asCollection("FILHOS").add(ordemCargaAlterada);
			}
		}
		finally
		{
			ordemCargaRef.remove(chave);
		}
	}

	/**
	 * Executa a interligação de movimentação entre empresas.
	 *
	 * @param ordemCargaVO VO da Ordem de carga.
	 *
	 * @throws Exception Em caso de alguma configuração errada ou dados inválidos
	 */
	private void gerarMovimentacaoInterCompany(final DynamicVO ordemCargaVO) throws Exception
	{
		// Without an intercompany list there is nothing to do. Once it is set, both model notes
		// and LOCAISINTERCOMP are mandatory.
		if (paramEmpresasInterCompany == null)
			return;
		if (paramModeloNotaVendaInterCompany == null)
			throw (SKError.registry(TSLevel.ERROR, "CORE_E04558", new Exception("Parâmetro MODNOTAVENDAIC deve ser preenchido")));
		if (paramModeloNotaCompraInterCompany == null)
			throw (SKError.registry(TSLevel.ERROR, "CORE_E04559", new Exception("Parâmetro MODNOTACOMPRAIC deve ser preenchido")));
		if (paramLocaisInterCompany == null)
			throw (SKError.registry(TSLevel.ERROR, "CORE_E04560", new Exception("Parâmetro LOCAISINTERCOMP não está configurado")));
		// Maps destination company to origin company; the locais map goes from company to local.
		final Map<BigDecimal, BigDecimal> empresasInterCompany = new HashMap<BigDecimal, BigDecimal>(ListBuilder.buildNumericMapFromParameter(paramEmpresasInterCompany));
		final Map<BigDecimal, BigDecimal> locaisIterCompany = new HashMap<BigDecimal, BigDecimal>(ListBuilder.buildNumericMapFromParameter(paramLocaisInterCompany));
		final NativeSql sqlEmpresa = new NativeSql(jdbc);
		sqlEmpresa.appendSql("SELECT DISTINCT CODEMP");
		sqlEmpresa.appendSql(" FROM TGFCAB");
		sqlEmpresa.appendSql(" WHERE ");
		final String whereNotas = getListaNotaAsSqlIn(ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA"), ordemCargaVO.asBigDecimal("CODTIPOPERTRANSB"), null);
		sqlEmpresa.appendSql(whereNotas);
		final Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<CentralCertificacaoUtils.FiltroCentral>();
		final CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Empresa", "TGFCAB", "CODEMP");
		filtros.add(filtroEmpresa);
		final CentralCertificacaoUtils.FiltroCentral filtroCentroResultado = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Centro de Resultado", "TGFCAB", "CODCENCUS");
		filtros.add(filtroCentroResultado);
		final CentralCertificacaoUtils.FiltroCentral filtroNatureza = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Natureza", "TGFCAB", "CODNAT");
		filtros.add(filtroNatureza);
		final CentralCertificacaoUtils.FiltroCentral filtroProjeto = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Projeto", "TGFCAB", "CODPROJ");
		filtros.add(filtroProjeto);
		final CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Parceiro", "TGFCAB", "CODPARC");
		filtros.add(filtroParceiro);
		final CentralCertificacaoUtils.FiltroCentral filtroTipoOperacao = CentralCertificacaoUtils.buildRegraCentral(codUsu, "TOP", "TGFCAB", "CODTIPOPER");
		filtros.add(filtroTipoOperacao);
		for (final CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros)
		{
			if (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null)
				sqlEmpresa.appendSql(" AND ").appendSql(filtroCentral.getWhere());
			if (filtroCentral.getParametros() != null)
				sqlEmpresa.addParameter(filtroCentral.getParametros());
		}
		final ResultSet rset = sqlEmpresa.executeQuery();
		while (rset.next())
		{
			final BigDecimal codEmpDest = rset.getBigDecimal("CODEMP");
			// Companies absent from the list are skipped.
			if (empresasInterCompany.containsKey(codEmpDest))
			{
				final BigDecimal codEmpOrig = empresasInterCompany.get(codEmpDest);
				if (!locaisIterCompany.containsKey(codEmpOrig))
					throw (SKError.registry(TSLevel.ERROR, "CORE_E04561", new Exception("Não encontrado no parâmetro LOCAISINTERCOMP o local padrão para a empresa intercompany " + codEmpOrig)));
				if (!locaisIterCompany.containsKey(codEmpDest))
					throw (SKError.registry(TSLevel.ERROR, "CORE_E04562", new Exception("Não encontrado no parâmetro LOCAISINTERCOMP o local padrão para a empresa intercompany " + codEmpDest)));
				final BigDecimal codLocalOrig = locaisIterCompany.get(codEmpOrig);
				final BigDecimal codLocalDest = locaisIterCompany.get(codEmpDest);
				gerarNotasInterCompany(codEmpOrig, codEmpDest, codLocalOrig, codLocalDest, whereNotas, ordemCargaVO);
			}
		}
	}

	/**
	 * Executa a geração da nota de acompanhamento.
	 * @param ordemCargaPaiVO A ordem de carga que possui referência com a sua filha.
	 * @param seqCarga Sequência de carga para agrupamento das notas para geração de uma nota de acompanhamento.
	 * @param notas Coleção de notas para a formação de sequencia de carga.
	 */
	private void gerarNotaAcompanhamento(final DynamicVO ordemCargaPaiVO, final BigDecimal seqCarga, final Collection<BigDecimal> notas)
		throws Exception
	{
		if (paramModeloNotaTransbordo == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E04563",
					new Exception("O parâmetro 'MODNOTATRANSB', Modelo de nota para transbordo," + " deve ser configurado primeiro."));
		DynamicVO cabVO;
		try
		{
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", paramModeloNotaTransbordo);
		}
		catch (FinderException e)
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E04564", new Exception("Nota configurada no parâmetro 'MODNOTATRANSB' não existe: "
				+ paramModeloNotaTransbordo));
		}
		DynamicVO topVO;
		// Reads the ordemCargaVO field (the root order), not ordemCargaPaiVO. Without a transbordo
		// TOP on it, the model note's TOP is used.
		if (ordemCargaVO.asInt("CODTIPOPERTRANSB") == 0)
			topVO = ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"));
		else
			topVO = ComercialUtils.getTipoOperacao(ordemCargaVO.asBigDecimal("CODTIPOPERTRANSB"));
		Collection<BigDecimal> notasSelecao = getListaNota(ordemCargaPaiVO.asBigDecimal("CODEMP"), ordemCargaPaiVO.asBigDecimal("ORDEMCARGA"),
			topVO.asBigDecimal("CODTIPOPER"));
		if (notasSelecao.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "CORE_E04565", new Exception("Nenhuma nota encontrada para geração de nota de acompanhamento."));
		final CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
		cfgFat.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
		cfgFat.setDtEntSai(new Timestamp(System.currentTimeMillis()));
		cfgFat.setSerie(cabVO.asString("SERIENOTA"));
		cfgFat.setCodParcDestino(ordemCargaPaiVO.asBigDecimal("CODPARCDEST"));
		cfgFat.setCodEmpOrdemCarga(ordemCargaPaiVO.asBigDecimal("CODEMP"));
		cfgFat.setOrdemCarga(ordemCargaPaiVO.asBigDecimal("ORDEMCARGA"));
		cfgFat.setCodParcTransportadora(ordemCargaPaiVO.asBigDecimal("CODPARCTRANSP"));
		cfgFat.setSeqCarga(seqCarga);
		cfgFat.setCodLocalItem(ordemCargaPaiVO.asBigDecimal("CODLOCAL"));
		cfgFat.setCodVeiculo(ordemCargaPaiVO.asBigDecimal("CODVEICULO"));
		cfgFat.setFaturarDestinatario(true);
		cfgFat.setFaturarTransbordo(true);
		cfgFat.setTipMov(topVO.asString("TIPMOV"));
		cfgFat.setTipMovDest(topVO.asString("TIPMOV"));
		CentralFaturamento centralFaturamento = new CentralFaturamento();
		centralFaturamento.setConfiguracaoFaturamento(cfgFat);
		centralFaturamento.fatura2(notasSelecao, paramModeloNotaTransbordo, jdbc);
		notas.addAll(centralFaturamento.getNotasFaturadas());
	}

	/**
	 * Executa a geração da nota de acompanhamento.
	 * @param ordemCargaPaiVO A ordem de carga que possui referência com a sua filha.
	 * @param notas Coleção de notas para a formação de sequencia de carga.
	 */
	private void gerarNotasAcompanhamento(final DynamicVO ordemCargaPaiVO, final Collection<BigDecimal> notas) throws Exception
	{
		// seqCarga is the number of notes generated so far. Example: if the root produces 2 notes,
		// the next order down gets sequence 2. Recursion goes only into children with
		// TEMTRANSBORDO.
		gerarNotaAcompanhamento(ordemCargaPaiVO, BigDecimal.valueOf(notas.size()), notas);
		for (Object ordemCargaFilhaObj : ordemCargaPaiVO.asCollection("FILHOS"))
		{
			DynamicVO ordemCargaFilhaVO = (DynamicVO) ordemCargaFilhaObj;
			if (ordemCargaFilhaVO.asBoolean("TEMTRANSBORDO"))
				gerarNotasAcompanhamento(ordemCargaFilhaVO, notas);
		}
	}

	/**
	 * Executa a geração das notas intercompany.
	 *
	 * @param codEmpOrig Código da empresa de origem.
	 * @param codEmpDest Código da empresa de destino.
	 * @param codLocalOrig Código do local de origem.
	 * @param codLocalDest Código do local de destino.
	 * @param where Condição dos dados a serem buscados.
	 * @param ordemCargaVO a ordem de carga que está sendo calculada.
	 */
	private void gerarNotasInterCompany(final BigDecimal codEmpOrig, final BigDecimal codEmpDest, final BigDecimal codLocalOrig,
		final BigDecimal codLocalDest, final String where, final DynamicVO ordemCargaVO) throws Exception
	{
		// The sale on the origin side is invoiced first, then the purchase on the destination
		// side.
		faturarInterCompany(codEmpOrig, codLocalOrig, where, ordemCargaVO, paramModeloNotaVendaInterCompany);
		faturarInterCompany(codEmpDest, codLocalDest, where, ordemCargaVO, paramModeloNotaCompraInterCompany);

	}

	/**
	 * Obtém a cidade de entrega, se informada, ou a cidade do parceiro.
	 * @param codCid Código da cidade.
	 * @param codCidEntrega Código da cidade de entrêga da nota.
	 * @return A cidade de entrega ou a cidade do parceiro.
	 */
	private BigDecimal getCidade(final BigDecimal codCid, final BigDecimal codCidEntrega)
	{
		// A null or zero delivery city falls back to the partner's city.
		return BigDecimalUtil.getValueOrZero(codCidEntrega).intValue() == 0 ? codCid : codCidEntrega;
	}

	/**
	 * Obtém o código da empresa alternativa, conforme o filtro de empresa da ordem de carga.
	 * @param codEmp Código da empresa para a verificação.
	 * @return O código da empresa.
	 */
	private BigDecimal getCodEmp2(final BigDecimal codEmp)
	{
		// Returns an alternative company only when the "despreza empresa" parameter is on and no
		// transbordo is running. Otherwise it returns the company itself, which turns "(CODEMP = ?
		// OR CODEMP = ?)" into a single-company test. When active, it runs one query per call.
		if (!transbordo && paramDeprezarEmpresa)
		{
			if (paramFilEmpresa != null)
			{
				NativeSql sql = null;
				try
				{
					sql = new NativeSql(jdbc);
					// OCFILTROEMP holds an SQL expression, evaluated against DUAL with :CODEMP
					// bound. Its first column is the alternative company.
					sql.appendSql("SELECT (" + paramFilEmpresa + ") FROM DUAL");
					sql.setNamedParameter("CODEMP", codEmp);
					ResultSet rset = sql.executeQuery();
					if (rset.next())
						return rset.getBigDecimal(1);
					throw SKError.registry(TSLevel.ERROR, "CORE_E04568", new IllegalStateException("Erro SNK9898: verifique sintaxe do parametro 'OCFILTROEMP'"));
				}
				catch (Exception e)
				{
					// This catch also receives the CORE_E04568 error thrown in the try, so every
					// failure in this block surfaces as CORE_E04567.
					throw SKError.registry(TSLevel.ERROR, "CORE_E04567", new IllegalStateException(e));
				}
				finally
				{
					NativeSql.releaseResources(sql);
				}
			}
			else
				throw SKError.registry(TSLevel.ERROR, "CORE_E04566", new IllegalStateException(
					"Erro SNK9898: Configuração não suportada. O parâmetro DESPEMPCALCFRET está ligado, mas o OCFILTROEMP não está preenchido. Favor entrar em contato com nosso suporte"));
		}
		return codEmp;
	}

	/**
	 * Seleciona todas as notas da ordem de carga, excluindo a top de transbordo.
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @param codTopTransbordo Código da top de transbordo.
	 */
	private Collection<BigDecimal> getListaNota(final BigDecimal codEmp, final BigDecimal numOrdemCarga, final BigDecimal codTopTransbordo)
		throws Exception
	{
		Collection<DynamicVO> ordensCarga = getListaOrdemCarga(codEmp, numOrdemCarga);
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUNOTA");
		sql.appendSql(" FROM TGFCAB");
		sql.appendSql(" WHERE");
		sql.appendSql(" TIPMOV = 'V' AND STATUSNOTA = 'L'");
		// A null codTopTransbordo makes this comparison unknown in SQL, so no note is selected.
		sql.appendSql(" AND CODTIPOPER <> ?");
		sql.appendSql(" AND (");
		sql.addParameter(codTopTransbordo);
		boolean primeiro = true;
		// Covers the parent order and only its direct children. Deeper orders stay inside each
		// child's own FILHOS list.
		for (DynamicVO ordemCargaVO : ordensCarga)
		{
			if (primeiro)
				primeiro = false;
			else
				sql.appendSql(" OR ");
			sql.appendSql(" (CODEMP = ? AND ORDEMCARGA = ?) ");
			sql.addParameter(ordemCargaVO.asBigDecimal("CODEMP"));
			sql.addParameter(ordemCargaVO.asBigDecimal("ORDEMCARGA"));
		}
		sql.appendSql(")");
		ResultSet rset = sql.executeQuery();
		Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
		while (rset.next())
			notas.add(rset.getBigDecimal(1));
		return notas;
	}

	/**
	 * Seleciona todas as notas da ordem de carga, excluindo a top de transbordo, e encaixa em uma linha um SQL partindo do princípio que a conciderar como NUNOTA IN (1, 2, 3).
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @param codTopTransbordo Código da top de transbordo.
	 * @param alias Apelido do campo NUNOTA da nota.
	 */
	private String getListaNotaAsSqlIn(final BigDecimal codEmp, final BigDecimal numOrdemCarga, final BigDecimal codTopTransbordo,
		final String alias) throws Exception
	{
		// At least one note is required; an empty list throws CORE_E04569. Past 501 notes the
		// groups are joined with a bare OR and no enclosing parentheses.
		final Collection<BigDecimal> notas = getListaNota(codEmp, numOrdemCarga, codTopTransbordo);
		if (notas.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "CORE_E04569", new Exception("Nenhuma nota encontrada"));
		final StringBuffer sb = new StringBuffer();
		if (alias != null)
		{
			sb.append(alias);
			sb.append(".");
		}
		sb.append("NUNOTA IN ( ");
		int count = 0;
		for (final BigDecimal nuNota : notas)
		{
			sb.append(nuNota);
			// A new "NUNOTA IN (" group starts after the value at index 500 and after every 500
			// values from there, unless that value is the last. Example: 1200 notes give groups of
			// 501, 500 and 199 values. This keeps each list below the 1000-item limit Oracle sets
			// on an IN list.
			if ((count > 0) && ((count % 500) == 0) && (count < (notas.size() - 1)))
			{
				sb.append(" ) OR ");
				if (alias != null)
				{
					sb.append(alias);
					sb.append(".");
				}
				sb.append("NUNOTA IN ( ");
			}
			else
			{
				if (count < (notas.size() - 1))
					sb.append(", ");
			}
			count++;
		}
		sb.append(" )");
		return sb.toString();
	}

	/**
	 * Retorna o tipo de rateio de acordo com o cálculo da fórmula.
	 * @param tipoCalculo Tipo do cálculo da fórmula.
	 * @return O tipo de rateio.
	 */
	private TipoRateio getTipoRateio(final BigDecimal tipoCalculo)
	{
		TipoRateio tipoRateio = null;
		// Reads the ordemCargaVO field, not the argument, so the field must already hold the
		// order. Codes 1, 4 and 6 split by weight, 3 by ganho logístico, and anything else, null
		// included, by value.
		final BigDecimal tipCalcFrete = ordemCargaVO.asBigDecimal("TIPCALCFRETE");
		if (TipoCalculoFrete.FORMULA_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.ROTA_PESO.cod.equals(tipCalcFrete)
			|| TipoCalculoFrete.MANUAL_PESO.cod.equals(tipCalcFrete))
			tipoRateio = TipoRateio.PESO;
		else if (TipoCalculoFrete.FORMULA_GANHOLOGISTICO.cod.equals(tipCalcFrete))
			tipoRateio = TipoRateio.GANHO_LOGISTICO;
		else
			tipoRateio = TipoRateio.VALOR_TOTAL;
		return tipoRateio;
	}

	/**
	 * Obtém a sql a partir da empresa.
	 * @param where Critério para pesquisa.
	 * @return A sql a partir da empresa.
	 */
	private String getWhereEmpresa(final String where) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUNOTA");
		sql.appendSql(" FROM TGFCAB");
		sql.appendSql(" WHERE CODEMP = ?");
		Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<CentralCertificacaoUtils.FiltroCentral>();
		CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Empresa", "TGFCAB", "CODEMP");
		filtros.add(filtroEmpresa);
		CentralCertificacaoUtils.FiltroCentral filtroCentroResultado = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Centro de Resultado", "TGFCAB",
			"CODCENCUS");
		filtros.add(filtroCentroResultado);
		CentralCertificacaoUtils.FiltroCentral filtroNatureza = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Natureza", "TGFCAB", "CODNAT");
		filtros.add(filtroNatureza);
		CentralCertificacaoUtils.FiltroCentral filtroProjeto = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Projeto", "TGFCAB", "CODPROJ");
		filtros.add(filtroProjeto);
		CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Parceiro", "TGFCAB", "CODPARC");
		filtros.add(filtroParceiro);
		CentralCertificacaoUtils.FiltroCentral filtroTipoOperacao = CentralCertificacaoUtils.buildRegraCentral(codUsu, "TOP", "TGFCAB", "CODTIPOPER");
		filtros.add(filtroTipoOperacao);
		for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros)
		{
			sql.appendSql(filtroCentral.getWhere());
			sql.addParameter(filtroCentral.getParametros());
		}
		sql.appendSql(where);
		StringBuffer whereEmpresaBuff = new StringBuffer();
		whereEmpresaBuff.append(" NUNOTA IN (");
		ResultSet rset = sql.executeQuery();
		boolean primeiro = true;
		while (rset.next())
		{
			if (primeiro)
				primeiro = false;
			else
				whereEmpresaBuff.append(", ");
			whereEmpresaBuff.append(rset.getBigDecimal(1));
		}
		whereEmpresaBuff.append(")");
		return whereEmpresaBuff.toString();
	}

	/**
	 * Grava os totais calculados.
	 *
	 * @param totaisRota O totais da rota.
	 */
	private void gravarTotaisRota( final Totais totaisRota ) throws Exception
	{
		if( ordemCargaVO != null )
		{
			final BigDecimal tipCalcFrete = ordemCargaVO.asBigDecimal( "TIPCALCFRETE" );
			// For route types the computed distance is replaced by the order's stored KMFIN.
			if( TipoCalculoFrete.ROTA_PESO.cod.equals( tipCalcFrete ) || TipoCalculoFrete.ROTA_VALOR.cod.equals( tipCalcFrete ) )
				totaisRota.DISTANCIA = ordemCargaVO.asDouble( "KMFIN" );
			// Example: KMINIC 1000 and a distance of 250 km give KMFIN 1250.
			ordemCargaVO.setProperty( "KMFIN", BigDecimal.valueOf( ordemCargaVO.asDouble( "KMINIC" ) + totaisRota.DISTANCIA ) );
			ordemCargaVO.setProperty( "ROTEIRO", totaisRota.ROTA );
			// Writes the whole cached VO back through the entity.
			final PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey( "OrdemCarga", new Object[]
			{ordemCargaVO.asBigDecimal( "CODEMP" ), ordemCargaVO.asBigDecimal( "ORDEMCARGA" )} );
			ordemCargaEntity.setValueObject( (EntityVO) ordemCargaVO );
		}
	}

	/**
	 * Inicializa alguns dados para o cálculo do frete.
	 *
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @param tipMov Tipo de movimento.
	 */
	private void inicializarCalculoFreteOrdemCarga( final BigDecimal codEmp, final BigDecimal numOrdemCarga, final String tipMov )
		throws Exception
	{
		// These fields feed ratearFrete, which rebuilds the same notes query from them.
		this.codEmp = codEmp;
		this.numOrdemCarga = numOrdemCarga;
		this.tipMov = tipMov;
		ordemCargaVO = buscarOrdemCarga( codEmp, numOrdemCarga );
		final boolean freteJaCalculado = ordemCargaVO.asBoolean( "FRETECALC" );
		// Without recalculation permission, an order already marked FRETECALC is refused. With
		// permission, it is still refused once the freight has reached TGFFRE.
		if( !podeRecalcularFrete && freteJaCalculado )
			throw SKError.registry( TSLevel.ERROR, "CORE_E04570", new Exception( "Frete já foi calculado para esta ordem de carga." ) );
		if( freteJaCalculado )
			validarFreteComFinanceiro( null, codEmp, numOrdemCarga );
		calcularQtdEntregas( codEmp, numOrdemCarga );
		final NativeSql sqlNotas = montarSqlNotas( codEmp, numOrdemCarga, tipMov );
		final ResultSet rsetNotas = sqlNotas.executeQuery();
		calcularTotaisRotaGeral( rsetNotas );
	}

	/**
	 * Método auxiliar que inicializa os parâmetros do sistema.
	 * @throws Exception em caso de erro de leitura dos parâmetros do sistema
	 */
	private void inicializarParametros() throws Exception
	{
		// A null or zero user may always recalculate. Otherwise CONTACESSO must contain "U", and
		// an unknown user throws CORE_E04571.
		if (BigDecimalUtil.getValueOrZero(codUsu).intValue() == 0)
			podeRecalcularFrete = true;
		else
		{
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CONTACESSO");
			sql.appendSql(" FROM TSIUSU");
			sql.appendSql(" WHERE CODUSU = ?");
			sql.addParameter(codUsu);
			ResultSet rset = sql.executeQuery();
			if (rset.next())
			{
				String contAcesso = rset.getString(1);
				podeRecalcularFrete = contAcesso == null ? false : contAcesso.contains("U");
			}
			else
				throw SKError.registry(TSLevel.ERROR, "CORE_E04571", new Exception("Não foi possível encontrar o usuário " + codUsu));
		}
		paramDeprezarEmpresa = (Boolean) MGECoreParameter.getParameter("com.despreza.empresa.frete");
		paramEmpresasColigadas = (String) MGECoreParameter.getParameter("com.lista.empresas.coligadas.frete");
		// Blank becomes null, so getCodEmp2 treats a blank OCFILTROEMP as not configured.
		paramFilEmpresa = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.ordemcarga.filtroemp"));
		paramCalcCusto = ((Boolean) MGECoreParameter.getParameter("com.recalcular.custos.frete")).booleanValue();
		paramEmpresasInterCompany = (String) MGECoreParameter.getParameter("com.intercompany.empresas");
		paramModeloNotaTransbordo = (BigDecimal) MGECoreParameter.getParameter("com.nota.transbordo");
		paramModeloNotaVendaInterCompany = (BigDecimal) MGECoreParameter.getParameter("com.intercompany.modelo.nota.venda");
		paramModeloNotaCompraInterCompany = (BigDecimal) MGECoreParameter.getParameter("com.intercompany.modelo.nota.compra");
		paramLocaisInterCompany = (String) MGECoreParameter.getParameter("com.intercompany.locais");
		paramTabPrecoInterCompany = (BigDecimal) MGECoreParameter.getParameter("com.intercompany.tab.preco");

		final BigDecimal paramModeloNotaCN48 = (BigDecimal) MGECoreParameter.getParameter("com.modelo.nota.saida.caixas.cn48");
		// Any model code above zero turns on cn48, which leaves the coligadas out of
		// montarCriterioEmpresas.
		cn48 = (paramModeloNotaCN48 != null && paramModeloNotaCN48.intValue() > 0);
	}

	/**
	 * Monta o agrupamento e a ordenação da consulta de notas.
	 * @return A string do agrupamento das notas.
	 */
	private String montarAgrupamentoNotas()
	{
		// The GROUP BY must list every non-aggregated column selected by queNotas.sql.
		StringBuffer groupBy = new StringBuffer();
		groupBy.append(" GROUP BY CAB.SEQCARGA");
		groupBy.append(" ,CAB.NUNOTA");
		groupBy.append(" ,EMP.CODPARC");
		groupBy.append(" ,EMP.CODCID");
		groupBy.append(" ,ORD.CODPARCORIG");
		groupBy.append(" ,PARORIG.CODCID");
		groupBy.append(" ,CAB.CODPARC");
		groupBy.append( " ,PAR.CODCID" );
		groupBy.append( " ,ORD.CODPARCDEST" );
		groupBy.append (" ,PARDEST.CODCID" );
		groupBy.append( " ,CAB.TIPFRETE" );
		groupBy.append(" ,CAB.VLRFRETE");
		groupBy.append( " ,CAB.PESO" );
		groupBy.append( " ,CAB.VLRNOTA" );
		groupBy.append( " ,CAB.CODVEICULO" );
		groupBy.append( " ,ORD.DTINIC" );
		groupBy.append(" ,CAB.CODEMP");
		groupBy.append(" ,CAB.ORDEMCARGA");
		groupBy.append(" ,CAB.DTNEG");
		groupBy.append(" ,CAB.QTDVOL");
		groupBy.append(" ,CPL.CODCIDENTREGA");
		groupBy.append(" ,CAB.VLRFRETECPL");
		groupBy.append(" ,CAB.CODTIPOPER");
		groupBy.append(" ,TPO.CALCICMS");
		groupBy.append(" ,PAR.IPIINCICMS");
		groupBy.append(" ,TPO.SOMASUBST");
		groupBy.append(" ,TPO.PRECIFICA");
		groupBy.append(" ,CAB.STATUSNOTA");
		groupBy.append(" ,CAB.DTENTSAI");
		groupBy.append(" ,CAB.DTMOV");
		groupBy.append(" ,CAB.DTFATUR");
		// SEQCARGA fixes the delivery order used by every distance chain and by the rounding in
		// ratearFrete.
		groupBy.append(" ORDER BY CAB.SEQCARGA");
		return groupBy.toString();
	}

	/**
	 * Monta uma cláusula baseada no código da empresa.
	 * @param codEmp Código da empresa.
	 * @param apelido Apelido da tabela.
	 * @return Uma cláusula baseada no código da empresa.
	 */
	private String montarCriterioEmpresas(final BigDecimal codEmp, String apelido) throws Exception
	{
		// Companies are written as literals, not bound parameters. Example: company 1 with
		// alternative 1, and coligada 3 with alternative 3, give " AND (ORD.CODEMP = 1 OR
		// ORD.CODEMP = 3 OR ORD.CODEMP = 3 )".
		if (StringUtils.getEmptyAsNull(apelido) == null)
			apelido = "ORD";

		StringBuffer campo = new StringBuffer();
		campo.append(apelido);
		campo.append(".CODEMP").append(" = ");

		StringBuffer sb = new StringBuffer();
		sb.append(" AND (");
		sb.append(campo).append(codEmp);

		final BigDecimal codEmp2 = getCodEmp2(codEmp);
		// The alternative is added only when it differs from the company.
		if (!codEmp.equals(codEmp2))
		{
			sb.append(" OR ");
			sb.append(campo).append(codEmp2);
		}

		if(!cn48)
		{
			if( !StringUtils.isEmpty( paramEmpresasColigadas ) )
			{
				List<BigDecimal> empresas = null;
				try
				{
					// Any parse failure of EMPSCOLIGFRETE is reported as CORE_E04572 without the
					// original cause.
					empresas = ListBuilder.buildNumericListFromParameter( paramEmpresasColigadas );
				}
				catch( Exception e )
				{
					throw SKError.registry( TSLevel.ERROR, "CORE_E04572", new Exception(
							"Não foi possivel obter as \"Empresas coligadas para cálculo de frete\", parâmetro: EMPSCOLIGFRETE" ) );
				}

				for( final BigDecimal codEmpColigada : empresas )
				{
					sb.append( " OR " );
					sb.append( campo ).append( codEmpColigada );
					sb.append( " OR " );
					// One getCodEmp2 query per coligada when the alternative company is active.
					sb.append( campo ).append( getCodEmp2( codEmpColigada ) );
				}
			}
		}
		sb.append(" )");
		return sb.toString();
	}

	/**
	 * Monta a query a partir de uma nota.
	 * @param nuNota Número único da nota.
	 * @return A query a partir de uma nota.
	 */
	private NativeSql montarSqlNota(final BigDecimal nuNota) throws Exception
	{
		NativeSql sqlNota = montarSqlNotasBase();
		sqlNota.appendSql(" AND CAB.NUNOTA = ?");
		sqlNota.appendSql(montarAgrupamentoNotas());
		sqlNota.addParameter(nuNota);
		return sqlNota;
	}

	/**
	 * Monta a query das notas de uma ordem de carga.
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @param tipMov Tipo de movimento.
	 * @return A query das notas da ordem de carga.
	 */
	private NativeSql montarSqlNotas(final BigDecimal codEmp, final BigDecimal numOrdemCarga, final String tipMov)
		throws Exception
	{
		NativeSql sqlNotas = montarSqlNotasBase();
		sqlNotas.appendSql(montarCriterioEmpresas(codEmp, null));
		sqlNotas.appendSql(" AND ORD.ORDEMCARGA = ?");
		sqlNotas.addParameter(numOrdemCarga);
		// An empty tipMov includes every movement type.
		if (StringUtils.getEmptyAsNull(tipMov) != null)
		{
			sqlNotas.appendSql(" AND CAB.TIPMOV = ?");
			sqlNotas.addParameter(tipMov);
		}
		// Only notes with a positive SEQCARGA, whose TOP has a CODMODDOC other than 8, take part.
		sqlNotas.appendSql(" AND CAB.SEQCARGA IS NOT NULL AND CAB.SEQCARGA > 0");
		sqlNotas.appendSql(" AND TPO.CODMODDOC <> 8");
		sqlNotas.appendSql( montarAgrupamentoNotas());
		return sqlNotas;
	}

	/**
	 * Monta a query com suas condições.
	 * @return A query com suas condições.
	 */
	private NativeSql montarSqlNotasBase() throws Exception
	{
		final CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Empresa", "CAB", "CODEMP");
		final NativeSql sqlNotas = new NativeSql(jdbc);
		sqlNotas.loadSql(CalculoFrete.class, "queNotas.sql");
		ConstrutorExpressoesHelper.removeBlockAndComments(sqlNotas);
		// Appended directly after queNotas.sql, so that file must end in a WHERE clause that
		// accepts " AND ...". These parameters are bound before those added by montarSqlNota or
		// montarSqlNotas.
		if (filtro.getWhere() != null)
			sqlNotas.appendSql(" AND ").appendSql(filtro.getWhere());
		if (filtro.getParametros() != null)
			sqlNotas.addParameter(filtro.getParametros());
		return sqlNotas;
	}

	/**
	 * Rateia o frete entre as notas da ordem de carga.
	 * @param valorTotalFrete Valor total do frete.
	 * @param tipRateio Tipo de rateio do frete.
	 * @throws Exception Caso ocorra alguma problema na configuração da fórmula
	 */
	private void ratearFrete(double valorTotalFrete, TipoRateio tipRateio) throws Exception
	{
		ratearFrete(valorTotalFrete, tipRateio, null);
	}

	/**
	 * Rateia o frete entre as notas da ordem de carga ou na nota informada.
	 * @param valorTotalFrete Valor total do frete.
	 * @param tipRateio Tipo de rateio do frete.
	 * @param nuNotaCalc relacionado com o frete, para cálculo do frete individual.
	 * @throws Exception Caso ocorra alguma problema na configuração da fórmula
	 */
	private void ratearFrete(double valorTotalFrete, TipoRateio tipRateio, BigDecimal nuNotaCalc) throws Exception
	{
		// Runs the same notes query up to three times: for the ganho logístico parameters, for the
		// split itself, and for the cost recalculation. Each pass reads its ResultSet to the end.
		NativeSql sqlNotas = nuNotaCalc == null ? montarSqlNotas(codEmp, numOrdemCarga, tipMov) : montarSqlNota(nuNotaCalc);
		ResultSet rsetNotas = sqlNotas.executeQuery();
		Map<BigDecimal, Double> paramsGanhoLogistico = null;
		double indiceGanho;
			if (tipRateio == TipoRateio.GANHO_LOGISTICO)
			{
				paramsGanhoLogistico = calcularParamsGanhoLogistico(rsetNotas);
				double sumGanhoLogistico = sumParams(paramsGanhoLogistico);
				// Ganho logístico shares the total in proportion to each note's own formula value.
				// Example: a total of 300 with note values 10 and 20 gives an index of 10, so the
				// notes get 100 and 200. A zero sum gives every note zero.
				if (sumGanhoLogistico != 0D)
					indiceGanho = valorTotalFrete / sumGanhoLogistico;
				else
					indiceGanho = 0D;
			}
			else
				indiceGanho = 0D;
		// Executed again because calcularParamsGanhoLogistico has already read the first cursor to
		// its end. The NUNOTA keys in paramsGanhoLogistico rely on this run returning the same
		// notes.
		rsetNotas = sqlNotas.executeQuery();
		boolean mudouMaiorValor = false;
		double valorFreteAcum = 0D;
		double maiorValorFrete = 0D;
		double valorFreteCpl = 0D;
		BigDecimal nuNota = null;
		BigDecimal nuNotaCpl = BigDecimal.ZERO;
		while (rsetNotas.next())
		{
			// nuNotaCpl points to the row right after the note that last became the largest share.
			// That row's VLRFRETECPL holds the largest share, so it receives the same rounding
			// difference further down.
			if (mudouMaiorValor)
			{
				nuNotaCpl = rsetNotas.getBigDecimal("NUNOTA");
				mudouMaiorValor = false;
			}
			if ("S".equals(rsetNotas.getString("TIPFRETE")) && (rsetNotas.getInt("VLRFRETE") > 0))
				throw SKError.registry(TSLevel.ERROR, "CORE_E04573", new Exception("Esta nota/pedido tem frete incluso, tem que ser alterada na Central"));
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", rsetNotas.getBigDecimal("NUNOTA"));
			final DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			// Every note in the split is switched to TIPFRETE "N" before its share is written.
			cabVO.setProperty("TIPFRETE", "N");
			double valorFrete;
			if (tipRateio == TipoRateio.GANHO_LOGISTICO)
				valorFrete = paramsGanhoLogistico.get(rsetNotas.getBigDecimal("NUNOTA")).doubleValue() * indiceGanho;
			else if (tipRateio == TipoRateio.PESO)
			{
				// With no gross weight in the totals, only a status message is set and the
				// division still runs. A 0/0 result is NaN, which is zeroed below.
				if (totais.PESOITE == 0D)
				{
					ServiceContext context = ServiceContext.getCurrent();
					context
						.setStatusMessage("Não há peso bruto para o(s) produto(s) da nota," + " para configurar basta ir até a aba medidas e estoque do cadastro do produto.");
					context.setStatus(2);
				}
				if (totais != null)
					valorFrete = (valorTotalFrete / totais.PESOITE) * rsetNotas.getDouble("PESOBRUTO");
				else
					valorFrete = 0D;
			}
			else if (totais != null)
				valorFrete = (valorTotalFrete / totais.VALOR) * rsetNotas.getDouble("VALOR");
			else
				valorFrete = 0D;
			if (Double.isNaN(valorFrete))
				valorFrete = 0D;
			// Each share is rounded to 2 decimals. The cents lost are tracked through
			// valorFreteAcum and added back below.
			final double vlrFrete = BigDecimalUtil.getRoundedDouble(valorFrete, 2);
			cabVO.setProperty("VLRFRETE", (BigDecimal.valueOf(vlrFrete)));
			valorFreteAcum += vlrFrete;
			if (vlrFrete > maiorValorFrete)
			{
				maiorValorFrete = vlrFrete;
				nuNota = rsetNotas.getBigDecimal("NUNOTA");
				mudouMaiorValor = true;
			}
			// Each note's VLRFRETECPL receives the previous note's share (0 for the first row),
			// because valorFreteCpl is updated only after this write.
			cabVO.setProperty("VLRFRETECPL", BigDecimal.valueOf(valorFreteCpl));
			valorFreteCpl = vlrFrete;
			cabEntity.setValueObject( (EntityVO) cabVO );
		}
		// If the largest share fell on the last row there is no following row, so no VLRFRETECPL
		// is adjusted.
		if (mudouMaiorValor)
			nuNotaCpl = BigDecimal.ZERO;
		// The rounding difference goes to the note with the largest share, and strict > keeps the
		// first of equal shares. Example: 100.00 over three equal weights gives 33.33 each and a
		// difference of 0.01. The first note ends with 33.34, and the second note's VLRFRETECPL
		// (33.33, copied from the first) becomes 33.34.
		final double difValorFrete = BigDecimalUtil.getRoundedDouble(valorTotalFrete - valorFreteAcum, 2);
		if ((difValorFrete != 0) && (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0))
		{
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			cabVO.setProperty("VLRFRETE", (BigDecimal.valueOf(cabVO.asBigDecimal("VLRFRETE").doubleValue() + difValorFrete)));
			cabEntity.setValueObject( (EntityVO) cabVO );
			if (nuNotaCpl != null && !BigDecimal.ZERO.equals(nuNotaCpl))
			{
				final PersistentLocalEntity cabCplEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaCpl);
				final DynamicVO cabCplVO = (DynamicVO) cabCplEntity.getValueObject();
				cabCplVO.setProperty("VLRFRETECPL",
					BigDecimal.valueOf(cabCplVO.asBigDecimal("VLRFRETECPL").doubleValue() + difValorFrete));
				cabCplEntity.setValueObject( (EntityVO) cabCplVO );
			}
		}
		// Cost recalculation runs only when com.recalcular.custos.frete is on. It covers only
		// released notes (STATUSNOTA "L") whose PRECIFICA is neither "N" nor "A".
		if (paramCalcCusto)
		{
			BigDecimal codEmp = BigDecimal.ZERO;
			boolean calcCustoMedio = false;
			Timestamp dtIniCM = new Timestamp(TimeUtils.getZeroDate());
			rsetNotas = sqlNotas.executeQuery();
			final PrecoCustoHelper precoCusto = new PrecoCustoHelper();
			while (rsetNotas.next())
			{
				// The zero date marks the first row, which seeds the company and the start date
				// for the average-cost run.
				if (dtIniCM.getTime() == TimeUtils.getZeroDate())
				{
					codEmp = rsetNotas.getBigDecimal("CODEMP");
					dtIniCM = rsetNotas.getTimestamp(precoCusto.getNomeCampoDtCusto());
				}
				if (TimeUtils.getDifference(dtIniCM, rsetNotas.getTimestamp(precoCusto.getNomeCampoDtCusto()), false) > 0)
					dtIniCM = rsetNotas.getTimestamp(precoCusto.getNomeCampoDtCusto());
				// Compares the first row's company with the company being calculated. When they
				// differ, zero is passed to calcularCustoMedio.
				if (codEmp.intValue() != this.codEmp.intValue())
					codEmp = BigDecimal.ZERO;
				if (!"N".equals(rsetNotas.getString("PRECIFICA")) && !"A".equals(rsetNotas.getString("PRECIFICA"))
					&& "L".equals(rsetNotas.getString("STATUSNOTA")))
				{
					precoCusto.calcularCustoEntradaNota(rsetNotas.getBigDecimal("NUNOTA"), jdbc);
					calcCustoMedio = true;
				}
			}
			if (calcCustoMedio)
			{
				final PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
				dadosCusto.setDtIni(dtIniCM);
				dadosCusto.setDtFim(new Timestamp(TimeUtils.getToday()));
				dadosCusto.setCodEmp(codEmp);
				precoCusto.calcularCustoMedio(dadosCusto, jdbc);
			}
		}
	}

	/**
	 * Marca a ordem de carga como "frete calculado".
	 */
	private void setFreteCalculado() throws Exception
	{
		if ((ordemCargaVO != null) && !"S".equals(ordemCargaVO.asString("FRETECALC")))
		{
			final BigDecimal ordemCarga = ordemCargaVO.asBigDecimal("ORDEMCARGA");
			final BigDecimal codEmp = ordemCargaVO.asBigDecimal("CODEMP");
			final BigDecimal codEmp2 = getCodEmp2(codEmp);
			// Marks the order under both the company and its alternative.
			final FinderWrapper finder = new FinderWrapper("OrdemCarga", "this.ORDEMCARGA = ? and this.CODEMP in (?, ?)", 
				new Object[] {ordemCarga, codEmp, codEmp2});
			final Collection<PersistentLocalEntity> result = dwfEntityFacade.findByDynamicFinder(finder);
			for (final PersistentLocalEntity ordemCargaEntity : result)
			{
				DynamicVO ordemCargaPersistentVO = (DynamicVO) ordemCargaEntity.getValueObject();
				ordemCargaPersistentVO.setProperty("FRETECALC", "S");
				ordemCargaEntity.setValueObject((EntityVO) ordemCargaPersistentVO);
			}
		}
	}

	/**
	 * Soma o ganho logístico.
	 * @param params As notas da ordem do carga.
	 * @return double com o total do ganho logístico
	 */
	private double sumParams(Map<BigDecimal, Double> params)
	{
		double sum = 0D;
		for (Map.Entry<BigDecimal, Double> entry : params.entrySet())
			sum += entry.getValue();
		return sum;
	}

	/**
	 * Valida o frete com financeiro, verificando se o frete já foi gerado no financeiro.
	 * @param nuNota Número único da nota de saída.
	 * @param codEmp Código da empresa.
	 * @param numOrdemCarga Número da ordem de carga.
	 * @throws Exception Caso ocorra alguma problema na configuração da fórmula
	 */
	private void validarFreteComFinanceiro(BigDecimal nuNota, BigDecimal codEmp, BigDecimal numOrdemCarga) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT COUNT(NUNOTA)");
		sql.appendSql(" FROM TGFFRE FRE");
		sql.appendSql(" WHERE");
		// Checks either one note, or every note of the order under the given company only.
		if (nuNota != null)
		{
			sql.appendSql(" FRE.NUNOTA = ?");
			sql.addParameter(nuNota);
		}
		else
		{
			sql.appendSql(" FRE.NUNOTA IN ");
			sql.appendSql(" ( SELECT NUNOTA");
			sql.appendSql("    FROM TGFCAB");
			sql.appendSql("    WHERE CODEMP = ? AND ORDEMCARGA = ? )");
			sql.addParameter(codEmp);
			sql.addParameter(numOrdemCarga);
		}
		ResultSet rset = sql.executeQuery();
		// Any TGFFRE row blocks the change.
		if (rset.next() && (rset.getBigDecimal(1).intValue() > 0))
			throw SKError.registry(TSLevel.ERROR, "CORE_E04574", new Exception("Frete não pode ser alterado, pois já foi gerado financeiro do frete desta nota/pedido."));
	}

	/**
	 * Valida o frete fixo mensal nota.
	 * @param cabVO VO da nota.
	 *
	 * @throws Exception Caso ocoera alguma problema na fórmula.
	 */
	private void validarFreteFixoMensalNota(final DynamicVO cabVO) throws Exception
	{
		if (cabVO.asBigDecimalOrZero("ORDEMCARGA").intValue() != 0)
			validarFreteFixoMensalOrdemCarga(cabVO.asDymamicVO("OrdemCarga"));
	}

	/**
	 * Valida o frete fixo mensal ordem de carga.
	 * @param ordemCargaVO VO da Ordem de carga.
	 *
	 * @throws Exception Caso ocorra alguma problema na configuração da fórmula
	 */
	private void validarFreteFixoMensalOrdemCarga(final DynamicVO ordemCargaVO) throws Exception
	{
		if (ordemCargaVO.asBigDecimalOrZero("TIPCALCFRETE").intValue() == TipoCalculoFrete.FIXO_MENSAL_TABELA.intValue())
			throw SKError.registry(TSLevel.ERROR, "CORE_E04575", new Exception("Não é permitido calcular frete do tipo 'Valor Fixo Mensal Tabela' nesta opção," +
				" para a Ordem de Carga: " + ordemCargaVO.asBigDecimal("ORDEMCARGA")));
	}

	/**
	 * Valida o frete calculado nota.
	 * @param cabVO VO da nota.
	 * @throws Exception Caso ocoera alguma problema na fórmula.
	 */
	private void validarFreteCalculadoNota(final DynamicVO cabVO) throws Exception
	{
		// Any nonzero VLRFRETE blocks a user without recalculation permission.
		if (!podeRecalcularFrete && (cabVO.asDouble("VLRFRETE") != 0D))
			throw SKError.registry(TSLevel.ERROR, "CORE_E04576", new Exception("Frete já foi calculado para esta nota/pedido."));
	}

	/**
	 * Busca se já existe uma rota para vincular.
	 *
	 * @param ordemCargaVO VO da ordem de carga.
	 */
	private void vincularRotaAutomatico(final DynamicVO ordemCargaVO) throws Exception
	{
		if ("S".equals(ordemCargaVO.asString("VINCROT")))
		{
			final PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",new Object[]
					{ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
			final DynamicVO persistentOrdemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
			persistentOrdemCargaVO.setProperty("CODROTA", getRotaPorCidades(ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")));
			ordemCargaEntity.setValueObject( (EntityVO) persistentOrdemCargaVO );
		}
	}

	/**
	 * Procura por rota via Cidades.
	 *
	 * <ol>
	 * <li>Caso encontre mais que uma, lança um erro informando que existe duas ou mais rotas com estas cidades.</li>
	 * <li>Caso não encontre, lança um erro informando que nenhuma rota compatível foi encontrada.</li>
	 * </ol>
	 *
	 * @param codEmpresa Código da empresa.
	 * @param ordemCarga Código da Ordem de Carga.
	 *
	 * @return Código da Rota.
	 *
	 * @throws Exception Exceção em geral.
	 */
	private BigDecimal getRotaPorCidades(final BigDecimal codEmpresa, final BigDecimal ordemCarga) throws Exception
	{
		final NativeSql sqlRota = new NativeSql(jdbc);
		sqlRota.loadSql(CalculoFrete.class, "queAchaRota.sql");
		final String criterioEmpresas = montarCriterioEmpresas(codEmpresa, "CAB");
		StringUtils.replaceString("/*COD_EMPRESAS*/", criterioEmpresas, sqlRota.getSqlBuf(), true);
		sqlRota.setNamedParameter("ORDEMCARGA", ordemCarga);
		ResultSet rset = sqlRota.executeQuery();
		StringBuffer rotasBuff = new StringBuffer();
		int count = 0;
		BigDecimal codRota = BigDecimal.ZERO;
		while (rset.next())
		{
			if (rotasBuff.length() > 0)
				rotasBuff.append("\n");
			rotasBuff.append(rset.getBigDecimal("CODROTA")).append(" - ").append(rset.getString("DESCRROTA"));
			count++;
			codRota = rset.getBigDecimal("CODROTA");
		}
		// Exactly one route must match; none or several both throw.
		if (count == 0)
			throw SKError.registry(TSLevel.ERROR, "CORE_E04578", new Exception(String.format("Não foi encontrado nenhuma rota compatível para esta ordem de carga." +
				"\nEmpresa: %d\nOrdem de Carga:%d", Integer.valueOf(codEmpresa.intValue()), Integer.valueOf(ordemCarga.intValue()))));
		else if (count > 1)
			throw SKError.registry(TSLevel.ERROR, "CORE_E04577", new Exception(String.format("Foi encontrado mais de uma rota com as mesmas cidades.\n%s",
				rotasBuff.toString())));
		else
			return codRota;
	}

	/**
	 * Define se a operação está sendo executada para uma nota ou ordem de carga.
	 * @return True, se for uma operação de ordem de carga, caso contrário, false.
	 */
	private boolean temOrdemCarga()
	{
		// A loaded order with a zero number counts as a note-only operation.
		return ordemCargaVO != null && ordemCargaVO.asBigDecimalOrZero("ORDEMCARGA").intValue() != 0;
	}

	/**
	 * Carries the missing pair. Only the partner pair or the city pair is filled, matching the
	 * message; the generic case fills neither.
	 */
	public static class DistanciaNaoCadastradaException extends Exception
	{

		public DistanciaNaoCadastradaException(String message)
		{
			super(message);
		}

		public BigDecimal codParcOrig;
		public BigDecimal codParcDest;
		public BigDecimal codCidOrig;
		public BigDecimal codCidDest;
	}

	/** Informação sobre formação de cadastro de distâncias. */
	public static class InfoCadastroDistancia
	{

		private BigDecimal codCidDest = null;
		private BigDecimal codCidOrig = null;
		private BigDecimal codParcDest = null;
		private BigDecimal codParcOrig = null;
		private String nomeCidDest = null;
		private String nomeCidOrig = null;
		private String nomeParcDest = null;
		private String nomeParcOrig = null;
		private String tipDist = null;

		/**
		 * Two entries are equal when the pair matches in either direction, judged by this entry's
		 * tipDist. "P" compares partners only, "C" cities only, and anything else either pair.
		 * Codes are compared by intValue, and a null code on either side makes that pair unequal.
		 * Example: partners 10→20 equal 20→10.
		 */
		@Override
		public boolean equals(final Object o)
		{
			final InfoCadastroDistancia cidade = (InfoCadastroDistancia) o;
			if (o == null)
				return false;
			final boolean mesmoParceiro= (codParcOrig != null && codParcDest != null && cidade.codParcOrig != null && cidade.codParcDest != null && (
					(codParcOrig.intValue() == cidade.codParcOrig.intValue() && codParcDest.intValue() == cidade.codParcDest.intValue())
			||
			(codParcOrig.intValue() == cidade.codParcDest.intValue() && codParcDest.intValue() == cidade.codParcOrig.intValue())));
			final boolean mesmaCidade=(codCidOrig != null && codCidDest != null && cidade.codCidOrig != null && cidade.codCidDest != null
					&& ((codCidOrig.intValue() == cidade.codCidOrig.intValue() && codCidDest.intValue() == cidade.codCidDest.intValue())
					||  (codCidOrig.intValue() == cidade.codCidDest.intValue() && codCidDest.intValue() == cidade.codCidOrig.intValue() )));
			if (TipoDistancia.PARCEIROS.str.equals(tipDist))
			{
				if (mesmoParceiro)
				{
					return true;
				}
			}
			else if (TipoDistancia.CIDADES.str.equals(tipDist))
			{
				if (mesmaCidade)
				{
					return true;
				}
			}
			else if (mesmoParceiro || mesmaCidade)
			{
				return true;
			}
			return false;
		}

		public BigDecimal getCodCidDest()
		{
			return codCidDest;
		}

		public BigDecimal getCodCidOrig()
		{
			return codCidOrig;
		}

		public BigDecimal getCodParcDest()
		{
			return codParcDest;
		}

		public BigDecimal getCodParcOrig()
		{
			return codParcOrig;
		}

		public String getNomeCidDest()
		{
			return nomeCidDest;
		}

		public String getNomeCidOrig()
		{
			return nomeCidOrig;
		}

		public String getNomeParcDest()
		{
			return nomeParcDest;
		}

		public String getNomeParcOrig()
		{
			return nomeParcOrig;
		}

		public String getTipDist()
		{
			return tipDist;
		}

		public void setCodCidDest(final BigDecimal codCidDest)
		{
			this.codCidDest = codCidDest;
		}

		public void setCodCidOrig(final BigDecimal codCidOrig)
		{
			this.codCidOrig = codCidOrig;
		}

		public void setCodParcDest(final BigDecimal codParcDest)
		{
			this.codParcDest = codParcDest;
		}

		public void setCodParcOrig(final BigDecimal codParcOrig)
		{
			this.codParcOrig = codParcOrig;
		}

		public void setNomeCidDest(final String nomeCidDest)
		{
			this.nomeCidDest = nomeCidDest;
		}

		public void setNomeCidOrig(final String nomeCidOrig)
		{
			this.nomeCidOrig = nomeCidOrig;
		}

		public void setNomeParcDest(final String nomeParcDest)
		{
			this.nomeParcDest = nomeParcDest;
		}

		public void setNomeParcOrig(final String nomeParcOrig)
		{
			this.nomeParcOrig = nomeParcOrig;
		}

		public void setTipDist(final String tipDist)
		{
			this.tipDist = tipDist;
		}
	}

	public static class VariaveisCalculoFrete
	{
		public Double vlrFreteAcum;
		public Double vlrTaxaAcum;
		public Double qtdVolAcum;
		public Double qtdVolTotal;
		public Double nroCid;
		public Double qtdCid;
		public Double maiorDistancia;
		public Double vlrFreteMaiorDistancia;
		public Double vlrTaxaMaiorDistancia;
	}

	public static class MemCidades
	{
		public Integer codCid;
		public Integer distancia;
		public Double vlrFreteMin;
		public Double vlrFreteTon;
		public String tipoFrete;
		public Double qtdCid;
		public Double vlrFreteKm;
		public Double vlrTaxaEnt;
		public Double qtdVol;
	}

	/**
	 * Exposed to formulas as TOTAIS. DISTANCIA sums every leg, including the return leg.
	 */
	public static class Totais
	{
		public BigDecimal QTDNF = BigDecimal.ZERO;
		public BigDecimal QTDPARCEIRO = BigDecimal.ZERO;
		public Double DISTANCIA = 0D;
		public Double PESOCAB = 0D;
		public Double PESOITE = 0D;
		public Double VALOR = 0D;
		public String ROTA = "";
		public BigDecimal NUNOTA = BigDecimal.ZERO;
	}

}
