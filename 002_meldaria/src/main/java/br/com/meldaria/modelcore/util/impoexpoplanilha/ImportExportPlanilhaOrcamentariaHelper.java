/*
 * Reads XLSX budget-planning spreadsheets into sheets of lines, each line holding dimension codes
 * and per-period values, and also writes workbooks in the other direction from every combination
 * of entity data. On import, importarPlanilha picks the sheets and getLinhasAba walks their rows
 * with a CursorPlanilha. The cursor carries the current sheet, the current row and the column
 * positions set by definirColunasLeituraCursor. getEntidadesLinha and getPeriodoLinha then turn
 * cells into dimensions and period values. Problems are not thrown but collected in a static
 * notification list shared by every call and instance, which the constructor resets. On export,
 * getValoresCombinadosDimensoes builds the cartesian product of entity data, and adicionarAba
 * writes the header rows before the data rows, while separate validators check the file format and
 * compare the configuration with the planning XML stored for the user.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.POIXMLDocument;
import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe responsável pela importação de planilha com dimensões e valores
 * mensais.
 */
public class ImportExportPlanilhaOrcamentariaHelper {
	/**
	 * Column width passed to setColumnWidth, which POI measures in 1/256 of a character, so 3000
	 * gives each column about 11.7 characters.
	 */
	private static final int ESPACO_CARACTERES = 3000;

	/**
	 * Notifications collected during import; the field is static, so every instance and every
	 * static call adds to the same list until the constructor replaces it.
	 */
	private static List<NotificacaoImportacao> notificaçõesEncontradas;

	/**
	 * Maps a dimension label to a table name; several labels can point to one table, as VENDEDOR
	 * and CODGER both map to TGFVEN.
	 */
	private static Map<String, String> tabelas;

	/**
	 * Maps a table name to its key column; a repeated put with the same key keeps a single entry.
	 */
	private static Map<String, String> campos;

	static {
		tabelas = new HashMap<String, String>();
		tabelas.put("REGIAO", "TSIREG");
		tabelas.put("CIDADE", "TSICID");
		tabelas.put("UF", "TGFUFP");
		tabelas.put("PAIS", "TSIPAI");
		tabelas.put("NATUREZAS", "TGFNAT");
		tabelas.put("PERFIL", "TGFTPP");
		tabelas.put("VENDEDOR", "TGFVEN");
		tabelas.put("PARCEIRO", "TGFPAR");
		tabelas.put("CODGER", "TGFVEN");
		tabelas.put("EMPRESAS", "TSIEMP");
		tabelas.put("CENTROS DE RESULTADO", "TSICUS");
		tabelas.put("PROJETO", "TCSPRJ");
		tabelas.put("CONTROLE", "CONTROLE");
		tabelas.put("LOCAL", "TGFLOC");
		tabelas.put("PRODUTO", "TGFPRO");
		tabelas.put("GRUPO", "TGFGRU");
		tabelas.put("MARCA", "TGFMAR");
		tabelas.put("VENDITEM", "TGFNPV");
		tabelas.put("EXECUTANTE", "TGFIES");

		campos = new HashMap<String, String>();
		campos.put("TSIREG", "CODREG");
		campos.put("TSICID", "CODCID");
		campos.put("TGFUFP", "CODUF");
		campos.put("TSIPAI", "CODPAIS");
		campos.put("TGFNAT", "CODNAT");
		campos.put("TGFTPP", "CODTIPPARC");
		campos.put("TGFVEN", "CODVEND");
		campos.put("TGFPAR", "CODPARC");
		campos.put("TGFVEN", "CODVEND");
		campos.put("TSIEMP", "CODEMP");
		campos.put("TSICUS", "CODCENCUS");
		campos.put("TCSPRJ", "CODPROJ");
		campos.put("CONTROLE", "CONTROLE");
		campos.put("TGFLOC", "CODLOCAL");
		campos.put("TGFPRO", "CODPROD");
		campos.put("TGFGRU", "CODGRUPOPROD");
		campos.put("TGFMAR", "CODIGO");
		campos.put("TGFVEN", "CODVEND");
		campos.put("TGFVEN", "CODVEND");

	}

	/**
	 * Cria uma instância desse objeto.
	 */
	@SuppressWarnings("serial")
	public ImportExportPlanilhaOrcamentariaHelper() {
		// Starts a fresh notification list for the whole class; since the list is static, creating
		// a helper discards notifications left by any earlier import.
		notificaçõesEncontradas = new ArrayList<NotificacaoImportacao>();
	}

	/**
	 * Importa uma planilha a partir da configuração da aba de dimensões do
	 * orçamento.
	 * 
	 * @param config Configuração da tela.
	 * @return <code>List<Aba></code>
	 * @throws Exception Erro durante a importação da planilha.
	 */
	public List<Aba> importarPlanilha(ImportExportConfig config) throws Exception {
		// XSSFWorkbook reads only the OOXML (.xlsx) format, which is the format
		// validarFormatoPlanilha checks for.
		InputStream in = config.getArquivoImportacao().getInputStream();
		XSSFWorkbook workbook = new XSSFWorkbook(in);
		List<Aba> abas = new LinkedList<Aba>();

		// With no configured dimensions nothing is read and an empty list is returned; in
		// one-sheet-per-dimension mode every sheet is read, otherwise only the first.
		if (config.getDimensoes().size() > 0) {
			if (config.isUsaAbaPorDimensao()) {
				abas = getAbasPlanilha(config, workbook, workbook.getNumberOfSheets());
			} else {
				abas = getAbasPlanilha(config, workbook, 1);
			}
		}

		return abas;
	}

