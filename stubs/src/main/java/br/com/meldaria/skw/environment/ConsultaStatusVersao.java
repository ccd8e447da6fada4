// Stand-in for br.com.meldaria.skw.environment.ConsultaStatusVersao (outside library; called members only).
package br.com.meldaria.skw.environment;

public class ConsultaStatusVersao {
}
