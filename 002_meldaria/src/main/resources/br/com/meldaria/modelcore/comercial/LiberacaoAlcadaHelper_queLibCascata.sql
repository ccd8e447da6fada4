-- The cascade release structure (order, approving user and value range of each step by event,
-- operation type and result centre) lives in a table that the code names nowhere: until it is
-- known this answers "no cascade configured" (no rows), and releases go to the plain approvers.
SELECT 0 AS ORDEM, 0 AS CODUSULIB, 0 AS VLRMIN, 0 AS VLRMAX
  FROM DUAL
 WHERE 1 = 0
