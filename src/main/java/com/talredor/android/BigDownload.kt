package com.talredor.android

/** Raised for a large download on mobile data; carries the title and size for the confirm prompt. */
class BigDownload(val title: String, val bytes: Long) : Exception(
    t(
        "{title} is {size}. You're on mobile data: tap INSTALL again to download it anyway, or wait for Wi‑Fi.",
        "title" to title, "size" to DataLogic.format(bytes)))
