/*
 * Sends the user who asked for a limit release a notice about that release, as an in-app system
 * notice, a queued email, or both. The static entry builds a fresh helper for each call, so the
 * facade and event-name fields hold state for that one call only. enviaNotificacao compares the
 * given record with the row stored in TSILIB, picks an email template, then dispatches by the
 * requester's delivery setting. Title, status word and message text all come from the same
 * three-way classification of REPROVADO, VLRATUAL and VLRLIBERADO, and their &{NAME} placeholders
 * are filled from a map of values.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.facades.ModeloEmailSPBean;
import br.com.meldaria.modelcore.senders.ConfigEmailUtilDAO;
import br.com.meldaria.modelcore.util.AutoLinkProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class EnvioNotificacaoLiberacaoLimitesHelper {
	/**
	 * Set at the start of enviaNotificacao; the private methods that read it must run after that
	 * point.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Event description read from VGFLIBEVE; only the in-app notice uses it, while the email path
	 * gets its name from evento().
	 */
	private String nomeEvento;

	/**
	 * A new helper per call keeps field state from carrying over between notifications; lookup and
	 * insert exceptions propagate to the caller.
	 */
	public static void enviarNotificacao(DynamicVO liberacaolimiteVO) throws Exception {
		EnvioNotificacaoLiberacaoLimitesHelper helper = new EnvioNotificacaoLiberacaoLimitesHelper();
		helper.enviaNotificacao(liberacaolimiteVO);
	}

