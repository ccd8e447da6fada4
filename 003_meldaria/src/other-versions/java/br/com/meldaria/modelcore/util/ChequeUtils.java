package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

import java.util.Arrays;
import java.util.Collection;

public class ChequeUtils {
    
	private static final int NOME_CAMPO_MAX_LEN = 30; 
	
	private ChequeUtils(){
		/* classe utilitária, construtor privado. */
	}
	
	/**
	 * Monta o nome do campo para a integração com cheque, utilizando a descrição
	 * do campo ou seu nome, com os caracteres tratados e convertidos ao formato
	 * requerido pelo sistema.
	 */
	public static String buildChequeFieldName(DynamicVO campoVO) {
		//Define descricao cabecalho
		String descricao = StringUtils.getEmptyAsNull(campoVO.asString("DESCRCAMPO"));
		if (descricao == null) {
			descricao = campoVO.asString("NOMECAMPO");
		}
		StringBuffer nomeBuf = new StringBuffer(512);
		// Define prefixo
		nomeBuf.append(campoVO.asString("NOMETAB").substring(3, 6)
				.toUpperCase()
				+ "_");
		nomeBuf.append(descricao.toUpperCase());
		String nomeCampo = nomeBuf.toString();
		nomeCampo = StringUtils.removePontuacao(nomeCampo);
		// Slash, hyphen, asterisk, plus and parentheses become underscores. Brackets, double
		// quotes, ª and º are dropped.
		nomeCampo = nomeCampo.replaceAll("[/\\-\\*+()]", "_");
		nomeCampo = nomeCampo.replaceAll("[\\[\\]\"ªº]", "");
		nomeBuf.setLength(0);
		nomeBuf.append(nomeCampo);
		// Spaces become underscores and "%" becomes "PRC" before the length cut.
		StringUtils.replaceString(" ", "_", nomeBuf, true);
		StringUtils.replaceString("%", "PRC", nomeBuf, true);                		
		StringUtils.replaceAccentuatedChars(nomeBuf);
		nomeBuf.setLength(NOME_CAMPO_MAX_LEN);
		return nomeBuf.toString().trim();
	}    
	
	public static Collection<DynamicVO> getFieldsCheque() throws Exception{
				
		Collection<String> tabelas = Arrays.asList("VGFFIN","TGFPAR","TSIEMP","TSIBCO","TGFNAT","TSICTA","TGFCTT", "TSIEND", "TSICUS", "TGFVEN", "TGFTOP");
		// Lists the non-calculated fields of the listed tables, excluding field types B and C.
		FinderWrapper finder = new FinderWrapper("Campo", "this.NOMETAB inCollection[0] AND this.CALCULADO = 'N' AND this.TIPCAMPO NOT IN ('B','C')");
		finder.setFinderArguments(new Object[]{tabelas});		
		finder.setMaxResults(-1);
		
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
				
	}

	
}
