/*
 * Serves bank-cheque requests carried in a ServiceContext: saving and reading the issuer of a
 * customer account, building a CMC-7 line from its parts, checking and splitting a read band, and
 * computing check digits. Each public method reads attributes from the request's "param" element
 * and writes its answer as attributes or child elements of the response body. Before an account
 * number is used as a ContaCliente key, it is cut down to the part the bank register marks for
 * CMC-7, through getPosCtaCmc7, getBanco and getStrConta. Database work runs in a JapeSession that
 * each method opens and closes itself, and errors are rethrown as MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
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
	 * Stored by setSessionContext; salvaContaClinte uses it to mark the transaction rollback-only
	 * when anything fails.
	 */
	private SessionContext context; // foi declarado um atributo context para
									// permitir controlar a transação na entrada
									// e saída de cada método public deste stored
									// procedure
	
	public Cmc7SPBean() {
		/*
		 * Construtor do objeto do stored procedure. Não implementar a lógica de
		 * negócio baseado no IOC, este método não deve ser modificado!
		 */
	}
	
	//conta correntista de cheque de Clientes
	public void salvaContaClinte(ServiceContext sctx) throws MGEModelException {
		// Upserts the issuer name and cpfCgc of the account keyed by bank, agency and account: a
		// found ContaCliente row is updated, and a FinderException from the lookup leads to
		// creating the row with those key fields.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(sctx.getRequestBody(),
					"param");
			String agencia = XMLUtils.getAttributeAsString(param, "agencia");
			BigDecimal banco = XMLUtils.getAttributeAsBigDecimal(param, "banco");
			
			String conta = XMLUtils.getAttributeAsString(param, "conta");
			// The account is reduced by getStrConta before it becomes part of the key, the same
			// way getDadosEmitente reduces it, so saving and reading build the same key.
			conta = getStrConta(conta, getPosCtaCmc7(banco));
			String nomeEmitente = XMLUtils.getAttributeAsString(param,
					"nomeEmitente");
			String cpfCgc = XMLUtils.getAttributeAsString(param, "cpfCgc");
			
			PersistentLocalEntity persistenteLocalEntity;
			DynamicVO vo;
			
			try {
				persistenteLocalEntity = dwfEntityFacade.findEntityByPrimaryKey(
						"ContaCliente", new Object[] { banco, agencia,
								conta });
				vo = (DynamicVO) persistenteLocalEntity.getValueObject();
				vo.setProperty("CGC_CPF", cpfCgc);
				vo.setProperty("NOMEEMITENTE", nomeEmitente);
				persistenteLocalEntity.setValueObject((EntityVO) vo);
				
			} catch (FinderException f) {
				// Not found by key, so a default instance is filled with the three key fields and
				// the issuer data and then created.
				vo = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("ContaCliente");
				vo.setProperty("CODBCO", banco);
				vo.setProperty("AGENCIA", agencia);
				vo.setProperty("CONTA", conta);
				vo.setProperty("CGC_CPF", cpfCgc);
				vo.setProperty("NOMEEMITENTE", nomeEmitente);
				dwfEntityFacade.createEntity(
						"ContaCliente", (EntityVO) vo);
			}
			
			
		} catch (Exception e) {
			// Any failure, including one from createEntity, marks the container transaction
			// rollback-only before rethrowing, so a partial write is not committed.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// The session opened above is released whether the method returns or throws.
			JapeSession.close(hnd);
		}
	}
	
	public void getDadosEmitente(ServiceContext sctx)
	throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			// The parameter value is cast straight to Boolean. Only when it is on is the caller's
			// list of manager types checked, and a list containing "F" allows changing the issuer
			// name.
			boolean parametroAlteraEmitenteLigado = ((Boolean) MGECoreParameter
					.getParameter("com.gerente.fin.altera.nome.emitente.cheque"))
					.booleanValue();
			boolean permiteAlteracaoNomeEmitente = false;
			
			if (parametroAlteraEmitenteLigado) {
				BigDecimal codUsu = ((AuthenticationInfo) sctx
						.getAutentication()).getUserID();
				if (UsuarioUtil.getTiposDeGerente(codUsu).indexOf("F") >= 0) {
					permiteAlteracaoNomeEmitente = true;
				}
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(sctx.getRequestBody(),
					"param");
			String agencia = XMLUtils.getAttributeAsString(param, "agencia");
			BigDecimal banco = XMLUtils.getAttributeAsBigDecimal(param, "banco");
			String conta = XMLUtils.getAttributeAsString(param, "conta");
			// Same reduction as in salvaContaClinte, so the lookup key matches the stored one.
			conta = getStrConta(conta, getPosCtaCmc7(banco));
			
			if ((agencia != null) || (banco != null) || (conta != null))
				try {
					DynamicVO voContaCliente = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("ContaCliente",
							new Object[] { banco, agencia, conta });
					
					// Null NOMEEMITENTE and CGC_CPF are sent as empty strings; podeAlterarEmitente
					// is "S" or "N" from the permission computed above.
					XMLUtils.addAttributeElement(sctx.getBodyElement(),
							"nomeEmitente", StringUtils
									.getNullAsEmpty(voContaCliente
											.asString("NOMEEMITENTE")));
					XMLUtils.addAttributeElement(sctx.getBodyElement(), "cpf",
							StringUtils.getNullAsEmpty(voContaCliente
									.asString("CGC_CPF")));
					XMLUtils.addAttributeElement(
							sctx.getBodyElement(),
							"podeAlterarEmitente",
							permiteAlteracaoNomeEmitente ? "S" : "N");
				} catch (FinderException ex) {
					// An unregistered account only prints the exception, and the response then
					// carries none of the three attributes.
					ex.printStackTrace();
				}
		} catch (Exception e) {
			// Unlike salvaContaClinte, errors here are rethrown without marking the transaction
			// for rollback.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the line built by gerarCMC7 from the six required parts and the optional prefix as
	 * the "cmc7" attribute; gerarCMC7's length rule decides whether this succeeds.
	 */
	public void getCmc7(ServiceContext sctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(sctx.getRequestBody(),
					"param");
			String banco = XMLUtils.getRequiredAttributeAsString(param, "banco");
			String agencia = XMLUtils.getRequiredAttributeAsString(param,
					"agencia");
			String comp = XMLUtils.getRequiredAttributeAsString(param, "comp");
			String cheque = XMLUtils.getRequiredAttributeAsString(param,
					"cheque");
			String conta = XMLUtils.getRequiredAttributeAsString(param, "conta");
			String tipo = XMLUtils.getRequiredAttributeAsString(param, "tipo");
			String prefixo = XMLUtils.getAttributeAsString(param, "prefixo");
			XMLUtils.addAttributeElement(sctx.getBodyElement(), "cmc7", 
					gerarCMC7(banco, agencia, comp, cheque, conta, tipo,prefixo));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Retorna CH lida da Banda passada por parametro
	 * e tambem informa se esta Banda e valida de acordo 
	 * com o calculo CMC-7
	 * @param sctx
	 * @throws MGEModelException
	 */
	public void getValuesAndValidBanda(ServiceContext sctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(sctx.getRequestBody(),
					"param");
			
			String banda = XMLUtils.getRequiredAttributeAsString(param, "banda");
			String tipo = XMLUtils.getRequiredAttributeAsString(param, "tipo");
			
			
			// Everything but digits is removed first, so separators in a read band do not shift
			// the fixed offsets below. These offsets mirror what gerarCMC7 writes: positions 1-3
			// bank, 4-7 agency, 8 a check digit, 9-11 comp, 12-17 cheque, 18 tipo, 19 a check
			// digit, 20-29 account and 30 a check digit.
			banda = banda.replaceAll("\\D","");
			String banco = StringUtils.copy(banda, 1, 3);
			String agencia = StringUtils.copy(banda, 4, 4);
			String comp = StringUtils.copy(banda, 9, 3);
			String cheque = StringUtils.copy(banda, 12, 6);
			String conta = StringUtils.copy(banda, 20, 10);
			
			boolean result = CMC7Helper.ehBandaValida(banda);
			// An invalid band adds nothing to the response. A valid one adds a banda element
			// holding its parts and a line rebuilt with the tipo taken from the request, not from
			// position 18 of the band.
			if(result){
				
				Element bandaElement = new Element("banda");
				bandaElement.setAttribute("comp", StringUtils.copy(banda, 9, 3));
				bandaElement.setAttribute("banco", StringUtils.copy(banda, 1, 3));
				bandaElement.setAttribute("agencia", StringUtils.copy(banda, 4, 4));
				bandaElement.setAttribute("conta", StringUtils.copy(banda, 20, 10));
				bandaElement.setAttribute("cheque", StringUtils.copy(banda, 12, 6));
				bandaElement.setAttribute("banda", (gerarCMC7(banco,agencia,comp,cheque,conta,tipo,null)));
				sctx.getBodyElement().addContent(bandaElement);
				
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Assembles the line with the check digits crossed: the modulo-10 digit of comp+cheque+tipo
	 * follows bank+agency, the digit of bank+agency follows the second group, and the account is
	 * followed by its own digit. Parts of 3+4+3+6+1+10 characters give 27 characters, plus 3 check
	 * digits and the 4 separators <, <, > and :, for a 34-character line.
	 */
	private String gerarCMC7(String banco, String agencia, String comp, String cheque, String conta, String tipo,String prefixo) throws MGEModelException{
		StringBuffer buf = new StringBuffer();
		// A prefix replaces the start of the account: with prefix "00", the 8 characters from
		// position 3 of conta are kept behind it, so a 10-character account stays 10 long. The
		// 27-character check below runs after this substitution.
		if(StringUtils.getEmptyAsNull(prefixo) != null){
			conta = prefixo +  StringUtils.copy(StringUtils.getNullAsEmpty(conta), (prefixo.length() + 1),10 - prefixo.length());
		}
		// Only the combined length is checked; any total other than 27 throws the error registered
		// as CORE_E03508.
		if (banco.length() + agencia.length() + comp.length()	+ cheque.length() + tipo.length() + conta.length() == 27) {
			String bancoAgencia = buf.append(banco).append(agencia).toString();
			// The buffer is reused, and setLength(0) empties it so each group and the final line
			// start empty.
			buf.setLength(0);
			String compChequeTipo = buf.append(comp).append(cheque).append(tipo).toString();
			
			buf.setLength(0);
			buf.append("<");
			buf.append(bancoAgencia);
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
       throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03508", new MGEModelException("Parametros incorretos para gerar CMC7."));
		
	}
	
}

	
	/**
	 * Returns the modulo-11 digit that CMC7Helper computes for numerosCalculo as the "digito"
	 * attribute.
	 */
	public void getDigito(ServiceContext sctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(sctx.getRequestBody(),
					"param");
			
			int soma = CMC7Helper.getDVModulo11(StringUtils.getNullAsEmpty(XMLUtils.getRequiredAttributeAsString(param, "numerosCalculo")));
			XMLUtils.addAttributeElement(sctx.getBodyElement(), "digito", String.valueOf(soma));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	public void getDigitoModulo11(ServiceContext sctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(sctx.getRequestBody(),
					"param");
			
			String agencia = XMLUtils.getRequiredAttributeAsString(param, "agencia");
			String banco = XMLUtils.getRequiredAttributeAsString(param, "banco");
			int soma = 0;
			
			int fator = 9;
			// Weights start at 9 on the rightmost digit and fall by one per digit. For agencia
			// "1234" the sum is 4*9 + 3*8 + 2*7 + 1*6 = 80, and 80 % 11 = 3 gives digit "3". A
			// non-digit character throws NumberFormatException, which is rethrown as
			// MGEModelException.
			for (int i = agencia.length() - 1; i >= 0; i--) {
				soma += (Integer.valueOf(String.valueOf(agencia.charAt(i)))).intValue()* fator;
				fator--;
			}
			soma = soma % 11;
			String result = "";
			// A remainder of 10 becomes "X" for bank 1, "P" for bank 237 and "0" for any other
			// bank; banco has to parse as an integer only on this path.
			if (soma == 10){
				if(Integer.valueOf(banco).intValue() == 1){
					result = "X";
				}else if(Integer.valueOf(banco).intValue() == 237){
					result = "P";
				}else{
					result = "0";
				}
			}
			else if (soma == 11)
				result = "0";
			else
				result = String.valueOf(soma);
			XMLUtils.addAttributeElement(sctx.getBodyElement(), "digito", result);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Retorna a conta correntista usada no cmc7 a partir da cta do borderô
	 * @param conta
	 * @param posCtaCmc7
	 * @return
	 */
	private String getStrConta(String conta,int[] posCtaCmc7){
		// A null or empty account is returned as received.
		if (StringUtils.getEmptyAsNull(conta) != null) {
			if(posCtaCmc7 != null && posCtaCmc7.length > 1){
				// With register positions {3, 10} the CMC-7 account is 7 long; for a 10-character
				// conta the copy then starts at position 4 and takes 7 characters.
				int ctaCMC7Length = posCtaCmc7[1]-posCtaCmc7[0];
				int ctaCMC7Ini = conta.length() - ctaCMC7Length;
				return StringUtils.copy(conta,(ctaCMC7Ini + 1), ctaCMC7Length);
			}else{
				// When the bank has no usable positions, a fixed cut of 7 characters from position
				// 4 is used.
				return StringUtils.copy(conta,4, 7);
			}
		}else{
			return conta;
		}
	}
	
	/**
	 * Retorna quantos caracteres da conta cliente devem ser usados para montar o cmc7,
	 * lendo estes dados do cadastro do banco
	 * @param codBanco
	 * @return
	 * @throws Exception
	 */
	private int[] getPosCtaCmc7(BigDecimal codBanco) throws Exception {
		// Returns {CTACMC7INI, CTACMC7FIM} only when the bank is registered, both columns are
		// filled and the end is not zero. Otherwise it returns null, which makes getStrConta use
		// its fixed cut.
		boolean hasCtaCmc7 = false;
		int[] posicoes = null;
		DynamicVO bancoVO = getBanco(codBanco);
		if (bancoVO != null) {
			hasCtaCmc7 = (bancoVO.getProperty("CTACMC7INI") != null)
			&& (bancoVO.getProperty("CTACMC7FIM") != null);
			if (hasCtaCmc7 && bancoVO.asInt("CTACMC7FIM") != 0) {
				posicoes = new int[2];
				posicoes[0] = bancoVO.asInt("CTACMC7INI");
				posicoes[1] = bancoVO.asInt("CTACMC7FIM");
			}
		}
		return posicoes;
	}
	
	/**
	 * Opens its own JapeSession even when the caller already holds one; a null code or an
	 * unregistered bank yields null.
	 */
	private DynamicVO getBanco(BigDecimal codBanco) throws Exception {
		if (codBanco != null) {
			JapeSession.SessionHandle hnd = null;
			DynamicVO bancoVO = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory
				.getDWFFacade();
				PersistentLocalEntity persistentLocalEntity = dwfEntityFacade
				.findEntityByPrimaryKey("Banco", new Object[] { codBanco });
				bancoVO = (DynamicVO) persistentLocalEntity
				.getValueObject();
			} catch (FinderException f) {
				// banco não cadastrado: retorna null
			} finally {
				JapeSession.close(hnd);
			}
			return bancoVO;
		} else {
			return null;
		}
	}
	
	/* Métodos do ciclo de vida do objeto gerenciados pelo container */
	
	public void ejbActivate() throws EJBException, RemoteException {
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException,
	RemoteException {
		// The container calls this after construction, and salvaContaClinte relies on the stored
		// context to mark rollback.
		context = ctx;
	}
}