	/**
	 * Retorna as abas lidas na planilha.
	 * 
	 * @param config   Configuração das dimensões.
	 * @param workbook Workbook instanciado.
	 * @param qtdAbas  Quantidade de abas a serem lidas.
	 * @return <code>List<Aba></code>
	 * @throws IOException Erro durante a leitura do planilha.
	 */
	@SuppressWarnings("deprecation")
	private static List<Aba> getAbasPlanilha(ImportExportConfig config, XSSFWorkbook workbook, int qtdAbas)
			throws IOException {
		List<Aba> abas = new LinkedList<Aba>();
		// Sheets are read in workbook order, from index 0 up to qtdAbas - 1, and each one becomes
		// an Aba named after its sheet.
		for (int numAba = 0; numAba < qtdAbas; numAba++) {
			XSSFSheet sheet = workbook.getSheetAt(numAba);
			Aba aba = new Aba();
			aba.setNomeAba(sheet.getSheetName());
			List<LinhaImportada> linhas = getLinhasAba(config, sheet);
			aba.setLinhas(linhas);
			abas.add(aba);
		}
		return abas;
	}

	/**
	 * Realiza a leitura das linhas da aba.
	 * 
	 * @param config
	 * @param sheet Aba com os dados.
	 * @return List<LinhaImportada>
	 * @throws IOException Erro durante a leitura da planilha.
	 */
	private static List<LinhaImportada> getLinhasAba(ImportExportConfig config, XSSFSheet sheet) throws IOException {
		List<LinhaImportada> linhas = new LinkedList<LinhaImportada>();
		// The cursor is the state handed to the row readers: the sheet, the current row, the
		// reference cell of the first detail dimension and each dimension's resolved column.
		CursorPlanilha cursor = new CursorPlanilha();
		cursor.setDimensaoReferencia(getCelulaReferenciaInicial(config.getDimensoes()));
		cursor.setCurrentSheet(sheet);
		// Codes stored as text are accepted only when detalharPorEhMarca allows it; otherwise a
		// text code cell is reported as an unexpected value.
		cursor.setPermiteColunaCodigoComoTexto(detalharPorEhMarca(config.getDimensoes()));
		cursor.setUsaAbasPorDimensao(config.isUsaAbaPorDimensao());
		definirColunasLeituraCursor(cursor, config.getDimensoes());
		LinhaImportada linhaImportada = null;
		List<DTO_Dimensao> dimensoesAba = null;
		List<DTO_Dimensao> dimensoesLinha = null;
		Row currentRow = null;
		int linha;
		int totalLinhas = sheet.getPhysicalNumberOfRows();

		// In one-sheet-per-dimension mode the header entities ("EC") are read once from their
		// fixed cells. If the shared notification list holds anything after that, including
		// entries recorded earlier in the same import, the sheet yields no lines.
		if (cursor.isUsaAbasPorDimensao()) {
			dimensoesAba = getEntidadesLinha(cursor, "EC");
			if (getNotificacoes().size() > 0) {
				return linhas;
			}
		}

		// Reading ends through the break below, at the first missing row or at a row with no
		// cells, so a gap in the sheet stops the import of every row after it.
		for (linha = cursor.getLinhaInicial(); cursor.getLinhaInicial() < totalLinhas; linha++) {
			linhaImportada = new LinhaImportada();
			currentRow = sheet.getRow(linha);
			if (currentRow == null || currentRow.getRowNum() < 0 || currentRow.getLastCellNum() == -1) {
				break;
			} else {
				cursor.setCurrentRow(currentRow);
				// Each line receives the sheet's header dimensions plus its own detail dimensions;
				// if either side is empty, including when an error emptied it, the line gets no
				// dimensions.
				if (cursor.isUsaAbasPorDimensao()) {
					if (dimensoesAba.size() > 0) {
						dimensoesLinha = getEntidadesLinha(cursor, "DL");
						if (dimensoesLinha.size() > 0) {
							linhaImportada.getDimensoes().addAll(dimensoesAba);
							linhaImportada.getDimensoes().addAll(dimensoesLinha);
						}
					}
				} else {
					// In single-sheet mode every configured column ("TL") is read from the current
					// row.
					dimensoesAba = getEntidadesLinha(cursor, "TL");
					if (dimensoesAba.size() > 0) {
						linhaImportada.getDimensoes().addAll(dimensoesAba);
					}
				}

				// Lines without dimensions are skipped but reading continues; a line is kept only
				// if it has at least one valid period value.
				if (linhaImportada.getDimensoes().size() > 0) {
					List<ValoresPeriodo> valoresPeriodoAdicionados = getPeriodoLinha(cursor, config);
					if (valoresPeriodoAdicionados != null && !valoresPeriodoAdicionados.isEmpty()) {
						linhaImportada.setValoresPeriodo(valoresPeriodoAdicionados);
						linhas.add(linhaImportada);
					}
				}
			}
		}

		return linhas;
	}

	/**
	 * Resolves each configured dimension's code cell reference into a column index, so "C5" gives
	 * index 2. A reference without a valid row or column gets a notification and is left out of
	 * the read list. For detail dimensions that have a description cell, that column index is
	 * stored too. The configuration objects themselves receive the indexes and are the ones placed
	 * on the cursor.
	 */
	private static void definirColunasLeituraCursor(CursorPlanilha cursor, List<DTO_Dimensao> dimensoes) {
		cursor.setColunasLeituraEntidades(new LinkedList<DTO_Dimensao>());
		CellReference infoCurrentCell = null;

		for (DTO_Dimensao dimensaoConfig : dimensoes) {
			infoCurrentCell = new CellReference(dimensaoConfig.getCodigoDimensao());
			if (infoCurrentCell == null || infoCurrentCell.getRow() < 0 || infoCurrentCell.getCol() < 0) {
				criarNotificacao(infoCurrentCell.getSheetName(), dimensaoConfig.getCodigoDimensao(),
						"Célula informada esta vazia ou não existe.");
				continue;
			} else {
				dimensaoConfig.setIndexCodigoDimensao(infoCurrentCell.getCol());
			}

			if (dimensaoConfig.isUsarComoDetalhe() && StringUtils.isNotEmpty(dimensaoConfig.getDescDimensao())) {
				infoCurrentCell = new CellReference(dimensaoConfig.getDescDimensao());
				if (infoCurrentCell != null && infoCurrentCell.getRow() > -1 && infoCurrentCell.getCol() > -1) {
					dimensaoConfig.setIndexDescricaoDimensao(infoCurrentCell.getCol());
				}
			}

			cursor.getColunasLeituraEntidades().add(dimensaoConfig);
		}
	}

