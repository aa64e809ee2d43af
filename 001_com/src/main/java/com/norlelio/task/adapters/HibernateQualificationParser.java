/*
 * Translates a KQL query (its filter expression tree, sort order, limit and offset) into a
 * Hibernate query against one entity class, by two independent routes. buildQuery writes an HQL
 * string. It walks the expression recursively with appendExpressionString and collects named
 * parameters in an insertion-ordered map, which is bound only after the string is complete.
 * buildCriteria instead builds a Criteria tree through buildCriterion, and getPropertyName turns
 * dotted property paths into joins. getPropertyName records each alias in a set shared across the
 * whole call, so filters and sort items reuse the same joins. Malformed expressions fail with
 * runtime exceptions while the query is being built, before anything runs.
 */
package com.norlelio.task.adapters;

import com.norlelio.kql.Expression;
import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SharedSessionContract;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateQualificationParser {

    private static final Logger logger = LogManager.getLogger(HibernateQualificationParser.class);

    /**
     * Membership in this list sends ENDS_WITH, LIKE and STARTS_WITH to one shared pattern branch
     * in both builders; the list is filled by an instance initializer of an anonymous ArrayList
     * subclass.
     */
    private static List<Expression.Type> PATTERN_OPERATIONS = new ArrayList<Expression.Type>() {{
        add(Expression.Type.ENDS_WITH);
        add(Expression.Type.LIKE);
        add(Expression.Type.STARTS_WITH);
    }};

    /**
     * Writes the HQL text as SELECT, FROM, WHERE and ORDER BY in that order, then creates the
     * query and binds parameters, because names can only be bound once the query exists. Each
     * entity field whose property path contains a dot is also selected, so with such fields every
     * result row holds the entity followed by those joined values.
     */
    public static Query buildQuery(Session session, Class<? extends BaseModel> entityClass, com.norlelio.kql.Query query) {
        // LinkedHashMap keeps insertion order, so parameters are bound in the order their names
        // were made; its size also supplies the next unique name: param0, param1 and so on.
        Map<String,Object> queryParamaters = new LinkedHashMap<>();
        StringBuilder queryString = new StringBuilder();
        queryString.append("SELECT this");
        for (Field field: BaseModel.getFields(entityClass).values()) {
            // Only dotted paths are added; for example "owner.name" appends ", this.owner.name",
            // while "title" adds nothing because the entity already carries it.
            if (field.getPropertyPath().contains(".")) {
                queryString.append(", this.").append(field.getPropertyPath());
            }
        }
        queryString.append(" FROM ")
            .append(entityClass.getName())
            .append(" this");
        // WHERE is appended only when an expression exists; the recursive call fills both the
        // string and the parameter map.
        if (query.hasExpression()) {
            queryString.append(" WHERE ");
            appendExpressionString(query.getExpression(), queryString, queryParamaters);
        }
        if (query.hasOrder()) {
            queryString.append(" ORDER BY ");
            // Sort items are separated by commas, each followed by asc or desc; two items give for
            // example "ORDER BY a asc, b desc".
            for (int i = 0; i < query.getOrder().size(); i++) {
                if (i != 0) { queryString.append(", "); }
                queryString.append(query.getOrder().get(i).getField().getPropertyPath());
                queryString.append(query.getOrder().get(i).isAscending() ? " asc" : " desc");
            }
        }
        Query hqlQuery = session.createQuery(queryString.toString());
        for (Map.Entry<String,Object> entry : queryParamaters.entrySet()) {
          // List values come only from IN expressions and go through setParameterList, so
          // Hibernate expands ":paramN" into one placeholder per element; scalar values use
          // setParameter.
          if (entry.getValue() instanceof List) {
            hqlQuery.setParameterList(entry.getKey(), (List)entry.getValue());
          } else {
            hqlQuery.setParameter(entry.getKey(), entry.getValue());
          }
        }
        // Limit becomes maxResults and offset becomes firstResult; each is applied independently
        // of the other.
        if (query.hasLimit()) { hqlQuery.setMaxResults(query.getLimit()); }
        if (query.hasOffset()) { hqlQuery.setFirstResult(query.getOffset()); }
        return hqlQuery;
    }

    /**
     * Appends the HQL condition for one expression node and stores any literal values in
     * parameters under generated names; the same map passes through every recursive call, so names
     * stay unique across the whole tree.
     */
    private static void appendExpressionString(Expression expression, StringBuilder builder, Map<String,Object> parameters) {
        // AND and OR join their operands with the matching keyword; every operand must be an
        // Expression or the cast fails with ClassCastException.
        if (Expression.Type.AND.equals(expression.getType()) || Expression.Type.OR.equals(expression.getType())) {
            for (int i = 0; i < expression.getOperands().size(); i++) {
                if (i > 0) {
                    builder.append(Expression.Type.AND.equals(expression.getType()) ? " AND " : " OR ");
                }
                // Nested AND/OR operands are wrapped in parentheses to keep their grouping: AND(a,
                // OR(b, c)) renders "a AND (b OR c)", whereas "a AND b OR c" would bind as "(a AND
                // b) OR c".
                boolean operandIsSubExpression = Expression.Type.AND.equals(((Expression)expression.getOperands().get(i)).getType()) || Expression.Type.OR.equals(((Expression)expression.getOperands().get(i)).getType());
                if (operandIsSubExpression) { builder.append("("); }
                appendExpressionString((Expression)expression.getOperands().get(i), builder, parameters);
                if (operandIsSubExpression) { builder.append(")"); }
            }
        } else if (Expression.Type.IN.equals(expression.getType())) {
            // IN needs a Field on the left and a non-empty array on the right; a second operand
            // that is not an Object[] fails with ClassCastException at the cast below.
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a field for the first operand.");
            }
            if (expression.getSecondOperand() == null) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a second operand.");
            }
            Object[] expressionObject = (Object[]) expression.getSecondOperand();
            if (expressionObject.length == 0) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation cannot operate on an empty list.");
            }
            
            Field field = (Field)expression.getFirstOperand();
            // The name is taken from the map size before the put, so with two parameters already
            // stored this becomes param2 and renders "this.status IN (:param2)".
            String paramName = "param"+parameters.size();
            builder.append("this.").append(field.getPropertyPath()).append(" IN (:").append(paramName).append(")");
            // Stored as a List so that buildQuery binds it with setParameterList.
            parameters.put(paramName, Arrays.asList(expressionObject));
        } else if (Expression.Type.NOT.equals(expression.getType())) {
            // NOT accepts at most one operand and wraps the rendered child in "NOT (...)"; the
            // child is read with get(0), so an empty operand list fails with an index exception.
            if (expression.getOperands().size() > 1) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation only allows one operand.");
            } else {
                builder.append("NOT (");
                appendExpressionString((Expression)expression.getOperands().get(0), builder, parameters);
                builder.append(")");
            }
        } else if (PATTERN_OPERATIONS.contains(expression.getType())) {
            // Pattern operations need a Field on the left and a non-null String on the right;
            // other value types fail at the String cast below.
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" "
                    + "operation requires a field for the first operand.");
            } else if (expression.getSecondOperand() == null) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" "
                    + "operation requires a non-null second operand.");
            }
            
            Field field = (Field)expression.getFirstOperand();
            String paramName = "param"+parameters.size();
            // Both sides are lower-cased, the column with HQL lower() and the value with
            // StringUtils.lowerCase, which makes the match case-insensitive; STARTS_WITH(name,
            // "Ab") gives "lower(this.name) like :param0" bound to "ab%".
            builder.append("lower(this.").append(field.getPropertyPath()).append(") like :").append(paramName);
            String value = StringUtils.lowerCase((String)expression.getSecondOperand());
            if (Expression.Type.LIKE == expression.getType()) {
                parameters.put(paramName, "%"+value+"%");
            } else if (Expression.Type.STARTS_WITH == expression.getType()) {
                parameters.put(paramName, value+"%");
            } else if (Expression.Type.ENDS_WITH == expression.getType()) {
                parameters.put(paramName, "%"+value);
            } else {
                throw new UnsupportedOperationException("Not implemented \""+expression.getType().toString()+"\".");
            }
        } else {
            // The remaining types are binary comparisons with a Field on the left; the right side
            // is either another field's path or a bound parameter.
            if (expression.getFirstOperand() instanceof Field) {
                // Get the field from the first operand
                String leftParamKey = "this."+((Field)expression.getFirstOperand()).getPropertyPath();
                String rightParamName = null;
                String rightParamKey;
                // A literal right side is stored before the operator is known, so the null
                // handling below must remove it again; because removal restores the map size, the
                // next generated name reuses the same index.
                if (!(expression.getSecondOperand() instanceof Field)) {
                    rightParamName = "param"+parameters.size();
                    parameters.put(rightParamName, expression.getSecondOperand());
                    rightParamKey = ":"+rightParamName;
                } else {
                    rightParamKey = "this."+((Field)expression.getSecondOperand()).getPropertyPath();
                }

                // Parse the possible KQL expressions
                if (Expression.Type.EQUAL_TO == expression.getType()) {
                    // A null right side becomes IS NULL, because "= :param" bound to null does not
                    // match NULL rows in SQL; EQUAL_TO(deletedAt, null) gives "this.deletedAt IS
                    // NULL" and leaves no parameter behind.
                    if (expression.getSecondOperand() == null) {
                        builder.append(leftParamKey).append(" IS NULL");
                        parameters.remove(rightParamName);
                    } else {
                        builder.append(leftParamKey).append(" = ").append(rightParamKey);
                    }
                } else if (Expression.Type.GREATER_THAN == expression.getType()) {
                    builder.append(leftParamKey).append(" > ").append(rightParamKey);
                } else if (Expression.Type.GREATER_THAN_OR_EQUAL_TO == expression.getType()) {
                    builder.append(leftParamKey).append(" >= ").append(rightParamKey);
                } else if (Expression.Type.LESS_THAN == expression.getType()) {
                    builder.append(leftParamKey).append(" < ").append(rightParamKey);
                } else if (Expression.Type.LESS_THAN_OR_EQUAL_TO == expression.getType()) {
                    builder.append(leftParamKey).append(" <= ").append(rightParamKey);
                } else if (Expression.Type.NOT_EQUAL_TO == expression.getType()) {
                    // In the same way, NOT_EQUAL_TO with a null right side becomes IS NOT NULL,
                    // and its parameter is dropped.
                    if (expression.getSecondOperand() == null) {
                        builder.append(leftParamKey).append(" IS NOT NULL");
                        parameters.remove(rightParamName);
                    } else {
                        builder.append(leftParamKey).append(" != ").append(rightParamKey);
                    }
                } else {
                    throw new UnsupportedOperationException("Not implemented \""+expression.getType().toString()+"\".");
                }
            } else if (expression.getSecondOperand() instanceof Field) {
                throw new UnsupportedOperationException("Not implemented.");
            } else {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" requires that the first or second operand is a field.");
            }
        }
    }

    /**
     * Builds a Criteria for the entity by adding one root Criterion for the expression, then
     * limit, offset and sort order. The aliases set is shared by filters and sorting, so a join
     * created for one is reused by the other instead of being declared twice.
     */
    public static Criteria buildCriteria(SharedSessionContract session, Class<? extends BaseModel> entityClass, com.norlelio.kql.Query query) {
        // Create the Hibernate Criteria
        Criteria criteria = session.createCriteria(entityClass);
        // Create a container to hold the list of created aliases.  If an alias has already been created, the parser can
        // reuse that instead of creating a new one.
        HashSet<String> aliases = new HashSet<>();
        // If the query contains an expression, build the Hibernate Criterion from it and add it to the criteria
        if (query.hasExpression()) {
            criteria.add(buildCriterion(criteria, entityClass, query.getExpression(), aliases));
        }
        // If the query contains a limit, apply that to the criteria
        if (query.hasLimit()) {
            criteria.setMaxResults(query.getLimit());
        }
        // If the query has an offset, set the Hibernate Criteria's start to the offset's value
        if (query.hasOffset()) {
            criteria.setFirstResult(query.getOffset());
        }
        // If any order instructions were supplied, add them to the Hibernate Criteria.
        if (query.hasOrder()) {
            for (Field.SortItem item : query.getOrder()) {
                // Sort fields also go through getPropertyName, so a dotted path gets its joins and
                // the alias-qualified name.
                String columnName = getPropertyName(criteria, entityClass, item.getField(), aliases);
                if (item.isAscending()) {
                    criteria.addOrder(Order.asc(columnName));
                } else {
                    criteria.addOrder(Order.desc(columnName));
                }
            }
        }
        
        return criteria;
    }
    
    /**
     * Returns one Criterion for the expression node, recursing into AND, OR and NOT; every branch
     * either assigns result or throws.
     */
    private static Criterion buildCriterion(Criteria criteria, Class<? extends BaseModel> entityClass, Expression expression, HashSet<String> aliases) {
        Criterion result = null;
        
        if (Expression.Type.AND.equals(expression.getType()) || Expression.Type.OR.equals(expression.getType())) {
            // Child criteria are collected into an array and passed to the varargs and/or
            // restriction, which nests them as a tree, so no explicit grouping is needed.
            Criterion[] expressions = new Criterion[expression.getOperands().size()];
            for (int i = 0; i < expression.getOperands().size(); i++) {
                expressions[i] = buildCriterion(criteria, entityClass, (Expression)expression.getOperands().get(i), aliases);
            }
            if (Expression.Type.AND.equals(expression.getType())) {
                result = Restrictions.and(expressions);
            } else {
                result = Restrictions.or(expressions);
            }
        } else if (Expression.Type.IN.equals(expression.getType())) {
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a field for the first operand.");
            }
            if (expression.getSecondOperand() == null) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a second operand.");
            }
            
            // The array goes straight to Restrictions.in once an empty array has been rejected.
            Object[] expressionObject = (Object[]) expression.getSecondOperand();
            if (expressionObject.length == 0) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation cannot operate on an empty list.");
            }
            
            String fieldPropertyName = getPropertyName(criteria, entityClass, (Field)expression.getFirstOperand(), aliases);
            result = Restrictions.in(fieldPropertyName, expressionObject);
        } else if (Expression.Type.NOT.equals(expression.getType())) {
            if (expression.getOperands().size() > 1) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation only allows one operand.");
            } else {
                // NOT reads its child through getFirstOperand, which must be an Expression.
                Criterion criterion = buildCriterion(criteria, entityClass, (Expression)expression.getFirstOperand(), aliases);
                result = Restrictions.not(criterion);
            }
        } else if (Expression.Type.GREATER_THAN.equals(expression.getType())) {
            // The four ordered comparisons are handled before the generic branch, and each needs a
            // Field on the left and a non-null value on the right; a null right side throws here
            // instead of becoming a null check.
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a field for the first operand.");
            }
            if (expression.getSecondOperand() == null) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a second operand.");
            }
            
            String fieldPropertyName = getPropertyName(criteria, entityClass, (Field)expression.getFirstOperand(), aliases);
            result = Restrictions.gt(fieldPropertyName, expression.getSecondOperand());
        } else if (Expression.Type.GREATER_THAN_OR_EQUAL_TO.equals(expression.getType())) {
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a field for the first operand.");
            }
            if (expression.getSecondOperand() == null) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a second operand.");
            }
            
            String fieldPropertyName = getPropertyName(criteria, entityClass, (Field)expression.getFirstOperand(), aliases);
            result = Restrictions.ge(fieldPropertyName, expression.getSecondOperand());
        } else if (Expression.Type.LESS_THAN.equals(expression.getType())) {
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a field for the first operand.");
            }
            if (expression.getSecondOperand() == null) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a second operand.");
            }
            
            String fieldPropertyName = getPropertyName(criteria, entityClass, (Field)expression.getFirstOperand(), aliases);
            result = Restrictions.lt(fieldPropertyName, expression.getSecondOperand());
        } else if (Expression.Type.LESS_THAN_OR_EQUAL_TO.equals(expression.getType())) {
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a field for the first operand.");
            }
            if (expression.getSecondOperand() == null) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" operation requires a second operand.");
            }
            
            String fieldPropertyName = getPropertyName(criteria, entityClass, (Field)expression.getFirstOperand(), aliases);
            result = Restrictions.le(fieldPropertyName, expression.getSecondOperand());
        } else if (PATTERN_OPERATIONS.contains(expression.getType())) {
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" "
                    + "operation requires a field for the first operand.");
            } else if (expression.getSecondOperand() == null) {
                throw new RuntimeException("The \""+expression.getType().toString()+"\" "
                    + "operation requires a non-null second operand.");
            }
            
            String fieldPropertyName = getPropertyName(criteria, entityClass, (Field)expression.getFirstOperand(), aliases);
            
            if (Expression.Type.LIKE == expression.getType()) {
                result = Restrictions.ilike(fieldPropertyName, expression.getSecondOperand().toString(), MatchMode.ANYWHERE);
            } else if (Expression.Type.STARTS_WITH == expression.getType()) {
                result = Restrictions.ilike(fieldPropertyName, expression.getSecondOperand().toString(), MatchMode.START);
            } else if (Expression.Type.ENDS_WITH == expression.getType()) {
                result = Restrictions.ilike(fieldPropertyName, expression.getSecondOperand().toString(), MatchMode.END);
            } else {
                throw new UnsupportedOperationException("Not implemented \""+expression.getType().toString()+"\".");
            }
        } else {
            // With fields on both sides, the *Property restrictions compare two columns instead of
            // a column and a value; both paths resolve through the shared alias set.
            if (expression.getFirstOperand() instanceof Field &&  expression.getSecondOperand() instanceof Field) {
                String firstProperty = getPropertyName(criteria, entityClass, (Field)expression.getFirstOperand(), aliases);
                String secondProperty = getPropertyName(criteria, entityClass, (Field)expression.getSecondOperand(), aliases);
                
                if (Expression.Type.EQUAL_TO == expression.getType()) {
                    result = Restrictions.eqProperty(firstProperty, secondProperty);
                } else if (Expression.Type.GREATER_THAN == expression.getType()) {
                    result = Restrictions.gtProperty(firstProperty, secondProperty);
                } else if (Expression.Type.GREATER_THAN_OR_EQUAL_TO == expression.getType()) {
                    result = Restrictions.geProperty(firstProperty, secondProperty);
                } else if (Expression.Type.LESS_THAN == expression.getType()) {
                    result = Restrictions.ltProperty(firstProperty, secondProperty);
                } else if (Expression.Type.LESS_THAN_OR_EQUAL_TO == expression.getType()) {
                    result = Restrictions.leProperty(firstProperty, secondProperty);
                } else if (Expression.Type.NOT_EQUAL_TO == expression.getType()) {
                    result = Restrictions.neProperty(firstProperty, secondProperty);
                } else {
                    throw new UnsupportedOperationException("Not implemented \""+expression.getType().toString()+"\".");
                }
            } else if (expression.getFirstOperand() instanceof Field) {
                String firstProperty = getPropertyName(criteria, entityClass, (Field)expression.getFirstOperand(), aliases);
                // Parse the possible KQL expressions
                if (Expression.Type.EQUAL_TO == expression.getType()) {
                    // A null value turns EQUAL_TO into isNull and NOT_EQUAL_TO into isNotNull,
                    // because an equality test against null matches no rows in SQL.
                    if (expression.getSecondOperand() == null) {
                        result = Restrictions.isNull(firstProperty);
                    } else {
                        result = Restrictions.eq(firstProperty, expression.getSecondOperand());
                    }
                } else if (Expression.Type.GREATER_THAN == expression.getType()) {
                    result = Restrictions.gt(firstProperty, expression.getSecondOperand());
                } else if (Expression.Type.GREATER_THAN_OR_EQUAL_TO == expression.getType()) {
                    result = Restrictions.ge(firstProperty, expression.getSecondOperand());
                } else if (Expression.Type.LESS_THAN == expression.getType()) {
                    result = Restrictions.lt(firstProperty, expression.getSecondOperand());
                } else if (Expression.Type.LESS_THAN_OR_EQUAL_TO == expression.getType()) {
                    result = Restrictions.le(firstProperty, expression.getSecondOperand());
                } else if (Expression.Type.NOT_EQUAL_TO == expression.getType()) {
                    if (expression.getSecondOperand() == null) {
                        result = Restrictions.isNotNull(firstProperty);
                    } else {
                        result = Restrictions.ne(firstProperty, expression.getSecondOperand());
                    }
                } else {
                    throw new UnsupportedOperationException("Not implemented \""+expression.getType().toString()+"\".");
                }
            } else if (expression.getSecondOperand() instanceof Field) {
                String secondProperty = getPropertyName(criteria, entityClass, (Field)expression.getSecondOperand(), aliases);
                // Parse the possible KQL expressions; the field is on the right side, so comparisons are flipped
                if (Expression.Type.EQUAL_TO == expression.getType()) {
                    // A null value on the left likewise becomes isNull or isNotNull on the field.
                    if (expression.getFirstOperand() == null) {
                        result = Restrictions.isNull(secondProperty);
                    } else {
                        result = Restrictions.eq(secondProperty, expression.getFirstOperand());
                    }
                } else if (Expression.Type.GREATER_THAN == expression.getType()) {
                    // "value > field" is the same test as "field < value", so a value of 10
                    // against field age builds lt(age, 10); the other ordered operators are
                    // mirrored in the same way.
                    result = Restrictions.lt(secondProperty, expression.getFirstOperand());
                } else if (Expression.Type.GREATER_THAN_OR_EQUAL_TO == expression.getType()) {
                    result = Restrictions.le(secondProperty, expression.getFirstOperand());
                } else if (Expression.Type.LESS_THAN == expression.getType()) {
                    result = Restrictions.gt(secondProperty, expression.getFirstOperand());
                } else if (Expression.Type.LESS_THAN_OR_EQUAL_TO == expression.getType()) {
                    result = Restrictions.ge(secondProperty, expression.getFirstOperand());
                } else if (Expression.Type.NOT_EQUAL_TO == expression.getType()) {
                    if (expression.getFirstOperand() == null) {
                        result = Restrictions.isNotNull(secondProperty);
                    } else {
                        result = Restrictions.ne(secondProperty, expression.getFirstOperand());
                    }
                } else {
                    throw new UnsupportedOperationException("Not implemented \""+expression.getType().toString()+"\".");
                }
            } else {
                // Thrown when neither operand is a Field.
                throw new RuntimeException("The \""+expression.getType().toString()+"\" requires that the first or second operand is a field.");
            }
        }
        
        return result;
    }
    
    /**
     * Resolves a field to the name Criteria should use and creates join aliases for dotted paths;
     * the field must be declared by entityClass itself, otherwise this throws.
     */
    private static String getPropertyName(Criteria criteria, Class<? extends BaseModel> entityClass, Field field, HashSet<String> aliases) {
        String propertyName = null;
        
        if (!entityClass.equals(field.getDeclaringClass())) {
            throw new RuntimeException("Unable to build a "+entityClass.getSimpleName()+" expression using the "+field.getDeclaringClass().getSimpleName()+" \""+field.getName()+"\" field.");
        } else {
            // split takes a regular expression, so the dot is escaped.
            List<String> propertyParts = Arrays.asList(field.getPropertyPath().split("\\."));
            
            if (propertyParts.size() == 1) {
                propertyName = field.getPropertyPath();
            } else {
                // For dotted paths the last two parts form the name, which is the last property
                // qualified by its parent's alias; "project.owner.name" yields "owner.name".
                propertyName = StringUtils.join(propertyParts.subList(propertyParts.size()-2, propertyParts.size()), ".");
                // Each part before the last gets an alias: the first is aliased to itself, and
                // later ones join from the previous part. Tracing "project.owner.name", i=0
                // creates alias project for "project" and i=1 creates alias owner for
                // "project.owner". The set is keyed by path and checked first, so no alias is
                // declared twice on one Criteria.
                for (int i=0; i < propertyParts.size()-1; i++) {
                    if (i==0) {
                        String alias = propertyParts.get(i);
                        if (!aliases.contains(alias)) {
                            criteria.createAlias(alias, alias);
                            aliases.add(alias);
                        }
                    } else {
                        String alias = propertyParts.get(i-1)+"."+propertyParts.get(i);
                        if (!aliases.contains(alias)) {
                            criteria.createAlias(alias, propertyParts.get(i));
                            aliases.add(alias);
                        }
                    }
                }
            }
        }
        
        return propertyName;
    }
    
}
