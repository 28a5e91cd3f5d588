/*
 * Hosts the Compose UI. Hilt injection runs in the base class before onCreate, and onCreate then
 * sets MainScreen as content with the activity's MainViewModel.
 */
package cl.belmevio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import cl.belmevio.app.ui.main.MainScreen
import cl.belmevio.app.ui.main.MainViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * The ViewModel comes from Hilt's default factory, which Hilt_MainActivity installs.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Created lazily on first read and kept across configuration changes.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen(viewModel) }
    }
}
