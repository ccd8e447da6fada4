/*
 * Declares a catalogue of static expression functions, each tagged with a MethodInfo annotation
 * that carries a description, argument names and a category. Every function body does the same
 * thing: it builds a new Exception with a message, hands it to SKError.registry at TSLevel.ERROR
 * under its own CORE_E code, casts what registry returns to Exception and throws it, so no call
 * ever returns a value. The codes run without gaps from CORE_E03588 to CORE_E03687, one per
 * function. The main method walks the class by reflection and prints, for each public method, the
 * annotation description followed by a signature built from the parameter types. The functions
 * share no state and need no order of calls.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Timestamp;

/**
 * Holds no fields and only static methods, so callers reach every function through the class
 * itself, and main finds them all through getMethods without creating an instance.
 */
public class FuncoesNaoImplementadas {


	/**
	 * The annotation element arguments is given as a bare string rather than a braced list; Java
	 * accepts this for an array element and treats it as a one-element array. main reads only
	 * description from this annotation, so name, arguments and category have no effect on its
	 * output.
	 */
	@MethodInfo(name = "", description = "Cod.Cta", arguments = "", category = "Outra")
	public static double acumuladoCta(int codCta) throws Exception {
		// The thrown object is whatever SKError.registry returns, cast to Exception; the cast
		// succeeds at run time only if that object is an Exception, otherwise a ClassCastException
		// escapes instead. The declared double result is never produced, so every caller must be
		// ready to handle Exception.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03588", new Exception("Função 'acumuladoCta' ainda não implementada!"));
	}

	/**
	 * Shares the category Estatística with count, max, min and sum; in each of the five the
	 * argument names in the annotation match the parameter names.
	 */
	@MethodInfo(name = "", description = "Retorna a média do número<X>", arguments = { "x" }, category = "Estatística")
	public static double average(double x) throws Exception {
		// Registers under CORE_E03589 before throwing, so each call records one error entry as
		// well as propagating the exception to the caller.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03589", new Exception("Função  'average' ainda não implementada!"));
	}

