nullValue(P.${NAME_ATIVO}, 'S') = 'S'
   AND ${NAME_PK} LIKE (CASE ${HIERARQUIA} END) ${CONCAT} '%'
