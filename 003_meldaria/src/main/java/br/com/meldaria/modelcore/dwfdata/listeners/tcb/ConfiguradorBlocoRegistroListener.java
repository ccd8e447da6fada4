/*
 * Validates block/register configuration rows before insert and update. It also keeps a file under
 * Contabilidade/ECF/Arquivos in step with each row that names one in ARQUIVOSKW. The file name is
 * built from CODEMP, BLOCO, REGISTRO, CODIGO and ARQUIVOSKW. When BLOCO, REGISTRO or CODIGO
 * changes, the file is renamed from the name built from the old values to the one built from the
 * new values. On delete the file is removed. Validation checks that CODIGO agrees with TIPO and
 * that block N takes neither type A nor V.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.util.Arrays;

public class ConfiguradorBlocoRegistroListener
  extends PersistenceEventAdapter
{
  private static final String TIPO_PLANO_CONTA = "P";
  private static final String TIPO_VALOR = "V";
  private static final String TIPO_ARQUIVO = "A";
  
  public void beforeInsert(PersistenceEvent event)
    throws Exception
  {
    DynamicVO configBlocoRegistroVO = (DynamicVO)event.getVo();
    
    validaTipoDeDados(configBlocoRegistroVO);
    validaBlocoTipoN(configBlocoRegistroVO);
  }
  
  public void beforeUpdate(PersistenceEvent event)
    throws Exception
  {
    DynamicVO oldConfigBlocoRegistroVO = (DynamicVO)event.getOldVO();
    DynamicVO newConfigBlocoRegistroVO = (DynamicVO)event.getVo();
    ModifingFields fields = event.getModifingFields();
    
    // The rename runs before validation, and only when the new row's ARQUIVOSKW is non-empty. TIPO
    // is not part of the file name, so changing it triggers validation but no rename.
    if (fields.isModifingAny("BLOCO,REGISTRO,CODIGO")) {
      alteraNomeArquivoNoRepositorio(oldConfigBlocoRegistroVO, newConfigBlocoRegistroVO);
    }
    if (fields.isModifingAny("BLOCO,REGISTRO,CODIGO,TIPO"))
    {
      validaTipoDeDados(newConfigBlocoRegistroVO);
      validaBlocoTipoN(newConfigBlocoRegistroVO);
    }
  }
  
  public void beforeDelete(PersistenceEvent event)
    throws Exception
  {
    DynamicVO configBlocoRegistroVO = (DynamicVO)event.getVo();
    // A row with an empty or null ARQUIVOSKW has no file on disk to remove.
    if (StringUtils.getEmptyAsNull(configBlocoRegistroVO.asString("ARQUIVOSKW")) != null)
    {
      File arquivo = getArquivo(configBlocoRegistroVO);
      arquivo.delete();
    }
  }
  
  private File getArquivo(DynamicVO configBlocoRegistroVO)
    throws Exception
  {
    String path = getFileName(configBlocoRegistroVO);
    
    File repo = SWRepositoryUtils.getBaseFolder();
    File caminhoPadrao = new File(repo, "/Contabilidade/ECF/Arquivos");
    return new File(caminhoPadrao, path);
  }
  
  private String getFileName(DynamicVO configBlocoRegistroVO)
    throws Exception
  {
    // Example: CODEMP 1, BLOCO J, REGISTRO 100, CODIGO X and ARQUIVOSKW "my file.txt" give
    // 1_J100_X_my_file.txt. With CODIGO empty or a single space, the _X part is left out, giving
    // 1_J100_my_file.txt.
    String result = configBlocoRegistroVO.asBigDecimal("CODEMP") + "_" + configBlocoRegistroVO.asString("BLOCO") + configBlocoRegistroVO.asBigDecimal("REGISTRO");
    

    result = result + (Arrays.asList(new String[] { "", " " }).contains(configBlocoRegistroVO.asString("CODIGO")) ? "" : new StringBuilder("_").append(configBlocoRegistroVO.asString("CODIGO")).toString());
    

    // Spaces in the attached file name become underscores in the stored name.
    result = result + "_" + configBlocoRegistroVO.asString("ARQUIVOSKW").replace(" ", "_");
    return result;
  }
  
  private void alteraNomeArquivoNoRepositorio(DynamicVO oldConfigBlocoRegistroVO, DynamicVO newConfigBlocoRegistroVO)
    throws Exception
  {
    if (StringUtils.getEmptyAsNull(newConfigBlocoRegistroVO.asString("ARQUIVOSKW")) != null)
    {
      // The old path must come from the old values, because the file on disk still carries the
      // name built from them.
      File oldArquivo = getArquivo(oldConfigBlocoRegistroVO);
      
      String newNomeArquivo = getFileName(newConfigBlocoRegistroVO);
      File caminhoPadrao = new File(SWRepositoryUtils.getBaseFolder(), "/Contabilidade/ECF/Arquivos");
      File newArquivo = new File(caminhoPadrao, newNomeArquivo);
      
      oldArquivo.renameTo(newArquivo);
    }
  }
  
  private void validaTipoDeDados(DynamicVO configBlocoRegistroVO)
    throws Exception
  {
    String tipo = configBlocoRegistroVO.asString("TIPO");
    if (StringUtils.isNotEmpty(tipo)) {
      // Types P and V need a CODIGO, while type A must have none. An empty TIPO skips all three
      // checks.
      if (("P".equals(tipo)) && (StringUtils.isEmpty(configBlocoRegistroVO.asString("CODIGO")))) {
        throw new Exception(
          I18nServerSideBundle.getString(
          "msgPlanoConta", ConfiguradorBlocoRegistroListener.class));
      }
      if (("V".equals(tipo)) && (StringUtils.isEmpty(configBlocoRegistroVO.asString("CODIGO")))) {
        throw new Exception(
          I18nServerSideBundle.getString(
          "msgValor", 
          ConfiguradorBlocoRegistroListener.class));
      }
      if (("A".equals(tipo)) && (StringUtils.isNotEmpty(configBlocoRegistroVO.asString("CODIGO")))) {
        throw new Exception(
          I18nServerSideBundle.getString(
          "msgArquivo", 
          ConfiguradorBlocoRegistroListener.class));
      }
    }
  }
  
  private void validaBlocoTipoN(DynamicVO configBlocoRegistroVO)
    throws Exception
  {
    // Block N rejects types A and V with the validaBlocoN message; other blocks pass this check.
    if ("N".equals(configBlocoRegistroVO.asString("BLOCO"))) {
      if (Arrays.asList(new String[] { "A", "V" }).contains(
        configBlocoRegistroVO.asString(
        "TIPO"))) {
        throw new Exception(
          I18nServerSideBundle.getString(
          "validaBlocoN", 
          ConfiguradorBlocoRegistroListener.class));
      }
    }
  }
}
