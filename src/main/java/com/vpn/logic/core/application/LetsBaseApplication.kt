/*
 * Stores the application in a static instance when it is created. Other classes then reach its
 * assets, component and the "app" preferences file without a Context; reading instance before
 * onCreate throws.
 */
package com.vpn.logic.core.application

import android.app.Application
import android.content.SharedPreferences

class LetsBaseApplication : Application() {
    class Component(val boostSource: String)

    val component = Component("home")

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: LetsBaseApplication
        val prefs: SharedPreferences
            get() = instance.getSharedPreferences("app", MODE_PRIVATE)
    }
}
