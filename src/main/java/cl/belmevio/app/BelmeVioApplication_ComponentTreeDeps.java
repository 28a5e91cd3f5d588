/*
 * Declares an empty final class with no fields, methods or state.
 */
package cl.belmevio.app;

public final class BelmeVioApplication_ComponentTreeDeps {
}
