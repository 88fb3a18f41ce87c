/*
 * Builds fragment T through its no-argument constructor, with the params packed into its arguments
 * Bundle.
 */
package unnamed

import androidx.fragment.app.Fragment
import org.jetbrains.anko.bundleOf

inline fun <reified T: Fragment>instanceOf(vararg params: Pair<String, Any?>): T {
    return T::class.java.newInstance().apply {
        arguments = bundleOf(*params)
    }
}
