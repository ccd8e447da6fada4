// Stand-in for br.com.meldaria.snkpixclient.dto.PagamentoPix (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class PagamentoPix {
}
