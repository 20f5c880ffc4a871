package dev.hotupdate.flutter_hot_update

/** A hot update failure whose code and message reach Dart. */
class UpdateException(val code: String, message: String) : Exception(message)
