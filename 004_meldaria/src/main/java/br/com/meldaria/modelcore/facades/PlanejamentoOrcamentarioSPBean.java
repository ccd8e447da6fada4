/*
 * Serves budget-planning targets ("metas"): it lists active target configurations and the pivot
 * fields each one enables, builds a JSON target tree, imports a pipe-delimited planning file,
 * saves target cells edited by the client and returns the import error log. Every public service
 * method opens a JapeSession, reads its arguments from the request's "param" element, writes any
 * result into the response body, rethrows failures through MGEModelException.throwMe and closes
 * the session in finally. The file import and the manual update both end in incluirAlterarMeta.
 * That method finds the MetaAtual row for CODMETA, the month reference date and the filter
 * columns, then either sets one forecast column on it or creates the row. Pivot definitions, the
 * header key map and the nature-type cache are static members of PlanejamentoOrcamentarioHelper,
 * so their contents are shared by all calls.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.PlanejamentoOrcamentarioHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class PlanejamentoOrcamentarioSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Used by processarAtributosHeader. Group 1 is a run of characters that are neither digits nor
	 * '|', and group 2 is the digits right after it. For example, "AB12|CD3" yields the pairs
	 * ("AB","12") and ("CD","3").
	 */
	public static Pattern regexCabArqImportacao = Pattern.compile("([^\\d|\\|]+)(\\d+)");

	/**
	 * Adds a ConfiguracoesMeta element to the response with one Meta child (CODMETA, DESCRMETA)
	 * for each ConfiguracaoMeta row that matches the fixed criteria below. No request parameters
	 * are read.
	 */
	public void buscarConfiguracoesMeta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> configuracoesMetaVO = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ConfiguracaoMeta",
							"this.ATIVO = 'S' AND this.PERIODO = 4 AND this.TIPMETA = 'F'"));
			Element configuracoesMetaElem = new Element("ConfiguracoesMeta");
			for (DynamicVO configuracaoMetaVO : configuracoesMetaVO) {
				Element configuracao = new Element("Meta");
				XMLUtils.addContentElement(configuracao, "CODMETA", configuracaoMetaVO.asInt("CODMETA"));
				XMLUtils.addContentElement(configuracao, "DESCRMETA", configuracaoMetaVO.asString("DESCRMETA"));
				configuracoesMetaElem.addContent(configuracao);
			}

			ctx.getBodyElement().addContent(configuracoesMetaElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the ConfiguracaoMeta row whose primary key is codMeta. It returns one Pivot element
	 * for each entry of listaPivotsDisponiveis that the configuration enables, carrying that
	 * entry's field name, label, entity name and TGMMET column.
	 */
	public void buscarPivots(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			new PlanejamentoOrcamentarioHelper();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codMeta = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codMeta");
			DynamicVO configuracaoMetaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta",
					new Object[] { codMeta });
			Element pivotsElem = new Element("Pivots");
			for (Map.Entry<String, PlanejamentoOrcamentarioHelper.Pivot> pivotEntry : PlanejamentoOrcamentarioHelper.listaPivotsDisponiveis.entrySet()) {
				// The map key is read as a column of the configuration row, so a pivot is offered
				// only when that column holds a non-zero value.
				if (configuracaoMetaVO.asInt(pivotEntry.getKey()) != 0) {
					PlanejamentoOrcamentarioHelper.Pivot pivot = pivotEntry.getValue();
					Element pivotElem = new Element("Pivot");
					XMLUtils.addContentElement(pivotElem, "fieldName", pivotEntry.getKey());
					XMLUtils.addContentElement(pivotElem, "label", pivot.label);
					XMLUtils.addContentElement(pivotElem, "entityName", pivot.entityName);
					XMLUtils.addContentElement(pivotElem, "fieldNameTGMMET", pivot.fieldNameTGMMET);
					pivotsElem.addContent(pivotElem);
				}
			}

			ctx.getBodyElement().addContent(pivotsElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the tree filters from configuracoesMetas and passes them to the helper with the pivot
	 * field and the movement type. The resulting Node tree is returned as JSON text inside a CDATA
	 * element named "metaJson".
	 */
	public void buscarMetas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Element configuracoesMetas = XMLUtils.getRequiredChild(paramElem, "configuracoesMetas");
			// Any filter attribute missing from the request becomes zero instead of null.
			BigDecimal codMeta = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODMETA");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODPARC");
			BigDecimal codProj = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODPROJ");
			BigDecimal codNat = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODNAT");
			BigDecimal codCr = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODCENCUS");
			BigDecimal codUf = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODUF");
			BigDecimal codCidade = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODCID");
			BigDecimal codPais = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODPAIS");
			BigDecimal codPerfil = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODTIPPARC");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODEMP");
			BigDecimal codGrupoNat = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "CODGRUPONAT");
			BigDecimal anoPlanejamento = XMLUtils.getAttributeAsBigDecimalOrZero(configuracoesMetas, "ANOPLANEJAMENTO");
			// Unlike the filters above, TIPOMOVIMENTO has no zero default; its int value is handed
			// straight to the helper constructor.
			BigDecimal tipoMovimento = XMLUtils.getAttributeAsBigDecimal(configuracoesMetas, "TIPOMOVIMENTO");
			String fieldNamePivot = XMLUtils.getRequiredAttributeAsString(configuracoesMetas, "FIELDNAMEPIVOT");
			PlanejamentoOrcamentarioHelper planejamentoHelper = new PlanejamentoOrcamentarioHelper(fieldNamePivot,
					new PlanejamentoOrcamentarioHelper.Filtro(codMeta, codParc, codProj, codNat, codCr, codUf, codCidade, codPais, codPerfil,
							codGrupoNat, codEmp, anoPlanejamento),
					tipoMovimento.intValue());
			PlanejamentoOrcamentarioHelper.Node metas = planejamentoHelper.buildArvoreMetas();
			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "metaJson", gson.toJson(metas).toString());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Imports the planning file configured for CODMETA. The first line is a header, validated
	 * against the request filters; any header error aborts the whole import. Each later line must
	 * be MES|CODPIVOT|VALOR and is upserted into MetaAtual; problems on these lines are collected
	 * per line number rather than thrown. At the end the import is recorded, the collected errors
	 * are stored in TGFIPOLOG, and nuImport is returned only when errors exist.
	 */
	public void importarPlanejamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BufferedReader in = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Element configMetasElem = XMLUtils.getRequiredChild(paramElem, "configuracoesMetas");
			// CODMETA is read from the param element itself, not from configuracoesMetas.
			BigDecimal codMeta = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "CODMETA");
			String pivot = XMLUtils.getRequiredAttributeAsString(configMetasElem, "FIELDNAMEPIVOT");
			BigDecimal anoPlanejamentoFiltro = XMLUtils.getRequiredAttributeAsBigDecimal(configMetasElem,
					"ANOPLANEJAMENTO");
			String tipoMovimento = XMLUtils.getRequiredAttributeAsString(configMetasElem, "TIPOMOVIMENTO");
			// "0" becomes "R" and any other value becomes "D". These letters are later compared
			// with TIPNAT and pick the column: for example, "1" gives "D", which writes PREVDESP.
			tipoMovimento = tipoMovimento.equals("0") ? "R" : "D";
			Boolean reimportandoArquivo = XMLUtils.getAttributeAsBoolean(configMetasElem, "reimportarArquivo");
			// Strips the control attributes, so only filter attributes remain on the element that
			// processarAtributosFiltro reads later.
			configMetasElem.removeAttribute("reimportarArquivo");
			configMetasElem.removeAttribute("FIELDNAMEPIVOT");
			configMetasElem.removeAttribute("TIPOMETA");
			configMetasElem.removeAttribute("TIPOMOVIMENTO");
			configMetasElem.removeAttribute("ANOPLANEJAMENTO");
			String headerArquivo = null;
			String fieldNamePivot = null;
			// The pivot must be a key of listaPivotsDisponiveis. Otherwise the import stops with
			// an error that names the field by its TDDCAM description.
			if (!PlanejamentoOrcamentarioHelper.listaPivotsDisponiveis.containsKey(pivot)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05006",
						new Exception("Pivot inválido: " + getDescCampo(pivot)));
			}

			// From here on the pivot is handled through its TGMMET column name. The original key
			// is still passed to validarDetalhamento.
			fieldNamePivot = PlanejamentoOrcamentarioHelper.listaPivotsDisponiveis.get(pivot).fieldNameTGMMET;
			// When the pivot column is CODNAT, each detail line's own nature decides between
			// revenue and expense. Otherwise a single nature from the filter decides for the whole
			// file.
			boolean naturezaEhPivot = "CODNAT".equals(fieldNamePivot);
			File arqImportacao = this.getArquivoImportacao(jdbc, codMeta);
			// When no path is configured, getArquivoImportacao returns File(""), which is not a
			// file, so that case also lands here. An empty file is rejected too.
			if (!arqImportacao.isFile() || !arqImportacao.exists() || arqImportacao.length() == 0L) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05007",
						new Exception("Arquivo de importação não encontrado."));
			}

			List<PlanejamentoOrcamentarioHelper.LogErro> erros = new ArrayList<PlanejamentoOrcamentarioHelper.LogErro>();
			Map<String, BigDecimal> mapAtributosHeaderArq = null;
			Map<String, BigDecimal> mapAtributosFiltro = null;
			// The first line read is always treated as the header; the flag is cleared once the
			// header passes validation.
			boolean header = true;
			int nroLinha = 0;
			in = new BufferedReader(new FileReader(arqImportacao));

			while (in.ready()) {
				String linha = in.readLine();
				++nroLinha;
				if (header) {
					headerArquivo = linha;
					String erroHeaderArq = "Header inválido.\nDeve possuir ao menos %s argumentos. Sendo, %s.\nVerifique a documentação.";
					if (naturezaEhPivot) {
						// A nature-pivot header needs at least three pipe fields, and any other
						// pivot needs four. Both checks guarantee the line contains '|', so the
						// lastIndexOf below never returns -1.
						if (headerArquivo.split("[|]").length < 3) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05009",
									new Exception(String.format(erroHeaderArq, 3, "Código da Meta, Ano de Planejamento e Dh. Geração")));
						}
					}
					else if (headerArquivo.split("[|]").length < 4) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05008",
								new Exception(String.format(erroHeaderArq, 4, "Código da Meta, Natureza, Ano de Planejamento e Dh. Geração")));
					}
					// On a first import, a header already recorded in TGFIPO cancels the service
					// and sends the client the user and date of the earlier import. Setting
					// reimportarArquivo skips this check.
					if (!reimportandoArquivo) {
						this.validarArquivoJaImportado(jdbc, headerArquivo);
					}

					// Drops the last pipe field before key parsing: for example, "AB1|CD2|EF3|X"
					// becomes "AB1|CD2|EF3". The full line stays in headerArquivo and is what gets
					// stored and compared as CABARQ.
					linha = linha.substring(0, linha.lastIndexOf("|"));
					mapAtributosHeaderArq = this.processarAtributosHeader(linha);
					mapAtributosFiltro = this.processarAtributosFiltro(configMetasElem);
					// The header year must be present and must equal the filter year by int value;
					// otherwise the import stops before any line is processed.
					BigDecimal anoPlanejamentoHeader = mapAtributosHeaderArq.get("ANO");
					if (anoPlanejamentoFiltro == null || anoPlanejamentoHeader == null
							|| anoPlanejamentoFiltro.intValue() != anoPlanejamentoHeader.intValue()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05010", new Exception(
								"Filtro em divergência com o arquivo de importação.<br>Campo inválido: Ano Planejamento"));
					}
					// Every filter attribute except the pivot column must appear in the header
					// with the same value.
					this.validarFiltro(mapAtributosHeaderArq, mapAtributosFiltro, fieldNamePivot);
					// With a non-nature pivot, CODNAT must come from the filter, and its TIPNAT in
					// TGFNAT must equal the R/D letter derived from TIPOMOVIMENTO.
					if (!naturezaEhPivot) {
						BigDecimal codNat = mapAtributosFiltro.get("CODNAT");
						if( codNat == null) {
							throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05011", new IllegalArgumentException("Natureza não informada no header."));
						}
						
						String tipNatBD = getTipoNatureza(jdbc, codNat);
						this.validarTipoNatureza(tipoMovimento, tipNatBD, codNat);
					}

					header = false;
				} else {
					String[] detalheMeta = linha.split("[|]");
					// A line with anything other than three fields is logged and skipped; it does
					// not stop the import.
					if (detalheMeta.length != 3) {
						logErro("Formato inválido. (MES|CODPIVOT|VALOR)", nroLinha, erros);
					} else {
						BigDecimal mes = new BigDecimal(detalheMeta[0]);
						BigDecimal codPivot = new BigDecimal(detalheMeta[1]);
						// A comma is accepted as the decimal separator: "1234,56" is parsed as
						// 1234.56.
						BigDecimal valor = new BigDecimal(detalheMeta[2].replace(",", "."));
						// The same filter map is reused for every line. Only the pivot column is
						// overwritten, so each upsert uses the header filters plus this line's
						// pivot code.
						mapAtributosFiltro.put(fieldNamePivot, codPivot);
						// validarDetalhamento logs the error itself and returns false for a month
						// outside 1–12 or a pivot code not found in the pivot's table.
						if (this.validarDetalhamento(jdbc, nroLinha, mes, pivot, codPivot, erros)) {
							if (naturezaEhPivot) {
								try {
									// With a nature pivot, tipoMovimento is replaced by this
									// line's own nature type and compared with itself. The check
									// therefore rejects only natures without a TIPNAT, and the
									// type is refreshed before every upsert.
									tipoMovimento = this.getTipoNatureza(jdbc, codPivot);
									this.validarTipoNatureza(tipoMovimento, tipoMovimento, codPivot);
								} catch (Exception e) {
									this.logErro(e.getMessage(), nroLinha, erros);
									// Skips the upsert for this line after its error has been
									// logged.
									continue;
								}
							}

							// "R" writes the revenue forecast column PREVREC; any other letter
							// writes PREVDESP.
							String colunaAlterada = tipoMovimento.equals("R") ? "PREVREC" : "PREVDESP";

							// A failed upsert is logged against its line number, and the remaining
							// lines are still processed.
							try {
								incluirAlterarMeta(dwfEntityFacade, codMeta, anoPlanejamentoFiltro, mes, colunaAlterada,
										valor, mapAtributosFiltro);
							} catch (Exception e) {
								logErro(e.getMessage(), nroLinha, erros);
							}
						}
					}
				}
			}

			// The import is recorded even when lines failed. A header seen before reuses its
			// registration row, and so its NUIMPORT.
			BigDecimal nuImport = this.registrarImportacao(dwfEntityFacade, codMeta, headerArquivo);
			this.registrarLogImportacao(jdbc, nuImport, erros, reimportandoArquivo);
			// nuImport is sent back only when there are errors, so the client can fetch them
			// through getLogImportacao.
			if (!erros.isEmpty()) {
				ctx.getBodyElement().setAttribute("nuImport", nuImport.toString());
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The reader is closed before the JDBC and Jape sessions; an IOException from close is
			// ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Writes the collected line errors to TGFIPOLOG under nuImport. On a reimport, the old rows
	 * for that nuImport are deleted first, so the log only reflects the latest run. With no
	 * errors, nothing is inserted.
	 */
	private void registrarLogImportacao(JdbcWrapper jdbc, final BigDecimal nuImport, List<PlanejamentoOrcamentarioHelper.LogErro> erros, Boolean reimportandoArquivo) throws Exception {
		if (reimportandoArquivo) {
			NativeSql queDelLog = new NativeSql(jdbc);
			queDelLog.addParameter(nuImport);
			queDelLog.executeUpdate("DELETE TGFIPOLOG WHERE NUIMPORT = ?");
		}

		if (!erros.isEmpty()) {
			PreparedStatement pstm = jdbc
					.getPreparedStatement("INSERT INTO TGFIPOLOG (NUIMPORT, NROLINHA, ERRO) VALUES (?, ?, ?)");
			// The batch size comes from the "maximo.batch.size.pstm" parameter and is passed to
			// SQLUtils along with the error list.
			int batchMaxSize = MGECoreParameter.getParameterAsInt("maximo.batch.size.pstm");
			SQLUtils.executeBatchUpdateByValues(pstm, erros, batchMaxSize, new SQLUtils.ParameterSetter() {
				// Binds one LogErro per row: the shared import number, the line number and the
				// message.
				public void setParameters(PreparedStatement pstm, Object obj) throws Exception {
					PlanejamentoOrcamentarioHelper.LogErro log = (PlanejamentoOrcamentarioHelper.LogErro) obj;
					pstm.setBigDecimal(1, nuImport);
					pstm.setBigDecimal(2, log.nroLinha);
					pstm.setString(3, log.descricao);
				}
			});
		}
	}

	/**
	 * Returns the import error log for codMeta, optionally narrowed by nuImport and a date range.
	 */
	public void getLogImportacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codMeta = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codMeta");
			BigDecimal nuImport = XMLUtils.getAttributeAsBigDecimal(paramElem, "nuImport");
			BigDecimal dataInicial = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "dtIni");
			BigDecimal dataFinal = XMLUtils.getAttributeAsBigDecimalOrZero(paramElem, "dtFim");
			Timestamp dtIni = null;
			Timestamp dtFim = null;
			// dtIni and dtFim are epoch milliseconds. Zero or an absent value leaves that bound
			// null: for example, dtIni="0" leaves dtIni null.
			if (dataInicial.longValue() > 0L) {
				dtIni = new Timestamp(dataInicial.longValue());
			}

			if (dataFinal.longValue() > 0L) {
				dtFim = new Timestamp(dataFinal.longValue());
			}

			Element logListElem = PlanejamentoOrcamentarioHelper.getLogImportacao(codMeta, nuImport, dtIni, dtFim);
			ctx.getBodyElement().addContent(logListElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Reads the import file path from TGMCFG.ARQIMPORTPO for the target. With no row or a null
	 * column the path is "", which the caller rejects.
	 */
	private File getArquivoImportacao(JdbcWrapper jdbc, BigDecimal codMeta) throws Exception {
		NativeSql queDirArquivo = new NativeSql(jdbc);
		queDirArquivo.appendSql("SELECT ARQIMPORTPO FROM TGMCFG WHERE CODMETA = :CODMETA");
		queDirArquivo.setNamedParameter("CODMETA", codMeta);
		ResultSet rsArq = queDirArquivo.executeQuery();
		String dirArq = "";
		if (rsArq.next()) {
			dirArq = StringUtils.getNullAsEmpty(rsArq.getString(1));
		}

		if (rsArq != null) {
			rsArq.close();
		}

		return new File(dirArq);
	}

	/**
	 * Finds the RegImportacaoPO row whose CABARQ equals the full header, or starts a default one
	 * if none exists. It stamps the header, target, logged-in user (from the HTTP session
	 * attribute "usuarioLogado") and current time, then saves the row and returns its NUIMPORT.
	 */
	private BigDecimal registrarImportacao(EntityFacade dwfEntityFacade, BigDecimal codMeta, String header) throws Exception {
		PersistentLocalEntity registroEntity = null;
		DynamicVO registroVO = null;
		Collection entityList = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("RegImportacaoPO", "this.CABARQ = ?", (Object) header));
		if (entityList.size() > 0) {
			registroEntity = (PersistentLocalEntity) entityList.iterator().next();
			registroVO = (DynamicVO) registroEntity.getValueObject();
		} else {
			registroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegImportacaoPO");
		}

		BigDecimal codUsu = ((AuthenticationInfo) ServiceContext.getCurrent().getHttpRequest().getSession()
				.getAttribute("usuarioLogado")).getUserID();
		registroVO.setProperty("CABARQ", header);
		registroVO.setProperty("CODMETA", codMeta);
		registroVO.setProperty("CODUSU", codUsu);
		registroVO.setProperty("DTPROC", new Timestamp(System.currentTimeMillis()));
		if (registroEntity == null) {
			registroEntity = dwfEntityFacade.createEntity("RegImportacaoPO", (EntityVO) registroVO);
		} else {
			registroEntity.setValueObject((EntityVO) registroVO);
		}

		return registroVO.asBigDecimal("NUIMPORT");
	}

	/**
	 * Looks up a previous import with this exact header, joined to TSIUSU for the user name. If
	 * one exists, it sends the client the user code, name and processing time (dd/MM/yyyy
	 * HH:mm:ss) as a client event, then cancels the service with ServiceCanceledException.
	 */
	private void validarArquivoJaImportado(JdbcWrapper jdbc, String linha) throws Exception {
		ResultSet rsValida = null;

		try {
			NativeSql queValida = new NativeSql(jdbc);
			queValida.appendSql("SELECT TGFIPO.CODUSU, NOMEUSU, DTPROC ");
			queValida.appendSql("FROM TGFIPO ");
			queValida.appendSql("INNER JOIN TSIUSU ON (TGFIPO.CODUSU = TSIUSU.CODUSU) ");
			queValida.appendSql("WHERE CABARQ = ? ");
			queValida.addParameter(linha);
			rsValida = queValida.executeQuery();
			if (rsValida.next()) {
				BigDecimal codUsu = rsValida.getBigDecimal(1);
				String nomeUsu = rsValida.getString(2);
				Timestamp dtProc = rsValida.getTimestamp(3);
				Element paramElem = new Element("param");
				paramElem.setAttribute("CODUSU", codUsu.toString());
				paramElem.setAttribute("NOMEUSU", nomeUsu);
				paramElem.setAttribute("DTPROC", (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(dtProc));
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.reimportacao.planejamento.orcamentario",
						paramElem);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E05012",
						new ServiceCanceledException());
			}
		} finally {
			if (rsValida != null) {
				rsValida.close();
			}

		}

	}

	/**
	 * Compares each request filter value, except the pivot column, with the header value of the
	 * same key by int value. A key missing from the header also counts as a mismatch. Keys found
	 * only in the header are not checked.
	 */
	private void validarFiltro(Map<String, BigDecimal> atributosHeaderArquivo, Map<String, BigDecimal> atributosFiltro,
			String fieldNamePivot) throws Exception {
		StringBuffer camposInvalidos = new StringBuffer();

		for (Map.Entry<String, BigDecimal> attFiltro : atributosFiltro.entrySet()) {
			if (fieldNamePivot.equals(attFiltro.getKey())) {
				continue;
			}

			BigDecimal headerValue = atributosHeaderArquivo.get(attFiltro.getKey());
			if (headerValue == null || attFiltro.getValue().intValue() != headerValue.intValue()) {
				// Field descriptions are joined with ", ", and the trailing separator is cut
				// below. For example, a header with CODEMP=2 against a filter with CODEMP=1 lists
				// only CODEMP's description.
				camposInvalidos.append(this.getDescCampo(attFiltro.getKey())).append(", ");
			}
		}

		if (camposInvalidos.length() > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05013",
					new Exception("Filtro em divergência com o arquivo de importação.<br>Campos inválidos: "
							+ camposInvalidos.substring(0, camposInvalidos.length() - 2)));
		}
	}

	/**
	 * Returns the TDDCAM description for a column name, taken from the row with the highest
	 * NUCAMPO, with its first letter upper-cased. If no row exists, the column name itself is
	 * returned.
	 */
	private String getDescCampo(String nomeCampo) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsDesc = null;

		String descricao;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queDesc = new NativeSql(jdbc);
			queDesc.appendSql("SELECT DESCRCAMPO ");
			queDesc.appendSql("FROM TDDCAM ");
			queDesc.appendSql("WHERE NOMECAMPO = ? ");
			queDesc.appendSql("ORDER BY NUCAMPO DESC ");
			queDesc.addParameter(nomeCampo);
			queDesc.setFetchSize(1);
			rsDesc = queDesc.executeQuery();
			if (!rsDesc.next()) {
				return nomeCampo;
			}

			String desc = rsDesc.getString(1);
			descricao = desc.substring(0, 1).toUpperCase() + desc.substring(1);
		} finally {
			if (rsDesc != null) {
				rsDesc.close();
			}

		}

		return descricao;
	}

	/**
	 * Despite its name, fieldNamePivot receives the listaPivotsDisponiveis key. A line is valid
	 * when the month is between 1 and 12 and the pivot code exists in that pivot's table, matched
	 * on its TGMMET column. Each failure adds one log entry and returns false.
	 */
	private boolean validarDetalhamento(JdbcWrapper jdbc, int nroLinha, BigDecimal mes, String fieldNamePivot,
			BigDecimal codPivot, List<PlanejamentoOrcamentarioHelper.LogErro> erros) throws Exception {
		if (mes.intValue() >= 1 && mes.intValue() <= 12) {
			PlanejamentoOrcamentarioHelper.Pivot pivot = PlanejamentoOrcamentarioHelper.listaPivotsDisponiveis.get(fieldNamePivot);
			NativeSql queValidaPivot = new NativeSql(jdbc);
			queValidaPivot.appendSql(" SELECT 1 FROM ").appendSql(pivot.tableName);
			queValidaPivot.appendSql(" WHERE ").appendSql(pivot.fieldNameTGMMET).appendSql(" = ?");
			queValidaPivot.addParameter(codPivot);
			ResultSet rsValidaPivot = null;

			try {
				rsValidaPivot = queValidaPivot.executeQuery();
				if (rsValidaPivot.next()) {
					return true;
				}

				this.logErro(
						"Pivot com código inválido [ " + pivot.label + " : " + codPivot + " ]", nroLinha, erros);
			} finally {
				if (rsValidaPivot != null) {
					rsValidaPivot.close();
				}

			}

			return false;
		} else {
			this.logErro("Mês inválido: " + mes, nroLinha, erros);
			return false;
		}
	}

	/**
	 * Records a per-line error; the line number is stored as a BigDecimal to match the TGFIPOLOG
	 * insert.
	 */
	private void logErro(String s, int nroLinha, List<PlanejamentoOrcamentarioHelper.LogErro> erros) {
		PlanejamentoOrcamentarioHelper.LogErro log = new PlanejamentoOrcamentarioHelper.LogErro(new BigDecimal(nroLinha), s);
		erros.add(log);
	}

	/**
	 * Fails when the nature has no TIPNAT, or when its TIPNAT differs from the expected R/D
	 * letter.
	 */
	private void validarTipoNatureza(String tipNatHeader, String tipNatBD, BigDecimal codNat) throws Exception {
		if (tipNatBD == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05015",
					new Exception("Natureza " + codNat + " não possui um 'Tipo de Natureza' informado"));
		}

		if (!tipNatBD.equals(tipNatHeader)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05014",
					new Exception("Natureza com 'Tipo de Natureza' diferente do definido no filtro."));
		}
	}

	/**
	 * Returns the TIPNAT for a nature, checking the shared helper cache before querying TGFNAT.
	 * Whatever the query finds, including null when no row matches, is stored in the cache.
	 */
	private String getTipoNatureza(JdbcWrapper jdbc, BigDecimal codNat) throws Exception {
		ResultSet rsTipNat = null;
		String tipNat = null;
		try {
			tipNat = PlanejamentoOrcamentarioHelper.cacheTipNatPorNatureza.get(codNat);
			if (tipNat != null) {
				return tipNat;
			}

			NativeSql queTipNat = new NativeSql(jdbc);
			queTipNat.appendSql("SELECT TIPNAT FROM TGFNAT WHERE CODNAT = :CODNAT");
			queTipNat.setNamedParameter("CODNAT", codNat);
			rsTipNat = queTipNat.executeQuery();
			if (rsTipNat.next()) {
				tipNat = rsTipNat.getString(1);
			}

			PlanejamentoOrcamentarioHelper.cacheTipNatPorNatureza.put(codNat, tipNat);
			return tipNat;
		} finally {
			if (rsTipNat != null) {
				rsTipNat.close();
			}

		}
	}

	/**
	 * Turns the trimmed header into column/value pairs. Each label found by the regex is
	 * translated through camposHeaderBD, and its digits become the value; for example, "AB12" with
	 * AB mapped to CODEMP gives CODEMP=12. An unmapped label aborts the import, and a repeated
	 * column keeps its last value.
	 */
	private Map<String, BigDecimal> processarAtributosHeader(String header) throws Exception {
		Matcher m = regexCabArqImportacao.matcher(header);
		Map<String, BigDecimal> att = new HashMap<String, BigDecimal>();

		while (m.find()) {
			String descFiltro = m.group(1);
			String chave = PlanejamentoOrcamentarioHelper.camposHeaderBD.get(descFiltro);
			if (StringUtils.isEmpty(chave)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05016", new Exception(
						"Chave inválida no header do arquivo de importação: " + descFiltro));
			}

			String valor = m.group(2);
			att.put(chave, new BigDecimal(valor));
		}

		return att;
	}

	/**
	 * For each available pivot, reads the request attribute named after the pivot's TGMMET column
	 * and keeps the values that are present, keyed by that column. The result is the filter map
	 * used by validation and by the upserts.
	 */
	private Map<String, BigDecimal> processarAtributosFiltro(Element configuracoesMetas) {
		Map<String, BigDecimal> atributosHeader = new HashMap<String, BigDecimal>();
		Iterator ite = PlanejamentoOrcamentarioHelper.listaPivotsDisponiveis.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry entryPivot = (Map.Entry) ite.next();
			String colunaPivot = (String) entryPivot.getKey();
			String colunaTGMMET = ((PlanejamentoOrcamentarioHelper.Pivot) entryPivot.getValue()).fieldNameTGMMET;
			BigDecimal vlrConfiguracao = XMLUtils.getAttributeAsBigDecimal(configuracoesMetas, colunaTGMMET);
			if (vlrConfiguracao != null) {
				PlanejamentoOrcamentarioHelper.Pivot pivot = PlanejamentoOrcamentarioHelper.listaPivotsDisponiveis.get(colunaPivot);
				atributosHeader.put(pivot.fieldNameTGMMET, vlrConfiguracao);
			}
		}

		return atributosHeader;
	}

	/**
	 * Saves the target cells sent by the client. Each child of configuracoesMetas carries
	 * codigoPivot, mes, valor and an optional tipoNatureza. Every cell is upserted with the shared
	 * filters plus its own pivot code.
	 */
	public void atualizarMetas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Element configuracoesMetas = XMLUtils.getRequiredChild(paramElem, "configuracoesMetas");
			String tipoMeta = XMLUtils.getAttributeAsString(configuracoesMetas, "TIPOMETA");
			
			String fieldNamePivot = XMLUtils.getRequiredAttributeAsString(configuracoesMetas, "FIELDNAMEPIVOT");
			BigDecimal anoPlanejamento = XMLUtils.getAttributeAsBigDecimal(configuracoesMetas, "ANOPLANEJAMENTO");
			BigDecimal codMeta = XMLUtils.getRequiredAttributeAsBigDecimal(configuracoesMetas, "CODMETA");
			String colunaAlterada = "";
			// TIPOMETA "Receita" selects PREVREC and any other value selects PREVDESP. With
			// TIPOMETA absent, the column stays empty until a cell supplies tipoNatureza.
			if(tipoMeta != null) {
				colunaAlterada = tipoMeta.equals("Receita") ? "PREVREC" : "PREVDESP";
			}
			Map<String, BigDecimal> atributosFiltro = new HashMap<String, BigDecimal>();
			atributosFiltro = processarAtributosFiltro(configuracoesMetas);
			Iterator<Element> ite = configuracoesMetas.getChildren().iterator();
			while (ite.hasNext()) {
				Element meta = ite.next();
				BigDecimal codigoPivot = XMLUtils.getAttributeAsBigDecimal(meta, "codigoPivot");
				BigDecimal mes = XMLUtils.getAttributeAsBigDecimal(meta, "mes");
				BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(meta, "valor");
				String tipoNatureza = XMLUtils.getAttributeAsString(meta, "tipoNatureza");
				
				if(tipoNatureza != null) {
					// A cell's tipoNatureza ("R" gives PREVREC) also stays in effect for later
					// cells that omit it.
					colunaAlterada = tipoNatureza.equals("R") ? "PREVREC" : "PREVDESP";
				}
				PlanejamentoOrcamentarioHelper.Pivot pivot = PlanejamentoOrcamentarioHelper.listaPivotsDisponiveis.get(fieldNamePivot);
				// Only the pivot column changes from cell to cell; all other filter entries stay
				// as read from the request.
				atributosFiltro.put(pivot.fieldNameTGMMET, codigoPivot);
				incluirAlterarMeta(dwfEntityFacade, codMeta, anoPlanejamento, mes, colunaAlterada, valor,
						atributosFiltro);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Upserts one MetaAtual row identified by CODMETA, the first day of the month and every filter
	 * column. When rows match, only colunaAlterada is set on the first one; otherwise a new row is
	 * created through criarMeta.
	 */
	private void incluirAlterarMeta(EntityFacade dwfEntityFacade, BigDecimal codMeta, BigDecimal anoPlanejamento,
			BigDecimal mes, String colunaAlterada, BigDecimal valor, Map<String, BigDecimal> atributosFiltro) throws Exception {
		StringBuffer where = new StringBuffer();
		ArrayList<Object> valoresFiltro = new ArrayList<Object>();
		GregorianCalendar gc = new GregorianCalendar();
		// Calendar months are zero-based, so mes 3 sets index 2 (March), day 1. clearTime then
		// zeroes the time part, which lets DTREF match stored month references exactly.
		gc.set(anoPlanejamento.intValue(), mes.intValue() - 1, 1);
		Timestamp dtRef = new Timestamp(TimeUtils.clearTime(gc.getTimeInMillis()));
		where.append("this.CODMETA = ?");		
		valoresFiltro.add(codMeta);
		where.append(" AND this.DTREF = ?");
		valoresFiltro.add(dtRef);
		Iterator<String> iteMet = atributosFiltro.keySet().iterator();
		while(iteMet.hasNext()) {
			String campoTGMMET = iteMet.next();
			where.append(" AND this." + campoTGMMET + " =  ?");
			valoresFiltro.add(atributosFiltro.get(campoTGMMET));
		}

		FinderWrapper finder = new FinderWrapper("MetaAtual", where.toString(), valoresFiltro.toArray());
		Collection<PersistentLocalEntity> metasVO = dwfEntityFacade.findByDynamicFinder(finder);

		if(!metasVO.isEmpty()) {
			PersistentLocalEntity persistentMeta = (PersistentLocalEntity)metasVO.iterator().next();
			DynamicVO metaVO = (DynamicVO) persistentMeta.getValueObject();		
			metaVO.setProperty(colunaAlterada, valor);
			persistentMeta.setValueObject((EntityVO) metaVO);
		}else {
			dwfEntityFacade.createEntity("MetaAtual", (EntityVO) criarMeta(dwfEntityFacade, atributosFiltro, colunaAlterada, valor, codMeta, dtRef));
		}
	}
	
	/**
	 * Builds a new MetaAtual value object from the entity defaults. It sets DTREF, the chosen
	 * forecast column, CODMETA and every filter column, so the new row matches the same criteria
	 * incluirAlterarMeta searched with.
	 */
	private DynamicVO criarMeta(EntityFacade entityFacade, Map<String, BigDecimal> atributosFiltro, String columnTipoMeta, BigDecimal valor, BigDecimal codMeta, Timestamp dtRef) throws Exception {
		DynamicVO metaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MetaAtual");
		metaVO.setProperty("DTREF", dtRef);
		metaVO.setProperty(columnTipoMeta, valor);
		metaVO.setProperty("CODMETA", codMeta);
		
		Iterator<String> iteMet = atributosFiltro.keySet().iterator();
		while(iteMet.hasNext()) {
			String campoTGMMET = iteMet.next();
			metaVO.setProperty(campoTGMMET, atributosFiltro.get(campoTGMMET));
		}
		
		return metaVO;

	}
}
