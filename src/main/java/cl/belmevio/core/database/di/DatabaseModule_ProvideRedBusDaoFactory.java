/*
 * Supplies RedBusDao to Dagger. Each get() pulls the database from its provider and delegates to
 * DatabaseModule.provideRedBusDao.
 */
package cl.belmevio.core.database.di;

import cl.belmevio.core.database.BelmeVioDatabase;
import cl.belmevio.core.database.dao.RedBusDao;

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
public final class DatabaseModule_ProvideRedBusDaoFactory implements Factory<RedBusDao> {
  private final Provider<BelmeVioDatabase> databaseProvider;

  public DatabaseModule_ProvideRedBusDaoFactory(Provider<BelmeVioDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public RedBusDao get() {
    // No DAO is cached here; each call asks the provider and the module again.
    return provideRedBusDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideRedBusDaoFactory create(
      Provider<BelmeVioDatabase> databaseProvider) {
    return new DatabaseModule_ProvideRedBusDaoFactory(databaseProvider);
  }

  public static RedBusDao provideRedBusDao(BelmeVioDatabase database) {
    // checkNotNullFromProvides turns a null result from the module into an immediate exception.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideRedBusDao(database));
  }
}
