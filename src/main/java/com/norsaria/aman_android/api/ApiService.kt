/*
 * Declares the app's HTTP API as a Retrofit interface and builds its implementation in the
 * companion `create`. Each method maps to one endpoint and returns an RxJava `Observable`; the
 * request runs when that observable is subscribed. Default header values read the stored token and
 * language from Hawk at each call. The `lang` defaults also use the `Context` saved by `create`,
 * so `create` must run before those defaults are used. Request bodies and JSON responses go
 * through a lenient Gson converter.
 */
package com.norsaria.aman_android.api

import android.content.Context

import com.google.gson.GsonBuilder
import com.norsaria.aman_android.account.activation.model.ActivationModel
import com.norsaria.aman_android.account.activation.model.ActivationResult
import com.norsaria.aman_android.account.activation.model.ResendCodeModel
import com.norsaria.aman_android.account.activation.model.ResendCodeResult
import com.norsaria.aman_android.account.activation.model.ResetPasswordModel
import com.norsaria.aman_android.account.activation.model.ResetPasswordResult
import com.norsaria.aman_android.account.auth.model.LoginPasswordModel
import com.norsaria.aman_android.account.auth.model.LoginPasswordResult
import com.norsaria.aman_android.account.login.model.LoginModel
import com.norsaria.aman_android.account.login.model.LoginResult
import com.norsaria.aman_android.account.profile.model.ProfileModel
import com.norsaria.aman_android.account.profile.model.UpdatePhoneNumber
import com.norsaria.aman_android.account.profile.model.UpdatePhoneNumberResult
import com.norsaria.aman_android.account.register.model.RegisterModel
import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.api.basic.MainReplay
import com.norsaria.aman_android.main.address.model.AddAddressResult
import com.norsaria.aman_android.main.address.model.AddressResult
import com.norsaria.aman_android.main.balance.model.TransactionResult
import com.norsaria.aman_android.main.coupons.model.AddCouponResult
import com.norsaria.aman_android.main.coupons.model.CouponsResult
import com.norsaria.aman_android.main.home.model.CustomerBillResult
import com.norsaria.aman_android.main.home.model.HasOrderModel
import com.norsaria.aman_android.main.home.model.DirectionsResult
import com.norsaria.aman_android.main.home.model.UpgradeProfileResult
import com.norsaria.aman_android.main.order.model.OrderModel
import com.norsaria.aman_android.main.order.model.OrderResult
import com.norsaria.aman_android.main.previousOrder.model.OrdersResult
import com.norsaria.aman_android.main.sheet.suspendOrder.model.ComplaintReasonsModel
import com.norsaria.aman_android.main.sheet.upgradeProfile.model.ServicesResult
import com.norsaria.aman_android.utils.LocaleManager
import com.orhanobut.hawk.Hawk

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

/**
 * Kotlin default arguments are evaluated again on every call, so a token or language saved to Hawk
 * after `create` is still picked up by the next request. Methods that return a bare result type
 * signal a non-2xx status as an error on the observable.
 */
interface ApiService {

