package com.norlelio.task.models.constraints;

import com.google.common.base.Joiner;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.task.models.Trigger;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Valid when results are blank, or when they are XML whose root is <results> and whose child
 * elements are all <result> elements with a name attribute.
 */
public class ValidTriggerValidator implements ConstraintValidator<ValidTrigger, Object> {

    //Class Variables
    private static final Logger logger = LogManager.getLogger(ValidTriggerValidator.class);

    //Lifecycle Methods
    @Override
    public void initialize(ValidTrigger triggerAnnotation) {}

    /**
     * A method that returns a boolean flag that is interpreted
     * by the Bean validator to determine if a Trigger object is valid
     * or not. Validates that the results XML is correctly formed
     * @param object the Trigger object to be validated
     * @param context the Validation context
     * @return boolean
     */
    public boolean isValid(Object object, ConstraintValidatorContext context) {
        boolean valid = true;

        if (!(object instanceof Trigger)) {
            throw new IllegalArgumentException(
                "@ValidTrigger can only be applied to a Trigger model"
            );
        }
        //cast the object to access the inner methods
        Trigger trigger = (Trigger)object;

        // Null, empty or whitespace-only results skip parsing and count as valid.
        if (!StringUtils.isBlank(trigger.getResults())) {
            try {
                // Parse the XML tree
                Document document = XmlUtils.buildDocument(trigger.getResults());
                Element element = document.getDocumentElement();
                // The root name must be exactly "results". Only direct children are examined;
                // anything nested inside a result is not checked.
                if ("results".equals(element.getNodeName())) {
                    // Check all child nodes for correct name and name attribute
                    for (int i=0; i<element.getChildNodes().getLength(); i++) {
                        Node node = element.getChildNodes().item(i);
                        // Because of whitespace in the XML, we check for element nodes
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            if (
                                !"result".equals(((Element)node).getNodeName()) ||
                                !((Element)node).hasAttribute("name")
                            ) {
                                valid = false;
                                // To prevent multiple failures
                                break;
                            }
                        }
                    }
                } else {
                    valid = false;
                }
            } catch (Exception e) {
                // Because the XML is often multiline, we want to prepend 4 spaces to each line
                String indentedResults = Joiner.on("\n    ").join(trigger.getResults()
                    .split("\n"));
                // The joiner indents only the lines after the first; the first line's indent comes
                // from the message prefix. For "a\nb" the log shows "\n    a\n    b".
                logger.warn(
                    "Unable to parse trigger results: \n    " + indentedResults,
                    e
                );
                // Any failure while building the document is logged and reported as invalid, never
                // rethrown.
                valid = false;
            }
        }

        // One generic message covers every failure, so a parse error, a wrong root and a bad child
        // all read the same.
        if (!valid) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(
                String.format(
                    "%s must be valid results xml",
                    Trigger.RESULTS.getName()
                )
            ).addConstraintViolation();
        }

        return valid;
    }
}
