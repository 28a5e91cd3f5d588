/*
 * Creates MainViewModel instances for Dagger from eight providers. The constructor and create()
 * only store the providers, so no dependency is resolved until get(). Each get() asks every
 * provider once, in constructor-parameter order, and hands the results to newInstance, which calls
 * the MainViewModel constructor; repeated get() calls build separate view models, sharing
 * dependencies only as far as each provider's own scope allows.
 */
package cl.belmevio.app.ui.main;

import android.content.Context;

import cl.belmevio.app.audio.VoicePlayer;
import cl.belmevio.app.data.repository.RemoteConfigRepository;
import cl.belmevio.app.util.NetworkConnectivityMonitor;
import cl.belmevio.authentication.domain.repository.AuthRepository;
import cl.belmevio.incidents.domain.repository.IncidentRepository;
import cl.belmevio.location.domain.LocationTracker;
import cl.belmevio.routing.domain.repository.RedBusRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  /**
   * Each final field is set once in the constructor and matches the MainViewModel constructor
   * parameter in the same position.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<LocationTracker> locationTrackerProvider;

  private final Provider<RedBusRepository> redBusRepositoryProvider;

  private final Provider<VoicePlayer> voicePlayerProvider;

  private final Provider<RemoteConfigRepository> remoteConfigRepositoryProvider;

  private final Provider<NetworkConnectivityMonitor> networkMonitorProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<IncidentRepository> incidentRepositoryProvider;

  /**
   * Stores the providers without calling them, so building the factory resolves nothing; a null
   * provider would only fail later, with a NullPointerException at get().
   */
  public MainViewModel_Factory(Provider<Context> appContextProvider,
      Provider<LocationTracker> locationTrackerProvider,
      Provider<RedBusRepository> redBusRepositoryProvider,
      Provider<VoicePlayer> voicePlayerProvider,
      Provider<RemoteConfigRepository> remoteConfigRepositoryProvider,
      Provider<NetworkConnectivityMonitor> networkMonitorProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<IncidentRepository> incidentRepositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.locationTrackerProvider = locationTrackerProvider;
    this.redBusRepositoryProvider = redBusRepositoryProvider;
    this.voicePlayerProvider = voicePlayerProvider;
    this.remoteConfigRepositoryProvider = remoteConfigRepositoryProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.incidentRepositoryProvider = incidentRepositoryProvider;
  }

  @Override
  public MainViewModel get() {
    // Argument order must match newInstance; because all eight parameter types differ, a mismatch
    // fails to compile rather than passing a wrong value.
    return newInstance(appContextProvider.get(), locationTrackerProvider.get(), redBusRepositoryProvider.get(), voicePlayerProvider.get(), remoteConfigRepositoryProvider.get(), networkMonitorProvider.get(), authRepositoryProvider.get(), incidentRepositoryProvider.get());
  }

  /**
   * Static equivalent of the constructor, for callers that hold providers.
   */
  public static MainViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<LocationTracker> locationTrackerProvider,
      Provider<RedBusRepository> redBusRepositoryProvider,
      Provider<VoicePlayer> voicePlayerProvider,
      Provider<RemoteConfigRepository> remoteConfigRepositoryProvider,
      Provider<NetworkConnectivityMonitor> networkMonitorProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<IncidentRepository> incidentRepositoryProvider) {
    return new MainViewModel_Factory(appContextProvider, locationTrackerProvider, redBusRepositoryProvider, voicePlayerProvider, remoteConfigRepositoryProvider, networkMonitorProvider, authRepositoryProvider, incidentRepositoryProvider);
  }

  /**
   * Direct construction path when values are already resolved and the only call to the
   * MainViewModel constructor, so adding a dependency means updating the fields, the constructor,
   * create, get and this method together.
   */
  public static MainViewModel newInstance(Context appContext, LocationTracker locationTracker,
      RedBusRepository redBusRepository, VoicePlayer voicePlayer,
      RemoteConfigRepository remoteConfigRepository, NetworkConnectivityMonitor networkMonitor,
      AuthRepository authRepository, IncidentRepository incidentRepository) {
    return new MainViewModel(appContext, locationTracker, redBusRepository, voicePlayer, remoteConfigRepository, networkMonitor, authRepository, incidentRepository);
  }
}
