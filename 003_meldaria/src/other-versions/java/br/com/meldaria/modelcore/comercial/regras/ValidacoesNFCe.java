/*
 * After a note header is inserted or updated, runs NFC-e checks, but only when the operation
 * type's CODMODDOC is 65. First the buyer fields are checked against the company's default NFC-e
 * partner. Then a native query on TGFITE requires every item's CFOP to be in a fixed list. Both
 * checks read the same new header VO and throw a plain Exception to stop the operation.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        if (topVO.asInt("CODMODDOC") != 65) {
            return; /* Não é NFC-e */
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // The same list is spliced into the SQL NOT IN clause and into the error message, so
        // editing it changes both.
        String cfopsValidos = "5101, 5102, 5103, 5104, 5115, 5405, 5656, 5667, 5933";

        StringBuffer query = new StringBuffer();
        query.append(" SELECT 1 ");
        query.append(" FROM TGFITE I ");
        query.append(" WHERE I.NUNOTA = :NUNOTA ");
        query.append(" AND I.CODCFO NOT IN (" + cfopsValidos + ") ");

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queValidaCfopItens = new NativeSql(jdbcWrapper);
            queValidaCfopItens.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rset = queValidaCfopItens.executeQuery(query);
            // The query returns a row only if at least one item of the note has a CFOP outside the
            // list. SELECT 1 just tests whether such an item exists.
            if (rset.next()) {
                throw new Exception("Nota NFC-e possui CFOPs inválidos. Os CFOPs válidos são (" + cfopsValidos + ").");
            }
        } finally {
            // The JDBC session is closed even when the invalid-CFOP exception is thrown.
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    private void validaAdquirente(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        if (topVO.asInt("CODMODDOC") != 65) {
            return; /* Não é NFC-e */
        }

        DynamicVO empresaFinanceiroVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

        // The default partner applies only when CODPARC is positive and equals CODPARCNFCE on the
        // company's financial record, so CODPARC 0 never counts as default.
        boolean parceiroNFCePadrao = cabVO.asInt("CODPARC") > 0 && cabVO.asInt("CODPARC") == empresaFinanceiroVO.asInt("CODPARCNFCE");

        if (parceiroNFCePadrao) {

            // Example: VLRNOTA 10000.00 is not over 10000, so no CPF/CNPJ is required, while
            // 10000.01 requires it.
            if (cabVO.asDouble("VLRNOTA") > 10000 && StringUtils.isEmpty(cabVO.asString("CPFCNPJADQUIRENTE"))) {
                throw new Exception("Para NFC-e com Parceiro padrão e com nota com valor acima de R$ 10.000,00 é obrigatório informar o campo 'CPF/CNPJ Adquirente' e opcional 'Nome Adquirente'.");
            }

            if (StringUtils.isEmpty(cabVO.asString("CPFCNPJADQUIRENTE")) && StringUtils.isNotEmpty(cabVO.asString("NOMEADQUIRENTE"))) {
                throw new Exception("Para NFC-e com Parceiro padrão ao ser informado o campo 'Nome Adquirente' é obrigatório informar o campo 'CPF/CNPJ Adquirente'.");
            }

            if (StringUtils.isNotEmpty(cabVO.asString("CPFCNPJADQUIRENTE"))) {
                validaCgcCpf(cabVO.asString("CPFCNPJADQUIRENTE"));
            }
        } else if (StringUtils.isNotEmpty(cabVO.asString("CPFCNPJADQUIRENTE")) || StringUtils.isNotEmpty(cabVO.asString("NOMEADQUIRENTE"))) {
            throw new Exception("Para NFC-e os campos 'CPF/CNPJ Adquirente' e 'Nome Adquirente' só devem ser informados para o Parceiro padrão e com nota com valor acima de R$ 10.000,00.");
        }
    }

    private void validaCgcCpf(String cgcCpf) throws Exception {
        if (cgcCpf != null) {
            int tipoPessoa = 0;

            // The length picks the document type: 11 digits give CPF (1) and 14 give CNPJ (2). Any
            // other length keeps type 0 and goes to the validator as is.
            if (cgcCpf.length() == 11) {
                tipoPessoa = 1;/* CPF */
            } else if (cgcCpf.length() == 14) {
                tipoPessoa = 2;/* CNPJ */
            }

            ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
            validador.setNumber(cgcCpf);
            validador.setTypenumber(tipoPessoa);

            if (!validador.isValid()) {
                throw new Exception("CPF/CNPJ Adquirente inválido.");
            }
        }
    }
}
