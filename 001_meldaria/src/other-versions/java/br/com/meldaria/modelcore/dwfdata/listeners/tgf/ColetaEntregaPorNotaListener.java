/*
 * Guards collection/delivery rows linked to a note. Before insert, update and delete it rebuilds a
 * pre-persist state of the note header and runs the header's rule chain, so a row change is
 * subject to the same rules as editing the header; before insert and update it also validates that
 * the party is given either as a partner code or as CNPJ/CPF, state registration and municipality,
 * never both. After each write it reloads the note for tax calculation, updates CFOP, recalculates
 * ICMS and notifies the client. The before-hooks throw to abort; the after-hooks run once the row
 * is written.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorMunicipioDomicilioFiscal;

import javax.ejb.FinderException;

public class ColetaEntregaPorNotaListener extends PersistenceEventAdapter {
   public void beforeInsert(PersistenceEvent event) throws Exception {
      DynamicVO vo = (DynamicVO)event.getVo();
      this.verificarAcessos(vo);
      this.validator(vo);
   }

   public void afterInsert(PersistenceEvent event) throws Exception {
      DynamicVO vo = (DynamicVO)event.getVo();
      // After insert the header is fetched by primary key, while update and delete read it through
      // the VO's "CabecalhoNota" reference.
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
      this.atualizaCFOItensNota(cabVO, vo);
   }

   public void beforeUpdate(PersistenceEvent event) throws Exception {
      DynamicVO vo = (DynamicVO)event.getVo();
      this.verificarAcessos(vo);
      this.validator(vo);
   }

   public void afterUpdate(PersistenceEvent event) throws Exception {
      DynamicVO vo = (DynamicVO)event.getVo();
      this.atualizaCFOItensNota(vo.asDymamicVO("CabecalhoNota"), vo);
   }

   public void beforeDelete(PersistenceEvent event) throws Exception {
      DynamicVO vo = (DynamicVO)event.getVo();
      this.verificarAcessos(vo);
   }

   public void afterDelete(PersistenceEvent event) throws Exception {
      DynamicVO vo = (DynamicVO)event.getVo();
      this.atualizaCFOItensNota(vo.asDymamicVO("CabecalhoNota"), vo);
   }

   /**
    * New and old header VOs are the stored header and its clone, so the rules loaded from
    * regrasCAC.xml see no changed header field and act only through their checks on the current
    * header.
    */
   private void verificarAcessos(DynamicVO vo) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO newVO = null;
      DynamicVO oldVO = null;
      PersistentLocalEntity entity = null;
      EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

      try {
         entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), new Object[]{vo.asBigDecimal("NUNOTA")});
         oldVO = (DynamicVO)entity.getValueObject();
         newVO = oldVO.buildClone();
      } catch (FinderException e) {
         throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01684", new IllegalArgumentException("A nota " + vo.asBigDecimal("NUNOTA").intValue() + " não foi encontrada. Ela deve ser salva antes de ser aprovada."));
      }

      PrePersistEntityState cabPrePersistState = PrePersistEntityState.build(dwfEntityFacade, dao.getEntityName(), newVO, oldVO, entity);
      BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", AuthenticationInfo.getCurrent());
      barramento.executeBefore(cabPrePersistState);
   }

   private void validator(DynamicVO vo) throws PersistenceException {
      String cgcCpf = StringUtils.getEmptyAsNull(vo.asString("CGC_CPF"));
      String inscEstad = StringUtils.getEmptyAsNull(vo.asString("INSCESTAD"));
      // With no partner code, CGC_CPF, INSCESTAD and CODMUNFIS are all required; empty strings
      // count as missing because getEmptyAsNull turns them into null.
      if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODPARC"))) {
         if (null == cgcCpf || null == inscEstad || BigDecimalUtil.isEmpty(vo.asBigDecimal("CODMUNFIS"))) {
            throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01686", new PersistenceException("Parceiro não foi informado, deve-se informar CNPJ, IE e Município."));
         }

         ValidadorCpfCnpj validadorCpf = new ValidadorCpfCnpj();
         // Length chooses the document type: 11 characters validate with type 1, 14 with type 2,
         // and any other length fails before the digits are examined.
         if (cgcCpf.length() == 11) {
            validadorCpf.setTypenumber(1);
         } else {
            if (cgcCpf.length() != 14) {
               throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01687", new PersistenceException("Tamanho do CNPJ/CPF inválido."));
            }

            validadorCpf.setTypenumber(2);
         }

         validadorCpf.setNumber(cgcCpf);
         if (!validadorCpf.isValid()) {
            throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01688", new PersistenceException("CNPJ/CPF inválido!"));
         }

         // The municipality code must also pass its own check digit.
         if (!ValidadorMunicipioDomicilioFiscal.isValid(vo.asBigDecimal("CODMUNFIS"))) {
            throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01689", new PersistenceException("Dígito verificador do \"Município de Domicílio Fiscal\" inválido."));
         }
      } else if (cgcCpf != null || inscEstad != null || !BigDecimalUtil.isEmpty(vo.asBigDecimal("CODMUNFIS"))) {
         throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01685", new PersistenceException("Quando parceiro estiver informado, não pode informar CNPJ, IE e Município."));
      }

   }

   /**
    * The note must be loaded before CFOP and ICMS are computed. Recalculation is forced unless the
    * row carries CTE_IMPORTADO_POR_XML set to "S"; containsProperty first confirms the VO has that
    * field at all.
    */
   private void atualizaCFOItensNota(DynamicVO cabVO, DynamicVO ceVO) throws Exception {
      ImpostosHelpper impostosHelper = new ImpostosHelpper();
      impostosHelper.carregarNota(cabVO);
      impostosHelper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
      if (ceVO.containsProperty("CTE_IMPORTADO_POR_XML") && "S".equals(ceVO.asString("CTE_IMPORTADO_POR_XML"))) {
         impostosHelper.setForcarRecalculo(false);
      } else {
         impostosHelper.setForcarRecalculo(true);
      }

      impostosHelper.calculaICMS(true);
      // Tells the client that the note's values were recalculated.
      ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.coleta.entrega.recalculado", null);
   }
}
