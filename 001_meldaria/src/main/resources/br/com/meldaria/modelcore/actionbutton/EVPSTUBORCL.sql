CREATE OR REPLACE PROCEDURE "${NOMEPROC}" (
       P_TIPOEVENTO INT,      -- Tipo do evento de persistência que disparou a rotina.
       P_IDSESSAO VARCHAR2,   -- Identificador da execução. Os campos do registro estão em EXECPARAMS com este identificador.
       P_CODUSU INT           -- Código do usuário logado (0 quando não há usuário).
) AS
BEGIN
       NULL;
END;
