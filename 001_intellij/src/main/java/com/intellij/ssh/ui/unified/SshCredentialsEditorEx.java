/*
 * Adds a test-connection button, passphrase refresh and change hooks to the base SSH credentials
 * form. The button copies the form into a throwaway SshUiData and validates it. It then tries an
 * authenticating connection on a pooled thread, while a cancellable modal progress polls for
 * completion or cancellation. Finally it shows success or the failure in a dialog. Edits to the
 * private key path, and every reset from credentials, recompute whether a passphrase is needed.
 * The static validate method wraps the credentials verifier and turns a timeout into an error
 * result.
 */
package com.intellij.ssh.ui.unified;

import com.intellij.ide.IdeCoreBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.MutableRemoteCredentials;
import com.intellij.ssh.ForceDisconnectListener;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.SshBackendLibrary;
import com.intellij.ssh.SshBundle;
import com.intellij.ssh.SshConnectionUtil;
import com.intellij.ssh.SshException;
import com.intellij.ssh.config.unified.ErrorMessageAndField;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshCredentialsVerifier;
import com.intellij.ssh.ui.SshCredentialsEditorBase;
import com.intellij.ui.DocumentAdapter;
import com.intellij.util.EventDispatcher;
import com.intellij.util.concurrency.Semaphore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

public class SshCredentialsEditorEx extends SshCredentialsEditorBase<MutableRemoteCredentials> {
  private static final Logger LOG = Logger.getInstance(SshCredentialsEditorEx.class);

  public SshCredentialsEditorEx(final @NotNull Disposable parent) {
    super(true, false, parent);

    myTestButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The test runs on a fresh SshUiData filled from the form, so testing never changes the
        // credentials being edited.
        final SshUiData tmpData = new SshUiData(new SshConfig(true), false);
        applyEditorTo(tmpData);
        // A non-null result names an invalid setting; in that case no connection is attempted.
        ErrorMessageAndField error = validate(tmpData, SshCredentialsVerifier.ValidationMode.WITHOUT_STRICT_CREDENTIALS);
        if (error != null) {
          Messages.showErrorDialog(getComponent(), SshBundle.message("ssh.editor.invalid.setting.0", StringUtil.decapitalize(error.first)),
                                   SshBundle.message("ssh.editor.message.title.unable.to.connect"));
          return;
        }
        // Shared with the worker thread: success holds the outcome and exceptionRef holds any
        // SshException, both read by the final dialog.
        AtomicBoolean success = new AtomicBoolean(false);
        Ref<Exception> exceptionRef = new Ref<>(null);
        Runnable runnable = () -> {
          ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
          final Semaphore done = new Semaphore();
          // Taking the permit before the worker starts makes waitFor block until the worker's
          // finally block releases it, however the attempt ends.
          done.down();
          final EventDispatcher<ForceDisconnectListener> forceDisconnectDispatcher = EventDispatcher.create(ForceDisconnectListener.class);
          ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
              pi.setText(IdeCoreBundle.message("progress.message.connecting.to", tmpData.getConfig().getPresentableFullName()));
              // The connection attempt gives up after 10 seconds and also checks that
              // authentication succeeds; the dispatcher lets the waiting loop force the connection
              // closed.
              success.set(RemoteCredentialsUtil.connectionBuilder(tmpData, null)
                            .withDisconnectTrigger(forceDisconnectDispatcher)
                            .withProgressIndicator(pi)
                            .withConnectionTimeout(10, TimeUnit.SECONDS)
                            .checkCanAuthenticate(true));
            }
            catch (SshException e1) {
              LOG.warn(e1);
              exceptionRef.set(e1);
              success.set(false);
            }
            finally {
              done.up();
            }
          });
          // Cancellation is noticed between short waits. On cancel the connection is forced closed
          // and the worker is not awaited, so success stays false unless already set.
          while (true) {
            if (done.waitFor(100)) {
              break;
            }
            if (pi.isCanceled()) {
              forceDisconnectDispatcher.getMulticaster().forceDisconnect();
              break;
            }
          }
        };
        String title = SshBundle.message("ssh.editor.title.connection.to.0", tmpData.getConfig().getPresentableFullName());
        // Returns false when the user cancelled the progress; that is rethrown as
        // ProcessCanceledException, so no result dialog appears.
        boolean result = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, getComponent());
        if (!result) {
          throw new ProcessCanceledException();
        }

        if (success.get()) {
          Messages.showInfoMessage(getComponent(), SshBundle.message("ssh.editor.successfully.connected"), title);
        }
        else {
          // With no recorded exception, or none that yields a message, the generic cannot-connect
          // text is shown instead.
          String message = exceptionRef.isNull() ? null : SshConnectionUtil.getMessage(exceptionRef.get(), false);
          if (message == null) {
            Messages.showErrorDialog(getComponent(), SshBundle.message("ssh.editor.can.t.connect.to.remote.host"), title);
          }
          else {
            Messages.showErrorDialog(getComponent(), SshBundle.message("ssh.editor.can.t.connect.to.remote.host.0", message), title);
          }
        }
      }
    });

    myPrivateKeyFileField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // Re-evaluated on every edit of the key file path, so passphrase handling follows the key
        // that is currently entered.
        updateNeedsPassphrase();
      }
    });
  }

  @Override
  public void resetEditorFrom(final @NotNull MutableRemoteCredentials credentials) {
    super.resetEditorFrom(credentials);
    // Runs after the base reset so the passphrase state matches the newly loaded key path.
    updateNeedsPassphrase();
  }

  @Override
  public boolean isModified(final @NotNull MutableRemoteCredentials credentials) {
    // Adds no checks of its own; the base editor alone decides whether the form is modified.
    if (super.isModified(credentials)) return true;
    return false;
  }

  /**
   * The updater runs on every text change in the username, host or port field and on every action
   * of the auth type combo.
   */
  public void addListenerForNameDefiningFields(final @NotNull Runnable updater) {
    final DocumentAdapter documentAdapter = new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull final DocumentEvent e) {
        updater.run();
      }
    };

    myUsernameField.getDocument().addDocumentListener(documentAdapter);
    myHostField.getDocument().addDocumentListener(documentAdapter);
    myPortField.getDocument().addDocumentListener(documentAdapter);

    myAuthTypeCombo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updater.run();
      }
    });
  }

  /**
   * Appends the exception's own text after a colon when there is one; the field is null, so no
   * single input is marked as the cause.
   */
  private static @NotNull ErrorMessageAndField wrapTimeout(@NotNull TimeoutException e) {
    String message = SshBundle.message("ssh.verifier.message.connection.timeout");
    if (e.getMessage() != null) {
      message += ":" + e.getMessage();
    }
    return new ErrorMessageAndField(message, null);
  }

  public static ErrorMessageAndField validate(final SshUiData data, SshCredentialsVerifier.ValidationMode validationMode) {
    try {
      // Delegates to SshCredentialsVerifier with a limit of 500 and the current SSH backend; the
      // test button treats a null result as valid data.
      return SshCredentialsVerifier.validate(validationMode, data, 500, SshBackendLibrary.get());
    }
    catch (TimeoutException e) {
      return wrapTimeout(e);
    }
  }
}
