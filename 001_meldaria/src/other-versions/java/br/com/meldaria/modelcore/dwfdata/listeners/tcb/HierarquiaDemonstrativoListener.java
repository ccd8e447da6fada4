/*
 * Validates and fills in rows of TCBDMT, a dot-separated code hierarchy scoped by CODEMP and
 * CODTDM, before they are inserted, updated or deleted. Inserts and relevant updates derive GRAU
 * from the number of code segments. They then find the parent by blanking the last segment and
 * querying TCBDMT, and store the result in CODDMTPAI, where PAI_DE_TODOS marks a root. Deletes are
 * refused while another row names this one as its parent. Each handler opens a session into the
 * shared jdbc field and closes it in finally, so the query helpers work only while a handler is
 * running.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class HierarquiaDemonstrativoListener extends PersistenceEventAdapter{
    
    /**
     * Marker stored in CODDMTPAI for rows with no parent; buscaAnalitico returns this very
     * constant object in its no-parent branches.
     */
    private static final String PAI_DE_TODOS = "-999999999";
    /**
     * CODTDM value for which at most one row per company and type may carry AGRUPDLPA = 'S'.
     */
    private static final int DMPL_DLPA = 3;

    /**
     * Session used by every query helper; it is opened at the start of each handler and closed in
     * that handler's finally block.
     */
    private JdbcWrapper jdbc;
    /**
     * Set by beforeUpdate before validacoes runs; validacoes reads it, so calling validacoes from
     * another path would use whatever value was left here.
     */
    private ModifingFields modifingFields;
    
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception{
        
        jdbc = openSessionJdbc();
        
        try {
            
            DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();
            
            // GRAU has to be set before buscaPai, which reads it back from the VO to decide how
            // many segments the parent code keeps.
            int grau = calculaGrau(hierarquiaDemonsVO.asString("CODDMT"));
            hierarquiaDemonsVO.setProperty("GRAU", BigDecimal.valueOf(grau));
            
            // Throws if a row above level 1 has no parent row or its parent is analytic (ANALITICO
            // = 'S').
            String codDmtPai = buscaPai((DynamicVO) event.getVo());
            hierarquiaDemonsVO.setProperty("CODDMTPAI", codDmtPai);
            
            // The root marker is accepted only for level 1 rows.
            if (PAI_DE_TODOS.equals(hierarquiaDemonsVO.asString("CODDMTPAI")) && hierarquiaDemonsVO.asInt("GRAU") != 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03895", new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class)));
            }
            
            // On insert the single-grouping rule runs whenever CODTDM is 3, and it has effect only
            // if AGRUPDLPA is 'S'.
            if (hierarquiaDemonsVO.asInt("CODTDM") == DMPL_DLPA) {
                validaAgrupamentoDLPA(hierarquiaDemonsVO);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception{
        
        jdbc = openSessionJdbc();
        
        try {
            this.modifingFields = event.getModifingFields();
            DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();
            
            // Only changes to the code or to the analytic, active or grouping flags trigger the
            // recalculation and checks; other edits pass unchanged.
            if (this.modifingFields.isModifingAny("CODDMT,ANALITICO,ATIVO,AGRUPDLPA")) {
                
                // GRAU is recomputed only when the code changes; otherwise buscaPai works from the
                // stored level.
                if (this.modifingFields.isModifing("CODDMT")) {
                    int grau = calculaGrau(hierarquiaDemonsVO.asString("CODDMT"));
                    hierarquiaDemonsVO.setProperty("GRAU", BigDecimal.valueOf(grau));
                }
                
                // The parent is looked up again even when only a flag changed, so a parent that
                // has since become analytic is still rejected.
                String codDmtPai = buscaPai((DynamicVO) event.getVo());
                hierarquiaDemonsVO.setProperty("CODDMTPAI", codDmtPai);
                
                validacoes(hierarquiaDemonsVO);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception{
        
        jdbc = openSessionJdbc();
        
        try {
            DynamicVO hierarquiaDemonsVO = (DynamicVO) event.getVo();
            
            // A row still referenced as CODDMTPAI by another row of the same company and type
            // cannot be removed.
            if (temFilhos(hierarquiaDemonsVO)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03896", new Exception(I18nServerSideBundle.getString("errTemFilhos", HierarquiaDemonstrativoListener.class)));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    private void validacoes(DynamicVO vo) throws Exception {
    	
        // When the grouping flag or the description is among the changes, the parent and children
        // checks are skipped and only the DLPA rule below can apply.
        if (!this.modifingFields.isModifingAny("AGRUPDLPA,DESCRDMT")) {
        	
            if ("-999999999".equals(vo.asString("CODDMTPAI")) && vo.asInt("GRAU") != 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03897", new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class)));
            }
            
            // When children exist, any change reaching this point is rejected. The message names
            // the active flag if ATIVO changed; otherwise it says the row must stay synthetic.
            if (temFilhos(vo)) {
                
                if (this.modifingFields.isModifing("ATIVO")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03899", new Exception(I18nServerSideBundle.getString("errDeveSerAtivo", HierarquiaDemonstrativoListener.class)));
                } else {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03898", new Exception(I18nServerSideBundle.getString("errDeveSerSintetico", HierarquiaDemonstrativoListener.class)));
                }
                
            }
        }
        // Unlike insert, the DLPA rule here runs only when AGRUPDLPA itself changes.
        switch (vo.asInt("CODTDM")) {
        	
            case DMPL_DLPA:
                if (this.modifingFields.isModifing("AGRUPDLPA")) {
                	validaAgrupamentoDLPA(vo);
                }
                break;
        }
    }
    
    /**
     * Counts dot-separated segments after dropping one trailing dot, and returns 1 for null or
     * empty codes. Example: "1.02.003." becomes "1.02.003", splits into three parts and yields 3;
     * "7" yields 1.
     */
    private int calculaGrau(String codHierarquia){
        
        int grau = 1;
        
        if (!StringUtils.isEmpty(codHierarquia)) {
            
            if (".".equals(codHierarquia.substring(codHierarquia.length() - 1))) {
                codHierarquia = codHierarquia.substring(0, codHierarquia.length() - 1);
            }
            
            // Dots become commas before splitting because split takes a regular expression, in
            // which a bare dot matches any character.
            String[] arrCodHierarquia = codHierarquia.replace(".", ",").split(",");
            
            if (arrCodHierarquia.length > 1) {
                grau = arrCodHierarquia.length;
            }
        }
        
        return grau;
    }
    
    /**
     * Allows at most one row per CODEMP and CODTDM with AGRUPDLPA = 'S'. The row being saved is
     * excluded by its CODDMT, so saving the current holder again passes.
     */
    private void validaAgrupamentoDLPA(DynamicVO hierarquiaDemonsVO) throws Exception {
        
        if ("S".equals(hierarquiaDemonsVO.asString("AGRUPDLPA"))) {
            
        	NativeSql nativeSql = new NativeSql(jdbc);
            
            nativeSql.appendSql(" SELECT 1");
            nativeSql.appendSql(" FROM TCBDMT ");
            nativeSql.appendSql(" WHERE CODEMP = :CODEMP ");
            nativeSql.appendSql(" 		AND CODTDM = :CODTDM ");
            nativeSql.appendSql("    	AND CODDMT <> :CODIGO");
            nativeSql.appendSql("    	AND AGRUPDLPA = 'S'");
            
            nativeSql.setNamedParameter("CODEMP", hierarquiaDemonsVO.asBigDecimal("CODEMP"));
            nativeSql.setNamedParameter("CODTDM", hierarquiaDemonsVO.asBigDecimal("CODTDM"));
            nativeSql.setNamedParameter("CODIGO", hierarquiaDemonsVO.asString("CODDMT"));
            
            ResultSet rs = nativeSql.executeQuery();
            
            if (rs.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03900", new Exception(I18nServerSideBundle.getString("errDeveTerApenasUmAgrup", HierarquiaDemonstrativoListener.class)));
            }
        }
    }
    
    /**
     * Returns the parent's CODDMT, or PAI_DE_TODOS for a level-1 row. For level 2 and up it keeps
     * the first grau-1 segments through sinteticaX, and buscaAnalitico queries that code.
     */
    private String buscaPai(DynamicVO hierarquiaDemonsVO) throws Exception{
        
        String codHierarquia = hierarquiaDemonsVO.asString("CODDMT");
        int grau = hierarquiaDemonsVO.asInt("GRAU");
        
        String codigoPes = null;
        
        if (!StringUtils.isEmpty(codHierarquia) && grau > 0 && grau != 1) {
            codigoPes = sinteticaX(codHierarquia, grau - 1);
        }
        
        String analitico = buscaAnalitico(hierarquiaDemonsVO, codigoPes, grau);
        
        // The != compares references, so it is false only for the constant object buscaAnalitico
        // returns; with grau 1 that helper receives null and returns exactly that constant.
        if (grau == 1 && analitico != PAI_DE_TODOS) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03901", new Exception("Código já existe."));
        }
        
        return analitico;
    }
    
    /**
     * Keeps the text up to and including the grau-th dot and blanks every non-dot character after
     * it, without changing the length. Example: with "1.02.003" and grau 2, i2 ends at 4, the
     * second dot, then moves to 5; characters 5 to 7 are blanked, giving "1.02.   ".
     */
    private String sinteticaX(String campoFormatado, int grau){
        
        int i = 0;
        int i2 = 0;
        
        String strPonto = ".";
        
        int tam = campoFormatado.length();
        char[] texto = campoFormatado.toCharArray();
        
        // Each pass blanks the first dot still present in a working copy, so i2 ends as the index
        // of the grau-th dot, or -1 when there are fewer dots, which makes blanking start at 0.
        for (i = 1; i <= grau; i++) {
            
            String strCampoFormatado = String.copyValueOf(texto);
            i2 = strCampoFormatado.indexOf(strPonto);
            
            if (i2 > -1) {
                texto[i2] = ' ';
            }
        }
        i2++;
        // The working copy is discarded, and blanking starts again from the original text.
        texto = campoFormatado.toCharArray();
        tam = campoFormatado.length();
        
        for (i = i2; i < tam; i++) {
            
            if (texto[i] != '.') {
                texto[i] = ' ';
            }
        }
        return String.copyValueOf(texto);
    }
    
    /**
     * True if any row of the same CODEMP and CODTDM has this row's CODDMT as its CODDMTPAI.
     */
    private boolean temFilhos(DynamicVO hierarquiaDemonsVO) throws Exception{
        
        boolean temFilhos = false;
        
        NativeSql nativeSql = new NativeSql(jdbc);
        
        nativeSql.appendSql(" SELECT CODDMTPAI ");
        nativeSql.appendSql(" FROM TCBDMT ");
        nativeSql.appendSql(" WHERE CODEMP = :CODEMP ");
        nativeSql.appendSql(" 		AND CODTDM = :CODTDM ");
        nativeSql.appendSql("    	AND CODDMTPAI = :CODIGO");
        
        nativeSql.setNamedParameter("CODEMP", hierarquiaDemonsVO.asBigDecimal("CODEMP"));
        nativeSql.setNamedParameter("CODTDM", hierarquiaDemonsVO.asBigDecimal("CODTDM"));
        nativeSql.setNamedParameter("CODIGO", hierarquiaDemonsVO.asString("CODDMT"));
        
        ResultSet rs = nativeSql.executeQuery();
        
        if (rs.next()) {
            temFilhos = true;
        }
        
        return temFilhos;
    }
    
    /**
     * A missing parent yields PAI_DE_TODOS, which is an error above level 1. A parent that is
     * found must not be analytic, and its CODDMT is returned.
     */
    private String buscaAnalitico(DynamicVO hierarquiaDemonsVO, String sintetica, int grau) throws Exception{
        
        String analitico = "";
        
        if (sintetica != null && !StringUtils.isEmpty(sintetica)) {
            
        	NativeSql nativeSql = new NativeSql(jdbc);
            
            nativeSql.appendSql(" SELECT ");
            nativeSql.appendSql("    	CODDMT AS CODIGO, ");
            nativeSql.appendSql("    	ANALITICO ");
            nativeSql.appendSql(" FROM TCBDMT ");
            nativeSql.appendSql(" WHERE CODEMP = :CODEMP ");
            nativeSql.appendSql(" 		AND CODTDM = :CODTDM ");
            nativeSql.appendSql("    	AND CODDMT = :CODIGO");
            
            nativeSql.setNamedParameter("CODEMP", hierarquiaDemonsVO.asBigDecimal("CODEMP"));
            nativeSql.setNamedParameter("CODTDM", hierarquiaDemonsVO.asBigDecimal("CODTDM"));
            // sinteticaX output such as "1.02.   " becomes "1.02" here, the form in which the
            // parent's code is stored.
            nativeSql.setNamedParameter("CODIGO", acertaGrau(sintetica));
            
            ResultSet rs = nativeSql.executeQuery();
            
            if (!rs.next()) {
                
                analitico = PAI_DE_TODOS;
                
                if (grau > 1) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03902", new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class)));
                }
            } else {
                analitico = rs.getString("CODIGO");
                if ("S".equals(rs.getString("ANALITICO"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03903", new Exception(I18nServerSideBundle.getString("errPaiAnalitico", HierarquiaDemonstrativoListener.class)));
                }
            }
        } else {
            
            analitico = PAI_DE_TODOS;
            
            if (grau > 1) {
            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03902", new Exception(I18nServerSideBundle.getString("errPaiNaoEncontrado", HierarquiaDemonstrativoListener.class)));
            }
        }
        
        return analitico;
    }
    
    /**
     * Trims only to find the last non-blank character. If that is a dot, the untrimmed string is
     * cut to the trimmed length minus one, which drops trailing blanks and the dot together:
     * "1.02.   " trims to length 5 and substring(0, 4) gives "1.02". Without a trailing dot the
     * input is returned untrimmed, and blank input gives an empty string.
     */
    private String acertaGrau(String conta){
        
        String result = "";
        
        char[] arrConta = conta.trim().toCharArray();
        
        if (arrConta.length > 0 && !StringUtils.isEmpty(conta)) {
        	
            if ('.' == arrConta[arrConta.length - 1]) {
                result = conta.substring(0, arrConta.length - 1);
            } else {
                result = conta;
            }
        }
        
        return result;
    }
    
    /**
     * Takes a wrapper from the DWF facade and opens its session; the caller must close it with
     * JdbcWrapper.closeSession.
     */
    private JdbcWrapper openSessionJdbc() throws Exception {
        
    	JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        
        jdbc.openSession();
        
        return jdbc;
    }
}
