/*
 * Collects shared string constants in an abstract class that has only static final members, so it
 * serves as a namespace. One group holds pieces of Oracle PL/SQL source: the package header, the
 * NEW./OLD. trigger record prefixes, %TYPE declarations, the := assignment and END;. The other
 * group holds upper-case keys such as CODRGB or NOMEREGRA, which match the JSON keys read in
 * ObjetoBancoRegra. SALVAR_MOTIVO is the value that ObjetoBancoRegra compares against its servico
 * argument.
 */
package br.com.meldaria.modelcore.gerenciadorobjetos.model;

public abstract class GerenciadorObjConst {
	
	
	public static final String PKG_DSP_ = "PKG_DSP_";
	public static final String TRG_DSP_GENERICA_AFTER = "TRG_DSP_GENERICA_AFTER";
	public static final String TRG_DSP_GENERICA_BEFORE = "TRG_DSP_GENERICA_BEFORE";
	/**
	 * Ends at the PKG_DSP_ prefix with no trailing space, while AS has a leading space, so the two
	 * can be joined around a name without adding separators.
	 */
	public static final String CREATE_OR_REPLACE_PKG_DSP_ = "CREATE OR REPLACE PACKAGE PKG_DSP_";
	public static final String SPACE = " ";
	/**
	 * Four spaces followed by a tab.
	 */
	public static final String SPACE_MAX = "    \t";
	public static final String AS = " AS";
	public static final String IGUAL = ":";
	public static final String PONTO = ".";
	public static final String NEW_ = "NEW_";
	public static final String NEW = "NEW.";
	public static final String OLD_ = "OLD_";
	public static final String OLD = "OLD.";
	/**
	 * Includes the closing semicolon, so a column reference followed by this value forms a
	 * complete declaration.
	 */
	public static final String TYPE = "%TYPE;";
	public static final String EVENTO = "EVENTO VARCHAR2(10);";
	public static final String END = "END;";
	public static final String P_IGUAL = " := ";
	public static final String PONTO_VIRGULA = ";";
	public static final String ALTER = "ALTER";
	public static final String COMPILE = "COMPILE";
	public static final int LIMITE_EXEC = 3;
	public static final String MOMENTOEXEC = "MOMENTOEXEC";
	/**
	 * Unlike MOMENTOEXEC, this value and OBJETOCRIADO contain a period or spaces.
	 */
	public static final String MOMENTO_EXECUCAO = "M. EXECUCAO";
	public static final String DESCRREGRA = "DESCRREGRA";
	public static final String DESCRICAO = "DESCRICAO";
	public static final String STATUS = "STATUS";
	public static final String ATIVO = "ATIVO";
	public static final String NOMEREGRA = "NOMEREGRA";
	public static final String OBJETOCRIADO = "OBJETO CRIADO";
	public static final String GRUPOREGRA = "GRUPOREGRA";
	public static final String REGRA = "REGRA";
	public static final String CODRGB = "CODRGB";
	public static final String DOCUMENTACAO = "DOCUMENTACAO";
	public static final String TABELA = "TABELA";
	public static final String DELETE = "DELETE";
	public static final String INSERT = "INSERT";
	public static final String TIPOREGRA = "TIPOREGRA";
	public static final String CAMPOALTER = "CAMPOALTER";
	public static final String VLRANT = "VLRANT";
	public static final String VLRPOS = "VLRPOS";
	public static final String DTALTER = "DTALTER";
	public static final String MOTIVO = "MOTIVO";
	public static final String STATUSPUBLI = "STATUSPUBLI";
	public static final String INSERIR = "INSERIR";
	public static final String DELETAR = "DELETAR";
	public static final String ATUALIZAR = "ATUALIZAR";
	public static final String ABRANGENCIA = "ABRANGENCIA";
	public static final String PUBLICADO = "PUBLICADO";
	public static final String CODUSU = "CODUSU";
	public static final String DTULTPUBLI = "DTULTPUBLI";	
	public static final String REGRAS_CUSTOMIZADAS = "RegrasCustomizadas";
	public static final String DELETADO = "DELETADO";
	public static final String ORDEM = "ORDEM";
	public static final String GENERICA = "GENERICA";
	public static final String PACKAGE = "PACKAGE";
	public static final String TRIGGER = "TRIGGER";
	public static final String SALVAR_MOTIVO = "SALVAR_MOTIVO";
	
	

}
