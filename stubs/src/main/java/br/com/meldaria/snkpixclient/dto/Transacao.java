// Stand-in for br.com.meldaria.snkpixclient.dto.Transacao (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class Transacao {
}
