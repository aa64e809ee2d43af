package com.norlelio.task.api.v1;

import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.web.TaskActionRequest;

import java.util.List;

/**
 * Base for each v1 endpoint. The servlet calls getPolicyRules and then execute on the same
 * instance, and uses a fresh instance for each request.
 */
public abstract class RestApiV1WebMethod {
    
    /**
     * abstract getPolicyRules
     * This method returns a list of policy rules that should be evaluated when
     * authorizing a request.
     * 
     * @throws AdapterException
     * @throws BadRequestException 
     */
    public abstract List<PolicyRule> getPolicyRules(TaskAdapter systemAdapter, 
        TaskActionRequest request) throws AdapterException, BadRequestException;
    
    /**
     * abstract execute
     * This method is executed when servicing a request.
     * 
     * @throws AdapterException
     * @throws BadRequestException
     * @throws NotFoundException 
     */
    public abstract RestApiResponse execute(TaskAdapter adapter, 
        TaskActionRequest request) throws AdapterException, BadRequestException, NotFoundException;
    
    /**
     * concrete getOriginatorInfo
     * This method returns a formatted string that contains information about
     * the originator of the request.  The formatted string leads with a space
     * and looks like this: " by $value from $value".  The " by $value" part is
     * omitted for integrated identities.
     */
    protected static String getOriginatorInfo(TaskAdapter adapter, TaskActionRequest request) {
        // Starting empty makes every result begin with a space, so it can be appended straight
        // after other log text.
        String originator = "";
        
        // Integrated identities are left out of the " by" part, leaving only " from " and the
        // remote address.
        if (!(adapter.getIdentity() instanceof IntegratedIdentity)) {
            originator = originator.concat(" by "+ adapter.getIdentity().getId());
        }
        
        originator = originator.concat(" from " + request.getRemoteAddress());
        
        return originator;
    }
    
}
