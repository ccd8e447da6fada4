package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.TreeNavigator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class ComercialUtils
{
	private static Map<String, TipoMovimento> tipsMov;
	private static Map<String, TipoMovimento> tipsMovWeb;

    public static class TipoMovimento {
        private String codigo;
        private String descricao;
        private String resourceID;

        public TipoMovimento(String codigo, String descricao) {
            this.codigo = codigo;
            this.descricao = descricao;
        }

        public TipoMovimento(String codigo, String descricao, String resourceID) {
            this(codigo, descricao);
            this.resourceID = resourceID;
        }

        public String getCodigo() { return codigo; }
        public String getDescricao() { return descricao; }
        public String getResourceID() { return resourceID; }

        public void setCodigo(String codigo) { this.codigo = codigo; }
        public void setDescricao(String descricao) { this.descricao = descricao; }
        public void setResourceID(String resourceID) { this.resourceID = resourceID; }
    }

    public static class TipoMovimentoAccess {
        public static final String SIGLA_IMPRIMIR = "Imprimir";
        private MGEAuthorizationManager.MGEResourceAuthorization authorization;
        private TipoMovimento tipMov;

        /**
         * authorization stays null when the movement type has no resourceID or no user is given.
         * Callers must handle that.
         */
        public TipoMovimentoAccess(TipoMovimento tipMov, BigDecimal codUsu) throws Exception {
            this.tipMov = tipMov;
            if (tipMov.getResourceID() != null && codUsu != null) {
                this.authorization = MGEAuthorizationManager.getMGEResourceAuthorization(tipMov.getResourceID(), codUsu);
            }
        }

        public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization() { return authorization; }

        public TipoMovimento getTipoMovimento() { return tipMov; }
    }


    public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda)
        throws Exception
    {

        // Always the most recent DHALTER version, with no reference date.
        FinderWrapper finderTpv = new FinderWrapper("TipoNegociacao",
            "this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = this.CODTIPVENDA)",
            new Object[] { codTipVenda });

        Collection<?> tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTpv);
        if (tpv.isEmpty())
        {
            throw new Exception("Tipo de negociação não encontrada: " + codTipVenda);
        }
        return (DynamicVO)tpv.iterator().next();
    }

    /**
     * Picks the version whose DHALTER is the latest strictly before dtRef. A version stamped
     * exactly at dtRef is not eligible.
     */
    public static DynamicVO getTipoOperacao(BigDecimal codTipOper, Timestamp dtRef)
        throws Exception
    {
        FinderWrapper finderTop = new FinderWrapper(
            "TipoOperacao",
            "this.CODTIPOPER = ? AND this.DHALTER = "
            + "(SELECT MAX( TPO.DHALTER ) "
            + "FROM TGFTOP TPO "
            + "WHERE TPO.CODTIPOPER = ? AND TPO.DHALTER < ?)",
            new Object[] { codTipOper, codTipOper, dtRef } );

        Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTop);

        if( top.isEmpty() )
        {
            // Formata data/hora para incluir na mensagem
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            throw new Exception( "Tipo de operação " + codTipOper + " não encontrada para uma data de referência menor que " + sdf.format( dtRef ) + "." );
        }

        return (DynamicVO)top.iterator().next();
    }


    /**
     * Filters by code only. If several DHALTER versions exist, the one returned is whichever the
     * finder yields first.
     */
    public static DynamicVO getTipoOperacao(BigDecimal codTipOper)
        throws Exception
    {
        FinderWrapper finderTop = new FinderWrapper(
            "TipoOperacao",
            "this.CODTIPOPER = ?",
            new Object[] { codTipOper });

        Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTop);

        if( top.isEmpty() )
        {
            throw new Exception( "Tipo de operação não encontrada: " + codTipOper );
        }

        return (DynamicVO)top.iterator().next();
    }


    /**
     * This is the map's values view, so later changes to tipsMov show through.
     */
    public static Collection<TipoMovimento> getTiposMovimento() throws Exception {

        return tipsMov.values();
    }


    public static Collection<TipoMovimentoAccess> getTiposMovimentoWithAcess(BigDecimal codUsuLogado) throws Exception{
        Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();

        for (Map.Entry<String, TipoMovimento> entry : tipsMov.entrySet()) {
            tipsMovAcess.add(new TipoMovimentoAccess(entry.getValue(), codUsuLogado));
        }

        return tipsMovAcess;

    }


	public static Collection<TipoMovimentoAccess> getTiposMovimentoWebWithAcess(BigDecimal codUsuLogado) throws Exception{
		Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();

		for (Map.Entry<String, TipoMovimento> entry : tipsMovWeb.entrySet()) {
			tipsMovAcess.add(new TipoMovimentoAccess(entry.getValue(), codUsuLogado));
		}

		return tipsMovAcess;

	}

	/**
	 * Returns CONTROLE of the highest-SEQUENCIA item with a non-empty CONTROLE, or null when the
	 * note has none.
	 */
	public static String getUltimoControleNota(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" ITE.CONTROLE");
			buf.append(" FROM (");
			// TOP(1) somente quando o dialeto não é 0; em todo caso só a primeira linha é lida
			buf.append(jdbc.getDialect() == 0 ? " SELECT " : " SELECT TOP(1) ");
			buf.append("    CONTROLE,");
			buf.append("    SEQUENCIA");
			buf.append("    FROM TGFITE");
			buf.append("    WHERE");
			buf.append("    NUNOTA = ? AND");
			buf.append("    CONTROLE <> ''");
			buf.append("    ORDER BY SEQUENCIA DESC");
			buf.append(" ) ITE");
			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery(buf);
			String result = null;
			if (rset.next()) {
				result = rset.getString(1);
			}
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * campoCusto is appended to the SQL as a column name, not bound, so it must be a TGFCUS
	 * column. Returns zero when no cost row exists or the column is null.
	 */
	public static BigDecimal getUltimoCusto(BigDecimal codProd, BigDecimal codEmpresa, BigDecimal codLocal, String controle, String campoCusto) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append(" SELECT CUS.").append(campoCusto);
			sqlBuf.append(" FROM TGFCUS CUS");
			sqlBuf.append(" WHERE CUS.CODPROD = ?");
			sqlBuf.append(" AND CUS.CODEMP = ?");
			sqlBuf.append(" AND CUS.CODLOCAL = ?");
			sqlBuf.append(" AND CUS.CONTROLE = ?");
			sqlBuf.append(" AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL)");
			sqlBuf.append("    FROM TGFCUS CN");
			sqlBuf.append("    WHERE CN.CODPROD = ?");
			sqlBuf.append("    AND CN.CODEMP = ?");
			sqlBuf.append("    AND CN.CODLOCAL = ?");
			sqlBuf.append("    AND CN.CONTROLE = ?)");
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sqlBuf.toString());
			pstm.setBigDecimal(1, codProd);
			pstm.setBigDecimal(2, codEmpresa);
			pstm.setBigDecimal(3, codLocal);
			pstm.setString(4, controle);
			// The subquery repeats the same four filters, so parameters 5 to 8 mirror 1 to 4 and
			// must stay in the same order.
			pstm.setBigDecimal(5, codProd);
			pstm.setBigDecimal(6, codEmpresa);
			pstm.setBigDecimal(7, codLocal);
			pstm.setString(8, controle);
			ResultSet rset = pstm.executeQuery();
			BigDecimal result = BigDecimalUtil.ZERO_VALUE;
			if (rset.next()) {
				result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}
			return result;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Returns the origin location of the highest-SEQUENCIA item with CODLOCALORIG > 0, or ZERO
	 * when none qualifies.
	 */
	public static BigDecimal getUltimoLocalNota(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT CODLOCALORIG FROM TGFITE WHERE NUNOTA = ? AND CODLOCALORIG > 0 ORDER BY SEQUENCIA DESC");
			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery(buf);
			BigDecimal result = BigDecimal.ZERO;
			if (rset.next()) {
				result = rset.getBigDecimal(1);
			}
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMOV) throws Exception {
	    return getUsoProd(codProd, codEmp, tipMOV, false);
	}

	/**
	 * The product must exist, because a missing one is reported as IllegalArgumentException rather
	 * than FinderException. The result is a USOPROD code: "M" or "D" when the product is edited as
	 * raw material, otherwise the company-specific or product value, with "D" turned into "R".
	 */
	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMOV, boolean fMP) throws Exception {		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = null;
		try {
			produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
		}
		catch (FinderException e) {
			throw new IllegalArgumentException("O produto " + codProd + " n\u00e3o existe.");
		}
		final boolean fServico = "S".equals(produtoVO.asString("USOPROD"));
		final boolean booTransferencia = "T".equals(tipMOV);

		final boolean fDescIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");
		final boolean booTroca = fMP && fDescIndenizacao && "P".equals(tipMOV);

		final int intEditMP = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.edita.mp.ligada")).intValue();
		boolean booEditMP = false;
		final boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

		// Outside transfers, raw material follows any nonzero "com.edita.mp.ligada". Services need
		// the value 2 and other products need 1. In those two branches a transfer always ends
		// false.
		if (fMP && !booTransferencia) {
			booEditMP = intEditMP != 0;
		}
		else if (fServico) {
			booEditMP = intEditMP == 2;
			booEditMP = booEditMP && !booTransferencia;
		}
		else {
			booEditMP = intEditMP == 1;
			booEditMP = booEditMP && !booTransferencia;
		}

		// When the independent-kit setting is on, the branch result above is ignored and only fMP,
		// purchase and exchange decide. Purchases and exchanges never get "M" or "D" here.
		booEditMP = fMP && (booEditMP && !confKitInd || confKitInd) && !ComercialUtils.ehCompra(tipMOV) && !booTroca;

		String usoProd = null;

		if (booEditMP) {
			boolean booICMSPAnasMPS = (Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps");
			if (booICMSPAnasMPS) {
				usoProd = "M";
			}
			else {
				usoProd = "D";
			}
		}
		else if (!booTroca) {
			try {
				DynamicVO empresaProdutoImpostosVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[]{codEmp, codProd});
				usoProd = empresaProdutoImpostosVO.asString("USOPROD");
			}
			catch (FinderException e) {
				usoProd = produtoVO.asString("USOPROD");
			}
			// A "D" read from the company or product record is reported as "R" whenever the
			// raw-material path was not taken.
			if ("D".equals(usoProd)) {
				usoProd = "R";
			}
		}

		// This also covers an EmpresaProdutoImpostos row whose USOPROD is null.
		if (usoProd == null) usoProd = produtoVO.asString("USOPROD");

		return usoProd;
	}
	
	/**
	 * A user whose own CODVEND matches wins. Otherwise the user is matched through the seller's
	 * partner, and null is returned when neither exists. With several matches, only the first is
	 * used.
	 */
	public static BigDecimal getUsuarioFromVendedor(BigDecimal codVend) throws Exception
	{
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codUsu = null;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.CODVEND = ?", codVend));
        if(!usuarios.isEmpty()) {
	        DynamicVO usuarioVO = (DynamicVO)usuarios.iterator().next();
	        return usuarioVO.asBigDecimal("CODUSU");
        }
        
        try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);		
			sql.appendSql(" SELECT");
			sql.appendSql(" 	USU.CODUSU");
			sql.appendSql(" FROM");
			sql.appendSql(" 	TSIUSU USU");
			sql.appendSql(" 	INNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
			sql.appendSql(" WHERE");
			sql.appendSql(" 	VEN.CODVEND = ? AND");
			sql.appendSql(" 	USU.CODPARC > 0");
			sql.addParameter(codVend);
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				codUsu = rs.getBigDecimal("CODUSU");
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
        return codUsu;
	}
	
	
	/**
	 * An installment due on the negotiation date counts as the down payment. Only the lowest
	 * DESDOBRAMENTO is used, and zero comes back when there is none or its value is null.
	 */
	public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		StringBuffer queEntrada = new StringBuffer();

		queEntrada.append("SELECT VLRDESDOB, DESDOBRAMENTO ");
		queEntrada.append("FROM TGFFIN ");
		queEntrada.append("WHERE DTNEG = DTVENC ");
		queEntrada.append("AND NUNOTA = ? ");
		queEntrada.append("ORDER BY DESDOBRAMENTO ");

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(nuNota);

			ResultSet rset = sql.executeQuery(queEntrada);

			if (rset.next()) {
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return BigDecimalUtil.ZERO_VALUE;

	}
	
    /**
     * A nonzero CODVEND on the user wins. Otherwise the seller is found through the user's
     * partner, with null when nothing links.
     */
    public static BigDecimal getVendedorUsuLogado(BigDecimal codUsuLoagado) 
        throws Exception
    {
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codVend = null;
                
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO usuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLoagado});
        
        if (usuVO.asInt("CODVEND")!=0){
        	return usuVO.asBigDecimal("CODVEND");
        }
        
        try {
	        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	        jdbcWrapper.openSession();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	VEN.CODVEND");
			sql.append(" FROM");
			sql.append(" 	TSIUSU USU");
			sql.append(" 	INNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
			sql.append(" WHERE");
			sql.append(" 	USU.CODUSU = ? AND");
			sql.append(" 	USU.CODPARC > 0");		
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, codUsuLoagado);		
			ResultSet rs = pstm.executeQuery();
			if (rs.next()){
				codVend = rs.getBigDecimal(1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}        
        return codVend;
    }
	
    /**
     * The region query runs on the caller's jdbc, which is not closed here. The seller lookup
     * opens and closes its own session. Returns null when the user has no seller.
     */
    public static BigDecimal getCodRegVendedorUsuLogado(JdbcWrapper jdbc, BigDecimal codUsuLogado) throws Exception { 
    	BigDecimal codReg = null;
    	BigDecimal codVend = getVendedorUsuLogado(codUsuLogado); 
    	
        if (BigDecimalUtil.getValueOrZero(codVend).compareTo(BigDecimal.ZERO) != 0) {
        	NativeSql queRegiao = null;	
            try
            {   
            	
                queRegiao = new NativeSql(jdbc);

                queRegiao.appendSql("SELECT CODREG FROM TGFVEN WHERE CODVEND = :CODVEND");
                queRegiao.setNamedParameter("CODVEND", codVend);
                ResultSet rs = null;
                try
                { 
                	rs = queRegiao.executeQuery();
                    if (rs.next())
                        codReg = rs.getBigDecimal("CODREG");
                }
                finally
                {   
                	JdbcUtils.closeResultSet(rs);
                }
            }
            finally
            {    
            	NativeSql.releaseResources(queRegiao);
            }
        }  	

        return codReg;
    }
    
    /**
     * Empty unless the user has RESTRINGECART = "S". Otherwise the list holds the user's seller
     * followed by all of its subordinates.
     */
    public static Collection<BigDecimal> getVendedoresRestricaoParceiro(BigDecimal codUsuLogado) throws Exception {
    	DynamicVO usuarioVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsuLogado);
    	Collection<BigDecimal> vendedores = new ArrayList<BigDecimal>();
		if ("S".equals(usuarioVO.asString("RESTRINGECART"))) {
			BigDecimal codVend = usuarioVO.asBigDecimalOrZero("CODVEND");
			if (codVend.intValue() == 0) {
				codVend = getVendedorUsuLogado(codUsuLogado);
			}
			if (codVend != null && codVend.intValue() > 0) {
				vendedores.add(codVend);
				vendedores.addAll(getVendedoresSubordinados(codVend));
			}
		}
		return vendedores;
    }

    /**
     * The HashSet drops sellers reached twice in the tree.
     */
    public static Collection<BigDecimal> getVendedoresSubordinados(final BigDecimal codVendedor) throws Exception {
        DefaultTreeNode rootNode = getArvoreVendedores(codVendedor);
        final Collection<BigDecimal> vendedores = new HashSet<BigDecimal>();

        TreeNavigator treeNavigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
            public void visitNode(DefaultTreeNode node, List path, int nivel) {
                // BigDecimal.equals compares scale, so a node id of 5.0 is not excluded when
                // codVendedor is 5.
                if (node.getNodeId().equals(codVendedor)) return;
                vendedores.add(node.getNodeId());
            }
        });


        treeNavigator.navigate(rootNode);

        return vendedores;
    }
    
	/**
	 * Only active sellers of type "G".
	 */
	public static Collection<BigDecimal> getVendedoresGerentes() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			Collection<BigDecimal> result = new ArrayList<BigDecimal>();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
			sql.appendSql(" V.CODVEND");
			sql.appendSql(" FROM TGFVEN V");
			sql.appendSql(" WHERE V.TIPVEND = 'G' ");
			sql.appendSql(" AND V.ATIVO = 'S' ");
			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				result.add(rset.getBigDecimal(1));
			}
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}	

	/**
	 * Returns sellers of the users linked to codUsu with relation type "G".
	 */
	public static Collection<BigDecimal> getVendedoresSubordinadosGerenteServicos(BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			Collection<BigDecimal> result = new ArrayList<BigDecimal>();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
			sql.appendSql(" V.CODVEND");
			sql.appendSql(" FROM TSIUSU U");
			sql.appendSql(" INNER JOIN TGFVEN V ON (");
			// A user's own CODVEND is used when set. Only when it is 0 is the seller taken through
			// the user's partner.
			sql.appendSql("    		   (U.CODVEND > 0 AND V.CODVEND = U.CODVEND) OR (U.CODVEND = 0 AND V.CODPARC = U.CODPARC AND U.CODPARC > 0)");
			sql.appendSql(" )");
			sql.appendSql(" WHERE");
			sql.appendSql(" U.CODUSU IN (");
			sql.appendSql("    SELECT RUS.CODUSUREL FROM TCSRUS RUS");
			sql.appendSql("    INNER JOIN TSIUSU USU ON (USU.CODUSU = RUS.CODUSU)");
			sql.appendSql("    WHERE");
			sql.appendSql("    RUS.TIPO = 'G' AND");
			sql.appendSql("    RUS.CODUSU = :CODUSU");
			sql.appendSql(")");
			sql.setNamedParameter("CODUSU", codUsu);
			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				result.add(rset.getBigDecimal(1));
			}
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
