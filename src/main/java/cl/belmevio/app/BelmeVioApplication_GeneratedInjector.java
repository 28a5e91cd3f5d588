/*
 * Declares the single method through which SingletonC, which implements it, injects a
 * BelmeVioApplication instance.
 */
package cl.belmevio.app;

public interface BelmeVioApplication_GeneratedInjector {
  void injectBelmeVioApplication(BelmeVioApplication belmeVioApplication);
}
