// Stand-in for br.com.meldaria.snkpixclient.dto.Calendario (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Calendario {
}
