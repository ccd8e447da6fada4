/*
 * Creates Apache POI cell styles and fonts for a Kardex spreadsheet inside one XSSFWorkbook. The
 * constructor registers two number formats, a plain and a bold Courier New font, a default style
 * and a product header style. Public methods derive further styles from these, mostly by cloning a
 * parent into a freshly created workbook style and then changing alignment, borders, fill, font or
 * number format. Each call registers new styles, and some new fonts, in the workbook instead of
 * returning cached ones.
 */
package br.com.meldaria.modelcore.kardex;

import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class KardexExcelStyles {

	/**
	 * Edge codes understood by both getStyleComBorda overloads; each drawn edge uses borderSize,
	 * which is POI's thin border code.
	 */
	public static final int BORDER_LEFT = 1;
	public static final int BORDER_TOP = 2;
	public static final int BORDER_RIGHT = 3;
	public static final int BORDER_BOTTOM = 4;

	private final XSSFCellStyle STYLE_PADRAO;
	private final XSSFWorkbook workbook;
	public final DataFormat dataFormat;
	public final short dataFormatValores;
	public final short dataFormatQuantidade;
	
	public final XSSFFont FONT;
	public final XSSFFont FONT_NEGRITO;
	public final XSSFCellStyle CABECALHO_PRODUTO;
	
	private final short borderSize = 1;
	public final XSSFColor COR_COLUNA_ENTRADA = new XSSFColor(new byte[] { (byte) 226, (byte) 239, (byte) 218 });
	public final XSSFColor COR_COLUNA_SAIDA = new XSSFColor(new byte[] {  (byte) 169, (byte) 208, (byte) 142 });
	public final XSSFColor COR_COLUNA_SALDO = new XSSFColor(new byte[] { (byte) 198, (byte) 224, (byte) 180 });
	private final XSSFColor COR_LINHA = new XSSFColor(new byte[] { (byte) 221, (byte) 221, (byte) 221 });

	public KardexExcelStyles(XSSFWorkbook workbook) {
		this.workbook = workbook;

		this.dataFormat = workbook.createDataFormat();
		this.dataFormatValores =  dataFormat.getFormat("#,##0.00");
		this.dataFormatQuantidade =  dataFormat.getFormat("#,##0.000");
		// The fonts must be built before buildStylePadrao reads FONT and before
		// getStyleCabecalhoProduto reads FONT_NEGRITO; either call made earlier would see a null
		// field.
		this.FONT = getFont();
		this.FONT_NEGRITO = getFontNegrito();

		// Styles
		this.STYLE_PADRAO = buildStylePadrao();
		

		this.CABECALHO_PRODUTO = getStyleCabecalhoProduto();
	}

	/**
	 * Clones every attribute of stylePai into a new style, then forces right alignment and the
	 * two-decimal grouped pattern, so 1234.5 renders as 1,234.50 in that pattern's notation.
	 */
	public XSSFCellStyle addStyleValoresNumericos(CellStyle stylePai) {
		XSSFCellStyle style = workbook.createCellStyle();
		style.cloneStyleFrom(stylePai);

		style.setAlignment(CellStyle.ALIGN_RIGHT);
		style.setDataFormat(dataFormatValores);

		return style;
	}

	public XSSFCellStyle getStyleValoresNumericos() {
		return addStyleValoresNumericos(STYLE_PADRAO);
	}

	/**
	 * The source style is left unchanged; only the copy receives the solid COR_LINHA fill.
	 */
	public XSSFCellStyle addStyleZebra(CellStyle style) {
		XSSFCellStyle styleLinhaColorida = workbook.createCellStyle();
		styleLinhaColorida.cloneStyleFrom(style);

		styleLinhaColorida.setFillForegroundColor(COR_LINHA);
		styleLinhaColorida.setFillPattern(CellStyle.SOLID_FOREGROUND);

		return styleLinhaColorida;
	}

	public XSSFCellStyle getStyleFooter() {
		XSSFCellStyle styleFooter = getStyleValoresNumericos();
		styleFooter.setBorderBottom(KardexExcelStyles.this.borderSize);
		return styleFooter;
	}

	/**
	 * Built from scratch rather than from STYLE_PADRAO: only the plain font and right alignment
	 * are set, with no fill, borders or number format.
	 */
	public XSSFCellStyle getStyleCorpoMovimentacao() {
		XSSFCellStyle styleCellProduto = workbook.createCellStyle();
		styleCellProduto.setFont(KardexExcelStyles.this.FONT);
		styleCellProduto.setAlignment(CellStyle.ALIGN_RIGHT);
		return styleCellProduto;
	}

	/**
	 * Keeps the right edge from getStyleCorpoComBordaLateral and only switches the alignment to
	 * left.
	 */
	public XSSFCellStyle getStyleDescricao() {
		XSSFCellStyle styleDescProduto = getStyleCorpoComBordaLateral();
		styleDescProduto.setAlignment(CellStyle.ALIGN_LEFT);
		return styleDescProduto;
	}

	/**
	 * Draws top, right and bottom edges with the bold font on top of getStyleDescricao, leaving
	 * only the left edge open.
	 */
	public XSSFCellStyle getStyleDescricaoProdutoTotalizador() {
		XSSFCellStyle style = getStyleDescricao();
		style.setBorderRight(borderSize);
		style.setBorderBottom(borderSize);
		style.setBorderTop(borderSize);
		style.setFont(FONT_NEGRITO);

		return style;
	}

	/**
	 * A value outside the four BORDER_* codes returns an unbordered copy of style.
	 */
	public XSSFCellStyle getStyleComBorda(CellStyle style, int border) {

		XSSFCellStyle styleComBorda = workbook.createCellStyle();
		styleComBorda.cloneStyleFrom(style);

		if (border == BORDER_LEFT) {
			styleComBorda.setBorderLeft(borderSize);
		} else if (border == BORDER_TOP) {
			styleComBorda.setBorderTop(borderSize);
		} else if (border == BORDER_RIGHT) {
			styleComBorda.setBorderRight(borderSize);
		} else if (border == BORDER_BOTTOM) {
			styleComBorda.setBorderBottom(borderSize);
		}

		return styleComBorda;

	}

	/**
	 * Draws every listed edge on one copy; repeats are harmless and an empty list gives a plain
	 * copy. Elements are unboxed for comparison, so a null element throws NullPointerException.
	 */
	public XSSFCellStyle getStyleComBorda(CellStyle style, List<Integer> borders) {
		XSSFCellStyle styleComBorda = workbook.createCellStyle();
		styleComBorda.cloneStyleFrom(style);

		for (Integer border : borders) {
			if (border == BORDER_LEFT) {
				styleComBorda.setBorderLeft(borderSize);
			}
			if (border == BORDER_TOP) {
				styleComBorda.setBorderTop(borderSize);
			}
			if (border == BORDER_RIGHT) {
				styleComBorda.setBorderRight(borderSize);
			}
			if (border == BORDER_BOTTOM) {
				styleComBorda.setBorderBottom(borderSize);
			}
		}

		return styleComBorda;
	}

	public XSSFCellStyle getStyleColunasProduto() {
		XSSFCellStyle styleColunasProduto = getStylePadraoComCorFundo();
		styleColunasProduto.setAlignment(CellStyle.ALIGN_CENTER);
		styleColunasProduto.setFont(FONT_NEGRITO);

		return styleColunasProduto;
	}

	/**
	 * Replaces the fill colour inherited through getStyleColunasProduto with cor, keeping its
	 * solid pattern, bold font and centring, and adds a top edge.
	 */
	public XSSFCellStyle getStyleColunasMovimentacaoComCor(XSSFColor cor) {
		XSSFCellStyle style = getStyleColunasProduto();
		style.setFillForegroundColor(cor);
		style.setBorderTop(borderSize);

		return style;
	}

	public CellStyle getStyleColunasPrincipais() {
		XSSFCellStyle styleColunasPrincipais = getStylePadraoComCorFundo();
		styleColunasPrincipais.setBorderTop(borderSize);
		styleColunasPrincipais.setAlignment(CellStyle.ALIGN_CENTER);

		return styleColunasPrincipais;
	}

	public CellStyle getStyleHeaders() {
		XSSFCellStyle styleHeaders = getStylePadraoComCorFundo();
		styleHeaders.setBorderBottom(borderSize);
		styleHeaders.setAlignment(CellStyle.ALIGN_LEFT);
		return styleHeaders;
	}

	/**
	 * Starts from getStyleCorpoMovimentacao instead of a caller's style; vlrUnitarioFormat is
	 * registered in the workbook if it is new.
	 */
	public CellStyle getStyleValorUnitario(String vlrUnitarioFormat) {
		CellStyle styleValorUnitario = getStyleCorpoMovimentacao();
		styleValorUnitario.setDataFormat(dataFormat.getFormat(vlrUnitarioFormat));
		return styleValorUnitario;
	}

	public CellStyle addStyleFormat(CellStyle cellStyle, String vlrUnitarioformat) {
		return addStyleFormat(cellStyle, dataFormat.getFormat(vlrUnitarioformat));
	}

	public CellStyle addStyleFormat(CellStyle cellStyle, short vlrUnitarioformat) {
		CellStyle styleValorUnitario = workbook.createCellStyle();
		styleValorUnitario.cloneStyleFrom(cellStyle);
		styleValorUnitario.setDataFormat(vlrUnitarioformat);
		return styleValorUnitario;
	}

	/**
	 * The copy gets a new plain Courier New font in a fixed colour, so a bold font on the source
	 * style is replaced rather than kept.
	 */
	public XSSFCellStyle addStyleDestacaVlrUnitarioSaida(CellStyle style) {
		XSSFCellStyle styleDestaque = workbook.createCellStyle();
		styleDestaque.cloneStyleFrom(style);
		XSSFColor color = new XSSFColor(new byte[] { (byte) 255, (byte) 0, (byte) 0 });
		XSSFFont font = getFont();
		font.setColor(color);
		styleDestaque.setFont(font);

		return styleDestaque;
	}

	// Private methods

	private XSSFCellStyle buildStylePadrao() {
		XSSFCellStyle stylePadrao = workbook.createCellStyle();
		stylePadrao.setFont(KardexExcelStyles.this.FONT);

		return stylePadrao;
	}

	/**
	 * Starts from a clone of STYLE_PADRAO, inheriting its plain font, then sets a solid fill in a
	 * fixed colour; the column and header styles build on it.
	 */
	private XSSFCellStyle getStylePadraoComCorFundo() {
		XSSFCellStyle style = (XSSFCellStyle) STYLE_PADRAO.clone();

		XSSFColor color = new XSSFColor(new byte[] { (byte) 208, (byte) 206, (byte) 206 });
		style.setFillForegroundColor(color);
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);

		return style;
	}
	
	
	/**
	 * Each call creates a separate workbook font, Courier New at 10 points, so FONT, FONT_NEGRITO
	 * and each highlight font are distinct entries.
	 */
	private XSSFFont getFont() {
		XSSFFont font = workbook.createFont();
		font.setFontHeightInPoints((short) 10);
		font.setFontName("Courier New");
		
		return font;
	}
	
	private XSSFFont getFontNegrito() {
		XSSFFont font = getFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		return font;
	}
	
	private XSSFCellStyle getStyleCorpoComBordaLateral() {
		XSSFCellStyle styleCellProduto = getStyleCorpoMovimentacao();
		styleCellProduto.setBorderRight(borderSize);

		return styleCellProduto;
	}

	

	public XSSFCellStyle getStyleNumNota() {
		XSSFCellStyle style = getStyleCorpoComBordaLateral();
		style.setDataFormat(dataFormat.getFormat("#,##"));
		return style;
	}
	
	/**
	 * Built once in the constructor and shared through CABECALHO_PRODUTO, so changing that style
	 * changes every cell that uses it.
	 */
	private XSSFCellStyle getStyleCabecalhoProduto() {
		XSSFColor color = new XSSFColor(new byte[] { (byte) 191, (byte) 191, (byte) 189 });
		XSSFCellStyle style = workbook.createCellStyle();

		style.setFillForegroundColor(color);
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);
		style.setBorderTop(borderSize);
		style.setBorderBottom(borderSize);
		style.setFont(FONT_NEGRITO);
		return style;
	}
	
}
