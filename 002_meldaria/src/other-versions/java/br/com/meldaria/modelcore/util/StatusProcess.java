/*
 * Process status codes, each pairing a one-letter id with a display label and found through a map
 * built once when the enum loads.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

public enum StatusProcess {
    EXECUCAO("X", "Em Execução"),
    FINALIZADO("F", "Finalizado"),
    CANCELADO("C", "Cancelado"),
    ERRO("E", "Erro"),
    ALERTA("A", "Finalizado/Alertas");

    private String id;
    private String valor;
    private static final Map<String, StatusProcess> mapStatus;

    static {
        mapStatus = new HashMap<>();
        for (StatusProcess status : values()) mapStatus.put(status.getId(), status);
    }

    StatusProcess(String id, String valor) {
        this.id = id;
        this.valor = valor;
    }

    /**
     * A null or unknown id, such as "Z", resolves to FINALIZADO, so this never returns null.
     */
    public static StatusProcess getById(String id) {
        StatusProcess result = FINALIZADO;
        if (id != null && mapStatus.containsKey(id)) {
            result = mapStatus.get(id);
        }

        return result;
    }

    public String getId() {
        return id;
    }

    public String getValor() {
        return valor;
    }
}
