package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the query that sums item values for one note, grouped by the significant fields
 * configured for a goal.
 */
public class Metas {
	/**
	 * Holds field lists per configuration, goal type and commercial flag, so repeated calls skip
	 * rebuilding them.
	 */
	private final CacheCampos cacheCampos = new CacheCampos();
	/**
	 * Nome do campo substituto e o grau de substituição.
	 */
	public static class CampoSubstituto {
		private String nome;

		private int grau;

		private CampoSubstituto(String nomeSubstituto, int grauSubstituicao)
		{
			this.nome = nomeSubstituto;
			this.grau = grauSubstituicao;
		}
	}

	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg,
				String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			// Prefixes the table alias, so "ITE" with "CODEXEC AS CODVEND" yields "ITE.CODEXEC AS
			// CODVEND", the literal matched in getQueReal.
			this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
			// The configuration column named nomeCfg holds the field's position; a null value
			// becomes 0, which drops the field later.
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();

		}
	}

	@SuppressWarnings("unchecked")
	private NativeSql getQueReal(DynamicVO cfgMetaVO,
			final List<CampoSignificativo> camposSignificativos, int tipo,
			boolean isPendente, boolean possuiRateio, JdbcWrapper jdbc) throws Exception {

		NativeSql queReal = new NativeSql(jdbc);
		StringBuffer whereBuff = new StringBuffer();

		String[] groupBySignificativos = new String[camposSignificativos.size()];
		for (int i = 0; i < camposSignificativos.size(); i++)
		{
			CampoSignificativo campo = camposSignificativos.get(i);
			// A column alias cannot go in GROUP BY, so these two expressions are grouped without
			// their "AS" part.
			if("ITE.CODEXEC AS CODVEND".equals(campo.sql)){
				groupBySignificativos[i] = "ITE.CODEXEC";
			}
			else if("TGFVEN.CODGER, VEX.CODGER AS GEREXEC".equals(campo.sql))
				groupBySignificativos[i] = "TGFVEN.CODGER, VEX.CODGER";
			else{
				groupBySignificativos[i] = campo.sql;
			}
		}

		Map<String, CampoSubstituto> camposSubstitutos = carregaCamposSubstitutos(cfgMetaVO.asBigDecimal("CODMETA"));

		// Indexa os campos significativos pelo nome da configuração para aplicar os substitutos
		Map<?,?> camposSignificativosByNome = ReflectUtils.buildMapFromCollection(camposSignificativos, new ReflectUtils.KeyBuilder(){

			public Object build(Object item) {
				return ((CampoSignificativo)item).nomeCfg;
			}
			
		});
		
		boolean substituiuRegiao = false;
		String campoSubsCodCenCus = null;
		String campoSubsProjeto = null;
		String campoSubsNatureza = null;

		for (String campoSubst : camposSubstitutos.keySet())
		{
			// A substitute applies only when its key names a field kept in this list; empty keys
			// are ignored.
			if(StringUtils.isNotEmpty(campoSubst) && camposSignificativosByNome.containsKey(campoSubst))
			{
				CampoSignificativo campoSignificativo = (CampoSignificativo)camposSignificativosByNome.get(campoSubst);
				CampoSubstituto campoSubstituto = camposSubstitutos.get(campoSubst);
				
				// Guarda os substitutos de centro de resultado, projeto e natureza para usar no order by
				if("CODCENCUS".equals(campoSignificativo.nome)&& com.meldaria.util.StringUtils.getEmptyAsNull(campoSubstituto.nome)!=null)
					campoSubsCodCenCus = campoSubstituto.nome;
				if("CODPROJ".equals(campoSignificativo.nome) && com.meldaria.util.StringUtils.getEmptyAsNull(campoSubstituto.nome)!=null)
					campoSubsProjeto = campoSubstituto.nome;
				if("CODNAT".equals(campoSignificativo.nome) && com.meldaria.util.StringUtils.getEmptyAsNull(campoSubstituto.nome)!=null)
					campoSubsNatureza = campoSubstituto.nome;
				
				int posCampo = campoSignificativo.posicao;
				// The substitute expression keeps the original column name through the alias,
				// while GROUP BY gets the bare expression.
				campoSignificativo.sql = campoSubstituto.nome + " AS " + campoSignificativo.nome;		
				// posicao indexes groupBySignificativos; this holds only because
				// carregarCamposSignificativos renumbers positions to 0..n-1.
				groupBySignificativos[posCampo] = campoSubstituto.nome;				
				// A substitute that reads TSIREG needs PAR and TSIREG joined, which happens
				// further down.
				if(campoSignificativo.sql.indexOf("TSIREG.")  > -1)
				{
					substituiuRegiao = true;
				}
			}
		}

		StringBuffer buffGroupBy = new StringBuffer();
		StringBuffer buffOrderBy = new StringBuffer();
		// tipo 0 groups by item sequence and usage flag, tipo 1 by usage flag only, any other
		// value by note number.
		if (tipo == 0)
		{
			queReal.appendSql("SELECT ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");
			
			buffGroupBy.append(" GROUP BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
			buffOrderBy.append(" ORDER BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
		}
		else if (tipo == 1)
		{	
			queReal.appendSql("SELECT CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");
			buffGroupBy.append(" GROUP BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
			buffOrderBy.append(" ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
		}
		else
		{	
			queReal.appendSql("SELECT ITE.NUNOTA");
			
			buffGroupBy.append(" GROUP BY ITE.NUNOTA");
			buffOrderBy.append(" ORDER BY ITE.NUNOTA");
		}
		
		// Ordena também por projeto, centro de resultado e natureza quando configurados
		if(cfgMetaVO.asLong("PROJETO") != 0L)
		{
			if(com.meldaria.util.StringUtils.getEmptyAsNull(campoSubsProjeto)!=null)
			{
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsProjeto);
			}
			else
				buffOrderBy.append(", TGFCAB.CODPROJ");
		}
		
		if(cfgMetaVO.asLong("CENTRORESULTADO") != 0L){
			if(com.meldaria.util.StringUtils.getEmptyAsNull(campoSubsCodCenCus)!=null)
			{
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsCodCenCus);
			}
			else
				buffOrderBy.append(", TGFCAB.CODCENCUS");
		}
		if(cfgMetaVO.asLong("NATUREZA") != 0L)
		{
			if(com.meldaria.util.StringUtils.getEmptyAsNull(campoSubsNatureza)!=null)
			{
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsNatureza);
			}
			else
				buffOrderBy.append(", TGFCAB.CODNAT");
		}


		for (CampoSignificativo campo : camposSignificativos)
		{
			queReal.appendSql(", ").appendSql(campo.sql);
		}

		String strData = null;
		if ("L".equals(cfgMetaVO.asString("TIPODATA")))
		{
			strData = "TGFCAB.DTMOV";
		}
		else if ("E".equals(cfgMetaVO.asString("TIPODATA")))
		{
			strData = "TGFCAB.DTENTSAI";
		}
		else
		{
			strData = "TGFCAB.DTNEG";
		}

		String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc.getDialect() == 0);

		// TIPODATA "10" selects the :DATINI parameter as the date and matches goal items through
		// TGMTME and TGMCFGI; their FIN. references are rewritten to TGFCAB. at the end.
		if ("10".equals(cfgMetaVO.asString("TIPODATA")))
		{
			queReal.appendSql(", CAST(:DATINI AS DATETIME) as Data");
			whereBuff.append(" AND TGFCAB.CODTIPOPER = TME.CODTIPOPER");
			whereBuff.append(" AND MI.CODMETA = TME.CODMETA");
			whereBuff.append(" AND MI.CODEMP IN (0, FIN.CODEMP)");
			whereBuff.append(" AND MI.CODPARC IN (0, FIN.CODPARC)");
			whereBuff.append(" AND (MI.CODCENCUS = 0 OR FIN.CODCENCUS BETWEEN MI.CODCENCUS AND MI.CODCENCUSFIM)");
			whereBuff.append(" AND MI.CODPROJ IN (0, FIN.CODPROJ)");
		}
		else
		{
			queReal.appendSql(", ").appendSql(strPeriodo).appendSql(" AS DATA");
		}

		// Apportionment applies only when the goal is split by nature, result center or project;
		// for example, an item worth 200 with PERCRATEIO 25 adds 50.
		boolean isComRateio = possuiRateio && (cfgMetaVO.asLong("NATUREZA") != 0L || cfgMetaVO.asLong("CENTRORESULTADO") != 0L || cfgMetaVO.asLong("PROJETO") != 0L);
		if (isComRateio)
		{			
			queReal.appendSql(", SUM((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * RAT.PERCRATEIO / 100) AS VALOR");
		}
		else
		{
			queReal.appendSql(", SUM(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) AS VALOR");
		}
		queReal.appendSql(" FROM TGFCAB, TGFITE ITE");
		
		if ("10".equals(cfgMetaVO.asString("TIPODATA")))
		{
			queReal.appendSql(", TGMTME TME ");
			queReal.appendSql(", TGMCFGI MI ");
		}
		
		if (substituiuRegiao)
		{
			queReal.appendSql(", TGFPAR PAR ");
			queReal.appendSql(", TSIREG ");
			whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
			whereBuff.append(" AND PAR.CODREG = TSIREG.CODREG");
		}
		else if (cfgMetaVO.asLong("REGIAO") != 0L || cfgMetaVO.asLong("CIDADE") != 0L || cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0 || cfgMetaVO.asLong("PERFIL") != 0L)
		{
			queReal.appendSql(", TGFPAR PAR");
			whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
		}

		// PAIS also joins CID, since UFS is reached through CID.UF.
		if (cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0)
		{
			queReal.appendSql(", TSICID CID");
			whereBuff.append(" AND PAR.CODCID = CID.CODCID");
		}
		if (cfgMetaVO.asInt("PAIS") != 0)
		{
			queReal.appendSql(", TSIUFS UFS");
			whereBuff.append(" AND CID.UF = UFS.CODUF");
		}

		// indexOf is true for any substring of "L-M", including "L" and "M".
		if (cfgMetaVO.asLong("CODGER") != 0L || "L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)
		{
			queReal.appendSql(", TGFVEN");
			
			// With both item vendor and executor set, a second TGFVEN alias VEX supplies the
			// executor's manager selected as GEREXEC.
			if (cfgMetaVO.asInt("VENDITEM") != 0 && cfgMetaVO.asInt("EXECUTANTE") != 0){
				queReal.appendSql(", TGFVEN VEX");
				whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
				whereBuff.append(" AND ITE.CODEXEC = VEX.CODVEND");
			}
			else if (cfgMetaVO.asInt("VENDITEM") != 0)
				whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
			else if (cfgMetaVO.asInt("EXECUTANTE") != 0)
				whereBuff.append(" AND ITE.CODEXEC = TGFVEN.CODVEND");
			else
				whereBuff.append(" AND TGFCAB.CODVEND = TGFVEN.CODVEND");
		}

		if (cfgMetaVO.asInt("GRUPO") != 0 || cfgMetaVO.asInt("MARCA") != 0)
		{
			queReal.appendSql(", TGFPRO PRO");
			whereBuff.append(" AND ITE.CODPROD = PRO.CODPROD");
		}

		if (isComRateio)
		{
			queReal.appendSql(", TGFRAT RAT");
		}

		// The query is bound to a single note through the :NUNOTA parameter.
		queReal.appendSql(" WHERE TGFCAB.NUNOTA = :NUNOTA");
		queReal.appendSql(" AND TGFCAB.NUNOTA = ITE.NUNOTA");

		if("N".equals(cfgMetaVO.asString("INCCOMP")))
			queReal.appendSql(" AND ITE.USOPROD <> 'D'");

		if (isComRateio)
		{
			queReal.appendSql(" AND RAT.ORIGEM = 'E'");
			queReal.appendSql(" AND TGFCAB.NUNOTA = RAT.NUFIN");
		}
		if (isPendente)
		{
			queReal.appendSql(" AND ITE.PENDENTE = 'S'");
		}
		
		// Ignora itens sem quantidade ou valor e itens já totalmente entregues
		
		queReal.appendSql(" AND ITE.QTDNEG > 0");
		queReal.appendSql(" AND ITE.VLRTOT > 0");
		
		// Only items with quantity still to deliver are counted.
		queReal.appendSql(" AND ITE.QTDNEG > ITE.QTDENTREGUE ");

		queReal.appendSql(whereBuff.toString());
		queReal.appendSql(buffGroupBy.toString());
		// Every significant select column must also appear in GROUP BY, in the same order as the
		// select list.
		for (String campo : groupBySignificativos)
		{
			queReal.appendSql(", ").appendSql(campo);
		}
		queReal.appendSql(", ").appendSql(strPeriodo);
		queReal.appendSql(buffOrderBy.toString());
		queReal.appendSql(", ").appendSql(strPeriodo);

		// Runs before the apportionment rewrite, so FIN.CODNAT becomes TGFCAB.CODNAT and then
		// RAT.CODNAT.
		StringUtils.replaceString("FIN.", "TGFCAB.", queReal.getSqlBuf()	, true);
		
		if(isComRateio)
		{
			StringUtils.replaceString("TGFCAB.CODNAT", "RAT.CODNAT", queReal.getSqlBuf(), true);
			StringUtils.replaceString("TGFCAB.CODCENCUS", "RAT.CODCENCUS", queReal.getSqlBuf(), true);
			StringUtils.replaceString("TGFCAB.CODPROJ", "RAT.CODPROJ", queReal.getSqlBuf(), true);			
		}
		
		return queReal;
	}
	
	public List<CampoSignificativo> carregarCamposSignificativos(
			DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
		
		// A cached list is returned as is, already filtered, sorted and renumbered.
		List<CampoSignificativo> camposSignificativos = cacheCampos.getCamposSignificativos(cfgMetaVO, tipMeta, isComercial);
		if(camposSignificativos != null) return camposSignificativos;

		camposSignificativos = new ArrayList<CampoSignificativo>();
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "REGIAO", "PAR", "CODREG"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CIDADE", "PAR", "CODCID"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "UF", "CID", "UF"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PAIS", "UFS", "CODPAIS"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PERFIL", "PAR", "CODTIPPARC"));

		if (!isComercial)
		{
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "FIN", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "FIN", "CODPARC"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
		}
		else
		{
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CENTRORESULTADO", "TGFCAB", "CODCENCUS"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "NATUREZA", "FIN", "CODNAT"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PROJETO", "TGFCAB", "CODPROJ"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "TGFCAB", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "TGFCAB", "CODPARC"));

			if ("C".equals(tipMeta))
			{
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "ITE", "CODEMP"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CONTROLE", "ITE", "CONTROLE"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "LOCAL", "ITE", "CODLOCALORIG"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PRODUTO", "ITE", "CODPROD"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPO", "PRO", "CODGRUPOPROD"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "MARCA", "PRO", "MARCA"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDITEM", "ITE", "CODVEND"));
				// With both set, CODEXEC keeps its own name; otherwise it is aliased as CODVEND so
				// the executor fills the vendor column.
				if(cfgMetaVO.asInt("VENDITEM") != 0 && cfgMetaVO.asInt("EXECUTANTE") != 0){
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC"));
				}
				else{
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC AS CODVEND"));
				}
				if (cfgMetaVO.asInt("CODGER") != 0)
				{
					if(cfgMetaVO.asInt("VENDITEM") != 0 && cfgMetaVO.asInt("EXECUTANTE") != 0)
					{
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER, VEX.CODGER AS GEREXEC"));						
					}					
					else if(cfgMetaVO.asInt("VENDITEM") != 0)
					{
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO,"CODGER", "TGFVEN", "CODGER"));						
					}
					else if(cfgMetaVO.asInt("EXECUTANTE") != 0)
					{
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO,"CODGER", "TGFVEN", "CODGER"));						
					}
				}
			}
			else
			{
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO,"CODGER", "TGFVEN", "CODGER"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
			}
		}

		Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
		while (ite.hasNext())
		{
			CampoSignificativo c = ite.next();
			// Fields whose configured position is zero or negative are not part of the goal.
			if (c.posicao <= 0)
			{
				ite.remove();
			}
		}

		// Ordenar por posicao
		Collections.sort(camposSignificativos, new Comparator<CampoSignificativo>()
		{
			@Override
			public int compare(CampoSignificativo o1, CampoSignificativo o2)
			{
				// Collections.sort is stable, so fields with equal positions keep their insertion
				// order.
				return o1.posicao - o2.posicao;
			}
		});

		// Renumbers to 0..n-1; for example, positions 3, 5 and 9 become 0, 1 and 2, matching the
		// array indexes used in getQueReal.
		for (int i = 0; i < camposSignificativos.size(); i += 1)
		{
			camposSignificativos.get(i).posicao = i;
		}
		
		cacheCampos.putCamposSignificativos(cfgMetaVO, tipMeta, isComercial, camposSignificativos);
		return camposSignificativos;
	}
}
