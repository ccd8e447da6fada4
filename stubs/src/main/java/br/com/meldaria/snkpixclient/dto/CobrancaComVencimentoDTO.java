// Stand-in for br.com.meldaria.snkpixclient.dto.CobrancaComVencimentoDTO (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class CobrancaComVencimentoDTO {
}
