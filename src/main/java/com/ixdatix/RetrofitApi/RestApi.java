/*
 * Retrofit interface listing the HTTP endpoints the app calls, resolved against a base URL set
 * wherever Retrofit is built. Each method returns a Call that the caller must execute or enqueue.
 * The English endpoints sit under rf_api and the root, and a second set with the same parameters
 * and response types targets rf_ru and the _ru scripts. Reads use GET query parameters, and
 * posting uses form-encoded or multipart bodies.
 */
package com.ixdatix.RetrofitApi;

import com.ixdatix.Models.FormulaModel;
import com.ixdatix.Models.ListRowCatModel;
import com.ixdatix.Models.ListRowModel;
import com.ixdatix.Models.SendCommentResponse;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface RestApi {

    /**
     * Takes no parameters; the configured converter parses the response body into a list of
     * category rows.
     */
    @GET("rf_api/get_cat_n.php")
    Call<List<ListRowCatModel>> getCategories();

    /**
     * The id is sent as the id query parameter; a null Integer makes Retrofit leave the parameter
     * out.
     */
    @GET("rf_api/get_formula_n.php")
    Call<FormulaModel> getFormulaById(@Query("id") Integer id);

    /**
     * Both category and startFrom go into the query string, and either one is omitted when null.
     */
    @GET("rf_api/get_rf_list_n.php")
    Call<List<ListRowModel>> getFormulasInCategory(@Query("category") Integer categoryID,
                                                   @Query("startFrom") Integer startFrom);


    /**
     * The paging parameter here is named start, not startFrom as in the category listing.
     */
    @GET("rf_api/get_latest_n.php")
    Call<List<ListRowModel>> getLatest(@Query("start") Integer start);


    /**
     * FormUrlEncoded sends the four fields as an application/x-www-form-urlencoded body; the path
     * has no rf_api prefix, unlike the GET calls.
     */
    @FormUrlEncoded
    @POST("post_comm_rf_n.php")
    Call<SendCommentResponse> postComment(@Field("to_formula") Integer toFormula,
                                          @Field("author") String author,
                                          @Field("message") String message,
                                          @Field("device_id") String deviceId);

    /**
     * The image part is a prebuilt MultipartBody.Part that carries its own name and filename,
     * while each named Part becomes a separate part converted by the configured converter. The
     * reply type is the same SendCommentResponse used for comments.
     */
    @Multipart
    @POST("post_formula.php")
    Call<SendCommentResponse> postFormula(@Part MultipartBody.Part image,
                                          @Part("title") String title,
                                          @Part("author") String author,
                                          @Part("runes") String runes,
                                          @Part("category") Integer category,
                                          @Part("description") String description);



    //***************************************************************************
    //********************** RUSSIAN API ENDPOINTS ******************************
    //***************************************************************************

    //Get the list of categories in russian
    @GET("rf_ru/get_cat_n.php")
    Call<List<ListRowCatModel>> getCategoriesRu();

    //Get a complete formula by its id in russian
    @GET("rf_ru/get_formula_n.php")
    Call<FormulaModel> getFormulaByIdRu(@Query("id") Integer id);

    //Get a list of formulas in a specific category in russian
    @GET("rf_ru/get_rf_list_n.php")
    Call<List<ListRowModel>> getFormulasInCategoryRu(@Query("category") Integer categoryID,
                                                     @Query("startFrom") Integer startFrom);

    //Get a list of latest formulas in russian
    @GET("rf_ru/get_latest_n.php")
    Call<List<ListRowModel>> getLatestRu(@Query("start") Integer start);


    //Send a comment to a specific formula in russian
    @FormUrlEncoded
    @POST("post_comm_rf_ru.php")
    Call<SendCommentResponse> postCommentRu(@Field("to_formula") Integer toFormula,
                                            @Field("author") String author,
                                            @Field("message") String message,
                                            @Field("device_id") String deviceId);

    //Send a new runic formula to a specific category, chosen by user in russian
    @Multipart
    @POST("post_formula_ru.php")
    Call<SendCommentResponse> postFormulaRu(@Part MultipartBody.Part image,
                                            @Part("title") String title,
                                            @Part("author") String author,
                                            @Part("runes") String runes,
                                            @Part("category") Integer category,
                                            @Part("description") String description);




}
