/*
 * Each constant's name is also the key looked up in the adConfig JSON.
 */
package lib.vpn.app.main.ads.model

enum class AdPosition {
    MAIN_DOWN,
    MAIN_DOWN_LINKED
}
