/*
 * Before a note header is updated, blocks the save when the note total plus VLRREPREDTOT, rounded
 * to two places, is below the rounded ICMS base. beforeUpdate first returns at once if the
 * com.aceita.vlrnota.menor.icms parameter is on. It then compares the new and old header states to
 * find changes to sale type, total discount or discount percent, and any such change skips the
 * check. The check also needs ISSRETIDO equal to N and no item of the note with an ICMS exemption
 * reason, which itensPossuemMotivoDesoneracao looks up in TGFITE.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ValorNotaMenorBaseICMS extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		
		//Verifica se a regra nao deve ser aplicada em base/icms menor que o valor total da nota (com.aceita.vlrnota.menor.icms=1)
		if(MGECoreParameter.getParameterAsBoolean("com.aceita.vlrnota.menor.icms")) {
			return; //REGRA APLICA SOMENTE SE VALOR=0
		}
		
		// With this parameter at 1 (atualizarSempre), any change of CODTIPVENDA counts as a sale
		// type change; otherwise it counts only when the new or old sale type has a fee.
		int paramRecalculaPrecoAlteraTipNeg = MGECoreParameter.getParameterAsInt("com.recalcula.preco.altera.tipneg");
		int atualizarSempre = 1;
		boolean alterandoTipNeg = false;
		boolean alterandoDesconto = false;
		boolean alterandoPercentualDesconto = false;

		DynamicVO newCabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();

		// If either state is missing, all three flags stay false and the total-versus-base check
		// still runs.
		if (newCabVO != null && oldCabVO != null) {
			// Houve Alteração de TipNeg?

			// Checagem para saber se um dos tipos de venda possui ou não uma
			// taxa.

			if (newCabVO.asBigDecimalOrZero("CODTIPVENDA").compareTo(oldCabVO.asBigDecimalOrZero("CODTIPVENDA")) != 0)
				alterandoTipNeg = (paramRecalculaPrecoAlteraTipNeg == atualizarSempre)
						|| ComercialUtils.temTaxa(newCabVO.asBigDecimal("CODTIPVENDA"))
						|| ComercialUtils.temTaxa(oldCabVO.asBigDecimal("CODTIPVENDA"));

			// Houve alteração no VLRDESCTOT?
			if (newCabVO.asBigDecimalOrZero("VLRDESCTOT").compareTo(oldCabVO.asBigDecimalOrZero("VLRDESCTOT")) != 0)
				alterandoDesconto = true;

			if (newCabVO.asBigDecimalOrZero("PERCDESC").compareTo(oldCabVO.asBigDecimalOrZero("PERCDESC")) != 0)
				alterandoPercentualDesconto = true;
		}

		// For example, VLRNOTA 99.50 with VLRREPREDTOT 0 against BASEICMS 100.00 gives 99.50 <
		// 100.00, so the error is raised; a zero base or zero note value never raises it.
		if (!alterandoTipNeg && !alterandoDesconto && !alterandoPercentualDesconto
				&& newCabVO.asDouble("BASEICMS") != 0 && newCabVO.asDouble("VLRNOTA") != 0
				&& BigDecimalUtil
						.getRounded(newCabVO.asBigDecimalOrZero("VLRNOTA")
								.add(newCabVO.asBigDecimalOrZero("VLRREPREDTOT")), 2)
						.compareTo(
								BigDecimalUtil.getRounded(newCabVO.asBigDecimalOrZero("BASEICMS"), 2)) < 0
				&& "N".equals(newCabVO.asString("ISSRETIDO")) && !itensPossuemMotivoDesoneracao(newCabVO.asBigDecimal("NUNOTA")))
			throw SKError.registry(TSLevel.ERROR, "CORE_E03081",
					new Exception("Total da nota MENOR que a base de ICMS."));
	}
	
	//verificar se um ou mais itens da nota possuem motivo desoneracao
	private boolean itensPossuemMotivoDesoneracao(BigDecimal nuNota) throws Exception {
		
		// Stays false unless the query returns a row.
		boolean itensPossuemMotivoDesoneracao = false;
		
		//SQLs
		JdbcWrapper jdbc = null;
		NativeSql sqlItens = null;
		ResultSet rsetItens = null;
		try { 
		
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
		
			//VERIFICA SE UM OU MAIS ITENS DA NOTA POSSUEM MOTIVO DE DESONERACAO
			sqlItens = new NativeSql(jdbc);
	        sqlItens.appendSql("SELECT 1 ");
	        sqlItens.appendSql("FROM TGFITE ");
	        sqlItens.appendSql("WHERE NUNOTA = :NUNOTA ");
	        // NULLVALUE turns a missing reason code into 0, so only items with a positive code
	        // match.
	        sqlItens.appendSql("\tAND NULLVALUE(CODMOTDESONERAICMS, 0) > 0 ");
	        sqlItens.setNamedParameter("NUNOTA", nuNota);
	        rsetItens = sqlItens.executeQuery();
	        // One matching row is enough, so only the first is read.
	        itensPossuemMotivoDesoneracao = rsetItens.next();
		} finally {
			
			// Cleanup runs in finally, so the session is closed even when the query throws.
			NativeSql.releaseResources(sqlItens);
			JdbcUtils.closeResultSet(rsetItens);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return itensPossuemMotivoDesoneracao;
	}

}
