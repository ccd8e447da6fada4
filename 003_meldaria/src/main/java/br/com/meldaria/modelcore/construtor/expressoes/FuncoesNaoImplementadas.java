/*
 * Declares a set of public static functions, each tagged with a MethodInfo annotation carrying a
 * description, argument names and a category. Each function's body throws a checked Exception
 * whose message names the function, so no call ever returns a value. main is the one method with
 * working logic: it reflects over the class's public methods and prints, for each, an optional
 * Info line from the annotation's description and a signature built from simple parameter type
 * names and placeholder letters. The class keeps no fields and no shared state, so the methods can
 * be called in any order and each fails the same way.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.MethodInfo.MethodInfo;

import com.meldaria.util.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Has no fields and no declared constructor, so Java supplies a public no-argument one; every
 * member is static, so callers reach the functions through the class name and never need an
 * instance.
 */
public class FuncoesNaoImplementadas
{

  /**
   * DATE takes nothing and throws on every call. Its message uses the label 'dataAtual', not the
   * method name, so a log search for DATE will not find it. The annotation's name element is empty
   * on every method here, which is harmless for main because it labels each entry with the Java
   * method name instead.
   */
  @MethodInfo(name = "", description = "Retorna data atual como uma string",arguments = "",category = "Data & Hora")
  public static String DATE() throws Exception
  {
    // A plain Exception rather than a subtype, so a caller's catch block can tell these functions
    // apart only by the message text; because it is checked, every caller must catch it or declare
    // it.
    throw new Exception("Função  'dataAtual' ainda não implementada!");
  }
  
	/**
	 * The arguments array gives names in parameter order (texto, tamanho, linha), but main ignores
	 * it and prints letters instead, so this entry prints as linha(String a, int b, int c).
	 */
	@MethodInfo(name = "", description = "Texto[linha] (Tamanho)",arguments = {"texto","tamanho","linha"},category = "Outra")
	public static String linha(String texto, int tamanho, int linha) throws Exception
	{
		throw new Exception("Função  'linha' ainda não implementada!");
	}

    /**
     * Like DATE, takes no arguments; main would print it as time() with an empty pair of
     * parentheses because its parameter loop never runs.
     */
    @MethodInfo(name = "", description = "Retorna a hora corrente como string",arguments = "",category = "Data & Hora")
    public static String time() throws Exception
    {
    	throw new Exception("Função  'time' ainda não implementada!");
	}

    /**
     * category is a free label on each annotation; the values used here are Data & Hora, Outra,
     * Informação, Lógica, Estatística and Matemática & Trig, and main never reads it.
     */
    @MethodInfo(name = "", description = "Base (40).",arguments = {"nunota","sequencia"},category = "Outra")
    public static String suvinilBase(int nunota, int sequencia) throws Exception
    {
    	throw new Exception("Função  'suvinilBase' ainda não implementada!");
	}

    /**
     * Declared void, unlike suvinilBase with the same two int parameters; main prints no return
     * type, so the two entries differ only in name and description.
     */
    @MethodInfo(name = "", description = "Colorantes (48).",arguments = {"nunota","sequencia"},category = "Outra")
    public static void suvinilCorante(int nunota, int sequencia) throws Exception
    {
    	throw new Exception("Função  'suvinilCorante' ainda não implementada!");
	}

    /**
     * Takes nothing and returns String, matching DATE and time in shape; all three throw before
     * any value is produced.
     */
    @MethodInfo(name = "", description = "Busca data do sistema.",arguments = "",category = "Outra")
    public static String dateSys() throws Exception
    {
    	throw new Exception("Função  'dateSys' ainda não implementada!");
	}

    /**
     * The Timestamp parameter is written fully qualified because java.sql is not imported; main
     * prints it through getSimpleName, giving preco(int a, int b, Timestamp c, int d, String e).
     */
    @MethodInfo(name = "", description = "CodTab, CodProd, Data, CodLoca, Controle",arguments = {"codTab","codProd","data","codLocal","controle"},category = "Outra")
    public static void preco(int codTab, int codProd, java.sql.Timestamp data, int codLocal, String controle)
	 throws Exception
    {
    	throw new Exception("Função  'preco' ainda não implementada!");
	}

    /**
     * Takes Object, so a caller can pass any reference, including a boxed primitive; the call
     * still ends in the exception below.
     */
    @MethodInfo(name = "", description = "Retorna o tipo de dado de <Exp>",arguments = "exp",category = "Informação")
    public static String typeOf(Object exp) throws Exception
    {
    	throw new Exception("Função  'typeOf' ainda não implementada!");
	}

    /**
     * TRUE is a legal method name because Java identifiers are case-sensitive and only lowercase
     * true is a literal; the thrown message uses the label 'retornaTrue'.
     */
    @MethodInfo(name = "", description = "Valor booleano",arguments = "",category = "Lógica")
    public static boolean TRUE() throws Exception
    {
    	throw new Exception("Função  'retornaTrue' ainda não implementada!");
	}

