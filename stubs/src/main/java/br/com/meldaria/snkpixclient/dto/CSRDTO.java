// Stand-in for br.com.meldaria.snkpixclient.dto.CSRDTO (outside library; called members only).
package br.com.meldaria.snkpixclient.dto;

public class CSRDTO {
}
