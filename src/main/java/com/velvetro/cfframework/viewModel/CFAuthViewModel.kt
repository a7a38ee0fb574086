package com.velvetro.cfframework.viewModel

import android.app.Application
import com.velvetro.ccframework.BuildConfig
import com.velvetro.ccframework.viewModel.CCAuthViewModel

/**
 * Base of the directory view models. Authentication and authorization are CCAuthViewModel's (auth
 * server from config/ac_env.json, client id from config/application.json); the directory API base
 * and the group sent as ac_group come from config/cf_env.json.
 */
open class CFAuthViewModel(application: Application) : CCAuthViewModel(application) {

    protected var acgroup: String = ""

    init {
        val cfEnv = getJSONAsset("config", BuildConfig.CF_ENV_CONFIG_FILENAME, NO_LANG)
        if (cfEnv != null) {
            apiBaseUrl = cfEnv.getString("apiServerBase")
            acgroup = cfEnv.getString("ac_group")
        }
    }
}
