/*
 * Saves one NotasAjusteApuracao row under a given NUAJA, using the values held in this bean.
 * gravarDadosTGFAJN looks for an existing row matching NUAJA, NUNOTA and SEQUENCIA. It reuses that
 * row's value object when one is found, or starts from the entity's default value object. It then
 * copies the populated fields across and either writes back to the found entity or creates a new
 * one. Numeric fields that are null or zero, and a null document date, are skipped, so an update
 * keeps the stored values for them.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class RegistroDiferencialICMS {

    private BigDecimal nuNota;
    private BigDecimal numNota;
    private BigDecimal sequencia;
    private BigDecimal valor;
    private BigDecimal codModDoc;
    private BigDecimal codParc;
    private Timestamp dtDoc;
    private String tipo;
    private String origem;
    private String convProduzir;
    private String serieNota;

    public BigDecimal getNuNota() {
        return nuNota;
    }

    public void setNuNota(BigDecimal nuNota) {
        this.nuNota = nuNota;
    }

    public BigDecimal getSequencia() {
        return sequencia;
    }

    public void setSequencia(BigDecimal sequencia) {
        this.sequencia = sequencia;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getNumNota() {
        return numNota;
    }

    public void setNumNota(BigDecimal numNota) {
        this.numNota = numNota;
    }

    public BigDecimal getCodModDoc() {
        return codModDoc;
    }

    public void setCodModDoc(BigDecimal codModDoc) {
        this.codModDoc = codModDoc;
    }

    public BigDecimal getCodParc() {
        return codParc;
    }

    public void setCodParc(BigDecimal codParc) {
        this.codParc = codParc;
    }

    public Timestamp getDtDoc() {
        return dtDoc;
    }

    public void setDtDoc(Timestamp dtDoc) {
        this.dtDoc = dtDoc;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public String getConvProduzir() {
        return convProduzir;
    }

    public void setConvProduzir(String convProduzir) {
        this.convProduzir = convProduzir;
    }

    public String getSerieNota() {
        return serieNota;
    }

    public void setSerieNota(String serieNota) {
        this.serieNota = serieNota;
    }

    /**
     * nuAja is the parent key the row is attached to. When nuNota or sequencia is null no lookup
     * runs, and a new row is always created.
     */
    public void gravarDadosTGFAJN(EntityFacade entityFacade, JdbcWrapper jdbc, BigDecimal nuAja) throws Exception {
        PersistentLocalEntity notaAjusteEntity = null;
        DynamicVO notaAjusteVO = null;
        Collection<?> ajaEntities = null;

        if(nuNota != null && sequencia != null) {
            FinderWrapper finder = new FinderWrapper("NotasAjusteApuracao", "this.NUAJA = ? AND this.NUNOTA = ? AND this.SEQUENCIA = ?");
            finder.setFinderArguments(new Object[] {nuAja, nuNota, sequencia});

            ajaEntities = entityFacade.findByDynamicFinder(finder);
        }

        if (ajaEntities != null && !ajaEntities.isEmpty()) {
            // When several rows match, only the first one returned is updated.
            notaAjusteEntity = (PersistentLocalEntity) ajaEntities.iterator().next();
            notaAjusteVO =  (DynamicVO) notaAjusteEntity.getValueObject();
        } else {
            notaAjusteVO =
                    (DynamicVO) entityFacade.getDefaultValueObjectInstance("NotasAjusteApuracao");
            // NUAJA is set only on a new value object; a row found by the lookup already carries
            // it.
            notaAjusteVO.setProperty("NUAJA", nuAja);
        }

        // Example: nuNota 0 with sequencia 3 still runs the lookup with NUNOTA 0, but neither
        // NUNOTA nor SEQUENCIA is written. SEQUENCIA is written only together with a nonzero
        // NUNOTA.
        if(BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) != 0) {
            notaAjusteVO.setProperty("NUNOTA", nuNota);
            notaAjusteVO.setProperty("SEQUENCIA", sequencia);
        }
        notaAjusteVO.setProperty("VLRAJUSTE", valor);
        // CONVPRODUZIR is written as N on every save, and a null series is stored as an empty
        // string rather than null.
        notaAjusteVO.setProperty("CONVPRODUZIR", "N");
        notaAjusteVO.setProperty("SERIENOTA", StringUtils.getNullAsEmpty(serieNota));

        if(BigDecimalUtil.getValueOrZero(numNota).compareTo(BigDecimal.ZERO) != 0) {
            notaAjusteVO.setProperty("NUMDOC", numNota);
        }
        if(BigDecimalUtil.getValueOrZero(codParc).compareTo(BigDecimal.ZERO) != 0) {
            notaAjusteVO.setProperty("CODPARC", codParc);
        }
        if(BigDecimalUtil.getValueOrZero(codModDoc).compareTo(BigDecimal.ZERO) != 0) {
            notaAjusteVO.setProperty("CODMODDOC", codModDoc);
        }
        if(dtDoc != null) {
            notaAjusteVO.setProperty("DTDOC", dtDoc);
        }

        notaAjusteVO.setProperty("DTALTER", TimeUtils.getNow());
        // Falls back to user 0 when no authentication is bound to the current call.
        notaAjusteVO.setProperty("CODUSU", AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO : AuthenticationInfo.getCurrent().getUserID());

        // DTAJUSTE is filled only once: a new row takes the DTALTER just set, while an existing
        // row keeps its original date.
        if (notaAjusteVO.asTimestamp("DTAJUSTE") == null) {
            notaAjusteVO.setProperty("DTAJUSTE", notaAjusteVO.asTimestamp("DTALTER"));
        }

        // The entity found by the lookup decides between writing back and creating a new row,
        // matching how the value object was chosen above.
        if (notaAjusteEntity != null) {
            notaAjusteEntity.setValueObject((EntityVO) notaAjusteVO);
        } else {
            entityFacade.createEntity("NotasAjusteApuracao", (EntityVO) notaAjusteVO);
        }
    }
}
