/*
 * Reacts to persistence events on instance rows. On load it replaces the description with the one
 * returned by I18nManager. Before insert and update it registers rows marked as additional in the
 * custom-screen metadata map. Before insert it may also create a personalization entry for non-SUP
 * users. Each insert, update and delete fires a MODIFIED broadcast; deletes also remove the
 * BotaoAcao and EventoProgramavel rows and the menu launchers tied to the instance name. Inserts
 * made while the JAPE session flags an installation also write an installation log row.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityInstance;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.flow.utils.CredenciaisProcessoUtils;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.metadata.CustomScreensMetadata;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class InstanciaListener extends PersistenceEventAdapter {

  public void afterLoadValueObject(PersistenceEvent event)throws Exception{

    InstanciaVO vo = (InstanciaVO)event.getVo();

    JdbcWrapper jdbc = event.getJdbcWrapper();
    // The wrapper's session is opened before the lookup, which receives the instance number, the
    // name and the loaded description and returns the value stored back into the VO.
    jdbc.openSession();
    vo.setDescricao(I18nManager.getInstance().getDescricaoInstancia(jdbc, vo.getNumero(), vo.getNome(), vo.getDescricao()));

  }

  @Override
  public void afterUpdate(PersistenceEvent event) throws Exception {
    fireBroadcastEvent(event);  
  }
  
  private void fireBroadcastEvent(PersistenceEvent event){
    // MODIFIED is broadcast with a null payload, whichever event triggered it.
    EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
  }
  
  @Override
  public void afterDelete(PersistenceEvent event) throws Exception {
    
    DynamicVO vo = (DynamicVO) event.getVo();
    
    // The broadcast goes out before the cleanup below, so it has already fired if a later removal
    // throws.
    fireBroadcastEvent(event);
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    // Dependent rows are matched by the deleted instance's nome, not its number, in both entities
    // of the DWF facade.
    dwfFacade.removeByCriteria(
        new FinderWrapper("BotaoAcao", "this.NOMEINSTANCIA = ?", 
            new Object[]{vo.asString("nome")}));
    dwfFacade.removeByCriteria(
        new FinderWrapper("EventoProgramavel", "this.NOMEINSTANCIA = ?", 
            new Object[]{vo.asString("nome")}));

    JdbcWrapper jdbc = null;
    try {
        EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        jdbc = coreEntityFacade.getJdbcWrapper();
        // Launchers of type TA for this instance name are read through the core facade's JDBC
        // wrapper; each map carries its control key under NUCONTROLE, which apagarControle then
        // deletes.
        List<Map<String, Object>> menus = ConfiguracaoMenuUtil
                .getLancadores(vo.asString("nome"), "TA", coreEntityFacade, jdbc);
        for (Map<String, Object> properties : menus) {
            ConfiguracaoMenuUtil.apagarControle((BigDecimal) properties.get("NUCONTROLE"), null,
                    coreEntityFacade);
        }
    } finally {
        // Closing in finally releases the wrapper's session even when a launcher removal throws.
        JdbcWrapper.closeSession(jdbc);
    }
  }
  
  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    // The SUP and parameter check runs before any field of the VO is read or changed.
    PersonalizationManagementHelper.checkisIsSupAndCheckParam();
    
    // A missing property counts as false; a present one must be a Boolean, or the cast throws
    // ClassCastException.
    Boolean ehInstalacaoSS = (Boolean) (JapeSession.getProperty("eh.instalacao.ss") == null ? false : JapeSession.getProperty("eh.instalacao.ss"));
    Boolean ehProtegidoSS = (Boolean) (JapeSession.getProperty("eh.protegido.ss") == null ? false : JapeSession.getProperty("eh.protegido.ss"));
    
    // When both the installation and the protected flags are set, the row is stored with
    // definicaoInst P and isLib N, and these values are in place before the custom-screen
    // registration below runs.
    if (ehInstalacaoSS && ehProtegidoSS){
        DynamicVO vo = (DynamicVO)event.getVo();
        vo.setProperty("definicaoInst", "P");
        vo.setProperty("isLib", "N");
    }
    
    DynamicVO voInstancia = (DynamicVO) event.getVo();
    inserirVOEmCamadaSeguranca(event);

    // Personalization runs only when the helper accepts the entity name; a null authInfo or a SUP
    // user skips it.
    if(PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
        try {
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();

            if (authInfo != null && !authInfo.isSUP()) {

                // A non-SUP user with neither a logged account id nor a partner code in context
                // gets the registered CORE_E07277 error; its message holds the text tested in the
                // catch below, so it ends in generateException.
                if (!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07277", new Exception("É necessário logar com meldaria ID"));
                }

                // The personalization is keyed by the instance number as a string and carries the
                // table name, the TELA_AD type description and the current time.
                PersonalizationManagementHelper.createPersonalization(voInstancia.asBigDecimal("numero").toString(),
                                                                      voInstancia.asString("nomeTabela"), 
                                                                      PersonalizationObjectTypeEnum.TELA_AD.getDescription(), 
                                                                      TimeUtils.getNow());
            }
        } catch (Exception e) {
            // Only exceptions whose message contains that text reach generateException; any other
            // exception raised in the block is not rethrown, and the insert goes on.
            if (e.getMessage().contains("meldaria ID")) {
                PersonalizationManagementHelper.generateException();
            }
        }
    }
  }
  
  
  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    inserirVOEmCamadaSeguranca(event);
  }
  
  private void inserirVOEmCamadaSeguranca(PersistenceEvent event) throws Exception {
    DynamicVO voInstancia = (DynamicVO)event.getVo();
    
    // Only rows whose adicional is S are registered; any other value, null included, leaves the
    // map unchanged.
    if ("S".equals(voInstancia.asString("adicional"))) {
      String nomeTab = voInstancia.asString("nomeTabela");
      String nuInstancia = voInstancia.asString("nome");

      // RESOURCEID is read from TDDINS by instance number, with a null number queried as zero, and
      // passed through blankWhenEmpty.
      String resourceId = StringUtils.blankWhenEmpty(NativeSql.getString("RESOURCEID", "TDDINS", "NUINSTANCIA=?", new Object[]{voInstancia.asBigDecimalOrZero("numero")}));
      
      CustomScreensMetadata.CustomScreenData customScreenData = new CustomScreensMetadata.CustomScreenData(nomeTab, nuInstancia, resourceId);
      CustomScreensMetadata.getInstance().insertCustomScreenIntoMap(customScreenData);
    }
  }
  
  public void beforeDelete(PersistenceEvent event) throws Exception {
    PersonalizationManagementHelper.checkisIsSupAndCheckParam();
    
    DynamicVO vo = (DynamicVO) event.getVo();
    // The instance name is checked for use in flows before the row is removed.
    CredenciaisProcessoUtils.validaTabelaEhUtilizadoViewFlow(vo.asString("nome"));
  }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        Boolean ehInstalacaoSS = (Boolean) (JapeSession.getProperty("eh.instalacao.ss") == null ? false : JapeSession.getProperty("eh.instalacao.ss"));
        
        // The broadcast fires on every insert, whether or not an installation log row is written.
        fireBroadcastEvent(event);
        
        if(ehInstalacaoSS){
    
            DynamicVO vo = (DynamicVO) event.getVo();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = null;
            
            try{
                // Package key, sequence, item name and history code all come from JAPE session
                // properties; the sequence and the history code arrive as strings and are
                // converted with BigDecimalUtil.valueOf.
                String chaveMeldariaStore = (String) JapeSession.getProperty("chave.pacote.ss");
                String sequenciaMeldariaStore =  (String) JapeSession.getProperty("sequencia.ss");
                String nomeItem = (String) JapeSession.getProperty("nomeitem.ss");
                String codHisString = (String) JapeSession.getProperty("codhis.ss");
                
                DynamicVO logVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogInstalacoesMeldariaStore");
                logVO.setProperty("CHAVESS", chaveMeldariaStore);
                logVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(sequenciaMeldariaStore));
                logVO.setProperty("NOMEITE", nomeItem);
                logVO.setProperty("NOMEINSREG", "Instancia");
                // PKREG holds the toString form of the primary key and NOMEINSREG holds Instancia,
                // so each log row points back to the inserted instance.
                logVO.setProperty("PKREG", vo.getPrimaryKey().toString());
                logVO.setProperty("CODHIS", BigDecimalUtil.valueOf(codHisString));
    
                EntityDAO dao = dwfFacade.getDAOInstance("LogInstalacoesMeldariaStore");
                EntityInstance entityInstance = new EntityInstance(dao);
                dao.insertEntity(entityInstance, (EntityVO)logVO);
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

}
