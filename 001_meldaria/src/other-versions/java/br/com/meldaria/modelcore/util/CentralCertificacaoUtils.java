/*
 * Builds SQL filter clauses from the certification rules stored in TGFREG, TGFITR and TGFCER for a
 * user, and adds them to a FinderWrapper's where clause and argument list. The adiciona and aplica
 * entry points call buildRegraCentral for one entity column, or buildConjuntoRegrasCentral for a
 * fixed set of columns per table. mergeToFinder then ANDs the resulting FiltroCentral onto the
 * finder and appends its parameters after the finder's existing values. Other methods query the
 * same tables directly: getRegrasCentral lists allowed or denied codes, temAcessoCentroResultado
 * checks cost centers against them, verificarRegra tests one code, and getEntidadesCertificadas
 * names the entities under active rules. Each query method gets its own JdbcWrapper from the DWF
 * facade and closes it in a finally block.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds only static members and keeps no state between calls, so its methods can be called in any
 * order.
 */
public class CentralCertificacaoUtils {

	/**
	 * The key is the class name plus ".ignorar.regras", that is
	 * "br.com.meldaria.modelcore.util.CentralCertificacaoUtils.ignorar.regras".
	 */
	public static final String IGNORAR_REGRAS = CentralCertificacaoUtils.class
			.getName() + ".ignorar.regras";

