// Stand-in for br.com.meldaria.snkpixclient.dto.DescontoDataFixa (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class DescontoDataFixa {
}
