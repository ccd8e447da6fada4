package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper
{

	/**
	 * Blank strings of fixed width. They keep columns aligned when a field has no value in the
	 * fixed-width print layout.
	 */
	private static final String VAZIO_02 = StringUtils.padr("",2);
	private static final String VAZIO_20 = StringUtils.padr("",20);
	private static final String VAZIO_14 = StringUtils.padr("",14);
	private static final String VAZIO_16 = StringUtils.padr("",16);
	private static final String VAZIO_15 = StringUtils.padr("",15);
	private static final String VAZIO_36 = StringUtils.padr("",36);
	private static final String VAZIO_40 = StringUtils.padr("",40);

	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	private StringBuffer tgfser;
	private StringBuffer tgfite;
	private StringBuffer tgfmp;

	
	private int tamDescricaoCidade = 0;
	
	private BigDecimal gruQtdNeg;
	private BigDecimal gruQtdEnt;
	private BigDecimal gruVlrTot;
	private BigDecimal gruVlrTotMenosDesc;
	private BigDecimal gruVlrLiq;
	private BigDecimal gruVlrIPI;
	private BigDecimal gruQtdItensAgrup;
	private Map<String, Object> infoRodapeGrupo;

	/**
	 * Armazena informações do total do item.
	 * 
	 */
	private class TotalItem
	{
		BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
		BigDecimal liqser         = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesbru         = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesliq         = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subliq         = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subtot         = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totSub         = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totcus         = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totser         = BigDecimalUtil.ZERO_VALUE;
		boolean temIse            = false;
		boolean temRed            = false;
	};

	/**
	 * Armazena informações da aliquota do item.
	 * 
	 */
	private static class Aliquota
	{
		BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
		BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal vlrICMS  = BigDecimalUtil.ZERO_VALUE;
		boolean temSubst    = false;
	};

	/**
	 * The key takes the form "nunota_sequencia_AFTER" or "_BEFORE", for example nunota 123 with
	 * sequencia 2 gives "123_2_BEFORE". A missing map entry turns into the text "null" through
	 * String.valueOf.
	 */
	private String buildChaveItemGrupo(Map<String, Object> linhaItem, boolean after){
		StringBuffer chaveItem = new StringBuffer();
		chaveItem.append(String.valueOf(linhaItem.get("nunota")).trim()).append("_")
				 .append(String.valueOf(linhaItem.get("sequencia")).trim());
		
		if (after) {
			chaveItem.append("_AFTER");
		}
		else {
			chaveItem.append("_BEFORE");
		}
		
		return chaveItem.toString().trim();
	}
	
	/**
	 * The group totals are copied into the line first and only then reset to zero, so the next
	 * group starts its sums fresh. Swapping these steps would print zeros. "gqtd" deliberately
	 * repeats the negotiated quantity.
	 */
	private void addVariaveisRodapeGrupo(String chaveItem, Map<String, Object> linhaItem) {
		infoRodapeGrupo.put(chaveItem.toString(), Boolean.TRUE);
		
		linhaItem.put("gqtdneg",   gruQtdNeg);
		linhaItem.put("gqtdent",   gruQtdEnt);
		linhaItem.put("gqtd",      gruQtdNeg);
		linhaItem.put("gvlrtot",   gruVlrTot);
		linhaItem.put("gvlrtotdesc", gruVlrTotMenosDesc);
		linhaItem.put("gvlrliq",   gruVlrLiq);
		linhaItem.put("gvlripi",   gruVlrIPI);
		linhaItem.put("gcontad",   gruQtdItensAgrup);
		
		gruQtdNeg   = BigDecimal.ZERO;
		gruQtdEnt   = BigDecimal.ZERO;
		gruVlrTot   = BigDecimal.ZERO;
		gruVlrTotMenosDesc = BigDecimal.ZERO;
		gruVlrLiq       = BigDecimal.ZERO;
		gruVlrIPI       = BigDecimal.ZERO;
		gruQtdItensAgrup  = BigDecimal.ZERO;
	}
	
	/**
	 * JDBC column indexes start at 1, hence j + 1. The label must match exactly, including case.
	 */
	private boolean findColum(ResultSet rset, String nomeColuna) throws Exception
	{
		int numColumns = rset.getMetaData().getColumnCount();
		for (int j = 0; j < numColumns; j++)
		{
			String coluna = rset.getMetaData().getColumnLabel(j + 1);
			if (coluna.equals(nomeColuna))
			{
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Recupera e modifica os dados recuperados nos select de matéria prima, antes de utilizar nos place holders.
	 */
	private void variaveisItemMateriaPrima(TotalItem totalItem,	Aliquota[] aliquotaItem) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(clearPlaceHolders(tgfmp)); // Obtém o resultado da consulta para construir o relatório.
			// The result set is read inside the try, before the finally block closes the session
			// it belongs to.
			variaveisItem(rset,"MP", totalItem, aliquotaItem);
		}
		finally
		{
			if (jdbc != null)
				jdbc.closeSession();
		}
	}
	
	/**
	 * Edits the given buffer in place as well as returning its text. After the first call the
	 * placeholders are gone from that buffer for good.
	 */
	private String clearPlaceHolders(StringBuffer sBuf) {
		StringUtils.replaceString("${campos.novos.selecao}", "", sBuf, true);
		StringUtils.replaceString("${campos.ordem.selecao}", "", sBuf, true);
		StringUtils.replaceString("${campos.grupo}", "", sBuf, true);
		StringUtils.replaceString("${campos.ordem}", "", sBuf, true);
		
		StringUtils.replaceString("${campo.usoprod.mp}", "", sBuf, true);
		StringUtils.replaceString("${campo.usoprod.kit}", "", sBuf, true);
		
		StringUtils.replaceString("${itens.filtro.personalizado}", "", sBuf, true);
		
		return sBuf.toString();
	}
	
	/**
	 * Recupera e modifica os dados recuperados nos select de serviços, antes de utilizar nos place holders.
	 */
	private void variaveisItemServico(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(clearPlaceHolders(tgfser)); // Obtém o resultado da consulta para construir o relatório.
			// The result set is read here, while the session is still open.
			variaveisItem(rset, "SERVICOS", totalItem, aliquotaItem);
		}
		finally
		{
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	/**
	 * Recupera e modifica os dados recuperados nos select de itens, antes de utilizar nos place holders.
	 */
	private void variaveisItens(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			
			// clearPlaceHolders blanks any ${itens.filtro.personalizado} still in the buffer, so
			// the custom filter must be set up before it runs.
			appendFiltroPersonalizado(tgfite); //Configura o filtro para o select caso necessário.
			String sqlTgfite = clearPlaceHolders(tgfite);
			
			ResultSet rset = sql.executeQuery(sqlTgfite); // Obtém o resultado da consulta para construir o relatório.
			variaveisItem(rset, "ITENS", totalItem, aliquotaItem);
		}
		finally
		{
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	
	private void variaveisLocais(Map<String, Object> campoItem, ResultSet rsItem) throws Exception
	{
		// The test is true for TIPMOV "T", and also for an empty TIPMOV, since indexOf("") returns
		// 0.
		if ("T".indexOf(cabVO.asString("TIPMOV")) > -1)
		{
			campoItem.put("vldc01", StringUtils.padl(rsItem.getBigDecimal("CODLOCALORIG"), 3));			
			// Local code 0 has no LocalFinanceiro row to look up, so the description is left as 36
			// blanks.
			if (rsItem.getBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) == 0)
			{
				campoItem.put("vldd01", VAZIO_36);
			}
			else
			{
				DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")) });
				campoItem.put("vldd01", StringUtils.padr(localFinanceiroVo.asString("DESCRLOCAL"), 36));
			}
		}
		else
		{
			campoItem.put("vldc01", "000");
			campoItem.put("vldd01", VAZIO_36);
		}
	}
	
	/**
	 * An empty code returns before anything is put, so no "CFI" key is written for that item. Each
	 * letter A to F found is blanked out and recorded as the class. When several letters appear,
	 * the last one checked wins, so "12A34F" ends up under "CFIF". With no letter, the key is
	 * plain "CFI".
	 */
	private void variaveisNCM(Map<String, Object> campoItem, String codFisIpi)
	{
		if ("".equals(codFisIpi))
		{
			return;
		}
		
		StringBuffer bufNcm = new StringBuffer(codFisIpi);
		String classe = "";
		
		if (bufNcm.toString().indexOf("A") >-1)
		{
			StringUtils.replaceString("A"," ", bufNcm, true);
			classe = "A";
		}
		if (bufNcm.toString().indexOf("B") >-1)
		{
			StringUtils.replaceString("B"," ", bufNcm, true);
			classe = "B";
		}
		if (bufNcm.toString().indexOf("C") >-1)
		{
			StringUtils.replaceString("C"," ", bufNcm, true);
			classe = "C";
		}
		if (bufNcm.toString().indexOf("D") >-1)
		{
			StringUtils.replaceString("D"," ", bufNcm, true);
			classe = "D";
		}
		if (bufNcm.toString().indexOf("E") >-1	)
		{
			StringUtils.replaceString("E"," ", bufNcm, true);
			classe = "E";
		}
		if (bufNcm.toString().indexOf("F") >-1)
		{
			StringUtils.replaceString("F"," ", bufNcm, true);
			classe = "F";
		}
		// A code made only of class letters leaves nothing to mask, so the key gets 15 blanks
		// instead.
		if (bufNcm.toString().trim().equals(""))
		{
			campoItem.put("CFI" + classe, VAZIO_15);
		}
		else
		{
			// The mask is applied to the trimmed remainder, so any blanks left where letters were
			// removed at either end are dropped first.
			String classeIpi = MGEUtils.applyMask(BuilderHierarqUtil
					.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), bufNcm
					.toString().trim());
			campoItem.put("CFI" + classe, classeIpi);
		}
	}

	/**
	 * Método responsável pela inserção da variáveis, obsis e obsre.
	 */
	private void variaveisObsIsentoReducao(TotalItem totalItem) throws Exception
	{
		DynamicVO observacaoNotaVO;
		
		BigDecimal codObsIse = (BigDecimal) MGECoreParameter.getParameter("obs.padrao.isento.icms");
		BigDecimal codObsRed = (BigDecimal) MGECoreParameter.getParameter("obs.padrao.reducao.icms");
		
		// The observation is added only when an item needs it and the parameter is configured.
		// Otherwise the variable is cleared.
		if(totalItem.temIse && codObsIse != null)
		{
			observacaoNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",new Object[] { codObsIse });
			addObservacao(observacaoNotaVO.asString("OBSERVACAO"), "obsis");
		}
		else
			clearObservacao("obsis");
		
		if(totalItem.temRed && codObsRed != null)
		{
			observacaoNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",new Object[] { codObsRed });
			addObservacao(observacaoNotaVO.asString("OBSERVACAO"), "obsre");
		}
		else
			clearObservacao("obsre");

	}
	
	private void variaveisObservArmazem()
	{
	}
	
	/**
	 * Método responsável pela inserção das observações do cabeçalho da nota.
	 * @throws Exception 
	 */
	private void variaveisObservCabecalhoNota() throws Exception
	{
			// The standard observation is used only when a code is set and the related text
			// exists.
			if(cabVO.asInt("CODOBSPADRAO") != 0 && cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO") != null)
				addObservacao(cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO"), "obser");
			else 
				clearObservacao("obser");
			
			if(cabVO.asString("OBSERVACAO") != null)
				addObservacao(cabVO.asString("OBSERVACAO"), "obsno");
			else
				clearObservacao("obsno");
	}
	
	private void variaveisObservItemNota() throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			// DISTINCT keeps an observation that several items share from being added more than
			// once.
			buf.append(" SELECT DISTINCT ITE.CODOBSPADRAO, OBS.OBSERVACAO");
			buf.append(" FROM TGFITE ITE, TGFOBS OBS");	
			buf.append(" WHERE ITE.CODOBSPADRAO=OBS.CODOBSPADRAO AND ITE.NUNOTA = :NUNOTA");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf); // Obtém o resultado da consulta para construir o relatório.
			StringBuffer obsIte = new StringBuffer();
			while (rset.next())
			{
				// Observations are joined with no separator. Code 0 or a null text is skipped.
				if(rset.getInt("CODOBSPADRAO") != 0 && rset.getString("OBSERVACAO") != null)
					obsIte.append(rset.getString("OBSERVACAO"));
			}
			// With no item observations the variable is cleared, so it is always either filled or
			// cleared for this note.
			if(obsIte.length() > 0)
				addObservacao(obsIte.toString(), "obsit");
			else
				clearObservacao("obsit");
		}
		finally
		{
			if (jdbc != null)
				jdbc.closeSession();
		}
	}


	/**
	 * Método responsável pela inserção das variáveis de observações.
	 * @throws Exception 
	 */
	private void variaveisObservacoes() throws Exception
	{
		// Cabeçalho da nota
		variaveisObservCabecalhoNota();

		// Observações dos itens
		variaveisObservItemNota();

		// Observação dos armazéns
		variaveisObservArmazem();
	}

	/**
	 * Método responsável pela inserção do parceiro destinatário logo abaixo dos
	 * itens.
	 */
	private void variaveisParcDestinatario() throws Exception
	{
		// quando não houver parceiro destinatário, preenche as variáveis com vazio.
		if (cabVO.asInt("CODPARCDEST") == 0)
		{
			// Each blank matches the width of the filled-in value in the else branch. A 7-digit
			// code, a formatted CNPJ/CPF of 18 characters and a formatted CEP of 9 characters,
			// "00000-000", keep the layout fixed.
			env.putVariable("coddes", StringUtils.padr("", 7));
			env.putVariable("destin", VAZIO_40);
			env.putVariable("razdes", VAZIO_40);
			env.putVariable("cgcdes", StringUtils.padr("", 18));
			env.putVariable("insdes", VAZIO_16);
			env.putVariable("teldes", VAZIO_14);
			env.putVariable("enddes", VAZIO_20);
			env.putVariable("mundes", VAZIO_20);
			env.putVariable("estdest",VAZIO_02);
			env.putVariable("baides", VAZIO_20);
			env.putVariable("cepdes", StringUtils.padr("", 9));
			env.putVariable("endedes", VAZIO_20);
			env.putVariable("munedes", VAZIO_20);
			env.putVariable("estedest",VAZIO_02);
			env.putVariable("baiedes", VAZIO_20);
			env.putVariable("cepedes", StringUtils.padr("", 9));
		}
		else
		{
			// The "#######" format gives the 7-character width that the blank case mirrors.
			String codParcDest = new StringFormat().format(String.valueOf(cabVO.asInt("CODPARCDEST")),"#######");
			env.putVariable("coddes", codParcDest);
			env.putVariable("destin",StringUtils.padr(cabVO.asString("ParceiroDestino.NOMEPARC"), 40));
			env.putVariable("razdes",StringUtils.padr(cabVO.asString("ParceiroDestino.RAZAOSOCIAL"),40));
			env.putVariable("cgcdes",StringUtils.formataCgcCpf(cabVO.asString("ParceiroDestino.CGC_CPF")));
			env.putVariable("insdes",StringUtils.padr(cabVO.asString("ParceiroDestino.IDENTINSCESTAD"), 16));
			env.putVariable("teldes",StringUtils.formataTelefone(cabVO.asString("ParceiroDestino.TELEFONE")));
			env.putVariable("enddes",
							formataEndereco(cabVO.asString("ParceiroDestino.Endereco.TIPO"),
											cabVO.asString("ParceiroDestino.Endereco.NOMEEND"),
											cabVO.asString("ParceiroDestino.NUMEND"),
											cabVO.asString("ParceiroDestino.COMPLEMENTO")));
			env.putVariable("mundes",StringUtils.padr(cabVO.asString("ParceiroDestino.Cidade.NOMECID"),tamDescricaoCidade));
			env.putVariable("estdest",StringUtils.padr(cabVO.asString("ParceiroDestino.Cidade.UnidadeFederativa.UF"), 2));
			env.putVariable("baides",StringUtils.padr(cabVO.asString("ParceiroDestino.Bairro.NOMEBAI"), 20));
			env.putVariable("cepdes",StringUtils.formataCep(cabVO.asString("ParceiroDestino.CEP")));
			env.putVariable("endedes",
							formataEndereco(cabVO.asString("ParceiroDestino.ComplementoParc.Endereco.TIPO"),
											cabVO.asString("ParceiroDestino.ComplementoParc.Endereco.NOMEEND"),
											cabVO.asString("ParceiroDestino.ComplementoParc.NUMENTREGA"),
											cabVO.asString("ParceiroDestino.ComplementoParc.COMPLENTREGA")));
			env.putVariable("munedes",StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Cidade.NOMECID"),tamDescricaoCidade));
			env.putVariable("estedest",StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Cidade.UnidadeFederativa.UF"), 2));
			env.putVariable("baiedes",StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Bairro.NOMEBAI"),20));
			env.putVariable("cepedes",StringUtils.formataCep(cabVO.asString("ParceiroDestino.ComplementoParc.CEPENTREGA")));
		}
	}
}
