/*
 * Enforces a freight-order reference on note headers before insert and update. The requirement
 * applies when the TOP demands a freight order, the note's freight is FOB or unset, and TIPFRETE
 * is "N". In that case the note must reference a pending, released order that a SQL lookup finds
 * within the configured validity days, and the note's freight value must be nonzero. On insert,
 * that value may not exceed the order's pending balance. When the requirement does not apply, the
 * reference must be null. Service product codes come from a parameter turned into an SQL list.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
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
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PedidoDeFrete extends RegraAdapter{

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Insert passes true so the balance check runs; update passes false and skips it.
		this.validarExigePedidoDeFrete(ctx, true);
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		this.validarExigePedidoDeFrete(ctx, false);
	}
	
	private String getServicosFrete() throws Exception{
		// The parameter holds product codes separated by line breaks, and the result is pasted as
		// text into IN clauses.
		String servicosFreteStr = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.servico.ped.frete"));
		
		//se não foi informado o código de serviço de frete, não gerar exception, atribuir o valor para não dar erro no select
		if (servicosFreteStr == null)
			servicosFreteStr = "0";
		// Ajustar o formato da lista de serviços "\r\n"
		else{
			StringBuffer buff = new StringBuffer(servicosFreteStr);
			// CRLF is replaced before LF so a Windows line break becomes one separator. Example:
			// "10\r\n20\n30" becomes "10-20-30", is split on "-", and is joined as "10,20,30". Any
			// "-" already in the parameter also acts as a separator.
			StringUtils.replaceString("\r\n", "-", buff, true);
			StringUtils.replaceString("\n", "-", buff, true);
			String[] servicos = buff.toString().split("-");

			buff = new StringBuffer();
			for (int i = 0; i < servicos.length; i++) {
				buff.append(servicos[i]);
				if (i < servicos.length - 1)
					buff.append(',');
			}
			servicosFreteStr = buff.toString();
		}
		return servicosFreteStr;
	}
	
	private double getValorSaldoPedidoFrete(BigDecimal nuNota) throws Exception{
		StringBuffer queValorPedFrete = new StringBuffer();
		queValorPedFrete.append("SELECT ");
		// Each pending service line's balance is remaining quantity times unit price, for example
		// (10 - 4) * 50 = 300.
		queValorPedFrete.append("(ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT AS VLRSALDOPEDFRETE ");
		queValorPedFrete.append("FROM TGFITE ITE ");
		queValorPedFrete.append("WHERE ITE.NUNOTA = ? ");
		queValorPedFrete.append("AND ITE.PENDENTE = 'S' ");
		queValorPedFrete.append("AND ITE.CODPROD IN ({servicosFrete}) ");
		StringUtils.replaceString("{servicosFrete}", this.getServicosFrete(), queValorPedFrete, false);
		JdbcWrapper jdbcWrapper = null;
		try{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery(queValorPedFrete);
			// Only the first row is read, so with several pending service lines the result is one
			// line's value. No rows gives zero.
			if (rset.next())
				return rset.getDouble("VLRSALDOPEDFRETE");
			else
				return 0;
		} finally{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	private boolean temPedidoFrete(BigDecimal nuNota) throws Exception{
		StringBuffer quePesqPedFrete = new StringBuffer();
		quePesqPedFrete.append("SELECT CAB.DTNEG ");
		quePesqPedFrete.append("  ,CAB.NUNOTA ");
		quePesqPedFrete.append("FROM ");
		quePesqPedFrete.append("  TGFCAB CAB ");
		quePesqPedFrete.append(", TGFTOP TPO ");
		quePesqPedFrete.append(", TGFPAR PAR ");
		quePesqPedFrete.append("WHERE CAB.NUNOTA = ? ");
		// The date is bound below to today minus the validity days, so an order negotiated before
		// that cutoff is not found.
		quePesqPedFrete.append("AND CAB.DTNEG >= ? ");
		quePesqPedFrete.append("AND CAB.TIPMOV = 'O' ");
		quePesqPedFrete.append("AND CAB.PENDENTE = 'S' ");
		quePesqPedFrete.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
		quePesqPedFrete.append("AND CAB.DHTIPOPER = TPO.DHALTER ");
		quePesqPedFrete.append("AND CAB.STATUSNOTA = 'L' ");
		quePesqPedFrete.append("AND TPO.PEDFRETE = 'S' ");
		quePesqPedFrete.append("AND PAR.CODPARC = CAB.CODPARC ");
		quePesqPedFrete.append("AND EXISTS (SELECT ITE.NUNOTA FROM TGFITE ITE ");
		quePesqPedFrete.append("            WHERE ITE.NUNOTA = CAB.NUNOTA ");
		quePesqPedFrete.append("            AND ITE.PENDENTE = 'S' ");
		quePesqPedFrete.append("            AND ITE.CODPROD IN ({servicosFrete})) ");
		int diasPedFret = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.dias.validade.ped.frete")).intValue();
		StringUtils.replaceString("{servicosFrete}", this.getServicosFrete(), quePesqPedFrete, false);
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(TimeUtils.getToday());
		// Example: 30 validity days set the cutoff 30 days before today. An unset parameter counts
		// as zero, so the cutoff is today.
		cal.add(Calendar.DAY_OF_MONTH, -1 * diasPedFret);
		JdbcWrapper jdbcWrapper = null;
		try{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(nuNota);
			sql.addParameter(new Timestamp(cal.getTimeInMillis()));
			ResultSet rset = sql.executeQuery(quePesqPedFrete);
			if (rset.next()){
				// A matched row whose NUNOTA is zero is still treated as no order.
				if (rset.getDouble("NUNOTA") == 0)
					return false;
				else
					return true;
			} else
				return false;
		} finally{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private void validarExigePedidoDeFrete(ContextoRegra ctx, boolean validarValor) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		// Only a confirmation of a complement note skips the whole validation; either flag alone
		// does not.
		if (confirmando && ehNotaComplemento)
			return;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		dao.populateDeattachedValueObject(cabVO, null, true);
		
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		// All three conditions are needed to require the order: EXIGEPEDFRET on the TOP, CIF_FOB
		// empty or FOB, and TIPFRETE equal to "N".
		if (tipoOperacaoVO.asBoolean("EXIGEPEDFRET") && 
			( StringUtils.isEmpty(cabVO.getProperty("CIF_FOB")) || ComercialUtils.isFreteFOB(cabVO.asString("CIF_FOB")) ) &&
			"N".equals(cabVO.getProperty("TIPFRETE"))){
			// The checks run in a fixed order and only the first failure is reported: missing
			// number, unusable order, zero freight value, then, on insert only, insufficient
			// balance.
			if (cabVO.asInt("NUNOTAPEDFRET") == 0)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01814", new IllegalStateException("A TOP exige informar o 'Nro Único Ped.Frete'."));
			if (!this.temPedidoFrete(cabVO.asBigDecimal("NUNOTAPEDFRET")))
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01815", new IllegalStateException("Nro Único Ped.Frete informado não pode ser utilizado."));
			if (cabVO.asDouble("VLRFRETE") == 0)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01816", new IllegalStateException("A TOP exige informar o 'Nro Único Ped.Frete' e o 'Valor do Frete' tem que ser informado."));
			// Example: a freight value of 350 against a balance of 300 is rejected, while 300
			// passes because only a strictly greater value fails.
			if (validarValor)
				if (cabVO.asDouble("VLRFRETE") > this.getValorSaldoPedidoFrete(cabVO.asBigDecimal("NUNOTAPEDFRET")))
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01817", new IllegalStateException("'Nro Único Ped.Frete' informado não possui saldo para o valor de frete dessa nota."));
		} else if (cabVO.getProperty("NUNOTAPEDFRET") != null){
			// Outside the requirement, any non-null freight order number is rejected, with a
			// message listing the three conditions.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01813", new IllegalStateException("Para informar o 'Nro Único Ped.Frete', a TOP deve ter o campo 'Exige Pedido de Frete p/Frete Extra Nota?' marcado,\n"
							 + "o 'Tipo do Valor do Frete' da nota tem que ser Extra nota.\n"
							 + "e o 'Frete' da nota tem que ser FOB."));
		}
	}
}
