package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A linear creative's `<MediaFiles>`: the files to pick from, the mezzanine, interactive and caption files. */
@Parcelize
data class MediaFileList(
    val files: List<MediaFile>,
    val mezzanine: Mezzanine?,
    val interactiveCreativeFiles: List<InteractiveCreativeFile>,
    val closedCaptionFiles: List<ClosedCaptionFile>
) : Parcelable
