/*
 * KQL sort order, as read by com.norlelio.kql.parsing.KqlOrderBuilder and written by
 * Order.toString(): 'Name':ASC,'Created At':DESC (the direction is optional, ascending).
 */
grammar KqlOrder;

order        : orderedField (',' orderedField)* EOF ;
orderedField : FIELD (':' (ASC | DESC))? ;

ASC   : [aA][sS][cC] ;
DESC  : [dD][eE][sS][cC] ;
FIELD : '\'' ~['\r\n]* '\'' ;
WS : [ \t\r\n]+ -> skip ;
// Any other character; ParseErrorListener looks for this token name.
UNKNOWN : . ;
