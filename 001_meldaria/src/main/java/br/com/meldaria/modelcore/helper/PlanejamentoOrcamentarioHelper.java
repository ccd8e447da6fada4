/*
 * Builds a tree of planned and realized revenue and expense values for one goal and year, pivoted
 * on one dimension such as nature, cost center or company. The constructor resolves the pivot from
 * listaPivotsDisponiveis. buildArvoreMetas loads every member of the pivot entity into a Tree,
 * reads the TGMMET rows that match the filter, and writes monthly VALORPREV_, VALORREAL_ and
 * VALORDIF_ values onto the matching nodes. It then rolls the values up: buildSomaParent sums
 * children into parents and computes annual totals and shares, and for hierarchical pivots
 * buildPercentualTotalAnual adds monthly shares relative to the root. All results live in each
 * Node's atributos map, keyed by attribute name, and a separate static method returns import error
 * logs as a JDOM element.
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

/**
 * An instance is meant for one build at a time: buildArvoreMetas replaces tree and metas on each
 * call, and it may overwrite tipoMeta while it reads rows.
 */
public class PlanejamentoOrcamentarioHelper {

	private static final int PREVISTO = 0;
	private static final int PREVISTOXREALIZADO = 1;
	/**
	 * tipoMeta is only compared with DESPESA, so any value other than 1 takes the receita branch
	 * in buildAtributosMeta.
	 */
	private static final int RECEITA = 0;
	private static final int DESPESA = 1;
	
	/**
	 * Keyed by the pivot name that callers pass to the constructor. Each Pivot gives the display
	 * label, the entity name that selects the tree query in buildTree, and the TGMMET column that
	 * holds the pivot code.
	 */
	public static LinkedHashMap<String, Pivot> listaPivotsDisponiveis = new LinkedHashMap<String, Pivot>();
	
	/**
	 * Formats a reference date as a two-digit month, so a row dated in March produces keys such as
	 * VALORPREV_03.
	 */
	private static SimpleDateFormat sdt = new SimpleDateFormat("MM");
	private EntityFacade dwfEntityFacade;
	private Filtro filtro;
	/**
	 * Maps each pivot code already seen in the current build to its tree node, so repeated rows
	 * skip the tree lookup.
	 */
	private Map<BigDecimal, Node> metas;
	private String entidadePivot;
	private String fieldNamePivotMet;
	private Tree tree;
	/**
	 * Starts as the constructor's tipoMovimento, but for Natureza and GrupoNaturezas pivots it is
	 * reset on each row from that node's tipoNatureza.
	 */
	private int tipoMeta;
	private String labelPivot;
	/**
	 * Entity names whose tree follows parent codes; for all other entities the result is a flat
	 * list under a synthetic node.
	 */
	private static Set<String> entidadesHierarquicas;
	/**
	 * Maps short header codes to TGMMET column names.
	 */
	public static Map<String, String> camposHeaderBD;
	public static Map<BigDecimal, String> cacheTipNatPorNatureza;
	/**
	 * Attribute keys that hold labels, codes or already computed totals and percentages; the
	 * roll-up and totalizing loops skip them, so only the monthly numeric columns are summed.
	 */
	private static Set<String> camposNaoSomaveis;
	
	static {
		listaPivotsDisponiveis.put("EMPRESA", new Pivot("Empresa", "Empresa", "CODEMP", "TSIEMP"));
		listaPivotsDisponiveis.put("CODPARC", new Pivot("Parceiro", "Parceiro", "CODPARC", "TGFPAR"));
		listaPivotsDisponiveis.put("PROJETO", new Pivot("Projeto", "Projeto", "CODPROJ", "TCSPRJ"));
		listaPivotsDisponiveis.put("NATUREZA", new Pivot("Natureza",  "Natureza", "CODNAT", "TGFNAT"));
		listaPivotsDisponiveis.put("CENTRORESULTADO", new Pivot("Centro de Resultado", "CentroResultado", "CODCENCUS", "TSICUS"));
		listaPivotsDisponiveis.put("UF", new Pivot("Estado (UF)", "UnidadeFederativa", "CODUF", "TSIUFS"));
		listaPivotsDisponiveis.put("CIDADE", new Pivot("Cidade", "Cidade", "CODCID", "TSICID"));
		listaPivotsDisponiveis.put("PAIS", new Pivot("País", "Pais", "CODPAIS", "TSIPAI"));
		listaPivotsDisponiveis.put("PERFIL", new Pivot("Perfil Principal", "Perfil", "CODTIPPARC", "TGFTPP"));
		listaPivotsDisponiveis.put("GRUPONAT", new Pivot("Grupo de Naturezas", "GrupoNaturezas", "CODGRUPONAT", "TGFGNT"));

		entidadesHierarquicas = new HashSet<String>();
		entidadesHierarquicas.add("Natureza");
		entidadesHierarquicas.add("CentroResultado");
		entidadesHierarquicas.add("GrupoNaturezas");
		entidadesHierarquicas.add("Perfil");
		entidadesHierarquicas.add("Projeto");
		
		camposNaoSomaveis = new HashSet<String>();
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
		
		cacheTipNatPorNatureza = new HashMap<BigDecimal, String>();

	}

