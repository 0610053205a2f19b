/*
 * Starts the app by keeping the screen on, emptying the cache directory off the main thread, and
 * showing the themed Compose UI.
 */
package com.selbevia

import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.selbevia.ui.theme.SelbeviaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Delete all cached files on app start.
        lifecycleScope.launch(Dispatchers.IO) {
            // A null listing, when the directory can't be read, skips deletion; non-empty
            // subdirectories are not removed.
            cacheDir.listFiles()?.forEach { file ->
                Log.w("MainActivity", "Deleting file ${file.name}")
                file.delete()
            }
        }

        enableEdgeToEdge()
        setContent {
            SelbeviaTheme {
                SelbeviaApp()
            }
        }
    }
}
