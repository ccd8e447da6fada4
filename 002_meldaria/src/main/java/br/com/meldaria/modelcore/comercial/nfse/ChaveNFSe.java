/*
 * Builds and parses a fixed-layout NFS-e key. The key joins the state IBGE code, the company CGC,
 * the literal "98", the series, the note number and a random part. Instances come only from montar
 * or parseChave.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Random;

public class ChaveNFSe {
	
	private String chave;
	private BigDecimal numeroNota;
	private String numeroAleatorio;
	private String serieNota;
	
	public static ChaveNFSe montar(DynamicVO notaVO) {
		
		ChaveNFSe chave = new ChaveNFSe();
		chave.numeroNota = notaVO.asBigDecimal("NUMNOTA");
		chave.serieNota = notaVO.asString("SERIENOTA");
		
		Random rand = new Random(System.currentTimeMillis());
		// nextInt(99999999)+1 ranges from 1 to 99999999, so padding to 9 digits always leaves a
		// leading zero.
		chave.numeroAleatorio = StringUtils.stringZero(Integer.valueOf(rand.nextInt(99999999)+1), 9);
		
		StringBuilder chaveBuilder = new StringBuilder(64);
		chaveBuilder.append(StringUtils.stringZero(notaVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveBuilder.append(notaVO.asString("Empresa.CGC"));
		chaveBuilder.append("98");
		chaveBuilder.append(StringUtils.padr(chave.serieNota, 3, '0'));
		chaveBuilder.append(StringUtils.stringZero(chave.numeroNota, 9));
		chaveBuilder.append(chave.numeroAleatorio);
		
		chave.chave = chaveBuilder.toString();
		
		return chave;
	}
	
	public static ChaveNFSe parseChave(String chave) {
		ChaveNFSe chaveNFe = new ChaveNFSe();
		chaveNFe.chave = chave;
		// These offsets assume a 14-character CGC: 2+14+2 = 18 starts the series, 21 starts the
		// number and 30 starts the random part. A key shorter than 39 characters throws
		// StringIndexOutOfBoundsException.
		chaveNFe.numeroNota = BigDecimalUtil.valueOf(chave.substring(21, 30));
		chaveNFe.numeroAleatorio = chave.substring(30, 39);
		chaveNFe.serieNota = chave.substring(18, 21);
		return chaveNFe;
	}
	
	private ChaveNFSe() {
		super();
	}

	public String getChave() {
		return chave;
	}

	public BigDecimal getNumeroNota() {
		return numeroNota;
	}

	public String getNumeroAleatorio() {
		return numeroAleatorio;
	}

	public String getSerieNota() {
		return serieNota;
	}
	
	@Override
	public String toString() {
		return chave;
	}
	
}
