/*
 * Recalculates product cost rows in TGFCUS and TGFCUSITE from movement notes, and derives table
 * prices from those costs. The constructor snapshots system parameters into flags that decide
 * whether company, location and control code key a cost; when a flag is off, the key collapses to
 * a fixed value and the matching SQL conditions are blanked out. A period run goes from
 * calcularCustoEntrada to an optional excluirCustos, then to calcularCustosNormais per header,
 * with average and production cost run whenever the reference date changes, and ends with generic
 * products. Filters travel as text with ALIAS.* placeholders that each query rewrites, and several
 * NativeSql statements plus one AvaliadorPrecoCusto are cached in fields and reused across calls.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrecoCustoHelper {
	/**
	 * Lazily built statements: the abre* methods load and adjust the SQL on first use only. Later
	 * calls just clear parameters, so these stay bound to the JdbcWrapper passed on that first
	 * call.
	 */
	private NativeSql queCusTresMeses;
	private NativeSql queTGFCUS;
	private NativeSql queCustoTOP;
	/**
	 * Header date column used to date costs, fixed once by inicializaParametros through
	 * getNomeCampoDtCusto; abreQueCusTresMeses and getCustoMedioUltimosTresMeses build their
	 * period from it.
	 */
	private String strDtCusto;
	/**
	 * When set, calcularCustoEntradaNota recomputes average cost after each item and runs
	 * production cost once at the end of the note.
	 */
	private boolean booCalcCMCAF;
	/**
	 * True only when the cost date parameter is 1 (DTENTSAI) and the hour option is on;
	 * getNomeCampoDtCusto then returns HRENTSAI.
	 */
	private boolean booCustoComHora;
	private boolean booDiminuiPreco;
	private boolean fCustoIndepDt;
	/**
	 * The three f*Custo key flags feed getCodEmp, getCodLocal and getControle: when a flag is off,
	 * the key becomes 1, 0 or " " respectively, and every abre* query drops the matching join
	 * condition.
	 */
	private boolean fCustoPorEmpresa;
	private boolean fUsaControleCusto;
	/**
	 * Price-side counterparts of the cost key flags, read by getCodLocalPreco, getControlePreco
	 * and abreQueSomaExc, so prices can be keyed differently from costs.
	 */
	private boolean fUsaControlePreco;
	/**
	 * Optional extra criteria set from outside; only calcularPrecosTabela reads it, appending its
	 * FROM, WHERE and parameters to the cost query.
	 */
	private PersonalizedFilter personalFilter;
	private boolean booAltPrecIgual;
	private boolean fUsaLocalCusto;
	private boolean fUsaLocalPreco;
	/**
	 * Database probes taken once in inicializaParametros and cached per JapeSession: any family
	 * rows, any cost rows with NUNOTA > 0, any 'F' header. They switch family deletes, hour-cost
	 * deletes and production cost on or off.
	 */
	private boolean booTemFamilia;
	private boolean booTemCustoComHora;
	private boolean booTemProducao;
	/**
	 * Decimal places for costs; used for rounding in atualizaTgfCus, getCustoMedioUltimosTresMeses
	 * and calcularPrecosTabela, and passed to the evaluator.
	 */
	private int fCustoDecimal;
	/**
	 * Parameter that picks the cost date column: 0 DTNEG, 1 DTENTSAI, 3 DTFATUR, any other value
	 * DTMOV.
	 */
	private int fDtPAtuCust;
	/**
	 * Zero selects the normal header query files; any other value selects the complement-note
	 * variants.
	 */
	private int dtNotaComplemento;

	/**
	 * Created on the first note with that call's cache map. Later notes only reset it and re-run
	 * inicializaIndices, so the first cache map stays in use for the life of this helper.
	 */
	private AvaliadorPrecoCusto avalPrecoCusto;
	private NativeSql queSomaCusto;

	private boolean booCusMedAut;
	private List<String> empCusMedAutList;
	/**
	 * CUSMEDSOMA flag and its comma-separated company list from TSIPAR; atualizaTgfCus treats an
	 * empty list as covering every company.
	 */
	private boolean booCustoMedSoma;
	private List<String> empCustoMedSomaList;
	private NativeSql queSomaExc;
	/**
	 * Price table update mode; atualizarPrecoVendaProducao only touches prices when this is 0.
	 */
	private int fTipAtualTab;
	private boolean paramUsaProdutoGenerico;
	/**
	 * Transaction mode read from CALCULO_CUSTO_ASSINCRONO; TRANSACAO_POR_ITEM runs header blocks
	 * directly, any other value wraps them in execEnsuringTX.
	 */
	private int calculoCustoAssincrono;
	
	public static final String CALCULO_CUSTO_ASSINCRONO = "br.com.meldaria.mgecom.calculo.custo.assincrono";
	public static final int TRANSACAO_UNICA = 0;
	public static final int TRANSACAO_POR_NOTA = 1;
	public static final int TRANSACAO_POR_ITEM = 2;

	/**
	 * Every parameter and database probe is read here, so a helper reflects the configuration at
	 * the time it was built.
	 */
	public PrecoCustoHelper() throws Exception {
		inicializaParametros();
	}

	public void excluirCustos(final DadosCusto dadosCusto, final JdbcWrapper jdbc) throws Exception {
		// Shared prefix for each delete; the TGFCUSITE delete derives its own prefix by replacing
		// the table name.
		final String DELETE_TGFCUS_WHERE = " DELETE TGFCUS WHERE ";
		
		// All deletes run in one ensured transaction on a fresh session, separate from the jdbc
		// argument, which is not used here.
		JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				JdbcWrapper localJdbc = null;
				try {
					localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					localJdbc.openSession();
					
					Queue<NativeSql> sqlsDelete = new ArrayDeque<NativeSql>();
					
					// A null company becomes zero, and zero means every company, so no CODEMP
					// condition is added.
					BigDecimal codEmp = BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp());
							
					StringBuffer whereCusto = new StringBuffer();
					Collection<Object> params = new ArrayList<Object>();
					
					// The params list grows in the same order as the placeholders: period first,
					// then company when present, then the filter parameters.
					whereCusto.append(" TGFCUS.DTATUAL BETWEEN ? AND ? ");
					params.add(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
					params.add(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
	
					if (codEmp.intValue() != 0) {
						whereCusto.append(" AND TGFCUS.CODEMP = ? ");
						params.add(codEmp);
					}
	
					// The AUTOMATICOINI/AUTOMATICOFIM comment markers bracket the AUTOMATICO
					// condition so the TGFCUSITE delete below can turn it into a comment.
					// Automatic runs remove 'S' and 'P' rows; manual runs remove only 'N' rows.
					whereCusto.append(" /*AUTOMATICOINI*/ AND TGFCUS.AUTOMATICO ");
					if (dadosCusto.isAutomatico()) {
						whereCusto.append(" IN ('S','P') ");
					} else {
						whereCusto.append(" = 'N' ");
					}
					whereCusto.append(" /*AUTOMATICOFIM*/ ");
	
					// The caller's filter is added with ALIAS.* placeholders, which the next lines
					// rewrite to TGFCUS columns. A bare " CODPROD" is rewritten last so that
					// already-qualified names, which have a dot before CODPROD, are not touched.
					poeFiltroNaQuery(whereCusto, dadosCusto.getFiltro());
					
					StringUtils.replaceString("ALIAS.CODPROD", " TGFCUS.CODPROD", whereCusto, true);
					StringUtils.replaceString("ALIAS.CODEMP", " TGFCUS.CODEMP", whereCusto, true);
					StringUtils.replaceString("ALIAS.CODLOCAL", " TGFCUS.CODLOCAL", whereCusto, true);
					StringUtils.replaceString("ALIAS.CONTROLE", " TGFCUS.CONTROLE", whereCusto, true);
					StringUtils.replaceString(" CODPROD", " TGFCUS.CODPROD", whereCusto, true);
	
					// inclui os parametros do filtro
					if (dadosCusto.getParamsFiltro() != null) {
						// Filter parameters are appended after the period and company values
						// because the filter text sits after those placeholders in the WHERE
						// clause.
						params.addAll(dadosCusto.getParamsFiltro());
					}
	
					// With families present, a partial filter is refused and the whole family's
					// costs are deleted together with the filtered ones.
					if (booTemFamilia) {
						if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
							// Validation query: any row it returns means the filter excludes part
							// of a family. The parameters follow the file's placeholder order:
							// period, period again, filter values, period once more.
							NativeSql sqlFamilia = new NativeSql(localJdbc, getClass(), "PrecoCustoHelper_queValidarFamilia.sql");
							StringUtils.replaceString("/*FILTRO_PRODUTO*/", " AND " + dadosCusto.getFiltro(), sqlFamilia.getSqlBuf(), true);
							StringUtils.replaceString("ALIAS.CODEMP", " TGFCUS.CODEMP", sqlFamilia.getSqlBuf(), true);
							StringUtils.replaceString("ALIAS.CODLOCAL", " TGFCUS.CODLOCAL", sqlFamilia.getSqlBuf(), true);
							StringUtils.replaceString("ALIAS.CONTROLE", " TGFCUS.CONTROLE", sqlFamilia.getSqlBuf(), true);
							StringUtils.replaceString("ALIAS.CODPROD", " TGFCUS.CODPROD", sqlFamilia.getSqlBuf(), true);
							sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
							sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
	
							sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
							sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
							if (dadosCusto.getParamsFiltro() != null) {
								sqlFamilia.addParameter(dadosCusto.getParamsFiltro());
							}
							sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
							sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
	
							ResultSet rs = null;
							try {
								rs = sqlFamilia.executeQuery();
								// The first offending family is reported by code and description,
								// and the exception aborts the transaction before anything is
								// deleted.
								if (rs.next()) {
									StringBuffer msgErro = new StringBuffer();
									msgErro.append("Foi identificado que seu filtro está excluindo um ou mais produtos da família.\n");
									msgErro.append("Não é permitido calcular custo apenas de um produto ou alguns produtos de uma família.\n");
									msgErro.append("Deve-se calcular o custo de TODOS os produtos da família.\n");
									msgErro.append("Remova o filtro ou reformule-o de forma a não filtrar um ou mais produtos de uma família.\n");
									msgErro.append(rs.getBigDecimal("FAMILIA")).append(" - ").append(rs.getString("DESCRFAMILIA"));
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00266", new Exception(msgErro.toString()));
								}
							} finally {
								JdbcUtils.closeResultSet(rs);
							}
						}
	
						// The family WHERE template is loaded only for its text, which is why no
						// connection is given.
						StringBuffer whereFamilia = new NativeSql(null, getClass(), "PrecoCustoHelper_delCustoFamilia.sql").getSqlBuf();
						StringUtils.replaceString("/*DELETE PADRAO*/", whereCusto.toString(), whereFamilia, false);
						String selectCusto = "SELECT DISTINCT TGFCUS.CODEMP, TGFCUS.CODPROD, TGFCUS.CODLOCAL, TGFCUS.CONTROLE FROM TGFCUS WHERE "
								+ whereCusto.toString().replaceAll("this.", "TGFCUS.");
	
						ArrayList<Object> paramsFamilia = new ArrayList<Object>();
						paramsFamilia.addAll(params);
						while (whereFamilia.indexOf("/*PRODUTO_ORIGEM*/") > -1) {
							StringUtils.replaceString("/*PRODUTO_ORIGEM*/", selectCusto, whereFamilia, false);
							paramsFamilia.addAll(params);
						}
	
						NativeSql sqlDelCustoFamilia = new NativeSql(localJdbc);
						sqlDelCustoFamilia.appendSql(DELETE_TGFCUS_WHERE);
						sqlDelCustoFamilia.appendSql(whereFamilia.toString());
						sqlDelCustoFamilia.addParameter(paramsFamilia);
						
						// Queued first, so the family delete runs before the plain delete.
						sqlsDelete.add(sqlDelCustoFamilia);
					}
	
					
					NativeSql sqlDelPrincipal = new NativeSql(localJdbc);
					sqlDelPrincipal.appendSql(DELETE_TGFCUS_WHERE);
					sqlDelPrincipal.appendSql(whereCusto.toString());
					sqlDelPrincipal.addParameter(params);
					sqlsDelete.add(sqlDelPrincipal);
					
					// salva a quantidade de linhas antes
					int qtdLinhasBeforeDelete = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCUS", null)).intValue();
					
					// Statements run in queue order, between the before and after row counts of
					// TGFCUS.
					while (!sqlsDelete.isEmpty()) {						
						sqlsDelete.remove().executeUpdate();
					}
	
					// salva a quantidade de linhas depois
					int qtdLinhasAfterDelete = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCUS", null)).intValue();
	
					// em exclusao guarda a quantidade de linhas antes da exclusao,
					// senao a quantidade de linhas depois da exclusao
					if (dadosCusto.isExclusao()) {
						// calcularCustoEntrada clears exclusao before calling, so a recalculation
						// stores the post-delete count; DadosCusto.getQtdLinhas later reports new
						// rows against it. For example, 800 rows after delete and 950 at read time
						// gives 150.
						dadosCusto.setQtdLinhas(qtdLinhasBeforeDelete);
					} else {
						dadosCusto.setQtdLinhas(qtdLinhasAfterDelete);
					}
	
					// Caso existam custos com hora, deleta os custos com nunota <> 0
					if (booTemCustoComHora) {
						// Rows with a note number are removed for the whole period and company,
						// whatever the filter or AUTOMATICO value; the company is bound twice so 0
						// matches every company.
						StringBuffer whereCustoComHora = new StringBuffer();
						whereCustoComHora.append(" TGFCUS.NUNOTA <> 0 ");
						whereCustoComHora.append(" AND TGFCUS.DTATUAL BETWEEN ? AND ? ");
						whereCustoComHora.append(" AND ( ? = 0 OR CODEMP = ? ) ");
	
						NativeSql sqlDelCustoComHora = new NativeSql(localJdbc);
						sqlDelCustoComHora.appendSql(DELETE_TGFCUS_WHERE);
						sqlDelCustoComHora.appendSql(whereCustoComHora.toString());
						sqlDelCustoComHora.addParameter(Arrays.asList(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()), TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()), codEmp, codEmp));
						sqlDelCustoComHora.executeUpdate();
					}
	
					// apaga os custos por item com o mesmo filtro, sem restringir pelo AUTOMATICO
					String whereCustoItem = whereCusto.toString();
					whereCustoItem = whereCustoItem.replace("AUTOMATICOINI*/", "");
					whereCustoItem = whereCustoItem.replace("/*AUTOMATICOFIM", "");
					whereCustoItem = whereCustoItem.replace("TGFCUS", "TGFCUSITE");
	
					NativeSql sqlDelCusIte = new NativeSql(localJdbc);
					sqlDelCusIte.appendSql(DELETE_TGFCUS_WHERE.replace("TGFCUS", "TGFCUSITE"));
					sqlDelCusIte.appendSql(whereCustoItem);
					sqlDelCusIte.addParameter(params);	
					sqlDelCusIte.executeUpdate();
				} finally {
					JdbcWrapper.closeSession(localJdbc);
				}
			}
		});
	}

	/**
	 * Recalculates costs after a note was deleted: the filter keeps cost keys that share a family,
	 * and (per the key functions) a company, location and control, with the rows in TGFITE_EXC for
	 * that note. The run covers dtRef up to now.
	 */
	public void calcularCustoNotaExcluida(BigDecimal nuNota, Timestamp dtRef) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuffer strFiltroExclusaoNota = new StringBuffer();
			strFiltroExclusaoNota.append(" EXISTS( SELECT 1 FROM TGFITE_EXC X ");
			strFiltroExclusaoNota.append("         WHERE snk_get_familia(X.CODPROD) = snk_get_familia(ALIAS.CODPROD) ");
			strFiltroExclusaoNota.append("           AND X.CODEMP = Get_Empresa_Custo(  X.CODEMP, ALIAS.CODEMP ) ");
			strFiltroExclusaoNota.append("           AND X.CODLOCALORIG = Get_Local_Custo(  X.CODLOCALORIG, ALIAS.CODLOCAL ) ");
			strFiltroExclusaoNota.append("           AND X.CONTROLE = Get_Controle_Custo(  X.CONTROLE, ALIAS.CONTROLE ) ");
			// %s is later filled by String.format with nuNota's text, so the note number is
			// written into the SQL as a literal.
			strFiltroExclusaoNota.append("           AND X.NUNOTA = %s ) ");

			// For dialect 1 the functions are qualified with the connection's user name and given
			// a leading 'S'/'N' argument from the key flag. For example, "Get_Empresa_Custo(
			// X.CODEMP" becomes "<user>.Get_Empresa_Custo('S',  X.CODEMP" when cost is per
			// company.
			if (jdbc.getDialect() == 1)
			{
				//prefixa as funções snk_get_familia e Get_ com ${user.name}, de forma a forçar
				//o uso das funções do banco de dados existentes no owner.
				StringUtils.replaceString("snk_get_familia", "${user.name}.snk_get_familia", strFiltroExclusaoNota, true);
				StringUtils.replaceString("Get_Empresa_Custo(", "${user.name}.Get_Empresa_Custo('" + (fCustoPorEmpresa ? "S" : "N") + "',", strFiltroExclusaoNota, true);
				StringUtils.replaceString("Get_Local_Custo(", "${user.name}.Get_Local_Custo('" + (fUsaLocalCusto ? "S" : "N") + "',", strFiltroExclusaoNota, true);
				StringUtils.replaceString("Get_Controle_Custo(", "${user.name}.Get_Controle_Custo('" + (fUsaControleCusto ? "S" : "N") + "',", strFiltroExclusaoNota, true);
				
				String userName = jdbc.getConnection().getMetaData().getUserName();
				StringUtils.replaceString("${user.name}", userName, strFiltroExclusaoNota, true);
			}

			// Default DadosCusto values apply: automatic and excluirCustos are true, so automatic
			// costs in the range are deleted first; codEmp is null, which means every company.
			DadosCusto dadosCusto = new DadosCusto();
			dadosCusto.dtIni = dtRef;
			dadosCusto.dtFim = TimeUtils.getNow();
			dadosCusto.setFiltro(String.format(strFiltroExclusaoNota.toString(), nuNota));

			calcularCustoEntrada(dadosCusto, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void calcularCustoEntrada(DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
		
		// The clone keeps the original period and filter for the generic-product pass, because
		// calcularProducaoCustoMedio overwrites dtIni and dtFim on dadosCusto during the header
		// loop.
		DadosCusto dadosCustoProdGenerico = dadosCusto.buildClone();
		dadosCusto.setExclusao(false);
		
		if (dadosCusto.isExcluirCustos()) {
			excluirCustos(dadosCusto, jdbc);
		} else {
			// Without a delete, the current TGFCUS count becomes the baseline that getQtdLinhas
			// compares against.
			dadosCusto.setQtdLinhas(((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCUS", null)).intValue());
		}

		NativeSql sqlCab = null;

		// QUERY DE CABECALHO DE MOVIMENTOS
		final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		final StringBuffer whereItens = new StringBuffer();

		whereItens.append(" this.NUNOTA = ? ");
		whereItens.append(" AND ((? = 'T' AND this.SEQUENCIA < 0) OR (? <> 'T' AND this.SEQUENCIA > 0)) ");

		if (dtNotaComplemento == 0) {
			sqlCab = new NativeSql(jdbc, getClass(), "PrecoCustoHelper_queCabNormal.sql");
		} else {
			sqlCab = new NativeSql(jdbc, getClass(), "PrecoCustoHelper_queCabComp.sql");
		}

		// For dialect 1, TRUNC calls are rewritten to carry the ${user.name} prefix.
		if (jdbc.getDialect() == 1) {
			StringUtils.replaceString("TRUNC(", "${user.name}.TRUNC(", sqlCab.getSqlBuf(), true);
		}

		String topsDesprezar = (String) MGECoreParameter.getParameter("mge.com.tops.desprezadas.calculo.custo");
		// The parameter text is spliced into the SQL as a NOT IN list of operation types to skip.
		if (!StringUtils.isEmpty(topsDesprezar)) {
			StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO*/", " AND C.CODTIPOPER NOT IN  (".concat(topsDesprezar).concat(") "), sqlCab.getSqlBuf(), true);
		}

		if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
			// The filter is rewritten twice: once to ITE columns for the header query, and once to
			// this.* columns for the ItemNota finder. In both, ALIAS.CODLOCAL maps to
			// CODLOCALORIG.
			String filtroItens = dadosCusto.getFiltro();
			filtroItens = filtroItens.replaceAll("ALIAS.CODPROD", " ITE.CODPROD");
			filtroItens = filtroItens.replaceAll("ALIAS.CODEMP", " ITE.CODEMP");
			filtroItens = filtroItens.replaceAll("ALIAS.CODLOCAL", " ITE.CODLOCALORIG");
			filtroItens = filtroItens.replaceAll("ALIAS.CONTROLE", " ITE.CONTROLE");
			filtroItens = filtroItens.replaceAll(" CODPROD", " ITE.CODPROD");

			StringUtils.replaceString("/*FILTRO_ITENS*/", " AND " + filtroItens, sqlCab.getSqlBuf(), true);

			filtroItens = dadosCusto.getFiltro();
			filtroItens = filtroItens.replaceAll("ALIAS.CODPROD", " this.CODPROD");
			filtroItens = filtroItens.replaceAll("ALIAS.CODEMP", " this.CODEMP");
			filtroItens = filtroItens.replaceAll("ALIAS.CODLOCAL", " this.CODLOCALORIG");
			filtroItens = filtroItens.replaceAll("ALIAS.CONTROLE", " this.CONTROLE");
			filtroItens = filtroItens.replaceAll(" CODPROD", " this.CODPROD");

			poeFiltroNaQuery(whereItens, filtroItens);

			if (dadosCusto.getParamsFiltro() != null) {
				// Filter parameters are bound on the header query here and again on each item
				// finder in the block below, since both carry the filter.
				sqlCab.addParameter(dadosCusto.getParamsFiltro());

			}

		}

		sqlCab.setNamedParameter("DTINI", TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
		sqlCab.setNamedParameter("DTFIM", TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
		sqlCab.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()));

		// One-element arrays let the anonymous block read the open cursor and carry the previous
		// date across iterations despite Java's final-capture rule.
		final ResultSet[] rsCab = new ResultSet[1];
		final Timestamp[] dtAnt = new Timestamp[1];
		final Map<String, Object> cacheAvaliador = new HashMap<String, Object>();
		final Collection<BigDecimal> nuNotaCollection = new ArrayList<BigDecimal>();
		
		try {

			rsCab[0] = sqlCab.executeQuery();

			while (rsCab[0].next()) {
				
				ExecutionBlock block = new ExecutionBlock() {
					@Override
					public void run() throws Exception {						
						JdbcWrapper localJdbc = null;
						
						try {
							// The reference date is truncated to the day, so headers on the same
							// day share one date for the date-change test.
							Timestamp dtRef = rsCab[0].getTimestamp("DTREF") == null ? null : TimeUtils.clearTime(rsCab[0].getTimestamp("DTREF"));
							
							localJdbc = dwfEntity.getJdbcWrapper();
							localJdbc.openSession();
							
							// Average and production cost for the previous date run only when the
							// date changes. For example, headers on the 1st, 1st and 2nd trigger
							// one run, for the 1st, when the header of the 2nd is reached.
							calcularProducaoCustoMedio(dadosCusto, localJdbc, dtAnt[0], dtRef);
							
							// SE NAO E NOTA DE PRODUCAO
							if (!"F".equals(rsCab[0].getString("TIPMOV"))) {
	
								// Production headers ('F') skip per-item costing, but still
								// advance dtAnt below.
								FinderWrapper finderItens = new FinderWrapper("ItemNota", whereItens.toString());
								finderItens.setMaxResults(-1);
								// Items are processed grouped by product, control and location.
								finderItens.setOrderBy("this.CODPROD,this.CONTROLE,this.CODLOCALORIG");
	
								Collection<Object> params = new ArrayList<Object>();
								params.add(rsCab[0].getBigDecimal("NUNOTA"));
								params.add(rsCab[0].getString("TIPMOV"));
								params.add(rsCab[0].getString("TIPMOV"));
	
								// Filter parameters are bound only when a filter was added to
								// whereItens; otherwise the finder has just the three header
								// placeholders.
								if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null && dadosCusto.getParamsFiltro() != null) {
									params.addAll(dadosCusto.getParamsFiltro());
								}
	
								finderItens.setFinderArguments(params.toArray());
	
								Collection<PersistentLocalEntity> itens = dwfEntity.findByDynamicFinder(finderItens);
	
								// nuNota and dtRef are set on the shared dadosCusto before
								// calcularCustosNormais, which reads them to load the header and
								// date the costs.
								dadosCusto.setNuNota(rsCab[0].getBigDecimal("NUNOTA"));
								dadosCusto.setDtRef(dtRef);
	
								calcularCustosNormais(dadosCusto, localJdbc, itens, cacheAvaliador);
	
								nuNotaCollection.add(rsCab[0].getBigDecimal("NUNOTA"));
							}
	
							dtAnt[0] = dtRef;
						} finally {
							JdbcWrapper.closeSession(localJdbc);
						}
					}
				};
				
				// Se for uma transação POR ITEM...
				if (calculoCustoAssincrono == PrecoCustoHelper.TRANSACAO_POR_ITEM) {
					block.run();
				} else {
					JapeSession.execEnsuringTX(block);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsCab[0]);
		}

		// A null dtRef forces the pending run for the last header date, which the loop alone would
		// never reach.
		calcularProducaoCustoMedio(dadosCusto, jdbc, dtAnt[0], null);
		// The clone and the notes actually costed drive the generic-product pass; an empty
		// collection makes it do nothing.
		calcularCustosProdutosGenericos(dadosCustoProdGenerico, nuNotaCollection, jdbc, true);
	}

	/**
	 * Runs only when there is a previous date and it differs from dtRef, or dtRef is null. It
	 * narrows dadosCusto to that single day, which callers see afterwards.
	 */
	private void calcularProducaoCustoMedio(final DadosCusto dadosCusto, final JdbcWrapper jdbc, final Timestamp dtAnterior, final Timestamp dtRef) throws Exception {
		// somente quando existe data anterior e ela for diferente da data de referencia
		if (dtAnterior != null && (dtRef == null || dtAnterior.compareTo(dtRef) != 0)) {
			dadosCusto.setDtIni(dtAnterior);
			dadosCusto.setDtFim(dtAnterior);

			calcularCustoMedio(dadosCusto, jdbc);

			if (booTemProducao) {
				calcularCustoProducao(dadosCusto, jdbc);
			}
		}
	}

	/**
	 * Calls STP_CALCULARCUSTOPRODUCAO in its own transaction and session, passing date, company,
	 * the filter as SQL text and a mode flag.
	 */
	private void calcularCustoProducao(final DadosCusto dadosCusto, final JdbcWrapper jdbc) throws Exception {
		JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				JdbcWrapper localJdbc = null;
				try {
					localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					localJdbc.openSession();

					Connection conn = localJdbc.getConnection();

					ProcedureCaller procedureCaller = new ProcedureCaller("STP_CALCULARCUSTOPRODUCAO");

					procedureCaller.addInputParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
					procedureCaller.addInputParameter(BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()));

					if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) == null) {
						// An always-true condition stands in for a missing filter, so the
						// procedure always receives a predicate.
						procedureCaller.addInputParameter("0 = 0");
					} else {
						StringBuffer filtro = new StringBuffer();

						filtro.append(dadosCusto.getFiltro());
						StringUtils.replaceString("ALIAS.CODPROD", " I.CODPROD", filtro, true);
						StringUtils.replaceString("ALIAS.CODEMP", " I.CODEMP", filtro, true);
						StringUtils.replaceString("ALIAS.CODLOCAL", " I.CODLOCALORIG", filtro, true);
						StringUtils.replaceString("ALIAS.CONTROLE", " I.CONTROLE", filtro, true);
						StringUtils.replaceString(" CODPROD", " I.CODPROD", filtro, true);

						// Each "?" in the filter is replaced by a function call that reads a
						// stored parameter P0, P1, ... for this execution id. For example,
						// "ALIAS.CODPROD = ?" with BigDecimal 10 becomes " I.CODPROD =
						// ACT_DEC_PARAM('<id>', 'P0')", and P0 is stored with type F.
						Matcher m = Pattern.compile("\\?").matcher(filtro.toString());
						StringBuffer buf = new StringBuffer();
						if (dadosCusto.getParamsFiltro() != null) {
							int indexParam = 0;
							String paramNumeric = "ACT_DEC_PARAM('%s', '%s')", paramDate = "ACT_DTA_PARAM('%s', '%s')", paramString = "ACT_TXT_PARAM('%s', '%s')";
							EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Usuario");
							DataSourceDescriptor dsDescriptor = dao.getDataSourceDescriptor();
							// On dialect 1 the parameter-reading functions are qualified with the
							// database user name.
							if (dsDescriptor.getDialect() == 1) {
								String userName = dsDescriptor.getDatabaseUserName();
								paramNumeric = userName + "." + paramNumeric;
								paramDate = userName + "." + paramDate;
								paramString = userName + "." + paramString;
							}

							while (m.find()) {
								String typeParam = null, nameParam = "P" + indexParam;
								// Placeholders are matched to paramsFiltro by position, so the
								// list needs at least as many entries as there are "?" in the
								// filter.
								Object param = dadosCusto.getParamsFiltro().get(indexParam);
								if (param instanceof BigDecimal) {
									typeParam = "F";
									m.appendReplacement(buf, String.format(paramNumeric, procedureCaller.getExecucutionId(), nameParam));
								} else if (param instanceof Timestamp) {
									typeParam = "D";
									m.appendReplacement(buf, String.format(paramDate, procedureCaller.getExecucutionId(), nameParam));
								} else if (param instanceof String) {
									typeParam = "S";
									m.appendReplacement(buf, String.format(paramString, procedureCaller.getExecucutionId(), nameParam));
								}
								procedureCaller.addDBInputParameter(conn, typeParam, nameParam, param);
								indexParam++;
							}
						}

						// appendTail copies the rest of the filter; with no parameters, buf
						// receives the whole rewritten filter unchanged.
						m.appendTail(buf);
						procedureCaller.addInputParameter(buf.toString());

					}
					
					// Mode 'P' when either production option is set on dadosCusto, otherwise 'G'.
					procedureCaller.addInputParameter((dadosCusto.isCalcCstProdSemMP() || dadosCusto.isCalcCstProdOrdem()) ? "P" : "G");
					procedureCaller.execute(conn);

				} finally {
					JdbcWrapper.closeSession(localJdbc);
				}
			}
		});
	}

	public Collection<String> calcularCustoEntradaNota(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		// Same as the three-argument form with no previous entry date.
		return calcularCustoEntradaNota(nuNota, jdbc, null);
	}

	/**
	 * Costs the items of one note and returns the evaluator's warning messages. The header query
	 * can return several rows, each costed separately with its own reference date and item list.
	 */
	public Collection<String> calcularCustoEntradaNota(BigDecimal nuNota, JdbcWrapper jdbc, Timestamp dtEntSaiAnt) throws Exception {
		final Collection<String> avisos = new ArrayList<String>();

		NativeSql sqlCabNotas = new NativeSql(jdbc);

		if (dtNotaComplemento == 0) {
			sqlCabNotas.loadSql(getClass(), "PrecoCustoHelper_queCabNotas.sql");
		} else {
			sqlCabNotas.loadSql(getClass(), "PrecoCustoHelper_queCabNotasComp.sql");
		}

		if (jdbc.getDialect() == 1) {
			StringUtils.replaceString("TRUNC(", "${user.name}.TRUNC(", sqlCabNotas.getSqlBuf(), true);
		}

		// Company and earliest cost date are gathered across header rows for the single
		// production-cost run at the end.
		BigDecimal codEmp = null;
		Timestamp dtCusto = null;
		// Today's date bounds the production-cost period unless the earliest note date is later.
		final Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

		sqlCabNotas.setNamedParameter("CUSTOPOREMP", fCustoPorEmpresa ? "S" : "N");
		sqlCabNotas.setNamedParameter("CUSTOPORLOC", fUsaLocalCusto ? "S" : "N");
		sqlCabNotas.setNamedParameter("CUSTOPORCONT", fUsaControleCusto ? "S" : "N");
		sqlCabNotas.setNamedParameter("NUNOTA", nuNota);

		ResultSet rsCab = null;
		try {

			rsCab = sqlCabNotas.executeQuery();

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final Map<String, Object> cacheAvaliador = new HashMap<String, Object>();

			// The finder takes twelve positional values, in order: note, TIPMOV twice, the three
			// key flags, this note's number, the date-independence flag, the three key flags again
			// and the reference date. A 'N' flag makes that key's CASE compare a column with
			// itself, so it matches any value.
			StringBuffer where = new StringBuffer();
			where.append(" this.NUNOTA = ? ");
			where.append(" AND ( ( ? = 'T' AND this.SEQUENCIA < 0) OR ( ? <> 'T' AND this.SEQUENCIA > 0) ) ");
			// FILTO PARA OS PRODUTOS DA NOTA
			where.append(" AND EXISTS(");
			where.append("            SELECT 1 ");
			where.append("            FROM TGFITE I ");
			where.append("            WHERE (I.CODPROD = this.CODPROD OR this.CODPROD IN (SELECT CODPRODPAI ");
			where.append("                                                                FROM TGFFAM F ");
			where.append("                                                                WHERE (F.CODPRODFILHO = I.CODPROD) ");
			where.append("                                                                UNION");
			where.append("                                                                SELECT CODPRODFILHO ");
			where.append("                                                                FROM TGFFAM F ");
			where.append("                                                                WHERE (F.CODPRODPAI = I.CODPROD ");
			where.append("                                                                    OR F.CODPRODPAI = (SELECT FAM.CODPRODPAI FROM TGFFAM FAM WHERE FAM.CODPRODFILHO = I.CODPROD)))) ");
			where.append("              AND I.CODEMP = CASE WHEN 'N' = ? THEN I.CODEMP ELSE this.CODEMP END ");
			where.append("              AND I.CODLOCALORIG = CASE WHEN 'N' = ? THEN I.CODLOCALORIG ELSE this.CODLOCALORIG END ");
			where.append("              AND I.CONTROLE = CASE WHEN 'N' = ? THEN I.CONTROLE ELSE this.CONTROLE END ");
			where.append("              AND I.NUNOTA = ? ) ");
			// VERIFICA SE ATUALIZA A ENTRADA INDEPENDENTE DA DATA
			where.append(" AND ( ? = 'S' OR NOT EXISTS(");
			// NAO CALCULA O CUSTO DE ENTRADA SE JA EXISTIR UM CUSTO POSTERIOR
			where.append("                             SELECT 1 ");
			where.append("                             FROM TGFCUS CUS ");
			where.append("                             WHERE CUS.CODPROD = this.CODPROD ");
			where.append("                               AND CUS.CODEMP = CASE WHEN 'N' = ? THEN CUS.CODEMP ELSE this.CODEMP END ");
			where.append("                               AND CUS.CODLOCAL = CASE WHEN 'N' = ? THEN CUS.CODLOCAL ELSE this.CODLOCALORIG END ");
			where.append("                               AND CUS.CONTROLE = CASE WHEN 'N' = ? THEN CUS.CONTROLE ELSE this.CONTROLE END ");
			where.append("                               AND CUS.DTATUAL > ? ) ");
			where.append("      ) ");

			while (rsCab.next()) {
				// Se a empresa ainda nao foi setada
				if (codEmp == null) {
					if (fCustoPorEmpresa) {
						if ("T".equals(rsCab.getString("TIPMOV"))) {
							codEmp = rsCab.getBigDecimal("CODEMPNEGOC");
						} else {
							codEmp = rsCab.getBigDecimal("CODEMP");
						}
					} else {
						codEmp = BigDecimal.ONE;
					}
				}

				final DadosCusto dadosCusto = new DadosCusto(jdbc);
				dadosCusto.setNuNota(rsCab.getBigDecimal("NUNOTA"));
				dadosCusto.setTipMov(rsCab.getString("TIPMOV"));
				dadosCusto.setDtRef(rsCab.getTimestamp("DTREF") == null ? null : TimeUtils.clearTime(rsCab.getTimestamp("DTREF")));
				dadosCusto.setDtRefAnt(dtEntSaiAnt);
				dadosCusto.setCustoIndependeDt(fCustoIndepDt ? "S" : "N");
				final boolean booPrecifica = "S".equals(rsCab.getString("PRECIFICA"));

				Collection params = new ArrayList();
				params.add(dadosCusto.getNuNota());
				params.add(dadosCusto.getTipMov());
				params.add(dadosCusto.getTipMov());
				params.add(fCustoPorEmpresa ? "S" : "N");
				params.add(fUsaLocalCusto ? "S" : "N");
				params.add(fUsaControleCusto ? "S" : "N");
				params.add(nuNota);
				params.add(dadosCusto.getCustoIndependeDt());
				params.add(fCustoPorEmpresa ? "S" : "N");
				params.add(fUsaLocalCusto ? "S" : "N");
				params.add(fUsaControleCusto ? "S" : "N");
				params.add(dadosCusto.getDtRef());

				// Keeps the earliest reference date across the headers as the start of the
				// production-cost period.
				if (dtCusto == null || dtCusto.getTime() > dadosCusto.getDtRef().getTime()) {
					dtCusto = dadosCusto.getDtRef();
				}

				FinderWrapper itensFinder = new FinderWrapper("ItemNota", where.toString(), params.toArray());
				itensFinder.setMaxResults(-1);
				itensFinder.setOrderBy("this.CODPROD,this.CONTROLE,this.CODLOCALORIG");
				// Items are read outside the execution block and copied into a new list, so the
				// block works on a fixed collection.
				final Collection<PersistentLocalEntity> itensNota = new ArrayList<PersistentLocalEntity>(dwfEntityFacade.findByDynamicFinder(itensFinder));
				
				ExecutionBlock executionBlock = new ExecutionBlock() {
					@Override
					public void run() throws Exception {
						JdbcWrapper localJdbc = null;
						try {
							localJdbc = dwfEntityFacade.getJdbcWrapper();
							localJdbc.openSession();
							
							// Calcula os custos normais da nota
							avisos.addAll(calcularCustosNormais(dadosCusto, localJdbc, itensNota, cacheAvaliador, booPrecifica, booCalcCMCAF));

							//Reseta os parâmetros do filtro do DadosCusto
							dadosCusto.setFiltro(null);
							// calcularCustosNormais may leave a single-product filter on
							// dadosCusto when it recomputes average cost; clearing it lets the
							// generic-product pass cover every product of the note, given by the
							// outer nuNota.
							dadosCusto.setParamsFiltro(null);

							// Calcula os custos dos produtos genéricos da nota
							calcularCustosProdutosGenericos(dadosCusto, Arrays.asList(nuNota), localJdbc, booCalcCMCAF);
						} finally {
							JdbcWrapper.closeSession(localJdbc);
						}
					}
				};
				
				if (calculoCustoAssincrono == PrecoCustoHelper.TRANSACAO_POR_ITEM) {
					executionBlock.run();
				} else {
					JapeSession.execEnsuringTX(executionBlock);
				}
				
			}
			
			// Production cost runs once for the whole note: from the earliest date to today or
			// that date if later, for the first header's company.
			if (booTemProducao && booCalcCMCAF && codEmp != null) {
				DadosCusto dadosCusto = new DadosCusto(jdbc);
				dadosCusto.setDtIni(dtCusto);
				dadosCusto.setDtFim(dtHoje.getTime() < dtCusto.getTime() ? dtCusto : dtHoje);
				dadosCusto.setCodEmp(codEmp);
				calcularCustoProducao(dadosCusto, jdbc);
			}
		} finally {
			JdbcUtils.closeResultSet(rsCab);
		}
		
		return avisos;
	}
	
	/**
	 * Delegate class to hide static TXBlock interface
	 */
	public static abstract class ExecutionBlock implements JapeSession.TXBlock {
		/**
		 * Callers write run(); doWithTx forwards to it, so one block can be run directly or handed
		 * to JapeSession.execEnsuringTX.
		 */
		public abstract void run() throws Exception;
		
		@Override
		public void doWithTx() throws Exception {
			run();
		}
	}

	/**
	 * Each row of queTGFCusMed (date, company, product, location, control) becomes one
	 * stored-procedure call in its own transaction, and the number of calls is returned. Zero rows
	 * return 0.
	 */
	public int calcularCustoMedio(DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
		final int[] qtdLinhas = new int[1];

		NativeSql queTGFCusMed = new NativeSql(jdbc);
		queTGFCusMed.loadSql(getClass(), "queTGFCusMed.sql");

		// The filter is inserted before ORDER BY, and its parameters follow the query's own; the
		// ALIAS rewrite to CUS happens afterwards, on the combined text.
		poeFiltroNaQuery(queTGFCusMed.getSqlBuf(), dadosCusto.getFiltro());

		if (dadosCusto.getParamsFiltro() != null) {
			queTGFCusMed.addParameter(dadosCusto.getParamsFiltro());
		}

		StringUtils.replaceString("ALIAS.CODEMP", " CUS.CODEMP", queTGFCusMed.getSqlBuf(), true);
		StringUtils.replaceString("ALIAS.CODPROD", " CUS.CODPROD", queTGFCusMed.getSqlBuf(), true);
		StringUtils.replaceString("ALIAS.CODLOCAL", " CUS.CODLOCAL", queTGFCusMed.getSqlBuf(), true);
		StringUtils.replaceString("ALIAS.CONTROLE", " CUS.CONTROLE", queTGFCusMed.getSqlBuf(), true);
		// A bare " CODPROD" from product filters, such as " CODPROD = 15", becomes " CUS.CODPROD =
		// 15".
		StringUtils.replaceString(" CODPROD", " CUS.CODPROD", queTGFCusMed.getSqlBuf(), true);

		queTGFCusMed.setNamedParameter("DTINI", TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
		queTGFCusMed.setNamedParameter("DTFIM", TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
		queTGFCusMed.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()));

		final ResultSet[] rsQueTGFCusMed = new ResultSet[1];
		try {
			rsQueTGFCusMed[0] = queTGFCusMed.executeQuery();
			
			final boolean buscarSaldoPelaContagem = MGECoreParameter.getParameterAsBoolean("com.saldo.estoque.pela.contagem");
			// The count-based procedure is used only on dialect 0 when the stock-by-count
			// parameter is on; every other case uses the per-day procedure.
			final boolean calcularCustoMedioContagem = (jdbc.getDialect() == 0 && buscarSaldoPelaContagem);
			
			while (rsQueTGFCusMed[0].next()) {
				JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JdbcWrapper localJdbc = null;
						CallableStatement cstmt = null;

						try {
							localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							localJdbc.openSession();
							if (calcularCustoMedioContagem) {
								cstmt = localJdbc.getConnection().prepareCall("{call STP_CALCCUSMEDIOCONTAGEM(?,?,?,?,?)}");
							} else {
								cstmt = localJdbc.getConnection().prepareCall("{call STP_CALCULARCUSTOMEDIODIA(?,?,?,?,?)}");
							}

							// The block reads the outer cursor's current row; this works because
							// execEnsuringTX runs it before the loop advances.
							ResultSet extRset = rsQueTGFCusMed[0];

							cstmt.setTimestamp(1, extRset.getTimestamp("DTATUAL"));
							cstmt.setBigDecimal(2, extRset.getBigDecimal("CODEMP"));
							cstmt.setBigDecimal(3, extRset.getBigDecimal("CODPROD"));
							cstmt.setBigDecimal(4, extRset.getBigDecimal("CODLOCAL"));
							cstmt.setString(5, extRset.getString("CONTROLE"));
							cstmt.execute();
							cstmt.close();
							qtdLinhas[0]++;
						} finally {
							JdbcUtils.closeStatement(cstmt);
							JdbcWrapper.closeSession(localJdbc);
						}
					}
				});
			}
		} finally {
			JdbcUtils.closeResultSet(rsQueTGFCusMed[0]);
		}
		return qtdLinhas[0];
	}

	/**
	 * Adds " AND filtro " before the first uppercase "ORDER BY", or at the end if there is none.
	 * For example, "... WHERE X ORDER BY Y" with "A = 1" becomes "... WHERE X  AND A = 1 ORDER BY
	 * Y". A null or empty filter leaves the query unchanged.
	 */
	private void poeFiltroNaQuery(StringBuffer query, String filtro) {
		if (StringUtils.getEmptyAsNull(filtro) != null) {
			int indexOrder = query.indexOf("ORDER BY");

			filtro = " AND " + filtro + " ";

			if (indexOrder == -1) {
				query.append(filtro);
			} else {
				query.insert(indexOrder, filtro);
			}
		}
	}

	private Collection<String> calcularCustosNormais(final DadosCusto dadosCusto, final JdbcWrapper jdbc, final Collection<PersistentLocalEntity> itensNota, final Map<String, Object> cache) throws Exception {
		// Used by period runs: no pricing and no per-item average cost.
		return calcularCustosNormais(dadosCusto, jdbc, itensNota, cache, false, false);
	}

	private Collection<String> calcularCustosNormais(final DadosCusto dadosCusto, final JdbcWrapper jdbc, final Collection<PersistentLocalEntity> itensNota, final Map<String, Object> cache, final boolean booPrecifica,
			final boolean calcularCustoMedio) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The header cache is cleared so the header VO below is read fresh for this note.
		dwfEntityFacade.clearSessionCache("CabecalhoNota");

		final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", dadosCusto.getNuNota());

		final BigDecimal[] codEmp = new BigDecimal[1];
		codEmp[0] = BigDecimal.ONE;

		// The evaluator is reused across notes; inicializaIndices binds it to this header before
		// any item is costed.
		if (avalPrecoCusto == null) {
			avalPrecoCusto = new AvaliadorPrecoCusto(cache);
		} else {
			avalPrecoCusto.reset();
		}
		avalPrecoCusto.inicializaIndices(cabVO, jdbc);

		// Without per-company cost, the company stays 1, matching getCodEmp.
		if (fCustoPorEmpresa) {
			if ("T".equals(cabVO.asString("TIPMOV"))) {
				codEmp[0] = cabVO.asBigDecimal("CODEMPNEGOC");
			} else {
				codEmp[0] = cabVO.asBigDecimal("CODEMP");
			}
		}

		final Timestamp[] dtCusto = new Timestamp[1];
		final Timestamp[] dtHoje = new Timestamp[1];

		dtHoje[0] = new Timestamp(TimeUtils.getToday());
		dtCusto[0] = dadosCusto.getDtRef();

		// The period end is today, or the reference date when that is later, so the average-cost
		// range is never reversed.
		if (dtHoje[0].getTime() < dtCusto[0].getTime()) {
			dtHoje[0] = dtCusto[0];
		}

		// One-element arrays let the per-item transaction blocks share the current info and the
		// dates with the loop body.
		final AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto[] infoAvalPrecoCus = new AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto[1];

		BigDecimal codProdAnt = null;
		BigDecimal codLocalAnt = null;
		String controleAnt = null;

		for (PersistentLocalEntity itemNota : itensNota) {

			final DynamicVO itemNotaVO = (DynamicVO) itemNota.getValueObject();
			
			// Each item is costed in its own ensured transaction on a fresh session.
			JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper localJdbc = null;
					
					try {
						localJdbc = dwfEntityFacade.getJdbcWrapper();
						localJdbc.openSession();
						
						if (JapeSession.getPropertyAsBoolean("br.com.meldaria.cotacao.simulacao.custos", false)) {
							// Under the quote-simulation property, quantity is rebuilt from total
							// and unit value: for example VLRTOT 150 and VLRUNIT 7.5 give QTDNEG
							// 20.
							itemNotaVO.setProperty("QTDNEG", itemNotaVO.asBigDecimal("VLRTOT").divide(itemNotaVO.asBigDecimal("VLRUNIT"), BigDecimalUtil.MATH_CTX));
						}
						
						// Location and control are normalised through the key flags before
						// costing, so they match the stored cost keys.
						infoAvalPrecoCus[0] = new AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto(fCustoDecimal);
						infoAvalPrecoCus[0].setCodEmp(codEmp[0]);
						infoAvalPrecoCus[0].setCodLocal(getCodLocal(itemNotaVO.asBigDecimalOrZero("CODLOCALORIG")));
						infoAvalPrecoCus[0].setItemNotaVO(itemNotaVO);
						infoAvalPrecoCus[0].setDtCusto(dtCusto[0]);
						infoAvalPrecoCus[0].setDtCustoAnt(dadosCusto.getDtRefAnt());					
						infoAvalPrecoCus[0].setControle(getControle(itemNotaVO.asString("CONTROLE")));
						infoAvalPrecoCus[0].setRecalcularCustos(dadosCusto.isRecalcular());
						infoAvalPrecoCus[0].setAtualEstTerc(itemNotaVO.asString("ATUALESTTERC"));
						infoAvalPrecoCus[0].setAtualEst(itemNotaVO.asBigDecimal("ATUALESTOQUE"));
						avalPrecoCusto.calcularCustoItem(infoAvalPrecoCus[0], localJdbc);
					} finally {
						JdbcWrapper.closeSession(localJdbc);
					}
				}
			});
			
			if (calcularCustoMedio) {
				final StringBuffer strFiltro = new StringBuffer();
				if (booTemFamilia) {
					// With families, the filter covers the product, its children, its parents and
					// its siblings, excluding the product itself in the subquery. The leading "
					// CODPROD" is later rewritten to CUS.CODPROD by calcularCustoMedio.
					strFiltro.append(" ( CODPROD = :CODPROD");
					strFiltro.append(" OR CODPROD IN ( ");
					strFiltro.append(" SELECT PRODUTOS FROM ");
					strFiltro.append(" (SELECT FAM.CODPRODFILHO AS PRODUTOS ");
					strFiltro.append("  FROM TGFFAM FAM ");
					strFiltro.append("  WHERE FAM.CODPRODPAI = :CODPROD ");
					strFiltro.append(" UNION ");
					strFiltro.append(" 	SELECT FAM.CODPRODPAI AS PRODUTOS ");
					strFiltro.append(" 	FROM TGFFAM FAM ");
					strFiltro.append("  WHERE FAM.CODPRODFILHO = :CODPROD ");
					strFiltro.append(" UNION ");
					strFiltro.append("  SELECT FAM.CODPRODFILHO AS PRODUTOS ");
					strFiltro.append("  FROM TGFFAM FAM ");
					strFiltro.append("  WHERE FAM.CODPRODPAI = (SELECT FAM.CODPRODPAI FROM TGFFAM FAM WHERE FAM.CODPRODFILHO = :CODPROD) ");
					strFiltro.append(" ) T WHERE T.PRODUTOS <> :CODPROD ");
					strFiltro.append(" )) ");
					
					// The product code is written into the SQL as a literal, so no filter
					// parameters are needed (paramsFiltro is cleared below).
					StringUtils.replaceString(":CODPROD", itemNotaVO.asBigDecimal("CODPROD").toString(), strFiltro, true);
				} else {
					strFiltro.append(" CODPROD = ").append(itemNotaVO.asBigDecimal("CODPROD"));
				}
				
				if (fCustoPorEmpresa) {
					strFiltro.append(" AND ALIAS.CODEMP = ").append(codEmp[0]);
				}
				if (fUsaLocalCusto) {
					strFiltro.append(" AND ALIAS.CODLOCAL = ").append(infoAvalPrecoCus[0].getCodLocal());
				}
				if (fUsaControleCusto) {
					// Quotes in the control value are doubled before it is embedded in the
					// literal.
					strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(infoAvalPrecoCus[0].getControle())).append("'");
				}
				// A previous entry date earlier than the reference date pulls the start back. For
				// example, DtRef on the 10th with DtRefAnt on the 5th recomputes from the 5th to
				// dtHoje.
				if (dadosCusto.getDtRefAnt() != null && TimeUtils.compareOnlyDates(dadosCusto.getDtRef(), dadosCusto.getDtRefAnt()) > 0) {
					dtCusto[0] = dadosCusto.getDtRefAnt();
				}

				dadosCusto.setCodEmp(codEmp[0]);
				dadosCusto.setDtIni(dtCusto[0]);
				dadosCusto.setDtFim(dtHoje[0]);
				dadosCusto.setFiltro(strFiltro.toString());
				dadosCusto.setParamsFiltro(null);

				// dtCusto is reset to this note's date so the next item starts from it again.
				dtCusto[0] = dadosCusto.getDtRef();
				calcularCustoMedio(dadosCusto, jdbc);

				avalPrecoCusto.setCustoMedio(infoAvalPrecoCus[0]);
			}

			// Pricing runs in its own transaction after costing, with the alteration date set to
			// dtHoje and the effective date taken from the header.
			if (booPrecifica) {
				JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						infoAvalPrecoCus[0].setDtAlter(dtHoje[0]);
						infoAvalPrecoCus[0].setDtVigor(ComercialUtils.getDataVigorParaPrecoTabela(cabVO));
						infoAvalPrecoCus[0].setAlteraPreco(itemNotaVO.asString("ALTPRECO"));
						calcularPreco(infoAvalPrecoCus[0], avalPrecoCusto);
					}
				});
			}

			codProdAnt = itemNotaVO.asBigDecimal("CODPROD");
			codLocalAnt = infoAvalPrecoCus[0].getCodLocal();
			controleAnt = infoAvalPrecoCus[0].getControle();
		}

		// Returns the messages the shared evaluator collected, so messages from earlier notes may
		// remain unless reset cleared them.
		return avalPrecoCusto.getMsgAvisos();
	}

	private void calcularCustosProdutosGenericos(BigDecimal nuNota, JdbcWrapper jdbc, boolean calcularCustoMedio) throws Exception {
		// Costs generic products for a single note, with no period or filter.
		calcularCustosProdutosGenericos(null, Arrays.asList(nuNota), jdbc, calcularCustoMedio);
	}

	/**
	 * Runs STP_CALCULARCUSTOPRODGENERICO for each item-cost row of specific products (TGFGXE
	 * CODPRODESP) found in the given notes, reporting the generic PRG.CODPROD. Does nothing if
	 * generic products are disabled or no notes are given.
	 */
	private void calcularCustosProdutosGenericos(final DadosCusto dadosCusto, final Collection<BigDecimal> nuNotaCollection, final JdbcWrapper jdbc, final boolean calcularCustoMedio) throws Exception {
		if (paramUsaProdutoGenerico && !CollectionUtils.isEmpty(nuNotaCollection)) {
			NativeSql queCusProdGenerico = null;
			try {
				queCusProdGenerico = new NativeSql(jdbc);

				queCusProdGenerico.appendSql("SELECT");
				queCusProdGenerico.appendSql("     PRG.CODPROD");
				queCusProdGenerico.appendSql("   , C.CODEMP");
				queCusProdGenerico.appendSql("   , C.CODLOCAL");
				queCusProdGenerico.appendSql("   , C.DTATUAL");
				queCusProdGenerico.appendSql("   , C.CONTROLE");
				queCusProdGenerico.appendSql(" FROM");
				queCusProdGenerico.appendSql("    TGFCUSITE C");
				queCusProdGenerico.appendSql("       INNER JOIN TGFGXE PRG ON(PRG.CODPRODESP = C.CODPROD)");
				queCusProdGenerico.appendSql(" WHERE ");
				queCusProdGenerico.appendSql("    C.CODPROD IN(");
				queCusProdGenerico.appendSql("          SELECT ITE.CODPROD FROM TGFITE ITE WHERE ");
				// The note numbers are inlined into an IN clause built from the values.
				queCusProdGenerico.appendSql(SQLUtils.buildINClauseByValues("ITE.NUNOTA", nuNotaCollection)).appendSql(")");
				queCusProdGenerico.appendSql("    AND ( ? = 0 OR C.CODEMP = ? ) ");
				
				// Without dadosCusto the company is 0, which the "? = 0 OR" test turns into every
				// company.
				BigDecimal codEmp = dadosCusto != null ? BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()) : BigDecimal.ZERO;
				
				queCusProdGenerico.addParameter(codEmp);
				queCusProdGenerico.addParameter(codEmp);
				
				if (dadosCusto != null) {
					if (dadosCusto.getDtIni() != null && dadosCusto.getDtFim() != null) {
						// Only the date part of DTATUAL is compared with the period.
						queCusProdGenerico.appendSql(" AND onlydate(C.DTATUAL) BETWEEN ? AND ? ");
						queCusProdGenerico.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
						queCusProdGenerico.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));	
					}					
						
					if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
						// The filter is appended and its ALIAS placeholders rewritten to C
						// columns; its parameters are added after the company values, matching
						// text order.
						queCusProdGenerico.appendSql(" AND ").appendSql(dadosCusto.getFiltro());
						StringUtils.replaceString("ALIAS.CODEMP", " C.CODEMP", queCusProdGenerico.getSqlBuf(), true);
						StringUtils.replaceString("ALIAS.CODPROD", " C.CODPROD", queCusProdGenerico.getSqlBuf(), true);
						StringUtils.replaceString("ALIAS.CODLOCAL", " C.CODLOCAL", queCusProdGenerico.getSqlBuf(), true);
						StringUtils.replaceString("ALIAS.CONTROLE", " C.CONTROLE", queCusProdGenerico.getSqlBuf(), true);
						StringUtils.replaceString(" CODPROD", " C.CODPROD", queCusProdGenerico.getSqlBuf(), true);
					}
					
				    if (dadosCusto.getParamsFiltro() != null && dadosCusto.getParamsFiltro().size() > 0) {
				    	queCusProdGenerico.addParameter(dadosCusto.getParamsFiltro());
				    }
				}

				// Rows are processed in date order, so earlier costs are computed before later
				// ones.
				queCusProdGenerico.appendSql(" ORDER BY C.DTATUAL");

				final ResultSet[] rs = new ResultSet[1];
				try {
					rs[0] = queCusProdGenerico.executeQuery();
					
					ArrayList<DadosCusto> dadosCustosMediosProdutosGenericos = new ArrayList<DadosCusto>(); 

					while (rs[0].next()) {
						JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								CallableStatement cstmt = null;
								JdbcWrapper localJdbc = null;
								try {
									localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
									localJdbc.openSession();

									cstmt = localJdbc.getConnection().prepareCall("{call STP_CALCULARCUSTOPRODGENERICO(?,?,?,?,?)}");

									ResultSet extRs = rs[0];
									cstmt.setTimestamp(1, extRs.getTimestamp("DTATUAL"));
									cstmt.setBigDecimal(2, extRs.getBigDecimal("CODEMP"));
									cstmt.setBigDecimal(3, extRs.getBigDecimal("CODPROD"));
									cstmt.setBigDecimal(4, extRs.getBigDecimal("CODLOCAL"));
									cstmt.setString(5, extRs.getString("CONTROLE"));
									cstmt.execute();
								} finally {
									JdbcUtils.closeStatement(cstmt);
									JdbcWrapper.closeSession(localJdbc);
								}
							}
						});

						// Executa o calculo do custo médio
						if (calcularCustoMedio) {

							// Per row, a product-specific DadosCusto is prepared for a later
							// average-cost pass; a null dtRef is filled from the first row's
							// DTATUAL and then kept for later rows.
							Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
							Timestamp dtCusto = dadosCusto.getDtRef();

							if (dtCusto == null) {
								dtCusto = rs[0].getTimestamp("DTATUAL");
								dadosCusto.setDtRef(dtCusto);
							}

							if (dtHoje.getTime() < dtCusto.getTime()) {
								dtHoje = dtCusto;
							}

							StringBuffer strFiltro = new StringBuffer();
							// This filter uses the generic product code;
							// calcularCustosMediosProdutosGenericos maps " CODPROD" to PRG.CODPROD
							// so it matches.
							strFiltro.append(" CODPROD = ").append(rs[0].getBigDecimal("CODPROD"));
							if (fCustoPorEmpresa) {
								strFiltro.append(" AND ALIAS.CODEMP = ").append(codEmp);
							}
							if (fUsaLocalCusto) {
								strFiltro.append(" AND ALIAS.CODLOCAL = ").append(rs[0].getBigDecimal("CODLOCAL"));
							}
							if (fUsaControleCusto) {
								strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(rs[0].getString("CONTROLE"))).append("'");
							}
							
							if (dadosCusto.getDtRefAnt() != null && TimeUtils.compareOnlyDates(dadosCusto.getDtRef(), dadosCusto.getDtRefAnt()) > 0) {
								dtCusto = dadosCusto.getDtRefAnt();
							}

							dadosCusto.setCodProd(rs[0].getBigDecimal("CODPROD"));
							dadosCusto.setCodEmp(codEmp);
							dadosCusto.setDtIni(dtCusto);
							dadosCusto.setDtFim(dtHoje);
							dadosCusto.setFiltro(strFiltro.toString());
							dadosCusto.setParamsFiltro(null);
							
							// dadosCusto is mutated on every row, so a clone is stored, and equals
							// drops repeats of the same product, company, dates and filter.
							if (!dadosCustosMediosProdutosGenericos.contains(dadosCusto)) {
								dadosCustosMediosProdutosGenericos.add(dadosCusto.buildClone());
							}
						}
					}
					
					// Average costs are computed after the whole cursor is read, once per distinct
					// combination.
					for (DadosCusto dc : dadosCustosMediosProdutosGenericos) {
						calcularCustosMediosProdutosGenericos(dc, jdbc);
					}

				} finally {
					JdbcUtils.closeResultSet(rs[0]);
				}

			} finally {
				NativeSql.releaseResources(queCusProdGenerico);
			}
		}
	}

	/**
	 * Runs STP_CALCCUSTOMEDIOPRODGENERICO per distinct date, company, generic product, location
	 * and control found in TGFCUS rows of specific products, each in its own transaction.
	 */
	private void calcularCustosMediosProdutosGenericos(DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
		NativeSql queCusMedioProdGenerico = null;
		try {
			queCusMedioProdGenerico = new NativeSql(jdbc);

			queCusMedioProdGenerico.appendSql("SELECT DISTINCT");
			queCusMedioProdGenerico.appendSql("     C.DTATUAL");
			queCusMedioProdGenerico.appendSql("   , C.CODEMP");
			queCusMedioProdGenerico.appendSql("   , PRG.CODPROD");
			queCusMedioProdGenerico.appendSql("   , C.CODLOCAL");
			queCusMedioProdGenerico.appendSql("   , C.CONTROLE");
			queCusMedioProdGenerico.appendSql(" FROM");
			queCusMedioProdGenerico.appendSql("    TGFCUS C");
			queCusMedioProdGenerico.appendSql("       INNER JOIN TGFGXE PRG ON(PRG.CODPRODESP = C.CODPROD)");
			queCusMedioProdGenerico.appendSql(" WHERE");
			queCusMedioProdGenerico.appendSql("    ( ? = 0 OR C.CODEMP = ? )");
			// Manual rows ('N') that already carry any non-zero average are left out; automatic
			// rows and zero-average manual rows are processed.
			queCusMedioProdGenerico.appendSql("    AND NOT ( C.AUTOMATICO = 'N' AND ( C.CUSMEDICM <> 0 OR C.CUSSEMICM <> 0 OR C.CUSMED <> 0 ) )");
			
			BigDecimal codEmp = dadosCusto != null ? BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()) : BigDecimal.ZERO;
			
			queCusMedioProdGenerico.addParameter(codEmp);
			queCusMedioProdGenerico.addParameter(codEmp);
			
			if (dadosCusto != null) {
				if (dadosCusto.getDtIni() != null && dadosCusto.getDtFim() != null) {
					queCusMedioProdGenerico.appendSql(" AND onlydate(C.DTATUAL) BETWEEN ? AND ? ");
					queCusMedioProdGenerico.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
					queCusMedioProdGenerico.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
				}
				
				if (dadosCusto.getFiltro() != null) {
					queCusMedioProdGenerico.appendSql(" AND ").appendSql(dadosCusto.getFiltro());
					StringUtils.replaceString("ALIAS.CODEMP", " C.CODEMP", queCusMedioProdGenerico.getSqlBuf(), true);
					StringUtils.replaceString("ALIAS.CODPROD", " C.CODPROD", queCusMedioProdGenerico.getSqlBuf(), true);
					StringUtils.replaceString("ALIAS.CODLOCAL", " C.CODLOCAL", queCusMedioProdGenerico.getSqlBuf(), true);
					StringUtils.replaceString("ALIAS.CONTROLE", " C.CONTROLE", queCusMedioProdGenerico.getSqlBuf(), true);
					// Unlike the other rewrites, a bare " CODPROD" maps to PRG.CODPROD, the
					// generic product, to match filters built with the generic code.
					StringUtils.replaceString(" CODPROD", " PRG.CODPROD", queCusMedioProdGenerico.getSqlBuf(), true);
				}
				
			    if (dadosCusto.getParamsFiltro() != null) {
			    	queCusMedioProdGenerico.addParameter(dadosCusto.getParamsFiltro());
			    }
			}

			queCusMedioProdGenerico.appendSql(" ORDER BY C.DTATUAL");

			final ResultSet[] rs = new ResultSet[1];
			try {
				rs[0] = queCusMedioProdGenerico.executeQuery();
				
				while (rs[0].next()) {
					JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							CallableStatement cstmt = null;
							JdbcWrapper localJdbc = null;
							try {
								localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
								localJdbc.openSession();
								cstmt = localJdbc.getConnection().prepareCall("{call STP_CALCCUSTOMEDIOPRODGENERICO(?,?,?,?,?)}");
								ResultSet extRs = rs[0];
								cstmt.setTimestamp(1, extRs.getTimestamp("DTATUAL"));
								cstmt.setBigDecimal(2, extRs.getBigDecimal("CODEMP"));
								cstmt.setBigDecimal(3, extRs.getBigDecimal("CODPROD"));
								cstmt.setBigDecimal(4, extRs.getBigDecimal("CODLOCAL"));
								cstmt.setString(5, extRs.getString("CONTROLE"));
								cstmt.execute();
							} finally {
								JdbcUtils.closeStatement(cstmt);
								JdbcWrapper.closeSession(localJdbc);
							}
						}
					});
				}
			} finally {
				JdbcUtils.closeResultSet(rs[0]);
			}
		} finally {
			NativeSql.releaseResources(queCusMedioProdGenerico);
		}
	}

	/**
	 * Prices one item from its computed cost and writes it to the table, then to the family.
	 */
	private void calcularPreco(AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto info, AvaliadorPrecoCusto avalPrecoCusto) throws Exception {
		BigDecimal codForm = null;
		BigDecimal codTab = BigDecimal.ZERO;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemNotaVO = info.getItemNotaVO();
		DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");

		// With per-company cost, the table comes from the company, and its formula overrides the
		// product's when not null; otherwise table 0 and the product's formula are used.
		if (fCustoPorEmpresa) {
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { info.getCodEmp() });
			codTab = empVO.asBigDecimalOrZero("CODTABCALC");

			if (empVO.asBigDecimal("CODFORMPREC") == null) {
				codForm = prodVO.asBigDecimalOrZero("CODFORMPREC");
			} else {
				codForm = empVO.asBigDecimalOrZero("CODFORMPREC");
			}
		} else {
			codForm = prodVO.asBigDecimalOrZero("CODFORMPREC");
		}

		DynamicVO formulaPrecifVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", new Object[] { codForm });
		String formulaPrecoTab = formulaPrecifVO.asString("FORPRECOTAB");

		AvaliadorPrecoCusto.InfoAtualizacaoPreco infoPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();
		infoPreco.codTab = codTab;
		infoPreco.altPreco = info.getAlteraPreco();
		infoPreco.codProd = prodVO.asBigDecimal("CODPROD");
		infoPreco.nuNota = itemNotaVO.asBigDecimal("NUNOTA");
		infoPreco.numItem = itemNotaVO.asBigDecimal("SEQUENCIA");
		infoPreco.codLocal = getCodLocalPreco(info.getCodLocal());
		infoPreco.controle = info.getControle();
		infoPreco.dtVigor = info.getDtVigor();
		infoPreco.dtAlter = info.getDtAlter();

		if (StringUtils.getEmptyAsNull(formulaPrecoTab) == null) {
			double margLucro = prodVO.asDouble("MARGLUCRO");
			// Without a table formula, price = cost / (1 - margin/100): cost 80 with margin 20
			// gives 100, rounded to the product's DECVLR.
			infoPreco.preco = BigDecimalUtil.getRoundedDouble(info.getCusGerCal() / (1.0 - margLucro / 100.0), prodVO.asInt("DECVLR"));
		} else {
			double preco = 0.0;

			try {
				// A formula result that is not numeric leaves the price at 0.0.
				preco = BigDecimalUtil.valueOf(avalPrecoCusto.avaliarFormula(formulaPrecoTab).toString()).doubleValue();
			} catch (NumberFormatException e) {
			}
			infoPreco.preco = BigDecimalUtil.getRoundedDouble(preco, prodVO.asInt("DECVLR"));
		}
		
		avalPrecoCusto.atualizarPreco(infoPreco);
		avalPrecoCusto.atualizarPrecoFamilia(infoPreco);

	}

	/**
	 * Returns CUSGER of the latest cost row at or before dtAtual for the key normalised by the
	 * cost flags, or 0.0 when there is none.
	 */
	public double getCusto(BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, String controle, Timestamp dtAtual) throws Exception {
		Collection<Object> params = new ArrayList<Object>();
		StringBuffer where = new StringBuffer();
		where.append(" this.CODPROD = ? AND ");
		where.append(" this.CODEMP = ? AND ");
		where.append(" this.CODLOCAL = ? AND ");
		where.append(" this.CONTROLE = ? AND ");
		where.append(" this.DTATUAL = (	SELECT MAX(M.DTATUAL)");
		where.append(" 					FROM TGFCUS M ");
		where.append(" 					WHERE ");
		where.append(" 						M.CODPROD = this.CODPROD AND ");
		where.append(" 						M.CODEMP = this.CODEMP AND ");
		where.append(" 						M.CODLOCAL = this.CODLOCAL AND ");
		where.append(" 						M.CONTROLE = this.CONTROLE AND ");
		where.append(" 						M.DTATUAL <= ? ) ");

		params.add(codProd);
		params.add(getCodEmp(codEmp));
		params.add(getCodLocal(codLocal));
		params.add(getControle(controle));
		params.add(dtAtual);

		FinderWrapper finder = new FinderWrapper("Custo", where.toString(), params.toArray());
		Collection<DynamicVO> custos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (!custos.isEmpty()) {
			return ((DynamicVO) custos.iterator().next()).asDouble("CUSGER");
		} else {
			return 0.0;
		}
	}

	public String getNomeCampoDtCusto() {
		String strDtCusto = null;

		// Code 2, like any other unlisted code, falls to DTMOV.
		switch (fDtPAtuCust) {
		case 0:
			strDtCusto = "DTNEG";
			break;
		case 1:
			strDtCusto = "DTENTSAI";
			break;
		case 3:
			strDtCusto = "DTFATUR";
			break;
		default:
			strDtCusto = "DTMOV";
		}

		// Se a data do custo for DTENTSAI e nos parâmetros estiver o Calcular o
		// custo com a Data e a Hora da Nota, então campo usado é HRENTSAI.
		if (booCustoComHora) {
			// Only reachable with DTENTSAI selected, since booCustoComHora requires code 1.
			strDtCusto = "HRENTSAI";
		}

		return strDtCusto;
	}

	public NativeSql abreQueSomaCustoFormula(JdbcWrapper jdbc) throws Exception {
		// Built fresh on every call; the key conditions for flags that are off are blanked out in
		// the SQL text.
		NativeSql queSomaCustoFormula = new NativeSql(jdbc);
		queSomaCustoFormula.setReuseStatements(true);
		queSomaCustoFormula.loadSql(getClass(), "queSomaCustoFormula.sql");

		if (!fUsaLocalCusto) {
			StringUtils.replaceString("AND CUS.CODLOCAL = ICP.CODLOCALMP", " ", queSomaCustoFormula.getSqlBuf(), false);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", " ", queSomaCustoFormula.getSqlBuf(), false);
		}

		if (!fUsaControleCusto) {
			StringUtils.replaceString("AND CUS.CONTROLE = ICP.CONTROLEMP", " ", queSomaCustoFormula.getSqlBuf(), false);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", " ", queSomaCustoFormula.getSqlBuf(), false);
		}

		if (!fCustoPorEmpresa) {
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", " ", queSomaCustoFormula.getSqlBuf(), false);
		}
		return queSomaCustoFormula;
	}

	public NativeSql abreQueUltCus(JdbcWrapper jdbc) throws Exception {
		// Built fresh each time; the replaced conditions must match the SQL file text exactly, or
		// they stay in the query.
		NativeSql queUltCus = new NativeSql(jdbc);
		queUltCus.setReuseStatements(true);
		queUltCus.loadSql(getClass(), "queUltCus.sql");

		if (!fUsaLocalCusto) {
			StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", " ", queUltCus.getSqlBuf(), false);
			StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", " ", queUltCus.getSqlBuf(), false);
		}

		if (!fUsaControleCusto) {
			StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", " ", queUltCus.getSqlBuf(), false);
			StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", " ", queUltCus.getSqlBuf(), false);
		}

		if (!fCustoPorEmpresa) {
			StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", " ", queUltCus.getSqlBuf(), false);
			StringUtils.replaceString("AND CN.CODEMP = :CODEMP", " ", queUltCus.getSqlBuf(), false);
		}

		return queUltCus;
	}

	public NativeSql abreQueTGFCUS(JdbcWrapper jdbc) throws Exception {
		// Built only on first use; later calls just clear the bound parameters and return the same
		// statement.
		if (queTGFCUS == null) {
			queTGFCUS = new NativeSql(jdbc);
			queTGFCUS.loadSql(getClass(), "PrecoCustoHelper_queTgfCus.sql");
			queTGFCUS.setReuseStatements(true);

			if (!fUsaLocalCusto) {
				StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", " ", queTGFCUS.getSqlBuf(), false);
				StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", " ", queTGFCUS.getSqlBuf(), false);
			}

			if (!fUsaControleCusto) {
				StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", " ", queTGFCUS.getSqlBuf(), false);
				StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", " ", queTGFCUS.getSqlBuf(), false);
			}

			if (!fCustoPorEmpresa) {
				StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", " ", queTGFCUS.getSqlBuf(), false);
				StringUtils.replaceString("AND CN.CODEMP = :CODEMP", " ", queTGFCUS.getSqlBuf(), false);
			}
		} else {
			queTGFCUS.cleanParameters();
		}
		return queTGFCUS;
	}

	public NativeSql abreQueCustoTOP(JdbcWrapper jdbc) throws Exception {
		if (queCustoTOP == null) {
			queCustoTOP = new NativeSql(jdbc);
			queCustoTOP.loadSql(getClass(), "PrecoCustoHelper_queCustoTOP.sql");

			if (!fUsaLocalCusto) {
				StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", " ", queCustoTOP.getSqlBuf(), false);
			}

			if (!fUsaControleCusto) {
				StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", " ", queCustoTOP.getSqlBuf(), false);
			}

			if (!fCustoPorEmpresa) {
				StringUtils.replaceString("AND ITE.CODEMP = :CODEMP", " ", queCustoTOP.getSqlBuf(), false);
			}

			// A non-empty operation list replaces the "CAB.CODTIPOPER = 0" condition with an IN
			// list, so only those operations are searched for quotations.
			String topsParaBuscarCotacao = MGECoreParameter.getParameter("mge.top.para.procurar.cotacao.cst.devolucao").toString();
			if (StringUtils.getEmptyAsNull(topsParaBuscarCotacao) != null) {
				StringUtils.replaceString("AND CAB.CODTIPOPER = 0", "AND CAB.CODTIPOPER IN (" + topsParaBuscarCotacao + ")", queCustoTOP.getSqlBuf(), false);
			}
		} else {
			queCustoTOP.cleanParameters();
		}
		return queCustoTOP;
	}

	public NativeSql abreQueCusTresMeses(JdbcWrapper jdbc) throws Exception {
		if (queCusTresMeses == null) {
			queCusTresMeses = new NativeSql(jdbc);
			queCusTresMeses.loadSql(getClass(), "PrecoCustoHelper_queCusTresMeses.sql");

			if (!fUsaLocalCusto) {
				StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", " ", queCusTresMeses.getSqlBuf(), false);
			}

			if (!fUsaControleCusto) {
				StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", " ", queCusTresMeses.getSqlBuf(), false);
			}

			if (!fCustoPorEmpresa) {
				StringUtils.replaceString("AND ITE.CODEMP = :CODEMP", " ", queCusTresMeses.getSqlBuf(), false);
			}

			// The period clause is fixed when the statement is first built; other date columns
			// fall back to DTNEG when null.
			if ("DTNEG".equals(strDtCusto)) {
				StringUtils.replaceString("/*PERIODO*/", "CAB.DTNEG BETWEEN :DTINIC AND :DTFIM", queCusTresMeses.getSqlBuf(), false);
			} else {
				StringUtils.replaceString("/*PERIODO*/", String.format("nullValue( \"%s\" , CAB.DTNEG) BETWEEN :DTINIC AND :DTFIM", strDtCusto), queCusTresMeses.getSqlBuf(), false);
			}
		} else {
			queCusTresMeses.cleanParameters();
		}

		return queCusTresMeses;
	}

	public void setPersonalFilter(PersonalizedFilter filter) {
		personalFilter = filter;
	}

	/**
	 * Recomputes table prices from the latest cost per product, location and control in the period
	 * for one company, and returns how many prices atualizarPreco reported as changed.
	 */
	public int calcularPrecosTabela(InfoPrecoTabela info) throws Exception {
		JdbcWrapper jdbc = null;
		I18nManager i18n = I18nManager.getInstance();
		int changedLines = 0;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			EntityDAO.CompiledCriteria compiledCriteria = null;

			if (personalFilter != null) {
				compiledCriteria = personalFilter.compiledCriteria;
			}

			NativeSql natSql = new NativeSql(jdbc);

			natSql.appendSql(" SELECT");
			natSql.appendSql(" 		CUS.CODPROD");
			natSql.appendSql(" 		,CUS.CODEMP");
			natSql.appendSql(" 		,CUS.CODLOCAL");
			natSql.appendSql(" 		,CUS.CONTROLE");
			natSql.appendSql(" 		,CUS.DTATUAL");
			natSql.appendSql(" 		,CUS.CUSGER");
			natSql.appendSql(" 		,CUS.ENTRADACOMICMS");
			natSql.appendSql(" 		,CUS.ENTRADASEMICMS");
			natSql.appendSql(" 		,CUS.CUSVARIAVEL");
			natSql.appendSql(" 		,CUS.CUSREP");
			natSql.appendSql(" 		,CUS.ALTPRECO ");
			natSql.appendSql(" 		,TGFPRO.CODFORMPREC");
			natSql.appendSql(" 		,TGFPRO.MARGLUCRO");
			natSql.appendSql(" 		,TGFPRO.DECVLR");
			natSql.appendSql(" 		,CUS.CUSMED");
			natSql.appendSql(" 		,CUSMEDICM");
			natSql.appendSql("		,CUSSEMICM");
			natSql.appendSql(" FROM");
			natSql.appendSql(" 		TGFCUS CUS");
			natSql.appendSql(" 		,TGFPRO");

			if (compiledCriteria != null) {
				if (!StringUtils.isEmpty(compiledCriteria.getFrom())) {
					natSql.appendSql(compiledCriteria.getFrom());
				}
			}

			natSql.appendSql(" WHERE ");
			natSql.appendSql(" 		CUS.CODPROD <> 0");
			natSql.appendSql(" 		AND CUS.CODPROD = TGFPRO.CODPROD");
			natSql.appendSql(" 		AND CUS.DTATUAL BETWEEN :DTINI AND :DTFIM");
			natSql.appendSql(" 		AND CUS.CODEMP = :CODEMP");

			// The child-product option leaves out products listed as family children.
			if (info.usaCusProdPai) {
				natSql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGFFAM FAM WHERE FAM.CODPRODFILHO = CUS.CODPROD) ");
			}

			if (compiledCriteria != null) {
				if (!StringUtils.isEmpty(compiledCriteria.getWhere())) {
					natSql.appendSql(" AND ");
					natSql.appendSql(compiledCriteria.getWhere());
				}
			}

			natSql.appendSql(" ORDER BY");
			// DTATUAL DESC puts the latest cost first within each key, so the loop below keeps
			// only that row.
			natSql.appendSql(" 		CUS.CODPROD, CUS.CODLOCAL, CUS.CONTROLE, CUS.DTATUAL DESC");

			natSql.setNamedParameter("DTINI", info.dtIni);
			natSql.setNamedParameter("DTFIM", info.dtFim);
			natSql.setNamedParameter("CODEMP", info.codEmp);

			if (compiledCriteria != null) {
				natSql.addParameter(compiledCriteria.getParams());
			}

			ResultSet rs = null;

			try {
				rs = natSql.executeQuery();

				BigDecimal codProd = BigDecimal.ZERO;
				BigDecimal codLocal = BigDecimal.ZERO;
				String controle = "";

				String formPrecUsu = null;

				// A formula given in info overrides every product's own formula.
				if ((info.codForm != null) && (info.codForm.intValue() != 0)) {
					DynamicVO formPrecVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", info.codForm);

					if (!StringUtils.isEmpty(formPrecVO.asString("FORPRECOTAB"))) {
						formPrecUsu = formPrecVO.asString("FORPRECOTAB");
					}
				}

				AvaliadorFormula aval = new AvaliadorFormula();
				Map<String, Object> cacheAvaliador = new HashMap<String, Object>();

				EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
				EntityDAO empresaDAO = dwfEntityFacade.getDAOInstance("EmpresaFinanceiro");
				EntityDAO grupoProdutoDAO = dwfEntityFacade.getDAOInstance("GrupoProduto");

				// The QUEGRUPO, QUEEMP and QUEPROD names let formulas read group, company and
				// product fields once instantiated per row.
				aval.registryType("QUEGRUPO", grupoProdutoDAO);
				aval.registryType("QUEEMP", empresaDAO);
				aval.registryType("QUEPROD", produtoDAO);

				aval.set("CasasDecimais", fCustoDecimal);

				while (rs.next()) {
					// Later rows of a key already priced are skipped, with location and control
					// normalised by the price flags. For example, product 5 on the 10th and on the
					// 3rd, with equal keys, prices only the 10th. The starting product 0 never
					// matches, since rows with CODPROD 0 are excluded.
					if (rs.getBigDecimal("CODPROD").equals(codProd) && (getControlePreco(rs.getString("CONTROLE")).equals(controle))
							&& (getCodLocalPreco(rs.getBigDecimal("CODLOCAL")).equals(codLocal))) {
						continue;
					}

					codProd = rs.getBigDecimal("CODPROD");
					codLocal = getCodLocalPreco(rs.getBigDecimal("CODLOCAL"));
					controle = getControlePreco(rs.getString("CONTROLE"));

					String formPrec = formPrecUsu;

					if (formPrec == null) {
						BigDecimal codFormProd = rs.getBigDecimal("CODFORMPREC");

						if (codFormProd != null) {
							DynamicVO formPrecVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", codFormProd);

							if (!StringUtils.isEmpty(formPrecVO.asString("FORPRECOTAB"))) {
								formPrec = formPrecVO.asString("FORPRECOTAB");
							}
						}
					}

					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
					DynamicVO grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");
					DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", rs.getBigDecimal("CODEMP"));

					double preco = 0.0;

					if (formPrec != null) {
						// Lowercase and alternate aliases in the formula text are rewritten to the
						// registered uppercase names.
						formPrec = formPrec.replaceAll("queGrupo\\.", "QUEGRUPO.");
						formPrec = formPrec.replaceAll("queEmp\\.", "QUEEMP.");
						formPrec = formPrec.replaceAll("queProd\\.", "QUEPROD.");
						formPrec = formPrec.replaceAll("QUETGFPRO\\.", "QUEPROD.");
						formPrec = formPrec.replaceAll("queTGFPRO\\.", "QUEPROD.");

						aval.instantiateType("QUEPROD", produtoDAO, produtoVO);
						aval.instantiateType("QUEGRUPO", grupoProdutoDAO, grupoProdVO);
						aval.instantiateType("QUEEMP", empresaDAO, empresaVO);

						aval.set("CUSSEMICM", rs.getDouble("ENTRADASEMICMS"));
						aval.set("CUSCOMICM", rs.getDouble("ENTRADACOMICMS"));
						aval.set("CUSVAR", rs.getDouble("CUSVARIAVEL"));
						aval.set("CUSREP", rs.getDouble("CUSREP"));
						aval.set("CUSGER", rs.getDouble("CUSGER"));
						aval.set("CUSMED", rs.getDouble("CUSMED"));
						aval.set("CUSMEDCOMICM", rs.getDouble("CUSMEDICM"));
						aval.set("CUSMEDSEMICM", rs.getDouble("CUSSEMICM"));

						preco = BigDecimalUtil.valueOf(aval.avalia(formPrec).toString()).doubleValue();
					} else {
						// A margin of 100 or more would divide by zero or give a negative price,
						// so it is rejected.
						if (rs.getDouble("MARGLUCRO") >= 100) {
							StringBuilder msgConfigMargemLucroProd = new StringBuilder();
							msgConfigMargemLucroProd.append(i18n.getDescricao(jdbc, "msgProdutoMargemLucro1", "O produto ")).append(codProd)
									.append(i18n.getDescricao(jdbc, "msgProdutoMargemLucro2", " está com uma margem de lucro incorreta. "
											+ "A margem de lucro representa o percentual do preço que é reservado ao lucro e o preço não pode ser composto exclusivamente pelo lucro."
											+ " Defina uma margem menor que 100%."));

							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00267", new MGEModelException(msgConfigMargemLucroProd.toString()));
						}

						// Price = CUSGER / (1 - margin/100): for example 50 with margin 25 gives
						// 66.67 at two decimals.
						preco = rs.getDouble("CUSGER") / (1.0 - (rs.getDouble("MARGLUCRO") / 100.0));
					}

					// Rounded to the cost decimals parameter, unlike calcularPreco, which uses the
					// product's DECVLR.
					preco = BigDecimalUtil.getRoundedDouble(preco, fCustoDecimal);

					String strAltPreco = "";
					// ALTPRECO from the cost row is passed only when the equal-price option is on;
					// otherwise the empty string is passed.
					if (booAltPrecIgual) {
						strAltPreco = rs.getString("ALTPRECO");
					}

					// A new evaluator per row shares cacheAvaliador with the others.
					AvaliadorPrecoCusto avalPrecoCusto = new AvaliadorPrecoCusto(cacheAvaliador);
					AvaliadorPrecoCusto.InfoAtualizacaoPreco infoAtualPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();

					infoAtualPreco.codProd = codProd;
					infoAtualPreco.codLocal = codLocal;
					infoAtualPreco.preco = preco;
					infoAtualPreco.controle = controle;
					infoAtualPreco.dtVigor = info.dtVigor;
					infoAtualPreco.dtAlter = info.dtAlter;
					infoAtualPreco.altPreco = strAltPreco;
					infoAtualPreco.codTab = info.codTab;

					if (avalPrecoCusto.atualizarPreco(infoAtualPreco)) {
						changedLines++;
					}
					avalPrecoCusto.atualizarPrecoFamilia(infoAtualPreco);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return changedLines;
	}

	// Retorna o Custo Médio dos últimos 3 meses
	public BigDecimal getCustoMedioUltimosTresMeses(ItemNotaVO itemVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		// Se a TOP não usa custo médio na base da ST, retorna zero
		if (!cabVO.asDymamicVO("TipoOperacao").asBoolean("USACUSMEDBASEST")) {
			return BigDecimal.ZERO;
		}

		// Returns, for a note item, a cost per unit times QTDNEG used as a tax base, first from
		// entries of the last three months and otherwise from the latest cost or quotation. It
		// records each source in CustoDevolucao.
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Earlier CustoDevolucao rows for this item are removed first, so a rerun replaces
			// them.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("CustoDevolucao", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { itemVO.getNUNOTA(), itemVO.getSEQUENCIA() }));

			double custo = 0.0;
			double custoTotal = 0.0;
			double qtdEntradaTotal = 0.0;

			// Busca o custo do produto na TGFCUS
			NativeSql queTGFCUS = abreQueTGFCUS(jdbc);
			// Uses the shared cached queTGFCUS; its first row is the cost row read here.
			queTGFCUS.setNamedParameter("CODPROD", itemVO.getCODPROD());
			if (fCustoPorEmpresa) {
				queTGFCUS.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
			}
			if (fUsaLocalCusto) {
				queTGFCUS.setNamedParameter("CODLOCAL", itemVO.getCODLOCALORIG());
			}
			if (fUsaControleCusto) {
				queTGFCUS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.getCONTROLE()));
			}
			ResultSet rsetQueTGFCUS = null;
			ResultSet rsetCusTresMeses = null;

			try {
				rsetQueTGFCUS = queTGFCUS.executeQuery();

				if (rsetQueTGFCUS.next()) {
					// Every entry is weighted by this same variable cost: entries of 10 and 5 give
					// (10+5)·cv / 15 = cv. Any entry quantity therefore yields custoVariavel.
					final double custoVariavel = rsetQueTGFCUS.getDouble("CUSVARIAVEL");

					// Calcula o custo médio considerando as entradas lançadas de 3
					// meses atrás até a data da nota
					NativeSql queCusTresMeses = abreQueCusTresMeses(jdbc);
					queCusTresMeses.setNamedParameter("CODPROD", itemVO.getCODPROD());
					Timestamp dtFim = null;
					// The three-month window ends at the header's cost-date column, or at DTNEG
					// when that column is DTNEG or null.
					if (!"DTNEG".equals(strDtCusto) && cabVO.asTimestamp(strDtCusto) != null) {
						queCusTresMeses.setNamedParameter("DTINIC", new Timestamp(TimeUtils.add(cabVO.asTimestamp(strDtCusto).getTime(), -3, Calendar.MONTH)));
						dtFim = cabVO.asTimestamp(strDtCusto);
					} else {
						queCusTresMeses.setNamedParameter("DTINIC", new Timestamp(TimeUtils.add(cabVO.asTimestamp("DTNEG").getTime(), -3, Calendar.MONTH)));
						dtFim = cabVO.asTimestamp("DTNEG");
					}

					// Se a data fim não tem hora, considera até o fim do dia
					if (dtFim.getTime() == TimeUtils.clearTime(dtFim.getTime())) {
						queCusTresMeses.setNamedParameter("DTFIM", new Timestamp(TimeUtils.getDayEnd(dtFim.getTime())));
					} else {
						queCusTresMeses.setNamedParameter("DTFIM", dtFim);
					}
					if (fCustoPorEmpresa) {
						queCusTresMeses.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
					}
					if (fUsaLocalCusto) {
						queCusTresMeses.setNamedParameter("CODLOCAL", itemVO.getCODLOCALORIG());
					}
					if (fUsaControleCusto) {
						queCusTresMeses.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.getCONTROLE()));
					}

					rsetCusTresMeses = queCusTresMeses.executeQuery();

					while (rsetCusTresMeses.next()) {
						double qtdEntradas = rsetCusTresMeses.getDouble("ENTRADAS") + rsetCusTresMeses.getDouble("ENTCOMPLEM");
						custoTotal += custoVariavel * qtdEntradas;
						qtdEntradaTotal += qtdEntradas;

						// One CustoDevolucao row is recorded per origin entry, with the cost row's
						// date and value.
						final DadosCustoDevolucao dadosCustoDev = new DadosCustoDevolucao();
						dadosCustoDev.nuNota = itemVO.getNUNOTA();
						dadosCustoDev.sequencia = itemVO.getSEQUENCIA();
						dadosCustoDev.nuNotaOrig = rsetCusTresMeses.getBigDecimal("NUNOTA");
						dadosCustoDev.sequenciaOrig = rsetCusTresMeses.getBigDecimal("SEQUENCIA");
						dadosCustoDev.dhCusto = rsetQueTGFCUS.getTimestamp("DTATUAL");
						dadosCustoDev.vlrCus = BigDecimal.valueOf(custoVariavel);

						saveCustoDevolucao(dwfEntityFacade, dadosCustoDev, itemVO);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsetQueTGFCUS);
				JdbcUtils.closeResultSet(rsetCusTresMeses);
			}
			// When entries give no positive cost, it looks back diasProcurarCotacao days from the
			// cost date for the last cost or quotation; the result is cost times QTDNEG rounded to
			// fCustoDecimal, for example 12.5 × 4 = 50.
			if (qtdEntradaTotal > 0) {
				custo = custoTotal / qtdEntradaTotal;
			}
			// Não encontrou custo pelas entradas dos 3 últimos meses
			if (custo <= 0) {
				// Procura o último custo ou cotação
				int diasProcurarCotacao = MGECoreParameter.getParameterAsInt("mge.dias.para.procurar.cotacao.cst.devolucao");
				// The quotation fallback always filters by the header company, whatever
				// fCustoPorEmpresa says.
				NativeSql sqlQueCustoTOP = abreQueCustoTOP(jdbc);
				sqlQueCustoTOP.setNamedParameter("DATINI", new Timestamp(TimeUtils.add(cabVO.asTimestamp(strDtCusto).getTime(), -1 * diasProcurarCotacao, Calendar.DATE)));
				sqlQueCustoTOP.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
				sqlQueCustoTOP.setNamedParameter("CODPROD", itemVO.getCODPROD());
				ResultSet rsetQueCustoTOP = null;

				try {
					rsetQueCustoTOP = sqlQueCustoTOP.executeQuery();
					if (rsetQueCustoTOP.next()) {
						custo = rsetQueCustoTOP.getDouble("VLRUNIT");
					}
					// Não encontrou custo ou cotação
					if (custo <= 0) {
						throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00268", new PersistenceException("Não encontramos o Custo ou a Cotação para calcular a Base da ST. Verifique os custos do produto ou os parâmetros COTCSTDEVTOP e COTCSTDEVDIA"));
					} else {
						final DadosCustoDevolucao dadosCustoDev = new DadosCustoDevolucao();
						dadosCustoDev.nuNota = itemVO.getNUNOTA();
						dadosCustoDev.sequencia = itemVO.getSEQUENCIA();
						dadosCustoDev.nuNotaOrig = BigDecimal.ZERO;
						dadosCustoDev.sequenciaOrig = BigDecimal.ZERO;
						dadosCustoDev.dhCusto = rsetQueCustoTOP.getTimestamp(strDtCusto);
						dadosCustoDev.vlrCus = BigDecimal.valueOf(custo);
						dadosCustoDev.numCotacao = rsetQueCustoTOP.getBigDecimal("NUNOTA");

						saveCustoDevolucao(dwfEntityFacade, dadosCustoDev, itemVO);
					}
				} finally {
					JdbcUtils.closeResultSet(rsetQueCustoTOP);
				}
			}
			// Retorna o custo encontrado multiplicado pela quantidade negociada
			return BigDecimalUtil.getRounded((custo * itemVO.getQTDNEG().doubleValue()), fCustoDecimal);
		} finally {
			// Closes the session opened at the top.
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Builds a CustoDevolucao VO. For an item without a primary key it goes into the item's
	 * CustoDevolucao collection, created on first use; otherwise it is created right away as an
	 * entity.
	 */
	private void saveCustoDevolucao(EntityFacade dwfEntityFacade, DadosCustoDevolucao dadosCustoDev, ItemNotaVO itemVO) throws Exception {
		DynamicVO custoDevolucaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CustoDevolucao");
		custoDevolucaoVO.setProperty("NUNOTA", dadosCustoDev.nuNota);
		custoDevolucaoVO.setProperty("SEQUENCIA", dadosCustoDev.sequencia);
		custoDevolucaoVO.setProperty("NUNOTAORIG", dadosCustoDev.nuNotaOrig);
		custoDevolucaoVO.setProperty("SEQUENCIAORIG", dadosCustoDev.sequenciaOrig);
		custoDevolucaoVO.setProperty("DHCUSTO", dadosCustoDev.dhCusto);
		custoDevolucaoVO.setProperty("VLRCUS", dadosCustoDev.vlrCus);

		if (dadosCustoDev.numCotacao != null) {
			custoDevolucaoVO.setProperty("NUNOTACOTACAO", dadosCustoDev.numCotacao);
		}

		if ((itemVO != null) && (itemVO.getPrimaryKey() == null)) {
			Collection custoDev = itemVO.asCollection("CustoDevolucao");

			if (custoDev == null) {
				custoDev = new ArrayList();

				itemVO.setProperty("CustoDevolucao", custoDev);
			}

			custoDev.add(custoDevolucaoVO);
		} else {
			dwfEntityFacade.createEntity("CustoDevolucao", (EntityVO) custoDevolucaoVO);
		}
	}

	/**
	 * Cost key normalisers: with the flag off, company becomes 1, location 0 and control " "
	 * (control also when null), matching the rows stored under that setting.
	 */
	private BigDecimal getCodEmp(BigDecimal codEmp) {
		if (fCustoPorEmpresa) {
			return codEmp;
		} else {
			return BigDecimal.ONE;
		}
	}

	private BigDecimal getCodLocal(BigDecimal codLocal) {
		if (fUsaLocalCusto) {
			return codLocal;
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Price-side normalisers, driven by the price flags rather than the cost flags.
	 */
	private BigDecimal getCodLocalPreco(BigDecimal codLocal) {
		if (fUsaLocalPreco) {
			return codLocal;
		} else {
			return BigDecimal.ZERO;
		}
	}

	private String getControle(String controle) {
		if (fUsaControleCusto && (controle != null)) {
			return controle;
		} else {
			return " ";
		}
	}

	private String getControlePreco(String controle) {
		if ((fUsaControlePreco) && (controle != null)) {
			return controle;
		} else {
			return " ";
		}
	}

	/**
	 * Order matters: getNomeCampoDtCusto reads fDtPAtuCust and booCustoComHora, so it runs after
	 * both are set.
	 */
	private void inicializaParametros() throws Exception {
		fDtPAtuCust = ((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
		fCustoDecimal = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
		fTipAtualTab = MGECoreParameter.getParameterAsInt("com.tipo.atualizacao.tab.preco");
		booCustoComHora = ((fDtPAtuCust == 1) && ((Boolean) MGECoreParameter.getParameter("com.calc.custo.dtentsai")));
		fCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		fUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		fUsaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		fCustoIndepDt = (Boolean) MGECoreParameter.getParameter("com.atual.custo.indep.data");
		booCalcCMCAF = (Boolean) MGECoreParameter.getParameter("com.calc.custo.ca.confirmacao");
		fUsaLocalPreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
		fUsaControlePreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
		booAltPrecIgual = (Boolean) MGECoreParameter.getParameter("com.altera.preco.igual");
		booDiminuiPreco = MGECoreParameter.getParameterAsBoolean("com.calc.preco.menor.vigor");
		dtNotaComplemento = MGECoreParameter.getParameterAsInt("mge.data.calculo.custo.nota.complemento");
		paramUsaProdutoGenerico = MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico");
		calculoCustoAssincrono = MGECoreParameter.getParameterAsInt(CALCULO_CUSTO_ASSINCRONO);

		strDtCusto = getNomeCampoDtCusto();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();

		booTemFamilia = temFamilia(jdbcWrapper);
		booTemCustoComHora = temCustoComHora(jdbcWrapper);
		booTemProducao = temProducao(jdbcWrapper);

		// CUSMEDAUT and CUSMEDSOMA each give a logical flag and a company list; a missing
		// parameter gives false and an empty list.
		ParametroSistemaVO parametroSistema = getValorTSIPAR("CUSMEDAUT");
		booCusMedAut = getParameterValueAsBoolean(parametroSistema);
		empCusMedAutList = getParameterValueAsList(parametroSistema);

		parametroSistema = getValorTSIPAR("CUSMEDSOMA");
		booCustoMedSoma = getParameterValueAsBoolean(parametroSistema);
		empCustoMedSomaList = getParameterValueAsList(parametroSistema);

		// Also runs the per-resource cost process setup for the current service context.
		configuraProcessoAtualizacaoCusto();
	}

	public int getDecimaisCusto() {
		return fCustoDecimal;
	}

	/**
	 * Lists table price changes caused by a note at a given effective date, one
	 * VariacaoPrecoCompra per result row, with null amounts turned into zero.
	 */
	public Collection<VariacaoPrecoCompra> getVariacaoPrecoCompra(BigDecimal nuNota, Timestamp dtVigor) throws Exception {

		Collection<VariacaoPrecoCompra> variacoesPreco = new ArrayList<VariacaoPrecoCompra>();
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queVariacaoPreco = new NativeSql(jdbc);
			queVariacaoPreco.loadSql(getClass(), "queVariacaoPreco.sql");
			// Location and control price flags are read fresh from the parameters here, rather
			// than from the fields set at construction.
			boolean usaLocalPreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.local");
			boolean usaControlePreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");

			queVariacaoPreco.setNamedParameter("NUNOTA", nuNota);
			queVariacaoPreco.setNamedParameter("DTVIGOR", dtVigor);
			queVariacaoPreco.setNamedParameter("DIMINUIPRECO", booDiminuiPreco ? "S" : "N");
			queVariacaoPreco.setNamedParameter("PRECOPORLOCAL", usaLocalPreco ? "S" : "N");
			queVariacaoPreco.setNamedParameter("PRECOPORCONTROLE", usaControlePreco ? "S" : "N");
			ResultSet rset = null;
			try {
				rset = queVariacaoPreco.executeQuery();
				while (rset.next()) {
					VariacaoPrecoCompra varPreco = new VariacaoPrecoCompra();
					varPreco.codTab = rset.getBigDecimal("CODTAB");
					varPreco.codProd = rset.getBigDecimal("CODPROD");
					varPreco.descrProd = rset.getString("DESCRPROD");
					varPreco.complemento = rset.getString("COMPLDESC");
					varPreco.controle = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));
					varPreco.dtVigor = rset.getTimestamp("DTVIGOR");
					varPreco.percVariacao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VARIACAO"));
					varPreco.preco = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDA"));
					varPreco.precoAnterior = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRANTERIOR"));
					varPreco.variacaoPreco = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VARIACAOVLR"));
					variacoesPreco.add(varPreco);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return variacoesPreco;
	}

	/**
	 * Input for calcularPrecosTabela, which reads the fields directly: period, company, optional
	 * formula, target table, dates and the child-product option.
	 */
	public static class InfoPrecoTabela {
		private BigDecimal codEmp;
		private BigDecimal codForm;
		private BigDecimal codTab;
		private Timestamp dtAlter;
		private Timestamp dtFim;
		private Timestamp dtIni;
		private Timestamp dtVigor;
		private boolean usaCusProdPai;

		public BigDecimal getCodEmp() {
			return this.codEmp;
		}

		public BigDecimal getCodForm() {
			return this.codForm;
		}

		public BigDecimal getCodTab() {
			return this.codTab;
		}

		public Timestamp getDtAlter() {
			return this.dtAlter;
		}

		public Timestamp getDtFim() {
			return this.dtFim;
		}

		public Timestamp getDtIni() {
			return this.dtIni;
		}

		public Timestamp getDtVigor() {
			return this.dtVigor;
		}

		public boolean isUsaCusProdPai() {
			return this.usaCusProdPai;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodForm(BigDecimal codForm) {
			this.codForm = codForm;
		}

		public void setCodTab(BigDecimal codTab) {
			this.codTab = codTab;
		}

		public void setDtAlter(Timestamp dtAlter) {
			this.dtAlter = dtAlter;
		}

		public void setDtFim(Timestamp dtFim) {
			this.dtFim = dtFim;
		}

		public void setDtIni(Timestamp dtIni) {
			this.dtIni = dtIni;
		}

		public void setDtVigor(Timestamp dtVigor) {
			this.dtVigor = dtVigor;
		}

		public void setUsaCusProdPai(boolean usaCusProdPai) {
			this.usaCusProdPai = usaCusProdPai;
		}
	}

	/**
	 * Read-only result of getVariacaoPrecoCompra, which fills the fields directly.
	 */
	public static class VariacaoPrecoCompra {
		private BigDecimal codProd;
		private String descrProd;
		private String complemento;
		private String controle;
		private BigDecimal codTab;
		private Timestamp dtVigor;
		private BigDecimal preco;
		private BigDecimal percVariacao;
		private BigDecimal precoAnterior;
		private BigDecimal variacaoPreco;

		public BigDecimal getCodProd() {
			return this.codProd;
		}

		public String getDescrProd() {
			return this.descrProd;
		}

		public String getComplemento() {
			return this.complemento;
		}

		public String getControle() {
			return this.controle;
		}

		public BigDecimal getCodTab() {
			return this.codTab;
		}

		public Timestamp getDtVigor() {
			return this.dtVigor;
		}

		public BigDecimal getPreco() {
			return this.preco;
		}

		public BigDecimal getPercVariacao() {
			return this.percVariacao;
		}

		public BigDecimal getPrecoAnterior() {
			return this.precoAnterior;
		}

		public BigDecimal getVariacaoPreco() {
			return this.variacaoPreco;
		}
	}

	public static class Resultado {
		private int resultado;

		public void setResultado(int resultado) {
			this.resultado = resultado;
		}

		public int getResultado() {
			return resultado;
		}
	}

	/**
	 * Carries a costing run's scope (period, company, filter text with positional params) and its
	 * running state. Note, date and filter are overwritten as processing moves on, so callers
	 * clone it where the original is needed.
	 */
	public static class DadosCusto {
		private boolean calcCstProdOrdem;
		private boolean calcCstProdSemMP;
		private boolean recalcular;
		/**
		 * New instances delete automatic costs in the period before recalculating, unless the
		 * caller turns these off.
		 */
		private boolean automatico = true;
		private boolean exclusao = true;
		private boolean excluirCustos = true;
		private BigDecimal codProd;
		private BigDecimal codEmp;
		private BigDecimal nuNota;
		private Timestamp dtRef;
		private Timestamp dtFim;
		private Timestamp dtIni;
		private String custoIndependeDt;
		private String tipMov;
		private String filtro;
		private ArrayList<Object> paramsFiltro;
		private int qtdLinhas;
		private JdbcWrapper jdbc;
		private Timestamp dtRefAnt;

		/**
		 * Leaves jdbc null, so getQtdLinhas needs setJdbc first.
		 */
		public DadosCusto() {
			// Construtor padrão.
		}

		public DadosCusto(JdbcWrapper jdbc) {
			setJdbc(jdbc);
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setDtIni(Timestamp dtIni) {
			this.dtIni = dtIni;
		}

		public Timestamp getDtIni() {
			return dtIni;
		}

		public void setDtFim(Timestamp dtFim) {
			this.dtFim = dtFim;
		}

		public Timestamp getDtFim() {
			return dtFim;
		}

		/*
		 * qtdLinhas guarda a quantidade de linhas de custos de referência.
		 * Na leitura é atualizado com a diferença entre as linhas atuais
		 * e essa referência.
		 */
		public void setQtdLinhas(int qtdLinhas) {
			// Holds the baseline row count that getQtdLinhas measures against.
			this.qtdLinhas = qtdLinhas;
		}

		/**
		 * Counts TGFCUS now and stores the absolute difference from the stored value in its place.
		 * For example, a baseline of 1000 and 1200 rows now gives 200, and 200 becomes the stored
		 * value.
		 */
		public int getQtdLinhas() throws Exception {
			NativeSql sqlQtdCus = new NativeSql(getJdbc());

			sqlQtdCus.appendSql("SELECT COUNT(1) FROM TGFCUS");

			ResultSet rsQtd = null;
			try {
				rsQtd = sqlQtdCus.executeQuery();

				if (rsQtd.next()) {
					qtdLinhas = Math.abs(rsQtd.getInt(1) - qtdLinhas);
				}
			} finally {
				JdbcUtils.closeResultSet(rsQtd);
			}

			return qtdLinhas;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setDtRef(Timestamp dtRef) {
			this.dtRef = dtRef;
		}

		public Timestamp getDtRef() {
			return dtRef;
		}

		public void setAutomatico(boolean automatico) {
			this.automatico = automatico;
		}

		public boolean isAutomatico() {
			return automatico;
		}

		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		public String getTipMov() {
			return tipMov;
		}

		public void setFiltro(String filtro) {
			this.filtro = filtro;
		}

		public String getFiltro() {
			return filtro;
		}

		public void setParamsFiltro(ArrayList<Object> paramsFiltro) {
			this.paramsFiltro = paramsFiltro;
		}

		public ArrayList<Object> getParamsFiltro() {
			return paramsFiltro;
		}

		public void setCalcCstProdSemMP(boolean calcCstProdSemMP) {
			this.calcCstProdSemMP = calcCstProdSemMP;
		}

		public boolean isCalcCstProdSemMP() {
			return calcCstProdSemMP;
		}

		public void setCalcCstProdOrdem(boolean calcCstProdOrdem) {
			this.calcCstProdOrdem = calcCstProdOrdem;
		}

		public boolean isCalcCstProdOrdem() {
			return calcCstProdOrdem;
		}

		public void setJdbc(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
		}

		public JdbcWrapper getJdbc() {
			return jdbc;
		}

		public void setCustoIndependeDt(String custoIndependeDt) {
			this.custoIndependeDt = custoIndependeDt;
		}

		public String getCustoIndependeDt() {
			return custoIndependeDt;
		}

		public void setRecalcular(boolean recalcular) {
			this.recalcular = recalcular;
		}

		public boolean isRecalcular() {
			return recalcular;
		}

		public void setExclusao(boolean exclusao) {
			this.exclusao = exclusao;
		}

		public boolean isExclusao() {
			return exclusao;
		}

		public void setExcluirCustos(boolean excluirCustos) {
			this.excluirCustos = excluirCustos;
		}

		public boolean isExcluirCustos() {
			return excluirCustos;
		}

		public void setDtRefAnt(Timestamp dtRefAnt) {
			this.dtRefAnt = dtRefAnt;
		}

		public Timestamp getDtRefAnt() {
			return dtRefAnt;
		}
		
		
		/**
		 * Copies every field; paramsFiltro goes into a new list so later changes to the original
		 * list do not reach the clone, while its elements are shared.
		 */
		public DadosCusto buildClone() {
			DadosCusto clone = new DadosCusto();
			
			clone.automatico = this.automatico;
			clone.calcCstProdOrdem = this.calcCstProdOrdem;
			clone.calcCstProdSemMP = this.calcCstProdSemMP;
			clone.codEmp = this.codEmp;
			clone.codProd = this.codProd;
			clone.custoIndependeDt = this.custoIndependeDt;
			clone.dtFim = this.dtFim;
			clone.dtIni = this.dtIni;
			clone.dtRef = this.dtRef;
			clone.dtRefAnt = this.dtRefAnt;
			clone.exclusao = this.exclusao;
			clone.excluirCustos = this.excluirCustos;
			clone.filtro = this.filtro;
			clone.jdbc = this.jdbc;
			clone.nuNota = this.nuNota;
			clone.paramsFiltro = this.paramsFiltro != null ? new ArrayList<Object>(this.paramsFiltro) : this.paramsFiltro;
			clone.qtdLinhas = this.qtdLinhas;
			clone.recalcular = this.recalcular;
			clone.tipMov = this.tipMov;
			
			return clone;
		}
		
		/**
		 * Compares every field except paramsFiltro, qtdLinhas and jdbc, and is used by the
		 * duplicate test in calcularCustosProdutosGenericos. BigDecimals and dates are compared by
		 * compareTo, so 1.0 equals 1.00.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final DadosCusto other = (DadosCusto) obj;
			
			return 
				(other.automatico == this.automatico) &&			
				(other.calcCstProdOrdem == this.calcCstProdOrdem) &&
				(other.calcCstProdSemMP == this.calcCstProdSemMP) &&
				(other.recalcular == this.recalcular) &&
				(other.exclusao == this.exclusao) && 
				(other.excluirCustos == this.excluirCustos) &&
				( (other.codEmp == null && codEmp == null) || other.codEmp.compareTo(this.codEmp) == 0) &&
				( (other.codProd == null && codProd == null) || other.codProd.compareTo(this.codProd) == 0) &&
				( (other.nuNota == null && nuNota == null) || other.nuNota.compareTo(this.nuNota) == 0) &&
				( (other.custoIndependeDt == null && custoIndependeDt == null) || other.custoIndependeDt.equals(this.custoIndependeDt)) && 
				( (this.dtFim == null && other.dtFim == null) || other.dtFim.compareTo(this.dtFim) == 0) &&
				( (this.dtIni == null && other.dtIni == null) || other.dtIni.compareTo(this.dtIni) == 0) &&
				( (this.dtRef == null && other.dtRef == null) || other.dtRef.compareTo(this.dtRef) == 0) &&
				( (this.dtRefAnt == null && other.dtRefAnt == null) || other.dtRefAnt.compareTo(this.dtRefAnt) == 0) &&
				( (other.filtro == null && this.filtro == null) || other.filtro.equals(this.filtro)) &&
				( (other.tipMov == null && this.tipMov == null) || other.tipMov.equals(this.tipMov));
		}
	}

	/**
	 * Extra query criteria for price recalculation; calcularPrecosTabela uses only
	 * compiledCriteria.
	 */
	public static class PersonalizedFilter {
		private BigDecimal codLocal;
		private EntityDAO.CompiledCriteria compiledCriteria;
		private String controle;

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public EntityDAO.CompiledCriteria getCompiledCriteria() {
			return compiledCriteria;
		}

		public String getControle() {
			return controle;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public void setCompiledCriteria(EntityDAO.CompiledCriteria compiledCriteria) {
			this.compiledCriteria = compiledCriteria;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}
	}

	/**
	 * Values for one CustoDevolucao row; numCotacao is set only when a quotation supplied the
	 * cost.
	 */
	private class DadosCustoDevolucao {
		BigDecimal nuNota;
		BigDecimal sequencia;
		BigDecimal nuNotaOrig;
		BigDecimal sequenciaOrig;
		Timestamp dhCusto;
		BigDecimal vlrCus;
		BigDecimal numCotacao;
	}

	/**
	 * Production cost for one note: runs the production procedure from DTENTSAI, or DTNEG when
	 * that is null, up to today. When the operation type prices, it then updates sale prices for
	 * each produced item in its own transaction.
	 */
	public void calcularCustoProducao(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		NativeSql queProducao = null;
		final ResultSet[] rsProducao = new ResultSet[1];
		try {
			BigDecimal empresaCusto = getCodEmp(cabVO.asBigDecimal("CODEMP"));
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			DynamicVO empVO = null;
			if (fCustoPorEmpresa) {
				empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { empresaCusto });
			}
			// The price table comes from the company only with per-company cost, otherwise 0.
			final BigDecimal codTab = (fCustoPorEmpresa && (empVO != null)) ? empVO.asBigDecimalOrZero("CODTABCALC") : BigDecimal.ZERO;

			final DadosCusto dadosCusto = new DadosCusto(jdbc);
			// Company 0 means the procedure covers every company.
			dadosCusto.setCodEmp(fCustoPorEmpresa ? cabVO.asBigDecimal("CODEMP") : BigDecimal.ZERO);
			dadosCusto.setDtIni(cabVO.asTimestamp("DTENTSAI") == null ? cabVO.asTimestamp("DTNEG") : cabVO.asTimestamp("DTENTSAI"));
			dadosCusto.setDtFim(TimeUtils.getToday() < dadosCusto.getDtIni().getTime() ? dadosCusto.getDtIni() : new Timestamp(TimeUtils.getToday()));

			calcularCustoProducao(dadosCusto, jdbc);

			if ("S".equals(topVO.asString("PRECIFICA"))) {
				queProducao = new NativeSql(jdbc, getClass(), "PrecoCustoHelper_queProducao.sql");
				queProducao.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				rsProducao[0] = queProducao.executeQuery();

				while (rsProducao[0].next()) {
					JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper localJdbc = null;
							try {
								localJdbc = dwfEntityFacade.getJdbcWrapper();
								localJdbc.openSession();

								atualizarPrecoVendaProducao(localJdbc, cabVO, codTab, rsProducao[0].getBigDecimal("SEQUENCIA"), rsProducao[0].getBigDecimal("CODPROD"), rsProducao[0].getString("CONTROLE"), BigDecimalUtil
										.getValueOrZero(rsProducao[0].getBigDecimal("CODLOCALORIG")), BigDecimalUtil.getValueOrZero(rsProducao[0].getBigDecimal("QTDNEG")), rsProducao[0].getString("ALTPRECO"));
							} finally {
								JdbcWrapper.closeSession(localJdbc);
							}
						}
					});
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsProducao[0]);

			NativeSql.releaseResources(queProducao);
		}

	}

	/**
	 * Writes the day's weighted cost for one item's key, and can recompute average cost for that
	 * day.
	 */
	private void atualizaTgfCus(JdbcWrapper jdbc, boolean calcularCustoMedio, BigDecimal codEmp, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd, String controleProd, BigDecimal codLocalOrig,
			BigDecimal qtdNeg) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		ResultSet rsetQueTGFCUS = null;
		ResultSet rsetSomaCusto = null;

		try {
			rsetQueTGFCUS = abreCusto(jdbc, codEmp, codProd, codLocalOrig, controleProd);

			boolean queTGFCUSisEmpty = !rsetQueTGFCUS.next();

			// Se o custo depende da data e já existe custo posterior à data
			// informada, não realiza a atualização
			if ((!fCustoIndepDt) && (!queTGFCUSisEmpty) && (rsetQueTGFCUS.getTimestamp("DTATUAL").after(dtNeg))) {
				return;
			}

			PersistentLocalEntity custoEntity = null;
			DynamicVO custoVO = null;

			BigDecimal empresaCusto = getCodEmp(codEmp);

			// Se já existe custo na mesma data, atualiza-o; senão cria um novo
			if ((!queTGFCUSisEmpty) && (rsetQueTGFCUS.getTimestamp("DTATUAL").compareTo(dtNeg) == 0)) {
				custoEntity = dwfEntityFacade.findEntityByPrimaryKey("Custo", new Object[] { rsetQueTGFCUS.getBigDecimal("CODPROD"), rsetQueTGFCUS.getBigDecimal("CODEMP"), rsetQueTGFCUS.getTimestamp("DTATUAL"),
						rsetQueTGFCUS.getBigDecimal("CODLOCAL"), ComercialUtils.trimControleEstoque(rsetQueTGFCUS.getString("CONTROLE")), rsetQueTGFCUS.getBigDecimal("NUNOTA"), rsetQueTGFCUS.getBigDecimal("SEQUENCIA") });
				custoVO = (DynamicVO) custoEntity.getValueObject();
			} else {
				custoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Custo");
				custoVO.setProperty("CODEMP", empresaCusto);
				custoVO.setProperty("CODPROD", codProd);
				custoVO.setProperty("DTATUAL", dtNeg);
				custoVO.setProperty("CODLOCAL", getCodLocal(codLocalOrig));
				custoVO.setProperty("CONTROLE", getControle(controleProd));
			}

			// Seta os valores somados dos itens e divide pela quantidade
			// negociada para pegar o custo médio ponderado no dia
			rsetSomaCusto = abreSomaCusto(jdbc, dtNeg, nuNota, sequencia);
			if (rsetSomaCusto.next()) {
				// Every value is the summed amount divided by qtdNeg: CUSGER 300 over 12 gives 25.
				// CUSREP takes the summed average cost when CUSMEDSOMA applies to the company
				// (empty list means all).
				if (booCustoMedSoma && (empCustoMedSomaList.isEmpty() || empCustoMedSomaList.contains(empresaCusto.toString()))) {
					custoVO.setProperty("CUSREP", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSMED")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
				} else {
					custoVO.setProperty("CUSREP", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSREP")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
				}
				custoVO.setProperty("VLRVENDAFIXO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("VLRVENDAFIXO")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
				custoVO.setProperty("CUSGER", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSGER")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
				custoVO.setProperty("CUSVARIAVEL", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSVARIAVEL")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
			}

			if (custoEntity != null) {
				custoEntity.setValueObject((EntityVO) custoVO);
			} else {
				dwfEntityFacade.createEntity("Custo", (EntityVO) custoVO);
			}

			if (calcularCustoMedio) {
				// The average-cost filter uses the normalised keys; the company goes through
				// dadosCusto, as 0 without per-company cost.
				StringBuffer strFiltro = new StringBuffer();
				strFiltro.append(" (").append("ALIAS.CODPROD = ").append(codProd);
				strFiltro.append(" AND ALIAS.CODLOCAL = ").append(getCodLocal(codLocalOrig));
				strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(getControle(controleProd))).append("'").append(") ");

				DadosCusto dadosCusto = new DadosCusto();
				dadosCusto.setCodEmp(fCustoPorEmpresa ? empresaCusto : BigDecimal.ZERO);
				dadosCusto.setDtIni(dtNeg);
				dadosCusto.setDtFim(dtNeg);
				dadosCusto.setFiltro(strFiltro.toString());
				dadosCusto.setParamsFiltro(null);

				calcularCustoMedio(dadosCusto, jdbc);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetQueTGFCUS);
			JdbcUtils.closeResultSet(rsetSomaCusto);
		}
	}

	/**
	 * Binds only the key parameters whose flags are on; the others were blanked out of the SQL by
	 * abreQueTGFCUS.
	 */
	private ResultSet abreCusto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocalOrig, String controleProd) throws Exception {
		NativeSql queTGFCUS = abreQueTGFCUS(jdbc);
		queTGFCUS.setNamedParameter("CODPROD", codProd);
		if (fCustoPorEmpresa) {
			queTGFCUS.setNamedParameter("CODEMP", codEmp);
		}

		if (fUsaLocalCusto) {
			queTGFCUS.setNamedParameter("CODLOCAL", codLocalOrig);
		}

		if (fUsaControleCusto) {
			queTGFCUS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controleProd));
		}

		return queTGFCUS.executeQuery();
	}

	private ResultSet abreSomaCusto(JdbcWrapper jdbc, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		NativeSql queSomaCusto = abreQueSomaCusto(jdbc);
		queSomaCusto.setNamedParameter("HOJE", dtNeg);
		queSomaCusto.setNamedParameter("NUNOTA", nuNota);
		queSomaCusto.setNamedParameter("SEQUENCIA", sequencia);
		return queSomaCusto.executeQuery();
	}

	/**
	 * Cached like queTGFCUS: built once, then only its parameters are cleared.
	 */
	private NativeSql abreQueSomaCusto(JdbcWrapper jdbc) throws Exception {
		if (queSomaCusto == null) {
			queSomaCusto = new NativeSql(jdbc);
			queSomaCusto.setReuseStatements(true);
			queSomaCusto.loadSql(getClass(), "PrecoCustoHelper_queSomaCusto.sql");

			if (!fUsaLocalCusto) {
				StringUtils.replaceString("AND CUS.CODLOCAL = ITE.CODLOCALORIG", " ", queSomaCusto.getSqlBuf(), false);
				StringUtils.replaceString("AND C.CODLOCAL = CUS.CODLOCAL", " ", queSomaCusto.getSqlBuf(), false);
			}

			if (!fUsaControleCusto) {
				StringUtils.replaceString("AND CUS.CONTROLE = ITE.CONTROLE", " ", queSomaCusto.getSqlBuf(), false);
				StringUtils.replaceString("AND C.CONTROLE = CUS.CONTROLE", " ", queSomaCusto.getSqlBuf(), false);
			}

			if (!fCustoPorEmpresa) {
				StringUtils.replaceString("AND CUS.CODEMP = ITE.CODEMP", " ", queSomaCusto.getSqlBuf(), false);
				StringUtils.replaceString("AND C.CODEMP = CUS.CODEMP", " ", queSomaCusto.getSqlBuf(), false);
			}
		} else {
			queSomaCusto.cleanParameters();
		}
		return queSomaCusto;
	}

	/**
	 * Reads the raw TSIPAR entry for the key, for user code 0.
	 */
	private ParametroSistemaVO getValorTSIPAR(String chave) throws Exception {
		MGECoreParameter paramDataSource = new MGECoreParameter();
		return paramDataSource.getRawParam(chave, BigDecimal.ZERO);
	}

	/**
	 * Splits on commas and trims each entry: "1, 2,3" gives [1, 2, 3]; null gives an empty list.
	 */
	private List<String> buildStringListFromParameter(String s) {
		List<String> result = new ArrayList<String>();

		if (s != null) {
			StringTokenizer tokenizer = new StringTokenizer(s, ",");
			while (tokenizer.hasMoreTokens()) {
				result.add(tokenizer.nextToken().trim());
			}
		}
		return result;
	}

	private boolean getParameterValueAsBoolean(ParametroSistemaVO parametroSistema) throws Exception {
		if (parametroSistema == null) {
			return false;
		}
		// Only "S" counts as true.
		return "S".equals(parametroSistema.getLOGICO());
	}

	private List<String> getParameterValueAsList(ParametroSistemaVO parametroSistema) throws Exception {
		if (parametroSistema == null) {
			return Collections.emptyList();
		}

		return buildStringListFromParameter(parametroSistema.getTEXTO());
	}

	/**
	 * Built anew on every call, using the price flags for location and control.
	 */
	private NativeSql abreQueSomaExc(JdbcWrapper jdbc) throws java.lang.Exception {
		queSomaExc = new NativeSql(jdbc);

		queSomaExc.loadSql(getClass(), "PrecoCustoHelper_queSomaExc.sql");

		if (!fUsaLocalPreco) {
			StringUtils.replaceString("AND EXC.CODLOCAL = ITE.CODLOCALORIG", " ", queSomaExc.getSqlBuf(), false);
			StringUtils.replaceString("AND ME.CODLOCAL = EXC.CODLOCAL", " ", queSomaExc.getSqlBuf(), false);
		}
		if (!fUsaControlePreco) {
			StringUtils.replaceString("AND EXC.CONTROLE = ITE.CONTROLE", " ", queSomaExc.getSqlBuf(), false);
			StringUtils.replaceString("AND ME.CONTROLE = EXC.CONTROLE", " ", queSomaExc.getSqlBuf(), false);
		}

		return queSomaExc;
	}

	private ResultSet abreSomaExc(JdbcWrapper jdbc, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia) throws java.lang.Exception {
		NativeSql queSomaExc = abreQueSomaExc(jdbc);

		queSomaExc.setNamedParameter("HOJE", dtNeg);
		queSomaExc.setNamedParameter("NUNOTA", nuNota);
		queSomaExc.setNamedParameter("SEQUENCIA", sequencia);

		return queSomaExc.executeQuery();
	}

	/**
	 * Sets the produced item's price to the summed exception sale value divided by quantity, for
	 * example 500 / 10 = 50. This happens only when the update mode is 0 and the sum is positive.
	 */
	private void atualizarPrecoVendaProducao(JdbcWrapper jdbc, DynamicVO cabVO, BigDecimal codTab, BigDecimal sequencia, BigDecimal codProd, String controleProd, BigDecimal codLocalOrig, BigDecimal qtdNeg, String altPreco)
			throws Exception {
		ResultSet rsetSomaExc = null;

		// Só atualiza as tabelas de preço quando o tipo de atualização da
		// tabela de preço for 0.
		try {
			if (fTipAtualTab == 0) {
				rsetSomaExc = abreSomaExc(jdbc, cabVO.asTimestamp("DTNEG"), cabVO.asBigDecimal("NUNOTA"), sequencia);

				// se a soma do valor de venda das excecoes for > 0 faz o
				// calculo do preco de venda
				if (rsetSomaExc.next()) {
					if (rsetSomaExc.getDouble("VLRVENDA") > 0) {
						// Calculo do preco de venda do produto produzido,
						// tomando como base o preco de venda das
						// excessoes.

						if (avalPrecoCusto == null) {
							avalPrecoCusto = new AvaliadorPrecoCusto(new HashMap<String, Object>());
						} else {
							avalPrecoCusto.reset();
						}
						avalPrecoCusto.inicializaIndices(cabVO, jdbc);

						AvaliadorPrecoCusto.InfoAtualizacaoPreco infoPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();
						infoPreco.codProd = codProd;
						infoPreco.codLocal = getCodLocal(codLocalOrig);
						infoPreco.controle = getControle(controleProd);
						infoPreco.dtVigor = cabVO.asTimestamp("DTNEG");
						infoPreco.dtAlter = cabVO.asTimestamp("DTNEG");
						infoPreco.preco = rsetSomaExc.getBigDecimal("VLRVENDA").divide(qtdNeg, BigDecimalUtil.MATH_CTX).doubleValue();
						infoPreco.codTab = codTab;
						infoPreco.altPreco = altPreco;

						avalPrecoCusto.atualizarPreco(infoPreco);
						avalPrecoCusto.atualizarPrecoFamilia(infoPreco);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetSomaExc);
		}
	}

	private boolean temCustoComHora(JdbcWrapper jdbcWrapper) throws Exception {
		String cacheKey = this.getClass().getName() + ":temCustoComHora_cache";
		// The answer is cached in the JapeSession properties under a key made from the class name,
		// so one session probes only once; outside a session it probes every time.
		if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
			return JapeSession.getPropertyAsBoolean(cacheKey, false);
		}

		boolean temCustoComHora = false;
		NativeSql queTGFCUS = null;
		ResultSet rset = null;
		try {
			queTGFCUS = new NativeSql(jdbcWrapper);

			// Dialect 0 limits the probe with ROWNUM and the others with TOP(1); either way, one
			// row is enough.
			if (jdbcWrapper.getDialect() == 0) {
				queTGFCUS.appendSql("SELECT 1 FROM TGFCUS WHERE NUNOTA > 0 AND ROWNUM < 2");
			} else {
				queTGFCUS.appendSql("SELECT TOP(1) 1 FROM TGFCUS WHERE NUNOTA > 0");
			}

			rset = queTGFCUS.executeQuery();
			temCustoComHora = rset.next();
			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, temCustoComHora);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTGFCUS);
		}

		return temCustoComHora;
	}

	private boolean temFamilia(JdbcWrapper jdbcWrapper) throws Exception {
		String cacheKey = this.getClass().getName() + ":temFamilia_cache";
		if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
			return  JapeSession.getPropertyAsBoolean(cacheKey, false);
		}
		boolean temFamilia = false;
		NativeSql queTGFFAM = null;
		ResultSet rset = null;

		try {
			queTGFFAM = new NativeSql(jdbcWrapper);
			queTGFFAM.appendSql("SELECT COUNT(1) QTD FROM TGFFAM");

			rset = queTGFFAM.executeQuery();
			if (rset.next()) {
				// Counts every family row; any count above zero enables family handling.
				temFamilia = rset.getInt("QTD") > 0;
			}

			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, temFamilia);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTGFFAM);
		}
		
		return temFamilia;
	}

	private boolean temProducao(JdbcWrapper jdbcWrapper) throws Exception {
		String cacheKey = this.getClass().getName() + ":temProducao_cache";
		if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
			return JapeSession.getPropertyAsBoolean(cacheKey, false);
		}
		boolean temProducao = false;
		NativeSql queTGFCAB = null;
		ResultSet rset = null;

		try {
			queTGFCAB = new NativeSql(jdbcWrapper);

			// Looks for any production header, TIPMOV 'F'.
			if (jdbcWrapper.getDialect() == 0) {
				queTGFCAB.appendSql("SELECT 1 FROM TGFCAB WHERE TIPMOV = 'F' AND ROWNUM < 2");
			} else {
				queTGFCAB.appendSql("SELECT TOP(1) 1 FROM TGFCAB WHERE TIPMOV = 'F'");
			}

			rset = queTGFCAB.executeQuery();
			temProducao = rset.next();
			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, temProducao);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTGFCAB);
		}
		return temProducao;
	}

	/**
	 * Does nothing without a current service context.
	 */
	public static void configuraProcessoAtualizacaoCusto() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null) {
			configuraProcessoAtualizacaoCusto(ctx.getResourceId());
		}
	}

	public static void configuraProcessoAtualizacaoCusto(String resourceId) throws Exception {
		final String calcKeySession = "br.com.meldaria.configura.processo.atualizacao.custo";

		// Runs at most once per session: an empty resourceId or an already set session flag
		// returns at once, and the flag is set only after the procedure succeeds.
		if (StringUtils.getEmptyAsNull(resourceId) == null || (JapeSession.hasCurrentSession() && JapeSession.getPropertyAsBoolean(calcKeySession, false))) {
			return;
		}

		JdbcWrapper jdbc = null;
		CallableStatement cstm = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			cstm = jdbc.getConnection().prepareCall("{call STP_PROCESSOATUALCUSTO(?)}");
			cstm.setString(1, resourceId);
			cstm.execute();

			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(calcKeySession, true);
			}
		} finally {
			JdbcUtils.closeStatement(cstm);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
