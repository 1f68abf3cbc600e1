/*
 * Converts between one FlowProject and a map from file key to JSON text. snapshot puts the project
 * list, the shared lists and the rows of no listed project into the project file. It gives each
 * listed project a module file and records module key to id in an IdRegistry. sync reverses this,
 * rewriting each module's row owners to that module's id. Module keys follow the order of the
 * project list, so both directions must see the same order.
 */
package app.items

import ge.devtool.app.model.wireJson
import java.io.File

/**
 * Splits a [FlowProject] into the files of a project folder and joins them back: the project file
 * (under [PROJECT_KEY]) holds the project list, the shared lists and the rows of no listed project;
 * each project's rows go to its module file `<folder>/flows.json`.
 */
object FlowSync {
    const val PROJECT_KEY = "devscenario-project.json"
    const val MODULE_FILE = "flows.json"

    class FlowEntry(private val text: String) {
        fun text(): String = text
    }

    /** The text of each file by key, and the registry of the current modules. */
    class Snapshot(val entries: Map<String, String>, val ids: IdRegistry)

    /**
     * unreadable maps a file key to its decoding error; orphans holds one message per registry key
     * whose file is absent.
     */
    class SyncResult(
        val project: FlowProject,
        val ids: IdRegistry,
        val unreadable: Map<String, String>,
        val orphans: List<String>,
    )

    fun folderIdOf(dir: File): String = "${dir.name}.json"

    /**
     * Also false when the listing fails, because list() then returns null.
     */
    fun isNonEmptyDir(dir: File): Boolean = !dir.list().isNullOrEmpty()

    fun snapshot(project: FlowProject): Snapshot {
        val keys = moduleKeys(project.projects)
        val listed = project.projects.mapTo(HashSet()) { it.id }
        // Rows with a null owner, or an owner outside the listed ids, stay in the project file.
        val entries = linkedMapOf(
            PROJECT_KEY to encode(
                ownedBy(project) { it !in listed }.copy(
                    projects = project.projects,
                    tags = project.tags,
                    variables = project.variables,
                    presets = project.presets,
                    links = project.links,
                ),
            ),
        )
        project.projects.forEachIndexed { i, p -> entries[keys[i]] = encode(ownedBy(project) { it == p.id }) }
        // Registry keys carry the "m:" prefix; for example "m:shop/flows.json" maps to that
        // project's id.
        return Snapshot(entries, IdRegistry(project.projects.indices.associate { IdRegistry.PREFIX + keys[it] to project.projects[it].id }))
    }

    /**
     * Joins the files back. A listed project's module is the file under the key [snapshot] gives it;
     * its id comes from [ids], else [newId], and its rows take that id as owner. A module the project
     * file does not list is appended, named after its folder. A file that can't be decoded is left out
     * and reported in [SyncResult.unreadable].
     */
    fun sync(files: Map<String, FlowEntry>, ids: IdRegistry, newId: () -> String): SyncResult {
        val unreadable = LinkedHashMap<String, String>()
        // A key with no file decodes as an empty project; only a decoding failure returns null,
        // recording the message or, when there is none, the exception's class name.
        fun decode(key: String): FlowProject? = try {
            files[key]?.let { wireJson.decodeFromString(FlowProject.serializer(), it.text()) } ?: FlowProject()
        } catch (e: Exception) {
            unreadable[key] = e.message ?: e::class.simpleName.orEmpty()
            null
        }
        // A broken project file counts as empty, so every module on disk is then treated as
        // unlisted.
        val root = decode(PROJECT_KEY) ?: FlowProject()
        val listedKeys = moduleKeys(root.projects)
        // Listed modules take the project's text as their name, even with no file on disk. The
        // other files follow in sorted order, each named by the part before the first slash, so
        // "extra/flows.json" gives "extra".
        val modules = listedKeys.zip(root.projects.map { it.text }) +
            (files.keys - PROJECT_KEY - listedKeys.toSet()).sorted().map { it to it.substringBefore('/') }
        var project = root.copy(projects = emptyList())
        val registry = LinkedHashMap<String, String>()
        modules.forEach { (key, name) ->
            val id = ids.idMap()[IdRegistry.PREFIX + key] ?: newId()
            // An unreadable module keeps its id in the registry, so it comes back under it once mended.
            registry[IdRegistry.PREFIX + key] = id
            // A broken module adds no project and no rows to the result.
            val module = decode(key) ?: return@forEach
            // Module rows take the module's id as owner whatever they held in the file, while rows
            // kept from the project file keep their owners.
            project = project.copy(
                projects = project.projects + AppRef(id, name),
                tabs = project.tabs + module.tabs.map { it.copy(projectId = id) },
                sessions = project.sessions + module.sessions.map { it.copy(projectId = id) },
                items = project.items + module.items.map { it.copy(kind = id) },
                folders = project.folders + module.folders.map { it.copy(kind = id) },
                groups = project.groups + module.groups.map { it.copy(group = id) },
            )
        }
        // The check runs against the files given, not the ones decoded, so an unreadable module is
        // not reported as an orphan.
        val orphans = ids.idMap().keys.filter { it.removePrefix(IdRegistry.PREFIX) !in files }
            .map { "The id registry names $it, which has no file" }
        // The returned registry holds only the modules seen in this call.
        return SyncResult(project, IdRegistry(registry), unreadable, orphans)
    }

    /** Each project's module key, in list order; a folder already taken gets `-2`, `-3`, … */
    private fun moduleKeys(projects: List<AppRef>): List<String> {
        val taken = HashSet<String>()
        return projects.map { p ->
            val base = AssetNames.normalize(p.text).takeUnless { name -> name.all { it == '.' } } ?: "_"
            // Two projects named "A" get "a" and "a-2"; a third project named "a-2" then gets
            // "a-2-2".
            val folder = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first(taken::add)
            "$folder/$MODULE_FILE"
        }
    }

    /** The rows whose owner passes [owner]. */
    private fun ownedBy(project: FlowProject, owner: (String?) -> Boolean) = FlowProject(
        tabs = project.tabs.filter { owner(it.projectId) },
        sessions = project.sessions.filter { owner(it.projectId) },
        items = project.items.filter { owner(it.kind) },
        folders = project.folders.filter { owner(it.kind) },
        groups = project.groups.filter { owner(it.group) },
    )

    private fun encode(project: FlowProject): String = wireJson.encodeToString(FlowProject.serializer(), project)
}
