/*
 * Builds a one-sheet XLSX kardex report from a KardexDataSource and returns it as bytes. buildXlsx
 * writes the title in row 0, section labels in row 2 and column headings in row 3, then reads the
 * data source record by record from row 4 on. Each run of consecutive records sharing a product
 * (plus local and controle when those options are on) gets a heading row with its initial balance,
 * one row per movement, and a totals row followed by an empty row. Per-group running sums live in
 * mapTotalizadores: the movement pass fills it and the footer in columns P to U of rows 1 and 2
 * reads it afterwards, so the footer must come last. A configuration parameter chooses between
 * styled writers and plain writers that set values only.
 */
package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.modelcore.util.GridXLSUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds the workbook and the cursor state shared by all writing methods; numRow and
 * mapTotalizadores change as buildXlsx runs.
 */
public class KardexExcel {

    private final XSSFWorkbook workbook;
    private final XSSFSheet sheet;
    /**
     * Style factory bound to this workbook; POI cell styles belong to one workbook, so it is built
     * from the same instance.
     */
    private final KardexExcelStyles styles;
    /**
     * Used for every date cell and for the period in the title row; SimpleDateFormat keeps mutable
     * state, so this instance is not safe to share across threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private final KardexDataSource dataSource;
    private final Map<String, Object> params;
    private final Boolean agruparPorLocal;
    private final Boolean usaControleCusto;
    private final Boolean usarZebra;
    private final ValorUnitarioFormatter valorUnitarioFormatter;

    /**
     * Next free sheet row for group headings, movements and totals, since rows 0 to 3 hold the
     * title, footer labels, section labels and column headings; each writer takes the current
     * value and then increments it.
     */
    private int numRow = 4;

    /**
     * Column letters that get the extra border from getStyleComBorda(style, 3) in heading and
     * movement rows, marking the end of each column block.
     */
    private final List<String> colunasComBorda = Arrays.asList("A", "C", "F", "I", "L", "M");
    /**
     * 64 significant digits with HALF_UP, handed to every totalizer and used for the unit balance
     * divisions, so quotients such as 10/3 round instead of throwing ArithmeticException.
     */
    private final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Per-group running totals keyed by getKeyTotalizadores; created fresh by montarMovimentacoes
     * and read by calculateFooter, which would throw NullPointerException if the movement pass had
     * not run first.
     */
    private HashMap<String, TotalizadorMovimentacaoKardexExcel> mapTotalizadores;
    /**
     * True selects the styled writers; false selects the ones that set values only. The
     * constructor overwrites this default from a system parameter.
     */
    private boolean considerarFormatacao = true;

    /**
     * Reads its options from params by key; the Boolean flags are later unboxed, so
     * AGRUPAR_POR_LOCAL, USA_CONTROLE_CUSTO, USAR_ZEBRA and ZERAR_SALDO_AO_ZERAR_ESTOQUE must be
     * present and non-null, and VLR_UNIT_FORMAT must hold a ValorUnitarioFormatter.
     */
    public KardexExcel(KardexDataSource dataSource, Map<String, Object> params) throws Exception {
        this.workbook = new XSSFWorkbook();
        this.sheet = workbook.createSheet("Report");
        this.styles = new KardexExcelStyles(workbook);
        this.dataSource = dataSource;
        this.params = params;
        this.agruparPorLocal = (Boolean) params.get("AGRUPAR_POR_LOCAL");
        this.usaControleCusto = (Boolean) params.get("USA_CONTROLE_CUSTO");
        this.usarZebra = (Boolean) params.get("USAR_ZEBRA");
        this.valorUnitarioFormatter = (ValorUnitarioFormatter) params.get("VLR_UNIT_FORMAT");

        // The parameter's value decides the branch taken in montarMovimentacoes and
        // preencherMovimentacao: true means the styled heading, totals and movement cells.
        considerarFormatacao = MGECoreParameter.getParameterAsBoolean("mgecom.kardex.excel.sem.stilo");
    }
    
