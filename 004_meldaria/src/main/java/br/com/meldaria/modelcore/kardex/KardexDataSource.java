/*
 * Supplies stock-ledger rows to a JasperReports report, adding computed quantities, unit costs and
 * running balances to the columns of a main query. The caller builds the source with
 * buildFromKardexParams, calls open, then executeQuery or executeQueryProducao, then calls next
 * and reads fields until next returns false, and finally calls close. On each row, next compares
 * product, control, company and local with the previous accepted row to detect a group break; a
 * break reloads the opening quantity, opening cost and opening value. Each row then gets a current
 * cost, a movement value and updated balances, which are published in a field map that the
 * getFieldValue methods read before the result set.
 */
package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * JRDataSource over one forward-only result set; all per-row state lives in fields, so one
 * instance serves one report pass and is not meant to be shared between threads.
 */
public class KardexDataSource implements JRDataSource{

    /**
     * Selectors passed to houveQuebraPor to choose which key columns are checked for a group
     * break.
     */
    private static final int PRODUTO = 0;

    private static final int CONTROLE = 1;

    private static final int EMPRESA = 2;

    private static final int LOCAL = 3;

    /**
     * Values of the ATUALESTOQUE column, used as the stock sign: 1 adds to the balance, -1
     * subtracts, 0 is a cost complement that changes value but not quantity.
     */
    private static final int COMPLEMENTO = 0;

    private static final int ENTRADA = 1;

    private static final int SAIDA = -1;

    /**
     * 64-digit precision with half-up rounding, used only when multiplying the opening quantity by
     * the opening average cost.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Codes compared with the TIPMOV column to recognise purchase, sale and requisition returns.
     */
    private static final String DEVOLUCAO_COMPRA = "E";

    private static final String DEVOLUCAO_VENDA = "D";

    private static final String DEVOLUCAO_REQUISICAO = "L";

    /**
     * Set by open and cleared by close; next refuses to run while it is false.
     */
    private boolean isOpen;

    private ResultSet rsetKardex;

    /**
     * Computed field values for the current row; a name present here hides the result-set column
     * of the same name, even when its value is null.
     */
    private Map<String, Object> camposCalculados;

    /**
     * Item costs keyed by getCacheKey(NUNOTA, SEQUENCIA, CODPROD), so the same item is not queried
     * twice in one pass; null results are cached too.
     */
    private Map<String, BigDecimal> cacheCustoNota;

    /**
     * Cost in force for the current row; reloaded only on a group break or when the movement date
     * differs from dataUltimoCusto.
     */
    private Custo custoCorrente;

    /**
     * Cost at the report start date for the current group; reloaded on each group break.
     */
    private Custo custoInicial;

    private ControleCusto controleCusto;

    private KardexParameters params;

    private KardexSqlProvider sqlProvider;

    private JdbcWrapper jdbc;

    /**
     * Opening quantity of the current group, loaded on each break; it stays null until the first
     * break loads it.
     */
    private BigDecimal saldoInicial;

    private BigDecimal valorTotalInicial;

    /**
     * Running value and quantity balances of the current group, seeded from the opening values on
     * each break and updated by calculaMovimentoNormal.
     */
    private BigDecimal valorTotalSaldo;

    private BigDecimal quantidadeTotalSaldo;

    /**
     * Direction of the current row (ENTRADA, SAIDA or COMPLEMENTO); setCamposCalculados uses it to
     * decide which entry or exit fields to fill.
     */
    private int sinalEstoque;

    private BigDecimal quantidadeNegociada;

    private BigDecimal valorUnitario;

    private BigDecimal valorTotal;

    /**
     * Keys of the last accepted row, written by registraQuebra at the end of next and read by
     * houveQuebraPor to detect breaks.
     */
    private BigDecimal codigoProdutoAnterior;

    private BigDecimal codigoEmpresaAnterior;

    private String controleAnterior;

    private BigDecimal localAnterior;

    /**
     * Date used for the last current-cost lookup; for returns it holds the shifted date, so a
     * following row with the same movement date does not match it and queries again.
     */
    private Timestamp dataUltimoCusto;

    /**
     * Lower date bound for the auxiliary table and opening quantity queries; filled by
     * setDtInicioKardex.
     */
    private Timestamp dataInicioKardex;

    private String codigoFiscal;

    private String especie;

    private String entradaSaida;

    private BigDecimal diaNegociacao;

    private String localFormatado;

    /**
     * Production-register running balance, reset from SALDOINIQTD on a product or control break
     * and moved by each row's signed quantity.
     */
    private BigDecimal saldoAtual = BigDecimal.ZERO;

    private BigDecimal tipComplCust = null;


    /**
     * Only way to create an instance: the private constructor has already set jdbc, so the SQL
     * provider receives a live wrapper; cost-control settings are read once here and reused for
     * the whole pass.
     */
    public static KardexDataSource buildFromKardexParams(KardexParameters params) throws Exception{
        KardexDataSource dataSource = new KardexDataSource();
        dataSource.params = params;
        dataSource.controleCusto = ControleCusto.buildControleCustoFromMGECoreParams();
        dataSource.sqlProvider = KardexSqlProvider.buildKardexSqlProvider(params, dataSource.jdbc);
        return dataSource;
    }

    /**
     * Takes the JDBC wrapper from the facade and starts both costs as zero-valued Custo objects,
     * so reading fields before the first break never sees a null cost.
     */
    private KardexDataSource(){
        this.jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        camposCalculados = new HashMap<String, Object>();
        cacheCustoNota = new HashMap<>();
        custoInicial = Custo.getCustoDefault();
        custoCorrente = Custo.getCustoDefault();
    }

    /**
     * Must run before next; executeQuery also uses the session opened here.
     */
    public void open() throws Exception{
        jdbc.openSession();
        isOpen = true;
    }

