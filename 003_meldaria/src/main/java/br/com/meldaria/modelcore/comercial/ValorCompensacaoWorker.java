/*
 * Runs a compensation query for a note header on the prepared statement it receives as work
 * context, and stores the resulting compensation value in the FinalWrapper passed to the
 * constructor.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.Worker;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

class ValorCompensacaoWorker implements Worker {
	final CompensacaoDevolucaoHelper.ValorCompensacaoExecutor executor;

	private final DynamicVO cabVO;

	private final BigDecimal codTipTipCompensacao;

	private final CentralCertificacaoUtils.FiltroCentral filtro;

	private final int recDespesa;

	private final FinalWrapper vlrCompensacao;

	ValorCompensacaoWorker(CompensacaoDevolucaoHelper.ValorCompensacaoExecutor executor, DynamicVO cabVO, BigDecimal codTipTipCompensacao, CentralCertificacaoUtils.FiltroCentral filtro, int recDespesa, FinalWrapper vlrCompensacao) {
		this.executor = executor;
		this.cabVO = cabVO;
		this.codTipTipCompensacao = codTipTipCompensacao;
		this.filtro = filtro;
		this.recDespesa = recDespesa;
		this.vlrCompensacao = vlrCompensacao;
	}
	
    public void doWork(Object workContext) throws Exception
    {
    	PreparedStatement pstm = (PreparedStatement) workContext;
        ResultSet rset = null;
        
        // Parameters are bound by position in this fixed order: partner, then the compensation
        // type only when it is nonzero, then the company twice unless compensation is per company,
        // then each filter parameter. The statement's placeholders must follow the same order.
        int paramIndex = 1;
        
        pstm.setBigDecimal(paramIndex++, cabVO.asBigDecimal("CODPARC"));
        if ( codTipTipCompensacao.intValue() != 0 ) {
			pstm.setBigDecimal(paramIndex++, codTipTipCompensacao);
        }
		
        BigDecimal codEmp = CompensacaoDevolucaoHelper.getCodEmp(cabVO.asBigDecimal("CODEMP"));
        
        if ( ! executor.compHelper.isCompensarPorEmpresa() ) {
			pstm.setBigDecimal(paramIndex++, codEmp);
			pstm.setBigDecimal(paramIndex++, codEmp);
        }
		
		if ( ( filtro != null ) && ( filtro.getParametros() != null ) ) {
			for ( Object param : filtro.getParametros() ) {
				pstm.setObject(paramIndex++, param);
			}
		}
        
		rset = pstm.executeQuery();
		
		// Example: RECEITA 0 and DESPESA 150 give -150, which becomes 150 when recDespesa is 1 and
		// 0 when it is -1. RECEITA 100 with DESPESA 40 gives 0 because both are positive.
		double result = 0;
		boolean temReceita = false;
		boolean temDespesa = false;
		
		// Only the first row is read; with no row the value stays zero.
		if (rset.next()) {
			result = rset.getDouble("RECEITA") - rset.getDouble("DESPESA");
			temDespesa = rset.getDouble("DESPESA") > 0;
			temReceita = rset.getDouble("RECEITA") > 0;
		}
		rset.close();
		
		// recDespesa: -1 despesa, 1 receita
		if ( temReceita && temDespesa ) {
			result = 0;
		} else if ( ( result < 0 && recDespesa == -1 ) || 
			( result > 0 && recDespesa == 1 ) ) {
			result = 0;
		} else {
			result = Math.abs(result);
		}
		
    	vlrCompensacao.setWrapperReference(BigDecimal.valueOf(result));
    }

}
