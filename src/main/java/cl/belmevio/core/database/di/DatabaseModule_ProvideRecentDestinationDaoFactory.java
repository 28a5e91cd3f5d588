/*
 * Supplies RecentDestinationDao to Dagger. Each get() fetches the database from its provider and
 * passes it to DatabaseModule.provideRecentDestinationDao.
 */
package cl.belmevio.core.database.di;

import cl.belmevio.core.database.BelmeVioDatabase;
import cl.belmevio.core.database.dao.RecentDestinationDao;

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
public final class DatabaseModule_ProvideRecentDestinationDaoFactory implements Factory<RecentDestinationDao> {
  private final Provider<BelmeVioDatabase> databaseProvider;

  public DatabaseModule_ProvideRecentDestinationDaoFactory(
      Provider<BelmeVioDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public RecentDestinationDao get() {
    return provideRecentDestinationDao(databaseProvider.get());
  }

  // This does the same as the public constructor. The static provideRecentDestinationDao below
  // serves callers that already hold a database.
  public static DatabaseModule_ProvideRecentDestinationDaoFactory create(
      Provider<BelmeVioDatabase> databaseProvider) {
    return new DatabaseModule_ProvideRecentDestinationDaoFactory(databaseProvider);
  }

  public static RecentDestinationDao provideRecentDestinationDao(BelmeVioDatabase database) {
    // This throws when the module returns null, so a null DAO never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideRecentDestinationDao(database));
  }
}
