/*
 * Builds a budget-planning report tree for one goal and one year. The constructor picks a pivot
 * entity from listaPivotsDisponiveis. buildArvoreMetas loads that entity's records into a Tree of
 * Node objects, reads the goal's monthly planned and realized revenue and expense rows from
 * TGMMET, and writes them as per-month attributes on the matching nodes. It then rolls values up
 * from leaves to parents, adds monthly shares against the root for hierarchical pivots, and
 * returns the root. The fields tree, metas and tipoMeta are per-call state shared by these private
 * steps. A separate static method returns a goal's import error log as a JDOM element.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;

public class PlanejamentoOrcamentarioHelper {
	private static final int PREVISTO = 0;
	private static final int PREVISTOXREALIZADO = 1;
	/**
	 * Values of tipoMeta: only DESPESA is tested in buildAtributosMeta, so any other value takes
	 * the revenue branch.
	 */
	private static final int RECEITA = 0;
	private static final int DESPESA = 1;

	/**
	 * Keyed by the string passed to the constructor. entityName selects the query in buildTree and
	 * the hierarchy rules, fieldNameTGMMET is the TGMMET column read as the row key and left out
	 * of the filter, and label becomes the root's description.
	 */
	public static LinkedHashMap<String, Pivot> listaPivotsDisponiveis = new LinkedHashMap<String, Pivot>();
	/**
	 * Maps short header codes to database column names; it is filled in a static block below.
	 */
	public static Map<String, String> camposHeaderBD;

	public static Map<BigDecimal, String> cacheTipNatPorNatureza = new HashMap<BigDecimal, String>();

	/**
	 * Shared formatter that turns a DTREF timestamp into a two-digit month, so attribute keys look
	 * like VALORPREV_03 and all rows of the same month write the same key.
	 */
	private static SimpleDateFormat sdt = new SimpleDateFormat("MM");

	static {
		listaPivotsDisponiveis.put("EMPRESA", new Pivot("Empresa", "Empresa", "CODEMP", "TSIEMP"));
		listaPivotsDisponiveis.put("CODPARC", new Pivot("Parceiro", "Parceiro", "CODPARC", "TGFPAR"));
		listaPivotsDisponiveis.put("PROJETO", new Pivot("Projeto", "Projeto", "CODPROJ", "TCSPRJ"));
		listaPivotsDisponiveis.put("NATUREZA", new Pivot("Natureza", "Natureza", "CODNAT", "TGFNAT"));
		listaPivotsDisponiveis.put("CENTRORESULTADO",
				new Pivot("Centro de Resultado", "CentroResultado", "CODCENCUS", "TSICUS"));
		listaPivotsDisponiveis.put("UF", new Pivot("Estado (UF)", "UnidadeFederativa", "CODUF", "TSIUFS"));
		listaPivotsDisponiveis.put("CIDADE", new Pivot("Cidade", "Cidade", "CODCID", "TSICID"));
		listaPivotsDisponiveis.put("PAIS", new Pivot("País", "Pais", "CODPAIS", "TSIPAI"));
		listaPivotsDisponiveis.put("PERFIL", new Pivot("Perfil Principal", "Perfil", "CODTIPPARC", "TGFTPP"));
		listaPivotsDisponiveis.put("GRUPONAT",
				new Pivot("Grupo de Naturezas", "GrupoNaturezas", "CODGRUPONAT", "TGFGNT"));
	}

	/**
	 * Entity names whose tables carry a parent column and an ANALITICO flag; for these
	 * buildArvoreMetas returns the whole tree root instead of a flat list of nodes with goals.
	 */
	private static Set<String> entidadesHierarquicas = new HashSet<String>();

	static {
		entidadesHierarquicas.add("Natureza");
		entidadesHierarquicas.add("CentroResultado");
		entidadesHierarquicas.add("GrupoNaturezas");
		entidadesHierarquicas.add("Perfil");
		entidadesHierarquicas.add("Projeto");
	}

	/**
	 * Attribute keys that are never added up: labels, codes, flags and the computed totals and
	 * percentage strings. Every other key is cast to BigDecimal when summing, so a new non-numeric
	 * attribute must be listed here or the cast fails.
	 */
	private static Set<String> camposNaoSomaveis = new HashSet<String>();

	static {
		camposNaoSomaveis.add("descricao");
		camposNaoSomaveis.add("codigoPai");
		camposNaoSomaveis.add("codigo");
		camposNaoSomaveis.add("dtRef");
		camposNaoSomaveis.add("tipoNatureza");
		camposNaoSomaveis.add("analitico");
		camposNaoSomaveis.add("VALORPERCENTUALANUAL");
		camposNaoSomaveis.add("VALORTOTALPREVISTO");
		camposNaoSomaveis.add("VALORTOTALDIFANUAL");
		camposNaoSomaveis.add("VALORTOTALDIFPERCANUAL");
		camposNaoSomaveis.add("VALORTOTALREALIZADO");
	}

	static {
		camposHeaderBD = new HashMap<String, String>();
		camposHeaderBD.put("MET", "CODMETA");
		camposHeaderBD.put("EMP", "CODEMP");
		camposHeaderBD.put("PARC", "CODPARC");
		camposHeaderBD.put("PROJ", "CODPROJ");
		camposHeaderBD.put("NAT", "CODNAT");
		camposHeaderBD.put("CR", "CODCENCUS");
		camposHeaderBD.put("UF", "CODUF");
		camposHeaderBD.put("CID", "CODCID");
		camposHeaderBD.put("PAIS", "CODPAIS");
		camposHeaderBD.put("PERFIL", "CODTIPPARC");
		camposHeaderBD.put("ANO", "ANO");
	}

	private Filtro filtro;
	private EntityFacade dwfEntityFacade;
	/**
	 * Cache from pivot code to its node, filled while reading goal rows; several rows (one per
	 * month) share one node.
	 */
	private Map<BigDecimal, Node> metas;
	private String entidadePivot;
	private String fieldNamePivotMet;
	private Tree tree;
	/**
	 * Starts as the constructor's movement type, but for natureza pivots buildArvoreMetas
	 * overwrites it per row, so its value after a call depends on the last row read.
	 */
	private int tipoMeta;
	private String labelPivot;

	public PlanejamentoOrcamentarioHelper() {
	}

	/**
	 * fieldNamePivot must be a key of listaPivotsDisponiveis; an unknown key leaves pivot null and
	 * the next line that reads it throws. The no-argument constructor leaves every field null, so
	 * buildArvoreMetas needs this one.
	 */
	public PlanejamentoOrcamentarioHelper(String fieldNamePivot, Filtro filtro, int tipoMovimento) {
		Pivot pivot = listaPivotsDisponiveis.get(fieldNamePivot);
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.tipoMeta = tipoMovimento;
		this.entidadePivot = pivot.entityName;
		this.fieldNamePivotMet = pivot.fieldNameTGMMET;
		this.filtro = filtro;
		labelPivot = pivot.label;
	}

	public boolean ehEntidadeHierarquica() {
		return entidadesHierarquicas.contains(entidadePivot);
	}

	/**
	 * For Natureza and GrupoNaturezas pivots each node's own tipoNatureza decides revenue or
	 * expense, realized values are netted against the opposite side, and expense children are
	 * subtracted when summing.
	 */
	public boolean utilizaTipoNatureza() {
		if (entidadePivot.equals("GrupoNaturezas") || entidadePivot.equals("Natureza")) {
			return true;
		}
		return false;
	}

	/**
	 * Opens one JDBC session for both the goal query and the entity query and closes it in
	 * finally. It returns the entity tree root for hierarchical pivots, or a synthetic root
	 * holding only the nodes that have goal rows.
	 */
	public Node buildArvoreMetas() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			tree = new Tree();
			metas = new HashMap<BigDecimal, Node>();

			NativeSql queMetas = new NativeSql(jdbc);
			queMetas.appendSql(" SELECT");
			queMetas.appendSql("	MET. " + this.fieldNamePivotMet + ", ");
			queMetas.appendSql("	MET.REALDESP, ");
			queMetas.appendSql("	MET.REALREC, ");
			queMetas.appendSql("	MET.PREVDESP, ");
			queMetas.appendSql("	MET.PREVREC, ");
			queMetas.appendSql("	MET.DTREF ");
			queMetas.appendSql(" FROM  ");
			queMetas.appendSql("	TGMMET MET ");
			queMetas.appendSql(" WHERE ");
			queMetas.appendSql("		CODMETA = :CODMETA");
			// Rows whose pivot column is 0 are excluded, so every row read has a pivot code to
			// look up in the tree.
			queMetas.appendSql("		AND " + this.fieldNamePivotMet + " <> 0");

			// Filtra por todos os campos do filtro, exceto o campo usado como pivot
			if (!"CODPARC".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODPARC = :CODPARC");
				queMetas.setNamedParameter("CODPARC", filtro.codParc);
			}
			if (!"CODPROJ".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODPROJ = :CODPROJ");
				queMetas.setNamedParameter("CODPROJ", filtro.codProj);
			}
			if (!"CODEMP".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODEMP = :CODEMP");
				queMetas.setNamedParameter("CODEMP", filtro.codEmp);
			}
			if (!"CODNAT".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODNAT = :CODNAT");
				queMetas.setNamedParameter("CODNAT", filtro.codNat);
			}
			if (!"CODUF".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODUF = :CODUF");
				queMetas.setNamedParameter("CODUF", filtro.codUf);
			}
			if (!"CODCENCUS".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODCENCUS = :CODCENCUS");
				queMetas.setNamedParameter("CODCENCUS", filtro.codCr);
			}
			if (!"CODCID".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODCID = :CODCID");
				queMetas.setNamedParameter("CODCID", filtro.codCidade);
			}
			if (!"CODPAIS".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODPAIS = :CODPAIS");
				queMetas.setNamedParameter("CODPAIS", filtro.codPais);
			}
			if (!"CODTIPPARC".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODTIPPARC = :CODTIPPARC");
				queMetas.setNamedParameter("CODTIPPARC", filtro.codPerfil);
			}

			if (!"CODGRUPONAT".equals(fieldNamePivotMet)) {
				queMetas.appendSql(" AND	CODGRUPONAT = :CODGRUPONAT");
				queMetas.setNamedParameter("CODGRUPONAT", filtro.codGrupoNat);
			}

			// Restricts DTREF to the planning year as text literals: for year Y the bounds are
			// '01/01/Y' and '31/12/Y'. anoPlanejamento must be non-null because intValue is called
			// on it.
			queMetas.appendSql(" AND	DTREF >= '01/01/" + filtro.anoPlanejamento.intValue() + "' AND DTREF <= '31/12/"
					+ filtro.anoPlanejamento.intValue() + "'");

			queMetas.setNamedParameter("CODMETA", filtro.codMeta);

			ResultSet rsQueMetas = queMetas.executeQuery();
			// The tree must be built before rows are read, because tree.getNode looks up each
			// row's pivot code in the nodes loaded here.
			buildTree(entidadePivot, jdbc);

			// Synthetic root for flat pivots, using the same sentinel code and label as Tree.root;
			// only nodes that have goal rows are attached, so records without goals do not appear
			// in the flat result.
			Node nodesNaoHierarquicos = new Node();
			nodesNaoHierarquicos.atributos.put("codigo", "-999999999");
			nodesNaoHierarquicos.atributos.put("descricao", labelPivot);
			Set<BigDecimal> nodesNaoHierarquicosAdicionados = new HashSet<>();

			while (rsQueMetas.next()) {
				BigDecimal chaveMeta = rsQueMetas.getBigDecimal(1);
				Node nodeMeta = metas.get(chaveMeta);

				if (nodeMeta == null) {
					nodeMeta = tree.getNode(chaveMeta);
					metas.put(chaveMeta, nodeMeta);
				}
				// Each pivot code comes back once per month, so the set keeps the node from being
				// attached to the synthetic root more than once.
				if (!ehEntidadeHierarquica() && !nodesNaoHierarquicosAdicionados.contains(chaveMeta)) {
					nodesNaoHierarquicos.addFilho(nodeMeta);
					nodesNaoHierarquicosAdicionados.add(chaveMeta);
				}
				Timestamp dtReferencia = rsQueMetas.getTimestamp("DTREF");
				BigDecimal vlrPrevistoReceita = BigDecimalUtil.getValueOrZero(rsQueMetas.getBigDecimal("PREVREC"));
				BigDecimal vlrRealizadoReceita = BigDecimalUtil.getValueOrZero(rsQueMetas.getBigDecimal("REALREC"));
				BigDecimal vlrPrevistoDespesa = BigDecimalUtil.getValueOrZero(rsQueMetas.getBigDecimal("PREVDESP"));
				BigDecimal vlrRealizadoDespesa = BigDecimalUtil.getValueOrZero(rsQueMetas.getBigDecimal("REALDESP"));

				// A tipoNatureza of "R" selects revenue and anything else, including the empty
				// string stored for a null type, selects expense.
				if (utilizaTipoNatureza()) {
					String tipoNatureza = nodeMeta.atributos.get("tipoNatureza").toString();
					tipoMeta = tipoNatureza.equals("R") ? RECEITA : DESPESA;
				}
				buildAtributosMeta(nodeMeta, dtReferencia, vlrPrevistoReceita, vlrRealizadoReceita, vlrPrevistoDespesa,
						vlrRealizadoDespesa);
			}

			// Hierarchical pivots also get monthly percentages against the root. These run after
			// buildSomaParent because the VALORPERC columns hold "x%" strings that the summing
			// step would try to cast to BigDecimal.
			if (ehEntidadeHierarquica()) {
				buildSomaParent(tree.getRoot());
				buildPercentualTotalAnual(tree.getRoot(), tree.getRoot());
				return tree.getRoot();
			}
			buildSomaParent(nodesNaoHierarquicos);
			return nodesNaoHierarquicos;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Writes one month's planned, realized and difference values under keys suffixed with the
	 * month. Example for an expense natureza in March with PREVDESP 100, REALDESP 80 and REALREC
	 * 10: VALORPREV_03=100, VALORREAL_03=80-10=70 and VALORDIF_03=80-100=-20, since the difference
	 * uses the gross realized expense. A later row for the same month overwrites these keys.
	 */
	private void buildAtributosMeta(Node nodeMeta, Timestamp dtReferencia, BigDecimal vlrPrevistoReceita,
			BigDecimal vlrRealizadoReceita, BigDecimal vlrPrevistoDespesa, BigDecimal vlrRealizadoDespesa) {
		if (tipoMeta == DESPESA) {
			nodeMeta.atributos.put("VALORPREV_" + sdt.format(dtReferencia),
					BigDecimalUtil.getValueOrZero(vlrPrevistoDespesa));
			if (utilizaTipoNatureza()) {
				nodeMeta.atributos.put("VALORREAL_" + sdt.format(dtReferencia),
						BigDecimalUtil.getValueOrZero(vlrRealizadoDespesa)
								.subtract(BigDecimalUtil.getValueOrZero(vlrRealizadoReceita)));
			} else {
				nodeMeta.atributos.put("VALORREAL_" + sdt.format(dtReferencia),
						BigDecimalUtil.getValueOrZero(vlrRealizadoDespesa));
			}
			nodeMeta.atributos.put("VALORDIF_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrRealizadoDespesa)
					.subtract(BigDecimalUtil.getValueOrZero(vlrPrevistoDespesa)));
		} else {
			nodeMeta.atributos.put("VALORPREV_" + sdt.format(dtReferencia),
					BigDecimalUtil.getValueOrZero(vlrPrevistoReceita));
			if (utilizaTipoNatureza()) {
				nodeMeta.atributos.put("VALORREAL_" + sdt.format(dtReferencia),
						BigDecimalUtil.getValueOrZero(vlrRealizadoReceita
								.subtract(BigDecimalUtil.getValueOrZero(vlrRealizadoDespesa))));
			} else {
				nodeMeta.atributos.put("VALORREAL_" + sdt.format(dtReferencia),
						BigDecimalUtil.getValueOrZero(vlrRealizadoReceita));
			}
			nodeMeta.atributos.put("VALORDIF_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrRealizadoReceita)
					.subtract(BigDecimalUtil.getValueOrZero(vlrPrevistoReceita)));
		}
	}

	/**
	 * Chooses the pivot entity's query by entity name; each returns CODIGO, CODPAI and DESCRICAO,
	 * plus ANALITICO for hierarchical tables and TIPONATUREZA for natureza tables, the columns
	 * montaArvore reads.
	 */
	private void buildTree(String tipo, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.setMaxRows(-1);

		// Hierarchical queries sort by code, because montaArvore links a child to a parent only if
		// that parent was read earlier.
		if (tipo.equals("Natureza")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODNAT AS CODIGO, ");
			sql.appendSql("		CODNATPAI AS CODPAI, ");
			sql.appendSql("		DESCRNAT AS DESCRICAO, ");
			sql.appendSql("		TIPNAT AS TIPONATUREZA,");
			sql.appendSql("		ANALITICA AS ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TGFNAT");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODNAT <> 0");
			sql.appendSql("	ORDER BY CODIGO");
		} else if (tipo.equals("CentroResultado")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODCENCUS AS CODIGO, ");
			sql.appendSql("		CODCENCUSPAI AS CODPAI, ");
			sql.appendSql("		DESCRCENCUS AS DESCRICAO,  ");
			sql.appendSql("		ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSICUS");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODCENCUS <> 0");
			sql.appendSql("	ORDER BY CODIGO");
		} else if (tipo.equals("Perfil")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODTIPPARC AS CODIGO, ");
			sql.appendSql("		CODTIPPARCPAI AS CODPAI, ");
			sql.appendSql("		DESCRTIPPARC AS DESCRICAO,  ");
			sql.appendSql("		ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TGFTPP");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODTIPPARC <> 0");
			sql.appendSql("	ORDER BY CODIGO");
		} else if (tipo.equals("GrupoNaturezas")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODGRUPONAT AS CODIGO, ");
			sql.appendSql("		CODGRUPONATPAI AS CODPAI, ");
			sql.appendSql("		DESCRGRUPONAT AS DESCRICAO,  ");
			sql.appendSql("		TIPNAT AS TIPONATUREZA, ");
			sql.appendSql("		ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TGFGNT");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODGRUPONAT <> 0");
			sql.appendSql("	ORDER BY CODIGO");
		} else if (tipo.equals("Empresa")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODEMP AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		NOMEFANTASIA AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSIEMP");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODEMP <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		} else if (tipo.equals("Parceiro")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODPARC AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		NOMEPARC AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TGFPAR");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODPARC <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		} else if (tipo.equals("Projeto")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODPROJ AS CODIGO, ");
			sql.appendSql("		CODPROJPAI AS CODPAI, ");
			sql.appendSql("		IDENTIFICACAO AS DESCRICAO,  ");
			sql.appendSql("		ANALITICO");
			sql.appendSql("	FROM ");
			sql.appendSql("		TCSPRJ");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODPROJ <> 0");
			sql.appendSql("	ORDER BY CODIGO");
		} else if (tipo.equals("UnidadeFederativa")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODUF AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		DESCRICAO AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSIUFS");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODUF <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		} else if (tipo.equals("Cidade")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODCID AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		NOMECID AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSICID");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODCID <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		} else if (tipo.equals("Pais")) {
			sql.appendSql("	SELECT ");
			sql.appendSql("		CODPAIS AS CODIGO, ");
			sql.appendSql("		-999999999 AS CODPAI, ");
			sql.appendSql("		DESCRICAO AS DESCRICAO  ");
			sql.appendSql("	FROM ");
			sql.appendSql("		TSIPAI");
			sql.appendSql("	WHERE ");
			sql.appendSql("		CODPAIS <> 0");
			sql.appendSql("	ORDER BY DESCRICAO");
		}
		tree.montaArvore(sql, labelPivot, entidadePivot, ehEntidadeHierarquica());
	}

	/**
	 * Derives the percentage column from the month suffix: VALORPREV_03 gives VALORPERC03.
	 * Example: child 250 against root 1000 gives 250*100/1000 = 25.00, stored as "25.00%".
	 */
	private void addPercentual(String nameMonthMeta, Node nodePivot, Node nodeMeta) {
		// ignora colunas nao somaveis e as proprias colunas de percentual
		if (!camposNaoSomaveis.contains(nameMonthMeta) && !nameMonthMeta.startsWith("VALORPERC")) {
			String month = nameMonthMeta.substring(nameMonthMeta.indexOf("_") + 1, nameMonthMeta.length());
			String colunaPercentualName = "VALORPERC" + month;

			BigDecimal monthValueFilho = BigDecimalUtil.getValueOrZero((BigDecimal) nodeMeta.atributos.get(nameMonthMeta));
			BigDecimal monthValuePivot = BigDecimalUtil
					.getValueOrZero((BigDecimal) nodePivot.atributos.get(nameMonthMeta));

			// se for zero nao calcula
			if (monthValuePivot.intValue() == 0 || monthValueFilho.intValue() == 0) {
				return;
			}

			// o no raiz (pivot) recebe 100% no percentual
			if (nodeMeta.atributos.get("codigo").equals("-999999999")) {
				nodeMeta.atributos.put(colunaPercentualName, "100%");
				return;
			}

			BigDecimal percentual = monthValueFilho.multiply(new BigDecimal("100")).divide(monthValuePivot, 2,
					RoundingMode.HALF_UP);
			nodeMeta.atributos.put(colunaPercentualName, percentual + "%");
		}
	}

	/**
	 * nodePivot stays the tree root through the whole recursion, so every node's month value is
	 * compared with the root's total for the same key. Percentages are written into the same map
	 * being iterated, which ConcurrentHashMap iterators tolerate.
	 */
	private void buildPercentualTotalAnual(Node nodePivot, Node nodeMeta) {

		// calculo do percentual meses
		Iterator<String> itePai = nodeMeta.atributos.keySet().iterator();
		while (itePai.hasNext()) {
			String nameMonthMeta = itePai.next();
			addPercentual(nameMonthMeta, nodePivot, nodeMeta);
		}

		// Handles each child's own columns here and recurses only into children that have children
		// of their own, so leaves are processed once from their parent.
		if (nodeMeta.filhos.size() > 0) {
			Iterator<Node> ite = nodeMeta.filhos.iterator();

			while (ite.hasNext()) {
				Node nodeFilho = ite.next();

				Iterator<String> iteFilho = nodeFilho.atributos.keySet().iterator();
				while (iteFilho.hasNext()) {
					String nameMonthMeta = iteFilho.next();
					addPercentual(nameMonthMeta, nodePivot, nodeFilho);
				}
				if (nodeFilho.filhos.size() > 0) {
					buildPercentualTotalAnual(nodePivot, nodeFilho);
				}
			}
		}
	}

	/**
	 * Post-order roll-up: each child is summed first, so its monthly values and VALORTOTAL fields
	 * are complete before the parent adds them. Leaves get their totals from totalizarMeta. The
	 * parent's own monthly values are the starting point, so goal rows on a parent are kept and
	 * children are added to them.
	 */
	private void buildSomaParent(Node nodeMeta) throws Exception {
		if (nodeMeta.filhos.size() != 0) {

			BigDecimal valorTotalPrevisto = BigDecimal.ZERO;
			BigDecimal valorTotalRealizado = BigDecimal.ZERO;
			Iterator<Node> ite = nodeMeta.filhos.iterator();
			while (ite.hasNext()) {
				Node nodeFilho = ite.next();
				buildSomaParent(nodeFilho);
				boolean ehReceita = nodeFilho.atributos.get("tipoNatureza") != null
						&& nodeFilho.atributos.get("tipoNatureza").equals("R") ? true : false;
				boolean utilizatipNat = utilizaTipoNatureza();

				Iterator<String> iteFilho = nodeFilho.atributos.keySet().iterator();

				while (iteFilho.hasNext()) {
					String nameMonthMeta = iteFilho.next();
					if (!camposNaoSomaveis.contains(nameMonthMeta)) {
						BigDecimal monthValueFilho = BigDecimalUtil
								.getValueOrZero((BigDecimal) nodeFilho.atributos.get(nameMonthMeta));
						BigDecimal monthValue = BigDecimalUtil
								.getValueOrZero((BigDecimal) nodeMeta.atributos.get(nameMonthMeta));
						BigDecimal soma = BigDecimal.ZERO;
						// For natureza pivots a revenue child or a synthetic child (analitico "N")
						// is added and an analytic expense child is subtracted. Example: revenue
						// leaf 1000 and expense leaf 300 under one parent give 700 for that month.
						if (utilizatipNat) {
							if (ehReceita || nodeFilho.atributos.get("analitico").equals("N")) {
								soma = monthValue.add(monthValueFilho);
							} else {
								soma = monthValue.subtract(monthValueFilho);
							}
						} else {
							soma = monthValue.add(monthValueFilho);
						}
						nodeMeta.atributos.put(nameMonthMeta, soma);
					}
				}
				if (utilizatipNat) {
					if (ehReceita || nodeFilho.atributos.get("analitico").equals("N")) {
						valorTotalPrevisto = valorTotalPrevisto
								.add(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALPREVISTO")));
						valorTotalRealizado = valorTotalRealizado
								.add(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALREALIZADO")));
					} else {
						valorTotalPrevisto = valorTotalPrevisto
								.subtract(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALPREVISTO")));
						valorTotalRealizado = valorTotalRealizado
								.subtract(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALREALIZADO")));
					}
				} else {
					valorTotalPrevisto = valorTotalPrevisto
							.add(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALPREVISTO")));
					valorTotalRealizado = valorTotalRealizado
							.add(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALREALIZADO")));
				}
			}

			// Parent totals come only from the children's totals, not from the parent's own
			// monthly keys. Example: planned 200 and realized 250 give a difference of 50 and a
			// percentage of 50*100/200 = 25.00%.
			BigDecimal diferenca = valorTotalRealizado.subtract(valorTotalPrevisto);
			nodeMeta.atributos.put("VALORTOTALPREVISTO", valorTotalPrevisto);
			nodeMeta.atributos.put("VALORTOTALDIFANUAL", diferenca);
			nodeMeta.atributos.put("VALORTOTALREALIZADO", valorTotalRealizado);

			// Tests for a non-zero integer part, so a planned total with magnitude below 1 gets no
			// percentage and the division never sees zero.
			if (valorTotalPrevisto.intValue() > 0 || valorTotalPrevisto.intValue() < 0) {
				nodeMeta.atributos.put("VALORTOTALDIFPERCANUAL",
						(diferenca.multiply(new BigDecimal(100)).divide(valorTotalPrevisto, 2, RoundingMode.HALF_UP)) + "%");
			}

			// Runs after the parent total is known and stores each child's share of the parent's
			// planned total, e.g. 300 of 1200 gives "25.00%".
			Iterator<Node> ite1 = nodeMeta.filhos.iterator();
			while (ite1.hasNext()) {
				Node nodeFilho = ite1.next();

				BigDecimal valorTotalPrevistoFilho = BigDecimalUtil
						.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALPREVISTO"));
				if (valorTotalPrevistoFilho.intValue() == 0 || valorTotalPrevisto.intValue() == 0) {
					continue;
				}
				BigDecimal percentualPrevistoFilho = (valorTotalPrevistoFilho.multiply(new BigDecimal(100))
						.divide(valorTotalPrevisto, 2, RoundingMode.HALF_UP));

				nodeFilho.atributos.put("VALORPERCENTUALANUAL", percentualPrevistoFilho + "%");
			}
			if ((valorTotalPrevisto.intValue() > 0 || valorTotalPrevisto.intValue() < 0)
					&& nodeMeta.atributos.get("codigo").equals("-999999999")) {
				nodeMeta.atributos.put("VALORPERCENTUALANUAL", "100%");
			}
		} else {
			totalizarMeta(nodeMeta);
		}

	}

	/**
	 * Sums a leaf's VALORPREV_ and VALORREAL_ keys into annual totals; VALORDIF_ keys are not
	 * summed. Totals are written only when their integer part is non-zero, so a leaf without goal
	 * rows gets none and a parent reading it sees zero through getValueOrZero. The VALORTOTAL keys
	 * it writes are in camposNaoSomaveis, so they are not summed back in during the same loop.
	 */
	public void totalizarMeta(Node nodeMeta) {
		BigDecimal valorTotalPrevisto = BigDecimal.ZERO;
		BigDecimal valorTotalRealizado = BigDecimal.ZERO;

		Iterator<String> ite = nodeMeta.atributos.keySet().iterator();

		while (ite.hasNext()) {
			String nameMonthMeta = ite.next();
			if (!camposNaoSomaveis.contains(nameMonthMeta)) {

				BigDecimal monthValue = BigDecimalUtil.getValueOrZero((BigDecimal) nodeMeta.atributos.get(nameMonthMeta));
				boolean ehColunaPrevisao = nameMonthMeta.startsWith("VALORPREV");
				boolean ehColunaRealizado = nameMonthMeta.startsWith("VALORREAL");

				if (ehColunaPrevisao) {
					valorTotalPrevisto = valorTotalPrevisto.add(monthValue);
				} else if (ehColunaRealizado) {
					valorTotalRealizado = valorTotalRealizado.add(monthValue);
				}
			}
			BigDecimal diferenca = valorTotalRealizado.subtract(valorTotalPrevisto);
			if (valorTotalPrevisto.intValue() > 0 || valorTotalPrevisto.intValue() < 0) {
				nodeMeta.atributos.put("VALORTOTALPREVISTO", valorTotalPrevisto);
				nodeMeta.atributos.put("VALORTOTALDIFANUAL", diferenca);
			}
			if (valorTotalRealizado.intValue() > 0 || valorTotalRealizado.intValue() < 0) {
				nodeMeta.atributos.put("VALORTOTALREALIZADO", valorTotalRealizado);
			}
			if (valorTotalPrevisto.intValue() > 0 || valorTotalPrevisto.intValue() < 0) {
				nodeMeta.atributos.put("VALORTOTALDIFPERCANUAL",
						(diferenca.multiply(new BigDecimal(100)).divide(valorTotalPrevisto, 2, RoundingMode.HALF_UP)) + "%");
			}
		}
	}

	/**
	 * Uses its own session, independent of any helper instance. codMeta is always a condition;
	 * nuImport, dtIni and dtFim add a condition only when not empty. Parameters are positional, so
	 * each addParameter must follow its appendSql in the same order. No matching rows yields an
	 * empty logList element.
	 */
	public static Element getLogImportacao(BigDecimal codMeta, BigDecimal nuImport, Timestamp dtIni, Timestamp dtFim)
			throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsLog = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queLog = new NativeSql(jdbc);
			queLog.appendSql("SELECT LOG.NUIMPORT, LOG.NROLINHA, LOG.ERRO, IPO.DTPROC ");
			queLog.appendSql("FROM TGFIPOLOG LOG ");
			queLog.appendSql("INNER JOIN TGFIPO IPO ON (LOG.NUIMPORT = IPO.NUIMPORT) ");
			queLog.appendSql("WHERE IPO.CODMETA = ? ");
			queLog.addParameter(codMeta);

			if (!StringUtils.isEmpty(nuImport)) {
				queLog.appendSql("AND IPO.NUIMPORT = ? ");
				queLog.addParameter(nuImport);
			}

			if (!StringUtils.isEmpty(dtIni)) {
				// The date bounds are compared against onlyDate(DTPROC), so an end date includes
				// the whole of that day.
				queLog.appendSql("AND onlyDate(IPO.DTPROC) >= ? ");
				queLog.addParameter(dtIni);
			}

			if (!StringUtils.isEmpty(dtFim)) {
				queLog.appendSql("AND onlyDate(IPO.DTPROC) <= ? ");
				queLog.addParameter(dtFim);
			}

			rsLog = queLog.executeQuery();

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			Element logListElem = new Element("logList");

			// Each row becomes a log element with nuImport, nroLinha, erro and dtProc attributes,
			// with dtProc formatted as day/month/year and time.
			while (rsLog.next()) {
				Element logElem = new Element("log");
				logElem.setAttribute("nuImport", rsLog.getString(1));
				logElem.setAttribute("nroLinha", rsLog.getString(2));
				logElem.setAttribute("erro", rsLog.getString(3));
				logElem.setAttribute("dtProc", sdf.format(rsLog.getTimestamp(4)));
				logListElem.addContent(logElem);
			}

			return logListElem;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			if (rsLog != null)
				rsLog.close();
		}
	}

	/**
	 * Fields are package-private and read directly by buildArvoreMetas; every code except codMeta
	 * and anoPlanejamento becomes a filter on TGMMET unless it is the pivot's column.
	 */
	public static class Filtro {
		BigDecimal codMeta;
		BigDecimal codParc;
		BigDecimal codProj;
		BigDecimal codNat;
		BigDecimal codCr;
		BigDecimal codUf;
		BigDecimal codCidade;
		BigDecimal codPais;
		BigDecimal codPerfil;
		BigDecimal codGrupoNat;
		BigDecimal codEmp;
		BigDecimal anoPlanejamento;

		public Filtro(BigDecimal codMeta, BigDecimal codParc, BigDecimal codProj, BigDecimal codNat, BigDecimal codCr,
				BigDecimal codUf, BigDecimal codCidade, BigDecimal codPais, BigDecimal codPerfil,
				BigDecimal codGrupoNat, BigDecimal codEmp, BigDecimal anoPlanejamento) {
			super();
			this.codMeta = codMeta;
			this.codParc = codParc;
			this.codProj = codProj;
			this.codNat = codNat;
			this.codCr = codCr;
			this.codUf = codUf;
			this.codCidade = codCidade;
			this.codPais = codPais;
			this.codPerfil = codPerfil;
			this.codGrupoNat = codGrupoNat;
			this.codEmp = codEmp;
			this.anoPlanejamento = anoPlanejamento;
		}
	}

	/**
	 * One entry of listaPivotsDisponiveis: a display label, the entity name that drives buildTree
	 * and the hierarchy rules, and the TGMMET column holding the pivot code.
	 */
	public static class Pivot {
		public String label;
		public String entityName;
		public String fieldNameTGMMET;
		public String tableName;

		public Pivot(String label, String entityName, String fieldNameTGMMET, String tableName) {
			this.label = label;
			this.entityName = entityName;
			this.fieldNameTGMMET = fieldNameTGMMET;
			this.tableName = tableName;
		}
	}

	/**
	 * Holds every loaded node indexed by code, for lookup by goal rows, plus a synthetic root that
	 * buildArvoreMetas returns for hierarchical pivots.
	 */
	public static class Tree {
		Map<BigDecimal, Node> allNodes;
		Node root;

		public Tree() {
			this.allNodes = new HashMap<>();
			this.root = new Node();
		}

		/**
		 * First pass creates a node per row and links it to its parent when the parent code is
		 * positive; the parent must already be in allNodes, which the code ordering in buildTree
		 * provides. Second pass attaches every node with a negative parent code, such as the flat
		 * entities' -999999999, to the root.
		 */
		private void montaArvore(NativeSql sql, String labelPivot, String entityName, boolean ehEntidadeHierarquica)
				throws Exception {
			ResultSet rset = sql.executeQuery();

			root.atributos.put("codigo", "-999999999");
			root.atributos.put("descricao", labelPivot);
			while (rset.next()) {

				BigDecimal codigo = rset.getBigDecimal("CODIGO");
				BigDecimal codigoPai = rset.getBigDecimal("CODPAI");
				String descricao = rset.getString("DESCRICAO");
				String analitico = "";

				if (ehEntidadeHierarquica) {
					analitico = rset.getString("ANALITICO");
				}

				Node node = new Node();
				node.atributos.put("codigo", codigo);
				node.atributos.put("descricao", descricao);
				node.atributos.put("codigoPai", codigoPai);
				// analitico stays empty for flat entities and is not stored then;
				// ConcurrentHashMap rejects null values, which is also why a null TIPONATUREZA is
				// replaced by an empty string below.
				if (StringUtils.getEmptyAsNull(analitico) != null) {
					node.atributos.put("analitico", analitico);
				}

				if (entityName.equals("GrupoNaturezas") || entityName.equals("Natureza")) {
					node.atributos.put("tipoNatureza", rset.getString("TIPONATUREZA") == null ? "" : rset.getString("TIPONATUREZA"));
				}
				allNodes.put(codigo, node);
				if (codigoPai.intValue() > 0) {
					Node nodePai = allNodes.get(codigoPai);
					nodePai.addFilho(node);
				}
			}
			Iterator<Node> ite = allNodes.values().iterator();
			while (ite.hasNext()) {
				Node node = ite.next();
				BigDecimal codPai = (BigDecimal) node.atributos.get("codigoPai");
				if (codPai.intValue() < 0) {
					root.addFilho(node);
				}
			}

			// For natureza tables the root is registered under the sentinel code so getNode can
			// return it, and leaves without a nature type are pruned. Pruned nodes stay in
			// allNodes, so goal rows can still reach them, but they are no longer under the root.
			if (entityName.equals("GrupoNaturezas") || entityName.equals("Natureza")) {
				allNodes.put(new BigDecimal(-999999999), root);
				removerAnaliticosSemTipoNatureza(root);
			}
		}

		public Node getNode(BigDecimal codigo) throws Exception {
			return allNodes.get(codigo);
		}

		public Node getRoot() {
			return root;
		}

		/**
		 * Depth-first pruning: a leaf whose tipoNatureza is empty is removed, and a parent whose
		 * children were all removed is removed too. Example: a group whose two leaves both lack a
		 * type loses both leaves and is then removed itself. Removal goes through the iterator so
		 * the loop over the ArrayList continues.
		 */
		public void removerAnaliticosSemTipoNatureza(Node node) throws Exception {
			Iterator<Node> ite = node.filhos.iterator();
			while (ite.hasNext()) {
				Node filho = ite.next();
				if (filho.filhos.size() > 0) {
					removerAnaliticosSemTipoNatureza(filho);
					if(filho.filhos.isEmpty())
						ite.remove();
				} else {
					if (StringUtils.getEmptyAsNull(filho.atributos.get("tipoNatureza").toString()) == null) {
						ite.remove();
					}
				}
			}
		}
	}

	/**
	 * atributos mixes types: codigo is a String on synthetic roots and a BigDecimal on loaded
	 * nodes, amounts are BigDecimal, and percentages are strings ending in "%".
	 */
	public static class Node {
		private Map<String, Object> atributos;
		private Collection<Node> filhos;

		public Node() {
			this.filhos = new ArrayList<>();
			// A ConcurrentHashMap lets totalizarMeta and addPercentual put new keys while
			// iterating the same map without a ConcurrentModificationException; it also rejects
			// null values, so every put must pass a non-null value.
			this.atributos = new ConcurrentHashMap<>();
		}

		public void addFilho(Node filho) {
			this.filhos.add(filho);
		}
	}

	/**
	 * Holds one import error: the line number and its message.
	 */
	public static class LogErro {
		public BigDecimal nroLinha;
		public String descricao;

		public LogErro(BigDecimal nroLinha, String descricao) {
			this.nroLinha = nroLinha;
			this.descricao = descricao;
		}
	}

}
