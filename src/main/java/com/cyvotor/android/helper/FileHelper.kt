/*
 * Maps a FileType to a localized label and a drawable icon, and classifies files as images or
 * videos by their name suffix. Labels come from the application held by FCApp, so they are null
 * whenever that reference is null.
 */
package com.cyvotor.android.helper

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.FileType
import com.cyvotor.android.library.R

import java.io.File

class FileHelper {
    companion object {
        /**
         * These are lower-case so that the lowered file name can match them.
         */
        private val imageFileExtensions = arrayOf("jpg", "png", "gif", "jpeg")
        private val videoFileExtensions = arrayOf("mp4", "mov")

        fun getFileNameFromType(fileType: FileType): String? {
            return when (fileType) {
                FileType.EXCEL -> FCApp.application?.getString(R.string.spreadsheet)
                FileType.POWERPOINT -> FCApp.application?.getString(R.string.presentation)
                FileType.TEXT -> FCApp.application?.getString(R.string.text)
                FileType.WORD -> FCApp.application?.getString(R.string.document)
                FileType.PDF -> FCApp.application?.getString(R.string.pdf)
                else -> {
                    FCApp.application?.getString(R.string.pdf)
                }
            }
        }

        fun getImageResourceForFileType(fileType: FileType): Int? {
            return when (fileType) {
                FileType.EXCEL -> R.drawable.file_icon_xls
                FileType.POWERPOINT -> R.drawable.file_icon_ppt
                FileType.TEXT -> R.drawable.file_icon_text
                FileType.WORD -> R.drawable.file_icon_doc
                FileType.PDF -> R.drawable.file_icon_pdf
                else -> null
            }
        }

        fun isImage(file: File): Boolean {
            for (extension in imageFileExtensions) {
                // Lower-cases the whole name and tests only the suffix, so "Photo.JPG" matches;
                // the file's content and existence are never read.
                if (file.name.toLowerCase().endsWith(extension)) {
                    return true
                }
            }

            return false
        }

        fun isVideo(file: File): Boolean {
            for (extension in videoFileExtensions) {
                if (file.name.toLowerCase().endsWith(extension)) {
                    return true
                }
            }

            return false
        }
    }
}
