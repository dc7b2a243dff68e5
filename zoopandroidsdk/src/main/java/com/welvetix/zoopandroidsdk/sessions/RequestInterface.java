/*
 * Declares the Retrofit endpoints the SDK calls, each returning a Call whose response body is
 * parsed as a JsonElement. Five methods take the target as a full URL through @Url along with
 * Authorization and Cookie header values, so one interface serves any path; no request is sent
 * until the caller executes or enqueues the returned Call.
 */
package com.welvetix.zoopandroidsdk.sessions;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface RequestInterface {
    /**
     * Only this method sets fixed Accept, Content-Type and Accept-Charset headers; the other
     * methods declare none.
     */
    @Headers({
        "Accept: application/json",
        "Content-Type: application/json",
        "Accept-Charset: UTF-8"
    })
    @GET
    Call<JsonElement>  getJSON(@Header("Authorization")String auth, @Header("Cookie")String cookie,  @Url String url, @QueryMap(encoded=true) Map<String, String> options);

    /**
     * Despite being a POST, data goes into the query string, not a body; with encoded=true keys
     * and values are sent as given, so the caller must URL-encode them.
     */
    @POST
    Call<JsonElement>  postJSON(@Header("Authorization")String auth, @Header("Cookie")String cookie,  @Url String url, @QueryMap(encoded=true) Map<String, String> data);

    /**
     * Sends properties as a form-urlencoded body, again without further encoding.
     */
    @FormUrlEncoded
    @POST
    Call<JsonElement>  postJSONt(@Header("Authorization")String auth, @Header("Cookie")String cookie,  @Url String url,  @FieldMap(encoded=true) Map<String, String> properties);

    /**
     * Overload differing only in body type: an argument statically typed as HashMap selects this
     * version, and the map is serialized by the configured converter.
     */
    @POST
    Call<JsonElement>  postJSONt(@Header("Authorization")String auth, @Header("Cookie")String cookie,  @Url String url, @Body HashMap<String, String> properties);

    @DELETE
    Call<JsonElement> delete(@Header("Authorization")String auth, @Header("Cookie")String cookie,  @Url String url, @QueryMap(encoded=true) Map<String, String> data);

    @GET("/v1/marketplaces/MARKETPLACE_ID/sellers/SELLER_ID/transactions")
    Call<JsonElement> getMyThing(@Header("Authorization") String auth, @Query("date_range[gte]") String after, @Query("date_range[lte]") String before);

    /**
     * Because the path value is marked encoded, slashes in fullUrl stay literal, letting one
     * placeholder carry a whole path.
     */
    @GET("{fullUrl}")
    Call<JsonElement>  getJSONt(@Header("Authorization")String auth, @Header("Cookie")String cookie,  @Path(value = "fullUrl", encoded = true) String fullUrl, @QueryMap(encoded=true) Map<String, String> options);

    /**
     * The caller must pre-encode signature, while marketplaceId and receiptId are escaped by
     * Retrofit as path segments.
     */
    @FormUrlEncoded
    @PUT("/v1/marketplaces/{marketplaceId}/receipts/{receiptId}")
    Call<JsonElement>  putJSONt(@Header("Authorization")String auth, @Path("marketplaceId") String marketplaceId, @Path("receiptId") String receiptId, @Field(value = "signature", encoded = true) String signature);
}
