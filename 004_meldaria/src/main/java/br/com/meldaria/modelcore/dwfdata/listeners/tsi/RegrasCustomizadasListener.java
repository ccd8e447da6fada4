/*
 * Handles the lifecycle of custom rule records. For non-SUP authenticated users on an instance
 * that verificarInstancia accepts, it creates or updates a personalization entry. Insert and
 * update then write an uploaded documentation file to disk. Before a delete it drops the database
 * procedure named by NOMEREGRA. After a delete it removes the generic objects listed for TABELA
 * when GerenciadorDeObjetosHelper.quantRegistroTabela returns false.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.gerenciadorobjetos.validacao.GerenciadorDeObjetosNormalizer;
import br.com.meldaria.modelcore.helper.gerenciaobjeto.GerenciadorDeObjetosHelper;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectPKEnum;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public class RegrasCustomizadasListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Documentation files are kept under docregrasbanco in the home directory of the JVM user.
	 * PATH_DOC adds the trailing slash that the per-rule folder paths build on.
	 */
	public static final File REG_JBOSS_CONF_DIR = new File(System.getProperty("user.home"), "docregrasbanco");

	public static final String PATH_DOC = REG_JBOSS_CONF_DIR + "/";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Runs first in each of the three before-hooks, ahead of any personalization or file work.
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();

		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())){
			try {//usuario administrador do sistema pode manipular dados sem gerar personalidade
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				// If no user is authenticated (null) or the user is SUP, no personalization entry
				// is created.
				if(authInfo != null && !authInfo.isSUP()){
					if(!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null){
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07271", new Exception("É necessário logar com meldaria ID"));
					}

					// The object id is read from the key field named by GERENCIADOR_DE_OBJETOS,
					// and the rule name comes from NOMEREGRA.
					PersonalizationManagementHelper.createPersonalization(vo.asBigDecimal(PersonalizationObjectPKEnum.GERENCIADOR_DE_OBJETOS.getDescription()).toString(), vo.asString("NOMEREGRA"), PersonalizationObjectTypeEnum.GERENCIADOR_DE_OBJ.getDescription(), TimeUtils.getNow());
				}
			} catch (Exception e) {
				// Only the meldaria ID login error is turned into generateException. Any other
				// failure while recording the personalization does not stop the save.
				if(e.getMessage().contains("meldaria ID"))
					PersonalizationManagementHelper.generateException();
			}
		}

		// Passing null modified fields means an insert writes the file whenever DOCUMENTACAO is
		// not null.
		processDocs((DynamicVO) event.getVo(), null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception{
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();

		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())){
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if(authInfo != null && !authInfo.isSUP()){
					if(!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null){
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07272", new Exception("É necessário logar com meldaria ID"));
					}

					PersonalizationManagementHelper.updatePersonalization(vo.asBigDecimal(PersonalizationObjectPKEnum.GERENCIADOR_DE_OBJETOS.getDescription()).toString(), vo.asString("NOMEREGRA"), PersonalizationObjectTypeEnum.GERENCIADOR_DE_OBJ.getDescription());
				}
			} catch (Exception e) {
				// Same filter as on insert: only the meldaria ID error becomes generateException,
				// and other failures let the update go on.
				if(e.getMessage().contains("meldaria ID"))
					PersonalizationManagementHelper.generateException();
			}
		}

		// Passing the modified fields means an update writes the file only when DOCUMENTACAO
		// changed to a non-empty name.
		processDocs((DynamicVO) event.getVo(), event.getModifingFields());
	}

	private void processDocs(DynamicVO vo, ModifingFields modFields) throws Exception {

		try {
			// For example, an update that leaves DOCUMENTACAO untouched skips the whole block. So
			// does an insert with DOCUMENTACAO null.
			if (vo.asString("DOCUMENTACAO") != null && (modFields == null || (modFields.isModifing("DOCUMENTACAO") && StringUtils.isNotEmpty(vo.asString("DOCUMENTACAO"))))) {

				HttpSession session = ServiceContext.getCurrent().getHttpRequest().getSession();

				// The file content is taken from an upload stored in the HTTP session under this
				// key, not from the VO. If there is no upload, the save fails.
				FileItem fileItem = (FileItem) session.getAttribute("cadastro.documentacao.framework");
				if (fileItem == null)
					throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E06666",new Exception());

				byte[] fileBytes = fileItem.get();

				// Each rule gets its own folder named by CODRGB: CODRGB 42 gives PATH_DOC + "42/".
				// The folder is created on first use.
				File file = new File(PATH_DOC + vo.asBigDecimal("CODRGB") + "/");
				if (!file.exists()) {
					file.mkdirs();
				}
				File docDir = file;
				// Spaces become underscores before accents are removed, so "Manual de uso.pdf" is
				// stored as "Manual_de_uso.pdf".
				file = new File(PATH_DOC + vo.asBigDecimal("CODRGB") + "/" + GerenciadorDeObjetosNormalizer.removeAccents(vo.asString("DOCUMENTACAO").replace(" ", "_")));
				// Rejects any name whose canonical path falls outside the rule folder, such as one
				// made of "../" segments.
				if (!file.getCanonicalPath().startsWith(docDir.getCanonicalPath() + File.separator)) {
					throw new Exception("Nome de arquivo inválido.");
				}
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(fileBytes);
				fos.flush();
				fos.close();
			}
		}catch (Exception e){
			// Every failure in this block, including a missing upload, a rejected name or an I/O
			// error, surfaces as CORE_F00003 with this one message.
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_F00003", new Exception("Erro ao carregar esse arquivo pois ele est sendo utilizado em outro registro."));
		}
	}

	/**
	 * The procedure is dropped before the row is removed. Any failure is rethrown as CORE_E06667,
	 * which aborts the delete.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();
		String nomeProc = vo.asString("NOMEREGRA");

		try {
			dropProcedure(nomeProc);
		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E06667", new Exception(e.getMessage()));
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		String tabela = vo.asString("TABELA");

		try {
			// Remove da tabela Gerenciador de Objetos - Objetos
			if(!GerenciadorDeObjetosHelper.quantRegistroTabela(tabela)){
				for(Map.Entry<String, String> obj : GerenciadorDeObjetosHelper.listObjetos(tabela).entrySet()){
					GerenciadorDeObjetosHelper.deletarObjetoGenerico(obj.getValue(), obj.getKey());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E06668", new Exception(e.getMessage()));
		}
	}


	/**
	 * Opens a session of its own. The procedure is dropped only if DBObjectImporter finds it, so
	 * deleting a rule whose procedure is missing is a no-op. The name is formatted straight into
	 * the DROP statement.
	 */
	private void dropProcedure(String nomeProc) throws Exception {
		NativeSql dropProc = null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			if (DBObjectImporter.procedureExists(nomeProc, jdbc)) {
				dropProc = new NativeSql(jdbc);
				dropProc.appendSql(String.format("DROP PROCEDURE %s", nomeProc));
				dropProc.executeUpdate();
			}
		} finally {
			// The session is closed and the statement released even when the existence check or
			// the drop throws.
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(dropProc);
		}
	}

}
