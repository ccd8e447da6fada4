package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Budget planning helper for the commercial module: builds row keys and values from result sets
// and value objects, exposes the meta configuration hooks, and processes the approval or
// rejection of a planning request.
public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {
	/**
	 * Only days 2 to 28 are read, plus day 29 in a leap year. Day 1 and, in a non-leap year, day
	 * 29 keep whatever the row already held.
	 */
	private Row montaRowFevereiro(Row row, ResultSet rsQueTGFMET, boolean isBissexto) throws Exception {

		row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO2");
		row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO3");
		row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO4");
		row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
		row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO6");
		row.PREVISTO7 = rsQueTGFMET.getBigDecimal("PREVISTO7");
		row.PREVISTO8 = rsQueTGFMET.getBigDecimal("PREVISTO8");
		row.PREVISTO9 = rsQueTGFMET.getBigDecimal("PREVISTO9");
		row.PREVISTO10 = rsQueTGFMET.getBigDecimal("PREVISTO10");
		row.PREVISTO11 = rsQueTGFMET.getBigDecimal("PREVISTO11");
		row.PREVISTO12 = rsQueTGFMET.getBigDecimal("PREVISTO12");
		row.PREVISTO13 = rsQueTGFMET.getBigDecimal("PREVISTO13");
		row.PREVISTO14 = rsQueTGFMET.getBigDecimal("PREVISTO14");
		row.PREVISTO15 = rsQueTGFMET.getBigDecimal("PREVISTO15");
		row.PREVISTO16 = rsQueTGFMET.getBigDecimal("PREVISTO16");
		row.PREVISTO17 = rsQueTGFMET.getBigDecimal("PREVISTO17");
		row.PREVISTO18 = rsQueTGFMET.getBigDecimal("PREVISTO18");
		row.PREVISTO19 = rsQueTGFMET.getBigDecimal("PREVISTO19");
		row.PREVISTO20 = rsQueTGFMET.getBigDecimal("PREVISTO20");
		row.PREVISTO21 = rsQueTGFMET.getBigDecimal("PREVISTO21");
		row.PREVISTO22 = rsQueTGFMET.getBigDecimal("PREVISTO22");
		row.PREVISTO23 = rsQueTGFMET.getBigDecimal("PREVISTO23");
		row.PREVISTO24 = rsQueTGFMET.getBigDecimal("PREVISTO24");
		row.PREVISTO25 = rsQueTGFMET.getBigDecimal("PREVISTO25");
		row.PREVISTO26 = rsQueTGFMET.getBigDecimal("PREVISTO26");
		row.PREVISTO27 = rsQueTGFMET.getBigDecimal("PREVISTO27");
		row.PREVISTO28 = rsQueTGFMET.getBigDecimal("PREVISTO28");
		if (isBissexto) {
			row.PREVISTO29 = rsQueTGFMET.getBigDecimal("PREVISTO29");
		}

		row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO2");
		row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO3");
		row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO4");
		row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
		row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO6");
		row.REALIZADO7 = rsQueTGFMET.getBigDecimal("REALIZADO7");
		row.REALIZADO8 = rsQueTGFMET.getBigDecimal("REALIZADO8");
		row.REALIZADO9 = rsQueTGFMET.getBigDecimal("REALIZADO9");
		row.REALIZADO10 = rsQueTGFMET.getBigDecimal("REALIZADO10");
		row.REALIZADO11 = rsQueTGFMET.getBigDecimal("REALIZADO11");
		row.REALIZADO12 = rsQueTGFMET.getBigDecimal("REALIZADO12");
		row.REALIZADO13 = rsQueTGFMET.getBigDecimal("REALIZADO13");
		row.REALIZADO14 = rsQueTGFMET.getBigDecimal("REALIZADO14");
		row.REALIZADO15 = rsQueTGFMET.getBigDecimal("REALIZADO15");
		row.REALIZADO16 = rsQueTGFMET.getBigDecimal("REALIZADO16");
		row.REALIZADO17 = rsQueTGFMET.getBigDecimal("REALIZADO17");
		row.REALIZADO18 = rsQueTGFMET.getBigDecimal("REALIZADO18");
		row.REALIZADO19 = rsQueTGFMET.getBigDecimal("REALIZADO19");
		row.REALIZADO20 = rsQueTGFMET.getBigDecimal("REALIZADO20");
		row.REALIZADO21 = rsQueTGFMET.getBigDecimal("REALIZADO21");
		row.REALIZADO22 = rsQueTGFMET.getBigDecimal("REALIZADO22");
		row.REALIZADO23 = rsQueTGFMET.getBigDecimal("REALIZADO23");
		row.REALIZADO24 = rsQueTGFMET.getBigDecimal("REALIZADO24");
		row.REALIZADO25 = rsQueTGFMET.getBigDecimal("REALIZADO25");
		row.REALIZADO26 = rsQueTGFMET.getBigDecimal("REALIZADO26");
		row.REALIZADO27 = rsQueTGFMET.getBigDecimal("REALIZADO27");
		row.REALIZADO28 = rsQueTGFMET.getBigDecimal("REALIZADO28");
		if (isBissexto) {
			row.REALIZADO29 = rsQueTGFMET.getBigDecimal("REALIZADO29");
		}

		return row;
	}

	/**
	 * Builds the row key for one meta line for the given year from its non-zero dimensions.
	 */
	private String montarRowKeyTGFMET(Object obj, String ano) throws Exception {
		Map<String, String> mapFilter = new HashMap<String, String>();
		mapFilter.put("ANO", ano);

		ResultSet rsQueTGFMET = null;
		DynamicVO vo = null;
		// obj must be either a ResultSet positioned on a row or a DynamicVO. Any other type fails
		// the cast with ClassCastException.
		if (obj instanceof ResultSet) {
			rsQueTGFMET = (ResultSet) obj;
		} else {
			vo = (DynamicVO) obj;
		}

		// The two sources use different column names for the same dimension, for example CODEMP on
		// the VO and EMPRESA on the result set. Both sides of each pair must be kept in step.
		mapFilter.put("RECDESP", vo != null ? vo.asString("RECDESP") : rsQueTGFMET.getString("RECDESP"));
		BigDecimal empresa = vo != null ? vo.asBigDecimal("CODEMP") : rsQueTGFMET.getBigDecimal("EMPRESA");
		// A zero code means the dimension is not used, so it is left out of the key rather than
		// written as "0". The value must not be null: BigDecimal.compareTo(null) throws
		// NullPointerException.
		if (BigDecimal.ZERO.compareTo(empresa) != 0)
			mapFilter.put("EMPRESA", empresa.toString());
		BigDecimal parceiro = vo != null ? vo.asBigDecimal("CODPARC") : rsQueTGFMET.getBigDecimal("CODPARC");
		if (BigDecimal.ZERO.compareTo(parceiro) != 0)
			mapFilter.put("CODPARC", parceiro.toString());
		BigDecimal local = vo != null ? vo.asBigDecimal("CODLOCAL") : rsQueTGFMET.getBigDecimal("LOCAL");
		if (BigDecimal.ZERO.compareTo(local) != 0)
			mapFilter.put("LOCAL", local.toString());
		BigDecimal regiao = vo != null ? vo.asBigDecimal("CODREG") : rsQueTGFMET.getBigDecimal("REGIAO");
		if (BigDecimal.ZERO.compareTo(regiao) != 0)
			mapFilter.put("REGIAO", regiao.toString());
		BigDecimal produto = vo != null ? vo.asBigDecimal("CODPROD") : rsQueTGFMET.getBigDecimal("PRODUTO");
		if (BigDecimal.ZERO.compareTo(produto) != 0)
			mapFilter.put("PRODUTO", produto.toString());
		BigDecimal grupo = vo != null ? vo.asBigDecimal("CODGRUPOPROD") : rsQueTGFMET.getBigDecimal("GRUPO");
		if (BigDecimal.ZERO.compareTo(grupo) != 0)
			mapFilter.put("GRUPO", grupo.toString());
		BigDecimal centroResultado = vo != null ? vo.asBigDecimal("CODCENCUS") : rsQueTGFMET.getBigDecimal("CENTRORESULTADO");
		if (BigDecimal.ZERO.compareTo(centroResultado) != 0)
			mapFilter.put("CENTRORESULTADO", centroResultado.toString());
		BigDecimal natureza = vo != null ? vo.asBigDecimal("CODNAT") : rsQueTGFMET.getBigDecimal("NATUREZA");
		if (BigDecimal.ZERO.compareTo(natureza) != 0)
			mapFilter.put("NATUREZA", natureza.toString());
		BigDecimal uf = vo != null ? vo.asBigDecimal("CODUF") : rsQueTGFMET.getBigDecimal("UF");
		if (BigDecimal.ZERO.compareTo(uf) != 0)
			mapFilter.put("UF", uf.toString());
		BigDecimal cidade = vo != null ? vo.asBigDecimal("CODCID") : rsQueTGFMET.getBigDecimal("CIDADE");
		if (BigDecimal.ZERO.compareTo(cidade) != 0)
			mapFilter.put("CIDADE", cidade.toString());
		BigDecimal pais = vo != null ? vo.asBigDecimal("CODPAIS") : rsQueTGFMET.getBigDecimal("PAIS");
		if (BigDecimal.ZERO.compareTo(pais) != 0)
			mapFilter.put("PAIS", pais.toString());
		BigDecimal gerente = vo != null ? vo.asBigDecimal("CODGER") : rsQueTGFMET.getBigDecimal("CODGER");
		if (BigDecimal.ZERO.compareTo(gerente) != 0)
			mapFilter.put("CODGER", gerente.toString());
		BigDecimal perfil = vo != null ? vo.asBigDecimal("CODTIPPARC") : rsQueTGFMET.getBigDecimal("PERFIL");
		if (BigDecimal.ZERO.compareTo(perfil) != 0)
			mapFilter.put("PERFIL", perfil.toString());
		BigDecimal vendItem = vo != null ? vo.asBigDecimal("VENDITEM") : rsQueTGFMET.getBigDecimal("VENDITEM");
		if (BigDecimal.ZERO.compareTo(vendItem) != 0)
			mapFilter.put("VENDITEM", vendItem.toString());
		BigDecimal vendedor = vo != null ? vo.asBigDecimal("VENDEDOR") : rsQueTGFMET.getBigDecimal("VENDEDOR");
		if (BigDecimal.ZERO.compareTo(vendedor) != 0)
			mapFilter.put("VENDEDOR", vendedor.toString());
		BigDecimal executante = vo != null ? vo.asBigDecimal("EXECUTANTE") : rsQueTGFMET.getBigDecimal("EXECUTANTE");
		if (BigDecimal.ZERO.compareTo(executante) != 0)
			mapFilter.put("EXECUTANTE", executante.toString());
		BigDecimal projeto = vo != null ? vo.asBigDecimal("CODPROJ") : rsQueTGFMET.getBigDecimal("PROJETO");
		if (BigDecimal.ZERO.compareTo(projeto) != 0)
			mapFilter.put("PROJETO", projeto.toString());
		String marca = vo != null ? vo.asString("MARCA") : rsQueTGFMET.getString("MARCA");
		// A null, empty or blank brand is skipped; otherwise it is trimmed, so " X " and "X" give
		// the same key.
		if (StringUtils.getEmptyAsNull(marca) != null)
			mapFilter.put("MARCA", marca.trim());
		BigDecimal grupoNat = vo != null ? vo.asBigDecimal("CODGRUPONAT") : rsQueTGFMET.getBigDecimal("GRUPONAT");
		if (BigDecimal.ZERO.compareTo(grupoNat) != 0)
			mapFilter.put("GRUPONAT", grupoNat.toString());

		return montarRowKey(mapFilter);
	}

	@Override
	protected String getResourceID() {
		return "br.com.meldaria.com.cfg.planejamentoOrcamentario";
	}

	@Override
	protected boolean ehDetalhe(DynamicVO configMetaVO, String detalhe) {
		// A detail flag counts as set only when its integer value is positive, so zero and
		// negative values both mean off.
		return (configMetaVO.asInt(detalhe) > 0);
	}

	@Override
	protected String montarRowKey(Map<String, String> mapFilter) {
		StringBuilder stbKey = new StringBuilder();

		addFilterRowKey("ANO", mapFilter, stbKey);
		addFilterRowKey("RECDESP", mapFilter, stbKey);
		addFilterRowKey("EMPRESA", mapFilter, stbKey);
		addFilterRowKey("CODPARC", mapFilter, stbKey);
		addFilterRowKey("LOCAL", mapFilter, stbKey);
		addFilterRowKey("REGIAO", mapFilter, stbKey);
		addFilterRowKey("PRODUTO", mapFilter, stbKey);
		addFilterRowKey("GRUPO", mapFilter, stbKey);
		addFilterRowKey("CENTRORESULTADO", mapFilter, stbKey);
		addFilterRowKey("NATUREZA", mapFilter, stbKey);
		addFilterRowKey("UF", mapFilter, stbKey);
		addFilterRowKey("CIDADE", mapFilter, stbKey);
		addFilterRowKey("PAIS", mapFilter, stbKey);
		addFilterRowKey("PERFIL", mapFilter, stbKey);
		addFilterRowKey("MARCA", mapFilter, stbKey);
		addFilterRowKey("VENDITEM", mapFilter, stbKey);
		addFilterRowKey("EXECUTANTE", mapFilter, stbKey);
		addFilterRowKey("VENDEDOR", mapFilter, stbKey);
		addFilterRowKey("PROJETO", mapFilter, stbKey);
		addFilterRowKey("GRUPONAT", mapFilter, stbKey);
		addFilterRowKey("CODGER", mapFilter, stbKey);

		return stbKey.toString();
	}

	@Override
	public JsonObject getConfiguracoesColumns(JsonObject param, String resourceID, EntityFacade dwfEntityFacade) {
		return null;
	}

	@Override
	protected boolean ehMetaPorPeriodo() {
		// Commercial metas are not handled per period here.
		return false;
	}

	/**
	 * Approves or rejects a pending budget release request. The logged-in user must be listed as a
	 * releaser of the meta, and params supply codMeta, codSolicitante, nuSolitacao, observacao and
	 * liberar.
	 */
	public void liberarReprovar(JsonObject params, EntityFacade entityFacade) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			BigDecimal codAprovador = ConfiguracaoMetasUtils.getCodUsuarioLogado();
			BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
			DynamicVO configMetaVO = getConfigMetaVO(codMeta);
			// Zero means no logged-in user was resolved. This check runs before the approver list
			// is consulted.
			if (BigDecimal.ZERO.compareTo(codAprovador) == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01014",
						new IllegalArgumentException(I18nServerSideBundle.getString("supAprovacaoNao", PlanejamentoOrcamentarioUtils.class)));
			}

			Collection<DynamicVO> liberadoresVO = configMetaVO.asCollection("UsuarioLiberadorMeta");
			if (!ehUsuarioAprovador(liberadoresVO, codAprovador)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01015",
						new IllegalArgumentException(I18nServerSideBundle.getString("naoaprovadorMeta", PlanejamentoOrcamentarioUtils.class, configMetaVO.asBigDecimal("CODMETA"), configMetaVO.asString("DESCRMETA"))));
			}

			// The connection is taken only after both permission checks pass. Until then jdbc
			// stays null when the finally block runs.
			jdbc = entityFacade.getJdbcWrapper();

			BigDecimal codSolicitante = JsonUtils.getBigDecimal(params, "codSolicitante");
			BigDecimal nuSolitacao = JsonUtils.getBigDecimal(params, "nuSolitacao");
			String observacao = StringUtils.getNullAsEmpty(JsonUtils.getString(params, "observacao"));
			boolean isLiberar = JsonUtils.getBoolean(params, "liberar");

			Timestamp hoje = TimeUtils.getNow();
			// The order codMeta, codSolicitante, nuSolitacao matches the three placeholders below.
			// The same list is also passed to liberarPlanejamento.
			List<Object> camposChave = new ArrayList<Object>();
			camposChave.add(codMeta);
			camposChave.add(codSolicitante);
			camposChave.add(nuSolitacao);

			StringBuffer where = new StringBuffer();
			where.append(" this.CODMETA = ? ");
			where.append(" AND this.CODSOLICITANTE = ? ");
			where.append(" AND this.NUSOLICITACAO = ? ");
			where.append(" AND (this.STATUS = 'P' OR this.DHAPROVACAO IS NULL) ");
			FinderWrapper finder = new FinderWrapper("SolicitacaoLiberacaoOrcamento", where.toString(), camposChave.toArray());
			Collection<PersistentLocalEntity> solicitacoesVO = entityFacade.findByDynamicFinder(finder);
			DynamicVO solicitacoVO = null;
			PersistentLocalEntity persistent = null;
			if (!solicitacoesVO.isEmpty()) {
				persistent = (PersistentLocalEntity) solicitacoesVO.iterator().next();
				solicitacoVO = (DynamicVO) persistent.getValueObject();
			}

			// An exception is thrown when no open request matches the key.
			if (solicitacoVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01016",
						new Exception(I18nServerSideBundle.getString("naoexistesolictacoes", PlanejamentoOrcamentarioUtils.class)));
			}

			// These are the message template arguments CODMETA and DESCRMETA. Approval adds a
			// third, the approval date in day/month/year form.
			ArrayList<Object> campos = new ArrayList<Object>();
			campos.add(configMetaVO.asBigDecimal("CODMETA"));
			campos.add(configMetaVO.asString("DESCRMETA"));

			StringBuffer mensagem = new StringBuffer();
			if (isLiberar) {
				// The plan is released before the request is marked approved. If the release
				// throws, the request stays open and can be retried.
				liberarPlanejamento(entityFacade, camposChave, getPeriocidade(configMetaVO), jdbc, hoje, configMetaVO);

				solicitacoVO.setProperty("DHAPROVACAO", hoje);
				solicitacoVO.setProperty("STATUS", "A");
				solicitacoVO.setProperty("CODAPROVADOR", codAprovador);
				campos.add(TimeUtils.formataDDMMYY(hoje));

				mensagem.append(I18nServerSideBundle.getString("suasolicitacaoAprovada", PlanejamentoOrcamentarioUtils.class, campos.toArray()));
			} else {
				mensagem.append(I18nServerSideBundle.getString("suasolicitacaoNegada", PlanejamentoOrcamentarioUtils.class, campos.toArray()));

				// The approver's note is appended only when it is not blank. The whole composed
				// message, not just the note, is stored in OBSERVACAO.
				if (StringUtils.getEmptyAsNull(observacao) != null) {
					mensagem.append(", ");
					mensagem.append(I18nServerSideBundle.getString("obsAprovador", PlanejamentoOrcamentarioUtils.class));
					mensagem.append(": ").append(observacao);
				}

				solicitacoVO.setProperty("STATUS", "R");
				solicitacoVO.setProperty("OBSERVACAO", mensagem.toString());
			}

			// The request is saved before the notice is sent, so no notice goes out if saving
			// fails.
			persistent.setValueObject((EntityVO) solicitacoVO);

			gerarAvisoSistema(codAprovador, codSolicitante, mensagem.toString());
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
