/*
 * Supplies RedBusRepositoryImpl objects through Dagger's Factory interface: get() resolves the
 * stored Context and DispatcherProvider Providers and passes both to newInstance, which invokes
 * the repository constructor.
 */
package cl.belmevio.routing.data.repository;

import android.content.Context;

import cl.belmevio.core.concurrent.DispatcherProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RedBusRepositoryImpl_Factory implements Factory<RedBusRepositoryImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  public RedBusRepositoryImpl_Factory(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.contextProvider = contextProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  /**
   * Builds a new repository on every call, because the factory holds only providers and never a
   * finished instance.
   */
  @Override
  public RedBusRepositoryImpl get() {
    return newInstance(contextProvider.get(), dispatchersProvider.get());
  }

  /**
   * Static equivalent of the constructor, used to obtain a factory from the two providers.
   */
  public static RedBusRepositoryImpl_Factory create(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new RedBusRepositoryImpl_Factory(contextProvider, dispatchersProvider);
  }

  public static RedBusRepositoryImpl newInstance(Context context, DispatcherProvider dispatchers) {
    return new RedBusRepositoryImpl(context, dispatchers);
  }
}
