package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * Classe auxiliar para o Simples Nacional
 */
public class SimplesNacionalUtils
{
	public interface TipoPartilhaAnexo
	{
		int ANEXO_I = 1;
		int ANEXO_II = 2;
		int ANEXO_III = 3;
		int ANEXO_IV = 4;
		/**
		 * ANEXO_V is 7, not 5. Codes 5 and 6 are the service options that validarTipoPartilhaAnexo
		 * rejects.
		 */
		int ANEXO_V = 7;
		int SERVICOS_ATIV_FISICA_COMPUTACAO_ADM = 5;
		int SERVICOS_ATIV_INTELECTUAL_MEDICIA_ENGENHARIA = 6;
	}
	
	/**
	 * Sobe uma exceção caso exista alguma apuração da receita criada na base e seja informado um dos:<br>
	 * <ul><li>5 - Serviços de Atividades Físicas, Computação, Adm. e Loc. de Imóveis de Terceiros, Outros</li><li>6 - Serviços da Atividade Intelectual como Medicina, Consultorias, Engenharia, Outros.</li></ul>
	 */
	public static void validarTipoPartilhaAnexo(BigDecimal tipoPartilhaAnexo) throws Exception
	{
		// The check applies only once TGFARM holds any row; while the table is empty every value
		// is accepted.
		if (NativeSql.getBigDecimal("COUNT(1)", "TGFARM", null).compareTo(BigDecimal.ZERO) > 0)
		{
			// A null value counts as 0 and passes.
			int tipoPartilhaAnexoAux = BigDecimalUtil.getValueOrZero(tipoPartilhaAnexo).intValue();
			if (tipoPartilhaAnexoAux == SimplesNacionalUtils.TipoPartilhaAnexo.SERVICOS_ATIV_FISICA_COMPUTACAO_ADM
					|| tipoPartilhaAnexoAux == SimplesNacionalUtils.TipoPartilhaAnexo.SERVICOS_ATIV_INTELECTUAL_MEDICIA_ENGENHARIA)
			{
				throw new IllegalArgumentException("Existe registro de Apuração da Receita criado nesta base, portanto as opções \"5 - Serviços de Atividades Físicas, Computação, Adm. e Loc. de Imóveis de Terceiros, Outros\" e \n\"6 - Serviços da Atividade Intelectual como Medicina, Consultorias, Engenharia, Outros\" "
						+ "para o campo \"Tipo de Partilha/Anexo\" deixaram de ser válidas. Escolha algum dos novos anexos.");
			}
		}
	}
}
