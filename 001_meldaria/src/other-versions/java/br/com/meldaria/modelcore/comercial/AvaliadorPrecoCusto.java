/*
 * Computes the cost values of one note item and writes them to the item-cost and daily-cost
 * records, and separately writes price-table exceptions. The constructor reads system parameters,
 * using a map that several instances can share as a cache, and builds the formula evaluator.
 * inicializaIndices must receive the header VO before calcularCustoItem is called, because the
 * item calculation reads cabVO, topVO and the header indices. For each item, calcularCustoItem
 * registers the formula types once, binds query rows and entity VOs to them, and computes default
 * costs. It then evaluates the pricing formulas, adjusts the results by note type and persists
 * them. VariaveisCusto is the mutable state shared across these steps: it is pushed into the
 * evaluator with setPlainFields after each change, so later formulas see earlier results.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.comissao.AvaliadorFormulaComissao;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class AvaliadorPrecoCusto {

	/**
	 * Set only at the end of a successful inicializaContextoFormula. Once true, no later call
	 * registers types again, whatever TipoContexto it asks for. reset() leaves it unchanged.
	 */
	private boolean contextInitialized;
	/**
	 * This flag and the other boolean flags down to fUsaLocalCusto are filled once by
	 * inicializaParams, from cacheAvaliador when the key exists and otherwise from system
	 * parameters.
	 */
	private boolean booUsaAntCus;
	private boolean booUsaFormEmp;
	private boolean booAtualCustoRep;
	private boolean booCustoComHora;
	private boolean booTemFamilia;
	private boolean fSegICMS;
	private boolean fDiminuiPreco;
	private boolean fCustoPorEmpresa;
	private boolean fUsaLocalPreco;
	private boolean fUsaControlePreco;
	private boolean fUsaControleCusto;
	private boolean fUsaLocalCusto;
	/**
	 * Formula evaluator. inicializaContextoFormula registers its types once; calcularCustoItem
	 * binds fresh instances to them for each item.
	 */
	private AvaliadorFormula avaliador;
	/**
	 * indiceFrete, indiceICMS and indiceTot are derived from the header by inicializaIndices and
	 * also copied into variaveisCusto.
	 */
	private double indiceFrete;
	private double indiceICMS;
	private double indiceTot;
	/**
	 * indExtraComICM and indExtraSemICM are written by calcIndiceExtras from the running sums
	 * valorExtra and vlrICMSExtra, which start at zero.
	 */
	private double indExtraComICM;
	private double valorExtra = 0;
	private double indExtraSemICM;
	private double vlrICMSExtra = 0;
	/**
	 * prazoMedio comes from the TGFFIN query in calcPrazoMedio. taxaJuros and percCustoFixo come
	 * from parameters in inicializaParams.
	 */
	private double prazoMedio;
	private double taxaJuros;
	private double percCustoFixo;
	/**
	 * Number of decimal places used to round every computed cost. validaCasasDecimais checks it
	 * against the scale of the Custo columns when it is read from the parameter.
	 */
	private int fCustoDecimal;
	/**
	 * Selects which start date getSqlPrazoMedio subtracts from DTVENC: 0 uses DTNEG, 1 uses
	 * DTENTSAI falling back to DTNEG, and any other value uses DHMOV.
	 */
	private int fDtPAtuCust;
	/**
	 * cabVO and topVO stay null until inicializaIndices runs. calcularCustoItem dereferences both
	 * without checking.
	 */
	private DynamicVO cabVO;
	private DynamicVO topVO;
	/**
	 * These RegistryInfo objects are created during context initialization and passed again to
	 * instantiateType, so aliases and calculated fields declared at registration also apply to
	 * each bound row.
	 */
	private ProcessorUtils.RegistryInfo regInfoCab;
	private ProcessorUtils.RegistryInfo regInfoItens;
	private ProcessorUtils.RegistryInfo regInfoProd;
	private ProcessorUtils.RegistryInfo regInfoVend;
	private ProcessorUtils.RegistryInfo regInfoGer;
	/**
	 * SQL text of queGer with the additional columns appended. It is built only in the cost branch
	 * of inicializaContextoFormula, and getSqlGer reads it, so getSqlGer needs that branch to have
	 * run.
	 */
	private StringBuffer queGerComAdicionais;
	/**
	 * Plain values exposed to formulas. Every assignment must be followed by
	 * avaliador.setPlainFields before a formula can read the new value.
	 */
	private VariaveisCusto variaveisCusto;
	/**
	 * Non-fatal warnings collected by verificarCustoAnterior, atualizarPreco and
	 * atualizarPrecoFamilia for the caller to show.
	 */
	private Collection<String> msgAvisos;
	/**
	 * Parameter cache keyed by the field names used in inicializaParams. Values are stored boxed
	 * as Integer, Double or Boolean and read back with casts to those types.
	 */
	private Map<String, Object> cacheAvaliador;

	/**
	 * Assigned by calcularCustoItem from the operation type flags. getTipoNota stores it as a
	 * one-letter TIPONOTA code.
	 */
	public static enum TipoNota {
		normal, devolucaoCompra, devolucaoVenda, devolucaoRequisicao, complementoVlr, complementoQtd, bonificacao
	}

	public static enum TipoContexto {
		PRECO_TABELA, CUSTOS, TODOS
	}

	/**
	 * Uses a private, unshared parameter cache.
	 */
	public AvaliadorPrecoCusto() throws Exception {
		this(null);
	}

	/**
	 * Parameters are read before the evaluator is built, so a missing or misconfigured parameter
	 * fails construction before any function is registered.
	 */
	public AvaliadorPrecoCusto(Map<String, Object> cacheAvaliador) throws Exception {
		// A null map is replaced by a new one, so inicializaParams can call get and put without
		// null checks.
		if (cacheAvaliador == null) {
			cacheAvaliador = new HashMap<String, Object>();
		}
		this.cacheAvaliador = cacheAvaliador;
		inicializaParams();
		avaliador = new AvaliadorFormula();
		// Makes buscaTSIPAR callable from formulas, in addition to the functions the evaluator
		// registers itself.
		avaliador.registryStaticFunctions(AvaliadorPrecoCustoUtil.class);
		avaliador.registryAllStaticFunctions();
		avaliador.registryAllInstanceFunctions();
		variaveisCusto = new VariaveisCusto();
		msgAvisos = new ArrayList<String>();
	}

	/**
	 * Replaces variaveisCusto, which also holds the header indices (totItens, indTot, indICMS and
	 * others). Call inicializaIndices again after reset, or formulas read zero indices. Type
	 * registration and cabVO are kept, and the warning list is cleared in place.
	 */
	public void reset() {
		variaveisCusto = new VariaveisCusto();
		msgAvisos.clear();
	}

	/**
	 * Returns the live list. After cleanMsgAvisos a reference taken earlier still holds the old
	 * messages.
	 */
	public Collection<String> getMsgAvisos() {
		return msgAvisos;
	}

	/**
	 * Replaces the list instead of clearing it, unlike reset.
	 */
	public void cleanMsgAvisos() {
		msgAvisos = new ArrayList<String>();
	}

	/**
	 * Método que inicializa o contexto completo da fórmula a ser avaliada.
	 */
	private void inicializaContextoFormula() throws Exception {
		// Always requests the full context. calcularCustoItem calls this before binding any type.
		inicializaContextoFormula(TipoContexto.TODOS);
	}

	/**
	 * Método que inicializa o contexto da fórmula a ser avaliada.
	 * 
	 * @param tipoContexto
	 *            Tipo de contexto a ser inicializado.
	 */
	public void inicializaContextoFormula(final TipoContexto tipoContexto) throws Exception {

		// A first call with PRECO_TABELA sets the flag too, so the cost types are never registered
		// afterwards on this instance.
		if (contextInitialized) {
			return;
		}

		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		
		// Product and company types are registered for every TipoContexto.
		regInfoProd = new ProcessorUtils.RegistryInfo();
		EntityDAO produtoDAO = dwfEntity.getDAOInstance("Produto");
		avaliador.registryType("queProd", produtoDAO, regInfoProd);

		EntityDAO empresaDAO = dwfEntity.getDAOInstance("EmpresaFinanceiro");
		avaliador.registryType("queEmp", empresaDAO);

		// Cost-related types: header, items, product group, seller, weights, manager, operation
		// type, origin and return costs, and the nine tax types.
		if (tipoContexto == TipoContexto.CUSTOS || tipoContexto == TipoContexto.TODOS) {
			regInfoCab = new ProcessorUtils.RegistryInfo();
			// Each joined header field is registered as a reference field and paired with a short
			// alias, so formulas can use CODTIPPARC, TEMPIS and TEMCOFINS directly.
			regInfoCab.addFieldAlias("Parceiro.CODTIPPARC", "CODTIPPARC");
			regInfoCab.addReferenceField("Parceiro.CODTIPPARC");
			regInfoCab.addFieldAlias("TipoOperacao.TEMPIS", "TEMPIS");
			regInfoCab.addReferenceField("TipoOperacao.TEMPIS");
			regInfoCab.addFieldAlias("TipoOperacao.TEMCOFINS", "TEMCOFINS");
			regInfoCab.addReferenceField("TipoOperacao.TEMCOFINS");
			EntityDAO cabDAO = dwfEntity.getDAOInstance("CabecalhoNota");
			avaliador.registryType("queCab", cabDAO, regInfoCab);

			regInfoItens = new ProcessorUtils.RegistryInfo();
			// Declares VLRLIQ on queItens as a calculated Double, so formulas that mention it
			// still resolve. The resolver never reads the VO.
			regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double",
					new ProcessorUtils.CalculatedField.Resolver() {
						@Override
						public Object resolve(final DynamicVO vo) {
							// VLRLIQ é sempre resolvido como zero
							return 0d;
						}
					}));
			EntityDAO itemDAO = dwfEntity.getDAOInstance("ItemNota");
			avaliador.registryType("queItens", itemDAO, regInfoItens);

			EntityDAO grupoProdutoDAO = dwfEntity.getDAOInstance("GrupoProduto");
			avaliador.registryType("queGrupo", grupoProdutoDAO);

			regInfoVend = new ProcessorUtils.RegistryInfo();
			regInfoVend.addFieldAlias("FormulasComissao.VENDAREGPROP", "VENDAREGPROP");
			regInfoVend.addReferenceField("FormulasComissao.VENDAREGPROP");
			EntityDAO vendedorDAO = dwfEntity.getDAOInstance("Vendedor");
			avaliador.registryType("queVend", vendedorDAO, regInfoVend);

			// quePesoNota, queCustoOrigem and queCustoDev are registered from the SQL text of
			// their resource files. calcularCustoItem later binds a row to each when its query
			// returns one.
			ConstrutorExpressoesHelper.registryTypeSql(avaliador, "quePesoNota", //
					ConstrutorExpressoesHelper.loadQueryFile(getClass(), "quePesos.sql"));

			regInfoGer = new ProcessorUtils.RegistryInfo();
			// Builds the queGer SQL with the additional columns for TGFVEN under alias V. The text
			// is kept in queGerComAdicionais and reused by getSqlGer for every item.
			queGerComAdicionais = ConstrutorExpressoesHelper.addCamposAdicionais(AvaliadorFormulaComissao.class,
					"queGer.sql", "TGFVEN", "V");
			ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queGer", //
					queGerComAdicionais.toString(), //
					regInfoGer);

			EntityDAO topDAO = dwfEntity.getDAOInstance("TipoOperacao");
			avaliador.registryType("queTOP", topDAO);

			ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCustoOrigem", //
					ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queCustoOrigem.sql"));
			ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCustoDev", //
					ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queCustoDev.sql"));

			// Runs the TGFDIN query only to read its result metadata. The nine tax types share
			// that column layout, so one metadata object registers them all.
			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.loadSql(this.getClass(), "AvaliadorPrecoCusto_queTGFDIN.sql");
				// The -1 keys serve only this metadata probe; the rows are never read.
				sql.setNamedParameter("NUNOTA", BigDecimal.valueOf(-1));
				sql.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(-1));
				sql.setNamedParameter("CODIMP", BigDecimal.valueOf(-1));
				ResultSet rset = sql.executeQuery();
				ResultSetMetaData rsmdDIN = rset.getMetaData();
				avaliador.registryType("queTGFDINICMS", rsmdDIN);
				avaliador.registryType("queTGFDINST", rsmdDIN);
				avaliador.registryType("queTGFDINIPI", rsmdDIN);
				avaliador.registryType("queTGFDINISS", rsmdDIN);
				avaliador.registryType("queTGFDININSS", rsmdDIN);
				avaliador.registryType("queTGFDINPIS", rsmdDIN);
				avaliador.registryType("queTGFDINCOFINS", rsmdDIN);
				avaliador.registryType("queTGFDINIRF", rsmdDIN);
				avaliador.registryType("queTGFDINCSSL", rsmdDIN);

				// Releases the statement here, and the finally block closes the JDBC session even
				// when registration throws.
				NativeSql.releaseResources(sql);
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
		// Set only after every registration succeeded. An exception leaves it false, so the next
		// call starts registration again from the beginning.
		contextInitialized = true;
	}

	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}

	/**
	 * Like the other getSql helpers, this builds a NativeSql bound to a fixed cache id with
	 * statement reuse turned on. The caller therefore gets a reusable prepared statement for the
	 * same SQL on every item, and removeBlockAndComments prepares the text before execution.
	 */
	private NativeSql getSqlCustoOrigem(final JdbcWrapper jdbc) throws Exception {
		NativeSql queCustoOrigem = new NativeSql(jdbc);
		queCustoOrigem.setIdStatementFromCache(getClass().getName() + "@queCustoOrigem");
		queCustoOrigem.loadSql(getClass(), "queCustoOrigem.sql");
		queCustoOrigem.setReuseStatements(true);
		ConstrutorExpressoesHelper.removeBlockAndComments(queCustoOrigem);
		return queCustoOrigem;
	}

	private NativeSql getSqlPesoNota(final JdbcWrapper jdbc) throws Exception {
		NativeSql quePesoNota = new NativeSql(jdbc);
		quePesoNota.setIdStatementFromCache(getClass().getName() + "@quePesoNota");
		quePesoNota.loadSql(this.getClass(), "quePesos.sql");
		quePesoNota.setReuseStatements(true);
		ConstrutorExpressoesHelper.removeBlockAndComments(quePesoNota);
		return quePesoNota;
	}

	private NativeSql getSqlCustoDev(final JdbcWrapper jdbc) throws Exception {
		NativeSql queCustoDev = new NativeSql(jdbc);
		queCustoDev.setIdStatementFromCache(getClass().getName() + "@queCustoDev");
		queCustoDev.loadSql(getClass(), "queCustoDev.sql");
		queCustoDev.setReuseStatements(true);
		ConstrutorExpressoesHelper.removeBlockAndComments(queCustoDev);
		return queCustoDev;
	}

	/**
	 * Keeps the query variant marked SEM_KIT_IND: the COM_KIT_IND block is dropped and
	 * removeSQLComment is applied to SEM_KIT_IND.
	 */
	private NativeSql getSqlSomaIte(final JdbcWrapper jdbc) throws Exception {
		NativeSql queSomaIte = new NativeSql(jdbc);
		queSomaIte.setIdStatementFromCache(getClass().getName() + "@queSomaIte");
		queSomaIte.loadSql(getClass(), "impostos/queSomaIte.sql");
		queSomaIte.setReuseStatements(true);
		queSomaIte.removeSQLBlock("COM_KIT_IND");
		queSomaIte.removeSQLComment("SEM_KIT_IND");
		return queSomaIte;
	}

	/**
	 * Depends on queGerComAdicionais, which only exists after the cost branch of
	 * inicializaContextoFormula.
	 */
	private NativeSql getSqlGer(final JdbcWrapper jdbc) throws Exception {
		NativeSql queGer = new NativeSql(jdbc);
		queGer.setIdStatementFromCache(getClass().getName() + "@queGer");
		queGer.appendSql(queGerComAdicionais.toString());
		queGer.setReuseStatements(true);
		ConstrutorExpressoesHelper.removeBlockAndComments(queGer);
		return queGer;
	}

	/**
	 * Value-weighted mean of the days between a start date and DTVENC over the note's installments
	 * with a non-zero value. Installments with DESDOBDUPL K or F are excluded. For example, 1000
	 * due in 30 days and 3000 due in 60 gives (30000 + 180000) / 4000 = 52.5. With no matching
	 * rows the SUMs are NULL, and JDBC getDouble turns that into 0.
	 */
	private NativeSql getSqlPrazoMedio(final JdbcWrapper jdbc) throws Exception {
		NativeSql quePrazoMedio = new NativeSql(jdbc);
		quePrazoMedio.setIdStatementFromCache(getClass().getName() + "@quePrazoMedio");
		quePrazoMedio.appendSql(" SELECT ");
		quePrazoMedio.appendSql("\tSUM(VLRDESDOB * ${EXPR_DT_CUSTO}) / SUM(VLRDESDOB) AS PRZMED");
		quePrazoMedio.appendSql(" FROM TGFFIN");
		quePrazoMedio.appendSql(" WHERE");
		quePrazoMedio.appendSql("\tNUNOTA = :NUNOTA");
		quePrazoMedio.appendSql("\tAND (DESDOBDUPL IS NULL OR DESDOBDUPL NOT IN ('K', 'F'))");
		quePrazoMedio.appendSql("\tAND VLRDESDOB <> 0");
		quePrazoMedio.setReuseStatements(true);
		// The placeholder is replaced with a dialect-specific date difference: DATEDIFF for
		// dialect 1 and plain date subtraction otherwise. The start column depends on fDtPAtuCust.
		if (fDtPAtuCust == 0) {
			if (jdbc.getDialect() == 1) {
				StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, DTNEG, DTVENC)", quePrazoMedio.getSqlBuf(),
						false);
			} else {
				StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - DTNEG)", quePrazoMedio.getSqlBuf(), false);
			}
		} else if (fDtPAtuCust == 1) {
			if (jdbc.getDialect() == 1) {
				StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, nullValue(DTENTSAI, DTNEG), DTVENC)",
						quePrazoMedio.getSqlBuf(), false);
			} else {
				StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - nullValue(DTENTSAI, DTNEG))",
						quePrazoMedio.getSqlBuf(), false);
			}
		} else {
			if (jdbc.getDialect() == 1) {
				StringUtils.replaceString("${EXPR_DT_CUSTO}", "DATEDIFF(DAY, DHMOV, DTVENC)", quePrazoMedio.getSqlBuf(),
						false);
			} else {
				StringUtils.replaceString("${EXPR_DT_CUSTO}", "(DTVENC - DHMOV)", quePrazoMedio.getSqlBuf(), false);
			}
		}
		return quePrazoMedio;
	}

	/**
	 * ICMS uses its own SQL file and takes only NUNOTA and SEQUENCIA. The other taxes share
	 * getSqlTgfDin and differ by CODIMP.
	 */
	private NativeSql getSqlTgfDinIcms(final JdbcWrapper jdbc) throws Exception {
		NativeSql queTGFDINICMS = new NativeSql(jdbc);
		queTGFDINICMS.setIdStatementFromCache(getClass().getName() + "@queTGFDINICMS");
		queTGFDINICMS.loadSql(getClass(), "AvaliadorPrecoCusto_queTGFDINICMS.sql");
		queTGFDINICMS.setReuseStatements(true);
		ConstrutorExpressoesHelper.removeBlockAndComments(queTGFDINICMS);
		return queTGFDINICMS;

	}

	/**
	 * The generic tax query. Each caller sets CODIMP, and all nine calls share one cached
	 * statement id.
	 */
	private NativeSql getSqlTgfDin(final JdbcWrapper jdbc) throws Exception {
		NativeSql queTGFDIN = new NativeSql(jdbc);
		queTGFDIN.setIdStatementFromCache(getClass().getName() + "@queTGFDIN");
		queTGFDIN.loadSql(getClass(), "AvaliadorPrecoCusto_queTGFDIN.sql");
		queTGFDIN.setReuseStatements(true);
		ConstrutorExpressoesHelper.removeBlockAndComments(queTGFDIN);
		return queTGFDIN;
	}

	/**
	 * Preconditions: inicializaIndices has set cabVO and topVO for this item's note, and the item
	 * VO carries Produto, Produto.GrupoProduto and the fields read below. The method binds the
	 * formula context, computes default costs, evaluates the pricing formula fields and adjusts
	 * the result by note type. When info.isAtualizarCustos() is true it then writes the CustoItem
	 * and Custo rows, plus family rows when families exist.
	 */
	public void calcularCustoItem(final InfoAvaliadorPrecoCusto info, final JdbcWrapper jdbc) throws Exception {

		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuNota = (BigDecimal) info.getItemNotaVO().asBigDecimal("NUNOTA");
		BigDecimal sequencia = (BigDecimal) info.getItemNotaVO().asBigDecimal("SEQUENCIA");
		// Publishes the note number under NUNOTA_PARA_IMPOSTO in a thread property. It is not
		// cleared here.
		ThreadProperties.setThreadProperty("NUNOTA_PARA_IMPOSTO", nuNota);
		DynamicVO produtoVO = info.getItemNotaVO().asDymamicVO("Produto");
		// Products with TIPSUBST C get zero ICMS, a zero rate and a zero sale rate further down.
		boolean booRevendaCSubst = "C".equals(produtoVO.asString("TIPSUBST"));

		double vlrICM = 0; // Variavel auxiliar. Guarda o valor ICM a ser computado
		double aliquota = 0;

		// info.tipoNota is not reset here. It keeps its initial normal value, or a value from an
		// earlier call, unless one of the rules below applies. TIPMOV is checked first,
		// COMPLEMENTO overrides it, and BONIFICACAO overrides both.
		String tipMov = topVO.asString("TIPMOV");
		if ("E".equals(tipMov)) {
			info.tipoNota = TipoNota.devolucaoCompra;
		} else if ("D".equals(tipMov)) {
			info.tipoNota = TipoNota.devolucaoVenda;
		} else if ("L".equals(tipMov)) {
			info.tipoNota = TipoNota.devolucaoRequisicao;
		}

		if ("S".equals(topVO.asString("COMPLEMENTO"))) {
			// A complement that does not move stock (ATUALESTOQUE 0) is a value complement;
			// anything else is a quantity complement.
			if (info.getItemNotaVO().asInt("ATUALESTOQUE") == 0) {
				info.tipoNota = TipoNota.complementoVlr;
				// A value complement with zero VLRTOT but non-zero VLRICMS is treated as
				// ICMS-only. gravarCustoItem stores it with SINAL -1.
				if (info.getItemNotaVO().asDouble("VLRTOT") == 0 && info.getItemNotaVO().asDouble("VLRICMS") != 0) {
					info.complementoIcms = true;
				} else {
					info.complementoIcms = false;
				}
			} else {
				info.tipoNota = TipoNota.complementoQtd;
			}
		}

		if ("S".equals(topVO.asString("BONIFICACAO"))) {
			info.tipoNota = TipoNota.bonificacao;
		}

		// Types must be registered before any instantiateType call below.
		inicializaContextoFormula();
		// queCustoOrigem and queCustoDev are bound only when their query returns a row. With no
		// row, instantiateType is not called for them on this item.
		NativeSql queCustoOrigem = getSqlCustoOrigem(jdbc);
		queCustoOrigem.setNamedParameter("NUNOTA", nuNota);
		queCustoOrigem.setNamedParameter("SEQUENCIA", sequencia);
		queCustoOrigem.setNamedParameter("CODPROD", info.getItemNotaVO().asBigDecimal("CODPROD"));
		queCustoOrigem.setNamedParameter("CODEMP", info.getCodEmp());
		queCustoOrigem.setNamedParameter("CODLOCAL", info.getCodLocal());
		queCustoOrigem.setNamedParameter("CONTROLE", info.getControle());
		ResultSet rsQueCustoOrigem = queCustoOrigem.executeQuery();
		if (rsQueCustoOrigem.next()) {
			avaliador.instantiateType("queCustoOrigem", rsQueCustoOrigem.getMetaData(), rsQueCustoOrigem);
		}
		JdbcUtils.closeResultSet(rsQueCustoOrigem);

		NativeSql queCustoDev = getSqlCustoDev(jdbc);
		queCustoDev.setNamedParameter("NUNOTA", nuNota);
		queCustoDev.setNamedParameter("SEQUENCIA", sequencia);
		queCustoDev.setNamedParameter("CODPROD", info.getItemNotaVO().asBigDecimal("CODPROD"));
		queCustoDev.setNamedParameter("CODEMP", info.getCodEmp());
		queCustoDev.setNamedParameter("CODLOCAL", info.getCodLocal());
		queCustoDev.setNamedParameter("CONTROLE", info.getControle());
		ResultSet rsQueCustoDev = queCustoDev.executeQuery();
		boolean hasCustoDev = rsQueCustoDev.next();
		if (hasCustoDev) {
			avaliador.instantiateType("queCustoDev", rsQueCustoDev.getMetaData(), rsQueCustoDev);
		}
		JdbcUtils.closeResultSet(rsQueCustoDev);

		// Each of the nine tax queries below follows the same pattern, changing only the SQL and
		// the CODIMP number. Unlike the origin queries, instantiateType is called even when there
		// is no row.
		NativeSql sqlICMS = getSqlTgfDinIcms(jdbc);
		sqlICMS.setNamedParameter("NUNOTA", nuNota);
		sqlICMS.setNamedParameter("SEQUENCIA", sequencia);
		ResultSet rsICMS = sqlICMS.executeQuery();
		ResultSetMetaData rsmdICMS = rsICMS.getMetaData();
		// With no row, the type is instantiated with a null result set and only the metadata.
		if (!rsICMS.next()) {
			rsICMS = null;
		}
		avaliador.instantiateType("queTGFDINICMS", rsmdICMS, rsICMS);

		JdbcUtils.closeResultSet(rsICMS);

		NativeSql sqlST = getSqlTgfDin(jdbc);
		sqlST.setNamedParameter("NUNOTA", nuNota);
		sqlST.setNamedParameter("SEQUENCIA", sequencia);
		sqlST.setNamedParameter("CODIMP", BigDecimal.valueOf(2));
		ResultSet rsST = sqlST.executeQuery();
		ResultSetMetaData rsmdST = rsST.getMetaData();
		if (!rsST.next()) {
			rsST = null;
		}
		avaliador.instantiateType("queTGFDINST", rsmdST, rsST);
		JdbcUtils.closeResultSet(rsST);

		NativeSql sqlIPI = getSqlTgfDin(jdbc);
		sqlIPI.setNamedParameter("NUNOTA", nuNota);
		sqlIPI.setNamedParameter("SEQUENCIA", sequencia);
		sqlIPI.setNamedParameter("CODIMP", BigDecimal.valueOf(3));
		ResultSet rsIPI = sqlIPI.executeQuery();
		ResultSetMetaData rsmdIPI = rsIPI.getMetaData();
		if (!rsIPI.next()) {
			rsIPI = null;
		}
		avaliador.instantiateType("queTGFDINIPI", rsmdIPI, rsIPI);
		JdbcUtils.closeResultSet(rsIPI);

		NativeSql sqlISS = getSqlTgfDin(jdbc);
		sqlISS.setNamedParameter("NUNOTA", nuNota);
		sqlISS.setNamedParameter("SEQUENCIA", sequencia);
		sqlISS.setNamedParameter("CODIMP", BigDecimal.valueOf(4));
		ResultSet rsISS = sqlISS.executeQuery();
		ResultSetMetaData rsmdISS = rsISS.getMetaData();
		if (!rsISS.next()) {
			rsISS = null;
		}
		avaliador.instantiateType("queTGFDINISS", rsmdISS, rsISS);
		JdbcUtils.closeResultSet(rsISS);

		NativeSql sqlINSS = getSqlTgfDin(jdbc);
		sqlINSS.setNamedParameter("NUNOTA", nuNota);
		sqlINSS.setNamedParameter("SEQUENCIA", sequencia);
		sqlINSS.setNamedParameter("CODIMP", BigDecimal.valueOf(5));
		ResultSet rsINSS = sqlINSS.executeQuery();
		ResultSetMetaData rsmdINSS = rsINSS.getMetaData();
		if (!rsINSS.next()) {
			rsINSS = null;
		}
		avaliador.instantiateType("queTGFDININSS", rsmdINSS, rsINSS);
		JdbcUtils.closeResultSet(rsINSS);

		NativeSql sqlPIS = getSqlTgfDin(jdbc);
		sqlPIS.setNamedParameter("NUNOTA", nuNota);
		sqlPIS.setNamedParameter("SEQUENCIA", sequencia);
		sqlPIS.setNamedParameter("CODIMP", BigDecimal.valueOf(6));
		ResultSet rsPIS = sqlPIS.executeQuery();
		ResultSetMetaData rsmdPIS = rsPIS.getMetaData();
		if (!rsPIS.next()) {
			rsPIS = null;
		}
		avaliador.instantiateType("queTGFDINPIS", rsmdPIS, rsPIS);
		JdbcUtils.closeResultSet(rsPIS);

		NativeSql sqlCOFINS = getSqlTgfDin(jdbc);
		sqlCOFINS.setNamedParameter("NUNOTA", nuNota);
		sqlCOFINS.setNamedParameter("SEQUENCIA", sequencia);
		sqlCOFINS.setNamedParameter("CODIMP", BigDecimal.valueOf(7));
		ResultSet rsCOFINS = sqlCOFINS.executeQuery();
		ResultSetMetaData rsmdCOFINS = rsCOFINS.getMetaData();
		if (!rsCOFINS.next()) {
			rsCOFINS = null;
		}
		avaliador.instantiateType("queTGFDINCOFINS", rsmdCOFINS, rsCOFINS);
		JdbcUtils.closeResultSet(rsCOFINS);

		NativeSql sqlIRF = getSqlTgfDin(jdbc);
		sqlIRF.setNamedParameter("NUNOTA", nuNota);
		sqlIRF.setNamedParameter("SEQUENCIA", sequencia);
		sqlIRF.setNamedParameter("CODIMP", BigDecimal.valueOf(8));
		ResultSet rsIRF = sqlIRF.executeQuery();
		ResultSetMetaData rsmdIRF = rsIRF.getMetaData();
		if (!rsIRF.next()) {
			rsIRF = null;
		}
		avaliador.instantiateType("queTGFDINIRF", rsmdIRF, rsIRF);
		JdbcUtils.closeResultSet(rsIRF);

		NativeSql sqlCSSL = getSqlTgfDin(jdbc);
		sqlCSSL.setNamedParameter("NUNOTA", nuNota);
		sqlCSSL.setNamedParameter("SEQUENCIA", sequencia);
		sqlCSSL.setNamedParameter("CODIMP", BigDecimal.valueOf(9));
		ResultSet rsCSSL = sqlCSSL.executeQuery();
		ResultSetMetaData rsmdCSSL = rsCSSL.getMetaData();
		if (!rsCSSL.next()) {
			rsCSSL = null;
		}
		avaliador.instantiateType("queTGFDINCSSL", rsmdCSSL, rsCSSL);
		JdbcUtils.closeResultSet(rsCSSL);

		// Dados de item
		variaveisCusto.vlrIte = info.getItemNotaVO().asDouble("VLRUNIT");
		// Raw item values exposed to formulas before any adjustment.
		variaveisCusto.qtdIte = info.getItemNotaVO().asDouble("QTDNEG");
		variaveisCusto.vlrXQtd = info.getItemNotaVO().asDouble("VLRTOT");
		variaveisCusto.vlrSub = info.getItemNotaVO().asDouble("VLRSUBST");
		variaveisCusto.vlrIPI = info.getItemNotaVO().asDouble("VLRIPI");
		variaveisCusto.vlrDesc = info.getItemNotaVO().asDouble("VLRDESC");
		// Passes the cost precision to formulas.
		variaveisCusto.casasDecimais = fCustoDecimal;

		// Variavel auxiliar. Guarda o total dos itens (vlrTot + vlrIPI + vlrSubst -
		// vlrDesc)
		double totalDiaComICM = 0;
		double totalDiaSemICM = 0;

		double vlrPro = 0; // Variavel auxiliar. Guarda o preço unitário do item

		// With zero quantity the item total is VLRTOT and the unit value is VLRUNIT as given,
		// which avoids dividing by QTDNEG.
		if (info.getItemNotaVO().asDouble("QTDNEG") == 0) {
			totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT");
			vlrPro = info.getItemNotaVO().asDouble("VLRUNIT");
		} else {
			int codCFO = info.getItemNotaVO().asInt("CODCFO");
			// For these four CFO codes, IPI is left out of the item total. For every other code it
			// is added.
			if (codCFO == 111 || codCFO == 211 || codCFO == 1101 || codCFO == 2101 ) {
				totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT");
			} else {
				totalDiaComICM = info.getItemNotaVO().asDouble("VLRTOT") + info.getItemNotaVO().asDouble("VLRIPI");
			}
			totalDiaComICM = totalDiaComICM + info.getItemNotaVO().asDouble("VLRSUBST")
					- info.getItemNotaVO().asDouble("VLRDESC");
			// Example: VLRTOT 1000, VLRIPI 100, VLRSUBST 50, VLRDESC 30 and QTDNEG 10 give a total
			// of 1120 and a unit value of 112, rounded to fCustoDecimal places.
			vlrPro = BigDecimalUtil.getRoundedDouble(
					totalDiaComICM / info.getItemNotaVO().asDouble("QTDNEG"), fCustoDecimal);
		}
		variaveisCusto.vlrPro = vlrPro;
		// The totals are scaled by the header index and rounded to two places. For example, 1120
		// with indiceTot 1.05 gives 1176.00.
		variaveisCusto.totalComICM = (BigDecimalUtil.getRoundedDouble(totalDiaComICM * indiceTot, 2));
		// The ICMS share is removed using the header ICMS index. With VLRICMS 180 and indiceICMS
		// 1, 1176 becomes 996.00.
		variaveisCusto.totalSemICM = (BigDecimalUtil
				.getRoundedDouble(totalDiaComICM * indiceTot - info.getItemNotaVO().asDouble("VLRICMS") * indiceICMS, 2));

		// A zero CODFORMPREC means no formula is used.
		BigDecimal codForm = produtoVO.asBigDecimalOrZero("CODFORMPREC"); // Código da fórmula de precificação
		// The company formula replaces the product formula only when cost per company and the
		// company-formula parameter are both on, and the company has a non-null CODFORMPREC.
		if (fCustoPorEmpresa && booUsaFormEmp) {
			DynamicVO empresaVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", //
					info.getCodEmp());
			if (empresaVO.asBigDecimal("CODFORMPREC") != null) {
				codForm = empresaVO.asBigDecimalOrZero("CODFORMPREC");
			}
		}
		DynamicVO formulaPrecVO = null;
		// formulaPrecVO stays null when codForm is zero. That skips the whole formula block and
		// only logs a message.
		if (codForm.intValue() != 0) {
			formulaPrecVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", codForm); // Fórmula de precificação do produto
		}

		if (booRevendaCSubst) {
			vlrICM = 0.0;
			aliquota = 0.0;
			variaveisCusto.aliqVenda = 0;
		} else {
			// Per-unit ICMS is VLRICMS divided by QTDNEG, or zero when the quantity is zero.
			if (info.getItemNotaVO().asDouble("QTDNEG") == 0) {
				vlrICM = 0.0;
			} else {
				vlrICM = info.getItemNotaVO().asDouble("VLRICMS") / info.getItemNotaVO().asDouble("QTDNEG");
			}

			aliquota = info.getItemNotaVO().asDouble("ALIQICMS");
			variaveisCusto.aliqVenda = 0;
			if (formulaPrecVO != null) {
				String strFormula = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORMULA")).toUpperCase();
				String strForCusRep = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSREP")).toUpperCase();
				String strForCusComICMS = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSCOMICMS")).toUpperCase();
				String strForCusSemICMS = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSSEMICMS")).toUpperCase();
				String strForCusVariavel = StringUtils.getNullAsEmpty(formulaPrecVO.asString("FORCUSVARIAVEL")).toUpperCase();

				// The sale rate is fetched only when one of the five formula texts contains
				// ALIQVENDA in any case, because each text was uppercased above. Otherwise
				// aliqVenda stays 0.
				if (strFormula.indexOf("ALIQVENDA") > -1 //
						|| strForCusRep.indexOf("ALIQVENDA") > -1 //
						|| strForCusComICMS.indexOf("ALIQVENDA") > -1 //
						|| strForCusSemICMS.indexOf("ALIQVENDA") > -1 //
						|| strForCusVariavel.indexOf("ALIQVENDA") > -1) {

					ImpostosHelpper imp = new ImpostosHelpper();
					// The sale rate is looked up with the header's CODEMP, not info.getCodEmp().
					variaveisCusto.aliqVenda = imp.getVlrAliqVenda(cabVO.asBigDecimal("CODEMP"), info.getItemNotaVO()
							.asBigDecimal("CODPROD")).doubleValue();
				}
			}
		}

		// Preenche a estrutura para calcular o custo
		variaveisCusto.vlrICM = vlrICM;
		variaveisCusto.aliqICM = aliquota;
		// Default costs are used when no formula overrides them. Example: vlrPro 112 and indiceTot
		// 1.05 give cusCom 117.6; vlrICM 18 and indiceICMS 1 then give cusSem 99.6. The setters
		// clamp negative values to zero and round to fCustoDecimal places.
		info.setCusSemCal(vlrPro * indiceTot - vlrICM * indiceICMS);
		info.setCusComCal(vlrPro * indiceTot);
		info.setCusVarCal(0);
		info.setCusRepCal(info.getItemNotaVO().asDouble("VLRUNIT"));
		// The gerencial cost subtracts a financing charge from cusSem. For example, VLRUNIT 100,
		// taxaJuros 2 and prazoMedio 30 give 100 * 2 * 30 / 3000 = 2, so 99.6 becomes 97.6.
		info.setCusGerCal(info.getCusSemCal() - info.getItemNotaVO().asDouble("VLRUNIT") * taxaJuros * prazoMedio / 3000);

		// Clears the average-cost and previous-cost variables so values from an earlier item on
		// this instance do not reach this item's formulas. A value set earlier by setCustoMedio is
		// also cleared.
		variaveisCusto.cusMed = 0.0;
		variaveisCusto.cusMedComIcm = 0.0;
		variaveisCusto.cusMedSemIcm = 0.0;

		// The previous-cost variables are refilled just below only when booUsaAntCus is on or
		// QTDNEG is zero.
		variaveisCusto.antCusComICM = 0.0;
		variaveisCusto.antCusSemICM = 0.0;
		variaveisCusto.antCusVar = 0.0;
		variaveisCusto.antCusRep = 0.0;
		variaveisCusto.antCusGer = 0.0;
		variaveisCusto.antCusMed = 0.0;
		variaveisCusto.antCusMedComIcm = 0.0;
		variaveisCusto.antCusMedSemIcm = 0.0;

		// Se usa custo anterior ou a quantidade negociada é zero
		if (booUsaAntCus || info.getItemNotaVO().asDouble("QTDNEG") == 0) {
			// Obtém o último custo do dia anterior
			Collection<DynamicVO> custos = getUltimoCusto(info, true);
			// Se encontrou
			if (!custos.isEmpty()) {
				// The first row of the latest cost dated on or before the day before dtCusto.
				// getUltimoCusto explains the date shift.
				DynamicVO custoVO = custos.iterator().next();
				variaveisCusto.antCusComICM = (custoVO.asDouble("ENTRADACOMICMS"));
				variaveisCusto.antCusSemICM = (custoVO.asDouble("ENTRADASEMICMS"));
				variaveisCusto.antCusVar = (custoVO.asDouble("CUSVARIAVEL"));
				variaveisCusto.antCusRep = (custoVO.asDouble("CUSREP"));
				variaveisCusto.antCusGer = (custoVO.asDouble("CUSGER"));
				variaveisCusto.antCusMed = (custoVO.asDouble("CUSMED"));
				variaveisCusto.antCusMedComIcm = (custoVO.asDouble("CUSMEDICM"));
				variaveisCusto.antCusMedSemIcm = (custoVO.asDouble("CUSSEMICM"));
			}
		}

		// Antes de calcular já coloca as variáveis preparadas para fórmula
		avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);

		EntityDAO itemDAO = dwfEntity.getDAOInstance("ItemNota");
		// Binds the item, header, product, product group and seller VOs to their types, using the
		// same RegistryInfo objects as at registration.
		avaliador.instantiateType("queItens", itemDAO, info.getItemNotaVO(), regInfoItens);

		EntityDAO cabDAO = dwfEntity.getDAOInstance("CabecalhoNota");
		avaliador.instantiateType("queCab", cabDAO, cabVO, regInfoCab);

		EntityDAO produtoDAO = dwfEntity.getDAOInstance("Produto");
		avaliador.instantiateType("queProd", produtoDAO,
				info.getItemNotaVO().asDymamicVO("Produto"),
				regInfoProd);

		EntityDAO grupoProdutoDAO = dwfEntity.getDAOInstance("GrupoProduto");
		avaliador.instantiateType("queGrupo", grupoProdutoDAO,
				info.getItemNotaVO().asDymamicVO("Produto.GrupoProduto"));

		EntityDAO vendedorDAO = dwfEntity.getDAOInstance("Vendedor");
		avaliador.instantiateType("queVend", vendedorDAO,
				cabVO.asDymamicVO("Vendedor"),
				regInfoVend);

		// The company VO comes from the header, not from info.getCodEmp(). Its percentages are
		// overwritten in memory from TGFCGM before it is bound as queEmp, so formulas see those
		// values.
		DynamicVO empresaVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

		// Takes the company row in force at the cost date. When no row is found, the VO keeps its
		// own percentages.
		NativeSql queTGFCGM = getSqlTGFCGM(jdbc);
		queTGFCGM.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
		queTGFCGM.setNamedParameter("DTREF", info.getDtCusto());
		ResultSet rsTGFCGM = queTGFCGM.executeQuery();
		if (rsTGFCGM.next()) {
			carregarDadosTGFCGM(rsTGFCGM, empresaVO);
		}
		JdbcUtils.closeResultSet(rsTGFCGM);

		EntityDAO empresaDAO = dwfEntity.getDAOInstance("EmpresaFinanceiro");
		avaliador.instantiateType("queEmp", empresaDAO, empresaVO);

		EntityDAO topDAO = dwfEntity.getDAOInstance("TipoOperacao");
		avaliador.instantiateType("queTOP", topDAO, cabVO.asDymamicVO("TipoOperacao"));

		// Weights are looked up by the header's note number, which is the same for every item of
		// the note.
		NativeSql quePesoNota = getSqlPesoNota(jdbc);
		quePesoNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		ResultSet rsQuePesoNota = quePesoNota.executeQuery();
		if (rsQuePesoNota.next()) {
			avaliador.instantiateType("quePesoNota", rsQuePesoNota.getMetaData(), rsQuePesoNota);
		}
		JdbcUtils.closeResultSet(rsQuePesoNota);

		// The manager row is found through the header seller's CODGER.
		NativeSql queGer = getSqlGer(jdbc);
		queGer.setNamedParameter("CODGER", cabVO.asDymamicVO("Vendedor").asBigDecimal("CODGER"));
		ResultSet rsQueGer = queGer.executeQuery();
		if (rsQueGer.next()) {
			avaliador.instantiateType("queGer", rsQueGer.getMetaData(), rsQueGer, regInfoGer);
		}
		JdbcUtils.closeResultSet(rsQueGer);

		// The five formula fields are evaluated in a fixed order: FORMULA for cusGer, then
		// FORCUSREP, FORCUSCOMICMS, FORCUSSEMICMS and FORCUSVARIAVEL. After each one,
		// variaveisCusto is updated and pushed again, so later formulas read earlier results. An
		// empty field keeps the default computed above.
		if (formulaPrecVO != null) { // Se com base em fórmula

			// Exposes the default costs, so each formula can start from them.
			variaveisCusto.cusComICM = info.getCusComCal();
			variaveisCusto.cusSemICM = info.getCusSemCal();
			variaveisCusto.cusVar = info.getCusVarCal();
			variaveisCusto.cusRep = info.getCusRepCal();
			variaveisCusto.cusGer = info.getCusGerCal();
			avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);

			String cusGerCal = null;
			// When this parameter is on, a non-numeric result becomes zero. Otherwise
			// lancaErroAvaliacaoFormula throws and the item calculation stops.
			boolean avaliarFormulaErradaComoZero = MGECoreParameter
					.getParameterAsBoolean("mgecom.avalia.formula.custo.errada.como.zero");

			if (!StringUtils.isEmpty(formulaPrecVO.asString("FORMULA"))) {
				try {
					// The evaluator result is turned into text and parsed. A result such as
					// Infinity or NaN fails the parse and goes to the catch. Exceptions other than
					// NumberFormatException propagate unchanged.
					cusGerCal = avaliarFormula(formulaPrecVO.asString("FORMULA")).toString();
					info.setCusGerCal(BigDecimalUtil.valueOf(cusGerCal).doubleValue());
				} catch (NumberFormatException e) {
					if (avaliarFormulaErradaComoZero) {
						info.setCusGerCal(0);
					} else {
						lancaErroAvaliacaoFormula(cusGerCal, "Fórmula Custo Gerencial", codForm, formulaPrecVO.asString("DESCRFORM"));
					}
				}

				variaveisCusto.cusGer = info.getCusGerCal();
				avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
			}

			String cusRepCal = null;
			if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSREP"))) {
				try {
					cusRepCal = avaliarFormula(formulaPrecVO.asString("FORCUSREP")).toString();
					info.setCusRepCal(BigDecimalUtil.valueOf(cusRepCal).doubleValue());
				} catch (NumberFormatException e) {
					if (avaliarFormulaErradaComoZero) {
						info.setCusRepCal(0);
					} else {
						lancaErroAvaliacaoFormula(cusRepCal, "Fórmula para Custo Reposição", codForm, formulaPrecVO.asString("DESCRFORM"));
					}
				}

				variaveisCusto.cusRep = info.getCusRepCal();
				avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
			}

			String cusComCal = null;
			if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSCOMICMS"))) {
				try {
					cusComCal = avaliarFormula(formulaPrecVO.asString("FORCUSCOMICMS")).toString();
					info.setCusComCal(BigDecimalUtil.valueOf(cusComCal).doubleValue());
				} catch (NumberFormatException e) {
					if (avaliarFormulaErradaComoZero) {
						info.setCusComCal(0);
					} else {
						lancaErroAvaliacaoFormula(cusComCal, "Fórmula Custo Com ICMS", codForm, formulaPrecVO.asString("DESCRFORM"));
					}
				}

				variaveisCusto.cusComICM = info.getCusComCal();
				// Arredonda o valor total para duas casas decimais
				totalDiaComICM = BigDecimalUtil.getRoundedDouble(info.getCusComCal() * info.getItemNotaVO().asDouble("QTDNEG"), 2);
				// totalComICM is recomputed from the formula result as cusCom times QTDNEG,
				// rounded to two places; for example 117.6 * 10 = 1176.00. This value is also
				// passed on as totalDiaComICM.
				variaveisCusto.totalComICM = totalDiaComICM;
				avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
			}

			String cusSemCal = null;
			if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSSEMICMS"))) {
				try {
					cusSemCal = avaliarFormula(formulaPrecVO.asString("FORCUSSEMICMS")).toString();
					info.setCusSemCal(BigDecimalUtil.valueOf(cusSemCal).doubleValue());
				} catch (NumberFormatException e) {
					if (avaliarFormulaErradaComoZero) {
						info.setCusSemCal(0);
					} else {
						lancaErroAvaliacaoFormula(cusSemCal, "Fórmula Custo Sem ICMS", codForm, formulaPrecVO.asString("DESCRFORM"));
					}
				}

				variaveisCusto.cusSemICM = info.getCusSemCal();
				// Arredonda o valor total para duas casas decimais
				totalDiaSemICM = BigDecimalUtil.getRoundedDouble(info.getCusSemCal() * info.getItemNotaVO().asDouble("QTDNEG"), 2);
				// totalDiaSemICM is only assigned here, so it reaches InfoAtualizacaoCusto as 0
				// unless FORCUSSEMICMS is filled.
				variaveisCusto.totalSemICM = totalDiaSemICM;
				avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
			}

			// The variable-cost formula runs last, so it can read all four costs produced before
			// it.
			String cusVarCal = null;
			if (!StringUtils.isEmpty(formulaPrecVO.asString("FORCUSVARIAVEL"))) {
				try {
					cusVarCal = avaliarFormula(formulaPrecVO.asString("FORCUSVARIAVEL")).toString();
					info.setCusVarCal(BigDecimalUtil.valueOf(cusVarCal).doubleValue());
				} catch (NumberFormatException e) {
					if (avaliarFormulaErradaComoZero) {
						info.setCusVarCal(0);
					} else {
						lancaErroAvaliacaoFormula(cusVarCal, "Fórmula Custo Variável", codForm, formulaPrecVO.asString("DESCRFORM"));
					}
				}

				variaveisCusto.cusVar = info.getCusVarCal();
				avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
			}
		} else {
			// Without a formula, only a log entry is written and the default costs stand.
			ProcessLoggerHelper.log( //
					"br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", //
					"[AvaliadorPrecoCusto] Não há formula para o produto " + produtoVO.asBigDecimal("CODPROD"));
		}

		// A value complement stores totals instead of unit costs: each cost is multiplied by
		// QTDNEG and rounded again by the setter. For example, cusCom 117.6 with QTDNEG 10 becomes
		// 1176. A zero quantity makes every cost zero.
		if (info.tipoNota == TipoNota.complementoVlr) {

			double qtdNeg = info.getItemNotaVO().asDouble("QTDNEG");

			info.setCusComCal(info.getCusComCal() * qtdNeg);
			info.setCusSemCal(info.getCusSemCal() * qtdNeg);
			info.setCusVarCal(info.getCusVarCal() * qtdNeg);
			info.setCusRepCal(info.getCusRepCal() * qtdNeg);
			info.setCusGerCal(info.getCusGerCal() * qtdNeg);

		} else if (info.tipoNota == TipoNota.devolucaoVenda || info.tipoNota == TipoNota.devolucaoRequisicao) {
			// When every linked sale is from the same day, nothing is written, and the final
			// setPlainFields is skipped too.
			boolean isMesmoDiaOrigem = !getCustoDevolucaoVenda(info, jdbc);
			if (isMesmoDiaOrigem) {
				return;
			}
		} else if (info.tipoNota == TipoNota.devolucaoCompra) {
			// With no purchase-return cost (no row or null QTDATENDIDA), the method returns
			// without writing. Otherwise the costs come from the purchase instead of the formulas.
			boolean encontrouCusto = getCustoDevolucaoCompra(info, jdbc);
			if (!encontrouCusto) {
				return;
			}

		}

		// Preenche as variaveis de custo com os valores calculados:
		variaveisCusto.cusComICM = (info.getCusComCal());
		variaveisCusto.cusSemICM = (info.getCusSemCal());
		variaveisCusto.cusVar = (info.getCusVarCal());
		variaveisCusto.cusRep = (info.getCusRepCal());
		variaveisCusto.cusGer = (info.getCusGerCal());
		// Atualiza o custo do produto se atualizarCustos = true
		if (info.isAtualizarCustos()) {
			// Carries the final costs to gravarCustoItem and atualizarCustos.
			// atualizarCustosFamilia clones it for each product in the family.
			InfoAtualizacaoCusto infoAtualizacaoCusto = new InfoAtualizacaoCusto();
			// For complements the quantity is QTDNEG times ATUALESTOQUE, so a value complement
			// (ATUALESTOQUE 0) records quantity 0.
			if (info.tipoNota == TipoNota.complementoVlr || info.tipoNota == TipoNota.complementoQtd) {
				infoAtualizacaoCusto.qtdNeg = info.getItemNotaVO().asDouble("QTDNEG")
						* (info.getItemNotaVO().asInt("ATUALESTOQUE"));
			} else {
				// For other notes, ATUALESTOQUE 0 counts as 1. For example, QTDNEG 10 with
				// ATUALESTOQUE -1 records -10.
				infoAtualizacaoCusto.qtdNeg = info.getItemNotaVO().asDouble("QTDNEG")
						* (info.getItemNotaVO().asInt("ATUALESTOQUE") == 0 ? 1
								: info.getItemNotaVO().asInt("ATUALESTOQUE"));
			}
			infoAtualizacaoCusto.itemNotaVO = info.getItemNotaVO();
			infoAtualizacaoCusto.codEmp = info.getCodEmp();
			infoAtualizacaoCusto.codLocal = info.getCodLocal();
			infoAtualizacaoCusto.cusSem = info.getCusSemCal();
			infoAtualizacaoCusto.cusCom = info.getCusComCal();
			infoAtualizacaoCusto.cusGer = info.getCusGerCal();
			infoAtualizacaoCusto.cusVar = info.getCusVarCal();
			infoAtualizacaoCusto.cusRep = info.getCusRepCal();
			infoAtualizacaoCusto.dtCusto = info.getDtCusto();
			infoAtualizacaoCusto.dtCustoAnt = info.getDtCustoAnt();
			infoAtualizacaoCusto.controle = info.getControle();
			// Makes gravarCustoItem run verificarCustoAnterior for this item and for every family
			// clone.
			infoAtualizacaoCusto.compararCustoAntigo = true;
			infoAtualizacaoCusto.recalcular = info.isRecalcularCustos();
			infoAtualizacaoCusto.totalDiaComICM = totalDiaComICM;
			infoAtualizacaoCusto.totalDiaSemICM = totalDiaSemICM;
			infoAtualizacaoCusto.codProd = (BigDecimal) info.getItemNotaVO().asBigDecimal("CODPROD");
			infoAtualizacaoCusto.altPreco = info.getItemNotaVO().asString("ALTPRECO");
			infoAtualizacaoCusto.tipoNota = info.tipoNota;
			infoAtualizacaoCusto.complementoIcms = info.complementoIcms;
			// Order matters: the item-cost row and the variation warning are written first, then
			// the daily Custo rows are rebuilt. Family products follow only when at least one
			// family exists.
			gravarCustoItem(infoAtualizacaoCusto);
			atualizarCustos(infoAtualizacaoCusto, jdbc);
			if (booTemFamilia) {
				atualizarCustosFamilia(infoAtualizacaoCusto, jdbc);
			}
		}

		// ATENÇÃO: Sempre coloco variaveis custo por último para garantir que não houve alteração de valores
		avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);

	}

	/**
	 * Always throws. The message names the formula, its code and description, and the offending
	 * value.
	 */
	private void lancaErroAvaliacaoFormula(final String valorFormula, final String nomeFormula,//
			final BigDecimal codFormula, final String descricaoFormula) throws Exception {
		StringBuffer msg;
		msg = new StringBuffer();
		msg
				.append("Erro na avaliação da fórmula ").append(codFormula).append(" - \"")//
				.append(descricaoFormula).append("\".\n");
		msg.append("A \"").append(nomeFormula).append("\" ");
		// Double.toString writes an infinite result as Infinity, so that text is reported as a
		// division by zero.
		if ("infinity".equalsIgnoreCase(valorFormula)) {
			msg.append("resultou em uma divisão por zero.");
		} else {
			msg.append("retornou o valor \"").append(valorFormula).append("\"").append(//
					" que não é um número válido.");
		}

		// SKError.registry returns the registered throwable, which is cast back and thrown.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03273", new Exception(msg.toString()));
	}

	/**
	 * Changes only the in-memory company VO, which is then bound as queEmp. PERCMARGEM is forced
	 * to zero when null; the other seven percentages are copied even when null.
	 */
	private void carregarDadosTGFCGM(final ResultSet rs, final DynamicVO empresaVO) throws Exception {
		if (rs != null) {
			empresaVO.setProperty("PERCPIS", rs.getBigDecimal("PERCPIS"));
			empresaVO.setProperty("PERCCSL", rs.getBigDecimal("PERCCSL"));
			empresaVO.setProperty("PERCCOFINS", rs.getBigDecimal("PERCCOFINS"));
			empresaVO.setProperty("PERCCUSVAR", rs.getBigDecimal("PERCCUSVAR"));
			empresaVO.setProperty("PERCMARGEM", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCMARGEM")));
			empresaVO.setProperty("PERCCFSERVICO", rs.getBigDecimal("PERCCFSERVICO"));
			empresaVO.setProperty("PERCCFFAB", rs.getBigDecimal("PERCCFFAB"));
			empresaVO.setProperty("PERCCFOUTROS", rs.getBigDecimal("PERCCFOUTROS"));
		}
	}

	/**
	 * Company percentages for CODEMP in force at DTREF, loaded from the
	 * AvaliadorPrecoCusto_queEmp.sql file.
	 */
	private NativeSql getSqlTGFCGM(final JdbcWrapper jdbc) throws Exception {
		NativeSql queTGFCGM = new NativeSql(jdbc);
		queTGFCGM.setIdStatementFromCache(getClass().getName() + "@queTGFCGM");
		queTGFCGM.loadSql(this.getClass(), "AvaliadorPrecoCusto_queEmp.sql");
		queTGFCGM.setReuseStatements(true);
		return queTGFCGM;
	}

	/**
	 * Returns true and fills the five costs from the linked purchase only when a row exists with a
	 * non-null QTDATENDIDA. The early return still runs the finally block, so the result set and
	 * statement are released.
	 */
	private boolean getCustoDevolucaoCompra(final InfoAvaliadorPrecoCusto info, final JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc, getClass(), "AvaliadorPrecoCusto_queCustoDevolCompra.sql");
			DynamicVO itemNotaVO = info.getItemNotaVO();
			sql.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
			sql.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));
			rs = sql.executeQuery();

			// rs.next() is evaluated first, so getBigDecimal is never called on an empty result.
			if (!(rs.next() && rs.getBigDecimal("QTDATENDIDA") != null)) {
				return false;
			}

			// Goes through the setters, so negative costs become zero and values are rounded to
			// fCustoDecimal places.
			info.setCusGerCal(rs.getDouble("CUSGER"));
			info.setCusVarCal(rs.getDouble("CUSVARIAVEL"));
			info.setCusRepCal(rs.getDouble("CUSREP"));
			info.setCusComCal(rs.getDouble("ENTRADACOMICMS"));
			info.setCusSemCal(rs.getDouble("ENTRADASEMICMS"));
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}

		return true;
	}

	/**
	 * Returns true when costs were placed on info and false when every linked sale has the same
	 * date as the return. It throws when the return links sales from both the same day and earlier
	 * days, or when the origin-cost query finds nothing.
	 */
	private boolean getCustoDevolucaoVenda(final InfoAvaliadorPrecoCusto info, final JdbcWrapper jdbc) throws Exception {
		boolean result = false;

		String msgErro = "ERRO DE CONFIGURAÇÃO:\nNota de devolução de venda está configurada para calcular custo, \n";
		DynamicVO itemNotaVO = info.getItemNotaVO();
		NativeSql sqlValidaDevolVenda = null;
		ResultSet rsValida = null;
		try {
			sqlValidaDevolVenda = new NativeSql(jdbc, getClass(), "AvaliadorPrecoCusto_queValidaDevolVenda.sql");
			sqlValidaDevolVenda.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
			sqlValidaDevolVenda.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));
			rsValida = sqlValidaDevolVenda.executeQuery();

			// With no linked sale, the costs fall back to the latest cost before the cost date.
			// Gerencial, variavel and reposicao all receive CUSMED, and all five costs are zero
			// when there is no cost row.
			if (!rsValida.next()) {

				Collection<DynamicVO> custos = getUltimoCusto(info, true);

				DynamicVO custoVO = null;
				// Se encontrou
				if (!custos.isEmpty()) {
					custoVO = custos.iterator().next();
				}

				info.setCusGerCal(custoVO != null ? custoVO.asDouble("CUSMED") : 0.00);
				info.setCusVarCal(custoVO != null ? custoVO.asDouble("CUSMED") : 0.00);
				info.setCusRepCal(custoVO != null ? custoVO.asDouble("CUSMED") : 0.00);
				info.setCusComCal(custoVO != null ? custoVO.asDouble("CUSMEDICM") : 0.00);
				info.setCusSemCal(custoVO != null ? custoVO.asDouble("CUSSEMICM") : 0.00);

				result = true;
			} else {

				boolean temIgual = false;
				boolean temDiferente = false;

				// Timestamp.compareTo compares the full timestamp, so a return and a sale on the
				// same date with different times count as different.
				do {
					if (rsValida.getTimestamp("DTDEVOL").compareTo(rsValida.getTimestamp("DTVENDA")) == 0) {
						temIgual = true;
					}
					if (rsValida.getTimestamp("DTDEVOL").compareTo(rsValida.getTimestamp("DTVENDA")) != 0) {
						temDiferente = true;
					}
					// Fails on the first row that makes both flags true, before reading the
					// remaining rows.
					if (temIgual && temDiferente) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03274", new Exception(msgErro
								+ "mas a nota de devolução está ligada com nota de origem do dia e de dias anteriores."
								+ "\nNUNOTA = " + itemNotaVO.asBigDecimal("NUNOTA")
								+ "\nSEQUENCIA = " + itemNotaVO.asBigDecimal("SEQUENCIA")));
					}
				} while (rsValida.next());

				// At this point the rows are all equal or all different, so temIgual alone decides
				// the result.
				if (temIgual) {
					result = false;
				} else {
					result = true; // é diferente
				}

				if (result) {

					ResultSet rs = null;
					NativeSql sql = null;
					try {
						sql = new NativeSql(jdbc, getClass(), "AvaliadorPrecoCusto_queCustoDevolVenda.sql");
						sql.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
						sql.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));

						// Only dialect 1 gets this rewrite. The functions are qualified with the
						// ${user.name} placeholder, and three of them receive an extra first
						// argument from the flags. For example, Get_Empresa_Custo( becomes
						// ${user.name}.Get_Empresa_Custo('S', when fCustoPorEmpresa is on.
						if (jdbc.getDialect() == 1) {
							StringUtils.replaceString("Snk_Get_DtUltimoCusto",
									"${user.name}.Snk_Get_DtUltimoCusto", sql.getSqlBuf(), true);
							StringUtils.replaceString("Get_Empresa_Custo(",
									"${user.name}.Get_Empresa_Custo('" + (fCustoPorEmpresa ? "S" : "N") + "',",
									sql.getSqlBuf(), true);
							StringUtils.replaceString("Get_Local_Custo(",
									"${user.name}.Get_Local_Custo('" + (fUsaLocalCusto ? "S" : "N") + "',",
									sql.getSqlBuf(), true);
							StringUtils.replaceString("Get_Controle_Custo(",
									"${user.name}.Get_Controle_Custo('" + (fUsaControleCusto ? "S" : "N") + "',",
									sql.getSqlBuf(), true);
						}

						rs = sql.executeQuery();

						// A different-day return must find an origin cost. Otherwise the error
						// stops the calculation.
						if (!rs.next()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03275", new Exception(msgErro
									+ "mas a nota de devolução não está ligada com uma nota de origem\nou a nota de origem não tem custo calculado."
									+ "\nNUNOTA = " + itemNotaVO.asBigDecimal("NUNOTA")));
						}
						info.setCusGerCal(rs.getDouble("CUSGER"));
						info.setCusVarCal(rs.getDouble("CUSVARIAVEL"));
						info.setCusRepCal(rs.getDouble("CUSREP"));
						info.setCusComCal(rs.getDouble("ENTRADACOMICMS"));
						info.setCusSemCal(rs.getDouble("ENTRADASEMICMS"));
					} finally {
						JdbcUtils.closeResultSet(rs);
						NativeSql.releaseResources(sql);
					}
				}
			}
			// Returned inside try, so the finally block below still closes the validation query.
			return result;

		} finally {
			JdbcUtils.closeResultSet(rsValida);
			NativeSql.releaseResources(sqlValidaDevolVenda);
		}

	}

	/**
	 * Adds a warning when the new replacement cost moves beyond the product's PERCAUMENTCUSTO
	 * relative to the latest CUSREP before the cost date. It never throws for the variation, and
	 * it does nothing when the percentage or the previous CUSREP is zero.
	 */
	private void verificarCustoAnterior(final InfoAtualizacaoCusto info) throws Exception {
		DynamicVO prodVO = info.itemNotaVO.asDymamicVO("Produto");
		double percCusto = prodVO.asDouble("PERCAUMENTCUSTO");
		double antCusRep = 0;

		if (percCusto != 0) {
			// A temporary input object is built only to reuse getUltimoCusto with this update's
			// keys and date.
			InfoAvaliadorPrecoCusto infoAvaliador = new InfoAvaliadorPrecoCusto(fCustoDecimal);
			infoAvaliador.setCodEmp(info.codEmp);
			infoAvaliador.setItemNotaVO(info.itemNotaVO);
			infoAvaliador.setDtCusto(info.dtCusto);
			infoAvaliador.setCodLocal(info.codLocal);
			infoAvaliador.setControle(info.controle);
			Collection<DynamicVO> custos = getUltimoCusto(infoAvaliador, true);

			if (!custos.isEmpty()) {
				DynamicVO custoVO = custos.iterator().next();
				if (custoVO.asDouble("CUSREP") != 0) {
					antCusRep = custoVO.asDouble("CUSREP");

					// Se variacao para mais
					if (info.cusRep > antCusRep + (antCusRep * Math.abs(percCusto) / 100)) {
						// The upper bound uses the absolute percentage, so it is checked for both
						// signs. With a previous cost of 100 and a percentage of 10 or -10, the
						// warning is raised above 110.
						StringBuffer strAviso = new StringBuffer();
						strAviso.append(String.format("Produto: %s - %s\n", prodVO.asBigDecimal("CODPROD"), prodVO
								.asString("DESCRPROD")));
						strAviso.append(String.format("Custo Anterior: %s em %s\n", BigDecimalUtil
								.toCurrency(BigDecimal.valueOf(antCusRep)), TimeUtils.formataDDMMYYYY(custoVO
								.asTimestamp("DTATUAL"))));
						strAviso.append(String.format("Custo Atual...: %s em %s\n", BigDecimalUtil
								.toCurrency(BigDecimal.valueOf(info.cusRep)), TimeUtils.formataDDMMYYYY(info.dtCusto)));
						strAviso.append("Variação ACIMA do percentual!");
						msgAvisos.add(strAviso.toString());
					}

					// Se variacao para menos
					if ((percCusto < 0) && (info.cusRep < antCusRep + (antCusRep * percCusto / 100))) {
						// The lower bound is checked only for a negative percentage. With -10 and
						// a previous cost of 100, the warning is raised below 90.
						StringBuffer strAviso = new StringBuffer();
						strAviso.append(String.format("Produto: %s - %s\n", prodVO.asBigDecimal("CODPROD"), prodVO
								.asString("DESCRPROD")));
						strAviso.append(String.format("Custo Anterior: R$ %s em %s\n", BigDecimalUtil
								.toCurrency(BigDecimal.valueOf(antCusRep)), TimeUtils.formataDDMMYYYY(custoVO
								.asTimestamp("DTATUAL"))));
						strAviso.append(String.format("Custo Atual...: R$ %s em %s\n", BigDecimalUtil
								.toCurrency(BigDecimal.valueOf(info.cusRep)), TimeUtils.formataDDMMYYYY(info.dtCusto)));
						strAviso.append("Variação ABAIXO do percentual!");
						msgAvisos.add(strAviso.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns the Custo rows for the item's product and the info's company, local and controle,
	 * whose DTATUAL is the greatest one not after the reference date. The collection is empty when
	 * there is none, and callers take its first element.
	 */
	private Collection<DynamicVO> getUltimoCusto(final InfoAvaliadorPrecoCusto info,
			final boolean diaAnterior) throws Exception {
		// Obtém o último registro de custo para o produto
		
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		StringBuffer where = new StringBuffer();

		Timestamp dtCusto = null;
		where.append(" this.CODPROD = ? ");
		where.append(" AND this.CODEMP = ? ");
		where.append(" AND this.CODLOCAL = ? ");
		where.append(" AND this.CONTROLE = ? ");
		where.append(" AND this.DTATUAL = (\t");
		where.append("                   SELECT ");
		where.append("\t                   MAX(CN.DTATUAL) ");
		where.append("\t                 FROM TGFCUS CN ");
		where.append("                   WHERE CN.CODPROD = this.CODPROD ");
		where.append("                     AND CN.CODEMP = this.CODEMP ");
		where.append("                     AND CN.CODLOCAL = this.CODLOCAL ");
		where.append("                     AND CN.CONTROLE = this.CONTROLE ");
		where.append("                     AND CN.DTATUAL <= ? ) ");

		if (diaAnterior) {
			// With diaAnterior, the reference date is moved back through TimeUtils.add with amount
			// -1 before the lookup.
			dtCusto = new Timestamp(TimeUtils.add(info.getDtCusto().getTime(), -1, 5));
		} else {
			dtCusto = info.getDtCusto();
		}

		// The parameters must follow the order of the five placeholders above, ending with the
		// reference date.
		Collection<DynamicVO> custos = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper(
				"Custo",
				where.toString(),
				new Object[] { info.getItemNotaVO().asBigDecimal("CODPROD"),
				info.getCodEmp(), info.getCodLocal(),
				info.getControle(), dtCusto }));
		return custos;
	}

	/**
	 * Creates or updates the CustoItem row keyed by NUNOTA, SEQUENCIA and codProd. Family clones
	 * keep the item's note keys but change codProd, so each family product gets its own row.
	 */
	private void gravarCustoItem(final InfoAtualizacaoCusto info) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistentCusto = null;
		DynamicVO custoItemVO = null;
		DynamicVO itemNota = info.itemNotaVO;
		try {

			persistentCusto = dwfEntityFacade.findEntityByPrimaryKey("CustoItem",
					new Object[] {
					itemNota.asBigDecimal("NUNOTA"),
					itemNota.asBigDecimal("SEQUENCIA"),
					info.codProd });
			custoItemVO = (DynamicVO) persistentCusto.getValueObject();
		} catch (FinderException fe) {
			// A missing row is not an error: a default VO is created with the three key fields.
			custoItemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CustoItem");
			custoItemVO.setProperty("NUNOTA", itemNota.asBigDecimal("NUNOTA"));
			custoItemVO.setProperty("SEQUENCIA", itemNota.asBigDecimal("SEQUENCIA"));
			custoItemVO.setProperty("CODPROD", info.codProd);
		}
		// Every non-key field is overwritten on both the create path and the update path.
		custoItemVO.setProperty("CODEMP", info.codEmp);
		custoItemVO.setProperty("CODLOCAL", info.codLocal);
		custoItemVO.setProperty("CONTROLE", info.controle);
		custoItemVO.setProperty("DTATUAL", info.dtCusto);
		custoItemVO.setProperty("CUSGER", BigDecimal.valueOf(info.cusGer));
		custoItemVO.setProperty("CUSVARIAVEL", BigDecimal.valueOf(info.cusVar));
		custoItemVO.setProperty("CUSREP", BigDecimal.valueOf(info.cusRep));
		custoItemVO.setProperty("ENTRADACOMICMS", BigDecimal.valueOf(info.cusCom));
		custoItemVO.setProperty("ENTRADASEMICMS", BigDecimal.valueOf(info.cusSem));
		custoItemVO.setProperty("QTDNEG", BigDecimal.valueOf(info.qtdNeg));
		custoItemVO.setProperty("ALTPRECO", info.altPreco);
		custoItemVO.setProperty("FAMILIA", info.familia ? "S" : "N");
		custoItemVO.setProperty("TIPONOTA", getTipoNota(info.tipoNota));
		// An ICMS-only complement is stored with sign -1; every other case uses 1.
		custoItemVO.setProperty("SINAL", info.complementoIcms ? BigDecimal.ONE.negate() : BigDecimal.ONE);

		// persistentCusto stays null only when the finder failed, which decides between create and
		// update.
		if (persistentCusto == null) {
			dwfEntityFacade.createEntity("CustoItem", (EntityVO) custoItemVO);
		} else {
			persistentCusto.setValueObject((EntityVO) custoItemVO);
		}

		// Runs after the row is saved. The check reads Custo rows dated before the cost date, not
		// the row just written.
		if (info.compararCustoAntigo) {
			verificarCustoAnterior(info);
		}
	}

	/**
	 * Converte o tipo de nota no código gravado em TIPONOTA.
	 */
	private String getTipoNota(final TipoNota tipo) throws Exception {
		// Maps each constant to its TIPONOTA letter. A null tipo fails in the switch with a
		// NullPointerException.
		String strTipo = null;

		switch (tipo) {
		case normal:
			strTipo = "N";
			break;
		case complementoVlr:
			strTipo = "V";
			break;
		case complementoQtd:
			strTipo = "Q";
			break;
		case bonificacao:
			strTipo = "B";
			break;
		// Sale returns and requisition returns share the same letter.
		case devolucaoVenda:
		case devolucaoRequisicao:
			strTipo = "D";
			break;
		case devolucaoCompra:
			strTipo = "E";
			break;
		// Reached only by a constant with no case above.
		default:
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05652",
					new Exception("Tipo de nota inválido no cálculo de custo."));
		}

		return strTipo;
	}

	/**
	 * Uses the latest cost on or before the cost date itself, not the day before. If there is
	 * none, the previous average values stay. calcularCustoItem zeroes these fields, so call this
	 * after it for the values to stay.
	 */
	public void setCustoMedio(final InfoAvaliadorPrecoCusto info) throws Exception {
		// Obtém o último custo
		Collection<DynamicVO> custos = getUltimoCusto(info, false);
		if (!custos.isEmpty()) {
			DynamicVO custoVO = custos.iterator().next();
			variaveisCusto.cusMed = custoVO.asDouble("CUSMED");
			variaveisCusto.cusMedComIcm = custoVO.asDouble("CUSMEDICM");
			variaveisCusto.cusMedSemIcm = custoVO.asDouble("CUSSEMICM");
		}

		avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
	}

	/**
	 * Writes the sale price of one product as an exception row in the price table version for
	 * codTab and dtVigor, inside its own JapeSession. It returns false and adds a warning when the
	 * product blocks price changes, or when the price would fall below the current rule. For
	 * example, a current rule of 50 and a new price of 45 is rejected unless fDiminuiPreco is on
	 * or altPreco is B.
	 */
	public boolean atualizarPreco(final InfoAtualizacaoPreco info) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			// Se pode alterar o preço
			if ("N".equals(info.altPreco)) {
				DynamicVO produtoVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Produto", //
						info.codProd);
				String descrProd = info.codProd + " - " + produtoVO.asString("DESCRPROD");
				msgAvisos.add("Não foi possível atualizar o preço do produto \"" //
						+ (descrProd) + "\" pois ele não permite atualização de preço. Verifique as configurações" //
						+ " do item \"" + (info.numItem) + "\" na nota \"" + (info.nuNota) + "\".");
				return false;
			}

			if (!fDiminuiPreco && !"B".equals(info.altPreco)) {
				// The parameter order matches the five placeholders: product, local, controle,
				// table code and effective date.
				Collection params = new ArrayList();
				StringBuffer where = new StringBuffer();
				where.append(" this.CODPROD = ? AND ");
				where.append(" this.CODLOCAL = ? AND ");
				where.append(" this.CONTROLE = ? AND ");
				where.append(" this.NUTAB = ( ");
				where.append(" \t\tSELECT ");
				where.append("\t\t\tMAX(TAB2.NUTAB) ");
				where.append("\t\tFROM ");
				where.append("\t\t\tTGFEXC EXC2, ");
				where.append("\t\t\tTGFTAB TAB2 ");
				where.append(" \t\tWHERE ");
				where.append("\t\t\tEXC2.NUTAB = TAB2.NUTAB AND ");
				where.append("\t\t\tTAB2.CODTAB = ? AND ");
				where.append("\t\t\tEXC2.CODPROD = this.CODPROD AND ");
				where.append(" \t\t\tEXC2.CODLOCAL = this.CODLOCAL AND ");
				where.append(" \t\t\tEXC2.CONTROLE = this.CONTROLE AND ");
				where.append(" \t\t\tTAB2.DTVIGOR <= ? ) ");
				params.add(info.codProd);
				params.add(info.codLocal);
				params.add(info.controle);
				params.add(info.codTab);
				params.add(info.dtVigor);
				Collection<DynamicVO> excecoes = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper(
						"Excecao",
						where.toString(),
						params.toArray()));
				// Only the exception in the newest table version of codTab in force by dtVigor is
				// compared.
				if (!excecoes.isEmpty()) {
					DynamicVO excecaoVO = excecoes.iterator().next();

					if (info.preco < excecaoVO.asDouble("VLRVENDA")) {
						DecimalFormat dFormat = new DecimalFormat("###,##0.00");
						DynamicVO produtoVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Produto", //
								info.codProd);
						String descrProd = info.codProd + " - " + produtoVO.asString("DESCRPROD");
						msgAvisos.add("Não foi possível atualizar o preço do produto \"" //
								+ (descrProd) + "\" pois o seu novo preço \"" //
								+ (dFormat.format(info.preco)) + "\" é menor que o preço \"" //
								+ (dFormat.format(excecaoVO.asDouble("VLRVENDA")))//
								+ "\" da regra da tabela \"" + (info.codTab) + "\". Verifique as configurações" //
								+ " do item \"" + (info.numItem) + "\" na nota \"" + (info.nuNota) + "\".");
						return false;
					}
				}
			}
			// A table version is matched on exact CODTAB and DTVIGOR, and setDtVigor strips the
			// time from DTVIGOR.
			Collection<DynamicVO> tabsPreco = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper(
					"TabelaPreco",
					"this.CODTAB = ? AND this.DTVIGOR = ?",
					new Object[] { info.codTab, info.dtVigor }));

			DynamicVO tabPrecoVO = null;
			// Without a version for that date, a new one is created with CODTABORIG equal to its
			// own CODTAB. The generated VO is then read back for NUTAB.
			if (tabsPreco.isEmpty()) {
				DynamicVO newTabPrecoVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("TabelaPreco");
				newTabPrecoVO.setProperty("DTVIGOR", info.dtVigor);
				newTabPrecoVO.setProperty("CODTAB", info.codTab);
				newTabPrecoVO.setProperty("DTALTER", info.dtAlter);
				newTabPrecoVO.setProperty("CODTABORIG", info.codTab);

				PersistentLocalEntity tabPrecoEntity = dwfEntity.createEntity("TabelaPreco",
						(EntityVO) newTabPrecoVO);
				tabPrecoVO = (DynamicVO) tabPrecoEntity.getValueObject();
			} else {
				tabPrecoVO = tabsPreco.iterator().next();
			}

			// Atualiza exceção do preço
			try {
				// Updates VLRVENDA on the existing exception. A FinderException instead leads to a
				// new exception row.
				PersistentLocalEntity excecaoEntity = dwfEntity.findEntityByPrimaryKey("Excecao",
						new Object[] {
						tabPrecoVO.asBigDecimal("NUTAB"),
						info.codProd, info.codLocal, info.controle });

				DynamicVO excecaoVO = (DynamicVO) excecaoEntity.getValueObject();
				excecaoVO.setProperty("VLRVENDA", BigDecimal.valueOf(info.preco));
				excecaoEntity.setValueObject((EntityVO) excecaoVO);
			} catch (FinderException e) {
				// New exceptions are created with TIPO V and the same key fields used in the
				// lookup.
				DynamicVO excecaoVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("Excecao");
				excecaoVO.setProperty("NUTAB", tabPrecoVO.asBigDecimal("NUTAB"));
				excecaoVO.setProperty("CODPROD", info.codProd);
				excecaoVO.setProperty("TIPO", "V");

				excecaoVO.setProperty("CODLOCAL", info.codLocal);
				excecaoVO.setProperty("CONTROLE", info.controle);

				excecaoVO.setProperty("VLRVENDA", BigDecimal.valueOf(info.preco));
				dwfEntity.createEntity("Excecao", (EntityVO) excecaoVO);
			}
		} finally {
			// Closes the session opened above, including on the early false returns.
			JapeSession.close(hnd);
		}
		return true;
	}

	// Atualiza o preço dos produtos da mesma família
	public void atualizarPrecoFamilia(final InfoAtualizacaoPreco info) throws Exception {
		// Family propagation is skipped entirely when prices are kept per local or per controle.
		if (fUsaLocalPreco || fUsaControlePreco) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			BigDecimal codPai = null;

			// primeiro atualiza o produto pai
			Collection<DynamicVO> produtosPai = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper(
					"FamiliaProduto",
					"this.CODPRODFILHO = ?",
					new Object[] { info.codProd }));

			// A product that is nobody's child is treated as the family parent. Otherwise the
			// parent is priced first with a clone carrying its code.
			if (produtosPai.isEmpty()) {
				codPai = info.codProd;
			} else {
				DynamicVO produtoPaiVO = produtosPai.iterator().next();
				codPai = produtoPaiVO.asBigDecimal("CODPRODPAI");
				if (!codPai.equals(info.codProd)) {
					InfoAtualizacaoPreco infoAtualPreco = info.clone();
					infoAtualPreco.codProd = codPai;
					atualizarPreco(infoAtualPreco);
				}
			}

			// agora os filhos
			Collection<DynamicVO> produtosFilho = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper(
					"FamiliaProduto",
					"this.CODPRODPAI = ?",
					new Object[] { codPai }));

			// Each child except the product passed in is priced with a clone. The product itself
			// is not updated here, and the boolean results are ignored; rejections appear only in
			// msgAvisos.
			for (DynamicVO produtoFilhoVO : produtosFilho) {
				BigDecimal codFilho = produtoFilhoVO.asBigDecimal("CODPRODFILHO");
				if (!codFilho.equals(info.codProd)) {
					InfoAtualizacaoPreco infoAtualPreco = info.clone();
					infoAtualPreco.codProd = codFilho;
					atualizarPreco(infoAtualPreco);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Renames the legacy type prefixes, matching case exactly, then uppercases the whole formula
	 * before evaluating it.
	 */
	public Object avaliarFormula(String formula) throws Exception {
		formula = formula.replace("queTGFITE", "queItens");
		formula = formula.replace("queTGFCAB", "queCab");
		formula = formula.replace("queTGFPRO", "queProd");
		
		formula = formula.toUpperCase();
		
		// Any occurrence of these texts is rejected, even inside a longer name. Formulas therefore
		// cannot read totalComICM and totalSemICM, although both are pushed as plain fields.
		if (formula.indexOf("TOTALCOMICM") > -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03276", new Exception(
					"Erro resolvendo fórmula.\n" + "A variável TotalComICM foi descontinuada.\n"
							+ "Favor utilizar outras variáveis."));
		} else if (formula.indexOf("TOTALSEMICM") > -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03277", new Exception(
					"Erro resolvendo fórmula.\n" + "A variável TotalSemICM foi descontinuada.\n"
							+ "Favor utilizar outras variáveis."));
		}

		return avaliador.avalia(formula);
	}

	/**
	 * Inicializa os índices da nota usados nas fórmulas de custo
	 * 
	 * @param cabVO
	 * @param jdbc
	 */
	public void inicializaIndices(final DynamicVO cabVO, final JdbcWrapper jdbc) throws Exception {
		// cabVO and topVO must be assigned first, because every calc method below reads them.
		this.cabVO = cabVO;
		topVO = cabVO.asDymamicVO("TipoOperacao");
		
		// calcIndiceTot also calls calcTotalItens. Both values come from the same header fields.
		variaveisCusto.totItens = calcTotalItens();
		indiceFrete = calcIndiceFrete();
		variaveisCusto.indFre = indiceFrete;
		variaveisCusto.indDes = calcIndiceDes();
		// SOMASUBST S keeps VLRSUBST out of both sides of the total index.
		indiceTot = calcIndiceTot("S".equals(topVO.asString("SOMASUBST")));
		variaveisCusto.indTot = indiceTot;
		indiceICMS = calcIndiceICMS(jdbc);
		variaveisCusto.indICMS = indiceICMS;
		prazoMedio = calcPrazoMedio(jdbc);
		variaveisCusto.prazoMedio = prazoMedio;
		// Fills the extra indices from the running sums before they are copied into
		// variaveisCusto.
		calcIndiceExtras();
		variaveisCusto.indExtraComICM = indExtraComICM;
		variaveisCusto.indExtraSemICM = indExtraSemICM;
		variaveisCusto.taxaJuro = taxaJuros;
		variaveisCusto.custoFixo = percCustoFixo;
		// One push after all indices are set makes them visible to formulas.
		avaliador.setPlainFields(variaveisCusto, VariaveisCusto.class);
	}

	/**
	 * Rebuilds the daily Custo rows for the key of this update. If a manually entered cost exists
	 * on the cost date, nothing is deleted or inserted.
	 */
	public void atualizarCustos(final InfoAtualizacaoCusto info, final JdbcWrapper jdbc) throws Exception {
		// Elimina cálculo para itens dessa Empresa, Produto, Local e Controle
		// na data do cabeçalho e na data anterior

		// Custos digitados não são removidos
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		if (temCustoDigitado(info, jdbc)) {
			return;
		}

		// Only rows with AUTOMATICO S or P are removed. The same criteria are applied to the cost
		// date and, when present, the previous cost date.
		StringBuffer where = new StringBuffer();
		where.append(" this.DTATUAL = ? ");
		where.append(" AND this.AUTOMATICO IN ('S','P')");
		where.append(" AND this.CODEMP = ? ");
		where.append(" AND this.CODPROD = ? ");
		where.append(" AND this.CODLOCAL = ? ");
		where.append(" AND this.CONTROLE = ? ");
		dwfEntity.removeByCriteria(new FinderWrapper(
				"Custo",
				where.toString(),
				new Object[] { info.dtCusto, info.codEmp,
						info.codProd, info.codLocal, info.controle }));

		if (info.dtCustoAnt != null) {
			dwfEntity.removeByCriteria(new FinderWrapper(
					"Custo",
					where.toString(),
					new Object[] { info.dtCustoAnt, info.codEmp,
							info.codProd, info.codLocal, info.controle }));
		}

		// Insere o registro
		NativeSql sql = new NativeSql(jdbc);
		// The insert is loaded once and run up to twice on the same statement, changing only
		// DTATUAL. The previous date is inserted first, then the cost date.
		sql.setIdStatementFromCache(getClass().getName() + "@AvaliadorPrecoCusto_insCusto.sql");
		sql.loadSql(this.getClass(), "AvaliadorPrecoCusto_insCusto.sql");
		sql.setReuseStatements(true);
		sql.addOnlyDateNamedParameter(new String[] { "DTATUAL" });
		sql.setNamedParameter("CODEMP", info.codEmp);
		sql.setNamedParameter("CODPROD", info.codProd);
		sql.setNamedParameter("CODLOCAL", info.codLocal);
		sql.setNamedParameter("CONTROLE", info.controle);
		sql.setNamedParameter("CUSDEC", BigDecimal.valueOf(fCustoDecimal));

		if (info.dtCustoAnt != null) {
			sql.setNamedParameter("DTATUAL", info.dtCustoAnt);
			sql.executeUpdate();
		}

		sql.setNamedParameter("DTATUAL", info.dtCusto);
		sql.executeUpdate();
	}

	/**
	 * True when the count query reports QTD greater than zero for the key on the cost date. An
	 * empty result counts as false.
	 */
	private boolean temCustoDigitado(final InfoAtualizacaoCusto info, final JdbcWrapper jdbc) throws Exception {
		boolean result = false;
		ResultSet rs = null;

		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.setIdStatementFromCache(getClass().getName() + "@AvaliadorPrecoCusto_queCustoDigitado.sql");
			sql.loadSql(this.getClass(), "AvaliadorPrecoCusto_queCustoDigitado.sql");
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODEMP", info.codEmp);
			sql.setNamedParameter("CODPROD", info.codProd);
			sql.setNamedParameter("CODLOCAL", info.codLocal);
			sql.setNamedParameter("CONTROLE", info.controle);
			sql.setNamedParameter("DTATUAL", info.dtCusto);
			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getInt("QTD") > 0;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Each product returned for this codProd, read from the first column, gets a clone of the
	 * update marked as family. It receives the same costs through gravarCustoItem and
	 * atualizarCustos.
	 */
	private void atualizarCustosFamilia(final InfoAtualizacaoCusto info, final JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "AvaliadorPrecoCusto_queTgfFam.sql");
		sql.setNamedParameter("CODPROD", info.codProd);
		ResultSet rs = sql.executeQuery();

		while (rs.next()) {
			InfoAtualizacaoCusto infoAtualCusto = info.clone();
			infoAtualCusto.codProd = rs.getBigDecimal(1);
			infoAtualCusto.familia = true;
			gravarCustoItem(infoAtualCusto);
			atualizarCustos(infoAtualCusto, jdbc);
		}

		JdbcUtils.closeResultSet(rs);
	}

	// ÍNDICES/VALORES DO CABEÇALHO

	private double calcIndiceDes() {
		// Discount share of the gross value. For example, VLRNOTA 900 and VLRDESCTOT 100 give 100
		// / 1000 = 0.1. It is 0 when the gross value is not positive.
		double vlrNotaComDes = cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLRDESCTOT");

		if (vlrNotaComDes > 0) {
			return cabVO.asDouble("VLRDESCTOT") / vlrNotaComDes;
		} else {
			return 0;
		}
	}

	private void calcIndiceExtras() {

		// Freight counts as an extra unless TIPFRETE is S, and packaging unless TIPIPIEMB is I.
		// Each adds its value and its ICMS to the running sums.
		if (!"S".equals(cabVO.asString("TIPFRETE"))) {
			valorExtra += cabVO.asDouble("VLRFRETE");
			vlrICMSExtra += cabVO.asDouble("ICMSFRETE");
		}

		if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
			valorExtra += cabVO.asDouble("VLREMB");
			vlrICMSExtra += cabVO.asDouble("VLRICMSEMB");
		}

		// For example, freight 50, packaging 10, freight ICMS 6, packaging ICMS 1.2 and VLRNOTA
		// 1000 give 0.06 with ICMS and 0.0528 without.
		if (cabVO.asDouble("VLRNOTA") > 0) {
			indExtraComICM = (valorExtra) / cabVO.asDouble("VLRNOTA");
			indExtraSemICM = (valorExtra - vlrICMSExtra) / cabVO.asDouble("VLRNOTA");
		} else {
			// A note value that is not positive sets both indices to 1 instead of dividing.
			indExtraComICM = 1;
			indExtraSemICM = 1;
		}
	}

	private double calcIndiceFrete() {
		double valorIPI = 0;
		double indFrete = 0;

		// IPI reduces the freight base only when the note has IPI and the partner's IPIINCICMS is
		// N.
		if (cabVO.asDouble("VLRIPI") > 0) {
			DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
			if ("N".equals(parceiroVO.asString("IPIINCICMS"))) {
				valorIPI = cabVO.asDouble("VLRIPI");
			}
		}

		// With TIPFRETE S, freight is divided by the note value minus freight and that IPI. For
		// example, 1000, 100 and 0 give 100 / 900, about 0.111. Otherwise 100 / 1000 = 0.1.
		if ("S".equals(cabVO.asString("TIPFRETE"))) {
			double vlrNotaSemFrete = cabVO.asDouble("VLRNOTA") + (-cabVO.asDouble("VLRFRETE")) + (-valorIPI);

			if (vlrNotaSemFrete > 0) {
				indFrete = cabVO.asDouble("VLRFRETE") / vlrNotaSemFrete;
			}
		} else {
			if (cabVO.asDouble("VLRNOTA") > 0) {
				indFrete = cabVO.asDouble("VLRFRETE") / cabVO.asDouble("VLRNOTA");
			}
		}

		return indFrete;
	}

	private double calcIndiceICMS(final JdbcWrapper jdbc) throws Exception {
		// The header ICMS total plus freight ICMS (TIPFRETE not S), insurance ICMS (fSegICMS off)
		// and packaging ICMS (TIPIPIEMB not I), divided by the items' summed ICMS. For example,
		// 200 over 180 gives about 1.111.
		double totalICMS = cabVO.asDouble("VLRICMS");

		if (!"S".equals(cabVO.asString("TIPFRETE"))) {
			totalICMS += cabVO.asDouble("ICMSFRETE");
		}

		if (!fSegICMS) {
			totalICMS += cabVO.asDouble("VLRICMSSEG");
		}

		if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
			totalICMS += cabVO.asDouble("VLRICMSEMB");
		}

		NativeSql queSomaIte = getSqlSomaIte(jdbc);
		queSomaIte.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		ResultSet rsQueSomaIte = queSomaIte.executeQuery();
		double result = 1;
		if (rsQueSomaIte.next()) {
			double somaVlrICMS = rsQueSomaIte.getDouble("SOMAVLRICMS");
			// Stays 1 when the items have no ICMS or the query returns no row, which avoids
			// dividing by zero.
			if (somaVlrICMS != 0) {
				result = totalICMS / somaVlrICMS;
			}
		}
		JdbcUtils.closeResultSet(rsQueSomaIte);

		return result;
	}

	/**
	 * Ratio of the note total used for cost to the items total. For example, VLRNOTA 1050 with
	 * freight included, over an items total of 1000, gives 1.05. It returns 1 when the items total
	 * is not positive.
	 */
	private double calcIndiceTot(final boolean somaST) {
		double total = cabVO.asDouble("VLRNOTA");

		// ISS is subtracted unless it is retained. Packaging and its IPI are added unless
		// TIPIPIEMB is I, and freight is added unless TIPFRETE is S.
		if (!"S".equals(cabVO.asString("ISSRETIDO"))) {
			total += (-cabVO.asDouble("VLRISS"));
		}

		if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
			total += cabVO.asDouble("IPIEMB");
			total += cabVO.asDouble("VLREMB");
		}

		if (!"S".equals(cabVO.asString("TIPFRETE"))) {
			total += cabVO.asDouble("VLRFRETE");
		}

		double totalItens = calcTotalItens();
		// When substitution is not summed, VLRSUBST is added to both numerator and denominator.
		if (!somaST) {
			total += cabVO.asDouble("VLRSUBST");
			totalItens += cabVO.asDouble("VLRSUBST");
		}

		if (totalItens > 0) {

			return total / totalItens;
		}

		return 1;

	}

	/**
	 * Reads the first column of the query, so the result is 0 both for no row and for a NULL
	 * average.
	 */
	private double calcPrazoMedio(final JdbcWrapper jdbc) throws Exception {
		NativeSql quePrzMed = getSqlPrazoMedio(jdbc);
		quePrzMed.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		ResultSet rsQuePrzMed = quePrzMed.executeQuery();
		double result = 0;
		if (rsQuePrzMed.next()) {
			result = rsQuePrzMed.getDouble(1);
		}
		JdbcUtils.closeResultSet(rsQuePrzMed);
		return result;
	}

	/**
	 * Rebuilds the items total from the note value: insurance, highlighted value and interest are
	 * removed, header and service discounts are added back, packaging is removed when TIPIPIEMB is
	 * I, and freight is removed when TIPFRETE is S.
	 */
	private double calcTotalItens() {

		double total = cabVO.asDouble("VLRNOTA");
		total -= cabVO.asDouble("VLRSEG");

		total -= cabVO.asDouble("VLRDESTAQUE");
		total -= cabVO.asDouble("VLRJURO");
		total += cabVO.asDouble("VLRDESCTOT");
		total += cabVO.asDouble("VLRDESCSERV");

		if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
			total -= cabVO.asDouble("IPIEMB");
			total -= cabVO.asDouble("VLREMB");
		}

		boolean consideraImpostoRetidoNota = false;
		// Any failure reading this parameter is swallowed, and retained ISS is then not added
		// back.
		try {
			consideraImpostoRetidoNota = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
		} catch (Exception e) {
		}
		if (consideraImpostoRetidoNota) {
			if ("S".equals(cabVO.asString("ISSRETIDO"))) {
				total += cabVO.asDouble("VLRISS");
			}
		}

		if ("S".equals(cabVO.asString("TIPFRETE"))) {
			total -= cabVO.asDouble("VLRFRETE");
		}

		return total;
	}

	private void inicializaParams() throws Exception {
		// Each value is taken from cacheAvaliador when present. Otherwise it is read from its
		// parameter and stored, so later instances sharing the map skip the reads.
		if (cacheAvaliador.get("fCustoDecimal") == null) {
			fCustoDecimal = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
			validaCasasDecimais();
			cacheAvaliador.put("fCustoDecimal", this.fCustoDecimal);
		} else {
			// Validation runs only when the value comes from the parameter. A value taken from the
			// cache is trusted as already checked.
			fCustoDecimal = (Integer) cacheAvaliador.get("fCustoDecimal");
		}

		if (cacheAvaliador.get("fDtPAtuCust") == null) {
			fDtPAtuCust = ((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
			cacheAvaliador.put("fDtPAtuCust", this.fDtPAtuCust);
		} else {
			fDtPAtuCust = (Integer) cacheAvaliador.get("fDtPAtuCust");
		}

		if (cacheAvaliador.get("taxaJuros") == null) {
			taxaJuros = ((BigDecimal) MGECoreParameter.getParameter("taxa.juro.deflacao")).doubleValue();
			cacheAvaliador.put("taxaJuros", this.taxaJuros);
		} else {
			taxaJuros = (Double) cacheAvaliador.get("taxaJuros");
		}

		if (cacheAvaliador.get("percCustoFixo") == null) {
			percCustoFixo = ((BigDecimal) MGECoreParameter.getParameter("com.custo.fixo")).doubleValue();
			cacheAvaliador.put("percCustoFixo", this.percCustoFixo);
		} else {
			percCustoFixo = (Double) cacheAvaliador.get("percCustoFixo");
		}

		if (cacheAvaliador.get("fCustoPorEmpresa") == null) {
			this.fCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
			cacheAvaliador.put("fCustoPorEmpresa", this.fCustoPorEmpresa);
		} else {
			fCustoPorEmpresa = (Boolean) cacheAvaliador.get("fCustoPorEmpresa");
		}

		if (cacheAvaliador.get("booUsaFormEmp") == null) {
			booUsaFormEmp = (Boolean) MGECoreParameter.getParameter("com.usa.form.empresa");
			cacheAvaliador.put("booUsaFormEmp", this.booUsaFormEmp);
		} else {
			booUsaFormEmp = (Boolean) cacheAvaliador.get("booUsaFormEmp");
		}

		if (cacheAvaliador.get("booUsaAntCus") == null) {
			booUsaAntCus = (Boolean) MGECoreParameter.getParameter("com.usa.custo.anterior.calccusto");
			cacheAvaliador.put("booUsaAntCus", this.booUsaAntCus);
		} else {
			booUsaAntCus = (Boolean) cacheAvaliador.get("booUsaAntCus");
		}

		if (cacheAvaliador.get("fSegICMS") == null) {
			fSegICMS = (Boolean) MGECoreParameter.getParameter("com.seguro.incide.icms");
			cacheAvaliador.put("fSegICMS", this.fSegICMS);
		} else {
			fSegICMS = (Boolean) cacheAvaliador.get("fSegICMS");
		}

		if (cacheAvaliador.get("booAtualCustoRep") == null) {
			booAtualCustoRep = (Boolean) MGECoreParameter.getParameter("com.atualiza.custo.reposicao");
			cacheAvaliador.put("booAtualCustoRep", this.booAtualCustoRep);
		} else {
			booAtualCustoRep = (Boolean) cacheAvaliador.get("booAtualCustoRep");
		}

		if (cacheAvaliador.get("booCustoComHora") == null) {
			// The DTENTSAI parameter is read only when fDtPAtuCust is 1, because of the
			// short-circuit &&.
			booCustoComHora = (fDtPAtuCust == 1)
					&& (Boolean) MGECoreParameter.getParameter("com.calc.custo.dtentsai");
			cacheAvaliador.put("booCustoComHora", this.booCustoComHora);
		} else {
			booCustoComHora = (Boolean) cacheAvaliador.get("booCustoComHora");
		}

		if (cacheAvaliador.get("fDiminuiPreco") == null) {
			fDiminuiPreco = (Boolean) MGECoreParameter.getParameter("com.calc.preco.menor.vigor");
			cacheAvaliador.put("fDiminuiPreco", this.fDiminuiPreco);
		} else {
			fDiminuiPreco = (Boolean) cacheAvaliador.get("fDiminuiPreco");
		}

		if (cacheAvaliador.get("fUsaLocalPreco") == null) {
			fUsaLocalPreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
			cacheAvaliador.put("fUsaLocalPreco", this.fUsaLocalPreco);
		} else {
			fUsaLocalPreco = (Boolean) cacheAvaliador.get("fUsaLocalPreco");
		}

		if (cacheAvaliador.get("fUsaControlePreco") == null) {
			fUsaControlePreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
			cacheAvaliador.put("fUsaControlePreco", this.fUsaControlePreco);
		} else {
			fUsaControlePreco = (Boolean) cacheAvaliador.get("fUsaControlePreco");
		}

		if (cacheAvaliador.get("fUsaControleCusto") == null) {
			fUsaControleCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
			cacheAvaliador.put("fUsaControleCusto", this.fUsaControleCusto);
		} else {
			fUsaControleCusto = (Boolean) cacheAvaliador.get("fUsaControleCusto");
		}

		if (cacheAvaliador.get("fUsaLocalCusto") == null) {
			fUsaLocalCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.local");
			cacheAvaliador.put("fUsaLocalCusto", this.fUsaLocalCusto);
		} else {
			fUsaLocalCusto = (Boolean) cacheAvaliador.get("fUsaLocalCusto");
		}

		if (cacheAvaliador.get("booTemFamilia") == null) {
			// Fetches at most one FamiliaProduto row, only to learn whether any family exists.
			FinderWrapper finder = new FinderWrapper("FamiliaProduto", "");
			finder.setMaxResults(1);
			Collection familias = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			booTemFamilia = familias.size() > 0;
			cacheAvaliador.put("booTemFamilia", this.booTemFamilia);
		} else {
			booTemFamilia = (Boolean) cacheAvaliador.get("booTemFamilia");
		}
	}

	/**
	 * Rejects a cost precision larger than the scale of any listed Custo column. For example, a
	 * precision of 6 with a column holding 4 decimals throws CORE_E03278. Floating-point columns
	 * are skipped, and the type code that marks them depends on the database type.
	 */
	private void validaCasasDecimais() throws Exception {
		String[] camposCusto = { "CUSMEDICM", "CUSSEMICM", "CUSREP", "CUSVARIAVEL", "CUSGER", "CUSMED",
				"VLRVENDAFIXO", "ENTRADACOMICMS", "ENTRADASEMICMS" };

		EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Custo");
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();

		for (String campo : camposCusto) {
			EntityPropertyDescriptor custoProperty = fields.get(campo);
			DBColumnMetadata columnMetaData = custoProperty.getColumnMetadata();
			boolean isCampoPontoFlutuante;

			// Campos de ponto flutuante não têm casas decimais fixas
			if (dao.getDatabaseType() == 0) {
				isCampoPontoFlutuante = columnMetaData.getSqlDataType() == 6;
			} else {
				isCampoPontoFlutuante = columnMetaData.getSqlDataType() == 8;
			}

			if (!isCampoPontoFlutuante) {

				int decimaisCampo = columnMetaData.getDecimalDigits();
				if (fCustoDecimal > decimaisCampo) {
					String message = "O parâmetro CUSTODEC está configurado para utilizar " + fCustoDecimal
							+ " casas decimais.\n";
					message += "Porém, o campo " + campo + " suporta apenas " + decimaisCampo + " casas.\n";
					message += "O parâmetro deve ser ajustado para essa quantidade de casas decimais.";
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03278", new Exception(message));
				}

			}
		}
	}

	/**
	 * Funções que este objeto disponibiliza para uso na avaliação das fórmulas
	 */
	public static class AvaliadorPrecoCustoUtil {
		
		/**
		 * Sentinel stored in the session so a parameter cached as null can be told apart from one
		 * not cached yet.
		 */
		private static class NullValue {
			private static final NullValue SINGLETON = new NullValue();
		}

		/**
		 * Retorna o valor do parâmetro do sistema
		 */
		public static Object buscaTSIPAR(final String chave) {
			// Cached per session under a key built from the parameter name. The cache is used only
			// when a JapeSession is current.
			String cacheKey = "AvaliadorPrecoCustoUtil.cache@" + chave;
			Object cachedValue = null;

			if (JapeSession.hasCurrentSession() && (cachedValue = JapeSession.getProperty(cacheKey)) != null) {
				if (cachedValue instanceof NullValue) {
					return null;
				} else {
					return cachedValue;
				}
			}

			JapeSession.SessionHandle hnd = null;
			Object paramValue = null;

			try {
				ParametroSistemaVO vo = null;
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// Looks up the current user's row first and falls back to the row with user code
				// zero when the user has none.
				BigDecimal userCode = AuthenticationInfo.getCurrent().getUserID();
				hnd = JapeSession.open();
				try {
					vo = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
							new Object[] { chave, userCode }, ParametroSistemaVO.class);
				} catch (FinderException e) {
					vo = (ParametroSistemaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
							new Object[] { chave, BigDecimal.ZERO }, ParametroSistemaVO.class);
				}
				String tipo = vo.getTIPO();
				if ("L".equals(tipo)) {
					paramValue = vo.getLOGICO();
				} else if ("I".equals(tipo) || "C".equals(tipo)) {
					paramValue = vo.getINTEIRO();
				} else if ("D".equals(tipo)) {
					paramValue = vo.getDATA();
				} else if ("T".equals(tipo)) {
					paramValue = vo.getTEXTO();
				} else if ("F".equals(tipo)) {
					// A null NUMDEC fails here and is reported as an error for this parameter
					// through the catch.
					paramValue = vo.getNUMDEC().doubleValue();
				}
				if (JapeSession.hasCurrentSession()) {
					if (paramValue == null) {
						JapeSession.putProperty(cacheKey, NullValue.SINGLETON);
					} else {
						JapeSession.putProperty(cacheKey, paramValue);
					}
				}
			} catch (Exception e) {
				// Every failure, including a missing row for both user codes, is wrapped in an
				// IllegalStateException with the original exception as its cause.
				IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03279",
						new IllegalStateException(
								"Erro ao buscar parametro '" + chave + "'."));
				error.initCause(e);
				throw error;
			} finally {
				// Closes the session opened above even when the lookup fails.
				JapeSession.close(hnd);
			}

			return paramValue;
		}
	}

	/**
	 * Every public field is handed to the evaluator through setPlainFields. Header indices, item
	 * values, computed costs and previous costs all live here, and reset() replaces the whole
	 * object.
	 */
	public static class VariaveisCusto {
		public double totItens = 0;
		public double indTot = 0;
		public double indICMS = 0;
		public double indFre = 0;
		public double indDes = 0;
		public double indExtraComICM = 0;
		public double indExtraSemICM = 0;
		public double totalComICM = 0;
		public double totalSemICM = 0;
		public double vlrPro = 0;
		public double vlrICM = 0;
		public double prazoMedio = 0;
		public double taxaJuro = 0;
		public double custoFixo = 0;
		public double vlrIte = 0;
		public double qtdIte = 0;
		public double vlrXQtd = 0;
		public double vlrSub = 0;
		public double vlrIPI = 0;
		public double cusSemICM = 0;
		public double cusComICM = 0;
		public double cusVar = 0;
		public double cusRep = 0;
		public double cusGer = 0;
		public double cusMed = 0;
		public double aliqICM = 0;
		public double aliqVenda = 0;
		public double antCusComICM = 0;
		public double antCusSemICM = 0;
		public double antCusVar = 0;
		public double antCusRep = 0;
		public double antCusGer = 0;
		public double antCusMed = 0;
		public double antCusMedComIcm = 0;
		public double antCusMedSemIcm = 0;
		public double cusMedComIcm = 0;
		public double cusMedSemIcm = 0;
		public double vlrDesc = 0;
		/**
		 * The cost precision is kept as an int, unlike the other fields.
		 */
		public int casasDecimais = 0;
	
	}

	/**
	 * Classe utilizada para manter os parâmetros e valores que podem ser
	 * utilizados nas fórmulas de precificação e custo. <br/>
	 * Atributos consideram-se públicos por conveniência.
	 */
	public static class VariaveisPreco {
		public double cusSemICM = 0;
		public double cusComICM = 0;
		public double cusVar = 0;
		public double cusRep = 0;
		public double cusGer = 0;
	}

	/**
	 * Classe que representa os dados necessários para se atualizar custos do item
	 */
	public static class InfoAtualizacaoCusto {
		/**
		 * Package-private carrier filled by calcularCustoItem and read by gravarCustoItem,
		 * atualizarCustos and atualizarCustosFamilia.
		 */
		BigDecimal codEmp;
		BigDecimal codLocal;

		BigDecimal codProd;
		Timestamp dtCusto; // Utilizar o campo dtAtual
		Timestamp dtCustoAnt;
		String altPreco;
		boolean recalcular;

		DynamicVO itemNotaVO; // Item da nota atualmente sendo atualizado
		String controle;

		double cusCom;
		double cusGer;
		double cusRep;
		double cusSem;
		double cusVar;
		double qtdNeg;

		double totalDiaComICM;
		double totalDiaSemICM;

		boolean compararCustoAntigo;
		boolean familia;
		TipoNota tipoNota;
		boolean complementoIcms;

		/**
		 * Copies every field of this class. The VO and timestamp references are shared with the
		 * original, not duplicated.
		 */
		@Override
		public InfoAtualizacaoCusto clone() {
			InfoAtualizacaoCusto clone = new InfoAtualizacaoCusto();
			clone.codEmp = this.codEmp;
			clone.codLocal = this.codLocal;
			clone.codProd = this.codProd;
			clone.itemNotaVO = this.itemNotaVO;
			clone.altPreco = this.altPreco;
			clone.controle = this.controle;
			clone.dtCusto = this.dtCusto;
			clone.dtCustoAnt = this.dtCustoAnt;
			clone.compararCustoAntigo = this.compararCustoAntigo;
			clone.recalcular = this.recalcular;
			clone.cusCom = this.cusCom;
			clone.cusGer = this.cusGer;
			clone.cusRep = this.cusRep;
			clone.cusSem = this.cusSem;
			clone.cusVar = this.cusVar;
			clone.qtdNeg = this.qtdNeg;

			clone.totalDiaComICM = this.totalDiaComICM;
			clone.totalDiaSemICM = this.totalDiaSemICM;
			clone.familia = this.familia;
			clone.tipoNota = this.tipoNota;
			clone.complementoIcms = this.complementoIcms;

			return clone;
		}
	}

	/**
	 * Classe que representa os dados necessários para se atualizar preços do item
	 */
	public static class InfoAtualizacaoPreco {
		/**
		 * Price update input for atualizarPreco. atualizarPrecoFamilia clones it and changes only
		 * codProd.
		 */
		BigDecimal nuNota;
		BigDecimal numItem;
		BigDecimal codLocal; // Local do estoque, o mesmo do item.
		BigDecimal codProd;
		BigDecimal codTab;

		String altPreco;
		String controle; // Controle do estoque, o mesmo do item.

		Timestamp dtAlter;
		Timestamp dtVigor;

		double preco;

		/**
		 * Copies all ten fields. Timestamp references are shared with the original.
		 */
		@Override
		public InfoAtualizacaoPreco clone() {
			InfoAtualizacaoPreco clone = new InfoAtualizacaoPreco();
			clone.nuNota = this.nuNota;
			clone.numItem = this.numItem;
			clone.codLocal = this.codLocal;
			clone.codProd = this.codProd;
			clone.codTab = this.codTab;
			clone.altPreco = this.altPreco;
			clone.controle = this.controle;
			clone.dtAlter = this.dtAlter;
			clone.dtVigor = this.dtVigor;
			clone.preco = this.preco;

			return clone;
		}
	}

	/**
	 * Input and output of calcularCustoItem. The caller sets keys, dates and the item VO, and the
	 * method stores the computed costs and the note classification back here.
	 */
	public static class InfoAvaliadorPrecoCusto {
		/**
		 * Starts as normal. calcularCustoItem only overwrites it when a note-type rule applies, so
		 * reusing the object carries over an earlier classification.
		 */
		TipoNota tipoNota = TipoNota.normal;

		private BigDecimal codEmp;
		private BigDecimal codLocal; // Local do estoque, o mesmo do item.
		private DynamicVO itemNotaVO;
		private String controle;
		private String alteraPreco;
		private Timestamp dtCusto;

		private Timestamp dtAlter;
		private Timestamp dtVigor;
		/**
		 * Defaults to true, so calcularCustoItem persists costs unless the caller turns this off.
		 */
		private boolean atualizarCustos = true;
		private boolean recalcularCustos;
		private double cusGerCal;
		private double cusRepCal;
		private double cusVarCal;
		private double cusComCal;
		private double cusSemCal;
		/**
		 * Rounding precision applied by every cost setter, fixed at construction.
		 */
		private int fCustoDecimal;
		private String atualEstTerc;
		private BigDecimal atualEst;
		private boolean complementoIcms;
		private Timestamp dtCustoAnt;

		public InfoAvaliadorPrecoCusto(final int fCustoDecimal) {
			this.fCustoDecimal = fCustoDecimal;
		}

		public void setCusRepCal(double cusRepCal) {
			// Like the other cost setters, this clamps negative values to zero and rounds to
			// fCustoDecimal places. For example, -5 becomes 0, and 12.344 with two places becomes
			// 12.34.
			if (cusRepCal < 0) {
				cusRepCal = 0;
			}
			this.cusRepCal = BigDecimalUtil.getRoundedDouble(cusRepCal, fCustoDecimal);
		}

		public double getCusRepCal() {
			return cusRepCal;
		}

		public void setCusComCal(double cusComCal) {
			if (cusComCal < 0) {
				cusComCal = 0;
			}
			this.cusComCal = BigDecimalUtil.getRoundedDouble(cusComCal, fCustoDecimal);
		}

		public double getCusComCal() {
			return cusComCal;
		}

		public void setCusGerCal(double cusGerCal) {
			if (cusGerCal < 0) {
				cusGerCal = 0;
			}
			this.cusGerCal = BigDecimalUtil.getRoundedDouble(cusGerCal, fCustoDecimal);
		}

		public double getCusGerCal() {
			return cusGerCal;
		}

		public void setCusSemCal(double cusSemCal) {
			if (cusSemCal < 0) {
				cusSemCal = 0;
			}
			this.cusSemCal = BigDecimalUtil.getRoundedDouble(cusSemCal, fCustoDecimal);
		}

		public double getCusSemCal() {
			return cusSemCal;
		}

		public void setCusVarCal(double cusVarCal) {
			if (cusVarCal < 0) {
				cusVarCal = 0;
			}
			this.cusVarCal = BigDecimalUtil.getRoundedDouble(cusVarCal, fCustoDecimal);
		}

		public double getCusVarCal() {
			return cusVarCal;
		}

		public void setCodEmp(final BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodLocal(final BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public void setItemNotaVO(final DynamicVO itemNotaVO) {
			this.itemNotaVO = itemNotaVO;
		}

		public DynamicVO getItemNotaVO() {
			return itemNotaVO;
		}

		public void setControle(final String controle) {
			this.controle = controle;
		}

		public String getControle() {
			return controle;
		}

		public void setAtualEstTerc(final String atualEstTerc) {
			this.atualEstTerc = atualEstTerc;
		}

		public String getAtualEstTerc() {
			return atualEstTerc;
		}

		public BigDecimal getAtualEst() {
			return atualEst;
		}

		public void setAtualEst(final BigDecimal atualEst) {
			this.atualEst = atualEst;
		}

		public void setAlteraPreco(final String alteraPreco) {
			this.alteraPreco = alteraPreco;
		}

		public String getAlteraPreco() {
			return alteraPreco;
		}

		public void setDtCusto(final Timestamp dtCusto) {
			this.dtCusto = dtCusto;
		}

		public Timestamp getDtCusto() {
			return dtCusto;
		}

		public void setDtAlter(final Timestamp dtAlter) {
			this.dtAlter = dtAlter;
		}

		public Timestamp getDtAlter() {
			return dtAlter;
		}

		public void setDtVigor(final Timestamp dtVigor) {
			// A null date is ignored and keeps the previous value. Otherwise the time part is
			// cleared, so table lookups match on the date alone.
			if (dtVigor != null) {
				this.dtVigor = TimeUtils.clearTime(dtVigor);
			}
		}

		public Timestamp getDtVigor() {
			return dtVigor;
		}

		public void setAtualizarCustos(final boolean atualizarCustos) {
			this.atualizarCustos = atualizarCustos;
		}

		public boolean isAtualizarCustos() {
			return atualizarCustos;
		}

		public void setRecalcularCustos(final boolean recalcularCustos) {
			this.recalcularCustos = recalcularCustos;
		}

		public boolean isRecalcularCustos() {
			return recalcularCustos;
		}

		public boolean isComplementoIcms() {
			return complementoIcms;
		}

		public void setComplementoIcms(final boolean complementoIcms) {
			this.complementoIcms = complementoIcms;
		}

		public void setDtCustoAnt(final Timestamp dtCustoAnt) {
			this.dtCustoAnt = dtCustoAnt;
		}

		public Timestamp getDtCustoAnt() {
			return dtCustoAnt;
		}
	}
}
