/*
 * After a note update, reads ATUALCOM from its operation type. For L or P it runs
 * ComissaoFormulaHelper for this single note, using the note's salesperson for L and the partner's
 * salesperson for P.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper.TipoVendedor;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Calcula a comissão da nota caso a TOP esteja configurada para tal.
 *
 */
public class CalculoComissao extends RegraAdapter {
	
	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO notaVO = ctx.getPrePersistEntityState().getNewVO();
		
		String tipoCalculo = notaVO.asString("TipoOperacao.ATUALCOM");
		Collection<TipoVendedor> tipoVendedorCol = new ArrayList<>();
		
		// The substring test admits the value, but only exactly L or P select a salesperson type
		// below; any other admitted value reaches the helper with the list still empty.
		if (!StringUtils.isEmpty(tipoCalculo) && "L-P".indexOf(tipoCalculo) >= 0) {
			if ("L".equals(tipoCalculo)) {
				tipoVendedorCol = Arrays.asList(TipoVendedor.VENDEDOR_NOTA);
			} else if ("P".equals(tipoCalculo)) {
				tipoVendedorCol = Arrays.asList(TipoVendedor.VENDEDOR_PARCEIRO);
			}
			
			Collection<BigDecimal> numerosNotas = Arrays.asList(notaVO.asBigDecimal("NUNOTA"));
			
			 ComissaoFormulaHelper helper = new ComissaoFormulaHelper();
			 helper.setNotas(numerosNotas);
			 helper.setTiposVendedores(tipoVendedorCol);
			 // The period runs from Timestamp(0) to now, so the date window never excludes this
			 // note.
			 helper.setPeriodo(new Timestamp(0), TimeUtils.getNow());
			 
			 helper.calcularComissoes();
		}
	}

}
