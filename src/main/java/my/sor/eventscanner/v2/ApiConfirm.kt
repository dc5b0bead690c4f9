/*
 * Declares the event server's confirm-rank.php calls as a Retrofit interface and builds a client
 * for them. Each call posts a form whose cmd field picks the action, along with that call's own
 * fields. Each call returns a Deferred that a coroutine awaits, and Gson parses the reply into a
 * Response type. The client writes a log line for each form request before sending it on.
 */
package my.sor.eventscanner.v2

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Deferred

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import android.util.Log

import okhttp3.FormBody

/**
 * The event server, for ApiConfirm and AppBackend alike. The system property eventscanner.base_url
 * points it at another server, such as one on this machine.
 */
val BASE_URL: String
    get() = System.getProperty("eventscanner.base_url", "https://events.example/")

interface ApiConfirm {
    @FormUrlEncoded
    @POST("confirm-rank.php")
    fun listCategory(@Field("cmd") cmd: String = "list-category"): Deferred<ResponseCategory>

    @FormUrlEncoded
    @POST("confirm-rank.php")
    fun loadRace(@Field("category") category: String,@Field("cmd") cmd: String = "load-race"): Deferred<ResponseRace>

    // Sends the whole payload in a single data field, and the reply is parsed as a
    // ResponseCategory, the same type listCategory returns.
    @FormUrlEncoded
    @POST("confirm-rank.php")
    fun saveRace(@Field("data") data: String,@Field("cmd") cmd: String = "save-race"): Deferred<ResponseCategory>

    @FormUrlEncoded
    @POST("confirm-rank.php")
    fun findRider(
        @Field("rider_no") rider_no: String,
        @Field("category") category: String,
        @Field("cmd") cmd: String = "find-rider"): Deferred<ResponseRider>

    companion object {
    // Each call to ApiConfirm() builds a new OkHttp client and a new Retrofit instance, so a
    // caller that keeps one instance avoids rebuilding them.
    operator fun invoke(): ApiConfirm {
            val okHttpClient =  OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                // Logs each form request as an equivalent curl command
                .addInterceptor{
                    val req = it.request()
                    var logStr="curl "
                    try {
                    // A request with no form body fails this cast, and the empty catch then skips
                    // the log line while the request still goes out.
                    val body = req.body() as FormBody
                    for(i in 0 until body.size()) {
                        logStr += "-d ${body.encodedName(i)}=${body.encodedValue(i)} "
                    }
                    logStr+= req.url()
                        Log.e("CURL LOG",logStr)
                    }catch (e:Exception){}
                    it.proceed(req)
                }
                .build()

        // BASE_URL is read here, so the system property must be set before this instance is built
        // for this instance to use it.
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(BASE_URL)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiConfirm::class.java)
    }
}
}
