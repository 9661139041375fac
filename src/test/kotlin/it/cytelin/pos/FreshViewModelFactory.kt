package it.cytelin.pos

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * ViewModelProvider.AndroidViewModelFactory keeps the first Application it is given in a static.
 * Robolectric makes a new PosApp (and database) for each test in the same class loader, so without
 * this an activity's view models would stay on the first test's app. Runs before the activity starts.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
