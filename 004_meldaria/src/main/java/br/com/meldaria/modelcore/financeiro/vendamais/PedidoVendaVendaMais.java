/*
 * Two boxed settings, a Boolean and an Integer, with plain accessors. Both stay null until set, so
 * unboxing them needs a null check.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

public class PedidoVendaVendaMais {
    private Boolean creditAuthorization;
    private Integer expiryPeriod;

    public Integer getExpiryPeriod() {
        return expiryPeriod;
    }

    public void setExpiryPeriod(Integer expiryPeriod) {
        this.expiryPeriod = expiryPeriod;
    }

    public Boolean getCreditAuthorization() {
        return creditAuthorization;
    }

    public void setCreditAuthorization(Boolean creditAuthorization) {
        this.creditAuthorization = creditAuthorization;
    }
}
