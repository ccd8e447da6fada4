package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.labs.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;

public class GeracaoRemessaHelper {
    
    public static class RemessaResult {
        private BigDecimal numeroRemessa;
        private String nomeArquivo;
        private File arquivoGerado;
        private TotaisRemessa totais;
        private Timestamp dataGeracao;
        private BigDecimal tamanhoArquivo = BigDecimal.ZERO;
        
        public RemessaResult() {
            totais = new TotaisRemessa();
        }
        
        public BigDecimal getNumeroRemessa() {
            return numeroRemessa;
        }
        
        public String getNomeArquivo() {
            return nomeArquivo;
        }
        
        public File getArquivoGerado() {
            return arquivoGerado;
        }
        
        public TotaisRemessa getTotais() {
            return totais;
        }
        
        public Timestamp getDataGeracao() {
            return dataGeracao;
        }
        
        public BigDecimal getTamanhoArquivo() {
            return tamanhoArquivo;
        }
    }
    
    public static class DataNotFoundFilter extends Exception {
        
        public DataNotFoundFilter() {
            super();
        }
        
        public DataNotFoundFilter(String message) {
            super(message);
        }
        
        public DataNotFoundFilter(Throwable cause) {
            super(cause);
        }
    }
    
    private BigDecimal codLayout;
    private BigDecimal codUsuLogado;
    private BigDecimal valorTotalCheque;
    private BigDecimal tipoTitulo;
    private BigDecimal numeroRemessa;
    
    private boolean agruparPagamentos;
    private boolean gerarNossoNum;
    private boolean gerarLinhaDigitavel;
    private boolean registrarBancoConta;
    private boolean validarTipoTituloInativo = true;
    
    private String nomeArquivo;
    private String nomeArquivoAgendador;
    
