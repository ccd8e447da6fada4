/*
 * Saves the FTP and e-mail settings sent in a service request as global system parameters.
 * salvarConfiguracoes opens a JapeSession, reads the request's "param" element and calls
 * salvarParametro once per setting. salvarParametro updates the ParametroSistema row with that key
 * for user 0, or creates it if none exists. Any failure goes through
 * SPBeanUtils.throwExceptionRollingBack, using the session context that setSessionContext stored.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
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

public class ConfiguracaoEDZSPBean implements SessionBean
{
	
	/**
	 * Filled in by setSessionContext and handed to the rollback helper when saving fails.
	 */
	private SessionContext context;
	
	
  
  public void salvarConfiguracoes(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    
    try{
      hnd = JapeSession.open();
      
      // A missing "param" child is rejected here by getRequiredChild. The other attributes are
      // read without that check.
      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
      //--FTP--
      String endereco = XMLUtils.getAttributeAsString(param, "endereco");
      String usuarioFtp = XMLUtils.getAttributeAsString(param, "usuftp");
      String senhaFtp = XMLUtils.getAttributeAsString(param, "senhaftp");
      boolean criptografarSenha = XMLUtils.getAttributeAsBoolean(param, "criptografarSenha");
      
      BigDecimal periodicidadeEnvio = XMLUtils.getAttributeAsBigDecimal(param, "periodicEnvio");
      BigDecimal periodicidadeBusca = XMLUtils.getAttributeAsBigDecimal(param, "periodicBusca");
      BigDecimal maxLinhasConsulta = XMLUtils.getAttributeAsBigDecimal(param, "maxLinhasConsulta");
    	String pastaEnvio = XMLUtils.getAttributeAsString(param, "pastaEnvio");
      String pastaBusca = XMLUtils.getAttributeAsString(param, "pastaBusca");
      
      // JDOM's getChild returns null when there is no "emails" child. The getTextTrim call on it
      // then throws, and the request ends on the rollback path.
      Element emails = param.getChild("emails");
      
      // Address, FTP user, password and the encryption flag are joined into one TEXTO value by
      // StringUtils.montaStringConfiguracoes. Each following call writes one parameter in turn, so
      // a failure part-way leaves the rest to the rollback handler.
      salvarParametro("CONFFTPEDZ", "TEXTO", StringUtils.montaStringConfiguracoes(endereco,usuarioFtp,senhaFtp,criptografarSenha), "T", "Configuração de conexão com FTP EDZ");
      salvarParametro("TEMPOENVEDZ", "INTEIRO", periodicidadeEnvio, "I", "Tempo em minutos para envio de arquivo EDZ");
      salvarParametro("MAXLINARQEDZ", "INTEIRO", maxLinhasConsulta, "I", "Máximo de linhas em arquivo de consulta EDZ");
      salvarParametro("TEMPOBUSCAEDZ", "INTEIRO", periodicidadeBusca, "I", "Tempo em minutos para busca de arquivo EDZ");
      salvarParametro("PASTAENVARQEDZ", "TEXTO", pastaEnvio, "T", "Pasta no FTP EDZ para enviar arquivos");
      salvarParametro("PASTAPROCARQEDZ", "TEXTO", pastaBusca, "T", "Pasta no FTP EDZ para buscar arquivos");
      salvarParametro("EMAILNOTFEDZ", "TEXTO", emails.getTextTrim(), "T", "E-mails para notificação de crédito EDZ");
      
    } catch (Exception e) {
      // The helper receives the session context so the container transaction can be rolled back.
      // The JapeSession is still closed in finally.
      SPBeanUtils.throwExceptionRollingBack(e, context);
      return;
    } finally {
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Upsert on the parameter keyed by (chave, 0). Take salvarParametro("TEMPOENVEDZ", "INTEIRO",
   * 15, "I", ...). If that row exists, only its INTEIRO field becomes 15. If it doesn't, a new row
   * gets CHAVE TEMPOENVEDZ, CODUSU 0, the description, TIPO "I" and INTEIRO 15. Description and
   * type are set only on creation.
   */
  private void salvarParametro(String chave, String nomeCampo, Object value, String tipo, String descricao) throws Exception {
    PersistentLocalEntity param = null;
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO vo = null;
    
    try{
      param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{chave, BigDecimal.ZERO});
      vo = (DynamicVO) param.getValueObject();
      vo.setProperty(nomeCampo, value);
      param.setValueObject(vo);
    }catch(FinderException ignored) {
      vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
      vo.setProperty("CHAVE", chave);
      vo.setProperty("CODUSU", BigDecimal.ZERO);
      vo.setProperty("DESCRICAO", descricao);
      vo.setProperty("TIPO", tipo);
      vo.setProperty(nomeCampo, value);
      dwfEntityFacade.createEntity("ParametroSistema", vo);
    }
  }
  
  public void ejbActivate() throws EJBException, RemoteException {
  }
  
  public void ejbPassivate() throws EJBException, RemoteException {
    
  }
  
  public void ejbRemove() throws EJBException, RemoteException {
    
  }
  
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.context = ctx;
  }
}
