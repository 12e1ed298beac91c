/*
 * Registers a command-line task type for JPS builds and an implicit task modifier that adds JPS
 * runtime metadata and download artifacts to that task's launcher params. The task type's params
 * factory passes its launcher params on only while smart mode is RUNNING, and emits a
 * smart-mode-required error otherwise. The modifier first looks up the host. It then watches the
 * standalone and wrapper version settings and a compatible Java runtime, and sends either a
 * toolchain error or updated params for each new result. The private helpers turn version strings
 * into downloadable artifact entries.
 */
package fleet.language.java.v2

import fleet.common.download.S3ArtifactArchiveType
import fleet.common.download.S3ArtifactType
import fleet.common.download.S3Version
import fleet.common.download.s3ArtifactUrl
import fleet.common.run.api.v2.TaskError
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.internal.DownloadArtifacts
import fleet.common.run.api.v2.internal.expectedPath
import fleet.common.run.api.v2.internal.withDownloadArtifacts
import fleet.common.run.api.v2.smartModeRequired
import fleet.common.run.api.v2.taskError
import fleet.common.settings.querySettings
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.common.topology.Host
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.CliTaskLauncherParamsFactory
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.TaskModifierLauncherParamsFactory
import fleet.frontend.run.api.v2.cliTaskType
import fleet.frontend.run.api.v2.taskModifier
import fleet.java.common.findJpsBuildCompatibleJavaRuntime
import fleet.java.common.javaExecutable
import fleet.java.common.jpsStandaloneVersionSettingKey
import fleet.java.common.jpsWrapperVersionSettingKey
import fleet.java.common.v2.JpsBuildExtensionLauncherModifierID
import fleet.java.common.v2.JpsBuildLauncherID
import fleet.java.common.v2.JpsBuildMeta
import fleet.java.common.v2.JpsBuildParams
import fleet.java.protocol.JpsBuildRunTask
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.TaskModifierKind
import fleet.protocol.run.v2.TaskModifierMode
import fleet.protocol.run.v2.TaskType
import fleet.util.Either
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.builtins.serializer

private const val JPS_WRAPPER_NAME = "jps-wrapper"
private const val JPS_STANDALONE_NAME = "jps-standalone"
/**
 * Uses IMPLICIT mode with Unit params, so the modifier has no user settings; defaultValue {}
 * supplies its only value.
 */
private val JpsMetaModifier = TaskModifier(
  kind = TaskModifierKind("jps-build-extension"),
  paramsSerializer = Unit.serializer(),
  mode = TaskModifierMode.IMPLICIT
)

fun ContributionScope.jpsBuildTaskV2() {
  cliTaskType<JpsBuildRunTask>(JpsBuildRunTask.TYPE) {
    val taskRoot = required(RunContextKeys.taskRoot)

    presenter { icon = IconKeys.build }

    // combine emits again whenever the smart mode state changes, while the flowOf side stays one
    // fixed value. For example, a non-RUNNING state followed by RUNNING yields an error first and
    // then the params.
    CliTaskLauncherParamsFactory { task ->
      // the launcher params are only passed on while smart mode is running
      combine(
        query { smartModeState() }.asValuesFlow(),
        flowOf(Either.value(TaskLauncherParams.new(
          JpsBuildLauncherID,
          JpsBuildParams(task.params, getValue(taskRoot)))))
      ) { smartModeState, launcherParams ->
        if (smartModeState != SmartModeState.RUNNING) Either.smartModeRequired() else launcherParams
      }
    }
  }

  // Applies the modifier to the same task type, so JPS build launches get the JPS metadata and
  // artifacts.
  jpsMetaModifier(JpsBuildRunTask.TYPE)
}

/**
 * Generic over the task type, so other task types can attach the same modifier. The task root read
 * from the run context drives the host, settings and runtime lookups.
 */