    /**
     * Método estático para geração simplificada de arquivo de remessa.
     * Encapsula todo o fluxo de negócio: consulta de contas, títulos, geração da instância e chamada do método gerarArquivo
     *
     * @param jdbc conexão utilizada nas consultas
     * @param param  contém todos os parâmetros necessário para a geração do arquivo.
     * @return RemessaResult
     * @throws Exception Exceções relacionadas ao processo de geração
     */
    public static RemessaResult gerarArquivoRemessa(JdbcWrapper jdbc, RemessaParam param) throws Exception {
        RemessaResult result = new RemessaResult();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Set<BigDecimal> ctas = new HashSet<BigDecimal>();
        NativeSql nSqlContas = null;
        ResultSet rsContas = null;
        //Adiciona todas as contas específicas ao layout
        try {
            nSqlContas = new NativeSql(jdbc);
            nSqlContas.appendSql("SELECT CODCTABCOINT FROM TGFFCT WHERE MODULO='B' AND CODFORMREM = :CODLAYOUT");
            nSqlContas.setNamedParameter("CODLAYOUT", param.codLayout);
            rsContas = nSqlContas.executeQuery();
            while (rsContas.next()) {
                ctas.add(rsContas.getBigDecimal("CODCTABCOINT"));
            }
        } finally {
            NativeSql.releaseResources(nSqlContas);
            JdbcUtils.closeResultSet(rsContas);
        }
        
        //Verifica se a conta utilizada encontra-se entre as cadastradas. É proibido usar layout com conta não cadastrada.
        if (ctas.size() > 0 && !ctas.contains(param.contaBancaria)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00743",new IllegalArgumentException("O layout escolhido possui contas específicas e a conta " + param.contaBancaria.toString() + " não consta entre essas."));
        }
        
        Collection<Long> nuFins = new ArrayList<Long>();
        
        EntityDAO.CompiledCriteria compiledCriteria;
        
        //Instancia helper
        GeracaoRemessaHelper helper = new GeracaoRemessaHelper();
        if (param.filtro != null || param.criteria != null) {
            if (param.criteria != null) {
                compiledCriteria = param.criteria;
            } else if (param.filtro != null) {
                String expression = param.filtro.getChildText("expression");
                Collection filterExpParams = ParameterUtils.processParameters(param.filtro.getChild("parameters"));
                compiledCriteria = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI").buildCompiledCriteria(expression, filterExpParams.toArray());
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00744",new Exception("Não foi possível gerar o arquivo. Nenhum filtro de títulos foi definido."));
            }
            
            //Caso a tela de visualização de totais da geração de remessa tenha sido solicitada, devolvemos as informações
            //requeridas no elemento totais do evento.
            if (param.verTotais) {
                ServiceContext serviceContext = ServiceContext.getCurrent();
                if (serviceContext == null || !serviceContext.clientEventIsRegistered("br.com.meldaria.client.event.totais.remessa")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00745", new Exception("Rotina solicitou visualização de totais mas não registrou um ClientEvent adequado."));
                }
                TotaisRemessa totaisRem = getTotais(jdbc, compiledCriteria, param.contaBancaria);
                
                Element totais = new Element("totais");
                totais.setAttribute("qtdTitulosEntrada", totaisRem.qtdTitulosEntrada.toString());
                totais.setAttribute("qtdTitulosAlteracao", totaisRem.qtdTitulosAlteracao.toString());
                totais.setAttribute("qtdTitulosBaixa", totaisRem.qtdTitulosBaixa.toString());
                totais.setAttribute("vlrTotDesdob", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobEntrada));
                totais.setAttribute("vlrTotLiquido", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoEntrada));
                totais.setAttribute("vlrTotDesdobBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobBaixa));
                totais.setAttribute("vlrTotLiquidoBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoBaixa));
                totais.addContent(param.filtro.detach());
                
                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.client.event.totais.remessa", totais);
                throw new ServiceCanceledException();
            }
            
            if (param.agendadorRemessa) {
                //Coleta os totais da remessa para devolvê-los ao agendador no resultado.
                result.totais = getTotais(jdbc, compiledCriteria, param.contaBancaria);
            }
            
            //Desativar a validação de tipo de título inativo
            helper.validarTipoTituloInativo = false;
            
            //Coleta os tipos de título inativos
            ArrayList<BigDecimal> tipTitInativos = new  ArrayList<BigDecimal>();
            if (param.tipoTitulo == null) {
                NativeSql sqlTipTitInativos = null;
                ResultSet rsTipTitInativos = null;
                try {
                    sqlTipTitInativos = new NativeSql(jdbc);
                    sqlTipTitInativos.appendSql("SELECT CODTIPTIT FROM TGFTIT WHERE ATIVO='N'");
                    rsTipTitInativos = sqlTipTitInativos.executeQuery();
                    while (rsTipTitInativos.next()) {
                        tipTitInativos.add(rsTipTitInativos.getBigDecimal(1));
                    }
                } finally {
                    NativeSql.releaseResources(sqlTipTitInativos);
                    JdbcUtils.closeResultSet(rsTipTitInativos);
                }
            }
            
            //Títulos do filtro
            NativeSql sql = null;
            ResultSet rs = null;
            
            try {
                sql  = buildSQLFinanceiros(jdbc, compiledCriteria, param.contaBancaria, true, param.strRecDesp);
                BigDecimal valorTotalCheque = BigDecimal.ZERO;
                try {
                    rs = sql.executeQuery();
                    while (rs.next()) {
                        if (tipTitInativos.contains(rs.getBigDecimal("CODTIPTIT"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00747",new  Exception("Tipo de título " + rs.getBigDecimal("CODTIPTIT") + " usado no Financeiro Nro. Único " + rs.getBigDecimal("NUFIN") + " não está ativo."));
                        }
                        nuFins.add(rs.getLong("NUFIN"));
                        valorTotalCheque = valorTotalCheque.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRCHEQUE")));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs);
                }
                helper.setValorTotalCheque(valorTotalCheque);
                helper.setCompiledCriteriaFiltro(compiledCriteria);
            } finally {
                NativeSql.releaseResources(sql);
                JdbcUtils.closeResultSet(rs);
            }
            
            //Excluidos
            try {
                sql = buildSQLFinanceirosExcluidos(jdbc, param.contaBancaria);
                try {
                    rs = sql.executeQuery();
                    while (rs.next()) {
                        nuFins.add(rs.getLong("NUFIN"));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs);
                }
            } finally {
                NativeSql.releaseResources(sql);
            }
            
        } else {
            nuFins = param.titulos;
        }
        
        //Sem títulos não há arquivo a gerar
        if (nuFins.isEmpty()) {
            String msg = "Não é possível gerar o arquivo.\r\nNão foram encontrados titulos para o filtro utilizado.";
            if (param.agendadorRemessa) {
                throw (DataNotFoundFilter) SKError.registry(TSLevel.ERROR, "CORE_E00748",new DataNotFoundFilter(msg));
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00749",new Exception(msg));
            }
        }
        
        
        helper.setContaBancaria(param.contaBancaria);  // conta
        helper.setCodLayout(param.codLayout); // layout
        helper.setAgruparPagamentos(param.agruparPagamentos);
        helper.setRegistrarBancoConta(param.registrarBancoConta);
        helper.setGerarNossoNum(param.gerarNossoNum);
        helper.setGerarLinhaDigitavel(param.gerarLinhaDigitavel);
        helper.setCodUsuLogado(param.codUsuLogado);
        helper.setNomeArquivo(param.nomeArquivo);
        helper.setNomeArquivoAgendador(param.nomeArquivoAgendador);
        helper.setTipoTitulo(param.tipoTitulo);
        
        File arquivoGerado = helper.gerarArquivo(nuFins);
        
        //logar acesso
        final BigDecimal logcodLayout = param.codLayout;
        final BigDecimal codUsu = param.codUsuLogado;
        
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("logFormatadorRemessa", false, false);
        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    InspetorHelper.logFormatadorRemessa(logcodLayout, codUsu);
                } catch (Exception ignored) {
                    // Qualquer exceção reportada será ignorada
                }
            }
        });
        AsyncAction.addTask(task);
        
