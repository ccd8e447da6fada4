/*
 * Holds numeric cStat codes returned by the NFCom service as constants, and folds the rejection
 * ranges into a single value.
 */
package br.com.meldaria.modelcore.comercial.nfcom;

public abstract class StatusServicoNFCom {
    public static final int USO_AUTORIZADO = 100;
    public static final int USO_AUTORIZADO_FORA_DO_PRAZO = 150;
    public static final int CANCELAMENTO_HOMOLOGADO = 101;
    public static final int INUTILIZACAO_HOMOLOGADA = 102;
    public static final int SERVICO_EM_OPERACAO = 107;
    public static final int SERVICO_PARALIZADO_MOMENTANEAMENTE = 108;
    public static final int SERVICO_PARALIZADO_SEM_PREVISAO = 109;
    public static final int CANCELAMENTO_JA_EXECUTADO = 218;
    public static final int REJEICAO = -1;
    public static final int LOTE_EVENTO_PROCESSADO = 128;
    public static final int EVENTO_REGISTRADO_E_VINCULADO = 135;
    public static final int EVENTO_CANCELAMENTO_HOMOLOGADO_FORA_PRAZO = 155;
    public static final int SERVICO_EM_OPERACAO_POR_TEMPO_DETERMINADO = 113;
    public static final int CONSUMO_INDEVIDO = 656;
    public static final int STATUS_DESCONHECIDO = 999;
    public static final int REJEICAO_USO_JA_AUTORIZADO = 204;

    /**
     * Codes 201–299 and 304–998 become REJEICAO (-1), so 204, 218 and 656 also come back as -1
     * despite having constants of their own. Every other code, including 100, 300–303 and 999, is
     * returned unchanged.
     */
    public static int getStatusServicoNFCom(int cStat) {
        if ((cStat >= 201 && cStat <= 299) || (cStat >= 304 && cStat < STATUS_DESCONHECIDO)) {
            return REJEICAO;
        }
        return cStat;
    }
}
