// Stand-in for br.com.meldaria.snkpixclient.dto.InfoAdicional (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class InfoAdicional {
}
