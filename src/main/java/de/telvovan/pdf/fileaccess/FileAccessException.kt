package de.telvovan.pdf.fileaccess

/** Fehler mit Code (`NOT_A_FOLDER`, `NOT_READABLE`, `NOT_A_FILE`), den das Plug-in an den Aufrufer weitergibt. */
internal class FileAccessException(val code: String, message: String) : Exception(message)
