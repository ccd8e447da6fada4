/*
 * Checks and fills rows of the ST reimbursement statement registers before they are saved.
 * preencherRegistroDemonsApurRessarcimentoST is the full path. It refuses changes when the parent
 * file is confirmed, sets DIGITADO, copies the partner's CGC_CPF for registers 2130 and 2131 and
 * defaults REG. For registers allowed once per file, it also rejects a second row. The
 * one-argument overload runs the same edit checks without a register code and takes the code from
 * the row's REG.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;

public class DemonsApurRessarcimentoSTUtil {

    public static final String TABELA_PAI = "TGFDRCST";

    /**
     * Register codes; each code is also the suffix of that register's table name, e.g. 0000 gives
     * TGFDRCSTR0000 in validarRegistroUnico.
     */
    public interface DemonsApurRessarcimentoSTRegistro {
        String R0000 = "0000";
        String R0001 = "0001";
        String R0005 = "0005";
        String R0100 = "0100";
        String R0190 = "0190";
        String R0200 = "0200";
        String R0206 = "0206";
        String R0220 = "0220";
        String R0990 = "0990";
        String RH001 = "H001";
        String RH005 = "H005";
        String RH010 = "H010";
        String RH990 = "H990";
        String R2001 = "2001";
        String R2100 = "2100";
        String R2110 = "2110";
        String R2111 = "2111";
        String R2112 = "2112";
        String R2113 = "2113";
        String R2114 = "2114";
        String R2120 = "2120";
        String R2130 = "2130";
        String R2131 = "2131";
        String R2132 = "2132";
        String R2134 = "2134";
        String R2990 = "2990";
        String R9001 = "9001";
        String R9900 = "9900";
        String R9990 = "9990";
        String R9999 = "9999";
    } 

    public static void preencherRegistroDemonsApurRessarcimentoST(DynamicVO demonsApurRessarcimentoSTRegistroVO, String registro, JdbcWrapper jdbc) throws Exception {
		// The edit rules run first, so a confirmed file fails before REG is touched or the
		// uniqueness query runs.
		resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTRegistroVO, registro);
		
		// An REG already on the row is kept; the argument only fills an empty one.
		if (StringUtils.isEmpty(demonsApurRessarcimentoSTRegistroVO.asString("REG"))) {
			demonsApurRessarcimentoSTRegistroVO.setProperty("REG", registro);
		}

		// Only these codes are limited to one row per company and period; other registers may
		// repeat.
		if (Arrays.asList(DemonsApurRessarcimentoSTRegistro.R0000, DemonsApurRessarcimentoSTRegistro.R0001,
				DemonsApurRessarcimentoSTRegistro.R0005, DemonsApurRessarcimentoSTRegistro.R0100,
				DemonsApurRessarcimentoSTRegistro.R0990, DemonsApurRessarcimentoSTRegistro.RH001,
				DemonsApurRessarcimentoSTRegistro.RH005, DemonsApurRessarcimentoSTRegistro.RH990,
				DemonsApurRessarcimentoSTRegistro.R2001, DemonsApurRessarcimentoSTRegistro.R2100,
				DemonsApurRessarcimentoSTRegistro.R9001, DemonsApurRessarcimentoSTRegistro.R9990,
				DemonsApurRessarcimentoSTRegistro.R9999).contains(registro)) {
			validarRegistroUnico(demonsApurRessarcimentoSTRegistroVO, registro, jdbc);
		}

	}
    
    /**
     * Used when no register code is passed; addCnpjParc then relies on the row's REG alone.
     */
    public static void resolverEdicaoRegistroDemonsApurRessarcimentoST(DynamicVO demonsApurRessarcimentoSTRegistroVO) throws Exception {
		resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTRegistroVO, null);
	}

    public static void resolverEdicaoRegistroDemonsApurRessarcimentoST(DynamicVO demonsApurRessarcimentoSTRegistroVO, String registro) throws Exception {
        validarArquivoConfirmado(demonsApurRessarcimentoSTRegistroVO);
        
		// DIGITADO becomes S unless it is already S or the row has a PROCESSADO property.
		if (!"S".equals(demonsApurRessarcimentoSTRegistroVO.asString("DIGITADO")) && !demonsApurRessarcimentoSTRegistroVO.containsProperty("PROCESSADO")) {
			demonsApurRessarcimentoSTRegistroVO.setProperty("DIGITADO", "S");
		}
		
		addCnpjParc(demonsApurRessarcimentoSTRegistroVO, registro);
    }

    /**
     * Rejects the row with CORE_E04781 when the register's table already holds a row for the same
     * CODEMP, DTINICIAL and DTFINAL; a null CODEMP is looked up as zero.
     */
    private static void validarRegistroUnico(DynamicVO demonsApurRessarcimentoSTRegistroVO, String registro, JdbcWrapper jdbc) throws Exception {
        NativeSql sqlExisteRegistro = null;
        ResultSet rsetExisteRegistro = null;

        try {
            sqlExisteRegistro = new NativeSql(jdbc);
            sqlExisteRegistro.appendSql("SELECT 1 ");
            sqlExisteRegistro.appendSql("FROM TGFDRCSTR" + registro + " ");
            sqlExisteRegistro.appendSql("WHERE CODEMP = :CODEMP ");
            sqlExisteRegistro.appendSql("    AND DTINICIAL = :DTINICIAL ");
            sqlExisteRegistro.appendSql("	 AND DTFINAL = :DTFINAL ");
            
            sqlExisteRegistro.setNamedParameter("CODEMP", demonsApurRessarcimentoSTRegistroVO.asBigDecimalOrZero("CODEMP"));
            sqlExisteRegistro.setNamedParameter("DTINICIAL", demonsApurRessarcimentoSTRegistroVO.asTimestamp("DTINICIAL"));
            sqlExisteRegistro.setNamedParameter("DTFINAL", demonsApurRessarcimentoSTRegistroVO.asTimestamp("DTFINAL"));
            
            rsetExisteRegistro = sqlExisteRegistro.executeQuery();
            
            if (rsetExisteRegistro.next()){
                throw SKError.registry(TSLevel.ERROR, "CORE_E04781", new Exception("O registro \"" + registro 
                        + "\" é único no arquivo. Não é possível adicionar outro registro na tabela."));
            }
        } finally {
            NativeSql.releaseResources(sqlExisteRegistro);
            JdbcUtils.closeResultSet(rsetExisteRegistro);
        }
    }
    
    /**
     * Loads the parent DemonsApurRessarcimentoST entity by the composite key CODEMP, DTINICIAL and
     * DTFINAL taken from the row; an ARQCONFIRMADO of S on it makes this throw CORE_E04782.
     */
    public static void validarArquivoConfirmado(DynamicVO demonsApurRessarcimentoSTRegistroVO) throws Exception  {
        DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) EntityFacadeFactory
                .getDWFFacade()
                .findEntityByPrimaryKeyAsVO(
                        "DemonsApurRessarcimentoST",
                        new Object[] { 
                                demonsApurRessarcimentoSTRegistroVO.asBigDecimal("CODEMP"), 
                                demonsApurRessarcimentoSTRegistroVO.asTimestamp("DTINICIAL"),
                                demonsApurRessarcimentoSTRegistroVO.asTimestamp("DTFINAL")
                        }
                );
        
        if ("S".equals(demonsApurRessarcimentoSTVO.asString("ARQCONFIRMADO"))) {
            throw SKError.registry(
                    TSLevel.ERROR, 
                    "CORE_E04782", 
                    new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível inserir, editar ou deletar registros. Para isso desmarque o arquivo como confirmado em Outras Opções")
            );
        }
    }
    
    /**
     * Copies the partner's CGC_CPF into the row: register 2130 writes it to CNPJ and 2131 to
     * CNPJNFERET. The code comes from REG or, when that is empty, from the argument. Other codes,
     * and a CODPARC of zero or less, leave the row unchanged; a null CGC_CPF is stored as an empty
     * string.
     */
    private static void addCnpjParc(DynamicVO demonsApurRessarcimentoSTRegistroVO, String registro) throws Exception {
    	String reg = StringUtils.getNullAsEmpty(demonsApurRessarcimentoSTRegistroVO.asString("REG"));

		if (reg.isEmpty()) {
			reg = StringUtils.getNullAsEmpty(registro);
		}
		
		// A compareTo result of zero is plain string equality here, and reg is never null after
		// the empty-string defaulting.
		if (DemonsApurRessarcimentoSTRegistro.R2130.compareTo(reg) == 0 || DemonsApurRessarcimentoSTRegistro.R2131.compareTo(reg) == 0) {
			BigDecimal codParc = demonsApurRessarcimentoSTRegistroVO.asBigDecimalOrZero("CODPARC");
			if (codParc.compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO parcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
				String cgc_cpf = StringUtils.getNullAsEmpty(parcVO.asString("CGC_CPF"));
				if (DemonsApurRessarcimentoSTRegistro.R2130.compareTo(reg) == 0) {
					demonsApurRessarcimentoSTRegistroVO.setProperty("CNPJ", cgc_cpf);
				} else if	(DemonsApurRessarcimentoSTRegistro.R2131.compareTo(reg) == 0) {
					demonsApurRessarcimentoSTRegistroVO.setProperty("CNPJNFERET", cgc_cpf);
				} 
			}
		}
    }
}
