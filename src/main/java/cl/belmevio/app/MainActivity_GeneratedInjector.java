/*
 * Declares the single method through which ActivityC, which implements it, injects a MainActivity
 * instance.
 */
package cl.belmevio.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
