package br.com.meldaria.modelcore.dwfdata.listeners.tri;

/**
 * Shared one-letter status codes P, E, A, X and F, held as interface string constants.
 */
public interface StatusEventReinf {
    String PENDENTE = "P";
    String ENVIADO = "E";
    String AGUARDANDO_CORRECAO = "A";
    String ERRO_EM_EVENTO_PRIORITARIO = "X";
    String FINALIZADO = "F";
}
