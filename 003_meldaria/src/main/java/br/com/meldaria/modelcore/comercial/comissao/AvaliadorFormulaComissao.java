/*
 * Prepares and feeds a formula interpreter that evaluates commission formulas for one note, item
 * and seller at a time. At construction it registers SQL-backed and DAO-backed types with an
 * AvaliadorFormula; the setters for header, item, seller and manager then run those queries
 * through one shared named-parameter map and instantiate each type with the first row found.
 * preProcessarFormula scans the upper-cased formula text and loads only the period queries,
 * margins, prices and group commission that the text mentions, storing plain numbers in a
 * VariaveisComissao instance. avalia copies those numbers into the interpreter, evaluates the
 * formula and converts the result to a double. Callers set the header before the item or seller,
 * set period, note numbers and caller type before preprocessing, and call release to close the
 * JDBC session.
 */
package br.com.meldaria.modelcore.comercial.comissao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.WrapperUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Classe que prepara o ambiente para avaliação de fórmulas de Comissão
 */

public class AvaliadorFormulaComissao {

	/**
	 * Facade that supplies the JDBC wrapper, the DAO instances registered as types and the entity
	 * lookups for multiple commission and seller-group commission.
	 */
	private EntityFacade dwfFacade;

	private JdbcWrapper jdbc;

	private DynamicVO itemVO;

	private DynamicVO vendedorVO;

	private DynamicVO cabecalhoVO;

	/**
	 * Parameter map shared by most queries: keys such as NUNOTA, CODPARC, CODGRUPOPROD, CODVEND,
	 * CODGER, DATINI, DATFIM and DATFIM2 accumulate as setters run and are never removed, so every
	 * later query is bound with all of them.
	 */
	private Map<String, Object> namedParams;

	/**
	 * Note numbers turned into the IN clause that replaces the ${notas.numeros} placeholder in the
	 * period queries.
	 */
	private Collection<BigDecimal> numerosNotas;

	/**
	 * Period bounds from setPeriodo; preProcessarFormula needs both, and getReferencia falls back
	 * to dataInicial when no reference field is usable.
	 */
	private Timestamp dataFinal;
	private Timestamp dataInicial;

	private AvaliadorFormula avaliador;

	/**
	 * Plain values handed to the interpreter by avalia; the same instance is reused and
	 * overwritten across notes, items and sellers.
	 */
	private final VariaveisComissao variaveisComissao;

	/**
	 * Caller type compared against ComissaoFormulaHelper.TipoVendedor values to decide which
	 * period queries a formula may use.
	 */
	private String chamador;

	/**
	 * Fixed at construction; when true the queLancComMultipla type is registered and filled for
	 * each seller.
	 */
	private final boolean ehComissaoMultipla;

	private NativeSql numeroTabelaSql;

	/**
	 * Statements cached by type name so each query is built once and then only re-bound and
	 * re-executed.
	 */
	private Map<String, NativeSql> mapTypesNativeSql;

	private NativeSql margemContribNotaSql;

	private NativeSql margemContribItemSql;

	/**
	 * Query texts with additional fields already appended, kept so later instantiations reuse the
	 * same text that was registered.
	 */
	private StringBuffer sbQueParc;

	private StringBuffer sbQueVend;

	private StringBuffer sbQueUsu;

	private StringBuffer sbQueGer;

	private StringBuffer sbQueGrupo;

	/**
	 * Registration info passed both when the type is registered and when it is instantiated, so
	 * the interpreter sees the same additional and calculated fields.
	 */
	private ProcessorUtils.RegistryInfo regInfoCab;

	private ProcessorUtils.RegistryInfo regInfoParc;

	private ProcessorUtils.RegistryInfo regInfoVend;

	private ProcessorUtils.RegistryInfo regInfoGer;

	private ProcessorUtils.RegistryInfo regInfoUsu;

	private ProcessorUtils.RegistryInfo regInfoItens;

	private ProcessorUtils.RegistryInfo regInfoProd;

	private ProcessorUtils.RegistryInfo regInfoComissao;

	private ProcessorUtils.RegistryInfo regInfoGrupo;

	/**
	 * 64 significant digits with half-up rounding, used for every division and percentage in this
	 * class.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Read from the com.gol.cod.meta parameter; any value above zero enables registering and
	 * loading the queMeta type.
	 */
	private int codigoMeta;

	/**
	 * Reset on each new header and set only after a note margin with positive sale value was
	 * loaded, so that query runs at most once per note in the success case.
	 */
	private boolean margemContribuicaoNotaCalculada = false;

	/**
	 * Name of a header property whose date picks the month used by queMeta; when unset or empty on
	 * the header, dataInicial is used instead.
	 */
	private String campoReferencia;

	/**
	 * Decided once at startup from the data dictionary; gates both registering and instantiating
	 * the VGFTROCA type and the PERCTROCA lookup.
	 */
	private boolean existeVGFTROCA = false;

	/**
	 * Delegates with context initialization turned on, so the evaluator is ready to use once
	 * construction returns.
	 */
	public AvaliadorFormulaComissao(boolean comissaoMultipla) throws Exception {
		this (comissaoMultipla, true);
	}

	/**
	 * When inicializaContexto is false no functions or types are registered, and the setters that
	 * instantiate types depend on that registration.
	 */
	public AvaliadorFormulaComissao(boolean comissaoMultipla, boolean inicializaContexto) throws Exception {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.jdbc = dwfFacade.getJdbcWrapper();
		this.avaliador = new AvaliadorFormula();
		this.variaveisComissao = new VariaveisComissao();
		this.namedParams = new HashMap<String, Object>();
		this.mapTypesNativeSql = new HashMap<String, NativeSql>();
		this.ehComissaoMultipla = comissaoMultipla;
		if (inicializaContexto) {
			inicializaContextoFormula();
		}
	}

	/**
	 * Closes the session of the JDBC wrapper taken from the facade; the cached statements use that
	 * wrapper and should not be executed afterwards.
	 */
	public void release() {
		JdbcWrapper.closeSession(jdbc);
	}

