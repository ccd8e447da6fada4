/*
 * Session bean that implements the replay operations. Each method reads its parameters from the
 * ServiceContext JSON body, works through the replay helpers with a JDBC session from the DWF
 * facade, and writes results as attributes or content of the response body element. Export, import
 * and undo run inside a transaction with long timeouts and query timeout disabled. The default-map
 * check and import and the table listing run without a transaction block. Import and undo first
 * copy an uploaded FileItem, stored in the HTTP session under the key from the request, into the
 * context temp folder.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.comercial.replay.DesfazerAlteracaoReplayHelper;
import br.com.meldaria.modelcore.comercial.replay.ExportadorReplayHelper;
import br.com.meldaria.modelcore.comercial.replay.ImportadorReplayHelper;
import br.com.meldaria.modelcore.comercial.replay.RegistroExportInfo;
import br.com.meldaria.modelcore.comercial.replay.ReplayUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;

public class ReplaySPBean implements SessionBean {

	/**
	 * Checks that tabela is mapped in codMapa before any query runs, then passes one
	 * RegistroExportInfo for the main query, together with the five export flags and condicao, to
	 * ExportadorReplayHelper. It logs the process with numOS and returns the generated file name
	 * as outFileName.
	 */
	public void exportarDados(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			// 43200 seconds is 12 hours.
			TXManagerUtil.lookup().setTransactionTimeout(43200);
			JapeSession.putProperty("jape.session.no.query.timeout", true);
			hnd.execWithTX(
					new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
							try {
								JsonObject requestBody = ctx.getJsonRequestBody();
								BigDecimal numOS = JsonUtils.getBigDecimal(requestBody, "numOS");
								BigDecimal codMapa = JsonUtils.getBigDecimal(requestBody, "codMapa");
								String tabela = JsonUtils.getString(requestBody, "tabela");
								String condicao = JsonUtils.getString(requestBody, "condicao");
								Boolean expRegPadrao = JsonUtils.getBoolean(requestBody, "expRegPad");
								Boolean expCamAd = JsonUtils.getBoolean(requestBody, "expCamAd");
								Boolean expTabParametros = JsonUtils.getBoolean(requestBody, "expTabPar");
								Boolean expEvtPerson = JsonUtils.getBoolean(requestBody, "expEvtPerson");
								Boolean expTrgPerson = JsonUtils.getBoolean(requestBody, "expTrgPerson");
								// For example, tabela "X" and condicao "ID = 1" give "SELECT *
								// FROM X WHERE ID = 1".
								String consultaPrincipal = "SELECT * FROM " + tabela + " WHERE " + condicao;
								if (!ReplayUtils.validaTabelaMapa(codMapa, tabela)) throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07327", new Exception("Tabela " + tabela + " não está mapeada no Mapa de Exportação " + codMapa.toString() + ".\n\nRevise as configurações do Mapa."));
								NativeSql queConsPrinc = new NativeSql(jdbc);
								queConsPrinc.appendSql(consultaPrincipal);
								LinkedList<RegistroExportInfo> regInfoPrincipal = new LinkedList<RegistroExportInfo>();
								// The list holds only the main record; the exporter receives
								// condicao separately through its constructor.
								RegistroExportInfo reg = new RegistroExportInfo(codMapa, tabela, queConsPrinc);
								regInfoPrincipal.add(reg);
								ExportadorReplayHelper exp = new ExportadorReplayHelper(expRegPadrao, expCamAd, expTabParametros, expEvtPerson, expTrgPerson, condicao);
								String outFileName = exp.exportarDados(jdbc, regInfoPrincipal);
								ReplayUtils.geraLogProcesso("Exportação", tabela, condicao, numOS);
								XMLUtils.addAttributeElement(ctx.getBodyElement(), "outFileName", outFileName);
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Copies the uploaded file to the temp folder, imports it against codMapa, and returns the
	 * helper's message and output file name as msg and outFileName.
	 */
	public void importarDados(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setSessionTimeout(604_800L); //tempo = 7 dias (1 semana)
			hnd.setCanTimeout(false);
			// Matches the 604800-second session timeout set above.
			TXManagerUtil.lookup().setTransactionTimeout(604_800);
			JapeSession.putProperty("jape.session.no.query.timeout", true);
			hnd.execWithTX(
					new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
							try {
								JsonObject requestBody = ctx.getJsonRequestBody();
								BigDecimal codMapa = JsonUtils.getBigDecimal(requestBody, "codMapa");
								final String chaveSessao = JsonUtils.getString(requestBody, "chaveArquivo");
								// The FileItem must already be in the HTTP session under
								// chaveArquivo; if the attribute is absent, file.get() throws
								// NullPointerException.
								final FileItem file = (FileItem)(ctx.getHttpRequest().getSession().getAttribute(chaveSessao));
								byte[] data = file.get();
								// Written under the upload's own name, so an existing file with
								// that name in the temp folder is overwritten.
								File arquivo = new File(ctx.getTempFolder(), file.getName());
								FileUtils.writeByteArrayToFile(arquivo, data);
								ReplayUtils.setTempFilePath(ctx.getTempFolder().toString());
								ImportadorReplayHelper imp = new ImportadorReplayHelper();
								// Expects at least two entries, the message at index 0 and the
								// output file name at index 1; fewer makes get throw
								// IndexOutOfBoundsException.
								List<String> retorno = imp.importarDados(arquivo, codMapa, jdbc);
								XMLUtils.addAttributeElement(ctx.getBodyElement(), "msg", retorno.get(0));
								XMLUtils.addAttributeElement(ctx.getBodyElement(), "outFileName", retorno.get(1));
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Counts TRPMAP rows with CODMAPA 1 and answers true only when the count is exactly one; a
	 * count of 0 or 2 gives false.
	 */
	public void existeMapaPadrao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();		
			jdbc.openSession();
			JapeSession.putProperty("jape.session.no.query.timeout", true);
			ctx.getJsonRequestBody();
			boolean achouMapaPadrao = NativeSql.getBigDecimal("COUNT(1)", "TRPMAP", "CODMAPA = ?", new Object[]{BigDecimal.ONE}).compareTo(BigDecimal.ONE) == 0;
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "retorno", achouMapaPadrao);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads codMapa as an int and returns the helper's message as retorno, without a transaction
	 * block.
	 */
	public void importarMapaPadrao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();		
			jdbc.openSession();
			JapeSession.putProperty("jape.session.no.query.timeout", true);
			JsonObject requestBody = ctx.getJsonRequestBody();
			int codMapa = JsonUtils.getInt(requestBody, "codMapa");
			ImportadorReplayHelper imp = new ImportadorReplayHelper();
			String msgRetorno = imp.importarMapaPadrao(jdbc, codMapa);
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "retorno", msgRetorno);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends the XML content built by ReplayUtils.tabelasProvider for codMapa directly to the
	 * response body.
	 */
	public void tabelasProvider(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queTabelasOrigem = null;
		ResultSet rsTabelasOrigem = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			final BigDecimal codMapa = JsonUtils.getBigDecimal(requestBody, "codMapa");
			ctx.getBodyElement().addContent(ReplayUtils.tabelasProvider(codMapa, jdbc));
		} finally {
			// The JDBC session is closed before the JapeSession, the same order used by the other
			// non-transactional methods.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Follows the same upload-to-temp-folder steps as importarDados, then hands the file to
	 * DesfazerAlteracaoReplayHelper and returns its text as retorno, with a 12-hour transaction
	 * timeout.
	 */
	public void desfazerAlteracoes(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			TXManagerUtil.lookup().setTransactionTimeout(43200);
			JapeSession.putProperty("jape.session.no.query.timeout", true);
			hnd.execWithTX(
					new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
							try {
								JsonObject requestBody = ctx.getJsonRequestBody();
								final String chaveSessao = JsonUtils.getString(requestBody, "chaveArquivo");
								final FileItem file = (FileItem)(ctx.getHttpRequest().getSession().getAttribute(chaveSessao));
								byte[] data = file.get();
								File arquivo = new File(ctx.getTempFolder(), file.getName());
								FileUtils.writeByteArrayToFile(arquivo, data);
								ReplayUtils.setTempFilePath(ctx.getTempFolder().toString());
								DesfazerAlteracaoReplayHelper desfazerImportacao = new DesfazerAlteracaoReplayHelper();
								String retorno = desfazerImportacao.desfazerImportacao(arquivo, jdbc);
								XMLUtils.addAttributeElement(ctx.getBodyElement(), "retorno", retorno);
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The four lifecycle callbacks are empty, and ReplaySPSession forwards its callbacks to them.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
	}

}
