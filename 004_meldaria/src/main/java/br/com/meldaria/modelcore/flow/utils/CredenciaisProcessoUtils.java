/*
 * Holds view-name and default column constants for process credential views, plus static helpers
 * around their JSON configuration. getConfigOrder reads the CONFIG clob stored in TWFCRD for one
 * process and view, and turns its checked ordered columns into an ORDER BY fragment.
 * isUnpublishCredentials treats a config with no selected columns as unpublished. Each of the two
 * validation methods delegates to a new CredenciaisProcessoServiceImpl, and i18n lookups come from
 * the inherited CredenciaisProcessoI18n.
 */
package br.com.meldaria.modelcore.flow.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoService;
import br.com.meldaria.modelcore.flow.service.CredenciaisProcessoServiceImpl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;

public class CredenciaisProcessoUtils extends CredenciaisProcessoI18n {

	public static final String CREDENCIAL_VERSION = "01";

	public static final String VIEW_PADRAO_TAREFA = "VWFTAR";
	public static final String VIEW_PADRAO_SOLICITACAO = "VWFSOLI";
	public static final String VIEW_PADRAO_VARIAVEL = "VWFEBD";
	public static final String EXECUCAO = "EXEC";
	public static final String SOLICITACAO_CREDENCIAL = "SOLI";

	public static final String[] VIEW_TAREFA_FIELDS_DEFAULT = new String[] { 
		"IDINSTPRN", "SOLICITANTE", "COD_PROCESSO", "NOME_PROCESSO", 
		"NOME_TAREFA", "CODUSUDONO", "DHINCLUSAO", "DHCONCLUSAO", "DHACEITE", "STATUS_TAREFA",
		"PRAZO_TAREFA", "SITUACAOEXEC", "STATUS_SLA", "PRAZO_SLA", "DHCONCLUSAO_PROCESSO",
		"DHCRIACAO", "CODUSUCANCEL", "OBSCANCEL", "VERSAO_ATUAL", "TEMPO_APONTAMENTO",
		"TEMPO_DECORRIDO", "EFIC_EXECUCAO", "EFIC_FILA", "TEMPO_ATENDIMENTO", "TEMPO_EXECUCAO", 
		"TEMPO_FILA" };

	public static final String[] VIEW_SOLICITACAO_FIELDS_DEFAULT = new String[] { 
		"IDINSTPRN", "SOLICITANTE", "NOME_SOLICITANTE", "COD_PROCESSO", "SITUACAOEXEC", 
		"DHINCLUSAO", "DHCONCLUSAO", "TAREFA_ATUAL", "RESPONSAVEL_TAREFA_ATUAL", "STATUS_SLA", 
		"PRAZO_SLA", "CODUSUCANCEL", "OBSCANCEL", "VERSAO_ATUAL", "TEMPO_APONTAMENTO", 
		"EFIC_EXECUCAO", "EFIC_FILA", "TEMPO_ATENDIMENTO", "TEMPO_EXECUCAO", "TEMPO_FILA" };


	/**
	 * Both ids use their BigDecimal string form and codPrn appears twice; codPrn 10 and versao 2
	 * give PROCESS_10_VERSION_2_TASK_processo_10.
	 */
	public static String getEmbeddedEntityName(BigDecimal codPrn, BigDecimal versao) {
		return String.format( "PROCESS_%s_VERSION_%s_TASK_processo_%s", codPrn, versao, codPrn );
	}

	/**
	 * Returns true for a null or empty config, and for JSON whose selectedcolumns array is missing
	 * or has no elements; any non-empty selectedcolumns gives false.
	 */
	public static boolean isUnpublishCredentials(String config) {
		if (StringUtils.isEmpty( config )) {
			return true;
		}
		JsonObject jsonConfig = JsonUtils.convertStringToJsonObject( config );
		JsonArray jsonArray = JsonUtils.getJsonArray( jsonConfig, "selectedcolumns" );

		if (jsonArray == null || jsonArray.size() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param codprn - Código do processo
	 * @param nomeView - Nome da View: VWFTAR | VWFSOLI
	 */
	public static String getConfigOrder(JdbcWrapper jdbc, BigDecimal codprn, String nomeView) throws Exception {
		// Accumulates the comma-separated ORDER BY fragment. It stays empty, so an empty string is
		// returned, when no TWFCRD row exists, when CONFIG is empty or when no column is checked.
		StringBuffer orderFields = new StringBuffer();
		NativeSql query = null;
		try {
			query = new NativeSql( jdbc );
			query.appendSql( "SELECT CONFIG FROM TWFCRD WHERE CODPRN = :CODPRN AND NOMEVIEW = :NOMEVIEW " );
			query.setNamedParameter( "CODPRN", codprn );
			query.setNamedParameter( "NOMEVIEW", nomeView );
			ResultSet rs = query.executeQuery();

			// Only the first row returned for the process and view is read.
			if (rs.next()) {
				String configuracoes = StringUtils.getClobFromStream( rs, "CONFIG" );
				if (StringUtils.isNotEmpty( configuracoes )) {
					JsonArray orderedcolumns = JsonUtils
							.getJsonArray( JsonUtils.convertStringToJsonObject( configuracoes ), "orderedcolumns" );
					Iterator<JsonElement> iterator = orderedcolumns.iterator();
					while (iterator.hasNext()) {
						JsonObject columnJson = (JsonObject) iterator.next();
						// Unchecked columns are left out, and the remaining ones keep their array
						// order.
						if (JsonUtils.getBoolean( columnJson, "checked" )) {
							String fieldName = StringUtils
									.getEmptyAsNull( JsonUtils.getString( columnJson, "fieldName" ) );

							// Entries with a missing or empty fieldName are skipped without adding
							// a separator.
							if (fieldName == null) {
								continue;
							}

							if (orderFields.length() > 0) {
								orderFields.append( ", " );
							}

							// A missing direction becomes an empty string. Checked entries
							// DHINCLUSAO/desc and then COD_PROCESSO with no direction yield
							// "DHINCLUSAO DESC, COD_PROCESSO ", with a trailing space.
							orderFields.append( fieldName ).append( " " )
									.append( StringUtils.getNullAsEmpty( JsonUtils.getString( columnJson, "direction" ) )
											.toUpperCase() );

						}
					}

				}
			}
		}
		finally {
			// Releases the query whether the read succeeds or throws; exceptions still reach the
			// caller.
			NativeSql.releaseResources( query );
		}
		return orderFields.toString();
	}

	/**
	 * Exceptions thrown by the service propagate to the caller.
	 */
	public static void validaCampoEhUtilizadoViewFlow(String nomeCampo, String nomeTabela) throws Exception {
		CredenciaisProcessoService service = new CredenciaisProcessoServiceImpl();
		service.validaCampoEhUtilizadoViewFlow( nomeCampo, nomeTabela );
	}

	/**
	 * Exceptions thrown by the service propagate to the caller.
	 */
	public static void validaTabelaEhUtilizadoViewFlow(String nomeTabela) throws Exception {
		CredenciaisProcessoService service = new CredenciaisProcessoServiceImpl();
		service.validaTabelaEhUtilizadoViewFlow( nomeTabela );
	}
}
