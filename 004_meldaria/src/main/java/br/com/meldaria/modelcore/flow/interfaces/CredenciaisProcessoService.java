/*
 * Service contract over process credentials: creating views, validating whether tables or columns
 * are used by flow views, creating and publishing credentials, and refreshing process views.
 */
package br.com.meldaria.modelcore.flow.interfaces;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.flow.service.CredenciaisProcessoServiceImpl;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface CredenciaisProcessoService {

    /**
     * InfoView is a nested type of CredenciaisProcessoServiceImpl, so this interface depends on
     * that class.
     */
    void createViewCredentials(EntityFacade entityFacade, BigDecimal codprn, String nomeView, String tipoSql,
                               CredenciaisProcessoServiceImpl.InfoView infoViews) throws Exception;
    void validaTabelaEhUtilizadoViewFlow(String tabela) throws Exception;
    /**
     * The void overloads return nothing, while the four-argument overload returns a boolean.
     */
    void validaCampoEhUtilizadoViewFlow(String tabela, String campo) throws Exception;
    boolean validaCampoEhUtilizadoViewFlow(String tabela, String campo, BigDecimal codprn, boolean removeCampoPublicado) throws Exception;
    void createProcessCredentialIfNotExist(JdbcWrapper jdbc) throws Exception;
    /**
     * Returns a Timestamp, which matches the dhPublicacao type taken by the repository's status
     * update.
     */
    Timestamp publishCredentials(JdbcWrapper jdbc, BigDecimal codprn, BigDecimal versao) throws Exception;
    boolean createProcessCredential(JdbcWrapper jdbc, BigDecimal codprnFilho, BigDecimal versaoFilho, BigDecimal codprnPai) throws Exception;
    /**
     * Declares no checked exceptions, unlike the other methods.
     */
    void avisoFalhaPublicarCredencial(BigDecimal codprn, BigDecimal versao, String processVersion);
    void atualizaViewsProcesso(JdbcWrapper jdbc) throws Exception;
}
