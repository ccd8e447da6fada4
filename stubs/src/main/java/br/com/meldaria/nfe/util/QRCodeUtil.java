// Stand-in for br.com.meldaria.nfe.util.QRCodeUtil (outside library; called members only).
package br.com.meldaria.nfe.util;

public class QRCodeUtil {
}
