/*
 * Builds app-wide singletons when the process starts: a Retrofit client with the RestApi it
 * generates, and the default Realm configuration.
 */
package com.ixdatix

import android.app.Application

import com.ixdatix.RetrofitApi.RestApi
import com.ixdatix.Utils.StringConverterFactory

import io.realm.Realm
import io.realm.RealmConfiguration

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppMain: Application() {

    companion object {
        /**
         * It is static so that other classes can reach the API, and it is set in onCreate before
         * any activity runs.
         */
        lateinit var restApi: RestApi
    }

    lateinit var retrofit : Retrofit

    override fun onCreate() {
        super.onCreate()
        retrofit = Retrofit.Builder()
            .baseUrl(getString(R.string.base_api_url))
            .addConverterFactory(StringConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        restApi = retrofit.create(RestApi::class.java)

        Realm.init(this)
        val realmConfiguration = RealmConfiguration.Builder()
            .name("app_db.realm")
            .schemaVersion(1)
            .build()

        // Later Realm.getDefaultInstance calls open this named database.
        Realm.setDefaultConfiguration(realmConfiguration)
    }
}
