// An example caller of hydraulic.config: loads example/app.conf (or the file given as the first argument) into a typed
// view and prints what it read, an INI file rendered from one section, and the redacted config. Run it as the README says.

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.config.BaseConfigView
import hydraulic.config.ConfigAsINIFile
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.config.hocon
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.system.exitProcess

/** The `app` section; its defaults are in `AppConfig.defaults.conf`. */
class AppConfig(initial: Config, origin: ConfigOrigin) : BaseConfigView(initial, "app", origin) {
    val name: String by config.req()
    val greeting: String by config.req()
    val motto: String? by config.opt()
    val port: Int by config.optOr(8080)
    val dataDir: Path by config.req()
    val tags: List<String> by config.req()
    val builtBy: String by config.req()
}

fun main(args: Array<String>) {
    val path = Path.of(args.firstOrNull() ?: "example/app.conf")
    try {
        val loader = VersionedConfigFileLoader<AppConfig>().apply { keysToRedact += "app.password" }
        val result = loader.load(::AppConfig, path)
        val app = result.view
        println("name: ${app.name}\ngreeting: ${app.greeting}\nmotto: ${app.motto}\nport: ${app.port}")
        println("data-dir: ${app.dataDir}\ntags: ${app.tags}\nbuilt-by: ${app.builtBy}")
        val ini = ConfigAsINIFile(app.config.getConfig("server-ini"), listOf("Server"), null, true, "server.ini")
        println("\n${ini.fileName}:\n${ini.content}")
        println("Redacted config:\n${result.redactedConfig.hocon}")
    } catch (e: UserError) {
        System.err.println(e.message)
        exitProcess(1)
    }
}
