// Stand-in for br.com.meldaria.snkpixclient.dto.Valor (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Valor {
}
