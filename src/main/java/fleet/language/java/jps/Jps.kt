package fleet.language.java.jps

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.ProjectRootStatus
import fleet.api.errorOrNull
import fleet.api.extension
import fleet.api.isDirectory
import fleet.api.isReadyForRequests
import fleet.api.name
import fleet.common.document.locationFileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.services.DocumentServiceInfoEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.Service
import fleet.common.topology.all
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.notifications.createErrorNotification
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskProviderContext
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.taskProvider
import fleet.frontend.run.api.v2.internal.RunTaskState
import fleet.frontend.run.api.v2.internal.launchState
import fleet.frontend.run.api.v2.internal.tasksFlow
import fleet.frontend.run.api.v2.internal.withTaskProviderSession
import fleet.frontend.settings.SettingsGroup
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.VersionReporter
import fleet.frontend.settings.settings
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.java.common.JavaRuntime
import fleet.java.common.JpsSettings
import fleet.java.common.javaRuntimesSettingKey
import fleet.java.common.jpsStandaloneVersionSettingKey
import fleet.java.common.jpsWrapperVersionSettingKey
import fleet.java.common.removeFromCp
import fleet.java.common.toToolchainDescriptions
import fleet.java.protocol.JAVA_HOME_TOOLCHAIN_KEY
import fleet.java.protocol.JpsApi
import fleet.java.protocol.JpsAppRunTask
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsTestRunTask
import fleet.java.protocol.getJavaVendor
import fleet.java.protocol.getJavaVersion
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import fleet.plugins.smartMode.frontend.api.smartModeCallback
import fleet.plugins.smartMode.frontend.api.smartModeDynamic
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskProviderId
import fleet.toolchain.frontend.api.toolchainSettingsDescriptor
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.Either
import fleet.util.async.resourceOf
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import noria.model.ActionContext

/**
 * Pairs with the context below: this id registers the provider that answers build requests sent
 * through that context.
 */
private val jpsBuildTaskProviderId: TaskProviderId = TaskProviderId("fleet.java/build-task-provider")
/**
 * Carries a BuildFileContext (file, project root, incremental flag) from runFileCompilationTask to
 * the provider in jpsBuildTaskProvider.
 */
internal val jpsBuildTaskProviderContext: TaskProviderContext<BuildFileContext> = TaskProviderContext("fleet.java/build-task-context", BuildFileContext.serializer())

/**
 * Registers the cache-cleanup picker, the Cleanup, Compile and Recompile actions, and the JPS
 * settings, then the Java toolchain descriptor, test rerun support and the build task provider.
 */
