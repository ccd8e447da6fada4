// Stand-in for br.com.meldaria.snkpixclient.dto.ParametrosDeConsultaDTO (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class ParametrosDeConsultaDTO {
}
