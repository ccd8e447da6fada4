/*
 * Finds the cheapest carrier freight for one invoice header. After NUNOTA is set, and optionally
 * CODUSUAUTHINFO and CODPARCTRANSP, execute loads the CabecalhoNota by NUNOTA. It runs an
 * automatic SimulacaoFrete over that single header and returns a map of CODPARCTRANSP, VLRFRETE
 * and NUCFR. These come from the first result, or are zeros when there is none.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.SimulacaoFrete;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SimulacaoFreteService extends AbstractPlatformService {
    private BigDecimal codUsuAuth;
    private BigDecimal nuNota;
    private BigDecimal codParcTransp;

    @Override
    public void set(String name, Object value) {
        // Names are matched case-insensitively and values are parsed from their text; any failure,
        // including an unknown name, is rethrown as IllegalStateException under CORE_E04843.
        try {
            if ( name.equalsIgnoreCase("NUNOTA") ) {
                this.nuNota = ( value == null ? null : new BigDecimal( value.toString() ) );
            } else if ( name.equalsIgnoreCase("CODUSUAUTHINFO") ) {
                this.codUsuAuth = ( value == null ? null : new BigDecimal( value.toString() ) );
            } else if ( name.equalsIgnoreCase("CODPARCTRANSP") ) {
                this.codParcTransp = ( value == null ? null : new BigDecimal( value.toString() ) );
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04844", new IllegalArgumentException("Argumento não suportado por este serviço: "+name));
            }
        } catch ( java.lang.Exception e ) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04843", new IllegalStateException(e));
        }
    }

    @Override
    public Object execute() throws java.lang.Exception {
        return this.calcularMelhorTransportadora();
    }

    private Map<String, Object> calcularMelhorTransportadora() throws Exception {
        Map<String, Object> result = null;
        try {
            // When a user code is given, registry runs before any database work and unregistry
            // runs in the finally block, so the two stay paired even if the simulation throws.
            if (this.codUsuAuth != null) {
                registry( this.codUsuAuth );
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {this.nuNota} );

            // ECT mode is chosen only when the header's CODPARCREDESPACHO compares equal to zero;
            // e.g. 0 gives true and 15 gives false.
            final boolean usaTransportadoraECT = cabVO.asBigDecimalOrZero("CODPARCREDESPACHO").compareTo(BigDecimal.ZERO) == 0;

            SimulacaoFrete simulacaoFrete = new SimulacaoFrete();
            simulacaoFrete.setSimulacaoAutomatica( true );
            simulacaoFrete.setCodParcTransp( this.codParcTransp );
            simulacaoFrete.setUsaTransportadoraECT( usaTransportadoraECT );

            // calcularMenoresPrecos takes a collection, so the single header is wrapped in a
            // one-element list.
            Collection notasVO = new ArrayList();
            notasVO.add( cabVO );
            
            Collection tabelasFrete = simulacaoFrete.calcularMenoresPrecos( notasVO );
            
            SimulacaoFrete.ValorFrete vf = null;
            // Only the first element of the returned collection is used; a null or empty result
            // leaves vf null.
            if (tabelasFrete != null && !tabelasFrete.isEmpty() ) {
                vf = (SimulacaoFrete.ValorFrete) tabelasFrete.iterator().next();
            }

            // All three keys are always present, and each holds BigDecimal.ZERO when there is no
            // result.
            result = new HashMap<String, Object>();
            result.put( "CODPARCTRANSP", (vf != null ? vf.getCodTransp() : BigDecimal.ZERO) );
            result.put( "VLRFRETE", (vf != null ? vf.getTabelaFrete().getVALORCALCULADO() : BigDecimal.ZERO) );
            result.put( "NUCFR", (vf != null ? vf.getTabelaFrete().getNUCFR() : BigDecimal.ZERO) );

        } finally {
            if (this.codUsuAuth != null) {
                unregistry();
            }
        }

        return result;
    }
    
}
