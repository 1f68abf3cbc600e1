package ge.devtool.app.model

import kotlinx.serialization.json.Json

/** The JSON of stored projects. */
val wireJson: Json = Json { prettyPrint = true; ignoreUnknownKeys = true }
