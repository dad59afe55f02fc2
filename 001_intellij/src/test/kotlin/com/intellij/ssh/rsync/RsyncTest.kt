/*
 * Tests RsyncStatusService's checks of rsync and ssh commands and options, its cached status with
 * listener notifications, and RsyncTroubleInfoCollector's settings report. The RsyncService
 * settings are global, so each test ends by loading a fresh default RsyncState. The expectations
 * for an installed rsync and ssh hold only when both tools are present, as the class note says.
 */
package com.intellij.ssh.rsync

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.ssh.SshBundle
import com.intellij.troubleshooting.TroubleInfoCollector
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Needs Debian's rsync and openssh-client. */
class RsyncTest {
  /**
   * A getter, so the current service instance is fetched on each use.
   */
  private val settings get() = RsyncService.getInstance()

  @AfterEach
  fun restoreSettings() {
    settings.loadState(RsyncService.RsyncState())
  }

  @Test
  fun `rsync and ssh are validated with the configured options`() {
    // Arguments are the rsync command, the options, the ssh command and a flag.
    assertNull(RsyncStatusService.validateRsyncCommand("rsync", "-zar", "ssh", true))
    // A blank rsync command is reported as not provided.
    assertEquals(SshBundle.message("path.validation.rsync.command.is.not.provided", "Rsync"),
                 RsyncStatusService.validateRsyncCommand(" ", "", "ssh", true))
    // A missing tool is reported as not found, labelled "Rsync" for rsync and "SSH" for ssh.
    assertEquals(SshBundle.message("path.validation.rsync.not.found.in.path", "/no/such/rsync", "Rsync"),
                 RsyncStatusService.validateRsyncCommand("/no/such/rsync", "", "ssh", false))
    assertEquals(SshBundle.message("path.validation.rsync.not.found.in.path", "no-such-ssh", "SSH"),
                 RsyncStatusService.validateRsyncCommand("rsync", "", "no-such-ssh", true))
    // Options are given comma-separated. The expected message lists both options, the valid "-a"
    // as well as the bad one.
    assertEquals(SshBundle.message("options.validation.rsync.command.0.are.not.correct", listOf("-a", "--no-such-option")),
                 RsyncStatusService.validateRsyncCommand("rsync", "-a,--no-such-option", "ssh", false))
  }

  @Test
  fun `the cached status is unknown until checked, and each check is announced`() {
    val service = RsyncStatusService.getInstance()
    // The listener runs on another thread, so the queue lets the test wait for it with a timeout.
    val heard = LinkedBlockingQueue<Unit>()
    val disposable = Disposer.newDisposable()
    try {
      service.addListener({ heard.add(Unit) }, disposable)
      // Before any check the status is UNKNOWN. A check is expected to start on its own and notify
      // the listener within 10 seconds, after which rsync counts as installed.
      assertEquals(RsyncStatusService.Status.UNKNOWN, service.cachedRsyncStatus)
      assertNotNull(heard.poll(10, TimeUnit.SECONDS))
      assertEquals(RsyncStatusService.Status.INSTALLED_AND_CONFIGURED, service.cachedRsyncStatus)

      // With a path that doesn't exist, an explicit check returns false, notifies the listener
      // again and updates the cached status.
      settings.loadState(RsyncService.RsyncState().apply { rsyncPath = "/no/such/rsync" })
      assertFalse(service.checkIfRSyncCommandExists())
      assertNotNull(heard.poll(1, TimeUnit.SECONDS))
      assertEquals(RsyncStatusService.Status.NOT_INSTALLED_OR_CONFIGURED, service.cachedRsyncStatus)
    }
    finally {
      Disposer.dispose(disposable)
    }
  }

  @Test
  fun `the troubleshooting report holds the rsync settings`() {
    settings.loadState(RsyncService.RsyncState().apply { options = "-az" })
    val collector = TroubleInfoCollector.EP_SETTINGS.extensionList.single { it is RsyncTroubleInfoCollector }
    // Options come from the loaded state, while the executable paths show their defaults "rsync"
    // and "ssh".
    assertEquals("=====Rsync Settings=====\nRsync arguments : -az\nRsync executable path : rsync\nShell executable path : ssh\n",
                 collector.collectInfo(ProjectManager.getInstance().defaultProject))
  }
}
