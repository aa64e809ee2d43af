/*
 * Validates a Tree in two stages. First, the platform item type and id must be set together or not
 * at all. Second, a global or local routine whose status is a known Status value must have a
 * usable definition id and unique subtree parameter and result names. Each failed rule adds its
 * own message and checking continues, so one call can report several problems; a non-Tree
 * argument, null included, throws IllegalArgumentException.
 */
package com.norlelio.task.models.constraints;

import com.norlelio.task.models.Tree;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ValidTreeValidator implements ConstraintValidator<ValidTree, Object> {

    //Class Variables
    private static final Logger logger = LogManager.getLogger(ValidTree.class);

    //Lifecycle Methods
    @Override
    public void initialize(ValidTree treeAnnotation) {}

    /**
     * A method that returns a boolean flag that is interpreted
     * by the Bean validator to determine if a Tree object is valid
     * or not.
     * @param object the Tree object to be validated
     * @param constraintValidatorContext the Validation context
     * @return boolean
     */
    public boolean isValid(Object object, ConstraintValidatorContext constraintValidatorContext) {
        // Starts true and is only ever set to false, so the result is false if any single rule
        // below failed.
        boolean valid = true;

        if (!(object instanceof Tree)) {
            throw new IllegalArgumentException(
                "@ValidTree can only be applied to a Tree model"
            );
        } else {
            //cast the object to access the inner methods
            Tree treeObject = (Tree)object;

            // For example, type "x" with a null id trips the first check below, a null type with
            // id "y" trips the second, and both null or both set passes.
            String platformType = treeObject.getPlatformItemType();
            String platformId = treeObject.getPlatformItemId();

            // Verify the platformId and platformItemType set properly
            if (platformType != null && platformId == null) {
                valid = false;
                // Replaces the generic annotation message with the specific one built next; this
                // runs only on failure, so valid trees add nothing.
                constraintValidatorContext.disableDefaultConstraintViolation();
                constraintValidatorContext.buildConstraintViolationWithTemplate(
                    String.format(
                        "%s cannot be null when %s is provided",
                        Tree.PLATFORM_ITEM_ID.getName(),
                        Tree.PLATFORM_ITEM_TYPE.getName()
                    )
                ).addConstraintViolation();
            }
            if (platformType == null && platformId != null) {
                valid = false;
                constraintValidatorContext.disableDefaultConstraintViolation();
                constraintValidatorContext.buildConstraintViolationWithTemplate(
                    String.format(
                        "%s cannot be null when %s is provided",
                        Tree.PLATFORM_ITEM_TYPE.getName(),
                        Tree.PLATFORM_ITEM_ID.getName()
                    )
                ).addConstraintViolation();
            }

            // If this is a routine, we want to check the subtree inputs and outputs
            if (
                (treeObject.isGlobalRoutine() || treeObject.isLocalRoutine()) &&
                Tree.Status.getValues().contains(treeObject.getStatus())
            ) {
                // Verify the Routine Reference
                if (StringUtils.isBlank(treeObject.getDefinitionId())) {
                    // Reached only for global or local routines whose status appears in
                    // Tree.Status.getValues(); other trees skip every check from here on. A null,
                    // empty or whitespace-only id fails here and skips the literal check below.
                    valid = false;
                    constraintValidatorContext.disableDefaultConstraintViolation();
                    constraintValidatorContext.buildConstraintViolationWithTemplate(
                        String.format("%s cannot be empty", Tree.DEFINITION_ID.getName())
                    ).addConstraintViolation();
                }
                // Verify if it's the routine definition_id, not a reference
                else if (StringUtils.equals(treeObject.getDefinitionId(), "routine_")) {
                    // Only the exact string "routine_" is rejected; any other non-blank value,
                    // including one that merely starts with "routine_", passes.
                    valid = false;
                    constraintValidatorContext.disableDefaultConstraintViolation();
                    constraintValidatorContext.buildConstraintViolationWithTemplate(
                        String.format("%s cannot be routine_", Tree.DEFINITION_ID.getName())
                    ).addConstraintViolation();
                }

                //Check the subtree parameters
                List<String> subtreeInputNames = new ArrayList<>();
                for (Tree.SubtreeParameter subtreeInput : treeObject.getSubtreeParameters()) {
                    // With names a, b, a, a, the second and third "a" each add a violation, giving
                    // two messages for the same name.
                    if (subtreeInputNames.contains(subtreeInput.getName())) {
                        valid = false;
                        constraintValidatorContext.disableDefaultConstraintViolation();
                        constraintValidatorContext.buildConstraintViolationWithTemplate(
                            String.format(
                                "Input name \"%s\" must be unique.",
                                subtreeInput.getName()
                            )
                        ).addConstraintViolation();
                    } else {
                        // Only first occurrences are recorded; a null name is stored like any
                        // other, so a second null counts as a duplicate.
                        subtreeInputNames.add(subtreeInput.getName());
                    }
                }
                // Check the subtree results
                List<String> subtreeOutputNames = new ArrayList<>();
                for (Tree.SubtreeResult subtreeOutput : treeObject.getSubtreeResults()) {
                    // Results are tracked in their own list, so a parameter and a result may share
                    // a name without a violation.
                    if (subtreeOutputNames.contains(subtreeOutput.getName())) {
                        valid = false;
                        constraintValidatorContext.disableDefaultConstraintViolation();
                        constraintValidatorContext.buildConstraintViolationWithTemplate(
                            String.format(
                                "Output name \"%s\" must be unique",
                                subtreeOutput.getName()
                            )
                        ).addConstraintViolation();
                    } else {
                        subtreeOutputNames.add(subtreeOutput.getName());
                    }
                }
            }
        }
        return valid;
    }
}