@SuppressWarnings("deprecation")
	private void enviaNotificacao(DynamicVO liberacaolimiteVO) throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codUsuSolict = liberacaolimiteVO.asBigDecimal("CODUSUSOLICIT");
		BigDecimal codUsuarioLiberacao = liberacaolimiteVO.asBigDecimal("CODUSULIB");
		// Must be set before enviaNotificacaoMeldariaOM, which puts it into NOME_EVENTO.
		nomeEvento = NativeSql.getString("DESCRICAO", "VGFLIBEVE", "EVENTO = ?", liberacaolimiteVO.asBigDecimal("EVENTO"));
		
		DynamicVO usuarioSolicitanteVO = getUsuarioVO(codUsuSolict);
		DynamicVO usuarioAutorizadoLiberacaoVO = getUsuarioVO(codUsuarioLiberacao);
		DynamicVO modeloEmailVO = null;
		Timestamp dhLib = liberacaolimiteVO.asTimestamp("DHLIB");
		if (dhLib == null) {
            // data nula: usa uma data fixa no ano 2000 para permitir a comparação
			dhLib = Timestamp.valueOf("2000-01-01 00:00:00");
		}
		// Reads the liberator and release date currently stored for the same key (NUCHAVE, TABELA,
		// EVENTO, SEQUENCIA, SEQCASCATA, NUCLL); null numeric key parts are sent as zero.
		BigDecimal atualCodigoUsuarioLiberacao = NativeSql.getBigDecimal("CODUSULIB", "TSILIB",
				"NUCHAVE = ?  AND TABELA = ? AND EVENTO = ? AND SEQUENCIA = ? AND SEQCASCATA = ? AND NUCLL = ?",
				new Object[] { liberacaolimiteVO.asBigDecimalOrZero("NUCHAVE"), liberacaolimiteVO.asString("TABELA"),
						liberacaolimiteVO.asBigDecimalOrZero("EVENTO"), liberacaolimiteVO.asBigDecimalOrZero("SEQUENCIA"),
						liberacaolimiteVO.asBigDecimalOrZero("SEQCASCATA"), liberacaolimiteVO.asBigDecimalOrZero("NUCLL") });

		Timestamp atualDataLiberacao = NativeSql.getTimestamp("DHLIB", "TSILIB",
				"NUCHAVE = ?  AND TABELA = ? AND EVENTO = ? AND SEQUENCIA = ? AND SEQCASCATA = ? AND NUCLL = ?",
				new Object[] { liberacaolimiteVO.asBigDecimalOrZero("NUCHAVE"), liberacaolimiteVO.asString("TABELA"),
						liberacaolimiteVO.asBigDecimalOrZero("EVENTO"), liberacaolimiteVO.asBigDecimalOrZero("SEQUENCIA"),
						liberacaolimiteVO.asBigDecimalOrZero("SEQCASCATA"), liberacaolimiteVO.asBigDecimalOrZero("NUCLL") });
		if (atualDataLiberacao == null) {
            // data nula: usa uma data fixa no ano 2000 para permitir a comparação
			atualDataLiberacao = Timestamp.valueOf("2000-01-01 00:00:00");
		}
		
		// Template comes from the MODEMAILLIBLIM setting of the liberator's company in
		// EmpresaFinanceiro; when the liberator, its company or that setting is missing,
		// modeloEmailVO stays null.
		if (usuarioAutorizadoLiberacaoVO != null && usuarioAutorizadoLiberacaoVO.asBigDecimal("CODEMP") != null) {
			try {
				DynamicVO empVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
						new Object[] { usuarioAutorizadoLiberacaoVO.asBigDecimal("CODEMP") });

				if (empVO.asBigDecimal("MODEMAILLIBLIM") != null)
					modeloEmailVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloEmail",
							new Object[] { empVO.asBigDecimal("MODEMAILLIBLIM") });

			} catch (Exception e) {
				throw e;
			}
		}

		// Fallback template with content from a bundled resource and a subject whose &{STATUS} is
		// later filled by getStatusLiberacaoLimite.
		if (modeloEmailVO == null) {
			modeloEmailVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ModeloEmail");
			modeloEmailVO.setProperty("CONTEUDO", StringUtils.loadStringFromResource(ModeloEmailSPBean.class, "ModeloEmailSPBean_modeloEmailLL.txt"));
			modeloEmailVO.setProperty("ASSUNTO", "A liberação de limites que você solicitou foi &{STATUS}");
		}

		// Sends only when a requester exists and either the stored date differs from the given one
		// or the stored liberator is nonzero. Example: given DHLIB null, stored DHLIB null and
		// stored CODUSULIB null, both dates become the fixed date and the code becomes zero, so
		// nothing is sent; a stored CODUSULIB of 5 would send.
		if ((usuarioSolicitanteVO != null) && ((atualDataLiberacao.compareTo(dhLib) != 0) || (BigDecimalUtil.getValueOrZero(atualCodigoUsuarioLiberacao).compareTo(BigDecimal.ZERO) != 0))) {
			// TIPENVNOTSOL 'S' gives only the system notice, 'E' only the email, 'A' both; any
			// other value, including null, sends nothing.
			String tipoEnvio = usuarioSolicitanteVO.asString("TIPENVNOTSOL");
			if (("S".equals(tipoEnvio)) || ("A".equals(tipoEnvio))) {
				enviaNotificacaoMeldariaOM(liberacaolimiteVO);
			}

			if (("E".equals(tipoEnvio)) || ("A".equals(tipoEnvio))) {
				enviaNotificacaoEmail(liberacaolimiteVO, modeloEmailVO, usuarioSolicitanteVO);
			}
		}
	}

	/**
	 * A null code returns null without a lookup; otherwise the Usuario entity is fetched by
	 * primary key.
	 */
	private DynamicVO getUsuarioVO(BigDecimal codUsuario) throws Exception {
		if (codUsuario == null) {
			return null;
		}

		return (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuario });
	}

	/**
	 * Inserts an AvisoSistema addressed to the requester (CODUSU), with the liberator as sender.
	 * EVENTO and NUCHAVE must be non-null because toString is called on them.
	 */
	private void enviaNotificacaoMeldariaOM(DynamicVO liberacaolimiteVO) throws Exception {
		HashMap<String, String> vars = new HashMap<String, String>();

		vars.put("CODIGO_EVENTO", liberacaolimiteVO.asBigDecimal("EVENTO").toString());
		vars.put("NUCHAVE", liberacaolimiteVO.asBigDecimal("NUCHAVE").toString());
		vars.put("NOME_EVENTO", nomeEvento);
		vars.put("VALOR_SOLICITADO", StringUtils.formatNumeric(liberacaolimiteVO.asBigDecimal("VLRATUAL")).trim().toString());
		vars.put("VALOR_LIBERADO", StringUtils.formatNumeric(liberacaolimiteVO.asBigDecimal("VLRLIBERADO")).trim().toString());
		vars.put("OBSERVACAO_LIBERADOR", liberacaolimiteVO.asString("OBSLIB"));
		// Placeholders written by getTipoDeTitulo and getMensagem, such as &{NUCHAVE}, are
		// resolved here from vars, so every name they use has to be put into the map above.
		String conteudoTitulo = StringUtils.replaceVarsOfAnd(vars, getTipoDeTitulo(liberacaolimiteVO));
		String conteudoNotificacao = StringUtils.replaceVarsOfAnd(vars, getMensagem(liberacaolimiteVO));

		
		DynamicVO avisoSistemaVo = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");

		avisoSistemaVo.setProperty("CODUSU", liberacaolimiteVO.asBigDecimal("CODUSUSOLICIT"));
		avisoSistemaVo.setProperty("TITULO", conteudoTitulo);
		avisoSistemaVo.setProperty("IDENTIFICADOR", "LIBERACAO_LIMITES");
		avisoSistemaVo.setProperty("TIPO", "P");
		avisoSistemaVo.setProperty("DESCRICAO", conteudoNotificacao);
		avisoSistemaVo.setProperty("CODUSUREMETENTE", liberacaolimiteVO.asBigDecimal("CODUSULIB"));
		avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());

		this.dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistemaVo);
	}

	/**
	 * With DHLIB set, REPROVADO 'N' and VLRATUAL not above VLRLIBERADO counts as approved (100 vs
	 * 100). 'N' with VLRATUAL above a nonzero VLRLIBERADO counts as partial (100 vs 60). 'S' with
	 * VLRLIBERADO null or zero counts as denied. Any other combination, such as 'N' with 100 vs 0,
	 * falls through to an empty title.
	 */
	private String getTipoDeTitulo(DynamicVO liberacaolimiteVO) throws Exception {
		if (liberacaolimiteVO.getProperty("DHLIB") != null) {
			String reprovado = liberacaolimiteVO.asString("REPROVADO");
			BigDecimal vlrAtual = liberacaolimiteVO.asBigDecimal("VLRATUAL");
			BigDecimal vlrLiberado = liberacaolimiteVO.asBigDecimal("VLRLIBERADO");
			if (("N".equals(reprovado)) && (vlrAtual.compareTo(vlrLiberado) <= 0))
				return "A liberação solicitada para o documento &{NUCHAVE} foi aprovada.";
			if (("N".equals(reprovado)) && (vlrAtual.compareTo(vlrLiberado) > 0) && (vlrLiberado.compareTo(BigDecimal.ZERO) != 0))
				return "O documento &{NUCHAVE} foi liberado parcialmente";
			if (("S".equals(reprovado)) && (BigDecimalUtil.getValueOrZero(vlrLiberado).compareTo(BigDecimal.ZERO) == 0)) {
				return "A liberação solicitada para o documento &{NUCHAVE} foi negada.";
			}
		} else {
			return "A liberação solicitada anteriormente para o documento &{NUCHAVE} foi atualizada.";
		}

		return "";
	}

	/**
	 * Same classification as getTipoDeTitulo, returning the word used for &{STATUS} in the email;
	 * a null DHLIB gives ATUALIZADA.
	 */
	private String getStatusLiberacaoLimite(DynamicVO liberacaolimiteVO) throws Exception {
		if (liberacaolimiteVO.getProperty("DHLIB") != null) {
			String reprovado = liberacaolimiteVO.asString("REPROVADO");
			BigDecimal vlrAtual = liberacaolimiteVO.asBigDecimal("VLRATUAL");
			BigDecimal vlrLiberado = liberacaolimiteVO.asBigDecimal("VLRLIBERADO");
			if (("N".equals(reprovado)) && (vlrAtual.compareTo(vlrLiberado) <= 0))
				return "APROVADA";
			if (("N".equals(reprovado)) && (vlrAtual.compareTo(vlrLiberado) > 0) && (vlrLiberado.compareTo(BigDecimal.ZERO) != 0))
				return "APROVADA PARCIALMENTE";
			if (("S".equals(reprovado)) && (BigDecimalUtil.getValueOrZero(vlrLiberado).compareTo(BigDecimal.ZERO) == 0)) {
				return "NEGADA";
			}
		} else {
			return "ATUALIZADA";
		}

		return "";
	}

	/**
	 * With DHLIB set, builds HTML in this order: the event lines for the matched case, then a
	 * linked document reference, then the liberator's note when OBSLIB is non-empty. The partial
	 * case also lists the requested and released values. A null DHLIB returns fixed pending text.
	 */
	private String getMensagem(DynamicVO liberacaolimiteVO) throws Exception {
		if (liberacaolimiteVO.getProperty("DHLIB") != null) {
			String reprovado = liberacaolimiteVO.asString("REPROVADO");
			BigDecimal vlrAtual = liberacaolimiteVO.asBigDecimal("VLRATUAL");
			BigDecimal vlrLiberado = liberacaolimiteVO.asBigDecimal("VLRLIBERADO");

			// Finds the Instancia whose NOMETAB equals the release's TABELA; only the first match
			// is used, and with none the document reference is left out.
			Collection<DynamicVO> instanciaVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"Instancia", "this.NOMETAB = ?", new Object[] { liberacaolimiteVO.asString("TABELA") }));

			DynamicVO instanciaEntityVO = null;

			StringBuffer msg = new StringBuffer();

			StringBuffer numeroNota = null;
			if (instanciaVO.iterator().hasNext()) {
				instanciaEntityVO = (DynamicVO) instanciaVO.iterator().next();
				numeroNota = new StringBuffer();
				numeroNota
						.append(instanciaEntityVO.asString("DESCRINSTANCIA"))
						.append(" ")
						.append(liberacaolimiteVO.asBigDecimal("NUCHAVE"))
						.append("<br/>");
			}

			if (("N".equals(reprovado)) && (vlrAtual.compareTo(vlrLiberado) <= 0))
				msg.append("Evento: &{CODIGO_EVENTO} - &{NOME_EVENTO}").append("<br/>");
			else if (("N".equals(reprovado)) && (vlrAtual.compareTo(vlrLiberado) > 0)
					&& (vlrLiberado.compareTo(BigDecimal.ZERO) != 0)) {
				msg.append("Evento: &{CODIGO_EVENTO} - &{NOME_EVENTO}.").append("<br/>");
				msg.append("Valor solicitado: &{VALOR_SOLICITADO}.").append("<br/>");
				msg.append("Valor liberado: &{VALOR_LIBERADO}.").append("<br/>");
			} else if (("S".equals(reprovado))
					&& (BigDecimalUtil.getValueOrZero(vlrLiberado).compareTo(BigDecimal.ZERO) == 0)) {
				msg.append("Evento: &{CODIGO_EVENTO} - &{NOME_EVENTO}.").append("<br/>");
			}

			if (numeroNota != null) {
				// Turns the 'DESCRINSTANCIA NUCHAVE' text into links before it joins the message.
				String linkNumeroNota = AutoLinkProcessor.generateLinks(numeroNota.toString());
				msg.append(linkNumeroNota);
			}

			if (!StringUtils.isEmpty(liberacaolimiteVO.asString("OBSLIB"))) {
				msg.append("\tObs: &{OBSERVACAO_LIBERADOR}");
			}

			return msg.toString();
		}
		return "O mesmo se encontra novamente pendente de liberação.";
	}

	/**
	 * Fills the template, resolves an SMTP account and queues the email in MSDFilaMensagem for the
	 * requester's EMAIL; nothing is sent directly here.
	 */
	private void enviaNotificacaoEmail(DynamicVO liberacaolimiteVO, DynamicVO modeloEmailVO, DynamicVO usuarioVO)
			throws Exception {
		DynamicVO usuarioLiberacaoVO = getUsuarioVO(liberacaolimiteVO.asBigDecimal("CODUSULIB"));

		new ConfigEmailUtilDAO();

		HashMap<String, String> vars = new HashMap<String, String>();

		BigDecimal codigoEvento = liberacaolimiteVO.asBigDecimal("EVENTO");
		vars.put("CODIGO_EVENTO", codigoEvento.toString());
		vars.put("NUCHAVE", liberacaolimiteVO.asBigDecimal("NUCHAVE").toString());
		// The name comes from evento(), not from the nomeEvento field, and is null when that
		// lookup fails.
		vars.put("NOME_EVENTO", evento(codigoEvento));
		vars.put("CODIGO_USUARIO_SOLICITANTE", String.valueOf(liberacaolimiteVO.asBigDecimal("CODUSUSOLICIT")));
		vars.put("NOME_USUARIO_SOLICITANTE", usuarioVO.asString("NOMEUSU"));

		Timestamp dataSolicitacao = liberacaolimiteVO.asTimestamp("DHSOLICIT");
		// Dates are formatted day/month/year; a null request date becomes empty text.
		vars.put("DH_SOLICITACAO", (dataSolicitacao != null ? TimeUtils.formataDDMMYYYY(dataSolicitacao) : "").toString());
		vars.put("VALOR_LIMITE", liberacaolimiteVO.asBigDecimal("VLRLIMITE").toString());
		vars.put("VALOR_SOLICITADO", liberacaolimiteVO.asBigDecimal("VLRATUAL").toString());
		vars.put("VALOR_LIBERADO", liberacaolimiteVO.asBigDecimal("VLRLIBERADO").toString());
		vars.put("CODIGO_USUARIO_LIBERADOR", liberacaolimiteVO.asBigDecimal("CODUSULIB").toString());
		vars.put("NOME_USUARIO_LIBERADOR", usuarioLiberacaoVO.asString("NOMEUSU"));

		Timestamp dataLiberacao = liberacaolimiteVO.asTimestamp("DHLIB");
		// A null release date is shown as the current date.
		vars.put("DH_LIBERACAO",
				TimeUtils
						.formataDDMMYYYY(
								dataLiberacao == null ? new Timestamp((new Date()).getTime()) : dataLiberacao)
						.toString());
		vars.put("OBSERVACAO_LIBERADOR", liberacaolimiteVO.asString("OBSLIB"));
		vars.put("STATUS", getStatusLiberacaoLimite(liberacaolimiteVO));
		String modeloEmailConteudo = StringUtils.replaceVarsOfAnd(vars, modeloEmailVO.asString("CONTEUDO"));
		String modeloEmailAssunto = StringUtils.replaceVarsOfAnd(vars, modeloEmailVO.asString("ASSUNTO"));

		MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) this.dwfEntityFacade.getDefaultValueObjectInstance(
				"MSDFilaMensagem", MSDFilaMensagemVO.class);

		// Uses the template's CODSMTP, else the CODSMTP of the liberator's company in
		// EmpresaFinanceiro; if neither is found, the queue row keeps its default.
		BigDecimal codSmtp = modeloEmailVO.asBigDecimal("CODSMTP");
		if (codSmtp == null) {
			BigDecimal codEmpresa = usuarioLiberacaoVO.asBigDecimal("CODEMP");
			DynamicVO empresaVO = codEmpresa != null ? (DynamicVO) this.dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("Empresa", codEmpresa) : null;
			DynamicVO empresaFinanceiroVO = empresaVO != null ? empresaVO.asDymamicVO("EmpresaFinanceiro") : null;
			codSmtp = empresaFinanceiroVO != null ? empresaFinanceiroVO.asBigDecimal("CODSMTP") : null;
		}
		filaVO.setCODCON(BigDecimal.ZERO);
		if (codSmtp != null) {
			filaVO.setCODSMTP(codSmtp);
		}
		filaVO.setEMAIL(usuarioVO.asString("EMAIL"));
		filaVO.setCODMSG(null);
		filaVO.setSTATUS("Pendente");
		filaVO.setTIPOENVIO("E");
		filaVO.setTIPODOC("L");
		// The queue entry starts as Pendente and allows at most three send attempts.
		filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
		// Encoding to ISO-8859-1 and decoding back turns characters outside that charset into '?'
		// before the content is stored as a char array.
		filaVO.setMENSAGEM(new String(modeloEmailConteudo.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
		filaVO.setASSUNTO(modeloEmailAssunto);
		this.dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
	}
	
	/**
	 * Opens its own JapeSession and JDBC session for the EventosLiberacao lookup and closes both
	 * in finally; any exception is printed and swallowed, leaving the result null.
	 */
	public String evento(BigDecimal codigoEvento) {
		String descricao = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			descricao = EventosLiberacao.getDescricao(codigoEvento.intValue(), jdbc);
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return descricao;	
	}
}
