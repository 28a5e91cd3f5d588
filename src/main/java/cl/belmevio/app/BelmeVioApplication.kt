package cl.belmevio.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt_BelmeVioApplication builds the singleton component and injects this class on onCreate.
 */
@HiltAndroidApp(Application::class)
class BelmeVioApplication : Hilt_BelmeVioApplication()