fun ContributionScope.jps() {
  gotoProviderFactory(ClearJpsCacheDialogGotoProviderID, ClearJpsCacheDialogGotoProvider)
  actions {
    action(JpsActionIds.CleanupBuildCache, "Cleanup Build Cache") {
      required(FleetDataKeys.window)
      smartModeCallback {
        // Gathers every (service, root) pair across all JpsApi services, skipping Ignored roots;
        // singleOrNull gives null for zero or several pairs, so two services with one root each
        // yield null.
        val singleProject =
          all(JpsApi).flatMap { jpsService ->
            entities(SharedProjectRootStatusEntity.ProviderAttr, jpsService.provider)
              .filter { root -> root.status !is ProjectRootStatus.Ignored }
              .map { root -> jpsService to root }
          }.singleOrNull()
        // Cleans up directly only when exactly one root exists and it is ready for requests; a
        // single root that is not ready also goes to the picker.
        if (singleProject?.second?.status?.isReadyForRequests() == true) {
          val (jpsService, root) = singleProject
          performJpsCleanup(jpsService, root.root)
        }else{
          // several or no project roots: let the user pick the one to clean
          performGotoPanelAction(listOf(ClearJpsCacheDialogGotoProviderID), this@jps.contributorScope, __internalActionContext)
        }
      }
    }
    action(JpsActionIds.Compile, "Compile") {
      val editorEntityRequirement = required(FleetDataKeys.editorEntity)
      smartModeDynamic {
        val document = getValue(editorEntityRequirement).document
        val userEntity = getValue(editorEntityRequirement).user
        val fileAddress = document.locationFileAddress
        // Takes the first shared project root tagged "intellij" among the document's service
        // infos; without one, the action gets no name or callback.
        val projectRoot =
          entities(DocumentServiceInfoEntity.DocumentEntityAttr, document)
            .flatMap { it.sharedProjectRootEntities }
            .find { it.tag.label == "intellij" }
        // The extension check ignores case, so "Foo.KT" qualifies while "build.gradle.kts" does
        // not.
        if (projectRoot != null && fileAddress != null && fileAddress.extension.lowercase() in setOf("java", "kt", "groovy")) {
          name = "Compile '${fileAddress.name}'"
          callback {
            // The saga is tied to the editor's user entity, and compilation runs inside it.
            coroutineScope.saga(userEntity) {
              runFileCompilationTask(
                fileAddress = fileAddress,
                contextDir = projectRoot.fileAddress,
                incremental = true,
                actionContext = this@callback.__internalActionContext,
              )
            }
          }
        }
      }
    }
    // Same as Compile except incremental is false; the provider uses that flag for both the task
    // id and the label.
    action(JpsActionIds.Recompile, "Recompile") {
      val editorEntityRequirement = required(FleetDataKeys.editorEntity)
      smartModeDynamic {
        val document = getValue(editorEntityRequirement).document
        val userEntity = getValue(editorEntityRequirement).user
        val fileAddress = document.locationFileAddress
        val projectRoot =
          entities(DocumentServiceInfoEntity.DocumentEntityAttr, document)
            .flatMap { it.sharedProjectRootEntities }.find { it.tag.label == "intellij" }
        if (projectRoot != null && fileAddress != null && fileAddress.extension.lowercase() in setOf("java", "kt", "groovy")) {
          name = "Recompile '${fileAddress.name}'"
          callback {
            coroutineScope.saga(userEntity) {
              runFileCompilationTask(
                fileAddress = fileAddress,
                contextDir = projectRoot.fileAddress,
                incremental = false,
                actionContext = this@callback.__internalActionContext,
              )
            }
          }
        }
      }
    }
  }
  settings {
    setting(jpsStandaloneVersionSettingKey) {
      reporter(VersionReporter)
    }
    setting(jpsWrapperVersionSettingKey) {
      reporter(VersionReporter)
    }
    setting(JpsSettings.additionalVmOptionsSettingKey)
    setting(JpsSettings.junitDefaultVmOptionsSettingKey)
  }

  javaToolchainDescriptor()
  jpsTestExtendedRerun()
  jpsBuildTaskProvider()
}

private fun ContributionScope.jpsBuildTaskProvider() {
  taskProvider(jpsBuildTaskProviderId) {
    provides(jpsBuildTaskProviderContext) { context ->
      val taskId = TaskDescriptor("${context.fileAddress.path.joinToString()}-${context.incremental}")
      val fileName = context.fileAddress.name
      // One fixed task per context; the empty flow means the set never changes after this first
      // value.
      resourceOf(
        TasksSubscription(
          mapOf(
            taskId to ProvidedTask(
              Either.value(Task.new(JpsBuildRunTask.TYPE,
                                    JpsBuildRunTask(modules = listOf(context.fileAddress.path.joinToString()),
                                                    incremental = context.incremental))),
              emptyMap(),
              Either.value(if (context.incremental) "Compile '$fileName'" else "Recompile '$fileName'"),
              Either.value(emptyList()),
              {
                // The task root is the project root directory chosen by the action.
                put(RunContextKeys.taskRoot, context.contextDir)
              },
            )
          ),
          emptyFlow(),
        )
      )
    }
  }
}

private fun ContributionScope.javaToolchainDescriptor() {
  // Registers JDK homes as a toolchain under the "Java Runtime" subgroup of the toolchain
  // settings.
  toolchainSettingsDescriptor(JAVA_HOME_TOOLCHAIN_KEY, SettingsGroup.Subgroup("Java Runtime", SettingsGroups.TOOLCHAINS), "JDK") {
    setAddButtonText("Add Java Home…")
    setMissingToolchainMessage("Please specify JDK home")

    // Builds titles from the detected vendor and version properties, either of which may be
    // absent.
    presenter { description ->
      val vendor = description.properties.getJavaVendor()
      val version = description.properties.getJavaVersion()
      setTitle(
        when {
          // With name "jdk", vendor "V" and version "17" the title is "jdk V 17"; a vendor without
          // a version falls through to the bare name.
          vendor != null && version != null -> description.name + " " + vendor + " " + version
          version != null -> description.name + " " + version
          else -> description.name
        }
      )
      // The status bar shows "JDK 17" when a version is known, otherwise the description name.
      setStatusBarTitle(version?.let { "JDK $it" } ?: description.name)
    }

    useSettingsKey(javaRuntimesSettingKey) { address ->
      val filesystem = Filesystem.lookup(address.hostId) ?: return@useSettingsKey null
      // Describes the single runtime; when nothing is detected, a placeholder with an empty name
      // lets single() succeed, and that empty name marks an undetected JDK.
      val name = listOf(JavaRuntime(address.path.joinToString(), null)).toToolchainDescriptions(filesystem).let {
        it.ifEmpty { listOf(ToolchainDescription(address, "")) }
      }.single().name
      when (name.isEmpty()) {
        // An undetected JDK is kept, with a null name, only if its bin directory passes
        // validation, which also raises the error notification on failure.
        true -> if (filesystem.validateFileAddress(address)) JavaRuntime(address.path.joinToString(), null) else null
        false -> JavaRuntime(address.path.joinToString(), name)
      }
    }
  }
}

