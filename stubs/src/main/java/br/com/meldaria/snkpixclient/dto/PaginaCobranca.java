// Stand-in for br.com.meldaria.snkpixclient.dto.PaginaCobranca (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class PaginaCobranca {
}
