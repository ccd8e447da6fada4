package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

public class ComercialUtils {

    private static MathContext          mathCtx;

    /**
     * IPI data chosen per company by getIpiPorEmpresa. cstIpi and enqIpi come from the entry or
     * the exit fields depending on the TOP.
     */
    public static class IpiPorEmpresa {
        public boolean    temIpi;
        public BigDecimal cstIpi;
        public BigDecimal enqIpi;
    }

    /**
     * Quantity totals of a note's items split into services, products and the 'M' usage.
     */
    public static class ResumoItensNota {
        private double qtdMPs;
        private double qtdProdutos;
        private double qtdServicos;
        public double getQtdMPs() {
            return qtdMPs;
        }
        public double getQtdProdutos() {
            return qtdProdutos;
        }
        public double getQtdServicos() {
            return qtdServicos;
        }
        public void setQtdMPs(final double qtdMPs) {
            this.qtdMPs = qtdMPs;
        }
        public void setQtdProdutos(final double qtdProdutos) {
            this.qtdProdutos = qtdProdutos;
        }
        public void setQtdServicos(final double qtdServicos) {
            this.qtdServicos = qtdServicos;
        }
    }

    public static class InfoProdutoEmpresa {
        public String     tipSubst;
        public String     temIcms;
        public BigDecimal grupoIcms;
        public BigDecimal grupoIcms2;
        public String     usoProd;
        public BigDecimal codIcmsFast;
        public BigDecimal mvaPadrao;
        public BigDecimal aliquotaGeral;
        public BigDecimal codEspecSt;
        public String     temIpiCompra;
        public String     temIpiVenda;
        public BigDecimal cstIpiEnt;
        public BigDecimal cstIpiSai;
        public BigDecimal codEnqIpiEnt;
        public BigDecimal codEnqIpiSai;
        public BigDecimal percRedBaseIcmsEfet;
        public BigDecimal aliqIcmsIntEfd;
    }

	/**
	 * Throws whenever both parameters are enabled together.
	 */
	protected static void validarDescontosGrandesCargas() throws Exception{
		if(((Boolean)MGECoreParameter.getParameter("com.descontos.para.grandes.cargas")).booleanValue() && ((Boolean)MGECoreParameter.getParameter("com.validar.descontos.grandes.cargas")).booleanValue()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02668", new IllegalArgumentException(I18nServerSideBundle.getString("recursoUtizaDescNaoImpl", ComercialUtils.class)));
		}
	}

