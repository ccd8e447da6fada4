// Stand-in for br.com.meldaria.snkpixclient.dto.Cobranca (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Cobranca {
}
