package br.com.meldaria.modelcore.metadata;

import java.io.Serializable;

/**
 * 
 * Interface que tem as declarações de consntantes de nomes de entidade do dicionário de dados.
 *
 * 
 * [cond] <ul>
 * <li> INSTÂNCIA: Interface que tem as declarações de consntantes de nomes de entidade do dicionário de dados.
 * </ul>
 */
public interface DataDictionaryEntityNames extends Serializable {
	
	/** Nome da entidade AtributoCampo do Dicionário de dados. */
	String ATRIBUTO_CAMPO = "dd.AtributoCampo";
	
	/** Nome da entidade CaminhoInstancia do Dicionário de dados. */
	String CAMINHO_INSTANCIA = "dd.CaminhoInstancia";
	
	/** Nome da entidade Campo do Dicionário de dados. */
	String CAMPO = "dd.Campo";
	
	/** Nome da entidade CampoI18n do Dicionário de dados. */
	String CAMPO_I18N = "dd.CampoI18n";
	
	/** Nome da entidade CampoTela do Dicionário de dados. */
	String CAMPO_TELA = "dd.CampoTela";
	
	/** Nome da entidade ConfiguracaoControle do Dicionário de dados. */
	String CONFIGURACAO_CONTROLE = "dd.ConfiguracaoControle";
	
	/** Nome da entidade ControleFilho do Dicionário de dados. */
	String CONTROLE_FILHO = "dd.ControleFilho";
	
	/** Nome da entidade ControleNumeracao do Dicionário de dados. */
	String CONTROLE_NUMERACAO = "dd.ControleNumeracao";
	
	/** Nome da entidade ControleTela do Dicionário de dados. */
	String CONTROLE_TELA = "dd.ControleTela";
	
	/** Nome da entidade ControleTelaI18n do Dicionário de dados. */
	String CONTROLE_TELA_I18N = "dd.ControleTelaI18n";
	
	/** Nome da entidade EventoControle do Dicionário de dados. */
	String EVENTO_CONTROLE = "dd.EventoControle";
	
	/** Nome da entidade I18n do Dicionário de dados. */
	String I18N = "dd.I18n";
	
	/** Nome da entidade Instancia do Dicionário de dados. */
	String INSTANCIA = "dd.Instancia";
	
	/** Nome da entidade InstanciaI18n do Dicionário de dados. */
	String INSTANCIA_I18N = "dd.InstanciaI18n";
	
	/** Nome da entidade ItemAcesso do Dicionário de dados. */
	String ITEM_ACESSO = "dd.ItemAcesso";
	
	/** Nome da entidade Ligacao do Dicionário de dados. */
	String LIGACAO = "dd.Ligacao";
	
	/** Nome da entidade LigacaoCampo do Dicionário de dados. */
	String LIGACAO_CAMPO = "dd.LigacaoCampo";
	
	/** Nome da entidade OpcaoCampo do Dicionário de dados. */
	String OPCAO_CAMPO = "dd.OpcaoCampo";
	
	/** Nome da entidade OpcaoCampoI18n do Dicionário de dados. */
	String OPCAO_CAMPO_I18N = "dd.OpcaoCampoI18n";
	
	/** Nome da entidade Permissao do Dicionário de dados. */
	String PERMISSAO = "dd.Permissao";
	
	/** Nome da entidade PropriedadeControle do Dicionário de dados. */
	String PROPRIEDADE_CONTROLE = "dd.PropriedadeControle";
	
	/** Nome da entidade Relatorio do Dicionário de dados. */
	String RELATORIO = "dd.Relatorio";
	
	/** Nome da entidade Script do Dicionário de dados. */
	String SCRIPT = "dd.Script";
	
	/** Nome da entidade Tabela do Dicionário de dados. */
	String TABELA = "dd.Tabela";
	
	/** Nome da entidade TabelaI18n do Dicionário de dados. */
	String TABELA_I18N = "dd.TabelaI18n";
	
	/** Nome da entidade Tela do Dicionário de dados. */
	String TELA = "dd.Tela";
	

}