    /**
     * Sends only `Authorization` and no language header. Each named `RequestBody` part is sent
     * under the name in its annotation. The five unnamed `MultipartBody.Part` files must carry
     * their own form field names, because Retrofit adds none here.
     */
    @POST("auth/update_account")
    @Multipart
    fun upgrade_profile(
        @Part("user_type") user_type: RequestBody,           //user type
        @Part("phone") phone: RequestBody,                   //user phone
        @Part("name") name: RequestBody,                     //user name
        @Part("email") email: RequestBody,                   //user email
        @Part("car_color") car_color: RequestBody,           //car color
        @Part("car_model") car_model: RequestBody,           //car model
        @Part("car_number") car_number: RequestBody,         //car number
        @Part("service_id") service_id: RequestBody,         //service type
        @Part("national_number") national_number: RequestBody,
        @Part("car_manufacture_year") car_manufacture_year: RequestBody,
        @Part("car_serial_number") car_serial_number: RequestBody,
        @Part("car_passengers_count") car_passengers_count: RequestBody,
        @Part("birth_date") birth_date: RequestBody,         // DateOfBirth
        @Part("note") note: RequestBody,
        @Part("car_plate_letter_right") car_plate_letter_right: RequestBody,
        @Part("car_plate_letter_middle") car_plate_letter_middle: RequestBody,
        @Part("car_plate_letter_left") car_plate_letter_left: RequestBody,
        @Part("car_plate_number") car_plate_number: RequestBody,
        @Part("car_plate_type") car_plate_type: RequestBody,
        @Part("device_id") device_id: RequestBody,
        @Part car_image: MultipartBody.Part,                 // car photo
        @Part driver_license: MultipartBody.Part,            // licence image
        @Part insurance_documents: MultipartBody.Part,       // insurance documents
        @Part identification: MultipartBody.Part,            // identification image
        @Part car_registration: MultipartBody.Part,          // Vehicle Registration

        @Header("Authorization") authorization: String = Hawk.get("Token", "")


    ): Observable<UpgradeProfileResult>


    /**
     * The JSON body is serialized by the Gson converter. No token is sent, so this call works
     * before login.
     */
    @POST("auth/enter_phone_number")
    fun enter_phone_number(
        @Body body: LoginModel,
        @Header("locale") locale: String = Hawk.get("Lang", "en")

    ): Observable<LoginResult>

    /**
     * This overload and the multipart one below share the same endpoint. Kotlin picks between them
     * by argument types: this one takes a `RegisterModel` and sends it as JSON.
     */
    @POST("auth/create_new_user")
    fun create_new_user(
        @Body body: RegisterModel,
        @Header("locale") locale: String = Hawk.get("Lang", "en")

    ): Observable<RegisterResult>

    /**
     * `image` is nullable, and Retrofit leaves out a null part, so this overload can register a
     * user without a picture.
     */
    @POST("auth/create_new_user")
    @Multipart
    fun create_new_user(

        @Part image: MultipartBody.Part?,
        @Part("phone") phone: RequestBody,
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("password") password: RequestBody,
        @Part("password_confirmation") password_confirmation: RequestBody,
        @Part("account_type") account_type: RequestBody,
        @Part("registration_type") registration_type: RequestBody,

        @Header("locale") locale: String = Hawk.get("Lang", "en")


    ): Observable<RegisterResult>

    /**
     * Password login sends no token. The `LoginPasswordResult` type is also returned by logout,
     * get_user and the profile updates below.
     */
    @POST("auth/login")
    fun login(
        @Body body: LoginPasswordModel,
        @Header("locale") locale: String = Hawk.get("Lang", "en")
    ): Observable<LoginPasswordResult>

    /**
     * Sends no body, only the stored token and the language header.
     */
    @POST("auth/logout")
    fun logout(
        @Header("Authorization") token: String = Hawk.get("Token", ""),
        @Header("locale") locale: String = Hawk.get("Lang", "en")
    ): Observable<LoginPasswordResult>


    /**
     * Fetches the current user, identified only by the `Authorization` header.
     */
    @GET("auth/get_user")
    fun get_user(
        @Header("Authorization") token: String = Hawk.get("Token", ""),
        @Header("locale") locale: String = Hawk.get("Lang", "en")

    ): Observable<LoginPasswordResult>

    /**
     * Both the language and the stored token go with the code, so a token saved earlier in the
     * flow is sent here.
     */
    @POST("auth/verify_code")
    fun verify_code(
        @Body body: ActivationModel,
        @Header("locale") locale: String = Hawk.get("Lang", "en"),
        @Header("Authorization") token: String = Hawk.get("Token", "")

    ): Observable<ActivationResult>

    /**
     * The header parameters are declared in the opposite order from `verify_code`. Callers that
     * pass them by position must follow this order.
     */
    @POST("auth/send_code")
    fun send_code(
        @Body body: ResendCodeModel,
        @Header("Authorization") token: String = Hawk.get("Token", ""),
        @Header("locale") locale: String = Hawk.get("Lang", "en")

    ): Observable<ResendCodeResult>