    public static Timestamp getPrimeiroVencimento(final BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            // Obtém Jdbc do banco de dados
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            // Define parâmetro
            NativeSql nativeSql = new NativeSql(jdbcWrapper);
            nativeSql.addParameter(nuNota);

            // SQL que traz o menor vencimento da nota diferente da data de negociação.
            final StringBuffer sql = new StringBuffer();
            sql.append("SELECT MIN(DTVENC) AS DTVENC ");
            sql.append("FROM TGFFIN ");
            sql.append("WHERE NUNOTA = ? ");
            // Installments due on the negotiation date itself are left out of the minimum.
            sql.append("AND DTVENC <> DTNEG ");

            // An aggregate without GROUP BY returns one row even when nothing matches, so a note
            // with no qualifying installment returns null.
            ResultSet rset = nativeSql.executeQuery(sql);
            Timestamp primeiroVenc = null;
            if (rset.next()) {
                primeiroVenc = rset.getTimestamp("DTVENC");
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02669", new IllegalArgumentException(I18nServerSideBundle.getString("notaNaoExiste", ComercialUtils.class)));
            }

            return primeiroVenc;

        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static String getProvisao(final DynamicVO topVO, final DynamicVO cabVO) throws Exception {
        final Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
        // For PDV web origin only the TOP's TIPATUALFIN decides. The movement type and status
        // checks below are not applied.
        if (isFromPDVWeb) {
            if ("P".equals(topVO.asString("TIPATUALFIN"))) {
                return "S";
            }
            return "N";
        }
        if ("P".equals(topVO.asString("TIPATUALFIN"))) {
            return "S";
        }

        // TIPMOV found in "C-D-V" with a status other than "L" is provisional.
        if (("C-D-V".indexOf(cabVO.asString("TIPMOV")) > -1) && !"L".equals(cabVO.asString("STATUSNOTA"))) {
            return "S";
        }

        return "N";
    }

    public static BigDecimal getProximoNumeroAcertoFrete(final EntityFacade dwfFacade) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            final EntityDAO finDAO = dwfFacade.getDAOInstance("AcertoFrete");
            jdbc = finDAO.buildJdbcWrapper();
            final TgfNumKeyGen keyGen = new TgfNumKeyGen("AcertoFrete", "TGFFRE", "NUACERTO");
            keyGen.setUseTxLock(true);
            return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));
        } finally {
            // jdbc stays null if getDAOInstance or buildJdbcWrapper throws, so the close is
            // guarded.
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * configEstoque keys are all optional. Reserves are subtracted only when subtrairReservas is
     * the String "true", and null or empty empresas or locais apply no restriction. The result is
     * null when no TGFEST row matches, because SUM yields null.
     */
    public static BigDecimal getQtdEstoque(final BigDecimal codProd, final Map<String, Object> configEstoque, final NativeSql nativeSql) throws Exception {
        final boolean subtrairReservas = "true".equals(configEstoque.get("subtrairReservas"));
        final EntityDAO.CompiledCriteria compiledFilterEstoque = (EntityDAO.CompiledCriteria) configEstoque.get("compiledFilterEst");
        final Collection<BigDecimal> empresas = (Collection<BigDecimal>) configEstoque.get("empresas");
        final Collection<BigDecimal> locais = (Collection<BigDecimal>) configEstoque.get("locais");

        String from = null;
        String where = null;
        Collection<Object> paramsFiltro = null;
        if (compiledFilterEstoque != null) {
            from = compiledFilterEstoque.getFrom();
            where = compiledFilterEstoque.getWhere();
            paramsFiltro = compiledFilterEstoque.getParams();
        }

        final StringBuffer sqlEstoque = new StringBuffer();
        final Collection<Object> params = new ArrayList<Object>();
        sqlEstoque.append(" SELECT");
        if (subtrairReservas) {
            sqlEstoque.append(" SUM(TGFEST.ESTOQUE - TGFEST.RESERVADO)");
        } else {
            sqlEstoque.append(" SUM(TGFEST.ESTOQUE)");
        }
        sqlEstoque.append(" FROM");
        sqlEstoque.append(" \tTGFEST TGFEST");
        // The filter's FROM is appended directly after the TGFEST alias, so it must carry its own
        // leading separator or join.
        if (from != null) {
            sqlEstoque.append(from);
        }
        sqlEstoque.append(" WHERE");
        sqlEstoque.append(" \tTGFEST.CODPROD = ?");
        params.add(codProd);
        if ((empresas != null) && (empresas.size() > 0)) {
            sqlEstoque.append(" AND TGFEST.CODEMP IN(");
            int indice = 0;
            for (final BigDecimal codEmp : empresas) {
                if (indice == 0) {
                    sqlEstoque.append("?");
                } else {
                    sqlEstoque.append(",?");
                }
                params.add(codEmp);
                indice++;
            }
            sqlEstoque.append(") ");
        }
        if ((locais != null) && (locais.size() > 0)) {
            sqlEstoque.append(" AND TGFEST.CODLOCAL IN(");
            int indice = 0;
            for (final BigDecimal codLocal : locais) {
                if (indice == 0) {
                    sqlEstoque.append("?");
                } else {
                    sqlEstoque.append(",?");
                }
                params.add(codLocal);
                indice++;
            }
            sqlEstoque.append(") ");
        }
        // The filter's WHERE comes last, so its parameters are added after codProd, the companies
        // and the locations. That order must match the placeholders.
        if (where != null) {
            sqlEstoque.append(" AND ").append(where);
        }
        if (paramsFiltro != null) {
            params.addAll(paramsFiltro);
        }

        // nativeSql belongs to the caller and may still hold parameters from earlier calls.
        nativeSql.cleanParameters();
        nativeSql.addParameter(params);
        final ResultSet rs = nativeSql.executeQuery(sqlEstoque.toString());
        if (rs.next()) {
            return rs.getBigDecimal(1);
        }

        return null;
    }

    public static BigDecimal getQtdVol(BigDecimal nuNota, EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        double result = 0;

        try {
            sql = new NativeSql(jdbcWrapper);

            int paramQtdVolumePor = ((BigDecimal) MGECoreParameter.getParameter("com.soma.qtd.volume")).intValue();

            // The com.soma.qtd.volume parameter picks the counting rule. 0 sums quantities, 1
            // converts units per item, 2 and 3 round up by package size per product group or per
            // product, and 4 sums QTDVOL of the linked origin notes. Items with USOPROD D or S or
            // SEQUENCIA of zero or less are excluded.
            switch (paramQtdVolumePor) {
                case 0:
                    sql.appendSql("SELECT SUM(ITE.QTDNEG) AS QTDNEG ");
                    sql.appendSql("FROM TGFITE ITE ");
                    sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
                    sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
                    break;

                case 1:
                    sql.appendSql("SELECT PRO.CODPROD, PRO.CODVOL AS PROVOL, ITE.CODVOL, ITE.QTDNEG ");
                    sql.appendSql("FROM TGFITE ITE ");
                    sql.appendSql(", TGFPRO PRO ");
                    sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
                    sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
                    sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                    break;

                case 2:
                    sql.appendSql("SELECT PRO.CODGRUPOPROD, PRO.QTDEMB, SUM(ITE.QTDNEG) AS QTDNEG ");
                    sql.appendSql("FROM TGFITE ITE ");
                    sql.appendSql(", TGFPRO PRO ");
                    sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
                    sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
                    sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                    sql.appendSql("GROUP BY PRO.CODGRUPOPROD, PRO.QTDEMB ");
                    break;

                case 3:
                    sql.appendSql("SELECT PRO.CODPROD, PRO.QTDEMB, SUM(ITE.QTDNEG) AS QTDNEG ");
                    sql.appendSql("FROM TGFITE ITE ");
                    sql.appendSql(", TGFPRO PRO ");
                    sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
                    sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
                    sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                    sql.appendSql("GROUP BY PRO.CODPROD, PRO.QTDEMB ");
                    break;

                case 4:
                    sql.appendSql("SELECT SUM(C.QTDVOL) ");
                    sql.appendSql("FROM TGFCAB C ");
                    sql.appendSql("WHERE ");
                    // Links where a note points to itself are excluded, so its own QTDVOL is not
                    // counted.
                    sql.appendSql("EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA AND V.NUNOTA <> V.NUNOTAORIG)");
                    break;
            }

            sql.setNamedParameter("NUNOTA", nuNota);

            rset = sql.executeQuery();

            switch (paramQtdVolumePor) {
                case 0:
                    if (rset.next()) {
                        result = rset.getDouble(1);
                    }
                    break;

                case 1:
                    result = somaVolAlt(rset, dwfEntityFacade);
                    break;

                case 2:
                case 3:
                    result = somaEmb(rset);
                    break;

                case 4:
                    if (rset.next()) {
                        result = rset.getDouble(1);
                    }
                    break;
            }

        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }

        // The total is rounded to a whole number of volumes.
        return BigDecimalUtil.getRounded(result, 0);
    }

    private static double somaVolAlt(final ResultSet qtdVolRset, final EntityFacade dwfEntityFacade) throws Exception {
        double result = 0;

        Integer decVOA = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo")).intValue();
        MathContext mathCtxVOA = decVOA != null ? new MathContext(decVOA, RoundingMode.HALF_UP) : mathCtx;

        while (qtdVolRset.next()) {

            // An item already in the product's base unit adds its quantity rounded up, so 2.3 adds
            // 3. Otherwise it is converted through every matching VolumeAlternativo row. If there
            // is no such row the item adds nothing, and if there are several each one adds.
            if (qtdVolRset.getString("PROVOL").equals(qtdVolRset.getString("CODVOL"))) {
                result = result + Math.ceil(qtdVolRset.getDouble("QTDNEG"));
            } else {
                final Collection<?> volumesAlternativos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? and this.CODVOL = ?", new Object[] { qtdVolRset.getBigDecimal("CODPROD"), qtdVolRset.getString("CODVOL") }));
                final Iterator<?> ite = volumesAlternativos.iterator();
                while (ite.hasNext()) {
                    final DynamicVO voaVO = (DynamicVO) ite.next();

                    // Converte a quantidade negociada pelo volume alternativo
                    ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
                    conversor.configurarPeloVolumeAlternativoVO(voaVO);
                    BigDecimal valor = conversor.converte(qtdVolRset.getBigDecimal("QTDNEG"), false, UnidadeProdutoUtils.getDecimaisVOA());
                    result = result + valor.doubleValue();
                }
            }
        }

        return result;
    }

    /**
     * Adds one rounded-up package count per row. For example 25 units with QTDEMB 12 gives
     * ceil(2.08) = 3. When QTDEMB is zero or less the raw quantity is rounded up instead.
     */
    private static int somaEmb(final ResultSet qtdVolRset) throws Exception {
        int result = 0;

        while (qtdVolRset.next()) {
            if (qtdVolRset.getInt("QTDEMB") > 0) {
                result = (int) (result + Math.ceil(qtdVolRset.getDouble("QTDNEG") / qtdVolRset.getInt("QTDEMB")));
            } else {
                result = (int) (result + Math.ceil(qtdVolRset.getDouble("QTDNEG")));
            }
        }

        return result;
    }

    /**
     * Totals quantities of a note's items by USOPROD. A null nuNota returns all zeros without
     * opening a connection.
     */
    public static ResumoItensNota getResumoItensNota(BigDecimal nuNota) throws Exception{
        JdbcWrapper jdbc = null;
        try{
            ResumoItensNota result = new ComercialUtils.ResumoItensNota();
            if(nuNota != null){
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT"); 
                // A null USOPROD is treated as 'V', so such items count as products.
                sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') = 'S' THEN ITE.QTDNEG ELSE 0 END) AS QTDSERV,");
                sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') NOT IN ('S','M') THEN ITE.QTDNEG ELSE 0 END) AS QTDPROD,");
                sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') = 'M' THEN ITE.QTDNEG ELSE 0 END) AS QTDMP");
                sql.appendSql(" FROM TGFITE ITE");
                sql.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITE.CODPROD)");
                sql.appendSql(" WHERE ITE.NUNOTA = ?" );
                sql.addParameter(nuNota);
                ResultSet rset = sql.executeQuery();
                if(rset.next()){
                    result.qtdServicos = rset.getDouble(1);
                    result.qtdProdutos = rset.getDouble(2);
                    result.qtdMPs = rset.getDouble(3);
                }
            }
            return result;
        }finally{
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns null when the product has no per-company info, or when the relevant flag is null or
     * "C". A null codEmp is looked up as company 0.
     */
    public static IpiPorEmpresa getIpiPorEmpresa(final BigDecimal codProd, final BigDecimal codEmp, final boolean topAtualizaLivroEntrada) throws Exception {
        IpiPorEmpresa ipi = null;
        InfoProdutoEmpresaParam param = new InfoProdutoEmpresaParam();
        param.tipo = 5;
        param.codEmp = BigDecimalUtil.getValueOrZero(codEmp).intValue();
        param.codProd = codProd;
        param.usarImpostosPorEmpresa = true;
        InfoProdutoEmpresa infoProdutoEmpresa = (InfoProdutoEmpresa) getInfoProdutoEmpresa(param);
        // Produtos sem informações por empresa não possuem IPI
        if (infoProdutoEmpresa != null) {
            // Se entrada verifica o IPI de compra, senão o de venda
        	String temIPI = topAtualizaLivroEntrada ? infoProdutoEmpresa.temIpiCompra : infoProdutoEmpresa.temIpiVenda;
            // Se for diferente de 'C' então tem IPI
            if (temIPI != null && !"C".equals(temIPI)) {
                // Any flag other than null or "C" yields an object, but temIpi is only true for
                // "S". The CST and enquadramento codes default to zero.
                ipi = new IpiPorEmpresa();
                // Só muda para S se com certeza tem IPI.
                if ("S".equals(temIPI)) {
                    ipi.temIpi = true;
                }
                // Quando dá saída o IPI do produto é guardado nos campos
                // CSTIPISAI e CODENQIPISAI e quando dá entrada é guardado nos
                // campos CSTIPIENT e CODENQIPIENT
                ipi.cstIpi = BigDecimalUtil.getValueOrZero(((topAtualizaLivroEntrada) ? infoProdutoEmpresa.cstIpiEnt : infoProdutoEmpresa.cstIpiSai));
                ipi.enqIpi = BigDecimalUtil.getValueOrZero(((topAtualizaLivroEntrada) ? infoProdutoEmpresa.codEnqIpiEnt : infoProdutoEmpresa.codEnqIpiSai));
            }
        }

        return ipi;
    }

    public static BigDecimal getSaldoEstoque(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String atuEst, String controle, BigDecimal codParc, Date data) throws Exception {
        // Blank inputs get defaults: atuEst becomes "B", controle becomes "*" and a null codParc
        // becomes zero.
        if(StringUtils.getEmptyAsNull(atuEst) == null){
            atuEst = "B";
        }

        if(StringUtils.getEmptyAsNull(controle) == null){
            controle = "*";
        }

        if(codParc == null){
            codParc = BigDecimal.ZERO;
        }

        // Each flag is set when atuEst occurs in its list: "A" sets both, "R" only reserva, "B"
        // only estoque. The default "B" therefore counts physical stock without reserves.
        boolean reserva = "R-A".indexOf(atuEst) > -1;
        boolean estoque = "B-A".indexOf(atuEst) > -1;

        NativeSql nativeSql = new NativeSql(jdbc);
        nativeSql.loadSql(ComercialUtils.class, "queEst.sql");
        nativeSql.setNamedParameter("CODEMP", codEmp);
        nativeSql.setNamedParameter("CODLOCAL", codLocal);
        nativeSql.setNamedParameter("CODPROD", codProd);
        nativeSql.setNamedParameter("CODPARC", codParc);
        nativeSql.setNamedParameter("CONTROLE", controle);

        //Seleciona o valor do atual estoque de acordo com a cláusula e parâmetros do objeto nativeSql.
        ResultSet rs = nativeSql.executeQuery();

        BigDecimal saldo = BigDecimal.ZERO;
        if (rs.next()){
            BigDecimal valorReserva = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESERVADO"));
            BigDecimal valorEstoque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTOQUE"));

            // With both flags set the balance is stock minus reserved, for example 100 - 30 = 70.
            // With only reserva it is the reserved amount, and otherwise plain stock.
            if(reserva && estoque) {
                saldo = valorEstoque.subtract(valorReserva);
            }else if (reserva) {
                saldo = valorReserva;
            }else {
                saldo = valorEstoque;
            }
        }

        // The buffer still holds queEst.sql. Without clearing it, queEstMov.sql would be appended
        // to the first statement.
        nativeSql.getSqlBuf().setLength(0);
        nativeSql.loadSql(ComercialUtils.class, "queEstMov.sql");
        // This drops the named parameters bound for the first query before the second set is
        // bound.
        nativeSql.cleanParameters();

        if(jdbc.getDialect() == 0){
            nativeSql.removeSQLComment("ORACLE");
        }else{
            nativeSql.removeSQLComment("SQLSERVER");
        }

        // The date 120 days before data is bound as DTMOV60, so the movement query sees a window
        // ending at DTESTOQUE.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(data);
        cal.add(Calendar.DATE, -120);

        nativeSql.setNamedParameter("CODEMP", codEmp);
        nativeSql.setNamedParameter("CODLOCAL", codLocal);
        nativeSql.setNamedParameter("CODPROD", codProd);
        nativeSql.setNamedParameter("CODPARC", codParc);
        nativeSql.setNamedParameter("CONTROLE", controle);
        nativeSql.setNamedParameter("DTESTOQUE", new Timestamp(data.getTime()));
        // Under the default "B" both flags are bound as "N"; "R" binds "S"/"S" and "A" binds
        // "N"/"S".
        nativeSql.setNamedParameter("RESERVANAO", estoque ? "N" : "S");
        nativeSql.setNamedParameter("RESERVASIM", reserva ? "S" : "N");
        nativeSql.setNamedParameter("DTMOV60", new Timestamp(cal.getTime().getTime()));
        nativeSql.setNamedParameter("INICIOCONTEST", MGECoreParameter.getParameter("com.inicio.numeracao.controle.estoque"));

        //Seleciona (diminuindo) o consumo do período.
        rs = nativeSql.executeQuery();
        if (rs.next()){
            // The quantity moved in the window is subtracted from the balance read by the first
            // query.
            saldo = saldo.subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDNEG")));
        }

        return saldo;
    }

}
