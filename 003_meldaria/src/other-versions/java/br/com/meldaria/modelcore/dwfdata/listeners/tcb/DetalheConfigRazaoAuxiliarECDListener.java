/*
 * Checks field-layout detail rows before insert, and before update when any of the five validated
 * columns changes. It throws a localized exception on the first broken rule.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.StringUtils;

public class DetalheConfigRazaoAuxiliarECDListener
  extends PersistenceEventAdapter
{
  private static final String NUMERICO = "N";
  
  public void beforeInsert(PersistenceEvent event)
    throws Exception
  {
    DynamicVO detalheConfigVO = (DynamicVO)event.getVo();
    
    validaCampos(detalheConfigVO);
  }
  
  public void beforeUpdate(PersistenceEvent event)
    throws Exception
  {
    DynamicVO detalheConfigVO = (DynamicVO)event.getVo();
    ModifingFields fields = event.getModifingFields();
    
    if (fields.isModifingAny("QTDCASADEC,NOMECAMPO,TIPOCAMPO,TEXTOFIXO,LARGCAMPO")) {
      validaCampos(detalheConfigVO);
    }
  }
  
  private void validaCampos(DynamicVO detalheConfigVO)
    throws Exception
  {
    // A numeric field (TIPOCAMPO N) must state its number of decimal places in QTDCASADEC.
    if ("N".equals(detalheConfigVO.asString("TIPOCAMPO"))) {
      if (detalheConfigVO.asBigDecimal("QTDCASADEC") == null)
      {
        throw new Exception(I18nServerSideBundle.getString("informarQtdCasaDec", DetalheConfigRazaoAuxiliarECDListener.class));
      }
    }
    
    // Fixed text must fit the field width. A null text counts as length 0 and a null width as 0.
    // So width 5 with text ABCDEF (length 6) fails, and any non-empty text fails when no width is
    // set.
    if (StringUtils.getNullAsEmpty(detalheConfigVO.asString("TEXTOFIXO")).length() > 
      detalheConfigVO.asBigDecimalOrZero("LARGCAMPO").intValue())
    {
      throw new Exception(I18nServerSideBundle.getString("tamanhoCampoTextoFixo", DetalheConfigRazaoAuxiliarECDListener.class));
    }
    
    String nomeCampo = detalheConfigVO.asString("NOMECAMPO");
    if (StringUtils.isNotEmpty(nomeCampo)) {
      // The field name may hold only letters, digits and underscores. Character.isLetterOrDigit
      // also accepts non-ASCII letters such as accented ones.
      for (int i = 0; i < nomeCampo.length(); i++)
      {
        char c = nomeCampo.charAt(i);
        if ((!Character.isLetterOrDigit(c)) && (c != '_'))
        {
          throw new Exception(I18nServerSideBundle.getString("semCaracterEspecial", DetalheConfigRazaoAuxiliarECDListener.class));
        }
      }
    }
  }
}
