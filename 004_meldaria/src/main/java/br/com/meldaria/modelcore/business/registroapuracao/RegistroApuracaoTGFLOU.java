/*
 * Writes one record keyed by company, date, code and tax type, using SQL files loaded through
 * LoaderRegistroApuracaoSql. Callers set the key fields through the constructor and valor,
 * codAjuste, origProcesso and numProcesso through setters, then call gravarDadosTGLOU. That method
 * queries for a row with the same four key values and then either updates that row or inserts a
 * new one. The optional columns are carried as sentinels inside the object: -1 for the two int
 * codes and an empty string for numProcesso mean "store null".
 */
package br.com.meldaria.modelcore.business.registroapuracao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.business.registroapuracao.sql.LoaderRegistroApuracaoSql;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class RegistroApuracaoTGFLOU
{
    private BigDecimal codEmp;
    private Timestamp data;
    private String tipoImposto;
    private int codigo;
    private String observacao;
    private BigDecimal valor;
    /**
     * Like any int field this defaults to 0, so a caller that never calls setCodAjuste writes 0,
     * not null; only -1 becomes null in gravarDadosTGLOU.
     */
    private int codAjuste;
    /**
     * Same rule as codAjuste: an unset field writes 0, and only -1 becomes null.
     */
    private int origProcesso;
    /**
     * Both null and the empty string end up as a SQL null when saved.
     */
    private String numProcesso;

    public RegistroApuracaoTGFLOU(BigDecimal codEmp, Timestamp data, String tipoImposto, int codigo, String observacao)
    {
        this.codEmp = codEmp;
        this.data = data;
        this.tipoImposto = tipoImposto;
        this.codigo = codigo;
        this.observacao = observacao;
    }

    public BigDecimal getCodEmp()
    {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp)
    {
        this.codEmp = codEmp;
    }

    public Timestamp getData()
    {
        return data;
    }

    public void setData(Timestamp data)
    {
        this.data = data;
    }

    public String getTipoImposto()
    {
        return tipoImposto;
    }

    public void setTipoImposto(String tipoImposto)
    {
        this.tipoImposto = tipoImposto;
    }

    public int getCodigo()
    {
        return codigo;
    }

    public void setCodigo(int codigo)
    {
        this.codigo = codigo;
    }

    public String getObservacao()
    {
        return observacao;
    }

    public void setObservacao(String observacao)
    {
        this.observacao = observacao;
    }

    public BigDecimal getValor()
    {
        return valor;
    }

    public void setValor(BigDecimal valor)
    {
        this.valor = valor;
    }

    public int getCodAjuste() {
        return codAjuste;
    }

    public void setCodAjuste(int codAjuste) {
        this.codAjuste = codAjuste;
    }

    public int getOrigProcesso() {
        return origProcesso;
    }

    public void setOrigProcesso(int origProcesso) {
        this.origProcesso = origProcesso;
    }

    public String getNumProcesso() {
        return numProcesso;
    }

    public void setNumProcesso(String numProcesso) {
        this.numProcesso = numProcesso;
    }

    /**
     * Works as an upsert: whether queBuscaTGFLOU.sql returns a row decides between updTGFLOU.sql
     * and insTGFLOU.sql. Any exception from the SQL layer propagates, and the statements and
     * result set are released in finally either way.
     */
    public void gravarDadosTGLOU(JdbcWrapper jdbc) throws Exception
    {
        NativeSql sqlLivrosOutros = null;
        ResultSet rsetLivrosOutros = null;
        NativeSql sqlInsertUpdate = null;
        // Example: codAjuste 12 becomes 12 and is bound as a parameter; codAjuste -1 becomes null
        // and selects the null variant of the SQL below.
        BigDecimal ajuste = codAjuste == -1 ? null : BigDecimalUtil.valueOf(codAjuste);
        BigDecimal origemProc = origProcesso == -1 ? null : BigDecimalUtil.valueOf(origProcesso);
        // A null numProcesso also yields null here, because equals is called on the literal.
        String numProc = "".equals(numProcesso) ? null : numProcesso;

        try
        {
            sqlLivrosOutros = new NativeSql(jdbc);
            sqlLivrosOutros.loadSql(LoaderRegistroApuracaoSql.class, "queBuscaTGFLOU.sql");
            sqlLivrosOutros.setNamedParameter("CODEMP", codEmp);
            sqlLivrosOutros.setNamedParameter("DATA", data);
            sqlLivrosOutros.setNamedParameter("CODIGO", codigo);
            sqlLivrosOutros.setNamedParameter("TIPOIMPOSTO", tipoImposto);
            rsetLivrosOutros = sqlLivrosOutros.executeQuery();

            // Only the existence of a first row matters; its columns are never read.
            if (rsetLivrosOutros.next())
            {
                sqlInsertUpdate = new NativeSql(jdbc);
                sqlInsertUpdate.loadSql(LoaderRegistroApuracaoSql.class, "updTGFLOU.sql");
                // Parameters are positional, so the addParameter calls must follow the
                // placeholders left in updTGFLOU.sql: value, observation, any of the three
                // optional columns, then the four keys.
                sqlInsertUpdate.addParameter(valor);
                sqlInsertUpdate.addParameter(observacao);

                // Each optional column picks one of two tagged SQL fragments. Only the non-null
                // branch binds a parameter, so a tag and its addParameter call must change
                // together or every later parameter shifts.
                if (ajuste == null){
                    sqlInsertUpdate.removeSQLComment("GRAVAR_NULL_CODAJUSTE");
                }else{
                    sqlInsertUpdate.removeSQLComment("GRAVAR_CODAJUSTE");
                    sqlInsertUpdate.addParameter(ajuste);
                }
                if (origemProc == null){
                    sqlInsertUpdate.removeSQLComment("GRAVAR_NULL_ORIGPROCESSO");
                }else{
                    sqlInsertUpdate.removeSQLComment("GRAVAR_ORIGPROCESSO");
                    sqlInsertUpdate.addParameter(origemProc);
                }
                if (numProc == null){
                    sqlInsertUpdate.removeSQLComment("GRAVAR_NULL_NUMPROCESSO");
                }else{
                    sqlInsertUpdate.removeSQLComment("GRAVAR_NUMPROCESSO");
                    sqlInsertUpdate.addParameter(numProc);
                }

                // The WHERE keys bind as codEmp, date, codigo, tipoImposto, which is not the
                // insert's column order.
                sqlInsertUpdate.addParameter(codEmp);
                sqlInsertUpdate.addParameter(data);
                sqlInsertUpdate.addParameter(codigo);
                sqlInsertUpdate.addParameter(tipoImposto);
                sqlInsertUpdate.executeUpdate();
            }
            else
            {
                sqlInsertUpdate = new NativeSql(jdbc);
                sqlInsertUpdate.loadSql(LoaderRegistroApuracaoSql.class, "insTGFLOU.sql");
                // The insert binds codEmp, date, tipoImposto, codigo, valor, observacao and then
                // the literal N, before any optional columns.
                sqlInsertUpdate.addParameter(codEmp);
                sqlInsertUpdate.addParameter(data);
                sqlInsertUpdate.addParameter(tipoImposto);
                sqlInsertUpdate.addParameter(codigo);
                sqlInsertUpdate.addParameter(valor);
                sqlInsertUpdate.addParameter(observacao);
                sqlInsertUpdate.addParameter("N");
                // On insert a null optional column needs no fragment at all; only a non-null value
                // enables its tagged fragment and binds that value.
                if (ajuste != null){
                    sqlInsertUpdate.removeSQLComment("GRAVAR_CODAJUSTE");
                    sqlInsertUpdate.addParameter(ajuste);
                }
                if (origemProc != null){
                    sqlInsertUpdate.removeSQLComment("GRAVAR_ORIGPROCESSO");
                    sqlInsertUpdate.addParameter(origemProc);
                }
                if (numProc != null){
                    sqlInsertUpdate.removeSQLComment("GRAVAR_NUMPROCESSO");
                    sqlInsertUpdate.addParameter(numProc);
                }
                sqlInsertUpdate.executeUpdate();
            }

        }
        finally
        {
            NativeSql.releaseResources(sqlLivrosOutros);
            NativeSql.releaseResources(sqlInsertUpdate);
            JdbcUtils.closeResultSet(rsetLivrosOutros);
        }

    }
}
