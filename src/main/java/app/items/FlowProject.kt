package app.items

import kotlinx.serialization.Serializable

/** Every list of a stored project. */
@Serializable
data class FlowProject(
    val projects: List<AppRef> = emptyList(),
    val tabs: List<Chapter> = emptyList(),
    val sessions: List<FieldDecl> = emptyList(),
    val items: List<FlowDefinition> = emptyList(),
    val folders: List<Filter> = emptyList(),
    val groups: List<Album> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val variables: List<SavedSearch> = emptyList(),
    val presets: List<Preset> = emptyList(),
    val links: List<Link> = emptyList(),
)