	/**
	 * Adiciona ao finder as regras da central de certificação referentes a
	 * uma instância estrangeira, aplicadas sobre a coluna FK informada.
	 */
	public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu,
			FinderWrapper finder, String nomeInstanciaEstrangeira,
			String nomeColunaFK) throws Exception {
		// Passes a null callback, so buildRegraCentral takes its default path of one EXISTS
		// subquery per rule, which has no bind parameters.
		adicionaRegraInstanciaEstrangeira(codUsu, finder,
				nomeInstanciaEstrangeira, nomeColunaFK, null);
	}

	/**
	 * A non-null callback switches buildRegraCentral to its IN-list path and lets the caller
	 * extend each rule's clause and parameters before the clauses are joined.
	 */
	public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu,
			FinderWrapper finder, String nomeInstanciaEstrangeira,
			String nomeColunaFK, RegraBuilderCallBack finderListenerFilter)
			throws Exception {

		// A null alias becomes "this", and useInstancia defaults to false, so the column is
		// written as "this.<FK>".
		FiltroCentral filtroCentral = CentralCertificacaoUtils
				.buildRegraCentral(codUsu, nomeInstanciaEstrangeira, null,
						nomeColunaFK, finderListenerFilter);
		mergeToFinder(filtroCentral, finder);
	}

	/**
	 * Adiciona ao finder as regras da central de certificação referentes a
	 * uma instância estrangeira, uma vez para cada coluna FK informada.
	 */
	public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu,
			FinderWrapper finder, String nomeInstanciaEstrangeira,
			boolean useIsnullFk, String... nomeColunaFK) throws Exception {

		// Each FK column gets its own rule query and merge, so three columns mean three queries
		// and three ANDed groups; an empty array leaves the finder unchanged.
		for (String field : nomeColunaFK) {
			FiltroCentral filtroCentral = CentralCertificacaoUtils
					.buildRegraCentral(codUsu, nomeInstanciaEstrangeira, null,
							field, null, false, useIsnullFk);
			mergeToFinder(filtroCentral, finder);
		}
	}

	/**
	 * Aplica regras da central de certificação sobre um finderwrapper.
	 */
	public static void aplicaRegrasCentral(String nomeTabela,
			FinderWrapper finder, BigDecimal codUsu) throws Exception {
		// Delegates with no alias; the table's FK columns are then qualified with "this".
		aplicaRegrasCentral(nomeTabela, finder, codUsu, null);
	}

	public static void aplicaRegrasCentral(String nomeTabela,
			FinderWrapper finder, BigDecimal codUsu, String alias)
			throws Exception {
		aplicaRegrasCentral(nomeTabela, finder, codUsu, alias, false);
	}

	/**
	 * Aplica regras da central de certificação sobre um finderwrapper.
	 */
	public static void aplicaRegrasCentral(String nomeTabela,
			FinderWrapper finder, BigDecimal codUsu, String alias,
			boolean useFinderAlias) throws Exception {
		// May return null when none of the table's entities has a rule for the user, or throw for
		// an unsupported table; mergeToFinder accepts the null.
		FiltroCentral filtroCentral = CentralCertificacaoUtils
				.buildConjuntoRegrasCentral(nomeTabela, alias, codUsu,
						useFinderAlias);
		mergeToFinder(filtroCentral, finder);
	}

	/**
	 * Appends the rule clause and its parameters to the finder, keeping the order that positional
	 * placeholders need.
	 */
	private static void mergeToFinder(FiltroCentral filtroCentral,
			FinderWrapper finder) throws Exception {
		// With no filter, or an empty clause, the finder's where and arguments are left exactly as
		// they were.
		if (filtroCentral != null
				&& StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
			StringBuffer finalBuffer = new StringBuffer();
			// Example: finder where "CODEMP = ?" with values [1], and filter "X IN( ?,? )" with
			// params [5, 7], become "CODEMP = ? AND (X IN( ?,? ))" with arguments [1, 5, 7].
			if (StringUtils.getEmptyAsNull(finder.getWhere()) != null) {
				finalBuffer.append(finder.getWhere()).append(" AND ");
			}
			// The parentheses keep any OR inside the rule clause from binding to the finder's
			// existing conditions.
			finalBuffer.append('(').append(filtroCentral.getWhere())
					.append(')');
			finder.setWhere(finalBuffer.toString());

			// The finder's values go first because their placeholders come first in the combined
			// where clause.
			Collection params = new ArrayList();
			if (finder.getValues() != null) {
				Object[] finderParams = finder.getValues();
				for (int i = 0; i < finderParams.length; i++) {
					params.add(finderParams[i]);
				}
			}
			// When buildRegraCentral returns a clause, it has also set the parameter collection;
			// the default path sets an empty collection, so only the finder's own values remain.
			if (!filtroCentral.getParametros().isEmpty()) {
				params.addAll(filtroCentral.getParametros());
			}
			finder.setFinderArguments(params.toArray());
		}
	}

	public static FiltroCentral buildRegraCentral(BigDecimal codUsu,
			String nomeInstanciaEstrangeira, String nomeAlias,
			String nomeColunaFK) throws Exception {
		return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias,
				nomeColunaFK, null);
	}

	/**
	 * Cria um objeto que contem as regras calculadas pela central de
	 * certificação, com a cláusula SQL e seus parâmetros.
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu,
			String nomeInstanciaEstrangeira, String nomeAlias,
			String nomeColunaFK, RegraBuilderCallBack callBack)
			throws Exception {
		return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias,
				nomeColunaFK, callBack, false);
	}

	/**
	 * Cria um objeto que contem as regras calculadas pela central de certificação.
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu,
			String nomeInstanciaEstrangeira, String nomeAlias,
			String nomeColunaFK, RegraBuilderCallBack callBack, boolean useInstancia)
			throws Exception {
		return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias,
				nomeColunaFK, callBack, useInstancia, false);
	}

	/**
	 * Cria um objeto que contem as regras calculadas pela central de certificação.
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu,
			String nomeInstanciaEstrangeira, String nomeAlias,
			String nomeColunaFK, RegraBuilderCallBack callBack,
			boolean useInstancia, boolean isNvlColunaFk)
			throws Exception {
		return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias,
				nomeColunaFK, callBack, useInstancia, isNvlColunaFk, true);
	}

	/**
	 * Parameter showZeroPK only affects the default path, where it allows rows with a null or zero
	 * FK to pass a restricting rule; the callback path uses only the permission type and
	 * useNvlColunaFk.
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu,
			String nomeInstanciaEstrangeira, String nomeAlias,
			String nomeColunaFK, RegraBuilderCallBack callBack,
			boolean useInstancia,boolean isNvlColunaFk, boolean showZeroPK ) throws Exception {

		JdbcWrapper jdbc = null;
		// Both null and empty aliases fall back to "this".
		String alias = StringUtils.getEmptyAsNull(nomeAlias) == null ? "this"
				: nomeAlias;
		FiltroCentral regraWhere = new FiltroCentral();
		// The nvl behaviour can be forced by the caller or turned on globally through the
		// com.visualiza.registros.coluna.nullValue parameter.
		boolean useNvlColunaFk = isNvlColunaFk ||
			MGECoreParameter.getParameterAsBoolean("com.visualiza.registros.coluna.nullValue");
		try {
			// The session opened here is closed in the finally block, even when the query or the
			// callback throws.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);

			// Selects the active items of active, filtering rules certified to the user (CER.TIPO
			// 'U', CER.CHAVE = codUsu) for this entity, excluding rules with a secondary instance.
			// The ordering by rule then sequence keeps each rule's rows together, and the grouping
			// loops below depend on that.
			sql.appendSql(" SELECT ITR.CODREGRA,ITR.CODINSTPRINC, REG.TIPO");
			sql.appendSql(" FROM TGFITR ITR");
			sql.appendSql("   INNER JOIN TGFREG REG ON (REG.CODREGRA = ITR.CODREGRA)");
			sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
			sql.appendSql(" WHERE");
			sql.appendSql("   CER.TIPO = 'U' ");
			sql.appendSql("   AND CER.ATIVO = 'S' ");
			sql.appendSql("   AND ITR.ATIVO = 'S' ");
			sql.appendSql("   AND CER.CHAVE = :CHAVE ");
			sql.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC");
			sql.appendSql("   AND CER.FILTRAR = 'S' ");
			sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
			sql.appendSql(" ORDER BY ITR.CODREGRA,ITR.SEQUENCIA");

			sql.setNamedParameter("CHAVE", codUsu);
			// The name is upper-cased and stripped of accents to match IGNORECASE(REG.INSTPRINC);
			// a null entity name throws NullPointerException here, before any query runs.
			sql.setNamedParameter("INSTPRINC", StringUtils
					.replaceAccentuatedChars(nomeInstanciaEstrangeira
							.toUpperCase()));
			ResultSet rset = sql.executeQuery();

			// With no rows the returned FiltroCentral keeps a null where and null parameters,
			// which callers treat as no restriction.
			if (rset.next()) {
				StringBuilder regraFinal = new StringBuilder();
				StringBuilder regraIn = new StringBuilder();

				int codRegra;
				// Integer.MIN_VALUE acts as a sentinel, so the first row always counts as the
				// start of a new rule.
				int curRegra = Integer.MIN_VALUE;
				boolean permitido;
				Collection params = new ArrayList();
				Collection paramsIn = new ArrayList();
				boolean permitidoAnt = false;
				// Example: alias "this" and FK "CODEMP" give "this.CODEMP", or "this->CODEMP" when
				// useInstancia is true.
				String nomeColuna = alias + (useInstancia?"->":".") + nomeColunaFK;

				if (callBack == null) {// comportamento default
					do {
						codRegra = rset.getInt("CODREGRA");
						permitido = "P".equals(rset.getString("TIPO"));
						// Only a rule's first row emits SQL; the correlated subquery looks up all
						// of that rule's item ranges by CODREGRA, so the later rows of the rule
						// are just skipped.
						if (curRegra != codRegra) {
							if (regraFinal.length() > 0) {
								regraFinal.append(" AND ");
							}

							curRegra = codRegra;
							// Example: rule 10 of type other than 'P' with showZeroPK true
							// produces " ( nullValue(this.CODEMP, 0) = 0  OR  NOT  EXISTS( ...
							// ITR.CODREGRA = 10 AND (this.CODEMP BETWEEN ITR.CODINSTPRINC AND
							// ITR.CODINSTPRINCFIN) ) )". This keeps rows with an empty FK visible
							// under a restricting rule.
							if(showZeroPK && (!permitido || useNvlColunaFk)) {
								regraFinal.append(" ( nullValue(").append(nomeColuna).append(", 0) = 0 ");
								regraFinal.append(" OR ");
							}
							if (!permitido) {
								regraFinal.append(" NOT ");
							}
							regraFinal.append(" EXISTS( ");
							regraFinal.append("   SELECT 1 FROM TGFITR ITR ");
							regraFinal.append("   WHERE ITR.CODREGRA = ")
									.append(curRegra);
							regraFinal
									.append("   AND (")
									.append(nomeColuna)
									.append(" BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN) ");
							regraFinal.append(" )");
							// Closes the parenthesis opened by the nullValue branch; both tests
							// must stay identical, or the generated SQL becomes unbalanced.
							if(showZeroPK && (!permitido || useNvlColunaFk)) {
								regraFinal.append(" )");
							}
						}
					} while (rset.next());
				} else {// comportamento customizado
					// The callback path lists each item's start code as a "?" in an IN list and
					// does not read CODINSTPRINCFIN. When the rule code changes, the previous
					// rule's list is closed, passed to the callback, parenthesised and ANDed.
					do {
						codRegra = rset.getInt("CODREGRA");
						permitido = "P".equals(rset.getString("TIPO"));
						if (curRegra != codRegra) {
							if (regraIn.length() > 0) {
								regraIn.append(") ");
								// Called with the type of the rule being closed (permitidoAnt),
								// not that of the current row. Here paramsIn holds only that
								// rule's codes, while params holds every code so far.
								callBack.addExternalFilter(regraIn, params,
										paramsIn, alias, permitidoAnt);
								if (regraFinal.length() > 0) {
									regraFinal.append(" AND ");
								}

								// Wrapping in parentheses isolates the nullValue OR from the other
								// rules' clauses.
								regraFinal.append("(").append(regraIn)
										.append(")");
								regraIn = new StringBuilder();
								// paramsIn is reset for each rule; params keeps growing in the
								// same order as the placeholders across all rules.
								paramsIn.clear();
							}

							curRegra = codRegra;
							permitidoAnt = permitido;
							// Example: a type 'R' rule with codes 5 and 7 gives "
							// nullValue(this.CODEMP, 0) = 0  OR this.CODEMP NOT  IN( ?,?) ", with
							// params [5, 7]; a 'P' rule without nvl gives "this.CODEMP IN( ?,?) ".
							if (!permitido || useNvlColunaFk) {
								regraIn.append(" nullValue(")
										.append(alias)
										.append(useInstancia?"->":".")
										.append(nomeColunaFK)
										.append(", 0) = 0 ");
								regraIn.append(" OR ");
							}

							regraIn.append(alias).append(useInstancia?"->":".").append(nomeColunaFK);
							if (!permitido) {
								regraIn.append(" NOT ");
							}
							regraIn.append(" IN( ");
						} else {
							regraIn.append(",");
						}

						regraIn.append('?');
						// Each code goes into both collections: params feeds the final filter, and
						// paramsIn is the per-rule view passed to the callback.
						params.add(rset.getBigDecimal("CODINSTPRINC"));
						paramsIn.add(rset.getBigDecimal("CODINSTPRINC"));
					} while (rset.next());

					// Flushes the last rule, which the loop never closes because no later row
					// shows a code change.
					if (regraIn.length() > 0) {
						regraIn.append(") ");
						callBack.addExternalFilter(regraIn, params, paramsIn,
								alias, permitidoAnt);
						if (regraFinal.length() > 0) {
							regraFinal.append(" AND ");
						}
						regraFinal.append("(").append(regraIn).append(")");
					}
				}

				StringBuffer finalBuffer = new StringBuffer();
				finalBuffer.append('(').append(regraFinal).append(')');

				// In the default path params is still the empty list created above, because the
				// EXISTS clauses embed the rule code literally.
				regraWhere.parametros = params;
				regraWhere.where = regraFinal.toString();
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		// Never returns null; an empty result is shown by a null where instead.
		return regraWhere;
	}

	public static FiltroCentral buildConjuntoRegrasCentral(String tabela,
			String alias, BigDecimal codUsu) throws Exception {
		return buildConjuntoRegrasCentral(tabela, alias, codUsu, false);
	}

	public static FiltroCentral buildConjuntoRegrasCentral(String tabela,
			String alias, BigDecimal codUsu, boolean useFinderAlias)
			throws Exception {
		Collection<FiltroCentral> filtros = new ArrayList<FiltroCentral>();

		// Each supported table maps entity names to its FK columns; useFinderAlias is passed as
		// useInstancia, so it switches the separator to "->". Every entity costs one database
		// query.
		if ("TGFFIN".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias,
					"CODCENCUS", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Conta Bancária", alias,
					"CODCTABCOINT", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER",
					null, useFinderAlias));
		} else if ("TGFCAB".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias,
					"CODCENCUS", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER",
					null, useFinderAlias));
		} else if ("TGFTAG".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP",
					null, useFinderAlias));
		} else if ("TGFMGC".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias,
					"CODCENCUS", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER",
					null, useFinderAlias));
		} else if ("TGFEST".equals(tabela) || "TGFITE".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Local", alias, "CODLOCAL",
					null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPROD",
					null, useFinderAlias));

			if ("TGFEST".equals(tabela)) {
				filtros.add(buildRegraCentral(codUsu, "Parceiro", alias,
						"CODPARC", null, useFinderAlias));
			}

		} else {
			// Any other table name, including null, is registered through SKError under
			// CORE_E02189 and thrown.
			throw (Exception) SKError
					.registry(TSLevel.ERROR, "CORE_E02189",
							new Exception("Regras para a tabela " + tabela
									+ " ainda não implementada."));

		}

		StringBuffer where = new StringBuffer();
		Collection<Object> params = new ArrayList<Object>();
		// Example: Empresa yields clause A, Natureza yields nothing and TOP yields clause B, so
		// the result is "(A) AND (B)" with A's parameters followed by B's, matching placeholder
		// order.
		for (FiltroCentral filtroParcial : filtros) {
			if (StringUtils.getEmptyAsNull(filtroParcial.getWhere()) != null) {
				where.append(where.length() > 0 ? " AND (" : "(");
				where.append(filtroParcial.getWhere());
				where.append(")");
				params.addAll(filtroParcial.getParametros());
			}
		}

		// Returns null instead of an empty filter when no entity produced a clause.
		FiltroCentral filtroCentral = null;
		if (where.length() > 0) {
			filtroCentral = new FiltroCentral(params, where.toString());
		}
		return filtroCentral;
	}

	/**
	 * Pairs a SQL condition with its positional parameters, kept in placeholder order. After the
	 * no-argument constructor both fields stay null until they are set.
	 */
	public static class FiltroCentral {
		private Collection parametros;
		private String where;

		public FiltroCentral() {
		}

		public FiltroCentral(Collection parametros, String where) {
			this.parametros = parametros;
			this.where = where;
		}

		public Collection getParametros() {
			return parametros;
		}

		public String getWhere() {
			return where;
		}

		public void setParametros(Collection parametros) {
			this.parametros = parametros;
		}

		public void setWhere(String where) {
			this.where = where;
		}
	}

	/**
	 * One rule item: the entity code and whether its rule is of the permitting type 'P'.
	 */
	public static class Regra {
		public BigDecimal codInstPrinc;
		public boolean permitido;

		public Regra(boolean permitido, BigDecimal codInstPrinc) {
			this.permitido = permitido;
			this.codInstPrinc = codInstPrinc;
		}

		@Override
		public String toString() {
			// Falls back to Object.toString when the code is null.
			return codInstPrinc != null ? codInstPrinc.toString()
					: super.toString();
		}
	}

	/**
	 * Returns the codes of active items in active, filtering rules for the user and entity.
	 * isRegra true selects rules of type 'P', and false selects type 'R'. The list is a new,
	 * mutable ArrayList in no defined order, and its Regra.permitido simply mirrors the chosen
	 * type.
	 */
	public static Collection getRegrasCentral(BigDecimal codUsu,
			String nomeInstanciaEstrangeira, boolean isRegra) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ITR.CODINSTPRINC, REG.TIPO");
			sql.appendSql(" FROM TGFITR ITR");
			sql.appendSql("   INNER JOIN TGFREG REG ON (REG.CODREGRA = ITR.CODREGRA)");
			sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
			sql.appendSql(" WHERE");
			sql.appendSql("   CER.TIPO = 'U' ");
			sql.appendSql("   AND CER.ATIVO = 'S' ");
			sql.appendSql("   AND ITR.ATIVO = 'S' ");
			sql.appendSql("   AND CER.CHAVE = :CHAVE ");
			sql.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
			sql.appendSql("   AND CER.FILTRAR = 'S' ");
			sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
			sql.appendSql("   AND REG.TIPO = :TIPO");

			// The entity name is normalised the same way as in buildRegraCentral; a null name
			// throws NullPointerException.
			sql.setNamedParameter("CHAVE", codUsu);
			sql.setNamedParameter("INSTPRINC", StringUtils
					.replaceAccentuatedChars(nomeInstanciaEstrangeira
							.toUpperCase()));
			sql.setNamedParameter("TIPO", isRegra ? "P" : "R");

			rset = sql.executeQuery();

			Collection result = new ArrayList();
			while (rset.next()) {
				result.add(new Regra("P".equals(rset.getString("TIPO")), rset
						.getBigDecimal("CODINSTPRINC")));
			}
			return result;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * For each negotiated cost center, the denied ranges are checked first and then the allowed
	 * ones. A denial returns false at once, and the first allowed match returns true without
	 * looking at the remaining cost centers. A range is crA <= code < crB, where crB is the
	 * next-level bound returned by MGEUtils.
	 */
	public static boolean temAcessoCentroResultado(BigDecimal codUsu,
			BigDecimal codCenCusUsuario, Collection cenCusNegociacoes)
			throws Exception {
		Collection crNaoPermitidos = getRegrasCentral(codUsu,
				CentralCertificacaoUtils.Entidade.CENTRO_RESULTADO, false);
		Collection crPermitidos = getRegrasCentral(codUsu,
				CentralCertificacaoUtils.Entidade.CENTRO_RESULTADO, true);

		// adiciona o cencus do usuário nas regras permitidas
		if (codCenCusUsuario != null) {
			// The user's own cost center always counts as an allowed range, which also makes the
			// final isEmpty fallback false.
			crPermitidos.add(new Regra(true, codCenCusUsuario));
		}

		// The denied-range bound is computed from this configured mask, while the allowed-range
		// bound uses getProximoNivelCR without it.
		int[] mascaraCentroResultado = BuilderHierarqUtil
				.buildMascara((String) MGECoreParameter
						.getParameter("mge.mascara.centro.resultado"));

		for (Iterator iterCen = cenCusNegociacoes.iterator(); iterCen.hasNext();) {
			int codCenCus = ((BigDecimal) iterCen.next()).intValue();

			for (Iterator ite = crNaoPermitidos.iterator(); ite.hasNext();) {
				Regra regra = (Regra) ite.next();
				BigDecimal crA = regra.codInstPrinc;
				BigDecimal crB = MGEUtils.getProximoNivel(
						mascaraCentroResultado, crA);
				if ((codCenCus >= crA.intValue()) && (codCenCus < crB.intValue())) {
					return false;
				}
			}

			for (Iterator ite = crPermitidos.iterator(); ite.hasNext();) {
				Regra regra = (Regra) ite.next();
				BigDecimal crA = regra.codInstPrinc;
				BigDecimal crB = MGEUtils.getProximoNivelCR(crA);
				if ((codCenCus >= crA.intValue()) && (codCenCus < crB.intValue())) {
					return true;
				}
			}
		}
		// Reached when no cost center matched any range, including an empty cenCusNegociacoes;
		// access is then granted only if no allowed rule exists at all.
		return crPermitidos.isEmpty();
	}

	/**
	 * Returns true when no rule applies to the entity, or when no rule forbids this exact code.
	 * Items are compared by equality on CODINSTPRINC, not by range.
	 */
	public static boolean verificarRegra(String nomeInstanciaPrincipal,
			BigDecimal codigo, BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlTemRegra = null;
		ResultSet rsetExisteRegra = null;
		NativeSql sqlCodigoProibido = null;
		ResultSet rsetCodigoProibido = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// verifica se existe alguma regra para a entidade informada para o
			// usuário logado
			sqlTemRegra = new NativeSql(jdbc);
			// The first query only checks that some filtering rule with at least one active item
			// exists for the user and entity.
			sqlTemRegra.appendSql(" SELECT 1");
			sqlTemRegra.appendSql(" FROM TGFREG REG");
			sqlTemRegra.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
			sqlTemRegra.appendSql(" WHERE ");
			sqlTemRegra.appendSql("   CER.TIPO = 'U' ");
			sqlTemRegra.appendSql("   AND CER.ATIVO = 'S' ");
			sqlTemRegra.appendSql("   AND CER.CHAVE = :CHAVE ");
			sqlTemRegra
					.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
			sqlTemRegra.appendSql("   AND CER.FILTRAR = 'S' ");
			sqlTemRegra
					.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
			sqlTemRegra
					.appendSql("   AND EXISTS(SELECT 1 FROM TGFITR ITR WHERE ITR.CODREGRA = REG.CODREGRA AND ITR.ATIVO = 'S')");

			sqlTemRegra.setNamedParameter("CHAVE", codUsu);
			sqlTemRegra.setNamedParameter("INSTPRINC", StringUtils
					.replaceAccentuatedChars(nomeInstanciaPrincipal
							.toUpperCase()));
			rsetExisteRegra = sqlTemRegra.executeQuery();

			if (!rsetExisteRegra.next()) {
				// não existe regra para a entidade informada
				return true;
			}

			// existe regra, agora verificar se o código informado não está
			// proibido

			sqlCodigoProibido = new NativeSql(jdbc);
			sqlCodigoProibido.appendSql(" SELECT");
			sqlCodigoProibido.appendSql("   1");
			sqlCodigoProibido.appendSql(" FROM TGFREG REG");
			sqlCodigoProibido
					.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
			sqlCodigoProibido.appendSql(" WHERE");
			sqlCodigoProibido.appendSql("   CER.TIPO = 'U' ");
			sqlCodigoProibido.appendSql("   AND CER.ATIVO = 'S' ");
			sqlCodigoProibido.appendSql("   AND CER.CHAVE = :CODUSU ");
			sqlCodigoProibido
					.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
			sqlCodigoProibido.appendSql("   AND CER.FILTRAR = 'S' ");
			sqlCodigoProibido
					.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
			// A code is forbidden by a 'P' rule that does not list it, or by any other rule type
			// that does list it. Example: rules P{1,2} and R{2} allow 1 and forbid both 2 and 3.
			sqlCodigoProibido
					.appendSql("   AND ((REG.TIPO = 'P' AND NOT EXISTS(");
			sqlCodigoProibido.appendSql("       SELECT 1");
			sqlCodigoProibido.appendSql("       FROM TGFITR ITR");
			sqlCodigoProibido.appendSql("       WHERE");
			sqlCodigoProibido
					.appendSql("         ITR.CODREGRA = REG.CODREGRA AND");
			sqlCodigoProibido.appendSql("         ITR.ATIVO = 'S' AND");
			sqlCodigoProibido.appendSql("         ITR.CODINSTPRINC = :CODINSTPRINC");
			sqlCodigoProibido.appendSql("     )) OR");
			sqlCodigoProibido.appendSql("    (REG.TIPO <> 'P' AND EXISTS(");
			sqlCodigoProibido.appendSql("       SELECT 1 ");
			sqlCodigoProibido.appendSql("       FROM TGFITR ITR");
			sqlCodigoProibido.appendSql("       WHERE");
			sqlCodigoProibido
					.appendSql("         ITR.CODREGRA = REG.CODREGRA AND");
			sqlCodigoProibido.appendSql("         ITR.ATIVO = 'S' AND");
			sqlCodigoProibido.appendSql("         ITR.CODINSTPRINC = :CODINSTPRINC");
			sqlCodigoProibido.appendSql("  )))");

			sqlCodigoProibido.setNamedParameter("CODUSU", codUsu);
			sqlCodigoProibido.setNamedParameter("INSTPRINC", StringUtils
					.replaceAccentuatedChars(nomeInstanciaPrincipal
							.toUpperCase()));
			sqlCodigoProibido.setNamedParameter("CODINSTPRINC", codigo);

			rsetCodigoProibido = sqlCodigoProibido.executeQuery();

			// Any row means at least one rule forbids the code.
			return !rsetCodigoProibido.next();
		} finally {
			JdbcUtils.closeResultSet(rsetCodigoProibido);
			JdbcUtils.closeResultSet(rsetExisteRegra);
			NativeSql.releaseResources(sqlTemRegra);
			NativeSql.releaseResources(sqlCodigoProibido);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Retorna o conjunto com o nome das entidades que possuem regra de
	 * certificação ativa para o usuário ou seu vendedor.
	 */
	public static Set<String> getEntidadesCertificadas(BigDecimal codUsu)
			throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT DISTINCT REG.INSTPRINC");
			sql.appendSql(" FROM TGFREG REG");
			sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
			sql.appendSql(" WHERE");
			sql.appendSql("   ((CER.TIPO = 'U' AND CER.CHAVE = :CODUSU) OR (CER.TIPO = 'V' AND CER.CHAVE = :CODVEND))");
			sql.appendSql("   AND CER.ATIVO = 'S'");
			sql.appendSql("   AND EXISTS(SELECT 1 FROM TGFITR ITR WHERE ITR.CODREGRA = REG.CODREGRA AND ITR.ATIVO = 'S')");
			sql.appendSql("   AND CER.FILTRAR = 'S' ");
			sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
			sql.setNamedParameter("CODUSU", codUsu);
			// The seller lookup runs before the query executes and may itself hit the database.
			sql.setNamedParameter("CODVEND", BigDecimalUtil
					.getValueOrZero(ComercialUtils.getVendedorUsuLogado(codUsu)));

			rset = sql.executeQuery();

			Set<String> result = new HashSet<String>();
			while (rset.next()) {
				String entidade = rset.getString(1);
				// The stored entity names are compared exactly, with case, against the Entidade
				// constants and mapped to identifier-style names. For example, "TOP" becomes
				// "TipoOperacao" and "Local" becomes "LocalFinanceiro"; unrecognised names are
				// dropped.
				if (Entidade.PARCEIRO.equals(entidade)) {
					result.add("Parceiro");
				} else if (Entidade.PROJETO.equals(entidade)) {
					result.add("Projeto");
				} else if (Entidade.EMPRESA.equals(entidade)) {
					result.add("Empresa");
				} else if (Entidade.TIPO_OPERACAO.equals(entidade)) {
					result.add("TipoOperacao");
				} else if (Entidade.NATUREZA.equals(entidade)) {
					result.add("Natureza");
				} else if (Entidade.PRODUTO.equals(entidade)) {
					result.add("Produto");
				} else if (Entidade.GRUPO_PRODUTO.equals(entidade)) {
					result.add("GrupoProduto");
				} else if (Entidade.CENTRO_RESULTADO.equals(entidade)) {
					result.add("CentroResultado");
				} else if (Entidade.CONTA_BANCARIA.equals(entidade)) {
					result.add("ContaBancaria");
				} else if (Entidade.LOCAL.equals(entidade)) {
					result.add("LocalFinanceiro");
				} else if (Entidade.TIPO_NEGOCIACAO.equals(entidade)) {
					result.add("TipoNegociacao");
				}
			}

			return result;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Called once per rule with regraIn already ending in the closing ") " of its IN list, before
	 * it is parenthesised. Implementations that append placeholders to regraIn must add matching
	 * values to params in the same order.
	 */
	public static interface RegraBuilderCallBack {
		void addExternalFilter(StringBuilder regraIn,
				Collection<Object> params, Collection<Object> paramsIn,
				String alias, boolean permitido) throws Exception;
	}

	/**
	 * Entity names as stored in REG.INSTPRINC; the same strings are passed as
	 * nomeInstanciaEstrangeira, for example "TOP" in buildConjuntoRegrasCentral.
	 */
	public static interface Entidade {
		String PARCEIRO = "Parceiro";
		String PROJETO = "Projeto";
		String EMPRESA = "Empresa";
		String TIPO_OPERACAO = "TOP";
		String NATUREZA = "Natureza";
		String PRODUTO = "Produto";
		String GRUPO_PRODUTO = "Grupo de Produto";
		String CENTRO_RESULTADO = "Centro de Resultado";
		String CONTA_BANCARIA = "Conta Bancária";
		String LOCAL = "Local";
		String TIPO_NEGOCIACAO = "Tipo de Negociação";
	}

	/**
	 * Adiciona regra de certificacao de comissao quando o parâmetro
	 * mgefin.usa.certificacao.comissao estiver ativo.
	 *
	 * @param useInstancia
	 *            false se for SQL
	 */
	public static void regraCertificacaoComissao(FinderWrapper finder,
			String nomeInstanciaEstrangeira, String nomeAlias,
			String nomeColunaFK, boolean useInstancia) throws Exception {
		// The parameter value is cast and unboxed directly, so it must be a Boolean.
		boolean usaCertificaoComissao = (Boolean) MGECoreParameter
				.getParameter("mgefin.usa.certificacao.comissao");
		if (usaCertificaoComissao) {
			// The user comes from the Jape session property "usuario_logado"; with no logged user,
			// the finder is left untouched.
			BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext
					.getProperty("usuario_logado");
			if (codUsuarioLogado != null) {
				// A null callback selects the default EXISTS path, and useInstancia chooses
				// between "->" and "." when qualifying the FK column.
				CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils
						.buildRegraCentral(codUsuarioLogado,
								nomeInstanciaEstrangeira, nomeAlias,
								nomeColunaFK, null, useInstancia);
				mergeToFinder(filtroCentral, finder);
			}
		}
	}
}
