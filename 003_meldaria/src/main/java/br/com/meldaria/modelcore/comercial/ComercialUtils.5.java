package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.FinderException;

public class ComercialUtils {
	
	/**
	 * The city comes first from getCidadeParceiroEntrega. Only when that returns null does the
	 * method fall back to the destination partner of the CT-e header.
	 */
	public static DynamicVO getCidadeFimCTe(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception{
		DynamicVO cidParcDestVO = getCidadeParceiroEntrega(nuNota, dwfFacade);
		if(cidParcDestVO == null){
			DynamicVO cteVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[] {nuNota});
			int tipoServico = cteVO.asInt("TipoOperacao.TIPSERVCTE");
			BigDecimal codParcDest = null;
			String tipoParceiro = null;
			// Service type 3 takes the city from the redispatch (receiver) partner. Every other
			// type uses CODPARCDEST, and tipoParceiro names the partner in the error messages.
			if(tipoServico == 3){
				codParcDest = cteVO.asBigDecimalOrZero("CODPARCREDESPACHO");
				tipoParceiro = "Redespacho (Recebedor)";
			}else if(tipoServico == 2){
				codParcDest = cteVO.asBigDecimalOrZero("CODPARCDEST");
				tipoParceiro = "Destinatário";
			}else{
				codParcDest = cteVO.asBigDecimalOrZero("CODPARCDEST");
				tipoParceiro = "Destinatário";
			}
			// A zero or negative code throws before any Parceiro lookup, naming which partner is
			// missing.
			if(codParcDest.intValue() <= 0)
				throw new Exception("O parceiro "+tipoParceiro+" do CT-e não foi informado.");
			
			DynamicVO parcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDest);
			// A delivery city in the partner complement (CODCIDENTREGA > 0) takes priority over
			// the partner's own CODCID.
			if(parcDestVO.asDymamicVO("ComplementoParc") != null && parcDestVO.asInt("ComplementoParc.CODCIDENTREGA") > 0)
				cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",new Object[]{parcDestVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
			else {
				BigDecimal codCidDest = parcDestVO.asBigDecimalOrZero("CODCID");
				if(codCidDest.intValue() == 0)
					throw new Exception("A cidade do parceiro "+tipoParceiro+" não foi informada.");
				cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",new Object[]{parcDestVO.asBigDecimal("CODCID")});
			}
		}
		return cidParcDestVO;
	}
	
	/**
	 * @return BigDecimal da empresa ou BigDecimal.valueOf(-1L)
	 */
	public static BigDecimal getCodEmp(String tipoEmpresa, DynamicVO ppgVO, DynamicVO cabVO){
		if (StringUtils.getEmptyAsNull(tipoEmpresa) != null){
			if ("C".equals(tipoEmpresa)) 
	         return ppgVO.asInt("CODEMP") != 0 ? ppgVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMP");
	        if ("N".equals(tipoEmpresa)) 
	            return cabVO.asBigDecimal("CODEMPNEGOC");
	        if ("E".equals(tipoEmpresa)) 
	            return cabVO.asBigDecimal("CODEMP");
	        if ("X".equals(tipoEmpresa))
	        	if(cabVO.asInt("CODEMP") == ppgVO.asInt("CODEMP"))
	        		return ppgVO.asBigDecimal("CODEMP");
	        	else
	        		return BigDecimal.valueOf(-1L);
		}else{
			   return cabVO.asBigDecimal("CODEMP");
		}
		return cabVO.asBigDecimal("CODEMP");
	}
	
	/**
	 * @return BigDecimal do parceiro ou BigDecimal.valueOf(-1L)
	 */
	public static BigDecimal getCodParc(String tipoParceiro, DynamicVO ppgVO, DynamicVO cabVO) throws Exception{
		if (StringUtils.getEmptyAsNull(tipoParceiro) != null){
			if ("C".equals(tipoParceiro)){
				return ppgVO.asInt("CODPARC") != 0 ? ppgVO.asBigDecimal("CODPARC") : cabVO.asBigDecimal("CODPARC");
			}
			if ("N".equals(tipoParceiro)){ 
	           return cabVO.asBigDecimal("CODPARC");
			}
	        if ("T".equals(tipoParceiro)){
	        	if(cabVO.asInt("CODPARCTRANSP") != 0){ 
		           return cabVO.asBigDecimal("CODPARCTRANSP");	        		
	        	}
	        }else if ("X".equals(tipoParceiro)){
	        	if(cabVO.asInt("CODPARC") == ppgVO.asInt("CODPARC")){ 
	        		return ppgVO.asBigDecimal("CODPARC");
	        	}
	        }else if ("V".equals(tipoParceiro)){
	        	if (cabVO.asInt("CODVEND") != 0){
	        		DynamicVO vendedorVO = cabVO.asDymamicVO("Vendedor");
	        		if(vendedorVO.asInt("CODPARC") != 0){
	        			return vendedorVO.asBigDecimal("CODPARC");
	        		}
	        	}
	        }else if ("F".equals(tipoParceiro)){
	        	DynamicVO tipNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
				DynamicVO ctrlFinanceiraVO = tipNegociacaoVO.asDymamicVO("ControleFinanceira");
				return ctrlFinanceiraVO.asBigDecimalOrZero("CODPARC");
			}else{
				return cabVO.asBigDecimal("CODPARC");
	        }
			return BigDecimal.valueOf(-1L);
		}else{
			return cabVO.asBigDecimal("CODPARC");
		}
	}

	
    /**
     * Returns null when the chosen query finds no row. Returns zero when tipoTabela is 0 and no
     * company table applies.
     */
    public static BigDecimal getCodTabelaPreco(BigDecimal codEmp, BigDecimal codParcOuRegOuPerf, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor, int tipoTabela) throws Exception {
    	JdbcWrapper jdbc = null;
    	try {
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		jdbc.openSession();
    		// Null codes become zero, so every query binds 0 instead of null.
    		codParcOuRegOuPerf = BigDecimalUtil.getValueOrZero(codParcOuRegOuPerf);
    		codVendedor = BigDecimalUtil.getValueOrZero(codVendedor);
    		codTipoVenda = BigDecimalUtil.getValueOrZero(codTipoVenda);
    		codLocal = BigDecimalUtil.getValueOrZero(codLocal);
    		codEmp = BigDecimalUtil.getValueOrZero(codEmp);
    		if (dataVigor == null) {
    			dataVigor = new Timestamp(TimeUtils.getToday());
    		}
    		boolean usaTabelaEmpresa = ((Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.empresa")).booleanValue();
    		BigDecimal codTabela = null;
    		BigDecimal codTabEmpresa = null;
    		if (usaTabelaEmpresa) {
    			try {
    				DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
    						.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp});
    				codTabEmpresa = empVO.asBigDecimal("CODTAB");
    			} catch (FinderException e) {
    				// Empresa sem registro financeiro: segue pelo tipo de tabela.
    			}
    		}
    		// With the company parameter on, a CODTAB on EmpresaFinanceiro overrides tipoTabela. A
    		// missing EmpresaFinanceiro row (FinderException) or a null CODTAB falls through to
    		// tipoTabela.
    		if (usaTabelaEmpresa && codTabEmpresa != null) {
    			codTabela = codTabEmpresa;
    		} else if (tipoTabela == 0) {
    			codTabela = BigDecimalUtil.ZERO_VALUE;
    		} else {
    			StringBuffer buf = new StringBuffer();
    			NativeSql sql = new NativeSql(jdbc);
    			switch (tipoTabela) {
    				case 1:
    					buf.append(" SELECT R.CODTAB ");
    					buf.append(" FROM TGFVEN V , TSIREG R ");
    					buf.append(" WHERE V.CODVEND = ? ");
    					buf.append("   AND V.CODREG = R.CODREG ");
    					sql.addParameter(codVendedor);
    					break;
    				case 2:
    					buf.append(" SELECT R.CODTAB ");
    					buf.append(" FROM TGFPAR V , TSIREG R ");
    					buf.append(" WHERE V.CODPARC = ? ");
    					buf.append(" AND V.CODREG = R.CODREG ");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				case 3:
    					buf.append(" SELECT T.CODTAB ");
    					buf.append(" FROM TGFPAR P , TGFTPP T ");
    					buf.append(" WHERE P.CODPARC = ? ");
    					buf.append(" AND P.CODTIPPARC = T.CODTIPPARC ");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				case 4:
    					buf.append(" SELECT P.CODTAB ");
    					buf.append(" FROM TGFPAR P ");
    					buf.append(" WHERE P.CODPARC = ? ");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				case 5:
    					buf.append(" SELECT TPV1.CODTAB ");
    					buf.append(" FROM TGFTPV TPV1");
    					buf.append(" WHERE TPV1.CODTIPVENDA = ? ");
    					// Picks the price table of the latest DHALTER for the sale type. The code
    					// is bound twice because it appears in both the outer query and the
    					// subquery.
    					buf.append(" AND TPV1.DHALTER = (SELECT MAX(TPV2.DHALTER) ");
    					buf.append("                  FROM TGFTPV TPV2");
    					buf.append("                 WHERE TPV2.CODTIPVENDA = ?)");
    					sql.addParameter(codTipoVenda);
    					sql.addParameter(codTipoVenda);
    					break;
    				case 6:
    					buf.append(" SELECT L.CODTAB ");
    					buf.append(" FROM TGFLOC L ");
    					buf.append(" WHERE L.CODLOCAL = ? ");
    					sql.addParameter(codLocal);
    					break;
    				case 7:
    					buf.append(" SELECT T.CODTAB ");
    					buf.append(" FROM TGFNPV T ");
    					buf.append(" WHERE T.CODTIPVENDA = ? ");
    					buf.append("   AND T.CODVEND = ?");
    					sql.addParameter(codTipoVenda);
    					sql.addParameter(codVendedor);
    					break;
    				case 8:
    					buf.append("   SELECT");
    					buf.append("   nullValue(P.CODTAB,0), ");
    					buf.append("   CASE");
    					buf.append("      WHEN CODTAB IS NULL THEN 3");
    					buf.append("      ELSE 1");
    					buf.append("   END");
    					buf.append("   FROM TGFPAR P");
    					buf.append("   WHERE");
    					buf.append("   P.CODPARC = ?");
    					buf.append(" UNION");
    					buf.append("   SELECT");
    					buf.append("   T.CODTAB, 2");
    					buf.append("   FROM TGFNPV T");
    					buf.append("   WHERE");
    					buf.append("   T.CODTIPVENDA = ?");
    					buf.append("   AND T.CODVEND = ?");
    					// The second column ranks the rows and only the first row is read. The
    					// partner's own table ranks 1, the TGFNPV row for sale type and seller
    					// ranks 2, and a partner without a table ranks 3 and is returned as 0.
    					// Example: a partner with no CODTAB and no TGFNPV row yields 0.
    					buf.append(" ORDER BY 2");
    					sql.addParameter(codParcOuRegOuPerf);
    					sql.addParameter(codTipoVenda);
    					sql.addParameter(codVendedor);
    					break;
    				case 9:
    					buf.append(" SELECT E.CODTAB");
    					buf.append(" FROM TGFPAEM E ");
    					buf.append(" WHERE E.CODPARC = ?");
    					buf.append(" AND E.CODEMP = ?");
    					sql.addParameter(codParcOuRegOuPerf);
    					sql.addParameter(codEmp);
    					break;
    				// Types 1000 and 1001 take codParcOuRegOuPerf directly as a region code or a
    				// partner-type code, not as a partner.
    				case 1000:
    					buf.append(" SELECT R.CODTAB ");
    					buf.append(" FROM TSIREG R ");
    					buf.append(" WHERE ");
    					buf.append(" R.CODREG = ? ");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				case 1001:
    					buf.append(" SELECT T.CODTAB ");
    					buf.append(" FROM TGFTPP T ");
    					buf.append(" WHERE T.CODTIPPARC = ?");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				default:
    					throw new IllegalArgumentException("Tipo de tabela desconhecido no parâmetro 'TIPTABPRECOS': " + tipoTabela);
    			}
    			ResultSet rset = sql.executeQuery(buf);
    			if (rset.next()) {
    				codTabela = rset.getBigDecimal(1);
    			}
    		}
    		return codTabela;
    	} finally {
    		if (jdbc != null) {
    			jdbc.closeSession();
    		}
    	}
    }
    
    public static String getControleParaCusto(String controle) throws Exception {
    	boolean custoPorControle = ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();
    	// Returns a single space, never an empty string, when cost by control is off or controle
    	// is null or empty.
    	return (custoPorControle) && (controle != null) && (controle.length() > 0) ? controle : " ";
    }
    
    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg) throws Exception {
    	return getCotacaoMoeda(codMoeda, dataNeg, null);
    }
    
    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg, BigDecimal valor) throws Exception {
    	BigDecimal result = BigDecimalUtil.ZERO_VALUE;
    	JdbcWrapper jdbc = null;
    	try {
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		int procMoe = ((BigDecimal)MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
          	int procMoeInex = ((BigDecimal)MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();
          	// Obtém a data para a moeda; sem cotação nessa data, pesquisa uma data mais antiga ou mais nova.
        	Timestamp dataMoeda = null;
        	// procMoe 2 or above, or a null negotiation date, uses today's date. Value 3 moves it
        	// to the first day of the month and 4 to the last day. Any other value of 2 or above
        	// keeps today.
        	if ((procMoe >= 2) || (dataNeg == null))	{
        		dataMoeda = new Timestamp(TimeUtils.getToday());
        		if (procMoe == 3) { // Primeiro dia do mês
        			dataMoeda = new Timestamp(TimeUtils.getMonthStart(dataMoeda.getTime()));
        		} else if (procMoe == 4) {// Último dia do mês
        			dataMoeda = new Timestamp(TimeUtils.getMonthEnd(dataMoeda.getTime()));
        		}
        	} else {
        		dataMoeda = dataNeg;
        	}
        	
        	NativeSql sql = new NativeSql(jdbc);
        	StringBuffer buf = new StringBuffer();
        	buf.append(" SELECT COTACAO");
        	buf.append(" FROM TSICOT");
        	buf.append(" WHERE CODMOEDA = ?");
        	buf.append(" AND DTMOV = ?");
        	sql.addParameter(codMoeda);
        	sql.addParameter(dataMoeda);
        	ResultSet rset = sql.executeQuery(buf);
        	if (rset.next()) {
        		result = rset.getBigDecimal(1);
        	} else {
        		StringBuffer bufAnt = new StringBuffer();
        		bufAnt.append(" SELECT COTACAO");
        		bufAnt.append(" FROM TSICOT C1");
        		bufAnt.append(" WHERE CODMOEDA = ?");
        		bufAnt.append(" AND DTMOV =");
        		bufAnt.append("  (SELECT MAX(C2.DTMOV) FROM TSICOT C2");
        		bufAnt.append("   WHERE C2.CODMOEDA = ?");
        		bufAnt.append("   AND C2.DTMOV < ?)");
        		
        		StringBuffer bufProx = new StringBuffer();
        		bufProx.append(" SELECT COTACAO");
        		bufProx.append(" FROM TSICOT C1");
        		bufProx.append(" WHERE CODMOEDA = ?");
        		bufProx.append(" AND DTMOV =");
        		bufProx.append(" (SELECT MIN(C2.DTMOV) FROM TSICOT C2");
        		bufProx.append(" WHERE C2.CODMOEDA = ?");
        		bufProx.append(" AND C2.DTMOV > ?)");
        		
        		// Used only when no rate exists on the exact date. 0 takes the latest earlier
        		// rate, 1 the earliest later rate, and 2 averages both. Any other value leaves the
        		// result at zero.
        		switch (procMoeInex) {
        			case 0:
        				// The statement object is reused, so the parameters of the exact-date
        				// query are cleared before binding the three needed here.
        				sql.cleanParameters();
        				sql.addParameter(codMoeda);
        				sql.addParameter(codMoeda);
        				sql.addParameter(dataMoeda);
		          		rset = sql.executeQuery(bufAnt);
		          		if (rset.next()) {
		          			result = rset.getBigDecimal(1);
		          		}
		          		break;
			         case 1:
			        	 	sql.cleanParameters();
				    		sql.addParameter(codMoeda);
				   			sql.addParameter(codMoeda);
				   			sql.addParameter(dataMoeda);
			                rset = sql.executeQuery(bufProx);
			                if (rset.next()) {
			                	result = rset.getBigDecimal(1);
			                }
			                break;
		             case 2:
		            	 	sql.cleanParameters();
					      	sql.addParameter(codMoeda);
							sql.addParameter(codMoeda);
							sql.addParameter(dataMoeda);
			                rset = sql.executeQuery(bufAnt);
			                double cotacaoAnt = 0.0D;
			                if (rset.next()) {
			                	cotacaoAnt = rset.getDouble(1);
			                }
			                // No new parameters are bound here: bufProx takes the same three
			                // values in the same order as bufAnt.
			                rset = sql.executeQuery(bufProx);
			                double cotacaoProx = 0.0D;
			                if (rset.next()) {
			                	cotacaoProx = rset.getDouble(1);
			                }
			                // A zero rate counts as not found. Example: 5.0 before and 5.4 after
			                // give 5.2. Only 5.0 found gives 5.0.
			                if (cotacaoAnt == 0.0D) {
			                	result = BigDecimalUtil.valueOf(cotacaoProx);
		                  	} else if (cotacaoProx == 0.0D) {
		                	  	result = BigDecimalUtil.valueOf(cotacaoAnt);
		                  	} else {
		                  		result = BigDecimalUtil.valueOf((cotacaoAnt + cotacaoProx) / 2.0D);
		                  	}
		                  	break;
        		}
        	}
        	// Without a value to convert, the rate itself is returned, with a null rate mapped to
        	// zero.
        	if (valor == null) {
        		if (result == null) {
	        		return BigDecimal.ZERO;
	        	}
	        	return result;
        	}
        	// Aqui trata a conversão.
        	if (BigDecimalUtil.getValueOrZero(result).doubleValue() != 0.0D) {
        		return BigDecimal.valueOf(valor.multiply(result).doubleValue());
        	}
        	if (valor == null) {
        		return BigDecimal.ZERO;
        	}
        	return valor;
    	} finally {
    		if (jdbc != null) {
    			jdbc.closeSession();
    		}
    	}
    }
    
    public static int getDecimaisPrecoGlobal() throws Exception {
    	// Obtém o parâmetro de Decimais de Custo.
        int parDecimaisCusto = ((BigDecimal)MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        // More than 4 decimals are kept only when ST is embedded in the price. Otherwise they are
        // kept when the database type is not 1, or when the VLRUNIT column is FLOAT (6) or DOUBLE
        // (8) in java.sql.Types. In every other case the result is capped at 4.
        if (parDecimaisCusto > 4) {
        	boolean parSTEmbutido = ((Boolean)MGECoreParameter.getParameter("com.usa.st.embutido.no.preco")).booleanValue();
    		if (!parSTEmbutido) {
    			EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
    			if (dao.getDatabaseType() == 1) {
    				EntityPropertyDescriptor epd = (EntityPropertyDescriptor)dao.getSQLProvider()
                    		.getPersistentFieldsByName().get("VLRUNIT");
    				if ((epd.getColumnMetadata().getSqlDataType() != 6) && 
    		            	(epd.getColumnMetadata().getSqlDataType() != 8)) {
    					parDecimaisCusto = 4;
    				}
    			}
    		}
        }
        // A zero or negative parameter falls back to 2 decimals.
        return parDecimaisCusto > 0 ? parDecimaisCusto : 2;
    }
    
    public static BigDecimal getDescontoFOB(BigDecimal codEmp, BigDecimal codGrupoProd, BigDecimal codProd)
            throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;
        JdbcWrapper jdbc = null;
        try {
        	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        	
        	NativeSql sql = new NativeSql(jdbc);
        	StringBuffer buf = new StringBuffer();
	        buf.append(" SELECT VLRDESC");
	        buf.append(" FROM TGFDFO");
	        buf.append(" WHERE CODEMP = ?");
	        buf.append(" AND CODGRUPOPROD = ?");
	        buf.append(" AND (CODPROD = 0 OR CODPROD = ?)");
	        // Only the first row is read. Sorting CODPROD descending puts the row for a positive
	        // codProd ahead of the group-wide row with CODPROD = 0.
	        buf.append(" ORDER BY CODPROD DESC");
	        sql.addParameter(codEmp);
	        sql.addParameter(codGrupoProd);
	        sql.addParameter(codProd);
	        
	        ResultSet rset = sql.executeQuery(buf);
	        if (rset.next()) {
	        	result = rset.getBigDecimal(1);
	        }
	        return result;
        } finally {
        	if (jdbc != null) {
        		jdbc.closeSession();
        	}
        }
    }
    
    public static BigDecimal getDescontoFOBRegiao(BigDecimal codParc) throws Exception {
    	BigDecimal result = BigDecimalUtil.ZERO_VALUE;
    	JdbcWrapper jdbc = null;
    	try {
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		
    		NativeSql sql = new NativeSql(jdbc);
    		StringBuffer buf = new StringBuffer();
    		buf.append(" SELECT REG.PERCDESCFOB");
    		buf.append(" FROM TSIREG REG");
    		buf.append(" , TGFPAR PAR");
    		buf.append(" WHERE PAR.CODPARC = ?");
    		buf.append(" AND REG.CODREG = PAR.CODREG");
    		sql.addParameter(codParc);
    		
    		ResultSet rset = sql.executeQuery(buf);
    		// Returns zero when the partner or its region has no row.
    		if (rset.next()) {
    			result = rset.getBigDecimal(1);
    		}
    		return result;
    	} finally {
    		if (jdbc != null) {
    			jdbc.closeSession();
    		}
    	}
    }
}