        result.numeroRemessa = helper.getNumeroRemessa();
        result.nomeArquivo = helper.getNomeArquivo();
        result.arquivoGerado = arquivoGerado;
        result.dataGeracao = helper.getDataGeracaoArquivo();
        
        // Referente aos títulos finais considerados no processamento do arquivo.
        result.totais.qtdTitulosProcessados = BigDecimal.valueOf(nuFins.size());
        result.tamanhoArquivo = BigDecimal.valueOf(arquivoGerado.length());
        
        return result;
    }
    
    /**
     * Monta a consulta dos títulos da remessa: entradas que atendem ao filtro e
     * alterações/baixas da conta informada, ordenadas por ORDEM e DTALTER_RAF.
     */
    public static NativeSql buildSQLFinanceiros(JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal codConta, boolean replaceView, String strRecDesp) throws Exception {
        NativeSql sqlVGFFREM = new NativeSql(jdbc);
        sqlVGFFREM.appendSql(" SELECT * FROM (");
        sqlVGFFREM.appendSql("\tSELECT VGFFREM.*");
        sqlVGFFREM.appendSql(" \tFROM VGFFREM  ");
        if (StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null){
            sqlVGFFREM.appendSql(compiledCriteria.getFrom());
        }
        sqlVGFFREM.appendSql(" \tWHERE ");
        sqlVGFFREM.appendSql(" \t( ");
        sqlVGFFREM.appendSql("\tVGFFREM.TIPO = 'E' AND ");
        sqlVGFFREM.appendSql(replaceView ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere());
        sqlVGFFREM.appendSql(" \t) ");
        sqlVGFFREM.appendSql(" UNION ALL ");
        sqlVGFFREM.appendSql(" \tSELECT VGFFREM.* ");
        sqlVGFFREM.appendSql("\tFROM VGFFREM ");
        sqlVGFFREM.appendSql(" \tWHERE ");
        sqlVGFFREM.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
        if ("R".equals(strRecDesp)) {
            strRecDesp = "1";
        } else if ("D".equals(strRecDesp)) {
            strRecDesp = "-1";
        } else {
            strRecDesp = null;
        }
        
        if (strRecDesp!=null) {
            sqlVGFFREM.appendSql(strRecDesp + " =  (CASE WHEN RECDESP <> 0 AND NURENEG IS NULL THEN RECDESP ELSE (CASE WHEN RECDESP = 0 AND NURENEG < 0 THEN -1 ELSE 1 END) END ) AND ");
        }
        sqlVGFFREM.appendSql("      VGFFREM.CODCTABCOINT = ? ) ");
        sqlVGFFREM.appendSql(" ) REM ");
        sqlVGFFREM.appendSql(" ORDER BY REM.ORDEM, REM.DTALTER_RAF ");
        sqlVGFFREM.addParameter(compiledCriteria.getParams());
        sqlVGFFREM.addParameter(codConta);
        return sqlVGFFREM;
    }
    
    public static NativeSql buildSQLFinanceirosExcluidos(JdbcWrapper jdbc, BigDecimal codConta) throws Exception {
        NativeSql sqlTGFFIN_EXC = new NativeSql(jdbc);
        sqlTGFFIN_EXC.appendSql(" SELECT ");
        sqlTGFFIN_EXC.appendSql(" \t\tRAF.CAMPO, ");
        sqlTGFFIN_EXC.appendSql(" \t\tRAF.OCORRENCIA, ");
        sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO, ");
        sqlTGFFIN_EXC.appendSql(" \t\tCASE WHEN RAF.TIPO IS NULL THEN 0 ");
        sqlTGFFIN_EXC.appendSql(" \t\t\t WHEN RAF.TIPO = 'E' THEN 1 ");
        sqlTGFFIN_EXC.appendSql(" \t\t\t ELSE 2 END AS ORDEM,   ");
        sqlTGFFIN_EXC.appendSql(" \t\tRAF.DTALTER AS DTALTER_RAF, ");
        sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC.* ");
        sqlTGFFIN_EXC.appendSql(" FROM   ");
        sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC ");
        sqlTGFFIN_EXC.appendSql(" \t\tINNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN ");
        sqlTGFFIN_EXC.appendSql(" WHERE ");
        sqlTGFFIN_EXC.appendSql(" \t\t(RAF.STATUS = 'A' AND RAF.TIPO = 'X' ");
        sqlTGFFIN_EXC.appendSql(" \t\tAND TGFFIN_EXC.CODCTABCOINT = ?)");
        sqlTGFFIN_EXC.addParameter(codConta);
        return sqlTGFFIN_EXC;
    }
    
    private static TotaisRemessa getTotais(JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal contaBancaria) throws Exception {
        TotaisRemessa totais = new TotaisRemessa();
        
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("   nullValue(SUM (X.QTDTITULOSENTRADA), 0) AS QTDTITULOSENTRADA, ");
            sql.appendSql("   nullValue(SUM (X.QTDTITULOSALTERACAO), 0) AS QTDTITULOSALTERACAO, ");
            sql.appendSql("   nullValue(SUM (X.QTDTITULOSBAIXA), 0) AS QTDTITULOSBAIXA, ");
            sql.appendSql("   SUM (X.VLRDESDOBTOTAL) AS VLRDESDOBTOTAL, ");
            sql.appendSql("   SUM (X.VLRLIQUIDOTOTAL) AS VLRLIQUIDOTOTAL, ");
            sql.appendSql("   SUM (X.VLRDESDOBTOTALBAIXA) AS VLRDESDOBTOTALBAIXA, ");
            sql.appendSql("   SUM (X.VLRLIQUIDOTOTBAIXA) AS VLRLIQUIDOTOTBAIXA ");
            sql.appendSql("FROM ( ");
            sql.appendSql("   SELECT ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
            sql.appendSql("   FROM VGFFREM ");
            if (StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null){
                sql.appendSql(compiledCriteria.getFrom());
            }
            sql.appendSql("   WHERE ");
            sql.appendSql("     ( VGFFREM.TIPO = 'E' AND ");
            sql.appendSql(StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM."));
            sql.appendSql("     ) ");
            sql.appendSql(" UNION ALL ");
            sql.appendSql("   SELECT ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN 1 ELSE 0 END),0) AS QTDTITULOSENTRADA, ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'A') THEN 1 ELSE 0 END),0) AS QTDTITULOSALTERACAO, ");
            sql.appendSql(" \tnullValue(SUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN 1 ELSE 0 END),0) AS QTDTITULOSBAIXA, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTAL, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'E') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTAL, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRDESDOB ELSE 0 END) AS VLRDESDOBTOTALBAIXA, ");
            sql.appendSql(" \tSUM(CASE WHEN (VGFFREM.TIPO = 'B') THEN VGFFREM.VLRLIQUIDO ELSE 0 END) AS VLRLIQUIDOTOTBAIXA ");
            sql.appendSql("   FROM VGFFREM ");
            sql.appendSql("   WHERE ");
            sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
            sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ");
            sql.appendSql(" ) X");
            sql.addParameter(compiledCriteria.getParams());
            sql.addParameter(contaBancaria);
            
            ResultSet rs = null;
            try {
                rs = sql.executeQuery();
                if (rs.next()) {
                    totais.qtdTitulosEntrada = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDTITULOSENTRADA"));
                    totais.qtdTitulosAlteracao = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDTITULOSALTERACAO"));
                    totais.qtdTitulosBaixa = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDTITULOSBAIXA"));
                    totais.vlrTotDesdobEntrada = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRDESDOBTOTAL"));
                    totais.vlrTotLiquidoEntrada = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRLIQUIDOTOTAL"));
                    totais.vlrTotDesdobBaixa = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRDESDOBTOTALBAIXA"));
                    totais.vlrTotLiquidoBaixa = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRLIQUIDOTOTBAIXA"));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        return totais;
    }
}
