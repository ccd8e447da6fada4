package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.health;

import lombok.Data;

/**
 * Classe que representa a resposta do endpoint de health do serviço de NFS-e
 */
@Data
public class HealthResponse {
    /**
     * status is a primitive int, so it reads 0 when never set.
     */
    private int status;
}
