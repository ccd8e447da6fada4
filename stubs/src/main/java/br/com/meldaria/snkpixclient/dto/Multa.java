// Stand-in for br.com.meldaria.snkpixclient.dto.Multa (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Multa {
}
