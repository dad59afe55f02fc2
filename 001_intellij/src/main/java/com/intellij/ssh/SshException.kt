/*
 * IOException hierarchy for SSH failures that carries diagnostic attachments. The
 * cause-and-attachment constructor takes the cause's message, or its toString when the message is
 * null. The subclasses separate authentication failures from channel failures.
 */
package com.intellij.ssh

import com.intellij.openapi.diagnostic.Attachment
import java.io.IOException

open class SshException(message: String, cause: Throwable? = null, val attachments: List<Attachment> = emptyList())
  : IOException(message, cause) {
  constructor(cause: Throwable, attachment: Attachment) : this(cause.message ?: cause.toString(), cause, listOf(attachment))
}

class AuthFailSshTransportException @JvmOverloads constructor(message: String, cause: Throwable? = null, attachment: Attachment? = null)
  : SshException(message, cause, listOfNotNull(attachment))

class ChannelSshTransportException(message: String, cause: Throwable? = null) : SshException(message, cause)
