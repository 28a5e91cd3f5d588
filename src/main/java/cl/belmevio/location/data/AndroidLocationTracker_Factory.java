/*
 * Supplies AndroidLocationTracker objects through Dagger's Factory interface. The three Providers
 * are stored at construction. get() resolves them in order (context, then fused location client,
 * then dispatchers) and passes the results to newInstance, which calls the tracker constructor.
 */
package cl.belmevio.location.data;

import android.content.Context;

import cl.belmevio.core.concurrent.DispatcherProvider;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidLocationTracker_Factory implements Factory<AndroidLocationTracker> {
  private final Provider<Context> contextProvider;

  private final Provider<FusedLocationProviderClient> fusedLocationClientProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  public AndroidLocationTracker_Factory(Provider<Context> contextProvider,
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.contextProvider = contextProvider;
    this.fusedLocationClientProvider = fusedLocationClientProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  /**
   * This factory caches no instance, so every call builds a new tracker and queries all three
   * providers again. Whether those providers return shared objects depends on their own bindings.
   */
  @Override
  public AndroidLocationTracker get() {
    return newInstance(contextProvider.get(), fusedLocationClientProvider.get(), dispatchersProvider.get());
  }

  public static AndroidLocationTracker_Factory create(Provider<Context> contextProvider,
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new AndroidLocationTracker_Factory(contextProvider, fusedLocationClientProvider, dispatchersProvider);
  }

  /**
   * The argument order here must match the tracker constructor: context, client, dispatchers.
   */
  public static AndroidLocationTracker newInstance(Context context,
      FusedLocationProviderClient fusedLocationClient, DispatcherProvider dispatchers) {
    return new AndroidLocationTracker(context, fusedLocationClient, dispatchers);
  }
}