	/**
	 * Busca as entidades existentes ao longo das colunas e valida a sua existência.
	 * 
	 * @param cursor
	 * @param tipoLeitura "EC" (entidades do cabeçalho), "DL" (detalhe da linha)
	 *                    ou "TL" (todas as colunas da linha).
	 * @return <code>List<DTO_Dimensao></code> Retorna a lista das entidades
	 *         encontradas na linha.
	 */
	private static List<DTO_Dimensao> getEntidadesLinha(CursorPlanilha cursor, String tipoLeitura) {
		// Errors go to a temporary list first and are published only at the end, so a row whose
		// columns are all empty can be dropped without any notification.
		List<DTO_Dimensao> entidades = new LinkedList<DTO_Dimensao>();
		String cell = "";
		BigDecimal codigoValue = null;
		Cell currentCell = null;
		CellReference cellReference = null;
		Row currentRow = null;
		DTO_Dimensao dimensaoPlanilha = null;
		boolean temErroNaLinha = false;
		int entidadesVazias = 0;
		List<NotificacaoImportacao> listaNotificacoesTemp = new ArrayList<NotificacaoImportacao>();

		// "EC" skips detail columns and reads each header dimension from the row in its own
		// reference, so "B2" reads row index 1, and moves the cursor to that row. "DL" reads only
		// detail columns, and "TL" reads every column. In those two modes the cell name is rebuilt
		// from the column index and the 1-based row number, so column 2 on row index 9 gives
		// "C10".
		for (DTO_Dimensao colunaLeitura : cursor.getColunasLeituraEntidades()) {

			if (tipoLeitura.equals("EC")) {
				if (colunaLeitura.isUsarComoDetalhe()) {
					continue;
				} else {
					cell = colunaLeitura.getCodigoDimensao().toUpperCase();
					cellReference = new CellReference(cell);
					// A reference with no row part cannot locate a header cell, so it counts as
					// empty and as an error.
					if (cellReference.getRow() < 0) {
						listaNotificacoesTemp.add(getNewNotificacao(cursor.getCurrentSheet().getSheetName(), cell,
								"Célula informada esta vazia ou não existe."));
						temErroNaLinha = true;
						entidadesVazias++;
						continue;
					} else {
						currentRow = cursor.getCurrentSheet().getRow(cellReference.getRow());
						cursor.setCurrentRow(currentRow);
					}
				}
			} else if (tipoLeitura.equals("DL") && !colunaLeitura.isUsarComoDetalhe()) {
				continue;
			} else {
				cell = CellReference.convertNumToColString(colunaLeitura.getIndexCodigoDimensao().intValue())
						+ (cursor.getCurrentRow().getRowNum() + 1);
			}

			// The cell comes from the dimension's resolved column, in whichever row the cursor
			// currently points to.
			currentCell = cursor.getCurrentRow().getCell(colunaLeitura.getIndexCodigoDimensao().intValue());

			if (currentCell == null) {
				listaNotificacoesTemp.add(getNewNotificacao(cursor.getCurrentSheet().getSheetName(), cell,
						"Valor obrigatório não encontrado."));
				temErroNaLinha = true;
				entidadesVazias++;
				continue;
			}

			dimensaoPlanilha = new DTO_Dimensao();
			dimensaoPlanilha.setFiltroEntidade(colunaLeitura.getFiltroEntidade());
			dimensaoPlanilha.setNomeAba(cursor.getCurrentSheet().getSheetName());
			dimensaoPlanilha.setIdCelula(cell);
			dimensaoPlanilha.setUsarComoDetalhe(colunaLeitura.isUsarComoDetalhe());

			// Numeric codes are rounded to zero decimals, so 15.0 becomes 15; text codes are
			// upper-cased and trimmed, and only when the cursor allows text codes.
			if (currentCell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC) {
				codigoValue = BigDecimalUtil.getRounded(currentCell.getNumericCellValue(), 0);
				dimensaoPlanilha.setValorCodigoDimensao(codigoValue);
			} else if (currentCell.getCellType() == XSSFCell.CELL_TYPE_STRING && cursor.isPermiteColunaCodigoComoTexto()) {
				dimensaoPlanilha.setValorCodigoDimensao(currentCell.getStringCellValue().toUpperCase().trim());
			} else {
				// In "DL" mode an unexpected or blank cell is not an error: the dimension is still
				// added, without a code value. In the other modes a blank cell counts as empty and
				// any other cell type counts as unexpected.
				if (!tipoLeitura.equals("DL")) {

					String msgError = "Valor inesperado encontrado.";
					if (currentCell.getCellType() == XSSFCell.CELL_TYPE_BLANK) {
						msgError = "Valor obrigatório não encontrado.";
						entidadesVazias++;
					}

					listaNotificacoesTemp
							.add(getNewNotificacao(cursor.getCurrentSheet().getSheetName(), cell, msgError));

					temErroNaLinha = true;

					continue;
				}
			}

			entidades.add(dimensaoPlanilha);
		}

		// Notifications are kept only if at least one column was not empty. With three configured
		// columns all blank, entidadesVazias reaches 3, which is not below 3, so the row is
		// skipped without notifications. The count is compared with all configured columns,
		// including those the mode skipped.
		if (entidadesVazias < cursor.getColunasLeituraEntidades().size()) {
			getNotificacoes().addAll(listaNotificacoesTemp);
		}

		// Any error discards every entity of the row, so a partly valid row is never imported.
		return temErroNaLinha ? new LinkedList<DTO_Dimensao>() : entidades;
	}

