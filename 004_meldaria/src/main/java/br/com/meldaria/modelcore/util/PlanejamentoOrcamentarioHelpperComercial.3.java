package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

	/**
	 * tabela, primareKey and descricao are inserted into the SQL as text. They must be table and
	 * column names, not values.
	 */
	private NativeSql getQueryEntity(JdbcWrapper jdbc, String expression, String entity, String tabela,
			String primareKey, String descricao, boolean ordenaPorPK, String instPrincipal) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("\tSELECT ");
		query.appendSql(primareKey).appendSql(" AS PK, ");
		query.appendSql(descricao).appendSql(" AS DESCRICAO, ");
		// Every row gets the same PK_PAI and ANALITICA 'S', so the list is flat.
		query.appendSql("'-999999999' AS PK_PAI, ");
		query.appendSql(" 'S'  AS ANALITICA ");
		// Only products also return their quantity and value decimal settings.
		if ("TGFPRO".equals(tabela)) {
			query.appendSql(", DECQTD as DECQTD ");
			query.appendSql(", DECVLR as DECVLR ");
		}
		query.appendSql(" \tFROM ");
		query.appendSql(tabela);
		query.appendSql("\tWHERE ");
		// Rows with key 0 are always excluded.
		query.appendSql(primareKey).appendSql(" <> 0");
		adicionarCriteria(query, entity, expression);
		// The certification filter is applied only when instPrincipal is given.
		if (instPrincipal != null) {
			adicionarFiltroCentralCertificacao(query, instPrincipal, tabela, primareKey);
		}
		// ORDER BY uses the PK or DESCRICAO alias from the select list.
		if (ordenaPorPK) {
			query.appendSql("\tORDER BY PK");
		} else {
			query.appendSql("\tORDER BY DESCRICAO");
		}
		return query;
	}

	private NativeSql getQueryTGFVEN(JdbcWrapper jdbc, String expression, String tipoVend, boolean ordenarpelaPK)
			throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("\tSELECT ");
		query.appendSql("       CODVEND AS PK, ");
		query.appendSql("       APELIDO AS DESCRICAO, ");
		query.appendSql("       '-999999999' AS PK_PAI, ");
		query.appendSql("       'S' AS ANALITICA ");
		query.appendSql(" \tFROM TGFVEN ");
		query.appendSql(" \tWHERE ");
		// Only sellers whose TIPVEND is among the values in tipoVend are listed.
		query.appendSql(SQLUtils.buildINClauseByValues("TIPVEND", tipoVend));
		adicionarCriteria(query, "Vendedor", expression);
		if (ordenarpelaPK) {
			query.appendSql("\tORDER BY PK");
		} else {
			query.appendSql("\tORDER BY DESCRICAO");
		}
		return query;
	}

	private NativeSql getQueryMarca(JdbcWrapper jdbc, String expression) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		// This parameter decides whether brands come from TGFMAR or from the distinct MARCA values
		// of TGFPRO.
		boolean usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");
		if (usaCadastroMarcas) {
			query.appendSql("\tSELECT ");
			query.appendSql("       CODIGO AS PK, ");
			query.appendSql("       DESCRICAO, ");
			query.appendSql("       '-999999999' AS PK_PAI, ");
			query.appendSql("       'S' AS ANALITICA ");
			query.appendSql(" \tFROM TGFMAR ");
			adicionarCriteria(query, "MarcaProduto", expression);
			query.appendSql("\tORDER BY DESCRICAO");
			return query;
		} else {
			// Here PK and DESCRICAO are both the brand text, null brands are dropped, and
			// expression is not applied.
			query.appendSql("SELECT MARCA AS PK");
			query.appendSql("\t\t, MARCA AS DESCRICAO");
			query.appendSql("\t\t, '-999999999' AS PK_PAI");
			query.appendSql("\t\t, 'S' AS ANALITICA");
			query.appendSql("\t\t\tFROM (SELECT DISTINCT(MARCA)");
			query.appendSql("\t\t\t\t\t\t\tFROM TGFPRO");
			query.appendSql("\t\t\t\t\t\t\t\tWHERE MARCA IS NOT NULL ) X");
			query.appendSql("\t\t\t\t\t\t\t\t\tORDER BY PK ");
			return query;
		}
	}

	@Override
	public JsonElement limparPlanejamento(JsonObject param, String resourceID, EntityFacade dwfEntityFacade)
			throws Exception {
		int ano = JsonUtils.getInt(param, "ano");
		BigDecimal codigo = JsonUtils.getBigDecimal(param, "codMeta");
		BigDecimal codUsuarioLogado = ConfiguracaoMetasUtils.getCodUsuarioLogado();

		// Lança mensagem não permitindo a exclusão do planejamento se houver um lançamento não pendente no TGMTRA
		validarExclusaoPlanejamento(codigo, ano);

		JsonObject js = new JsonObject();
		if (exigeAprovacaoOrcamento(getConfigMetaVO(codigo), codUsuarioLogado)) {
			if (deleteTGMAPO(dwfEntityFacade, codigo, codUsuarioLogado)) {
				js.addProperty("msg", I18nServerSideBundle.getString("solicitacaoExcluida", PlanejamentoOrcamentarioUtils.class));
			} else {
				js.addProperty("msg", I18nServerSideBundle.getString("solicitacaoNaoExcluida", PlanejamentoOrcamentarioUtils.class));
			}
		} else {
			// Once validation has passed, every TGMTRA row left for that year is pending, so this
			// clears the whole year.
			deleteTGMTRA(dwfEntityFacade, codigo, ano);
			deleteTGMMET(dwfEntityFacade, codigo, ano);
			js.addProperty("msg", I18nServerSideBundle.getString("planejamentoExcluida", PlanejamentoOrcamentarioUtils.class));
		}

		// The stored planning is removed in both branches.
		deletaPlanejamento(codigo, dwfEntityFacade);

		return js;
	}

	/**
	 * Método responsável por verificar se o planejamento tem movimentações que impeçam a exclusão da mesma.
	 */
	public void validarExclusaoPlanejamento(BigDecimal codMeta, int ano) throws Exception {
		// Any TGMTRA row in the year with a status other than 'P' blocks deletion with an
		// exception.
		NativeSql quetemAprovReprov = null;
		JdbcWrapper jdbc = null;
		ResultSet temAprovReprovRSet = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			quetemAprovReprov = new NativeSql(jdbc);
			quetemAprovReprov.appendSql("SELECT 1 FROM TGMTRA TRA WHERE TRA.CODMETA = :CODMETA AND getyear(DTREF) = :ANO AND STATUS <> 'P' ");
			quetemAprovReprov.setNamedParameter("ANO", ano);
			quetemAprovReprov.setNamedParameter("CODMETA", codMeta);
			temAprovReprovRSet = quetemAprovReprov.executeQuery();
			if (temAprovReprovRSet.next()) {
				throw new  Exception("Movimentações já foram geradas para este planejamento orçamentário. Portanto, a exclusão não pode ser realizada neste momento.\r\n\r\nPara continuar, você pode:\r\n\r\n1. Excluir os lançamentos vinculados a este planejamento.\r\n2. Considerar a inativação da sua meta ou orçamento, caso a exclusão não seja viável.");
			}
		} finally {
			NativeSql.releaseResources(quetemAprovReprov);
			JdbcUtils.closeResultSet(temAprovReprovRSet);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Only the first non-approved request of the logged user for this goal is removed. Returns
	 * false when there is none.
	 */
	private boolean deleteTGMAPO(EntityFacade dwfEntityFacade, BigDecimal codMeta, BigDecimal codUsuarioLogado)
			throws Exception {
		ArrayList<Object> values = new ArrayList<Object>();
		values.add(codUsuarioLogado);
		values.add(codMeta);
		String where = " this.CODSOLICITANTE = ? AND this.CODMETA = ? AND this.STATUS <> 'A' ";
		FinderWrapper finder = new FinderWrapper("SolicitacaoLiberacaoOrcamento", where, values.toArray());
		Collection<PersistentLocalEntity> solicitacoesVO = dwfEntityFacade.findByDynamicFinder(finder);
		if (!solicitacoesVO.isEmpty()) {
			PersistentLocalEntity persistentLocal = solicitacoesVO.iterator().next();
			DynamicVO solicitacoVO = (DynamicVO) persistentLocal.getValueObject();
			// NUSOLICITACAO is appended third, so the values follow the placeholder order of the
			// next where clause. It is read before the parent is removed.
			values.add(solicitacoVO.asBigDecimal("NUSOLICITACAO"));
			persistentLocal.remove();
			where = " this.CODSOLICITANTE = ? AND this.CODMETA = ? AND this.NUSOLICITACAO = ? ";
			dwfEntityFacade.removeByCriteria(new FinderWrapper("AlteracaoMetaOrcamento", where, values.toArray()));
			return true;
		} else {
			return false;
		}
	}

	private void deleteTGMMET(EntityFacade dwfEntityFacade, BigDecimal codigo, int ano) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryDelete = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			queryDelete = new NativeSql(jdbc);
			queryDelete.appendSql( " DELETE FROM TGMMET WHERE CODMETA = :CODMETA AND getyear(DTREF) = :ANO" );
			queryDelete.setNamedParameter("ANO", ano);
			queryDelete.setNamedParameter("CODMETA", codigo);
			queryDelete.executeUpdate();
		} finally {
			NativeSql.releaseResources(queryDelete);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void deleteTGMTRA(EntityFacade dwfEntityFacade, BigDecimal codigo, int ano) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryDelete = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			queryDelete = new NativeSql(jdbc);
			queryDelete.appendSql( " DELETE FROM TGMTRA WHERE CODMETA = :CODMETA AND getyear(DTREF) = :ANO AND STATUS = 'P' " ); // Exclui apenas o que tem movimentação pendente
			queryDelete.setNamedParameter("ANO", ano);
			queryDelete.setNamedParameter("CODMETA", codigo);
			queryDelete.executeUpdate();
		} finally {
			NativeSql.releaseResources(queryDelete);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public JsonElement descartarAlteracoes(JsonObject param, String resourceID, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal codigo = JsonUtils.getBigDecimal(param, "codMeta");
		JsonObject js = new JsonObject();
		deletaPlanejamento(codigo, dwfEntityFacade);
		js.addProperty("msg", "Alterações foram descartadas com sucesso");
		return js;
	}

	private void deletaPlanejamento(BigDecimal codigo, EntityFacade dwfEntityFacade) throws Exception {
		// The key combines the fixed resource name with the goal code. Every saved planning with
		// that key is removed.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PlanejamentoMetaOrcamento", "this.CHAVE = ?", new Object[] {
				montarPkPlanejamentoOrcamento("br.com.meldaria.com.cfg.planejamentoOrcamentario", codigo) }));
	}

	@Override
	public void importarPlanejamentoAnterior(JsonObject param, JdbcWrapper jdbc) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		BigDecimal codUsuarioLogado = ConfiguracaoMetasUtils.getCodUsuarioLogado();
		int anoImportado = JsonUtils.getInt(param, "ano");
		int anoPlanejamento = JsonUtils.getInt(param, "anoPlanejamento");
		DynamicVO ConfigMetaVO = getConfigMetaVO(codMeta);
		// This branches like limparPlanejamento. When approval is required, the data goes into
		// change requests instead of straight into TGMMET.
		if (exigeAprovacaoOrcamento(ConfigMetaVO, codUsuarioLogado)) {
			importForTGMAPO(entityFacade, ConfigMetaVO, codUsuarioLogado, anoImportado, anoPlanejamento);
		} else {
			importForTGMMET(entityFacade, codMeta, anoImportado, anoPlanejamento);
		}
	}

	@SuppressWarnings("deprecation")
	private void importForTGMAPO(EntityFacade entityFacade, DynamicVO configMetaVO, BigDecimal codUsuarioLogado, int anoImportado, int anoPlanejamento
			) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();
			Calendar dataImportado = new GregorianCalendar();
			Calendar dataPlanejamento = new GregorianCalendar();
			dataImportado.set(anoPlanejamento, 1, 1);
			dataPlanejamento.set(anoImportado, 1, 1);
			// Only the YEAR field is read back, so the month and day passed to set() have no
			// effect. Importing year N into planning year N+2 gives (N+2 - N) * 12 = 24 months.
			int qtdMeses = (dataImportado.get(Calendar.YEAR) - dataPlanejamento.get(Calendar.YEAR)) * 12;
			query = new NativeSql(jdbc);
			query.loadSql(getClass(), "queImportarPlanejamentoTGMAPO.sql");
			// ${MESES} is replaced as plain text before the named parameters are bound. qtdMeses
			// is an int, so only digits and a possible minus sign reach the SQL.
			StringUtils.replaceString("${MESES}", String.valueOf(qtdMeses), query.getSqlBuf());
			query.setNamedParameter("CODMETA", configMetaVO.asBigDecimal("CODMETA"));
			query.setNamedParameter("ANO", anoImportado);
			ResultSet rs = query.executeQuery();
			Map<String, DynamicVO> rowsMap = new HashMap<String, DynamicVO>();
			Periocidade periocidade = getPeriocidade(configMetaVO);
			String campoPrevisto = "";
			while (rs.next()) {
				// Rows with the same key are merged into one AlteracaoMetaOrcamento. Each result
				// row fills only its own PREVISTO column on that shared object.
				String chave = montarRowKeyTGFMET(rs, String.valueOf(anoImportado));
				DynamicVO alteracaoOrcamentoVO = rowsMap.get(chave);
				if (alteracaoOrcamentoVO == null) {
					alteracaoOrcamentoVO = (DynamicVO) entityFacade
							.getDefaultValueObjectInstance("AlteracaoMetaOrcamento");
					// This runs once per new key, not once per result row.
					DynamicVO solicitacaoVO = incluirAlterarSolicitacaoOrcamento(entityFacade, configMetaVO.asBigDecimal("CODMETA"), codUsuarioLogado);
					DynamicVO limitacoesIntervaloUnicoVO = configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
					Timestamp dhIntunico = null;
					// With a single-interval limitation, the record carries DHINTUNICO and no ANO.
					// Otherwise ANO is the planning year.
					if (limitacoesIntervaloUnicoVO != null) {
						alteracaoOrcamentoVO.setProperty("DHINTUNICO", limitacoesIntervaloUnicoVO.asTimestamp("DTINIC"));
					} else {
						alteracaoOrcamentoVO.setProperty("ANO", BigDecimalUtil.valueOf(anoPlanejamento));
					}
					alteracaoOrcamentoVO.setProperty("CODMETA", configMetaVO.asBigDecimal("CODMETA"));
					alteracaoOrcamentoVO.setProperty("CODSOLICITANTE", solicitacaoVO.asBigDecimal("CODSOLICITANTE"));
					alteracaoOrcamentoVO.setProperty("NUSOLICITACAO", solicitacaoVO.asBigDecimal("NUSOLICITACAO"));
					Map<String, Object> keys = new HashMap<String, Object>();
					alteracaoOrcamentoVO.setProperty("CODEMP", rs.getBigDecimal("EMPRESA"));
					alteracaoOrcamentoVO.setProperty("CODPARC", rs.getBigDecimal("CODPARC"));
					alteracaoOrcamentoVO.setProperty("CODREG", rs.getBigDecimal("REGIAO"));
					alteracaoOrcamentoVO.setProperty("CODPROD", rs.getBigDecimal("PRODUTO"));
					alteracaoOrcamentoVO.setProperty("CODGRUPOPROD", rs.getBigDecimal("GRUPO"));
					alteracaoOrcamentoVO.setProperty("CODCENCUS", rs.getBigDecimal("CENTRORESULTADO"));
					alteracaoOrcamentoVO.setProperty("CODNAT", rs.getBigDecimal("NATUREZA"));
					alteracaoOrcamentoVO.setProperty("CODUF", rs.getBigDecimal("UF"));
					alteracaoOrcamentoVO.setProperty("CODCID", rs.getBigDecimal("CIDADE"));
					alteracaoOrcamentoVO.setProperty("CODPAIS", rs.getBigDecimal("PAIS"));
					alteracaoOrcamentoVO.setProperty("CODTIPPARC", rs.getBigDecimal("PERFIL"));
					alteracaoOrcamentoVO.setProperty("CODGER", rs.getBigDecimal("CODGER"));
					alteracaoOrcamentoVO.setProperty("CODPROJ", rs.getBigDecimal("PROJETO"));
					// An empty brand is stored as null.
					alteracaoOrcamentoVO.setProperty("MARCA", StringUtils.getEmptyAsNull(rs.getString("MARCA")));

					// CODVEND is the largest of VENDITEM, VENDEDOR and EXECUTANTE, with nulls read
					// as zero. For VENDITEM null, VENDEDOR 5 and EXECUTANTE 3, CODVEND is 5.
					BigDecimal codvend = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VENDITEM"));
					BigDecimal vendedor = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VENDEDOR"));
					if (vendedor.compareTo(codvend) > 0) {
						codvend = vendedor;
					}

					BigDecimal executante = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("EXECUTANTE"));
					if (executante.compareTo(codvend) > 0) {
						codvend = executante;
					}

					alteracaoOrcamentoVO.setProperty("CODVEND", codvend);

					rowsMap.put(chave, alteracaoOrcamentoVO);
				}
				// RECDESP is overwritten on every row of the key, so the last row read decides
				// PREVREC or PREVDESP.
				alteracaoOrcamentoVO.setProperty("RECDESP", rs.getString("RECDESP"));
				// If METAPORQTD is present, quantities are imported instead of values. In that
				// case RECDESP does not affect which column is read.
				if (configMetaVO != null && configMetaVO.containsProperty("METAPORQTD")) {
					campoPrevisto = "QTDPREV";
				} else {
					campoPrevisto = "R".equals(alteracaoOrcamentoVO.asString("RECDESP")) ? "PREVREC" : "PREVDESP";
				}
				BigDecimal previsto = rs.getBigDecimal(campoPrevisto);
				// mes is a double so that mes / period below divides without truncation. With a
				// period of 3, month 5 gives ceil(5 / 3.0) = 2, so PREVISTO2 is set.
				double mes = rs.getInt("DTREF");
				// Month 1 always maps to PREVISTO1, whatever the periodicity.
				if (mes == 1) {
					alteracaoOrcamentoVO.setProperty("PREVISTO1", previsto);
				} else if (Periocidade.MENSAL.equals(periocidade)) {
					alteracaoOrcamentoVO.setProperty("PREVISTO"+(int) mes, previsto);
				} else {
					long mesReal = Math.round(Math.ceil(mes / Periocidade.getPeriodo(periocidade)));
					alteracaoOrcamentoVO.setProperty("PREVISTO"+mesReal, previsto);
				}
			}
			// Entities are created only after the whole result set has been read, so each key is
			// inserted once with all of its periods.
			for (DynamicVO alteracaoOrcamentoVO : rowsMap.values()) {
				entityFacade.createEntity("AlteracaoMetaOrcamento", (EntityVO) alteracaoOrcamentoVO);
			}
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@SuppressWarnings("deprecation")
	private void importForTGMMET(EntityFacade entityFacade, BigDecimal codMeta, int anoImportado, int anoPlanejamento) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();
			Calendar dataImportado = new GregorianCalendar();
			Calendar dataPlanejamento = new GregorianCalendar();
			dataImportado.set(anoPlanejamento, 1, 1);
			dataPlanejamento.set(anoImportado, 1, 1);
			int qtdMeses = (dataImportado.get(Calendar.YEAR) - dataPlanejamento.get(Calendar.YEAR)) * 12;
			query = new NativeSql(jdbc);
			query.loadSql(getClass(), "queImportarPlanejamento.sql");
			StringUtils.replaceString("${MESES}", String.valueOf(qtdMeses), query.getSqlBuf());
			query.setNamedParameter("CODMETA", codMeta);
			query.setNamedParameter("ANO", anoImportado);
			query.executeUpdate();
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	protected JsonElement getPlanejamentoAnoAnterior(BigDecimal codMeta, JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("\tSELECT ");
		query.appendSql(" \t\tDISTINCT(getyear(DTREF)) AS ANO");
		query.appendSql(" \tFROM ");
		query.appendSql(" \t\tTGMMET ");
		query.appendSql(" \tWHERE");
		query.appendSql(" \t\tCODMETA = :CODMETA ");
		// Only years greater than the database's current year minus 10 are listed, which means the
		// last nine years and any later ones.
		query.appendSql(" \t\tAND getyear(DTREF) > (getyear(dbDate()) - 10)");
		query.appendSql(" \t\tORDER BY ANO ");
		query.setNamedParameter("CODMETA", codMeta);
		ResultSet rs = query.executeQuery();
		JsonObject jsonAno = new JsonObject();
		while (rs.next()) {
			// Each year becomes a property whose name is the year as text and whose value is the
			// year as a number.
			jsonAno.addProperty(String.valueOf(rs.getInt("ANO")), rs.getInt("ANO"));
		}
		rs.close();
		return jsonAno;
	}

}
