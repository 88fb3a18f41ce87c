package com.cyvotor.android.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Browser-style signed POST upload to the S3 bucket whose URL is the base URL. The fields come
 * from PrepareVideoUpload; expiration is sent as the request date the signature was made for.
 * S3 reads the fields before the file, so file stays last.
 */
interface AWSEndpoints {
    @Multipart
    @POST("./")
    fun uploadVideoToAWS(@Part("success_action_status") successActionStatus: RequestBody,
                         @Part("acl") acl: RequestBody,
                         @Part("key") key: RequestBody,
                         @Part("policy") policy: RequestBody,
                         @Part("x-amz-date") expiration: RequestBody,
                         @Part("x-amz-signature") signature: RequestBody,
                         @Part("x-amz-credential") credential: RequestBody,
                         @Part("x-amz-algorithm") algorithm: RequestBody,
                         @Part("Content-Type") contentType: RequestBody,
                         @Part file: MultipartBody.Part): Call<ResponseBody>
}