    /**
     * Resolves the start date first because the auxiliary insert binds it. When the
     * auxiliary-table parameter is on, the note table is filled before the main query reads it; on
     * SQL Server the table is created first with a plain statement. The result set left in
     * rsetKardex is what next walks.
     */
    public void executeQuery() throws Exception{
        setDtInicioKardex();
        if(MGECoreParameter.getParameterAsBoolean("mge.kardex.utiliza.tabela.auxiliar")){
            if(jdbc.isSQLServer()){
                Statement st = jdbc.getConnection().createStatement();
                st.executeUpdate(sqlProvider.getSqlCreateNotasKardex().getSqlBuf().toString());
            }
            sqlProvider.getSqlInsertNotasKardex().setNamedParameter("DATINI", TimeUtils.clearTime(params.getDataInicial()));
            sqlProvider.getSqlInsertNotasKardex().setNamedParameter("DTINICIOKARDEX", TimeUtils.clearTime(dataInicioKardex));
            sqlProvider.getSqlInsertNotasKardex().setNamedParameter("MOSTRATRANSFERKARDEX", sqlProvider.getMostraTransferKardex());
            sqlProvider.getSqlInsertNotasKardex().executeUpdate();
        }
        setSqlKardexParameters(sqlProvider.getSqlKardex());
        rsetKardex = sqlProvider.getSqlKardex().executeQuery();
    }

    /**
     * Production-register variant: same start-date resolution, but it runs the production query
     * and leaves the auxiliary table untouched.
     */
    public void executeQueryProducao() throws Exception{
        setDtInicioKardex();
        setSqlKardexProducaoParameters(sqlProvider.getSqlKardexProducao());
        rsetKardex = sqlProvider.getSqlKardexProducao().executeQuery();
    }

    /**
     * Reads DTINICIOKARDEX from the company row only when cost is controlled per company; query
     * errors are printed and swallowed, so a failed lookup falls back to the fixed default below.
     * The default also covers companies with no start date.
     */
    private void setDtInicioKardex() throws Exception{

        if(controleCusto.controlaCustoPorEmpresa()){
            JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);
            NativeSql queTGFEMP = sqlProvider.getSqlEmpresaKardex();
            queTGFEMP.setNamedParameter("CODEMP", params.getCodigoEmpresa());
            ResultSet rsQueTGFEMP = null;
            try{
                rsQueTGFEMP = queTGFEMP.executeQuery();
                if(rsQueTGFEMP.next()){
                    dataInicioKardex = rsQueTGFEMP.getTimestamp("DTINICIOKARDEX");
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                JdbcUtils.closeResultSet(rsQueTGFEMP);
            }
        }

        if(dataInicioKardex == null){
            dataInicioKardex = new Timestamp(TimeUtils.toDate("30/12/1900 00:00:00"));
        }
    }

    /**
     * Binds the main ledger query from the report parameters plus the resolved start date; the SQL
     * must declare every name bound here.
     */
    private void setSqlKardexParameters(NativeSql sqlKardex){
        sqlKardex.setNamedParameter("CODEMP", params.getCodigoEmpresa());
        sqlKardex.setNamedParameter("CODGRUPOINI", params.getGrupoProdutoInicial());
        sqlKardex.setNamedParameter("CODGRUPOFIM", params.getGrupoProdutoFinal());
        sqlKardex.setNamedParameter("CODPROD", params.getCodigoProduto());
        sqlKardex.setNamedParameter("DATINI", params.getDataInicial());
        sqlKardex.setNamedParameter("DATFIM", params.getDataFinal());
        sqlKardex.setNamedParameter("DTINICIOKARDEX", dataInicioKardex);
        sqlKardex.setNamedParameter("TIPOCONTROLE", params.getTipoControleProduto());
        sqlKardex.setNamedParameter("MOSTRATRANSFERKARDEX", sqlProvider.getMostraTransferKardex());
    }

    /**
     * Binds the production query. CODLOCAL is fixed at zero and CONTROLE at a single space when
     * those controls are on; DATINI120 is the start date moved back 120 days, for example 10 May
     * gives 10 January.
     */
    private void setSqlKardexProducaoParameters(NativeSql sqlKardexProducao) throws Exception{
        sqlKardexProducao.setNamedParameter("CODEMP", params.getCodigoEmpresa());
        sqlKardexProducao.setNamedParameter("CODPROD", params.getCodigoProduto());
        sqlKardexProducao.setNamedParameter("CODGRUPOINI", params.getGrupoProdutoInicial());
        sqlKardexProducao.setNamedParameter("CODGRUPOFIM", params.getGrupoProdutoFinal());
        if(controleCusto.controlaCustoPorLocal()) sqlKardexProducao.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
        if(controleCusto.usaControleCusto()) sqlKardexProducao.setNamedParameter("CONTROLE", " ");
        sqlKardexProducao.setNamedParameter("DATINI120", new Timestamp(TimeUtils.add(params.getDataInicial().getTime(), -120, Calendar.DATE)));
        sqlKardexProducao.setNamedParameter("DATINI", params.getDataInicial());
        sqlKardexProducao.setNamedParameter("DATFIM", params.getDataFinal());
        sqlKardexProducao.setNamedParameter("EST_PROPRIO", params.isEstoqueProprio() ? "S" : "N");
        sqlKardexProducao.setNamedParameter("EST_TERCEIROS", params.isEstoqueTerceiro() ? "S" : "N");
        sqlKardexProducao.setNamedParameter("DTBASE", params.getDataInicial());
        sqlKardexProducao.setNamedParameter("DTINICIOCONTEST", getDataInicioContest());
        sqlKardexProducao.setNamedParameter("USA_DESC_PROD_NFE", params.isUsaDescricaoProdNFe() ? "S" : "N");
    }

    /**
     * Returns the negotiation date of the note whose number is stored in the stock-control
     * numbering parameter; a parameter of 0 or a note that does not exist gives the fixed default
     * date.
     */
    private Timestamp getDataInicioContest() throws Exception{
        Timestamp result = new Timestamp(TimeUtils.toDate("01/01/1970 00:00:00"));

        Integer inicioContest = MGECoreParameter.getParameterAsInt("com.inicio.numeracao.controle.estoque");
        if(inicioContest != 0){
            NativeSql sql = null;
            ResultSet rset = null;
            try{
                sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT DTNEG FROM TGFCAB WHERE NUNOTA = :NUNOTA ");
                sql.setNamedParameter("NUNOTA", BigDecimal.valueOf(inicioContest));
                rset = sql.executeQuery();
                if(rset.next()){
                    result = rset.getTimestamp("DTNEG");
                }
            }finally{
                NativeSql.releaseResources(sql);
                JdbcUtils.closeResultSet(rset);
            }
        }

        return result;
    }

