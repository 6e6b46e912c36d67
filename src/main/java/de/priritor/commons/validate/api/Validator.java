package de.priritor.commons.validate.api;

/**
 * Validates an object of type T in a context of type C.
 */
public interface Validator<T, C> {

    ValidationResult validate(T object, C context);
}
