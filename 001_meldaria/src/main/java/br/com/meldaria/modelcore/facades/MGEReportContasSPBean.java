/*
 * Reads and stores, per user and per report type, which bank accounts are chosen for a report and
 * whether only active accounts are shown. getContas loads every TSICTA account and sorts each into
 * a "selecionadas" or "disponiveis" element, using the CRLF-separated list saved in TSICONF, then
 * adds both elements and an "ativo" flag to the response. salvaConfiguracaoContas writes both
 * settings back through salvaConfiguracao. Both settings use keys derived from
 * CustomReportUtils.CHAVE_CONF_CONTAS for the request's tipoRel.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.report.CustomReportUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class MGEReportContasSPBean implements SessionBean {

	/**
	 * Kept so salvaConfiguracaoContas can mark the container transaction for rollback when a save
	 * fails.
	 */
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	public void getContas(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade entityFacadeDwf = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacadeDwf.getJdbcWrapper();
			// This one JDBC session serves the account query and both buscaConfigurcoes calls; the
			// finally block closes it.
			jdbc.openSession();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			String tipoRel = XMLUtils.getAttributeAsString(param, "tipoRel");

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			String chaveConfConta = CustomReportUtils.CHAVE_CONF_CONTAS.get(tipoRel);
			// The active-only key drops the last two characters of the account key and appends
			// "_A"; for example, "ABCDE" becomes "ABC_A". A key shorter than two characters throws
			// StringIndexOutOfBoundsException.
			String chaveConfSomenteAtiva = chaveConfConta.substring(0, chaveConfConta.length() - 2) + "_A";

			// When nothing is saved, the null becomes "", which split turns into [""]. That is why
			// the loop below skips empty entries. A saved value "12\r\n7" gives ["12", "7"].
			String[] arrayContasSelecionadas = StringUtils.getNullAsEmpty(buscaConfigurcoes(jdbc, codUsu, chaveConfConta)).split("\r\n");

			NativeSql sqlContasDisponiveis = new NativeSql(jdbc);

			sqlContasDisponiveis.appendSql(" SELECT ");
			sqlContasDisponiveis.appendSql("     CODCTABCOINT, ");
			sqlContasDisponiveis.appendSql("     DESCRICAO, ");
			sqlContasDisponiveis.appendSql("     ATIVA ");
			sqlContasDisponiveis.appendSql(" FROM TSICTA ");
			sqlContasDisponiveis.appendSql(" ORDER BY DESCRICAO ");

			ResultSet rsContasDisponivel = sqlContasDisponiveis.executeQuery();

			Element contas = new Element("contas");
			Element contasSelecionadas = new Element("selecionadas");
			Element contasDisponiveis = new Element("disponiveis");

			while (rsContasDisponivel.next()) {

				boolean contaEstaSelecionada = false;

				for (String conta : arrayContasSelecionadas) {
					// Integer.valueOf is unboxed and compared numerically with the column value. A
					// non-numeric saved entry throws NumberFormatException, which reaches the
					// catch and is rethrown.
					if (!"".equals(conta) && Integer.valueOf(conta) == rsContasDisponivel.getInt("CODCTABCOINT")) {
						contaEstaSelecionada = true;
						break;
					}
				}

				Element conta = new Element("conta");
				conta.setAttribute("descricao", StringUtils.getNullAsEmpty(rsContasDisponivel.getString("DESCRICAO")));
				conta.setAttribute("conta", rsContasDisponivel.getBigDecimal("CODCTABCOINT").toString());
				conta.setAttribute("ativa", rsContasDisponivel.getString("ATIVA"));

				if (contaEstaSelecionada) {
					contasSelecionadas.addContent(conta);
				} else {
					contasDisponiveis.addContent(conta);
				}
			}

			// "disponiveis" is added before "selecionadas", so the response keeps that order.
			contas.addContent(contasDisponiveis);
			contas.addContent(contasSelecionadas);

			String somenteContasAtivas = buscaConfigurcoes(jdbc, codUsu, chaveConfSomenteAtiva);
			if (somenteContasAtivas == null) {
				// Se o usuário nunca configurou para mostrar
				// somente as ativas entra valor padrão
				contas.setAttribute("ativo", "N");
			} else {
				// Only the character at index 11 of the stored value is sent. A stored value
				// shorter than 12 characters throws StringIndexOutOfBoundsException.
				// salvaConfiguracaoContas stores the client's raw "ativo" attribute under this
				// key.
				contas.setAttribute("ativo", String.valueOf(somenteContasAtivas.charAt(11)));
			}

			ctx.getBodyElement().addContent(contas);
		} catch (Exception e) {
			// Every failure, including parse and index errors, leaves as an MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns CONF from the TSICONF row matching FORM and CODUSU, or null when no row matches.
	 * Only the first row is read.
	 */
	private String buscaConfigurcoes(JdbcWrapper jdbc, BigDecimal codUsu, String conf) throws Exception {
		String result = null;

		// Busca a configuração gravada pelo usuário para o
		// formulário informado
		NativeSql sqlContasSelecionadas = new NativeSql(jdbc);
		sqlContasSelecionadas.appendSql(" SELECT ");
		sqlContasSelecionadas.appendSql("     CONF ");
		sqlContasSelecionadas.appendSql(" FROM TSICONF ");
		sqlContasSelecionadas.appendSql(" WHERE FORM = ? ");
		sqlContasSelecionadas.appendSql(" AND CODUSU = ? ");
		sqlContasSelecionadas.addParameter(conf);
		sqlContasSelecionadas.addParameter(codUsu);
		ResultSet rs = sqlContasSelecionadas.executeQuery();
		if (rs.next()) {
			result = rs.getString("CONF");
		}

		return result;
	}

	public void salvaConfiguracaoContas(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		try {
			// The Jape session wraps both saves.
			hnd = JapeSession.open();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			String ativo = XMLUtils.getRequiredAttributeAsString(param, "ativo");
			// "selecionadas" is optional, so null may be stored as the account list.
			String contasSelecionadas = XMLUtils.getAttributeAsString(param, "selecionadas");
			String tipoRel = XMLUtils.getAttributeAsString(param, "tipoRel");
			String chaveConfConta = CustomReportUtils.CHAVE_CONF_CONTAS.get(tipoRel);
			String chaveConfSomenteAtiva = chaveConfConta.substring(0, chaveConfConta.length() - 2) + "_A";
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			salvaConfiguracao(chaveConfConta, codUsu, contasSelecionadas);
			salvaConfiguracao(chaveConfSomenteAtiva, codUsu, ativo);

		} catch (Exception e) {
			// Marking the transaction rollback-only keeps the account list from being committed
			// when the active flag fails to save, and the reverse.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Upsert keyed by (form, codUsu). If a row exists, only CONF is replaced; a FinderException
	 * means there is none, so a new row is created with FORM, CODUSU and CONF set.
	 */
	private void salvaConfiguracao(String form, BigDecimal codUsu, String conf) throws Exception {
		EntityFacade entityFacadeDwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO configuracaoVO = null;
		try {
			PersistentLocalEntity persistentConfUsuario = entityFacadeDwf.findEntityByPrimaryKey("ConfiguracaoUsuario", new Object[] { form, codUsu });
			configuracaoVO = (DynamicVO) persistentConfUsuario.getValueObject();
			configuracaoVO.setProperty("CONF", conf);
			persistentConfUsuario.setValueObject((EntityVO) configuracaoVO);
		} catch (FinderException e) {
			configuracaoVO = (DynamicVO) entityFacadeDwf.getDefaultValueObjectInstance("ConfiguracaoUsuario");
			configuracaoVO.setProperty("FORM", form);
			configuracaoVO.setProperty("CODUSU", codUsu);
			configuracaoVO.setProperty("CONF", conf);
			entityFacadeDwf.createEntity("ConfiguracaoUsuario", (EntityVO) configuracaoVO);
		}
	}
}
