/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package eu.pelnerix.smartcell.utils;

public class PermissionHandler {
}
