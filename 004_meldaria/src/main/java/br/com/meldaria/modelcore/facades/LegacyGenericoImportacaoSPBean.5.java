package br.com.meldaria.modelcore.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.model.legacygenerico.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.ejb.SessionBean;

public class LegacyGenericoImportacaoSPBean extends BaseSPBean implements SessionBean {

	
	private static int numLinhasErro = 0;
	private static int qtdRegistros = 0;
	private static int qtdRegistrosIteracaoAnterior = 0;
	private static int qtdLinhasErroIteracaoAnterior = 0;
	private static Boolean isErroCsvVazio = false;
	private static Boolean isErro = false;
	private static Boolean isCanceled = false;
	private static Boolean resultado = true;
	private static BigDecimal codlil;
	private static StringBuilder msgProgresso = new StringBuilder();
	private static List<String> demaisTabelas = new ArrayList<String>();

	private void setPropertySession(Tabela tabelaPersistencia, BigDecimal codUsu) throws Exception {

		// Pegando usuário
		DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });

		// Configurando sessão
		StringBuffer authID = new StringBuffer();

		authID.append(System.currentTimeMillis()).append(':').append(usuarioVO.asBigDecimal("CODUSU")) // codigo do usuario logado
				.append(':').append(hashCode());
		AuthenticationInfo authInfo = new AuthenticationInfo(usuarioVO.asString("NOMEUSU"), // nome do usuario logado
				usuarioVO.asBigDecimalOrZero("CODUSU"), usuarioVO.asBigDecimalOrZero("CODGRUPO"), new Integer(authID.toString().hashCode()));
		authInfo.makeCurrent();
		ServiceContext sctx = new ServiceContext(null);
		sctx.setAutentication(authInfo);
		sctx.makeCurrent();
		SPBeanUtils.setupContext(sctx);

		JapeSessionContext.putProperty("usuario_logado", codUsu);

		if ("Tipos de negociação".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("TipoNegociacao.parcelas.prazoEntrada", "0");
			JapeSession.putProperty("TipoNegociacao.parcelas.prazoParcelas", "30");
			JapeSession.putProperty("TipoNegociacao.parcelas.qtdParcelas", "2");
		} else if ("Impostos de itens de notas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("validar.modificacao.nota.imposto.item", "true");
		} else if ("Produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("save.metro.cubibo.menor.calculado", "true");
		}

	}

	private String montaInsertNativo(DynamicVO modeloVO, String nomeTabela) throws Exception {

		String insert = new String("INSERT INTO " + nomeTabela + "(:NOME_COLUNA) VALUES(:VALORES)");
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();

		Iterator<VOProperty> iterator = modeloVO.iterator();
		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			if (property.getValue() != null && (!property.getValue().toString().isEmpty()) && (!property.getName().contains("ID_EXTERNO_"))
					&& !property.getName().startsWith("CPL_") && !property.getName().startsWith("TAB_")) {
				if (property.getName().startsWith("NTA_")) {
					columns.append(property.getName().substring(4) + ",");
				} else {
					columns.append(property.getName() + ",");
				}

				if (property.getValue() instanceof BigDecimal) {
					values.append(((BigDecimal) property.getValue()).intValue() + ",");
				} else if (property.getValue() instanceof String) {
					values.append("'" + ((String) property.getValue()).replace("'", "''") + "',");
				} else if (property.getValue() instanceof Timestamp) {
					String sData = new SimpleDateFormat("dd/MM/yyyy").format((Timestamp) property.getValue());
					values.append((isOracleDb() ? ("TO_DATE('" + sData + "','DD/MM/YYYY')") : ("CONVERT(DATE,'" + sData + "', 103)")) + ",");
				}
			}
		}

		if (!columns.toString().isEmpty() && !values.toString().isEmpty()) {
			insert = insert.replace(":NOME_COLUNA", columns.replace(columns.length() - 1, columns.length(), "")).replace(":VALORES",
					values.replace(values.length() - 1, values.length(), ""));
		} else {
			return null;
		}

		return insert;

	}

	private String montaUpdateNativo(DynamicVO modeloVO, Tabela tabelaPersistencia) throws Exception {

		String where = "";

		if ("Unidades".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODVOL = '" + String.valueOf(modeloVO.asString("CODVOL")).replace("'", "''") + "'";
		} else if ("Bancos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODBCO = " + modeloVO.asBigDecimal("CODBCO");
		} else if ("Agências bancárias".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODBCO = " + modeloVO.asBigDecimal("CODBCO") + " AND CODAGE = '"
					+ String.valueOf(modeloVO.asString("CODAGE")).replace("'", "''") + "'";
		} else if ("Tipos de títulos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODTIPTIT = " + modeloVO.asBigDecimal("CODTIPTIT");
		} else if ("Empresas do financeiro".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODEMP = " + modeloVO.asBigDecimal("CODEMP");
		} else if ("Contas bancárias".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODCTABCOINT = " + modeloVO.asBigDecimal("CODCTABCOINT");
		} else if ("Preços por produto".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODPROD = " + modeloVO.asBigDecimal("CODPROD") + " AND NUTAB = " + modeloVO.asBigDecimal("NUTAB");
		} else {
			where = "AD_IDEXTERNO = '" + String.valueOf(modeloVO.asString("AD_IDEXTERNO")).replace("'", "''") + "'";
		}

		String update = new String("UPDATE " + tabelaPersistencia.getNome() + " SET :MUDANCA WHERE " + where);
		StringBuilder changes = new StringBuilder();

		Iterator<VOProperty> iterator = modeloVO.iterator();
		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			if (property.getValue() != null && (!property.getValue().toString().isEmpty()) && (!property.getName().contains("ID_EXTERNO_"))
					&& !property.getName().startsWith("CPL_") && !property.getName().startsWith("TAB_")) {
				if (property.getName().startsWith("NTA_")) {
					changes.append(property.getName().substring(4) + " = ");
				} else {
					changes.append(property.getName() + " = ");
				}

				if (property.getValue() instanceof BigDecimal) {
					changes.append(((BigDecimal) property.getValue()).intValue() + ",");
				} else if (property.getValue() instanceof String) {
					changes.append("'" + ((String) property.getValue()).replace("'", "''") + "',");
				} else if (property.getValue() instanceof Timestamp) {
					String sData = new SimpleDateFormat("dd/MM/yyyy").format((Timestamp) property.getValue());
					changes.append((isOracleDb() ? ("TO_DATE('" + sData + "','DD/MM/YYYY')") : ("CONVERT(DATE,'" + sData + "', 103)")) + ",");
				}
			}
		}

		if (!changes.toString().isEmpty()) {
			update = update.replace(":MUDANCA", changes.replace(changes.length() - 1, changes.length(), ""));
		} else {
			return null;
		}

		return update;

	}

	private String getInstancia(JdbcWrapper jdbcWrapper, String nomeTabela) throws Exception {

		String result = null;

		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql(" SELECT NOMEINSTANCIA FROM TDDINS\r\n" + "	WHERE NOMETAB = '" + nomeTabela.toUpperCase() + "'\r\n"
				+ "	AND NUINSTANCIA = (SELECT MIN(NUINSTANCIA) FROM TDDINS\r\n" + "	WHERE NOMETAB = '" + nomeTabela.toUpperCase() + "')");
		ResultSet resultSet = sql.executeQuery();

		if (resultSet != null) {
			while (resultSet.next()) {
				result = resultSet.getString("NOMEINSTANCIA");
			}
		}

		return result;

	}

	private void buildVOTable(String prefixo, DynamicVO voAntigo, DynamicVO voNovo, Map<Integer, String> columnNames,
			Map<Integer, String> columnTypes) {
		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String nomeColuna = column.getValue();

			if (column.getValue().startsWith(prefixo)) {
				nomeColuna = nomeColuna.substring(prefixo.length());
			}

			String tipo = columnTypes.get(column.getKey());

			try {
				if ("NUMERO".equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asBigDecimal(column.getValue()));
				} else if ("TEXTO".equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asString(column.getValue()));
				} else if ("DATA".equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asTimestamp(column.getValue()));
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

		}
	}

	private void buildVOtoUpdateVO(DynamicVO voAntigo, FluidUpdateVO updateVO, Map<Integer, String> columnNames, Map<Integer, String> columnTypes) {

		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String nomeColuna = column.getValue();
			String tipo = columnTypes.get(column.getKey());

			if (nomeColuna.startsWith("ID_EXTERNO_")) {
				nomeColuna = nomeColuna.substring(11);
				tipo = "NUMERO";
			}

			try {
				if (nomeColuna.startsWith("CPL_") || nomeColuna.startsWith("TAB_")) {
					continue;
				}

				if (nomeColuna.startsWith("NTA_")) {
					nomeColuna = nomeColuna.substring(4);
				}

				if ("NUMERO".equalsIgnoreCase(tipo)) {
					updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
				} else if ("TEXTO".equalsIgnoreCase(tipo)) {
					if ("UF".equalsIgnoreCase(nomeColuna)) {
						updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
						continue;
					}
					updateVO.set(nomeColuna, voAntigo.asString(nomeColuna));
				} else if ("DATA".equalsIgnoreCase(tipo)) {
					updateVO.set(nomeColuna, voAntigo.asTimestamp(nomeColuna));
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

		}
	}

	private void buildVOtoUpdateVOPrefix(String prefixo, DynamicVO voAntigo, FluidUpdateVO updateVO, Map<Integer, String> columnNames,
			Map<Integer, String> columnTypes) {

		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String nomeColuna = column.getValue();
			String tipo = columnTypes.get(column.getKey());

			try {
				if (nomeColuna.startsWith(prefixo)) {
					if (nomeColuna.startsWith(prefixo + "ID_EXTERNO_")) {
						nomeColuna = nomeColuna.substring(prefixo.length() + "ID_EXTERNO_".length());
						tipo = "NUMERO";
					} else if (nomeColuna.startsWith(prefixo)) {
						nomeColuna = nomeColuna.substring(prefixo.length());
					}

					if ("NUMERO".equalsIgnoreCase(tipo)) {
						updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
					} else if ("TEXTO".equalsIgnoreCase(tipo)) {
						if ("UF".equalsIgnoreCase(nomeColuna)) {
							updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
							continue;
						}
						updateVO.set(nomeColuna, voAntigo.asString(nomeColuna));
					} else if ("DATA".equalsIgnoreCase(tipo)) {
						updateVO.set(nomeColuna, voAntigo.asTimestamp(nomeColuna));
					}

				}
			} catch (Exception e) {
				e.getStackTrace();
			}

		}

	}

	private void importaZIP(String nomeArquivo, InputStream conteudoArquivo, BigDecimal codUsu, Boolean isLogFinal, Boolean isAtualizar,
			Boolean isRegras) throws Exception {

		HashMap<String, File> mapFiles = converteZipParaMap(conteudoArquivo);
		// Executando tabelas com importação padrão da engine
		executaTabelasComPadraoLegacy(mapFiles, codUsu, isLogFinal, isAtualizar, isRegras);

		// Separando tabelas sem padrão de importação em duas listas para executar os CSVs na ordem correta
		List<String> sequenciaOrdenada = new ArrayList<String>();
		List<String> sequenciaFinal = new ArrayList<String>();
		dividirOrdenacao(mapFiles, sequenciaOrdenada, sequenciaFinal);
		// Demais tabelas sem padrão de importação, na ordem do número do arquivo
		executaTabelasSemPadraoLegacy(mapFiles, sequenciaOrdenada, codUsu, isLogFinal, isAtualizar, isRegras, true);
		// Demais tabelas sem padrão de importação
		executaTabelasSemPadraoLegacy(mapFiles, sequenciaFinal, codUsu, isLogFinal, isAtualizar, isRegras, false);

		if ((qtdRegistros - numLinhasErro) == 0 && numLinhasErro == 0) {
			isErroCsvVazio = true;
			gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", "Nenhum registro importado, favor verificar conteúdo do arquivo.");
		}

		resultadoImportacao(nomeArquivo, isLogFinal);
	}

	/*
	 * Separa os CSVs do ZIP sem padrão de importação: os numerados ("N-nome.csv") de tabelas conhecidas vão em ordem
	 * numérica para sequenciaOrdenada, os demais vão para sequenciaFinal
	 */
	private void dividirOrdenacao(HashMap<String, File> mapFiles, List<String> sequenciaOrdenada, List<String> sequenciaFinal) throws Exception {

		SortedMap<Integer, String> mapOrdenacao = new TreeMap<Integer, String>();

		for (String nomeArquivo : mapFiles.keySet()) {

			if (nomeArquivo.endsWith(".csv")) {
				Tabela tabela = buscarTabelaJSON(nomeArquivo);

				if (nomeArquivo.contains("-")) {
					String numeroEmTexto = nomeArquivo.split("-", 2)[0].trim();
					String nomeCSVSemNumero = nomeArquivo.split("-", 2)[1].trim();
					tabela = buscarTabelaJSON(nomeCSVSemNumero);

					if (tabela == null) {
						try {
							Integer numero = Integer.parseInt(numeroEmTexto);

							// Só entram na ordenação as tabelas conhecidas; as demais vão para o final
							if (demaisTabelas.contains(nomeCSVSemNumero.replace(".csv", "").toUpperCase()))
								mapOrdenacao.put(numero, nomeArquivo);
							else
								sequenciaFinal.add(nomeArquivo);
						} catch (Exception e) {
							sequenciaFinal.add(nomeArquivo);
						}
					}
				} else {
					if (tabela == null)
						sequenciaFinal.add(nomeArquivo);
				}
			}
		}

		if (!mapOrdenacao.isEmpty()) {
			for (Map.Entry<Integer, String> ordem : mapOrdenacao.entrySet())
				sequenciaOrdenada.add(ordem.getValue());
		}
	}

	/*
	 * Importa os CSVs do ZIP na sequência das tabelas que possuem importação padrão
	 */
	private void executaTabelasComPadraoLegacy(HashMap<String, File> mapFiles, BigDecimal codUsu, Boolean isLogFinal, Boolean isAtualizar,
			Boolean isRegras) throws Exception {

		List<String> sequencia = buscarSequenciaImportacaoJSON();

		for (String nomeTabela : sequencia) {
			Tabela tabela = buscarTabelaJSON(nomeTabela);

			File arquivoCSV = mapFiles.get(tabela.getCsv());
			if (arquivoCSV == null) {
				for (String nomeArquivo : mapFiles.keySet()) {
					if ((nomeArquivo.contains("-") && tabela.getCsv().equalsIgnoreCase(nomeArquivo.split("-", 2)[1].trim()))) {
						arquivoCSV = mapFiles.get(nomeArquivo);
						break;
					}
				}
			}

			if (arquivoCSV == null)
				continue;

			try {
				importaCSV(tabela.getCsv(), new FileInputStream(arquivoCSV), codUsu, isLogFinal, true, isAtualizar, isRegras);
			} catch (CancelProcessException e) {
				return;
			}

			verificaCsvVazioNoZip(tabela.getCsv());
			if (!resultado)
				break;
		}

	}

	/*
	 * Processa e insere os dados na tabela sem padrão de importação
	 */
	private void executaTabelasSemPadraoLegacy(HashMap<String, File> mapFiles, List<String> sequencia, BigDecimal codUsu, Boolean isLogFinal,
			Boolean isAtualizar, Boolean isRegras, Boolean isOrdenadas) throws Exception {

		File arquivoCSV = null;

		for (String nomeTabela : sequencia) {
			if ((arquivoCSV = mapFiles.get(nomeTabela)) == null)
				continue;
			try {
				if (isOrdenadas)
					nomeTabela = nomeTabela.split("-", 2)[1].trim();
				importaCSV(nomeTabela, new FileInputStream(arquivoCSV), codUsu, isLogFinal, true, isAtualizar, isRegras);
			} catch (CancelProcessException e) {
				return;
			}
			verificaCsvVazioNoZip(nomeTabela);
			if (!resultado)
				break;
		}

	}

	/*
	 * Extrai o zip na pasta de importação e mapeia os arquivos extraídos pelo nome em minúsculas.
	 */
	private HashMap<String, File> converteZipParaMap(InputStream conteudoArquivo) throws Exception {

		String destPath = SWRepositoryUtils.getBaseFolder().getAbsolutePath() + File.separator + "Importacao";
		File destDir = new File(destPath);
		HashMap<String, File> mapFiles = new HashMap<String, File>();
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(conteudoArquivo);

		String destDirCanonico = destDir.getCanonicalPath();
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			File newFile = newFile(destDir, zipEntry);

			String newFileCanonico = newFile.getCanonicalPath();
			if (!newFileCanonico.equals(destDirCanonico) && !newFileCanonico.startsWith(destDirCanonico + File.separator)) {
				throw new IOException("Entrada do zip fora do diretório de destino: " + zipEntry.getName());
			}

			if (zipEntry.isDirectory()) {
				if (!newFile.isDirectory() && !newFile.mkdirs()) {
					throw new IOException("Falha ao criar diretório " + newFile);
				}
			} else {
				// cria o diretório pai quando o zip não traz a entrada dele
				File parent = newFile.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Falha ao criar diretório " + parent);
				}

				// write file content
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}

			mapFiles.put(newFile.getName().toLowerCase(), newFile);
			zipEntry = zis.getNextEntry();
		}

		zis.closeEntry();
		zis.close();

		return mapFiles;
	}

	/*
	 * Verifica se o CSV dentro do ZIP não importou nenhum registro, sendo assim marca o erro e gera log
	 */
	private void verificaCsvVazioNoZip(String nomeCSV) throws Exception {

		int qtdRegistrosPorCsv = 0;
		int qtdLinhasErroPorCsv = 0;
		if (qtdRegistrosIteracaoAnterior == 0) {
			qtdRegistrosIteracaoAnterior = qtdRegistros;
			qtdRegistrosPorCsv = qtdRegistrosIteracaoAnterior;
		} else {
			qtdRegistrosPorCsv = qtdRegistros - qtdRegistrosIteracaoAnterior;
			qtdRegistrosIteracaoAnterior = qtdRegistros;
		}
		if (qtdLinhasErroIteracaoAnterior == 0) {
			qtdLinhasErroIteracaoAnterior = numLinhasErro;
			qtdLinhasErroPorCsv = qtdLinhasErroIteracaoAnterior;
		} else {
			qtdLinhasErroPorCsv = numLinhasErro - qtdLinhasErroIteracaoAnterior;
			qtdLinhasErroIteracaoAnterior = numLinhasErro;
		}

		if ((qtdRegistrosPorCsv - qtdLinhasErroPorCsv) == 0 && qtdLinhasErroPorCsv == 0) {
			isErroCsvVazio = true;
			gravaDetalheLog(codlil, nomeCSV, null, null, "ERRO", "Nenhum registro importado, favor verificar conteúdo do arquivo.");
		}

	}

	private void inicializarVariaveisGlobais() throws Exception {
		numLinhasErro = 0;
		qtdRegistros = 0;
		qtdRegistrosIteracaoAnterior = 0;
		qtdLinhasErroIteracaoAnterior = 0;
		isErroCsvVazio = false;
		isErro = false;
		isCanceled = false;
		resultado = true;
		msgProgresso.setLength(0);
	}

}