    /**
     * Mirrors TRUE: same empty argument list and category, with the message label 'retornaFalse'.
     */
    @MethodInfo(name = "", description = "Valor booleano",arguments = "",category = "Lógica")
    public static boolean FALSE() throws Exception
    {
    	throw new Exception("Função  'retornaFalse' ainda não implementada!");
	}

    /**
     * Takes five parameters mixing int and String; the description lists them in the same order as
     * the arguments array.
     */
    @MethodInfo(name = "", description = "(Empresa,Funcionário, Ano, Tipo folha, Lista de eventos)",arguments = {"codEmp","codFunc","anoRef","tipfol","lisEve"},category = "Outra")
    public static double fbeir(int codEmp, int codFunc, int anoRef, String tipfol, String lisEve) throws Exception
    {
    	throw new Exception("Função  'fbeir' ainda não implementada!");
	}

    @MethodInfo(name = "", description = "Conta, DtSaldo",arguments = {"conta","dtSaldo"},category = "Outra")
    public static double saldo(int conta, java.sql.Timestamp dtSaldo) throws Exception
    {
    	throw new Exception("Função  'saldo' ainda não implementada!");
	}

    /**
     * arguments is given a bare string; for an array-valued annotation element Java treats a
     * single value as a one-element array, so this equals {"x"}.
     */
    @MethodInfo(name = "", description = "Converte string para letras minúsculas",arguments = "x",category = "Outra")
    public static String lower(String x) throws Exception
    {
    	throw new Exception("Função  'lower' ainda não implementada!");
	}

    /**
     * max and min take and return Object, so their printed signatures are max(Object a) and
     * min(Object a).
     */
    @MethodInfo(name = "", description = "Retorna o maior valor de x",arguments = "x",category = "Estatística")
    public static Object max(Object x) throws Exception
    {
    	throw new Exception("Função  'max' ainda não implementada!");
	}

    @MethodInfo(name = "", description = "Retorna o menor valor de x",arguments = "x",category = "Estatística")
    public static Object min(Object x) throws Exception
    {
    	throw new Exception("Função  'min' ainda não implementada!");
	}

    @MethodInfo(name = "", description = "Retorna o primeiro caracter maiúsculo e os demais minúsculo",arguments = "x",category = "Outra")
    public static String pretty(String x) throws Exception
    {
    	throw new Exception("Função  'pretty' ainda não implementada!");
	}

    @MethodInfo(name = "", description = "CodProd, TipMov",arguments = {"codProd","tipMov"},category = "Outra")
    public static double ultVlr(int codProd, int tipMov) throws Exception
    {
    	throw new Exception("Função  'ultVlr' ainda não implementada!");
	}

    @MethodInfo(name = "", description = "Converte uma string para letras maiúsculas",arguments = "x",category = "Outra")
    public static String upper(String x) throws Exception
    {
    	throw new Exception("Função  'upper' ainda não implementada!");
	}

    /**
     * The description is empty here, so main prints only the signature grau1Grupo(int a) with no
     * Info line above it.
     */
    @MethodInfo(name = "", description = "",arguments = "codGrupoProd",category = "Outra")
    public static int grau1Grupo(int codGrupoProd) throws Exception
    {
    	throw new Exception("Função  'grau1Grupo' ainda não implementada!");
	}

    @MethodInfo(name = "", description = "Remove os espaços em branco da esquerda e da direita.",arguments = "s",category = "Outra")
    public static String trim(String s) throws Exception
    {
    	throw new Exception("Função  'trim' ainda não implementada!");
	}

    /**
     * The thrown message spells the label 'oceEvento', which differs from the method name
     * ocEvento; code matching on the message must use that spelling.
     */
    @MethodInfo(name = "", description = "Retorna o valor do evento.",arguments = "codEvento",category = "Matemática & Trig")
    public static int ocEvento(int codEvento) throws Exception
    {
    	throw new Exception("Função  'oceEvento' ainda não implementada!");
	}

    /**
     * Takes a double value and an int precision and declares a double result; the body throws
     * before any rounding step.
     */
    @MethodInfo(name = "", description = "Arredonda um valor. Padrão(1 a 5 p/baixo)(6 a 9 p/cima)",arguments = {"valor","precisao"},category = "Outra")
        public static double fRound6(double valor, int precisao) throws Exception
    {
    	throw new Exception("Função  'fRound6' ainda não implementada!");
	}

