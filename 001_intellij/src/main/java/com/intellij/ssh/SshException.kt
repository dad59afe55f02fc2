package com.intellij.ssh

import com.intellij.openapi.diagnostic.Attachment
import java.io.IOException

open class SshException : IOException {
  val attachments: List<Attachment>

  constructor(message: String) : super(message) {
    attachments = emptyList()
  }

  constructor(message: String, cause: Throwable?) : super(message, cause) {
    attachments = emptyList()
  }

  constructor(cause: Throwable, attachment: Attachment) : super(cause.message ?: cause.toString(), cause) {
    attachments = listOf(attachment)
  }

  constructor(message: String, cause: Throwable?, attachment: Attachment?) : super(message, cause) {
    attachments = listOfNotNull(attachment)
  }
}

class AuthFailSshTransportException @JvmOverloads constructor(message: String, cause: Throwable? = null, attachment: Attachment? = null)
  : SshException(message, cause, attachment)

class ChannelSshTransportException(message: String, cause: Throwable? = null) : SshException(message, cause)
