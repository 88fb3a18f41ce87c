/*
 * Decides, through a callback, whether content qualifies for video routing. Content passes only
 * when attach-to-content and commenting are on, geolocation, surveys and disabled landing are off,
 * and its rich description holds a FILE block whose file is a VIDEO. Every path calls completion
 * exactly once, synchronously, then returns.
 */
package com.cyvotor.android.rich_media

import com.cyvotor.android.api.model.ContentBean
import com.cyvotor.android.api.model.DescriptionBlockType
import com.cyvotor.android.api.model.FileType

class ActivityRouter {
    
    fun route(contentBean: ContentBean, completion: (Boolean)->Unit) {
        // The == true checks turn a null content or a null flag into false, so content that is
        // missing fails the attach and commenting checks below.
        val attachEnabled = contentBean.content?.attachToContentEnabled == true
        val geoLocationEnabled = contentBean.geoLocationMap?.geoLocationEnabled == true
        val actionRequired = contentBean.actionRequired ?: ""
        val hasSurveys = contentBean.content?.hasSurveys == true
        val contentDisabled = contentBean.content?.contentLandingDisabled == true
        val commentingEnabled = contentBean.content?.commentingEnabled == true
        val rich = contentBean.content?.descriptionHyperMessage?.hyperItems ?: emptyList()
        
        // For example, attach and commenting on, no geolocation or surveys, and one FILE block
        // holding an image file passes this gate, but the loop finds no video, so the result is
        // false.
        if (!attachEnabled
            || geoLocationEnabled
            || actionRequired == "CONTENT_SURVEY"
            || hasSurveys
            || contentDisabled
            || !commentingEnabled
            || rich.isEmpty()) {
            completion(false) // Not eligible for video routing
            return
        }
        
        // This stops at the first video FILE block; blocks of other types, and FILE blocks with a
        // null file, are skipped.
        for (part in rich) {
            if (part.type == DescriptionBlockType.FILE) {
                if (part.file?.type == FileType.VIDEO) {
                    completion(true) // Video file found in the content
                    return
                }
            }
        }
        
        completion(false) // No video file found
    }
}
