@file:Suppress("DEPRECATION_ERROR")

package com.cyvotor.android.helper

import com.cyvotor.android.api.AWSEndpoints
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.PrepareVideoUpload
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call

@Suppress("NestedLambdaShadowedImplicitParameter")
class RequestBodyHelper {
    companion object {
        const val MEDIA_TEXT_PLAIN = "text/plain"

        fun constructResponseBodyParameter(value: String): RequestBody {
            return RequestBody.create(MediaType.parse(MEDIA_TEXT_PLAIN), value)
        }

        const val MEDIA_IMAGE_TYPE = "image/*"

        fun constructResponseBodyParameter(value: File): RequestBody {
            return RequestBody.create(MediaType.parse(MEDIA_IMAGE_TYPE), value)
        }

        fun getAwsUploadRequest(it: PrepareVideoUpload, file: MultipartBody.Part): Call<ResponseBody> {
            // Each field read with !! in this function must be non-null, or a NullPointerException
            // is thrown before any call is built.
            val bucketUrl = it.s3BucketUrl!!
            // The trimmed url is computed but the endpoint is built from the original bucket url
            val trimmedUrl = if (it.s3BucketUrl?.length!!.minus(1).let { bucketUrl.substring(it) } == "/") {
                it.s3BucketUrl!!.substring(0, it.s3BucketUrl!!.length - 2)
            } else {
                it.s3BucketUrl
            }

            val awsEndpoints: AWSEndpoints = QualeVioApi.getAWSEndpoints(it.s3BucketUrl!!)

            // Arguments are positional, so their order must match uploadVideoToAWS. The content
            // type part is always the fixed text video/mp4.
            return awsEndpoints.uploadVideoToAWS(
                    constructResponseBodyParameter(it.successActionStatus!!),
                    constructResponseBodyParameter(it.acl!!),
                    constructResponseBodyParameter(it.key!!),
                    constructResponseBodyParameter(it.policy!!),
                    constructResponseBodyParameter(it.expiration!!),
                    constructResponseBodyParameter(it.signature!!),
                    constructResponseBodyParameter(it.credential!!),
                    constructResponseBodyParameter(it.algorithm!!),
                    constructResponseBodyParameter("video/mp4"),
                    file)
        }
    }
}
