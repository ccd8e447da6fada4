package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gerenciadorobjetos.model.ObjetoBancoEnum;
import br.com.meldaria.modelcore.gerenciadorobjetos.model.ObjetoBancoRegra;
import br.com.meldaria.modelcore.gerenciadorobjetos.model.ObjetoBancoTipo;
import br.com.meldaria.modelcore.gerenciadorobjetos.validacao.GerenciadorDeObjetosNormalizer;
import br.com.meldaria.modelcore.gerenciadorobjetos.validacao.ValidarDados;
import br.com.meldaria.modelcore.gerenciadorobjetos.validacao.ValidarRegra;
import br.com.meldaria.modelcore.helper.gerenciaobjeto.GerenciadorDeObjetosHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class GerenciadorDeObjetosSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public static final File REG_JBOSS_CONF_DIR = new File(System.getProperty("user.home"), "docregrasbanco");
	public static final String PATH_DOC = REG_JBOSS_CONF_DIR + "/";
	public static final String TIPO_REGRA_NATIVA = "N";
	public static final String TIPO_REGRA_PERSONALIZADA = "P";
	public static final String TIPO_REGRA_NATIVA_ALTERACAO = "T";

	/**
	 * Método acionado para gerenciar os objetos usando json
	 * 
	 * @param ctx
	 */
	public void executar(ServiceContext ctx) {

		ObjetoBancoRegra objBancoRegra = new ObjetoBancoRegra(ctx);
		StringBuilder codRgbRetorno = new StringBuilder();
		StringBuilder regraOk = new StringBuilder();
		StringBuilder objDescomp = new StringBuilder();
		JsonArray camposEditados = JsonUtils.getJsonArray(objBancoRegra.getRequestBody(), "CamposEditados");

		JapeSession.SessionHandle hnd = JapeSession.open();

		String mensagemPackage = null;
		try {

			ValidarRegra objValidacao = new ValidarRegra();

			validarRequest(objBancoRegra.getInserir(), objBancoRegra.getAtualizar(), objBancoRegra.getDeletar(), objBancoRegra.getNomeRegra());

			HashMap<String, HashMap<String, String>> objRegraValidate = objValidacao.validar(objBancoRegra.getRegra(), objBancoRegra.getNomeRegra());
			String regraValidada = objValidacao.limparIdsComentarios(objRegraValidate, false);

			validarAcessoObjetos(objBancoRegra.getTabela(), objBancoRegra.getInserir(), objBancoRegra.getAtualizar(), objBancoRegra.getDeletar(), regraValidada);

			mensagemPackage = validarPckg(objBancoRegra.getTabela(), regraValidada);

			regraOk.append(regraValidada);

			BigDecimal ordemExecucaoRegra = criarOrdemExecucao(objBancoRegra.getTabela());
			
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					if (regraValidada.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_F00008",
								new Exception("Não é possível salvar um objeto com o campo regra vazio!"));
					}

					DynamicVO obj = validarDuplicidadeRegras(objBancoRegra.getCodRgb(), objBancoRegra.getNomeRegra());

					StringBuilder codRgbRetornoAux = criarAlterarObjeto(objBancoRegra.getCodRgb(),
							objBancoRegra.getTabela(), objBancoRegra.getAtivo(),
							objBancoRegra.getNomeRegra(), objBancoRegra.getCodUsu(),
							objBancoRegra.getDescRegra(), objBancoRegra.getDocumentacao(),
							objBancoRegra.getInserir(), objBancoRegra.getDeletar(),
							objBancoRegra.getAtualizar(), objBancoRegra.getMomentoExec(),
							objBancoRegra.getAbrangencia(), 
							objBancoRegra.getMsgMotivo(), objBancoRegra.getGrupoRegra(),
							objBancoRegra.getStatusPubli(), objBancoRegra.getPublicado(),
							objValidacao.limparIdsComentarios(objRegraValidate, true),
							new StringBuilder(), camposEditados, obj, ordemExecucaoRegra);

					codRgbRetorno.append(codRgbRetornoAux);

					if (!objBancoRegra.getTipoRegra().equals(TIPO_REGRA_NATIVA)) {
						
						if (isRegraAlterada(camposEditados))
							objDescomp.append(publicar(regraOk.toString(), codRgbRetorno.toString(), objBancoRegra));
					}
				}
			});
		}catch(

		Exception e)
		{
			objBancoRegra.setError(true);
			objBancoRegra.setMsgError(e.getMessage());
		}
		finally
		{
			JapeSession.close(hnd);
		}

		JsonObject jsonResponse = new JsonObject();
		jsonResponse.addProperty("status", "sucesso");
		jsonResponse.addProperty("statusPublicacao", objBancoRegra.getStatusPubli());
		jsonResponse.addProperty("CODRGB", codRgbRetorno.toString());
		jsonResponse.addProperty("objDescomp", objDescomp.toString());
		jsonResponse.addProperty("error", objBancoRegra.isError());
		if(mensagemPackage!=null) {
			jsonResponse.addProperty("mensagemPackage", mensagemPackage);
		}

		if (objBancoRegra.isError())
			jsonResponse.addProperty("msgError", objBancoRegra.getMsgError());

		ctx.setJsonResponse(jsonResponse);
	}

	/**
	 * Busca os grupos de regras já gravadas
	 * 
	 * @param ctx (Contexto de Servicos)
	 * @throws Exception
	 */
	public void getGruposRegra(ServiceContext ctx) throws Exception {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT DISTINCT GRUPOREGRA");
			sql.appendSql(" FROM TSIRGB");
			sql.appendSql(" ORDER BY GRUPOREGRA");

			ResultSet rset = sql.executeQuery();

			Element categoriesElement = new Element("groups");

			while (rset.next()) {
				XMLUtils.addContentElement(categoriesElement, "group", rset.getString(1));
			}

			ctx.getBodyElement().addContent(categoriesElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	
	public void buscarErroCompilacao(ServiceContext ctx) throws Exception {
		String nomeRegra = JsonUtils.getString(ctx.getJsonRequestBody(), "NOMEREGRA");
		ValidarDados validarNomeRegra = new ValidarDados();
		nomeRegra = validarNomeRegra.inserirSTP(nomeRegra );
		List<String> msgErros = verificarCompilacaoProc(nomeRegra);
		JsonObject jsonResponse = new JsonObject();
		if (msgErros.isEmpty()) {
			jsonResponse.addProperty("status", "Não foi encontrado erros para procedure: " + nomeRegra );
		} else  {
			jsonResponse.addProperty("error", msgErros.toString());
			
		}
		ctx.setJsonResponse(jsonResponse);
		
	}

	/**
	 * Atualiza os objetos que não estão compilados
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void validaObjeto(ServiceContext ctx) throws Exception {
		updateStatusObjectsIsValid();

		JsonObject jsonResponse = new JsonObject();
		jsonResponse.addProperty("status", "sucesso");
		ctx.setJsonResponse(jsonResponse);
	}

	/**
	 * Faz download da documentaçao gravada
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void baixarDocumentacao(ServiceContext ctx) throws Exception {

		ObjetoBancoRegra objBancoRegra = new ObjetoBancoRegra(ctx, "DOCUMENTACAO");
		String msgError = null;

		if (objBancoRegra.getDocumentacao() != null && !objBancoRegra.getDocumentacao().equals("")) {

			objBancoRegra.setDocumentacao(GerenciadorDeObjetosNormalizer
					.removeAccents(objBancoRegra.getDocumentacao().replace(" ", "_")));

			File zipFile = getDocumentacao(ctx, objBancoRegra.getCodRgb(), objBancoRegra.getDocumentacao());

			Element templateElement = new Element("doc");
			XMLUtils.setAttibuteValue(templateElement, "fileName", zipFile.getName());
			ctx.getBodyElement().addContent(templateElement);

		} else {
			JsonObject jsonResponse = new JsonObject();

			jsonResponse.addProperty("status", "erro");

			msgError = "Não existe documentação anexada para esse registro!";

			jsonResponse.addProperty("msgError", msgError);

			ctx.setJsonResponse(jsonResponse);
		}
	}

	/**
	 * Método para salvar os motivos na tabela TSIHAB
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void salvarMotivo(ServiceContext ctx) throws MGEModelException {
		ObjetoBancoRegra objBancoRegra = new ObjetoBancoRegra(ctx, "SALVAR_MOTIVO");

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					inserirDadosTSIHAB(objBancoRegra.getCodRgb(), objBancoRegra.getCodUsu(), null,
							objBancoRegra.getMsgMotivo(), null, null,objBancoRegra.getNomeRegra(), objBancoRegra.getTabela(), "DELETE");

				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		JsonObject jsonResponse = new JsonObject();

		jsonResponse.addProperty("status", "sucesso");
		ctx.setJsonResponse(jsonResponse);
	}
	/**
	 * Metodo utilizado para salvar a quantidade de dias fixada na tela.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void salvarParameterTelemetria(ServiceContext ctx) throws Exception {

		JsonObject requestBody = ctx.getJsonRequestBody();
		BigDecimal valor = JsonUtils.getBigDecimal(requestBody, "valor");

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					MGECoreParameter.saveParameter("br.com.meldaria.mge.qtdiastelemet", valor);

				}
			});
		} catch (Exception e) {
			new Exception("Ocorreu um salvar novo parâmetro");
		} finally {
			JapeSession.close(hnd);
		}

		JsonObject jsonResponse = new JsonObject();

		jsonResponse.addProperty("status", "sucesso");
		ctx.setJsonResponse(jsonResponse);
	}
	/**
	 * Vai receber o parametro da quantidade de dias que a TSITEL foi preenchida.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getParameterTelemetria(ServiceContext ctx) throws Exception {
		Integer qtddiasjob = null;

		try {
			qtddiasjob = MGECoreParameter.getParameterAsInt("br.com.meldaria.mge.qtdiastelemet");
		} catch (Exception e) {
			new Exception("Ocorreu um erro ao recuperar o parâmetro");
		}

		JsonObject jsonResponse = new JsonObject();
		jsonResponse.addProperty("qtddiasjob", qtddiasjob);
		jsonResponse.addProperty("status", "sucesso");

		ctx.setJsonResponse(jsonResponse);
	}

	/**
	 * Método para validar se uma regras está duplicada.
	 * 
	 * @param codRgb
	 * @param nomeRegras
	 * @return
	 * @throws Exception
	 */
	private DynamicVO validarDuplicidadeRegras(BigDecimal codRgb, String nomeRegras) throws Exception {
		DynamicVO objeto = null;
		if (codRgb == null) {
			objeto = buscarObjetoTSIRGB(nomeRegras);
			
			if(objeto!=null && objeto.asString("NOMEREGRA").equalsIgnoreCase(nomeRegras)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06702",
						new Exception("Não é possível criar uma regra com o mesmo nome de uma regra já existente."));
			}
		}
		else {
			objeto = buscarObjetoTSIRGB(codRgb);
		}
		return objeto;
	}




	/**
	 * Método para criar um novo objeto ou alterar as regras como passivo/ativo/publicado/regra
	 * @param codRgb (Codigo da Regra)
	 * @param tabela (Tabela)
	 * @param ativo (Ativo)
	 * @param nomeRegra (Nome da Regra)
	 * @param codUsu (Codigo do Usuario)
	 * @param descRegra (Descricao da Regra)
	 * @param documentacao (Nome do Arquivo Documentacao)
	 * @param inserir (Inserir)
	 * @param deletar (Deletar)
	 * @param atualizar (Atualizar)
	 * @param momentoExec (Momento Execucao)
	 * @param abrangencia (Abrangencia)
	 * @param msgMotivo (Motivo)
	 * @param grupoRegra (Grupo Regra)
	 * @param statusPubli (Status Publicacao)
	 * @param publicado (Publicado)
	 * @param regra (Regra)
	 * @param codRgbRetorno (Codigo da Regra Para Retorno)
	 * @param camposEditados (Campos Editados pelo Usuario)
	 * @param obj (Objeto)
	 * @return
	 * @throws Exception
	 */
	private StringBuilder criarAlterarObjeto(final BigDecimal codRgb, final String tabela, final String ativo,
			final String nomeRegra, final BigDecimal codUsu, final String descRegra, final String documentacao,
			final String inserir, final String deletar, final String atualizar, final String momentoExec,
			final String abrangencia,final String msgMotivo,
			final String grupoRegra, final String statusPubli, final String publicado, final String regra,
			final StringBuilder codRgbRetorno, final JsonArray camposEditados,
			DynamicVO obj, final BigDecimal ordemExecucaoRegra ) throws Exception {

		if (codRgb == null) {

			BigDecimal retornoCodRgb = inserirDadosTSIRGB(codRgb, tabela, ativo, statusPubli, nomeRegra, codUsu, descRegra,
					inserir, deletar, atualizar, momentoExec, abrangencia, TIPO_REGRA_PERSONALIZADA, documentacao, publicado,
					regra.toCharArray(), grupoRegra, ordemExecucaoRegra);
			codRgbRetorno.append(retornoCodRgb);
			inserirDadosTSIHAB(retornoCodRgb, codUsu, "NOMEREGRA", "OBJETO CRIADO", null,
					nomeRegra, nomeRegra, tabela, "INSERT");

			// Montar objeto com key valor
			Map<String, String> histInsercao = montarHistInsercao(ativo);

			for (Map.Entry<String, String> pair : histInsercao.entrySet()) {

				inserirDadosTSIHAB(retornoCodRgb, codUsu, pair.getKey(), msgMotivo, null,pair.getValue(),nomeRegra,tabela,"INSERT");
			}

		} else {

			codRgbRetorno.append(codRgb);

			String tipoRegra = obj.asString("TIPOREGRA");

			if (obj != null && tipoRegra.equals(TIPO_REGRA_NATIVA)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06703",
						new Exception("Regras do tipo Nativo não podem ser alteradas."));
			}

			criarHistoricoAlteracoes(codRgb, codUsu, msgMotivo, camposEditados, nomeRegra, tabela, obj,regra);

			String isPublicado = verificaRegraPublicada(publicado, obj);

			atualizarDadosTSIRGB(codRgb, tabela, ativo, statusPubli, nomeRegra, codUsu, descRegra, inserir, deletar,
					atualizar, momentoExec, abrangencia, tipoRegra, documentacao, isPublicado, regra.toCharArray(), grupoRegra);
		}

		return codRgbRetorno;
	}
	/**
	 *  Criar ordem de execução das regras
	 * @param tabela (Tabela)
	 * @return
	 * @throws Exception
	 */
	private BigDecimal criarOrdemExecucao(String tabela) throws Exception {

		BigDecimal ordemExec = null;
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rset = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX (ORDEM) AS ORDEM FROM TSIRGB WHERE TABELA = :TABELA");
			sql.setNamedParameter("TABELA", tabela);
			rset = sql.executeQuery();
			while (rset.next()) {
				ordemExec = rset.getBigDecimal("ORDEM");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06704",
					new Exception("Ocorreu um erro ao tentar criar uma ordem"));

		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

		}

		if (ordemExec == null)
			ordemExec = new BigDecimal(0);

		return (ordemExec.add(new BigDecimal(1)));
	}
	/**
	 * Método para montar o histórico de inserção
	 * 
	 * @param status
	 * @return
	 */
	private Map<String, String> montarHistInsercao(final String status) {

		Map<String, String> histInsercao = new HashMap<>();

		String ativo = (status.equals("N")) ? "NÃO" : "SIM";

		histInsercao.put("ATIVO", ativo);

		return histInsercao;
	}
	/**
	 * Método para inserir valores na table TSIHAB.
	 * 
	 * @param codRgb
	 * @param codUsu
	 * @param campoAlter
	 * @param motivo
	 * @param vlrAnterior
	 * @param vlrPosterior
	 * @param nomeRegra
	 * @param tabela
	 * @param opr
	 * @throws Exception
	 */
	private void inserirDadosTSIHAB(final BigDecimal codRgb, final BigDecimal codUsu, final String campoAlter, final String motivo,
			final String vlrAnterior, final String vlrPosterior, final String nomeRegra, String tabela, String opr) throws Exception {

		JapeWrapper dao = JapeFactory.dao("HistoricoAlteracaoRegras");

		if("INSERT".equals(opr)) {

			dao.create()
			.set("CODRGB", codRgb)
			.set("NOMEREGRA", nomeRegra)
			.set("TABELA", tabela)
			.set("CAMPOALTER", campoAlter)
			.set("VLRANT", vlrAnterior)
			.set("VLRPOS", vlrPosterior.toCharArray())
			.set("DTALTER", TimeUtils.getNow())
			.set("MOTIVO", motivo).save();

		}
		else if("DELETE".equals(opr)) {
			dao.create()
			.set("CODRGB", codRgb)
			.set("NOMEREGRA", nomeRegra)
			.set("TABELA", tabela)
			.set("CAMPOALTER", "ATIVO")
			.set("VLRPOS", "DELETADO".toCharArray())
			.set("DTALTER", TimeUtils.getNow())
			.set("MOTIVO", motivo).save();

		}
		else {

			dao.create()
			.set("CODRGB", codRgb)
			.set("NOMEREGRA", nomeRegra)
			.set("TABELA", tabela)
			.set("CAMPOALTER", campoAlter)
			.set("VLRANT", (vlrAnterior != null)? vlrAnterior.toCharArray() : null)
			.set("VLRPOS", vlrPosterior.toCharArray())
			.set("DTALTER", TimeUtils.getNow())
			.set("MOTIVO", motivo).save();

		}

	}
	/**
	 * Metodo para inserir os vamos na TSIRGB.
	 * 
	 * @param codRgb
	 * @param tabela
	 * @param ativo
	 * @param nomeRegra
	 * @param codUsu
	 * @param descRegra
	 * @param inserir
	 * @param deletar
	 * @param atualizar
	 * @param statusPubli 
	 * @param momentoExec 
	 * @param abrangencia 
	 * @param tipoRegra 
	 * @param grupoRegra 
	 * @param regra
	 * @return
	 * @throws Exception
	 */
	private BigDecimal inserirDadosTSIRGB(final BigDecimal codRgb, final String tabela, final String ativo, final String statusPubli,
			final String nomeRegra, final BigDecimal codUsu, final String descRegra, final String inserir, final String deletar,
			final String atualizar, final String momentoExec, final String abrangencia, final String tipoRegra,
			final String documentacao, final String publicado, final char[] regra, String grupoRegra, final BigDecimal ordemExecucaoRegra) throws Exception {

		DynamicVO save = null;
		try {
			JapeWrapper dao = JapeFactory.dao("RegrasCustomizadas");

			save = dao.create()
				.set("TABELA", tabela)
				.set("ATIVO", ativo)
				.set("NOMEREGRA", nomeRegra)
				.set("DESCRREGRA", descRegra)
				.set("STATUSPUBLI", statusPubli)
				.set("INSERIR", inserir)
				.set("DELETAR", deletar)
				.set("ATUALIZAR", atualizar)
				.set("MOMENTOEXEC", momentoExec)
				.set("ABRANGENCIA", abrangencia)
				.set("TIPOREGRA", tipoRegra)
				.set("DOCUMENTACAO", documentacao)
				.set("REGRA", regra)
				.set("GRUPOREGRA",grupoRegra)
				.set("PUBLICADO", publicado)
				.set("ORDEM", ordemExecucaoRegra)
				.save();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return (save != null)? save.asBigDecimal("CODRGB") : null;
	}
	/**
	 * Método para setar os valores da TSIRGB.
	 * 
	 * @param codRgb
	 * @param tabela
	 * @param ativo
	 * @param nomeRegra
	 * @param codUsu
	 * @param descRegra
	 * @param inserir
	 * @param deletar
	 * @param atualizar
	 * @param statusPubli 
	 * @param momentoExec 
	 * @param abrangencia 
	 * @param tipoRegra 
	 * @param grupoRegra 
	 * @param regra
	 * @throws Exception
	 */
	private void atualizarDadosTSIRGB(final BigDecimal codRgb, final String tabela, final String ativo, final String statusPubli,
			final String nomeRegra, final BigDecimal codUsu, final String descRegra, final String inserir,
			final String deletar, final String atualizar, final String momentoExec, final String abrangencia, final String tipoRegra,
			final String documentacao, final String publicado, final char[] regra, String grupoRegra) throws Exception {
		
		try {
			JapeWrapper dao = JapeFactory.dao("RegrasCustomizadas");
			dao.prepareToUpdateByPK(codRgb)
			.set("TABELA", tabela)
			.set("NOMEREGRA",nomeRegra)
			.set("DESCRREGRA",descRegra)
			.set("STATUSPUBLI", statusPubli)
			.set("CODUSU",codUsu)
			.set("INSERIR",inserir)
			.set("DELETAR",deletar)
			.set("ATUALIZAR", atualizar)
			.set("ATIVO", ativo)
			.set("MOMENTOEXEC", momentoExec)
			.set("ABRANGENCIA", abrangencia)
			.set("TIPOREGRA", tipoRegra)
			.set("DOCUMENTACAO", documentacao)
			.set("PUBLICADO",publicado)
			.set("GRUPOREGRA", grupoRegra)
			.set("REGRA",regra)
			.update();
		} catch(Exception e) {
			if(e.getMessage().contains("Meldaria ID")) {
				throw e;
			}
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06702",
					new Exception("Não é possível criar uma regra com o mesmo nome de uma já existente: " + e.getMessage()));
		}
	}

	/**
	 * Método para atualizar o status da procedure publicada.
	 * 
	 * @param codRgb
	 * @param statusPubli
	 * @throws Exception
	 */
	private void atualizarPublicarTSIRGB(final BigDecimal codRgb, final String statusPubli) throws Exception {
		JapeWrapper dao = JapeFactory.dao("RegrasCustomizadas");
		dao.prepareToUpdateByPK(codRgb)
			.set("PUBLICADO", "S")
			.set("STATUSPUBLI", statusPubli)
			.set("DTULTPUBLI", TimeUtils.getNow()).update();
	}

	/**
	 * Atualizacao do status da procedure
	 */
	private void updateStatusObjectsIsValid() {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(
					"UPDATE tsirgb rgb SET rgb.statuspubli = '1' WHERE rgb.codrgb in ( SELECT rgb.codrgb FROM user_objects obj INNER JOIN tsirgb rgb ON rgb.nomeregra = object_name WHERE rgb.statuspubli != '1' AND object_type = 'PROCEDURE' AND status != 'VALID')");
			nativeSql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {			
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
	/**
	 * Método para verificar os erros ao compilar as procedures.
	 * 
	 * @param procedure
	 * @return TEXT
	 * 
	 */
	private List<String> verificarCompilacaoProc(String procedure){
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet rset = null;
		List<String> msgErros = new ArrayList<>();
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql("SELECT text FROM user_errors WHERE TYPE = 'PROCEDURE' AND NAME = :PROCEDURE ORDER BY SEQUENCE");
			nativeSql.setNamedParameter("PROCEDURE", procedure);
			rset = nativeSql.executeQuery();
			
			while(rset.next()) {
				msgErros.add(rset.getString("TEXT"));
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return msgErros;
	}

	/**
	 * Método resposável por fazer a criação do histórico 
	 * de alterações quando o usuário alterar o formulário.  
	 * 
	 * @param codRgb
	 * @param codUsu
	 * @param msgMotivo
	 * @param camposEditados
	 * @param nomeRegra
	 * @param tabela
	 * @param objAnt
	 * @param regra
	 * @throws Exception
	 */
	private void criarHistoricoAlteracoes(final BigDecimal codRgb, final BigDecimal codUsu, final String msgMotivo,
			final JsonArray camposEditados, String nomeRegra, String tabela, DynamicVO objAnt, String regra ) throws Exception {


		for (int i = 0; i < camposEditados.size(); i++) {

			ObjetoBancoTipo chaveValor = convertObj(camposEditados.get(i).toString());
			
			if(chaveValor.getNome().equals("REGRA"))
				chaveValor.setValor(regra);

			
			if(chaveValor.getNome().equals("GRUPOREGRA") && 
					chaveValor.getValor().isEmpty())
				chaveValor.setValor("Sem Grupo");

			
			if(ObjetoBancoEnum.valueOf(chaveValor.getNome()).getDescricao().equals("BigDecimal")) {
				
				BigDecimal valorAnt = objAnt.asBigDecimal(chaveValor.getNome());
				inserirDadosTSIHAB(codRgb, codUsu, chaveValor.getNome(), msgMotivo,valorAnt.toString(),
						chaveValor.getValor(),nomeRegra,tabela,"UPDATE");
			}
			else {
				String valorAnt = objAnt.asString(chaveValor.getNome());
				HashMap<String, String> valorAntAtual = convertValorAntAtual(valorAnt, chaveValor.getValor());

				if(valorAnt != null)
					valorAnt = valorAntAtual.keySet().toArray()[0].toString();
				
				alterarCamposDaTSIHAB(chaveValor);
				
				inserirDadosTSIHAB(codRgb, codUsu, chaveValor.getNome(), msgMotivo,valorAnt,
						valorAntAtual.values().toArray()[0].toString(),nomeRegra,tabela,"UPDATE");

			}

		}
	}
	/**
	 * Método para alterar os campos amigáveis da TSIHAB.
	 * MOMENTOEXEC, DESCRREGRA, ATIVO, 
	 * @param chaveValor
	 */
	private void alterarCamposDaTSIHAB(ObjetoBancoTipo chaveValor) {
		List<ObjetoBancoTipo> camposASeremAlterados = new ArrayList<>();

		//Campos que serão alterados para ficarem amigáveis
		camposASeremAlterados.add( new ObjetoBancoTipo("MOMENTOEXEC","M. EXECUCAO") );
		camposASeremAlterados.add( new ObjetoBancoTipo("DESCRREGRA","DESCRICAO") );
		camposASeremAlterados.add( new ObjetoBancoTipo("ATIVO","ATIVO") );
		
		for(ObjetoBancoTipo pares : camposASeremAlterados) {
			String novoCampo = chaveValor.getNome().replace(pares.getNome(), pares.getValor());
			chaveValor.setNome(novoCampo);
		}
		
	}

	/**
	 * Método para converter os valores para por ex: Quando estiver N virar NÃO.
	 * @param valorAnt
	 * @param valorAtual
	 * @return
	 */
	private HashMap<String, String> convertValorAntAtual(String valorAnt, String valorAtual) {
		HashMap<String, String> valorAntAtual = new HashMap<>();
		if(valorAnt != null) {
			if (valorAnt.equals("N")) {
				valorAnt = "NÃO";
			} else if (valorAnt.equals("S")) {
				valorAnt = "SIM";
			} else if (valorAnt.equals("A")) {
				valorAnt = "AFTER";
			} else if (valorAnt.equals("B")) {
				valorAnt = "BEFORE";
			} else if(valorAnt.equals("<Sem Grupo>")) {
				valorAnt = "Sem Grupo";
			}

		}
		if(valorAtual != null) {
			if (valorAtual.equals("N")) {
				valorAtual = "NÃO";
			} else if (valorAtual.equals("S")) {
				valorAtual = "SIM";
			} else if (valorAtual.equals("A")) {
				valorAtual = "AFTER";
			} else if (valorAtual.equals("B")) {
				valorAtual = "BEFORE";
			} else if(valorAtual.equals("<Sem Grupo>")) {
				valorAtual = "Sem Grupo";
			}
		}
		valorAntAtual.put(valorAnt, valorAtual);
		return valorAntAtual;
	}

	/**
	 * Metodo usado para verificar se uma regra esta publicada.
	 * 
	 * @param publicado
	 * @param obj
	 * @return
	 */
	private String verificaRegraPublicada(final String publicado, DynamicVO obj) {

		String isPublicado = publicado;

		if (obj.asString("PUBLICADO").equals("S")) {

			isPublicado = "S";
		}
		return isPublicado;

	}

	/**
	 * Metodo utilizado confirmar se uma regra foi alterada.
	 * 
	 * @param camposEditados
	 * @return
	 */
	private boolean isRegraAlterada(final JsonArray camposEditados) {

		for (int i = 0; i < camposEditados.size(); i++) {

			ObjetoBancoTipo chaveValor = convertObj(camposEditados.get(i).toString());

			if (chaveValor.getNome().equals("REGRA"))
				return true;
		}
		return false;

	}

	/**
	 * Metodo para publicar uma regra.
	 * 
	 * @param regra
	 * @param codRgb
	 * @param objBancoRegra
	 * 
	 * @return
	 * @throws Exception
	 * 
	 */
	private String publicar(String regra, String codRgb, ObjetoBancoRegra objBancoRegra) throws Exception {

		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		NativeSql natSql = null;
		String listReturn = null;
		try {

			natSql = new NativeSql(jdbc);
			verificarDispatcher(objBancoRegra.getTabela(), natSql);
			natSql.executeUpdate(regra);
			List<String> msgErros = verificarCompilacaoProc(objBancoRegra.getNomeRegra());
					
			ArrayList<ObjetoBancoTipo> objDescompABefore = GerenciadorDeObjetosHelper.buscarObjsDescompilados();
			
			if(!msgErros.isEmpty()) {
				//Atualiza com erro na compilação
				atualizarPublicarTSIRGB(new BigDecimal(codRgb), "1");
				objBancoRegra.setStatusPubli("1");
			}else {
				//atualiza com a compilação bem sucedida
				atualizarPublicarTSIRGB(new BigDecimal(codRgb), "0");
				objBancoRegra.setStatusPubli("0");
			}
			
			listReturn = GerenciadorDeObjetosHelper.compareListCompile(objDescompABefore, true);
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E06706",
					new MGEModelException("Erro na publicação: " + e.getMessage()));
		} finally {
			NativeSql.releaseResources(natSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return listReturn;
	}

	/**
	 * Método para verificar se existe um dispatcher nativo para a tabela.
	 * 
	 * @param nomeTabela
	 * @param natSql
	 * @throws Exception
	 * 
	 * */
	public void verificarDispatcher(String nomeTabela, NativeSql natSql) throws Exception {

		ResultSet rset = null;

		String nomePkg = "PKG_DSP_" + nomeTabela;

		natSql.appendSql("SELECT 1 FROM user_objects WHERE object_name = '" + nomePkg + "' and object_type = 'PACKAGE'");

		rset = natSql.executeQuery();

		if (rset.next()) {

			return;
		} else {

			GerenciadorDeObjetosHelper.criarPkgTrgDisp(nomeTabela, false);
			return;
		}
	}
	/**
	 * Buscar o objeto em Tsirgb.
	 * 
	 * @param id
	 * @return
	 */
	private DynamicVO buscarObjetoTSIRGB(BigDecimal id) {
		JapeSession.SessionHandle hnd = null;
		DynamicVO regra = null;

		try {

			hnd = JapeSession.open();

			JapeWrapper regraDao = JapeFactory.dao("RegrasCustomizadas");

			try {

				regra = regraDao.findByPK(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {

			JapeSession.close(hnd);
		}

		return regra;
	}
	/**
	 * Buscar o objeto em Tsirgb.
	 * 
	 * @param nomeRegra
	 * @return
	 */
	private DynamicVO buscarObjetoTSIRGB(String nomeRegra) {
		JapeSession.SessionHandle hnd = null;
		DynamicVO regra = null;

		try {

			hnd = JapeSession.open();

			JapeWrapper regraDao = JapeFactory.dao("RegrasCustomizadas");

			try {

				regra = regraDao.findOne("NOMEREGRA = ?", nomeRegra);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {

			JapeSession.close(hnd);
		}

		return regra;
	}

	/**
	 * Metodo responsavel por validar os tipos de parâmetros de acesso das regras.
	 * quem pode ou não ser usado em tais ou quais regras.
	 * 
	 * @param inserir
	 * @param atualizar
	 * @param deletar
	 * @param nomeRegra
	 * @throws Exception
	 */
	private void validarRequest(String inserir, String atualizar, String deletar, String nomeRegra ) throws Exception {

		ValidarDados validar = new ValidarDados();
	
		validar.executarValidacoes(inserir, atualizar, deletar, nomeRegra);

	}

	/**
	 * Metodo para validar a tabela e qual objeto ela pode ter acesso por ex:
	 * delete não pode acessar o NEW e insert não pode acessar o OLD
	 * 
	 * @param tabela
	 * @param inserir
	 * @param atualizar
	 * @param deletar
	 * @param regra
	 * @throws Exception
	 */
	private void validarAcessoObjetos(String tabela, String inserir, String atualizar, String deletar, String regra)
			throws Exception {
		if (regra != null) {
			if (inserir.equals("N") && atualizar.equals("N") && deletar.equals("S")
					&& regra.toUpperCase().contains("PKG_DSP_" + tabela + ".NEW"))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06707",
						new Exception("Regras do tipo Deleting no podem acessar o objeto NEW"));
			else if (inserir.equals("S") && atualizar.equals("N") && deletar.equals("N")
					&& regra.toUpperCase().contains("PKG_DSP_" + tabela + ".OLD"))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06708",
						new Exception("Regras do tipo Inserting no podem acessar o objeto OLD"));
		}
	}
	/**
	 * Método para validar os pckgs utilizados no corpo da regra
	 * 
	 * @param tabela
	 * @param regra
	 * @return 
	 * @throws Exception
	 */
	private String validarPckg(String tabela, String regra) throws Exception {


		if(regra != null) {
			String tabelaNativa = "PKG_DSP_".concat(tabela);
			Set<String> packages = new HashSet<>();


			String regex = "PKG_DSP_\\w+";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(regra.toUpperCase());
			

			while(matcher.find()) {
				if(matcher.group() != null && !matcher.group().equals(tabelaNativa.toUpperCase()))
					packages.add(matcher.group());
			}

		
			if(packages.size() > 0) 
				return "Você utilizou uma package que não é nativa da tabela, por isso o comportamento da regra pode não ser o esperado: " + packages.toString();
		}
		return null;
		
	}

	/**
	 * MEtodo para retornar os campos alterados pelo usuário que serão enviados para
	 * TSIHAB
	 * 
	 * @param nameKey
	 * 
	 * @return
	 */
	private ObjetoBancoTipo convertObj(String nameKey) {

		String json = nameKey;
		String[] data = json.split(":");
		data[0] = data[0].replace("\"", "");// {"NomeMetodo"
		data[0] = data[0].replace("{", "");// {"NomeMetodo"
		data[1] = data[1].replace("}", "");// Executar"}
		data[1] = data[1].trim();
		data[1] = data[1].replace("\"", "");// Executar"}
		ObjetoBancoTipo obj = new ObjetoBancoTipo(data[0], data[1]);

		return obj;

	}

	/**
	 * Metodo para realizar downlod da documentação
	 * 
	 * @param ctx
	 * @param codRgb
	 * @param documentacao
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
	private File getDocumentacao(ServiceContext ctx, BigDecimal codRgb, String documentacao)
			throws FileNotFoundException, IOException, Exception {
		File tempDir = (File) ctx.getHttpRequest().getSession().getServletContext()
				.getAttribute("javax.servlet.context.tempdir");

		String filePath = PATH_DOC + codRgb + File.separator + documentacao;

		File file = new File(filePath);

		if (!estaDentroDoDiretorio(new File(PATH_DOC + codRgb), file)) {
			throw new IOException("Documentação inválida: " + documentacao);
		}

		File downloadDoc = new File(filePath);

		byte[] content = readContentIntoByteArray(file);

		FileOutputStream writer = new FileOutputStream(downloadDoc);
		writer.write(content);
		writer.flush();
		writer.close();

		File zipFile = new File(tempDir, documentacao + "_" + ".zip");

		if (!estaDentroDoDiretorio(tempDir != null ? tempDir : new File("").getAbsoluteFile(), zipFile)) {
			throw new IOException("Documentação inválida: " + documentacao);
		}

		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, 16 * 1024));
		ZipUtils.putZipEntry(zos, downloadDoc);

		zos.close();

		zipFile.getParentFile().mkdirs();
		zipFile.createNewFile();

		return zipFile;
	}

	/**
	 * Verifica se o arquivo informado está contido no diretório base.
	 * 
	 * @param base
	 * @param arquivo
	 * @return
	 * @throws IOException
	 */
	private static boolean estaDentroDoDiretorio(File base, File arquivo) throws IOException {
		String basePath = base.getCanonicalPath();
		String arquivoPath = arquivo.getCanonicalPath();
		return arquivoPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Método para ler o conteúdo de um arquivo em um array de bytes
	 * 
	 * @param file
	 * @return
	 */
	private byte[] readContentIntoByteArray(File file) {
		FileInputStream fileInputStream = null;
		byte[] bFile = new byte[(int) file.length()];
		try {
			// convert file into array of bytes
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(bFile);
			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bFile;
	}
}
