/*
 * KQL qualification, as read by com.norlelio.kql.parsing.KqlExpressionBuilder, e.g.
 * 'Selection Criterion'=null, or the text of Expression.toString():
 * ('Name' = "a" OR 'Name' ~=~ "b") AND NOT('Status' IN ("New", null)).
 * Fields are single quoted, values double quoted (the lexer strips the quotes).
 */
grammar KqlExpression;

expression : logical EOF ;
logical    : or | and | relational ;
or         : (and | relational) (OR (and | relational))+ ;
and        : relational (AND relational)+ ;
relational : group | not | in | comparison ;
group      : '(' logical ')' ;
not        : NOT '(' logical ')' ;
in         : atom IN '(' atom (',' atom)* ')' ;
comparison : atom EQ atom           # equalTo
           | atom NE atom           # notEqualTo
           | atom GT atom           # greaterThan
           | atom GE atom           # greaterThanOrEqualTo
           | atom LT atom           # lessThan
           | atom LE atom           # lessThanOrEqualTo
           | atom LIKE atom         # like
           | atom STARTS_WITH atom  # startsWith
           | atom ENDS_WITH atom    # endsWith
           ;
atom       : field | nil | value ;
field      : FIELD ;
nil        : NULL ;
value      : STRING ;

AND  : [aA][nN][dD] ;
OR   : [oO][rR] ;
NOT  : [nN][oO][tT] ;
IN   : [iI][nN] ;
NULL : [nN][uU][lL][lL] ;
EQ   : '=' ;
NE   : '!=' ;
GE   : '>=' ;
GT   : '>' ;
LE   : '<=' ;
LT   : '<' ;
LIKE        : '~=~' ;
STARTS_WITH : '~=' ;
ENDS_WITH   : '=~' ;
FIELD  : '\'' ~['\r\n]* '\'' { setText(getText().substring(1, getText().length() - 1)); } ;
STRING : '"' ~["\r\n]* '"' { setText(getText().substring(1, getText().length() - 1)); } ;
WS : [ \t\r\n]+ -> skip ;
UNKNOWN : . ;
