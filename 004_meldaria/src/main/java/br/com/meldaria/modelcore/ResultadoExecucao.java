/*
 * Turns the three named outputs of a stored-procedure call, read through ProcedureCaller, into an
 * immutable value with getters and a readable toString.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

class ResultadoExecucao
{

    private final boolean sucesso;
    private final String mensagem;
    private final BigDecimal codUsuLib;
    
    /**
     * The result names "sucesso", "mensagem" and "codUsuLib" must match the names the procedure
     * returns.
     */
    public static ResultadoExecucao buildFromCaller(ProcedureCaller p)
    {
	
	// Only the exact string "S" counts as success. "N", "s", null or any other value gives false.
	boolean sucesso = "S".equals(p.resultAsString("sucesso"));
	String mensagem = StringUtils.getNullAsEmpty(p.resultAsString("mensagem"));
	BigDecimal codUsuLib = BigDecimalUtil.getValueOrZero(p.resultAsBigDecimal("codUsuLib"));

	return new ResultadoExecucao(sucesso, mensagem, codUsuLib);
    }
	
    ResultadoExecucao(boolean sucesso, String mensagem, BigDecimal codUsuLib)
    {
	
	this.sucesso = sucesso;
	this.mensagem = mensagem;
	this.codUsuLib = codUsuLib;
    }

    public boolean isSucesso()
    {
    
        return sucesso;
    }
    
    public String getMensagem()
    {
    
        return mensagem;
    }
    
    public BigDecimal getCodUsuLib()
    {
    
        return codUsuLib;
    }
    
    @Override
    public String toString()
    {

	return String.format("[sucesso: %s, mensagem: \"%s\", codUsuLib: %s]", sucesso,
		mensagem, codUsuLib);
    }
    
    
}
