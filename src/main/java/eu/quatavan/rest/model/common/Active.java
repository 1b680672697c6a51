/*
 * Enabled/disabled flag that each Status constant is mapped onto.
 */
package eu.quatavan.rest.model.common;

public enum Active {
    ENABLED,
    DISABLED;
}
