/*
 * Session bean whose handlers read attributes from the request's "param" element and write their
 * results as attributes or child elements of the response body. salvaContaClinte and
 * getDadosEmitente write and read ContaCliente rows, keyed by bank, branch and normalized account,
 * inside a JapeSession that each call opens and closes itself. The other handlers only compute:
 * getCmc7 and getValuesAndValidBanda both build their output through gerarCMC7, which places three
 * modulo-10 check digits from CMC7Helper between the field blocks. Failures are rethrown through
 * MGEModelException.throwMe, and salvaContaClinte first marks the transaction rollback-only
 * through the context stored by setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CMC7Helper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class Cmc7SPBean implements SessionBean {

	/**
	 * The container sets this through setSessionContext, and salvaContaClinte calls
	 * setRollbackOnly on it, so it must be set before that handler runs.
	 */
	private SessionContext context;

	/**
	 * Upserts a ContaCliente row. When the key (bank, branch, normalized account) exists, only the
	 * document and issuer name are updated; otherwise a new row is created with all five columns.
	 */
	public void salvaContaClinte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String agencia = XMLUtils.getAttributeAsString(param, "agencia");
			BigDecimal banco = XMLUtils.getAttributeAsBigDecimal(param, "banco");
			// The raw account goes through getStrConta with a bank-specific position from
			// getPosCtaCmc7, so the same request fields give the same key here and in
			// getDadosEmitente.
			String conta = FinanceiroUtils.getStrConta(XMLUtils.getAttributeAsString(param, "conta"),
					FinanceiroUtils.getPosCtaCmc7(banco));
			String nomeEmitente = XMLUtils.getAttributeAsString(param, "nomeEmitente");
			String cpfCgc = XMLUtils.getAttributeAsString(param, "cpfCgc");
			try {
				// A FinderException means no row matched and sends control to the create branch;
				// any other failure reaches the outer handler.
				PersistentLocalEntity persistenteLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaCliente",
						new Object[] { banco, agencia, conta });
				DynamicVO vo = (DynamicVO) persistenteLocalEntity.getValueObject();
				vo.setProperty("CGC_CPF", cpfCgc);
				vo.setProperty("NOMEEMITENTE", nomeEmitente);
				// The edited VO is written back through setValueObject on the entity it was read
				// from.
				persistenteLocalEntity.setValueObject((EntityVO) vo);
			} catch (FinderException f) {
				// A new row starts from the entity's default VO, and the three key columns and two
				// data columns are then filled in.
				DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ContaCliente");
				vo.setProperty("CODBCO", banco);
				vo.setProperty("AGENCIA", agencia);
				vo.setProperty("CONTA", conta);
				vo.setProperty("CGC_CPF", cpfCgc);
				vo.setProperty("NOMEEMITENTE", nomeEmitente);
				dwfEntityFacade.createEntity("ContaCliente", (EntityVO) vo);
			}
		} catch (Exception e) {
			// Any failure, including one during creation, marks the container transaction
			// rollback-only before it is rethrown as MGEModelException.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// The finally block releases the session on success and on failure; if open itself
			// threw, close receives the null handle.
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the stored issuer name and document for an account, plus an S/N flag that says
	 * whether the caller may change the issuer name.
	 */
	public void getDadosEmitente(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The flag becomes true only when this system parameter is on and the user's manager
			// types contain "F"; in every other case it stays false.
			boolean parametroAlteraEmitenteLigado = (Boolean) MGECoreParameter.getParameter("com.gerente.fin.altera.nome.emitente.cheque");
			boolean permiteAlteracaoNomeEmitente = false;
			
			if(parametroAlteraEmitenteLigado) {
				BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
				if(UsuarioUtil.getTiposDeGerente(codUsu).indexOf("F") >= 0) {
					permiteAlteracaoNomeEmitente = true;
				}
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String agencia = XMLUtils.getAttributeAsString(param, "agencia");
			BigDecimal banco = XMLUtils.getAttributeAsBigDecimal(param, "banco");
			String conta = FinanceiroUtils.getStrConta(XMLUtils.getAttributeAsString(param, "conta"),
					FinanceiroUtils.getPosCtaCmc7(banco));
			
			// The lookup runs when at least one of bank, branch or account is non-null.
			if (agencia != null || banco != null || conta != null) {
				try {
					DynamicVO voContaCliente = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaCliente", new Object[] { banco, agencia, conta });
					XMLUtils.addAttributeElement(ctx.getBodyElement(), "nomeEmitente", StringUtils.getNullAsEmpty(voContaCliente.asString("NOMEEMITENTE")));
					XMLUtils.addAttributeElement(ctx.getBodyElement(), "cpf", StringUtils.getNullAsEmpty(voContaCliente.asString("CGC_CPF")));
					XMLUtils.addAttributeElement(ctx.getBodyElement(), "podeAlterarEmitente", permiteAlteracaoNomeEmitente ? "S" : "N");
				} catch (FinderException ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a CMC7 line from fields sent one by one. Every field is required except prefixo,
	 * which, when present, replaces the leading digits of the account.
	 */
	public void getCmc7(ServiceContext ctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String banco = XMLUtils.getRequiredAttributeAsString(param, "banco");
			String agencia = XMLUtils.getRequiredAttributeAsString(param, "agencia");
			String comp = XMLUtils.getRequiredAttributeAsString(param, "comp");
			String cheque = XMLUtils.getRequiredAttributeAsString(param, "cheque");
			String conta = XMLUtils.getRequiredAttributeAsString(param, "conta");
			String tipo = XMLUtils.getRequiredAttributeAsString(param, "tipo");
			String prefixo = XMLUtils.getAttributeAsString(param, "prefixo");

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "cmc7",
					gerarCMC7(banco, agencia, comp, cheque, conta, tipo, prefixo));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Valida uma banda e gera o CMC7 formatado se ela estiver correta.
	 * Os atributos "banda" (banda magnetica a ser verificada) e "tipo" sao
	 * lidos do elemento "param" da requisicao.
	 * 
	 * @param ctx
	 *            O serviço sera executado fora de uma sessão
	 * @throws MGEModelException
	 */
	public void getValuesAndValidBanda(ServiceContext ctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String banda = XMLUtils.getRequiredAttributeAsString(param, "banda");
			String tipo = XMLUtils.getRequiredAttributeAsString(param, "tipo");

			// Stripping every non-digit turns a raw band with its "<", ">" and ":" separators into
			// a plain digit string, so the fixed start/length copies below land on the right
			// fields. Positions 8, 18, 19 and 30 are not extracted, and tipo comes from the
			// request instead.
			banda = banda.replaceAll("\\D", "");
			String banco = StringUtils.copy(banda, 1, 3);
			String agencia = StringUtils.copy(banda, 4, 4);
			String comp = StringUtils.copy(banda, 9, 3);
			String cheque = StringUtils.copy(banda, 12, 6);
			String conta = StringUtils.copy(banda, 20, 10);

			// Only a band that ehBandaValida accepts produces output; an invalid band returns with
			// an empty body and raises no error.
			boolean result = CMC7Helper.ehBandaValida(banda);

			if (result) {
				Element bandaElement = new Element("banda");
				bandaElement.setAttribute("comp", StringUtils.copy(banda, 9, 3));
				bandaElement.setAttribute("banco", StringUtils.copy(banda, 1, 3));
				bandaElement.setAttribute("agencia", StringUtils.copy(banda, 4, 4));
				bandaElement.setAttribute("conta", StringUtils.copy(banda, 20, 10));
				bandaElement.setAttribute("cheque", StringUtils.copy(banda, 12, 6));

				// The formatted line is rebuilt from the extracted fields and the request's tipo
				// rather than copied from the input, and no prefix is applied.
				bandaElement.setAttribute("banda", gerarCMC7(banco, agencia, comp, cheque, conta, tipo, null));
				ctx.getBodyElement().addContent(bandaElement);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * The six lengths must sum to 27, or a registered CORE_E03508 error is thrown. With bank 3,
	 * branch 4, comp 3, cheque 6, tipo 1 and account 10 digits (3+4+3+6+1+10=27), the result is
	 * "<" bank+branch DV(comp+cheque+tipo) "<" comp+cheque+tipo ">" DV(bank+branch) account
	 * DV(account) ":", which is 30 digits and 4 separators.
	 */
	private String gerarCMC7(String banco, String agencia, String comp, String cheque, String conta, String tipo,
			String prefixo) throws MGEModelException {

		String bancoAgencia;
		String compChequeTipo;
		StringBuffer buf = new StringBuffer();

		// The prefix overwrites the start of the account and keeps its width at 10. Example:
		// prefix "12" and account "0000345678" copy 8 characters from position 3, "00345678",
		// which gives "1200345678".
		if (StringUtils.getEmptyAsNull(prefixo) != null) {
			conta = prefixo + StringUtils.copy(StringUtils.getNullAsEmpty(conta), prefixo.length() + 1,
					10 - prefixo.length());
		}

		if (banco.length() + agencia.length() + comp.length() + cheque.length() + tipo.length() + conta.length() == 27) {
			bancoAgencia = buf.append(banco).append(agencia).toString();
			// One buffer is reused for all three strings, and setLength(0) empties it before the
			// next one is built.
			buf.setLength(0);
			compChequeTipo = buf.append(comp).append(cheque).append(tipo).toString();
			buf.setLength(0);
			buf.append("<");
			buf.append(bancoAgencia);
			// The check digits are placed crosswise: the digit of compChequeTipo follows the
			// bank-branch block, and the digit of bank-branch follows the compChequeTipo block.
			buf.append(CMC7Helper.modulo10(compChequeTipo));
			buf.append("<");
			buf.append(compChequeTipo);
			buf.append(">");
			buf.append(CMC7Helper.modulo10(bancoAgencia));
			buf.append(conta);
			buf.append(CMC7Helper.modulo10(conta));
			buf.append(":");
			return buf.toString();
		} else {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03508",
					new MGEModelException("Parametros incorretos para gerar CMC7."));
		}
	}

	/**
	 * Returns as "digito" the modulo-11 digit that CMC7Helper.getDVModulo11 computes over the
	 * required "numerosCalculo" string.
	 */
	public void getDigito(ServiceContext ctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			int soma = CMC7Helper.getDVModulo11(StringUtils
					.getNullAsEmpty(XMLUtils.getRequiredAttributeAsString(param, "numerosCalculo")));
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "digito", String.valueOf(soma));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Calcula o dígito da agência em Módulo 11, com pesos decrescentes a
	 * partir de 9, começando pela direita. O dígito é o resto da divisão da
	 * soma dos produtos por 11; resto 10 gera "X" para o banco 1, "P" para o
	 * banco 237 e "0" para os demais.
	 */
	public void getDigitoModulo11(ServiceContext ctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			String agencia = XMLUtils.getRequiredAttributeAsString(param, "agencia");
			String banco = XMLUtils.getRequiredAttributeAsString(param, "banco");
			int resto, soma = 0, fator = 9;

			// Multiplica os algarismos, começanto pela direita, pelos pesos
			// desejados (9, 8, 7, 6, 5, 4, 3 e 2), nessa ordem
			for (int i = agencia.length() - 1; i >= 0; i--) {
				// Each character is parsed on its own, so a non-digit throws
				// NumberFormatException, which is rethrown as MGEModelException.
				soma += Integer.valueOf(String.valueOf(agencia.charAt(i))) * fator; 
				fator--;
			}

			// Resto da divisão da soma dos produtos por 11
			resto = soma % 11;

			// Example: branch "1234" gives 4*9 + 3*8 + 2*7 + 1*6 = 80, and 80 % 11 = 3, so the
			// digit is "3".
			String result;
			if (resto == 10) {
				// The bank is compared as an integer, so "001" and "1" both select "X".
				if (Integer.valueOf(banco) == 1)// banco do brasil
					result = "X";
				else if (Integer.valueOf(banco) == 237)// bradesco
					result = "P";
				else
					result = "0";
			}
			else if (resto == 11) {
				result = "0";
			}
			else
				result = String.valueOf(resto);
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "digito", result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Keeps the container context for the rollback in salvaContaClinte.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

}
