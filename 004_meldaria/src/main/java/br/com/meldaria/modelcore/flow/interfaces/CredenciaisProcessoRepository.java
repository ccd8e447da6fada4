/*
 * Data-access contract for credential data by codprn and version. It reads visible form fields and
 * credential views, lists processes that need a credential or a republish, checks column use by
 * flow views, and writes status and credential definitions.
 */
package br.com.meldaria.modelcore.flow.interfaces;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.flow.model.FormularioProcesso;
import br.com.meldaria.modelcore.flow.model.ProcessoNegocio;
import br.com.meldaria.modelcore.flow.model.ViewCredencial;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public interface CredenciaisProcessoRepository {

    /**
     * Returns a single form, while the next method returns every form of the process version.
     */
    FormularioProcesso getEmbeddedVisibleFieldsForm(JdbcWrapper jdbc, BigDecimal codprn, BigDecimal versao) throws Exception;
    Collection<FormularioProcesso> getFormsVisibleFieldsByProcess(JdbcWrapper jdbc, BigDecimal codprn, BigDecimal versao) throws Exception;
    Collection<ProcessoNegocio> getProcessListNeedCredential (JdbcWrapper jdbc) throws Exception;
    /**
     * Takes no JdbcWrapper, unlike most methods here.
     */
    boolean ehUtilizadoViewFlow(String nomeTabela, String nomeCampo, BigDecimal codprn, boolean removeCampoPublicado) throws Exception;
    Collection<ViewCredencial> getViewsCredencial(JdbcWrapper jdbc, BigDecimal codprn) throws Exception;
    String getExpressaoLigacao(JdbcWrapper jdbc, String nomeView, String nomeCampo) throws Exception;
    /**
     * The publication time and credential version are passed in, not generated by this call.
     */
    void updateStatusCredencial (JdbcWrapper jdbc, BigDecimal codprn, String status,  Timestamp dhPublicacao, String versaoCredencial, BigDecimal versao, boolean ignorarDtAlter) throws Exception;
    /**
     * Also takes no JdbcWrapper. isExist is supplied by the caller.
     */
    void saveProcessCredential(BigDecimal codprn, String tipoSql, JsonObject jsonView, boolean isExist, BigDecimal versao) throws Exception;
    Collection<ProcessoNegocio> getProcessListNeedRepublishCredential(JdbcWrapper jdbc) throws Exception ;
}
