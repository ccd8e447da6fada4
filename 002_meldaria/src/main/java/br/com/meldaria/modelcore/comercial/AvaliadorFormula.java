package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.IFProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.FuncoesImplementadas;
import br.com.meldaria.modelcore.construtor.expressoes.FuncoesNaoImplementadas;
import br.com.meldaria.modelcore.construtor.expressoes.ManutencaoVariaveis;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.util.NumberFunctions;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import bsh.EvalError;
import bsh.Interpreter;

import com.google.gson.JsonObject;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe utilitária genérica que avalia uma fórmula textual, dados os valores
 * dos seus campos.
 */
public class AvaliadorFormula
{
  private static final Regex regexOPAnd = Regex.compile("\\bAND\\b|\\.AND\\.", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Regex regexOPDiferente = Regex.compile("<>|#", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Regex regexOPNot = Regex.compile("\\bNOT\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Regex regexOPOr = Regex.compile("\\bOR\\b|\\.OR\\.", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Regex regexVariable = Regex.compile("&\\w+(\\.\\w+)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * Expressão regular que detecta apenas um símbolo de igual ( = ).
   */
  private static final Regex regexOPIgual = Regex.compile("[^!><=](=)[^=]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  
  private static final Regex regexFieldsScript = Regex.compile("\\s*[.'\"]*\\w+\\.\\w+[(.'\"]*\\s*|\\s*['\".]*\\w+[(.'\"]*\\s*");
  private static final Regex regexIgnoredMatch = Regex.compile("(\\d+.\\d)|\\d+|return|new|Object|__blk_");
  
    
  private Interpreter bsh;
  private Map formulasCompiladas;
  private Regex regexAspasSimples = Regex.compile("'", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private Set<String> setRegisteredTypes;
  private Map<String, String> mapAlias;
  private boolean staticFuncionsRegistered;
  private boolean useEqualsResolver;

  public AvaliadorFormula()
  {
    bsh = new Interpreter();
    try
    {
      bsh.set("__snkUseFormulaCompatibility", Boolean.TRUE);
    }
    catch (EvalError e)
    {
      IllegalStateException ie = 
        (IllegalStateException) SKError.registry(TSLevel.ERROR
          ,"CORE_E05170"
          ,new IllegalStateException("Não foi possível setar a veriável __snkUseFormulaCompatibility."));
      ie.initCause(e.getCause());
      throw ie;
    }
    formulasCompiladas = new HashMap();
    setRegisteredTypes = new HashSet();
    mapAlias = new HashMap();
  }
  

  /**
   * @return Interpretador Beanshell utilizado na avaliação das fórmulas.
   */
  public Interpreter getBsh()
  {
    return bsh;
  }
  
  /**
   * @return Mapa de aliases. A key é o label processado do campo e o valor é
   * o label original do campo.
   */
  public Map<String, String> getMapAlias()
  {
    return mapAlias;
  }
  

  /**
   * @param formula Fórmula a ser avaliada.
   * @return Resultado da avaliação da fórmula.
   * @throws Exception Caso ocorra algum erro durante a compilação ou avaliação.
   */
  public Object avalia(String formula) throws Exception
  {
    return avalia(formula, Boolean.valueOf(true));
  }
  
  /**
   * @param formula Fórmula a ser avaliada.
   * @param useFormulaCompatibility Se deve ser ativado o modo de compatibilidade com formula
   * durante esta avaliação.
   * @return Resultado da avaliação da fórmula.
   * @throws Exception Caso ocorra algum erro durante a compilação ou avaliação.
   */
  public Object avalia(String formula, Boolean useFormulaCompatibility) throws Exception
  {
    assertStaticFunctionsRegistered();
    formula = StringUtils.getEmptyAsNull(formula);
    if(formula == null)
      return null;
    Object o;
    try
    {
      bsh.set("__snkUseFormulaCompatibility", useFormulaCompatibility.booleanValue()?Boolean.TRUE:null);
      CompiledFormula cf = compile(formula);
      try
      {
        o = cf.evaluate();
      }
      catch (Exception e)
      {
        if(ExceptionIterator.isCausedBy(e, EvalError.class))
        {
          e.printStackTrace();
          if(cf instanceof SourceCompiledFormula)
          {
            dumpVariables((SourceCompiledFormula)cf, e);
          }
          throw (Exception)SKError.registry(TSLevel.ERROR
            ,"CORE_E05171"
            ,new Exception("Erro ao avaliar a fórmula: " + formula 
            + "\n\nMensagem do avaliador: " + e.getCause().getMessage()));
        }
        throw e;
      }
    }
    finally
    {
      bsh.set("__snkUseFormulaCompatibility", Boolean.TRUE);
    }
    return o;
  }
  
  private void dumpVariables(SourceCompiledFormula cf, Exception e) throws Exception
  {
    if(StringUtils.getNullAsEmpty(e.getCause().getMessage()).indexOf("undefined variable") > -1)
    {
      RegexMatcher mFieldsScript = regexFieldsScript.matcher(cf.getSource());
      String script = "return new "+CompiledFormula.class.getName()+"(){\n"
        +"   public Object evaluate(){\n"
        +" return {campo} ;\n"
        +"}\n"
        +"}";
      while(mFieldsScript.find())
      {
        String item = mFieldsScript.group();
        if(isItemValid(item.trim()))
        {
          RegexMatcher mIgnored = regexIgnoredMatch.matcher(item);
          
          if(!mIgnored.matches())
          {
            String[] queCampo = item.split("\\.");
            String nome = null;
            try
            {
              for(String campo:queCampo)
              {
                if(nome == null)
                  nome = campo;
                else
                  nome += "."+campo;
    
                ((CompiledFormula)bsh.eval(script.replace("{campo}", nome))).evaluate();
              }
            }
            catch(Exception ev)
            {
              System.out.println("Variável/Campo não declarado ou iniciado: '" + nome + "'");
            }
          }
        }
      }
    }
  }


  private void assertStaticFunctionsRegistered() throws Exception
  {
    if(!staticFuncionsRegistered)
      registryAllStaticFunctions();
  }
  
  /**
   * Cria uma instancia do tipo especificado com os valores do result set.
   * @param typeName Tipo do objeto a ser instanciado.
   * @param rsmd Meta data utilizado para setar os campos do objeto.
   * @param rset Result set de onde os dados serão lidos.
   * @throws Exception Caso ocorra algum erro durante a instanciação.
   */
  public void instantiateType(String typeName, ResultSetMetaData rsmd, ResultSet rset) throws Exception
  {
    ProcessorUtils.instantiateType(typeName, rsmd, rset, bsh, null);
  }


  /**
   * Cria uma instancia do tipo especificado com os valores do result set.
   * @param typeName Tipo do objeto a ser instanciado.
   * @param rsmd Meta data utilizado para setar os campos do objeto.
   * @param rset Result set de onde os dados serão lidos.
   * @param regInfo Informações de registro repassadas ao ProcessorUtils.
   * @throws Exception Caso ocorra algum erro durante a instanciação.
   */
  public void instantiateType(String typeName, ResultSetMetaData rsmd, ResultSet rset, ProcessorUtils.RegistryInfo regInfo) throws Exception
  {
    ProcessorUtils.instantiateType(typeName, rsmd, rset, bsh, regInfo);
  }

  /**
   * Cria uma instancia do tipo especificado com os valores do DynamicVO.
   * @param regInfo Informações de registro repassadas ao ProcessorUtils.
   * @throws Exception Caso ocorra algum erro durante a instanciação.
   */
  public void instantiateType(String typeName, EntityDAO dao, DynamicVO vo, ProcessorUtils.RegistryInfo regInfo) throws Exception
  {
    ProcessorUtils.instantiateType(typeName, dao, vo, bsh, regInfo);
  }

  /**
   * Cria uma instancia do tipo especificado com os valores do DynamicVO.
   * @throws Exception Caso ocorra algum erro durante a instanciação.
   */
  public void instantiateType(String typeName, EntityDAO dao, DynamicVO vo) throws Exception
  {
    ProcessorUtils.instantiateType(typeName, dao, vo, bsh);
  }

  public void instantiateTypeBsh2(String typeName, DynamicVO vo) throws Exception
  {
    typeName = typeName.toUpperCase();
    Object instance = bsh.eval("return new CLASS_"+typeName+"();");
    Class clazz = instance.getClass();
    Field fields[] = clazz.getFields();
    
    for (int i = 0; i < fields.length; i++)
    {
      Field f = fields[i];
      
      Class fType = f.getType();
      
      if(double.class.equals(fType))
      {
        double value = vo.asDouble(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
      else if(int.class.equals(fType))
      {
        int value = vo.asInt(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
      else if(long.class.equals(fType))
      {
        long value = vo.asBigDecimalOrZero(f.getName()).longValue();
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
      else if(java.sql.Timestamp.class.equals(fType))
      {
        Timestamp value = vo.asTimestamp(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
      else if(String.class.equals(fType))
      {
        String value = vo.asString(f.getName()) == null ? "" : vo.asString(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
    }
  }
  
  public void instantiateTypeBsh2(String typeName, ResultSet rset) throws Exception
  {
    typeName = typeName.toUpperCase();
    Object instance = bsh.eval("return new CLASS_"+typeName+"();");
    Class clazz = instance.getClass();
    Field fields[] = clazz.getFields();
    
    for (int i = 0; i < fields.length; i++)
    {
      Field f = fields[i];
      
      Class fType = f.getType();
      
      if(double.class.equals(fType))
      {
        double value = rset.getDouble(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
      else if(int.class.equals(fType))
      {
        int value = rset.getInt(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
      else if(long.class.equals(fType))
      {
        long value = rset.getLong(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
      else if(java.sql.Timestamp.class.equals(fType))
      {
        Timestamp value = rset.getTimestamp(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
      else if(String.class.equals(fType))
      {
        String value = rset.getString(f.getName()) == null ? "" : rset.getString(f.getName());
        f.set(instance, value);
        bsh.set(f.getName(), value);
      }
    }
    bsh.set(typeName, instance);
  }
  

  /**
   * Avalia uma fórmula de exemplo.
   * @param args Argumentos passados na chamada pela linha de comando.
   * @throws Exception Qualquer erro que ocorra durante a compilação ou execução da fórmula.
   */
  public static void main(String[] args) throws Exception
  {
    AvaliadorFormula af = new AvaliadorFormula();
    String s = "IF(queParcDM.CODTAB=3,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=2,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=1,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=26,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=39,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=35,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=8,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=9,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=11,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=13,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=17,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=19,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=28,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=32,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=33,(queItens.VLRCUS*queItens.QTDNEG*0.101),IF(queParcDM.CODTAB=37,(queItens.VLRCUS*queItens.QTDNEG*0.101),999999))))))))))))))))";
    af.avalia(s);
  }


  
  public void registryAllInstanceFunctions() throws Exception
  {
    registryInstanceFunctions(new ManutencaoVariaveis("VARS_BANC"));
  }


  public void registryAllStaticFunctions() throws Exception
  {
    registryStaticFunctions(StringUtils.class);
    registryStaticFunctions(TimeUtils.class);
    registryStaticFunctions(PrintModelFunctions.class);
    registryStaticFunctions(NumberFunctions.class);
    registryStaticFunctions(FuncoesContabilizacao.class);
    registryStaticFunctions(FuncoesImplementadas.class);
    registryStaticFunctions(FuncoesNaoImplementadas.class);
    staticFuncionsRegistered = true;
  }

  /**
   * @param delegate Objeto que contém métodos de instância a serem utilizados nas fórmulas.
   * @throws Exception Caso ocorra algum erro durante a geração da referência.
   */
  public void registryInstanceFunctions(Object delegate) throws Exception
  {
    ProcessorUtils.registryInstanceFunctions(delegate, bsh);
  }

  /**
   * @param delegateClass Classe que contém métodos estáticos a serem utilizados nas fórmulas.
   * @throws Exception Caso ocorra algum erro durante a geração das referências.
   */
  public void registryStaticFunctions(Class delegateClass) throws Exception
  {
    ProcessorUtils.registryStaticFunctions(delegateClass, bsh);
  }
  
  /**
   * Equivalente a chamar registryType(typeName, rsmd, true).
   * @see #registryType(String typeName, ResultSetMetaData rsmd, boolean overrideType).
   * @param typeName Tipo da classe filha que representará o registro do rsmd.
   * @param rsmd Meta data utilizado para determinar os campos da classe filha.
   * @throws Exception Caso ocorra algum erro durante o registro.
   */
  public void registryType(String typeName, ResultSetMetaData rsmd) throws Exception
  {
    registryType(typeName, rsmd, true);
  }
  /**
   * Equivalente a chamar registryType(typeName, rsmd, overrideType, null).
   * @see #registryType(String typeName, ResultSetMetaData rsmd, boolean overrideType, ProcessorUtils.RegistryInfo regInfo).
   * @param typeName Tipo da classe filha que representará o registro do rsmd.
   * @param rsmd Meta data utilizado para determinar os campos da classe filha.
   * @param overrideType Atributo informando se é para registrar novamente o tipo caso ele
   * já exista.
   * @throws Exception Caso ocorra algum erro durante o registro.
   */
  public void registryType(String typeName, ResultSetMetaData rsmd, boolean overrideType) throws Exception
  {
    registryType(typeName, rsmd, overrideType, null);
  }
  /**
   * Registra um tipo correspondente ao rsmd e guarda os aliases dos labels das colunas.
   * @param typeName Tipo da classe filha que representará o registro do rsmd.
   * @param rsmd Meta data utilizado para determinar os campos da classe filha.
   * @param overrideType Atributo informando se é para registrar novamente o tipo caso ele
   * já exista.
   * @param regInfo Informações de registro repassadas ao ProcessorUtils.
   */
  public void registryType(String typeName, ResultSetMetaData rsmd, boolean overrideType, ProcessorUtils.RegistryInfo regInfo) throws Exception
  {
    if(!overrideType && setRegisteredTypes.contains(typeName))
      return;
    for (int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      String label = rsmd.getColumnLabel(i);
      String labelProcessado = ProcessorUtils.processColumnLabel(label);
      mapAlias.put(labelProcessado, label);
    }
    ProcessorUtils.registryType(typeName, rsmd, bsh, regInfo);
    setRegisteredTypes.add(typeName);
  }
  
  /**
   * @return Retorna todos os tipos que foram registrados.
   */
  public Set<String> getSetRegisteredTypes()
  {
    return setRegisteredTypes;
  }
  
  /**
   * @param typeName Tipo da classe filha que representará os atributos do dao.
   * @param dao DAO cujos atributos serão utilizados para determinar os campos da classe filha.
   * @param regInfo Informações de registro repassadas ao ProcessorUtils.
   * @throws Exception Caso ocorra algum erro durante o registro.
   */
  public void registryType(String typeName, final EntityDAO dao, ProcessorUtils.RegistryInfo regInfo) throws Exception
  {
    setRegisteredTypes.add(typeName);
    ProcessorUtils.registryType(typeName, dao, bsh, regInfo);
  }

  

  /**
   * @param typeName Tipo da classe filha que representará os atributos do dao.
   * @param dao DAO cujos atributos serão utilizados para determinar os campos da classe filha.  
   * @throws Exception Caso ocorra algum erro durante o registro.
   */
  public void registryType(String typeName, EntityDAO dao) throws Exception
  {
    setRegisteredTypes.add(typeName);
    ProcessorUtils.registryType(typeName, dao, bsh);
  }
  
  public void registryTypeBsh2(String typeName, EntityDAO dao) throws Exception
  {
    Map fieldsByName = dao.getSQLProvider().getAllFieldsByName();
    StringBuffer classScript = new StringBuffer();
    String className = "CLASS_"+typeName.toUpperCase();
    classScript.append("public class ").append(className).append("{\n");
    Iterator ite = fieldsByName.entrySet().iterator();
    while(ite.hasNext())
    {
      Map.Entry entry = (Map.Entry)ite.next();
      String fieldName = ((String)entry.getKey()).toUpperCase();
      EntityPropertyDescriptor epd = (EntityPropertyDescriptor)entry.getValue();
      DBColumnMetadata cmd = epd.getColumnMetadata();
      // Tipos Jape: 0 = data, 1 = texto, 2 = numérico
      switch(cmd.getJapeType())
      {
        case 1:   
          classScript.append("public String ").append(fieldName);
          break;
        case 2:   
          switch(cmd.getSqlDataType())
          {
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE: 
              classScript.append("public double ").append(fieldName);
              break;
            default:
              if(cmd.getColumnSize() > 9)
                classScript.append("public long ").append(fieldName);
              else
                classScript.append("public int ").append(fieldName);
          }
          break;
        case 0:   
          classScript.append("public java.sql.Timestamp ").append(fieldName);
          break;
        default:
          continue;
      }
      classScript.append(";\n");
    }

    classScript.append("}\n");
    bsh.eval(classScript.toString());
  }
  
  
  /**
   * Cria uma classe representando o rsmd.
   * @throws Exception Caso ocorra algum erro durante o registro.
   */
  public void registryTypeBsh2(String typeName, ResultSetMetaData rsmd) throws Exception
  {
    StringBuffer classScript = new StringBuffer();
    String className = "CLASS_"+typeName.toUpperCase();
    classScript.append("public class ").append(className).append("{\n");
    for(int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      String col = rsmd.getColumnLabel(i);
      Class type = Class.forName(rsmd.getColumnClassName(i));
      if(Number.class.isAssignableFrom(type))
      {
        if(rsmd.getScale(i) != 0)
        {
          classScript.append("public double ").append(col);
        }
        else
        {
          if(rsmd.getPrecision(i) <= 9)
          {
            classScript.append("public int ").append(col);
          }
          else
          {
            classScript.append("public long ").append(col);
          }
        }
      }
      else if(Date.class.isAssignableFrom(type))
      {
        classScript.append("public java.sql.Timestamp ").append(col);
      }
      else if(String.class.isAssignableFrom(type))
      {
        classScript.append("public String ").append(col);
      }
      else
        continue;
    
      classScript.append(";\n");
    }
    
    classScript.append("}\n");
    bsh.eval(classScript.toString());
  }



  public void set(String name, Object value) throws Exception
  {
    bsh.set(name, value);
  }

  /**
   * @param useEqualsResolver Informa ao IFProcessor se a função EQUALS deve ser
   * resolvida ao processar a fórmula.
   */
  public void setUseEqualsResolver(boolean useEqualsResolver)
  {
    this.useEqualsResolver = useEqualsResolver;
  }


  /**
   * Seta no intepretador os campos declarados na classe informada, com os nomes em maiúscula.
   * @param obj Objeto com os valores dos campos.
   */
  public void setPlainFields(Object obj, Class type)  throws Exception
  {
    Field fields[] = type.getDeclaredFields();
    for (int i = 0; i < fields.length; i++)
    {
      Field f = fields[i];
      String name = f.getName().toUpperCase();
      f.setAccessible(true);
      Class clazz = f.getType();
      Object value = f.get(obj);
      if(int.class.equals(clazz))
        bsh.set(name, value == null ? new Integer(0) : (Integer) value);
      else
      if(double.class.equals(clazz) || BigDecimal.class.equals(clazz))
        bsh.set(name, value == null ? new Double(0) : new Double(((Number) value).toString()));
      else
        bsh.set(name, value);
    }
  }

  private CompiledFormula compile(String formula) throws Exception
  {
    CompiledFormula cf =  (CompiledFormula) formulasCompiladas.get(formula);
    if (cf == null)
    {
      String preparedFormula = preparaFormula(formula);
      StringBuffer script = new StringBuffer();
      script
        .append("return new ")
        .append(CompiledFormula.class.getName())
        .append("(){\n   public Object evaluate(){\n")
        .append(preparedFormula)
        .append("\n}\n}");
      try
      {
        cf = new SourceCompiledFormula(script.toString(), (CompiledFormula) bsh.eval(script.toString()));
        formulasCompiladas.put(formula, cf);
      }
      catch (EvalError err)
      {
        System.out.println(script.toString());
        throw (Exception)SKError.registry(TSLevel.ERROR
                 ,"CORE_E05172"
                 ,new Exception("__PRETTY_MSG__Erro ao compilar fórmula. Verifique a sintaxe:\n"+formula, err));
      }
    }
    return cf;
  }

  private String preparaFormula(String formula) throws Exception
  {
    if (!StringUtils.isDelimitersBalanced(formula, '(', ')'))
      throw (Exception)SKError.registry(TSLevel.ERROR
        ,"CORE_E05173"
        ,new Exception("Fórmula com parenteses desbalanceados."));
    StringBuffer buf = new StringBuffer(formula.toUpperCase());
    StringUtils.replaceString("\n", " ", buf);
    StringUtils.replaceString("\t", " ", buf);
    StringUtils.replaceString("\r", " ", buf);
    Map stringLiterais = StringUtils.removeQuotes(buf, '"');
    trocaOperadores(buf);
    IFProcessor ip = new IFProcessor();
    ip.setUseEqualsResolver(useEqualsResolver);
    buf = new StringBuffer(ip.run(buf.toString()));
    StringUtils.replaceString("[attrib]", "=", buf, true);
    StringUtils.rollbackTokens(buf, stringLiterais, "S");
    // Remove o '&' inicial das variáveis
    RegexMatcher mVariable = regexVariable.matcher(buf);
    while (mVariable.find())
    {
      buf.replace(mVariable.start(), mVariable.start() + 1, "");
      mVariable.reset();
    }
    replaceWithRegex(buf, regexVariable.matcher(buf), "");
    return buf.toString();
  }

  private void replaceWithRegex(StringBuffer buf, RegexMatcher m, String replaceWith)
  {
    while (m.find())
    {
      buf.replace(m.start(), m.end(), replaceWith);
      m.reset();
    }
  }

  private void replaceWithRegex(StringBuffer buf, RegexMatcher m, String replaceWith, int group)
  {
    while (m.find())
    {
      buf.replace(m.start(group), m.end(group), replaceWith);
      m.reset();
    }
  }

  private void trocaOperadores(StringBuffer input) throws Exception
  {
    replaceWithRegex(input, regexOPDiferente.matcher(input), "!=");
    replaceWithRegex(input, regexOPAnd.matcher(input), "&&");
    replaceWithRegex(input, regexOPOr.matcher(input), "||");
    replaceWithRegex(input, regexOPNot.matcher(input), "!");
    replaceWithRegex(input, regexOPIgual.matcher(input), "==", 1);
  }

  /**
   * Implementação de um CompiledFormula que guarda uma referência para o código fonte.
   * Utilizado basicamente para fazer debug na geração das fórmulas.
   */
  public static class SourceCompiledFormula implements CompiledFormula
  {
    private CompiledFormula delegate;
    private String source;
    
    SourceCompiledFormula(String source, CompiledFormula delegate)
    {
      this.delegate = delegate;
      this.source = source;
    }
      
    public String getSource()
    {
      return source;
    }

    public Object evaluate()
    {
      return delegate.evaluate();
    }
  }

  private boolean isItemValid(String group)
  {
    boolean isValid = true;

    if(
          group.startsWith("'")
          || group.startsWith("\"")
          || group.startsWith(".")
          || group.endsWith("'")
          || group.endsWith("\"")
          || group.endsWith(".")
          || group.endsWith("("))
    {
      isValid = false;
    }

    return isValid;
  }

  public JsonObject genetareJsonFromFormula(String formula, JsonObject jsonBody) throws Exception
  {
    assertStaticFunctionsRegistered();
    formula = StringUtils.getEmptyAsNull(formula);
    if(formula == null)
      return null;

    try
    {
      CompiledFormula cf = compile(formula);
      if(cf instanceof SourceCompiledFormula)
      {
        jsonBody = dumpVariablesToJson((SourceCompiledFormula)cf, jsonBody);
      }
      else
        jsonBody = null;
    }
    catch(Exception e)
    {
      System.out.println("Erro genetareJsonFromFormula: '" + e + "'");
      jsonBody = null;
    }

    return jsonBody;
  }

  private JsonObject dumpVariablesToJson(SourceCompiledFormula cf, JsonObject jsonBody)
  {
    RegexMatcher mFieldsScript = regexFieldsScript.matcher(cf.getSource());

    String script = "return new "+ CompiledFormula.class.getName()+"(){\n"
        +"   public Object evaluate(){\n"
        +" return {campo} ;\n"
        +"}\n"
        +"}";

    while(mFieldsScript.find())
    {
      String item = mFieldsScript.group();

      if(isItemValid(item.trim()))
      {
        RegexMatcher mIgnored = regexIgnoredMatch.matcher(item);

        tratarVariaveisFormula(jsonBody, script, item, mIgnored);
      }
    }

    return jsonBody;
  }

  private void tratarVariaveisFormula(JsonObject jsonBody, String script, String item, RegexMatcher mIgnored)
  {
    if(!mIgnored.matches())
    {
      String[] queCampo = item.split("\\.");
      String nome = null;
      try
      {
        for(String campo:queCampo)
        {
          fillJsonBody(jsonBody, script, nome, campo);
        }
      }
      catch(Exception ev)
      {
        System.out.println("Varivel/Campo não declarado ou iniciado: '" + nome + "'");
      }
    }
  }

  private void fillJsonBody(JsonObject jsonBody, String script, String nome, String campo)
      throws EvalError
  {
    nome = nome == null ? campo : nome + "." + campo;

    if(!nome.contains("Object") && !StringUtils.isNumeric(nome.trim()))
    {
      String result = ((CompiledFormula)bsh.eval(script.replace("{campo}", nome))).evaluate().toString();
      if(!result.contains("'this' reference (XThis) to Bsh object"))
        jsonBody.addProperty(nome.trim(), result);
    }
  }

  public List<String> extractSubformulaByNames(String formula, List<String> functionsDbName)
  {
    List<String> subformulas = new ArrayList<>();
    for(String formulaName : functionsDbName)
    {
      String regex = formulaName + "\\((?:[^()]+|\\([^()]*\\))*\\)";

      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(formula);

      while(matcher.find())
      {
          subformulas.add(matcher.group());
      }
    }

    return subformulas;
  }

}
