/*
 * Keeps a pool of SSH sessions to one user, host and port, and opens channels on them. openChannel
 * loops through getOrCreateSessionWithChannelsAvailable, which, under the serve lock, drops
 * disconnected sessions and then takes a permit on a connected, non-faulty session or creates a
 * new one; the channel creator then runs outside that lock. Each session is held twice: in the
 * serve list for reuse and in allSessions under the dispose lock, so dispose can disconnect it.
 * dispose sets the disposed flag, cancels connections still being set up and disconnects all
 * sessions, and assertNotDisposed makes later calls fail. Auth listeners are told about each new
 * session after it is created.
 */
package com.intellij.ssh.impl

import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.ssh.AuthFailSshTransportException
import com.intellij.ssh.ChannelSshTransportException
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.SshBackendLibrary
import com.intellij.ssh.SshBundle
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshException
import com.intellij.ssh.SshSession
import com.intellij.ssh.SshSessionChannelFactory
import com.intellij.ssh.channels.SshChannel
import com.intellij.ssh.impl.sshj.setUpSessionForSshJ
import com.intellij.ssh.ui.SshConnectionStateListener
import com.intellij.ssh.wrapBlockingSshCall
import com.intellij.util.ExceptionUtil
import com.intellij.util.containers.ContainerUtil
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