    /**
     * After this, next throws because isOpen is false.
     */
    public void close() throws SQLException{
        JdbcWrapper.closeSession(jdbc);
        this.isOpen = false;
    }

    /**
     * Computed fields take precedence over result-set columns; a computed field present but null
     * (such as ValorEntrada on an exit row) is returned as null instead of falling back to the
     * query. On SQL Server every BigDecimal, computed or read, is rounded to 9 decimals.
     */
    public Object getFieldValue(JRField jasperReportField) throws JRException{
        Object valorCampo = null;
        String nomeCampo = jasperReportField.getName();
        if(camposCalculados.containsKey(nomeCampo)){
            valorCampo = camposCalculados.get(nomeCampo);
        }else{
            Class<?> classeCampo = jasperReportField.getValueClass();
            valorCampo = getTypedValueFromResultSet(nomeCampo, classeCampo);
        }
        if(jdbc.isSQLServer() && valorCampo instanceof BigDecimal){
            valorCampo = BigDecimalUtil.getRounded(((BigDecimal) valorCampo), 9);
        }
        return valorCampo;
    }

    /**
     * Same lookup as the JRField overload, for callers outside JasperReports; errors propagate as
     * plain exceptions.
     */
    public Object getFieldValue(KardexField field) throws Exception{
        Object valorCampo = null;
        String nomeCampo = field.getName();
        if(camposCalculados.containsKey(nomeCampo)){
            valorCampo = camposCalculados.get(nomeCampo);
        }else{
            Class<?> classeCampo = field.getValueClass();
            valorCampo = getTypedValueFromResultSet(nomeCampo, classeCampo);
        }
        if(jdbc.isSQLServer() && valorCampo instanceof BigDecimal){
            valorCampo = BigDecimalUtil.getRounded(((BigDecimal) valorCampo), 9);
        }
        return valorCampo;
    }

    /**
     * Convenience wrapper; the cast fails if the computed map holds a non-BigDecimal under that
     * name.
     */
    public BigDecimal getFieldValueAsBigDecimal(String nomeCampo) throws Exception{
        return (BigDecimal) getFieldValue(new KardexField(nomeCampo, BigDecimal.class));
    }

    /**
     * String form: a computed null becomes an empty string, while a column is returned as read,
     * with no SQL Server rounding.
     */
    public String getFieldValue(String nomeCampo) throws SQLException{
        if(camposCalculados.containsKey(nomeCampo)){
            if(camposCalculados.get(nomeCampo) != null){
                return camposCalculados.get(nomeCampo).toString();
            }else{
                return "";
            }
        }else{
            return rsetKardex.getString(nomeCampo);
        }
    }

    /**
     * Any read failure, such as an unknown column or a type mismatch, is registered and rethrown
     * as a JRException naming the field.
     */
    private Object getTypedValueFromResultSet(String fieldName, Class<?> valueClass) throws JRException{
        Object value;
        try{
            value = JdbcUtils.getTypedFieldFromResultSet(fieldName, valueClass, rsetKardex);
        }catch(Exception e){
            throw (JRException) SKError.registry(TSLevel.ERROR, "CORE_E01942",
                    new JRException("Erro ao obter valor do campo: " + fieldName));
        }
        return value;
    }

