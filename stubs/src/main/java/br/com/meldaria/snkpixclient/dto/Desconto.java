// Stand-in for br.com.meldaria.snkpixclient.dto.Desconto (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Desconto {
}
