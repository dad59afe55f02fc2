// Stand-in for the host IDE platform API.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Key;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local command line run through java.lang.ProcessBuilder. */
public class GeneralCommandLine {
  private String exePath;
  private final List<String> parameters = new ArrayList<>();
  private final Map<String, String> environment = new LinkedHashMap<>();
  private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
  private File workDirectory;
  private File inputFile;
  private boolean redirectErrorStream;

  public GeneralCommandLine(String... command) {
    this(Arrays.asList(command));
  }

  public GeneralCommandLine(List<String> command) {
    if (!command.isEmpty()) {
      exePath = command.get(0);
      parameters.addAll(command.subList(1, command.size()));
    }
  }

  protected GeneralCommandLine(GeneralCommandLine original) {
    exePath = original.exePath;
    parameters.addAll(original.parameters);
    environment.putAll(original.environment);
    userData.putAll(original.userData);
    workDirectory = original.workDirectory;
    inputFile = original.inputFile;
    redirectErrorStream = original.redirectErrorStream;
  }

  public String getExePath() {
    return exePath;
  }

  public void setExePath(String exePath) {
    this.exePath = exePath;
  }

  public List<String> getParameters() {
    return parameters;
  }

  public void addParameters(String... parameters) {
    addParameters(Arrays.asList(parameters));
  }

  public void addParameters(List<String> parameters) {
    this.parameters.addAll(parameters);
  }

  /** Variables set on top of this process's environment. */
  public Map<String, String> getEnvironment() {
    return environment;
  }

  public File getWorkDirectory() {
    return workDirectory;
  }

  public GeneralCommandLine withWorkDirectory(File workDirectory) {
    this.workDirectory = workDirectory;
    return this;
  }

  public File getInputFile() {
    return inputFile;
  }

  public GeneralCommandLine withInput(File inputFile) {
    this.inputFile = inputFile;
    return this;
  }

  public GeneralCommandLine withRedirectErrorStream(boolean redirectErrorStream) {
    this.redirectErrorStream = redirectErrorStream;
    return this;
  }

  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) {
    return (T)userData.get(key);
  }

  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) userData.remove(key);
    else userData.put(key, value);
  }

  /** The executable (or {@code exeName} when given) followed by the parameters. */
  public List<String> getCommandLineList(String exeName) {
    List<String> result = new ArrayList<>();
    result.add(exeName != null ? exeName : exePath);
    result.addAll(parameters);
    return result;
  }

  public String getCommandLineString() {
    // Joins with plain spaces and quotes nothing, unlike the platform class, which quotes
    // parameters that contain spaces.
    return String.join(" ", getCommandLineList(null));
  }

  public Process createProcess() throws ExecutionException {
    if (exePath == null || exePath.isEmpty()) throw new ExecutionException("Executable is not specified");
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null)).redirectErrorStream(redirectErrorStream);
    builder.environment().putAll(environment);
    // A work directory that does not exist is left to ProcessBuilder.start to report, while the
    // platform class checks it first and throws its own error.
    if (workDirectory != null) builder.directory(workDirectory);
    if (inputFile != null) builder.redirectInput(inputFile);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }
}
