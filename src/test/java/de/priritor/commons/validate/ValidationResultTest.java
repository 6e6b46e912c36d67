/*
 * Checks ValidationResult, a tree of results whose children sit under string keys or int indices
 * and which holds errors and warnings. Validity is worked out over the whole subtree when it is
 * asked for, so an error added to a deep child after it was attached still makes the root invalid.
 * Warnings never affect validity. The Jackson form shows children, errors, warnings and the valid
 * flag at each level.
 */
package de.priritor.commons.validate;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidationResultTest {

    @Test
    void anErrorDeepInTheTreeMakesTheWholeResultInvalidWarningsDoNot() {
        ValidationResult result = ValidationResult.create();
        ValidationResult idps = ValidationResult.create();
        result.add("idps", idps);
        ValidationResult certificates = ValidationResult.create();
        idps.add(0, certificates);
        // A warning carrying a link; at this point the tree holds no error, so the root is still
        // valid.
        result.add("name", null, ValidationMessage.create("short", "https://docs"));
        assertTrue(result.isValid());

        // filled after it was attached
        certificates.add(1, "Reading certificate failed");

        assertFalse(result.isValid());
        // Int indices appear as string keys "0" and "1", every ancestor of the error reports valid
        // false, and the sibling "name" that has only a warning stays valid true.
        assertEquals("{\"children\":{\"idps\":{\"children\":{\"0\":{\"children\":{\"1\":{\"errors\":[{\"message\":\"Reading certificate failed\"}],"
                + "\"valid\":false}},\"valid\":false}},\"valid\":false},\"name\":{\"warnings\":[{\"message\":\"short\",\"link\":\"https://docs\"}],"
                + "\"valid\":true}},\"valid\":false}", JSONUtil.asJson(result));
    }
}