	/**
	 * The three argument names line up with the parameters in order, but main prints positional
	 * letters instead, giving buscaLaudo(int a, String b, int c).
	 */
	@MethodInfo(name = "", description = "CodProd, Controle, CodCaract", arguments = { "codProd", "controle", "codCaract" }, category = "Outra")
	public static double buscaLaudo(int codProd, String controle, int codCaract) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03590", new Exception("Função  'buscaLaudo' ainda não implementada!"));
	}

	/**
	 * All three parameters and the result are String; main would print calcStr(String a, String b,
	 * String c) under the description line.
	 */
	@MethodInfo(name = "", description = "Número1(texto1), Operador, Número2(texto)", arguments = { "texto1", "operador", "texto2" }, category = "Matemática & Trig")
	public static String calcStr(String texto1, String operador, String texto2) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03591", new Exception("Função  'calcStr' ainda não implementada!"));
	}

	/**
	 * Takes and declares int; because the body throws first, no counter is kept between calls and
	 * each call fails on its own.
	 */
	@MethodInfo(name = "", description = "Incremento para cada interação", arguments = { "i" }, category = "Estatística")
	public static int count(int i) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03592", new Exception("Função  'count' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna data atual como uma string", arguments = "", category = "Data & Hora")
	public static String DATE() throws Exception {
		// The message text names 'dataAtual' rather than DATE, so a log search should use the code
		// CORE_E03593 to find calls to this function.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03593", new Exception("Função  'dataAtual' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Busca data do sistema.", arguments = "", category = "Outra")
	public static String dateSys() throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03594", new Exception("Função  'dateSys' ainda não implementada!"));
	}

	/**
	 * As with lower, upper and trim, arguments is one bare string, which becomes a one-element
	 * array matching the single parameter.
	 */
	@MethodInfo(name = "", description = "Retorna Dia(DD),Mex(MM),Ano(YYYY).", arguments = "data", category = "Outra")
	public static String ddmmyyyy(String data) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03595", new Exception("Função  'DDMMYYYY' ainda não implementada!"));
	}

	/**
	 * descProgressBase, descProgressPerc and descProgressValor share the signature (int, int, int)
	 * and the same argument names; only their codes, CORE_E03596 to CORE_E03598, tell them apart
	 * in the error registry.
	 */
	@MethodInfo(name = "", description = "Busca a base do desconto progressivo.", arguments = { "nunota", "seq", "codTipDesc" }, category = "Outra")
	public static double descProgressBase(int nunota, int seq, int codTipDesc) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03596", new Exception("Função  'descProgressBase' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Busca o percentual do desconto progressivo.", arguments = { "nunota", "seq", "codTipDesc" }, category = "Outra")
	public static double descProgressPerc(int nunota, int seq, int codTipDesc) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03597", new Exception("Função  'descProgressPerc' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Busca o valor total do desconto progressivo.", arguments = { "nunota", "seq", "codTipDesc" }, category = "Outra")
	public static double descProgressValor(int nunota, int seq, int codTipDesc) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03598", new Exception("Função  'descProgressValor' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna o dia da semana por extenso.", arguments = "data", category = "Outra")
	public static String diaExt(String data) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03599", new Exception("Função  'diaExt' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Divisão inteira de <X> por <Y>", arguments = { "x", "y" }, category = "Matemática & Trig")
	public static int div(double x, double y) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03600", new Exception("Função  'div' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Separa as letras com espaços.", arguments = { "texto", "qtdEspacos" }, category = "Outra")
	public static String espacaTexto(String texto, int qtdEspacos) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03601", new Exception("Função  'espacaTexto' ainda não implementada!"));
	}

	/**
	 * The Object parameter means any argument type is accepted at compile time; main prints it as
	 * extensoNro(Object a, int b).
	 */
	@MethodInfo(name = "", description = "Retorna o nro por extenso.", arguments = { "valor", "tamanho" }, category = "Outra")
	public static void extensoNro(Object valor, int tamanho) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03602", new Exception("Função  'extensoNro' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Valor booleano", arguments = "", category = "Lógica")
	public static boolean FALSE() throws Exception {
		// The message names 'retornaFalse', not FALSE; search by CORE_E03603 when tracing this
		// function.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03603", new Exception("Função  'retornaFalse' ainda não implementada!"));
	}

	/**
	 * Five parameters, three int and two String; main prints fbe(int a, int b, int c, String d,
	 * String e).
	 */
	@MethodInfo(name = "", description = "Retorna soma de valores de uma referencia, conforme lista de eventos Entre aspas Simples", arguments = { "codEmp", "codFunc", "dataRef", "tipFol", "lisEve" }, category = "Outra")
	public static double fbe(int codEmp, int codFunc, int dataRef, String tipFol, String lisEve) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03604", new Exception("Função  'fbe' ainda não implementada!"));
	}

	/**
	 * Takes one fewer parameter than fbe, with the String tipFol position dropped, and registers
	 * under its own code CORE_E03605.
	 */
	@MethodInfo(name = "", description = "Retorna soma de valores do mes de pagamento, conforme lista de eventos", arguments = { "codEmp", "codFunc", "dataRef", "lisEve" }, category = "Outra")
	public static double fbeDtPag(int codEmp, int codFunc, int dataRef, String lisEve) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03605", new Exception("Função  'fbeDtPag' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "(Empresa,Funcionário, Ano, Tipo folha, Lista de eventos)", arguments = { "codEmp", "codFunc", "anoRef", "tipfol", "lisEve" }, category = "Outra")
	public static double fbeir(int codEmp, int codFunc, int anoRef, String tipfol, String lisEve) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03606", new Exception("Função  'fbeir' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna o indice de um determinado evento", arguments = { "codEmp", "codFunc", "dataRef", "tipFol", "lisEve" }, category = "Outra")
	public static void fBind(int codEmp, int codFunc, int dataRef, String tipFol, String lisEve) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03607", new Exception("Função  'fBind' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna o valor liquido da folha de uma referencia", arguments = { "codEmp", "codFunc", "dataRef", "tipFol" }, category = "Outra")
	public static void fbl(int codEmp, int codFunc, int dataRef, String tipFol) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03608", new Exception("Função  'fbl)' ainda não implementada!"));
	}

	/**
	 * Six parameters, the last three String; main labels them d, e and f in declaration order.
	 */
	@MethodInfo(name = "", description = "(Empresa, Funcionário, Referência, Tipo Movimento, Lista de eventos, Retorna V=Valor/I=Indice)", arguments = { "codEmp", "codFunc", "dataRef", "tipMov", "lisEve", "tipRet" }, category = "Outra")
	public static double fbm(int codEmp, int codFunc, int dataRef, String tipMov, String lisEve, String tipRet) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03609", new Exception("Função  'fbm' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna soma dos eventos do movimento, de uma semana", arguments = { "codEmp", "codFunc", "dataRef", "tipMov", "semana", "codEve" }, category = "Outra")
	public static void FBMS(int codEmp, int codFunc, int dataRef, String tipMov, int semana, int codEve) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03610", new Exception("Função  'fbms' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Arredonda o <numero> em casas <decimais>", arguments = { "numero", "decimais" }, category = "Matemática & Trig")
	public static void floor(double numero, int decimais) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03611", new Exception("Função  'floor' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Formata o Texto conforme a Máscara.", arguments = { "mascara", "texto" }, category = "Outra")
	public static void formataTexto(String mascara, String texto) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03612", new Exception("Função  'formataTexto' ainda não implementada!"));
	}

	/**
	 * The Timestamp parameter is printed by main as Timestamp d, because getSimpleName drops the
	 * java.sql package prefix.
	 */
	@MethodInfo(name = "", description = "Retorna quantidade dependentes de salario Familia ou IRRF.", arguments = { "codEmp", "codFunc", "tipDpd", "datRef" }, category = "Outra")
	public static int fqd(int codEmp, int codFunc, String tipDpd, Timestamp datRef) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03613", new Exception("Função  'fqd' não implementada!"));
	}

	@MethodInfo(name = "", description = "Arredonda um valor. Padrão(1 a 5 p/baixo)(6 a 9 p/cima)", arguments = { "valor", "precisao" }, category = "Outra")
	public static double fRound6(double valor, int precisao) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03614", new Exception("Função  'fRound6' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "", arguments = "codGrupoProd", category = "Outra")
	public static int grau1Grupo(int codGrupoProd) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03615", new Exception("Função  'grau1Grupo' ainda não implementada!"));
	}

	/**
	 * Any Java caller evaluates exp, x and y before this body runs, so both x and y are computed
	 * even though the call then throws. The message names 'resolveIf'; search by CORE_E03616.
	 */
	@MethodInfo(name = "", description = "Retorna <X> ou <Y> dependendo da expressão boleana <Exp>", arguments = { "exp", "x", "y" }, category = "Lógica")
	public static Object IF(boolean exp, Object x, Object y) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03616", new Exception("Função  'resolveIf' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Cód.Imp,Seq,(Base|Valor|Aliq.)", arguments = { "codImp", "codSeq", "campo" }, category = "Outra")
	public static String impostos(int codImp, int codSeq, String campo) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03617", new Exception("Função  'impostos' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Texto[linha] (Tamanho)", arguments = { "texto", "tamanho", "linha" }, category = "Outra")
	public static String linha(String texto, int tamanho, int linha) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03618", new Exception("Função  'linha' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "", arguments = { "chave", "tamanho" }, category = "Outra")
	public static String loteInfo(String chave, int tamanho) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03619", new Exception("Função  'loteInfo' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Converte string para letras minúsculas", arguments = "x", category = "Outra")
	public static String lower(String x) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03620", new Exception("Função  'lower' ainda não implementada!"));
	}

	/**
	 * max and min take and return Object, so main prints them as max(Object a) and min(Object a);
	 * they differ only in description and code.
	 */
	@MethodInfo(name = "", description = "Retorna o maior valor de x", arguments = "x", category = "Estatística")
	public static Object max(Object x) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03621", new Exception("Função  'max' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna o menor valor de x", arguments = "x", category = "Estatística")
	public static Object min(Object x) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03622", new Exception("Função  'min' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "CodEmp, CodLocal, CodProd, AtuEst, Controle, TipMovs, CodParc", arguments = { "codEmp", "codLocal", "codProd", "atuEst", "controle", "tipMovs", "codParc" }, category = "Outra")
	public static double movtoEst(int codEmp, int codLocal, int codProd, String atuEst, String controle, String tipMovs, int codParc) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03623", new Exception("Função  'movtoEst' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna o número da página atual.", arguments = "", category = "Outra")
	public static int pagina() throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03624", new Exception("Função  'pagina' ainda não implementada!"));
	}

	/**
	 * With ten String parameters this is the widest signature in the class, so main needs the
	 * letters a to j from its fifteen-entry table.
	 */
	@MethodInfo(name = "", description = "Busca um determinado campo em qualquer tabela.", arguments = { "strCampo", "strTabela", "strwhere", "p1", "p2", "p3", "p4", "p5", "p6", "p7" }, category = "Outra")
	public static String pDesParam(String strCampo, String strTabela, String strwhere, String p1, String p2, String p3, String p4, String p5, String p6, String p7) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03625", new Exception("Função  'pDesParam' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Busca os Nros dos Pedidos de uma nota.", arguments = { "nunota", "tamanho" }, category = "Outra")
	public static String pedidos(int nunota, int tamanho) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03626", new Exception("Função  'pedidos' ainda não implementada!"));
	}

	/**
	 * Mixes two int parameters with a Timestamp; pensaoDebito below takes only the two ints and
	 * has its own code CORE_E03628.
	 */
	@MethodInfo(name = "", description = "Gera o valor de credito da pensão para o beneficiário", arguments = { "codEmp", "codFunc", "dataRef" }, category = "Outra")
	public static double pensaoCredito(int codEmp, int codFunc, Timestamp dataRef) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03627", new Exception("Função  'pensaoCredito' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Gera o valor de débito da pensão para o funcionário", arguments = { "codEmp", "codFunc" }, category = "Outra")
	public static double pensaoDebito(int codEmp, int codFunc) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03628", new Exception("Função  'pensaoDebito' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna o peso a descontar", arguments = { "codTab", "vlrObtido" }, category = "Outra")
	public static double pesoDescontar(int codTab, double vlrObtido) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03629", new Exception("Função  'pesoDescontar' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "CodTab, CodProd, Data, CodLoca, Controle", arguments = { "codTab", "codProd", "data", "codLocal", "controle" }, category = "Outra")
	public static void preco(int codTab, int codProd, Timestamp data, int codLocal, String controle) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03630", new Exception("Função  'preco' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna o primeiro caracter maiúsculo e os demais minúsculo", arguments = "x", category = "Outra")
	public static String pretty(String x) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03631", new Exception("Função  'pretty' ainda não implementada!"));
	}

	/**
	 * saldo, saldoBco and saldoCta share the signature (int, Timestamp), the description and the
	 * argument names; only their codes CORE_E03632 to CORE_E03634 differ.
	 */
	@MethodInfo(name = "", description = "Conta, DtSaldo", arguments = { "conta", "dtSaldo" }, category = "Outra")
	public static double saldo(int conta, Timestamp dtSaldo) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03632", new Exception("Função  'saldo' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Conta, DtSaldo", arguments = { "conta", "dtSaldo" }, category = "Outra")
	public static double saldoBco(int conta, Timestamp dtSaldo) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03633", new Exception("Função  'saldoBco' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Conta, DtSaldo", arguments = { "conta", "dtSaldo" }, category = "Outra")
	public static double saldoCta(int conta, Timestamp dtSaldo) throws Exception {
		// The message carries a signature pattern with angle brackets rather than a plain name;
		// the code CORE_E03634 is the stable key for this function.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03634", new Exception("Função  'SaldoCta(<i>,<s>)' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "CodEmp, CodLocal, CodProd, AtuEst, Controle, CodParc", arguments = { "codEmp", "codLocal", "codProd", "atuEst", "controle", "codParc" }, category = "Outra")
	public static double saldoEst(int codEmp, int codLocal, int codProd, String atuEst, String controle, int codParc) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03635", new Exception("Função  'saldoEst' ainda não implementada!"));
	}

	/**
	 * arguments here is a single comma-separated string, not an array of eight names, so code
	 * reading arguments gets one element for this eight-parameter method.
	 */
	@MethodInfo(name = "", description = "Comparação de intervalos.", arguments = " base,  limite,  resultado,  l1,  r1,  ln,  rn, resuldato", category = "Outra")
	public static double seMenor(int base, int limite, int resultado, int l1, int r1, int ln, int rn, int resuldato) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03636", new Exception("Função  'seMenor' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna o valor Sim para S e Não para o resto.", arguments = "texto", category = "Outra")
	public static String simNao(String texto) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03637", new Exception("Função  'simNao' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Soma o número <X>", arguments = "x", category = "Estatística")
	public static double sum(double x) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03638", new Exception("Função  'sum' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Base (40).", arguments = { "nunota", "sequencia" }, category = "Outra")
	public static String suvinilBase(int nunota, int sequencia) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03639", new Exception("Função  'suvinilBase' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Colorantes (48).", arguments = { "nunota", "sequencia" }, category = "Outra")
	public static void suvinilCorante(int nunota, int sequencia) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03640", new Exception("Função  'suvinilCorante' ainda não implementada!"));
	}

	/**
	 * Shares the category Data & Hora with DATE; both take no arguments, so main prints time() and
	 * DATE() with empty parentheses.
	 */
	@MethodInfo(name = "", description = "Retorna a hora corrente como string", arguments = "", category = "Data & Hora")
	public static String time() throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03641", new Exception("Função  'time' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "", arguments = "", category = "Outra")
	public static double totServico() throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03642", new Exception("Função  'totServico' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "", arguments = "", category = "Outra")
	public static double totTerceiros() throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03643", new Exception("Função  'totTerceiros' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Remove os espaços em branco da esquerda e da direita.", arguments = "s", category = "Outra")
	public static String trim(String s) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03644", new Exception("Função  'trim' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Valor booleano", arguments = "", category = "Lógica")
	public static boolean TRUE() throws Exception {
		// The message names 'retornaTrue', not TRUE; search by CORE_E03645.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03645", new Exception("Função  'retornaTrue' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Número, Decimais", arguments = { "numero", "decimais" }, category = "Matemática & Trig")
	public static void truncFol(double numero, int decimais) throws Exception {
		// Like saldoCta, the message holds a signature pattern instead of the bare method name.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03646", new Exception("Função  'TruncFol(<número>,<decimais>)' ainda não implementada!"));
	}

	/**
	 * Alone in the category Informação; the Object parameter accepts any value, and main prints
	 * typeOf(Object a).
	 */
	@MethodInfo(name = "", description = "Retorna o tipo de dado de <Exp>", arguments = "exp", category = "Informação")
	public static String typeOf(Object exp) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03647", new Exception("Função  'typeOf' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "CodProd, TipMov", arguments = { "codProd", "tipMov" }, category = "Outra")
	public static double ultVlr(int codProd, int tipMov) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03648", new Exception("Função  'ultVlr' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Retorna 9999 UC e 9999 UA.", arguments = { "codProd", "quant" }, category = "Outra")
	public static String unidades(int codProd, double quant) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03649", new Exception("Função  'unidades' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Converte uma string para letras maiúsculas", arguments = "x", category = "Outra")
	public static String upper(String x) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03650", new Exception("Função  'upper' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "Natureza", arguments = "i", category = "Outra")
	public static double valorNatureza(int i) throws Exception {
		// The last function of the first block; the codes resume at CORE_E03653 with falReoco
		// after main.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03651", new Exception("Função  'valorNatureza' ainda não implementada!"));
	}

	@MethodInfo(name = "", description = "", arguments = "", category = "Outra")
	public static double vlrBonificacao() throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03652", new Exception("Função  'vlrBonificacao' ainda não implementada!"));
	}

	/**
	 * Prints one block per public method, each a description line when one is present followed by
	 * a signature line. For example, upper yields "Info: Converte uma string para letras
	 * maiúsculas", then "upper(String a)", then a blank line.
	 */
	public static void main(String[] args) {
		// The raw Class type is enough here because only reflective lookups follow; no instance is
		// created.
		final Class clazz = FuncoesNaoImplementadas.class;
		// getMethods returns public methods in no particular order and includes those inherited
		// from Object, such as equals and hashCode, so these are printed too, without Info lines
		// because they carry no MethodInfo.
		Method[] methods = clazz.getMethods();
		for (Method m : methods) {
			// Skips main itself by a case-insensitive name match; any other method whose name
			// matched "main" in any case would be skipped as well.
			if ("main".equalsIgnoreCase(m.getName())) {
				continue;
			}
			// Reset for each method, so every printed block describes exactly one method.
			String out = "";
			// getAnnotations sees only annotations retained at run time, so the Info lines depend
			// on MethodInfo having runtime retention.
			final Annotation[] annotations = m.getAnnotations();
			for (Annotation annotation : annotations) {
				// Only MethodInfo is read; any other annotation on the method is passed over.
				if (annotation instanceof MethodInfo) {
					String descricao = ((MethodInfo) annotation).description();
					// An Info line is written only when StringUtils.isEmpty reports the
					// description as not empty; the name is printed either way.
					if (!StringUtils.isEmpty(descricao)) {
						out += "Info: ";
						out += descricao;
						out += "\n";
					}
				}
			}

			// The name follows any Info line, so in each block the signature comes after the
			// description.
			out += m.getName();
			out += "(";
			int index = 0;
			// Labels parameters by position instead of by their declared names. The table has
			// fifteen letters, so this holds for methods of up to fifteen parameters; the widest
			// here, pDesParam, has ten.
			String[] vars = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "l", "m", "n", "o", "p" };
			for (Class p : m.getParameterTypes()) {
				// A separator goes before every parameter except the first: for fbeDtPag this
				// gives fbeDtPag(int a, int b, int c, String d).
				if (index != 0) {
					out += ", ";
				}
				// getSimpleName gives int, double, boolean, String, Object or Timestamp, with no
				// package prefix.
				out += p.getSimpleName();
				out += " " + vars[index];
				index++;
			}
			// The block already ends with a newline and println adds another, leaving a blank line
			// between blocks.
			out += ")\n";
			System.out.println(out);
		}
	}

    /**
     * Written on one line, but behaves like the functions above: it registers CORE_E03653 and
     * throws, with no return value.
     */
    @MethodInfo(name = "", description = "Retorna quantidade de faltas registradas nas ocorrencias", arguments = { "codEmp", "codFunc", "dataRef" }, category = "Outra")
    public static double falReoco(int codEmp, int codFunc, int dataRef) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03653", new Exception("Função  'falReoco' ainda não implementada!")); }


    /**
     * Seven parameters ending in two Strings and a boolean; main prints fCalcInfRend(int a, int b,
     * int c, int d, String e, String f, boolean g).
     */
    @MethodInfo(name = "", description = "Retorna a soma de valores/Indices dos cálculos, para Inf.Rendimentos.", arguments = { "codEmp", "codFunc", "anoAtu", "mesAtu", "tipRet", "infRend", "booInforme" }, category = "Outra")
    public static double fCalcInfRend(int codEmp, int codFunc, int anoAtu, int mesAtu, String tipRet, String infRend, boolean booInforme) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03654", new Exception("Função  'fCalcInfRend' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Rotina para somar valor ou indice dos Cálculos (RAIS)", arguments = { "codEmp", "codFunc", "anoAtu", "mesAtu", "tipRet", "infRend" }, category = "Outra")
    public static double fCalcRais(int codEmp, int codFunc, int anoAtu, int mesAtu, String tipRet) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03655", new Exception("Função  'fCalcRais' ainda não implementada!")); }


    /**
     * fConvenio and fConvenioDPD share the same six-parameter signature and argument names; their
     * codes CORE_E03656 and CORE_E03657 distinguish them.
     */
    @MethodInfo(name = "", description = "Rotina para calcular o valor do convênio medico (titular + dependentes), pela Idade", arguments = { "codEmp", "codFunc", "codTab", "codFaixa", "datRef", "tipoTab" }, category = "Outra")
    public static double fConvenio(int codEmp, int codFunc, int codTab, int codFaixa, int datRef, String tipoTab) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03656", new Exception("Função  'fConvenio' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Rotina para calcular o valor do convênio medico dos dependentes, pela Idade", arguments = { "codEmp", "codFunc", "codTab", "codFaixa", "datRef", "tipoTab" }, category = "Outra")
    public static double fConvenioDPD(int codEmp, int codFunc, int codTab, int codFaixa, int datRef, String tipoTab) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03657", new Exception("Função  'fConvenioDPD' ainda não implementada!")); }


    /**
     * Mixes a Timestamp, two Strings and a boolean in its parameters; the result is declared int.
     */
    @MethodInfo(name = "", description = "Retorna dias de afastamento de um determinado motivo", arguments = { "codEmp", "codFunc", "ref", "motivoAfa", "decimoTerceiro", "booPerApuracao" }, category = "Outra")
    public static int fDiasAfaMotivo(int codEmp, int codFunc, Timestamp ref, String motivoAfa, String decimoTerceiro, boolean booPerApuracao) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03658", new Exception("Função  'fDiasAfaMotivo' ainda não implementada!")); }


    /**
     * Seven parameters; the int codEvento sits between two String parameters, so main labels them
     * e, f and g in that order.
     */
    @MethodInfo(name = "", description = "Retorna os dias de desconto DSR", arguments = { "codEmp", "codFunc", "datRef", "tipoPer", "periodo", "codEvento", "descFeriado" }, category = "Outra")
    public static int fDiasDescDSR(int codEmp, int codFunc, int datRef, String tipoPer, String periodo, int codEvento, String descFeriado) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03659", new Exception("Função  'fDiasDescDSR' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retorna o dia da semana", arguments = { "dia" }, category = "Outra")
    public static int fDiaSemana(int dia) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03660", new Exception("Função  'fDiaSemana' ainda não implementada!")); }


    /**
     * fDiasNaoUteis and fDiasUteis take one double and return int; fDiasNaoUteisPer and
     * fDiasUteisPer add a String and two ints.
     */
    @MethodInfo(name = "", description = "Retorna os dias não úteis de uma referencia", arguments = { "ref" }, category = "Outra")
    public static int fDiasNaoUteis(double ref) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03661", new Exception("Função  'fDiasNaoUteis' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retorna os dias não úteis em uma Quinzena", arguments = { "dataRef", "tipoPer", "periodo", "codFunc" }, category = "Outra")
    public static int fDiasNaoUteisPer(double dataRef, String tipoPer, int periodo, int codFunc) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03662", new Exception("Função  'fDiasNaoUteisPer' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retorna quantidade de dias substituição de funcionários Orgão Público", arguments = { "codEmp", "codFunc", "datRef" }, category = "Outra")
    public static int fDiasSUBSTFUNC(int codEmp, int codFunc, int datRef) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03663", new Exception("Função  'fDiasSUBSTFUNC' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retorna os dias úteis de uma referencia", arguments = { "ref" }, category = "Outra")
    public static int fDiasUteis(double ref) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03664", new Exception("Função  'fDiasUteis' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retorna os dias úteis em uma quinzena", arguments = { "dataRef", "tipoPer", "periodo", "codFunc" }, category = "Outra")
    public static int fDiasUteisPer(double dataRef, String tipoPer, int periodo, int codFunc) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03665", new Exception("Função  'fDiasUteisPer' ainda não implementada!")); }


    /**
     * Eight parameters, with the two date arguments passed as String rather than Timestamp; main
     * prints them as String c and String d.
     */
    @MethodInfo(name = "", description = "Rotina para trazer quantidade de ferias vencidas ou proporcionais", arguments = { "codEmp", "codFunc", "dtadm", "dtdem", "caafa", "codi2", "tipRet", "booProvisao" }, category = "Outra")
    public static double fferpro(int codEmp, int codFunc, String dtadm, String dtdem, int caafa, int codi2, String tipRet, boolean booProvisao) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03666", new Exception("Função  'fferpro' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retorna valor da função comissionada ('G') ou o valor do nível de referência ('N')", arguments = { "codEmp", "codFunc", "codGrat", "datRef", "opcao", "tipoReg" }, category = "Outra")
    public static double fGratificacao(int codEmp, int codFunc, int codGrat, int datRef, String opcao, String tipoReg) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03667", new Exception("Função  'fGratificacao' ainda não implementada!")); }


    /**
     * Another function taking a Timestamp and a boolean; main prints the boolean as boolean e.
     */
    @MethodInfo(name = "", description = "Retorna quantidade de horas do registro de ocorrencias de um determinado motivo", arguments = { "codEmp", "codFunc", "ref", "motivoAfa", "booPerApuracao" }, category = "Outra")
    public static double fHorasOcorrencia(int codEmp, int codFunc, Timestamp ref, String motivoAfa, boolean booPerApuracao) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03668", new Exception("Função  'fHorasOcorrencia' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Rotina para fazer as medias de eventos pelos valores ou indices", arguments = { "codEmp", "codFunc", "vlr", "datBase", "tipFol", "nroMeses" }, category = "Outra")
    public static double fMedEve(int codEmp, int codFunc, double vlr, Timestamp datBase, String tipFol, int nroMeses) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03669", new Exception("Função  'fMedEve' ainda não implementada!")); }


    /**
     * Returns int from three int and two String parameters; it registers CORE_E03670 before
     * throwing.
     */
    @MethodInfo(name = "", description = "Retorna o mes em que ocorreu um determinado evento nos acumulados", arguments = { "codEmp", "codFunc", "anoAtu", "evento", "ocorrencia" }, category = "Outra")
    public static int fMesAcum(int codEmp, int codFunc, int anoAtu, String evento, String ocorrencia) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03670", new Exception("Função  'fMesAcum' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Rotina para retornar a descrição do nível de escolaridade", arguments = { "nivEsc" }, category = "Outra")
    public static String fNivEsc(int nivEsc) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03671", new Exception("Função  'fNivEsc' ainda não implementada!")); }


    /**
     * Both parameters are Timestamp, so main prints fQtdAnos(Timestamp a, Timestamp b).
     */
    @MethodInfo(name = "", description = "Retorna a descrição do nível escolar", arguments = { "dataInicio", "dataFim" }, category = "Outra")
    public static int fQtdAnos(Timestamp dataInicio, Timestamp dataFim) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03672", new Exception("Função  'fQtdAnos' ainda não implementada!")); }


    /**
     * fSomAcu and fSomAcuRAIS share their first five parameter types; fSomAcu adds one more
     * String, and their codes CORE_E03673 and CORE_E03676 differ.
     */
    @MethodInfo(name = "", description = "Rotina para somar valor ou indice do arquivo de acumulados", arguments = { "codEmp", "codFunc", "anoAtu", "mesAtu", "lsteve", "tipRet" }, category = "Outra")
    public static double fSomAcu(int codEmp, int codFunc, int anoAtu, int mesAtu, String lsteve, String tipRet) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03673", new Exception("Função  'fSomAcu' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Rotina para retornar a somatoria do indice (de eventos em horas) do arquivo de acumulados", arguments = { "codEmp", "codFunc", "anoRef", "tipfol", "lisEve" }, category = "Outra")
    public static double fSomAcuHR(int codEmp, int codFunc, int anoRef, String tipfol, String lisEve) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03674", new Exception("Função  'fSomAcuHR' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Rotina para somar valor ou indice do arquivo de acumulados (Inf. Rendimentos)", arguments = { "codEmp", "codFunc", "anoAtuv", "mesAtu", "tipRet", "infRend", "booInforme" }, category = "Outra")
    public static double fSomAcuInfRend(int codEmp, int codFunc, int anoAtu, int mesAtu, String tipRet, String infRend, boolean booInforme) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03675", new Exception("Função  'fSomAcuInfRend' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Rotina para somar valor ou indice do arquivo de acumulados (RAIS)", arguments = { "codEmp", "codFunc", "anoAtu", "mesAtu", "tipRet" }, category = "Outra")
    public static double fSomAcuRAIS(int codEmp, int codFunc, int anoAtu, int mesAtu, String tipRet) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03676", new Exception("Função  'fSomAcuRAIS' ainda não implementada!")); }


    /**
     * The only function here taking a Timestamp in third position alongside two Strings; its code
     * is CORE_E03677.
     */
    @MethodInfo(name = "", description = "Retorna a soma da composição de um evento", arguments = { "codEmp", "codFunc", "datRef", "tipfol", "evento" }, category = "Outra")
    public static double fSomaEve(int codEmp, int codFunc, Timestamp datRef, String tipfol, String evento) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03677", new Exception("Função  'fSomaEve' ainda não implementada!")); }


    /**
     * Takes a Timestamp and three ints and declares an int result; the body throws before any date
     * arithmetic.
     */
    @MethodInfo(name = "", description = "Soma  (x) meses em uma data", arguments = { "dataRef", "dia", "mes", "ano" }, category = "Outra")
    public static int fSomaMes(Timestamp dataRef, int dia, int mes, int ano) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03678", new Exception("Função  'fSomaMes' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Rotina para inverter uma data para o formato yyyymmdd", arguments = { "datRef", "tipRef" }, category = "Outra")
    public static String fSTRDAT(String datRef, String tipRet) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03679", new Exception("Função  'fSTRDAT' ainda não implementada!")); }


    /**
     * fSTRDE takes a String and an int; fTemNaLista below takes two Strings; both declare a String
     * result.
     */
    @MethodInfo(name = "", description = "Rotina para retornar uma string de caracter", arguments = { "caracter", "tamanho" }, category = "Outra")
    public static String fSTRDE(String caracter, int tamanho) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03680", new Exception("Função  'fSTRDE' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Testa se um valor esta em uma lista}", arguments = { "texto", "lista" }, category = "Outra")
    public static String fTemNaLista(String texto, String lista) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03681", new Exception("Função  'fTemNaLista' ainda não implementada!")); }


    /**
     * Five parameters of mixed types, int, int, double, int and String, printed by main as a to e.
     */
    @MethodInfo(name = "", description = "Busca valores nas tabelas e faixas do sistema, Fórmula de INSS/IRRF", arguments = { "codTab", "codFai", "valLim", "ref", "tipo" }, category = "Outra")
    public static double ftf(int codTab, int codFai, double valLim, int ref, String tipo) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03682", new Exception("Função  'ftf' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retira os caracteres especiais de uma string", arguments = { "texto" }, category = "Outra")
    public static String fTiraCar(String texto) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03683", new Exception("Função  'fTiraCar' ainda não implementada!")); }


    /**
     * Seven parameters, two int dates followed by an int event code and two Strings; it registers
     * CORE_E03685 wait, no, CORE_E03684 before throwing.
     */
    @MethodInfo(name = "", description = "Retorna o valor do DSR", arguments = { "codEmp", "codFunc", "datIni", "datFim", "codEvento", "descFeriado", "tipoReg" }, category = "Outra")
    public static double fValorDSR(int codEmp, int codFunc, int datIni, int datFim, int codEvento, String descFeriado, String tipoReg) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03684", new Exception("Função  'fValorDSR' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retorna a diferença da substituição de funcionários", arguments = { "codEmp", "codFunc", "datRef", "eventoBase" }, category = "Outra")
    public static double fVLRSUBSTFUNC(int codEmp, int codFunc, int datRef, int eventoBase) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03685", new Exception("Função  'fVLRSUBSTFUNC' ainda não implementada!")); }


    @MethodInfo(name = "", description = "Retorna diferença substituição de funcionários Orgão Público", arguments = { "codEmp", "codFunc", "datRef", "eventoBase" }, category = "Outra")
    public static double removerEnter(int codEmp, int codFunc, int datRef, int eventoBase) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03686", new Exception("Função  'removerEnter' ainda não implementada!")); }


    /**
     * The message names 'oceEvento', not ocEvento; the code CORE_E03687, last in the sequence, is
     * the key for finding this function's calls.
     */
    @MethodInfo(name = "", description = "Retorna o valor do evento.", arguments = { "codEvento" }, category = "Matemática & Trig")
    public static int ocEvento(int codEvento) throws Exception { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03687", new Exception("Função  'oceEvento' ainda não implementada!")); }
}
