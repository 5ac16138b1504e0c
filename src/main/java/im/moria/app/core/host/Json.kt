/*
 * The Json settings every reply from the host is read with: unknown keys are skipped, and a value
 * that doesn't fit its field takes the field's default, so a newer host still decodes.
 */
package im.moria.app.core.host

import kotlinx.serialization.json.Json

internal val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }
