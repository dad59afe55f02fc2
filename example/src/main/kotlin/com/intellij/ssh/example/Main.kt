// The host's part, done by hand: boots the stand-in host and opens what the host's SSH settings page holds,
// or runs one remote command (`exec user@host[:port] command…`) with the password asked through the UI prompt.
package com.intellij.ssh.example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.ssh.ConnectionBuilder
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.interaction.PlatformSshPasswordProvider
import com.intellij.ssh.ui.unified.SshConnectionConfigPatchForm
import com.intellij.ssh.ui.unified.SshCredentialsEditorEx
import com.intellij.ssh.ui.unified.SshUiData
import javax.swing.BoxLayout
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val application = ApplicationManager.getApplication()
  // exec needs a target and at least one command word. Any other arguments, including exec with
  // fewer, open the settings window instead.
  if (args.firstOrNull() == "exec" && args.size >= 3) {
    // limit = 2 splits at the first @ only: bob@h:2200 gives user bob and h:2200, while a target
    // with no @ uses the local user.name property.
    val (user, hostPort) = args[1].split('@', limit = 2).let { if (it.size == 2) it[0] to it[1] else System.getProperty("user.name") to it[0] }
    val host = hostPort.substringBefore(':')
    // A target without a colon uses port 22. A port that is not a number throws here, outside the
    // try below.
    val port = hostPort.substringAfter(':', "22").toInt()
    val exitCode = try {
      val process = ConnectionBuilder(host)
        .withSshPasswordProvider(PlatformSshPasswordProvider(host, port, user, { null }, { null }, { null }, allowDialogs = true))
        .withSshConnectionConfig { it.copy(user = user, port = port) }
        .execBuilder(args.drop(2).joinToString(" "))
        .execute()
      // stdout is read to its end before stderr is read.
      print(process.inputStream.bufferedReader().readText())
      System.err.print(process.errorStream.bufferedReader().readText())
      process.waitFor().also { println("exit code: $it") }
    }
    catch (e: Exception) {
      System.err.println("error: $e")
      1
    }
    // Runs on both the success and the failure path, before exitProcess ends the JVM with the exit
    // code or 1.
    Disposer.dispose(application)
    exitProcess(exitCode)
  }
  SwingUtilities.invokeLater {
    val disposable = Disposer.newDisposable()
    val editor = SshCredentialsEditorEx(disposable)
    editor.resetEditorFrom(SshUiData(SshConfig(true), false))
    val form = SshConnectionConfigPatchForm(disposable)
    form.reset(null)
    val content = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      add(editor.getComponent())
      add(form.panel)
    }
    JFrame("SSH").apply {
      defaultCloseOperation = JFrame.EXIT_ON_CLOSE
      contentPane = content
      pack()
      isVisible = true
    }
  }
}
