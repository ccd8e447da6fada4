package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ComercialUtils {
	
	   public static class ResultadoValidaEstoque {

	        BigDecimal qtdEst;
	        String valEst;

	        public BigDecimal getQtdEst() {
	            return qtdEst;
	        }

	        public String getValEst() {
	            return valEst;
	        }
	    }
	    
	    /**
	     * Returns the NUTAB of the price table in force at dataVigor. The session property
	     * "usa.tabela.preco.alternativa", when set, overrides the table normally chosen from
	     * company, partner, vendor, sale type and local.
	     */
	    public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParcOuRegOuPerf, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor, int tipoTabela)
	            throws Exception {

	        BigDecimal codTabela = JapeSession.getPropertyAsBigDecimal("usa.tabela.preco.alternativa");

	        if (codTabela == null) {

	            codTabela = ComercialUtils.getCodTabelaPreco(codEmp, codParcOuRegOuPerf, codVendedor, codTipoVenda, codLocal, dataVigor, tipoTabela);
	        }

	        return ComercialUtils.getNumeroUnicoTabela(dataVigor, codTabela);
	    }

	    /**
	     * Returns the NUTAB of the row with the latest DTVIGOR not after dataVigor, or null when
	     * codTabela has no row in force by then.
	     */
	    public static BigDecimal getNumeroUnicoTabela(Timestamp dataVigor, BigDecimal codTabela) throws Exception {
	        JdbcWrapper jdbc = null;
	        BigDecimal result = null;

	        try {
			int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
	            // With price-table type 7 or 8 a missing table code gives null. Any other type
	            // looks up code zero instead.
	            if (codTabela == null && (tipoTabela == 7 || tipoTabela == 8)) {
	                return null;
	            }

	            codTabela = BigDecimalUtil.getValueOrZero(codTabela);
	            // A null date means today, so callers can pass null to get the table currently in
	            // force.
	            dataVigor = dataVigor == null ? new Timestamp(TimeUtils.getToday()) : dataVigor;

	            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	            NativeSql sql = new NativeSql(jdbc);
	            StringBuffer buf = new StringBuffer();

	            buf.append("SELECT T.NUTAB ");
	            buf.append("FROM TGFTAB T ");
	            buf.append("WHERE T.CODTAB = ? ");
	            buf.append("AND T.DTVIGOR <= ? ");
	            buf.append("AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
	            buf.append("FROM TGFTAB M ");
	            buf.append("WHERE M.CODTAB = ? ");
	            buf.append("AND M.DTVIGOR <= ?)");

	            // The code and date are bound twice because the outer query and the MAX subquery
	            // each use them, in that order.
	            sql.addParameter(codTabela);
	            sql.addParameter(dataVigor);
	            sql.addParameter(codTabela);
	            sql.addParameter(dataVigor);

	            ResultSet rset = sql.executeQuery(buf);

	            if (rset.next()) {
	                result = rset.getBigDecimal(1);
	            }
	        } finally {
	            JdbcWrapper.closeSession(jdbc);
	        }

	        return result;
	    }

	    public static BigDecimal getParceiroGNRE(DynamicVO cabVO) throws Exception {

	        DynamicVO empVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
	        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

	        // A GNRE partner is looked up only when both the operation type and the company's
	        // financial record enable GNRE and some substitution value is nonzero. Otherwise the
	        // result is zero.
	        if (topVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE") && (cabVO.asDouble("VLRSUBST") != 0 || cabVO.asDouble("VLRSTEXTRANOTATOT") != 0)) {

	            JdbcWrapper jdbcWrapper = null;

	            try {
	                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	                NativeSql sql = new NativeSql(jdbcWrapper);

	                sql.appendSql("SELECT UFS.CODPARCSECRECEST ");
	                sql.appendSql("FROM TGFPAR PAR ");
	                sql.appendSql(", TSICID CID ");
	                sql.appendSql(", TSIUFS UFS ");
	                sql.appendSql("WHERE PAR.CODPARC = ? ");
	                sql.appendSql("AND CID.CODCID = PAR.CODCID ");
	                // The partner is reached through the state of the partner's city. A missing
	                // state partner or a missing row also gives zero.
	                sql.appendSql("AND UFS.CODUF = CID.UF ");

	                sql.addParameter(cabVO.getProperty("CODPARC"));

	                ResultSet rset = sql.executeQuery();

	                if (rset.next()) {
	                    return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPARCSECRECEST"));
	                }
	            } finally {
	                JdbcWrapper.closeSession(jdbcWrapper);
	            }
	        }

	        return BigDecimal.ZERO;
	    }

	    public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codProd, int finalidade) throws Exception {

	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codProd = codProd;
	        params.finalidade = 1;
	        params.codParc = BigDecimal.ZERO;
	        params.codEmp = BigDecimal.ONE;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codProd, int finalidade, DynamicVO tgfTPV)
	            throws Exception {
	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codProd = codProd;
	        params.finalidade = 1;
	        params.codParc = BigDecimal.ZERO;
	        params.codEmp = BigDecimal.ONE;
	        params.tpvVO = tgfTPV;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codParc, BigDecimal codProd,BigDecimal codEmp, BigDecimal codLocal, int finalidade) throws Exception {
	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codParc = codParc;
	        params.codProd = codProd;
	        params.codEmp = codEmp;
	        params.codLocal = codLocal;
	        params.finalidade = finalidade;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codParc, BigDecimal codProd,BigDecimal codEmp, BigDecimal codLocal, int finalidade, DynamicVO tgfTPV)
	            throws Exception {
	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codParc = codParc;
	        params.codProd = codProd;
	        params.codEmp = codEmp;
	        params.codLocal = codLocal;
	        params.finalidade = finalidade;
	        params.tpvVO = tgfTPV;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    /**
	     * Partner, company and vendor come from the note, as zero when the note leaves them empty.
	     */
	    public static DescontoPromocao getPercentualPromocao(DynamicVO notaVO, Timestamp data, BigDecimal codProd, BigDecimal codLocal, int finalidade, DynamicVO tgfTPV) throws Exception {
	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codParc = notaVO.asBigDecimalOrZero("CODPARC");
	        params.codProd = codProd;
	        params.codEmp = notaVO.asBigDecimalOrZero("CODEMP");
	        params.codLocal = codLocal;
	        params.finalidade = finalidade;
	        params.codVend = notaVO.asBigDecimalOrZero("CODVEND");
	        params.tpvVO = tgfTPV;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    /**
	     * Consulta a promo\u00e7\u00e3o vigente usando o arquivo queTGFDES.sql.
	     */
	    public static DescontoPromocao getPercentualPromocao(ParametrosPercentualPromocao params) throws Exception {
	        JdbcWrapper jdbc = null;
	        DescontoPromocao result = new DescontoPromocao();

	        try {

	            result.valor = BigDecimalUtil.ZERO_VALUE;
	            result.codLocal = BigDecimalUtil.ZERO_VALUE;

	            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	            // Runs before any lookup, so a forbidden parameter combination fails before a
	            // connection is taken.
	            validarDescontosGrandesCargas();

	            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.getCodProd() });
	            DynamicVO parcVO = null;

	            // Partner zero or null skips the partner lookup, and the partner discount group is
	            // then bound as an empty string.
	            if (BigDecimalUtil.getValueOrZero(params.getCodParc()).intValue() != 0) {
	                parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { params.getCodParc() });
	            }

	            jdbc = dwfEntityFacade.getJdbcWrapper();
	            NativeSql sql = new NativeSql(jdbc);

	            sql.loadSql(ComercialUtils.class, "queTGFDES.sql");

	            DynamicVO cabVO = null;
	            
	            if (params != null && params.getNuNota() != null) {
	                cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",params.getNuNota());
	                DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
	                // For operation types that trade in currency, the "$OPERACAO_MOEDA$" comment
	                // marker is removed so that part of queTGFDES.sql takes effect.
	                if(topVO != null && "S".equals(topVO.asString("OPERCOMMOEDA"))) {
	                	sql.removeSQLComment("$OPERACAO_MOEDA$");
	                }
	            }

	            sql.setNamedParameter("DT", params.getData());
	            sql.setNamedParameter("CODEMP", params.getCodEmp());
	            sql.setNamedParameter("CODPARC", params.getCodParc());
	            sql.setNamedParameter("CODPROD", params.getCodProd());

	            // The user's company is bound only for an authenticated session when the
	            // parameters allow it. Otherwise zero is bound.
	            if (AuthenticationInfo.getCurrentOrNull() != null && params.permiteEmpresaDoUsuario) {
	            	sql.setNamedParameter("CODEMPUSU", BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUsuVO().getCODEMP()));
	            } else {
	            	sql.setNamedParameter("CODEMPUSU", BigDecimal.ZERO);
	            }

	            // Table resolution order: an explicit code first, then NUTAB, then the configured
	            // price-table rule.
	            BigDecimal codTab = params.getCodTab();

	            if (codTab == null) {
	                if (params.getNutab() != null) {

	                    NativeSql sqlCodTab = new NativeSql(jdbc);

	                    // NUTAB zero means the partner's own table, read from TGFPAR joined to
	                    // TGFCPL. Any other NUTAB is mapped to its CODTAB.
	                    if (params.getNutab().intValue() == 0) {
	                        sqlCodTab.appendSql(" SELECT");
	                        sqlCodTab.appendSql("    PAR.CODTAB");
	                        sqlCodTab.appendSql(" FROM TGFCPL CPL, TGFPAR PAR");
	                        sqlCodTab.appendSql(" WHERE");
	                        sqlCodTab.appendSql("    PAR.CODPARC = :CODPARC");
	                        sqlCodTab.appendSql("    AND CPL.CODPARC = PAR.CODPARC");

	                        sqlCodTab.setNamedParameter("CODPARC", params.getCodParc());
	                    } else {
	                        sqlCodTab.appendSql(" SELECT CODTAB FROM TGFTAB WHERE NUTAB = :NUTAB");
	                        sqlCodTab.setNamedParameter("NUTAB", params.getNutab());
	                    }

	                    ResultSet rsetCodTab = sqlCodTab.executeQuery();

	                    // If nothing matches, codTab stays null and is bound as null.
	                    if (rsetCodTab.next()) {
	                        codTab = rsetCodTab.getBigDecimal(1);
	                    }
	                } else {

	                    int tipTabPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
	                    // Requires a sale type record when neither a table code nor a NUTAB is
	                    // given.
	                    BigDecimal codTipoVenda = params.getTpvVO().asBigDecimal("CODTIPVENDA");

	                    codTab = ComercialUtils.getCodTabelaPreco(params.getCodEmp(), params.getCodParc(),params.getCodVend(), codTipoVenda, params.getCodLocal(), params.getData(), tipTabPreco);
	                    codTab = BigDecimalUtil.getValueOrZero(codTab);
	                }
	            }

	            sql.setNamedParameter("CODTAB", codTab);

	            // Finalidade 0 binds "V" with the caller's local. Finalidade 2 binds "C" and any
	            // other value binds "A", both with local zero.
	            if (params.getFinalidade() == 0) {
	                sql.setNamedParameter("CODLOCAL", params.getCodLocal());
	                sql.setNamedParameter("FINALIDADE", "V");
	            } else if (params.getFinalidade() == 2) {
	                sql.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
	                sql.setNamedParameter("FINALIDADE", "C");
	            } else {
	                sql.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
	                sql.setNamedParameter("FINALIDADE", "A");
	            }

	            sql.setNamedParameter("GRUPODESCPARC", parcVO == null ? "" : StringUtils.getNullAsEmpty(parcVO.asString("ComplementoParc.GRUPODESCPARC")));
	            sql.setNamedParameter("GRUPODESCPROD", StringUtils.getNullAsEmpty(prodVO.asString("GRUPODESCPROD")));

	            BigDecimal codVend = BigDecimalUtil.getValueOrZero(params.getCodVend());

	            sql.setNamedParameter("CODVEND", codVend);

	            String grupoDescVend = "";

	            if (codVend.intValue() != 0) {
	                // If the vendor cannot be loaded, the vendor discount group stays empty and
	                // the query still runs.
	                try {
	                    DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", codVend);
	                    grupoDescVend = StringUtils.getNullAsEmpty(vendedorVO.asString("GRUPODESCVEND"));
	                } catch (Exception e) {}
	            }

	            sql.setNamedParameter("GRUPODESCVEND", grupoDescVend);

	            BigDecimal tgfdesVLRDESC = BigDecimal.ZERO;
	            BigDecimal tgfdesPERCENTUAL = BigDecimal.ZERO;
	            BigDecimal tgfdesCODLOCAL = BigDecimal.ZERO;
	            BigDecimal tgfdesVLRVENDA = BigDecimal.ZERO;
	            BigDecimal tgfdesCODTAB = BigDecimal.ZERO;
	            

	            ResultSet rset = null;

	            try {
	                rset = sql.executeQuery();

	                // Only the first row returned is read, so the row order set in queTGFDES.sql
	                // decides which promotion applies.
	                if (rset.next()) {
	                    tgfdesCODTAB = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODTAB"));
	                    tgfdesVLRDESC = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC"));
	                    tgfdesPERCENTUAL = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCENTUAL"));
	                    tgfdesCODLOCAL = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODLOCAL"));
	                    result.nuPromocao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUPROMOCAO"));
						result.liquidacao = "S".equals(rset.getString("LIQUIDACAO"));
	                    tgfdesVLRVENDA = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDA"));
	                }
	            } finally {
	                JdbcUtils.closeResultSet(rset);
	            }

	            // A fixed discount value takes precedence (tipo 0), then a sale price (tipo 2),
	            // then a percentage (tipo 1). With no row found this ends as a zero percentage.
	            if (tgfdesVLRDESC.doubleValue() > 0) {
	                result.valor = tgfdesVLRDESC;
	                result.tipo = 0;
	            } else if (tgfdesVLRVENDA.doubleValue() > 0) {
	                result.valorVenda = tgfdesVLRVENDA;
	                result.tipo = 2;
	            } else {
	                result.valor = tgfdesPERCENTUAL;
	                result.tipo = 1;
	            }

	            // For finalidade 1 the promotion's own local is returned. When that local has no
	            // positive stock, the discount value is reset to zero.
	            if (params.getFinalidade() == 1) {
	                result.codLocal = tgfdesCODLOCAL;

	                if (result.codLocal.intValue() != 0) {
	                    ResultadoValidaEstoque ve = validaEstoque(params.getCodEmp(), result.codLocal,
	                            params.getCodProd(), null, null);

	                    if (ve.qtdEst.doubleValue() <= 0) {
	                        result.valor = BigDecimalUtil.ZERO_VALUE;
	                    }
	                }
	            }
	            
	            DescontoPromocao descProm = null;
	            boolean ehCompra = false;

	            if (cabVO != null) {
	                String tipMov = cabVO.asString("TIPMOV");

	                ehCompra = ComercialUtils.ehCompra(tipMov);
	            }

	            // Quantity discounts apply only to notes that are not purchases and only when a
	            // sale type is given. When present, they replace value, local and type.
	            if (!ehCompra && params.getTpvVO() != null && result.nuPromocao != null) {
	                descProm = ComercialUtils.temDescontoPorQuantidade(result.nuPromocao, params, 1);
	            }

	            if (descProm != null && descProm.isDescontoPorQuantidade()) {
	                result.valor = descProm.getValor();
	                result.codLocal = descProm.getCodLocal();
	                result.descontoPorQuantidade = descProm.isDescontoPorQuantidade();
	                result.tipo = descProm.getTipo();
	            }
	        } finally {
	            JdbcWrapper.closeSession(jdbc);
	        }

	        return result;
	    }

	    /**
	     * Recusa o uso de descontos para grandes cargas quando os dois
	     * par\u00e2metros estiverem ativos.
	     * 
	     * @throws Exception
	     */
	    protected static void validarDescontosGrandesCargas() throws Exception {
	        if ((Boolean) MGECoreParameter.getParameter("com.descontos.para.grandes.cargas") &&
	                (Boolean) MGECoreParameter.getParameter("com.validar.descontos.grandes.cargas")) {
	            throw new IllegalArgumentException("Recurso '" + "Utiliza Descontos para grandes cargas" +
	                "' ainda n\u00e3o implementado!");
	        }
	    }

	    /**
	     * Returns the earliest due date of the note's financial entries, ignoring those due on the
	     * negotiation date itself.
	     */
	    public static Timestamp getPrimeiroVencimento(BigDecimal nuNota) throws Exception {

	        JdbcWrapper jdbcWrapper = null;

	        try {
	            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	            NativeSql nativeSql = new NativeSql(jdbcWrapper);

	            nativeSql.addParameter(nuNota);

	            StringBuffer sql = new StringBuffer();

	            sql.append("SELECT MIN(DTVENC) AS DTVENC ");
	            sql.append("FROM TGFFIN ");
	            sql.append("WHERE NUNOTA = ? ");
	            sql.append("AND DTVENC <> DTNEG ");

	            ResultSet rset = nativeSql.executeQuery(sql);

	            Timestamp primeiroVenc = null;

	            if (rset.next()) {
	                primeiroVenc = rset.getTimestamp("DTVENC");
	            } else {
	                // Raised only when the query returns no row at all.
	                throw new IllegalArgumentException("Erro interno: a nota informada n\u00e3o existe.");
	            }

	            return primeiroVenc;

	        } finally {
	            JdbcWrapper.closeSession(jdbcWrapper);
	        }
	    }

	    public static String getProvisao(DynamicVO topVO, DynamicVO cabVO) throws Exception {
	        // Gera provis\u00e3o quando a TOP pede, ou em notas de venda/compra que n\u00e3o estejam liberadas.
	        if ("P".equals(topVO.asString("TIPATUALFIN"))) {
	            return "S";
	        } else if (("V".equals(cabVO.asString("TIPMOV")) || "C".equals(cabVO.asString("TIPMOV"))) &&
	                !"L".equals(cabVO.asString("STATUSNOTA"))) {
	            return "S";
	        } else {
	            return "N";
	        }
	    }

	    /**
	     * Draws the next NUACERTO for TGFFRE with the transaction lock enabled. The connection is
	     * closed even if generation fails.
	     */
	    public static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade) throws Exception {

	        JdbcWrapper jdbc = null;

	        try {

	            EntityDAO finDAO = dwfFacade.getDAOInstance("AcertoFrete");
	            jdbc = finDAO.buildJdbcWrapper();

	            TgfNumKeyGen keyGen = new TgfNumKeyGen("AcertoFrete", "TGFFRE", "NUACERTO");
	            keyGen.setUseTxLock(true);

	            return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));

	        } finally {

	            if (jdbc != null) {
	                jdbc.closeSession();
	            }
	        }
	    }
	
	/**
	 * Sums stock of one product and returns null when the query yields no row. Configuration keys
	 * are "subtrairReservas" as the string "true", "compiledFilterEst", "empresas" and "locais".
	 */
	public static BigDecimal getQtdEstoque(BigDecimal codProd, Map<String,Object> configEstoque, NativeSql nativeSql) throws  Exception{
		
		boolean subtrairReservas = "true".equals(configEstoque.get("subtrairReservas"));
		EntityDAO.CompiledCriteria compiledFilterEstoque = (EntityDAO.CompiledCriteria)configEstoque.get("compiledFilterEst");
		Collection<BigDecimal> empresas = (Collection<BigDecimal>)configEstoque.get("empresas");
		Collection<BigDecimal> locais = (Collection<BigDecimal>)configEstoque.get("locais");
		
		String from = null;
		String where = null;
		Collection<Object> paramsFiltro = null;
		if (compiledFilterEstoque != null){
			from = compiledFilterEstoque.getFrom();
			where = compiledFilterEstoque.getWhere();
			paramsFiltro = compiledFilterEstoque.getParams();
		}
		
		StringBuffer sqlEstoque = new StringBuffer();
		Collection<java.lang.Object> params = new ArrayList<java.lang.Object>();
	
		sqlEstoque.append(" SELECT");
		// With subtrairReservas, reserved quantity is taken off each row before summing. For
		// example, stock 10 with 3 reserved counts as 7.
		if( subtrairReservas ){
			sqlEstoque.append(" SUM(TGFEST.ESTOQUE - TGFEST.RESERVADO)");
        }else{
        	sqlEstoque.append(" SUM(TGFEST.ESTOQUE)");
        }
		sqlEstoque.append(" FROM");
		sqlEstoque.append(" \tTGFEST TGFEST");
		// The filter's FROM text is appended right after "TGFEST TGFEST", so it must bring its own
		// separator or join.
		if( from != null )
			sqlEstoque.append(from);
		sqlEstoque.append(" WHERE");
		sqlEstoque.append(" \tTGFEST.CODPROD = ?");
		// Parameters are collected in placeholder order: product, then companies, then locals,
		// then the filter's own parameters. Changing the SQL order requires changing this too.
		params.add(codProd);		
		// A null or empty company or local collection adds no restriction, so stock from all of
		// them is summed.
		if(empresas != null && empresas.size() >0 ){
			sqlEstoque.append(" AND TGFEST.CODEMP IN(");
			int indice = 0;
			for (BigDecimal codEmp:empresas) {				
				if( indice == 0 ){
					sqlEstoque.append("?");
		        }else{
		        	sqlEstoque.append(",?");
		        }
				params.add(codEmp);
				indice++;
			}
			sqlEstoque.append(") ");
		}
		if(locais != null && locais.size() >0 ){
			sqlEstoque.append(" AND TGFEST.CODLOCAL IN(");
			int indice = 0;
			for (BigDecimal codLocal:locais) {				
				if( indice == 0 ){
					sqlEstoque.append("?");
		        }else{
		        	sqlEstoque.append(",?");
		        }
				params.add(codLocal);
				indice++;
			}
			sqlEstoque.append(") ");
		}
		// The filter's WHERE text is joined with AND, so it must be a bare condition.
		if( where != null )
			sqlEstoque.append(" AND ").append(where);
		// Se tiver filtros adicionais parametro
		if( paramsFiltro != null )
			params.addAll(paramsFiltro);
			
		// The shared NativeSql is cleared first so parameters from an earlier call are not reused.
		nativeSql.cleanParameters();
		nativeSql.addParameter(params);
		
		// Recupera a quantidade em estoque do produto
		ResultSet rs = nativeSql.executeQuery(sqlEstoque.toString());
		
		if( rs.next() )
			return rs.getBigDecimal(1);
		
		return null;
	}	
}
