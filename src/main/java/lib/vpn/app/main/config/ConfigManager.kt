/*
 * Reads server_config.json from assets once, on first use of ConfigManager.instance, and turns it
 * into optional ad and boost settings. A missing section gives null, and serverConfig can be
 * swapped at run time.
 */
package lib.vpn.app.main.config

import com.vpn.logic.core.application.LetsBaseApplication
import lib.vpn.app.main.ads.model.AdPosition
import org.json.JSONObject

class AdConfig(private val units: JSONObject) {
    /**
     * A missing key gives an empty string from optString, which ifEmpty turns into null, so an
     * absent or blank unit means no ad.
     */
    fun getAdUnit(position: AdPosition): String? = units.optString(position.name).ifEmpty { null }
}

class BoostConfig(val threshold: Int)

class ServerConfig(val adConfig: AdConfig?, val boostConfig: BoostConfig?)

/**
 * Server config, read from the settings file shipped in the app's assets.
 */
class ConfigManager {
    var serverConfig = parse(LetsBaseApplication.instance.assets.open(CONFIG_FILE).bufferedReader().use { it.readText() })

    companion object {
        const val CONFIG_FILE = "server_config.json"
        val instance by lazy { ConfigManager() }

        fun parse(text: String): ServerConfig {
            val json = JSONObject(text)
            return ServerConfig(
                json.optJSONObject("adConfig")?.let { AdConfig(it) },
                json.optJSONObject("boostConfig")?.let { BoostConfig(it.getInt("threshold")) }
            )
        }
    }
}
