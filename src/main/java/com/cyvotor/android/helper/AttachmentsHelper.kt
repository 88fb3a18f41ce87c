/*
 * Prepares local files for upload and display. It splits files into video and non-video,
 * classifies them by extension into FileType values, wraps them as Uris, and turns them into
 * multipart form parts backed by ProgressRequestBody. Each body gets a file index and a total
 * count, so a batch of uploads can be reported as one sequence.
 */
package com.cyvotor.android.helper

import android.net.Uri
import com.cyvotor.android.api.model.FileType
import java.io.File
import okhttp3.MultipartBody

class AttachmentsHelper {
    companion object {
        private fun getMediaType(file: File): String {
            val path = file.path
            return if (path.endsWith("png") ||
                path.endsWith("jpg") ||
                path.endsWith("gif") ||
                path.endsWith("mov") ||
                path.endsWith("mp4") ||
                path.endsWith("mpg") ||
                path.endsWith("mp3")) {
                    "image/*"
                } else {
                    "text/*"
                }
        }

        fun getUrisFromFiles(files: ArrayList<File>): ArrayList<Uri> {
            val uris: ArrayList<Uri> = ArrayList()

            for(file in files) {
                // List order is kept, and Uri.fromFile gives file-scheme Uris.
                uris.add(Uri.fromFile(file))
            }
            return uris
        }

        fun convertFileToMultiPart(file: File, fileName: String): MultipartBody.Part {
            // Index 0 of a total of 1 marks a lone upload.
            val fileBody = ProgressRequestBody(file, 0, 1)

            fileBody.setMediaType(getMediaType(file))

            // fileName becomes the form field name, while the part's filename is the file's own
            // name.
            return MultipartBody.Part.createFormData(fileName, file.name, fileBody)
        }

        fun convertFileToMultiPart(totalFiles: Int, index: Int, file: File, fileName: String): MultipartBody.Part {
            val fileBody = ProgressRequestBody(file, index, totalFiles)

            fileBody.setMediaType(getMediaType(file))

            return MultipartBody.Part.createFormData(fileName, file.name, fileBody)
        }

        fun convertFileToMultiPartWithFileIndex(totalFiles: Int, index: Int, file: File, fileName: String): MultipartBody.Part {
            val fileBody = ProgressRequestBody(file, index, totalFiles)

            fileBody.setMediaType(getMediaType(file))

            return MultipartBody.Part.createFormData(fileName, file.name, fileBody)
        }

        fun getVideoFiles(files: ArrayList<File>): ArrayList<File> {
            val videoFiles = ArrayList<File>()

            for (file in files) {
                if (isVideo(file)) {
                    videoFiles.add(file)
                }
            }

            return videoFiles
        }

        fun getNonVideoFiles(files: ArrayList<File>): ArrayList<File> {
            val nonVideoFiles = ArrayList<File>()

            for (file in files) {
                if(!isVideo(file)) {
                    nonVideoFiles.add(file)
                }
            }

            return nonVideoFiles
        }

        fun convertFilesToMultiParts(files: ArrayList<File>): ArrayList<MultipartBody.Part> {
            val multiParts = ArrayList<MultipartBody.Part>()

            // Files are numbered from 0 in list order and each part is given the full list size,
            // so three files get indexes 0, 1 and 2, each with a total of 3.
            for ((index, file) in files.withIndex()) {
                multiParts.add(convertFileToMultiPart(files.size, index, file, String.format("file", index + 1)))
            }

            return multiParts
        }

        /**
         * Matches ".mp4" or ".mov" with the dot on the absolute path, case-sensitively, so
         * "clip.MP4" is not a video.
         */
        fun isVideo(file: File): Boolean {
            val fileAbsolute = file.absolutePath

            return fileAbsolute.endsWith(".mp4") || fileAbsolute.endsWith(".mov")
        }

        fun isImage(file: File): Boolean {
            val fileAbsolute = file.absolutePath

            return fileAbsolute.endsWith(".png") || fileAbsolute.endsWith(".jpg") || fileAbsolute.endsWith(".jpeg")
        }

        /**
         * The video and image checks run first, then document suffixes: "a.xlsx" gives EXCEL,
         * "a.docx" gives WORD and "a.txt" falls through to OTHER.
         */
        fun getAttachmentType(file: File): FileType {
            if (isVideo(file)) return FileType.VIDEO
            if (isImage(file)) return FileType.IMAGE

            val path = file.path

            return if (path.endsWith(".pdf")) FileType.PDF
            else if (path.endsWith(".csv") || path.endsWith(".xlsx") || path.endsWith(".xlsb")) FileType.EXCEL
            else if (path.endsWith(".pptx") || path.endsWith(".ppt")) FileType.POWERPOINT
            else if (path.endsWith(".doc") || path.endsWith(".docx")) FileType.WORD
            else FileType.OTHER
        }
    }
}
