/*
 * Serves a JSON API for policy rules. process first checks console-level access, then sends each
 * request, by HTTP method and route, to a search, list-by-type, create, show, update or delete
 * handler. Each handler reads route and query parameters from the TaskActionRequest, works through
 * the PolicyRuleService and ApiV2SerializationService that process copies from that request into
 * fields, and renders the shared response map as JSON. Create and update take the category, source
 * and console lists out of the body before hydrating. They then resolve those lists separately,
 * depending on the rule type. process must run before any handler, because the handlers rely on
 * the service fields it sets.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Order;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.services.SourceRootService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Servlet controller for the policy rule routes, built on TaskBaseServlet, whose evaluateKsl and
 * getOriginatorInfo it uses.
 */
public class ApiV2PolicyRuleController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2PolicyRuleController.class);
    
    public static final String RESOURCE_ROUTE = "/policyRules";

    /**
     * Set from the request at the start of every process call; each handler reads it without a
     * null check.
     */
    private PolicyRuleService policyRuleService;
    private ApiV2SerializationService serializationService;

    /**
     * A LinkedHashMap keeps insertion order, so JSON keys appear in the order the handlers put
     * them, such as count, limit, offset, then policyRules for a search.
     */
    private final Map<String,Object> response = new LinkedHashMap();
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        this.policyRuleService = request.getPolicyRuleService();
        this.serializationService = request.getApiV2SerializationService();

        // Any non-empty list of denial reasons rejects the whole request, whatever the route. All
        // the reasons are joined with newlines into the ForbiddenException message.
        List<String> reasonsForDenial = evaluateKsl(Consoles.POLICY_RULES, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Each route is tested against the request's method and path in turn. A combination that
        // matches none of them ends in a NotFoundException that names the method and URI.
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            search(request);
            
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{TYPE}")) {
            listByType(request);

        } else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/{TYPE}")) {
            create(request);
            
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{TYPE}/{NAME}")) {
            delete(request);
            
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{TYPE}/{NAME}")) {
            show(request);
            
        } else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/{TYPE}/{ORIGINAL_NAME}")) {
            update(request);
            
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    private void create(TaskActionRequest request) throws AdapterException, AuthenticatorException,
        ParseException {
        
        // The route type is set first, but the type checks below read policyRule.getType() after
        // jsonHydrate, so they see whatever value the hydrate leaves.
        String type = request.getRouteParameter("TYPE");
        PolicyRule policyRule = new PolicyRule();
        policyRule.setType(type);
        
        // Escape the hydrate and allow for just updating consolePolicyRules
        // and category assignments for Category Access rules.
        Map<String,Object> content = request.getBodyJsonContent();
        // Removing these keys keeps them from reaching jsonHydrate. The casts are unchecked, so a
        // present value that is not a JSON array fails with a ClassCastException when it is cast
        // or iterated.
        List<String> consoles = (List<String>) content.remove("consolePolicyRules");
        List<String> categories = (List<String>)content.remove("categories");
        List<String> sources = (List<String>)content.remove("sources");
        
        policyRuleService.jsonHydrate(policyRule, content);
        
        // Category names are applied only to Category Access rules. The list is ignored for other
        // types and when the key is absent.
        if ("Category Access".equals(policyRule.getType()) && categories != null) {
            CategoryService categoryService = request.getCategoryService();
            
            // Keying by the stored name drops duplicates and sorts the result, and names that
            // retrieve cannot find are skipped silently. For example, ["b", "a", "b", "x"] with no
            // "x" category gives [a, b].
            Map<String,Category> categoryMap = new TreeMap<String,Category>();
        
            for (String name : categories) {
                Category category = categoryService.retrieve(name);
                if (category != null) {
                    categoryMap.put(category.getName(), category);
                }
            }
            policyRule.setCategories(new ArrayList<Category>(categoryMap.values()));
        }
        
        // Source names are applied only to API Access rules and resolve the same way as
        // categories: unknown names are skipped, duplicates collapse and the result is sorted by
        // name.
        if ("API Access".equals(policyRule.getType()) && sources != null) {
            SourceRootService sourceRootService = request.getSourceRootService();
            
            Map<String,SourceRoot> sourceRootMap = new TreeMap<String,SourceRoot>();
        
            for (String name : sources) {
                SourceRoot sourceRoot = sourceRootService.retrieve(name);
                if (sourceRoot != null) {
                    sourceRootMap.put(sourceRoot.getName(), sourceRoot);
                }
            }
            policyRule.setSourceRoots(new ArrayList<SourceRoot>(sourceRootMap.values()));
        }
        
        // Console associations are built and saved only after this create call returns, so an
        // exception here leaves none of them saved.
        this.policyRuleService.create(policyRule);
        
        // Each listed console name becomes one ConsolePolicyRule that points at the newly created
        // rule. They are only built for Console Access rules.
        if ("Console Access".equals(policyRule.getType()) && consoles != null) {
            List<ConsolePolicyRule> consolePolicyRulesToSave = consoles.stream()
                .map(consoleName -> {
                    ConsolePolicyRule cpr = new ConsolePolicyRule();
                    cpr.setConsoleName(consoleName);
                    cpr.setPolicyRule(policyRule);
                    return cpr;
                }).collect(Collectors.toList());

            policyRuleService.saveConsolePolicyRules(consolePolicyRulesToSave);   
        }
        
        // Type and name are read back from the hydrated rule, so the log and the message show the
        // values that were stored, not the raw route parameter.
        LOGGER.info("{API v2} Created policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType","success");
        response.put("message","Created policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\".");
        request.renderJson(200, response);
    }
    
    private void delete(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        
        String type = request.getRouteParameter("TYPE");
        String name = request.getRouteParameter("NAME");
        
        // The rule is looked up by the route's type and name together. A miss becomes a
        // ResourceNotFoundException before any delete is attempted.
        PolicyRule policyRule = policyRuleService.retrieve(type,name);
        if (policyRule == null) {
            throw new ResourceNotFoundException("Unable to retrieve the policy rule with type \"" + type + "\" and name \"" + name + "\"");
        }

        // Only the rule object is passed to the service; this handler makes no separate calls for
        // its console, category or source associations.
        this.policyRuleService.delete(policyRule);
        
        LOGGER.info("{API v2} Deleted policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType","success");
        response.put("message","Deleted policyRule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\".");
        request.renderJson(200, response);
    }

    private void search(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException {

        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving policy rules{}", getOriginatorInfo(request));
        
        // Determine the limit and offset for the search
        Integer limit = 100;
        // The offset stays 0 in the response when the parameter is absent, and in that case no
        // offset clause is added to the query.
        Integer offset = 0;
        
        // Build up the kqlClauses list so that they can be included in the search 
        List<Clause> kqlClauses = new ArrayList<Clause>();
        
        // Build up the list of filterExpressions
        List<Expression> searchExpressions = new ArrayList<Expression>();

        // Filter the list by type if passed in
        if (request.getParameter("type") != null) {
            // Type filters by exact equality.
            searchExpressions.add(PolicyRule.TYPE
                .equalTo(request.getParameter("type")));
        }
        
        // Filter the list by name if passed in
        if (request.getParameter("name") != null) {
            // Name filters by prefix, so name=abc matches "abc" and "abcdef".
            searchExpressions.add(PolicyRule.NAME
                .startsWith(request.getParameter("name")));
        }
 
        // Add the filterExpression to the kqlClause
        if (!searchExpressions.isEmpty()) {
            // Both filters are combined in one AND clause, so passing type and name returns only
            // rules that meet both.
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }
        
        //Add the limit to the kqlClause
        if (request.getParameter("limit") != null) 
        {
            try {
                // Only a string that does not parse as an int raises BadRequestException here; any
                // parsed value, zero included, goes into the limit clause as it is.
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
        }
        //Always including a limit, either uses what is passed in as the limit
        //or the default of 100
        kqlClauses.add(Clause.limit(limit));
        
        //Add the offset to the kqlClause
        if (request.getParameter("offset") != null) 
        {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            // The offset clause is added only inside this branch, unlike the limit, which is
            // always sent.
            kqlClauses.add(Clause.offset(offset));
        }
        
        //Add the order to the kqlClause
        //orderBy is a comma-separated list of field names
        //direction is a single value of either ASC or DESC
        Order order = new Order(PolicyRule.DEFAULT_SORT_ORDER);
        
        if (request.getParameter("orderBy") != null) {
            // For example, orderBy="name, type" splits into ["name", " type"]. Each part is
            // trimmed before the field lookup.
            String[] orderByFieldNames =  request.getParameter("orderBy").split(",");
            if (orderByFieldNames.length > 0) {
                /*
                Adding them to the order in reverse order so that the
                first field listed is the primary sort field, the 
                second field listed is the secondary sort field, etc...
                */
                for (int i = orderByFieldNames.length-1; i >= 0; i--) {
                    // Walking backwards and prepending puts the first listed field in front. For
                    // "name,type", type is prepended first and name second, giving name, type,
                    // then the default sort order.
                    String orderByFieldName = orderByFieldNames[i].trim();
                    Field field = BaseModel.getField(PolicyRule.class, orderByFieldName);
                    // An unknown field name is logged and skipped rather than rejected, so the
                    // remaining fields still sort.
                    if (field == null) {
                        LOGGER.warn("Unknown {} field: {}", PolicyRule.class.getSimpleName(), orderByFieldName);
                    } else {
                        // A single direction applies to every listed field. Only "desc", in any
                        // case, sorts descending; a missing or other value sorts ascending.
                        String direction = request.getParameter("direction");
                        order.prepend("desc".equalsIgnoreCase(direction) ? field.descending : field.ascending);
                    }
                }
            }
        }
        // The order clause is always sent. Without orderBy it holds only
        // PolicyRule.DEFAULT_SORT_ORDER.
        kqlClauses.add(order);

        long queryStart = System.currentTimeMillis();
        
        RecordList<PolicyRule> policyRules = policyRuleService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved policy rules ({}ms)", queryElapsed);
             
        // count is taken from the RecordList the service returned. limit and offset echo the
        // values this method used.
        response.put("count",policyRules.count());
        response.put("limit",limit);
        response.put("offset",offset);
        // The raw include parameter goes to the serializer, which decides what extra data to
        // embed. A missing parameter is passed as null.
        response.put("policyRules",serializationService.toJsonObject(policyRules, request.getParameter("include")));
        
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized policy rules ({}ms)", elapsed);
        
        request.renderJson(200, response);
    }
    
    private void listByType(TaskActionRequest request) throws AdapterException {
        
        String type = request.getRouteParameter("TYPE");        
        // The search is by type alone, with no limit, offset or ordering clauses. That is why the
        // response reports a null limit and an offset of 0.
        RecordList<PolicyRule> policyRules = this.policyRuleService.search(type);
        
        response.put("count", policyRules.count());
        response.put("limit", null);
        response.put("offset", 0);
        response.put("policyRules", 
            this.serializationService.toJsonObject(policyRules, request.getParameter("include")));

        request.renderJson(200, response);
    }

    private void show(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        
        String type = request.getRouteParameter("TYPE");
        String name = request.getRouteParameter("NAME");
        
        // Same type-and-name lookup as delete; a miss becomes a ResourceNotFoundException.
        PolicyRule policyRule = policyRuleService.retrieve(type,name);
        if (policyRule == null) {
            throw new ResourceNotFoundException("Unable to retrieve the policy rule with type \"" + type + "\" and name \"" + name + "\"");
        }
        
        LOGGER.info("{API v2} Listing policy rules" + getOriginatorInfo(request));
        
        // The serialized rule's keys are merged into the top level of the response instead of
        // being nested under a key.
        response.putAll(serializationService.toJsonObject(policyRule, request.getParameter("include")));        
        request.renderJson(200, response);
    }

    private void update(TaskActionRequest request) throws AdapterException, AuthenticatorException,
        ResourceNotFoundException, ParseException {
        
        String type = request.getRouteParameter("TYPE");
        String originalName = request.getRouteParameter("ORIGINAL_NAME");
        // The rule is found by the name in the route. The body may set a new name through
        // jsonHydrate, which is why originalName is kept and passed to update at the end.
        PolicyRule policyRule = policyRuleService.retrieve(type,originalName);
        
        if (policyRule == null) {
            throw new ResourceNotFoundException("Unable to retrieve the policy rule with type \"" + type + "\" and name \"" + originalName + "\"");
        }

        // Escape the hydrate and allow for just updating category assignments
        // for Category Access rules.
        Map<String, Object> content = request.getBodyJsonContent();
        // Same extraction as in create, so these lists bypass jsonHydrate.
        List<String> categories = (List<String>)content.remove("categories");
        List<String> consoles = (List<String>)content.remove("consolePolicyRules");
        List<String> sources = (List<String>)content.remove("sources");
        
        policyRuleService.jsonHydrate(policyRule, content);
        
        // Categories resolve as in create. When the key is present, the rule's category list is
        // replaced wholesale, so an empty list clears it.
        if ("Category Access".equals(policyRule.getType()) && categories != null) {
            CategoryService categoryService = request.getCategoryService();
            
            Map<String,Category> categoryMap = new TreeMap<String,Category>();
            
            // Find the categories and put them in a map.
            for (String name : categories) {
                Category category = categoryService.retrieve(name);
                if (category != null) {
                    categoryMap.put(category.getName(), category);
                }
            }
            
            // Assign the categories to the rule.
            policyRule.setCategories(new ArrayList<Category>(categoryMap.values()));
        }
            
        if ("API Access".equals(policyRule.getType()) && sources != null) {
            SourceRootService sourceRootService = request.getSourceRootService();
            
            Map<String,SourceRoot> sourceRootMap = new TreeMap<String,SourceRoot>();
        
            for (String name : sources) {
                SourceRoot sourceRoot = sourceRootService.retrieve(name);
                if (sourceRoot != null) {
                    sourceRootMap.put(sourceRoot.getName(), sourceRoot);
                }
            }
            policyRule.setSourceRoots(new ArrayList<SourceRoot>(sourceRootMap.values()));
        }
            
        if ("Console Access".equals(policyRule.getType()) && consoles != null) {
            // Existing associations are keyed by console name so they can be compared with the
            // requested names in both directions.
            Map<String, ConsolePolicyRule> associatedConsolePolicyRuleMap = new TreeMap<>();

            // find existing ConsolePolicyRules for this policy rule
            policyRuleService.searchConsolePolicyRules(originalName).stream()
                .forEach((consolePolicyRule) -> {
                    // Existing rows are looked up by the original name, which is still the stored
                    // name at this point because the service update runs only at the end.
                    associatedConsolePolicyRuleMap.put(consolePolicyRule.getConsoleName(), consolePolicyRule);
                });      

             // Eliminate whatever consoles are already associated
            List<ConsolePolicyRule> consolePolicyRulesToSave = consoles.stream()
                .filter(consoleName -> !associatedConsolePolicyRuleMap.keySet().contains(consoleName))
                .map(consoleName -> {
                ConsolePolicyRule cpr = new ConsolePolicyRule();
                cpr.setConsoleName(consoleName);
                cpr.setPolicyRule(policyRule);
                return cpr;
            }).collect(Collectors.toList());

            // Save the new Console Policy Rules for this Policy Rule
            policyRuleService.saveConsolePolicyRules(consolePolicyRulesToSave); 
            
            // Remove unlisted Console Policy Rules
            for (Map.Entry<String, ConsolePolicyRule> entry : associatedConsolePolicyRuleMap.entrySet()) {
                String consoleName = entry.getKey();

                // If the console name in the associatedConsolePolicyRules list is not found in the list 
                // of passed in consoles then delete this policy rule association
                if (!consoles.contains(consoleName)) {
                    policyRuleService.deleteConsolePolicyRule(entry.getValue());
                }
            }
        }

        // The rule is updated after its console rows have been added and removed. The original
        // name is passed along with the hydrated rule.
        this.policyRuleService.update(policyRule, originalName);
                        
        LOGGER.info("{API v2} Updated policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType","success");
        response.put("message","Updated policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\".");
        request.renderJson(200, response);
    }
}