// A JDK home is valid when its `bin` directory contains a java executable
internal suspend fun Filesystem.validateFileAddress(fileAddress: FileAddress): Boolean {
  // A listing error becomes null and so false; any non-directory entry whose name starts with
  // "java", such as java or javac, is enough.
  val isSdkValid = listDirectory(fileAddress.path.child("bin"), true).getOrNull()
    ?.any { file -> !file.isDirectory && file.name.startsWith("java") } ?: false
  if (!isSdkValid) {
    // The notification is created inside a change transaction, and the result is returned either
    // way.
    change {
      createErrorNotification(
        """'${fileAddress.path.joinToString()}' is invalid JDK.
          |
          |It should point to the directory that contains `bin` subdirectory with java executable in it.""".trimMargin(),
        title = "Invalid JDK",
      )
    }
  }
  return isSdkValid
}

internal suspend fun performJpsCleanup(jpsService: Service<JpsApi>, root: SharedProjectRootEntity) {
  // If the root or the service provider entity no longer exists, nothing happens and nothing is
  // reported.
  if (root.exists() && jpsService.provider.exists()) {
    // Only a failure is surfaced: the error text followed by the root's path, in a notification.
    jpsService.api.clearJpsCache(root.id).errorOrNull()?.let { error ->
      change {
        createErrorNotification(
          message = "$error\n\n${root.fileAddress.path.joinToString()}",
          title = "Jps Cleanup",
        )
      }
    }
  }
}

fun JpsAppRunTask.removeFromCp(entriesToRemove: List<String>?, pathSeparator: String): JpsAppRunTask {
  val newOptions = removeFromCp(options, entriesToRemove, pathSeparator)
  // If removeFromCp returns the same options instance, the receiver itself is returned; otherwise
  // a copy with the new options is built.
  return if (newOptions !== options) copy(options = newOptions) else this
}

fun JpsTestRunTask.removeFromCp(entriesToRemove: List<String>?, pathSeparator: String): JpsTestRunTask {
  // Same identity check as the app variant, applied to test task options.
  val newOptions = removeFromCp(options, entriesToRemove, pathSeparator)
  return if (newOptions !== options) copy(options = newOptions) else this
}

/**
 * Shared by the picker registration and the Cleanup action's fallback, which opens the picker by
 * this id.
 */
internal val ClearJpsCacheDialogGotoProviderID: GotoProviderFactory.ID = GotoProviderFactory.ID("clear-jps-cache-dialog")

internal suspend fun runFileCompilationTask(
  fileAddress: FileAddress,
  contextDir: FileAddress,
  incremental: Boolean,
  actionContext: ActionContext,
) {
  // The context is what jpsBuildTaskProvider reads to build its single task.
  val context = BuildFileContext(fileAddress, contextDir, incremental)
  // The session makes the context available to the provider registered under
  // jpsBuildTaskProviderContext.
  withTaskProviderSession(jpsBuildTaskProviderContext, context) {
    // Suspends until an emission has at least one task and every task has reached Succeed; pending
    // or failed states keep it waiting.
    val res = tasksFlow(actionContext)
      .first { runTasksResult ->
        runTasksResult.tasks.isNotEmpty() && runTasksResult.tasks.values.all {
          it.noExplicitModifiersValue is RunTaskState.Succeed
        }
      }
    // The cast holds because of the filter above; first throws NoSuchElementException when no
    // resolved task is standalone.
    val taskToLaunch = res.tasks.values.map {
      (it.noExplicitModifiersValue as RunTaskState.Succeed)
    }.first { it.isStandalone }
    // Launches without opening or focusing the tool window.
    taskToLaunch.launchState(tasksState = res, toolWindow = false, focus = false)
  }
}