internal class SshConnection(
  val userName: String,
  val host: String,
  val port: Int
) {

  /**
   * Two separate locks: one guards the list of reusable sessions, the other guards the allSessions
   * list that dispose walks; code holding the serve lock may take the dispose lock inside it.
   */
  private val serveCriticalSection: LockCriticalSection<ServeCriticalSection> = LockCriticalSection(ServeCriticalSection())
  private val disposeCriticalSection: LockCriticalSection<SshConnectionDisposeCriticalSectionState> = LockCriticalSection(SshConnectionDisposeCriticalSectionState())

  /**
   * A set of currently instantiating sessions. Needed for being able to cancel SshConnections
   */
  private val progressIndicatorOfInstantiatingConnections: MutableSet<ProgressIndicator> = Collections.newSetFromMap(ContainerUtil.createConcurrentWeakMap())
  
  /**
   * Volatile so that assertNotDisposed can read it without a lock; it is written only inside
   * disposeCriticalSection.
   */
  @Volatile
  private var disposed = false

  companion object {
    private val LOG = logger<SshConnection>()

    /**
     * Read from the Registry on each access, so each new ChannelFactoryWithSemaphore gets the
     * value that is current when it is built.
     */
    private val MAX_OPENING_CHANNELS_PER_SESSION: Int
      get() = Registry.intValue("ssh.max.concurrent.channel.creations.per.session")
  }

  @Throws(SshException::class)
  fun <R : SshChannel> openChannel(
    sessionConfig: SessionConfig,
    channelCreator: (SshSessionChannelFactory) -> R
  ): R {
    return wrapBlockingSshCall {
      ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionService.TOPIC).sessionOrChannelRequested(
        userName, host, port)
      assertNotDisposed()
      sessionConfig.progressIndicator?.checkCanceled()

      // Collects sessions that failed to give a channel during this call, so that later rounds of
      // the loop pass over them; it is shared with the closure that opens the channel.
      val faultySessions = mutableSetOf<SshSessionChannelFactory>()
      // Each round returns a channel, throws if even a fresh session gave none, or retries. For
      // example, reused session A yields null, so newSession is false and the loop runs again; A
      // is now faulty, so session B is created, and if B also yields null the call throws.
      while (true) {
        val (channel, newSession) = getOrCreateSessionWithChannelsAvailable(
          sessionConfig,
          faultySessions,
          invokeChannelFactory = SshConnectionOpenChannelClosure(this@SshConnection, channelCreator, faultySessions)
        )
        if (channel != null) {
          return@wrapBlockingSshCall channel
        }

        if (newSession) {
          // Gave up, because we couldn't get a channel even in a just created TCP session
          throw SshException("Failed to open SSH channel in a just created TCP session for $userName@$host:$port")
        }
      }
      @Suppress("UNREACHABLE_CODE") throw IllegalStateException("unreachable")
    }
  }

  /**
   * The semaphore caps how many channels may be opening on one session at the same time; a session
   * with no free permit is passed over.
   */
  private data class ChannelFactoryWithSemaphore(
    val channelFactory: SshSessionChannelFactory,
    val channelOpenSemaphore: Semaphore = Semaphore(MAX_OPENING_CHANNELS_PER_SESSION)
  )

  private class ServeCriticalSection(
    val sessions: MutableList<ChannelFactoryWithSemaphore> = mutableListOf())

  /**
   * The guarded state is reached only through these lambdas, so it can only be touched while the
   * lock is held.
   */
  private inner class LockCriticalSection<Hidden>(val _hidden: Hidden) {
    private val lock = ReentrantLock()

    inline operator fun <T> invoke(block: Hidden.() -> T): T {
      lock.withLock {
        return _hidden.block()
      }
    }

    /**
     * Returns null both when the lock is not acquired and when body itself returns null; callers
     * cannot tell the two apart.
     */
    inline fun <T> tryUse(timeout: Duration? = null, body: Hidden.() -> T): T? {
      val locked = when (timeout) {
        null -> lock.tryLock()
        else -> lock.tryLock(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      }
      if (locked) {
        try {
          return _hidden.body()
        }
        finally {
          lock.unlock()
        }
      }
      return null
    }

    /**
     * Waits in 500 ms slices so that disposal and cancellation are seen while blocked on the lock;
     * a null from handler also leads to another try.
     */
    inline fun <T> withLockInterruptible(progressIndicator: ProgressIndicator?, handler: Hidden.() -> T?): T {
      while (true) {
        assertNotDisposed()
        progressIndicator?.checkCanceled()
        return tryUse(timeout = 500.milliseconds) { handler(this) } ?: continue
      }
    }
  }
  
  /**
   * Turns channel refusals and failures caused by a SocketException into a null result and marks
   * the session faulty; any other SshException is rethrown.
   */
  internal fun <R: SshChannel> openChannel(
    session: SshSessionChannelFactory,
    channelCreator: (SshSessionChannelFactory) -> R,
    faultySessions: MutableSet<SshSessionChannelFactory>
  ): R? {
    return try {
      session.openChannel(channelCreator)
    }
    catch (e: SshException) {
      if (e is ChannelSshTransportException) {
        // TOOD [Ssh] think of a retry strategy
        LOG.debug("$session refused to create a new channel", e)
        faultySessions.add(session)
      } else {
        if (ExceptionUtil.causedBy(e, SocketException::class.java)) {
          // Probably, the connection is lost.
          LOG.warn("Got error when tried to acquire a channel in session $session. Probably connection was lost.", e)
          faultySessions.add(session)
        } else {
          throw e
        }
      }
      null
    }
  }

  /**
   * Server worker which both tries to establish a session or to reuse an existing one and use it for opening a new channel.
   * If no existing session can provide a channel (disconnected, faulty or at its limit of concurrently opening channels),
   * a new session is created.
   * @returns a channel (null if it couldn't be opened) and info, whether a new session was created.
   */
  private fun <R: SshChannel> getOrCreateSessionWithChannelsAvailable(
    sessionConfig: SessionConfig,
    faultySessions: MutableSet<SshSessionChannelFactory>,
    invokeChannelFactory: (SshSessionChannelFactory) -> R?,
  ): Pair<R?, Boolean> {
    while (true) {
      assertNotDisposed()
      sessionConfig.progressIndicator?.checkCanceled()
      val (session, justCreated, acquiredSemaphore) = serveCriticalSection.tryUse(
        timeout = 500.milliseconds
      ) {
        // A session that is no longer connected is dropped from the pool and also from the dispose
        // list.
        sessions.removeAll { session ->
          if (!session.channelFactory.isConnected) {
            disposeCriticalSection {
              // remove from global dispose list
              allSessions.remove(session.channelFactory)
            }
            true
          }
          else {
            false
          }
        }

        // Faulty sessions are filtered out first, so they never take a permit; firstOrNull stops
        // at the first tryAcquire that succeeds, so at most one permit is taken.
        val sessionCandidate = sessions
          .filter { !faultySessions.contains(it.channelFactory) }
          .firstOrNull { it.channelFactory.isConnected && it.channelOpenSemaphore.tryAcquire() }
        if (sessionCandidate == null) {
          LOG.debug {
            "Not found a candidate for opening a channel. Faulty sessions number: ${faultySessions.size}, total active sessions number: ${sessions.size}"
          }
          // The new session is built while the serve lock is held, so other callers keep retrying
          // in 500 ms steps until it is ready.
          val session = createSession(sessionConfig)
          // won't wait for a lock, acquire should succeed
          session.channelOpenSemaphore.acquire()
          Triple(session.channelFactory, true, session.channelOpenSemaphore)
        } else {
          Triple(sessionCandidate.channelFactory, false, sessionCandidate.channelOpenSemaphore)
        }
      } ?: continue

      // The channel is opened outside the serve lock, so a slow open does not block other callers;
      // the finally block gives the permit back even if opening throws.
      try {
        return invokeChannelFactory(session) to justCreated
      }
      finally {
        acquiredSemaphore.release()
        if (justCreated) {
          ApplicationManager.getApplication().messageBus
            .syncPublisher(SshConnectionStateListener.AUTH_TOPIC)
            .connectionCreated(session as SshSession)
        }
      }
    }

    // Unreachable
  }

  @Throws(SshException::class)
  fun connect(sessionConfig: SessionConfig): SshSession = getSshSession(sessionConfig)
  
  @Throws(SshException::class)
  fun getSshSession(sessionConfig: SessionConfig): SshSession {
    // Returns the first connected session without taking a semaphore permit, and creates one only
    // when none is connected.
    return wrapBlockingSshCall {
      ApplicationManager.getApplication().messageBus.syncPublisher(SshConnectionService.TOPIC).sessionOrChannelRequested(
        userName, host, port)
      serveCriticalSection.withLockInterruptible(sessionConfig.progressIndicator) {
        val iterator = sessions.iterator()
        while (iterator.hasNext()) {
          val factoryWithSemaphore = iterator.next()
          if (factoryWithSemaphore.channelFactory.isConnected) {
            return@withLockInterruptible factoryWithSemaphore.channelFactory to false
          }
          // a disconnected session is dropped from the pool and from the dispose list
          iterator.remove()
          disposeCriticalSection {
            allSessions.remove(factoryWithSemaphore.channelFactory)
          }
        }

        LOG.debug("No opened sessions to $userName@$host:$port found")

        // createSession adds the new session to the pool itself, so later calls reuse it.
        val newSession = createSession(sessionConfig)
        return@withLockInterruptible newSession.channelFactory to true
      }.let { (session, justCreated) ->
        if (justCreated) {
          ApplicationManager.getApplication().messageBus
            .syncPublisher(SshConnectionStateListener.AUTH_TOPIC)
            .connectionCreated(session as SshSession)
        }
        session
      }
    } as SshSession
  }

  /**
   * @param addToPool whether it can be cached (if the authentication is successful)
   */
  @JvmOverloads
  @Throws(SshException::class)
  fun checkCanAuthenticate(sessionConfig: SessionConfig, addToPool: Boolean = false): Boolean {
    // An authentication failure gives false; any other exception from setting up the session
    // propagates.
    return wrapBlockingSshCall {
      LOG.debug("Checking that can authenticate $userName@$host:$port")

      when (sessionConfig.sshBackendLibrary) {
        SshBackendLibrary.SSHJ -> {
          val session = try {
            createSshSessionForSshj(sessionConfig)
          } catch (e: AuthFailSshTransportException) {
            null
          }

          if (session != null) {
            if (addToPool) {
              fun addToThePool() {
                // The checked session joins the pool only if the pool is empty; otherwise it is
                // disconnected on a background thread, and errors there are only logged.
                val disconnect = serveCriticalSection {
                  if (sessions.isEmpty()) {
                    sessions.add(ChannelFactoryWithSemaphore(session))
                    false
                  }
                  else {
                    true
                  }
                }
                if (disconnect) {
                  ProcessIOExecutorService.INSTANCE.execute {
                    try {
                      session.disconnect()
                    } catch (err: Throwable) {
                      LOG.info("Error on disconnection while checked if can authenticate. Unlikely it's sufficient.", err)
                    }
                  }
                }
                else {
                  ApplicationManager.getApplication().messageBus
                    .syncPublisher(SshConnectionStateListener.AUTH_TOPIC)
                    .connectionCreated(session as SshSession)
                }
              }

              // Without a timeout, tryUse returns at once; if the lock is busy, addToThePool runs
              // on the IO executor, which waits for the lock.
              val success = serveCriticalSection.tryUse {
                addToThePool()
              }

              if (success == null) {
                ProcessIOExecutorService.INSTANCE.execute {
                  addToThePool()
                }
              }
            }
            else {
              // doSshjSshConnection has already put the session in the dispose list, so it is
              // taken out again before it is disconnected, and any disconnect error is ignored.
              disposeCriticalSection { allSessions.remove(session) }
              runCatching { session.disconnect() }
            }

            true
          } else false
        }
      }
    }  }

  /**
   * As an extension on ServeCriticalSection, this can only be called with the receiver that the
   * serve lock hands out, so the pool list is changed under that lock.
   */
  @Throws(SshException::class)
  private fun ServeCriticalSection.createSession(
    sessionConfig: SessionConfig
  ): ChannelFactoryWithSemaphore {
    return wrapBlockingSshCall {
      LOG.debug("Establishing new SSH session to $userName@$host:$port")
      val sessionRes = when (sessionConfig.sshBackendLibrary) {
        SshBackendLibrary.SSHJ -> {
          ChannelFactoryWithSemaphore(createSshSessionForSshj(sessionConfig)).also {
            LOG.debug(
              "SSH session @${Integer.toHexString(it.channelFactory.hashCode())} established to $userName@$host:$port"
            )
          }
        }
      }

      // If dispose ran while the session was being set up, this throws before the session joins
      // the pool.
      assertNotDisposed()
      sessions.add(sessionRes)

      sessionRes
    }
  }

  private fun createSshSessionForSshj(sessionConfig: SessionConfig): SshSessionChannelFactory {
    val title = SshBundle.message("ssh.connecting.to.background.task.title",
                                  sessionConfig.connectionConfig.user, sessionConfig.connectionConfig.host)
    return wrapBlockingSshCall(title) {
      doSshjSshConnection(sessionConfig)
    }
  }

  private fun doSshjSshConnection(sessionConfig: SessionConfig): SshSessionChannelFactory {
    val indicator = sessionConfig.progressIndicator ?: EmptyProgressIndicator()
    val progressIndicator = SshConnectionDoSshjSshConnectionProgressIndicator(indicator)
    // Registered so that dispose can cancel a setup that is still running; the set holds its
    // entries weakly.
    progressIndicatorOfInstantiatingConnections.add(progressIndicator)
    val sshSession = setUpSessionForSshJ(sessionConfig, progressIndicator)
    // assertNotDisposed runs under the same lock that dispose() takes. A session can therefore
    // never be added after dispose() has cleared the list; one set up after dispose() is disconnected.
    disposeCriticalSection {
      // The session is disconnected first, so the throw on the next line leaves no open session
      // behind.
      if (disposed) sshSession.disconnect()
      assertNotDisposed()
      allSessions.add(sshSession)
    }
    return sshSession
  }

  /**
   * Calling it again does nothing because of the disposed check.
   */
  fun dispose() {
    disposeCriticalSection {
      if (!disposed) {
        disposed = true
        LOG.debug("Disconnecting SSH sessions to $userName@$host:$port")

        // Iterates over a copy because the set is concurrent and weakly held.
        for (progressIndicator in progressIndicatorOfInstantiatingConnections.toList()) {
          progressIndicator.cancel()
        }

        for (session in allSessions) {
          session.disconnect()
        }
        allSessions.clear()
      }
    }
  }

  /**
   * Returns a new list built under the serve lock, so later changes to the pool do not affect it.
   */
  fun getSessions(): List<SshSession> {
    serveCriticalSection {
      return sessions.map { it.channelFactory as SshSession }
    }
  }

  private fun assertNotDisposed() {
    if (disposed) throw IllegalStateException("SSH connection to $userName@$host:$port disposed")
  }
}
