/*
 * Builds RemoteConfigRepository instances for Dagger: the two providers are stored at
 * construction, and each get() asks both for their values and passes them to the constructor
 * through newInstance.
 */
package cl.belmevio.app.data.repository;

import android.content.Context;

import cl.belmevio.core.concurrent.DispatcherProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RemoteConfigRepository_Factory implements Factory<RemoteConfigRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  public RemoteConfigRepository_Factory(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.contextProvider = contextProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public RemoteConfigRepository get() {
    return newInstance(contextProvider.get(), dispatchersProvider.get());
  }

  public static RemoteConfigRepository_Factory create(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new RemoteConfigRepository_Factory(contextProvider, dispatchersProvider);
  }

  /**
   * Usable directly when both dependencies are already at hand; get() also routes through here, so
   * a constructor change needs only one edit.
   */
  public static RemoteConfigRepository newInstance(Context context,
      DispatcherProvider dispatchers) {
    return new RemoteConfigRepository(context, dispatchers);
  }
}
