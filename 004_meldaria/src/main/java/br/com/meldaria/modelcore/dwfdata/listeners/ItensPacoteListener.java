/*
 * Checks permissions via PersonalizationManagementHelper.checkisIsSupAndCheckParam on every
 * insert, update and delete of a package item, and on insert and update normalises the record by
 * its TIPO code before it is saved. Insert and update both call validaAjustaNovosValores. It first
 * loads an uploaded file for types A and P from the HTTP session into ARQUIVO. It then clears
 * columns that belong only to other types and requires every column of this type. The upload must
 * run first, because ARQUIVO is a required column for A and P.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.framework.exception.AddonSolutionTypeOnlyViaDevportalException;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public class ItensPacoteListener extends PersistenceEventAdapter {

	/**
	 * Maps each TIPO code to the comma-separated columns that type requires. A column listed under
	 * several codes, such as ARQUIVO under A and P or CADASTROPADRAO under C and N, is kept for
	 * each of those codes.
	 */
	private static Map<String, String> CAMPOS_POR_TIPO;
	private static String MOD_ADICIONAL = "A";
	private static String APLICATIVO = "P";
	private static String TIPO_EXT = ".ext";
	private static String TIPO_EXTS = ".exts";
	private static String TIPO_ZIP = ".zip";
	private static String TIPO_APP = ".app";

	static {
		CAMPOS_POR_TIPO = new HashMap<>();
		CAMPOS_POR_TIPO.put("A", "ARQUIVO,NOMEARQUIVO");
		CAMPOS_POR_TIPO.put("C", "NUINSTANCIACAD,CADASTROPADRAO,ORDEMPK");
		CAMPOS_POR_TIPO.put("D", "NUDSB");
		CAMPOS_POR_TIPO.put("E", "MODULO,CODIGO");
		CAMPOS_POR_TIPO.put("I", "NURFE");
		CAMPOS_POR_TIPO.put("S", "SCRIPT_BD");
		CAMPOS_POR_TIPO.put("M", "CODMODNF");
		CAMPOS_POR_TIPO.put("N", "CADASTROPADRAO");
		CAMPOS_POR_TIPO.put("O", "CODRET");
		CAMPOS_POR_TIPO.put("T", "NUINSTANCIA");
		CAMPOS_POR_TIPO.put("P", "ARQUIVO,NOMEARQUIVO");
	}

	/**
	 * On insert there are no modified fields, so the upload step runs for every A or P item.
	 * SEQITP is copied from SEQUENCIA before validation.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("SEQITP", vo.getProperty("SEQUENCIA"));
		validaAjustaNovosValores(vo, null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Type X items are refused on update before the permission check or any validation runs.
		if ("X".equalsIgnoreCase(vo.asString("TIPO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07988",
					new AddonSolutionTypeOnlyViaDevportalException());
		}
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		ModifingFields modFields = event.getModifingFields();
		// Reevaluation is switched on before validation, which may null columns or write ARQUIVO
		// during the update.
		modFields.setReavaliate(true);
		validaAjustaNovosValores(vo, modFields);
	}

	/**
	 * Deletes only need the permission check; no column validation applies.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
	}

	private void validaAjustaNovosValores(DynamicVO vo, ModifingFields modFields) throws Exception {
		uploadArquivoExtensaoModAdicional(vo, modFields);
		// Worked example: for TIPO N the required list is [CADASTROPADRAO]. The loop below then
		// nulls NUINSTANCIACAD and ORDEMPK from C but keeps CADASTROPADRAO, and nulls every column
		// of the other codes.
		List<String> camposRequeridos = Arrays.asList(CAMPOS_POR_TIPO.get(vo.asString("TIPO")).split(","));
		// Limpa os campos que pertencem apenas aos outros tipos
		for (Map.Entry<String, String> entry : CAMPOS_POR_TIPO.entrySet()) {
			String key = entry.getKey();
			String camposNaoUtilizados = entry.getValue();

			if (!key.equals(vo.asString("TIPO"))) {
				for (String campo : camposNaoUtilizados.split(",")) {
					if (!camposRequeridos.contains(campo)) {
						vo.setProperty(campo, null);
					}
				}
			}
		}

		// A required column that is still null fails the save with CORE_E04027, including ARQUIVO
		// for A or P when no file was loaded.
		for (String campo : camposRequeridos) {
			if (vo.getProperty(campo) == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04027",
						new Exception("Preencha os campos marcados com *"));
			}
		}
	}

	private void uploadArquivoExtensaoModAdicional(DynamicVO vo, ModifingFields modFields) throws Exception {
		// && binds tighter than ||, so this returns when TIPO is empty, when it is neither A nor
		// P, or, on update only, when NOMEARQUIVO was not modified or is empty.
		if (vo.asString("TIPO").isEmpty() || !vo.asString("TIPO").equals(MOD_ADICIONAL) && !vo.asString("TIPO").equals(APLICATIVO) || modFields != null
				&& (!modFields.isModifing("NOMEARQUIVO") || !StringUtils.isNotEmpty(vo.asString("NOMEARQUIVO")))) {
			return;
		}

		HttpSession session = ServiceContext.getCurrent().getHttpRequest().getSession();
		// The file must already be in the session under item.pacote.arquivo when the record is
		// saved; without it the save fails.
		FileItem fileItem = (FileItem) session.getAttribute("item.pacote.arquivo");
		if (fileItem == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01874",
					new Exception("Erro ao carregar o arquivo do módulo selecionado."));
		}

		if (vo.asString("TIPO").equals(MOD_ADICIONAL)) {
			// The name check is case-sensitive: A needs a name ending in .zip, P one ending in
			// .app.
			if (!vo.asString("NOMEARQUIVO").endsWith(TIPO_ZIP)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01874",
						new Exception("O arquivo enviado não está no formato correto. Certifique-se de selecionar o arquivo .ZIP correspondente à extensão."));
			}
		} else if (vo.asString("TIPO").equals(APLICATIVO) && !vo.asString("NOMEARQUIVO").endsWith(TIPO_APP)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01874",
					new Exception("O arquivo enviado não está no formato correto. Certifique-se de selecionar o arquivo .APP correspondente à aplicativo."));
		}

		byte[] fileBytes = fileItem.get();
		vo.setProperty("ARQUIVO", fileBytes);
		// Releases the FileItem's underlying storage once its bytes are in ARQUIVO.
		fileItem.delete();
	}
}
