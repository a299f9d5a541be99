/*
 * Three possible outcomes of a permission lookup: granted, denied, or not found.
 */
package anthonycr.grant;

enum Permissions {
    GRANTED,
    DENIED,
    NOT_FOUND;
}
