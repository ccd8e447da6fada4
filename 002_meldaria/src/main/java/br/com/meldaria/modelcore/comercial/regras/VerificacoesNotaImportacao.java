/*
 * Checks an NF-e import note before its header is inserted or updated, requiring header fields
 * that its items leave unset. Both hooks run validacoes on the pending header. The check applies
 * only when ComercialUtils.ehVersaoNFe3 accepts the operation type's document model and the
 * company's NF-e version, and the operation type sets DIGINFIMPORTA. An SQL file run with the note
 * number returns counts. When the note has items, each nonzero "missing" count makes the matching
 * header field mandatory.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class VerificacoesNotaImportacao extends RegraAdapter {

    /**
     * Regra que verifica a validade de uma nota de importacao.
     * 
     */

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validacoes(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validacoes(ctx);
    }

    private void validacoes(ContextoRegra ctx) throws Exception {
        
        // Uses the values about to be saved, so a header field filled in the same edit satisfies
        // the checks.
        final DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        
        if (ComercialUtils.ehNFE(cabVO)) {
            final DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
            final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            
            // The two inputs come from different related records: the document model from the
            // operation type, the NF-e version from the company's financial settings.
            final boolean ehVersaoNFe3 = ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
            final boolean isNotaImportacao = topVO.asBoolean("DIGINFIMPORTA");
            
            if (ehVersaoNFe3 && isNotaImportacao) {
                
                // Only this branch opens a database session; other notes pass with no query.
                final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                NativeSql queValidaViaTransporte = null;
                ResultSet rset = null;
                
                try {
                    // The query text comes from the named SQL file, located using this class. The
                    // column names read below (TEM_ITE, TEM_VIATRANSP_ZERO and the others) must
                    // match what that file selects.
                    queValidaViaTransporte = new NativeSql(dwfEntityFacade.getJdbcWrapper(), this.getClass(), "VerificacoesNotaImportacao_queValidacoes.sql");
                    queValidaViaTransporte.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                    
                    rset = queValidaViaTransporte.executeQuery();
                    
                    // Only one row is read. Null columns count as zero through getValueOrZero, so
                    // a note with no items (TEM_ITE 0) skips every field check.
                    if (rset.next() && BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_ITE")).intValue() > 0) {
                        // The else-if chain reports only the first missing field, in fixed order.
                        // For example, if items lack both transport type and import process type
                        // and both header fields are empty, only CORE_E05414 is raised; after
                        // VIATRANSP is filled, the next save raises CORE_E05415. One header value
                        // covers all the items.
                        if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_VIATRANSP_ZERO")).intValue() > 0 && StringUtils.isEmpty(cabVO.asString("VIATRANSP"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05414", new Exception("Nota de Importação: Existem Itens na Nota que não possuem informação de 'Tipo de Transporte', por isso, o preenchimento dessa informação no Cabecalho da Nota é obrigatório."));
                        } else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_TIPPROCIMP_ZERO")).intValue() > 0 && StringUtils.isEmpty(cabVO.asString("TIPPROCIMP"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05415", new Exception("Nota de Importação: Existem Itens na Nota que não possuem informação de 'Tipo Processo de Importação', por isso, o preenchimento dessa informação no Cabecalho da Nota é obrigatório."));
                        } else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_CNPJADQUIRENTE_ZERO")).intValue() > 0 && StringUtils.isEmpty(cabVO.asString("CNPJADQUIRENTE"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05416", new Exception("Nota de Importação: Existem Itens na Nota que não possuem informação de 'CNPJ do Adquirente', por isso, o preenchimento dessa informação no Cabecalho da Nota é obrigatório."));
                        } else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEM_UFADQUIRENTE_ZERO")).intValue() > 0 && StringUtils.isEmpty(cabVO.asString("UFADQUIRENTE"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05417", new Exception("Nota de Importação: Existem Itens na Nota que não possuem informação de 'UF do Adquirente', por isso, o preenchimento dessa informação no Cabecalho da Nota é obrigatório."));
                        }
                    }
        
                } finally {
                    // The finally block closes the result set and releases the query's resources,
                    // even when a validation error was thrown.
                    JdbcUtils.closeResultSet(rset);
                    NativeSql.releaseResources(queValidaViaTransporte);
                }
            }
        }
    }

}
