/*
 * Loads store packages from a paged JSON response and writes them into TSSPCT.
 * convertePacoteJsonToPacoteObject reads the same parsed JSON object twice with Gson: the
 * "content" array becomes a list of PacoteDTO, and the whole object becomes a ResponseDTO. Both
 * are wrapped in one PageResponseDTO. inserirPacotes then stores a list of packages, each tagged
 * with the caller's control number. The first package of the call clears the table before its own
 * insert, so a non-empty call replaces all earlier rows, while an empty list leaves the table
 * untouched.
 */
package br.com.meldaria.modelcore.helper.store;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.snkstore.model.PacoteDTO;
import br.com.meldaria.modelcore.snkstore.model.PageResponseDTO;
import br.com.meldaria.modelcore.snkstore.model.ResponseDTO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.List;

public class SSImportHelper {

	/**
	 * Key of the JSON array that holds the page's packages.
	 */
	private static final String CONTENT = "content";

	/**
	 * Each call replaces the whole table rather than appending to it, unless the list is empty, in
	 * which case nothing is deleted or inserted.
	 */
	public void inserirPacotes(List<PacoteDTO> pacotesDTO, int nuControle) throws Exception{
		preparaParaSalvar(pacotesDTO, nuControle);
	}
	
	public PageResponseDTO convertePacoteJsonToPacoteObject(String pacotesJson) {
		Gson gson = new Gson();
		JsonObject jsonObject =  JsonUtils.convertStringToJsonObject(pacotesJson);
		JsonArray contents = JsonUtils.getJsonArray(jsonObject, CONTENT);
		Type typePacote = new TypeToken<List<PacoteDTO>>(){}.getType();
		Type typeResponse = new TypeToken<ResponseDTO>(){}.getType();
		// The array and the whole object are mapped separately, so ResponseDTO receives the paging
		// fields from the root, and Gson ignores any JSON keys that have no matching field.
		List<PacoteDTO> pacotes = gson.fromJson(contents, typePacote);
		ResponseDTO responseDTO = gson.fromJson(jsonObject, typeResponse);

		PageResponseDTO pageResponse  = new PageResponseDTO();
		pageResponse.setResponse(responseDTO);
		pageResponse.setContents(pacotes);
		return pageResponse;
	}
	
	
	private void preparaParaSalvar(List<PacoteDTO> pacotes, int nuControle) throws Exception {
		// This flag is true only on the first iteration. For the list [A, B, C], A runs the DELETE
		// and then its INSERT, while B and C only insert.
		boolean del = true; 
		for (PacoteDTO pacote : pacotes) {
			atualizaPacotes(pacote, del, nuControle);
			del = false;
		}
	}

	
	/**
	 * Opens its own Jape session and JDBC wrapper for each package and releases them in finally,
	 * even when a statement throws. Returns the INSERT's executeUpdate result, which
	 * preparaParaSalvar does not read.
	 */
	private Boolean atualizaPacotes(PacoteDTO pacote, boolean del, int nuControle) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		ResultSet rs = null;
		NativeSql nSql = new NativeSql(jdbc);
		Boolean inserido = false;
		try {
			if(del) {
				nSql.appendSql("DELETE FROM TSSPCT");
				nSql.executeUpdate();
			}
			// Clears the buffer so that the INSERT text is not appended to the DELETE statement
			// built in the same NativeSql.
			nSql.resetSqlBuf();
			nSql.appendSql("INSERT INTO TSSPCT (CHAVE, PACOTEID, AUTOR,NOME,DESCRICAO,CATEGORIA,BANCO,TIPO,NUMDOWNLOADS,NUCONTROLE, IS_GRATIS, HOMOLOGADO, NOMEPARCEIRO, VALOR)");
			nSql.appendSql(" VALUES (:chave,:id,:autor,:nome,:descricao,:categoria,:banco,:tipo,:numdownloads,:nucontrole,:is_gratis,:homologado, :nomeparceiro, :valor)");
			nSql.setNamedParameter("autor", pacote.getAutor());
			nSql.setNamedParameter("chave", pacote.getChave());
			nSql.setNamedParameter("id", pacote.getId());
			nSql.setNamedParameter("nome", pacote.getNome());
			nSql.setNamedParameter("descricao", pacote.getDescricao());
			nSql.setNamedParameter("categoria", pacote.getCategoria());
			nSql.setNamedParameter("banco", pacote.getBanco());
			nSql.setNamedParameter("tipo", pacote.getTipo());
			nSql.setNamedParameter("numdownloads", pacote.getNumDownloads());
			// The same control number is written on every row inserted by one call.
			nSql.setNamedParameter("nucontrole", nuControle);
			nSql.setNamedParameter("is_gratis", pacote.getIsGratis());
			nSql.setNamedParameter("homologado", pacote.getHomologado());
			nSql.setNamedParameter("nomeparceiro", pacote.getNomeParceiro());
			nSql.setNamedParameter("valor", pacote.getValor());
			inserido = nSql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return inserido;
	}

	
	
	public enum TipoPacote {
		PACOTE_DO_MES,
		PACOTES_RECOMENDADOS,
		MODULO_ADICIONAL,
		DASHBOARD,
		DASHBOARD_TRIAL,
		MGE_MITRA ,
		CADASTRO_MODELO, 
		RELATORIO_IREPORT , 
		NOTAS_ELETRONICAS , 
		EDIS , 
		TELAS_ADICIONAIS , 
		SCRIPTS_BANCO , 
		TV,
		MES_DO_CLIENTE
	}
	
}