    /**
     * Order matters: the row is positioned and its break detected first, then movement values are
     * computed against the previous keys, and only after that does registraQuebra store the
     * current keys. The computed map is rebuilt even when no row remains, and any failure is
     * wrapped in a JRException.
     */
    public boolean next() throws JRException{
        if(!isOpen){
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01943",
                    new IllegalStateException("KardexDataSource est\u00e1 fechado!"));
        }
        boolean hasNext = false;
        try{
            hasNext = posicionaEmLinhaValida();
            if(hasNext){
                calculaMovimentacao();
                if(this.params.isRegistroProducao()){
                    processaCamposCalculadosProducao();
                }
                registraQuebra();
            }
            setCamposCalculados();
            return hasNext;
        }catch(Exception e){
            throw (JRException) SKError.registry(TSLevel.ERROR, "CORE_E01944",
                    new JRException("KardexDataSource: erro ao obter registro.", e));
        }
    }

    /**
     * Advances until a row is accepted. When products without stock are not printed, a row is
     * skipped if its TIPO is "SEM" and the opening quantity is zero. Skipped rows do not update
     * the previous keys, so each skipped row of a new group reloads the opening quantity. The
     * opening quantity comes from the row's SALDOINIQTD column when the ese-movement parameter is
     * on, otherwise from a separate query.
     */
    private boolean posicionaEmLinhaValida() throws SQLException, Exception{
        boolean hasNext;
        do{
            hasNext = rsetKardex.next();
            if(hasNext && houveAlgumaQuebra()){
                if(MGECoreParameter.getParameterAsBoolean("kardex.usa.movimentacao.ese.saldoinicial")){
                    saldoInicial = BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("SALDOINIQTD"));
                }else{
                    getQuantidadeInicial();
                }
            }
        }while(!params.imprimirProdutoSemEstoque() && hasNext && ehProdutoSemGiro() && ehProdutoSemEstoque());
        return hasNext;
    }

    /**
     * Runs the opening-quantity query for the current row's keys; when it returns no row,
     * saldoInicial keeps its previous value.
     */
    private void getQuantidadeInicial() throws SQLException, Exception{
        setSqlSaldoInicialParams(sqlProvider.getSqlSaldoInicial());
        ResultSet rsetSaldoInicial = sqlProvider.getSqlSaldoInicial().executeQuery();
        if(rsetSaldoInicial.next()){
            this.saldoInicial = BigDecimalUtil.getValueOrZero(rsetSaldoInicial.getBigDecimal("QTD"));
        }
        rsetSaldoInicial.close();
    }

    /**
     * Opening figures are rebuilt on a break; the current cost is reloaded only on a break or a
     * date change, so rows on the same date reuse one lookup.
     */
    private void calculaMovimentacao() throws SQLException, Exception{
        if(houveAlgumaQuebra()){
            getCustoInicial();
        }
        Timestamp dataMovimentacao = getDataUltimaMovimentacao();
        if(houveAlgumaQuebra() || !dataMovimentacao.equals(dataUltimoCusto)){
            // Sale returns, requisition returns and rows with ORDEM 2 are costed at the day before
            // the movement, for example a return on 15 March uses the cost of 14 March.
            if(isDevolucaoRequisicao() || isDevolucaoVenda() || isSaidaMpReprocessoProducao()){
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(dataMovimentacao.getTime());
                cal.add(GregorianCalendar.DATE, -1);
                dataMovimentacao = new Timestamp(cal.getTimeInMillis());
            }
            this.custoCorrente = getCusto(sqlProvider.getSqlCustos(), dataMovimentacao);
            this.dataUltimoCusto = dataMovimentacao;
        }
        calculaMovimentoEstoque();
    }

    /**
     * Returns are handled apart only under hour-based, non-GERENCIAL costing with a pricing
     * operation (see deveTratarDevolucao); every other row takes the normal path.
     */
    private void calculaMovimentoEstoque() throws Exception{
        if(this.deveTratarDevolucao()){
            calculaMovimentoDevolucao();
        }else{
            calculaMovimentoNormal();
        }
    }

    /**
     * The quantity is negated and the cost comes from the current cost record: unit = entry cost,
     * total = minus the record's total. A sale return counts as an exit and a purchase return as
     * an entry. This path leaves the running quantity and value balances unchanged.
     */
    private void calculaMovimentoDevolucao() throws SQLException{
        this.quantidadeNegociada = BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("QTDNEG")).negate();
        String tipoMovimento = rsetKardex.getString("TIPMOV");
        if(DEVOLUCAO_VENDA.equals(tipoMovimento)){
            this.sinalEstoque = SAIDA;
        }else if(DEVOLUCAO_COMPRA.equals(tipoMovimento)){
            this.sinalEstoque = ENTRADA;
        }
        this.valorUnitario = this.custoCorrente.custoEntrada;
        this.valorTotal = this.custoCorrente.custoTotal.negate();
    }

    /**
     * Chooses the unit cost by direction, values the movement, then updates the balances. Example:
     * an exit of QTDNEG 10 at average cost 2.5 with 2 cost decimals gives a total of 25.00; a
     * balance of 100 units worth 250 becomes 90 units worth 225.
     */
    private void calculaMovimentoNormal() throws Exception{
        this.quantidadeNegociada = BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("QTDNEG"));
        this.sinalEstoque = rsetKardex.getInt("ATUALESTOQUE");
        int paramCustoDec = MGECoreParameter.getParameterAsInt("com.decimais.custo");
        this.tipComplCust = rsetKardex.getBigDecimal("TIPCOMPLCUST");
        if(this.custoCorrente != null){
            // A null PRECIFICA counts as pricing; only "N" turns it off.
            boolean topPrecifica = !"N".equals(rsetKardex.getString("PRECIFICA"));
            switch(sinalEstoque){
                case SAIDA:
                    // Purchase returns of pricing operations leave at the note's item cost (or the
                    // entry cost when none is found); every other exit leaves at average cost.
                    if(isDevolucaoCompra() && topPrecifica){
                        BigDecimal custoNota = getCustoNota();
                        if(custoNota != null){
                            this.valorUnitario = custoNota;
                        }else{
                            this.valorUnitario = this.custoCorrente.custoEntrada;
                        }
                    }else{
                        valorUnitario = this.custoCorrente.custoMedio;
                    }
                    this.valorTotal = BigDecimalUtil.getRounded(this.quantidadeNegociada.multiply(this.valorUnitario),
                            paramCustoDec);
                    break;
                case ENTRADA:
                    // Returns and ORDEM 2 rows come back at the note cost or, without one, the
                    // average cost; other pricing entries use the note cost or the entry cost, and
                    // non-pricing entries use the average cost.
                    if(isDevolucaoRequisicao() || isDevolucaoVenda() || isSaidaMpReprocessoProducao()){
                        BigDecimal custoNota = getCustoNota();
                        if(custoNota != null){
                            this.valorUnitario = custoNota;
                        }else{
                            this.valorUnitario = this.custoCorrente.custoMedio;
                        }
                    }else{
                        if(topPrecifica){
                            BigDecimal custoNota = getCustoNota();
                            if(custoNota != null){
                                this.valorUnitario = custoNota;
                            }else{
                                this.valorUnitario = this.custoCorrente.custoEntrada;
                            }
                        }else{
                            this.valorUnitario = this.custoCorrente.custoMedio;
                        }
                    }
                    this.valorTotal = BigDecimalUtil.getRounded(this.quantidadeNegociada.multiply(this.valorUnitario),
                            paramCustoDec);
                    break;
                // A complement moves value only. Its unit value is the note cost, negated when
                // VLRTOT is 0; when TIPCOMPLCUST is present the absolute cost is multiplied by it
                // instead. Example: cost 8 and TIPCOMPLCUST -1 give -8. The total equals the unit
                // value.
                case COMPLEMENTO:
                    this.quantidadeNegociada = BigDecimal.ZERO;
                    BigDecimal custoNota = getCustoNota();
                    if(rsetKardex.getDouble("VLRTOT") == 0){
                        this.valorUnitario = BigDecimalUtil.getValueOrZero(custoNota).negate();
                    }else{
                        this.valorUnitario = BigDecimalUtil.getValueOrZero(custoNota);
                    }
                    if(this.tipComplCust != null){
                        this.valorUnitario = this.valorUnitario.abs().multiply(this.tipComplCust);
                    }
                    this.valorTotal = this.valorUnitario;
                    break;
                default:
                    this.valorUnitario = BigDecimal.ZERO;
            }
            // Quantity balance moves by quantity times sign; a complement adds 0 because its
            // quantity is zero.
            this.quantidadeTotalSaldo = quantidadeTotalSaldo.add(this.quantidadeNegociada.multiply(new BigDecimal(sinalEstoque)));
            // A zero quantity balance forces a zero value balance. Otherwise a complement adds its
            // total as is, and entries and exits add their total times the sign.
            if(quantidadeTotalSaldo.compareTo(BigDecimal.ZERO) == 0){
                this.valorTotalSaldo = BigDecimal.ZERO;
            }else{
                if(sinalEstoque == 0){
                    this.valorTotalSaldo = this.valorTotalSaldo.add(this.valorTotal);
                }else{
                    this.valorTotalSaldo = this.valorTotalSaldo.add(this.valorTotal.multiply(new BigDecimal(sinalEstoque)));
                }
            }
            // Saldo residual (abaixo de 3 casas decimais): valor do saldo recalculado pelo valor unitario corrente
            if(BigDecimalUtil.truncate(quantidadeTotalSaldo, 3).compareTo(BigDecimal.ZERO) == 0){
                valorTotalSaldo = quantidadeTotalSaldo.multiply(this.valorUnitario);
            }
        }
    }

    /**
     * Returns the item's cost from the column chosen by the cost type, or null for rows of TIPO
     * "SEM" and for items with no cost row. A query failure is printed, not cached, and returns
     * null, so callers fall back to a cost from the cost record.
     */
    private BigDecimal getCustoNota() throws SQLException{
        if("SEM".equals(rsetKardex.getString("TIPO"))){
            return null;
        }
        BigDecimal custo = null;
        String cacheKey = getCacheKey(rsetKardex.getBigDecimal("NUNOTA"), rsetKardex.getBigDecimal("SEQUENCIA"),
                rsetKardex.getBigDecimal("CODPROD"));
        if(cacheCustoNota.containsKey(cacheKey)){
            return cacheCustoNota.get(cacheKey);
        }
        NativeSql queCustoIte = null;
        ResultSet rsCustoIte = null;
        try{
            queCustoIte = sqlProvider.getSqlCustoIte();
            queCustoIte.setNamedParameter("NUNOTA", rsetKardex.getBigDecimal("NUNOTA"));
            queCustoIte.setNamedParameter("SEQUENCIA", rsetKardex.getBigDecimal("SEQUENCIA"));
            queCustoIte.setNamedParameter("CODPROD", rsetKardex.getBigDecimal("CODPROD"));
            rsCustoIte = queCustoIte.executeQuery();
            if(rsCustoIte.next()){
                custo = BigDecimalUtil.getValueOrZero(rsCustoIte.getBigDecimal(params.getTipoCusto().campoCusto));
            }
            cacheCustoNota.put(cacheKey, custo);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            JdbcUtils.closeResultSet(rsCustoIte);
        }
        return custo;
    }

    /**
     * Joins the keys with colons around each one, for example (10, 1, 5) gives ":10:1:5:"; a null
     * key is written as "null".
     */
    private String getCacheKey(Object... keys){
        StringBuilder sBuilder = new StringBuilder(":");
        for(Object key : keys){
            sBuilder.append(key).append(":");
        }
        return sBuilder.toString();
    }

    /**
     * A null ATUALESTOQUE counts as 0, so such rows never match these return checks.
     */
    private boolean isDevolucaoVenda() throws SQLException{
        return BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("ATUALESTOQUE")).intValue() == ENTRADA
                && DEVOLUCAO_VENDA.equals(rsetKardex.getString("TIPMOV"));
    }

    private boolean isDevolucaoRequisicao() throws SQLException{
        return BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("ATUALESTOQUE")).intValue() == ENTRADA
                && DEVOLUCAO_REQUISICAO.equals(rsetKardex.getString("TIPMOV"));
    }

    private boolean isDevolucaoCompra() throws SQLException{
        return BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("ATUALESTOQUE")).intValue() == SAIDA
                && DEVOLUCAO_COMPRA.equals(rsetKardex.getString("TIPMOV"));
    }

    /**
     * True for rows whose ORDEM column is 2, whatever the stock sign.
     */
    private boolean isSaidaMpReprocessoProducao() throws SQLException{
        return BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("ORDEM")).intValue() == 2;
    }

    /**
     * Loads the start-date cost for the new group; with hour-based costing it also loads that
     * day's exits into custoInicial.saida before the opening value is computed from them.
     */
    private void getCustoInicial() throws Exception, SQLException{
        this.custoInicial = getCusto(sqlProvider.getSqlCustoInicial(), params.getDataInicial());
        if(controleCusto.controlaCustoComHora()){
            getSaidaProduto();
        }
        calculaValorTotalInicial();
    }

    /**
     * Only the first row of the cost query is used; with no row a zero-valued Custo is returned,
     * so callers never receive null.
     */
    private Custo getCusto(NativeSql sqlCusto, Timestamp data) throws Exception, SQLException{
        setCustoParams(sqlCusto, data);
        ResultSet rsetCustos = sqlCusto.executeQuery();
        Custo custo = null;
        if(rsetCustos.next()){
            custo = Custo.buildFromResultSet(rsetCustos, params.getTipoCusto());
        }
        rsetCustos.close();
        if(custo == null){
            custo = new Custo();
        }
        return custo;
    }

    /**
     * For GERENCIAL costing the exits value is left untouched because that cost type has no total
     * column.
     */
    private void getSaidaProduto() throws SQLException, Exception{
        setSqlSaidasParams(sqlProvider.getSqlSaidas());
        ResultSet rsetSaidas = sqlProvider.getSqlSaidas().executeQuery();
        if(rsetSaidas.next()){
            if(params.getTipoCusto() != KardexParameters.TipoCusto.GERENCIAL){
                this.custoInicial.saida = BigDecimalUtil
                        .getValueOrZero(rsetSaidas.getBigDecimal(params.getTipoCusto().campoCustoTotal));
            }
        }
        rsetSaidas.close();
    }

    /**
     * Under hour-based, non-GERENCIAL costing with a nonzero previous total, the opening value is
     * worked back from the cost record: previous total minus exits, then minus the last movement's
     * total if it was an entry ("E") or plus it otherwise. Example: 1000 - 200 - 50 = 750. In
     * every other case the opening quantity is reloaded and multiplied by the average cost. Either
     * way the running balances restart from these opening figures.
     */
    private void calculaValorTotalInicial() throws Exception{
        if(this.custoInicial == null){
            this.valorTotalInicial = BigDecimal.ZERO;
            return;
        }
        if(custoComHoraEGerencial() && this.custoInicial.custoTotalAnterior.compareTo(BigDecimal.ZERO) != 0){
            this.valorTotalInicial = this.custoInicial.custoTotalAnterior.subtract(this.custoInicial.saida);
            if(this.custoInicial.tipoMovimento.equals("E")){
                this.valorTotalInicial = this.valorTotalInicial.subtract(this.custoInicial.custoTotal);
            }else{
                this.valorTotalInicial = this.valorTotalInicial.add(this.custoInicial.custoTotal);
            }
        }else{
            if(MGECoreParameter.getParameterAsBoolean("kardex.usa.movimentacao.ese.saldoinicial")){
                this.saldoInicial = BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("SALDOINIQTD"));
            }else{
                getQuantidadeInicial();
            }
            valorTotalInicial = this.saldoInicial.multiply(this.custoInicial.custoMedio, MATH_CTX);
        }
        quantidadeTotalSaldo = saldoInicial;
        valorTotalSaldo = valorTotalInicial;
    }


    /**
     * True only for hour-based, non-GERENCIAL costing, a pricing operation and a TIPMOV of "E" or
     * "D"; requisition returns ("L") are not included.
     */
    private boolean deveTratarDevolucao() throws SQLException{
        return custoComHoraEGerencial() && !"N".equals(rsetKardex.getString("PRECIFICA")) && ehItemDevolucao();
    }

    /**
     * Despite its name, true when the cost type is not GERENCIAL and cost is controlled by hour.
     */
    private boolean custoComHoraEGerencial(){
        return params.getTipoCusto() != KardexParameters.TipoCusto.GERENCIAL && controleCusto.controlaCustoComHora();
    }

    private boolean ehItemDevolucao() throws SQLException{
        String tipoMovimento = rsetKardex.getString("TIPMOV");
        return DEVOLUCAO_COMPRA.equals(tipoMovimento) || DEVOLUCAO_VENDA.equals(tipoMovimento);
    }

    /**
     * Keys come from the current row; CONTROLE and CODLOCAL are bound only when those controls are
     * on, so the query text must match the same settings. QTDINIKARDEX is always zero.
     */
    private void setSqlSaldoInicialParams(NativeSql sqlSaldoInicial) throws SQLException, Exception{
        sqlSaldoInicial.setNamedParameter("CODEMP", this.params.getCodigoEmpresa());
        sqlSaldoInicial.setNamedParameter("CODPROD", rsetKardex.getBigDecimal("CODPROD"));
        sqlSaldoInicial.setNamedParameter("INICIOCONTEST", controleCusto.getInicioControleEstoque());
        sqlSaldoInicial.setNamedParameter("DATINI", TimeUtils.clearTime(this.params.getDataInicial()));
        if(controleCusto.usaControleCusto())
            sqlSaldoInicial.setNamedParameter("CONTROLE", rsetKardex.getString("CONTROLE"));
        if(controleCusto.controlaCustoPorLocal())
            sqlSaldoInicial.setNamedParameter("CODLOCAL", rsetKardex.getBigDecimal("CODLOCALORIG"));
        sqlSaldoInicial.setNamedParameter("DTINICIOKARDEX", TimeUtils.clearTime(dataInicioKardex));
        sqlSaldoInicial.setNamedParameter("QTDINIKARDEX", BigDecimalUtil.ZERO_VALUE);
        sqlSaldoInicial.setNamedParameter("MOSTRATRANSFERKARDEX", sqlProvider.getMostraTransferKardex());
    }

    /**
     * The cost lookup date is passed in, so callers can use the start date, the movement date or
     * the shifted return date.
     */
    private void setCustoParams(NativeSql sqlCusto, Timestamp data) throws SQLException{
        sqlCusto.setNamedParameter("CODPROD", rsetKardex.getBigDecimal("CODPROD"));
        sqlCusto.setNamedParameter("DATINI", data);
        setControleCustosParams(sqlCusto);
    }

    /**
     * The window starts at the opening cost's date; its end is the report start date with HOUR set
     * to 23 and minutes and seconds to 59. Both ICMS cost parameters receive the opening average
     * cost.
     */
    private void setSqlSaidasParams(NativeSql sqlSaidas) throws SQLException{
        sqlSaidas.setNamedParameter("DATINI", custoInicial.dataCusto);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(this.params.getDataInicial());
        calendar.set(GregorianCalendar.HOUR, 23);
        calendar.set(GregorianCalendar.MINUTE, 59);
        calendar.set(GregorianCalendar.SECOND, 59);
        Timestamp dataFinal = new Timestamp(calendar.getTimeInMillis());
        sqlSaidas.setNamedParameter("DATFIM", dataFinal);
        sqlSaidas.setNamedParameter("CUSCOMICM", custoInicial.custoMedio);
        sqlSaidas.setNamedParameter("CUSSEMICM", custoInicial.custoMedio);
        sqlSaidas.setNamedParameter("CODPROD", rsetKardex.getBigDecimal("CODPROD"));
        setControleCustosParams(sqlSaidas);
    }

    /**
     * Prefers HRENTSAI under hour-based costing, then DTENTSAI, then the report end date when the
     * row has neither.
     */
    private Timestamp getDataUltimaMovimentacao() throws SQLException{
        if(controleCusto.controlaCustoComHora() && rsetKardex.getTimestamp("HRENTSAI") != null) return rsetKardex.getTimestamp("HRENTSAI");
        if(rsetKardex.getTimestamp("DTENTSAI") != null) return rsetKardex.getTimestamp("DTENTSAI");
        return params.getDataFinal();
    }

    /**
     * Binds only the keys whose cost control is on, taking their values from the current row.
     */
    private void setControleCustosParams(NativeSql sql) throws SQLException{
        if(controleCusto.usaControleCusto()) sql.setNamedParameter("CONTROLE", rsetKardex.getString("CONTROLE"));
        if(controleCusto.controlaCustoPorEmpresa())
            sql.setNamedParameter("CODEMP", rsetKardex.getBigDecimal("CODEMP"));
        if(controleCusto.controlaCustoPorLocal())
            sql.setNamedParameter("CODLOCAL", rsetKardex.getBigDecimal("CODLOCALORIG"));
    }

    /**
     * Rebuilds the map from defaults each row, so values from the previous row never leak. Only
     * the side matching the stock sign is filled; a complement fills the entry unit value and
     * total but leaves the entry quantity at zero. Production fields are added only for the
     * production register.
     */
    private void setCamposCalculados() throws Exception{
        resetCamposCalculados();
        if(this.custoInicial != null){
            camposCalculados.put("CustoMedioInicial", this.custoInicial.custoMedio);
            camposCalculados.put("CustoTotalInicial", this.custoInicial.custoTotal);
            camposCalculados.put("CustoTotalAnteriorInicial", this.custoInicial.custoTotalAnterior);
            camposCalculados.put("TotalSaidas", this.custoInicial.saida);
        }
        camposCalculados.put("SaldoInicial", saldoInicial);
        camposCalculados.put("ValorSaldoInicial", this.valorTotalInicial);
        camposCalculados.put("ValorTotalSaldo", this.valorTotalSaldo);
        camposCalculados.put("QuantidadeTotalSaldo", this.quantidadeTotalSaldo);
        if(this.custoCorrente != null){
            camposCalculados.put("CUSTO", this.custoCorrente.custoMedio);
        }
        switch(sinalEstoque){
            case ENTRADA:
                camposCalculados.put("QuantidadeEntrada", this.quantidadeNegociada);
                camposCalculados.put("ValorUnitarioEntrada", this.valorUnitario);
                camposCalculados.put("ValorEntrada", this.valorTotal);
                break;
            case COMPLEMENTO:
                camposCalculados.put("ValorUnitarioEntrada", this.valorUnitario);
                camposCalculados.put("ValorEntrada", this.valorTotal);
                break;
            case SAIDA:
                camposCalculados.put("QuantidadeSaida", this.quantidadeNegociada);
                camposCalculados.put("ValorUnitarioSaida", this.valorUnitario);
                camposCalculados.put("ValorSaida", this.valorTotal);
                break;
        }
        if(this.params.isRegistroProducao()){
            camposCalculados.put("CodFisIpi", this.codigoFiscal);
            camposCalculados.put("Especie", this.especie);
            camposCalculados.put("EntSai", this.entradaSaida);
            camposCalculados.put("DiaNeg", this.diaNegociacao);
            camposCalculados.put("LocalFormatado", this.localFormatado);
            camposCalculados.put("SaldoAtual", this.saldoAtual);
        }


    }

    /**
     * Defaults seen by the report for fields not set on this row; totals default to null and the
     * rest to zero.
     */
    private void resetCamposCalculados(){
        camposCalculados.clear();
        camposCalculados.put("CustoMedioInicial", BigDecimal.ZERO);
        camposCalculados.put("CustoTotalInicial", null);
        camposCalculados.put("CustoTotalAnteriorInicial", null);
        camposCalculados.put("TotalSaidas", BigDecimal.ZERO);
        camposCalculados.put("SaldoInicial", BigDecimal.ZERO);
        camposCalculados.put("ValorSaldoInicial", BigDecimal.ZERO);
        camposCalculados.put("ValorTotalSaldo", BigDecimal.ZERO);
        camposCalculados.put("QuantidadeTotalSaldo", BigDecimal.ZERO);
        camposCalculados.put("CUSTO", BigDecimal.ZERO);
        camposCalculados.put("QuantidadeEntrada", BigDecimal.ZERO);
        camposCalculados.put("ValorUnitarioEntrada", BigDecimal.ZERO);
        camposCalculados.put("ValorEntrada", null);
        camposCalculados.put("QuantidadeSaida", BigDecimal.ZERO);
        camposCalculados.put("ValorUnitarioSaida", BigDecimal.ZERO);
        camposCalculados.put("ValorSaida", null);
    }

    /**
     * Cost figures read from one row of a cost query; every amount starts at zero so missing
     * columns read as zero.
     */
    static class Custo{

        BigDecimal custoEntrada = BigDecimal.ZERO;

        BigDecimal custoMedio = BigDecimal.ZERO;

        BigDecimal custoTotal = BigDecimal.ZERO;

        BigDecimal custoTotalAnterior = BigDecimal.ZERO;

        BigDecimal saida = BigDecimal.ZERO;

        String tipoMovimento = "";

        Timestamp dataCusto;

        static Custo getCustoDefault(){
            Custo custo = new Custo();

            return custo;
        }

        /**
         * Reads the entry and average cost from the columns named by the cost type; total and
         * previous total are read only for types other than GERENCIAL. A null TIPMOV keeps the
         * empty default, which calculaValorTotalInicial treats as not an entry.
         */
        static Custo buildFromResultSet(ResultSet rset, KardexParameters.TipoCusto tipoCusto) throws SQLException{
            Custo novoCusto = new Custo();

            novoCusto.custoEntrada = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(tipoCusto.campoCusto));
            novoCusto.custoMedio = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(tipoCusto.campoCustoMedio));
            if(tipoCusto != KardexParameters.TipoCusto.GERENCIAL){
                novoCusto.custoTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(tipoCusto.campoCustoTotal));
                novoCusto.custoTotalAnterior = BigDecimalUtil
                        .getValueOrZero(rset.getBigDecimal(tipoCusto.campoCustoTotalAnterior));
            }
            if(rset.getString("TIPMOV") != null){
                novoCusto.tipoMovimento = rset.getString("TIPMOV");
            }
            novoCusto.dataCusto = rset.getTimestamp("DTATUAL");
            return novoCusto;
        }
    }

    /**
     * Called after the row is fully computed, so break checks during the row still see the
     * previous row's keys.
     */
    private void registraQuebra() throws SQLException{
        this.codigoProdutoAnterior = rsetKardex.getBigDecimal("CODPROD");
        this.controleAnterior = rsetKardex.getString("CONTROLE");
        this.codigoEmpresaAnterior = rsetKardex.getBigDecimal("CODEMP");
        this.localAnterior = rsetKardex.getBigDecimal("CODLOCALORIG");
    }

    private boolean ehProdutoSemGiro() throws SQLException{
        return "SEM".equals(rsetKardex.getString("TIPO"));
    }

    /**
     * Compares as a double, so any nonzero opening quantity counts as having stock.
     */
    private boolean ehProdutoSemEstoque(){
        return saldoInicial.doubleValue() == 0;
    }

    private boolean houveAlgumaQuebra() throws SQLException{
        return houveQuebraPor(PRODUTO, CONTROLE, EMPRESA, LOCAL);
    }

    /**
     * Returns true at the first selected key that changed. The product breaks when there is no
     * previous row or the code differs, which makes the first row always a break; control, company
     * and local break only when their cost control is on and a previous value exists.
     */
    private boolean houveQuebraPor(int... camposQuebra) throws SQLException{
        for(int campo : camposQuebra){
            switch(campo){
                case PRODUTO:
                    if(this.codigoProdutoAnterior == null
                            || this.codigoProdutoAnterior.longValue() != rsetKardex.getLong("CODPROD")){ return true; }
                    break;
                case CONTROLE:
                    if(controleCusto.usaControleCusto() && this.controleAnterior != null
                            && !this.controleAnterior.equals(rsetKardex.getString("CONTROLE")))
                        return true;
                    break;
                case EMPRESA:
                    if(controleCusto.controlaCustoPorEmpresa() && this.codigoEmpresaAnterior != null
                            && this.codigoEmpresaAnterior.intValue() != rsetKardex.getBigDecimal("CODEMP").intValue()) return true;
                    break;
                case LOCAL:
                    if(controleCusto.controlaCustoPorLocal() && this.localAnterior != null
                            && this.localAnterior.intValue() != rsetKardex.getBigDecimal("CODLOCALORIG").intValue()) return true;
                    break;
            }
        }
        return false;
    }

    /**
     * Fills the production-register fields: fiscal code from NCM or, when empty, from the IPI
     * table; species "PR" for TIPMOV "F" and "NF" otherwise. The running balance restarts from
     * SALDOINIQTD on a product or control break, then moves by QTDNEG with sign: for example 50
     * followed by an entry of 10 gives 60, and rows with ATUALESTOQUE 0 leave it unchanged. The
     * day is the day of month of DTENTSAI, or 1 when absent.
     */
    private void processaCamposCalculadosProducao() throws Exception{
        this.codigoFiscal = (StringUtils.isEmpty(rsetKardex.getString("NCM")) ? getCodigoFiscal()
                : rsetKardex.getString("NCM"));
        this.especie = (("F".equals(rsetKardex.getString("TIPMOV"))) ? "PR" : "NF");
        if(houveQuebraPor(PRODUTO, CONTROLE)){
            saldoAtual = rsetKardex.getBigDecimal("SALDOINIQTD");
        }
        if(rsetKardex.getBigDecimal("ATUALESTOQUE").intValue() == 0){
            this.entradaSaida = "";
        }else{
            this.entradaSaida = (rsetKardex.getBigDecimal("ATUALESTOQUE").intValue() == 1) ? "E" : "S";
            saldoAtual = saldoAtual
                    .add(rsetKardex.getBigDecimal("QTDNEG").multiply("E".equals(entradaSaida) ? BigDecimal.ONE : BigDecimal.ONE.negate()));
        }
        if(rsetKardex.getTimestamp("DTENTSAI") != null){
            diaNegociacao = BigDecimal
                    .valueOf(TimeUtils.getValueFieldTimestamp(rsetKardex.getTimestamp("DTENTSAI"), Calendar.DATE));
        }else{
            diaNegociacao = BigDecimal.ONE;
        }
        // The local label uses the configured prefix, or "Local: " when it is empty, followed by
        // DESCRLOCAL.
        if(controleCusto.controlaCustoPorLocal()){
            localFormatado = (String) MGECoreParameter.getParameter("com.descricao.local");
            if(StringUtils.isEmpty(localFormatado)) localFormatado = "Local: ";
            localFormatado += StringUtils.getNullAsEmpty(rsetKardex.getString("DESCRLOCAL"));
        }else{
            localFormatado = "";
        }
    }

    /**
     * Looks up CODFISIPI for the row's CODIPI; a non-null CODIPI is parsed and bound as an
     * integer, a null one is bound as null. Returns an empty string when no row is found.
     */
    private String getCodigoFiscal() throws Exception{
        String result = "";
        NativeSql sqlTGFIPI = null;
        ResultSet rsetTGFIPI = null;
        try{
            sqlTGFIPI = sqlProvider.getSqlAliquotaIpi();
            sqlTGFIPI.setNamedParameter("CODIPI",
                    rsetKardex.getString("CODIPI") == null ? rsetKardex.getString("CODIPI")
                            : new BigDecimal(rsetKardex.getString("CODIPI")).intValue());
            rsetTGFIPI = sqlTGFIPI.executeQuery();
            if(rsetTGFIPI.next()){
                result = StringUtils.getNullAsEmpty(rsetTGFIPI.getString("CODFISIPI"));
            }
        }finally{
            JdbcUtils.closeResultSet(rsetTGFIPI);
        }
        return result;
    }

}
