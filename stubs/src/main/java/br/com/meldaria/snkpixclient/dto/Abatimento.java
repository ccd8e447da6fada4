// Stand-in for br.com.meldaria.snkpixclient.dto.Abatimento (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Abatimento {
}
