// Stand-in for br.com.meldaria.snkpixclient.dto.Paginacao (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Paginacao {
}
