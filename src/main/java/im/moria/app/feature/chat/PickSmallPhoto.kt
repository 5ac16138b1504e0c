package im.moria.app.feature.chat

import im.moria.app.PickedFile

/** Prepares a picked file with [photoForSending] using its default options. */
private suspend fun pickSmallPhoto(picked: PickedFile): PickedFile = photoForSending(picked)