    /**
     * Because Java evaluates every argument before invoking a method, a call IF(cond, a(), b())
     * runs both a() and b() before this body throws; the message uses the label 'resolveIf'.
     */
    @MethodInfo(name = "", description = "Retorna <X> ou <Y> dependendo da expressão boleana <Exp>",arguments = {"exp","x","y"},category = "Lógica")
	  public static Object IF(boolean exp, Object x, Object y) throws Exception
	   {
	     throw new Exception("Função  'resolveIf' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna a média do número<X>",arguments = "x",category = "Estatística")
	  public static double average(double x) throws Exception
	   {
	      throw new Exception("Função  'average' ainda não implementada!");
	   }

    /**
     * One int parameter in the Estatística category, alongside average and sum, which take a
     * double instead.
     */
    @MethodInfo(name = "", description = "Incremento para cada interação",arguments = "i",category = "Estatística")
	  public static int count(int i) throws Exception
	   {
	     throw new Exception("Função  'count' ainda não implementada!");
	   }

    /**
     * Takes two doubles yet declares an int result; main prints div(double a, double b).
     */
    @MethodInfo(name = "", description = "Divisão inteira de <X> por <Y>",arguments = {"x","y"},category = "Matemática & Trig")
	  public static int div(double x, double y) throws Exception
	   {
	      throw new Exception("Função  'div' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Soma o número <X>",arguments = "x",category = "Estatística")
	  public static double sum(double x) throws Exception
	   {
	     throw new Exception("Função  'sum' ainda não implementada!");
	   }

    /**
     * Declared void; its message embeds the argument placeholder text
     * 'TruncFol(<número>,<decimais>)' rather than a bare name.
     */
    @MethodInfo(name = "", description = "Número, Decimais",arguments = {"numero","decimais"},category = "Matemática & Trig")
	  public static void truncFol(double numero, int decimais) throws Exception
	   {
	      throw new Exception("Função  'TruncFol(<número>,<decimais>)' ainda não implementada!");
	   }

    /**
     * No parameters and an empty description, so main prints just totServico() for it.
     */
    @MethodInfo(name = "", description = "",arguments = "",category = "Outra")
	  public static double totServico() throws Exception
	   {
	      throw new Exception("Função  'totServico' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna Dia(DD),Mex(MM),Ano(YYYY).",arguments = "data",category = "Outra")
	  public static String ddmmyyyy(String data) throws Exception
	   {
	      throw new Exception("Função  'DDMMYYYY' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna o dia da semana por extenso.",arguments = "data",category = "Outra")
	  public static String diaExt(String data) throws Exception
	   {
	      throw new Exception("Função  'diaExt' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para somar valor ou indice dos Cálculos (RAIS)",arguments = {"codEmp","codFunc","anoAtu","mesAtu","tipRet","infRend"},category = "Outra")
	  public static double fCalcRais(int codEmp, int codFunc, int anoAtu, int mesAtu, String tipRet) throws Exception
	   {
	      throw new Exception("Função  'fCalcRais' ainda não implementada!");
	   }

    /**
     * The message here lacks the word 'ainda' that the other messages carry, so a check matching
     * the common message ending would not match this one.
     */
    @MethodInfo(name = "", description = "Retorna quantidade dependentes de salario Familia ou IRRF.",arguments = {"codEmp","codFunc","tipDpd","datRef"},category = "Outra")
	  public static int fqd(int codEmp, int codFunc, String tipDpd, java.sql.Timestamp datRef) throws Exception
	   {
	      throw new Exception("Função  'fqd' não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna os dias não úteis de uma referencia",arguments = "ref",category = "Outra")
	  public static int fDiasNaoUteis(double ref) throws Exception
	   {
	      throw new Exception("Função  'fDiasNaoUteis' ainda não implementada!");
	   }
    
    /**
     * fDiasUteisPer and fDiasNaoUteisPer share the same four-parameter list (double, String, int,
     * int); only the name and description tell them apart.
     */
    @MethodInfo(name = "", description = "Retorna os dias úteis em uma quinzena",arguments = {"dataRef","tipoPer","periodo","codFunc"},category = "Outra")
	  public static int fDiasUteisPer(double dataRef, String tipoPer, int periodo, int codFunc) throws Exception
	   {
	      throw new Exception("Função  'fDiasUteisPer' ainda não implementada!");
	   }
    @MethodInfo(name = "", description = "Retorna os dias úteis de uma referencia",arguments = "ref",category = "Outra")
	  public static int fDiasUteis(double ref) throws Exception
	   {
	      throw new Exception("Função  'fDiasUteis' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna os dias não úteis em uma Quinzena",arguments = {"dataRef","tipoPer","periodo","codFunc"},category = "Outra")
	  public static int fDiasNaoUteisPer(double dataRef, String tipoPer, int periodo, int codFunc) throws Exception
	   {
	      throw new Exception("Função  'fDiasNaoUteisPer' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna soma dos eventos do movimento, de uma semana",arguments = {"codEmp","codFunc","dataRef","tipMov","semana","codEve"},category = "Outra")
	  public static void FBMS(int codEmp, int codFunc, int dataRef, String tipMov, int semana, int codEve) throws Exception
	   {
	      throw new Exception("Função  'fbms' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para fazer as medias de eventos pelos valores ou indices",arguments = {"codEmp","codFunc","vlr","datBase","tipFol","nroMeses"},category = "Outra")
	  public static double fMedEve(int codEmp, int codFunc, double vlr, java.sql.Timestamp datBase, String tipFol, int nroMeses) throws Exception
	   {
	      throw new Exception("Função  'fMedEve' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna dias de afastamento de um determinado motivo",arguments = {"codEmp","codFunc","ref","motivoAfa","decimoTerceiro","booPerApuracao"},category = "Outra")
	  public static int fDiasAfaMotivo(int codEmp, int codFunc, java.sql.Timestamp ref, String motivoAfa, String decimoTerceiro, boolean booPerApuracao) throws Exception
	   {
	      throw new Exception("Função  'fDiasAfaMotivo' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna a soma de valores/Indices dos cálculos, para Inf.Rendimentos.",arguments = {"codEmp","codFunc","anoAtu","mesAtu","tipRet","infRend","booInforme"},category = "Outra")
	  public static double fCalcInfRend(int codEmp, int codFunc, int anoAtu, int mesAtu, String tipRet, String infRend, boolean booInforme) throws Exception
	   {
	      throw new Exception("Função  'fCalcInfRend' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Formata o Texto conforme a Máscara.",arguments = {"mascara","texto"},category = "Outra")
	  public static void formataTexto(String mascara, String texto) throws Exception
	   {
	      throw new Exception("Função  'formataTexto' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna quantidade de horas do registro de ocorrencias de um determinado motivo",arguments = {"codEmp","codFunc","ref","motivoAfa","booPerApuracao"},category = "Outra")
	  public static double fHorasOcorrencia(int codEmp, int codFunc, java.sql.Timestamp ref, String motivoAfa, boolean booPerApuracao) throws Exception
	   {
	      throw new Exception("Função  'fHorasOcorrencia' ainda não implementada!");
	   }
    
    /**
     * saldoCta's message embeds 'SaldoCta(<i>,<s>)', while saldo and saldoBco, with the same int
     * and Timestamp parameters, use bare labels.
     */
    @MethodInfo(name = "", description = "Conta, DtSaldo",arguments = {"conta","dtSaldo"},category = "Outra")
	  public static double saldoCta(int conta, java.sql.Timestamp dtSaldo) throws Exception
	   {
	      throw new Exception("Função  'SaldoCta(<i>,<s>)' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Conta, DtSaldo",arguments = {"conta","dtSaldo"},category = "Outra")
	  public static double saldoBco(int conta, java.sql.Timestamp dtSaldo) throws Exception
	   {
	      throw new Exception("Função  'saldoBco' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna o número da página atual.",arguments = "",category = "Outra")
	  public static int pagina() throws Exception
	   {
	      throw new Exception("Função  'pagina' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Arredonda o <numero> em casas <decimais>",arguments = {"numero","decimais"},category = "Matemática & Trig")
	  public static void floor(double numero, int decimais) throws Exception
	   {
	      throw new Exception("Função  'floor' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna quantidade de faltas registradas nas ocorrencias",arguments = {"codEmp","codFunc","dataRef"},category = "Outra")
	  public static double falReoco(int codEmp, int codFunc, int dataRef) throws Exception
	   {
	      throw new Exception("Função  'falReoco' ainda não implementada!");
	   }
    
    /**
     * pensaoCredito takes a Timestamp as its third parameter, while pensaoDebito below takes only
     * the two ints.
     */
    @MethodInfo(name = "", description = "Gera o valor de credito da pensão para o beneficiário",arguments = {"codEmp","codFunc","dataRef"},category = "Outra")
	  public static double pensaoCredito(int codEmp, int codFunc, java.sql.Timestamp dataRef) throws Exception
	   {
	      throw new Exception("Função  'pensaoCredito' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Gera o valor de débito da pensão para o funcionário",arguments = {"codEmp","codFunc"},category = "Outra")
    public static double pensaoDebito(int codEmp, int codFunc) throws Exception
	   {
	      throw new Exception("Função  'pensaoDebito' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "",arguments = "",category = "Outra")
	  public static double vlrBonificacao() throws Exception
	   {
	      throw new Exception("Função  'vlrBonificacao' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna o nro por extenso.",arguments = {"valor","tamanho"},category = "Outra")
	  public static void extensoNro(Object valor, int tamanho) throws Exception
	   {
	      throw new Exception("Função  'extensoNro' ainda não implementada!");
	   }

    /**
     * Ten String parameters, the most of any method here; main prints them with letters a through
     * j, the highest index reached in its placeholder array.
     */
    @MethodInfo(name = "", description = "Busca um determinado campo em qualquer tabela.",arguments = {"strCampo","strTabela","strwhere","p1","p2","p3","p4","p5","p6","p7"},category = "Outra")
	  public static String pDesParam(String strCampo, String strTabela, String strwhere, String p1, String p2, String p3, String p4, String p5, String p6, String p7) throws Exception
	   {
	      throw new Exception("Função  'pDesParam' ainda não implementada!");
	   }

    /**
     * Two String parameters and a String result; like the rest, the body throws before either
     * argument is used.
     */
    @MethodInfo(name = "", description = "Testa se um valor esta em uma lista}",arguments = {"texto","lista"},category = "Outra")
    public static String fTemNaLista(String texto, String lista) throws Exception
	   {
	      throw new Exception("Função  'fTemNaLista' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna 9999 UC e 9999 UA.",arguments = {"codProd","quant"},category = "Outra")
	  public static String unidades (int codProd,double quant) throws Exception
	   {
	      throw new Exception("Função  'unidades' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna o valor Sim para S e Não para o resto.",arguments = "texto",category = "Outra")
	  public static String simNao(String texto) throws Exception
	   {
	      throw new Exception("Função  'simNao' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna soma de valores de uma referencia, conforme lista de eventos Entre aspas Simples",arguments = {"codEmp","codFunc","dataRef","tipFol","lisEve"},category = "Outra")
	  public static double fbe(int codEmp, int codFunc, int dataRef, String tipFol, String lisEve) throws Exception
	   {
	      throw new Exception("Função  'fbe' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna soma de valores do mes de pagamento, conforme lista de eventos",arguments = {"codEmp","codFunc","dataRef","lisEve"},category = "Outra")
	  public static double fbeDtPag(int codEmp, int codFunc, int dataRef, String lisEve) throws Exception
	   {
	      throw new Exception("Função  'fbeDtPag' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna o indice de um determinado evento",arguments = {"codEmp","codFunc","dataRef","tipFol","lisEve"},category = "Outra")
	  public static void fBind(int codEmp, int codFunc, int dataRef, String tipFol, String lisEve) throws Exception
	   {
	      throw new Exception("Função  'fBind' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna o valor liquido da folha de uma referencia",arguments = {"codEmp","codFunc","dataRef","tipFol"},category = "Outra")
	  public static void fbl(int codEmp, int codFunc, int dataRef, String tipFol) throws Exception
	   {
	      throw new Exception("Função  'fbl)' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Cód.Imp,Seq,(Base|Valor|Aliq.)",arguments = {"codImp","codSeq","campo"},category = "Outra")
	  public static String impostos(int codImp,int codSeq,String campo) throws Exception
	   {
	      throw new Exception("Função  'impostos' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retorna a soma da composição de um evento",arguments = {"codEmp","codFunc","datRef","tipfol","evento"},category = "Outra")
	  public static double fSomaEve(int codEmp, int codFunc, java.sql.Timestamp datRef, String tipfol, String evento) throws Exception
	   {
	      throw new Exception("Função  'fSomaEve' ainda não implementada!");
	   }
    
    /**
     * Takes a single int and declares a double result; its description is one word.
     */
    @MethodInfo(name = "", description = "Natureza",arguments = "i",category = "Outra")
	  public static double valorNatureza(int i) throws Exception
	   {
	      throw new Exception("Função  'valorNatureza' ainda não implementada!");
	   }
    
    @MethodInfo(name = "", description = "Retira os caracteres especiais de uma string",arguments = "texto",category = "Outra")
	  public static String fTiraCar(String texto) throws Exception
	   {
	      throw new Exception("Função  'fTiraCar' ainda não implementada!");
	   }
    
    
    @MethodInfo(name = "", description = "Retorna o valor do DSR",arguments = {"codEmp","codFunc","datIni","datFim","codEvento","descFeriado","tipoReg"},category = "Outra")
	  public static double fValorDSR(int codEmp, int codFunc, int datIni, int datFim, int codEvento, String descFeriado, String tipoReg) throws Exception
	   {
	      throw new Exception("Função  'fValorDSR' ainda não implementada!");
	   }
    

    @MethodInfo(name = "", description = "Retorna a diferença da substituição de funcionários",arguments = {"codEmp","codFunc","datRef","eventoBase"},category = "Outra")
	  public static double fVLRSUBSTFUNC(int codEmp, int codFunc, int datRef, int eventoBase) throws Exception
	   {
	      throw new Exception("Função  'fVLRSUBSTFUNC' ainda não implementada!");
	   }

    
    /**
     * Has the same four int parameters and double result as fVLRSUBSTFUNC above; main's printout
     * separates the two only by name and description.
     */
    @MethodInfo(name = "", description = "Retorna diferença substituição de funcionários Orgão Público",arguments = {"codEmp","codFunc","datRef","eventoBase"},category = "Outra")
	  public static double removerEnter(int codEmp, int codFunc, int datRef, int eventoBase) throws Exception
	   {
	      throw new Exception("Função  'removerEnter' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Cod.Cta",arguments = "",category = "Outra")
	  public static double acumuladoCta(int codCta) throws Exception
	   {
	      throw new Exception("Função 'acumuladoCta' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "CodProd, Controle, CodCaract",arguments = {"codProd","controle","codCaract"},category = "Outra")
	  public static double buscaLaudo(int codProd, String controle, int codCaract) throws Exception
	   {
	      throw new Exception("Função  'buscaLaudo' ainda não implementada!");
	   }

    /**
     * Takes three Strings in the order texto1, operador, texto2, as the arguments array lists
     * them, and returns a String.
     */
    @MethodInfo(name = "", description = "Número1(texto1), Operador, Número2(texto)",arguments = {"texto1","operador","texto2"},category = "Matemática & Trig")
	  public static String calcStr(String texto1, String operador, String texto2) throws Exception
	   {
	      throw new Exception("Função  'calcStr' ainda não implementada!");
	   }

    /**
     * descProgressBase, descProgressPerc and descProgressValor share one parameter list (nunota,
     * seq, codTipDesc) and differ only in description and message label.
     */
    @MethodInfo(name = "", description = "Busca a base do desconto progressivo.",arguments = {"nunota","seq","codTipDesc"},category = "Outra")
	  public static double descProgressBase(int nunota, int seq, int codTipDesc) throws Exception
	   {
	      throw new Exception("Função  'descProgressBase' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Busca o percentual do desconto progressivo.",arguments = {"nunota","seq","codTipDesc"},category = "Outra")
	  public static double descProgressPerc(int nunota, int seq, int codTipDesc) throws Exception
	   {
	      throw new Exception("Função  'descProgressPerc' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Busca o valor total do desconto progressivo.",arguments = {"nunota","seq","codTipDesc"},category = "Outra")
	  public static double descProgressValor(int nunota, int seq, int codTipDesc) throws Exception
	   {
	      throw new Exception("Função  'descProgressValor' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Separa as letras com espaços.",arguments = {"texto","qtdEspacos"},category = "Outra")
	  public static String espacaTexto(String texto, int qtdEspacos) throws Exception
	   {
	      throw new Exception("Função  'espacaTexto' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "(Empresa, Funcionário, Referência, Tipo Movimento, Lista de eventos, Retorna V=Valor/I=Indice)",arguments = {"codEmp","codFunc","dataRef","tipMov","lisEve","tipRet"},category = "Outra")
	  public static double fbm(int codEmp, int codFunc, int dataRef, String tipMov, String lisEve, String tipRet) throws Exception
	   {
	      throw new Exception("Função  'fbm' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "",arguments = {"chave","tamanho"},category = "Outra")
	  public static String loteInfo(String chave, int tamanho) throws Exception
	   {
	      throw new Exception("Função  'loteInfo' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "CodEmp, CodLocal, CodProd, AtuEst, Controle, TipMovs, CodParc",arguments = {"codEmp","codLocal","codProd","atuEst","controle","tipMovs","codParc"},category = "Outra")
	  public static double movtoEst(int codEmp, int codLocal, int codProd, String atuEst, String controle, String tipMovs, int codParc) throws Exception
	   {
	      throw new Exception("Função  'movtoEst' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Busca os Nros dos Pedidos de uma nota.",arguments = {"nunota","tamanho"},category = "Outra")
	  public static String pedidos(int nunota, int tamanho) throws Exception
	   {
	      throw new Exception("Função  'pedidos' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna o peso a descontar",arguments = {"codTab","vlrObtido"},category = "Outra")
	  public static double pesoDescontar(int codTab, double vlrObtido) throws Exception
	   {
	      throw new Exception("Função  'pesoDescontar' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "CodEmp, CodLocal, CodProd, AtuEst, Controle, CodParc",arguments = {"codEmp","codLocal","codProd","atuEst","controle","codParc"},category = "Outra")
	  public static double saldoEst(int codEmp, int codLocal, int codProd, String atuEst, String controle, int codParc) throws Exception
	   {
	      throw new Exception("Função  'saldoEst' ainda não implementada!");
	   }

    /**
     * Here arguments is a single comma-separated string, which Java stores as a one-element array,
     * not eight entries; main does not read arguments, so its printout still shows eight int
     * letters a to h.
     */
    @MethodInfo(name = "", description = "Comparação de intervalos.",arguments = " base,  limite,  resultado,  l1,  r1,  ln,  rn, resuldato",category = "Outra")
	  public static double seMenor(int base, int limite, int resultado, int l1, int r1, int ln, int rn, int resuldato) throws Exception
	   {
	      throw new Exception("Função  'seMenor' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "",arguments = "",category = "Outra")
	  public static double totTerceiros() throws Exception
	   {
	      throw new Exception("Função  'totTerceiros' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para calcular o valor do convênio medico (titular + dependentes), pela Idade",arguments = {"codEmp","codFunc","codTab","codFaixa","datRef","tipoTab"},category = "Outra")
	  public static double fConvenio(int codEmp, int codFunc, int codTab, int codFaixa, int datRef, String tipoTab) throws Exception
	   {
	      throw new Exception("Função  'fConvenio' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para calcular o valor do convênio medico dos dependentes, pela Idade",arguments = {"codEmp","codFunc","codTab","codFaixa","datRef","tipoTab"},category = "Outra")
	  public static double fConvenioDPD(int codEmp, int codFunc, int codTab, int codFaixa, int datRef, String tipoTab) throws Exception
	   {
	      throw new Exception("Função  'fConvenioDPD' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna os dias de desconto DSR",arguments = {"codEmp","codFunc","datRef","tipoPer","periodo","codEvento","descFeriado"},category = "Outra")
	  public static int fDiasDescDSR(int codEmp, int codFunc, int datRef, String tipoPer, String periodo, int codEvento, String descFeriado) throws Exception
	   {
	      throw new Exception("Função  'fDiasDescDSR' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna o dia da semana",arguments = "dia",category = "Outra")
	  public static int fDiaSemana(int dia) throws Exception
	   {
	      throw new Exception("Função  'fDiaSemana' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna quantidade de dias substituição de funcionários Orgão Público",arguments = {"codEmp","codFunc","datRef"},category = "Outra")
	  public static int fDiasSUBSTFUNC(int codEmp, int codFunc, int datRef) throws Exception
	   {
	      throw new Exception("Função  'fDiasSUBSTFUNC' ainda não implementada!");
	   }

    /**
     * Eight parameters ending in a boolean; main would print fferpro(int a, int b, String c,
     * String d, int e, int f, String g, boolean h).
     */
    @MethodInfo(name = "", description = "Rotina para trazer quantidade de ferias vencidas ou proporcionais",arguments = {"codEmp","codFunc","dtadm","dtdem","caafa","codi2","tipRet","booProvisao"},category = "Outra")
	  public static double fferpro(int codEmp, int codFunc, String dtadm, String dtdem, int caafa, int codi2, String tipRet, boolean booProvisao) throws Exception
	   {
	      throw new Exception("Função  'fferpro' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna valor da função comissionada ('G') ou o valor do nível de referência ('N')",arguments = {"codEmp","codFunc","codGrat","datRef","opcao","tipoReg"},category = "Outra")
	  public static double fGratificacao(int codEmp, int codFunc, int codGrat, int datRef, String opcao, String tipoReg) throws Exception
	   {
	      throw new Exception("Função  'fGratificacao' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna o mes em que ocorreu um determinado evento nos acumulados",arguments = {"codEmp","codFunc","anoAtu","evento","ocorrencia"},category = "Outra")
	  public static int fMesAcum(int codEmp, int codFunc, int anoAtu, String evento, String ocorrencia) throws Exception
	   {
	      throw new Exception("Função  'fMesAcum' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para retornar a descrição do nível de escolaridade",arguments = "nivEsc",category = "Outra")
	  public static String fNivEsc(int nivEsc) throws Exception
	   {
	      throw new Exception("Função  'fNivEsc' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Retorna a descrição do nível escolar",arguments = {"dataInicio","dataFim"},category = "Outra")
	  public static int fQtdAnos(java.sql.Timestamp dataInicio, java.sql.Timestamp dataFim) throws Exception
	   {
	      throw new Exception("Função  'fQtdAnos' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para somar valor ou indice do arquivo de acumulados",arguments = {"codEmp","codFunc","anoAtu","mesAtu","lsteve","tipRet"},category = "Outra")
	  public static double fSomAcu(int codEmp, int codFunc, int anoAtu, int mesAtu, String lsteve, String tipRet) throws Exception
	   {
	      throw new Exception("Função  'fSomAcu' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para retornar a somatoria do indice (de eventos em horas) do arquivo de acumulados",arguments = {"codEmp","codFunc","anoRef","tipfol","lisEve"},category = "Outra")
	  public static double fSomAcuHR(int codEmp, int codFunc, int anoRef, String tipfol, String lisEve) throws Exception
	   {
	      throw new Exception("Função  'fSomAcuHR' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para somar valor ou indice do arquivo de acumulados (Inf. Rendimentos)",arguments = {"codEmp","codFunc","anoAtuv","mesAtu","tipRet","infRend","booInforme"},category = "Outra")
	  public static double fSomAcuInfRend(int codEmp, int codFunc, int anoAtu, int mesAtu, String tipRet, String infRend, boolean booInforme) throws Exception
	   {
	      throw new Exception("Função  'fSomAcuInfRend' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para somar valor ou indice do arquivo de acumulados (RAIS)",arguments = {"codEmp","codFunc","anoAtu","mesAtu","tipRet"},category = "Outra")
	  public static double fSomAcuRAIS(int codEmp, int codFunc, int anoAtu, int mesAtu, String tipRet) throws Exception
	   {
	      throw new Exception("Função  'fSomAcuRAIS' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Soma  (x) meses em uma data",arguments = {"dataRef","dia","mes","ano"},category = "Outra")
	  public static int fSomaMes(java.sql.Timestamp dataRef, int dia, int mes, int ano) throws Exception
	   {
	      throw new Exception("Função  'fSomaMes' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para inverter uma data para o formato yyyymmdd",arguments = {"datRef","tipRef"},category = "Outra")
	  public static String fSTRDAT(String datRef, String tipRet) throws Exception
	   {
	      throw new Exception("Função  'fSTRDAT' ainda não implementada!");
	   }

    @MethodInfo(name = "", description = "Rotina para retornar uma string de caracter",arguments = {"caracter","tamanho"},category = "Outra")
	  public static String fSTRDE(String caracter, int tamanho) throws Exception
	   {
	      throw new Exception("Função  'fSTRDE' ainda não implementada!");
	   }

    /**
     * Takes five parameters and declares a double result; like every function above, the body
     * throws before reading any of them.
     */
    @MethodInfo(name = "", description = "Busca valores nas tabelas e faixas do sistema, Fórmula de INSS/IRRF",arguments = {"codTab","codFai","valLim","ref","tipo"},category = "Outra")
	  public static double ftf(int codTab, int codFai, double valLim, int ref, String tipo) throws Exception
	   {
	      throw new Exception("Função  'ftf' ainda não implementada!");
	   }

    
    
    /**
     * Prints one entry per public method: an Info line when the annotation's description is
     * non-empty, then the method name and a signature with placeholder names. It needs no
     * arguments and reads nothing from args.
     */
    public static void main(String[] args)
    {
      // The class literal gives the Class object through which the methods and their annotations
      // are read.
      Class<FuncoesNaoImplementadas> c =  FuncoesNaoImplementadas.class;

      
      // getMethods returns public methods including those inherited from Object, such as toString,
      // hashCode and wait, and the JDK gives no order, so printed order may differ from
      // declaration order; the inherited ones carry no MethodInfo and print without an Info line.
      for (Method m : c.getMethods())
      {
       
        // Skips main itself; equalsIgnoreCase would also skip any method spelled MAIN, though none
        // is declared here.
        if(!"main".equalsIgnoreCase(m.getName()))
        {
        // Reset for each method so one entry's text never carries into the next.
        String out = ""; 
        // getAnnotations returns only annotations kept until run time, so Info lines appear only
        // if MethodInfo's declaration is retained to run time.
        for (Annotation ann : m.getAnnotations())
        {
          // Runtime annotation instances implement the annotation interface, which is why an
          // instanceof test and a cast to MethodInfo work.
          if(ann instanceof MethodInfo)
          {
            String descricao = ((MethodInfo) ann).description();
            // Methods whose description is "", such as grau1Grupo, loteInfo and totTerceiros, get
            // no Info line, so their entry starts directly with the signature.
            if(!StringUtils.isEmpty(descricao)){
              out += "Info: ";
              out += descricao;
              out += "\n";
            }
          }
          
        }
        // The name comes from reflection, not from the annotation's name element, so the Java
        // identifier is what gets printed.
        out += m.getName();
        out += "(";
        // One counter serves two jobs: deciding when a comma is needed and choosing the
        // placeholder letter for the current parameter.
        int index = 0;
        // Fifteen placeholder names, indexed by parameter position; a method with more than
        // fifteen parameters would run past the end, but the widest method here has ten.
        String[] vars = {"a","b","c","d","e","f","g","h","i","j","l","m","n","o","p"}; 
        // getParameterTypes returns types in declaration order, so letter a always belongs to the
        // first parameter.
        for (Class<?> cIn : m.getParameterTypes())
        {
          
          // The separator goes before every parameter but the first, which avoids a trailing
          // comma; for saldo this yields saldo(int a, Timestamp b).
          if(index != 0){
            out += ", ";
          }
          
          // getSimpleName drops the package, so java.sql.Timestamp prints as Timestamp and
          // java.lang.String as String.
          out += cIn.getSimpleName();
          out += " ";
          out += vars[index];
          
          
          index++;
        }
        // The explicit newline plus println's own leaves a blank line between entries; lower, for
        // example, prints "Info: Converte string para letras minúsculas", then "lower(String a)",
        // then an empty line.
        out += ")\n";
          // Each entry is printed as soon as it is built, so output appears in the order
          // getMethods returned the methods.
          System.out.println(out);
        }
      }
  }
}