	/**
	 * Reads one value per period from consecutive columns. When the cursor has a reference column,
	 * values start two columns after it, past its code and description. With reference column 1
	 * (B) and 12 periods, columns 3 to 14 (D to O) are read. Without a reference column, reading
	 * starts at column 0.
	 */
	private static List<ValoresPeriodo> getPeriodoLinha(CursorPlanilha cursor, ImportExportConfig config) {
		int colunaInicial = cursor.getColunaReferencia() >= 0 ? cursor.getColunaReferencia() + 2 : 0;
		int colunaFinal = config.getPeriodos().size() + colunaInicial;
		int currentColumnIndex;
		String celula = "";
		String periodo = "";
		List<ValoresPeriodo> valoresPeriodoAdicionados = new LinkedList<ValoresPeriodo>();
		Integer periodoInicialIndex = config.getDataInicialPlanejamento();
		// Type 4 with a start index uses the reordered period list; the export header uses the
		// same condition to write periods from that index and wrap back to the start.
		boolean periodoMensalComDataInicio = config.getTipoPeriodo() == 4 && periodoInicialIndex != null;
		List<String> periodos = periodoMensalComDataInicio
				? config.getPeriodosReordenados(periodoInicialIndex.intValue())
				: config.getPeriodos();

		for (currentColumnIndex = colunaInicial; currentColumnIndex < colunaFinal; currentColumnIndex++) {
			periodo = periodos.get(currentColumnIndex - colunaInicial);

			Cell currentCell = cursor.getCurrentRow().getCell(currentColumnIndex);
			// Missing and blank cells are skipped without a notification. Non-numeric cells get an
			// "unexpected value" notification and negative numbers get their own notification,
			// while the row keeps its other values.
			if (currentCell != null) {

				celula = CellReference.convertNumToColString(currentCell.getColumnIndex())
						+ (currentCell.getRowIndex() + 1);
				if (currentCell.getCellType() == XSSFCell.CELL_TYPE_BLANK) {
					continue;
				}

				if (currentCell.getCellType() != XSSFCell.CELL_TYPE_NUMERIC) {
					criarNotificacao(cursor.getCurrentSheet().getSheetName(), celula, "Valor inesperado encontrado.");
				} else {
					// BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 stays
					// 0.1 rather than becoming its full binary expansion.
					BigDecimal valor = BigDecimal.valueOf(currentCell.getNumericCellValue());
					if (valor.compareTo(BigDecimal.ZERO) < 0) {
						criarNotificacao(cursor.getCurrentSheet().getSheetName(), celula,
								"Planejamento de metas não suporta valores negativos.");
					} else {
						ValoresPeriodo valoresPeriodo = new ValoresPeriodo();
						valoresPeriodo.setValor(valor);
						valoresPeriodo.setPeriodo(periodo);
						valoresPeriodo.setPeridoIndex(config.getIndexPeriodo(periodo));
						valoresPeriodoAdicionados.add(valoresPeriodo);
					}
				}
			}
		}

		return valoresPeriodoAdicionados;
	}

	/**
	 * Returns the first value whose period string equals the given one, or null when none matches.
	 */
	private static ValoresPeriodo getPeriodoAdicionado(List<ValoresPeriodo> valoresPeriodoAdicionados, String periodo) {
		ValoresPeriodo valoresPeriodo = null;

		for (ValoresPeriodo valorPeriodoAdicionado : valoresPeriodoAdicionados) {
			if (valorPeriodoAdicionado.getPeriodo().equals(periodo)) {
				valoresPeriodo = valorPeriodoAdicionado;
				break;
			}
		}

		return valoresPeriodo;
	}

	/**
	 * Builds a notification without recording it; criarNotificacao is the variant that also adds
	 * it to the shared list.
	 */
	public static NotificacaoImportacao getNewNotificacao(String nomeAba, String celula, String descricao) {
		NotificacaoImportacao notificacao = new NotificacaoImportacao();
		notificacao.setNomeAba(nomeAba);
		notificacao.setIdCelula(celula);
		notificacao.setDescricao(descricao);
		return notificacao;
	}

	public static void criarNotificacao(String nomeAba, String celula, String descricao) {
		getNotificacoes().add(getNewNotificacao(nomeAba, celula, descricao));
	}

	/**
	 * Creates the shared list on first use, so notifications can be added even before any helper
	 * instance exists.
	 */
	public static List<NotificacaoImportacao> getNotificacoes() {
		if (notificaçõesEncontradas == null) {
			notificaçõesEncontradas = new ArrayList<NotificacaoImportacao>();
		}
		return notificaçõesEncontradas;
	}

	/**
	 * Sorts the shared list in place with AlphaNumericalComparator.
	 */
	public static void ordenarNotificacoes() {
		Collections.sort(notificaçõesEncontradas, new AlphaNumericalComparator());
	}

	/**
	 * Returns the code cell reference of the first dimension marked as detail, or null when no
	 * dimension is a detail.
	 */
	private static CellReference getCelulaReferenciaInicial(List<DTO_Dimensao> dimensoes) throws IOException {
		for (DTO_Dimensao dimensao : dimensoes) {
			if (dimensao.isUsarComoDetalhe()) {
				return new CellReference(dimensao.getCodigoDimensao());
			}
		}

		return null;
	}