	/**
	 * Leaves every field null; buildArvoreMetas needs the facade, pivot and filter that only the
	 * three-argument constructor sets.
	 */
	public PlanejamentoOrcamentarioHelper() {
	}

	/**
	 * fieldNamePivot must be a key of listaPivotsDisponiveis; an unknown key makes pivot null, and
	 * the first field read then throws NullPointerException.
	 */
	public PlanejamentoOrcamentarioHelper(String fieldNamePivot, Filtro filtro, int tipoMovimento) {
		Pivot pivot = listaPivotsDisponiveis.get(fieldNamePivot);
		
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.tipoMeta = tipoMovimento;
		this.entidadePivot = pivot.entityName;
		this.fieldNamePivotMet = pivot.fieldNameTGMMET;
		this.filtro = filtro;
		this.labelPivot = pivot.label;
	}

	public boolean ehEntidadeHierarquica() {
		return entidadesHierarquicas.contains(entidadePivot);
	}
	
	/**
	 * True for the two pivots whose nodes carry tipoNatureza. These switch the roll-up to a signed
	 * mode in which analytic non-receita children are subtracted.
	 */
	public boolean utilizaTipoNatureza(){
		return  (entidadePivot.equals("GrupoNaturezas") || entidadePivot.equals("Natureza")) ;
	}

	/**
	 * Runs the whole build in order: the metas query, the full pivot tree, monthly values per
	 * node, then the roll-up. It returns the tree root for hierarchical pivots, or a synthetic
	 * node whose children are only the pivot members that have rows. The JDBC session is closed in
	 * the finally block.
	 */
	public Node buildArvoreMetas() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			this.tree = new Tree();
			this.metas = new HashMap<BigDecimal, Node>();

			NativeSql queMetas = new NativeSql(jdbc);

			/* query */
			queMetas.appendSql(" SELECT");
			queMetas.appendSql("\tMET. " + this.fieldNamePivotMet + ", ");
			queMetas.appendSql("\tMET.REALDESP, ");
			queMetas.appendSql("\tMET.REALREC, ");
			queMetas.appendSql("\tMET.PREVDESP, ");
			queMetas.appendSql("\tMET.PREVREC, ");
			queMetas.appendSql("\tMET.DTREF ");

			queMetas.appendSql(" FROM  ");
			queMetas.appendSql("\tTGMMET MET ");

			queMetas.appendSql(" WHERE ");
			queMetas.appendSql("\t\tCODMETA = :CODMETA");
			// Rows with pivot code 0 are excluded, which matches the tree queries; those also
			// leave out code 0.
			queMetas.appendSql("\t\tAND " + this.fieldNamePivotMet + " <> 0");

			// Every dimension except the pivot is fixed to its filter value, so the rows differ
			// only by pivot code and month. For example, pivot CODNAT leaves CODNAT free and binds
			// the other nine columns.
			if (!"CODPARC".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODPARC = :CODPARC");
				queMetas.setNamedParameter("CODPARC", this.filtro.codParc);
			}

			if (!"CODPROJ".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODPROJ = :CODPROJ");
				queMetas.setNamedParameter("CODPROJ", this.filtro.codProj);
			}

			if (!"CODEMP".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODEMP = :CODEMP");
				queMetas.setNamedParameter("CODEMP", this.filtro.codEmp);
			}

			if (!"CODNAT".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODNAT = :CODNAT");
				queMetas.setNamedParameter("CODNAT", this.filtro.codNat);
			}

			if (!"CODUF".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODUF = :CODUF");
				queMetas.setNamedParameter("CODUF", this.filtro.codUf);
			}

			if (!"CODCENCUS".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODCENCUS = :CODCENCUS");
				queMetas.setNamedParameter("CODCENCUS", this.filtro.codCr);
			}

			if (!"CODCID".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODCID = :CODCID");
				queMetas.setNamedParameter("CODCID", this.filtro.codCidade);
			}

			if (!"CODPAIS".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODPAIS = :CODPAIS");
				queMetas.setNamedParameter("CODPAIS", this.filtro.codPais);
			}

			if (!"CODTIPPARC".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODTIPPARC = :CODTIPPARC");
				queMetas.setNamedParameter("CODTIPPARC", this.filtro.codPerfil);
			}

			if (!"CODGRUPONAT".equals(this.fieldNamePivotMet)) {
				queMetas.appendSql(" AND\tCODGRUPONAT = :CODGRUPONAT");
				queMetas.setNamedParameter("CODGRUPONAT", this.filtro.codGrupoNat);
			}

			// The year range is written as literal dd/MM/yyyy strings, so anoPlanejamento must be
			// non-null. For a year Y the rows must have DTREF between '01/01/Y' and '31/12/Y'.
			queMetas.appendSql(" AND\tDTREF >= '01/01/" + this.filtro.anoPlanejamento.intValue() + "' AND DTREF <= '31/12/" + this.filtro.anoPlanejamento.intValue() + "'");			

