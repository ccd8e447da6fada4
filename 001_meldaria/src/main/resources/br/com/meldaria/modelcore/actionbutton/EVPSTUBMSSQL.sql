CREATE PROCEDURE [${NOMEPROC}] (
       @P_TIPOEVENTO INT,         -- Tipo do evento de persistência que disparou a rotina.
       @P_IDSESSAO VARCHAR(4000), -- Identificador da execução. Os campos do registro estão em EXECPARAMS com este identificador.
       @P_CODUSU INT              -- Código do usuário logado (0 quando não há usuário).
) AS
BEGIN
       SET NOCOUNT ON;
END
