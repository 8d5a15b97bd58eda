package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

/** A view of the `app` section, with its defaults in `TestView.defaults.conf`. */
class TestView(initial: Config, origin: ConfigOrigin = initial.origin(), assembler: ConfigAssembler? = null) :
    BaseConfigView(initial, "app", origin, assembler) {
    /**
     * Keys are read inside the app section, so name comes from app.name.
     */
    val name: String by config.req()
    val port: Int by config.req()
}
