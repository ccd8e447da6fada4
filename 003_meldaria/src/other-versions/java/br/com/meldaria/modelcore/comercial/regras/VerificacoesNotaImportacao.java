/*
 * Blocks saving a version 3 NFe header whose operation type has DIGINFIMPORTA set, when the note's
 * items lack import data that the header also leaves empty. Both hooks call validacoes, which
 * reads the pending new header state, runs a native query loaded from
 * VerificacoesNotaImportacao_queValidacoes.sql with NUNOTA, and inspects counter columns of the
 * first row. The result set and query are released in finally, whatever the outcome.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class VerificacoesNotaImportacao extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
	validacoes(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
	validacoes(ctx);
    }

    private void validacoes(ContextoRegra ctx) throws Exception {
	DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
	// Se a transacao nao for de NFe 3, nao valida os campos de importacao.
	if (ComercialUtils.ehNFE(cabVO)) {
	    DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
	    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
	    // The version check combines the operation type's document model code with the company's
	    // configured NFe version, both read through the header's related entities.
	    boolean ehVersaoNFe3 = ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
	    if (ehVersaoNFe3) {
		if (topVO.asBoolean("DIGINFIMPORTA")) {
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		    NativeSql queValidaViaTransporte = null;
		    ResultSet rset = null;
		    try {
			// The SQL text comes from a resource file located relative to this class, so its
			// columns TEM_ITE and TEM_*_ZERO must keep the names read below.
			queValidaViaTransporte = new NativeSql(dwfEntityFacade.getJdbcWrapper(), this.getClass(), "VerificacoesNotaImportacao_queValidacoes.sql");
			queValidaViaTransporte.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			rset = queValidaViaTransporte.executeQuery();
			// Null counters count as zero through getValueOrZero, so when no row comes back or
			// TEM_ITE is zero, no header field is required.
			if (rset.next() && (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_ITE")).intValue() > 0)) {
			    // Checks run in fixed order and only the first failure is reported: items missing
			    // both transport type and process type, with both header fields empty, give only
			    // the transport message, and after VIATRANSP is filled the next save reports
			    // TIPPROCIMP.
			    if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_VIATRANSP_ZERO")).intValue() > 0 && StringUtils.isEmpty(cabVO.asString("VIATRANSP"))) {
				throw new Exception("Nota de Importação: Existem Itens na Nota que não possuem informação de 'Tipo de Transporte', por isso, o preenchimento dessa informação no Cabecalho da Nota é obrigatório.");
			    } else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_TIPPROCIMP_ZERO")).intValue() > 0 && StringUtils.isEmpty(cabVO.asString("TIPPROCIMP"))) {
				throw new Exception("Nota de Importação: Existem Itens na Nota que não possuem informação de 'Tipo Processo de Importação', por isso, o preenchimento dessa informação no Cabecalho da Nota é obrigatório.");
			    } else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_CNPJADQUIRENTE_ZERO")).intValue() > 0 && StringUtils.isEmpty(cabVO.asString("CNPJADQUIRENTE"))) {
				throw new Exception("Nota de Importação: Existem Itens na Nota que não possuem informação de 'CNPJ do Adquirente', por isso, o preenchimento dessa informação no Cabecalho da Nota é obrigatório.");
			    } else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_UFADQUIRENTE_ZERO")).intValue() > 0 && StringUtils.isEmpty(cabVO.asString("UFADQUIRENTE"))) {
				throw new Exception("Nota de Importação: Existem Itens na Nota que não possuem informação de 'UF do Adquirente', por isso, o preenchimento dessa informação no Cabecalho da Nota é obrigatório.");
			    }
			}
		    } finally {
			// Runs on every exit path, including the throws above.
			JdbcUtils.closeResultSet(rset);

			NativeSql.releaseResources(queValidaViaTransporte);
		    }
		}
	    }
	}
    }
}
