/*
 * Manages cash-register sessions (ControleCaixa) and the movements posted to them
 * (MovimentacaoCaixa) through the DWF entity facade. abrirCaixa creates a session for a user and
 * account only when getVOCaixaAberto finds none, seeding its opening balance from an SQL file plus
 * SaldoBancarioHelpper. The fechar methods stamp DTFECHAMENTO on a still-open session.
 * gravarMovimentoCaixa picks the target session from an explicit VO, a PDV lookup or the plain
 * lookup, then writes one movement row. Many results depend on JapeSession properties that callers
 * set beforehand, and the validation methods throw registered errors to block postings.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class CaixaHelper
{
	/**
	 * Boolean session property, default false. When true, the open-session lookups skip the
	 * cashier-flag check and validarContaBancaria drops the class "Z" rule, but it then demands an
	 * open session unless compensation is active.
	 */
	public static final String	IGNORAR_VALIDACAO_USUARIO_CAIXA	= "ignorar.validacao.usuario.caixa";
	/**
	 * Session property with an account code. getVOCaixaAberto(codUsu) and
	 * getVOCaixaAbertoPdvIdentificado read a missing value as zero, which lets any account match.
	 */
	public static final String	CONTA_PARA_CAIXA_ABERTO			= "conta.para.caixa.aberto";

	/**
	 * Passes ehAcertoCarga false, so if a session is already open the caller gets null.
	 */
	public static DynamicVO abrirCaixa(BigDecimal codConta, BigDecimal codUsu) throws Exception
	{
		return abrirCaixa(codConta, codUsu, false);
	}

	/**
	 * Returns the new session when none was open, or the existing one only when ehAcertoCarga is
	 * true, and null otherwise. A user without the cashier flag gets null from getVOCaixaAberto
	 * while the ignore flag is unset, so a new session is created for them every time.
	 */
	public static DynamicVO abrirCaixa(BigDecimal codConta, BigDecimal codUsu, boolean ehAcertoCarga) throws Exception
	{
		DynamicVO caixaVO = getVOCaixaAberto(codUsu, codConta);
		if (caixaVO == null)
		{
			JdbcWrapper jdbc = null;
			try
			{
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				// The session opened here is closed in the finally block even when the query or
				// createEntity throws.
				jdbc.openSession();
				
				long currentTime = System.currentTimeMillis();
				Timestamp agora = new Timestamp(currentTime);
				// The balance query runs from the first instant of the current month. The
				// day-by-day balance from that instant up to dtReferencia is then added to it.
				Timestamp inicioMes = new Timestamp(TimeUtils.getMonthStart(currentTime));
				
				DynamicVO controleCaixaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleCaixa");
				controleCaixaVO.setProperty("DTABERTURA", agora);
				controleCaixaVO.setProperty("CODUSU", codUsu);
				controleCaixaVO.setProperty("CODCTABCOINT", codConta);
				controleCaixaVO.setProperty("RECEITA", BigDecimal.ZERO);
				controleCaixaVO.setProperty("DESPESA", BigDecimal.ZERO);
				// Stays zero when the query returns no row, and a null first column also counts as
				// zero.
				BigDecimal saldoReal = BigDecimal.ZERO;
				NativeSql queSaldos = new NativeSql(jdbc);
				queSaldos.loadSql(CaixaHelper.class, "CaixaHelper_queSaldos.sql");
				queSaldos.setNamedParameter("CODCTABCOINT", codConta);
				queSaldos.setNamedParameter("DTREF", inicioMes);
				ResultSet rsQueSaldos = queSaldos.executeQuery();
				if (rsQueSaldos.next())
				{
					saldoReal = BigDecimalUtil.getValueOrZero(rsQueSaldos.getBigDecimal(1));
				}
				// Upper bound of the day-by-day balance window, derived from the current time
				// through TimeUtils.add.
				Timestamp dtReferencia = new Timestamp(TimeUtils.add(currentTime, 1, 5));
				saldoReal = saldoReal.add(BigDecimalUtil.getValueOrZero(SaldoBancarioHelpper.getSaldoDiasReal(codConta, inicioMes, dtReferencia)));
				controleCaixaVO.setProperty("SALDOINICIAL", saldoReal);
				// Returns the value object of the persisted entity, not the default instance built
				// above.
				return (DynamicVO) dwfEntityFacade.createEntity("ControleCaixa", (EntityVO) controleCaixaVO).getValueObject();
			}
			finally
			{
				JdbcWrapper.closeSession(jdbc);
			}
		}
		else
		{
			if (ehAcertoCarga)
			{
				return caixaVO;
			}
		}
		return null;
	}

	public static void fecharCaixaByNuCaixa(BigDecimal nuCaixa) throws Exception
	{
		// Only sessions with no DTFECHAMENTO match, so an unknown or already closed number does
		// nothing.
		Collection caixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ControleCaixa", "this.NUCAIXA = ? AND this.DTFECHAMENTO IS NULL", new Object[] {nuCaixa}));

		if (!caixa.isEmpty())
		{
			fecharCaixa((PersistentLocalEntity) caixa.iterator().next());
		}
	}

	/**
	 * Sets the closing time to now and writes the VO back to the entity. It does not check whether
	 * the session was already closed.
	 */
	public static void fecharCaixa(PersistentLocalEntity persistentCaixa) throws Exception
	{
		DynamicVO caixaVO = (DynamicVO) persistentCaixa.getValueObject();
		caixaVO.setProperty("DTFECHAMENTO", new Timestamp(System.currentTimeMillis()));

		persistentCaixa.setValueObject((EntityVO) caixaVO);
	}

	public static void fecharCaixaByUsu(BigDecimal codUsu) throws Exception
	{
		// Only non-PDV sessions match. If several are open for the user, only the first one
		// returned is closed.
		Collection caixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ControleCaixa", "this.CODUSU = ? AND this.DTFECHAMENTO IS NULL AND this.CODPDV is null", new Object[] {codUsu}));
		if (!caixa.isEmpty())
		{
			fecharCaixa((PersistentLocalEntity) caixa.iterator().next());
		}

	}

	/**
	 * Grava em MovimentacaoCaixa
	 */
	public static void gravarMovimentoCaixa(CaixaParam caixaParam) throws Exception
	{
		// Passes no account, so a user with the PDV block flag fails here before any lookup.
		validarBloqMovContaPDV();

		DynamicVO caixaVO = null;

		// An explicit session wins. Next comes the PDV-identified lookup, which is used only when
		// the CONTAPDVIDENTIFICADO property is set, and last the plain user lookup.
		if (caixaParam.caixaVO != null)
		{
			caixaVO = caixaParam.caixaVO;
		}
		else if (JapeSession.getProperty("CONTAPDVIDENTIFICADO") != null)
		{
			caixaVO = getVOCaixaAbertoPdvIdentificado(caixaParam.codUsu);
		}
		else
		{
			caixaVO = getVOCaixaAberto(caixaParam.codUsu);
		}

		// With no session and no PDV number, nothing is written. It throws only if the user is
		// flagged as a cashier.
		if ((caixaVO == null) && (caixaParam.nuCaixaPdv == null))
		{
			if (usuarioEhCaixa(caixaParam.codUsu))
			{
				throw SKError.registry(TSLevel.ERROR, "CORE_E01357", new Exception("Usuário logado é caixa, mas não há caixa aberto."));
			}
		}
		else
		{
			// nuCaixaPdv is used only when no session VO was found.
			BigDecimal nuCaixa = caixaVO == null ? caixaParam.nuCaixaPdv : caixaVO.asBigDecimal("NUCAIXA");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
			if (caixaParam.dtAlter != null)
			{
				dtAlter = caixaParam.dtAlter;
			}

			DynamicVO movimentacaoCaixa = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentacaoCaixa");
			// nuCaixaPdv overrides the session number whenever it is set. Example: caixaVO NUCAIXA
			// 10 and nuCaixaPdv 20 give a movement on session 20.
			movimentacaoCaixa.setProperty("NUCAIXA", caixaParam.getNuCaixaPdv() == null ? nuCaixa : caixaParam.nuCaixaPdv);
			movimentacaoCaixa.setProperty("ORIGEM", caixaParam.origem);
			movimentacaoCaixa.setProperty("NROUNICO", caixaParam.nroUnico);
			movimentacaoCaixa.setProperty("DTALTER", dtAlter);
			movimentacaoCaixa.setProperty("VALOR", caixaParam.valor);
			movimentacaoCaixa.setProperty("RECDESP", caixaParam.recDesp);
			movimentacaoCaixa.setProperty("CODUSU", caixaParam.codUsu);
			// A null or zero bank number is stored as null. intValue truncates, so a value such as
			// 0.5 is also stored as null.
			movimentacaoCaixa.setProperty("NUBCO", BigDecimalUtil.getValueOrZero(caixaParam.nuBco).intValue() == 0 ? null : caixaParam.nuBco);
			movimentacaoCaixa.setProperty("NUMNSU", caixaParam.numNsu);
			dwfEntityFacade.createEntity("MovimentacaoCaixa", (EntityVO) movimentacaoCaixa);
		}
	}

	public static void gravarMovimentoCaixa(BigDecimal nroUnico, BigDecimal recDesp, BigDecimal nuBco, String origem, BigDecimal valor, BigDecimal codUsu) throws Exception
	{
		DynamicVO caixaVO =  null;
		// When this context property holds a session number, that ControleCaixa row is passed in
		// explicitly. If findOne finds nothing, caixaVO stays null and the user-based lookup
		// applies.
		BigDecimal caixa = (BigDecimal) JapeSessionContext.getProperty("numero.caixa.para.lancamento.api.vendas.mm");
		if(caixa != null){
			JapeWrapper caixaDAO = JapeFactory.dao("ControleCaixa");
			caixaVO = caixaDAO.findOne("NUCAIXA = ?", caixa);
		}
	    gravarMovimentoCaixa(nroUnico, recDesp, nuBco, origem, valor, codUsu, caixaVO);

	}
	
	/**
	 * numNsu, dtAlter and nuCaixaPdv are left null, so DTALTER becomes the current time.
	 */
	public static void gravarMovimentoCaixa(BigDecimal nroUnico, BigDecimal recDesp, BigDecimal nuBco, String origem, BigDecimal valor, BigDecimal codUsu, DynamicVO caixaVO) throws Exception
	{
		CaixaParam param = new CaixaParam();
		param.nroUnico = nroUnico;
		param.recDesp = recDesp;
		param.nuBco = nuBco;
		param.origem = origem;
		param.valor = valor;
		param.codUsu = codUsu;
		param.caixaVO = caixaVO;
		gravarMovimentoCaixa(param);
	}

	/**
	 * The clone keeps every field of the source movement, such as NUCAIXA, VALOR and NUBCO, and
	 * replaces only NROUNICO and RECDESP. No PDV block validation runs here.
	 */
	public static void gravarMovimentoCaixaEstorno(DynamicVO movCaixaVO, BigDecimal nroUnico, BigDecimal recDesp) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO movimentacaoCaixa = movCaixaVO.buildClone();
		movimentacaoCaixa.setProperty("NROUNICO", nroUnico);
		movimentacaoCaixa.setProperty("RECDESP", recDesp);

		dwfEntityFacade.createEntity("MovimentacaoCaixa", (EntityVO) movimentacaoCaixa);
	}

	public static boolean usuarioEhCaixa(BigDecimal codUsuLogado) throws Exception
	{
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		// Loads the user by primary key and returns its CAIXA flag as a boolean.
		DynamicVO usuVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {codUsuLogado});

		return usuVO.asBoolean("CAIXA");
	}

	public static DynamicVO getVOCaixaAberto(BigDecimal codUsuLogado) throws Exception
	{
		DynamicVO value = null;
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

		boolean movPelaTelaAcertoOC = JapeSession.getPropertyAsBoolean(IGNORAR_VALIDACAO_USUARIO_CAIXA, false);
		if (!movPelaTelaAcertoOC && !usuarioEhCaixa(codUsuLogado))
		{
			return null;
		}
		BigDecimal contaParaCaixaAberto = (BigDecimal) JapeSession.getProperty(CONTA_PARA_CAIXA_ABERTO, BigDecimal.ZERO);
		// The "(? = 0 OR ...)" pair disables the account filter when the value is zero. Example: 0
		// matches any account, 7 matches only CODCTABCOINT 7. Only sessions without CODPDV count,
		// and the first match is taken.
		Collection<DynamicVO> caixa = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("ControleCaixa", "this.CODUSU = ? AND this.DTFECHAMENTO IS NULL AND (? = 0 OR this.CODCTABCOINT = ?) AND this.CODPDV is null", new Object[] {codUsuLogado, contaParaCaixaAberto, contaParaCaixaAberto}));
		if (!caixa.isEmpty())
		{
			value = (DynamicVO) caixa.iterator().next();
		}

		return value;
	}

	/**
	 * Unlike getVOCaixaAberto, this skips the cashier-flag check and matches only sessions that
	 * have a CODPDV.
	 */
	public static DynamicVO getVOCaixaAbertoPdvIdentificado(BigDecimal codUsuLogado) throws Exception
	{
		DynamicVO value = null;
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

		BigDecimal contaParaCaixaAberto = (BigDecimal) JapeSession.getProperty(CONTA_PARA_CAIXA_ABERTO, BigDecimal.ZERO);

		Collection<DynamicVO> caixa = dwfEntity.findByDynamicFinderAsVO(
				new FinderWrapper("ControleCaixa", "this.CODUSU = ? AND this.DTFECHAMENTO IS NULL AND (? = 0 OR this.CODCTABCOINT = ?) AND this.CODPDV IS NOT NULL", new Object[] {codUsuLogado, contaParaCaixaAberto, contaParaCaixaAberto}));
		if (!caixa.isEmpty())
		{
			value = (DynamicVO) caixa.iterator().next();
		}

		return value;
	}

	/**
	 * The account comes from the argument, and zero matches any account. The cashier check is
	 * evaluated before the flag, so the user record is read even when the flag is set.
	 */
	public static DynamicVO getVOCaixaAberto(BigDecimal codUsuLogado, BigDecimal codConta) throws Exception
	{
		DynamicVO value = null;
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

		boolean movPelaTelaAcertoOC = JapeSession.getPropertyAsBoolean(IGNORAR_VALIDACAO_USUARIO_CAIXA, false);
		if (!usuarioEhCaixa(codUsuLogado) && !movPelaTelaAcertoOC)
		{
			return null;
		}
		Collection<DynamicVO> caixa = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("ControleCaixa", "this.CODUSU = ? AND (? = 0 OR CODCTABCOINT = ?) AND this.DTFECHAMENTO IS NULL AND this.CODPDV is null", new Object[] { codUsuLogado, codConta, codConta }));
		if (!caixa.isEmpty())
			value = (DynamicVO) caixa.iterator().next();
		return value;
	}

	public static void validarContaBancaria(BigDecimal codConta, BigDecimal codUsu) throws Exception
	{

		boolean movPelaTelaAcertoOC = JapeSession.getPropertyAsBoolean(IGNORAR_VALIDACAO_USUARIO_CAIXA, false);

		// Either of the two compensation properties disables the cash-account and missing-session
		// checks below.
		boolean compensacaoAutomatica = JapeSession.getPropertyAsBoolean("br.com.meldaria.fin.CompensacaoFinanceira", false)
		      || JapeSession.getPropertyAsBoolean("br.com.meldaria.compensacao.devolucao.credito.debito", false);
		
		boolean ignoraValidacaoBaixaPixTEF = JapeSession.getPropertyAsBoolean("ignora.validacao.bancaria.pixtef", false);

		if (codConta != null)
		{
			DynamicVO contaBancariaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codConta });
			// A nonzero CODOPEREXCL restricts the account to that user. Codes are compared as int,
			// so a different codUsu throws.
			if ((contaBancariaVO.asInt("CODOPEREXCL") != 0) && contaBancariaVO.asInt("CODOPEREXCL") != codUsu.intValue())
				throw SKError.registry(TSLevel.ERROR, "CORE_E01359", new Exception("Conta " + codConta + ", é exclusiva do operador: " + contaBancariaVO.asBigDecimal("CODOPEREXCL") + " - " + contaBancariaVO.asString("Usuario2.NOMEUSU")));

			// A class "Z" account is rejected for a non-cashier unless compensation, the ignore
			// flag or CONTAPDVIDENTIFICADO applies.
			if (!compensacaoAutomatica && !movPelaTelaAcertoOC && "Z".equals(contaBancariaVO.asString("CLASSE")) && !usuarioEhCaixa(codUsu) && JapeSession.getProperty("CONTAPDVIDENTIFICADO") == null)
				throw SKError.registry(TSLevel.ERROR, "CORE_E01358", new Exception("A conta '" + codConta.toString() + "' é uma conta caixa e só pode ser usada por um usuário caixa."));
		}

		// The lookup is filtered by CONTA_PARA_CAIXA_ABERTO, not by codConta, and returns null for
		// non-cashiers while the ignore flag is unset.
		DynamicVO caixaVO = getVOCaixaAberto(codUsu);
		if (movPelaTelaAcertoOC && (caixaVO == null) && (!compensacaoAutomatica))
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E01360", new Exception("A baixa dos títulos vinculados a Ordem de Carga deve ser feita pelo usuário que abriu o caixa."));
		}

		// Rejects an account other than the open session's. Example: session on account 3 and
		// codConta 5 throws. The check is skipped for a null or zero account, the PIX/TEF flag or
		// a PDV context.
		if ((caixaVO != null) && (codConta != null) && (codConta.intValue() != 0) && ignoraValidacaoBaixaPixTEF == false && JapeSession.getProperty("CONTAPDVIDENTIFICADO") == null && caixaVO.asInt("CODCTABCOINT") != codConta.intValue())
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E01361", new Exception("Conta bancária " + codConta.intValue() + " difere da conta " + caixaVO.asInt("CODCTABCOINT") + " atualmente aberta pelo caixa!"));
		}
	}

	public static boolean existeMovimentoCaixa(String origem, BigDecimal nroUnico) throws Exception
	{
		// True when any movement exists with this origin and number, whatever its session.
		Collection movCaixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = ? AND this.NROUNICO = ?", new Object[] {origem, nroUnico}));

		return !movCaixa.isEmpty();
	}

	/**
	 * Valida se o usuário logado está com o bloqueio de baixa contabancária caixa do módulo PDV
	 */
	public static void validarBloqMovContaPDV() throws Exception
	{
		validarBloqMovContaPDV(null, false);
	}

	/**
	 * Valida se o usuário logado está com o bloqueio de baixa contabancária caixa do módulo PDV
	 */
	public static void validarBloqMovContaPDV(BigDecimal arg, boolean estorno) throws Exception
	{
		// Without authentication info, or without the block flag, the method returns without any
		// check.
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		boolean movimentoValido = true;

		if (authInfo != null && authInfo.isBloqMovContaPDV())
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codConta;
			// For reversals, arg is a MovimentoBancario key and the account is read from that row.
			// Otherwise arg is the account itself.
			if (estorno)
			{
				DynamicVO movimentoBancarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[] { arg });
				codConta = movimentoBancarioVO.asBigDecimal("CODCTABCOINT");
			}
			else
			{
				codConta = arg;
			}
			// A null account counts as invalid, so the no-argument overload always throws for
			// blocked users.
			if (codConta == null)
			{
				movimentoValido = false;
			}
			else
			{
				DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codConta });
				// Only an account whose CLASSE is "Z" makes the movement invalid. Any other class
				// passes.
				if ("Z".equals(contaBancariaVO.asString("CLASSE")))
				{
					movimentoValido = false;
				}
			}

			if (!movimentoValido)
			{
				throw SKError.registry(TSLevel.ERROR, "CORE_E01362", new MGEModelException("Usuário cadastrado como ECF e Caixa só pode realizar baixas/estornos na conta caixa no FastService."));
			}
		}
	}

	public static boolean usuarioEhGerenteCaixa(BigDecimal codUsuLogado) throws Exception
	{
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

		DynamicVO usuVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {codUsuLogado});
		// True when CONTACESSO contains "Y" or "F".
		String contAcesso = usuVO.asString("CONTACESSO");
		return contAcesso.contains("Y") || contAcesso.contains("F");
	}
	
	/**
	 * Finds the session number of the movement linked to this bank entry, using the first row
	 * only, then loads that session. If no row exists, session zero is looked up. Any exception
	 * yields null.
	 */
	public static DynamicVO getVOCaixaMovimentoBaixado(BigDecimal nuBco) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = null;
		ResultSet rsMCX = null;
		BigDecimal nuCaixa = BigDecimal.ZERO;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUCAIXA FROM TGFMCX WHERE NUBCO = :NUBCO");
			sql.setNamedParameter("NUBCO", nuBco);
			
			rsMCX = sql.executeQuery();
			
			if (rsMCX.next()) {
				nuCaixa = rsMCX.getBigDecimal("NUCAIXA");
			}
			
			JapeWrapper caixaDAO = JapeFactory.dao("ControleCaixa");
			DynamicVO movCaixa = caixaDAO.findOne("NUCAIXA = ?", nuCaixa);
			
			return movCaixa;
		} catch(Exception e) {
			return null;
		} finally {
			JdbcUtils.closeResultSet(rsMCX);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Parameter holder for gravarMovimentoCaixa, which reads the private fields directly. Fields
	 * left unset stay null.
	 */
	public static class CaixaParam
	{
		private BigDecimal	nroUnico;
		private BigDecimal	recDesp;
		private BigDecimal	nuBco;
		private String		origem;
		private BigDecimal	valor;
		private BigDecimal	codUsu;
		private String		numNsu;
		private Timestamp	dtAlter;
		private DynamicVO	caixaVO;
		/**
		 * Used when no session VO is resolved, and it overrides the session VO's NUCAIXA when both
		 * are present.
		 */
		private BigDecimal	nuCaixaPdv;

		public BigDecimal getNuCaixaPdv()
		{
			return nuCaixaPdv;
		}

		public void setNuCaixaPdv(BigDecimal nuCaixaPdv)
		{
			this.nuCaixaPdv = nuCaixaPdv;
		}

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

		public DynamicVO getCaixaVO()
		{
			return caixaVO;
		}

		public void setCaixaVO(DynamicVO caixaVO)
		{
			this.caixaVO = caixaVO;
		}

	}

}