    /**
     * Sends the stored token together with the new password model.
     */
    @POST("auth/reset_password")
    fun reset_password(
        @Body model: ResetPasswordModel,
        @Header("Authorization") token: String = Hawk.get("Token", ""),

        @Header("locale") locale: String = Hawk.get("Lang", "en")

    ): Observable<ResetPasswordResult>

    /**
     * JSON variant of the short profile update. `update_account_with_media` posts to the same path
     * as multipart when an image is included.
     */
    @POST("auth/update_account_short")
    fun update_account(
        @Body body: ProfileModel,
        @Header("Authorization") token: String = Hawk.get("Token", ""),
        @Header("locale") locale: String = Hawk.get("Lang", "en")


    ): Observable<LoginPasswordResult>

    /**
     * Here `image` is not nullable, so a file part must always be supplied. Callers with no new
     * picture use `update_account` instead.
     */
    @Multipart
    @POST("auth/update_account_short")
    fun update_account_with_media(
        @Part image: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("device_id") device_id: RequestBody,
        @Header("Authorization") token: String = Hawk.get("Token", ""),
        @Header("locale") locale: String = Hawk.get("Lang", "en")


    ): Observable<LoginPasswordResult>

    /**
     * Same body type and headers as `update_account`, posted to a separate path.
     */
    @POST("auth/update_social_account")
    fun update_social_account(
        @Body body: ProfileModel,
        @Header("Authorization") token: String = Hawk.get("Token", ""),
        @Header("locale") locale: String = Hawk.get("Lang", "en")

    ): Observable<LoginPasswordResult>

    /**
     * Sends an `UpdatePhoneNumber` model with the token and language headers.
     */
    @POST("auth/update_phone_number")
    fun update_phone_number(
        @Body model: UpdatePhoneNumber,
        @Header("Authorization") token: String = Hawk.get("Token", ""),
        @Header("locale") locale: String = Hawk.get("Lang", "en")

    ): Observable<UpdatePhoneNumberResult>

    /**
     * From here on, most methods send the language as a `lang` header taken from
     * `LocaleManager(_context)` instead of Hawk. `_context` is the value saved by the most recent
     * `Factory.create`. The `code` field is form-url-encoded.
     */
    @FormUrlEncoded
    @POST("user/use_coupon")
    fun addCoupon(
        @Field("code") code: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")

    ): Observable<AddCouponResult>

    /**
     * Order creation posts the JSON `OrderModel`. The language default comes from `LocaleManager`.
     */
    @POST("orders/create")
    fun createOrder(
        @Body model: OrderModel,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")

    ): Observable<OrderResult>

    /**
     * Both `subject` and `message` are sent as form fields. The reply is parsed into the generic
     * `MainReplay`.
     */
    @FormUrlEncoded
    @POST("contact_us")
    fun contactUs(
        @Field("subject") subject: String,
        @Field("message") message: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")

    ): Observable<MainReplay>

