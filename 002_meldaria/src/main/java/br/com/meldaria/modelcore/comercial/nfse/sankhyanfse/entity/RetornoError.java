/*
 * Holds an error code, its message and the time it occurred, with Lombok accessors and both
 * constructors.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RetornoError {
    private String erro;
    private String mensagem;
    private LocalDateTime dataHoraErro;

    @Override
    public String toString() {
        // String concatenation prints null fields as the text null.
        return "RetornoError [erro=" + erro + ", mensagem=" + mensagem + ", dataHoraErro=" + dataHoraErro + "]";
    }
}
