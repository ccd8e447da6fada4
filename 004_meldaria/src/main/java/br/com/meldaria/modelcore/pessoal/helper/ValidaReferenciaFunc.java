/*
 * Counts 1 when the company's REFERENCIA differs from TRUNCMONTH of the employee's admission date.
 * Deletion therefore passes only while both match, or when no matching employee row exists.
 */
package br.com.meldaria.modelcore.pessoal.helper;

@Deprecated
public class ValidaReferenciaFunc extends RegraValidacaoFuncionario {

    @Override
    protected String query() {
        return "SELECT COUNT(1) FROM TFPFUN F INNER JOIN TFPEMP E ON F.CODEMP = E.CODEMP AND TRUNCMONTH(F.DTADM) <> E.REFERENCIA  WHERE F.CODEMP= :CODEMP AND F.CODFUNC= :CODFUNC ";
    }

    @Override
    protected String mensagemValidacao() {
        return "Não será possível excluir o cadastro. Motivo: a referência da empresa é diferente da referência de admissão";
    }
}
