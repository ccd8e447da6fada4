package br.com.meldaria.modelcore.flow.utils;

public enum SituacaoTarefa {
	MY_TASKS( "M" ), // Minhas Tarefas
	UNASSIGNED( "U" ), // Tarefas do Usuário Candidato
	FINISHED( "F" ), // Tarefas Resolvidas
	CANCELED( "C" ), // Tarefas Canceladas
	PRE_VIEW( "P" ), // Pré-visualização
	MY_TASKS_UNASSIGNED( "W" ); // Minhas Tarefas e Usuário Candidato
	
	private String tipo;

	private SituacaoTarefa(String tipo) {
		this.tipo = tipo;
	}

	public String getType() {
		return tipo;
	}

	public static SituacaoTarefa fromString(String s) {
		if (s != null) {
			for (SituacaoTarefa t : SituacaoTarefa.values()) {
				if (t.tipo.equalsIgnoreCase( s )) {
					return t;
				}
			}
		}
		return MY_TASKS;
	}
	
}
