/*
 * Builds fixed-width EDI text files from database queries defined by a root layout row and its
 * active child layouts, and can queue the result for email. For each layout, the query is
 * assembled from its SELECT, filter, grouping and ordering parts and then bound to positional,
 * named and date parameters. Each result row becomes one line by evaluating the layout's item
 * expressions through a shared formula evaluator. Lines are written straight to a temp file,
 * collected and sorted first (with optional record renumbering and a stripped sort prefix), or
 * written one file per line and zipped. Parameter discovery methods inspect layout filters and a
 * batch query to report which values a caller must supply, while the evaluator, column aliases,
 * file names and email flag are instance state shared between calls.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ManutencaoVariaveis;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeracaoEDIHelper {
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Matches the three parameter forms in a built query: a bare ?, __DAT followed by a 1-based
	 * date index (group 1), and a bracketed name (group 2).
	 */
	private static final Pattern paramPattern = Pattern.compile("\\?|__DAT(\\d+)|\\[([^]]+)\\]");
	/**
	 * Finds parameter markers in a raw filter: group 1 is a :FIELD: marker followed later by ?,
	 * group 2 is a bracketed name; both quantifiers are greedy.
	 */
	private static final Pattern paramNamePattern = Pattern.compile("(:.+:).*\\?|(\\[.+\\])");
	/**
	 * Bracketed word parameters that buscaMetadadosQuery swaps for NULL so the batch query can be
	 * described without values.
	 */
	private static final Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");
	/**
	 * Key under which batch-query parameters are stored and looked up; getParametrosVariaveis
	 * stores them under the equal value BigDecimal.ONE.negate().
	 */
	private static final BigDecimal MENOS_UM = BigDecimal.valueOf(-1);
	/**
	 * Per-instance formatters; getVariaveis uses them from the constructor, which works because
	 * field initializers run before the constructor body.
	 */
	private SimpleDateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
	private SimpleDateFormat sdfHHmmss = new SimpleDateFormat("HHmmss");
	private SimpleDateFormat sdfMM = new SimpleDateFormat("MM");
	private SimpleDateFormat sdfYYYY = new SimpleDateFormat("yyyy");
	private AvaliadorFormula avaliador;
	private String nomeArquivo;
	private String nomeArquivoZip;
	/**
	 * Upper-cased column label mapped to its processed alias, filled from the first row of each
	 * layout and applied to every expression by processarColunms; entries accumulate across
	 * layouts.
	 */
	private Map<String, String> mapAliases = new HashMap<>();
	private ProcessorUtils.RegistryInfo camposCalculados;
	/**
	 * Read by the SEQ_ARQ resolver each time a row is instantiated, so setSequenciaArquivo must be
	 * called before generation for the value to reach the lines.
	 */
	private int seqArquivo;
	/**
	 * Stays null until a generation finishes; it is then reset to false and becomes true once
	 * emails are queued.
	 */
	private Boolean emailEnviado;

	/**
	 * Wires the evaluator with the current date and time variables, all static functions, the
	 * VARS_EDI variable functions, and the SEQ_ARQ calculated field, which returns whatever
	 * seqArquivo holds when a row is evaluated.
	 */
	public GeracaoEDIHelper() throws Exception {
		avaliador = new AvaliadorFormula();
		avaliador.setPlainFields(getVariaveis(), VariaveisFormulaEDI.class);
		avaliador.registryAllStaticFunctions();
		avaliador.registryInstanceFunctions(new ManutencaoVariaveis("VARS_EDI"));
		camposCalculados = new ProcessorUtils.RegistryInfo();
		camposCalculados.addCalculatedField(new ProcessorUtils.CalculatedField("SEQ_ARQ", "int", new ProcessorUtils.CalculatedField.ResolverRset() {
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
	 * Single-note entry point: the same NUNOTA map is registered under the root layout and under
	 * every active child layout code, so any layout query can bind a [NUNOTA] parameter; no emails
	 * are sent and no positional list is used.
	 */
	public File gerarArquivo(BigDecimal nuNota, BigDecimal codLayout) throws Exception {
		Map<BigDecimal, Map<String, Object>> parametrosPorNome = new HashMap<BigDecimal, Map<String, Object>>();
		Map<String, Object> valorParametros = new HashMap<String, Object>();
		valorParametros.put("NUNOTA", nuNota);
		parametrosPorNome.put(codLayout, valorParametros);

		Collection<DynamicVO> remessasVOList = getRemessas(codLayout);
		for(DynamicVO remessaVO : remessasVOList) {
			parametrosPorNome.put(remessaVO.asBigDecimal("CODIGO"), valorParametros);
		}
		return gerarArquivo(codLayout, null, null, parametrosPorNome);
	}

	public File gerarArquivo(BigDecimal codLayout, String strEmails, Map<BigDecimal, List<Object>> parameters, Map<BigDecimal, Map<String, Object>> parametrosPorNome) throws Exception {
		return gerarArquivo(codLayout, strEmails, parameters, parametrosPorNome, null);
	}

	/**
	 * Generates the file in the server temp directory and returns it. It loads the root layout and
	 * its flags and rejects inactive or unnamed layouts. Then, for each child layout, or the root
	 * itself when there are none, it builds and runs the query and turns rows into lines. Throws
	 * ArquivoVazioException when any layout returns no rows and an error when the finished file is
	 * empty; emails are queued only when strEmails is not blank.
	 */
	public File gerarArquivo(BigDecimal codLayout, String strEmails, Map<BigDecimal, List<Object>> parameters, Map<BigDecimal, Map<String, Object>> parametrosPorNome, BigDecimal contaSMTP) throws Exception {
		// Width of the first data field in ficha mode; it must match across all layouts because
		// that many characters are cut from every line after sorting.
		int tamCampoOrdenacao = 0;
		DynamicVO remessaOrigemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });
		this.nomeArquivo = remessaOrigemVO.asString("NOMEARQ");
		boolean ordenarArquivo = remessaOrigemVO.asBoolean("ORDENAR");
		boolean usaModeloFicha = remessaOrigemVO.asBoolean("FICHA");
		boolean umArquivoPorLinha = remessaOrigemVO.asBoolean("ARQPORLINHA");
		ArrayList<DataRow> linhasOrdenadas = null;
		Map<String, Object> mapNomeArquivosPorLinha = null;
		ArrayList<File> arquivosPorLinha = null;
		if (ordenarArquivo) {
			linhasOrdenadas = new ArrayList();
		}
		if (umArquivoPorLinha) {
			arquivosPorLinha = new ArrayList();
			mapNomeArquivosPorLinha = new HashMap();
			// Zip name comes from the layout title with spaces turned into underscores, e.g. title
			// "Remessa Diaria" gives Remessa_Diaria.zip.
			this.nomeArquivoZip = remessaOrigemVO.asString("TITULO") + ".zip";
			this.nomeArquivoZip = this.nomeArquivoZip.replace(" ", "_");
		}
		if ("N".equals(remessaOrigemVO.asString("ATIVO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04721", new Exception(String.format("Não é possível gerar o arquivo, pois o Layout \"%d - %s\" não está ATIVO.", new Object[] { Integer.valueOf(codLayout.intValue()), remessaOrigemVO.asString("TITULO") })));
		}
		if (StringUtils.getEmptyAsNull(this.nomeArquivo) == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04722", new Exception(String.format("Geração Cancelada.\nO nome para o arquivo destino não foi definido para o Layout \"%d - %s\".", new Object[] { Integer.valueOf(codLayout.intValue()), remessaOrigemVO.asString("TITULO") })));
		}
		// One finder is reused for every layout with only its argument changing; items come in
		// SEQUENCIA order, which is the left-to-right field order of each line.
		FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'C'", (Object[]) null);
		finderItemRemessa.setOrderBy("this.SEQUENCIA");
		BufferedWriter bufWriteArquivo = null;
		JdbcWrapper jdbc = null;
		// deleteOnExit only removes the file when the JVM stops; until then the caller holds it.
		File arquivo = File.createTempFile("remessaEDI", ".txt", new File(System.getProperty("jboss.server.temp.dir")));
		arquivo.deleteOnExit();
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

			// A root with no active children is processed on its own, so single-level layouts
			// still produce output.
			Collection<DynamicVO> remessas = getRemessas(codLayout);
			if (remessas.isEmpty()) {
				remessas.add(remessaOrigemVO);
			}
			// Disponibiliza os parâmetros nomeados na thread
			if ((parametrosPorNome != null) && (parametrosPorNome.size() > 0)) {
				Map<String, Object> variaveisPorNome = new HashMap<String, Object>();
				// All named maps are merged with upper-cased keys; when two maps supply the same
				// name, the entry the HashMap iterates last wins.
				for (Map.Entry<BigDecimal, Map<String, Object>> entry : parametrosPorNome.entrySet()) {
					Map<String, Object> params = entry.getValue();
					for (Map.Entry<String, Object> entryParam : params.entrySet()) {
						variaveisPorNome.put(entryParam.getKey().toUpperCase(), entryParam.getValue());
					}
				}
				ThreadProperties.setThreadProperty("VARIAVEIS_POR_NOME_FILTRO", variaveisPorNome);
			}
			// Counter behind _NUMREG; it is not reset between layouts, so numbering continues
			// across them, e.g. 3 rows then 2 rows give 1 to 5.
			int numRegistro = 1;
			GeracaoEDIHelper.DadosCampoNumReg dadosCampoNumReg = null;
			for (DynamicVO remessaVO : remessas) {
				if (StringUtils.getEmptyAsNull(remessaVO.asString("COMSELECT")) == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04723", new Exception(String.format("O Layout \"%d - %s\" não possui os campos da query definidos.\n Geração do Arquivo foi cancelada.", new Object[] { Integer.valueOf(remessaVO.asInt("CODIGO")), remessaVO.asString("TITULO") })));
				}
				finderItemRemessa.setFinderArguments(new Object[] { remessaVO.asBigDecimal("CODIGO") });
				Collection<DynamicVO> itensRemessa = this.dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);
				if (itensRemessa.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04724", new Exception(String.format("O Layout \"%d - %s\" não configurado.\n Geração do Arquivo foi cancelada.", new Object[] { Integer.valueOf(remessaVO.asInt("CODIGO")), remessaVO.asString("TITULO") })));
				}
				if (usaModeloFicha) {
					// Only the first item with non-negative SEQUENCIA is checked, since the break
					// stops after it; its TAMANHO becomes the sort-prefix width, and every later
					// layout must use the same width.
					for (Iterator ite2 = itensRemessa.iterator(); ite2.hasNext();) { // Faz a verificação de ambiguidade quando o layout do tipo ficha
						DynamicVO itemVO = (DynamicVO) ite2.next();
						if (itemVO.asBigDecimalOrZero("SEQUENCIA").intValue() >= 0) { // considera somente os campos que não são de controle
							if ((tamCampoOrdenacao != 0) && (tamCampoOrdenacao != itemVO.asInt("TAMANHO"))) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04725", new Exception("Não é possível utilizar tamanhos diferentes para o primeiro campo nos layouts, junto com a opção \"Primeira coluna somente p/ ordenação\"."));
							}
							tamCampoOrdenacao = itemVO.asInt("TAMANHO");
							break;
						}
					}
				}
				if (ordenarArquivo) { // Checa se o layout tem campos referenciando {_NUMREG} que estejam consistentes
					// The returned holder keeps the first _NUMREG field found and collects the
					// code of each layout that uses it.
					dadosCampoNumReg = verificaCampoNumRegistro(itensRemessa, dadosCampoNumReg);
				}
				NativeSql sql = new NativeSql(jdbc);

				String strQuery = montarQueryFromRemessaVO(remessaVO);
				// SQL de dados
				if (((parameters != null) && (parameters.size() > 0)) || ((parametrosPorNome != null) && (parametrosPorNome.size() > 0))) {
					// Named values are layered so later putAll calls override earlier ones: first
					// the batch map under -1, then the map under 0, then the map for this layout's
					// code.
					Map<String, Object> paramsByName = new HashMap<>();
					List<Object> params = new ArrayList<>();
					if (parameters != null) {
						// May be null when the caller gave no list for this layout code.
						params = (List) parameters.get(remessaVO.asBigDecimal("CODIGO"));
					}
					if (parametrosPorNome != null) {
						if (parametrosPorNome.containsKey(MENOS_UM)) {
							paramsByName.putAll((Map) parametrosPorNome.get(MENOS_UM));
						}
						if (parametrosPorNome.containsKey(BigDecimal.ZERO)) {
							paramsByName.putAll((Map) parametrosPorNome.get(BigDecimal.ZERO));
						}
						if (parametrosPorNome.containsKey(remessaVO.asBigDecimal("CODIGO"))) {
							paramsByName.putAll((Map) parametrosPorNome.get(remessaVO.asBigDecimal("CODIGO")));
						}
					}
					addParameters(sql, strQuery, params, paramsByName);
				} else {
					sql.appendSql(strQuery);
				}

				ResultSet rs = null;
				boolean retornouLinhas = false;
				boolean registrouTipo = false;
				try {
					// This layout's positional values are also published as a thread property
					// before the query runs; the finally block clears thread properties
					// afterwards.
					if (parameters != null) {
						Collection<Object> params = (Collection) parameters.get(remessaVO.asBigDecimal("CODIGO"));
						if ((params != null) && (!params.isEmpty())) {
							ThreadProperties.setThreadProperty("VARIAVEIS_FILTRO", params);
						}
					}
					rs = sql.executeQuery();
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04726", new Exception(String.format("Geração Cancelada.\nErro ao executar a consulta ao Banco de Dados para o layout \"%d - %s\".\n" + e.getMessage(), new Object[] { Integer.valueOf(remessaVO.asInt("CODIGO")), remessaVO.asString("TITULO") })));
				}
				while (rs.next()) {
					retornouLinhas = true;

					this.avaliador.set("_NUMREG", Integer.valueOf(numRegistro)); // seta o valor do _NUMREG
					numRegistro++;
					// Aliases and the Dados_Disp type are registered once per layout from the
					// first row's metadata, before gerarLinha instantiates the type for each row.
					if (!registrouTipo) {
						ResultSetMetaData rsmd = rs.getMetaData();
						for (int i = 1; i <= rsmd.getColumnCount(); i++) {
							String label = rsmd.getColumnLabel(i).toUpperCase();
							String value = ProcessorUtils.processColumnLabel(label);
							this.mapAliases.put(label, value);
						}
						this.avaliador.registryType("Dados_Disp", rsmd, true, this.camposCalculados);
						registrouTipo = true;
					}
					String linha = gerarLinha(itensRemessa, rs);
					// A null or empty line, such as a row rejected by a filter item, produces no
					// output, although _NUMREG has already advanced for it.
					if (StringUtils.getEmptyAsNull(linha) != null) {
						if (umArquivoPorLinha) {
							// Per-line mode re-evaluates the name expression for each row so it
							// can depend on row columns; a repeated name aborts generation.
							this.nomeArquivo = avaliaNomeArquivo(remessaOrigemVO.asString("NOMEARQ"));
							gravaLinhaArquivo(mapNomeArquivosPorLinha, arquivosPorLinha, linha);
						} else if (ordenarArquivo) {
							// Each kept line remembers its layout code so renumbering can tell
							// which lines carry _NUMREG.
							linhasOrdenadas.add(new DataRow(linha, remessaVO.asBigDecimal("CODIGO")));
						} else {
							bufWriteArquivo.write(linha);
						}
					}
				}
				// Each layout must return at least one row, even if all of its lines were then
				// filtered out.
				if (!retornouLinhas) {
					throw (ArquivoVazioException) SKError.registry(TSLevel.ERROR, "CORE_E04727", new ArquivoVazioException(String.format("Geração Cancelada.\nO comando SELECT do Layout: \"%d - %s\" não encontrou informações no Banco de Bados!", new Object[] { Integer.valueOf(remessaVO.asInt("CODIGO")), remessaVO.asString("TITULO") })));
				}
			}
			if (ordenarArquivo) { // Escreve as linhas que foram acumuladas nas chamadas acima
				// Sorting compares whole line text, so lines from all layouts interleave by their
				// leading characters.
				Collections.sort(linhasOrdenadas);
				if (dadosCampoNumReg != null) { // substitui a numeração dos registros e refaz a numeração de acordo com a ordem de classificação definida
					refazerNumeracaoRegistros(dadosCampoNumReg, linhasOrdenadas);
				}
				for (Iterator iteLinhas = linhasOrdenadas.iterator(); iteLinhas.hasNext();) {
					DataRow dr = (DataRow) iteLinhas.next();
					if (usaModeloFicha) {
						// In ficha mode, the first tamCampoOrdenacao characters serve only as the
						// sort key and are removed. A trimmed line no longer than that key would
						// be left with nothing, so generation stops.
						if (tamCampoOrdenacao >= dr.linha.trim().length()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04728", new Exception("Geração Cancelada.\nÉ necessário configurar mais de um campo para utilizar a opção \"Primeira coluna somente p/ ordenação\" por que o primeiro campo foi removido após a ordenação e não existem mais informações apresentadas na linha."));
						}
						dr.linha = dr.linha.substring(tamCampoOrdenacao, dr.linha.length());
					}
					bufWriteArquivo.write(dr.linha);
				}
			}
			// In per-line mode, this temp file is then overwritten with the zip of all per-line
			// files. Otherwise, the name expression is evaluated once after the last layout,
			// against the last registered aliases and row.
			bufWriteArquivo.flush();
			if (umArquivoPorLinha) {
				ziparArquivos(arquivo, arquivosPorLinha);
			} else {
				this.nomeArquivo = avaliaNomeArquivo(this.nomeArquivo);
			}
		} finally {
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}
			// Clears the thread properties set above even when generation fails.
			ThreadProperties.remove();
			JdbcWrapper.closeSession(jdbc);
		}
		// Checked after the writer is closed so buffered data has reached the file.
		if (arquivo.length() == 0L) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04729", new Exception("Arquivo gerado está vazio."));
		}
		this.emailEnviado = Boolean.valueOf(false);
		if (StringUtils.getEmptyAsNull(strEmails) != null) {
			enviarArquivoPorEmail(strEmails, arquivo, remessaOrigemVO, null, contaSMTP);
		}
		return arquivo;
	}

	/**
	 * Overwrites the _NUMREG field in sorted order. The field spans from startPos-1 for TAMANHO
	 * characters; e.g. startPos 9 and TAMANHO 4 replace characters 8 to 11 of each matching line
	 * with 0001, 0002 and so on, zero-filled for type C and space-filled otherwise. Lines from
	 * layouts not in the set are skipped and don't take a number.
	 */
	private void refazerNumeracaoRegistros(GeracaoEDIHelper.DadosCampoNumReg dadosCampoNumReg, ArrayList<GeracaoEDIHelper.DataRow> linhasOrdenadas) throws Exception {
		int numRegistro = 1;
		int width = dadosCampoNumReg.campoVO.asInt("TAMANHO");
		int start = dadosCampoNumReg.startPos - 1;
		int end = start + width;
		char leftFillChar = "C".equals(dadosCampoNumReg.campoVO.asString("TIPO")) ? '0' : ' ';
		for (int i = 0; i < linhasOrdenadas.size(); i++) {
			GeracaoEDIHelper.DataRow dr = (GeracaoEDIHelper.DataRow) linhasOrdenadas.get(i);
			if (dadosCampoNumReg.utilizaNumeracaoRegistros.contains(dr.codEstrutura)) {
				StringBuffer linha = new StringBuffer(dr.linha);
				linha.replace(dadosCampoNumReg.startPos - 1, end, StringUtils.padl(Integer.valueOf(numRegistro), width, leftFillChar));
				dr.linha = linha.toString();
				numRegistro++;
			}
		}
	}

	/**
	 * Finds the _NUMREG item of one layout and computes its 1-based start as 1 plus the widths of
	 * earlier items with non-negative SEQUENCIA; e.g. widths 2 and 6 before it give start 9. For
	 * the first layout that has one, a new holder is returned at once. For later layouts, type and
	 * TAMANHO must equal the first one's and the layout code is added, while the start position
	 * stays the first layout's.
	 */
	@SuppressWarnings("unchecked")
	private GeracaoEDIHelper.DadosCampoNumReg verificaCampoNumRegistro(Collection<DynamicVO> itensRemessa, GeracaoEDIHelper.DadosCampoNumReg dadosCampoNumReg) throws Exception {

		int posInicialCampoNumReg = 1;

		Iterator ite2;
		for (ite2 = itensRemessa.iterator(); ite2.hasNext();) {
			DynamicVO itemVO = (DynamicVO) ite2.next();
			if (itemVO.asInt("SEQUENCIA") >= 0) {
				String expressao = StringUtils.getEmptyAsNull(itemVO.asString("CAMPO"));
				if ((expressao != null) && (expressao.equalsIgnoreCase("_NUMREG"))) {
					// Only types C and D are accepted for a _NUMREG field.
					if (!itemVO.asString("TIPO").equals("C") && !itemVO.asString("TIPO").equals("D")) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04730", new IllegalStateException("Para utilizar numeração de registros o campo deve ser do tipo inteiro."));
					}

					if (dadosCampoNumReg == null) {
						dadosCampoNumReg = new GeracaoEDIHelper.DadosCampoNumReg();
						dadosCampoNumReg.campoVO = itemVO;
						dadosCampoNumReg.startPos = posInicialCampoNumReg;
						dadosCampoNumReg.utilizaNumeracaoRegistros.add(itemVO.asBigDecimal("CODIGO"));
						return dadosCampoNumReg;
					} else {
						if ((!((DynamicVO) dadosCampoNumReg.campoVO).asString("TIPO").equals(itemVO.asString("TIPO"))) || (((DynamicVO) dadosCampoNumReg.campoVO).asInt("TAMANHO") != itemVO.asInt("TAMANHO"))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04731", new Exception("Para arquivos ordenados, todos os campos que utilizam a variável _NUMREG devem ser do mesmo tipo e do mesmo tamanho."));
						}
						dadosCampoNumReg.utilizaNumeracaoRegistros.add(itemVO.asBigDecimal("CODIGO"));
					}
				}
				posInicialCampoNumReg += itemVO.asInt("TAMANHO");
			}
		}
		return dadosCampoNumReg;
	}

	/**
	 * Writes one line to a file named by the current nomeArquivo and records that file for
	 * zipping. The map serves only as a set of used names, so a repeated name stops generation
	 * before anything is written.
	 */
	private void gravaLinhaArquivo(Map<String, Object> mapNomeArquivosPorLinha, ArrayList<File> arquivosPorLinha, String linha) throws Exception, IOException {
		File file = new File(this.nomeArquivo);
		if (mapNomeArquivosPorLinha.containsKey(this.nomeArquivo)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04732", new Exception("Geração Cancelada.\nAo gerar um arquivo para cada linha, o nome do arquivo deve ser diferente para cada linha.\nPode ser utilizado uma expressão que incremente o nome do arquivo a cada linha."));
		}
		mapNomeArquivosPorLinha.put(this.nomeArquivo, null);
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

	// Processa a string SQL e adiciona os parâmetros ao NativeSQL.
	private void addParameters(NativeSql sql, String strQuery, List<Object> paramsByPlaceHolder, Map<String, Object> paramsByName) {
		// Timestamps seen so far, in order of appearance, so __DAT1 reuses the first date value
		// and __DAT2 the second.
		List<Timestamp> parametrosDatas = new ArrayList<>();
		Matcher paramMatcher = paramPattern.matcher(strQuery);
		int nextPlaceholder = 0; // Lembrando que aqui o índice é 0 (zero)
		// Each match is replaced with ? and its value appended in the same order, keeping JDBC
		// positions aligned. Example: "A = ? AND B >= [DATINI] AND C <= __DAT1" binds list[0],
		// then the DATINI value, then that same value again if it is the first Timestamp seen.
		// Named matches also advance nextPlaceholder, so list positions count both ? and bracketed
		// matches.
		while (paramMatcher.find()) {
			Object paramValue = null;
			if (StringUtils.isNotEmpty(paramMatcher.group(1))) { // Data em formato DAT1, DAT2 ...
				Integer dataIndex = Integer.valueOf(paramMatcher.group(1));
				// An index with no collected date throws IndexOutOfBoundsException from the list.
				paramValue = parametrosDatas.get(dataIndex.intValue() - 1); // Data começa em 1
			} else if (StringUtils.isNotEmpty(paramMatcher.group(2))) { // Parâmetro nomeado
				String paramName = paramMatcher.group(2);
				paramValue = paramsByName.get(paramName);
				if ((paramValue instanceof Timestamp)) {
					parametrosDatas.add((Timestamp) paramValue);
				}
				nextPlaceholder++;
			} else { // Parâmetro indicado pelo placeholder "?"
				paramValue = paramsByPlaceHolder.get(nextPlaceholder++);
				if ((paramValue instanceof Timestamp)) {
					parametrosDatas.add((Timestamp) paramValue);
				}
			}
			sql.addParameter(paramValue);
			paramMatcher.appendReplacement(sql.getSqlBuf(), "?"); // Appende o SQL com os parâmetros sendo substituídos pelo "placeholder" ?
		}
		paramMatcher.appendTail(sql.getSqlBuf()); // Se tem mais alguma parte restando do SQL
	}

	// Retorna a coleção de remessas EDI para serem consideradas
	private Collection getRemessas(BigDecimal codLayout) throws Exception {
		// Child layouts are the active layouts whose codes lie strictly between codLayout and the
		// next code at the same level of the configured mask; a blank mask parameter is an error.
		String maskEdi = (String) MGECoreParameter.getParameter("mge.mascara.formatadoredi");
		if (StringUtils.getEmptyAsNull(maskEdi) == null) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05587", new BusinessException("Não foi definida a máscara para EDI."));
		}
		int[] mascaraRemessa = BuilderHierarqUtil.buildMascara(maskEdi);
		BigDecimal codLayoutProxNivel = MGEUtils.getProximoNivel(mascaraRemessa, codLayout);
		// When the mask helper returns zero, the upper bound is built by adding 1 to the first
		// masked segment and keeping the remaining digits of codLayout.
		if (codLayoutProxNivel.compareTo(BigDecimal.ZERO) == 0) {
			int[] maskedValue = MGEUtils.getMaskedValue(mascaraRemessa, codLayout);
			String strCodLayout = String.valueOf(maskedValue[0] + 1) + codLayout.toString().substring(mascaraRemessa[0], codLayout.toString().length());
			codLayoutProxNivel = BigDecimalUtil.valueOf(strCodLayout);
		}
		FinderWrapper finderRemessa = new FinderWrapper("FormatadorRemessa", "this.CODIGO > ? AND this.CODIGO < ? AND this.ATIVO = 'S' AND this.MODULO = 'C'", new Object[] { codLayout, codLayoutProxNivel });
		finderRemessa.setOrderBy("this.CODIGO");
		finderRemessa.setMaxResults(-1);
		Collection remessas = this.dwfEntityFacade.findByDynamicFinderAsVO(finderRemessa);
		return remessas;
	}

	/**
	 * Lists the values a caller must supply, keyed by layout code, with -1 for the batch query.
	 * Only layouts whose filter has placeholders or bracketed names get an entry. Column types
	 * come from running each SELECT, plus its GROUP BY, with a false condition appended, so
	 * metadata is read without fetching rows; identical query texts reuse cached metadata.
	 */
	public Map<BigDecimal, Collection<ParametrosEDI>> getParametrosVariaveis(BigDecimal codLayout) throws Exception {
		DynamicVO remessaOrigemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });
		Collection<DynamicVO> remessas = getRemessas(codLayout);
		if (remessas.isEmpty()) {
			remessas.add(remessaOrigemVO);
		}
		String queryGerLote = remessaOrigemVO.asString("CONSULTASQLLOTE");

		Map<BigDecimal, Collection<ParametrosEDI>> parameters = new LinkedHashMap<>();
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			// Verifica quais parâmetros estão na query de gerar arquivo em lote
			if (StringUtils.getEmptyAsNull(queryGerLote) != null) {
				Map<String, String> metadados = new HashMap<>();
				buscaMetadadosQuery(queryGerLote, jdbc, metadados);
				List<ParametrosEDI> parametrosEDI = getParametrosVariaveis(queryGerLote, metadados, new HashSet<String>());
				if (!parametrosEDI.isEmpty()) {
					// Stored under -1, the same key gerarArquivo reads first as MENOS_UM.
					parameters.put(BigDecimal.ONE.negate(), parametrosEDI);
				}
			}
			Map<BigDecimal, Map<String, String>> cache = new HashMap<>();
			Map<String, String> metadados = null;
			// Verifica quais parâmetros estão no filtro do layout
			for (DynamicVO remessaVO : remessas) {
				String strFiltro = StringUtils.getNullAsEmpty(remessaVO.asString("FILTRO"));
				String strQuery = remessaVO.asString("COMSELECT");
				if ((temParametro(strFiltro)) && (StringUtils.getEmptyAsNull(strQuery) != null)) {
					// The false condition is joined with WHERE or AND depending on whether the
					// text contains WHERE anywhere, ignoring case.
					if (strQuery.toUpperCase().indexOf("WHERE") == -1) {
						strQuery = strQuery + " WHERE 1 = 0";
					} else {
						strQuery = strQuery + " AND 1 = 0";
					}
					if (StringUtils.getEmptyAsNull(remessaVO.asString("COMGROUPBY")) != null) {
						if (remessaVO.asString("COMGROUPBY").toUpperCase().indexOf("GROUP BY") == -1) {
							strQuery = strQuery + " GROUP BY ";
						}
						strQuery = strQuery + " " + remessaVO.asString("COMGROUPBY");
					}
					NativeSql sql = null;
					ResultSet rs = null;
					ResultSetMetaData rsMetaData = null;
					try {
						// The cache key is the query text's hash, so layouts sharing the same
						// SELECT and grouping run it only once.
						BigDecimal chave = BigDecimal.valueOf(strQuery.hashCode());
						if (cache.containsKey(chave)) {
							metadados = (Map) cache.get(chave);
						} else {
							sql = new NativeSql(jdbc);
							sql.appendSql(strQuery);
							rs = sql.executeQuery();
							rsMetaData = rs.getMetaData();
							metadados = new HashMap<>();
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
					// A fresh set per layout means duplicate bracketed names are removed only
					// within one filter.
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
		return this.emailEnviado;
	}

	/**
	 * Returns the batch query's column names, or an empty list when none is set; the names come
	 * from a HashMap, so their order is not the query's.
	 */
	public List<String> getColunasQueryLote(BigDecimal codLayout) throws Exception {
		DynamicVO remessaOrigemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "C", codLayout });
		JdbcWrapper jdbc = null;
		List<String> colunas = new ArrayList<>();
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			String queryGerLote = remessaOrigemVO.asString("CONSULTASQLLOTE");
			Map<String, String> metadados = new HashMap<>();
			if (StringUtils.getEmptyAsNull(queryGerLote) != null) {
				buscaMetadadosQuery(queryGerLote, jdbc, metadados);
			}
			for (Map.Entry<String, String> entry : metadados.entrySet()) {
				colunas.add(entry.getKey());
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return colunas;
	}

	/**
	 * Describes a query without fetching rows by wrapping it as a subselect with WHERE 1 = 2. Each
	 * bracketed word parameter becomes NULL, and the matcher is reset after each replacement
	 * because editing the buffer shifts later positions. Results go into the caller's map as
	 * column name to type letter.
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
				m.reset();
			}
			sql.appendSql(buf.toString());
			rs = sql.executeQuery();
			ResultSetMetaData rsMetaData = rs.getMetaData();
			for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
				String type = GeracaoEDIHelper.getType(rsMetaData.getColumnType(i), i, rsMetaData);
				metadados.put(rsMetaData.getColumnName(i), type);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
	}

	// Verifica se há placeholders(?) ou parâmetros nomeados([NOMEPARAMETRO])
	private boolean temParametro(String strFiltro) {
		return (temPlaceholder(strFiltro)) || (temNamedParam(strFiltro));
	}

	/**
	 * Only checks that both brackets occur somewhere, not that they form a pair.
	 */
	private boolean temNamedParam(String strFiltro) {
		return (strFiltro.indexOf("[") > -1) && (strFiltro.indexOf("]") > -1);
	}

	private boolean temPlaceholder(String strFiltro) {
		return strFiltro.indexOf("?") > -1;
	}

	public static String getType(int columnType, int columnIndex, ResultSetMetaData metadata) throws Exception {
		String tipo = null;
		switch (columnType) {
		case 91:
		case 93:
			tipo = "D";
			break;
		case 3:
		case 6:
		case 8:
			tipo = "F";
			break;
		case 2:
			tipo = metadata.getScale(columnIndex) == 0 ? "I" : "F";
			break;
		case 4:
		case 5:
			tipo = "I";
			break;
		default:
			tipo = "S";
		}
		return tipo;
	}

	/**
	 * Parses a filter into parameter descriptions. For a :FIELD: marker before ?, the name lies
	 * between the first and last colon and the operator between marker and ?, with parentheses
	 * dropped; e.g. ":P.VLRNOTA: >= ?" gives name P.VLRNOTA, description "P.VLRNOTA >=" and the
	 * metadata type of column VLRNOTA. The local filtro is cut past each consumed parameter so
	 * later indexOf calls find the next one.
	 */
	private List<ParametrosEDI> getParametrosVariaveis(String filtro, Map<String, String> metadados, Set<String> namedParams) throws Exception {
		List<ParametrosEDI> params = new ArrayList<>();
		Matcher matcher = paramNamePattern.matcher(filtro);
		while (matcher.find()) {
			if (StringUtils.isNotEmpty(matcher.group(1))) { // É placeholder(?)
				try {
					String campo = matcher.group(1);
					String sinal = filtro.substring(filtro.indexOf(campo) + campo.length(), filtro.indexOf("?"));
					sinal = sinal.replace("(", "");
					filtro = filtro.substring(filtro.indexOf("?") + 1);
					String nome = campo.substring(campo.indexOf(":") + 1, campo.lastIndexOf(":"));
					String descricao = nome + " " + sinal.trim();
					String tipo;
					if (nome.indexOf(".") > -1) {
						String nomeCampo = nome.substring(nome.indexOf(".") + 1, nome.length());
						tipo = (String) metadados.get(nomeCampo);
					} else {
						tipo = (String) metadados.get(nome);
					}
					ParametrosEDI param = new ParametrosEDI(nome, descricao, tipo);
					params.add(param);
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04734", new Exception("Erro ao processar parâmetros variáveis. Utilize o assistente de filtro e evite erros.\nErro: " + e.getMessage()));
				}
			} else if (StringUtils.isNotEmpty(matcher.group(2))) { // É parâmetro com nome
				try {
					// For a bracketed name, the operator is the text before it after its last
					// colon, minus one trailing character; e.g. ":P.DTNEG: >= [DATINI]" gives ">="
					// and, from the DAT prefix, type D. INT prefixes give I, NUM give F and
					// anything else S; a name already in namedParams is skipped.
					String campo = matcher.group(2);
					String sinal = "";
					String beforeCampo = filtro.substring(0, filtro.indexOf(campo));
					filtro = filtro.substring(filtro.indexOf(campo) + campo.length(), filtro.length());
					if (beforeCampo.indexOf(":") > -1) { // Procura o sinal de operação, se houver alguma definição
						sinal = beforeCampo.substring(beforeCampo.lastIndexOf(":") + 1, beforeCampo.length() - 1);
						sinal = sinal.replace("(", "");
					}
					String nome = campo.substring(campo.indexOf("[") + 1, campo.indexOf("]")).trim();
					String descricao = nome + " " + sinal.trim();
					if (!namedParams.contains(nome)) { // Valida a existência de parâmetros repetidos
						String tipo = "S";
						if ((nome.startsWith("DAT")) || (nome.startsWith("DTH"))) {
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
	 * Writes each per-line file as an entry named after that file, copying through a 1 KB buffer,
	 * into the given file and replacing its previous content.
	 */
	private void ziparArquivos(File zipFile, ArrayList<File> arquivosPorLinha) throws IOException {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			byte[] buf = new byte[1024];
			for (Iterator ite = arquivosPorLinha.iterator(); ite.hasNext();) {
				File file = (File) ite.next();
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					ZipEntry zipEntry = new ZipEntry(file.getName());
					out.putNextEntry(zipEntry);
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
	 * Substitutes column aliases, evaluates the name expression and adds .txt when the result has
	 * no dot; e.g. REM001 becomes REM001.txt, while REM001.csv is kept.
	 */
	private String avaliaNomeArquivo(String nomeArquivo) throws Exception {
		try {
			nomeArquivo = (String) this.avaliador.avalia(processarColunms(nomeArquivo));
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04735", new Exception("Erro ao calcular a expressão: \"" + nomeArquivo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e)));
		}
		if (nomeArquivo.indexOf(".") == -1) {
			nomeArquivo = nomeArquivo = nomeArquivo + ".txt";
		}
		return nomeArquivo;
	}

	/**
	 * Stores the attachment once, then queues one pending message per address in the
	 * semicolon-separated list, all pointing at the same NUANEXO and allowing 3 send attempts.
	 * When arquivoBytes is given it is attached as remessasEDI.zip; otherwise the file is read and
	 * attached under getNomeArquivo(). A null or zero contaSMTP leaves the account unset.
	 */
	public void enviarArquivoPorEmail(String emails, File file, DynamicVO remessaVO, byte[] arquivoBytes, BigDecimal contaSMTP) throws Exception {
		String msg = "O Arquivo gerado pelo Intercâmbio Eletrônico de Dados (EDI) em " + TimeUtils.getNow("dd/MM/yyyy HH:mm") + " está em anexo.";

		DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
		// The file is read into a single array whose size is cast to int, so files beyond int
		// range are refused.
		if (file.length() > 2147483647L) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04736", new Exception(String.format("Arquivo gerado a partir do layout \"%d - %s\", muito grande para ser anexado.", new Object[] { remessaVO.asBigDecimal("CODIGO"), remessaVO.asString("TITULO") })));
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
		anexoMsgVO.setProperty("NOMEARQUIVO", arquivoBytes == null ? getNomeArquivo() : "remessasEDI.zip");
		anexoMsgVO.setProperty("TIPO", arquivoBytes == null ? "application/pdf" : "application/zip");
		anexoMsgVO.setProperty("ANEXO", buf);
		PersistentLocalEntity anexoEntity = this.dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
		anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();

		for (String email : emails.split(";")) {
			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) this.dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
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
			this.dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
		}
		this.emailEnviado = Boolean.valueOf(true);
	}

	@SuppressWarnings("unused")
	private void enviarArquivoPorEmail(String emails, File file, DynamicVO remessaVO) throws Exception {
		enviarArquivoPorEmail(emails, file, remessaVO, (byte[]) null, null);
	}

	public void enviarPorEmail(String emails, File file, DynamicVO remessaVO, byte[] arquivoBytes) throws Exception {
		enviarArquivoPorEmail(emails, file, remessaVO, arquivoBytes, null);
	}

	/**
	 * Registers the Dados_Disp type from the query's result metadata so the evaluator knows its
	 * columns without a file being generated.
	 */
	public void setQueryAvalidador(String query) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(query);
			ResultSet rs = sql.executeQuery();
			this.avaliador.registryType("Dados_Disp", rs.getMetaData(), true, this.camposCalculados);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The zip name takes precedence whenever it has been set, and it stays set on this instance
	 * for later calls.
	 */
	public String getNomeArquivo() {
		if (StringUtils.getEmptyAsNull(this.nomeArquivoZip) != null) {
			return this.nomeArquivoZip;
		}
		return this.nomeArquivo;
	}

	/**
	 * Replaces each column label in the expression with its alias from mapAliases; before any row
	 * has been read the map is empty and the expression is returned unchanged.
	 */
	private String processarColunms(String expressao) throws Exception {
		StringBuffer sbExpressao = new StringBuffer(expressao);
		for (Map.Entry<String, String> entry : this.mapAliases.entrySet()) {
			StringUtils.replaceString((String) entry.getKey(), (String) entry.getValue(), sbExpressao, true);
		}
		return sbExpressao.toString();
	}

	/**
	 * Location and shape of the _NUMREG field: its 1-based start, the item defining its type and
	 * width, and the layout codes whose lines carry it.
	 */
	private class DadosCampoNumReg {
		int startPos;
		DynamicVO campoVO;
		Set<BigDecimal> utilizaNumeracaoRegistros = new HashSet();

		private DadosCampoNumReg() {
		}
	}

	/**
	 * A generated line paired with its layout code; ordering is plain case-sensitive String
	 * comparison of the lines.
	 */
	private class DataRow implements Comparable<GeracaoEDIHelper.DataRow> {
		private String linha;
		private BigDecimal codEstrutura;

		public DataRow(String linha, BigDecimal codEstrutura) {
			this.linha = linha;
			this.codEstrutura = codEstrutura;
		}

		public int compareTo(GeracaoEDIHelper.DataRow o) {
			return this.linha.compareTo(o.linha);
		}
	}

	@SuppressWarnings("unchecked")
	private String gerarLinha(Collection<DynamicVO> itensRemessa, ResultSet rs) throws Exception {
		// Binds the current row's values so expressions see its columns.
		this.avaliador.instantiateType("Dados_Disp", rs.getMetaData(), rs, this.camposCalculados);
		String strValor = "";
		Object valor = null;
		String campo = null;
		StringBuilder linha = new StringBuilder(256);
		// All-digit expressions of ten or more digits get a Java-style long suffix, e.g.
		// 1234567890 becomes 1234567890L.
		Pattern p = Pattern.compile("^[0-9]{10,}$");
		for (DynamicVO itemRemessaVO : itensRemessa) {
			if (itemRemessaVO.asInt("SEQUENCIA") == -2) { // Processa um registro de auxílio para funções que não retorna valor
				// Ampersands are removed and the text split on semicolons so several helper
				// expressions can share one item.
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");
				if (StringUtils.getEmptyAsNull(campo) != null) {
					for (String expressao : campo.split(";")) {
						try {
							this.avaliador.avalia(processarColunms(expressao));
						} catch (Exception ignore) {
						}
					}
				}
			} else {
				String tipo = StringUtils.getEmptyAsNull(itemRemessaVO.asString("TIPO"));
				// An item without TIPO is allowed only as a filter line.
				if ((tipo == null) && (itemRemessaVO.asInt("SEQUENCIA") != -1)) {
					StringBuffer buf = new StringBuffer();
					buf.append("Há um campo tipo Filtro cuja sequência não é '-1'.");
					buf.append("\nCampo [CODIGO: ").append(itemRemessaVO.asBigDecimal("CODIGO")).append(", SEQUENCIA: ").append(itemRemessaVO.asBigDecimal("SEQUENCIA")).append("]");
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04737", new IllegalStateException(buf.toString()));
				}
				if (itemRemessaVO.asInt("SEQUENCIA") == -1) { // Se foi informado uma "Linha de Filtro", a expressão precisa ser logica
					campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");
					try {
						valor = this.avaliador.avalia(processarColunms(campo.toUpperCase()));
					} catch (Exception e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04738", new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e)));
					}
					if (!(valor instanceof Boolean)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04739", new Exception("O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: " + itemRemessaVO.asBigDecimal("CODIGO")));
					}
					if (!((Boolean) valor).booleanValue()) {
						return null;
					}
				} else {
					campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));
					Matcher m = p.matcher(campo);
					if (m.matches()) {
						campo = campo + "L";
					}
					// FIMLINHATRIMRIGHT removes trailing spaces already written and ends the line
					// with CRLF instead of producing a field.
					if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
						StringUtils.rtrim(linha);
						linha.append("\r\n");
					} else {
						try {
							valor = this.avaliador.avalia(processarColunms(campo.toUpperCase()));
						} catch (Exception e) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04738", new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e)));
						}
						int qtdDecimais = itemRemessaVO.asInt("QTDDEC");
						if (valor == null) {
							strValor = "";
						} else if ((valor instanceof Number)) {
							// Numbers are scaled to QTDDEC places and lose the decimal point; e.g.
							// 12.5 with QTDDEC 2 becomes 12.50 and then 1250.
							strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, 4).toString().replace(".", "");
						} else if ((valor instanceof String)) {
							strValor = preProcessaTexto(valor.toString());
						} else if ((valor instanceof Date)) {
							strValor = this.sdfddMMyyyy.format(valor);
						}
						// Shorter values are padded: types A, C and F with leading zeros, E with
						// trailing spaces, others with leading spaces; e.g. 1250 in a C field of
						// width 6 becomes 001250. Longer values are cut to TAMANHO, except the
						// FIMLINHA field, which is never cut.
						int tamanho = itemRemessaVO.asInt("TAMANHO");
						if (strValor.length() < tamanho) {
							if ("A-C-F".indexOf(tipo) > -1) {
								strValor = StringUtils.padl(strValor, tamanho, '0');
							} else if ("E".equals(tipo)) {
								strValor = StringUtils.padr(strValor, tamanho, ' ');
							} else {
								strValor = StringUtils.padl(strValor, tamanho, ' ');
							}
						} else if ((strValor.length() > tamanho) && (!"FIMLINHA".equals(campo.toUpperCase()))) {
							strValor = strValor.substring(0, tamanho);
						}
						linha.append(strValor);
					}
				}
			}
		}
		return linha.toString();
	}

	/**
	 * Takes the current time once: every date variable gets the same ddMMyyyy text, HORAATUAL gets
	 * HHmmss, MESATUAL and ANOATUAL get the month and year, and FIMLINHA gets CRLF. Because the
	 * constructor calls this, the values are fixed when the helper is created.
	 */
	public VariaveisFormulaEDI getVariaveis() throws Exception {
		VariaveisFormulaEDI variaveis = new VariaveisFormulaEDI();
		Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());

		variaveis.HORAATUAL = this.sdfHHmmss.format(dataHoraAtual);
		variaveis.DATE = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.MESATUAL = this.sdfMM.format(dataHoraAtual);
		variaveis.ANOATUAL = this.sdfYYYY.format(dataHoraAtual);
		variaveis.DATAATUALPADRAO = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATAVENCIMENTO = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATANEGOCIAÇÃO = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATAMOVIMENTO = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.FIMLINHA = "\r\n";
		variaveis.DATAATUAL = this.sdfddMMyyyy.format(dataHoraAtual);
		return variaveis;
	}

	/**
	 * Strips the slashes from text shaped as two digits, two digits and then two or four digits,
	 * e.g. 12/34/56 becomes 123456; any other text is returned as is.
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
	 * Public fields exposed to formulas as plain variables; FIMLINHATRIMRIGHT and _NUMREG stay
	 * null here, since gerarLinha handles the former by name and _NUMREG is set for each row.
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
			return this.nome;
		}

		public String getDescricao() {
			return this.descricao;
		}

		public String getTipo() {
			return this.tipo;
		}

		public String toString() {
			return "[" + this.nome + ":" + this.descricao + "]";
		}

	}

	/**
	 * Assembles the runnable query from the SELECT text, the translated filter joined by WHERE or
	 * AND, then GROUP BY, HAVING and ORDER BY parts, each keyword added only when the stored text
	 * lacks it. Finally :DATn becomes __DATn for addParameters and every other colon is removed,
	 * so ":P.VLRNOTA: >= ?" becomes "P.VLRNOTA >= ?".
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
	 * Turns the stored filter into SQL: .E./.e. and .OU./.ou. become AND and OR, 'SIM' and 'NAO'
	 * become 'S' and 'N', line breaks become spaces, and one leading and one trailing AND or OR
	 * are dropped; e.g. "AND X = 1 .E." becomes "X = 1".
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
}
