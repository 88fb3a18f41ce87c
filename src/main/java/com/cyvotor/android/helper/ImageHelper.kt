package com.cyvotor.android.helper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView

import com.cyvotor.android.FCApp
import com.cyvotor.android.gallery.FullImageActivity
import com.cyvotor.android.library.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target

import java.io.File
import java.util.HashMap

/**
 * Helper to connect with the images resources like downloading the images, managing picasso, etc
 *
 */
class ImageHelper {
    val TAG = "ImageHelper"
    var imagesMap: HashMap<String, AsyncTask<Void, Void, String>> = HashMap<String, AsyncTask<Void, Void, String>>()
    var redirectedLinksMap: HashMap<String, String> = HashMap<String, String>()

    private val resizeWidth = 2400
    private val resizeHeight= 1600

    /**
     * @return true if the imageUrl has png, jpg or jpeg extension
     */
    fun isAnImage(imageUrl: String): Boolean {
        // Matching is case-sensitive and on the very end of the string, so ".PNG" or a URL with a
        // query string after the extension returns false.
        return imageUrl.endsWith(".png") || imageUrl.endsWith(".jpg") || imageUrl.endsWith(".jpeg")
    }

    /**
     * Fits the image inside 2400x1600 keeping its aspect ratio, and never enlarges smaller images;
     * e.g. 4800x2400 becomes 2400x1200.
     */
    private fun customResize(requestCreator: RequestCreator): RequestCreator {
        return requestCreator.resize(resizeWidth, resizeHeight).onlyScaleDown().centerInside()
    }

    /**
     * Attach the image on the imageView thanks to Picasso
     *
     * @param imageUri
     * @param imageView
     */
    fun loadImage(imageUri: Uri, imageView: ImageView) {
        Logger.i(TAG, String.format("loadImage: %s", imageUri))
        customResize(Picasso.with(FCApp.application).load(imageUri)).into(imageView)
    }

    /**
     * Attach the image on the imageView thanks to Picasso
     * A Target is used to put the obtained bitmap on the imageView
     */
    fun loadImage(imageUri: String, imageView: ImageView) {
        Logger.i(TAG, String.format("loadImage: %s", imageUri))
        // Failures are only logged, so the imageView keeps whatever it showed before.
        customResize(Picasso.with(FCApp.application).load(imageUri)).into(object : Target {
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                Logger.i(TAG, "onBitmapFailed");

            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                imageView.setImageBitmap(bitmap)

            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        })
    }

    /**
     * @param imageView
     *
     * Load the home logo with Picasso, or the default logo when no dynamic logo url is set
     */
    fun setHomeLogo(imageView: ImageView) {
        // In multi-tenant mode a community with no dynamic logo URL leaves the imageView
        // unchanged; the default logo is only used outside multi-tenant mode.
        if (MyPreferences.isMultiTenant && MyPreferences.communityId != null) {
            var dynamicLogoUrl = ConfigHelper.getDynamicLogoUrl(MyPreferences.communityId!!)
            if (dynamicLogoUrl != null) {
                // NO_CACHE skips reading and writing the memory cache, so every call fetches the
                // logo again.
                CustomPicasso.with(FCApp.application).load(dynamicLogoUrl).memoryPolicy(MemoryPolicy.NO_CACHE).resize(600, imageView.height).into(imageView)
            }
        } else if (MyPreferences.dynamicLogoUrl != null) {
            CustomPicasso.with(FCApp.application).load(MyPreferences.dynamicLogoUrl).memoryPolicy(MemoryPolicy.NO_CACHE).resize(600, imageView.height).into(imageView)
        } else {
            imageView.setImageResource(R.drawable.passenger_logo)
        }
    }

    /**
     * Attach the image on the imageView thanks to Picasso
     *
     * @param file
     * @param imageView
     */
    fun loadImage(file: File, imageView: ImageView) {
        Logger.i(TAG, String.format("loadImage: %s", file.path))
        customResize(Picasso.with(FCApp.application).load(file)).into(imageView)
    }

    /**
     * Returns a new helper on each call; nothing is shared between instances.
     */
    fun newInstance(): ImageHelper {
        return ImageHelper()
    }

    /**
     * Attach the image url on the imageView thanks to Picasso
     *
     * @param imageUrl
     * @param imageView
     */
    fun loadThumbNailImage(imageUrl: String?, imageView: ImageView, isConstructingFromBaseUrl: Boolean) {
        // A null URL returns without changing visibility, so the view stays as it was.
        if (imageUrl == null) {
            return
        }

        var url: String?
        if (isConstructingFromBaseUrl && !URLHelper.isURL(imageUrl)) {
            url = URLHelper.constructUrlFromBaseUrl(imageUrl)
        } else {
            url = imageUrl
        }

        imageView.visibility = View.VISIBLE
        CustomPicasso.with(FCApp.application).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).resize(300, 300).centerCrop().into(imageView)
    }

    /**
     * @param imageUrl
     * @param imageView
     * @param isConstructingFromBaseUrl should the URL be constructed from BaseUrl or not
     * @param applyPlaceholderAndResize whether the placeholder and resize options are applied
     */
    fun loadRedirectedImage(imageUrl: String?, imageView: ImageView, isConstructingFromBaseUrl: Boolean, applyPlaceholderAndResize: Boolean, placeHolder: Int, resized : Boolean) {
        if (imageUrl == null) {
            return
        }

        // Same rules as thumbnails: null returns early, and only non-URL paths are expanded from
        // the base URL.
        var url = imageUrl
        if (isConstructingFromBaseUrl && !URLHelper.isURL(url)) {
            url = URLHelper.constructUrlFromBaseUrl(url)
        }
        imageView.visibility = View.VISIBLE
        if (applyPlaceholderAndResize) {
            var picassoRequest = customResize(CustomPicasso.with(FCApp.application).load(url))
            // Any negative value, such as the default -1, means no placeholder.
            if(placeHolder > -1){
                picassoRequest = picassoRequest.placeholder(placeHolder)
            }
            if(resized){
                // This later size replaces the 2400x1600 one, while centerInside still applies;
                // e.g. 1600x1600 becomes 400x400.
                picassoRequest = picassoRequest.resize(800,400).onlyScaleDown()
            }
            picassoRequest.into(imageView)
        } else {
            customResize(CustomPicasso.with(FCApp.application).load(url)).into(imageView)
        }
    }

    fun loadRedirectedImage(imageUrl: String?, imageView: ImageView, isConstructingFromBaseUrl: Boolean, applyPlaceholderAndResize: Boolean, placeHolder: Int) {
        loadRedirectedImage(imageUrl, imageView, isConstructingFromBaseUrl, applyPlaceholderAndResize, placeHolder, false)
    }

    /**
     * @param imageUrl
     * @param imageView
     * @param isConstructingFromBaseUrl
     */
    fun loadRedirectedImage(imageUrl: String?, imageView: ImageView, isConstructingFromBaseUrl: Boolean, applyPlaceholderAndResize: Boolean) {
        // -1 means no placeholder.
        loadRedirectedImage(imageUrl, imageView, isConstructingFromBaseUrl, applyPlaceholderAndResize, -1)
    }

    fun loadRedirectedImage(imageUrl: String?, imageView: ImageView) {
        // Defaults: build from the base URL and allow the placeholder and resize options.
        loadRedirectedImage(imageUrl, imageView, true, true)
    }

    fun showFullScreenImage(activity: Activity, imageUrl: String?) {
        val intent = Intent(activity, FullImageActivity::class.java)
        intent.putExtra("url", imageUrl)
        activity.startActivity(intent)
    }

}
