/*
 * Runs after note lots are generated and, when fin.habilitar.servico.venda.mais is enabled, sends
 * only the notes not still awaiting authorization to VendaMaisHelper.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ServicosNFeVendaMais {

    public static void depoisDeGerarLotes(Collection<BigDecimal> numerosNotas, List<BigDecimal> listaNotasPendentesAutorizacao) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")) {
            // contains uses BigDecimal.equals, so 10 and 10.0 are treated as different note
            // numbers.
            Collection<BigDecimal> notasAutorizadas = numerosNotas.stream()
                    .filter(numeroNota -> !listaNotasPendentesAutorizacao.contains(numeroNota))
                    .collect(Collectors.toList());
            VendaMaisHelper.enviaNfeVendaMais(notasAutorizadas);
        }
    }
}