	/**
	 * Registers interpreter functions and every type the setters and preprocessing later
	 * instantiate; a type must be registered here before instantiateType can fill it.
	 */
	private void inicializaContextoFormula() throws Exception {

		//Zera o preço mínimo
		variaveisComissao.PRECOMINIMO = 0.0;

		//Registra as funções estáticas para a avaliação
		avaliador.registryAllStaticFunctions();

		//Registra as funções de instância para a avaliação
		avaliador.registryAllInstanceFunctions();

		// Each SQL type follows the same steps: load the query text from a resource next to this
		// class, optionally extend it with additional fields of the table, then register it under
		// the name formulas use.
		String sqlCab = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queCab.sql");
		regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCab", sqlCab, regInfoCab);

		sbQueGrupo = ConstrutorExpressoesHelper.addCamposAdicionais(getClass(), "queGrupo.sql", "TGFGRU", "");
		regInfoGrupo = ConstrutorExpressoesHelper.addCamposAdicionais("TGFGRU", "");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queGrupo", sbQueGrupo.toString(), regInfoGrupo);

		loadQueParc();

		loadQueVend();

		sbQueGer = ConstrutorExpressoesHelper.addCamposAdicionais(getClass(), "queGer.sql", "TGFVEN", "V");
		regInfoGer = ConstrutorExpressoesHelper.addCamposAdicionais("TGFVEN", "V");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queGer", sbQueGer.toString(), regInfoGer);

		String sqlMix = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queMix.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queMix", sqlMix);

		String sqlMixGer = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queMixGer.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queMixGer", sqlMixGer);

		String sqlTotalVendas = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queTotalVendas.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTotalVendas", sqlTotalVendas);

		String sqlTotalVendasGer = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queTotalVendasGer.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTotalVendasGer", sqlTotalVendasGer);

		String sqlTotalVendasItem = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queTotalVendasGer.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTotalVendasItem", sqlTotalVendasItem);

		String sqlTotalVendasGerItem = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queTotalVendasGer.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTotalVendasGerItem", sqlTotalVendasGerItem);

		String sqlAberto = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queAberto.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queAberto", sqlAberto);

		String sqlAbertoGer = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queAbertoGer.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queAbertoGer", sqlAbertoGer);

		String sqlRecebido = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queRecebido.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queRecebido", sqlRecebido);

		String sqlRecebidoGer = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queRecebidoGer.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queRecebidoGer", sqlRecebidoGer);

		String sqlPesoNota = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "quePesoNota.sql");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "quePesoNota", sqlPesoNota);

		// The queMeta type exists only when this parameter is positive; instanciaVariaveisVendedor
		// checks the same field before loading it.
		this.codigoMeta = ((BigDecimal) MGECoreParameter.getParameter("com.gol.cod.meta")).intValue();
		if (this.codigoMeta > 0) {
			String sqlMeta = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queMeta.sql");
			ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queMeta", sqlMeta);
		}
		
		//Verifica a existencia da tabela VGFTROCA antes da query
		existeVGFTROCA = DataDictionaryUtils.tabelaExiste("VGFTROCA");
		if (existeVGFTROCA) {
			String sqlVGFTROCA = ConstrutorExpressoesHelper.loadQueryFile(getClass(), "VGFTROCA.sql");
			ConstrutorExpressoesHelper.registryTypeSql(avaliador, "VGFTROCA", sqlVGFTROCA);
		}

		// The user query gets its additional fields with disambiguation against TSIUSU, while its
		// registry info is built without a prefix.
		sbQueUsu = ConstrutorExpressoesHelper.addCamposAdicionaisComDesambiguacao(getClass(), "queTSIUSU.sql", "TSIUSU", "TSIUSU");
		regInfoUsu = ConstrutorExpressoesHelper.addCamposAdicionais("TSIUSU", "");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTSIUSU", sbQueUsu.toString(), regInfoUsu);

		// Item and product types are backed by DAOs rather than SQL, so they are later filled
		// straight from value objects.
		regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
		avaliador.registryType("queItens", dwfFacade.getDAOInstance("ItemNota"), regInfoItens);

		regInfoProd = ConstrutorExpressoesHelper.addCamposAdicionais("TGFPRO", "");
		avaliador.registryType("queProd", dwfFacade.getDAOInstance("Produto"), regInfoProd);

		// The multiple commission type is registered only in multiple mode; preProcessarFormula
		// rejects formulas that reference it otherwise.
		if (this.ehComissaoMultipla) {
			regInfoComissao = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCCM", "TGFCCM");
			avaliador.registryType("queLancComMultipla", dwfFacade.getDAOInstance("ComissaoMultipla"), regInfoComissao);
		}

	}

	/**
	 * Registers the seller query with an extra calculated field CODCID, resolved per row from the
	 * partner linked to the seller.
	 */
	private void loadQueVend() throws Exception {
		sbQueVend = ConstrutorExpressoesHelper.addCamposAdicionais(getClass(), "queVend.sql", "TGFVEN", "V");
		regInfoVend = ConstrutorExpressoesHelper.addCamposAdicionais("TGFVEN", "V");
		// Resolves CODCID as zero when the row has no CODPARC or the partner has no row, otherwise
		// as the partner's CODCID.
		regInfoVend.addCalculatedField(new ProcessorUtils.CalculatedField("CODCID", "Integer", new ProcessorUtils.CalculatedField.ResolverRset() {

			private NativeSql queTGFPAR;

			@Override
			public Object resolve(ResultSet rset) throws Exception {

				Object codCid = 0;

				if (rset.getBigDecimal("CODPARC") == null) {
					return codCid;
				}

				// The lookup statement is created lazily on first use and reused for later rows of
				// the same resolver.
				if (queTGFPAR == null) {
					queTGFPAR = new NativeSql(jdbc);
					queTGFPAR.setReuseStatements(true);
					queTGFPAR.appendSql("SELECT P.CODCID FROM TGFPAR P WHERE P.CODPARC = :CODPARC");
				}

				queTGFPAR.setNamedParameter("CODPARC", rset.getBigDecimal("CODPARC"));

				ResultSet rsetPar = null;
				try {
					rsetPar = queTGFPAR.executeQuery();

					if (rsetPar.next()) {
						return rsetPar.getInt("CODCID");
					}

				} finally {
					if (rsetPar != null) {
						rsetPar.close();
					}
				}

				return codCid;
			}
		}));
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queVend", sbQueVend.toString(), regInfoVend);
	}

	/**
	 * Registers the partner query with a calculated field CODCIDENTREGA that prefers a delivery
	 * city from TGFCPL over the row's CODCID.
	 */
	private void loadQueParc() throws Exception {
		sbQueParc = ConstrutorExpressoesHelper.addCamposAdicionais(getClass(), "queParc.sql", "TGFPAR", "P");
		regInfoParc = ConstrutorExpressoesHelper.addCamposAdicionais("TGFPAR", "P");
		regInfoParc.addCalculatedField(new ProcessorUtils.CalculatedField("CODCIDENTREGA", "Integer", new ProcessorUtils.CalculatedField.ResolverRset() {

			private NativeSql queTGFCPL;

			@Override
			public Object resolve(ResultSet rset) throws Exception {

				// Starts from the row's own CODCID; the complement value replaces it only when a
				// complement row exists with a nonzero CODCIDENTREGA, for example CODCID 10 and
				// complement 0 still yield 10.
				Object codCidEntrega = rset.getInt("CODCID");

				if (rset.getBigDecimal("CODPARC") == null) {
					return codCidEntrega;
				}

				if (queTGFCPL == null) {
					queTGFCPL = new NativeSql(jdbc);
					queTGFCPL.setReuseStatements(true);
					queTGFCPL.appendSql("SELECT CODCIDENTREGA FROM TGFCPL WHERE CODPARC = :CODPARC");
				}

				queTGFCPL.setNamedParameter("CODPARC", rset.getBigDecimal("CODPARC"));

				ResultSet rsetCpl = null;
				try {
					rsetCpl = queTGFCPL.executeQuery();

					if (rsetCpl.next() && rsetCpl.getInt("CODCIDENTREGA") != 0) {
						return rsetCpl.getInt("CODCIDENTREGA");
					}

				} finally {
					if (rsetCpl != null) {
						rsetCpl.close();
					}
				}

				return codCidEntrega;
			}
		}));
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queParc", sbQueParc.toString(), regInfoParc);
	}

	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}

	/**
	 * Atribui o cabeçalho da nota a ser avaliada
	 * 
	 * @param cabecalhoVO
	 *            o cabeçalho da nota
	 * @throws Exception
	 *             se houver algum erro genérico
	 */
	public void setCabecalhoNota(DynamicVO cabecalhoVO) throws Exception {
		// The flag is cleared here so the note-level margin is recalculated for the new header.
		this.cabecalhoVO = cabecalhoVO;
		this.margemContribuicaoNotaCalculada = false;

		instanciaVariaveisNota();
	}

	/**
	 * Loads header-level values and the queCab, quePesoNota and queParc types; NUTAB and CTIP come
	 * from the header before any query runs.
	 */
	private void instanciaVariaveisNota() throws Exception {

		variaveisComissao.NUTAB = getNumeroTabela();
		variaveisComissao.CTIP = cabecalhoVO.asBigDecimalOrZero("TipoNegociacao.COMISSAO").doubleValue();

		namedParams.put("NUNOTA", cabecalhoVO.asBigDecimalOrZero("NUNOTA"));
		// The file is read again on each call, but the cached statement from the first call is
		// what actually executes.
		instantiateType("queCab", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queCab.sql"), namedParams, null, regInfoCab);

		instantiateType("quePesoNota", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "quePesoNota.sql"), namedParams);

		// CODPARC is added after the first two queries, so queCab and quePesoNota run with
		// whatever CODPARC was left from the previous header.
		namedParams.put("CODPARC", cabecalhoVO.asBigDecimalOrZero("CODPARC"));
		instantiateType("queParc", this.sbQueParc.toString(), namedParams, null, regInfoParc);

	}

	private void instantiateType(String typeName, String query, Map<String, ?> namedParams) throws Exception {
		instantiateType(typeName, query, namedParams, null, null);
	}

	private void instantiateType(String typeName, String query, Map<String, ?> namedParams, Map<String, String> variables) throws Exception {
		instantiateType(typeName, query, namedParams, variables, null);
	}

	/**
	 * Builds the statement for a type name only once: appends the query, strips the AVALFORM_SQL
	 * and AVALFORM_ORACLE blocks and the NORMAL comment, then replaces each variable placeholder
	 * in the buffer.
	 */
	private void instantiateType(String typeName, String query, Map<String, ?> namedParams, Map<String, String> variables, ProcessorUtils.RegistryInfo regInfo) throws Exception {
		NativeSql sql = mapTypesNativeSql.get(typeName);
		if (sql == null) {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(query);
			sql.removeSQLBlock("AVALFORM_SQL");
			sql.removeSQLBlock("AVALFORM_ORACLE");
			sql.removeSQLComment("NORMAL");
			// Variable substitution happens only when the statement is first built, so a later
			// call with different variables reuses the text produced by the first one.
			if (variables != null) {
				for (String varName : variables.keySet()) {
					StringUtils.replaceString(varName, variables.get(varName), sql.getSqlBuf(), true);
				}
			}
			mapTypesNativeSql.put(typeName, sql);
		}

		// Parameters from a previous execution are cleared before every entry of the given map is
		// bound.
		sql.cleanParameters();
		for (String name : namedParams.keySet()) {
			sql.setNamedParameter(name, namedParams.get(name));
		}

		ResultSet rset = sql.executeQuery();
		try {
			// Only the first row is used; an empty result still instantiates the type with its
			// metadata and a null row.
			if (rset.next()) {
				this.avaliador.instantiateType(typeName, rset.getMetaData(), rset, regInfo);
			} else {
				this.avaliador.instantiateType(typeName, rset.getMetaData(), null, regInfo);
			}

		} finally {
			rset.close();
		}
	}

	/**
	 * Atribui a instância do ItemNotaVO correspondente ao item cuja comissão estará sendo
	 * avaliada
	 * 
	 * @param itemVO
	 *            o item correspondente ao item a ser avaliado
	 * @throws Exception
	 *             se houver algum erro genérico
	 */
	public void setItemNota(DynamicVO itemVO) throws Exception {
		// Requires setCabecalhoNota to have run, because the liquid value uses the header totals.
		this.itemVO = itemVO;

		instanciaVariaveisItem();
	}

	/**
	 * Computes the item liquid value and discount percentage, loads cost and product commissions,
	 * and fills the item, product and group types.
	 */
	private void instanciaVariaveisItem() throws Exception {

		namedParams.put("CODGRUPOPROD", itemVO.asBigDecimalOrZero("Produto.CODGRUPOPROD"));

		// Liquid value adds IPI and substitution to the total and subtracts bonus discount,
		// VLRREPRED and item discount; for example 100 + 10 + 5 - 0 - 0 - 15 gives 100.
		BigDecimal valorLiquido = itemVO.asBigDecimalOrZero("VLRTOT");
		valorLiquido = valorLiquido.add(itemVO.asBigDecimalOrZero("VLRIPI"));
		valorLiquido = valorLiquido.add(itemVO.asBigDecimalOrZero("VLRSUBST"));
		valorLiquido = valorLiquido.subtract(itemVO.asBigDecimalOrZero("VLRDESCBONIF"));
		valorLiquido = valorLiquido.subtract(itemVO.asBigDecimalOrZero("VLRREPRED"));
		valorLiquido = valorLiquido.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));

		BigDecimal vlrNota = cabecalhoVO.asBigDecimalOrZero("VLRNOTA");
		BigDecimal vlrDesc = cabecalhoVO.asBigDecimalOrZero("VLRDESCTOT");
		// A positive liquid value is scaled by the share of the header discount in the gross
		// total: VLRNOTA 900 and VLRDESCTOT 100 give a factor of 1 - 100/1000 = 0.9, so 200
		// becomes 180.
		if (valorLiquido.doubleValue() > 0) {
			valorLiquido = valorLiquido.multiply(BigDecimal.ONE.subtract((vlrDesc.divide(vlrNota.add(vlrDesc), MATH_CTX))));
		}

		// Rounded to four decimal places before being stored in LIQ and used for the discount
		// percentage.
		valorLiquido = BigDecimalUtil.getRounded(valorLiquido, 4);

		variaveisComissao.LIQ = valorLiquido.doubleValue();

		variaveisComissao.PERCDESC = calculaPercentualDesconto(valorLiquido).doubleValue();
		variaveisComissao.TAB = itemVO.asBigDecimalOrZero("VLRCUS").doubleValue();

		variaveisComissao.CPROG = itemVO.asBigDecimalOrZero("Produto.COMGER").doubleValue();
		variaveisComissao.CPROV = itemVO.asBigDecimalOrZero("Produto.COMVEND").doubleValue();

		// Item and product types are filled from the value objects themselves rather than through
		// a query.
		avaliador.instantiateType("queItens", dwfFacade.getDAOInstance("ItemNota"), itemVO, regInfoItens);
		avaliador.instantiateType("queProd", dwfFacade.getDAOInstance("Produto"), itemVO.asDymamicVO("Produto"), regInfoProd);

		// CODGRUPOPROD was placed in the shared map above so the group query selects this item's
		// product group.
		instantiateType("queGrupo", this.sbQueGrupo.toString(), namedParams, null, regInfoGrupo);

	}

	/**
	 * Atribui o vendedor cuja comissão está sendo calculada
	 * 
	 * @param vendedorVO
	 *            o vendedor
	 * @throws Exception
	 *             se houver algum erro genérico
	 */
	public void setVendedor(DynamicVO vendedorVO) throws Exception {
		// Uses the current header for the multiple commission key and the VGFTROCA month, so the
		// header must be set first.
		this.vendedorVO = vendedorVO;

		instanciaVariaveisVendedor();
	}

	private void instanciaVariaveisVendedor() throws Exception {

		// CODVENDCALC and the CODVEND parameter both come from the seller, with zero when the
		// value is missing.
		variaveisComissao.CODVENDCALC = Integer.valueOf(vendedorVO.asBigDecimalOrZero("CODVEND").intValue());

		namedParams.put("CODVEND", vendedorVO.asBigDecimalOrZero("CODVEND"));
		instantiateType("queVend", this.sbQueVend.toString(), namedParams, null, regInfoVend);

		if (this.ehComissaoMultipla) {

			DynamicVO comissaoVO = null;
			try {
				// The multiple commission row is keyed by note number and seller code; when none
				// exists a default value object is instantiated instead.
				Object[] pk = new Object[] { cabecalhoVO.asBigDecimalOrZero("NUNOTA"), vendedorVO.asBigDecimal("CODVEND") };
				comissaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ComissaoMultipla", pk);
			} catch (FinderException e) {
				comissaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ComissaoMultipla");
			}

			avaliador.instantiateType("queLancComMultipla", dwfFacade.getDAOInstance("ComissaoMultipla"), comissaoVO, regInfoComissao);
		}

		if (this.codigoMeta > 0) {

			// The goal query gets its own parameter map with the goal code, the first day of the
			// reference month and the seller.
			Map<String, Object> metaParams = new HashMap<String, Object>();
			metaParams.put("CODMETA", BigDecimal.valueOf(this.codigoMeta));
			metaParams.put("DATREF", getReferencia());
			metaParams.put("CODVEND", vendedorVO.asBigDecimal("CODVEND"));

			instantiateType("queMeta", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queMeta.sql"), metaParams);
		}

		//Desambiguação já adicionada no query
		BigDecimal codigoParceiro = vendedorVO.asBigDecimal("CODPARC");
		if (codigoParceiro.intValue() > 0) {
			Map<String, Object> usuarioParams = new HashMap<String, Object>();
			usuarioParams.put("CODPARC", codigoParceiro);
			instantiateType("queTSIUSU", this.sbQueUsu.toString(), usuarioParams, null, this.regInfoUsu);
		}

		// Reset for every seller so a value read for one seller does not carry into the next.
		variaveisComissao.PERCTROCA = 0;
		if (existeVGFTROCA) {
			// The VGFTROCA month is the first day of the note's negotiation date, keeping its time
			// of day, for example a note on the 17th uses the 1st of that month.
			GregorianCalendar dataReferencia = new GregorianCalendar();
			dataReferencia.setTimeInMillis(cabecalhoVO.asTimestamp("DTNEG").getTime());
			dataReferencia.set(Calendar.DAY_OF_MONTH, 1);

			Map<String, Object> vgfTrocaParams = new HashMap<String, Object>();
			vgfTrocaParams.put("CODVEND", vendedorVO.asBigDecimalOrZero("CODVEND"));
			vgfTrocaParams.put("DATREF", new Timestamp(dataReferencia.getTimeInMillis()));

			instantiateType("VGFTROCA", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "VGFTROCA.sql"), vgfTrocaParams);

			//Tenta instanciar a percentualTroca
			try {
				// Caso o PERCTROCA esteja como Double
				BigDecimal percTroca = BigDecimalUtil.getRounded(((Double) avaliador.getBsh().eval("PERCTROCA")).doubleValue(), 2);

				//Verifica se não é nulo antes de atribuir
				if (percTroca != null) {
					variaveisComissao.PERCTROCA = percTroca.doubleValue();
				}
			} catch (Exception e) { //Em caso de falha, tenta como Integer
				try { //Caso o PERCTROCA seja Integer
					BigDecimal percTroca = BigDecimalUtil.getRounded(((Integer) avaliador.getBsh().eval("PERCTROCA")).intValue(), 2);

					//Verifca se não é nulo para não sobrescrever o PERTROCA 
					if (percTroca != null) {
						variaveisComissao.PERCTROCA = percTroca.doubleValue();
					}
				} catch (Exception e1) { //Mantém o PERCTROCA zerado
				}
			}
		}
	}

	/**
	 * Returns the first day of the month of the header reference field when that field is set and
	 * has a value, otherwise of dataInicial; the time of day is kept as it was.
	 */
	private Timestamp getReferencia() {
		Calendar calendar = Calendar.getInstance();
		if (campoReferencia != null && cabecalhoVO != null && cabecalhoVO.getProperty(campoReferencia) != null) {
			calendar.setTime(cabecalhoVO.asTimestamp(campoReferencia));
		} else {
			calendar.setTime(this.dataInicial);
		}

		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return new Timestamp(calendar.getTimeInMillis());
	}

	/**
	 * Atribui o período a ser considerado para os cálculos de comissão no período
	 * 
	 * @param dataInicial
	 *            a data inicial
	 * @param dataFinal
	 *            a data final
	 */
	public void setPeriodo(Timestamp dataInicial, Timestamp dataFinal) {
		// Both dates are required by preProcessarFormula and the start date also backs
		// getReferencia.
		this.dataInicial = dataInicial;
		this.dataFinal = dataFinal;
	}

	/**
	 * Atribui as notas a serem consideradas para os cálculos no período 
	 * @param numerosNotas a coleção de números de nota
	 */
	public void setNumerosNotas(Collection<BigDecimal> numerosNotas) {
		this.numerosNotas = numerosNotas;
	}

	/**
	 * Atribui o tipo de chamador da comissão
	 * 
	 * @param tipoChamador
	 *            o tipo de chamador
	 * @throws Exception
	 *             se houver algum erro genérico
	 * @see ComissaoFormulaHelper.TipoVendedor
	 */
	public void setChamador(String tipoChamador) throws Exception {
		// Stored both as the interpreter variable CHAMADOR and as the field used for the caller
		// checks in preProcessarFormula.
		this.variaveisComissao.CHAMADOR = tipoChamador;
		this.chamador = tipoChamador;
	}

	public void setCampoReferencia(String campo) {
		this.campoReferencia = campo;
	}


	/**
	 * A null manager binds CODGER as -1; the manager query then runs with a fresh registry info
	 * built for TGFVEN with prefix V.
	 */
	public void setGerente(DynamicVO gerente) throws Exception {
		if (gerente != null) {
			namedParams.put("CODGER", gerente.asBigDecimalOrZero("CODVEND"));
		} else {
			namedParams.put("CODGER", BigDecimal.ONE.negate());
		}

		instantiateType("queGer", this.sbQueGer.toString(), namedParams, null, ConstrutorExpressoesHelper.addCamposAdicionais("TGFVEN", "V"));
	}

	/**
	 * Copies the current VariaveisComissao values into the interpreter right before evaluating, so
	 * values loaded by the setters and preprocessing are what the formula sees.
	 */
	public double avalia(String textFormula) throws Exception {
		this.avaliador.setPlainFields(variaveisComissao, VariaveisComissao.class);
		double dblValue = 0;
		String strValue = null;

		try {
			// A null result is turned into an empty string before numeric conversion.
			strValue = StringUtils.getNullAsEmpty(avaliador.avalia(textFormula));
		} catch (Exception e) {
			throw new Exception("Erro ao avaliar a fórmula de comissão:\n<b>" + textFormula + "</b>\n" + e.getMessage());
		}

		// A result that cannot be read as a number is reported with the formula text instead of
		// the parse error.
		try {
			dblValue = BigDecimalUtil.valueOf(strValue).doubleValue();
		} catch (NumberFormatException e) {
			throw new Exception("A fórmula seguinte não retorna resultado numérico: \n" + textFormula);
		}
		return dblValue;
	}

	public BigDecimal getValorLiquido() {
		return BigDecimal.valueOf(variaveisComissao.LIQ);
	}

	/** Resolve as pre-condições esperadas pela fórmula antes de passá-la ao bsh */
	public void preProcessarFormula(String textFormula) throws Exception {
		// An empty or null formula returns at once without touching parameters or variables.
		textFormula = StringUtils.getEmptyAsNull(textFormula);
		if (textFormula == null) {
			return;
		}
		// Upper-casing makes all the keyword checks below case-insensitive.
		textFormula = textFormula.toUpperCase();

		// DATFIM2 is the final date at midnight and DATFIM the last second of that day: 86400000
		// milliseconds is one day, minus 1000 leaves 23:59:59.
		Timestamp apenasDataFinal = new Timestamp(TimeUtils.clearTime(dataFinal.getTime()));
		Timestamp dataFinalUltSeg = new Timestamp(apenasDataFinal.getTime() + 86400000 - 1000);

		namedParams.put("DATINI", dataInicial);
		namedParams.put("DATFIM", dataFinalUltSeg);
		namedParams.put("DATFIM2", apenasDataFinal);

		Map<String, String> variables = new HashMap<String, String>();
		// The note numbers become an IN clause on CAB.NUNOTA that replaces the placeholder in the
		// period queries built below.
		variables.put("${notas.numeros}", SQLUtils.buildINClauseByValues("CAB.NUNOTA", numerosNotas));

		// The trailing dot in each keyword keeps QUEABERTO. from matching QUEABERTOGER. and
		// QUETOTALVENDAS. from matching QUETOTALVENDASITEM.
		if ((textFormula.indexOf("QUEABERTOGER.") > -1) || (textFormula.indexOf("QUEABERTO.") > -1)) {

			// Open-title queries are only allowed when the caller is the note seller; any other
			// caller type makes the formula fail here.
			if (!chamador.equals(ComissaoFormulaHelper.TipoVendedor.VENDEDOR_NOTA.chamador)) {
				throw new IllegalStateException("Cálculo de Comissão preparado para avaliar Títulos em Aberto apenas para Vendedores das Notas.");
			}
			if (textFormula.indexOf("QUEABERTOGER.") > -1) {
				this.instantiateType("queAbertoGer", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queAbertoGer.sql"), namedParams, variables);
			}
			if (textFormula.indexOf("QUEABERTO.") > -1) {
				this.instantiateType("queAberto", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queAberto.sql"), namedParams, variables);
			}

		}

		// Unlike the other keywords, QUEMIXGER is matched without a trailing dot.
		if ((textFormula.indexOf("QUEMIX.") > -1) || (textFormula.indexOf("QUEMIXGER") > -1)) {

			if (!chamador.equals(ComissaoFormulaHelper.TipoVendedor.VENDEDOR_NOTA.chamador)) {
				throw new IllegalStateException("Cálculo de Comissão preparado para avaliar Mix apenas para Vendedores das Notas.");
			}

			if (textFormula.indexOf("QUEMIX.") > -1) {
				this.instantiateType("queMix", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queMix.sql"), namedParams, variables);
			}

			if (textFormula.indexOf("QUEMIXGER") > -1) {
				this.instantiateType("queMixGer", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queMixGer.sql"), namedParams, variables);
			}
		}

		if ((textFormula.indexOf("QUERECEBIDO.") > -1) || (textFormula.indexOf("QUERECEBIDOGER.") > -1)) {

			if (!chamador.equals(ComissaoFormulaHelper.TipoVendedor.VENDEDOR_NOTA.chamador)) {
				throw new IllegalStateException("Cálculo de Comissão preparado para avaliar Recebimento apenas para Vendedores das Notas.");
			}

			if (textFormula.indexOf("QUERECEBIDO.") > -1) {
				this.instantiateType("queRecebido", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queRecebido.sql"), namedParams, variables);
			}

			if (textFormula.indexOf("QUERECEBIDOGER.") > -1) {
				this.instantiateType("queRecebidoGer", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queRecebidoGer.sql"), namedParams, variables);
			}

		}

		if ((textFormula.indexOf("QUETOTALVENDAS.") > -1) || (textFormula.indexOf("QUETOTALVENDASGER.") > -1)) {

			if (!chamador.equals(ComissaoFormulaHelper.TipoVendedor.VENDEDOR_NOTA.chamador)) {
				throw new IllegalStateException("Cálculo de Comissão preparado para avaliar Total de Vendas apenas para Vendedores das Notas.");
			}

			if (textFormula.indexOf("QUETOTALVENDAS.") > -1) {
				this.instantiateType("queTotalVendas", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queTotalVendas.sql"), namedParams, variables);
			}

			if (textFormula.indexOf("QUETOTALVENDASGER.") > -1) {
				this.instantiateType("queTotalVendasGer", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queTotalVendasGer.sql"), namedParams, variables);
			}
		}

		if ((textFormula.indexOf("QUETOTALVENDASITEM.") > -1) || (textFormula.indexOf("QUETOTALVENDASGERITEM.") > -1)) {
			// The caller is accepted when its text occurs anywhere in the item seller and item
			// executor values joined by a hyphen.
			String chamadorItem = ComissaoFormulaHelper.TipoVendedor.VENDEDOR_ITEM.chamador + "-" + ComissaoFormulaHelper.TipoVendedor.EXECUTANTE_ITEM.chamador;
			if (chamadorItem.indexOf(chamador) < 0) {
				throw new IllegalStateException("Cálculo de Comissão preparado para avaliar Total Vendas apenas de Vendedores/Executantes dos Itens.");
			}

			if (textFormula.indexOf("QUETOTALVENDASITEM.") > -1) {
				this.instantiateType("queTotalVendasItem", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queTotalVendasItem.sql"), namedParams, variables);
			}

			if (textFormula.indexOf("QUETOTALVENDASGERITEM.") > -1) {
				this.instantiateType("queTotalVendasGerItem", ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queTotalVendasGerItem.sql"), namedParams, variables);
			}
		}

		// Referencing the multiple commission type without multiple mode always fails; the message
		// depends on whether the com.comissao.multipla parameter is on.
		if ((textFormula.indexOf("QUELANCCOMMULTIPLA.") > -1) && (!ehComissaoMultipla)) {
			boolean paramLANCCOMMULT = WrapperUtils.getBooleanOrFalse(MGECoreParameter.getParameter("com.comissao.multipla"));
			if (!paramLANCCOMMULT) {
				throw new IllegalStateException("O parâmetro LANCCOMMULT deve estar 'Ligado' para usar comissão múltipla na fórmula!");
			} else {
				throw new IllegalStateException("O usuário deve selecionar a opção 'Comissão Múltipla' para usar comissão múltipla na fórmula!");
			}
		}
		
		
		// CVGP is looked up only when the formula mentions it; otherwise it keeps the value from
		// the last lookup.
		if (textFormula.indexOf("CVGP") > -1) {
			this.variaveisComissao.CVGP = this.buscaComissaoVendedorGrupoPerfil().doubleValue();
		}

		// Item margins are queried again on every call, with no per-item caching.
		if ((textFormula.indexOf("PILUCRO") > -1) || (textFormula.indexOf("PIMARGCONTRIB") > -1)) {
			carregaMargemContribuicaoItem();
		}

		// The note margin is skipped once already calculated for the current header.
		if ((textFormula.indexOf("PNLUCRO") > -1) || (textFormula.indexOf("PNMARGCONTRIB") > -1)) {
			carregaMargemContribuicaoNota();
		}

		// PRECOMINIMO is loaded only when the header resolved a positive table number; otherwise
		// it keeps its last value, zero after initialization.
		if ((variaveisComissao.NUTAB > 0) && (textFormula.indexOf("PRECOMINIMO") > -1)) {
			carregaPrecoMinimo();
		}

		// TABX uses the item's own price table, not NUTAB, with the note negotiation date and the
		// item's origin location and control.
		if (textFormula.indexOf("TABX") > -1) {
			BigDecimal preco = ComercialUtils.obtemPreco3(this.jdbc, itemVO.asBigDecimalOrZero("NUTAB"), itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("CODLOCALORIG"), cabecalhoVO.asTimestamp("DTNEG"), itemVO.asString("CONTROLE"));
			BigDecimal taxaJuros = cabecalhoVO.asBigDecimalOrZero("TipoNegociacao.TAXAJURO");
			String tipoJuros = cabecalhoVO.asString("TipoNegociacao.TIPJURO");
			// When the integer part of TAXAJURO is zero and TIPJURO is I, the price is scaled by
			// TIPTAXA and rounded to two places; price 200 with rate 0.5 and type E gives 200 ×
			// 0.995 = 199.00.
			if ((taxaJuros.intValue() == 0) && ("I".equalsIgnoreCase(tipoJuros))) {
				String tipoTaxa = cabecalhoVO.asString("TipoNegociacao.TIPTAXA");
				if ("E".equalsIgnoreCase(tipoTaxa)) {
					preco = preco.multiply(BigDecimal.ONE.subtract(taxaJuros.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)), MATH_CTX);
				} else if ("U".equalsIgnoreCase(tipoTaxa)) {
					preco = preco.multiply(BigDecimal.ONE.add(taxaJuros.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)), MATH_CTX);
				}
				preco = BigDecimalUtil.getRounded(preco, 2);
			}
			variaveisComissao.TABX = preco.doubleValue();
		}
	}

	/**
	 * Uses the table number resolved from the header, with the item's product, location and
	 * control and the note date.
	 */
	private void carregaPrecoMinimo() throws Exception {
		BigDecimal precoMinimo = ComercialUtils.obtemPreco3(this.jdbc, BigDecimal.valueOf(variaveisComissao.NUTAB), itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("CODLOCALORIG"), cabecalhoVO.asTimestamp("DTNEG"), itemVO.asString("CONTROLE"));
		variaveisComissao.PRECOMINIMO = precoMinimo.doubleValue();
	}

	/**
	 * Runs the profitability query filtered by note number and stores note profit and contribution
	 * margin percentages.
	 */
	private void carregaMargemContribuicaoNota() throws Exception {
		if (this.margemContribuicaoNotaCalculada) {
			return;
		}

		// The statement is built once from RentabilidadeHelpper's query with a positional note
		// filter appended, then reused for later notes.
		if (margemContribNotaSql == null) {
			margemContribNotaSql = new NativeSql(jdbc);
			margemContribNotaSql.setReuseStatements(true);

			StringBuffer queMargemNota = new RentabilidadeHelpper().parseQueryRentabilidade(jdbc);
			queMargemNota.append(" AND TGFCAB.NUNOTA = ?");

			margemContribNotaSql.appendSql(queMargemNota.toString());
		}

		margemContribNotaSql.cleanParameters();
		// The note number is taken from the current item, so an item must be set before this runs.
		margemContribNotaSql.addParameter(itemVO.asBigDecimalOrZero("NUNOTA"));

		ResultSet rset = margemContribNotaSql.executeQuery();
		try {
			if (rset.next()) {
				BigDecimal valorVenda = rset.getBigDecimal("VALORVENDA");
				// Only a positive sale value updates PNLUCRO and PNMARGCONTRIB and sets the flag;
				// otherwise the query runs again next time and the previous values stay.
				if (valorVenda.doubleValue() > 0) {
					BigDecimal lucro = rset.getBigDecimal("LUCRO");
					BigDecimal margemContribuicao = rset.getBigDecimal("MARGEMCONTRIB");

					// Both figures come from BigDecimalUtil.porcentagem applied with VALORVENDA
					// and the shared math context.
					BigDecimal lucroNota = BigDecimalUtil.porcentagem(lucro, valorVenda, MATH_CTX);
					BigDecimal margContribNota = BigDecimalUtil.porcentagem(margemContribuicao, valorVenda, MATH_CTX);

					variaveisComissao.PNLUCRO = lucroNota.doubleValue();
					variaveisComissao.PNMARGCONTRIB = margContribNota.doubleValue();

					this.margemContribuicaoNotaCalculada = true;
				}
			}
		} finally {
			rset.close();
		}
	}

	/**
	 * Same profitability query narrowed by note number and item sequence, bound in that positional
	 * order.
	 */
	private void carregaMargemContribuicaoItem() throws Exception {
		if (margemContribItemSql == null) {

			StringBuffer queMargemIte = new RentabilidadeHelpper().parseQueryRentabilidade(jdbc);
			queMargemIte.append(" AND TGFCAB.NUNOTA = ?");
			queMargemIte.append(" AND ITE.SEQUENCIA = ?");

			margemContribItemSql = new NativeSql(jdbc);
			margemContribItemSql.setReuseStatements(true);
			margemContribItemSql.appendSql(queMargemIte.toString());
		}

		margemContribItemSql.cleanParameters();
		margemContribItemSql.addParameter(itemVO.asBigDecimalOrZero("NUNOTA"));
		margemContribItemSql.addParameter(itemVO.asBigDecimalOrZero("SEQUENCIA"));
		ResultSet rset = margemContribItemSql.executeQuery();
		try {
			if (rset.next()) {
				BigDecimal valorVenda = rset.getBigDecimal("VALORVENDA");
				// PILUCRO and PIMARGCONTRIB are updated only for a positive sale value; otherwise
				// they keep the values of an earlier item.
				if (valorVenda.doubleValue() > 0) {
					BigDecimal lucro = rset.getBigDecimal("LUCRO");
					BigDecimal margemContribuicao = rset.getBigDecimal("MARGEMCONTRIB");

					variaveisComissao.PILUCRO = BigDecimalUtil.porcentagem(lucro, valorVenda, MATH_CTX).doubleValue();
					variaveisComissao.PIMARGCONTRIB = BigDecimalUtil.porcentagem(margemContribuicao, valorVenda, MATH_CTX).doubleValue();
				}
			}
		} finally {
			rset.close();
		}
	}

	/**
	 * Calcula o percentual de desconto sobre o item em processamento
	 * 
	 * @return o valor do percentual de desconto aplicado
	 */
	private BigDecimal calculaPercentualDesconto(BigDecimal valorLiquido) {

		// VLRCUS is replaced by VLRUNIT when its integer part is zero, so a cost of 0.5 also falls
		// back to the unit price.
		BigDecimal precoTabela = itemVO.asBigDecimalOrZero("VLRCUS");
		if (precoTabela.intValue() == 0) {
			precoTabela = itemVO.asBigDecimalOrZero("VLRUNIT");
		}
		BigDecimal quantidadeNegociada = itemVO.asBigDecimalOrZero("QTDNEG");
		BigDecimal percentualDesconto = BigDecimal.ZERO;

		// With zero integer part in quantity or price the percentage stays zero, which avoids
		// dividing by zero.
		if ((quantidadeNegociada.intValue() != 0) && (precoTabela.intValue() != 0)) {
			percentualDesconto = (precoTabela.subtract(valorLiquido.divide(quantidadeNegociada, MATH_CTX))).divide(precoTabela.multiply(BigDecimalUtil.CEM_VALUE, MATH_CTX), MATH_CTX);

		}

		return BigDecimalUtil.getRounded(percentualDesconto, 4);
	}

	/**
	 * Looks up the seller's group commission, relaxing the filter in steps: exact partner type and
	 * product group, then partner type zero, then the original partner type with group zero.
	 */
	private BigDecimal buscaComissaoVendedorGrupoPerfil() throws Exception {
		FinderWrapper finder = new FinderWrapper("ComissaoVendedorGrupo", "this.CODVEND=? AND this.CODTIPPARC=? AND this.CODGRUPOPROD=?");
		Object[] params = new Object[] { vendedorVO.asBigDecimalOrZero("CODVEND"), cabecalhoVO.asBigDecimalOrZero("Parceiro.CODTIPPARC"), itemVO.asBigDecimalOrZero("Produto.CODGRUPOPROD") };
		finder.setFinderArguments(params);

		Collection comissoesVendaGrupo = dwfFacade.findByDynamicFinderAsVO(finder);
		if (comissoesVendaGrupo.isEmpty()) {
			params[1] = BigDecimal.ZERO;
			finder.setFinderArguments(params);
			comissoesVendaGrupo = dwfFacade.findByDynamicFinderAsVO(finder);

			if (comissoesVendaGrupo.isEmpty()) {
				params[1] = cabecalhoVO.asBigDecimalOrZero("Parceiro.CODTIPPARC");
				params[2] = BigDecimal.ZERO;
				finder.setFinderArguments(params);
				comissoesVendaGrupo = dwfFacade.findByDynamicFinderAsVO(finder);

				// Returns zero when none of the three lookups finds a row; when several rows
				// match, the first one returned is used.
				if (comissoesVendaGrupo.isEmpty()) {
					return BigDecimal.ZERO;
				}
			}
		}

		DynamicVO comissaoVendaVO = (DynamicVO) comissoesVendaGrupo.iterator().next();
		return comissaoVendaVO.asBigDecimalOrZero("COMISSAO");
	}

	/**
	 * Define o número da tabela de preços a ser considerada na avaliação da fórmula
	 */
	private int getNumeroTabela() throws Exception {

		// The statement is created once and reused for later headers with new parameter values.
		if (numeroTabelaSql == null) {
			numeroTabelaSql = new NativeSql(jdbc);
			numeroTabelaSql.setReuseStatements(true);
			numeroTabelaSql.loadSql(AvaliadorFormulaComissao.class, "queNuTab.sql");
		}

		BigDecimal codigoTabelaMin = cabecalhoVO.asBigDecimalOrZero("Parceiro.Regiao.CODTABMIN");
		numeroTabelaSql.setNamedParameter("CODTAB", codigoTabelaMin);
		numeroTabelaSql.setNamedParameter("DTNEG", cabecalhoVO.getProperty("DTNEG"));

		ResultSet rset = numeroTabelaSql.executeQuery();
		BigDecimal numeroTabela = null;
		try {
			if (rset.next()) {
				numeroTabela = rset.getBigDecimal("NUTAB");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return (BigDecimalUtil.getValueOrZero(numeroTabela)).intValue();
	}

	/**
	 * Public fields are handed to the interpreter by setPlainFields in avalia, so formulas refer
	 * to them by these exact names; each holds its default until a setter or preprocessing step
	 * assigns it.
	 */
	public static class VariaveisComissao {

		public int NUTAB = 0;
		public double CTIP = 0;
		public double CPROV = 0;
		public double CPROG = 0;
		public double CVGP = 0; 
		public double PRECOMINIMO = 0;
		public double TAB = 0;
		public double TABX = 0;
		public double LIQ = 0;
		public double PERCDESC = 0;
		public double PERCTROCA = 0;
		public double PNMARGCONTRIB = 0;
		public double PNLUCRO = 0;
		public double PIMARGCONTRIB = 0;
		public double PILUCRO = 0;
		/**
		 * Defaults to the text "0" until setChamador assigns a caller type.
		 */
		public String CHAMADOR = "0";
		public int CODVENDCALC = 0;
	}

	public static class VariaveisJuncoComissao {

		public double EXCDESC = 0;
		public double EXCML = 0;
		public double EXCCOM = 0;

	}
}
