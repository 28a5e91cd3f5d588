/*
 * Supplies IncidentRepositoryImpl objects through Dagger's Factory interface: get() reads a
 * DispatcherProvider from the held Provider and passes it to newInstance, which calls the
 * repository constructor.
 */
package cl.belmevio.incidents.data.repository;

import cl.belmevio.core.concurrent.DispatcherProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IncidentRepositoryImpl_Factory implements Factory<IncidentRepositoryImpl> {
  private final Provider<DispatcherProvider> dispatchersProvider;

  public IncidentRepositoryImpl_Factory(Provider<DispatcherProvider> dispatchersProvider) {
    this.dispatchersProvider = dispatchersProvider;
  }

  /**
   * Each call asks the provider anew and builds a fresh repository, because this factory caches
   * nothing.
   */
  @Override
  public IncidentRepositoryImpl get() {
    return newInstance(dispatchersProvider.get());
  }

  public static IncidentRepositoryImpl_Factory create(
      Provider<DispatcherProvider> dispatchersProvider) {
    return new IncidentRepositoryImpl_Factory(dispatchersProvider);
  }

  /**
   * Lets callers build the repository from an already-resolved dispatcher without going through a
   * Provider.
   */
  public static IncidentRepositoryImpl newInstance(DispatcherProvider dispatchers) {
    return new IncidentRepositoryImpl(dispatchers);
  }
}