    /**
     * All four rating values are sent as strings. This method puts the `LocaleManager` language in
     * a `locale` header, not `lang`.
     */
    @FormUrlEncoded
    @POST("user/rate")
    fun ratings(
        @Field("rateable_user_id") rateable_user_id: String,
        @Field("rating") rating: String,
        @Field("bill_id") bill_id: String,
        @Field("bill_notes") bill_notes: String,
        @Header("locale") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<MainReplay>

    /**
     * Returns `Response<ResponseBody>`, so any HTTP status reaches the subscriber as a response
     * instead of an error, and the body is left unparsed. It sends no language header.
     */
    @FormUrlEncoded
    @POST("device_details")
    fun store_fcm_tokens(
        @Field("device_id") device_id: String,
        @Field("fcm_token") fcm_token: String,
        @Field("op_type") op_type: String,
        @Field("user_id") user_id: String,
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<Response<ResponseBody>>

    /**
     * Sends the order id and the chosen reason key as form fields.
     */
    @FormUrlEncoded
    @POST("orders/suspend_order")
    fun suspendOrder(
        @Field("order_id") order_id: String,
        @Field("reason_key") reason_key: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),

        @Header("Authorization") authorization: String = Hawk.get("Token", "")

    ): Observable<MainReplay>

    /**
     * Read-only lookup for the service list used by the upgrade-profile sheet.
     */
    @GET("services")
    fun getServices(
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<ServicesResult>

    /**
     * Fetches the reasons list used by the suspend-order sheet.
     */
    @GET("orders/complaint_reasons")
    fun getComplaintReasons(
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<ComplaintReasonsModel>

    /**
     * Sends only `order_id` as a form field. The result is parsed into `MainReplay`.
     */
    @FormUrlEncoded
    @POST("orders/cancel")
    fun cancelOrder(
        @Field("order_id") order_id: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<MainReplay>

    /**
     * A POST with no parameters at all: the server identifies the user from the `Authorization`
     * header alone.
     */
    @POST("orders/has_orders")
    fun hasOrder(
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<HasOrderModel>

    @GET
    fun customer_bill(
        @Url url: String,
        @Header("locale") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<CustomerBillResult>

    /**
     * Takes a caller-built URL, the same way as `customer_bill`, but sends `lang`.
     */
    @GET
    fun getOrders(
        @Url url: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<OrdersResult>

    /**
     * Caller-built URL for the transaction list.
     */
    @GET
    fun get_payments(
        @Url url: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<TransactionResult>

    /**
     * Caller-built URL for the coupon list.
     */
    @GET
    fun getCoupons(
        @Url url: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<CouponsResult>

    /**
     * Caller-built URL for the address list.
     */
    @GET
    fun getAddresses(
        @Url url: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<AddressResult>

    /**
     * Deletes the address whose id is sent as a form field.
     */
    @FormUrlEncoded
    @POST("addresses/delete")
    fun deleteAddress(
        @Field("address_id") address_id: String,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<MainReplay>

    /**
     * Sends the nested `Addresse` model from `AddressResult` as JSON. Its serialized fields are
     * the request body.
     */
    @POST("addresses/update")
    fun updateAddress(
        @Body model: AddressResult.Data.Addresse,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<AddAddressResult>


    /**
     * Same body and headers as `updateAddress`, posted to the create path.
     */
    @POST("addresses/create")
    fun createAddress(
        @Body model: AddressResult.Data.Addresse,
        @Header("lang") lang: String = LocaleManager(_context).getLanguage(),
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<AddAddressResult>


    /**
     * Sends no token or language header, so the stored token does not go to whatever host the URL
     * names.
     */
    @GET
    fun newDirections(
        @Url url: String
    ): Observable<DirectionsResult>

    /**
     * Builds the Retrofit client and holds the shared `Context` that the `lang` defaults read.
     */
    companion object Factory {
        // A single static slot for every instance: each call to `create` overwrites it, and all
        // `LocaleManager` defaults then use the newest context.
        var _context: Context? = null
        // Each call builds a new `OkHttpClient` and Retrofit instance. Nothing is cached between
        // calls.
        fun create(context: Context?): ApiService {
            // Must be set before any method whose default `lang` header calls
            // `LocaleManager(_context)`.
            _context = context
            // Lenient mode lets Gson accept JSON that strict parsing rejects, such as unquoted
            // names.
            val gson = GsonBuilder()
                .setLenient()
                .create()

            // The Rx adapter turns each call into an `Observable` that runs on the subscribing
            // thread. A connection or read that takes longer than 9 seconds ends the observable
            // with an error.
            val retrofit = Retrofit.Builder()
                .baseUrl(BaseApi.url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(
                    OkHttpClient.Builder()
                        .followRedirects(true)
                        .readTimeout(9, TimeUnit.SECONDS)
                        .connectTimeout(9, TimeUnit.SECONDS)
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
            retrofit.responseBodyConverter<Error>(
                Error::class.java,
                arrayOf<Annotation>(object : Annotation {})
            )

            // Retrofit builds a proxy that reads the annotations above to turn each method call
            // into a request.
            return retrofit.create(ApiService::class.java)
        }
    }
}
