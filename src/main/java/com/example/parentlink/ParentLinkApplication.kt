/*
 * Stores the Application object in a static field during onCreate for global access.
 */
package com.example.parentlink

import android.app.Application

class ParentLinkApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: ParentLinkApplication
            private set
    }
}
