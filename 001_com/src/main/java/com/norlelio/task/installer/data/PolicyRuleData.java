/*
 * Seeds five policy rules: two for API access, two for console access and one system default.
 * buildRecords joins the three groups in that order, and process saves each rule unless one with
 * the same type and name is already stored. ConsolePolicyRuleData looks up the console access
 * rules by name, so those names act as keys.
 */
package com.norlelio.task.installer.data;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.installer.InstallerDataInterface;
import com.norlelio.task.models.PolicyRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyRuleData implements InstallerDataInterface {
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
    
    @Override
    public void process(TaskAdapter adapter, StringEncrypter stringEncrypter, boolean trialDb) {
        
        for (PolicyRule policyRule : buildRecords(trialDb)) {
            logger.debug("Data migrations processing the " + policyRule.getType() + " \"" + policyRule.getName() + "\" policy rule.");
            
            try {
                // Matching on type as well as name lets the API access rule and the system default
                // rule both be called Allow All without one hiding the other.
                PolicyRule existingPolicyRule = adapter.retrievePolicyRule(Clause.and(
                    PolicyRule.TYPE.equalTo(policyRule.getType()),
                    PolicyRule.NAME.equalTo(policyRule.getName())));
                
                if (existingPolicyRule == null) {
                    adapter.savePolicyRule(policyRule);
                    logger.info("Automatically created the " + policyRule.getType() + " \"" + policyRule.getName() + "\" policy rule during data migrations.");
                } else {
                    logger.debug("Skipped creating the " + policyRule.getType() + " \"" + policyRule.getName() + "\" policy rule during data migrations because it already exists.");
                }
            } catch (AdapterException e) {
                String message = "Failed to process the \"" + policyRule.getName() + "\" policy rule during data migrations.";
                logger.error(message, e);
            }
        }
        
    }
    
    private List<PolicyRule> buildRecords(boolean trialDb) {
        List<PolicyRule> results = new ArrayList<PolicyRule>();
        
        // The order of these calls sets the save order, and a failure on one rule is logged
        // without stopping the rest.
        results.addAll(buildApiPolicyRules(trialDb));
        results.addAll(buildConsolePolicyRules(trialDb));
        results.addAll(buildSystemDefaultPolicyRules(trialDb));
        
        return results;
    }
    
    private List<PolicyRule> buildApiPolicyRules(boolean trialDb) {
        List<PolicyRule> results = new ArrayList<PolicyRule>();
        
        PolicyRule localhostOnly = new PolicyRule();
        localhostOnly.setMessage("Access is allowed only from localhost.");
        localhostOnly.setName("Localhost Only");
        localhostOnly.setRule("['127.0.0.1'].include?(@request.get_remote_addr() == '127.0.0.1' && !@request.get_header('x-forwarded-for').nil? ?\n  @request.get_header('x-forwarded-for').split(',').last.to_s.strip :\n  @request.get_remote_addr())");
        localhostOnly.setType("API Access");
        results.add(localhostOnly);
        
        PolicyRule allowAll = new PolicyRule();
        allowAll.setMessage("Unrestricted access");
        allowAll.setName("Allow All");
        // A rule that is literally true grants every request.
        allowAll.setRule("true");
        allowAll.setType("API Access");
        results.add(allowAll);
        
        return results;
    }
    
    private List<PolicyRule> buildConsolePolicyRules(boolean trialDb) {
        List<PolicyRule> results = new ArrayList<PolicyRule>();
        
        PolicyRule policyRule = new PolicyRule();
        policyRule.setMessage("Must be a member of the Administrators group.");
        policyRule.setName("Member of Administrators");
        // The quoted group name must match the group name GroupData creates.
        policyRule.setRule("@identity.is_member_of('Administrators')");
        policyRule.setType("Console Access");
        results.add(policyRule);
        
        policyRule = new PolicyRule();
        policyRule.setMessage("Must be a member of the Administrators group or Managers group.");
        policyRule.setName("Member of Administrators or Managers");
        policyRule.setRule("@identity.is_member_of('Administrators') || @identity.is_member_of('Managers')");
        policyRule.setType("Console Access");
        results.add(policyRule);
        
        return results;
    }
    
    private List<PolicyRule> buildSystemDefaultPolicyRules(boolean trialDb) {
        List<PolicyRule> results = new ArrayList<PolicyRule>();
        
        PolicyRule systemDefault = new PolicyRule();
        // Message and rule both come from the PolicyRule.SystemDefault maps under the key Allow
        // All, so the stored text follows whatever those maps hold.
        systemDefault.setMessage(PolicyRule.SystemDefault.MESSAGES.get("Allow All"));
        systemDefault.setName("Allow All");
        systemDefault.setRule(PolicyRule.SystemDefault.RULES.get("Allow All"));
        systemDefault.setType("System Default");
        results.add(systemDefault);
        
        return results;
    }
    
}
