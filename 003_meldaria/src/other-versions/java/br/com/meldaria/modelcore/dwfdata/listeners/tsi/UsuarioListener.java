/*
 * Keeps user records consistent: before an insert or update it hashes the login password, encrypts
 * the SMTP password, normalises e-mails and rejects bad operation types, CPFs, locales, duplicate
 * login names and incomplete EConect settings. After an insert it can copy another user's
 * relationships onto the new user, and after an update of the access-limit date it tells the
 * client how many pending service-order items the user still has. Both before-hooks share the
 * private validators below and throw an exception to stop the write. The update hook acts only on
 * fields reported as modified, while the insert hook checks everything.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.modelcore.util.ValidadorSenha;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class UsuarioListener extends PersistenceEventAdapter {

	/**
	 * The source user code comes from the session property "usuario.old.codusu", defaulting to
	 * "0", so a plain insert with no such property copies nothing. Each RelacionamentoUsuario row
	 * found for the old user is re-created with the new user's code in the matching column. For
	 * example, a manager row with CODUSUREL 7 becomes a row with CODUSUREL set to the new CODUSU.
	 */
	public void afterInsert( PersistenceEvent event ) throws Exception {		
		// Se for feito uma copia de usuario todos os relacionamentos do usuario serão copiados
		BigDecimal oldCodUsu = BigDecimalUtil.valueOf((String) JapeSession.getProperty("usuario.old.codusu","0"));
		if (oldCodUsu.intValue() > 0) { // somente se for feito a cópia de usuario
			DynamicVO vo = (DynamicVO) event.getVo();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			// copia os membros
			Collection membrosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? AND this.TIPO = 'F'", oldCodUsu));
			// Members are the 'F' rows where the old user is CODUSU.
			for (Iterator ite = membrosVO.iterator(); ite.hasNext();) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				itemVO.setProperty("CODUSU", vo.asBigDecimal("CODUSU")); // muda para usuario atual
				entityFacade.createEntity("RelacionamentoUsuario", (EntityVO) itemVO);
			}
	
			// copia os gerentes
			Collection gerentesVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("RelacionamentoUsuario", "this.CODUSUREL = ? AND this.TIPO = 'G'", oldCodUsu));
			// Managers are the 'G' rows where the old user sits in CODUSUREL, so that column is
			// the one rewritten.
			for (Iterator ite = gerentesVO.iterator(); ite.hasNext();) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				itemVO.setProperty("CODUSUREL", vo.asBigDecimal("CODUSU")); // muda para usuario atual
				entityFacade.createEntity("RelacionamentoUsuario", (EntityVO) itemVO);
			}

			// copia os subordinados
			Collection subordinadosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? AND this.TIPO = 'G'", oldCodUsu));
			// Subordinates are the 'G' rows where the old user is CODUSU, so CODUSU is rewritten
			// instead.
			for (Iterator ite = subordinadosVO.iterator(); ite.hasNext();) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				itemVO.setProperty("CODUSU", vo.asBigDecimal("CODUSU")); // muda para usuario atual
				entityFacade.createEntity("RelacionamentoUsuario", (EntityVO) itemVO);
			}
		}
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = ( EntityFacade ) EntityFacadeFactory.getDWFFacade();
	    DynamicVO vo = ( DynamicVO ) event.getVo();
	    
	    // Only a supplied password is checked against the login and full name and then replaced by
	    // its hex hash, so the plain text is never stored.
	    if (vo.getProperty("INTERNO") != null) {
        	String interno = vo.getProperty("INTERNO").toString();
			String nomeUsu = vo.getProperty("NOMEUSU").toString();

			ValidadorSenha.validaSenha(interno,nomeUsu,( String ) vo.getProperty("NOMEUSUCPLT"));

			String senhaHex = PasswordFormat.getSenhaHexMD5(nomeUsu, interno);
			vo.setProperty("INTERNO", senhaHex);
		}
        // DTALTER is stamped on every insert, and SENHASMTP always goes through cryptSmtpPassword,
        // even when no value was supplied.
        vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("SENHASMTP", PasswordFormat.cryptSmtpPassword(( String ) vo.getProperty("SENHASMTP")));
        validaTOPDespesa(dwfEntityFacade, vo.asBigDecimal("TOPBAIXADESPESA"));
        validaTOPReceita(dwfEntityFacade, vo.asBigDecimal("TOPBAIXARECEITA"));
        // On insert the name check always runs, and a match in any letter case rejects the record.
        verificarNomeUsuarioRepetido(dwfEntityFacade, vo.asString("NOMEUSU"));
        // A null e-mail becomes "" and is allowed. Any other value is lowercased before validation
        // and stored lowercased.
        String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase();
        
        if (!"".equals(email) && !ValidadorEmail.isValid(email)) {
			throw new PersistenceException("Informe um E-Mail válido.");
		}
        vo.setProperty("EMAIL", email);
        String emailLiberacao = StringUtils.getNullAsEmpty(vo.asString("EMAILSOLLIB")).toLowerCase();
        
        if (!"".equals(emailLiberacao) && !ValidadorEmail.isValid(emailLiberacao)) {
			throw new PersistenceException("Informe um E-Mail p/ Solicitação de Liberação válido.");
		}
        
        // A blank locale is skipped, and any other locale must be one I18nManager supports.
        if (StringUtils.getEmptyAsNull(vo.asString("LOCALE")) != null && !I18nManager.localeSuportado(vo.asString("LOCALE"))) {
        	throw new Exception("O idioma selecionado ainda não encontra-se disponível");
        }
        
        vo.setProperty("EMAILSOLLIB", emailLiberacao);
        validaCpf(vo.asString("CPF"));
        validaConfigEConect(vo);
        
	}

    /**
     * The checks run only when SASUtil reports that optional as active and INTEGRAECONECT is true.
     * They then stop at the first missing value, in this order: password, id code, profile list,
     * company.
     */
    private void validaConfigEConect(DynamicVO vo) throws Exception {
    	if (SASUtil.temOpcional("30676") && vo.asBoolean("INTEGRAECONECT"))
    	{
    		if (BigDecimalUtil.isEmpty(vo.asBigDecimal("SENHAECONECT"))) {
    			throw new Exception(I18nServerSideBundle.getString("msgSenhaEConectObrigatorio", UsuarioListener.class));
    		}
	    	if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODIDECONECT"))) {
	    		throw new Exception(I18nServerSideBundle.getString("msgCodIdEConectObrigatorio", UsuarioListener.class));
	    	}
	    	if (StringUtils.isEmpty(vo.asString("IDPERFILECONECT"))) {
	    		throw new Exception(I18nServerSideBundle.getString("msgCodPerfilEConectObrigatorio", UsuarioListener.class));
	    	}
	    	// The profile list must be comma-separated positive integers with no leading zeros, no
	    	// spaces and no trailing comma. "3,12" passes, while "0,5", "3," and "3, 12" fail.
	    	if (!StringUtils.isEmpty(vo.asString("IDPERFILECONECT"))
	    		&& !vo.asString("IDPERFILECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$")) 
	    	{
	    		throw new Exception(I18nServerSideBundle.getString("msgCodPerfilEConectIncorreto", UsuarioListener.class));
	    	}
	    	if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODEMP"))) {
	    		throw new Exception(I18nServerSideBundle.getString("msgCodEmpEConectObrigatorio", UsuarioListener.class));
	    	}
    	}
    }
    
    /**
     * DTALTER is refreshed on every update. The other checks fire only for fields in
     * ModifingFields, so untouched values are not re-validated.
     */
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = ( DynamicVO ) event.getVo();
        Timestamp dataAtual = new Timestamp( System.currentTimeMillis() );
        vo.setProperty( "DTALTER", dataAtual );
        EntityFacade dwfEntityFacade = ( EntityFacade ) EntityFacadeFactory.getDWFFacade();
        ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields.isModifing("SENHASMTP"))
        {
          vo.setProperty("SENHASMTP", PasswordFormat.cryptSmtpPassword((String)vo.getProperty("SENHASMTP")));
        }        
        if ( modifingFields.isModifing( "TOPBAIXADESPESA" ) )
        {
          validaTOPDespesa( dwfEntityFacade, vo.asBigDecimal( "TOPBAIXADESPESA" ) );
        }
        if ( modifingFields.isModifing( "TOPBAIXARECEITA" ) )
        {
          validaTOPReceita( dwfEntityFacade, vo.asBigDecimal( "TOPBAIXARECEITA" ) );
        }
        // When the session flag for a password requested by e-mail is set, the new password is
        // hashed without policy checks, and DTULTIMASENHA is left unchanged.
        if (modifingFields.isModifing("INTERNO")) {
        	String interno = StringUtils.getEmptyAsNull((String) vo.getProperty("INTERNO"));
        	String nomeUsu = vo.getProperty("NOMEUSU").toString();
        	
        	String senhaHex = PasswordFormat.getSenhaHexMD5(nomeUsu, interno);
        	
        	if (JapeSession.getPropertyAsBoolean("usuario.requisitando.senha.por.email", Boolean.FALSE)) {
        		vo.setProperty("INTERNO", senhaHex);
        	} else {
				// For the user with CODUSU zero, only a session whose user ID is also zero may
				// change the password. Anyone else gets a PersistenceException before any
				// validation.
				if (BigDecimal.ZERO.equals(vo.getProperty("CODUSU")) && !BigDecimal.ZERO.equals(AuthenticationInfo.getCurrent().getUserID())) {
					throw new PersistenceException("Por questões de sigilo e segurança das informações, a senha do usuário SUP só pode ser alterada pelo próprio usuário SUP.");
				}
				ValidadorSenha.validaSenha(interno, nomeUsu, (String) vo.getProperty("NOMEUSUCPLT"));
				vo.setProperty("INTERNO", senhaHex);
				vo.setProperty("DTULTIMASENHA", dataAtual);
			}
		}
        // The duplicate query runs only if the name changes beyond letter case. A case-only rename
        // such as "ana" to "ANA" skips it, which would otherwise match the user's own row.
        if ( modifingFields.isModifing( "NOMEUSU" ) ) {
        	DynamicVO oldVO = (DynamicVO) event.getOldVO();
        	String nomeUsuOld = oldVO.asString("NOMEUSU").toUpperCase();
        	if ( !nomeUsuOld.equals( vo.asString( "NOMEUSU" ).toUpperCase() ) ) {
        		verificarNomeUsuarioRepetido( dwfEntityFacade, vo.asString( "NOMEUSU" ) );
        	}
        }
        
        if ( modifingFields.isModifing("EMAIL") ) {
        	// The new value is read from ModifingFields, lowercased and written back to the VO. An
        	// empty result clears the address.
        	String email = StringUtils.getNullAsEmpty((String) modifingFields.getNewValue("EMAIL")).toLowerCase();
			
        	if (!"".equals(email) && !ValidadorEmail.isValid(email)) {
				throw new PersistenceException("Informe um E-Mail válido.");
			}
        	vo.setProperty("EMAIL", email);
        }
        
        if ( modifingFields.isModifing("EMAILSOLLIB") ) {
        	// Unlike the insert path, this value is also trimmed. A non-empty address is refused
        	// for user zero before its format is checked.
        	String email = StringUtils.getNullAsEmpty((String) modifingFields.getNewValue("EMAILSOLLIB")).toLowerCase().trim();
			
        	if (email.length() > 0) {
        		if (vo.asBigDecimal("CODUSU").intValue() == 0) {
        			throw new PersistenceException("Usuário zero não pode liberar limites, então não pode preencher \"E-Mail p/ Solicitação de Liberação\"");
        		}
        		if (!ValidadorEmail.isValid(email)) {
        			throw new PersistenceException("E-Mail p/ Solicitação de Liberação não é válido.");
        		}
        	}

        	vo.setProperty("EMAILSOLLIB", email);
        }
        
        // The locale rule from insert applies here only when LOCALE is among the modified fields.
        if ( modifingFields.isModifing("LOCALE") && StringUtils.getEmptyAsNull(vo.asString("LOCALE")) != null && !I18nManager.localeSuportado(vo.asString("LOCALE"))) {
        	throw new Exception("O idioma selecionado ainda não encontra-se disponível");
        }
        if ( modifingFields.isModifing("CPF") ) {
	    	validaCpf(vo.asString("CPF"));
        }
        if ( modifingFields.isModifing("CAIXA") ) {
        	// Only a change away from an old value of "S" is blocked, and only while CaixaHelper
        	// still finds an open cash register for this user.
        	if ("S".equals(modifingFields.getOldValue("CAIXA")) && CaixaHelper.getVOCaixaAberto(vo.asBigDecimal("CODUSU")) != null) {
				throw new Exception("Usuário ainda possui caixa aberto. Feche o caixa antes de alterar.");
			}
        }
		// A change to any one of these fields re-runs the full EConect validation against the
		// whole VO, not just the changed field.
		if (modifingFields.isModifingAny("INTEGRAECONECT,SENHAECONECT,CODIDECONECT,IDPERFILECONECT,CODEMP")) {
			validaConfigEConect(vo);
		}
        // Runs last, after every field rewrite above.
        modifingFields.setReavaliate(true);
    }

	public void afterUpdate(PersistenceEvent event) throws Exception
	{
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		// Fires only when the access-limit date was changed to a non-null value. Clearing the date
		// sends nothing.
		if (modifingFields.isModifing("DTLIMACESSO") && event.getEntityProperty("DTLIMACESSO") != null)
		{
			Collection<UsuarioUtil.ItemOS> itens = UsuarioUtil.getItensOSPendentes(vo.asBigDecimal("CODUSU"));
			Element infoOS = new Element("itensPendentes");
			int qtd = 0;
			// A null or empty collection both give a count of 0, so the attribute is always
			// present, for example qtd="0".
			if (itens != null && !itens.isEmpty())
			{
				qtd = itens.size();
			}
			infoOS.setAttribute("qtd", String.valueOf(qtd));

			// The client event carries an "itensPendentes" element with the count in its qtd
			// attribute.
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeos.substituir.executante", infoOS);
		}
	}

    /**
     * A null or blank CPF is accepted without validation.
     */
    private void validaCpf(String cpf) throws Exception {
	    if (StringUtils.getEmptyAsNull(cpf) != null) {
	    	ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
	    	validador.setTypenumber(1); // valida CPF
	    	validador.setNumber(cpf);
	    	if (!validador.isValid()) {
				throw new PersistenceException("CPF inválido.");
			}
	    }
	}
    
    /**
     * A null code skips the check. Otherwise the operation type must exist, and the first row
     * returned must have TIPMOV "G"; any other movement type, or no row, is rejected.
     */
    private void validaTOPDespesa(EntityFacade dwfEntityFacade, BigDecimal codTipOper) throws Exception {
        if ( codTipOper != null ) {
          Collection<DynamicVO> topVO = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "TipoOperacao", 
            "this.CODTIPOPER = ?", 
            new Object[] { codTipOper } ) );
          if ( topVO.size() <= 0 ) {
            throw new PersistenceException( "TOP baixa despesa não encontrada!" );
          }
          if ( !"G".equals( ((DynamicVO)topVO.iterator().next()).asString( "TIPMOV" ) ) )
            throw new PersistenceException( "TOP baixa despesa inválida!" ); 
          }      
    }
    
	/**
	 * This mirrors the expense check, but the first matching operation type must have TIPMOV "R".
	 */
	private void validaTOPReceita(EntityFacade dwfEntityFacade, BigDecimal codTipOper) throws Exception {
        if ( codTipOper != null ) {
          Collection<DynamicVO> topVO = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "TipoOperacao", 
            "this.CODTIPOPER = ?", 
            new Object[] { codTipOper } ) );
          if ( topVO.size() <= 0 ) {
            throw new PersistenceException( "TOP baixa receita não encontrada!" );
          }
          if ( !"R".equals( ((DynamicVO)topVO.iterator().next()).asString( "TIPMOV" ) ) )
            throw new PersistenceException( "TOP baixa receita inválida!" ); 
          }      
    }
    
    /**
     * Both sides are compared in upper case, so "Joao" clashes with "JOAO". Any existing row is a
     * clash, including the user's own row, which is why the update path calls this only for real
     * renames.
     */
    private void verificarNomeUsuarioRepetido(EntityFacade entity, String nomeUsu) throws Exception {
        Collection usuarios = entity.findByDynamicFinder(new FinderWrapper("Usuario", "upper(this.NOMEUSU) = ?", new Object[] { nomeUsu
          .toUpperCase() }));
        if (!usuarios.isEmpty())
          throw new PersistenceException("Já existe um usuário cadastrado com este nome!");
      }

}
