/*
 * Manages a user's cash register session (ControleCaixa): opening it with a starting balance,
 * finding the open one, closing it, and recording MovimentacaoCaixa entries against it. A session
 * counts as open while its DTFECHAMENTO is null, and every lookup and close here filters on that.
 * A user gets a session only when the Usuario CAIXA flag is set or the session property
 * IGNORAR_VALIDACAO_USUARIO_CAIXA is true. CONTA_PARA_CAIXA_ABERTO can narrow the lookup to one
 * account. gravarMovimentoCaixa runs the PDV block check, then attaches the movement to the open
 * session, or fails when a cashier user has none.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

public class CaixaHelper
{	
	
	/**
	 * Session property key: when true, finding an open register no longer requires the user to be
	 * flagged as a cashier.
	 */
	public static final String IGNORAR_VALIDACAO_USUARIO_CAIXA = "ignorar.validacao.usuario.caixa";
	/**
	 * Session property key holding an account code that filters getVOCaixaAberto(codUsu). Zero,
	 * the default, matches any account.
	 */
	public static final String CONTA_PARA_CAIXA_ABERTO = "conta.para.caixa.aberto";

	public static DynamicVO abrirCaixa(BigDecimal codConta, BigDecimal codUsu) throws Exception
	{
		return abrirCaixa(codConta, codUsu, false);
	}
	
	/**
	 * Creates and returns a new register when none is open. When one is already open, it returns
	 * that register only if ehAcertoCarga is true and null otherwise, so the two-argument form
	 * yields null for an existing session.
	 */
	public static DynamicVO abrirCaixa(BigDecimal codConta, BigDecimal codUsu, boolean ehAcertoCarga) throws Exception 
	{					
		// A null result also comes back for a user who is not a cashier when the ignore property
		// is off, so such a user still gets a register created.
		DynamicVO caixaVO = getVOCaixaAberto(codUsu, codConta);
		if (caixaVO == null)
		{			
			JdbcWrapper jdbc = null;
			try
			{	
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				// The session opened here is closed in the finally block on every path, including
				// a failed query or create.
				jdbc.openSession();
				long currentTime = System.currentTimeMillis();
				Timestamp agora = new Timestamp(currentTime);
				Timestamp inicioMes = new Timestamp(TimeUtils.getMonthStart(currentTime));
				
				DynamicVO controleCaixaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ControleCaixa");
				controleCaixaVO.setProperty("DTABERTURA", agora);
				controleCaixaVO.setProperty("CODUSU", codUsu);
				controleCaixaVO.setProperty("CODCTABCOINT", codConta);
				controleCaixaVO.setProperty("RECEITA", BigDecimal.ZERO);
				controleCaixaVO.setProperty("DESPESA", BigDecimal.ZERO);
				
				BigDecimal saldoReal = BigDecimal.ZERO;
				NativeSql queSaldos = new NativeSql(jdbc);				
				queSaldos.loadSql(CaixaHelper.class, "CaixaHelper_queSaldos.sql");
				queSaldos.setNamedParameter("CODCTABCOINT", codConta);
				queSaldos.setNamedParameter("DTREF", inicioMes);
				// Base balance taken from the loaded SQL at the start of the month. A missing row
				// or a null value counts as zero.
				ResultSet rsQueSaldos = queSaldos.executeQuery();
				if (rsQueSaldos.next())
					saldoReal = BigDecimalUtil.getValueOrZero(rsQueSaldos.getBigDecimal(1));
				
				// The reference date is one day after the current moment, so movements dated later
				// today fall inside the window added to the base balance.
				Timestamp dtReferencia = new Timestamp(TimeUtils.add(currentTime, 1, Calendar.DAY_OF_MONTH));
				saldoReal = saldoReal.add(BigDecimalUtil.getValueOrZero(SaldoBancarioHelpper.getSaldoDiasReal(codConta, inicioMes, dtReferencia)));
				
				controleCaixaVO.setProperty("SALDOINICIAL", saldoReal);				
				
				// The opening balance is fixed at creation as month-start balance plus
				// month-to-date movement, and RECEITA and DESPESA start at zero.
				return (DynamicVO)dwfEntityFacade.createEntity("ControleCaixa", (EntityVO)controleCaixaVO).getValueObject();
			}
			finally
			{
				JdbcWrapper.closeSession(jdbc);
			}
		} 
		else
		{
			if(ehAcertoCarga)
			{
				return caixaVO;				
			}
			else
				return null;
		}
	}
	
	/**
	 * Closes the first open register with this NUCAIXA, and does nothing when none matches.
	 */
	public static void fecharCaixaByNuCaixa(BigDecimal nuCaixa) throws Exception
	{
		Collection caixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ControleCaixa", "this.NUCAIXA = ? AND this.DTFECHAMENTO IS NULL", new Object[] { nuCaixa }));
		if (!caixa.isEmpty())
		{
			fecharCaixa((PersistentLocalEntity)caixa.iterator().next());
		}
	}
	
	/**
	 * Closing only stamps DTFECHAMENTO with the current time and writes the value object back. No
	 * totals are recalculated.
	 */
	public static void fecharCaixa(PersistentLocalEntity persistentCaixa) throws Exception
	{
		DynamicVO caixaVO = (DynamicVO)persistentCaixa.getValueObject();
		caixaVO.setProperty("DTFECHAMENTO", new Timestamp(System.currentTimeMillis()));
		persistentCaixa.setValueObject((EntityVO)caixaVO);
	}
	
	/**
	 * Only the first open register found for the user is closed, so any others stay open.
	 */
	public static void fecharCaixaByUsu(BigDecimal codUsu) throws Exception
	{
		Collection caixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ControleCaixa", "this.CODUSU = ? AND this.DTFECHAMENTO IS NULL", new Object[] { codUsu }));
		if (!caixa.isEmpty())
		{
			fecharCaixa((PersistentLocalEntity)caixa.iterator().next());
		}
	}
	
	public static void gravarMovimentoCaixa(CaixaParam param) throws Exception
	{		
		// No account is passed, so for an authenticated user with the PDV block flag the account
		// is null and the movement is always refused.
		validarBloqMovContaPDV();
		DynamicVO caixaVO = getVOCaixaAberto(param.codUsu);
		if (caixaVO != null)
		{					
			BigDecimal nuCaixa = (BigDecimal)caixaVO.asBigDecimal("NUCAIXA");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
			// A caller-supplied dtAlter replaces the current time.
			if(param.dtAlter != null)
				dtAlter = param.dtAlter;
			DynamicVO movimentacaoCaixa = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MovimentacaoCaixa");
			movimentacaoCaixa.setProperty("NUCAIXA", nuCaixa);
			movimentacaoCaixa.setProperty("ORIGEM", param.origem);
			movimentacaoCaixa.setProperty("NROUNICO", param.nroUnico);
			movimentacaoCaixa.setProperty("DTALTER", dtAlter);
			movimentacaoCaixa.setProperty("VALOR", param.valor);
			movimentacaoCaixa.setProperty("RECDESP", param.recDesp);
			movimentacaoCaixa.setProperty("CODUSU", param.codUsu);
			// A bank number that is null or has int value zero is stored as null. For example, 0.5
			// has intValue 0 and is stored as null.
			movimentacaoCaixa.setProperty("NUBCO", BigDecimalUtil.getValueOrZero(param.nuBco).intValue() == 0 ? null : param.nuBco);
			movimentacaoCaixa.setProperty("NUMNSU", param.numNsu);
			dwfEntityFacade.createEntity("MovimentacaoCaixa",(EntityVO)movimentacaoCaixa);
		}
		else if (usuarioEhCaixa(param.codUsu))
		{
			throw new Exception("Usuário logado é caixa, mas não há caixa aberto.");
		}
	}

	/**
	 * Convenience form: numNsu and dtAlter stay null, so the movement is stamped with the current
	 * time.
	 */
	public static void gravarMovimentoCaixa(BigDecimal nroUnico, BigDecimal recDesp, BigDecimal nuBco, String origem, BigDecimal valor, BigDecimal codUsu) throws Exception 
	{
		CaixaParam param = new CaixaParam();
		param.nroUnico = nroUnico;
		param.recDesp = recDesp;
		param.nuBco = nuBco;
		param.origem = origem;
		param.valor = valor;
		param.codUsu = codUsu;
		
		CaixaHelper.gravarMovimentoCaixa(param);
	}

	/**
	 * Copies an existing movement, keeping its register, value and other fields, and replaces only
	 * NROUNICO and RECDESP. Neither the block check nor the open-register check runs here.
	 */
	public static void gravarMovimentoCaixaEstorno(DynamicVO movCaixaVO, BigDecimal nroUnico, BigDecimal recDesp) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO movimentacaoCaixa = movCaixaVO.buildClone();
		movimentacaoCaixa.setProperty("NROUNICO", nroUnico);
		movimentacaoCaixa.setProperty("RECDESP", recDesp);
		dwfEntityFacade.createEntity("MovimentacaoCaixa", (EntityVO)movimentacaoCaixa);
	}

	public static boolean usuarioEhCaixa(BigDecimal codUsuLogado) throws Exception
	{
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO)dwfEntity.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuLogado });
		// The cashier status is just the CAIXA flag of the user's row.
		return usuVO.asBoolean("CAIXA");
	}

	public static DynamicVO getVOCaixaAberto(BigDecimal codUsuLogado) throws Exception
	{
		DynamicVO value = null;
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		boolean movPelaTelaAcertoOC = JapeSession.getPropertyAsBoolean(CaixaHelper.IGNORAR_VALIDACAO_USUARIO_CAIXA, false);
		// The property is tested first, so when it is true the user lookup is skipped.
		if ((movPelaTelaAcertoOC) || (usuarioEhCaixa(codUsuLogado)))
		{
			BigDecimal contaParaCaixaAberto = (BigDecimal)JapeSession.getProperty(CaixaHelper.CONTA_PARA_CAIXA_ABERTO, BigDecimal.ZERO);
			// The (? = 0 OR ...) clause lets zero turn off the account filter. With the property
			// at 0 any account matches; with 105 only CODCTABCOINT 105 matches.
			Collection caixa = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("ControleCaixa", "this.CODUSU = ? AND this.DTFECHAMENTO IS NULL AND (? = 0 OR this.CODCTABCOINT = ?)", new Object[] { codUsuLogado, contaParaCaixaAberto, contaParaCaixaAberto }));
			// If several registers are open, the first one the finder returns is used.
			if (!(caixa.isEmpty()))
				value = (DynamicVO)caixa.iterator().next();
		}
		return value;
	}

	public static DynamicVO getVOCaixaAberto(BigDecimal codUsuLogado, BigDecimal codConta) throws Exception
	{
		DynamicVO value = null;
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		boolean movPelaTelaAcertoOC = JapeSession.getPropertyAsBoolean(CaixaHelper.IGNORAR_VALIDACAO_USUARIO_CAIXA, false);
		// Unlike the one-argument form, the user lookup here always runs before the property is
		// checked.
		if ((usuarioEhCaixa(codUsuLogado)) || (movPelaTelaAcertoOC))
		{
			// codConta plays the same role as the account property: zero matches any account.
			Collection caixa = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("ControleCaixa", "this.CODUSU = ? AND (? = 0 OR CODCTABCOINT = ?) AND this.DTFECHAMENTO IS NULL", new Object[] { codUsuLogado, codConta, codConta }));
			if (!(caixa.isEmpty()))
				value = (DynamicVO)caixa.iterator().next();
		}
		return value;
	}

	public static void validarContaBancaria(BigDecimal codConta, BigDecimal codUsu) throws Exception
	{
		boolean movPelaTelaAcertoOC = JapeSession.getPropertyAsBoolean(CaixaHelper.IGNORAR_VALIDACAO_USUARIO_CAIXA, false);
		// Automatic compensation counts only when both session properties are true.
		boolean compensacaoAutomatica = (JapeSession.getPropertyAsBoolean("br.com.meldaria.fin.CompensacaoFinanceira", false)) && (JapeSession.getPropertyAsBoolean("br.com.meldaria.compensacao.devolucao.credito.debito", false));
		if (codConta != null) {
			DynamicVO contaBancariaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codConta });
			// CODOPEREXCL of zero means the account has no exclusive operator. Otherwise only that
			// user code may use it.
			if ((contaBancariaVO.asInt("CODOPEREXCL") != 0) && 
					(contaBancariaVO.asInt("CODOPEREXCL") != codUsu.intValue())) {
				throw new Exception(new StringBuilder().append("Conta ").append(codConta).append(", é exclusiva do operador: ").append(contaBancariaVO.asBigDecimal("CODOPEREXCL")).append(" - ").append(contaBancariaVO.asString("Usuario2.NOMEUSU")).toString());
			}
			// A class Z account is limited to cashier users unless compensation or the ignore
			// property applies.
			if ((!compensacaoAutomatica) && (!movPelaTelaAcertoOC) && ("Z".equals(contaBancariaVO.asString("CLASSE"))) && (!usuarioEhCaixa(codUsu))) {
				throw new Exception("A conta Caixa PDV só pode ser usado pelo caixa aberto.");
			}
		}

		DynamicVO caixaVO = getVOCaixaAberto(codUsu);
		// When the ignore property is on, a missing open register is refused unless automatic
		// compensation is active.
		if ((movPelaTelaAcertoOC) && (caixaVO == null) && (!compensacaoAutomatica)) {
			throw new Exception("A baixa dos títulos vinculados a Ordem de Carga deve ser feita pelo usuário que abriu o caixa.");
		}
		// A null or zero account skips the match check, as does having no open register.
		if ((caixaVO != null) && (codConta != null) && (codConta.intValue() != 0))
		{
			// Accounts are compared by int value, so the account must be the open register's
			// CODCTABCOINT.
			boolean ctaPdvCaixa = caixaVO.asInt("CODCTABCOINT") == codConta.intValue();
			if (!(ctaPdvCaixa))
				throw new Exception("Conta bancária inválida! Deve ser a Conta do Caixa.");
		}
	}	

	public static boolean existeMovimentoCaixa(String origem, BigDecimal nroUnico) throws Exception
	{
		Collection movCaixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = ? AND this.NROUNICO = ?", new Object[] { origem, nroUnico }));
		// True when at least one movement exists with this origin and unique number.
		return (!movCaixa.isEmpty());
	}

	public static void validarBloqMovContaPDV() throws Exception {
		validarBloqMovContaPDV(null, false);
	}

	/**
	 * arg is an account code. When estorno is true it is instead a MovimentoBancario primary key,
	 * and that movement's account is checked.
	 */
	public static void validarBloqMovContaPDV(BigDecimal arg, boolean estorno) throws Exception {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		boolean movimentoValido = true;
		// The check applies only when there is an authenticated user with the PDV block flag;
		// otherwise every movement passes.
		if ((authInfo != null) && (authInfo.isBloqMovContaPDV())) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codConta;
			if (estorno) {
				DynamicVO movimentoBancarioVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[] { arg });
				codConta = movimentoBancarioVO.asBigDecimal("CODCTABCOINT");
			}
			else
			{
				codConta = arg;
			}

			if (codConta == null) {
				movimentoValido = false;
			} else {
				DynamicVO contaBancariaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codConta });

				// Both a missing account and an account of class Z are refused; any other class
				// passes.
				if ("Z".equals(contaBancariaVO.asString("CLASSE"))) {
					movimentoValido = false;
				}

			}

			if (!movimentoValido)
				throw new MGEModelException("Usuário cadastrado como ECF e Caixa só pode realizar baixas/estornos na conta caixa no FastService.");
		}
	}

	/**
	 * Parameter holder that gravarMovimentoCaixa reads through its private fields, which the
	 * enclosing class can access. numNsu and dtAlter are optional.
	 */
	public static class CaixaParam
	{
		private BigDecimal nroUnico;
		private BigDecimal recDesp;
		private BigDecimal nuBco;
		private String origem;
		private BigDecimal valor;
		private BigDecimal codUsu;	
		private String numNsu;
		private Timestamp dtAlter;
		public void setNroUnico(BigDecimal nroUnico)
		{
			this.nroUnico = nroUnico;
		}
		public void setRecDesp(BigDecimal recDesp)
		{
			this.recDesp = recDesp;
		}
		public void setNuBco(BigDecimal nuBco)
		{
			this.nuBco = nuBco;
		}
		public void setOrigem(String origem)
		{
			this.origem = origem;
		}
		public void setValor(BigDecimal valor)
		{
			this.valor = valor;
		}
		public void setCodUsu(BigDecimal codUsu)
		{
			this.codUsu = codUsu;
		}
		public void setNumNsu(String numNsu)
		{
			this.numNsu = numNsu;
		}
		public void setDtAlter(Timestamp dtAlter)
		{
			this.dtAlter = dtAlter;
		}
	}
}
