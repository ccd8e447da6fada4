/*
 * Declares the three steps that copy interest, penalty and overdue settings from a boleto query
 * row into an ApiBoleto, and picks the implementation by bank code.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IConfigBoletoApiHelper {
    int SANTANDER = 33;
    int ITAU = 341;
    int BB = 1;

    void setInstrucaoValorJuro(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto, final DynamicVO parceiroVO) throws SQLException, Exception;

    void setInstrucaoValorMulta(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto, final DynamicVO parceiroVO) throws SQLException, Exception;

    void setInstrucaoTituloVencido(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto) throws SQLException;

    /**
     * Returns a new instance on each call, and the implementations keep no fields. A null bancoId
     * throws NullPointerException when the switch unboxes it; any other code outside the three
     * constants is registered through SKError as CORE_E07788 and thrown as
     * IllegalArgumentException.
     */
    static IConfigBoletoApiHelper getInstance(Integer bancoId) {
        switch (bancoId) {
            case ITAU:
                return new ConfigBoletoApiItauHelper();
            case SANTANDER:
                return new ConfigBoletoApiSantanderHelper();
            case BB:
                return new ConfigBoletoApiBrasilHelper();
            default:
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07788",
                        new IllegalArgumentException("Código de banco inválido: " + bancoId));
        }
    }
}
