package com.velvetro.acframework

import android.app.Application

/**
 * The application class named in the manifest; view models reach it with
 * getApplication<ACApplication>().
 */
open class ACApplication : Application()
