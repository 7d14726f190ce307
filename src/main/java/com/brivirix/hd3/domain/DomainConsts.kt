package com.brivirix.hd3.domain

/** The application id (package of so.rework.app.desktop.BuildConfig). */
val packageName: String = "so.rework.app.desktop"
