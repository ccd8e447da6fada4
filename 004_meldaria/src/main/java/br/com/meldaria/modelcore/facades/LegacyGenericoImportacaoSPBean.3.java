package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.model.legacygenerico.Coluna;
import br.com.meldaria.modelcore.model.legacygenerico.Tabela;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class LegacyGenericoImportacaoSPBean extends BaseSPBean implements SessionBean {
	/**
	 * These counters and flags are static, so every instance and call in the JVM shares them, and
	 * nothing in this method resets them.
	 */
	private static int numLinhasErro = 0;
	private static int qtdRegistros = 0;
	private static Boolean isErroCsvVazio = false;
	private static Boolean isErro = false;
	private static Boolean isCanceled = false;
	private static Boolean resultado = true;
	private static Boolean verServico = false;
	private static BigDecimal codlil;


	/**
	 * Função para importar o CSV
	 */
	private void importaCSV(String nomeArquivo, InputStream conteudoArquivo, BigDecimal codUsu, Boolean isLogFinal, Boolean isZIP, Boolean isAtualizar, Boolean isRegras) throws Exception {

		Tabela tabelaDeImportacao = buscarTabelaJSON(nomeArquivo);
		setProgressMsg("Importando o template " + nomeArquivo);

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		String line = "";
		String cvsSplitBy = "(;)";

		Map<Integer, String> columnNames = new HashMap<>();
		Map<Integer, String> columnTypes = new HashMap<>();

		String[] HEADER = {};
		int rownumber = 0;

		try {
			BufferedReader br1 = new BufferedReader(
					new InputStreamReader(conteudoArquivo, "UTF8"));

			hnd = JapeSession.open();
			// Timeout is disabled because a single file can hold many rows.
			hnd.setCanTimeout(false);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			if (tabelaDeImportacao == null) {

				tabelaDeImportacao = new Tabela();
				// The table name comes from the file name: "tgfpar.csv" gives "TGFPAR". Only a
				// lowercase ".csv" is removed.
				tabelaDeImportacao.setNome(nomeArquivo.replace(".csv", "").toUpperCase());
				tabelaDeImportacao.setDynamicName(getInstancia(jdbcWrapper, tabelaDeImportacao.getNome()));
			}

			JapeWrapper dao = JapeFactory.dao(tabelaDeImportacao.getDynamicName());

			// The header line is split by hand, not by commons-csv. The -1 limit keeps trailing
			// empty names, so "A;B;" yields three columns. Quotes in the header are not
			// interpreted.
			if ((line = br1.readLine()) != null) {
				// use semicolon as separator
				String[] columns = line.split(cvsSplitBy, -1);
				HEADER = new String[columns.length];

				Integer columnPos = 0;

				for (String column : columns) {
					String nomeColuna = column.trim().toUpperCase();

					// columnNames keeps the prefixed name, such as CPL_CODCIDENTREGA. Only the
					// type lookup below uses the name with its first four characters removed,
					// against TGFCPL, TGFNTA or TGFTAB.
					columnNames.put(columnPos, nomeColuna);
					HEADER[columnPos] = nomeColuna;
					// External ids and UF are always read as text, even when the table types them
					// otherwise. UF is resolved to a numeric code later for Cidades.
					if (nomeColuna.startsWith("ID_EXTERNO_") || nomeColuna.startsWith("CPL_ID_EXTERNO_") || "UF".equalsIgnoreCase(nomeColuna) || "AD_IDEXTERNO".equalsIgnoreCase(nomeColuna)) {
						columnTypes.put(columnPos, "TEXTO");
					} else {
						String tabela = tabelaDeImportacao.getNome();
						if (nomeColuna.startsWith("CPL_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = "TGFCPL";
						} else if (nomeColuna.startsWith("NTA_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = "TGFNTA";
						} else if (nomeColuna.startsWith("TAB_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = "TGFTAB";
						}

						String tipoCampo = getTipoCampo(jdbcWrapper, nomeColuna, tabela);

						// A column with no type gets no entry here, so in the row loop it maps to
						// "" and is never set on the vo.
						if (tipoCampo != null) {
							columnTypes.put(columnPos, tipoCampo);
						}
					}

					columnPos++;
				}

			}

			// The same reader continues after the header, and withHeader(HEADER) maps the columns
			// by name. An empty file leaves HEADER empty and produces no records.
			Iterable<CSVRecord> records = CSVFormat.DEFAULT
					.withDelimiter(';')
					.withHeader(HEADER)
					.parse(br1);

			for (CSVRecord record : records) {
				// This is checked once per record. A CancelProcessException is handled below.
				BackgroundProcess.getInstance().isCanceledProcess();

				// This runs before rownumber is updated, so it reports the previous record's
				// number every 1000 records.
				if (rownumber % 1000 == 0 && rownumber > 0) {
					setProgressMsg(rownumber + " registros processados");
				}
				// commons-csv numbers records from 1, and the header line was already read by
				// hand, so record 1 is the second file line. Logs pass rownumber + 1, so record 1
				// is reported as line 2.
				rownumber = (int) record.getRecordNumber();

				// This only fires on the first record. The whole file is abandoned, and an empty
				// file never reaches this check.
				if (tabelaDeImportacao.getDynamicName() == null) {
					gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "instância do arquivo "+ nomeArquivo+" não existe no sistema");
					isErro = true;
					return;
				}

				DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(tabelaDeImportacao.getDynamicName());
				vo.setAceptTransientProperties(true);
				DynamicVO voCPL = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ComplementoParc");
				voCPL.setAceptTransientProperties(true);
				DynamicVO voTAB = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TabelaPreco");
				voTAB.setAceptTransientProperties(true);

				verServico = false;
				if ("Produtos".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
					verServico = true;
				}

				if (record.isConsistent()) {
					try {
						// The choice is made per row from USOPROD ("S" means Servico, otherwise
						// Produto). It also replaces dao and the table's dynamic name, which later
						// rows keep. If the header has no USOPROD, the empty catch keeps the
						// previous vo and dao.
						if (verServico) {
							if ("S".equalsIgnoreCase(record.get("USOPROD"))) {
								vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Servico");
								vo.setAceptTransientProperties(true);
								dao = JapeFactory.dao("Servico");
								tabelaDeImportacao.setDynamicName("Servico");
							} else {
								vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Produto");
								vo.setAceptTransientProperties(true);
								dao = JapeFactory.dao("Produto");
								tabelaDeImportacao.setDynamicName("Produto");
							}

						}
					} catch (Exception e) {
					}
					String nomeCampoData = null;
					String valorCampoData = null;
					try {
						for (Map.Entry<Integer, String> columnName : columnNames.entrySet()) {
							String column = record.get(columnName.getValue());

							column = column.trim();

							String columnType = StringUtils.getNullAsEmpty(columnTypes.get(columnName.getKey()));
							if ("NUMERO".equalsIgnoreCase(columnType)) {
								vo.setProperty(columnNames.get(columnName.getKey()), getValidNumber(StringUtils.getNullAsEmpty(column).trim()));
							} else if ("TEXTO".equalsIgnoreCase(columnType)) {
								vo.setProperty(columnNames.get(columnName.getKey()), StringUtils.getNullAsEmpty(column).trim());
							} else if ("DATA".equalsIgnoreCase(columnType)) {
								// nomeCampoData holds the most recent date column, which is the
								// one whose parse failed when ParseException is thrown. An empty
								// date is left unset.
								nomeCampoData = columnNames.get(columnName.getKey());
								valorCampoData = StringUtils.getNullAsEmpty(column).trim();
								if (!valorCampoData.isEmpty()) {
									vo.setProperty(nomeCampoData, getValidTimestamp(valorCampoData));
								}
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();

						Coluna coluna = existeCampoJSON(tabelaDeImportacao, nomeCampoData);
						// The row is only rejected when the column is known in the JSON or its
						// value was non-empty. Otherwise the row goes on with the columns set
						// before the failure.
						if (coluna != null || valorCampoData != null && !valorCampoData.isEmpty()) {
							String nomeColuna = coluna != null ? coluna.getNome() : nomeCampoData;
							gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, pois o campo " + nomeColuna + " foi preenchido incorretamente. (Formato esperado: 31/12/2021 23:59:59)");
							numLinhasErro++;
							// Without isLogFinal the first bad row stops the whole file with
							// resultado = false. With it, the row is counted and skipped.
							if (!isLogFinal) {
								resultado = false;
								return;
							}
							continue;
						}
					}

					try {
						if ("Cidades".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							// UF may be a number or a text code. "35" is used as is. Text is
							// looked up in UnidadeFederativa and replaced by CODUF, and if it is
							// not found the text stays.
							BigDecimal codUF = getValidNumber(vo.asString("UF"));
							if (codUF == null) {
								FinderWrapper finderUf = new FinderWrapper("UnidadeFederativa", "this.UF = ?", new Object[]{vo.asString("UF")});
								Collection<DynamicVO> ufs = dwfEntityFacade.findByDynamicFinderAsVO(finderUf);
								if (!ufs.isEmpty()) {
									DynamicVO ufVO = ufs.iterator().next();
									vo.setProperty("UF", ufVO.asBigDecimal("CODUF"));
								}
							} else {
								vo.setProperty("UF", codUF);
							}

						} else if ("Vendedores, representantes e compradores".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Empresa", "CODEMP", null);

						} else if ("Empresas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Cidade", "CODCID", null);
							setIDMeldaria(vo, "Bairro", "CODBAI", null);
							setIDMeldaria(vo, "Endereco", "CODEND", null);

							if (vo.asBigDecimal("CODEMP") == null) {
								//Sem CODEMP no arquivo: reaproveita o da empresa com o mesmo AD_IDEXTERNO ou gera um novo código
								DynamicVO empresa = dao.findOne("AD_IDEXTERNO = ?", vo.asString("AD_IDEXTERNO"));
								if (empresa == null) {
									//Cria o maior codigo sequencial da tabela e soma 1
									NativeSql sql = new NativeSql(jdbcWrapper);
									sql.appendSql("SELECT MAX(CODEMP) AS ULTIMOCODEMP FROM TSIEMP");
									ResultSet result = sql.executeQuery();
									// The aggregate always returns one row. getInt yields 0 for a
									// NULL max, so an empty TSIEMP gives CODEMP 1. A max of 12
									// gives 13.
									if (result.next()) {
										Integer ultimoCodEmp = result.getInt("ULTIMOCODEMP");
										vo.setProperty("CODEMP", new BigDecimal(ultimoCodEmp + 1));
									}
								} else {
									vo.setProperty("CODEMP", empresa.asBigDecimal("CODEMP"));
								}
							}

						} else if ("Empresas do financeiro".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Empresa", "CODEMP", null);

						} else if ("Contatos de parceiros".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Cidade", "CODCID", null);
							setIDMeldaria(vo, "Bairro", "CODBAI", null);
							setIDMeldaria(vo, "Endereco", "CODEND", null);
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);

						} else if ("Parceiros".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Cidade", "CODCID", null);
							setIDMeldaria(vo, "Bairro", "CODBAI", null);
							setIDMeldaria(vo, "Endereco", "CODEND", null);

							if (vo.asTimestamp("DTCAD") == null) {
								vo.setProperty("DTCAD", TimeUtils.getNow());
							}
							if (vo.asTimestamp("DTALTER") == null) {
								vo.setProperty("DTALTER", TimeUtils.getNow());
							}

							buildVOTable("CPL_", vo, voCPL, columnNames, columnTypes);

							setIDMeldaria(voCPL, "Cidade", "CODCIDENTREGA", "CODCID");
							setIDMeldaria(voCPL, "Bairro", "CODBAIENTREGA", "CODBAI");
							setIDMeldaria(voCPL, "Endereco", "CODENDENTREGA", "CODEND");

						} else if ("Produtos".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "GrupoProduto", "CODGRUPOPROD", null);

						} else if ("Tabela de preços".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							// NTA_ columns are written onto vo itself, while TAB_ columns go to
							// voTAB.
							buildVOTable("NTA_", vo, vo, columnNames, columnTypes);
							buildVOTable("TAB_", vo, voTAB, columnNames, columnTypes);

							if (voTAB.asTimestamp("DTALTER") == null) {
								voTAB.setProperty("DTALTER", TimeUtils.getNow());
							}

							// The price table row gets the same AD_IDEXTERNO as the NTA_ row, so
							// both carry one external id.
							if (vo.asString("AD_IDEXTERNO") != null) {
								voTAB.setProperty("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"));
							}

						} else if ("Preços por produto".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "TabelaPreco", "NUTAB", null);
							setIDMeldaria(vo, "Produto", "CODPROD", null);

						} else if ("Descontos promocionais".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);
							setIDMeldaria(vo, "Produto", "CODPROD", null);

							if (vo.asString("GRUPODESCPARC") == null || vo.asString("GRUPODESCPARC").isEmpty()) {
								vo.setProperty("GRUPODESCPARC", "***************");
							}

							if (vo.asString("GRUPODESCPROD") == null || vo.asString("GRUPODESCPROD").isEmpty()) {
								vo.setProperty("GRUPODESCPROD", "***************");
							}

						} else if ("Descontos por quantidade".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Desconto", "NUPROMOCAO", null);

						} else if ("Centros de resultados".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);
							setIDMeldaria(vo, "NomeTabelasPreco", "CODTAB", null);
							setIDMeldaria(vo, "Usuario", "CODUSURESP", "CODUSU");

						} else if ("Tipos de negociação".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							if (vo.asTimestamp("DHALTER") == null) {
								vo.setProperty("DHALTER", TimeUtils.getNow());
							}

						} else if ("Unidades alternativas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Produto", "CODPROD", null);

						} else if ("Itens de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "CabecalhoNota", "NUNOTA", null);
							setIDMeldaria(vo, "Produto", "CODPROD", null);

						} else if ("Cabeçalhos de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);
							setIDMeldaria(vo, "TipoNegociacao", "CODTIPVENDA", null);
							setIDMeldaria(vo, "Empresa", "CODEMP", null);

						} else if ("Impostos de itens de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "CabecalhoNota", "NUNOTA", null);
							setIDMeldaria(vo, "ItemNota", "SEQUENCIA", null);

						} else if ("Movimentações financeiras".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);
							setIDMeldaria(vo, "Natureza", "CODNAT", null);
							setIDMeldaria(vo, "Empresa", "CODEMP", null);

						}
					} catch (Exception e) {
						// The message is taken from the exception or from at most two levels of
						// cause.
						String mensagem = e.getMessage();
						if (mensagem != null && mensagem.contains("AD_IDEXTERNO")) {
							gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, erro: Parametro \"AD_IDEXTERNO\" invalido na tabela importada ou na tabela ligação");
						} else if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
							gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, erro: " + mensagem);
						}

						numLinhasErro++;
						if (!isLogFinal) {
							resultado = false;
							return;
						}
						e.printStackTrace();
						continue;
					}

					DynamicVO entitySearch = null;
					try {
						// Each template has its own key for finding an existing record. Otherwise
						// AD_IDEXTERNO is used when the header has it. With neither, entitySearch
						// is null and the row is always inserted.
						entitySearch = "Unidades".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODVOL = ?", vo.asString("CODVOL"))
								: "Bancos".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODBCO = ?", vo.asBigDecimal("CODBCO"))
								: "Agências bancárias".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODBCO = ? AND CODAGE = ?", vo.asBigDecimal("CODBCO"), vo.asString("CODAGE"))
								: "Tipos de títulos".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODTIPTIT = ?", vo.asBigDecimal("CODTIPTIT"))
								: "Empresas do financeiro".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODEMP = ?", vo.asBigDecimal("CODEMP"))
								: "Contas bancárias".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODCTABCOINT = ?", vo.asBigDecimal("CODCTABCOINT"))
								: "Preços por produto".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODPROD = ? AND NUTAB = ?", vo.asBigDecimal("CODPROD"), vo.asBigDecimal("NUTAB"))
								: columnNames.containsValue("AD_IDEXTERNO") ? dao.findOne("AD_IDEXTERNO = ?", vo.asString("AD_IDEXTERNO"))
								: null;
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
						}

						gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, erro: " + mensagem);
						numLinhasErro++;
						if (!isLogFinal) {
							resultado = false;
							return;
						}
						e.printStackTrace();
						continue;
					}

					Tabela tabelaPersistencia = tabelaDeImportacao;
					DynamicVO entity = entitySearch;
					final int rowNumberCache = rownumber;
					// The insert and update calls append any failure here, and a non-empty text is
					// logged for this row.
					StringBuilder mensagemErroPersistencia = new StringBuilder();

					if (entity == null) {
						if (isRegras){
							inserirRegistroComListener(hnd, dwfEntityFacade, tabelaPersistencia, vo, voCPL, voTAB, nomeArquivo, rowNumberCache, mensagemErroPersistencia, dao, isLogFinal, codUsu);
						} else {
							inserirRegistroSemListener(jdbcWrapper, vo, tabelaPersistencia, nomeArquivo, rowNumberCache, mensagemErroPersistencia, isLogFinal, dao);
						}

						if (!mensagemErroPersistencia.toString().isEmpty()) {
							gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", mensagemErroPersistencia.toString());
						}
					} else {
						// An existing record is only updated when isAtualizar is set. Otherwise it
						// is logged as INFO and counted in numLinhasErro, but the file continues.
						if (isAtualizar) {
							if (isRegras) {
								atualizarRegistroComListener(hnd, dwfEntityFacade, tabelaPersistencia, vo, voCPL, voTAB, nomeArquivo, rowNumberCache, mensagemErroPersistencia, dao, isLogFinal, columnNames, columnTypes, entity, codUsu);

							} else {
								atualizarRegistroSemListener(jdbcWrapper, vo,tabelaPersistencia, nomeArquivo, rowNumberCache, mensagemErroPersistencia, isLogFinal);
							}
							if (!mensagemErroPersistencia.toString().isEmpty()) {
								gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", mensagemErroPersistencia.toString());
							}
						} else {
							gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO", "não foi inserida, pois registro já existe.");
							numLinhasErro++;
						}
					}

				} else {
					// The record's field count differs from the header. Without isLogFinal this
					// stops the file.
					gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, pois o registro não tem o mesmo número de campos que o mapeamento de cabeçalho.");
					numLinhasErro++;
					if (!isLogFinal) {
						resultado = false;
						return;
					}
				}
			}

		} catch (FileNotFoundException fe) {
			gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", "O arquivo: '" + nomeArquivo + "', não foi encontrado - " + fe.getMessage());
			isErro = true;
			fe.printStackTrace();
			return;
		} catch (ObjectNotFoundException e) {
			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "O arquivo: '" + nomeArquivo + "', não foi encontrado - " + e.getMessage());
			isErro = true;
			e.printStackTrace();
			return;
		} catch (CancelProcessException e) {
			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "INFO", "Operação Cancelada pelo Usuário");
			isCanceled = true;
			e.printStackTrace();
			// For ZIP imports the cancel propagates to the caller. A single file ends here.
			if (isZIP) {
				throw e;
			}
			return;
		} catch (Exception e) {
			String mensagem = e.getMessage();
			if (mensagem == null && e.getCause() != null) {
				mensagem = e.getCause().getMessage();
				if (mensagem == null && e.getCause().getCause() != null) {
					mensagem = e.getCause().getCause().getMessage();
				}
			}

			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "Erro interno - " + mensagem);
			isErro = true;
			e.printStackTrace();
			return;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);

			// After the loop, rownumber is the last record number, which is the count of data
			// records read.
			qtdRegistros += rownumber;
			// 0 or 1 record uses the singular message.
			setProgressMsg(rownumber + (rownumber > 1 ? " registros processados" : " registro processado"));
			setProgressMsg("Importação do template " + nomeArquivo + " finalizada");
			// ZIP imports skip the empty-file check and the per-file result here.
			if (!isZIP) {
				// Both conditions together mean qtdRegistros == 0 and numLinhasErro == 0, so with
				// 0 records read and 0 errors the empty-file error is logged. These totals are
				// static and add up over every call, so a later empty file is only flagged if
				// nothing was counted before it.
				if (qtdRegistros - numLinhasErro == 0 && numLinhasErro == 0) {
					isErroCsvVazio = true;
					gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", "Nenhum registro importado, favor verificar conteúdo do arquivo.");
				}
				resultadoImportacao(nomeArquivo, isLogFinal);
			}
		}
	}

}
