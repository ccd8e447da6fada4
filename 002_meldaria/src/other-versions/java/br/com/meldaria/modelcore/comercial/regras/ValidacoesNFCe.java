/*
 * After a note is inserted or updated, checks the buyer fields and the item CFOPs, but only when
 * the note's operation type has document model 65. Both checks read the header's new VO and its
 * related operation type. The CFOP check queries the items directly through its own JDBC session
 * and closes it afterwards. The buyer check applies different rules depending on whether the note
 * uses the company's default consumer partner, and validates any CPF or CNPJ it accepts. Every
 * failure is thrown as a registered error.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.sql.ResultSet;

public class ValidacoesNFCe extends RegraAdapter {

    @Override
    public void afterInsert(ContextoRegra ctx) throws Exception {
        validaAdquirente(ctx);
        validaCfopItens(ctx);
    }

    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        validaAdquirente(ctx);
        validaCfopItens(ctx);
    }

    private void validaCfopItens(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

        // Notes of any document model other than 65 skip this check.
        if (topVO.asInt("CODMODDOC") != 65) {
            return;
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // The list is spliced straight into the SQL text, so the query and the error message
        // always show the same codes.
        String cfopsValidos = "5101, 5102, 5103, 5104, 5115, 5405, 5656, 5667, 5933";
        StringBuffer query = new StringBuffer();
        query.append(" SELECT 1 ");
        query.append(" FROM TGFITE I ");
        query.append(" WHERE I.NUNOTA = :NUNOTA ");
        // Items whose USOPROD is D are left out, so their CFOPs are not checked.
        query.append(" AND I.USOPROD <> 'D' ");
        query.append(" AND I.CODCFO NOT IN (" + cfopsValidos + ") ");

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queValidaCfopItens = new NativeSql(jdbcWrapper);
            queValidaCfopItens.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            ResultSet rset = queValidaCfopItens.executeQuery(query);

            // One returned row is enough to reject the whole note.
            if (rset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, (Object) "CORE_E02536", new Exception("Nota NFC-e possui CFOPs inválidos. Os CFOPs válidos são (" + cfopsValidos + ")."));
            }

        } finally {
            // The session is closed even when the error above is thrown.
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }

    private void validaAdquirente(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

        if (topVO.asInt("CODMODDOC") != 65) {
            return;
        }

        DynamicVO empresaFinanceiroVO = (DynamicVO) cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
        // A partner code of zero or below never counts as the default, even if the company's
        // default is also zero.
        boolean parceiroNFCePadrao = (cabVO.asInt("CODPARC") > 0 && (cabVO.asInt("CODPARC") == empresaFinanceiroVO.asInt("CODPARCNFCE")));

        if (parceiroNFCePadrao) {

            // The amount must be strictly above 10000; for example, a note of exactly 10000 with
            // no CPF/CNPJ passes this check.
            if (cabVO.asDouble("VLRNOTA") > 10000 && StringUtils.isEmpty(cabVO.asString("CPFCNPJADQUIRENTE"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, (Object) "CORE_E02538", new Exception("Para NFC-e com Parceiro padrão e com nota com valor acima de R$ 10.000,00 é obrigatório informar o campo 'CPF/CNPJ Adquirente' e opcional 'Nome Adquirente'."));
            }
            if (StringUtils.isEmpty(cabVO.asString("CPFCNPJADQUIRENTE")) && StringUtils.isNotEmpty(cabVO.asString("NOMEADQUIRENTE"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, (Object) "CORE_E02539", new Exception("Para NFC-e com Parceiro padrão ao ser informado o campo 'Nome Adquirente' é obrigatório informar o campo 'CPF/CNPJ Adquirente'."));
            }
            // Any CPF/CNPJ given for the default partner is validated, whatever the note's value.
            if (StringUtils.isNotEmpty(cabVO.asString("CPFCNPJADQUIRENTE"))) {
                validaCgcCpf(cabVO.asString("CPFCNPJADQUIRENTE"));
            }
        } else {
            Boolean isFromPDVWeb = Boolean.valueOf(JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", Boolean.valueOf(false)).booleanValue());
            // By operator precedence, a buyer name is rejected even from the web point of sale,
            // while a CPF/CNPJ is rejected only when the note does not come from there.
            if ((!isFromPDVWeb.booleanValue() && StringUtils.isNotEmpty(cabVO.asString("CPFCNPJADQUIRENTE"))) || StringUtils.isNotEmpty(cabVO.asString("NOMEADQUIRENTE"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, (Object) "CORE_E02537", new Exception("Para NFC-e os campos 'CPF/CNPJ Adquirente' e 'Nome Adquirente' só devem ser informados para o Parceiro padrão e com nota com valor acima de R$ 10.000,00."));
            }
        }
    }

    private void validaCgcCpf(String cgcCpf) throws Exception {
        if (cgcCpf != null) {
            int tipoPessoa = 0;
            // The type is chosen by length: 11 characters give 1 and 14 give 2, and any other
            // length leaves 0 for the validator.
            if (cgcCpf.length() == 11) {
                tipoPessoa = 1;
            } else if (cgcCpf.length() == 14) {
                tipoPessoa = 2;
            }
            ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
            validador.setNumber(cgcCpf);
            validador.setTypenumber(tipoPessoa);

            if(!validador.isValid()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, (Object) "CORE_E02540", new Exception("CPF/CNPJ Adquirente inválido."));
            }
        }

    }

}
