/*
 * Builds the signature texts for an RPS and for an NFS-e cancellation from package-visible fields
 * that a caller fills in before calling. gerarAssinaturaRPS lays the fields out at fixed widths
 * and checks the total length. For the São Paulo provider it then signs the line with
 * AssinadorNFe; for any other provider it returns the line's SHA-1 digest as lowercase hex.
 * gerarAssinaturaCancelamento signs an 8+12 character line through AssinadorNFe.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.enuns.ProvedoresNFSe;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	
	public String gerarAssinaturaRPS(String cpfCnpj, int provedor, MessageDigest sha1Digester) throws Exception {
		StringBuilder buf = new StringBuilder();
		// São Paulo takes an 8-digit municipal registration and other providers take 11. Several
		// later fields also differ by provider, so both layouts must stay in step with the length
		// checks below.
		buf.append(provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue() ? StringUtils.stringZero(inscMun, 8) : StringUtils.stringZero(inscMun, 11));
		buf.append(StringUtils.padr(serieRps, 5));
		buf.append(StringUtils.stringZero(numRps, 12));
		buf.append(nfseUtils.yyyymmddsemtracinho.format(dtRps));
		buf.append(provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue() ? tributacao : StringUtils.padr(tributacao, 2));
		buf.append(situacaoRps);
		buf.append((issRetido) ? "S" : "N");
		// Stripping non-digits turns the two-decimal text into whole cents. If 10.5 is formatted
		// as 10,50, it becomes 1050, which is then zero-padded to 15.
		buf.append(StringUtils.stringZero(nfseUtils.decformat2casas.format(vlrLiqServico).replaceAll("\\D", ""), 15));
		buf.append(StringUtils.stringZero(nfseUtils.decformat2casas.format(vlrDeducao).replaceAll("\\D", ""), 15));
		buf.append(provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue() ? StringUtils.stringZero(codAtividade.replace(".", ""), 5) : StringUtils.stringZero(codAtividade, 10));
		// Para São Paulo, indica se o tomador é CPF (1) ou CNPJ (2)
		if (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			if (cpfCnpjTomador == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01901", new Exception("Não é possível gerar assinatura do RPS para prefeitura de São Paulo com CNPJ/CPF nulo."));
			}
			buf.append((nfseUtils.ehCnpj(cpfCnpjTomador)) ? "2" : "1");
		}
		buf.append(StringUtils.stringZero(cpfCnpjTomador, 14));
		// Verifica tamanho da string base para computação da assinatura
		if (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			// The São Paulo widths are 8+5+12+8+1+1+1+15+15+5+1+14 = 86, so tributacao and
			// situacaoRps must each be one character here. Other providers sum to
			// 11+5+12+8+2+1+1+15+15+10+14 = 94.
			if (buf.length() != 86) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01902", new Exception("Linha de dados da assinatura do RPS " + numRps + " com tamanho diferente do padrão: " + buf.length() + "\n" + buf.toString()));
			}
		}
		else {
			if (buf.length() != 94) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01902", new Exception("Linha de dados da assinatura do RPS " + numRps + " com tamanho diferente do padrão: " + buf.length() + "\n" + buf.toString()));
			}
		}

		StringBuffer assinatura = new StringBuffer();
		if (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			assinatura.append(AssinadorNFe.getInstance(cpfCnpj).assinarTexto(buf.toString().getBytes()));
		} else {
			// Gera hash da linha de forma não encriptada com SHA1
			System.out.println("NFSe:"+numRps+" - Assinatura:"+buf.toString());
			byte[] b = sha1Digester.digest(buf.toString().getBytes());
			// Each byte is written as two hex digits, and masking the nibbles gives its unsigned
			// value. For example, byte -1 gives 240|15 = 255, written as "ff". A zero high nibble
			// gets a leading '0', so 0x0A becomes "0a".
			for (int i = 0; i < b.length; i++) {
				int parteAlta = ((b[i] >> 4) & 0xf) << 4;
				int parteBaixa = b[i] & 0xf;

				if (parteAlta == 0) {
					assinatura.append('0');
				}
				assinatura.append(Integer.toHexString(parteAlta | parteBaixa));
			}

		}

		return assinatura.toString();
	}

	public String gerarAssinaturaCancelamento(String cpfCnpj) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append(StringUtils.stringZero(inscMun, 8));
		buf.append(StringUtils.stringZero(numNfse, 12));
		// Verifica tamanho da string base para computação da assinatura
		if (buf.length() != 20) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01903", new Exception("Linha de dados da assinatura de cancelamento da NFS-e " + numNfse + " com tamanho diferente do padrão: " + buf.length() + "\n" + buf.toString()));
		}

		StringBuffer assinatura = new StringBuffer();
		assinatura.append(AssinadorNFe.getInstance(cpfCnpj).assinarTexto(buf.toString().getBytes()));
		return assinatura.toString();
	}
}
