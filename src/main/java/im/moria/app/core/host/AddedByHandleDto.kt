package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * Reply to adding an agent by handle. It is only decoded as a check, so an empty object (or a
 * blank reply read as one) is enough.
 */
@Serializable
class AddedByHandleDto
