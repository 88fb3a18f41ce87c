// Stand-in for CollageView's ImageUtil (com.gerardbradshaw.collageview.util): the app only builds it,
// in ImageUtilModule, from the main, default and io dispatchers, and calls nothing on it.
package com.gerardbradshaw.collageview.util

import kotlinx.coroutines.CoroutineDispatcher

class ImageUtil(
    val mainDispatcher: CoroutineDispatcher,
    val defaultDispatcher: CoroutineDispatcher,
    val ioDispatcher: CoroutineDispatcher
)
