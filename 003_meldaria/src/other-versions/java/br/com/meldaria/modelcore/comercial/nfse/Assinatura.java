/*
 * Builds fixed-width text lines from the RPS fields set on the instance and turns them into a
 * signature string. For the São Paulo provider the line is signed through AssinadorNFe; for any
 * other provider its SHA-1 digest is returned as lowercase hex. The fields must be filled before
 * either method is called, and dates and amounts are formatted through NfseUtils. Each line's
 * length is checked against a fixed total before anything is signed.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.enuns.ProvedoresNFSe;
import br.com.meldaria.nfe.AssinadorNFe;

import com.meldaria.util.StringUtils;

import java.security.MessageDigest;
import java.sql.Timestamp;

public class Assinatura {
	double vlrLiqServico;
	double vlrDeducao;
	String codAtividade;
	String cpfCnpjTomador;
	String inscMun;
	String serieRps;
	String numRps;
	Timestamp dtRps;
	String tributacao;
	boolean issRetido;
	String situacaoRps;
	String numNfse;

	private NfseUtils nfseUtils = new NfseUtils();

	/**
	 * Gera a assinatura do RPS. Para a prefeitura de São Paulo o texto é assinado com o certificado;
	 * para os demais provedores é gerado o hash SHA-1 em hexadecimal.
	 * 
	 * @throws Exception
	 */
	public String gerarAssinaturaRPS(String cpfCnpj, int provedor, MessageDigest sha1Digester) throws Exception {
		// São Paulo layout: inscMun 8, series 5, number 12, date 8, tributacao as is, situation,
		// ISS flag 1, two amounts 15 each, activity 5, taker type 1, taker 14; with tributacao and
		// situation one character each this totals 86. Others: 11+5+12+8+2+1+1+15+15+10+14 = 94.
		StringBuilder buf = new StringBuilder();
		buf.append(provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()
				? StringUtils.stringZero(inscMun, 8)
				: StringUtils.stringZero(inscMun, 11));
		buf.append(StringUtils.padr(serieRps, 5));
		buf.append(StringUtils.stringZero(numRps, 12));
		buf.append(nfseUtils.yyyymmddsemtracinho.format(dtRps));
		buf.append((provedor) == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue() ? tributacao
				: StringUtils.padr(tributacao, 2));
		buf.append(situacaoRps);
		buf.append(issRetido ? "S" : "N");
		// The amount is formatted with a dot and two decimals, then every non-digit is removed,
		// e.g. 1234.5 becomes "1234.50" and then "123450" before it is widened to 15 characters.
		buf.append(StringUtils.stringZero(
				nfseUtils.decformat2casas.format(vlrLiqServico).replaceAll("\\D", ""), 15));
		buf.append(StringUtils
				.stringZero(nfseUtils.decformat2casas.format(vlrDeducao).replaceAll("\\D", ""), 15));
		// Para São Paulo o código de atividade vai sem ponto
		buf.append((provedor) == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()
				? StringUtils.stringZero(codAtividade.replace(".", ""), 5)
				: StringUtils.stringZero(codAtividade, 10));
		// Only São Paulo adds the taker type digit: "2" when ehCnpj sees 14 or more characters,
		// else "1"; a null taker is rejected here.
		if (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			if (cpfCnpjTomador == null) {
				throw new Exception(
						"Não é possível gerar assinatura do RPS para prefeitura de São Paulo com CNPJ/CPF nulo.");
			} else {
				buf.append(nfseUtils.ehCnpj(cpfCnpjTomador) ? "2" : "1");
			}
		}
		buf.append(StringUtils.stringZero(cpfCnpjTomador, 14));
		if (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			// The length check catches fields that did not fit their widths before anything is
			// signed.
			if (buf.length() != 86) {
				throw new Exception("Linha de dados da assinatura do RPS " + numRps
						+ " com tamanho diferente do padrão: " + buf.length() + "\n" + buf.toString());
			}
		} else {
			if (buf.length() != 94) {
				throw new Exception("Linha de dados da assinatura do RPS " + numRps
						+ " com tamanho diferente do padrão: " + buf.length() + "\n" + buf.toString());
			}
		}
		StringBuffer assinatura = new StringBuffer();
		if (provedor != ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			// getBytes() uses the platform default charset, so the digest depends on it for any
			// non-ASCII field.
			byte[] b = sha1Digester.digest(buf.toString().getBytes());
			for (int i = 0; i < b.length; i++) {
				// parteAlta | parteBaixa rebuilds the byte as 0 to 255; a leading '0' is added
				// when the high nibble is zero, so each byte yields two digits, e.g. 0x0A gives
				// "0a", and 20 SHA-1 bytes give 40 characters.
				int parteAlta = ((b[i] >> 4) & 0xf) << 4;
				int parteBaixa = b[i] & 0xf;
				if (parteAlta == 0) {
					assinatura.append('0');
				}
				assinatura.append(Integer.toHexString(parteAlta | parteBaixa));
			}
		} else {
			// The cpfCnpj argument selects the AssinadorNFe instance used to sign.
			assinatura.append(AssinadorNFe.getInstance(cpfCnpj).assinarTexto(buf.toString().getBytes()));
		}
		return assinatura.toString();
	}

	/**
	 * Builds a 20-character line of inscMun (8) and numNfse (12) and always signs it with the
	 * certificate, whatever the provider.
	 */
	public String gerarAssinaturaCancelamento(String cpfCnpj) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append(StringUtils.stringZero(inscMun, 8));
		buf.append(StringUtils.stringZero(numNfse, 12));
		if (buf.length() != 20) {
			throw new Exception("Linha de dados da assinatura de cancelamento da NFS-e " + numNfse
					+ " com tamanho diferente do padrão: " + buf.length() + "\n" + buf.toString());
		}
		StringBuffer assinatura = new StringBuffer();
		assinatura.append(AssinadorNFe.getInstance(cpfCnpj).assinarTexto(buf.toString().getBytes()));
		return assinatura.toString();
	}

}