			queMetas.setNamedParameter("CODMETA", this.filtro.codMeta);

			// The query runs before buildTree, but its rows are read only after the tree exists,
			// because each row looks up its node there.
			ResultSet rsQueMetas = queMetas.executeQuery();
			// Constroi estrutura Arvore
			buildTree(this.entidadePivot, jdbc);

			// The container for flat pivots. Its codigo is the same String marker as the root's,
			// so buildSomaParent gives it the 100% annual share.
			Node nodesNaoHierarquicos = new Node();
			nodesNaoHierarquicos.atributos.put("codigo", "-999999999");
			nodesNaoHierarquicos.atributos.put("descricao", this.labelPivot);

			// Adds each pivot member only once under the synthetic node, even when it has rows for
			// several months.
			Set<BigDecimal> nodesNaoHierarquicosAdicionados = new HashSet<BigDecimal>();

			// Recupera o resultado da query de metas e atribui somente os
			// resultados a arvore de metas
			while (rsQueMetas.next()) {
				BigDecimal chaveMeta = rsQueMetas.getBigDecimal(1);
				// Nodes come from the full tree, so each pivot code found in TGMMET is expected to
				// exist there; otherwise nodeMeta stays null and the next attribute access throws.
				// For nature pivots, nodes pruned from the tree stay in allNodes, so their rows
				// are still written, but those nodes cannot be reached from the root and never
				// enter the totals.
				Node nodeMeta = this.metas.get(chaveMeta);

				if (nodeMeta == null) {
					nodeMeta = this.tree.getNode(chaveMeta);
					this.metas.put(chaveMeta, nodeMeta);
				}

				// adiciona no nó "root" um filho para cada entidade não
				// hierarquica
				// relacionado com o pivot e traz somente os resultados

				if (!ehEntidadeHierarquica() && !nodesNaoHierarquicosAdicionados.contains(chaveMeta)) {
					nodesNaoHierarquicos.addFilho(nodeMeta);
					nodesNaoHierarquicosAdicionados.add(chaveMeta);
				}

				// totalizador mes a mes (ex.: VALORPREV_01)
				Timestamp dtReferencia = rsQueMetas.getTimestamp("DTREF");

				BigDecimal vlrPrevistoReceita = BigDecimalUtil.getValueOrZero(rsQueMetas.getBigDecimal("PREVREC"));
				BigDecimal vlrRealizadoReceita = BigDecimalUtil.getValueOrZero(rsQueMetas.getBigDecimal("REALREC"));
				BigDecimal vlrPrevistoDespesa = BigDecimalUtil.getValueOrZero(rsQueMetas.getBigDecimal("PREVDESP"));
				BigDecimal vlrRealizadoDespesa = BigDecimalUtil.getValueOrZero(rsQueMetas.getBigDecimal("REALDESP"));
				
				// A tipoNatureza of "R" selects the receita columns; any other value, including
				// the empty string, selects despesa.
				if(utilizaTipoNatureza()){
					String tipoNatureza = nodeMeta.atributos.get("tipoNatureza").toString();
					this.tipoMeta = (tipoNatureza.equals("R"))?RECEITA:DESPESA;	
				}

				// A later row for the same node and month overwrites the earlier monthly values
				// rather than adding to them.
				buildAtributosMeta(nodeMeta, dtReferencia, vlrPrevistoReceita, vlrRealizadoReceita, vlrPrevistoDespesa, vlrRealizadoDespesa);

			}