	/**
	 * Returns true when a detail dimension's entity is MarcaProduto and the parameter
	 * mge.core.usa.cadastro.marcas is false. If reading the parameter throws, the exception is
	 * ignored and the value stays false, which also yields true for such a dimension.
	 */
	private static boolean detalharPorEhMarca(List<DTO_Dimensao> dimensoes) {
		Boolean usaCadastroMarcas = false;
		try {
			usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");
		} catch (Exception e) {
		}

		for (DTO_Dimensao dimensao : dimensoes) {
			if (dimensao.isUsarComoDetalhe() && dimensao.getFiltroEntidade().getEntity().equals("MarcaProduto")
					&& !usaCadastroMarcas) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks the upload by name and by content. A name ending in .xls (in any letter case) is
	 * rejected as not XLSX. A .xlsx name passes only if the content starts with the OOXML header,
	 * and anything else is rejected as not a spreadsheet. The stream is buffered because the
	 * header check peeks at the first bytes and then resets.
	 */
	public static void validarFormatoPlanilha(FileItem arquivo) throws Exception {
		InputStream in = new BufferedInputStream(arquivo.getInputStream());

		if (arquivo.getName().toLowerCase().matches("^.+\\.xls$")) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05863",
					new BusinessException("O arquivo não esta no formato XLSX!"));
		} else if (arquivo.getName().toLowerCase().matches("^.+\\.xlsx$") && POIXMLDocument.hasOOXMLHeader(in)) {
			return;
		} else {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05862",
					new BusinessException("O arquivo (" + arquivo.getName() + ") não é uma planilha!"));
		}
	}

	/**
	 * Compares the detail attribute of the selected goal in the stored planning XML with the
	 * upper-cased field of the configuration's detail dimension; when the goal is absent or has no
	 * detail attribute, nothing is checked.
	 */
	public static void validarConfiguracoesExportacaoPlanilha(ImportExportConfig config, String resourceID)
			throws Exception {
		Element rootElement = getConfiguracaoRecurso(resourceID);
		Element metaSelecionada = getMeta(rootElement, config.getCodMeta());

		if (metaSelecionada != null && metaSelecionada.getAttribute("detalhe") != null) {
			String detalhe = XMLUtils.getAttributeAsString(metaSelecionada, "detalhe");
			if (!detalhe.equals(config.getDimensaoDetalharPor().getFiltroEntidade().getField().toUpperCase())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05864",
						new Exception(
								"Não é possível realizar a exportação com uma configuração que possui o Detalhar Por diferente do definido no planejamento."));
			}
		}
	}

	/**
	 * Runs only when the selected goal has a filtros child. Unless some dimension's field is
	 * NATUREZA, the goal's tipoMeta must equal the configuration's. The detail attribute must then
	 * match the detail dimension's upper-cased field. Each mismatch throws an error registered
	 * under its own code.
	 */
	public static void validarConfiguracoesImportacaoPlanilha(ImportExportConfig config, String resourceID)
			throws Exception {
		Element rootElement = getConfiguracaoRecurso(resourceID);
		Element metaSelecionada = getMeta(rootElement, config.getCodMeta());
		if (metaSelecionada != null) {
			if (metaSelecionada.getChildren("filtros").size() > 0) {
				boolean temNatureza = false;

				for (DTO_Dimensao dimensao : config.getDimensoes()) {
					if ("NATUREZA"
							.equals(dimensao.getFiltroEntidade().getField().toUpperCase())) {
						temNatureza = true;
						break;
					}
				}

				if (!temNatureza) {
					Element filtros = XMLUtils.getChild(metaSelecionada, "filtros");
					String tipoMeta = XMLUtils.getAttributeAsString(filtros, "tipoMeta");

					if (!tipoMeta.equals(config.getTipoMeta())) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05865",
								new Exception(
										"Não é possível realizar a importação com uma configuração que possui o Tipo de Meta diferente do definido no planejamento."));
					}
				}

				String detalhe = XMLUtils.getAttributeAsString(metaSelecionada, "detalhe");
				if (!detalhe.equals(config.getDimensaoDetalharPor().getFiltroEntidade().getField().toUpperCase())) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05866",
							new Exception(
									"Não é possível realizar a importação com uma configuração que possui o Detalhar Por diferente do definido no planejamento."));
				}
			}
		}
	}

	/**
	 * Loads the configuration stored for the current session user under the key resourceID +
	 * "_planejamento" with type "T" and returns its XML root. When no record exists, the
	 * FinderException is ignored and null is returned.
	 */
	public static Element getConfiguracaoRecurso(String resourceID) throws Exception {
		Element rootElement = null;
		String chave = resourceID + "_planejamento";
		String tipo = "T";
		BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();
		DynamicVO confVO = null;

		try {
			confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
					new Object[] { chave, tipo, userID });
		} catch (FinderException e) {
		}

		if (confVO != null) {
			// CONFIG holds the XML as a char array; detaching the root element lets it be used
			// apart from its Document.
			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
			rootElement = doc.detachRootElement();
		}
		return rootElement;
	}

	/**
	 * Returns the first metas child whose codMeta attribute equals codMeta through compareTo, so 5
	 * and 5.00 match; a missing attribute reads as zero, so a codMeta of 0 matches such an entry.
	 */
	public static Element getMeta(Element rootElement, BigDecimal codMeta) {
		List metas = rootElement.getChildren("metas");
		for (int index = 0; index < metas.size(); index++) {
			Element meta = (Element) metas.get(index);
			if (meta != null) {
				BigDecimal codMetaEmTela = XMLUtils.getAttributeAsBigDecimalOrZero(meta, "codMeta");
				if (codMeta.compareTo(codMetaEmTela) == 0) {
					return meta;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the workbook from every combination of entity data and writes it to a temp file named
	 * after the configuration, inside its temp folder. In one-sheet-per-dimension mode each
	 * distinct header combination becomes a sheet and every sheet receives the full list of
	 * combinations. Otherwise a single sheet named abaUnica holds them all.
	 */
	public static File exportarPlanilha(ImportExportConfig config, List<DTO_DadosEntidade> dadosExportar)
			throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		List<List<DTO_Dimensao>> linhasParaPreencher = getValoresCombinadosDimensoes(dadosExportar);
		if (config.isUsaAbaPorDimensao()) {
			// The names come from a HashMap, so the order in which sheets are created is not
			// defined.
			Map<String, List> nomesAbas = getNomesAbas(linhasParaPreencher);
			for (Map.Entry<String, List> aba : nomesAbas.entrySet()) {
				adicionarAba(workbook, config, linhasParaPreencher, aba.getKey(), aba.getValue());
			}
		} else {
			adicionarAba(workbook, config, linhasParaPreencher, "abaUnica", null);
		}

		File xlsxFile = File.createTempFile(config.getNomeArquivo(), ".xlsx", config.getTempFolder());
		// try-with-resources closes the file stream even when writing the workbook fails.
		try (FileOutputStream fos = new FileOutputStream(xlsxFile)) {
			workbook.write(fos);
		}

		return xlsxFile;
	}

	/**
	 * Retorna um Map onde as chaves são o nome de cada aba que será montada de
	 * acordo com as dimensões para preencher cada linha.
	 * 
	 * @param linhasParaPreencher Linha de dados a serem preenchidas.
	 * @return <code>Map<String, List></code>
	 */
	private static Map<String, List> getNomesAbas(List<List<DTO_Dimensao>> linhasParaPreencher) {
		// Names are built from the codes of non-detail dimensions, joined by "-". A dash follows
		// every index below size - 2, whichever entries are details. The line [A, B, D] with D a
		// detail gives "A-B", a dash after index 0 only. Lines that share a name keep the entity
		// list of the first one.
		Map<String, List> nomesAbas = new HashMap<String, List>();

		for (List<DTO_Dimensao> linha : linhasParaPreencher) {
			StringBuilder nomeAba = new StringBuilder();
			List<DTO_Dimensao> entidades = new LinkedList<DTO_Dimensao>();

			for (int index = 0; index < linha.size(); index++) {
				if (!linha.get(index).isUsarComoDetalhe()) {
					nomeAba.append(linha.get(index).getCodigoDimensao());
					entidades.add(linha.get(index));
				}
				if (index < linha.size() - 2) {
					nomeAba.append("-");
				}
			}

			if (!nomesAbas.containsKey(nomeAba.toString())) {
				nomesAbas.put(nomeAba.toString(), entidades);
			}
		}

		return nomesAbas;
	}

	/**
	 * Monta cada aba a ser exportada com o cabeçalho e os dados das linhas.
	 * 
	 * @param workbook
	 * @param config
	 * @param linhasParaPreencher
	 * @param nomeAba
	 * @param dadosEntidadesCabecalho
	 * @throws SQLException
	 */
	private static void adicionarAba(XSSFWorkbook workbook, ImportExportConfig config,
			List<List<DTO_Dimensao>> linhasParaPreencher, String nomeAba,
			List<DTO_Dimensao> dadosEntidadesCabecalho) throws SQLException {
		// The header is written first, so the data rows, appended after getLastRowNum, land below
		// it.
		XSSFSheet sheet = workbook.createSheet(nomeAba);
		adicionarCabecalho(workbook, sheet, config, dadosEntidadesCabecalho);

		if (!linhasParaPreencher.isEmpty()) {
			adicionarDados(workbook, sheet, config.getDimensoes(), linhasParaPreencher, config.isUsaAbaPorDimensao());
		}
	}

	/**
	 * Adiciona cabeçalho à aba.
	 * 
	 * @param workbook
	 * @param sheet
	 * @param config
	 * @param dadosEntidadesCabecalho
	 */
	private static void adicionarCabecalho(XSSFWorkbook workbook, XSSFSheet sheet, ImportExportConfig config,
			List<DTO_Dimensao> dadosEntidadesCabecalho) {
		// One default style is created for the sheet header and shared by every header cell it is
		// passed to.
		XSSFCellStyle cellStylePadrao = criarCellStylePadrao(workbook);
		cellStylePadrao.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());

		if (config.isUsaAbaPorDimensao()) {
			XSSFCellStyle cellStyleValues = criarCellStyleValues(workbook);
			adicionarCabecalhoDimensao(sheet, cellStylePadrao, cellStyleValues, config.getDimensoes(),
					dadosEntidadesCabecalho);
		}

		int totalColunas = adicionarCabecalhoDetalhePeriodo(sheet, cellStylePadrao, config);
		// Number of columns labelled Código/Descrição: just the detail pair (2) in
		// one-sheet-per-dimension mode, otherwise two per configured dimension, so 3 dimensions
		// give 6.
		int numColunasSignificativas = config.isUsaAbaPorDimensao() ? 2 : config.getDimensoes().size() * 2;
		adicionarCabecalhoColunasDescritivas(workbook, sheet, totalColunas, numColunasSignificativas,
				config.isUsaAbaPorDimensao());

		for (int i = 0; i < totalColunas; i++) {
			sheet.setColumnWidth(i, ESPACO_CARACTERES);
		}

		// Freezes every row written so far, so the header stays visible while scrolling.
		sheet.createFreezePane(0, sheet.getLastRowNum() + 1);
	}

	private static void adicionarCabecalhoDimensao(XSSFSheet sheet, XSSFCellStyle cellStyleDefault,
			XSSFCellStyle cellStyleValues, List<DTO_Dimensao> dimensoes,
			List<DTO_Dimensao> dadosEntidadesCabecalho) {
		int numColuna = 0;
		DTO_Dimensao dimensao = null;
		boolean mergedCell = false;

		// Writes one row per non-detail dimension: its label plus ":" in column 0 and, when the
		// header data holds an entry with the same label, that entry's code and description in
		// columns 1 and 2; the first row goes at index 0 on an empty sheet, each later one after
		// the last row.
		for (int colunaSignificativa = 0; colunaSignificativa < dimensoes.size(); colunaSignificativa++) {
			numColuna = 0;
			dimensao = dimensoes.get(colunaSignificativa);

			if (!dimensao.isUsarComoDetalhe()) {
				XSSFRow row = sheet
						.createRow(sheet.getPhysicalNumberOfRows() > 0 ? sheet.getLastRowNum() + 1 : 0);
				adicionarCelula(sheet, cellStyleDefault, row, numColuna, dimensao.getFiltroEntidade().getLabel() + ":",
						mergedCell);
				numColuna++;

				if (dadosEntidadesCabecalho != null) {
					DTO_Dimensao dadosDaLinha = getDadosDestaLinha(dimensao, dadosEntidadesCabecalho);
					if (dadosDaLinha != null) {
						// The borders are set on the shared values style, so every cell that uses
						// it gets them.
						cellStyleValues.setBorderTop(CellStyle.BORDER_THIN);
						cellStyleValues.setBorderRight(CellStyle.BORDER_THIN);
						cellStyleValues.setBorderBottom(CellStyle.BORDER_THIN);
						cellStyleValues.setBorderLeft(CellStyle.BORDER_THIN);
						preencherCelula(cellStyleValues, row, dadosDaLinha, numColuna);
					}
				}

			}
		}
	}

	/**
	 * Returns the first header entry whose entity label equals the dimension's label, or null when
	 * none does.
	 */
	private static DTO_Dimensao getDadosDestaLinha(DTO_Dimensao dimensaoDaLinha, List<DTO_Dimensao> dadosCabecalho) {
		DTO_Dimensao dadosDaLinha = null;
		for (DTO_Dimensao dados : dadosCabecalho) {
			if (dados.getFiltroEntidade().getLabel().equals(dimensaoDaLinha.getFiltroEntidade().getLabel())) {
				dadosDaLinha = dados;
				break;
			}
		}
		return dadosDaLinha;
	}

	/**
	 * Writes the label row and returns the number of columns used. Dimension labels (single-sheet
	 * mode only) and the detail label each span two merged columns, matching the code and
	 * description columns below them. Periods take one column each. Two non-detail dimensions, a
	 * detail and 12 periods give 2+2+2+12 = 18.
	 */
	private static int adicionarCabecalhoDetalhePeriodo(XSSFSheet sheet, XSSFCellStyle cellStyleDefault,
			ImportExportConfig config) {
		int numColuna = 0;
		DTO_Dimensao dimensao = null;
		XSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows() > 0 ? sheet.getLastRowNum() + 1 : 0);
		boolean mergedCell = true;

		if (!config.isUsaAbaPorDimensao()) {
			for (int colunaSignificativa = 0; colunaSignificativa < config.getDimensoes()
					.size(); colunaSignificativa++) {
				dimensao = config.getDimensoes().get(colunaSignificativa);
				if (!dimensao.isUsarComoDetalhe()) {
					numColuna = adicionarCelula(sheet, cellStyleDefault, row, numColuna,
							dimensao.getFiltroEntidade().getLabel(), mergedCell);
				}
			}
		}

		if (config.getDimensaoDetalharPor() != null) {
			numColuna = adicionarCelula(sheet, cellStyleDefault, row, numColuna,
					config.getDimensaoDetalharPor().getFiltroEntidade().getLabel(), mergedCell);
		}

		mergedCell = false;
		Integer periodoInicialIndex = config.getDataInicialPlanejamento();
		// With type 4 and a start index, periods are written from that index and wrap around: 12
		// periods starting at 3 give periods 3 to 11, then 0 to 2, and the loop stops when count
		// returns to 3.
		if (config.getTipoPeriodo() == 4 && periodoInicialIndex != null) {
			int count = periodoInicialIndex.intValue();
			String periodoAtual = "";
			do {
				periodoAtual = config.getPeriodos().get(count);
				numColuna = adicionarCelula(sheet, cellStyleDefault, row, numColuna, periodoAtual, mergedCell);
				if (count < config.getPeriodos().size() - 1) {
					count++;
				} else {
					count = 0;
				}
			} while (count != periodoInicialIndex.intValue());
		} else {
			for (int periodo = 0; periodo < config.getPeriodos().size(); periodo++) {
				numColuna = adicionarCelula(sheet, cellStyleDefault, row, numColuna, config.getPeriodos().get(periodo),
						mergedCell);
			}
		}

		return numColuna;
	}

	private static void adicionarCabecalhoColunasDescritivas(XSSFWorkbook workbook, XSSFSheet sheet, int totalColunas,
			int numColunasSignificativos, boolean usaAbaPorDimensao) {
		XSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
		String labelPeriodo = "Valor";
		String labelCampoSignificativo = "Código";

		// The first numColunasSignificativos columns alternate Código and Descrição on a blue
		// fill, and the rest read Valor on orange. With 6 of 18 columns this gives three
		// Código/Descrição pairs and 12 Valor cells. A new style is created per cell so each cell
		// can get its own fill.
		for (int numColuna = 0; numColuna < totalColunas; numColuna++) {
			XSSFCell cell = row.createCell(numColuna);
			XSSFCellStyle cellStyleDefault = criarCellStylePadrao(workbook);

			if (numColuna < numColunasSignificativos) {
				cell.setCellValue(labelCampoSignificativo);
				if ("Código".equals(labelCampoSignificativo)) {
					labelCampoSignificativo = "Descrição";
				} else {
					labelCampoSignificativo = "Código";
				}

				cellStyleDefault.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
			} else {
				cell.setCellValue(labelPeriodo);
				cellStyleDefault.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
			}

			cell.setCellStyle(cellStyleDefault);
		}
	}

	/**
	 * Cria uma célula na aba da planilha.
	 * 
	 * @param sheet
	 * @param cellStyleDefault
	 * @param row
	 * @param numColuna
	 * @param cellValue
	 * @param mergedCell       Indica se a célula deve ser mesclada.
	 * @return
	 */
	private static int adicionarCelula(XSSFSheet sheet, XSSFCellStyle cellStyleDefault, XSSFRow row, int numColuna,
			String cellValue, boolean mergedCell) {
		XSSFCell cell = row.createCell(numColuna);
		cell.setCellValue(cellValue == null ? "" : cellValue);

		if (cellStyleDefault != null) {
			cell.setCellStyle(cellStyleDefault);
		}

		// A merged cell covers numColuna and the next column and returns numColuna + 2, so 0 gives
		// 2; otherwise the method returns numColuna + 1.
		if (mergedCell) {
			sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), numColuna, numColuna + 1));
			numColuna += 2;
		} else {
			numColuna++;
		}
		return numColuna;
	}

	/**
	 * Bold, centred, wrapped, thin-bordered style with a solid light blue fill; callers may change
	 * the fill colour afterwards.
	 */
	private static XSSFCellStyle criarCellStylePadrao(XSSFWorkbook workbook) {
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setBorderTop(CellStyle.BORDER_THIN);
		cellStyle.setBorderRight(CellStyle.BORDER_THIN);
		cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyle.setWrapText(true);
		cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cellStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());

		Font font = workbook.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		cellStyle.setFont(font);
		return cellStyle;
	}

	/**
	 * Centred, wrapped style without borders or fill, used for data cells and, after borders are
	 * added, for header values.
	 */
	private static XSSFCellStyle criarCellStyleValues(XSSFWorkbook workbook) {
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyle.setWrapText(true);
		return cellStyle;
	}

	/**
	 * Preenche as células com os dados exportados.
	 * 
	 * @param workbook
	 * @param sheet
	 * @param dimensoes
	 * @param linhasParaPreencher
	 * @param usaAbaPorDimensao
	 * @throws SQLException
	 */
	@SuppressWarnings("unused")
	private static void adicionarDados(XSSFWorkbook workbook, XSSFSheet sheet, List<DTO_Dimensao> dimensoes,
			List<List<DTO_Dimensao>> linhasParaPreencher, boolean usaAbaPorDimensao) throws SQLException {
		XSSFRow row = null;
		// Data starts at the column of the first configured dimension's code reference, so the
		// dimension list must not be empty.
		CellReference infoCurrentCell = new CellReference(dimensoes.get(0).getCodigoDimensao());
		XSSFCellStyle cellStyleDefault = criarCellStyleValues(workbook);
		int coluna = new Short(infoCurrentCell.getCol()).intValue();

		// In one-sheet-per-dimension mode only detail entities are written, each code at most once
		// per sheet and always in the starting column, while a row is still created for every
		// combination; otherwise each entity of a combination takes a code/description pair, left
		// to right.
		if (usaAbaPorDimensao) {
			List<String> entidadesDetalheAdicionadas = new ArrayList<String>();
			for (List<DTO_Dimensao> linha : linhasParaPreencher) {
				row = sheet.createRow(sheet.getLastRowNum() + 1);
				coluna = new Short(infoCurrentCell.getCol()).intValue();

				for (DTO_Dimensao dados : linha) {
					if (dados.isUsarComoDetalhe() && !entidadesDetalheAdicionadas.contains(dados.getCodigoDimensao())) {
						entidadesDetalheAdicionadas.add(dados.getCodigoDimensao());
						preencherCelula(cellStyleDefault, row, dados, coluna);
					}
				}
			}
		} else {
			for (List<DTO_Dimensao> linha : linhasParaPreencher) {
				row = sheet.createRow(sheet.getLastRowNum() + 1);
				coluna = new Short(infoCurrentCell.getCol()).intValue();

				for (DTO_Dimensao dados : linha) {
					coluna = preencherCelula(cellStyleDefault, row, dados, coluna);
				}
			}
		}
	}

	/**
	 * Writes the code and, in the next column, the description, and returns the column after both,
	 * so 3 gives 5. A code that NumberUtils.isNumber accepts is stored as a number, so "10"
	 * becomes 10.0; any other code is stored as text.
	 */
	public static int preencherCelula(XSSFCellStyle cellStyleDefault, XSSFRow row, DTO_Dimensao dados, int coluna) {
		XSSFCell cell = null;
		String codigo = dados.getCodigoDimensao();
		if (NumberUtils.isNumber(codigo)) {
			cell = row.createCell(coluna, XSSFCell.CELL_TYPE_NUMERIC);
			cell.setCellValue(new BigDecimal(codigo).doubleValue());
		} else {
			cell = row.createCell(coluna, XSSFCell.CELL_TYPE_STRING);
			cell.setCellValue(codigo);
		}

		cell.setCellStyle(cellStyleDefault);
		coluna++;

		String descricao = dados.getDescDimensao();

		cell = row.createCell(coluna, XSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(descricao);
		cell.setCellStyle(cellStyleDefault);

		coluna++;

		return coluna;
	}

	/**
	 * Monta em uma matriz todas as combinações possíveis de uma linha da planilha.
	 * 
	 * @param dadosEntidades
	 * @return
	 */
	public static List<List<DTO_Dimensao>> getValoresCombinadosDimensoes(List<DTO_DadosEntidade> dadosEntidades) {
		List<List<DTO_Dimensao>> listaDeDados = new ArrayList<List<DTO_Dimensao>>();

		// Entities whose data is null or empty are left out, so they cannot reduce the combination
		// count to zero.
		for (DTO_DadosEntidade dadosEntidade : dadosEntidades) {
			if (dadosEntidade.getDadosDaBase() != null && dadosEntidade.getDadosDaBase().size() > 0) {
				listaDeDados.add(dadosEntidade.getDadosDaBase());
			}
		}
		List<List<DTO_Dimensao>> lst = permutations(listaDeDados);
		return lst;
	}

	/**
	 * Returns the cartesian product of the lists, one line for each choice of one item from every
	 * list. [a1, a2] and [b1, b2, b3] give 6 lines in the order a1b1, a1b2, a1b3, a2b1 and so on.
	 * A null or empty input returns an unmodifiable empty list, and any empty inner list yields no
	 * lines.
	 */
	public static List<List<DTO_Dimensao>> permutations(List<List<DTO_Dimensao>> collections) {
		if (collections == null || collections.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<List<DTO_Dimensao>> linhasPreenchidas = new LinkedList<>();
			permutationsImpl(collections, linhasPreenchidas, 0, new LinkedList<>());
			return linhasPreenchidas;
		}
	}

	private static void permutationsImpl(List<List<DTO_Dimensao>> origem,
			List<List<DTO_Dimensao>> linhasPreenchidas, int index, List<DTO_Dimensao> current) {

		// Once an item has been chosen from every list, the line being built is complete and is
		// stored.
		if (index == origem.size()) {
			linhasPreenchidas.add(current);
			return;
		}

		List<DTO_Dimensao> dadosEntidade = origem.get(index);

		for (DTO_Dimensao dados : dadosEntidade) {
			// Each branch copies the partial line, so completed lines never share a list.
			List<DTO_Dimensao> copy = new LinkedList<>(current);
			copy.add(dados);
			permutationsImpl(origem, linhasPreenchidas, index + 1, copy);
		}
	}

}
