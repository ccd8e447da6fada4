/*
 * Generates fixed-width EDI text files from configured layouts. A parent layout record and its
 * active child layouts each supply a SQL query, and each layout's item records define the fields,
 * filters and pre-expressions that gerarLinha turns into one line per result row. The formula
 * evaluator built in the constructor is shared state: each query's metadata is registered as the
 * Dados_Disp type, each row is loaded into it, and item expressions, file-name expressions and
 * _NUMREG all read from it. gerarArquivo drives a run and, depending on layout flags, writes lines
 * directly, sorts and renumbers them, or writes one file per row or per layout and zips them into
 * the returned temp file. getParametrosVariaveis and getColunasQueryLote inspect filters and
 * queries so callers can collect parameter values first, and enviarArquivoPorEmail queues the
 * result as an email attachment.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.CipherUtils;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.CalculatedField;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils.RegistryInfo;
import br.com.meldaria.modelcore.construtor.expressoes.ManutencaoVariaveis;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import br.com.meldaria.modelcore.util.ArquivoVazioException;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeracaoEDIHelper {

	/**
	 * Finds the three parameter forms addParameters binds: a bare "?", a "__DATn" back-reference
	 * whose digits are captured in group 1, and a "[name]" parameter whose name is captured in
	 * group 2.
	 */
	private final static Pattern paramPattern = Pattern.compile("\\?|__DAT(\\d+)|\\[([^]]+)\\]");
	/**
	 * Group 1 captures a ":field:" reference that a later "?" follows. Group 2 captures a
	 * bracketed named parameter. getParametrosVariaveis tells them apart by which group is
	 * non-empty.
	 */
	private final static Pattern paramNamePattern = Pattern.compile("(:.+:).*\\?|(\\[.+\\])");
	/**
	 * Matches "[word]" placeholders, which buscaMetadadosQuery replaces with NULL so the query can
	 * run without values.
	 */
	private static final Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");
	/**
	 * Key in parametrosPorNome for values that apply to every layout. getParametrosVariaveis
	 * stores the lot-query parameters under the equal key BigDecimal.ONE.negate().
	 */
	private static final BigDecimal MENOS_UM = BigDecimal.valueOf(-1);
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private SimpleDateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
	private SimpleDateFormat sdfHHmmss = new SimpleDateFormat("HHmmss");
	private SimpleDateFormat sdfMM = new SimpleDateFormat("MM");
	private SimpleDateFormat sdfYYYY = new SimpleDateFormat("yyyy");
	private AvaliadorFormula avaliador;
	private String nomeArquivo;
	private String nomeArquivoZip;
	private Map<String, String> mapAliases = new HashMap<String, String>();
	/**
	 * Extra fields added to the Dados_Disp type on every registration and instantiation. It
	 * currently holds SEQ_ARQ, which is backed by seqArquivo.
	 */
	private RegistryInfo camposCalculados;
	private int seqArquivo;
	/**
	 * Matches a file-name or field expression of the form DDMMYYYY(DATE). processarColunms reduces
	 * it to DATE, because the DATE variable already holds the ddMMyyyy text.
	 */
	private static final Pattern regexFormulaData = Pattern.compile("DDMMYYYY\\s*\\(\\s*DATE\\s*\\)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Null until the first gerarArquivo run. That run resets it to false and enviarArquivoPorEmail
	 * sets it to true.
	 */
	private Boolean emailEnviado;

	public GeracaoEDIHelper() throws Exception {
		// The evaluator is set up once per helper: getVariaveis fixes the date and time variables
		// at construction time, and all static functions and the VARS_EDI instance functions are
		// registered.
		avaliador = new AvaliadorFormula();
		avaliador.setPlainFields(getVariaveis(), VariaveisFormulaEDI.class);
		avaliador.registryAllStaticFunctions();
		avaliador.registryInstanceFunctions(new ManutencaoVariaveis("VARS_EDI"));
		
		camposCalculados = new RegistryInfo();
		// The resolver reads the seqArquivo field each time SEQ_ARQ is evaluated, so a
		// setSequenciaArquivo call affects lines generated after it.
		camposCalculados.addCalculatedField(new CalculatedField("SEQ_ARQ", "int", new CalculatedField.ResolverRset() {			
			@Override			
			public Object resolve(ResultSet rset) throws Exception {
				return seqArquivo;	
			}
		}));
	}

	public void setSequenciaArquivo(int seqArquivo) {
		this.seqArquivo = seqArquivo;
	}
	
	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}	
	
	/**
	 * Convenience entry point for a single note. The same map holding NUNOTA is registered under
	 * the parent layout code and under every child layout code, so each layout's named parameter
	 * [NUNOTA] resolves to nuNota.
	 */
	public File gerarArquivo(BigDecimal nuNota, BigDecimal codLayout) throws Exception {
		Map<BigDecimal, Map<String,Object>> parametrosPorNome = new HashMap<BigDecimal, Map<String,Object>>();
		Map<String, Object> valorParametros = new HashMap<String,Object>();
		valorParametros.put("NUNOTA", nuNota);
		parametrosPorNome.put(codLayout, valorParametros);

		Collection<DynamicVO> remessasVOList = getRemessas(codLayout);
		for (DynamicVO remessaVO : remessasVOList) {
			parametrosPorNome.put(remessaVO.asBigDecimal("CODIGO"), valorParametros);
		}
		return gerarArquivo(codLayout, null, null, parametrosPorNome);
	}

	public File gerarArquivo(BigDecimal codLayout, String strEmails, Map<BigDecimal, List<Object>> parameters, Map<BigDecimal, Map<String, Object>> parametrosPorNome)
			throws Exception {

		return gerarArquivo(codLayout, strEmails, parameters, parametrosPorNome, null);
	}

	/**
	 * Main generation run. It loads the parent layout and decrypts its query fields, validates it,
	 * runs each child layout's query, and builds lines with gerarLinha. The lines are then routed
	 * by the layout flags, and the method returns one temp file, which is either the text or a
	 * zip. Evaluator state (aliases, registered type, file name) is kept in fields, so one helper
	 * instance must not run two generations at once.
	 */
	public File gerarArquivo(BigDecimal codLayout, String strEmails, Map<BigDecimal, List<Object>> parameters, Map<BigDecimal, Map<String, Object>> parametrosPorNome, BigDecimal contaSMTP)
			throws Exception {

		// Width of the first positioned field, shared across layouts when FICHA is set. Zero means
		// no layout has set it yet.
		int tamCampoOrdenacao = 0;
		DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });
		decrypt(remessaOrigemVO);
		nomeArquivo = remessaOrigemVO.asString("NOMEARQ");
		boolean ordenarArquivo = remessaOrigemVO.asBoolean("ORDENAR");
		boolean usaModeloFicha = remessaOrigemVO.asBoolean("FICHA");
		boolean umArquivoPorLinha = remessaOrigemVO.asBoolean("ARQPORLINHA");
		boolean umArqPorLayoutDetalhe = remessaOrigemVO.asBoolean("ARQPORLAYOUTDETALHE");

		ArrayList<DataRow> linhasOrdenadas = null;
		Map<String, Object> mapNomeArquivos = null;
		ArrayList<File> arquivosPorLinha = null;
		if (ordenarArquivo) {
			linhasOrdenadas = new ArrayList<DataRow>();
		}

		// Both split modes collect separate files and later zip them over the temp file. The zip
		// name comes from the layout title with spaces turned into underscores, for example "Notas
		// Mes" becomes "Notas_Mes.zip".
		if (umArquivoPorLinha || umArqPorLayoutDetalhe) {
			arquivosPorLinha = new ArrayList<File>();
			mapNomeArquivos = new HashMap<String, Object>();
			nomeArquivoZip = remessaOrigemVO.asString("TITULO") + ".zip";
			nomeArquivoZip = nomeArquivoZip.replace(" ", "_");
		}

		if ("N".equals(remessaOrigemVO.asString("ATIVO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04721", new Exception((String.format
					("Não é possível gerar o arquivo, pois o Layout \"%d - %s\" não está ATIVO.", codLayout.intValue(), remessaOrigemVO.asString("TITULO")))));
		}

		if (StringUtils.getEmptyAsNull(nomeArquivo) == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04722", new Exception(String.format
					("Geração Cancelada.\n" + "O nome para o arquivo destino não foi definido para o Layout \"%d - %s\".", codLayout.intValue(), remessaOrigemVO.asString("TITULO"))));
		}

		// The finder is reused for every layout; only its argument (the layout code) changes, and
		// items come in SEQUENCIA order, which is the field order in the line.
		FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'C'", (Object[]) null);
		finderItemRemessa.setOrderBy("this.SEQUENCIA");

		BufferedWriter bufWriteArquivo = null;
		JdbcWrapper jdbc = null;
		// The temp file is created in the directory named by the jboss.server.temp.dir system
		// property. In zip modes it is later overwritten by the zip, so the returned file is
		// always this one.
		File arquivo = File.createTempFile("remessaEDI", ".txt", new File(System.getProperty("jboss.server.temp.dir")));
		arquivo.deleteOnExit();

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
			Collection<DynamicVO> remessas = getRemessas(codLayout);
			// A layout without active children is processed on its own, as its own single layout.
			if (remessas.isEmpty()) {
				remessas.add(remessaOrigemVO);
			}

			// Every named parameter of every layout is flattened into one upper-cased map for the
			// thread. When two layouts use the same name, the entry iterated last wins.
			// ThreadProperties.remove() in the finally block clears the map again.
			if (parametrosPorNome != null && parametrosPorNome.size() > 0) {
				Map<String, Object> variaveisPorNome = new HashMap<String, Object>();
				for (Entry<BigDecimal, Map<String, Object>> entry : parametrosPorNome.entrySet()) {
					Map<String, Object> params = entry.getValue();
					for (Entry<String, Object> entryParam : params.entrySet()) {
						variaveisPorNome.put(entryParam.getKey().toUpperCase(), entryParam.getValue());
					}
				}
				ThreadProperties.setThreadProperty("VARIAVEIS_POR_NOME_FILTRO", variaveisPorNome);
			}

			// The record counter runs across all layouts and advances for each fetched row,
			// including rows a filter line later drops. For ordered files,
			// refazerNumeracaoRegistros renumbers the kept lines.
			int numRegistro = 1;
			DadosCampoNumReg dadosCampoNumReg = null;
			StringBuffer buffer = null;
			for (DynamicVO remessaVO : remessas) {
				// A layout without a SELECT stops the run, except in per-layout-file mode, where
				// that layout is simply skipped.
				if (StringUtils.getEmptyAsNull(remessaVO.asString("COMSELECT")) == null) {
					if (!umArqPorLayoutDetalhe) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04723", new Exception(String.format
								("O Layout \"%d - %s\" não possui os campos da query definidos.\n Geração do Arquivo foi cancelada.", remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO"))));
					} else {
						continue;
					}
				} else if (!jdbc.getDatabaseVendor().equalsIgnoreCase("oracle") && remessaVO.asString("COMSELECT").contains("SYSDATE")) {
					remessaVO.setProperty("COMSELECT", remessaVO.asString("COMSELECT").replace("SYSDATE", "GETDATE()"));
				}

				// Per-layout-file mode collects each layout's lines in a fresh buffer, which is
				// written as one file after the layout's rows are done.
				if (umArqPorLayoutDetalhe) {
					buffer = new StringBuffer();
				}

				finderItemRemessa.setFinderArguments(new Object[] { remessaVO.asBigDecimal("CODIGO") });
				Collection<DynamicVO> itensRemessa = dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);
				decrypt(itensRemessa);
				if (itensRemessa.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04724", new Exception(String.format
							("O Layout \"%d - %s\" não configurado.\n Geração do Arquivo foi cancelada.", remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO"))));
				}

				// With FICHA the first item with non-negative SEQUENCIA is the sort-only column.
				// Every layout must give it the same TAMANHO, because the same number of
				// characters is cut from every sorted line.
				if (usaModeloFicha) {

					for (DynamicVO itemVO : itensRemessa) {
						if (itemVO.asBigDecimalOrZero("SEQUENCIA").intValue() >= 0) {
							if (tamCampoOrdenacao != 0 && tamCampoOrdenacao != itemVO.asInt("TAMANHO")) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04725", new Exception(
										"Não é possível utilizar tamanhos diferentes para o primeiro campo nos layouts, junto com a opção \"Primeira coluna somente p/ ordenação\"."));
							}
							tamCampoOrdenacao = itemVO.asInt("TAMANHO");
							break;
						}
					}
				}

				if (ordenarArquivo) {
					dadosCampoNumReg = verificaCampoNumRegistro(itensRemessa, dadosCampoNumReg);
				}

				NativeSql sql = new NativeSql(jdbc);
				String strQuery = montarQueryFromRemessaVO(remessaVO);
				// Parameters are bound only when some were supplied. Named values are merged in
				// this order: the all-layout key -1, then key 0, then this layout's code, so a
				// later source overrides an earlier one with the same name.
				if (parameters != null && parameters.size() > 0 || parametrosPorNome != null && parametrosPorNome.size() > 0) {

					Map<String, Object> paramsByName = new HashMap<String, Object>();
					List<Object> params = new ArrayList<Object>();
					if (parameters != null) {
						params = parameters.get(remessaVO.asBigDecimal("CODIGO"));
					}
					if (parametrosPorNome != null) {
						if (parametrosPorNome.containsKey(MENOS_UM)) {
							paramsByName.putAll(parametrosPorNome.get(MENOS_UM));
						}
						if (parametrosPorNome.containsKey(BigDecimal.ZERO)) {
							paramsByName.putAll(parametrosPorNome.get(BigDecimal.ZERO));
						}
						if (parametrosPorNome.containsKey(remessaVO.asBigDecimal("CODIGO"))) {
							paramsByName.putAll(parametrosPorNome.get(remessaVO.asBigDecimal("CODIGO")));
						}
					}
					addParameters(sql, strQuery, params, paramsByName);
				} else {
					sql.appendSql(strQuery);
				}

				ResultSet rs = null;
				boolean retornouLinhas, registrouTipo;
				try {
					// Positional values for this layout are also exposed on the thread under
					// VARIAVEIS_FILTRO before the query runs.
					if (parameters != null) {
						Collection<Object> params = parameters.get(remessaVO.asBigDecimalOrZero("CODIGO"));
						if (params != null && !params.isEmpty()) {
							ThreadProperties.setThreadProperty("VARIAVEIS_FILTRO", params);
						}
					}

					rs = sql.executeQuery();
					retornouLinhas = false;
					registrouTipo = false;
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04726",
							new Exception(String.format("Geração Cancelada.\n" + "Erro ao executar a consulta ao Banco de Dados para o layout \"%d - %s\".\n" + e.getMessage(),
									remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO"))));
				}

				// registrouTipo and retornouLinhas were reset before this loop, so each layout's
				// query metadata is registered once, on its first row.
				while (rs.next()) {

					retornouLinhas = true;
					avaliador.set("_NUMREG", numRegistro);
					numRegistro++;
					if (!registrouTipo) {

						// Column labels are recorded with their processed form in mapAliases, so
						// processarColunms can rewrite the expressions that refer to them.
						ResultSetMetaData rsmd = rs.getMetaData();
						for (int i = 1; i <= rsmd.getColumnCount(); i++) {

							String label = rsmd.getColumnLabel(i).toUpperCase();
							String value = ProcessorUtils.processColumnLabel(label);
							mapAliases.put(label, value);
						}

						avaliador.registryType("Dados_Disp", rsmd, true, camposCalculados);
						registrouTipo = true;
					}
					String linha = gerarLinha(itensRemessa, rs);

					if (StringUtils.getEmptyAsNull(linha) != null) {

						// The routing order matters: per-line files take precedence over ordering
						// and per-layout buffering, and direct writing is used only when no flag
						// applies.
						if (umArquivoPorLinha) {

							// The file name is evaluated against the current row. It must
							// therefore differ from row to row, or gravaLinhaArquivo rejects the
							// repeated name.
							nomeArquivo = avaliaNomeArquivo(remessaOrigemVO.asString("NOMEARQ"));

							gravaLinhaArquivo(mapNomeArquivos, arquivosPorLinha, linha);

						} else if (ordenarArquivo) {
							linhasOrdenadas.add(new DataRow(linha, remessaVO.asBigDecimal("CODIGO")));

						} else if (umArqPorLayoutDetalhe) {
							buffer.append(linha);

						} else {
							bufWriteArquivo.write(linha);
						}
					}
				}

				// The layout's own NOMEARQ is evaluated after its loop, so it sees the values of
				// the last row loaded into the evaluator. A layout with no rows writes no file.
				if (umArqPorLayoutDetalhe) {
					nomeArquivo = avaliaNomeArquivo(remessaVO.asString("NOMEARQ"));
					if (retornouLinhas) {
						gravaLinhaArquivo(mapNomeArquivos, arquivosPorLinha, buffer.toString());
					}
				}
				// An empty result aborts the run unless the session flag for the scheduled
				// commercial EDI run is true.
				if (!retornouLinhas && !JapeSession.getPropertyAsBoolean("executando.agendador.edi.comercial", Boolean.FALSE)) {
					throw (ArquivoVazioException) SKError.registry(TSLevel.ERROR, "CORE_E04727", new ArquivoVazioException(String.format
							("Geração Cancelada.\nO comando SELECT do Layout: \"%d - %s\" não encontrou informações no Banco de Bados!", remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO"))));
				}
			}

			if (ordenarArquivo) {
				// DataRow compares whole line text, so lines are sorted by their leading
				// characters. With FICHA, that prefix is the sort-only first column removed just
				// below.
				Collections.sort(linhasOrdenadas);
				if (dadosCampoNumReg != null) {
					refazerNumeracaoRegistros(dadosCampoNumReg, linhasOrdenadas);
				}
				Iterator<DataRow> iteLinhas = linhasOrdenadas.iterator();
				while (iteLinhas.hasNext()) {

					DataRow dr = iteLinhas.next();
					if (usaModeloFicha) {
						// The cut needs something to remain. For example, with tamCampoOrdenacao
						// 10 and a line of 10 non-blank characters, 10 >= 10 raises the error.
						if (tamCampoOrdenacao >= dr.linha.trim().length()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04728",
									new Exception("Geração Cancelada.\nÉ necessário configurar mais de um campo para utilizar a opção \"Primeira coluna somente p/ ordenação\" "
											+ "por que o primeiro campo foi removido após a ordenação e não existem mais informações apresentadas na linha."));
						}

						dr.linha = dr.linha.substring(tamCampoOrdenacao, dr.linha.length());
					}

					bufWriteArquivo.write(dr.linha);
				}
			}
			bufWriteArquivo.flush();

			// In single-file mode the final file name is evaluated once at the end. In split modes
			// the temp file is replaced by a zip of the collected files.
			if (!umArquivoPorLinha && !umArqPorLayoutDetalhe) {
				nomeArquivo = avaliaNomeArquivo(nomeArquivo);
			} else {
				ziparArquivos(arquivo, arquivosPorLinha);
			}
		} finally {

			// Closing the writer, clearing thread properties and closing the JDBC session happen
			// even when generation fails midway.
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}

			ThreadProperties.remove();

			JdbcWrapper.closeSession(jdbc);
		}
		// Checked after the writer is closed, so buffered output has been flushed to disk before
		// the length is read.
		if (arquivo.length() == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04729", new Exception("Arquivo gerado está vazio."));
		}
		emailEnviado = false;
		if (StringUtils.getEmptyAsNull(strEmails) != null) {
			enviarArquivoPorEmail(strEmails, arquivo, remessaOrigemVO, null, contaSMTP);
		}

		return arquivo;
	}

	/**
	 * Rewrites the _NUMREG field in each sorted line that belongs to a layout using it, numbering
	 * from 1 in sorted order. For example, with startPos 5, TAMANHO 6 and TIPO "C", the third such
	 * line gets characters 4 to 10 (0-based, end exclusive) replaced with "000003". Other types
	 * are padded with spaces instead of zeros.
	 */
	private void refazerNumeracaoRegistros(DadosCampoNumReg dadosCampoNumReg, ArrayList<DataRow> linhasOrdenadas) throws Exception {
		int numRegistro = 1;
		int width = dadosCampoNumReg.campoVO.asInt("TAMANHO");
		int start = dadosCampoNumReg.startPos - 1;
		int end = start + width;
		char leftFillChar = "C".equals(dadosCampoNumReg.campoVO.asString("TIPO")) ? '0' : ' ';

		for (int i = 0; i < linhasOrdenadas.size(); i++) {
			DataRow dr = linhasOrdenadas.get(i);
			if (dadosCampoNumReg.utilizaNumeracaoRegistros.contains(dr.codEstrutura)) {
				StringBuffer linha = new StringBuffer(dr.linha);
				linha.replace(dadosCampoNumReg.startPos - 1, end, StringUtils.padl(numRegistro, width, leftFillChar));
				dr.linha = linha.toString();
				numRegistro++;
			}
		}
	}

	/**
	 * Finds the first _NUMREG item of a layout and its 1-based start position, which is 1 plus the
	 * TAMANHO of every positioned item before it. For example, items of widths 3 and 8 ahead of it
	 * give 12. The first layout fixes the field and its position. A later layout must match its
	 * TIPO and TAMANHO and is then added to the set of layouts to renumber.
	 */
	private DadosCampoNumReg verificaCampoNumRegistro(Collection<DynamicVO> itensRemessa, DadosCampoNumReg dadosCampoNumReg) throws Exception {
		int posInicialCampoNumReg = 1;
		for (DynamicVO itemVO : itensRemessa) {
			// Items with negative SEQUENCIA (filters and pre-expressions) produce no text, so they
			// are left out of the position sum.
			if (itemVO.asInt("SEQUENCIA") < 0) {
				continue;
			}
			String expressao = StringUtils.getEmptyAsNull(itemVO.asString("CAMPO"));
			if (expressao != null && expressao.equalsIgnoreCase("_NUMREG")) {
				if (!itemVO.asString("TIPO").equals("C") && !itemVO.asString("TIPO").equals("D")) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04730", new IllegalStateException(
							"Para utilizar numeração de registros o campo deve ser do tipo inteiro."));
				}
				if (dadosCampoNumReg == null) {
					dadosCampoNumReg = new DadosCampoNumReg();
					dadosCampoNumReg.campoVO = itemVO;
					dadosCampoNumReg.startPos = posInicialCampoNumReg;
					dadosCampoNumReg.utilizaNumeracaoRegistros.add(itemVO.asBigDecimal("CODIGO"));
					// Returning here stops scanning this layout's items after its first _NUMREG
					// field.
					return dadosCampoNumReg;
				} else {
					if (!dadosCampoNumReg.campoVO.asString("TIPO").equals(itemVO.asString("TIPO"))
							|| dadosCampoNumReg.campoVO.asInt("TAMANHO") != itemVO.asInt("TAMANHO")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04731", new Exception(
								"Para arquivos ordenados, todos os campos que utilizam a variável _NUMREG devem ser do mesmo tipo e do mesmo tamanho."));
					}
					dadosCampoNumReg.utilizaNumeracaoRegistros.add(itemVO.asBigDecimal("CODIGO"));
				}
			}
			posInicialCampoNumReg += itemVO.asInt("TAMANHO");
		}

		return dadosCampoNumReg;
	}

	/**
	 * Writes one line or layout buffer into its own file in the server temp directory, named by
	 * the current nomeArquivo field. The map is used only as a set of names already written, so a
	 * repeated name stops the run before any file is overwritten.
	 */
	private void gravaLinhaArquivo(Map<String, Object> mapNomeArquivosPorLinha, ArrayList<File> arquivosPorLinha, String linha) throws Exception, IOException {
		File file = new File(System.getProperty("jboss.server.temp.dir"), nomeArquivo);

		if (mapNomeArquivosPorLinha.containsKey(nomeArquivo)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04732", new Exception(
					"Geração Cancelada.\nAo gerar um arquivo para cada linha, o nome do arquivo deve ser diferente para cada linha.\n"
							+ "Pode ser utilizado uma expressão que incremente o nome do arquivo a cada linha."));
		}

		mapNomeArquivosPorLinha.put(nomeArquivo, null);

		BufferedWriter bufWrite = null;
		try {
			bufWrite = new BufferedWriter(new FileWriter(file));
			bufWrite.write(linha);

		} finally {

			if (bufWrite != null) {
				bufWrite.close();
			}
		}
		arquivosPorLinha.add(file);
	}

	/**
	 * Rewrites every parameter form to "?" while appending the query to the SQL buffer, and binds
	 * the values in order of appearance. For example, "A = ? AND B >= [DATINI] AND C < __DAT1"
	 * binds paramsByPlaceHolder[0], then paramsByName["DATINI"], then the first Timestamp seen so
	 * far, which here is DATINI's value if it is a Timestamp.
	 */
	private void addParameters(NativeSql sql, String strQuery, List<Object> paramsByPlaceHolder, Map<String, Object> paramsByName) {
		List<Timestamp> parametrosDatas = new ArrayList<Timestamp>();
		Matcher paramMatcher = paramPattern.matcher(strQuery);
		int nextPlaceholder = 0;
		while (paramMatcher.find()) {
			Object paramValue = null;
			if (StringUtils.isNotEmpty(paramMatcher.group(1))) {
				Integer dataIndex = Integer.valueOf(paramMatcher.group(1));
				// __DATn refers to the n-th Timestamp bound earlier in the same query, counted
				// from 1.
				paramValue = parametrosDatas.get(dataIndex.intValue() - 1);
			} else if (StringUtils.isNotEmpty(paramMatcher.group(2))) {
				String paramName = paramMatcher.group(2);
				paramValue = paramsByName.get(paramName);
				if (paramValue instanceof Timestamp) {
					parametrosDatas.add((Timestamp) paramValue);
				}
				// A named parameter also advances the positional index, so a later "?" takes the
				// value that comes after it in the positional list.
				nextPlaceholder++;
			} else {
				paramValue = paramsByPlaceHolder.get(nextPlaceholder++);
				if (paramValue instanceof Timestamp) {
					parametrosDatas.add((Timestamp) paramValue);
				}
			}
			sql.addParameter(paramValue);
			paramMatcher.appendReplacement(sql.getSqlBuf(), "?");
		}

		paramMatcher.appendTail(sql.getSqlBuf());
	}

	/**
	 * Loads the active commercial child layouts of a layout, in code order. A child's code lies
	 * strictly between the layout code and the next code at the same level of the EDI mask, as
	 * MGEUtils computes it.
	 */
	private Collection getRemessas(BigDecimal codLayout) throws Exception {
		String maskEdi = (String) MGECoreParameter.getParameter("mge.mascara.formatadoredi");
		if (StringUtils.getEmptyAsNull(maskEdi) == null) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05587", new BusinessException("Não foi definida a máscara para EDI."));
		}
		int[] mascaraRemessa = BuilderHierarqUtil.buildMascara(maskEdi);
		BigDecimal codLayoutProxNivel = MGEUtils.getProximoNivel(mascaraRemessa, codLayout);

		// When there is no next code, the upper bound is built by adding one to the first masked
		// value and appending the rest of the code's digits. For example, a first value of 15 with
		// mascaraRemessa[0] = 2 turns 1500 into "16" + "00" = 1600.
		if (codLayoutProxNivel.compareTo(BigDecimal.ZERO) == 0) {
			int[] maskedValue = MGEUtils.getMaskedValue(mascaraRemessa, codLayout);
			String strCodLayout = String.valueOf(maskedValue[0] + 1) + codLayout.toString().substring(mascaraRemessa[0], codLayout.toString().length());
			codLayoutProxNivel = BigDecimalUtil.valueOf(strCodLayout);
		}

		FinderWrapper finderRemessa = new FinderWrapper("FormatadorRemessa", "this.CODIGO > ? AND this.CODIGO < ? AND this.ATIVO = 'S' AND this.MODULO = 'C'",
				new Object[] { codLayout, codLayoutProxNivel });
		finderRemessa.setOrderBy("this.CODIGO");
		finderRemessa.setMaxResults(-1);
		Collection remessas = dwfEntityFacade.findByDynamicFinderAsVO(finderRemessa);
		decrypt(remessas);
		return remessas;
	}

	/**
	 * Lists the parameters a caller must fill in before generating, keyed the way gerarArquivo
	 * reads them. Key -1 holds the lot query's parameters, and each child layout code holds those
	 * of its filter. The LinkedHashMap keeps that order: the lot query first, then layouts in code
	 * order.
	 */
	public Map<BigDecimal, Collection<ParametrosEDI>> getParametrosVariaveis(BigDecimal codLayout) throws Exception {
		DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });
		decrypt(remessaOrigemVO);
		Collection<DynamicVO> remessas = getRemessas(codLayout);
		if (remessas.isEmpty()) {
			remessas.add(remessaOrigemVO);
		}
		String queryGerLote = remessaOrigemVO.asString("CONSULTASQLLOTE");

		Map<BigDecimal, Collection<ParametrosEDI>> parameters = new LinkedHashMap<BigDecimal, Collection<ParametrosEDI>>();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			if (StringUtils.getEmptyAsNull(queryGerLote) != null) {
				Map<String, String> metadados = new HashMap<String, String>();
				buscaMetadadosQuery(queryGerLote, jdbc, metadados);
				List<ParametrosEDI> parametrosEDI = getParametrosVariaveis(queryGerLote, metadados, new HashSet<String>());
				if (!parametrosEDI.isEmpty()) {
					parameters.put(BigDecimal.ONE.negate(), parametrosEDI);
				}
			}

			Map<BigDecimal, Map<String, String>> cache = new HashMap<BigDecimal, Map<String, String>>();
			Map<String, String> metadados = null;
			for (DynamicVO remessaVO : remessas) {
				String strFiltro = StringUtils.getNullAsEmpty(remessaVO.asString("FILTRO"));
				String strQuery = remessaVO.asString("COMSELECT");
				// Only layouts whose filter has "?" or brackets and that have a SELECT are
				// inspected. The "1 = 0" condition lets the query run for its column metadata
				// without fetching rows.
				if (temParametro(strFiltro) && StringUtils.getEmptyAsNull(strQuery) != null) {
					if (strQuery.toUpperCase().indexOf("WHERE") == -1) {
						strQuery += " WHERE 1 = 0";
					} else {
						strQuery += " AND 1 = 0";
					}
					if (StringUtils.getEmptyAsNull(remessaVO.asString("COMGROUPBY")) != null) {

						if (remessaVO.asString("COMGROUPBY").toUpperCase().indexOf("GROUP BY") == -1) {
							strQuery = strQuery + " GROUP BY ";
						}
						strQuery += " " + remessaVO.asString("COMGROUPBY");
					}

					NativeSql sql = null;
					ResultSet rs = null;
					ResultSetMetaData rsMetaData = null;
					try {
						// Layouts with identical queries share one metadata lookup, keyed by the
						// query text's hashCode.
						BigDecimal chave = BigDecimal.valueOf(strQuery.hashCode());

						if (cache.containsKey(chave)) {
							metadados = cache.get(chave);

						} else {

							sql = new NativeSql(jdbc);
							sql.appendSql(strQuery);
							rs = sql.executeQuery();

							rsMetaData = rs.getMetaData();

							metadados = new HashMap<String, String>();

							for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
								String type = getType(rsMetaData.getColumnType(i), i, rsMetaData);
								metadados.put(rsMetaData.getColumnName(i), type);
							}

							cache.put(chave, metadados);
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
						NativeSql.releaseResources(sql);
					}

					List<ParametrosEDI> params = getParametrosVariaveis(strFiltro, metadados, new HashSet<String>());
					parameters.put(remessaVO.asBigDecimal("CODIGO"), params);
				}
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return parameters;
	}

	public Boolean getEmailEnviado() {
		return emailEnviado;
	}

	/**
	 * Returns the column names of the layout's lot query, or an empty list when none is set. The
	 * names come in HashMap iteration order, not necessarily the query's column order.
	 */
	public List<String> getColunasQueryLote(BigDecimal codLayout) throws Exception {
		DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });
		decrypt(remessaOrigemVO);
		JdbcWrapper jdbc = null;
		List<String> colunas = new ArrayList<>();
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			String queryGerLote = remessaOrigemVO.asString("CONSULTASQLLOTE");
			Map<String, String> metadados = new HashMap<String, String>();
			if (StringUtils.getEmptyAsNull(queryGerLote) != null) {
				buscaMetadadosQuery(queryGerLote, jdbc, metadados);
				for (Entry<String, String> entry : metadados.entrySet()) {
					colunas.add(entry.getKey());
				}
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return colunas;
	}

	/**
	 * Runs the query wrapped as "SELECT X_T.* FROM (query) X_T WHERE 1 = 2" only to read column
	 * types into metadados, keyed by column name. Each "[word]" becomes NULL, so "D >= [DATINI]"
	 * runs as "D >= NULL".
	 */
	private void buscaMetadadosQuery(String query, JdbcWrapper jdbc, Map<String, String> metadados) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			StringBuffer buf = new StringBuffer();
			sql = new NativeSql(jdbc);
			buf.append("SELECT X_T.* FROM (").append(query).append(") X_T WHERE 1 = 2");
			Matcher m = entreColchetesPattern.matcher(buf);
			while (m.find()) {
				buf.replace(m.start(), m.end(), "NULL");
				// The buffer length changed after replace, so the matcher is reset and searches
				// again from the start.
				m.reset();
			}

			sql.appendSql(buf.toString());
			rs = sql.executeQuery();

			ResultSetMetaData rsMetaData = rs.getMetaData();
			for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
				String type = getType(rsMetaData.getColumnType(i), i, rsMetaData);
				metadados.put(rsMetaData.getColumnName(i), type);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Only a rough text test: any "?", or any "[" together with any "]", counts as a parameter.
	 */
	private boolean temParametro(String strFiltro) {
		return temPlaceholder(strFiltro) || temNamedParam(strFiltro);
	}

	private boolean temNamedParam(String strFiltro) {
		return strFiltro.indexOf("[") > -1 && strFiltro.indexOf("]") > -1;
	}

	private boolean temPlaceholder(String strFiltro) {
		return strFiltro.indexOf("?") > -1;
	}

	public static String getType(int columnType, int columnIndex, ResultSetMetaData metadata) throws Exception {
		String tipo = null;
		switch (columnType) {
		case Types.NUMERIC:
			tipo = metadata.getScale(columnIndex) == 0 ? "I" : "F";
			break;
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			tipo = "F";
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
			tipo = "I";
			break;
		case Types.DATE:
		case Types.TIMESTAMP:
			tipo = "D";
			break;
		default:
			tipo = "S";
			break;
		}

		return tipo;
	}

	/**
	 * Turns a filter into parameter descriptions. A ":field: op ?" reference takes its type from
	 * the query metadata. A "[name]" takes its type from its name prefix, and repeated names are
	 * listed once.
	 */
	private List<ParametrosEDI> getParametrosVariaveis(String filtro, Map<String, String> metadados, Set<String> namedParams) throws Exception {
		List<ParametrosEDI> params = new ArrayList<ParametrosEDI>();

		Matcher matcher = paramNamePattern.matcher(filtro);
		while (matcher.find()) {
			if (StringUtils.isNotEmpty(matcher.group(1))) {

				try {
					String campo = matcher.group(1);

					// For ":CAB.DTNEG: >= ?", campo is ":CAB.DTNEG:", sinal is " >= ", nome is
					// "CAB.DTNEG" and descricao is "CAB.DTNEG >=". The type is then looked up as
					// "DTNEG", the part after the dot.
					String sinal = filtro.substring(filtro.indexOf(campo) + campo.length(), filtro.indexOf("?"));
					sinal = sinal.replace("(", "");
					// filtro is cut after the consumed "?" so the following indexOf calls search
					// only the remaining text. The matcher keeps scanning the original string.
					filtro = filtro.substring(filtro.indexOf("?") + 1);
					String nome = campo.substring(campo.indexOf(":") + 1, campo.lastIndexOf(":"));
					String descricao = nome + " " + sinal.trim();

					String tipo;
					if (nome.indexOf(".") > -1) {
						String nomeCampo = nome.substring(nome.indexOf(".") + 1, nome.length());
						tipo = metadados.get(nomeCampo);
					} else {
						tipo = metadados.get(nome);
					}

					ParametrosEDI param = new ParametrosEDI(nome, descricao, tipo);

					params.add(param);
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04734",
							new Exception("Erro ao processar parâmetros variáveis. Utilize o assistente de filtro e evite erros.\nErro: " + e.getMessage()));
				}
			} else if (StringUtils.isNotEmpty(matcher.group(2))) {

				try {
					String campo = matcher.group(2);

					String sinal = "";
					String beforeCampo = filtro.substring(0, filtro.indexOf(campo));
					filtro = filtro.substring(filtro.indexOf(campo) + campo.length(), filtro.length());
					if (beforeCampo.indexOf(":") > -1) {
						// The operator is the text after the last colon before the bracket,
						// without its final character. For example, ":CAB.DTNEG: >= [DATINI]"
						// gives "DATINI >=".
						sinal = beforeCampo.substring(beforeCampo.lastIndexOf(":") + 1, beforeCampo.length() - 1);
						sinal = sinal.replace("(", "");
					}

					String nome = campo.substring(campo.indexOf("[") + 1, campo.indexOf("]")).trim();
					String descricao = nome + " " + sinal.trim();

					if (!namedParams.contains(nome)) {
						String tipo = "S";
						// The prefix sets the type: DAT or DTH gives D, INT gives I, NUM gives F,
						// and any other name gives S.
						if (nome.startsWith("DAT") || nome.startsWith("DTH")) {
							tipo = "D";
						} else if (nome.startsWith("INT")) {
							tipo = "I";
						} else if (nome.startsWith("NUM")) {
							tipo = "F";
						}

						ParametrosEDI param = new ParametrosEDI(nome, descricao, tipo);

						params.add(param);

						namedParams.add(nome);
					}
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04733", new Exception("Erro ao processar parâmetros nomeados.\nErro: " + e.getMessage()));
				}
			}
		}

		return params;
	}

	/**
	 * Overwrites zipFile with a zip holding each collected file as an entry named after the file,
	 * copying through a 1 KB buffer.
	 */
	private void ziparArquivos(File zipFile, ArrayList<File> arquivosPorLinha) throws IOException {

		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			byte[] buf = new byte[1024];
			Iterator<File> ite = arquivosPorLinha.iterator();
			while (ite.hasNext()) {
				File file = ite.next();
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					out.putNextEntry(new ZipEntry(file.getName()));
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}

					out.closeEntry();

				} finally {
					if (in != null) {
						in.close();
					}
				}
			}

		} finally {

			if (out != null) {
				out.close();
			}
		}

	}

	/**
	 * Evaluates a file-name expression against the current evaluator state after alias rewriting.
	 * A result without a dot gets ".txt", so "REM" + SEQ_ARQ evaluating to "REM7" becomes
	 * "REM7.txt".
	 */
	private String avaliaNomeArquivo(String nomeArquivo) throws Exception {
		try {
			nomeArquivo = (String) avaliador.avalia(processarColunms(nomeArquivo));
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04735",
					new Exception("Erro ao calcular a expressão: \"" + nomeArquivo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e)));
		}
		if (nomeArquivo.indexOf(".") == -1) {
			nomeArquivo = nomeArquivo = nomeArquivo + ".txt";
		}
		return nomeArquivo;
	}

	/**
	 * Stores the file or given bytes once as an AnexoMensagem record, then queues one pending
	 * email per semicolon-separated address, all pointing at that attachment. Each message allows
	 * up to 3 send attempts, and the SMTP account is set only when a non-zero code is given.
	 */
	public void enviarArquivoPorEmail(String emails, File file, DynamicVO remessaVO, byte[] arquivoBytes, BigDecimal contaSMTP) throws Exception {
		String msg = "O Arquivo gerado pelo Intercâmbio Eletrônico de Dados (EDI) em " + TimeUtils.getNow("dd/MM/yyyy HH:mm") + " está em anexo.";

		DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");

		// The whole file is read into one byte array, whose length is an int, so larger files are
		// rejected first.
		if (file.length() > Integer.MAX_VALUE) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04736",
					new Exception(String.format("Arquivo gerado a partir do layout \"%d - %s\", muito grande para ser anexado.", remessaVO.asBigDecimal("CODIGO"), remessaVO.asString("TITULO"))));

		}
		byte[] buf;
		if (arquivoBytes == null) {
			buf = new byte[(int) file.length()];
			FileInputStream fi = new FileInputStream(file);
			fi.read(buf);
			fi.close();
		} else {
			buf = arquivoBytes;
		}

		// Passing bytes marks a zip of several remittances with a fixed name. Otherwise the name
		// is getNomeArquivo(), which prefers the zip name from the last run.
		anexoMsgVO.setProperty("NOMEARQUIVO", arquivoBytes == null ? getNomeArquivo() : "remessasEDI.zip");
		anexoMsgVO.setProperty("TIPO", arquivoBytes == null ? "application/pdf" : "application/zip");
		anexoMsgVO.setProperty("ANEXO", buf);
		PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
		anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();

		for (String email : emails.split(";")) {

			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
			filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
			filaVO.setCODMSG(null);
			filaVO.setSTATUS("Pendente");
			filaVO.setTIPOENVIO("E");
			filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
			filaVO.setMENSAGEM(msg.toCharArray());
			filaVO.setASSUNTO(remessaVO.asString("TITULO"));
			filaVO.setEMAIL(email.trim());
			filaVO.setMIMETYPE("text/html");
			filaVO.setNUANEXO(anexoMsgVO.asBigDecimal("NUANEXO"));
			if (BigDecimalUtil.getValueOrZero(contaSMTP).compareTo(BigDecimal.ZERO) != 0) {
				filaVO.setCODSMTP(contaSMTP);
			}
			dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
		}
		emailEnviado = true;
	}

	private void enviarArquivoPorEmail(String emails, File file, DynamicVO remessaVO) throws Exception {
		enviarArquivoPorEmail(emails, file, remessaVO, null, null);
	}

	public void enviarPorEmail(String emails, File file, DynamicVO remessaVO, byte[] arquivoBytes) throws Exception {
		enviarArquivoPorEmail(emails, file, remessaVO, arquivoBytes, null);
	}

	/**
	 * Registers Dados_Disp from an arbitrary query's metadata, so expressions can be evaluated
	 * against its columns outside a generation run.
	 */
	public void setQueryAvalidador(String query) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(query);
			ResultSet rs = sql.executeQuery();

			avaliador.registryType("Dados_Disp", rs.getMetaData(), true, camposCalculados);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * After a split-mode run the zip name takes precedence over the last evaluated file name. It
	 * stays set for later calls on the same instance.
	 */
	public String getNomeArquivo() {
		if (StringUtils.getEmptyAsNull(nomeArquivoZip) != null) {
			return nomeArquivoZip;
		}
		return nomeArquivo;
	}

	/**
	 * Prepares an expression for the evaluator. The first DDMMYYYY(DATE) becomes DATE, then each
	 * column label recorded in mapAliases is replaced with its processed form.
	 */
	private String processarColunms(String expressao) throws Exception {
		Matcher matcher = regexFormulaData.matcher(expressao);
		if (matcher.find()) {
			expressao = matcher.replaceFirst("DATE");
		}

		StringBuffer sbExpressao = new StringBuffer(expressao);

		for (Entry<String, String> entry : mapAliases.entrySet()) {
			StringUtils.replaceString(entry.getKey(), entry.getValue(), sbExpressao, true);
		}
		return sbExpressao.toString();
	}

	/**
	 * Builds one output line from the current row. Items with SEQUENCIA -2 run ";"-separated
	 * expressions only for their side effects and ignore their errors. An item with SEQUENCIA -1
	 * is a boolean filter, and false makes the method return null so the row is dropped. Every
	 * other item evaluates its expression and appends the value fixed to TAMANHO characters.
	 */
	private String gerarLinha(Collection<DynamicVO> itensRemessa, ResultSet rs) throws Exception {
		avaliador.instantiateType("Dados_Disp", rs.getMetaData(), rs, camposCalculados);

		String strValor = "";
		Object valor = null;
		String campo = null;
		StringBuilder linha = new StringBuilder(256);
		// An expression of 10 or more digits gets an "L" suffix before it reaches the evaluator.
		Pattern p = Pattern.compile("^[0-9]{10,}$");
		for (DynamicVO itemRemessaVO : itensRemessa) {

			if (itemRemessaVO.asInt("SEQUENCIA") == -2) {
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

				if (StringUtils.getEmptyAsNull(campo) != null) {
					for (String expressao : campo.split(";")) {
						try {
							avaliador.avalia(processarColunms(expressao));
						} catch (Exception e) {
							continue;
						}
					}
				}

			} else {
				String tipo = StringUtils.getEmptyAsNull(itemRemessaVO.asString("TIPO"));
				// Only filter items may have no TIPO. Any other sequence without a type is a
				// configuration error.
				if (tipo == null && itemRemessaVO.asInt("SEQUENCIA") != -1) {
					StringBuffer buf = new StringBuffer();
					buf.append("Há um campo tipo Filtro cuja sequência não é '-1'.");
					buf.append("\nCampo [CODIGO: ").append(itemRemessaVO.asBigDecimal("CODIGO")).append(", SEQUENCIA: ").append(itemRemessaVO.asBigDecimal("SEQUENCIA")).append("]");
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04737", new IllegalStateException(buf.toString()));
				}

				if (itemRemessaVO.asInt("SEQUENCIA") == -1) {

					campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");
					try {
						valor = avaliador.avalia(processarColunms(campo.toUpperCase()));
					} catch (Exception e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04738",
								new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e)));
					}

					if (!(valor instanceof Boolean)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04739",
								new Exception("O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: " + itemRemessaVO.asBigDecimal("CODIGO")));
					}

					if (((Boolean) valor).booleanValue()) {
						continue;
					} else {
						return null;
					}
				} else {

					campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));

					Matcher m = p.matcher(campo);
					if (m.matches()) {
						campo += "L";
					}

					// FIMLINHATRIMRIGHT strips trailing spaces from what has been built so far and
					// ends the line with CRLF.
					if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
						StringUtils.rtrim(linha);
						linha.append("\r\n");
						continue;
					}

					try {
						valor = avaliador.avalia(processarColunms(campo.toUpperCase()));
					} catch (Exception e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04738",
								new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e)));
					}

					int qtdDecimais = itemRemessaVO.asInt("QTDDEC");

					if (valor == null) {
						strValor = "";
					} else if (valor instanceof Number) {
						// Numbers are rounded half-up (rounding mode 4) to QTDDEC places and the
						// decimal point is dropped. For example, 12.345 with QTDDEC 2 gives 12.35
						// and then "1235", which a width-8 field of type F pads to "00001235".
						strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, 4).toString().replace(".", "");
					} else if (valor instanceof String) {
						strValor = preProcessaTexto(valor.toString());
					} else if (valor instanceof Date) {
						strValor = sdfddMMyyyy.format(valor);
					}

					int tamanho = itemRemessaVO.asInt("TAMANHO");
					if (strValor.length() < tamanho) {
						// Types A, C and F are zero-padded on the left, E is space-padded on the
						// right, and any other type is space-padded on the left.
						if ("A-C-F".indexOf(tipo) > -1) {
							strValor = StringUtils.padl(strValor, tamanho, '0');
							
						} else if ("E".equals(tipo)) {
							strValor = StringUtils.padr(strValor, tamanho, ' ');
						} else {
							strValor = StringUtils.padl(strValor, tamanho, ' ');
						}
					} else if (strValor.length() > tamanho && !"FIMLINHA".equals(campo.toUpperCase())) {
						strValor = strValor.substring(0, tamanho);
					}

					linha.append(strValor);

				}
			}
		}

		return linha.toString();
	}

	/**
	 * Fills the evaluator's plain variables. Every date variable holds the current date as
	 * ddMMyyyy, HORAATUAL holds HHmmss, and FIMLINHA holds CRLF.
	 */
	public VariaveisFormulaEDI getVariaveis() throws Exception {
		VariaveisFormulaEDI variaveis = new VariaveisFormulaEDI();

		Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());
		variaveis.HORAATUAL = sdfHHmmss.format(dataHoraAtual);
		variaveis.DATE = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.MESATUAL = sdfMM.format(dataHoraAtual);
		variaveis.ANOATUAL = sdfYYYY.format(dataHoraAtual);
		variaveis.DATAATUALPADRAO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATAVENCIMENTO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATANEGOCIAÇÃO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATAMOVIMENTO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.FIMLINHA = "\r\n";

		variaveis.DATAATUAL = sdfddMMyyyy.format(dataHoraAtual);
		return variaveis;
	}

	/**
	 * Strips the slashes from date-like text: "05/03/2024" becomes "05032024" and "05/03/24"
	 * becomes "050324". Any other text is returned unchanged.
	 */
	private String preProcessaTexto(String value) {
		Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");

		Matcher m = p.matcher(value);
		if (m.matches()) {
			value = m.group(1) + m.group(2) + m.group(3);
		}

		return value;
	}

	/**
	 * Public fields the evaluator exposes as variables. _NUMREG is overwritten per row through
	 * avaliador.set.
	 */
	public static class VariaveisFormulaEDI {
		public String DATAVENCIMENTO;
		public String DATANEGOCIAÇÃO;
		public String DATAMOVIMENTO;
		public String FIMLINHA;
		public String FIMLINHATRIMRIGHT;
		public String DATAATUALPADRAO;
		public String HORAATUAL;
		public String DATAATUAL;
		public String DATE;
		public String MESATUAL;
		public String ANOATUAL;

		public String _NUMREG;
	}

	/**
	 * Assembles the layout's full query from SELECT, the normalised filter and the GROUP BY,
	 * HAVING and ORDER BY parts, adding each keyword only when the stored text lacks it. ":DAT1"
	 * then becomes "__DAT1" for addParameters, and all other colons are removed, so ":CAB.DTNEG:
	 * >= ?" becomes "CAB.DTNEG >= ?".
	 */
	public static String montarQueryFromRemessaVO(DynamicVO remessaVO) {
		StringBuffer strQuery = new StringBuffer();
		strQuery.append(remessaVO.asString("COMSELECT"));

		String strFiltro = montaFiltro(remessaVO);
		if (StringUtils.getEmptyAsNull(strFiltro) != null) {
			if (strQuery.toString().toUpperCase().indexOf("WHERE") == -1) {
				strQuery.append(" WHERE ");
			} else {
				strQuery.append(" AND ");
			}
			strQuery.append(" ").append(strFiltro);
		}
		if (StringUtils.getEmptyAsNull(remessaVO.asString("COMGROUPBY")) != null) {

			if (remessaVO.asString("COMGROUPBY").toUpperCase().indexOf("GROUP BY") == -1) {
				strQuery.append(" GROUP BY ");
			}
			strQuery.append(" ").append(remessaVO.asString("COMGROUPBY"));
		}

		if (StringUtils.getEmptyAsNull(remessaVO.asString("COMHAVING")) != null) {

			if (remessaVO.asString("COMHAVING").toUpperCase().indexOf("HAVING") == -1) {
				strQuery.append(" HAVING ");
			}
			strQuery.append(" ").append(remessaVO.asString("COMHAVING"));
		}

		if (StringUtils.getEmptyAsNull(remessaVO.asString("COMORDERBY")) != null) {

			if (remessaVO.asString("COMORDERBY").toUpperCase().indexOf("ORDER BY") == -1) {
				strQuery.append(" ORDER BY ");
			}
			strQuery.append(" ").append(remessaVO.asString("COMORDERBY"));
		}

		String result = strQuery.toString();
		result = result.replaceAll(":DAT(\\d+)", "__DAT$1");
		result = result.replaceAll(":", "");
		return result;
	}

	/**
	 * Converts the stored filter into SQL: .E./.OU. become AND/OR, 'NAO'/'SIM' become 'N'/'S', and
	 * line breaks become spaces. A dangling AND or OR at either end is then removed, so ".E. A = 1
	 * .E." ends up as "A = 1".
	 */
	private static String montaFiltro(DynamicVO remessaVO) {
		String strFiltro = StringUtils.getNullAsEmpty(remessaVO.asString("FILTRO"));

		strFiltro = StringUtils.replaceString(strFiltro, ".E.", " AND ");
		strFiltro = StringUtils.replaceString(strFiltro, ".e.", " AND ");
		strFiltro = StringUtils.replaceString(strFiltro, ".OU.", " OR ");
		strFiltro = StringUtils.replaceString(strFiltro, ".ou.", " OR ");
		strFiltro = StringUtils.replaceString(strFiltro, "'NAO'", "'N'");
		strFiltro = StringUtils.replaceString(strFiltro, "'SIM'", "'S'");
		strFiltro = StringUtils.replaceString(strFiltro, "\r", " ");
		strFiltro = StringUtils.replaceString(strFiltro, "\n", " ");

		strFiltro = strFiltro.toString().trim();
		if (strFiltro.startsWith("AND ")) {
			strFiltro = strFiltro.substring("AND ".length()).trim();
		}
		if (strFiltro.startsWith("OR ")) {
			strFiltro = strFiltro.substring("OR ".length()).trim();
		}
		if (strFiltro.endsWith(" AND")) {
			strFiltro = strFiltro.substring(0, strFiltro.length() - " AND".length()).trim();
		}
		if (strFiltro.endsWith(" OR")) {
			strFiltro = strFiltro.substring(0, strFiltro.length() - " OR".length()).trim();
		}
		return strFiltro;

	}

	/**
	 * Decrypts a layout or item record unless its key, in the form "PK[MODULO,CODIGO]" with
	 * SEQUENCIA added for items, is found in the installation history. Any exception is printed
	 * and swallowed.
	 */
	public static void decriptDadosCliente(DynamicVO dados) {
		try {
			if (dados.getValueObjectID().contains("FormatadorRemessa")) {
				String pkreg = "PK[" + dados.getProperty("MODULO") + "," + dados.getProperty("CODIGO") + "]";

				if (MeldariaStoreHelper.verificarHistoricoInstalacao(pkreg, "FormatadorRemessa")) {
					return;
				}
			}

			if (dados.getValueObjectID().contains("ItemRemessa")) {
				String pkreg = "PK[" + dados.getProperty("MODULO") + "," + dados.getProperty("CODIGO") + "," + dados.getProperty("SEQUENCIA") + "]";

				if (MeldariaStoreHelper.verificarHistoricoInstalacao(pkreg, "ItemRemessa")) {
					return;
				}
			}

			decrypt(dados);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decrypts the query text fields of a FormatadorRemessa record or the CAMPO field of an
	 * ItemRemessa record in place. Other value objects are left untouched.
	 */
	public static void decrypt(DynamicVO remessaOrigemVO) throws Exception {
		List<String> fieldsToDecript = new ArrayList<String>();
		if (remessaOrigemVO.getValueObjectID().contains("FormatadorRemessa")) {
			fieldsToDecript = Arrays.asList("FILTRO", "COMORDERBY", "COMSELECT", "COMHAVING", "COMGROUPBY", "CONSULTASQLLOTE");
		} else if (remessaOrigemVO.getValueObjectID().contains("ItemRemessa")) {
			fieldsToDecript = Arrays.asList("CAMPO");
		}
		if (!fieldsToDecript.isEmpty()) {
			for (String field : fieldsToDecript) {
				remessaOrigemVO.setProperty(field, CipherUtils.checkIsEncryptAndDecrypt(remessaOrigemVO.asString(field)));
			}
		}
	}

	public static void decrypt(Collection<DynamicVO> remessaOrigemVO) throws Exception {
		for (DynamicVO remessa : remessaOrigemVO) {
			decrypt(remessa);
		}
	}

	/**
	 * Describes one parameter to ask for: its name, a label of name plus operator, and a type code
	 * from getType or from the name prefix.
	 */
	public static class ParametrosEDI {
		private String nome;
		private String descricao;
		private String tipo;

		public ParametrosEDI(String nome, String descricao, String tipo) {
			this.nome = nome;
			this.descricao = descricao;
			this.tipo = tipo;
		}

		public String getNome() {
			return nome;
		}

		public String getDescricao() {
			return descricao;
		}

		public String getTipo() {
			return tipo;
		}

		public String toString() {
			return "[" + nome + ":" + descricao + "]";
		}
	}

	/**
	 * The _NUMREG field found by verificaCampoNumRegistro: its 1-based start position, its item
	 * record for TIPO and TAMANHO, and the codes of the layouts whose lines carry it.
	 */
	private class DadosCampoNumReg {
		int startPos;
		DynamicVO campoVO;
		Set<BigDecimal> utilizaNumeracaoRegistros = new HashSet<BigDecimal>();
	}

	/**
	 * A buffered line for ordered output, tagged with its layout code so renumbering can tell
	 * which lines carry _NUMREG.
	 */
	private class DataRow implements Comparable<DataRow> {
		private String linha;
		private BigDecimal codEstrutura;

		public DataRow(String linha, BigDecimal codEstrutura) {
			this.linha = linha;
			this.codEstrutura = codEstrutura;
		}

		public int compareTo(DataRow o) {
			return linha.compareTo(o.linha);
		}
	}
}
