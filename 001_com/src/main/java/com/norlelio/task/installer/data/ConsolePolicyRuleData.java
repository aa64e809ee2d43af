/*
 * Links each console to the console access policy rule that guards it. buildRecords first looks up
 * two policy rules by name, so those rules must already be stored. It then pairs eleven consoles
 * with the administrators rule and seven with the administrators-or-managers rule, giving eighteen
 * records. process saves each pair unless one with the same console name and policy rule id is
 * already stored.
 */
package com.norlelio.task.installer.data;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.installer.InstallerDataInterface;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.PolicyRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsolePolicyRuleData implements InstallerDataInterface {
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
    
    @Override
    public void process(TaskAdapter adapter, StringEncrypter stringEncrypter, boolean trialDb) {
        
        // Stays null when building fails, and the check below uses that to skip saving entirely.
        List<ConsolePolicyRule> consolePolicyRules = null;
        
        try {
            consolePolicyRules = buildRecords(adapter, trialDb);
        } catch (AdapterException ae) {
            logger.error("Failed to build the console policy rules during data migrations.", ae);
        }
        
        if (consolePolicyRules != null) {
            for (ConsolePolicyRule consolePolicyRule : consolePolicyRules) {
                logger.debug("Data migrations processing the \"" + consolePolicyRule.getConsoleName() + "\" console policy rule.");
                
                try {
                    // The duplicate key is console name plus policy rule id, so the same console
                    // tied to a different rule counts as new and is saved alongside the existing
                    // one.
                    ConsolePolicyRule existingConsolePolicyRule = adapter.retrieveConsolePolicyRule(Clause.and(
                        ConsolePolicyRule.CONSOLE_NAME.equalTo(consolePolicyRule.getConsoleName()),
                        ConsolePolicyRule.POLICY_RULE_ID.equalTo(consolePolicyRule.getPolicyRule().getId())));
                
                    if (existingConsolePolicyRule == null) {
                        adapter.saveConsolePolicyRule(consolePolicyRule);
                        logger.info("Automatically created the \"" + consolePolicyRule.getConsoleName() + "\" console policy rule during data migrations.");
                    } else {
                        logger.debug("Skipped creating the \"" + consolePolicyRule.getConsoleName() + "\" console policy rule during data migrations because it already exists.");
                    }
                } catch (AdapterException e) {
                    String message = "Failed to process the \"" + consolePolicyRule.getConsoleName() + "\" console policy rule during data migrations.";
                    logger.error(message, e);
                }
            }
        }
        
    }
    
    /**
     * Throws on the first failed lookup instead of returning a partial list.
     */
    private List<ConsolePolicyRule> buildRecords(TaskAdapter adapter, boolean trialDb) throws AdapterException {
        List<ConsolePolicyRule> results = new ArrayList<ConsolePolicyRule>();
        
        // Both lookups match exact names that must agree with the names PolicyRuleData gives its
        // console access rules; every record built below shares the two retrieved objects.
        PolicyRule memberOfAdministrators = adapter.retrievePolicyRule(PolicyRule.NAME.equalTo("Member of Administrators"));
        PolicyRule memberOfAdminsOrManagers = adapter.retrievePolicyRule(PolicyRule.NAME.equalTo("Member of Administrators or Managers"));
        // Console names alone drive the records, so adding a name to one of these lists adds one
        // record tied to that list's rule.
        List<String> administratorOnlyConsoles = new ArrayList();
        List<String> administratorOrManagerOnlyConsoles = new ArrayList();
        
        administratorOnlyConsoles.add("Access Keys");
        administratorOnlyConsoles.add("Categories");
        administratorOnlyConsoles.add("Console Access");
        administratorOnlyConsoles.add("Engine");
        administratorOnlyConsoles.add("Groups");
        administratorOnlyConsoles.add("Handlers");
        administratorOnlyConsoles.add("Policy Rules");
        administratorOnlyConsoles.add("Setup");
        administratorOnlyConsoles.add("Sources");
        administratorOnlyConsoles.add("System Errors");
        administratorOnlyConsoles.add("Users");
        
        // These consoles get the broader rule, whose stored expression accepts members of either
        // group.
        administratorOrManagerOnlyConsoles.add("Environment");
        administratorOrManagerOnlyConsoles.add("Errors");
        administratorOrManagerOnlyConsoles.add("Logs");
        administratorOrManagerOnlyConsoles.add("Routines");
        administratorOrManagerOnlyConsoles.add("Runs");
        administratorOrManagerOnlyConsoles.add("Staged");
        administratorOrManagerOnlyConsoles.add("Trees");
        
        ConsolePolicyRule consolePolicyRule = null;
        
        for (String consoleName : administratorOnlyConsoles) {
            // A new object per console keeps each record separate even though the variable is
            // reused.
            consolePolicyRule = new ConsolePolicyRule();
            consolePolicyRule.setConsoleName(consoleName);
            consolePolicyRule.setPolicyRule(memberOfAdministrators);
            results.add(consolePolicyRule);
        }
        
        for (String consoleName : administratorOrManagerOnlyConsoles) {
            consolePolicyRule = new ConsolePolicyRule();
            consolePolicyRule.setConsoleName(consoleName);
            consolePolicyRule.setPolicyRule(memberOfAdminsOrManagers);
            results.add(consolePolicyRule);
        }
        
        return results;
    }
    
}