    /**
     * Runs the steps in a fixed order: the header rows must exist before createFooter, which
     * reuses row 2, and the movement pass must fill mapTotalizadores before the footer sums it.
     * Any exception is printed and the bytes written so far are returned, an empty array if the
     * failure came before workbook.write.
     */
    public byte[] buildXlsx() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);

        try {
            // Title row 0 without the block borders, then section labels in row 2 with them;
            // column M gets its border in both.
            createHeaders(montarColunaHeaders(), styles.getStyleHeaders(), false, 0);
            createHeaders(montarColunasPrincipais(), styles.getStyleColunasPrincipais(), true, 2);
            this.createHeadersMovimentacoes();
            this.montarMovimentacoes();
            this.createFooter();

            workbook.write(bout);
            bout.flush();
            bout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bout.toByteArray();
    }

    /**
     * Writes the grand totals beside the report, labels in row 1 and values in row 2 over columns
     * P to U, coloured as entries, exits and balance like the movement headings.
     */
    private void createFooter() {
        Row rowCab = sheet.createRow(1);

        XSSFCellStyle styleEntradas = styles.getStyleColunasMovimentacaoComCor(styles.COR_COLUNA_ENTRADA);
        XSSFCellStyle styleSaidas = styles.getStyleColunasMovimentacaoComCor(styles.COR_COLUNA_SAIDA);
        XSSFCellStyle styleSaldos = styles.getStyleColunasMovimentacaoComCor(styles.COR_COLUNA_SALDO);

        Cell cellTotalEntradas = rowCab.createCell(15);
        cellTotalEntradas.setCellValue("Total Entradas");
        cellTotalEntradas.setCellStyle(styles.getStyleComBorda(styleEntradas, 1));

        Cell cellValorEntradas = rowCab.createCell(16);
        cellValorEntradas.setCellValue("Valor Entradas");
        cellValorEntradas.setCellStyle(styles.getStyleComBorda(styleEntradas, 3));

        Cell cellTotalSaidas = rowCab.createCell(17);
        cellTotalSaidas.setCellValue("Total Saídas");
        cellTotalSaidas.setCellStyle(styleSaidas);

        Cell cellValorSaidas = rowCab.createCell(18);
        cellValorSaidas.setCellValue("Valor Saídas");
        cellValorSaidas.setCellStyle(styles.getStyleComBorda(styleSaidas, 3));

        Cell cellQuantidadeSaldo = rowCab.createCell(19);
        cellQuantidadeSaldo.setCellValue("Qntd. Saldo");
        cellQuantidadeSaldo.setCellStyle(styleSaldos);

        Cell cellVlrSaldo = rowCab.createCell(20);
        cellVlrSaldo.setCellValue("Vlr. Total Saldo");
        cellVlrSaldo.setCellStyle(styles.getStyleComBorda(styleSaldos, 3));

        // getRow returns the row createHeaders already built for the section labels, so the totals
        // sit beside them; this relies on buildXlsx having written row 2 first, otherwise getRow
        // returns null.
        Row rowValue = sheet.getRow(2);
        Map<String, BigDecimal> footerMap = calculateFooter();

        XSSFCellStyle styleTotalEntradas = styles.getStyleFooter();
        // Left border on the first value cell, closing the totals block on its left like the
        // bordered label above it.
        styleTotalEntradas.setBorderLeft((short) 1);

        Cell cellTotEntradas = rowValue.createCell(15);
        cellTotEntradas.setCellValue(this.calculateFooter().get("QtdTotalEntradas").doubleValue());
        cellTotEntradas.setCellStyle(styleTotalEntradas);

        Cell cellVlrEntradas = rowValue.createCell(16);
        cellVlrEntradas.setCellValue(footerMap.get("VlrTotalEntradas").doubleValue());
        cellVlrEntradas.setCellStyle(styles.getStyleComBorda(styles.getStyleFooter(), 3));

        Cell cellTotSaidas = rowValue.createCell(17);
        cellTotSaidas.setCellValue(footerMap.get("QtdTotalSaidas").doubleValue());
        cellTotSaidas.setCellStyle(styles.getStyleFooter());

        Cell cellVlrSaidas = rowValue.createCell(18);
        cellVlrSaidas.setCellValue(footerMap.get("VlrTotalSaidas").doubleValue());
        cellVlrSaidas.setCellStyle(styles.getStyleComBorda(styles.getStyleFooter(), 3));

        Cell cellQntSaldos = rowValue.createCell(19);
        cellQntSaldos.setCellValue(footerMap.get("QtdTotalSaldos").doubleValue());
        cellQntSaldos.setCellStyle(styles.getStyleFooter());

        Cell cellVlrSaldos = rowValue.createCell(20);
        cellVlrSaldos.setCellValue(footerMap.get("VlrTotalSaldos").doubleValue());
        cellVlrSaldos.setCellStyle(styles.getStyleComBorda(styles.getStyleFooter(), 3));

        // Sized after the values are written so each width fits both the label and the number.
        sheet.autoSizeColumn(15);
        sheet.autoSizeColumn(16);
        sheet.autoSizeColumn(17);
        sheet.autoSizeColumn(18);
        sheet.autoSizeColumn(19);
        sheet.autoSizeColumn(20);

    }

    /**
     * Sums every group's totalizer; the balance value only counts groups whose running balance
     * quantity is above zero, the same rule the totals row uses. For groups A (quantity 10, value
     * 100) and B (quantity -2, value 30), QtdTotalSaldos is 8 and VlrTotalSaldos is 100.
     */
    private Map<String, BigDecimal> calculateFooter() {
        Map<String, BigDecimal> footer = new HashMap<String, BigDecimal>();
        BigDecimal qtdTotalEntradas = BigDecimal.ZERO;
        BigDecimal vlrTotalEntradas = BigDecimal.ZERO;
        BigDecimal qtdTotalSaidas = BigDecimal.ZERO;
        BigDecimal vlrTotalSaidas = BigDecimal.ZERO;
        BigDecimal qtdTotalSaldos = BigDecimal.ZERO;
        BigDecimal vlrTotalSaldos = BigDecimal.ZERO;

        for (TotalizadorMovimentacaoKardexExcel totalizador : this.mapTotalizadores.values()) {
            qtdTotalEntradas = qtdTotalEntradas.add(totalizador.quantidadeTotalEntradaPorProduto);
            vlrTotalEntradas = vlrTotalEntradas.add(totalizador.valorTotalEntradaPorProduto);
            qtdTotalSaidas = qtdTotalSaidas.add(totalizador.quantidadeTotalSaidaPorProduto);
            vlrTotalSaidas = vlrTotalSaidas.add(totalizador.valorTotalSaidaPorProduto);
            qtdTotalSaldos = qtdTotalSaldos.add(totalizador.quantidadeTotalSaldoPorProduto);
            if (totalizador.quantidadeTotalSaldoPorProduto.compareTo(BigDecimal.ZERO) > 0) {
                vlrTotalSaldos = vlrTotalSaldos.add(totalizador.valorTotalSaldoPorProduto);
            }
        }

        footer.put("QtdTotalEntradas", qtdTotalEntradas);
        footer.put("VlrTotalEntradas", vlrTotalEntradas);
        footer.put("QtdTotalSaidas", qtdTotalSaidas);
        footer.put("VlrTotalSaidas", vlrTotalSaidas);
        footer.put("QtdTotalSaldos", qtdTotalSaldos);
        footer.put("VlrTotalSaldos", vlrTotalSaldos);

        return footer;
    }

    /**
     * Builds the group key from the product code, adding ;local and ;controle only when those
     * options are on. With both on, product 12, local 3 and empty controle give 12;3; and with
     * both off, every local and controle of product 12 share the key 12.
     */
    private String getKeyTotalizadores(String codProd, String codLocal, String codControle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(codProd);

        if (agruparPorLocal) {
            stringBuilder.append(";").append(codLocal);
        }

        if (usaControleCusto) {
            stringBuilder.append(";").append(codControle);
        }

        return stringBuilder.toString();
    }
    /**
     * Reads the data source once, writing a heading when the group changes, a totals row for the
     * group just closed, and a movement row for every record. Groups are detected only against the
     * previous record, so records of one group are expected to arrive together; a key that
     * reappears later reuses its totalizer and gets another heading that adds its initial balance
     * again.
     */
    private void montarMovimentacoes() throws Exception {
        this.mapTotalizadores = new HashMap<String, TotalizadorMovimentacaoKardexExcel>();
        String codProdAnterior = "0";
        String codLocalAnterior = null;
        String codControleAnterior = null;
        String descProd = null;
        String keyTotalizadores = null;
        // Zebra state is reset on every group change and flipped on each further record when
        // usarZebra is on, so inside a group the first movement is plain, the second shaded, the
        // third plain.
        boolean colorirLinha = false;

        while (dataSource.next()) {
            String codProd = StringUtils.getNullAsEmpty(dataSource.getFieldValue("CODPROD"));
            String codLocal = StringUtils.getNullAsEmpty(dataSource.getFieldValue("CODLOCALORIG"));
            String codControle = StringUtils.getNullAsEmpty(dataSource.getFieldValue("CONTROLE"));
            keyTotalizadores = getKeyTotalizadores(codProd, codLocal, codControle);

            // Fetched or created before the change check, so a new group's heading seeds this
            // group's totalizer with its initial balance.
            final TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel = getTotalizadorMovimentacaoKardexExcel(keyTotalizadores, mapTotalizadores);
            boolean mudouProduto = !codProd.equals(codProdAnterior);

            if (agruparPorLocal) {
                mudouProduto = mudouProduto || !codLocal.equals(codLocalAnterior);
            }

            if (usaControleCusto) {
                mudouProduto = mudouProduto || !codControle.equals(codControleAnterior);
            }

            if (mudouProduto) {
                colorirLinha = false;

                // descProd is still null before the first group, so there is no earlier group to
                // close with a totals row.
                if (descProd != null) {
                    if (considerarFormatacao) {
                        // The key is rebuilt from the previous codes because keyTotalizadores
                        // already names the new group.
                        preencheTotalizadoresMovimentacao(this.mapTotalizadores, getKeyTotalizadores(codProdAnterior, codLocalAnterior, codControleAnterior), descProd);
                    } else {
                        preencheTotalizadoresMovimentacaoSemFormatacao(this.mapTotalizadores, getKeyTotalizadores(codProdAnterior, codLocalAnterior, codControleAnterior), descProd);
                    }
                }

                // The heading reads the current record, the first of the new group, and its
                // description is kept for the movement rows and the group's totals row.
                descProd = considerarFormatacao ? preencheCabecalhoMovimentacao(totalizadorMovimentacaoKardexExcel) : preencheCabecalhoMovimentacaoSemFormatacao(totalizadorMovimentacaoKardexExcel);
            } else if (usarZebra) {
                colorirLinha = !colorirLinha;
            }

            // Called for every record, including the one that opened the group, after the heading
            // so its row lands below it.
            preencherMovimentacao(totalizadorMovimentacaoKardexExcel, descProd, colorirLinha);

            // Remembers this record's codes for the next change check and for rebuilding the key
            // of the group being closed.
            codProdAnterior = codProd;
            codLocalAnterior = codLocal;
            codControleAnterior = codControle;
        }

        // Closes the last group; with an empty data source keyTotalizadores is still null and both
        // writers return without adding a row.
        if (considerarFormatacao) {
            preencheTotalizadoresMovimentacao(this.mapTotalizadores, keyTotalizadores, descProd);
        } else {
            preencheTotalizadoresMovimentacaoSemFormatacao(this.mapTotalizadores, keyTotalizadores, descProd);
        }
    }

    /**
     * Returns the group's totalizer, creating and storing an empty one on first use so later
     * records with the same key add to it.
     */
    private TotalizadorMovimentacaoKardexExcel getTotalizadorMovimentacaoKardexExcel(String key, Map<String, TotalizadorMovimentacaoKardexExcel> mapTotalizadores) {
        TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel;
        if (mapTotalizadores.get(key) != null) {
            totalizadorMovimentacaoKardexExcel = mapTotalizadores.get(key);
        } else {
            totalizadorMovimentacaoKardexExcel = new TotalizadorMovimentacaoKardexExcel(mathContext);
            mapTotalizadores.put(key, totalizadorMovimentacaoKardexExcel);
        }
        return totalizadorMovimentacaoKardexExcel;
    }

    /**
     * Builds the group label from the current record, e.g. Produto 10 - X/Controle: L1/Local: 2 -
     * Y. Controle is added only when usaControleCusto is on and it isn't blank; local only when
     * agruparPorLocal is on and its code isn't blank, with its name only if present.
     */
    private String getDescProduto() throws SQLException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Produto ").append(dataSource.getFieldValue("CODPROD")).append(" - ");
        stringBuilder.append(dataSource.getFieldValue("DESCRPROD"));

        String controle = StringUtils.getNullAsEmpty(dataSource.getFieldValue("CONTROLE")).trim();
        if (usaControleCusto && !controle.isEmpty()) {
            stringBuilder.append("/Controle: ").append(controle);
        }

        String codlocalorig = StringUtils.getNullAsEmpty(dataSource.getFieldValue("CODLOCALORIG")).trim();
        String descrlocal = StringUtils.getNullAsEmpty(dataSource.getFieldValue("DESCRLOCAL")).trim();

        if (agruparPorLocal && !codlocalorig.isEmpty()) {
            stringBuilder.append("/Local: ").append(codlocalorig);
            if (!descrlocal.isEmpty()) {
                stringBuilder.append(" - ").append(descrlocal);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Writes the styled heading row for a new group: the label and its style fill A to I, J to L
     * show initial quantity, average cost and value, and M only carries the closing border. It
     * also seeds the group's totalizer with the initial quantity and value, so running balances
     * and the totals row start from them.
     */
    private String preencheCabecalhoMovimentacao(TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel) throws Exception {
        Row rowCab = sheet.createRow(numRow++);
        XSSFCellStyle styleCab = styles.CABECALHO_PRODUTO;
        String descProd = getDescProduto();

        Cell cell = rowCab.createCell(0);
        cell.setCellValue(descProd);
        cell.setCellStyle(styleCab);

        rowCab.createCell(1).setCellStyle(styleCab);
        rowCab.createCell(2).setCellStyle(styleCab);
        rowCab.createCell(3).setCellStyle(styleCab);
        rowCab.createCell(4).setCellStyle(styleCab);
        rowCab.createCell(5).setCellStyle(styleCab);
        rowCab.createCell(6).setCellStyle(styleCab);
        rowCab.createCell(7).setCellStyle(styleCab);
        rowCab.createCell(8).setCellStyle(styleCab);

        XSSFCellStyle styleCabValores = (XSSFCellStyle) styleCab.clone();
        styleCabValores.setDataFormat(styles.dataFormatValores);

        BigDecimal saldoInicial = dataSource.getFieldValueAsBigDecimal("SaldoInicial");
        Cell cellSaldoInicial = rowCab.createCell(9);
        cellSaldoInicial.setCellValue(saldoInicial.doubleValue());
        // Quantity format is layered on the cloned value style here, while the unit cost cell next
        // uses the pattern chosen by valorUnitarioFormatter.
        cellSaldoInicial.setCellStyle(styles.addStyleFormat(styleCabValores, styles.dataFormatQuantidade));

        totalizadorMovimentacaoKardexExcel.addQuantidadeTotaSaldoPorProduto(saldoInicial);

        BigDecimal custoMedioInicial = dataSource.getFieldValueAsBigDecimal("CustoMedioInicial");
        Cell cellCustoMedioInicial = rowCab.createCell(10);
        cellCustoMedioInicial.setCellValue(custoMedioInicial.doubleValue());
        cellCustoMedioInicial.setCellStyle(styles.addStyleFormat(styleCabValores, valorUnitarioFormatter.getPattern()));

        BigDecimal valorSaldoInicial = dataSource.getFieldValueAsBigDecimal("ValorSaldoInicial");
        Cell cellvalorSaldoInicial = rowCab.createCell(11);
        cellvalorSaldoInicial.setCellValue(valorSaldoInicial.doubleValue());
        cellvalorSaldoInicial.setCellStyle(styleCabValores);
        totalizadorMovimentacaoKardexExcel.addValorTotalSaldoPorProduto(valorSaldoInicial);

        rowCab.createCell(12).setCellStyle(styles.getStyleComBorda(styleCab, 3));
        return descProd;
    }

    /**
     * Writes the styled totals row for a group, then skips one row as a gap. Entry and exit cells
     * show totals and the unit averages the totalizer computes; the balance unit and value show
     * zero unless the running balance quantity is above zero.
     */
    private void preencheTotalizadoresMovimentacao(Map<String, TotalizadorMovimentacaoKardexExcel> mapTotalizadores, String key, String descProd) {
        // A null key means no record was read, so no group exists to total.
        if (key == null) {
            return;
        }

        Row row = sheet.createRow(numRow++);

        CellStyle styleDescProd = styles.getStyleDescricaoProdutoTotalizador();
        Cell cellProduto = row.createCell(0);
        cellProduto.setCellValue(descProd);
        cellProduto.setCellStyle(styleDescProd);

        // Two numeric styles derived from the description style: the one without a right border
        // fills cells inside a block, the bordered one ends each block.
        CellStyle styleComBorda = styles.addStyleValoresNumericos(styleDescProd);
        CellStyle styleSemBorda = styles.addStyleValoresNumericos(styleDescProd);
        styleSemBorda.setBorderRight((short) 0);

        CellStyle styleVlrUnitario = styles.addStyleFormat(styleSemBorda, valorUnitarioFormatter.getPattern());
        CellStyle styleQuantidade = styles.addStyleFormat(styleSemBorda, styles.dataFormatQuantidade);

        row.createCell(1).setCellStyle(styleSemBorda);
        Cell cellTotais = row.createCell(2);
        cellTotais.setCellValue("TOTAIS: ");
        cellTotais.setCellStyle(styleComBorda);

        final TotalizadorMovimentacaoKardexExcel totalizador = mapTotalizadores.get(key);

        BigDecimal valorTotalSaldoProduto = BigDecimal.ZERO;
        BigDecimal valorTotalUnitarioSaldoPorProduto = BigDecimal.ZERO;
        // A zero or negative balance quantity prints zero value and zero unit value, matching the
        // grand total rule in calculateFooter.
        if (totalizador.quantidadeTotalSaldoPorProduto.compareTo(BigDecimal.ZERO) > 0) {
            valorTotalSaldoProduto = totalizador.valorTotalSaldoPorProduto;
            valorTotalUnitarioSaldoPorProduto = totalizador.getValorUnitarioSaldoPorProduto();
        }

        Cell cellQntdEntrada = row.createCell(3);
        cellQntdEntrada.setCellValue(totalizador.quantidadeTotalEntradaPorProduto.doubleValue());
        cellQntdEntrada.setCellStyle(styleQuantidade);

        Cell cellUnitarioEntrada = row.createCell(4);
        cellUnitarioEntrada.setCellValue(totalizador.getValorUnitarioEntradaPorProduto().doubleValue());
        cellUnitarioEntrada.setCellStyle(styleVlrUnitario);

        Cell cellVlrEntrada = row.createCell(5);
        cellVlrEntrada.setCellValue(totalizador.valorTotalEntradaPorProduto.doubleValue());
        cellVlrEntrada.setCellStyle(styleComBorda);

        Cell cellQntSaida = row.createCell(6);
        cellQntSaida.setCellValue(totalizador.quantidadeTotalSaidaPorProduto.doubleValue());
        cellQntSaida.setCellStyle(styleQuantidade);

        Cell cellUnitarioSaida = row.createCell(7);
        cellUnitarioSaida.setCellValue(totalizador.getValorUnitarioSaidaPorProduto().doubleValue());
        cellUnitarioSaida.setCellStyle(styleVlrUnitario);

        Cell cellVlrSaida = row.createCell(8);
        cellVlrSaida.setCellValue(totalizador.valorTotalSaidaPorProduto.doubleValue());
        cellVlrSaida.setCellStyle(styleComBorda);

        Cell cellQntdSaldo = row.createCell(9);
        cellQntdSaldo.setCellValue(totalizador.quantidadeTotalSaldoPorProduto.doubleValue());
        cellQntdSaldo.setCellStyle(styleQuantidade);

        Cell cellUnitarioSaldo = row.createCell(10);
        cellUnitarioSaldo.setCellValue(valorTotalUnitarioSaldoPorProduto.doubleValue());
        cellUnitarioSaldo.setCellStyle(styleVlrUnitario);

        Cell cellValorSaldo = row.createCell(11);
        cellValorSaldo.setCellValue(valorTotalSaldoProduto.doubleValue());
        cellValorSaldo.setCellStyle(styleComBorda);

        row.createCell(12).setCellStyle(styleComBorda);

        // Leaves an empty row before the next group's heading.
        numRow++;
    }

    private String preencheCabecalhoMovimentacaoSemFormatacao(TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel) throws Exception {
        Row rowCab = sheet.createRow(numRow++);

        String descProd = getDescProduto();

        Cell cell = rowCab.createCell(0);
        cell.setCellValue(descProd);

        rowCab.createCell(1);
        rowCab.createCell(2);
        rowCab.createCell(3);
        rowCab.createCell(4);
        rowCab.createCell(5);
        rowCab.createCell(6);
        rowCab.createCell(7);
        rowCab.createCell(8);

        BigDecimal saldoInicial = dataSource.getFieldValueAsBigDecimal("SaldoInicial");
        Cell cellSaldoInicial = rowCab.createCell(9);
        cellSaldoInicial.setCellValue(saldoInicial.doubleValue());
        totalizadorMovimentacaoKardexExcel.addQuantidadeTotaSaldoPorProduto(saldoInicial);

        BigDecimal custoMedioInicial = dataSource.getFieldValueAsBigDecimal("CustoMedioInicial");
        Cell cellCustoMedioInicial = rowCab.createCell(10);
        cellCustoMedioInicial.setCellValue(custoMedioInicial.doubleValue());

        BigDecimal valorSaldoInicial = dataSource.getFieldValueAsBigDecimal("ValorSaldoInicial");
        Cell cellvalorSaldoInicial = rowCab.createCell(11);
        cellvalorSaldoInicial.setCellValue(valorSaldoInicial.doubleValue());
        totalizadorMovimentacaoKardexExcel.addValorTotalSaldoPorProduto(valorSaldoInicial);

        return descProd;
    }

    /**
     * Same totals and gap row as the styled version without styles; cells B and M are not created.
     */
    private void preencheTotalizadoresMovimentacaoSemFormatacao(Map<String, TotalizadorMovimentacaoKardexExcel> mapTotalizadores, String key, String descProd) {
        if (key == null) {
            return;
        }

        Row row = sheet.createRow(numRow++);
        Cell cellProduto = row.createCell(0);
        cellProduto.setCellValue(descProd);

        Cell cellTotais = row.createCell(2);
        cellTotais.setCellValue("TOTAIS: ");

        final TotalizadorMovimentacaoKardexExcel totalizador = mapTotalizadores.get(key);

        BigDecimal valorTotalSaldoProduto = BigDecimal.ZERO;
        BigDecimal valorTotalUnitarioSaldoPorProduto = BigDecimal.ZERO;
        if (totalizador.quantidadeTotalSaldoPorProduto.compareTo(BigDecimal.ZERO) > 0) {
            valorTotalSaldoProduto = totalizador.valorTotalSaldoPorProduto;
            valorTotalUnitarioSaldoPorProduto = totalizador.getValorUnitarioSaldoPorProduto();
        }

        Cell cellQntdEntrada = row.createCell(3);
        cellQntdEntrada.setCellValue(totalizador.quantidadeTotalEntradaPorProduto.doubleValue());

        Cell cellUnitarioEntrada = row.createCell(4);
        cellUnitarioEntrada.setCellValue(totalizador.getValorUnitarioEntradaPorProduto().doubleValue());

        Cell cellVlrEntrada = row.createCell(5);
        cellVlrEntrada.setCellValue(totalizador.valorTotalEntradaPorProduto.doubleValue());

        Cell cellQntSaida = row.createCell(6);
        cellQntSaida.setCellValue(totalizador.quantidadeTotalSaidaPorProduto.doubleValue());

        Cell cellUnitarioSaida = row.createCell(7);
        cellUnitarioSaida.setCellValue(totalizador.getValorUnitarioSaidaPorProduto().doubleValue());

        Cell cellVlrSaida = row.createCell(8);
        cellVlrSaida.setCellValue(totalizador.valorTotalSaidaPorProduto.doubleValue());

        Cell cellQntdSaldo = row.createCell(9);
        cellQntdSaldo.setCellValue(totalizador.quantidadeTotalSaldoPorProduto.doubleValue());

        Cell cellUnitarioSaldo = row.createCell(10);
        cellUnitarioSaldo.setCellValue(valorTotalUnitarioSaldoPorProduto.doubleValue());

        Cell cellValorSaldo = row.createCell(11);
        cellValorSaldo.setCellValue(valorTotalSaldoProduto.doubleValue());
        numRow++;
    }

    private Class<?> resolveType(String type) {
        switch (type) {
            case "I":
            case "F":
                return BigDecimal.class;
            case "S":
                return String.class;
            case "T":
                return Timestamp.class;
            case "D":
                return Date.class;
            default:
                return Object.class;
        }
    }

    /**
     * representa a linha principal com os dados de entrada, saída e saldo
     */
    private void preencherMovimentacao(TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel, String descProd, Boolean colorirLinha) throws Exception {

        // Records whose QTDNEG is zero return before a row is created, so they leave no line and
        // add nothing to the totals, and numRow does not advance.
        BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(dataSource.getFieldValueAsBigDecimal("QTDNEG"));
        if (qtdNeg != null && qtdNeg.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // A non-zero ATUALESTOQUE marks a record that moves stock; several value-column rules
        // below treat such records differently.
        BigDecimal atualEstoque = BigDecimalUtil.getValueOrZero(dataSource.getFieldValueAsBigDecimal("ATUALESTOQUE"));
        boolean isAtualEstoqueDiferenteZero = atualEstoque.compareTo(BigDecimal.ZERO) != 0;
        // Unboxed on every record, so the parameter must be present; true makes balance cells
        // follow the data source, false makes them follow the running totalizer.
        boolean zerarSaldoAoZerarEstoque = (Boolean) params.get("ZERAR_SALDO_AO_ZERAR_ESTOQUE");

        String precifica = dataSource.getFieldValue("PRECIFICA");
        String bonificacao = dataSource.getFieldValue("BONIFICACAO");

        BigDecimal qntEntrada = BigDecimal.ZERO;
        BigDecimal vlrUnitarioEntrada = BigDecimal.ZERO;

        BigDecimal qntSaida = BigDecimal.ZERO;
        BigDecimal vlrUnitarioSaida = BigDecimal.ZERO;

        // The data source's balance quantity for this record, kept for the balance value and unit
        // value columns processed after it.
        BigDecimal quantidadeTotalSaldo = BigDecimal.ZERO;

        Row row = sheet.createRow(this.numRow++);
        // Rebuilt for each record; its order matters, because each entry, exit and balance column
        // reads locals set by the columns before it.
        final List<GridXLSUtils.Coluna> nomesColunasMovimentacao = montarColunasMovimentacao();
        // Set only when the exit unit cell gets a value, so records without one get no highlight.
        String columnVlrUnitarioSaida = null;

        for (GridXLSUtils.Coluna coluna : nomesColunasMovimentacao) {

            // Created before any skip, so a column left by continue still exists as a blank cell,
            // styled when formatting is on.
            Cell cell = row.createCell(coluna.getIndex());
            Object value = getValueFromDatasource(coluna);

            if (considerarFormatacao) {
                addStylesMovimentacao(colorirLinha, coluna, cell);
            }

            switch (coluna.getType()) {
                case "F": {
                    BigDecimal vlr = (BigDecimal) value;

                    // A zero or missing entry quantity leaves the cell blank and adds nothing; the
                    // local keeps zero for the entry value columns that follow.
                    if (coluna.getDataField().equals("QuantidadeEntrada")) {
                        qntEntrada = BigDecimalUtil.getValueOrZero(vlr);
                        if (qntEntrada.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        totalizadorMovimentacaoKardexExcel.addQuantidadeTotalEntradaPorProduto(vlr);

                    } else if (coluna.getDataField().equals("ValorUnitarioEntrada")) {
                        // Kept even when the cell is left blank, since ValorTotalSaldo multiplies
                        // by it; the cell is blank for a stock-moving record without entry
                        // quantity, a zero or null unit value, or PRECIFICA N with BONIFICACAO S.
                        vlrUnitarioEntrada = vlr;
                        if ((isAtualEstoqueDiferenteZero && qntEntrada.compareTo(BigDecimal.ZERO) == 0)
                                || vlr == null || vlr.compareTo(BigDecimal.ZERO) == 0
                                || ("N".equals(precifica) && "S".equals(bonificacao))) {
                            continue;
                        }


                    } else if (coluna.getDataField().equals("ValorEntrada")) {
                        // Skipped only for stock-moving records without entry quantity; records
                        // that don't move stock still add their entry value to the group total.
                        if (isAtualEstoqueDiferenteZero && qntEntrada.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        totalizadorMovimentacaoKardexExcel.addValorTotalEntradaPorProduto(vlr);

                    } else if (coluna.getDataField().equals("QuantidadeSaida")) {
                        // Same rule as the entry quantity: zero leaves the cell blank and out of
                        // the totals.
                        qntSaida = BigDecimalUtil.getValueOrZero(vlr);
                        if (qntSaida.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        totalizadorMovimentacaoKardexExcel.addQuantidadeTotalSaidaPorProduto(vlr);

                    } else if (coluna.getDataField().equals("ValorUnitarioSaida")) {
                        // Kept for the balance value even if blank; the column name is recorded
                        // only when both exit quantity and unit value are non-zero, marking the
                        // cell for possible highlighting.
                        vlrUnitarioSaida = vlr;
                        if (qntSaida.compareTo(BigDecimal.ZERO) == 0 || vlrUnitarioSaida == null || vlrUnitarioSaida.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        columnVlrUnitarioSaida = coluna.getColumnName();

                    } else if (coluna.getDataField().equals("ValorSaida")) {
                        // A zero exit quantity leaves the exit value blank and out of the group
                        // total.
                        if (qntSaida.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        totalizadorMovimentacaoKardexExcel.addValorTotalSaidaPorProduto(vlr);

                    } else if (coluna.getDataField().equals("QuantidadeTotalSaldo")) {
                        // quantidadeTotalSaldo keeps the data source figure while the totalizer
                        // advances from QTDNEG and ATUALESTOQUE; when the zero-on-empty option is
                        // off, the cell shows the running total instead.
                        quantidadeTotalSaldo = vlr;
                        totalizadorMovimentacaoKardexExcel.addQuantidadeTotaSaldoPorProduto(qtdNeg, atualEstoque);
                        if (!zerarSaldoAoZerarEstoque) {
                            vlr = totalizadorMovimentacaoKardexExcel.quantidadeTotalSaldoPorProduto;
                        }

                    } else if (coluna.getDataField().equals("ValorTotalSaldo")) {
                        // Adds this record's net value to the running balance: quantity times
                        // entry unit value minus exit quantity times exit unit value, with
                        // quantity 1 used for records that don't move stock. A stock-moving entry
                        // of 5 at 2.00 adds 10.00; a non-stock record with unit value 3.00 and no
                        // exit adds 3.00.
                        BigDecimal qntd = isAtualEstoqueDiferenteZero ? qntEntrada : BigDecimal.ONE;// sem atualização de estoque a quantidade (qntd) = 1
                        totalizadorMovimentacaoKardexExcel.addValorTotalSaldoPorProduto(qntd.multiply(vlrUnitarioEntrada).subtract(qntSaida.multiply(vlrUnitarioSaida)));
                        // The printed value comes from calculaValorTotalSaldo and may differ from
                        // the running value.
                        vlr = calculaValorTotalSaldo(totalizadorMovimentacaoKardexExcel, zerarSaldoAoZerarEstoque, quantidadeTotalSaldo, vlr);

                    } else if (coluna.getDataField().equals("ValorUnitarioSaldo")) {
                        // Listed after ValorTotalSaldo although its cell is K, so it divides the
                        // running value already updated by this record.
                        vlr = calculaValorUnitarioSaldo(totalizadorMovimentacaoKardexExcel, zerarSaldoAoZerarEstoque, quantidadeTotalSaldo);
                    }

                    // NUMNOTA also reaches this line, written as read since no branch above
                    // matches it.
                    cell.setCellValue(vlr.doubleValue());
                    break;
                }
                case "S": {
                    // The product column shows the group description rather than the record's own
                    // DESCRPROD.
                    if (coluna.getDataField().equals("DESCRPROD")) {
                        value = descProd;
                    }
                    cell.setCellValue(StringUtils.getNullAsEmpty(value));
                    break;
                }
                case "T": {
                    if (coluna.getDataField().equals("DTENTSAI")) {
                        getDtEntSai(cell, (Timestamp) value);
                    }
                    cell.setCellValue(this.dateFormat.format((Timestamp) value));
                    break;
                }
            }
        }
        // Runs after all columns, when the exit unit cell exists and the totalizer already
        // includes this record.
        destacarValorUnitarioSaida(columnVlrUnitarioSaida, row, totalizadorMovimentacaoKardexExcel);
    }

    /**
     * Layers styles in order, each step deriving from the style already on the cell: the column
     * style, bordered for columns in colunasComBorda, then the quantity format for Quantidade
     * columns, then zebra shading last so it keeps both.
     */
    private void addStylesMovimentacao(Boolean colorirLinha, GridXLSUtils.Coluna coluna, Cell cell) {
        if (this.colunasComBorda.contains(coluna.getColumnName())) {
            cell.setCellStyle(this.styles.getStyleComBorda(coluna.getStyle(), 3));
        } else {
            cell.setCellStyle(coluna.getStyle());
        }

        if (coluna.getDataField() != null && coluna.getDataField().startsWith("Quantidade")) {
            cell.setCellStyle(this.styles.addStyleFormat(cell.getCellStyle(), this.styles.dataFormatQuantidade));
        }

        if (usarZebra && colorirLinha) {
            cell.setCellStyle(this.styles.addStyleZebra(cell.getCellStyle()));
        }
    }

    /**
     * Formats the movement date, taking HRENTSAI instead when USA_HORARIO_ORDENACAO and CUSTO_HORA
     * are both on and the record has one; the dd/MM/yyyy pattern keeps only the day.
     */
    private void getDtEntSai(Cell cell, Timestamp value) throws Exception {
        Boolean usaHorarioOrdenacao = (Boolean) params.get("USA_HORARIO_ORDENACAO");
        Boolean controlaCustoComHora = (Boolean) params.get("CUSTO_HORA");
        Timestamp hrentsai = (Timestamp) dataSource.getFieldValue(new KardexField("HRENTSAI", Timestamp.class));
        if (usaHorarioOrdenacao && controlaCustoComHora && hrentsai != null) {
            cell.setCellValue(this.dateFormat.format(hrentsai));
        } else {
            cell.setCellValue(this.dateFormat.format(value));
        }
    }

    /**
     * With the zero-on-empty option, returns the data source value unless this record's balance
     * quantity is negative, then zero; otherwise returns the running value while the running
     * quantity is above zero, else zero. With the option off, running quantity 0 and running value
     * 12.50 give 0.
     */
    private BigDecimal calculaValorTotalSaldo(TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel, boolean zerarSaldoAoZerarEstoque, BigDecimal quantidadeTotalSaldo, BigDecimal vlr) {
        BigDecimal valorTotal;
        if (zerarSaldoAoZerarEstoque) {
            valorTotal = vlr;
            if (quantidadeTotalSaldo.compareTo(BigDecimal.ZERO) < 0) {
                valorTotal = BigDecimal.ZERO;
            }

        } else {
            if (totalizadorMovimentacaoKardexExcel.quantidadeTotalSaldoPorProduto.compareTo(BigDecimal.ZERO) > 0) {
                valorTotal = totalizadorMovimentacaoKardexExcel.valorTotalSaldoPorProduto;
            } else {
                valorTotal = BigDecimal.ZERO;
            }
        }
        return valorTotal;
    }

    /**
     * Returns zero whenever the quantity used is zero or negative, which also avoids dividing by
     * zero. With the option on it divides the record's ValorTotalSaldo by its balance quantity;
     * off, it divides the running value by the running quantity, e.g. 150 over 4 gives 37.5, using
     * mathContext.
     */
    private BigDecimal calculaValorUnitarioSaldo(TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel, boolean zerarSaldoAoZerarEstoque, BigDecimal quantidadeTotalSaldo) throws Exception {
        BigDecimal vlr;
        if (zerarSaldoAoZerarEstoque) {

            if (quantidadeTotalSaldo.compareTo(BigDecimal.ZERO) <= 0) {
                vlr = BigDecimal.ZERO;
            } else {
                BigDecimal valorTotalSaldo = dataSource.getFieldValueAsBigDecimal("ValorTotalSaldo");
                vlr = valorTotalSaldo.divide(quantidadeTotalSaldo, mathContext);
            }

        } else {
            if (totalizadorMovimentacaoKardexExcel.quantidadeTotalSaldoPorProduto.compareTo(BigDecimal.ZERO) <= 0) {
                vlr = BigDecimal.ZERO;
            } else {
                vlr = totalizadorMovimentacaoKardexExcel.valorTotalSaldoPorProduto
                        .divide(totalizadorMovimentacaoKardexExcel.quantidadeTotalSaldoPorProduto, mathContext);
            }
        }
        return vlr;
    }

    /**
     * Applies the highlight style to the exit unit cell when one was recorded and the formatter's
     * rule agrees; the column letter is turned back into an index, H giving 7.
     */
    private void destacarValorUnitarioSaida(String columnVlrUnitarioSaida, Row row, TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel) throws Exception {
        if (columnVlrUnitarioSaida == null || !isDestacarValorUnitarioSaida(this.dataSource, totalizadorMovimentacaoKardexExcel)) {
            return;
        }

        Cell cellVlrUnitarioSaida = row.getCell(CellReference.convertColStringToIndex(columnVlrUnitarioSaida));
        cellVlrUnitarioSaida.setCellStyle(styles.addStyleDestacaVlrUnitarioSaida(cellVlrUnitarioSaida.getCellStyle()));
    }

    /**
     * Passes the group's initial value and quantity from the current record, the running totals
     * after this record and the record's CUSTO to ValorUnitarioFormatter.destacarVlrUnitSaida,
     * which makes the decision.
     */
    private Boolean isDestacarValorUnitarioSaida(KardexDataSource dataSource, TotalizadorMovimentacaoKardexExcel totalizadorMovimentacaoKardexExcel) throws Exception {
        final BigDecimal vlrSaldoInicial = dataSource.getFieldValueAsBigDecimal("ValorSaldoInicial");
        final BigDecimal saldoInical = dataSource.getFieldValueAsBigDecimal("SaldoInicial");
        final BigDecimal custo = dataSource.getFieldValueAsBigDecimal("CUSTO");
        return ValorUnitarioFormatter.destacarVlrUnitSaida(vlrSaldoInicial, totalizadorMovimentacaoKardexExcel.valorTotalSaldoPorProduto, saldoInical, totalizadorMovimentacaoKardexExcel.quantidadeTotalSaldoPorProduto, custo);
    }

    /**
     * ValorUnitarioSaldo has no data source field and starts at zero because preencherMovimentacao
     * computes it; other columns are read by data field name with the type from resolveType.
     */
    private Object getValueFromDatasource(GridXLSUtils.Coluna coluna) throws Exception {
        Object value;
        final List<String> colunasSemDatasource = Arrays.asList("ValorUnitarioSaldo");
        if (colunasSemDatasource.contains(coluna.getDataField())) {
            value = BigDecimal.ZERO;
        } else {
            value = dataSource.getFieldValue(new KardexField(coluna.getDataField(), resolveType(coluna.getType())));
        }
        return value;
    }

    /**
     * Title row items placed by index: cost type in A, period in B, company name in E only when
     * NOMEFANTASIA is set, and issue time in L; indices must ascend, as createHeaders walks them
     * in order.
     */
    private List<GridXLSUtils.Coluna> montarColunaHeaders() {
        List<GridXLSUtils.Coluna> colunas = new ArrayList<GridXLSUtils.Coluna>();

        String tipoCusto = "Kardex: Custo " + params.get("TIPO_CUSTO");
        colunas.add(new GridXLSUtils.Coluna(tipoCusto, "TIPO_CUSTO", 150, 0, "left", "S", "A"));

        // DateFormat.format(Object) accepts a Date or a Number, so DATA_INICIAL and DATA_FINAL
        // must be one of those.
        String periodo = "Periodo: " + dateFormat.format(params.get("DATA_INICIAL")) + " a " + dateFormat.format(params.get("DATA_FINAL"));
        colunas.add(new GridXLSUtils.Coluna(periodo, "PERIODO", 200, 1, "left", "S", "B"));

        if (params.get("NOMEFANTASIA") != null) {
            String empresa = "Empresa: " + params.get("NOMEFANTASIA");
            colunas.add(new GridXLSUtils.Coluna(empresa, "NOME_FANTASIA", 100, 4, "left", "S", "E"));
        }

        String dhEmissao = "Emissão: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        colunas.add(new GridXLSUtils.Coluna(dhEmissao, "DATA_EMISSAO", 150, 11, "left", "S", "L"));

        return colunas;
    }


    /**
     * Section labels over the first column of each value block: entries at E, exits at H, balance
     * at K.
     */
    private List<GridXLSUtils.Coluna> montarColunasPrincipais() {
        List<GridXLSUtils.Coluna> colunas = new ArrayList<GridXLSUtils.Coluna>();

        colunas.add(new GridXLSUtils.Coluna("Valores Entradas", "ENTRADAS", 150, 4, "center", "S", "E"));
        colunas.add(new GridXLSUtils.Coluna("Valores Saída", "SAIDAS", 200, 7, "center", "S", "H"));
        colunas.add(new GridXLSUtils.Coluna("Saldo", "SALDO", 150, 10, "center", "S", "K"));

        return colunas;
    }

    /**
     * Movement columns, each with label, data field, width, index, type code, letter and style.
     * The list order is the order preencherMovimentacao computes in: each Quantidade column
     * precedes its unit and value columns, and ValorTotalSaldo (L) comes before ValorUnitarioSaldo
     * (K) because the unit value reads the running value it updates.
     */
    private List<GridXLSUtils.Coluna> montarColunasMovimentacao() {
        String vlrUnitFormat = this.valorUnitarioFormatter.getPattern();
        final CellStyle styleValorUnitario = this.styles.getStyleValorUnitario(vlrUnitFormat);

        List<GridXLSUtils.Coluna> colunas = new ArrayList<GridXLSUtils.Coluna>();
        colunas.add(new GridXLSUtils.Coluna("Produto", "DESCRPROD", 400, 0, "center", "S", "A", this.styles.getStyleDescricao()));
        colunas.add(new GridXLSUtils.Coluna("Dt. Entrada/Saída", "DTENTSAI", 125, 1, "center", "T", "B", this.styles.getStyleCorpoMovimentacao()));
        colunas.add(new GridXLSUtils.Coluna("NOTA FISCAL", "NUMNOTA", 100, 2, "center", "F", "C", this.styles.getStyleNumNota()));

        colunas.add(new GridXLSUtils.Coluna("Qnt. Entrada", "QuantidadeEntrada", 125, 3, "center", "F", "D", this.styles.getStyleValoresNumericos()));
        colunas.add(new GridXLSUtils.Coluna("Vlr. Unit. Entrada", "ValorUnitarioEntrada", 125, 4, "center", "F", "E", styleValorUnitario));
        colunas.add(new GridXLSUtils.Coluna("Vlr. Total Entrada", "ValorEntrada", 125, 5, "center", "F", "F", this.styles.getStyleValoresNumericos()));

        colunas.add(new GridXLSUtils.Coluna("Qtd. Saída", "QuantidadeSaida", 125, 6, "center", "F", "G", this.styles.getStyleValoresNumericos()));
        colunas.add(new GridXLSUtils.Coluna("Vlr. Unit. Saída", "ValorUnitarioSaida", 125, 7, "center", "F", "H", styleValorUnitario));
        colunas.add(new GridXLSUtils.Coluna("Vlr. Total. Saída", "ValorSaida", 125, 8, "center", "F", "I", this.styles.getStyleValoresNumericos()));

        colunas.add(new GridXLSUtils.Coluna("Qnt. Saldo", "QuantidadeTotalSaldo", 125, 9, "center", "F", "J", this.styles.getStyleValoresNumericos()));
        colunas.add(new GridXLSUtils.Coluna("Vlr. Total Saldo", "ValorTotalSaldo", 125, 11, "center", "F", "L", this.styles.getStyleValoresNumericos()));
        colunas.add(new GridXLSUtils.Coluna("Vlr. Unit. Saldo", "ValorUnitarioSaldo", 125, 10, "center", "F", "K", styleValorUnitario));

        colunas.add(new GridXLSUtils.Coluna("Descrição TOP", "DESCROPER", 150, 12, "center", "S", "M", this.styles.getStyleDescricao()));
        return colunas;
    }

    /**
     * Writes the column headings in row 3, sets each column width, colours entry, exit and balance
     * headings by block, gives the rest the product style, and borders the block-end columns on
     * top.
     */
    private void createHeadersMovimentacoes() {
        XSSFRow row = this.sheet.createRow(3);
        for (GridXLSUtils.Coluna coluna : this.montarColunasMovimentacao()) {
            XSSFCell cell = row.createCell(coluna.getIndex());
            cell.setCellValue(coluna.getLabel());
            // Width units are 1/256 of a character, so 125 becomes 6000; widths must stay at or
            // below 682 for the product to fit the short cast.
            this.sheet.setColumnWidth((short) coluna.getIndex(), (short) (coluna.getWidth() * 48));
            if (Arrays.asList("QuantidadeEntrada", "ValorUnitarioEntrada", "ValorEntrada").contains(coluna.getDataField())) {
                cell.setCellStyle(styles.getStyleColunasMovimentacaoComCor(styles.COR_COLUNA_ENTRADA));
            } else if (Arrays.asList("QuantidadeSaida", "ValorUnitarioSaida", "ValorSaida").contains(coluna.getDataField())) {
                cell.setCellStyle(styles.getStyleColunasMovimentacaoComCor(styles.COR_COLUNA_SAIDA));
            } else if (Arrays.asList("QuantidadeTotalSaldo", "ValorUnitarioSaldo", "ValorTotalSaldo").contains(coluna.getDataField())) {
                cell.setCellStyle(styles.getStyleColunasMovimentacaoComCor(styles.COR_COLUNA_SALDO));
            } else {
                cell.setCellStyle(styles.getStyleColunasProduto());
            }
            if (colunasComBorda.contains(coluna.getColumnName())) {
                cell.setCellStyle(styles.getStyleComBorda(cell.getCellStyle(), 3));
            }
        }
    }

    /**
     * Fills columns A to M of one row with the given style, walking colunas with a cursor that
     * advances when a label is placed, so colunas must be non-empty and sorted by index. For
     * indices 4, 7 and 10, labels go to E, H and K; after K the cursor stays on the last item and
     * later columns stay blank.
     */
    private void createHeaders(List<GridXLSUtils.Coluna> colunas, CellStyle style, boolean adicionarBorda, int numRow) {
        Row row = this.sheet.createRow(numRow);
        int i = 0;
        for (int l = 0; l < 13; l++) {
            GridXLSUtils.Coluna coluna = colunas.get(i);
            Cell cell = row.createCell(l);
            cell.setCellStyle(style);
            if (coluna.getIndex() == l) {
                cell.setCellValue(coluna.getLabel());
                this.sheet.setColumnWidth((short) l, (short) (coluna.getWidth() * 48));
                if (i < colunas.size() - 1) {
                    i++;
                }
            }
            // Column M always gets the closing border; the other block ends get it only when
            // adicionarBorda is set.
            String column = CellReference.convertNumToColString(l);
            if ("M".equals(column)) {
                cell.setCellStyle(this.styles.getStyleComBorda(cell.getCellStyle(), 3));
            } else if (adicionarBorda && colunasComBorda.contains(column)) {
                cell.setCellStyle(this.styles.getStyleComBorda(cell.getCellStyle(), 3));
            }
        }
    }
}