			// buildSomaParent must run before buildPercentualTotalAnual. The percentage pass
			// writes VALORPERCmm strings, which are not in camposNaoSomaveis, so the summing loop
			// would fail on their BigDecimal cast.
			if (ehEntidadeHierarquica()) {
				/*
				 * soma recursivamente os valores dos filhos em cada no da
				 * arvore e calcula os percentuais
				 */
				buildSomaParent(this.tree.getRoot());
				buildPercentualTotalAnual(this.tree.getRoot(), this.tree.getRoot());
				return this.tree.getRoot();

			} else {
				/*
				 * se não for hierarquica apenas retorno a lista metas com seus
				 * devidos valores
				 */
				buildSomaParent(nodesNaoHierarquicos);
				// Flat results get annual totals and shares but no monthly VALORPERC columns.
				return nodesNaoHierarquicos;
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Writes three monthly columns on the node, chosen by tipoMeta. Example: despesa on a Natureza
	 * pivot in March, with PREVDESP 100, REALDESP 80 and REALREC 10, gives VALORPREV_03 100,
	 * VALORREAL_03 70 and VALORDIF_03 -20. The difference uses the gross despesa, not the net
	 * realized value.
	 */
	private void buildAtributosMeta(Node nodeMeta, Timestamp dtReferencia, BigDecimal vlrPrevistoReceita, BigDecimal vlrRealizadoReceita,
			BigDecimal vlrPrevistoDespesa, BigDecimal vlrRealizadoDespesa) {
		
		if (this.tipoMeta == DESPESA) {
			nodeMeta.atributos.put("VALORPREV_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrPrevistoDespesa));

			if(utilizaTipoNatureza()){
				nodeMeta.atributos.put("VALORREAL_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrRealizadoDespesa).subtract(BigDecimalUtil.getValueOrZero(vlrRealizadoReceita)));
			}else{
				nodeMeta.atributos.put("VALORREAL_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrRealizadoDespesa));	
			}
			
			nodeMeta.atributos.put("VALORDIF_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrRealizadoDespesa).subtract(BigDecimalUtil.getValueOrZero(vlrPrevistoDespesa)));
		} else {
			// Mirrors the despesa branch with the roles swapped; on nature pivots the realized
			// value is REALREC minus REALDESP.
			nodeMeta.atributos.put("VALORPREV_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrPrevistoReceita));
			
			if(utilizaTipoNatureza()){
				nodeMeta.atributos.put("VALORREAL_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrRealizadoReceita.subtract(BigDecimalUtil.getValueOrZero(vlrRealizadoDespesa))));
			}else{
				nodeMeta.atributos.put("VALORREAL_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrRealizadoReceita));	
			}
			nodeMeta.atributos.put("VALORDIF_" + sdt.format(dtReferencia), BigDecimalUtil.getValueOrZero(vlrRealizadoReceita).subtract(BigDecimalUtil.getValueOrZero(vlrPrevistoReceita)));
		}

	}

	/**
	 * 
	 * @param tipo
	 * @param jdbc
	 * @throws Exception
	 */
	private void buildTree(String tipo, JdbcWrapper jdbc) throws Exception {

		// Chooses one query per entity name. Every query returns CODIGO, CODPAI and DESCRICAO; the
		// hierarchical queries add ANALITICO and the nature queries add TIPONATUREZA, and
		// montaArvore reads them by these aliases.
		NativeSql sql = new NativeSql(jdbc);
		sql.setMaxRows(-1);

		// Hierarchical queries sort by code because montaArvore attaches each row to a parent
		// found earlier in the result. A parent whose code sorts after its child's would not yet
		// be in allNodes.
		if (tipo.equals("Natureza")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODNAT AS CODIGO, ");
			sql.appendSql("\t\tCODNATPAI AS CODPAI, ");
			sql.appendSql("\t\tDESCRNAT AS DESCRICAO, ");
			sql.appendSql("\t\tTIPNAT AS TIPONATUREZA,");
			sql.appendSql("\t\tANALITICA AS ANALITICO");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTGFNAT");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODNAT <> 0");
			sql.appendSql("\tORDER BY CODIGO");

		} else if (tipo.equals("CentroResultado")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODCENCUS AS CODIGO, ");
			sql.appendSql("\t\tCODCENCUSPAI AS CODPAI, ");
			sql.appendSql("\t\tDESCRCENCUS AS DESCRICAO,  ");
			sql.appendSql("\t\tANALITICO");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTSICUS");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODCENCUS <> 0");
			sql.appendSql("\tORDER BY CODIGO");

		} else if (tipo.equals("Perfil")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODTIPPARC AS CODIGO, ");
			sql.appendSql("\t\tCODTIPPARCPAI AS CODPAI, ");
			sql.appendSql("\t\tDESCRTIPPARC AS DESCRICAO,  ");
			sql.appendSql("\t\tANALITICO");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTGFTPP");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODTIPPARC <> 0");
			sql.appendSql("\tORDER BY CODIGO");

		} else if (tipo.equals("GrupoNaturezas")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODGRUPONAT AS CODIGO, ");
			sql.appendSql("\t\tCODGRUPONATPAI AS CODPAI, ");
			sql.appendSql("\t\tDESCRGRUPONAT AS DESCRICAO,  ");
			sql.appendSql("\t\tTIPNAT AS TIPONATUREZA, ");
			sql.appendSql("\t\tANALITICO");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTGFGNT");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODGRUPONAT <> 0");
			sql.appendSql("\tORDER BY CODIGO");

		} else if (tipo.equals("Empresa")) {
			// Flat entities use the constant parent code -999999999. It is negative, so
			// montaArvore places every row directly under the root.
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODEMP AS CODIGO, ");
			sql.appendSql("\t\t-999999999 AS CODPAI, ");
			sql.appendSql("\t\tNOMEFANTASIA AS DESCRICAO  ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTSIEMP");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODEMP <> 0");
			sql.appendSql("\tORDER BY DESCRICAO");

		} else if (tipo.equals("Parceiro")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODPARC AS CODIGO, ");
			sql.appendSql("\t\t-999999999 AS CODPAI, ");
			sql.appendSql("\t\tNOMEPARC AS DESCRICAO  ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTGFPAR");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODPARC <> 0");
			sql.appendSql("\tORDER BY DESCRICAO");

		} else if (tipo.equals("Projeto")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODPROJ AS CODIGO, ");
			sql.appendSql("\t\tCODPROJPAI AS CODPAI, ");
			sql.appendSql("\t\tIDENTIFICACAO AS DESCRICAO,  ");
			sql.appendSql("\t\tANALITICO");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTCSPRJ");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODPROJ <> 0");
			sql.appendSql("\tORDER BY CODIGO");

		} else if (tipo.equals("UnidadeFederativa")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODUF AS CODIGO, ");
			sql.appendSql("\t\t-999999999 AS CODPAI, ");
			sql.appendSql("\t\tDESCRICAO AS DESCRICAO  ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTSIUFS");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODUF <> 0");
			sql.appendSql("\tORDER BY DESCRICAO");

		} else if (tipo.equals("Cidade")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODCID AS CODIGO, ");
			sql.appendSql("\t\t-999999999 AS CODPAI, ");
			sql.appendSql("\t\tNOMECID AS DESCRICAO  ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTSICID");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODCID <> 0");
			sql.appendSql("\tORDER BY DESCRICAO");

		} else if (tipo.equals("Pais")) {
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODPAIS AS CODIGO, ");
			sql.appendSql("\t\t-999999999 AS CODPAI, ");
			sql.appendSql("\t\tDESCRICAO AS DESCRICAO  ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTSIPAI");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODPAIS <> 0");
			sql.appendSql("\tORDER BY DESCRICAO");

		}

		// ehEntidadeHierarquica tells montaArvore whether to read ANALITICO, which only the
		// hierarchical queries select.
		this.tree.montaArvore(sql, this.labelPivot, this.entidadePivot, ehEntidadeHierarquica());

	}

	/**
	 * Sets VALORPERCmm on nodeMeta to its value for one monthly key divided by the same key on
	 * nodePivot. Example: VALORPREV_03 of 250 on the node and 1000 on the pivot gives VALORPERC03
	 * = "25.00%". The prev, real and dif keys of a month all write the same VALORPERCmm, and each
	 * call overwrites the one before.
	 */
	private void addPercentual(String nameMonthMeta, Node nodePivot, Node nodeMeta) {
		
		
		if(camposNaoSomaveis.contains(nameMonthMeta) || nameMonthMeta.startsWith("VALORPERC")){
			return;
		}
		
			// Takes the text after the first underscore, so VALORREAL_07 gives 07.
			String month = nameMonthMeta.substring(nameMonthMeta.indexOf("_") + 1, nameMonthMeta.length());
			String colunaPercentualName = "VALORPERC" + month;

			BigDecimal monthValueFilho = BigDecimalUtil.getValueOrZero((BigDecimal) nodeMeta.atributos.get(nameMonthMeta));
			BigDecimal monthValuePivot = BigDecimalUtil.getValueOrZero((BigDecimal) nodePivot.atributos.get(nameMonthMeta));
			
			// intValue truncates, so any value between -1 and 1, such as 0.5, counts as zero and
			// gets no percentage. This also prevents division by zero.
			if (monthValuePivot.intValue() == 0 || monthValueFilho.intValue() == 0) {
				return;
			}
			// Only the root and the synthetic node store codigo as this String; member nodes hold
			// a BigDecimal, so equals never matches them.
			if (nodeMeta.atributos.get("codigo").equals("-999999999")) {
				nodeMeta.atributos.put(colunaPercentualName, "100%");
			} else {
				// Scale 2 with HALF_UP rounding: 1 of 3 gives 33.33.
				BigDecimal percentual = monthValueFilho.multiply(new BigDecimal("100")).divide(monthValuePivot, 2, RoundingMode.HALF_UP);
				nodeMeta.atributos.put(colunaPercentualName, percentual + "%");
			}
		
	}

	/**
	 * Walks the tree and writes monthly shares relative to nodePivot. nodePivot stays the root in
	 * every recursive call, so a grandchild's share is of the root's total, not its parent's. A
	 * node with children is visited twice, once as a child and once as nodeMeta, and the second
	 * visit rewrites the same values.
	 */
	private void buildPercentualTotalAnual(Node nodePivot, Node nodeMeta) {
		
		// para colocar o percentual realizado no proprio nodo (o "Root" na primeira chamada)
		Iterator<String> itePai = nodeMeta.atributos.keySet().iterator();
		while (itePai.hasNext()) {
			String nameMonthMeta = itePai.next();
			addPercentual(nameMonthMeta, nodePivot, nodeMeta);
		}
		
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
	 * Post-order roll-up: each child is totaled before its values are merged into the parent, and
	 * a leaf goes to totalizarMeta. A parent's monthly columns build on top of any values of its
	 * own, while its annual totals come from its children alone.
	 */
	private void buildSomaParent(Node nodeMeta) throws Exception {
		if (nodeMeta.filhos.size() != 0) {

			BigDecimal valorTotalPrevisto = BigDecimal.ZERO;
			BigDecimal valorTotalRealizado = BigDecimal.ZERO;

			Iterator<Node> ite = nodeMeta.filhos.iterator();
			while (ite.hasNext()) {
				Node nodeFilho = ite.next();

				// Recursing first ensures the child's own sums and VALORTOTAL values exist before
				// they are read.
				buildSomaParent(nodeFilho);

				// ehReceita is false when tipoNatureza is missing or empty.
				boolean ehReceita = (nodeFilho.atributos.get("tipoNatureza") != null && nodeFilho.atributos.get("tipoNatureza").equals("R")) ;
				boolean utilizatipNat = utilizaTipoNatureza();
				
				Iterator<String> iteFilho = nodeFilho.atributos.keySet().iterator();
				while (iteFilho.hasNext()) {
					String nameMonthMeta = iteFilho.next();
					
					if(camposNaoSomaveis.contains(nameMonthMeta))continue;
					
						BigDecimal monthValueFilho = BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get(nameMonthMeta));
						BigDecimal monthValue = BigDecimalUtil.getValueOrZero((BigDecimal) nodeMeta.atributos.get(nameMonthMeta));

						BigDecimal soma = BigDecimal.ZERO;
						
						// In nature pivots, receita children and children with analitico "N" are
						// added, while analytic non-receita children are subtracted. Example: a
						// receita leaf with VALORREAL_01 of 500 and an analytic despesa leaf with
						// 200 leave a parent without its own values at 300. A non-receita child
						// without analitico throws here.
						if(utilizatipNat){
							if(ehReceita || nodeFilho.atributos.get("analitico").equals("N")){
								soma = monthValue.add(monthValueFilho);
							}else{
								soma = monthValue.subtract(monthValueFilho);
							}
						}else{
							soma = monthValue.add(monthValueFilho);
						}
						
						nodeMeta.atributos.put(nameMonthMeta, soma);
					}
					
				if(utilizatipNat){
					if(ehReceita || nodeFilho.atributos.get("analitico").equals("N")){
						valorTotalPrevisto = valorTotalPrevisto.add(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALPREVISTO")));
						valorTotalRealizado = valorTotalRealizado.add(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALREALIZADO")));
					}else{
						valorTotalPrevisto = valorTotalPrevisto.subtract(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALPREVISTO")));
						valorTotalRealizado = valorTotalRealizado.subtract(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALREALIZADO")));
					}
				}else{
					valorTotalPrevisto = valorTotalPrevisto.add(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALPREVISTO")));
					valorTotalRealizado = valorTotalRealizado.add(BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALREALIZADO")));	
				}
				
			}

			// Example: a planned total of 200 and a realized total of 150 give VALORTOTALDIFANUAL
			// -50 and VALORTOTALDIFPERCANUAL "-25.00%".
			BigDecimal diferenca = valorTotalRealizado.subtract(valorTotalPrevisto);
			nodeMeta.atributos.put("VALORTOTALPREVISTO", valorTotalPrevisto);
			nodeMeta.atributos.put("VALORTOTALDIFANUAL", diferenca);
			nodeMeta.atributos.put("VALORTOTALREALIZADO", valorTotalRealizado);
			
			// The percentage needs a planned total whose integer part is non-zero; otherwise the
			// key is simply not written.
			if(valorTotalPrevisto.intValue() > 0 || valorTotalPrevisto.intValue() < 0){
				nodeMeta.atributos.put("VALORTOTALDIFPERCANUAL", diferenca.multiply(new BigDecimal(100)).divide(valorTotalPrevisto, 2, RoundingMode.HALF_UP) + "%");
			}
			
			// para colocar o percentual previsto para os filhos

			Iterator<Node> ite1 = nodeMeta.filhos.iterator();
			// Gives each child its share of this node's planned total; a child with 50 of 200 gets
			// VALORPERCENTUALANUAL "25.00%".
			while (ite1.hasNext()) {
				
				Node nodeFilho = ite1.next();
				
				BigDecimal valorTotalPrevistoFilho = BigDecimalUtil.getValueOrZero((BigDecimal) nodeFilho.atributos.get("VALORTOTALPREVISTO"));
				if (valorTotalPrevistoFilho.intValue() == 0 || valorTotalPrevisto.intValue() == 0)continue;

				BigDecimal percentualPrevistoFilho = (valorTotalPrevistoFilho.multiply(new BigDecimal(100)).divide(valorTotalPrevisto, 2, RoundingMode.HALF_UP));
				nodeFilho.atributos.put("VALORPERCENTUALANUAL", percentualPrevistoFilho + "%");
			}

			// para colocar o percentual previsto para o nodo "Root"

			if (valorTotalPrevisto.intValue() > 0 || valorTotalPrevisto.intValue() < 0) {

				// Only the top node, the root or the synthetic container, gets "100%", because
				// only these hold the String codigo marker.
				if (nodeMeta.atributos.get("codigo").equals("-999999999")) {
					nodeMeta.atributos.put("VALORPERCENTUALANUAL", "100%");
				}
			}

		}else{
			totalizarMeta(nodeMeta);
			
		}
	}
	
	/**
	 * Sums every VALORPREV key into the planned total and every VALORREAL key into the realized
	 * total; VALORDIF keys are ignored. Example: VALORPREV_01 100, VALORPREV_02 50 and
	 * VALORREAL_01 120 give 150 planned, 120 realized, a difference of -30 and "-20.00%".
	 */
	public void totalizarMeta(Node nodeMeta){
		BigDecimal valorTotalPrevisto = BigDecimal.ZERO;
		BigDecimal valorTotalRealizado = BigDecimal.ZERO;
		Iterator<String> ite = nodeMeta.atributos.keySet().iterator();
		while (ite.hasNext()) {
			String nameMonthMeta = ite.next();
			if(!camposNaoSomaveis.contains(nameMonthMeta)){
				BigDecimal monthValue = BigDecimalUtil.getValueOrZero((BigDecimal) nodeMeta.atributos.get(nameMonthMeta));
				
				boolean ehColunaPrevisao = nameMonthMeta.startsWith("VALORPREV");
				boolean ehColunaRealizado = nameMonthMeta.startsWith("VALORREAL");
				
				if(ehColunaPrevisao){
					valorTotalPrevisto = valorTotalPrevisto.add(monthValue);
				}else if(ehColunaRealizado){
					valorTotalRealizado = valorTotalRealizado.add(monthValue);	
				}
			}
			
			// os totais parciais sao gravados a cada atributo percorrido
			BigDecimal diferenca = valorTotalRealizado.subtract(valorTotalPrevisto);
			
			// The planned total and the difference are stored only when the planned total is at
			// least 1 or the realized total is at most -1.
			if (valorTotalPrevisto.intValue() > 0 || valorTotalRealizado.intValue() < 0) {
				nodeMeta.atributos.put("VALORTOTALPREVISTO", valorTotalPrevisto);
				nodeMeta.atributos.put("VALORTOTALDIFANUAL", diferenca);
			}
			
			if(valorTotalRealizado.intValue() > 0 || valorTotalRealizado.intValue() < 0){
				nodeMeta.atributos.put("VALORTOTALREALIZADO", valorTotalRealizado);
			}
			
			if(valorTotalPrevisto.intValue() > 0 || valorTotalPrevisto.intValue() < 0){
				nodeMeta.atributos.put("VALORTOTALDIFPERCANUAL", diferenca.multiply(new BigDecimal(100)).divide(valorTotalPrevisto, 2, RoundingMode.HALF_UP) + "%");		
			}
		}
	}
	
	

	/**
	 * Describes one pivot choice. label becomes the root's descricao, entityName selects the tree
	 * query and the hierarchy rules, and fieldNameTGMMET is the TGMMET column that is read and
	 * left unfiltered.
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
	 * A tree node that keeps all its values by name in atributos and its children in insertion
	 * order.
	 */
	public static class Node {
		private Map<String, Object> atributos;
		private Collection<Node> filhos = new ArrayList<Node>();

		public Node() {
			// ConcurrentHashMap rejects null values, so every put needs a non-null value. This is
			// why montaArvore replaces a null TIPONATUREZA with an empty string and stores
			// analitico only when it is non-empty. Its iterators also allow keys to be added
			// during iteration, which the roll-up and percentage passes rely on.
			atributos = new ConcurrentHashMap<String, Object>();
		}

		public void addFilho(Node filho) {
			this.filhos.add(filho);
		}
	}

	/**
	 * Values read by buildArvoreMetas. codMeta is always bound, every code field except the
	 * pivot's own column becomes an equality filter, and anoPlanejamento sets the year range.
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

		public Filtro(BigDecimal codMeta, BigDecimal codParc, BigDecimal codProj, BigDecimal codNat, BigDecimal codCr, BigDecimal codUf, BigDecimal codCidade,
				BigDecimal codPais, BigDecimal codPerfil, BigDecimal codGrupoNat, BigDecimal codEmp, BigDecimal anoPlanejamento) {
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
	 * Built once per buildArvoreMetas call. allNodes indexes every loaded member by code, so each
	 * metas row can find its node and each child can find its parent.
	 */
	public static class Tree {
		Map<BigDecimal, Node> allNodes = new HashMap<BigDecimal, Node>();
		Node root = new Node();

		private void montaArvore(NativeSql sql, String labelPivot, String entityName, boolean ehEntidadeHierarquica) throws Exception {
			ResultSet rset = sql.executeQuery();

			// The root's codigo is the String marker that addPercentual and buildSomaParent
			// compare against.
			this.root.atributos.put("codigo", "-999999999");
			this.root.atributos.put("descricao", labelPivot);

			while (rset.next()) {
				BigDecimal codigo = rset.getBigDecimal("CODIGO");
				BigDecimal codigoPai = rset.getBigDecimal("CODPAI");
				String descricao = rset.getString("DESCRICAO");
				String analitico = "";
				
				if(ehEntidadeHierarquica){
					analitico = rset.getString("ANALITICO");						
				}

				Node node = new Node();
				node.atributos.put("codigo", codigo);
				node.atributos.put("descricao", descricao);
				node.atributos.put("codigoPai", codigoPai);
				if(StringUtils.getEmptyAsNull(analitico) != null){
					node.atributos.put("analitico", analitico);
				}
				
				if(entityName.equals("GrupoNaturezas") || entityName.equals("Natureza")){
					node.atributos.put("tipoNatureza", rset.getString("TIPONATUREZA")==null?"":rset.getString("TIPONATUREZA"));
				}

				this.allNodes.put(codigo, node);

				// A code above zero links the node to a parent that must already be loaded. A code
				// of exactly zero links it to neither a parent nor the root, so that node cannot
				// be reached from the root.
				if (codigoPai.intValue() > 0) {
					Node nodePai = this.allNodes.get(codigoPai);
					nodePai.addFilho(node);
				}

			}

			// A negative parent code, such as the flat queries' -999999999, places the node under
			// the root. HashMap iteration leaves the order of the root's children unspecified.
			Iterator<Node> ite = this.allNodes.values().iterator();
			while (ite.hasNext()) {
				Node node = (Node) ite.next();
				BigDecimal codPai = (BigDecimal) node.atributos.get("codigoPai");
				if (codPai.intValue() < 0) {
					this.root.addFilho(node);
				}
			}
			
			
			// Registering the root under -999999999 lets getNode return it for that code. Pruning
			// then drops the branches that have no typed leaves.
			if(entityName.equals("GrupoNaturezas") || entityName.equals("Natureza")){
				allNodes.put(new BigDecimal(-999999999),root);
				removerAnaliticosSemTipoNatureza(this.root);
			}
		}

		public Node getNode(BigDecimal codigo) throws Exception {
			return this.allNodes.get(codigo);
		}

		public Node getRoot() {
			return this.root;
		}
		
		/**
		 * Removes leaves whose tipoNatureza is empty, then any parent left with no children,
		 * working bottom-up. Removal goes through the iterator so the list can shrink while it is
		 * walked; pruned nodes remain in allNodes.
		 */
		public void removerAnaliticosSemTipoNatureza(Node node) throws Exception {
			Iterator<Node> ite = node.filhos.iterator();
			while(ite.hasNext()){
				Node filho = ite.next();
				
				if(filho.filhos.size() > 0){
					removerAnaliticosSemTipoNatureza(filho);
					if(filho.filhos.isEmpty()){
						ite.remove();	
					}
				}else{
					// Every leaf in the nature pivots carries tipoNatureza, set to an empty string
					// when the column was null, so toString always has a value.
					if(StringUtils.getEmptyAsNull(filho.atributos.get("tipoNatureza").toString()) == null){
						ite.remove();						
					}
						
				}
				
			}
			
		}

	}

	/**
	 * Holds a line number and its error text.
	 */
	public static class LogErro {

		public LogErro(BigDecimal _nroLinha, String _descricao) {
			this.nroLinha = _nroLinha;
			this.descricao = _descricao;
		}

		public BigDecimal nroLinha;
		public String descricao;
	}

	/**
	 * Lists import error rows for one goal as a logList element with one log child per row,
	 * carrying nuImport, nroLinha, erro and dtProc. nuImport, dtIni and dtFim are optional
	 * filters, added only when not empty.
	 */
	public static Element getLogImportacao(BigDecimal codMeta, BigDecimal nuImport, Timestamp dtIni, Timestamp dtFim) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsLog = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queLog = new NativeSql(jdbc);
			queLog.appendSql("SELECT LOG.NUIMPORT, LOG.NROLINHA, LOG.ERRO, IPO.DTPROC ");
			queLog.appendSql("FROM TGFIPOLOG LOG ");
			queLog.appendSql("INNER JOIN TGFIPO IPO ON (LOG.NUIMPORT = IPO.NUIMPORT) ");
			queLog.appendSql("WHERE IPO.CODMETA = ? ");
			// Positional parameters bind in the order they are added, so each addParameter must
			// follow its own appendSql.
			queLog.addParameter(codMeta);

			if (!StringUtils.isEmpty(nuImport)) {
				queLog.appendSql("AND IPO.NUIMPORT = ? ");
				queLog.addParameter(nuImport);
			}
			if (!StringUtils.isEmpty(dtIni)) {
				// Both date bounds are inclusive, using >= and <=.
				queLog.appendSql("AND onlyDate(IPO.DTPROC) >= ? ");
				queLog.addParameter(dtIni);
			}
			if (!StringUtils.isEmpty(dtFim)) {
				queLog.appendSql("AND onlyDate(IPO.DTPROC) <= ? ");
				queLog.addParameter(dtFim);
			}

			rsLog = queLog.executeQuery();
			// A new formatter is created for each call; dtProc is written as day/month/year with
			// 24-hour time.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Element logListElem = new Element("logList");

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
}
