package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {
	
	private ConfiguracaoFaturamento cfg;

	private boolean agrupaTipNegoc;
	private boolean faturaPeloEstWMS;
	private boolean paramTemExtensaoGarantia; 
	private boolean producaoOtica;
	private boolean paramInibeValidacaoMP;
	private boolean faturarPelaConferencia;
	private boolean paramFaturamentoPorContato;
	private boolean paramFaturamentoPorEnderecoEntrega;
	private Map<BigDecimal, Collection<BigDecimal>> itensExcluidosFaturamento;

	
	private DynamicVO contatoFaturamentoParceiroVO;
	private DynamicVO parceiroFaturamentoVO;
	private DynamicVO cabFaturamentoParceiroVO;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	private NativeSql abreIteAgrupada( Collection<BigDecimal> notas, String usoProd ) throws Exception
	{
		NativeSql sql = new NativeSql(jdbcWrapper);
		// CODPROD, CODLOCAL and CONTROLE are left open and bound on each execution, so the
		// prepared statement can be reused.
		sql.setReuseStatements( true );
		sql.appendSql( "SELECT SUM(TGFITE.QTDNEG) AS QTDNEG, SUM(TGFITE.QTDENTREGUE) AS QTDENTREGUE " );
		sql.appendSql( " , SUM(TGFITE.QTDCONFERIDA) AS QTDCONFERIDA " );
		if ( faturaPeloEstWMS )
		{
			// QTDSEPWMS is the WMS-separated quantity minus what was already delivered. For
			// example, QTDWMS 10 and QTDENTREGUE 3 give 7. When the backorder-cut parameter is on,
			// the result stays 10.
			sql.appendSql( " , SUM(nullValue(WITE.QTDWMS,0) " );
			if (!MGECoreParameter.getParameterAsBoolean( "wms.utilizar.qtdentregue.corte.backorder" )) {
				sql.appendSql( "         - nullValue(TGFITE.QTDENTREGUE,0) " );
			}
			sql.appendSql("      ) AS QTDSEPWMS ");
		}
		else if ( faturarPelaConferencia )
		{
			sql.appendSql( " , SUM(nullValue(CONF.QTDESTCONF,0)) AS QTDESTCONF " );
		}
		sql.appendSql(" , SUM(TGFITE.VLRDESC) AS VLRDESC");		
		sql.appendSql( " , SUM(TGFITE.VLRTOT) AS VLRTOT " );
		sql.appendSql( " , SUM(TGFITE.BASEIPI) as BASEIPI " );
		sql.appendSql( " , SUM(TGFITE.VLRIPI) as VLRIPI " );
		sql.appendSql( " , SUM(TGFITE.BASEICMS) as BASEICMS " );
		sql.appendSql( " , SUM(TGFITE.VLRICMS) as VLRICMS " );
		sql.appendSql( " , SUM(TGFITE.BASESUBSTIT) as BASESUBSTIT " );
		sql.appendSql( " , SUM(TGFITE.BASESUBSTSEMRED) as BASESUBSTSEMRED " );
		sql.appendSql( " , SUM(TGFITE.VLRSUBST) as VLRSUBST " );
		sql.appendSql( " , SUM(TGFITE.VLRDESCBONIF) as VLRDESCBONIF " );
		sql.appendSql( " , SUM(TGFITE.VLRREPRED) AS VLRREPRED " );
		sql.appendSql( " , SUM(TGFITE.BASEISS) AS BASEISS " );
		sql.appendSql( " , SUM(TGFITE.VLRISS) AS VLRISS " );
		sql.appendSql( " , SUM(TGFITE.VLRACRESCDESC) as VLRACRESCDESC " );
		sql.appendSql( " , SUM(TGFITE.VLRRETENCAO) AS VLRRETENCAO " );
		// This is a weighted average: items with VLRTOT 100 and 50 and QTDNEG 4 and 2 give 150 / 6
		// = 25.
		sql.appendSql( " , (SUM(TGFITE.VLRTOT) /  SUM(TGFITE.QTDNEG)) AS VLRUNIT " );				
		sql.appendSql( " , SUM(TGFITE.VLRICMSANT) as VLRICMSANT " );
		sql.appendSql( " , SUM(TGFITE.BASESUBSTITANT) AS BASESUBSTITANT "); 
		sql.appendSql( " , SUM(TGFITE.VLRSUBSTANT) AS VLRSUBSTANT ");
		sql.appendSql( " , SUM(TGFITE.BASESTFCPINTANT) AS BASESTFCPINTANT ");
		sql.appendSql( " , SUM(TGFITE.VLRSTFCPINTANT) AS VLRSTFCPINTANT " );
		if (cfg.isFaturarTransbordo()) {
			sql.appendSql( " , TGFPRO.CODVOL" );
			// The two markers must already be in the buffer before the replacements below. If
			// neither mode applies, they stay behind as plain SQL comments.
			sql.appendSql( " FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/, TGFPRO " );
		} else {
			// A value above 1 means the grouped items use more than one unit of volume.
			sql.appendSql( " , COUNT(DISTINCT TGFITE.CODVOL) as CODVOL " );
			sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/ " );
		}

		if ( faturaPeloEstWMS )
		{
			StringUtils.replaceString(  "/*FATWMS_QTDWMS*/", "LEFT JOIN " +
					"(SELECT NUNOTA, SEQNOTA, SUM(QTDWMS) AS QTDWMS FROM TGWITE " +
					"GROUP BY NUNOTA, SEQNOTA) WITE " +
					"ON(WITE.NUNOTA = TGFITE.NUNOTA AND WITE.SEQNOTA = TGFITE.SEQUENCIA)", sql.getSqlBuf() );
		}
		else if ( faturarPelaConferencia )
		{
			String joinStr = null;
			// With per-company stock control, TGFPEM.TIPCONTEST overrides the product's
			// TIPCONTEST. Lot-controlled products ('L') and operations whose type explodes lots
			// are left out of the conference sum.
			if(ComercialUtils.usaControleAdicionalEstoquePorEmpresa()){
				joinStr = "LEFT JOIN "
							+ "(SELECT CABCONF.NUNOTA, COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE, SUM(COI2.QTDCONFVOLPAD) AS QTDESTCONF"
							+ " FROM TGFCOI2 COI2"
							+ " INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF)"
							+ " INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF)"
							+ " WHERE NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = COI2.CODPROD"
							+ " AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = TGFITE.CODEMP AND PEM.CODPROD = TGFITE.CODPROD), PRO.TIPCONTEST) = 'L')"
							+ " AND NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO)"
							+ " WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S')"
							+ " GROUP BY CABCONF.NUNOTA,COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE) CONF"
							+ " ON (CONF.NUNOTA = TGFITE.NUNOTA AND CONF.CODPROD = TGFITE.CODPROD AND CONF.CONTROLE = TGFITE.CONTROLE)";
			}
			else {
				joinStr = "LEFT JOIN "
							+ "(SELECT CABCONF.NUNOTA, COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE, SUM(COI2.QTDCONFVOLPAD) AS QTDESTCONF"
							+ " FROM TGFCOI2 COI2"
							+ " INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF)"
							+ " INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF)"
							+ " WHERE NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = COI2.CODPROD AND PRO.TIPCONTEST = 'L')"
							+ " AND NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO)"
							+ " WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S')"
							+ " GROUP BY CABCONF.NUNOTA,COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE) CONF"
							+ " ON (CONF.NUNOTA = TGFITE.NUNOTA AND CONF.CODPROD = TGFITE.CODPROD AND CONF.CONTROLE = TGFITE.CONTROLE)";
			}
			StringUtils.replaceString(  "/*FATESTCONF_QTDESTCONF*/", joinStr, sql.getSqlBuf() );
		}

		// A single note with no conference is filtered with a bound :NUNOTA; otherwise the notes
		// go into an IN list. In both cases notas must hold at least one note, since the first
		// element is read here.
		boolean unica = (!cfg.isFaturarPorParceiro() ) || ( (notas.size() == 1) && (cfg.getNuConferencia() == null) );
		
		if (cfg.isFaturarTransbordo()) {
			unica = false; /* No transbordo a consulta agrupada é feita produto a produto, obtendo a quantidade total
			do produto; o where fica sempre no formato IN. */
		}
			
		if ( unica )
		{
			BigDecimal nuNota = notas.iterator().next();
			sql.appendSql( " WHERE TGFITE.NUNOTA = :NUNOTA ");
			sql.setNamedParameter("NUNOTA", nuNota);
		}
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append( " WHERE TGFITE.NUNOTA IN ( " );
			Iterator<BigDecimal> ite = notas.iterator();
			while ( ite.hasNext() )
			{
				BigDecimal nuNotaOrigem = ite.next();
				buf.append( nuNotaOrigem );
				if ( ite.hasNext() )
				{
					buf.append( "," );
				}
			}
			buf.append( " ) " );
			
			// With no usoProd, the caller must bind :USOPROD and :PRODUTO_PAI. Items of use 'D'
			// match only when their parent item's key (CODPROD-CODLOCALORIG-CONTROLE, via TGFVAR)
			// equals :PRODUTO_PAI.
			if ( StringUtils.isEmpty( usoProd ) )
			{
				buf.append( "AND ((:USOPROD <> 'D' AND TGFITE.USOPROD <> 'D') OR (:USOPROD = 'D' AND TGFITE.USOPROD = 'D' AND " );
				
				// dialeto 0: Oracle
				if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
					buf.append( "(SELECT TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
				} else {
					buf.append( "(SELECT CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");
				}
				
				buf.append( " FROM TGFVAR VAR " );
				buf.append(", TGFITE PAI ");
				buf.append(" WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
				buf.append(" AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
				buf.append(" AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
				buf.append(" AND PAI.NUNOTA = VAR.NUNOTAORIG ");
				buf.append(" AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
				buf.append(" = :PRODUTO_PAI)) ");
			}
			
			// In transbordo only the note list filters; there is no partner or sale-type check.
			if(cfg.isFaturarTransbordo()){
				sql.appendSql(buf.toString());
			}
			else if ( !agrupaTipNegoc )
			{
				sql.appendSql( buf.toString() );
				sql.appendSql( " AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA " );
				sql.appendSql( " AND CAB.CODPARC = " ).appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt( "CODPARC" )));
				// The contact filter goes inside the EXISTS, before it is closed. The
				// delivery-address filter goes after it.
				inserirFiltroPorContato(sql.getSqlBuf());
				sql.appendSql( " AND CAB.CODTIPVENDA = " ).appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt( "CODTIPVENDA" )));
				sql.appendSql(")");
				inserirFiltroEnderecoEntrega(sql.getSqlBuf());
			}
			else
			{
				sql.appendSql( buf.toString() );
				if(!cfg.isFaturarTransbordo()){
					sql.appendSql( " AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA" );
					sql.appendSql( " AND CAB.CODPARC = " ).appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt( "CODPARC" )));
					inserirFiltroPorContato(sql.getSqlBuf());
					sql.appendSql(")");
					inserirFiltroEnderecoEntrega(sql.getSqlBuf());
				}
			}
		}

		
		sql.appendSql( " AND TGFITE.CODPROD = :CODPROD " );
		if(!cfg.isFaturarTransbordo()){
			sql.appendSql( " AND TGFITE.CODLOCALORIG = :CODLOCAL " );
			sql.appendSql( " AND TGFITE.CONTROLE = :CONTROLE " );			
		}
		
		// indexOf matches "P", "O", "-" and also the empty string, which returns 0 and is treated
		// as an order.
		boolean ehPedido = "P-O".indexOf( cfg.getTipMov() ) > -1;
		if ( ehPedido )
		{
			if ( paramTemExtensaoGarantia )
			{
				sql.appendSql( " AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD )" );
			}

			if (!producaoOtica)
			{
				sql.appendSql( " AND TGFITE.PENDENTE = 'S' " );
			}
						
			if ( paramInibeValidacaoMP )
			{
				sql.appendSql( " AND TGFITE.USOPROD <> 'D' " );
			}
		}
		else if ( "V".equals( cfg.getTipMov() ) || "1".equals( cfg.getTipMov() ) )
		{
			// em vendas, itens de uso 'D' não podem ir com quantidade zerada
			sql.appendSql( " AND (TGFITE.USOPROD <> 'D' OR TGFITE.QTDNEG <> 0) " );
		}

		if ( !(faturaPeloEstWMS || producaoOtica || faturarPelaConferencia) )
		{
			// produção ótica, WMS e conferência faturam sem exigir quantidade pendente
			sql.appendSql(" AND (ABS(TGFITE.QTDNEG) - ABS(TGFITE.QTDENTREGUE) - TGFITE.QTDCONFERIDA) > 0 ");
		}
		
		if (StringUtils.getEmptyAsNull(usoProd) != null)
		{
			// usoProd is raw SQL. The parentheses keep any OR inside it from escaping the AND
			// chain.
			sql.appendSql( " AND (").appendSql( usoProd ).appendSql(")" );
		}
		
		if (!cfg.isFaturarMarcadoSolCompra())
		{
			// adiciona a cláusula com itens que NÃO foram marcados como "Solicitação de Compra"
			sql.appendSql(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
		}
		
		//  Somente os itens selecionados para faturar.
		if ( cfg.getItensQtdFaturar() != null )
		{
			// Only the sequence keys of each note's map are used here. Every note in notas needs
			// an entry in getItensQtdFaturar.
			sql.appendSql( " AND (" );
			Iterator<BigDecimal> iteNota = notas.iterator();
			while( iteNota.hasNext() )
			{
				BigDecimal nuNota = iteNota.next();
				Map<BigDecimal, BigDecimal> itens = (Map<BigDecimal, BigDecimal>) cfg.getItensQtdFaturar().get( nuNota );
				sql.appendSql(" (NUNOTA = ").appendSql( nuNota.toString() ).appendSql( " AND SEQUENCIA IN( " );
				Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator();
				while ( ite.hasNext() )
				{
					Map.Entry<BigDecimal, BigDecimal> entry = ite.next();
					BigDecimal sequencia = entry.getKey();
					sql.appendSql( sequencia.toString() );
					if ( ite.hasNext() )
					{
						sql.appendSql( " , " );
					}
				}
				sql.appendSql(" ))");
				
				if(iteNota.hasNext()){
					sql.appendSql(" OR ");
				}
			}
			sql.appendSql( " )" );
		}
		else if ( itensExcluidosFaturamento != null && itensExcluidosFaturamento.size() > 0 )
		{
			// Desconsidera os itens excluídos do faturamento.
			sql.appendSql( " AND NOT " );
			Iterator<Map.Entry<BigDecimal, Collection<BigDecimal>>> ite = itensExcluidosFaturamento.entrySet().iterator();
			while( ite.hasNext() )
			{
				Map.Entry<BigDecimal, Collection<BigDecimal>> entry = ite.next();
				BigDecimal nuNota = entry.getKey();
				sql.appendSql(" (TGFITE.NUNOTA = ").appendSql( nuNota.toString() ).appendSql( " AND TGFITE.SEQUENCIA IN( " );
				Collection<BigDecimal> sequencias = entry.getValue();
				int x = 1;
				for ( BigDecimal sequencia : sequencias )
				{
					sql.appendSql( sequencia.toString() );
					if ( x != sequencias.size() )
					{
						sql.appendSql( " , " );
					}
					x++;
				}
				sql.appendSql(" ))");
				
				if(ite.hasNext()){
					sql.appendSql(" AND NOT ");
				}
			}
		}
		
		// Items already copied by TGFVAR into a note of the billing TOP on the same load order are
		// skipped. Grouping by CODVOL yields one row per unit.
		if(cfg.isFaturarTransbordo()){
			sql.appendSql(" AND TGFPRO.CODPROD = TGFITE.CODPROD ");
			sql.appendSql(" AND NOT EXISTS( ");
			sql.appendSql(" SELECT 1 FROM TGFVAR, TGFCAB ");
			sql.appendSql(" WHERE TGFVAR.NUNOTAORIG = TGFITE.NUNOTA ");
			sql.appendSql(" AND TGFVAR.SEQUENCIAORIG = TGFITE.SEQUENCIA ");
			sql.appendSql(" AND TGFCAB.NUNOTA = TGFVAR.NUNOTA ");
			sql.appendSql(" AND TGFCAB.CODTIPOPER = :CODTIPOPER ");	
			sql.appendSql(" AND TGFCAB.ORDEMCARGA = :ORDEMCARGA) ");
			
			sql.appendSql(" GROUP BY TGFPRO.CODVOL ");
			
			sql.setNamedParameter("CODTIPOPER", topFaturaVO.asBigDecimal("CODTIPOPER"));
			sql.setNamedParameter("ORDEMCARGA", cfg.getOrdemCarga());
		}
		
		sql.setNamedParameter("SEQUENCIA", null);
		
		return sql;
	}
	
	private boolean isFaturamentoPorEnderecoEntrega() throws Exception {
		// This applies only when the parameter is on and the origin header is an order (TIPMOV
		// 'P').
		return paramFaturamentoPorEnderecoEntrega && cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV"));
	}
	
	private boolean isFaturamentoPorContato() throws Exception {
		return paramFaturamentoPorContato && cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV"));
	}
	
	/**
	 * The contact is loaded only when the partner delivers to the contact's address and the header
	 * has a non-zero CODCONTATO. Any lookup failure is rethrown as CORE_E04639 with the note
	 * number.
	 */
	private void carregarDadosFaturamentoEnderecoEntrega() throws Exception {
		if(isFaturamentoPorEnderecoEntrega()) {
			try{
				parceiroFaturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {cabFaturamentoParceiroVO.asBigDecimal("CODPARC")});
				if(parceiroFaturamentoVO.asBoolean("ENTREGAENDCONTATO") && (cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0)) {	
					contatoFaturamentoParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[] {cabFaturamentoParceiroVO.asBigDecimal("CODPARC"), cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO")});
				}
			}catch(Exception ex) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04639", new Exception("Ocorreu um erro no agrupamento por endereço de entrega. Erro: Não foi possível encontrar o contato do pedido de Nro. único " + cabFaturamentoParceiroVO.asBigDecimal("NUNOTA") + "."));
			}
		}
	}
	
	/**
	 * Substitui o marcador do FROM pelos joins de parceiro e contato quando o faturamento
	 * agrupa por endereço de entrega; caso contrário, remove o marcador.
	 * @param query
	 * @throws Exception
	 */
	private void inserirFrom(NativeSql query) throws Exception {
		
		if(isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbFrom = new StringBuffer();
			sbFrom.append(" INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC) ");
			sbFrom.append(" LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO) ");
			
			// The caller's query must contain this marker. Without delivery-address grouping it is
			// replaced by nothing.
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */", sbFrom.toString(), query.getSqlBuf(), false);
		} else {
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */", "", query.getSqlBuf(), false);
		}
	}
	
	/**
	 * The CASE must match the SELECT's CASE exactly, or the grouping breaks. The text starts with
	 * a comma, so the caller's GROUP BY must already list a column. For example, CODEND 12, CODBAI
	 * 5 and NUMEND '100' give the key '125100'.
	 */
	private void inserirGroupBy(NativeSql query) throws Exception {

		if(isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbGroupBy = new StringBuffer();

			// Os comandos a seguir adicionam os campos iguais ao CASE do SELECT para agrupar.
			if(dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
				sbGroupBy.append(", CASE");
				sbGroupBy.append("    WHEN nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S' THEN nullValue(CTT.CODEND,0) || nullValue(CTT.CODBAI,0) || nullValue(CTT.NUMEND,'0')");
				sbGroupBy.append("    ELSE nullValue(PAR.CODEND,0) || nullValue(PAR.CODBAI,0) || nullValue(PAR.NUMEND,'0')");
				sbGroupBy.append("  END");
			} else {
				sbGroupBy.append(", CASE");
				sbGroupBy.append("    WHEN nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S' THEN CONCAT(nullValue(CTT.CODEND,0), nullValue(CTT.CODBAI,0), nullValue(CTT.NUMEND,'0'))");
				sbGroupBy.append("    ELSE CONCAT(nullValue(PAR.CODEND,0), nullValue(PAR.CODBAI,0), nullValue(PAR.NUMEND,'0'))");
				sbGroupBy.append("  END");
			}

			query.appendSql(sbGroupBy.toString());
		} else if(isFaturamentoPorContato()) {
			query.getSqlBuf().append(", CAB.CODCONTATO ");
		}
	}
}
