/*
 * Builds the signature strings for an RPS and for an NFS-e cancellation from the package-visible
 * fields, which nothing in this class sets, so the caller fills them first. gerarAssinaturaRPS
 * joins fixed-width fields whose widths depend on whether the provider is PREFEITURA_SAOPAULO and
 * checks the total length. It then either signs the text through the AssinadorNFe instance
 * obtained for cpfCnpj (São Paulo) or returns the hex form of the given digest.
 * gerarAssinaturaCancelamento joins municipal registration and note number, checks the length and
 * always signs.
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
	
	
	public String gerarAssinaturaRPS(String cpfCnpj, int provedor, MessageDigest sha1Digester) throws Exception{
		StringBuilder buf = new StringBuilder();
		buf.append (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue() ? StringUtils.stringZero(inscMun, 8) : StringUtils.stringZero(inscMun, 11)); 
		buf.append (StringUtils.padr(serieRps, 5)); 
		buf.append (StringUtils.stringZero(numRps,12)); 
		buf.append (nfseUtils.yyyymmddsemtracinho.format(dtRps)); 
		buf.append (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue() ? tributacao : StringUtils.padr(tributacao, 2)); 
		buf.append (situacaoRps); 
		buf.append (issRetido ? "S" : "N");		 
		// The formatted amount has every non-digit removed before padding to 15, so a value
		// formatted as 1234.56 becomes 123456.
		buf.append (StringUtils.stringZero( nfseUtils.decformat2casas.format( vlrLiqServico ).replaceAll("\\D",""), 15)); 
		buf.append (StringUtils.stringZero( nfseUtils.decformat2casas.format( vlrDeducao ).replaceAll("\\D",""), 15));

		// São Paulo strips the dots from the activity code and uses 5 positions; other providers
		// keep the code as is in 10 positions.
		buf.append (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue() ? StringUtils.stringZero(codAtividade.replace(".", ""), 5) : StringUtils.stringZero(codAtividade, 10));
		
		if(provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			if(cpfCnpjTomador == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01901", new Exception("Não é possível gerar assinatura do RPS para prefeitura de São Paulo com CNPJ/CPF nulo."));
			}
			// The document-type flag is 1 when ehCnpj rejects the document and 2 when it accepts
			// it. It exists only in the São Paulo line.
			buf.append(!nfseUtils.ehCnpj(cpfCnpjTomador) ? "1" : "2");
		}
		
		buf.append(StringUtils.stringZero(cpfCnpjTomador, 14));
		
		// With a one-character tributacao and situacaoRps, the São Paulo widths add up to
		// 8+5+12+8+1+1+1+15+15+5+1+14 = 86. The other layout adds up to
		// 11+5+12+8+2+1+1+15+15+10+14 = 94, with no type flag. Any field of another size fails
		// this check.
		if(provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			if(buf.length() != 86)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01902", new Exception("Linha de dados da assinatura do RPS "+numRps+" com tamanho diferente do padrão: "+buf.length()+"\n"+buf.toString()));		
		} else
			if(buf.length() != 94)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01902", new Exception("Linha de dados da assinatura do RPS "+numRps+" com tamanho diferente do padrão: "+buf.length()+"\n"+buf.toString()));
		
		StringBuffer assinatura = new StringBuffer();

		if (provedor == ProvedoresNFSe.PREFEITURA_SAOPAULO.getValue()) {
			assinatura.append(AssinadorNFe.getInstance(cpfCnpj).assinarTexto(buf.toString().getBytes()));
		} else {
			byte b[] = sha1Digester.digest(buf.toString().getBytes());
			// parteAlta | parteBaixa rebuilds the byte as 0 to 255. When the high nibble is zero
			// the value has a single hex digit, so a 0 is prepended: byte 0x0A gives 0a and byte
			// -1 gives ff.
			for (int i = 0; i < b.length; i++) {
				int parteAlta = ((b[i] >> 4) & 0xf) << 4;
				int parteBaixa = b[i] & 0xf;
				if (parteAlta == 0)
					assinatura.append('0');
				assinatura.append(Integer.toHexString(parteAlta | parteBaixa));
			}
		}
		
		return assinatura.toString();
	}
	
	public String gerarAssinaturaCancelamento(String cpfCnpj) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append (StringUtils.stringZero(inscMun, 8));
		buf.append (StringUtils.stringZero(numNfse, 12));
		
		// Expected length is 8 + 12 = 20.
		if(buf.length() != 20)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01903", new Exception("Linha de dados da assinatura de cancelamento da NFS-e "+numNfse+" com tamanho diferente do padrão: "+buf.length()+"\n"+buf.toString()));

		StringBuffer assinatura = new StringBuffer();
		assinatura.append(AssinadorNFe.getInstance(cpfCnpj).assinarTexto(buf.toString().getBytes()));
		return assinatura.toString();
	}
}