fun <T : Any> ContributionScope.jpsMetaModifier(taskType: TaskType<T>) {
  taskModifier(taskType, JpsMetaModifier) {
    val taskRoot = required(RunContextKeys.taskRoot)
    defaultValue {}
    TaskModifierLauncherParamsFactory { _, params ->
      channelFlow<Either<TaskLauncherParams<Any>, TaskError>> {
        // The host is resolved once, before the settings query starts. Its OS shapes the java
        // executable path, and the host itself shapes both expected artifact paths.
        val host = Host.query(getValue(taskRoot).hostId).first()

        // collectLatest cancels unfinished work for an older result when the settings or runtime
        // change, so only the newest triple produces output.
        query {
          val standaloneVersion = querySettings(jpsStandaloneVersionSettingKey, getValue(taskRoot))
          val wrapperVersion = querySettings(jpsWrapperVersionSettingKey, getValue(taskRoot))
          val toolchain = findJpsBuildCompatibleJavaRuntime(getValue(taskRoot))
          Triple(standaloneVersion, wrapperVersion, toolchain)
        }.collectLatest { (standaloneVersion, wrapperVersion, jdk) ->
          if (jdk == null) {
            send(Either.taskError("Missing JPS-compatible toolchain (>= JDK 11)"))
            return@collectLatest
          }

          val jpsWrapperDependency = jpsWrapperDependency(wrapperVersion)

          val jpsStandaloneDependency = jpsStandaloneDependency(standaloneVersion)

          // jpsToolchain is left empty. The artifacts are attached alongside the metadata, so
          // their download matches the paths set in standalone and wrapper.
          send(Either.value(params.withLauncherModifier(JpsBuildExtensionLauncherModifierID, JpsBuildMeta(
            jpsToolchain = emptyMap(),
            jre = javaExecutable(jdk.fileAddress, host.os),
            standalone = jpsStandaloneDependency.expectedPath(host),
            wrapper = jpsWrapperDependency.expectedPath(host)
          )).withDownloadArtifacts(jpsWrapperDependency, jpsStandaloneDependency)))
        }
      }
    }
  }
}

/**
 * Versions that start with "2022." use the repository-layout URI built by uriByNotation. Any other
 * version uses the S3 archive URL for that exact version. Either way the zip is unpacked.
 */
private fun jpsStandaloneDependency(jpsStandaloneVersion: String): DownloadArtifacts.Entry {
  val uri = if (jpsStandaloneVersion.startsWith("2022.")) {
    uriByNotation(
      repositoryUri = "https://cache-redirector.jetbrains.com/www.jetbrains.com/intellij-repository/releases",
      group = "com.jetbrains.intellij.idea",
      name = JPS_STANDALONE_NAME,
      version = jpsStandaloneVersion,
      ext = "zip")
  } else {
    s3ArtifactUrl(
      "fleet-jps",
      "fleet-jps-standalone",
      S3ArtifactType.Archive(S3ArtifactArchiveType.ZIP),
      null,
      S3Version.Specific(jpsStandaloneVersion))
  }

  return DownloadArtifacts.Entry(
    id = JPS_STANDALONE_NAME,
    version = jpsStandaloneVersion,
    uri = uri,
    unpack = true
  )
}

/**
 * Builds a repository-layout path in which group dots become slashes. For example, group "a.b",
 * name "x", version "1" and ext "jar" give repositoryUri/a/b/x/1/x-1.jar. A non-null channel is
 * inserted right after the repository root.
 */
private fun uriByNotation(repositoryUri: String, group: String, name: String, version: String, ext: String, channel: String? = null): String {
  return if (channel == null) {
    "$repositoryUri/${group.replace(".", "/")}/$name/$version/$name-$version.$ext"
  } else {
    "$repositoryUri/$channel/${group.replace(".", "/")}/$name/$version/$name-$version.$ext"
  }
}

/**
 * The wrapper is a single jar, so unpack is false, unlike the standalone zip.
 */
private fun jpsWrapperDependency(jpsWrapperVersion: String): DownloadArtifacts.Entry {
  val uri = uriByNotation(
    repositoryUri = "https://cache-redirector.jetbrains.com/intellij-dependencies",
    group = "com.jetbrains.intellij.idea",
    name = JPS_WRAPPER_NAME,
    version = jpsWrapperVersion,
    ext = "jar")

  return DownloadArtifacts.Entry(
    id = JPS_WRAPPER_NAME,
    version = jpsWrapperVersion,
    uri = uri,
    unpack = false
  )
}
