/*
 * Supplies BelmeVioDatabase to Dagger. Each get() takes a Context from the injected provider and
 * delegates to DatabaseModule.provideBelmeVioDatabase.
 */
package cl.belmevio.core.database.di;

import android.content.Context;

import cl.belmevio.core.database.BelmeVioDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DatabaseModule_ProvideBelmeVioDatabaseFactory implements Factory<BelmeVioDatabase> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideBelmeVioDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BelmeVioDatabase get() {
    // This class keeps no instance, so every call here runs the module method again.
    return provideBelmeVioDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideBelmeVioDatabaseFactory create(
      Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideBelmeVioDatabaseFactory(contextProvider);
  }

  public static BelmeVioDatabase provideBelmeVioDatabase(Context context) {
    // checkNotNullFromProvides throws if the module returns null, so null never reaches an
    // injection site.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideBelmeVioDatabase(context));
  }
}
