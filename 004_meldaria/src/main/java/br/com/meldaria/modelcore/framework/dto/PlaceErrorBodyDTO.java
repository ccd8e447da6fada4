/*
 * Error response body with title, status, timestamp, developer message and a display flag; Lombok
 * generates accessors, equals/hashCode and both constructors.
 */
package br.com.meldaria.modelcore.framework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlaceErrorBodyDTO {

    private String titulo;
    private int status;
    private Long timestamp;
    private String mensagemDesenvolvedor;
    private boolean apresentarMensagemMeldariaOm;

}
